/*
 * Stand-in for the AKOI_HEART sensor (a device), for the host (Robolectric) only: one sensor at a
 * given MAC address, played on Robolectric's Bluetooth shadows (SDK 35, Robolectric 4.18.1). It
 * advertises the name AKOI_HEART, accepts the app's connectGatt, offers BleConstants.DEVICE_SERVICE
 * with the data (notify) and write characteristics, answers the packets the app writes and sends
 * 20-byte status packets in StatusInfo's layout. It is not compiled into the app.
 *
 * How it hooks in (all public Robolectric API, plus two private collections read by reflection):
 *  - scan:     ShadowBluetoothLeScanner.addScanResult queues the advertisement for every later
 *              startScan; running scans (getActiveScans) get onScanResult directly, through
 *              their own ScanFilters (the app filters on the device name AKOI_HEART).
 *  - connect:  ShadowBluetoothDevice.setGattConnectionInterceptor is called inside connectGatt; the
 *              sensor then wraps the app's BluetoothGattCallback (ShadowBluetoothGatt
 *              .setGattCallback) in a forwarding callback, so that it sees every write
 *              (ShadowBluetoothGatt.writeCharacteristic ends in callback.onCharacteristicWrite),
 *              the descriptor write that turns notifications on, and every connection change,
 *              including the app's own gatt.disconnect(). Every callback is passed on unchanged.
 *  - connected list: ShadowBluetoothManager.addDevice(GATT, STATE_CONNECTED, device); the entry is
 *              removed again (private static list "bleDevices") when the link goes down.
 *  - status:   ch.setValue(bytes), then callback.onCharacteristicChanged(gatt, ch, bytes), whose
 *              default implementation calls the 2-argument overload that BleService implements.
 *
 * The app casts BluetoothManager.getConnectedDevices(...) to ArrayList (BaseActivity.isConnected,
 * BleService.isConnected), but Robolectric's ShadowBluetoothManager returns an ImmutableList, so
 * isConnected is always false (the ClassCastException is caught). Tests that need isConnected must
 * also install {@link ConnectedDevicesShadow}, e.g.
 * {@code @Config(shadows = SensorStub.ConnectedDevicesShadow.class)} or, for every test,
 * {@code shadows=com.veldafen.akoiheart.stubs.SensorStub$ConnectedDevicesShadow} in
 * robolectric.properties.
 *
 * Timing: like a real radio, the sensor answers later, on the main looper: the connection, the
 * first status packet after notifications are turned on and the answer to each written packet are
 * posted there, so a test idles the main looper (shadowOf(Looper.getMainLooper()).idle(), or
 * idleFor(...) for the app's own delays: connect 100 ms after a scan hit, service discovery
 * 2000 ms after connecting, rescan 500 ms after a drop). The setters send their status packet at
 * once (when connected and notifications are on); the app's broadcasts still need an idle.
 */
