/*
 * Tests which legal text each legal screen shows, the blood-pressure info page, and the link on
 * the about screen. Before the sign-in, the onTheCloud hook replaces the cloud's legalInformation
 * master data. Entries of other types are kept, and each of four types gets three new entries. The
 * @After method puts the original array back, so later tests see unchanged master data. shownText
 * builds a screen and returns the HTML its WebView last loaded through loadDataWithBaseURL. Text
 * loaded any other way would not be seen.
 */
package com.cydezo.common.legalInformation;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.cydezo.common.SettingsInfoScreen;
import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.elmetix.healthcoach.R;
import vendor.cloud.CloudState;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegalTextsTest extends MeasureTestBase {

    private static String shownText(Class<? extends Activity> screen, int webView) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Each pair holds a type name and the marker text of that type's newest English entry. The
     * markers are distinct, so each screen can be matched to exactly one type.
     */
    private static final String[][] texts = {{"PrivacyPolicy", "Imprint: Vendor GmbH, Example Street 1"}, {"TermsOfSale", "Privacy: we keep your data on this phone"},
            {"Disclaimer", "Disclaimer: no medical advice"}, {"TermsOfUse", "Terms of use: be kind"}};
    private JsonArray given;

    /** The cloud's legal texts of these types, which the sign-in downloads: an old and a new one in English, a newer one in German. */
    @Override
    protected void onTheCloud(CloudState.Account account) {
        // The original array is saved before it is replaced, so givenTexts can restore it.
        given = cloud.state().masterData.get("legalInformation");
        JsonArray legal = new JsonArray();
        for (JsonElement other : given) {
            // Entries of the other types are kept, so the rest of the legal master data still
            // downloads as before.
            if (Arrays.stream(texts).noneMatch(t -> t[0].equals(other.getAsJsonObject().get("Type").getAsString()))) legal.add(other);
        }
        for (String[] text : texts) {
            // Per type there is an older English entry, a newer English entry holding the marker,
            // and a German entry that is newer still. The German entry is the newest overall, so a
            // screen that shows the marker has chosen by language first and only then by newest
            // date.
            legal.add(text(legal, text[0], "en-US", "old " + text[0], "2023-01-01T00:00:00"));
            legal.add(text(legal, text[0], "en-US", text[1], "2024-06-01T00:00:00"));
            legal.add(text(legal, text[0], "de-DE", "Deutsch " + text[0], "2025-01-01T00:00:00"));
        }
        cloud.state().masterData.put("legalInformation", legal);
    }

    private static JsonObject text(JsonArray legal, String type, String culture, String info, String created) {
        JsonObject text = new JsonObject();
        // The Id is read from the array's size before the new entry is added, so each entry gets
        // the next free number. For example, with 5 kept entries the first added text gets 105 and
        // the next gets 106.
        text.addProperty("Id", 100 + legal.size());
        text.addProperty("Type", type);
        text.addProperty("Culture", culture);
        text.addProperty("Info", info);
        text.addProperty("CreatedDate", created);
        // GlobalTime is set to the creation time, so the download orders and compares these
        // entries the same way it does the cloud's own.
        text.addProperty("GlobalTime", created);
        text.addProperty("IsDeleted", false);
        return text;
    }

    @After
    public void givenTexts() {
        // The restore runs even when a test fails, because @After methods always run.
        cloud.state().masterData.put("legalInformation", given);
    }

    @Test
    public void eachLegalScreenShowsTheNewestTextOfItsTypeInTheUsersLanguage() {
        String imprint = shownText(PrivacyPolicy.class, R.id.wvPrivacyPolicy);
        assertTrue(imprint, imprint.contains(texts[0][1]));
        // The privacy screen must show neither the older English text nor the German one.
        assertFalse(imprint, imprint.contains("old") || imprint.contains("Deutsch"));
        assertTrue(shownText(TermsOfSales.class, R.id.wvTermsofSales).contains(texts[1][1]));
        assertTrue(shownText(Disclaimer.class, R.id.wvDisclaimer).contains(texts[2][1]));
        assertTrue(shownText(TermsOfUse.class, R.id.wvTermsofUse).contains(texts[3][1]));
    }

    @Test
    public void theBloodPressureScreensInfoPageShowsTheDownloadedDeviceClassText() throws Exception {
        TabbedActivity host = openFromOverview(BLOOD_PRESSURE);
        host.findViewById(R.id.ivWHOInfoScreen).performClick();
        // The info icon starts SettingsInfoScreen, and that started intent is used to build it.
        // Its WebView must hold the blood-pressure text that the sign-in downloaded.
        Activity info = Robolectric.buildActivity(SettingsInfoScreen.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf((WebView) info.findViewById(R.id.informationWebView)).getLastLoadDataWithBaseURL().data.contains("Blood pressure"));
    }

    @Test
    public void aboutOpensTheVendorSiteInTheBrowser() {
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        about.findViewById(R.id.lblObbetiaSite).performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.obbetia.example", browser.getDataString());
    }
}
