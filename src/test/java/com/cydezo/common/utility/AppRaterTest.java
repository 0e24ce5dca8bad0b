package com.cydezo.common.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.obbetia.connect.healthmanager.data.DbTestBase;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;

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
    public void screen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void rateOpensTheStoreOnceTheUseCountIsReachedAndThenStopsAsking() {
        int useCount = Integer.parseInt(new CommonDataHelper(activity).getRateAppValue("RateAppConfig", "UseCount"));
        for (int launch = 1; launch < useCount; launch++) {
            AppRater.rateApplication(activity);
        }
        assertNull("use count not reached", ShadowAlertDialog.getLatestAlertDialog());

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
