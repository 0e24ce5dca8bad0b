package com.cydezo.healthcoach.overview;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class LandscapeScreensTest extends MeasureTestBase {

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
    public void weightChartPlotsTheUsersMeasurements() throws Exception {
        twoWeighings();
        // the chart reads the averages, which only the older generation's sync download rebuilt (this program's does not)
        new GewichtDataHelper(RuntimeEnvironment.getApplication()).reCalculateAverages(1);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeightChartLandscape.class).putExtra("currentGraph", 0);
        WeightChartLandscape screen = Robolectric.buildActivity(WeightChartLandscape.class, intent).setup().get();
        idleUntil(() -> findChart(screen.getWindow().getDecorView()) != null);
        GraphicalView chart = findChart(screen.getWindow().getDecorView());
        assertEquals(2, chart.getChart().getDataset().getSeriesAt(0).getItemCount());
    }
}
