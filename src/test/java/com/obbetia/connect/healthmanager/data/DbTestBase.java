package com.obbetia.connect.healthmanager.data;

import org.robolectric.RuntimeEnvironment;

import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.Locale;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

/** Starts each test on a fresh app database, opened the way the app opens it. */
public abstract class DbTestBase {

    @Before
    public void openFreshDatabase() throws Exception {
        reset(DatabaseManager.class, "instance");
        reset(DatabaseHelper.class, "instance");
        DatabaseManager.mDatabaseHelper = null;
        DatabaseManager.initializeInstance(new DatabaseHelper(RuntimeEnvironment.getApplication()));
        FORMATTER_HELPER.setContextAndGlobalLocale(RuntimeEnvironment.getApplication(), Locale.US, ".", new String[]{"AM", "PM"});
        FORMATTER_HELPER.setSimpleDateFormat();
        FORMATTER_HELPER.setDecimalFormat();
        Constants.USER_ID = 1;
        Constants.IS_GUEST = false;
        Constants.APP_TYPE_AND_VERSION = "AN030";
        Constants.APP_DEVICE_ID = "DEV";
    }

    /** Runs a query on the app database and returns the first column of each row as text. */
    protected static java.util.List<String> column(String sql, String... args) {
        java.util.List<String> values = new java.util.ArrayList<>();
        net.zetetic.database.sqlcipher.SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (android.database.Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return values;
    }

    protected static java.util.List<Double> numbers(String sql, String... args) {
        java.util.List<Double> values = new java.util.ArrayList<>();
        for (String value : column(sql, args)) {
            values.add(Double.valueOf(value));
        }
        return values;
    }

    @After
    public void closeDatabase() {
        DatabaseManager.mDatabaseHelper.close();
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
