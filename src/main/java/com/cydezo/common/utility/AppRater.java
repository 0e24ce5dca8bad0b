package com.cydezo.common.utility;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;

import de.elmetix.healthcoach.R;

/**
 * Used for launching built-in Play Store AppRater dialog.
 * 
 */
public class AppRater {
	/** Used for logging */
	private static final String TAG = AppRater.class.getSimpleName();

	/** Used as application's context. */
	private static Context context;

	/** Used for Application link. */
	private static String rateApplink = "";

	/**
	 * Method used to show AppRater.
	 * 
	 * @param mContext
	 *            Context - Activity context used to show the dialog
	 */
	public static void rateApplication(final Context mContext) {
		// Preferences are stored in a file named after the simple class name, so renaming this
		// class starts every user's counters and choices over.
		SharedPreferences prefs = mContext.getSharedPreferences(TAG, 0);
		Log.d(TAG, "Launch AppRater : " + prefs.getBoolean("NoThanks", false));
		// Once either "rate" or "no thanks" is pressed, this flag stays true and the counters are
		// never touched again.
		if (prefs.getBoolean("NoThanks", false)) {
			// Stop rate application dialog from re-launching.
			return;
		}
		// The static context is kept for haveInternet and startGooglePlay, which run later from
		// the dialog button.
		AppRater.context = mContext;

		// Preference editor
		SharedPreferences.Editor editor = prefs.edit();

		// Every call counts as one launch, whether or not the dialog is shown; the new count is
		// written by the commit at the end.
		long launchCount = prefs.getLong("LaunchCount", 0) + 1L;
		editor.putLong("LaunchCount", launchCount);

		Long dateFirstLaunch = prefs.getLong("FirstLaunchDate", 0L);
		// A stored zero means no first launch has been recorded yet, so the current time becomes
		// the start of the reminder period.
		if (dateFirstLaunch == 0L) {
			dateFirstLaunch = System.currentTimeMillis();
			editor.putLong("FirstLaunchDate", dateFirstLaunch);
		}

		// Common data helper object to read reminder day and use count from
		// config
		CommonDataHelper dataHelper = new CommonDataHelper(mContext);
		// Both config values must parse as integers; a missing or non-numeric value throws
		// NumberFormatException out of this method before anything is committed.
		int reminderDay = Integer.parseInt(dataHelper.getRateAppValue("RateAppConfig", "ReminderDay"));
		int useCount = Integer.parseInt(dataHelper.getRateAppValue("RateAppConfig", "UseCount"));
		rateApplink = dataHelper.getRateAppValue("RateAppConfig", "AndroidRateAppLink");

		if (launchCount >= useCount && haveInternet()) {
			if (prefs.getBoolean("RemindMeLater", false)) {
				// With "remind me later" set, the wait is measured from the first launch, not from
				// the moment the button was pressed. For example, reminderDay 3 gives 3 ×
				// 86,400,000 = 259,200,000 ms after the first launch.
				if (System.currentTimeMillis() >= dateFirstLaunch + (reminderDay * 24L * 60 * 60 * 1000)) {
					showRateDialog(mContext, editor);
				}
			} else {
				showRateDialog(mContext, editor);
			}
		}
		Log.d(TAG, "Launch Count : " + launchCount);
		// This commit also saves the launch count when no dialog was shown; a button handler may
		// commit the same editor again later.
		editor.commit();
	}

	/**
	 * Method for showing Application rating dialog
	 * 
	 * @param mContext
	 *            Context - Mobile application context.
	 * @param editor
	 *            SharedPreferences - Preference editor
	 */
	private static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
		builder.setTitle(mContext.getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header));
		builder.setMessage(Html.fromHtml(mContext.getResources()
				.getString(com.dalnenor.bleapi.R.string.MoreScreen_RateApp_Message)));
		// Back and outside taps cannot close the dialog, so the user must choose one of the three
		// buttons.
		builder.setCancelable(false);

		final AlertDialog dialog = builder.create();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				mContext.getResources().getString(com.dalnenor.bleapi.R.string.menu_lbl_rateApp),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface _dialog, int which) {
						if (editor != null) {
							// Rating counts as a final answer, just like declining, so the dialog
							// never shows again.
							editor.putBoolean("NoThanks", true);
							editor.putBoolean("RemindMeLater", false);
							editor.commit();
						}
						_dialog.dismiss();
						try {
							Log.d(TAG, "App Link : " + rateApplink);
							// An empty or missing configured link still records the choice; only
							// opening the store is skipped.
							if (rateApplink != null && rateApplink.length() > 0) {
								startGooglePlay(rateApplink);
							}
						} catch (Exception ex) {
							Log.d(TAG, "Unable to launch Google Play");
						}
					}
				});

		dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				mContext.getResources().getString(com.dalnenor.bleapi.R.string.MoreScreen_RateApp_Remind),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface _dialog, int which) {
						if (editor != null) {
							// NoThanks is left unchanged, so the dialog returns once launchCount
							// has reached useCount and the reminder period has passed.
							editor.putBoolean("RemindMeLater", true);
							editor.commit();
						}
						_dialog.dismiss();
					}
				});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				mContext.getResources().getString(com.dalnenor.bleapi.R.string.MoreScreen_RateApp_Cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface _dialog, int which) {
						if (editor != null) {
							editor.putBoolean("NoThanks", true);
							editor.putBoolean("RemindMeLater", false);
							editor.commit();
						}
						_dialog.dismiss();
					}
				});

		// show it
		dialog.show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

	}

	/**
	 * Method used to redirect the user to Play Store. User can rate selected
	 * application here.
	 * 
	 * @param link
	 *            String - Path of google play to launch selected application
	 */
	private static void startGooglePlay(String link) {
		Uri uri = Uri.parse(link);
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// When no activity can handle the link, the user sees a toast instead of a crash.
		if (!startMyActivity(myAppLinkToMarket)) {
			Toast.makeText(context, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Method validating current intent.
	 * 
	 * @param myAppLinkToMarket
	 *            Intent - Intent to launch market
	 * @return Boolean - Returns true if Intent is valid else false.
	 */
	private static boolean startMyActivity(Intent myAppLinkToMarket) {
		// startActivity expose ActivityNotFoundException
		try {
			context.startActivity(myAppLinkToMarket); // start Play Store
														// activity
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Method used to check whether internet is connected to system or not.
	 * 
	 * @return Boolean - Returns true if system is having data connection
	 */
	private static boolean haveInternet() {

		ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the result is null, which is read as offline.
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = false; // Initial Value
		if (activeNetwork != null && activeNetwork.isConnected()) {
			isConnected = true;
		}
		return isConnected;
	}
}
