/*
 * Shared constants for the BLE code: the scan length, the connection-state codes, the broadcast
 * action and extra names, the GATT service and characteristic UUIDs, and the command packets
 * written to the device.
 */
package com.veldafen.akoiheart.ble;

import java.util.UUID;

public class BleConstants {
    /**
     * Milliseconds; BleScan posts its scan timeout this far after the start, so a scan flagged to
     * time out stops after 10 seconds.
     */
    public static final long SCAN_PERIOD = 10000;

    // Connection States;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_SCANNING = 3;
    /**
     * BleBroadcastReceiver does not pass this value; it sends its own timeout code instead.
     */
    public static final int STATE_SCAN_TIME_OUT = 4;
    public static final int DISCONNECT_TYPE_UNSTABLE = 0;
    public static final int DISCONNECT_TYPE_USER_INTENT = 1;
    public static final int DISCONNECT_TYPE_USER_INTENT_RECONNENCT = 2;

    /**
     * BleBroadcastReceiver matches these action strings with equals, so a sender must use these
     * exact constants.
     */
    public static final String ACTION_GATT_CONNECTED = "com.veldafen.akoiheart.ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.veldafen.akoiheart.ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_CONNECTING = "com.veldafen.akoiheart.ble.ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.veldafen.akoiheart.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.veldafen.akoiheart.ble.ACTION_DATA_AVAILABLE";
    public static final String ACTION_SCANNED_TIME_OUT = "com.veldafen.akoiheart.ble.ACTION_SCANNED_TIME_OUT";
    public static final String EXTRA_DATA = "com.veldafen.akoiheart.ble.EXTRA_DATA";



    // UUIDs for the device service and its characteristics.
    public static final UUID DEVICE_SERVICE = UUID.fromString("0000c62e-9910-0bac-5241-d8bda6932a2f");
    public static final UUID DEVICE_DATA_CHARACTERISTIC = UUID.fromString("00005991-b131-3396-014c-664c9867b917");
    public static final UUID DEVICE_WRITE_CHARACTERISTIC = UUID.fromString("00000d2e-1c03-aca1-ab48-a9b908bae79e");
    /**
     * The standard Bluetooth client characteristic configuration descriptor.
     */
    public static final UUID DESC_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Every packet shares the same first and last byte; the arrays are public and mutable, so they
     * must not be modified in place or every user sees the change.
     */
    public static final byte[] BLE_PACKET_GET_STATUS = new byte[]{0x28, 0x53, 0x54, 0x29}; //(ST)
    public static final byte[] BLE_PACKET_DETECT_START = new byte[]{0x28, 0x43, 0x44, 0x01, 0x01, 0x29}; //(CD0x01 0x01
    public static final byte[] BLE_PACKET_DETECT_STOP = new byte[]{0x28, 0x43, 0x44, 0x02, 0x00, 0x29}; //(CD0x02 0x00
    /**
     * Same bytes as BLE_PACKET_DETECT_STOP, so the device receives identical data for both.
     */
    public static final byte[] BLE_PACKET_SELECT_SENSOR_NONE = new byte[]{0x28, 0x43, 0x44, 0x02, 0x00, 0x29}; //(CD0x02 0x00
    /**
     * The sensor-selection packets differ only in their fifth byte, which runs 0x00 through 0x07
     * from NONE to ALL.
     */
    public static final byte[] BLE_PACKET_SELECT_SENSOR_MOVE = new byte[]{0x28, 0x43, 0x44, 0x02, 0x01, 0x29}; //(CD0x02 0x01
    public static final byte[] BLE_PACKET_SELECT_SENSOR_REVERSE = new byte[]{0x28, 0x43, 0x44, 0x02, 0x02, 0x29}; //(CD0x02 0x02
    public static final byte[] BLE_PACKET_SELECT_SENSOR_MOVE_REVERSE = new byte[]{0x28, 0x43, 0x44, 0x02, 0x03, 0x29}; //(CD0x02 0x03
    public static final byte[] BLE_PACKET_SELECT_SENSOR_PEE = new byte[]{0x28, 0x43, 0x44, 0x02, 0x04, 0x29}; //(CD0x02 0x04
    public static final byte[] BLE_PACKET_SELECT_SENSOR_MOVE_PEE = new byte[]{0x28, 0x43, 0x44, 0x02, 0x05, 0x29}; //(CD0x02 0x05
    public static final byte[] BLE_PACKET_SELECT_SENSOR_REVERSE_PEE = new byte[]{0x28, 0x43, 0x44, 0x02, 0x06, 0x29}; //(CD0x02 0x06
    public static final byte[] BLE_PACKET_SELECT_SENSOR_ALL = new byte[]{0x28, 0x43, 0x44, 0x02, 0x07, 0x29}; //(CD0x02 0x07
    public static final byte[] BLE_PACKET_FIND_DEVICE = new byte[]{0x28, 0x43, 0x44, 0x03, 0x04, 0x29}; //(CD0x03 0x04
    public static final byte[] BLE_PACKET_DEVICE_OFF = new byte[]{0x28, 0x43, 0x44, 0x03, 0x08, 0x29}; //(CD0x03 0x08
    public static final byte[] BLE_PACKET_CONNECTED_START = new byte[]{0x28, 0x43, 0x44, 0x77, 0x0D, 0x29}; //(CDw0x0D


}
