package com.cydezo.deviceClass.scale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cydezo.common.utility.extendedControls.BottomSheetDeleteMeasurement;
import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.medication.MedicationInfoList;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class DeleteWeightTest extends MeasureTestBase {

    /** The measurement's edit screen, opened from its row. */
    private static WeightUpdateData edit(String id) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WeightUpdateData.class)
                .putExtra("isUpdatedRecord", true).putExtra("id", Integer.parseInt(id));
        return Robolectric.buildActivity(WeightUpdateData.class, open).setup().get();
    }

    /** Delete, then Delete in the bottom sheet. */
    private static void delete(WeightUpdateData edit) {
        edit.findViewById(R.id.btnDelete).performClick();
        idleUntil(() -> !edit.getSupportFragmentManager().getFragments().isEmpty());
        Fragment sheet = edit.getSupportFragmentManager().getFragments().get(0);
        assertEquals(BottomSheetDeleteMeasurement.class, sheet.getClass());
        sheet.requireView().findViewById(R.id.btnDeleteMeasurement).performClick();
        idleUntil(edit::isFinishing);
    }

    @Test
    public void theBottomSheetDeletesTheOpenedMeasurement() throws Exception {
        weigh(1, "71.0");
        weigh(0, "70.4");
        String id = column("Select ScaleMeasurementID from ScaleMeasurements where WeightKg = 70.4").get(0);
        GewichtDataHelper helper = new GewichtDataHelper(RuntimeEnvironment.getApplication());

        WeightUpdateData edit = edit(id);
        delete(edit);

        assertEquals("Delete", shadowOf(edit).getResultIntent().getStringExtra("operation"));
        assertEquals(1, helper.getMeasurementsCount());
    }

    @Test
    public void aDeletedMeasurementKeepsNoLinkToItsMedication() throws Exception {
        weigh(0, "70.4");
        String id = column("Select ScaleMeasurementID from ScaleMeasurements").get(0);
        int aspirin = addMedication("Aspirin");

        // the user links the medication in the measurement's edit screen and saves
        WeightUpdateData edit = edit(id);
        edit.findViewById(R.id.tvMedicationLink).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MedicationInfoList.class.getName(), pick.getComponent().getClassName());
        Medication picked = new Medication();
        picked.setMedicationId(aspirin);
        ArrayList<Medication> chosen = new ArrayList<>(Collections.singletonList(picked));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("MEDICATION_DATA", chosen));
        edit.findViewById(R.id.gewicht_update).performClick();
        idleUntil(edit::isFinishing);
        String linked = "Select MedicationId from MeasurementMedicationRef where ScaleMeasurementID = ? and IsDeleted = 0";
        assertEquals(Collections.singletonList(String.valueOf(aspirin)), column(linked, id));

        // opened again and deleted: the link goes with it
        delete(edit(id));
        assertEquals(Collections.emptyList(), column(linked, id));
    }

    @Test
    public void aChangedWeightIsSavedWithTheAmrOfItsNewBmr() throws Exception {
        weigh(1, "80.0");
        weigh(0, "70.4");
        String id = column("Select ScaleMeasurementID from ScaleMeasurements where WeightKg = 70.4").get(0);
        String rates = "Select BMRKCal || ' ' || AMRKCal from ScaleMeasurements where WeightKg = 80 order by MeasurementDate";

        // the user changes the weight of the activity level 3 measurement to 80.0 and saves
        WeightUpdateData edit = edit(id);
        ((EditText) edit.findViewById(R.id.edupdate_gewicht_weight)).setText("80.0");
        edit.findViewById(R.id.gewicht_update).performClick();
        idleUntil(edit::isFinishing);

        // saved with the BMR and AMR the same weigh-in of 80.0 kg got when added
        assertEquals(2, column(rates).size());
        assertEquals(column(rates).get(0), column(rates).get(1));
    }
}
