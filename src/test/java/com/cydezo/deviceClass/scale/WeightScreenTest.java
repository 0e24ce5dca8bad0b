package com.cydezo.deviceClass.scale;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.obbetia.connect.healthmanager.core.json.WeightSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;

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

    static int weigh(String time, double kg) {
        ContentValues v = new ContentValues();
        v.put("UserId", 1);
        v.put("MeasurementDate", time.substring(0, 10));
        v.put("MeasurementTime", time);
        v.put("WeightKg", kg);
        v.put("WeightPound", kg * 2.2046);
        v.put("BMI", 22.5);
        v.put("IsAddedManually", true);
        v.put("IsDeleted", false);
        v.put("IncludeInGraph", true);
        v.put("Source", "AN030DEVSCM" + time);
        GewichtDataHelper helper = new GewichtDataHelper(RuntimeEnvironment.getApplication());
        return helper.insertScaleMeasurementRecord(v);
    }

    @Test
    public void showsTheWeeksWeightsInOverviewChartAndList() throws Exception {
        Constants.currentUserWeightSettings = new WeightSettings();
        weigh(at(1, 8), 71.0);
        weigh(at(0, 8), 70.4);

        TabbedActivity host = openFromOverview(WEIGHT);
        ListView list = host.findViewById(R.id.scaleList);
        idleUntil(() -> list.getAdapter().getCount() >= 2 + 2 + 1);
        screenshot(host, "weight-screen");

        assertEquals("70.4", ((TextView) host.findViewById(R.id.tvCurrentWeightValue)).getText().toString());
        assertEquals(2 + 2 + 1, list.getAdapter().getCount());
    }

    @Test
    public void aDayPickedOnTheDateFieldOfANewWeighInIsStored() throws Exception {
        Constants.currentUserWeightSettings = new WeightSettings();
        WeightUpdateData add = Robolectric.buildActivity(WeightUpdateData.class,
                new Intent(RuntimeEnvironment.getApplication(), WeightUpdateData.class).putExtra("isUpdatedRecord", false)).setup().get();
        ((EditText) add.findViewById(R.id.edupdate_gewicht_Activitylevel)).setText("3");
        pickDay(add.findViewById(R.id.edupdate_gewicht_date), 2);
        add.findViewById(R.id.gewicht_update).performClick();
        idleUntil(() -> !column("Select MeasurementDate from ScaleMeasurements").isEmpty());

        assertEquals(java.util.Arrays.asList(at(2, 0).substring(0, 10)), column("Select MeasurementDate from ScaleMeasurements"));
    }
}
