/*
 * Records a crash and shows a notice about it in a separate activity. openCrashDialog(context,
 * thread, e) packs the app name, device details from getDeviceInfo, the throwable and the current
 * process id into an intent for CrashDialog. It starts that intent, then kills the process. When
 * the activity is created, addDetails appends the stack trace and device details to a report file
 * in the app's external files directory, and a non-cancellable dialog is shown whose button closes
 * the activity. The extra keys written by getIntentExtraForCrashReportFile must match the ones
 * addDetails reads.
 */
package com.cydezo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.cydezo.application.ApplicationMgmt;

import de.elmetix.healthcoach.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashDialog extends Activity {

    private static final String TAG = "CrashDialog";
    /**
     * The file is opened in append mode, so reports from successive crashes build up in this one
     * file.
     */
    private static final String CRASH_REPORT_FILE = "crash_report.txt";
    private boolean[] checkedOptions;
    private File fileCrashReport;
    private File fileErrorLog;
    private File fileDataTransfer;
    private File fileSystemInformation;
    private Dialog alertDialog = null;
    private Intent intent = null;

    public CrashDialog() {
        checkedOptions = null;
        fileCrashReport = null;
        fileErrorLog = null;
        fileDataTransfer = null;
        fileSystemInformation = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set locked orientation as portrait
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // Portrait is locked only below API 26 (Android 8.0); on newer versions the
            // orientation is left unchanged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            alertDialog = new Dialog(CrashDialog.this, R.style.CustomDialog);
            alertDialog.setContentView(R.layout.alert_dialog_layout);

            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // The back key cannot close the dialog; buttonCancel closes it and also finishes the
            // activity.
            alertDialog.setCancelable(false);

            Button buttonCancel = (Button) alertDialog.findViewById(R.id.buttonCancel);

            checkedOptions = new boolean[]{false, false, false};

            //using the context + intent to get the crashed file data
            fileCrashReport = addDetails(this, getIntent());

            buttonCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    finish();
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            Log.e(TAG, "onCreate - error:" + Log.getStackTraceString(ex));
        }
    }

    /**
     * Function for IntentExtra for CrashReport Object creation
     *
     * @param intent
     * @param appName
     * @param info
     * @param throwable
     * @return
     */
    public static Intent getIntentExtraForCrashReportFile(Intent intent, String appName, String info, Throwable throwable) {

        // This overload reports the stack trace and device details through
        // ApplicationMgmt.sendSentry, then delegates with a null thread.
        ApplicationMgmt.sendSentry("UncaughtError:: throwableMessage:" + Log.getStackTraceString(throwable) + "\nDeviceInfo:" + info);

        return getIntentExtraForCrashReportFile(intent, appName, info, null, throwable);
    }

    public static Intent getIntentExtraForCrashReportFile(Intent intent, String appName, String info, Thread thread, Throwable throwable) {
        // A null argument is replaced by a bare Intent with no target component, so the caller
        // must set one before starting it.
        if(intent == null) {
            intent = new Intent();
        }
        intent.putExtra("applicationName", appName);
        // Stored as a Serializable extra; addDetails reads it back with getSerializableExtra under
        // the same key.
        intent.putExtra("throwable", throwable);
        intent.putExtra("deviceInfo", info);
        // The pid of the process that builds the intent; openCrashDialog later kills the process
        // with this id.
        intent.putExtra("pid", android.os.Process.myPid());
        return intent;
    }

    /**
     * method to add the crash data with device info to save in a file
     *
     * @param context
     * @param intent  - crash intent
     */
    public static File addDetails(Context context , Intent intent) {


        try {
            //checking - file or directory is exist?
            //use the external files directory as log
            File directory = new File(context.getExternalFilesDir(null).getAbsolutePath() + File.separator);

            if (!directory.exists() || !directory.isDirectory()) {
                //create the log directory
                directory.mkdirs();
            }

            //crash report file
            File crashReportFile = new File(directory, CRASH_REPORT_FILE);

            if (!crashReportFile.exists()) {
                //create the file
                crashReportFile.createNewFile();
            }


            // Append file Objects
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(
                    crashReportFile, true)));
            Throwable throwable = (Throwable) intent.getSerializableExtra("throwable");

            // If there is no throwable, only the device information block is written.
            if (throwable != null) {
                Log.e(TAG, "addDetails - crashFound:" + Log.getStackTraceString(throwable));
                throwable.printStackTrace(printWriter);
            }

            String deviceInfo = intent.getStringExtra("deviceInfo");
            // Skipped when the device details are null or empty, so a report can consist of just a
            // stack trace.
            if (!TextUtils.isEmpty(deviceInfo)) {
                printWriter.println();// new line adding
                printWriter.println();// new line adding
                printWriter.println("=====================Device Information===============");
                printWriter.println();// new line adding
                printWriter.print(deviceInfo);
                printWriter.println();// new line adding
                printWriter.println("======================================================");
            }

            printWriter.close();

            return crashReportFile;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, so callers must handle a null file.
        return null;
    }

    /**
     * get the device information
     *
     * @param mContext
     * @return
     */
    public static String getDeviceInfo(Context mContext) {

        //region declared variable

        Date now = null;
        String date = null;
        String time = null;
        String devInfo = null;
        SimpleDateFormat dateFormat = null;
        //endregion

        StringBuilder deviceInfo = new StringBuilder();

        // If any step fails, the lines appended so far are kept, and the returned string may be
        // partial.
        try {
            now = new Date();

            // Date Format
            dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

            // Day and month are zero-padded to two digits, with a four-digit year, formatted in
            // the default locale.
            date = dateFormat.format(now);

            deviceInfo.append("Phone Model: ").append(Build.MODEL) .append( '\n' );

            deviceInfo.append("Android Version: ").append(Build.VERSION.RELEASE).append( '\n' );

            devInfo = Utilities.getCurrentApplicationVersion(mContext);

            deviceInfo.append("Application Version: ").append(devInfo).append( '\n' );

            deviceInfo.append("Date: ").append(date).append( '\n' );

            // Time Format
            dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

            // In an English locale "h:mm a" produces text such as "9:05 PM".
            time = dateFormat.format(now);

            deviceInfo.append("Time: ").append(time).append( '\n' );

            // Turns a locale such as en_US into the tag-like form en-US.
            deviceInfo.append("App Culture: ").append(Locale.getDefault().toString().replace("_", "-")).append('\n');
            deviceInfo.append("Device Culture: ").append(Utilities.getDefaultLocale()).append('\n');

            deviceInfo.append("Wi-fi: ").append(Utilities.haveWifi(mContext)).append('\n');
            deviceInfo.append("Mobile Data: ").append(Utilities.haveMobileDataConnection(mContext)).append('\n');

            deviceInfo.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');

            deviceInfo.append("User: ").append(Build.USER).append('\n');
            deviceInfo.append("Board: ").append(Build.BOARD).append('\n');
            deviceInfo.append("Brand: ").append(Build.BRAND).append('\n');
            deviceInfo.append("Device: ").append(Build.DEVICE).append('\n');
            deviceInfo.append("Host: ").append(Build.HOST).append('\n');
            deviceInfo.append("Build Number: ").append(Build.ID).append('\n');
            deviceInfo.append("Product: ").append(Build.PRODUCT).append('\n');

        } catch (Exception ex) {
            Log.e(TAG, "getDeviceInfo - error:" + Log.getStackTraceString(ex));
        }

        return deviceInfo.toString();
    }

    /**
     * called when a crash occurs in the running application:
     *  open the crash dialog with crash report
     * @param context
     * @param thread
     * @param e
     */
    public static void openCrashDialog(Context context, Thread thread, Throwable e) {

        try {
            // The app name comes from the Bluetooth library's app_name resource; the intent
            // targets CrashDialog and is then handed to the two-argument overload.
            openCrashDialog(context, getIntentExtraForCrashReportFile(new Intent(context, CrashDialog.class), context.getResources().getString(com.dalnenor.bleapi.R.string.app_name), getDeviceInfo(context), thread, e));
        } catch (Exception ex) {
            Log.e(TAG, "openCrashDialog - error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * open the crash dialog with crash report
     * @param context
     * @param intent
     */
    public static void openCrashDialog(Context context, Intent intent)    {

        try {
            // Set Exception Flag & show Dialog
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // Uses the pid carried in the intent; the current process id is used only when that
            // extra is absent.
            android.os.Process.killProcess(intent.hasExtra("pid")?intent.getIntExtra("pid", android.os.Process.myPid()):android.os.Process.myPid());
            // Runs only if killProcess has not already ended the process; it exits with status 10.
            System.exit(10);

        } catch (Exception e) {
            Log.e(TAG, "openCrashDialog - error:" + Log.getStackTraceString(e));
        }

    }

}
