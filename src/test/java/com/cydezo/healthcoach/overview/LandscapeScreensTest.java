package com.cydezo.healthcoach.overview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalnenor.bleapi.ReceivedMeasurementPackage;
import com.obbetia.connect.healthmanager.core.json.WeightSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

@RunWith(RobolectricTestRunner.class)
public class LandscapeScreensTest extends DrawerTestBase {

    private static ReceivedMeasurementPackage reading(double kg, int day) {
        int steps = (int) Math.round(kg * 200);
        ReceivedMeasurementPackage p = new ReceivedMeasurementPackage();
        p.weightMeasurementData = new byte[]{0, (byte) steps, (byte) (steps >> 8), (byte) 0xE8, 0x07, 5, (byte) day, 8, 0, 0, 1, 0, 0, 0, 0};
        p.bodyCompositionData = new byte[14];
        return p;
    }

    private static GraphicalView findChart(View view) {
        if (view instanceof GraphicalView) return (GraphicalView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GraphicalView chart = findChart(((ViewGroup) view).getChildAt(i));
                if (chart != null) return chart;
            }
        }
        return null;
    }

    private static void twoWeighings() {
        Constants.currentUserWeightSettings = new WeightSettings();
        GewichtDataHelper helper = new GewichtDataHelper(RuntimeEnvironment.getApplication());
        helper.insertMeasurementReceivedByScale(2, reading(70, 8), 0);
        helper.insertMeasurementReceivedByScale(2, reading(72, 9), 0);
        helper.reCalculateAverages(1);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            awaitBackgroundWork();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void weightListShowsTheUsersMeasurements() throws Exception {
        twoWeighings();
        WeightDataListLandscape screen = Robolectric.buildActivity(WeightDataListLandscape.class).setup().get();
        settle();
        ListView list = screen.findViewById(R.id.lstBloodPressureLandscape);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void weightChartPlotsTheUsersMeasurements() throws Exception {
        twoWeighings();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeightChartLandscape.class).putExtra("currentGraph", 0);
        WeightChartLandscape screen = Robolectric.buildActivity(WeightChartLandscape.class, intent).setup().get();
        for (int i = 0; i < 20 && findChart(screen.getWindow().getDecorView()) == null; i++) {
            awaitBackgroundWork();
            shadowOf(Looper.getMainLooper()).idle();
        }
        GraphicalView chart = findChart(screen.getWindow().getDecorView());
        assertEquals(2, chart.getChart().getDataset().getSeriesAt(0).getItemCount());
    }
}
