package com.cydezo.common.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cydezo.deviceClass.dashboard.TabbedActivity;

import java.util.List;

public class ApplicationStatusService extends Service {

	private static final String TAG = ApplicationStatusService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "OnStartCommand");
		boolean isAppInForeground = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		// Only the single most recent task is requested; if it has this app's activity on top, the
		// app counts as foreground only when its process is in the foreground.
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);

		if (!runningTaskInfo.isEmpty()) {
			for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfo) {
				ComponentName componentInfo = taskInfo.topActivity;
				Log.d(TAG, "Package Name-> " + componentInfo.getPackageName() + " == Get Package Name-> " + getPackageName());
				if (componentInfo.getPackageName().equals(getPackageName())) {
					isAppInForeground = NotificationCheckService.isProcessInForeground(activityManager);
					break;
				}
			}

			// When the app is not in the foreground, observers receive BackgroungMode=true and the
			// repeating alarm for this service is cancelled before it stops itself.
			if (!isAppInForeground) {
				Intent activityMode = new Intent(TabbedActivity.APPLICATION_STATUS_ACTION);
				activityMode.putExtra("BackgroungMode", true);
				sendBroadcast(activityMode);

				Intent myIntent = new Intent(getBaseContext(), ApplicationStatusService.class);
				// The intent and request code 0 must match the ones used to schedule the alarm, or
				// the cancel finds no matching alarm.
				PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
				AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);

				stopSelf();

				return START_NOT_STICKY;
			} else {
				Intent activityMode = new Intent(TabbedActivity.APPLICATION_STATUS_ACTION);
				activityMode.putExtra("BackgroungMode", false);
				sendBroadcast(activityMode);
				return START_NOT_STICKY;
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

	}
}
