/*
 * Synchronizes the local encrypted database with a server. A login call yields an access token,
 * the rows queued in SynchronizationQueue are uploaded as one JSON request, and downloaded records
 * are merged into local tables by Source and GlobalTime. startSynchronization runs login, upload,
 * download and logout in that order. uploadSynchronizationRequest stops after the upload, and
 * synchronizeDownloadOnlyTables fetches data without a token. Each run is logged in SyncHistory
 * and SyncHistoryDetail under Constants.SYNC_HISTORY_ID, while the SyncRecordHistory counters feed
 * the next download request. Instance fields carry run state from step to step, and static
 * Constants fields plus posted events tell screens what changed.
 */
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
import com.obbetia.connect.healthmanager.core.util.Utilities;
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
import com.cydezo.authentication.clientManagement.UpdateClientManagementHistory;
import com.cydezo.authentication.loginActivity.UpdateLoginHistory;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.deviceClass.ble.BleApi;
import java.text.ParseException;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE;
import com.obbetia.connect.healthmanager.core.json.ObbetiaDevices;
import com.obbetia.connect.healthmanager.core.json.Devices;
import java.util.Calendar;
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.json.GlucoseMeasurements;
import com.obbetia.connect.healthmanager.core.json.LookUp;
import com.obbetia.connect.healthmanager.core.json.MasterMedication;
import com.obbetia.connect.healthmanager.core.json.Medication;
import com.obbetia.connect.healthmanager.core.json.WeightSettings;
import android.graphics.Bitmap;
import com.obbetia.connect.healthmanager.core.json.AppConfig;
import com.obbetia.connect.healthmanager.core.json.BPInfo;
import com.obbetia.connect.healthmanager.core.json.GlucoseInfo;
import com.obbetia.connect.healthmanager.core.json.LegalInformation;
import com.obbetia.connect.healthmanager.core.json.MeasurementMedicationRef;
import com.obbetia.connect.healthmanager.core.json.ProductOverview;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewDetails;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewImages;
import com.obbetia.connect.healthmanager.core.json.ScaleInfo;
import com.obbetia.connect.healthmanager.core.json.UserProfilePicture;
import com.cydezo.common.utility.helperClass.callbacks.AccessTokenInterface;

/**
 * Instance fields such as lastSyncQueueID, recordCounterMap, currentAccessToken and the completion
 * flags are written during a run and read by later steps of the same run. Two runs that overlap on
 * one instance would therefore share and overwrite them. The run-level history key lives in the
 * static Constants.SYNC_HISTORY_ID, so it is shared even across instances.
 */
public class Synchronization {

    // Start: Interface for the SyncIntervalTime detection
    public interface SyncIntervalTime {
        /**
         * Called by startSynchronization right after a Valid login has stored the token and the
         * sync interval, and before the upload begins. uploadSynchronizationRequest and
         * checkUserAccessToken do not call it.
         */
        public void  onLoginToAPICompleted();
    }
    // End: Interface for the SyncIntervalTime detection


    // Comman Params for the synchronization
    public static final int UPLOAD = 0;
    /**
     * UPLOAD and DOWNLOAD only choose the endpoint in sendSynchronizationRequestWithData. Their
     * values overlap with other groups in this class: UPLOAD equals SYNCHRONIZATION_SUCCESSFUL and
     * DOWNLOAD equals SYNCHRONIZATION_UNSUCCESSFUL. A number therefore only has meaning together
     * with the method that produced or consumes it.
     */
    public static final int DOWNLOAD = 1;
    /**
     * Codes returned by startSynchronization and uploadSynchronizationRequest for the userStatus
     * string in the login reply. Deleted maps to DELETED_USER, InValid to INVALID_USER, Locked to
     * USER_LOKED, PasswordReset to USER_PASSWORD_RESET_SERVERSIDE and DeviceNotVerified to
     * USER_DEVICE_NOT_VERIFIED. Any other non-null string maps to UNKNOWN_ERROR, while Valid leads
     * into the synchronization itself.
     */
    public static final int VALID_USER = 2;
    public static final int INVALID_USER = 3;
    public static final int DELETED_USER = 4;
    public static final int USER_LOKED = 5;
    public static final int UNKNOWN_ERROR = 6;
    /**
     * A run counts as successful when login, the upload (plus the download on the full path) and
     * the logout call all return without an exception. A login reply that cannot be read, or any
     * exception, yields SYNCHRONIZATION_UNSUCCESSFUL instead.
     */
    public static final int SYNCHRONIZATION_SUCCESSFUL = 0;
    public static final int SYNCHRONIZATION_UNSUCCESSFUL = 1;
    public static final String USER_STATUS_NOT_VARIFIED = "NotVerified";
    /**
     * Returned for a PasswordReset status. Its value 7 is also the value of SYNC_VERSION_MATCHED,
     * so callers tell these two apart by the method that returned the code.
     */
    public final static int USER_PASSWORD_RESET_SERVERSIDE=7;
    /**
     * Returned for a DeviceNotVerified status. The value 10 lies outside the 0 to 9 range used by
     * the other codes.
     */
    public final static int USER_DEVICE_NOT_VERIFIED=10;



    //Return code for sync version
    public static final int SYNC_VERSION_MATCHED = 7;
    public static final int SYNC_VERSION_NOT_MATCHED = 8;

    public static final int OTHER_ERROR = 9;
    /**
     * Highest SynchronizationQueue ID read while the upload JSON was built. Rows are read in
     * ascending ID order, so the last one seen is the maximum. Every queue delete after the upload
     * uses ID <= this value, so rows queued after the JSON was built are kept for the next run
     * even when they share a table name.
     */
    private int lastSyncQueueID;
    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private final String TAG = "Synchronization";
    /**
     * Timestamp sent as LastSyncDateForDownlaodTables. It is set by
     * getLastSynchronizationDateForUser on signed-in runs and by synchronizeDownloadOnlyTables on
     * guest or upgrade runs. appendSyncDownloadJsonData overwrites it with a fixed early timestamp
     * while IsFirstTimeSyncRequire is set.
     */
    private String lastSyncronizationDate = null;
    /**
     * These strings serve both as SQLite table names and as TableName values in
     * SynchronizationQueue, SyncHistoryDetail and SyncRecordHistory. Changing one changes which
     * rows the queue deletes, history updates and merges match.
     */
    private String sync_user = "User";
    private String sync_SystemSettings = "Settings";
    private String sync_Devices = "Devices";

    private String sync_GlucoseSettings = "GlucoseSettings";
    private String sync_ASSettings = "ASSettings";
    private String sync_DeviceClassDuration = "DeviceClassDurationSettings";
    /**
     * ScaleMeasurements (plural) is the local table. Queue rows and recordCounterMap use the
     * singular key ScaleMeasurement, and glucose measurements follow the same split between
     * GlucoseMeasurements and GlucoseMeasurement.
     */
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
    /**
     * SyncHistory holds one row per run, identified by Constants.SYNC_HISTORY_ID.
     * SyncHistoryDetail holds per-table upload and download rows linked to it by SyncHistoryId.
     * SyncRecordHistory keeps the per-table last counts that are sent with download requests.
     */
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

    /**
     * Used as the UserProfilePicture table name, as its queue key and as its counter key, so one
     * string links all three.
     */
    private String sync_UserProfilePictureCount = "UserProfilePicture";

    /**
     * Token used for the upload, download and logout calls. It is loaded from the preference
     * AccessToken_<userId> at the start of a run and replaced when the login reply carries a
     * different token.
     */
    private String currentAccessToken = "";
    /**
     * uploadComplete and downloadComplete decide who writes the final SyncHistory status.
     * insertDownloadedRecords writes it only when uploadComplete is already true.
     * updateSyncHistoryForUpload sets downloadComplete itself so the upload-only path can finish
     * without a download.
     */
    private boolean uploadComplete;
    private boolean downloadComplete;
    /**
     * Written by every table block in updateTableSyncHistoryDetail that sees a positive reported
     * count. After that method it holds the result of the last such block, and it selects status 5
     * or 4 for the SyncHistory row.
     */
    private boolean uploadStatus;
    /**
     * Set once the download reply has arrived. insertSyncHistoryForDownload writes it as
     * DownloadStartTime on every table row of that download, so all rows of one download share the
     * same start time.
     */
    private Date downloadStartTime = null;
    private Context context;
    /**
     * Queued record count per table key, filled from the queue before the upload.
     * updateTableSyncHistoryDetail compares it with the counts the server reports to decide which
     * tables were fully accepted.
     */
    private HashMap<String, Integer> recordCounterMap = null;

    /**
     * Secure preference store holding the access token and the sync interval per user, the last
     * guest sync date and the IsFirstTimeSyncRequire flag.
     */
    private SHCSecurePreferences synchronizationPreferences = null;
    /**
     * One helper per data area, each built on the same context in the constructor. The merge code
     * delegates sleep, activity, device class and client management work to them and handles the
     * remaining tables directly with SQL.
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
     * Optional listener set through setSyncIntervalTimeListener; while it is null, no login
     * notification is sent.
     */
    private SyncIntervalTime syncIntervalTime = null;


    /**
     * Receives downloaded login history and device lists; unlike the other helpers, it is built
     * without a context.
     */
    private ClientManagementDataHelper clientManagementDataHelper = null;
    private String sync_ClientManagement = "ClientManagement";

    // For the login history
    private String sync_LoginHistory = "LoginActivity";

    /**
     * Plain private preferences. insertLookUp removes their
     * IsMasterDataSyncCompletedAfterAppUpgradeTo19 key whenever it inserts a new lookup row.
     */
    private SharedPreferences sharedPreferencesAppUpgrade = null;
    /**
     * Set to true when synchronizeDownloadOnlyTables runs with isAppUpgrade. While true,
     * insertDownloadedRecords skips every history write. Nothing in this class sets it back to
     * false, so it lasts for the lifetime of the instance.
     */
    private boolean IsForAppUpgradeTo19 = false;


    /**
     * Builds the data helpers, the secure preference store named Synchronization and the
     * app-upgrade preferences. No network or database work happens here, so an instance is cheap
     * to create before a run.
     */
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

        // The first two arguments are the context and the store name. Values written under this
        // store are read back by later runs, so changing the name or the other arguments would
        // hide the stored tokens and dates.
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
            // Both completion flags start false so that the SyncHistory status is written only
            // after the upload and the download of this run have each finished.
            uploadComplete = false;
            downloadComplete = false;
            // The history row has to exist first. It sets Constants.SYNC_HISTORY_ID, which every
            // later history update and detail row of this run refers to, including
            // updateSyncHistoryUnsuccess on the failure paths.
            insertSyncHistory();
            // Read before the login so the download request can state which changes it needs. The
            // value is the newest StartTime of a run with status 5, or a database default when
            // there is none.
            lastSyncronizationDate = getLastSynchronizationDateForUser();

