/*
 * Prompts the user to rate the app once the launch count and network conditions allow, and
 * remembers their choice. rateApplication runs on each launch: it counts launches, records the
 * first launch time, loads the thresholds and store link from the rate-app configuration, and may
 * call showRateDialog. The dialog's buttons write the "NoThanks" and "RemindMeLater" flags through
 * the same preferences editor; the "Ok" button opens the link through startGooglePlay and
 * startMyActivity. The static context and link are set by rateApplication, so the other methods
 * depend on it having run first.
 */
package com.cydezo.util;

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

public class AppRater
{
	//region private static members

	private static final String TAG = "AppRater";
	/**
	 * Assigned on each call to rateApplication that is not opted out; haveInternet,
	 * startGooglePlay and startMyActivity all read it.
	 */
	private static Context context;
	/**
	 * Reloaded from configuration on each call; the "Ok" button handler reads it later, when the
	 * user taps.
	 */
	private static String rateApplink = "";
	private static CommonDataHelper commonDataHelper = null;
	//endregion

	//region static methods
	
	/**
	 * Checks how many times the user launch the application and save the same into device using shared preference
	 * @param context
	 */
	public static void rateApplication(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
		Log.d(TAG, "Launch AppRater : " + prefs.getBoolean("NoThanks", false));
		// Set by the "Ok" and "Cancel" buttons; once true, launches are no longer counted and the
		// dialog never appears again.
		if(prefs.getBoolean("NoThanks", false))
			return;

		AppRater.context = context;
		final SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		final long launchCount = prefs.getLong("LaunchCount", 0) + 1;
		editor.putLong("LaunchCount", launchCount);

		// Get date of first launch
		Long dateFirstLaunch = prefs.getLong("FirstLaunchDate", 0);
		// A stored 0 means no first launch was recorded, so the first call saves the current time
		// and later calls keep that value.
		if (dateFirstLaunch == 0)
		{
			dateFirstLaunch = System.currentTimeMillis();
			editor.putLong("FirstLaunchDate", dateFirstLaunch);
		}

		commonDataHelper = new CommonDataHelper(context);

		// Days to wait before showing the dialog again after "remind me later"
		final int reminderDays = Integer.parseInt(commonDataHelper.getRateAppValue("RateAppConfig", "ReminderDay"));

		// Number of launches before the dialog is shown
		final int usesCount = Integer.parseInt(commonDataHelper.getRateAppValue("RateAppConfig", "UseCount"));

		rateApplink = commonDataHelper.getRateAppValue("RateAppConfig", "AndroidRateAppLink");
		
		// With UseCount 5, the dialog first appears on the fifth launch and then on every later
		// launch until a button sets a flag.
		if (launchCount >= usesCount)
		{
			if(haveInternet())
			{
				// After "remind me later", the waiting period is measured from the first launch
				// date, not from the moment the button was pressed.
				if(prefs.getBoolean("RemindMeLater", false))
				{
					// The 24L makes the product long: 3 days gives 259,200,000 ms, and 30 days
					// gives 2,592,000,000 ms, which would overflow an int.
					if(System.currentTimeMillis() >= dateFirstLaunch + reminderDays * 24L * 60 * 60 * 1000)
					{
						showRateDialog(context, editor);
					}
				}
				else
				{
					showRateDialog(context, editor);
				}
			}
		}

		Log.d(TAG, "Launch Count : " + launchCount);

		// The dialog does not block, so this commit runs before the user taps; each button handler
		// commits again through the same editor.
		editor.commit();
	}

	/**
	 * This method is called from two places
	 * 1: When user launched the application the configured number of times or more.
	 * 2: When user selected the remind me later option and opens the application after the configured days
	 */
	private static void showRateDialog(final Context context, final SharedPreferences.Editor rateEditor)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.Alert_Header));

		builder.setMessage(Html.fromHtml(context.getResources().getString(R.string.MoreScreen_RateApp_Message)));
		// With cancelling disabled, the back key cannot close the dialog, so one of the three
		// buttons decides the outcome.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.MoreScreen_RateApp_Ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				if (rateEditor != null)
				{
					rateEditor.putBoolean("NoThanks", true);
					rateEditor.putBoolean("RemindMeLater", false);
					rateEditor.commit();
				}
				dialog.dismiss();
				try
				{
					Log.d(TAG, "App Link : " + rateApplink);

					// With a null or empty link the flags are still saved, but no store page
					// opens.
					if (rateApplink != null && rateApplink.length() > 0)
						startGooglePlay(rateApplink);
				}
				catch (Exception ex)
				{
					Log.d(TAG, "Unable to launch Google Play");
				}
			}
		});

		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getResources().getString(R.string.MoreScreen_RateApp_Remind), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				if (rateEditor != null)
				{
					// "NoThanks" stays false, so the dialog returns once the reminder period has
					// passed.
					rateEditor.putBoolean("RemindMeLater", true);
					rateEditor.commit();
				}
				dialog.dismiss();
			}
		});

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.MoreScreen_RateApp_Cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				if (rateEditor != null)
				{
					rateEditor.putBoolean("NoThanks", true);
					rateEditor.putBoolean("RemindMeLater", false);
					rateEditor.commit();
				}
				dialog.dismiss();
			}
		});
		dialog.show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
			}
		});
	}

	/**
	 * Launch the Google Play to rate my application.
	 */
	private static void startGooglePlay(String link)
	{
		Uri uri = Uri.parse(link);

		Intent googleMarketIntent = new Intent(Intent.ACTION_VIEW);
		googleMarketIntent.setData(uri);
		// If no installed app can handle the link, a short toast appears instead.
		if(!startMyActivity(googleMarketIntent))
		{
			Toast.makeText(context, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean startMyActivity(Intent intent)
	{
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException anfe)
		{
			return false;
		}
	}

	private static boolean haveInternet()
	{

		// Relies on the static context, so it must only run after rateApplication has assigned it.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	//endregion
	
}
