/*
 * Checks what the weight overview shows for stored weigh-ins: the current value, the list rows,
 * the drawn chart points, and the goal progress bar after a target weight is set. Weigh-ins come
 * from the inherited `weigh` helper and the screen from `openFromOverview`. Results are read from
 * views, from the database through `column`, and, for the goal bar, from a private field by
 * reflection.
 */
package com.cydezo.deviceClass.scale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.common.utility.extendedControls.GraphView;
import com.cydezo.common.utility.extendedControls.SHCProgressIndicatorView;
import com.cydezo.common.utility.graphHelper.GraphViewDataPoint;
import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.targetSettings.TargetSettingScreen;
import com.cydezo.targetSettings.TargetSettingTest;
import com.cydezo.user.ProfileUpdateScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.elmetix.healthcoach.R;

/**
 * Native graphics make views really draw, which the screenshot and the chart's recorded point
 * locations rely on.
 */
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
        // `>=` only waits for loading; the exact count is asserted after the screenshot.
        idleUntil(() -> list.getAdapter().getCount() >= 2 + 2 + 1);
        screenshot(host, "weight-screen");

        assertEquals("70.4", ((TextView) host.findViewById(R.id.tvCurrentWeightValue)).getText().toString());
        assertEquals(2 + 2 + 1, list.getAdapter().getCount());
        // the first weigh-in is stored on the day picked, yesterday; the second on today
        assertEquals(java.util.Arrays.asList(at(1, 0).substring(0, 10), at(0, 0).substring(0, 10)),
                column("Select MeasurementDate from ScaleMeasurements order by MeasurementDate"));
        // the activity level the user typed into the form
        assertEquals(java.util.Arrays.asList("3", "3"), column("Select ActivityGrade from ScaleMeasurements"));
        // the drawn chart keeps where it placed the two weights
        GraphView chart = host.findViewById(R.id.weightGraphView);
        // The first series holds the weight points, in date order, so index 1 is today's.
        java.util.List<GraphViewDataPoint> placed = chart.getXyLocation().get(0).getLocations();
        assertEquals(2, placed.size());
        assertEquals("70.4", placed.get(1).getYValue());
    }

    @Test
    public void goalBarShowsHowNearTheWeightIsToTheTarget() throws Exception {
        // the user sets a 70 kg target: drawer, user settings, My target, weight, save
        TabbedActivity dashboard = dashboard().get();
        openFromDrawer(dashboard, R.string.Settings_lbl_UserSettings);
        ProfileUpdateScreen profile = Robolectric.buildActivity(ProfileUpdateScreen.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        TargetSettingScreen targets = TargetSettingTest.targets(profile);
        // Sets the first number picker column of the weight target to 70; saving before `weigh`
        // makes the goal exist when the overview opens.
        TargetSettingTest.pick(targets, 0, R.id.number_picker1, "70");
        targets.findViewById(R.id.btnSave).performClick();
        weigh(0, "80.0");

        TabbedActivity host = openFromOverview(WEIGHT);
        idleUntil(() -> "80.0".equals(((TextView) host.findViewById(R.id.tvCurrentWeightValue)).getText().toString()));
        // The bar's fill is a private field, so the test reads it by reflection.
        java.lang.reflect.Field progress = SHCProgressIndicatorView.class.getDeclaredField("progress");
        progress.setAccessible(true);
        // 70 of 80 is 87.5 % of the goal, and the goal mark stands at three quarters of the bar
        assertEquals(0.875f * 0.75f, progress.getFloat(host.findViewById(R.id.shcWeightProgressView)), 0.001f);
    }
}
