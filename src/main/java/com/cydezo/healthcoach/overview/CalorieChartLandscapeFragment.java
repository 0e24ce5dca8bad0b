/*
 * Shows burnt calories over time as a bar chart in landscape, with a goal line added when the
 * user's goal unit is calories. The day, week, month and year buttons pick the range, reset the X
 * window and reload through fillData, which queries ActivitySensorDataHelper and rebuilds both
 * series and the axis labels. Zooming switches the data granularity between day, week, month and
 * year rows depending on how many labels are visible. Previous and next shift the window by its
 * visible width. All chart state sits in shared fields that the handlers, fillData and setZoomData
 * read and change in turn.
 */
package com.cydezo.healthcoach.overview;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;

import de.elmetix.healthcoach.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.achartengine.util.MathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dataset and renderer are created once per instance by loadChart and kept in fields. A
 * recreated view reuses them, while a new GraphicalView is built for each view.
 */
public class CalorieChartLandscapeFragment extends Fragment {

    private static final String TAG = "CalorieChartLandscapeFragment";
    private View calorieGraphFragment = null;

    /**
     * Errors are written both to Logcat under TAG and to this slf4j logger.
     */
    private final Logger log = LoggerFactory.getLogger(CalorieChartLandscapeFragment.class);

    /**
     * Keys held in currentGraph. In this code they are only compared with equals against each
     * other and never displayed. CALORIE is passed to the data helper as the measurement type.
     */
    private final String WEEK = "Week",
            DAY = "Day",
            MONTH = "MONTH",
            YEAR = "Year",
            CALORIE = "Calorie";
    /**
     * Granularity codes held in currentGraphMode and passed to the data helper. GRAPHNONE (-1)
     * marks a fresh range selection before any zoom has picked a granularity; the zoom listener
     * turns it into GRAPHDAY, or into GRAPHMONTH for the year range.
     */
    private final int GRAPHWEEK = 1,
            GRAPHDAY = 0,
            GRAPHMONTH = 2,
            GRAPHYEAR = 3,
            GRAPHNONE = -1;

    /**
     * Granularity in force before the last zoom-driven switch; setZoomData uses it to size the new
     * window. Its initial value 0 equals GRAPHDAY.
     */
    private int fromWhichGraph = 0;
    // Declare UI components
    private Button button_day = null,
            button_week = null,
            button_month = null,
            button_year = null,
            button_previous = null,
            button_next = null,
            button_today = null;
    private TextView label_date_range = null;
    private LinearLayout graphLayout = null;
    private GraphicalView mChart = null;
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private TimeSeries mTimeSeries1 = null;
    private TimeSeries mTimeSeries2 = null;
    private XYSeriesRenderer mSeriesRenderer1 = null;
    private XYSeriesRenderer mSeriesRenderer2 = null;
    /**
     * X window saved in onStop and restored in onResume. A value of 0 in either edge is read as
     * nothing to restore.
     */
    private double resumeWithXMin = 0,
            resumeWithXMax = 0;
    /**
     * currentGraph is the range picked by the buttons, WEEK at start, and it keeps its value
     * through zooms. referenceDate is the yyyy-MM-dd text returned by the data helper and anchors
     * each measurement query.
     */
    private String currentGraph = WEEK,
            referenceDate;
    /**
     * Current data granularity, one of the GRAPH codes. Zooming changes it without touching
     * currentGraph.
     */
    private int currentGraphMode = -1;
    /**
     * Screen width divided by 320 px, used to scale sizes in setRenderingStyle. It is set in
     * onCreateView before loadChart reads it.
     */
    private float multiplicationFactor = 0;
    /**
     * Rows from the last query. fillData empties the list when no row has a positive calorie
     * value, so a size above zero also means dateLabels was refreshed by that same fill.
     */
    private ArrayList<ActivitySensorAverage> graphDatas = new ArrayList<>();
    /**
     * Sorted X positions of the text labels from the last fill that had data. They feed the pan
     * and zoom limits, the visible counts and the range label. The array stays null until the
     * first such fill.
     */
    private Double[] dateLabels;
    private ActivitySensorDataHelper activitySensorDataHelper = null;
    /**
     * isGraphReset makes the next setXAxisLabels build the range around today instead of from zoom
     * data, and that code clears it. While isNotificationReceived is true, the label code leaves
     * the visible X window where it is.
     */
    private boolean isGraphReset = true,
            isNotificationReceived = false;
    /**
     * Two formatter pairs with pattern #,##0 in the default locale. initDecimalFormat manages
     * them, and the Y labels use the new pair.
     */
    private DecimalFormatSymbols newSymbols = null;
    private DecimalFormat newDecimalFormat = null;
    private DecimalFormatSymbols oldSymbols = null;
    private DecimalFormat oldDecimalFormat = null;
    /**
     * goal is only set when goalUnit equals the calorie unit. For other units it stays 0, and
     * initChart leaves the goal series out of the dataset.
     */
    private int goal = 0,
            goalUnit = 0;

