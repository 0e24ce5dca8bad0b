package com.cydezo.deviceClass.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class SleepScreenTest extends MeasureTestBase {

    /** Taps the sleep screen's add button and enters the night of daysAgo days back, as the user does. */
    static void enterNight(TabbedActivity host, int daysAgo, int hours, int minutes, int awakeMinutes) throws Exception {
        host.findViewById(R.id.button_add).performClick();
        Intent add = shadowOf(host).getNextStartedActivityForResult().intent;
        SleepUpdateData entry = Robolectric.buildActivity(SleepUpdateData.class, add).setup().get();
        night(entry, daysAgo, hours, minutes, awakeMinutes);
        idleUntil(entry::isFinishing);
        shadowOf(host).receiveResult(add, Activity.RESULT_OK, shadowOf(entry).getResultIntent());
    }

    /** The series of the period chart (awake, light, deep sleep, target), as the chart view holds them. */
    static TimeSeries chartSeries(TabbedActivity host, int index) {
        GraphicalView chart = (GraphicalView) ((ViewGroup) host.findViewById(R.id.graphLayout)).getChildAt(0);
        return chart.getChart().getDataset().getSeriesAt(index);
    }

    static String shown(TabbedActivity host, int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    /** The target share shown in the list row at the given position (the first night is at 3), or null while none is. */
    static String targetInRow(TabbedActivity host, int position) {
        ListView list = layout(host).findViewById(R.id.sleepList);
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // while the list is laid out anew, the child at that index may still be a header row
        TextView target = row == null ? null : row.findViewById(R.id.label_target);
        return target == null ? null : target.getText().toString();
    }

    @Test
    public void showsTheNightsTheUserEnteredInOverviewChartAndListPeriodByPeriod() throws Exception {
        // the nights are measured against the account's sleep target, 8:00
        TabbedActivity host = openFromOverview(SLEEP);
        enterNight(host, 7, 7, 0, 20);
        enterNight(host, 0, 8, 15, 10);
        ListView list = host.findViewById(R.id.sleepList);
        idleUntil(() -> "103%".equals(targetInRow(host, 3)) && "8:15".equals(shown(host, R.id.tvCurrentSleepValue)));
        screenshot(host, "sleep-screen");

        // this week: the newest night against the 8:00 target, in the chart and as the only row
        assertEquals("8:15", shown(host, R.id.tvCurrentSleepValue));
        assertEquals("8:00", shown(host, R.id.tvCurrentTargetSleepValue));
        assertEquals(3 + 1 + 1, list.getAdapter().getCount());
        assertEquals(495, chartSeries(host, 2).getY(0), 0);
        assertEquals(1, chartSeries(host, 2).getItemCount());

        // the week before
        TabLayout weeks = host.findViewById(R.id.slidingTabsSleep);
        weeks.getTabAt(0).select();
        idleUntil(() -> "87%".equals(targetInRow(host, 3)));
        assertEquals("87%", targetInRow(host, 3));
        assertEquals(3 + 1 + 1, list.getAdapter().getCount());
        assertEquals(420, chartSeries(host, 2).getY(0), 0);

        // the timeline's tab of the older night shows that night; the next arrow steps back to the newest
        TabLayout nights = host.findViewById(R.id.slidingTabsSleepTimeLine);
        nights.getTabAt(0).select();
        idleUntil(() -> "7:00".equals(shown(host, R.id.tvCurrentSleepValue)));
        assertEquals("7:00", shown(host, R.id.tvCurrentSleepValue));
        assertFalse(host.findViewById(R.id.layoutSleepPrevious).isEnabled());   // the oldest night
        host.findViewById(R.id.layoutSleepNext).performClick();
        idleUntil(() -> "8:15".equals(shown(host, R.id.tvCurrentSleepValue)));
        assertEquals("8:15", shown(host, R.id.tvCurrentSleepValue));
        assertTrue(host.findViewById(R.id.layoutSleepPrevious).isEnabled());
    }

    /** The user enters a night a day from 50 days back to today, one more than a page (50) of the list or the overview; the night daysAgo back has 7:daysAgo of sleep. */
    private static TabbedActivity fiftyOneNights() throws Exception {
        TabbedActivity host = openFromOverview(SLEEP);
        for (int daysAgo = 50; daysAgo >= 0; daysAgo--) {
            enterNight(host, daysAgo, 7, daysAgo, 20);
        }
        return host;
    }

    /** Waits until the list holds that many nights (the rows after the three fixed ones) and has settled: a new period is loaded twice. */
    private static void listed(ListView list, int nights) {
        for (int settle = 0; settle < 5; settle++) {
            idleUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 3 + nights);
        }
    }

    /** The user scrolls to the end of the list and taps its "More" row. */
    private static void tapMore(TabbedActivity host, ListView list) {
        list.setSelection(list.getCount() - 1);
        layout(host);
        View more = list.findViewById(R.id.tvFooterView);
        assertTrue("no More row under the list", more != null && more.isShown());
        ((View) more.getParent()).performClick();
    }

    @Test
    public void aYearOfMoreNightsThanAPageListsThemAllEachTimeItIsShown() throws Exception {
        TabbedActivity host = fiftyOneNights();
        ListView list = host.findViewById(R.id.sleepList);
        Spinner mode = host.findViewById(R.id.spinnerSleepGraphMode);
        for (int shown = 0; shown < 2; shown++) {
            // the year lists its first 50 nights, "More" the last one; then the user looks at the week
            mode.setSelection(3);
            listed(list, 50);
            tapMore(host, list);
            listed(list, 51);
            mode.setSelection(1);
            listed(list, 7);
        }
    }

    @Test
    public void aNightFromTheOtherPhoneLeavesTheOlderNightsOfThisOneReachable() throws Exception {
        TabbedActivity host = fiftyOneNights();
        // the user's other phone uploads a night two months back; the app's background sync, every 30 s, brings it in
        cloud.state().upload(account, JsonParser.parseString("{jsonDataRecordsList: [{TableName: 'SleepMaster', RecordData: {Date: '" + at(60, 0)
                + "', TotalSleep: 360, IsDeleted: 0, IncludeInGraph: 1, Source: 'A3.0DEV9SLM1'}}]}").getAsJsonObject());
        TabLayout nights = host.findViewById(R.id.slidingTabsSleepTimeLine);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> nights.getTabCount() == 52);

        // back from the newest night to the 50th of the overview's first page, then on to the 51st
        View previous = host.findViewById(R.id.layoutSleepPrevious);
        for (int daysAgo = 1; daysAgo <= 50; daysAgo++) {
            assertTrue("no previous night " + daysAgo + " days back", previous.isEnabled());
            previous.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        idleUntil(() -> !"7:49".equals(shown(host, R.id.tvCurrentSleepValue)));
        assertEquals("7:50", shown(host, R.id.tvCurrentSleepValue));
    }
}
