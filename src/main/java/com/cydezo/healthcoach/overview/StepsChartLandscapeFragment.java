/*
 * Shows a user's step counts in a landscape chart, with one bar for walked steps and one for
 * walked plus run steps, and a green goal line when the goal unit is steps. The Day, Week, Month
 * and Year buttons set currentGraph and reload data through fillData, which queries
 * ActivitySensorDataHelper by the aggregation level in currentGraphMode and rebuilds the series
 * and the axis labels. Previous and Next shift the visible x window by one page of bars. A zoom
 * listener counts the visible bars and switches between day, week, month and year aggregation,
 * then reloads through the same fillData path. The renderer, the dataset, dateLabels and the mode
 * fields are shared state: fillData must run after initChart, and the pan and zoom limits are only
 * set once dateLabels holds the sorted label positions.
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

import java.math.RoundingMode;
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
 * Fragment that owns the chart and its controls; dataset, renderer and mode fields live on the
 * instance, so they survive a recreated view and are reused when mChart is already set.
 */
public class StepsChartLandscapeFragment extends Fragment {

    /**
     * Tag for android.util.Log calls; the slf4j logger below is written in parallel.
     */
    private final static String TAG = "StepsChartLandscapeFragment";

    /**
     * Root view inflated in onCreateView; all buttons, the date-range label and the chart
     * container are looked up from it.
     */
    private View stepsGraphFragment = null;

    private final Logger log = LoggerFactory.getLogger(StepsChartLandscapeFragment.class);

    /**
     * Range names stored in currentGraph and compared with equals; STEPS is passed to the data
     * helper as the measurement type.
     */
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";
    private final String STEPS = "Steps";

    /**
     * Aggregation levels held in currentGraphMode and passed to the data helper; GRAPHNONE means
     * no zoom-driven level is chosen yet, and the zoom listener turns it into GRAPHDAY, or
     * GRAPHMONTH for the year view.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;

    /**
     * Mode the zoom listener switched away from; setZoomData reads it to choose how wide a window
     * to show after the switch.
     */
    private int fromWhichGraph = GRAPHDAY;

    private Button button_day = null;
    private Button button_week = null;
    private Button button_month = null;
    private Button button_year = null;

    private Button button_previous = null;
    private Button button_next = null;
    private Button button_today = null;

    private TextView label_date_range = null;

    private LinearLayout graphLayout = null;

    /**
     * Built once by loadChart, when mChart is still null; createChart wraps the same dataset and
     * renderer in a new chart view each time the fragment view is created.
     */
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private GraphicalView mChart = null;

    /**
     * Series 1 holds walked steps, series 2 holds walked plus run steps, series 3 holds goal
     * points; all three are cleared and refilled by fillData.
     */
    private TimeSeries mTimeSeries1 = null;
    private TimeSeries mTimeSeries2 = null;
    private TimeSeries mTimeSeries3 = null;
    private XYSeriesRenderer mSeriesRenderer1 = null;
    private XYSeriesRenderer mSeriesRenderer2 = null;
    private XYSeriesRenderer mSeriesRenderer3 = null;
    /**
     * Sorted x positions (epoch ms) of the renderer's text labels after the last fillData that
     * returned rows. It stays null until then, and the navigation and zoom code check it before
     * use.
     */
    private Double[] dateLabels = null;

    /**
     * Visible x window saved in onStop and restored in onResume; 0 in either one means nothing has
     * been saved yet.
     */
    private double resumeWithXMin = 0;
    private double resumeWithXMax = 0;
    /**
     * Selected range button; it starts as WEEK, matching loadChart's fillData(WEEK) and the
     * highlighted week button.
     */
    private String currentGraph = WEEK;
    private int currentGraphMode = GRAPHNONE;
    /**
     * Screen width divided by 320, used for text sizes, margins and padding; bar and line widths
     * use Constants.multiplicationFactor instead.
     */
    private float multiplicationFactor = 0;
    /**
     * Rows from the most recent fillData; the size > 0 checks throughout guard every dateLabels
     * index access.
     */
    private ArrayList<ActivitySensorAverage> graphDatas = new ArrayList<>();
    private ActivitySensorDataHelper activitySensorDataHelper = null;
    /**
     * When true, setXAxisLabels rebuilds labels for the whole current period and resets the
     * window, then clears the flag; when false it hands off to setZoomData.
     */
    private boolean isGraphReset = true;
    /**
     * Set only while refreshGraphOnNotification runs; while it is true the label builders skip
     * every setXAxisMin and setXAxisMax call, so the user's visible window is kept.
     */
    private boolean isNotificationReceived = false;
    private String referenceDate = "";
    /**
     * newDecimalFormat formats the Y labels; the old pair keeps the previous format after
     * initDecimalFormat(false).
     */
    private DecimalFormatSymbols newSymbols = null;
    private DecimalFormat newDecimalFormat = null;
    private DecimalFormatSymbols oldSymbols = null;
    private DecimalFormat oldDecimalFormat = null;
    /**
     * Filled by setGoalUnitAndValue. goal stays 0 unless the unit is steps, and goal > 0 turns on
     * the goal-line points and includes the goal in the Y range.
     */
    private int goal = 0;
    private int goalUnit = 0;

    /**
     * Public no-argument constructor, which the framework needs to recreate a Fragment.
     */
    public StepsChartLandscapeFragment() {}

