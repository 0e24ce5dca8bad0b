package com.cydezo.deviceClass.activity.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.settings.DeviceScreensTestBase;
import com.dalnenor.bleapi.events.AlarmSetSuccessfully;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class ActivitySensorSettingsTest extends DeviceScreensTestBase {

    @Test
    public void theSensorsSettingsAreStoredAndTheSyncEndsOnTheActivityDashboard() throws Exception {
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

        // the sync screen waits for the sensor to take the settings and its alarm
        ActivitySensorSyncSettings sync = next(settings, ActivitySensorSyncSettings.class);
        BleApi.getNotificationInstance().post(new AlarmSetSuccessfully());
        idle();
        assertEquals(3, started(sync, TabbedActivity.class).getIntExtra("From", 0));
        assertTrue(Constants.isGotoActivity);
        assertTrue(settings.isFinishing() && sync.isFinishing());
    }
}
