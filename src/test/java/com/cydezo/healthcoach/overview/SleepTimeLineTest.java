package com.cydezo.healthcoach.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

@RunWith(RobolectricTestRunner.class)
public class SleepTimeLineTest extends DrawerTestBase {

    @Test
    public void timelineShowsTheChosenNightAndLetsTheUserStepToTheOlderOne() throws Exception {
        insert("SleepMaster", "UserId", 1, "Date", "2024-05-09 23:00:00", "TotalSleep", 420, "DeepSleep", 120, "LightSleep", 280, "Awake", 20);
        long newest = insert("SleepMaster", "UserId", 1, "Date", "2024-05-10 23:00:00", "TotalSleep", 450, "DeepSleep", 150, "LightSleep", 270, "Awake", 30);

        for (int minute = 0; minute < 90; minute += 30) {
            insert("SleepDetails", "UserId", 1, "SleepMasterId", (int) newest, "Datetime",
                    String.format("2024-05-11 %02d:%02d:00", minute / 60, minute % 60),
                    "SleepMode", 1 + minute / 30);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SleepTimeLine.class).putExtra("id", (int) newest);
        SleepTimeLine screen = Robolectric.buildActivity(SleepTimeLine.class, intent).setup().get();
        idleUntil(() -> !screen.findViewById(R.id.imgRotationIndicatorNext).isEnabled());

        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tvNoData).getVisibility());
        assertTrue(screen.findViewById(R.id.imgRotationIndicatorPrevious).isEnabled());
        assertFalse(screen.findViewById(R.id.imgRotationIndicatorNext).isEnabled());
    }
}
