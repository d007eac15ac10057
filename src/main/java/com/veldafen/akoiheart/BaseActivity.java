/*
 * Base screen for the app's activities: on creation it binds to BleService and registers one
 * BleBroadcastReceiver, through LocalBroadcastManager for the listed BLE actions and through the
 * context for the volume change, and onDestroy undoes both. Subclasses reach the bound service
 * through getBleService once onServiceConnected has run. getPermission and
 * onRequestPermissionsResult handle fine location access. After a grant they call
 * onLocationPermissionGranted, and after a denial they offer the app settings page. isConnected
 * reports a device as connected only when it is in BaseApplication's GATT list and also among the
 * Bluetooth manager's connected GATT devices.
 */
package com.veldafen.akoiheart;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.veldafen.akoiheart.ble.BleBroadcastReceiver;
import com.veldafen.akoiheart.ble.BleConstants;
import com.veldafen.akoiheart.ble.BleService;
import com.veldafen.akoiheart.utils.MyLog;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on this
     * value.
     */
    public static final int PERMISSION_LOCATION = 999;
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Hook for subclasses, run only from onRequestPermissionsResult after the user grants
     * location. It is not called when getPermission finds the permission already granted, so
     * callers must handle a true return themselves.
     */
    protected void onLocationPermissionGranted() {
        MyLog.log(TAG,"onLocationPermissionGranted called");
    }

    /**
     * Null until the binding started in onCreate completes, because bindService connects
     * asynchronously.
     */
    public BleService getBleService() {
        return bleService;
    }

    Context mContext;
    /**
     * One receiver instance serves both registrations made in onCreate, so onDestroy must
     * unregister it from both places.
     */
    private BleBroadcastReceiver mBleBroadcastReceiver = new BleBroadcastReceiver();
    public boolean isServiceBind = true;
    public BleService bleService;
    /**
     * The cast to BleService.LocalBinder works because the service runs in this process and hands
     * back its binder directly, so getService returns the service object itself.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BleService.LocalBinder b = (BleService.LocalBinder) service;
            bleService = b.getService();

            isServiceBind  = true;
            MyLog.log(TAG, " onServiceConnected isServiceBind:"+isServiceBind);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service's process ends unexpectedly, not on unbindService; bleService
            // keeps its last value here.
            isServiceBind  = false;
            MyLog.log(TAG, " onServiceDisconnected isServiceBind:"+isServiceBind);

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        Intent gattServiceIntent = new Intent(mContext, BleService.class);
        // BIND_AUTO_CREATE starts the service if needed and keeps it alive while this activity is
        // bound; conn receives the service later, on the main thread.
        bindService(gattServiceIntent, conn, BIND_AUTO_CREATE);


        // Registered with LocalBroadcastManager, so only broadcasts sent through it within this
        // process reach the receiver. The system's volume change is system-wide, so the receiver
        // is registered for it with the context as well.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleConstants.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BleConstants.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BleConstants.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BleConstants.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BleConstants.ACTION_SCANNED_TIME_OUT);
        intentFilter.addAction(BleConstants.EXTRA_DATA);
        intentFilter.addAction(BleConstants.ACTION_GATT_CONNECTING);
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBleBroadcastReceiver,intentFilter);
        registerReceiver(mBleBroadcastReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each call here pairs with a bind or registration in onCreate; dropping one leaks that
        // binding or receiver.
        unbindService(conn);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBleBroadcastReceiver);
        unregisterReceiver(mBleBroadcastReceiver);
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it starts the
     * asynchronous system request with PERMISSION_LOCATION and returns false, so the answer
     * arrives later in onRequestPermissionsResult. When Android says a rationale should be shown,
     * a toast explains the request first.
     */
    public boolean getPermission() {
        // if the permission is not granted,first check ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            MyLog.log(TAG,"ACCESS_FINE_LOCATION not granted");

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                MyLog.log(TAG,"ACCESS_FINE_LOCATION not granted");
                Toast.makeText(this, R.string.popup_title_grant_location, Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION);
            }
            return false;

        } else {

            MyLog.log(TAG,"onCreate initSetting() start");

            return true;
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_LOCATION:
                // Only the first result is checked because exactly one permission is requested. An
                // empty array, which Android delivers when the request is interrupted, falls
                // through to the denial dialog.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, getString(R.string.location_permission_granted), Toast.LENGTH_SHORT).show();

                    onLocationPermissionGranted();


                } else {
                    // No title is passed. Because the close text is not null, showDialog builds
                    // the two-button form, and the listener gets true for the settings button.
                    BaseApplication.showDialog(BaseActivity.this,null,getString(R.string.location_permission_setting_msg),getString(R.string.label_setting),getString(R.string.button_close),new BaseApplication.DialogButtonClickListener() {
                        @Override
                        public void callback(DialogInterface dialogInterface, boolean isClickedOk) {
                            if(isClickedOk){
                                // The settings button asks again through getPermission while
                                // Android still shows the request. Once it is denied for good,
                                // the app's settings page opens, where it can be granted.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    getPermission();
                                } else {
                                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
                                }
                            }else{
                                dialogInterface.dismiss();
                            }
                        }
                    });

                }
                break;

        }
    }

    /**
     * Needs two matches. First, the trimmed address must equal, ignoring case, an address in
     * BaseApplication.mBluetoothGattList. Second, the untrimmed address must exactly equal one
     * reported by getConnectedDevices for GATT. So two addresses that differ only in letter case
     * pass the first test but not the second. Any exception, such as one from a null macAddress,
     * is logged and gives false.
     */
    public boolean isConnected(String macAddress){
        try {
            if(mBluetoothManager == null) mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if(BaseApplication.mBluetoothGattList !=null &&  BaseApplication.mBluetoothGattList.size()!=0) {
                for(int i=0;i<BaseApplication.mBluetoothGattList.size();i++){
                    String address = BaseApplication.mBluetoothGattList.get(i).getDevice().getAddress().trim();

                    if(address.equalsIgnoreCase(macAddress.trim())){
                        //Android 디바이스에 연결된 원격 디바이스 목록
                        ArrayList<BluetoothDevice> devices = (ArrayList) mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                        if(devices.size()!=0){
                            for(int j=0;j<devices.size();j++){

                                if(devices.get(j).getAddress() !=null && devices.get(j).getAddress().equals(macAddress)){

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
     * Fetched lazily on the first isConnected call and reused afterwards.
     */
    BluetoothManager mBluetoothManager;

}
