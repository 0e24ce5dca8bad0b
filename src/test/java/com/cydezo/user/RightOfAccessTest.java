package com.cydezo.user;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.google.gson.JsonObject;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;
import vendor.cloud.CloudServer;
import vendor.cloud.CloudState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class RightOfAccessTest extends DrawerTestBase {
    private static final String PASSWORD = "Anna-Secret-2024";
    private CloudServer cloud;

    @Before
    public void cloudAccount() throws Exception {
        cloud = CloudServer.start(0);
        System.setProperty(CloudServer.SETTING, cloud.setting());
        CloudState.Account account = cloud.state().createAccount(Constants.EMAIL_ID, PASSWORD, new JsonObject(), null);
        Constants.encryptedPassword = CloudState.encryptPassword(PASSWORD);
        Constants.FINAL_IDENTIFIER = account.finalIdentifier;
        // Automatic sync off, so the dashboard stays as it is while the right of access talks to the cloud.
        DatabaseManager.getInstance().openDatabase().execSQL("UPDATE UserSyncSettings SET Wireless=0, MobileDataConnection=0");
        DatabaseManager.getInstance().closeDatabase();
    }

    @After
    public void stopCloud() {
        if (cloud != null) cloud.stop();
        System.clearProperty(CloudServer.SETTING);
    }

    private static boolean shown(Fragment fragment, int view) {
        return fragment.requireView().findViewById(view).getVisibility() == View.VISIBLE;
    }

    @Test
    public void noRequestYetThenSubmittedThenShownAsOpenWithItsDate() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        openFromDrawer(dashboard, R.string.menu_lbl_RightOfAccess);
        Fragment roa = dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
        idleUntil(() -> shown(roa, R.id.btnRoaExport));
        assertFalse(shown(roa, R.id.tvRoaLastExportDate));

        roa.requireView().findViewById(R.id.btnRoaExport).performClick();
        idleUntil(() -> shown(roa, R.id.tvRoaExportSucceed));
        assertFalse(shown(roa, R.id.btnRoaExport));
        assertEquals(false, cloud.state().account(Constants.EMAIL_ID).rightOfAccessDate.isEmpty());

        dashboard.onBackPressed();
        idleUntil(() -> !(dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RightOfAccessFragment));
        openFromDrawer(dashboard, R.string.menu_lbl_RightOfAccess);
        Fragment again = dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
        idleUntil(() -> again.getView() != null && shown(again, R.id.tvRoaRequestAlreadyProcessed));
        assertFalse(shown(again, R.id.btnRoaExport));
        assertFalse(((TextView) again.requireView().findViewById(R.id.tvRoaLastExportDateData)).getText().toString().isEmpty());
    }
}
