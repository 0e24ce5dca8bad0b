package com.cydezo.deviceClass.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.scale.WeightUpdateData;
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

        ActivityController<SleepUpdateData> edit = Robolectric.buildActivity(SleepUpdateData.class, open).setup();
        EditText sleep = edit.get().findViewById(R.id.etTotalSleep);
        EditText awake = edit.get().findViewById(R.id.etAwake);
        edit.get().findViewById(R.id.btnUpdate).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        // more than 24 hours of sleep and awake time together
        edit.get().onTimeSet(20, 0, sleep);
        edit.get().onTimeSet(5, 0, awake);
        edit.get().findViewById(R.id.btnUpdate).performClick();
        assertEquals(0, nights());

        edit.get().onTimeSet(7, 30, sleep);
        edit.get().onTimeSet(0, 30, awake);
        edit.get().findViewById(R.id.btnUpdate).performClick();
        idleUntil(() -> edit.get().isFinishing());
        assertEquals(1, nights());

        leave(add, open, edit.get());
        TabbedActivity shown = openFromOverview(dashboard, SLEEP);
        idleUntil(() -> "7:30".contentEquals(((TextView) shown.findViewById(R.id.tvCurrentSleepValue)).getText()));
        assertEquals("7:30", ((TextView) shown.findViewById(R.id.tvCurrentSleepValue)).getText().toString());
    }

    @Test
    public void theDashboardShowsAWeightAddedFromItsOverviewOnComingBack() throws Exception {
        ActivityController<TabbedActivity> dashboard = dashboard();
        ActivityAddMeasurement add = addMeasurement(dashboard.get());
        dashboard.pause().stop();
        Intent open = category(add, WEIGHT_ROW);
        WeightUpdateData entry = Robolectric.buildActivity(WeightUpdateData.class, open).setup().get();
        ((EditText) entry.findViewById(R.id.edupdate_gewicht_weight)).setText("71.5");
        ((EditText) entry.findViewById(R.id.edupdate_gewicht_Activitylevel)).setText("3");
        entry.findViewById(R.id.gewicht_update).performClick();
        idleUntil(entry::isFinishing);
        leave(add, open, entry);

        // the overview stayed registered for its events while the entry screen was open, and registers again here
        dashboard.restart().resume();
        idleUntil(() -> {
            TextView weight = layout(dashboard.get()).findViewById(R.id.tvWeightData);
            return weight != null && "71.5".contentEquals(weight.getText());
        });
    }

    @Test
    public void aNightIsAddedForAnEarlierDayAndTodayStaysFree() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        for (int daysAgo : new int[]{3, 0}) {
            ActivityAddMeasurement add = addMeasurement(dashboard);
            Intent open = category(add, SLEEP_ROW);
            SleepUpdateData night = Robolectric.buildActivity(SleepUpdateData.class, open).setup().get();
            if (daysAgo > 0) {
                pickDay(night.findViewById(R.id.etDate), daysAgo);
            }
            night.onTimeSet(7, 30, (EditText) night.findViewById(R.id.etTotalSleep));
            night.onTimeSet(0, 30, (EditText) night.findViewById(R.id.etAwake));
            night.findViewById(R.id.btnUpdate).performClick();
            idleUntil(night::isFinishing);
            leave(add, open, night);
        }
        assertEquals(java.util.Arrays.asList(at(3, 0), at(0, 0)), column("Select Date from SleepMaster where IsDeleted = 0 order by Date"));
    }
}
