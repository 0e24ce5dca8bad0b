/*
 * Opens the app's SQLite database through SQLiteOpenHelper and builds its tables on first open by
 * running the schema asset statement by statement. getInstance hands out one shared helper.
 * decryptDataBase reaches the database through DatabaseManager and initialises that manager with
 * this helper when nothing has done so yet, so its open and close stay paired.
 */
package com.obbetia.connect.healthmanager.data.dbmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Opens the app database and creates its schema (assets/database/schema.sql) on first open.
 * The database is plain SQLite: there is no SQLCipher key here.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "HealthCoach.db";
    /** Name of the plain copy that decryptDataBase writes for the log export. */
    public static final String PLAIN_DATABASE_NAME = "Healthcoach";
    private static final int DATABASE_VERSION = 1;
    private static final String SCHEMA_ASSET = "database/schema.sql";

    private static DatabaseHelper instance;

    private final Context context;
    private final Logger log;

    public DatabaseHelper(Context context) {
        this(context, null);
    }

    public DatabaseHelper(Context context, Logger log) {
        // The application context is kept for both the helper and the asset reads, so a passed-in
        // activity is not held by this object.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
        this.log = log != null ? log : LoggerFactory.getLogger(DatabaseHelper.class);
    }

    /**
     * Only the first call's context and log take effect; later calls return that instance and
     * ignore their arguments.
     */
    public static synchronized DatabaseHelper getInstance(Context context, Logger log) {
        if (instance == null) {
            instance = new DatabaseHelper(context, log);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema file holds one statement per line group, each ending with ";" at a line end.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(SCHEMA_ASSET), StandardCharsets.UTF_8))) {
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines that start with -- at the very first column are dropped. An indented
                // or trailing comment stays in the statement text.
                if (line.startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                // A statement ends at the first line whose trimmed text ends with ';'. For the
                // lines 'CREATE TABLE A (' and 'ID INTEGER);' the first is only collected and the
                // second runs both together. Text after the last such line is never executed.
                if (line.trim().endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
        } catch (IOException e) {
            log.error("DatabaseHelper onCreate - schema not readable", e);
            // Throwing out of onCreate aborts the transaction SQLiteOpenHelper runs it in, so the
            // version is not recorded and creation is tried again on the next open.
            throw new IllegalStateException("Cannot read " + SCHEMA_ASSET, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes a plain copy of the database as PLAIN_DATABASE_NAME beside it, for the log export.
     * With no encryption, the copy is the database itself, written consistently by VACUUM INTO.
     */
    public static void decryptDataBase(Context context) {
        File plainCopy = context.getDatabasePath(PLAIN_DATABASE_NAME);
        // VACUUM INTO needs a target that does not exist or is empty, so an older copy is removed
        // first.
        if (plainCopy.exists() && !plainCopy.delete()) {
            throw new IllegalStateException("Cannot replace " + plainCopy);
        }
        if (DatabaseManager.mDatabaseHelper == null) {
            DatabaseManager.initializeInstance(getInstance(context, null));
        }
        net.zetetic.database.sqlcipher.SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.execSQL("VACUUM INTO ?", new Object[]{plainCopy.getAbsolutePath()});
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
