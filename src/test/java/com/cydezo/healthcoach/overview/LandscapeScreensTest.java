/*
 * Checks the landscape weight list. It must show each stored weigh-in, and it must close itself at
 * once when the display is rotated by 90 degrees. Measurements are entered through the base class,
 * and the screen is built and set up directly.
 */
package com.cydezo.healthcoach.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;
import android.widget.ListView;

import com.cydezo.deviceClass.MeasureTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class LandscapeScreensTest extends MeasureTestBase {

    private static void twoWeighings() {
        // Two weigh-ins on different days, one day back and today, so the list should have two
        // rows.
        weigh(1, "70");
        weigh(0, "72");
    }

    @Test
    public void weightListShowsTheUsersMeasurements() throws Exception {
        twoWeighings();
        WeightDataListLandscape screen = Robolectric.buildActivity(WeightDataListLandscape.class).setup().get();
        ListView list = screen.findViewById(R.id.lstBloodPressureLandscape);
        // The adapter may be set only after the data loads, so the wait checks that it is present
        // before reading its count.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void weightListOpenedOnATabletHeldUprightCloses() throws Exception {
        // a tablet whose natural orientation is landscape: held upright, its display is turned by 90 degrees
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        WeightDataListLandscape screen = Robolectric.buildActivity(WeightDataListLandscape.class).setup().get();
        // The screen must already be finishing when setup returns, before any data is shown.
        assertTrue(screen.isFinishing());
    }
}
