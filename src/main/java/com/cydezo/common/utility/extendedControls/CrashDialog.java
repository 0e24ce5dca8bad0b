/*
 * Handles a crash in two halves. First, an error is packed with the app name, device details and
 * process id into an Intent that starts this Activity in a new task. The crashing process is then
 * killed and exited. Once started, the Activity shows a non-cancelable custom dialog whose cancel
 * button closes it and finishes the Activity. Separately, addDetails reads the throwable and
 * device text back from such an Intent and appends them to crash_report.txt in the app's external
 * files directory.
 */
package com.cydezo.common.utility.extendedControls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.helperclasses.Constants;

import de.elmetix.healthcoach.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrashDialog extends Activity {

	private static final String TAG = CrashDialog.class.getSimpleName();
	private static final Logger log = LoggerFactory.getLogger(CrashDialog.class);
	/**
	 * Held in a field so the cancel button's listener can dismiss the same dialog it belongs to.
	 */
	private Dialog alertDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			alertDialog = new Dialog(this, R.style.CustomDialog);

			alertDialog.setContentView(R.layout.alert_dialog_layout);

			// Sized after setContentView so the dialog window wraps its layout rather than keeping
			// the style's default size.
			alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// Back press and outside taps do not close it, so the cancel button below is the only
			// way to close it.
			alertDialog.setCancelable(false);

			Button cancelButton = alertDialog.findViewById(R.id.buttonCancel);

			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					// Finishing as well as dismissing means no empty Activity is left behind once
					// the dialog is gone.
					finish();
				}
			});

			alertDialog.show();
		} catch (Exception e) {
			Log.e(TAG, "onCreate - error:" + Log.getStackTraceString(e));
		}
	}

	/**
	 * Get intent with crash report file as extra
	 * 
	 * @param applicationName
	 *            Application's name
	 * @param deviceInformation
	 *            Device information
	 * @param throwable
	 *            error
	 * 
	 * @return Intent with extra
	 */
	public static Intent getIntentExtraForCrashReportFile(Intent intent, String applicationName,
			String deviceInformation, Throwable throwable) {
		// Delegates to the five-argument overload with a null thread.
		return getIntentExtraForCrashReportFile(intent, applicationName, deviceInformation, null, throwable);
	}

	/**
	 * Get intent with crash report file as extra
	 * 
	 * @param applicationName
	 *            Application's name
	 * @param deviceInformation
	 *            Device information
	 * @param thread
	 *            Thread in which crash occurs
	 * @param throwable
	 *            error
	 * 
	 * @return Intent with extra
	 */
	public static Intent getIntentExtraForCrashReportFile(Intent intent, String applicationName,
			String deviceInformation, Thread thread, Throwable throwable) {
		// A null intent is replaced with a bare Intent, which then carries the extras but targets
		// no component.
		if (intent == null) {
			intent = new Intent();
		}
		intent.putExtra("applicationName", applicationName);
		// Stored as a Serializable extra under the key that addDetails reads back.
		intent.putExtra("throwable", throwable);
		intent.putExtra("deviceInfo", deviceInformation);
		// Records the crashing process id so openCrashDialog can kill that process after starting
		// this Activity.
		intent.putExtra("pid", android.os.Process.myPid());

		return intent;
	}

	public static File addDetails(Context context, Intent intent) {

		try {

			// getExternalFilesDir may return null when external storage is unavailable; the
			// resulting exception is caught below and the method returns null.
			File f = new File(context.getExternalFilesDir(null).getAbsolutePath() + File.separator);
			if (!f.exists() || !f.isDirectory()) {
				f.mkdirs();
			}

			File f2 = new File(f, "crash_report.txt");

			if (!f2.exists()) {
				f2.createNewFile();
			}

			// The FileWriter opens in append mode, so each call adds to the end of the same file
			// and earlier reports are kept.
			PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(f2, true)));

			Throwable throwable;
			// API 33 added the typed getSerializableExtra; older releases need the untyped call
			// and a cast.
			if (Build.VERSION.SDK_INT >= 33) {
				throwable = intent.getSerializableExtra("throwable", Throwable.class);
			} else {
				throwable = (Throwable) intent.getSerializableExtra("throwable");
			}

			if (throwable != null) {
				Log.e(TAG, "addDetails - crashFound:" + Log.getStackTraceString(throwable));
				throwable.printStackTrace(printWriter);
			}

			String deviceInfo = intent.getStringExtra("deviceInfo");

			// The device section is written only for non-empty text, so a null or empty deviceInfo
			// leaves just the stack trace, if any.
			if (!TextUtils.isEmpty(deviceInfo)) {
				printWriter.println();
				printWriter.println();
				printWriter.println("=====================Device Information===============");
				printWriter.println();
				printWriter.print(deviceInfo);
				printWriter.println();
				printWriter.println("======================================================");
			}

			// Closing flushes the BufferedWriter; the written text is only guaranteed to reach the
			// file at this point.
			printWriter.close();

			return f2;

		} catch (IOException e) {
			log.error(TAG + "CrashDialog:- Error in addDetails" + e);
		} catch (Exception e) {
			log.error(TAG + "CrashDialog:- Error in addDetails" + e);
		}

		// A null result means the report file could not be opened or written.
		return null;
	}

	public static String getDeviceInfo(Context context) {

		StringBuilder deviceInfo = new StringBuilder();

		// If any lookup in the chain throws, the lines appended so far stay in the builder and are
		// returned as a partial report.
		try {
			Date currentDate = new Date();

			// App Culture turns the locale's underscore form into a hyphen form, e.g. de_DE
			// becomes de-DE.
			deviceInfo.append("Phone Model: ").append(android.os.Build.MODEL).append('\n')
			.append("Android Version: ").append(android.os.Build.VERSION.RELEASE).append('\n')
			.append("Application Version: ").append(Utilities.getCurrentApplicationVersion(context)).append('\n')
			.append("Date: ")
			.append(Constants.FORMATTER_HELPER.getDfdmySlash().format(currentDate))
			.append('\n')
			.append("Time: ")
			.append(Constants.FORMATTER_HELPER.getTfhMMa().format(currentDate))
			.append('\n')
			.append("App Culture: ")
			.append(Constants.FORMATTER_HELPER.getCentralLocale().toString().replace("_", "-"))
			.append('\n')
			.append("Device Culture: ").append(Utilities.getDefaultLocale()).append('\n')
			.append("Wi-fi: ").append(Utilities.haveWifi(context)).append('\n')
			.append("Mobile Data: ").append(Utilities.haveMobileDataConnection(context)).append('\n')
			.append("Manufacturer: ").append(android.os.Build.MANUFACTURER).append('\n')
			.append("User: ").append(android.os.Build.USER).append('\n')
			.append("Board: ").append(android.os.Build.BOARD).append('\n')
			.append("Brand: ").append(android.os.Build.BRAND).append('\n')
			.append("Device: ").append(android.os.Build.DEVICE).append('\n')
			.append("Host: ").append(android.os.Build.HOST).append('\n')
			.append("Build Number: ").append(android.os.Build.ID).append('\n')
			.append("Product: ").append(android.os.Build.PRODUCT).append('\n');

		} catch (Exception e) {
			Log.e(TAG, "getDeviceInfo - error:" + Log.getStackTraceString(e));
		}

		return deviceInfo.toString();
	}

	/**
	 * Builds an Intent aimed at this Activity with the app name, device info and throwable, then
	 * hands it to the overload that starts it and ends the process.
	 */
	public static void openCrashDialog(Context context, Thread thread, Throwable throwable) {
		try {
			CrashDialog.openCrashDialog(
					context,
					CrashDialog.getIntentExtraForCrashReportFile(
							new Intent(context, CrashDialog.class),
							context.getResources().getString(com.dalnenor.bleapi.R.string.app_name),
							getDeviceInfo(context),
							thread,
							throwable));
		} catch (Exception e) {
			Log.e(TAG, "openCrashDialog - error:" + Log.getStackTraceString(throwable));
		}
	}

	public static void openCrashDialog(Context context, Intent intent) {
		try {

			// startActivity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. setFlags
			// also replaces any flags the intent already had.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			// Kills the pid stored in the Intent, falling back to the current pid when the extra
			// is absent.
			android.os.Process.killProcess(intent.hasExtra("pid") ?
					intent.getIntExtra("pid", android.os.Process.myPid())
					: android.os.Process.myPid());
			// Exits with status 10 in case the process is still running after killProcess.
			System.exit(10);

		} catch (Exception e) {
			Log.e(TAG, "openCrashDialog - error:" + Log.getStackTraceString(e));
		}
	}
}
