/*
 * Decides whether the signed-in local user may keep using the app while their email is unverified,
 * and reports the result through EmailVerificationInterface. performTaskOfCheckIsEmailConfirm
 * reads the User row for Constants.USER_ID and gives non-guest, unverified users who opted into
 * the double opt-in newsletter one day from GDPR acceptance. After that day, with a network,
 * EmailVerificationTask asks the server off the main thread. A "true" answer marks the row
 * verified and queues it in SynchronizationQueue; any other answer deletes the user and clears the
 * session fields in Constants. The callback can fire synchronously or later from onPostExecute.
 */
package com.cydezo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.webservices.PostCreateNewUserService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailVerification {
    public static final String TAG = EmailVerification.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(EmailVerification.class);
    public static final String INTENT_TAG_DIFFMILLS = "diffMills_EmailVerify";
    public static SimpleDateFormat sdf;

    private UserDataHelper userDataHelper = null;
    private SharedPreferences sharedPreferences = null;
    private SettingsDataHelper mSettingsDataHelper = null;
    Context context;

    private EmailVerificationInterface interfaceEmailVerify;

    /**
     * The Activity is kept as a plain Context, which haveInternet, SettingsDataHelper and
     * deleteUser later use.
     */
    public EmailVerification(Activity context, EmailVerificationInterface emailVerificationInterface) {
        this.context = context;
        interfaceEmailVerify = emailVerificationInterface;
        sharedPreferences = context.getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        userDataHelper = new UserDataHelper();
        mSettingsDataHelper = new SettingsDataHelper(this.context);
    }

    /**
     * Reports through the callback: (true, remaining millis) inside the grace day, (true, 0) when
     * no check is needed, and (false, 0) offline. The server path reports later from the task. If
     * no row matches Constants.USER_ID, no callback fires at all. Database exceptions propagate to
     * the caller.
     */
    public void performTaskOfCheckIsEmailConfirm() throws Exception {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);
        cursor.moveToFirst();
        String GDPRAcceptedDate = null;
        boolean isEmailVerify = true;
        boolean isDoubleOptIn = false;

        // An empty result skips every branch, so the caller hears nothing for a missing user.
        if (cursor != null && cursor.getCount() > 0) {

            int emailVerifyInt = cursor.getInt(cursor.getColumnIndex("IsEmailVerified"));
            // Only the stored value 1 counts as verified; 0 or any other number is treated as
            // unverified.
            if (emailVerifyInt == 1)
                isEmailVerify = true;
            else
                isEmailVerify = false;
            int isDoubleOptInNewWeekly = cursor.getInt(cursor.getColumnIndex("isDoubleOptInNewsletter"));

            if (isDoubleOptInNewWeekly == 1)
                isDoubleOptIn = true;

            // Guests, verified users and users without double opt-in all fall through to the else
            // branch and are reported as allowed with no wait.
            if (!Constants.IS_GUEST && !isEmailVerify && isDoubleOptIn) {

                GDPRAcceptedDate = cursor.getString(cursor.getColumnIndex("GDPRAcceptedDateTime"));
                Date dateGdprAccepted = null;
                dateGdprAccepted = UserDataHelper.getGDPRFormatValue(GDPRAcceptedDate);

                Calendar cal = Calendar.getInstance(Locale.getDefault());
                Date currentDate = cal.getTime();
                // Math.abs makes a GDPR time in the future count by its distance as well. For
                // example, acceptance 30 hours ago gives 108,000,000 ms, which is at least one
                // day, so the server path runs.
                long diffMills = Math.abs(currentDate.getTime() - dateGdprAccepted.getTime());

                long ONE_DAY_MILLS = 86400000; // 24 hours

                // After one full day without verification, the server decides the outcome when
                // online; offline, the local user is kept and reported unverified.
                if (diffMills >= ONE_DAY_MILLS) {
                    /*
                    Check on the server whether the email is verified;
                    if so, mark it as verified in the local database
                     */
                    if (haveInternet()) {
                        try {

                            // The thread-pool executor lets this task run alongside other
                            // AsyncTasks rather than queueing behind them. The callback is
                            // delivered later from onPostExecute.
                            new EmailVerificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } catch (Exception ex) {
                            Log.e(TAG, "EmailVerificationTask()", ex);
                            log.error("EmailVerificationTask() - " , ex);
                        }
                    } else {
                        /*
                        if there is no Internet, the server cannot be asked: keep the user and
                        report unverified, as when the server call fails
                         */

                        if (interfaceEmailVerify != null)
                            interfaceEmailVerify.isEmailVerify(false, 0L);
                    }

                } else {

                    // Acceptance 20 hours ago gives diffMills 72,000,000, so the reminder is
                    // 14,400,000 ms, which is 4 hours left.
                    long diffMillsReminder = ONE_DAY_MILLS - diffMills;
                    if (interfaceEmailVerify != null)
                        interfaceEmailVerify.isEmailVerify(true, diffMillsReminder);

                }

            } else {
                if (interfaceEmailVerify != null) {
                    interfaceEmailVerify.isEmailVerify(true, 0L);
                }
            }

        }

        // Only the cursor is released here; this method does not call closeDatabase.
        if (cursor != null && !cursor.isClosed())
            cursor.close();

    }

    /**
     * Runs the server check off the main thread and hands its Boolean result to onPostExecute on
     * the main thread.
     */
    private class EmailVerificationTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            String responseData;
            HashMap<Object, Object> param = new HashMap<>();
            // The request carries only the session email from Constants, under the key "Email".
            param.put("Email", Constants.EMAIL_ID);

            Boolean isEmailVerify = true;
            PostCreateNewUserService postCreateNewUserService = new PostCreateNewUserService();
            try {
                responseData = postCreateNewUserService.callWebErvice(
                        "https://api.vendor.example/BHMCWebAPI/user/checkEmailVerification/", param
                );
                if (responseData != null) {
                    // Boolean.valueOf yields true only for "true", ignoring case. Any other body,
                    // such as "1" or "yes", counts as unverified and leads to deletion.
                    isEmailVerify = Boolean.valueOf(responseData);
                    if (isEmailVerify) {
                        // The row is updated first so that manageHistory serializes the
                        // already-verified record into the sync queue.
                        updateUserDataInDatabase();
                        manageHistory();
                        return true;
                    } else {
                        /*
                        delete user from local database
                         */
                        deleteUser();
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null response or an exception returns false without deleting the user, so the
            // caller sees the same result as offline.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isEmailVerify) {
            if (interfaceEmailVerify != null) {
                interfaceEmailVerify.isEmailVerify(isEmailVerify, 0L);
            }
        }
    }

    /**
     * Deletes the current user in the background, then reports (false, 0) on the main thread.
     */
    private class DeletionTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... integers) {
            deleteUser();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (interfaceEmailVerify != null) {
                interfaceEmailVerify.isEmailVerify(false, 0L);
            }
        }
    }


    /**
     * USER_ID is read by the delete call before the session fields are reset. After the reset,
     * later code sees no signed-in user, with zero ids and empty strings.
     */
    private void deleteUser() {
        userDataHelper.deleteUser(Constants.USER_ID, context);

        Constants.USER_ID = 0;
        Constants.PASSWORD = "";
        Constants.FIRST_NAME = "";
        Constants.LAST_NAME = "";
        Constants.DOB = "";
        Constants.HeightCM = 0;
        Constants.HeightFeet = 0;
        Constants.HeightInch = 0;
        Constants.IS_CLOUD = false;
        Constants.IS_GUEST = false;
        Constants.Gender = 0;
        Constants.FINAL_IDENTIFIER = "";
        Constants.APP_DEVICE_ID = null;
        Constants.BM75DeviceConfiguration = null;
        Constants.SBM67DeviceConfiguration = null;
        Constants.SBM37DeviceConfiguration = null;
        Constants.SBC53DeviceConfiguration = null;
        Constants.GL50DeviceConfiguration = null;
        Constants.currentBm75User = null;
        Constants.currentSBM67User = null;
        Constants.currentSBM37User = null;
        Constants.currentSBC53User = null;
        Constants.currentUserActivitySensorSettings = null;
        // Leaves an empty settings object instead of null for code that reads the current user's
        // activity settings.
        Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();
    }

    /**
     * Marks the current user verified, stamps GlobalTime and UpdatedDate, and rebuilds
     * UpdatedSource. It returns the number of rows updated, which is 0 when no row exists.
     */
    public long updateUserDataInDatabase() {

        long id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        Date globalDate = new Date();
        Date updatedDate = new Date();
        cursor = db.rawQuery("Select * From User where UserId=" + Constants.USER_ID, null);

        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                String updatedSource = cursor.getString(cursor
                        .getColumnIndex("Source"));
                // Source must contain "USE"; otherwise indexOf returns -1 and substring throws.
                // For example, "abcUSExyz" keeps "USExyz", which is then prefixed with
                // APP_TYPE_AND_VERSION and APP_DEVICE_ID.
                updatedSource = updatedSource.substring(
                        updatedSource.indexOf("USE"), updatedSource.length());

                updatedSource = Constants.APP_TYPE_AND_VERSION
                        + Constants.APP_DEVICE_ID + updatedSource;

                // The current epoch milliseconds are stored as a double in UPDATE_DATE, so the
                // session copy and the row value match.
                Constants.UPDATE_DATE = Double
                        .parseDouble(String.valueOf(updatedDate.getTime()));

                ContentValues values = new ContentValues();
                values.put("UserId", Constants.USER_ID);
                values.put("IsEmailVerified", true);
                // GlobalTime is written in UTC with millisecond precision using the formatter set
                // up above.
                values.put("GlobalTime", sdf.format(globalDate));
                values.put("UpdatedDate", Constants.UPDATE_DATE);
                values.put("UpdatedSource", updatedSource);
                id = db.update("User", values, "UserId="
                        + Constants.USER_ID, null);
            }
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Serializes the current User row to a JSON string and appends it to SynchronizationQueue. It
     * returns the new row id, cast to int, which SQLiteDatabase.insert gives as -1 on failure.
     */
    public long manageHistory() {
        int maxHistoryId = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);
        String recordData = "";

        // Each entry joins a column name, a type tag and a date pattern with '@'; DeviceId has an
        // empty pattern.
        String[] dataFormat = new String[]{
                "DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "DeviceId@String@"};

        recordData = CommonDataHelper.getJSONString(context, cursor, dataFormat);

        // queue the user record for synchronization
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("TableName", "User");
        values.put("RecordData", recordData);
        maxHistoryId = (int) db.insert("SynchronizationQueue", null,
                values);

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return maxHistoryId;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; this does not
     * show that the server is reachable.
     */
    public boolean haveInternet() {
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Each call builds a new formatter and also stores it in the static sdf field. No time zone is
     * set, so it uses the device default zone, unlike the UTC formatter in
     * updateUserDataInDatabase.
     */
    public static SimpleDateFormat getDBUTCStoreSDF() {
        return sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                Locale.getDefault());
    }

    /**
     * A true result with a positive diffMills means the grace day is still running and that many
     * milliseconds are left.
     */
    public interface EmailVerificationInterface {
        void isEmailVerify(boolean isEmailVerify, long diffMills);
    }
}
