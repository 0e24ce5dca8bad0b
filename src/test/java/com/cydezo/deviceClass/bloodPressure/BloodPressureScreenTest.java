/*
 * Robolectric UI tests of the blood pressure screen. measure enters readings through the
 * overview's add flow and can set the day and the hour. The tests check the current value and the
 * list on the blood pressure screen. They also check the weekly average stored after the first day
 * of the week is changed in Settings.
 */
package com.cydezo.deviceClass.bloodPressure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.ActivityAddMeasurement;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.healthcoach.settings.FirstDayofWeekSelectionScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class BloodPressureScreenTest extends MeasureTestBase {

    /** The user enters a reading from the overview: add, blood pressure, the day daysAgo days back, the values, save. */
    private static void measure(int daysAgo, String systolic, String diastolic, String pulse) {
        // An hour of -1 leaves the time the entry screen sets by itself.
        measure(daysAgo, -1, systolic, diastolic, pulse);
    }

    /** The same, with the time set to hour:00 in the time picker unless hour is -1. */
    private static void measure(int daysAgo, int hour, String systolic, String diastolic, String pulse) {
        ActivityAddMeasurement add = addMeasurement(dashboard().get());
        Intent open = category(add, BLOOD_PRESSURE_ROW);
        BloodPressureAddUpdateDataActivity entry = Robolectric.buildActivity(BloodPressureAddUpdateDataActivity.class, open).setup().get();
        // Zero days back skips the picker and keeps the screen's own date.
        if (daysAgo > 0) {
            pickDay(entry.findViewById(R.id.edupdate_blutdruck_date), daysAgo);
        }
        if (hour >= 0) {
            // onTimeSet is called directly with the time field instead of going through the time
            // dialog.
            entry.onTimeSet(hour, 0, (EditText) entry.findViewById(R.id.edupdate_blutdruck_time));
        }
        ((EditText) entry.findViewById(R.id.edupdate_blutdruck_sys)).setText(systolic);
        ((EditText) entry.findViewById(R.id.edupdate_blutdruck_dia)).setText(diastolic);
        ((EditText) entry.findViewById(R.id.edupdate_blutdruck_pulse)).setText(pulse);
        entry.findViewById(R.id.blutdruck_update).performClick();
        // Waiting for the screen to finish means the reading is saved before leave runs.
        idleUntil(entry::isFinishing);
        leave(add, open, entry);
    }

    @Test
    public void showsTheWeeksReadingsInOverviewChartAndList() throws Exception {
        measure(1, "128", "84", "70");
        measure(0, "121", "79", "64");

        TabbedActivity host = openFromOverview(BLOOD_PRESSURE);
        ListView list = host.findViewById(R.id.bloodpressureList);
        // Two readings give 3 + 2 + 1 rows; the screenshot waits for all of them.
        idleUntil(() -> list.getAdapter().getCount() >= 3 + 2 + 1);
        screenshot(host, "bloodpressure-screen");

        // Today's 121 is the current reading, not yesterday's 128.
        assertEquals("121", ((TextView) host.findViewById(R.id.tvCurrentBPSysValue)).getText().toString());
        assertEquals(3 + 2 + 1, list.getAdapter().getCount());
    }

    @Test
    public void withWeeksFromMondayAReadingOutsideMorningAndEveningIsAveragedOnceForTheWeek() throws Exception {
        // Both readings are on the same day, at 7:00 and at 12:00.
        measure(1, 7, "140", "90", "70");    // in the morning
        measure(1, 12, "120", "80", "60");   // at noon, in neither window

        // the user makes Monday the first day of the week: drawer, Settings, First day of week, Monday
        TabbedActivity dashboard = dashboard().get();
        openFromDrawer(dashboard, R.string.action_settings);
        tap(dashboard.findViewById(R.id.list), dashboard.getString(R.string.Settings_lbl_FirstDayOfWeek));
        // The tap on First day of week starts the selection screen; its intent is taken from the
        // shadow and built by hand.
        Activity days = Robolectric.buildActivity(FirstDayofWeekSelectionScreen.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        tap(days.findViewById(R.id.systemSettingListView), dashboard.getString(R.string.monday));
        idleUntil(() -> true);
        days.finish();
        idleUntil(() -> true);

        // one whole-week average (DayDuration 0) of both readings
        assertEquals(Arrays.asList(130.0), numbers("Select AvgSystolic from BPWeeklyAverages where DayDuration = 0"));
    }
}