    /**
     * Builds the view, wires every button and the chart listeners, and creates the chart. The
     * order matters: loadChart (first time only) creates the renderer before createChart uses it,
     * and the listeners are added to mChart only after createChart has made it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stepsGraphFragment = inflater.inflate(R.layout.fragment_steps_chart_landscape, container, false);
        activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());

        // Example: a display 1280 px wide gives 1280 / 320 = 4.0, so the 8-unit label text below
        // becomes 32.
        multiplicationFactor = getMultiplicationFactor();
        graphLayout = (LinearLayout) stepsGraphFragment.findViewById(R.id.chartLayout);
        label_date_range = (TextView) stepsGraphFragment.findViewById(R.id.label_date_range);

        button_day = (Button) stepsGraphFragment.findViewById(R.id.button_day);
        button_week = (Button) stepsGraphFragment.findViewById(R.id.button_week);
        button_month = (Button) stepsGraphFragment.findViewById(R.id.button_month);
        button_year = (Button) stepsGraphFragment.findViewById(R.id.button_year);
        button_previous = (Button) stepsGraphFragment.findViewById(R.id.button_previous);
        button_next = (Button) stepsGraphFragment.findViewById(R.id.button_next);
        button_today = (Button) stepsGraphFragment.findViewById(R.id.button_today);

        // Day view: resets the label range to today and sets the mode to GRAPHNONE, so the helper
        // is queried without a zoom level.
        button_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextColor(v);
                //Data load runs on the UI thread, where the chart is drawn
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The reset flag makes setXAxisLabels rebuild labels and the window for
                        // the current period instead of calling setZoomData.
                        isGraphReset = true;
                        currentGraph = DAY;
                        currentGraphMode = GRAPHNONE;
                        fillData(DAY);
                        if (graphDatas.size() > 0) {
                            // Pan limits are half a day (43200000 ms) beyond the first and last
                            // label, so the end bars can be panned fully into view; Y limits
                            // follow the new axis range.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 43200000L, dateLabels[dateLabels.length - 1].longValue() + 43200000L, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        // The click already runs on the UI thread, so runOnUiThread executes this
                        // block at once, after the outer work; repaint then redraws the reloaded
                        // series and setRanges updates the date text.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
            }
        });

        // Week view: same steps as Day, with a different left pan padding.
        button_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextColor(v);
                //Data load runs on the UI thread, where the chart is drawn
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = WEEK;
                        currentGraphMode = GRAPHNONE;
                        fillData(WEEK);
                        if (graphDatas.size() > 0) {
                            // The left pan limit is one day (86400000 ms) before the first label;
                            // the right limit is the x-axis max that fillData just set for the
                            // current week, so panning cannot pass the end of this week.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });

            }
        });


        // Month view: same steps as Day.
        button_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextColor(v);
                //Data load runs on the UI thread, where the chart is drawn
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = MONTH;
                        currentGraphMode = GRAPHNONE;
                        fillData(MONTH);
                        if (graphDatas.size() > 0) {
                            // One day of pan padding on each side; the right side is measured from
                            // the x-axis max set for the current month.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L, Double.valueOf(mRenderer.getXAxisMax()).longValue() + 86400000L, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
            }
        });

        // Year view starts at monthly aggregation (GRAPHMONTH), so each bar is one month.
        button_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextColor(v);
                //Data load runs on the UI thread, where the chart is drawn
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = YEAR;
                        currentGraphMode = GRAPHMONTH;
                        fillData(YEAR);
                        if (graphDatas.size() > 0) {
                            // 4.0176E09 ms is 46.5 days of pan padding on each side of the first
                            // and last monthly label.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 4.0176E09, dateLabels[dateLabels.length - 1].longValue() + 4.0176E09, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
            }
        });

        // Next moves the window forward by one page of bars: the aligned start moves right by the
        // visible span, and the result is clamped to the right zoom limit.
        button_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without labels nothing is drawn, and only then is the click ignored entirely;
                // with no rows the chart is still repainted.
                if (dateLabels != null) {
                    if (graphDatas.size() > 0) {

                        // Zoom limits are the label span padded by half a bar on each side:
                        // 1.60704E10 ms is half of 372 days, 1.3392E09 half of 31 days, 3.024E08
                        // half of 7 days and 4.32E07 half a day.
                        if (currentGraphMode == GRAPHYEAR) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.60704E10, dateLabels[dateLabels.length - 1] + 1.60704E10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHDAY) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }

                        double xAxisMin = mRenderer.getXAxisMin();
                        double xAxisMax = mRenderer.getXAxisMax();

                        // Align the first visible point to noon of its day
                        Date tempDate2 = new Date((long) xAxisMin);
                        // Setting HOUR to 0 with AM_PM set to PM gives 12:00; with the smaller
                        // fields cleared, the start sits at noon of the day that contains
                        // xAxisMin.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(tempDate2);
                        calendar.set(Calendar.HOUR, 0);
                        calendar.set(Calendar.AM_PM, Calendar.PM);
                        calendar.clear(Calendar.MINUTE);
                        calendar.clear(Calendar.SECOND);
                        calendar.clear(Calendar.MILLISECOND);

                        Date tempDate = calendar.getTime();

                        // Number of labels inside the current window, multiplied below by the bar
                        // length of the mode to give the page width in ms.
                        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels,
                                xAxisMin, xAxisMax);
                        double milliSecondsForPlusXaxis = tempDate.getTime();
                        double visibleRange;

                        if (currentGraphMode == GRAPHYEAR) {
                            // Bar lengths: 372, 31, 7 or 1 day(s) in ms. Example: in week mode
                            // with 5 visible labels the page is 5 × 604800000 = 35 days.
                            visibleRange = visibleCount * 32140800000L;
                        } else if (currentGraphMode == GRAPHMONTH) {
                            visibleRange = visibleCount * 2678400000L;
                        } else if (currentGraphMode == GRAPHWEEK) {
                            visibleRange = visibleCount * 604800000L;
                        } else {
                            visibleRange = visibleCount * 86400000L;
                        }
                        // The new min is the noon start plus one page and the new max is one page
                        // further, so the window keeps its width. Example in day mode with 10
                        // visible labels: start S becomes S + 10 days, and the max becomes S + 20
                        // days.
                        milliSecondsForPlusXaxis = milliSecondsForPlusXaxis + visibleRange;
                        double newxAxisMax = milliSecondsForPlusXaxis + visibleRange;

                        double maxZoomLimit = mRenderer.getZoomLimits()[1];
                        // If the new max passes the right zoom limit, both ends shift left by the
                        // overshoot, so the window width is kept and it stops at the limit.
                        if (newxAxisMax > maxZoomLimit) {
                            milliSecondsForPlusXaxis = milliSecondsForPlusXaxis - (newxAxisMax - maxZoomLimit);
                            newxAxisMax = maxZoomLimit;
                        }
                        mRenderer.setXAxisMax(newxAxisMax);
                        mRenderer.setXAxisMin(milliSecondsForPlusXaxis);

                    }
                    // Repaint and range text run even when graphDatas is empty but labels exist
                    // from an earlier load.
                    mChart.repaint();
                    setRanges();
                }
            }
        });

        // Previous mirrors Next: it rebuilds the zoom limits for the mode, aligns the start to
        // noon, and moves the window back one page.
        button_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dateLabels != null) {
                    if (graphDatas.size() > 0) {

                        // Same half-bar zoom padding per mode as in the Next handler.
                        if (currentGraphMode == GRAPHYEAR) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.60704E10, dateLabels[dateLabels.length - 1] + 1.60704E10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHDAY) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }

                        double xAxisMin = mRenderer.getXAxisMin();
                        double xAxisMax = mRenderer.getXAxisMax();

                        // Align the first visible point to noon of its day
                        Date tempDate2 = new Date((long) xAxisMin);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(tempDate2);
                        calendar.set(Calendar.HOUR, 0);
                        calendar.set(Calendar.AM_PM, Calendar.PM);
                        calendar.clear(Calendar.MINUTE);
                        calendar.clear(Calendar.SECOND);
                        calendar.clear(Calendar.MILLISECOND);

                        Date tempDate = calendar.getTime();

                        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels,
                                xAxisMin, xAxisMax);
                        double milliSecondsForPlusXaxis = tempDate.getTime();
                        double visibleRange;

                        if (currentGraphMode == GRAPHYEAR) {
                            visibleRange = visibleCount * 32140800000L;
                        } else if (currentGraphMode == GRAPHMONTH) {
                            visibleRange = visibleCount * 2678400000L;
                        } else if (currentGraphMode == GRAPHWEEK) {
                            visibleRange = visibleCount * 604800000L;
                        } else {
                            visibleRange = visibleCount * 86400000L;
                        }
                        // The start moves back one page and the max is set to start plus one page,
                        // which is the old aligned noon start, so the new window ends where the
                        // old one began.
                        milliSecondsForPlusXaxis = milliSecondsForPlusXaxis - visibleRange;
                        double newxAxisMax = milliSecondsForPlusXaxis + visibleRange;

                        double minZoomLimit = mRenderer.getZoomLimits()[0];
                        // If the start falls before the left zoom limit, both ends shift right by
                        // the shortfall, so the width is kept.
                        if (milliSecondsForPlusXaxis < minZoomLimit) {
                            newxAxisMax = newxAxisMax + (minZoomLimit - milliSecondsForPlusXaxis);
                            milliSecondsForPlusXaxis = minZoomLimit;
                        }
                        mRenderer.setXAxisMax(newxAxisMax);
                        mRenderer.setXAxisMin(milliSecondsForPlusXaxis);
                    }
                    mChart.repaint();
                    setRanges();
                }
            }
        });

        // Today reloads the current range at its reset position without changing button colours or
        // pan limits, unlike the range buttons.
        button_today.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Today re-runs fillData on the UI thread, like the range buttons.
                isGraphReset = true;
                // The year view reloads at monthly aggregation; every other range goes back to
                // GRAPHNONE, as when its button is pressed.
                if (currentGraph.equals(YEAR))
                    currentGraphMode = GRAPHMONTH;
                else
                    currentGraphMode = GRAPHNONE;

                fillData(currentGraph);
                mChart.repaint();
                setRanges();
            }
        });

        // mChart is null only on the first view creation. Decimal format and goal must be set
        // before loadChart, because initChart reads goalUnit to decide whether the goal series is
        // added and setYAxisLabels uses newDecimalFormat.
        if (mChart == null) {
            initDecimalFormat(true);
            setGoalUnitAndValue();
            loadChart();
        }

        // The chart view is created on every onCreateView from the retained dataset and renderer;
        // its chart types must agree with the series count set in initChart.
        createChart();
        // Renders the chart view with a software layer instead of hardware acceleration.
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.overview_background);

        // Updates the date-range text while the user pans.
        mChart.addPanListener(new PanListener() {
            public void panApplied() {
                setRanges();
            }

            public void panFinished() {
            }
        });

        // After each zoom: picks a concrete mode if none is set, recomputes the zoom limits,
        // switches aggregation level when the visible bar count crosses a threshold, then rewrites
        // the labels and the range text.
        mChart.addZoomListener(new ZoomListener() {
            public void zoomApplied(ZoomEvent event) {

                // A zoom from the initial unzoomed state starts from daily bars, or monthly ones
                // in the year view.
                if (currentGraphMode == GRAPHNONE) {
                    if (currentGraph.equals(YEAR))
                        currentGraphMode = GRAPHMONTH;
                    else
                        currentGraphMode = GRAPHDAY;
                }

                int currentVisiblePointsCount = 0;
                double xAxisMin = mRenderer.getXAxisMin();
                double xAxisMax = mRenderer.getXAxisMax();
                // With no labels the count stays 0, which triggers no switch in the day case and
                // may trigger a step down in the others.
                if (dateLabels != null && dateLabels.length > 0)
                    currentVisiblePointsCount = GraphUtilities.getVisiblePointsCount(dateLabels,
                            xAxisMin, xAxisMax);
                // Zoom limits use the same half-bar padding per mode as the Previous and Next
                // handlers.
                if (graphDatas.size() > 0) {

                    if (currentGraphMode == GRAPHYEAR) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.60704E10, dateLabels[dateLabels.length - 1] + 1.60704E10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHMONTH) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHWEEK) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHDAY) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0], dateLabels[dateLabels.length - 1], mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    }
                }

                // Switch the aggregation level depending on how many points are visible
                switch (currentGraphMode) {

                    // Thresholds: day switches to week above 40 visible bars; week goes to day
                    // below 4 or to month above 17; month goes to week below 3 or to year above
                    // 34; year goes to month below 2. Example: zooming out in day mode until 41
                    // daily bars show reloads as weekly bars.
                    case GRAPHDAY:
                        if (currentVisiblePointsCount > 40) {
                            currentGraphMode = GRAPHWEEK;
                            fromWhichGraph = GRAPHDAY;
                            // isGraphReset is false here, so fillData takes the setZoomData path,
                            // which uses fromWhichGraph to size the new window.
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                // Pan limits get the half-bar padding of the new mode, which here
                                // is half a week.
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;

                    case GRAPHWEEK:
                        if (currentVisiblePointsCount < 4) {
                            currentGraphMode = GRAPHDAY;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (currentVisiblePointsCount > 17) {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;

                    case GRAPHMONTH:
                        if (currentVisiblePointsCount < 3) {
                            currentGraphMode = GRAPHWEEK;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (currentVisiblePointsCount > 34) {
                            currentGraphMode = GRAPHYEAR;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 1.60704E10, dateLabels[dateLabels.length - 1] + 1.60704E10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;

                    case GRAPHYEAR:
                        if (currentVisiblePointsCount < 2) {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHYEAR;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                }

                // Rewrites every x label in the format of the new mode, blanking every other one
                // when more than 25 are visible.
                if (dateLabels != null) {
                    checkVisibleCount();
                    setRanges();
                }

            }

            // Zoom reset needs no handling.
            public void zoomReset() {

            }
        }, true, true);

        mRenderer.setSelectableBuffer(20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The chart fills the whole chart container.
        graphLayout.addView(mChart, params);

        setRanges();

        // Restores the orange highlight on the selected range button, which matters when the view
        // is recreated with a retained currentGraph.
        if (currentGraph.equals(DAY))
            button_day.setTextColor(getResources().getColor(R.color.ilink_orange));

        if (currentGraph.equals(WEEK))
            button_week.setTextColor(getResources().getColor(R.color.ilink_orange));

        if (currentGraph.equals(MONTH))
            button_month.setTextColor(getResources().getColor(R.color.ilink_orange));

        if (currentGraph.equals(YEAR))
            button_year.setTextColor(getResources().getColor(R.color.ilink_orange));

        return stepsGraphFragment;
    }

    /**
     * Chooses the combined chart types by series index: index 0 is the walked-plus-run bar, index
     * 1 the walked bar, and index 2 the goal line, which is present only when the goal unit is
     * steps. The indices follow the order of addSeries in initChart.
     */
    private void createChart() {

        CombinedXYChart.XYCombinedChartDef[] types;

        if (goalUnit == Enumeration.GoalUnit.Steps.getValue())
            types = new CombinedXYChart.XYCombinedChartDef[]{
                    new CombinedXYChart.XYCombinedChartDef("Line", 2),
                    new CombinedXYChart.XYCombinedChartDef("Bar", 0),
                    new CombinedXYChart.XYCombinedChartDef("Bar", 1)};

        else
            types = new CombinedXYChart.XYCombinedChartDef[]{
                    new CombinedXYChart.XYCombinedChartDef("Bar", 0),
                    new CombinedXYChart.XYCombinedChartDef("Bar", 1)};

        // Wraps the shared dataset and renderer in a new view; this must run after loadChart so
        // mDataset and mRenderer are not null.
        mChart = ChartFactory.getCombinedXYChartView(getActivity(), mDataset, mRenderer, types);
    }

