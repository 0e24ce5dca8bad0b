/*
 * Exercises the Settings entry of the dashboard drawer: each settings row opens its selection
 * screen, the current choice shows as checked, and a new choice lands in the Settings table. It
 * also turns on the PIN lock and checks that the PIN is asked for again after the app goes to the
 * background and comes back. openSettings must run first, because it fills the dashboard field
 * that every later helper uses. Robolectric shadows provide the started intents and dialogs, and
 * the database is read back with SQL through column. The language a test picks stays in static
 * state, so an @After method restores English.
 */
package com.cydezo.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.healthcoach.settings.DateFormatSelectionScreen;
import com.cydezo.healthcoach.settings.FirstDayofWeekSelectionScreen;
import com.cydezo.healthcoach.settings.LanguageSelectionScreen;
import com.cydezo.healthcoach.settings.TimeFormatSelectionScreen;
import com.cydezo.healthcoach.settings.UnitSelectionScreen;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's Settings: the settings list, its selection screens and the PIN lock. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends DrawerTestBase {

    /**
     * Set by openSettings and shared by the helpers; it is null until openSettings runs.
     */
    private TabbedActivity dashboard;

    private void openSettings() throws Exception {
        dashboard = dashboard().get();
        openFromDrawer(dashboard, R.string.action_settings);
        // The drawer entry must put a SettingsFragment into the dashboard's container.
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
    }

    /** Taps the settings row and opens the screen it starts. */
    private <T extends Activity> ActivityController<T> openFromSettings(int label, Class<T> screen) {
        // The row is found by its label text, so a changed string resource changes which row is
        // tapped.
        tap(dashboard.findViewById(R.id.list), dashboard.getString(label));
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup() runs the screen through create, start and resume, so its list is ready to read.
        return Robolectric.buildActivity(screen, started).setup();
    }

    /** The choices a selection screen lists, the checked one marked with a star. */
    private static List<String> choices(Activity screen) {
        // Row 0 is not read; the loop starts at index 1. Passing null as the convertView makes the
        // adapter build a fresh view for each row.
        ListView list = screen.findViewById(R.id.systemSettingListView);
        List<String> texts = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Appends "*" to the label when the row's checkbox is checked, so the expected list
            // encodes the current choice. For example, "24 hours*" means 24 hours is selected.
            texts.add(((TextView) row.findViewById(R.id.lblLanguageName)).getText() + (((CheckBox) row.findViewById(R.id.chkLanguage)).isChecked() ? "*" : ""));
        }
        return texts;
    }

    @Test
    public void eachSettingOpensItsSelectionScreenWhichShowsTheChoiceAndStoresANewOne() throws Exception {
        openSettings();
        // Each entry holds, in order: the settings label, the expected screen, the choice to tap,
        // the Settings column, the value stored, and the listed choices, or null to skip that
        // check. For example, tapping "12 hours" must store "12-hours" in TimeFormat.
        Object[][] settings = {
                {R.string.Settings_lbl_UnitSelection, UnitSelectionScreen.class, "Imperial (lb, ft)", "MetricFormat", "Imperial",
                        Arrays.asList("Metric (kg, cm)*", "Imperial (lb, ft)")},
                {R.string.Settings_lbl_DateFormat, DateFormatSelectionScreen.class, "yyyy-MM-dd", "DateFormat", "yyyy-MM-dd",
                        Arrays.asList("dd.MM.yyyy*", "dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd")},
                {R.string.Settings_lbl_TimeFormat, TimeFormatSelectionScreen.class, "12 hours", "TimeFormat", "12-hours",
                        Arrays.asList("12 hours", "24 hours*")},
                // the first day of the week is the phone's (a US phone: Sunday)
                {R.string.Settings_lbl_FirstDayOfWeek, FirstDayofWeekSelectionScreen.class, dashboard.getString(R.string.monday),
                        "FirstDayOfWeek", "1", Arrays.asList(dashboard.getString(R.string.sunday) + "*", dashboard.getString(R.string.monday))},
                {R.string.Settings_lbl_Languages, LanguageSelectionScreen.class, "Deutsch", "Language", "de-DE", null}};
        for (Object[] setting : settings) {
            Activity screen = openFromSettings((Integer) setting[0], (Class<? extends Activity>) setting[1]).get();
            // The language list is left out here, because the longer list is checked once German
            // has been chosen.
            if (setting[5] != null) assertEquals(setting[5], choices(screen));
            tap(screen.findViewById(R.id.systemSettingListView), (String) setting[2]);
            idleUntil(() -> true);
            // Finishing the screen returns to the settings list before the stored value is read.
            screen.finish();   // back to the settings list
            idleUntil(() -> true);
            // The column name is the assertion message. The query is built only from the fixed
            // names in the table above.
            assertEquals((String) setting[3], setting[4], column("Select " + setting[3] + " from Settings where UserId = 1").get(0));
        }
        // the languages in their own names, the user's checked
        List<String> languages = choices(openFromSettings(R.string.Settings_lbl_Languages, LanguageSelectionScreen.class).get());
        // German is marked because the loop picked Deutsch last, and the other languages appear in
        // their own names.
        assertEquals(19, languages.size());
        assertTrue(languages.toString(), languages.contains("Deutsch*") && languages.contains("English") && languages.contains("Français"));
    }

    @Test
    public void aPinSetInTheSettingsIsAskedForWhenTheAppComesBackToALockingScreen() throws Exception {
        openSettings();
        ListView list = dashboard.findViewById(R.id.list);
        // The Security row is found by its label among the list's row texts. Its switch is clicked
        // on a freshly built row view, which fires the adapter's listener.
        int security = rows(list).indexOf(dashboard.getString(R.string.lbl_Security));
        ((android.widget.Switch) list.getAdapter().getView(security, null, list).findViewById(R.id.switch1)).performClick();
        PinDialog newPin = (PinDialog) ShadowDialog.getLatestDialog();
        // The PIN is typed twice, to enter it and to confirm it. Then SafeLogin is 1 and the PIN
        // 1234 is stored.
        type(newPin, "1234");
        type(newPin, "1234");
        assertEquals(Arrays.asList("1|1234"), column("Select SafeLogin || '|' || SafeLoginPIN from User where UserId = 1"));

        // on a screen that locks the user leaves the app and comes back
        ActivityController<UnitSelectionScreen> units = openFromSettings(R.string.Settings_lbl_UnitSelection, UnitSelectionScreen.class);
        // Stopping and then restarting the unit screen stands for leaving the app and coming back
        // to a screen that locks.
        units.pause().stop();
        units.restart().resume();
        PinDialog lock = (PinDialog) ShadowDialog.getLatestDialog();
        // The lock must be a new dialog, not the one used to set the PIN.
        assertNotSame(newPin, lock);
        assertTrue(lock.isShowing());
        type(lock, "1234");
        // Typing the stored PIN dismisses the lock.
        assertTrue(!lock.isShowing());
    }

    @Test
    public void aDigitTypedInTheLastBoxAloneIsNoPin() throws Exception {
        openSettings();
        ListView list = dashboard.findViewById(R.id.list);
        int security = rows(list).indexOf(dashboard.getString(R.string.lbl_Security));
        ((android.widget.Switch) list.getAdapter().getView(security, null, list).findViewById(R.id.switch1)).performClick();
        PinDialog newPin = (PinDialog) ShadowDialog.getLatestDialog();
        // the user taps the last box first and types a digit, twice
        ((EditText) newPin.findViewById(R.id.etPinFourth)).setText("7");
        ((EditText) newPin.findViewById(R.id.etPinFourth)).setText("7");
        type(newPin, "1234");
        type(newPin, "1234");
        assertEquals(Arrays.asList("1|1234"), column("Select SafeLogin || '|' || SafeLoginPIN from User where UserId = 1"));
    }

    private static void type(PinDialog dialog, String pin) {
        int[] boxes = {R.id.etPinFirst, R.id.etPinSecond, R.id.etPinThird, R.id.etPinFourth};
        // Puts one character into each box, first to fourth. The pin must have at least four
        // characters, or substring throws.
        for (int i = 0; i < 4; i++) ((EditText) dialog.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
    }

    /** The language chosen here is the app's for the rest of the process: back to the one the other tests use. */
    @After
    public void languageBack() {
        // Resets the static language state and locale to en-US, because a test here stores German
        // and the process keeps it.
        Constants.IS_LANGUAGE = false;
        com.obbetia.connect.healthmanager.core.util.Utilities.setLocale("en-US", org.robolectric.RuntimeEnvironment.getApplication());
    }
}