package com.veldafen.akoiheart.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.veldafen.akoiheart.ble.BleConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SensorStub {

    /** The advertised name; equals the app's R.string.device_name and its scan filter. */
    public static final String NAME = "AKOI_HEART";
    /** Status packet length, as StatusInfo holds it. */
    private static final int PACKET_LENGTH = 20;
    /** GATT_ERROR, what Android reports when a direct connection times out. */
    private static final int GATT_ERROR = 133;
    /** How long a connection attempt to a sensor that is away or off takes to fail. */
    private static final long CONNECT_TIMEOUT_MS = 30000;

    private final String address;
    private final BluetoothManager manager;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScanResult advertisement;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> writtenPackets = new ArrayList<>();

    /** In range and powered on: advertises while not connected, accepts connections. */
    private boolean present;
    private BluetoothGatt gatt;                 // the connected GATT, or null
    private BluetoothGattCharacteristic dataCh; // DEVICE_DATA_CHARACTERISTIC of that GATT
    private boolean notifying;                  // the app wrote ENABLE_NOTIFICATION to the CCCD

    private int version = 110;
    private int sensingMask;
    private int alarmMask;
    private boolean charging;
    private int movement;
    private int battery = 705;

    /**
     * Sets the sensor up at {@code macAddress} (upper-cased, as Android spells addresses) on the
     * application's Bluetooth adapter, and turns that adapter on (the app's scanner needs it on
     * when BleScan first asks for it). It does not advertise yet: call {@link #advertise()}.
     */
    public SensorStub(String macAddress) {
        address = macAddress.toUpperCase(java.util.Locale.ROOT);
        Context app = RuntimeEnvironment.getApplication();
        manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        device = adapter.getRemoteDevice(address); // the adapter shadow caches one object per address
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        shadowDevice.setGattConnectionInterceptor(this::onConnectGatt);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -55,
                SystemClock.elapsedRealtimeNanos());
    }

    // ------------------------------------------------------------------ for a run or a test

    /**
     * Switches the sensor on / brings it into range: it advertises to every scan already running
     * (synchronously) and to every scan started later, until a central connects. Also the way back
     * after {@link #drop()} or a power-off packet.
     */
    public void advertise() {
        present = true;
        if (gatt == null) {
            startAdvertising();
        }
    }

    /** Same as {@link #advertise()}; reads better after {@link #drop()}. */
    public void restore() {
        advertise();
    }

    /**
     * The sensor leaves range (or its battery dies): the connection, if any, is lost
     * (onConnectionStateChange DISCONNECTED, after it has left getConnectedDevices) and it stops
     * advertising until {@link #advertise()}. Runs the app's callback synchronously.
     */
    public void drop() {
        present = false;
        stopAdvertising();
        if (gatt != null) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address);
        }
    }

    /** Sends one status packet now, if connected with notifications on, as a real sensor would. */
    private void sendStatus() {
        if (gatt == null || dataCh == null || !notifying) {
            return;
        }
        byte[] packet = statusPacket();
        dataCh.setValue(packet);
        BluetoothGattCallback callback = ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
        callback.onCharacteristicChanged(gatt, dataCh, packet);
    }

    /** Battery reading as the sensor reports it (about 600..720; 705 = full, the default). */
    public void setBattery(int reading) {
        battery = reading;
        sendStatus();
    }

    /** Charging: inform byte 2 (the app shows the charging icon and the no-sensing notice). */
    public void setCharging(boolean on) {
        charging = on;
        sendStatus();
    }

    /** Movement (xyz variation) value, bytes 9..10; the app plots it while movement is sensed. */
    public void setMovement(int value) {
        movement = value;
        sendStatus();
    }

    /** Program version, byte 0 (default 110; the app treats below 105 and below 109 specially). */
    public void setVersion(int value) {
        version = value;
        sendStatus();
    }

    /**
     * Sets the sensing mask as if the sensor had been told so (1 movement, 2 rollover, 4 diaper),
     * e.g. to connect with sensing already on.
     */
    public void setSensingMask(int mask) {
        sensingMask = mask & 0xFF;
        alarmMask &= sensingMask;
        sendStatus();
    }

    /**
     * Raises alarm bits (1 movement, 2 rollover, 4 diaper) and sends the status packet. Like the
     * sensor, it only alarms on what it is sensing: bits outside the sensing mask are dropped, so
     * sensing must be on first (through the app, or {@link #setSensingMask}).
     */
    public void raiseAlarm(int mask) {
        alarmMask |= mask & sensingMask;
        sendStatus();
    }

    /** Clears all alarm bits and sends the status packet. */
    public void clearAlarm() {
        alarmMask = 0;
        sendStatus();
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** True once the app has written ENABLE_NOTIFICATION to the data characteristic's CCCD. */
    public boolean isNotifying() {
        return notifying;
    }

    public int getSensingMask() {
        return sensingMask;
    }

    /** Every packet the app wrote to DEVICE_WRITE_CHARACTERISTIC, oldest first (copies). */
    public List<byte[]> getWrittenPackets() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] p : writtenPackets) {
            copy.add(p.clone());
        }
        return copy;
    }

    /** The status packet the sensor would send now, in StatusInfo's layout (pulse stays 0). */
    private byte[] statusPacket() {
        byte[] b = new byte[PACKET_LENGTH];
        b[0] = (byte) version;
        b[3] = (byte) (sensingMask != 0 ? 1 : 0);
        b[4] = (byte) sensingMask;
        b[5] = (byte) alarmMask;
        b[6] = (byte) (charging ? 2 : 0);
        putShort(b, 9, movement);
        putShort(b, 11, battery);
        return b;
    }

    // ------------------------------------------------------------------ advertising

    /** Flags (LE general discoverable, no BR/EDR) and the complete local name (AD type 0x09). */
    private static byte[] advertisingData() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[3 + 2 + name.length];
        data[0] = 2;
        data[1] = 0x01;
        data[2] = 0x06;
        data[3] = (byte) (name.length + 1);
        data[4] = 0x09;
        System.arraycopy(name, 0, data, 5, name.length);
        return data;
    }

    private ShadowBluetoothLeScanner scanner() {
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        return leScanner == null ? null : (ShadowBluetoothLeScanner) Shadow.extract(leScanner);
    }

    private void startAdvertising() {
        ShadowBluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return; // adapter off
        }
        scanner.addScanResult(advertisement); // for every startScan from now on
        List<ScanCallback> told = new ArrayList<>();
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && !told.contains(callback) && matches(scan.scanFilters())
                    && scanner.getScanCallbacks().contains(callback)) { // still running
                told.add(callback);
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }
    }

    private boolean matches(Collection<ScanFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(advertisement)) {
                return true;
            }
        }
        return false;
    }

    /** Takes the advertisement out of the scanner's queue (the shadow has no remove method). */
    private void stopAdvertising() {
        ShadowBluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            Collection<ScanResult> queued = ReflectionHelpers.getField(scanner, "scanResults");
            queued.remove(advertisement);
        }
    }

    // ------------------------------------------------------------------ connection

    /** Called by ShadowBluetoothDevice inside the app's connectGatt, after the callback is set. */
    private void onConnectGatt(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        if (!present) {
            shadowGatt.setGattCallback(new SensorSide(newGatt, null, shadowGatt.getGattCallback()));
            // Nobody answers: Android gives up on a direct connection with GATT_ERROR.
            main.postDelayed(() -> {
                if (!shadowGatt.isClosed() && newGatt != gatt) {
                    shadowGatt.getGattCallback().onConnectionStateChange(newGatt, GATT_ERROR,
                            BluetoothProfile.STATE_DISCONNECTED);
                }
            }, CONNECT_TIMEOUT_MS);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(BleConstants.DEVICE_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(
                BleConstants.DEVICE_DATA_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(BleConstants.DESC_CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                BleConstants.DEVICE_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(data);
        service.addCharacteristic(write);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(data);
        shadowGatt.setGattCallback(new SensorSide(newGatt, data, shadowGatt.getGattCallback()));
        main.post(() -> {
            if (present && gatt == null && !shadowGatt.isClosed()) {
                shadowGatt.notifyConnection(address); // -> SensorSide.onConnectionStateChange
            }
        });
    }

    private void linkUp(BluetoothGatt g, BluetoothGattCharacteristic data) {
        gatt = g;
        dataCh = data;
        notifying = false;
        stopAdvertising();
        ShadowBluetoothManager shadowManager = Shadow.extract(manager);
        removeFromConnected();
        shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    }

    private void linkDown(BluetoothGatt g) {
        if (g != gatt) {
            return;
        }
        gatt = null;
        dataCh = null;
        notifying = false;
        removeFromConnected();
        if (present) {
            // Back to advertising, as a peripheral does once its central has gone.
            main.post(() -> {
                if (present && gatt == null) {
                    startAdvertising();
                }
            });
        }
    }

    /** Takes this device out of ShadowBluetoothManager's (static, private) device list. */
    private void removeFromConnected() {
        List<Object> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        devices.removeIf(entry -> device.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
    }

    // ------------------------------------------------------------------ packets from the app

    private void onPacket(byte[] p) {
        if (p.length == 6 && p[0] == '(' && p[1] == 'C' && p[2] == 'D' && p[5] == ')') {
            if (p[3] == 0x02) { // (CD 0x02 mask): select sensors; mask 0 = detect stop
                sensingMask = p[4] & 0xFF;
                alarmMask &= sensingMask;
            } else if (p[3] == 0x03 && p[4] == 0x08) { // BLE_PACKET_DEVICE_OFF: off, state lost
                sensingMask = 0;
                alarmMask = 0;
                drop();
                return;
            }
            // 0x03 0x04 find device (it beeps), 'w' 0x0D connected start, 0x01 detect start:
            // nothing to model but the answer.
        }
        // (ST) and everything else: answer with the status packet.
        sendStatus();
    }

    private static void putShort(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }

    /**
     * The app's BluetoothGattCallback as the sensor sees it: every call is forwarded unchanged to
     * the app's callback; connection changes, the notification switch and writes are also noted.
     */
    private final class SensorSide extends BluetoothGattCallback {
        private final BluetoothGatt own;
        private final BluetoothGattCharacteristic data; // null: the sensor never answered
        private final BluetoothGattCallback app;

        SensorSide(BluetoothGatt own, BluetoothGattCharacteristic data, BluetoothGattCallback app) {
            this.own = own;
            this.data = data;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && data != null) {
                linkUp(own, data);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkDown(own);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            if (own == gatt && d.getCharacteristic() == dataCh
                    && BleConstants.DESC_CLIENT_CONFIGURATION.equals(d.getUuid())) {
                byte[] v = d.getValue();
                boolean on = v != null && v.length > 0 && (v[0] & 0x01) != 0;
                if (on && !notifying) {
                    notifying = true;
                    main.post(SensorStub.this::sendStatus); // it starts streaming
                } else {
                    notifying = on;
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (own == gatt && BleConstants.DEVICE_WRITE_CHARACTERISTIC.equals(c.getUuid())
                    && c.getValue() != null) {
                final byte[] packet = c.getValue().clone();
                writtenPackets.add(packet);
                main.post(() -> {
                    if (own == gatt) {
                        onPacket(packet);
                    }
                });
            }
        }

        // The other callbacks BleService implements pass through; the newer overloads of these
        // reach them through BluetoothGattCallback's own defaults.

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }

    /**
     * Robolectric shadow for BluetoothManager that returns getConnectedDevices as an ArrayList,
     * because the app casts it to ArrayList; the stock shadow's ImmutableList makes that cast fail
     * and the app's isConnected(...) always false. Install with
     * {@code @Config(shadows = SensorStub.ConnectedDevicesShadow.class)}.
     */
    @Implements(BluetoothManager.class)
    public static class ConnectedDevicesShadow extends ShadowBluetoothManager {
        @Implementation
        protected List<BluetoothDevice> getConnectedDevices(int profile) {
            return new ArrayList<>(getDevicesMatchingConnectionStates(profile,
                    new int[] {BluetoothProfile.STATE_CONNECTED}));
        }
    }
}
