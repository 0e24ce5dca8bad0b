/*
 * Robolectric UI tests of the activity (steps) screen. Each test enters steps for given days the
 * way a user would, through the overview's add flow, and then opens the activity screen from the
 * overview. Tests then check the list rows, the current value, the stored rows after an edit and a
 * delete, or the geometry of the week chart. Chart checks draw the chart onto a recording canvas
 * and compare the horizontal position of each day's label with each bar cap.
 */
package com.cydezo.deviceClass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydezo.deviceClass.MeasureTestBase;
import com.cydezo.deviceClass.dashboard.ActivityAddMeasurement;
import com.cydezo.deviceClass.dashboard.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-xxhdpi")
public class ActivityScreenTest extends MeasureTestBase {

    @Test
    public void showsTheWeeksStepsInOverviewChartAndList() throws Exception {
        addSteps(dashboard().get(), 1, 6200);
        addSteps(dashboard().get(), 0, 8400);

        TabbedActivity host = openFromOverview(ACTIVITY);
        ListView list = host.findViewById(R.id.activityList);
        // The list holds three rows ahead of the entries (overview, chart and header), one row per
        // entry, and one more row, so two entries give 6. The screenshot waits for that count so
        // that both days are in the image.
        idleUntil(() -> list.getAdapter().getCount() >= 3 + 2 + 1);
        screenshot(host, "activity-screen");

        assertEquals(3 + 2 + 1, list.getAdapter().getCount());
        // Today's 8400 steps is the current value, not yesterday's 6200, and it is shown with a
        // grouping comma.
        assertEquals("8,400", ((TextView) host.findViewById(R.id.tvCurrentActivityValue)).getText().toString());
    }

    /** The user adds a day's steps from the overview: add, activity, the day and its steps, save, back. */
    private static void addSteps(TabbedActivity dashboard, int daysAgo, int steps) {
        ActivityAddMeasurement add = addMeasurement(dashboard);
        Intent open = category(add, ACTIVITY_ROW);
        // Robolectric does not start activities by itself, so the intent the category row produced
        // is built into the entry screen here.
        ActivityUpdateData entry = Robolectric.buildActivity(ActivityUpdateData.class, open).setup().get();
        pickDay(entry.findViewById(R.id.etDate), daysAgo);
        ((EditText) entry.findViewById(R.id.etNormalSteps)).setText(String.valueOf(steps));
        entry.findViewById(R.id.btnActivityUpdate).performClick();
        // Saving finishes the entry screen; waiting for that means the entry is saved before the
        // next step runs.
        idleUntil(entry::isFinishing);
        leave(add, open, entry);
    }

