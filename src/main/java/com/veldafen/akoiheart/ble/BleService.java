/*
 * Keeps Bluetooth LE GATT connections to the user's saved sensor devices as a foreground Android
 * service, reconnecting them through a scanner and turning their packets into local broadcasts,
 * alarms and notifications. onStartCommand sets up the repo, the prefs and a BleScan. The scan
 * listener matches each scanned address against the saved devices and calls connect after 100 ms,
 * and connect opens a GATT with its own callback. Connected GATTs live in the shared
 * BaseApplication.mBluetoothGattList, which connect, close, isConnected, writeCharacteristic and
 * the disconnect fallback all read, while BaseApplication.connectingMacAddressList holds addresses
 * with a connect in flight. Each notified packet is parsed into a StatusInfo and checked against
 * getAlarmState, which can ring, show a dialog or notification, or stop a ringing alarm;
 * isFinished, set in onDestroy, blocks late connections, rescans and disconnect alarms.
 */
package com.veldafen.akoiheart.ble;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.db.UserBleDeviceRepo;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.main.view.MyDialog;
import com.veldafen.akoiheart.model.StatusInfo;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;
import com.veldafen.akoiheart.utils.MyLog;
import com.veldafen.akoiheart.utils.Pref;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BleService extends Service {

    /**
     * Static handle to the running instance, assigned on every onStartCommand; serviceFinish stops
     * the service through it, so it needs at least one start first.
     */
    public static Service mService;

    /**
     * Holds the intent of the latest start and is reset to null in onDestroy.
     */
    public static Intent bleServiceIntent = null;
    /**
     * Created lazily in isConnected, the only place that reads it.
     */
    BluetoothManager mBluetoothManager;
    /**
     * Taken from BleScan in onStartCommand; connect resolves addresses through it, and disconnect
     * returns early while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    private String mBluetoothDeviceAddress;
    /**
     * Value of the START_IN_MAIN_ACTIVITY_KEY extra, default 0, handed to
     * BleScan.initBleScanSetting.
     */
    private int mStartFlag = 0;
    private String reConnectAddress = null;

    /**
     * Armed on every new connection and consumed by checkSavedSensorType, so only one packet after
     * a connect updates the sensing prefs. It is shared by all devices, so with several devices
     * the first packet from any of them after the latest connect takes it.
     */
    private boolean isFirstReceiveData = false;

    public static final String START_IN_MAIN_ACTIVITY_KEY = "start_in_main_activity_key";
    public static final String SELECTED_ADDRESS = "selected_address";

    IBinder mBinder = new LocalBinder();
    Context mContext;

    /**
     * Becomes true only in onDestroy; connect, the connection callback, service discovery, the
     * delayed rescans and the disconnect timer all check it.
     */
    public boolean isFinished = false;
    /**
     * Cleared when any device connects and in onDestroy; the 30-second disconnect check also sets
     * it to null when it ends.
     */
    Handler mDisconnectedAlarmHandler;
    public static final String STOPFOREGROUND_ACTION = "STOPFOREGROUND_ACTION";
    NotificationManager notificationManager;
    NotificationCompat. Builder            notificationBuilder;
    NotificationChannel channel;
    BleScan mBleScan;
    Pref mPref;
    /**
     * Addresses whose 30-second disconnect check is still pending, so a second drop of the same
     * address during that window starts no second timer.
     */
    ArrayList<String> mMissingCheckMacAddress = new ArrayList<>();
    UserBleDeviceRepo mUserBleDeviceRepo;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients in the same process get this instance through LocalBinder.getService.
        return mBinder;
    }

    /**
     * Removes the address from the shared in-flight list; the connection callback calls it on both
     * connect and disconnect so the address can be tried again. Any exception, such as a null list
     * before the first start, is swallowed.
     */
    public void removeInConnectingMacAddressList(String address) {
        try {
            if (BaseApplication.connectingMacAddressList.contains(address)) {
                BaseApplication.connectingMacAddressList.remove(address);
            }
        }catch (Exception e) {}
    }

    private static final String TAG = BleService.class.getSimpleName();

    /**
     * Compares the scanned device with each saved matched device, case-insensitively, skipping
     * saved addresses that already have a connect in flight. A match schedules connect 100 ms
     * later; a saved "AA:BB:CC:DD:EE:FF" matches a scanned "aa:bb:cc:dd:ee:ff". Exceptions from
     * the repo or the list are swallowed, so a bad scan result does not stop later ones.
     */
    private void scanCallback(final BluetoothDevice tmpDevice, int rssi) {
        try {
            ArrayList<UserBleDeviceInfo> savedDeviceList = mUserBleDeviceRepo.getUserBleDeviceMatchedList();
            if (tmpDevice.getAddress() != null) {
                for (int i = 0; i < savedDeviceList.size(); i++) {
                    String itemMacAddr = savedDeviceList.get(i).getMacAddress();
                    if (itemMacAddr != null && !BaseApplication.connectingMacAddressList.contains(itemMacAddr)) {
                        MyLog.log(TAG, "savedDeviceList: itemMacAddr != null && !BaseApplication.connectingMacAddressList.contains(itemMacAddr)  " + tmpDevice.getAddress());
                        if (itemMacAddr.equalsIgnoreCase(tmpDevice.getAddress())) {
                            MyLog.log(TAG, "savedDeviceList: 연결시도 itemMacAddr.equalsIgnoreCase(tmpDevice.getAddress()) " + tmpDevice.getAddress());
                            // The connect runs later on the main looper, not inside the scan
                            // callback. If two scan hits post connects for one address, the second
                            // finds it in connectingMacAddressList and returns false.
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connect(tmpDevice.getAddress());
                                }
                            }, 100);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification is posted in onCreate, so the service is in the foreground before any
        // Bluetooth work in onStartCommand.
        isFinished = false;
        startForegroundService();
    }

    /**
     * Builds the persistent status notification, with a low-importance channel on Android O and
     * later, and posts it as foreground notification id 1. Alarm notifications use id 2, so they
     * never replace it.
     */
    void startForegroundService() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification brings back an existing MainActivity on top instead of stacking
        // a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder notificationBuilder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channel = new NotificationChannel("akoi_heart_channel","AKOi Device Data Sync Service Channel", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            // This local manager shadows the notificationManager field, which stays null until
            // sendAlarmPushNotification fills it.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(channel);
            notificationBuilder = new NotificationCompat.Builder(this, "akoi_heart_channel");
        } else {
            // Before Android O, notifications have no channel, so the builder is made without an
            // id.
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.akoi_heart_running))
                .setContentIntent(pendingIntent);
        startForeground(1, notificationBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start call re-creates this state: the repo, the prefs and the scan listener are
        // replaced. It must run before scanCallback, connect or the GATT callbacks, which use
        // mUserBleDeviceRepo, mPref and mBluetoothAdapter.
        mService = this;
        mContext = this;
        isFinished = false;
        bleServiceIntent = intent;
        mUserBleDeviceRepo = new UserBleDeviceRepo();
        mPref = new Pref(this);
        // The list is created only once, so addresses already in flight survive a second start.
        if (BaseApplication.connectingMacAddressList == null) {
            BaseApplication.connectingMacAddressList = new ArrayList<>();
        }

        // The try keeps a null or extra-less intent from failing; mStartFlag then keeps its
        // previous value, 0 at first. The intent was already stored in bleServiceIntent above.
        try {
            mStartFlag = intent.getIntExtra(START_IN_MAIN_ACTIVITY_KEY, 0);
            String selectAddr = intent.getStringExtra(SELECTED_ADDRESS);
        } catch (Exception e) {
        }
        MyLog.log(TAG, "mStartFlag: " + mStartFlag);
        // BleScan is a singleton configured with the start flag, and the adapter used by connect
        // comes from it.
        mBleScan = BleScan.getInstance(BleService.this);
        mBleScan.initBleScanSetting(mStartFlag);
        mBluetoothAdapter = mBleScan.getBluetoothAdapter();
        // Scan results go to scanCallback. On a scan timeout, if any saved device is not
        // connected, a new scan starts 10 seconds later. With no saved devices, isAllConnected
        // stays true and scanning stops.
        mBleScan.setBleScanCallback(true, new BleScan.BleScanListener() {
            @Override
            public void scanCallBack(BluetoothDevice tmpDevice, int rssi) {
                scanCallback(tmpDevice, rssi);
            }

            @Override
            public void scanTimeout() {
                ArrayList<UserBleDeviceInfo> savedDeviceList = mUserBleDeviceRepo.getUserBleDeviceMatchedList();
                boolean isAllConnected = true;
                for (int i = 0; i < savedDeviceList.size(); i++) {
                    String itemMacAddr = savedDeviceList.get(i).getMacAddress();
                    // isConnected needs both a listed GATT and a system-reported link, so a device
                    // that is still connecting counts as not connected.
                    if (!isConnected(itemMacAddr)) {
                        isAllConnected = false;
                        break;
                    }
                }

                if (!isAllConnected) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // After onDestroy mBleScan is null, so a pending rescan does nothing.
                            if(mBleScan != null) {
                                mBleScan.scanLeDevice(true, false);
                            }
                        }
                    }, 1000*10);
                }
            }
        });
        // The first scan starts right away. START_NOT_STICKY means the system does not recreate
        // the service after killing it.
        mBleScan.scanLeDevice(true, false);
        MyLog.log(TAG, "163 scanLeDevice true");
        return START_NOT_STICKY;
    }

    /**
     * Returns a new callback for each connect, and every callback shares this service's fields and
     * the BaseApplication lists.
     */
    private final BluetoothGattCallback getGattCallback() {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                String address = null;
                try {
                    // A gatt without a device leaves address null, and the later repo lookups and
                    // broadcasts then receive null.
                    address = gatt.getDevice().getAddress();
                } catch (Exception e) {

                }
                MyLog.log(TAG, " BluetoothProfile.   STATE_CONNECTED status." + status);
                // On connect, any pending disconnect handler is dropped. Unless the service has
                // finished, the address moves from the in-flight list to the connected list, is
                // marked connected in the repo and becomes the main device, and service discovery
                // follows 2 seconds later.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    try {
                        if (mDisconnectedAlarmHandler != null) {
                            MyLog.log(TAG, "mDisconnectedAlarmHandler DEVICE_MISS_ALARM: 취소 !!!!!");
                            mDisconnectedAlarmHandler.removeCallbacksAndMessages(null);
                            mDisconnectedAlarmHandler = null;
                        }
                    }catch (Exception e) {}
                    if (!isFinished) {
                        removeInConnectingMacAddressList(gatt.getDevice().getAddress());
                        if(BaseApplication.mBluetoothGattList == null) {
                            BaseApplication.mBluetoothGattList = new ArrayList<>();
                        }
                        // Listing the GATT makes the device visible to getBluetoothGattInList,
                        // isConnected and writeCharacteristic, and makes later connect calls for
                        // it return false.
                        BaseApplication.mBluetoothGattList.add(gatt);
                        // Arms checkSavedSensorType for the next packet.
                        isFirstReceiveData = true;
                        UserBleDeviceInfo userBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(address);
                        userBleDeviceInfo.setState(BleConstants.STATE_CONNECTED);
                        mUserBleDeviceRepo.update(userBleDeviceInfo);
                        // The most recently connected device becomes the main device, whose
                        // packets drive the alarm checks in broadcastUpdate.
                        BaseApplication.mainUserBleDeviceInfo = userBleDeviceInfo;
                        broadcastUpdate(address, BleConstants.ACTION_GATT_CONNECTED);
                        if (gatt == null) {
                            try {
                                MyLog.log(TAG, "mBluetoothGatt == null");
                            } catch (Exception e) {
                                MyLog.log(TAG, "exception " + e);

                            }
                        }
                        // Discovery waits 2000 ms and then checks isFinished again, because the
                        // service may have ended in the meantime.
                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyLog.log(TAG, "Attempting to start service discovery");
                                if (!isFinished && gatt != null) {
                                    gatt.discoverServices();
                                }
                            }
                        }, 2000);
                    } else {
                        // A connection that completes after the service has finished is not
                        // kept: it is dropped and its client released.
                        gatt.disconnect();
                        gatt.close();
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // On disconnect the address leaves the in-flight list first, so the rescan
                    // below can reconnect it.
                    removeInConnectingMacAddressList(gatt.getDevice().getAddress());
                    MyLog.log(TAG, " BluetoothProfile.   Disconnected from GATT server.status: " + status);
                    // The dropped GATT is closed and removed from the list first. The fallback
                    // below must then pick only a still-connected entry, and the list becomes
                    // empty when this was the last device. A failed connect never reached the
                    // list, so its GATT is closed directly.
                    BluetoothGatt listedGatt = getBluetoothGattInList(gatt.getDevice().getAddress());
                    if (listedGatt != null) {
                        close(listedGatt);
                    } else {
                        gatt.close();
                    }
                    MyLog.log(TAG, "연결 테스트 disconnected addr: " + gatt.getDevice().getAddress() + " system isConnected: " + isConnected(gatt.getDevice().getAddress()));


                    try {
                        // When the main device dropped, fall back to the last connected one
                        if (BaseApplication.mainUserBleDeviceInfo.getMacAddress().equals(address)) {
                            try {
                                // Example: list [A, B] with B as main; B drops, close leaves [A],
                                // and A becomes main. If only B was listed, the list is empty and
                                // main becomes null. If main was already null, the outer catch
                                // skips the fallback.
                                if (BaseApplication.mBluetoothGattList.size() < 1) {
                                    BaseApplication.mainUserBleDeviceInfo = null;
                                } else {
                                    String reTargetMacAddress = BaseApplication.mBluetoothGattList.get(BaseApplication.mBluetoothGattList.size() - 1).getDevice().getAddress();
                                    BaseApplication.mainUserBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(reTargetMacAddress);
                                }
                            } catch (Exception e) {
                                MyLog.log(TAG, "BluetoothProfile.   Disconnected Exception: e" + e.toString());
                            }
                        }
                    } catch (Exception e) {

                    }

                    // A rescan and a missing-device check follow only while the address is still
                    // saved in the repo.
                    UserBleDeviceInfo userBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(address);

                    if(userBleDeviceInfo != null) {

                        // A 500 ms rescan lets scanCallback reconnect the device when it shows up
                        // again.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinished) {
                                    if(mBleScan != null) {
                                        mBleScan.scanLeDevice(true, false);
                                    }
                                }
                            }
                        }, 500);

                        // Runs only when the "find_children" pref is on (default off), with one
                        // pending check per address.
                        if (mPref.getValue("find_children", false) && !isMissingCheckDevice(address)) {
                            MyLog.log(TAG, "mDisconnectedAlarmHandler DEVICE_MISS_ALARM: start !!!!!");
                            mMissingCheckMacAddress.add(address);
                            final Timer timer = new Timer();
                            final String preMacAddress = address;
                            // The Timer fires once on its own thread after 30,000 ms. It frees the
                            // address for a new check, then rings and shows the disconnect alarm
                            // only if the device has not reconnected.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    mMissingCheckMacAddress.remove(preMacAddress);
                                    MyLog.log(TAG, "mDisconnectedAlarmHandler 시간 완료 preMacAddress: " + preMacAddress);
                                    try {
                                        UserBleDeviceInfo userBleDeviceInfo1 = mUserBleDeviceRepo.getUserBleDevice(preMacAddress);
                                        // Nothing rings once the service has finished.
                                        if (!isFinished && !isConnected(preMacAddress)) {
                                            MyLog.log(TAG, "mDisconnectedAlarmHandler 실행");
                                            BaseApplication.playRingtoneVibrator(30000, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
                                            showPopupAlarm(userBleDeviceInfo1, MyDialog.ALARM_DISCONNECT);
                                        } else {
                                            MyLog.log(TAG, "mDisconnectedAlarmHandler 연결되어 미실행");
                                        }
                                    } catch (Exception e) {
                                        MyLog.log(TAG, "mDisconnectedAlarmHandler Exception e: " + e.toString());
                                    }
                                    // Cancelling the timer after its single run ends its thread.
                                    timer.cancel();
                                    mDisconnectedAlarmHandler = null;
                                }
                            }, 1000 * 30);
                        }
                    } else {
                        MyLog.log(TAG, "mDisconnectedAlarmHandler 연결 끊어짐 그러나 userBleDeviceInfo: null!!!!");
                    }
                    // The disconnect broadcast goes out whether or not the device is saved.
                    broadcastUpdate(address, BleConstants.ACTION_GATT_DISCONNECTED);
                }
            }

            // On success, finds DEVICE_SERVICE and enables notifications on every characteristic
            // whose UUID matches DEVICE_DATA_CHARACTERISTIC, ignoring case. If the service is
            // missing, the exception is logged and notifications stay off. Non-success statuses
            // are only logged.
            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                MyLog.log(TAG, "Connected onServicesDiscovered to GATT server. status " + status);
                if (!isFinished) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        MyLog.log(TAG, "Connected onServicesDiscovered to GATT server. BluetoothGatt.GATT_SUCCESS");
                        int counter = 0;
                        try {
                            BluetoothGattService service = gatt.getService(BleConstants.DEVICE_SERVICE);
                            List<BluetoothGattCharacteristic> cs = service.getCharacteristics();
                            for (int j = 0; j < cs.size(); j++) {
                                if (cs.get(j).getUuid().toString().equalsIgnoreCase(BleConstants.DEVICE_DATA_CHARACTERISTIC.toString())) {
                                    BluetoothGattCharacteristic c = cs.get(j);
                                    // setCharacteristicNotification only turns on local delivery;
                                    // writing ENABLE_NOTIFICATION_VALUE to the client
                                    // configuration descriptor is what asks the peripheral to
                                    // send.
                                    gatt.setCharacteristicNotification(c, true);
                                    BluetoothGattDescriptor descriptor = c.getDescriptor(BleConstants.DESC_CLIENT_CONFIGURATION);
                                    if (descriptor != null) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(descriptor);
                                    }
                                }
                                MyLog.log(TAG, "onServicesDiscovered: count: " + counter);
                            }
                            MyLog.log(TAG, "onServicesDiscovered: total count: " + counter);
                        } catch (Exception e) {
                            MyLog.log(TAG, "onServicesDiscovered " + e.toString());
                        }
                        try {
                            // Whichever alarm is ringing, for example a disconnect alarm, is
                            // stopped once a device finishes discovery.
                            BaseApplication.killRingtoneVibrator();
                        } catch (Exception e) {

                        }
                    } else {
                        Log.w(TAG, "onServicesDiscovered received: " + status);
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                MyLog.log(TAG, "onCharacteristicRead status: " + status);
                // Only successful reads are forwarded, through the same parsing path as
                // notifications.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (gatt != null) {
                        try {
                            broadcastUpdate(gatt.getDevice().getAddress(), BleConstants.ACTION_DATA_AVAILABLE, characteristic);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                MyLog.log(TAG, "onCharacteristicChanged characteristic.uuid : " + characteristic.getUuid().toString());
                if (gatt != null) {
                    try {
                        // Each notified value goes to the parsing broadcastUpdate with its device
                        // address; exceptions are dropped.
                        broadcastUpdate(gatt.getDevice().getAddress(), BleConstants.ACTION_DATA_AVAILABLE, characteristic);
                    } catch (Exception e) {
                    }
                }
            }
        };
    }

    private boolean isMissingCheckDevice(String address) {
        return mMissingCheckMacAddress.contains(address);
    }

    private void showPopupAlarm(final UserBleDeviceInfo userBleDeviceInfo, int alarmType) {
        try {
            // ALARM_TYPE is set before anything is shown, because the stop checks in
            // broadcastUpdate compare against it.
            BaseApplication.ALARM_TYPE = alarmType;
            Intent i = new Intent(mContext, MyDialog.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.putExtra("ALARM_TYPE", alarmType);
            try {
                // Without device info the name extra is left out; the later getUserName calls then
                // throw into the outer catch.
                i.putExtra("USER_NAME", userBleDeviceInfo.getUserName());
                MyLog.log(TAG, "알람 발생 showPopupAlarm userBleDeviceInfo.getDeviceName(): " + userBleDeviceInfo.getUserName());
            } catch (Exception e) {
                MyLog.log(TAG, "알람 발생 showPopupAlarm Exception: " + e.toString());
            }
            // Disconnect alarm: above API 28 (Android 10 and later, which limit activity starts
            // from the background), the dialog opens only while the app is in the foreground;
            // otherwise a flag is set and a notification is sent. On older versions the dialog
            // always opens.
            if(alarmType == MyDialog.ALARM_DISCONNECT) {
                if (Build.VERSION.SDK_INT > 28) {
                    if (BaseApplication.isForeground) {
                        mContext.startActivity(i);
                    } else {
                        BaseApplication.isOnDisconnectedAlarm = true;
                        sendAlarmPushNotification(userBleDeviceInfo.getUserName(), alarmType);
                    }
                } else {
                    mContext.startActivity(i);
                }
            } else {
                MyLog.log(TAG, "MyDialog 관련 showPopupAlarm() 호출됨 alarmType: " + alarmType);
                // Other alarms above API 28 give only a notification, and only when nothing is
                // already alarming and the app is in the background. Example: on API 29, a
                // movement alarm while in the foreground shows nothing here, though the caller
                // still rings.
                if (Build.VERSION.SDK_INT > 28) {
                    if (!BaseApplication.isAlarming && !BaseApplication.isForeground) {
                        sendAlarmPushNotification(userBleDeviceInfo.getUserName(), alarmType);
                    }
                } else {
                    // On API 28 and below, the dialog opens when the app is in the background or
                    // at a curPosition other than 0, and nothing is already alarming.
                    if (BaseApplication.isForeground == false || BaseApplication.curPosition != 0) {
                        if (!BaseApplication.isAlarming) {
                            mContext.startActivity(i);
                        }
                    }
                }

            }
        } catch (Exception e) {
            MyLog.log(TAG, "showPopupAlarm Exception : " + e.toString());
        }
    }

    /**
     * Sends a heads-up alarm notification, but only above API 28; on older versions it does
     * nothing. An alarm type not listed leaves the text empty. It always uses id 2, so a new alarm
     * replaces the previous alarm notification but not the foreground one.
     */
    private void sendAlarmPushNotification(String userName, int alarmType) {
        String contentText = "";
        switch (alarmType) {
            case MyDialog.ALARM_MOVEMENT:
                contentText = userName + " "+ getString(R.string.msg_movement_alarm);
                break;
            case MyDialog.ALARM_REVERSE:
                contentText = userName + " "+ getString(R.string.msg_rollover_alarm);
                break;
            case MyDialog.ALARM_PEE:
                contentText = userName + " "+ getString(R.string.msg_diaper_alarm);
                break;
            case MyDialog.ALARM_DISCONNECT:
                contentText = getString(R.string.msg_alert_disconnect);
                break;
        }
        if(notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT > 28) {
            // The high-importance channel is created only when it does not exist yet.
            if(notificationManager.getNotificationChannel("channel_ID") == null) {
                NotificationChannel channel = new NotificationChannel("channel_ID", "AKOI HEART Channel",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("AKOI HEART Alarm");
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, "channel_ID")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setContentTitle("AKOI HEART")
                    .setContentText(contentText)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setLights(173, 500, 2000);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            PowerManager pm = (PowerManager) getSystemService(
                    Context.POWER_SERVICE);
            // The wake lock turns the screen on and releases itself after 5000 ms.
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl =
                    pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myapp:com.i_lamp.akoilamp");
            wl.acquire(5000);
            // Tapping opens MainActivity in a fresh task with IS_ALARM and the alarm type;
            // FLAG_ONE_SHOT lets the PendingIntent be used once.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("IS_ALARM", true);
            intent.putExtra("ALARM_TYPE", alarmType);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setContentText(contentText);
            notificationManager.notify(2, notificationBuilder.build());
        }
    }

    /**
     * Sends a broadcast inside the app only, with the device address in MAC_ADDRESS.
     */
    private void broadcastUpdate(final String address, final String action) {
        MyLog.log(TAG, "boeadcastUpdate " + action);
        final Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MAC_ADDRESS", address);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Parses a packet into a StatusInfo, records the sensing setup once per connect, and keeps the
     * main device's latest status. It publishes the data characteristic as hex, raises alarms for
     * the main device, and stops ringing when the reported state no longer matches the alarm.
     */
    private void broadcastUpdate(final String address, final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MAC_ADDRESS", address);
        MyLog.log(TAG, "characteristic.getUuid(): " + characteristic.getUuid().toString());

        final byte[] data = characteristic.getValue();
        final StringBuilder stringBuilder = new StringBuilder(data.length);

        // An empty packet produces no broadcast at all.
        if (data != null && data.length > 0) {
            try {
                StatusInfo statusInfo = new StatusInfo();
                statusInfo.setBytePacket(address, data);
                this.checkSavedSensorType(statusInfo);
                // This needs a main device; with none, the exception ends handling of this packet
                // in the outer catch.
                if (BaseApplication.mainUserBleDeviceInfo.getMacAddress().equals(address)) {
                    BaseApplication.statusInfo = statusInfo;
                }
                try {
                    // A non-main device that reports alarm state 1, 2 or 3 while nothing is
                    // alarming becomes the main device, so the checks below fire for it. Example:
                    // main is A, B sends alarm code 4, main becomes B, and B gets the diaper
                    // alarm.
                    if (
                            (getAlarmState(statusInfo) == 1 || getAlarmState(statusInfo) == 2 || getAlarmState(statusInfo) == 3) &&
                                    (!statusInfo.getMacAddress().trim().equalsIgnoreCase(BaseApplication.mainUserBleDeviceInfo.getMacAddress())) &&
                                    !BaseApplication.isAlarming ) {

                            UserBleDeviceInfo changedDevice = mUserBleDeviceRepo.getUserBleDevice(statusInfo.getMacAddress());
                            BaseApplication.mainUserBleDeviceInfo = changedDevice;

                    }
                } catch (Exception e) {

                }

                // Matches by exact UUID string. Each byte becomes two hex digits and a space, so
                // {0x01, 0xA0} gives "01 A0 ".
                if (characteristic.getUuid().toString().equals(BleConstants.DEVICE_DATA_CHARACTERISTIC.toString())) {
                    for (byte byteChar : data)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    MyLog.log(TAG, "battery: " + statusInfo.getBattery());
                    intent.putExtra(BleConstants.EXTRA_DATA, stringBuilder.toString());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                // Each alarm state rings only for the main device, with its own ringtone pref that
                // defaults to the system ringtone; the popup is shown before ringing starts.
                if (getAlarmState(statusInfo) == 1) {
                    if (statusInfo.getMacAddress().trim().equalsIgnoreCase(BaseApplication.mainUserBleDeviceInfo.getMacAddress().trim())) {
                        //ringtoneUri 설정 부분.
                        String ringtoneUri = mPref.getValue("mpm_sound_move_ringtone_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
                        UserBleDeviceInfo userBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(statusInfo.getMacAddress());
                        MyLog.log(TAG, "알람 발생: " + userBleDeviceInfo.toString() + " statusInfo macAddr: " + statusInfo.getMacAddress());
                        showPopupAlarm(userBleDeviceInfo, MyDialog.ALARM_MOVEMENT);
                        BaseApplication.playRingtoneVibrator(30000, ringtoneUri);
                    }
                   } else if (getAlarmState(statusInfo) == 2) {
                    if (statusInfo.getMacAddress().trim().equalsIgnoreCase(BaseApplication.mainUserBleDeviceInfo.getMacAddress().trim())) {
                        UserBleDeviceInfo userBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(statusInfo.getMacAddress());
                        MyLog.log(TAG, "알람 발생: " + userBleDeviceInfo.toString() + " statusInfo macAddr: " + statusInfo.getMacAddress());
                        showPopupAlarm(userBleDeviceInfo, MyDialog.ALARM_REVERSE);
                        BaseApplication.playRingtoneVibrator(30000, mPref.getValue("mpm_sound_reverse_ringtone_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()));
                    }
                } else if (getAlarmState(statusInfo) == 3) {
                    if (statusInfo.getMacAddress().trim().equalsIgnoreCase(BaseApplication.mainUserBleDeviceInfo.getMacAddress().trim())) {
                        UserBleDeviceInfo userBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(statusInfo.getMacAddress());
                        MyLog.log(TAG, "알람 발생: " + userBleDeviceInfo.toString() + " statusInfo macAddr: " + statusInfo.getMacAddress());
                        showPopupAlarm(userBleDeviceInfo, MyDialog.ALARM_PEE);
                        BaseApplication.playRingtoneVibrator(30000, mPref.getValue("mpm_sound_pee_ringtone_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()));
                    }
                }
                // Per checkSavedSensorType, sensing is a mask: 1 movement, 2 rollover, 4 diaper. A
                // ringing movement alarm stops when the main device reports sensing without bit 1;
                // for example, sensing 6 stops it.
                if ((statusInfo.getSensing() != 1 && statusInfo.getSensing() != 3
                        && statusInfo.getSensing() != 5 && statusInfo.getSensing() != 7) && BaseApplication.isAlarming && BaseApplication.ALARM_TYPE == MyDialog.ALARM_MOVEMENT) {
                    if (statusInfo.getMacAddress().trim().equalsIgnoreCase(BaseApplication.mainUserBleDeviceInfo.getMacAddress())) {
                        BaseApplication.killRingtoneVibrator();
                    }
                }
                // A rollover alarm stops when bit 2 is off; for example, sensing 5 stops it.
                if ((statusInfo.getSensing() != 2 && statusInfo.getSensing() != 3
                        && statusInfo.getSensing() != 6 && statusInfo.getSensing() != 7) && BaseApplication.isAlarming && BaseApplication.ALARM_TYPE == MyDialog.ALARM_REVERSE) {
                    if (statusInfo.getMacAddress().trim().equalsIgnoreCase(BaseApplication.mainUserBleDeviceInfo.getMacAddress())) {
                        BaseApplication.killRingtoneVibrator();
                    }
                }
                // A diaper alarm stops when bit 4 is off; for example, sensing 3 stops it.
                if ((statusInfo.getSensing() != 4 && statusInfo.getSensing() != 5
                        && statusInfo.getSensing() != 6 && statusInfo.getSensing() != 7) && BaseApplication.isAlarming && BaseApplication.ALARM_TYPE == MyDialog.ALARM_PEE) {
                    if (statusInfo.getMacAddress().trim().equalsIgnoreCase(BaseApplication.mainUserBleDeviceInfo.getMacAddress())) {
                        BaseApplication.killRingtoneVibrator();
                    }
                }
                // Status 0 or sensing 0 on the main device stops any alarm except the disconnect
                // alarm.
                if ((statusInfo.getStatus() == 0 || statusInfo.getSensing() == 0) && BaseApplication.ALARM_TYPE != MyDialog.ALARM_DISCONNECT) {
                    if (statusInfo.getMacAddress().trim().equalsIgnoreCase(BaseApplication.mainUserBleDeviceInfo.getMacAddress())) {
                        BaseApplication.killRingtoneVibrator();
                    }
                }

            } catch (Exception e) {
                MyLog.log(TAG, "알람 발생 BleService 577 Exception: " + e.toString());
            }
        }
    }

    /**
     * On the first packet after a connect, with status 1 and sensing 1 to 7, the sensing bits are
     * written to three prefs: movement from 1, rollover from 2, diaper from 4. Example: sensing 5
     * = 4 + 1 sets movement and diaper on and rollover off. Status 0 or sensing above 7 writes
     * nothing, yet the flag is still used up.
     */
    private void checkSavedSensorType(StatusInfo statusInfo) {
        if (isFirstReceiveData) {
            isFirstReceiveData = false;
            if(mPref == null) {
                mPref = new Pref(this);
            }
            if (statusInfo.getStatus() == 1 && statusInfo.getSensing() >= 1) {
                if (statusInfo.getSensing() == 1) {
                    mPref.put("is_on_movement", true);
                    mPref.put("is_on_reverse", false);
                    mPref.put("is_on_pee", false);
                } else if (statusInfo.getSensing() == 2) {
                    mPref.put("is_on_movement", false);
                    mPref.put("is_on_reverse", true);
                    mPref.put("is_on_pee", false);
                } else if (statusInfo.getSensing() == 3) {
                    mPref.put("is_on_movement", true);
                    mPref.put("is_on_reverse", true);
                    mPref.put("is_on_pee", false);
                } else if (statusInfo.getSensing() == 4) {
                    mPref.put("is_on_movement", false);
                    mPref.put("is_on_reverse", false);
                    mPref.put("is_on_pee", true);
                } else if (statusInfo.getSensing() == 5) {
                    mPref.put("is_on_movement", true);
                    mPref.put("is_on_reverse", false);
                    mPref.put("is_on_pee", true);
                } else if (statusInfo.getSensing() == 6) {
                    mPref.put("is_on_movement", false);
                    mPref.put("is_on_reverse", true);
                    mPref.put("is_on_pee", true);
                } else if (statusInfo.getSensing() == 7) {
                    mPref.put("is_on_movement", true);
                    mPref.put("is_on_reverse", true);
                    mPref.put("is_on_pee", true);
                }
            }
        }
    }

    // Maps the device alarm code to 1 (movement), 2 (rollover), 3 (diaper) or 0 (none)
    public static int getAlarmState(StatusInfo statusInfo) {

        // A state is given only when status is 1 and both sensing and alarm are nonzero. Raw alarm
        // 1 or 5 gives 1; 2, 3, 6 or 7 give 2; 4 gives 3; any other code gives 0.
        if (statusInfo.getStatus() == 1 && statusInfo.getSensing() != 0 &&
                statusInfo.getAlarm() != 0) {
            if (statusInfo.getAlarm() == 1 || statusInfo.getAlarm() == 5) {
                return 1;
            } else if (statusInfo.getAlarm() == 2 || statusInfo.getAlarm() == 3 ||
                    statusInfo.getAlarm() == 6 || statusInfo.getAlarm() == 7) {
                return 2;
            } else if (statusInfo.getAlarm() == 4) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Returns false for a null address, an already listed GATT, an address already in flight, a
     * null GATT or an exception. The CONNECTING broadcast goes out before the in-flight check, so
     * a repeated call still broadcasts it.
     */
    public boolean connect(final String address) {
        if (address != null) {
            try {
                MyLog.log(TAG, "연결 테스트 연결 시도중 connect address: " + address);
                MyLog.log(TAG, "connect isFinished: " + isFinished);
                if (!isFinished) {
                    if (getBluetoothGattInList(address) != null) {
                        MyLog.log(TAG, "connect bluetoothGatt != null return");
                        return false;
                    }

                    final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    mBluetoothDevice = device;
                    broadcastUpdate(address, BleConstants.ACTION_GATT_CONNECTING);
                    if (BaseApplication.connectingMacAddressList.contains(address)) {
                        MyLog.log(TAG, "연결중인 디바이스 다시 연결시도 address: " + address);
                        return false;
                    }
                    // The address is added before connectGatt, so scan hits in the meantime are
                    // rejected; the callback removes it on connect or disconnect.
                    BaseApplication.connectingMacAddressList.add(address);
                    // With autoConnect false this is a direct connect attempt, with a new callback
                    // for this device.
                    BluetoothGatt bluetoothGatt = device.connectGatt(this, false, getGattCallback());
                    MyLog.log(TAG, "connect device.getAddress" + device.getAddress());
                    if (bluetoothGatt == null) {
                        MyLog.log(TAG, "connect bluetoothGatt == null return");
                        MyLog.log(TAG, "RFduinoService Trying to create a new connection. bluetoothGatt: " + bluetoothGatt);
                        return false;
                    }
                    MyLog.log(TAG, "RFduinoService Trying to create a new connection. address: " + bluetoothGatt.getDevice().getAddress());
                }
                return true;
            } catch (Exception e) {
                MyLog.log(TAG, "RFduinoService connect exception " + e.toString());
            }
        }
        return false;
    }

    /**
     * Returns the first listed GATT whose address equals macAddress exactly (case-sensitive), or
     * null for a null address or an empty or null list. It is static, so callers need no service
     * instance.
     */
    public static BluetoothGatt getBluetoothGattInList(String macAddress) {
        if (BaseApplication.mBluetoothGattList != null && BaseApplication.mBluetoothGattList.size() > 0) {
            for (int i = 0; i < BaseApplication.mBluetoothGattList.size(); i++) {
                String addr = BaseApplication.mBluetoothGattList.get(i).getDevice().getAddress();
                if (macAddress != null && addr != null && macAddress.equals(addr)) {
                    MyLog.log(TAG, "getBluetoothGattInList: i : " + i + " macAddr: " + addr);
                    return BaseApplication.mBluetoothGattList.get(i);
                }
            }
        }
        return null;
    }

    public void disconnect(final String address) {
        BluetoothGatt bluetoothGatt = getBluetoothGattInList(address);
        try {
            // The repo entry is cleared of its MAC address and marked disconnected first, even
            // when no GATT is listed for it.
            UserBleDeviceInfo userBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(address);
            if (userBleDeviceInfo != null) {
                userBleDeviceInfo.setMacAddress(null);
                userBleDeviceInfo.setState(BleConstants.STATE_DISCONNECTED);
                mUserBleDeviceRepo.update(userBleDeviceInfo);
            }
        } catch (Exception e) {

        }
        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        MyLog.log(TAG, "disconnect mBluetoothGatt.getDevice().getAddress() " + bluetoothGatt.getDevice().getAddress());
        // The disconnect happens 1000 ms later. It looks the GATT up again because it may have
        // left the list by then; close and list removal follow in the STATE_DISCONNECTED callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getBluetoothGattInList(address) != null) {
                    getBluetoothGattInList(address).disconnect();
                    MyLog.log(TAG, "disconnect() excute");
                    isDisconnecting = true;
                }
            }
        }, 1000);
    }

    private boolean isDisconnecting = false;

    /**
     * Does nothing unless a GATT for this address is listed. It closes the listed GATT and removes
     * the passed object from the list; failures are logged.
     */
    public void close(BluetoothGatt bluetoothGatt) {
        try {
            String address = bluetoothGatt.getDevice().getAddress();
            if (getBluetoothGattInList(address) == null) {
                return;
            }
            try {
                MyLog.log(TAG, "close() mBluetoothGatt addr:" + getBluetoothGattInList(address).getDevice().getAddress());
                getBluetoothGattInList(address).close();
                BaseApplication.mBluetoothGattList.remove(bluetoothGatt);
            } catch (Exception e) {
                MyLog.log(TAG, "close() 756 mBluetoothGatt Exception: " + e.toString());
            }
        } catch (Exception e) {
            MyLog.log(TAG, "close() 760 mBluetoothGatt Exception: " + e.toString());
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: pending handler, data listener, isFinished, ringing, scanner, then every
        // GATT. Callbacks that arrive during or after teardown therefore see isFinished and keep
        // no new connection.
        MyLog.log(TAG, "BleService finish onDestroy() ");
        bleServiceIntent = null;
        if (mDisconnectedAlarmHandler != null) {
            try {
                mDisconnectedAlarmHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {

            }
            mDisconnectedAlarmHandler = null;
        }
        try {
            BleBroadcastReceiver.setGetDataListener(null);
        } catch (Exception e) {

        }
        isFinished = true;
        try {
            BaseApplication.killRingtoneVibrator();
        } catch (Exception e) {

        }
        try {
            mBleScan.scanLeDevice(false, false);
            mBleScan.setBleScanCallback(false, null);
            mBleScan = null;

        } catch (Exception e) {

        }
        try {
            if (BaseApplication.mBluetoothGattList != null && BaseApplication.mBluetoothGattList.size() > 0) {
                for (int i = 0; i < BaseApplication.mBluetoothGattList.size(); i++) {
                    try {
                        // Each GATT is disconnected and closed separately, so one failure does not
                        // skip the rest.
                        BaseApplication.mBluetoothGattList.get(i).disconnect();
                        BaseApplication.mBluetoothGattList.get(i).close();
                    } catch (Exception e) {
                    }
                }
                BaseApplication.mBluetoothGattList.clear();
            }
        } catch (Exception e) {
        }
        // The connected branch re-creates the list on the next connection.
        BaseApplication.mBluetoothGattList = null;
        BaseApplication.mainUserBleDeviceInfo = null;
        BaseApplication.statusInfo = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        MyLog.log(TAG, "BleService finish onTaskRemoved() ");
        try {
            // Removing the app's task stops the service through serviceFinish, which leads to
            // onDestroy.
            serviceFinish();
        } catch (Exception e) {

        }
    }

    /**
     * Returns false when no GATT is listed, when looking up the service or characteristic fails,
     * or when the packet is empty. Otherwise it returns the platform result of
     * writeCharacteristic, which reports whether the write was started, not whether it completed.
     */
    public static boolean writeCharacteristic(String macAddress, byte[] packet) {
        BluetoothGattService service = null;
        BluetoothGatt bluetoothGatt = getBluetoothGattInList(macAddress);
        if (bluetoothGatt != null) {
            BluetoothGattCharacteristic characteristic;
            try {
                service = bluetoothGatt.getService(BleConstants.DEVICE_SERVICE);
                characteristic = service
                        .getCharacteristic(BleConstants.DEVICE_WRITE_CHARACTERISTIC);
                // These counts are used only in the log line.
                int serviceCount = bluetoothGatt.getServices().size();
                int characteristicCount = service.getCharacteristics().size();
                MyLog.log(TAG, "LOG!! BLUETOOTHLESERVICE SERV=" + serviceCount + " CHAR=" + characteristicCount);
            } catch (Exception e) {
                MyLog.log(TAG, "LOG!! BLUETOOTHLESERVICE writeCharacteristic ERROR !!" + e.toString());
                return false;
            }

            if (packet.length > 0) {
                characteristic.setValue(packet);
                MyLog.log(TAG, "writeCharateristic value: " + BaseApplication.bytesToHex(packet));
                return bluetoothGatt.writeCharacteristic(characteristic);
            }
        }
        return false;
    }

    /**
     * True only when a listed GATT matches the address (trimmed, ignoring case) and the system's
     * connected GATT devices include the exact address. A listed GATT whose link the system no
     * longer reports counts as disconnected; a null address ends in the catch and gives false.
     */
    public boolean isConnected(String address) {
        try {
            if (mBluetoothManager == null)
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (BaseApplication.mBluetoothGattList != null && BaseApplication.mBluetoothGattList.size() != 0) {
                for (int i = 0; i < BaseApplication.mBluetoothGattList.size(); i++) {
                    if (BaseApplication.mBluetoothGattList.get(i).getDevice().getAddress().trim().equalsIgnoreCase(address.trim())) {
                        ArrayList<BluetoothDevice> devices = (ArrayList<BluetoothDevice>) mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
                        if (devices.size() != 0) {
                            for (int j = 0; j < devices.size(); j++) {
                                if (devices.get(j).getAddress() != null && devices.get(j).getAddress().equals(address)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            MyLog.log(TAG, "isConnected: Exception: " + e.toString());
        }
        return false;
    }

    /**
     * Removes the foreground notification and stops the service, which triggers onDestroy; it
     * works through mService, which onStartCommand sets.
     */
    public static void serviceFinish() {
        MyLog.log(TAG, "serviceFinish");
        mService.stopForeground(true);
        mService.stopSelf();
    }


    /**
     * Binder for clients in the same process, which get the service instance directly through
     * getService.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }
}
