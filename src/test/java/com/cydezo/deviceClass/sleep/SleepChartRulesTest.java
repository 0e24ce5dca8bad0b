package com.cydezo.deviceClass.sleep;

import static org.junit.Assert.assertEquals;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.tabs.TabLayout;
import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class SleepChartRulesTest extends MeasureTestBase {

    private static List<String> nonZero(JSONArray series) throws Exception {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < series.length(); i++) {
            if (!"00:00".equals(series.getJSONObject(i).getString("Yvalue"))) {
                values.add(series.getJSONObject(i).getString("Yvalue"));
            }
        }
        return values;
    }

    @Test
    public void theYearChartStacksEachMonthsAverageNight() throws Exception {
        java.time.LocalDate today = java.time.LocalDate.now();
        int daysAgo = (int) java.time.temporal.ChronoUnit.DAYS.between(today.minusMonths(1).withDayOfMonth(15), today);
        // two nights in the same month (the 15th and 14th of the last): 7:00 and 8:00 of sleep, 0:20 and 0:40 awake
        SleepScreenTest.night(daysAgo, 100, 320, 20);
        SleepScreenTest.night(daysAgo + 1, 160, 320, 40);
        Constants.currentUserActivitySensorSettings.setGoalSleep(480);

        TabbedActivity host = openFromOverview(SLEEP);
        SleepFragmentNew screen = (SleepFragmentNew) host.getSupportFragmentManager().findFragmentById(R.id.container);
        idleUntil(() -> screen.graphDataArr.size() == 3);
        ((TabLayout) host.findViewById(R.id.tbDaysFilterGraph)).getTabAt(3).select();
        idleUntil(() -> screen.graphDataArr.get(0).getJArrayGraphData().length() >= 12);

        assertEquals(List.of("08:00"), nonZero(screen.graphDataArr.get(0).getJArrayGraphData()));
        assertEquals(List.of("07:30"), nonZero(screen.graphDataArr.get(1).getJArrayGraphData()));
        assertEquals(List.of("02:10"), nonZero(screen.graphDataArr.get(2).getJArrayGraphData()));
    }

    @Test
    public void theDayChartPutsEachSampleOnItsSleepLevel() {
        assertEquals(1, SleepFragmentNew.getSleepLevel(5));
        assertEquals(2, SleepFragmentNew.getSleepLevel(20));
        assertEquals(3, SleepFragmentNew.getSleepLevel(40));
        assertEquals(10, SleepFragmentNew.getMaxHours(new ArrayList<>(), 540));
    }
}
