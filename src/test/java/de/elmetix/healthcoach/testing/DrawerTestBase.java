package de.elmetix.healthcoach.testing;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.DbTestBase;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.obbetia.connect.healthmanager.helperclasses.localeManager.FormatterHelper;

import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** A signed-in user (User, Settings and UserSyncSettings rows and the Constants the screens read) on a fresh database. */
public abstract class DrawerTestBase extends DbTestBase {

    @Before
    public void signedInUser() {
        Constants.USER_ID = 1;
        Constants.IS_GUEST = false;
        Constants.LANGUAGE = "en-US";
        Constants.METRIC_FORMAT = "Metric";
        Constants.FIRST_NAME = "Anna";
        Constants.LAST_NAME = "Berg";
        Constants.EMAIL_ID = "anna@example.org";
        Constants.APP_TYPE_AND_VERSION = "A3.0";
        Constants.APP_DEVICE_ID = "DEV1";
        Constants.FIRST_DAY_OF_WEEK = 1;
        com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT = "dd.MM.yyyy";
        com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours";
        if (com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER == null) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER = new FormatterHelper();
        }
        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.updateDateFormatter();
        insert("User", "UserId", 1, "FirstName", "Anna", "LastName", "Berg", "EMailId", Constants.EMAIL_ID,
                "IsLastActive", 1, "IsEmailVerified", 1, "IsGDPRAccepted", 1, "HeightCM", 170, "Gender", 2, "DOB", "1990-05-10T00:00:00.000");
        insert("Settings", "UserId", 1, "Source", "A3.0DEV1SET0000001", "MetricFormat", "Metric", "DateFormat", "dd.MM.yyyy",
                "TimeFormat", "24-hours", "Language", "en-US", "FirstDayOfWeek", 1);
        insert("UserSyncSettings", "UserId", 1, "IsAutoSync", 1, "Wireless", 1, "MobileDataConnection", 1, "SyncTimeInterval", 30);
    }

    protected static long insert(String table, Object... columnsAndValues) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof Integer) row.put((String) columnsAndValues[i], (Integer) value);
            else if (value instanceof Double) row.put((String) columnsAndValues[i], (Double) value);
            else row.put((String) columnsAndValues[i], (String) value);
        }
        long id = DatabaseManager.getInstance().openDatabase().insert(table, null, row);
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    protected static List<String> column(String sql, String... args) {
        List<String> values = new ArrayList<>();
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) values.add(cursor.getString(0));
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return values;
    }

    /** Runs the main looper until the background work the screen started has come back, or 10 s passed. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
