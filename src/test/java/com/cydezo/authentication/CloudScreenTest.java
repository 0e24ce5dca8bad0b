/*
 * Base for the account-screen tests. Before each test it starts the cloud replacement, presents
 * the device as phone-1 with its real model and runs the app's launch chain. It also offers
 * helpers that type into a screen, press log-in, read the next started screen, switch the phone
 * identity and wait for a dialog's message.
 */
package com.cydezo.authentication;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.cydezo.authentication.login.LogInScreenNew;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.DbTestBase;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import de.elmetix.healthcoach.LaunchChain;
import de.elmetix.healthcoach.R;

/** Runs the account screens on a fresh app database against the replacement cloud on this machine. */
public abstract class CloudScreenTest extends DbTestBase {
    /** The model of the phone the tests run on. */
    protected static String ownModel;

    @Before
    public void pointAppAtCloud() throws Exception {
        // The cloud comes first and the launch chain last, so the splash start-up already sees
        // this phone's id and model.
        cloud();
        // a fresh app process: no password change pending
        Constants.isPasswordUpdated = false;
        // Read before phone() overrides the model, so tests that move to another phone can switch
        // back with it.
        ownModel = Build.MODEL;
        phone("phone-1", ownModel);
        // the app starts on this phone: its splash screen sets the app up before any of these screens opens
        new LaunchChain(false).start(3000);
    }

    /** Logs in on the log-in screen and returns it. */
    protected static LogInScreenNew logIn(String email, String password) {
        LogInScreenNew screen = Robolectric.buildActivity(LogInScreenNew.class).setup().get();
        type(screen, R.id.ed_login_emailadd, email);
        type(screen, R.id.ed_login_password, password);
        // The click only starts the log-in; callers read its result through next or dialogMessage.
        screen.findViewById(R.id.btn_info_next).performClick();
        return screen;
    }

    /** The class of the screen that the given one starts next. */
    protected static String next(Activity screen) {
        return started(screen).getComponent().getClassName();
    }

    /** Uses the app from another phone (its id and model) until the test ends. */
    protected static void phone(String id, String model) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        ShadowBuild.setModel(model);
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Waits for a dialog with a message and returns the message. */
    protected static String dialogMessage() {
        // Waits until the latest dialog is showing and has a message view, then reads from
        // whichever dialog is latest. A caller expecting a second dialog must wait until the
        // message changes.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
