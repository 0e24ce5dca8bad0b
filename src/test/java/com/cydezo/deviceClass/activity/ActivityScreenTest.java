package com.cydezo.deviceClass.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class ActivityScreenTest extends MeasureTestBase {

    /** A day's steps as the manual entry stores them: the day at 00:00:00, its totals in a parent row. */
    static void walk(int daysAgo, int steps) {
        ActivitySensorDataHelper helper = new ActivitySensorDataHelper(RuntimeEnvironment.getApplication());
        String day = at(daysAgo, 0);
        ASMeasurementDetail detail = new ASMeasurementDetail();
        detail.setUserId(1);
        detail.setMeasurementDate(day);
        detail.setMeasurementTime(day);
        detail.setStepWalked(steps);
        detail.setIncludeInGraph(true);
        detail.setIsAddedManually(true);
        helper.insertASMeasurementDetailManually(detail, false);
    }

    @Test
    public void showsTheWeeksStepsInOverviewChartAndList() throws Exception {
        walk(1, 6200);
        walk(0, 8400);

        TabbedActivity host = openFromOverview(ACTIVITY);
        ListView list = host.findViewById(R.id.activityList);
        idleUntil(() -> list.getAdapter().getCount() >= 3 + 2 + 1);
        screenshot(host, "activity-screen");

        assertEquals(3 + 2 + 1, list.getAdapter().getCount());
        assertEquals("8,400", ((TextView) host.findViewById(R.id.tvCurrentActivityValue)).getText().toString());
    }
}