    /** Taps the list's row at the given position (after the overview, chart and header rows): the entry screen it opens. */
    private static ActivityUpdateData openRow(TabbedActivity host, ListView list, int position) {
        // Rows have child views only after a layout pass, so the host is laid out before the tap.
        layout(host);
        // getChildAt counts only the attached rows, starting at the first visible one, so the
        // adapter position is shifted by getFirstVisiblePosition.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.activityListRootLayout).performClick();
        // The row starts the entry screen for a result; Robolectric only records that intent, so
        // it is taken from the shadow and built by hand.
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActivityUpdateData.class, open).setup().get();
    }

    @Test
    public void anEntryIsEditedAndAnotherDeletedFromTheList() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        addSteps(dashboard, 2, 5000);
        addSteps(dashboard, 1, 6000);
        TabbedActivity host = openFromOverview(dashboard, ACTIVITY);
        ListView list = host.findViewById(R.id.activityList);
        // Two entries give 3 + 2 + 1 rows, so position 3 is yesterday's 6000 and position 4 is the
        // 5000 from two days back.
        idleUntil(() -> list.getAdapter().getCount() == 3 + 2 + 1);

        // newest first: yesterday's row, then the day before
        ActivityUpdateData edit = openRow(host, list, 3);
        ((EditText) edit.findViewById(R.id.etNormalSteps)).setText("6500");
        edit.findViewById(R.id.btnActivityUpdate).performClick();
        idleUntil(edit::isFinishing);

        ActivityUpdateData delete = openRow(host, list, 4);
        delete.findViewById(R.id.btnDelete).performClick();
        // Delete first shows a confirmation sheet as a fragment, so the test waits until one is
        // attached before it taps the sheet's delete button.
        idleUntil(() -> !delete.getSupportFragmentManager().getFragments().isEmpty());
        Fragment sheet = delete.getSupportFragmentManager().getFragments().get(0);
        sheet.requireView().findViewById(R.id.btnDeleteMeasurement).performClick();
        idleUntil(delete::isFinishing);

        // Only yesterday's entry is left, with its edited 6500. The query reads only rows whose
        // IsDeleted is 0 or null, so a row flagged as deleted counts as gone.
        assertEquals(Arrays.asList(at(1, 0) + "|6500"),
                column("Select MeasurementDate||'|'||StepWalked from ASMeasurementDetails where ifnull(IsDeleted, 0) = 0"));
    }

    @Test
    public void anEntryMovedToTodayIsDrawnAsTodaysBar() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        addSteps(dashboard, 1, 7300);
        TabbedActivity host = openFromOverview(dashboard, ACTIVITY);
        ListView list = host.findViewById(R.id.activityList);
        // One entry gives 3 + 1 + 1 rows, so position 3 is yesterday's entry.
        idleUntil(() -> list.getAdapter().getCount() == 3 + 1 + 1);

        // the user moves yesterday's entry to today
        ActivityUpdateData edit = openRow(host, list, 3);
        pickDay(edit.findViewById(R.id.etDate), 0);
        edit.findViewById(R.id.btnActivityUpdate).performClick();
        idleUntil(edit::isFinishing);

        // The screen is left and opened again, so the chart checked below is drawn after the
        // change.
        host.onBackPressed();
        openFromOverview(host, ACTIVITY);
        View chart = host.findViewById(R.id.activityGraphView);
        // The recording canvas gets a bitmap the size of the chart, and a bitmap of zero width
        // cannot be made, so the test waits until layout has given the chart a width.
        idleUntil(() -> layout(host) != null && chart.getWidth() > 0);
        ChartPositions drawn = new ChartPositions(chart);
        chart.draw(drawn);
        // Labels are looked up by their US short day name, such as "Mon".
        Float label = drawn.labels.get(new SimpleDateFormat("EEE", Locale.US).format(Calendar.getInstance().getTime()));
        assertNotNull("today's label " + drawn.labels, label);
        assertTrue(!drawn.bars.isEmpty());
        for (float bar : drawn.bars) {
            // The tolerance is half of one of seven day columns. At 1080 px (360dp at xxhdpi) that
            // is about 77 px on either side.
            assertTrue("label at " + label + ", bar at " + bar, Math.abs(label - bar) < chart.getWidth() / 14f);
        }
    }

    /** A canvas that keeps where the chart writes each text and where it caps each bar. */
    private static class ChartPositions extends Canvas {
        /**
         * The map is keyed by the text, so a text written twice keeps only the last x position.
         */
        final Map<String, Float> labels = new HashMap<>();
        final java.util.List<Float> bars = new java.util.ArrayList<>();

        ChartPositions(View chart) {
            // The bitmap only backs the canvas. Matching the chart's size gives drawing the same
            // bounds as on screen.
            super(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // super is not called, so nothing is painted; only the x the chart passes is kept.
            labels.put(text, x);
        }

        @Override
        public void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            // The centre of each arc's bounds stands for its bar. For example, left 100 and right
            // 140 give 120.
            bars.add((left + right) / 2);
        }
    }

    @Test
    public void theWeekChartWritesEachDayUnderItsBar() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        addSteps(dashboard, 2, 12750);
        TabbedActivity host = openFromOverview(dashboard, ACTIVITY);
        View chart = host.findViewById(R.id.activityGraphView);
        idleUntil(() -> layout(host) != null && chart.getWidth() > 0);

        ChartPositions drawn = new ChartPositions(chart);
        chart.draw(drawn);
        Calendar day = Calendar.getInstance();
        // Two days back is the day of the single entry.
        day.add(Calendar.DATE, -2);
        Float label = drawn.labels.get(new SimpleDateFormat("EEE", Locale.US).format(day.getTime()));
        assertNotNull("the day's label " + drawn.labels, label);
        assertTrue(!drawn.bars.isEmpty());
        // Each bar must lie within half of one of seven equal columns of the label, so within the
        // label's own column.
        float column = chart.getWidth() / 7f;
        for (float bar : drawn.bars) {
            assertTrue("label at " + label + ", bar at " + bar, Math.abs(label - bar) < column / 2);
        }
    }
}
