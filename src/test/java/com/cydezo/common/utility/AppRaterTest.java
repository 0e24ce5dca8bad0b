/*
 * Checks the prompt asking the user to rate the app. The dashboard counts each start, and once the
 * count reaches the configured UseCount an AlertDialog asks. Accepting opens the store listing,
 * and later starts do not ask again. start simulates a relaunch through LaunchChain after
 * resetting the first-launch flag.
 */
package com.cydezo.common.utility;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.DbTestBase;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.elmetix.healthcoach.LaunchChain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest extends DbTestBase {
    private static final String STORE_LINK = "market://details?id=de.elmetix.healthcoach";

    /** The signed-in user starts the app again: the launcher goes on to the dashboard, which counts the start. */
    private static TabbedActivity start() throws Exception {
        // Constants.isFirstTimeLaunch is static and would keep its value between simulated starts
        // in one JVM. Setting it to true makes each start behave like a new process. last() gives
        // the chain's final activity, the dashboard.
        Constants.isFirstTimeLaunch = true;   // as in the new process of each start
        return (TabbedActivity) new LaunchChain(false).start(3000).last();
    }

    @Test
    public void rateOpensTheStoreOnceTheUseCountIsReachedAndThenStopsAsking() throws Exception {
        Constants.isFirstTimeLaunch = true;   // the first start of the app: the user signs in
        TabbedActivity dashboard = signIn().get();
        // UseCount is stored as a string under RateAppConfig, so it is parsed.
        int useCount = Integer.parseInt(new CommonDataHelper(dashboard).getRateAppValue("RateAppConfig", "UseCount"));
        // The sign-in is start 1, and the loop makes starts 2 to useCount - 1. For a useCount of 5
        // it runs starts 2, 3 and 4, so the start after the loop is number 5. With a useCount of 2
        // or less the loop does not run at all.
        for (int launch = 2; launch < useCount; launch++) {
            start();
        }
        assertNull("use count not reached", ShadowAlertDialog.getLatestAlertDialog());

        dashboard = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the work the click posted runs before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_LINK, store.getDataString());

        start();
        // assertSame compares object identity. If the latest dialog is still the same object, no
        // new dialog was shown on this start.
        assertSame("rated: not asked again", dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
