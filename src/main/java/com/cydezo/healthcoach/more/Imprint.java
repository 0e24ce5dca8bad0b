/*
 * Screen that sends feedback by e-mail with a device summary and reads the stored imprint text. A
 * tap on the send button checks connectivity, copies the database through Utilities and calls
 * sendLogFiles. sendLogFiles zips the external files folder, builds the mail body with
 * getDeviceInformation and opens a send chooser. The zip is attached only when the checkbox is
 * ticked. getDeviceInformation builds its device list through showSelectedDevices, which appends
 * to the shared displayedDevices field.
 */
package com.cydezo.healthcoach.more;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.common.contact.ZipArchive;

import de.elmetix.healthcoach.R;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imprint screen.
 *
 * Lets the user send feedback by e-mail with device information,
 * optionally attaching the zipped log files.
 *
 */
public class Imprint extends BaseActivity{

    private final Logger log = LoggerFactory.getLogger(Imprint.class);
    private String TAG = "Imprint";
    private Button btnSendFeedback;
    private CheckBox chkSendLog;

    /**
     * Shared with showSelectedDevices, which appends to this list and returns the same instance.
     */
    private ArrayList<String> displayedDevices = new ArrayList<>();

    String temp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprint);
        displayToolbar();

        btnSendFeedback = (Button) findViewById(R.id.btnSendFeedback);
        chkSendLog = (CheckBox) findViewById(R.id.chkSendLog);

        // The database copy runs before sendLogFiles, so it happens before the folder is zipped;
        // without internet neither step runs and only an error is shown.
        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (haveInternet(false)) {
                            Utilities.copyDatabaseToSdCard(Imprint.this, "Healthcoach", "HealthCoach");
                            sendLogFiles();
                } else {
                    showError(getString(R.string.Warning_NoInternet));
                }
            }
        });

        chkSendLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        selectImprintData();
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    /**
     * Deletes the named file in the app's external files folder if it exists and returns a handle
     * to that path either way.
     */
    private File deleteOldFile(String filename) {
        File file = new File(new File(getExternalFilesDir(null).getAbsolutePath()), filename);
        if (file.exists())
            file.delete();
        return file;
    }

    /**
     * The archive is rebuilt on every send, even when the checkbox is off. The previous archive is
     * deleted first because it sits inside the folder being zipped.
     */
    protected void sendLogFiles() {
        String dbPath = getExternalFilesDir(null).getAbsolutePath();
        String dbPath_zipfile = getExternalFilesDir(null).getAbsolutePath() + "/" + "HealthCoachLogs.zip";
        deleteOldFile("HealthCoachLogs.zip");
        new ZipArchive().zip(dbPath, dbPath_zipfile, "");
        String deviceinfo = getDeviceInformation();
        if (chkSendLog.isChecked()) {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.Text_email)});
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.Text_EmailSubject));
            i.putExtra(android.content.Intent.EXTRA_TEXT, deviceinfo);
            i.setType(getResources().getString(R.string.Txt_DocType));
            // The authority must match a FileProvider declared for this app, and the file must lie
            // under one of its configured paths; otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, "de.elmetix.healthcoach.fileprovider", new File(dbPath_zipfile));
            i.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(i, getResources().getString(R.string.Txt_Send_Email)));
        } else {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.Text_email)});
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.Text_EmailSubject));
            i.putExtra(android.content.Intent.EXTRA_TEXT, deviceinfo);
            i.setType(getResources().getString(R.string.Txt_DocType));
            startActivity(Intent.createChooser(i, getResources().getString(R.string.Txt_Send_Email)));
        }
    }

    /**
     * Builds the mail body from string resources plus the app version name, the Android release,
     * getDeviceName and a comma-joined device list. When the package lookup fails, the version
     * stays empty and the body shows just "V".
     */
    public  String getDeviceInformation() {

        String smartPhone = new String();

        String operatingSystem = Build.VERSION.RELEASE;
        String hcVersion = "";
        try {
            hcVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Needed because showSelectedDevices appends to this same field; without the clear,
        // repeated sends would list each device again.
        displayedDevices.clear();
        displayedDevices = showSelectedDevices();
        StringBuilder connectDevices = new StringBuilder("");
        // Joins the entries with ", " and no trailing separator, so ["A", "B"] becomes "A, B"; an
        // empty list leaves the field blank.
        if (null != displayedDevices && displayedDevices.size() > 0) {
            for (int i = 0; i < displayedDevices.size(); i++) {
                connectDevices.append(displayedDevices.get(i));
                if (i != displayedDevices.size() - 1) {
                    connectDevices.append(", ");
                }
            }
        }

        String message = getResources().getString(R.string.Feedback_mail_body) + "\n\n ---\n"
                + getResources().getString(R.string.Feedback_mail_body_version_hc) + " " + "V" + hcVersion + "\n"
                + getResources().getString(R.string.Feedback_mail_body_operatin_system) + " " + "Android " + operatingSystem + "\n"
                + getResources().getString(R.string.Feedback_mail_body_smartphone) + " " + getDeviceName() + "\n"
                + getResources().getString(R.string.Feedback_mail_body_connected_device) + " " + connectDevices + "\n" + "---" +
                "\n\n" + getResources().getString(R.string.Feedback_mail_body_end);

        return message;
    }

    /**
     * Opens the system app-details settings page for this package.
     */
    private void startAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }


    /**
     * Lists trusted devices linked to Constants.USER_ID, distinct and ordered by DeviceID. Only
     * names in a fixed set of seven are kept, and the rest are skipped.
     */
    public ArrayList<String> showSelectedDevices() {
        SQLiteDatabase sqliteDB = DatabaseManager.getInstance().openDatabase();

        String sqlQuery = "SELECT Distinct D.DeviceID, D.DeviceName, D.DeviceClassId, D.Unit, D.NoOfSupportedUsers" +
                " FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId Where DCR.UserId = " + Constants.USER_ID
                + "  And ifNull(DCR.IsTrusted, 0) = 1" + " Order By D.DeviceID";

        Cursor deviceCursor = sqliteDB.rawQuery(sqlQuery, null);

        if (deviceCursor != null) {
            if (deviceCursor.moveToFirst()) {
                while (!deviceCursor.isAfterLast()) {
                    String deviceName = deviceCursor.getString(deviceCursor.getColumnIndex("DeviceName"));
                    if (deviceName.equals("SBF70")) {
                        displayedDevices.add(deviceName);
                    } else if (deviceName.equals("SAS75")) {
                        displayedDevices.add(deviceName);
                    } else if (deviceName.equals("SBM67")) {
                        displayedDevices.add(deviceName);
                    } else if (deviceName.equals("SBM37")) {
                        displayedDevices.add(deviceName);
                    } else if (deviceName.equals("SBC53")) {
                        displayedDevices.add(deviceName);
                    } else if (deviceName.equals("SBF72")) {
                        displayedDevices.add(deviceName);
                    } else if (deviceName.equals("SBF73")) {
                        displayedDevices.add(deviceName);
                    }
                    deviceCursor.moveToNext();
                }
            }
        }

        // SAS75 is appended whenever an activity sensor MAC address is stored, even if the query
        // already added it.
        if (Constants.currentUserActivitySensorSettings.getMacAddress() != null && !Constants.currentUserActivitySensorSettings.getMacAddress().equals("")) {
            displayedDevices.add("SAS75");
        }
        Log.e("displayedDevices :", "" + displayedDevices.toString());
        deviceCursor.close();

        DatabaseManager.getInstance().closeDatabase();
        return displayedDevices;
    }

    /**
     * When the model already starts with the manufacturer, only the model is used. For example,
     * manufacturer "acme" with model "acme X1" gives "Acme X1", and with model "X1" it also gives
     * "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Only the first character is upper-cased and the rest is left
     * unchanged.
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Runs the same newest-row LegalInformation query as the disclaimer screen, but with Type
     * "Imprint". It concatenates the Info text into a local string and then closes the database.
     */
    private void selectImprintData() {
        String[] columns = {"Info"};
        SQLiteDatabase sqliteDB = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqliteDB.query("LegalInformation", columns,
                "Lower(Culture)=? AND Type=? AND IsDeleted=?", new String[]{Constants.LANGUAGE.toLowerCase(),"Imprint","0"},
                null, null, "CreatedDate DESC", "1");

        String imprintInfo = "";
        if (cursor != null && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                imprintInfo += cursor.getString(cursor.getColumnIndex("Info"));
                cursor.moveToNext();
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * <h1>finish</h1>
     * <p> sets Constants.IS_NEW_TASK before finishing the activity
     */
    @Override
    public void finish() {
        Constants.IS_NEW_TASK = true;
        super.finish();
    }
}
