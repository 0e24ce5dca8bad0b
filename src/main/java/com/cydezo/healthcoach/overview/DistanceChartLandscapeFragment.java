/*
 * Displays walking distance as a stacked bar chart in landscape, with one series for normal
 * distance and one for the total that adds intensive distance. The Day, Week, Month and Year
 * buttons set currentGraph and reset the window. Pinch zoom switches currentGraphMode between
 * daily, weekly, monthly and yearly bars as the visible label count crosses thresholds, and
 * Previous and Next shift the window by its own width. Each reload goes through fillData, which
 * queries ActivitySensorDataHelper, refills both series and rebuilds the labels and the window. It
 * leaves sorted label positions in dateLabels for the pan limits, zoom limits and the range text.
 * loadChart must run before the chart view is built.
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

import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;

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
import org.achartengine.chart.BarChart;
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
 * One fragment instance keeps its dataset, renderer and window across view recreation:
 * onCreateView calls loadChart only while mChart is null, but always wraps the existing dataset
 * and renderer in a new chart view.
 */
public class DistanceChartLandscapeFragment extends Fragment {

    /**
     * Tag for the Android log; the slf4j logger below receives the same messages.
     */
    private final static String TAG = DistanceChartLandscapeFragment.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(DistanceChartLandscapeFragment.class);

    /**
     * Graph names held in currentGraph and compared with equals only against each other; DISTANCE
     * instead goes to the data helper as the measurement to load.
     */
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";
    private final String DISTANCE = "Distance";
    /**
     * Bar granularities passed to the data helper. GRAPHYEAR - 1, used on the year paths,
     * evaluates to 2, which is GRAPHMONTH, so the year graph starts with monthly bars; GRAPHNONE
     * marks a fresh reset before any zoom.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;
    /**
     * Root of the inflated layout, returned from onCreateView.
     */
    private View distanceGraphFragment = null;
    // used for storing a/c graph datas
    private ArrayList<ActivitySensorAverage> graphDatas;
    /**
     * Container that receives the chart view; it stays null until onCreateView runs, which
     * refreshGraphOnNotification uses to tell whether a view exists.
     */
    private LinearLayout graphLayout = null;
    /**
     * Selected button's graph name; it picks the default window built in setXAxisLabels and is
     * kept when zooming changes the bar granularity.
     */
    private String currentGraph;
    /**
     * Current bar granularity; zoomApplied changes it without touching currentGraph.
     */
    private int currentGraphMode;
    private ActivitySensorDataHelper activitySensorDataHelper = null;
    /**
     * Granularity in effect before the last zoom switch; setZoomData uses it to choose the width
     * of the new window, for example 6 weeks when coming from days but 12 weeks when coming from
     * months.
     */
    private int fromWhichGraph = 0;
    // Scale factor derived from the screen width
    private float multiplicationFactor;
    private Button button_day = null;
    private Button button_week = null;
    private Button button_month = null;
    private Button button_year = null;
    private Button button_previous = null;
    private Button button_next = null;
    private Button button_today = null;
    private TextView label_date_range = null;
    /**
     * The renderer keeps the visible X window, pan and zoom limits and the text labels, and the
     * dataset holds both series; these are the objects every method here reads and changes.
     */
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private GraphicalView mChart = null;
    private TimeSeries mTimeSeries1 = null, mTimeSeries2 = null;
    private XYSeriesRenderer mSeriesRenderer1 = null, mSeriesRenderer2 = null;
    /**
     * Reference day as yyyy-MM-dd text, read from the data helper in fillData.
     */
    private String referenceDate;
    /**
     * Sorted X positions of the current text labels in milliseconds; null until the first fill
     * that returns data. Pan and zoom limits take index 0 as the earliest label and the last index
     * as the latest.
     */
    private Double[] dateLabels;
    /**
     * When true, the next setXAxisLabels builds the default window of currentGraph and clears the
     * flag; when false it calls setZoomData instead.
     */
    private boolean isGraphReset;
    /**
     * Window saved in onStop and reapplied in onResume; 0 means nothing has been saved yet.
     */
    private double resumeWithXMin;
    private double resumeWithXMax;
    /**
     * True only during refreshGraphOnNotification; while set, the label code rebuilds labels but
     * leaves the visible X window where the user had it.
     */
    private boolean isNotificationReceived;

    /**
     * Android recreates fragments through this public no-argument constructor, so all state starts
     * here: the week graph, no mode, and a pending reset so the first fill builds the default week
     * window.
     */
    public DistanceChartLandscapeFragment() {
        dateLabels = null;
        graphLayout = null;
        mDataset = null;
        mRenderer = null;
        mChart = null;
        mTimeSeries1 = null;
        mTimeSeries2 = null;
        mSeriesRenderer1 = null;
        mSeriesRenderer2 = null;
        currentGraph = WEEK;
        multiplicationFactor = 0;
        graphDatas = new ArrayList<>();
        activitySensorDataHelper = null;
        currentGraphMode = GRAPHNONE;
        isGraphReset = true;
        resumeWithXMin = 0;
        resumeWithXMax = 0;
        isNotificationReceived = false;
    }

