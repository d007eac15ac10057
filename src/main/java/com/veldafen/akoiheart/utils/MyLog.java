package com.veldafen.akoiheart.utils;

import android.util.Log;

import com.veldafen.akoiheart.BaseApplication;

/**
 * The app's debug log. Messages reach android.util.Log only while BaseApplication.IS_DEBUG is set.
 */
public class MyLog {

    public static void log(String tag, String msg) {
        if (BaseApplication.IS_DEBUG) {
            Log.d(tag, msg);
        }
    }
}
