package de.elmetix.healthcoach.testing;

import android.content.ContentValues;
import android.database.Cursor;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.DbTestBase;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.obbetia.connect.healthmanager.helperclasses.localeManager.FormatterHelper;

import android.widget.ListView;

import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.List;

/** A signed-in user (User, Settings and UserSyncSettings rows and the Constants the screens read) on a fresh database. */
public abstract class DrawerTestBase extends DbTestBase {

    @Before
    public void signedInUser() throws Exception {
        // FileProvider keeps the folders of the first test's app in a static cache; each test has new ones.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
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

    /** A weigh-in of today: 72.5 kg (159.8 lb). */
    protected static void weighInToday() {
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        insert("ScaleMeasurements", "UserId", 1, "MeasurementDate", today, "MeasurementTime", today + " 08:30:00",
                "WeightKg", 72.5, "WeightPound", 159.8, "BMI", 25.1, "BodyFatPct", 21.4, "WaterPct", 55.0,
                "MusclePct", 38.0, "BoneMassKg", 3.1, "BoneMassPound", 6.8, "IsAddedManually", 1, "IsDeleted", 0);
    }

    private static final List<ActivityController<TabbedActivity>> dashboards = new ArrayList<>();

    /** The dashboard the signed-in user lands on. */
    protected static ActivityController<TabbedActivity> dashboard() throws Exception {
        ActivityController<TabbedActivity> controller = Robolectric.buildActivity(TabbedActivity.class).setup();
        dashboards.add(controller);
        idleUntil(() -> true);
        return controller;
    }

    /** Taps the drawer entry with the given label, as the user does. */
    protected static void openFromDrawer(TabbedActivity dashboard, int label) throws Exception {
        ListView drawer = dashboard.findViewById(R.id.left_drawer);
        String text = dashboard.getString(label);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            Method itemText = item.getClass().getMethod("getItemText");
            itemText.setAccessible(true);
            if (text.equals(itemText.invoke(item))) {
                drawer.performItemClick(null, i, i);
                idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + text);
    }

    /**
     * The dashboard registers on the app-wide event bus when it resumes and never leaves it; the tests'
     * dashboards leave it here, so they do not receive the next tests' events.
     */
    @After
    public void closeDashboards() {
        for (ActivityController<TabbedActivity> controller : dashboards) {
            try {
                BleApi.getNotificationInstance().unregister(controller.get());
            } catch (IllegalArgumentException notRegistered) {
                // never resumed
            }
            controller.pause().stop().destroy();
        }
        dashboards.clear();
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
}
