/*
 * Holds one breath-count reading paired with a long time value. The constructor sets both, the
 * setters can replace them, and neither is checked.
 */
package com.veldafen.akoiheart.model;

public class BreathInfo {
    private long dateTime;

    public BreathInfo(long dateTime, int breathCount) {
        this.dateTime = dateTime;

        this.breathCount = breathCount;
    }

    private int breathCount;

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public int getBreathCount() {
        return breathCount;
    }

    public void setBreathCount(int breathCount) {
        this.breathCount = breathCount;
    }
}
