package com.cydezo.deviceClass.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.common.contact.ContactActivity;
import com.cydezo.common.legalInformation.DataPrivacyActivity;
import com.cydezo.common.legalInformation.Disclaimer;
import com.cydezo.common.legalInformation.PrivacyPolicy;
import com.cydezo.common.legalInformation.TermsOfSales;
import com.cydezo.export.Export;
import com.cydezo.medication.MedicationDataListFragment;
import com.cydezo.settings.ActivityMyDevices;
import com.cydezo.settings.SettingsFragment;
import com.cydezo.targetSettings.TargetSettingScreen;
import com.cydezo.user.ProfileUpdateScreen;
import com.cydezo.user.RightOfAccessFragment;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every drawer item opens its screen; Back closes the drawer, then returns to the overview; log out ends on Welcome. */
@RunWith(RobolectricTestRunner.class)
public class DrawerItemsTest extends DrawerTestBase {

    private static Fragment shown(TabbedActivity dashboard) {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void itemsOpenTheirScreens() throws Exception {
        insert("AppConfig", "Type", "RateAppConfig", "Key", "AndroidRateAppLink", "Value", "market://details?id=de.elmetix.healthcoach", "IsDeleted", 0);
        TabbedActivity dashboard = dashboard().get();
        Object[][] screens = {
                {R.string.Settings_lbl_UserSettings, ProfileUpdateScreen.class}, {R.string.menu_lbl_MyDevices, ActivityMyDevices.class},
                {R.string.menu_lbl_ExportData, Export.class}, {R.string.menu_lbl_contact, ContactActivity.class},
                {R.string.menu_lbl_imprint, PrivacyPolicy.class}, {R.string.menu_lbl_Privacy, TermsOfSales.class},
                {R.string.menu_lbl_disclaimer, Disclaimer.class}, {R.string.menu_lbl_Consent, DataPrivacyActivity.class}};
        for (Object[] screen : screens) {
            openFromDrawer(dashboard, (Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
        // the target opens from the profile as the drawer opens it, in an app that has read no target weight yet
        openFromDrawer(dashboard, R.string.Settings_lbl_UserSettings);
        ProfileUpdateScreen profile = Robolectric.buildActivity(ProfileUpdateScreen.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.tvMyTarget).performClick();
        Robolectric.buildActivity(TargetSettingScreen.class, shadowOf(profile).getNextStartedActivity()).setup();
        openFromDrawer(dashboard, R.string.menu_lbl_rateApp);
        Intent store = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("market://details?id=de.elmetix.healthcoach", store.getDataString());

        openFromDrawer(dashboard, R.string.menu_lbl_MyMedications);
        assertTrue(shown(dashboard) instanceof MedicationDataListFragment);
        openFromDrawer(dashboard, R.string.action_settings);
        assertTrue(shown(dashboard) instanceof SettingsFragment);
        openFromDrawer(dashboard, R.string.menu_lbl_RightOfAccess);
        assertTrue(shown(dashboard) instanceof RightOfAccessFragment);

        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        idleUntil(() -> true);
        dashboard.onBackPressed();
        idleUntil(() -> true);
        assertTrue("Back with the drawer open only closes it", shown(dashboard) instanceof RightOfAccessFragment);
        drawer.closeDrawer(Gravity.LEFT, false);
        dashboard.onBackPressed();
        idleUntil(() -> true);
        assertTrue(shown(dashboard) instanceof OverviewScreenNew);
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void logOutReturnsToWelcome() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        openFromDrawer(dashboard, R.string.lbl_Logout);
        assertEquals(WelcomeScreenNew.class.getName(), started(dashboard).getComponent().getClassName());
        assertEquals(java.util.Arrays.asList("0"), column("Select IsLastActive from User where UserId = 1"));
    }
}
