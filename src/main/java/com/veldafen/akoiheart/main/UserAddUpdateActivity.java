/*
 * Creates or edits one user record held in UserBleDeviceRepo, depending on whether the launching
 * intent carries a UserBleDeviceInfo under ITEM. With an item, the screen is in update mode, shows
 * the stored name and offers delete. Without one, a new empty record is prepared and delete is
 * hidden. A successful save and a confirmed delete both set RESULT_OK and close the screen, so the
 * caller can reload its list.
 */
package com.veldafen.akoiheart.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldafen.akoiheart.BaseActivity;
import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.db.UserBleDeviceRepo;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;

public class UserAddUpdateActivity extends BaseActivity {

    Context mContext;
    ImageView iv_back;

    UserBleDeviceRepo mUserBleDeviceRepo;
    UserBleDeviceInfo mUserBleDeviceInfo;

    TextView tv_title;
    TextView tv_save;
    EditText et_name;

    TextView tv_delete;

    boolean isUpdateMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_add_update);

        mContext = this;

        iv_back = (ImageView) findViewById(R.id.iv_back_btn);

        mUserBleDeviceRepo = new UserBleDeviceRepo();

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_save = (TextView) findViewById(R.id.tv_save);
        et_name = (EditText) findViewById(R.id.et_user_name);

        tv_delete = (TextView) findViewById(R.id.tv_delete);

        // A present ITEM extra switches to update mode, and the cursor is placed after the
        // existing name.
        mUserBleDeviceInfo = (UserBleDeviceInfo) getIntent().getSerializableExtra("ITEM");
        if (mUserBleDeviceInfo != null) {
            isUpdateMode = true;
            tv_title.setText(R.string.user_edit_title);
            et_name.setText(mUserBleDeviceInfo.getUserName());
            et_name.setSelection(et_name.getText().length());
            tv_delete.setVisibility(View.VISIBLE);
        } else {
            tv_delete.setVisibility(View.GONE);
            mUserBleDeviceInfo = new UserBleDeviceInfo();
            tv_title.setText(R.string.user_add_title);
        }

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String inputName = et_name.getText().toString();

                // The blank check uses the trimmed text, but the untrimmed text is stored. "  A1 "
                // passes and is saved with its spaces, while "   " shows the prompt and saves
                // nothing.
                if (inputName == null || inputName.trim().length() <= 0) {
                    BaseApplication.showDialog(mContext, null, getString(R.string.user_input_name),
                            getString(R.string.label_confirm), null, null);
                } else {
                    // Update writes back the record received as ITEM, keeping its id; insert
                    // stores the new record built in onCreate.
                    if (isUpdateMode) {
                        mUserBleDeviceInfo.setUserName(inputName);
                        mUserBleDeviceRepo.update(mUserBleDeviceInfo);
                    } else {
                        mUserBleDeviceInfo.setUserName(inputName);
                        mUserBleDeviceRepo.insert(mUserBleDeviceInfo);
                    }

                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });

        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is refused while the repository holds exactly one record, so at least
                // one user always remains. The button is only visible in update mode.
                long totalCount = mUserBleDeviceRepo.getUserBleDeviceList().size();
                if (totalCount == 1) {
                    BaseApplication.showDialog(mContext, null, getString(R.string.popup_msg_not_delete),
                            getString(R.string.label_confirm), null, null);
                } else {
                    BaseApplication.showDialog(mContext, null, getString(R.string.popup_msg_request_delete),
                            getString(R.string.label_confirm), getString(R.string.popup_button_cancel), new BaseApplication.DialogButtonClickListener() {
                                @Override
                                public void callback(DialogInterface dialog, boolean isConfirmed) {
                                    if (isConfirmed) {
                                        // The record is removed first. Its device is then
                                        // disconnected only if currently connected, using the
                                        // address still held in mUserBleDeviceInfo.
                                        mUserBleDeviceRepo.delete(mUserBleDeviceInfo.getId());
                                        if (isConnected(mUserBleDeviceInfo.getMacAddress())) {
                                            getBleService().disconnect(mUserBleDeviceInfo.getMacAddress());
                                        }
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                }

                            });
                }
            }
        });
    }
}