            // Stored token for the current user, sent with the login request. The login reply
            // either confirms it or supplies a replacement.
            String tmpToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID);
            currentAccessToken = tmpToken;

            // Blocking network call whose reply is expected to be JSON for AccessToken. Gson
            // returns null for a null or empty reply, which leads to the else branch below;
            // malformed JSON throws and ends in the catch block. Both paths mark the run as
            // unsuccessful.
            String response = ApiHelper.makeAPiCall(APIPreperationKt.getJsonDataForLoginToApi(context, currentAccessToken), ApiHelper.ApiUrl.LOGIN_TO_API, context);

            AccessToken accessToken = new Gson().fromJson(response, AccessToken.class);


            // Both the object and its status must be present; otherwise the run is treated as
            // failed without sending anything.
            if (accessToken != null && accessToken.getUserStatus() != null) {

                // Only Valid continues into the synchronization. The other known statuses return
                // their code without updating SyncHistory, so the row created above keeps its
                // starting status.
                if (accessToken.getUserStatus().equals("Valid")) {

                    accessToken.setPdfExportStatisticsDate(context);

                    // The token is persisted only when it changed, so the next run and
                    // checkUserAccessToken start from the latest value the server issued.
                    if (!currentAccessToken.equals(accessToken.getAccessToken())) {
                        synchronizationPreferences.putString("AccessToken_" + Constants.USER_ID, accessToken.getAccessToken());
                        currentAccessToken = accessToken.getAccessToken();
                    }

                    Log.i(TAG, "Successful token received");
                    // The server-chosen interval is stored per user under
                    // SyncIntervalTime_<userId>; checkUserAccessToken writes the same key.
                    synchronizationPreferences.putInt("SyncIntervalTime_" + Constants.USER_ID, accessToken.getSyncIntervalTime());

                    // The listener hears about the login only on the full path, before any data
                    // moves.
                    if (syncIntervalTime != null) {
                        syncIntervalTime.onLoginToAPICompleted();
                    }

                    // The upload runs before the download so local changes reach the server first.
                    // The download request then carries the SyncRecordHistory counters left by the
                    // previous run.
                    uploadSynchronizationData();
                    Log.i(TAG, "Upload Successful");
                    downloadSynchronizationData();
                    Log.i(TAG, "Download Successful");

                    // After both phases, the token used for this run is sent to the logout
                    // endpoint. Its reply is only logged, so a failed logout still ends with a
                    // successful result if it does not throw.
                    String expiredAccessTokenResponse = ApiHelper.makeAPiCall(
                            APIPreperationKt.getJsonDataForLogoutFromApi(currentAccessToken),
                            ApiHelper.ApiUrl.LOGOUT_FROM_API, context);
                    Log.i(TAG, "Expired Access Token Response : " + expiredAccessTokenResponse);

                    return SYNCHRONIZATION_SUCCESSFUL;

                } else if (accessToken.getUserStatus().equals("Deleted")) {
                    // No history update happens on this path or the following status paths, unlike
                    // the unreadable-reply path below.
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
                // A missing token object or a missing status is logged at debug level and recorded
                // in SyncHistory as unsuccessful.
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
            // Any exception from the history, network or merge steps lands here. The run is marked
            // unsuccessful, while rows already written by earlier steps, such as merged data or
            // deleted queue rows, stay as they are.
            Log.e(TAG, "startSynchronization()", e);
            log.error("startSynchronization() - ", e);
            updateSyncHistoryUnsuccess();
            return SYNCHRONIZATION_UNSUCCESSFUL;
        }
    }

    /**
     * Performs the same login and status handling as startSynchronization but stops after the
     * upload. The interval listener is not notified and no download is requested. The final
     * SyncHistory status is written by updateSyncHistoryForUpload, because insertDownloadedRecords
     * does not run on this path.
     */
    public int uploadSynchronizationRequest() {
        Log.i(TAG, TAG + " Start");
        try {
            uploadComplete = false;
            downloadComplete = false;
            // As in the full run, the history row is created first so that
            // Constants.SYNC_HISTORY_ID is valid for the detail rows written during the upload.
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


                    // The same upload as the full path: the queue is cleaned, sent and, where the
                    // server counts match, removed from the queue.
                    uploadSynchronizationData();
                    Log.i(TAG, "Upload Successful");
                    // Required here because no download step follows to write the final status of
                    // the history row.
                    updateSyncHistoryForUpload();


                    // The token is still sent to the logout endpoint after the upload, matching
                    // the end of the full run.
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
     * Finishes an upload-only run. It marks the download as done and writes status 5 when
     * uploadStatus is true, or 4 otherwise. When the upload never completed, for example after a
     * null upload reply, no status is written and the row keeps its starting value.
     */
    private void updateSyncHistoryForUpload() {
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
        // Creates the SyncHistory row of this run with the current time as StartTime and status 1.
        // The row ID returned by insert is kept in the static Constants.SYNC_HISTORY_ID, which all
        // later history writes of the run use as their key. If the insert fails, SQLite returns -1
        // and that value is stored instead.
        String startTime = Constants.getDateFormatting(new Date(),
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("StartTime", startTime);
        values.put("Status", 1);
        Constants.SYNC_HISTORY_ID = (int) database.insert(sync_SyncHistory, null, values);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to get the Last synchronization date for the logged in user
     *
     * @return Last Synchronization date.
     */
    private String getLastSynchronizationDateForUser() {
        // Picks the StartTime of the user's latest row with status 5 by sorting StartTime in
        // descending order with a limit of 1. Sorting the text gives time order because StartTime
        // is written in a year-first pattern with fixed width.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor returnCursor = database.query(sync_SyncHistory,
                new String[]{"StartTime"}, "UserId=? AND Status=?", new String[]{"" + Constants.USER_ID, "5"}, null, null,
                "StartTime DESC", "1");
        returnCursor.moveToFirst();
        String syncStartTime = "";
        // When no completed run exists, or its StartTime is null, DatabaseManager supplies a
        // fallback date, so the method does not return null on that path.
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
        // Counts are taken from the queue before the JSON is built. updateTableSyncHistoryDetail
        // later compares them with the counts the server reports for the same tables.
        recordCounterMap = getTableRecordCountMap();

        // Assumed successful until updateTableSyncHistoryDetail reports a mismatching count.
        uploadStatus = true;
        String uploadResponse = null;
        // Insert synchronization details to Details table
        insertTableSyncHistoryDetail();
        // The first build only checks whether anything is queued. The five clean-up passes below
        // rewrite queue rows in the database, so the JSON is built a second time from the
        // corrected rows before sending.
        String strUploadJSONData = getSynchronizationUploadJSONData();
        if (!TextUtils.isEmpty(strUploadJSONData)) {
            // Each pass quotes one text field that was stored without quotes, in the order
            // Comment, Note, HowOftenTaken, MedicationName and ReasonForTaking. The string
            // argument is passed to each pass but does not change which rows they select.
            removeInvalidCommentData(strUploadJSONData);
            removeInvalidNoteData(strUploadJSONData);
            removeInvalidHowOftenTakenData(strUploadJSONData);
            removeInvalidMedicationNameData(strUploadJSONData);
            removeInvalidReasonForTakingData(strUploadJSONData);
            strUploadJSONData = getSynchronizationUploadJSONData();
            try {
                // Turns each raw line feed into two backslashes followed by n, and each carriage
                // return into two backslashes followed by r. Example: a comment with two lines
                // separated by a line feed is sent with those three characters between the lines.
                // Done after the rebuild so the escaping covers the cleaned rows.
                strUploadJSONData = strUploadJSONData.replace("\n", "\\\\n").replace("\r", "\\\\r");
            } catch (Exception e) {
                log.error(TAG + " uploadSynchronizationData removing \n & \r - error:" + Log.getStackTraceString(e));
            }
            if (!TextUtils.isEmpty(strUploadJSONData)) {
                // A null reply leaves uploadComplete false. The history detail rows then keep
                // their starting status, and the download step does not write the final
                // SyncHistory status.
                uploadResponse = sendSynchronizationRequestWithData(strUploadJSONData, UPLOAD);
                if (uploadResponse != null) {
                    // insert upload response to history details.
                    updateTableSyncHistoryDetail(uploadResponse);
                }
            } else {
                // The cleaned queue turned out empty, which counts as a completed upload with
                // uploadStatus still true.
                uploadComplete = true;
            }
        } else {
            // Nothing was queued, which counts as a completed upload so that the download can
            // write status 5.
            uploadComplete = true;
        }
    }

    /**
     * This method is used to download the updated data from the Server,
     * and inserts the downloaded details to tables of db
     */
    private void downloadSynchronizationData() {
        // The request body holds the per-table counters, the log fields and the client details. It
        // is sent even when nothing was uploaded.
        String strDownloadJSONData = getSynchronizationDownloadJSONData();
        String downloadResponse = sendSynchronizationRequestWithData(strDownloadJSONData, DOWNLOAD);
        // Stamped only after the reply arrives, so the recorded download start is the time when
        // merging begins rather than when the request was sent.
        downloadStartTime = new Date();
        // A null reply skips the merge, leaving downloadComplete false and the SyncHistory status
        // unwritten.
        if (downloadResponse != null) {
            insertDownloadedRecords(downloadResponse);
        }
    }

    /**
     * Download-only path that works without a user token, for guests or after an app upgrade. It
     * sends the counters and the client details to a dedicated endpoint and merges the reply
     * through insertDownloadedRecords. No SyncHistory row is created, and insertDownloadedRecords
     * skips its history writes when Constants.IS_GUEST or the upgrade flag is set.
     */
    public int synchronizeDownloadOnlyTables(Boolean isAppUpgrade) {
        Log.d(TAG, "Guest Synchronization Start");
        log.debug(TAG + " Guest Synchronization Start");

        // The upgrade run uses a fixed constant as its last-sync date and sets the instance-wide
        // flag that suppresses history writes for this and later merges on this instance.
        if (isAppUpgrade) {
            IsForAppUpgradeTo19 = true;
            lastSyncronizationDate = Constants.APP_UPGRADE_DATE_FOR_V19;
        } else {
            // When the stored guest date has length zero, the database default date is sent
            // instead; otherwise the stored date is sent.
            lastSyncronizationDate = synchronizationPreferences
                    .getString("LastSynchronizationDateForGuestUser").length() == 0 ?
                    DatabaseManager
                            .getLastDBSyncDate(TAG, log) : synchronizationPreferences
                    .getString("LastSynchronizationDateForGuestUser");
        }

        Log.d(TAG, "Guest Last Synchronization Date :: " + lastSyncronizationDate);
        log.debug(TAG + "  Guest Last Synchronization Date :: " + lastSyncronizationDate);

        // Preset to true so insertDownloadedRecords reaches its completion branch and posts the
        // update events even though no upload happens on this path.
        uploadComplete = true;
        uploadStatus = true;

        try {
            // The counter string goes straight into appendSyncDownloadJsonData with no log fields,
            // so this request carries the counters, the platform and version fields and the device
            // info only.
            String response = ApiHelper.makeAPiCall(appendSyncDownloadJsonData(getDownloadRecordCounter(), null), ApiHelper.ApiUrl.SYNC_DOWNLOAD_ONLY_TABLES, context);
            // The merge runs inside the try block, so an exception in any merge step returns
            // SYNCHRONIZATION_UNSUCCESSFUL and keeps the previous guest date.
            insertDownloadedRecords(response);
            Log.d(TAG, "Guest Synchronization Completed");
            log.debug(TAG + " Guest Synchronization Completed");
            String currentDate = Constants.getDateFormatting(new Date(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);

            // The new guest date is stored only after the merge returned, so a failed run retries
            // from the previous date next time.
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
        // Starts from a map in which every synchronized key is 0 and overwrites the keys present
        // in the queue. Example: three queued Medication rows and one User row give Medication=3,
        // User=1 and 0 for every other seeded key. Table names found in the queue but not seeded
        // are added as extra keys.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        HashMap<String, Integer> recordCountMap = initializeRecordMap();
        // Groups the current user's queue rows by TableName. The count column is read back under
        // its expression text count(TableName), so that text must match the select list exactly.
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
        // Seeding every key matters because insertTableSyncHistoryDetail and
        // updateTableSyncHistoryDetail call get() on this map and unbox the result. A key missing
        // from the map would throw a NullPointerException there.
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
        // The scale and glucose queue keys are singular, unlike their table names, because they
        // must equal the TableName stored in queue rows.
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
        // PdfExportStatistics, LoginActivity and ClientManagement are seeded too, so their
        // reported upload counts can be compared even when nothing of theirs was queued.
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
        // Any actionType other than UPLOAD or DOWNLOAD leaves the response null. Exceptions are
        // logged and also give null, which both callers treat as no reply.
        String response = null;

        try {
            // Both endpoints receive the current token together with the request body.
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


    /**
     * Completes a download request body. jsonData must be an opened JSON object that ends in { or
     * in a trailing comma, as getDownloadRecordCounter produces, because SourcePlateform is
     * appended without a leading comma. jsonLogData, when given, must start with a comma. The
     * closing brace is added together with DeviceInfo.
     */
    private String appendSyncDownloadJsonData(String jsonData, String jsonLogData) {
        // Read before any field is appended, because its first element forms part of
        // CurrentPlateformVersions.
        String[] currentPlatformVersions = getLastReleaseVersion();

        // While IsFirstTimeSyncRequire is set, the last-sync date is forced to a fixed early
        // timestamp. insertDownloadedRecords clears the flag after a reply has been merged, so
        // later requests use the normal date again.
        if (synchronizationPreferences.getBoolean("IsFirstTimeSyncRequire", false)) {
            lastSyncronizationDate = "1990-01-01T00:00:00.000";
            log.info(TAG + " appendSyncDownloadJsonData - IsFirstTimeSyncRequire, Last Synchronization Date :: " + lastSyncronizationDate);
        }

        jsonData = jsonData + "\"SourcePlateform\":\"Android\"";
        jsonData = jsonData + ",\"LastSyncDateForDownlaodTables\":\"" + lastSyncronizationDate + "\"";
        // Example: an OriginalVersion value v from ReleaseVersionMasterTable is sent as ANv.
        // Without a matching row, only AN is sent, because the default first element is empty.
        jsonData = jsonData + ",\"CurrentPlateformVersions\":\"AN" + currentPlatformVersions[0] + "\"";
        // Joins the app type-and-version constant with the device ID constant without a separator.
        jsonData = jsonData + ",\"SourcePrefix\":\"" + Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "\"";
        jsonData = jsonData + ",\"VersionNumber\":\"" + Constants.APP_VERSION_Nr + "\"";
        // ImageDownloadSource is sent with a fixed value on every download request, whatever
        // platform is running.
        jsonData = jsonData + ",\"ImageDownloadSource\":\"IPhone\"";
        if (!TextUtils.isEmpty(jsonLogData)) {
            jsonData = jsonData + jsonLogData;
        }
        // DeviceInfo comes last because its string also closes the JSON object.
        jsonData = jsonData + ",\"DeviceInfo\":\"" + Utilities.getDeviceInfo(context) + "\"}";

        return jsonData;
    }

    private String getSynchronizationDownloadJSONData() {
        // Starts the body with the opened counter object, so the log fields below must begin with
        // a comma.
        String jsonData = getDownloadRecordCounter();

        // The log fields are FinalIdentifier, IsAutomaticSync sent as 1 or 0 from
        // Constants.BACKGROUND_SYNC, the formatted client time and the stored uncaught-exception
        // log. They are placed between the counters and the common fields.
        String jsonLogData = ",\"FinalIdentifier\":\"" + Constants.FINAL_IDENTIFIER + "\"" + ",\"IsAutomaticSync\":" + (Constants.BACKGROUND_SYNC ? 1 : 0) + ",\"ClientDateTime\":\"" + getClientDateTime() + "\"" + ",\"exception_log\":\"" + Utilities.getUncaughtExceptionLog(context) + "\"";

        jsonData = appendSyncDownloadJsonData(jsonData, jsonLogData);

        return jsonData;
    }

    /**
     * Builds an opened JSON object with one entry per SyncRecordHistory row of the user, each
     * followed by a comma, for appendSyncDownloadJsonData to complete. Example: a Medication row
     * with LastsyncHistoryID 42 adds "MedicationLastCount": 42 and a comma. With no rows, the
     * result is just {.
     */
    private String getDownloadRecordCounter() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] columns = {"TableName", "LastsyncHistoryID"};
        String whereClause = "UserId=" + Constants.USER_ID;
        Cursor cursorCounters = db.query(sync_SyncRecordHistory, columns, whereClause, null, null, null, null);
        String strRecordCounter = "{";

        // The cursor is checked for null before use, yet it is closed below without that check.
        if(cursorCounters !=null && cursorCounters.getCount()> 0){

            while (cursorCounters.moveToNext()) {
                // Three tables use server-side key names instead of TableName plus LastCount:
                // UserProfilePicture becomes UserProfilePicLastCount, LoginActivity becomes
                // UserDeviceLoginHistoryLastCount and ClientManagement becomes DeviceLastCount.
                // These match the getters that insertSyncRecordHistory reads back.
                if (cursorCounters.getString(cursorCounters.getColumnIndex(columns[0])).equals("UserProfilePicture"))
                    strRecordCounter += "\"UserProfilePicLastCount\": " + cursorCounters.getString(cursorCounters.getColumnIndex(columns[1])) + ",";
                else if (cursorCounters.getString(cursorCounters.getColumnIndex(columns[0])).equals("LoginActivity"))
                    strRecordCounter += "\"UserDeviceLoginHistoryLastCount\": " + cursorCounters.getString(cursorCounters.getColumnIndex(columns[1])) + ",";
                else if (cursorCounters.getString(cursorCounters.getColumnIndex(columns[0])).equals("ClientManagement"))
                    strRecordCounter += "\"DeviceLastCount\": " + cursorCounters.getString(cursorCounters.getColumnIndex(columns[1])) + ",";
                else
                    strRecordCounter += "\"" + cursorCounters.getString(cursorCounters.getColumnIndex(columns[0])) + "LastCount\": " + cursorCounters.getString(cursorCounters.getColumnIndex(columns[1])) + ",";
            }
        }
        cursorCounters.close();

        DatabaseManager.getInstance().closeDatabase();
        return strRecordCounter;
    }

    /**
     * Returns an empty string when the user's queue is empty or building fails. Otherwise it
     * returns a JSON object with jsonDataRecordsList, FinalIdentifier, SourcePlateform and
     * DestinationPlateform. As a side effect, lastSyncQueueID ends at the highest ID included.
     */
    private String getSynchronizationUploadJSONData() {

        String strUploadJson = "";
        Cursor cursorQueue = null;
        SQLiteDatabase db = null;

        try {

            db = DatabaseManager.getInstance().openDatabase();
            // Ascending ID order keeps the records in the order they were queued and makes
            // lastSyncQueueID end at the highest ID sent.
            String selectQuery = "select * from SynchronizationQueue where UserId =" + Constants.USER_ID + " ORDER BY ID ASC";
            cursorQueue = db.rawQuery(selectQuery, null);
            String transactionJsonList = "[";

            if (cursorQueue != null && cursorQueue.getCount() != 0) {
                while (cursorQueue.moveToNext()) {
                    // The ID is read as an int and kept as a long, then cast back to int for
                    // lastSyncQueueID.
                    long dataID = cursorQueue.getInt(cursorQueue.getColumnIndex("ID"));

                    lastSyncQueueID = (int) dataID;
                    String syncDataList = getSyncDataList(cursorQueue);
                    transactionJsonList = transactionJsonList + syncDataList + ",";
                }
                // Drops the trailing comma that the loop leaves after the last record.
                transactionJsonList = transactionJsonList.substring(0, transactionJsonList.length() - 1);
                cursorQueue.close();
            }

            transactionJsonList = transactionJsonList + "]";
            // Example: an empty queue gives exactly [] with length 2, which means nothing to
            // upload and returns an empty string. One record gives [{...}] and the build
            // continues.
            if (transactionJsonList.length() == 2) {
                return "";
            }


            strUploadJson = "{\"jsonDataRecordsList\":";
            strUploadJson = strUploadJson + transactionJsonList;
            strUploadJson = strUploadJson + ",\"FinalIdentifier\":\"" + Constants.FINAL_IDENTIFIER + "\"";
            strUploadJson = strUploadJson + ",\"SourcePlateform\":\"Android\"";
            strUploadJson = strUploadJson + ",\"DestinationPlateform\":\"Cloud\"}";

        } catch (Exception e) {
            log.error(TAG + " getSynchronizationUploadJSONData error:" + e.getMessage(), e);
        } finally {
            // The cursor is closed and the database released on both the normal path and the
            // exception path.
            if (cursorQueue != null && !cursorQueue.isClosed()) {
                cursorQueue.close();
            }
            if (db != null) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return strUploadJson;
    }

    /**
     * Wraps one queue row as an object with TableName and RecordData. RecordData is placed between
     * quotes exactly as stored, so it must already be escaped for use inside a JSON string; the
     * clean-up passes likewise search it for backslash-escaped quotes.
     */
    private String getSyncDataList(Cursor cursorQueue) {

        String jsonData = "{\"TableName\":\"" + cursorQueue.getString(cursorQueue.getColumnIndex("TableName")) + "\",";

        jsonData = jsonData + "\"RecordData\":\"" + cursorQueue.getString(cursorQueue.getColumnIndex("RecordData")) + "\"";

        jsonData = jsonData + "}";

        return jsonData;
    }

    /**
     * Creates one SyncHistoryDetail row per table that has queued records. Each row holds the
     * run's SyncHistoryId, the upload start time, status 1 and the queued count.
     * updateTableSyncHistoryDetail later finds these rows by SyncHistoryId and TableName, so the
     * TableName written here must match the name used there. Tables with zero queued records get
     * no row.
     */
    private void insertTableSyncHistoryDetail() {
        ContentValues contentValues;
        // get() unboxes the Integer; the key exists because initializeRecordMap seeds it.
        if(recordCounterMap.get("User") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "User");
            contentValues.put("UploadedRecords", recordCounterMap.get("User"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("UserDevices") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "UserDevices");
            contentValues.put("UploadedRecords", recordCounterMap.get("UserDevices"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("Measurements") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "Measurements");
            contentValues.put("UploadedRecords", recordCounterMap.get("Measurements"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("Medication") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "Medication");
            contentValues.put("UploadedRecords", recordCounterMap.get("Medication"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("MeasurementMedicationRef") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "MeasurementMedicationRef");
            contentValues.put("UploadedRecords", recordCounterMap.get("MeasurementMedicationRef"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        // The queue key is singular, but the history row is named GlucoseMeasurements, the name
        // updateTableSyncHistoryDetail uses when it updates this row.
        if(recordCounterMap.get("GlucoseMeasurement") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "GlucoseMeasurements");
            contentValues.put("UploadedRecords", recordCounterMap.get("GlucoseMeasurement"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("GlucoseSettings") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "GlucoseSettings");
            contentValues.put("UploadedRecords", recordCounterMap.get("GlucoseSettings"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("ASSettings") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "ASSettings");
            contentValues.put("UploadedRecords", recordCounterMap.get("ASSettings"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("DeviceClassDurationSettings") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "DeviceClassDurationSettings");
            contentValues.put("UploadedRecords", recordCounterMap.get("DeviceClassDurationSettings"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("Settings") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "Settings");
            contentValues.put("UploadedRecords", recordCounterMap.get("Settings"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        // Same split for scale data: the count comes from the singular key and the row is named
        // ScaleMeasurements.
        if(recordCounterMap.get("ScaleMeasurement") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "ScaleMeasurements");
            contentValues.put("UploadedRecords", recordCounterMap.get("ScaleMeasurement"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("DeviceClientDetails") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "DeviceClientDetails");
            contentValues.put("UploadedRecords", recordCounterMap.get("DeviceClientDetails"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("DeviceClientRelationship") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "DeviceClientRelationship");
            contentValues.put("UploadedRecords", recordCounterMap.get("DeviceClientRelationship"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        // insertSyncHistoryDetail writes into SyncHistoryDetail whatever its second argument is,
        // so these rows land in the same table as the others.
        if(recordCounterMap.get(sync_SleepMaster) > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", sync_SleepMaster);
            contentValues.put("UploadedRecords", recordCounterMap.get(sync_SleepMaster));
            insertSyncHistoryDetail(contentValues, sync_SleepMaster);
        }

        if(recordCounterMap.get(sync_SleepDetails) > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", sync_SleepDetails);
            contentValues.put("UploadedRecords", recordCounterMap.get(sync_SleepDetails));
            insertSyncHistoryDetail(contentValues, sync_SleepDetails);
        }

        if(recordCounterMap.get(sync_ASMeasurements) > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", sync_ASMeasurements);
            contentValues.put("UploadedRecords", recordCounterMap.get(sync_ASMeasurements));
            insertSyncHistoryDetail(contentValues, sync_ASMeasurements);
        }

        if(recordCounterMap.get(sync_ASMeasurementDetails) > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", sync_ASMeasurementDetails);
            contentValues.put("UploadedRecords", recordCounterMap.get(sync_ASMeasurementDetails));
            insertSyncHistoryDetail(contentValues, sync_ASMeasurementDetails);
        }

        // The PdfExportStatistics row is created here so the success or failure reported by the
        // server can be recorded against it.
        if(recordCounterMap.get("PdfExportStatistics") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "PdfExportStatistics");
            contentValues.put("UploadedRecords", recordCounterMap.get("PdfExportStatistics"));
            insertSyncHistoryDetail(contentValues, "PdfExportStatistics");
        }

        // The profile picture count uses the same string as its queue key, so the lookup and the
        // row name match.
        if(recordCounterMap.get("UserProfilePicture") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "UserProfilePicture");
            contentValues.put("UploadedRecords", recordCounterMap.get("UserProfilePicture"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get(sync_ClientManagement) > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", sync_ClientManagement);
            contentValues.put("UploadedRecords", recordCounterMap.get(sync_ClientManagement));
            insertSyncHistoryDetail(contentValues, sync_ClientManagement);
        }
    }


    /**
     * Records, per table, the upload result reported by the server: fully uploaded tables are
     * cleared from the sync queue and marked as synced in the sync history, others are flagged
     * for a restart.
     */
    private void updateTableSyncHistoryDetail(String responseStr) {
        // One timestamp is taken up front, so every detail row updated from this reply gets the
        // same UploadEndTime.
        Date currentTime = new Date();
        String dateTime = Constants.getDateFormatting(currentTime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
        ArrayList<String> errorTables = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The upload reply is parsed into per-table counts. A table whose reported count is not
        // above zero skips its block entirely, leaving its queue rows and its detail row
        // unchanged.
        UploadDataCounts countData = new Gson().fromJson(responseStr, UploadDataCounts.class);
        // Local names for the two detail statuses written here: 4 when a table has to be sent
        // again, 5 when its upload is settled.
        int uploadStatusRestart = 4;
        int uploadStatusSync = 5;
        // Example of the pattern repeated for each table: with 4 User rows queued, a reported
        // count of 4 deletes those queue rows and marks the detail row 5. A count of 3 keeps all 4
        // rows queued for the next run, marks the row 4 and records User in errorTables.
        if (countData.getUserLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getUserLastCount() == recordCounterMap.get("User")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "User");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                // The ID bound protects rows that were queued after the upload JSON was built,
                // even though they share the table name.
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_user, lastSyncQueueID + ""});
                // Each block overwrites uploadStatus, so its value after this method is that of
                // the last table whose reported count was positive.
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "User");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("User");
                uploadStatus = false;
            }
            // The detail row is found by this run's SyncHistoryId and the table name; with no such
            // row, the update changes nothing.
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "User"});
        }

        if (countData.getUserDevicesLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getUserDevicesLastCount() == recordCounterMap.get("UserDevices")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "UserDevices");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_UserDevices, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "UserDevices");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("UserDevices");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "UserDevices"});
        }

        if (countData.getSettingsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getSettingsLastCount() == recordCounterMap.get("Settings")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Settings");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SystemSettings, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Settings");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("Settings");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Settings"});
        }

        if (countData.getASSettingsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getASSettingsLastCount() == recordCounterMap.get("ASSettings")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "ASSettings");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASSettings, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "ASSettings");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("ASSettings");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "ASSettings"});
        }

        if (countData.getGlucoseSettingsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getGlucoseSettingsLastCount() == recordCounterMap.get("GlucoseSettings")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "GlucoseSettings");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_GlucoseSettings, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "GlucoseSettings");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("GlucoseSettings");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "GlucoseSettings"});
        }
        if (countData.getDeviceClassDurationSettingsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getDeviceClassDurationSettingsLastCount() == recordCounterMap.get("DeviceClassDurationSettings")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClassDurationSettings");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClassDuration, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClassDurationSettings");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("DeviceClassDurationSettings");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClassDurationSettings"});
        }

        if (countData.getWeightSettingsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getWeightSettingsLastCount() == recordCounterMap.get("WeightSettings")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "WeightSettings");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_WeightSettings, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "WeightSettings");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("WeightSettings");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "WeightSettings"});
        }

        // Queue rows carry the singular key ScaleMeasurement, while the detail row is named
        // ScaleMeasurements, as written by insertTableSyncHistoryDetail.
        if (countData.getScaleMeasurementLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getScaleMeasurementLastCount() == recordCounterMap.get("ScaleMeasurement")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "ScaleMeasurements");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                // The delete uses the singular queue key rather than the plural table field.
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "ScaleMeasurement", lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "ScaleMeasurements");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("ScaleMeasurements");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "ScaleMeasurements"});
        }

        // Glucose follows the scale split: the singular key for the counter and the queue, the
        // plural name for the history row.
        if (countData.getGlucoseMeasurementLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getGlucoseMeasurementLastCount() == recordCounterMap.get("GlucoseMeasurement")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "GlucoseMeasurements");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "GlucoseMeasurement", lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "GlucoseMeasurements");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("GlucoseMeasurements");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "GlucoseMeasurements"});
        }

        if (countData.getMeasurementsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getMeasurementsLastCount() == recordCounterMap.get("Measurements")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Measurements");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "Measurements", lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Measurements");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("Measurements");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Measurements"});
        }
        if (countData.getMedicationLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getMedicationLastCount() == recordCounterMap.get("Medication")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Medication");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_Medication, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Medication");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("Medication");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Medication"});
        }
        if (countData.getMeasurementMedicationRefLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getMeasurementMedicationRefLastCount() == recordCounterMap.get("MeasurementMedicationRef")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "MeasurementMedicationRef");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_MeasurementMedicationRef, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "MeasurementMedicationRef");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("MeasurementMedicationRef");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "MeasurementMedicationRef"});
        }

        if (countData.getDeviceClienDetailsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getDeviceClienDetailsLastCount() == recordCounterMap.get("DeviceClientDetails")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClientDetails");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClientDetails, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClientDetails");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("DeviceClientDetails");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClientDetails"});
        }

        if (countData.getDeviceClienRelationShipLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getDeviceClienRelationShipLastCount() == recordCounterMap.get("DeviceClientRelationship")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClientRelationship");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClientRelationship, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClientRelationship");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("DeviceClientRelationship");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClientRelationship"});
        }

        if (countData.getASMeasurementDetailLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getASMeasurementDetailLastCount() == recordCounterMap.get("ASMeasurementDetails")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_ASMeasurementDetails);
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASMeasurementDetails, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_ASMeasurementDetails);
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add(sync_ASMeasurementDetails);
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_ASMeasurementDetails});
        }

        if (countData.getASMeasurementLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getASMeasurementLastCount() == recordCounterMap.get("ASMeasurements")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_ASMeasurements);
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASMeasurements, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_ASMeasurements);
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add(sync_ASMeasurements);
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_ASMeasurements});
        }

        if (countData.getSleepDetailsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getSleepDetailsLastCount() == recordCounterMap.get("SleepDetails")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_SleepDetails);
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SleepDetails, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_SleepDetails);
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add(sync_SleepDetails);
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_SleepDetails});
        }

        if (countData.getSleepMasterLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getSleepMasterLastCount() == recordCounterMap.get("SleepMaster")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_SleepMaster);
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SleepMaster, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_SleepMaster);
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add(sync_SleepMaster);
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_SleepMaster});
        }


        // This block puts the shared fields into the values first and then adds only the status,
        // which gives the same result as the other blocks.
        if (countData.getPdfExportStatisticsLastCount() > 0) {
            ContentValues contentValue = new ContentValues();
            contentValue.put("TableName", "PdfExportStatistics");
            contentValue.put("UploadEndTime", dateTime);
            if (countData.getPdfExportStatisticsLastCount() == recordCounterMap.get("PdfExportStatistics")) {
                contentValue.put("UploadStatus", uploadStatusSync);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "PdfExportStatistics", lastSyncQueueID + ""});
                uploadStatus = true;
                // On success, besides clearing the queue rows, every PdfExportStatistics row has
                // TotalCount reset to 0 and GlobalTime refreshed, because the update below has no
                // where clause.
                ContentValues cv = new ContentValues();
                cv.put("TotalCount", 0);
                cv.put("GlobalTime", Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true));
                int res = db.update("PdfExportStatistics", cv, null, null);
                log.info(TAG + " PdfExportStatisticsLastCount - set TotalCount to 0 for all synced measurement, updated row count:" + res);

            } else {
                contentValue.put("UploadStatus", uploadStatusRestart);
                errorTables.add("PdfExportStatistics");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?",
                    new String[]{Constants.SYNC_HISTORY_ID + "", "PdfExportStatistics"});

        }
        /*update uuid list*/
        if (countData.getCloudUUIDList() != null && countData.getCloudUUIDList().size() > 0) {
            // The server can return new UUIDs that replace old ones after a client details upload.
            // The helper updates the stored rows with the list.
            Log.d(TAG, "CloudUUIDList found :: " + countData.getCloudUUIDList().size());
            deviceDataHelper.updateDeviceClientDetailsForUUID(countData.getCloudUUIDList());
            // When a current device user is loaded in Constants, each old and new pair is copied
            // into it. With several pairs, the last pair wins.
            if(Constants.currentBF800User != null) {
                for (CloudUUID cloudUUID : countData.getCloudUUIDList()
                ) {
                    //Allocating values to global
                    Constants.currentBF800User.setUuid(cloudUUID.getNewUUID());
                    Constants.currentBF800User.setOldUuid(cloudUUID.getOldUUID());
                }
            }
        }

            // The same exact-count rule applies to profile pictures, keyed by UserProfilePicture
            // in the queue, the map and the history row.
            if (countData.getUserProfilePicLastCount() > 0) {
                ContentValues contentValue;
                if (countData.getUserProfilePicLastCount() == recordCounterMap.get("UserProfilePicture")) {
                    contentValue = new ContentValues();
                    contentValue.put("TableName", "UserProfilePicture");
                    contentValue.put("UploadStatus", uploadStatusSync);
                    contentValue.put("UploadEndTime", dateTime);
                    db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_UserProfilePictureCount, lastSyncQueueID + ""});
                    uploadStatus = true;
                } else {
                    contentValue = new ContentValues();
                    contentValue.put("TableName", "UserProfilePicture");
                    contentValue.put("UploadStatus", uploadStatusRestart);
                    contentValue.put("UploadEndTime", dateTime);
                    errorTables.add("UserProfilePicture");
                    uploadStatus = false;
                }
                db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "UserProfilePicture"});
            }


            // The key LoginActivity matches the queue TableName, the recordCounterMap key and the
            // SyncRecordHistory name used for the login history counter.
            if (countData.getUserDeviceLoginHistoryLastCount() > 0) {
                ContentValues contentValue = new ContentValues();
                contentValue.put("TableName", "LoginActivity");
                contentValue.put("UploadEndTime", dateTime);
                if (countData.getUserDeviceLoginHistoryLastCount() == recordCounterMap.get("LoginActivity")) {
                    contentValue.put("UploadStatus", uploadStatusSync);
                    db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "LoginActivity", lastSyncQueueID + ""});
                    uploadStatus = true;
                } else {
                    contentValue.put("UploadStatus", uploadStatusRestart);
                    errorTables.add("LoginActivity");
                    uploadStatus = false;
                }
                db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?",
                        new String[]{Constants.SYNC_HISTORY_ID + "", "LoginActivity"});

            }



            // ClientManagement is reported by the server as DeviceLastCount, the same key
            // getDownloadRecordCounter uses for this table.
            if (countData.getDeviceLastCount() > 0) {
                ContentValues contentValue = new ContentValues();
                contentValue.put("TableName", "ClientManagement");
                contentValue.put("UploadEndTime", dateTime);
                if (countData.getDeviceLastCount() == recordCounterMap.get("ClientManagement")) {
                    contentValue.put("UploadStatus", uploadStatusSync);
                    db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "ClientManagement", lastSyncQueueID + ""});
                    uploadStatus = true;
                } else {
                    contentValue.put("UploadStatus", uploadStatusRestart);
                    errorTables.add("ClientManagement");
                    uploadStatus = false;
                }
                // The target table here is sync_SyncHistoryDetail, with the same SyncHistoryId and
                // TableName filter as the other blocks.
                db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?",
                        new String[]{Constants.SYNC_HISTORY_ID + "", "ClientManagement"});

            }
        // Set even when some tables mismatched; uploadStatus carries the success or failure into
        // the final SyncHistory status.
        uploadComplete = true;
        DatabaseManager.getInstance().closeDatabase();
    }


	/**
	 * Merges one download reply into the local tables section by section, each section guarded by
	 * a null or empty check. Per-table history rows are written only on signed-in, non-upgrade
	 * runs. Afterwards it reloads device configurations into Constants, marks the download
	 * complete, writes the SyncHistory status and posts events when the upload also completed, and
	 * finally clears IsFirstTimeSyncRequire.
	 */
	private void insertDownloadedRecords(String downloadData) {

		// Collects which data areas changed. It is posted once at the end, and only when the
		// upload also completed.
		OverviewDataUpdateEvent updateInfoDataFromSync = new OverviewDataUpdateEvent();

		Gson gson = new Gson();
		// Gson returns null for a null or empty reply, which takes the else branch and only logs.
		// Malformed JSON throws out of this method to the caller's catch block.
		SynchronizationResponse response = gson.fromJson(downloadData,
				SynchronizationResponse.class);

		if (response != null) {
			if (response.getUserDetails() != null) {
				try {
					// Only the first user entry is merged, but the history row records the size of
					// the whole list.
					insertUserDetails(response.getUserDetails().get(0));
					// The same guard recurs below. Guest and app-upgrade runs still merge data but
					// write no SyncHistoryDetail rows, since those runs created no SyncHistory row
					// of their own.
					if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
						insertSyncHistoryForDownload("User", response.getUserDetails().size());
					}
				} catch (ParseException pe) {
					Log.e(TAG, "insertDownloadedRecords()", pe);
					log.error("insertDownloadedRecords() - ", pe);
				}
			}

			// Profile picture errors are caught here, so a failure skips only this section's
			// history row and the later sections still run.
			if (response.getUserProfilePicture() != null) {
				try {
					insertUserProfilePicture(response.getUserProfilePicture());
					if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
						insertSyncHistoryForDownload("UserProfilePicture", response.getUserProfilePicture().size());
					}
				} catch (Exception exception) {
					log.error(TAG + "getUserProfilePicture() - " + exception.getMessage());
				}
			}

			// No try block surrounds this section, so an exception from the settings merge leaves
			// this method and skips all later sections.
			if (response.getSettings() != null) {

				// Only the first settings entry is merged. A screen refresh event is posted at
				// once, unlike the data events that wait for the end of the merge.
				insertSettings(response.getSettings().get(0));
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("Settings", response.getSettings().size());
				}
				updateInfoDataFromSync.setSettingsUpdated(true);
				BleApi.getNotificationInstance().post(new UpdateOtherScreenEvent());

			}

			// Devices and the device client tables are merged before the measurements.
			if (response.getDevices() != null && response.getDevices().size() > 0) {
				insertDevices(response.getDevices());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("Devices", response.getDevices().size());
				}
			}

			if (response.getObbetiaDevices() != null && response.getObbetiaDevices().size() > 0) {
				insertObbetiaDevices(response.getObbetiaDevices());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload(sync_ObbetiaDevices, response.getObbetiaDevices().size());
				}
			}

			// Relationships are merged before client details so
			// getDeviceClientDetailsContentValues can resolve each detail's relationship ID from
			// its Source.
			if (response.getDeviceClientRelationship() != null && response.getDeviceClientRelationship().size() > 0) {
				insertDeviceClientRelationship(response.getDeviceClientRelationship());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload(sync_DeviceClientRelationship,
							response.getDeviceClientRelationship().size());
				}
			}

			if (response.getDeviceClientDetails() != null && response.getDeviceClientDetails().size() > 0) {
				insertDeviceClientDetails(response.getDeviceClientDetails());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload(sync_DeviceClientDetails,	response.getDeviceClientDetails().size());
				}
			}

			// The glucose settings merge also updates the target ranges in Constants, which the
			// later glucose measurement merge and averages rely on.
			if (response.getGlucoseSettings() != null
					&& response.getGlucoseSettings().size() > 0) {
				insertGlucoseSetting(response.getGlucoseSettings());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("GlucoseSettings", response.getGlucoseSettings().size());
				}
				updateInfoDataFromSync.setGlucoseSettingsUpdated(true);
			}

			if (response.getAsSettings() != null
					&& response.getAsSettings().size() > 0) {
				// The server entry is copied into a fresh object and compared with the in-memory
				// settings in Constants, not with the ASSettings table.
				updateActivitySensorSettingsFromJSONData(parseActivitySensorSettingsFromJSONData(response
								.getAsSettings().get(0)));
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ASSettings", response.getAsSettings().size());
				}
			}

			if (response.getDeviceClassDurationSettings() != null
					&& response.getDeviceClassDurationSettings().size() > 0) {
				insertDeviceClassDuration(response
						.getDeviceClassDurationSettings());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("DeviceClassDurationSettings", response
							.getDeviceClassDurationSettings().size());
				}
			}

			// Each measurement section sets Constants flags that the completion block and the
			// screens read to refresh tables, graphs and gauges.
			if (response.getScaleMeasurement() != null
					&& response.getScaleMeasurement().size() > 0) {
				insertScaleMeasurement(response.getScaleMeasurement());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ScaleMeasurement", response.getScaleMeasurement().size());
				}
				Constants.isGewichtGraphNeedToUpdate = true;
				Constants.isGewichtRecordAddedOrUpdated = true;
				Constants.isScaleLandscapeGraphNeedToUpdate = true;
				Constants.UPDATE_GEWICHT_GUAGE = true;
				updateInfoDataFromSync.setScaleDataUpdated(true);
			}

			// Blood pressure rows need the duration settings merged above, because
			// insertBPMeasurementDetails resolves a duration ID by its text.
			if (response.getBpMeasurement() != null
					&& response.getBpMeasurement().size() > 0) {
				insertMeasurements(response.getBpMeasurement());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("Measurements", response.getBpMeasurement().size());
				}
				Constants.isBlutDruckGraphNeedToUpdate = true;
				Constants.isBlutDruckRecordAddedOrUpdated = true;
				Constants.isBPLandscapeGraphNeedToUpdate = true;
				Constants.UPDATE_BLUTDRUCK_GUAGE = true;
				updateInfoDataFromSync.setBloodPressureDataUpdated(true);
			}

			// Averages are recomputed for the current user only after the new glucose rows are
			// stored.
			if (response.getGlucoseMeasurement() != null
					&& response.getGlucoseMeasurement().size() > 0) {
				insertGlucoseMeasurement(response.getGlucoseMeasurement());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("GlucoseMeasurement", response.getGlucoseMeasurement().size());
				}
				//after sync, recalculate the averages
				glucoseDataHelper.reCalculateAverages(Constants.USER_ID);
				Constants.isGlucoseGraphNeedToUpdate = true;
				Constants.isGlucoseRecordAddedOrUpdated = true;
				Constants.isGlucoseLandscapeGraphNeedToUpdate = true;
				Constants.UPDATE_GLUCOSE_GUAGE = true;
				updateInfoDataFromSync.setGlucoseDataUpdated(true);
			}

			// Medications come before the measurement-medication links so the links can find
			// medication rows from this same reply.
			if (response.getMedication() != null && response.getMedication().size() > 0) {
				insertMedications(response.getMedication());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("Medication", response.getMedication().size());
				}
				Constants.isMedicationRecordAddedOrUpdated = true;
			}

			// Master medication rows get no history entry, on any kind of run.
			if (response.getMedicationsMaster() != null && response.getMedicationsMaster().size() > 0) {
				insertMasterMedication(response.getMedicationsMaster());
			}

			if (response.getWeightSettings() != null && response.getWeightSettings().size() > 0) {
				insertWeightSetting(response.getWeightSettings());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("WeightSettings", response.getWeightSettings().size());
				}
			}

			// Lookup rows get no history entry. Inserting a new lookup row also clears the
			// app-upgrade completion preference.
			if (response.getLookUp() != null && response.getLookUp().size() > 0) {
				insertLookUp(response.getLookUp());
			}

			// Product overview rows are upserted; their detail rows are only updated when they
			// already exist.
			if (response.getProductOverview() != null && response.getProductOverview().size() > 0) {
				insertProductOverview(response.getProductOverview());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ProductOverview", response.getProductOverview().size());
				}
			}

			if (response.getProductOverviewDetails() != null && response.getProductOverviewDetails().size() > 0) {
				insertProductOverviewDetails(response.getProductOverviewDetails());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ProductOverviewDetails", response.getProductOverviewDetails().size());
				}
			}

			// The info and legal tables use server IDs as keys and take no GlobalTime comparison,
			// so the server copy replaces the stored one.
			if (response.getBpInfo() != null && response.getBpInfo().size() > 0) {
				insertBPInfo(response.getBpInfo());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("BPInfo", response.getBpInfo().size());
				}
			}

			if (response.getGlucoseInfo() != null && response.getGlucoseInfo().size() > 0) {
				insertGlucoseInfo(response.getGlucoseInfo());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("GlucoseInfo", response.getGlucoseInfo().size());
				}
			}

			if (response.getScaleInfo() != null && response.getScaleInfo().size() > 0) {
				insertScaleInfo(response.getScaleInfo());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ScaleInfo", response.getScaleInfo().size());
				}
			}

			if (response.getLegalInformation() != null && response.getLegalInformation().size() > 0) {
				insertLegalInformationList(response.getLegalInformation());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("LegalInformation", response.getLegalInformation().size());
				}
			}

			// App configuration entries are keyed by AppConfigID and follow the same upsert rule
			// as the info tables.
			if (response.getAppConfig() != null && response.getAppConfig().size() > 0){
				insertAppConfigSettings(response.getAppConfig());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("AppConfig", response.getAppConfig().size());
				}
			}

			// Activity data is merged only when both the summaries and their details are present.
			// A failure anywhere in this block is logged and skips the merge flags and the history
			// rows for both tables.
			if (response.getAsMeasurement() != null && response.getAsMeasurement().size() > 0
					&& response.getAsMeasurementDetails() != null && response.getAsMeasurementDetails().size() > 0) {
				try {
					ArrayList<ASMeasurement> asMeasurements = parseASMeasurement(response.getAsMeasurement());
					ArrayList<ASMeasurementDetail> asMeasurementDetails = parseASMeasurementDetails(response.getAsMeasurementDetails());
					// Each detail is attached to the summary with the same ASMeasurement ID by a
					// nested scan that costs summaries times details comparisons. Details with no
					// matching summary are dropped from the merge.
					for (ASMeasurement asMeasurement : asMeasurements) {
						for (ASMeasurementDetail asMeasurementDetail : asMeasurementDetails) {
							if (asMeasurementDetail.getASMeasurementID() == asMeasurement.getASMeasurementId()) {
								asMeasurement.getASMeasurementDetails().add(asMeasurementDetail);
							}
						}
					}

					// The helper receives summaries that already hold their details, so both
					// tables are written from one list.
					activitySensorDataHelper.processASMeasurementsForSync(asMeasurements);
					Constants.isActivityGraphNeedToUpdate = true;
					Constants.isActivityRecordAddedOrUpdated = true;
					Constants.isActivityLandscapeGraphNeedToUpdate = true;
					Constants.UPDATE_ACTIVITY_GUAGE = true;

					updateInfoDataFromSync.setActivityDataUpdated(true);
					if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
						insertSyncHistoryForDownload("ASMeasurements", response.getAsMeasurement().size());
						insertSyncHistoryForDownload("ASMeasurementDetails", response.getAsMeasurementDetails().size());
					}
				}catch (Exception ex){
					log.error(TAG + "Error synchronizing AS measurements" + ex);
				}
			}

			// Sleep data is merged only when master rows are present; details alone are ignored.
			if (response.getSleepMaster() != null && response.getSleepMaster().size() > 0) {
				// The master rows are normalized, then details are attached by SleepMasterId, and
				// each measurement is sorted into an insert list or an update list by comparing
				// GlobalTime values.
				ArrayList<SleepMeasurements> sleepMaster = parseSleepMeasurementsFromJSONData(response.getSleepMaster());
				ArrayList<SleepDetails> sleepDetails = new ArrayList<>();

				if (response.getSleepDetails() != null && response.getSleepDetails().size() > 0) {
					// Details go through the parser twice. The first pass rewrites Datetime and
					// CreatedDate in the dash pattern without T, so the second pass takes the
					// non-T branch and keeps that format.
					sleepDetails = parseSleepDetailMeasurementsFromJSONData(parseSleepDetailMeasurementsFromJSONData(response.getSleepDetails()));
				}

				ArrayList<SleepMeasurements> sleepMeasurementsToBeInsert = new ArrayList<>();
				ArrayList<SleepMeasurements> sleepMeasurementsToBeUpdate = new ArrayList<>();

				for (SleepMeasurements sleepMeasurements : sleepMaster) {
					for (SleepDetails sleepDetail : sleepDetails) {
						if (sleepMeasurements.getSleepMasterId() == sleepDetail.getSleepMasterId()) {
							sleepMeasurements.getSleepDetails().add(sleepDetail);
						}
					}
					// Looks up the stored measurement by Source. A non-null result is its
					// GlobalTime and means the record already exists locally.
					String globalTime = sleepDataHelper.checkMeasurementAlreadyExists(sleepMeasurements.getSource());

					if (globalTime != null) {//checking for update
						// compareGlobalTime returns true only when the second argument is strictly
						// later, so an incoming record with the same GlobalTime is left alone.
						boolean isIncomingDataLatest = compareGlobalTime(globalTime,sleepMeasurements.getGlobalTime());
						if(isIncomingDataLatest) {

							//checks database have the duplicate record
							SleepMeasurements existingSleepMeasurement = sleepDataHelper.checkDuplicateForUpdateWhileSync(sleepMeasurements);
							// A different stored row that duplicates the incoming one and is older
							// is deleted, and the incoming record is inserted in its place. When
							// the duplicate is newer or equal, nothing happens.
							if (existingSleepMeasurement != null && existingSleepMeasurement.getSleepMasterId() > 0) {
								boolean isDatabaseDataLatest = compareGlobalTime(existingSleepMeasurement.getGlobalTime(), sleepMeasurements.getGlobalTime());
								if (isDatabaseDataLatest) {
									/* replacing using insert and delete*/
									sleepDataHelper.deleteSleepMeasurementForSync(existingSleepMeasurement);
									sleepMeasurementsToBeInsert.add(sleepMeasurements);
								}
							} else { //incoming data and database is not having duplication
								// With no duplicate, the row matched by Source is updated in
								// place.
								sleepMeasurementsToBeUpdate.add(sleepMeasurements);
							}


						}


					} else{ //checking for insert

						//checks database have the duplicate record
						SleepMeasurements existingSleepMeasurement = sleepDataHelper.checkDuplicateForInsertWhileSync(sleepMeasurements);
						// For a Source not yet stored: an older duplicate is replaced by delete
						// and insert, while a duplicate with no GlobalTime or a newer one is kept
						// as it is.
						if(existingSleepMeasurement.getSleepMasterId() > 0) {

							//comparing existing database data and incoming data
							if(existingSleepMeasurement.getGlobalTime() != null) {

								boolean isDatabaseDataLatest = compareGlobalTime(existingSleepMeasurement.getGlobalTime(),sleepMeasurements.getGlobalTime());

								if (isDatabaseDataLatest) {
									/* replacing using insert and delete*/
									sleepDataHelper.deleteSleepMeasurementForSync(existingSleepMeasurement);
									sleepMeasurementsToBeInsert.add(sleepMeasurements);
								}

							}

						}else{
							// With no duplicate at all, the record is inserted unless it is
							// flagged deleted, so deletions of unknown records leave no trace
							// locally.
							if(!sleepMeasurements.isIsDeleted()) {
								sleepMeasurementsToBeInsert.add(sleepMeasurements);
							}
						}


					}
				}

				// Inserts and updates are applied in batches after the loop, while the deletions
				// above have already run one by one.
				if(sleepMeasurementsToBeInsert.size() > 0){
					sleepDataHelper.insertSleepMeasurementForSync(sleepMeasurementsToBeInsert);
				}

				if(sleepMeasurementsToBeUpdate.size() > 0){
					sleepDataHelper.updateSleepMeasurementForSync(sleepMeasurementsToBeUpdate);
				}


				// These flags are set whenever sleep master rows arrived, whether or not any row
				// was actually inserted or updated.
				Constants.isSleepGraphNeedToUpdate = true;
				Constants.isSleepRecordAddedOrUpdated = true;
				Constants.isSleepLandscapeGraphNeedToUpdate = true;
				Constants.UPDATE_SLEEP_GUAGE = true;
				Constants.isSleepTimelineGraphNeedToUpdate = true;

				updateInfoDataFromSync.setSleepDataUpdated(true);
				// The history rows record the received counts, including details that were not
				// matched to any measurement.
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					if (response.getSleepMaster() != null) {
						insertSyncHistoryForDownload("SleepMaster", response.getSleepMaster().size());
					}
					if (response.getSleepDetails() != null) {
						insertSyncHistoryForDownload("SleepDetails", response.getSleepDetails().size());
					}
				}
			}

			// Measurement-medication links are merged after medications, measurements, activity
			// and sleep data, so the Source lookups in insertMeasurementMedicationRefDetails can
			// find rows from this same reply.
			if (response.getMeasurementMedicationRef() != null && response.getMeasurementMedicationRef().size() > 0) {
				insertMeasurementMedicationRef(response.getMeasurementMedicationRef());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("MeasurementMedicationRef", response.getMeasurementMedicationRef().size());
				}
			}

			// Device class info is handed to its helper as a whole list.
			if (response.getDeviceClassInfo() != null && response.getDeviceClassInfo().size() > 0) {
				deviceClassInfoDataHelper.processDeviceClassInfoList(response.getDeviceClassInfo());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("DeviceClassInfo", response.getDeviceClassInfo().size());
				}
			}

			// The image lists are only counted in the history here; this method fetches no images.
			if (response.getProductOverviewImageList() != null && response.getProductOverviewImageList().size() > 0) {
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ProductOverviewImageList", response.getProductOverviewImageList().size());
				}
			}

			if (response.getProductOverviewDetailsImageList() != null && response.getProductOverviewDetailsImageList().size() > 0) {
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ProductOverviewDetailsImageList", response.getProductOverviewDetailsImageList().size());
				}
			}

			//Client Management
			//To Sync History
			if (response.getUserDeviceLoginHistory() != null && response.getUserDeviceLoginHistory().size() > 0) {
				// Login history goes to the client management helper, followed by an event so the
				// matching screen reloads.
				clientManagementDataHelper.insertUserDeviceLoginHistory(response.getUserDeviceLoginHistory());

				// Update view
				BleApi.getNotificationInstance().post(new UpdateLoginHistory());
			}

			//To Sync Devices
			if (response.getDeviceInfo() != null && response.getDeviceInfo().size() > 0) {
				// The device list follows the same pattern with its own refresh event.
				clientManagementDataHelper.insertSmartPhoneManagement(response.getDeviceInfo());

				// Update view
				BleApi.getNotificationInstance().post(new UpdateClientManagementHistory());
			}

			// The server's per-table counters replace the local ones in SyncRecordHistory, and
			// getDownloadRecordCounter sends them with the next download request.
			if (response.getObjSyncDownload() != null) {
				insertSyncRecordHistory(response.getObjSyncDownload());
			}

		} else {

			// With no parsed reply, no table changes, but the device refresh and the completion
			// block below still run.
			log.debug(TAG + " insertDownloadedRecords - downloadData is null");
		}

		// For each supported device type, the user's relationship and its client details are
		// reloaded into Constants so later device code sees the merged configuration. When no
		// relationship exists, the previous Constants values are left in place.
		if (deviceDataHelper != null) {
			DeviceClientRelationship sbm67ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBM67.getValue());
			if (sbm67ClientRelationship != null) {
				Constants.SBM67DeviceConfiguration = sbm67ClientRelationship;

				Constants.currentSBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM67DeviceConfiguration.getId());
			}

			// Same reload for one more device type, looked up by a literal device ID instead of an
			// enumeration value.
			DeviceClientRelationship bm75ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, 21);
			if (bm75ClientRelationship != null) {
				Constants.BM75DeviceConfiguration = bm75ClientRelationship;

				Constants.currentBm75User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM75DeviceConfiguration.getId());
			}

			DeviceClientRelationship sbm37ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBM37.getValue());
			if (sbm37ClientRelationship != null) {
				Constants.SBM37DeviceConfiguration = sbm37ClientRelationship;

				Constants.currentSBM37User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM37DeviceConfiguration.getId());
			}

			DeviceClientRelationship sbc53ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBC53.getValue());
			if (sbc53ClientRelationship != null) {
				Constants.SBC53DeviceConfiguration = sbc53ClientRelationship;

				Constants.currentSBC53User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBC53DeviceConfiguration.getId());
			}

			DeviceClientRelationship sbf70ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF70.getValue());
			if (sbf70ClientRelationship != null) {
				Constants.BF800DeviceConfiguration = sbf70ClientRelationship;

				Constants.currentBF800User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF800DeviceConfiguration.getId());
			}

			DeviceClientRelationship sbf72ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF72.getValue());

			if (sbf72ClientRelationship != null) {
				Constants.SBF72DeviceConfiguration = sbf72ClientRelationship;

				Constants.currentSBF72User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF72DeviceConfiguration.getId());
			}

			DeviceClientRelationship sbf73ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF73.getValue());

			if (sbf73ClientRelationship != null) {
				Constants.SBF73DeviceConfiguration = sbf73ClientRelationship;

				Constants.currentSBF73User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
			}

		}

		// Marked even when the reply was null, so a later updateSyncHistoryForUpload would see the
		// download as done.
		downloadComplete = true;

		// The final status and the events depend on the upload having completed. After a null
		// upload reply, the run keeps its starting status and no events are posted.
		if (uploadComplete) {
			ContentValues contentValues;
			// Guest and upgrade runs have no SyncHistory row to update, so they only post events.
			if (Constants.IS_GUEST || IsForAppUpgradeTo19) {

			} else {
				contentValues = new ContentValues();
				if (uploadStatus)
					contentValues.put("Status", 5);
				else
					contentValues.put("Status", 4);
				updateSyncHistory(contentValues);
			}

			// A single overview event carries every area flag set during the merge.
			BleApi.getNotificationInstance().post(updateInfoDataFromSync);

			// This class only ever sets these Constants flags to true, so a flag already set by
			// earlier code also triggers its event here.
			if (Constants.isMedicationRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateMedicationDataTableEvent());
				BleApi.getNotificationInstance().post(new UpdateMedicationDataLandscapeTableEvent());
			}
			if (Constants.isGewichtRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateScaleDataLandscapeTableEvent());
				if (Constants.isScaleLandscapeGraphNeedToUpdate) {
					BleApi.getNotificationInstance().post(new UpdateScaleLandscapeGraphEvent());
				}
			}
			if (Constants.isBlutDruckRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateBloodPressureDataLandscapeTableEvent());
				if (Constants.isBPLandscapeGraphNeedToUpdate) {
					BleApi.getNotificationInstance().post(new UpdateBloodPressureLandscapeGraphEvent());
				}
			}
			if (Constants.isGlucoseRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateGlucoseDataLandscapeTableEvent());
				if (Constants.isGlucoseLandscapeGraphNeedToUpdate) {
					BleApi.getNotificationInstance().post(new UpdateGlucoseLandscapeGraphEvent());
				}
			}
			if (Constants.isActivityRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateActivitySensorDataLandscapeTableEvent());
				if (Constants.isActivityLandscapeGraphNeedToUpdate) {
					BleApi.getNotificationInstance().post(new UpdateActivitySensorLandscapeGraphEvent());
				}
			}
			if (Constants.isSleepRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateSleepDataLandscapeTableEvent());
				if (Constants.isSleepLandscapeGraphNeedToUpdate) {
					BleApi.getNotificationInstance().post(new UpdateSleepLandscapeGraphEvent());
				}
			}
		}
		// Cleared after the merge so the next request uses the normal last-sync date instead of
		// the forced early one.
		boolean isFirstTimeSyncRequire = synchronizationPreferences.getBoolean("IsFirstTimeSyncRequire", false);
		if (isFirstTimeSyncRequire) {
			boolean firstTimeSync = false;
			synchronizationPreferences.putBoolean("IsFirstTimeSyncRequire", firstTimeSync);
		}
	}


    /**
     * Copies every counter of the server's sync download object into SyncRecordHistory for the
     * current user. Each call opens and releases the database separately.
     */
    private void insertSyncRecordHistory(UploadDataCounts uploadCounts) {
        syncHistoryTableName("ASSettings", uploadCounts.getASSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClassDurationSettings", uploadCounts.getDeviceClassDurationSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("GlucoseMeasurement", uploadCounts.getGlucoseMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("GlucoseSettings", uploadCounts.getGlucoseSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("MeasurementMedicationRef", uploadCounts.getMeasurementMedicationRefLastCount(), Constants.USER_ID);
        syncHistoryTableName("Measurements", uploadCounts.getMeasurementsLastCount(), Constants.USER_ID);
        syncHistoryTableName("Medication", uploadCounts.getMedicationLastCount(), Constants.USER_ID);
        syncHistoryTableName("ScaleMeasurement", uploadCounts.getScaleMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("User", uploadCounts.getUserLastCount(), Constants.USER_ID);
        syncHistoryTableName("Settings", uploadCounts.getSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserDevices", uploadCounts.getUserDevicesLastCount(), Constants.USER_ID);
        // UserTargetWeight and UserWHRManagement counters are stored as well, although no upload
        // path in this class counts or queues rows under those names.
        syncHistoryTableName("UserTargetWeight", uploadCounts.getUserTargetWeightLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserWHRManagement", uploadCounts.getUserWHRManagementLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClientDetails", uploadCounts.getDeviceClienDetailsLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClientRelationship", uploadCounts.getDeviceClienRelationShipLastCount(), Constants.USER_ID);
        syncHistoryTableName("ASMeasurements", uploadCounts.getASMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("ASMeasurementDetails", uploadCounts.getASMeasurementDetailLastCount(), Constants.USER_ID);
        syncHistoryTableName("SleepDetails", uploadCounts.getSleepDetailsLastCount(), Constants.USER_ID);
        syncHistoryTableName("SleepMaster", uploadCounts.getSleepMasterLastCount(), Constants.USER_ID);
        syncHistoryTableName("WeightSettings", uploadCounts.getWeightSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("PdfExportStatistics", uploadCounts.getPdfExportStatisticsLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserProfilePicture", uploadCounts.getUserProfilePicLastCount(), Constants.USER_ID);
        syncHistoryTableName("LoginActivity", uploadCounts.getUserDeviceLoginHistoryLastCount(), Constants.USER_ID);
        syncHistoryTableName("ClientManagement", uploadCounts.getDeviceLastCount(), Constants.USER_ID);
    }

    /**
     * Only updates an existing SyncRecordHistory row. When the user has no row for tableName,
     * nothing is written, and that table then gets no counter in later download requests. Errors
     * are logged and swallowed so the other counters are still written.
     */
    private void syncHistoryTableName(String tableName, int lastCount, int userId) {
        SQLiteDatabase db = null;

        try {
            db = DatabaseManager.getInstance().openDatabase();

            ContentValues cv = new ContentValues();
            cv.put("LastsyncHistoryID", lastCount);

            db.update(sync_SyncRecordHistory,
                    cv,
                    "UserId=? AND TableName=?",
                    new String[]{String.valueOf(userId), tableName});

        } catch (Exception e) {
            log.error(TAG + ":syncHistoryTableName:" + e.getMessage(), e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Adds the current time as EndTime to the given values, changing the caller's object, and
     * applies them to this run's SyncHistory row by ID.
     */
    private void updateSyncHistory(ContentValues cvSyncHistory) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        cvSyncHistory.put("EndTime", Constants.getDateFormatting(new Date(),
                FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));

        db.update(sync_SyncHistory, cvSyncHistory, "SyncHistoryId=" + Constants.SYNC_HISTORY_ID, null);

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Upserts the SyncHistoryDetail row of this run for one table. When the table already has a
     * row, for example one made by insertTableSyncHistoryDetail, the download fields are added to
     * it, so the upload and download figures share one row. Otherwise a new row is created.
     */
    private void insertSyncHistoryForDownload(String tableName, int totalSynced) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor syncHistoryDetail = db.query("SyncHistoryDetail",
                null,
                "SyncHistoryId=? AND TableName=?",
                new String[]{Constants.SYNC_HISTORY_ID + "", tableName},
                null, null, null);

        ContentValues cv_syncHistoryDetail = new ContentValues();
        cv_syncHistoryDetail.put("SyncHistoryId", Constants.SYNC_HISTORY_ID);
        cv_syncHistoryDetail.put("DownloadStartTime", Constants.getDateFormatting(downloadStartTime,
                FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
        cv_syncHistoryDetail.put("DownloadEndTime", Constants.getDateFormatting(new Date(),
                FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
        // DownloadStatus is always written as 5 here, with downloadStartTime as the start and the
        // current time as the end.
        cv_syncHistoryDetail.put("DownloadStatus", 5);
        cv_syncHistoryDetail.put("TableName", tableName);
        cv_syncHistoryDetail.put("DownloadedRecords", totalSynced);
        if (syncHistoryDetail.getCount() > 0 && syncHistoryDetail != null) {
            db.update("SyncHistoryDetail", cv_syncHistoryDetail, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", tableName});
        } else {
            db.insert("SyncHistoryDetail", null, cv_syncHistoryDetail);
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Updates the existing User row with the same Source only when the server's GlobalTime is
     * later. There is no insert path, so an unknown Source changes nothing. A parse failure
     * propagates to insertDownloadedRecords, which logs it and skips the User history row.
     */
    private void insertUserDetails(UserDetails response) throws ParseException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Date currentDate;
        Date globalDate;

        Cursor cursor = db.rawQuery("Select * From User where Source=?", new String[]{String.valueOf(response.getSource())});
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            currentDate = new Date();
            globalDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursor.getString(cursor.getColumnIndex("GlobalTime")));
            // Both GlobalTime strings are parsed with the time-zone pattern; only a strictly later
            // server time leads to the update.
            if (FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(response.getGlobalTime()).getTime() > globalDate.getTime()) {
                ContentValues cv = new ContentValues();
                // DOB is parsed from the server's T pattern and its hour, minute, second and
                // millisecond fields are set to 0. It is then stored as epoch milliseconds
                // converted to a double.
                Date dob = FORMATTER_HELPER.getDfymdthmssDash().parse(response.getDOB());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dob);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                dob = new Date(calendar.getTimeInMillis());
                cv.put("FirstName", response.getFirstName());
                cv.put("LastName", response.getLastName());
                cv.put("Gender", response.getGender());
                cv.put("BiologicalGender", response.getBiologicalGender());
                cv.put("DOB", Long.valueOf(dob.getTime()).doubleValue());
                cv.put("HeightCM", response.getHeightCm());
                cv.put("HeightFeet", response.getHeightFeet());
                cv.put("HeightInch", response.getHeightInch());
                cv.put("EMailId", response.getEmail());
                cv.put("IsNewRecord", response.getIsNewRecord());
                cv.put("IsGuestUser", response.getIsGuestUser());
                // The stored GlobalTime is the device's current time, not the server value, and
                // UpdatedDate takes the same moment in milliseconds.
                cv.put("GlobalTime", FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(currentDate));
                cv.put("UpdatedDate", currentDate.getTime());
                cv.put("Source", response.getSource());
                cv.put("UpdatedSource", response.getUpdatedSource());
                // The in-memory profile in Constants is refreshed with the same values, so screens
                // need no reload from the database.
                Constants.FIRST_NAME = response.getFirstName();
                Constants.LAST_NAME = response.getLastName();
                Constants.HeightCM = response.getHeightCm();
                Constants.HeightFeet = response.getHeightFeet();
                Constants.HeightInch = response.getHeightInch();
                Constants.Gender = response.getGender();
                Constants.BiologicalGender = response.getBiologicalGender();
                Constants.DOB = Constants.getDateFormatting(dob, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), false);
                Log.d(TAG, "DOB : " + Constants.DOB);
                db.update(sync_user, cv, "Source=?", new String[]{String.valueOf(response.getSource())});
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Updates the Settings row with the same Source when the server copy is newer; there is no
     * insert. The change flags are set by comparing the incoming values with the current globals
     * before those globals are overwritten, so the order of these steps matters. A parse failure
     * leaves serverDate null and skips the update.
     */
    private void insertSettings(Settings response) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Date currentDate;
        Date globalDate = null;
        Date serverDate;

        Cursor cursor = db.rawQuery("Select * From Settings where Source=?", new String[]{String.valueOf(response.getSource())});
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            currentDate = new Date();
            try {
                // The stored GlobalTime is cut to its first 19 characters, date and time to the
                // second, before parsing.
                globalDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19));

                serverDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(response.getGlobalTime());
            } catch (ParseException e) {
                Log.e(TAG, "insertSettings()", e);
                log.error("insertSettings() - ", e);
                serverDate = null;
            }
            if (serverDate != null && globalDate != null && serverDate.getTime() > globalDate.getTime()) {
                String dateFmt = response.getDateFormat();
                // The date format flag is computed while DATE_FORMAT still holds the old value.
                if (!dateFmt.equals(com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT)) {
                    Constants.isDateFormatChanged = true;
                }

                String timeFmt = response.getTimeFormat();
                if (!timeFmt.equals(com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT)) {
                    Constants.isTimeFormatChanged = true;
                }

                String unitFmt = response.getMetricFormat();
                if (!unitFmt.equals(Constants.METRIC_FORMAT)) {
                    Constants.isUnitFormatChanged = true;
                }

                cv.put("DateFormat", response.getDateFormat());
                com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT = response.getDateFormat();
                // The date formatter is rebuilt right after DATE_FORMAT changes, so later
                // formatting, including the calls below, uses the new pattern.
                FORMATTER_HELPER.updateDateFormatter();
                cv.put("TimeFormat", response.getTimeFormat());
                com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = response.getTimeFormat();
                cv.put("MetricFormat", response.getMetricFormat());
                Constants.METRIC_FORMAT = response.getMetricFormat();

                String langCode = response.getLanguage();
                // A new language updates the stored value, switches the app locale and raises
                // refresh flags for each data screen, the overview and the sleep timeline. An
                // unchanged language is neither written nor applied.
                if (!langCode.equals(Constants.LANGUAGE)) {
                    cv.put("Language", response.getLanguage());
                    Constants.LANGUAGE = response.getLanguage();
                    SHC_LOCALE.setLocale(Constants.LANGUAGE, context, Utilities.getSeparator(context), Utilities.getStringMeridian(context));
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
                }

                cv.put("FirstDayOfWeek", response.getFirstDayOfWeek());
                Constants.FIRST_DAY_OF_WEEK = response.getFirstDayOfWeek();
                cv.put("Source", response.getSource());
                // Like the user row, the stored GlobalTime and UpdatedDate take the device's
                // current time.
                cv.put("GlobalTime", FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(currentDate));
                cv.put("UpdatedSource", response.getUpdatedSource());
                cv.put("CreatedDate", response.getCreatedDate());
                cv.put("UpdatedDate", FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(currentDate));
                cv.put("Revision", response.getRevision());
                cv.put("IsDeleted", response.getIsDeleted());
                cv.put("IsNewRecord", response.getIsNewRecord());
                db.update(sync_SystemSettings, cv, "Source=?", new String[]{String.valueOf(response.getSource())});
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Upserts device catalog rows by DeviceID with no GlobalTime check. CreatedDate is stored
     * reformatted, and ShowDevice is true only for entries that are not deleted and are marked for
     * Android.
     */
    private void insertDevices(ArrayList<Devices> devicesList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Stays false throughout. It is passed as the last getDateFormatting argument and stored
        // as ShowDevice for hidden devices.
        Boolean isdeleted = false;
        for (int i = 0; i < devicesList.size(); i++) {
            Devices device20 = devicesList.get(i);
            Date createdDate = null;
            try {
                // A parse failure leaves createdDate null, and that null is still passed to
                // getDateFormatting.
                createdDate = FORMATTER_HELPER.getDfymdthmssDash().parse(device20.getCreatedDate());
            } catch (ParseException e) {
                log.error(TAG + "insertDevices :- Error parsing createdDate" + e);
            }

            ContentValues cv = new ContentValues();
            cv.put("DeviceID", device20.getDeviceId());
            cv.put("DeviceClassId", device20.getDeviceClassId());
            cv.put("DeviceName", device20.getDeviceName());
            cv.put("Unit", device20.getUnit());
            cv.put("NoOfSupportedUsers", device20.getNoOfSupportedUsers());
            cv.put("Sequence", device20.getSequence());
            cv.put("CreatedDate", Constants.getDateFormatting(createdDate, FORMATTER_HELPER.getDF_YMDHMS_DASH(), isdeleted));

            if (!device20.isIsDeleted() && device20.isIsAndroidDevice())
                cv.put("ShowDevice", true);
            else
                cv.put("ShowDevice", isdeleted);

            // The DeviceID is concatenated into the where clause as a number.
            Cursor cursor = db.query(sync_Devices, null, "DeviceID=" + device20.getDeviceId(), null, null, null, null);
            if (cursor.getCount() > 0) {
                db.update(sync_Devices, cv, "DeviceID=" + device20.getDeviceId(), null);
            } else {
                db.insert(sync_Devices, null, cv);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Upserts the device-class rows by server ID with no GlobalTime check. ID is added to the
     * values only for an insert, so an update keeps the key.
     */
    private void insertObbetiaDevices(ArrayList<ObbetiaDevices> devicesList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < devicesList.size(); i++) {
            ObbetiaDevices bd = devicesList.get(i);
            ContentValues cv = new ContentValues();
            cv.put("DeviceClass", bd.getDeviceClass());
            cv.put("DeviceCategory", bd.getDeviceCategory());
            cv.put("DeviceName", bd.getDeviceName());

            cv.put("CreatedDate", bd.getCreatedDate());
            cv.put("UpdatedDate", bd.getUpdatedDate());
            cv.put("Revision", bd.getRevision());
            cv.put("DeletedDate", bd.getDeletedDate());
            cv.put("IsDeleted", bd.isIsDeleted());
            cv.put("GlobalTime", bd.getGlobalTime());
            cv.put("IsNewRecord", bd.isIsNewRecord());
            cv.put("Source", bd.getSource());
            cv.put("UpdatedSource", bd.getUpdatedSource());

            Cursor cursor = db.query(sync_ObbetiaDevices, null, "ID=" + bd.getID(), null, null, null, null);
            if (cursor.getCount() > 0) {
                db.update(sync_ObbetiaDevices, cv, "ID=" + bd.getID(), null);
            } else {
                cv.put("ID", bd.getID());
                db.insert(sync_ObbetiaDevices, null, cv);
            }
            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Merges device client relationships by Source. An existing row is replaced when the server
     * GlobalTime is later, and a new one is inserted unless flagged deleted. One try block covers
     * the whole list, so an exception stops the remaining entries, and the finally block releases
     * the database.
     */
    private void insertDeviceClientRelationship(ArrayList<DeviceClientRelationship> deviceClientRelationshiplist) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < deviceClientRelationshiplist.size(); i++) {
                DeviceClientRelationship deviceClientRel = deviceClientRelationshiplist.get(i);
                Cursor cursor = db.rawQuery("Select * From DeviceClientRelationship where Source=?", new String[]{String.valueOf(deviceClientRel.getSource())});
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    Date localGlobalTime = null;
                    Date serverGlobalTime = null;
                    try {
                        // GlobalTime strings containing T are parsed with the time-zone pattern
                        // and others with the UTC pattern. The stored value is cut to 19
                        // characters first.
                        String globalTime = cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19);
                        localGlobalTime = globalTime.contains("T") ? FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime) : FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTime);

                        globalTime = deviceClientRel.getGlobalTime();
                        serverGlobalTime = globalTime.contains("T") ? FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime) : FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTime);
                    } catch (ParseException e) {
                        Log.e(TAG, "insertDeviceClientRelationship()", e);
                        log.error("insertDeviceClientRelationship() - ", e);
                    }

                    if (serverGlobalTime.getTime() > localGlobalTime.getTime()) {
                        ContentValues cv = getDeviceClientRelationshipContentValues(deviceClientRel);
                        db.update(sync_DeviceClientRelationship, cv, "Source=?", new String[]{String.valueOf(deviceClientRel.getSource())});
                    }
                } else {
                    // Deleted relationships that are not stored locally are skipped rather than
                    // inserted.
                    if (!deviceClientRel.isIsDeleted()) {
                        ContentValues cv = getDeviceClientRelationshipContentValues(deviceClientRel);
                        db.insert(sync_DeviceClientRelationship, null, cv);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertDeviceClientRelationship()", e);
            log.error("insertDeviceClientRelationship() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }


    /**
     * Maps a server relationship to its columns. UserId is always the current Constants.USER_ID,
     * and the server's firmware and scale version fields go to BTFirmwareVersion and
     * ScaleFirmwareVersion.
     */
    private ContentValues getDeviceClientRelationshipContentValues(DeviceClientRelationship deviceClientRelationship) {

        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("DeviceId", deviceClientRelationship.getDeviceId());
        values.put("UDID", deviceClientRelationship.getUdid());
        values.put("DeviceName", deviceClientRelationship.getDeviceName());
        values.put("RSSI", deviceClientRelationship.getRssi());
        values.put("ScaleFirmwareVersion", deviceClientRelationship.getScaleVersion());
        values.put("BTFirmwareVersion", deviceClientRelationship.getFirmwareVersion());
        values.put("BetteryLevel", deviceClientRelationship.getBetteryLevel());
        values.put("Unit", deviceClientRelationship.getDeviceUnit());
        values.put("NoOfCreatedUsers", deviceClientRelationship.getNoOfUsers());
        values.put("AdvPackagesTimeInterval", deviceClientRelationship.getAdvPackagesTimeInterval());
        values.put("TXPower", deviceClientRelationship.getTxPower());
        values.put("UserDetectionLimit", deviceClientRelationship.getUserDetectionLimits());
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
        values.put("OptionalDeviceName", deviceClientRelationship.getOptionalDeviceName());
        return values;
    }

    /**
     * Merges client details by Source with the same newer-wins update and not-deleted insert rule
     * as relationships. Here parse errors are caught per entry, so one bad date skips only that
     * entry.
     */
    private void insertDeviceClientDetails(ArrayList<DeviceClientDetails> deviceClientDetails) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < deviceClientDetails.size(); i++) {
                DeviceClientDetails deviceClientDetail = deviceClientDetails.get(i);
                String sql = "Select * From DeviceClientDetails where Source=?";
                Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(deviceClientDetail.getSource())});
                ContentValues values;
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    Date date = null;
                    try {
                        int columnIndex = cursor.getColumnIndex("GlobalTime");
                        String globalTime = cursor.getString(columnIndex);
                        // Only the first 19 characters of the stored time are parsed, while the
                        // server time is parsed in full.
                        globalTime = globalTime.substring(0, 19);
                        if (globalTime.contains("T")) {
                            date = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime);
                        } else {
                            date = FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTime);
                        }
                        Date date1 = null;

                        globalTime = deviceClientDetail.getGlobalTime();
                        if (globalTime.contains("T")) {
                            date1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime);
                        } else {
                            date1 = FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTime);
                        }
                        // A strictly later server time is needed for the update; equal times keep
                        // the stored row.
                        if (date1.getTime() > date.getTime()) {
                            values = getDeviceClientDetailsContentValues(deviceClientDetail);
                            db.update(sync_DeviceClientDetails, values, "Source=?", new String[]{String.valueOf(deviceClientDetail.getSource())});
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertDeviceClientDetails()", e);
                        log.error("insertDeviceClientDetails() - ", e);
                    }
                } else {
                    if (!deviceClientDetail.isDeleted()) {
                        values = getDeviceClientDetailsContentValues(deviceClientDetail);
                        db.insert(sync_DeviceClientDetails, null, values);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertDeviceClientDetails()", e);
            log.error("insertDeviceClientDetails() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Resolves the local relationship ID from the relationship's Source before filling the values,
     * so relationships must be stored first; an unknown Source gives 0. The object passed in is
     * modified as a side effect.
     */
    private ContentValues getDeviceClientDetailsContentValues(final DeviceClientDetails deviceClientDetail) {
        ContentValues values = new ContentValues();
        deviceClientDetail.setDeviceClientRelationshipId(getDeviceClientRelationshipId(deviceClientDetail.getDeviceClientRelationshipSource()));
        values.put("DeviceClientRelationshipID", deviceClientDetail.getDeviceClientRelationshipId());
        values.put("UUID", deviceClientDetail.getUuid());
        values.put("Initial", deviceClientDetail.getInitial());
        values.put("DOB", deviceClientDetail.getDob());
        values.put("Height", deviceClientDetail.getHeight());
        values.put("Gender", deviceClientDetail.getGender());
        values.put("ActivityLevel", deviceClientDetail.getActivityLevel());
        values.put("Status", deviceClientDetail.getStatus());
        values.put("Weight", deviceClientDetail.getWeight());
        values.put("BF", deviceClientDetail.getBf());
        values.put("LastWeightBFTime", deviceClientDetail.getLastWeightBfTime());
        values.put("CreatedDate", deviceClientDetail.getCreatedDate());
        values.put("UpdatedDate", deviceClientDetail.getUpdatedDate());
        values.put("Revision", deviceClientDetail.getRevision());
        values.put("DeletedDate", deviceClientDetail.getDeletedDate());
        values.put("IsDeleted", deviceClientDetail.isDeleted());
        values.put("GlobalTime", deviceClientDetail.getGlobalTime());
        values.put("IsNewRecord", deviceClientDetail.isNewRecord());
        values.put("Source", deviceClientDetail.getSource());
        values.put("UpdatedSource", deviceClientDetail.getUpdatedSource());
        // OldUUID is left out when it is not positive, so an update keeps the stored old UUID.
        if (deviceClientDetail.getOldUuid() > 0) {
            values.put("OldUUID", deviceClientDetail.getOldUuid());
        }
        values.put("OfflineUser", deviceClientDetail.isOfflineUser());
        return values;
    }

    /**
     * Only updates an existing GlucoseSettings row with the same Source when the server copy is
     * newer; a Source not found locally is skipped. The display unit and target ranges are also
     * copied into Constants, and the glucose refresh flags are raised.
     */
    private void insertGlucoseSetting(ArrayList<GlucoseSettings> glucoseSettings) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < glucoseSettings.size(); i++) {
            GlucoseSettings glucoseSetting = glucoseSettings.get(i);
            String sql = "Select * From GlucoseSettings where Source=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(glucoseSetting.getSource())});
            ContentValues values;

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Date date = null;
                    try {
                        int nUTCColumnIndex = cursor.getColumnIndex("GlobalTime");
                        String utcTime = cursor.getString(nUTCColumnIndex);
                        // The stored time is cut to 19 characters before parsing, matching the
                        // server pattern.
                        utcTime = utcTime.substring(0, 19);
                        date = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(utcTime);
                        Date date1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(glucoseSetting.getGlobalTime());

                        if (date1.getTime() > date.getTime()) {

                            values = new ContentValues();
                            values.put("UserId", Constants.USER_ID);
                            values.put("DisplayUnit", glucoseSetting.getDisplayUnit());
                            // The globals change in step with the row values, so screens read the
                            // new ranges without a database reload.
                            Constants.DisplayUnit = glucoseSetting.getDisplayUnit();
                            values.put("TargetStartValue_mmol", glucoseSetting.getTargetStartValue_mmol());
                            Constants.TargetStartValue_mmol = Float.valueOf(glucoseSetting.getTargetStartValue_mmol());
                            values.put("TargetEndValue_mmol", glucoseSetting.getTargetEndValue_mmol());
                            Constants.TargetEndValue_mmol = Float.valueOf(glucoseSetting.getTargetEndValue_mmol());
                            values.put("TargetStartValue_mgdl", glucoseSetting.getTargetStartValue_mgdl());
                            Constants.TargetStartValue_mgdl = Float.valueOf(glucoseSetting.getTargetStartValue_mgdl());
                            values.put("TargetEndValue_mgdl", glucoseSetting.getTargetEndValue_mgdl());
                            Constants.TargetEndValue_mgdl = Float.valueOf(glucoseSetting.getTargetEndValue_mgdl());
                            values.put("CreatedDate", glucoseSetting.getCreatedDate());
                            values.put("UpdatedDate", glucoseSetting.getUpdatedDate());
                            values.put("Revision", glucoseSetting.getRevision());
                            values.put("DeletedDate", glucoseSetting.getDeletedDate());
                            values.put("IsDeleted", glucoseSetting.getIsDeleted());
                            values.put("Source", glucoseSetting.getSource());
                            values.put("GlobalTime", glucoseSetting.getGlobalTime());
                            values.put("UpdatedSource", glucoseSetting.getUpdatedSource());
                            values.put("IsNewRecord", glucoseSetting.getIsNewRecord());
                            db.update(sync_GlucoseSettings, values, "Source=?", new String[]{String.valueOf(glucoseSetting.getSource())});
                            Constants.isGlucoseGraphNeedToUpdate = true;
                            Constants.isGlucoseRecordAddedOrUpdated = true;
                            Constants.UPDATE_GLUCOSE_GUAGE = true;
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertGlucoseSetting()", e);
                        log.error("insertGlucoseSetting() - ", e);
                    }
                }
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Newer-wins update of an ASSettings row found by Source, with no insert path. UserId is set
     * to the current user, and the stored time is cut to 19 characters before comparing.
     */
    private void insertActivitySensorSettings(final ActivitySensorSettings activitySensorSettings) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "Select * From ASSettings where Source=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(activitySensorSettings.getSource())});
        ContentValues values;
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                Date date = null;
                try {
                    int nUTCColumnIndex = cursor.getColumnIndex("GlobalTime");
                    String utcTime = cursor.getString(nUTCColumnIndex);
                    utcTime = utcTime.substring(0, 19);
                    date = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(utcTime);
                    Date date1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(activitySensorSettings.getGlobalTime());

                    if (date1.getTime() > date.getTime()) {
                        values = new ContentValues();
                        values.put("UserId", Constants.USER_ID);
                        values.put("GoalSteps", activitySensorSettings.getGoalSteps());
                        values.put("WeightPound", activitySensorSettings.getWeightPound());
                        values.put("WeightKg", activitySensorSettings.getWeightKg());
                        values.put("StrideWalkCM", activitySensorSettings.getStrideWalkCM());
                        values.put("StrideWalkFt", activitySensorSettings.getStrideWalkFt());
                        values.put("StrideWalkInch", activitySensorSettings.getStrideWalkInch());
                        values.put("StrideRunCM", activitySensorSettings.getStrideRunCM());
                        values.put("StrideRunFt", activitySensorSettings.getStrideRunFt());
                        values.put("StrideRunInch", activitySensorSettings.getStrideRunInch());
                        values.put("CreatedDate", activitySensorSettings.getCreatedDate());
                        values.put("UpdatedDate", activitySensorSettings.getUpdatedDate());
                        values.put("Revision", activitySensorSettings.getRevision());
                        values.put("DeletedDate", activitySensorSettings.getDeletedDate());
                        values.put("IsDeleted", activitySensorSettings.getIsDeleted());
                        values.put("Source", activitySensorSettings.getSource());
                        values.put("GlobalTime", activitySensorSettings.getGlobalTime());
                        values.put("UpdatedSource", activitySensorSettings.getUpdatedSource());
                        values.put("IsNewRecord", activitySensorSettings.getIsNewRecord());
                        db.update(sync_ASSettings, values, "Source=?", new String[]{String.valueOf(activitySensorSettings.getSource())});
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "insertActivitySensorSettings()", e);
                    log.error("insertActivitySensorSettings() - ", e);
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Updates a DeviceClassDurationSettings row only when one with the same Source exists, its
     * Duration text equals the incoming one and the server GlobalTime is later.
     * getDeviceDurationId later finds rows by that Duration text.
     */
    private void insertDeviceClassDuration(ArrayList<DeviceClassDurationSetting> deviceClassDurationSettings) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        for (int i = 0; i < deviceClassDurationSettings.size(); i++) {
            DeviceClassDurationSetting deviceClassDurationSetting = deviceClassDurationSettings.get(i);
            String sql = "Select * From DeviceClassDurationSettings where Source=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(deviceClassDurationSetting.getSource())});
            ContentValues values;

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // A changed Duration text skips the update, so the stored Duration never
                    // changes through this method.
                    if (cursor.getString(cursor.getColumnIndex("Duration")).equals(deviceClassDurationSetting.getDuration())) {
                        Date date = null;
                        try {
                            int nUTCColumnIndex = cursor.getColumnIndex("GlobalTime");
                            String utcTime = cursor.getString(nUTCColumnIndex);
                            utcTime = utcTime.substring(0, 19);
                            date = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(utcTime);
                            Date date1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(deviceClassDurationSetting.getGlobalTime());

                            if (date1.getTime() > date.getTime()) {
                                values = new ContentValues();

                                values.put("UserId", Constants.USER_ID);
                                values.put("DeviceClassId", deviceClassDurationSetting.getDeviceClassId());
                                values.put("Duration", deviceClassDurationSetting.getDuration());
                                values.put("StartTime", deviceClassDurationSetting.getStartTime());
                                values.put("EndTime", deviceClassDurationSetting.getEndTime());
                                values.put("CreatedDate", deviceClassDurationSetting.getCreatedDate());
                                values.put("UpdatedDate", deviceClassDurationSetting.getUpdatedDate());
                                values.put("Revision", deviceClassDurationSetting.getRevision());
                                values.put("DeletedDate", deviceClassDurationSetting.getDeletedDate());
                                values.put("IsDeleted", deviceClassDurationSetting.getIsDeleted());
                                values.put("Source", deviceClassDurationSetting.getSource());
                                values.put("GlobalTime", deviceClassDurationSetting.getGlobalTime());
                                values.put("UpdatedSource", deviceClassDurationSetting.getUpdatedSource());
                                db.update(sync_DeviceClassDuration, values, "Source=?", new String[]{String.valueOf(deviceClassDurationSetting.getSource())});
                            }
                        } catch (ParseException e) {
                            Log.e(TAG, "insertDeviceClassDuration()", e);
                            log.error("insertDeviceClassDuration() - ", e);
                        }
                    }
                }
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Upserts scale measurements by Source: a strictly later server GlobalTime replaces the row,
     * and an unknown Source is inserted unless flagged deleted.
     */
    private void insertScaleMeasurement(ArrayList<ScaleMeasurement> scaleMeasurements) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        for (int i = 0; i < scaleMeasurements.size(); i++) {
            ScaleMeasurement scaleMeasurement = scaleMeasurements.get(i);
            String sql = "Select * from ScaleMeasurements where Source=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(scaleMeasurement.getSource())});
            ContentValues values;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                Date date = null;

                try {
                    int nGTColumnIndex = cursor.getColumnIndex("GlobalTime");
                    String GTTime = cursor.getString(nGTColumnIndex);
                    // The stored time is cut to 19 characters so the time-zone pattern can parse
                    // it.
                    GTTime = GTTime.substring(0, 19);
                    date = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(GTTime);
                    Date date1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(scaleMeasurement.getGlobalTime());

                    if (date1.getTime() > date.getTime()) {
                        values = insertScaleMeasurementDetails(scaleMeasurement);
                        db.update(sync_ScaleMeasuremant, values, "Source=?", new String[]{String.valueOf(scaleMeasurement.getSource())});
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "insertScaleMeasurement()", e);
                    log.error("insertScaleMeasurement() - ", e);
                }
            } else {
                if (!scaleMeasurement.getIsDeleted()) {
                    values = insertScaleMeasurementDetails(scaleMeasurement);
                    db.insert(sync_ScaleMeasuremant, null, values);
                }
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Builds the values for a scale row. MeasurementTime is converted from the server's T pattern
     * to the dash pattern and stays empty when parsing fails, while MeasurementDate is copied as
     * received.
     */
    private ContentValues insertScaleMeasurementDetails(final ScaleMeasurement scaleMeasurement) {
        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);
        values.put("MeasurementDate", scaleMeasurement.getMeasurementDate());
        String mTime = "";

        try {
            Date date = FORMATTER_HELPER.getDfymdthmssDash().parse(scaleMeasurement.getMeasurementTimeWithDate());
            mTime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
        } catch (ParseException e) {
            Log.e(TAG, "insertScaleMeasurementDetails()", e);
            log.error("insertScaleMeasurementDetails() - ", e);
        }
        values.put("MeasurementTime", mTime);

        values.put("WeightKg", scaleMeasurement.getWeightKg());
        values.put("WeightPound", scaleMeasurement.getWeightPound());

        // Body composition values are put only when positive. An update then keeps the stored
        // value and an insert leaves the column at its default, so a server zero does not
        // overwrite local data.
        if (scaleMeasurement.getBodyFatPct() > 0)
            values.put("BodyFatPct", scaleMeasurement.getBodyFatPct());
        if (scaleMeasurement.getBodyFatPctUpper() > 0)
            values.put("BodyFatPctUpper", scaleMeasurement.getBodyFatPctUpper());
        if (scaleMeasurement.getBodyFatPctLower() > 0)
            values.put("BodyFatPctLower", scaleMeasurement.getBodyFatPctLower());
        if (scaleMeasurement.getWaterPct() > 0)
            values.put("WaterPct", scaleMeasurement.getWaterPct());
        if (scaleMeasurement.getMusclePct() > 0)
            values.put("MusclePct", scaleMeasurement.getMusclePct());
        if (scaleMeasurement.getMusclePctUpper() > 0)
            values.put("MusclePctUpper", scaleMeasurement.getMusclePctUpper());
        if (scaleMeasurement.getMusclePctLower() > 0)
            values.put("MusclePctLower", scaleMeasurement.getMusclePctLower());
        if (scaleMeasurement.getBoneMassKg() > 0)
            values.put("BoneMassKg", scaleMeasurement.getBoneMassKg());
        if (scaleMeasurement.getBoneMassPound() > 0)
            values.put("BoneMassPound", scaleMeasurement.getBoneMassPound());

        // BMI, the energy values and the activity grade are always written, including zeros.
        values.put("BMI", scaleMeasurement.getBMI());
        values.put("BMRKCal", scaleMeasurement.getBMRKCal());
        values.put("AMRKCal", scaleMeasurement.getAMRKCal());
        values.put("ActivityGrade", scaleMeasurement.getActivityGrade());
        values.put("Comment", scaleMeasurement.getComment());
        values.put("IncludeInGraph", scaleMeasurement.getIncludeInGraph());
        values.put("IsAddedManually", scaleMeasurement.getIsAddedManually());
        values.put("IsUpdatedManually", scaleMeasurement.getIsUpdatedManually());
        values.put("DeviceId", scaleMeasurement.getDeviceId());
        values.put("CreatedDate", scaleMeasurement.getCreatedDate());
        values.put("UpdatedDate", scaleMeasurement.getUpdatedDate());
        values.put("DeletedDate", scaleMeasurement.getDeletedDate());
        values.put("Revision", scaleMeasurement.getRevision());
        values.put("IsDeleted", scaleMeasurement.getIsDeleted());
        values.put("Impedance", scaleMeasurement.getImpedance());
        values.put("Source", scaleMeasurement.getSource());
        values.put("GlobalTime", scaleMeasurement.getGlobalTime());
        values.put("UpdatedSource", scaleMeasurement.getUpdatedSource());
        values.put("IsNewRecord", scaleMeasurement.getIsNewRecord());
        values.put("WeightGoalKg", scaleMeasurement.getWeightGoalKg());
        values.put("WeightGoalLb", scaleMeasurement.getWeightGoalLb());
        return values;
    }




	/**
	 * Upserts blood pressure measurements by Source. A strictly later server GlobalTime replaces
	 * the row, unparsable times skip the update, and an unknown Source is inserted unless flagged
	 * deleted.
	 */
	private void insertMeasurements(ArrayList<BPMeasurements> measurementslist) {
		SQLiteDatabase bpMeasurementsdtb = DatabaseManager.getInstance().openDatabase();
		for (int i = 0; i < measurementslist.size(); i++) {
			ContentValues measurementsContentValues;
			BPMeasurements measurementsdata = measurementslist.get(i);
			Cursor cursorBPMeasurements = bpMeasurementsdtb.rawQuery("Select * from Measurements where Source=?", new String[] { String.valueOf(measurementsdata.getSource()) });
			//if records with same source id exists
			if (cursorBPMeasurements.getCount() > 0 && cursorBPMeasurements.moveToFirst()) {
				Date syncrecordDate = null, failurerecordDate = null;
				try {
					syncrecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursorBPMeasurements.getString(cursorBPMeasurements.getColumnIndex("GlobalTime")).substring(0, 19));
					failurerecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(measurementsdata.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertMeasurements()", e);log.error("insertMeasurements() - ", e);
				}
				// Both dates must have parsed, so a bad GlobalTime leaves the stored row
				// unchanged.
				if (failurerecordDate != null && syncrecordDate != null && failurerecordDate.getTime() > syncrecordDate.getTime()) {
					measurementsContentValues = insertBPMeasurementDetails(measurementsdata);
					bpMeasurementsdtb.update(sync_BPMeasurements, measurementsContentValues, "Source=?", new String[] { String.valueOf(measurementsdata.getSource()) });
				}
			} else { //else insert it as new
				if(measurementsdata.isIsDeleted() == false) {
					measurementsContentValues = insertBPMeasurementDetails(measurementsdata);
					bpMeasurementsdtb.insert(sync_BPMeasurements, null, measurementsContentValues);
				}
			}
			cursorBPMeasurements.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Builds the values for a blood pressure row.
	 */
	private ContentValues insertBPMeasurementDetails(BPMeasurements measurementsdata) {
		String measurementDate = "", measurementTime = "";
		ContentValues measurementsContentValues = new ContentValues();
		
		measurementsContentValues.put("UserId", Constants.USER_ID);
		try {
			// MeasurementDate keeps only the date part of the server's date, while MeasurementTime
			// below is the full timestamp in the dash pattern. Either stays empty when its parse
			// fails.
			Date date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(measurementsdata.getMeasurementDate());
			measurementDate = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
		} catch (ParseException e) {
			Log.e(TAG, "insertBPMeasurementDetails()", e);
			log.error("insertBPMeasurementDetails() - ", e);
		}
		measurementsContentValues.put("MeasurementDate", measurementDate);

		try {
			Date date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(measurementsdata.getMeasurementTimeWithDate());
			measurementTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date);
		} catch (ParseException e) {
			Log.e(TAG, "insertBPMeasurementDetails()", e);
			log.error("insertBPMeasurementDetails() - ", e);
		}
		int diastolicvalue = measurementsdata.getDiastolic();
		long mad = 0;
		int systolicvalue = measurementsdata.getSystolic();
		// MAD is the diastolic value plus a third of the difference between systolic and
		// diastolic. Example: systolic 120 and diastolic 80 give 80 + 40/3 = 93.33, which
		// Math.round turns into 93.
		double intTemp = (double) diastolicvalue + (((double) 1/(double) 3) * ((double) systolicvalue - (double) diastolicvalue));

		try
		{
			mad = Math.round(intTemp);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "insertBPMeasurementDetails()", ex);
			log.error("insertBPMeasurementDetails() - ", ex);
			mad = Math.round((double) diastolicvalue + (((double) 1/(double) 3) * ((double) systolicvalue - (double) diastolicvalue + 1)));
		}

		measurementsContentValues.put("MeasurementTime", measurementTime);
		measurementsContentValues.put("Systolic", systolicvalue);
		measurementsContentValues.put("Diastolic", diastolicvalue);
		measurementsContentValues.put("Pulse", measurementsdata.getPulse());
		measurementsContentValues.put("Comment", measurementsdata.getComment());
		measurementsContentValues.put("IncludeInGraph", measurementsdata.isIncludeInGraph());//include in graph value
		measurementsContentValues.put("IsAddedManually", measurementsdata.isIsAddedManually());
		measurementsContentValues.put("IsUpdatedManually", measurementsdata.isIsUpdatedManually());
		measurementsContentValues.put("DeviceId", measurementsdata.getDeviceId());
		// The duration text is resolved to a local DeviceClassDurationSettings ID for the current
		// user, or 0 when none matches.
		measurementsContentValues.put("DeviceClassDurationSettingId", getDeviceDurationId(measurementsdata.getDeviceDuration()));
		measurementsContentValues.put("HeartRhythmDisorder", measurementsdata.isHeartRhythmDisturbance());
		measurementsContentValues.put("RestingIndicator", measurementsdata.getRestIndicator());
		measurementsContentValues.put("CreatedDate", measurementsdata.getCreatedDate());
		measurementsContentValues.put("UpdatedDate", measurementsdata.getUpdatedDate());
		measurementsContentValues.put("Revision", measurementsdata.getRevision());
		measurementsContentValues.put("DeletedDate", measurementsdata.getDeletedDate());
		measurementsContentValues.put("IsDeleted", measurementsdata.isIsDeleted());
		// The rounded long is narrowed to int before storing.
		measurementsContentValues.put("MAD", (int) mad);
		measurementsContentValues.put("Source", measurementsdata.getSource());
		measurementsContentValues.put("GlobalTime", measurementsdata.getGlobalTime());
		measurementsContentValues.put("UpdatedSource", measurementsdata.getUpdatedSource());
		measurementsContentValues.put("IsNewRecord", measurementsdata.isIsNewRecord());
		return measurementsContentValues;
	}

	/**
	 * Upserts glucose measurements by Source with the same rule as blood pressure: a later server
	 * time replaces the row, and an unknown Source is inserted unless flagged deleted.
	 */
	private void insertGlucoseMeasurement(ArrayList<GlucoseMeasurements> glucosemeasurementslist) {
		SQLiteDatabase sugarMeasurementsdtb = DatabaseManager.getInstance().openDatabase();
		for (int i = 0; i < glucosemeasurementslist.size(); i++) {
			ContentValues measurementsContentValues;
			GlucoseMeasurements measurementsdata = glucosemeasurementslist.get(i);
			Cursor cursorSugarMeasurement = sugarMeasurementsdtb.rawQuery("Select * from GlucoseMeasurements where Source=?", new String[] { String.valueOf(measurementsdata.getSource()) });
			if (cursorSugarMeasurement.getCount() > 0 && cursorSugarMeasurement.moveToFirst()) {
				Date syncrecordDate = null, failurerecordDate = null;
				try {
					syncrecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursorSugarMeasurement.getString(cursorSugarMeasurement.getColumnIndex("GlobalTime")).substring(0, 19));
					failurerecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(measurementsdata.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertGlucoseMeasurement()", e);
					log.error("insertGlucoseMeasurement() - ", e);
				}
				if (failurerecordDate != null && syncrecordDate != null && failurerecordDate.getTime() > syncrecordDate.getTime()) {
					measurementsContentValues = insertGlucoseMeasurementDetails(measurementsdata);
					sugarMeasurementsdtb.update(sync_GlucoseMeasurement, measurementsContentValues, "Source=?", new String[] { String.valueOf(measurementsdata.getSource()) });
				}
			} else {
				if(measurementsdata.isIsDeleted() == false) {
					measurementsContentValues = insertGlucoseMeasurementDetails(measurementsdata);
					sugarMeasurementsdtb.insert(sync_GlucoseMeasurement, null, measurementsContentValues);
				}
			}
			cursorSugarMeasurement.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Both MeasurementDate and MeasurementTime are derived from the same server timestamp and
	 * written in the same dash pattern, so the two columns hold identical strings.
	 */
	private ContentValues insertGlucoseMeasurementDetails(GlucoseMeasurements measurementsdata) {
		String measurementDate = "", measurementTime = "";
		ContentValues measurementsContentValues = new ContentValues();
		measurementsContentValues.put("UserId", Constants.USER_ID);

		try {
			Date date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(measurementsdata.getMeasurementTimeWithDate());
			measurementDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date);
		} catch (ParseException e) {
			Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
			log.error("insertGlucoseMeasurementDetails() - ", e);
		}
		measurementsContentValues.put("MeasurementDate", measurementDate);

		try {
			Date date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(measurementsdata.getMeasurementTimeWithDate());
			measurementTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date);
		} catch (ParseException e) {
			Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
			log.error("insertGlucoseMeasurementDetails() - ", e);
		}
		measurementsContentValues.put("MeasurementTime", measurementTime);
		measurementsContentValues.put("SugarLevel_mgdl", measurementsdata.getSugarLevelMgDL());
		measurementsContentValues.put("SugarLevel_mmol", measurementsdata.getSugarLevelMMOLL());
		measurementsContentValues.put("Comment", measurementsdata.getComment());
		measurementsContentValues.put("IncludeInGraph", measurementsdata.isIncludeInGraph());
		measurementsContentValues.put("IsAddedManually", measurementsdata.isIsAddedManually());
		measurementsContentValues.put("IsUpdatedManually", measurementsdata.isIsUpdatedManually());
		measurementsContentValues.put("DeviceId", measurementsdata.getDeviceId());
		// The duration ID lookup relies on the duration settings merged earlier in
		// insertDownloadedRecords.
		measurementsContentValues.put("DeviceClassDurationSettingId", getDeviceDurationId(measurementsdata.getDeviceDuration()));
		measurementsContentValues.put("Marking", measurementsdata.getMarking());
		measurementsContentValues.put("CreatedDate", measurementsdata.getCreatedDate());
		measurementsContentValues.put("UpdatedDate", measurementsdata.getUpdatedDate());
		measurementsContentValues.put("Revision", measurementsdata.getRevision());
		measurementsContentValues.put("DeletedDate", measurementsdata.getDeletedDate());
		measurementsContentValues.put("IsDeleted", measurementsdata.isIsDeleted());
		measurementsContentValues.put("Source", measurementsdata.getSource());
		measurementsContentValues.put("GlobalTime", measurementsdata.getGlobalTime());
		measurementsContentValues.put("UpdatedSource", measurementsdata.getUpdatedSource());
		measurementsContentValues.put("IsNewRecord", measurementsdata.isIsNewRecord());
		return measurementsContentValues;
	}

	/**
	 * Upserts medications by Source. An existing row is replaced when the server GlobalTime is
	 * later, and a new row is inserted unless flagged deleted.
	 */
	private void insertMedications(ArrayList<Medication> medications) {
		SQLiteDatabase medicationsdtb = DatabaseManager.getInstance().openDatabase();
		for (int i = 0; i < medications.size(); i++) {
			ContentValues medicationsContentValues;
			Medication medicationsdata = medications.get(i);
			Cursor cursorMedication = medicationsdtb.rawQuery("Select * from Medication where Source=?", new String[] { String.valueOf(medicationsdata.getSource()) });
			if (cursorMedication.getCount() > 0 && cursorMedication.moveToFirst()) { // for update
				Date syncrecordDate = null, failurerecordDate = null;
				try {
					syncrecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursorMedication.getString(cursorMedication.getColumnIndex("GlobalTime")).substring(0, 19));
					failurerecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(medicationsdata.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertMedications()", e);log.error("insertMedications() - ", e);
				}
				if (failurerecordDate.getTime() > syncrecordDate.getTime()) {
					medicationsContentValues = insertMedicationDetails(medicationsdata);
					medicationsdtb.update(sync_Medication, medicationsContentValues, "Source=?", new String[] { String.valueOf(medicationsdata.getSource()) });
				}
			} else {
				if(medicationsdata.getIsDeleted() == false) {
					medicationsContentValues = insertMedicationDetails(medicationsdata);
					medicationsdtb.insert(sync_Medication, null, medicationsContentValues);
				}
			}
			cursorMedication.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * UserId is the current user, and the other columns are copied straight from the server
	 * object.
	 */
	private ContentValues insertMedicationDetails(Medication medicationsdata) {
		ContentValues medicationsContentValues = new ContentValues();
		medicationsContentValues.put("UserId", Constants.USER_ID);
		medicationsContentValues.put("MedicationName", medicationsdata.getMedicationName());
		medicationsContentValues.put("Strength", medicationsdata.getStrength());
		medicationsContentValues.put("StrengthUnit", medicationsdata.getStrengthUnit());
		medicationsContentValues.put("Dose", medicationsdata.getDose());
		medicationsContentValues.put("DoseUnit", medicationsdata.getDoseUnit());
		medicationsContentValues.put("HowTaken", medicationsdata.getHowTaken());
		medicationsContentValues.put("HowOftenTaken", medicationsdata.getHowOftenTaken());
		medicationsContentValues.put("ReasonForTaking", medicationsdata.getReasonForTaking());
		medicationsContentValues.put("Note", medicationsdata.getNote());
		medicationsContentValues.put("CreatedDate", medicationsdata.getCreatedDate());
		medicationsContentValues.put("UpdatedDate", medicationsdata.getUpdatedDate());
		medicationsContentValues.put("UpdatedSource", medicationsdata.getUpdatedSource());
		medicationsContentValues.put("DeletedDate", medicationsdata.getDeletedDate());
		medicationsContentValues.put("IsDeleted", medicationsdata.getIsDeleted());
		medicationsContentValues.put("Source", medicationsdata.getSource());
		medicationsContentValues.put("GlobalTime", medicationsdata.getGlobalTime());
		medicationsContentValues.put("Revision", medicationsdata.getRevision());
		medicationsContentValues.put("IsNewRecord", medicationsdata.getIsNewRecord());
		return medicationsContentValues;
	}

	/**
	 * Upserts master medications by MasterMedicationId with no GlobalTime check. Existing rows are
	 * overwritten with the server values, including the deletion fields, while a new ID is
	 * inserted only if not deleted.
	 */
	private void insertMasterMedication(ArrayList<MasterMedication> medicationmasterlist) {
		SQLiteDatabase medicationMasterdtb = DatabaseManager.getInstance().openDatabase();
		for (int i = 0; i < medicationmasterlist.size(); i++) {
			MasterMedication mastermeddata = medicationmasterlist.get(i);
			ContentValues masterContentValues = new ContentValues();
			masterContentValues.put("MasterMedicationId", mastermeddata.getMedicationId());
			masterContentValues.put("MedicationName", mastermeddata.getMedicationName());
			masterContentValues.put("CreatedDate", mastermeddata.getCreatedDate());
			masterContentValues.put("UpdatedDate", mastermeddata.getUpdatedDate());
			masterContentValues.put("Revision", mastermeddata.getRevision());
			masterContentValues.put("DeletedDate", mastermeddata.getDeletedDate());
			masterContentValues.put("IsDeleted", mastermeddata.getIsDeleted());
			Cursor cursorMasteMedication = medicationMasterdtb.rawQuery("select * from MedicationMaster where MasterMedicationId=" + mastermeddata.getMedicationId(), null);
			if (cursorMasteMedication.getCount() > 0 && cursorMasteMedication.moveToFirst()) {
				medicationMasterdtb.update(sync_MasterMedication, masterContentValues, "MasterMedicationId=" + mastermeddata.getMedicationId(), null);
			} else {
				if(mastermeddata.getIsDeleted() == false) {
					medicationMasterdtb.insert(sync_MasterMedication, null, masterContentValues);
				}
			}
			cursorMasteMedication.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Updates the WeightSettings row with the same Source when the server copy is newer, copying
	 * the targets into Constants and raising the weight refresh flags. There is no insert path.
	 */
	private void insertWeightSetting(ArrayList<WeightSettings> weightlist) {
		SQLiteDatabase weightSettingsdtb = DatabaseManager.getInstance().openDatabase();
		ContentValues weightSettingValues;
		for (int i = 0; i < weightlist.size(); i++) {
			WeightSettings weightSettings = weightlist.get(i);
			Cursor mCursorWeight = weightSettingsdtb.rawQuery("Select * From WeightSettings where Source=?", new String[] { String.valueOf(weightSettings.getSource()) });
			if (mCursorWeight.getCount() > 0 && mCursorWeight.moveToFirst()) {
				Date syncrecordDate = null, failurerecordDate = null;
				try {
					syncrecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(mCursorWeight.getString(mCursorWeight.getColumnIndex("GlobalTime")).substring(0, 19));
					failurerecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(weightSettings.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertWeightSettings()", e);log.error("insertWeightSettings() - ", e);
				}
				// Both times must have parsed and the server time must be strictly later.
				if (failurerecordDate != null && syncrecordDate != null && failurerecordDate.getTime() > syncrecordDate.getTime()) {
					weightSettingValues = new ContentValues();
					weightSettingValues.put("UserId", Constants.USER_ID);
					weightSettingValues.put("TargetWeightKg", weightSettings.getTargetWeightKg());
					Constants.TargetWeightKG = weightSettings.getTargetWeightKg();
					weightSettingValues.put("TargetWeightLb", weightSettings.getTargetWeightLb());
					Constants.TargetWeightLB = weightSettings.getTargetWeightLb();
					weightSettingValues.put("CreatedDate", weightSettings.getCreatedDate());
					weightSettingValues.put("UpdatedDate", weightSettings.getUpdatedDate());
					weightSettingValues.put("Revision", weightSettings.getRevision());
					weightSettingValues.put("DeletedDate", weightSettings.getDeletedDate());
					weightSettingValues.put("IsDeleted", weightSettings.getIsDeleted());
					weightSettingValues.put("Source", weightSettings.getSource());
					weightSettingValues.put("GlobalTime", weightSettings.getGlobalTime());
					weightSettingValues.put("UpdatedSource", weightSettings.getUpdatedSource());
					weightSettingValues.put("IsNewRecord", weightSettings.isNewRecord());
					weightSettingsdtb.update(sync_WeightSettings, weightSettingValues, "Source=?", new String[] { String.valueOf(weightSettings.getSource()) });
					Constants.isGewichtGraphNeedToUpdate = true;
					Constants.isGewichtRecordAddedOrUpdated = true;
					Constants.UPDATE_GEWICHT_GUAGE = true;
				}
				mCursorWeight.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Upserts lookup rows by Source. An update needs a strictly later server GlobalTime, and an
	 * insert needs a row that is not deleted. One try block covers the list, so an exception ends
	 * the loop, and the finally block releases the database.
	 */
	private void insertLookUp(ArrayList<LookUp> arrLookUp) {
		ContentValues lookUpContentValue;
		SQLiteDatabase lookUpdtb = DatabaseManager.getInstance().openDatabase();
		try {
			for (int i = 0; i < arrLookUp.size(); i++) {
				LookUp lookUp = arrLookUp.get(i);
				lookUpContentValue = getLookUpContentValue(lookUp);
				Cursor mCurosrLookUp = lookUpdtb.rawQuery("Select * From LookUp where Source=?", new String[] { String.valueOf(lookUp.getSource()) });
				if (mCurosrLookUp.getCount() > 0 && mCurosrLookUp.moveToFirst()) {
					Date syncrecordDate = null, failurerecordDate = null;
					try {
						String globalTimeFromDB = mCurosrLookUp.getString(mCurosrLookUp.getColumnIndex("GlobalTime")).substring(0, 19);
						
						// Time strings with T use the time-zone pattern, others the UTC pattern,
						// as in the relationship merge.
						syncrecordDate = globalTimeFromDB.contains("T") ?
								com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTimeFromDB) :
								com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTimeFromDB);

						String globalTimeFromSync = lookUp.getGlobalTime();
						failurerecordDate = globalTimeFromSync.contains("T") ?
								com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTimeFromSync) :
								com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTimeFromSync);
					} catch (ParseException e) {
						Log.e(TAG, "insertLookUp()", e);log.error("insertLookUp() - ", e);
					}
					if (failurerecordDate.getTime() > syncrecordDate.getTime()) {
						lookUpdtb.update("LookUp", lookUpContentValue, "Source=?", new String[] { String.valueOf(lookUp.getSource()) });
					}
				} else {
					if (!lookUp.isDeleted()) {
						lookUpdtb.insert("LookUp", null, lookUpContentValue);
						// Each inserted lookup row removes
						// IsMasterDataSyncCompletedAfterAppUpgradeTo19 from the app-upgrade
						// preferences and commits the change synchronously.
						SharedPreferences.Editor editor = sharedPreferencesAppUpgrade.edit();
						editor.remove("IsMasterDataSyncCompletedAfterAppUpgradeTo19");
						editor.commit();
					}
				}
				mCurosrLookUp.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, "insertLookUp()", ex);log.error("insertLookUp() - ", ex);
		} finally {
			if (lookUpdtb != null && lookUpdtb.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * The values carry no UserId; lookup rows are keyed only by Source.
	 */
	private ContentValues getLookUpContentValue(LookUp lookUp) {
		ContentValues lookUpContentValue = new ContentValues();
		lookUpContentValue.put("Name", lookUp.getName());
		lookUpContentValue.put("LookUpKey", lookUp.getLookUpKey());
		lookUpContentValue.put("Value", lookUp.getValue());
		lookUpContentValue.put("Sequence", lookUp.getSequence());
		lookUpContentValue.put("Description", lookUp.getDescription());
		lookUpContentValue.put("CreatedDate", lookUp.getCreatedDate());
		lookUpContentValue.put("IsDeleted", lookUp.isDeleted());
		lookUpContentValue.put("Source", lookUp.getSource());
		lookUpContentValue.put("GlobalTime", lookUp.getGlobalTime());
		return lookUpContentValue;
	}



    /**
     * To insert MeasurementMedicationRef data into local database
     *
     * @param datas
     */
    private void insertMeasurementMedicationRef(ArrayList<MeasurementMedicationRef> datas) {
        // Upserts measurement-medication links by Source. A strictly later server GlobalTime
        // replaces the row, and an unknown Source is inserted unless flagged deleted.
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < datas.size(); i++) {
            MeasurementMedicationRef measMedDosage = datas.get(i);
            Cursor cursorSrc = db.rawQuery("Select * from MeasurementMedicationRef where Source=?",
                    new String[]{measMedDosage.getSource()});

            if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
                Date dateTableGlobalTime = null, dateServerGlobalTime = null;
                try {
                    dateTableGlobalTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().
                            parse(cursorSrc.getString(cursorSrc.getColumnIndex("GlobalTime"))
                                    .substring(0, 19));
                    dateServerGlobalTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().
                            parse(measMedDosage.getGlobalTime());
                } catch (ParseException e) {
                    Log.e(TAG, "insertMeasurementMedicationRef()", e);
                    log.error("insertMeasurementMedicationRef() - " ,e);
                }
                if (dateServerGlobalTime != null && dateTableGlobalTime != null
                        && dateServerGlobalTime.getTime() > dateTableGlobalTime.getTime()) {
                    ContentValues contentValues = insertMeasurementMedicationRefDetails(measMedDosage);
                    db.update(sync_MeasurementMedicationRef, contentValues, "Source=?",
                            new String[]{measMedDosage.getSource()});
                }
            } else {
                if (!measMedDosage.isIsDeleted()) {
                    ContentValues contentValues = insertMeasurementMedicationRefDetails(measMedDosage);
                    db.insert(sync_MeasurementMedicationRef, null, contentValues);
                }
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Insert MeasurementMedicationRef data into content value
     *
     * @param measMedDosage
     * @return
     */
    private ContentValues insertMeasurementMedicationRefDetails(MeasurementMedicationRef measMedDosage) {
        // Builds a link row by resolving server-side references to local IDs.
        ContentValues contentValues = new ContentValues();
        // MedicationId is resolved from the medication's Source only when the server ID is
        // positive, otherwise 0.
        contentValues.put("MedicationId", measMedDosage.getMedicationId() > 0 ? getMedicationID(measMedDosage.getMedicationRecordSource()) : 0);
        // Each measurement link is put only when its source string is non-empty. It is resolved to
        // the local row ID, or 0 when that row is not stored.
        if (measMedDosage.getGlucoseMeasurementRecordSource() != null && measMedDosage.getGlucoseMeasurementRecordSource().length() > 0)
            contentValues.put("GlucoseMeasurementId", getGlucoseMeasurementID(measMedDosage.getGlucoseMeasurementRecordSource()));
        if (measMedDosage.getBPMeasurementsRecordSource() != null && measMedDosage.getBPMeasurementsRecordSource().length() > 0)
            contentValues.put("MeasurementID", getBPMeasurementID(measMedDosage.getBPMeasurementsRecordSource()));
        if (measMedDosage.getScaleMeasurementRecordSource() != null && measMedDosage.getScaleMeasurementRecordSource().length() > 0)
            contentValues.put("ScaleMeasurementID", getScaleMeasurementID(measMedDosage.getScaleMeasurementRecordSource()));
        if (measMedDosage.getASMeasurementDetailsRecordSource() != null && measMedDosage.getASMeasurementDetailsRecordSource().length() > 0)
            contentValues.put("ASMeasurementDetailID", getASMeasurementDetailID(measMedDosage.getASMeasurementDetailsRecordSource()));
        if (measMedDosage.getSleepMasterRecordSource() != null && measMedDosage.getSleepMasterRecordSource().length() > 0)
            contentValues.put("SleepMasterId", getSleepMeasurementID(measMedDosage.getSleepMasterRecordSource()));
        contentValues.put("UserId", Constants.USER_ID);
        contentValues.put("Dose", measMedDosage.getDose());
        contentValues.put("DoseUnit", measMedDosage.getDoseUnit());
        contentValues.put("HowOftenTaken", measMedDosage.getHowOftenTaken());
        contentValues.put("CreatedDate", measMedDosage.getCreatedDate());
        contentValues.put("UpdatedDate", measMedDosage.getUpdatedDate());
        contentValues.put("UpdatedSource", measMedDosage.getUpdatedSource());
        contentValues.put("DeletedDate", measMedDosage.getDeletedDate());
        contentValues.put("IsDeleted", measMedDosage.isIsDeleted());
        contentValues.put("Source", measMedDosage.getSource());
        contentValues.put("GlobalTime", measMedDosage.getGlobalTime());
        contentValues.put("Revision", measMedDosage.getRevision());
        contentValues.put("IsNewRecord", measMedDosage.isIsNewRecord());
        return contentValues;
    }

    /**
     * Get MedicationID using Medication source
     *
     * @param medicationSource
     * @return
     */
    private int getMedicationID(String medicationSource) {
        // Returns 0 when no Medication row has that Source, and the first match when several do.
        // Each ID lookup below follows the same pattern for its own table and opens and releases
        // the database itself.
        int medicationID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("Medication", new String[]{"MedicationId"},
                "Source=?", new String[]{medicationSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            medicationID = cursorSrc.getInt(cursorSrc.getColumnIndex("MedicationId"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationID;
    }

    /**
     * Get ScaleMeasurementID using Scale source
     *
     * @param scaleSource
     * @return
     */
    private int getScaleMeasurementID(String scaleSource) {
        // Scale measurement ID by Source, 0 when not stored.
        int scaleMeasurementID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("ScaleMeasurements", new String[]{"ScaleMeasurementID"},
                "Source=?", new String[]{scaleSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            scaleMeasurementID = cursorSrc.getInt(cursorSrc.getColumnIndex("ScaleMeasurementID"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return scaleMeasurementID;
    }

    /**
     * Get ASMeasurementDetailID using ASMeasurementDetails source
     *
     * @param ASMeasurementDetailSource
     * @return
     */
    private int getASMeasurementDetailID(String ASMeasurementDetailSource) {
        // Activity detail ID by Source, 0 when not stored.
        int ASMeasurementDetailID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("ASMeasurementDetails", new String[]{"ASMeasurementDetailId"},
                "Source=?", new String[]{ASMeasurementDetailSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            ASMeasurementDetailID = cursorSrc.getInt(cursorSrc.getColumnIndex("ASMeasurementDetailId"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return ASMeasurementDetailID;
    }

    /**
     * Get SleepMeasurementID using sleepMaster source
     *
     * @param SleepMasterSource
     * @return
     */
    private int getSleepMeasurementID(String SleepMasterSource) {
        // Sleep master ID by Source, 0 when not stored.
        int SleepMeasurementID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("SleepMaster", new String[]{"SleepMasterId"},
                "Source=?", new String[]{SleepMasterSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            SleepMeasurementID = cursorSrc.getInt(cursorSrc.getColumnIndex("SleepMasterId"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return SleepMeasurementID;
    }

    /**
     * Get BPMeasurementID using BPMonitor source
     *
     * @param measurementsSource
     * @return
     */
    private int getBPMeasurementID(String measurementsSource) {
        // Blood pressure measurement ID by Source, 0 when not stored.
        int measurementID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("Measurements", new String[]{"MeasurementID"},
                "Source=?", new String[]{measurementsSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            measurementID = cursorSrc.getInt(cursorSrc.getColumnIndex("MeasurementID"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return measurementID;
    }

    /**
     * Get GlucoseMeasurementID using GM source
     *
     * @param glucoseMeasurementsSource
     * @return
     */
    private int getGlucoseMeasurementID(String glucoseMeasurementsSource) {
        // Glucose measurement ID by Source, 0 when not stored.
        int glucoseMeasurementID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("GlucoseMeasurements", new String[]{"GlucoseMeasurementID"},
                "Source=?", new String[]{glucoseMeasurementsSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            glucoseMeasurementID = cursorSrc.getInt(cursorSrc.getColumnIndex("GlucoseMeasurementID"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return glucoseMeasurementID;
    }

    /**
     * To insert ProductOverview data into local database
     *
     * @param data
     */
    private void insertProductOverview(ArrayList<ProductOverview> data) {
        // Upserts product overview rows by ProductOverviewId with no GlobalTime or deletion check.
        // The ID is added to the values only on insert.
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < data.size(); i++) {
            ProductOverview starterGuide = data.get(i);
            ContentValues statementTypeGuide = new ContentValues();
            statementTypeGuide.put("ProductOverviewValue", starterGuide.getProductOverviewValue());
            statementTypeGuide.put("ProductCategoryName", starterGuide.getProductCategoryName());
            statementTypeGuide.put("ImageName", starterGuide.getImageName());
            statementTypeGuide.put("Culture", starterGuide.getCulture());
            statementTypeGuide.put("CreatedDate", starterGuide.getCreatedDate());
            statementTypeGuide.put("UpdatedDate", starterGuide.getUpdatedDate());
            statementTypeGuide.put("Revision", starterGuide.getRevision());
            statementTypeGuide.put("DeletedDate", starterGuide.getDeletedDate());
            statementTypeGuide.put("CreatedBy", starterGuide.getCreatedBy());
            statementTypeGuide.put("UpdatedBy", starterGuide.getUpdatedBy());
            statementTypeGuide.put("Sequence", starterGuide.getSequence());
            Cursor cursor = db.query(sync_ProductOverview, null,
                    "ProductOverviewId=" + starterGuide.getProductOverviewId(), null,
                    null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                db.update(sync_ProductOverview, statementTypeGuide, "ProductOverviewId=" + starterGuide.getProductOverviewId(), null);
            } else {
                statementTypeGuide.put("ProductOverviewId", starterGuide.getProductOverviewId());
                db.insert(sync_ProductOverview, null, statementTypeGuide);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert ProductOverviewDetails data into local database
     *
     * @param productOverviewDetails
     */
    private void insertProductOverviewDetails(ArrayList<ProductOverviewDetails> productOverviewDetails) {
        // Only updates product overview detail rows whose Id already exists. Unknown Ids are
        // skipped, so new details are not created here.
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < productOverviewDetails.size(); i++) {
            ProductOverviewDetails overviewDetails = productOverviewDetails.get(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put("ProductOverviewValue", overviewDetails.getProductOverviewValue());
            contentValues.put("ProductName", overviewDetails.getProductName());
            contentValues.put("ShortDescription", overviewDetails.getShortDescription());
            contentValues.put("DetailDescription", overviewDetails.getDetailDescription());
            contentValues.put("Culture", overviewDetails.getCulture());
            contentValues.put("SmallImageName", overviewDetails.getSmallImageName());
            contentValues.put("BigImageName", overviewDetails.getBigImageName());
            contentValues.put("CreatedDate", overviewDetails.getCreatedDate());
            contentValues.put("UpdatedDate", overviewDetails.getUpdatedDate());
            contentValues.put("Revision", overviewDetails.getRevision());
            contentValues.put("DeletedDate", overviewDetails.getDeletedDate());
            contentValues.put("CreatedBy", overviewDetails.getCreatedBy());
            contentValues.put("UpdatedBy", overviewDetails.getUpdatedBy());
            contentValues.put("Sequence", overviewDetails.getSequence());
            String where = "Id=" + overviewDetails.getId();
            Cursor cursorSrc = db.query(sync_ProductOverviewDetails, null, where, null, null, null, null);
            if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
                contentValues.put("Id", overviewDetails.getId());
                db.update(sync_ProductOverviewDetails, contentValues, where, null);
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert BPInfo data into local database
     *
     * @param BPInfoData
     */
    private void insertBPInfo(ArrayList<BPInfo> BPInfoData) {
        // Upserts by Id with no GlobalTime check. Deleted entries still overwrite existing rows
        // but are not inserted when new.
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < BPInfoData.size(); i++) {
            BPInfo bloodPressureInfo = BPInfoData.get(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put("Id", bloodPressureInfo.getId());
            contentValues.put("Info", bloodPressureInfo.getInfo());
            contentValues.put("Culture", bloodPressureInfo.getCulture());
            contentValues.put("CreatedDate", bloodPressureInfo.getCreatedDate());
            contentValues.put("UpdatedDate", bloodPressureInfo.getUpdatedDate());
            contentValues.put("Revision", bloodPressureInfo.getRevision());
            contentValues.put("DeletedDate", bloodPressureInfo.getDeletedDate());
            contentValues.put("IsDeleted", bloodPressureInfo.getIsDeleted());
            contentValues.put("CreatedBy", bloodPressureInfo.getCreatedBy());
            contentValues.put("UpdatedBy", bloodPressureInfo.getUpdatedBy());
            contentValues.put("DeletedBy", bloodPressureInfo.getDeletedBy());
            Cursor cursorSrc = db.rawQuery("select * from BPInfo where Id="
                    + bloodPressureInfo.getId(), null);
            if (cursorSrc.getCount() > 0) {
                db.update(sync_BPInfo, contentValues, "Id=" + bloodPressureInfo.getId(), null);
            } else {
                if (!bloodPressureInfo.getIsDeleted())
                    db.insert(sync_BPInfo, null, contentValues);
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert GlucoseInfo data into local database
     *
     * @param GlucoseInfoData
     */
    private void insertGlucoseInfo(ArrayList<GlucoseInfo> GlucoseInfoData) {
        // Same Id-keyed upsert as the blood pressure info, with an extra Type column.
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < GlucoseInfoData.size(); i++) {
            GlucoseInfo glucoseInfo = GlucoseInfoData.get(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put("Id", glucoseInfo.getId());
            contentValues.put("Info", glucoseInfo.getInfo());
            contentValues.put("Culture", glucoseInfo.getCulture());
            contentValues.put("Type", glucoseInfo.getType());
            contentValues.put("CreatedDate", glucoseInfo.getCreatedDate());
            contentValues.put("UpdatedDate", glucoseInfo.getUpdatedDate());
            contentValues.put("Revision", glucoseInfo.getRevision());
            contentValues.put("DeletedDate", glucoseInfo.getDeletedDate());
            contentValues.put("IsDeleted", glucoseInfo.getIsDeleted());
            contentValues.put("CreatedBy", glucoseInfo.getCreatedBy());
            contentValues.put("UpdatedBy", glucoseInfo.getUpdatedBy());
            contentValues.put("DeletedBy", glucoseInfo.getDeletedBy());
            Cursor cursorSrc = db.rawQuery("select * from GlucoseInfo where Id="
                    + glucoseInfo.getId(), null);
            if (cursorSrc.getCount() > 0) {
                db.update(sync_GlucoseInfo, contentValues, "Id=" + glucoseInfo.getId(), null);
            } else {
                if (!glucoseInfo.getIsDeleted())
                    db.insert(sync_GlucoseInfo, null, contentValues);
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert ScaleInfo data into local database
     *
     * @param scaleInfoData
     */
    private void insertScaleInfo(ArrayList<ScaleInfo> scaleInfoData) {
        // Same Id-keyed upsert for scale info, including Type.
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < scaleInfoData.size(); i++) {
            ScaleInfo scaleInfo = scaleInfoData.get(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put("Id", scaleInfo.getId());
            contentValues.put("Info", scaleInfo.getInfo());
            contentValues.put("Culture", scaleInfo.getCulture());
            contentValues.put("Type", scaleInfo.getType());
            contentValues.put("CreatedDate", scaleInfo.getCreatedDate());
            contentValues.put("UpdatedDate", scaleInfo.getUpdatedDate());
            contentValues.put("Revision", scaleInfo.getRevision());
            contentValues.put("DeletedDate", scaleInfo.getDeletedDate());
            contentValues.put("IsDeleted", scaleInfo.getIsDeleted());
            contentValues.put("CreatedBy", scaleInfo.getCreatedBy());
            contentValues.put("UpdatedBy", scaleInfo.getUpdatedBy());
            contentValues.put("DeletedBy", scaleInfo.getDeletedBy());
            Cursor cursorSrc = db.rawQuery("select * from ScaleInfo where Id="
                    + scaleInfo.getId(), null);
            if (cursorSrc.getCount() > 0) {
                db.update(sync_ScaleInfo, contentValues, "Id=" + scaleInfo.getId(), null);
            } else {
                if (!scaleInfo.getIsDeleted())
                    db.insert(sync_ScaleInfo, null, contentValues);
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To store productoverview images into ProductOverviewImages folder
     *
     * @param productOverviewImages
     */
    private void insertProductOverviewImageList(ArrayList<String> productOverviewImages) {
        // Appends .png when the name lacks it, downloads the bitmap and saves it under the part
        // after the last slash in the ProductOverviewImages folder. Example: a/b/name becomes
        // a/b/name.png and is saved as name.png. A failed download is logged and that image is
        // skipped.
        for (int productOverviewImage = 0; productOverviewImage < productOverviewImages.size(); productOverviewImage++) {
            ProductOverviewImages productOverviewImagesObj = new ProductOverviewImages();
            String imageName = productOverviewImages.get(productOverviewImage);
            if (!imageName.contains(".png"))
                imageName = imageName + ".png";
            Bitmap productOverviewImagesBitmap = null;
            try {
                productOverviewImagesBitmap = productOverviewImagesObj.getBitmapFromURL(imageName);
            } catch (Exception e) {
                Log.e(TAG, "insertProductOverviewImageList()", e);
                log.error("insertProductOverviewImageList() - " ,e);
            }
            String imageName1 = imageName.substring(imageName.lastIndexOf('/') + 1);
            if (productOverviewImagesBitmap != null)
                productOverviewImagesObj.saveBitmap(context, productOverviewImagesBitmap, imageName1, "ProductOverviewImages");
        }
    }

    /**
     * To store productoverviewDetails images into ProductOverviewDetailImages folder
     *
     * @param productOverviewDetailsImages
     */
    private void insertProductOverviewDetailsImageList(ArrayList<String> productOverviewDetailsImages) {
        // Same download and save steps as the overview images, writing into the
        // ProductOverviewDetailImages folder.
        for (int productOverviewDetailImage = 0; productOverviewDetailImage < productOverviewDetailsImages.size(); productOverviewDetailImage++) {
            ProductOverviewImages productOverviewDetailImagesObj = new ProductOverviewImages();
            String imageName = productOverviewDetailsImages.get(productOverviewDetailImage);
            if (!imageName.contains(".png"))
                imageName = imageName + ".png";
            Bitmap productOverviewDetailImagesBitmap = null;
            try {
                productOverviewDetailImagesBitmap = productOverviewDetailImagesObj.getBitmapFromURL(imageName);
            } catch (Exception e) {
                Log.e(TAG, "insertProductOverviewDetailsImageList()", e);
                log.error("insertProductOverviewDetailsImageList() - " ,e);
            }
            String imageName1 = imageName.substring(imageName.lastIndexOf('/') + 1);
            if (productOverviewDetailImagesBitmap != null)
                productOverviewDetailImagesObj.saveBitmap(context, productOverviewDetailImagesBitmap, imageName1, "ProductOverviewDetailImages");
        }
    }


    /**
     * To get sync Values for sync history table
     *
     * @return
     */
    private ContentValues getSyncContentValue() {
        // Base values for a new upload detail row: this run's SyncHistoryId, the current time as
        // UploadStartTime and status 1. Callers add TableName and UploadedRecords.
        String dateTime = Constants.getDateFormatting(new Date(),
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                true);
        ContentValues initialValues = new ContentValues();
        initialValues.put("SyncHistoryId", Constants.SYNC_HISTORY_ID);
        initialValues.put("UploadStartTime", dateTime);
        initialValues.put("UploadStatus", 1);
        return initialValues;
    }



    /**
     * Insert Legal Information
     *
     * @param legalInformationlist
     */
    private void insertLegalInformationList(ArrayList<LegalInformation> legalInformationlist) {
        // Upserts legal information by Id with no GlobalTime check; deleted entries are not
        // inserted when new.
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < legalInformationlist.size(); i++) {
            LegalInformation legalInformation = legalInformationlist.get(i);

            ContentValues contentValues = new ContentValues();
            contentValues.put("Id", legalInformation.getId());
            contentValues.put("Info", legalInformation.getInfo());
            contentValues.put("Culture", legalInformation.getCulture());
            contentValues.put("Type", legalInformation.getType());
            contentValues.put("CreatedDate", legalInformation.getCreatedDate());
            contentValues.put("CreatedBy", legalInformation.getCreatedBy());
            contentValues.put("UpdatedDate", legalInformation.getUpdatedDate());
            contentValues.put("UpdatedBy", legalInformation.getUpdatedBy());
            contentValues.put("DeletedDate", legalInformation.getDeletedDate());
            contentValues.put("DeletedBy", legalInformation.getDeletedBy());
            contentValues.put("IsDeleted", legalInformation.isIsDeleted());
            contentValues.put("Revision", legalInformation.getRevision());
            contentValues.put("GlobalTime", legalInformation.getGlobalTime());

            Cursor cursorSrc = db.rawQuery("select * from " + "LegalInformation" + " where Id="
                    + legalInformation.getId(), null);
            if (cursorSrc.getCount() > 0) {
                db.update("LegalInformation", contentValues, "Id="
                        + legalInformation.getId(), null);
            } else {
                if (!legalInformation.isIsDeleted()) {
                    db.insert("LegalInformation", null, contentValues);
                }
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }



    /**
     * insert app config settings
     *
     * @param appConfigSettings
     */
    private void insertAppConfigSettings(ArrayList<AppConfig> appConfigSettings) {
        // Upserts app configuration by AppConfigID with no GlobalTime check; deleted entries are
        // not inserted when new.
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < appConfigSettings.size(); i++) {
            AppConfig appConfig = appConfigSettings.get(i);
            ContentValues contentValues = getAppConfigContentValues(appConfig);
            Cursor cursor = db.rawQuery("select * from " + "AppConfig"
                    + " where AppConfigID=" + appConfig.getAppConfigID(), null);

            if (cursor.getCount() > 0)
                db.update("AppConfig", contentValues,
                        "AppConfigID=" + appConfig.getAppConfigID(), null);
            else {
                if (!appConfig.isIsDeleted())
                    db.insert("AppConfig", null, contentValues);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert sync history for particular sync
     *
     * @param initialValues
     */
    private void insertSyncHistoryDetail(ContentValues initialValues, String whereCondition) {
        // Every row goes into SyncHistoryDetail. The new row ID is kept in
        // Constants.SYNC_HISTORY_DETAIL_ID, so after several inserts it holds the last one.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Constants.SYNC_HISTORY_DETAIL_ID = (int) db.insert("SyncHistoryDetail", null, initialValues);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Insert app config details
     *
     * @param appConfig
     * @return the ContentValues
     */
    private ContentValues getAppConfigContentValues(AppConfig appConfig) {
        // The key, type and value go into columns named Type, Key and Value.
        ContentValues contentValues = new ContentValues();
        contentValues.put("AppConfigID", appConfig.getAppConfigID());
        contentValues.put("Type", appConfig.getType());
        contentValues.put("Key", appConfig.getKey());
        contentValues.put("Value", appConfig.getValue());
        contentValues.put("IsDeleted", appConfig.isIsDeleted());
        return contentValues;
    }

    /**
     * To mark the current sync history entry as unsuccessful
     */
    private void updateSyncHistoryUnsuccess() {
        // Sets EndTime and status 4 on this run's history row. It relies on insertSyncHistory
        // having set Constants.SYNC_HISTORY_ID earlier in the same run.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String dateTime = Constants.getDateFormatting(new Date(),
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                true);
        ContentValues contentValues = new ContentValues();
        contentValues.put("EndTime", dateTime);
        contentValues.put("Status", 4);
        db.update("SyncHistory", contentValues, "SyncHistoryId="
                + Constants.SYNC_HISTORY_ID, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * get DeviceDurationId
     *
     * @param duration
     * @return
     */
    public int getDeviceDurationId(String duration) {
        // Public lookup of the local duration-setting ID by Duration text for the current user. It
        // returns 0 when none matches and the first row when several do.
        int id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.query("DeviceClassDurationSettings", null, "UserId=? AND Duration=?", new String[]{Constants.USER_ID + "", duration}, null, null, null);
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("DeviceClassDurationSettingId"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * get DeviceClientRelationshipId
     *
     * @return
     */
    private int getDeviceClientRelationshipId(String records) {
        // Finds the local ID of the relationship with the given Source, or 0 when none is stored.
        int id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.query("DeviceClientRelationship", null, "Source=?",
                new String[]{records}, null, null, null);
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("ID"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }


	/**
	 * Sums the rows removed from the queue for each listed table, each delete limited to IDs up to
	 * lastSyncQueueID.
	 */
	private int deleteSynchronizationQueueHistory(int userID, ArrayList<String> tables) {
		int affectedHistoryRows = 0;
		for (String table : tables) {
			affectedHistoryRows += deleteFailedTableRecords(userID, table);
		}
		return affectedHistoryRows;
	}

    /**
     * Deletes the failed records of the synchronization.
     *
     * @param userID          the user id
     * @param currentTableName the current table name
     * @return the number of deleted rows
     */
	private int deleteFailedTableRecords(int userID, String currentTableName) {
		// A delete error is logged and counts as 0 rows, and the finally block releases the
		// database on every path.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			int result = 0;
			try {
				result = database.delete("SynchronizationQueue", "UserId=? AND TableName=? AND ID<=?", new String[]{String.valueOf(userID), currentTableName, lastSyncQueueID + ""});
			} catch (Exception e) {
				Log.e(TAG, "deleteFailedTableRecords");
				log.error(TAG + "deleteFailedTableRecords" + e);
			}
			return result;
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Fetches the original version and the version number of the last Android release.
	 *
	 * @return the original version and the version number
	 */
	private String[] getLastReleaseVersion() {
		// Defaults to an empty original version and version number 0 when no Android row exists or
		// the query fails. Otherwise it takes the row with the lowest ID, since the order is by ID
		// ascending with a limit of 1.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		String[] version = {"", "0"};
		Cursor cursor = null;
		try {
			cursor = database.query("ReleaseVersionMasterTable", new String[]{"OriginalVersion", "VersionNr"}, "Application=?", new String[]{"Android"}, null, null, "ID", "1");
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					version[0] = cursor.getString(cursor.getColumnIndex("OriginalVersion"));
					version[1] = cursor.getString(cursor.getColumnIndex("VersionNr"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getLastReleaseVersion() : " + e.getMessage());
			log.error(TAG + "getLastReleaseVersion()" + e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (database != null && database.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return version;
	}

	/**
	 * Formats the current client time.
	 *
	 * @return client time as a string
	 */
	private String getClientDateTime() {
		// Current device time with time zone, sent as ClientDateTime in the download log fields.
		return com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDashwithTZ().format(new Date());
	}

	/**
	 * Update Activity Sensor Settings from JSON Data when its global time is newer than the current one.
	 *
	 * @param activitySensorSettings object in JSON Data.
	 */
	private void updateActivitySensorSettingsFromJSONData(ActivitySensorSettings activitySensorSettings) {
		// Compares with the in-memory Constants settings, not the database. When either GlobalTime
		// is missing or unparsable, nothing is written. When the server copy is newer, the helper
		// stores it and the global is reloaded from the database.
		Date currentGlobalTimeDate = null;
		Date insertGlobalTimeDate = null;

		try {
			if (activitySensorSettings.getGlobalTime() != null && Constants.currentUserActivitySensorSettings.getGlobalTime() != null) {
				currentGlobalTimeDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(Constants.currentUserActivitySensorSettings.getGlobalTime());
				insertGlobalTimeDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(activitySensorSettings.getGlobalTime());
			}
		} catch (ParseException e) {
			Log.e(TAG, "insertActivitySensorSettings()", e);
			log.error("insertActivitySensorSettings() - ", e);
		}

		if (currentGlobalTimeDate != null && insertGlobalTimeDate != null) {
			if (insertGlobalTimeDate.getTime() > currentGlobalTimeDate.getTime()) {
				if (settingsDataHelper != null) {
					settingsDataHelper.updateASSettingsForSync(activitySensorSettings);
					Constants.currentUserActivitySensorSettings = settingsDataHelper.getActivitySensorSettingsForUser(Constants.USER_ID);
				}
			}
		}
	}

	/**
	 * Builds fresh objects from the server list. UserId is set to the current user, dates are
	 * converted from the T pattern to the dash pattern and GlobalTime is cut to 19 characters.
	 * Optional dates, sources and GlobalTime are only converted or copied when present.
	 */
	private ArrayList<ASMeasurement> parseASMeasurement(ArrayList<ASMeasurement> asMeasurements) {
		ArrayList<ASMeasurement> result = new ArrayList<>();
		for (ASMeasurement asMeasurement : asMeasurements) {
			ASMeasurement currentASMeasurement = new ASMeasurement();
			currentASMeasurement.setASMeasurementId(asMeasurement.getASMeasurementId());
			currentASMeasurement.setUserId(Constants.USER_ID);
			Date date = null;
			try {
				date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurement.getMeasurementDate());
			} catch (ParseException e) {
				log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement date" + e);
			}
			currentASMeasurement.setMeasurementDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date));
			// When the daily calorie consumption is non-zero, the value stored is the
			// getDailyKKcal reading instead.
			if (asMeasurement.getDailyCalConsumption() != 0) {
				currentASMeasurement.setDailyCalConsumption(asMeasurement.getDailyKKcal());
			}
			currentASMeasurement.setFatBurntGram(asMeasurement.getFatBurntGram());
			currentASMeasurement.setFatBurntOunce(asMeasurement.getFatBurntOunce());
			currentASMeasurement.setSmileLevel(asMeasurement.getSmileLevel());
			currentASMeasurement.setTotalDuration(asMeasurement.getTotalDuration());
			currentASMeasurement.setTotalNormalDuration(asMeasurement.getTotalNormalDuration());
			currentASMeasurement.setTotalIntensiveDuration(asMeasurement.getTotalIntensiveDuration());
			currentASMeasurement.setTotalSteps(asMeasurement.getTotalSteps());
			currentASMeasurement.setTotalStepsWalked(asMeasurement.getTotalStepsWalked());
			currentASMeasurement.setTotalStepsRun(asMeasurement.getTotalStepsRun());
			currentASMeasurement.setTotalDistanceKm(asMeasurement.getTotalDistanceKm());
			currentASMeasurement.setTotalNormalDistanceKm(asMeasurement.getTotalNormalDistanceKm());
			currentASMeasurement.setTotalIntensiveDistanceKm(asMeasurement.getTotalIntensiveDistanceKm());
			currentASMeasurement.setTotalDistanceMiles(asMeasurement.getTotalDistanceMiles());
			currentASMeasurement.setTotalNormalDistanceMiles(asMeasurement.getTotalNormalDistanceMiles());
			currentASMeasurement.setTotalIntensiveDistanceMiles(asMeasurement.getTotalIntensiveDistanceMiles());
			currentASMeasurement.setStrideWalkCm(asMeasurement.getStrideWalkCm());
			currentASMeasurement.setStrideRunCm(asMeasurement.getStrideRunCm());
			currentASMeasurement.setDeviceId(asMeasurement.getDeviceId());
			// A zero BMR, goal, goal unit or calorie goal from the server is replaced with the
			// current user's activity settings, so these fields are filled from the local
			// settings.
			if (asMeasurement.getBMR() != 0) {
				currentASMeasurement.setBMR(asMeasurement.getBMR());
			} else {
				currentASMeasurement.setBMR(Constants.currentUserActivitySensorSettings.getBMR());
			}
			if (asMeasurement.getGoal() != 0) {
				currentASMeasurement.setGoal(asMeasurement.getGoal());
			} else {
				currentASMeasurement.setGoal(Constants.currentUserActivitySensorSettings.getGoal());
			}
			if (asMeasurement.getGoalUnit() != 0) {
				currentASMeasurement.setGoalUnit(asMeasurement.getGoalUnit());
			} else {
				currentASMeasurement.setGoalUnit(Constants.currentUserActivitySensorSettings.getGoalUnit());
			}
			if (asMeasurement.getCalorieGoal() != 0) {
				currentASMeasurement.setCalorieGoal(asMeasurement.getCalorieGoal());
			} else {
				currentASMeasurement.setCalorieGoal(Constants.currentUserActivitySensorSettings.getCalorieGoal());
			}
			currentASMeasurement.setIsPartiallyTransferData(asMeasurement.isIsPartiallyTransferData());
			if (asMeasurement.getCreatedDate() != null) {
				Date createdDate = null;
				try {
					createdDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurement.getCreatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getCreateddate" + e);
				}
				currentASMeasurement.setCreatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(createdDate));
			}
			if (asMeasurement.getUpdatedDate() != null) {
				Date updatedDate = null;
				try {
					updatedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurement.getUpdatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getUpdatedDate" + e);
				}
				currentASMeasurement.setUpdatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(updatedDate));
			}
			currentASMeasurement.setIsDeleted(asMeasurement.isIsDeleted());
			currentASMeasurement.setRevision(asMeasurement.getRevision());
			if (asMeasurement.getDeletedDate() != null) {
				Date deletedDate = null;
				try {
					deletedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurement.getDeletedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getDeletedDate" + e);
				}
				currentASMeasurement.setDeletedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(deletedDate));
			}
			if (asMeasurement.getGlobalTime() != null) {
				currentASMeasurement.setGlobalTime(asMeasurement.getGlobalTime().substring(0, 19));
			}

			if (asMeasurement.getSource() != null) {
				currentASMeasurement.setSource(asMeasurement.getSource());
			}
			if (asMeasurement.getUpdatedSource() != null) {
				currentASMeasurement.setUpdatedSource(asMeasurement.getUpdatedSource());
			}
			result.add(currentASMeasurement);
		}
		return result;
	}


	/**
	 * Builds fresh detail objects the same way. The ASMeasurement ID copied here is what
	 * insertDownloadedRecords uses to attach each detail to its summary.
	 */
	private ArrayList<ASMeasurementDetail> parseASMeasurementDetails(ArrayList<ASMeasurementDetail> asMeasurementDetails) {
		ArrayList<ASMeasurementDetail> result = new ArrayList<>();
		for (ASMeasurementDetail asMeasurementDetail : asMeasurementDetails) {
			ASMeasurementDetail currentASMeasurementDetail = new ASMeasurementDetail();
			currentASMeasurementDetail.setASMeasurementDetailId(asMeasurementDetail.getASMeasurementDetailId());
			currentASMeasurementDetail.setASMeasurementID(asMeasurementDetail.getASMeasurementId());
			Date measuremnetDate = null;
			currentASMeasurementDetail.setUserId(Constants.USER_ID);
			try {
				measuremnetDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurementDetail.getMeasurementDate());
			} catch (ParseException e) {
				log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getMeasurementDate" + e);
			}
			currentASMeasurementDetail.setMeasurementDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(measuremnetDate));
			Date currentEndMesuermnetTime = null;
			try {
				currentEndMesuermnetTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurementDetail.getMeasurementTimeWithDate());
			} catch (ParseException e) {
				log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getMeasurementTimeWithDate" + e);
			}
			// MeasurementTime is derived from the full server timestamp and written in the dash
			// pattern, like MeasurementDate above.
			currentASMeasurementDetail.setMeasurementTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(currentEndMesuermnetTime));
			currentASMeasurementDetail.setNormalDuration(asMeasurementDetail.getNormalDuration());
			currentASMeasurementDetail.setIntensiveDuration(asMeasurementDetail.getIntensiveDuration());
			currentASMeasurementDetail.setStepWalked(asMeasurementDetail.getStepWalked());
			currentASMeasurementDetail.setStepRun(asMeasurementDetail.getStepRun());
			currentASMeasurementDetail.setDeviceId(asMeasurementDetail.getDeviceId());
			if (asMeasurementDetail.getComment() != null) {
				currentASMeasurementDetail.setComment(asMeasurementDetail.getComment());
			}
			currentASMeasurementDetail.setIncludeInGraph(asMeasurementDetail.isIncludeInGraph());
			currentASMeasurementDetail.setIsAddedManually(asMeasurementDetail.isIsAddedManually());
			currentASMeasurementDetail.setIsUpdatedManually(asMeasurementDetail.isIsUpdatedManually());
			if (asMeasurementDetail.getCreatedDate() != null) {
				Date createdDate = null;
				try {
					createdDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurementDetail.getCreatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getCreatedDate" + e);
				}
				currentASMeasurementDetail.setCreatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(createdDate));
			}
			if (asMeasurementDetail.getUpdatedDate() != null) {
				Date updatedDate = null;
				try {
					updatedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurementDetail.getUpdatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getUpdatedDate" + e);
				}
				currentASMeasurementDetail.setUpdatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(updatedDate));
			}
			currentASMeasurementDetail.setRevision(asMeasurementDetail.getRevision());
			if (asMeasurementDetail.getDeletedDate() != null) {
				Date deletedDate = null;
				try {
					deletedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurementDetail.getDeletedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getDeletedDate" + e);
				}
				currentASMeasurementDetail.setDeletedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(deletedDate));
			}
			currentASMeasurementDetail.setIsDeleted(asMeasurementDetail.isIsDeleted());

			if (asMeasurementDetail.getGlobalTime() != null) {
				currentASMeasurementDetail.setGlobalTime(asMeasurementDetail.getGlobalTime().substring(0, 19));
			}

			if (asMeasurementDetail.getSource() != null) {
				currentASMeasurementDetail.setSource(asMeasurementDetail.getSource());
			}
			if (asMeasurementDetail.getUpdatedSource() != null) {
				currentASMeasurementDetail.setUpdatedSource(asMeasurementDetail.getUpdatedSource());
			}
			result.add(currentASMeasurementDetail);
		}
		return result;
	}

	/**
	 * Copies the server settings into a new object. The MAC address defaults to an empty string,
	 * and optional dates, sources and GlobalTime are copied only when present. Unlike the
	 * measurement parsers, GlobalTime keeps its full length here.
	 */
	private ActivitySensorSettings parseActivitySensorSettingsFromJSONData(ActivitySensorSettings activitySensorSettings) {
		ActivitySensorSettings currentActivitySensorSettings = new ActivitySensorSettings();
		currentActivitySensorSettings.setGoalSteps(activitySensorSettings.getGoalSteps());
		currentActivitySensorSettings.setStrideWalkCM(activitySensorSettings.getStrideWalkCM());
		currentActivitySensorSettings.setStrideWalkFt(activitySensorSettings.getStrideWalkFt());
		currentActivitySensorSettings.setStrideWalkInch(activitySensorSettings.getStrideWalkInch());
		currentActivitySensorSettings.setStrideRunCM(activitySensorSettings.getStrideRunCM());
		currentActivitySensorSettings.setStrideRunFt(activitySensorSettings.getStrideRunFt());
		currentActivitySensorSettings.setStrideRunInch(activitySensorSettings.getStrideRunInch());
		currentActivitySensorSettings.setWeightPound(activitySensorSettings.getWeightPound());
		currentActivitySensorSettings.setWeightKg(activitySensorSettings.getWeightKg());
		currentActivitySensorSettings.setGoalSleep(activitySensorSettings.getGoalSleep());
		currentActivitySensorSettings.setAlarmHour(activitySensorSettings.getAlarmHour());
		currentActivitySensorSettings.setAlarmMinute(activitySensorSettings.getAlarmMinute());
		currentActivitySensorSettings.setGoalUnit(activitySensorSettings.getGoalUnit());
		currentActivitySensorSettings.setBMR(activitySensorSettings.getBMR());
		currentActivitySensorSettings.setCalorieBurnedPerStep(activitySensorSettings.getCalorieBurnedPerStep());
		currentActivitySensorSettings.setActiveMode(activitySensorSettings.getActiveMode());
		currentActivitySensorSettings.setAlarmStatus(activitySensorSettings.getAlarmStatus());
		currentActivitySensorSettings.setOver100PctGoal(activitySensorSettings.getOver100PctGoal());
		currentActivitySensorSettings.setCalorieGoal(activitySensorSettings.getCalorieGoal());
		if (activitySensorSettings.getMacAddress() != null) {
			currentActivitySensorSettings.setMacAddress(activitySensorSettings.getMacAddress());
		} else {
			currentActivitySensorSettings.setMacAddress("");
		}
		currentActivitySensorSettings.setRevision(activitySensorSettings.getRevision());
		currentActivitySensorSettings.setRevisionCount(activitySensorSettings.getRevisionCount());
		if (activitySensorSettings.getCreatedDate() != null) {
			currentActivitySensorSettings.setCreatedDate(activitySensorSettings.getCreatedDate());
		}
		if (activitySensorSettings.getUpdatedDate() != null) {
			currentActivitySensorSettings.setUpdatedDate(activitySensorSettings.getUpdatedDate());
		}
		if (activitySensorSettings.getDeletedDate() != null) {
			currentActivitySensorSettings.setDeletedDate(activitySensorSettings.getDeletedDate());
		}
		if (activitySensorSettings.getGlobalTime() != null) {
			currentActivitySensorSettings.setGlobalTime(activitySensorSettings.getGlobalTime());
		}
		if (activitySensorSettings.getUpdatedSource() != null) {
			currentActivitySensorSettings.setUpdatedSource(activitySensorSettings.getUpdatedSource());
		}
		if (activitySensorSettings.getSource() != null) {
			currentActivitySensorSettings.setSource(activitySensorSettings.getSource());
		}
		return currentActivitySensorSettings;
	}

	/**
	 * Builds fresh sleep measurements with the current UserId, dates in the dash pattern and
	 * GlobalTime cut to 19 characters. A missing comment becomes an empty string, and the details
	 * list starts empty for insertDownloadedRecords to fill.
	 */
	private ArrayList<SleepMeasurements> parseSleepMeasurementsFromJSONData(ArrayList<SleepMeasurements> sleepMeasurementsList) {
		ArrayList<SleepMeasurements> result = new ArrayList<>();
		for (SleepMeasurements sleepMeasurements: sleepMeasurementsList) {
			SleepMeasurements currentSleepMeasurements = new SleepMeasurements();
			currentSleepMeasurements.setSleepMasterId(sleepMeasurements.getSleepMasterId());
			currentSleepMeasurements.setUserId(Constants.USER_ID);
			Date date = null;
			try {
				date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(sleepMeasurements.getDate());
			} catch (ParseException e) {
				log.error(TAG + "parseSleepMeasurementsFromJSONData :- Error parsing sleepMeasurement getDate" + e);
			}
			currentSleepMeasurements.setDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date));
			currentSleepMeasurements.setDeepSleep(sleepMeasurements.getDeepSleep());
			currentSleepMeasurements.setTotalSleep(sleepMeasurements.getTotalSleep());
			currentSleepMeasurements.setLightSleep(sleepMeasurements.getLightSleep());
			currentSleepMeasurements.setAwake(sleepMeasurements.getAwake());
			currentSleepMeasurements.setGoalSleep(sleepMeasurements.getGoalSleep());
			if (sleepMeasurements.getComment() != null){
				currentSleepMeasurements.setComment(sleepMeasurements.getComment());
			} else {
				currentSleepMeasurements.setComment("");
			}
			currentSleepMeasurements.setIncludeInGraph(sleepMeasurements.isIncludeInGraph());
			currentSleepMeasurements.setIsAddedManually(sleepMeasurements.isIsAddedManually());
			currentSleepMeasurements.setIsUpdatedManually(sleepMeasurements.isIsUpdatedManually());
			currentSleepMeasurements.setDeviceId(sleepMeasurements.getDeviceId());
			currentSleepMeasurements.setRevision(sleepMeasurements.getRevision());
			if (sleepMeasurements.getCreatedDate() != null){
				Date createdDate = null;
				try {
					createdDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(sleepMeasurements.getCreatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseSleepMeasurementsFromJSONData :- Error parsing sleepMeasurement getCreatedDate" + e);
				}
				currentSleepMeasurements.setCreatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(createdDate));
			}
			if (sleepMeasurements.getUpdatedDate() != null){
				Date updatedDate = null;
				try {
					updatedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(sleepMeasurements.getUpdatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseSleepMeasurementsFromJSONData :- Error parsing sleepMeasurement getUpdatedDate" + e);
				}
				currentSleepMeasurements.setUpdatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(updatedDate));
			}
			if (sleepMeasurements.getDeletedDate() != null){
				Date deletedDate = null;
				try {
					deletedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(sleepMeasurements.getDeletedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseSleepMeasurementsFromJSONData :- Error parsing sleepMeasurement getDeletedDate" + e);
				}
				currentSleepMeasurements.setDeletedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(deletedDate));
			}
			currentSleepMeasurements.setIsDeleted(sleepMeasurements.isIsDeleted());
			
			if (sleepMeasurements.getGlobalTime() != null) {
				currentSleepMeasurements.setGlobalTime(sleepMeasurements.getGlobalTime().substring(0, 19));
			}

			if (sleepMeasurements.getSource() != null){
				currentSleepMeasurements.setSource(sleepMeasurements.getSource());
			}
			if (sleepMeasurements.getUpdatedSource() != null){
				currentSleepMeasurements.setUpdatedSource(sleepMeasurements.getUpdatedSource());
			}
			result.add(currentSleepMeasurements);
		}
		return result;
	}


    /**
     * Replaces any previous listener; passing null turns the notification off.
     */
    public void setSyncIntervalTimeListener(SyncIntervalTime syncIntervalTime) {
        this.syncIntervalTime = syncIntervalTime;
    }

    /**
     * Performs only the login step of a sync and reports the outcome through the callback. It
     * calls onUserValid after storing a changed token and the interval, a status-specific method
     * for Deleted, InValid, Locked and DeviceNotVerified, and onUnknownError otherwise, including
     * for PasswordReset. The context string is only logged, and exceptions are reported as
     * UNKNOWN_ERROR.
     */
    public void checkUserAccessToken(final AccessTokenInterface callback, String context)
    {
        log.info(TAG + " checkUserAccessToken called from : "+context);
        try
        {
            // The token loaded here replaces currentAccessToken for this instance, so a later
            // upload or download would use it.
            currentAccessToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID);
            String response = ApiHelper.makeAPiCall(APIPreperationKt.getJsonDataForLoginToApi(this.context,currentAccessToken), ApiHelper.ApiUrl.LOGIN_TO_API,this.context);
            AccessToken accessToken = (new Gson()).fromJson(response,AccessToken.class);
            if(accessToken != null && accessToken.getUserStatus()!= null){
                if(accessToken.getUserStatus().equals("Valid")){

                    // As in the sync methods, the token is stored only when it changed.
                    if(!currentAccessToken.equals(accessToken.getAccessToken())){
                        synchronizationPreferences.putString("AccessToken_"+ Constants.USER_ID,accessToken.getAccessToken());
                        currentAccessToken = accessToken.getAccessToken();
                    }

                    synchronizationPreferences.putInt("SyncIntervalTime_"+ Constants.USER_ID,accessToken.getSyncIntervalTime());
                    // User access token & user status valid
                    callback.onUserValid(accessToken);

                }
                else {
                    log.info(TAG + " checkUserAccessToken - AccessToken: "+accessToken.getUserStatus());
                    if(accessToken.getUserStatus().equals("Deleted")){
                        callback.onUserDeleted();
                    }
                    else if(accessToken.getUserStatus().equals("InValid")){
                        callback.onUserInvalid();
                    }
                    else if(accessToken.getUserStatus().equals("Locked")){
                        callback.onUserLocked();
                    }
                    else if(accessToken.getUserStatus().equals("DeviceNotVerified")){
                        callback.onUserDeviceNotVerified();
                    }
                    else {
                        callback.onUnknownError(accessToken);
                    }

                }
            }
            else {
                // A missing token object or status is reported with its specific error code and
                // then with UNKNOWN_ERROR as well.
                if(accessToken == null){
                    log.debug(TAG + " checkUserAccessToken - AccessToken is null");
                    callback.onUnknownError(Enumeration.AccessTokenErrors.TOKEN_NULL.getAccessTokenStatus());
                }
                else if(accessToken.getUserStatus() == null){
                    log.debug(TAG + " checkUserAccessToken - UserStatus is null");
                    callback.onUnknownError(Enumeration.AccessTokenErrors.USER_STATUS_NULL.getAccessTokenStatus());
                }
                callback.onUnknownError(Enumeration.AccessTokenErrors.UNKNOWN_ERROR.getAccessTokenStatus());
            }
        }
        catch (Exception ex)
        {
            log.error(TAG + " : checkUserAccessToken - error : " + android.util.Log.getStackTraceString(ex));
            callback.onUnknownError(Enumeration.AccessTokenErrors.UNKNOWN_ERROR.getAccessTokenStatus());
        }
    }


    /**
     * Sends the given token to the logout endpoint. Errors are logged and not rethrown, so callers
     * get no failure signal.
     */
    public void doLogoutFromApi(String accessToken)
    {
        try
        {
            String response = ApiHelper.makeAPiCall(APIPreperationKt.getJsonDataForLogoutFromApi(accessToken), ApiHelper.ApiUrl.LOGOUT_FROM_API,this.context);
            log.debug(TAG + "doLogoutFromApi : Expired Access Token Response: " + response);
        }
        catch (Exception ex)
        {
            log.error(TAG + " : doLogoutFromApi - error : " + android.util.Log.getStackTraceString(ex));
        }
    }


    /**
     * UserId is the current user, and both the image blob and the image data are copied as
     * received.
     */
    private ContentValues insertUserProfilePictureDetails(UserProfilePicture userProfilePictureData){
        ContentValues userProfilePictureDetails = new ContentValues();
        userProfilePictureDetails.put("UserId",Constants.USER_ID);
        userProfilePictureDetails.put("ImageBlob",userProfilePictureData.getImageBlob());
        userProfilePictureDetails.put("ImageData",userProfilePictureData.getImageData());
        userProfilePictureDetails.put("IsDeleted",userProfilePictureData.isDeleted());
        userProfilePictureDetails.put("DeletedDate",userProfilePictureData.getDeletedDate());
        userProfilePictureDetails.put("CreatedDate",userProfilePictureData.getCreatedDate());
        userProfilePictureDetails.put("UpdatedDate",userProfilePictureData.getUpdatedDate());
        userProfilePictureDetails.put("GlobalTime",userProfilePictureData.getGlobalTime());
        userProfilePictureDetails.put("Source",userProfilePictureData.getSource());
        userProfilePictureDetails.put("UpdatedSource",userProfilePictureData.getUpdatedSource());
        return userProfilePictureDetails;
    }

    /**
     * Upserts profile pictures by Source. The row is updated when the server GlobalTime is
     * strictly later, and an unknown Source is inserted unless flagged deleted.
     */
    private void insertUserProfilePicture(ArrayList<UserProfilePicture> userProfilePictureDataArrayList){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        for( int i = 0; i < userProfilePictureDataArrayList.size(); i++){
            UserProfilePicture userProfilePictureData = userProfilePictureDataArrayList.get(i);
            Cursor cursor = sqLiteDatabase.rawQuery("Select * from UserProfilePicture where Source = ?",new String[]{String.valueOf(userProfilePictureData.getSource())});
            if(cursor.getCount()>0 && cursor.moveToFirst()){
                String globalTime1  = (cursor.getString(cursor.getColumnIndex("GlobalTime"))).substring(0,19);
                String globalTime2 = userProfilePictureData.getGlobalTime();

                Date dateTime1 = null, dateTime2 = null;
                try {
                    dateTime1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime1);
                    dateTime2 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime2);
                }
                catch (ParseException e){
                    Log.e(TAG,"insertUserProfilePictureCount()",e);
                    log.error("insertUserProfilePictureCount() - ",e);
                }
                // A positive difference in milliseconds means the server copy is newer; zero or
                // less keeps the stored row.
                long result =  dateTime2.getTime() - dateTime1.getTime();
                if(result > 0 ){
                    ContentValues userProfilePictureDetails = insertUserProfilePictureDetails(userProfilePictureData);
                    sqLiteDatabase.update(sync_UserProfilePictureCount,userProfilePictureDetails,"Source = ?",new String[]{String.valueOf(userProfilePictureData.getSource())});
                }
            }
            else {
                if(!userProfilePictureData.isDeleted()) {

                    ContentValues userProfilePictureDetails = insertUserProfilePictureDetails(userProfilePictureData);
                    sqLiteDatabase.insert(sync_UserProfilePictureCount, null, userProfilePictureDetails);
                }
            }
            cursor.close();
        }
    }

    /**
     * Finds queue rows where MedicationName appears but is neither null nor followed by an escaped
     * quote, and wraps the bare value in escaped quotes. Rows are walked from the last to the
     * first. Example: \"MedicationName\":abc, becomes \"MedicationName\":\"abc\",.
     */
    private void removeInvalidMedicationNameData(String AccountEmail){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM SynchronizationQueue where RecordData like '%MedicationName%' AND RecordData not like '%\\\"MedicationName\\\":null%' AND RecordData not like '%\\\"MedicationName\\\":\\\"%'",null);
        if(cursor.getCount()>0){
            cursor.moveToLast();
            while(!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int recordId = cursor.getInt(cursor.getColumnIndex("ID"));

                Log.d("RecordData : ", recordData + " ID : "+recordId);

                int prevIndex = -1;
                int index = 0;
                // Keeps the position of the last occurrence of the escaped key; index stays 0 when
                // none is found.
                while ((prevIndex = recordData.indexOf("\\\"MedicationName\\\":",prevIndex+1)) != -1){
                    System.out.println(prevIndex);
                    index = prevIndex;
                }
                Log.d("Index of MedicationName", ""+index);
                // Skips the 19 characters of backslash, quote, MedicationName, backslash, quote
                // and colon, so the text after the key starts at the bare value.
                String updatedString = recordData.substring(index + 19);
                Log.d("UpdatedRecord",updatedString);
                // The bare value is everything up to the next comma; in
                // ...\"MedicationName\":abc,... it is abc.
                String incorrectString = updatedString.substring(0,updatedString.indexOf(","));
                Log.d("incorrectString",incorrectString);
                // replace rewrites every occurrence of the key followed by that bare value, not
                // only the last one found.
                String finalString = recordData.replace("\\\"MedicationName\\\":"+incorrectString, "\\\"MedicationName\\\":\\\""+incorrectString+"\\\"");
                Log.d("FinalString",finalString);
                ContentValues contentValues = new ContentValues();
                contentValues.put("RecordData",finalString);
                // The corrected text is written back by queue ID, so the rebuilt upload JSON picks
                // it up.
                sqLiteDatabase.update("SynchronizationQueue",contentValues,"ID = ?", new String[]{String.valueOf(recordId)});
                cursor.moveToPrevious();
            }
        }
    }

    /**
     * Same repair for HowOftenTaken: rows containing the field but with neither null nor a quoted
     * value get the bare value wrapped in escaped quotes.
     */
    private void removeInvalidHowOftenTakenData(String AccountEmail){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM SynchronizationQueue where RecordData like '%HowOftenTaken%' AND RecordData not like '%\\\"HowOftenTaken\\\":null%' AND RecordData not like '%\\\"HowOftenTaken\\\":\\\"%'",null);
        if(cursor.getCount()>0){
            cursor.moveToLast();
            while(!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int recordId = cursor.getInt(cursor.getColumnIndex("ID"));

                Log.d("RecordData : ", recordData + " ID : "+recordId);

                int prevIndex = -1;
                int index = 0;
                while ((prevIndex = recordData.indexOf("\\\"HowOftenTaken\\\":",prevIndex+1)) != -1){
                    System.out.println(prevIndex);
                    index = prevIndex;
                }
                Log.d("Index of HowOftenTaken", ""+index);
                // 18 is the length of backslash, quote, HowOftenTaken, backslash, quote and colon.
                String updatedString = recordData.substring(index + 18);
                Log.d("UpdatedRecord",updatedString);
                String incorrectString = updatedString.substring(0,updatedString.indexOf(","));
                Log.d("incorrectString",incorrectString);
                String finalString = recordData.replace("\\\"HowOftenTaken\\\":"+incorrectString, "\\\"HowOftenTaken\\\":\\\""+incorrectString+"\\\"");
                Log.d("FinalString",finalString);
                ContentValues contentValues = new ContentValues();
                contentValues.put("RecordData",finalString);
                sqLiteDatabase.update("SynchronizationQueue",contentValues,"ID = ?", new String[]{String.valueOf(recordId)});
                cursor.moveToPrevious();
            }
        }
    }

    /**
     * Same repair for ReasonForTaking.
     */
    private void removeInvalidReasonForTakingData(String AccountEmail){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM SynchronizationQueue where RecordData like '%ReasonForTaking%' AND RecordData not like '%\\\"ReasonForTaking\\\":null%' AND RecordData not like '%\\\"ReasonForTaking\\\":\\\"%'",null);
        if(cursor.getCount()>0){
            cursor.moveToLast();
            while(!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int recordId = cursor.getInt(cursor.getColumnIndex("ID"));

                Log.d("RecordData : ", recordData + " ID : "+recordId);

                int prevIndex = -1;
                int index = 0;
                while ((prevIndex = recordData.indexOf("\\\"ReasonForTaking\\\":",prevIndex+1)) != -1){
                    System.out.println(prevIndex);
                    index = prevIndex;
                }
                Log.d(TAG, "Index of ReasonForTaking :"+ index);
                // 20 is the length of backslash, quote, ReasonForTaking, backslash, quote and
                // colon.
                String updatedString = recordData.substring(index + 20);
                Log.d("UpdatedRecord",updatedString);
                String incorrectString = updatedString.substring(0,updatedString.indexOf(","));
                Log.d("incorrectString",incorrectString);
                String finalString = recordData.replace("\\\"ReasonForTaking\\\":"+incorrectString, "\\\"ReasonForTaking\\\":\\\""+incorrectString+"\\\"");
                Log.d("FinalString",finalString);
                ContentValues contentValues = new ContentValues();
                contentValues.put("RecordData",finalString);
                sqLiteDatabase.update("SynchronizationQueue",contentValues,"ID = ?", new String[]{String.valueOf(recordId)});
                cursor.moveToPrevious();
            }
        }
    }


    /**
     * Same repair for Note. The LIKE pattern matches any record containing the letters Note; rows
     * that already hold a null or quoted Note are excluded by the other two conditions.
     */
    private void removeInvalidNoteData(String AccountEmail){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM SynchronizationQueue where RecordData like '%Note%' AND RecordData not like '%\\\"Note\\\":null%' AND RecordData not like '%\\\"Note\\\":\\\"%'",null);
        if(cursor.getCount()>0){
            cursor.moveToLast();
            while(!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int recordId = cursor.getInt(cursor.getColumnIndex("ID"));

                Log.d("RecordData : ", recordData + " ID : "+recordId);

                int prevIndex = -1;
                int index = 0;
                while ((prevIndex = recordData.indexOf("\\\"Note\\\":",prevIndex+1)) != -1){
                    System.out.println(prevIndex);
                    index = prevIndex;
                }
                Log.d("Index of Note", ""+index);
                // 9 is the length of backslash, quote, Note, backslash, quote and colon. Example:
                // \"Note\":x, becomes \"Note\":\"x\",.
                String updatedString = recordData.substring(index + 9);
                Log.d("UpdatedRecord",updatedString);
                String incorrectString = updatedString.substring(0,updatedString.indexOf(","));
                Log.d("incorrectString",incorrectString);
                String finalString = recordData.replace("\\\"Note\\\":"+incorrectString, "\\\"Note\\\":\\\""+incorrectString+"\\\"");
                Log.d("FinalString",finalString);
                ContentValues contentValues = new ContentValues();
                contentValues.put("RecordData",finalString);
                sqLiteDatabase.update("SynchronizationQueue",contentValues,"ID = ?", new String[]{String.valueOf(recordId)});
                cursor.moveToPrevious();
            }
        }
    }

    /**
     * Same repair for Comment, the first of the five passes run before the upload.
     */
    private void removeInvalidCommentData(String AccountEmail){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM SynchronizationQueue where RecordData like '%Comment%' AND RecordData not like '%\\\"Comment\\\":null%' AND RecordData not like '%\\\"Comment\\\":\\\"%'",null);
        if(cursor.getCount()>0){
            cursor.moveToLast();
            while(!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int recordId = cursor.getInt(cursor.getColumnIndex("ID"));

                Log.d("RecordData : ", recordData + " ID : "+recordId);

                int prevIndex = -1;
                int index = 0;
                while ((prevIndex = recordData.indexOf("\\\"Comment\\\":",prevIndex+1)) != -1){
                    System.out.println(prevIndex);
                    index = prevIndex;
                }
                Log.d("Index of Comment", ""+index);
                // 12 is the length of backslash, quote, Comment, backslash, quote and colon.
                String updatedString = recordData.substring(index + 12);
                Log.d("UpdatedRecord",updatedString);
                String incorrectString = updatedString.substring(0,updatedString.indexOf(","));
                Log.d("incorrectString",incorrectString);
                String finalString = recordData.replace("\\\"Comment\\\":"+incorrectString, "\\\"Comment\\\":\\\""+incorrectString+"\\\"");
                Log.d("FinalString",finalString);
                ContentValues contentValues = new ContentValues();
                contentValues.put("RecordData",finalString);
                sqLiteDatabase.update("SynchronizationQueue",contentValues,"ID = ?", new String[]{String.valueOf(recordId)});
                cursor.moveToPrevious();
            }
        }
    }

    /**
     * Builds fresh sleep detail objects for the current user.
     */
    private ArrayList<SleepDetails> parseSleepDetailMeasurementsFromJSONData(ArrayList<SleepDetails> sleepDetailMeasurements){
        ArrayList<SleepDetails> sleepDetailJsonSerialized = new ArrayList<>();
        for(SleepDetails sleepDetailMeasurementValueServerResponse:sleepDetailMeasurements){
            Date sleepDetailGlobaltime = null,sleepDetailCreatedDate = null;
            SleepDetails sleepDetailMeasurementValue = new SleepDetails();
            sleepDetailMeasurementValue.setUserId(Constants.USER_ID);
            sleepDetailMeasurementValue.setSleepDetailId(sleepDetailMeasurementValueServerResponse.getSleepDetailId());
            sleepDetailMeasurementValue.setSleepMasterId(sleepDetailMeasurementValueServerResponse.getSleepMasterId());
            // Datetime and CreatedDate are parsed with the T pattern when they contain T, and with
            // the dash pattern otherwise. They are then written back in the dash pattern, so
            // running this parser over its own output gives the same format.
            if(sleepDetailMeasurementValueServerResponse.getDatetime() != null) {
                try{
                    sleepDetailGlobaltime =  (sleepDetailMeasurementValueServerResponse
                            .getDatetime()
                            .indexOf('T') != -1) ?
                            FORMATTER_HELPER.getDfymdthmssDash()
                                    .parse(sleepDetailMeasurementValueServerResponse.getDatetime()):
                            FORMATTER_HELPER.getDfymdhmsDash().
                                    parse(sleepDetailMeasurementValueServerResponse.getDatetime());
                }
                catch (Exception ex){
                    Log.e(TAG,"parseSleepDetailMeasurementsFromJSONData : getDatetime : "+sleepDetailMeasurementValueServerResponse.getDatetime());
                    log.error(TAG+"parseSleepDetailMeasurementsFromJSONData : getDatetime : "+sleepDetailMeasurementValueServerResponse.getDatetime()+ex);
                }
                sleepDetailMeasurementValue.setDatetime(FORMATTER_HELPER.getDfymdhmsDash().format(sleepDetailGlobaltime));
            }
            sleepDetailMeasurementValue.setByteValue(sleepDetailMeasurementValueServerResponse.getByteValue());
            sleepDetailMeasurementValue.setSleepMode(sleepDetailMeasurementValueServerResponse.getSleepMode());
            sleepDetailMeasurementValue.setDeviceId(sleepDetailMeasurementValueServerResponse.getDeviceId());
            if(sleepDetailMeasurementValueServerResponse.getCreatedDate() != null) {
                try {
                    sleepDetailCreatedDate =  (sleepDetailMeasurementValueServerResponse
                            .getCreatedDate()
                            .indexOf('T') != -1) ?
                            FORMATTER_HELPER.getDfymdthmssDash()
                                    .parse(sleepDetailMeasurementValueServerResponse.getCreatedDate()):
                            FORMATTER_HELPER.getDfymdhmsDash().
                                    parse(sleepDetailMeasurementValueServerResponse.getCreatedDate());
                }
                catch (Exception ex){
                    Log.e(TAG,"parseSleepDetailMeasurementsFromJSONData : getCreatedDate : "+sleepDetailMeasurementValueServerResponse.getCreatedDate());
                    log.error(TAG+"parseSleepDetailMeasurementsFromJSONData : getCreatedDate : "+sleepDetailMeasurementValueServerResponse.getCreatedDate()+ex);
                }
                sleepDetailMeasurementValue.setCreatedDate(FORMATTER_HELPER.getDfymdhmsDash().format(sleepDetailCreatedDate));
            }
            // GlobalTime is cut to 19 characters, matching the master rows it is compared with.
            if (sleepDetailMeasurementValueServerResponse.getGlobalTime() != null){
                sleepDetailMeasurementValue.setGlobalTime(sleepDetailMeasurementValueServerResponse.getGlobalTime().substring(0,19));
            }
            if (sleepDetailMeasurementValueServerResponse.getSource() != null){
                sleepDetailMeasurementValue.setSource(sleepDetailMeasurementValueServerResponse.getSource());
            }
            sleepDetailJsonSerialized.add(sleepDetailMeasurementValue);
        }
        return sleepDetailJsonSerialized;
    }

    /**
     * Returns true when the server time is strictly later than the stored one. Both strings are
     * parsed with the T pattern without a time zone. Example: a server time one second after the
     * stored time gives a positive difference and true, while equal times give false.
     */
    private boolean compareGlobalTime(String globalTimeFromDB,String globalTimeFromServer){
        Date globalTime1FromDB = null,globalTime2FromServer = null;
        try {
            globalTime1FromDB  = FORMATTER_HELPER.getDfymdthmssDash().parse(globalTimeFromDB);
            globalTime2FromServer = FORMATTER_HELPER.getDfymdthmssDash().parse(globalTimeFromServer);
        }
        catch (Exception e){
            log.error(TAG+"compareGlobalTime"+e);
        }
        return globalTime2FromServer.getTime() - globalTime1FromDB.getTime() > 0;
    }
}
