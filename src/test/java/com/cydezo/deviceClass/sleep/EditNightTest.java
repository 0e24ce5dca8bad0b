/*
 * Robolectric tests that drive the sleep screen of the tabbed dashboard and its record editor as a
 * user would. Nights are entered through SleepScreenTest's helpers, a list row is tapped, and the
 * editor activity is built from the captured start intent. Its result is then handed back to the
 * host so the list and the overview reload. Shares are read against the 8:00 sleep target the test
 * account shows, so 7:00 reads 87%, 8:15 reads 103% and 6:00 reads 75%. One test changes date and
 * time formats on the fake cloud and checks that a sync puts them into the static Constants.
 */
package com.cydezo.deviceClass.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.cydezo.common.sync.Synchronization;
import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Executors;

import de.elmetix.healthcoach.R;
import vendor.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class EditNightTest extends MeasureTestBase {

    @Test
    public void aListRowOpensItsNightWhoseChangeIsStoredAndShown() throws Exception {
        TabbedActivity host = openFromOverview(SLEEP);
        SleepScreenTest.enterNight(host, 0, 7, 0, 20);
        ListView list = host.findViewById(R.id.sleepList);
        // Row 3 is the first night under the three fixed rows, and 420 of 480 target minutes is
        // 87.5%, shown as 87%. Waiting for that text makes sure the list has reloaded before its
        // child is tapped.
        idleUntil(() -> "87%".equals(SleepScreenTest.targetInRow(host, 3)));

        // A ListView only holds children for visible rows, so the adapter position is turned into
        // a child index by subtracting the first visible position.
        list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.sleepListRootLayout).performClick();
        // The consumed start intent is kept because the same intent goes back through
        // receiveResult below, which pairs the result with this request.
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        assertTrue(open.getBooleanExtra("isUpdatedRecord", false));

        ActivityController<SleepUpdateData> edit = Robolectric.buildActivity(SleepUpdateData.class, open).setup();
        assertEquals("07:00", ((EditText) edit.get().findViewById(R.id.etTotalSleep)).getText().toString());
        // Calls the time picker's callback directly instead of opening the dialog, setting total
        // sleep to 8 hours 15 minutes.
        edit.get().onTimeSet(8, 15, (EditText) edit.get().findViewById(R.id.etTotalSleep));
        edit.get().findViewById(R.id.btnUpdate).performClick();
        idleUntil(() -> edit.get().isFinishing());
        // 8:15 is 8 × 60 + 15 = 495 minutes, read back by the id extra from the intent, so the
        // stored record is checked and not only the screen.
        assertEquals(495, new SleepDataHelper(RuntimeEnvironment.getApplication()).getSleepMeasurementBySleepMasterId(open.getIntExtra("id", 0)).getTotalSleep());

        shadowOf(host).receiveResult(open, Activity.RESULT_OK, shadowOf(edit.get()).getResultIntent());
        // 495 / 480 is 103.1%, shown as 103%.
        idleUntil(() -> "103%".equals(SleepScreenTest.targetInRow(host, 3)));
        assertEquals("103%", SleepScreenTest.targetInRow(host, 3));
        assertEquals("8:15", SleepScreenTest.shown(host, R.id.tvCurrentSleepValue));
    }

    @Test
    public void aDateAndTimeFormatChangedOnAnotherPhoneComeDownWhileTheSleepScreenHasNoNights() throws Exception {
        TabbedActivity host = openFromOverview(SLEEP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the screen settles
        // on another phone the user picks other date and time formats
        CloudState.Account onTheCloud = cloud.state().account(account.email);
        // The copy leaves the cloud's stored record as it is until the upload, which sends the
        // whole Settings record with both formats replaced and GlobalTime left out.
        JsonObject settings = onTheCloud.tables.get("Settings").get(0).data.deepCopy();
        settings.addProperty("DateFormat", "yyyy-MM-dd");
        settings.addProperty("TimeFormat", "12-hours");
        settings.remove("GlobalTime");
        JsonObject item = new JsonObject(), request = new JsonObject();
        item.addProperty("TableName", "Settings");
        item.add("RecordData", settings);
        request.add("jsonDataRecordsList", new JsonArray());
        request.getAsJsonArray("jsonDataRecordsList").add(item);
        cloud.state().upload(onTheCloud, request);

        // this phone's next sync, in the background as the app runs it, brings them down while
        // the sleep screen, with no nights, is open
        awaitBackgroundWork();
        // The sync runs on its own thread and get() blocks until it returns its status, which the
        // cast unboxes for an int comparison. An exception thrown inside the sync reaches the test
        // wrapped in ExecutionException.
        assertEquals(Synchronization.SYNCHRONIZATION_SUCCESSFUL, (int) Executors.newSingleThreadExecutor()
                .submit(() -> new Synchronization(host).startSynchronization()).get());
        idleUntil(() -> true);
        assertEquals("yyyy-MM-dd", Constants.DATE_FORMAT);
        assertEquals("12-hours", Constants.TIME_FORMAT);
    }

    @Test
    public void deletingAnOlderNightKeepsTheOverviewsNight() throws Exception {
        TabbedActivity host = openFromOverview(SLEEP);
        // Nights 14, 7 and 0 days back, holding 6:00, 7:00 and 8:15 of sleep.
        SleepScreenTest.enterNight(host, 14, 6, 0, 20);
        SleepScreenTest.enterNight(host, 7, 7, 0, 20);
        SleepScreenTest.enterNight(host, 0, 8, 15, 10);
        idleUntil(() -> "103%".equals(SleepScreenTest.targetInRow(host, 3)) && "8:15".equals(SleepScreenTest.shown(host, R.id.tvCurrentSleepValue)));
        // the overview steps back to the middle night, the list to its week
        host.findViewById(R.id.layoutSleepPrevious).performClick();
        idleUntil(() -> "7:00".equals(SleepScreenTest.shown(host, R.id.tvCurrentSleepValue)) && "87%".equals(SleepScreenTest.targetInRow(host, 3)));

        // the oldest night's week, its row opened and the night deleted
        TabLayout weeks = host.findViewById(R.id.slidingTabsSleep);
        // Tab 0 is the week of the night 14 days back, whose 6:00 is 360 / 480 = 75% of the
        // target.
        weeks.getTabAt(0).select();
        idleUntil(() -> "75%".equals(SleepScreenTest.targetInRow(host, 3)));
        ListView list = host.findViewById(R.id.sleepList);
        list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.sleepListRootLayout).performClick();
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        SleepUpdateData edit = Robolectric.buildActivity(SleepUpdateData.class, open).setup().get();
        edit.findViewById(R.id.btnDelete).performClick();
        // The delete button puts up a confirmation fragment, and getFragments() stays empty until
        // that transaction has run.
        idleUntil(() -> !edit.getSupportFragmentManager().getFragments().isEmpty());
        edit.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.btnDeleteMeasurement).performClick();
        idleUntil(edit::isFinishing);
        shadowOf(host).receiveResult(open, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idleUntil(() -> true);
        // Advancing the main looper's clock by a second also runs work posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the overview keeps the middle night, now the oldest
        assertEquals("7:00", SleepScreenTest.shown(host, R.id.tvCurrentSleepValue));
        // With the middle night now the oldest left, only the step toward newer nights is enabled.
        assertTrue(host.findViewById(R.id.layoutSleepNext).isEnabled());
        assertFalse(host.findViewById(R.id.layoutSleepPrevious).isEnabled());
    }
}
