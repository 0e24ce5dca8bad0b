/*
 * Robolectric tests, run on a plain Application instead of the app's own, that pin down the
 * results of the shared Utilities helpers and SHCSecurePreferences. Several helpers read global
 * values from Constants, such as date of birth, height, gender and unit system. The metabolic test
 * therefore sets those statics before calling them, and its results depend on that order.
 */
package com.obbetia.connect.healthmanager.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/** The rules the shared helpers carry: unit and time conversion, body calculations, dates, stored secrets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilitiesRulesTest {

    @Test
    public void kilogramsBecomePoundsWithinTheRangeOfTheirKind() {
        // 70 × 2.2046 ≈ 154.32 lb, within 0.01.
        assertEquals(154.32, Utilities.convertKgToPound(70f, true), 0.01);
        // The other cases expect the result held inside a range chosen by the flag: with true, 300
        // kg comes out as 441.0 and 1 kg as 11.0; with false, 30 kg gives 46.5 and 1 kg gives 3.3;
        // 0 stays 0.0.
        assertEquals(441.0, Utilities.convertKgToPound(300.0, true), 0.0);
        assertEquals(11.0, Utilities.convertKgToPound(1.0, true), 0.0);
        assertEquals(46.5, Utilities.convertKgToPound(30.0, false), 0.0);
        assertEquals(3.3, Utilities.convertKgToPound(1.0, false), 0.0);
        assertEquals(0.0, Utilities.convertKgToPound(0.0, true), 0.0);
    }

    @Test
    public void timesAndRecordNumbersKeepTheirFormat() {
        // 7 × 60 + 30 = 450.
        assertEquals(450, Utilities.convertTimeIntoMinutes("07:30"));
        // 1530 minutes are 25 h 30 min; with true the hour wraps past midnight and is zero-padded,
        // giving 01:30.
        assertEquals("01:30", Utilities.convertMinutesIntoTime(1530, true));
        // 425 minutes are 7 h 5 min; with false the hour is not padded.
        assertEquals("7:05", Utilities.convertMinutesIntoTime(425, false));
        // The expected value is the number after 41, padded to six digits.
        assertEquals("000042", Utilities.getRecordNumber(41));
    }

    @Test
    public void metabolicRatesFollowWeightHeightAgeGenderAndActivity() throws Exception {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -40);
        // Ten extra days keep the birthday away from today, so the age is 40 on any date.
        born.add(Calendar.DAY_OF_YEAR, -10);
        Constants.DOB = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(born.getTime());
        // These statics must be set before the helpers run, because the helpers read them instead
        // of taking arguments.
        Constants.HeightCM = 180;
        Constants.METRIC_FORMAT = "Metric";
        Constants.Gender = Enumeration.Gender.Male.getGender();
        assertEquals(40, Utilities.getAge());
        assertEquals(1796, Utilities.calculateBMR(80f));
        // For a man: 10 × 80 + 6.25 × 180 − 5 × 40 + 5 = 1730.
        assertEquals(1730, Utilities.calculateMifflinBMRWithWeightKG(80, false));
        // With true the weight is taken as pounds, so 80 kg expressed in pounds gives the same
        // 1730.
        assertEquals(1730, Utilities.calculateMifflinBMRWithWeightKG(80 * 2.20462, true));
        Constants.Gender = Enumeration.Gender.Diverse.getGender();
        Constants.BiologicalGender = Enumeration.BiologicalGender.Female.getBiologicalGender();
        // For the Diverse gender the biological gender decides: female gives 10 × 80 + 6.25 × 180
        // − 5 × 40 − 161 = 1564.
        assertEquals(1564, Utilities.calculateMifflinBMRWithWeightKG(80, false));
        // Activity level 3 is expected to give 2682, about 1.55 times 1730.
        assertEquals(2682, Utilities.calculateAMRPalWithActivityLevel(3, 1730));
        // Level 6 is expected to give 0.
        assertEquals(0, Utilities.calculateAMRPalWithActivityLevel(6, 1730));
    }

    @Test
    public void datesAreComparedWithTodayAndNow() {
        Calendar earlyToday = Calendar.getInstance();
        earlyToday.set(Calendar.HOUR_OF_DAY, 0);
        // One minute past midnight today, so compareDate should see today (0) and the clone one
        // day earlier should come out negative.
        earlyToday.set(Calendar.MINUTE, 1);
        Calendar yesterday = (Calendar) earlyToday.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar inAnHour = Calendar.getInstance();
        // One hour ahead of now, which compareTime is expected to report as later (positive).
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        assertEquals(0, Utilities.compareDate(earlyToday.getTime()));
        assertTrue(Utilities.compareDate(yesterday.getTime()) < 0);
        assertTrue(Utilities.compareTime(inAnHour.getTime()) > 0);
        assertTrue(Utilities.isSameDay(earlyToday, Calendar.getInstance()));
        assertFalse(Utilities.isSameDay(yesterday, earlyToday));
    }

    @Test
    public void responsesAreReadPlainOrGzipped() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            // The payload holds non-ASCII characters, so the check also covers UTF-8 decoding
            // after unzipping.
            gzip.write("{\"Message\":\"Grüße\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("{\"Message\":\"Grüße\"}", Utilities.readInputStream(new ByteArrayInputStream(zipped.toByteArray())));
        // The same helper reads a plain stream unchanged, so callers need not know whether a
        // response was gzipped.
        assertEquals("true", Utilities.readInputStream(new ByteArrayInputStream("true".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void secureStoreIsSharedUnderOnePassphraseAndKeepsNothingInPlainText() {
        Context context = RuntimeEnvironment.getApplication();
        new SHCSecurePreferences(context, "Synchronization", "WmTfYa?anLG", true).putString("AccessToken_7", "token-7");
        // A second instance with the same preferences name and passphrase must read what the first
        // one wrote.
        SHCSecurePreferences other = new SHCSecurePreferences(context, "Synchronization", "WmTfYa?anLG", true);
        assertEquals("token-7", other.getString("AccessToken_7"));
        // Absent keys read back as the empty string, not null, and a removed key reads the same
        // way.
        assertEquals("", other.getString("AccessToken_8"));
        other.removeValue("AccessToken_7");
        assertEquals("", other.getString("AccessToken_7"));
        other.putBoolean("FirstTimeSynchronization", false);
        assertFalse(other.getBoolean("FirstTimeSynchronization", true));
        // The raw SharedPreferences file under the same name must show neither the key name nor
        // the value false in readable form.
        String stored = context.getSharedPreferences("Synchronization", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("FirstTimeSynchronization") || stored.contains("false"));
    }
}
