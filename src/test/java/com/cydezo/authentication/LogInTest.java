/*
 * Covers log-in against the cloud replacement. A successful log-in stores the account locally and
 * opens the dashboard, and bad input is flagged or refused. Repeated wrong passwords block the
 * account, and a second phone needs mail confirmation. The stored password is used when the cloud
 * refuses it, and forgot-password sends a reset mail or rejects an unknown address.
 */
package com.cydezo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cydezo.authentication.login.LogInScreenNew;
import com.cydezo.common.ClientHandleActivity;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.elmetix.healthcoach.R;
import vendor.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class LogInTest extends CloudScreenTest {

    @Test
    public void logInStoresTheAccountAndOpensTheDashboard() {
        CloudState.Account account = account(true);
        assertEquals(TabbedActivity.class.getName(), next(logIn(account.email, PASSWORD)));
        assertEquals(account.email, column("select EmailId from User").get(0));
        // With account(true) the log-in goes straight to the dashboard, and the local row records
        // consent as 1.
        assertEquals("1", column("select IsGDPRAccepted from User").get(0));
    }

    @Test
    public void aMistypedAddressIsNamedAndWrongPasswordAndUnknownAccountAreRefusedAndAnEmptyPasswordCannotBeSent() {
        CloudState.Account account = account(true);
        LogInScreenNew form = Robolectric.buildActivity(LogInScreenNew.class).setup().get();
        // Before any input, the password hint shows the plain label and neither name-step button
        // is visible.
        assertEquals(form.getString(R.string.accounts_password), ((TextView) form.findViewById(R.id.tvPassValidation)).getText().toString());
        assertFalse(form.findViewById(R.id.btn_name_info_next).isShown() || form.findViewById(R.id.btn_name_info_prev).isShown());
        // An address with nothing after @ shows the address message at once, and a valid one hides
        // it again.
        type(form, R.id.ed_login_emailadd, "lena.park@");
        TextView message = form.findViewById(R.id.tvEmailValidation);
        assertTrue(message.isShown());
        assertEquals(form.getString(R.string.Validations_EmailValidationMessage), message.getText().toString());
        type(form, R.id.ed_login_emailadd, account.email);
        assertFalse(message.isShown());

        LogInScreenNew screen = logIn(account.email, "Wrong-Password-2024!");
        assertEquals(screen.getString(R.string.Validations_InvalidCredentials), dialogMessage());
        screen = logIn("nobody@example.org", PASSWORD);
        assertEquals(screen.getString(R.string.Validations_InvalidCredentials), dialogMessage());
        // With an empty password, the send button ends up disabled.
        assertFalse(logIn(account.email, "").findViewById(R.id.btn_info_next).isEnabled());
    }

    @Test
    public void anAccountIsBlockedAfterTooManyWrongPasswords() {
        CloudState.Account account = account(true);
        // One below the limit, so this single wrong password reaches it; afterwards even the right
        // password gets the blocked message.
        account.failedLogins = CloudState.MAX_FAILED_LOGINS - 1;
        LogInScreenNew screen = logIn(account.email, "Wrong-Password-2024!");
        assertEquals(screen.getString(R.string.Account_Blocked), dialogMessage());
        screen = logIn(account.email, PASSWORD);
        assertEquals(screen.getString(R.string.Account_Blocked), dialogMessage());
    }

    @Test
    public void aSecondPhoneMustBeConfirmedByMailFirst() {
        CloudState.Account account = account(true);
        assertEquals(TabbedActivity.class.getName(), next(logIn(account.email, PASSWORD)));
        phone("phone-2", "Pixel 2");
        // An unknown phone id goes to ClientHandleActivity instead of the dashboard until the
        // newest VerifyDevice mail for the account is opened.
        assertEquals(ClientHandleActivity.class.getName(), next(logIn(account.email, PASSWORD)));
        cloud.state().openMail(cloud.state().lastMail(account.email, "VerifyDevice").token, null);
        assertEquals(TabbedActivity.class.getName(), next(logIn(account.email, PASSWORD)));
    }

    @Test
    public void aKnownUserLogsInWithThePasswordStoredOnThePhoneWhenTheCloudRefusesIt() {
        CloudState.Account account = account(true);
        assertEquals(TabbedActivity.class.getName(), next(logIn(account.email, PASSWORD)));
        // Only the cloud's copy changes; the phone still accepts the password from its first
        // log-in.
        account.password = "Changed-Elsewhere-2024!";
        assertEquals(TabbedActivity.class.getName(), next(logIn(account.email, PASSWORD)));
    }

    @Test
    public void forgotPasswordSendsTheResetMailOrSaysTheAddressIsUnknown() {
        CloudState.Account account = account(true);
        LogInScreenNew screen = Robolectric.buildActivity(LogInScreenNew.class).setup().get();
        type(screen, R.id.ed_login_emailadd, account.email);
        screen.findViewById(R.id.lblForgotYourPassword).performClick();
        assertEquals(screen.getString(R.string.ForgotPassword_MailSent), dialogMessage());
        // The newest ResetPassword mail is addressed to the account.
        assertEquals(account.email, cloud.state().lastMail(account.email, "ResetPassword").to);

        type(screen, R.id.ed_login_emailadd, "nobody@example.org");
        screen.findViewById(R.id.lblForgotYourPassword).performClick();
        // dialogMessage reads the latest dialog, which at first is still the sent-mail one, so the
        // test waits for a new message.
        idleUntil(() -> !dialogMessage().equals(screen.getString(R.string.ForgotPassword_MailSent)));
        assertEquals(screen.getString(R.string.Validations_EmailValidationMessage), dialogMessage());
    }
}
