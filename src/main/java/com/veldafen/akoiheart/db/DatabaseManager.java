/*
 * initializeInstance must run before getInstance, which throws until then. Calling it again
 * replaces the manager with a fresh one whose count is zero. openDatabase raises the count and
 * fetches a writable database from the helper on the first open, or whenever the held one is
 * missing or closed. closeDatabase lowers the count and closes the held database once the count
 * reaches zero.
 */
package com.veldafen.akoiheart.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one database among its users. Opening and closing are counted, so the database closes
 * only when the last user closes it.
 */
public class DatabaseManager {

    private static DatabaseManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;

    private int mOpenCounter;
    private SQLiteDatabase mDatabase;

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        instance = new DatabaseManager();
        mDatabaseHelper = helper;
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1 || mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        // The count stops at zero, so an extra close leaves it at 0 rather than going negative.
        if (mOpenCounter > 0) mOpenCounter--;
        if (mOpenCounter == 0 && mDatabase != null) {
            mDatabase.close();
        }
    }
}
