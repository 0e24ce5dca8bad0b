/*
 * Checks that opening the dashboard schedules ApplicationStatusService and
 * NotificationCheckService on one-minute repeating alarms and also starts them at once. The tests
 * then run each service once while the app counts as being in the background. In the first test
 * another package's task is on top. In the second the app's own task is still listed but its
 * process is cached. In both cases the status service must broadcast background mode to the
 * dashboard, and both services must stop themselves.
 */
package com.cydezo.deviceClass.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cydezo.common.services.ApplicationStatusService;
import com.cydezo.common.services.NotificationCheckService;

import de.elmetix.healthcoach.testing.DrawerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The dashboard schedules both status services every minute; a run with the app in the background ends them. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicServicesTest extends DrawerTestBase {

    /**
     * Collects the class name of the service behind each scheduled alarm and sorts them, so the
     * comparison does not depend on scheduling order. Every alarm must repeat every 60_000 ms, one
     * minute.
     */
    private static List<String> scheduled(AlarmManager alarms) {
        List<String> services = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertEquals(60_000, alarm.getIntervalMs());
            services.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        Collections.sort(services);
        return services;
    }

    /** A run of each status service: the status one tells the dashboard the app is in the background; both stop. */
    private static void bothServicesTellTheBackgroundAndStop(Application app) {
        // startCommand(0, 1) passes flags 0 and start id 1, running one command on a freshly
        // created service.
        Service status = Robolectric.buildService(ApplicationStatusService.class).create().startCommand(0, 1).get();
        // Takes the most recent broadcast the application sent, which must be the one the status
        // service sent during its run.
        Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(TabbedActivity.APPLICATION_STATUS_ACTION, told.getAction());
        assertTrue(told.getBooleanExtra("BackgroungMode", false));
        Service notifications = Robolectric.buildService(NotificationCheckService.class).create().startCommand(0, 1).get();
        // Both services must have called stopSelf rather than staying alive.
        assertTrue(shadowOf(status).isStoppedBySelf() && shadowOf(notifications).isStoppedBySelf());
    }

    @Test
    public void dashboardSchedulesTheServicesAndABackgroundRunStopsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TabbedActivity dashboard = dashboard().get();
        AlarmManager alarms = (AlarmManager) dashboard.getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // The expected list is written in sorted order, matching the sort inside scheduled.
        assertEquals(List.of(ApplicationStatusService.class.getName(), NotificationCheckService.class.getName()), scheduled(alarms));
        List<String> started = new ArrayList<>();
        // Drains every service start the application recorded. The scheduled services must be
        // among them, so the dashboard starts them immediately as well as scheduling them.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) started.add(intent.getComponent().getClassName());
        assertTrue(started.containsAll(scheduled(alarms)));

        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        // A task whose top activity is in another package is the only running task, so the app is
        // not in front.
        other.topActivity = new ComponentName("org.example.other", "org.example.other.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(other));
        bothServicesTellTheBackgroundAndStop(app);
    }

    @Test
    public void leavingTheAppToTheHomeScreenStopsTheServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TabbedActivity dashboard = dashboard().get();
        dashboard().pause().stop();
        // the platform lists only the app's own task, still in recents, while its process is no longer in front
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.topActivity = dashboard.getComponentName();
        // The app's own task is still the only task listed, so the background verdict here has to
        // come from the process importance set below.
        shadowOf(activityManager).setTasks(List.of(own));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        // IMPORTANCE_CACHED marks the app's process as no longer in the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activityManager).setProcesses(List.of(process));

        bothServicesTellTheBackgroundAndStop(app);
    }
}
