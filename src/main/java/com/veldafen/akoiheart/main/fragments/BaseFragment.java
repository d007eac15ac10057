/*
 * Fragment base that builds a Pref from the host activity each time its view is created and offers
 * two empty hooks that subclasses can override.
 */
package com.veldafen.akoiheart.main.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldafen.akoiheart.utils.Pref;

public class BaseFragment extends Fragment {
    /**
     * Null until onCreateView runs, so use it only after the view is created.
     */
    public Pref mPref;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPref = new Pref(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onConnectListener(String address, int state){

    }

    public void onDataReceiveListener(){

    }
}
