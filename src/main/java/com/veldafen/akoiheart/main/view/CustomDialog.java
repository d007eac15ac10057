package com.veldafen.akoiheart.main.view;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's plain dialog. SettingFragment only constructs it.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }
}
