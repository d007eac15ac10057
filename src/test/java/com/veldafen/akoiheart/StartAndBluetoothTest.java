/*
 * Runs the app from a cold start through its Bluetooth tab under Robolectric. It covers default
 * user creation, the foreground service and its scan, the location and permission prompts, listing
 * advertising SensorStub sensors, pairing a sensor to a user, trimming the connected list,
 * disconnect by confirmation and automatic reconnect. Tests that check the prompts build a bare
 * AppHost and set location and the adapter themselves; the rest use phoneReady. Outgoing intents
 * are found by action in host.outside, and repo reads the same user table the app writes. Time
 * moves only through host.advance and host.run, so scan timeouts, connects and service discovery
 * happen only when a test advances past them.
 */
package com.veldafen.akoiheart;

import static com.veldafen.akoiheart.AppHost.pairFirstUser;
import static com.veldafen.akoiheart.AppHost.iconRes;
import static com.veldafen.akoiheart.AppHost.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldafen.akoiheart.ble.BleConstants;
import com.veldafen.akoiheart.db.UserBleDeviceRepo;
import com.veldafen.akoiheart.main.MainActivity;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;
import com.veldafen.akoiheart.stubs.SensorStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Start, location off, find devices, pair, disconnect, auto-reconnect. */
@RunWith(RobolectricTestRunner.class)
public class StartAndBluetoothTest {
    /**
     * Three sensor addresses for the tests that need more than one sensor at once.
     */
    private static final String MAC = "D0:5F:B8:00:00:01";
    private static final String MAC2 = "D0:5F:B8:00:00:02";
    private static final String MAC3 = "D0:5F:B8:00:00:03";

    private AppHost host;
    private MainActivity main;
    /**
     * Reads the stored users so the tests can check what pairing, disconnect and deletion leave
     * behind.
     */
    private final UserBleDeviceRepo repo = new UserBleDeviceRepo();

