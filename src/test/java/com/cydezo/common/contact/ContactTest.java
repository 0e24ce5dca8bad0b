/*
 * Tests the support contact screen: sending a message with logs attached, the minimum message
 * length, and the switch for detailed logging. writeToSupport builds the contact activity and lays
 * out its category list so that rows exist. It then picks the second row and types the message.
 * The tests tap the screen's controls and check the intents the application records, the zip file
 * the app writes and the stored preference.
 */
package com.cydezo.common.contact;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.connect.healthmanager.core.util.Constants;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends DrawerTestBase {
    /**
     * The short-message test cuts this text to one character below
     * Constants.CONTACT_CHAR_MIN_LIMIT. The text must therefore be at least that long minus one,
     * or substring throws.
     */
    private static final String MESSAGE = "The scale shows my weight but the app does not receive it after pairing.";

    private ContactActivity writeToSupport(String message) {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        RecyclerView categories = contact.findViewById(R.id.rvExportCategory);
        // A RecyclerView creates its row views only once it has been measured and laid out; before
        // that, getChildAt(1) returns null. measure(0, 0) passes unspecified specs, and the 480 by
        // 800 layout gives the rows room. Index 1 is the second row on screen.
        categories.measure(0, 0);
        categories.layout(0, 0, 480, 800);
        categories.getChildAt(1).findViewById(R.id.tvTitleCategory).performClick();
        ((EditText) contact.findViewById(R.id.etContactMessage)).setText(message);
        return contact;
    }

    @Test
    public void messageWithLogsGoesToSupportWithThePasswordZipOfLogsAndDatabase() throws Exception {
        ContactActivity contact = writeToSupport(MESSAGE);
        contact.findViewById(R.id.tvTitleYesSendLogfile).performClick();
        contact.findViewById(R.id.btnSendFeedback).performClick();
        // The mail is not started at once, so the test waits for it. The mail is started through
        // the application rather than the activity, which is why its shadow is read. peek leaves
        // the intent in place, so the get below still returns it.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body ends with the user's own text and holds a "Devices" section. The
        // attachment is shared through the app's FileProvider authority, not as a plain file path.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(MESSAGE));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Devices"));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.elmetix.healthcoach.fileprovider", attachment.getAuthority());

        // The zip is written to the app's external files directory and must be encrypted. It is
        // opened with the password the test expects and extracted into the cache directory. Each
        // of the two entries, the database and the log, must be present and not empty.
        ZipFile zip = new ZipFile(new File(contact.getExternalFilesDir(null), "HealthCoachLogs.zip"));
        assertTrue(zip.isEncrypted());
        zip.setPassword("ZIP_PASSWORD");
        File unpacked = new File(contact.getCacheDir(), "unzipped");
        zip.extractAll(unpacked.getPath());
        List<String> names = new ArrayList<>();
        // getFileHeaders returns a raw list, so each element is cast to FileHeader.
        for (Object header : zip.getFileHeaders()) names.add(((FileHeader) header).getFileName());
        assertTrue(names.toString(), names.contains("HealthCoach"));
        assertTrue(new File(unpacked, "HealthCoach").length() > 0);
        assertTrue(names.toString(), names.contains("HealthCoach.log"));
        assertTrue(new File(unpacked, "HealthCoach.log").length() > 0);
    }

    @Test
    public void aMessageShorterThanTheMinimumIsNotSent() throws Exception {
        // The text is one character short of the minimum. The app shows a dialog, and no mail
        // activity is started.
        ContactActivity contact = writeToSupport(MESSAGE.substring(0, Constants.CONTACT_CHAR_MIN_LIMIT - 1));
        contact.findViewById(R.id.btnSendFeedback).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void detailedLoggingSwitchIsStored() {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contact.findViewById(R.id.tvMyActivityDetailed).performClick();
        // The intent the tap started is passed to the build, so the logging screen gets whatever
        // extras the contact screen put on it.
        Intent next = shadowOf(contact).getNextStartedActivity();
        ActivityDetailedLogging logging = Robolectric.buildActivity(ActivityDetailedLogging.class, next).setup().get();
        logging.findViewById(R.id.swDetailLogin).performClick();
        // getBoolean defaults to false, so the assert fails both when the key is missing and when
        // it holds false. Only a stored true passes.
        assertTrue(logging.getSharedPreferences(Constants.Pref_Name_DetailedLog, 0).getBoolean(Constants.Pref_key_isDetailLogOnOff, false));
    }
}
