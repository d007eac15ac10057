/*
 * Turns a numeric error code into the app string resource named error_msg_ plus the code; for
 * example, 7 becomes error_msg_7.
 */
package com.veldafen.akoiheart.network;

import android.content.Context;

public class ErrorMsg {

    public static String getErrorMsg(Context context, int errCode){
        String idName = "error_msg_"+errCode;
        return context.getResources().getString(getStringResourceByName(context, idName));
    }

    private static int getStringResourceByName(Context context, String idName){
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no such string exists, and getString(0) then throws
        // Resources.NotFoundException.
        int resId = context.getResources().getIdentifier(idName, "string", packageName);
        return resId;
    }
}
