/*
 * Keeps the local SQLCipher database and the server in step for the current user. A full run opens
 * a SyncHistory row and checks the stored access token with the token service. It then uploads
 * every SynchronizationQueue row as one JSON request and deletes the queue rows whose per-table
 * counts the server confirms. Next it sends a download request built from per-table counters and
 * merges each returned list into its table, keeping the copy with the newer GlobalTime. Instance
 * fields carry state between these steps (queue counts, highest queue ID sent, completion flags),
 * and Constants carries the history row id and cached user data, so the steps depend on running in
 * this order on one instance.
 */
package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetDownloadOnlyTables;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceClassInfoDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GlucoseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.obbetia.connect.healthmanager.core.webservices.PostProcessSyncService;
import com.obbetia.connect.healthmanager.core.json.CloudUUID;
import com.obbetia.connect.healthmanager.core.json.UploadDataCounts;
import java.util.ArrayList;
import com.obbetia.connect.healthmanager.core.events.UpdateActivitySensorDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateActivitySensorLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressureDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressureLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateGlucoseDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateGlucoseLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateMedicationDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateMedicationDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.json.SynchronizationResponse;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.deviceClass.ble.BleApi;
import java.text.ParseException;
import com.obbetia.connect.healthmanager.core.json.ObbetiaDevices;
import com.obbetia.connect.healthmanager.core.json.Devices;
import java.util.Calendar;
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.json.GlucoseMeasurements;
import com.obbetia.connect.healthmanager.core.json.MasterMedication;
import com.obbetia.connect.healthmanager.core.json.Medication;
import android.graphics.Bitmap;
import com.obbetia.connect.healthmanager.core.json.BPInfo;
import com.obbetia.connect.healthmanager.core.json.GlucoseInfo;
import com.obbetia.connect.healthmanager.core.json.LookUpMaster;
import com.obbetia.connect.healthmanager.core.json.LookupDetails;
import com.obbetia.connect.healthmanager.core.json.MeasurementMedicationRef;
import com.obbetia.connect.healthmanager.core.json.ProductOverview;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewDetails;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewImages;
import com.obbetia.connect.healthmanager.core.json.ScaleInfo;
import com.obbetia.connect.healthmanager.core.json.AppConfig;
import com.obbetia.connect.healthmanager.core.json.LegalInformation;

/**
 * Synchronizes the local database with the server: uploads queued records,
 * downloads changes and keeps the sync history up to date.
 */
public class Synchronization {

    /**
     * Result codes of the public entry points. startSynchronization and
     * uploadSynchronizationRequest map the token service's user status onto SUCCESSFUL,
     * UNSUCCESSFUL, INVALID_USER, DELETED_USER, USER_LOKED, USER_PASSWORD_RESET_SERVERSIDE or
     * UNKNOWN_ERROR. synchronizeDownloadOnlyTables returns only the first two.
     */
    public static final int SYNCHRONIZATION_SUCCESSFUL = 0;
    public static final int SYNCHRONIZATION_UNSUCCESSFUL = 1;
    public static final int VALID_USER = 2;
    public static final int INVALID_USER = 3;
    public static final int DELETED_USER = 4;
    public static final int USER_LOKED = 5;
    public static final int UNKNOWN_ERROR = 6;
    public static final int USER_PASSWORD_RESET_SERVERSIDE = 7;

    public static final int SYNC_VERSION_MATCHED = 7;

    public static final int SYNC_VERSION_NOT_MATCHED = 8;
    public static final int OTHER_ERROR = 9;

    /**
     * Two loggers run side by side: this SLF4J logger and android.util.Log with TAG. Most failure
     * paths write to both, so a change to error reporting usually has to touch both calls.
     */
    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private final String TAG = "Synchronization";
    private Context context;
    /**
     * Lower bound sent as LastSyncDateForDownlaodTables in download requests. Each run sets it
     * first, from the last successful SyncHistory row or from the guest preference.
     * appendSyncDownloadJsonData replaces it with a fixed early timestamp while the
     * IsFirstTimeSyncRequire preference is set.
     */
    private String lastSyncronizationDate = null;

    /**
     * ID of the last SynchronizationQueue row read while the upload body was built. Rows are read
     * in ascending ID order, so this is the highest ID sent. Queue deletions use ID <= this value,
     * so rows queued while the request was in flight stay for the next run.
     */
    private int lastSyncQueueID;

    /**
     * Passed as syncId to PostProcessSyncService so the service can tell an upload request from a
     * download request; both go through the same call.
     */
    public static final int UPLOAD = 0;
    public static final int DOWNLOAD = 1;
    /**
     * The private preferences file "Synchronization". It holds the per-user token
     * (AccessToken_<userId>), the per-user sync interval (SyncIntervalTime_<userId>),
     * LastSynchronizationDateForGuestUser and the IsFirstTimeSyncRequire flag.
     */
    private SharedPreferences synchronizationPreferences = null;
    /**
     * Token sent with every upload and download request. It is loaded from preferences just before
     * the token check and replaced when the service hands back a different one, so it is only
     * meaningful after that check has run.
     */
    private String currentAccessToken = "";
    /**
     * Set once the upload phase has finished, either because nothing was queued or because the
     * server counts were processed. updateSyncHistoryForUpload and insertDownloadedRecords close
     * the SyncHistory row only when this is true.
     */
    private boolean uploadComplete;
    /**
     * Set to true when the download phase, or the upload-only path, has reached its end; reset to
     * false at the start of each run.
     */
    private boolean downloadComplete;

    /**
     * Per-table count of queued rows for the current user, taken just before the upload.
     * updateTableSyncHistoryDetail compares each server count against this snapshot. Keys are
     * queue TableName values such as ScaleMeasurement, which do not always match the history table
     * names.
     */
    private HashMap<String, Integer> recordCounterMap = null;

    /**
     * Table names used both as SQLite table names and as TableName values in the queue and history
     * tables. Renaming one changes which rows the deletes and updates below match.
     */
    private String sync_user = "User";
    private String sync_SystemSettings = "Settings";
    private String sync_Devices = "Devices";
    private String sync_GlucoseSettings = "GlucoseSettings";
    private String sync_ASSettings = "ASSettings";
    private String sync_DeviceClassDuration = "DeviceClassDurationSettings";
    private String sync_ScaleMeasuremant = "ScaleMeasurements";
    /**
     * The blood pressure table is named Measurements, and the queue and history rows for it use
     * the same name.
     */
    private String sync_BPMeasurements = "Measurements";
    private String sync_GlucoseMeasurement = "GlucoseMeasurements";
    private String sync_Medication = "Medication";
    private String sync_MasterMedication = "MedicationMaster";
    private String sync_MeasurementMedicationRef = "MeasurementMedicationRef";
    private String sync_UserDevices = "UserDevices";
    private String sync_LookupDetails = "LookupDetails";
    private String sync_LookUpMaster = "LookUpMaster";
    private String sync_BPInfo = "BPInfo";
    private String sync_ProductOverview = "ProductOverview";
    private String sync_ProductOverviewDetails = "ProductOverviewDetails";
    private String sync_ScaleInfo = "ScaleInfo";
    private String sync_GlucoseInfo = "GlucoseInfo";
    /**
     * Queue of local changes awaiting upload. Each row holds TableName, RecordData (already
     * escaped JSON text), UserId and an ID used for ordering and for the delete bound.
     */
    private String sync_SynchronizationQueue = "SynchronizationQueue";
    /**
     * One row per sync run: UserId, StartTime, EndTime and Status. This class writes 1 when a run
     * starts, 4 when it is unsuccessful and 5 when it is successful.
     */
    private String sync_SyncHistory = "SyncHistory";
    /**
     * Per-table rows of a run, keyed by SyncHistoryId and TableName. A row holds the upload and
     * download start/end times, their statuses and their record counts.
     */
    private String sync_SyncHistoryDetail = "SyncHistoryDetail";
    /**
     * Per-user, per-table download counters (LastsyncHistoryID). They are sent back to the server
     * as <Table>LastCount in the next download request.
     */
    private String sync_SyncRecordHistory = "SyncRecordHistory";
    private String sync_DeviceClientDetails = "DeviceClientDetails";
    private String sync_DeviceClientRelationship = "DeviceClientRelationship";
    private String sync_ObbetiaDevices = "ObbetiaDevices";
    private String sync_ASMeasurementDetails = "ASMeasurementDetails";
    private String sync_ASMeasurements = "ASMeasurements";
    private String sync_SleepDetails = "SleepDetails";
    private String sync_SleepMaster = "SleepMaster";

    /**
     * Data helpers built once per instance in the constructor. The download merge uses them to
     * recalculate averages, merge sleep and activity data, look up device configurations and
     * update settings.
     */
    private DeviceDataHelper deviceDataHelper = null;
    private BlutDruckDataHelper bloodPressureDataHelper = null;
    private GewichtDataHelper scaleDataHelper = null;
    private GlucoseDataHelper glucoseDataHelper = null;
    private SettingsDataHelper settingsDataHelper = null;
    private ActivitySensorDataHelper activitySensorDataHelper = null;
    private SleepDataHelper sleepDataHelper = null;
    private DeviceClassInfoDataHelper deviceClassInfoDataHelper = null;
    private CommonDataHelper commonDataHelper = null;

    /**
     * Callback fired by startSynchronization after a successful token check and before any data is
     * uploaded. The upload-only path does not fire it.
     */
    public interface SyncIntervalTime {
        void onLoginToAPICompleted();
    }

    /**
     * Optional listener set through setSyncIntervalTimeListener; null means no callback is made.
     */
    private SyncIntervalTime syncIntervalTime = null;

    /**
     * Builds every data helper up front so later methods can use them without null checks, and
     * binds the private preferences file. No database or network work happens here.
     */
    public Synchronization(Context context) {
        this.context = context;
        deviceDataHelper = new DeviceDataHelper(this.context);
        bloodPressureDataHelper = new BlutDruckDataHelper(this.context);
        scaleDataHelper = new GewichtDataHelper(this.context);
        glucoseDataHelper = new GlucoseDataHelper(this.context);
        settingsDataHelper = new SettingsDataHelper(this.context);
        activitySensorDataHelper = new ActivitySensorDataHelper(this.context);
        sleepDataHelper = new SleepDataHelper(this.context);
        deviceClassInfoDataHelper = new DeviceClassInfoDataHelper(this.context);
        commonDataHelper = new CommonDataHelper(this.context);
        synchronizationPreferences = this.context.getSharedPreferences("Synchronization", Context.MODE_PRIVATE);
    }

