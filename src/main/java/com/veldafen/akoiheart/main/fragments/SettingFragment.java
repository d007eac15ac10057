/*
 * Runs the settings screen: the alarm style, three alarm ringtones (movement, pee, reverse), the
 * missed-device alarm switch, device power-off and a link to user settings. Current values live in
 * static BaseApplication fields and are saved through Pref under fixed keys. setChangeUi copies
 * them back into the labels on resume and on connection changes. Each ringtone row opens the
 * system picker with its own request code, and onActivityResult uses that code to choose the field
 * and key to update. Power-off sends BLE_PACKET_DEVICE_OFF through BleService to every GATT held
 * in BaseApplication.mBluetoothGattList.
 */
package com.veldafen.akoiheart.main.fragments;

import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.ble.BleConstants;
import com.veldafen.akoiheart.ble.BleService;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.main.UserSettingListActivity;
import com.veldafen.akoiheart.main.view.CustomDialog;
import com.veldafen.akoiheart.utils.MyLog;
import com.veldafen.akoiheart.utils.Pref;

import java.util.ArrayList;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The request codes are distinct so onActivityResult can tell the three ringtone pickers
     * apart.
     */
    private static final int RINGTONE_CALL_MOVE_REQ_CODE = 1001;
    private static final int RINGTONE_CALL_REVERSE_REQ_CODE = 1002;
    private static final int RINGTONE_CALL_PEE_REQ_CODE = 1003;
    /**
     * No branch of this fragment's onActivityResult handles this code.
     */
    public static final int REQ_USER_SETTING = 1004;
    /**
     * Rebuilt from string resources in each onCreateView; the index is
     * BaseApplication.mSoundAlarmStyle: 0 sound, 1 vibrate, 2 sound and vibrate.
     */
    private static String[] SOUND_STYLE_ITEM;
    RelativeLayout rl_alarm_type, rl_alarm_sound_movement, rl_alarm_sound_pee, rl_alarm_sound_reverse, rl_power_off;
    private static SettingFragment mFragment;
    MainActivity mainActivity;
    TextView tv_selected_alarm_type, tv_selected_alarm_sound_movement, tv_selected_alarm_sound_pee, tv_selected_alarm_sound_reverse;
    SwitchCompat sc_prevent_device_miss_alarm;
    private RingtoneManager mRingtoneManager;
    private Pref mPref;
    /**
     * Holds the choice made in the style dialog until OK is pressed.
     */
    private int mTempSoundAlarmStyle = 0;
    RelativeLayout rl_user_setting_container;
    CustomDialog mCustomDialog;

    /**
     * Creates the fragment on the first call and returns that same instance on every later call.
     */
    public static SettingFragment getInstance() {
        if (mFragment == null) {
            mFragment = new SettingFragment();
        }
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        // mPref and mainActivity must be set before the click handlers registered in
        // initSetFindViews run, because they read both.
        mPref = new Pref(getActivity());
        mainActivity = (MainActivity) getActivity();
        mCustomDialog = new CustomDialog(getActivity());
        initSetFindViews(rootView);

        // Filled here, before onResume calls setChangeUi, which indexes this array.
        SOUND_STYLE_ITEM = new String[3];
        mRingtoneManager = new RingtoneManager(getActivity());

        SOUND_STYLE_ITEM[0] = getString(R.string.popup_choice_sound);
        SOUND_STYLE_ITEM[1] = getString(R.string.popup_choice_vibrate);
        SOUND_STYLE_ITEM[2] = getString(R.string.popup_choice_sound_vibrate);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void setChangeUi() {
        try {
            // One try wraps every step, so if any lookup throws, the labels after it keep their
            // earlier text.
            sc_prevent_device_miss_alarm.setChecked(mPref.getValue("find_children", false));

            // The stored URI strings are parsed back into Uris to look up each ringtone's display
            // title.
            Ringtone moveRingtone = mRingtoneManager.getRingtone(getActivity(), Uri.parse(BaseApplication.mSoundMoveRingtoneUri));
            tv_selected_alarm_sound_movement.setText(moveRingtone.getTitle(getActivity()));

            Ringtone peeRingtone = mRingtoneManager.getRingtone(getActivity(), Uri.parse(BaseApplication.mSoundPeeRingtoneUri));
            tv_selected_alarm_sound_pee.setText(peeRingtone.getTitle(getActivity()));

            Ringtone reverseRingtone = mRingtoneManager.getRingtone(getActivity(), Uri.parse(BaseApplication.mSoundReverseRingtoneUri));
            tv_selected_alarm_sound_reverse.setText(reverseRingtone.getTitle(getActivity()));

            // For example, a style of 1 shows the vibrate label; a value outside 0..2 throws and
            // is caught below.
            tv_selected_alarm_type.setText(SOUND_STYLE_ITEM[BaseApplication.mSoundAlarmStyle]);

            MyLog.log("ContentValues", "setChangeUi " + moveRingtone.getTitle(getActivity()) + " mSoundAlarmStyle: " + BaseApplication.mSoundAlarmStyle + " MainActivity.mSoundRingtoneVol " + BaseApplication.mSoundRingtoneVol);
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.log("SettingFragment", "onResume: " + mPref.getValue("find_children", false));
        // Refreshing here makes values changed while the screen was hidden visible again.
        setChangeUi();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initSetFindViews(View view) {
        rl_user_setting_container = (RelativeLayout) view.findViewById(R.id.rl_user_setting_container);
        rl_alarm_type = (RelativeLayout) view.findViewById(R.id.rl_alarm_type);
        rl_alarm_sound_movement = (RelativeLayout) view.findViewById(R.id.rl_alarm_sound_movement);
        rl_alarm_sound_pee = (RelativeLayout) view.findViewById(R.id.rl_alarm_sound_pee);
        rl_alarm_sound_reverse = (RelativeLayout) view.findViewById(R.id.rl_alarm_sound_reverse);

        tv_selected_alarm_type = (TextView) view.findViewById(R.id.tv_selected_alarm_type);
        tv_selected_alarm_sound_movement = (TextView) view.findViewById(R.id.tv_selected_alarm_sound_movement);
        tv_selected_alarm_sound_pee = (TextView) view.findViewById(R.id.tv_selected_alarm_sound_pee);
        tv_selected_alarm_sound_reverse = (TextView) view.findViewById(R.id.tv_selected_alarm_sound_reverse);

        sc_prevent_device_miss_alarm = (SwitchCompat) view.findViewById(R.id.sc_prevent_device_miss_alarm);
        rl_power_off = (RelativeLayout) view.findViewById(R.id.rl_power_off);

        rl_alarm_type.setOnClickListener(this);
        rl_alarm_sound_movement.setOnClickListener(this);
        rl_alarm_sound_pee.setOnClickListener(this);
        rl_alarm_sound_reverse.setOnClickListener(this);
        rl_power_off.setOnClickListener(this);

        // Writes find_children on every click, so the saved value follows the switch state.
        sc_prevent_device_miss_alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sc_prevent_device_miss_alarm.isChecked()) {
                    mPref.put("find_children", true);
                } else {
                    mPref.put("find_children", false);
                }
            }
        });

        rl_user_setting_container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_alarm_type:
                showSoundAlarmStyleDialog();
                break;
            case R.id.rl_alarm_sound_movement:
                // The picker hides the silent option, shows the default entry and lists all
                // ringtone types; the two cases below build the same intent and differ only in
                // request code.
                Intent ringtone_move = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtone_move.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.msg_title_alarm_select));
                ringtone_move.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                ringtone_move.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                ringtone_move.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                startActivityForResult(ringtone_move, RINGTONE_CALL_MOVE_REQ_CODE);
                break;
            case R.id.rl_alarm_sound_pee:
                Intent ringtone_pee = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtone_pee.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.msg_title_alarm_select));
                ringtone_pee.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                ringtone_pee.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                ringtone_pee.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                startActivityForResult(ringtone_pee, RINGTONE_CALL_PEE_REQ_CODE);
                break;
            case R.id.rl_alarm_sound_reverse:
                Intent ringtone_reverse = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtone_reverse.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.msg_title_alarm_select));
                ringtone_reverse.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                ringtone_reverse.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                ringtone_reverse.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                startActivityForResult(ringtone_reverse, RINGTONE_CALL_REVERSE_REQ_CODE);
                break;
            case R.id.rl_power_off:
                // The device-off steps run only when the user confirms, that is when positive is
                // true.
                BaseApplication.showDialog(getActivity(), null, getString(R.string.popup_msg_setting_power_off), getString(R.string.label_confirm), getString(R.string.popup_button_cancel), new BaseApplication.DialogButtonClickListener() {
                    @Override
                    public void callback(DialogInterface dialog, boolean positive) {
                        if (positive) {
                            try {
                                // The local switch and the find_children value are cleared before
                                // the off packets are sent.
                                sc_prevent_device_miss_alarm.setChecked(false);
                                mPref.put("find_children", false);

                            } catch (Exception e) {

                            }

                            ArrayList<BluetoothGatt> gattArrayList = BaseApplication.mBluetoothGattList;
                            // A null or empty list sends nothing.
                            if (gattArrayList != null && gattArrayList.size() > 0) {
                                for (int i = 0; i < gattArrayList.size(); i++) {
                                    // Each write has its own try, so a failure on one device does
                                    // not stop the packets to the others.
                                    try {
                                        BleService.writeCharacteristic(gattArrayList.get(i).getDevice().getAddress(), BleConstants.BLE_PACKET_DEVICE_OFF);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                });
                break;

            case R.id.rl_user_setting_container:
                Intent intent = new Intent(getActivity(), UserSettingListActivity.class);
                startActivityForResult(intent, REQ_USER_SETTING);
                break;
        }
    }

    private void showSoundAlarmStyleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(com.veldafen.akoiheart.R.string.popup_title_setting_alarm);

        // Starts from the current style, so pressing OK without picking keeps it unchanged.
        mTempSoundAlarmStyle = BaseApplication.mSoundAlarmStyle;
        builder.setSingleChoiceItems(SOUND_STYLE_ITEM, BaseApplication.mSoundAlarmStyle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTempSoundAlarmStyle = which;
            }
        });

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On OK the choice goes to the static field, is saved under mpm_sound_alarm_style,
                // updates the label and refreshes the top sound icon in MainActivity; Cancel
                // discards it.
                BaseApplication.mSoundAlarmStyle = mTempSoundAlarmStyle;

                mPref.put("mpm_sound_alarm_style", BaseApplication.mSoundAlarmStyle);
                tv_selected_alarm_type.setText(SOUND_STYLE_ITEM[BaseApplication.mSoundAlarmStyle]);

                mainActivity.changeTopSoundIcon();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch acts only when the result carries a non-null picked URI; otherwise the
        // stored ringtone stays as it was.
        if (requestCode == RINGTONE_CALL_MOVE_REQ_CODE) {
            if (data != null) {
                Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                if (pickedUri != null) {
                    // Stored as a string, matching the form setChangeUi parses back.
                    BaseApplication.mSoundMoveRingtoneUri = pickedUri.toString();

                    // The other two branches follow the same steps under their own field and key.
                    mPref.put("mpm_sound_move_ringtone_uri", BaseApplication.mSoundMoveRingtoneUri);

                    Ringtone ringtone = mRingtoneManager.getRingtone(getActivity(), pickedUri);
                    tv_selected_alarm_sound_movement.setText(ringtone.getTitle(getActivity()));
                }
            }
        } else if (requestCode == RINGTONE_CALL_PEE_REQ_CODE) {
            if (data != null) {
                Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                if (pickedUri != null) {
                    BaseApplication.mSoundPeeRingtoneUri = pickedUri.toString();

                    mPref.put("mpm_sound_pee_ringtone_uri", BaseApplication.mSoundPeeRingtoneUri);

                    Ringtone ringtone = mRingtoneManager.getRingtone(getActivity(), pickedUri);
                    tv_selected_alarm_sound_pee.setText(ringtone.getTitle(getActivity()));
                }
            }
        } else if (requestCode == RINGTONE_CALL_REVERSE_REQ_CODE) {
            if (data != null) {
                Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                if (pickedUri != null) {
                    BaseApplication.mSoundReverseRingtoneUri = pickedUri.toString();

                    mPref.put("mpm_sound_reverse_ringtone_uri", BaseApplication.mSoundReverseRingtoneUri);

                    Ringtone ringtone = mRingtoneManager.getRingtone(getActivity(), pickedUri);
                    tv_selected_alarm_sound_reverse.setText(ringtone.getTitle(getActivity()));
                }
            }
        }
    }

    @Override
    public void onConnectListener(String address, int state) {
        super.onConnectListener(address, state);
        // For any state other than 1000, the labels are refreshed from the shared values.
        if (state != 1000) {
            setChangeUi();
        }
    }

    @Override
    public void onDataReceiveListener() {
        super.onDataReceiveListener();

    }
}
