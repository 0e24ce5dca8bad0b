package com.cydezo.deviceClass.bloodPressure;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.obbetia.connect.healthmanager.data.BloodPressureJobsTest;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class BloodPressureScreenTest extends MeasureTestBase {

    @Test
    public void showsTheWeeksReadingsInOverviewChartAndList() throws Exception {
        BloodPressureJobsTest.insert(at(1, 8), 128, 84, 70);
        BloodPressureJobsTest.insert(at(0, 8), 121, 79, 64);

        TabbedActivity host = openFromOverview(BLOOD_PRESSURE);
        ListView list = host.findViewById(R.id.bloodpressureList);
        idleUntil(() -> list.getAdapter().getCount() >= 3 + 2 + 1);
        screenshot(host, "bloodpressure-screen");

        assertEquals("121", ((TextView) host.findViewById(R.id.tvCurrentBPSysValue)).getText().toString());
        assertEquals(3 + 2 + 1, list.getAdapter().getCount());
    }
}
