/*
 * Runs Bluetooth LE scanning through one lazily created shared instance. initBleScanSetting must
 * come first: it fetches the adapter, builds the scanner, name filter and callbacks, and creates
 * the main-looper timeout handler. scanLeDevice then starts or stops the scan. Every result goes
 * to both listener slots, the manual one and the auto-connect one. API 21 and later use
 * BluetoothLeScanner with a device-name filter, while older releases use startLeScan with no
 * filter. The static BaseApplication.isScanning flag records whether a scan is running and keeps
 * scanLeDevice from starting a second one.
 */
package com.veldafen.akoiheart.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

public class BleScan {

    private final static String TAG = BleScan.class.getSimpleName();
    private static BleScan bleScan;
    BluetoothManager mBluetoothManager;
    /**
     * Set only by the one-argument constructor; initialize and scanLeDevice dereference it.
     */
    Context context;

    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Start flag that alone arms the scan timeout; any other value lets a scan run until
     * scanLeDevice(false, ...).
     */
    public static final int START_IN_MAIN_ACTIVITY_VALUE = 1000;
    private Handler mScanTimeoutHandler;
    /**
     * Last value given to initBleScanSetting; the timeout runnable resets it to 0.
     */
    private int mStartFlag = 0;
    BleScanListener mBleScanListener;
    BleScanListener mBleAutoScanListener;


    /**
     * Fills one of two independent slots; a later call for the same slot replaces the listener and
     * null clears it.
     */
    public void setBleScanCallback(boolean isAutoConnect, BleScanListener listener) {
        if (isAutoConnect) {
            mBleAutoScanListener = listener;
        } else {
            mBleScanListener = listener;
        }
    }

    public interface BleScanListener {

        void scanCallBack(BluetoothDevice device, int rssi);

        void scanTimeout();

    }


    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;

    /**
     * The first caller's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static BleScan getInstance(Context context) {
        if (bleScan == null) {

            bleScan = new BleScan(context);
        }
        return bleScan;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Leaves context null, so an instance made this way cannot call initialize or scan.
     */
    public BleScan() {
    }

    public BleScan(Context context) {
        this.context = context;
    }


