/*
 * Updates the status icons at the top of the main screen: movement, battery level, charging,
 * Bluetooth and sound. It reads the shared BaseApplication.statusInfo and asks MainActivity
 * whether that device's MAC address is connected, so the context passed in must be a MainActivity.
 * changeTopViews is the entry point: it draws either the connected or the grey disconnected set,
 * then always refreshes the sound icon. setBatterIcon runs only in the connected case and picks
 * one of five battery images from the raw reading.
 */
package com.veldafen.akoiheart.main.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.Constants;
import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.model.StatusInfo;
import com.veldafen.akoiheart.utils.MyLog;
import com.veldafen.akoiheart.utils.Pref;

public class MainTopViewController {

    Context mContext;
    View rootView;
    /**
     * Cast from the constructor's context; any other context type fails at construction.
     */
    MainActivity mActivity;


    /**
     * Mirrors the outcome of the last changeTopViews call: true only when the connected icon set
     * was drawn.
     */
    public boolean isConnectedViewOn = false;

    Pref mPref;

    /**
     * Set by setBatterIcon when inform is 2; it selects the higher threshold set and turns on the
     * charging indicator.
     */
    boolean mIsBatteryCharging = false;

    ImageView iv_movement_status;
    ImageView iv_battery_status;
    ImageView iv_battery_charge_status;
    ImageView iv_bt_status;
    ImageView iv_sound_status;

    public MainTopViewController(Context context, View rootView) {
        mContext = context;
        this.rootView = rootView;

        mPref = new Pref(mContext);
        mActivity = (MainActivity) mContext;

        initFindViews();
        // Runs after initFindViews because it writes to the image views found there.
        changeTopViews();


    }

    public void initFindViews() {
        iv_movement_status = (ImageView) rootView.findViewById(R.id.iv_movement_status);
        iv_battery_status = (ImageView) rootView.findViewById(R.id.iv_battery_status);
        iv_battery_charge_status = (ImageView) rootView.findViewById(R.id.iv_battery_charge_status);
        iv_bt_status = (ImageView) rootView.findViewById(R.id.iv_bt_status);
        iv_sound_status = (ImageView) rootView.findViewById(R.id.iv_sound_status);
    }


    public void changeTopViews() {

        // The shared status is read once into a local variable, so both checks and the icons use
        // the same object.
        StatusInfo statusInfo = BaseApplication.statusInfo;

        // Both conditions must hold for the connected ("a") icons; otherwise every icon falls back
        // to its "n" variant.
        if (statusInfo != null && mActivity.isConnected(statusInfo.getMacAddress())) {
            MyLog.log("ContentValues", "changeTopViews statusInfo : " + statusInfo.toString());

            iv_bt_status.setImageResource(R.drawable.tg_a_4_bluetooth);


            // Reset to the inactive movement icon first, so any status other than 1 shows it.
            iv_movement_status.setImageResource(R.drawable.tg_n_1_movement);
            if (statusInfo.getStatus() == 1) {
                iv_movement_status.setImageResource(R.drawable.tg_a_1_movement);
            }

            setBatterIcon();


            isConnectedViewOn = true;

        } else {

            iv_movement_status.setImageResource(R.drawable.tg_n_1_movement);
            iv_battery_status.setImageResource(R.drawable.tg_n_3_battery_0);
            iv_bt_status.setImageResource(R.drawable.tg_n_4_bluetooth);
            // The charging indicator is hidden when disconnected, because setBatterIcon is not
            // called in that case.
            iv_battery_charge_status.setVisibility(View.GONE);


            isConnectedViewOn = false;
        }

        changeTopSoundIcon();
    }

