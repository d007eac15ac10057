/*
 * Callback contract BleBroadcastReceiver uses to report connection states and data arrival.
 */
package com.veldafen.akoiheart.ble;

public interface BleDataListener {
    void onConnectListener(String macAddress, int status);
    void onDataReceiveListener();
}
