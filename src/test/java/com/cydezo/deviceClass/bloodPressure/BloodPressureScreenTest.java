package com.cydezo.deviceClass.bloodPressure;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.ActivityAddMeasurement;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class BloodPressureScreenTest extends MeasureTestBase {

    /** The user enters a reading from the overview: add, blood pressure, the day daysAgo days back, the values, save. */
    private static void measure(int daysAgo, String systolic, String diastolic, String pulse) {
        ActivityAddMeasurement add = addMeasurement(dashboard().get());
        Intent open = category(add, BLOOD_PRESSURE_ROW);
        BloodPressureAddUpdateDataActivity entry = Robolectric.buildActivity(BloodPressureAddUpdateDataActivity.class, open).setup().get();
        if (daysAgo > 0) {
            pickDay(entry.findViewById(R.id.edupdate_blutdruck_date), daysAgo);
        }
        ((EditText) entry.findViewById(R.id.edupdate_blutdruck_sys)).setText(systolic);
        ((EditText) entry.findViewById(R.id.edupdate_blutdruck_dia)).setText(diastolic);
        ((EditText) entry.findViewById(R.id.edupdate_blutdruck_pulse)).setText(pulse);
        entry.findViewById(R.id.blutdruck_update).performClick();
        idleUntil(entry::isFinishing);
        leave(add, open, entry);
    }

    @Test
    public void showsTheWeeksReadingsInOverviewChartAndList() throws Exception {
        measure(1, "128", "84", "70");
        measure(0, "121", "79", "64");

        TabbedActivity host = openFromOverview(BLOOD_PRESSURE);
        ListView list = host.findViewById(R.id.bloodpressureList);
        idleUntil(() -> list.getAdapter().getCount() >= 3 + 2 + 1);
        screenshot(host, "bloodpressure-screen");

        assertEquals("121", ((TextView) host.findViewById(R.id.tvCurrentBPSysValue)).getText().toString());
        assertEquals(3 + 2 + 1, list.getAdapter().getCount());
    }
}
