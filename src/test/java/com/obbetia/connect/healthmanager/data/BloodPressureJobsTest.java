/*
 * Robolectric tests of the blood-pressure data helper on a fresh database with a signed-in user.
 * insert fills the columns the add screen fills and records each row for synchronization through
 * manageHistory. After the writes, averages are rebuilt with reCalculateAverages(1) and read from
 * the daily, weekly, monthly and yearly tables. The SynchronizationQueue is queried to count what
 * was queued. A third test links a medication to a measurement and checks both lookups and the
 * queue.
 */
package com.obbetia.connect.healthmanager.data;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.MedicationDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureJobsTest extends DbTestBase {

    /**
     * Created with each test instance, ahead of the signedIn step.
     */
    private final BlutDruckDataHelper helper = new BlutDruckDataHelper(RuntimeEnvironment.getApplication());

    /** A signed-in user (whose measurements the app queues for the cloud). */
    @Before
    public void signedIn() throws Exception {
        // signIn runs the whole log-in flow against the local cloud, so the writes below happen as
        // for a signed-in user.
        signIn();
    }

    /** Stores a manual measurement of user 1 as the app's add screen does; returns its id. */
    public static int insert(String time, int sys, int dia, int pulse) throws Exception {
        BlutDruckDataHelper helper = new BlutDruckDataHelper(RuntimeEnvironment.getApplication());
        ContentValues v = new ContentValues();
        v.put("UserId", 1);
        // The date column is the first ten characters of the time, e.g. 2024-05-10 from 2024-05-10
        // 08:00:00.
        v.put("MeasurementDate", time.substring(0, 10));
        v.put("MeasurementTime", time);
        v.put("Systolic", sys);
        v.put("Diastolic", dia);
        v.put("Pulse", pulse);
        // MAD uses integer division: for 120/80 it is 80 + 40 / 3 = 80 + 13 = 93.
        v.put("MAD", dia + (sys - dia) / 3);
        v.put("IncludeInGraph", true);
        v.put("IsAddedManually", true);
        v.put("IsDeleted", false);
        // the time as the add screen shows it, on the user's clock
        java.text.SimpleDateFormat clock = "24-hours".equals(TIME_FORMAT) ? FORMATTER_HELPER.getTfHHmmWithSymbols() : FORMATTER_HELPER.getTfhhmmaWithSymbols();
        // The stored time is parsed from the dash format and reformatted on the clock chosen
        // above, because the duration lookup takes the time in that form.
        v.put("DeviceClassDurationSettingId", helper.getDeviceClassDurationId(clock.format(FORMATTER_HELPER.getDfymdhmsDash().parse(time))));
        // The time in Source makes each inserted row's source distinct.
        v.put("Source", "AN030DEVMEA" + time);
        int id = helper.insertBlutDruckMeasurementRecord(v);
        // Records the new row for synchronization; the second test's queue count includes these
        // entries.
        helper.manageHistory(id);
        return id;
    }

    @Test
    public void measurementIsReadBackAndAveragedPerDayWeekMonthYear() throws Exception {
        int first = insert("2024-05-10 08:00:00", 120, 80, 60);
        insert("2024-05-10 20:00:00", 140, 90, 70);
        // Averages for user 1 are rebuilt before they are read.
        helper.reCalculateAverages(1);

        assertEquals(120, helper.getSelectedMeasurement(first).get(0).getSystolic());
        assertEquals("2024-05-10 20:00:00", helper.getLastBPMeasurementTimestamp());
        assertEquals(2, helper.getMeasurementsCount());
        // Both readings fall on the same day, week, month and year, so each table's DayDuration 0
        // row holds (120 + 140) / 2 = 130.
        for (String table : new String[]{"BPDailyAverages", "BPWeeklyAverages", "BPMonthlyAverages", "BPYearlyAverages"}) {
            assertEquals(table, Arrays.asList(130.0), numbers("Select AvgSystolic from " + table + " where DayDuration = 0"));
        }
    }

    @Test
    public void editAndDeleteUpdateTheRowQueueItAndLeaveTheAverages() throws Exception {
        int first = insert("2024-05-10 08:00:00", 120, 80, 60);
        int second = insert("2024-05-10 20:00:00", 140, 90, 70);

        ContentValues edit = new ContentValues();
        // Only Systolic is in the values, so the update touches that column alone.
        edit.put("Systolic", 150);
        helper.updateBlutDruckMeasurementRecord(edit, second);
        helper.manageHistory(second);
        // Deleting keeps the row and sets IsDeleted to 1, as the query below checks.
        helper.deleteBlutDruckMeasurementRecord(first);
        helper.manageHistory(first);
        helper.reCalculateAverages(1);

        assertEquals(Arrays.asList("150"), column("Select Systolic from Measurements where MeasurementID = ?", "" + second));
        assertEquals(Arrays.asList("1"), column("Select IsDeleted from Measurements where MeasurementID = ?", "" + first));
        // Two inserts, one edit and one delete, each followed by manageHistory, give four queued
        // Measurements records.
        assertEquals(4, column("Select RecordData from SynchronizationQueue where TableName = 'Measurements' and UserId = 1").size());
        // The deleted 120 no longer counts, so the daily average is the edited 150 alone.
        assertEquals(Arrays.asList(150.0), numbers("Select AvgSystolic from BPDailyAverages where DayDuration = 0"));
    }

    @Test
    public void medicationAndItsLinkToAMeasurementAreStoredAndReadBack() throws Exception {
        MedicationDataHelper medications = new MedicationDataHelper(RuntimeEnvironment.getApplication());
        ContentValues med = new ContentValues();
        med.put("UserId", 1);
        med.put("MedicationName", "Ramipril");
        med.put("Dose", "1");
        med.put("IsDeleted", 0);
        med.put("Source", "AN030DEVMED000001");
        int medicationId = medications.insertMedicationRecord(med);
        int measurementId = insert("2024-05-10 08:00:00", 120, 80, 60);

        ContentValues link = new ContentValues();
        link.put("UserId", 1);
        link.put("MedicationId", medicationId);
        link.put("MeasurementID", measurementId);
        link.put("IsDeleted", 0);
        link.put("Source", "AN030DEVMMR000001");
        // The reference row's new id is handed to manageMedicationRefHistory, which queues it.
        helper.manageMedicationRefHistory(helper.insertMedicationRefRecord(link));

        assertEquals("Ramipril", medications.getMedicationData().get(0).getMedicationName());
        // The lookup goes from the measurement id through the reference row to the medication.
        assertEquals("Ramipril", helper.getMedicationName(measurementId).get(0).getMedicationName());
        assertEquals(1, column("Select RecordData from SynchronizationQueue where TableName = 'MeasurementMedicationRef'").size());
    }
}
