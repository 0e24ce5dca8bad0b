/*
 * Opens the app tour with extras naming what it does next and which tour it continues, then checks
 * its pager holds six pages and can turn to the last.
 */
package com.cydezo.healthcoach.more;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

@RunWith(RobolectricTestRunner.class)
public class AppTourTest extends DrawerTestBase {

    @Test
    public void tourShowsItsSixPagesAndTurnsThem() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppTour.class)
                .putExtra(AppTour.ACTION, AppTour.ACTION_GOTO_NO_WHERE)
                .putExtra(AppTour.ACTION_URL, AppTour.ACTION_URL_MAIN_TOUR_CONTINUE);
        AppTour tour = Robolectric.buildActivity(AppTour.class, intent).setup().get();
        ViewPager pages = tour.findViewById(R.id.viewPagerAppTour);

        // The adapter's count is the number of tour pages.
        assertEquals(6, pages.getAdapter().getCount());
        // Index 5 is the sixth and last page; the pager must keep it as the current item.
        pages.setCurrentItem(5);
        assertEquals(5, pages.getCurrentItem());
    }
}
