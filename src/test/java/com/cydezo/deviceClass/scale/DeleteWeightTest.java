/*
 * Stores two weigh-ins, opens the edit screen for the 70.4 kg one by its row id, and deletes it
 * through the bottom sheet. It then checks that the result intent reports Delete and that one
 * measurement remains.
 */
package com.cydezo.deviceClass.scale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydezo.common.utility.extendedControls.BottomSheetDeleteMeasurement;
import com.cydezo.deviceClass.MeasureTestBase;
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
        weigh(1, "71.0");
        weigh(0, "70.4");
        // Looking the row up by weight picks the second weigh-in. The id comes back as text and is
        // parsed to int for the id extra.
        String id = column("Select ScaleMeasurementID from ScaleMeasurements where WeightKg = 70.4").get(0);
        GewichtDataHelper helper = new GewichtDataHelper(RuntimeEnvironment.getApplication());

        Intent open = new Intent(RuntimeEnvironment.getApplication(), WeightUpdateData.class)
                .putExtra("isUpdatedRecord", true).putExtra("id", Integer.parseInt(id));
        ActivityController<WeightUpdateData> edit = Robolectric.buildActivity(WeightUpdateData.class, open).setup();
        edit.get().findViewById(R.id.btnDelete).performClick();
        // The sheet is added asynchronously after the click, so the test waits for a fragment.
        // get(0) assumes the sheet is the activity's only fragment.
        idleUntil(() -> !edit.get().getSupportFragmentManager().getFragments().isEmpty());
        Fragment sheet = edit.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(BottomSheetDeleteMeasurement.class, sheet.getClass());
        sheet.requireView().findViewById(R.id.btnDeleteMeasurement).performClick();
        // Confirming in the sheet finishes the edit screen, and the result is read only after it
        // finishes.
        idleUntil(() -> edit.get().isFinishing());

        assertEquals("Delete", shadowOf(edit.get()).getResultIntent().getStringExtra("operation"));
        // Of the two stored weigh-ins, only the one not opened is left.
        assertEquals(1, helper.getMeasurementsCount());
    }
}
