/*
 * Stores two scale readings of 70 and 72 kg on one day, recalculates averages and checks the
 * stored kilograms and pounds, the readback by id and by last timestamp, the sync queue and every
 * average table. It then deletes the first reading and recalculates, showing that the averages
 * follow the remaining rows.
 */
package com.obbetia.connect.healthmanager.data;

import static org.junit.Assert.assertEquals;

import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeightJobsTest extends DbTestBase {

    private final GewichtDataHelper helper = new GewichtDataHelper(RuntimeEnvironment.getApplication());

    @Test
    public void scaleReadingIsStoredInKgAndLbReadBackAndAveraged() {
        weighIn(70, 10, 8);
        weighIn(72, 10, 20);
        helper.reCalculateAverages(1);

        assertEquals(Arrays.asList(70.0, 72.0), numbers("Select WeightKg from ScaleMeasurements order by MeasurementTime"));
        // 70 kg × 2.20462 ≈ 154.32 lb, checked within 0.01.
        assertEquals(154.32, numbers("Select WeightPound from ScaleMeasurements order by MeasurementTime").get(0), 0.01);
        // Id 2 is the second reading inserted, so it returns 72 kg.
        assertEquals(72.0, helper.getScaleMeasurementByMeasurementId(2).getWeightKg(), 0.001);
        assertEquals("2024-05-10 20:00:00", helper.getLastScaleMeasurementTimestamp());
        assertEquals(2, column("Select RecordData from SynchronizationQueue where TableName = 'ScaleMeasurement'").size());
        for (String table : new String[]{"ScaleDailyAverages", "ScaleWeeklyAverages", "ScaleMonthlyAverages", "ScaleYearlyAverages"}) {
            // (70 + 72) / 2 = 71 in each table's single row.
            assertEquals(table, Arrays.asList(71.0), numbers("Select AvgWeightKg from " + table));
        }

        helper.deleteScaleMeasurementRecord(1);
        // Averages are only refreshed by this call; after record 1 (70 kg) goes, the daily mean is
        // the remaining 72.
        helper.reCalculateAverages(1);
        assertEquals(Arrays.asList(72.0), numbers("Select AvgWeightKg from ScaleDailyAverages"));
    }
}
