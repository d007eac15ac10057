/*
 * Runs the Bluetooth device screen: it scans for BLE devices with the app's device name, lists
 * each one as a tappable row, and lets the user bind a stored user record to a tapped device and
 * connect it through the activity's bound service. onCreateView builds the views and gets the
 * adapter. onResume registers the scan listener, reconciles the connected rows with the
 * application-wide BaseApplication.mBluetoothGattList, then either scans or asks to turn Bluetooth
 * on. Connection status arrives in onConnectListener and is routed to changeViews, which moves a
 * device's row from the scanned container to the connected container, or removes it. The scanned
 * list and the connected lists stay index-aligned with their containers' child views, so every add
 * or remove must touch all of them together.
 */
package com.veldafen.akoiheart.main.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldafen.akoiheart.BaseActivity;
import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.ble.BleConstants;
import com.veldafen.akoiheart.ble.BleScan;
import com.veldafen.akoiheart.db.UserBleDeviceRepo;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.main.adapter.UserListAdapter;
import com.veldafen.akoiheart.main.view.DialogController;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;
import com.veldafen.akoiheart.utils.MyLog;

import java.util.ArrayList;

/**
 * Inherits onConnectListener and onDataReceiveListener from BaseFragment and overrides both;
 * connection status reaches this screen only through the first.
 */
public class BleFragment extends BaseFragment {
    private static final String TAG = BleFragment.class.getSimpleName();
    /**
     * Backs getInstance. It holds one instance for the life of the process, so its fields carry
     * over between uses.
     */
    private static BleFragment mFragment;

    LinearLayout ll_device_img_container;
    ProgressBar pb_loading;
    ImageView iv_device;
    TextView tv_connect_msg;
    LinearLayout ll_scanned_device_list_container;
    LinearLayout ll_connected_device_list_container;
    BleScan mBleScan;
    /**
     * Element i is the device shown by child i of ll_scanned_device_list_container. startScan
     * creates the list and initBleScan empties it, clearing the container at the same time.
     */
    ArrayList<BluetoothDevice> mScannedDeviceList;
    /**
     * Created lazily with mConnectedUserViewList in addConnectedDevice, so both are null until the
     * first connected row. Entry i, view i of mConnectedUserViewList and child i of
     * ll_connected_device_list_container all describe the same device.
     */
    ArrayList<String> mConnectedDeviceMacAddrList;
    ArrayList<View> mConnectedUserViewList;
    MainActivity mActivity;


    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Request code for the enable-Bluetooth intent, checked again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;


    UserBleDeviceRepo mUserBleDeviceRepo;


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BleFragment getInstance() {
        if (mFragment == null) {
            mFragment = new BleFragment();
        }
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_ble, container, false);


        mActivity = (MainActivity) getActivity();
        mUserBleDeviceRepo = new UserBleDeviceRepo();
        initFindViews(rootView);
        // The device-image height needs the root's measured height, so initSetViewSize defers the
        // work until layout has run.
        initSetViewSize(rootView);

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();


