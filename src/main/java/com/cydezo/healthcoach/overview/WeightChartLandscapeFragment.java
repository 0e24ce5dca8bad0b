/*
 * Draws a weight history line chart with achartengine. There is one time series, and its points
 * and custom X and Y text labels are rebuilt from GewichtDataHelper data on each range button,
 * Today, Previous/Next, zoom gesture or notification refresh. Two fields steer every rebuild:
 * currentGraph is the range picked with the Day/Week/Month/Year buttons, and currentGraphMode is
 * the point granularity, which zoomApplied moves between day, week, month and year as the count of
 * visible labels crosses thresholds. fillData fetches the rows, rebuilds the labels and stores the
 * sorted label positions in dateLabels, which the pan and zoom limits, paging and the date-range
 * text read afterwards. onStop and onResume carry the visible X window across a stop.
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

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;

import de.elmetix.healthcoach.R;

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
import org.achartengine.chart.PointStyle;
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
 * Chart state lives in instance fields, so it outlives a single run of onCreateView; on a later
 * run mChart is already set, loadChart is skipped and the existing dataset and renderer are
 * wrapped in a new GraphicalView.
 */
public class WeightChartLandscapeFragment extends Fragment {

    private static final String TAG = "WeightChartLandscapeFragment";
    /**
     * Each caught exception is written twice: to Android's Log under TAG and to this SLF4J logger.
     */
    private final Logger log = LoggerFactory.getLogger(WeightChartLandscapeFragment.class);
    /**
     * Range keys passed to fillData and compared with equals; they differ in case (the month key
     * is all capitals), so matching code must use these constants and not literals.
     */
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";
    /**
     * Granularity codes held in currentGraphMode and fromWhichGraph. The shown code only tests
     * them for equality, so their numeric order carries no meaning; GRAPHNONE means no granularity
     * has been chosen by zooming yet.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;

    /**
     * Granularity that was active before the last zoom-driven switch, read by setZoomData to
     * choose the new window's span; its initial 0 equals GRAPHDAY.
     */
    private int fromWhichGraph = 0;
    private Button button_day = null;
    private Button button_week = null;
    private Button button_month = null;
    private Button button_year = null;
    private Button button_previous = null;
    private Button button_next = null;
    private Button button_today = null;
    private TextView label_date_range = null;
    private LinearLayout graphLayout = null;
    // Graph implementation
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private GraphicalView mChart = null;
    private TimeSeries mCurrentSeries = null;
    private XYSeriesRenderer mSeriesRenderer = null;
    /**
     * Positions of the X text labels in epoch milliseconds, sorted ascending by fillData, so index
     * 0 is the earliest label and the last index the latest; stays null until the first fillData
     * that finds data.
     */
    private Double[] dateLabels;
    /**
     * X window saved in onStop; onResume restores it only when both bounds are non-zero, which
     * also skips the first resume before any stop.
     */
    private double resumeWithXMin = 0;
    private double resumeWithXMax = 0;
    /**
     * Range chosen with the buttons; selects the branch in setXAxisLabels and is passed to the
     * data helper and to the date-range text.
     */
    private String currentGraph = WEEK;
    /**
     * Granularity of the plotted points; GRAPHNONE until a zoom picks one, except that the Year
     * range starts at GRAPHMONTH.
     */
    private int currentGraphMode = GRAPHNONE;
    /**
     * Screen width divided by 320, multiplied into line width, point size, text sizes and margins;
     * it must be set before initChart and setRenderingStyle run.
     */
    private float multiplicationFactor = 0;
    /**
     * Rows from the last fillData; an empty list makes every caller skip the pan and zoom limit
     * updates that index dateLabels.
     */
    private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();
    private GewichtDataHelper gewichtData = null;
    /**
     * While true, the next setXAxisLabels builds labels around the present date and clears the
     * flag; once false, label building goes through setZoomData instead.
     */
    private boolean isGraphReset = true;
    /**
     * When true, label building leaves the renderer's X window untouched so a notification refresh
     * keeps the user's view.
     */
    private boolean isNotificationReceived = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weight_chart_landscape, container, false);

        // Must exist before loadChart, whose fillData asks this helper for rows.
        gewichtData = new GewichtDataHelper(getActivity());

        // Read before loadChart because initChart and setRenderingStyle scale sizes by it.
        multiplicationFactor = getMultiplicationFactor();

        graphLayout = (LinearLayout) view.findViewById(R.id.chartLayout);
        label_date_range = (TextView) view.findViewById(R.id.label_date_range);

        button_day = (Button) view.findViewById(R.id.button_day);
        button_week = (Button) view.findViewById(R.id.button_week);
        button_month = (Button) view.findViewById(R.id.button_month);
        button_year = (Button) view.findViewById(R.id.button_year);
        button_previous = (Button) view.findViewById(R.id.button_previous);
        button_next = (Button) view.findViewById(R.id.button_next);
        button_today = (Button) view.findViewById(R.id.button_today);

        button_day.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                changeTextColor(v);
                // The Runnable is invoked with run() and not started on another thread, so
                // everything inside happens synchronously during the click.
                new Runnable() {

                    @Override
                    public void run() {
                        // Setting the reset flag sends setXAxisLabels down its present-date path;
                        // GRAPHNONE is what fillData passes to the data helper for a freshly
                        // chosen range.
                        isGraphReset = true;
                        currentGraph = DAY;
                        currentGraphMode = GRAPHNONE;
                        fillData(DAY);
                        if (graphDatas.size() > 0) {
                            // Runs on the UI thread, like the repaint and setRanges that follow.
                            // The day view may pan half a day (43200000 ms) past
                            // the first and last label.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 43200000L,
                                    dateLabels[dateLabels.length - 1].longValue() + 43200000L,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mChart.repaint();
                                // setRanges rewrites the date-range text from the new dateLabels
                                // and X window.
                                setRanges();
                            }
                        });
                    }
                }.run();
            }
        });

        button_week.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                changeTextColor(v);
                new Runnable() {

                    @Override
                    public void run() {
                        isGraphReset = true;
                        currentGraph = WEEK;
                        currentGraphMode = GRAPHNONE;
                        fillData(WEEK);
                        if (graphDatas.size() > 0) {
                            // The left bound is one day before the first label; the right bound is
                            // the current X max, which fillData has just put half a day after the
                            // end of the current week.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L,
                                    mRenderer.getXAxisMax(),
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
                }.run();
            }
        });

        button_month.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                changeTextColor(v);
                new Runnable() {

                    @Override
                    public void run() {
                        isGraphReset = true;
                        currentGraph = MONTH;
                        currentGraphMode = GRAPHNONE;
                        fillData(MONTH);
                        if (graphDatas.size() > 0) {
                            // Same left bound as the week view, but the right bound lies one day
                            // past the X max that fillData set at the month's end.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L,
                                    (long) mRenderer.getXAxisMax() + 86400000L,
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
                }.run();
            }
        });

        button_year.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                changeTextColor(v);
                new Runnable() {

                    @Override
                    public void run() {
                        isGraphReset = true;
                        currentGraph = YEAR;
                        // The Year range starts at month granularity, so its first data request
                        // and label parsing are per month.
                        currentGraphMode = GRAPHMONTH;
                        fillData(YEAR);
                        if (graphDatas.size() > 0) {
                            // 4.0176E09 ms is 46.5 days, one and a half 31-day months, added
                            // beyond each outer label.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 4.0176E09,
                                    dateLabels[dateLabels.length - 1].longValue() + 4.0176E09,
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
                }.run();
            }
        });

        button_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing moves until labels exist; with an empty result the repaint and text
                // refresh still run but the window stays put.
                if (dateLabels != null) {
                    if (graphDatas.size() > 0) {
                        if (currentGraphMode == GRAPHYEAR) {
                            // Zoom limits pad the outer labels by half of one unit of the current
                            // granularity: 1.60704E10 ms is 186 days (half of 372), 1.3392E09 is
                            // 15.5 days, 3.024E08 is 3.5 days and 4.32E07 is half a day; GRAPHNONE
                            // uses the day padding.
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.60704E10,
                                    dateLabels[dateLabels.length - 1] + 1.60704E10,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.3392E09,
                                    dateLabels[dateLabels.length - 1] + 1.3392E09,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 3.024E08,
                                    dateLabels[dateLabels.length - 1] + 3.024E08,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHDAY) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 4.32E07,
                                    dateLabels[dateLabels.length - 1] + 4.32E07,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 4.32E07,
                                    dateLabels[dateLabels.length - 1] + 4.32E07,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        double minXRange = mRenderer.getXAxisMin();
                        double maxXRange = mRenderer.getXAxisMax();
                        Date minXRangeDate = new Date((long) minXRange);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(minXRangeDate);
                        // HOUR 0 with AM_PM 1 (PM) gives 12:00, so labelStartDate is noon on the
                        // day of the window's left edge. For example, a left edge at 08:00 on day
                        // D becomes D at 12:00.
                        cal.set(Calendar.HOUR, 0);
                        cal.set(Calendar.AM_PM, 1);
                        cal.clear(Calendar.MINUTE);
                        cal.clear(Calendar.SECOND);
                        cal.clear(Calendar.MILLISECOND);
                        Date labelStartDate = cal.getTime();
                        // The count is taken over the window as it stands before the page move and
                        // sets how many units the window jumps and how wide it becomes.
                        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels, minXRange, maxXRange);
                        double newLeft, newRight;

                        if (currentGraphMode == GRAPHYEAR) {
                            // One unit is 372, 31, 7 or 1 days (32140800000, 2678400000, 604800000
                            // and 86400000 ms). In week mode with 4 labels visible and a left edge
                            // on day D, the new window runs from D+28 days at noon to D+56 days at
                            // noon; with a count of 0 both edges land on labelStartDate.
                            newLeft = labelStartDate.getTime() + (visibleCount * 32140800000L);
                            newRight = newLeft + (visibleCount * 32140800000L);
                        } else if (currentGraphMode == GRAPHMONTH) {
                            newLeft = labelStartDate.getTime() + (visibleCount * 2678400000L);
                            newRight = newLeft + (visibleCount * 2678400000L);
                        } else if (currentGraphMode == GRAPHWEEK) {
                            newLeft = labelStartDate.getTime() + (visibleCount * 604800000L);
                            newRight = newLeft + (visibleCount * 604800000L);
                        } else if (currentGraphMode == GRAPHDAY) {
                            newLeft = labelStartDate.getTime() + (visibleCount * 86400000L);
                            newRight = newLeft + (visibleCount * 86400000L);
                        } else {
                            newLeft = labelStartDate.getTime() + (visibleCount * 86400000L);
                            newRight = newLeft + (visibleCount * 86400000L);
                        }
                        // When the page overshoots the right zoom limit, both edges move back by
                        // the overshoot, so the width is kept and the last page ends exactly at
                        // the limit. An overshoot of 8 days moves newLeft and newRight 8 days
                        // earlier.
                        if (newRight > mRenderer.getZoomLimits()[1]) {
                            newLeft -= (newRight - mRenderer.getZoomLimits()[1]);
                            newRight = mRenderer.getZoomLimits()[1];
                        }
                        mRenderer.setXAxisMax(newRight);
                        mRenderer.setXAxisMin(newLeft);
                    }
                    mChart.repaint();
                    setRanges();
                }
            }
        });

        button_previous.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dateLabels != null) {
                    if (graphDatas.size() > 0) {
                        if (currentGraphMode == GRAPHYEAR) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.60704E10,
                                    dateLabels[dateLabels.length - 1] + 1.60704E10,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.3392E09,
                                    dateLabels[dateLabels.length - 1] + 1.3392E09,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 3.024E08,
                                    dateLabels[dateLabels.length - 1] + 3.024E08,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHDAY) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 4.32E07,
                                    dateLabels[dateLabels.length - 1] + 4.32E07,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 4.32E07,
                                    dateLabels[dateLabels.length - 1] + 4.32E07,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        double minXRange = mRenderer.getXAxisMin();
                        double maxXRange = mRenderer.getXAxisMax();
                        Date minXRangeDate = new Date((long) minXRange);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(minXRangeDate);
                        cal.set(Calendar.HOUR, 0);
                        cal.set(Calendar.AM_PM, 1);
                        cal.clear(Calendar.MINUTE);
                        cal.clear(Calendar.SECOND);
                        cal.clear(Calendar.MILLISECOND);
                        Date labelStartDate = cal.getTime();
                        // Counted on the current window, so a backward page is as wide as the page
                        // now shown.
                        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels, minXRange, maxXRange);
                        double newLeft, newRight;
                        if (currentGraphMode == GRAPHYEAR) {
                            // Mirror of the forward step: the left edge moves back visibleCount
                            // units from noon of the current left day, and the width is again
                            // visibleCount units.
                            newLeft = labelStartDate.getTime() - (visibleCount * 32140800000L);
                            newRight = newLeft + (visibleCount * 32140800000L);
                        } else if (currentGraphMode == GRAPHMONTH) {
                            newLeft = labelStartDate.getTime() - (visibleCount * 2678400000L);
                            newRight = newLeft + (visibleCount * 2678400000L);
                        } else if (currentGraphMode == GRAPHWEEK) {
                            newLeft = labelStartDate.getTime() - (visibleCount * 604800000L);
                            newRight = newLeft + (visibleCount * 604800000L);
                        } else if (currentGraphMode == GRAPHDAY) {
                            newLeft = labelStartDate.getTime() - (visibleCount * 86400000L);
                            newRight = newLeft + (visibleCount * 86400000L);
                        } else {
                            newLeft = labelStartDate.getTime() - (visibleCount * 86400000L);
                            newRight = newLeft + (visibleCount * 86400000L);
                        }
                        // Overshoot past the left zoom limit shifts both edges right by the same
                        // amount, keeping the width and starting the first page at the limit.
                        if (newLeft < mRenderer.getZoomLimits()[0]) {
                            newRight += (mRenderer.getZoomLimits()[0] - newLeft);
                            newLeft = mRenderer.getZoomLimits()[0];
                        }
                        mRenderer.setXAxisMax(newRight);
                        mRenderer.setXAxisMin(newLeft);
                    }
                    mChart.repaint();
                    setRanges();
                }
            }
        });

        button_today.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Re-entering the current range with the reset flag makes fillData move the window
                // back to the present day, week, month or year.
                isGraphReset = true;
                // The Year range keeps month granularity here, as its button does; every other
                // range drops back to GRAPHNONE.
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

        // First run only. loadChart has to come after the buttons are found, since it highlights
        // button_week, and before getLineChartView, which needs mDataset and mRenderer.
        if (mChart == null) {
            loadChart();
        }

        // A new chart view wraps the existing dataset and renderer on every run of onCreateView,
        // so a recreated view shows the same data and window.
        mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.overview_background);
        mChart.addPanListener(new PanListener() {

            @Override
            public void panApplied() {
                // Called for each pan step, so the date-range text follows the finger.
                setRanges();
            }

            @Override
            public void panFinished() {
                // Unused functionality
            }
        });
        mChart.addZoomListener(new ZoomListener() {

            @Override
            public void zoomReset() {
                // Unused functionality
            }

            @Override
            public void zoomApplied(ZoomEvent e) {
                // The first zoom picks a granularity: month for the Year range, day for the
                // others.
                if (currentGraphMode == GRAPHNONE) {
                    if (currentGraph.equals(YEAR)) {
                        currentGraphMode = GRAPHMONTH;
                    } else {
                        currentGraphMode = GRAPHDAY;
                    }
                }

                // Measured on the window the gesture produced; stays 0 when there are no labels.
                double minXRange = mRenderer.getXAxisMin();
                double maxXRange = mRenderer.getXAxisMax();
                int visibleCount = 0;
                if ((dateLabels != null) && (dateLabels.length > 0)) {
                    visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels, minXRange, maxXRange);
                }
                // Zoom limits are recomputed for the granularity in force before any switch below,
                // with the same half-unit paddings as paging.
                if (graphDatas.size() > 0) {
                    if (currentGraphMode == GRAPHYEAR) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.60704E10,
                                dateLabels[dateLabels.length - 1] + 1.60704E10, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHMONTH) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.3392E09,
                                dateLabels[dateLabels.length - 1] + 1.3392E09,
                                mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHWEEK) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 3.024E08,
                                dateLabels[dateLabels.length - 1] + 3.024E08,
                                mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHDAY) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 4.32E07,
                                dateLabels[dateLabels.length - 1] + 4.32E07,
                                mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0], dateLabels[dateLabels.length - 1],
                                mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    }
                }
                // Thresholds on the visible count move the granularity: year drops to month below
                // 2; month drops to week below 3 and rises to year above 34; week drops to day
                // below 4 and rises to month above 17; day rises to week above 40. For example,
                // zooming out in week mode until 18 labels show switches to month.
                switch (currentGraphMode) {
                    case GRAPHYEAR:
                        if (visibleCount < 2) {
                            currentGraphMode = GRAPHMONTH;
                            // fromWhichGraph records the mode being left so setZoomData can pick
                            // the window span. fillData reaches setZoomData here because the last
                            // label build with data cleared isGraphReset.
                            fromWhichGraph = GRAPHYEAR;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                // Pan limits follow the new granularity, padded by half of its
                                // unit.
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 1.3392E09,
                                        dateLabels[dateLabels.length - 1] + 1.3392E09,
                                        mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                    case GRAPHMONTH:
                        if (visibleCount < 3) {
                            currentGraphMode = GRAPHWEEK;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 3.024E08,
                                        dateLabels[dateLabels.length - 1] + 3.024E08,
                                        mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (visibleCount > 34) {
                            currentGraphMode = GRAPHYEAR;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 1.60704E10,
                                        dateLabels[dateLabels.length - 1] + 1.60704E10,
                                        mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                    case GRAPHWEEK:
                        if (visibleCount < 4) {
                            currentGraphMode = GRAPHDAY;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 4.32E07,
                                        dateLabels[dateLabels.length - 1] + 4.32E07,
                                        mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (visibleCount > 17) {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 1.3392E09,
                                        dateLabels[dateLabels.length - 1] + 1.3392E09,
                                        mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                    case GRAPHDAY:
                        if (visibleCount > 40) {
                            currentGraphMode = GRAPHWEEK;
                            fromWhichGraph = GRAPHDAY;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 3.024E08,
                                        dateLabels[dateLabels.length - 1] + 3.024E08,
                                        mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                }
                if (dateLabels != null) {
                    // Runs after any switch: the text labels are rebuilt from the fresh
                    // dateLabels, thinned when many are visible, before the date-range text is
                    // updated.
                    checkVisibleCount();
                    setRanges();
                }
            }
        }, true, true);
        // Sets the renderer's selectable buffer to 20.
        mRenderer.setSelectableBuffer(20);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        graphLayout.addView(mChart, params);
        // Fills the date-range text for the window built by loadChart or kept from the previous
        // view.
        setRanges();

        // Restores the highlight of the active range button; on first creation loadChart has
        // already highlighted Week, which equals the initial currentGraph.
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

        return view;
    }

    /**
     * Builds the chart model once, in a fixed order: initChart creates the renderer and series
     * that setRenderingStyle and fillData use. Week data is then loaded with the reset flag at its
     * initial true value, so the window opens on the current week. Pan limits start one day before
     * the first label and end at that window's right edge.
     */
    public void loadChart() {
        initChart();
        setRenderingStyle();
        fillData(WEEK);
        if (graphDatas.size() > 0) {
            if (dateLabels.length > 0) {
                mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L,
                        mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
            }
        }
        changeTextColor(button_week);
    }

    /**
     * One TimeSeries in the dataset and one series renderer in the multiple renderer; achartengine
     * pairs them by position, so both must stay at index 0. The line width scales with the screen
     * factor.
     */
    public void initChart() {
        mDataset = new XYMultipleSeriesDataset();
        mCurrentSeries = new TimeSeries("Dates");
        mDataset.addSeries(mCurrentSeries);
        mRenderer = new XYMultipleSeriesRenderer();
        mSeriesRenderer = new XYSeriesRenderer();
        mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        mSeriesRenderer.setFillPoints(true);
        mSeriesRenderer.setLineWidth(2 * multiplicationFactor);
        mSeriesRenderer.setColor(getResources().getColor(R.color.graph_datapoint));
        mRenderer.addSeriesRenderer(mSeriesRenderer);
    }

    /**
     * Static styling of the renderer, with every size multiplied by the screen factor; it only
     * needs mRenderer to exist.
     */
    public void setRenderingStyle() {

        // Set background colors
        mRenderer.setBackgroundColor(getResources().getColor(R.color.graph_background));
        mRenderer.setMarginsColor(getResources().getColor(R.color.graph_margin));
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
        mRenderer.setShowCustomTextGridY(true); // show horizontal lines at the Y labels
        mRenderer.setAntialiasing(true);

        mRenderer.setPanEnabled(true, false); // pan along the X axis only
        mRenderer.setZoomEnabled(true, false); // zoom along the X axis only
        mRenderer.setZoomButtonsVisible(false);
        // Set text color
        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
        mRenderer.setLabelsColor(getResources().getColor(R.color.graph_axis_text));

        mRenderer.setXLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setXLabelsAngle(-45);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

        // For example, on a screen 960 px wide the factor is 3, so points are 9 px and labels are
        // 24 px.
        mRenderer.setPointSize(3 * multiplicationFactor);
        mRenderer.setInScroll(true);
        mRenderer.setShowLegend(false);
        // Set text size
        mRenderer.setLabelsTextSize(8 * multiplicationFactor);
        mRenderer.setAxisTitleTextSize(8 * multiplicationFactor);
        // Margins are top, left, bottom, right. The left one is 45 or 35 units depending on the
        // static Constants.multiplicationFactor and not on this fragment's field; with a field
        // value of 2 and the constant at 1 the margins are 10, 90, 36, 20.
        if (Constants.multiplicationFactor == 1) {
            mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor), (int) (45 * multiplicationFactor), (int) (18 * multiplicationFactor),
                    (int) (10 * multiplicationFactor)});
        } else {
            mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor), (int) (35 * multiplicationFactor), (int) (18 * multiplicationFactor),
                    (int) (10 * multiplicationFactor)});
        }
        mRenderer.setShowTickMarks(false);
        // The negative padding, scaled by the screen factor, is passed to achartengine as the Y
        // labels' vertical padding.
        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(10 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_lable_background));
    }

    /**
     * Replaces graphDatas with the helper's rows for the range and currentGraphMode. Only when
     * rows exist are the series cleared and refilled and the X and Y labels rebuilt; otherwise the
     * series, labels and dateLabels keep their previous content while graphDatas becomes empty.
     */
    public void fillData(String range) {
        graphDatas = gewichtData.getWeightChartGraphData(range, currentGraphMode);
        if (graphDatas.size() > 0) {
            mCurrentSeries.clear();
            setXAxisLabels(graphDatas, range);
            setYAxisLabels(graphDatas, range);
            // Read after setXAxisLabels has registered its label positions; the sort gives the
            // ascending order that every limit and paging calculation relies on.
            dateLabels = mRenderer.getXTextLabelLocations();
            Arrays.sort(dateLabels);
        }
    }

    /**
     * Adds one series point per row and then builds the X text labels. Label building depends on
     * currentGraph, currentGraphMode, isGraphReset, isNotificationReceived and, through
     * setZoomData, fromWhichGraph, so callers must set those fields before calling fillData.
     */
    public void setXAxisLabels(ArrayList<GraphData> list, String range) {
        mRenderer.clearXTextLabels();
        // listSize is the last index; the loop walks from the list's last row to its first, and
        // index counts iterations from 1.
        int listSize = list.size() - 1;
        int index = 1;
        Date correctedLabelDate = null;
        Date correctedLastDate = null;
        long days = 86400000;
        for (int i = listSize; i >= 0; i--) {
            GraphData dayData = list.get(i);
            Date labelDate = null;
            try {
                // Row dates are parsed by granularity: month rows from "MM-yyyy", which gives the
                // first of the month at midnight; year rows from the first date that
                // getYearsStartEndDate returns; other rows from "yyyy-MM-dd". The Year range also
                // treats GRAPHNONE as monthly.
                if (range.equals(DAY) || range.equals(WEEK) || range.equals(MONTH)) {
                    if (currentGraphMode == GRAPHMONTH) {
                        SimpleDateFormat sdf = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
                        labelDate = sdf.parse(dayData.getMonth() + "-" + dayData.getYear());
                        mCurrentSeries.add(labelDate, dayData.getValue());
                    } else if (currentGraphMode == GRAPHYEAR) {
                        List<Date> listOfStartNEndDates = GraphUtilities.getYearsStartEndDate(dayData.getYear());
                        labelDate = listOfStartNEndDates.get(0);
                        mCurrentSeries.add(labelDate, dayData.getValue());
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        labelDate = sdf.parse(dayData.getDate());
                        mCurrentSeries.add(labelDate, dayData.getValue());
                    }
                } else if (range.equals(YEAR)) {
                    if (currentGraphMode == GRAPHMONTH || currentGraphMode == GRAPHNONE) {
                        SimpleDateFormat sdf = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
                        labelDate = sdf.parse(dayData.getMonth() + "-" + dayData.getYear());
                        mCurrentSeries.add(labelDate, dayData.getValue());
                    } else if (currentGraphMode == GRAPHYEAR) {
                        List<Date> listOfStartNEndDates = GraphUtilities.getYearsStartEndDate(dayData.getYear());
                        labelDate = listOfStartNEndDates.get(0);
                        mCurrentSeries.add(labelDate, dayData.getValue());
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        labelDate = sdf.parse(dayData.getDate());
                        mCurrentSeries.add(labelDate, dayData.getValue());
                    }
                }
                // correctedLabelDate comes from the first iteration, the list's last row, and
                // correctedLastDate is overwritten until it holds the list's first row. A row
                // whose date fails to parse adds no point and sets neither date, but index still
                // advances.
                if (index == 1) {
                    correctedLabelDate = labelDate;
                } else {
                    correctedLastDate = labelDate;
                }
            } catch (Exception exception) {
                Log.e(TAG, "setXAxisLabels()", exception);
                log.error("setXAxisLabels() - ", exception);
            }
            index++;
        }

        // With a single row the loop never reaches the else branch, so both dates are that row's
        // date.
        if (listSize == 0) {
            correctedLastDate = correctedLabelDate;
        }

        // days is the length of one unit at the current granularity: one day by default, including
        // for GRAPHNONE, and otherwise 31, 7 or 372 days.
        if (currentGraphMode == GRAPHMONTH) {
            days = 2678400000L;
        } else if (currentGraphMode == GRAPHWEEK) {
            days = 604800000L;
        } else if (currentGraphMode == GRAPHYEAR) {
            days = 32140800000L;
        }

        // Branches on currentGraph rather than range; the shown callers either pass currentGraph
        // or set it to the same value just before.
        if (currentGraph.equals(DAY)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            List<Long> newlist;
            if (isGraphReset) {
                isGraphReset = false;
                Date presentDate = null;
                try {
                    // Formatting and parsing back with a date-only pattern gives midnight today in
                    // the default time zone.
                    String presentDateString = sdf.format(new Date());
                    presentDate = sdf.parse(presentDateString);
                } catch (ParseException exception) {
                    Log.e(TAG, "setXAxisLabels()", exception);
                    log.error("setXAxisLabels() - ", exception);
                }
                if (!isNotificationReceived) {
                    // The window spans today plus or minus half a day, so only today's label is in
                    // view.
                    mRenderer.setXAxisMin(presentDate.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(presentDate.getTime() + 4.32E07);
                }
                newlist = GraphUtilities.generateDateLables(correctedLabelDate, presentDate, 86400000L, days); // generate labels as per range
                // Labels use Constants.DATE_FORMAT with the four-digit year pattern cut to two
                // digits.
                SimpleDateFormat xLabelsSDF = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),
                        Locale.getDefault());
                for (long label : newlist) {
                    mRenderer.addXTextLabel(label, xLabelsSDF.format(new Date(label)));
                }
            } else {
                setZoomData(correctedLabelDate, correctedLastDate, days);
            }
        } else if (currentGraph.equals(WEEK)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            List<Long> newlist;
            if (isGraphReset) {
                isGraphReset = false;
                Date presentSunday = null;
                Date presentSaturday = null;
                try {
                    Calendar cal = Calendar.getInstance();
                    Date currentDate = new Date();
                    cal.setTime(currentDate);
                    // Time of day is cleared before the week helpers are asked for the current
                    // week's first and last day; each result is then cut to a date by format and
                    // parse.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);
                    String presentSundayString = sdf.format(GraphUtilities.getFirstDayOfTheWeek(cal).getTime());
                    presentSunday = sdf.parse(presentSundayString);

                    // cal is reset to now so the last-day helper starts from the current instant
                    // whatever the first helper did to cal.
                    cal.setTime(currentDate);

                    String presentSaturdayString = sdf.format(GraphUtilities.getLastDayOfTheWeek(cal).getTime());
                    presentSaturday = sdf.parse(presentSaturdayString);

                    // The earliest data date is moved to the start of its week so the labels built
                    // from it fall on the same weekday as the current week's start.
                    cal.setTime(correctedLabelDate);
                    String correctedLabelString = sdf.format(GraphUtilities.getFirstDayOfTheWeek(cal).getTime());
                    correctedLabelDate = sdf.parse(correctedLabelString);
                } catch (ParseException exception) {
                    Log.e(TAG, "setXAxisLabels()", exception);
                    log.error("setXAxisLabels() - ", exception);
                }
                if (!isNotificationReceived) {
                    // The window runs from half a day before this week's first day to half a day
                    // after its last day.
                    mRenderer.setXAxisMin(presentSunday.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(presentSaturday.getTime() + 4.32E07);
                }
                newlist = GraphUtilities.generateDateLables(correctedLabelDate, presentSaturday, 604800000L, days);
                SimpleDateFormat xLabelsSDF = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),
                        Locale.getDefault());
                for (long label : newlist) {
                    mRenderer.addXTextLabel(label, xLabelsSDF.format(new Date(label)));
                }
            } else {
                setZoomData(correctedLabelDate, correctedLastDate, days);
            }
        } else if (currentGraph.equals(MONTH)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            List<Long> newlist;
            if (isGraphReset) {
                isGraphReset = false;
                Date presentFirstDateOfMonth = null;
                Date presentLastDateOfMonth = null;
                try {
                    Calendar cal = Calendar.getInstance();
                    Date currentDate = new Date();
                    cal.setTime(currentDate);
                    // The month's length is read before DATE is set to 1, then used to land on the
                    // month's last day, for example 29 in a leap February.
                    int date = cal.getActualMaximum(Calendar.DATE);
                    cal.set(Calendar.DATE, 1);
                    String presentFirstDateString = sdf.format(cal.getTime());
                    presentFirstDateOfMonth = sdf.parse(presentFirstDateString);

                    cal.setTime(currentDate);
                    cal.set(Calendar.DATE, date);
                    String presentMonthEndDateString = sdf.format(cal.getTime());
                    presentLastDateOfMonth = sdf.parse(presentMonthEndDateString);

                    // The earliest data date is snapped to the first of its month, the start point
                    // for the 31-day-stepped labels.
                    cal.setTime(correctedLabelDate);
                    cal.set(Calendar.DATE, 1);
                    String correctedLabelString = sdf.format(cal.getTime());
                    correctedLabelDate = sdf.parse(correctedLabelString);
                } catch (ParseException exception) {
                    Log.e(TAG, "setXAxisLabels()", exception);
                    log.error("setXAxisLabels() - ", exception);
                }
                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(presentFirstDateOfMonth.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(presentLastDateOfMonth.getTime() + 4.32E07);
                }
                newlist = GraphUtilities.generateDateLables(correctedLabelDate, presentLastDateOfMonth, 2678400000L, days);
                SimpleDateFormat xLabelsSDF = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),
                        Locale.getDefault());
                // Only every second label gets text; the others are still registered at their
                // positions with empty text, so they still count in dateLabels.
                int count = 0;
                for (long label : newlist) {
                    if (count % 2 == 0) {
                        mRenderer.addXTextLabel(label, xLabelsSDF.format(new Date(label)));
                    } else {
                        mRenderer.addXTextLabel(label, "");
                    }
                    count++;
                }
            } else {
                setZoomData(correctedLabelDate, correctedLastDate, days);
            }
        } else if (currentGraph.equals(YEAR)) {
            List<Long> newlist;
            if (isGraphReset) {
                isGraphReset = false;
                Calendar cal = Calendar.getInstance();
                Date currentDate = new Date();
                cal.setTime(currentDate);
                // oldDate is 1 January of the current year, keeping the current time of day; it
                // becomes the window's left edge.
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DATE, 1);
                Date oldDate = cal.getTime();
                cal.setTime(currentDate);
                // MONTH 10 is November in Calendar's zero-based months, and on the default lenient
                // Calendar day 31 rolls over to 1 December of the current year.
                cal.set(Calendar.MONTH, 10);
                cal.set(Calendar.DATE, 31);
                Date presentDecDate = cal.getTime();
                // The labels start at 1 January of the earliest data date's year.
                cal.setTime(correctedLabelDate);
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DATE, 1);
                Date presentJanDate = cal.getTime();
                if (!isNotificationReceived) {
                    // The window pads each side by 1.3392E09 ms, half of a 31-day month.
                    mRenderer.setXAxisMin(oldDate.getTime() - 1.3392E09);
                    mRenderer.setXAxisMax(presentDecDate.getTime() + 1.3392E09);
                }
                // Year range labels are generated a month apart and formatted as MMM-yy.
                newlist = GraphUtilities.generateDateLables(presentJanDate, presentDecDate, 2678400000L, 2678400000L);
                SimpleDateFormat xLabelsSDF = new SimpleDateFormat("MMM-yy", Locale.getDefault());
                for (long label : newlist) {
                    mRenderer.addXTextLabel(label, xLabelsSDF.format(new Date(label)));
                }
            } else {
                setZoomData(correctedLabelDate, correctedLastDate, days);
            }
        }

        // With zero automatic labels, only the custom text labels added above are drawn on the X
        // axis.
        mRenderer.setXLabels(0);
    }

    /**
     * Sets the Y range and text labels from the minimum and maximum weights. Both are cut to int,
     * the axis is widened by one step on each side, and the start, end and step from
     * GraphUtilities fix the label count. If the helper returns 60, 90 and 5, totalPoints is 6 and
     * the axis runs from (int) min minus 5 to (int) max plus 5.
     */
    public void setYAxisLabels(ArrayList<GraphData> list, String range) {
        if (list.size() > 0) {
            List<Double> yAxisList = new ArrayList<Double>();
            for (GraphData data : list) {
                yAxisList.add(data.getValue());
            }
            double[] lowestNHigh = MathHelper.minmax(yAxisList);
            double[] labels = GraphUtilities.getYAxisMaxAndMinValues((int) lowestNHigh[0], (int) lowestNHigh[1]);
            double startLabel, endLabel, stepLabel;
            startLabel = labels[0];
            endLabel = labels[1];
            stepLabel = labels[2];
            mRenderer.setYAxisMin((int) lowestNHigh[0] - stepLabel);
            mRenderer.setYAxisMax((int) lowestNHigh[1] + stepLabel);
            int totalPoints = (int) ((endLabel - startLabel) / stepLabel);
            List<Double> dY = MathHelper.getLabels(startLabel, endLabel, totalPoints);
            // Lists of 11 or more labels are passed to removeOddLabels before being drawn.
            if (dY.size() >= 11) {
                dY = GraphUtilities.removeOddLabels(dY);
            }
            mRenderer.clearYTextLabels();
            for (double y : dY) {
                // Each label shows the rounded value followed by two spaces.
                mRenderer.addYTextLabel(y, Math.round(y) + "  ");
            }
        }
        // Automatic Y labels are turned off even when the list is empty, leaving only custom
        // labels.
        mRenderer.setYLabels(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the window saved by onStop and refreshes the date-range text; data is not
        // reloaded here.
        if ((resumeWithXMax != 0) && (resumeWithXMin != 0)) {
            mRenderer.setXAxisMax(resumeWithXMax);
            mRenderer.setXAxisMin(resumeWithXMin);
            mChart.repaint();
            setRanges();
        }
        // Recreated only if it was cleared, since onCreateView already sets it.
        if (gewichtData == null) {
            gewichtData = new GewichtDataHelper(getActivity());
        }
    }

    /**
     * Highlights the clicked range button and paints the other three black; Previous, Next and
     * Today are not part of this group.
     */
    private void changeTextColor(View clickedView) {
        ArrayList<View> textViews = new ArrayList<View>();
        textViews.add(button_day);
        textViews.add(button_week);
        textViews.add(button_month);
        textViews.add(button_year);
        for (View view : textViews) {
            if (view == clickedView) {
                ((Button) view).setTextColor(getResources().getColor(R.color.ilink_orange));
            } else {
                ((Button) view).setTextColor(Color.BLACK);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the visible X window so onResume can restore it.
        resumeWithXMin = mRenderer.getXAxisMin();
        resumeWithXMax = mRenderer.getXAxisMax();
    }

    /**
     * Getting multiplication factor as per screen resolution.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // For example, a window 1280 px wide gives a factor of 4.0; the width is read each time
        // onCreateView runs, in the orientation of that moment.
        return (displaymetrics.widthPixels) / 320.0F;
    }

    /**
     * Rebuilds the X labels after a zoom-driven granularity switch. It sets label positions
     * between the data's first and last dates, stepped by the new unit, and moves the window
     * unless a notification refresh is running. Two cases exist: if the old window starts past the
     * last label date, a fixed-span window ending at the data's end is used; otherwise the window
     * keeps its left edge, gains half a unit of padding and gets the span tied to fromWhichGraph,
     * clamped to the labels.
     */
    private void setZoomData(Date correctedLabelDate, Date correctedLastDate, long days) {
        Date newMaxX = null;
        Date newMinX = null;
        List<Long> newlist;

        if (currentGraphMode == GRAPHDAY) {
            // The last label date is one day after the latest data date; coming from week view,
            // the window start candidate is 30 days before it.
            Date correctedNewLastDate = new Date(correctedLastDate.getTime() + 86400000L);
            if (fromWhichGraph == GRAPHWEEK) {
                newMinX = new Date(correctedNewLastDate.getTime() - 2592000000L);
            }
            newlist = GraphUtilities.generateDateLables(correctedLabelDate, correctedNewLastDate, 86400000L, days);
            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHWEEK) {
                    // The old window lies wholly after the data, so it jumps to the 30 days ending
                    // at the data's end, padded by half a day on each side.
                    if (mRenderer.getXAxisMin() > correctedNewLastDate.getTime()) {
                        mRenderer.setXAxisMin(newMinX.getTime() - 4.32E07);
                        mRenderer.setXAxisMax(correctedNewLastDate.getTime() + 4.32E07);
                        // If that start falls before the first label, the window starts half a day
                        // before the first label instead.
                        if (mRenderer.getXAxisMin() < newlist.get(0)) {
                            mRenderer.setXAxisMin(newlist.get(0) - 4.32E07);
                            mRenderer.setXAxisMax(correctedNewLastDate.getTime() + 4.32E07);
                        } else if (mRenderer.getXAxisMax() > newlist.get(newlist.size() - 1) + 4.32E07) {
                            mRenderer.setXAxisMin(newlist.get(newlist.size() - 1) - 4.32E07);
                            mRenderer.setXAxisMax(correctedNewLastDate.getTime() + 4.32E07);
                        }
                    } else {
                        // The window overlaps the data: keep its left edge minus half a day, not
                        // before the first label's padding. The right edge goes 30 days and half a
                        // day later, clamped to half a day past the last label. A left edge at
                        // 00:00 on day D becomes D-1 at 12:00, with the right edge at D+30 at
                        // 00:00.
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 4.32E07);
                        if (mRenderer.getXAxisMin() < newlist.get(0)) {
                            mRenderer.setXAxisMin(newlist.get(0) - 4.32E07);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 2.592E09 + 4.32E07);
                        if (mRenderer.getXAxisMax() > newlist.get(newlist.size() - 1)) {
                            mRenderer.setXAxisMax(newlist.get(newlist.size() - 1) + 4.32E07);
                        }
                    }
                }
            }
            SimpleDateFormat xLabelsSDF = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),
                    Locale.getDefault());
            for (long label : newlist) {
                mRenderer.addXTextLabel(label, xLabelsSDF.format(new Date(label)));
            }
        } else if (currentGraphMode == GRAPHWEEK) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(correctedLastDate);
                // The latest data date is moved to the end of its week, cut to a date, then pushed
                // one more week so the last label lies past the data.
                String correctedLastDateString = sdf.format(GraphUtilities.getLastDayOfWeek(cal).getTime());
                correctedLastDate = sdf.parse(correctedLastDateString);
                correctedLastDate = new Date(correctedLastDate.getTime() + 604800000L);
                if (fromWhichGraph == GRAPHDAY) {
                    // The fallback window start is 42 days (six weeks) before the end when coming
                    // from day view and 84 days (twelve weeks) when coming from month view.
                    newMinX = new Date(correctedLastDate.getTime() - 3628800000L);
                } else if (fromWhichGraph == GRAPHMONTH) {
                    newMinX = new Date(correctedLastDate.getTime() - 7257600000L);
                }

                // The fallback start is snapped to the first day of its week so it matches the
                // label grid.
                cal.setTime(newMinX);
                String newMinXString = sdf.format(GraphUtilities.getFirstDayOfWeek(cal).getTime());
                newMinX = sdf.parse(newMinXString);

                // Labels start one week before the start of the earliest data date's week.
                cal.setTime(correctedLabelDate);
                String correctedLabelDateString = sdf.format(new Date(GraphUtilities.getFirstDayOfWeek(cal).getTimeInMillis()
                        - 604800000L));
                correctedLabelDate = sdf.parse(correctedLabelDateString);
            } catch (ParseException exception) {
                Log.e(TAG, "setZoomData()", exception);
                log.error("setZoomData() - ", exception);
            }
            // Week labels are requested with a 31-day argument and a 7-day days value.
            newlist = GraphUtilities.generateDateLables(correctedLabelDate, correctedLastDate, 2678400000L, days);
            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHDAY) {
                    if (mRenderer.getXAxisMin() > correctedLastDate.getTime()) {
                        // As in the day branch, but with 3.5-day padding and the 42-day span used
                        // when coming from day view.
                        mRenderer.setXAxisMin(newMinX.getTime() - 3.024E08);
                        mRenderer.setXAxisMax(correctedLastDate.getTime() + 3.024E08);
                        if (mRenderer.getXAxisMin() < newlist.get(0)) {
                            mRenderer.setXAxisMin(newlist.get(0) - 3.024E08);
                            mRenderer.setXAxisMax(correctedLastDate.getTime() + 3.024E08);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
                        if (mRenderer.getXAxisMin() < newlist.get(0)) {
                            mRenderer.setXAxisMin(newlist.get(0) - 3.024E08);
                        }
                        // The overlapping window keeps its left edge minus 3.5 days and spans 42
                        // days plus 3.5 days, clamped to the last label plus padding.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 3.6288E09 + 3.024E08);
                        if (mRenderer.getXAxisMax() > newlist.get(newlist.size() - 1)) {
                            mRenderer.setXAxisMax(newlist.get(newlist.size() - 1) + 3.024E08);
                        }
                    }
                } else if (fromWhichGraph == GRAPHMONTH) {
                    if (mRenderer.getXAxisMin() > correctedLastDate.getTime()) {
                        // Coming from month view, the fallback window starts at the start computed
                        // 84 days before the end and ends 3.5 days past the last label date.
                        mRenderer.setXAxisMin(newMinX.getTime() - 3.024E08);
                        mRenderer.setXAxisMax(correctedLastDate.getTime() + 3.024E08);
                        if (mRenderer.getXAxisMin() < newlist.get(0)) {
                            mRenderer.setXAxisMin(newlist.get(0) - 3.024E08);
                            mRenderer.setXAxisMax(correctedLastDate.getTime() + 3.024E08);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
                        if (mRenderer.getXAxisMin() < newlist.get(0)) {
                            mRenderer.setXAxisMin(newlist.get(0) - 3.024E08);
                        }
                        // Coming from month view, the overlapping window spans 84 days plus 3.5
                        // days from its padded left edge, clamped like the other cases.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 7.2576E09 + 3.024E08);
                        if (mRenderer.getXAxisMax() > newlist.get(newlist.size() - 1)) {
                            mRenderer.setXAxisMax(newlist.get(newlist.size() - 1) + 3.024E08);
                        }
                    }
                }
            }
            SimpleDateFormat xLabelsSDF = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),
                    Locale.getDefault());
            for (long label : newlist) {
                mRenderer.addXTextLabel(label, xLabelsSDF.format(new Date(label)));
            }
        } else if (currentGraphMode == GRAPHMONTH) {
            Calendar cal = Calendar.getInstance();

            cal.setFirstDayOfWeek(Calendar.SUNDAY);

            // Labels start at 1 January of the earliest data year, keeping that date's time of
            // day.
            cal.setTime(correctedLabelDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DATE, 1);
            Date nDate = cal.getTime();

            cal.setTime(correctedLastDate);
            // MONTH 10 with day 31 rolls over to 1 December of the latest data year on a lenient
            // Calendar; the last label is one 31-day step later.
            cal.set(Calendar.MONTH, 10);
            cal.set(Calendar.DATE, 31);
            Date endMonth = cal.getTime();

            Date correctedNewLastDate = new Date(endMonth.getTime() + 2678400000L);
            if (fromWhichGraph == GRAPHYEAR) {
                // newMaxX is the fallback window start: 744 days (24 steps of 31 days) before
                // endMonth when coming from year view, 155 days (5 steps) when coming from week
                // view.
                newMaxX = new Date(endMonth.getTime() - 64281600000L);
            } else if (fromWhichGraph == GRAPHWEEK) {
                newMaxX = new Date(endMonth.getTime() - 13392000000L);
            }
            // Month labels step 31 days between nDate and the date one step past endMonth.
            newlist = GraphUtilities.generateDateLables(nDate, correctedNewLastDate, 2678400000L, 2678400000L);
            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHYEAR) {
                    if (mRenderer.getXAxisMin() > correctedNewLastDate.getTime()) {
                        // The window is padded by 15.5 days, half a 31-day unit, on each side.
                        mRenderer.setXAxisMin(newMaxX.getTime() - 1.3392E09);
                        mRenderer.setXAxisMax(correctedNewLastDate.getTime() + 1.3392E09);
                        if (mRenderer.getXAxisMin() < newlist.get(0)) {
                            mRenderer.setXAxisMin(newlist.get(0) - 1.3392E09);
                            mRenderer.setXAxisMax(correctedNewLastDate.getTime() + 1.3392E09);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
                        if (mRenderer.getXAxisMin() < newlist.get(0)) {
                            mRenderer.setXAxisMin(newlist.get(0) - 1.3392E09);
                        }
                        // Coming from year view, the overlapping window spans 744 days plus
                        // padding.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 6.42816E10 + 1.3392E09);
                        if (mRenderer.getXAxisMax() > newlist.get(newlist.size() - 1)) {
                            mRenderer.setXAxisMax(newlist.get(newlist.size() - 1) + 1.3392E09);
                        }
                    }
                } else if (fromWhichGraph == GRAPHWEEK) {
                    if (mRenderer.getXAxisMin() > correctedNewLastDate.getTime()) {
                        mRenderer.setXAxisMin(newMaxX.getTime() - 1.3392E09);
                        mRenderer.setXAxisMax(correctedNewLastDate.getTime() + 1.3392E09);
                        if (mRenderer.getXAxisMin() < newlist.get(0)) {
                            mRenderer.setXAxisMin(newlist.get(0) - 1.3392E09);
                            mRenderer.setXAxisMax(correctedNewLastDate.getTime() + 1.3392E09);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
                        if (mRenderer.getXAxisMin() < newlist.get(0)) {
                            mRenderer.setXAxisMin(newlist.get(0) - 1.3392E09);
                        }
                        // Coming from week view, the overlapping window spans 155 days plus
                        // padding.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 1.3392E10 + 1.3392E09);
                        if (mRenderer.getXAxisMax() > newlist.get(newlist.size() - 1)) {
                            mRenderer.setXAxisMax(newlist.get(newlist.size() - 1) + 1.3392E09);
                        }
                    }
                }
            }
            SimpleDateFormat xLabelsSDF = new SimpleDateFormat("MMM-yy", Locale.getDefault());
            for (long label : newlist) {
                mRenderer.addXTextLabel(label, xLabelsSDF.format(new Date(label)));
            }
        } else if (currentGraphMode == GRAPHYEAR) {
            Calendar cal = Calendar.getInstance();
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            // Labels run from 1 January of the earliest data year to 1 January of the latest data
            // year, 372 days apart, shown as four-digit years.
            cal.setTime(correctedLabelDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DATE, 1);
            Date nDate = cal.getTime();
            cal.setTime(correctedLastDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DATE, 1);
            Date endMonth = cal.getTime();

            Date correctedNewLastDate = new Date(endMonth.getTime());
            // The fallback window start lies 1116 days (three 372-day units) before the last
            // label, and no fromWhichGraph check applies in year mode.
            newMaxX = new Date(endMonth.getTime() - 96422400000L);

            newlist = GraphUtilities.generateDateLables(nDate, correctedNewLastDate, 32140800000L, days);
            if (!isNotificationReceived) {
                if (mRenderer.getXAxisMin() > correctedNewLastDate.getTime()) {
                    // Year windows are padded by 186 days, half of a 372-day unit.
                    mRenderer.setXAxisMin(newMaxX.getTime() - 1.60704E10);
                    mRenderer.setXAxisMax(correctedNewLastDate.getTime() + 1.60704E10);
                    if (mRenderer.getXAxisMin() < newlist.get(0)) {
                        mRenderer.setXAxisMin(newlist.get(0) - 1.60704E10);
                        mRenderer.setXAxisMax(correctedNewLastDate.getTime() + 1.60704E10);
                    }
                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.60704E10);
                    if (mRenderer.getXAxisMin() < newlist.get(0)) {
                        mRenderer.setXAxisMin(newlist.get(0) - 1.60704E10);
                    }
                    // The overlapping window spans three units plus padding from its padded left
                    // edge, clamped to the last label plus padding.
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 9.64224E10 + 1.60704E10);
                    if (mRenderer.getXAxisMax() > newlist.get(newlist.size() - 1)) {
                        mRenderer.setXAxisMax(newlist.get(newlist.size() - 1) + 1.60704E10);
                    }
                }
            }
            SimpleDateFormat xLabelsSDF = new SimpleDateFormat("yyyy", Locale.getDefault());
            for (long label : newlist) {
                mRenderer.addXTextLabel(label, xLabelsSDF.format(new Date(label)));
            }
        }
    }

    /**
     * A blank result from getDateRangeLabels leaves the previous text in place, and nothing
     * changes before dateLabels exists.
     */
    private void setRanges() {
        if (dateLabels != null) {
            String dateRange = GraphUtilities.getDateRangeLabels(dateLabels, mRenderer, currentGraph, currentGraphMode);
            if (dateRange.trim().length() > 0) {
                label_date_range.setText(dateRange);
            }
        }
    }

    /**
     * Rebuilds the X text labels from dateLabels in the format of the current granularity:
     * "MMM-yy" for month, "yyyy" for year and the short date format otherwise.
     */
    private void checkVisibleCount() {
        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels, mRenderer.getXAxisMin(),
                mRenderer.getXAxisMax());
        SimpleDateFormat xLabelsSDF;
        if (currentGraphMode == GRAPHMONTH) {
            xLabelsSDF = new SimpleDateFormat("MMM-yy", Locale.getDefault());
        } else if (currentGraphMode == GRAPHYEAR) {
            xLabelsSDF = new SimpleDateFormat("yyyy", Locale.getDefault());
        } else {
            xLabelsSDF = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
        }
        mRenderer.clearXTextLabels();
        // With more than 25 labels visible, only every second label keeps its text; the rest are
        // registered with empty text so their positions stay.
        if (visibleCount > 25) {
            int count = 0;
            List<Double> list = Arrays.asList(dateLabels);
            for (double label : list) {
                if (count % 2 == 0) {
                    mRenderer.addXTextLabel((long) label, xLabelsSDF.format(new Date((long) label)));
                } else {
                    mRenderer.addXTextLabel((long) label, "");
                }
                count++;
            }
        } else {
            List<Double> list = Arrays.asList(dateLabels);
            for (double label : list) {
                mRenderer.addXTextLabel((long) label, xLabelsSDF.format(new Date((long) label)));
            }
        }
    }

    /**
     * Refreshes data for a notification while keeping the user's X window: the
     * isNotificationReceived flag makes fillData skip every setXAxisMin and setXAxisMax call. If
     * no granularity is active, the range shown is reloaded as reset. The flag is cleared
     * afterwards so later button presses reposition the window again.
     */
    public void refreshGraphOnNotification() {
        // graphLayout is set in onCreateView, so a notification before the view exists is ignored.
        if (graphLayout != null) {
            isNotificationReceived = true;
            // With a granularity active, the reset flag stays as it is and label building goes
            // through setZoomData, keeping the zoomed label grid.
            if (currentGraphMode == GRAPHNONE) {
                isGraphReset = true;
            }
            fillData(currentGraph);
            if (graphDatas.size() > 0) {
                // Pan limits are reset the same way as for the Week range, whatever range is
                // shown.
                mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(),
                        mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
            }
            mChart.repaint();
            isNotificationReceived = false;
        }
    }

    /**
     * Re-applies the button texts from string resources; each null check lets this run before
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

}
