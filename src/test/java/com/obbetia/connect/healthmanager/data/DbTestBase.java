package com.obbetia.connect.healthmanager.data;

import org.robolectric.RuntimeEnvironment;

import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;

/** Starts each test on a fresh app database, opened the way the app opens it. */
public abstract class DbTestBase {

    @Before
    public void openFreshDatabase() throws Exception {
        reset(DatabaseManager.class, "instance");
        reset(DatabaseHelper.class, "instance");
        DatabaseManager.mDatabaseHelper = null;
        DatabaseManager.initializeInstance(new DatabaseHelper(RuntimeEnvironment.getApplication()));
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