    @Test
    public void start_makesDefaultUserOpensTabsAndRunsForegroundService() {
        host = new AppHost().phoneReady();
        main = host.start();

        // Start must leave exactly one user, named with the default_user string.
        List<UserBleDeviceInfo> users = repo.getUserBleDeviceList();
        assertEquals(1, users.size());
        assertEquals(str(R.string.default_user), users.get(0).getUserName());
        assertNotNull(main);
        // Once start returns, host.latest must find no SplashActivity.
        assertNull(host.latest(SplashActivity.class));
        // The service has to be in the foreground with the running title, and it must not have
        // left the foreground.
        Notification running = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(str(R.string.akoi_heart_running), running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(shadowOf(host.service.get()).isForegroundStopped());
        // Right after start the service already holds an active LE scan for saved sensors.
        assertFalse("the started service scans for saved sensors", scanner().getActiveScans().isEmpty());
        TabLayout tabs = main.findViewById(R.id.main_tablayout);
        int[] titles = {R.string.setting_label_sensing_action, R.string.setting_label_bluetooth,
                R.string.setting_label_manual, R.string.setting_label_setting};
        assertEquals(4, tabs.getTabCount());
        // Tab titles are read from each tab's custom view and compared in order with the four
        // label strings.
        for (int i = 0; i < 4; i++) {
            assertEquals(str(titles[i]), text(tabs.getTabAt(i).getCustomView(), R.id.tab_title));
        }
        // With no sensor seen yet, the top bar shows the n images and hides the charging image.
        assertEquals(R.drawable.tg_n_4_bluetooth, iconRes(main.findViewById(R.id.iv_bt_status)));
        assertEquals(R.drawable.tg_n_1_movement, iconRes(main.findViewById(R.id.iv_movement_status)));
        assertEquals(R.drawable.tg_n_3_battery_0, iconRes(main.findViewById(R.id.iv_battery_status)));
        assertEquals(View.GONE, main.findViewById(R.id.iv_battery_charge_status).getVisibility());
    }

    @Test
    public void locationOff_onResumeAndOnProviderChange_asksToOpenSettingsOrQuit() {
        host = new AppHost().phoneReady();
        // Location is turned off before start, so the check that runs when the activity starts
        // raises the dialog at once.
        host.setLocation(false);
        main = host.start();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(str(R.string.msg_need_location_for_ble), message(dialog));
        // The positive button must send the location source settings intent, which host.outside
        // records.
        button(dialog, DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertNotNull(outside(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        // Turning location on and then off again plays the provider change, which must raise the
        // same dialog again while the activity is running.
        host.setLocation(true);
        host.run();
        host.setLocation(false);
        host.run();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(str(R.string.msg_need_location_for_ble), message(dialog));
        // The negative button closes the activity.
        button(dialog, DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothTab_listsAdvertisingSensorOnce_thenShowsResultAfterTimeout() {
        SensorStub sensor = new SensorStub(MAC);
        host = new AppHost().phoneReady();
        main = host.start();
        host.selectTab(main, 1);

        // A second advertisement from the same address must not add a second row.
        sensor.advertise();
        sensor.advertise();
        host.run();
        ViewGroup scanned = main.findViewById(R.id.ll_scanned_device_list_container);
        assertEquals(1, scanned.getChildCount());
        assertEquals(SensorStub.NAME, text(scanned.getChildAt(0), R.id.tv_device_name));
        assertEquals(MAC, text(scanned.getChildAt(0), R.id.tv_device_address));
        assertEquals(str(R.string.msg_search_device), text(main, R.id.tv_connect_msg));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pb_loading).getVisibility());

        // When SCAN_PERIOD runs out, the message is cleared, the spinner hides and the device
        // image turns to error, but the row already found stays listed.
        host.advance(BleConstants.SCAN_PERIOD);
        assertEquals("", text(main, R.id.tv_connect_msg));
        assertEquals(View.GONE, main.findViewById(R.id.pb_loading).getVisibility());
        assertEquals(R.drawable.img_device_error, iconRes(main.findViewById(R.id.iv_device)));
        assertEquals(1, scanned.getChildCount());
    }

    @Test
    public void bluetoothTab_withoutPermissionAndBluetoothOff_asksForBoth_thenScans() {
        SensorStub sensor = new SensorStub(MAC);
        // A bare AppHost without the location permission; Bluetooth is disabled before start so
        // the tab must ask for both.
        host = new AppHost();
        host.setLocation(true);
        BluetoothAdapter adapter = host.app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        main = host.start();
        host.selectTab(main, 1);

        // The permission request has to name fine location first, and the enable-Bluetooth intent
        // must have been sent.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        Intent enable = outside(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        assertNotNull(enable);

        // The user grants the permission and turns Bluetooth on: the scan runs and lists the sensor.
        host.shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer permission requests, so the grant is delivered by calling
        // onRequestPermissionsResult with the request's own code and permissions.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(adapter).setEnabled(true);
        // The enable intent's result comes back as RESULT_OK after the adapter is set on, so the
        // tab can start its scan.
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        host.run();
        // The sensor advertises only after the scan has restarted, so its row proves the scan
        // runs.
        sensor.advertise();
        host.run();
        ViewGroup scanned = main.findViewById(R.id.ll_scanned_device_list_container);
        assertEquals(1, scanned.getChildCount());
        assertEquals(MAC, text(scanned.getChildAt(0), R.id.tv_device_address));
    }

    @Test
    public void bluetoothTab_locationDeniedForGood_settingsButtonOpensTheAppSettings() {
        host = new AppHost();
        host.setLocation(true);
        main = host.start();
        host.selectTab(main, 1);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // A denial delivered the same way brings up the dialog that sends the user to the app
        // settings.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.location_permission_setting_msg), message(dialog));
        button(dialog, DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = outside(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertNotNull(settings);
        // The settings intent must target this app's package through a package: data URI.
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
    }

    @Test
    public void pair_tapSensorAndUser_connectsAndListsUnderUserName_noFreeUserShowsInfo() {
        SensorStub sensor = new SensorStub(MAC);
        SensorStub other = new SensorStub(MAC2);
        host = new AppHost().phoneReady();
        main = host.start();
        host.selectTab(main, 1);
        sensor.advertise();
        host.run();
        ViewGroup scanned = main.findViewById(R.id.ll_scanned_device_list_container);
        ViewGroup connected = main.findViewById(R.id.ll_connected_device_list_container);

        // Tapping the scanned row opens the user picker dialog.
        scanned.getChildAt(0).performClick();
        host.run();
        RecyclerView users = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // The picker's RecyclerView creates its item views only once measured and laid out, so
        // layout runs before its children are counted.
        layout(users);
        assertEquals(1, users.getChildCount());
        assertEquals(str(R.string.default_user), text(users.getChildAt(0), R.id.tv_device_name));
        users.getChildAt(0).performClick();
        host.run();

        assertEquals(str(R.string.default_user), repo.getUserBleDevice(MAC).getUserName());
        assertTrue(sensor.isConnected());
        // Once paired, the sensor's row moves from the scanned list to the connected list under
        // the user's name.
        assertEquals(0, scanned.getChildCount());
        assertEquals(1, connected.getChildCount());
        assertEquals(str(R.string.default_user), text(connected.getChildAt(0), R.id.tv_device_name));
        assertEquals(MAC, text(connected.getChildAt(0), R.id.tv_device_address));

        // A second sensor, but the only user already has one: an info dialog instead of the picker.
        other.advertise();
        // The second sensor shows up in the scanned list, but tapping it finds no user without a
        // sensor.
        host.run();
        assertEquals(1, scanned.getChildCount());
        scanned.getChildAt(0).performClick();
        host.run();
        assertEquals(str(R.string.popup_msg_no_user_to_connect), message(ShadowDialog.getLatestDialog()));
        assertFalse(other.isConnected());
    }

    @Test
    public void pair_sensorGoneBeforeTheTap_failedConnectReleasesItsGatt() {
        SensorStub sensor = new SensorStub(MAC);
        host = new AppHost().phoneReady();
        main = host.start();
        host.selectTab(main, 1);
        sensor.advertise();
        host.run();
        // The sensor drops after being listed but before the tap, so the connect started by
        // picking a user cannot succeed.
        sensor.drop();
        ((ViewGroup) main.findViewById(R.id.ll_scanned_device_list_container)).getChildAt(0).performClick();
        host.run();
        RecyclerView users = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        layout(users);
        users.getChildAt(0).performClick();
        // After 30 s of looper time the connect attempt has failed and its callback has run.
        host.advance(30000); // Android gives up on the connection

        BluetoothDevice device = host.app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Exactly one GATT was opened for the address, and the failure path must have closed it.
        assertEquals(1, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
    }

    @Test
    public void connectedList_refreshDropsEveryStaleSensorAndRow() {
        SensorStub[] sensors = {new SensorStub(MAC), new SensorStub(MAC2), new SensorStub(MAC3)};
        host = new AppHost().phoneReady();
        // Three users, each with its own advertising sensor, so all three connect during the 2100
        // ms advance.
        AppHost.addUser("Ann", MAC);
        AppHost.addUser("Ben", MAC2);
        AppHost.addUser("Cid", MAC3);
        for (SensorStub sensor : sensors) sensor.advertise();
        main = host.start();
        host.advance(100 + 2000);
        host.selectTab(main, 1);
        ViewGroup connected = main.findViewById(R.id.ll_connected_device_list_container);
        assertEquals(3, connected.getChildCount());
        List<String> order = new ArrayList<>();
        // Addresses are taken in the order of BaseApplication.mBluetoothGattList, so the deletions
        // below follow that list.
        for (BluetoothGatt gatt : BaseApplication.mBluetoothGattList) order.add(gatt.getDevice().getAddress());

        // The first two sensors' users are gone: each refresh of the tab drops what it finds stale.
        repo.delete(repo.getUserBleDevice(order.get(0)).getId());
        repo.delete(repo.getUserBleDevice(order.get(1)).getId());
        // After one refresh the GATT list is down to one link; the rows are checked only after a
        // second refresh.
        reselectBluetoothTab();
        assertEquals(1, BaseApplication.mBluetoothGattList.size());
        reselectBluetoothTab();
        assertEquals(1, connected.getChildCount());
        assertEquals(order.get(2), text(connected.getChildAt(0), R.id.tv_device_address));

        repo.delete(repo.getUserBleDevice(order.get(2)).getId());
        // The same two steps for the last user: one refresh empties the GATT list, the next
        // empties the rows.
        reselectBluetoothTab();
        assertTrue(BaseApplication.mBluetoothGattList.isEmpty());
        reselectBluetoothTab();
        assertEquals(0, connected.getChildCount());
    }

    @Test
    public void disconnect_confirmOnConnectedSensor_dropsLinkAndAddressAndScansAgain() {
        SensorStub sensor = new SensorStub(MAC);
        host = new AppHost().phoneReady();
        main = host.start();
        // Stores MAC on the default user before the sensor advertises, so the service's scan
        // connects to it.
        pairFirstUser(MAC);
        sensor.advertise();
        host.advance(100 + 2000);
        assertTrue(sensor.isConnected());
        host.selectTab(main, 1);
        host.advance(BleConstants.SCAN_PERIOD); // the tab's own scan times out
        ViewGroup connected = main.findViewById(R.id.ll_connected_device_list_container);
        ViewGroup scanned = main.findViewById(R.id.ll_scanned_device_list_container);
        assertEquals(1, connected.getChildCount());

        // Tapping the connected row asks for confirmation, naming the user in the message.
        connected.getChildAt(0).performClick();
        host.run();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.default_user) + " " + str(R.string.popup_msg_request_disconnect), message(confirm));
        button(confirm, DialogInterface.BUTTON_POSITIVE).performClick();
        // 1000 ms covers the disconnect and the restart of the tab's scan.
        host.advance(1000);

        assertFalse(sensor.isConnected());
        // The user stays, but the address is cleared: nothing is found under MAC any more and the
        // first user's address is null.
        assertNull(repo.getUserBleDevice(MAC));
        assertNull(repo.getUserBleDeviceList().get(0).getMacAddress());
        assertEquals(0, connected.getChildCount());
        assertEquals(str(R.string.msg_search_device), text(main, R.id.tv_connect_msg));
        assertEquals("the restarted scan lists the sensor again", 1, scanned.getChildCount());
        assertEquals(MAC, text(scanned.getChildAt(0), R.id.tv_device_address));
    }

    @Test
    public void autoReconnect_savedSensorConnectsOnScanAndAgainOnRescanAfterDrop() {
        SensorStub sensor = new SensorStub(MAC);
        host = new AppHost().phoneReady();
        // The user and address are written to the database before start, so the service sees a
        // saved sensor from its first scan.
        UserBleDeviceInfo user = new UserBleDeviceInfo();
        user.setUserName("Mia");
        user.setMacAddress(MAC);
        repo.insert(user);
        sensor.advertise();
        main = host.start();
        host.advance(100 + 2000);
        assertTrue(sensor.isConnected());
        assertEquals(R.drawable.tg_a_4_bluetooth, iconRes(main.findViewById(R.id.iv_bt_status)));
        host.selectTab(main, 1);
        host.advance(BleConstants.SCAN_PERIOD); // the Bluetooth tab's scan times out: nothing scans any more
        // With no scan callbacks left, a reconnect after the drop has to come from a scan started
        // by the drop itself.
        assertTrue(scanner().getScanCallbacks().isEmpty());

        sensor.drop();
        host.run();
        assertEquals(R.drawable.tg_n_4_bluetooth, iconRes(main.findViewById(R.id.iv_bt_status)));
        sensor.restore();
        host.advance(500); // rescanned (Bluetooth tab at once, BleService after 500 ms): seen again
        host.advance(100 + 2000);
        assertTrue(sensor.isConnected());
        assertEquals(R.drawable.tg_a_4_bluetooth, iconRes(main.findViewById(R.id.iv_bt_status)));
        // The reconnect keeps the user's stored address unchanged.
        assertEquals(MAC, repo.getUserBleDeviceList().get(0).getMacAddress());
    }

    // ------------------------------------------------------------------ helpers

    private org.robolectric.shadows.ShadowBluetoothLeScanner scanner() {
        // Shadow of the adapter's LE scanner, used to read active scans and scan callbacks.
        return shadowOf(host.app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
    }

    private void reselectBluetoothTab() {
        // Switching to tab 0 and back to tab 1 makes the Bluetooth tab refresh its lists again.
        host.selectTab(main, 0);
        host.selectTab(main, 1);
    }

    private Intent outside(String action) {
        // Returns the first recorded outgoing intent with that action, or null when none was sent.
        for (Intent intent : host.outside) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    private static void layout(View view) {
        // Exact 720 px width and at most 1280 px height, then a layout at the measured height, so
        // the view creates and places its children.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 720, view.getMeasuredHeight());
    }

    private String str(int id) {
        return host.app.getString(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View button(Dialog dialog, int which) {
        // Only dialogs built as support AlertDialogs expose their buttons this way; any other kind
        // fails the cast.
        return ((android.support.v7.app.AlertDialog) dialog).getButton(which);
    }
}
