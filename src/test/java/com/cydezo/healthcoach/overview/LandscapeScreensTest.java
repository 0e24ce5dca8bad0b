package com.cydezo.healthcoach.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.widget.ListView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.dalnenor.bleapi.BluetoothLeApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class LandscapeScreensTest extends MeasureTestBase {

    /** The paired SAS75 is found and starts a transfer: the connection, and the transfer dialog it put up. */
    private static BluetoothGatt sensorTransfers() {
        advertise(device("SAS75", "AA:00:00:00:00:75"), 2, 1, 6);
        return accept(device("SAS75", "AA:00:00:00:00:75"), BluetoothLeApi.ACTIVITY_HISTORY, BluetoothLeApi.ACTIVITY_USER_SETTING);
    }

    private static ProgressDialog transferDialog() {
        ProgressDialog transfer = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog) {
                transfer = (ProgressDialog) shown;
            }
        }
        return transfer;
    }

    /**
     * The user presses Back on the activity chart held in landscape (the system hands Back on as finishAfterTransition,
     * which the chart ignores there), the sensor starts a transfer and the user goes to the home screen. The transfer
     * ends while the chart is away: back on it, the dialog is gone and the chart turns with the phone again. A later
     * such transfer's dialog goes with the chart when the chart is destroyed.
     */
    @Test
    @Config(qualifiers = "land")
    public void activityChartLetsGoOfATransferThatEndedWhileItWasAway() throws Exception {
        hangUp(pairSas75(dashboard().get()).gatt);
        ActivityController<ActivitySensorChartLandscape> chart = Robolectric.buildActivity(ActivitySensorChartLandscape.class).setup();
        chart.get().finishAfterTransition();
        BluetoothGatt gatt = sensorTransfers();
        ProgressDialog transfer = transferDialog();
        assertEquals(chart.get().getString(R.string.BM85_DataTransfer), shadowOf(transfer).getMessage().toString());
        assertTrue(transfer.isShowing());
        chart.pause().stop();
        hangUp(gatt);
        chart.restart().resume();
        assertFalse(transfer.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, chart.get().getRequestedOrientation());

        chart.get().finishAfterTransition();
        gatt = sensorTransfers();
        assertTrue(transfer.isShowing());
        chart.pause().stop().destroy();
        assertFalse(transfer.isShowing());
        hangUp(gatt);
    }

    private static void twoWeighings() {
        weigh(1, "70");
        weigh(0, "72");
    }

    @Test
    public void weightListShowsTheUsersMeasurements() throws Exception {
        twoWeighings();
        WeightDataListLandscape screen = Robolectric.buildActivity(WeightDataListLandscape.class).setup().get();
        ListView list = screen.findViewById(R.id.lstBloodPressureLandscape);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void weightListOpenedOnATabletHeldUprightCloses() throws Exception {
        // a tablet whose natural orientation is landscape: held upright, its display is turned by 90 degrees
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        WeightDataListLandscape screen = Robolectric.buildActivity(WeightDataListLandscape.class).setup().get();
        assertTrue(screen.isFinishing());
    }
}
