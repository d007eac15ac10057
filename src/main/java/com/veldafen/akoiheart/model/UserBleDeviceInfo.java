/*
 * Serializable record of one BLE device entry: id, state, device name, MAC address, firmware
 * version and user name. It also has a string constant naming a table and one key per field. The
 * constructors and setters store values as given without checks, and toString lists every field.
 */
package com.veldafen.akoiheart.model;

import java.io.Serializable;

public class UserBleDeviceInfo implements Serializable{
    /**
     * Each key string is the snake-case form of a field name, so keep the keys in step if a field
     * is added or renamed.
     */
    public static final String TABLE = "ble_device_info",
            KEY_ID = "id",
            KEY_STATE ="state",
            KEY_DEVICE_NAME="device_name",
            KEY_MAC_ADDRESS="mac_address",
            KEY_FIRMWARE_VERSION="firmware_version",
            KEY_USER_NAME="user_name";


    private long id;
    private int state;
    private String deviceName;
    private String macAddress;
    private String firmwareVersion;
    private String userName;

    /**
     * Leaves every field at its default, meaning id 0, state 0 and null strings, to be filled
     * through the setters.
     */
    public UserBleDeviceInfo(){
        
    }

    public UserBleDeviceInfo(long id, int state, String deviceName, String macAddress, String firmwareVersion, String userName) {
        this.id = id;
        this.state = state;
        this.deviceName = deviceName;
        this.macAddress = macAddress;
        this.firmwareVersion = firmwareVersion;
        this.userName=userName;
    }

    @Override
    public String toString() {
        return "UserBleDeviceInfo{" +
                "id=" + id +
                ", state=" + state +
                ", deviceName='" + deviceName + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }

    /**
     * Same as the full constructor but without an id, which stays 0 until setId is called.
     */
    public UserBleDeviceInfo(int state, String deviceName, String macAddress, String firmwareVersion, String userName) {
        this.state = state;
        this.deviceName = deviceName;
        this.macAddress = macAddress;
        this.firmwareVersion = firmwareVersion;
        this.userName=userName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
