package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.cydezo.util.Utilities;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronizes the local database with the server: uploads queued records,
 * downloads changes and keeps the sync history up to date.
 */
public class Synchronization {

    /**
     * Result codes returned by the sync entry points; callers compare against these values, so
     * changing a number changes what callers see.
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

    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private final String TAG = "Synchronization";
    private Context context;
    private String lastSyncronizationDate = null;

    private int lastSyncQueueID;

    /**
     * Direction flag passed to sendSynchronizationRequestWithData to choose the upload or the
     * download request.
     */
    public static final int UPLOAD = 0;
    public static final int DOWNLOAD = 1;
    private SharedPreferences synchronizationPreferences = null;
    private String currentAccessToken = "";
    private boolean uploadComplete;
    private boolean downloadComplete;

    private HashMap<String, Integer> recordCounterMap = null;

    private String sync_user = "User";
    private String sync_SystemSettings = "Settings";
    private String sync_Devices = "Devices";
    private String sync_GlucoseSettings = "GlucoseSettings";
    private String sync_ASSettings = "ASSettings";
    private String sync_DeviceClassDuration = "DeviceClassDurationSettings";
    private String sync_ScaleMeasuremant = "ScaleMeasurements";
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
    private String sync_SynchronizationQueue = "SynchronizationQueue";
    private String sync_SyncHistory = "SyncHistory";
    private String sync_SyncHistoryDetail = "SyncHistoryDetail";
    private String sync_SyncRecordHistory = "SyncRecordHistory";
    private String sync_DeviceClientDetails = "DeviceClientDetails";
    private String sync_DeviceClientRelationship = "DeviceClientRelationship";
    private String sync_ObbetiaDevices = "ObbetiaDevices";
    private String sync_ASMeasurementDetails = "ASMeasurementDetails";
    private String sync_ASMeasurements = "ASMeasurements";
    private String sync_SleepDetails = "SleepDetails";
    private String sync_SleepMaster = "SleepMaster";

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
     * Callback for when the server accepts the access token. It runs only in the full sync, before
     * the upload starts.
     */
    public interface SyncIntervalTime {
        void onLoginToAPICompleted();
    }

