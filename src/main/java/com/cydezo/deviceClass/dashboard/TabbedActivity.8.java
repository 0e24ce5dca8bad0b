package com.cydezo.deviceClass.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import androidx.drawerlayout.widget.DrawerLayout;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.webService.APIPreperationKt;
import com.cydezo.common.utility.webService.ApiHelper;

import de.elmetix.healthcoach.R;
import java.util.Timer;
import java.util.TimerTask;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;

/**
 * Hosts the tab screens and drives background synchronization. The inner tasks report their
 * outcome as small integer codes, and each task's onPostExecute branches on them.
 */
public class TabbedActivity extends BaseFragmentActivity implements Synchronization.SyncIntervalTime, ApplicationMgmt.LifeCycleCallback, View.OnClickListener {

    private final Logger log;
    private String TAG;
    public static boolean isFirstTimeSync=false;
    public DrawerLayout mDrawerLayout;
    private SharedPreferences sharedPreferences;
    /*for New Synchronization process*/
    private Handler syncHandler;
    private Runnable syncRunnable;
    private SHCSecurePreferences synchronizationPreferences;
    private Utilities utilities;
    private SHCProgressDialog shcProgressDialog;
    private AppSyncRequest appSyncRequest;
    public LoginUserSynchronizationTask loginUserSynchronizationTask;
    private boolean isCompleted;
    private int seconds;

    private EditText ed_Password;
    Timer timer2;
    Handler mHandler;

    /* Synchronization Code*/

    public class SynchronizationUploadTask extends SHCThreading<Void, Void, Integer> {

        /**
         * Set on the UI thread before the background work starts, so the flag is already up by the
         * time a second sync could be requested.
         */
        @Override
        public void onPreExecute() {
            Constants.IS_MANUAL_SYNC_RUNNING = true;
        }

        @Override
        public Integer doInBackground(Void params[]) {
            try {
                Constants.IS_MANUAL_SYNC_RUNNING = true;
                String SyncResponse = ApiHelper.makeAPiCall(ApiHelper.ApiUrl.GET_CHECK_SYNC_VERSION.getValue() + Constants.getEncodeSyncVersion(), null,
                        10000, false, "GET");
                if (TextUtils.isEmpty(SyncResponse)) {
                    log.error("Getting Other Error");
                    return 9;
                }
                /* Below condition is for getting an error from the server*/
                else {
                    // An error reply from the server is a JSON object with a "Message" key. It is
                    // checked before the boolean parse because Boolean.valueOf returns false for
                    // any text other than "true".
                    if (SyncResponse.contains("\"Message\""))
                        return -1;
                    else if (Boolean.valueOf(SyncResponse)) {
                        // The upload only runs when the server answers the version check with
                        // "true" (case ignored).
                        Synchronization synchronization = new Synchronization(getApplicationContext());
                        return synchronization.uploadSynchronizationRequest();
                    }
                    /*boolean response false */
                    else
                        return 8; /*Synchronization version not updated*/
                }
            } catch (Exception ex) {
                Log.e(TAG, "SynchronizationUploadTask", ex);
                log.error("SynchronizationUploadTask - ", ex);
            }
            // Reached only after an exception, so failures fall into the same "other error" code
            // as an empty response.
            return 9; /*Getting Other Error*/
        }

