/*
 * Robolectric test of the plain-text database copy. A weigh-in is stored, and
 * DatabaseHelper.decryptDataBase writes a copy under PLAIN_DATABASE_NAME. The copy is then opened
 * with Android's own SQLiteDatabase, read-only and without a key, and must hold the queued row.
 */
package com.obbetia.connect.healthmanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest extends DbTestBase {

    @Test
    public void logExportCopyHoldsTheRowsWrittenThroughTheManager() {
        weighIn(70, 10, 8);   // stored and queued for the cloud by the app's data helper

        // The copy reflects the database as it stands, so the weigh-in must be written first.
        DatabaseHelper.decryptDataBase(RuntimeEnvironment.getApplication());

        File copy = RuntimeEnvironment.getApplication().getDatabasePath(DatabaseHelper.PLAIN_DATABASE_NAME);
        SQLiteDatabase plain = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The weigh-in's queue entry is expected under the table name ScaleMeasurement.
        try (Cursor c = plain.rawQuery("Select TableName from SynchronizationQueue where UserId = 1", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ScaleMeasurement", c.getString(0));
        } finally {
            plain.close();
        }
    }
}
