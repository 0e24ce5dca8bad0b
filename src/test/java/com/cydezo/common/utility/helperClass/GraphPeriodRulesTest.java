/*
 * Tests GraphDatalistHelper's period labels. generateTabLabelsForRecords splits a date range into
 * week or day periods and keeps only the periods that hold a record, newest first. getLabelIndex
 * finds the period that holds a timestamp. All dates are counted back from today, and @Before sets
 * up the shared formatter.
 */
package com.cydezo.common.utility.helperClass;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;
import static org.junit.Assert.assertEquals;

import com.cydezo.common.utility.graphHelper.GraphDateClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/** The periods the charts and their picker offer: only those holding measurements, newest first. */
@RunWith(RobolectricTestRunner.class)
public class GraphPeriodRulesTest {

    private static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        // The "yyyy-MM-dd" pattern with the US locale gives text that can be compared directly
        // with the helper's start and end strings.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Before
    public void formats() {
        // FORMATTER_HELPER is shared static state, so it is set again before each test with the US
        // locale, "." and AM/PM.
        FORMATTER_HELPER.setContextAndGlobalLocale(RuntimeEnvironment.getApplication(), Locale.US, ".", new String[]{"AM", "PM"});
        FORMATTER_HELPER.setSimpleDateFormat();
    }

    @Test
    public void weeksRunSevenDaysBackFromTodayAndEmptyOnesAreLeftOut() {
        // The range runs from 20 days ago to today, with records 1 and 16 days ago. Counting back
        // from today, the weeks are days 6 to 0, 13 to 7, and 20 to 14. The middle week holds no
        // record and is dropped, so two weeks remain. A time 16 days ago falls in the second of
        // them, index 1.
        ArrayList<GraphDateClass> weeks = GraphDatalistHelper.generateTabLabelsForRecords(GraphDatalistHelper.WEEK, day(20), day(0),
                new ArrayList<>(Arrays.asList(day(1), day(16))));

        assertEquals(2, weeks.size());
        assertEquals(day(6) + " 00:00:00", weeks.get(0).getStartDate());
        assertEquals(day(0) + " 23:59:59", weeks.get(0).getEndDate());
        assertEquals(day(20) + " 00:00:00", weeks.get(1).getStartDate());
        assertEquals(day(14) + " 23:59:59", weeks.get(1).getEndDate());
        assertEquals(1, GraphDatalistHelper.getLabelIndex(weeks, day(16) + " 07:30:00"));
    }

    @Test
    public void daysAreOnlyThoseWithMeasurements() {
        // The range is 5 days, with records 4 and 2 days ago. Only those two days appear, the day
        // 2 days ago first. Each day runs from 00:00:00 to 23:59:59.
        ArrayList<GraphDateClass> days = GraphDatalistHelper.generateTabLabelsForRecords(GraphDatalistHelper.DAY, day(5), day(0),
                new ArrayList<>(Arrays.asList(day(4), day(2))));

        assertEquals(2, days.size());
        assertEquals(day(2) + " 00:00:00", days.get(0).getStartDate());
        assertEquals(day(4) + " 23:59:59", days.get(1).getEndDate());
    }
}