    /**
     * Maps the raw battery reading to five levels using four ascending limits. The limits depend
     * on program version (below 105 or not) and on charging. A reading below limit1 shows 0, and a
     * reading at or above limit4 shows 100.
     */
    private void setBatterIcon() {
        if (BaseApplication.statusInfo != null) {

            StatusInfo statusInfo = BaseApplication.statusInfo;
            MyLog.log("ContentValues", "StatusInfo.getInform() " + statusInfo.getInform());

            // An inform value of 2 means charging; any other value hides the charging indicator.
            if (statusInfo.getInform() == 2) { // On charging
                mIsBatteryCharging = true;
                iv_battery_charge_status.setVisibility(View.VISIBLE);
            } else {
                mIsBatteryCharging = false;
                iv_battery_charge_status.setVisibility(View.GONE);
            }
            MyLog.log("ContentValues", "battery size: " + statusInfo.getBattery());

            int limit1;
            int limit2;
            int limit3;
            int limit4;

            // Example: version 104, not charging, reading 625. This is not below 607 or 620 but is
            // below 639, so the 50 icon is shown.
            if (BaseApplication.statusInfo.getProgramVersion() < 105) {
                limit1 = mIsBatteryCharging ? 657 : 607;
                limit2 = mIsBatteryCharging ? 668 : 620;
                limit3 = mIsBatteryCharging ? 681 : 639;
                limit4 = mIsBatteryCharging ? 701 : 663;
            } else {
                limit1 = mIsBatteryCharging ? 695 : 635;
                limit2 = mIsBatteryCharging ? 705 : 650;
                limit3 = mIsBatteryCharging ? 710 : 679;
                limit4 = mIsBatteryCharging ? 714 : 700;
            }

            // At the lowest level the charging icon has its color filter removed; every higher
            // level tints it green with SRC_ATOP.
            if (statusInfo.getBattery() < limit1) { // 0
                iv_battery_status.setImageResource(R.drawable.tg_a_3_battery_0);

                if (mIsBatteryCharging){
                    iv_battery_charge_status.setImageResource(R.drawable.charging);
                    iv_battery_charge_status.getDrawable().clearColorFilter();
                }

            } else if (statusInfo.getBattery() < limit2) { //25
                iv_battery_status.setImageResource(R.drawable.tg_a_3_battery_25);

                if (mIsBatteryCharging){
                    iv_battery_charge_status.setImageResource(R.drawable.charging);
                    iv_battery_charge_status.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorGreen), android.graphics.PorterDuff.Mode.SRC_ATOP);
                }

            } else if (statusInfo.getBattery() < limit3) { //50
                iv_battery_status.setImageResource(R.drawable.tg_a_3_battery_50);

                if (mIsBatteryCharging){
                    iv_battery_charge_status.setImageResource(R.drawable.charging);
                    iv_battery_charge_status.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorGreen), android.graphics.PorterDuff.Mode.SRC_ATOP);
                }

            } else if (statusInfo.getBattery() < limit4) { //75
                iv_battery_status.setImageResource(R.drawable.tg_a_3_battery_75);

                if (mIsBatteryCharging){
                    iv_battery_charge_status.setImageResource(R.drawable.charging);
                    iv_battery_charge_status.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorGreen), android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
            } else if (statusInfo.getBattery() >= limit4) { //100
                iv_battery_status.setImageResource(R.drawable.tg_a_3_battery_100);

                if (mIsBatteryCharging){
                    iv_battery_charge_status.setImageResource(R.drawable.charging);
                    iv_battery_charge_status.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorGreen), android.graphics.PorterDuff.Mode.SRC_ATOP);
                }

            }

        }
    }

    /**
     * Chooses an index into the sound resource arrays from the saved alarm style (0 sound, 1
     * vibrate, 2 both) and the current ring volume. The index then selects either the active or
     * the inactive image.
     */
    public void changeTopSoundIcon() {

        int alarmStyle;

        alarmStyle = mPref.getValue("mpm_sound_alarm_style", 0);

        // Stores the AudioManager in the shared static field as well as using it here.
        BaseApplication.mSoundAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        float volumeLevel = BaseApplication.mSoundAudioManager.getStreamVolume(AudioManager.STREAM_RING);

        int soundIconIndex = Constants.SETTING_SOUND_NONE;

        // Example: style 0 with ring volume 0 gives SETTING_SOUND_NONE; style 1 gives the vibrate
        // index whatever the volume; any other style keeps NONE.
        if (alarmStyle == 0)
            soundIconIndex = (volumeLevel != 0) ? Constants.SETTING_SOUND_SOUND_ON : Constants.SETTING_SOUND_NONE;
        else if (alarmStyle == 1)
            soundIconIndex = Constants.SETTING_SOUND_VIBRATE_ON;
        else if (alarmStyle == 2)
            soundIconIndex = Constants.SETTING_SOUND_SOUND_VIBRATE_ON;

        // When no status is known, the sound icon is left as it was.
        if (BaseApplication.statusInfo != null)
            if (!mActivity.isConnected(BaseApplication.statusInfo.getMacAddress())) {
                iv_sound_status.setImageResource(Constants.SOUND_INACTIVE_RES_ARRAY[soundIconIndex]);
            } else {
                // The device is connected but sound-only alerts are muted, so the inactive image
                // is shown even though the device is connected.
                if ((volumeLevel == 0) && (alarmStyle == 0)) {
                    iv_sound_status.setImageResource(Constants.SOUND_INACTIVE_RES_ARRAY[soundIconIndex]);
                } else {
                    iv_sound_status.setImageResource(Constants.SOUND_ACTIVE_RES_ARRAY[soundIconIndex]);
                }
            }
    }
}
