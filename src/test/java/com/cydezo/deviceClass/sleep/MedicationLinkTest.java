/*
 * Checks that a medication chosen through the sleep edit screen's link is saved with a new night.
 * A helper opens the edit screen for a new night, follows the link to the medication picker and
 * returns a picker result by hand. It then sets the night's length and saves. The tests read the
 * link back, once through the sleep data helper and once straight from the reference table.
 */
package com.cydezo.deviceClass.sleep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.medication.MedicationInfoList;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class MedicationLinkTest extends MeasureTestBase {

    /** The user links the medication to a new night in the sleep edit screen, sets the night's length and saves. */
    private static SleepUpdateData linkToANewNight(int medicationId) throws Exception {
        // With the flag false, the edit screen creates a night on save instead of updating one.
        ActivityController<SleepUpdateData> edit = Robolectric.buildActivity(SleepUpdateData.class,
                new Intent().putExtra("isUpdatedRecord", false)).setup();

        edit.get().findViewById(R.id.tvMedicationLink).performClick();
        Intent pick = shadowOf(edit.get()).getNextStartedActivityForResult().intent;
        // The link must start the medication picker for a result; the picker itself is never run.
        assertEquals(MedicationInfoList.class.getName(), pick.getComponent().getClassName());
        // Only the id is set on the returned medication, so the stored link can rest on nothing
        // else from the picker.
        Medication picked = new Medication();
        picked.setMedicationId(medicationId);
        ArrayList<Medication> chosen = new ArrayList<>();
        chosen.add(picked);
        // The list goes back under "MEDICATION_DATA", the extra the edit screen reads the picked
        // medications from.
        shadowOf(edit.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("MEDICATION_DATA", chosen));

        // The night gets a length of seven hours before it is saved.
        edit.get().onTimeSet(7, 0, (EditText) edit.get().findViewById(R.id.etTotalSleep));
        edit.get().findViewById(R.id.btnUpdate).performClick();
        // Saving finishes the edit screen; once it is finishing, its result intent is set.
        idleUntil(() -> edit.get().isFinishing());
        return edit.get();
    }

    @Test
    public void theMedicationPickedFromTheLinkIsStoredWithTheNight() throws Exception {
        int aspirin = addMedication("Aspirin");
        SleepUpdateData edit = linkToANewNight(aspirin);

        // The result's "id" extra is the new night's id, which keys the medication lookup.
        int night = shadowOf(edit).getResultIntent().getIntExtra("id", 0);
        ArrayList<Medication> linked = new SleepDataHelper(RuntimeEnvironment.getApplication()).getMedicationName(night);
        assertEquals(1, linked.size());
        assertEquals(aspirin, linked.get(0).getMedicationId());
    }

    @Test
    public void aHalfDoseOfTheLinkedMedicationIsStoredWithTheNightAsHalf() throws Exception {
        linkToANewNight(addMedication("Bisoprolol", "0.5"));

        // The single-element list proves exactly one reference row was written, and that the dose
        // passed with the medication is stored as the text "0.5".
        assertEquals(Collections.singletonList("0.5"), column("Select Dose from MeasurementMedicationRef"));
    }
}
