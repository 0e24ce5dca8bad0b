/*
 * Checks the sleep timeline screen with nights that come from a paired sensor instead of manual
 * entry. Before each test the sensor is paired from the dashboard, two nights of history are sent
 * over its GATT link and the link is ended. The setup waits until both nights are stored, keeps
 * their ids in date order, and returns the user to the overview. The tests open the timeline from
 * the sleep screen's row, from the older sleep list and across a rotation. They check which night
 * is shown, the step arrows and the time for each sleep level. After each test the connection and
 * scanning are stopped.
 */
package com.cydezo.healthcoach.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.activity.ActivityFragmentNew;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.OverviewScreenNew;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.dalnenor.bleapi.BluetoothLeApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class SleepTimeLineTest extends MeasureTestBase {

    /**
     * The dashboard the pairing ran on; every test works on this activity.
     */
    private TabbedActivity host;
    /**
     * The ids of the two stored nights, set in the setup in date order.
     */
    private int older, newest;

    /**
     * The user pairs the SAS75 sensor from My devices, which then sends the two nights it
     * recorded, in 10-minute slots of sleep levels, and ends the link.
     */
    @Before
    public void recordedNights() throws Exception {
        Sas75 sas75 = pairSas75(dashboard().get());
        BluetoothGatt gatt = sas75.gatt;
        host = sas75.dashboard;

        // The first night starts at 22:00 two days ago and the second at the same time a day
        // later, so the two records differ only in date.
        Calendar night = Calendar.getInstance();
        night.add(Calendar.DATE, -2);
        night.set(Calendar.HOUR_OF_DAY, 22);
        night.set(Calendar.MINUTE, 0);
        send(gatt, BluetoothLeApi.ACTIVITY_HISTORY, record(0x02, night, 0x30, 0x05, 0x05, 0x15, 0x30));
        night.add(Calendar.DATE, 1);
        send(gatt, BluetoothLeApi.ACTIVITY_HISTORY, record(0x02, night, 0x30, 0x05, 0x15, 0x15, 0x05, 0x05, 0x30));
        hangUp(gatt);
        // The nights are stored after the link ends, so the setup waits for exactly two night
        // rows.
        idleUntil(() -> column("Select SleepMasterId from SleepMaster").size() == 2);
        // Ordering by date puts the older night first.
        List<String> nights = column("Select SleepMasterId from SleepMaster order by Date");
        older = Integer.parseInt(nights.get(0));
        newest = Integer.parseInt(nights.get(1));
        // the pairing ended on the activity screen; the user goes back to the overview
        idleUntil(() -> host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActivityFragmentNew);
        host.onBackPressed();
        idleUntil(() -> host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OverviewScreenNew);
    }

    @After
    public void sensorGone() throws Exception {
        // Ends the connection and the scan on the BleApi instance so none is left running into the
        // next test.
        BleApi.getInstance(RuntimeEnvironment.getApplication()).forceDisconnect();
        BleApi.getInstance(RuntimeEnvironment.getApplication()).stopScanning();
    }

    private static SleepTimeLine open(Intent intent) throws Exception {
        SleepTimeLine screen = Robolectric.buildActivity(SleepTimeLine.class, intent).setup().get();
        // the night's date shows once its sleep levels are loaded
        idleUntil(() -> ((TextView) screen.findViewById(R.id.tvDate)).getText().length() > 0);
        return screen;
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The sleep the older sleep list's row at the given position shows. */
    private static String hours(ListView list, int position) {
        // The position becomes a child index by subtracting the first visible position, since
        // children cover only visible rows.
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.label_hours)).getText().toString();
    }

    /** The timeline's times by their names: Sleep, then each level's name, "Time" and its time. */
    private static void showsTimes(SleepTimeLine screen, String sleep, String awake, String light, String deep) {
        assertEquals(sleep, shown(screen, R.id.tvTotalTime));
        // The level's name, its "Time" word and its time are joined with spaces, so "Awake Time
        // 00:20" needs all three views to read right.
        assertEquals("Awake Time " + awake, shown(screen, R.id.tvAwakeSleepTime) + " " + shown(screen, R.id.tvAwakeSleepHourMin) + " " + shown(screen, R.id.tvAwakeSleepTimeValue));
        assertEquals("Light sleep Time " + light, shown(screen, R.id.tvLightSleepTime) + " " + shown(screen, R.id.tvLightSleepHourMin) + " " + shown(screen, R.id.tvLightSleepTimeValue));
        assertEquals("Deep sleep Time " + deep, shown(screen, R.id.tvDeepSleepTime) + " " + shown(screen, R.id.tvDeepSleepHourMin) + " " + shown(screen, R.id.tvDeepSleepTimeValue));
    }

    @Test
    public void aSleepRowsTimelineShowsItsNightAndLetsTheUserStepToTheOlderOne() throws Exception {
        openFromOverview(host, SLEEP);
        ListView list = host.findViewById(R.id.sleepList);
        // the newest night heads this week's rows (the older one may be in the week before)
        idleUntil(() -> list.getAdapter().getCount() >= 3 + 1 + 1);
        layout(host);
        list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.image_button_timeline).performClick();
        Intent timeline = started(host);
        // The timeline button starts the timeline with the row's night id, which must be the
        // newest night.
        assertEquals(newest, timeline.getIntExtra("id", 0));

        // the sleep screen shows the newest night: 3 deep, 2 light and 2 awake ten-minute slots
        assertEquals("0:50 0:30 0:20 0:20", shown(host, R.id.tvCurrentSleepValue) + " " + shown(host, R.id.tvCurrentDeepSleepTime)
                + " " + shown(host, R.id.tvCurrentLightSleepTime) + " " + shown(host, R.id.tvCurrentAwakeTime));

        // The total counts deep and light sleep only: 30 + 20 = 50 minutes, with the 20 awake
        // minutes outside it.
        SleepTimeLine screen = open(timeline);
        // The no-data text stays hidden because the night has sleep levels.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tvNoData).getVisibility());
        // The newest night has an older one before it and none after, so previous is enabled and
        // next is disabled.
        assertTrue(screen.findViewById(R.id.imgRotationIndicatorPrevious).isEnabled());
        assertFalse(screen.findViewById(R.id.imgRotationIndicatorNext).isEnabled());
        // its timeline shows the same times
        showsTimes(screen, "00:50", "00:20", "00:20", "00:30");
        // the older night: 2 deep, 1 light and 2 awake slots
        screen.findViewById(R.id.imgRotationIndicatorPrevious).performClick();
        // The previous arrow steps to the older night: 20 deep plus 10 light minutes give its
        // 00:30 total, and its 20 awake minutes stay outside it.
        showsTimes(screen, "00:30", "00:20", "00:10", "00:20");
    }

    @Test
    public void theOlderSleepListsTimelineButtonOpensTheTimelineOfItsRowsNight() throws Exception {
        // commitNow runs the replacement at once, so the list view can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, new SleepDataListFragment()).commitNow();
        ListView list = host.findViewById(R.id.lvDatalistSleep);
        // The older list has one row per stored night, newest first, which puts the older night at
        // position 1.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        layout(host);
        list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.image_button_timeline).performClick();
        Intent timeline = started(host);
        assertEquals(older, timeline.getIntExtra("id", 0));

        // the older night: nothing before it, the newest after it; its sleep as its row shows it
        SleepTimeLine screen = open(timeline);
        // The older night comes first, so previous is disabled and next is enabled.
        assertFalse(screen.findViewById(R.id.imgRotationIndicatorPrevious).isEnabled());
        assertTrue(screen.findViewById(R.id.imgRotationIndicatorNext).isEnabled());
        // The row and the timeline must show the same 00:30 total for the older night.
        assertEquals("00:30", hours(list, 1));
        showsTimes(screen, "00:30", "00:20", "00:10", "00:20");

        // back on the list, the newest row's timeline: a second opening, with its row names and times
        screen.finish();
        // With the first visible position at 0, the index is 0, the newest row.
        list.getChildAt(-list.getFirstVisiblePosition()).findViewById(R.id.image_button_timeline).performClick();
        screen = open(started(host));
        // Row 0 shows the newest night's 50 minutes.
        assertEquals("00:50", hours(list, 0));
        showsTimes(screen, "00:50", "00:20", "00:20", "00:30");
    }

    @Test
    public void turningThePhoneKeepsOneTimeline() throws Exception {
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, new SleepDataListFragment()).commitNow();
        ListView list = host.findViewById(R.id.lvDatalistSleep);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        layout(host);
        // Position 0 is the newest night.
        list.getChildAt(-list.getFirstVisiblePosition()).findViewById(R.id.image_button_timeline).performClick();
        org.robolectric.android.controller.ActivityController<SleepTimeLine> timeline =
                Robolectric.buildActivity(SleepTimeLine.class, started(host)).setup();
        idleUntil(() -> shown(timeline.get(), R.id.tvDate).length() > 0);

        // Adding the land qualifier and pushing the configuration change recreates the activity,
        // as turning the phone does.
        RuntimeEnvironment.setQualifiers("+land");
        timeline.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // After the change, get returns the recreated activity, which the rest of the test
        // inspects.
        SleepTimeLine turned = timeline.get();
        idleUntil(() -> shown(turned, R.id.tvDate).length() > 0);
        // Counts the timeline fragments in the recreated activity; a restored fragment plus a
        // newly added one would make two.
        int timelines = 0;
        for (androidx.fragment.app.Fragment shown : turned.getSupportFragmentManager().getFragments()) {
            if (shown instanceof SleepTimeLineFragment) timelines++;
        }
        assertEquals(1, timelines);
        // The recreated screen still shows the newest night's times.
        showsTimes(turned, "00:50", "00:20", "00:20", "00:30");
    }
}