        return rootView;
    }

    /**
     * Does nothing when Bluetooth is already on. Otherwise the system's answer comes back through
     * onActivityResult under REQUEST_ENABLE_BT.
     */
    public void setBluetoothOnRequest() {
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If scan setup throws, the exception is swallowed so that the connected-list
        // reconciliation and the scan-or-enable step below still run.
        try {
            initBleScan();
        } catch (Exception e) {

        }
        MyLog.log(TAG, "onResume()");
        MyLog.log(TAG, "onResume userBleDeviceInfo list: " + mUserBleDeviceRepo.getUserBleDeviceList().toString());


        // Reconciliation comes before the scan so that rows for devices that dropped while the
        // screen was away are gone before new results arrive.
        refreshConnectedDeviceList();

        if (mBluetoothAdapter.isEnabled()) {
            startScan();
        } else {
            setBluetoothOnRequest();
        }

    }

    private void refreshConnectedDeviceList() {
        try {
            if (mConnectedDeviceMacAddrList == null || mConnectedDeviceMacAddrList.size() == 0 || BaseApplication.mBluetoothGattList == null || BaseApplication.mBluetoothGattList.size() <= 0) {
                // With no GATT left, every recorded address goes, with its row.
                if (mConnectedUserViewList != null) {
                    mConnectedUserViewList.clear();
                    mConnectedDeviceMacAddrList.clear();
                    ll_connected_device_list_container.removeAllViews();
                }
            } else {
                // An address is kept only if some GATT in the shared list has the same address.
                // The stored address is trimmed and compared without regard to case. A dropped
                // address takes its row with it, and the same index is looked at again.
                for (int i = 0; i < mConnectedDeviceMacAddrList.size(); i++) {
                    String addr = mConnectedDeviceMacAddrList.get(i);
                    boolean isAlive = false;
                    for (int j = 0; j < BaseApplication.mBluetoothGattList.size(); j++) {
                        BluetoothGatt gatt = BaseApplication.mBluetoothGattList.get(j);
                        String gattAddr = gatt.getDevice().getAddress();
                        if (gattAddr != null && addr.trim().equalsIgnoreCase(gattAddr)) {
                            isAlive = true;
                            break;
                        }
                    }
                    if (!isAlive) {
                        removeConnectedDevice(addr);
                        i--;
                    }
                }
            }
        } catch (Exception e) {

        }


        // Second pass, over the shared GATT list itself. Each GATT either stays and has its row
        // ensured through changeViews, or is removed from the list.
        if (BaseApplication.mBluetoothGattList != null && BaseApplication.mBluetoothGattList.size() > 0) {
            MyLog.log(TAG, "연결 테스트 블루투스 refreshConnectedDeviceList  mBluetoothGattList size: " + BaseApplication.mBluetoothGattList.size());
            for (int i = 0; i < BaseApplication.mBluetoothGattList.size(); i++) {
                BluetoothGatt bluetoothGatt = BaseApplication.mBluetoothGattList.get(i);
                MyLog.log(TAG, "onResume() bluetoothGatt: " + bluetoothGatt.getDevice().getAddress());
                try {
                    UserBleDeviceInfo userBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(bluetoothGatt.getDevice().getAddress());
                    if (userBleDeviceInfo != null) {
                        MyLog.log(TAG, "onResume() userBleDeviceInfo: " + userBleDeviceInfo.toString());
                    }
                    // A GATT survives only when the repository has a user record for its address
                    // and the activity still reports that address as connected.
                    if (userBleDeviceInfo == null || !mActivity.isConnected(bluetoothGatt.getDevice().getAddress())) {
                        // The next entry moves to this index, so it is looked at next.
                        BaseApplication.mBluetoothGattList.remove(bluetoothGatt);
                        i--;
                    } else { //연결상태 화면에 표시
                        // addConnectedDevice skips addresses it already lists, so repeated resumes
                        // do not duplicate rows.
                        changeViews(bluetoothGatt.getDevice().getAddress(), BleConstants.STATE_CONNECTED);
                    }
                } catch (Exception e) {

                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.log(TAG, "onActivityResult requestCode: " + requestCode);
        // The result code is not checked. The adapter state is read again, so the scan starts only
        // if Bluetooth really came on.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (mBluetoothAdapter.isEnabled()) {
                startScan();
            }
        }
    }


    /**
     * Scans only when fine-location permission is already granted; without it nothing happens and
     * no prompt is shown. If initBleScan has not created mBleScan, the scan is skipped but the
     * view still switches to its searching state.
     */
    public void startScan() {
        MyLog.log(TAG, "startScan called");
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            MyLog.log(TAG, "startScan called permission granted");
            if (mBleScan != null) {

                // The scan callback adds to and searches this list, so it must exist before
                // results can arrive.
                if (mScannedDeviceList == null)
                    mScannedDeviceList = new ArrayList<>();
                mBleScan.initBleScanSetting(BleScan.START_IN_MAIN_ACTIVITY_VALUE);
                mBleScan.scanLeDevice(true, true);
            }
            // -1 matches none of the state branches in changeViews, so only its final isScanning
            // check applies. That check shows the progress bar and the searching message while a
            // scan is running.
            changeViews(null, -1); //검색 중으로 전환

        }
    }

    private void initFindViews(View rootView) {
        ll_device_img_container = (LinearLayout) rootView.findViewById(R.id.ll_device_img_container);
        pb_loading = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        iv_device = (ImageView) rootView.findViewById(R.id.iv_device);
        tv_connect_msg = (TextView) rootView.findViewById(R.id.tv_connect_msg);

        ll_scanned_device_list_container = (LinearLayout) rootView.findViewById(R.id.ll_scanned_device_list_container);
        ll_connected_device_list_container = (LinearLayout) rootView.findViewById(R.id.ll_connected_device_list_container);
    }

    /**
     * The listener removes itself on its first call, so the height is set only once. The container
     * height is the root height minus what BaseApplication.getPxFromDp returns for 246. For
     * example, a 1920 px root with a helper result of 738 gives 1182 px.
     */
    private void initSetViewSize(final View rootView) {
        ll_device_img_container.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ll_device_img_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) ll_device_img_container.getLayoutParams();

                        MyLog.log(TAG, "height: " + rootView.getHeight());
                        MyLog.log(TAG, "extra height: " + BaseApplication.getPxFromDp(getActivity(), 246));

                        llParams.height = rootView.getHeight() - BaseApplication.getPxFromDp(getActivity(), 246);


                        ll_device_img_container.setLayoutParams(llParams);
                    }
                });
    }


    /**
     * Does all of its work only when the activity's getPermission returns true; otherwise mBleScan
     * stays as it was. Each call starts a fresh result set by clearing the scanned list and its
     * rows before registering a new listener.
     */
    public void initBleScan() {
        if (((BaseActivity) getActivity()).getPermission()) {
            mBleScan = BleScan.getInstance(getActivity());
            mBleScan.initBleScanSetting(BleScan.START_IN_MAIN_ACTIVITY_VALUE);
            // The scan filter and the row click handler both call contains on this shared list, so
            // it is created here if absent.
            if (BaseApplication.connectingMacAddressList == null)
                BaseApplication.connectingMacAddressList = new ArrayList<>();

            if (mScannedDeviceList != null) {
                mScannedDeviceList.clear();
                try {
                    ll_scanned_device_list_container.removeAllViews();
                } catch (Exception e) {

                }
            }

            mBleScan.setBleScanCallback(false, new BleScan.BleScanListener() {
                @Override
                public void scanCallBack(final BluetoothDevice device, int rssi) {
                    try {
                        // A result is dropped if its name is not the string R.string.device_name,
                        // if it has no address, if it is already listed, or if its address is in
                        // the middle of connecting.
                        if (device.getName() == null || !device.getName().equals(getString(R.string.device_name))) {
                            return;
                        }
                        if (device.getAddress() == null || containDevice(device)) {
                            return;
                        } else {
                            if (BaseApplication.connectingMacAddressList.contains(device.getAddress())) {
                                return;
                            }
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // updateDisconnect is called on the repository for the address
                                    // before the row appears. List entry and row are added in the
                                    // same step to keep their indices aligned.
                                    mUserBleDeviceRepo.updateDisconnect(device.getAddress());
                                    mScannedDeviceList.add(device);
                                    addScannedDevice(device.getName(), device.getAddress()); //add 때문에 runOnUiThread 필수
                                } catch (Exception e) {

                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                }
                @Override
                public void scanTimeout() {
                    MyLog.log(TAG, "scanTimeout ");
                    // Leads to the STATE_SCAN_TIME_OUT branch of changeViews, which picks the
                    // message and image from the current GATT list.
                    changeViews(null, BleConstants.STATE_SCAN_TIME_OUT);
                }
            });
        }
    }

    /**
     * Does a linear, case-insensitive address match. It needs mScannedDeviceList to be non-null;
     * inside the scan callback a failure here is caught and the device is ignored.
     */
    private boolean containDevice(BluetoothDevice device) {
        boolean isContained = false;
        for (int i = 0; i < mScannedDeviceList.size(); i++) {
            if (device.getAddress().equalsIgnoreCase(mScannedDeviceList.get(i).getAddress())) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    /**
     * Removes only the first case-insensitive match. It then removes the child at that same index,
     * which relies on the list and the container being aligned. With no match, nothing changes.
     */
    private void removeScannedDevice(String macAddress) {
        try {
            int pos = -1;
            for (int i = 0; i < mScannedDeviceList.size(); i++) {
                if (mScannedDeviceList.get(i).getAddress().equalsIgnoreCase(macAddress)) {
                    pos = i;
                    mScannedDeviceList.remove(i);
                    break;
                }
            }
            if (pos >= 0)
                ll_scanned_device_list_container.removeViewAt(pos);
        } catch (Exception e) {

        }
    }

    /**
     * Builds one scanned-device row. Tapping it offers the stored users who are neither connecting
     * nor connected, then binds the chosen user to this address and connects it.
     */
    private void addScannedDevice(String name, final String macAddress) {
        LinearLayout inflatedLl = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.item_scanned_device, null, false);

        TextView tv_device_name = (TextView) inflatedLl.findViewById(R.id.tv_device_name);
        TextView tv_device_address = (TextView) inflatedLl.findViewById(R.id.tv_device_address);

        tv_device_address.setText(macAddress);
        tv_device_name.setText(name);

        ll_scanned_device_list_container.addView(inflatedLl);

        // The row was inflated without a parent, so its LinearLayout layout params only exist
        // after addView. That is why the height is set after the add.
        LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) inflatedLl.getLayoutParams();
        llParams.height = BaseApplication.getPxFromDp(getActivity(), 48);
        inflatedLl.setLayoutParams(llParams);

        inflatedLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<UserBleDeviceInfo> userBleDeviceInfoArrayList = mUserBleDeviceRepo.getUserBleDeviceList();
                final ArrayList<UserBleDeviceInfo> userBleDeviceList = new ArrayList<>();
                for (int i = 0; i < userBleDeviceInfoArrayList.size(); i++) {
                    try {
                        // The empty branch skips users whose device is connecting or connected, so
                        // one user cannot be bound to two devices at once.
                        if (BaseApplication.connectingMacAddressList.contains(userBleDeviceInfoArrayList.get(i).getMacAddress()) || mActivity.isConnected(userBleDeviceInfoArrayList.get(i).getMacAddress())) {
                        } else {
                            userBleDeviceList.add(userBleDeviceInfoArrayList.get(i));
                        }
                    } catch (Exception e) {

                    }
                }

                // When no user is free, a plain notice is shown instead of the picker.
                if(userBleDeviceList.size() > 0){
                    DialogController.showSelectUserDialog(getActivity(), userBleDeviceList, new UserListAdapter.OnMyItemClickListener() {
                        @Override
                        public void onItemClick(final UserBleDeviceInfo userBleDeviceInfo) {
                            MyLog.log(TAG, "mActivity.isServiceBind: " + mActivity.isServiceBind);
                            // If the service is not bound, picking a user does nothing; the row
                            // stays and no record changes.
                            if (mActivity.isServiceBind && mActivity.getBleService() != null) {
                                MyLog.log(TAG, "mActivity.isServiceBind&&mActivity.getBleService()!=null");
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            removeScannedDevice(macAddress);

                                        } catch (Exception e) {

                                        }
                                    }
                                });
                                // The record is saved with the new address and STATE_CONNECTING
                                // before connect is called. This way the repository already
                                // reflects the attempt when status callbacks start.
                                userBleDeviceInfo.setMacAddress(macAddress);
                                userBleDeviceInfo.setState(BleConstants.STATE_CONNECTING);
                                mUserBleDeviceRepo.update(userBleDeviceInfo);
                                mActivity.getBleService().connect(macAddress);
                            }
                        }

                        @Override
                        public void onItemLongClick(UserBleDeviceInfo userBleDeviceInfo) {

                        }
                    });
                }else{
                    BaseApplication.showDialog(getActivity(), null, getString(R.string.popup_msg_no_user_to_connect), getString(R.string.label_confirm), null,null);
                }

            }
        });
    }


    /**
     * Adds a connected row only when the repository has a record for the address and the address
     * is not yet listed. The contains check is case-sensitive, unlike the case-insensitive
     * matching in removeConnectedDevice.
     */
    private void addConnectedDevice(final String macAddress) {
        if (mConnectedDeviceMacAddrList == null) {
            mConnectedDeviceMacAddrList = new ArrayList<>();
            mConnectedUserViewList = new ArrayList<>();
        }
        MyLog.log(TAG, "mConnectedDeviceMaccAddrList size: " + mConnectedDeviceMacAddrList.size());
        // The row shows the user name from this record rather than the advertised device name.
        final UserBleDeviceInfo userBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(macAddress);
        if (userBleDeviceInfo != null && !mConnectedDeviceMacAddrList.contains(macAddress)) { //연결 후 화면에 표시하기 위해
            String name = userBleDeviceInfo.getUserName();//사용자 이름
            LinearLayout inflatedLl = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.item_scanned_device, null, false);

            TextView tv_device_name = (TextView) inflatedLl.findViewById(R.id.tv_device_name);
            TextView tv_device_address = (TextView) inflatedLl.findViewById(R.id.tv_device_address);

            tv_device_address.setText(macAddress);
            tv_device_name.setText(name);

            ll_connected_device_list_container.addView(inflatedLl);
            // The view goes into mConnectedUserViewList right after it is added to the container,
            // and the address is appended below. All three then share the same index.
            mConnectedUserViewList.add(inflatedLl);

            LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) inflatedLl.getLayoutParams();
            llParams.height = BaseApplication.getPxFromDp(getActivity(), 48);
            inflatedLl.setLayoutParams(llParams);

            inflatedLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The record is read again at tap time using the captured record's address, so
                    // a rename made after the row was built shows in the dialog.
                    final UserBleDeviceInfo userBleDevice = mUserBleDeviceRepo.getUserBleDevice(userBleDeviceInfo.getMacAddress());
                    if (userBleDevice != null) {
                        String name = userBleDevice.getUserName();

                        BaseApplication.showDialog(getActivity(), null, name + " " + getString(R.string.popup_msg_request_disconnect), getString(R.string.label_confirm), getString(R.string.popup_button_cancel), new BaseApplication.DialogButtonClickListener() {
                            @Override
                            public void callback(DialogInterface dialog, boolean returnValue) {
                                if (returnValue && mActivity.isServiceBind && mActivity.getBleService() != null) {
                                    mActivity.getBleService().disconnect(macAddress);
                                    try {
                                        // Scanning restarts one second after the disconnect
                                        // request, on the main looper, which gives the service
                                        // time to act before the new scan.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startScan();
                                            }
                                        }, 1000);
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        });
                    }
                }
            });
            mConnectedDeviceMacAddrList.add(macAddress);
        }
    }


    /**
     * Runs the same steps as onResume: scan setup, scan, then reconcile. After that it rewrites
     * each connected row's name from the repository, pairing address i with view i.
     */
    public void refreshConnectedUserViewList() {
        MyLog.log(TAG, "onLocationPermissionGranted called refreshConnectedUserViewList");
        try {
            initBleScan();
            startScan();
        } catch (Exception e) {

        }

        refreshConnectedDeviceList();

        if (mConnectedDeviceMacAddrList == null || mConnectedDeviceMacAddrList.size() <= 0)
            return;
        for (int i = 0; i < mConnectedDeviceMacAddrList.size(); i++) {
            try {
                // If the record for an address is missing, getUserName throws. That row keeps its
                // old name and the error is logged.
                UserBleDeviceInfo userBleDeviceInfo = mUserBleDeviceRepo.getUserBleDevice(mConnectedDeviceMacAddrList.get(i));
                String userName = userBleDeviceInfo.getUserName();
                TextView tv_update_device_name = (TextView) mConnectedUserViewList.get(i).findViewById(R.id.tv_device_name);

                tv_update_device_name.setText(userName);
            } catch (Exception e) {
                MyLog.log(TAG, "refreshConnectedUserViewList Exception e: " + e.toString());
            }
        }
    }


    /**
     * Matches without regard to case and removes the same index from the address list, the
     * container and the view list. If the lists are still null, the exception is caught and
     * logged.
     */
    private void removeConnectedDevice(String macAddress) {
        try {
            int pos = -1;
            for (int i = 0; i < mConnectedDeviceMacAddrList.size(); i++) {
                if (mConnectedDeviceMacAddrList.get(i).equalsIgnoreCase(macAddress)) {
                    pos = i;
                    mConnectedDeviceMacAddrList.remove(i);
                    break;
                }
            }
            MyLog.log(TAG, "removeConnectedDevice macAddress: " + macAddress + " position:" + pos);

            if (pos >= 0) {
                ll_connected_device_list_container.removeViewAt(pos);
                mConnectedUserViewList.remove(pos);
            }
        } catch (Exception e) {
            MyLog.log(TAG, "removeConnectedDevice Exception: " + e.toString());
        }
    }

    /**
     * Maps a connection state to the progress bar, message and image. Row moves for a new
     * connection are posted to the UI thread.
     */
    private void changeViews(String address, int state) {
        try {
            if (state == BleConstants.STATE_CONNECTED) { //접속 성공 (리스트 추가)
                pb_loading.setVisibility(View.GONE);
                tv_connect_msg.setText(getString(R.string.msg_finish_connect_device));
                if (address != null) {
                    final String macAddress = address;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                addConnectedDevice(macAddress); //연결된 디바이스로 관리
                                // After the connected row is added, its scanned row is removed so
                                // the device does not appear in both lists.
                                removeScannedDevice(macAddress);
                            } catch (Exception e) {

                            }
                        }
                    });

                }
                iv_device.setImageResource(R.drawable.img_device_defualt);

            } else if (state == BleConstants.STATE_DISCONNECTED) { //접속 실패 (리스트 삭제)
                if (address != null) {
                    removeConnectedDevice(address);
                }
                pb_loading.setVisibility(View.GONE);
                tv_connect_msg.setText("");
                iv_device.setImageResource(R.drawable.img_device_error);

                // startScan calls changeViews(null, -1) again, so after a disconnect the screen
                // turns back to its searching state if a scan is running.
                startScan();

            } else if (state == BleConstants.STATE_CONNECTING) { //접속 중
                pb_loading.setVisibility(View.VISIBLE);
                tv_connect_msg.setText(getString(R.string.msg_trying_connect_device));
            } else if (state == BleConstants.STATE_SCAN_TIME_OUT) { //검색 완료
                pb_loading.setVisibility(View.GONE);
                try {
                    // With GATTs present, the message and image change only when the main user's
                    // device is connected; otherwise the screen keeps its current text. An empty
                    // list, or any exception such as a missing main user record, shows the error
                    // image.
                    if (BaseApplication.mBluetoothGattList != null && BaseApplication.mBluetoothGattList.size() > 0) {
                        if (mActivity.isConnected(BaseApplication.mainUserBleDeviceInfo.getMacAddress())) {
                            tv_connect_msg.setText(getString(R.string.msg_finish_connect_device));
                            iv_device.setImageResource(R.drawable.img_device_defualt);
                        }
                    } else {
                        tv_connect_msg.setText("");
                        iv_device.setImageResource(R.drawable.img_device_error);
                    }
                } catch (Exception e) {
                    tv_connect_msg.setText("");
                    iv_device.setImageResource(R.drawable.img_device_error);
                }

            }
            // While a scan is running, every state except STATE_CONNECTED ends with the searching
            // display, overriding what the branch above set.
            if (BaseApplication.isScanning && state != BleConstants.STATE_CONNECTED) { //검색 중
                pb_loading.setVisibility(View.VISIBLE);
                tv_connect_msg.setText(getString(R.string.msg_search_device));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onConnectListener(String address, int status) {
        super.onConnectListener(address, status);
        try {
            changeViews(address, status);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDataReceiveListener() {
        super.onDataReceiveListener();

    }


}