    private SyncIntervalTime syncIntervalTime = null;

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
        // One private preferences file for every user. Per-user values are kept apart by appending
        // Constants.USER_ID to the key, for example "AccessToken_" + id.
        synchronizationPreferences = this.context.getSharedPreferences("Synchronization", Context.MODE_PRIVATE);
    }

    /**
     * Full sync: logs in with the stored token, uploads queued records, downloads changes, then
     * expires the token. A sync history row is inserted first, so every run leaves a history
     * entry.
     */
    public int startSynchronization() {

        Log.i(TAG, TAG + " Start");
        try {
            uploadComplete = false;
            downloadComplete = false;
            insertSyncHistory(); // Inserting data in synchronization history
            lastSyncronizationDate = getLastSynchronizationDateForUser();
            // Assigns currentAccessToken inline, so the comparison below runs against the token
            // sent. When no token is stored yet, the empty string is sent.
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
                    // The server-provided sync interval is saved before the callback fires, so a
                    // listener reading it sees the new value.
                    synchronizationPreferences.edit().putInt("SyncIntervalTime_" + Constants.USER_ID, accessToken.getSyncIntervalTime()).apply();

                    if (syncIntervalTime != null) {
                        syncIntervalTime.onLoginToAPICompleted();
                    }

                    // Upload runs before download, so queued local changes are sent before server
                    // changes are inserted locally.
                    uploadSynchronizationData(); // UPLOAD
                    Log.i(TAG, "Upload Successful");
                    downloadSynchronizationData(); // DOWNLOAD
                    Log.i(TAG, "Download Successful");
                    // The token is expired only on this path. The other statuses return without
                    // calling the expire service.
                    String jsonResponse = ExpireAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(false, currentAccessToken));
                    Log.i(TAG, "Expired Access Token Response : " + jsonResponse);
                    return SYNCHRONIZATION_SUCCESSFUL;
                } else if (accessToken.getUserStatus().equals("Deleted")) {
                    // For the non-Valid statuses, the history row inserted at the start keeps
                    // Status 1, because updateSyncHistoryUnsuccess is not called here.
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
                // A null response or a missing UserStatus is treated as the service being
                // unreachable, and the run is marked unsuccessful in the history.
                return SYNCHRONIZATION_UNSUCCESSFUL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startSynchronization()", e);
            log.error("startSynchronization() - ", e);
            // If there is any error during synchronization
            updateSyncHistoryUnsuccess();
            return SYNCHRONIZATION_UNSUCCESSFUL;
        }
    }

    /**
     * Upload-only variant of startSynchronization. It skips the download and the SyncIntervalTime
     * callback, and finishes through updateSyncHistoryForUpload.
     */
    public int uploadSynchronizationRequest() {

        Log.i(TAG, TAG + " Start");
        try {
            uploadComplete = false;
            downloadComplete = false;
            insertSyncHistory(); // Inserting data in synchronization history
            lastSyncronizationDate = getLastSynchronizationDateForUser();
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
                    synchronizationPreferences.edit().putInt("SyncIntervalTime_" + Constants.USER_ID, accessToken.getSyncIntervalTime()).apply();

                    uploadSynchronizationData(); // UPLOAD
                    Log.i(TAG, "Upload Successful");
                    updateSyncHistoryForUpload();
                    String jsonResponse = ExpireAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(false, currentAccessToken));
                    Log.i(TAG, "Expired Access Token Response : " + jsonResponse);
                    return SYNCHRONIZATION_SUCCESSFUL;
                } else if (accessToken.getUserStatus().equals("Deleted")) {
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
     * No download happens in an upload-only run, so downloadComplete is set here. The history is
     * written only if the upload already set uploadComplete. Status 5 means success and 4 means
     * failure. Only rows with Status 5 count as a last sync date in
     * getLastSynchronizationDateForUser.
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

    private void insertSyncHistory() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Fixed-width UTC timestamp in the system locale. Because every field has a fixed width,
        // sorting StartTime as text gives chronological order, and the "StartTime DESC" query
        // depends on that.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startDate = sdf.format(new java.util.Date());
        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);
        cv.put("StartTime", startDate);
        cv.put("Status", 1);

        // insert returns the new row id, or -1 on failure. The id is kept in the shared
        // Constants.SYNC_HISTORY_ID so later history updates in this run target this row.
        Constants.SYNC_HISTORY_ID = (int) db.insert(sync_SyncHistory, null, cv);
        DatabaseManager.getInstance().closeDatabase();
    }

    private String getLastSynchronizationDateForUser() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        String lastSyncronizationDate = null;
        // Newest successful (Status 5) sync of the current user. LIMIT 1 returns at most one row.
        cursor = db.query(sync_SyncHistory, new String[]{"StartTime"},
                "UserId=? AND Status=?",
                new String[]{"" + Constants.USER_ID, "5"}, null, null,
                "StartTime DESC", "1");
        // On an empty result moveToFirst returns false. The getCount check below keeps the cursor
        // from being read in that case.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) { // Checks if last synchronization date is present in the table or not
            // A null StartTime is handled the same way as having no successful sync: the database
            // sync date is used instead.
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

    private void uploadSynchronizationData() {
        recordCounterMap = getTableRecordCountMap();
        // Reset to true for each upload. Helper steps called during the upload may clear it, and
        // updateSyncHistoryForUpload reads it.
        uploadStatus = true;
        insertTableSyncHistoryDetail();
        String uploadRequestJsonData = getSynchronizationUploadJSONData();
        if (!TextUtils.isEmpty(uploadRequestJsonData)) {
            // The removal helpers receive the built JSON, and the JSON is then built again, so the
            // request sent reflects whatever they removed.
            removeInvalidCommentData(uploadRequestJsonData);
            removeInvalidNoteData(uploadRequestJsonData);
            removeInvalidHowOftenTakenData(uploadRequestJsonData);
            removeInvalidMedicationNameData(uploadRequestJsonData);
            removeInvalidReasonForTakingData(uploadRequestJsonData);

            uploadRequestJsonData = getSynchronizationUploadJSONData();

            //remove \n \r from json data
            try {
                // Each raw newline becomes the three characters \\n, and each carriage return
                // becomes \\r, so no line breaks remain in the request body. A failure here is
                // only logged, and the unmodified data is still sent.
                uploadRequestJsonData = uploadRequestJsonData.replace("\n","\\\\n");
                uploadRequestJsonData = uploadRequestJsonData.replace("\r","\\\\r");
            } catch (Exception e){
                log.error(TAG + " uploadSynchronizationData removing \n & \r - error:" + Log.getStackTraceString(e));
            }
            if (!TextUtils.isEmpty(uploadRequestJsonData)) {
                String jsonResponse = sendSynchronizationRequestWithData(uploadRequestJsonData, UPLOAD);
                // A null response leaves uploadComplete unchanged, so the upload-only history
                // update is skipped.
                if (jsonResponse != null) {
                    updateTableSyncHistoryDetail(jsonResponse);
                }
            } else {
                // An empty queue counts as a finished upload, with uploadStatus still true.
                uploadComplete = true;
            }
        } else {
            uploadComplete = true;
        }
    }

    private void downloadSynchronizationData() {
        // The download request is built from lastSyncronizationDate, which is set earlier in the
        // run.
        String jsonResponse = sendSynchronizationRequestWithData(getSynchronizationDownloadJSONData(), DOWNLOAD);
        // Recorded after the server has answered, not when the request was sent.
        downloadStartTime = new java.util.Date();
        if (jsonResponse != null) {
            insertDownloadedRecords(jsonResponse);
        }
    }

    /**
     * Guest sync: download-only tables with no login and no sync history. Progress is tracked by a
     * date kept in preferences instead of the SyncHistory table.
     */
    public int synchronizeDownloadOnlyTables() {
        Log.d(TAG, "Guest Synchronization Start");
        log.debug(TAG + " Guest Synchronization Start");

        String guestLastSyncronizationDate = "";
        guestLastSyncronizationDate = synchronizationPreferences.getString("LastSynchronizationDateForGuestUser", "");
        // An empty stored date means no guest sync has succeeded yet, so the database sync date is
        // used.
        lastSyncronizationDate = guestLastSyncronizationDate.length() == 0 ? DatabaseManager.getLastDBSyncDate(TAG, log) : guestLastSyncronizationDate;
        Log.d(TAG, "Guest Last Synchronization Date :: " + lastSyncronizationDate);
        log.debug(TAG + "  Guest Last Synchronization Date :: " + lastSyncronizationDate);


        // Nothing is uploaded for a guest, so the upload flags are preset to success before the
        // records are inserted.
        uploadComplete = true;
        uploadStatus = true;
        try {
            String downloadJsonData = appendSyncDownloadJsonData(getDownloadRecordCounter(), null); // with download record counter
            GetDownloadOnlyTables downloadOnlyTables = new GetDownloadOnlyTables();
            String jsonResponse = downloadOnlyTables.callWebErvice(downloadJsonData);

            insertDownloadedRecords(jsonResponse);
            Log.d(TAG, "Guest Synchronization Completed");
            log.debug(TAG + " Guest Synchronization Completed");
            // store the sync date for the guest user
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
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
     * Counts of queued SynchronizationQueue rows per table for the current user. For example,
     * three queued Medication rows give Medication=3, and every other seeded table stays 0.
     */
    private HashMap<String, Integer> getTableRecordCountMap() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        HashMap<String, Integer> recordCountMap = initializeRecordMap();

        Cursor cursor;
        // USER_ID is concatenated into the SQL as a number. The group-by returns one row per table
        // that has queued rows.
        cursor = db.rawQuery("select TableName,count(TableName) from SynchronizationQueue where" + " UserId=" + Constants.USER_ID + " group by TableName", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // put overwrites the seeded zero. A table name that was not seeded is added as a
                // new key.
                recordCountMap.put(cursor.getString(cursor.getColumnIndex("TableName")), cursor.getInt(cursor.getColumnIndex("count(TableName)")));
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return recordCountMap;
    }

    /**
     * Seeds every tracked table with 0, so tables with nothing queued still appear in the map.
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
        recordCountMap.put("PdfExportStatistics", 0);
        return recordCountMap;
    }

    private boolean uploadStatus;
    private Date downloadStartTime = null;

}
