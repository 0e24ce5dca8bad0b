package com.cydezo.common.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.obbetia.connect.healthmanager.core.json.LookUpUpgrade;
import com.obbetia.connect.healthmanager.core.json.WeightSettings;
import com.obbetia.connect.healthmanager.core.util.LookupHandler;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.DbTestBase;
import com.obbetia.connect.healthmanager.data.datahelper.LookupDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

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

    private static final String EMAIL = "anna@example.org", PASSWORD = "Anna-Secret-2024";
    private CloudServer cloud;
    private CloudState.Account account;

    @Before
    public void startCloudAndLogIn() throws Exception {
        cloud = CloudServer.start(0);
        System.setProperty(CloudServer.SETTING, cloud.setting());
        account = cloud.state().createAccount(EMAIL, PASSWORD, new JsonObject(), null);
        logIn();
        Constants.currentUserWeightSettings = new WeightSettings();
    }

    @After
    public void stopCloud() {
        if (cloud != null) cloud.stop();
        System.clearProperty(CloudServer.SETTING);
    }

    /** The session and the sync counters a log-in leaves on the phone (LogInScreenNew.insertSyncRecordHistory). */
    private void logIn() {
        Constants.EMAIL_ID = EMAIL;
        Constants.encryptedPassword = CloudState.encryptPassword(PASSWORD);
        Constants.FINAL_IDENTIFIER = account.finalIdentifier;
        net.zetetic.database.sqlcipher.SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (String table : new String[]{"ASSettings", "DeviceClassDurationSettings", "GlucoseMeasurement", "GlucoseSettings",
                "MeasurementMedicationRef", "Measurements", "Medication", "ScaleMeasurement", "User", "Settings", "UserDevices",
                "UserTargetWeight", "UserWHRManagement", "ASMeasurements", "ASMeasurementDetails", "SleepDetails", "SleepMaster",
                "WeightSettings", "PdfExportStatistics", "UserProfilePicture", "LoginActivity", "ClientManagement"}) {
            db.execSQL("INSERT INTO SyncRecordHistory (UserId, LastsyncHistoryID, TableName) VALUES (?, 0, ?)", new Object[]{Constants.USER_ID, table});
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    private static int sync() {
        return new Synchronization(RuntimeEnvironment.getApplication()).startSynchronization();
    }

    @Test
    public void measurementGoesUpQueueEmptiesAndHistoryRecordsTheRun() {
        weighIn(70, 10, 8);
        assertEquals(1, column("Select ID from SynchronizationQueue where TableName='ScaleMeasurement'").size());

        assertEquals(Synchronization.SYNCHRONIZATION_SUCCESSFUL, sync());

        assertEquals(0, column("Select ID from SynchronizationQueue").size());
        CloudState.Account stored = cloud.state().account(EMAIL);
        assertEquals(1, stored.tables.get("ScaleMeasurement").size());
        assertEquals(70.0, stored.tables.get("ScaleMeasurement").get(0).data.get("WeightKg").getAsDouble(), 0.001);
        assertEquals(Arrays.asList("5"), column("Select Status from SyncHistory"));
        assertEquals(Arrays.asList("5"), column("Select UploadStatus from SyncHistoryDetail where TableName='ScaleMeasurements'"));
    }

    /** Another phone of the same account: a new app database, no token yet. */
    private void secondPhone() {
        closeDatabase();
        RuntimeEnvironment.getApplication().deleteDatabase(DatabaseHelper.DATABASE_NAME);
        RuntimeEnvironment.getApplication().getSharedPreferences("Synchronization", 0).edit().clear().commit();
        openFreshDatabaseWith("DEV2");
        logIn();
    }

    private void openFreshDatabaseWith(String deviceId) {
        try {
            openFreshDatabase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Constants.APP_DEVICE_ID = deviceId;
    }

    @Test
    public void measurementOfAnotherPhoneComesDownAndIsStored() {
        weighIn(70, 10, 8);
        assertEquals(Synchronization.SYNCHRONIZATION_SUCCESSFUL, sync());
        String source = column("Select Source from ScaleMeasurements").get(0);

        secondPhone();
        assertEquals(0, column("Select Source from ScaleMeasurements").size());
        assertEquals(Synchronization.SYNCHRONIZATION_SUCCESSFUL, sync());

        assertEquals(Arrays.asList(source), column("Select Source from ScaleMeasurements"));
        assertEquals(Arrays.asList(70.0), numbers("Select WeightKg from ScaleMeasurements"));
        assertEquals(Arrays.asList("1"), column("Select DownloadedRecords from SyncHistoryDetail where TableName='ScaleMeasurement'"));
        // the counter moved on: the next sync brings nothing twice
        assertEquals(Synchronization.SYNCHRONIZATION_SUCCESSFUL, sync());
        assertEquals(1, column("Select Source from ScaleMeasurements").size());
        assertEquals(1, column("Select SyncHistoryId from SyncHistoryDetail where TableName='ScaleMeasurement'").size());
    }

    @Test
    public void masterDataFillsTheLookUpsAndWithoutCloudTheBundledListIsUsed() {
        List<String> bundled = new ArrayList<>();
        for (LookUpUpgrade l : new LookupHandler().getLookUpArrayFromJson(RuntimeEnvironment.getApplication())) bundled.add(l.getValue());

        assertEquals(Synchronization.SYNCHRONIZATION_SUCCESSFUL, new Synchronization(RuntimeEnvironment.getApplication()).synchronizeDownloadOnlyTables(true));
        assertEquals(bundled, column("Select Value from LookUp order by LookupId"));
        assertTrue(column("Select Info from LegalInformation").size() > 0);
        assertTrue(column("Select DeviceName from ObbetiaDevices").contains("BPM Smart"));

        secondPhone();
        cloud.stop();
        cloud = null;
        new Synchronization(RuntimeEnvironment.getApplication()).synchronizeDownloadOnlyTables(true);
        assertEquals(0, column("Select Value from LookUp").size());
        Constants.LOOKUP_JSON_ARRAY = new ArrayList<>();
        assertTrue(new LookupDataHelper().getLanguageValue(RuntimeEnvironment.getApplication()).contains("de-DE"));
    }

    @Test
    public void refusedLogInOrNoNetworkEndsTheRunAndKeepsTheMeasurement() {
        weighIn(70, 10, 8);
        account.password = "Changed-Elsewhere-1";
        assertEquals(Synchronization.INVALID_USER, sync());
        cloud.stop();
        cloud = null;
        assertEquals(Synchronization.SYNCHRONIZATION_UNSUCCESSFUL, sync());

        assertEquals(1, column("Select ID from SynchronizationQueue where TableName='ScaleMeasurement'").size());
        assertEquals(Arrays.asList("1", "4"), column("Select Status from SyncHistory order by SyncHistoryId"));
    }
}
