/*
 * Drives the name step of the sign-up. The name screen is opened with the e-mail and password from
 * the step before, and its next button is pressed twice: once with only the first name, which must
 * start nothing, and once with both names, which must start the personal info screen with the
 * names and the e-mail as extras.
 */
package com.cydezo.healthcoach.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.DbTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class RegistrationStepsTest extends DbTestBase {

    @Test
    public void nameStepRequiresBothNamesAndHandsThemOnWithTheEmail() {
        Constants.IS_CLOUD = false;   // as in a fresh process (a password change of an earlier test sets it)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NameInfoScreen.class)
                .putExtra("EmailID", "new@example.org").putExtra("Password", "Secret#123");
        NameInfoScreen screen = Robolectric.buildActivity(NameInfoScreen.class, intent).setup().get();

        ((EditText) screen.findViewById(R.id.edFirstName)).setText("Eva");
        // With the last name still empty, the press must start no screen, so
        // getNextStartedActivity returns null.
        screen.findViewById(R.id.btn_name_info_next).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.edLastName)).setText("Lind");
        screen.findViewById(R.id.btn_name_info_next).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PersonalInfoScreen.class.getName(), next.getComponent().getClassName());
        // The three extras are joined with spaces so that one comparison checks all of them; a
        // missing extra would show up as null inside the string.
        assertEquals("Eva Lind new@example.org", next.getStringExtra("FirstName") + " "
                + next.getStringExtra("LastName") + " " + next.getStringExtra("EmailID"));
    }
}
