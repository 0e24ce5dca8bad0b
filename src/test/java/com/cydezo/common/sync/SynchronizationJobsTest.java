/*
 * Tests the sync jobs of Synchronization against the cloud server the test base runs. Rows are
 * checked both in the phone's SQLite tables, through column and numbers, and in the cloud's
 * account state. Before each test an account signs in, and that sign-in already synchronises.
 * signInRun keeps the last SyncHistory id from it, so the assertions count only the runs that come
 * after. sync waits for background work before starting a run, so two runs never interleave.
 * noNetwork stops the shared static cloud and sets it to null, and @After clears the
 * CloudServer.SETTING system property.
 */
package com.cydezo.common.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.gson.JsonElement;
import com.obbetia.connect.healthmanager.core.json.LookUpUpgrade;
import com.obbetia.connect.healthmanager.core.util.LookupHandler;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.DbTestBase;
import com.obbetia.connect.healthmanager.data.datahelper.LookupDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vendor.cloud.CloudServer;
import vendor.cloud.CloudState;

/** The sync jobs against the running replacement cloud, rows checked on the phone and in the cloud. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationJobsTest extends DbTestBase {

    private CloudState.Account account;
    /** The last sync run of the sign-in (its dashboard synchronises); the tests check the runs after it. */
    private String signInRun;

    /** A user signs in on this phone through the app's screens (the app keeps the session and the sync counters). */
    @Before
    public void signedIn() throws Exception {
        account = account(true);
        signIn(account);
        // ifnull turns an empty history into 0, so the "SyncHistoryId > ?" filters still match
        // every later run. The value comes back as a string, as all column results do.
        signInRun = column("Select ifnull(max(SyncHistoryId), 0) from SyncHistory").get(0);
    }

    @After
    public void leaveCloud() {
        System.clearProperty(CloudServer.SETTING);
    }

    /** The cloud goes out of reach (the next test's sign-in starts a new one). */
    private static void noNetwork() {
        // cloud is a static field shared by all tests in the class, and it is set to null after
        // the server stops.
        cloud.stop();
        cloud = null;
    }

    private static int sync() {
        awaitBackgroundWork();   // the dashboard's own sync, which a sign-in may still run, is done first
        // startSynchronization returns a status code, which the tests compare with the constants
        // on Synchronization.
        return new Synchronization(RuntimeEnvironment.getApplication()).startSynchronization();
    }

    @Test
    public void measurementGoesUpQueueEmptiesAndHistoryRecordsTheRun() {
        weighIn(70, 10, 8);
        // The weigh-in puts one row in the upload queue, under TableName ScaleMeasurement.
        assertEquals(1, column("Select ID from SynchronizationQueue where TableName='ScaleMeasurement'").size());

        assertEquals(Synchronization.SYNCHRONIZATION_SUCCESSFUL, sync());

        // After a successful run the queue is empty and the cloud holds one row with WeightKg 70.
        // Exactly one run follows the sign-in: its history Status is "5", and so is the
        // UploadStatus of its detail row for the table.
        assertEquals(0, column("Select ID from SynchronizationQueue").size());
        CloudState.Account stored = cloud.state().account(account.email);
        assertEquals(1, stored.tables.get("ScaleMeasurement").size());
        assertEquals(70.0, stored.tables.get("ScaleMeasurement").get(0).data.get("WeightKg").getAsDouble(), 0.001);
        assertEquals(Arrays.asList("5"), column("Select Status from SyncHistory where SyncHistoryId > ?", signInRun));
        assertEquals(Arrays.asList("5"), column("Select UploadStatus from SyncHistoryDetail where TableName='ScaleMeasurements' and SyncHistoryId > ?", signInRun));
    }

    /** A phone on which the app is new: a new app database, no token yet. */
    private void newPhone() throws Exception {
        // The database is closed before its file is deleted, and the Synchronization preferences
        // are cleared. Nothing from the first phone is left in either. commit() writes at once, so
        // the preferences are already empty when the fresh database opens.
        closeDatabase();
        RuntimeEnvironment.getApplication().deleteDatabase(DatabaseHelper.DATABASE_NAME);
        RuntimeEnvironment.getApplication().getSharedPreferences("Synchronization", 0).edit().clear().commit();
        openFreshDatabase();
    }

    /**
     * Another phone of the same account (its own id, the app new on it): the cloud asks to confirm the phone by the
     * link it mails, the user opens it and signs in again.
     */
    private void secondPhone() throws Exception {
        newPhone();
        // The new ANDROID_ID makes this a different phone to the cloud. The first sign-in is then
        // expected to fail with an AssertionError naming the confirm screen. The test opens the
        // VerifyDevice mail's link, and only then does the second sign-in succeed.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-2");
        AssertionError confirm = assertThrows(AssertionError.class, () -> signIn(account));
        assertTrue(confirm.getMessage(), confirm.getMessage().contains("ClientHandleActivity"));
        cloud.state().openMail(cloud.state().lastMail(account.email, "VerifyDevice").token, null);
        signIn(account);
    }

    @Test
    public void measurementOfAnotherPhoneComesDownAndIsStored() throws Exception {
        weighIn(70, 10, 8);
        assertEquals(Synchronization.SYNCHRONIZATION_SUCCESSFUL, sync());
        // Source is kept from the first phone, to show later that the downloaded row is that same
        // measurement and not a new one.
        String source = column("Select Source from ScaleMeasurements").get(0);

        secondPhone();   // the sign-in's sync brings it down
        // The sign-in's download has not finished yet, so the test waits until a row appears.
        idleUntil(() -> !column("Select Source from ScaleMeasurements").isEmpty());
        assertEquals(Arrays.asList(source), column("Select Source from ScaleMeasurements"));
        assertEquals(Arrays.asList(70.0), numbers("Select WeightKg from ScaleMeasurements"));
        assertEquals(Arrays.asList("1"), column("Select DownloadedRecords from SyncHistoryDetail where TableName='ScaleMeasurement'"));
        // the counter moved on: the next sync brings nothing twice
        assertEquals(Synchronization.SYNCHRONIZATION_SUCCESSFUL, sync());
        // Still one measurement row, and still one detail row for the table. The second run did
        // not download it again.
        assertEquals(1, column("Select Source from ScaleMeasurements").size());
        assertEquals(1, column("Select SyncHistoryId from SyncHistoryDetail where TableName='ScaleMeasurement'").size());
    }

    @Test
    public void masterDataFillsTheLookUpsAndWithoutCloudTheBundledListIsUsed() throws Exception {
        List<String> bundled = new ArrayList<>();
        // bundled holds the lookup values that LookupHandler reads from the app's bundled JSON.
        // The download-only sync must fill the LookUp table with the same values in the same
        // order.
        for (LookUpUpgrade l : new LookupHandler().getLookUpArrayFromJson(RuntimeEnvironment.getApplication())) bundled.add(l.getValue());

        assertEquals(Synchronization.SYNCHRONIZATION_SUCCESSFUL, new Synchronization(RuntimeEnvironment.getApplication()).synchronizeDownloadOnlyTables(true));
        assertEquals(bundled, column("Select Value from LookUp order by LookupId"));
        // the cloud's legal texts, each once: those the schema ships are replaced, not doubled
        List<String> legal = new ArrayList<>();
        for (JsonElement text : cloud.state().masterData.get("legalInformation")) legal.add(text.getAsJsonObject().get("GlobalTime").getAsString());
        // The cloud array's order must match the table's Id order. Each text therefore appears
        // exactly once, with no copy left over from the schema.
        assertEquals(legal, column("Select GlobalTime from LegalInformation order by Id"));
        assertTrue(column("Select DeviceName from ObbetiaDevices").contains("BPM Smart"));

        newPhone();
        // A fresh database with no network: the download-only sync cannot fill LookUp, so the
        // table stays empty.
        noNetwork();
        new Synchronization(RuntimeEnvironment.getApplication()).synchronizeDownloadOnlyTables(true);
        assertEquals(0, column("Select Value from LookUp").size());
        // The static LOOKUP_JSON_ARRAY is emptied, so a list filled earlier in this JVM cannot
        // supply the language values. Even so, getLanguageValue must still include de-DE.
        Constants.LOOKUP_JSON_ARRAY = new ArrayList<>();
        assertTrue(new LookupDataHelper().getLanguageValue(RuntimeEnvironment.getApplication()).contains("de-DE"));
    }

    @Test
    public void refusedLogInOrNoNetworkEndsTheRunAndKeepsTheMeasurement() {
        weighIn(70, 10, 8);
        // The changed password makes the run's log-in fail, so sync returns INVALID_USER. The
        // second run has no server to reach.
        account.password = "Changed-Elsewhere-1";
        assertEquals(Synchronization.INVALID_USER, sync());
        noNetwork();
        assertEquals(Synchronization.SYNCHRONIZATION_UNSUCCESSFUL, sync());

        assertEquals(1, column("Select ID from SynchronizationQueue where TableName='ScaleMeasurement'").size());
        // Both failed runs are recorded in order: status "1" for the refused log-in, then "4" for
        // the missing network. The weigh-in stays in the queue.
        assertEquals(Arrays.asList("1", "4"), column("Select Status from SyncHistory where SyncHistoryId > ? order by SyncHistoryId", signInRun));
    }
}