        @Override
        public void onPostExecute(final Integer flag) {
            // Cleared for every result code, including ones with no branch below (such as -1 and
            // 9), which end without showing any message.
            Constants.IS_MANUAL_SYNC_RUNNING = false;
            if (flag == 8) { /*Synchronization version not matched*/
                showError(getResources().getString(com.dalnenor.bleapi.R.string.Synchronization_Version_NotMatched));
            } else if (flag == 4) { /*Synchronization Profile Deleted*/
                // Built on Constants.activityContext rather than this activity, so the dialog
                // appears on whichever activity that constant holds at this moment.
                AlertDialog.Builder builder = new AlertDialog.Builder(Constants.activityContext, R.style.AlertDialogTheme);
                builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
                builder.setMessage(getResources().getString(com.dalnenor.bleapi.R.string.Deleted_Profile_Web));
                builder.setPositiveButton(com.dalnenor.bleapi.R.string.Alert_btn_KeepProfile, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Keep the local data as a guest account, then stop the periodic sync.
                        // Without this the deleted profile would go on being synced.
                        Constants.IS_GUEST = true;
                        makeGuestuser();
                        isFirstTimeSync = false;
                        // Both buttons remove the pending sync runnable and cancel appSyncRequest,
                        // so no further sync is scheduled once the profile is gone from the
                        // server.
                        syncHandler.removeCallbacks(syncRunnable);
                        cancelSHCThreadings(appSyncRequest);
                    }
                });
                /*Delete the profile and stop synchronization*/
                builder.setNegativeButton(com.dalnenor.bleapi.R.string.Alert_btn_DeleteProfile, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        deleteUser();
                        isFirstTimeSync = false;
                        syncHandler.removeCallbacks(syncRunnable);
                        cancelSHCThreadings(appSyncRequest);
                    }
                });
                // Not cancelable, so the user must choose keep or delete; otherwise the sync state
                // would be left undecided.
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else if (flag == 3) { /*Synchronization Server Changed API Password*/
                final Dialog dialog = new Dialog(Constants.activityContext);
                dialog.setContentView(R.layout.dialog_current_password);
                dialog.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));
                // Kept in a field so the click listener can read the value the user typed when the
                // button is pressed.
                ed_Password = (EditText) dialog.findViewById(R.id.edPassword);
                Button setPassword = (Button) dialog.findViewById(R.id.buttonSet);
                Button cancelPassword = (Button) dialog.findViewById(R.id.buttonCancel);
                setPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty or whitespace-only entry is ignored, and the dialog stays open.
                        if (ed_Password.getText().toString().trim().length() > 0) {
                            dialog.dismiss();
                            /* call checkuser api to verify the password */
                            if (haveInternet()) {
                                try {
                                    // Sends the untrimmed text. Only the emptiness check uses the
                                    // trimmed value.
                                    new CheckUserTask().execute(ed_Password.getText().toString());
                                } catch (Exception ex) {
                                    Log.e(TAG, "SynchronizationUploadTask", ex);
                                    log.error(TAG + " SynchronizationUploadTask - ", ex);
                                }
                            } else {
                                showError(getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed));
                            }
                        }
                    }
                });
                cancelPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        updateActiveUser();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else if (flag == 5 || flag == 7) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Constants.activityContext, R.style.AlertDialogTheme);
                builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
                builder.setMessage(getResources().getString(flag == 7 ? com.dalnenor.bleapi.R.string.sync_reset_password_serverside : com.dalnenor.bleapi.R.string.Account_Blocked));
                builder.setNeutralButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        updateActiveUser(flag == 7);
                    }
                });
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    private class FetchSecondsTask extends SHCThreading<Void, Void, Void> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            // Reads the user's sync interval from the local database, then starts synchronization
            // on the UI thread.
            log.debug(TAG + " FetchSecondsTask() seconds:" + seconds + ", IS_GUEST:" + Constants.IS_GUEST + ", IS_CLOUD:" + Constants.IS_CLOUD);
            SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            StringBuilder sb = new StringBuilder();
            // USER_ID is placed straight into the SQL text, so it has to be numeric for the query
            // to parse.
            sb.append("SELECT SyncTimeInterval FROM UserSyncSettings WHERE UserId=" + Constants.USER_ID);
            Cursor mCursor = null;
            try {
                mCursor = mDb.rawQuery(sb.toString(), null);
                if (mCursor != null && mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                    seconds = mCursor.getInt(mCursor.getColumnIndex("SyncTimeInterval"));
                    // A stored interval of 0 becomes 30. If there is no row, the query fails, or
                    // the value is missing, seconds keeps its previous value.
                    if (seconds == 0) seconds = 30;
                }
            } catch (Exception e) {
                log.error(TAG + "FetchSecondsTask : " + e.getMessage());
            } finally {
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();
                // The database is released through DatabaseManager, never by closing mDb directly,
                // so the manager's open-handle accounting stays balanced.
                if (mDb != null && mDb.isOpen())
                    DatabaseManager.getInstance().closeDatabase();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs even when the lookup failed, using whatever value seconds already had.
            executeSynchronization(true);
        }
    }

    private class LogOutClick extends SHCThreading<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            // The drawer is closed on the UI thread before the logout runs in the background.
            mDrawerLayout.closeDrawers();
        }

        @Override
        public Void doInBackground(Void... params) {
            utilities.userLogout(TabbedActivity.this, synchronizationPreferences);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

        }
    }

    /* Validates the entered password on the server and updates the account settings */
    private class CheckUserTask extends SHCThreading<String, Void, GetValidateUserDetails> {

        @Override
        public void onPreExecute() {
            if (shcProgressDialog == null) {
                shcProgressDialog = new SHCProgressDialog();
            }

            // Guards against showing the same dialog fragment twice, which the fragment manager
            // would reject because the fragment is already added.
            if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
                shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc));
                shcProgressDialog.setCancelable(false);
                shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
            }
        }

        @Override
        public GetValidateUserDetails doInBackground(String... params) {
            GetValidateUserDetails getValidateUserDetails;
            try {
                // Uses a 1000 timeout, where the version checks use 10000. params[0] is the
                // password exactly as entered.
                String response = ApiHelper.makeAPiCall(APIPreperationKt.getValidateUserInfoMap(TabbedActivity.this, Constants.EMAIL_ID, params[0]),
                        ApiHelper.ApiUrl.GET_VALIDATE_USER.getValue(), null, 1000, false, "POST");
                // If the response is empty or not valid JSON, the result is null or an exception.
                // Both lead to the invalid-password dialog.
                getValidateUserDetails = new Gson().fromJson(response, GetValidateUserDetails.class);
            } catch (Exception e) {
                getValidateUserDetails = null;
                log.error(TAG + "Error calling GetValidateUserDetails api" + e);
                log.error("CheckUserTask - ", e);
            }
            return getValidateUserDetails;
        }

        @Override
        public void onPostExecute(GetValidateUserDetails getValidateUserDetails) {
            if (shcProgressDialog != null && shcProgressDialog.isVisible() && shcProgressDialog.isAdded()) {
                shcProgressDialog.dismiss();
            }
            // Without an encrypted password in the reply, the entered password counts as rejected.
            if (getValidateUserDetails == null || getValidateUserDetails.getEncryptedPassword() == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this, R.style.AlertDialogTheme);
                builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
                builder.setMessage(getResources().getString(com.dalnenor.bleapi.R.string.Invalid_Password));
                builder.setNeutralButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        updateActiveUser();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                // Stores the server's new credentials before restarting sync, so the next sync
                // authenticates with them.
                updateAccountSettings(getValidateUserDetails.getEncryptedPassword(), getValidateUserDetails.getSalt());
                manageHistory();
                isCompleted = true;
                log.debug(TAG + " CheckUserTask() called");
                executeSynchronization(true);
            }
        }
    }

    /* Check if synchronization version is already updated to server and then do synchronization*/
    private class CheckSyncVersion extends SHCThreading<Void, Void, Integer> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public Integer doInBackground(Void params[]) {
            // Same version check as the upload task, but with no upload. Here 7 means proceed, 8
            // means mismatch, and 9 means error. A server error body also maps to 9, so it gets
            // retried.
            try {
                String SyncResponse = ApiHelper.makeAPiCall(ApiHelper.ApiUrl.GET_CHECK_SYNC_VERSION.getValue() + Constants.getEncodeSyncVersion(), null,
                        10000, false, "GET");
                if (TextUtils.isEmpty(SyncResponse)) {
                    log.error("Getting Other Error");
                    return 9;
                }
                /* Below condition is for getting an error from the server*/
                else {
                    if (SyncResponse.contains("\"Message\""))
                        return 9;
                    else if (Boolean.valueOf(SyncResponse)) {
                        return 7;/*proceed with sync*/
                    }
                    /*boolean response false */
                    else if (!Boolean.valueOf(SyncResponse)) {
                        return 8;/*version not updated*/
                    } else
                        return 9; /*Getting Other Error*/
                }
            } catch (Exception ex) {
                Log.e(TAG, "CheckSyncVersion", ex);
                log.error("CheckSyncVersion - ", ex);
            }
            return 9; /*Getting Other Error*/
        }

        @Override
        public void onPostExecute(final Integer flag) {
            if (flag == 8) { /*Synchronization version not matched*/
                showError(getResources().getString(com.dalnenor.bleapi.R.string.Synchronization_Version_NotMatched));
            } else if (flag == 7) { /*success*/
                /*on a fresh login the user has to be registered for synchronization first*/
                if (sharedPreferences != null && sharedPreferences.contains("IsFreshLogin") && sharedPreferences.getBoolean("IsFreshLogin", false)) {
                    loginUserSynchronizationTask = new LoginUserSynchronizationTask();
                    loginUserSynchronizationTask.execute();
                } else {
                    checkUserSynchSettings();
                }

            } else if (flag == 9) {  /*Getting Other Error*/
                // Cancels any earlier retry timer first, so repeated failures never leave more
                // than one timer running.
                if (timer2 != null) {
                    timer2.cancel();
                }
                timer2 = new Timer();
                // Starts immediately and then fires every 30000 ms (30 s) until it is cancelled.
                // The work runs through mHandler, so each new check starts from that handler's
                // thread instead of the timer thread.
                timer2.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Retries only while some connection is available. If there is
                                // none, the tick is skipped and the timer keeps firing.
                                if (haveInternet() || haveMobileDataConnection())
                                    new CheckSyncVersion().execute();
                            }
                        });
                    }
                }, 0, 30000);
            }
        }
    }
}
