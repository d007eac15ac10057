/*
 * Opens the SQLite file akoiHeart.db at schema version 1 and, only when that file is first
 * created, builds its single device table from the SQL that UserBleDeviceRepo supplies.
 */
package com.veldafen.akoiheart.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veldafen.akoiheart.BaseApplication;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = DBHelper.class.getSimpleName();

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "akoiHeart.db";

    public DBHelper(Context context) {
        // The context argument is not used; the helper is always bound to BaseApplication.context.
        super(BaseApplication.context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file does not yet exist, so schema changes here do not
        // reach installs that already have the file.
        db.execSQL(UserBleDeviceRepo.createTable());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
