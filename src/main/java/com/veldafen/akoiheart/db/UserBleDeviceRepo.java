/*
 * Reads and writes rows of the ble_device_info table and maps each row to a UserBleDeviceInfo
 * built from id, state, device_name, mac_address, firmware_version and user_name in that order.
 * Every method gets its database from DatabaseManager.openDatabase and calls closeDatabase before
 * returning, so each call is one open/close round. updateDisconnect chains two of these rounds: a
 * lookup by MAC address, then an update by the id that lookup returned. The read methods catch any
 * exception while mapping rows and return what they had so far: null for a single row, a possibly
 * partial list for many.
 */
package com.veldafen.akoiheart.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veldafen.akoiheart.ble.BleConstants;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;
import com.veldafen.akoiheart.utils.MyLog;

import java.util.ArrayList;

public class UserBleDeviceRepo {

    private static final String TAG = UserBleDeviceRepo.class.getSimpleName();

    /**
     * The id column is left out of the values so AUTOINCREMENT assigns it; SQLiteDatabase.insert
     * returns that new row id, or -1 when the insert fails.
     */
    public long insert(UserBleDeviceInfo device) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("state", device.getState());
        values.put("device_name", device.getDeviceName());
        values.put("mac_address", device.getMacAddress());
        values.put("firmware_version", device.getFirmwareVersion());
        values.put("user_name", device.getUserName());
        long id = db.insert("ble_device_info", null, values);
        // Stores the new id on the caller's object so later update or delete calls on it can
        // target the row; a failed insert leaves -1 there.
        device.setId(id);
        // Logged after setId so the line shows the assigned id.
        MyLog.log(TAG, "insert log: " + device.toString());
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Overwrites all five data columns of the row whose id equals device.getId() and returns true
     * only if a row changed; an id of -1 or 0 matches no row and gives false.
     */
    public boolean update(UserBleDeviceInfo device) {
        boolean ret = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("state", device.getState());
        values.put("device_name", device.getDeviceName());
        values.put("mac_address", device.getMacAddress());
        values.put("firmware_version", device.getFirmwareVersion());
        values.put("user_name", device.getUserName());
        // The id is a long, so concatenating it cannot break the SQL text and no bound argument is
        // needed.
        if (db.update("ble_device_info", values, "id=" + device.getId(), null) != 0) {
            ret = true;
        }
        DatabaseManager.getInstance().closeDatabase();
        return ret;
    }

    /**
     * Returns false when no row has this MAC address; otherwise the stored state becomes
     * STATE_DISCONNECTED and the result is that of update.
     */
    public boolean updateDisconnect(String mac) {
        UserBleDeviceInfo tmp = getUserBleDevice(mac);
        if (tmp != null) {
            tmp.setState(BleConstants.STATE_DISCONNECTED);
            // The lookup and this write each open and close the database on their own, so the row
            // can change between them.
            return update(tmp);
        } else {
            return false;
        }

    }

