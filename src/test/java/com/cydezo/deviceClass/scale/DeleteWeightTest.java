/*
 * Exercises the weight measurement edit screen in Robolectric: deleting a weigh-in from its bottom
 * sheet, deleting one opened from the weight overview's list, removing a linked medication along
 * with the measurement, recomputing BMR and AMR after a weight change, and keeping a cloud-sourced
 * bone mass when an imperial user saves. Each test seeds weigh-ins through the inherited `weigh`
 * helper (first argument the day offset back from today) and checks the outcome through
 * `column`/`numbers` SQL queries on the app database. `edit` and `delete` drive the screen
 * directly, building the activity by hand. Only the imperial test gets extra cloud data, chosen in
 * `onTheCloud` by the running test's name.
 */
package com.cydezo.deviceClass.scale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydezo.common.utility.extendedControls.BottomSheetDeleteMeasurement;
import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.healthcoach.settings.UnitSelectionScreen;
import com.cydezo.medication.MedicationInfoList;
import com.google.gson.JsonParser;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import de.elmetix.healthcoach.R;
import vendor.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class DeleteWeightTest extends MeasureTestBase {

    /**
     * JUnit fills this with the running method's name, which `onTheCloud` reads to decide whether
     * to seed the cloud.
     */
    @Rule
    public TestName test = new TestName();

    /** For the Imperial test: the user's other phone uploaded a scale's weigh-in with 1.25 kg bone mass, whose pounds the scale holds at its lowest, 3.3. */
    @Override
    protected void onTheCloud(CloudState.Account account) {
        // The name must match the test method exactly, or the imperial test finds no measurement
        // at all.
        if (test.getMethodName().equals("anImperialUserSavingAWeighInKeepsItsBoneMass")) {
            // Gson's `parseString` is lenient, so the unquoted keys and single-quoted values
            // parse. `WeightPound` matches the kilograms: 35.0 × 2.20462 ≈ 77.1617.
            cloud.state().upload(account, JsonParser.parseString("{jsonDataRecordsList: [{TableName: ScaleMeasurements, RecordData: {"
                    + "MeasurementDate: '2024-05-10', MeasurementTimeWithDate: '2024-05-10T07:30:00', WeightKg: 35.0, WeightPound: 77.1617,"
                    + " BoneMassKg: 1.25, BoneMassPound: 3.3, ActivityGrade: 3, IsDeleted: 0, IncludeInGraph: 1, Source: 'A3.0DEV9SCM1'}}]}")
                    .getAsJsonObject());
        }
    }

    /** The measurement's edit screen, opened from its row. */
    private static WeightUpdateData edit(String id) {
        // `column` returns strings, so the id is parsed to the int extra the screen reads;
        // `isUpdatedRecord` opens it for an existing row rather than a new one.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WeightUpdateData.class)
                .putExtra("isUpdatedRecord", true).putExtra("id", Integer.parseInt(id));
        // `setup()` drives the activity through create, start and resume, so its views and record
        // are loaded before use.
        return Robolectric.buildActivity(WeightUpdateData.class, open).setup().get();
    }

    /** Delete, then Delete in the bottom sheet. */
    private static void delete(WeightUpdateData edit) {
        edit.findViewById(R.id.btnDelete).performClick();
        // The bottom sheet is added asynchronously, so the fragment list is empty right after the
        // click.
        idleUntil(() -> !edit.getSupportFragmentManager().getFragments().isEmpty());
        // Takes the first fragment as the sheet; the next assertion fails the test if some other
        // fragment came first.
        Fragment sheet = edit.getSupportFragmentManager().getFragments().get(0);
        assertEquals(BottomSheetDeleteMeasurement.class, sheet.getClass());
        sheet.requireView().findViewById(R.id.btnDeleteMeasurement).performClick();
        // Confirming the delete finishes the edit screen, which marks that the deletion has run.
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

        // The host reads this result extra to know the record was deleted rather than updated.
        assertEquals("Delete", shadowOf(edit).getResultIntent().getStringExtra("operation"));
        // Of the two weigh-ins, only yesterday's 71.0 remains.
        assertEquals(1, helper.getMeasurementsCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h1200dp-xxhdpi")
    public void deletingANewerWeighInLeavesTheOlderOneReachable() throws Exception {
        weigh(2, "72.0");
        weigh(1, "71.0");
        weigh(0, "70.4");
        // The tall-screen qualifier on this test lets the list lay out all its rows as children,
        // which the row search below depends on.
        TabbedActivity host = openFromOverview(WEIGHT);
        ListView list = host.findViewById(R.id.scaleList);
        TextView shown = host.findViewById(R.id.tvCurrentWeightValue);
        View previous = host.findViewById(R.id.layoutWeightPrevious), next = host.findViewById(R.id.layoutWeightNext);
        // The middle term counts the weigh-ins: three here, two after the deletion at the later
        // wait.
        idleUntil(() -> list.getAdapter().getCount() == 2 + 3 + 1);
        // the overview steps back to yesterday's weigh-in
        previous.performClick();
        idleUntil(() -> "71.0".equals(shown.getText().toString()));

        // today's weigh-in: its row opened and deleted
        layout(host);
        // Robolectric does not lay out a list on its own, so `layout(host)` is needed first, or
        // the list has no children to search.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView kg = list.getChildAt(i).findViewById(R.id.label_weight);
            // Keeps the child whose weight label reads 70.4; children without that label (`kg`
            // null) are skipped.
            row = kg != null && "70.4".equals(kg.getText().toString()) ? list.getChildAt(i) : row;
        }
        row.findViewById(R.id.weightListRootLayout).performClick();
        // Robolectric records the started activity instead of launching it, so the test builds it
        // from the recorded intent.
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        WeightUpdateData edit = Robolectric.buildActivity(WeightUpdateData.class, open).setup().get();
        delete(edit);
        // Hands the edit screen's result back to the overview as the system would; this is what
        // makes the overview refresh its list.
        shadowOf(host).receiveResult(open, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idleUntil(() -> list.getAdapter().getCount() == 2 + 2 + 1);

        // yesterday's, now the newest, has no next but the day before as previous
        assertEquals("71.0", shown.getText().toString());
        // With today's weigh-in gone, 71.0 is the newest, so there is nothing to step forward to.
        assertEquals("next arrow", View.GONE, next.getVisibility());
        assertEquals("previous arrow", View.VISIBLE, previous.getVisibility());
        previous.performClick();
        idleUntil(() -> true);
        assertEquals("72.0", shown.getText().toString());
    }

    @Test
    public void aDeletedMeasurementKeepsNoLinkToItsMedication() throws Exception {
        weigh(0, "70.4");
        String id = column("Select ScaleMeasurementID from ScaleMeasurements").get(0);
        // The returned id is what the link table should hold after saving.
        int aspirin = addMedication("Aspirin");

        // the user links the medication in the measurement's edit screen and saves
        WeightUpdateData edit = edit(id);
        edit.findViewById(R.id.tvMedicationLink).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MedicationInfoList.class.getName(), pick.getComponent().getClassName());
        Medication picked = new Medication();
        picked.setMedicationId(aspirin);
        ArrayList<Medication> chosen = new ArrayList<>(Collections.singletonList(picked));
        // Stands in for the medication picker's answer: a list with one Medication carrying only
        // the Aspirin id.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("MEDICATION_DATA", chosen));
        edit.findViewById(R.id.gewicht_update).performClick();
        idleUntil(edit::isFinishing);
        String linked = "Select MedicationId from MeasurementMedicationRef where ScaleMeasurementID = ? and IsDeleted = 0";
        // The query counts only links with `IsDeleted = 0`, so the later empty result holds
        // whether deletion removes link rows or flags them.
        assertEquals(Collections.singletonList(String.valueOf(aspirin)), column(linked, id));

        // opened again and deleted: the link goes with it
        delete(edit(id));
        // The edit screen from before has finished, so a fresh one is opened for the deletion.
        assertEquals(Collections.emptyList(), column(linked, id));
    }

    @Test
    public void aChangedWeightIsSavedWithTheAmrOfItsNewBmr() throws Exception {
        // Yesterday's 80.0 kg weigh-in is the reference whose BMR and AMR the changed record must
        // match.
        weigh(1, "80.0");
        weigh(0, "70.4");
        String id = column("Select ScaleMeasurementID from ScaleMeasurements where WeightKg = 70.4").get(0);
        // Joins each row's BMR and AMR into one string. Ordering by date gives yesterday's row
        // first and the edited one second.
        String rates = "Select BMRKCal || ' ' || AMRKCal from ScaleMeasurements where WeightKg = 80 order by MeasurementDate";

        // the user changes the weight of the activity level 3 measurement to 80.0 and saves
        WeightUpdateData edit = edit(id);
        ((EditText) edit.findViewById(R.id.edupdate_gewicht_weight)).setText("80.0");
        edit.findViewById(R.id.gewicht_update).performClick();
        idleUntil(edit::isFinishing);

        // saved with the BMR and AMR the same weigh-in of 80.0 kg got when added
        assertEquals(2, column(rates).size());
        // Equal strings mean the save recomputed both rates from the new 80.0 kg instead of
        // keeping those of 70.4 kg.
        assertEquals(column(rates).get(0), column(rates).get(1));
    }

    @Test
    public void anImperialUserSavingAWeighInKeepsItsBoneMass() throws Exception {
        // the user picks imperial units in the settings
        openFromDrawer(dashboard().get(), R.string.action_settings);
        // `tap` picks the list row by its shown text, here the unit selection entry.
        tap(dashboard().get().findViewById(R.id.list), dashboard().get().getString(R.string.Settings_lbl_UnitSelection));
        UnitSelectionScreen units = Robolectric.buildActivity(UnitSelectionScreen.class, shadowOf(dashboard().get()).getNextStartedActivity()).setup().get();
        tap(units.findViewById(R.id.systemSettingListView), "Imperial (lb, ft)");
        idleUntil(() -> true);
        // Closing the settings screen leaves the imperial choice stored for the edit screen opened
        // next.
        units.finish();

        // opens the other phone's weigh-in, its bone mass shown as 3.3 lb, writes a comment and saves
        WeightUpdateData edit = edit(column("Select ScaleMeasurementID from ScaleMeasurements").get(0));
        // The kilograms, converted to pounds and rounded to one decimal, are shown with the unit
        // suffix.
        assertEquals("3.3 lb", ((EditText) edit.findViewById(R.id.edupdate_gewicht_bonemass)).getText().toString());
        ((EditText) edit.findViewById(R.id.edupdate_gewicht_comment)).setText("after the run");
        edit.findViewById(R.id.gewicht_update).performClick();
        idleUntil(edit::isFinishing);

        // the scale's 1.25 kg stays, not the 1.4969 kg that 3.3 lb would give
        assertEquals(Collections.singletonList(1.25), numbers("Select BoneMassKg from ScaleMeasurements"));
    }
}
