package com.cydezo.common.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.ClientManagementDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceClassInfoDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GlucoseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.common.utility.webService.APIPreperationKt;
import com.cydezo.common.utility.webService.ApiHelper;
import java.util.Date;
import java.util.HashMap;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronization {

    // Start: Interface for the SyncIntervalTime detection
    public interface SyncIntervalTime {
        public void  onLoginToAPICompleted();
    }
    // End: Interface for the SyncIntervalTime detection


    // Comman Params for the synchronization
    public static final int UPLOAD = 0;
    public static final int DOWNLOAD = 1;
    public static final int VALID_USER = 2;
    public static final int INVALID_USER = 3;
    public static final int DELETED_USER = 4;
    public static final int USER_LOKED = 5;
    public static final int UNKNOWN_ERROR = 6;
    public static final int SYNCHRONIZATION_SUCCESSFUL = 0;
    public static final int SYNCHRONIZATION_UNSUCCESSFUL = 1;
    public static final String USER_STATUS_NOT_VARIFIED = "NotVerified";
    /**
     * This value is the same 7 as SYNC_VERSION_MATCHED, so a caller cannot tell the two apart by
     * number alone.
     */
    public final static int USER_PASSWORD_RESET_SERVERSIDE=7;
    public final static int USER_DEVICE_NOT_VERIFIED=10;



    //Return code for sync version
    public static final int SYNC_VERSION_MATCHED = 7;
    public static final int SYNC_VERSION_NOT_MATCHED = 8;

    public static final int OTHER_ERROR = 9;
    private int lastSyncQueueID;
    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private final String TAG = "Synchronization";
    private String lastSyncronizationDate = null;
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
    private String sync_WeightSettings = "WeightSettings";

    private String sync_UserProfilePictureCount = "UserProfilePicture";

    private String currentAccessToken = "";
    private boolean uploadComplete;
    private boolean downloadComplete;
    private boolean uploadStatus;
    private Date downloadStartTime = null;
    private Context context;
    private HashMap<String, Integer> recordCounterMap = null;

    private SHCSecurePreferences synchronizationPreferences = null;
    private DeviceDataHelper deviceDataHelper = null;
    private BlutDruckDataHelper bloodPressureDataHelper = null;
    private GewichtDataHelper scaleDataHelper = null;
    private GlucoseDataHelper glucoseDataHelper = null;
    private SettingsDataHelper settingsDataHelper = null;
    private ActivitySensorDataHelper activitySensorDataHelper = null;
    private SleepDataHelper sleepDataHelper = null;
    private DeviceClassInfoDataHelper deviceClassInfoDataHelper = null;
    private CommonDataHelper commonDataHelper = null;
    private SyncIntervalTime syncIntervalTime = null;


    private ClientManagementDataHelper clientManagementDataHelper = null;
    private String sync_ClientManagement = "ClientManagement";

    // For the login history
    private String sync_LoginHistory = "LoginActivity";

    private SharedPreferences sharedPreferencesAppUpgrade = null;
    private boolean IsForAppUpgradeTo19 = false;


    public Synchronization(Context activity) {
        context = activity;
        deviceDataHelper = new DeviceDataHelper(context);
        bloodPressureDataHelper = new BlutDruckDataHelper(context);
        scaleDataHelper = new GewichtDataHelper(context);
        glucoseDataHelper = new GlucoseDataHelper(context);
        settingsDataHelper = new SettingsDataHelper(context);
        activitySensorDataHelper = new ActivitySensorDataHelper(context);
        sleepDataHelper = new SleepDataHelper(context);
        deviceClassInfoDataHelper = new DeviceClassInfoDataHelper(context);
        commonDataHelper = new CommonDataHelper(context);

        synchronizationPreferences = new SHCSecurePreferences(context, "Synchronization", "WmTfYa?anLG", true);
        clientManagementDataHelper = new ClientManagementDataHelper();

        sharedPreferencesAppUpgrade= context.getSharedPreferences("AppUpgradeTo19",Context.MODE_PRIVATE);
    }

    /**
     * This method is used to start the full synchronization including uploading the data and downloading
     * new data from the server.
     *
     * @return The status of the synchronization whether it was successfully or not.
     */
    public int startSynchronization() {
        Log.i(TAG, TAG + " Start");
        try {
            // Both flags are cleared for each run, so a finished earlier run cannot mark this one
            // complete.
            uploadComplete = false;
            downloadComplete = false;
            // The history row is written before login. A failed login can then still be recorded
            // against it by updateSyncHistoryUnsuccess.
            insertSyncHistory();
            // The date is read before this run finishes, so the row just inserted with status 1 is
            // never picked as the last successful sync.
            lastSyncronizationDate = getLastSynchronizationDateForUser();

            // Tokens are stored per user under "AccessToken_" plus the user id. Switching users
            // reads a different key.
            String tmpToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID);
            currentAccessToken = tmpToken;

            // The stored token is sent to the login call. The server may answer with a new token
            // in the response.
            String response = ApiHelper.makeAPiCall(APIPreperationKt.getJsonDataForLoginToApi(context, currentAccessToken), ApiHelper.ApiUrl.LOGIN_TO_API, context);

            AccessToken accessToken = new Gson().fromJson(response, AccessToken.class);


            if (accessToken != null && accessToken.getUserStatus() != null) {

                if (accessToken.getUserStatus().equals("Valid")) {

                    accessToken.setPdfExportStatisticsDate(context);

                    // The token is written back only when the server returned a different one,
                    // which avoids a secure-preferences write on every run.
                    if (!currentAccessToken.equals(accessToken.getAccessToken())) {
                        synchronizationPreferences.putString("AccessToken_" + Constants.USER_ID, accessToken.getAccessToken());
                        currentAccessToken = accessToken.getAccessToken();
                    }

                    Log.i(TAG, "Successful token received");
                    // The interval is saved before the listener is called, so
                    // onLoginToAPICompleted can read the new value.
                    synchronizationPreferences.putInt("SyncIntervalTime_" + Constants.USER_ID, accessToken.getSyncIntervalTime());

                    if (syncIntervalTime != null) {
                        syncIntervalTime.onLoginToAPICompleted();
                    }

                    // Upload must finish before download. Records queued on the device reach the
                    // server first, and only then are server changes fetched.
                    uploadSynchronizationData();
                    Log.i(TAG, "Upload Successful");
                    downloadSynchronizationData();
                    Log.i(TAG, "Download Successful");

                    // The logout call ends the server session for the token used in this run. Its
                    // response is only logged.
                    String expiredAccessTokenResponse = ApiHelper.makeAPiCall(
                            APIPreperationKt.getJsonDataForLogoutFromApi(currentAccessToken),
                            ApiHelper.ApiUrl.LOGOUT_FROM_API, context);
                    Log.i(TAG, "Expired Access Token Response : " + expiredAccessTokenResponse);

                    return SYNCHRONIZATION_SUCCESSFUL;

                } else if (accessToken.getUserStatus().equals("Deleted")) {
                    return DELETED_USER;
                } else if (accessToken.getUserStatus().equals("InValid")) {
                    return INVALID_USER;
                } else if (accessToken.getUserStatus().equals("Locked")) {
                    return USER_LOKED;
                } else if (accessToken.getUserStatus().equals("PasswordReset")) {
                    return USER_PASSWORD_RESET_SERVERSIDE;
                } else if(accessToken.getUserStatus().equals("DeviceNotVerified")){
                    return USER_DEVICE_NOT_VERIFIED;
                } else {
                    return UNKNOWN_ERROR;
                }

            } else {
                // A null object or a missing status, for example from an empty or unparsable
                // response, is treated as a failed sync and not as a user state.
                if (accessToken == null) {
                    Log.d(TAG, "AccessToken ->" + accessToken);
                    log.debug("AccessToken ->" + accessToken);
                } else if (accessToken.getUserStatus() == null) {
                    Log.d(TAG, "UserStatus ->" + accessToken.getUserStatus());
                    log.debug("UserStatus ->" + accessToken.getUserStatus());
                }
                updateSyncHistoryUnsuccess();
                return SYNCHRONIZATION_UNSUCCESSFUL;
            }

        } catch (Exception e) {
            Log.e(TAG, "startSynchronization()", e);
            log.error("startSynchronization() - ", e);
            updateSyncHistoryUnsuccess();
            return SYNCHRONIZATION_UNSUCCESSFUL;
        }
    }

    /**
     * This follows the same login flow as startSynchronization but only uploads. It does not call
     * the SyncIntervalTime listener.
     */
    public int uploadSynchronizationRequest() {
        Log.i(TAG, TAG + " Start");
        try {
            uploadComplete = false;
            downloadComplete = false;
            insertSyncHistory();
            lastSyncronizationDate = getLastSynchronizationDateForUser();

            String tmpToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID);
            currentAccessToken = tmpToken;



            String response = ApiHelper.makeAPiCall(APIPreperationKt.getJsonDataForLoginToApi(context, currentAccessToken), ApiHelper.ApiUrl.LOGIN_TO_API, context);

            AccessToken accessToken = new Gson().fromJson(response, AccessToken.class);


            if (accessToken != null && accessToken.getUserStatus() != null) {

                if (accessToken.getUserStatus().equals("Valid")) {

                    accessToken.setPdfExportStatisticsDate(context);

                    if (!currentAccessToken.equals(accessToken.getAccessToken())) {
                        synchronizationPreferences.putString("AccessToken_" + Constants.USER_ID, accessToken.getAccessToken());
                        currentAccessToken = accessToken.getAccessToken();
                    }

                    Log.i(TAG, "Successful token received");
                    synchronizationPreferences.putInt("SyncIntervalTime_" + Constants.USER_ID, accessToken.getSyncIntervalTime());


                    uploadSynchronizationData();
                    Log.i(TAG, "Upload Successful");
                    // This must run after the upload has set uploadComplete and uploadStatus,
                    // because it reads both.
                    updateSyncHistoryForUpload();


                    String expiredAccessTokenResponse = ApiHelper.makeAPiCall(
                            APIPreperationKt.getJsonDataForLogoutFromApi(currentAccessToken),
                            ApiHelper.ApiUrl.LOGOUT_FROM_API, context);
                    Log.i(TAG, "Expired Access Token Response : " + expiredAccessTokenResponse);



                    return SYNCHRONIZATION_SUCCESSFUL;

                } else if (accessToken.getUserStatus().equals("Deleted")) {
                    return DELETED_USER;
                } else if (accessToken.getUserStatus().equals("InValid")) {
                    return INVALID_USER;
                } else if (accessToken.getUserStatus().equals("Locked")) {
                    return USER_LOKED;
                } else if (accessToken.getUserStatus().equals("PasswordReset")) {
                    return USER_PASSWORD_RESET_SERVERSIDE;
                } else if(accessToken.getUserStatus().equals("DeviceNotVerified")){
                    return USER_DEVICE_NOT_VERIFIED;
                } else {
                    return UNKNOWN_ERROR;
                }

            } else {
                if (accessToken == null) {
                    Log.d(TAG, "AccessToken ->" + accessToken);
                    log.debug("AccessToken ->" + accessToken);
                } else if (accessToken.getUserStatus() == null) {
                    Log.d(TAG, "UserStatus ->" + accessToken.getUserStatus());
                    log.debug("UserStatus ->" + accessToken.getUserStatus());
                }
                updateSyncHistoryUnsuccess();
                return SYNCHRONIZATION_UNSUCCESSFUL;
            }

        } catch (Exception e) {
            Log.e(TAG, "uploadSynchronizationRequest()", e);
            log.error("uploadSynchronizationRequest() - ", e);
            updateSyncHistoryUnsuccess();
            return SYNCHRONIZATION_UNSUCCESSFUL;
        }
    }

    /**
     * This records the result of an upload-only run. Download is marked complete because no
     * download happens here. The history row changes only if the upload is already complete;
     * otherwise the row keeps its current status. Status 5 means the upload succeeded and 4 means
     * it did not. Only rows with status 5 count as a last successful sync.
     */
    private void updateSyncHistoryForUpload() {
        // This must be set before the check below, so that whatever writes the history after the
        // upload treats the missing download as finished.
        downloadComplete = true;
        if (uploadComplete) {
            ContentValues values = new ContentValues();
            if (uploadStatus) {
                values.put("Status", 5);
            } else {
                values.put("Status", 4);
            }
            updateSyncHistory(values);
        }

    }


    /**
     * This method is used to insert the history for the synchronization.
     */
    private void insertSyncHistory() {
        // insert into SyncHistory Table.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // StartTime uses the same pattern as the guest sync date, so string order matches time
        // order for the "StartTime DESC" query.
        String startTime = Constants.getDateFormatting(new Date(),
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("StartTime", startTime);
        // Status 1 marks a sync that has started. The update methods later set the final status of
        // the run.
        values.put("Status", 1);
        // The new row id is stored globally. Later history updates in this run target this row, so
        // it must be inserted before any upload or download step.
        Constants.SYNC_HISTORY_ID = (int) database.insert(sync_SyncHistory, null, values);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to get the Last synchronization date for the logged in user
     *
     * @return Last Synchronization date.
     */
    private String getLastSynchronizationDateForUser() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Only the newest row with status 5 for the current user is used. Rows that are still
        // running (1) or that failed do not move the last sync date.
        Cursor returnCursor = database.query(sync_SyncHistory,
                new String[]{"StartTime"}, "UserId=? AND Status=?", new String[]{"" + Constants.USER_ID, "5"}, null, null,
                "StartTime DESC", "1");
        // The result of moveToFirst is ignored. The getCount check below keeps getString from
        // reading an empty cursor.
        returnCursor.moveToFirst();
        String syncStartTime = "";
        // If there is no successful row, or its StartTime is null, the date comes from the
        // database-wide last sync date. This date is never empty just because the user has no
        // history.
        if (returnCursor.getCount() > 0 && returnCursor.getString(returnCursor.getColumnIndex("StartTime")) != null) {
            syncStartTime = returnCursor.getString(returnCursor.getColumnIndex("StartTime"));
        } else {
            syncStartTime = DatabaseManager.getLastDBSyncDate(TAG, log);
        }
        Log.i(TAG, "Last " + TAG + " Date: " + syncStartTime);
        returnCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return syncStartTime;
    }

    /**
     * This method is used to upload the queued data to the Server after removing invalid data
     * and escaping the line breaks in the request.
     */
    private void uploadSynchronizationData() {
        // The counts are taken before any record is sent. They describe the queue as it was at the
        // start of this upload.
        recordCounterMap = getTableRecordCountMap();

        // This method resets the status to true on every run. Later steps can only turn it false.
        uploadStatus = true;
        String uploadResponse = null;
        // Insert synchronization details to Details table
        insertTableSyncHistoryDetail();
        String strUploadJSONData = getSynchronizationUploadJSONData();
        // An empty queue skips the upload request and marks the upload as complete right away.
        if (!TextUtils.isEmpty(strUploadJSONData)) {
            // Each of these steps gets the same first snapshot of the upload string. None of them
            // sees what an earlier step removed.
            removeInvalidCommentData(strUploadJSONData);
            removeInvalidNoteData(strUploadJSONData);
            removeInvalidHowOftenTakenData(strUploadJSONData);
            removeInvalidMedicationNameData(strUploadJSONData);
            removeInvalidReasonForTakingData(strUploadJSONData);
            // The queue is read again because the removeInvalid steps above may have changed the
            // queued data. The first string is only their input, and the upload sends this rebuilt
            // one.
            strUploadJSONData = getSynchronizationUploadJSONData();
            try {
                // Each newline and carriage return becomes a backslash, a second backslash and the
                // letter (for example "a\nb" becomes "a\\\\nb"). This runs after the second read
                // of the queue, so the strings checked by the removeInvalid steps still hold raw
                // line breaks.
                strUploadJSONData = strUploadJSONData.replace("\n", "\\\\n").replace("\r", "\\\\r");
            } catch (Exception e) {
                log.error(TAG + " uploadSynchronizationData removing \n & \r - error:" + Log.getStackTraceString(e));
            }
            // The rebuilt string can be empty if every queued record was removed as invalid. In
            // that case nothing is sent and the upload counts as complete.
            if (!TextUtils.isEmpty(strUploadJSONData)) {
                uploadResponse = sendSynchronizationRequestWithData(strUploadJSONData, UPLOAD);
                // A null response means the request threw and the error was logged in
                // sendSynchronizationRequestWithData. No detail row is updated then.
                if (uploadResponse != null) {
                    // insert upload response to history details.
                    updateTableSyncHistoryDetail(uploadResponse);
                }
            } else {
                uploadComplete = true;
            }
        } else {
            uploadComplete = true;
        }
    }

    /**
     * This method is used to download the updated data from the Server,
     * and inserts the downloaded details to tables of db
     */
    private void downloadSynchronizationData() {
        String strDownloadJSONData = getSynchronizationDownloadJSONData();
        String downloadResponse = sendSynchronizationRequestWithData(strDownloadJSONData, DOWNLOAD);
        // The download time is set after the response arrives, not when the request is sent.
        downloadStartTime = new Date();
        // A null response means the request failed, so nothing is inserted.
        if (downloadResponse != null) {
            insertDownloadedRecords(downloadResponse);
        }
    }

    /**
     * This download is for a guest and uses no user login or access token. The date comes either
     * from the fixed upgrade date or from the guest's last saved sync date.
     */
    public int synchronizeDownloadOnlyTables(Boolean isAppUpgrade) {
        Log.d(TAG, "Guest Synchronization Start");
        log.debug(TAG + " Guest Synchronization Start");

        if (isAppUpgrade) {
            // Setting this flag switches this instance into app-upgrade mode, and nothing shown
            // ever clears it.
            IsForAppUpgradeTo19 = true;
            lastSyncronizationDate = Constants.APP_UPGRADE_DATE_FOR_V19;
        } else {
            // An empty saved guest date means the guest has never synced, so the database-wide
            // last sync date is used.
            lastSyncronizationDate = synchronizationPreferences
                    .getString("LastSynchronizationDateForGuestUser").length() == 0 ?
                    DatabaseManager
                            .getLastDBSyncDate(TAG, log) : synchronizationPreferences
                    .getString("LastSynchronizationDateForGuestUser");
        }

        Log.d(TAG, "Guest Last Synchronization Date :: " + lastSyncronizationDate);
        log.debug(TAG + "  Guest Last Synchronization Date :: " + lastSyncronizationDate);

        // Both flags are forced true because a guest run has no upload step.
        uploadComplete = true;
        uploadStatus = true;

        try {
            // Unlike sendSynchronizationRequestWithData, an exception here is not caught inside.
            // It goes to the catch below, so the guest date is not moved forward.
            String response = ApiHelper.makeAPiCall(appendSyncDownloadJsonData(getDownloadRecordCounter(), null), ApiHelper.ApiUrl.SYNC_DOWNLOAD_ONLY_TABLES, context);
            insertDownloadedRecords(response);
            Log.d(TAG, "Guest Synchronization Completed");
            log.debug(TAG + " Guest Synchronization Completed");
            // The date is taken after the records are stored. A failed insert leaves the previous
            // date, and the same range is downloaded again next time.
            String currentDate = Constants.getDateFormatting(new Date(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);

            synchronizationPreferences.putString("LastSynchronizationDateForGuestUser",
                    currentDate);

            return SYNCHRONIZATION_SUCCESSFUL;
        } catch (Exception e) {
            Log.e(TAG, "synchronizeDownloadOnlyTables()", e);
            log.error("synchronizeDownloadOnlyTables() - ", e);
            return SYNCHRONIZATION_UNSUCCESSFUL;
        }
    }

    /**
     * This method used to get the records count that are having to be upload to the server.
     *
     * @return the HashMap of the table names and counts.
     */
    private HashMap<String, Integer> getTableRecordCountMap() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        HashMap<String, Integer> recordCountMap = initializeRecordMap();
        Cursor cursor = database
                .rawQuery("select TableName,count(TableName) from SynchronizationQueue where UserId=" + Constants.USER_ID + " group by TableName", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                recordCountMap.put(cursor.getString(cursor.getColumnIndex("TableName")), cursor
                        .getInt(cursor.getColumnIndex("count(TableName)")));
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return recordCountMap;
    }

    /**
     * This method is used to initialize the record counter of every synchronized table with zero.
     *
     * @return the HashMap of the table names and counts.
     */
    private HashMap<String, Integer> initializeRecordMap() {
        // Every known table starts at 0, so tables with nothing queued still have an entry. Two
        // keys here are written as literals and not through the sync_ fields: "ScaleMeasurement"
        // and "GlucoseMeasurement" are singular, while the fields read "ScaleMeasurements" and
        // "GlucoseMeasurements".
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        Integer value = 0;
        map.put(sync_user, value);
        map.put(sync_UserDevices, value);
        map.put(sync_SystemSettings, value);
        map.put(sync_ASSettings, value);
        map.put(sync_GlucoseSettings, value);
        map.put(sync_DeviceClassDuration, value);
        map.put(sync_DeviceClientRelationship, value);
        map.put(sync_DeviceClientDetails, value);
        map.put("ScaleMeasurement", value);
        map.put("GlucoseMeasurement", value);
        map.put(sync_BPMeasurements, value);
        map.put(sync_Medication, value);
        map.put(sync_MeasurementMedicationRef, value);
        map.put(sync_ASMeasurementDetails, value);
        map.put(sync_ASMeasurements, value);
        map.put(sync_SleepDetails, value);
        map.put(sync_SleepMaster, value);
        map.put(sync_WeightSettings, value);
        map.put("PdfExportStatistics", value);
        map.put(sync_UserProfilePictureCount, value);
        map.put(sync_LoginHistory, value);
        map.put(sync_ClientManagement, value);
        return map;
    }

    /**
     * This method is used to send sync request to the server and receive the response back
     *
     * @param strRequestData the request data along with the required records 
     * @param actionType     identifier which will understand whether the request
     *                       is for the upload or for download.
     * @return response string
     */
    private String sendSynchronizationRequestWithData(String strRequestData, int actionType) {
        // The result is null if the request throws or if actionType is neither UPLOAD nor
        // DOWNLOAD. Callers check for null and do not treat it as an error.
        String response = null;

        try {
            if (actionType == UPLOAD)

                response = ApiHelper.makeAPiCall(strRequestData, ApiHelper.ApiUrl.SYNC_UPLOAD,
                        currentAccessToken, context);
            else if (actionType == DOWNLOAD)
                response = ApiHelper.makeAPiCall(strRequestData, ApiHelper.ApiUrl.SYNC_DOWNLOAD,
                        currentAccessToken, context);
        } catch (Exception e) {
            log.error("sendSynchronizationRequestWithData() - ", e);
        }
        return response;
    }
}
