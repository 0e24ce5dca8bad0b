/*
 * Walks the edit path for a night already on the sleep screen. A night is entered, its list row is
 * tapped, and the edit screen is built from the intent the row started. A new length is set and
 * saved, then the result is handed back to the sleep screen. Both the database and the screen are
 * checked, so the stored minutes are tied to the shown share of the target.
 */
package com.cydezo.deviceClass.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class EditNightTest extends MeasureTestBase {

    @Test
    public void aListRowOpensItsNightWhoseChangeIsStoredAndShown() throws Exception {
        TabbedActivity host = openFromOverview(SLEEP);
        SleepScreenTest.enterNight(host, 0, 7, 0, 20);
        ListView list = host.findViewById(R.id.sleepList);
        // Seven hours against the 8:00 target is 420 of 480 minutes, 87.5, shown as 87%; waiting
        // for that text also makes sure the row exists before it is clicked.
        idleUntil(() -> "87%".equals(SleepScreenTest.targetInRow(host, 3)));

        // ListView children cover only the visible rows, so adapter position 3 is turned into a
        // child index by subtracting the first visible position.
        list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.sleepListRootLayout).performClick();
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        // This flag makes the edit screen load and update the existing night instead of creating a
        // new one.
        assertTrue(open.getBooleanExtra("isUpdatedRecord", false));

        ActivityController<SleepUpdateData> edit = Robolectric.buildActivity(SleepUpdateData.class, open).setup();
        assertEquals("07:00", ((EditText) edit.get().findViewById(R.id.etTotalSleep)).getText().toString());
        // The time picker callback is driven directly; 8 h 15 min is 8 × 60 + 15 = 495 minutes.
        edit.get().onTimeSet(8, 15, (EditText) edit.get().findViewById(R.id.etTotalSleep));
        edit.get().findViewById(R.id.btnUpdate).performClick();
        idleUntil(() -> edit.get().isFinishing());
        // The record is read back by the id the row put into the intent, so this checks storage,
        // not the screen.
        assertEquals(495, new SleepDataHelper(RuntimeEnvironment.getApplication()).getSleepMeasurementBySleepMasterId(open.getIntExtra("id", 0)).getTotalSleep());

        // The host learns of the change only through this result; without it the row would keep
        // showing 87%.
        shadowOf(host).receiveResult(open, Activity.RESULT_OK, shadowOf(edit.get()).getResultIntent());
        // 495 of 480 minutes is 103.1, shown as 103%.
        idleUntil(() -> "103%".equals(SleepScreenTest.targetInRow(host, 3)));
        assertEquals("103%", SleepScreenTest.targetInRow(host, 3));
        assertEquals("8:15", SleepScreenTest.shown(host, R.id.tvCurrentSleepValue));
    }
}