    /**
     * Scales sizes to the screen: display width in pixels divided by 320, so a 1280 pixel wide
     * display gives 4.0. Needs an attached activity, since getActivity is dereferenced.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels / 320f;
    }

    /**
     * Builds the view and wires every button. On first creation it also loads the week chart, then
     * wraps the dataset and renderer in a bar chart view with pan and zoom listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        distanceGraphFragment = inflater.inflate(R.layout.fragment_distance_chart_landscape, viewGroup, false);
        graphLayout = distanceGraphFragment.findViewById(R.id.chartLayout);
        label_date_range = distanceGraphFragment.findViewById(R.id.label_date_range);
        // Must be computed before loadChart, because setRenderingStyle scales text, points and
        // margins by it.
        multiplicationFactor = getMultiplicationFactor();
        // A new helper is made on each view creation; onResume also creates one if the field is
        // null.
        activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());

        button_day = distanceGraphFragment.findViewById(R.id.button_day);
        button_week = distanceGraphFragment.findViewById(R.id.button_week);
        button_month = distanceGraphFragment.findViewById(R.id.button_month);
        button_year = distanceGraphFragment.findViewById(R.id.button_year);
        button_previous = distanceGraphFragment.findViewById(R.id.button_previous);
        button_next = distanceGraphFragment.findViewById(R.id.button_next);
        button_today = distanceGraphFragment.findViewById(R.id.button_today);

        button_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Data loading runs on the UI thread, like the Today button, so the chart model is
                // never changed while it is being drawn.
                changeTextColor(view);
                // Calling run on the Thread object runs the Runnable on the calling thread, so no
                // new thread starts: the work finishes before onClick returns, and runOnUiThread,
                // called from the UI thread, executes its Runnable at once.
                new Thread(new Runnable() {
                    public void run() {
                        // The reset flag and GRAPHNONE must be set before fillData so that
                        // setXAxisLabels builds the default day window instead of calling
                        // setZoomData.
                        isGraphReset = true;
                        currentGraph = DAY;
                        currentGraphMode = GRAPHNONE;
                        fillData(DAY);
                        // dateLabels is only filled when the query returns rows, so this size
                        // check also guards the array access below.
                        if (graphDatas.size() > 0) {
                            // Panning stops half a day (43200000 ms) beyond the first and the last
                            // label.
                            mRenderer.setPanLimits(new double[]{dateLabels[0] - 43200000, dateLabels[dateLabels.length - 1] + 43200000, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                }).run();
            }
        });
        button_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextColor(view);
                new Thread(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = WEEK;
                        currentGraphMode = GRAPHNONE;
                        fillData(WEEK);
                        if (graphDatas.size() > 0) {
                            // Week pan limits run from one day (86400000 ms) before the first
                            // label to the right edge of the default window just set, so the view
                            // cannot pan past the current week.
                            mRenderer.setPanLimits(new double[]{dateLabels[0] - 86400000, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                }).run();
            }
        });
        button_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextColor(view);
                new Thread(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = MONTH;
                        currentGraphMode = GRAPHNONE;
                        fillData(MONTH);
                        if (graphDatas.size() > 0) {
                            // Month pan limits extend one day past both the first label and the
                            // window's right edge; longValue drops the fraction before the day is
                            // added.
                            mRenderer.setPanLimits(new double[]{dateLabels[0] - 86400000, Double.valueOf(mRenderer.getXAxisMax()).longValue() + 86400000, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                }).run();
            }
        });
        button_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextColor(view);
                new Thread(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = YEAR;
                        // Evaluates to GRAPHMONTH, so the year graph is first loaded with monthly
                        // bars.
                        currentGraphMode = GRAPHYEAR - 1;
                        fillData(YEAR);
                        if (graphDatas.size() > 0) {
                            // The margin is 4017600000 ms, 46.5 days, which is one and a half
                            // times 31 days, on each side of the monthly labels.
                            mRenderer.setPanLimits(new double[]{dateLabels[0] - 4017600000l, dateLabels[dateLabels.length - 1] + 4017600000l, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                }).run();
            }
        });
        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no labels ever loaded the click does nothing.
                if (dateLabels != null) {
                    if (graphDatas.size() > 0) {
                        // Zoom limits pad the labels by a margin that fits the bar size: 6 × 31
                        // days for yearly bars, half of 31 days for monthly, half a week for
                        // weekly and 12 hours for daily or unset mode. The step below is clamped
                        // against the right limit set here.
                        if (currentGraphMode == GRAPHYEAR) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000l * 6, dateLabels[dateLabels.length - 1] + 2678400000l * 6, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000l / 2, dateLabels[dateLabels.length - 1] + 2678400000l / 2, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 604800000 / 2, dateLabels[dateLabels.length - 1] + 604800000 / 2, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHDAY) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 43200000, dateLabels[dateLabels.length - 1] + 43200000, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 43200000, dateLabels[dateLabels.length - 1] + 43200000, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        double xAxisMin = mRenderer.getXAxisMin();
                        double xAxisMax = mRenderer.getXAxisMax();

                        // Anchors the step to a fixed time of day: HOUR is the 12-hour field, so
                        // HOUR 0 with PM gives 12:00 noon, local time, on the day holding the
                        // window's left edge, with minutes, seconds and milliseconds cleared.
                        Date minDate = new Date((long) xAxisMin);
                        Calendar midNight = Calendar.getInstance();
                        midNight.setTime(minDate);
                        midNight.set(Calendar.HOUR, 0);
                        midNight.set(Calendar.AM_PM, Calendar.PM);
                        midNight.clear(Calendar.MINUTE);
                        midNight.clear(Calendar.SECOND);
                        midNight.clear(Calendar.MILLISECOND);
                        minDate = midNight.getTime();

                        // The window width is measured as a count of labels from GraphUtilities
                        // and then turned into milliseconds according to the bar size.
                        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels, xAxisMin, xAxisMax);
                        long mDiff = 0;
                        // Width in milliseconds: label count times 12 × 31 days for yearly, 31
                        // days for monthly, one week for weekly and one day otherwise. For
                        // example, 5 visible weeks give 5 × 604800000 = 3024000000 ms.
                        if (currentGraphMode == GRAPHYEAR) {
                            mDiff = visibleCount * 12 * 2678400000l;
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mDiff = visibleCount * 2678400000l;
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mDiff = 604800000l * visibleCount;
                        } else if (currentGraphMode == GRAPHDAY) {
                            mDiff = 86400000l * visibleCount;
                        } else {
                            mDiff = 86400000l * visibleCount;
                        }

                        // The next window starts one width after the anchored left edge and keeps
                        // that width; with 7 daily labels and the left edge on day D, it runs from
                        // noon of D + 7 to noon of D + 14.
                        double updatedXAxisMin = minDate.getTime() + mDiff;
                        double updatedXAxisMax = updatedXAxisMin + mDiff;
                        double xLimitMax = mRenderer.getZoomLimits()[1];
                        // If the new right edge passes the right zoom limit, it is pulled back to
                        // the limit and the left edge moves back by the same overshoot, so the
                        // width stays the same.
                        if (updatedXAxisMax > xLimitMax) {
                            double xDiff = updatedXAxisMax - xLimitMax;
                            updatedXAxisMax = xLimitMax;
                            updatedXAxisMin = updatedXAxisMin - xDiff;
                        }
                        mRenderer.setXAxisMax(updatedXAxisMax);
                        mRenderer.setXAxisMin(updatedXAxisMin);
                    }
                    // Repaint and range text run even when the last load returned no rows, as long
                    // as labels exist from an earlier load.
                    mChart.repaint();
                    setRanges();
                }
            }
        });
        button_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dateLabels != null) {
                    if (graphDatas.size() > 0) {
                        // Same zoom limits as Next, so the clamp below uses the left limit for the
                        // current mode.
                        if (currentGraphMode == GRAPHYEAR) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000l * 6, dateLabels[dateLabels.length - 1] + 2678400000l * 6, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000l / 2, dateLabels[dateLabels.length - 1] + 2678400000l / 2, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 604800000 / 2, dateLabels[dateLabels.length - 1] + 604800000 / 2, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHDAY) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 43200000, dateLabels[dateLabels.length - 1] + 43200000, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 43200000, dateLabels[dateLabels.length - 1] + 43200000, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        double xAxisMin = mRenderer.getXAxisMin();
                        double xAxisMax = mRenderer.getXAxisMax();

                        Date minDate = new Date((long) xAxisMin);
                        Calendar midNight = Calendar.getInstance();
                        midNight.setTime(minDate);
                        midNight.set(Calendar.HOUR, 0);
                        midNight.set(Calendar.AM_PM, Calendar.PM);
                        midNight.clear(Calendar.MINUTE);
                        midNight.clear(Calendar.SECOND);
                        midNight.clear(Calendar.MILLISECOND);
                        minDate = midNight.getTime();

                        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels, xAxisMin, xAxisMax);
                        long mDiff = 0;
                        if (currentGraphMode == GRAPHYEAR) {
                            mDiff = visibleCount * 12 * 2678400000l;
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mDiff = visibleCount * 2678400000l;
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mDiff = 604800000l * visibleCount;
                        } else if (currentGraphMode == GRAPHDAY) {
                            mDiff = 86400000l * visibleCount;
                        } else {
                            mDiff = 86400000l * visibleCount;
                        }

                        // The previous window ends where the anchored current one starts and is
                        // one width long; a left edge at noon of day D with 7 daily labels gives
                        // noon of D − 7 to noon of D.
                        double updatedXAxisMin = minDate.getTime() - mDiff;
                        double updatedXAxisMax = updatedXAxisMin + mDiff;
                        double xLimitMin = mRenderer.getZoomLimits()[0];
                        // Past the left zoom limit, the left edge is set to the limit and the
                        // right edge moves forward by the overshoot, keeping the width.
                        if (updatedXAxisMin < xLimitMin) {
                            double xDiff = xLimitMin - updatedXAxisMin;
                            updatedXAxisMin = xLimitMin;
                            updatedXAxisMax = updatedXAxisMax + xDiff;
                        }
                        mRenderer.setXAxisMax(updatedXAxisMax);
                        mRenderer.setXAxisMin(updatedXAxisMin);
                    }
                    mChart.repaint();
                    setRanges();
                }
            }
        });
        // Runs synchronously on the UI thread, like the mode buttons. It resets to the default
        // window of the selected button.
        button_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The year graph goes back to monthly bars and the others to no mode, as their
                // buttons do; pan limits are not recomputed here, so the last ones set by a mode
                // button, zoom switch or notification stay in force.
                isGraphReset = true;
                if (currentGraph.equals(YEAR)) {
                    currentGraphMode = GRAPHYEAR - 1;
                } else {
                    currentGraphMode = GRAPHNONE;
                }
                fillData(currentGraph);
                mChart.repaint();
                setRanges();
            }
        });
        // mChart is null only before this instance's first view; later views reuse the existing
        // dataset and renderer, so the window and labels carry over.
        if (mChart == null) {
            loadChart();
        }
        LinearLayout.LayoutParams params_1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        mChart = ChartFactory.getBarChartView(getActivity(), mDataset, mRenderer, BarChart.Type.STACKED);
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.overview_background);
        // Keeps the date range text current while the user pans.
        mChart.addPanListener(new PanListener() {
            public void panApplied() {
                setRanges();
            }

            public void panFinished() {
            }
        });

        // Runs after each zoom gesture and is registered for both buttons and pinch. It may switch
        // the bar granularity, reload data for it and set new pan limits, then it thins the labels
        // and updates the range text.
        mChart.addZoomListener(new ZoomListener() {
            public void zoomApplied(ZoomEvent ze) {
                // The first zoom after a reset leaves GRAPHNONE: the year graph continues with
                // monthly bars and the others start from daily bars.
                if (currentGraphMode == GRAPHNONE) {
                    if (currentGraph.equals(YEAR)) {
                        currentGraphMode = GRAPHYEAR - 1;
                    } else {
                        currentGraphMode = GRAPHDAY;
                    }
                }
                double xAxisMin = mRenderer.getXAxisMin();
                double xAxisMax = mRenderer.getXAxisMax();
                int visibleCount = 0;
                if (dateLabels != null && dateLabels.length > 0) {
                    visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels, xAxisMin, xAxisMax);
                }
                // Zoom limits are recomputed for the mode in effect before any switch, with the
                // same margins as Previous and Next.
                if (graphDatas.size() > 0) {
                    if (currentGraphMode == GRAPHYEAR) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000l * 6, dateLabels[dateLabels.length - 1] + 2678400000l * 6, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHMONTH) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000l / 2, dateLabels[dateLabels.length - 1] + 2678400000l / 2, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHWEEK) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 604800000 / 2, dateLabels[dateLabels.length - 1] + 604800000 / 2, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHDAY) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 43200000, dateLabels[dateLabels.length - 1] + 43200000, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0], dateLabels[dateLabels.length - 1], mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    }
                }
                // The thresholds leave a gap so the mode does not flip straight back: day switches
                // to week above 40 labels but week returns to day only below 4; week goes to month
                // above 17 and month back below 3; month goes to year above 34 and year back below
                // 2. Each switch records the old mode in fromWhichGraph and reloads, and because
                // isGraphReset is now false, setXAxisLabels hands the window to setZoomData.
                switch (currentGraphMode) {
                    case GRAPHDAY:
                        if (visibleCount > 40) {
                            currentGraphMode = GRAPHWEEK;
                            fromWhichGraph = GRAPHDAY;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                // After a switch, pan limits use the new mode's margin, here half
                                // a week around the weekly labels.
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 604800000 / 2, dateLabels[dateLabels.length - 1] + 604800000 / 2, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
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
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 43200000, dateLabels[dateLabels.length - 1] + 43200000, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (visibleCount > 17) {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 2678400000l / 2, dateLabels[dateLabels.length - 1] + 2678400000l / 2, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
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
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 604800000 / 2, dateLabels[dateLabels.length - 1] + 604800000 / 2, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (visibleCount > 34) {
                            currentGraphMode = GRAPHYEAR;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 2678400000l * 6, dateLabels[dateLabels.length - 1] + 2678400000l * 6, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                    case GRAPHYEAR:
                        if (visibleCount < 2) {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHYEAR;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 2678400000l / 2, dateLabels[dateLabels.length - 1] + 2678400000l / 2, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                }
                // checkVisibleCount rebuilds the X labels for the final window, blanking every
                // second one when more than 25 are visible.
                if (dateLabels != null) {
                    checkVisibleCount();
                    setRanges();
                }
            }

            public void zoomReset() {
            }
        }, true, true);
        mRenderer.setSelectableBuffer(20);
        graphLayout.addView(mChart, params_1);
        setRanges();
        // Highlights the button of the remembered graph, so a recreated view shows the selection
        // the instance still holds.
        if (currentGraph.equals(DAY))
            button_day.setTextColor(getResources().getColor(R.color.ilink_orange));
        if (currentGraph.equals(WEEK))
            button_week.setTextColor(getResources().getColor(R.color.ilink_orange));
        if (currentGraph.equals(MONTH))
            button_month.setTextColor(getResources().getColor(R.color.ilink_orange));
        if (currentGraph.equals(YEAR))
            button_year.setTextColor(getResources().getColor(R.color.ilink_orange));

        return distanceGraphFragment;
    }

    /**
     * Builds the initial chart in order: series and renderers, then style, then week data. The
     * constructor's pending reset makes this fill build the default week window. The buttons must
     * already be found, since the week button is highlighted at the end.
     */
    public void loadChart() {
        initChart();
        setRenderingStyle();
        fillData(WEEK);
        if (graphDatas.size() > 0) {
            // Same week pan limits as the Week button.
            mRenderer.setPanLimits(new double[]{dateLabels[0] - 86400000, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
        }
        changeTextColor(button_week);
    }

    /**
     * Creates the dataset and the renderer. The total series, IntenseStepsRun, is added first, so
     * it pairs with the gray renderer by position, and the normal series pairs with the blue one.
     */
    public void initChart() {
        mDataset = new XYMultipleSeriesDataset();
        mTimeSeries1 = new TimeSeries("NormalDistance");
        mTimeSeries2 = new TimeSeries("IntenseStepsRun");
        mDataset.addSeries(mTimeSeries2);
        mDataset.addSeries(mTimeSeries1);

        mRenderer = new XYMultipleSeriesRenderer();
        mSeriesRenderer1 = new XYSeriesRenderer();
        mSeriesRenderer1.setColor(getResources().getColor(R.color.activity_sensor_barchart_gray));
        mSeriesRenderer2 = new XYSeriesRenderer();
        mSeriesRenderer2.setColor(getResources().getColor(R.color.activity_sensor_barchart_blue));
        mRenderer.addSeriesRenderer(mSeriesRenderer1);
        mRenderer.addSeriesRenderer(mSeriesRenderer2);
    }

    /**
     * Sets colors, label placement and sizes. Pan and zoom are enabled along X only, and text,
     * points and margins are scaled by the screen factor, so this must run after
     * multiplicationFactor is set.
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
        mRenderer.setYLabelsPadding(10f);
        mRenderer.setXLabelsAngle(-45f);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setPointSize(multiplicationFactor * 3f);
        mRenderer.setInScroll(true);
        mRenderer.setBarSpacing(0);
        // Bar width scales by Constants.multiplicationFactor rather than by this fragment's own
        // screen factor.
        mRenderer.setBarWidth(12f * Constants.multiplicationFactor);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(8 * multiplicationFactor);
        mRenderer.setLabelsTextSize(8 * multiplicationFactor);
        mRenderer.setAxisTitleTextSize(8 * multiplicationFactor);
        // Margins are top, left, bottom and right; the left margin, which holds the Y labels, is
        // 45 scaled units when the shared factor is 1 and 40 otherwise, for example 180 or 160
        // pixels at a screen factor of 4.
        if (Constants.multiplicationFactor == 1) {
            mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor),
                    (int) (45 * multiplicationFactor),
                    (int) (18 * multiplicationFactor),
                    (int) (5 * multiplicationFactor)});
        } else {
            mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor),
                    (int) (40 * multiplicationFactor),
                    (int) (18 * multiplicationFactor),
                    (int) (5 * multiplicationFactor)});
        }
        mRenderer.setShowTickMarks(false);
        mRenderer.setYLabelsVerticalPadding(multiplicationFactor * -2);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(multiplicationFactor * 10);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_lable_background));
    }

    /**
     * Reloads data for the current mode and rebuilds the chart model in a fixed order: reference
     * date, measurement query, series cleared, X labels and window, Y labels, then dateLabels.
     * When the query returns no rows, the series end up empty but the text labels, axis ranges and
     * dateLabels keep their earlier values.
     */
    public void fillData(String graphType) {
        activitySensorDataHelper.selectActivityInitialValuesByUserId(Constants.USER_ID, DISTANCE, currentGraphMode);
        referenceDate = activitySensorDataHelper.getReferenceDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // If the reference date cannot be parsed, refDate stays at the current time and the query
        // still runs.
        Date refDate = new Date();
        try {
            refDate = sdf.parse(referenceDate);
        } catch (ParseException e) {
            Log.e(TAG, "fillData() - " + e);
            log.error(TAG, "fillData() - " + e);
        }

        // A year graph still in GRAPHNONE is queried as monthly bars, GRAPHYEAR - 1.
        if (currentGraph.equals(YEAR) && currentGraphMode == GRAPHNONE) {
            graphDatas = activitySensorDataHelper.selectActivityMeasurementsForLandscapeGraphByUserId(Constants.USER_ID, (GRAPHYEAR - 1), refDate);
        } else {
            graphDatas = activitySensorDataHelper.selectActivityMeasurementsForLandscapeGraphByUserId(
                    Constants.USER_ID, currentGraphMode, refDate);
        }
        mTimeSeries1.clear();
        mTimeSeries2.clear();

        if (graphDatas.size() > 0) {
            setXAxisLabels(graphDatas, graphType);
            setYAxisLabels(graphDatas, graphType);
            // The positions come from the text labels setXAxisLabels just added and are sorted so
            // that index 0 is the earliest.
            dateLabels = mRenderer.getXTextLabelLocations();
            Arrays.sort(dateLabels);
        }
    }

    /**
     * Also fills both series: each row adds normal distance to mTimeSeries1 and normal plus
     * intensive distance to mTimeSeries2, in kilometres when Constants.METRIC_FORMAT is Metric and
     * in miles otherwise. It then builds the X labels and, on a reset, the default window for
     * currentGraph; otherwise it calls setZoomData.
     */
    public void setXAxisLabels(ArrayList<ActivitySensorAverage> graphDetails, String graphType) {
        mRenderer.clearXTextLabels();
        Date fromDate = null;
        Date toDate = null;
        Date date = null;
        SimpleDateFormat sdf = null;
        int size = graphDetails.size();
        ActivitySensorAverage activitySensorAverage = null;
        // Rows are read from last to first: the last row supplies fromDate, and each row read
        // after it overwrites toDate, so toDate ends as the date of the lowest index that was read
        // without error. A row that throws is logged and skipped without setting either date.
        for (int i = size - 1; i >= 0; i--) {
            activitySensorAverage = graphDetails.get(i);
            try {
                if (graphType.equals(DAY) || graphType.equals(WEEK) || graphType.equals(MONTH)) {
                    if (currentGraphMode == GRAPHMONTH) {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(activitySensorAverage.getDate());
                        if (Constants.METRIC_FORMAT.equals("Metric")) {
                            mTimeSeries1.add(date, activitySensorAverage.getNormalDistanceKm());
                            mTimeSeries2.add(date,activitySensorAverage.getNormalDistanceKm() + activitySensorAverage.getIntensiveDistanceKm());
                        } else {
                            mTimeSeries1.add(date, activitySensorAverage.getNormalDistanceMiles());
                            mTimeSeries2.add(date,activitySensorAverage.getNormalDistanceMiles() + activitySensorAverage.getIntensiveDistanceMiles());
                        }
                        sdf = new SimpleDateFormat("MMM-yy", Locale.ENGLISH);
                    } else if (currentGraphMode == GRAPHYEAR) {
                        // Yearly bars sit at the first date GraphUtilities.getYearsStartEndDate
                        // returns for the row's year, not at the row's own date text.
                        List<Date> weekDates = GraphUtilities.getYearsStartEndDate(activitySensorAverage.getYear());
                        if (Constants.METRIC_FORMAT.equals("Metric")) {
                            mTimeSeries1.add(weekDates.get(0), activitySensorAverage.getNormalDistanceKm());
                            mTimeSeries2.add(weekDates.get(0), activitySensorAverage.getNormalDistanceKm() + activitySensorAverage.getIntensiveDistanceKm());
                        } else {
                            mTimeSeries1.add(weekDates.get(0), activitySensorAverage.getNormalDistanceMiles());
                            mTimeSeries2.add(weekDates.get(0), activitySensorAverage.getNormalDistanceMiles() +activitySensorAverage.getIntensiveDistanceMiles());
                        }
                        date = weekDates.get(0);
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(activitySensorAverage.getDate());
                        if (Constants.METRIC_FORMAT.equals("Metric")) {
                            mTimeSeries1.add(date, activitySensorAverage.getNormalDistanceKm());
                            mTimeSeries2.add(date, activitySensorAverage.getNormalDistanceKm() + activitySensorAverage.getIntensiveDistanceKm());
                        } else {
                            mTimeSeries1.add(date, activitySensorAverage.getNormalDistanceMiles());
                            mTimeSeries2.add(date, activitySensorAverage.getNormalDistanceMiles() + activitySensorAverage.getIntensiveDistanceMiles());
                        }
                        sdf = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
                    }
                } else if (graphType.equals(YEAR)) {
                    if (currentGraphMode == GRAPHMONTH || currentGraphMode == GRAPHNONE) {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(activitySensorAverage.getDate());
                        if (Constants.METRIC_FORMAT.equals("Metric")) {
                            mTimeSeries1.add(date, activitySensorAverage.getNormalDistanceKm());
                            mTimeSeries2.add(date, activitySensorAverage.getNormalDistanceKm() + activitySensorAverage.getIntensiveDistanceKm());
                        } else {
                            mTimeSeries1.add(date, activitySensorAverage.getNormalDistanceMiles());
                            mTimeSeries2.add(date, activitySensorAverage.getNormalDistanceMiles() + activitySensorAverage.getIntensiveDistanceMiles());
                        }
                        sdf = new SimpleDateFormat("MMM-yy", Locale.ENGLISH);
                    } else if (currentGraphMode == GRAPHYEAR) {
                        List<Date> weekDates = GraphUtilities.getYearsStartEndDate(activitySensorAverage.getYear());
                        if (Constants.METRIC_FORMAT.equals("Metric")) {
                            mTimeSeries1.add(weekDates.get(0), activitySensorAverage.getNormalDistanceKm());
                            mTimeSeries2.add(weekDates.get(0),activitySensorAverage.getNormalDistanceKm() + activitySensorAverage.getIntensiveDistanceKm());
                        } else {
                            mTimeSeries1.add(weekDates.get(0), activitySensorAverage.getNormalDistanceMiles());
                            mTimeSeries2.add(weekDates.get(0),activitySensorAverage.getNormalDistanceMiles() + activitySensorAverage.getIntensiveDistanceMiles());
                        }
                        date = weekDates.get(0);
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(activitySensorAverage.getDate());
                        if (Constants.METRIC_FORMAT.equals("Metric")) {
                            mTimeSeries1.add(date, activitySensorAverage.getNormalDistanceKm());
                            mTimeSeries2.add(date, activitySensorAverage.getNormalDistanceKm() + activitySensorAverage.getIntensiveDistanceKm());
                        } else {
                            mTimeSeries1.add(date, activitySensorAverage.getNormalDistanceMiles());
                            mTimeSeries2.add(date, activitySensorAverage.getNormalDistanceMiles() + activitySensorAverage.getIntensiveDistanceMiles());
                        }
                        sdf = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
                    }
                }
                if (i == (size - 1)) {
                    fromDate = date;
                } else {
                    toDate = date;
                }
            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }
        }
        // With a single row, both ends are the same date.
        if (size == 1) {
            toDate = fromDate;
        }
        // Step between labels: month, week, year, otherwise day
        long multiplicationFactor = currentGraphMode == GRAPHMONTH ? 2678400000l : (currentGraphMode == GRAPHWEEK ? 604800000
                : (currentGraphMode == GRAPHYEAR ? 2678400000l * 12 : 86400000));
        // The local multiplicationFactor declared above shadows the screen field and holds the
        // label step in ms: 2678400000 (31 days) for monthly bars, 604800000 (one week) for
        // weekly, 2678400000 × 12 for yearly and 86400000 (one day) otherwise.
        if (currentGraph.equals(DAY)) {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date parsedEnd = null;
            if (isGraphReset) {
                isGraphReset = false;
                try {
                    // Formatting and re-parsing with yyyy-MM-dd drops the time, giving local
                    // midnight of today; the default day window is that midnight ± 12 hours, which
                    // is one bar wide.
                    parsedEnd = sd.parse(sd.format(new Date()));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(parsedEnd.getTime() - 43200000);
                    mRenderer.setXAxisMax(parsedEnd.getTime() + 43200000);
                }
                // Daily labels are generated from fromDate to today with a one-day step.
                List<Long> dateLables = GraphUtilities.generateDateLables(fromDate, parsedEnd, 86400000, multiplicationFactor);
                // The label pattern is Constants.DATE_FORMAT with any yyyy shortened to yy.
                SimpleDateFormat sdo = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),Locale.getDefault());
                Date d = null;
                for (Long val : dateLables) {
                    d = new Date(val);
                    mRenderer.addXTextLabel(val, sdo.format(d));
                }
            } else {
                setZoomData(fromDate, toDate, multiplicationFactor);
            }
        } else if (currentGraph.equals(WEEK)) {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date parsedStart = null;
            Date parsedEnd = null;
            if (isGraphReset) {
                isGraphReset = false;
                try {
                    // The default window spans the current week as GraphUtilities bounds it,
                    // padded by 12 hours. fromDate is moved back to the first day of its own week,
                    // so the weekly labels line up with week starts.
                    Calendar calendar = Calendar.getInstance();
                    Date currentDate = new Date();
                    calendar.setTime(currentDate);
                    // Zeroing the time affects only the week start, because the end is computed
                    // from the untruncated current time; the yyyy-MM-dd round trip truncates both
                    // to midnight anyway.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.clear(Calendar.MINUTE);
                    calendar.clear(Calendar.SECOND);
                    calendar.clear(Calendar.MILLISECOND);
                    parsedStart = sd.parse(sd.format(GraphUtilities.getFirstDayOfTheWeek(calendar).getTime()));
                    calendar.setTime(currentDate);
                    parsedEnd = sd.parse(sd.format(GraphUtilities.getLastDayOfTheWeek(calendar).getTime()));
                    calendar.setTime(fromDate);
                    fromDate = sd.parse(sd.format((GraphUtilities.getFirstDayOfTheWeek(calendar)).getTime()));

                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(parsedStart.getTime() - 43200000);
                    mRenderer.setXAxisMax(parsedEnd.getTime() + 43200000);
                }
                List<Long> dateLables = GraphUtilities.generateDateLables(fromDate, parsedEnd, 604800000, multiplicationFactor);
                SimpleDateFormat sdo = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),Locale.getDefault());
                Date d = null;
                for (Long val : dateLables) {
                    d = new Date(val);
                    mRenderer.addXTextLabel(val, sdo.format(d));
                }
            } else {
                setZoomData(fromDate, toDate, multiplicationFactor);
            }
        } else if (currentGraph.equals(MONTH)) {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // When resetting in MONTH, the window covers the current calendar month. Labels step
            // a month apart, and every second label is blank to avoid crowding.
            if (isGraphReset) {
                isGraphReset = false;
                Date tempDate = null, tempDate1 = null;
                try {
                    Calendar calendar1 = Calendar.getInstance();
                    Date currentMonth = new Date();
                    calendar1.setTime(currentMonth);
                    // Setting Calendar.DATE to getActualMaximum gives the month's last day, for
                    // example 30 in April or 29 in a leap February. The window runs from the 1st
                    // minus 12 hours to that day plus 12 hours, and fromDate is moved to the 1st
                    // of its month.
                    int lastDate = calendar1.getActualMaximum(Calendar.DATE);
                    calendar1.set(Calendar.DATE, 1);
                    tempDate = sd.parse(sd.format(calendar1.getTime()));
                    calendar1.setTime(currentMonth);
                    calendar1.set(Calendar.DATE, lastDate);
                    tempDate1 = sd.parse(sd.format(calendar1.getTime()));

                    calendar1.setTime(fromDate);
                    calendar1.set(Calendar.DATE, 1);
                    fromDate = sd.parse(sd.format(calendar1.getTime()));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(tempDate.getTime() - 43200000);
                    mRenderer.setXAxisMax(tempDate1.getTime() + 43200000);
                }
                List<Long> dateLables = GraphUtilities.generateDateLables(fromDate, tempDate1, 2678400000l, multiplicationFactor);
                SimpleDateFormat sdo = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),Locale.getDefault());
                Date d = null;
                int counter = 0;
                for (Long val : dateLables) {
                    d = new Date(val);
                    if (counter % 2 == 0) {
                        mRenderer.addXTextLabel(val, sdo.format(d));
                    } else {
                        mRenderer.addXTextLabel(val, "");
                    }
                    counter++;
                }
            } else {
                setZoomData(fromDate, toDate, multiplicationFactor);
            }
        } else if (currentGraph.equals(YEAR)) {
            if (isGraphReset) {
                isGraphReset = false;
                // Month index 10 is November, and setting day 31 on the lenient default Calendar
                // rolls over to 1 December. The default window therefore runs from 1 January of
                // this year to 1 December, each padded by half of 31 days, with the time of day
                // kept from now.
                Calendar calendar1 = Calendar.getInstance();
                Date currentYear = new Date();
                calendar1.setTime(currentYear);
                calendar1.set(Calendar.MONTH, 0);
                calendar1.set(Calendar.DAY_OF_MONTH, 1);
                Date firstMonth = calendar1.getTime();
                calendar1.setTime(currentYear);
                calendar1.set(Calendar.MONTH, 10);
                calendar1.set(Calendar.DAY_OF_MONTH, 31);
                Date lastMonth = calendar1.getTime();
                // fromDate moves to 1 January of its year, so the monthly labels start at a year
                // boundary.
                calendar1.setTime(fromDate);
                calendar1.set(Calendar.MONTH, 0);
                calendar1.set(Calendar.DAY_OF_MONTH, 1);
                fromDate = calendar1.getTime();

                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(firstMonth.getTime() - 2678400000l / 2);
                    mRenderer.setXAxisMax(lastMonth.getTime() + 2678400000l / 2);
                }
                List<Long> dateLables = GraphUtilities.generateDateLables(fromDate, lastMonth, 2678400000l, 2678400000l);
                SimpleDateFormat sdo = new SimpleDateFormat("MMM-yy",Locale.getDefault());
                Date d = null;
                for (Long val : dateLables) {
                    d = new Date(val);
                    mRenderer.addXTextLabel(val, sdo.format(d));
                }
            } else {
                setZoomData(fromDate, toDate, multiplicationFactor);
            }
        }
        // Zero automatic X labels leaves only the text labels added above.
        mRenderer.setXLabels(0);
    }

    /**
     * Sets the Y range and labels from each row's total distance, in the same unit as the bars.
     */
    public void setYAxisLabels(ArrayList<ActivitySensorAverage> graphDetails,
                               String graphType) {
        List<Double> numList = null;
        double[] range = null;
        if (graphDetails.size() > 0) {
            numList = new ArrayList<Double>();
            ActivitySensorAverage activitySensorAverage = null;
            for (int i = 0, size = graphDetails.size(); i < size; i++) {
                activitySensorAverage = graphDetails.get(i);
                if (Constants.METRIC_FORMAT.equals("Metric")) {
                    numList.add(activitySensorAverage.getNormalDistanceKm() + activitySensorAverage.getIntensiveDistanceKm());
                }else {
                    numList.add(activitySensorAverage.getNormalDistanceMiles() +activitySensorAverage.getIntensiveDistanceMiles());
                }
            }
            // Adding 0 keeps zero inside the range, so the axis starts no higher than zero even
            // when every total is positive.
            numList.add(0.0d);
            range = MathHelper.minmax(numList);
            // GraphUtilities returns the minimum, maximum and label increment; on null, the Y axis
            // keeps its earlier range and labels.
            double[] fixUPValue = GraphUtilities.getYAxisMaxAndMinValues(range[0], range[1]);
            if (fixUPValue != null) {
                double minValue = fixUPValue[0], maxValue = fixUPValue[1], increment = fixUPValue[2];
                mRenderer.setYAxisMin(minValue);
                mRenderer.setYAxisMax(maxValue);
                // The label count is the maximum over the increment, rounded; a maximum of 10 with
                // increment 2 asks for 5 labels. Eleven or more labels are passed to
                // GraphUtilities.removeOddLabels.
                int sizeOfYLabels = (int) Math.round(maxValue / increment);
                List<Double> numList_1 = MathHelper.getLabels(minValue, maxValue, sizeOfYLabels);
                if (numList_1.size() >= 11) {
                    numList_1 = GraphUtilities.removeOddLabels(numList_1);
                }
                mRenderer.clearYTextLabels();
                for (Double val : numList_1) {
                    // Labels are shown as whole numbers followed by two spaces.
                    mRenderer.addYTextLabel(val, Math.round(val) + "  ");
                }
            }
        } else {
            mTimeSeries1.clear();
            mTimeSeries2.clear();

            mRenderer.clearXTextLabels();
            mRenderer.clearYTextLabels();
        }
        // Zero automatic Y labels leaves only the text labels.
        mRenderer.setYLabels(0);
    }

    /**
     * Restores the window saved by onStop, so returning to the screen shows the same span; the
     * check skips the first resume, when both values are still 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!(resumeWithXMax == 0 || resumeWithXMin == 0)) {
            mRenderer.setXAxisMax(resumeWithXMax);
            mRenderer.setXAxisMin(resumeWithXMin);
            mChart.repaint();
            setRanges();
        }
        if (activitySensorDataHelper == null) {
            activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
        }
    }

    /**
     * Colors the four mode buttons: the given one orange and the rest black. Previous, Next and
     * Today are not touched.
     */
    private void changeTextColor(View button) {
        ArrayList<View> buttons = new ArrayList<View>();
        buttons.add(button_day);
        buttons.add(button_week);
        buttons.add(button_month);
        buttons.add(button_year);
        for (View view : buttons) {
            if (view == button) {
                ((Button) view).setTextColor(getResources().getColor(R.color.ilink_orange));
            } else {
                ((Button) view).setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Saves the visible X window for onResume; this relies on mRenderer, which loadChart created
     * during onCreateView.
     */
    @Override
    public void onStop() {
        super.onStop();
        resumeWithXMin = mRenderer.getXAxisMin();
        resumeWithXMax = mRenderer.getXAxisMax();
    }

    /**
     * Builds labels and, unless a notification refresh is running, a new window after a
     * zoom-driven mode switch; setXAxisLabels calls it when isGraphReset is false. If the current
     * left edge already lies past the last data date, the window jumps to the most recent span;
     * otherwise it starts half a bar before the current left edge. Widths: 30 days for daily bars,
     * 6 or 12 weeks for weekly, 5 or 24 months for monthly, and 3 years for yearly.
     */
    private void setZoomData(Date fromDate, Date toDate, long multiplicationFactor) {
        if (currentGraphMode == GRAPHDAY) {
            List<Long> dateLables;
            // One day is added so the last daily bar lies inside the labels; when coming from
            // weeks, the fallback window is the 30 days before that end.
            toDate = new Date(toDate.getTime() + 86400000);
            Date tempDate = null;
            if (fromWhichGraph == GRAPHWEEK) {
                tempDate = new Date(toDate.getTime() - 86400000l * 30);
            }
            dateLables = GraphUtilities.generateDateLables(fromDate, toDate, 86400000, multiplicationFactor);
            if (!isNotificationReceived && fromWhichGraph == GRAPHWEEK) {
                // If the left edge is past the data, the window shows the last 30 days. If that
                // starts before the first label, it starts 12 hours before that label instead; if
                // it ends more than 12 hours past the last label, it starts 12 hours before that
                // label.
                if (mRenderer.getXAxisMin() > toDate.getTime()) {
                    mRenderer.setXAxisMin(tempDate.getTime() - 43200000);
                    mRenderer.setXAxisMax(toDate.getTime() + 43200000);
                    if (mRenderer.getXAxisMin() < dateLables.get(0))
                    {
                        mRenderer.setXAxisMin(dateLables.get(0) - 43200000);
                        mRenderer.setXAxisMax(toDate.getTime() + 43200000);
                    } else if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1) + 43200000) {
                        mRenderer.setXAxisMin(dateLables.get(dateLables.size() - 1) - 43200000);
                        mRenderer.setXAxisMax(toDate.getTime() + 43200000);
                    }
                } else {
                    // Otherwise the window keeps its place: the left edge moves 12 hours earlier,
                    // clamped to the first label, and the width is 30 days plus 12 hours, clamped
                    // to the last label. A left edge at noon of day D gives midnight of D to D +
                    // 30.5 days.
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 43200000);
                    if (mRenderer.getXAxisMin() < dateLables.get(0))
                        mRenderer.setXAxisMin(dateLables.get(0) - 43200000);
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 30 * 86400000l + 43200000);
                    if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1))
                        mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 43200000);
                }
            }
            SimpleDateFormat sdo = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            Date d = null;
            for (Long val : dateLables) {
                d = new Date(val);
                mRenderer.addXTextLabel(val, sdo.format(d));
            }
        } else if (currentGraphMode == GRAPHWEEK) {
            List<Long> dateLables;
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date tempDate = null;
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(toDate);
                // toDate moves to the last day of its week and then one week further, so the last
                // weekly bar is inside the labels. The fallback start is 6 weeks back when coming
                // from daily bars and 12 weeks back when coming from monthly, snapped to the first
                // day of its week.
                toDate = sd.parse(sd.format(GraphUtilities.getLastDayOfWeek(calendar).getTime()));
                toDate = new Date(toDate.getTime() + 604800000);
                if (fromWhichGraph == GRAPHDAY) {
                    tempDate = new Date(toDate.getTime() - 604800000l * 6);
                } else if (fromWhichGraph == GRAPHMONTH) {
                    tempDate = new Date(toDate.getTime() - 604800000l * 12);
                }
                calendar.setTime(tempDate);
                tempDate = sd.parse(sd.format(GraphUtilities.getFirstDayOfWeek(calendar).getTime()));

                // fromDate goes to the first day of its week minus one more week, adding one label
                // before the oldest bar.
                calendar.setTime(fromDate);
                fromDate = sd.parse(sd.format(new Date(GraphUtilities.getFirstDayOfWeek(calendar).getTimeInMillis()
                        - 604800000)));
            } catch (ParseException e) {
                Log.e(TAG, "setZoomData()", e);
                log.error("setZoomData() - ", e);
            }
            // The label step here is one week, matching the weekly bars.
            dateLables = GraphUtilities.generateDateLables(fromDate, toDate, 604800000, multiplicationFactor);
            if (!isNotificationReceived) {
                // Weekly margins are 43200000 × 7 = 302400000 ms, which is half a week; coming
                // from daily bars, the width is 6 weeks plus that margin.
                if (fromWhichGraph == GRAPHDAY) {
                    if (mRenderer.getXAxisMin() > toDate.getTime()) {
                        mRenderer.setXAxisMin(tempDate.getTime() - 43200000 * 7);
                        mRenderer.setXAxisMax(toDate.getTime() + 43200000 * 7);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 43200000 * 7);
                            mRenderer.setXAxisMax(toDate.getTime() + 43200000 * 7);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                                - 43200000 * 7);
                        if (mRenderer.getXAxisMin() < dateLables.get(0))
                            mRenderer.setXAxisMin(dateLables.get(0)
                                    - 43200000 * 7);
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 6
                                * 604800000l + 43200000 * 7);
                        if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1))
                            mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 43200000 * 7);
                    }
                } else if (fromWhichGraph == GRAPHMONTH) {
                    // Coming from monthly bars, the width is 12 weeks, with the same half-week
                    // margin written as 604800000 / 2.
                    if (mRenderer.getXAxisMin() > toDate.getTime()) {
                        mRenderer.setXAxisMin(tempDate.getTime() - 604800000 / 2);
                        mRenderer.setXAxisMax(toDate.getTime() + 604800000 / 2);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 604800000 / 2);
                            mRenderer.setXAxisMax(toDate.getTime() + 604800000 / 2);
                        }
                    }
                    else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 604800000 / 2);
                        if (mRenderer.getXAxisMin() < dateLables.get(0))
                            mRenderer.setXAxisMin(dateLables.get(0) - 604800000 / 2);
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 12
                                * 604800000l + 604800000 / 2);
                        if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1))
                            mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 604800000 / 2);
                    }
                }
            }
            SimpleDateFormat sdo = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),Locale.getDefault());
            Date d = null;
            for (Long val : dateLables) {
                d = new Date(val);
                mRenderer.addXTextLabel(val, sdo.format(d));
            }
        } else if (currentGraphMode == GRAPHMONTH) {
            // Month labels cover whole years: from 1 January of fromDate's year to 1 December of
            // toDate's year, where day 31 of month index 10 rolls over in the lenient Calendar.
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            calendar.setTime(fromDate);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            Date firstMonth = calendar.getTime();
            calendar.setTime(toDate);
            calendar.set(Calendar.MONTH, 10);
            calendar.set(Calendar.DAY_OF_MONTH, 31);
            Date lastMonth = calendar.getTime();
            toDate = new Date(lastMonth.getTime() + 2678400000l); // for the last bar to be visible
            Date tempDate = null;
            // The fallback start lies 24 × 31 days before that end when coming from yearly bars
            // and 5 × 31 days before it when coming from weekly bars.
            if (fromWhichGraph == GRAPHYEAR) {
                tempDate = new Date(lastMonth.getTime() - 2678400000l * 12 * 2);
            } else if (fromWhichGraph == GRAPHWEEK) {
                tempDate = new Date(lastMonth.getTime() - 2678400000l * 5);
            }
            List<Long> dateLables = GraphUtilities.generateDateLables(firstMonth, toDate, 2678400000l,
                    2678400000l);
            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHYEAR) {
                    if (mRenderer.getXAxisMin() > toDate.getTime()) {
                        mRenderer.setXAxisMin(tempDate.getTime() - 2678400000l / 2);
                        mRenderer.setXAxisMax(toDate.getTime() + 2678400000l / 2);
                        if (mRenderer.getXAxisMin() < dateLables.get(0))
                        {
                            mRenderer.setXAxisMin(dateLables.get(0) - 2678400000l / 2);
                            mRenderer.setXAxisMax(toDate.getTime() + 2678400000l / 2);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 2678400000l / 2);
                        if (mRenderer.getXAxisMin() < dateLables.get(0))
                            mRenderer.setXAxisMin(dateLables.get(0) - 2678400000l / 2);
                        // Coming from yearly bars, the width is 24 months of 31 days plus half a
                        // month, clamped to the last label plus half a month.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 24 * 2678400000l + 2678400000l / 2);
                        if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1))
                            mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 2678400000l / 2);
                    }

                } else if (fromWhichGraph == GRAPHWEEK) {
                    if (mRenderer.getXAxisMin() > toDate.getTime()) {
                        mRenderer.setXAxisMin(tempDate.getTime() - 2678400000l / 2);
                        mRenderer.setXAxisMax(toDate.getTime() + 2678400000l / 2);
                        if (mRenderer.getXAxisMin() < dateLables.get(0))
                        {
                            mRenderer.setXAxisMin(dateLables.get(0) - 2678400000l / 2);
                            mRenderer.setXAxisMax(toDate.getTime() + 2678400000l / 2);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 2678400000l / 2);
                        if (mRenderer.getXAxisMin() < dateLables.get(0))
                            mRenderer.setXAxisMin(dateLables.get(0) - 2678400000l / 2);
                        // Coming from weekly bars, the width is 5 months of 31 days plus half a
                        // month.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 5 * 2678400000l + 2678400000l / 2);
                        if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1))
                            mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 2678400000l / 2);
                    }
                }
            }
            SimpleDateFormat sdo = new SimpleDateFormat("MMM-yy",Locale.getDefault());
            Date d = null;
            for (Long val : dateLables) {
                d = new Date(val);
                mRenderer.addXTextLabel(val, sdo.format(d));
            }
        } else if (currentGraphMode == GRAPHYEAR) {
            // Yearly labels step 12 × 31 days from 1 January of the first year to 1 January of the
            // last; the fallback window covers the last three such years, with a margin of 6 × 31
            // days on each side.
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            calendar.setTime(fromDate);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            Date firstMonth = calendar.getTime();
            calendar.setTime(toDate);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            Date lastMonth = calendar.getTime();
            toDate = new Date(lastMonth.getTime());
            Date tempDate = new Date(lastMonth.getTime() - 2678400000l * 12
                    * 3);
            List<Long> dateLables = GraphUtilities.generateDateLables(firstMonth, toDate, 2678400000l * 12, currentGraphMode);
            if (!isNotificationReceived) {
                if (mRenderer.getXAxisMin() > toDate.getTime()) {
                    mRenderer.setXAxisMin(tempDate.getTime() - 2678400000l * 6);
                    mRenderer.setXAxisMax(toDate.getTime() + 2678400000l * 6);
                    if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                        mRenderer.setXAxisMin(dateLables.get(0) - 2678400000l * 6);
                        mRenderer.setXAxisMax(toDate.getTime() + 2678400000l * 6);
                    }
                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 2678400000l * 6);
                    if (mRenderer.getXAxisMin() < dateLables.get(0))
                        mRenderer.setXAxisMin(dateLables.get(0) - 2678400000l * 6);
                    // The width is 36 × 31 days plus the 186-day margin, clamped to the last label
                    // plus the margin.
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 36 * 2678400000l + 2678400000l * 6);
                    if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1))
                        mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 2678400000l * 6);
                }
            }
            // Year labels show only the year.
            SimpleDateFormat sdo = new SimpleDateFormat("yyyy",Locale.getDefault());
            Date d = null;
            for (Long val : dateLables) {
                d = new Date(val);
                mRenderer.addXTextLabel(val, sdo.format(d));
            }
        }
    }

    /**
     * This method sets the from and to date labels for the graph
     */
    private void setRanges() {
        // The range text comes from GraphUtilities for the sorted labels and the current window; a
        // blank result leaves the previous text on screen.
        if (dateLabels != null) {
            String dateRangeLabels = GraphUtilities.getDateRangeLabels(dateLabels, mRenderer, currentGraph, currentGraphMode);
            if (dateRangeLabels.trim().length() > 0) {
                label_date_range.setText(dateRangeLabels);
            }
        }
    }

    /**
     * This method checks the graph and make the xaxis labels visible
     * alternatively
     */
    private void checkVisibleCount() {
        // Replaces all X labels using the format of the current mode. With more than 25 labels
        // visible, every second label across the whole dateLabels array is blanked, counting from
        // index 0, which keeps its text; with 30 visible, positions 0, 2, 4 and so on keep text.
        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels,
                mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
        java.text.SimpleDateFormat sdo = null;
        if (currentGraphMode == GRAPHMONTH) {
            sdo = new java.text.SimpleDateFormat("MMM-yy", Locale.getDefault());
        } else if (currentGraphMode == GRAPHYEAR) {
            sdo = new java.text.SimpleDateFormat("yyyy", Locale.getDefault());
        } else {
            sdo = new java.text.SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
        }
        mRenderer.clearXTextLabels();
        if (visibleCount > 25) {
            int i = 0;
            for (Double val : Arrays.asList(dateLabels)) {
                if (i % 2 == 0) {
                    mRenderer.addXTextLabel(val.longValue(),
                            sdo.format(new java.util.Date(val.longValue())));
                } else {
                    mRenderer.addXTextLabel(val.longValue(), "");
                }
                i++;
            }
        } else {
            for (Double val : Arrays.asList(dateLabels)) {
                mRenderer.addXTextLabel(val.longValue(),
                        sdo.format(new java.util.Date(val.longValue())));
            }
        }
    }

    /**
     * Reloads the chart for the selected graph while keeping the user's window. Every graph is
     * reset, the year graph to monthly bars, and isNotificationReceived stays true through
     * fillData so the label code leaves the X range alone. It does nothing before onCreateView has
     * set graphLayout.
     */
    public void refreshGraphOnNotification() {
        if (graphLayout != null) {
            this.isNotificationReceived = true;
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
                currentGraphMode = GRAPHYEAR - 1;
                isGraphReset = true;
            }
            fillData(currentGraph);

            if (graphDatas.size() > 0) {
                // Pan limits run from one day before the first label to the window's right edge,
                // the same rule the Week button uses.
                mRenderer.setPanLimits(new double[]{dateLabels[0] - 86400000, mRenderer.getXAxisMax(),
                        mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
            }
            mChart.repaint();
            // Cleared after the repaint, so later button presses and zooms move the window again.
            this.isNotificationReceived = false;
        }
    }

    /**
     * Reapplies the button captions from string resources; each button is checked for null, so
     * this can be called before the view exists.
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
