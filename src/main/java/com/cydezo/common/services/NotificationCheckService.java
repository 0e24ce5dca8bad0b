/*
 * A started service that checks whether this app is in the foreground and, if it is not, clears
 * notification 10000, cancels the alarm that would start this service again, and stops itself.
 * onStartCommand looks for this package as the top activity of one of up to 100 running tasks,
 * then asks isProcessInForeground, which ApplicationStatusService also calls. When the task list
 * is empty nothing is cancelled. Every path returns START_NOT_STICKY, so the system does not
 * recreate the service after killing it.
 */
package com.cydezo.common.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import java.util.List;

public class NotificationCheckService extends Service {
    private static final String TAG = NotificationCheckService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "OnStartCommand");
        boolean isAppInForeground = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Up to 100 tasks are scanned; if one of them has this app's activity on top, the app
        // counts as foreground only when its process is in the foreground.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(100);

        if (!runningTaskInfo.isEmpty()) {
            for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfo) {
                ComponentName componentInfo = taskInfo.topActivity;
                Log.d(TAG, "Package Name-> " + componentInfo.getPackageName() + " == Get Package Name-> " + getPackageName());
                if (componentInfo.getPackageName().equals(getPackageName())) {
                    isAppInForeground = isProcessInForeground(activityManager);
                    break;
                }
            }

            // Notification id 10000 is cleared and the self-scheduling alarm cancelled only when
            // the app is not judged to be in the foreground.
            if (!isAppInForeground) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(10000);

                Intent myIntent = new Intent(getBaseContext(), NotificationCheckService.class);
                // AlarmManager.cancel removes alarms whose PendingIntent matches this one, so the
                // same target component and request code 0 are needed for the cancel to find the
                // scheduled alarm.
                PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), 0, myIntent, PendingIntent.FLAG_IMMUTABLE);

                AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Finds this process by pid among the running app processes; the app counts as foreground only
     * when its importance is exactly IMPORTANCE_FOREGROUND, and a null list or a missing pid gives
     * false.
     */
    static boolean isProcessInForeground(ActivityManager activityManager) {
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

    }
}
