/*
 * Lists the stored user and BLE device entries and lets the user edit one by tapping it, add one
 * while fewer than three exist, or delete one by long press unless it is the only entry. Adding
 * and editing both go to UserAddUpdateActivity under one request code, and a RESULT_OK return
 * reloads the list from UserBleDeviceRepo. The same mUserList object is changed in place on every
 * delete and reload, followed by notifyDataSetChanged so the RecyclerView redraws. Deleting also
 * drops a live BLE connection to the entry's MAC address.
 */
package com.veldafen.akoiheart.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.veldafen.akoiheart.BaseActivity;
import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.db.UserBleDeviceRepo;
import com.veldafen.akoiheart.main.adapter.UserListAdapter;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;

import java.util.ArrayList;

public class UserSettingListActivity extends BaseActivity {

    ImageView iv_back, iv_add;
    RecyclerView recycler_view;

    Context mContext;
    UserBleDeviceRepo mUserBleDeviceRepo;
    ArrayList<UserBleDeviceInfo> mUserList;
    UserListAdapter userListAdapter;

    /**
     * Shared by the add and edit launches, so onActivityResult reloads the same way whichever
     * screen returned.
     */
    public static final int REQ_USER_ADD_UPDATE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_setting_list);

        iv_back = findViewById(R.id.iv_back_btn);
        iv_add = findViewById(R.id.iv_add);

        mContext = this;

        mUserBleDeviceRepo = new UserBleDeviceRepo();

        recycler_view = this.findViewById(R.id.recycler_view);
        // Loaded once here; later refreshes clear and refill this instance rather than assigning a
        // new list, so the object handed to the adapter stays current.
        mUserList = mUserBleDeviceRepo.getUserBleDeviceList();
        userListAdapter = new UserListAdapter(mUserList);

        userListAdapter.setOnMyItemClickListener(new UserListAdapter.OnMyItemClickListener() {

            @Override
            public void onItemClick(UserBleDeviceInfo item) {
                Intent intent = new Intent(mContext, UserAddUpdateActivity.class);
                // The tapped entry travels as the ITEM extra; the add button sends no extra.
                intent.putExtra("ITEM", item);
                ((UserSettingListActivity) mContext).startActivityForResult(intent, REQ_USER_ADD_UPDATE);
            }

            @Override
            public void onItemLongClick(UserBleDeviceInfo item) {
                // A long press on the sole remaining entry only shows the not-deletable message;
                // with two or three entries the confirm dialog opens.
                if (mUserList.size() != 1) {
                    BaseApplication.showDialog(mContext, null, getString(R.string.popup_msg_request_delete), getString(R.string.label_confirm),
                            getString(R.string.popup_button_cancel), new BaseApplication.DialogButtonClickListener() {
                                @Override
                                public void callback(DialogInterface dialog, boolean confirm) {
                                    if(confirm){
                                        for (int i = 0; i < mUserList.size(); i++) {
                                            // Entries match by id, the key the repository
                                            // deletes by, and the break means only the first
                                            // match is removed.
                                            if (mUserList.get(i).getId() == item.getId()) {
                                                mUserList.remove(i);
                                                mUserBleDeviceRepo.delete(item.getId());
                                                // The local list and the repository are updated
                                                // first; the BLE link is closed only if one is
                                                // currently open for that MAC address.
                                                if(isConnected(item.getMacAddress())){
                                                    getBleService().disconnect(item.getMacAddress());
                                                }
                                                break;
                                            }
                                        }
                                        // Runs after any confirmed delete, even if no id matched
                                        // and nothing was removed.
                                        userListAdapter.notifyDataSetChanged();
                                    }

                                }
                            });
                } else {
                    BaseApplication.showDialog(mContext, null, getString(R.string.popup_msg_not_delete), getString(R.string.label_confirm),null,null);
                }
            }
        });

        recycler_view.setLayoutManager(new LinearLayoutManager(mContext));
        recycler_view.setAdapter(userListAdapter);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Caps the list at three: with 2 entries the add screen opens, with 3 the
                // max-count dialog appears instead.
                if (mUserList.size() < 3) {
                    Intent intent = new Intent(mContext, UserAddUpdateActivity.class);
                    startActivityForResult(intent, REQ_USER_ADD_UPDATE);
                } else {
                    BaseApplication.showDialog(mContext, null, getString(R.string.popup_msg_max_user_count), getString(R.string.label_confirm),null,null);
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_USER_ADD_UPDATE) {
            // Cancelled or other results leave the list untouched; only RESULT_OK triggers a full
            // reload from the repository.
            if (resultCode == RESULT_OK) {
                mUserList.clear();
                mUserList.addAll(mUserBleDeviceRepo.getUserBleDeviceList());
                userListAdapter.notifyDataSetChanged();
            }
        }
    }
}
