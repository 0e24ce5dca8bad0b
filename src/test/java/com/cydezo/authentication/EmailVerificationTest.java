/*
 * Robolectric tests of how EmailVerification treats an account whose address is not confirmed yet,
 * run against the cloud state the base class provides. Each test logs in through LogInScreenNew
 * with consent set a given number of hours ago, runs the confirmation check and waits for its
 * callback. Within 24 hours the account stays usable. After 24 hours the local User row is removed
 * unless the server reports the address confirmed, and while offline the row is kept and the check
 * reports false.
 */
package com.cydezo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cydezo.authentication.login.LogInScreenNew;
import com.cydezo.authentication.registration.EmailVerification;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import de.elmetix.healthcoach.R;
import vendor.cloud.CloudState;


@RunWith(RobolectricTestRunner.class)
public class EmailVerificationTest extends CloudScreenTest {

    /**
     * Set by logInUnconfirmed; tests use its email to find its verification mail.
     */
    private CloudState.Account account;
    /**
     * The logged-in screen, used as the context for EmailVerification and for system services.
     */
    private LogInScreenNew screen;

    /** Logs in with an account whose address is not confirmed yet, consent given the given hours ago. */
    private void logInUnconfirmed(int consentHoursAgo) {
        account = account(true);
        account.emailVerified = false;
        account.doubleOptIn = true;
        // The trailing z appends the zone name, here UTC.
        SimpleDateFormat cloudTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        cloudTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The L keeps the product a long: 25 hours gives now minus 90,000,000 ms.
        account.profile.addProperty("GDPRAcceptedDateTime", cloudTime.format(new Date(System.currentTimeMillis() - consentHoursAgo * 3600000L)));
        screen = Robolectric.buildActivity(LogInScreenNew.class).setup().get();
        type(screen, R.id.ed_login_emailadd, account.email);
        type(screen, R.id.ed_login_password, PASSWORD);
        screen.findViewById(R.id.btn_info_next).performClick();
        // Login must reach TabbedActivity, showing an unconfirmed account is let in.
        assertEquals(TabbedActivity.class.getName(), started(screen).getComponent().getClassName());
    }

    /** What EmailVerification reports: confirmed, and the time left in the 24 hours. */
    private Object[] check() throws Exception {
        // An array, because the lambda may only capture effectively final locals; result[0] stays
        // null until the callback runs, which idleUntil waits for.
        Object[] result = new Object[2];
        new EmailVerification(screen, (verified, left) -> {
            result[0] = verified;
            result[1] = left;
        }).performTaskOfCheckIsEmailConfirm();
        idleUntil(() -> result[0] != null);
        return result;
    }

    @Test
    public void withinTwentyFourHoursTheAccountIsUsedUnconfirmed() throws Exception {
        logInUnconfirmed(1);
        Object[] result = check();
        assertEquals(true, result[0]);
        // Consent 1 hour ago leaves about 23 hours, so more than 22 hours allows for time spent in
        // the test.
        assertTrue((Long) result[1] > 22 * 3600000L);
    }

    @Test
    public void afterTwentyFourHoursAnUnconfirmedAccountLeavesThePhone() throws Exception {
        logInUnconfirmed(25);
        assertEquals(false, check()[0]);
        // No User row left means the account was removed from the phone.
        assertEquals(0, column("select UserId from User").size());
    }

    @Test
    public void offlineAfterTwentyFourHoursTheAccountStaysUntilTheServerAnswers() throws Exception {
        logInUnconfirmed(25);
        // Confirms the address on the server side, which the offline check cannot see.
        cloud.state().openMail(cloud.state().mail(account.email, "VerifyEmail", null).token, null);
        NetworkInfo network = ((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertEquals(false, check()[0]);
        // Offline, the row is kept even though the check reports false.
        assertEquals(1, column("select UserId from User").size());
        // back online, the server's answer counts
        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        assertEquals(true, check()[0]);
        assertEquals("1", column("select IsEmailVerified from User").get(0));
    }

    @Test
    public void afterTwentyFourHoursAConfirmedAddressIsRecorded() throws Exception {
        logInUnconfirmed(25);
        cloud.state().openMail(cloud.state().mail(account.email, "VerifyEmail", null).token, null);
        assertEquals(true, check()[0]);
        assertEquals("1", column("select IsEmailVerified from User").get(0));
    }
}
