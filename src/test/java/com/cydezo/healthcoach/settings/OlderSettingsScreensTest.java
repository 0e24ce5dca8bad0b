package com.cydezo.healthcoach.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import androidx.appcompat.widget.SwitchCompat;

import com.obbetia.connect.healthmanager.data.DbTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class OlderSettingsScreensTest extends DbTestBase {

    @Test
    public void synchronizationSettingsShowAndStoreTheUsersChoice() {
        column("Insert into UserSyncSettings (UserId, IsAutoSync, SyncTimeInterval, Wireless, MobileDataConnection, Roaming)"
                + " values (1, 1, 30, 1, 0, 0)");
        ActivityController<SynchronizationSettings> controller = Robolectric.buildActivity(SynchronizationSettings.class).setup();
        SynchronizationSettings screen = controller.get();
        SwitchCompat autoSync = screen.findViewById(R.id.swAutoSync);
        CheckBox wireless = screen.findViewById(R.id.cbSyncWireless);
        CheckBox mobile = screen.findViewById(R.id.cbSyncMobileData);
        assertTrue(autoSync.isChecked() && wireless.isChecked() && !mobile.isChecked());

        autoSync.setChecked(false);
        mobile.setChecked(true);
        screen.findViewById(R.id.btnSaveSyncSettings).performClick();

        assertEquals(Arrays.asList("0", "1", "1"),
                column("Select IsAutoSync from UserSyncSettings where UserId = 1 union all "
                        + "Select Wireless from UserSyncSettings where UserId = 1 union all "
                        + "Select MobileDataConnection from UserSyncSettings where UserId = 1"));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertFalse(Shadows.shadowOf(screen).getResultIntent().getBooleanExtra("AutoSyncStatus", true));
        assertTrue(screen.isFinishing());
    }
}
