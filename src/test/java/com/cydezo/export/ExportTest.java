package com.cydezo.export;

import android.content.Intent;
import android.net.Uri;

import com.cydezo.deviceClass.MeasureTestBase;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.ShadowPdfDocument;
import vendor.cloud.CloudState;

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
        export.findViewById(documentType).performClick();
        export.findViewById(R.id.btnExport).performClick();
        // The PDF is written and sent from the export's background task.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.elmetix.healthcoach.fileprovider", attachment.getAuthority());
        assertTrue(attachment.getPath().endsWith(fileName));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Anna"));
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
        String pdf = new PDFTextStripper().getText(Loader.loadPDF(export(R.id.rbExportDocumentTypePdf, "HealthCoachApp_DataExport.pdf")));
        assertTrue(pdf, pdf.contains("Anna"));
        assertTrue(pdf, pdf.contains("72"));
    }

    @Test
    public void anAccountWithoutALastNameStillGetsTheMail() throws Exception {
        // the mail with the PDF is offered, its subject carrying the first name
        export(R.id.rbExportDocumentTypePdf, "HealthCoachApp_DataExport.pdf");
    }
}
