/*
 * Robolectric tests of pairing the SAS75 activity sensor and syncing from it. The first test lets
 * pairSas75 go through pairing and the sync screen. It then checks the stored settings and the
 * settings and alarm bytes the fake sensor received. Finally it plays a day record and a night
 * record through the captured GATT connection and follows the totals onto the activity and sleep
 * cards. The second test walks the My devices screens to the sync screen with Bluetooth off and
 * checks that the screen stays open and reaches the sensor once Bluetooth is on again.
 */
package com.cydezo.deviceClass.activity.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.widget.EditText;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.settings.ActivityMyDevices;
import com.cydezo.settings.ActivityMyDevicesCategory;
import com.cydezo.settings.DeviceScreensTestBase;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class ActivitySensorSettingsTest extends DeviceScreensTestBase {

    @Test
    public void theSensorTakesTheSettingsAndAlarmAndItsStepsAndNightAreShown() throws Exception {
        Sas75 sas75 = pairSas75(dashboard.get());
        // union all lists the goal steps, walking stride, running stride and sleep goal one after
        // the other, so one column compares all four settings.
        assertEquals(Arrays.asList("8000", "70", "95", "480"), column("Select GoalSteps from ASSettings where UserId = 1"
                + " union all Select StrideWalkCm from ASSettings union all Select StrideRunCm from ASSettings"
                + " union all Select GoalSleep from ASSettings"));
        // the sync screen found the sensor: it took the settings, then the alarm
        assertArrayEquals(bytes(0x01, 0x40, 0x1F, 70, 95, 0xE0, 0x01), Arrays.copyOf(sas75.settings, 7));   // then the clock
        // The alarm is written after the settings, as the comment above says, and these are its
        // bytes.
        assertArrayEquals(bytes(0x02, 0, 0, 0), sas75.alarm);
        BluetoothGatt gatt = sas75.gatt;
        // This local hides the base class's dashboard controller; from here on it is the activity
        // that pairSas75 returned.
        TabbedActivity dashboard = sas75.dashboard;
        assertEquals("AA:00:00:00:00:75", Constants.currentUserActivitySensorSettings.getMacAddress());

        // then it sends today's steps (1200 walked, 300 run) and last night, and ends the link
        Calendar today = Calendar.getInstance();
        // Today is set to 00:10, so the night starts 70 minutes earlier at 23:00 on the previous
        // day.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 10);
        Calendar night = (Calendar) today.clone();
        night.add(Calendar.MINUTE, -70);
        send(gatt, BluetoothLeApi.ACTIVITY_HISTORY, record(0x01, today, 0xB0, 0x04, 0x2C, 0x01, 10, 2));
        send(gatt, BluetoothLeApi.ACTIVITY_HISTORY, record(0x02, night, 0x30, 0x05, 0x05, 0x15, 0x15, 0x05, 0x30));
        hangUp(gatt);
        // The activity card shows walked plus run steps, 1200 + 300 = 1,500, after the link has
        // ended.
        idleUntil(() -> "1,500".equals(((TextView) dashboard.findViewById(R.id.tvCurrentActivityValue)).getText().toString()));

        // the night's 10-minute slots: 30 min deep, 20 min light sleep
        dashboard.onBackPressed();
        // After going back, the sleep card may not be built yet, so the test waits for it before
        // tapping.
        idleUntil(() -> MeasureTestBase.card(dashboard, MeasureTestBase.SLEEP) != null);
        MeasureTestBase.card(dashboard, MeasureTestBase.SLEEP).findViewById(R.id.rootLayout).performClick();
        // 30 + 20 = 50 minutes of sleep is shown as hours:minutes, "0:50".
        idleUntil(() -> dashboard.findViewById(R.id.tvCurrentSleepValue) != null
                && "0:50".equals(((TextView) dashboard.findViewById(R.id.tvCurrentSleepValue)).getText().toString()));
    }

    @Test
    public void withBluetoothOffTheSyncScreenOpensAndFindsTheSensorOnceBluetoothIsOn() throws Exception {
        // the user adds the SAS75: My devices, Add new device, Activity, SAS75; on its settings Bluetooth goes off, Next
        TabbedActivity from = dashboard.get();
        openFromDrawer(from, com.dalnenor.bleapi.R.string.menu_lbl_MyDevices);
        Activity myDevices = open(ActivityMyDevices.class, started(from, ActivityMyDevices.class)).get();
        myDevices.findViewById(R.id.btnAddNewDevice).performClick();
        Activity category = next(myDevices, ActivityMyDevicesCategory.class);
        idle();
        tapRow(category.findViewById(R.id.rvcategory), category.getString(com.dalnenor.bleapi.R.string.Btn_Activity));
        idle();
        tapRow(category.findViewById(R.id.rvCategoryDevice), "SAS75");
        Activity settings = next(category, ActivitySensorActivitySettings.class);
        ((EditText) settings.findViewById(R.id.etGoalSteps)).setText("8000");
        // Bluetooth is switched off just before Next, so the sync screen opens with the adapter
        // disabled.
        shadowOf(adapter).setEnabled(false);
        settings.findViewById(R.id.btnNext).performClick();
        ActivityController<ActivitySensorSyncSettings> sync = open(ActivitySensorSyncSettings.class,
                started(settings, ActivitySensorSyncSettings.class));
        // The sync screen must stay open rather than close when Bluetooth is off.
        assertFalse(sync.get().isFinishing());

        // the user switches Bluetooth on and comes back to the screen, which then finds the sensor
        shadowOf(adapter).setEnabled(true);
        // Pausing and resuming plays out the user coming back from turning Bluetooth on; the
        // screen must search for the sensor after that.
        sync.pause().resume();
        BluetoothDevice sensor = device("SAS75", "AA:00:00:00:00:75");
        advertise(sensor, 2, 1, 6);
        // The connection is answered with the history and user-setting characteristics, and the
        // app's first write on it is checked.
        BluetoothGatt gatt = accept(sensor, BluetoothLeApi.ACTIVITY_HISTORY, BluetoothLeApi.ACTIVITY_USER_SETTING);
        assertEquals(0x01, written(gatt)[0]);   // it takes the settings
    }
}
