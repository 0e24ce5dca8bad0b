/*
 * Checks how the year chart sums a month. Two manual nights in one past month become a single bar:
 * its deep part is their average night, with the average awake time stacked on top. The nights are
 * entered on the sleep screen, the period spinner is switched to the year view, and the chart's
 * series are read from the chart view.
 */
package com.cydezo.deviceClass.sleep;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.google.android.material.tabs.TabLayout;

import org.achartengine.model.TimeSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class SleepChartRulesTest extends MeasureTestBase {

    @Test
    public void theYearChartStacksEachMonthsAverageNight() throws Exception {
        java.time.LocalDate today = java.time.LocalDate.now();
        // For example, on 10 March the 15th of last month is 15 February, 23 days back; daysAgo +
        // 1 is then the 14th, still in February.
        int daysAgo = (int) java.time.temporal.ChronoUnit.DAYS.between(today.minusMonths(1).withDayOfMonth(15), today);
        TabbedActivity host = openFromOverview(SLEEP);
        // two nights in the same month (the 15th and 14th of the last): 7:00 and 8:00 of sleep, 0:20 and 0:40 awake
        SleepScreenTest.enterNight(host, daysAgo, 7, 0, 20);
        SleepScreenTest.enterNight(host, daysAgo + 1, 8, 0, 40);

        // the year view, on its first year (the nights' one, also in January)
        TabLayout years = host.findViewById(R.id.slidingTabsSleep);
        String week = years.getTabAt(0).getText().toString();
        ((Spinner) host.findViewById(R.id.spinnerSleepGraphMode)).setSelection(3);
        // The tabs are rebuilt after the mode changes. The wait ends once the first tab no longer
        // shows the week label it had, so the year tabs exist before one is selected.
        idleUntil(() -> years.getTabCount() > 0 && !week.equals(years.getTabAt(0).getText().toString()));
        years.getTabAt(0).select();
        // Index 2 is the deep sleep series; it stays empty until the year's data reaches the
        // chart.
        idleUntil(() -> SleepScreenTest.chartSeries(host, 2).getItemCount() > 0);
        TimeSeries deep = SleepScreenTest.chartSeries(host, 2);
        TimeSeries awake = SleepScreenTest.chartSeries(host, 0);

        // manual nights count as deep sleep; the month's bar is their average, with the awake time stacked on it
        assertEquals(1, deep.getItemCount());
        // The average of 420 and 480 minutes is 450.
        assertEquals(450, deep.getY(0), 0);
        // The awake series is stacked: 450 plus the average of 20 and 40 awake minutes, 30, gives
        // 480.
        assertEquals(450 + 30, awake.getY(0), 0);
    }
}
