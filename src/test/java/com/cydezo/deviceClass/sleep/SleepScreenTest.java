package com.cydezo.deviceClass.sleep;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class SleepScreenTest extends MeasureTestBase {

    static void night(int daysAgo, int deep, int light, int awake) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        SleepMeasurements s = new SleepMeasurements();
        s.setUserId(1);
        s.setDate(new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US).format(day.getTime()));
        s.setDeepSleep(deep);
        s.setLightSleep(light);
        s.setAwake(awake);
        s.setTotalSleep(deep + light);
        s.setGoalSleep(480);
        s.setIncludeInGraph(true);
        s.setSource("AN030DEVSLM" + daysAgo);
        new SleepDataHelper(RuntimeEnvironment.getApplication()).insertSleepMeasurement(s);
    }

    @Test
    public void showsTheWeeksNightsInOverviewChartAndList() throws Exception {
        night(1, 120, 300, 30);
        night(0, 100, 320, 20);
        Constants.currentUserActivitySensorSettings.setGoalSleep(480);

        TabbedActivity host = openFromOverview(SLEEP);
        SleepFragmentNew screen = (SleepFragmentNew) host.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = host.findViewById(R.id.sleepList);
        idleUntil(() -> list.getAdapter().getCount() >= 1 + 3 + 2);
        screenshot(host, "sleep-screen");

        assertEquals("7:00", ((TextView) host.findViewById(R.id.tvCurrentSleepValue)).getText().toString());
        assertEquals(3 + 2 + 1, list.getAdapter().getCount());
        assertEquals(3, screen.graphDataArr.size());
    }
}