    /**
     * Deleting an id with no row does nothing, and the count of removed rows is not reported.
     */
    public void delete(long id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String where = "id" + "=" + id;
        db.delete("ble_device_info", where, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns null both when no row has this id and when reading the row throws.
     */
    public UserBleDeviceInfo getUserBleDevice(long id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = " SELECT *  FROM ble_device_info WHERE "
                + "id" + "=" + id;
        Cursor cur = db.rawQuery(sql, null);
        UserBleDeviceInfo device = null;
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    // getColumnIndex returns -1 for a missing column, which makes the getter
                    // throw; the catch below then leaves device null.
                    device = new UserBleDeviceInfo(cur.getLong(cur.getColumnIndex("id")),
                            cur.getInt(cur.getColumnIndex("state")),
                            cur.getString(cur.getColumnIndex("device_name")),
                            cur.getString(cur.getColumnIndex("mac_address")),
                            cur.getString(cur.getColumnIndex("firmware_version")),
                            cur.getString(cur.getColumnIndex("user_name"))
                    );
                }
            }
        } catch (Exception e) {

        } finally {
            // Runs on every path, so the cursor and the database round are closed even after an
            // exception.
            if (cur != null) {
                cur.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return device;
    }

    /**
     * createTable puts no unique constraint on mac_address, so when several rows share an address
     * only the first returned row is mapped.
     */
    public UserBleDeviceInfo getUserBleDevice(String mac) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = " SELECT *  FROM ble_device_info WHERE "
                + "mac_address" + "=?";
        // bound as text, so a null address matches a stored literal "null"
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(mac)});
        UserBleDeviceInfo device = null;
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    device = new UserBleDeviceInfo(cur.getLong(cur.getColumnIndex("id")),
                            cur.getInt(cur.getColumnIndex("state")),
                            cur.getString(cur.getColumnIndex("device_name")),
                            cur.getString(cur.getColumnIndex("mac_address")),
                            cur.getString(cur.getColumnIndex("firmware_version")),
                            cur.getString(cur.getColumnIndex("user_name"))
                    );
                }
            }
        } catch (Exception e) {

        } finally {
            if (cur != null) {
                cur.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return device;
    }


    /**
     * There is no ORDER BY, so rows come back in whatever order SQLite returns them; an empty
     * table yields an empty list, never null.
     */
    public ArrayList<UserBleDeviceInfo> getUserBleDeviceList() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = " SELECT *  FROM ble_device_info";
        Cursor cur = db.rawQuery(sql, null);
        ArrayList<UserBleDeviceInfo> devices = new ArrayList<UserBleDeviceInfo>();
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        UserBleDeviceInfo device = new UserBleDeviceInfo(cur.getLong(cur.getColumnIndex("id")),
                                cur.getInt(cur.getColumnIndex("state")),
                                cur.getString(cur.getColumnIndex("device_name")),
                                cur.getString(cur.getColumnIndex("mac_address")),
                                cur.getString(cur.getColumnIndex("firmware_version")),
                                cur.getString(cur.getColumnIndex("user_name"))
                        );
                        // A row added here stays in the list even if a later row throws, since the
                        // catch keeps the list.
                        devices.add(device);
                    } while (cur.moveToNext());
                }
            }
        } catch (Exception e) {

        } finally {
            if (cur != null) {
                cur.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }

        return devices;
    }


    /**
     * Same full-table read as getUserBleDeviceList, but rows are filtered in Java after mapping
     * rather than in the SQL.
     */
    public ArrayList<UserBleDeviceInfo> getMatchingUserBleDeviceList() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = " SELECT *  FROM ble_device_info";
        Cursor cur = db.rawQuery(sql, null);
        ArrayList<UserBleDeviceInfo> devices = new ArrayList<UserBleDeviceInfo>();
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        UserBleDeviceInfo device = new UserBleDeviceInfo(cur.getLong(cur.getColumnIndex("id")),
                                cur.getInt(cur.getColumnIndex("state")),
                                cur.getString(cur.getColumnIndex("device_name")),
                                cur.getString(cur.getColumnIndex("mac_address")),
                                cur.getString(cur.getColumnIndex("firmware_version")),
                                cur.getString(cur.getColumnIndex("user_name"))
                        );
                        // Drops only rows whose state equals STATE_CONNECTING; every other state,
                        // including disconnected, is kept.
                        if (device.getState() != BleConstants.STATE_CONNECTING) {
                            devices.add(device);
                        }


                    } while (cur.moveToNext());
                }
            }
        } catch (Exception e) {

        } finally {
            if (cur != null) {
                cur.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }

        return devices;
    }

    /**
     * Same full-table read, keeping only rows that have a usable MAC address.
     */
    public ArrayList<UserBleDeviceInfo> getUserBleDeviceMatchedList() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = " SELECT *  FROM ble_device_info";
        Cursor cur = db.rawQuery(sql, null);
        ArrayList<UserBleDeviceInfo> devices = new ArrayList<UserBleDeviceInfo>();
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        UserBleDeviceInfo device = new UserBleDeviceInfo(cur.getLong(cur.getColumnIndex("id")),
                                cur.getInt(cur.getColumnIndex("state")),
                                cur.getString(cur.getColumnIndex("device_name")),
                                cur.getString(cur.getColumnIndex("mac_address")),
                                cur.getString(cur.getColumnIndex("firmware_version")),
                                cur.getString(cur.getColumnIndex("user_name"))
                        );
                        // Both null and empty addresses are skipped: a row stored with mac_address
                        // "" or NULL is left out, while "AB" would be kept.
                        if (device.getMacAddress() != null && device.getMacAddress().length() > 0) {
                            devices.add(device);
                        }


                    } while (cur.moveToNext());
                }
            }
        } catch (Exception e) {

        } finally {
            if (cur != null) {
                cur.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }

        return devices;
    }


    /**
     * Static so DBHelper.onCreate can get the schema without an instance; IF NOT EXISTS makes
     * running it against an existing table harmless.
     */
    public static String createTable() {
        // The column names here must match the keys used in the ContentValues and getColumnIndex
        // calls above, or reads fall into the catch and writes fail.
        String sql = "CREATE TABLE IF NOT EXISTS ble_device_info (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "state INTEGER,"
                + "device_name TEXT,"
                + "mac_address TEXT,"
                + "firmware_version TEXT,"
                + "user_name TEXT)";
        return sql;
    }


}
