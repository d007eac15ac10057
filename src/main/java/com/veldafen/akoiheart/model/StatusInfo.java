/*
 * Keeps the latest 20-byte status packet from a device together with its MAC address and reads
 * fixed fields from it. Version, status and the three times are single signed bytes, while pulse,
 * motion variation and battery are two-byte values with the high byte first. setBytePacket fills
 * the buffer that every getter reads.
 */
package com.veldafen.akoiheart.model;

import android.util.Log;

import com.veldafen.akoiheart.BaseApplication;
import com.veldafen.akoiheart.utils.MyLog;

import java.util.Arrays;

public class StatusInfo {

    private String macAddress;

    /**
     * Fixed at 20 bytes. A shorter packet overwrites only its own length, so later bytes keep the
     * previous packet's values unless clearBytePacket ran first.
     */
    private byte mBytePacket[] = new byte[20];

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void clearBytePacket(){
        for(int i=0; i<mBytePacket.length; i++){
            mBytePacket[i] = 0;
        }
    }


    public void setBytePacket(String macAddress, byte[] bytePacket){
        this.macAddress = macAddress;

        // A packet longer than 20 bytes stops the copy with an index exception, which is caught
        // and logged. The first 20 bytes are kept and the MyLog line is skipped.
        try {
            for (int i = 0; i < bytePacket.length; i++) {
                mBytePacket[i] = bytePacket[i];
            }
            MyLog.log("ContentValues", "\n\nonDataChangedListener StatusInfo data\n " + BaseApplication.bytesToHex(mBytePacket));
        }catch (Exception e){
            Log.e("StatusInfo", "Exception " + e.toString());
        }
    }

    @Override
    public String toString() {
        return "StatusInfo{" +
                "macAddress='" + macAddress + '\'' +
                ", mBytePacket=" + Arrays.toString(mBytePacket) +
                '}';
    }

    // program version
    public int getProgramVersion(){
        return mBytePacket[0];
    }

    // user status
    public int getStatus(){
        return mBytePacket[3];
    }

    // sensing time
    public int getSensing(){
        return mBytePacket[4];
    }

    // alarm time
    public int getAlarm(){
        return mBytePacket[5];
    }

    // informing time
    public int getInform(){
        return mBytePacket[6];
    }

    // pulse data
    public int getPulse(){
        // The high byte stays signed and the low byte is made unsigned. For example, 0x01, 0xF4
        // gives 1*256 + (-12+256) = 500.
        return mBytePacket[7] * 256 + ((mBytePacket[8]<0)?mBytePacket[8]+256: mBytePacket[8]);
    }

    // xyz_variation data
    public int getXyzVar(){
        return mBytePacket[9] * 256 + ((mBytePacket[10]<0)?mBytePacket[10]+256: mBytePacket[10]);
    }

    // battery data
    public int getBattery(){
        return mBytePacket[11] * 256 + ((mBytePacket[12]<0)?mBytePacket[12]+256: mBytePacket[12]);
    }
}
