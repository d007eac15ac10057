/*
 * Hosts the app's four-tab main screen and ties it to the BLE service. onCreate starts the service
 * when no service intent is recorded, builds the four fragments and tabs, and installs a static
 * BLE data listener that forwards events to the fragments and the top status controller. It also
 * removes old bonds to devices whose name contains AKOI_HEART. Each tab position 0–3 owns its own
 * container: changeFragment hides the other three and shows the selected one, keeping mCurFragment
 * and BaseApplication.curPosition in step. onResume and a provider-change receiver both require
 * GPS to be on, and they share the one location dialog held in alert.
 */
package com.veldafen.akoiheart.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldafen.akoiheart.BaseActivity;
import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.ble.BleBroadcastReceiver;
import com.veldafen.akoiheart.ble.BleDataListener;
import com.veldafen.akoiheart.ble.BleService;
import com.veldafen.akoiheart.main.fragments.BaseFragment;
import com.veldafen.akoiheart.main.fragments.BleFragment;
import com.veldafen.akoiheart.main.fragments.GuideFragment;
import com.veldafen.akoiheart.main.fragments.MovementFragment;
import com.veldafen.akoiheart.main.fragments.SettingFragment;
import com.veldafen.akoiheart.main.view.MainTopViewController;
import com.veldafen.akoiheart.main.view.MyDialog;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;
import com.veldafen.akoiheart.utils.MyLog;
import com.veldafen.akoiheart.utils.Pref;