    /**
     * Inflates the layout, wires the buttons, builds the chart data once per instance, then
     * attaches a new GraphicalView with pan and zoom listeners. activitySensorDataHelper and
     * multiplicationFactor must be set before loadChart, because loadChart uses both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        calorieGraphFragment = inflater.inflate(R.layout.fragment_calorie_chart_landscape, container, false);
        activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
        multiplicationFactor = getMultiplicationFactor();

        graphLayout = (LinearLayout) calorieGraphFragment.findViewById(R.id.chartLayout);
        label_date_range = (TextView) calorieGraphFragment.findViewById(R.id.label_date_range);

        button_day = (Button) calorieGraphFragment.findViewById(R.id.button_day);
        button_week = (Button) calorieGraphFragment.findViewById(R.id.button_week);
        button_month = (Button) calorieGraphFragment.findViewById(R.id.button_month);
        button_year = (Button) calorieGraphFragment.findViewById(R.id.button_year);
        button_previous = (Button) calorieGraphFragment.findViewById(R.id.button_previous);
        button_next = (Button) calorieGraphFragment.findViewById(R.id.button_next);
        button_today = (Button) calorieGraphFragment.findViewById(R.id.button_today);

        // Day range: the reset flag makes setXAxisLabels centre on today, and the cleared
        // granularity makes the data helper get queried with GRAPHNONE.
        button_day.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeTextColor(v);
                // The data load runs on the UI thread, so drawing never sees a partial update.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        isGraphReset = true;
                        currentGraph = DAY;
                        currentGraphMode = GRAPHNONE;
                        fillData(currentGraph);
                        // Pan limits allow half a day (43200000 ms) beyond the first and last
                        // label, so the outer bars are not cut off. The size check guards the
                        // dateLabels reads, which would be null or from an older fill without
                        // data.
                        if (graphDatas.size() > 0) {
                            mRenderer.setPanLimits(
                                    new double[]{dateLabels[0].longValue() - 43200000L,
                                            dateLabels[dateLabels.length - 1].longValue() + 43200000L,
                                            mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        // Activity.runOnUiThread runs the Runnable at once when it is called on
                        // the UI thread, so the repaint and the range label follow the fill
                        // directly.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });

                    }
                });
                thread.run();
            }
        });
        button_week.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeTextColor(v);
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        isGraphReset = true;
                        currentGraph = WEEK;
                        currentGraphMode = GRAPHNONE;
                        fillData(currentGraph);
                        if (graphDatas.size() > 0) {
                            // The left pan limit is one day (86400000 ms) before the first label.
                            // The right limit is the X maximum that fillData just set, the end of
                            // this week plus half a day.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L,
                                    mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
                thread.run();
            }
        });
        button_month.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeTextColor(v);
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        isGraphReset = true;
                        currentGraph = MONTH;
                        currentGraphMode = GRAPHNONE;
                        fillData(currentGraph);
                        if (graphDatas.size() > 0) {
                            // Pan allows one day before the first label and one day past the X
                            // maximum that fillData set, which is the last day of this month plus
                            // half a day.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L,
                                    ((Double) mRenderer.getXAxisMax()).longValue() + 86400000L,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
                thread.run();
            }
        });
        button_year.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeTextColor(v);
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        isGraphReset = true;
                        currentGraph = YEAR;
                        // The year range starts at month granularity, so fillData queries monthly
                        // rows.
                        currentGraphMode = GRAPHMONTH;
                        fillData(currentGraph);
                        if (graphDatas.size() > 0) {
                            // 4.0176E09 ms is 46.5 days, one and a half 31-day steps, kept as pan
                            // room at each end of the monthly labels.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 4.0176E09,
                                    dateLabels[dateLabels.length
                                            - 1].longValue() + 4.0176E09,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
                thread.run();
            }
        });
        // Moves the window right by its visible width. Zoom limits are first refreshed from
        // dateLabels with half a label step of margin, so the clamp below works against the
        // current data.
        button_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dateLabels != null) {
                    if (graphDatas.size() > 0) {
                        if (currentGraphMode == GRAPHYEAR) {
                            // The margin is half the label step for each mode: 186 days (half of
                            // 372) for year, 15.5 days for month, 3.5 days for week, and 12 hours
                            // for day and for GRAPHNONE.
                            mRenderer.setZoomLimits(new double[]{
                                    dateLabels[0] - 1.60704E10,
                                    dateLabels[dateLabels.length - 1] + 1.60704E10,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0]
                                    - 1.3392E09,
                                    dateLabels[dateLabels.length
                                            - 1] + 1.3392E09,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mRenderer.setZoomLimits(new double[]{
                                    dateLabels[0]
                                            - 3.024E08,
                                    dateLabels[dateLabels.length
                                            - 1] + 3.024E08,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHDAY) {
                            mRenderer.setZoomLimits(new double[]{
                                    dateLabels[0]
                                            - 4.32E07,
                                    dateLabels[dateLabels.length
                                            - 1] + 4.32E07,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{
                                    dateLabels[0]
                                            - 4.32E07,
                                    dateLabels[dateLabels.length
                                            - 1] + 4.32E07,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }

                        double xAxisMin = mRenderer.getXAxisMin();
                        double xAxisMax = mRenderer.getXAxisMax();
                        // The new window is anchored at 12:00 on the local day that holds the
                        // current X minimum. HOUR 0 with AM_PM set to PM is noon, and minutes,
                        // seconds and milliseconds are cleared.
                        Date now = new Date((long) xAxisMin);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(now);
                        cal.set(Calendar.HOUR, 0);
                        cal.set(Calendar.AM_PM, Calendar.PM);
                        cal.clear(Calendar.MINUTE);
                        cal.clear(Calendar.SECOND);
                        cal.clear(Calendar.MILLISECOND);

                        now = cal.getTime();
                        // The width is the number of visible labels times one step. For example,
                        // week mode with 4 labels visible gives 4 × 604800000 = 2,419,200,000 ms,
                        // or 28 days. An int count times a long constant is computed as a long, so
                        // large counts do not overflow.
                        int visiblePoints = GraphUtilities.getVisiblePointsCount(dateLabels, xAxisMin, xAxisMax);
                        double start = now.getTime();
                        double difference = 0;
                        if (currentGraphMode == GRAPHYEAR) {
                            difference = visiblePoints * 32140800000L;
                        } else if (currentGraphMode == GRAPHMONTH) {
                            difference = visiblePoints * 2678400000L;
                        } else if (currentGraphMode == GRAPHWEEK) {
                            difference = visiblePoints * 604800000L;
                        } else {
                            difference = visiblePoints * 86400000L;
                        }
                        // The value stored in max becomes the new axis minimum (anchor plus one
                        // width), and the value in min becomes the axis maximum (one width
                        // further). If that passes the right zoom limit, both move back by the
                        // excess. Example: anchor 0, width 10, limit 15 gives 10 and 20, which
                        // become 5 and 15.
                        double max = start + difference;
                        double min = max + difference;
                        double zoomLimit = mRenderer.getZoomLimits()[1];
                        if (min > zoomLimit) {
                            max -= min - zoomLimit;
                            min = zoomLimit;
                        }

                        mRenderer.setXAxisMax(min);
                        mRenderer.setXAxisMin(max);
                    }

                    // The repaint and range label run even when the last fill had no rows, as long
                    // as an earlier fill set dateLabels.
                    mChart.repaint();
                    setRanges();
                }
            }
        });
        // Moves the window left by its visible width, with the same zoom-limit refresh, noon
        // anchor and width rule as the next button.
        button_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dateLabels != null) {
                    if (graphDatas.size() > 0) {
                        if (currentGraphMode == GRAPHYEAR) {
                            mRenderer.setZoomLimits(new double[]{
                                    dateLabels[0] - 1.60704E10,
                                    dateLabels[dateLabels.length - 1] + 1.60704E10,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0]
                                    - 1.3392E09,
                                    dateLabels[dateLabels.length
                                            - 1] + 1.3392E09,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mRenderer.setZoomLimits(new double[]{
                                    dateLabels[0]
                                            - 3.024E08,
                                    dateLabels[dateLabels.length
                                            - 1] + 3.024E08,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHDAY) {
                            mRenderer.setZoomLimits(new double[]{
                                    dateLabels[0]
                                            - 4.32E07,
                                    dateLabels[dateLabels.length
                                            - 1] + 4.32E07,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{
                                    dateLabels[0]
                                            - 4.32E07,
                                    dateLabels[dateLabels.length
                                            - 1] + 4.32E07,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }

                        double xAxisMin = mRenderer.getXAxisMin();
                        double xAxisMax = mRenderer.getXAxisMax();
                        Date now = new Date((long) xAxisMin);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(now);
                        cal.set(Calendar.HOUR, 0);
                        cal.set(Calendar.AM_PM, Calendar.PM);
                        cal.clear(Calendar.MINUTE);
                        cal.clear(Calendar.SECOND);
                        cal.clear(Calendar.MILLISECOND);

                        now = cal.getTime();
                        int visiblePoints = GraphUtilities.getVisiblePointsCount(dateLabels, xAxisMin, xAxisMax);
                        double start = now.getTime();
                        double difference = 0;
                        if (currentGraphMode == GRAPHYEAR) {
                            difference = visiblePoints * 32140800000L;
                        } else if (currentGraphMode == GRAPHMONTH) {
                            difference = visiblePoints * 2678400000L;
                        } else if (currentGraphMode == GRAPHWEEK) {
                            difference = visiblePoints * 604800000L;
                        } else {
                            difference = visiblePoints * 86400000L;
                        }

                        // The new window ends at the anchor and starts one width before it. If it
                        // would start before the left zoom limit, it is pushed right by the
                        // shortfall so the width is kept. Example: anchor 100, width 30, limit 80
                        // first gives 70 to 100, which becomes 80 to 110.
                        double min = start - difference;
                        double max = min + difference;
                        double zoomLimit = mRenderer.getZoomLimits()[0];
                        if (min < zoomLimit) {
                            max += zoomLimit - min;
                            min = zoomLimit;
                        }

                        mRenderer.setXAxisMax(max);
                        mRenderer.setXAxisMin(min);
                    }

                    mChart.repaint();
                    setRanges();
                }
            }
        });
        // Reloads the current range around today without changing the highlighted button. Unlike
        // the range buttons, it leaves the pan limits from the last fill in place.
        button_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fillData runs on the UI thread here, like the range buttons. Year view returns
                // to month granularity.
                isGraphReset = true;
                if (currentGraph.equals(YEAR)) {
                    currentGraphMode = GRAPHMONTH;
                } else {
                    currentGraphMode = GRAPHNONE;
                }
                fillData(currentGraph);
                mChart.repaint();
                setRanges();
            }
        });
        // mChart is null only the first time this instance builds a view; later views keep the
        // existing dataset, renderer and goal settings. initDecimalFormat and setGoalUnitAndValue
        // must run before loadChart, because the Y labels and the series setup read what they set.
        if (mChart == null) {
            this.initDecimalFormat(true);
            this.setGoalUnitAndValue();
            loadChart();
        }
        // A new GraphicalView is created each time over the same dataset and renderer, so the
        // listeners below belong to this view only.
        createChart();
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.overview_background);
        // Each pan step updates the range label so it follows the visible dates.
        mChart.addPanListener(new PanListener() {
            @Override
            public void panApplied() {
                setRanges();
            }

            @Override
            public void panFinished() {
            }
        });

        mChart.addZoomListener(new ZoomListener() {
            @Override
            public void zoomReset() {
            }

            // After a zoom, picks the data granularity from how many labels are visible, and
            // reloads the data when it changes. A fresh range (GRAPHNONE) is first treated as day
            // granularity, or month granularity for the year range.
            @Override
            public void zoomApplied(ZoomEvent e) {
                if (currentGraphMode == GRAPHNONE) {
                    if (currentGraph.equals(YEAR)) {
                        currentGraphMode = GRAPHMONTH;
                    } else {
                        currentGraphMode = GRAPHDAY;
                    }
                }
                double xAxisMin = mRenderer.getXAxisMin();
                double xAxisMax = mRenderer.getXAxisMax();

                // visibleCount stays 0 while there are no labels. In day mode that keeps the
                // switch below from changing anything, but week, month and year modes will step
                // down.
                int visibleCount = 0;
                if (dateLabels != null && dateLabels.length > 0) {
                    visibleCount = GraphUtilities.getVisiblePointsCount(
                            dateLabels, xAxisMin, xAxisMax);
                }
                // Zoom limits get half a label step of margin around the first and last label,
                // matching the margins used by the previous and next buttons.
                if (graphDatas.size() > 0) {
                    if (currentGraphMode == GRAPHYEAR) {
                        mRenderer.setZoomLimits(new double[]{
                                dateLabels[0] - 1.60704E10,
                                dateLabels[dateLabels.length
                                        - 1] + 1.60704E10,
                                mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHMONTH) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0]
                                - 1.3392E09,
                                dateLabels[dateLabels.length
                                        - 1] + 1.3392E09,
                                mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHWEEK) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0]
                                - 3.024E08,
                                dateLabels[dateLabels.length
                                        - 1]
                                        + 3.024E08,
                                mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHDAY) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0]
                                - 4.32E07,
                                dateLabels[dateLabels.length
                                        - 1] + 4.32E07,
                                mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0],
                                dateLabels[dateLabels.length - 1],
                                mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    }
                }
                // Thresholds on the visible label count: day moves to week above 40; week moves to
                // day below 4 and to month above 17; month moves to week below 3 and to year above
                // 34; year moves to month below 2. fromWhichGraph records the mode being left, and
                // setZoomData sizes the new window from it.
                switch (currentGraphMode) {
                    case GRAPHDAY: {
                        // isGraphReset is normally false here, cleared by the last fill that had
                        // data, so setXAxisLabels hands over to setZoomData instead of resetting
                        // to today.
                        if (visibleCount > 40) {
                            currentGraphMode = GRAPHWEEK;
                            fromWhichGraph = GRAPHDAY;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                // New pan limits allow half a week beyond the outer labels of the
                                // freshly built weekly data; 3.024E08 ms is 3.5 days.
                                mRenderer.setPanLimits(new double[]{
                                        dateLabels[0]
                                                - 3.024E08,
                                        dateLabels[dateLabels.length
                                                - 1] + 3.024E08,
                                        mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                    }
                    break;
                    case GRAPHWEEK: {
                        if (visibleCount < 4) {
                            currentGraphMode = GRAPHDAY;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                // Pan margins after switching to day rows are 12 hours (4.32E07
                                // ms) on each side.
                                mRenderer.setPanLimits(new double[]{
                                        dateLabels[0]
                                                - 4.32E07,
                                        dateLabels[dateLabels.length
                                                - 1] + 4.32E07,
                                        mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (visibleCount > 17) {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                // Pan margins after switching to month rows are 15.5 days
                                // (1.3392E09 ms), half the 31-day step.
                                mRenderer.setPanLimits(new double[]{
                                        dateLabels[0]
                                                - 1.3392E09,
                                        dateLabels[dateLabels.length
                                                - 1] + 1.3392E09,
                                        mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                    }
                    break;
                    case GRAPHMONTH: {
                        if (visibleCount < 3) {
                            currentGraphMode = GRAPHWEEK;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{
                                        dateLabels[0]
                                                - 3.024E08,
                                        dateLabels[dateLabels.length
                                                - 1] + 3.024E08,
                                        mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (visibleCount > 34) {
                            currentGraphMode = GRAPHYEAR;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                // Pan margins after switching to year rows are 186 days
                                // (1.60704E10 ms), half the 372-day step.
                                mRenderer.setPanLimits(new double[]{
                                        dateLabels[0]
                                                - 1.60704E10,
                                        dateLabels[dateLabels.length
                                                - 1] + 1.60704E10,
                                        mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                    }
                    break;
                    case GRAPHYEAR: {
                        if (visibleCount < 2) {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHYEAR;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{
                                        dateLabels[0]
                                                - 1.3392E09,
                                        dateLabels[dateLabels.length
                                                - 1] + 1.3392E09,
                                        mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                    }
                    break;
                }

                // After any switch, the X labels are rebuilt to suit the visible count and the
                // range label is updated for the new window.
                if (dateLabels != null) {
                    checkVisibleCount();
                    setRanges();
                }
            }
        }, true, true);

        mRenderer.setSelectableBuffer(20);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The chart fills the chartLayout container, and setRanges then writes the range label for
        // the initial window.
        graphLayout.addView(mChart, layoutParams);
        setRanges();

        // Restores the highlight of the selected range button, since a recreated view starts with
        // default colours while currentGraph keeps its value.
        if (currentGraph.equals(DAY)) {
            button_day.setTextColor(getResources().getColor(R.color.ilink_orange));
        }
        if (currentGraph.equals(WEEK)) {
            button_week.setTextColor(getResources().getColor(R.color.ilink_orange));
        }
        if (currentGraph.equals(MONTH)) {
            button_month.setTextColor(getResources().getColor(R.color.ilink_orange));
        }
        if (currentGraph.equals(YEAR)) {
            button_year.setTextColor(getResources().getColor(R.color.ilink_orange));
        }

        return calorieGraphFragment;
    }

    /**
     * Builds the dataset and renderer, styles them, and loads the week range as the starting view.
     * The pan limits allow one day before the first label and stop at the X maximum that fillData
     * set. goalUnit, goal and the formatters must be set first, and button_week must already be
     * found, because this method highlights it.
     */
    public void loadChart() {
        initChart();
        setRenderingStyle();

        fillData(WEEK);
        if (graphDatas.size() > 0) {
            mRenderer.setPanLimits(
                    new double[]{dateLabels[0].longValue() - 86400000L,
                            mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
        }
        changeTextColor(button_week);
    }

    /**
     * Pairs a bar chart for series 0 (calories) with a line chart for series 1 (goal) only when
     * the goal unit is calories. This matches initChart, which adds the second series only then.
     * Each definition's index has to name a series that exists in mDataset.
     */
    private void createChart() {
        CombinedXYChart.XYCombinedChartDef[] type;

        if (goalUnit == Enumeration.GoalUnit.Calories.getValue()) {
            type = new CombinedXYChart.XYCombinedChartDef[]{new CombinedXYChart.XYCombinedChartDef("Line", 1),
                    new CombinedXYChart.XYCombinedChartDef("Bar", 0)};
        } else {
            type = new CombinedXYChart.XYCombinedChartDef[]{new CombinedXYChart.XYCombinedChartDef("Bar", 0)};
        }
        mChart = ChartFactory.getCombinedXYChartView(getActivity(), mDataset,
                mRenderer, type);
    }

    /**
     * With true, creates both the new and the old formatter pairs. With false, the current new
     * pair becomes the old one and a new pair is built from the current default locale. Pattern
     * #,##0 groups thousands and shows no decimals; for example, 2500.0 is written 2,500 in an
     * English locale.
     */
    public void initDecimalFormat(boolean isIntialize) {
        if (isIntialize) {
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            oldSymbols = new DecimalFormatSymbols(Locale.getDefault());
            oldDecimalFormat = new DecimalFormat("#,##0");
            oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);
        } else {
            oldSymbols = newSymbols;
            oldDecimalFormat = newDecimalFormat;
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
        }
    }

    /**
     * Creates two time series and their renderers; the goal renderer is green with a line width of
     * 1.5 times Constants.multiplicationFactor. Series and renderers are added in the same order,
     * so index 0 is calories and index 1 is the goal, which createChart relies on.
     */
    public void initChart() {

        mDataset = new XYMultipleSeriesDataset();
        mTimeSeries1 = new TimeSeries("Calories Burnt");
        mTimeSeries2 = new TimeSeries("Calorie Goal");
        mRenderer = new XYMultipleSeriesRenderer();
        mSeriesRenderer1 = new XYSeriesRenderer();
        mSeriesRenderer2 = new XYSeriesRenderer();
        mSeriesRenderer1.setColor(getResources().getColor(R.color.activity_sensor_barchart_blue));
        mSeriesRenderer2.setColor(Color.GREEN);
        mSeriesRenderer2.setLineWidth((float) (1.5 * Constants.multiplicationFactor));
        mDataset.addSeries(mTimeSeries1);
        mRenderer.addSeriesRenderer(mSeriesRenderer1);
        if (goalUnit == Enumeration.GoalUnit.Calories.getValue()) {
            mDataset.addSeries(mTimeSeries2);
            mRenderer.addSeriesRenderer(mSeriesRenderer2);
        }
    }

    /**
     * Sets colours, label placement and sizes on the renderer. Pan and zoom are enabled on the X
     * axis only, so the Y range set by setYAxisLabels stays fixed. Text, point size and margins
     * scale with multiplicationFactor; for example, a 960 px wide screen gives a factor of 3 and a
     * label size of 24.
     */
    public void setRenderingStyle() {
        mRenderer.setBackgroundColor(getResources().getColor(R.color.graph_background));
        mRenderer.setMarginsColor(getResources().getColor(R.color.graph_margin));
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setAntialiasing(true);
        mRenderer.setPanEnabled(true, false);
        mRenderer.setZoomEnabled(true, false);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
        mRenderer.setLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setXLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setXLabelsAngle(-45);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setPointSize(3 * multiplicationFactor);
        mRenderer.setInScroll(true);
        mRenderer.setBarSpacing(0);
        mRenderer.setBarWidth(Constants.multiplicationFactor * 12);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(8 * multiplicationFactor);
        mRenderer.setAxisTitleTextSize(8 * multiplicationFactor);
        // Margins are given in top, left, bottom, right order. The left margin leaves room for the
        // Y labels: 50 scaled units when Constants.multiplicationFactor is exactly 1, otherwise
        // 45.
        if (Constants.multiplicationFactor == 1) {
            mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor),
                    (int) (50 * multiplicationFactor),
                    (int) (18 * multiplicationFactor),
                    (int) (5 * multiplicationFactor)});
        } else {
            mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor),
                    (int) (45 * multiplicationFactor),
                    (int) (18 * multiplicationFactor),
                    (int) (5 * multiplicationFactor)});
        }
        mRenderer.setShowTickMarks(false);
        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(10 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources()
                .getColor(R.color.graph_alternate_lable_background));
    }

    /**
     * Loads rows for the current granularity and rebuilds both series and all axis labels. The
     * data helper is first asked for its reference date under the current mode; that date, parsed
     * as yyyy-MM-dd, anchors the measurement query. graphName selects how the X labels are laid
     * out, while currentGraphMode selects which rows come back.
     */
    public void fillData(String graphName) {
        activitySensorDataHelper.selectActivityInitialValuesByUserId(
                Constants.USER_ID, CALORIE, currentGraphMode);
        referenceDate = activitySensorDataHelper.getReferenceDate();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date refDate = new Date();
        try {
            // If the reference date cannot be parsed, refDate stays at the current time and the
            // query still runs.
            refDate = dateFormat.parse(referenceDate);
        } catch (ParseException e) {
            Log.e(TAG, "fillData() - " + e);
            log.error(TAG, "fillData() - " + e);
        }
        // A year range without a granularity is queried as monthly rows, the same granularity the
        // year button sets.
        if (currentGraph.equals(YEAR) && currentGraphMode == GRAPHNONE) {
            graphDatas = activitySensorDataHelper
                    .selectActivityMeasurementsForLandscapeGraphByUserId(
                            Constants.USER_ID, GRAPHMONTH, refDate);
        } else {
            graphDatas = activitySensorDataHelper
                    .selectActivityMeasurementsForLandscapeGraphByUserId(
                            Constants.USER_ID, currentGraphMode, refDate);
        }

        // Both series are cleared before refilling, so points from the previous range never mix
        // with the new ones.
        mTimeSeries1.clear();
        mTimeSeries2.clear();
        boolean isAxisLable = false;
        // Data only counts when at least one row has a positive calorie value; a range of all-zero
        // rows is treated as empty.
        for (ActivitySensorAverage activitySensorAverage : graphDatas) {
            if (activitySensorAverage.getCalConsumption() > 0.0) {
                isAxisLable = true;
                break;
            }
        }
        if (graphDatas.size() > 0 && isAxisLable) {
            setXAxisLabels(graphDatas, graphName);
            setYAxisLabels(graphDatas, graphName);
            // dateLabels takes the X positions of the text labels just added, sorted ascending, so
            // index 0 is the earliest and the last entry the latest. In the empty case it is not
            // reassigned and keeps the earlier positions.
            dateLabels = mRenderer.getXTextLabelLocations();
            Arrays.sort(dateLabels);
        } else {
            graphDatas.clear();
        }
    }

    /**
     * Adds one calorie point per row, scaled by 1000, and builds the X text labels and goal points
     * for the current range. Rows are read from last to first: the last row sets minimumDate, and
     * each later step overwrites maximumDate. For three rows that means index 2, then 1, then 0,
     * so maximumDate ends as row 0's date.
     */
    public void setXAxisLabels(ArrayList<ActivitySensorAverage> graphDatas, String graphName) {
        Date minimumDate = null, maximumDate = null;
        int counter = 1;
        mRenderer.clearXTextLabels();
        Date dateTime = null;
        for (int i = graphDatas.size() - 1; i >= 0; i--, counter++) {
            ActivitySensorAverage eachActivitySensorAverage = graphDatas
                    .get(i);
            try {
                // For the day, week and month ranges, monthly and other dated rows are parsed from
                // their yyyy-MM-dd date. Yearly rows are plotted at the first date that
                // GraphUtilities.getYearsStartEndDate returns for their year.
                if (graphName.equals(DAY) || graphName.equals(WEEK) || graphName.equals(MONTH)) {
                    if (currentGraphMode == GRAPHMONTH) {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        dateTime = df.parse(eachActivitySensorAverage.getDate());
                        mTimeSeries1.add(dateTime, eachActivitySensorAverage
                                .getCalConsumption() * 1000);
                    } else if (currentGraphMode == GRAPHYEAR) {

                        List<Date> yearsStartEndDate = GraphUtilities.getYearsStartEndDate(eachActivitySensorAverage
                                .getYear());
                        mTimeSeries1.add(yearsStartEndDate.get(0), eachActivitySensorAverage.getCalConsumption() * 1000);
                        dateTime = yearsStartEndDate.get(0);
                    } else {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        dateTime = df.parse(eachActivitySensorAverage.getDate());
                        mTimeSeries1.add(dateTime, eachActivitySensorAverage.getCalConsumption() * 1000);
                    }
                } else if (graphName.equals(YEAR)) {
                    // The year range treats GRAPHNONE like month granularity, because fillData
                    // queried monthly rows for it.
                    if (currentGraphMode == GRAPHMONTH || currentGraphMode == GRAPHNONE) {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        dateTime = df.parse(eachActivitySensorAverage.getDate());
                        mTimeSeries1.add(dateTime, eachActivitySensorAverage
                                .getCalConsumption() * 1000);

                    } else if (currentGraphMode == GRAPHYEAR) {
                        List<Date> yearsStartEndDate = GraphUtilities.getYearsStartEndDate(eachActivitySensorAverage
                                .getYear());
                        mTimeSeries1.add(yearsStartEndDate.get(0), eachActivitySensorAverage.getCalConsumption() * 1000);
                        dateTime = yearsStartEndDate.get(0);
                    } else {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        dateTime = df.parse(eachActivitySensorAverage.getDate());
                        mTimeSeries1.add(dateTime, eachActivitySensorAverage.getCalConsumption() * 1000);
                    }
                } else {
                    dateTime = null;
                }

                if (counter == 1) {
                    minimumDate = dateTime;
                } else {
                    maximumDate = dateTime;
                }
            } catch (Exception e) {
                // A row whose date cannot be parsed is logged and adds no point, and the loop goes
                // on with the next row.
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }
        }
        // With a single row, both bounds are the same date.
        if (graphDatas.size() == 1)
            maximumDate = minimumDate;
        // Label step for the granularity: 1 day by default, 31 days for month, 7 days for week and
        // 372 days (12 × 31) for year. It is passed to generateDateLables and setZoomData.
        long differenceSteps = 86400000L;

        if (currentGraphMode == GRAPHMONTH) {
            differenceSteps = 2678400000L;
        } else if (currentGraphMode == GRAPHWEEK) {
            differenceSteps = 604800000L;
        } else if (currentGraphMode == GRAPHYEAR) {
            differenceSteps = 32140800000L;
        }

        // Day range: on reset the window is today's midnight ± 12 hours (4.32E07 ms) and the
        // labels run daily from the earliest row up to today. Otherwise setZoomData places the
        // window from the data.
        if (currentGraph.equals(DAY)) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date start = null;
                Date now = new Date();

                try {
                    // Formatting and reparsing with yyyy-MM-dd drops the time of day, giving local
                    // midnight of today.
                    start = df.parse(df.format(now));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                // During a notification refresh the X window stays where the user left it, while
                // the labels and goal points are still rebuilt.
                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(start.getTime()
                            - 4.32E07);
                    mRenderer.setXAxisMax(start.getTime()
                            + 4.32E07);
                }

                List<Long> dateList = GraphUtilities.generateDateLables(
                        minimumDate, start, 86400000L, differenceSteps);

                SimpleDateFormat sdfTmp = new SimpleDateFormat(
                        Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

                for (long timeInMillis : dateList) {
                    mRenderer.addXTextLabel(timeInMillis,
                            sdfTmp.format(new Date(timeInMillis)));
                }
                // The goal series needs two points to draw a line; with a single label, they sit
                // 12 hours either side of today.
                if (dateList.size() == 1) {
                    mTimeSeries2.add(start.getTime() - 4.32E07, goal);
                    mTimeSeries2.add(start.getTime() + 4.32E07, goal);
                } else {
                    mTimeSeries2.add(dateList.get(1) - dateList.get(0), goal);
                    mTimeSeries2.add(dateList.get(dateList.size() - 1) + (dateList.get(1) - dateList.get(0)), goal);
                }
            } else {
                // Zoom in/out with graph data.
                setZoomData(minimumDate, maximumDate, differenceSteps);
            }
        } else if (currentGraph.equals(WEEK)) {
            // Week range: on reset the window is the current week, from its first to its last day
            // with 12 hours of margin. The labels run weekly from the week holding the earliest
            // row to the end of this week.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            if (isGraphReset) {
                isGraphReset = false;
                Date start = null;
                Date end = null;
                try {
                    Calendar cal = Calendar.getInstance();
                    Date now = new Date();
                    cal.setTime(now);
                    // The time of day is cleared before the week bounds are computed, and each
                    // result is formatted and reparsed as yyyy-MM-dd to drop any time left over.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);

                    start = df.parse(df.format(GraphUtilities
                            .getFirstDayOfTheWeek(cal).getTime()));
                    cal.setTime(now);
                    end = df.parse(df.format(GraphUtilities.getLastDayOfTheWeek(cal)
                            .getTime()));
                    // minimumDate moves to the first day of its week so the labels line up with
                    // week starts.
                    cal.setTime(minimumDate);
                    minimumDate = df.parse(df.format(GraphUtilities
                            .getFirstDayOfTheWeek(cal).getTime()));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(start.getTime()
                            - 4.32E07);
                    mRenderer.setXAxisMax(end.getTime()
                            + 4.32E07);
                }

                List<Long> dateList = GraphUtilities.generateDateLables(
                        minimumDate, end, 604800000L, differenceSteps);
                SimpleDateFormat sdfTmp = new SimpleDateFormat(
                        Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
                // Each label also gets a goal point, so the goal line runs across every week
                // shown.
                for (long timeInMillis : dateList) {
                    mRenderer.addXTextLabel(timeInMillis, sdfTmp.format(new Date(timeInMillis)));
                    mTimeSeries2.add(timeInMillis, goal);
                }
                mTimeSeries2.add(dateList.get(1) - dateList.get(0), goal);
                mTimeSeries2.add(dateList.get(dateList.size() - 1) + (dateList.get(1) - dateList.get(0)), goal);
            } else {
                // Zoom in/out with graph data.
                setZoomData(minimumDate, maximumDate, differenceSteps);
            }
        } else if (currentGraph.equals(MONTH)) {
            // Month range: on reset the window is the current month, first to last day with 12
            // hours of margin. The labels start at the first of the month holding the earliest
            // row.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date firstDayOfMonth = null;
                Date lastDayOfMonth = null;
                try {
                    Calendar cal = Calendar.getInstance();
                    Date now = new Date();
                    cal.setTime(now);
                    // The month's day count is read before DAY_OF_MONTH is changed, for example 30
                    // in April, and is then set as the day to reach the last date.
                    int lastDay = cal
                            .getActualMaximum(Calendar.DAY_OF_MONTH);
                    cal.set(Calendar.DAY_OF_MONTH, 1);

                    String startDate = df.format(cal.getTime());
                    firstDayOfMonth = df.parse(startDate);

                    cal.setTime(now);
                    cal
                            .set(
                                    Calendar.DAY_OF_MONTH,
                                    lastDay);

                    String endDate = df.format(cal.getTime());
                    lastDayOfMonth = df.parse(endDate);

                    cal.setTime(minimumDate);
                    cal.set(
                            Calendar.DAY_OF_MONTH, 1);
                    minimumDate = df.parse(df.format(cal.getTime()));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(firstDayOfMonth.getTime()
                            - 4.32E07);
                    mRenderer.setXAxisMax(lastDayOfMonth.getTime()
                            + 4.32E07);
                }

                List<Long> dateList = GraphUtilities.generateDateLables(
                        minimumDate, lastDayOfMonth, 2678400000L, differenceSteps);
                SimpleDateFormat sdfTmp = new SimpleDateFormat(
                        Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
                int cntr = 0;
                // Every second label gets empty text so the month range's labels do not crowd,
                // while every position still gets a goal point. For example, labels 0, 2 and 4 are
                // written and 1 and 3 are blank.
                for (long timeInMillis : dateList) {
                    if (cntr % 2 == 0) {
                        mRenderer.addXTextLabel(timeInMillis,
                                sdfTmp.format(new Date(timeInMillis)));
                    } else {
                        mRenderer.addXTextLabel(timeInMillis, "");
                    }
                    cntr++;
                    mTimeSeries2.add(timeInMillis, goal);
                }
                mTimeSeries2.add(dateList.get(1) - dateList.get(0), goal);
                mTimeSeries2.add(dateList.get(dateList.size() - 1) + (dateList.get(1) - dateList.get(0)), goal);
            } else {
                // Zoom in/out with graph data.
                setZoomData(minimumDate, maximumDate, differenceSteps);
            }
        } else if (currentGraph.equals(YEAR)) {
            // Year range: on reset the window runs from 1 January of this year to the end date
            // below, with 15.5 days (1.3392E09 ms) of margin on each side. The labels are monthly
            // in MMM-yy form, starting in January of the earliest row's year.
            if (isGraphReset) {
                isGraphReset = false;
                Calendar calendar = Calendar.getInstance();
                Date start;
                Date end;
                Date now = new Date();
                calendar.setTime(now);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                start = calendar.getTime();

                calendar.setTime(now);
                // Month index 10 is November. With Calendar's default lenient handling, day 31
                // rolls over to 1 December of this year.
                calendar.set(Calendar.MONTH, 10);
                calendar.set(Calendar.DAY_OF_MONTH, 31);
                end = calendar.getTime();
                calendar.setTime(minimumDate);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                minimumDate = calendar.getTime();
                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(start.getTime()
                            - 1.3392E09);
                    mRenderer.setXAxisMax(end.getTime()
                            + 1.3392E09);
                }
                List<Long> dateList = GraphUtilities.generateDateLables(
                        minimumDate, end, 2678400000L,
                        2678400000L);
                SimpleDateFormat sdfTmp = new SimpleDateFormat("MMM-yy", Locale.getDefault());
                for (long timeInMillis : dateList) {
                    mRenderer.addXTextLabel(timeInMillis,
                            sdfTmp.format(new Date(timeInMillis)));
                    mTimeSeries2.add(timeInMillis, goal);
                }
                mTimeSeries2.add(dateList.get(1) - dateList.get(0), goal);
                mTimeSeries2.add(dateList.get(dateList.size() - 1) + (dateList.get(1) - dateList.get(0)), goal);
            } else {
                // Zoom in/out with graph data.
                setZoomData(minimumDate, maximumDate, differenceSteps);
            }
        }

        // With zero automatic X labels, only the text labels added above are drawn.
        mRenderer.setXLabels(0);
    }

    /**
     * Fixes the Y range and its text labels from the calorie values.
     * GraphUtilities.getYAxisMaxAndMinValues returns minimum, maximum and interval, and the label
     * count is maximum / interval rounded; for example, 3000 / 500 gives 6.
     */
    public void setYAxisLabels(ArrayList<ActivitySensorAverage> graphDatas, String graphName) {
        int size = graphDatas.size();
        if (size > 0) {
            List<Double> yElementListValues = new ArrayList<>();
            for (ActivitySensorAverage activitySensorAverage : graphDatas) {
                yElementListValues.add(activitySensorAverage.getCalConsumption() * 1000);
                // A 0.0 per row and the goal are added to the values, so zero and the goal line
                // are part of what the range is built from.
                yElementListValues.add(0.0);
            }
            yElementListValues.add((double) goal);
            double[] values = MathHelper.minmax(yElementListValues);
            double maxValue = values[0];
            double minValue = values[1];
            double[] maxAndMinValues = GraphUtilities.getYAxisMaxAndMinValues(maxValue, minValue);
            // A null result leaves the previous Y range and labels in place.
            if (maxAndMinValues != null) {
                double minimum = maxAndMinValues[0];
                double maximum = maxAndMinValues[1];
                double interval = maxAndMinValues[2];

                mRenderer.setYAxisMin(minimum);
                mRenderer.setYAxisMax(maximum);
                int range = (int) Math.round(maximum / interval);
                List<Double> dates = MathHelper.getLabels(minimum, maximum, range);

                // Eleven or more labels are thinned by GraphUtilities.removeOddLabels before
                // formatting.
                if (dates.size() >= 11)
                    dates = GraphUtilities.removeOddLabels(dates);

                List<String> stepsStringValues = new ArrayList<>();
                for (double labelsValue : dates) {
                    stepsStringValues.add(newDecimalFormat.format(labelsValue));
                }
                mRenderer.clearYTextLabels();
                // The position is looked up by the text's index in stepsStringValues, which lines
                // up with dates because both lists were built in the same order.
                for (String yValue : stepsStringValues) {
                    mRenderer
                            .addYTextLabel(dates.get(stepsStringValues.indexOf(yValue)), yValue + "  ");
                }
            }
        } else {
            // With no rows, both series and all text labels are cleared, leaving an empty chart.
            mTimeSeries1.clear();
            mTimeSeries2.clear();
            mRenderer.clearXTextLabels();
            mRenderer.clearYTextLabels();
        }
        // Zero automatic Y labels leaves only the text labels on the axis.
        mRenderer.setYLabels(0);
    }

    /**
     * Restores the X window saved in onStop, and rebuilds the data helper if it is missing. The
     * restore is skipped when either saved edge is 0, which is their value before any onStop.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (resumeWithXMax != 0 && resumeWithXMin != 0) {
            mRenderer.setXAxisMax(resumeWithXMax);
            mRenderer.setXAxisMin(resumeWithXMin);
            setRanges();
        }
        if (activitySensorDataHelper == null) {
            activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
        }
    }

    /**
     * Colours the given range button orange and the other three black. Matching is by reference,
     * so passing any other view leaves all four black.
     */
    private void changeTextColor(View buttonAsView) {
        ArrayList<Button> buttonList = new ArrayList<>();
        buttonList.add(button_day);
        buttonList.add(button_week);
        buttonList.add(button_month);
        buttonList.add(button_year);

        for (View tempButteron : buttonList) {
            if (tempButteron == buttonAsView) {
                ((Button) tempButteron).setTextColor(getResources().getColor(R.color.ilink_orange));
            } else {
                ((Button) tempButteron).setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Saves the visible X window so onResume can put it back.
     */
    @Override
    public void onStop() {
        super.onStop();
        resumeWithXMin = mRenderer.getXAxisMin();
        resumeWithXMax = mRenderer.getXAxisMax();
    }

    /**
     * Scales sizes to the screen width against a 320 px base; for example, 1080 px gives 3.375. It
     * needs an attached activity.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (metrics.widthPixels / 320.0f);
    }

    /**
     * After a zoom has switched granularity, builds labels and goal points for the new mode and,
     * unless a notification refresh is running, moves the X window so it covers a similar span.
     * The window size depends on fromWhichGraph; in day mode, for example, only a switch from week
     * mode moves it, to a 30-day span.
     */
    private void setZoomData(Date minimumDate, Date maximumDate, long differenceSteps) {
        Date start = minimumDate;
        Date end = null;
        // Day mode: the labels run daily from minimumDate to one day after maximumDate.
        if (currentGraphMode == GRAPHDAY) {
            end = new Date(maximumDate.getTime() + 86400000L);
            Date endTempDate = null;
            if (fromWhichGraph == GRAPHWEEK) {
                endTempDate = new Date(end.getTime()
                        - 2592000000L);
            }
            List<Long> dateList = GraphUtilities.generateDateLables(minimumDate,
                    end, 86400000L, differenceSteps);

            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHWEEK) {
                    // If the current window starts after the data end, it is replaced by the last
                    // 30 days (2592000000 ms) with 12 hours of margin, and clamped so it starts no
                    // earlier than the first label.
                    if (mRenderer.getXAxisMin() > end.getTime()) {
                        mRenderer.setXAxisMin(endTempDate.getTime()
                                - 4.32E07);
                        mRenderer.setXAxisMax(end.getTime()
                                + 4.32E07);
                        if (mRenderer.getXAxisMin() < dateList.get(0)) {
                            mRenderer.setXAxisMin(dateList.get(0)
                                    - 4.32E07);
                            mRenderer.setXAxisMax(end.getTime()
                                    + 4.32E07);
                        } else if (mRenderer.getXAxisMax() > dateList
                                .get(dateList.size() - 1) + 4.32E07) {
                            mRenderer.setXAxisMin(dateList
                                    .get(dateList.size() - 1)
                                    - 4.32E07);
                            mRenderer.setXAxisMax(end.getTime()
                                    + 4.32E07);
                        }
                    } else {
                        // Otherwise the window keeps its left edge less 12 hours, not before the
                        // first label, and becomes 30 days plus 12 hours wide, cut at the last
                        // label plus 12 hours.
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                                - 4.32E07);
                        if (mRenderer.getXAxisMin() < dateList.get(0)) {
                            mRenderer.setXAxisMin(dateList.get(0)
                                    - 4.32E07);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + 2.592E09 + 4.32E07);
                        if (mRenderer.getXAxisMax() > dateList
                                .get(dateList.size() - 1)) {
                            mRenderer.setXAxisMax(dateList
                                    .get(dateList.size() - 1)
                                    + 4.32E07);
                        }
                    }
                }
            }

            SimpleDateFormat sdfTmp = new SimpleDateFormat(Constants.DATE_FORMAT
                    .replace("yyyy", "yy"), Locale.getDefault());

            for (long timeInMillis : dateList) {
                mRenderer.addXTextLabel(timeInMillis, sdfTmp
                        .format(new Date(timeInMillis)));
            }
            if (dateList.size() == 1) {
                mTimeSeries2.add(end.getTime() - 4.32E07, goal);
                mTimeSeries2.add(end.getTime() + 4.32E07, goal);
            } else {
                mTimeSeries2.add(dateList.get(1) - dateList.get(0), goal);
                mTimeSeries2.add(dateList.get(dateList.size() - 1) + (dateList.get(1) - dateList.get(0)), goal);
            }
        } else if (currentGraphMode == GRAPHWEEK) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date tempMinimumDate = null;
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(maximumDate);
                end = df.parse(df.format(GraphUtilities.getLastDayOfWeek(cal)
                        .getTime()));
                end = new Date(end.getTime() + 604800000L);

                // The fallback window starts 6 weeks (3628800000 ms) before end when coming from
                // day mode, or 12 weeks (7257600000 ms) when coming from month mode, moved back to
                // the start of its week.
                if (fromWhichGraph == GRAPHDAY) {
                    tempMinimumDate = new Date(end.getTime()
                            - 3628800000L);
                } else if (fromWhichGraph == GRAPHMONTH) {
                    tempMinimumDate = new Date(end.getTime()
                            - 7257600000L);
                }

                cal.setTime(tempMinimumDate);
                tempMinimumDate = df.parse(df.format(GraphUtilities
                        .getFirstDayOfWeek(cal).getTime()));

                cal.setTime(start);
                Date startTempDate = new Date(GraphUtilities.getFirstDayOfWeek(
                        cal).getTimeInMillis()
                        - 604800000L);
                start = df.parse(df.format(startTempDate));
            } catch (ParseException e) {
                Log.e(TAG, "setZoomData()", e);
                log.error("setZoomData() - ", e);
            }
            // The label positions span the widened start and end computed above.
            List<Long> dateList = GraphUtilities.generateDateLables(start, end,
                    2678400000L, differenceSteps);
            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHDAY) {
                    if (mRenderer.getXAxisMin() > end.getTime()) {
                        mRenderer.setXAxisMin(tempMinimumDate.getTime()
                                - 3.024E08);
                        mRenderer.setXAxisMax(end.getTime()
                                + 3.024E08);
                        if (mRenderer.getXAxisMin() < dateList.get(0)) {
                            mRenderer.setXAxisMin(dateList.get(0)
                                    - 3.024E08);
                            mRenderer.setXAxisMax(end.getTime()
                                    + 3.024E08);
                        }
                    } else {
                        // The window keeps its left edge less 3.5 days, not before the first
                        // label, and becomes 6 weeks plus 3.5 days wide (3.6288E09 + 3.024E08 ms),
                        // cut at the last label plus 3.5 days.
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                                - 3.024E08);
                        if (mRenderer.getXAxisMin() < dateList.get(0)) {
                            mRenderer.setXAxisMin(dateList.get(0)
                                    - 3.024E08);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + 3.6288E09
                                + 3.024E08);
                        if (mRenderer.getXAxisMax() > dateList
                                .get(dateList.size() - 1)) {
                            mRenderer
                                    .setXAxisMax(dateList.get(dateList.size() - 1)
                                            + 3.024E08);
                        }
                    }
                } else if (fromWhichGraph == GRAPHMONTH) {
                    if (mRenderer.getXAxisMin() > end.getTime()) {
                        mRenderer.setXAxisMin(tempMinimumDate.getTime()
                                - 3.024E08);
                        mRenderer.setXAxisMax(end.getTime()
                                + 3.024E08);
                        if (mRenderer.getXAxisMin() < dateList.get(0)) {
                            mRenderer.setXAxisMin(dateList.get(0)
                                    - 3.024E08);
                            mRenderer.setXAxisMax(end.getTime()
                                    + 3.024E08);
                        }
                    } else {
                        // Coming from month mode, the same rule uses a 12-week width (7.2576E09
                        // ms) plus 3.5 days.
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                                - 3.024E08);
                        if (mRenderer.getXAxisMin() < dateList.get(0)) {
                            mRenderer.setXAxisMin(dateList.get(0)
                                    - 3.024E08);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + 7.2576E09
                                + 3.024E08);
                        if (mRenderer.getXAxisMax() > dateList
                                .get(dateList.size() - 1)) {
                            mRenderer
                                    .setXAxisMax(dateList.get(dateList.size() - 1)
                                            + 3.024E08);
                        }
                    }
                }
            }

            SimpleDateFormat sdfTmp = new SimpleDateFormat(Constants.DATE_FORMAT
                    .replace("yyyy", "yy"), Locale.getDefault());
            for (long timeInMillis : dateList) {
                mRenderer.addXTextLabel(timeInMillis, sdfTmp
                        .format(new Date(timeInMillis)));
            }
            mTimeSeries2.add(dateList.get(1) - dateList.get(0), goal);
            mTimeSeries2.add(dateList.get(dateList.size() - 1) + (dateList.get(1) - dateList.get(0)), goal);
        } else if (currentGraphMode == GRAPHMONTH) {
            Calendar cal = Calendar.getInstance();
            cal.setFirstDayOfWeek(1);
            cal.setTime(minimumDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            start = cal.getTime();

            cal.setTime(maximumDate);
            cal.set(Calendar.MONTH, 10);
            cal.set(Calendar.DAY_OF_MONTH, 31);
            Date lastMonth = cal.getTime();

            end = new Date(lastMonth.getTime() + 2678400000L);
            Date endTempDate = null;
            // The fallback window reaches back from that date by 744 days (2 × 372) when coming
            // from year mode, or by 155 days (5 × 31) when coming from week mode.
            if (fromWhichGraph == GRAPHYEAR) {
                endTempDate = new Date(lastMonth.getTime() - 64281600000L);
            } else if (fromWhichGraph == GRAPHWEEK) {
                endTempDate = new Date(lastMonth.getTime()
                        - 13392000000L);
            }
            List<Long> dateList = GraphUtilities.generateDateLables(start, end,
                    2678400000L, 2678400000L);

            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHYEAR) {
                    if (mRenderer.getXAxisMin() > end.getTime()) {
                        mRenderer.setXAxisMin(endTempDate.getTime()
                                - 1.3392E09);
                        mRenderer.setXAxisMax(end.getTime()
                                + 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateList.get(0)) {
                            mRenderer.setXAxisMin(dateList.get(0)
                                    - 1.3392E09);
                            mRenderer.setXAxisMax(end.getTime()
                                    + 1.3392E09);
                        }
                    } else {
                        // Otherwise the left edge moves back 15.5 days, not before the first
                        // label, and the width is 744 days plus 15.5 days, cut at the last label
                        // plus 15.5 days.
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                                - 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateList.get(0)) {
                            mRenderer.setXAxisMin(dateList.get(0)
                                    - 1.3392E09);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + 6.42816E10
                                + 1.3392E09);
                        if (mRenderer.getXAxisMax() > dateList
                                .get(dateList.size() - 1)) {
                            mRenderer
                                    .setXAxisMax(dateList.get(dateList.size() - 1)
                                            + 1.3392E09);
                        }
                    }
                } else if (fromWhichGraph == GRAPHWEEK) {
                    if (mRenderer.getXAxisMin() > end.getTime()) {
                        mRenderer.setXAxisMin(endTempDate.getTime()
                                - 1.3392E09);
                        mRenderer.setXAxisMax(end.getTime()
                                + 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateList.get(0)) {
                            mRenderer.setXAxisMin(dateList.get(0)
                                    - 1.3392E09);
                            mRenderer.setXAxisMax(end.getTime()
                                    + 1.3392E09);
                        }
                    } else {
                        // Coming from week mode, the same rule uses a 155-day width (1.3392E10 ms)
                        // plus 15.5 days.
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                                - 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateList.get(0)) {
                            mRenderer.setXAxisMin(dateList.get(0)
                                    - 1.3392E09);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + 1.3392E10
                                + 1.3392E09);
                        if (mRenderer.getXAxisMax() > dateList
                                .get(dateList.size() - 1)) {
                            mRenderer
                                    .setXAxisMax(dateList.get(dateList.size() - 1)
                                            + 1.3392E09);
                        }
                    }
                }
            }

            SimpleDateFormat sdfTmp = new SimpleDateFormat("MMM-yy", Locale.getDefault());
            for (long timeInMillis : dateList) {
                mRenderer.addXTextLabel(timeInMillis, sdfTmp
                        .format(new Date(timeInMillis)));
            }

            mTimeSeries2.add(dateList.get(1) - dateList.get(0), goal);
            mTimeSeries2.add(dateList.get(dateList.size() - 1) + (dateList.get(1) - dateList.get(0)), goal);
        } else if (currentGraphMode == GRAPHYEAR) {
            Calendar cal = Calendar.getInstance();
            cal.setFirstDayOfWeek(1);
            cal.setTime(minimumDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            start = cal.getTime();
            cal.setTime(maximumDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            end = cal.getTime();
            Date secondLast = new Date(end.getTime());
            end = new Date(end.getTime() - 96422400000L);

            // The step size in milliseconds is passed, as in the other calls.
            List<Long> dateList = GraphUtilities.generateDateLables(start, secondLast,
                    32140800000L, differenceSteps);
            if (!isNotificationReceived) {
                // A window that starts after the last year label is replaced by one from end to
                // secondLast with 186 days of margin. Otherwise the left edge moves back 186 days
                // and the width becomes 1116 plus 186 days, both clamped to the labels.
                if (mRenderer.getXAxisMin() > secondLast.getTime()) {
                    mRenderer.setXAxisMin(end.getTime()
                            - 1.60704E10);
                    mRenderer.setXAxisMax(secondLast.getTime()
                            + 1.60704E10);
                    if (mRenderer.getXAxisMin() < dateList.get(0)) {
                        mRenderer.setXAxisMin(dateList.get(0)
                                - 1.60704E10);
                        mRenderer.setXAxisMax(secondLast.getTime()
                                + 1.60704E10);
                    }
                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                            - 1.60704E10);
                    if (mRenderer.getXAxisMin() < dateList.get(0)) {
                        mRenderer.setXAxisMin(dateList.get(0)
                                - 1.60704E10);
                    }
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                            + 9.64224E10
                            + 1.60704E10);
                    if (mRenderer.getXAxisMax() > dateList
                            .get(dateList.size() - 1)) {
                        mRenderer.setXAxisMax(dateList.get(dateList.size() - 1)
                                + 1.60704E10);
                    }
                }
            }
            SimpleDateFormat sdfTmp = new SimpleDateFormat("yyyy", Locale.getDefault());
            for (long timeInMillis : dateList) {
                mRenderer.addXTextLabel(timeInMillis, sdfTmp
                        .format(new Date(timeInMillis)));
            }
            mTimeSeries2.add(dateList.get(1) - dateList.get(0), goal);
            mTimeSeries2.add(dateList.get(dateList.size() - 1) + (dateList.get(1) - dateList.get(0)), goal);
        }
    }

    /**
     * Writes the visible date range text produced by GraphUtilities; a blank result leaves the
     * previous text. It does nothing before the first fill with data.
     */
    private void setRanges() {
        String temp = "";
        if (dateLabels != null) {
            temp = GraphUtilities.getDateRangeLabels(dateLabels, mRenderer,
                    currentGraph, currentGraphMode);
            if (temp.trim().length() > 0) {
                label_date_range.setText(temp);
            }
        }
    }

    /**
     * Rebuilds the X text labels at the same positions in a format for the mode: MMM-yy for month,
     * yyyy for year, and the app date format with a two-digit year otherwise. Above 25 visible
     * labels, every second one is blank; for example, 30 visible labels keep text only at even
     * positions.
     */
    private void checkVisibleCount() {

        double xAxisMin = mRenderer.getXAxisMin();
        double xAxisMax = mRenderer.getXAxisMax();
        int visibleLabels = GraphUtilities.getVisiblePointsCount(dateLabels,
                xAxisMin, xAxisMax);
        SimpleDateFormat sdfTmp = null;
        if (currentGraphMode == GRAPHMONTH) {
            sdfTmp = new SimpleDateFormat("MMM-yy", Locale.getDefault());
        } else if (currentGraphMode == GRAPHYEAR) {
            sdfTmp = new SimpleDateFormat("yyyy", Locale.getDefault());
        } else {
            sdfTmp = new SimpleDateFormat(Constants.DATE_FORMAT
                    .replace("yyyy", "yy"), Locale.getDefault());
        }
        int counter = 0;
        mRenderer.clearXTextLabels();
        if (visibleLabels > 25) {
            for (Double timeInMillis : Arrays.asList(dateLabels)) {
                if (counter % 2 == 0) {
                    mRenderer.addXTextLabel(timeInMillis.longValue(), sdfTmp.format(new Date(timeInMillis.longValue())));
                } else {
                    mRenderer.addXTextLabel(timeInMillis.longValue(), "");
                }
                counter++;
            }
        } else {
            for (Double timeInMillis : Arrays.asList(dateLabels)) {
                mRenderer.addXTextLabel(timeInMillis.longValue(), sdfTmp.format(new Date(timeInMillis.longValue())));
            }
        }
    }

    /**
     * Reloads the current range with fresh data while keeping the user's X window.
     * isNotificationReceived is set around fillData so setXAxisLabels and setZoomData skip their
     * window changes. graphLayout is null until onCreateView has run, so calls before then do
     * nothing.
     */
    public void refreshGraphOnNotification() {
        if (graphLayout != null) {
            isNotificationReceived = true;
            // Every range forces a reset. The year range reloads at month granularity, and the
            // others reload without a granularity.
            if (currentGraph.equals(DAY)) {
                currentGraphMode = GRAPHNONE;
                isGraphReset = true;
            } else if (currentGraph.equals(WEEK)) {
                currentGraphMode = GRAPHNONE;
                isGraphReset = true;
            } else if (currentGraph.equals(MONTH)) {
                currentGraphMode = GRAPHNONE;
                isGraphReset = true;
            } else if (currentGraph.equals(YEAR)) {
                currentGraphMode = GRAPHMONTH;
                isGraphReset = true;
            }
            fillData(currentGraph);
            if (graphDatas.size() > 0) {
                // The pan limits here allow one day before the first label and end at the current
                // X maximum, whatever the range.
                mRenderer.setPanLimits(
                        new double[]{dateLabels[0].longValue() - 86400000L,
                                mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
            }
            mChart.repaint();
            // The flag is cleared again so later fills and zooms can move the window.
            isNotificationReceived = false;
        }
    }

    /**
     * Sets the five button texts again from string resources. The null checks let it run before
     * onCreateView has found the buttons.
     */
    public void updateView() {
        if (button_day != null) {
            button_day.setText(R.string.GlucoseGraph_Sgmt_Day);
        }
        if (button_week != null) {
            button_week.setText(R.string.GlucoseGraph_Sgmt_Week);
        }
        if (button_month != null) {
            button_month.setText(R.string.GlucoseGraph_Sgmt_Month);
        }
        if (button_year != null) {
            button_year.setText(R.string.GlucoseGraph_Sgmt_Year);
        }
        if (button_today != null) {
            button_today.setText(R.string.GlucoseGraph_Btn_Today);
        }
    }

    /**
     * Reads the goal unit and calorie goal from the latest stored measurement, or from
     * Constants.currentUserActivitySensorSettings when there is none. goal is only assigned for
     * the calorie unit, so for other units it keeps its earlier value, 0 on first use.
     */
    private void setGoalUnitAndValue() {
        ASMeasurement asMeasurement = activitySensorDataHelper.selectLatestASMeasurementsByUserId(Constants.USER_ID);
        if (asMeasurement != null) {
            goalUnit = asMeasurement.getGoalUnit();
            if (goalUnit == Enumeration.GoalUnit.Calories.getValue()) {
                goal = asMeasurement.getCalorieGoal();
            }
        } else {
            goalUnit = Constants.currentUserActivitySensorSettings.getGoalUnit();
            if (goalUnit == Enumeration.GoalUnit.Calories.getValue()) {
                goal = Constants.currentUserActivitySensorSettings.getCalorieGoal();
            }
        }
    }
}
