package com.cydezo.deviceClass.scale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydezo.common.utility.extendedControls.BottomSheetDeleteMeasurement;
import com.cydezo.deviceClass.MeasureTestBase;
import com.obbetia.connect.healthmanager.core.json.WeightSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class DeleteWeightTest extends MeasureTestBase {

    @Test
    public void theBottomSheetDeletesTheOpenedMeasurement() throws Exception {
        Constants.currentUserWeightSettings = new WeightSettings();
        WeightScreenTest.weigh(at(1, 8), 71.0);
        int id = WeightScreenTest.weigh(at(0, 8), 70.4);
        GewichtDataHelper helper = new GewichtDataHelper(RuntimeEnvironment.getApplication());

        Intent open = new Intent(RuntimeEnvironment.getApplication(), WeightUpdateData.class)
                .putExtra("isUpdatedRecord", true).putExtra("id", id);
        ActivityController<WeightUpdateData> edit = Robolectric.buildActivity(WeightUpdateData.class, open).setup();
        edit.get().findViewById(R.id.btnDelete).performClick();
        idleUntil(() -> !edit.get().getSupportFragmentManager().getFragments().isEmpty());
        Fragment sheet = edit.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(BottomSheetDeleteMeasurement.class, sheet.getClass());
        sheet.requireView().findViewById(R.id.btnDeleteMeasurement).performClick();
        idleUntil(() -> edit.get().isFinishing());

        assertEquals("Delete", shadowOf(edit.get()).getResultIntent().getStringExtra("operation"));
        assertEquals(1, helper.getMeasurementsCount());
    }
}
