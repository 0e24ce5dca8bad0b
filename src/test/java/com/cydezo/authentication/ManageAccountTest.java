/*
 * Exercises the account screen reached from the profile after a log-in. It covers changing the
 * password on the cloud, refusing a wrong current password, listing log-ins, removing another
 * phone of the account and deleting the account. Each test walks the app's own screens, building
 * every next activity from the intent the previous one started and checking its class first.
 */
package com.cydezo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.authentication.changePassword.ManageAccount;
import com.cydezo.authentication.changePassword.UpdatePasswordScreen;
import com.cydezo.authentication.clientManagement.ClientManagement;
import com.cydezo.authentication.loginActivity.LoginActivity;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.user.ProfileUpdateScreen;
import com.obbetia.connect.healthmanager.core.json.ClientInformationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.elmetix.healthcoach.R;
import vendor.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class ManageAccountTest extends CloudScreenTest {

    /**
     * The account of the current test. Its fields follow the cloud's state, so the tests read the
     * password and the Device records from it.
     */
    private CloudState.Account account;

    /** Logs in, on the dashboard the log-in opens opens the profile as the drawer does and from it the account screen. */
    private ManageAccount manageAccount() {
        account = account(true);
        // The dashboard is set up from the log-in's intent before the profile opens.
        open(TabbedActivity.class, started(logIn(account.email, PASSWORD)));
        ProfileUpdateScreen profile = Robolectric.buildActivity(ProfileUpdateScreen.class).setup().get();
        profile.findViewById(R.id.tvManageAccounts).performClick();
        return open(ManageAccount.class, started(profile));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails with a readable class mismatch, rather than a cast or start error, when a screen
        // starts something else.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Presses the first button of the dialog on top. */
    private static void confirm() {
        // Unlike in GdprConsentTest, these dialogs are the androidx AlertDialog, so the wait
        // matches only that class.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void changePasswordChangesItOnTheCloud() {
        ManageAccount screen = manageAccount();
        screen.findViewById(R.id.tvChangePassword).performClick();
        UpdatePasswordScreen change = open(UpdatePasswordScreen.class, started(screen));
        type(change, R.id.ed_prev_Pass, PASSWORD);
        type(change, R.id.ed_password, "Blue-Pear-2025!x");
        type(change, R.id.ed_confirmpwd, "Blue-Pear-2025!x");
        change.findViewById(R.id.btnSaveChangesPassword).performClick();
        // The dialog shows the message with its line breaks turned into spaces, so the expected
        // text is changed the same way.
        assertEquals(change.getString(R.string.Validations_PasswordUpdatedSuccessfully).replace("\n", " "), dialogMessage());
        assertEquals("Blue-Pear-2025!x", account.password);
    }

    @Test
    public void aWrongCurrentPasswordChangesNothing() {
        ManageAccount screen = manageAccount();
        screen.findViewById(R.id.tvChangePassword).performClick();
        UpdatePasswordScreen change = open(UpdatePasswordScreen.class, started(screen));
        type(change, R.id.ed_prev_Pass, "Not-My-Password-1");
        type(change, R.id.ed_password, "Blue-Pear-2025!x");
        type(change, R.id.ed_confirmpwd, "Blue-Pear-2025!x");
        change.findViewById(R.id.btnSaveChangesPassword).performClick();
        assertEquals(change.getString(R.string.changePassword_info_incorrect), dialogMessage());
        assertEquals(PASSWORD, account.password);
    }

    @Test
    public void loginHistoryListsTheLogInsOfTheAccountOnceTheDashboardSyncedAfterTheLogIn() {
        ManageAccount screen = manageAccount();
        screen.findViewById(R.id.tvLoginActivity).performClick();
        LoginActivity history = open(LoginActivity.class, started(screen));
        RecyclerView list = history.findViewById(R.id.rvLoginActivity);
        // There is no assert after this: the test's condition is the list reaching exactly one
        // row, the one log-in.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    /**
     * A second phone logs in to the account, its cloud record then holding this Source unless it is null; this phone
     * synchronises, opens its phones and removes the second one, which leaves the list.
     */
    private void removeTheOtherPhone(String source) {
        ManageAccount screen = manageAccount();
        phone("phone-2", "Pixel 2");
        next(logIn(account.email, PASSWORD));
        // Confirms the second phone through its mail, so that its record exists in the account's
        // Device table.
        cloud.state().openMail(cloud.state().lastMail(account.email, "VerifyDevice").token, null);
        for (CloudState.Rec r : account.tables.get("Device")) {
            // Source and RecordIdentifier are replaced only when the source is non-null, and only
            // in phone-2's records.
            if (source != null && r.data.get("DeviceId").getAsString().equals("phone-2")) {
                r.data.addProperty("Source", source);
                r.data.addProperty("RecordIdentifier", source);
            }
        }
        // Back to phone-1 with its own model before syncing, so the sync and the list run as this
        // phone.
        phone("phone-1", ownModel);
        new Synchronization(screen).startSynchronization();

        screen.findViewById(R.id.tvClientManagement).performClick();
        ClientManagement phones = open(ClientManagement.class, started(screen));
        idleUntil(() -> phones.getClientInformationModel().size() == 2);
        // The order of the two entries is not assumed; the index of phone-2 is looked up.
        int other = phones.getClientInformationModel().get(0).getDeviceId().equals("phone-2") ? 0 : 1;
        RecyclerView list = phones.findViewById(R.id.rvClientInfo);
        // A fixed 480 by 800 measure and layout makes the RecyclerView bind its rows; without it,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View delete = list.findViewHolderForAdapterPosition(other).itemView.findViewById(R.id.ivDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Removal asks for confirmation first.
        confirm();
        idleUntil(() -> phones.getClientInformationModel().size() == 1);
        assertEquals("phone-1", phones.getClientInformationModel().get(0).getDeviceId());
    }

    @Test
    public void anotherPhoneOfTheAccountCanBeRemoved() {
        removeTheOtherPhone(null);
        for (CloudState.Rec r : account.tables.get("Device")) {
            // Every Device record must have IsDeleted true exactly when it belongs to phone-2. A
            // phone-1 record passes with false equal to false.
            assertEquals(r.data.get("DeviceId").getAsString().equals("phone-2"), r.data.get("IsDeleted").getAsBoolean());
        }
    }

    @Test
    public void anotherPhoneWhoseCloudRecordLacksTheTagCanBeRemoved() {
        // The same removal, with this value written into the record's Source and RecordIdentifier.
        removeTheOtherPhone("WEB7DEV000042");
    }

    @Test
    public void deleteAccountRemovesItFromTheCloud() {
        ManageAccount screen = manageAccount();
        screen.findViewById(R.id.btnDeleteAccount).performClick();
        // Deletion goes through one confirmation. After it, the confirmation message shows, the
        // cloud no longer knows the account and a Deleted mail has been sent.
        confirm();
        assertEquals(screen.getString(R.string.Delete_Email_Confirmation), dialogMessage());
        assertNull(cloud.state().account(account.email));
        assertTrue(cloud.state().lastMail(account.email, "Deleted") != null);
    }
}