import java.lang.reflect.Method;
import java.util.Set;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    FrameLayout fl_fragment_container_0;
    FrameLayout fl_fragment_container_1;
    FrameLayout fl_fragment_container_2;
    FrameLayout fl_fragment_container_3;

    /**
     * Index of the selected tab, 0 to 3. changeFragment mirrors it into
     * BaseApplication.curPosition, and onLocationPermissionGranted reads it.
     */
    int mCurPosition;
    /**
     * Fragment of the selected tab. initTabLayout sets it before the BLE listener is installed, so
     * data callbacks and displaySystemVolume find it already assigned.
     */
    public BaseFragment mCurFragment;

    private FragmentManager mFragmentManger;

    MovementFragment mMovementFragment;
    BleFragment mBleFragment;
    GuideFragment mGuideFragment;
    SettingFragment mSettingFragment;
    Context mContext;
    MainTopViewController mMainTopViewController;

    Pref mPref;

    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy only while it
     * still points to that same instance.
     */
    public static MainActivity mThis;
    private TabLayout mTabLayout;

    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mContext = this;


        //BLE 서비스 시작.
        if (BleService.bleServiceIntent == null) {
            // The service is started only when BleService.bleServiceIntent is null, so recreating
            // this screen does not start it a second time.
            Intent intent = new Intent(mContext, BleService.class);
            try {
                // On API 26 and above it is started as a foreground service, below that as a plain
                // service. A failure to start is swallowed so onCreate carries on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(intent);
                } else {
                    mContext.startService(intent);
                }
            } catch (Exception e) {
            }
        }

        rl_top_status_container = (RelativeLayout) findViewById(R.id.rl_top_status_container);

        fl_fragment_container_0 = (FrameLayout) findViewById(R.id.fl_fragment_container_0);
        fl_fragment_container_1 = (FrameLayout) findViewById(R.id.fl_fragment_container_1);
        fl_fragment_container_2 = (FrameLayout) findViewById(R.id.fl_fragment_container_2);
        fl_fragment_container_3 = (FrameLayout) findViewById(R.id.fl_fragment_container_3);


        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        mThis = this;
        mPref = new Pref(this);

        View toolbar = findViewById(R.id.toolbar);
        mMainTopViewController = new MainTopViewController(mContext, toolbar);

        mFragmentManger = getSupportFragmentManager();
        mTabLayout = (TabLayout) findViewById(R.id.main_tablayout);
        mMovementFragment = new MovementFragment();
        mBleFragment = new BleFragment();
        mGuideFragment = new GuideFragment();
        mSettingFragment = new SettingFragment();
        // Opens on the movement tab (position 0), which also assigns mCurFragment before the
        // listener below can use it.
        initTabLayout(0);

        // Data events go only to the visible fragment, while connection changes go to all four so
        // hidden tabs stay current. Both kinds of event refresh the top status bar.
        BleBroadcastReceiver.setGetDataListener(new BleDataListener() {
            @Override
            public void onDataReceiveListener() {
                mCurFragment.onDataReceiveListener();
                mMainTopViewController.changeTopViews();
            }

            @Override
            public void onConnectListener(String macAddress, int state) {
                mMovementFragment.onConnectListener(macAddress, state);
                mBleFragment.onConnectListener(macAddress, state);
                mGuideFragment.onConnectListener(macAddress, state);
                mSettingFragment.onConnectListener(macAddress, state);
                mMainTopViewController.changeTopViews();
            }
        });

        // Lets the screen react when location is switched off or on while it is open, in addition
        // to the check in onResume. onDestroy unregisters it.
        registerReceiver(mGpsSwitchStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));


        removeBondDevices();
    }

    /**
     * 본딩관련하여 예전에 본딩되어 있으면 삭제함.
     */
    public void removeBondDevices() {
        // A failure such as a missing Bluetooth adapter is absorbed by the outer catch. A failure
        // on one device is absorbed by the inner catch, so the loop moves on to the next.
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            Set<BluetoothDevice> bluetoothDeviceSet = bluetoothAdapter.getBondedDevices();

            if (bluetoothDeviceSet.size() > 0) {
                for (BluetoothDevice device : bluetoothDeviceSet) {
                    // Devices with no name are skipped. The match is a substring test, so any
                    // bonded name containing AKOI_HEART qualifies.
                    if (device.getName() != null && device.getName().contains("AKOI_HEART")) {
                        try {
                            // removeBond is not in the public BluetoothDevice API, so it is looked
                            // up and invoked by reflection with no arguments.
                            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                            m.invoke(device, (Object[]) null);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    RelativeLayout rl_top_status_container;

    /**
     * Returns the top controller's connected-view flag, or false if called before onCreate has
     * created the controller.
     */
    public boolean isTopViewConnectedViewOn() {
        if (mMainTopViewController != null) {
            return mMainTopViewController.isConnectedViewOn;
        }
        return false;
    }

    /**
     * A position outside 0–3 still updates mCurPosition and BaseApplication.curPosition but
     * changes no fragment. For a valid position the other three are hidden first, then the target
     * is shown and made current. For example, position 1 hides containers 0, 2 and 3, shows the
     * BLE fragment in container 1 and refreshes its connected-user list.
     */
    private void changeFragment(int position) {
        MyLog.log(TAG, "initFindViews changeFragment : position :: " + position);
        mCurPosition = position;
        BaseApplication.curPosition = mCurPosition;
        if (position == 0) {
            showFragment(mBleFragment, fl_fragment_container_1, false);
            showFragment(mGuideFragment, fl_fragment_container_2, false);
            showFragment(mSettingFragment, fl_fragment_container_3, false);

            showFragment(mMovementFragment, fl_fragment_container_0, true);

            mCurFragment = mMovementFragment;
            // Called on every switch to tab 0, not just the first one.
            mMovementFragment.setChangeMainUser();
        } else if (position == 1) {
            showFragment(mMovementFragment, fl_fragment_container_0, false);
            showFragment(mGuideFragment, fl_fragment_container_2, false);
            showFragment(mSettingFragment, fl_fragment_container_3, false);

            showFragment(mBleFragment, fl_fragment_container_1, true);

            mCurFragment = mBleFragment;
            mBleFragment.refreshConnectedUserViewList();
        } else if (position == 2) {
            showFragment(mMovementFragment, fl_fragment_container_0, false);
            showFragment(mBleFragment, fl_fragment_container_1, false);
            showFragment(mSettingFragment, fl_fragment_container_3, false);

            showFragment(mGuideFragment, fl_fragment_container_2, true);
            mCurFragment = mGuideFragment;
        } else if (position == 3) {
            showFragment(mMovementFragment, fl_fragment_container_0, false);
            showFragment(mBleFragment, fl_fragment_container_1, false);
            showFragment(mGuideFragment, fl_fragment_container_2, false);

            showFragment(mSettingFragment, fl_fragment_container_3, true);
            mCurFragment = mSettingFragment;
        }
    }

    @Override
    protected void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();

        MyLog.log(TAG, "onLocationPermissionGranted called");

        // Only the Bluetooth tab (position 1) is refreshed; other tabs are left as they are.
        if (mCurPosition == 1) {
            try {
                mBleFragment.refreshConnectedUserViewList();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each fragment is bound to its own container, so replace only ever touches that one
     * container. When showing, an added but hidden fragment is shown, a never-added one is placed
     * with replace, and one already visible is left alone. When hiding, only an added fragment is
     * hidden. In both cases the container's visibility follows isVisible, so a GONE container
     * takes no space.
     */
    private void showFragment(Fragment fragment, FrameLayout fl_fragment, boolean isVisible) {
        if (isVisible) {
            if (fragment.isAdded()) {
                if (fragment.isHidden()) {
                    getSupportFragmentManager().beginTransaction().show(fragment).commit();
                }
            } else {
                getSupportFragmentManager().beginTransaction().replace(fl_fragment.getId(), fragment).commit();
            }
            fl_fragment.setVisibility(View.VISIBLE);
        } else {
            if (fragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commit();
            }
            fl_fragment.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The static listener and mThis let go of this screen, unless a newer one has taken them.
        if (mThis == this) {
            mThis = null;
            BleBroadcastReceiver.setGetDataListener(null);
        }

        // Removes the receiver registered in onCreate; an exception while unregistering is
        // ignored.
        try {
            unregisterReceiver(mGpsSwitchStateReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set here and cleared in onStop, so the flag is true from resume until stop.
        BaseApplication.isForeground = true;

        // The GPS provider must be on. Otherwise a non-cancelable dialog either opens the location
        // settings or, on the negative button, calls finishAffinity to close this task's
        // activities. When GPS is on, any dialog left from an earlier check is dismissed.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showLocationDialog(mContext, null, getString(R.string.msg_need_location_for_ble), getString(R.string.label_confirm), getString(R.string.nav_item_finish), new BaseApplication.DialogButtonClickListener() {
                @Override
                public void callback(DialogInterface dialog, boolean isConfirmed) {
                    if (isConfirmed) {
                        Intent gpsOptionsIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        gpsOptionsIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(gpsOptionsIntent);
                    } else {
                        finishAffinity();
                    }
                }

            });
        } else {
            dismissLocationDialog();
        }


        if (BaseApplication.isOnDisconnectedAlarm) {
            // The flag is cleared before the popup is shown, so one pending disconnect alarm
            // appears once, on the next resume.
            BaseApplication.isOnDisconnectedAlarm = false;
            showPopupAlarm(null, MyDialog.ALARM_DISCONNECT);
        }
    }

    /**
     * Records alarmType globally and builds an intent for MyDialog. When userBleDeviceInfo is
     * null, as it is from onResume, getUserName throws; the exception is logged and the intent
     * carries only ALARM_TYPE.
     */
    private void showPopupAlarm(UserBleDeviceInfo userBleDeviceInfo, int alarmType) {

        BaseApplication.ALARM_TYPE = alarmType;
        MyLog.log(TAG, "MainActivity MyDialog 관련 showPopupAlarm() 호출됨 alarmType: " + alarmType);
        Intent intent = new Intent(mContext, MyDialog.class);
        intent.putExtra("ALARM_TYPE", alarmType);
        try {
            intent.putExtra("USER_NAME", userBleDeviceInfo.getUserName());
            MyLog.log(TAG, "알람 발생 showPopupAlarm userBleDeviceInfo.getDeviceName(): " + userBleDeviceInfo.getUserName());
        } catch (Exception e) {
            MyLog.log(TAG, "알람 발생 showPopupAlarm Exception: " + e.toString());
        }
        // Disconnected alarm (type 1) is only shown here on Android 10 and above
        if (alarmType == MyDialog.ALARM_DISCONNECT && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            mContext.startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseApplication.isForeground = false;
    }

    private void initTabLayout(int position) {

        // Tabs are added in the order movement, Bluetooth, manual, setting. This order must match
        // positions 0–3 in changeFragment and the indexes of both icon arrays.
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(createTabItemView(R.drawable.nav_n_menu_1, getString(R.string.setting_label_sensing_action))));
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(createTabItemView(R.drawable.nav_n_menu_3, getString(R.string.setting_label_bluetooth))));
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(createTabItemView(R.drawable.nav_n_menu_4, getString(R.string.setting_label_manual))));
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(createTabItemView(R.drawable.nav_n_menu_5, getString(R.string.setting_label_setting))));

        int[] activeTabRess = {R.drawable.nav_a_menu_1, R.drawable.nav_a_menu_3, R.drawable.nav_a_menu_4, R.drawable.nav_a_menu_5};
        // The starting tab is styled and its fragment shown directly here, because the selection
        // listener is only registered further down.
        TextView tv = (TextView) mTabLayout.getTabAt(position).getCustomView().findViewById(R.id.tab_title);
        tv.setTextColor(ContextCompat.getColor(mContext, R.color.colorActiveTab));
        ImageView iv = (ImageView) mTabLayout.getTabAt(position).getCustomView().findViewById(R.id.tab_icon);
        iv.setImageResource(activeTabRess[position]);
        View v_indicator = mTabLayout.getTabAt(position).getCustomView().findViewById(R.id.v_indicator);
        v_indicator.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparent));

        changeFragment(position);

        int[] inactiveTabRess = {R.drawable.nav_n_menu_1, R.drawable.nav_n_menu_3, R.drawable.nav_n_menu_4, R.drawable.nav_n_menu_5};
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab's position indexes both changeFragment and activeTabRess, so tab order
                // and array order must stay aligned.
                changeFragment(tab.getPosition());
                TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tab_title);
                tv.setTextColor(ContextCompat.getColor(mContext, R.color.colorActiveTab));

                ImageView iv = (ImageView) tab.getCustomView().findViewById(R.id.tab_icon);
                iv.setImageResource(activeTabRess[tab.getPosition()]);
                View v_indicator = tab.getCustomView().findViewById(R.id.v_indicator);
                v_indicator.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparent));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tab_title);
                tv.setTextColor(ContextCompat.getColor(mContext, R.color.colorDefaultTab));

                ImageView iv = (ImageView) tab.getCustomView().findViewById(R.id.tab_icon);
                iv.setImageResource(inactiveTabRess[tab.getPosition()]);
                View v_indicator = tab.getCustomView().findViewById(R.id.v_indicator);
                v_indicator.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparent));
            }

            // Tapping the tab that is already selected lands here and does nothing, so the
            // fragment is not switched or refreshed again.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Selects the starting tab through the TabLayout so its selected state agrees with the
        // styling applied above.
        mTabLayout.getTabAt(position).select();
    }

    private View createTabItemView(int icon, String title) {
        // Each tab gets its own inflated custom_tab view holding tab_icon, tab_title and
        // v_indicator, which the selection listener restyles.
        View tabView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        ImageView imgTabIcon = (ImageView) tabView.findViewById(R.id.tab_icon);
        TextView txtLabelTitle = (TextView) tabView.findViewById(R.id.tab_title);
        imgTabIcon.setImageResource(icon);

        txtLabelTitle.setText(title);

        return tabView;
    }

    public BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs the same GPS check and dialog as onResume, but whenever location providers
            // change while the receiver is registered.
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {

                MyLog.log(TAG, "android.location.PROVIDERS_CHANGED");
                MyLog.log(TAG, "PROVIDERS_CHANGED : onoff:" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));


                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showLocationDialog(mContext, null, getString(R.string.msg_need_location_for_ble), getString(R.string.label_confirm), getString(R.string.nav_item_finish), new BaseApplication.DialogButtonClickListener() {
                        @Override
                        public void callback(DialogInterface dialog, boolean isConfirmed) {
                            if (isConfirmed) {
                                Intent gpsOptionsIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                gpsOptionsIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(gpsOptionsIntent);
                            } else {
                                finishAffinity();
                            }
                        }

                    });
                } else {
                    dismissLocationDialog();
                }
            }
        }
    };

    /**
     * The single location dialog shared by onResume and the provider receiver. It is kept after
     * being dismissed, and showLocationDialog replaces it once it is no longer showing.
     */
    public AlertDialog alert;

    /**
     * Converts a ring-stream volume step into a truncated percentage of the stream maximum. For
     * example, volume 7 with a maximum of 15 gives 7/15 × 100 = 46.67, stored as 46. The
     * AudioManager is fetched once and then cached in BaseApplication.
     */
    public void displaySystemVolume(int volume) {

        try {
            if (BaseApplication.mSoundAudioManager == null) {
                BaseApplication.mSoundAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            BaseApplication.mSoundRingtoneVol = (int) (((float) volume / BaseApplication.mSoundAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING)) * 100);

            // Only when the settings tab is current is its connect callback called, with a null
            // address and state 1000.
            if (mCurFragment.getClass().equals(SettingFragment.class)) {
                mCurFragment.onConnectListener(null, 1000);
            }
        } catch (Exception e) {
        }
    }

    public void changeTopSoundIcon() {
        mMainTopViewController.changeTopSoundIcon();
    }

    /**
     * Does nothing while a dialog is already showing, so the resume check and the receiver cannot
     * stack two dialogs. A null negativeButton gives a single-button dialog. The dialog cannot be
     * cancelled, so only a button closes it. Each button first calls the listener, with true for
     * positive and false for negative, then dismisses. context must be an Activity, and the dialog
     * is not shown if that Activity is finishing.
     */
    public void showLocationDialog(Context context, String title, String msg, String positiveButton, String negativeButton, final BaseApplication.DialogButtonClickListener listener) {
        if (alert == null || !alert.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            if (negativeButton != null) {
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (listener != null) {
                                    listener.callback(dialog, true);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (listener != null) {
                                    listener.callback(dialog, false);
                                }
                                dialog.dismiss();
                            }
                        });
            } else {
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (listener != null) {
                                    listener.callback(dialog, true);
                                }
                                dialog.dismiss();
                            }
                        });
            }

            alert = builder.create();
            alert.setCancelable(false);
            if (title != null) {
                alert.setTitle(title);
            }
            if (!((Activity) context).isFinishing()) {
                alert.show();
            }
        }
    }


    /**
     * Dismisses the stored dialog if one was ever built. The field keeps the dismissed dialog, and
     * any exception from dismiss is ignored.
     */
    public void dismissLocationDialog() {
        if (alert != null) {
            try {
                alert.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
