package com.cydezo.deviceClass.activity.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.settings.DeviceScreensTestBase;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class ActivitySensorSettingsTest extends DeviceScreensTestBase {

    @Test
    public void theSensorTakesTheSettingsAndAlarmAndItsStepsAndNightAreShown() throws Exception {
        Device sas75 = listed("SAS75");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySensorActivitySettings.class)
                .putExtra("device", sas75).putExtra("From", 0).putExtra("deviceClass", "Activity");
        ActivitySensorActivitySettings settings = open(ActivitySensorActivitySettings.class, intent).get();
        ((EditText) settings.findViewById(R.id.etGoalSteps)).setText("8000");
        ((EditText) settings.findViewById(R.id.etStrideWalk)).setText("70");
        ((EditText) settings.findViewById(R.id.etStrideRun)).setText("95");
        ((EditText) settings.findViewById(R.id.etGoalSleep)).setText("8");
        settings.findViewById(R.id.btnNext).performClick();
        assertEquals(Arrays.asList("8000", "70", "95", "8"), column("Select GoalSteps from ASSettings where UserId = 1"
                + " union all Select StrideWalkCm from ASSettings union all Select StrideRunCm from ASSettings"
                + " union all Select GoalSleep from ASSettings"));

        // the sync screen finds the sensor: it takes the settings, then the alarm
        ActivitySensorSyncSettings sync = next(settings, ActivitySensorSyncSettings.class);
        BluetoothDevice sensor = device("SAS75", "AA:00:00:00:00:75");
        advertise(sensor, 2, 1, 6);
        BluetoothGatt gatt = accept(sensor, BluetoothLeApi.ACTIVITY_HISTORY, BluetoothLeApi.ACTIVITY_USER_SETTING);
        assertArrayEquals(bytes(0x01, 0x40, 0x1F, 70, 95, 8, 0), Arrays.copyOf(written(gatt), 7));   // then the clock
        send(gatt, BluetoothLeApi.ACTIVITY_USER_SETTING, 0x01, 0x01);
        assertArrayEquals(bytes(0x02, 0, 0, 0), written(gatt));
        send(gatt, BluetoothLeApi.ACTIVITY_USER_SETTING, 0x02, 0x01);
        TabbedActivity dashboard = next(sync, TabbedActivity.class);
        assertTrue(settings.isFinishing() && sync.isFinishing());
        assertEquals("AA:00:00:00:00:75", Constants.currentUserActivitySensorSettings.getMacAddress());

        // then it sends today's steps (1200 walked, 300 run) and last night, and ends the link
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 10);
        Calendar night = (Calendar) today.clone();
        night.add(Calendar.MINUTE, -70);
        send(gatt, BluetoothLeApi.ACTIVITY_HISTORY, record(0x01, today, 0xB0, 0x04, 0x2C, 0x01, 10, 2));
        send(gatt, BluetoothLeApi.ACTIVITY_HISTORY, record(0x02, night, 0x30, 0x05, 0x05, 0x15, 0x15, 0x05, 0x30));
        hangUp(gatt);
        idleUntil(() -> "1,500".equals(((TextView) dashboard.findViewById(R.id.tvCurrentActivityValue)).getText().toString()));

        // the night's 10-minute slots: 30 min deep, 20 min light sleep
        dashboard.onBackPressed();
        idleUntil(() -> MeasureTestBase.card(dashboard, MeasureTestBase.SLEEP) != null);
        MeasureTestBase.card(dashboard, MeasureTestBase.SLEEP).findViewById(R.id.rootLayout).performClick();
        idleUntil(() -> dashboard.findViewById(R.id.tvCurrentSleepValue) != null
                && "0:50".equals(((TextView) dashboard.findViewById(R.id.tvCurrentSleepValue)).getText().toString()));
    }
}
