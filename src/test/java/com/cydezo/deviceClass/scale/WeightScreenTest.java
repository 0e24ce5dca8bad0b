package com.cydezo.deviceClass.scale;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class WeightScreenTest extends MeasureTestBase {

    @Test
    public void showsTheWeeksWeightsInOverviewChartAndList() throws Exception {
        weigh(1, "71.0");
        weigh(0, "70.4");

        TabbedActivity host = openFromOverview(WEIGHT);
        ListView list = host.findViewById(R.id.scaleList);
        idleUntil(() -> list.getAdapter().getCount() >= 2 + 2 + 1);
        screenshot(host, "weight-screen");

        assertEquals("70.4", ((TextView) host.findViewById(R.id.tvCurrentWeightValue)).getText().toString());
        assertEquals(2 + 2 + 1, list.getAdapter().getCount());
    }

    @Test
    public void aDayPickedOnTheDateFieldOfANewWeighInIsStored() throws Exception {
        WeightUpdateData add = Robolectric.buildActivity(WeightUpdateData.class,
                new Intent(RuntimeEnvironment.getApplication(), WeightUpdateData.class).putExtra("isUpdatedRecord", false)).setup().get();
        ((EditText) add.findViewById(R.id.edupdate_gewicht_Activitylevel)).setText("3");
        pickDay(add.findViewById(R.id.edupdate_gewicht_date), 2);
        add.findViewById(R.id.gewicht_update).performClick();
        idleUntil(() -> !column("Select MeasurementDate from ScaleMeasurements").isEmpty());

        assertEquals(java.util.Arrays.asList(at(2, 0).substring(0, 10)), column("Select MeasurementDate from ScaleMeasurements"));
    }
}
