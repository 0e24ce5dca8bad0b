package com.cydezo.common.legalInformation;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegalTextsTest extends DrawerTestBase {

    private static String shownText(Class<? extends Activity> screen, int webView) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void eachLegalScreenShowsTheNewestTextOfItsTypeInTheUsersLanguage() {
        String[][] texts = {{"PrivacyPolicy", "Imprint: Vendor GmbH, Example Street 1"}, {"TermsOfSale", "Privacy: we keep your data on this phone"},
                {"Disclaimer", "Disclaimer: no medical advice"}, {"TermsOfUse", "Terms of use: be kind"}};
        for (String[] text : texts) {
            insert("LegalInformation", "Type", text[0], "Culture", "en-US", "Info", "old " + text[0], "CreatedDate", "2023-01-01T00:00:00", "IsDeleted", 0);
            insert("LegalInformation", "Type", text[0], "Culture", "en-US", "Info", text[1], "CreatedDate", "2024-06-01T00:00:00", "IsDeleted", 0);
            insert("LegalInformation", "Type", text[0], "Culture", "de-DE", "Info", "Deutsch " + text[0], "CreatedDate", "2025-01-01T00:00:00", "IsDeleted", 0);
        }
        String imprint = shownText(PrivacyPolicy.class, R.id.wvPrivacyPolicy);
        assertTrue(imprint, imprint.contains(texts[0][1]));
        assertFalse(imprint, imprint.contains("old") || imprint.contains("Deutsch"));
        assertTrue(shownText(TermsOfSales.class, R.id.wvTermsofSales).contains(texts[1][1]));
        assertTrue(shownText(Disclaimer.class, R.id.wvDisclaimer).contains(texts[2][1]));
        assertTrue(shownText(TermsOfUse.class, R.id.wvTermsofUse).contains(texts[3][1]));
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