    /**
     * Idempotent: the manager and adapter are fetched once and cached, and it returns false only
     * when the Bluetooth system service is unavailable. The adapter itself may still be null on a
     * device without Bluetooth.
     */
    public boolean initialize() {
        MyLog.log(TAG, "initialize() ");


        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (mBluetoothManager == null) {
            MyLog.log(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = mBluetoothManager.getAdapter();
        }

        return true;
    }

    /**
     * Must run before scanLeDevice; each call records startFlag, but the scanner and callbacks are
     * built only while they are still null.
     */
    public void initBleScanSetting(int startFlag) {
        MyLog.log(TAG, "initBleScanSetting startFlag : " + startFlag);
        mStartFlag = startFlag;
        initialize();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // If there is no adapter, or getBluetoothLeScanner() returned null, for example with
            // Bluetooth off, this block runs again on the next call.
            if (mLEScanner == null && bluetoothAdapter != null) {
                mLEScanner = bluetoothAdapter.getBluetoothLeScanner();

                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();
                filters = new ArrayList<android.bluetooth.le.ScanFilter>();

                ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
                // Only advertisers whose device name equals this string are reported on this path.
                filterBuilder.setDeviceName("AKOI_HEART");
                ScanFilter filter = filterBuilder.build();
                filters.add(filter);

                // One callback object for the life of the instance, so scanStop can pass the same
                // object back to stopScan.
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if (mBleScanListener != null)
                            mBleScanListener.scanCallBack(result.getDevice(), result.getRssi());
                        if (mBleAutoScanListener != null)
                            mBleAutoScanListener.scanCallBack(result.getDevice(), result.getRssi());
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        // Only logged, never forwarded to the listeners.
                        for (ScanResult sr : results) {
                            Log.i(TAG, sr.toString());
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        // Other error codes are ignored; for this one the default adapter is told
                        // to enable after 500 ms on the main thread.
                        if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) { // value is 2
                            MyLog.log(TAG, "Error Code: " + errorCode);
                            Log.d(TAG, "bluetooth adapter turned off");
                            try {
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "bluetooth adapter try to enable");
                                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                        mBluetoothAdapter.enable();
                                    }
                                }, 500);

                            } catch (Exception e) {
                            }
                        }
                    }
                };

            }
        } else {
            if (mLeScanCallback == null) {

                // The pre-Lollipop path has no filter, so every discovered device reaches both
                // listeners.
                mLeScanCallback =
                        new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                                if (mBleScanListener != null)
                                    mBleScanListener.scanCallBack(device, rssi);
                                if (mBleAutoScanListener != null)
                                    mBleAutoScanListener.scanCallBack(device, rssi);
                            }
                        };
            }
        }

        if (mScanTimeoutHandler == null) {
            // Created on the main looper, so the timeout runnable and the listeners' scanTimeout
            // calls run on the main thread.
            mScanTimeoutHandler = new Handler(Looper.getMainLooper());
        }

    }

    /**
     * Arms a single delayed stop only when mStartFlag is START_IN_MAIN_ACTIVITY_VALUE. Example:
     * initBleScanSetting(1000) followed by scanLeDevice(true, true) stops the scan 10000 ms later
     * and both listeners get scanTimeout; with flag 0 nothing is posted.
     */
    private void setTimeoutHandlers() {
        MyLog.log(TAG, "mScanTimeoutHandler : mStartFlag: " + mStartFlag);
        if (mStartFlag == START_IN_MAIN_ACTIVITY_VALUE) {
            MyLog.log(TAG, "setTimeoutHandlers : postDelayed start ");
            mScanTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyLog.log(TAG, "mScanTimeoutHandler : postDelayed scanTimeout ");
                    scanStop();
                    // Resetting the flag means a later scanLeDevice(true, true) arms no timeout
                    // until initBleScanSetting(START_IN_MAIN_ACTIVITY_VALUE) is called again.
                    mStartFlag = 0;
                    if (mBleScanListener != null)
                        mBleScanListener.scanTimeout();
                    if (mBleAutoScanListener != null)
                        mBleAutoScanListener.scanTimeout();
                }
            }, BleConstants.SCAN_PERIOD);
        }
    }

    public void removeTimeoutHandlers() {
        try {
            // Throws if initBleScanSetting never ran and the handler is null; the catch turns that
            // into a no-op.
            mScanTimeoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
    }

    public void scanLeDevice(boolean enable, boolean checkTimeOut) {
        if (enable) {
            // Without fine location permission the call does nothing and no listener is told.
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Skipped when a scan is already running, but the timeout below is still re-armed.
                if (!BaseApplication.isScanning) {
                    scanStart();
                }

                if (checkTimeOut) {
                    if (mScanTimeoutHandler != null) {
                        try {
                            MyLog.log(TAG, "mScanTimeoutHandler : removeCallbacksAndMessages called ");
                            // Clears any pending timeout first, so repeated calls keep a single
                            // timeout and restart its 10-second window.
                            mScanTimeoutHandler.removeCallbacksAndMessages(null);
                        } catch (Exception e) {
                        }
                    }
                    setTimeoutHandlers();
                }
            }

        } else {
            // Stop and cancel run without a permission check.
            scanStop();
            removeTimeoutHandlers();
        }
    }

    /**
     * isScanning is set only when a scan was started. Exceptions are swallowed, so a failed start
     * is visible only in the log.
     */
    public void scanStart() {
        MyLog.log(TAG, "scanStart ");
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter != null)
                    BaseApplication.isScanning = bluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                if (mLEScanner != null) {
                    MyLog.log(TAG, "scan start");
                    mLEScanner.startScan(filters, settings, mScanCallback);
                    BaseApplication.isScanning = true;
                } else {
                    MyLog.log(TAG, "mLeScanner == null");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * isScanning is cleared only when the matching adapter or scanner exists, and before the stop
     * call, which throws once Bluetooth is off.
     */
    public void scanStop() {
        MyLog.log(TAG, "scanStop()");
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter != null) {
                    BaseApplication.isScanning = false;
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            } else {
                if (mLEScanner != null) {
                    BaseApplication.isScanning = false;
                    mLEScanner.stopScan(mScanCallback);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a broadcast for the given action with FLAG_ACTIVITY_NEW_TASK added; the
     * connected-action check has no body, so every action is sent the same way.
     */
    private void broadcastUpdate(final String action) {
        MyLog.log(TAG, "boeadcastUpdate " + action);
        final Intent intent = new Intent(action);
        if (action.equals(BleConstants.ACTION_GATT_CONNECTED)) {
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }


}
