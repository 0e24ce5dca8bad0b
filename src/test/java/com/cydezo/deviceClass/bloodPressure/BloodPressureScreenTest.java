package com.cydezo.deviceClass.bloodPressure;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;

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
public class BloodPressureScreenTest extends MeasureTestBase {

    static void measure(String time, int sys, int dia, int pulse) {
        ContentValues v = new ContentValues();
        v.put("UserId", 1);
        v.put("MeasurementDate", time.substring(0, 10));
        v.put("MeasurementTime", time);
        v.put("Systolic", sys);
        v.put("Diastolic", dia);
        v.put("Pulse", pulse);
        v.put("MAD", dia + (sys - dia) / 3);
        v.put("IncludeInGraph", true);
        v.put("IsAddedManually", true);
        v.put("IsDeleted", false);
        v.put("DeviceClassDurationSettingId", 0);
        v.put("Source", "AN030DEVMEA" + time);
        BlutDruckDataHelper helper = new BlutDruckDataHelper(RuntimeEnvironment.getApplication());
        helper.manageHistory(helper.insertBlutDruckMeasurementRecord(v));
        helper.reCalculateAverages(1);
    }

    @Test
    public void showsTheWeeksReadingsInOverviewChartAndList() throws Exception {
        measure(at(1, 8), 128, 84, 70);
        measure(at(0, 8), 121, 79, 64);

        TabbedActivity host = openFromOverview(BLOOD_PRESSURE);
        ListView list = host.findViewById(R.id.bloodpressureList);
        idleUntil(() -> list.getAdapter().getCount() >= 3 + 2 + 1);
        screenshot(host, "bloodpressure-screen");

        assertEquals("121", ((TextView) host.findViewById(R.id.tvCurrentBPSysValue)).getText().toString());
        assertEquals(3 + 2 + 1, list.getAdapter().getCount());
    }
}
