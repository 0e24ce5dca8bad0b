/*
 * Walks the "continue as guest" path from the welcome screen through the privacy consent and
 * profile form to the dashboard. It also covers what happens when a local user already exists:
 * keep that user or delete them. Other tests cover a guest who later signs up to, or logs into, a
 * simulated cloud account, with the User table checked afterwards. Each step builds the next
 * activity from the intent the previous one started, so helpers must be called in screen order.
 * Dialogs are found through ShadowDialog's latest or shown dialogs, and idleUntil waits for them
 * to appear.
 */
package com.cydezo.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.authentication.login.LogInScreenNew;
import com.cydezo.healthcoach.registration.EmailInfoScreenNew;
import com.cydezo.healthcoach.registration.NameInfoScreen;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.obbetia.connect.healthmanager.data.DbTestBase;

import de.elmetix.healthcoach.LaunchChain;
import de.elmetix.healthcoach.R;
import vendor.cloud.CloudState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Continue as guest: Welcome, Guest, privacy consent, the profile form, then the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class GuestStartTest extends DbTestBase {

    private static void accept(Dialog consent) {
        consent.findViewById(R.id.btnConsentAccept).performClick();
    }

    /** The launcher on this database, which has no last-active user, ends on the welcome screen. */
    private static WelcomeScreenNew welcome() throws Exception {
        // The launcher's last activity is cast to WelcomeScreenNew, so a launch ending anywhere
        // else throws ClassCastException.
        return (WelcomeScreenNew) new LaunchChain(false).start(3000).last();
    }

    /** Welcome: the user continues as guest and accepts the privacy consent. */
    public static void continueAsGuest(WelcomeScreenNew welcome) throws Exception {
        welcome.findViewById(R.id.btn_guest_user).performClick();
        // The consent dialog appears after pending work runs, so the test waits for it before
        // accepting.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        accept(ShadowDialog.getLatestDialog());
    }

    /** The profile form: the user enters a name and saves. */
    public static void saveProfile(ProfileUpdateScreen profile, String firstName, String lastName) {
        ((EditText) profile.findViewById(R.id.etFirstName)).setText(firstName);
        ((EditText) profile.findViewById(R.id.etSureName)).setText(lastName);
        // Save is enabled only once the form is valid; with an empty first name it stays disabled.
        assertTrue(profile.findViewById(R.id.btnSaveProfile).isEnabled());
        profile.findViewById(R.id.btnSaveProfile).performClick();
    }

    /** The user taps Log out in the dashboard's drawer; the welcome screen the app goes back to. */
    private static WelcomeScreenNew logOut(TabbedActivity dashboard) {
        ListView drawer = dashboard.findViewById(R.id.left_drawer);
        int logOut = 0;
        // Scans the drawer rows by their text until the Log out label is found; the label has to
        // be in the drawer.
        while (!dashboard.getString(R.string.lbl_Logout).equals(((TextView) drawer.getAdapter().getView(logOut, null, drawer)
                .findViewById(R.id.txtItemText)).getText().toString())) {
            logOut++;
        }
        // A null view is enough; the position and id are both the row index.
        drawer.performItemClick(null, logOut, logOut);
        // The welcome screen is built from the intent the dashboard started on logging out.
        return Robolectric.buildActivity(WelcomeScreenNew.class, started(dashboard)).setup().get();
    }

    /** A guest started on this phone before (the guest start) and logged out: the welcome screen. */
    private static WelcomeScreenNew afterAnEarlierGuest() throws Exception {
        return logOut(guest().get());
    }

    @Test
    public void guestFillsTheProfileAndReachesTheDashboard() throws Exception {
        WelcomeScreenNew welcome = welcome();
        continueAsGuest(welcome);
        Intent profileIntent = started(welcome);
        assertEquals(ProfileUpdateScreen.class.getName(), profileIntent.getComponent().getClassName());

        ProfileUpdateScreen profile = Robolectric.buildActivity(ProfileUpdateScreen.class, profileIntent).setup().get();
        Button save = profile.findViewById(R.id.btnSaveProfile);
        ((EditText) profile.findViewById(R.id.etFirstName)).setText("");
        assertFalse(save.isEnabled());
        // a US phone: the height in feet and inches
        ProfileEditTest.setHeightInFeet(profile, 6, 1);
        saveProfile(profile, "Gina", "Gast");

        Intent dashboard = started(profile);
        assertEquals(TabbedActivity.class.getName(), dashboard.getComponent().getClassName());
        // Expects one user, marked as guest, with the 6 ft 1 in height stored as 6.0 and 1.0.
        assertEquals(java.util.Arrays.asList("Gina", "Gast", "1", "1", "6.0|1.0"),
                column("Select FirstName from User union all Select LastName from User union all "
                        + "Select IsGuestUser from User union all Select count(*) from User union all Select HeightFeet||'|'||HeightInch from User"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void metricGuestOf182CmIsStoredAs6Feet0Inches() throws Exception {
        WelcomeScreenNew welcome = welcome();
        continueAsGuest(welcome);
        ProfileUpdateScreen profile = Robolectric.buildActivity(ProfileUpdateScreen.class, started(welcome)).setup().get();
        // a German phone: the height in centimetres
        profile.findViewById(R.id.ed_profile_height).performClick();
        Dialog height = ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) height.findViewById(R.id.number_picker1)).setValue(182);
        height.findViewById(R.id.buttonSet).performClick();
        saveProfile(profile, "Gina", "Gast");

        assertEquals(TabbedActivity.class.getName(), started(profile).getComponent().getClassName());
        assertEquals(java.util.Arrays.asList("182.0|6.0|0.0"), column("Select HeightCM||'|'||HeightFeet||'|'||HeightInch from User"));
    }

    @Test
    public void guestKeepsTheExistingLocalUser() throws Exception {
        WelcomeScreenNew welcome = afterAnEarlierGuest();
        welcome.findViewById(R.id.btn_guest_user).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals(TabbedActivity.class.getName(), started(welcome).getComponent().getClassName());
        assertEquals(java.util.Arrays.asList("Gina|1"), column("Select FirstName||'|'||IsLastActive from User"));
    }

    @Test
    public void guestDeletesTheExistingLocalUser() throws Exception {
        WelcomeScreenNew welcome = afterAnEarlierGuest();
        welcome.findViewById(R.id.btn_guest_user).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog question = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != question);

        // The User table is empty before the consent is accepted, and the profile form follows.
        assertEquals(java.util.Arrays.asList("0"), column("Select count(*) from User"));
        accept(ShadowDialog.getLatestDialog());
        assertEquals(ProfileUpdateScreen.class.getName(), started(welcome).getComponent().getClassName());
    }

    /** Settings, Sign up to the cloud as a new user: the e-mail step filled in with the address; the name step. */
    private NameInfoScreen signUpUpToTheName(TabbedActivity dashboard, String email) throws Exception {
        openFromDrawer(dashboard, R.string.action_settings);
        tap(dashboard.findViewById(R.id.list), dashboard.getString(R.string.Settings_lbl_SignUpToCloud));
        // Waits specifically for the dialog that holds the new-user choice, since another dialog
        // may be the latest one first.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.radioNewUser) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.radioNewUser).performClick();

        EmailInfoScreenNew emailStep = Robolectric.buildActivity(EmailInfoScreenNew.class, started(dashboard)).setup().get();
        ((EditText) emailStep.findViewById(R.id.ed_emailadd)).setText(email);
        ((EditText) emailStep.findViewById(R.id.ed_password)).setText(PASSWORD);
        ((EditText) emailStep.findViewById(R.id.ed_confirmpwd)).setText(PASSWORD);
        emailStep.findViewById(R.id.btn_name_info_next).performClick();
        // The e-mail step's Next must start the name step, which is built from that intent.
        return Robolectric.buildActivity(NameInfoScreen.class, started(emailStep)).setup().get();
    }

    @Test
    public void guestSignsUpToTheCloudFromSettingsAndBecomesTheNewAccount() throws Exception {
        TabbedActivity dashboard = guest().get();
        // nanoTime makes the address unique, so it does not clash with accounts already in the
        // cloud state.
        String email = "gina." + System.nanoTime() + "@example.org";
        NameInfoScreen nameStep = signUpUpToTheName(dashboard, email);
        ((EditText) nameStep.findViewById(R.id.edFirstName)).setText("Gina");
        ((EditText) nameStep.findViewById(R.id.edLastName)).setText("Gast");
        nameStep.findViewById(R.id.btn_name_info_next).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSignUp).performClick();

        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(TabbedActivity.class.getName(), started(nameStep).getComponent().getClassName());
        CloudState.Account account = cloud.state().account(email);
        // The device id the cloud recorded for this phone must match the local user's DeviceId.
        // The user also takes the account's e-mail and final identifier, and IsGuestUser becomes
        // 0.
        String phone = account.tables.get("Device").get(0).data.get("SourceDeviceId").getAsString();
        assertEquals(java.util.Arrays.asList(email + "|" + account.finalIdentifier + "|" + phone + "|0"),
                column("Select EmailId||'|'||FinalIdentifier||'|'||DeviceId||'|'||IsGuestUser from User"));
        // the old dashboard is closed and the synchronisation with the new account ran to its end
        assertTrue(dashboard.isFinishing());
        assertEquals(java.util.Arrays.asList("5"), column("Select Status from SyncHistory"));
    }

    /**
     * The address was free at the e-mail step, but another phone registers it before the guest signs up: the cloud
     * refuses the sign-up, the guest is told so and stays a guest, with the records kept as they were.
     */
    @Test
    public void guestSignUpRefusedByTheCloudKeepsTheGuest() throws Exception {
        TabbedActivity dashboard = guest().get();
        String email = "gina." + System.nanoTime() + "@example.org";
        NameInfoScreen nameStep = signUpUpToTheName(dashboard, email);
        // A snapshot of the user's source, device id and guest flag, compared after the refused
        // sign-up.
        java.util.List<String> before = column("Select Source||'|'||DeviceId||'|'||IsGuestUser from User");
        // The account is created in the cloud only after the e-mail step passed, so only the final
        // sign-up is refused.
        cloud.state().createAccount(email, PASSWORD, new com.google.gson.JsonObject(), null);
        ((EditText) nameStep.findViewById(R.id.edFirstName)).setText("Gina");
        ((EditText) nameStep.findViewById(R.id.edLastName)).setText("Gast");
        nameStep.findViewById(R.id.btn_name_info_next).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSignUp).performClick();

        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The refusal shows the general request-failed message.
        assertEquals(nameStep.getString(R.string.ServerRequest_Msg_Failed),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(before, column("Select Source||'|'||DeviceId||'|'||IsGuestUser from User"));
    }

    /** The guest goes to Settings, Sign up to cloud, existing user, and logs in to the account; the dashboard follows. */
    private static void logInFromSettings(ActivityController<TabbedActivity> guest, CloudState.Account account) throws Exception {
        TabbedActivity dashboard = guest.get();
        openFromDrawer(dashboard, R.string.action_settings);
        tap(dashboard.findViewById(R.id.list), dashboard.getString(R.string.Settings_lbl_SignUpToCloud));
        // Waits for the dialog that holds the existing-user choice.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.radioExistingUser) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.radioExistingUser).performClick();

        Intent open = started(dashboard);
        // the log-in screen covers the dashboard
        guest.pause().stop();
        LogInScreenNew logIn = Robolectric.buildActivity(LogInScreenNew.class, open).setup().get();
        ((EditText) logIn.findViewById(R.id.ed_login_emailadd)).setText(account.email);
        ((EditText) logIn.findViewById(R.id.ed_login_password)).setText(PASSWORD);
        logIn.findViewById(R.id.btn_info_next).performClick();

        // A successful log-in starts a new dashboard.
        assertEquals(TabbedActivity.class.getName(), started(logIn).getComponent().getClassName());
    }

    @Test
    public void guestLogsInToAnExistingCloudAccountFromSettingsAndBecomesThatAccount() throws Exception {
        CloudState.Account account = account(true);
        ActivityController<TabbedActivity> guest = guest();
        logInFromSettings(guest, account);

        String phone = account.tables.get("Device").get(0).data.get("SourceDeviceId").getAsString();
        assertEquals(java.util.Arrays.asList(account.email + "|" + account.finalIdentifier + "|" + phone + "|0"),
                column("Select EmailId||'|'||FinalIdentifier||'|'||DeviceId||'|'||IsGuestUser from User"));
        // the old dashboard is closed and the synchronisation with the account ran to its end
        assertTrue(guest.get().isFinishing());
        assertEquals(java.util.Arrays.asList("5"), column("Select Status from SyncHistory"));
    }

    /** The account's running stride (95 cm, 3 ft 1 in) replaces the guest's (75 cm, 2 ft 6 in) on the phone. */
    @Test
    public void guestLoggingInToAnExistingCloudAccountTakesTheAccountsRunningStride() throws Exception {
        CloudState.Account account = account(true);
        // The stride is changed in the account's ASSettings row before log-in, so the phone can
        // only get 95, 3 and 1 from the cloud.
        com.google.gson.JsonObject activity = account.tables.get("ASSettings").get(0).data;
        activity.addProperty("StrideRunCm", 95);
        activity.addProperty("StrideRunFt", 3);
        activity.addProperty("StrideRunInch", 1);
        logInFromSettings(guest(), account);

        assertEquals(java.util.Arrays.asList("95.0|3.0|1.0"), column("Select StrideRunCm||'|'||StrideRunFt||'|'||StrideRunInch from ASSettings"));
    }

    /**
     * The cloud offers the app's own release, then a newer one: coming back to the dashboard shows the notice of it;
     * once "Do not show this again" is ticked and OK tapped, coming back shows none.
     */
    @Test
    public void guestIsToldOfANewerReleaseUntilTheyAskNotToBe() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        ActivityController<TabbedActivity> dashboard = guest();
        assertNull(updateNotice());
        try {
            // Raises the cloud's release above the app's own; the finally block puts back 30 and
            // "3.0" even when an assertion fails.
            cloud.state().releaseVersionNr = 31;
            cloud.state().releaseVersion = "3.1";
            // The full lifecycle round trip stands for coming back to the dashboard, which checks
            // the release again.
            dashboard.pause().stop().restart().start().resume();
            idleUntil(() -> updateNotice() != null);
            android.app.AlertDialog notice = updateNotice();
            assertTrue(shadowOf(notice).getTitle().toString().contains("3.1"));
            // Ticking the checkbox before OK is what stops the notice from showing on the next
            // return.
            notice.findViewById(R.id.checkBox).performClick();
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dashboard.pause().stop().restart().start().resume();
            idleUntil(() -> true);
            assertNull(updateNotice());
        } finally {
            cloud.state().releaseVersionNr = 30;
            cloud.state().releaseVersion = "3.0";
        }
    }

    /** The notice of a newer release on the screen (the dialog with its checkbox), or null. */
    private static android.app.AlertDialog updateNotice() {
        // Returns the first showing dialog that has a checkBox view, and casts it to
        // android.app.AlertDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.checkBox) != null) {
                return (android.app.AlertDialog) dialog;
            }
        }
        return null;
    }
}
