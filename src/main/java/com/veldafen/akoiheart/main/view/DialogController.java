/*
 * Shows an AlertDialog that lists user BLE device entries in a RecyclerView. A tap on an item
 * passes that entry to the caller's listener and closes the dialog. Long presses do nothing.
 */
package com.veldafen.akoiheart.main.view;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.main.adapter.UserListAdapter;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;

import java.util.ArrayList;

public class DialogController {
    public static void showSelectUserDialog(Context context, ArrayList<UserBleDeviceInfo> userBleDeviceInfoArray,
                                            final UserListAdapter.OnMyItemClickListener clickListener){
        try {

            final AlertDialog alertDialog;

            // The layout is inflated with a null parent, so the root element's layout_ attributes
            // are not applied; the dialog sizes the view.
            LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = layoutInflater.inflate(R.layout.dialog_select_user, null);

            RecyclerView recyclerView;
            UserListAdapter mAdapter;
            recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler_view);

            mAdapter = new UserListAdapter(userBleDeviceInfoArray);

            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(mAdapter);

            AlertDialog.Builder builder;

            builder = new AlertDialog.Builder(context);

            builder.setView(dialogView);

            alertDialog = builder.create();

            alertDialog.show();


            // Attached after show, but taps arrive only from the UI thread after this method
            // returns, so the listener is in place before any item can be chosen.
            mAdapter.setOnMyItemClickListener(new UserListAdapter.OnMyItemClickListener() {
                @Override
                public void onItemClick(UserBleDeviceInfo userBleDeviceInfo) {
                    // With a null listener, taps neither report nor dismiss, so the dialog stays
                    // open.
                    if (clickListener != null){
                        clickListener.onItemClick(userBleDeviceInfo);
                        alertDialog.dismiss();
                    }
                }

                @Override
                public void onItemLongClick(UserBleDeviceInfo userBleDeviceInfo) {

                }
            });

        } catch (Exception e) {
        }
    }
}
