package com.cydezo.common.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.obbetia.connect.healthmanager.data.DbTestBase;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest extends DbTestBase {
    private static final String STORE_LINK = "market://details?id=de.elmetix.healthcoach";
    private Activity activity;

    @Before
    public void rateAppConfig() {
        config("ReminderDay", "3");
        config("UseCount", "2");
        config("AndroidRateAppLink", STORE_LINK);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void config(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("Type", "RateAppConfig");
        row.put("Key", key);
        row.put("Value", value);
        DatabaseManager.getInstance().openDatabase().insert("AppConfig", null, row);
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void rateOpensTheStoreOnceTheUseCountIsReachedAndThenStopsAsking() {
        AppRater.rateApplication(activity);
        assertNull("first launch, use count 2 not reached", ShadowAlertDialog.getLatestAlertDialog());

        AppRater.rateApplication(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_LINK, store.getDataString());

        AppRater.rateApplication(activity);
        assertSame("rated: not asked again", dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
