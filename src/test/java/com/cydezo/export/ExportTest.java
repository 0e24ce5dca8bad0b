/*
 * Checks that exporting the account's data as CSV or PDF writes a file and offers it through a
 * mail chooser. A weigh-in of 72.5 kg is entered before each test. For one test, the onTheCloud
 * hook strips the last name from the account, keyed on the running test's name through the
 * TestName rule. The export helper drives the export screen, waits for the chooser, checks the
 * wrapped send intent and returns the file from the external cache directory. The last test sets a
 * 500 kcal goal, adds 8000 steps and compares the achieved percentage between the PDF and the CSV.
 */
package com.cydezo.export;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.activity.ActivityUpdateData;
import com.cydezo.deviceClass.dashboard.ActivityAddMeasurement;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.targetSettings.TargetSettingScreen;
import com.cydezo.user.ProfileUpdateScreen;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.ShadowPdfDocument;
import vendor.cloud.CloudState;

import static com.cydezo.user.ProfileEditTest.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class ExportTest extends MeasureTestBase {

    @Rule
    public TestName test = new TestName();

    /** For the test of an account without a last name: the account was made where the last name was left out. */
    @Override
    protected void onTheCloud(CloudState.Account account) {
        // Only the test with this name gets an account without a last name; every other test keeps
        // the full profile.
        if (test.getMethodName().equals("anAccountWithoutALastNameStillGetsTheMail")) {
            account.profile.remove("LastName");
        }
    }

    /** A weigh-in of today, 72.5 kg, entered by the user. */
    @Before
    public void weighedIn() {
        weigh(0, "72.5");
    }

    /** Opens the export screen, picks the document type and exports; returns the file the mail intent carries. */
    public static File export(int documentType, String fileName) throws Exception {
        Export export = Robolectric.buildActivity(Export.class).setup().get();
        // documentType is the id of the CSV or the PDF radio button.
        export.findViewById(documentType).performClick();
        export.findViewById(R.id.btnExport).performClick();
        // The PDF is written and sent from the export's background task.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started activity is a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must be a content URI of the app's file provider, and its path must end
        // with the file name the caller passes.
        assertEquals("de.elmetix.healthcoach.fileprovider", attachment.getAuthority());
        assertTrue(attachment.getPath().endsWith(fileName));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Anna"));
        // The contents are read straight from the export screen's external cache directory under
        // the same name.
        return new File(export.getExternalCacheDir(), fileName);
    }

    @Test
    public void csvHoldsTheUserAndTheWeighInAndGoesToTheMail() throws Exception {
        String csv = new String(Files.readAllBytes(export(R.id.rbExportDocumentTypeCsv, "HealthCoachApp_DataExport.csv").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("Anna"));
        assertTrue(csv, csv.contains("72"));
        assertTrue(csv, csv.contains("kg"));
    }

    @Test
    public void pdfHoldsTheUserAndTheWeighInAndGoesToTheMail() throws Exception {
        // The stripped page text only has to contain 72, which both 72.5 and 72,5 do.
        String pdf = new PDFTextStripper().getText(Loader.loadPDF(export(R.id.rbExportDocumentTypePdf, "HealthCoachApp_DataExport.pdf")));
        assertTrue(pdf, pdf.contains("Anna"));
        assertTrue(pdf, pdf.contains("72"));
    }

    @Test
    public void anAccountWithoutALastNameStillGetsTheMail() throws Exception {
        // the mail with the PDF is offered, its subject carrying the first name
        export(R.id.rbExportDocumentTypePdf, "HealthCoachApp_DataExport.pdf");
    }

    /** Profile, My target, the activity target in calories set to 500, save; then today's 8000 steps added from the overview. */
    private static void calorieGoalReached() throws Exception {
        // The goal is set through the UI: drawer, profile, My target, then the activity row at
        // adapter position 1 of the target list.
        TabbedActivity dashboard = dashboard().get();
        openFromDrawer(dashboard, R.string.Settings_lbl_UserSettings);
        ProfileUpdateScreen profile = Robolectric.buildActivity(ProfileUpdateScreen.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.tvMyTarget).performClick();
        TargetSettingScreen targets = Robolectric.buildActivity(TargetSettingScreen.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        idleUntil(() -> true);
        ((RecyclerView) targets.findViewById(R.id.rvTargetList)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.etAddDataTarget).performClick();
        idleUntil(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog has a unit picker and a value picker, and each is turned to the index of its
        // displayed text, calories and 500.
        NumberPicker unit = dialog.findViewById(R.id.text_picker), value = dialog.findViewById(R.id.number_picker1);
        turn(unit, Arrays.asList(unit.getDisplayedValues()).indexOf(targets.getString(R.string.ActivityDataList_Calories)));
        turn(value, Arrays.asList(value.getDisplayedValues()).indexOf("500"));
        dialog.findViewById(R.id.buttonSet).performClick();
        idleUntil(() -> true);
        // The goal is saved before the steps are entered, so the later entry is counted against
        // 500 kcal.
        targets.findViewById(R.id.btnSave).performClick();

        ActivityAddMeasurement add = addMeasurement(dashboard);
        Intent open = category(add, ACTIVITY_ROW);
        ActivityUpdateData entry = Robolectric.buildActivity(ActivityUpdateData.class, open).setup().get();
        ((EditText) entry.findViewById(R.id.etNormalSteps)).setText("8000");
        entry.findViewById(R.id.btnActivityUpdate).performClick();
        idleUntil(entry::isFinishing);
        leave(add, open, entry);
    }

    @Test
    public void aReachedCalorieGoalIsAtLeastFullyAchievedInTheCsvAsInThePdf() throws Exception {
        calorieGoalReached();
        String pdf = new PDFTextStripper().getText(Loader.loadPDF(export(R.id.rbExportDocumentTypePdf, "HealthCoachApp_DataExport.pdf")));
        // .* is greedy and does not cross line ends, so group 1 is the last percentage on the line
        // after 8000. For " 8000 310 62 % 102 % " it captures 102.
        Matcher pdfRow = Pattern.compile(" 8000 .* (\\d+) % ").matcher(pdf);
        assertTrue(pdf, pdfRow.find());
        int achieved = Integer.parseInt(pdfRow.group(1));
        // Only a lower bound is checked here; the exact value must match the CSV below.
        assertTrue(pdf, achieved >= 100);

        String csv = new String(Files.readAllBytes(export(R.id.rbExportDocumentTypeCsv, "HealthCoachApp_DataExport.csv").toPath()),
                StandardCharsets.UTF_8);
        // Group 1 is the field right after the 8000 steps, and group 2 the percentage three fields
        // further on. With calories of 510.4, the check below gives 510.4 × 100 / 500 = 102.08, so
        // an achieved 102 passes within its tolerance of 1.
        Matcher csvRow = Pattern.compile(";8000;([^;]*);[^;]*;[^;]*;(\\d+) %;").matcher(csv);
        assertTrue(csv, csvRow.find());
        assertEquals(csv, achieved, Integer.parseInt(csvRow.group(2)));
        // the calories the percentage comes from, in kilocalories of the 500 kcal goal
        assertEquals(csv, achieved, Double.parseDouble(csvRow.group(1)) * 100 / 500, 1);
    }
}
