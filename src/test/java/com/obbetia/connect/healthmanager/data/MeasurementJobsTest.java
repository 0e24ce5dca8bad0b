/*
 * Stores readings of four kinds through their data helpers, recalculates averages for user 1, and
 * checks the stored rows and the per-period average tables against hand-computed values. Every
 * test puts in two readings on 10 May 2024 and then calls reCalculateAverages once. The averages
 * therefore reflect both readings. The DbTestBase helpers `numbers` and `column` read the results
 * back with plain SQL.
 */
package com.obbetia.connect.healthmanager.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalnenor.bleapi.enums.POMeasurements;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.json.GlucoseMeasurements;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GlucoseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SynchronizationDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Glucose, pulse-oximeter, activity and sleep readings: stored, read back, and averaged per day, week, month and year. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementJobsTest extends DbTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Compares each table's single result against a one-element list, so a table holding no row or
     * more than one row fails as well. The table name is passed as the assertion message so a
     * failure names the table.
     */
    private void assertAverages(String column, double expected, String... tables) {
        for (String table : tables) {
            assertEquals(table, Arrays.asList(expected), numbers("Select " + column + " from " + table));
        }
    }

    @Test
    public void pulseOximeterReadings() {
        PulseDataHelper helper = new PulseDataHelper();
        for (int hour : new int[]{8, 20}) {
            POMeasurements po = new POMeasurements();
            // The chained assignment gives StartDate and EndDate the same day string.
            po.StartDate = po.EndDate = "2024-05-10";
            po.StartTime = String.format("2024-05-10 %02d:00:00", hour);
            po.EndTime = String.format("2024-05-10 %02d:05:00", hour);
            po.SPO2AvgVal = hour == 8 ? 96 : 98;
            po.PulseAvgVal = 70;
            helper.insertPOMeasurement(po);
        }
        helper.reCalculateAverages(1);

        // The 20:00 reading, inserted second, is the one carrying 98, so this picks the later
        // reading and not the first.
        assertEquals(98, helper.getLastPOMeasurementByUserId(1).SPO2AvgVal);
        assertAverages("AvgSPO2", 97.0, "PODailyAverages", "POWeeklyAverages", "POMonthlyAverages", "POYearlyAverages");
    }

    @Test
    public void glucoseReadings() throws Exception {
        guest();   // the app's profile creation gives the guest the glucose windows
        ArrayList<GlucoseMeasurements> list = new ArrayList<>();
        for (int hour : new int[]{8, 20}) {
            GlucoseMeasurements g = new GlucoseMeasurements();
            g.setMeasurementTimeWithDate(String.format("2024-05-10T%02d:00:00", hour));
            g.setSugarLevelMgDL(hour == 8 ? 100 : 120);
            g.setIncludeInGraph(true);
            // Both readings share the "Breakfast" period and differ only in time, level and
            // source.
            g.setDeviceDuration("Breakfast");
            g.setSource("AN030DEVGLM" + hour);
            list.add(g);
        }
        new SynchronizationDataHelper(context).insertGlucoseMeasurement(list);
        new GlucoseDataHelper(context).reCalculateAverages(1);

        // Ordering by MeasurementTime fixes the list order as 08:00 then 20:00, so the levels must
        // read 100 then 120.
        assertEquals(Arrays.asList(100.0, 120.0), numbers("Select SugarLevel_mgdl from GlucoseMeasurements order by MeasurementTime"));
        for (String table : new String[]{"GlucoseDailyAverages", "GlucoseWeeklyAverages", "GlucoseMonthlyAverages", "GlucoseYearlyAverages"}) {
            // Only the DayDuration = 0 row is checked, and it must be unique; (100 + 120) / 2 =
            // 110.
            assertEquals(table, Arrays.asList(110.0), numbers("Select AvgValuemgdl from " + table + " where DayDuration = 0"));
        }
    }

    @Test
    public void activityReadings() {
        ActivitySensorDataHelper helper = new ActivitySensorDataHelper(context);
        ASMeasurement day = new ASMeasurement();
        day.setUserId(1);
        day.setMeasurementDate("2024-05-10");
        day.setStrideWalkCm(70);
        // The returned id is the parent key that both detail rows point to through
        // setASMeasurementId.
        int dayId = helper.insertASMeasurement(day);
        for (int hour : new int[]{8, 20}) {
            ASMeasurementDetail d = new ASMeasurementDetail();
            d.setASMeasurementId(dayId);
            d.setUserId(1);
            d.setMeasurementDate("2024-05-10");
            d.setMeasurementTime(String.format("2024-05-10 %02d:00:00", hour));
            d.setStepWalked(hour == 8 ? 1000 : 3000);
            d.setIncludeInGraph(true);
            helper.insertASMeasurementDetail(d);
        }
        helper.reCalculateAverages(1);

        // Each inserted detail adds one queue row, so two details give 2.
        assertEquals(2, column("Select RecordData from SynchronizationQueue where TableName = 'ASMeasurementDetails'").size());
        // Steps add up rather than average: 1000 + 3000 = 4000. Each table's single row holds that
        // sum.
        assertAverages("StepsWalked", 4000.0, "ASDailyAverages", "ASWeeklyAverages", "ASMonthlyAverages", "ASYearlyAverages");
    }

    @Test
    public void sleepReadings() {
        SleepDataHelper helper = new SleepDataHelper(context);
        for (String date : new String[]{"2024-05-10", "2024-05-11"}) {
            SleepMeasurements s = new SleepMeasurements();
            s.setUserId(1);
            s.setDate(date);
            // 400 on the 10th and 500 on the 11th average to 450.
            s.setTotalSleep(date.endsWith("10") ? 400 : 500);
            s.setIncludeInGraph(true);
            s.setSource("AN030DEVSLM" + date);
            helper.insertSleepMeasurement(s);
        }
        helper.reCalculateAverages(1);

        // Only the first ten characters, the date part, are compared, so any time part of the
        // timestamp is ignored; the 11th is the later day.
        assertEquals("2024-05-11", helper.getLastSleepMeasurementTimestamp().substring(0, 10));
        // SleepDailyAverages is not checked here; the weekly, monthly and yearly rows each hold
        // the two-day mean.
        assertAverages("TotalSleep", 450.0, "SleepWeeklyAverages", "SleepMonthlyAverages", "SleepYearlyAverages");
    }
}
