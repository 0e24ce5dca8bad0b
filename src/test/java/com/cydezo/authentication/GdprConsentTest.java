package com.cydezo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Button;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.authentication.login.LogInScreenNew;
import com.cydezo.common.utility.extendedControls.GDPRDialog;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.elmetix.healthcoach.R;
import vendor.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class GdprConsentTest extends CloudScreenTest {

    private LogInScreenNew screen;

    /** Logs in with an account that has not accepted the privacy statement and returns the consent dialog. */
    private GDPRDialog logInWithoutConsent(CloudState.Account account) {
        screen = Robolectric.buildActivity(LogInScreenNew.class).setup().get();
        type(screen, R.id.ed_login_emailadd, account.email);
        type(screen, R.id.ed_login_password, PASSWORD);
        screen.findViewById(R.id.btn_info_next).performClick();
        GDPRDialog[] consent = new GDPRDialog[1];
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
        idleUntil(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Data privacy"));
    }

    @Test
    public void acceptingTheConsentStoresItAndOpensTheDashboard() {
        GDPRDialog consent = logInWithoutConsent(account(false));
        consent.getDialog().findViewById(R.id.btnConsentAccept).performClick();
        assertEquals(TabbedActivity.class.getName(), started(screen).getComponent().getClassName());
        assertEquals("1", column("select IsGDPRAccepted from User").get(0));
    }

    @Test
    public void decliningAndConfirmingRemovesTheAccount() {
        CloudState.Account account = account(false);
        GDPRDialog consent = logInWithoutConsent(account);
        consent.getDialog().findViewById(R.id.btnConsentDecline).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Button delete = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(screen.getColor(R.color.common_Petrol), delete.getCurrentTextColor());   // the app's petrol
        delete.performClick();
        assertEquals(WelcomeScreenNew.class.getName(), started(screen).getComponent().getClassName());
        assertNull(cloud.state().account(account.email));
        assertEquals(0, column("select UserId from User").size());
    }
}
