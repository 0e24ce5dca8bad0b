/*
 * Checks the overview's edit mode end to end: a long press shows the tick boxes, a direct adapter
 * move reorders the cards, unticking hides cards, and Ok saves. A fresh launch must then show the
 * same cards. The helpers lay out the RecyclerView before every read, so card positions and titles
 * always reflect the adapter's current state.
 */
package com.cydezo.deviceClass.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.common.utility.helperClass.callbacks.ItemTouchHelperAdapter;
import com.obbetia.connect.healthmanager.core.util.Constants;

import de.elmetix.healthcoach.LaunchChain;
import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Overview edit mode: long press, drag to reorder, untick to hide (never the last card), Ok; kept after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class OverviewEditModeTest extends DrawerTestBase {

    /**
     * The title view id for each of the four card kinds. A card holds only its own id, so titles()
     * collects exactly one text per card.
     */
    private static final int[] TITLES = {R.id.tvWeight, R.id.tvBloodPressure, R.id.tvActivity, R.id.tvSleep};

    private static RecyclerView cards(TabbedActivity dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.recyclerView);
        // Measures the list 800 px wide and at most 4000 px tall, then lays it out. This binds
        // every card as a child, so getChildCount and getChildAt reflect the adapter rather than a
        // stale layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        return list;
    }

    private static List<String> titles(TabbedActivity dashboard) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = cards(dashboard);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : TITLES) {
                // findViewById returns null for the three ids a card does not hold, so only the
                // matching title is added.
                TextView title = list.getChildAt(i).findViewById(id);
                if (title != null) titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The card's tick box, which edit mode shows. */
    private static CheckBox tick(TabbedActivity dashboard, int position) {
        // position indexes laid-out children. Returns the first of the four tick-box ids the card
        // holds, or null if it holds none.
        View card = cards(dashboard).getChildAt(position);
        for (int id : new int[]{R.id.chkWeight, R.id.chkBloodPressure, R.id.chkActivity, R.id.chkSleep}) {
            if (card.findViewById(id) != null) return card.findViewById(id);
        }
        return null;
    }

    @Test
    public void reorderedAndHiddenCardsSurviveARestart() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        String bp = dashboard.getString(R.string.Btn_BP), scale = dashboard.getString(R.string.Btn_Scale),
                activity = dashboard.getString(R.string.Btn_Activity), sleep = dashboard.getString(R.string.SleepDatalist_lblSleep);
        // The default order: scale, blood pressure, activity, sleep.
        assertEquals(Arrays.asList(scale, bp, activity, sleep), titles(dashboard));

        // A long press on the first card's root layout turns edit mode on for the whole list.
        cards(dashboard).getChildAt(0).findViewById(R.id.rootLayout).performLongClick();
        assertTrue(Constants.isEditModeChanged);
        assertEquals(View.VISIBLE, tick(dashboard, 0).getVisibility());

        ((ItemTouchHelperAdapter) cards(dashboard).getAdapter()).onItemMove(0, 1);
        assertEquals(Arrays.asList(bp, scale, activity, sleep), titles(dashboard));

        // Clicks every box in turn. Positions 0 to 2 untick, but the click on position 3 would
        // leave no card ticked, so it is refused and a dialog is shown instead.
        for (int position = 0; position < 4; position++) {
            tick(dashboard, position).performClick();
        }
        assertTrue("the last card stays ticked", tick(dashboard, 3).isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Re-ticking position 0, blood pressure, leaves bp and sleep ticked and scale and activity
        // hidden.
        tick(dashboard, 0).performClick();

        // Ok keeps only the ticked cards, in the moved order.
        dashboard.findViewById(R.id.tvSave).performClick();
        assertEquals(Arrays.asList(bp, sleep), titles(dashboard));

        // the app started again
        assertEquals(Arrays.asList(bp, sleep), titles((TabbedActivity) new LaunchChain(false).start(3000).last()));
    }
}
