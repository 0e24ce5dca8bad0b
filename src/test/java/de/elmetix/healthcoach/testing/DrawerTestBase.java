/*
 * Base for tests that begin on the dashboard. Before each test it clears state that earlier tests
 * left in static fields, builds an account and lets a subclass fill it in onTheCloud. It then
 * signs in through DbTestBase.signIn and keeps the resulting dashboard controller in a static
 * field. Helpers such as addMedication drive further screens from that dashboard, and after each
 * test closeDashboard detaches it from the event bus and tears it down.
 */
package de.elmetix.healthcoach.testing;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.medication.MedicationUpdateData;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.DbTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import de.elmetix.healthcoach.R;
import vendor.cloud.CloudState;

/** A user signed in through the app's screens (DbTestBase.signIn) on a fresh database, on the dashboard. */
public abstract class DrawerTestBase extends DbTestBase {

    /** The signed-in user's account on the cloud. */
    protected CloudState.Account account;
    /**
     * The field is static so the static helpers can reach it. Each signedInUser replaces it, so it
     * holds the current test's dashboard, but only once that method has run.
     */
    private static ActivityController<TabbedActivity> signedIn;

    @Before
    public void signedInUser() throws Exception {
        // FileProvider keeps the folders of the first test's app in a static cache; each test has new ones.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // This reaches a private static field by reflection. If AndroidX renames sCache,
        // getDeclaredField throws NoSuchFieldException and every test built on this base fails in
        // setup.
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // screens of earlier tests may have asked the dashboard to jump somewhere
        Constants.isGotoBloodPressure = Constants.isGotoScale = Constants.isGotoActivity = Constants.isGotoSleep = false;
        Constants.isEditModeChanged = false;
        account = account(true);
        // onTheCloud runs before signIn, so whatever a subclass puts on the account is already
        // there when the sign-in reads it.
        onTheCloud(account);
        signedIn = signIn(account);
    }

    /** The account's state on the cloud before the user signs in (what other phones uploaded): none unless a test says. */
    protected void onTheCloud(CloudState.Account account) throws Exception {
    }

    /** The dashboard the signed-in user landed on. */
    protected static ActivityController<TabbedActivity> dashboard() {
        return signedIn;
    }

    /** The user adds a medication of this name: drawer, My medications, add, the name, save. Returns its id. */
    protected static int addMedication(String name) throws Exception {
        return addMedication(name, null);
    }

    /** The same, with this dose typed in unless it is null. */
    protected static int addMedication(String name, String dose) throws Exception {
        TabbedActivity dashboard = dashboard().get();
        // The dashboard shows the medication list in R.id.container, and the fragment found there
        // must have a view with btnAddMedication; requireView throws if it has none.
        openFromDrawer(dashboard, R.string.menu_lbl_MyMedications);
        Fragment list = dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
        list.requireView().findViewById(R.id.btnAddMedication).performClick();
        // The add button starts MedicationUpdateData for a result. Robolectric only records that
        // start, so the screen is built here from the recorded intent and set up by hand. If the
        // click started nothing, the recorded start is null and this line throws.
        MedicationUpdateData add = Robolectric.buildActivity(MedicationUpdateData.class,
                shadowOf(dashboard).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) add.findViewById(R.id.etMedicationName)).setText(name);
        if (dose != null) {
            ((EditText) add.findViewById(R.id.etMedicationDose)).setText(dose);
        }
        add.findViewById(R.id.tvSave).performClick();
        // The new id is read back by name. With two medications of the same name, the first value
        // the query returns is taken; with none, get(0) throws IndexOutOfBoundsException.
        return Integer.parseInt(column("Select MedicationId from Medication where MedicationName = ?", name).get(0));
    }

    /**
     * The dashboard registers on the app-wide event bus when it resumes and never leaves it; the signed-in
     * dashboard leaves it here, so it does not receive the next tests' events.
     */
    @After
    public void closeDashboard() {
        try {
            BleApi.getNotificationInstance().unregister(signedIn.get());
        } catch (IllegalArgumentException notRegistered) {
            // never resumed
        }
        try {
            // pause, stop and destroy are chained, so when one step throws because the test
            // already moved the dashboard past it, the later steps are skipped.
            signedIn.pause().stop().destroy();
        } catch (RuntimeException alreadyGone) {
            // a dashboard the test finished or stopped may not take every step
        }
    }
}
