/*
 * Runs the app's launch sequence. It sets locale and formatting globals, plays a logo slide-up,
 * then chains steps that copy bundled images into internal storage, make sure fixed device rows
 * exist, load version data and the last active user's profile and settings into static Constants
 * fields, and finally route to the welcome screen, the tabbed dashboard or the privacy consent
 * screen. Each step starts the next from its completion callback, in the order animation end,
 * ImagesCopyTask, updateAppVersion, LastActiveUserTask, then a routing method. Every route passes
 * through checkAndInitMasterDataDownloadProcess, which may first run GetDownloadOnlyTablesTask
 * when the stored upgrade flag is false. Many values read later come from the static fields filled
 * here, so the order of these loads matters.
 */
package com.cydezo.appLaunch;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.LookupHandler;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.dalnenor.bleapi.BleConstants;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.authentication.registration.EmailVerification;
import com.cydezo.common.legalInformation.DataPrivacyActivity;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.deviceClass.dashboard.SHCActivity;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import de.elmetix.healthcoach.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity that owns the launch chain. Its fields hold the preferences, helpers and routing values
 * that the chained tasks share, because each step runs in its own callback and none of them passes
 * these values on as arguments.
 */
public class SplashScreen extends SHCActivity
{
    //region Variable Declaration
    private static final String TAG = "SplashScreen";
    /**
     * Put into the "From" extra of both the welcome and the tabbed screen intents, so the
     * receiving screen gets the same marker from either route.
     */
    public static final int FROM_SPLASH_SCREEN = 1;

    /**
     * Logger for the launch trail: device details, whether a last active user exists, guest or
     * cloud, and the chosen route. All of these messages go out at error level, whatever their
     * content.
     */
    private final Logger logError = LoggerFactory.getLogger(SplashScreen.class);

    private ImageView logo = null;
    /**
     * Shared "api_log" logger. It records the device summary at debug level and the exceptions
     * caught during asset copying, device setup, settings loading and routing.
     */
    private static final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * Used in one place: writing activity sensor defaults back after
     * updateActivitySensorSettingsForNewVersion has changed them.
     */
    private SettingsDataHelper settingsDataHelper = null;
    /**
     * Created in onCreate. updateAppVersion and setDetails create it again if it is null by the
     * time they run.
     */
    private CommonDataHelper commonDataHelper = null;

    private RelativeLayout layoutRoot = null;
    /**
     * Store for the scale battery message flag. ImagesCopyTask resets that flag to false each time
     * the launch chain reaches it.
     */
    private SharedPreferences scaleBatteriesSharedPreferences = null;
    /**
     * Store for connection state. Its four connection flags are set to false by ImagesCopyTask
     * before the version and user checks run.
     */
    private SharedPreferences connectionSharedPreferences = null;
    private SharedPreferences sharedPreferencesAppUpgrade = null;
    /**
     * Progress dialog for the master data download. GetDownloadOnlyTablesTask creates it on first
     * use and dismisses it in onPostExecute when it is visible and added.
     */
    private SHCProgressDialog shcProgressDialogSync = null;
    private final Logger logDownloadOnly = LoggerFactory.getLogger(SplashScreen.class);
    /**
     * Value handed over by the email verification callback when it reports true. It is passed to
     * TabbedActivity as the "diffMills_EmailVerify" extra and stays 0 on routes where that
     * callback did not run.
     */
    private long diffMill;

