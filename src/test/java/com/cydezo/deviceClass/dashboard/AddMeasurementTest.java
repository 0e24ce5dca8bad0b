package com.cydezo.deviceClass.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.common.utility.extendedControls.BottomsheetAddMeasurementOrDevice;
import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.sleep.SleepUpdateData;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class AddMeasurementTest extends MeasureTestBase {

    private static int nights() {
        return new SleepDataHelper(RuntimeEnvironment.getApplication()).getMeasurementsCount();
    }

    @Test
    public void aNightAddedFromTheOverviewIsStoredAndShownWhileEmptyOrOverlongOnesAreRefused() throws Exception {
        Constants.currentUserActivitySensorSettings.setGoalSleep(480);
        TabbedActivity dashboard = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        idleUntil(() -> dashboard.getSupportFragmentManager().findFragmentById(R.id.container) != null);

        // the overview's add button, then "add measurement" in its bottom sheet
        dashboard.findViewById(R.id.ivInfo).performClick();
        idleUntil(() -> dashboard.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BottomsheetAddMeasurementOrDevice));
        Fragment sheet = dashboard.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BottomsheetAddMeasurementOrDevice).findFirst().get();
        sheet.requireView().findViewById(R.id.btnAddMeasurementSheet).performClick();
        Intent addIntent = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<ActivityAddMeasurement> add = Robolectric.buildActivity(ActivityAddMeasurement.class, addIntent).setup();

        // the sleep category
        RecyclerView categories = layout(add.get()).findViewById(R.id.rvcategory);
        categories.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent open = shadowOf(add.get()).getNextStartedActivityForResult().intent;
        assertEquals(SleepUpdateData.class.getName(), open.getComponent().getClassName());

        ActivityController<SleepUpdateData> edit = Robolectric.buildActivity(SleepUpdateData.class, open).setup();
        EditText sleep = edit.get().findViewById(R.id.etTotalSleep);
        EditText awake = edit.get().findViewById(R.id.etAwake);
        edit.get().findViewById(R.id.btnUpdate).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        // more than 24 hours of sleep and awake time together
        edit.get().onTimeSet(20, 0, sleep);
        edit.get().onTimeSet(5, 0, awake);
        edit.get().findViewById(R.id.btnUpdate).performClick();
        assertEquals(0, nights());

        edit.get().onTimeSet(7, 30, sleep);
        edit.get().onTimeSet(0, 30, awake);
        edit.get().findViewById(R.id.btnUpdate).performClick();
        idleUntil(() -> edit.get().isFinishing());
        assertEquals(1, nights());

        shadowOf(add.get()).receiveResult(open, Activity.RESULT_OK, shadowOf(edit.get()).getResultIntent());
        add.get().finish();
        TabbedActivity shown = openFromOverview(SLEEP);
        idleUntil(() -> "7:30".contentEquals(((TextView) shown.findViewById(R.id.tvCurrentSleepValue)).getText()));
        assertEquals("7:30", ((TextView) shown.findViewById(R.id.tvCurrentSleepValue)).getText().toString());
    }
}
