/*
 * Robolectric tests of the overview's add flow for sleep and weight. Entries are saved through the
 * entry screens and checked by count or by query. They are then followed back onto the overview
 * cards, with nights() counting stored nights through SleepDataHelper.
 */
package com.cydezo.deviceClass.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.sleep.SleepUpdateData;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class AddMeasurementTest extends MeasureTestBase {

    private static int nights() {
        return new SleepDataHelper(RuntimeEnvironment.getApplication()).getMeasurementsCount();
    }

    @Test
    public void aNightAddedFromTheOverviewIsStoredAndShownWhileEmptyOrOverlongOnesAreRefused() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        ActivityAddMeasurement add = addMeasurement(dashboard);
        Intent open = category(add, SLEEP_ROW);
        assertEquals(SleepUpdateData.class.getName(), open.getComponent().getClassName());

        SleepUpdateData edit = Robolectric.buildActivity(SleepUpdateData.class, open).setup().get();
        edit.findViewById(R.id.btnUpdate).performClick();
        // Saving with nothing entered opens a dialog instead of finishing the screen.
        assertNotNull(ShadowDialog.getLatestDialog());
        // more than 24 hours of sleep and awake time together
        night(edit, 0, 20, 0, 5 * 60);
        // 20 h of sleep plus 5 * 60 = 300 min awake is 25 h, so nothing is stored.
        assertEquals(0, nights());

        night(edit, 0, 7, 30, 30);
        idleUntil(edit::isFinishing);
        // 7 h 30 min of sleep with 30 min awake is accepted; the screen finishes and exactly one
        // night exists.
        assertEquals(1, nights());

        leave(add, open, edit);
        TabbedActivity shown = openFromOverview(dashboard, SLEEP);
        // The sleep card shows the sleep time alone, 7:30, without the 30 awake minutes.
        idleUntil(() -> "7:30".contentEquals(((TextView) shown.findViewById(R.id.tvCurrentSleepValue)).getText()));
        assertEquals("7:30", ((TextView) shown.findViewById(R.id.tvCurrentSleepValue)).getText().toString());
    }

    @Test
    public void theDashboardShowsAWeightAddedFromItsOverviewOnComingBack() throws Exception {
        ActivityController<TabbedActivity> dashboard = dashboard();
        ActivityAddMeasurement add = addMeasurement(dashboard.get());
        // The dashboard is paused and stopped while the weight is entered, as it is while the
        // entry screen covers it.
        dashboard.pause().stop();
        weigh(add, 0, "71.5");

        // the overview stayed registered for its events while the entry screen was open, and registers again here
        dashboard.restart().resume();
        idleUntil(() -> {
            // The view is looked up after laying the dashboard out and may still be missing until
            // the card is bound, hence the null check.
            TextView weight = layout(dashboard.get()).findViewById(R.id.tvWeightData);
            return weight != null && "71.5".contentEquals(weight.getText());
        });
    }

    @Test
    public void aNightIsAddedForAnEarlierDayAndTodayStaysFree() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        // Three days back first, then today, each through a fresh add screen.
        for (int daysAgo : new int[]{3, 0}) {
            ActivityAddMeasurement add = addMeasurement(dashboard);
            Intent open = category(add, SLEEP_ROW);
            SleepUpdateData entry = Robolectric.buildActivity(SleepUpdateData.class, open).setup().get();
            night(entry, daysAgo, 7, 30, 30);
            idleUntil(entry::isFinishing);
            leave(add, open, entry);
        }
        // Both nights are stored in date order, so the earlier night did not take today's place.
        assertEquals(java.util.Arrays.asList(at(3, 0), at(0, 0)), column("Select Date from SleepMaster where IsDeleted = 0 order by Date"));
    }
}