    /**
     * True, which is also the default when the preference was never written, means routing goes
     * straight to the next screen. False makes routing run a download-only sync first when
     * internet may be used. This class sets the field once in onCreate and never writes the
     * preference.
     */
    private boolean IsMasterDataSyncCompletedAfterAppUpgradeTo19 = true;
    /**
     * Carries the force-sync choice from openTabbedActivity to openNextActivity, which may run
     * later, after a download task finishes. It is true only on the consent path through
     * onActivityResult.
     */
    private boolean needsForceSync;

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Root layout; its background is swapped to the splash drawable when the slide animation
        // starts.
        layoutRoot = (RelativeLayout) findViewById(R.id.layout_root);
        scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences", MODE_PRIVATE);
        connectionSharedPreferences = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE);
        sharedPreferencesAppUpgrade = getSharedPreferences("AppUpgradeTo19", MODE_PRIVATE);
        // Read once per activity creation. The same value decides routing for every path in
        // checkAndInitMasterDataDownloadProcess.
        IsMasterDataSyncCompletedAfterAppUpgradeTo19 = sharedPreferencesAppUpgrade.getBoolean("IsMasterDataSyncCompletedAfterAppUpgradeTo19", true);
        new Utilities();
        
        // Both data helpers are created before the chained tasks run, so those tasks can use them
        // without creating them first.
        settingsDataHelper = new SettingsDataHelper(this);
        commonDataHelper = new CommonDataHelper(this);
        // init FormatterHelper for later use
        Constants.FORMATTER_HELPER.setContextAndGlobalLocale(
                this.getApplicationContext(),
                Constants.SHC_LOCALE.getCentralLocale(),
                Utilities.getSeparator(SplashScreen.this),
                Utilities.getStringMeridian(SplashScreen.this));

        // The logo is animated by startAnimation and made visible in the animation's start
        // callback.
        logo = (ImageView) findViewById(R.id.imgLogo);
        // The shared database manager is set up only when no helper exists yet, so a second launch
        // in the same process reuses it. It has to exist before any chained step calls
        // DatabaseManager.getInstance().
        if (DatabaseManager.mDatabaseHelper == null)
        {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext(), null);
            DatabaseManager.initializeInstance(databaseHelper);

        }
        // Runs after FORMATTER_HELPER has been given its context and locale, because it reads the
        // central locale from it. Through defaultSettings it also sets time format, unit system,
        // language and week start.
        setSystemSettingsConstants();
        // Device logging and the pairing-key list are best effort. Any exception is logged under
        // "getDeviceName" and start-up continues.
        try
        {
            String strDeviceName = Utilities.getDeviceName();
            String strAndroidVersion = Utilities.getAndroidVersion();
            String strApplicationVersion = Utilities.getCurrentApplicationVersion(SplashScreen.this);
            log.debug("Device Name : " + strDeviceName + "  ||  Android Version : " + strAndroidVersion + "  ||  Application Version : " + strApplicationVersion);
            logError.error("Device Name : " + strDeviceName + "  ||  Android Version : " + strAndroidVersion + "  ||  Application Version : " + strApplicationVersion);

            // Fills the pairing-key support device list held in BleConstants. A failure here is
            // caught by the surrounding catch and only logged.
            BleConstants.setPairingKeySupportDeviceList();
        }
        catch (Exception exc)
        {
            log.error("getDeviceName", exc);
        }

        // getDimension returns the resource value scaled for the screen. heightFactor is that
        // value times 36, truncated to int. For example, a factor of 1.5 gives 54, and 1.33 gives
        // 47.88, stored as 47.
        com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor = getResources().getDimension(R.dimen.multiplicationFactor);
        com.obbetia.connect.healthmanager.core.util.Constants.heightFactor = (int)(com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor * 36.0);

        // Starts only the visual part. Everything else in the launch chain is triggered from the
        // animation's end callback.
        startAnimation();
    }
    /**
     * Waits 1000 ms, then slides the logo up. When the animation ends, ImagesCopyTask starts, so
     * the rest of the launch waits for the delay plus the animation's duration.
     */
    private void startAnimation()
    {
        // Declared final because the anonymous Runnable and listener below refer to it.
        final Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);

        slideUp.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // The splash background and the logo appear together at the moment the slide
                // begins, not when the layout is first shown.
                layoutRoot.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.splashscreen, null));
                logo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // If starting the copy task throws, the exception is logged and the launch chain
                // stops here, because every later step is started from inside that task.
                try
                {
                    new ImagesCopyTask().execute();
                }
                catch (Exception e)
                {
                    log.error("ImagesCopyTask", e);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        // Posts the animation start to the logo view with a 1000 ms delay instead of starting it
        // inside onCreate.
        logo.postDelayed(new Runnable()
        {
            public void run()
            {
                logo.startAnimation(slideUp);
            }
        }, 1000);
    }

    /**
     * Maps the central locale to one of 20 supported language tags and applies it; anything else
     * falls back to en-US, and SystemLanguage is rewritten to "en-US". For example, de_DE gives
     * "de-DE" and a German Locale. ja_JP gives "ja-JP", which matches no branch, so the en-US
     * Locale is used.
     */
    public void setSystemSettingsConstants()
    {
        // Locale.toString joins language and country with an underscore; the replace gives the
        // dash form compared below, so "en_GB" becomes "en-GB". A language-only locale such as
        // "en" matches no branch and takes the en-US fallback.
        String currentLang = Constants.FORMATTER_HELPER.getCentralLocale().toString().replace("_", "-");
        new Utilities();

        // Stored before matching. Only the fallback branch overwrites it, with "en-US".
        com.obbetia.connect.healthmanager.core.util.Constants.SystemLanguage = currentLang;
        Locale locale = null;

        // Comparisons ignore case, so "EN-us" also selects the en-US Locale.
        if (currentLang.equalsIgnoreCase("en-US"))
        {
            locale = new Locale("en", "US");
        }
        else if (currentLang.equalsIgnoreCase("de-DE"))
        {
            locale = new Locale("de", "DE");
        }
        else if (currentLang.equalsIgnoreCase("en-GB"))
        {
            locale = new Locale("en", "GB");
        }
        else if (currentLang.equalsIgnoreCase("es-ES"))
        {
            locale = new Locale("es", "ES");
        }
        else if (currentLang.equalsIgnoreCase("fr-FR"))
        {
            locale = new Locale("fr", "FR");
        }
        else if (currentLang.equalsIgnoreCase("hr-HR"))
        {
            locale = new Locale("hr", "HR");
        }
        else if (currentLang.equalsIgnoreCase("it-IT"))
        {
            locale = new Locale("it", "IT");
        }
        else if (currentLang.equalsIgnoreCase("nl-NL"))
        {
            locale = new Locale("nl", "NL");
        }
        else if (currentLang.equalsIgnoreCase("sv-SE"))
        {
            locale = new Locale("sv", "SE");
        }
        else if (currentLang.equalsIgnoreCase("bg-BG"))
        {
            locale = new Locale("bg", "BG");
        }
        else if (currentLang.equalsIgnoreCase("cs-CZ"))
        {
            locale = new Locale("cs", "CZ");
        }
        else if (currentLang.equalsIgnoreCase("da-DK"))
        {
            locale = new Locale("da", "DK");
        }
        else if (currentLang.equalsIgnoreCase("el-GR"))
        {
            locale = new Locale("el", "GR");
        }
        else if (currentLang.equalsIgnoreCase("fi-FI"))
        {
            locale = new Locale("fi", "FI");
        }
        else if (currentLang.equalsIgnoreCase("hu-HU"))
        {
            locale = new Locale("hu", "HU");
        }
        else if (currentLang.equalsIgnoreCase("pl-PL"))
        {
            locale = new Locale("pl", "PL");
        }
        else if (currentLang.equalsIgnoreCase("pt-PT"))
        {
            locale = new Locale("pt", "PT");
        }
        else if (currentLang.equalsIgnoreCase("ro-RO"))
        {
            locale = new Locale("ro", "RO");
        }
        else if (currentLang.equalsIgnoreCase("sk-SK"))
        {
            locale = new Locale("sk", "SK");
        }
        else if (currentLang.equalsIgnoreCase("sl-SI"))
        {
            locale = new Locale("sl", "SI");
        }
        else
        {
            // The fallback also resets SystemLanguage, so defaultSettings below sees "en-US"
            // rather than the unmatched tag.
            locale = new Locale("en", "US");
            com.obbetia.connect.healthmanager.core.util.Constants.SystemLanguage = "en-US";
        }
        // Applies the chosen Locale together with the current separator and meridian strings
        // before the defaults are picked.
        Constants.SHC_LOCALE.setLocale(locale, SplashScreen.this, Utilities.getSeparator(SplashScreen.this), Utilities.getStringMeridian(SplashScreen.this));
        // Must come after the SystemLanguage assignments above, because defaultSettings chooses
        // its values by reading that field.
        defaultSettings();
    }

    /**
     * In doInBackground it runs updateDevices and reads three version values into Constants;
     * onPostExecute then starts LastActiveUserTask. User routing therefore begins only after the
     * device rows and version globals are in place.
     */
    private void updateAppVersion()
    {
        new SHCThreading<Void, Void, Void>()
        {
            @Override
            public void onPreExecute()
            {
            }

            @Override
            public Void doInBackground(Void... unused)
            {
                // Makes sure the device rows exist. It opens and closes its own database handle
                // before this method opens one.
                updateDevices();

                if (commonDataHelper == null)
                {
                    commonDataHelper = new CommonDataHelper(SplashScreen.this);
                }
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // Only the first Android row is read. If the table has no such row, APP_VERSION_Nr
                // and APP_TYPE_AND_VERSION keep their previous values.
                Cursor c = db.rawQuery("Select * from ReleaseVersionMasterTable where Application='Android'", null);
                if ((c != null) && (c.getCount() > 0))
                {
                    c.moveToFirst();
                    com.obbetia.connect.healthmanager.core.util.Constants.APP_VERSION_Nr = c.getInt(c.getColumnIndex("VersionNr"));
                    // APP_TYPE_AND_VERSION later forms the start of the UpdatedSource string built
                    // in updateUserDataInDatabase.
                    com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION = Utilities.getVersionNumber(com.obbetia.connect.healthmanager.core.util.Constants.APP_VERSION_Nr);
                }

                if ((c != null) && (!c.isClosed()))
                {
                    c.close();
                }

                // ORDER BY ID LIMIT 1 picks the row with the lowest ID. Its OriginalVersion gets
                // the prefix "AN", so a stored "12" becomes "AN12".
                Cursor c1 = db.rawQuery("Select OriginalVersion from ReleaseVersionMasterTable ORDER BY ID LIMIT 1", null);
                if ((c1 != null) && (c1.getCount() > 0))
                {
                    c1.moveToFirst();
                    com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_ORIGINAL_VERSION = "AN" + c1.getString(c1.getColumnIndex("OriginalVersion"));
                }
                if ((c1 != null) && (!c1.isClosed()))
                {
                    c1.close();
                }

                // Reads the same lowest-ID row again, this time for SyncVersion. An empty table
                // leaves syncVersion unchanged.
                Cursor c2 = db.rawQuery("Select SyncVersion from ReleaseVersionMasterTable ORDER BY ID LIMIT 1", null);
                if ((c2 != null) && (c2.getCount() > 0))
                {
                    c2.moveToFirst();
                    com.obbetia.connect.healthmanager.core.util.Constants.syncVersion = c2.getString(c2.getColumnIndex("SyncVersion"));
                }
                if ((c2 != null) && (!c2.isClosed()))
                {
                    c2.close();
                }

                // Closed once, after all three cursors are done, matching the single openDatabase
                // call above.
                DatabaseManager.getInstance().closeDatabase();

                return null;
            }

            @Override
            public void onPostExecute(Void result)
            {
                // Starts the user lookup only after the version data has been loaded.
                new LastActiveUserTask().execute();
            }
        }.execute();
    }

    /**
     * Copies the two image folders from assets into internal storage. A folder is copied only when
     * its target directory is absent, so an existing directory is left as is, even if it was only
     * partly filled.
     */
    private void copyAssets()
    {
        String strDirPathProductImage = getFilesDir().getPath() + File.separator
                + "ProductOverviewDetailImages";
        String strDirPathHeaderImage = getFilesDir().getPath() + File.separator
                + "ProductOverviewImages";

        File originalProductImages = new File(strDirPathProductImage);
        File originalHeaderImages = new File(strDirPathHeaderImage);

        if (!originalProductImages.exists())
        {
            copyAssetFolder(getAssets(), "ProductOverviewDetailImages", strDirPathProductImage);
        }

        if (!originalHeaderImages.exists())
        {
            copyAssetFolder(getAssets(), "ProductOverviewImages", strDirPathHeaderImage);
        }
    }

    /*Asset Copying*/

    private static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath,
                                           String toPath)
    {
        // Copies one asset folder recursively and returns true only if every nested copy returned
        // true. An entry whose name contains a dot is copied as a file; any other entry is treated
        // as a subfolder. For example, "ProductOverviewImages/a.png" is copied and
        // "ProductOverviewImages/sub" is recursed into.
        try
        {
            // AssetManager.list gives the entry names inside the folder. An exception here goes to
            // the catch below, which returns false.
            String[] files = assetManager.list(fromAssetPath);
            boolean res = true;

            // mkdirs also creates missing parent directories, so nested subfolders can be written
            // by the recursive calls.
            new File(toPath).mkdirs();

            // res &= lets the loop go on after a failed copy, so the remaining files are still
            // copied, but the returned result stays false.
            for (String file : files)
                if (file.contains("."))
                    res &= copyAsset(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
                else
                    res &=
                            copyAssetFolder(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);

            return res;

        }
        catch (Exception e)
        {
            Log.e(TAG, "copyAssetFolder()", e);
            log.error("copyAssetFolder() - ", e);
            // Failures are logged to both the platform log and the api log. copyAssets ignores the
            // returned value.
            return false;

        }

    }

    /**
     * Copies one asset file to toPath and returns true. If opening, creating or writing fails, it
     * logs the error and returns false.
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath)
    {
        try
        {
            InputStream in = null;
            OutputStream out = null;
            in = assetManager.open(fromAssetPath);
            new File(toPath).createNewFile();
            // FileOutputStream without append truncates an existing file, so a repeated copy
            // replaces its content rather than adding to it.
            out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();

            return true;

        }
        catch (Exception e)
        {
            Log.e(TAG, "copyAsset()", e);
            log.error("copyAsset() - ", e);
            return false;
        }

    }

    /**
     * Copies until read returns -1, writing only the bytes actually read. A 2500-byte asset is
     * written in chunks of 1024, 1024 and 452 bytes.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /* check for Last Active User */
    private int checkLastActiveUser()
    {
        // Returns 1 when a last active user row exists and 2 when the query finds none; it stays 0
        // only when rawQuery returns null. These values match the LastActiveUserTask constants.
        // Before querying, it records the installed version name and loads the user's settings
        // through setDetails.
        int varChkReturn = 0;
        String strExistingVersion = "0.0";
        try
        {
            logError.error("Check Last Active User");
            final SharedPreferences prefs = getSharedPreferences("pref",
                    MODE_PRIVATE);
            // The previous version name is read before it is replaced with the installed one.
            // "0.0" is the default, returned when nothing was stored yet.
            strExistingVersion = prefs.getString("VERSION", "0.0");

            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String strVersionName = info.versionName;
            // commit writes synchronously, so the new version is stored before the check
            // continues, and the next launch compares against it.
            prefs.edit().putString("VERSION", strVersionName).commit();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Only a missing package is caught. In that case the stored version stays as it was
            // and the check goes on.
            log.error(TAG, "prepereItemList() " + e);
        }

        // Loads USER_ID and all settings groups into Constants. It must run before the
        // recalculation below, which is passed USER_ID.
        setDetails();

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cLastActiveUser = database.rawQuery(
                "Select * from User where IsLastActive = 1", null);
        if (cLastActiveUser != null)
        {
            if (cLastActiveUser.getCount() > 0 && cLastActiveUser.moveToFirst())
            {
                logError.error("Last Active User Available");
                // Guest or cloud status is only logged here. IS_GUEST itself is set earlier by
                // setUserDetails through setDetails.
                int isGuestUser = cLastActiveUser.getInt(cLastActiveUser.getColumnIndex("IsGuestUser"));
                if (isGuestUser == 1)
                {
                    logError.error("Last Active User : Guest User");
                }
                else
                {
                    logError.error("Last Active User : Cloud User");
                }

                // Averages are recalculated only when no version was stored before or the previous
                // version was "1.3". Launches after that have the current version stored and skip
                // this step.
                if (strExistingVersion.equals("0.0") || strExistingVersion.equals("1.3"))
                {
                    ActivitySensorDataHelper activitySensorDataHelper = new ActivitySensorDataHelper(SplashScreen.this);
                    activitySensorDataHelper.reCalculateAverages(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
                }
                varChkReturn = 1; // open tabbed activity
            }
            else
            {
                logError.error("No User Available");
                varChkReturn = 2; // open welcome acitvity
            }
        }

        cLastActiveUser.close();
        DatabaseManager.getInstance().closeDatabase();

        return varChkReturn;
    }

    /**
     * Runs checkLastActiveUser in doInBackground and, in onPostExecute, routes on its result.
     */
    private class LastActiveUserTask extends SHCThreading<Void, Void, Integer>
    {
        /**
         * These two values must equal what checkLastActiveUser returns for found and not found.
         */
        public static final int START_TABBED_ACTIVITY = 1;
        public static final int START_WELCOME_ACTIVITY = 2;

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public Integer doInBackground(Void... unused)
        {
            return checkLastActiveUser();
        }

        @Override
        public void onPostExecute(Integer result)
        {
            // IS_APP_UPGRADE is false when absent. This class only reads it.
            boolean isAppUpgrade = getSharedPreferences("pref", MODE_PRIVATE).getBoolean("IS_APP_UPGRADE", false);
            // Without the upgrade flag, only results 1 and 2 lead anywhere, so a result of 0
            // starts no screen. With the flag, every result other than 1 goes to the welcome
            // route.
            if (!isAppUpgrade)
            {
                if (result == START_TABBED_ACTIVITY)
                {
                    logError.error("Login to Application");
                    // Open Tabbed Activity
                    startTabbedActivity();
                }
                else if (result == START_WELCOME_ACTIVITY)
                {
                    logError.error("Select Login Option");

                    // The welcome route passes false, so no tabbed activity is closed afterwards.
                    checkAndInitMasterDataDownloadProcess(WelcomeScreenNew.class, false);
                }
            }
            else
            {
                if (result == START_TABBED_ACTIVITY)
                {
                    // Open Tabbed Activity
                    startTabbedActivity();
                }
                else
                {
                    checkAndInitMasterDataDownloadProcess(WelcomeScreenNew.class, false);
                }
            }
        }

    }

    /*Start Activity*/

    private void startWelcomeActivity()
    {
        // Opens the welcome screen. finishAffinity then closes this activity together with the
        // activities below it in the task that share its affinity.
        Intent iWelcome = new Intent(SplashScreen.this, WelcomeScreenNew.class);
        iWelcome.putExtra("From", FROM_SPLASH_SCREEN);
        startActivity(iWelcome);
        finishAffinity();
    }

    private void startTabbedActivity()
    {
        // Reads the consent state of the user whose ID setDetails stored in USER_ID. The numeric
        // ID is concatenated into the SQL text.
        String selectQuery = "Select * from User Where UserId=" + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        if (cursor != null)
        {
            // An IsGDPRAccepted value of 1 leads to the email check, 0 opens the consent screen,
            // and any other value starts no screen.
            int isGDPRAccepted = cursor.getInt(cursor.getColumnIndex("IsGDPRAccepted"));
            if (isGDPRAccepted == 1) //1 means user has already accepted Privacy Policy
            {
                //check email verification begin
                openTabbedActivity(false);
            }
            else if (isGDPRAccepted == 0) //0 means user has not yet accept Privacy Policy
            {
                // This route ends in DataPrivacyActivity being started for result with request
                // code 102, which onActivityResult handles.
                checkAndInitMasterDataDownloadProcess(DataPrivacyActivity.class, false);
            }
        }

        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }

    }

    /**
     * Starts the email verification check and routes from its callback. On true, the stored
     * Settings language is applied and the tabbed screen opens; on false, the welcome screen
     * opens.
     */
    private void openTabbedActivity(boolean needSynch)
    {
        // Kept in a field because openNextActivity may run later, after the download task, and
        // reads it there for the intent.
        needsForceSync = needSynch;

        //check email verification
        try
        {
            EmailVerification emailVerification = new EmailVerification(SplashScreen.this, new EmailVerification.EmailVerificationInterface()
            {
                @Override
                public void isEmailVerify(boolean chkZero, long diffMills)
                {
                    // On true, diffMills is stored for the intent extra and the saved language is
                    // applied before the tabbed route is requested. That route passes
                    // fromTabbedActivity true, so openNextActivity calls finishAffinity after
                    // starting the screen.
                    if (chkZero)
                    {
                        diffMill = diffMills;
                        changeLocale();
                        //open start activity
                        checkAndInitMasterDataDownloadProcess(TabbedActivity.class, true);
                    }
                    else
                    {
                        // A false result routes to welcome without closing any tabbed activity.
                        checkAndInitMasterDataDownloadProcess(WelcomeScreenNew.class, false);
                    }
                }
            });

            // Routing continues from the callback above. An exception while creating or starting
            // the check is only logged, and no route is taken from this method.
            emailVerification.performTaskOfCheckIsEmailConfirm();

        }
        catch (Exception exc)
        {
            log.error(TAG + "Error in openTabbedActivity" + exc);
        }
    }
    //region activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles the return from DataPrivacyActivity, which openNextActivity starts with request
        // code 102.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 102)
        {
            try
            {
                // Result 1: the user row is marked as accepted, a User snapshot is queued for
                // sync, then the email check runs with force sync on. The update must come first
                // so that the snapshot read in manageHistory already contains the accepted state.
                if (resultCode == 1)
                {
                    updateUserDataInDatabase();
                    manageHistory();

                    openTabbedActivity(true);
                }
                else if (resultCode == 2)
                {
                    // Result 2 goes to welcome with true, which also finishes the task and closes
                    // the tabbed activity through ApplicationMgmt. Any other result code does
                    // nothing and leaves this activity open.
                    checkAndInitMasterDataDownloadProcess(WelcomeScreenNew.class, true);
                }
            }
            catch (Exception e)
            {
                // Any exception here, including one from the database update, is logged and no
                // route is taken.
                log.error(TAG + "onActivityResult" + e);
            }
        }

    }

    /**
     * Marks the current user as having accepted the privacy policy now and refreshes UpdatedDate
     * and UpdatedSource. It returns the number of rows updated, which is 0 when no User row has
     * USER_ID.
     */
    public long updateUserDataInDatabase()
    {
        long value = 0L;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        // Both dates hold the current time. dtGDPR feeds the acceptance time and GlobalTime;
        // dtCurrent gives the milliseconds for UpdatedDate.
        Date dtGDPR = new Date();
        Date dtCurrent = new Date();

        String selectQuery = "Select * From User where UserId=" + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID;
        Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);

        long milliSeconds = dtCurrent.getTime();

        if (cursor.getCount() != 0)
        {
            if (cursor.moveToFirst())
            {
                //update App Type and App Version
                String oldSource = cursor.getString(cursor.getColumnIndex("Source"));
                // UpdatedSource keeps the old Source from its first "USE" onward and puts the
                // current app type and version plus the device ID in front. For example, a Source
                // ending in "USE42" becomes APP_TYPE_AND_VERSION + APP_DEVICE_ID + "USE42". If
                // Source has no "USE", indexOf returns -1, substring throws, and the catch in
                // onActivityResult handles it.
                String newSource = com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION
                        + com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID + oldSource.substring(oldSource.indexOf("USE"), oldSource.length());
                // Going through a string yields the same millisecond count as a double, so 1000 ms
                // becomes 1000.0. The value is also kept in the global UPDATE_DATE.
                com.obbetia.connect.healthmanager.core.util.Constants.UPDATE_DATE = Double.parseDouble(String.valueOf(milliSeconds));

                ContentValues updatedValues = new ContentValues();
                updatedValues.put("UserId", com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
                updatedValues.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(dtGDPR));
                updatedValues.put("GDPRAcceptedPlatform", "ANDROID");
                updatedValues.put("IsGDPRAccepted", 1);
                // GlobalTime uses the dash date-time pattern from FORMATTER_HELPER, with true as
                // the last argument, while setUserDetails formats DOB with false.
                updatedValues.put("GlobalTime", com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(dtGDPR, Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
                updatedValues.put("UpdatedDate", com.obbetia.connect.healthmanager.core.util.Constants.UPDATE_DATE);
                updatedValues.put("UpdatedSource", newSource);

                String whereClause = "UserId=" + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID;
                // The WHERE clause is built by concatenating the numeric USER_ID, the same way the
                // select above was built.
                value = sqLiteDatabase.update("User", updatedValues, whereClause, null);
            }
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return value;
    }

    /**
     * Queues a JSON snapshot of the current User row in SynchronizationQueue and returns the new
     * row ID cast to int, or 0 when the condition skips queuing. The condition holds for cloud
     * users and for every non-guest, so only a guest with IS_CLOUD false is skipped.
     */
    public long manageHistory()
    {
        int SynchronizationQueueID = 0;
        if ((com.obbetia.connect.healthmanager.core.util.Constants.IS_CLOUD == true) || (com.obbetia.connect.healthmanager.core.util.Constants.IS_GUEST == false))
        {
            SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
            String selectQuery = "Select * from User Where UserId=" + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID;
            Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);

            // Each extra argument is a column spec of the form name@type@format. The three date
            // columns use the dash date-time pattern, and DeviceId is marked as a string.
            String strRecordData = CommonDataHelper.getJSONString(this, cursor,
                    "DOB@DATE@" + Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                    "CreatedDate@DATE@" + Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                    "UpdatedDate@DATE@" + Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                    "DeviceId@String@");

            ContentValues contentValues = new ContentValues();
            contentValues.put("UserId", com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
            contentValues.put("TableName", "User");
            contentValues.put("RecordData", strRecordData);

            // insert returns -1 when the row cannot be added, and that value is returned as it is.
            SynchronizationQueueID = (int) sqLiteDatabase.insert("SynchronizationQueue", null, contentValues);

            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        return SynchronizationQueueID;
    }

    /**
     * Applies the language from the user's Settings row. When there is no row, the locale applied
     * in setSystemSettingsConstants stays in effect.
     */
    private void changeLocale()
    {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        new Utilities();

        String strQuery = "Select * From Settings where UserId=" + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID;
        Cursor cursorSettings = sqLiteDatabase.rawQuery(strQuery, null);

        if (cursorSettings.getCount() != 0)
        {
            if (cursorSettings.moveToFirst())
            {
                // Overwrites LANGUAGE again, after defaultSettings and setSystemSettingsDetails
                // have already set it during launch.
                com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = cursorSettings.getString(cursorSettings
                        .getColumnIndex("Language"));
                Constants.SHC_LOCALE.setLocale(com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE, SplashScreen.this,
                        Utilities.getSeparator(SplashScreen.this), Utilities.getStringMeridian(SplashScreen.this));
            }
        }
        cursorSettings.close();
        DatabaseManager.getInstance().closeDatabase();
        /*
        Set language only if email verification is success*/
    }

    //endregion
    /*User Details*/

    private void setDetails()
    {
        // USER_ID is set first because every loader below filters its query by it.
        com.obbetia.connect.healthmanager.core.util.Constants.USER_ID = getLastActiveUserId();

        // Runs here as well as in updateAppVersion. It only inserts rows that are still missing,
        // and on existing device rows it only sets ShowDevice to 1 again.
        updateDevices();
        if (commonDataHelper == null)
        {
            commonDataHelper = new CommonDataHelper(this);
        }
        setUserDetails();
        setSystemSettingsDetails();
        setGlucoseSettingsDetails();
        setAsSettingsDetails();
        setWeightSettingsDetails();
    }

    /**
     * Returns the UserId of the first row flagged IsLastActive, or 0 when there is none. With 0,
     * the later loaders match no rows and the locale defaults stay in place.
     */
    private int getLastActiveUserId()
    {

        int LastUserId = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from User where IsLastActive = 1", null);
        if ((cursor != null) && (cursor.getCount() != 0))
        {
            if (cursor.moveToFirst())
            {
                LastUserId = cursor.getInt(cursor.getColumnIndex("UserId"));
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return LastUserId;
    }

    private void setUserDetails()
    {
        // Copies the profile fields of the USER_ID row into Constants. When the row is missing,
        // nothing changes.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from User where UserId="
                + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID, null);
        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            // DOB is read as epoch milliseconds. Calendar.HOUR, minute, second and millisecond are
            // set to 0 before the date is formatted with the dash date-time pattern.
            long temp = cursor.getLong(cursor.getColumnIndex("DOB"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(temp));
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            com.obbetia.connect.healthmanager.core.util.Constants.DOB = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    new Date(calendar.getTimeInMillis()), Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                    false);

            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_NAME = cursor.getString(cursor.getColumnIndex("FirstName"));
            com.obbetia.connect.healthmanager.core.util.Constants.LAST_NAME = cursor.getString(cursor.getColumnIndex("LastName"));
            com.obbetia.connect.healthmanager.core.util.Constants.Gender = cursor.getInt(cursor.getColumnIndex("Gender"));
            com.obbetia.connect.healthmanager.core.util.Constants.BiologicalGender = cursor.getInt(cursor.getColumnIndex("BiologicalGender"));
            com.obbetia.connect.healthmanager.core.util.Constants.HeightCM = cursor.getInt(cursor.getColumnIndex("HeightCM"));
            com.obbetia.connect.healthmanager.core.util.Constants.HeightFeet = cursor.getInt(cursor.getColumnIndex("HeightFeet"));
            com.obbetia.connect.healthmanager.core.util.Constants.HeightInch = cursor.getInt(cursor.getColumnIndex("HeightInch"));
            com.obbetia.connect.healthmanager.core.util.Constants.EMAIL_ID = cursor.getString(cursor.getColumnIndex("EmailId"));
            com.obbetia.connect.healthmanager.core.util.Constants.encryptedPassword = cursor.getString(cursor.getColumnIndex("Password"));
            com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID = cursor.getString(cursor.getColumnIndex("DeviceId"));

            // IsGuestUser is read as a string: "1" means guest, and any other non-null value means
            // not guest. In that case a null identifier is stored as "", while a null IsGuestUser
            // leaves FINAL_IDENTIFIER exactly as read, which can be null.
            String isGuest = cursor.getString(cursor.getColumnIndex("IsGuestUser"));
            String finalIdentifier = cursor.getString(cursor.getColumnIndex("FinalIdentifier"));
            if (isGuest != null)
            {
                if (isGuest.equals("1"))
                {
                    com.obbetia.connect.healthmanager.core.util.Constants.IS_GUEST = true;
                }
                else
                {
                    com.obbetia.connect.healthmanager.core.util.Constants.IS_GUEST = false;
                }

                com.obbetia.connect.healthmanager.core.util.Constants.FINAL_IDENTIFIER = (finalIdentifier == null ? "" : finalIdentifier);
            }
            else if (isGuest == null)
            {
                com.obbetia.connect.healthmanager.core.util.Constants.IS_GUEST = false;
                com.obbetia.connect.healthmanager.core.util.Constants.FINAL_IDENTIFIER = cursor.getString(cursor.getColumnIndex("FinalIdentifier"));
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        cursor.close();
    }

    /**
     * Overrides the locale defaults from defaultSettings with the user's stored date and time
     * format, unit system, language and week start, when a Settings row exists.
     */
    private void setSystemSettingsDetails()
    {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from Settings where UserId="
                + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID, null);
        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            Constants.DATE_FORMAT = cursor.getString(cursor.getColumnIndex("DateFormat"));
            // Called after DATE_FORMAT is set, so the formatter picks up the stored date format.
            Constants.FORMATTER_HELPER.updateDateFormatter();
            Constants.TIME_FORMAT = cursor.getString(cursor.getColumnIndex("TimeFormat"));
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = cursor.getString(cursor.getColumnIndex("MetricFormat"));
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = cursor.getString(cursor.getColumnIndex("Language"));
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = cursor.getInt(cursor.getColumnIndex("FirstDayOfWeek"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void setGlucoseSettingsDetails()
    {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from GlucoseSettings where UserId="
                + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID, null);
        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            // Slashes in the unit are replaced with underscores, so "mg/dL" becomes "mg_dL".
            com.obbetia.connect.healthmanager.core.util.Constants.DisplayUnit = cursor.getString(cursor.getColumnIndex("DisplayUnit")).replaceAll("/", "_");
            com.obbetia.connect.healthmanager.core.util.Constants.TargetStartValue_mmol = cursor.getFloat(cursor.getColumnIndex("TargetStartValue_mmol"));
            com.obbetia.connect.healthmanager.core.util.Constants.TargetStartValue_mgdl = cursor.getFloat(cursor.getColumnIndex("TargetStartValue_mgdl"));
            com.obbetia.connect.healthmanager.core.util.Constants.TargetEndValue_mmol = cursor.getFloat(cursor.getColumnIndex("TargetEndValue_mmol"));
            com.obbetia.connect.healthmanager.core.util.Constants.TargetEndValue_mgdl = cursor.getFloat(cursor.getColumnIndex("TargetEndValue_mgdl"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void setAsSettingsDetails()
    {
        // Loads the activity sensor row into both the plain Constants fields and
        // currentUserActivitySensorSettings, then fills in defaults where values are zero.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from ASSettings where UserId="
                + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID, null);
        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            com.obbetia.connect.healthmanager.core.util.Constants.GoalSteps = cursor.getInt(cursor.getColumnIndex("GoalSteps"));
            com.obbetia.connect.healthmanager.core.util.Constants.StrideWalkFt = cursor.getInt(cursor.getColumnIndex("StrideWalkFt"));
            com.obbetia.connect.healthmanager.core.util.Constants.StrideWalkCm = cursor.getInt(cursor.getColumnIndex("StrideWalkCm"));
            com.obbetia.connect.healthmanager.core.util.Constants.StrideRunInch = cursor.getInt(cursor.getColumnIndex("StrideRunInch"));
            com.obbetia.connect.healthmanager.core.util.Constants.StrideRunCm = cursor.getInt(cursor.getColumnIndex("StrideRunCm"));

            com.obbetia.connect.healthmanager.core.util.Constants.StrideRunFt = cursor.getInt(cursor.getColumnIndex("StrideRunFt"));
            com.obbetia.connect.healthmanager.core.util.Constants.StrideRunInch = cursor.getInt(cursor.getColumnIndex("StrideRunInch"));

            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setUserId(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setGoalSteps(cursor.getInt(cursor.getColumnIndex("GoalSteps")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setWeightKg(cursor.getFloat(cursor.getColumnIndex("WeightKg")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setWeightPound(cursor.getFloat(cursor.getColumnIndex("WeightPound")));

            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setStrideWalkCM(cursor.getInt(cursor
                    .getColumnIndex("StrideWalkCm")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setStrideWalkFt(cursor.getInt(cursor
                    .getColumnIndex("StrideWalkFt")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setStrideWalkInch(cursor
                    .getInt(cursor.getColumnIndex("StrideWalkInch")));

            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setStrideRunCM(cursor
                    .getInt(cursor.getColumnIndex("StrideRunCm")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setStrideRunFt(cursor.getInt(cursor
                    .getColumnIndex("StrideRunFt")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setStrideRunInch(cursor
                    .getInt(cursor.getColumnIndex("StrideRunInch")));

            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setCreatedDate(cursor
                    .getString(cursor.getColumnIndex("CreatedDate")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setUpdatedDate(cursor
                    .getString(cursor.getColumnIndex("UpdatedDate")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setRevision(cursor.getInt(cursor
                    .getColumnIndex("Revision")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setDeletedDate(cursor
                    .getString(cursor.getColumnIndex("DeletedDate")));

            // Integer flags become booleans with > 0, so any positive value counts as true, and 0
            // or a negative value counts as false.
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setIsDeleted(cursor.getInt(cursor
                    .getColumnIndex("IsDeleted")) > 0 ? true : false);

            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setGlobalTime(cursor
                    .getString(cursor.getColumnIndex("GlobalTime")));

            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setIsNewRecord(cursor.getInt(cursor
                    .getColumnIndex("IsNewRecord")) > 0 ? true : false);

            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setSource(cursor.getString(cursor
                    .getColumnIndex("Source")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setUpdatedSource(cursor
                    .getString(cursor.getColumnIndex("UpdatedSource")));

            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setGoalSleep(cursor.getInt(cursor.getColumnIndex("GoalSleep")));

            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setAlarmStatus(cursor.getInt(cursor
                    .getColumnIndex("AlarmStatus")) > 0 ? true : false);
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setAlarmHour(cursor.getInt(cursor.getColumnIndex("AlarmHour")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setAlarmMinute(cursor.getInt(cursor.getColumnIndex("AlarmMinute")));

            // A null or empty MACAddress is stored as "", so the settings object holds an empty
            // string rather than null.
            if ((cursor.getString(cursor.getColumnIndex("MACAddress")) != null)
                    && (cursor.getString(cursor.getColumnIndex("MACAddress")).length() > 0))
            {
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setMacAddress(cursor.getString(cursor
                        .getColumnIndex("MACAddress")));
            }
            else
            {
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setMacAddress("");
            }

            // Over100PctGoal is false for 0 or negative values and true otherwise, the same rule
            // as the other flags.
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setOver100PctGoal(cursor.getInt(cursor
                            .getColumnIndex("Over100PctGoal")) <= 0 ? false
                    : true);

            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(cursor.getInt(cursor
                    .getColumnIndex("CalorieBurnedPerStep")));

            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

            // setGoal receives GoalSteps as well, the same column given to setGoalSteps above.
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setGoal(cursor.getInt(cursor.getColumnIndex("GoalSteps")));

            // fill in defaults (weight, sleep goal, BMR, ...) missing from older versions
            updateActivitySensorSettingsForNewVersion();
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void setWeightSettingsDetails()
    {
        // Loads the target weights into Constants and currentUserWeightSettings. Any exception is
        // logged, and the cursor is closed in finally whether the load succeeded or not.
        Cursor cursor = null;
        try
        {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            cursor = database.rawQuery("Select * from WeightSettings where UserId="
                    + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID, null);
            if ((cursor != null) && (cursor.getCount() > 0))
            {
                cursor.moveToFirst();

                com.obbetia.connect.healthmanager.core.util.Constants.TargetWeightKG = cursor.getFloat(cursor.getColumnIndex("TargetWeightKg"));
                com.obbetia.connect.healthmanager.core.util.Constants.TargetWeightLB = cursor.getFloat(cursor.getColumnIndex("TargetWeightLb"));

                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setUserId(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setTargetWeightKg(cursor.getFloat(cursor
                        .getColumnIndex("TargetWeightKg")));
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setTargetWeightLb(cursor.getFloat(cursor
                        .getColumnIndex("TargetWeightLb")));
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setCreatedDate(cursor
                        .getString(cursor.getColumnIndex("CreatedDate")));
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setUpdatedDate(cursor
                        .getString(cursor.getColumnIndex("UpdatedDate")));
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));

                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setDeletedDate(cursor
                        .getString(cursor.getColumnIndex("DeletedDate")));
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setIsDeleted(cursor.getInt(cursor
                        .getColumnIndex("IsDeleted")) > 0);
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setGlobalTime(cursor
                        .getString(cursor.getColumnIndex("GlobalTime")));
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setNewRecord(cursor.getInt(cursor
                        .getColumnIndex("IsNewRecord")) > 0);
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setSource(cursor.getString(cursor
                        .getColumnIndex("Source")));
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings.setUpdatedSource(cursor
                        .getString(cursor.getColumnIndex("UpdatedSource")));

            }
        }
        catch (Exception e)
        {
            log.error(TAG + "Error - " + e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }

    private void updateActivitySensorSettingsForNewVersion()
    {
        // Writes back only when at least one default was applied. A weight of 0 becomes 70 kg plus
        // its pound conversion. A goal sleep of 0 resets the goal unit to steps, the sleep goal to
        // 480, the alarm to off at 8:00, the MAC to "", the over-100% flag to true, the calories
        // per step, the BMR and the calorie goal to 1000.
        boolean shouldBeUpdated = false;

        if (com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getWeightKg() == 0.0f)
        {
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setWeightKg(70.00f);
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setWeightPound((float) Utilities
                    .convertKgToPound(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getWeightKg(), true));
            shouldBeUpdated = true;
        }

        if (com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSleep() == 0)
        {
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setGoalUnit(Enumeration.GoalUnit.Steps.getValue());
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setGoalSleep(480);
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setAlarmStatus(false);
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setAlarmHour(8);
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setAlarmMinute(0);
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setMacAddress("");
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setOver100PctGoal(true);

            // Uses the weight after the default above has been applied. With 70 kg, this gives 693
            // * 70 - 4500 = 44010.
            float calorieBurned = ((693 * com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getWeightKg()) - 4500);
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(calorieBurned);
            int calculatedBMR = 0;
            // If calculateBMR throws, the exception is logged and BMR is saved as 0.
            try
            {
                calculatedBMR = Utilities.calculateBMR(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getWeightKg());
            }
            catch (Exception e)
            {
                log.error(TAG + "updateActivitySensorSettingsForNewVersion" + e);
            }
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setBMR(calculatedBMR);
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.setCalorieGoal(1000);
            shouldBeUpdated = true;
        }

        if (shouldBeUpdated)
        {
            // Persists the changed object. On the next launch the weight and sleep goal are no
            // longer zero, so neither default block runs again.
            settingsDataHelper.updateASSettingsForHC(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings);
        }
    }

    /**
     * Makes sure the SBM67, SBM37 and SBC53 rows exist in Devices and ObbetiaDevices. Existing
     * Devices rows are forced to ShowDevice = 1. Existing ObbetiaDevices rows are left unchanged.
     * Any exception stops the remaining steps and is logged. The database is closed in finally in
     * every case.
     */
    private void updateDevices()
    {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Every device step uses this one handle. The finally block releases it even when a step
        // throws part way through.
        try
        {
            Cursor cursorDevices = db.rawQuery("SELECT * FROM Devices WHERE DeviceName='SBM67'", null);

            // A null cursor is handled like an empty result, and the row is inserted.
            if (cursorDevices != null)
            {
                // A missing row is inserted with a fixed DeviceID and metadata; a present row only
                // has ShowDevice set to 1.
                if (cursorDevices.getCount() == 0)
                {
                    ContentValues contentValues = new ContentValues();

                    contentValues.put("DeviceID", 6);
                    contentValues.put("DeviceClassId", 1);
                    contentValues.put("DeviceName", "SBM67");
                    contentValues.put("NoOfSupportedUsers", 4);
                    contentValues.put("Sequence", 1);
                    contentValues.put("CreatedDate", "2015-08-21 12:55:00");
                    contentValues.put("ShowDevice", 1);

                    db.insert("Devices", null, contentValues);
                }
                else
                {
                    ContentValues updateContentValues = new ContentValues();

                    updateContentValues.put("ShowDevice", 1);

                    db.update("Devices", updateContentValues, "DeviceName='SBM67'", null);
                }
            }
            else
            {
                ContentValues contentValues = new ContentValues();

                contentValues.put("DeviceID", 6);
                contentValues.put("DeviceClassId", 1);
                contentValues.put("DeviceName", "SBM67");
                contentValues.put("NoOfSupportedUsers", 4);
                contentValues.put("Sequence", 1);
                contentValues.put("CreatedDate", "2015-08-21 12:55:00");
                contentValues.put("ShowDevice", 1);

                db.insert("Devices", null, contentValues);
            }

            // Same check for the second device name, with DeviceID 7 and two supported users.
            Cursor sbm37 = db.rawQuery("SELECT * FROM Devices WHERE DeviceName='SBM37'", null);

            if (sbm37 != null)
            {
                if (sbm37.getCount() == 0)
                {
                    ContentValues contentValues = new ContentValues();

                    contentValues.put("DeviceID", 7);
                    contentValues.put("DeviceClassId", 1);
                    contentValues.put("DeviceName", "SBM37");
                    contentValues.put("NoOfSupportedUsers", 2);
                    contentValues.put("Sequence", 1);
                    contentValues.put("CreatedDate", "2015-10-09 12:12:00");
                    contentValues.put("ShowDevice", 1);

                    db.insert("Devices", null, contentValues);
                }
                else
                {
                    ContentValues updateContentValues = new ContentValues();

                    updateContentValues.put("ShowDevice", 1);

                    db.update("Devices", updateContentValues, "DeviceName='SBM37'", null);
                }
            }
            else
            {
                ContentValues contentValues = new ContentValues();

                contentValues.put("DeviceID", 7);
                contentValues.put("DeviceClassId", 1);
                contentValues.put("DeviceName", "SBM37");
                contentValues.put("NoOfSupportedUsers", 2);
                contentValues.put("Sequence", 1);
                contentValues.put("CreatedDate", "2015-10-09 12:12:00");
                contentValues.put("ShowDevice", 1);

                db.insert("Devices", null, contentValues);
            }

            // Same check for the third device name, with DeviceID 8.
            Cursor sbc53 = db.rawQuery("SELECT * FROM Devices WHERE DeviceName='SBC53'", null);

            if (sbc53 != null)
            {
                if (sbc53.getCount() == 0)
                {
                    ContentValues contentValues = new ContentValues();

                    contentValues.put("DeviceID", 8);
                    contentValues.put("DeviceClassId", 1);
                    contentValues.put("DeviceName", "SBC53");
                    contentValues.put("NoOfSupportedUsers", 2);
                    contentValues.put("Sequence", 1);
                    contentValues.put("CreatedDate", "2016-05-04 15:54:27");
                    contentValues.put("ShowDevice", 1);

                    db.insert("Devices", null, contentValues);
                }
                else
                {
                    ContentValues updateContentValues = new ContentValues();

                    updateContentValues.put("ShowDevice", 1);

                    db.update("Devices", updateContentValues, "DeviceName='SBC53'", null);
                }
            }
            else
            {
                ContentValues contentValues = new ContentValues();

                contentValues.put("DeviceID", 8);
                contentValues.put("DeviceClassId", 1);
                contentValues.put("DeviceName", "SBC53");
                contentValues.put("NoOfSupportedUsers", 2);
                contentValues.put("Sequence", 1);
                contentValues.put("CreatedDate", "2016-05-04 15:54:27");
                contentValues.put("ShowDevice", 1);

                db.insert("Devices", null, contentValues);
            }

            // Device-category rows are inserted when missing. Existing rows are not updated.
            Cursor cursorObbetiaDevices = db.rawQuery("SELECT * FROM ObbetiaDevices WHERE DeviceCategory='SBM67'", null);

            if (cursorObbetiaDevices != null)
            {
                if (cursorObbetiaDevices.getCount() == 0)
                {
                    ContentValues contentValues = new ContentValues();

                    contentValues.put("ID", 3);
                    contentValues.put("DeviceClass", 1);
                    contentValues.put("DeviceCategory", "SBM67");
                    contentValues.put("DeviceName", "BPM Smart");
                    contentValues.put("CreatedDate", "2015-08-21 12:54:00");
                    contentValues.put("IsDeleted", 0);
                    contentValues.put("GlobalTime", "2015-08-21 12:54:00");
                    contentValues.put("IsNewRecord", 0);
                    contentValues.put("Source", "");
                    contentValues.put("UpdatedSource", "");

                    db.insert("ObbetiaDevices", null, contentValues);
                }
            }
            else
            {
                ContentValues contentValues = new ContentValues();

                contentValues.put("ID", 3);
                contentValues.put("DeviceClass", 1);
                contentValues.put("DeviceCategory", "SBM67");
                contentValues.put("DeviceName", "BPM Smart");
                contentValues.put("CreatedDate", "2015-08-21 12:54:00");
                contentValues.put("IsDeleted", 0);
                contentValues.put("GlobalTime", "2015-08-21 12:54:00");
                contentValues.put("IsNewRecord", 0);
                contentValues.put("Source", "");
                contentValues.put("UpdatedSource", "");

                db.insert("ObbetiaDevices", null, contentValues);
            }

            // Queried again after the insert above. insert reports failure by returning -1 rather
            // than throwing, so if the category still has no row, a second insert is tried with
            // the ID 6 values from SBM67New.
            Cursor obbetiaNew67 = db.rawQuery("SELECT * FROM ObbetiaDevices WHERE DeviceCategory='SBM67'", null);
            if (obbetiaNew67 == null || obbetiaNew67.getCount() == 0)
            {
                db.insert("ObbetiaDevices", null, SBM67New());
            }

            // Second category, inserted with ID 4 when missing.
            Cursor sbm37Obbetia = db.rawQuery("SELECT * FROM ObbetiaDevices WHERE DeviceCategory='SBM37'", null);

            if (sbm37Obbetia != null)
            {
                if (sbm37Obbetia.getCount() == 0)
                {
                    ContentValues contentValues = new ContentValues();

                    contentValues.put("ID", 4);
                    contentValues.put("DeviceClass", 1);
                    contentValues.put("DeviceCategory", "SBM37");
                    contentValues.put("DeviceName", "Sanitas SBM37");
                    contentValues.put("CreatedDate", "2015-10-09 12:11:00");
                    contentValues.put("IsDeleted", 0);
                    contentValues.put("GlobalTime", "2015-10-09 12:11:00");
                    contentValues.put("IsNewRecord", 0);
                    contentValues.put("Source", "");
                    contentValues.put("UpdatedSource", "");

                    db.insert("ObbetiaDevices", null, contentValues);
                }
            }
            else
            {
                ContentValues contentValues = new ContentValues();

                contentValues.put("ID", 4);
                contentValues.put("DeviceClass", 1);
                contentValues.put("DeviceCategory", "SBM37");
                contentValues.put("DeviceName", "Sanitas SBM37");
                contentValues.put("CreatedDate", "2015-10-09 12:11:00");
                contentValues.put("IsDeleted", 0);
                contentValues.put("GlobalTime", "2015-10-09 12:11:00");
                contentValues.put("IsNewRecord", 0);
                contentValues.put("Source", "");
                contentValues.put("UpdatedSource", "");

                db.insert("ObbetiaDevices", null, contentValues);
            }

            // Third category, inserted with ID 5 when missing.
            Cursor sbc53Obbetia = db.rawQuery("SELECT * FROM ObbetiaDevices WHERE DeviceCategory='SBC53'", null);

            if (sbc53Obbetia != null)
            {
                if (sbc53Obbetia.getCount() == 0)
                {
                    ContentValues contentValues = new ContentValues();

                    contentValues.put("ID", 5);
                    contentValues.put("DeviceClass", 1);
                    contentValues.put("DeviceCategory", "SBC53");
                    contentValues.put("DeviceName", "SBC53");
                    contentValues.put("CreatedDate", "2016-05-04 15:57:14");
                    contentValues.put("IsDeleted", 0);
                    contentValues.put("GlobalTime", "2016-05-04 10:27:14");
                    contentValues.put("IsNewRecord", 0);
                    contentValues.put("Source", "");
                    contentValues.put("UpdatedSource", "");

                    db.insert("ObbetiaDevices", null, contentValues);
                }
            }
            else
            {
                ContentValues contentValues = new ContentValues();

                contentValues.put("ID", 5);
                contentValues.put("DeviceClass", 1);
                contentValues.put("DeviceCategory", "SBC53");
                contentValues.put("DeviceName", "SBC53");
                contentValues.put("CreatedDate", "2016-05-04 15:57:14");
                contentValues.put("IsDeleted", 0);
                contentValues.put("GlobalTime", "2016-05-04 10:27:14");
                contentValues.put("IsNewRecord", 0);
                contentValues.put("Source", "");
                contentValues.put("UpdatedSource", "");


                db.insert("ObbetiaDevices", null, contentValues);
            }
        }
        catch (Exception e)
        {
            log.error("updateDevices", e);
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Values for an SBM67 row in ObbetiaDevices, used with ID 6.
     */
    private ContentValues SBM67New()
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", 6);
        contentValues.put("DeviceClass", 1);
        contentValues.put("DeviceCategory", "SBM67");
        contentValues.put("DeviceName", "SBM67");
        contentValues.put("CreatedDate", "2019-08-14 15:46:43");
        contentValues.put("IsDeleted", 0);
        contentValues.put("GlobalTime", "2019-08-14 15:46:43");
        contentValues.put("IsNewRecord", 0);
        contentValues.put("Source", "");
        contentValues.put("UpdatedSource", "");
        return contentValues;
    }

    private void defaultSettings()
    {
        // Sets time format, unit system, language tag and first day of week from SystemLanguage;
        // setSystemSettingsDetails later overrides them when a Settings row exists. For example,
        // "de-DE" gives 24-hours, Metric, de-DE and 1. "en-GB" gives 12-hours, Imperial and
        // LANGUAGE "en-US".
        String currentLang = com.obbetia.connect.healthmanager.core.util.Constants.SystemLanguage;
        if (currentLang.equalsIgnoreCase("en-US"))
        {
            Constants.TIME_FORMAT = "12-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Imperial";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "en-US";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 0;
        }
        else if (currentLang.equalsIgnoreCase("en-GB"))
        {
            Constants.TIME_FORMAT = "12-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Imperial";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "en-US";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 0;
        }
        else if (currentLang.equalsIgnoreCase("de-DE"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "de-DE";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("fr-FR"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "fr-FR";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("es-ES"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "es-ES";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("it-IT"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "it-IT";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("nl-NL"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "nl-NL";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("sv-SE"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "sv-SE";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("pl-PL"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "pl-PL";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("pt-PT"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "pt-PT";
            // pt-PT sets the first day of week to 0, unlike the other Metric tags.
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 0;
        }
        else if (currentLang.equalsIgnoreCase("el-GR"))
        {
            // el-GR pairs 12-hours with Metric.
            Constants.TIME_FORMAT = "12-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "el-GR";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("da-DK"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "da-DK";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("fi-FI"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "fi-FI";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("cs-CZ"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "cs-CZ";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("sl-SI"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "sl-SI";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("hu-HU"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "hu-HU";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("ro-RO"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "ro-RO";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("sk-SK"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "sk-SK";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("bg-BG"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "bg-BG";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        else if (currentLang.equalsIgnoreCase("hr-HR"))
        {
            Constants.TIME_FORMAT = "24-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Metric";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "hr-HR";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 1;
        }
        // unknown locale. use en-US as default
        else
        {
            Constants.TIME_FORMAT = "12-hours";
            com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT = "Imperial";
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE = "en-US";
            com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK = 0;
        }
    }

    /**
     * Every route passes through here. When the upgrade flag is true, it opens the target
     * directly. Otherwise it runs the download-only sync first if Utility allows internet use for
     * the upgrade, and the target opens when that task ends. Without internet, the target opens
     * anyway.
     */
    private void checkAndInitMasterDataDownloadProcess(Class anyClass, boolean fromTabbedActivity)
    {
        //check data sync completed
        if (IsMasterDataSyncCompletedAfterAppUpgradeTo19)
        {
            //open next activity
            openNextActivity(anyClass, fromTabbedActivity);
        }
        else
        {
            //check internet availability
            if (Utility.isInternetTobeUsedForAppUpgrade(SplashScreen.this))
            {
                log.debug(TAG + " onAppUpgradeToVersion19Event() called");
                initMasterDataDownloadOnUpgradeToV19(anyClass, fromTabbedActivity);
            }
            else
            {
                log.error(TAG + " onAppUpgradeToVersion19: Internet not available while updating");
                //if net not available
                openNextActivity(anyClass, fromTabbedActivity);
            }
        }
    }

    protected void initMasterDataDownloadOnUpgradeToV19(Class anyClass, boolean fromTabbedActivity)
    {
        // The target class and finish flag are stored in the task, so it can route once the sync
        // ends.
        GetDownloadOnlyTablesTask getDownloadOnlyTablesTask = new GetDownloadOnlyTablesTask(anyClass, fromTabbedActivity);
        getDownloadOnlyTablesTask.execute();
    }

    /**
     * Starts the screen for the given class; any other class starts nothing. The flag is true on
     * the email-verified route and on the consent-declined route.
     */
    public void openNextActivity(Class anyClass, boolean fromTabbedActivity)
    {
        if (anyClass == WelcomeScreenNew.class)
        {
            // startWelcomeActivity already calls finishAffinity. With the flag, finishAffinity
            // runs again and the tabbed activity is closed through ApplicationMgmt.
            startWelcomeActivity();

            //close tabbed activity
            if (fromTabbedActivity)
            {
                finishAffinity();
                ApplicationMgmt.closeTabbedActivity();
            }
        }
        else if (anyClass == TabbedActivity.class)
        {
            // Carries the launch marker, the verification value diffMill and the force-sync flag
            // stored by openTabbedActivity.
            Intent iTabbed = new Intent(SplashScreen.this, TabbedActivity.class);
            iTabbed.putExtra("From", FROM_SPLASH_SCREEN);
            iTabbed.putExtra("diffMills_EmailVerify", diffMill);
            iTabbed.putExtra("needToForceSync", needsForceSync);
            startActivity(iTabbed);
            if (fromTabbedActivity)
            {
                finishAffinity();
            }
        }
        else if (anyClass == DataPrivacyActivity.class)
        {
            Intent in = new Intent(getApplicationContext(), DataPrivacyActivity.class);
            in.putExtra("isComingFrom", "LoggedInUser");
            // This activity is not finished here, because the result has to come back to its
            // onActivityResult under code 102.
            startActivityForResult(in, 102);
        }
    }

    public class GetDownloadOnlyTablesTask extends SHCThreading<Void, Void, Integer>
    {
        /**
         * Target screen class, handed to openNextActivity after the sync.
         */
        Class anyClass;
        /**
         * The fromTabbedActivity flag of the route that started this task, passed on unchanged.
         */
        boolean needsToFinish;

        public GetDownloadOnlyTablesTask(Class anyClass, boolean needsToFinish)
        {
            this.anyClass = anyClass;
            this.needsToFinish = needsToFinish;
        }

        @Override
        public void onPreExecute()
        {
            try
            {

                // The dialog is created on first use and reused by later runs in this activity.
                // Its message and cancel setting are changed only while it is neither visible nor
                // added.
                if (shcProgressDialogSync == null)
                {
                    shcProgressDialogSync = new SHCProgressDialog();
                }

                if ((!shcProgressDialogSync.isVisible()) && (!shcProgressDialogSync.isAdded()))
                {
                    shcProgressDialogSync.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc));
                    shcProgressDialogSync.setCancelable(false);
                }
            }
            catch (Exception e)
            {
                logDownloadOnly.error(TAG + " GetDownloadOnlyTablesTask - onPreExecute- error: " + e.getMessage());
            }
        }


        @Override
        public Integer doInBackground(Void... unused)
        {
            // Returns a Synchronization status code, which onPostExecute compares with the success
            // and failure constants.
            Synchronization synch = new Synchronization(SplashScreen.this);
            return synch.synchronizeDownloadOnlyTables(true);
        }

        @Override
        public void onPostExecute(Integer result)
        {
            try
            {   // completed
                // On success, the dialog is dismissed if it is showing. On failure, the lookup
                // data is loaded from JSON through LookupHandler instead. Any other code only
                // reaches the flag updates below.
                if (result == Synchronization.SYNCHRONIZATION_SUCCESSFUL)
                {
                    if ((shcProgressDialogSync != null) && (shcProgressDialogSync.isVisible()) && (shcProgressDialogSync.isAdded()))
                        shcProgressDialogSync.dismiss();
                    com.obbetia.connect.healthmanager.core.util.Constants.BACKGROUND_SYNC = false;
                    logDownloadOnly.info(TAG + " Master Data Sync Successfull after App Upgraded to Version 19 ");
                }
                // failed
                else if (result == Synchronization.SYNCHRONIZATION_UNSUCCESSFUL)
                {
                    if ((shcProgressDialogSync != null) && (shcProgressDialogSync.isVisible()) && (shcProgressDialogSync.isAdded()))
                        shcProgressDialogSync.dismiss();
                    LookupHandler lookupHandler = new LookupHandler();
                    com.obbetia.connect.healthmanager.core.util.Constants.LOOKUP_JSON_ARRAY = lookupHandler.getLookUpArrayFromJson(SplashScreen.this);
                }

                // These two flags are set whatever the result code, as long as nothing above has
                // thrown.
                com.obbetia.connect.healthmanager.core.util.Constants.BACKGROUND_SYNC = false;
                com.obbetia.connect.healthmanager.core.util.Constants.isGuestUserSynchronizationCompleted = true;
            }
            catch (Exception e)
            {
                // An exception in the result handling is logged, and routing still follows,
                // because openNextActivity is called after the try block.
                logDownloadOnly.error(TAG + " GetDownloadOnlyTablesTask - onPostExecute- error: " + e.getMessage());
            }

            //open next activity
            openNextActivity(anyClass, needsToFinish);
        }
    }

    /**
     * Second link of the launch chain: it copies bundled images, resets the stored device-state
     * flags, then starts updateAppVersion.
     */
    private class ImagesCopyTask extends SHCThreading<Void, Void, Void>
    {

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public Void doInBackground(Void... voids)
        {
            copyAssets();
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid)
        {
            // Both editors use commit, so the flags are stored before the version and user checks
            // begin.
            if (scaleBatteriesSharedPreferences != null)
            {
                SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
                editor.putBoolean("ScaleBattriesMsgShowAlready", false);
                editor.commit();
            }
            if (connectionSharedPreferences != null)
            {
                SharedPreferences.Editor editor = connectionSharedPreferences.edit();
                editor.putBoolean("ConnectionStatus", false);
                editor.putBoolean("ConnectionStatusBP", false);
                editor.putBoolean("ConnectionStatusGlucose", false);
                editor.putBoolean("ConnectionStatusActivitySensor", false);
                editor.commit();
            }
            // Called last, so the version load and user routing start only after the asset copy
            // has finished.
            updateAppVersion();
        }
    }
}
