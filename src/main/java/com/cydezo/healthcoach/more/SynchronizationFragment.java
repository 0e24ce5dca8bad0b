/*
 * Runs a manual synchronization when the user taps a button, and reacts to each result code with a
 * toast or a dialog. A click checks connectivity and the static flags in Constants, sets the
 * manual-sync flag and starts SynchronizationTask. That task first asks CheckSyncVersionService
 * whether the app version is accepted, then runs Synchronization; its onPostExecute clears the
 * flag and branches on the status. An invalid-user status opens a password dialog that starts
 * CheckUserTask. That task validates the password online, stores the returned password and salt
 * through updateAccountSettings, queues the user row with manageHistory and starts
 * SynchronizationTask again. Both tasks share one ProgressDialog field.
 */
package com.cydezo.healthcoach.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.GetValidateUserService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.deviceClass.dashboard.BaseActivity;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides updateAccountSettings, haveInternet, finish and showError from BaseActivity, and calls
 * its updateActiveUser and deleteUser from dialog buttons.
 */
public class SynchronizationFragment extends BaseActivity {

    private Button btnSynchronization = null;
    /**
     * Shared by both AsyncTasks: whichever pre-execute runs first creates it, and later runs reuse
     * the same instance with a new message.
     */
    private ProgressDialog progressDialog = null;
    private String TAG = "SynchronizationFragment";
    private final Logger log = LoggerFactory
            .getLogger(SynchronizationFragment.class);
    /**
     * Reassigned each time the invalid-user dialog is built; the submit listener reads the
     * password from this field, not from a local.
     */
    private EditText ed_Password;
    private UserDataHelper userDataHelper = null;
    /**
     * Assigned on CheckUserTask's background thread and used only there.
     */
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_syncronization);

        // Must run after setContentView, because the toolbar is looked up in the inflated layout.
        displayToolbar();

        userDataHelper = new UserDataHelper();

        btnSynchronization = (Button) findViewById(R.id.btnSynchronization);

        btnSynchronization.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network only the no-internet warning is shown and no task starts.
                if (haveInternet()) {
                    // Either flag blocks a new run, so a tap while a background or manual sync is
                    // active only shows a message.
                    if (Constants.BACKGROUND_SYNC
                            || Constants.IS_MANUAL_SYNC_RUNNING) {
                        showError(getResources().getString(
                                R.string.Synchronization_Msg_AlreadyInProgress));
                    } else {
                        // Set on the UI thread before the task starts, so a quick second tap
                        // already sees it; SynchronizationTask.onPostExecute clears it.
                        Constants.IS_MANUAL_SYNC_RUNNING = true;
                        // Uses the thread-pool executor, so the task is not queued behind other
                        // AsyncTasks on the default serial executor.
                        new SynchronizationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    showError(getResources().getString(
                            R.string.Warning_NoInternet));
                }
            }
        });

    }

    private void displayToolbar() {
        // Shows the toolbar with an empty title and hides its info icon and save text.
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivHelp = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivHelp.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    /**
     * To make Profile as Guest
     */
    public long makeGuestuser() {
        long count = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();

        // Writes whatever Constants.IS_GUEST holds; the keep-profile button sets it to true just
        // before calling this method.
        values.put("IsGuestUser", Constants.IS_GUEST);
        // The return value is the number of updated rows, 0 when no row has the current UserId.
        count = db.update("User", values, "UserId="
                + Constants.USER_ID, null);

        Log.i("Update..", "" + count);
        // Paired with the openDatabase call above; every database method here opens and closes
        // through DatabaseManager in the same way.
        DatabaseManager.getInstance().closeDatabase();

        return count;
    }

    /**
     * to update user password in local db,preference and set static values
     *
     * @param password
     */
    @Override
    public long updateAccountSettings(String password, String salt) {
        // Reads the user's Source, records the new password, update time and UTC timestamp in
        // Constants, saves e-mail and salt to preferences, then rewrites the user row; returns the
        // number of rows updated.
        long count = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String updatedSource = null;
        Cursor cursorLogined = db.query("User", null, "UserId=?",
                new String[]{"" + Constants.USER_ID}, null, null, null);

        if (cursorLogined != null && cursorLogined.moveToFirst()) {
            updatedSource = cursorLogined.getString(cursorLogined
                    .getColumnIndex("Source"));
        }

        final Date currentDateTime = new Date();

        // Pattern with milliseconds and no zone suffix; with the UTC zone set below, a moment at
        // 14:05:07.123 UTC gives a time part of T14:05:07.123.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(
                Constants.SYS_LOCALE));

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Epoch milliseconds as a double, taken from a second Date, so it can differ by a few
        // milliseconds from currentDateTime.
        Constants.UPDATE_DATE = Double.parseDouble(String
                .valueOf(new Date().getTime()));

        Constants.encryptedPassword = password;

        // Formatted from currentDateTime in UTC, whatever the device's time zone.
        Constants.GLOBAL_TIME = dateFormat.format(currentDateTime);

        SharedPreferences preferences = getSharedPreferences(
                "LogInUserDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("E-Mail", Constants.EMAIL_ID);
        editor.putString("Salt", salt);
        // commit writes synchronously, so the e-mail and salt are stored before the database
        // update below.
        editor.commit();

        // The new source is app type and version plus device id plus the old Source from its first
        // "USE" onward; for an old value "ABCUSER1", "USER1" is kept.
        updatedSource = Constants.APP_TYPE_AND_VERSION
                + Constants.APP_DEVICE_ID
                + updatedSource.substring(
                updatedSource.indexOf("USE"),
                updatedSource.length());
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("Password", password);
        values.put("GlobalTime", Constants.GLOBAL_TIME);
        values.put("UpdatedDate", Constants.UPDATE_DATE);
        values.put("UpdatedSource", updatedSource);

        // Returns the number of rows matching the current UserId that were rewritten.
        count = db.update("User", values, "UserId="
                + Constants.USER_ID, null);
        DatabaseManager.getInstance().closeDatabase();

        return count;
    }

    /**
     * To queue the user record for synchronization
     */
    public long manageHistory() {
        // Serializes the current user row to JSON and inserts it into SynchronizationQueue with
        // table name User; returns the insert result, which is -1 when SQLite rejects the insert.
        long status = -1;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from User Where UserId="
                + Constants.USER_ID, null);

        // Each extra argument joins a column name, a type and a format with @, so the three date
        // columns share one timestamp pattern and DeviceId has an empty format.
        String data = CommonDataHelper.getJSONString(SynchronizationFragment.this, cursor,
                "DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "DeviceId@String@");

        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);
        values.put("TableName", "User");
        values.put("RecordData", data);

        status = (int) db
                .insert("SynchronizationQueue", null, values);

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return status;
    }

    @Override
    public boolean haveInternet() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; no active network
        // gives null and thus false.
        return info != null && info.isConnected();
    }

    @Override
    public void finish() {
        // Set on every finish before the activity closes.
        Constants.IS_NEW_TASK = true;
        super.finish();
    }

    /**
     * Checks the password typed in the invalid-user dialog against the server for
     * Constants.EMAIL_ID and, on success, stores it and restarts synchronization.
     */
    private class CheckUserTask extends AsyncTask<String, Void, GetValidateUserDetails> {

        @Override
        protected void onPreExecute() {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(
                        SynchronizationFragment.this);
            }

            progressDialog.setMessage(getResources().getString(
                    R.string.login_dialog_desc));
            // Not cancelable, so the user cannot dismiss it while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected GetValidateUserDetails doInBackground(String... params) {
            GetValidateUserDetails validateUserDetails = null;
            try {
                gson = new Gson();
                // params[0] is the password typed in the dialog; any network or parse exception is
                // logged and leaves the result null.
                String jsonResult = GetValidateUserService.callWebErvice(
                        Constants.EMAIL_ID, params[0]);
                validateUserDetails = gson.fromJson(jsonResult,
                        GetValidateUserDetails.class);
            } catch (Exception e) {
                Log.e(TAG, "CheckUserTask", e);
                log.error("CheckUserTask - ", e);
            }
            return validateUserDetails;
        }

        @Override
        protected void onPostExecute(final GetValidateUserDetails validateUserDetails) {

            // Non-null here because onPreExecute created it if needed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Null means the request or the JSON parse failed.
            if (validateUserDetails == null) {
                showError(getString(R.string.ServerRequest_Msg_Failed));
                return;
            }

            // A reply without an encrypted password counts as a wrong password; the OK button then
            // calls updateActiveUser.
            if (validateUserDetails.getEncryptedPassword() == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SynchronizationFragment.this);
                builder.setTitle(R.string.Alert_Header);
                builder.setMessage(getResources().getString(
                        R.string.Invalid_Password));
                builder.setNeutralButton(R.string.Btn_Ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                updateActiveUser();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Order matters: the user row gets the new password before manageHistory
                // serializes it, so the queued JSON carries the new values, and synchronization
                // runs after both.
                updateAccountSettings(validateUserDetails.getEncryptedPassword(), validateUserDetails.getSalt());
                manageHistory();
                new SynchronizationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * AsyncTask for Manual User Synchronization
     */
    private class SynchronizationTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(
                        SynchronizationFragment.this);
            }
            progressDialog.setMessage(getResources().getString(
                    R.string.Progress_Synchronization));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays -1 when the version reply contains a "Message" key, in which case neither the
            // version check nor the synchronization runs.
            int status = -1;
            try {

                String jsonResult = CheckSyncVersionService.callWebErvice();
                // A reply containing the quoted key Message is taken as an error object; anything
                // else is read as bare boolean text.
                if (!jsonResult.contains("\"Message\"")) {
                    // Boolean.valueOf is true only for "true" in any case; "false", a quoted
                    // "\"true\"" or any other text reports a version mismatch.
                    if (Boolean.valueOf(jsonResult)) {
                        // Runs the whole synchronization on this background thread; its return
                        // code drives onPostExecute.
                        status = new Synchronization(SynchronizationFragment.this)
                                .startSynchronization();
                    } else {
                        // app version does not match the server
                        status = Synchronization.SYNC_VERSION_NOT_MATCHED;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "SynchronizationTask", e);
                log.error("SynchronizationTask - ", e);
                // OTHER_ERROR marks an exception here and makes onPostExecute show the
                // server-failure message.
                return Synchronization.OTHER_ERROR;
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Integer status) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared before any result dialog, so a new manual run can start while the user reads
            // the outcome.
            Constants.IS_MANUAL_SYNC_RUNNING = false;
            if (status == Synchronization.SYNC_VERSION_NOT_MATCHED) {
                showError(getResources().getString(R.string.Synchronization_Version_NotMatched));
            } else if (status == Synchronization.OTHER_ERROR) {
                showError(getResources().getString(R.string.ServerRequest_Msg_Failed));
            } else if (status == Synchronization.SYNCHRONIZATION_SUCCESSFUL) {
                Toast.makeText(SynchronizationFragment.this,
                        getString(R.string.Progress_Synchronization_Completed),
                        Toast.LENGTH_SHORT).show();
            } else if (status == Synchronization.SYNCHRONIZATION_UNSUCCESSFUL) {
                // Unsuccessful synchronization shows the same completed toast as a successful one.
                Toast.makeText(SynchronizationFragment.this,
                        getString(R.string.Progress_Synchronization_Completed),
                        Toast.LENGTH_SHORT).show();
            } else if (status == Synchronization.DELETED_USER) {
                // Deleted-user case: keeping the profile makes it a guest, deleting calls
                // deleteUser; the dialog is not cancelable, so one of the two must be chosen.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SynchronizationFragment.this);
                builder.setTitle(R.string.Alert_Header);
                builder.setMessage(getResources().getString(
                        R.string.Deleted_Profile_Web));
                builder.setPositiveButton(R.string.Alert_btn_KeepProfile,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // Must precede makeGuestuser, which writes this flag's value into
                                // the user row.
                                Constants.IS_GUEST = true;
                                makeGuestuser();
                            }
                        });
                builder.setNegativeButton(R.string.Alert_btn_DeleteProfile,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                deleteUser();
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
            } else if (status == Synchronization.INVALID_USER) {
                // Invalid-user case: asks for the current password and checks it with
                // CheckUserTask.
                final Dialog dialog = new Dialog(SynchronizationFragment.this);
                dialog.setContentView(R.layout.dialog_current_password);
                dialog.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));

                ed_Password = (EditText) dialog.findViewById(R.id.edPassword);
                Button buttonSubmit = (Button) dialog
                        .findViewById(R.id.buttonSet);
                Button buttonCancel = (Button) dialog
                        .findViewById(R.id.buttonCancel);

                buttonSubmit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Blank or whitespace-only input does nothing and the dialog stays open.
                        if (ed_Password.getText().toString().trim().length() > 0) {
                            dialog.dismiss();
                            if (haveInternet()) {
                                try {
                                    // Plain execute runs CheckUserTask on the default serial
                                    // executor; the untrimmed text is sent.
                                    new CheckUserTask().execute(ed_Password
                                            .getText().toString());
                                } catch (Exception e) {
                                    Log.e(TAG, "SynchronizationTask", e);
                                    log.error(TAG + " SynchronizationTask - ",
                                            e);
                                }
                            } else {
                                // Offline here shows the server-failure message, not the
                                // no-internet warning used by the sync button.
                                showError(getString(R.string.ServerRequest_Msg_Failed));
                            }
                        }

                    }
                });
                buttonCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Cancelling calls the same updateActiveUser as a rejected password.
                        updateActiveUser();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();

            } else if (status == Synchronization.USER_LOKED
                    || status == Synchronization.USER_PASSWORD_RESET_SERVERSIDE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SynchronizationFragment.this);
                builder.setTitle(R.string.Alert_Header);
                // One dialog serves both statuses; the message is chosen by status.
                builder.setMessage(getResources().getString(
                        (status == Synchronization.USER_PASSWORD_RESET_SERVERSIDE) ? R.string.sync_reset_password_serverside
                                : R.string.Account_Blocked));
                builder.setNeutralButton(R.string.Btn_Ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // Passes true only for a server-side password reset, so
                                // updateActiveUser can tell it apart from a locked account.
                                updateActiveUser((status == Synchronization.USER_PASSWORD_RESET_SERVERSIDE));
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
            }
        }
    }

    @Override
    protected void showError(String message) {
        // Plain alert whose only button dismisses it; used for every error message on this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Alert_Header);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.Btn_Ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