    /**
     * This method is used to initialize and set DecimalFormat
     */
    public void initDecimalFormat(boolean isInitialLoad) {
        // Round up decimal value for Y axis label
        if (isInitialLoad) {
            // Pattern #,##0 gives whole numbers with locale grouping, e.g. 12345.6 becomes
            // "12,346" in an English locale with HALF_UP rounding. The first load builds both
            // formats fresh.
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);

            oldSymbols = new DecimalFormatSymbols(Locale.getDefault());
            oldDecimalFormat = new DecimalFormat("#,##0");
            oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);
            oldDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        } else {
            // On later calls the previous format becomes the old one and a new one is built for
            // the current default locale; the rounding mode is not set on this path, so
            // DecimalFormat's default applies.
            oldSymbols = newSymbols;
            oldDecimalFormat = newDecimalFormat;
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
        }
    }


    /**
     * First-time setup: creates series and renderer, styles them, loads the week range, sets the
     * week pan limits and highlights the week button. The buttons must already be looked up, which
     * onCreateView does before calling this.
     */
    public void loadChart() {

        initChart();
        setRenderingStyle();
        fillData(WEEK);

        if (graphDatas.size() > 0) {
            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
        }
        changeTextColor(button_week);
    }

    /**
     * Creates the dataset, the three series and their renderers. Series are added with the total
     * first and walked second, so their dataset indices match the bar entries in createChart.
     */
    public void initChart() {

        mDataset = new XYMultipleSeriesDataset();
        // Walked and total steps are shown as bars,
        // goal is added for displaying goal line on graph
        mTimeSeries1 = new TimeSeries("StepsWalk");
        mTimeSeries2 = new TimeSeries("StepsRun");
        mTimeSeries3 = new TimeSeries("StepsGoal");
        mRenderer = new XYMultipleSeriesRenderer();

        mSeriesRenderer1 = new XYSeriesRenderer();
        mSeriesRenderer1.setColor(getResources().getColor(R.color.activity_sensor_barchart_blue));

        mSeriesRenderer2 = new XYSeriesRenderer();
        mSeriesRenderer2.setColor(getResources().getColor(R.color.activity_sensor_barchart_gray));

        mSeriesRenderer3 = new XYSeriesRenderer();
        mSeriesRenderer3.setColor(Color.GREEN);

        // Goal line width is 1.5 scaled by Constants.multiplicationFactor.
        mSeriesRenderer3.setLineWidth((float) (1.5 * Constants.multiplicationFactor));

        // Walked-plus-run goes in before walked, so the gray total is index 0 and the blue walked
        // bar is index 1.
        mDataset.addSeries(mTimeSeries2);
        mDataset.addSeries(mTimeSeries1);

        mRenderer.addSeriesRenderer(mSeriesRenderer2);
        mRenderer.addSeriesRenderer(mSeriesRenderer1);

        // The goal series is added only for a steps goal; this must match the three-entry chart
        // types in createChart.
        if (goalUnit == Enumeration.GoalUnit.Steps.getValue()) {
            mDataset.addSeries(mTimeSeries3);
            mRenderer.addSeriesRenderer(mSeriesRenderer3);
        }
    }

    /**
     * This method will provide rendering style to chart.
     */
    public void setRenderingStyle() {
        // Background and margin colours come from resources, so the chart follows the app theme
        // colours.
        mRenderer.setBackgroundColor(getResources().getColor(R.color.graph_background));
        mRenderer.setMarginsColor(getResources().getColor(R.color.graph_margin));

        //Set grid color and show custom text grid for Y axis
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
        mRenderer.setShowCustomTextGridY(true);

        // Chart properties
        mRenderer.setAntialiasing(true);
        // Panning and zooming are allowed on the x axis only, so the Y range set by setYAxisLabels
        // stays fixed.
        mRenderer.setPanEnabled(true, false);
        mRenderer.setZoomEnabled(true, false);

        //set Zoom button visibility
        mRenderer.setZoomButtonsVisible(false);

        // Axis properties
        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
        mRenderer.setLabelsColor(getResources().getColor(R.color.graph_axis_text));
        // X labels are right-aligned and rotated by -45 degrees so date text fits under narrow
        // bars.
        mRenderer.setXLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setXLabelsAngle(-45.0f);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

        //set Bar spacing and bar width for chart
        mRenderer.setInScroll(true);
        mRenderer.setBarSpacing(0d);
        // Bar width is 12 scaled by Constants.multiplicationFactor, with no spacing between bars.
        mRenderer.setBarWidth(Constants.multiplicationFactor * 12.0f);

        //hide renderer legend
        mRenderer.setShowLegend(false);

        // Example: with a width factor of 4.0 the label and axis-title text size is 32.
        mRenderer.setLabelsTextSize(8 * multiplicationFactor);
        mRenderer.setAxisTitleTextSize(8 * multiplicationFactor);
        // Margins are top, left, bottom, right; the left margin is 55 when
        // Constants.multiplicationFactor is exactly 1 and 50 otherwise, each scaled by the width
        // factor.
        if (Constants.multiplicationFactor == 1) {
            //pixel margin for chart
            mRenderer.setMargins(new int[]{(int) (10 * multiplicationFactor), (int) (55 * multiplicationFactor), (int) (18 * multiplicationFactor), (int) (5 * multiplicationFactor)});
        } else {
            mRenderer.setMargins(new int[]{(int) (10 * multiplicationFactor), (int) (50 * multiplicationFactor), (int) (18 * multiplicationFactor), (int) (5 * multiplicationFactor)});
        }
        mRenderer.setShowTickMarks(false);

        // Negative padding shifts the Y labels slightly relative to their grid lines.
        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);

        mRenderer.setShowAlternateLines(true);
        // Alternate row shading height scales with the width factor.
        mRenderer.setAlternateLineHeight(10 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_lable_background));
    }


    /**
     * Reloads data for the current mode and rebuilds the series and labels. graphName picks the
     * labelling branch; currentGraphMode picks the query's aggregation. With no rows the series
     * are emptied, but the renderer's text labels and dateLabels keep their previous values.
     */
    public void fillData(String graphName) {

        // The helper is queried with the current mode before the reference date is read from it;
        // that date anchors the measurement query below.
        activitySensorDataHelper.selectActivityInitialValuesByUserId(Constants.USER_ID, STEPS, currentGraphMode);
        referenceDate = activitySensorDataHelper.getReferenceDate();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date certainDate = new Date();
        try {
            // If parsing fails, certainDate stays at the current time, so the query runs relative
            // to now.
            certainDate = sdf.parse(referenceDate);
        } catch (ParseException e) {
            Log.e(TAG, "fillData() - " + e);
            log.error(TAG, "fillData() - " + e);
        }

        // The year view with no zoom level queries monthly rows, matching the monthly bars it
        // draws.
        if (currentGraph.equals(YEAR) && currentGraphMode == GRAPHNONE) {
            graphDatas = activitySensorDataHelper.selectActivityMeasurementsForLandscapeGraphByUserId(Constants.USER_ID, GRAPHMONTH, certainDate);
        } else {
            graphDatas = activitySensorDataHelper.selectActivityMeasurementsForLandscapeGraphByUserId(Constants.USER_ID, currentGraphMode, certainDate);
        }

        // Series are cleared first because setXAxisLabels only adds points.
        mTimeSeries1.clear();
        mTimeSeries2.clear();
        mTimeSeries3.clear();
        if (graphDatas.size() > 0) {
            setXAxisLabels(graphDatas, graphName);
            setYAxisLabels(graphDatas, graphName);
            // dateLabels takes every text-label position that setXAxisLabels just added, sorted
            // ascending for the first and last index lookups elsewhere.
            dateLabels = mRenderer.getXTextLabelLocations();
            Arrays.sort(dateLabels);
        }

    }


    /**
     * Adds one walked and one total point per row, then builds the x labels, the window and the
     * goal-line points. On reset it covers the current period; otherwise setZoomData does this for
     * the current mode.
     */
    public void setXAxisLabels(ArrayList<ActivitySensorAverage> graphDatas, String graphName) {

        try {
            mRenderer.clearXTextLabels();
            int i = 1;

            int size = graphDatas.size();
            Date firstPointDate = null;
            Date lastPointDate = null;
            Date tempFirstPointDate = null;
            Date tempLastPointDate = null;
            Date tempCurrentPointDate = null;

            // Rows are visited from the last index to the first: the last row's date becomes
            // firstPointDate and each later visit overwrites lastPointDate, ending with row 0.
            // Example with rows [c, b, a]: first = a, last = c.
            for (int j = size - 1; j >= 0; j--) {

                ActivitySensorAverage activitySensorAverage = graphDatas.get(j);
                try {
                    // Walked and total are stored separately. Example: 6000 walked and 1500 run
                    // give points of 6000 and 7500.
                    if (graphName.equals(DAY) || graphName.equals(WEEK) || graphName.equals(MONTH)) {

                        if (currentGraphMode == GRAPHMONTH) {
                            tempCurrentPointDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(activitySensorAverage.getDate());
                            mTimeSeries1.add(tempCurrentPointDate, activitySensorAverage.getStepsWalked());
                            mTimeSeries2.add(tempCurrentPointDate, activitySensorAverage.getStepsWalked() + activitySensorAverage.getStepsRun());

                        } else if (currentGraphMode == GRAPHYEAR) {
                            // In year aggregation each point sits at the first date that
                            // getYearsStartEndDate returns for the row's year.
                            List<Date> months = GraphUtilities.getYearsStartEndDate(activitySensorAverage.getYear());
                            tempCurrentPointDate = months.get(0);
                            mTimeSeries1.add(months.get(0), activitySensorAverage.getStepsWalked());
                            mTimeSeries2.add(months.get(0), activitySensorAverage.getStepsWalked() + activitySensorAverage.getStepsRun());
                        } else {
                            tempCurrentPointDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(activitySensorAverage.getDate());
                            mTimeSeries1.add(tempCurrentPointDate, activitySensorAverage.getStepsWalked());
                            mTimeSeries2.add(tempCurrentPointDate, activitySensorAverage.getStepsWalked() + activitySensorAverage.getStepsRun());
                        }

                    } else if (graphName.equals(YEAR)) {

                        if (currentGraphMode == GRAPHMONTH || currentGraphMode == GRAPHNONE) {
                            tempCurrentPointDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(activitySensorAverage.getDate());
                            mTimeSeries1.add(tempCurrentPointDate, activitySensorAverage.getStepsWalked());
                            mTimeSeries2.add(tempCurrentPointDate, activitySensorAverage.getStepsWalked() + activitySensorAverage.getStepsRun());

                        } else if (currentGraphMode == GRAPHYEAR) {
                            List<Date> months = GraphUtilities.getYearsStartEndDate(activitySensorAverage.getYear());
                            tempCurrentPointDate = months.get(0);
                            mTimeSeries1.add(months.get(0), activitySensorAverage.getStepsWalked());
                            mTimeSeries2.add(months.get(0), activitySensorAverage.getStepsWalked() + activitySensorAverage.getStepsRun());
                        } else {
                            tempCurrentPointDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(activitySensorAverage.getDate());
                            mTimeSeries1.add(tempCurrentPointDate, activitySensorAverage.getStepsWalked());
                            mTimeSeries2.add(tempCurrentPointDate, activitySensorAverage.getStepsWalked() + activitySensorAverage.getStepsRun());
                        }
                    }
                    if (i == 1) {
                        firstPointDate = tempCurrentPointDate;
                    } else {
                        lastPointDate = tempCurrentPointDate;
                    }
                    tempCurrentPointDate = null;
                } catch (Exception e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                i++;
            }

            // With a single row the first and last dates are the same.
            if (size == 1) {
                lastPointDate = firstPointDate;
            }

            // Bar length in ms for the mode: 31 days, 7 days, 372 days, or 1 day for day and
            // GRAPHNONE.
            long milliSecondsEachBar;
            if (currentGraphMode == GRAPHMONTH) {
                milliSecondsEachBar = 2678400000L;
            } else if (currentGraphMode == GRAPHWEEK) {
                milliSecondsEachBar = 604800000L;
            } else if (currentGraphMode == GRAPHYEAR) {
                milliSecondsEachBar = 32140800000L;
            } else
                milliSecondsEachBar = 86400000L;

            // Day reset: the window is today's midnight ± 12 hours, so one day shows, with daily
            // labels from the earliest data day to today.
            if (currentGraph.equals(DAY)) {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date currentDate = null;
                if (isGraphReset) {
                    isGraphReset = false;
                    try {
                        // Formatting and then parsing back as yyyy-MM-dd drops the time of day,
                        // leaving local midnight.
                        currentDate = sdf.parse(sdf.format(new Date()));
                    } catch (ParseException e) {
                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    // During a notification refresh the window is left as it was and only the
                    // labels and points are rebuilt.
                    if (!isNotificationReceived) {
                        mRenderer.setXAxisMin(currentDate.getTime() - 4.32E07);
                        mRenderer.setXAxisMax(currentDate.getTime() + 4.32E07);
                    }
                    List<Long> dates = GraphUtilities.generateDateLables(firstPointDate, currentDate, 86400000L, milliSecondsEachBar);

                    // The app date format with a two-digit year keeps the rotated labels short.
                    SimpleDateFormat sdfmt2 = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
                    for (long date : dates) {
                        mRenderer.addXTextLabel(date, sdfmt2.format(new Date(date)));

                        // A goal point at every label position makes the goal line run across all
                        // bars.
                        if (goal > 0)
                            mTimeSeries3.add(date, goal);
                    }

                    if (goal > 0) {
                        if (dates.size() == 1) {
                            // With a single label the goal line runs from 12 hours before to 12
                            // hours after today's midnight.
                            mTimeSeries3.add(currentDate.getTime() - 4.32E07, goal);
                            mTimeSeries3.add(currentDate.getTime() + 4.32E07, goal);
                        } else {
                            mTimeSeries3.add(dates.get(1) - dates.get(0), goal);
                            mTimeSeries3.add(dates.get(dates.size() - 1) + (dates.get(1) - dates.get(0)), goal);
                        }

                    }
                } else {
                    setZoomData(firstPointDate, lastPointDate, milliSecondsEachBar);
                }

            } else if (currentGraph.equals(WEEK)) {

                // Week reset: the window spans the current week ± 12 hours, and the labels run
                // weekly from the start of the earliest data week to the end of the current week.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                if (isGraphReset) {
                    isGraphReset = false;

                    try {
                        Calendar calendar = Calendar.getInstance();
                        Date date = new Date();
                        calendar.setTime(date);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.clear(Calendar.MINUTE);
                        calendar.clear(Calendar.SECOND);
                        calendar.clear(Calendar.MILLISECOND);

                        // First and last day of the current week come from GraphUtilities,
                        // normalised to midnight by the format and parse round trip.
                        tempFirstPointDate = sdf.parse(sdf.format(GraphUtilities.getFirstDayOfTheWeek(calendar).getTime()));

                        calendar.setTime(date);
                        tempLastPointDate = sdf.parse(sdf.format(GraphUtilities.getLastDayOfTheWeek(calendar).getTime()));

                        // The earliest data date is moved to the start of its week, so the weekly
                        // labels line up with week starts.
                        calendar.setTime(firstPointDate);
                        firstPointDate = sdf.parse(sdf.format(GraphUtilities.getFirstDayOfTheWeek(calendar).getTime()));

                    } catch (ParseException e) {
                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    if (!isNotificationReceived) {
                        mRenderer.setXAxisMin(tempFirstPointDate.getTime() - 4.32E07);
                        mRenderer.setXAxisMax(tempLastPointDate.getTime() + 4.32E07);
                    }

                    List<Long> dates = GraphUtilities.generateDateLables(firstPointDate, tempLastPointDate,
                            604800000L, milliSecondsEachBar);

                    SimpleDateFormat sdfmt2 = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
                    for (long date : dates) {
                        mRenderer.addXTextLabel(date, sdfmt2.format(new Date(date)));

                        if (goal > 0)
                            mTimeSeries3.add(date, goal);
                    }

                    if (goal > 0) {
                        // The goal line is padded one label step at each end. With a single
                        // label the step is one week.
                        long step = dates.size() > 1 ? dates.get(1) - dates.get(0) : 604800000L;
                        mTimeSeries3.add(dates.get(0) - step, goal);
                        mTimeSeries3.add(dates.get(dates.size() - 1) + step, goal);
                    }
                } else {
                    setZoomData(firstPointDate, lastPointDate, milliSecondsEachBar);
                }
            } else if (currentGraph.equals(MONTH)) {

                // Month reset: the window spans the current month ± 12 hours, with labels every 31
                // days from the first of the earliest data month.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                if (isGraphReset) {
                    isGraphReset = false;

                    try {
                        Calendar calendar = Calendar.getInstance();
                        Date date = new Date();
                        calendar.setTime(date);
                        // The last day of the current month is read before the day is changed,
                        // e.g. 30 for April and 28 or 29 for February.
                        int maximumDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        tempFirstPointDate = sdf.parse(sdf.format(calendar.getTime()));
                        calendar.setTime(date);
                        calendar.set(Calendar.DAY_OF_MONTH, maximumDays);
                        tempLastPointDate = sdf.parse(sdf.format(calendar.getTime()));

                        // The earliest data date is moved to the 1st of its month, the start of
                        // the label sequence.
                        calendar.setTime(firstPointDate);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        firstPointDate = sdf.parse(sdf.format(calendar.getTime()));

                    } catch (ParseException e) {
                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    if (!isNotificationReceived) {
                        mRenderer.setXAxisMin(tempFirstPointDate.getTime() - 4.32E07);
                        mRenderer.setXAxisMax(tempLastPointDate.getTime() + 4.32E07);
                    }

                    List<Long> dates = GraphUtilities.generateDateLables(firstPointDate, tempLastPointDate,
                            2678400000L, milliSecondsEachBar);

                    SimpleDateFormat sdfmt2 = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
                    // Only every other label gets text, to avoid crowding; the blank ones still
                    // add positions, so dateLabels keeps every bar.
                    int index = 0;
                    for (long date : dates) {
                        if (index % 2 == 0) {
                            mRenderer.addXTextLabel(date, sdfmt2.format(new Date(date)));
                        } else {
                            mRenderer.addXTextLabel(date, "");
                        }
                        index++;
                        if (goal > 0)
                            mTimeSeries3.add(date, goal);
                    }

                    // The goal line extends two label steps past each end. With fewer than two
                    // labels, dates.get(1) throws and the outer catch logs it, skipping the
                    // remaining steps.
                    if (goal > 0) {
                        mTimeSeries3.add(dates.get(0) - 2 * (dates.get(1) - dates.get(0)), goal);
                        mTimeSeries3.add(dates.get(dates.size() - 1) + 2 * (dates.get(1) - dates.get(0)), goal);
                    }
                } else {
                    setZoomData(firstPointDate, lastPointDate, milliSecondsEachBar);
                }
            } else if (currentGraph.equals(YEAR)) {

                // Year reset: labels every 31 days from January 1 of the earliest data year, with
                // a window from January 1 of this year, padded by 15.5 days (1.3392E09 ms) on both
                // sides.
                if (isGraphReset) {
                    isGraphReset = false;

                    Calendar calendar = Calendar.getInstance();
                    Date date = new Date();
                    calendar.setTime(date);

                    calendar.set(Calendar.MONTH, 0);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    tempFirstPointDate = calendar.getTime();
                    calendar.setTime(date);
                    // Month index 10 is November, which has 30 days, so day 31 rolls over to
                    // December 1 in the lenient Calendar.
                    calendar.set(Calendar.MONTH, 10);
                    calendar.set(Calendar.DAY_OF_MONTH, 31);
                    tempLastPointDate = calendar.getTime();

                    calendar.setTime(firstPointDate);
                    calendar.set(Calendar.MONTH, 0);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    firstPointDate = calendar.getTime();

                    if (!isNotificationReceived) {
                        mRenderer.setXAxisMin(tempFirstPointDate.getTime() - 1.3392E09);
                        mRenderer.setXAxisMax(tempLastPointDate.getTime() + 1.3392E09);
                    }

                    List<Long> dates = GraphUtilities.generateDateLables(firstPointDate, tempLastPointDate,
                            2678400000L, 2678400000L);

                    // Monthly labels read as abbreviated month and two-digit year.
                    SimpleDateFormat sdfmt2 = new SimpleDateFormat("MMM-yy", Locale.getDefault());
                    for (long date1 : dates) {
                        mRenderer.addXTextLabel(date1, sdfmt2.format(new Date(date1)));

                        if (goal > 0)
                            mTimeSeries3.add(date1, goal);
                    }

                    if (goal > 0) {
                        // The goal line extends two label steps past the first and last month.
                        mTimeSeries3.add(dates.get(0) - 2 * (dates.get(1) - dates.get(0)), goal);
                        mTimeSeries3.add(dates.get(dates.size() - 1) + 2 * (dates.get(1) - dates.get(0)), goal);
                    }

                } else {
                    setZoomData(firstPointDate, lastPointDate, milliSecondsEachBar);
                }
            }

            // Zero automatic X labels means only the text labels added above are drawn.
            mRenderer.setXLabels(0);

        } catch (Exception exp) {
            // Any failure in the steps above stops labelling where it happened; labels already
            // added stay on the renderer.
            exp.printStackTrace();
            Log.e(TAG, "SetXAxisLabels", exp);
        }
    }

    /**
     * Derives the Y range and text labels from the daily totals and the goal. Example: totals up
     * to 9500 with a goal of 10000 give a min/max of 0 and 10000 before GraphUtilities rounds them
     * to axis bounds and a step.
     */
    public void setYAxisLabels(ArrayList<ActivitySensorAverage> graphDatas, String graphName) {
        // Set Y axis range and labels from the step values and the goal
        if (graphDatas.size() > 0) {

            List<Double> yAxisValues = new ArrayList<>();

            for (ActivitySensorAverage activitySensorAverage : graphDatas) {
                // The total (walked plus run) is used because it is the taller bar.
                yAxisValues.add((double) (activitySensorAverage.getStepsWalked() + activitySensorAverage.getStepsRun()));
                // A 0 added per row forces the axis minimum to include zero.
                yAxisValues.add((double) 0);
            }
            // Including the goal keeps the goal line inside the Y range even when every day is
            // below it.
            if (goal > 0)
                yAxisValues.add((double) goal);

            double[] minMax = MathHelper.minmax(yAxisValues);
            double[] yAxisMaxandMinValues = GraphUtilities.getYAxisMaxAndMinValues(minMax[0], minMax[1]);

            // When GraphUtilities returns no range, the axis and labels from the previous load are
            // kept.
            if (yAxisMaxandMinValues != null) {
                double min = yAxisMaxandMinValues[0];
                double max = yAxisMaxandMinValues[1];
                double step = yAxisMaxandMinValues[2];
                mRenderer.setYAxisMin(min);
                mRenderer.setYAxisMax(max);

                // Label count is max divided by step, rounded; e.g. max 12000 with step 2000
                // requests 6 labels. Lists of 11 or more are thinned by removeOddLabels.
                List<Double> labels = MathHelper.getLabels(min, max, (int) (Math.round(max / step)));
                if (labels.size() >= 11) {
                    labels = GraphUtilities.removeOddLabels(labels);
                }

                List<String> yLabels = new ArrayList<>();
                for (double label : labels) {
                    // Each value is formatted with the current newDecimalFormat; two trailing
                    // spaces are appended when added below to keep the text off the axis.
                    yLabels.add(newDecimalFormat.format(label));
                }

                mRenderer.clearYTextLabels();
                for (String s : yLabels) {
                    // indexOf finds the first list position holding the same text, which gives the
                    // numeric value at which that label is placed.
                    mRenderer.addYTextLabel(labels.get(yLabels.indexOf(s)), s + "  ");
                }
            }
        } else {
            mTimeSeries1.clear();
            mTimeSeries2.clear();
            mTimeSeries3.clear();
            mRenderer.clearXTextLabels();
            mRenderer.clearYTextLabels();
        }
        // Zero automatic Y labels means only the custom text labels are drawn.
        mRenderer.setYLabels(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A saved window exists only when onStop ran earlier; it is restored together with a
        // refreshed decimal format, the goal values and the range text.
        if (resumeWithXMax != 0 && resumeWithXMin != 0) {
            mRenderer.setXAxisMax(resumeWithXMax);
            mRenderer.setXAxisMin(resumeWithXMin);

            // Initializing decimal format and different values
            initDecimalFormat(false);
            setGoalUnitAndValue();
            setRanges();
        }

        // The helper is recreated only if it is missing.
        if(activitySensorDataHelper == null) {
            activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
        }
    }

    /**
     * Colours the pressed range button orange and the other three black; the Today, Previous and
     * Next buttons are never recoloured.
     */
    private void changeTextColor(View v) {

        ArrayList<View> allButtonList = new ArrayList<View>();
        allButtonList.add(button_day);
        allButtonList.add(button_week);
        allButtonList.add(button_month);
        allButtonList.add(button_year);

        for (View view : allButtonList) {
            if (view == v) {
                ((Button) view).setTextColor(getResources().getColor(R.color.ilink_orange));
            } else {
                ((Button) view).setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Saves the visible x window, which onResume reapplies to the retained renderer.
     */
    @Override
    public void onStop() {
        super.onStop();

        // We will store the value here, when you will resume the app then
        // initialize with this value
        resumeWithXMin = mRenderer.getXAxisMin();
        resumeWithXMax = mRenderer.getXAxisMax();

    }

    /**
     * Float division, e.g. 1080 px / 320 = 3.375.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (float) metrics.widthPixels / 320;
    }

    /**
     * Builds labels, the window and goal points after a zoom-driven mode change. When the window
     * starts past the data, it jumps to a fixed span ending just after the last point; otherwise
     * the start shifts left by half a bar, is clamped to the first label, and the max is set to
     * start plus span plus half a bar, clamped to the last label.
     */
    private void setZoomData(Date firstPointDate, Date lastPointDate, long milliSecondsEachBar) {
        Date tempFirstPointDate = null;
        Date tempSecondPointDate = null;

        if (currentGraphMode == GRAPHDAY) {

            // Day labels end one day after the last data day.
            tempSecondPointDate = new Date(lastPointDate.getTime() + 86400000L);

            if (fromWhichGraph == GRAPHWEEK) {
                // Coming from week mode, the fallback window spans 30 days (2592000000 ms) before
                // the end date.
                tempFirstPointDate = new Date(tempSecondPointDate.getTime() - 2592000000L);
            } else {
                tempFirstPointDate = null;
            }
            List<Long> datesList = GraphUtilities.generateDateLables(firstPointDate, tempSecondPointDate,
                    86400000L, milliSecondsEachBar);
            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHWEEK) {
                    // A window starting after the label end would show nothing, so it is moved to
                    // the last 30 days and then pulled inside the first or last label.
                    if (mRenderer.getXAxisMin() > tempSecondPointDate.getTime()) {
                        mRenderer.setXAxisMin(tempFirstPointDate.getTime() - 4.32E07);
                        mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 4.32E07);
                        if (mRenderer.getXAxisMin() < datesList.get(0)) {
                            mRenderer.setXAxisMin(datesList.get(0) - 4.32E07);
                            mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 4.32E07);
                        } else if (mRenderer.getXAxisMax() > datesList.get(datesList.size() - 1) + 4.32E07) {
                            mRenderer.setXAxisMin(datesList.get(datesList.size() - 1) - 4.32E07);
                            mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 4.32E07);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 4.32E07);
                        if (mRenderer.getXAxisMin() < datesList.get(0)) {
                            mRenderer.setXAxisMin(datesList.get(0) - 4.32E07);
                        }
                        // 2.592E09 ms is 30 days, so the window width becomes 30 days plus the
                        // half-day margins.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 2.592E09 + 4.32E07);
                        if (mRenderer.getXAxisMax() > datesList.get(datesList.size() - 1)) {
                            mRenderer.setXAxisMax(datesList.get(datesList.size() - 1) + 4.32E07);
                        }
                    }
                }
            }

            SimpleDateFormat sdfmt2 = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for (long date : datesList) {
                mRenderer.addXTextLabel(date, sdfmt2.format(new Date(date)));
            }

            if (goal > 0) {
                if (datesList.size() == 1) {
                    mTimeSeries3.add(tempSecondPointDate.getTime() - 4.32E07, goal);
                    mTimeSeries3.add(tempSecondPointDate.getTime() + 4.32E07, goal);
                } else {
                    mTimeSeries3.add(datesList.get(1) - datesList.get(0), goal);
                    mTimeSeries3.add(datesList.get(datesList.size() - 1) + (datesList.get(1) - datesList.get(0)), goal);
                }

            }
        } else if (currentGraphMode == GRAPHWEEK) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(lastPointDate);
                // Weekly labels end one week after the last day of the week containing the last
                // point.
                tempSecondPointDate = sdf.parse(sdf.format(GraphUtilities.getLastDayOfWeek(calendar).getTime()));
                tempSecondPointDate = new Date(tempSecondPointDate.getTime() + 604800000L);
                if (fromWhichGraph == GRAPHDAY) {
                    // The fallback span is 6 weeks (3628800000 ms) when coming from day mode and
                    // 12 weeks (7257600000 ms) when coming from month mode.
                    tempFirstPointDate = new Date(tempSecondPointDate.getTime() - 3628800000L);
                } else if (fromWhichGraph == GRAPHMONTH) {
                    tempFirstPointDate = new Date(tempSecondPointDate.getTime() - 7257600000L);
                } else {
                    tempFirstPointDate = null;
                }

                calendar.setTime(tempFirstPointDate);
                tempFirstPointDate = sdf.parse(sdf.format(GraphUtilities.getFirstDayOfWeek(calendar).getTime()));

                calendar.setTime(firstPointDate);

                // Labels start one week before the start of the week containing the earliest
                // point.
                firstPointDate = sdf.parse(sdf.format(new Date(GraphUtilities.getFirstDayOfWeek(calendar).getTimeInMillis() - 604800000L)));

            } catch (ParseException e) {
                Log.e(TAG, "setZoomData()", e);
                log.error("setZoomData() - ", e);
            }
            List<Long> datesList = GraphUtilities.generateDateLables(
                    firstPointDate, tempSecondPointDate, 604800000L, milliSecondsEachBar);
            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHDAY) {
                    if (mRenderer.getXAxisMin() > tempSecondPointDate.getTime()) {
                        mRenderer.setXAxisMin(tempFirstPointDate.getTime() - 3.024E08);
                        mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 3.024E08);
                        if (mRenderer.getXAxisMin() < datesList.get(0)) {
                            mRenderer.setXAxisMin(datesList.get(0) - 3.024E08);
                            mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 3.024E08);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
                        if (mRenderer.getXAxisMin() < datesList.get(0)) {
                            mRenderer.setXAxisMin(datesList.get(0) - 3.024E08);
                        }
                        // 3.6288E09 ms is 42 days, the 6-week span used after zooming out from
                        // daily bars.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 3.6288E09 + 3.024E08);
                        if (mRenderer.getXAxisMax() > datesList.get(datesList.size() - 1)) {
                            mRenderer.setXAxisMax(datesList.get(datesList.size() - 1) + 3.024E08);
                        }
                    }
                } else if (fromWhichGraph == GRAPHMONTH) {
                    if (mRenderer.getXAxisMin() > tempSecondPointDate.getTime()) {
                        mRenderer.setXAxisMin(tempFirstPointDate.getTime() - 3.024E08);
                        mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 3.024E08);
                        if (mRenderer.getXAxisMin() < datesList.get(0)) {
                            mRenderer.setXAxisMin(datesList.get(0) - 3.024E08);
                            mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 3.024E08);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
                        if (mRenderer.getXAxisMin() < datesList.get(0)) {
                            mRenderer.setXAxisMin(datesList.get(0) - 3.024E08);
                        }
                        // 7.2576E09 ms is 84 days, the 12-week span used after zooming in from
                        // monthly bars.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 7.2576E09 + 3.024E08);
                        if (mRenderer.getXAxisMax() > datesList.get(datesList.size() - 1)) {
                            mRenderer.setXAxisMax(datesList.get(datesList.size() - 1) + 3.024E08);
                        }
                    }
                }
            }
            SimpleDateFormat sdfmt2 = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for (long date : datesList) {
                mRenderer.addXTextLabel(date, sdfmt2.format(new Date(date)));
            }

            if (goal > 0) {
                // The goal line extends one label step past each end.
                mTimeSeries3.add(datesList.get(0) - (datesList.get(1) - datesList.get(0)), goal);
                mTimeSeries3.add(datesList.get(datesList.size() - 1) + (datesList.get(1) - datesList.get(0)), goal);
            }

        } else if (currentGraphMode == GRAPHMONTH) {

            // Monthly labels run every 31 days from January 1 of the earliest point's year to 31
            // days after the rolled-over end date of the last point's year.
            Calendar cal = Calendar.getInstance();
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.setTime(firstPointDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            Date currentDate4 = cal.getTime();

            cal.setTime(lastPointDate);
            // As in fillData, month index 10 with day 31 rolls over to December 1.
            cal.set(Calendar.MONTH, 10);
            cal.set(Calendar.DAY_OF_MONTH, 31);
            Date currentDate5 = cal.getTime();

            tempSecondPointDate = new Date(currentDate5.getTime() + 2678400000L);

            if (fromWhichGraph == GRAPHYEAR) {

                // The fallback span is 744 days (24 × 31 days) from year mode and 155 days (5 × 31
                // days) from week mode, both measured back from the rolled-over end date.
                tempFirstPointDate = new Date(currentDate5.getTime() - 64281600000L);

            } else if (fromWhichGraph == GRAPHWEEK) {
                tempFirstPointDate = new Date(currentDate5.getTime() - 13392000000L);
            } else {
                tempFirstPointDate = null;
            }
            List<Long> datesList = GraphUtilities.generateDateLables(
                    currentDate4, tempSecondPointDate, 2678400000L, 2678400000L);
            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHYEAR) {
                    if (mRenderer.getXAxisMin() > tempSecondPointDate.getTime()) {
                        mRenderer.setXAxisMin(tempFirstPointDate.getTime() - 1.3392E09);
                        mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 1.3392E09);
                        if (mRenderer.getXAxisMin() < datesList.get(0)) {
                            mRenderer.setXAxisMin(datesList.get(0) - 1.3392E09);
                            mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 1.3392E09);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
                        if (mRenderer.getXAxisMin() < datesList.get(0)) {
                            mRenderer.setXAxisMin(datesList.get(0) - 1.3392E09);
                        }
                        // 6.42816E10 ms is the 744-day span plus half-month margins.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 6.42816E10 + 1.3392E09);
                        if (mRenderer.getXAxisMax() > datesList.get(datesList.size() - 1)) {
                            mRenderer.setXAxisMax(datesList.get(datesList.size() - 1) + 1.3392E09);
                        }
                    }
                } else if (fromWhichGraph == GRAPHWEEK) {
                    if (mRenderer.getXAxisMin() > tempSecondPointDate.getTime()) {
                        mRenderer.setXAxisMin(tempFirstPointDate.getTime() - 1.3392E09);
                        mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 1.3392E09);
                        if (mRenderer.getXAxisMin() < datesList.get(0)) {
                            mRenderer.setXAxisMin(datesList.get(0) - 1.3392E09);
                            mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 1.3392E09);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
                        if (mRenderer.getXAxisMin() < datesList.get(0)) {
                            mRenderer.setXAxisMin(datesList.get(0) - 1.3392E09);
                        }
                        // 1.3392E10 ms is the 155-day span used after zooming out from weekly
                        // bars.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 1.3392E10 + 1.3392E09);
                        if (mRenderer.getXAxisMax() > datesList.get(datesList.size() - 1)) {
                            mRenderer.setXAxisMax(datesList.get(datesList.size() - 1) + 1.3392E09);
                        }
                    }
                }

            }
            // Monthly labels read as abbreviated month and two-digit year.
            SimpleDateFormat sdfmt2 = new SimpleDateFormat("MMM-yy", Locale.getDefault());
            for (long date : datesList) {
                mRenderer.addXTextLabel(date, sdfmt2.format(new Date(date)));
            }

            if (goal > 0) {
                // The goal line extends two label steps past each end.
                mTimeSeries3.add(datesList.get(0) - 2 * (datesList.get(1) - datesList.get(0)), goal);
                mTimeSeries3.add(datesList.get(datesList.size() - 1) + 2 * (datesList.get(1) - datesList.get(0)), goal);
            }

        } else if (currentGraphMode == GRAPHYEAR) {

            // Yearly labels run from January 1 of the earliest point's year to January 1 of the
            // last point's year.
            Calendar cal = Calendar.getInstance();
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.setTime(firstPointDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            Date currentDate2 = cal.getTime();
            cal.setTime(lastPointDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            Date currentDate3 = cal.getTime();

            tempSecondPointDate = new Date(currentDate3.getTime());

            // The fallback window covers 1116 days (3 × 372 days) before the last year.
            tempFirstPointDate = new Date(currentDate3.getTime() - 96422400000L);

            List<Long> datesList = GraphUtilities.generateDateLables(
                    currentDate2, tempSecondPointDate, 32140800000L, currentGraphMode);
            if (!isNotificationReceived) {
                if (mRenderer.getXAxisMin() > tempSecondPointDate.getTime()) {
                    mRenderer.setXAxisMin(tempFirstPointDate.getTime() - 1.60704E10);
                    mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 1.60704E10);
                    if (mRenderer.getXAxisMin() < datesList.get(0)) {
                        mRenderer.setXAxisMin(datesList.get(0) - 1.60704E10);
                        mRenderer.setXAxisMax(tempSecondPointDate.getTime() + 1.60704E10);
                    }
                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.60704E10);
                    if (mRenderer.getXAxisMin() < datesList.get(0)) {
                        mRenderer.setXAxisMin(datesList.get(0) - 1.60704E10);
                    }
                    // 9.64224E10 ms is the 1116-day span, padded by half a year-bar (186 days) at
                    // the end.
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 9.64224E10 + 1.60704E10);
                    if (mRenderer.getXAxisMax() > datesList.get(datesList.size() - 1)) {
                        mRenderer.setXAxisMax(datesList.get(datesList.size() - 1) + 1.60704E10);
                    }
                }
            }
            // Yearly labels show only the four-digit year.
            SimpleDateFormat sdfmt2 = new SimpleDateFormat("yyyy", Locale.getDefault());
            for (long date : datesList) {
                mRenderer.addXTextLabel(date, sdfmt2.format(new Date(date)));
            }

            if (goal > 0) {
                mTimeSeries3.add(datesList.get(0) - 2 * (datesList.get(1) - datesList.get(0)), goal);
                mTimeSeries3.add(datesList.get(datesList.size() - 1) + 2 * (datesList.get(1) - datesList.get(0)), goal);
            }

        }
    }

    /**
     * Rewrites the date-range text for the current window; a blank result keeps the previous text,
     * and nothing changes before the first load that returned rows.
     */
    private void setRanges() {
        String data = "";
        if (dateLabels != null) {
            data = GraphUtilities.getDateRangeLabels(dateLabels, mRenderer, currentGraph, currentGraphMode);
            if (data.trim().length() > 0) {
                label_date_range.setText(data);
            }
        }
    }

    /**
     * This method is used to check and display only required values on
     * based on visibility
     */
    private void checkVisibleCount() {
        // Rebuilds every x label from dateLabels in the mode's format. Above 25 visible labels,
        // odd positions get empty text so the dates stay readable, while every position is still
        // added.
        int count = GraphUtilities.getVisiblePointsCount(dateLabels, mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
        SimpleDateFormat formatter;
        if (currentGraphMode == GRAPHMONTH) {
            formatter = new SimpleDateFormat("MMM-yy", Locale.getDefault());
        } else if (currentGraphMode == GRAPHYEAR) {
            formatter = new SimpleDateFormat("yyyy", Locale.getDefault());
        } else {
            formatter = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
        }
        mRenderer.clearXTextLabels();

        if (count > 25) {
            int index = 0;
            for (Double label : Arrays.asList(dateLabels)) {
                if (index % 2 == 0) {
                    mRenderer.addXTextLabel(label.longValue(), formatter.format(new Date(label.longValue())));
                } else {
                    mRenderer.addXTextLabel(label.longValue(), "");
                }
                index++;
            }
        } else {
            for (Double label : Arrays.asList(dateLabels)) {
                mRenderer.addXTextLabel(label.longValue(), formatter.format(new Date(label.longValue())));
            }
        }

    }

    /**
     * When new data is received through a notification this method should be called <br>
     * to refresh the graph without user interaction
     */
    public void refreshGraphOnNotification() {
        // Works only after onCreateView has set graphLayout. The notification flag keeps the
        // current window while the data, labels and pan limits are rebuilt for the selected range.
        if (graphLayout != null) {
            isNotificationReceived = true;
            //for refresh chart data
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
                // The year view reloads at monthly aggregation; the other ranges go back to
                // GRAPHNONE, as after their buttons.
                currentGraphMode = GRAPHMONTH;
                isGraphReset = true;
            }

            fillData(currentGraph);

            if (graphDatas.size() > 0) {
                // Pan limits here use the week padding (one day on the left, current max on the
                // right) for every range.
                mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
            }

            mChart.repaint();
            // Cleared after the reload, so later loads may move the window again.
            isNotificationReceived = false;
        }

    }


    /**
     * Initializes the labels for each button according to the locale
     * */
    public void updateView() {

        // Each button may still be null if this runs before onCreateView.
        if (button_day != null)
            button_day.setText(R.string.GlucoseGraph_Sgmt_Day);

        if (button_week != null)
            button_week.setText(R.string.GlucoseGraph_Sgmt_Week);

        if (button_month != null)
            button_month.setText(R.string.GlucoseGraph_Sgmt_Month);

        if (button_year != null)
            button_year.setText(R.string.GlucoseGraph_Sgmt_Year);

        if (button_today != null)
            button_today.setText(R.string.GlucoseGraph_Btn_Today);
    }


    /**
     * Set Goal value and Goal Unit Value for displaying Green line on graph to compare with steps for achieving daily goal.
     */
    private void setGoalUnitAndValue() {

        // The latest stored measurement decides the goal unit and the goal; without one, the
        // user's activity sensor settings are used.
        ASMeasurement latestASMeasurement = activitySensorDataHelper.selectLatestASMeasurementsByUserId(Constants.USER_ID);

        // Set goal and goalUnit value according to latest measurement available for user.
        if (latestASMeasurement != null) {
            goalUnit = latestASMeasurement.getGoalUnit();
            // The goal is set only for a steps unit; for any other unit goal keeps its previous
            // value, which is 0 unless an earlier call set it.
            if (goalUnit == Enumeration.GoalUnit.Steps.getValue()) {
                goal = latestASMeasurement.getGoal();
            }
        }
        // Set goal and goalUnit value according to Activity Sensor Settings.
        else {
            goalUnit = Constants.currentUserActivitySensorSettings.getGoalUnit();
            if (goalUnit == Enumeration.GoalUnit.Steps.getValue()) {
                goal = Constants.currentUserActivitySensorSettings.getGoalSteps();
            }
        }
    }
}
