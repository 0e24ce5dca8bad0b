/*
 * Checks the sync settings screen against the database. Both choices start ticked; the user
 * unticks them and saves, and both the stored row and the result handed back must show the new
 * choice.
 */
package com.cydezo.healthcoach.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

@RunWith(RobolectricTestRunner.class)
public class OlderSettingsScreensTest extends DrawerTestBase {

    @Test
    public void synchronizationSettingsShowAndStoreTheUsersChoice() {
        SynchronizationSettings screen = Robolectric.buildActivity(SynchronizationSettings.class).setup().get();
        SwitchCompat autoSync = screen.findViewById(R.id.swAutoSync);
        CheckBox wireless = screen.findViewById(R.id.cbSyncWireless);
        assertTrue(autoSync.isChecked() && wireless.isChecked());

        autoSync.setChecked(false);
        wireless.setChecked(false);
        screen.findViewById(R.id.btnSaveSyncSettings).performClick();

        // The row's three columns are joined with bars: auto sync and wireless are now 0, and the
        // mobile data choice, which was not touched, is still 1.
        assertEquals(List.of("0|0|1"), column("Select IsAutoSync || '|' || Wireless || '|' || MobileDataConnection"
                + " from UserSyncSettings where UserId = 1"));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        // The default of true makes the check fail if the extra is missing, so it passes only when
        // the screen really sends false.
        assertFalse(Shadows.shadowOf(screen).getResultIntent().getBooleanExtra("AutoSyncStatus", true));
    }
}
