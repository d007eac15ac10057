/*
 * Translates broadcast intents into callbacks on a single static BleDataListener. The three GATT
 * connection actions become onConnectListener calls that carry the matching BleConstants state and
 * the intent's MAC address. A scan timeout reports STATE_SCAN_TIME_OUT and stops BleService, and a
 * data-available action calls onDataReceiveListener. A system volume change goes to
 * MainActivity.mThis instead. When no listener is set, every BLE action is dropped, including the
 * service stop.
 */
package com.veldafen.akoiheart.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.utils.MyLog;

public class BleBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = BleBroadcastReceiver.class.getSimpleName();

    /**
     * Static, so one listener serves every receiver instance; each setGetDataListener call
     * replaces it, and null silences the BLE actions.
     */
    private static BleDataListener mBleDataListener;
    /**
     * Receiver-local value 3, not BleConstants.STATE_SCAN_TIME_OUT (4); 3 is also
     * BleConstants.STATE_SCANNING.
     */
    public static final int STATE_SCAN_TIME_OUT = 3;

    public static void setGetDataListener(BleDataListener pBleDataListener) {
        mBleDataListener = pBleDataListener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.log(TAG, "onReceive " + intent.getAction());
        String macAddress = null;
        try {
            // Null when the extra is absent, and listeners then receive a null address.
            macAddress = intent.getStringExtra("MAC_ADDRESS");
        } catch (Exception e) {
        }
        if (BleConstants.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
            if (mBleDataListener != null)
                mBleDataListener.onConnectListener(macAddress, BleConstants.STATE_DISCONNECTED);
        } else if (BleConstants.ACTION_GATT_CONNECTED.equals(intent.getAction())) {
            if (mBleDataListener != null)
                mBleDataListener.onConnectListener(macAddress, BleConstants.STATE_CONNECTED);
        } else if (BleConstants.ACTION_GATT_CONNECTING.equals(intent.getAction())) {
            if (mBleDataListener != null)
                mBleDataListener.onConnectListener(macAddress, BleConstants.STATE_CONNECTING);
        } else if (BleConstants.ACTION_SCANNED_TIME_OUT.equals(intent.getAction())) {
            if (mBleDataListener != null) {
                MyLog.log(TAG, "ACTION_SCANNED_TIME_OUT");
                mBleDataListener.onConnectListener(macAddress, STATE_SCAN_TIME_OUT);
                context.stopService(new Intent(context, BleService.class));     // stop the service.
            }

        } else if (BleConstants.ACTION_DATA_AVAILABLE.equals(intent.getAction())) {

            if (mBleDataListener != null) {
                mBleDataListener.onDataReceiveListener();
            }
        } else if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {

            try {
                // Defaults to 0 when the extra is missing.
                int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                if (MainActivity.mThis != null) {
                    MainActivity.mThis.displaySystemVolume(volume);
                }

            } catch (Exception ex) {


            }
        }
    }
}
