/*
 * Shares one database connection across the app by counting its users. Each openDatabase raises
 * the count and each closeDatabase lowers it; the connection is built when the count goes from 0
 * to 1 and closed when it returns to 0. initializeInstance must run before getInstance, and the
 * helper it records is the one every later connection is built from.
 */
package com.obbetia.connect.healthmanager.data.dbmanager;

import android.database.Cursor;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared database connection for the whole app. Every openDatabase() is paired with a
 * closeDatabase(); the connection is closed when the last user releases it.
 */
public class DatabaseManager {

    private static DatabaseManager instance;
    public static DatabaseHelper mDatabaseHelper;

    private final AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase mDatabase;

    /**
     * Only the first call records a helper; later calls, even with another helper, change nothing.
     */
    public static synchronized void initializeInstance(DatabaseHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Example: open, open, close leaves the count at 1 and the connection open. The next close
        // reaches 0 and closes it, and a later open builds a new wrapper.
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = new SQLiteDatabase(mDatabaseHelper.getWritableDatabase());
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    /**
     * The date the installed database starts from: the creation time of its release row, in the
     * pattern of SyncHistory.StartTime (UTC). Empty when it cannot be read.
     */
    public static String getLastDBSyncDate(String tag, Logger log) {
        String lastSyncDate = "";
        SQLiteDatabase db = getInstance().openDatabase();
        try (Cursor cursor = db.rawQuery(
                "Select CreatedDate from ReleaseVersionMasterTable ORDER BY ID LIMIT 1", null)) {
            // No row, or a null CreatedDate, leaves the empty string; a query error is logged and
            // also yields it.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                lastSyncDate = cursor.getString(0);
            }
        } catch (Exception e) {
            log.error(tag + " getLastDBSyncDate - ", e);
        } finally {
            // Runs on success and on failure, so this method's own open never leaves the count
            // raised.
            getInstance().closeDatabase();
        }
        return lastSyncDate;
    }
}