    /**
     * Runs a full upload-then-download sync and returns one of the result codes. The SyncHistory
     * row is inserted before the token call so that failures can be recorded against it. Upload
     * has to come before download because the download merge closes the history row only when
     * uploadComplete is already set. Any exception, including those rethrown from the request
     * helper, ends in updateSyncHistoryUnsuccess and SYNCHRONIZATION_UNSUCCESSFUL.
     */
    public int startSynchronization() {

        Log.i(TAG, TAG + " Start");
        try {
            // Reset per run; both flags are read later to decide whether this run's history row
            // may be closed.
            uploadComplete = false;
            downloadComplete = false;
            // Sets Constants.SYNC_HISTORY_ID, the row id every history write in this run targets,
            // including the failure update in the catch block.
            insertSyncHistory(); // Inserting data in synchronization history
            // Read before any request, so the download asks for changes since the start of the
            // last run whose history row reached status 5.
            lastSyncronizationDate = getLastSynchronizationDateForUser();
            // The stored token for this user (an empty string on the first run) is assigned to
            // currentAccessToken inline and sent to the token service. The service answers with
            // the user status and possibly a new token.
            String jsonData = GetAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(true, currentAccessToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID, "")));
            Gson gson = new Gson();
            // Gson returns null for a null or empty response, so an unreachable service falls into
            // the else branch below rather than throwing here.
            AccessToken accessToken = gson.fromJson(jsonData, AccessToken.class);
            if (accessToken != null && accessToken.getUserStatus() != null) {
                // If web services is available
                if (accessToken.getUserStatus().equals("Valid")) {
                    accessToken.setPdfExportStatisticsDate(context);
                    // **** if access token is not matched
                    if (!currentAccessToken.equals(accessToken.getAccessToken())) {
                        // Saved under the user-specific key so the next run starts with the token
                        // the server issued last.
                        synchronizationPreferences.edit().putString("AccessToken_" + Constants.USER_ID, accessToken.getAccessToken()).apply();
                        currentAccessToken = accessToken.getAccessToken();
                    }

                    Log.i(TAG, "Successful token -> " + currentAccessToken);
                    // Stored per user before the listener fires, so the new interval is already
                    // saved when onLoginToAPICompleted runs.
                    synchronizationPreferences.edit().putInt("SyncIntervalTime_" + Constants.USER_ID, accessToken.getSyncIntervalTime()).apply();

                    if (syncIntervalTime != null) {
                        syncIntervalTime.onLoginToAPICompleted();
                    }

                    // An exception from either phase skips the token expiry call and goes straight
                    // to the catch block.
                    uploadSynchronizationData(); // UPLOAD
                    Log.i(TAG, "Upload Successful");
                    downloadSynchronizationData(); // DOWNLOAD
                    Log.i(TAG, "Download Successful");
                    // The expiry response is only logged; only an exception from this call would
                    // change the result returned below.
                    String jsonResponse = ExpireAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(false, currentAccessToken));
                    Log.i(TAG, "Expired Access Token Response : " + jsonResponse);
                    return SYNCHRONIZATION_SUCCESSFUL;
                } else if (accessToken.getUserStatus().equals("Deleted")) {
                    // These non-valid statuses return without touching the SyncHistory row
                    // inserted above; only the null-response and exception paths mark it with
                    // status 4.
                    return DELETED_USER;
                } else if (accessToken.getUserStatus().equals("InValid")) {
                    return INVALID_USER;
                } else if (accessToken.getUserStatus().equals("Locked")) {
                    return USER_LOKED;
                } else if (accessToken.getUserStatus().equals("PasswordReset")) {
                    return USER_PASSWORD_RESET_SERVERSIDE;
                } else {
                    return UNKNOWN_ERROR;
                }
            } else {
                // The two checks differ only in what gets logged; a null response and a missing
                // status both end as unsuccessful with the history row marked failed.
                if (accessToken == null) {
                    log.debug("AccessToken ->" + accessToken);
                    Log.d(TAG, "AccessToken ->" + accessToken);
                } else if (accessToken.getUserStatus() == null) {
                    log.debug("UserStatus ->" + accessToken.getUserStatus());
                    Log.d(TAG, "UserStatus ->" + accessToken.getUserStatus());
                }

                // If web services is not available
                updateSyncHistoryUnsuccess();
                return SYNCHRONIZATION_UNSUCCESSFUL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startSynchronization()", e);
            log.error("startSynchronization() - ", e);
            // If there is any error during synchronization
            updateSyncHistoryUnsuccess();
            // The history row of this run was already inserted, so updateSyncHistoryUnsuccess can
            // close it with status 4 even when the failure happened during the token call.
            return SYNCHRONIZATION_UNSUCCESSFUL;
        }
    }

    /**
     * Same token handshake as startSynchronization, but it performs only the upload and then
     * closes the history row itself through updateSyncHistoryForUpload, since no download runs to
     * do it. The interval listener is not notified on this path.
     */
    public int uploadSynchronizationRequest() {

        Log.i(TAG, TAG + " Start");
        try {
            uploadComplete = false;
            downloadComplete = false;
            insertSyncHistory(); // Inserting data in synchronization history
            lastSyncronizationDate = getLastSynchronizationDateForUser();
            // Same handshake as the full sync: the stored token is loaded into currentAccessToken
            // inline and checked by the service.
            String jsonData = GetAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(true, currentAccessToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID, "")));
            Gson gson = new Gson();
            AccessToken accessToken = gson.fromJson(jsonData, AccessToken.class);
            if (accessToken != null && accessToken.getUserStatus() != null) {
                // If web services is available
                if (accessToken.getUserStatus().equals("Valid")) {
                    accessToken.setPdfExportStatisticsDate(context);
                    // **** if access token is not matched
                    if (!currentAccessToken.equals(accessToken.getAccessToken())) {
                        synchronizationPreferences.edit().putString("AccessToken_" + Constants.USER_ID, accessToken.getAccessToken()).apply();
                        currentAccessToken = accessToken.getAccessToken();
                    }

                    Log.i(TAG, "Successful token -> " + currentAccessToken);
                    // The interval is saved here as well, so an upload-only run keeps the stored
                    // interval current.
                    synchronizationPreferences.edit().putInt("SyncIntervalTime_" + Constants.USER_ID, accessToken.getSyncIntervalTime()).apply();

                    uploadSynchronizationData(); // UPLOAD
                    Log.i(TAG, "Upload Successful");
                    // Writes status 5 or 4 and EndTime, but only if the upload phase set
                    // uploadComplete; after a null upload response the row stays at status 1.
                    updateSyncHistoryForUpload();
                    String jsonResponse = ExpireAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(false, currentAccessToken));
                    Log.i(TAG, "Expired Access Token Response : " + jsonResponse);
                    return SYNCHRONIZATION_SUCCESSFUL;
                } else if (accessToken.getUserStatus().equals("Deleted")) {
                    // As in startSynchronization, these statuses return without updating the
                    // SyncHistory row.
                    return DELETED_USER;
                } else if (accessToken.getUserStatus().equals("InValid")) {
                    return INVALID_USER;
                } else if (accessToken.getUserStatus().equals("Locked")) {
                    return USER_LOKED;
                } else if (accessToken.getUserStatus().equals("PasswordReset")) {
                    return USER_PASSWORD_RESET_SERVERSIDE;
                } else {
                    return UNKNOWN_ERROR;
                }
            } else {
                if (accessToken == null) {
                    log.debug("AccessToken ->" + accessToken);
                    Log.d(TAG, "AccessToken ->" + accessToken);
                } else if (accessToken.getUserStatus() == null) {
                    log.debug("UserStatus ->" + accessToken.getUserStatus());
                    Log.d(TAG, "UserStatus ->" + accessToken.getUserStatus());
                }

                // If web services is not available
                updateSyncHistoryUnsuccess();
                // Same outcome as the exception path below: the history row gets status 4 and the
                // caller gets SYNCHRONIZATION_UNSUCCESSFUL.
                return SYNCHRONIZATION_UNSUCCESSFUL;
            }
        } catch (Exception e) {
            Log.e(TAG, "uploadSynchronizationRequest()", e);
            log.error("uploadSynchronizationRequest() - ", e);
            // If there is any error during synchronization
            updateSyncHistoryUnsuccess();
            return SYNCHRONIZATION_UNSUCCESSFUL;
        }
    }

    /**
     * Stands in for the download phase on the upload-only path. It marks the download as done and,
     * when the upload reached its end, writes status 5 or 4 from uploadStatus plus an EndTime. If
     * the upload request returned null, uploadComplete is still false and the row is left open.
     */
    private void updateSyncHistoryForUpload() {
        downloadComplete = true;
        if (uploadComplete) {
            ContentValues cv = new ContentValues();
            if (uploadStatus) // UPLOAD Successfully
                cv.put("Status", 5);
            else
                // UPLOAD Unsuccessfully
                cv.put("Status", 4);
            updateSyncHistory(cv);
        }
    }

    /**
     * Opens a SyncHistory row for the current user with status 1 and a UTC start time in
     * yyyy-MM-dd'T'HH:mm:ss.SSS, and publishes its row id through Constants.SYNC_HISTORY_ID.
     * SQLite insert returns -1 on failure, and that value would then be the id used by later
     * updates.
     */
    private void insertSyncHistory() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        // Fixed-width UTC text sorts in time order, which the StartTime DESC query in
        // getLastSynchronizationDateForUser relies on.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startDate = sdf.format(new java.util.Date());
        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);
        cv.put("StartTime", startDate);
        cv.put("Status", 1);

        Constants.SYNC_HISTORY_ID = (int) db.insert(sync_SyncHistory, null, cv);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the StartTime of the newest status-5 SyncHistory row for this user. It falls back to
     * DatabaseManager.getLastDBSyncDate when there is no such row or its StartTime is null. A run
     * that ends with status 4 does not move the window forward, so the next download asks again
     * from the last fully successful start.
     */
    private String getLastSynchronizationDateForUser() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        String lastSyncronizationDate = null;
        // StartTime DESC with limit "1" keeps only the latest successful row; the user id is
        // passed as a bound string argument.
        cursor = db.query(sync_SyncHistory, new String[]{"StartTime"},
                "UserId=? AND Status=?",
                new String[]{"" + Constants.USER_ID, "5"}, null, null,
                "StartTime DESC", "1");
        // moveToFirst on an empty cursor just returns false; the count check below guards the
        // read.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) { // Checks if last synchronization date is present in the table or not
            if (cursor.getString(cursor.getColumnIndex("StartTime")) != null)
                lastSyncronizationDate = cursor.getString(cursor.getColumnIndex("StartTime"));
            else
                lastSyncronizationDate = DatabaseManager.getLastDBSyncDate(TAG, log);

        } else {
            // From Database installation date
            lastSyncronizationDate = DatabaseManager.getLastDBSyncDate(TAG, log);
        }
        Log.i(TAG, "Last " + TAG + " Date: " + lastSyncronizationDate);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return lastSyncronizationDate;
    }

    /**
     * Upload phase. The queue is counted and its SyncHistoryDetail rows (status 1) are created
     * before the body is built, so the counts compared later describe the same snapshot. The body
     * is built once to see whether there is any work; the queued rows are then patched in the
     * database, and the body is rebuilt from the patched rows. An empty queue sets uploadComplete
     * directly; otherwise updateTableSyncHistoryDetail sets it once the server answers.
     */
    private void uploadSynchronizationData() {
        // Snapshot taken before the fix-up passes. Those passes rewrite rows but do not add or
        // remove any, so the per-table counts stay valid.
        recordCounterMap = getTableRecordCountMap();
        // Starts as true. Each table checked in updateTableSyncHistoryDetail overwrites it, so its
        // final value comes from the last table in that method's order whose server count was
        // non-zero.
        uploadStatus = true;
        insertTableSyncHistoryDetail();
        String uploadRequestJsonData = getSynchronizationUploadJSONData();
        if (!TextUtils.isEmpty(uploadRequestJsonData)) {
            // Each of these five passes queries SynchronizationQueue itself and rewrites rows in
            // place, quoting bare values of one field. The body built above is therefore stale and
            // has to be rebuilt.
            removeInvalidCommentData(uploadRequestJsonData);
            removeInvalidNoteData(uploadRequestJsonData);
            removeInvalidHowOftenTakenData(uploadRequestJsonData);
            removeInvalidMedicationNameData(uploadRequestJsonData);
            removeInvalidReasonForTakingData(uploadRequestJsonData);

            // Rebuilt so the request carries the rows as patched above. This read also resets
            // lastSyncQueueID to the highest ID now in the queue.
            uploadRequestJsonData = getSynchronizationUploadJSONData();

            //remove \n \r from json data
            try {
                // RecordData is escaped JSON placed inside a JSON string, so a raw line feed must
                // be escaped for both levels. The replacement text is two backslashes followed by
                // n: the outer parse turns it into backslash-n, and the inner parse turns that
                // into a line feed.
                uploadRequestJsonData = uploadRequestJsonData.replace("\n","\\\\n");
                // Carriage returns get the same two-level escape as line feeds.
                uploadRequestJsonData = uploadRequestJsonData.replace("\r","\\\\r");
            } catch (Exception e){
                log.error(TAG + " uploadSynchronizationData removing \n & \r - error:" + Log.getStackTraceString(e));
            }
            if (!TextUtils.isEmpty(uploadRequestJsonData)) {
                // Exceptions from the service propagate out of this method to the entry point's
                // catch block, which marks the run unsuccessful.
                String jsonResponse = sendSynchronizationRequestWithData(uploadRequestJsonData, UPLOAD);
                // A null response leaves uploadComplete false, so neither
                // updateSyncHistoryForUpload nor insertDownloadedRecords will close the history
                // row for this run.
                if (jsonResponse != null) {
                    updateTableSyncHistoryDetail(jsonResponse);
                }
            } else {
                // Reached when the rebuilt body came back empty, for example when the rebuild
                // query failed and getSynchronizationUploadJSONData returned its empty default.
                uploadComplete = true;
            }
        } else {
            // Nothing queued for this user. The upload counts as complete with uploadStatus still
            // true, so the history row can close as successful.
            uploadComplete = true;
        }
    }

    /**
     * Download phase: it sends the counter-based request and then merges the response. Exceptions
     * from the request propagate to the caller. downloadStartTime is taken after the response
     * arrives, so it marks the start of local processing and becomes DownloadStartTime in every
     * SyncHistoryDetail row the merge writes.
     */
    private void downloadSynchronizationData() {
        String jsonResponse = sendSynchronizationRequestWithData(getSynchronizationDownloadJSONData(), DOWNLOAD);
        // Must be set before insertDownloadedRecords, which formats it for each downloaded table's
        // history row.
        downloadStartTime = new java.util.Date();
        // A null response skips the merge entirely, so the SyncHistory row is not closed by this
        // run and no refresh events are posted.
        if (jsonResponse != null) {
            insertDownloadedRecords(jsonResponse);
        }
    }

    /**
     * Download-only sync that sends no access token. It posts the counters and client info to the
     * download-only service and merges the response. Setting uploadComplete and uploadStatus first
     * makes insertDownloadedRecords run its closing branch and post the UI events. The guest date
     * is saved only after the merge succeeds, so a failed run repeats the same window next time.
     */
    public int synchronizeDownloadOnlyTables() {
        Log.d(TAG, "Guest Synchronization Start");
        log.debug(TAG + " Guest Synchronization Start");

        String guestLastSyncronizationDate = "";
        guestLastSyncronizationDate = synchronizationPreferences.getString("LastSynchronizationDateForGuestUser", "");
        // An empty preference means no earlier guest sync, so the window starts at the database's
        // own date.
        lastSyncronizationDate = guestLastSyncronizationDate.length() == 0 ? DatabaseManager.getLastDBSyncDate(TAG, log) : guestLastSyncronizationDate;
        Log.d(TAG, "Guest Last Synchronization Date :: " + lastSyncronizationDate);
        log.debug(TAG + "  Guest Last Synchronization Date :: " + lastSyncronizationDate);


        // No upload happens on this path; these flags let insertDownloadedRecords treat the upload
        // as finished and successful.
        uploadComplete = true;
        uploadStatus = true;
        try {
            // Null dynamic data leaves out FinalIdentifier, IsAutomaticSync, ClientDateTime and
            // exception_log, which only the full download request sends.
            String downloadJsonData = appendSyncDownloadJsonData(getDownloadRecordCounter(), null); // with download record counter
            GetDownloadOnlyTables downloadOnlyTables = new GetDownloadOnlyTables();
            String jsonResponse = downloadOnlyTables.callWebErvice(downloadJsonData);

            // A null response makes Gson return null inside insertDownloadedRecords. The exception
            // that follows is caught below and reported as SYNCHRONIZATION_UNSUCCESSFUL.
            insertDownloadedRecords(jsonResponse);
            Log.d(TAG, "Guest Synchronization Completed");
            log.debug(TAG + " Guest Synchronization Completed");
            // store the sync date for the guest user
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The end time of this run, in UTC with milliseconds, becomes the window start of the
            // next guest sync.
            String startTime = sdf.format(new java.util.Date());
            SharedPreferences.Editor editor = synchronizationPreferences.edit();
            editor.putString("LastSynchronizationDateForGuestUser", startTime);
            editor.apply();
            return SYNCHRONIZATION_SUCCESSFUL;
        } catch (Exception e) {
            Log.e(TAG, "synchronizeDownloadOnlyTables()", e);
            log.error("synchronizeDownloadOnlyTables() - ", e);
            return SYNCHRONIZATION_UNSUCCESSFUL;
        }
    }

    /**
     * Counts queued rows per TableName for the current user in one GROUP BY query, writing over a
     * map pre-seeded with zeros. Example: three Measurements rows and one User row give
     * Measurements=3, User=1 and 0 for every other seeded key. A table name missing from the seed
     * is still added by put.
     */
    private HashMap<String, Integer> getTableRecordCountMap() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        HashMap<String, Integer> recordCountMap = initializeRecordMap();

        Cursor cursor;
        // The count column is read back by its literal name count(TableName), so the select
        // expression and the getColumnIndex key must stay identical.
        cursor = db.rawQuery("select TableName,count(TableName) from SynchronizationQueue where" + " UserId=" + Constants.USER_ID + " group by TableName", null);
        // With no queued rows the map keeps only the seeded zeros, and
        // insertTableSyncHistoryDetail then creates no detail rows.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                recordCountMap.put(cursor.getString(cursor.getColumnIndex("TableName")), cursor.getInt(cursor.getColumnIndex("count(TableName)")));
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return recordCountMap;
    }

    /**
     * Seeds 0 for every key that insertTableSyncHistoryDetail and updateTableSyncHistoryDetail
     * read with get(). Without the seed, get would return null and unboxing it in a comparison
     * would throw. Keys are queue TableName values, e.g. ScaleMeasurement and GlucoseMeasurement
     * in the singular, unlike their table names.
     */
    private HashMap<String, Integer> initializeRecordMap() {
        HashMap<String, Integer> recordCountMap = new HashMap<String, Integer>();
        recordCountMap.put("User", 0);
        recordCountMap.put("UserDevices", 0);
        recordCountMap.put("Settings", 0);
        recordCountMap.put("ASSettings", 0);
        recordCountMap.put("GlucoseSettings", 0);
        recordCountMap.put("DeviceClassDurationSettings", 0);
        recordCountMap.put("DeviceClientRelationship", 0);
        recordCountMap.put("DeviceClientDetails", 0);
        recordCountMap.put("ScaleMeasurement", 0);
        recordCountMap.put("GlucoseMeasurement", 0);
        recordCountMap.put("Measurements", 0);
        recordCountMap.put("Medication", 0);
        recordCountMap.put("MeasurementMedicationRef", 0);
        recordCountMap.put("ASMeasurementDetails", 0);
        recordCountMap.put("ASMeasurements", 0);
        recordCountMap.put("SleepDetails", 0);
        recordCountMap.put("SleepMaster", 0);
        // PdfExportStatistics has no sync_ field but is counted, uploaded and confirmed like the
        // other tables.
        recordCountMap.put("PdfExportStatistics", 0);
        return recordCountMap;
    }

    /**
     * Upload outcome as judged by the count comparison. The upload methods write it, and the
     * history row is closed with 5 when it is true and 4 when it is false.
     */
    private boolean uploadStatus;
    /**
     * Set in downloadSynchronizationData and read by insertSyncHistoryForDownload for every
     * downloaded table; null until the first full download of this instance.
     */
    private Date downloadStartTime = null;
	
	/**
	 * Performs request to do App Synchronization
	 * 
	 * @param requestData
	 *            JSON formatted data.
	 * @return JSON formatted response on Success. An exception is logged and rethrown.
	 */
	private String sendSynchronizationRequestWithData(String requestData, int syncId) {
		PostProcessSyncService mPostProcess = new PostProcessSyncService();
		String responseString = null;
		try {
			Log.d(TAG, requestData);

			// currentAccessToken must already hold the token confirmed by the token check; syncId
			// tells the service which request kind this is.
			responseString = mPostProcess.callWebErvice(requestData, currentAccessToken, syncId);

		} catch (Exception e) {
			Log.e(TAG, "sendSynchronizationRequestWithData()", e);
			log.error("sendSynchronizationRequestWithData() - ", e);
			// rethrow$ never returns, so the throw keyword here only satisfies the compiler.
			// Checked exceptions from the service leave this method undeclared and reach the
			// callers' catch blocks with their original type.
			throw Synchronization.<RuntimeException>rethrow$(e);
		}
		return responseString;
	}

	/**
	 * Append Download Synchronization Json Data
	 * 
	 * @param dataParameters
	 *            Opening part of the request holding the record counters
	 * @param dynamicJsonData
	 *            Optional Dynamic data for Process sync
	 * @return Append data with JSONRequest based on Dynamic data Json
	 *         parameters
	 */
	private String appendSyncDownloadJsonData(String dataParameters, String dynamicJsonData) {
		// Only element 0, OriginalVersion, is used below. It defaults to an empty string, so
		// CurrentPlateformVersions is just "AN" when no version row exists.
		String[] lastReleaseVersion = getLastReleaseVersion();
		// A first-time sync replaces the window start with a fixed early timestamp so the server
		// returns the full history. insertDownloadedRecords clears the flag after the merge.
		if (synchronizationPreferences.getBoolean("IsFirstTimeSyncRequire", false)) {
			lastSyncronizationDate = "1990-01-01T00:00:00.000";
			log.info(TAG + " appendSyncDownloadJsonData - IsFirstTimeSyncRequire, Last Synchronization Date :: "
					+ lastSyncronizationDate);
		}
		// dataParameters arrives as an opening brace followed by counter entries that each end in
		// a comma, so the first field is appended without a leading comma. With no counters it is
		// just the brace and the result is still a valid object. Example: an opening brace, a
		// counter entry UserLastCount: 3 with its comma, then SourcePlateform and the rest, closed
		// at the end.
		dataParameters += "\"SourcePlateform\":\"Android\"";
		// The key is spelled LastSyncDateForDownlaodTables in the request; the server reads it
		// under that exact name, so the spelling cannot change on one side only.
		dataParameters += ",\"LastSyncDateForDownlaodTables\":\"" + lastSyncronizationDate + "\"";
		dataParameters += ",\"CurrentPlateformVersions\":\"AN" + lastReleaseVersion[0] + "\"";
		// SourcePrefix is the app type and version joined directly to the device id, with no
		// separator.
		dataParameters += ",\"SourcePrefix\":\"" + Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "\"";
		dataParameters += ",\"ImageDownloadSource\":\"IPhone\"";
		// Dynamic data must start with its own comma, as getSynchronizationDownloadJSONData builds
		// it.
		if (!TextUtils.isEmpty(dynamicJsonData))
			dataParameters += dynamicJsonData;
		dataParameters += ",\"DeviceInfo\":\"" + com.obbetia.connect.healthmanager.core.util.Utilities.getDeviceInfo(context) + "\"";
		// Closes the object whose opening brace getDownloadRecordCounter wrote.
		dataParameters += "}";
		return dataParameters;
	}
	
	/**
	 * Builds the JSON request for the download synchronization
	 *
	 * @return JSON formatted download request data
	 */
	private String getSynchronizationDownloadJSONData() {
		// Counters come first because they hold the opening brace that appendSyncDownloadJsonData
		// closes.
		String syncParameters = getDownloadRecordCounter();
		String dynamicParameters = ",\"FinalIdentifier\":\"" + Constants.FINAL_IDENTIFIER + "\"";
		// Sent as a number: 1 when Constants.BACKGROUND_SYNC is set, 0 otherwise.
		dynamicParameters += ",\"IsAutomaticSync\":" + (Constants.BACKGROUND_SYNC?1:0);
		// Second-precision UTC time with a space separator, produced by getClientDateTime.
		dynamicParameters += ",\"ClientDateTime\":\""+ getClientDateTime() + "\"";
		// The stored uncaught-exception log travels inside the download request as a plain string
		// value.
		dynamicParameters += ",\"exception_log\":\""+ com.obbetia.connect.healthmanager.core.util.Utilities.getUncaughtExceptionLog(context) + "\"";
		return appendSyncDownloadJsonData(syncParameters, dynamicParameters);
	}

	/**
	 * Collect DowmloadRecordCounter
	 *
	 * @return download record counter data in recordCounter format
	 */
	private String getDownloadRecordCounter() {
		// Emits one entry per SyncRecordHistory row of the user; the name is TableName plus
		// LastCount and the value is LastsyncHistoryID, unquoted. Example: rows (Measurements, 40)
		// and (User, 3) give an opening brace, then "MeasurementsLastCount": 40, then
		// "UserLastCount": 3, each with its trailing comma. insertSyncRecordHistory writes these
		// values back after each download, so the server learns what the client already has.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] columns = new String[] { "TableName", "LastsyncHistoryID" };
		// The user id is concatenated into the where clause rather than bound; it is an int, so it
		// is matched as a number.
		Cursor cursor = db.query(sync_SyncRecordHistory, columns, "UserId=" + Constants.USER_ID, null, null, null, null);
		String jsonArray = "{";
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// A null LastsyncHistoryID is concatenated as the word null.
				jsonArray += "\"" + cursor.getString(cursor.getColumnIndex(columns[0])) + "LastCount\": "
						+ cursor.getString(cursor.getColumnIndex(columns[1])) + ",";
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		// The returned text is deliberately left open; it is only valid once
		// appendSyncDownloadJsonData has added its fields and the closing brace.
		return jsonArray;
	}

	/**
	 * Builds the upload request from the synchronization queue of the user
	 * 
	 * @return JSON formatted upload data, or an empty string if the queue is empty
	 */
	private String getSynchronizationUploadJSONData() {
		String synchronizeDataParameters = "";
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try {
			database = DatabaseManager.getInstance().openDatabase();
			// Ascending ID keeps the records in queue order and leaves lastSyncQueueID at the
			// highest ID read.
			cursor = database.rawQuery("select * from SynchronizationQueue where UserId =" + Constants.USER_ID
					+ " ORDER BY ID ASC", null);
			String jsonDataRecordsList = "[";
			if (cursor != null && cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					// Overwritten on every row, so after the loop it holds the last, largest ID.
					lastSyncQueueID = cursor.getInt(cursor.getColumnIndex("ID"));
					jsonDataRecordsList += getSyncDataList(cursor) + ",";
				}
				// Drops the comma after the last record.
				jsonDataRecordsList = jsonDataRecordsList.substring(0, jsonDataRecordsList.length() - 1);
				cursor.close();
			}
			jsonDataRecordsList += "]";
			// A length of 2 means the list is just the two brackets, i.e. nothing queued; the
			// method then returns an empty string, which callers treat as no upload.
			if (jsonDataRecordsList.length() != 2) {
				// Result shape: jsonDataRecordsList holding TableName/RecordData pairs, then
				// FinalIdentifier, SourcePlateform Android and DestinationPlateform Cloud.
				synchronizeDataParameters = "{\"jsonDataRecordsList\":" + jsonDataRecordsList;
				synchronizeDataParameters += ",\"FinalIdentifier\":\"" + Constants.FINAL_IDENTIFIER + "\"";
				synchronizeDataParameters += ",\"SourcePlateform\":\"Android\"";
				synchronizeDataParameters += ",\"DestinationPlateform\":\"Cloud\"}";				
			} else {
				return "";
			}
		} catch (Exception e) {
			// On a failure the empty default is returned, which uploadSynchronizationData handles
			// like an empty queue.
			log.error(TAG + " getSynchronizationUploadJSONData error:" + e.getMessage(), e);
		} finally {
			// On the non-empty path the cursor was already closed inside the try, so here it is
			// closed only when that did not happen.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return synchronizeDataParameters;
	}
	/**
	 * Collect sync data in Json record data format
	 *
	 * @param cursor
	 * @return
	 */
	private String getSyncDataList(Cursor cursor) {
		// RecordData is placed between quotes verbatim, so it must already hold backslash-escaped
		// JSON. The quoting passes and the newline escaping in uploadSynchronizationData exist to
		// keep that embedded string valid.
		String singleRecord = "{\"TableName\":\"" + cursor.getString(cursor.getColumnIndex("TableName")) + "\",";
		singleRecord += "\"RecordData\":\""	+ cursor.getString(cursor.getColumnIndex("RecordData")) + "\"}";
		return singleRecord;
	}

	/**
	 * Insert on sync history detail
	 */
	private void insertTableSyncHistoryDetail() {

		// Each block opens one SyncHistoryDetail row with status 1 for a table that has queued
		// rows. Tables with a zero count get no row, and updateTableSyncHistoryDetail then has no
		// row to update for them.
		if (recordCounterMap.get("User") > 0) {
			// getSyncContentValue supplies SyncHistoryId, UploadStartTime and status 1; each block
			// adds only TableName and the queued count.
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "User");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("User"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("UserDevices") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "UserDevices");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("UserDevices"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		// Blood pressure rows are queued and recorded under the same name, Measurements.
		if (recordCounterMap.get("Measurements") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "Measurements");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("Measurements"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("Medication") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "Medication");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("Medication"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("MeasurementMedicationRef") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "MeasurementMedicationRef");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("MeasurementMedicationRef"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		// The queue key is GlucoseMeasurement but the detail row is named GlucoseMeasurements;
		// updateTableSyncHistoryDetail updates by that plural name.
		if (recordCounterMap.get("GlucoseMeasurement") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "GlucoseMeasurements");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("GlucoseMeasurement"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("GlucoseSettings") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "GlucoseSettings");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("GlucoseSettings"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("ASSettings") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "ASSettings");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("ASSettings"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("DeviceClassDurationSettings") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "DeviceClassDurationSettings");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("DeviceClassDurationSettings"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		// Settings are queued under the key Settings, the value of sync_SystemSettings.
		if (recordCounterMap.get("Settings") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "Settings");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("Settings"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		// The queue key ScaleMeasurement becomes the detail name ScaleMeasurements, matching the
		// name the count check updates later.
		if (recordCounterMap.get("ScaleMeasurement") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "ScaleMeasurements");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("ScaleMeasurement"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("DeviceClientDetails") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "DeviceClientDetails");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("DeviceClientDetails"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("DeviceClientRelationship") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "DeviceClientRelationship");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("DeviceClientRelationship"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		// From here the names come from the sync_ fields. insertSyncHistoryDetail writes these
		// rows to SyncHistoryDetail like the others, and the TableName column tells them apart.
		if (recordCounterMap.get(sync_SleepMaster) > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", sync_SleepMaster);
			syncContentValue.put("UploadedRecords", recordCounterMap.get(sync_SleepMaster));
			insertSyncHistoryDetail(syncContentValue, sync_SleepMaster);
		}

		if (recordCounterMap.get(sync_SleepDetails) > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", sync_SleepDetails);
			syncContentValue.put("UploadedRecords", recordCounterMap.get(sync_SleepDetails));
			insertSyncHistoryDetail(syncContentValue, sync_SleepDetails);
		}

		if (recordCounterMap.get(sync_ASMeasurements) > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", sync_ASMeasurements);
			syncContentValue.put("UploadedRecords", recordCounterMap.get(sync_ASMeasurements));
			insertSyncHistoryDetail(syncContentValue, sync_ASMeasurements);
		}

		if (recordCounterMap.get(sync_ASMeasurementDetails) > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", sync_ASMeasurementDetails);
			syncContentValue.put("UploadedRecords", recordCounterMap.get(sync_ASMeasurementDetails));
			insertSyncHistoryDetail(syncContentValue, sync_ASMeasurementDetails);
		}
			
		// After the server confirms this count, updateTableSyncHistoryDetail also resets
		// TotalCount in the PdfExportStatistics table itself.
		if (recordCounterMap.get("PdfExportStatistics") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "PdfExportStatistics");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("PdfExportStatistics"));
			insertSyncHistoryDetail(syncContentValue, "PdfExportStatistics");
		}
	}

    /**
     * Method to update the SynchronizationQueue and SyncHistoryDetail table based on the JSON returned by the webservice
     * @param jsonReturned JSON string with the uploaded record counts returned by the webservice
     */
    private void updateTableSyncHistoryDetail(String jsonReturned) {
        //Build Sync end timestamp
        SimpleDateFormat utcDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        // One end time is shared by every detail row updated in this call.
        utcDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        // UTC with milliseconds, the same pattern as the start times, so start and end compare as
        // text.
        String endTimeStamp = utcDF.format(new Date());

        // Names of tables whose counts did not match, filled alongside the status 4 rows.
        ArrayList<String> failedTables = new ArrayList<>();
        //Open the database connection to perform the DB queries
        SQLiteDatabase sysdb = DatabaseManager.getInstance().openDatabase();

        //Extract the values to populate the ContentValues list from the JSON string
        Gson gson = new Gson();
        // Holds one <Table>LastCount per table. Each block below acts only when the server count
        // is positive. A table that had queued rows but a server count of 0 keeps its detail row
        // at status 1 and its queue rows.
        UploadDataCounts lastUploadCounts = gson.fromJson(jsonReturned, UploadDataCounts.class);

        //Check if User records were uploaded
        if (lastUploadCounts.getUserLastCount() > 0) {
            // Rule for every block: equal counts mean the server took all rows of that table, so
            // the queue rows are deleted and the detail row gets status 5; any other positive
            // count gives status 4 and keeps the rows queued.
            ContentValues entryUserContainer;
            //Check if the count matches between the upload and the record counter
            if (lastUploadCounts.getUserLastCount() == recordCounterMap.get("User")) { //Upload of User records are successful
                entryUserContainer = new ContentValues();
                entryUserContainer.put("TableName", "User");
                entryUserContainer.put("UploadStatus", 5);
                entryUserContainer.put("UploadEndTime", endTimeStamp);

                // Deletes only this user's User rows up to lastSyncQueueID. Example: IDs 10 to 12
                // were sent and ID 13 was queued during the request; the delete removes 10 to 12
                // and leaves 13.
                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_user, lastSyncQueueID +""});

                // A later table that does not match sets this back to false, and a later one that
                // matches sets it true again.
                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryUserContainer = new ContentValues();
                entryUserContainer.put("TableName", "User");
                entryUserContainer.put("UploadStatus", 4);
                entryUserContainer.put("UploadEndTime", endTimeStamp);
                // Mismatched rows stay queued and are sent again in the next run, together with
                // any new ones.
                failedTables.add("User");

                uploadStatus = false;
            }
            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryUserContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "User"});
        }

        //Check if Device records were uploaded
        if (lastUploadCounts.getUserDevicesLastCount() > 0) {
            // Same rule for UserDevices: equal counts delete queue rows of sync_UserDevices up to
            // lastSyncQueueID.
            ContentValues entryDeviceContainer;
            if (lastUploadCounts.getUserDevicesLastCount() == recordCounterMap.get("UserDevices")) { //Upload of Device records are successful
                entryDeviceContainer = new ContentValues();
                entryDeviceContainer.put("TableName", "UserDevices");
                entryDeviceContainer.put("UploadStatus", 5);
                entryDeviceContainer.put("UploadEndTime", endTimeStamp);

                // Only rows of this table and user are removed; other tables' rows with lower IDs
                // are decided by their own blocks.
                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_UserDevices, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryDeviceContainer = new ContentValues();
                entryDeviceContainer.put("TableName", "UserDevices");
                entryDeviceContainer.put("UploadStatus", 4);
                entryDeviceContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("UserDevices");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryDeviceContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "UserDevices"});
        }

        //Check if System settings were uploaded
        if (lastUploadCounts.getSettingsLastCount() > 0) {
            // Settings rows are queued under the value of sync_SystemSettings, Settings, which is
            // also the key counted locally.
            ContentValues entrySettingsContainer;
            if (lastUploadCounts.getSettingsLastCount() == recordCounterMap.get("Settings")) { //Upload of System settings are successful
                entrySettingsContainer = new ContentValues();
                entrySettingsContainer.put("TableName", "Settings");
                entrySettingsContainer.put("UploadStatus", 5);
                entrySettingsContainer.put("UploadEndTime", endTimeStamp);

                // The ID bound keeps settings rows queued after the body was built.
                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SystemSettings, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entrySettingsContainer = new ContentValues();
                entrySettingsContainer.put("TableName", "Settings");
                entrySettingsContainer.put("UploadStatus", 4);
                entrySettingsContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("Settings");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entrySettingsContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Settings"});
        }

        //Check if AS device settings were uploaded
        if (lastUploadCounts.getASSettingsLastCount() > 0) {
            // Activity sensor settings follow the same count rule under the name ASSettings.
            ContentValues entryASsettingsContainer;
            if (lastUploadCounts.getASSettingsLastCount() == recordCounterMap.get("ASSettings")) { //Upload of AS device settings are successful
                entryASsettingsContainer = new ContentValues();
                entryASsettingsContainer.put("TableName", "ASSettings");
                entryASsettingsContainer.put("UploadStatus", 5);
                entryASsettingsContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASSettings, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryASsettingsContainer = new ContentValues();
                entryASsettingsContainer.put("TableName", "ASSettings");
                entryASsettingsContainer.put("UploadStatus", 4);
                entryASsettingsContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("ASSettings");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryASsettingsContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "ASSettings"});
        }

        //Check if Glucometer device settings were uploaded
        if (lastUploadCounts.getGlucoseSettingsLastCount() > 0) {
            // Glucose settings follow the same count rule under the name GlucoseSettings.
            ContentValues entryGlucometeRsettingContainer;
            if (lastUploadCounts.getGlucoseSettingsLastCount() == recordCounterMap.get("GlucoseSettings")) { //Upload of Glucometer device settings are successful
                entryGlucometeRsettingContainer = new ContentValues();
                entryGlucometeRsettingContainer.put("TableName", "GlucoseSettings");
                entryGlucometeRsettingContainer.put("UploadStatus", 5);
                entryGlucometeRsettingContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_GlucoseSettings, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryGlucometeRsettingContainer = new ContentValues();
                entryGlucometeRsettingContainer.put("TableName", "GlucoseSettings");
                entryGlucometeRsettingContainer.put("UploadStatus", 4);
                entryGlucometeRsettingContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("GlucoseSettings");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryGlucometeRsettingContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "GlucoseSettings"});
        }

        //Check if device class duration settings were uploaded
        if (lastUploadCounts.getDeviceClassDurationSettingsLastCount() > 0) {
            // Device class duration settings follow the same count rule under
            // DeviceClassDurationSettings.
            ContentValues entryWeightscaleDurationContainer;
            if (lastUploadCounts.getDeviceClassDurationSettingsLastCount() == recordCounterMap.get("DeviceClassDurationSettings")) { //Upload of device class duration settings are successful
                entryWeightscaleDurationContainer = new ContentValues();
                entryWeightscaleDurationContainer.put("TableName", "DeviceClassDurationSettings");
                entryWeightscaleDurationContainer.put("UploadStatus", 5);
                entryWeightscaleDurationContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClassDuration, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryWeightscaleDurationContainer = new ContentValues();
                entryWeightscaleDurationContainer.put("TableName", "DeviceClassDurationSettings");
                entryWeightscaleDurationContainer.put("UploadStatus", 4);
                entryWeightscaleDurationContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("DeviceClassDurationSettings");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail,entryWeightscaleDurationContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClassDurationSettings"});
        }

        //Check if weight measurements were uploaded
        if (lastUploadCounts.getScaleMeasurementLastCount() > 0) {
            // Compared with the ScaleMeasurement queue count and deleted from the queue under that
            // singular name, but recorded as ScaleMeasurements in the detail table, matching the
            // name insertTableSyncHistoryDetail used.
            ContentValues entryWeightscaleMeasurements;
            if (lastUploadCounts.getScaleMeasurementLastCount() == recordCounterMap.get("ScaleMeasurement")) { //Upload of weight measurements are successful
                entryWeightscaleMeasurements = new ContentValues();
                entryWeightscaleMeasurements.put("TableName", "ScaleMeasurements");
                entryWeightscaleMeasurements.put("UploadStatus", 5);
                entryWeightscaleMeasurements.put("UploadEndTime", endTimeStamp);

                // The literal ScaleMeasurement is the queue key; sync_ScaleMeasuremant
                // (ScaleMeasurements) names the measurement table, not the queue entries.
                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "ScaleMeasurement", lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryWeightscaleMeasurements = new ContentValues();
                entryWeightscaleMeasurements.put("TableName", "ScaleMeasurements");
                entryWeightscaleMeasurements.put("UploadStatus", 4);
                entryWeightscaleMeasurements.put("UploadEndTime", endTimeStamp);
                failedTables.add("ScaleMeasurements");


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryWeightscaleMeasurements, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "ScaleMeasurements"});
        }

        //Check if Glucometer measurements were uploaded
        if (lastUploadCounts.getGlucoseMeasurementLastCount() > 0) {
            // Glucose measurements use the same split: queue key GlucoseMeasurement, detail name
            // GlucoseMeasurements.
            ContentValues entryGlucoseMetercontainer;
            if (lastUploadCounts.getGlucoseMeasurementLastCount() == recordCounterMap.get("GlucoseMeasurement")) { //Upload of Glucometer measurements are successful
                entryGlucoseMetercontainer = new ContentValues();
                entryGlucoseMetercontainer.put("TableName", "GlucoseMeasurements");
                entryGlucoseMetercontainer.put("UploadStatus", 5);
                entryGlucoseMetercontainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "GlucoseMeasurement", lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryGlucoseMetercontainer = new ContentValues();
                entryGlucoseMetercontainer.put("TableName", "GlucoseMeasurements");
                entryGlucoseMetercontainer.put("UploadStatus", 4);
                entryGlucoseMetercontainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("GlucoseMeasurements");


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryGlucoseMetercontainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "GlucoseMeasurements"});
        }

        //Check if Measurements records were uploaded
        if (lastUploadCounts.getMeasurementsLastCount() > 0) {
            // Blood pressure rows use the name Measurements everywhere: queue, counter and detail
            // row.
            ContentValues entryASMeasurementContainer;
            if (lastUploadCounts.getMeasurementsLastCount() == recordCounterMap.get("Measurements")) { //Upload of Measurements records are successful
                entryASMeasurementContainer = new ContentValues();
                entryASMeasurementContainer.put("TableName", "Measurements");
                entryASMeasurementContainer.put("UploadStatus", 5);
                entryASMeasurementContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "Measurements", lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryASMeasurementContainer = new ContentValues();
                entryASMeasurementContainer.put("TableName", "Measurements");
                entryASMeasurementContainer.put("UploadStatus", 4);
                entryASMeasurementContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("Measurements");


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryASMeasurementContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Measurements"});
        }

        //Check if Medication records were uploaded
        if (lastUploadCounts.getMedicationLastCount() > 0) {
            // Medication rows follow the same rule under sync_Medication.
            ContentValues entryMedicationContainer;
            if (lastUploadCounts.getMedicationLastCount() == recordCounterMap.get("Medication")) { //Upload of Medication records are successful
                entryMedicationContainer = new ContentValues();
                entryMedicationContainer.put("TableName", "Medication");
                entryMedicationContainer.put("UploadStatus", 5);
                entryMedicationContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_Medication, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryMedicationContainer = new ContentValues();
                entryMedicationContainer.put("TableName", "Medication");
                entryMedicationContainer.put("UploadStatus", 4);
                entryMedicationContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("Medication");


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryMedicationContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Medication"});
        }

        //Check if Medication measurement records were uploaded
        if (lastUploadCounts.getMeasurementMedicationRefLastCount() > 0) {
            // Medication references follow the same rule under sync_MeasurementMedicationRef.
            ContentValues entryMeasurementMedicationRefContainer;
            if (lastUploadCounts.getMeasurementMedicationRefLastCount() == recordCounterMap.get("MeasurementMedicationRef")) { //Upload of Medication measurement records are successful
                entryMeasurementMedicationRefContainer = new ContentValues();
                entryMeasurementMedicationRefContainer.put("TableName", "MeasurementMedicationRef");
                entryMeasurementMedicationRefContainer.put("UploadStatus", 5);
                entryMeasurementMedicationRefContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_MeasurementMedicationRef, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryMeasurementMedicationRefContainer = new ContentValues();
                entryMeasurementMedicationRefContainer.put("TableName", "MeasurementMedicationRef");
                entryMeasurementMedicationRefContainer.put("UploadStatus", 4);
                entryMeasurementMedicationRefContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("MeasurementMedicationRef");


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryMeasurementMedicationRefContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "MeasurementMedicationRef"});
        }

        //Check if Device record details were uploaded
        if (lastUploadCounts.getDeviceClienDetailsLastCount() > 0) {
            // The server reports this table through getDeviceClienDetailsLastCount; the local key
            // is DeviceClientDetails.
            ContentValues entryDeviceClientDetailsContainer;
            if (lastUploadCounts.getDeviceClienDetailsLastCount() == recordCounterMap.get("DeviceClientDetails")) { //Upload of Device record details are successful
                entryDeviceClientDetailsContainer = new ContentValues();
                entryDeviceClientDetailsContainer.put("TableName", "DeviceClientDetails");
                entryDeviceClientDetailsContainer.put("UploadStatus", 5);
                entryDeviceClientDetailsContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClientDetails, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryDeviceClientDetailsContainer = new ContentValues();
                entryDeviceClientDetailsContainer.put("TableName", "DeviceClientDetails");
                entryDeviceClientDetailsContainer.put("UploadStatus", 4);
                entryDeviceClientDetailsContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("DeviceClientDetails");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryDeviceClientDetailsContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClientDetails"});
        }

        //Check if Device record relationships were uploaded
        if (lastUploadCounts.getDeviceClienRelationShipLastCount() > 0) {
            // The server reports relationships through getDeviceClienRelationShipLastCount; the
            // local key is DeviceClientRelationship.
            ContentValues entryDeviceClientRelationshipContainer;
            if (lastUploadCounts.getDeviceClienRelationShipLastCount() == recordCounterMap.get("DeviceClientRelationship")) { //Upload of Device record  relationships are successful
                entryDeviceClientRelationshipContainer = new ContentValues();
                entryDeviceClientRelationshipContainer.put("TableName", "DeviceClientRelationship");
                entryDeviceClientRelationshipContainer.put("UploadStatus", 5);
                entryDeviceClientRelationshipContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClientRelationship, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryDeviceClientRelationshipContainer = new ContentValues();
                entryDeviceClientRelationshipContainer.put("TableName", "DeviceClientRelationship");
                entryDeviceClientRelationshipContainer.put("UploadStatus", 4);
                entryDeviceClientRelationshipContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("DeviceClientRelationship");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryDeviceClientRelationshipContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClientRelationship"});
        }

        //Check if AS measurement details were uploaded
        if (lastUploadCounts.getASMeasurementDetailLastCount() > 0) {
            // Activity measurement details are counted, deleted and recorded under
            // sync_ASMeasurementDetails.
            ContentValues entryASMeasurementDetailContainer;
            if (lastUploadCounts.getASMeasurementDetailLastCount() == recordCounterMap.get("ASMeasurementDetails")) { //Upload of AS measurement details are successful
                entryASMeasurementDetailContainer = new ContentValues();
                entryASMeasurementDetailContainer.put("TableName", sync_ASMeasurementDetails);
                entryASMeasurementDetailContainer.put("UploadStatus", 5);
                entryASMeasurementDetailContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASMeasurementDetails, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryASMeasurementDetailContainer = new ContentValues();
                entryASMeasurementDetailContainer.put("TableName", sync_ASMeasurementDetails);
                entryASMeasurementDetailContainer.put("UploadStatus", 4);
                entryASMeasurementDetailContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add(sync_ASMeasurementDetails);


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryASMeasurementDetailContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_ASMeasurementDetails});
        }

        //Check if AS measurement records were uploaded
        if (lastUploadCounts.getASMeasurementLastCount() > 0) {
            // Activity measurements are counted, deleted and recorded under sync_ASMeasurements.
            ContentValues entryASMeasurementContainer;
            if (lastUploadCounts.getASMeasurementLastCount() == recordCounterMap.get("ASMeasurements")) { //Upload of AS measurements are successful
                entryASMeasurementContainer = new ContentValues();
                entryASMeasurementContainer.put("TableName", sync_ASMeasurements);
                entryASMeasurementContainer.put("UploadStatus", 5);
                entryASMeasurementContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASMeasurements, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryASMeasurementContainer = new ContentValues();
                entryASMeasurementContainer.put("TableName", sync_ASMeasurements);
                entryASMeasurementContainer.put("UploadStatus", 4);
                entryASMeasurementContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add(sync_ASMeasurements);


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryASMeasurementContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_ASMeasurements});
        }

        //Check if Sleep details were uploaded
        if (lastUploadCounts.getSleepDetailsLastCount() > 0) {
            // Sleep details are counted, deleted and recorded under sync_SleepDetails.
            ContentValues entrySleepDetailContainer;
            if (lastUploadCounts.getSleepDetailsLastCount() == recordCounterMap.get("SleepDetails")) { //Upload of Sleep details are successful
                entrySleepDetailContainer = new ContentValues();
                entrySleepDetailContainer.put("TableName", sync_SleepDetails);
                entrySleepDetailContainer.put("UploadStatus", 5);
                entrySleepDetailContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SleepDetails, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entrySleepDetailContainer = new ContentValues();
                entrySleepDetailContainer.put("TableName", sync_SleepDetails);
                entrySleepDetailContainer.put("UploadStatus", 4);
                entrySleepDetailContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add(sync_SleepDetails);


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entrySleepDetailContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_SleepDetails});
        }

        //Check if Sleep master records were uploaded
        if (lastUploadCounts.getSleepMasterLastCount() > 0) {
            // Sleep masters are counted, deleted and recorded under sync_SleepMaster.
            ContentValues entrySleepMasterContainer;
            if (lastUploadCounts.getSleepMasterLastCount() == recordCounterMap.get("SleepMaster")) { //Upload of Sleep master records are successful
                entrySleepMasterContainer = new ContentValues();
                entrySleepMasterContainer.put("TableName", sync_SleepMaster);
                entrySleepMasterContainer.put("UploadStatus", 5);
                entrySleepMasterContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SleepMaster, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entrySleepMasterContainer = new ContentValues();
                entrySleepMasterContainer.put("TableName", sync_SleepMaster);
                entrySleepMasterContainer.put("UploadStatus", 4);
                entrySleepMasterContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add(sync_SleepMaster);


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entrySleepMasterContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_SleepMaster});
        }

        //Check if pdf export statistic records were uploaded
        if (lastUploadCounts.getPdfExportStatisticsLastCount() > 0) {
            // Here the container is built once up front, and only UploadStatus differs between the
            // two branches.
            ContentValues pdfExportStatisticContainer = new ContentValues();
            pdfExportStatisticContainer.put("TableName", "PdfExportStatistics");
            pdfExportStatisticContainer.put("UploadEndTime", endTimeStamp);
            // Upload of Pdf Export statistic records are successful
            if (lastUploadCounts.getPdfExportStatisticsLastCount() == recordCounterMap.get("PdfExportStatistics")) {
                pdfExportStatisticContainer.put("UploadStatus", 5);

                // Queue rows for the statistics are deleted up to lastSyncQueueID, like every
                // other table.
                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "PdfExportStatistics", lastSyncQueueID +""});

                uploadStatus = true;
                // change the value of TotalCount in the PdfExportStatistics table to 0 for all rows
                ContentValues contentValues = new ContentValues();
                contentValues.put("TotalCount", 0);
                // set the new global time of last update
                SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Second precision without milliseconds, unlike the .SSS pattern used for the
                // history times.
                String utcTimeString = utcDateFormat.format(new Date());
                contentValues.put("GlobalTime", utcTimeString);
                int updatedRows = sysdb.update("PdfExportStatistics", contentValues, null, null);
                // updatedRows counts every row of the table, since the update has no where clause.
                log.info(TAG + " PdfExportStatisticsLastCount - set TotalCount to 0 for all synced measurement, updated row count:" + updatedRows);

            } else {
                //Upload of Pdf Export statistic records failed
                pdfExportStatisticContainer.put("UploadStatus", 4);
                // On a mismatch TotalCount is not reset, so the counts keep accumulating until a
                // later upload matches.
                failedTables.add("PdfExportStatistics");
                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, pdfExportStatisticContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "PdfExportStatistics"});
        }

        //UUID fields for updating
        if(lastUploadCounts.getCloudUUIDList() != null && lastUploadCounts.getCloudUUIDList().size()>0){
            Log.d(TAG, "CloudUUIDList found :: "+lastUploadCounts.getCloudUUIDList().size());
            // Each CloudUUID pairs an old and a new UUID; the device helper applies the whole list
            // to DeviceClientDetails.
            deviceDataHelper.updateDeviceClientDetailsForUUID(lastUploadCounts.getCloudUUIDList());

            //Update the in-memory user details
            if(Constants.currentBF800User != null){
                // Each iteration overwrites the cached user's UUIDs, so with several pairs the
                // last one in the list is what stays in memory.
                for(CloudUUID cloudUUID : lastUploadCounts.getCloudUUIDList()){
                    Constants.currentBF800User.setUuid(cloudUUID.getNewUUID());
                    Constants.currentBF800User.setOldUuid(cloudUUID.getOldUUID());
                }
            }
        }

        // Set only after the server counts have been processed; whichever phase later sees this
        // flag closes the history row.
        uploadComplete = true;

        //Close the connection to the database for performing the DB queries
        DatabaseManager.getInstance().closeDatabase();
    }

	/**
	 * Merges one download response into the local tables section by section. Sections that refer
	 * to other records run after them: relationships before client details, and measurements and
	 * medications before MeasurementMedicationRef, because the later ones resolve local IDs by
	 * Source. For non-guest users each merged section also records a download row in
	 * SyncHistoryDetail. At the end it refreshes cached device configurations, closes the run when
	 * the upload is done, posts UI refresh events and clears the first-time flag.
	 */
	private void insertDownloadedRecords(String response) {

		// Collects which data kinds changed; it is posted once at the end so the overview
		// refreshes in one pass.
		OverviewDataUpdateEvent overviewDataUpdateEvent = new OverviewDataUpdateEvent();

		// A null response yields null here and the first getter throws; the callers' catch blocks
		// turn that into an unsuccessful sync.
		SynchronizationResponse objSynchResponse = new Gson().fromJson(response, SynchronizationResponse.class);

		//For UserDetails
		if (objSynchResponse.getUserDetails() != null){
			try {
				// Only the first UserDetails entry is merged, while the history row records the
				// size of the whole list.
				insertUserDetails((UserDetails) objSynchResponse.getUserDetails().get(0));
				if (!Constants.IS_GUEST) {
					insertSyncHistoryForDownload("User",	objSynchResponse.getUserDetails().size());
				}
			} catch (ParseException e) {
				// A user date that fails to parse skips the user update but lets the rest of the
				// response merge.
				Log.e(TAG,"insertDownloadedRecords()",e);
				log.error("insertDownloadedRecords() - ",e);
			}	
		}

		//For Settings
		if(objSynchResponse.getSettings() != null){
			// Only the first Settings entry is merged. UpdateOtherScreenEvent is posted at once,
			// not with the events at the end.
			insertSettings((Settings) objSynchResponse.getSettings().get(0));
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("Settings", objSynchResponse.getSettings().size());
			}
			overviewDataUpdateEvent.setSettingsUpdated(true);
            BleApi.getNotificationInstance().post(new UpdateOtherScreenEvent());
		}

		//For Devices
		if(objSynchResponse.getDevices() != null && objSynchResponse.getDevices().size() > 0){
			// Devices are upserted by DeviceID with no GlobalTime check, so the server copy always
			// wins.
			insertDevices(objSynchResponse.getDevices());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("Devices", objSynchResponse.getDevices().size());
			}
		}

		//For ObbetiaDevices
		if(objSynchResponse.getObbetiaDevices() != null && objSynchResponse.getObbetiaDevices().size() > 0){
			// This device list is also upserted by ID with no time check.
			insertObbetiaDevices(objSynchResponse.getObbetiaDevices());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload(sync_ObbetiaDevices, objSynchResponse.getObbetiaDevices().size());
			}
		}

		//For DeviceClientRelationship
		if(objSynchResponse.getDeviceClientRelationship() != null && objSynchResponse.getDeviceClientRelationship().size() > 0){
			// Must run before DeviceClientDetails, whose rows look up their relationship's local
			// ID by the relationship's Source.
			insertDeviceClientRelationship(objSynchResponse.getDeviceClientRelationship());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload(sync_DeviceClientRelationship, objSynchResponse.getDeviceClientRelationship().size());
			}
		}

		//For DeviceClientDetails
		if(objSynchResponse.getDeviceClientDetails() != null && objSynchResponse.getDeviceClientDetails().size() > 0){			
			// A detail whose relationship Source is not found locally gets relationship ID 0.
			insertDeviceClientDetails(objSynchResponse.getDeviceClientDetails());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload(sync_DeviceClientDetails, objSynchResponse.getDeviceClientDetails().size());
			}
		}
		
		//For GlucoseSettings
		if(objSynchResponse.getGlucoseSettings() != null && objSynchResponse.getGlucoseSettings().size() > 0){
			// A newer glucose setting updates both the table and the Constants cache.
			insertGlucoseSetting(objSynchResponse.getGlucoseSettings());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("GlucoseSettings", objSynchResponse.getGlucoseSettings().size());
			}
			overviewDataUpdateEvent.setGlucoseSettingsUpdated(true);
		}
		
		//For ASSettings
		if(objSynchResponse.getAsSettings() != null && objSynchResponse.getAsSettings().size() > 0){
			// The first entry is copied into a fresh object and compared with the cached settings
			// in Constants rather than with the table.
			updateActivitySensorSettingsFromJSONData(parseActivitySensorSettingsFromJSONData((ActivitySensorSettings) objSynchResponse.getAsSettings().get(0)));

			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ASSettings", objSynchResponse.getAsSettings().size());
			}
		}
		
		//For DeviceClassDurationSettings
		if(objSynchResponse.getDeviceClassDurationSettings() != null && objSynchResponse.getDeviceClassDurationSettings().size() > 0){
			// Only rows whose Duration text matches the local row are updated; no new rows are
			// inserted.
			insertDeviceClassDuration(objSynchResponse.getDeviceClassDurationSettings());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("DeviceClassDurationSettings", objSynchResponse.getDeviceClassDurationSettings().size());
			}
		}

		//For TBL_ScaleMeasurement
		if(objSynchResponse.getScaleMeasurement() != null && objSynchResponse.getScaleMeasurement().size() > 0){
			// Averages are recalculated once, after the whole list is merged. The graph, gauge and
			// landscape flags then tell the scale screens to redraw.
			insertScaleMeasurement(objSynchResponse.getScaleMeasurement());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ScaleMeasurement", objSynchResponse.getScaleMeasurement().size());
			}

			scaleDataHelper.reCalculateAverages(Constants.USER_ID);

			Constants.isGewichtGraphNeedToUpdate = true;
			Constants.isGewichtRecordAddedOrUpdated = true;
			Constants.isScaleLandscapeGraphNeedToUpdate=true;
			Constants.UPDATE_GEWICHT_GUAGE = true;
			
			overviewDataUpdateEvent.setScaleDataUpdated(true);
		}

		//For TBL_Measurements
		if(objSynchResponse.getBpMeasurement() != null && objSynchResponse.getBpMeasurement().size() > 0){
			// The blood pressure list goes to the Measurements table. Averages and refresh flags
			// follow the same pattern as for scale data.
			insertMeasurements(objSynchResponse.getBpMeasurement());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("Measurements", objSynchResponse.getBpMeasurement().size());
			}

			bloodPressureDataHelper.reCalculateAverages(Constants.USER_ID);

			Constants.isBlutDruckGraphNeedToUpdate = true;
			Constants.isBlutDruckRecordAddedOrUpdated = true;
			Constants.isBPLandscapeGraphNeedToUpdate=true;
			Constants.UPDATE_BLUTDRUCK_GUAGE = true;

			overviewDataUpdateEvent.setBloodPressureDataUpdated(true);
		}

		//For TBL_GlucoseMeasurement
		if(objSynchResponse.getGlucoseMeasurement() != null && objSynchResponse.getGlucoseMeasurement().size() > 0){
			// Glucose measurements follow the same pattern: merge, record history, recalculate
			// averages, raise the glucose flags.
			insertGlucoseMeasurement(objSynchResponse.getGlucoseMeasurement());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("GlucoseMeasurement", objSynchResponse.getGlucoseMeasurement().size());
			}
			glucoseDataHelper.reCalculateAverages(Constants.USER_ID);

			Constants.isGlucoseGraphNeedToUpdate = true;
			Constants.isGlucoseRecordAddedOrUpdated = true;
			Constants.isGlucoseLandscapeGraphNeedToUpdate=true;
			Constants.UPDATE_GLUCOSE_GUAGE = true;

			overviewDataUpdateEvent.setGlucoseDataUpdated(true);
		}

		//For TBL_Medication
		if(objSynchResponse.getMedication() != null && objSynchResponse.getMedication().size() > 0){
			// Medication changes only raise a flag here; the medication table events are posted in
			// the closing branch.
			insertMedications(objSynchResponse.getMedication());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("Medication", objSynchResponse.getMedication().size());
			}

			Constants.isMedicationRecordAddedOrUpdated = true;
		}

		//For TBL_MedicationMaster
		if(objSynchResponse.getMedicationsMaster() != null && objSynchResponse.getMedicationsMaster().size() > 0){
			// Master medications, lookup master and lookup details are merged without download
			// history rows.
			insertMasterMedication(objSynchResponse.getMedicationsMaster());
		}
		
		//For LookupMaster
		if(objSynchResponse.getLookupMaster() != null && objSynchResponse.getLookupMaster().size() > 0){
			insertLookupMaster(objSynchResponse.getLookupMaster());
		}

		//For LookupDetails
		if(objSynchResponse.getLookupDetails() != null && objSynchResponse.getLookupDetails().size() > 0){
			// Lookup details are followed by a language pass; a failure there is logged and does
			// not stop the merge.
			insertLookupDetails(objSynchResponse.getLookupDetails());
			try {

				commonDataHelper.updateLookUpDetailsForHCLanguages();
			}catch (Exception e){
				Log.e(TAG,"unable to update LookUpDetailsForLanguages",e);
				log.error("unable to update LookUpDetailsForLanguages - ",e);
			}
		}

		//For ProductOverview
		if(objSynchResponse.getProductOverview() != null && objSynchResponse.getProductOverview().size() > 0){
			// Product overview entries are upserted by ProductOverviewId.
			insertProductOverview(objSynchResponse.getProductOverview());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ProductOverview", objSynchResponse.getProductOverview().size());
			}
		}

		//For ProductOverviewDetails
		if(objSynchResponse.getProductOverviewDetails() != null && objSynchResponse.getProductOverviewDetails().size() > 0){
			// Details are updated only for IDs already present; IDs not yet in the table are
			// skipped.
			insertProductOverviewDetails(objSynchResponse.getProductOverviewDetails());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ProductOverviewDetails", objSynchResponse.getProductOverviewDetails().size());
			}
		}
		
		//For BPInfo
		if(objSynchResponse.getBpInfo() != null && objSynchResponse.getBpInfo().size() > 0){
			// The BP info texts are upserted by Id; the glucose and scale info sections below work
			// the same way.
			insertBPInfo(objSynchResponse.getBpInfo());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("BPInfo", objSynchResponse.getBpInfo().size());
			}
		}
		
		//For GlucoseInfo
		if(objSynchResponse.getGlucoseInfo() != null && objSynchResponse.getGlucoseInfo().size() > 0){
			insertGlucoseInfo(objSynchResponse.getGlucoseInfo());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("GlucoseInfo", objSynchResponse.getGlucoseInfo().size());
			}
		}
		
		//For ScaleInfo
		if(objSynchResponse.getScaleInfo() != null && objSynchResponse.getScaleInfo().size() > 0){
			insertScaleInfo(objSynchResponse.getScaleInfo());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ScaleInfo", objSynchResponse.getScaleInfo().size());
			}
		}
		
		//For LegalInformation
		if(objSynchResponse.getLegalInformation() != null && objSynchResponse.getLegalInformation().size() > 0){
			// Legal texts are upserted by Id.
			insertLegalInformationList(objSynchResponse.getLegalInformation());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("LegalInformation", objSynchResponse.getLegalInformation().size());
			}
		}

		//For AppConfig
		if(objSynchResponse.getAppConfig() != null && objSynchResponse.getAppConfig().size() > 0){
			// App configuration entries are upserted by AppConfigID.
			insertAppConfigSettings(objSynchResponse.getAppConfig());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("AppConfig", objSynchResponse.getAppConfig().size());
			}
		}
		
		//For ASMeasurement
		if(objSynchResponse.getAsMeasurement()!= null && objSynchResponse.getAsMeasurement().size() > 0 
				&& objSynchResponse.getAsMeasurementDetails()!= null && objSynchResponse.getAsMeasurementDetails().size() > 0){

			try {

				// Runs only when both lists are present and non-empty; measurements that arrive
				// without details, or details without measurements, are not merged in this run.
				ArrayList<ASMeasurement>lASMeasurement = parseASMeasurement(objSynchResponse
						.getAsMeasurement());

				ArrayList<ASMeasurementDetail>lASMeasurementDetail = parseASMeasurementDetails(objSynchResponse
						.getAsMeasurementDetails());


				// Attaches each detail to its measurement by ASMeasurementId in a nested scan over
				// both lists. A detail whose measurement is not in this response is not attached
				// and so is not passed to the helper.
				for(ASMeasurement objASMeasurement : lASMeasurement){

					for(ASMeasurementDetail objASMeasurementDetail : lASMeasurementDetail){
						if(objASMeasurementDetail.getASMeasurementID() == objASMeasurement.getASMeasurementId()){

							objASMeasurement.getASMeasurementDetails().add(objASMeasurementDetail);
						}
					}

				}

				// The helper receives measurements with their details attached; averages and
				// refresh flags follow.
				activitySensorDataHelper.processASMeasurementsForSync(lASMeasurement);
				activitySensorDataHelper.reCalculateAverages(Constants.USER_ID);

				Constants.isActivityGraphNeedToUpdate = true;
				Constants.isActivityRecordAddedOrUpdated = true;
				Constants.isActivityLandscapeGraphNeedToUpdate = true;
				Constants.UPDATE_ACTIVITY_GUAGE = true;

				overviewDataUpdateEvent.setActivityDataUpdated(true);
				if (!Constants.IS_GUEST) {
					// History rows are written only after the merge succeeds. An exception inside
					// this block skips them and is only printed.
					insertSyncHistoryForDownload("ASMeasurements", objSynchResponse.getAsMeasurement().size());
					insertSyncHistoryForDownload("ASMeasurementDetails", objSynchResponse.getAsMeasurementDetails().size());
				}


			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		// Sleep records need a decision per record, so they are sorted into insert and update
		// lists here and written in two batches afterwards.
		if(objSynchResponse.getSleepMaster() != null && objSynchResponse.getSleepMaster().size() > 0){

			ArrayList<SleepMeasurements>objMainSleepMeasurements = parseSleepMeasurementsFromJSONData(objSynchResponse.getSleepMaster());

			ArrayList<SleepDetails> objMainSleepDetails = new ArrayList<>();

			if(objSynchResponse.getSleepDetails() != null && objSynchResponse.getSleepDetails().size() > 0){

				// The inner call converts server formats to the local space form. The outer call
				// then sees values without a 'T', takes the space branch and writes them back
				// unchanged; GlobalTime is already 19 characters. The result equals a single pass.
				objMainSleepDetails = parseSleepDetailMeasurementsFromJSONData(parseSleepDetailMeasurementsFromJSONData(objSynchResponse.getSleepDetails()));
			}

			ArrayList<SleepMeasurements>lSleepMeasurementsforInsert = new ArrayList<>();
			ArrayList<SleepMeasurements>lSleepMeasurementsforUpdate = new ArrayList<>();
			SleepMeasurements objSleepMeasurements = null;


			// Details are attached by SleepMasterId before any lookup, so whichever list the
			// master lands in, it carries its details.
			for(SleepMeasurements objMainSleepMeasurement : objMainSleepMeasurements){

				for(SleepDetails objMainSleepDetail : objMainSleepDetails){

					if(objMainSleepMeasurement.getSleepMasterId() == objMainSleepDetail.getSleepMasterId()){

						objMainSleepMeasurement.getSleepDetails().add(objMainSleepDetail);
					}
				}

				// Returns the local GlobalTime of a record with the same Source, or null when that
				// Source is not stored here.
				String globalTimeForSleepMaster = sleepDataHelper.checkMeasurementAlreadyExists(objMainSleepMeasurement.getSource());

				if(globalTimeForSleepMaster!=null)
				{
					// Known Source and a strictly newer server copy: the helper then looks for a
					// duplicate that would conflict with an update.
					if(compareGlobalTime(globalTimeForSleepMaster, objMainSleepMeasurement.getGlobalTime()))
					{
						objSleepMeasurements = sleepDataHelper.checkDuplicateForUpdateWhileSync(objMainSleepMeasurement);

						// A duplicate older than the server copy is deleted and the server copy
						// queued for insert. A duplicate that is not older is left as it is and
						// nothing is queued.
						if(objSleepMeasurements!=null && objSleepMeasurements.getSleepMasterId()>0)
						{
							if(compareGlobalTime(objSleepMeasurements.getGlobalTime(), objMainSleepMeasurement.getGlobalTime()))
							{

								sleepDataHelper.deleteSleepMeasurementForSync(objSleepMeasurements);
								lSleepMeasurementsforInsert.add(objMainSleepMeasurement);
							}
						}
						else
						{
							// No duplicate found: the existing row with this Source is updated in
							// place.
							lSleepMeasurementsforUpdate.add(objMainSleepMeasurement);
						}
					}
				}
				else
				{
					// Unknown Source: look for a duplicate by the helper's own criteria before
					// inserting. The result is used without a null check, and an ID of 0 or less
					// means none was found.
					objSleepMeasurements = sleepDataHelper.checkDuplicateForInsertWhileSync(objMainSleepMeasurement);

					// A duplicate with no GlobalTime is kept, and the server record is not queued.
					if(objSleepMeasurements.getSleepMasterId()>0)
					{
						if(objSleepMeasurements.getGlobalTime()!=null)
						{
							if(compareGlobalTime(objSleepMeasurements.getGlobalTime(), objMainSleepMeasurement.getGlobalTime()))
							{
								sleepDataHelper.deleteSleepMeasurementForSync(objSleepMeasurements);
								lSleepMeasurementsforInsert.add(objMainSleepMeasurement);
							}
						}
					}
					else
					{
						// A record deleted on the server with no local counterpart is not
						// inserted.
						if(!objMainSleepMeasurement.isIsDeleted())
							lSleepMeasurementsforInsert.add(objMainSleepMeasurement);
					}
				}
			}

			// Inserts run before updates; both lists are empty when every server record was older
			// than or equal to the local one.
			if(lSleepMeasurementsforInsert.size() > 0)
				sleepDataHelper.insertSleepMeasurementForSync(lSleepMeasurementsforInsert);

			if(lSleepMeasurementsforUpdate.size() > 0)
				sleepDataHelper.updateSleepMeasurementForSync(lSleepMeasurementsforUpdate);

			// Averages and refresh flags are set whenever sleep masters arrived, even if both
			// lists stayed empty.
			sleepDataHelper.reCalculateAverages(Constants.USER_ID);
			Constants.isSleepGraphNeedToUpdate = true;
			Constants.isSleepRecordAddedOrUpdated = true;
			Constants.isSleepLandscapeGraphNeedToUpdate = true;
			Constants.UPDATE_SLEEP_GUAGE = true;
			Constants.isSleepTimelineGraphNeedToUpdate = true;

			overviewDataUpdateEvent.setSleepDataUpdated(true);

			if (!Constants.IS_GUEST) {

				if(objSynchResponse.getSleepMaster() != null) {

					// History counts the lists as received, not how many records were actually
					// inserted or updated.
					insertSyncHistoryForDownload("SleepMaster", objSynchResponse.getSleepMaster().size());
				}
				if(objSynchResponse.getSleepDetails() != null) {

					insertSyncHistoryForDownload("SleepDetails", objSynchResponse.getSleepDetails().size());
				}
			}
		}
		
		//For MeasurementMedicationRef
		if(objSynchResponse.getMeasurementMedicationRef() != null && objSynchResponse.getMeasurementMedicationRef().size() > 0){
			// Runs after every measurement section so the referenced local IDs already exist.
			insertMeasurementMedicationRef(objSynchResponse.getMeasurementMedicationRef());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("MeasurementMedicationRef", objSynchResponse.getMeasurementMedicationRef().size());
			}
		}
		
		//For DeviceClassInfo
		if(objSynchResponse.getDeviceClassInfo() != null && objSynchResponse.getDeviceClassInfo().size() > 0) {
			// Device class info is handed to its helper as a whole list.
			deviceClassInfoDataHelper.processDeviceClassInfoList(objSynchResponse.getDeviceClassInfo());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("DeviceClassInfo", objSynchResponse.getDeviceClassInfo().size());
			}
		}
		
		//For ProductOverviewImageList
		if(objSynchResponse.getProductOverviewImageList() != null && objSynchResponse.getProductOverviewImageList().size() > 0 ){
			// For both image lists only the count is recorded in the history here.
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ProductOverviewImageList", objSynchResponse.getProductOverviewImageList().size());
			}
		}
		
		//For ProductOverviewDetailsImageList
		if(objSynchResponse.getProductOverviewDetailsImageList() != null && objSynchResponse.getProductOverviewDetailsImageList().size() > 0 ){
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ProductOverviewDetailsImageList", objSynchResponse.getProductOverviewDetailsImageList().size());
			}
		}
		
		//Insert SyncHistory For Download
		if(objSynchResponse.getObjSyncDownload() != null){
			// Stores the server's per-table counters in SyncRecordHistory; they become the
			// LastCount values of the next download request.
			insertSyncRecordHistory(objSynchResponse.getObjSyncDownload());
		}

		// Reloads the cached device configuration and current device user for each of seven device
		// IDs, after the relationship and client detail tables may have changed. A lookup that
		// returns null leaves the previously cached value in Constants as it was.
		if(deviceDataHelper!=null)
		{
			DeviceClientRelationship objDeviceClientRelationshipTemp=null;

			//For SBM 67
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBM67.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.SBM67DeviceConfiguration = objDeviceClientRelationshipTemp;

				// The cached user is found through the ID of the relationship just loaded, so the
				// configuration and the user stay consistent.
				Constants.currentSBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM67DeviceConfiguration.getId());
			}

			//For BM 75
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,21);
			if(objDeviceClientRelationshipTemp!=null)
			{
				Constants.BM75DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentBm75User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM75DeviceConfiguration.getId());
			}

			//For SBM37
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBM37.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.SBM37DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentSBM37User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM37DeviceConfiguration.getId());
			}

			//For SBC53
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBC53.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.SBC53DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentSBC53User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBC53DeviceConfiguration.getId());
			}

			//For BF800
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBF70.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.BF800DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentBF800User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF800DeviceConfiguration.getId());
			}


			//For SBF72
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBF72.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.SBF72DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentSBF72User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF72DeviceConfiguration.getId());
			}

			//For SBF73
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBF73.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.SBF73DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentSBF73User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
			}
		}

		// Marks the download finished before the closing branch runs.
		downloadComplete = true;

		// The run is closed only when the upload phase also finished. After a null upload response
		// the history row stays at status 1 and no UI events are posted.
		if(uploadComplete){

			// A guest run has no history row of its own to close, so the status update is skipped
			// but the UI events are still posted.
			if (!Constants.IS_GUEST) {

				ContentValues values = new ContentValues();

				// Status 5 when the count comparison left uploadStatus true, 4 otherwise;
				// updateSyncHistory adds EndTime.
				if(uploadStatus){

					values.put("Status", 5);
				} else {

					values.put("Status", 4);
				}
				updateSyncHistory(values);
			}

			//To update the UI. 
			BleApi.getNotificationInstance().post(overviewDataUpdateEvent);
			
			/**
			 * If "Medication" data has been added or updated on table then reload the medication data table, reload then
			 * show the latest updated medication data in medication data table.
			 */
			if(Constants.isMedicationRecordAddedOrUpdated){
				// The medication events are posted whenever the static flag is set, which this
				// method does not reset.
				BleApi.getNotificationInstance().post(new UpdateMedicationDataTableEvent());
				BleApi.getNotificationInstance().post(new UpdateMedicationDataLandscapeTableEvent());
			}
			
			/**
			 * If "Scale" data has been added or updated on table then reload the table, draw "Scale" graph with the latest
			 * updated "Scale" data in "Scale Details" view.
			 */
			if(Constants.isGewichtRecordAddedOrUpdated){

				// The table event is posted whenever the record flag is set, and the landscape
				// graph event needs its own flag as well; the same pairing repeats for the
				// sections below.
				BleApi.getNotificationInstance().post(new UpdateScaleDataLandscapeTableEvent());
				
				if(Constants.isScaleLandscapeGraphNeedToUpdate){
					BleApi.getNotificationInstance().post(new UpdateScaleLandscapeGraphEvent());
				}
			}
			
			/**
			 * If "BloodPressure" data has been added or updated on table then reload the table, draw "BloodPressure" graph with the latest
			 * updated "BloodPressure" data in "BloodPressure Details" view.
			 */
			if(Constants.isBlutDruckRecordAddedOrUpdated){

				BleApi.getNotificationInstance().post(new UpdateBloodPressureDataLandscapeTableEvent());
				
				if(Constants.isBPLandscapeGraphNeedToUpdate){
					BleApi.getNotificationInstance().post(new UpdateBloodPressureLandscapeGraphEvent());
				}
			}
			
			/**
			 * If "Glucose" data has been added or updated on table then reload the table, draw "Glucose" graph with the latest
			 * updated "Glucose" data in "Glucose Details" view.
			 */
			if(Constants.isGlucoseRecordAddedOrUpdated){
				

				BleApi.getNotificationInstance().post(new UpdateGlucoseDataLandscapeTableEvent());
				
				if(Constants.isGlucoseLandscapeGraphNeedToUpdate){
					BleApi.getNotificationInstance().post(new UpdateGlucoseLandscapeGraphEvent());
				}
			}
			
			/**
			 * If "Activity Sensor" data has been added or updated on table then reload the table, draw "Activity Sensor" graph with the latest
			 * updated "Activity Sensor" data in "Activity Sensor Details" view.
			 */
			if(Constants.isActivityRecordAddedOrUpdated){
				

				BleApi.getNotificationInstance().post(new UpdateActivitySensorDataLandscapeTableEvent());
				
				if(Constants.isActivityLandscapeGraphNeedToUpdate){
					BleApi.getNotificationInstance().post(new UpdateActivitySensorLandscapeGraphEvent());
				}
			}
			
			/**
			 * If "Sleep" data has been added or updated on table then reload the table, draw "Sleep" graph with the latest
			 * updated "Sleep" data in "Sleep Details" view.
			 */
			if(Constants.isSleepRecordAddedOrUpdated){
				

				BleApi.getNotificationInstance().post(new UpdateSleepDataLandscapeTableEvent());
				
				if(Constants.isSleepLandscapeGraphNeedToUpdate){
					BleApi.getNotificationInstance().post(new UpdateSleepLandscapeGraphEvent());
				}
			}
		}

		/**
		 * Clears the first-time sync flag once the downloaded records have been processed.
		 */
		if(synchronizationPreferences.getBoolean("IsFirstTimeSyncRequire", false)){
			
			// Only a run that reaches this point clears the flag, so a merge that throws keeps
			// requesting the full history next time.
			synchronizationPreferences.edit().putBoolean("IsFirstTimeSyncRequire", false).apply();
		}
	}

    /**
     * Inserts the synchronization record history.
     *
     * @param uploadDataCounts Refers {@link UploadDataCounts} object which contains record count of each and every table.
     */
    private void insertSyncRecordHistory(UploadDataCounts uploadDataCounts) {
        // Each call updates an existing SyncRecordHistory row only. A table with no row for this
        // user gets nothing stored, and its counter never appears in the next request.
        // UserTargetWeight and UserWHRManagement counters are stored here as well.
        syncHistoryTableName("ASSettings", uploadDataCounts.getASSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClassDurationSettings",
                uploadDataCounts.getDeviceClassDurationSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("GlucoseMeasurement", uploadDataCounts.getGlucoseMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("GlucoseSettings", uploadDataCounts.getGlucoseSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("MeasurementMedicationRef", uploadDataCounts.getMeasurementMedicationRefLastCount(), Constants.USER_ID);
        syncHistoryTableName("Measurements", uploadDataCounts.getMeasurementsLastCount(), Constants.USER_ID);
        syncHistoryTableName("Medication", uploadDataCounts.getMedicationLastCount(), Constants.USER_ID);
        syncHistoryTableName("ScaleMeasurement", uploadDataCounts.getScaleMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("User", uploadDataCounts.getUserLastCount(), Constants.USER_ID);
        syncHistoryTableName("Settings", uploadDataCounts.getSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserDevices", uploadDataCounts.getUserDevicesLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserTargetWeight", uploadDataCounts.getUserTargetWeightLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserWHRManagement", uploadDataCounts.getUserWHRManagementLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClientDetails", uploadDataCounts.getDeviceClienDetailsLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClientRelationship", uploadDataCounts.getDeviceClienRelationShipLastCount(), Constants.USER_ID);
        syncHistoryTableName("ASMeasurements", uploadDataCounts.getASMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("ASMeasurementDetails", uploadDataCounts.getASMeasurementDetailLastCount(), Constants.USER_ID);
        syncHistoryTableName("SleepDetails", uploadDataCounts.getSleepDetailsLastCount(), Constants.USER_ID);
        syncHistoryTableName("SleepMaster", uploadDataCounts.getSleepMasterLastCount(), Constants.USER_ID);
        syncHistoryTableName("PdfExportStatistics", uploadDataCounts.getPdfExportStatisticsLastCount(), Constants.USER_ID);
    }

    /**
     * Updates the synchronization record count in database.
     *
     * @param syncTableName        Name of the table which is sent with server.
     * @param lastsynchistoryCount Record count of each and every table which is synchronized with server.
     * @param UserId               UserId.
     */
    private void syncHistoryTableName(String syncTableName, int lastsynchistoryCount, int UserId) {
        // Update only, never insert. Failures are logged and swallowed so that one bad table does
        // not stop the others.
        SQLiteDatabase database = null;
        try {
            database = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("LastsyncHistoryID", lastsynchistoryCount);
            database.update(sync_SyncRecordHistory, values, "UserId=? AND TableName=?", new String[]{String.valueOf(UserId), syncTableName});
        } catch (Exception e) {
            log.error(TAG + ":syncHistoryTableName:" + e.getMessage(), e);
        } finally {
            // The handle is released only if the open in the try succeeded and it is still open.
            if (database != null && database.isOpen()) DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Updates the synchronization history.
     *
     * @param values A set of values. if the values contains a mapping for a field then its entry in the row.
     */
    private void updateSyncHistory(ContentValues values) {
        // Adds EndTime to the caller's ContentValues, so the object passed in is modified. It then
        // updates the row of this run identified by Constants.SYNC_HISTORY_ID.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        format1.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        values.put("EndTime", format1.format(date));
        // The id is concatenated into the where clause; with an id of -1 no row matches and
        // nothing changes.
        database.update(sync_SyncHistory, values, "SyncHistoryId=" + Constants.SYNC_HISTORY_ID, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Inserts the sync history for download.
     *
     * @param tableName    Name of the table which is used for download operation.
     * @param recordcounts Number of records downloaded for the table.
     */
    private void insertSyncHistoryForDownload(String tableName, int recordcounts) {
        // A detail row for the same history id and table may already exist from the upload; it is
        // then updated, so one row carries both upload and download columns. Uploads name two
        // tables ScaleMeasurements and GlucoseMeasurements while downloads use ScaleMeasurement
        // and GlucoseMeasurement, so those get separate rows.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query("SyncHistoryDetail", null, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", tableName}, null, null, null);

        ContentValues values = new ContentValues();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        format1.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();

        values.put("SyncHistoryId", Constants.SYNC_HISTORY_ID);
        // Requires downloadStartTime to be set; downloadSynchronizationData sets it before
        // merging.
        values.put("DownloadStartTime", format1.format(downloadStartTime));
        values.put("DownloadEndTime", format1.format(date));
        // Status 5 is written every time, because a download row is only written for a section
        // that merged without throwing.
        values.put("DownloadStatus", 5);
        values.put("TableName", tableName);
        values.put("DownloadedRecords", recordcounts);
        if (cursor.getCount() > 0 && cursor != null) {
            database.update("SyncHistoryDetail", values, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", tableName});
        } else {
            database.insert("SyncHistoryDetail", null, values);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Updates the {@link UserDetails} which are synchronized with backend.
     *
     * @param userdetails {@link UserDetails} object which contains user details which has to be
     *                    updated in local database.
     */
    private void insertUserDetails(UserDetails userdetails) throws ParseException {
        // Updates the User row with the same Source when the server GlobalTime is strictly newer.
        // There is no insert, so a user missing locally stays missing. Both times are parsed in
        // UTC to the second, and parse failures propagate to insertDownloadedRecords.
        Cursor cursor;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        cursor = database.rawQuery("Select * From User where Source=?", new String[]{String.valueOf(userdetails.getSource())});
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            Date LastSynchedDate = new Date();
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE));
            format1.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The stored GlobalTime is parsed without trimming; SimpleDateFormat.parse stops after
            // the seconds and ignores any fractional part that follows.
            Date dbDate = format1.parse(cursor.getString(cursor.getColumnIndex("GlobalTime")));

            Date curDate = format1.parse(userdetails.getGlobalTime());

            if ((curDate.getTime() > dbDate.getTime())) {
                ContentValues values = new ContentValues();

                // DOB is parsed in the device's default zone, its time fields are cleared, and it
                // is stored as epoch milliseconds in a Double. Calendar.HOUR is the 12-hour field:
                // a morning time lands on midnight, while an afternoon time keeps PM and lands on
                // noon.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                Date date = sdf.parse(userdetails.getDOB());

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date resultDOB = new Date(calendar.getTimeInMillis());

                values.put("FirstName", userdetails.getFirstName());
                values.put("LastName", userdetails.getLastName());
                values.put("Gender", userdetails.getGender());
                values.put("DOB", Double.valueOf(resultDOB.getTime()));
                values.put("HeightCM", userdetails.getHeightCm());
                values.put("HeightFeet", userdetails.getHeightFeet());
                values.put("HeightInch", userdetails.getHeightInch());
                values.put("EMailId", userdetails.getEmail());
                values.put("IsNewRecord", userdetails.getIsNewRecord());
                values.put("IsGuestUser", userdetails.getIsGuestUser());
                // GlobalTime becomes the time of this merge, formatted in UTC, not the server's
                // value; the next comparison is made against this write time.
                values.put("GlobalTime", format1.format(LastSynchedDate));
                values.put("UpdatedDate", LastSynchedDate.getTime());
                values.put("Source", userdetails.getSource());
                values.put("UpdatedSource", userdetails.getUpdatedSource());
                // The Constants user fields are refreshed so code reading them sees the new values
                // without a database read.
                Constants.FIRST_NAME = userdetails.getFirstName();
                Constants.LAST_NAME = userdetails.getLastName();
                Constants.HeightCM = userdetails.getHeightCm();
                Constants.HeightFeet = userdetails.getHeightFeet();
                Constants.HeightInch = userdetails.getHeightInch();
                Constants.Gender = userdetails.getGender();
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                // Constants.DOB is the cleared date formatted with milliseconds in the default
                // zone.
                Constants.DOB = sdf.format(resultDOB);
                Log.d(TAG, "DOB : " + Constants.DOB);

                database.update(sync_user, values, "Source=?", new String[]{String.valueOf(userdetails.getSource())});
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Updates the {@link Settings} which are synchronized with backend.
     *
     * @param settings {@link Settings} object which contains system settings details which has to be
     *                 updated in local database. .
     */
    private void insertSettings(Settings settings) {
        // Applies a newer Settings row for the same Source and mirrors each value into Constants.
        // The change flags are set by comparing with Constants before those values are
        // overwritten. There is no insert path.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * From Settings where Source=?", new String[]{String.valueOf(settings.getSource())});
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            Date LastSynchedDate = new Date();
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE));
            format1.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date dbGlobalTime = null;
            Date curGlobalTime = null;
            try {
                // The local value is cut to 19 characters to drop fractional seconds; both values
                // parse as UTC.
                dbGlobalTime = format1.parse(cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19));
                curGlobalTime = format1.parse(settings.getGlobalTime());
            } catch (ParseException e) {
                Log.e(TAG, "insertSettings()", e);
                log.error("insertSettings() - ", e);
            }

            if ((curGlobalTime.getTime() > dbGlobalTime.getTime())) {
                // These comparisons must come before the assignments below; after them every
                // comparison would be equal.
                if (!settings.getDateFormat().equals(Constants.DATE_FORMAT))
                    Constants.isDateFormatChanged = true;
                if (!settings.getTimeFormat().equals(Constants.TIME_FORMAT))
                    Constants.isTimeFormatChanged = true;
                if (!settings.getMetricFormat().equals(Constants.METRIC_FORMAT))
                    Constants.isUnitFormatChanged = true;
                /**** Date format ****/
                values.put("DateFormat", settings.getDateFormat());
                Constants.DATE_FORMAT = settings.getDateFormat();
/**** Time format****/
                values.put("TimeFormat", settings.getTimeFormat());
                Constants.TIME_FORMAT = settings.getTimeFormat();
                /**** Metric Format****/
                values.put("MetricFormat", settings.getMetricFormat());
                Constants.METRIC_FORMAT = settings.getMetricFormat();
/**** Language****/
                if (!settings.getLanguage().equals(Constants.LANGUAGE)) {
                    // Language is written only when it changed, and that also switches the locale
                    // and marks every data screen for refresh.
                    values.put("Language", settings.getLanguage());
                    Constants.LANGUAGE = settings.getLanguage();
                    com.obbetia.connect.healthmanager.core.util.Utilities.setLocale(Constants.LANGUAGE, context);
                    Constants.isLanguageChanged = true;
                    Constants.IS_LANGUAGE = true;
                    Constants.isGewichtDataFragmentUpdate = true;
                    Constants.isGlucoseDataFragmentUpdate = true;
                    Constants.isBlutDruckDataFragmentUpdate = true;
                    Constants.isMedicationDataActivityUpdate = true;
                    Constants.isActivityDataFragmentUpdate = true;
                    Constants.isSleepDataFragmentUpdate = true;
                    Constants.isSleepTimelineGraphNeedToUpdate = true;
                    Constants.isOverviewScreenUpdate = true;
                } /**** First Day of Week ****/
                // First day of week is written on every newer update, whether or not it changed.
                values.put("FirstDayOfWeek", settings.getFirstDayOfWeek());
                Constants.FIRST_DAY_OF_WEEK = settings.getFirstDayOfWeek();

                values.put("Source", settings.getSource());
                // GlobalTime and UpdatedDate take this merge's time in UTC, not the server's
                // GlobalTime.
                values.put("GlobalTime", format1.format(LastSynchedDate));
                values.put("UpdatedSource", settings.getUpdatedSource());
                values.put("CreatedDate", settings.getCreatedDate());
                values.put("UpdatedDate", format1.format(LastSynchedDate));
                values.put("Revision", settings.getRevision());
                values.put("IsDeleted", settings.getIsDeleted());
                values.put("IsNewRecord", settings.getIsNewRecord());
                database.update(sync_SystemSettings, values, "Source=?", new String[]{String.valueOf(settings.getSource())});
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Updates the {@link Devices} which are synchronized with backend.
     *
     * @param devices {@link Devices} object which contains individual device details which has to be
     *                updated in local database.
     */
    private void insertDevices(ArrayList<Devices> devices) {

        // Upserts each device by DeviceID without comparing times. CreatedDate arrives with a 'T'
        // separator and is stored with a space; both patterns use the default zone, so the clock
        // time is unchanged, e.g. 08:30:00 stays 08:30:00.
        Cursor cursor;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        for (int i = 0; i < devices.size(); i++) {
            Devices device = devices.get(i);
            Date dbDate = null;
            try {
                dbDate = format1.parse(device.getCreatedDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            ContentValues values = new ContentValues();
            values.put("DeviceID", device.getDeviceId());
            values.put("DeviceClassId", device.getDeviceClassId());
            values.put("DeviceName", device.getDeviceName());
            values.put("Unit", device.getUnit());
            values.put("NoOfSupportedUsers", device.getNoOfSupportedUsers());
            values.put("Sequence", device.getSequence());
            values.put("CreatedDate", sdf1.format(dbDate));
            // A device is shown only when it is not deleted and is flagged for the Android
            // platform.
            if (!device.isIsDeleted() && device.isIsAndroidDevice()) {
                values.put("ShowDevice", true);
            } else {
                values.put("ShowDevice", false);
            }
            // DeviceID is concatenated into the where clause and matched as a number.
            cursor = database.query(sync_Devices, null, "DeviceID" + "=" + device.getDeviceId(), null, null, null, null);
            if (cursor.getCount() > 0) {
                database.update(sync_Devices, values, "DeviceID=" + device.getDeviceId(), null);
            } else {
                database.insert(sync_Devices, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Updates the {@link ObbetiaDevices} details which are synchronized with backend.
     *
     * @param obbetiaDevices {@link ObbetiaDevices} object which contains device details which has to be
     *                      updated in local database.
     */
    private void insertObbetiaDevices(ArrayList<ObbetiaDevices> obbetiaDevices) {
        // Upserts by ID with no time check, so the server copy always overwrites. ID is added only
        // on insert, leaving the key of existing rows untouched.
        Cursor cursor;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        for (int i = 0; i < obbetiaDevices.size(); i++) {
            ObbetiaDevices obbetiaDevice = obbetiaDevices.get(i);
            ContentValues values = new ContentValues();
            values.put("DeviceClass", obbetiaDevice.getDeviceClass());
            values.put("DeviceCategory", obbetiaDevice.getDeviceCategory());
            values.put("DeviceName", obbetiaDevice.getDeviceName());
            values.put("CreatedDate", obbetiaDevice.getCreatedDate());
            values.put("UpdatedDate", obbetiaDevice.getUpdatedDate());
            values.put("Revision", obbetiaDevice.getRevision());
            values.put("DeletedDate", obbetiaDevice.getDeletedDate());
            values.put("IsDeleted", obbetiaDevice.isIsDeleted());
            values.put("GlobalTime", obbetiaDevice.getGlobalTime());
            values.put("IsNewRecord", obbetiaDevice.isIsNewRecord());
            values.put("Source", obbetiaDevice.getSource());
            values.put("UpdatedSource", obbetiaDevice.getUpdatedSource());
            cursor = database.query(sync_ObbetiaDevices, null, "ID" + "=" + obbetiaDevice.getID(), null, null, null, null);
            if (cursor.getCount() > 0) {
                database.update(sync_ObbetiaDevices, values, "ID=" + obbetiaDevice.getID(), null);
            } else {
                values.put("ID", obbetiaDevice.getID());
                database.insert(sync_ObbetiaDevices, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Updates the {@link DeviceClientRelationship} which are synchronized with backend.
     *
     * @param deviceClientRelationshipList {@link DeviceClientRelationship} object which contains
     *                                     list details of device relationship which has to be
     *                                     updated in local database.
     */
    private void insertDeviceClientRelationship(ArrayList<DeviceClientRelationship> deviceClientRelationshipList) {

        // Merges relationships by Source: a newer server copy updates the row, and an unknown one
        // is inserted unless it is deleted. Local and server GlobalTime may use either a 'T' or a
        // space separator, so the pattern is chosen per value; both parse as UTC. The loop shares
        // one try, so an exception skips the remaining items.
        Cursor cursor;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < deviceClientRelationshipList.size(); i++) {
                DeviceClientRelationship dDeviceClientRelationship = deviceClientRelationshipList.get(i);
                cursor = database.rawQuery("Select * From DeviceClientRelationship where Source=?", new String[]{String.valueOf(dDeviceClientRelationship.getSource())});
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date dbGlobaltime = null;
                    Date curGlobaltime = null;
                    try {

                        // Cut to 19 characters to drop fractional seconds before choosing the
                        // pattern.
                        String createDate = cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19);
                        if (createDate.contains("T")) {
                            dbGlobaltime = sdf.parse(createDate);
                        } else {
                            dbGlobaltime = sdf1.parse(createDate);
                        }
                        String curcreateDate = dDeviceClientRelationship.getGlobalTime();
                        if (curcreateDate.contains("T")) {
                            curGlobaltime = sdf.parse(curcreateDate);
                        } else {
                            curGlobaltime = sdf1.parse(curcreateDate);
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertDeviceClientRelationship()", e);
                        log.error("insertDeviceClientRelationship() - ", e);
                    }
                    // Equal times leave the local row as it is; only a strictly newer server copy
                    // overwrites it.
                    if ((curGlobaltime.getTime() > dbGlobaltime.getTime())) {
                        ContentValues values = getDeviceClientRelationshipContentValues(dDeviceClientRelationship);

                        database.update(sync_DeviceClientRelationship, values, "Source=?", new String[]{String.valueOf(dDeviceClientRelationship.getSource())});
                    }
                } else {
                    // A deletion for a relationship this device never had is ignored.
                    if (!dDeviceClientRelationship.isIsDeleted()) {
                        ContentValues values = getDeviceClientRelationshipContentValues(dDeviceClientRelationship);

                        database.insert(sync_DeviceClientRelationship, null, values);

                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertDeviceClientRelationship()", e);
            log.error("insertDeviceClientRelationship() - ", e);
        } finally {
            if (database != null && database.isOpen()) DatabaseManager.getInstance().closeDatabase();
        }
    }

	/**
	 * Maps a server relationship onto the local columns. UserId is always the current user rather
	 * than a server value, and GlobalTime is stored as received.
	 */
	private ContentValues getDeviceClientRelationshipContentValues(
			DeviceClientRelationship deviceClientRelationship) {
		ContentValues values = new ContentValues();

		values.put("UserId", Constants.USER_ID);
		values.put("DeviceId", deviceClientRelationship.getDeviceId());
		values.put("UDID", deviceClientRelationship.getUdid());
		values.put("DeviceName", deviceClientRelationship.getDeviceName());
		values.put("RSSI", deviceClientRelationship.getRssi());
		values.put("ScaleFirmwareVersion",
				deviceClientRelationship.getScaleVersion());
		values.put("BTFirmwareVersion",
				deviceClientRelationship.getFirmwareVersion());
		values.put("BetteryLevel", deviceClientRelationship.getBetteryLevel());
		values.put("Unit", deviceClientRelationship.getDeviceUnit());
		values.put("NoOfCreatedUsers", deviceClientRelationship.getNoOfUsers());
		values.put("AdvPackagesTimeInterval",
				deviceClientRelationship.getAdvPackagesTimeInterval());
		values.put("TXPower", deviceClientRelationship.getTxPower());
		values.put("UserDetectionLimit",
				deviceClientRelationship.getUserDetectionLimits());
		values.put("Time", deviceClientRelationship.getTime());

		values.put("IsTrusted", deviceClientRelationship.isTrusted());
		values.put("CreatedDate", deviceClientRelationship.getCreatedTime());
		values.put("UpdatedDate", deviceClientRelationship.getUpdatedDate());
		values.put("Revision", deviceClientRelationship.getRevision());
		values.put("DeletedDate", deviceClientRelationship.getDeletedDate());
		values.put("IsDeleted", deviceClientRelationship.isIsDeleted());

		values.put("GlobalTime", deviceClientRelationship.getGlobalTime());
		values.put("IsNewRecord", deviceClientRelationship.isIsNewRecord());
		values.put("Source", deviceClientRelationship.getSource());
		values.put("UpdatedSource", deviceClientRelationship.getUpdatedSource());
		values.put("OptionalDeviceName",
				deviceClientRelationship.getOptionalDeviceName());

		return values;
	}

	/**
	 * Same merge rule as for relationships, keyed by Source. Both dates must parse, otherwise the
	 * row is left unchanged.
	 */
	private void insertDeviceClientDetails(
			ArrayList<DeviceClientDetails> deviceClientdetailsList) {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();
		try {
			for (int i = 0; i < deviceClientdetailsList.size(); i++) {
				DeviceClientDetails deviceClientDetails = deviceClientdetailsList
						.get(i);
				Cursor cursor = database.rawQuery(
						"Select * From DeviceClientDetails where Source=?",
						new String[] { String.valueOf(deviceClientDetails.getSource()) });
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					SimpleDateFormat Format = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
					SimpleDateFormat Format1 = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					Format.setTimeZone(TimeZone.getTimeZone("UTC"));
					Format1.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date databaseDate = null;
					Date responseDate = null;
					try {
						String currentDate = "";
						String remoteDate = "";
						currentDate = cursor
								.getString(cursor
										.getColumnIndex("GlobalTime"))
								.substring(0, 19);

						// Global times may be stored with or without the 'T' separator
						if(currentDate.contains("T")){
							databaseDate = Format.parse(currentDate);
						}else{
							databaseDate = Format1.parse(currentDate);
						}

						remoteDate = deviceClientDetails.getGlobalTime();

						if(remoteDate.contains("T")){
							responseDate = Format.parse(remoteDate);
						}else{
							responseDate = Format1.parse(remoteDate);
						}

					} catch (ParseException e) {
						Log.e(TAG, "insertDeviceClientDetails()", e);

						log.error("insertDeviceClientDetails() - ", e);
					}

					// Only overwrite the local row when the remote record is newer
					if (responseDate != null && databaseDate != null
							&& responseDate.getTime() > databaseDate.getTime()) {
						ContentValues contentValues = getDeviceClientDetailsContentValues(deviceClientDetails);
						database.update(
								sync_DeviceClientDetails, contentValues,
								"Source=?",
								new String[] { String.valueOf(deviceClientDetails.getSource()) });
					}
				} else if (!deviceClientDetails.isDeleted()) {
					// Inserted only when not deleted; the relationship ID is resolved while the
					// values are built.
					ContentValues contentValues = getDeviceClientDetailsContentValues(deviceClientDetails);
					database.insert(
							sync_DeviceClientDetails, null,
							contentValues);
				}
				cursor.close();
			}

		} catch (Exception e) {
			Log.e(TAG, "insertDeviceClientDetails()", e);

			log.error("insertDeviceClientDetails() - ", e);
		} finally {
			if (database != null) {
				if (database.isOpen()) {
					DatabaseManager.getInstance().closeDatabase();
				}
			}
		}
	}

	/**
	 * Builds the row for a device user. The server refers to its relationship by Source, and that
	 * is translated here into the local relationship ID, 0 if none is found. This is why
	 * relationships are merged first.
	 */
	private ContentValues getDeviceClientDetailsContentValues(
			DeviceClientDetails deviceClientDetails) {
		ContentValues values = new ContentValues();

		deviceClientDetails.setDeviceClientRelationshipId(getDeviceClientRelationshipId(deviceClientDetails.getDeviceClientRelationshipSource()));

		values.put("DeviceClientRelationshipID",
				deviceClientDetails.getDeviceClientRelationshipId());
		values.put("UUID", deviceClientDetails.getUuid());
		values.put("Initial", deviceClientDetails.getInitial());
		values.put("DOB", deviceClientDetails.getDob());
		values.put("Height", deviceClientDetails.getHeight());
		values.put("Gender", deviceClientDetails.getGender());
		values.put("ActivityLevel", deviceClientDetails.getActivityLevel());
		values.put("Status", deviceClientDetails.getStatus());
		values.put("Weight", deviceClientDetails.getWeight());
		values.put("BF", deviceClientDetails.getBf());
		values.put("LastWeightBFTime",
				deviceClientDetails.getLastWeightBfTime());
		values.put("CreatedDate", deviceClientDetails.getCreatedDate());
		values.put("UpdatedDate", deviceClientDetails.getUpdatedDate());
		values.put("Revision", deviceClientDetails.getRevision());
		values.put("DeletedDate", deviceClientDetails.getDeletedDate());
		values.put("IsDeleted", deviceClientDetails.isDeleted());
		values.put("GlobalTime", deviceClientDetails.getGlobalTime());
		values.put("IsNewRecord", deviceClientDetails.isNewRecord());
		values.put("Source", deviceClientDetails.getSource());
		values.put("UpdatedSource", deviceClientDetails.getUpdatedSource());

		// OldUUID is written only when positive, so an update without one leaves the stored value
		// as it was.
		if (deviceClientDetails.getOldUuid() > 0) {
			values.put("OldUUID", deviceClientDetails.getOldUuid());
		}

		values.put("OfflineUser", deviceClientDetails.isOfflineUser());
		return values;

	}

	/**
	 * Updates existing glucose settings by Source when the server copy is newer, and copies the
	 * unit and target ranges into Constants. There is no insert path. The glucose refresh flags
	 * are raised only when a row was actually updated.
	 */
	private void insertGlucoseSetting(
			ArrayList<GlucoseSettings> glucoseSettingList) {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();
		for (int i = 0; i < glucoseSettingList.size(); i++) {
			GlucoseSettings glucoseSettings = glucoseSettingList.get(i);
			Cursor cursor = database.rawQuery(
					"Select * From GlucoseSettings where Source=?",
					new String[] { String.valueOf(glucoseSettings.getSource()) });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					SimpleDateFormat Format = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
					Format.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date databaseDate = null;
					Date responseDate = null;
					try {
						String currentDate = cursor
								.getString(cursor
										.getColumnIndex("GlobalTime"))
								.substring(0, 19);
						// Stored value cut to 19 characters; the server value is parsed whole, and
						// any trailing fraction is ignored by parse.
						databaseDate = Format.parse(currentDate);
						responseDate = Format.parse(glucoseSettings
								.getGlobalTime());

					} catch (ParseException e) {
						Log.e(TAG, "insertGlucoseSetting()", e);

						log.error("insertGlucoseSetting() - ", e);
					}
					if (responseDate != null && databaseDate != null
							&& responseDate.getTime() > databaseDate.getTime()) {
						ContentValues values = new ContentValues();
						values.put("UserId", Constants.USER_ID);
						values.put("DisplayUnit",
								glucoseSettings.getDisplayUnit());
						Constants.DisplayUnit = glucoseSettings
								.getDisplayUnit();
						values.put(
								"TargetStartValue_mmol",
								glucoseSettings.getTargetStartValue_mmol());
						Constants.TargetStartValue_mmol = glucoseSettings
								.getTargetStartValue_mmol();
						values.put(
								"TargetEndValue_mmol",
								glucoseSettings.getTargetEndValue_mmol());
						Constants.TargetEndValue_mmol = glucoseSettings
								.getTargetEndValue_mmol();
						values.put(
								"TargetStartValue_mgdl",
								glucoseSettings.getTargetStartValue_mgdl());
						Constants.TargetStartValue_mgdl = glucoseSettings
								.getTargetStartValue_mgdl();
						values.put(
								"TargetEndValue_mgdl",
								glucoseSettings.getTargetEndValue_mgdl());
						Constants.TargetEndValue_mgdl = glucoseSettings
								.getTargetEndValue_mgdl();
						values.put("CreatedDate",
								glucoseSettings.getCreatedDate());
						values.put("UpdatedDate",
								glucoseSettings.getUpdatedDate());
						values.put("Revision",
								glucoseSettings.getRevision());
						values.put("DeletedDate",
								glucoseSettings.getDeletedDate());
						values.put("IsDeleted",
								glucoseSettings.getIsDeleted());
						values.put("Source",
								glucoseSettings.getSource());
						values.put("GlobalTime",
								glucoseSettings.getGlobalTime());
						values.put("UpdatedSource",
								glucoseSettings.getUpdatedSource());
						values.put("IsNewRecord",
								glucoseSettings.getIsNewRecord());

						database.update(
								sync_GlucoseSettings, values,
								"Source=?",
								new String[] { String.valueOf(glucoseSettings.getSource()) });
						Constants.isGlucoseGraphNeedToUpdate = true;
						Constants.isGlucoseRecordAddedOrUpdated = true;
						Constants.UPDATE_GLUCOSE_GUAGE = true;
					}

				}
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Updates the ASSettings row with the same Source when the server GlobalTime is strictly
	 * newer; a missing row is not inserted. UserId is set to the current user.
	 */
	private void insertActivitySensorSettings(
			ActivitySensorSettings activitySensorSettings) {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();
		Cursor cursor = database.rawQuery(
				"Select * From ASSettings where Source=?",
				new String[] { String.valueOf(activitySensorSettings.getSource()) });
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				SimpleDateFormat Format = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
				Format.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date databaseDate = null;
				Date responseDate = null;
				try {
					String currentDate = cursor
							.getString(cursor
									.getColumnIndex("GlobalTime"))
							.substring(0, 19);
					databaseDate = Format.parse(currentDate);

					responseDate = Format.parse(activitySensorSettings
							.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertActivitySensorSettings()", e);

					log.error("insertActivitySensorSettings() - ", e);
				}
				if (responseDate != null && databaseDate != null
						&& responseDate.getTime() > databaseDate.getTime()) {
					ContentValues values = new ContentValues();
					values.put("UserId", Constants.USER_ID);
					values.put(
							"GoalSteps",
							activitySensorSettings.getGoalSteps());
					values.put(
							"WeightPound",
							activitySensorSettings.getWeightPound());
					values.put(
							"WeightKg",
							activitySensorSettings.getWeightKg());
					values.put(
							"StrideWalkCM",
							activitySensorSettings.getStrideWalkCM());
					values.put(
							"StrideWalkFt",
							activitySensorSettings.getStrideWalkFt());
					values.put(
							"StrideWalkInch",
							activitySensorSettings.getStrideWalkInch());
					values.put(
							"StrideRunCM",
							activitySensorSettings.getStrideRunCM());
					values.put(
							"StrideRunFt",
							activitySensorSettings.getStrideRunFt());
					values.put(
							"StrideRunInch",
							activitySensorSettings.getStrideRunInch());
					values.put(
							"CreatedDate",
							activitySensorSettings.getCreatedDate());
					values.put(
							"UpdatedDate",
							activitySensorSettings.getUpdatedDate());
					values.put(
							"Revision",
							activitySensorSettings.getRevision());
					values.put(
							"DeletedDate",
							activitySensorSettings.getDeletedDate());
					values.put(
							"IsDeleted",
							activitySensorSettings.getIsDeleted());
					values.put(
							"Source",
							activitySensorSettings.getSource());
					values.put(
							"GlobalTime",
							activitySensorSettings.getGlobalTime());
					values.put(
							"UpdatedSource",
							activitySensorSettings.getUpdatedSource());
					values.put(
							"IsNewRecord",
							activitySensorSettings.getIsNewRecord());
					database.update(sync_ASSettings,
							values,
							"Source=?",
							new String[] { String.valueOf(activitySensorSettings.getSource()) });
				}

			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Updates a duration setting only when a local row has the same Source and the same Duration
	 * text and the server copy is newer. A change to Duration itself is therefore not applied, and
	 * no rows are inserted.
	 */
	private void insertDeviceClassDuration(
			ArrayList<DeviceClassDurationSetting> deviceClassDuration) {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();

		for (int i = 0; i < deviceClassDuration.size(); i++) {
			DeviceClassDurationSetting deviceClassDurationSetting = deviceClassDuration
					.get(i);
			Cursor cursor = database.rawQuery(
					"Select * From DeviceClassDurationSettings where Source=?",
					new String[] { String.valueOf(deviceClassDurationSetting.getSource()) });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					String duration = cursor
							.getString(cursor
									.getColumnIndex("Duration"));
					if (duration
							.equals(deviceClassDurationSetting.getDuration())) {
						SimpleDateFormat Format = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
						Format.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date databaseDate = null;
						Date responseDate = null;
						try {
							String currentDate = cursor
									.getString(
											cursor.getColumnIndex("GlobalTime"))
									.substring(0, 19);
							databaseDate = Format.parse(currentDate);
							responseDate = Format
									.parse(deviceClassDurationSetting.getGlobalTime());
						} catch (ParseException e) {
							Log.e(TAG, "insertDeviceClassDuration()", e);

							log.error("insertDeviceClassDuration() - ", e);
						}
						if (responseDate != null && databaseDate != null
								&& responseDate.getTime() > databaseDate.getTime()) {
							ContentValues values = new ContentValues();
							values.put("UserId", Constants.USER_ID);

							values.put(
									"DeviceClassId",
									deviceClassDurationSetting.getDeviceClassId());
							values.put("Duration",
									deviceClassDurationSetting.getDuration());
							values.put("StartTime",
									deviceClassDurationSetting.getStartTime());
							values.put("EndTime",
									deviceClassDurationSetting.getEndTime());
							values.put("CreatedDate",
									deviceClassDurationSetting.getCreatedDate());
							values.put("UpdatedDate",
									deviceClassDurationSetting.getUpdatedDate());
							values.put("Revision",
									deviceClassDurationSetting.getRevision());
							values.put("DeletedDate",
									deviceClassDurationSetting.getDeletedDate());
							values.put("IsDeleted",
									deviceClassDurationSetting.getIsDeleted());
							values.put("Source",
									deviceClassDurationSetting.getSource());
							values.put("GlobalTime",
									deviceClassDurationSetting.getGlobalTime());
							values.put("UpdatedSource",
									deviceClassDurationSetting.getUpdatedSource());

							database.update(
									sync_DeviceClassDuration,
									values,
									"Source=?",
									new String[] { String.valueOf(deviceClassDurationSetting.getSource()) });
						}
					}
				}
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Upserts scale measurements by Source. A newer server copy overwrites the row, including its
	 * IsDeleted flag, so deletions arrive as updates. An unknown record is inserted unless it is
	 * already deleted, and an equal GlobalTime leaves the local row.
	 */
	private void insertScaleMeasurement(
			ArrayList<ScaleMeasurement> scaleMeasurement) {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();

		for (int i = 0; i < scaleMeasurement.size(); i++) {
			ScaleMeasurement scaleMeasurements = scaleMeasurement.get(i);

			Cursor cursor = database.rawQuery(
					"Select * from ScaleMeasurements where Source=?",
					new String[] { String.valueOf(scaleMeasurements.getSource()) });
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				SimpleDateFormat Format = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
				Format.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date databaseDate = null;
				Date responseDate = null;
				try {
					String currentDate = cursor
							.getString(cursor
									.getColumnIndex("GlobalTime"))
							.substring(0, 19);
					databaseDate = Format.parse(currentDate);
					responseDate = Format.parse(scaleMeasurements
							.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertScaleMeasurement()", e);

					log.error("insertScaleMeasurement() - ", e);
				}
				if (responseDate != null && databaseDate != null
						&& responseDate.getTime() > databaseDate.getTime()) {
					ContentValues values = insertScaleMeasurementDetails(scaleMeasurements);
					database.update(
							sync_ScaleMeasuremant,
							values,
							"Source=?",
							new String[] { String.valueOf(scaleMeasurements.getSource()) });
				}
			} else if (!scaleMeasurements.getIsDeleted()) {
				ContentValues values = insertScaleMeasurementDetails(scaleMeasurements);
				database.insert(sync_ScaleMeasuremant, null,
						values);
			}
			cursor.close();

		}

		DatabaseManager.getInstance().closeDatabase();
	}

    /**
     * Builds the row values, with UserId always the current user. MeasurementTime is converted
     * from the 'T' form to the space form; if parsing fails it is stored as an empty string.
     */
    private ContentValues insertScaleMeasurementDetails(ScaleMeasurement scalemeasurement) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserId", Constants.USER_ID);
        contentValues.put("MeasurementDate", scalemeasurement.getMeasurementDate());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String strMeasuredTime = "";
        try {
            Date dateMeasureTime = simpleDateFormat.parse(scalemeasurement.getMeasurementTimeWithDate());
            strMeasuredTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dateMeasureTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertScaleMeasurementDetails()", e);
            log.error("insertScaleMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementTime", strMeasuredTime);
        contentValues.put("WeightKg", scalemeasurement.getWeightKg());
        contentValues.put("WeightPound", scalemeasurement.getWeightPound());
        // Body composition values are added only when positive. An omitted column keeps its old
        // value on update, so a zero from the server does not clear it; on insert the column takes
        // its default.
        if (scalemeasurement.getBodyFatPct() > 0) {
            contentValues.put("BodyFatPct", scalemeasurement.getBodyFatPct());
        }
        if (scalemeasurement.getBodyFatPctUpper() > 0) {
            contentValues.put("BodyFatPctUpper", scalemeasurement.getBodyFatPctUpper());
        }

        if (scalemeasurement.getBodyFatPctLower() > 0) {
            contentValues.put("BodyFatPctLower", scalemeasurement.getBodyFatPctLower());
        }

        if (scalemeasurement.getWaterPct() > 0) {
            contentValues.put("WaterPct", scalemeasurement.getWaterPct());
        }

        if (scalemeasurement.getMusclePct() > 0) {
            contentValues.put("MusclePct", scalemeasurement.getMusclePct());
        }

        if (scalemeasurement.getMusclePctUpper() > 0) {
            contentValues.put("MusclePctUpper", scalemeasurement.getMusclePctUpper());
        }

        if (scalemeasurement.getMusclePctLower() > 0) {
            contentValues.put("MusclePctLower", scalemeasurement.getMusclePctLower());
        }

        if (scalemeasurement.getBoneMassKg() > 0) {
            contentValues.put("BoneMassKg", scalemeasurement.getBoneMassKg());
        }

        if (scalemeasurement.getBoneMassPound() > 0) {
            contentValues.put("BoneMassPound", scalemeasurement.getBoneMassPound());
        }

        contentValues.put("BMI", scalemeasurement.getBMI());
        contentValues.put("BMRKCal", scalemeasurement.getBMRKCal());
        contentValues.put("AMRKCal", scalemeasurement.getAMRKCal());
        contentValues.put("ActivityGrade", scalemeasurement.getActivityGrade());
        contentValues.put("Comment", scalemeasurement.getComment());
        contentValues.put("IncludeInGraph", scalemeasurement.getIncludeInGraph());
        contentValues.put("IsAddedManually", scalemeasurement.getIsAddedManually());
        contentValues.put("IsUpdatedManually", scalemeasurement.getIsUpdatedManually());
        contentValues.put("DeviceId", scalemeasurement.getDeviceId());
        contentValues.put("CreatedDate", scalemeasurement.getCreatedDate());
        contentValues.put("UpdatedDate", scalemeasurement.getUpdatedDate());
        contentValues.put("DeletedDate", scalemeasurement.getDeletedDate());
        contentValues.put("Revision", scalemeasurement.getRevision());
        contentValues.put("IsDeleted", scalemeasurement.getIsDeleted());
        contentValues.put("Impedance", scalemeasurement.getImpedance());
        contentValues.put("Source", scalemeasurement.getSource());
        contentValues.put("GlobalTime", scalemeasurement.getGlobalTime());
        contentValues.put("UpdatedSource", scalemeasurement.getUpdatedSource());
        contentValues.put("IsNewRecord", scalemeasurement.getIsNewRecord());


        return contentValues;

    }

    /**
     * Blood pressure merge with the same Source and GlobalTime rule as scale measurements; rows go
     * to the Measurements table.
     */
    private void insertMeasurements(ArrayList<BPMeasurements> arrBpMeasurements) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        for (int i = 0; i < arrBpMeasurements.size(); i++) {
            BPMeasurements measurements = arrBpMeasurements.get(i);
            String[] sourceArgs = new String[]{String.valueOf(measurements.getSource())};
            Cursor cursor = sqLiteDatabase.rawQuery("Select * from Measurements where Source=?", sourceArgs);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String localGlobalTime = cursor.getString(cursor.getColumnIndex("GlobalTime"));
                    Date date1 = null, date2 = null;
                    try {
                        // The local value is cut to 19 characters and both parse as UTC, so the
                        // comparison is to the second.
                        date1 = simpleDateFormat.parse(localGlobalTime.substring(0, 19));
                        date2 = simpleDateFormat.parse(measurements.getGlobalTime());

                    } catch (ParseException e) {
                        Log.e(TAG, "insertMeasurements()", e);
                        log.error("insertMeasurements() - ", e);
                    }
                    // Only overwrite the local row when the server copy is newer
                    if (date2.getTime() > date1.getTime()) {
                        ContentValues contentValues = insertBPMeasurementDetails(measurements);
                        sqLiteDatabase.update(sync_BPMeasurements, contentValues, "Source=?", sourceArgs);
                    }
                }
            } else {
                if (!measurements.isIsDeleted()) {
                    ContentValues contentValues = insertBPMeasurementDetails(measurements);
                    sqLiteDatabase.insert(sync_BPMeasurements, null, contentValues);
                }
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Converts the server date to yyyy-MM-dd and the time to yyyy-MM-dd HH:mm:ss, both in the
     * default zone. It computes MAD and resolves the duration setting ID from its Duration text.
     */
    private ContentValues insertBPMeasurementDetails(BPMeasurements measurements) {

        ContentValues contentValues = new ContentValues();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        contentValues.put("UserId", Constants.USER_ID);
        String strMeasureDate = "";
        try {
            Date dateMeasureTime = simpleDateFormat.parse(measurements.getMeasurementDate());
            strMeasureDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(dateMeasureTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementDate", strMeasureDate);
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String strMeasuredTime = "";
        try {
            Date dateMeasureTime = simpleDateFormat1.parse(measurements.getMeasurementTimeWithDate());
            strMeasuredTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dateMeasureTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }

        // Mean arterial pressure: diastolic plus a third of the pulse pressure
        long lMAD = 0;
        int systolic = measurements.getSystolic();
        int diastolic = measurements.getDiastolic();
        try {
            // Example: 120 over 80 gives 80 + 40 × 0.3333 = 93.33, rounded to 93; 135 over 85
            // gives 85 + 16.67 = 101.67, rounded to 102.
            double noThreeXSub = (systolic - diastolic) * 0.3333333333333333;
            double mad = diastolic + noThreeXSub;
            lMAD = Math.round(mad);
        } catch (Exception ex) {
            Log.e(TAG, "insertBPMeasurementDetails()", ex);
            log.error("insertBPMeasurementDetails() - ", ex);
            double noThreeXSub = (systolic - diastolic + 1) * 0.3333333333333333;
            double mad = diastolic + noThreeXSub;
            lMAD = Math.round(mad);
        }
        // The rounded long is narrowed to int for the MAD column; blood pressure values stay far
        // inside int range.
        int intMAD = (int) lMAD;

        contentValues.put("MeasurementTime", strMeasuredTime);
        contentValues.put("Systolic", systolic);
        contentValues.put("Diastolic", diastolic);
        contentValues.put("Pulse", measurements.getPulse());
        contentValues.put("Comment", measurements.getComment());
        contentValues.put("IncludeInGraph", measurements.isIncludeInGraph());
        contentValues.put("IsAddedManually", measurements.isIsAddedManually());
        contentValues.put("IsUpdatedManually", measurements.isIsUpdatedManually());
        contentValues.put("DeviceId", measurements.getDeviceId());
        String durationType = measurements.getDeviceDuration();
        // Gives 0 when the user has no duration setting with that text.
        int intDeviceDurationId = getDeviceDurationId(durationType);
        contentValues.put("DeviceClassDurationSettingId", intDeviceDurationId);
        contentValues.put("HeartRhythmDisorder", measurements.isHeartRhythmDisturbance());
        contentValues.put("RestingIndicator", measurements.getRestIndicator());
        contentValues.put("CreatedDate", measurements.getCreatedDate());
        contentValues.put("UpdatedDate", measurements.getUpdatedDate());
        contentValues.put("Revision", measurements.getRevision());
        contentValues.put("DeletedDate", measurements.getDeletedDate());
        contentValues.put("IsDeleted", measurements.isIsDeleted());
        contentValues.put("MAD", intMAD);
        contentValues.put("Source", measurements.getSource());
        contentValues.put("GlobalTime", measurements.getGlobalTime());
        contentValues.put("UpdatedSource", measurements.getUpdatedSource());
        contentValues.put("IsNewRecord", measurements.isIsNewRecord());

        return contentValues;
    }

    /**
     * Glucose merge with the same Source and GlobalTime rule as blood pressure; deleted records
     * unknown locally are not inserted.
     */
    private void insertGlucoseMeasurement(ArrayList<GlucoseMeasurements> arrGlucoseMeasurements) {

        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < arrGlucoseMeasurements.size(); i++) {
            GlucoseMeasurements glucoseMeasurements = arrGlucoseMeasurements.get(i);
            String[] sourceArgs = new String[]{String.valueOf(glucoseMeasurements.getSource())};
            Cursor cursor = sqLiteDatabase.rawQuery("Select * from GlucoseMeasurements where Source=?", sourceArgs);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String localGlobalTime = cursor.getString(cursor.getColumnIndex("GlobalTime"));
                    Date date1 = null, date2 = null;
                    try {
                        date1 = simpleDateFormat.parse(localGlobalTime.substring(0, 19));
                        date2 = simpleDateFormat.parse(glucoseMeasurements.getGlobalTime());

                    } catch (ParseException e) {
                        Log.e(TAG, "insertGlucoseMeasurement()", e);
                        log.error("insertGlucoseMeasurement() - ", e);
                    }
                    // Only overwrite the local row when the server copy is newer
                    if (date2.getTime() > date1.getTime()) {
                        ContentValues contentValues = insertGlucoseMeasurementDetails(glucoseMeasurements);
                        sqLiteDatabase.update(sync_GlucoseMeasurement, contentValues, "Source=?", sourceArgs);
                    }
                }

            } else {
                if (!glucoseMeasurements.isIsDeleted()) {
                    ContentValues contentValues = insertGlucoseMeasurementDetails(glucoseMeasurements);
                    sqLiteDatabase.insert(sync_GlucoseMeasurement, null, contentValues);
                }
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * MeasurementDate and MeasurementTime are both filled from getMeasurementTimeWithDate in the
     * same yyyy-MM-dd HH:mm:ss pattern, so the two columns hold the same text. Blood pressure, by
     * contrast, stores a date-only MeasurementDate.
     */
    private ContentValues insertGlucoseMeasurementDetails(GlucoseMeasurements glucoseMeasurements) {
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        contentValues.put("UserId", Constants.USER_ID);
        String strMeasureDate = "";
        try {
            Date dateMeasureTime = simpleDateFormat.parse(glucoseMeasurements.getMeasurementTimeWithDate());
            strMeasureDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dateMeasureTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementDate", strMeasureDate);
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String strMeasuredTime = "";
        try {
            Date dateMeasureTime = simpleDateFormat1.parse(glucoseMeasurements.getMeasurementTimeWithDate());
            strMeasuredTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dateMeasureTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementTime", strMeasuredTime);
        contentValues.put("SugarLevel_mgdl", glucoseMeasurements.getSugarLevelMgDL());
        contentValues.put("SugarLevel_mmol", glucoseMeasurements.getSugarLevelMMOLL());
        contentValues.put("Comment", glucoseMeasurements.getComment());
        contentValues.put("IncludeInGraph", glucoseMeasurements.isIncludeInGraph());
        contentValues.put("IsAddedManually", glucoseMeasurements.isIsAddedManually());
        contentValues.put("IsUpdatedManually", glucoseMeasurements.isIsUpdatedManually());
        contentValues.put("DeviceId", glucoseMeasurements.getDeviceId());
        int intDeviceDurationId = getDeviceDurationId(glucoseMeasurements.getDeviceDuration());
        contentValues.put("DeviceClassDurationSettingId", intDeviceDurationId);
        contentValues.put("Marking", glucoseMeasurements.getMarking());
        contentValues.put("CreatedDate", glucoseMeasurements.getCreatedDate());
        contentValues.put("UpdatedDate", glucoseMeasurements.getUpdatedDate());
        contentValues.put("Revision", glucoseMeasurements.getRevision());
        contentValues.put("DeletedDate", glucoseMeasurements.getDeletedDate());
        contentValues.put("IsDeleted", glucoseMeasurements.isIsDeleted());
        contentValues.put("Source", glucoseMeasurements.getSource());
        contentValues.put("GlobalTime", glucoseMeasurements.getGlobalTime());
        contentValues.put("UpdatedSource", glucoseMeasurements.getUpdatedSource());
        contentValues.put("IsNewRecord", glucoseMeasurements.isIsNewRecord());
        return contentValues;
    }

    /**
     * Medication merge by Source: a strictly newer server copy updates, and an unknown,
     * non-deleted one is inserted.
     */
    private void insertMedications(ArrayList<Medication> arrMedications) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < arrMedications.size(); i++) {
            Medication mMedication = arrMedications.get(i);
            String[] sourceArgs = new String[]{String.valueOf(mMedication.getSource())};
            Cursor cursor = sqLiteDatabase.rawQuery("Select * from Medication where Source=?", sourceArgs);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String localGlobalTime = cursor.getString(cursor.getColumnIndex("GlobalTime"));
                    Date date1 = null, date2 = null;
                    try {
                        date1 = simpleDateFormat.parse(localGlobalTime.substring(0, 19));
                        date2 = simpleDateFormat.parse(mMedication.getGlobalTime());

                    } catch (ParseException e) {
                        Log.e(TAG, "insertMedications()", e);
                        log.error("insertMedications() - ", e);
                    }
                    // Only overwrite the local row when the server copy is newer
                    if (date2.getTime() > date1.getTime()) {
                        ContentValues contentValues = insertMedicationDetails(mMedication);
                        sqLiteDatabase.update(sync_Medication, contentValues, "Source=?", sourceArgs);
                    }

                }
            } else {
                if (!mMedication.getIsDeleted()) {
                    ContentValues contentValues = insertMedicationDetails(mMedication);
                    sqLiteDatabase.insert(sync_Medication, null, contentValues);
                }

            }

            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * UserId is the current user; strength, dose and the text fields are stored exactly as
     * received.
     */
    private ContentValues insertMedicationDetails(Medication mMedication) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserId", Constants.USER_ID);
        contentValues.put("MedicationName", mMedication.getMedicationName());
        contentValues.put("Strength", mMedication.getStrength());
        contentValues.put("StrengthUnit", mMedication.getStrengthUnit());
        contentValues.put("Dose", mMedication.getDose());
        contentValues.put("DoseUnit", mMedication.getDoseUnit());
        contentValues.put("HowTaken", mMedication.getHowTaken());
        contentValues.put("HowOftenTaken", mMedication.getHowOftenTaken());
        contentValues.put("ReasonForTaking", mMedication.getReasonForTaking());
        contentValues.put("Note", mMedication.getNote());
        contentValues.put("CreatedDate", mMedication.getCreatedDate());
        contentValues.put("UpdatedDate", mMedication.getUpdatedDate());
        contentValues.put("UpdatedSource", mMedication.getUpdatedSource());
        contentValues.put("DeletedDate", mMedication.getDeletedDate());
        contentValues.put("IsDeleted", mMedication.getIsDeleted());
        contentValues.put("Source", mMedication.getSource());
        contentValues.put("GlobalTime", mMedication.getGlobalTime());
        contentValues.put("Revision", mMedication.getRevision());
        contentValues.put("IsNewRecord", mMedication.getIsNewRecord());
        return contentValues;
    }

    /**
     * Upserts the medication master list by MasterMedicationId with no time check. A deleted entry
     * updates an existing row but is never inserted.
     */
    private void insertMasterMedication(ArrayList<MasterMedication> arrMasterMedications) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < arrMasterMedications.size(); i++) {
            MasterMedication mMasterMedications = arrMasterMedications.get(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put("MasterMedicationId", mMasterMedications.getMedicationId());
            contentValues.put("MedicationName", mMasterMedications.getMedicationName());
            contentValues.put("CreatedDate", mMasterMedications.getCreatedDate());
            contentValues.put("UpdatedDate", mMasterMedications.getUpdatedDate());
            contentValues.put("Revision", mMasterMedications.getRevision());
            contentValues.put("DeletedDate", mMasterMedications.getDeletedDate());
            contentValues.put("IsDeleted", mMasterMedications.getIsDeleted());

            Cursor cursor = sqLiteDatabase.rawQuery("select * from MedicationMaster where MasterMedicationId=" + mMasterMedications.getMedicationId(), null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    sqLiteDatabase.update(sync_MasterMedication, contentValues, "MasterMedicationId=" + mMasterMedications.getMedicationId(), null);

                }
            } else {

                if (!mMasterMedications.getIsDeleted()) {
                    sqLiteDatabase.insert(sync_MasterMedication, null, contentValues);
                }

            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to insert lookup master entities details into database
     */
    private void insertLookupMaster(ArrayList<LookUpMaster> lookUpMasters) {
        // Keyed by Name, not by LookupMasterId, so a row with the same name is overwritten, its ID
        // included.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < lookUpMasters.size(); i++) {
            LookUpMaster lookupMaster = lookUpMasters.get(i);
            ContentValues values = new ContentValues();

            values.put("LookupMasterId", lookupMaster.getLookupMasterId());
            values.put("Name", lookupMaster.getName());
            values.put("Description", lookupMaster.getDescription());
            values.put("ValueFormat", lookupMaster.getValueFormat());
            values.put("CreatedDate", lookupMaster.getCreatedDate());
            values.put("UpdatedDate", lookupMaster.getUpdatedDate());
            values.put("Revision", lookupMaster.getRevision());
            values.put("DeletedDate", lookupMaster.getDeletedDate());
            values.put("IsDeleted", lookupMaster.getIsDeleted());

            Cursor cursor = database.rawQuery("select * from LookUpMaster where Name=?",
                    new String[] {String.valueOf(lookupMaster.getName())});
            if (cursor.getCount() > 0) {
                database.update(sync_LookUpMaster, values, "Name=?",
                        new String[] {String.valueOf(lookupMaster.getName())});
            } else if (!lookupMaster.getIsDeleted()) {
                database.insert(sync_LookUpMaster, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to insert lookup details entities details into database
     */
    private void insertLookupDetails(
            ArrayList<LookupDetails> lookUpDetails) {
        // Existence is checked on the pair of detail and master IDs, but the update matches
        // LookupDetailsId alone. Entries are inserted even when marked deleted.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < lookUpDetails.size(); i++) {
            LookupDetails lookupDetails = lookUpDetails.get(i);
            ContentValues values = new ContentValues();

            values.put("LookupDetailsId", lookupDetails.getLookupDetailsId());
            values.put("LookupMasterId", lookupDetails.getLookupMasterId());
            values.put("Culture", lookupDetails.getCulture());
            values.put("Description", lookupDetails.getDescription());
            values.put("Value", lookupDetails.getValue());
            values.put("DisplayText", lookupDetails.getDisplayText());
            values.put("PrintText", lookupDetails.getPrintText());
            values.put("Sequence", lookupDetails.getSequence());
            values.put("IsDefault", lookupDetails.getIsDefault());
            values.put("CreatedDate", lookupDetails.getCreatedDate());
            values.put("UpdatedDate", lookupDetails.getUpdatedDate());
            values.put("Revision", lookupDetails.getRevision());
            values.put("DeletedDate", lookupDetails.getDeletedDate());
            values.put("IsDeleted", lookupDetails.getIsDeleted());

            Cursor cursor = database.query(sync_LookupDetails, null,
                    "LookupDetailsId=? AND LookupMasterId=?",
                    new String[] {"" + lookupDetails.getLookupDetailsId(),
                            "" + lookupDetails.getLookupMasterId()}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                database.update(sync_LookupDetails, values,
                        "LookupDetailsId=" + lookupDetails.getLookupDetailsId(), null);
            } else {
                database.insert(sync_LookupDetails, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to insert measurement medication entities details into database
     */
    private void insertMeasurementMedicationRef(
            ArrayList<MeasurementMedicationRef> measurementMedicationRefs) {
        // Keyed by Source with the newer-GlobalTime rule. Building the values resolves the
        // referenced measurement and medication IDs, so those tables must be merged before this
        // runs.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < measurementMedicationRefs.size(); i++) {
            ContentValues values;
            MeasurementMedicationRef measurementMedicationRef = measurementMedicationRefs
                    .get(i);

            Cursor cursor = database.rawQuery(
                    "Select * from MeasurementMedicationRef where Source=?",
                    new String[] {String.valueOf(measurementMedicationRef.getSource())});

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                Date cachedDate = null;
                String dbCreatedDate = cursor.getString(cursor.getColumnIndex("GlobalTime"));

                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date responseGlobalTime = null;
                try {
                    cachedDate = fmt.parse(dbCreatedDate.substring(0, 19));
                    responseGlobalTime = fmt.parse(measurementMedicationRef.getGlobalTime());
                } catch (ParseException e) {
                    Log.e(TAG, "insertMeasurementMedicationRef()", e);
                    log.error("insertMeasurementMedicationRef() - ", e);
                }

                // only overwrite the stored record when the received one is newer
                if (responseGlobalTime != null && cachedDate != null
                        && responseGlobalTime.getTime() > cachedDate.getTime()) {
                    values = insertMeasurementMedicationRefDetails(measurementMedicationRef);
                    database.update(sync_MeasurementMedicationRef, values, "Source=?",
                            new String[] {String.valueOf(measurementMedicationRef.getSource())});
                }
            } else if (!measurementMedicationRef.isIsDeleted()) {
                values = insertMeasurementMedicationRefDetails(measurementMedicationRef);
                database.insert(sync_MeasurementMedicationRef, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * this is used to build the content values of a measurement medication reference for the db
     */
    private ContentValues insertMeasurementMedicationRefDetails(MeasurementMedicationRef measurementMedicationRef){
        // Each reference arrives as a Source string and is translated into the local row ID of its
        // table. A null or empty Source leaves the column out, and a Source not found locally
        // gives 0. The medication is resolved only when the server's MedicationId is positive;
        // otherwise 0 is stored.
        ContentValues values = new ContentValues();
        int medication_id = 0;
        if (measurementMedicationRef.getMedicationId() > 0) {
            medication_id = getMedicationID(measurementMedicationRef
                    .getMedicationRecordSource());

        }
        values.put("MedicationId", medication_id);

        if (measurementMedicationRef.getGlucoseMeasurementRecordSource() != null && measurementMedicationRef.getGlucoseMeasurementRecordSource().length() > 0) {

            int glucoseId = getGlucoseMeasurementID(measurementMedicationRef
                    .getGlucoseMeasurementRecordSource());
            values.put("GlucoseMeasurementId", glucoseId);
        }
        if (measurementMedicationRef.getBPMeasurementsRecordSource() != null && measurementMedicationRef.getBPMeasurementsRecordSource().length() > 0) {

            int measurementId = getBPMeasurementID(measurementMedicationRef
                    .getBPMeasurementsRecordSource());
            values.put("MeasurementID", measurementId);
        }
        if (measurementMedicationRef.getScaleMeasurementRecordSource() != null && measurementMedicationRef.getScaleMeasurementRecordSource().length() > 0) {

            int scaleMeasurementId = getScaleMeasurementID(measurementMedicationRef
                    .getScaleMeasurementRecordSource());
            values.put("ScaleMeasurementID", scaleMeasurementId);
        }
        if (measurementMedicationRef.getASMeasurementDetailsRecordSource() != null && measurementMedicationRef.getASMeasurementDetailsRecordSource().length() > 0) {

            int ASmeasurementDetailsId = getASMeasurementDetailID(measurementMedicationRef
                    .getASMeasurementDetailsRecordSource());
            values.put("ASMeasurementDetailID", ASmeasurementDetailsId);
        }
        if (measurementMedicationRef.getSleepMasterRecordSource() != null  && measurementMedicationRef.getSleepMasterRecordSource().length() > 0) {

            int sleepMasterId = getSleepMeasurementID(measurementMedicationRef
                    .getSleepMasterRecordSource());
            values.put("SleepMasterId", sleepMasterId);
        }

        values.put("UserId", Constants.USER_ID);
        values.put("Dose", measurementMedicationRef.getDose());
        values.put("DoseUnit", measurementMedicationRef.getDoseUnit());
        values.put("HowOftenTaken", measurementMedicationRef.getHowOftenTaken());
        values.put("CreatedDate", measurementMedicationRef.getCreatedDate());
        values.put("UpdatedDate", measurementMedicationRef.getUpdatedDate());
        values.put("UpdatedSource", measurementMedicationRef.getUpdatedSource());
        values.put("DeletedDate", measurementMedicationRef.getDeletedDate());
        values.put("IsDeleted", measurementMedicationRef.isIsDeleted());
        values.put("Source", measurementMedicationRef.getSource());
        values.put("GlobalTime", measurementMedicationRef.getGlobalTime());
        values.put("Revision", measurementMedicationRef.getRevision());
        values.put("IsNewRecord", measurementMedicationRef.isIsNewRecord());
        return values;
    }

    /**
     * this is used to get the medication id for sending to db
     */
    private int getMedicationID(String source) {
        // Returns MedicationId of the Medication row with that Source, or 0 when there is none.
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor measurementCursor = database.query("Medication", new String[]{"MedicationId"},
                "Source=?", new String[]{source}, null, null, null);
        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("MedicationId"));

        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * this is used to get the scale measurement id for sending to db
     */
    private int getScaleMeasurementID(String source) {
        // Returns ScaleMeasurementID for that Source, or 0 when the measurement is not stored
        // locally.
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor measurementCursor = database.query("ScaleMeasurements",
                new String[]{"ScaleMeasurementID"}, "Source=?", new String[]{source}, null,
                null, null);

        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("ScaleMeasurementID"));

        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * this is used to get the AS measurement id for sending to db
     */
    private int getASMeasurementDetailID(String source) {
        // Returns ASMeasurementDetailId for that Source, or 0 when no detail matches.
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor measurementCursor = database.query("ASMeasurementDetails",
                new String[]{"ASMeasurementDetailId"}, "Source=?", new String[]{source}, null,
                null, null);

        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("ASMeasurementDetailId"));

        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * this is used to get the sleep measurement id for sending to db
     */
    private int getSleepMeasurementID(String source) {
        // Returns SleepMasterId for that Source, or 0 when no sleep record matches.
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor measurementCursor = database.query("SleepMaster",
                new String[]{"SleepMasterId"}, "Source=?", new String[]{source}, null,
                null, null);

        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("SleepMasterId"));

        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * this is used to get the BP measurement id for sending to db
     */
    private int getBPMeasurementID(String source) {
        // Returns MeasurementID of the blood pressure row with that Source, or 0.
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor measurementCursor = database.query("Measurements",
                new String[]{"MeasurementID"}, "Source=?", new String[]{source}, null,
                null, null);

        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("MeasurementID"));

        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * this is used to get the glucose measurement id for sending to db
     */
    private int getGlucoseMeasurementID(String source) {
        // Returns GlucoseMeasurementID for that Source, or 0.
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor measurementCursor = database.query("GlucoseMeasurements",
                new String[]{"GlucoseMeasurementID"}, "Source=?", new String[]{source}, null,
                null, null);
        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("GlucoseMeasurementID"));
        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * This method is used to update or insert product overview entities details in database
     */
    private void insertProductOverview(
            ArrayList<ProductOverview> productOverViews) {
        // Upserts by ProductOverviewId with no time check. The ID is added only on insert, so
        // existing keys are not rewritten.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < productOverViews.size(); i++) {
            ProductOverview productOverView = productOverViews.get(i);
            ContentValues values = new ContentValues();

            values.put("ProductOverviewValue", productOverView.getProductOverviewValue());
            values.put("ProductCategoryName", productOverView.getProductCategoryName());
            values.put("ImageName", productOverView.getImageName());
            values.put("Culture", productOverView.getCulture());
            values.put("CreatedDate", productOverView.getCreatedDate());
            values.put("UpdatedDate", productOverView.getUpdatedDate());
            values.put("Revision", productOverView.getRevision());
            values.put("DeletedDate", productOverView.getDeletedDate());
            values.put("CreatedBy", productOverView.getCreatedBy());
            values.put("UpdatedBy", productOverView.getUpdatedBy());
            values.put("Sequence", productOverView.getSequence());

            Cursor cursor = database.query(sync_ProductOverview, null, "ProductOverviewId="
                    + productOverView.getProductOverviewId(), null, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                database.update(sync_ProductOverview, values, "ProductOverviewId="
                        + productOverView.getProductOverviewId(), null);
            } else {
                values.put("ProductOverviewId", productOverView.getProductOverviewId());
                database.insert(sync_ProductOverview, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to update product overview details entities details in database
     */
    private void insertProductOverviewDetails(
            ArrayList<ProductOverviewDetails> productOverViewDetails) {
        // Only existing IDs are updated; unknown IDs are skipped.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < productOverViewDetails.size(); i++) {
            ProductOverviewDetails productOverViewDetail = productOverViewDetails.get(i);
            ContentValues values = new ContentValues();

            values.put("ProductOverviewValue", productOverViewDetail.getProductOverviewValue());
            values.put("ProductName", productOverViewDetail.getProductName());
            values.put("ShortDescription", productOverViewDetail.getShortDescription());
            values.put("DetailDescription", productOverViewDetail.getDetailDescription());
            values.put("Culture", productOverViewDetail.getCulture());
            values.put("SmallImageName", productOverViewDetail.getSmallImageName());
            values.put("BigImageName", productOverViewDetail.getBigImageName());
            values.put("CreatedDate", productOverViewDetail.getCreatedDate());
            values.put("UpdatedDate", productOverViewDetail.getUpdatedDate());
            values.put("Revision", productOverViewDetail.getRevision());
            values.put("DeletedDate", productOverViewDetail.getDeletedDate());
            values.put("CreatedBy", productOverViewDetail.getCreatedBy());
            values.put("UpdatedBy", productOverViewDetail.getUpdatedBy());
            values.put("Sequence", productOverViewDetail.getSequence());

            Cursor cursor = database.query(sync_ProductOverviewDetails, null, "Id="
                    + productOverViewDetail.getId(), null, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                values.put("Id", productOverViewDetail.getId());
                database.update(sync_ProductOverviewDetails, values,
                        "Id=" + productOverViewDetail.getId(), null);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to insert bp info entities details into database
     */
    private void insertBPInfo(ArrayList<BPInfo> bpInfos) {
        // Upserts by Id. A deleted entry updates an existing row, carrying IsDeleted, but is never
        // inserted.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < bpInfos.size(); i++) {
            BPInfo bpInfo = bpInfos.get(i);
            ContentValues values = new ContentValues();

            values.put("Id", bpInfo.getId());
            values.put("Info", bpInfo.getInfo());
            values.put("Culture", bpInfo.getCulture());
            values.put("CreatedDate", bpInfo.getCreatedDate());
            values.put("UpdatedDate", bpInfo.getUpdatedDate());
            values.put("Revision", bpInfo.getRevision());
            values.put("DeletedDate", bpInfo.getDeletedDate());
            values.put("IsDeleted", bpInfo.getIsDeleted());
            values.put("CreatedBy", bpInfo.getCreatedBy());
            values.put("UpdatedBy", bpInfo.getUpdatedBy());
            values.put("DeletedBy", bpInfo.getDeletedBy());

            Cursor cursor = database.rawQuery(
                    "select * from BPInfo where Id=" + bpInfo.getId(), null);
            if (cursor.getCount() > 0) {
                database.update(sync_BPInfo, values, "Id=" + bpInfo.getId(), null);
            } else if (!bpInfo.getIsDeleted()) {
                database.insert(sync_BPInfo, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to insert glucose info into database
     */
    private void insertGlucoseInfo(ArrayList<GlucoseInfo> glucoseInfos) {
        // Same upsert-by-Id rule as the BP info texts, with an extra Type column.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < glucoseInfos.size(); i++) {
            GlucoseInfo glucoseInfo = glucoseInfos.get(i);
            ContentValues values = new ContentValues();

            values.put("Id", glucoseInfo.getId());
            values.put("Info", glucoseInfo.getInfo());
            values.put("Culture", glucoseInfo.getCulture());
            values.put("Type", glucoseInfo.getType());
            values.put("CreatedDate", glucoseInfo.getCreatedDate());
            values.put("UpdatedDate", glucoseInfo.getUpdatedDate());
            values.put("Revision", glucoseInfo.getRevision());
            values.put("DeletedDate", glucoseInfo.getDeletedDate());
            values.put("IsDeleted", glucoseInfo.getIsDeleted());
            values.put("CreatedBy", glucoseInfo.getCreatedBy());
            values.put("UpdatedBy", glucoseInfo.getUpdatedBy());
            values.put("DeletedBy", glucoseInfo.getDeletedBy());

            Cursor cursor = database.rawQuery(
                    "select * from GlucoseInfo where Id=" + glucoseInfo.getId(), null);
            if (cursor.getCount() > 0) {
                database.update(sync_GlucoseInfo, values, "Id=" + glucoseInfo.getId(), null);
            } else if (!glucoseInfo.getIsDeleted()) {
                database.insert(sync_GlucoseInfo, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to insert scale info into database
     */
    private void insertScaleInfo(ArrayList<ScaleInfo> scaleInfos) {
        // Same upsert-by-Id rule, with Type, for the scale info texts.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < scaleInfos.size(); i++) {
            ScaleInfo scaleInfo = scaleInfos.get(i);
            ContentValues values = new ContentValues();

            values.put("Id", scaleInfo.getId());
            values.put("Info", scaleInfo.getInfo());
            values.put("Culture", scaleInfo.getCulture());
            values.put("Type", scaleInfo.getType());
            values.put("CreatedDate", scaleInfo.getCreatedDate());
            values.put("UpdatedDate", scaleInfo.getUpdatedDate());
            values.put("Revision", scaleInfo.getRevision());
            values.put("DeletedDate", scaleInfo.getDeletedDate());
            values.put("IsDeleted", scaleInfo.getIsDeleted());
            values.put("CreatedBy", scaleInfo.getCreatedBy());
            values.put("UpdatedBy", scaleInfo.getUpdatedBy());
            values.put("DeletedBy", scaleInfo.getDeletedBy());

            Cursor cursor = database.rawQuery(
                    "select * from ScaleInfo where Id=" + scaleInfo.getId(), null);
            if (cursor.getCount() > 0) {
                database.update(sync_ScaleInfo, values, "Id=" + scaleInfo.getId(), null);
            } else if (!scaleInfo.getIsDeleted()) {
                database.insert(sync_ScaleInfo, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to download product overview images and save their bitmaps
     */
    private void insertProductOverviewImageList(ArrayList<String> imageList) {
        // For each image reference it adds a .png suffix when missing, downloads the bitmap and
        // saves it under the name after the last slash in the ProductOverviewImages folder.
        // Example: a/b/heart becomes a/b/heart.png and is saved as heart.png. A failed download is
        // logged and that image skipped.
        for (int i = 0; i < imageList.size(); i++) {
            ProductOverviewImages productOverviewImages = new ProductOverviewImages();
            Bitmap bitmap = null;
            String url;
            String fileName;
            url = imageList.get(i);
            if (!url.contains(".png")) {
                url = url.concat(".png");
            }
            try {
                bitmap = productOverviewImages.getBitmapFromURL(url);
            } catch (Exception e) {
                Log.e(TAG, "insertProductOverviewImageList()", e);
                log.error("insertProductOverviewImageList() - ", e);
            }
            int index = url.lastIndexOf('/');
            fileName = url.substring(index + 1);
            if (bitmap != null) {
                productOverviewImages.saveBitmap(context, bitmap, fileName,
                        "ProductOverviewImages");
            }
        }
    }

    /**
     * Current time in UTC as yyyy-MM-dd HH:mm:ss, sent as ClientDateTime in download requests.
     */
    private String getClientDateTime() {
        SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcDateFormat.format(new Date());
    }

    /**
     * Finds the DeviceClassDurationSettingId of the current user's row with that Duration text, or
     * 0 when none matches. It opens and releases its own database handle.
     */
    public int getDeviceDurationId(String duration) {
        int id = 0;
        String[] columnsToReturn = null;
        String selectionStatement = "UserId=? AND Duration=?";
        String[] selectionArgs = new String[]{Constants.USER_ID + "", duration};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.query("DeviceClassDurationSettings", columnsToReturn, selectionStatement, selectionArgs, groupBy, having, orderBy);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                id = c.getInt(c.getColumnIndex("DeviceClassDurationSettingId"));
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }


    /**
     * Returns the local ID of the relationship with that Source, or 0 when none is stored.
     */
    private int getDeviceClientRelationshipId(String source) {
        int id = 0;
        String[] columnsToReturn = null;
        String selectionStatement = "Source=?";
        String[] selectionArgs = new String[]{source};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.query("DeviceClientRelationship", columnsToReturn, selectionStatement, selectionArgs, groupBy, having, orderBy);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                id = c.getInt(c.getColumnIndex("ID"));
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Same steps as the overview images, saved into the ProductOverviewDetailImages folder.
     */
    private void insertProductOverviewDetailsImageList(ArrayList<String> imageList) {
        for (int i = 0; i < imageList.size(); i++) {
            ProductOverviewImages productOverviewImages = new ProductOverviewImages();
            Bitmap bitmapImage = null;
            String imageName = imageList.get(i);
            if (!imageName.contains(".png")) {
                imageName += ".png";
            }

            try {
                bitmapImage = productOverviewImages.getBitmapFromURL(imageName);
            } catch (Exception ex) {
                Log.e(TAG, "insertProductOverviewDetailsImageList()", ex);
                log.error("insertProductOverviewDetailsImageList() - ", ex);
            }

            imageName = imageName.substring(imageName.lastIndexOf('/') + 1);
            if (bitmapImage != null) {
                productOverviewImages.saveBitmap(context, bitmapImage, imageName, "ProductOverviewDetailImages");
            }
        }
    }


    /**
     * Deletes queued rows of each listed table for the given user up to lastSyncQueueID and
     * returns the total removed. Example: 2 Medication rows and 3 Settings rows give 5.
     */
    private int deleteSynchronizationQueueHistory(int id, ArrayList<String> listTableName) {
        int deleteRowCount = 0;
        for (String tableName : listTableName) {
            deleteRowCount += deleteFailedTableRecords(id, tableName);
        }
        return deleteRowCount;
    }


    /**
     * Errors are logged and count as 0 deleted; the database handle is released in finally either
     * way.
     */
    private int deleteFailedTableRecords(int userId, String tableName) {
        int deleteRowCount = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            deleteRowCount = db.delete("SynchronizationQueue", "UserId=? AND TableName=? AND ID<=?", new String[]{String.valueOf(userId), tableName, lastSyncQueueID + ""});
        } catch (Exception ex) {
            Log.e(TAG, "deleteFailedTableRecords");
            log.error(TAG + "deleteFailedTableRecords" + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return deleteRowCount;
    }

    /**
     * Base values for a new upload detail row: this run's history id, the current UTC time with
     * milliseconds as UploadStartTime, and status 1.
     */
    private ContentValues getSyncContentValue() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String uploadStartTime = dateFormat.format(new Date());
        ContentValues contentValues = new ContentValues();
        contentValues.put("SyncHistoryId", Constants.SYNC_HISTORY_ID);
        contentValues.put("UploadStartTime", uploadStartTime);
        contentValues.put("UploadStatus", 1);
        return contentValues;
    }

    /**
     * Upserts by AppConfigID. A deleted entry updates an existing row but is not inserted.
     */
    private void insertAppConfigSettings(ArrayList<AppConfig> appConfigSettingList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < appConfigSettingList.size(); i++) {

            AppConfig appConfigSetting = appConfigSettingList.get(i);
            ContentValues values = getAppConfigContentValues(appConfigSetting);

            Cursor mCursor = db.rawQuery("select * from AppConfig where AppConfigID=" + appConfigSetting.getAppConfigID(), null);
            if (mCursor.getCount() > 0) {
                db.update("AppConfig", values, "AppConfigID=" + appConfigSetting.getAppConfigID(), null);
            } else {
                if (!appConfigSetting.isIsDeleted()) {
                    db.insert("AppConfig", null, values);
                }
            }
            mCursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Upserts legal texts by Id. A deleted entry updates an existing row but is not inserted.
     */
    private void insertLegalInformationList(ArrayList<LegalInformation> legalInformationList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < legalInformationList.size(); i++) {

            LegalInformation legalInformation = legalInformationList.get(i);
            ContentValues values = new ContentValues();
            values.put("Id", legalInformation.getId());
            values.put("Info", legalInformation.getInfo());
            values.put("Culture", legalInformation.getCulture());
            values.put("Type", legalInformation.getType());
            values.put("CreatedDate", legalInformation.getCreatedDate());
            values.put("CreatedBy", legalInformation.getCreatedBy());
            values.put("UpdatedDate", legalInformation.getUpdatedDate());
            values.put("UpdatedBy", legalInformation.getUpdatedBy());
            values.put("DeletedDate", legalInformation.getDeletedDate());
            values.put("DeletedBy", legalInformation.getDeletedBy());
            values.put("IsDeleted", legalInformation.isIsDeleted());
            values.put("Revision", legalInformation.getRevision());
            values.put("GlobalTime", legalInformation.getGlobalTime());

            Cursor mCursor = db.rawQuery("select * from LegalInformation where Id=" + legalInformation.getId(), null);
            if (mCursor.getCount() > 0) {
                db.update("LegalInformation", values, "Id=" + legalInformation.getId(), null);
            } else {
                if (!legalInformation.isIsDeleted()) {
                    db.insert("LegalInformation", null, values);
                }
            }
            mCursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Inserts into SyncHistoryDetail and records the new row id, or -1 on failure, in
     * Constants.SYNC_HISTORY_DETAIL_ID.
     */
    private void insertSyncHistoryDetail(ContentValues values, String table) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Constants.SYNC_HISTORY_DETAIL_ID = (int) db.insert("SyncHistoryDetail", null, values);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Maps one AppConfig entry onto its five columns, AppConfigID included, so update and insert
     * write the same set.
     */
    private ContentValues getAppConfigContentValues(AppConfig appConfigSetting) {
        ContentValues values = new ContentValues();
        values.put("AppConfigID", appConfigSetting.getAppConfigID());
        values.put("Type", appConfigSetting.getType());
        values.put("Key", appConfigSetting.getKey());
        values.put("Value", appConfigSetting.getValue());
        values.put("IsDeleted", appConfigSetting.isIsDeleted());
        return values;
    }

    /**
     * Closes this run's SyncHistory row with status 4 and an end time. The last-sync lookup
     * accepts only status 5, so the next run requests the same window again.
     */
    private void updateSyncHistoryUnsuccess() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormat.format(new Date());

        ContentValues values = new ContentValues();
        values.put("EndTime", date);
        values.put("Status", 4);
        db.update("SyncHistory", values, "SyncHistoryId=" + Constants.SYNC_HISTORY_ID, null);

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Reads OriginalVersion and VersionNr from the lowest-ID ReleaseVersionMasterTable row for
     * Android. The defaults "" and "0" are returned when there is no row or the query fails.
     */
    private String[] getLastReleaseVersion() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String tableName = "ReleaseVersionMasterTable";
        String[] columns = new String[]{"OriginalVersion", "VersionNr"};
        String selection = "Application=?";
        String[] selectionArgs = new String[]{"Android"};
        String[] versionArray = new String[]{"", "0"};
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, columns, selection, selectionArgs, null, null, "ID", "1");
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    versionArray[0] = cursor.getString(cursor.getColumnIndex("OriginalVersion"));
                    versionArray[1] = cursor.getString(cursor.getColumnIndex("VersionNr"));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getLastReleaseVersion() : " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return versionArray;
    }


    /**
     * Applies server activity settings when their GlobalTime is strictly newer than the cached
     * settings in Constants, then reloads that cache from the database. If either time is missing
     * or fails to parse, nothing changes.
     */
    private void updateActivitySensorSettingsFromJSONData(ActivitySensorSettings ass) {
        Date oldDate = null, newDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            if (ass.getGlobalTime() != null && Constants.currentUserActivitySensorSettings.getGlobalTime() != null) {
                // Parsed in UTC with a seconds pattern; trailing fractional seconds are ignored by
                // SimpleDateFormat.parse.
                oldDate = dateFormat.parse(Constants.currentUserActivitySensorSettings.getGlobalTime());
                newDate = dateFormat.parse(ass.getGlobalTime());
            }
        } catch (ParseException ex) {
            Log.e(TAG, "insertActivitySensorSettings()", ex);
            log.error("insertActivitySensorSettings() - ", ex);
        }

        if (oldDate != null && newDate != null) {
            if (newDate.getTime() > oldDate.getTime()) {
                if (settingsDataHelper != null) {
                    settingsDataHelper.updateASSettingsForSync(ass);
                    Constants.currentUserActivitySensorSettings = settingsDataHelper.getActivitySensorSettingsForUser(Constants.USER_ID);
                }
            }
        }
    }

    /**
     * Copies the server activity measurements into new objects for the current user, converting
     * dates from the 'T' form to the local space form. A zero BMR, goal, goal unit or calorie goal
     * is replaced from the user's cached activity settings. GlobalTime keeps only its first 19
     * characters, dropping fractional seconds.
     */
    private ArrayList<ASMeasurement> parseASMeasurement(ArrayList<ASMeasurement> unParsedASMeasurementList) {
        ArrayList<ASMeasurement> parsedASMeasurementList = new ArrayList<>();

        SimpleDateFormat dateFormatOld = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dateFormatNew = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        for (ASMeasurement asMeasurement : unParsedASMeasurementList) {
            ASMeasurement parsedASMeasurement = new ASMeasurement();

            parsedASMeasurement.setASMeasurementId(asMeasurement.getASMeasurementId());
            parsedASMeasurement.setUserId(Constants.USER_ID);
            Date date = null;
            try {
                date = dateFormatOld.parse(asMeasurement.getMeasurementDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            parsedASMeasurement.setMeasurementDate(dateFormatNew.format(date));

            if (asMeasurement.getDailyCalConsumption() != 0.0) {
                parsedASMeasurement.setDailyCalConsumption(asMeasurement.getDailyKKcal());
            }
            parsedASMeasurement.setFatBurntGram(asMeasurement.getFatBurntGram());
            parsedASMeasurement.setFatBurntOunce(asMeasurement.getFatBurntOunce());

            parsedASMeasurement.setSmileLevel(asMeasurement.getSmileLevel());
            parsedASMeasurement.setTotalDuration(asMeasurement.getTotalDuration());
            parsedASMeasurement.setTotalNormalDuration(asMeasurement.getTotalNormalDuration());
            parsedASMeasurement.setTotalIntensiveDuration(asMeasurement.getTotalIntensiveDuration());
            parsedASMeasurement.setTotalSteps(asMeasurement.getTotalSteps());
            parsedASMeasurement.setTotalStepsWalked(asMeasurement.getTotalStepsWalked());
            parsedASMeasurement.setTotalStepsRun(asMeasurement.getTotalStepsRun());
            parsedASMeasurement.setTotalDistanceKm(asMeasurement.getTotalDistanceKm());
            parsedASMeasurement.setTotalNormalDistanceKm(asMeasurement.getTotalNormalDistanceKm());
            parsedASMeasurement.setTotalIntensiveDistanceKm(asMeasurement.getTotalIntensiveDistanceKm());

            parsedASMeasurement.setTotalDistanceMiles(asMeasurement.getTotalDistanceMiles());
            parsedASMeasurement.setTotalNormalDistanceMiles(asMeasurement.getTotalNormalDistanceMiles());
            parsedASMeasurement.setTotalIntensiveDistanceMiles(asMeasurement.getTotalIntensiveDistanceMiles());

            parsedASMeasurement.setStrideWalkCm(asMeasurement.getStrideWalkCm());
            parsedASMeasurement.setStrideRunCm(asMeasurement.getStrideRunCm());
            parsedASMeasurement.setDeviceId(asMeasurement.getDeviceId());

            // Zero is read as not provided, so the cached setting fills in; the same rule applies
            // to the three goal fields below.
            if (asMeasurement.getBMR() != 0) {
                parsedASMeasurement.setBMR(asMeasurement.getBMR());
            } else {
                parsedASMeasurement.setBMR(Constants.currentUserActivitySensorSettings.getBMR());
            }

            if (asMeasurement.getGoal() != 0) {
                parsedASMeasurement.setGoal(asMeasurement.getGoal());
            } else {
                parsedASMeasurement.setGoal(Constants.currentUserActivitySensorSettings.getGoal());
            }

            if (asMeasurement.getGoalUnit() != 0) {
                parsedASMeasurement.setGoalUnit(asMeasurement.getGoalUnit());
            } else {
                parsedASMeasurement.setGoalUnit(Constants.currentUserActivitySensorSettings.getGoalUnit());
            }

            if (asMeasurement.getCalorieGoal() != 0) {
                parsedASMeasurement.setCalorieGoal(asMeasurement.getCalorieGoal());
            } else {
                parsedASMeasurement.setCalorieGoal(Constants.currentUserActivitySensorSettings.getCalorieGoal());
            }

            parsedASMeasurement.setIsPartiallyTransferData(asMeasurement.isIsPartiallyTransferData());

            if (asMeasurement.getCreatedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurement.getCreatedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurement.setCreatedDate(dateFormatNew.format(date));
            }

            if (asMeasurement.getUpdatedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurement.getUpdatedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurement.setUpdatedDate(dateFormatNew.format(date));
            }

            parsedASMeasurement.setIsDeleted(asMeasurement.isIsDeleted());
            parsedASMeasurement.setRevision(asMeasurement.getRevision());

            if (asMeasurement.getDeletedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurement.getDeletedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurement.setDeletedDate(dateFormatNew.format(date));
            }

            if (asMeasurement.getGlobalTime() != null) {
                parsedASMeasurement.setGlobalTime(asMeasurement.getGlobalTime().substring(0, 19));
            }

            if (asMeasurement.getSource() != null) {
                parsedASMeasurement.setSource(asMeasurement.getSource());
            }

            if (asMeasurement.getUpdatedSource() != null) {
                parsedASMeasurement.setUpdatedSource(asMeasurement.getUpdatedSource());
            }

            parsedASMeasurementList.add(parsedASMeasurement);
        }

        return parsedASMeasurementList;
    }

    /**
     * Same conversion for activity details. ASMeasurementID is copied so insertDownloadedRecords
     * can attach each detail to its measurement.
     */
    private ArrayList<ASMeasurementDetail> parseASMeasurementDetails(ArrayList<ASMeasurementDetail> unParsedASMeasurementDetailsList) {
        ArrayList<ASMeasurementDetail> parsedASMeasurementDetailsList = new ArrayList<>();

        SimpleDateFormat dateFormatOld = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dateFormatNew = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        for (ASMeasurementDetail asMeasurementDetail : unParsedASMeasurementDetailsList) {
            ASMeasurementDetail parsedASMeasurementDetail = new ASMeasurementDetail();

            parsedASMeasurementDetail.setASMeasurementDetailId(asMeasurementDetail.getASMeasurementDetailId());
            parsedASMeasurementDetail.setASMeasurementID(asMeasurementDetail.getASMeasurementId());
            parsedASMeasurementDetail.setUserId(Constants.USER_ID);

            Date date = null;
            try {
                date = dateFormatOld.parse(asMeasurementDetail.getMeasurementDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            parsedASMeasurementDetail.setMeasurementDate(dateFormatNew.format(date));

            date = null;
            try {
                date = dateFormatOld.parse(asMeasurementDetail.getMeasurementTimeWithDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // MeasurementTime is the full date and time in the space form, taken from
            // getMeasurementTimeWithDate.
            parsedASMeasurementDetail.setMeasurementTime(dateFormatNew.format(date));

            parsedASMeasurementDetail.setNormalDuration(asMeasurementDetail.getNormalDuration());
            parsedASMeasurementDetail.setIntensiveDuration(asMeasurementDetail.getIntensiveDuration());
            parsedASMeasurementDetail.setStepWalked(asMeasurementDetail.getStepWalked());
            parsedASMeasurementDetail.setStepRun(asMeasurementDetail.getStepRun());
            parsedASMeasurementDetail.setDeviceId(asMeasurementDetail.getDeviceId());

            if (asMeasurementDetail.getComment() != null) {
                parsedASMeasurementDetail.setComment(asMeasurementDetail.getComment());
            }
            parsedASMeasurementDetail.setIncludeInGraph(asMeasurementDetail.isIncludeInGraph());
            parsedASMeasurementDetail.setIsAddedManually(asMeasurementDetail.isIsAddedManually());
            parsedASMeasurementDetail.setIsUpdatedManually(asMeasurementDetail.isIsUpdatedManually());

            if (asMeasurementDetail.getCreatedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurementDetail.getCreatedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurementDetail.setCreatedDate(dateFormatNew.format(date));
            }

            if (asMeasurementDetail.getUpdatedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurementDetail.getUpdatedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurementDetail.setUpdatedDate(dateFormatNew.format(date));
            }

            parsedASMeasurementDetail.setRevision(asMeasurementDetail.getRevision());

            if (asMeasurementDetail.getDeletedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurementDetail.getDeletedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurementDetail.setDeletedDate(dateFormatNew.format(date));
            }

            parsedASMeasurementDetail.setIsDeleted(asMeasurementDetail.isIsDeleted());

            if (asMeasurementDetail.getGlobalTime() != null) {
                parsedASMeasurementDetail.setGlobalTime(asMeasurementDetail.getGlobalTime().substring(0, 19));
            }

            if (asMeasurementDetail.getSource() != null) {
                parsedASMeasurementDetail.setSource(asMeasurementDetail.getSource());
            }

            if (asMeasurementDetail.getUpdatedSource() != null) {
                parsedASMeasurementDetail.setUpdatedSource(asMeasurementDetail.getUpdatedSource());
            }

            parsedASMeasurementDetailsList.add(parsedASMeasurementDetail);
        }

        return parsedASMeasurementDetailsList;
    }

    /**
     * Copies the server settings field by field. A missing MAC address becomes an empty string,
     * and null dates, GlobalTime and sources are left unset rather than copied.
     */
    private ActivitySensorSettings parseActivitySensorSettingsFromJSONData(ActivitySensorSettings activitySensorSettingsSRV) {
        final ActivitySensorSettings activitySensorSettings = new ActivitySensorSettings();
        activitySensorSettings.setGoalSteps(activitySensorSettingsSRV.getGoalSteps());
        activitySensorSettings.setStrideWalkCM(activitySensorSettingsSRV.getStrideWalkCM());
        activitySensorSettings.setStrideWalkFt(activitySensorSettingsSRV.getStrideWalkFt());
        activitySensorSettings.setStrideWalkInch(activitySensorSettingsSRV.getStrideWalkInch());
        activitySensorSettings.setStrideRunCM(activitySensorSettingsSRV.getStrideRunCM());
        activitySensorSettings.setStrideRunFt(activitySensorSettingsSRV.getStrideRunFt());
        activitySensorSettings.setStrideRunInch(activitySensorSettingsSRV.getStrideRunInch());
        activitySensorSettings.setWeightPound(activitySensorSettingsSRV.getWeightPound());
        activitySensorSettings.setWeightKg(activitySensorSettingsSRV.getWeightKg());
        activitySensorSettings.setGoalSleep(activitySensorSettingsSRV.getGoalSleep());
        activitySensorSettings.setAlarmHour(activitySensorSettingsSRV.getAlarmHour());
        activitySensorSettings.setAlarmMinute(activitySensorSettingsSRV.getAlarmMinute());
        activitySensorSettings.setGoalUnit(activitySensorSettingsSRV.getGoalUnit());
        activitySensorSettings.setBMR(activitySensorSettingsSRV.getBMR());
        activitySensorSettings.setCalorieBurnedPerStep(activitySensorSettingsSRV.getCalorieBurnedPerStep());
        activitySensorSettings.setActiveMode(activitySensorSettingsSRV.getActiveMode());
        activitySensorSettings.setAlarmStatus(activitySensorSettingsSRV.getAlarmStatus());
        activitySensorSettings.setOver100PctGoal(activitySensorSettingsSRV.getOver100PctGoal());
        activitySensorSettings.setCalorieGoal(activitySensorSettingsSRV.getCalorieGoal());

        if (activitySensorSettingsSRV.getMacAddress() != null)
            activitySensorSettings.setMacAddress(activitySensorSettingsSRV.getMacAddress());
        else
            activitySensorSettings.setMacAddress("");

        activitySensorSettings.setRevision(activitySensorSettingsSRV.getRevision());
        activitySensorSettings.setRevisionCount(activitySensorSettingsSRV.getRevisionCount());

        if (activitySensorSettingsSRV.getCreatedDate() != null)
            activitySensorSettings.setCreatedDate(activitySensorSettingsSRV.getCreatedDate());

        if (activitySensorSettingsSRV.getUpdatedDate() != null)
            activitySensorSettings.setUpdatedDate(activitySensorSettingsSRV.getUpdatedDate());

        if (activitySensorSettingsSRV.getDeletedDate() != null)
            activitySensorSettings.setDeletedDate(activitySensorSettingsSRV.getDeletedDate());

        if (activitySensorSettingsSRV.getGlobalTime() != null)
            activitySensorSettings.setGlobalTime(activitySensorSettingsSRV.getGlobalTime());

        if (activitySensorSettingsSRV.getUpdatedSource() != null)
            activitySensorSettings.setUpdatedSource(activitySensorSettingsSRV.getUpdatedSource());

        if (activitySensorSettingsSRV.getSource() != null)
            activitySensorSettings.setSource(activitySensorSettingsSRV.getSource());

        return activitySensorSettings;

    }

    /**
     * Copies sleep masters for the current user. It converts Date and the created, updated and
     * deleted dates from the 'T' form to the space form, defaults a null comment to an empty
     * string and trims GlobalTime to 19 characters.
     */
    private ArrayList<SleepMeasurements> parseSleepMeasurementsFromJSONData(ArrayList<SleepMeasurements> listSleepMeasurements) {
        final ArrayList<SleepMeasurements> listSleepMeasurement = new ArrayList<>();
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat serverParseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date createdDateParseMaster = null;
        for (SleepMeasurements sleepMeasurementSRV : listSleepMeasurements) {
            SleepMeasurements sleepMeasurement = new SleepMeasurements();
            sleepMeasurement.setSleepMasterId(sleepMeasurementSRV.getSleepMasterId());
            sleepMeasurement.setUserId(Constants.USER_ID);

            try {
                createdDateParseMaster = serverFormat.parse(sleepMeasurementSRV.getDate());

            } catch (ParseException e) {
                createdDateParseMaster = null;
                e.printStackTrace();
            }
            sleepMeasurement.setDate(serverParseFormat.format(createdDateParseMaster));
            sleepMeasurement.setDeepSleep(sleepMeasurementSRV.getDeepSleep());
            sleepMeasurement.setTotalSleep(sleepMeasurementSRV.getTotalSleep());
            sleepMeasurement.setLightSleep(sleepMeasurementSRV.getLightSleep());
            sleepMeasurement.setAwake(sleepMeasurementSRV.getAwake());
            sleepMeasurement.setGoalSleep(sleepMeasurementSRV.getGoalSleep());
            if (sleepMeasurementSRV.getComment() != null) {
                sleepMeasurement.setComment(sleepMeasurementSRV.getComment());
            } else {
                sleepMeasurement.setComment("");
            }

            sleepMeasurement.setIncludeInGraph(sleepMeasurementSRV.isIncludeInGraph());
            sleepMeasurement.setIsAddedManually(sleepMeasurementSRV.isIsAddedManually());
            sleepMeasurement.setIsUpdatedManually(sleepMeasurementSRV.isIsUpdatedManually());
            sleepMeasurement.setDeviceId(sleepMeasurementSRV.getDeviceId());
            sleepMeasurement.setRevision(sleepMeasurementSRV.getRevision());

            if (sleepMeasurementSRV.getCreatedDate() != null) {

                try {
                    createdDateParseMaster = serverFormat.parse(sleepMeasurementSRV.getCreatedDate());

                } catch (ParseException e) {
                    createdDateParseMaster = null;
                    e.printStackTrace();
                }
                sleepMeasurement.setCreatedDate(serverParseFormat.format(createdDateParseMaster));

            }

            if (sleepMeasurementSRV.getUpdatedDate() != null) {

                try {
                    createdDateParseMaster = serverFormat.parse(sleepMeasurementSRV.getUpdatedDate());

                } catch (ParseException e) {
                    createdDateParseMaster = null;
                    e.printStackTrace();
                }

                sleepMeasurement.setUpdatedDate(serverParseFormat.format(createdDateParseMaster));

            }
            if (sleepMeasurementSRV.getDeletedDate() != null) {

                try {
                    createdDateParseMaster = serverFormat.parse(sleepMeasurementSRV.getDeletedDate());
                } catch (ParseException e) {
                    createdDateParseMaster = null;
                    e.printStackTrace();
                }

                sleepMeasurement.setDeletedDate(serverParseFormat.format(createdDateParseMaster));
            }

            sleepMeasurement.setIsDeleted(sleepMeasurementSRV.isIsDeleted());

            if (sleepMeasurementSRV.getGlobalTime() != null) {
                String globalTime = sleepMeasurementSRV.getGlobalTime().substring(0, 19);
                sleepMeasurement.setGlobalTime(globalTime);

            }

            if (sleepMeasurementSRV.getSource() != null)
                sleepMeasurement.setSource(sleepMeasurementSRV.getSource());

            if (sleepMeasurementSRV.getUpdatedSource() != null)
                sleepMeasurement.setUpdatedSource(sleepMeasurementSRV.getUpdatedSource());

            listSleepMeasurement.add(sleepMeasurement);
        }

        return listSleepMeasurement;
    }

    /**
     * Copies sleep details for the current user. Datetime and CreatedDate are accepted with or
     * without the 'T' and always written in the space form, so a second pass over its own output
     * leaves the values unchanged.
     */
    private ArrayList<SleepDetails> parseSleepDetailMeasurementsFromJSONData(ArrayList<SleepDetails> listSleepDetails) {

        final ArrayList<SleepDetails> listSleepDetail = new ArrayList<>();

        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat serverParseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Date createdDateParseDetail = null;

        for (SleepDetails sleepDetailSRV : listSleepDetails) {

            SleepDetails sleepDetail = new SleepDetails();
            sleepDetail.setUserId(Constants.USER_ID);
            sleepDetail.setSleepDetailId(sleepDetailSRV.getSleepDetailId());
            sleepDetail.setSleepMasterId(sleepDetailSRV.getSleepMasterId());

            if (sleepDetailSRV.getDatetime() != null) {
                try {

                    // The presence of 'T' picks the pattern: a value with a T separator goes to
                    // serverFormat, one with a space to serverParseFormat.
                    if (sleepDetailSRV.getDatetime().indexOf('T') == -1) {
                        createdDateParseDetail = serverParseFormat.parse(sleepDetailSRV.getDatetime());
                    } else {
                        createdDateParseDetail = serverFormat.parse(sleepDetailSRV.getDatetime());
                    }

                } catch (Exception e) {
                    Log.e(TAG, "parseSleepDetailMeasurementsFromJSONData : getDatetime : " + sleepDetailSRV.getDatetime());
                    createdDateParseDetail = null;
                    e.printStackTrace();
                }

                sleepDetail.setDatetime(serverParseFormat.format(createdDateParseDetail));
            }

            sleepDetail.setByteValue(sleepDetailSRV.getByteValue());
            sleepDetail.setSleepMode(sleepDetailSRV.getSleepMode());
            sleepDetail.setDeviceId(sleepDetailSRV.getDeviceId());

            if (sleepDetailSRV.getCreatedDate() != null) {

                try {

                    if (sleepDetailSRV.getCreatedDate().indexOf('T') == -1) {
                        createdDateParseDetail = serverParseFormat.parse(sleepDetailSRV.getCreatedDate());
                    } else {
                        createdDateParseDetail = serverFormat.parse(sleepDetailSRV.getCreatedDate());
                    }

                } catch (Exception e) {
                    Log.e(TAG, "parseSleepDetailMeasurementsFromJSONData : getCreatedDate : " + sleepDetailSRV.getCreatedDate());
                    createdDateParseDetail = null;
                    e.printStackTrace();
                }

                sleepDetail.setCreatedDate(serverParseFormat.format(createdDateParseDetail));
            }

            if (sleepDetailSRV.getGlobalTime() != null) {

                String globalTime = sleepDetailSRV.getGlobalTime().substring(0, 19);
                sleepDetail.setGlobalTime(globalTime);
            }

            if (sleepDetailSRV.getSource() != null)
                sleepDetail.setSource(sleepDetailSRV.getSource());

            listSleepDetail.add(sleepDetail);

        }

        return listSleepDetail;

    }

    /**
     * Returns true only when the server time is strictly later than the local one. Equal times
     * return false, so a record with an unchanged GlobalTime is not rewritten. Both strings are
     * parsed in the default zone with a seconds pattern, so the zone cancels out and anything
     * after the seconds is ignored.
     */
    private boolean compareGlobalTime(String gTimeLocal, String gTimeSRV) {
        final SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        Date gTimeLoc = null, gTimeSer = null;

        try {
            gTimeLoc = serverFormat.parse(gTimeLocal);
            gTimeSer = serverFormat.parse(gTimeSRV);

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (gTimeSer.getTime() > gTimeLoc.getTime()) {
            return true;
        } else {
            return false;
        }
    }


    // Wraps unquoted Comment values of queued records in quotes
    private void removeInvalidCommentData(String tableID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // The LIKE filters select rows that mention Comment and whose value is neither null nor
        // already opened by an escaped quote. The backslashes are matched literally because no
        // ESCAPE clause is given. The query spans the whole queue, not just the current user.
        String searchQuery = "SELECT * FROM SynchronizationQueue where RecordData like '%Comment%' AND RecordData not like '%\\\"Comment\\\":null%' AND RecordData not like '%\\\"Comment\\\":\\\"%'";

        Cursor cursor = db.rawQuery(searchQuery, null);

        if (cursor.getCount() > 0) {
            // Walks the matches from last to first, stopping once moveToPrevious passes the first
            // row.
            cursor.moveToLast();

            while (!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int id = cursor.getInt(cursor.getColumnIndex("ID"));
                Log.d("RecordData : ", recordData + " ID : " + id);
                int commentIndex = -1;
                int lastIndex = 0;
                // Finds the last occurrence of the escaped key; the bare value is taken from there
                // up to the next comma.
                while ((commentIndex = recordData.indexOf("\\\"Comment\\\":", commentIndex + 1)) != -1) {
                    System.out.println(commentIndex);
                    lastIndex = commentIndex;
                }
                Log.d("Index of Comment", "" + lastIndex);
                String searchString = "\\\"Comment\\\":";
                int searchStringLength = searchString.length();
                // Moves past the key itself, so the substring below starts at the first character
                // of the value.
                lastIndex = lastIndex + searchStringLength;
                String updatedRecord = recordData.substring(lastIndex);
                Log.d("UpdatedRecord", updatedRecord);
                String incorrectString = updatedRecord.substring(0, updatedRecord.indexOf(","));
                Log.d("incorrectString", incorrectString);
                String correctString = "\\\"Comment\\\":\\\"" + incorrectString + "\\\"";
                // Example: a record holding Comment followed by hello and then a comma and Pulse
                // 70 gives the value hello, which is rewritten with escaped quotes around it.
                // replace() changes every identical occurrence in the record.
                String finalString = recordData.replace("\\\"Comment\\\":" + incorrectString, correctString);
                Log.d("FinalString", finalString);

                ContentValues cv = new ContentValues();
                cv.put("RecordData", finalString);
                // Each row is updated by its ID at once, so the rebuilt upload body reads the
                // patched text.
                db.update("SynchronizationQueue", cv, "ID = ?", new String[]{String.valueOf(id)});

                cursor.moveToPrevious();

            }

        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    // Wraps unquoted Note values of queued records in quotes
    private void removeInvalidNoteData(String tableID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Same search for Note: rows whose Note value is neither null nor quoted, across the whole
        // queue.
        String searchQuery = "SELECT * FROM SynchronizationQueue where RecordData like '%Note%' AND RecordData not like '%\\\"Note\\\":null%' AND RecordData not like '%\\\"Note\\\":\\\"%'";

        Cursor cursor = db.rawQuery(searchQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToLast();

            while (!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int id = cursor.getInt(cursor.getColumnIndex("ID"));
                Log.d("RecordData : ", recordData + " ID : " + id);
                int commentIndex = -1;
                int lastIndex = 0;
                // Last occurrence of the escaped Note key; the value ends at the next comma.
                while ((commentIndex = recordData.indexOf("\\\"Note\\\":", commentIndex + 1)) != -1) {
                    System.out.println(commentIndex);
                    lastIndex = commentIndex;
                }
                Log.d("Index of Note", "" + lastIndex);
                String searchString = "\\\"Note\\\":";
                int searchStringLength = searchString.length();
                lastIndex = lastIndex + searchStringLength;
                String updatedRecord = recordData.substring(lastIndex);
                Log.d("UpdatedRecord", updatedRecord);
                String incorrectString = updatedRecord.substring(0, updatedRecord.indexOf(","));
                Log.d("incorrectString", incorrectString);
                String correctString = "\\\"Note\\\":\\\"" + incorrectString + "\\\"";
                // Wraps the bare Note value in escaped quotes throughout the record.
                String finalString = recordData.replace("\\\"Note\\\":" + incorrectString, correctString);
                Log.d("FinalString", finalString);

                ContentValues cv = new ContentValues();
                cv.put("RecordData", finalString);
                // Written back by ID, as in the Comment pass.
                db.update("SynchronizationQueue", cv, "ID = ?", new String[]{String.valueOf(id)});

                cursor.moveToPrevious();

            }

        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    // Wraps unquoted ReasonForTaking values of queued records in quotes
    private void removeInvalidReasonForTakingData(String tableID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Same search for ReasonForTaking values that are neither null nor quoted.
        String searchQuery = "SELECT * FROM SynchronizationQueue where RecordData like '%ReasonForTaking%' AND RecordData not like '%\\\"ReasonForTaking\\\":null%' AND RecordData not like '%\\\"ReasonForTaking\\\":\\\"%'";

        Cursor cursor = db.rawQuery(searchQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToLast();

            while (!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int id = cursor.getInt(cursor.getColumnIndex("ID"));
                Log.d("RecordData : ", recordData + " ID : " + id);
                int commentIndex = -1;
                int lastIndex = 0;
                // Last occurrence of the escaped ReasonForTaking key marks where the bare value
                // starts.
                while ((commentIndex = recordData.indexOf("\\\"ReasonForTaking\\\":", commentIndex + 1)) != -1) {
                    System.out.println(commentIndex);
                    lastIndex = commentIndex;
                }
                Log.d(TAG, "Index of ReasonForTaking :" + lastIndex);
                String searchString = "\\\"ReasonForTaking\\\":";
                int searchStringLength = searchString.length();
                lastIndex = lastIndex + searchStringLength;
                String updatedRecord = recordData.substring(lastIndex);
                Log.d("UpdatedRecord", updatedRecord);
                String incorrectString = updatedRecord.substring(0, updatedRecord.indexOf(","));
                Log.d("incorrectString", incorrectString);
                String correctString = "\\\"ReasonForTaking\\\":\\\"" + incorrectString + "\\\"";
                // Wraps the bare ReasonForTaking value in escaped quotes throughout the record.
                String finalString = recordData.replace("\\\"ReasonForTaking\\\":" + incorrectString, correctString);
                Log.d("FinalString", finalString);

                ContentValues cv = new ContentValues();
                cv.put("RecordData", finalString);
                db.update("SynchronizationQueue", cv, "ID = ?", new String[]{String.valueOf(id)});

                cursor.moveToPrevious();

            }

        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    // Wraps unquoted MedicationName values of queued records in quotes
    private void removeInvalidMedicationNameData(String tableID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Same search for MedicationName values that are neither null nor quoted.
        String searchQuery = "SELECT * FROM SynchronizationQueue where RecordData like '%MedicationName%' AND RecordData not like '%\\\"MedicationName\\\":null%' AND RecordData not like '%\\\"MedicationName\\\":\\\"%'";

        Cursor cursor = db.rawQuery(searchQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToLast();

            while (!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int id = cursor.getInt(cursor.getColumnIndex("ID"));
                Log.d("RecordData : ", recordData + " ID : " + id);
                int commentIndex = -1;
                int lastIndex = 0;
                // Last occurrence of the escaped MedicationName key marks the value start.
                while ((commentIndex = recordData.indexOf("\\\"MedicationName\\\":", commentIndex + 1)) != -1) {
                    System.out.println(commentIndex);
                    lastIndex = commentIndex;
                }
                Log.d("Index of MedicationName", "" + lastIndex);
                String searchString = "\\\"MedicationName\\\":";
                int searchStringLength = searchString.length();
                lastIndex = lastIndex + searchStringLength;
                String updatedRecord = recordData.substring(lastIndex);
                Log.d("UpdatedRecord", updatedRecord);
                String incorrectString = updatedRecord.substring(0, updatedRecord.indexOf(","));
                Log.d("incorrectString", incorrectString);
                String correctString = "\\\"MedicationName\\\":\\\"" + incorrectString + "\\\"";
                // Wraps the bare MedicationName value in escaped quotes throughout the record.
                String finalString = recordData.replace("\\\"MedicationName\\\":" + incorrectString, correctString);
                Log.d("FinalString", finalString);

                ContentValues cv = new ContentValues();
                cv.put("RecordData", finalString);
                db.update("SynchronizationQueue", cv, "ID = ?", new String[]{String.valueOf(id)});

                cursor.moveToPrevious();

            }

        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    // Wraps unquoted HowOftenTaken values of queued records in quotes
    private void removeInvalidHowOftenTakenData(String tableID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Same search for HowOftenTaken values that are neither null nor quoted.
        String searchQuery = "SELECT * FROM SynchronizationQueue where RecordData like '%HowOftenTaken%' AND RecordData not like '%\\\"HowOftenTaken\\\":null%' AND RecordData not like '%\\\"HowOftenTaken\\\":\\\"%'";

        Cursor cursor = db.rawQuery(searchQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToLast();

            while (!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int id = cursor.getInt(cursor.getColumnIndex("ID"));
                Log.d("RecordData : ", recordData + " ID : " + id);
                int commentIndex = -1;
                int lastIndex = 0;
                // Last occurrence of the escaped HowOftenTaken key marks the value start.
                while ((commentIndex = recordData.indexOf("\\\"HowOftenTaken\\\":", commentIndex + 1)) != -1) {
                    System.out.println(commentIndex);
                    lastIndex = commentIndex;
                }
                Log.d("Index of HowOftenTaken", "" + lastIndex);
                String searchString = "\\\"HowOftenTaken\\\":";
                int searchStringLength = searchString.length();
                lastIndex = lastIndex + searchStringLength;
                String updatedRecord = recordData.substring(lastIndex);
                Log.d("UpdatedRecord", updatedRecord);
                String incorrectString = updatedRecord.substring(0, updatedRecord.indexOf(","));
                Log.d("incorrectString", incorrectString);
                String correctString = "\\\"HowOftenTaken\\\":\\\"" + incorrectString + "\\\"";
                // Wraps the bare HowOftenTaken value in escaped quotes throughout the record.
                String finalString = recordData.replace("\\\"HowOftenTaken\\\":" + incorrectString, correctString);
                Log.d("FinalString", finalString);

                ContentValues cv = new ContentValues();
                cv.put("RecordData", finalString);
                db.update("SynchronizationQueue", cv, "ID = ?", new String[]{String.valueOf(id)});

                cursor.moveToPrevious();

            }

        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Replaces any earlier listener; passing null stops the callback. Only startSynchronization
     * invokes it.
     */
    public void setSyncIntervalTimeListener(SyncIntervalTime sync) {
        this.syncIntervalTime = sync;
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown
        // unchanged. Binding T to RuntimeException at the call site lets checked exceptions pass
        // without a throws clause.
        throw (T) thrown;
    }

}
