/*
 * Runs the app's launch sequence: it shows an animated logo, prepares local data, loads the last
 * active user's profile and settings into static Constants fields, and then opens the next screen.
 * Control passes through a fixed chain of callbacks. onCreate sets up the SQLCipher database
 * manager and the locale, and startAnimation plays the logo animation after a 1000 ms delay. When
 * the animation ends, ImagesCopyTask runs; its onPostExecute calls updateAppVersion, whose
 * onPostExecute starts LastActiveUserTask. Each database step opens the shared database through
 * DatabaseManager and closes it when done, and later steps read Constants values that earlier ones
 * wrote, above all Constants.USER_ID from setDetails. LastActiveUserTask chooses between the
 * tabbed home, the welcome screen and the app tour, and a user who has not accepted the privacy
 * terms is first sent to DataPrivacyActivity, whose result comes back through onActivityResult.
 */
package com.cydezo;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.BleConstants;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.healthcoach.apptour.AppTourIntroductionScreen;
import com.cydezo.healthcoach.more.AppTour;

import de.elmetix.healthcoach.DataPrivacyActivity;
import de.elmetix.healthcoach.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashScreen extends AppCompatActivity {
	/**
	 * Tag for android.util.Log output; it comes from the class's simple name, so it follows a
	 * rename.
	 */
	private static final String TAG =SplashScreen.class.getSimpleName();
	/**
	 * Named slf4j logger "api_log", used for caught exceptions and debug output, separate from the
	 * class-named logger below.
	 */
	private static final Logger log = LoggerFactory.getLogger("api_log");
	/**
	 * Class-named logger that records launch milestones (device info, last active user found,
	 * chosen route) at error level, so they show up in error-level log output.
	 */
	private final Logger logError = LoggerFactory.getLogger(SplashScreen.class);
	private ImageView logo=null;
	/**
	 * Passed as the "From" extra to each screen this activity opens, so the receiving screen can
	 * tell it was reached from the launch sequence.
	 */
	public final static int FROM_SPLASH_SCREEN=1;
	
	/**
	 * Created in onCreate; updateActivitySensorSettingsForNewVersion uses it to write defaulted
	 * activity sensor settings back to the database.
	 */
	private SettingsDataHelper settingsDataHelper=null;
	/**
	 * Created in onCreate, but both background paths re-create it if it is null before calling
	 * updateLookUpDetailsForHCLanguages.
	 */
	private CommonDataHelper commonDataHelper = null;

	private RelativeLayout layoutRoot=null;
	/**
	 * Private preferences whose "shown already" flag for the scale batteries message is cleared on
	 * each launch by ImagesCopyTask.
	 */
	private SharedPreferences scaleBatteriesSharedPreferences = null;
	/**
	 * Private preferences holding per-device-type connection flags; ImagesCopyTask sets all four
	 * to false on each launch, so nothing is marked connected at startup.
	 */
	private SharedPreferences connectionSharedPreferences = null;
	/**
	 * These three values are only gathered and logged in onCreate; nothing else in this class
	 * reads them.
	 */
	private String deviceName = "";
	private String androidVersion = "";
	private String applicationVersion = "";

	/**
	 * Sets up the screen, the database manager and the locale, and records device info. Its last
	 * step starts the animation that drives the rest of the launch chain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash_screen);
		
		layoutRoot = (RelativeLayout) findViewById(R.id.layout_root);
		// Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
		scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences", 0);
		connectionSharedPreferences = getSharedPreferences("ConnectionPreferences", 0);
		//initialize data helpers
		settingsDataHelper=new SettingsDataHelper(this);
		commonDataHelper = new CommonDataHelper(this);
		
		//get logo as image view
		logo =  (ImageView)findViewById(R.id.imgLogo);
	
		/** initialize database */
		DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext(),logError));

		// Runs right after the database manager is set up and before any further text is loaded,
		// so later screens use the locale chosen from the device default.
		setSystemSettingsConstants();

		// A failure in any of these lookups is only logged; because they share one try, an
		// exception before the last call also skips BleConstants.setPairingKeySupportDeviceList.
		try {
			deviceName = Utilities.getDeviceName();
			androidVersion = Utilities.getAndroidVersion();
			applicationVersion = Utilities.getCurrentApplicationVersion(this);
			Log.d(TAG, "Device Name : "+deviceName+"  ||  Android Version : "+ androidVersion+"  ||  Application Version : "+ applicationVersion);
			log.debug("Device Name : "+deviceName+"  ||  Android Version : "+ androidVersion+"  ||  Application Version : "+ applicationVersion);
			logError.error("Device Name : "+deviceName+"  ||  Android Version : "+ androidVersion+"  ||  Application Version : "+ applicationVersion);

			BleConstants.setPairingKeySupportDeviceList();
		}catch (Exception e){
			e.printStackTrace();
			log.error("getDeviceName", e);
		}


		//set multiplication factor
		Constants.multiplicationFactor = getResources().getDimension(R.dimen.multiplicationFactor);
		// Scales a base height of 36 by the density-specific dimension; for example, a factor of
		// 1.5 gives 54, and the cast truncates any fraction (1.33 gives 47).
		Constants.heightFactor = (int) (36.0 * Constants.multiplicationFactor);
		
		//start animation
		startAnimation();
	}
		
	/**
	 * Method for starting animation on logo and call back for starting welcome screen
	 */
	private void startAnimation(){
		// Loads the slide-up animation; the listener below links its end to the background copy
		// task that starts the rest of the launch chain.
		final Animation logoAnimation  = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		logoAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			// The splash background and the logo become visible only when the animation begins,
			// which is after the one-second delay below.
			@Override
			public void onAnimationStart(Animation animation) {
				//make background image visible
				layoutRoot.setBackground(getResources().getDrawable(R.drawable.splash_screen));
				logo.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Starts the next stage only once the logo animation has finished, on the shared
				// thread pool rather than the serial AsyncTask executor.
				new ImagesCopyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		// Starting the animation through the logo view's post queue after 1000 ms keeps the splash
		// visible for at least that long before any loading begins.
		logo.postDelayed(new Runnable() {
	        public void run() {
	        	logo.startAnimation(logoAnimation);
	        }
	    }, 1000L);
	}
	
	/**
	 * Copies the bundled image folders into internal storage off the main thread, then resets the
	 * stored flags and starts updateAppVersion on the main thread.
	 */
	private class ImagesCopyTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a worker thread because copying assets is file I/O; failures are logged
			// inside copyAssetFolder and do not stop the chain.
			copyAssets();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// commit writes synchronously on the main thread, so the flags are saved before the
			// next stage starts; the null checks only matter if onCreate did not run.
			if (scaleBatteriesSharedPreferences!=null){
				SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
				editor.putBoolean("ScaleBattriesMsgShowAlready",false);
				editor.commit();
			}
			if (connectionSharedPreferences!=null){
				SharedPreferences.Editor editor = connectionSharedPreferences.edit();
				editor.putBoolean("ConnectionStatus",false);
				editor.putBoolean("ConnectionStatusBP",false);
				editor.putBoolean("ConnectionStatusGlucose",false);
				editor.putBoolean("ConnectionStatusActivitySensor",false);
				editor.commit();
			}
			// Called from onPostExecute, so the next background task is started from the main
			// thread.
			updateAppVersion();
		}
	}

	/**
	 * Turns the device default locale into a hyphenated tag, keeps it in Constants.SystemLanguage
	 * and applies a matching supported Locale to the app.
	 */
	private void setSystemSettingsConstants(){
		String currentLan = Locale.getDefault().toString();
		// Locale.toString uses underscores, so "de_DE" becomes "de-DE" here; a locale with a
		// script or variant keeps its extra parts and matches none of the cases below.
		currentLan = currentLan.replace("_", "-");

		// Stores the device tag even when it is not one of the supported locales below, so it can
		// differ from the Locale that is applied.
		Constants.SystemLanguage = currentLan;

		Locale locale;
		// Matching ignores case and needs the exact language-country pair: "de-DE" matches, while
		// "de-AT" or plain "de" fall through to the default.
		if(currentLan.equalsIgnoreCase("en-US")){
			locale = new Locale("en", "US");
		}else if(currentLan.equalsIgnoreCase("de-DE")){
			locale = new Locale("de", "DE");
		}else if(currentLan.equalsIgnoreCase("en-GB")){
			locale = new Locale("en", "GB");
		}else if(currentLan.equalsIgnoreCase("es-ES")){
			locale = new Locale("es", "ES");
		}else if(currentLan.equalsIgnoreCase("fr-FR")){
			locale = new Locale("fr", "FR");
		}else if(currentLan.equalsIgnoreCase("hr-HR")){
			locale = new Locale("hr", "HR");
		}else if(currentLan.equalsIgnoreCase("it-IT")){
			locale = new Locale("it", "IT");
		}else if(currentLan.equalsIgnoreCase("nl-NL")){
			locale = new Locale("nl", "NL");
		}else if(currentLan.equalsIgnoreCase("sv-SE")){
			locale = new Locale("sv", "SE");
		}else if(currentLan.equalsIgnoreCase("bg-BG")){
			locale = new Locale("bg", "BG");
		}else if(currentLan.equalsIgnoreCase("cs-CZ")){
			locale = new Locale("cs", "CZ");
		}else if(currentLan.equalsIgnoreCase("da-DK")){
			locale = new Locale("da", "DK");
		}else if(currentLan.equalsIgnoreCase("el-GR")){
			locale = new Locale("el", "GR");
		}else if(currentLan.equalsIgnoreCase("fi-FI")){
			locale = new Locale("fi", "FI");
		}else if(currentLan.equalsIgnoreCase("hu-HU")){
			locale = new Locale("hu", "HU");
		}else if(currentLan.equalsIgnoreCase("pl-PL")){
			locale = new Locale("pl", "PL");
		}else if(currentLan.equalsIgnoreCase("pt-PT")){
			locale = new Locale("pt", "PT");
		}else if(currentLan.equalsIgnoreCase("ro-RO")){
			locale = new Locale("ro", "RO");
		}else if(currentLan.equalsIgnoreCase("sk-SK")){
			locale = new Locale("sk", "SK");
		}else if(currentLan.equalsIgnoreCase("sl-SI")){
			locale = new Locale("sl", "SI");
		}else {
			// Any unlisted locale falls back to British English.
			locale = new Locale("en", "GB");
		}

		// The applied Locale always comes from the list above, never directly from the device
		// value.
		Utilities.setLocale(locale,this);
	}
	
	/**
	 * Method for updating devices and reading release version details, then checking the last active user
	 */
	private void updateAppVersion(){

		// Background task that refreshes the device rows and language lookups, then loads version
		// values from ReleaseVersionMasterTable into Constants before the last-active-user check
		// runs.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// Runs here and again in setDetails during the same launch; each insert there is
				// guarded by a lookup, so the second run adds nothing when the first succeeded.
				updateDevices();

				// The field is set in onCreate; this check only re-creates the helper if it has
				// been cleared.
				if(commonDataHelper == null){
					commonDataHelper = new CommonDataHelper(SplashScreen.this);
				}
				commonDataHelper.updateLookUpDetailsForHCLanguages();

				// One database handle serves all three queries and is closed once after the last
				// one.
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				// Only the first matching row is read; when no Android row exists, APP_VERSION_Nr
				// and APP_TYPE_AND_VERSION keep their previous values.
				Cursor cursor = db.rawQuery("Select * from ReleaseVersionMasterTable where Application='Android'", null);
				if(cursor!=null && cursor.getCount()>0){

					cursor.moveToFirst();

					// The stored integer version is kept as is and also turned into a display
					// string by Utilities.getVersionNumber.
					int appVersionNr = cursor.getInt(cursor.getColumnIndex("VersionNr"));
					Constants.APP_VERSION_Nr = appVersionNr;

					/** Getting app type and version number */
					String versionStr = Utilities.getVersionNumber(appVersionNr);
					// updateUserDataInDatabase later puts this string at the start of the user's
					// UpdatedSource value.
					Constants.APP_TYPE_AND_VERSION = versionStr;
				}

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

				// Takes the row with the lowest ID, whatever its Application value.
				cursor = db.rawQuery("Select OriginalVersion from ReleaseVersionMasterTable ORDER BY ID LIMIT 1", null);
				if(cursor!=null && cursor.getCount()>0){
					
					cursor.moveToFirst();
					
					String appType = cursor.getString(cursor.getColumnIndex("OriginalVersion"));
					
					// Adds the fixed prefix to the stored value; for example, an OriginalVersion
					// of "2.1" gives "AN2.1".
					Constants.APP_TYPE_AND_ORIGINAL_VERSION = "AN"+appType;
					Log.d(TAG, "AppType : "+ Constants.APP_TYPE_AND_ORIGINAL_VERSION);
				}

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

				// Also reads the lowest-ID row, so SyncVersion comes from the same row as
				// OriginalVersion.
				cursor = db.rawQuery("Select SyncVersion from ReleaseVersionMasterTable ORDER BY ID LIMIT 1", null);
				if(cursor!=null && cursor.getCount()>0) {

					cursor.moveToFirst();

					String syncVersion = cursor.getString(cursor.getColumnIndex("SyncVersion"));

					Constants.syncVersion = syncVersion;
					Log.d(TAG, "SyncVersion : "+ Constants.syncVersion);
				}

				if (cursor != null && !cursor.isClosed()){
					cursor.close();
				}

				// Close database
				DatabaseManager.getInstance().closeDatabase();

				// The result is unused; what matters is the Constants values this task has set.
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Starts the user check only after the version constants are loaded, because
				// checkLastActiveUser's setDetails path runs after this point.
				new LastActiveUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Method to copy asset folders images
	 */
	private void copyAssets() {
		// Target folders sit directly under the app's internal files directory, with the same
		// names as the asset folders.
		String parentFolder  = getFilesDir().getPath() + File.separator ;
		File file1 = new File(parentFolder+"ProductOverviewDetailImages");
		// A folder is copied only when it does not exist yet, so the copy happens on first launch;
		// a folder left incomplete by an earlier failure is not copied again.
		if(!file1.exists()) {
			copyAssetFolder(getAssets(), "ProductOverviewDetailImages", parentFolder+"ProductOverviewDetailImages");
		}
		File file2 = new File(parentFolder+"ProductOverviewImages");
		if(!file2.exists()) {
			copyAssetFolder(getAssets(), "ProductOverviewImages", parentFolder+"ProductOverviewImages");
		}
	}
	
	/**
	 * Method to copy all folder
	 * @param assetManager
	 * @param fromAssetPath
	 * @param toPath
	 * @return
	 */
	private static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
	    try {
	        // A path that is not a directory in the assets gives an empty list, so the loop does
	        // nothing and the result stays true.
	        String[] files = assetManager.list(fromAssetPath);
	        new File(toPath).mkdirs();
	        boolean res = true;
	        // Entries are told apart only by the name: any name containing a dot is copied as a
	        // file and any other name is treated as a subfolder and copied recursively.
	        for (String file : files)
	            if (file.contains("."))
	                res &= copyAsset(assetManager,fromAssetPath + "/" + file,toPath + "/" + file);
	            else 
	                res &= copyAssetFolder(assetManager, fromAssetPath + "/" + file,toPath + "/" + file);
	        // The &= keeps going after a failure, so every entry is tried and the method returns
	        // false if any single copy failed.
	        return res;
	    } catch (Exception e) {
	        Log.e(TAG, "copyAssetFolder()", e);
	        log.error("copyAssetFolder() - ",e);
	        // Any exception, such as an I/O error while listing, ends this folder's copy and
	        // returns false; entries already copied stay in place.
	        return false;
	    }
	}
	
	/**
	 * Method to copy all assets
	 * @param assetManager
	 * @param fromAssetPath
	 * @param toPath
	 * @return
	 */
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	        in = assetManager.open(fromAssetPath);
	        // Creating the file first is not required, since FileOutputStream creates or truncates
	        // the file anyway; an existing file is overwritten.
	        new File(toPath).createNewFile();
	        out = new FileOutputStream(toPath);
	        // Streams the whole asset before the streams are closed; if an exception is thrown,
	        // the method returns false without reaching the closes below.
	        copyFile(in, out);
	        in.close();
	        in = null;
	        out.flush();
	        out.close();
	        out = null;
	        // True only when open, copy, flush and close have all finished without an exception.
	        return true;
	    } catch(Exception e) {
	        Log.e(TAG, "copyAsset()", e);
	        log.error("copyAsset() - ",e);
	        return false;
	    }        
	}

	/**
	 * Method to copy inputstream data to outputstream
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    // Copies in chunks of up to 1024 bytes, writing only the count each read returned, so a
	    // short last chunk (say 300 bytes) is not padded.
	    byte[] buffer = new byte[1024];
	    int read;
	    // InputStream.read returns -1 only at end of stream, which ends the loop.
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Method for loading AppTour introduction screen
	 */
	private void startAppTourIntroductionScreen(){
		// Opens the tour introduction with ACTION 1 and the "instructionstart/" path;
		// LastActiveUserTask uses this only for a logged-in user after an upgrade when the tour
		// has not been shown.
		Intent intent = new Intent(SplashScreen.this, AppTourIntroductionScreen.class);
		intent.putExtra("From", FROM_SPLASH_SCREEN);
		intent.putExtra("ACTION", 1);
		intent.putExtra("ACTION_URL", "instructionstart/");
		startActivity(intent);
		// finishAffinity removes this activity and any below it in the task, so Back does not
		// return to the splash screen.
		finishAffinity();
	}
	

	
	/**
	 * Method for checking is user is available or not.
	 * 
	 * @return integer value of success, 1 : To Load Logged In Layout, 2 : To Load Not Logged In Layout
	 */
	private int checkLastActiveUser(){
		// Stays 0 if the cursor is null, and LastActiveUserTask handles that value as neither of
		// its two named results.
		int success = 0;
		String strAppVersion = "0.0";
		try {
			logError.error("Check Last Active User");
			SharedPreferences sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE);
			// The previously stored version must be read before it is overwritten below; "0.0"
			// means no version was stored before.
			strAppVersion = sharedPreferences.getString("VERSION", "0.0");
			
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// From now on the stored value is the running version name, so the version check below
			// fires only on the first check after an install or update.
			sharedPreferences.edit().putString("VERSION", pInfo.versionName).commit();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			log.error(TAG, "prepereItemList() " + e);
		}

		// Loads the last active user's ID and all of their settings into Constants; it must run
		// before the query below, because the recalculation uses Constants.USER_ID.
		setDetails();

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Only the first row is used if more than one user is marked last active.
		Cursor cursor = db.rawQuery("Select * from User where IsLastActive = 1", null);
		if(cursor!=null){
			if (cursor.getCount()>0 && cursor.moveToFirst()) {
				logError.error("Last Active User Available");
				boolean isGuestUser = cursor.getInt(cursor.getColumnIndex("IsGuestUser"))==1;
				if(isGuestUser) logError.error("Last Active User : Guest User");
				else logError.error("Last Active User : Cloud User");
				// Recalculates activity averages only when the stored version was missing ("0.0")
				// or "1.3"; for example, a stored "1.4" skips it.
				if(strAppVersion.equals("0.0") || strAppVersion.equals("1.3")) {
					/** Call re calculation method to update averages of activity sensor data */
					ActivitySensorDataHelper activitySensorDataHelper = new ActivitySensorDataHelper(this);
					activitySensorDataHelper.reCalculateAverages(Constants.USER_ID);
				}
				// Any last active user, guest or not, leads to the tabbed route; the guest flag
				// here is only logged.
				success = LastActiveUserTask.START_TABBED_ACTIVITY;
			} else{
				logError.error("No User Available");
				success = LastActiveUserTask.START_WELCOME_ACTIVITY;
			}
		}
		// Closed after the null check, so this line relies on rawQuery returning a cursor.
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return success;

	}

	
	/**
	 * Method for starting WelcomeScreen
	 */
	private void startWelcomeActivity(){
		// Opens the welcome screen and clears the task, so the user cannot go back to the splash.
		Intent intent = new Intent(this,WelcomeScreenNew.class);
		intent.putExtra("From", FROM_SPLASH_SCREEN);
		startActivity(intent);
		finishAffinity();
	}
	
	/**
	 * Method for starting TabbedActivity
	 */
	private void startTabbedActivity(){
		// Checks whether the current user has accepted the privacy terms before opening the main
		// screen; it runs on the main thread because onPostExecute calls it.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor  = db.rawQuery("Select * from User Where UserId="+Constants.USER_ID,null);
		cursor.moveToFirst();
		if(cursor!=null){
			// IsGDPRAccepted 1 opens the main screen and 0 asks for consent; any other value does
			// neither, so no screen is opened.
			int isGdpr=cursor.getInt(cursor.getColumnIndex("IsGDPRAccepted"));
			if(isGdpr==1){
				openTabbedActivity(false);
			} else if(isGdpr==0){
				Intent intent=new Intent(getApplicationContext(),DataPrivacyActivity.class);
				intent.putExtra("isComingFrom","LoggedInUser");
				// The 102 request code connects this to the handling in onActivityResult.
				startActivityForResult(intent, 102);
			}
		}
		if(cursor!=null && !cursor.isClosed()) cursor.close();
	}

	/**
	 * Checks the email confirmation status first; isComingFrom102Req is forwarded as
	 * "needToForceSync", so it is true only right after consent is given here.
	 */
	private void openTabbedActivity(boolean isComingFrom102Req){
		try {
			EmailVerification emailVerification = new EmailVerification(this, new EmailVerification.EmailVerificationInterface() {
				@Override
				public void isEmailVerify(boolean isEmailVerify, long diffmillis) {
					// A confirmed email opens the main screen with the time difference reported by
					// the check; an unconfirmed one goes to the welcome screen instead.
					if(isEmailVerify){
						// Applies the user's saved language from Settings before the main screen
						// is created, overriding the device-based locale set in onCreate.
						changeLocale();
						Intent intent = new Intent(SplashScreen.this, TabbedActivity.class);
						intent.putExtra("From", FROM_SPLASH_SCREEN);
						intent.putExtra("diffMills_EmailVerify", diffmillis);
						intent.putExtra("needToForceSync", isComingFrom102Req);
						startActivity(intent);
						finishAffinity();
					}else{
						startWelcomeActivity();
					}
				}
			});
			// The callback above runs when the check reports back; any exception thrown while
			// starting it is only printed, so no screen is opened.
			emailVerification.performTaskOfCheckIsEmailConfirm();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Handles the privacy screen's result: code 1 means consent was given and code 2 means it was
	 * refused; any other code leaves the user on this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==102){
			try {
				// The order matters: the user row is updated before manageHistory snapshots it
				// into the sync queue, and only then is the main screen opened with a forced sync.
				if (resultCode == 1) {
					updateUserDataInDatabase();
					manageHistory();
					openTabbedActivity(true);
				} else if (resultCode == 2) {
					// A refusal sends the user to the welcome screen and closes any open tabbed
					// activity, so it cannot be reached through the back stack.
					startActivity(new Intent(SplashScreen.this,WelcomeScreenNew.class));
					finishAffinity();
					ApplicationMgmt.closeTabbedActivity();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Records consent for Constants.USER_ID by updating the consent fields, a UTC time stamp and
	 * the update source in the User row; returns the number of rows updated, or 0 if the user was
	 * not found.
	 */
	public long updateUserDataInDatabase(){
		long rowId=0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Date date=new Date(),currentDate=new Date();
		Cursor cursor=db.rawQuery("Select * From User where UserId="+Constants.USER_ID,null);
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
		// GlobalTime is formatted in UTC, so a device at UTC+2 showing 14:00 stores 12:00.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		long MILLIS = currentDate.getTime();
		if(cursor.getCount()!=0 && cursor.moveToFirst()){
			String source =cursor.getString(cursor.getColumnIndex("Source"));
			// Keeps the old Source from its "USE" marker on and replaces what comes before it; for
			// example, "XY1DEV9USER..." becomes APP_TYPE_AND_VERSION + APP_DEVICE_ID + "USER...".
			// Without the marker, substring throws and onActivityResult's catch ends the flow.
			source=Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(source.indexOf("USE"),source.length());
			// The current epoch milliseconds as a double; the same value is written as UpdatedDate
			// below.
			Constants.UPDATE_DATE = Double.parseDouble(String.valueOf(MILLIS));
			ContentValues values=new ContentValues();
			values.put("UserId",Constants.USER_ID);
			values.put("GDPRAcceptedDateTime",UserDataHelper.getGDPRUTCFormatValue(date));
			values.put("GDPRAcceptedPlatform", "ANDROID");
			values.put("IsGDPRAccepted",1);
			values.put("GlobalTime",sdf.format(date));
			values.put("UpdatedDate",Constants.UPDATE_DATE);
			values.put("UpdatedSource",source);
			// The where clause repeats the ID passed in the values, so only that user's row
			// changes.
			rowId=db.update("User",values,"UserId="+Constants.USER_ID,null);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return rowId;
	}


	/**
	 * Adds a snapshot of the user's User row as JSON to SynchronizationQueue, to be picked up by a
	 * later sync; returns the insert row ID, cast to int, which is -1 if the insert fails.
	 */
	public long manageHistory() {
		long rowId = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);
		// The extra arguments are "column@type@pattern" specs passed to getJSONString for how the
		// date columns and DeviceId are written into the JSON.
		String jsonString = CommonDataHelper.getJSONString(this, cursor, "DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "DeviceId@String@");
		ContentValues values = new ContentValues();
		values.put("UserId", Constants.USER_ID);
		values.put("TableName", "User");
		values.put("RecordData", jsonString);
		rowId = (int) db.insert("SynchronizationQueue", null, values);

		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return rowId;
	}

	/**
	 * Method for changing locale depending on settings
	 */
	private void changeLocale(){
		// Reads the current user's Language setting and applies it; without a Settings row, the
		// locale chosen in onCreate stays.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery("Select * From Settings where UserId="+Constants.USER_ID, null);
		if(cursor.getCount()!=0 && cursor.moveToFirst()){
			Constants.LANGUAGE = cursor.getString(cursor.getColumnIndex("Language"));
			// Also stores the value in Constants.LANGUAGE, overwriting the value
			// setSystemSettingsDetails loaded.
			Utilities.setLocale(Constants.LANGUAGE,this);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * Method for set user details and application settings details
	 */
	private void setDetails(){
		// Must be the first step: every query below filters on Constants.USER_ID, which is 0 when
		// no user is last active.
		Constants.USER_ID=getUserId_2();
		
		// A second run in the same launch; updateAppVersion already did this once.
		updateDevices();

		if(commonDataHelper == null){
			commonDataHelper = new CommonDataHelper(SplashScreen.this);
		}
		commonDataHelper.updateLookUpDetailsForHCLanguages();

		// Each loader reads its own table for Constants.USER_ID and leaves the current Constants
		// values alone when that table has no row.
		setUserDetails();
		setSystemSettingsDetails();
		setGlucoseSettingsDetails();
		setAsSettingsDetails();
	}
	
	/**
	 * Method to get last active user id
	 * @return user id of last active user
	 */
	private int getUserId_2() {
		// 0 is the result when no user is marked last active, and the later per-user queries then
		// find no rows for it.
		int userid=0;
		SQLiteDatabase db= DatabaseManager.getInstance().openDatabase();
		Cursor cursor =db.rawQuery("Select * from User where IsLastActive = 1", null);
		if(cursor!=null && cursor.getCount()!=0 && cursor.moveToFirst()){
			userid = cursor.getInt(cursor.getColumnIndex("UserId"));
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return userid;
	}
	
	/**
	 * Method for set last active user details to constant
	 */
	private void setUserDetails(){
		// Copies the profile fields of the current user into static Constants fields, which other
		// screens read afterwards.
		SQLiteDatabase db= DatabaseManager.getInstance().openDatabase();
		Cursor cursor =db.rawQuery("Select * from User where UserId="+Constants.USER_ID,null);
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();

			// DOB is stored as epoch milliseconds.
			long dateOfBirth= cursor.getLong(cursor.getColumnIndex("DOB"));
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(dateOfBirth));
			// Clears the HOUR, MINUTE, SECOND and MILLISECOND fields in the default time zone
			// before the date is formatted.
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long calendar_dt_mill = calendar.getTimeInMillis();
			Date dt = new Date(calendar_dt_mill);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
			// Formatted in the device's default locale and time zone, in the same pattern used for
			// DOB in manageHistory's JSON.
			Constants.DOB = formatter.format(dt);
			Constants.FIRST_NAME = cursor.getString(cursor.getColumnIndex("FirstName"));
			Constants.LAST_NAME= cursor.getString(cursor.getColumnIndex("LastName"));
			Constants.Gender = cursor.getInt(cursor.getColumnIndex("Gender"));
			Constants.HeightCM = cursor.getInt(cursor.getColumnIndex("HeightCM"));
			Constants.HeightFeet = cursor.getInt(cursor.getColumnIndex("HeightFeet"));
			Constants.HeightInch = cursor.getInt(cursor.getColumnIndex("HeightInch"));
			Constants.EMAIL_ID = cursor.getString(cursor.getColumnIndex("EmailId"));
			Constants.encryptedPassword = cursor.getString(cursor.getColumnIndex("Password"));
			Constants.APP_DEVICE_ID = cursor.getString(cursor.getColumnIndex("DeviceId"));
			// IsGuestUser is read as text, so only the exact string "1" counts as a guest.
			final String IS_GUEST_USER = cursor.getString(cursor.getColumnIndex("IsGuestUser"));
			final String FINAL_IDENTIFIER = cursor.getString(cursor.getColumnIndex("FinalIdentifier"));
			if(IS_GUEST_USER !=null) {
				if (IS_GUEST_USER.equals("1")) {
					Constants.IS_GUEST = true;
				} else {
					Constants.IS_GUEST = false;
				}
				// When the guest flag is present, a null identifier becomes an empty string.
				Constants.FINAL_IDENTIFIER = FINAL_IDENTIFIER == null ? "" : FINAL_IDENTIFIER;
			}else{
				// When the guest flag is null, the user is treated as non-guest and the identifier
				// is copied as is, which may be null.
				Constants.IS_GUEST = false;
				Constants.FINAL_IDENTIFIER = cursor.getString(cursor.getColumnIndex("FinalIdentifier"));
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		cursor.close();
	}

	/**
	 * Method for getting system settings details
	 * 
	 */
	private void setSystemSettingsDetails() {
		// Loads the user's display preferences; without a Settings row, the earlier values in
		// Constants stay.
		SQLiteDatabase db= DatabaseManager.getInstance().openDatabase();
		Cursor cursor =db.rawQuery("Select * from Settings where UserId="+Constants.USER_ID,null);
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();
			// These formats are copied as stored, with no checking.
			Constants.DATE_FORMAT = cursor.getString(cursor.getColumnIndex("DateFormat"));
			Constants.TIME_FORMAT = cursor.getString(cursor.getColumnIndex("TimeFormat"));
			Constants.METRIC_FORMAT = cursor.getString(cursor.getColumnIndex("MetricFormat"));
			Constants.LANGUAGE= cursor.getString(cursor.getColumnIndex("Language"));
			Constants.FIRST_DAY_OF_WEEK = cursor.getInt(cursor.getColumnIndex("FirstDayOfWeek"));
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	private void setGlucoseSettingsDetails(){
		// Loads the user's glucose unit and target range in both unit systems.
		SQLiteDatabase db= DatabaseManager.getInstance().openDatabase();
		Cursor cursor =db.rawQuery("Select * from GlucoseSettings where UserId="+Constants.USER_ID,null);
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();
			// Slashes become underscores, so a stored "mg/dL" becomes "mg_dL"; a null DisplayUnit
			// would throw here.
			Constants.DisplayUnit  =cursor.getString(cursor.getColumnIndex("DisplayUnit")).replaceAll("/", "_");
			Constants.TargetStartValue_mmol = cursor.getFloat(cursor.getColumnIndex("TargetStartValue_mmol"));
			Constants.TargetStartValue_mgdl = cursor.getFloat(cursor.getColumnIndex("TargetStartValue_mgdl"));
			Constants.TargetEndValue_mmol= cursor.getFloat(cursor.getColumnIndex("TargetEndValue_mmol"));
			Constants.TargetEndValue_mgdl= cursor.getFloat(cursor.getColumnIndex("TargetEndValue_mgdl"));
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	private void setAsSettingsDetails(){
		// Loads the activity sensor settings into individual Constants fields and into
		// Constants.currentUserActivitySensorSettings, then fills in defaults where needed.
		SQLiteDatabase db= DatabaseManager.getInstance().openDatabase();
		Cursor cursor =db.rawQuery("Select * from ASSettings where UserId="+Constants.USER_ID,null);
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();
			// These single fields hold only the stride and goal values; the full record goes into
			// the settings object below.
			Constants.GoalSteps  =cursor.getInt(cursor.getColumnIndex("GoalSteps"));
			Constants.StrideWalkFt  =cursor.getInt(cursor.getColumnIndex("StrideWalkFt"));
			Constants.StrideWalkCm  =cursor.getInt(cursor.getColumnIndex("StrideWalkCm"));
			Constants.StrideRunInch  =cursor.getInt(cursor.getColumnIndex("StrideRunInch"));
			Constants.StrideRunCm  =cursor.getInt(cursor.getColumnIndex("StrideRunCm"));
			Constants.StrideRunFt  =cursor.getInt(cursor.getColumnIndex("StrideRunFt"));
			Constants.StrideRunInch  =cursor.getInt(cursor.getColumnIndex("StrideRunInch"));

			// The settings object is shared and reused; every field is overwritten here from the
			// same row.
			Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
			Constants.currentUserActivitySensorSettings.setGoalSteps(cursor.getInt(cursor.getColumnIndex("GoalSteps")));
			Constants.currentUserActivitySensorSettings.setWeightKg(cursor.getFloat(cursor.getColumnIndex("WeightKg")));
			Constants.currentUserActivitySensorSettings.setWeightPound(cursor.getFloat(cursor.getColumnIndex("WeightPound")));
			Constants.currentUserActivitySensorSettings.setStrideWalkCM(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
			Constants.currentUserActivitySensorSettings.setStrideWalkFt(cursor.getInt(cursor.getColumnIndex("StrideWalkFt")));
			Constants.currentUserActivitySensorSettings.setStrideWalkInch(cursor.getInt(cursor.getColumnIndex("StrideWalkInch")));
			Constants.currentUserActivitySensorSettings.setStrideRunCM(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
			Constants.currentUserActivitySensorSettings.setStrideRunFt(cursor.getInt(cursor.getColumnIndex("StrideRunFt")));
			Constants.currentUserActivitySensorSettings.setStrideRunInch(cursor.getInt(cursor.getColumnIndex("StrideRunInch")));
			Constants.currentUserActivitySensorSettings.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
			Constants.currentUserActivitySensorSettings.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
			Constants.currentUserActivitySensorSettings.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
			Constants.currentUserActivitySensorSettings.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
			Constants.currentUserActivitySensorSettings.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) > 0);
			Constants.currentUserActivitySensorSettings.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
			Constants.currentUserActivitySensorSettings.setIsNewRecord(cursor.getInt(cursor.getColumnIndex("IsNewRecord")) > 0);
			Constants.currentUserActivitySensorSettings.setSource(cursor.getString(cursor.getColumnIndex("Source")));
			Constants.currentUserActivitySensorSettings.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
			Constants.currentUserActivitySensorSettings.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
			Constants.currentUserActivitySensorSettings.setGoalSleep(cursor.getInt(cursor.getColumnIndex("GoalSleep")));
			Constants.currentUserActivitySensorSettings.setAlarmStatus(cursor.getInt(cursor.getColumnIndex("AlarmStatus")) > 0);
			Constants.currentUserActivitySensorSettings.setAlarmHour(cursor.getInt(cursor.getColumnIndex("AlarmHour")));
			Constants.currentUserActivitySensorSettings.setAlarmMinute(cursor.getInt(cursor.getColumnIndex("AlarmMinute")));
			// A null or empty MACAddress becomes "", so callers can test with isEmpty without a
			// null check.
			if(cursor.getString(cursor.getColumnIndex("MACAddress"))!=null && cursor.getString(cursor.getColumnIndex("MACAddress")).length()>0) {
				Constants.currentUserActivitySensorSettings.setMacAddress(cursor.getString(cursor.getColumnIndex("MACAddress")));
			}else{
				Constants.currentUserActivitySensorSettings.setMacAddress("");
			}
			Constants.currentUserActivitySensorSettings.setOver100PctGoal(cursor.getInt(cursor.getColumnIndex("Over100PctGoal")) > 0);
			Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(cursor.getInt(cursor.getColumnIndex("CalorieBurnedPerStep")));
			Constants.currentUserActivitySensorSettings.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
			Constants.currentUserActivitySensorSettings.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
			// The general goal is set from GoalSteps, the same column as the step goal.
			Constants.currentUserActivitySensorSettings.setGoal(cursor.getInt(cursor.getColumnIndex("GoalSteps")));

			// Runs only when an ASSettings row exists, and after the object is fully loaded, so
			// the defaults below test the stored values.
			updateActivitySensorSettingsForNewVersion();
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/***************************************** Update Activity Sensor Settings ********************************************/
	/**
	 * Method for updating activity sensor settings for new version
	 */
	private void updateActivitySensorSettingsForNewVersion(){
		// Fills in defaults for settings rows that have zero values, and writes back to the
		// database only when something changed.
		boolean updateSettings = false;
		/** Update the settings if weight is 0.0 */
		if(Constants.currentUserActivitySensorSettings.getWeightKg() == 0.0f){
			updateSettings = true;
			// A stored weight of exactly 0 becomes 70 kg, and the pound value is recomputed from
			// it.
			Constants.currentUserActivitySensorSettings.setWeightKg(70.0f);
			Constants.currentUserActivitySensorSettings.setWeightPound((float)com.obbetia.connect.healthmanager.core.util.Utilities.convertKgToPound(Constants.currentUserActivitySensorSettings.getWeightKg(), true));
		}
		/** Update the settings if goal sleep is 0 */
		if(Constants.currentUserActivitySensorSettings.getGoalSleep() == 0){
			// GoalSleep 0 is used as the sign of a row without these newer fields, so all of them
			// are reset together, including the alarm and the MAC address.
			if(!updateSettings) updateSettings = true;
			Constants.currentUserActivitySensorSettings.setGoalUnit(Enumeration.GoalUnit.Steps.getValue());
			Constants.currentUserActivitySensorSettings.setGoalSleep(480);
			Constants.currentUserActivitySensorSettings.setAlarmStatus(false);
			Constants.currentUserActivitySensorSettings.setAlarmHour(8);
			Constants.currentUserActivitySensorSettings.setAlarmMinute(0);
			Constants.currentUserActivitySensorSettings.setMacAddress("");
			Constants.currentUserActivitySensorSettings.setOver100PctGoal(true);
			// Uses the weight set above; for example, 70 kg gives 70 × 693 − 4500 = 44010.
			Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep((Constants.currentUserActivitySensorSettings.getWeightKg() * 693.0f) - 4500.0f);
			int bmr = 0;
			// If calculateBMR throws, BMR is stored as 0 and the other defaults are still applied.
			try {
				bmr = (int) com.obbetia.connect.healthmanager.core.util.Utilities.calculateBMR(Constants.currentUserActivitySensorSettings.getWeightKg());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Constants.currentUserActivitySensorSettings.setBMR(bmr);
			Constants.currentUserActivitySensorSettings.setCalorieGoal(1000);
		}
		// Writes back once, covering both the weight and the sleep defaults.
		if(updateSettings) {
			/** Update the user activity sensor settings to db */
			settingsDataHelper.updateASSettingsForHC(Constants.currentUserActivitySensorSettings);
		}
	}
	/***************************************** Update Activity Sensor Settings End ********************************************/
	
	/**
	 * Method for updating devices
	 */
	private void updateDevices() {
		// Makes sure the SBM67, SBM37 and SBC53 rows exist in Devices and in ObbetiaDevices. Rows
		// that already exist in Devices only get ShowDevice set back to 1. The whole method runs
		// on every launch, and the database is closed in finally whether it succeeds or fails.
		SQLiteDatabase db= DatabaseManager.getInstance().openDatabase();
		// Each block looks up one device and inserts it with fixed values if it is missing; a null
		// cursor is handled the same way as an empty result.
		try {
			Cursor cursor=db.rawQuery("SELECT * FROM Devices WHERE DeviceName='SBM67'",null);
			if(cursor!=null) {
				if (cursor.getCount() == 0) {
					//insert
					ContentValues contentValues = new ContentValues();
					contentValues.put("DeviceID",6);
					contentValues.put("DeviceClassId",1);
					contentValues.put("DeviceName","SBM67");
					contentValues.put("NoOfSupportedUsers",4);
					contentValues.put("Sequence",1);
					contentValues.put("CreatedDate","2015-08-21 12:55:00");
					contentValues.put("ShowDevice",1);

					db.insert("Devices",null,contentValues);
				} else {
					//update
					ContentValues contentValues = new ContentValues();
					// Only ShowDevice is set back to 1; the other columns of an existing row are
					// left as they are.
					contentValues.put("ShowDevice",1);
					db.update("Devices",contentValues,"DeviceName='SBM67'",null);
				}
			}else{
				//insert
				ContentValues contentValues = new ContentValues();
				contentValues.put("DeviceID",6);
				contentValues.put("DeviceClassId",1);
				contentValues.put("DeviceName","SBM67");
				contentValues.put("NoOfSupportedUsers",4);
				contentValues.put("Sequence",1);
				contentValues.put("CreatedDate","2015-08-21 12:55:00");
				contentValues.put("ShowDevice",1);

				db.insert("Devices",null,contentValues);
			}
			//insert SBM37 in devices
			cursor=db.rawQuery("SELECT * FROM Devices WHERE DeviceName='SBM37'",null);
			// Same pattern for the second device, with its own fixed ID and number of supported
			// users.
			if(cursor!=null) {
				if (cursor.getCount() == 0) {
					//insert
					ContentValues contentValues = new ContentValues();
					contentValues.put("DeviceID",7);
					contentValues.put("DeviceClassId",1);
					contentValues.put("DeviceName","SBM37");
					contentValues.put("NoOfSupportedUsers",2);
					contentValues.put("Sequence",1);
					contentValues.put("CreatedDate","2015-10-09 12:12:00");
					contentValues.put("ShowDevice",1);

					db.insert("Devices",null,contentValues);
				} else {
					//update
					ContentValues contentValues = new ContentValues();
					contentValues.put("ShowDevice",1);
					db.update("Devices",contentValues,"DeviceName='SBM37'",null);
				}
			}else{
				//insert
				ContentValues contentValues = new ContentValues();
				contentValues.put("DeviceID",7);
				contentValues.put("DeviceClassId",1);
				contentValues.put("DeviceName","SBM37");
				contentValues.put("NoOfSupportedUsers",2);
				contentValues.put("Sequence",1);
				contentValues.put("CreatedDate","2015-10-09 12:12:00");
				contentValues.put("ShowDevice",1);

				db.insert("Devices",null,contentValues);
			}

			//insert SBC53 in devices
			cursor=db.rawQuery("SELECT * FROM Devices WHERE DeviceName='SBC53'",null);
			// Same pattern for the third device.
			if(cursor!=null) {
				if (cursor.getCount() == 0) {
					//insert
					ContentValues contentValues = new ContentValues();
					contentValues.put("DeviceID",8);
					contentValues.put("DeviceClassId",1);
					contentValues.put("DeviceName","SBC53");
					contentValues.put("NoOfSupportedUsers",2);
					contentValues.put("Sequence",1);
					contentValues.put("CreatedDate","2016-05-04 15:54:27");
					contentValues.put("ShowDevice",1);

					db.insert("Devices",null,contentValues);
				} else {
					//update
					ContentValues contentValues = new ContentValues();
					contentValues.put("ShowDevice",1);
					db.update("Devices",contentValues,"DeviceName='SBC53'",null);
				}
			}else{
				//insert
				ContentValues contentValues = new ContentValues();
				contentValues.put("DeviceID",8);
				contentValues.put("DeviceClassId",1);
				contentValues.put("DeviceName","SBC53");
				contentValues.put("NoOfSupportedUsers",2);
				contentValues.put("Sequence",1);
				contentValues.put("CreatedDate","2016-05-04 15:54:27");
				contentValues.put("ShowDevice",1);

				db.insert("Devices",null,contentValues);
			}

			//insert SBM67 in ObbetiaDevices
			cursor=db.rawQuery("SELECT * FROM ObbetiaDevices WHERE DeviceCategory='SBM67'",null);
			// The second table gets insert-only blocks: an existing row is left untouched, and
			// there is no update branch.
			if(cursor!=null) {
				if (cursor.getCount() == 0) {
					String createdDate = "2015-08-21 12:54:00";
					//insert
					ContentValues contentValues = new ContentValues();
					contentValues.put("ID",3);
					contentValues.put("DeviceClass",1);
					contentValues.put("DeviceCategory","SBM67");
					contentValues.put("DeviceName","BPM Smart");
					contentValues.put("CreatedDate",createdDate);
					contentValues.put("IsDeleted",0);
					contentValues.put("GlobalTime",createdDate);
					contentValues.put("IsNewRecord",0);
					contentValues.put("Source","");
					contentValues.put("UpdatedSource","");

					db.insert("ObbetiaDevices",null,contentValues);
				}
			}else{
				String createdDate = "2015-08-21 12:54:00";
				//insert
				ContentValues contentValues = new ContentValues();
				contentValues.put("ID",3);
				contentValues.put("DeviceClass",1);
				contentValues.put("DeviceCategory","SBM67");
				contentValues.put("DeviceName","BPM Smart");
				contentValues.put("CreatedDate",createdDate);
				contentValues.put("IsDeleted",0);
				contentValues.put("GlobalTime",createdDate);
				contentValues.put("IsNewRecord",0);
				contentValues.put("Source","");
				contentValues.put("UpdatedSource","");

				db.insert("ObbetiaDevices",null,contentValues);
			}
			//insert SBM67 in ObbetiaDevices
			cursor=db.rawQuery("SELECT * FROM ObbetiaDevices WHERE DeviceCategory='SBM67'",null);
			// Inserts the ID 6 row from SBM67New only when no row for this category is found after
			// the block above.
			if(cursor==null || cursor.getCount() == 0) {
				db.insert("ObbetiaDevices", null, SBM67New());
			}

			//insert SBM37 in ObbetiaDevices
			cursor=db.rawQuery("SELECT * FROM ObbetiaDevices WHERE DeviceCategory='SBM37'",null);
			// Insert-only, as above, using ID 4.
			if(cursor!=null) {
				if (cursor.getCount() == 0) {
					String createdDate = "2015-10-09 12:11:00";
					//insert
					ContentValues contentValues = new ContentValues();
					contentValues.put("ID",4);
					contentValues.put("DeviceClass",1);
					contentValues.put("DeviceCategory","SBM37");
					contentValues.put("DeviceName","Sanitas SBM37");
					contentValues.put("CreatedDate",createdDate);
					contentValues.put("IsDeleted",0);
					contentValues.put("GlobalTime",createdDate);
					contentValues.put("IsNewRecord",0);
					contentValues.put("Source","");
					contentValues.put("UpdatedSource","");

					db.insert("ObbetiaDevices",null,contentValues);
				}
			}else{
				String createdDate = "2015-10-09 12:11:00";
				//insert
				ContentValues contentValues = new ContentValues();
				contentValues.put("ID",4);
				contentValues.put("DeviceClass",1);
				contentValues.put("DeviceCategory","SBM37");
				contentValues.put("DeviceName","Sanitas SBM37");
				contentValues.put("CreatedDate",createdDate);
				contentValues.put("IsDeleted",0);
				contentValues.put("GlobalTime",createdDate);
				contentValues.put("IsNewRecord",0);
				contentValues.put("Source","");
				contentValues.put("UpdatedSource","");

				db.insert("ObbetiaDevices",null,contentValues);
			}

			//insert SBC53 in ObbetiaDevices
			cursor=db.rawQuery("SELECT * FROM ObbetiaDevices WHERE DeviceCategory='SBC53'",null);
			// Insert-only, as above, using ID 5; here CreatedDate and GlobalTime are given
			// different values.
			if(cursor!=null) {
				if (cursor.getCount() == 0) {
					String createdDate = "2016-05-04 15:57:14";
					String globalDate = "2016-05-04 10:27:14";
					//insert
					ContentValues contentValues = new ContentValues();
					contentValues.put("ID",5);
					contentValues.put("DeviceClass",1);
					contentValues.put("DeviceCategory","SBC53");
					contentValues.put("DeviceName","SBC53");
					contentValues.put("CreatedDate",createdDate);
					contentValues.put("IsDeleted",0);
					contentValues.put("GlobalTime",globalDate);
					contentValues.put("IsNewRecord",0);
					contentValues.put("Source","");
					contentValues.put("UpdatedSource","");

					db.insert("ObbetiaDevices",null,contentValues);
				}
			}else{
				String createdDate = "2016-05-04 15:57:14";
				String globalDate = "2016-05-04 10:27:14";
				//insert
				ContentValues contentValues = new ContentValues();
				contentValues.put("ID",5);
				contentValues.put("DeviceClass",1);
				contentValues.put("DeviceCategory","SBC53");
				contentValues.put("DeviceName","SBC53");
				contentValues.put("CreatedDate",createdDate);
				contentValues.put("IsDeleted",0);
				contentValues.put("GlobalTime",globalDate);
				contentValues.put("IsNewRecord",0);
				contentValues.put("Source","");
				contentValues.put("UpdatedSource","");

				db.insert("ObbetiaDevices",null,contentValues);
			}
		}catch (Exception e){
			// Any exception stops the remaining steps, and the rows already written stay in place.
			log.error("updateDevices", e);
		}finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * This is the alternative SBM67 row for ObbetiaDevices. It uses ID 6, unlike the ID 3 row
	 * inserted first.
	 */
	private ContentValues SBM67New(){
		// Builds the values on each call, so the caller can insert them directly.
		ContentValues contentValues = new ContentValues();
		contentValues.put("ID",6);
		contentValues.put("DeviceClass",1);
		contentValues.put("DeviceCategory", "SBM67");
		contentValues.put("DeviceName","SBM67");
		contentValues.put("CreatedDate","2019-08-14 15:46:43");
		contentValues.put("IsDeleted",0);
		contentValues.put("GlobalTime","2019-08-14 15:46:43");
		contentValues.put("IsNewRecord",0);
		contentValues.put("Source","");
		contentValues.put("UpdatedSource","");

		return contentValues;
	}

	/**
	 * Loads the user data in the background and then chooses the next screen on the main thread.
	 * Its result is START_TABBED_ACTIVITY when a last active user exists, START_WELCOME_ACTIVITY
	 * when none exists, and 0 when the query gave no cursor.
	 */
	private class LastActiveUserTask extends AsyncTask<Void, Void, Integer>{

		public static final int START_TABBED_ACTIVITY = 1;
		public static final int START_WELCOME_ACTIVITY = 2;

		@Override
		protected Integer doInBackground(Void... params) {
			// Runs on a worker thread because checkLastActiveUser does several database reads and
			// writes.
			int success = checkLastActiveUser();
			return success;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// This is the same "pref" file that checkLastActiveUser writes the version into.
			SharedPreferences preferences = getSharedPreferences("pref", MODE_PRIVATE);
			// IS_APP_UPGRADE picks the route table: without it, the tour-shown flag decides first;
			// with it, the user result decides first.
			if(!preferences.getBoolean("IS_APP_UPGRADE", false)){
				/** If the app tour introduction was shown, start TabbedActivity or Welcome Screen, else start AppTour */
				if(preferences.getBoolean("IS_APP_TOUR_INTRODUCTION_SHOWN", false)){
					// A result of 0 matches neither branch here, so no screen is opened in that
					// case.
					if(result == START_TABBED_ACTIVITY){
						logError.error("Login to Application");
						startTabbedActivity();
					}else if(result == START_WELCOME_ACTIVITY){
						logError.error("Select Login Option");
						startWelcomeActivity();
					}
				}else{
					// A first run without the tour opens AppTour with ACTION 1 for a logged-in
					// user and ACTION 2 otherwise, both with "home/"; with result 0, it opens with
					// no extras.
					Intent intent=new Intent(SplashScreen.this,AppTour.class);
					if(result == START_TABBED_ACTIVITY){
						intent.putExtra("ACTION", 1);
						intent.putExtra("ACTION_URL", "home/");
					}else if(result == START_WELCOME_ACTIVITY){
						intent.putExtra("ACTION", 2);
						intent.putExtra("ACTION_URL", "home/");
					}
					startActivity(intent);
					finishAffinity();
				}
			}else{
				/** Else if it is app upgrade, start TabbedActivity or AppTour introduction for a logged in user, else Welcome Screen */
				if(result == START_TABBED_ACTIVITY){
					// After an upgrade, a logged-in user who has not seen the tour gets the tour
					// introduction before the main screen.
					if(preferences.getBoolean("IS_APP_TOUR_INTRODUCTION_SHOWN", false)){
						startTabbedActivity();
					}else{
						startAppTourIntroductionScreen();
					}
				}else{
					// After an upgrade, any result other than START_TABBED_ACTIVITY, 0 included,
					// goes to the welcome screen.
					startWelcomeActivity();
				}
			}
		}
	}
	
}
