/*
 * Drives sign-up through the app's own screens and checks the registration form's rules. The first
 * test follows the path a new user takes: the welcome screen, the consent dialog, the registration
 * form and then the profile form. It moves between screens by taking the intent each one started
 * and building the next activity from it with open. At the end it checks the inherited cloud state
 * for the stored account and a verification mail. The second test builds several filled-in
 * registration screens with registration and checks, for each input, whether Next is enabled and
 * which message appears under which field.
 */
package com.cydezo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.authentication.registration.RegistrationScreen;
import com.cydezo.common.ClientHandleActivity;
import com.cydezo.common.utility.extendedControls.GDPRDialog;
import com.cydezo.user.ProfileUpdateScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends CloudScreenTest {

    /**
     * The class check runs before the build, so a wrong navigation fails here and names both
     * classes. Without it the failure would come later as a cast error or a missing view. setup()
     * takes the activity through create, start and resume, so its views can be read and clicked
     * right away.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Both address fields always get the same value and the box is always ticked. The state of
     * Next therefore depends only on the given address and the two password values.
     */
    private static RegistrationScreen registration(String email, String password, String repeated) {
        RegistrationScreen screen = Robolectric.buildActivity(RegistrationScreen.class).setup().get();
        type(screen, R.id.ed_emailadd, email);
        type(screen, R.id.edConfirmEmailAdd, email);
        type(screen, R.id.ed_password, password);
        type(screen, R.id.ed_confirmpwd, repeated);
        tickTheBoxByTheStatement(screen);
        return screen;
    }

    @Test
    public void signUpCreatesTheAccountAndAsksToConfirmTheAddress() {
        // nanoTime makes an address that no account in the cloud state holds yet, not even one
        // from an earlier test.
        String email = "new." + System.nanoTime() + "@example.org";
        WelcomeScreenNew welcome = Robolectric.buildActivity(WelcomeScreenNew.class).setup().get();
        welcome.findViewById(R.id.btn_sign_up).performClick();
        // A lambda may only capture effectively final locals, so the one-element array is how it
        // hands back the dialog it finds. The wait ends only when the fragment exists and its
        // Dialog has also been created, because the click below needs that Dialog's view.
        GDPRDialog[] consent = new GDPRDialog[1];
        idleUntil(() -> (consent[0] = dialog(welcome)) != null && consent[0].getDialog() != null);
        consent[0].getDialog().findViewById(R.id.btnConsentAccept).performClick();

        RegistrationScreen registration = open(RegistrationScreen.class, started(welcome));
        type(registration, R.id.ed_emailadd, email);
        type(registration, R.id.edConfirmEmailAdd, email);
        type(registration, R.id.ed_password, PASSWORD);
        type(registration, R.id.ed_confirmpwd, PASSWORD);
        // Every field holds valid input here, yet Next stays disabled. Together with the assert
        // after the tick, this shows that the privacy box alone enables it.
        assertFalse(registration.findViewById(R.id.btn_email_info_next).isEnabled());
        tickTheBoxByTheStatement(registration);
        assertTrue(registration.findViewById(R.id.btn_email_info_next).isEnabled());
        registration.findViewById(R.id.btn_email_info_next).performClick();

        ProfileUpdateScreen profile = open(ProfileUpdateScreen.class, started(registration));
        type(profile, R.id.etFirstName, "Ann");
        type(profile, R.id.etSureName, "Lee");
        profile.findViewById(R.id.btnSaveProfile).performClick();

        // The save on the profile screen starts ClientHandleActivity and tags it with fromWhere.
        // The cloud keeps the password exactly as typed and holds a VerifyEmail mail for the new
        // address.
        Intent confirm = started(profile);
        assertEquals(ClientHandleActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("ProfileUpdateScreen", confirm.getStringExtra("fromWhere"));
        assertEquals(PASSWORD, cloud.state().account(email).password);
        assertNotNull(cloud.state().lastMail(email, "VerifyEmail"));
    }

    @Test
    public void nextNeedsAValidAddressAndAPasswordOfTwelveLettersAndDigitsBothRepeatedExactlyAndSaysWhatIsWrong() {
        String email = "annlee@example.org";
        RegistrationScreen valid = registration(email, PASSWORD, PASSWORD);
        assertTrue(valid.findViewById(R.id.btn_email_info_next).isEnabled());
        // With valid input, the messages under the address, its confirmation and the repeated
        // password all stay GONE.
        for (int message : new int[] {R.id.tvEmailInfo, R.id.tvConfirmEmailInfo, R.id.tvConfirmPasswordInfo}) {
            assertEquals(View.GONE, valid.findViewById(message).getVisibility());
        }
        // Each rejected password fails a different check. "Short-1" has only 7 characters.
        // "Only-Letters-Here" has no digit. "annlee-2024-Secret" is long and has letters and
        // digits, but it holds the address's part before the @.
        assertFalse(registration(email, "Short-1", "Short-1").findViewById(R.id.btn_email_info_next).isEnabled());
        assertFalse(registration(email, "Only-Letters-Here", "Only-Letters-Here").findViewById(R.id.btn_email_info_next).isEnabled());
        assertFalse(registration(email, "annlee-2024-Secret", "annlee-2024-Secret").findViewById(R.id.btn_email_info_next).isEnabled());

        // The repetition differs only by one trailing character. The message for this appears
        // under the confirmation field, not under the password.
        RegistrationScreen repeatedPassword = registration(email, PASSWORD, PASSWORD + "x");
        assertFalse(repeatedPassword.findViewById(R.id.btn_email_info_next).isEnabled());
        assertShows(repeatedPassword, R.id.tvConfirmPasswordInfo, R.string.Validations_PasswordDoesNotMatch);

        // The address has no @, so the message appears under the first address field.
        RegistrationScreen wrongAddress = registration("annlee.example.org", PASSWORD, PASSWORD);
        assertFalse(wrongAddress.findViewById(R.id.btn_email_info_next).isEnabled());
        assertShows(wrongAddress, R.id.tvEmailInfo, R.string.Validations_EmailValidationMessage);

        // Only the confirmation changes here, on the screen that was valid, so this mismatch alone
        // disables Next again. The two values differ only in their top-level domain.
        type(valid, R.id.edConfirmEmailAdd, "annlee@example.com");
        assertFalse(valid.findViewById(R.id.btn_email_info_next).isEnabled());
        assertShows(valid, R.id.tvConfirmEmailInfo, R.string.Validations_EmailDoesNotMatch);
    }

    /** Taps the box a user sees beside the privacy statement. */
    private static void tickTheBoxByTheStatement(Activity screen) {
        // The box is found by where it sits, not by its id: it is the first visible CheckBox among
        // the children of the statement text's parent. isShown skips boxes in the same row that
        // are hidden. If no box qualifies, the test fails rather than going on with the box
        // unticked.
        ViewGroup row = (ViewGroup) screen.findViewById(R.id.txtNewsLetters).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof CheckBox && row.getChildAt(i).isShown()) {
                row.getChildAt(i).performClick();
                return;
            }
        }
        fail("no box beside the privacy statement");
    }

    /** The message under a field is shown and reads as the given text. */
    private static void assertShows(Activity screen, int view, int message) {
        TextView shown = screen.findViewById(view);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(screen.getString(message), shown.getText().toString());
    }

    /**
     * Returns the first GDPRDialog among the support fragments, or null while none has been added
     * yet. The idleUntil in the first test keeps polling until the result is not null.
     */
    private static GDPRDialog dialog(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof GDPRDialog) {
                return (GDPRDialog) f;
            }
        }
        return null;
    }
}
