package com.cydezo.settings;

import android.app.AlertDialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.export.ExportTest;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;
import de.elmetix.healthcoach.testing.ShadowPdfDocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class SettingsFragmentTest extends DrawerTestBase {

    private Fragment openSettings() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        openFromDrawer(dashboard, R.string.action_settings);
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void unitsSwitchedToImperialAreStoredQueuedAndTheExportShowsPounds() throws Exception {
        insert("LookupDetails", "LookupMasterId", 6, "Culture", "en-US", "Value", "Metric", "DisplayText", "Metric (kg, cm)", "Sequence", 1, "IsDeleted", 0);
        insert("LookupDetails", "LookupMasterId", 6, "Culture", "en-US", "Value", "Imperial", "DisplayText", "Imperial (lb, ft)", "Sequence", 2, "IsDeleted", 0);
        Fragment settings = openSettings();
        settings.requireView().findViewById(R.id.llUnitSelection).performClick();
        AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(units).clickOnItem(1);

        assertEquals(Arrays.asList("Imperial|A3.0DEV1SET0000001"), column("Select MetricFormat||'|'||UpdatedSource from Settings where UserId=1"));
        assertEquals(Collections.singletonList("Settings"), column("Select TableName from SynchronizationQueue"));
        assertEquals("Imperial", Constants.METRIC_FORMAT);
        assertEquals("Imperial (lb, ft)", ((TextView) settings.requireView().findViewById(R.id.tvUnitSelectionValue)).getText().toString());

        weighInToday();
        String csv = new String(Files.readAllBytes(ExportTest.export(R.id.rbExportDocumentTypeCsv, "HealthCoachApp_DataExport.csv").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("lb") && csv.contains("159"));
        assertFalse(csv, csv.contains("72"));
    }

    @Test
    public void syncOverMobileDataSwitchedOffIsStoredAndUsed() throws Exception {
        Fragment settings = openSettings();
        settings.requireView().findViewById(R.id.swSyncMobileData).performClick();
        assertEquals(Collections.singletonList("0"), column("Select MobileDataConnection from UserSyncSettings where UserId=1"));
        assertFalse(Constants.isAutomaticSyncMobileDataSelected);
    }
}
