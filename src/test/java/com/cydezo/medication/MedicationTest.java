/*
 * Plays the user through the medication screens: the list behind the dashboard's drawer, the add
 * and edit form, and the screen that picks medications for a measurement. Robolectric only records
 * a screen that is started, so each test builds the form itself from the recorded intent, or from
 * one it makes, using form. It fills fields with type and presses save, then reads the outcome
 * back from the database with column. After a save, the dashboard is paused and resumed so the
 * list loads again, and idleUntil waits for its adapter before rows are clicked or counted.
 */
package com.cydezo.medication;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import com.cydezo.deviceClass.dashboard.TabbedActivity;
import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MedicationTest extends DrawerTestBase {

    private static MedicationUpdateData form(Intent intent) {
        // setup takes the form through create, start and resume, so it has read its intent before
        // the test types anything.
        return Robolectric.buildActivity(MedicationUpdateData.class, intent).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static void save(Activity activity) {
        // The save view has the same id on the form and on the choice screen, so this helper
        // serves both.
        activity.findViewById(R.id.tvSave).performClick();
    }

    @Test
    public void addEditAndDeleteAMedicationFromTheList() throws Exception {
        ActivityController<TabbedActivity> controller = dashboard();
        TabbedActivity dashboard = controller.get();
        openFromDrawer(dashboard, R.string.menu_lbl_MyMedications);
        Fragment list = dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView rows = list.requireView().findViewById(R.id.lstMedicationLandscape);

        list.requireView().findViewById(R.id.btnAddMedication).performClick();
        // The list starts the form for a result, and the form is built from the intent recorded
        // for that call.
        MedicationUpdateData add = form(shadowOf(dashboard).getNextStartedActivityForResult().intent);
        type(add, R.id.etMedicationName, "Ramipril");
        type(add, R.id.etMedicationStrength, "5");
        type(add, R.id.etMedicationDose, "1");
        type(add, R.id.etHowOftenTaken, "once a day");
        type(add, R.id.etReasonForTaking, "blood pressure");
        save(add);
        // Strength and dose come back as 5.0 and 1.0, so they are stored as numbers rather than as
        // the typed text; IsDeleted 0 marks a live row.
        assertEquals(Arrays.asList("Ramipril|5.0|1.0|once a day|blood pressure|0"),
                column("Select MedicationName||'|'||Strength||'|'||Dose||'|'||HowOftenTaken||'|'||ReasonForTaking||'|'||IsDeleted from Medication where UserId=1"));
        assertTrue(column("Select Source from Medication").get(0).startsWith(Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "MED"));
        // One save queues exactly one sync entry, for the Medication table.
        assertEquals(Collections.singletonList("Medication"), column("Select TableName from SynchronizationQueue"));

        // Pausing and resuming the dashboard is what makes the list load its rows again; the
        // adapter fills later, hence the wait before the click.
        controller.pause().resume();
        idleUntil(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, 0);
        MedicationUpdateData edit = form(shadowOf(dashboard).getNextStartedActivityForResult().intent);
        assertEquals("Ramipril", ((TextView) edit.findViewById(R.id.etMedicationName)).getText().toString());
        type(edit, R.id.etMedicationDose, "2");
        save(edit);
        // There is still one row, now with dose 2.0, so the edit changed the record in place
        // instead of adding a new one.
        assertEquals(Collections.singletonList("2.0"), column("Select Dose from Medication"));

        // The edit's intent opens the same record again, this time for the delete.
        MedicationUpdateData delete = form(edit.getIntent());
        delete.findViewById(R.id.btnDeleteMedication).performClick();
        // The delete button shows a confirmation fragment that only appears once the looper runs;
        // that fragment's button confirms the delete.
        idleUntil(() -> delete.getSupportFragmentManager().getFragments().size() > 0);
        delete.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.btnDeleteMeasurement).performClick();
        // The row is kept with IsDeleted 1, and the list, reloaded on resume, no longer shows it.
        assertEquals(Collections.singletonList("1"), column("Select IsDeleted from Medication"));
        controller.pause().resume();
        idleUntil(() -> rows.getAdapter().getCount() == 0);
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void theFormOffersMedicationUnitsAndTheListShowsAHalfTabletDose() throws Exception {
        ActivityController<TabbedActivity> controller = dashboard();
        TabbedActivity dashboard = controller.get();
        openFromDrawer(dashboard, R.string.menu_lbl_MyMedications);
        Fragment list = dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
        list.requireView().findViewById(R.id.btnAddMedication).performClick();
        MedicationUpdateData add = form(shadowOf(dashboard).getNextStartedActivityForResult().intent);
        Spinner doseUnit = add.findViewById(R.id.spDoseUnit);
        java.util.List<Object> units = new ArrayList<>();
        // The items are collected in adapter order, so the assertion checks both which units are
        // offered and their order.
        for (int i = 0; i < doseUnit.getAdapter().getCount(); i++) {
            units.add(doseUnit.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("mg", "g", "µg", "ml", "IU", "Tablet", "Drop"), units);
        type(add, R.id.etMedicationName, "Bisoprolol");
        type(add, R.id.etMedicationDose, "0.5");
        // Tablet sits at index 5 of the list checked above.
        doseUnit.setSelection(units.indexOf("Tablet"));
        save(add);

        controller.pause().resume();
        ListView rows = list.requireView().findViewById(R.id.lstMedicationLandscape);
        idleUntil(() -> rows.getAdapter().getCount() == 1);
        // getView with no view to reuse builds a fresh row, showing dose and unit as the list
        // displays them.
        TextView dose = rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvMedicationDoes);
        // A dose of 0.5 keeps its decimal and is followed by the chosen unit.
        assertEquals("0.5 Tablet", dose.getText().toString());
    }

    @Test
    public void aNameAnotherMedicationHasIsNotSavedAgain() throws Exception {
        addMedication("Ramipril");
        // An intent for a new record, with no record to update.
        Intent intent = new Intent().putExtra("isUpdatedRecord", false);
        MedicationUpdateData add = form(intent);
        type(add, R.id.etMedicationName, "ramipril");
        save(add);
        // The count stays 1 although the typed name differs only in case, so the name check
        // ignores case.
        assertEquals(Collections.singletonList("1"), column("Select count(*) from Medication"));
    }

    @Test
    public void medicationsChosenForAMeasurementGoBackToIt() throws Exception {
        int aspirin = addMedication("Aspirin");
        int ramipril = addMedication("Ramipril");
        Medication chosen = new Medication();
        chosen.setMedicationId(aspirin);
        // The choice screen opens with Aspirin already chosen; the cast to Serializable picks the
        // putExtra overload that takes the list.
        Intent intent = new Intent().putExtra("isUpdateRecord", true)
                .putExtra("MEDICATION_DATA", (Serializable) new ArrayList<>(Collections.singletonList(chosen)));
        MedicationInfoList choice = Robolectric.buildActivity(MedicationInfoList.class, intent).setup().get();
        ListView list = choice.findViewById(R.id.lvMedicationInfo);
        // Row 0 is Aspirin, the medication chosen before, so it starts ticked; row 1 is Ramipril.
        assertTrue("chosen before: ticked", list.isItemChecked(0));
        // Clicking row 1 ticks Ramipril as well, and Aspirin stays ticked.
        list.performItemClick(null, 1, 0);
        save(choice);

        assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<Medication> result = (ArrayList<Medication>) shadowOf(choice).getResultIntent().getSerializableExtra("MEDICATION_DATA");
        // Both chosen medications come back, in the order of their rows.
        assertEquals(2, result.size());
        assertEquals(aspirin, result.get(0).getMedicationId());
        assertEquals(ramipril, result.get(1).getMedicationId());
    }
}
