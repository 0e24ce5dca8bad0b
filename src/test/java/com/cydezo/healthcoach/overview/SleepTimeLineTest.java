package com.cydezo.healthcoach.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class SleepTimeLineTest extends MeasureTestBase {

    private int older, newest;

    /** Two nights a sleep sensor recorded, the newest with its sleep levels every half hour. */
    @Before
    public void recordedNights() {
        String[] days = {at(1, 0), at(0, 0)};
        older = (int) insert("SleepMaster", "UserId", 1, "Date", days[0], "TotalSleep", 420, "DeepSleep", 120, "LightSleep", 280, "Awake", 20, "GoalSleep", 480);
        newest = (int) insert("SleepMaster", "UserId", 1, "Date", days[1], "TotalSleep", 450, "DeepSleep", 150, "LightSleep", 270, "Awake", 30, "GoalSleep", 480);
        for (int minute = 0; minute < 90; minute += 30) {
            insert("SleepDetails", "UserId", 1, "SleepMasterId", newest, "Datetime",
                    at(0, 0).substring(0, 11) + String.format("%02d:%02d:00", minute / 60, minute % 60),
                    "SleepMode", 1 + minute / 30);
        }
    }

    private static SleepTimeLine open(Intent intent) throws Exception {
        SleepTimeLine screen = Robolectric.buildActivity(SleepTimeLine.class, intent).setup().get();
        // the night's date shows once its sleep levels are loaded
        idleUntil(() -> ((TextView) screen.findViewById(R.id.tvDate)).getText().length() > 0);
        return screen;
    }

    @Test
    public void aSleepRowsTimelineShowsItsNightAndLetsTheUserStepToTheOlderOne() throws Exception {
        TabbedActivity host = openFromOverview(SLEEP);
        ListView list = host.findViewById(R.id.sleepList);
        // the newest night heads this week's rows (the older one may be in the week before)
        idleUntil(() -> list.getAdapter().getCount() >= 3 + 1 + 1);
        layout(host);
        list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.image_button_timeline).performClick();
        Intent timeline = started(host);
        assertEquals(newest, timeline.getIntExtra("id", 0));

        SleepTimeLine screen = open(timeline);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tvNoData).getVisibility());
        assertTrue(screen.findViewById(R.id.imgRotationIndicatorPrevious).isEnabled());
        assertFalse(screen.findViewById(R.id.imgRotationIndicatorNext).isEnabled());
    }

    @Test
    public void theOlderSleepListsTimelineButtonOpensTheTimelineOfItsRowsNight() throws Exception {
        TabbedActivity host = dashboard().get();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, new SleepDataListFragment()).commitNow();
        ListView list = host.findViewById(R.id.lvDatalistSleep);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        layout(host);
        list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.image_button_timeline).performClick();
        Intent timeline = started(host);
        assertEquals(older, timeline.getIntExtra("id", 0));

        // the older night: nothing before it, the newest after it
        SleepTimeLine screen = open(timeline);
        assertFalse(screen.findViewById(R.id.imgRotationIndicatorPrevious).isEnabled());
        assertTrue(screen.findViewById(R.id.imgRotationIndicatorNext).isEnabled());
    }
}
