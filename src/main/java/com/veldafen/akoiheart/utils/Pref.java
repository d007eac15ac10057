package com.veldafen.akoiheart.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings. Every instance reads and writes the same preference file, so a value put by
 * one screen or by BleService is read by the others.
 */
public class Pref {

    private static final String PREF_NAME = "akoi_heart_pref";

    private final SharedPreferences mPreferences;

    public Pref(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static Pref getMyPreferenceManager(Context context) {
        return new Pref(context);
    }

    public int getValue(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public boolean getValue(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public String getValue(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void put(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public void put(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
