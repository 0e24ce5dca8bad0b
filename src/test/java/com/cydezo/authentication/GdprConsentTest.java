/*
 * Drives the privacy consent that follows a log-in with an account lacking consent. It shows the
 * bundled text, and accepting records consent and opens the dashboard. Declining leads to a
 * warning dialog whose two buttons both end on the welcome screen, with or without removing the
 * account. After a decline, the tests continue as guest to check that no e-mail address carried
 * over.
 */
package com.cydezo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.authentication.login.LogInScreenNew;
import com.cydezo.common.utility.extendedControls.GDPRDialog;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.user.GuestStartTest;
import com.cydezo.user.ProfileUpdateScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.elmetix.healthcoach.R;
import vendor.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class GdprConsentTest extends CloudScreenTest {

    /**
     * The log-in screen of the current test, kept so the helper's callers can ask what it started.
     */
    private LogInScreenNew screen;

    /** Logs in with an account that has not accepted the privacy statement and returns the consent dialog. */
    private GDPRDialog logInWithoutConsent(CloudState.Account account) {
        screen = Robolectric.buildActivity(LogInScreenNew.class).setup().get();
        type(screen, R.id.ed_login_emailadd, account.email);
        type(screen, R.id.ed_login_password, PASSWORD);
        screen.findViewById(R.id.btn_info_next).performClick();
        GDPRDialog[] consent = new GDPRDialog[1];
        // Searched again on every pass because the consent is added as a fragment after the log-in
        // answers. A GDPRDialog counts only once its Dialog exists, so its views can be looked up.
        idleUntil(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof GDPRDialog && ((GDPRDialog) f).getDialog() != null) {
                    consent[0] = (GDPRDialog) f;
                }
            }
            return consent[0] != null;
        });
        return consent[0];
    }

    /** A new install has had no master-data download before the log-in: the text comes with the app. */
    @Test
    public void theConsentShowsThePrivacyTextOnANewInstall() {
        WebView text = logInWithoutConsent(account(false)).getDialog().findViewById(R.id.webViewDataPrivacy);
        // The text is loaded into the WebView later, so the test waits for the first
        // loadDataWithBaseURL the shadow records.
        idleUntil(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Data privacy"));
    }

    @Test
    public void acceptingTheConsentStoresItAndOpensTheDashboard() {
        GDPRDialog consent = logInWithoutConsent(account(false));
        consent.getDialog().findViewById(R.id.btnConsentAccept).performClick();
        assertEquals(TabbedActivity.class.getName(), started(screen).getComponent().getClassName());
        // Consent is stored as 1 in the local User row.
        assertEquals("1", column("select IsGDPRAccepted from User").get(0));
    }

    @Test
    public void decliningAndConfirmingRemovesTheAccount() throws Exception {
        CloudState.Account account = account(false);
        GDPRDialog consent = logInWithoutConsent(account);
        consent.getDialog().findViewById(R.id.btnConsentDecline).performClick();
        // The warning is a platform android.app.AlertDialog, and the instanceof test is against
        // that class, not the androidx one.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        // In the warning, the negative button deletes the account and the positive one cancels.
        Button deleteButton = delete.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(screen.getColor(R.color.common_Petrol), deleteButton.getCurrentTextColor());   // the app's petrol
        deleteButton.performClick();
        Intent welcome = started(screen);
        assertEquals(WelcomeScreenNew.class.getName(), welcome.getComponent().getClassName());
        // Deleting removes the account both on the cloud and from the local User table.
        assertNull(cloud.state().account(account.email));
        assertEquals(0, column("select UserId from User").size());
        assertGuestProfileShowsNoEMail(welcome, delete);
    }

    @Test
    public void decliningAndCancellingLeavesNoEMailForTheGuest() throws Exception {
        GDPRDialog consent = logInWithoutConsent(account(false));
        consent.getDialog().findViewById(R.id.btnConsentDecline).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling also leads to the welcome screen; this test checks only that the guest then
        // sees no e-mail.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent welcome = started(screen);
        assertEquals(WelcomeScreenNew.class.getName(), welcome.getComponent().getClassName());
        assertGuestProfileShowsNoEMail(welcome, warning);
    }

    /** The user goes on from the welcome screen as guest: the guest's profile from the drawer shows no e-mail. */
    private void assertGuestProfileShowsNoEMail(Intent welcome, AlertDialog warning) throws Exception {
        WelcomeScreenNew guest = Robolectric.buildActivity(WelcomeScreenNew.class, welcome).setup().get();
        guest.findViewById(R.id.btn_guest_user).performClick();
        // Waits for a dialog other than the one from the decline, the guest's own consent, and
        // accepts it.
        idleUntil(() -> ShadowDialog.getLatestDialog() != warning);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConsentAccept).performClick();
        // Each step builds the next screen from the intent the previous one started, so the walk
        // follows the app's own navigation.
        ProfileUpdateScreen form = Robolectric.buildActivity(ProfileUpdateScreen.class, started(guest)).setup().get();
        GuestStartTest.saveProfile(form, "Gina", "Gast");
        TabbedActivity dashboard = Robolectric.buildActivity(TabbedActivity.class, started(form)).setup().get();
        openFromDrawer(dashboard, R.string.Settings_lbl_UserSettings);
        ProfileUpdateScreen profile = Robolectric.buildActivity(ProfileUpdateScreen.class, started(dashboard)).setup().get();
        // isShown is false when the view or any of its ancestors is not visible.
        assertFalse(profile.findViewById(R.id.tvEmail).isShown());
    }
}
