/*
 * Shows a user's sleep history as a landscape chart. Each period gets cumulative deep, light and
 * awake totals drawn as overlapping bars, plus a flat goal line, with day, week, month and year
 * tabs and previous, next and today buttons. onCreate wires the buttons, builds the dataset and
 * renderer through loadChart, wraps them in an AChartEngine combined view and listens to pan and
 * zoom. The shared state is currentGraph (the selected tab), currentGraphMode (the data
 * granularity, which zooming moves between day, week, month and year), isGraphReset and the sorted
 * dateLabels array. Most handlers call fillData to reload data and labels, then repaint and
 * refresh the date-range text through setRanges. Otto events from the BLE notification bus,
 * registered only between onResume and onPause, trigger refreshes after a device transfer.
 */
package com.cydezo.healthcoach.overview;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.cydezo.util.BaseActivityLandscape;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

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
import org.achartengine.chart.CombinedXYChart.XYCombinedChartDef;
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
 * The activity owns one chart view for its lifetime. mDataset, mRenderer and the four series are
 * built once in initChart and afterwards only cleared and refilled, so the view created in
 * onCreate keeps drawing the same objects.
 */
public class SleepChartLandscape extends BaseActivityLandscape {

    /**
     * Android log tag; errors caught in this class are written both through Log with this tag and
     * through the SLF4J logger below.
     */
    private static final String TAG = SleepChartLandscape.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(SleepChartLandscape.class);
    /**
     * Tab identifiers stored in currentGraph and compared with equals against these same
     * constants.
     */
    private final String WEEK = "Week", DAY = "Day", MONTH = "MONTH", YEAR = "Year";
    /**
     * Granularity codes held in currentGraphMode and fromWhichGraph; currentGraphMode is also
     * passed to SleepDataHelper as the mode of each query. GRAPHNONE means no zoom level has been
     * chosen yet, which is the state the day, week and month tab clicks start in.
     */
    private final int GRAPHWEEK = 1, GRAPHDAY = 0, GRAPHMONTH = 2, GRAPHYEAR = 3, GRAPHNONE = -1;
    /**
     * currentGraphMode starts at -1, the GRAPHNONE value. fromWhichGraph records the mode the last
     * zoom switch came from, and setZoomData uses it to size the new visible window.
     */
    private int currentGraphMode = -1, fromWhichGraph = 0;
    /**
     * Tab and navigation buttons, looked up in onCreate; changeTextColor highlights only the four
     * tab buttons.
     */
    private Button button_day = null, button_week = null, button_month = null, button_year = null, button_previous = null, button_next = null, button_today = null;
    private TextView label_date_range = null;
    private LinearLayout graphLayout = null;
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private GraphicalView mChart = null;
    /**
     * X positions of the custom X text labels, copied from the renderer after each non-empty
     * fillData and sorted ascending, so index 0 is the earliest label and the last index the
     * latest. Null until the first load that returns data; handlers index it only after checking
     * that the list is non-empty or that dateLabels is not null.
     */
    private Double[] dateLabels;
    private String currentGraph = WEEK;
    /**
     * Screen width divided by 320, used to scale text, margins and bar spacing; see
     * getMultiplicationFactor.
     */
    private float multiplicationFactor = 0f;
    /**
     * isGraphReset makes the next setXAxisLabels take its reset branch for the present period and
     * then clears itself; while it is false, setZoomData lays out labels for the zoom level
     * instead. isNotificationReceived is true only while updateGraph runs, and it stops both
     * methods from moving the visible X range.
     */
    private boolean isGraphReset = true, isNotificationReceived = false;
    /**
     * Cumulative stacks: deep holds deep minutes, light holds light plus deep, and awake holds all
     * three. onCreate draws them at the same X in awake, light, deep order, so each shorter bar
     * paints over the taller one and the three read as one stacked bar.
     */
    private TimeSeries mDeepSleepSeries = null,
            mLightSleepSeries = null, mAwakeSeries = null;
    /**
     * Flat line at the goal value, with one point per X label plus one step beyond each end so it
     * spans the padded window.
     */
    private TimeSeries mGoalSleepSeries = null;
    private XYSeriesRenderer mGoalSleepSeriesRenderer = null;
    /**
     * Sleep goal set by setGoalValue. setYAxisLabels also includes it in the Y range so the line
     * stays on screen.
     */
    private int goal;
    private SleepDataHelper mSleepDataHelper = null;
    /**
     * Result of the last SleepDataHelper query; its size decides whether pan and zoom limits may
     * be set from dateLabels.
     */
    private ArrayList<SleepAverage> mSleepAveragesList = null;
    /**
     * Text from SleepDataHelper, parsed as yyyy-MM-dd into the reference date passed to each
     * measurement query.
     */
    private String referenceDate = "";
    /**
     * Created lazily on the first device connection and reused afterwards.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen in a fixed order: window and layout, data helper, buttons and their
        // listeners, goal, chart model, then the chart view with its pan and zoom listeners, and
        // last the range text. The goal and the model must exist before getCombinedXYChartView
        // receives the dataset and renderer.
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sleep_chart_landscape);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the system choose the orientation here; a device connection locks it to landscape
        // until the transfer ends.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
        // Computed before loadChart runs setRenderingStyle, which scales sizes by it.
        multiplicationFactor = getMultiplicationFactor();
        graphLayout = (LinearLayout) findViewById(R.id.chartLayout);
        label_date_range = (TextView) findViewById(R.id.label_date_range);

        // The helper must exist before setGoalValue and loadChart below, both of which query it.
        mSleepDataHelper = new SleepDataHelper(getApplicationContext());
        // Starts empty so the size checks in the handlers work before any data is loaded.
        mSleepAveragesList = new ArrayList<SleepAverage>();

        Utilities.setLocale(Constants.LANGUAGE, SleepChartLandscape.this);

        button_day = (Button) findViewById(R.id.button_day);
        button_week = (Button) findViewById(R.id.button_week);
        button_month = (Button) findViewById(R.id.button_month);
        button_year = (Button) findViewById(R.id.button_year);
        button_previous = (Button) findViewById(R.id.button_previous);
        button_next = (Button) findViewById(R.id.button_next);
        button_today = (Button) findViewById(R.id.button_today);

        // Clicks arrive on the UI thread, so runOnUiThread runs both the outer and the inner
        // Runnable at once and in order: reload, pan limits, repaint, range text. Setting
        // GRAPHNONE and isGraphReset makes fillData query at the tab's starting granularity and
        // makes setXAxisLabels recentre on today.
        button_day.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                changeTextColor(v);
                runOnUiThread(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = DAY;
                        currentGraphMode = GRAPHNONE;
                        fillData(DAY);
                        // fillData refreshes dateLabels only when the query returns rows; with no
                        // rows the pan limits are left as they were.
                        if (mSleepAveragesList.size() > 0) {
                            // The day tab can pan half a day (43200000 ms) beyond the first and
                            // last labels. The data is loaded and the chart repainted on the UI
                            // thread.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() -
                                    43200000L, dateLabels[dateLabels.length - 1].longValue() + 43200000L, mRenderer.getYAxisMin(),
                                    mRenderer.getYAxisMax()});
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
            }
        });

        // Same sequence as the day tab. The pan limits run from one day (86400000 ms) before the
        // first label up to the current right edge, so after a reset the user can pan back through
        // history but not right past the current week's window.
        button_week.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                changeTextColor(v);

                runOnUiThread(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = WEEK;
                        currentGraphMode = GRAPHNONE;
                        fillData(WEEK);
                        if (mSleepAveragesList.size() > 0) {
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() -
                                    86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(),
                                    mRenderer.getYAxisMax()});
                        }

                        runOnUiThread(new Runnable() {
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });

            }
        });

        // Month pan limits run from one day before the first label to one day past the current
        // right edge of the month window.
        button_month.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                changeTextColor(v);
                runOnUiThread(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = MONTH;
                        currentGraphMode = GRAPHNONE;
                        fillData(MONTH);
                        if (mSleepAveragesList.size() > 0) {
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() -
                                    86400000L, Double.valueOf(mRenderer.getXAxisMax()).longValue() + 86400000L, mRenderer.getYAxisMin(),
                                    mRenderer.getYAxisMax()});
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
            }
        });

        // The year tab starts at month granularity rather than GRAPHNONE, so its first bars are
        // monthly. Its pan limits pad both ends by 4.0176E09 ms, which is 46.5 days.
        button_year.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                changeTextColor(v);

                runOnUiThread(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = YEAR;
                        currentGraphMode = GRAPHMONTH;
                        fillData(YEAR);
                        if (mSleepAveragesList.size() > 0) {
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() -
                                    4.0176E09, dateLabels[dateLabels.length - 1].longValue() + 4.0176E09, mRenderer.getYAxisMin(),
                                    mRenderer.getYAxisMax()});
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });

            }
        });


        button_next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without labels there is nothing to page through, so the handler returns without
                // repainting.
                if (dateLabels == null) {
                    return;
                }
                // Zoom limits are re-derived from the labels for the current mode before they are
                // read below. Each side gets half a step of padding: 186 days for year (half of
                // 372), 15.5 days for month, 3.5 days for week and half a day otherwise.
                if (mSleepAveragesList.size() > 0) {
                    if (currentGraphMode == GRAPHYEAR) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                1.60704E10, dateLabels[dateLabels.length - 1] + 1.60704E10, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHMONTH) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHWEEK) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHDAY) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    }

                    // The window start is snapped to 12:00 noon of its day: HOUR 0 with PM is noon
                    // in the 12-hour fields, and then minutes, seconds and milliseconds are
                    // cleared. For example, a left edge at 08:15 becomes 12:00:00 on the same day.
                    double startX = mRenderer.getXAxisMin();
                    double endX = mRenderer.getXAxisMax();

                    Date date = new Date((long) startX);

                    Calendar cal = Calendar.getInstance();

                    cal.setTime(date);

                    cal.set(Calendar.HOUR, 0);
                    cal.set(Calendar.AM_PM, Calendar.PM);

                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);

                    Date startDate = cal.getTime();

                    // visibleCount is derived from the labels between the current edges; the page
                    // width is that count times one step of the mode.
                    int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels,
                            startX, endX);
                    double newStartX = startDate.getTime();

                    // width of the currently visible range
                    double shift;

                    // The steps are 372 days for year (12 x 31), 31 days for month, 7 days for
                    // week, and 1 day for day or any other mode. Week example: 4 visible labels
                    // give 4 x 604800000 = 2419200000 ms, a 28-day jump.
                    if (currentGraphMode == GRAPHYEAR) {
                        shift = visibleCount * 32140800000L;
                    } else if (currentGraphMode == GRAPHMONTH) {
                        shift = visibleCount * 2678400000L;
                    } else if (currentGraphMode == GRAPHWEEK) {
                        shift = visibleCount * 604800000L;
                    } else {
                        shift = visibleCount * 86400000L;
                    }

                    // The new window starts one width after the snapped start and keeps the same
                    // width, so a window [S, S+W] becomes [S+W, S+2W]. If it would end past the
                    // upper zoom limit, both edges slide left by the overshoot and the width is
                    // kept.
                    newStartX = newStartX + shift;
                    double newEndX = shift + newStartX;
                    double zoomLimit[] = mRenderer.getZoomLimits();
                    double maxX = zoomLimit[1];

                    if (newEndX > maxX) {
                        double diff = newEndX - maxX;
                        newEndX = maxX;

                        newStartX = newStartX - diff;
                    }

                    mRenderer.setXAxisMax(newEndX);
                    mRenderer.setXAxisMin(newStartX);
                }

                // Repaints and refreshes the range text even when the list is empty, so the label
                // matches the renderer after every click.
                mChart.repaint();
                setRanges();
            }
        });


        button_previous.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dateLabels == null) {
                    return;
                }
                // Zoom limits are refreshed exactly as in the next button, before the lower limit
                // is read.
                if (mSleepAveragesList.size() > 0) {
                    if (currentGraphMode == GRAPHYEAR) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                1.60704E10, dateLabels[dateLabels.length - 1] + 1.60704E10, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHMONTH) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHWEEK) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHDAY) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    }

                    // The start is snapped to noon in the same way as in the next button.
                    double startX = mRenderer.getXAxisMin();
                    double endX = mRenderer.getXAxisMax();

                    Date date = new Date((long) startX);

                    Calendar cal = Calendar.getInstance();

                    cal.setTime(date);

                    cal.set(Calendar.HOUR, 0);
                    cal.set(Calendar.AM_PM, Calendar.PM);

                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);

                    Date startDate = cal.getTime();

                    int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels,
                            startX, endX);
                    double newStartX = startDate.getTime();

                    // width of the currently visible range
                    double shift;

                    if (currentGraphMode == GRAPHYEAR) {
                        shift = visibleCount * 32140800000L;
                    } else if (currentGraphMode == GRAPHMONTH) {
                        shift = visibleCount * 2678400000L;
                    } else if (currentGraphMode == GRAPHWEEK) {
                        shift = visibleCount * 604800000L;
                    } else {
                        shift = visibleCount * 86400000L;
                    }

                    // This mirrors the next button: the window moves one width earlier from the
                    // snapped start, so it ends at that start. If the new start falls before the
                    // lower zoom limit, both edges slide right by the shortfall and the width is
                    // kept.
                    newStartX = newStartX - shift;
                    double newEndX = shift + newStartX;
                    double zoomLimit[] = mRenderer.getZoomLimits();
                    double minX = zoomLimit[0];

                    if (newStartX < minX) {
                        double diff = minX - newStartX;
                        newStartX = minX;
                        newEndX = newEndX + diff;
                    }
                    mRenderer.setXAxisMax(newEndX);
                    mRenderer.setXAxisMin(newStartX);
                }

                mChart.repaint();
                setRanges();
            }

        });

        // Returns to the current period of the selected tab without changing tabs. isGraphReset
        // makes setXAxisLabels recentre on today; the year tab goes back to month granularity and
        // the others to GRAPHNONE. Pan limits are not recomputed here.
        button_today.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // The goal must be known before loadChart, because setXAxisLabels writes it into the goal
        // series and setYAxisLabels includes it in the Y range.
        setGoalValue();

        // loadChart works on the model only, since mChart is created just below.
        loadChart();

        // Binds dataset series by index in the order initChart added them: 3 is the goal line, and
        // 0 to 2 are the awake, light and deep bars. The line comes first, then the bars from the
        // tallest stack to the shortest.
        XYCombinedChartDef[] types = new XYCombinedChartDef[4];

        XYCombinedChartDef line = new XYCombinedChartDef("Line", 3);
        XYCombinedChartDef awake = new XYCombinedChartDef("Bar", 0);
        XYCombinedChartDef lightSleep = new XYCombinedChartDef("Bar", 1);
        XYCombinedChartDef deep = new XYCombinedChartDef("Bar", 2);

        types[0] = line;
        types[1] = awake;
        types[2] = lightSleep;
        types[3] = deep;

        mChart = ChartFactory.getCombinedXYChartView(getApplicationContext(), mDataset, mRenderer,
                types);

        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mChart.setBackgroundResource(R.color.overview_background);


        // Panning only updates the range text; data and labels are not reloaded while panning.
        mChart.addPanListener(new PanListener() {
            public void panApplied() {
                setRanges();
            }

            @Override
            public void panFinished() {

            }
        });

        // Zooming changes the data granularity, not just the scale. Each zoom counts the visible
        // labels and, past a threshold, switches mode, records fromWhichGraph and calls fillData.
        // Because the previous reload cleared isGraphReset, that reload lays out labels through
        // setZoomData. Thresholds: day to week above 40 visible, week to day below 4 and to month
        // above 17, month to week below 3 and to year above 34, year to month below 2.
        mChart.addZoomListener(new ZoomListener() {

            @Override
            public void zoomApplied(ZoomEvent e) {
                // The first zoom after a tab reset leaves GRAPHNONE: the year tab continues at
                // month granularity and the other tabs at day granularity. For example, the first
                // zoom on the week tab sets GRAPHDAY, so the switch below applies the day
                // thresholds.
                if (currentGraphMode == GRAPHNONE) {
                    if (currentGraph.equals(YEAR)) {
                        currentGraphMode = GRAPHMONTH;
                    } else {
                        currentGraphMode = GRAPHDAY;
                    }
                }

                // The edges are those the zoom just produced, read before any reload.
                double startX = mRenderer.getXAxisMin(), endX = mRenderer.getXAxisMax();

                int visibleCount = 0;

                if (dateLabels != null && dateLabels.length > 0) {
                    visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels,
                            startX, endX);
                }

                // Zoom limits for the current mode use the same half-step padding as the page
                // buttons; the last branch applies no padding.
                if (mSleepAveragesList.size() > 0) {
                    if (currentGraphMode == GRAPHYEAR) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                1.60704E10, dateLabels[dateLabels.length - 1] + 1.60704E10, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHMONTH) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHWEEK) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHDAY) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] -
                                4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    } else {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0],
                                dateLabels[dateLabels.length - 1],
                                mRenderer.getYAxisMin(),
                                mRenderer.getYAxisMax()});
                    }
                }

                switch (currentGraphMode) {
                    case GRAPHDAY:
                        // Too many days on screen switches to weekly data, with pan limits padded
                        // by 3.5 days (3.024E08 ms) on each side of the new labels.
                        if (visibleCount > 40) {
                            currentGraphMode = GRAPHWEEK;
                            fromWhichGraph = GRAPHDAY;
                            fillData(currentGraph);
                            if (mSleepAveragesList.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] -
                                        3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                    case GRAPHWEEK:
                        // Fewer than 4 visible labels return to daily data with half-day padding;
                        // more than 17 move to monthly data with 15.5-day (1.3392E09 ms) padding.
                        if (visibleCount < 4) {
                            currentGraphMode = GRAPHDAY;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (mSleepAveragesList.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] -
                                        4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (visibleCount > 17) {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (mSleepAveragesList.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] -
                                        1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                    case GRAPHMONTH:
                        // Fewer than 3 months visible return to weekly data; more than 34 move to
                        // yearly data with 186-day (1.60704E10 ms) padding.
                        if (visibleCount < 3) {
                            currentGraphMode = GRAPHWEEK;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (mSleepAveragesList.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] -
                                        3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (visibleCount > 34) {
                            currentGraphMode = GRAPHYEAR;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (mSleepAveragesList.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] -
                                        1.60704E10, dateLabels[dateLabels.length - 1] + 1.60704E10, mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                    case GRAPHYEAR:
                        // Fewer than 2 years visible return to monthly data.
                        if (visibleCount < 2) {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHYEAR;
                            fillData(currentGraph);
                            if (mSleepAveragesList.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] -
                                        1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(),
                                        mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                }
                // After any switch the X labels are rebuilt for the new visible count, thinned
                // when crowded, and the range text is refreshed.
                if (dateLabels != null) {
                    checkVisibleCount();
                    setRanges();
                }
            }

            @Override
            public void zoomReset() {

            }
        }, true, true);

        // The chart fills its container; setRanges then shows the initial week range.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        graphLayout.addView(mChart, layoutParams);
        setRanges();
    }

    /**
     * Builds the model and loads the tab held in currentGraph, which is the week tab at start. The
     * order matters: initChart creates the series that fillData clears and fills, and
     * setRenderingStyle styles the renderer that initChart made. The pan limits match the week
     * tab, from one day before the first label to the current right edge.
     */
    public void loadChart() {
        initChart();
        setRenderingStyle();
        fillData(currentGraph);

        if (mSleepAveragesList != null && mSleepAveragesList.size() > 0) {
            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(),
                    mRenderer.getYAxisMax()});
        }
        changeTextColor(button_week);

    }

    /**
     * Creates the four series and their renderers. Series and renderers pair by position, so awake
     * gets dark blue, light sleep gray, deep sleep blue and the goal green. Adding a series means
     * adding its renderer at the same index.
     */
    public void initChart() {
        mDataset = new XYMultipleSeriesDataset();

        mDeepSleepSeries = new TimeSeries("DeepSleep");
        mLightSleepSeries = new TimeSeries("LightSleep");
        mAwakeSeries = new TimeSeries("Awake");
        mGoalSleepSeries = new TimeSeries("GoalSleep");

        mRenderer = new XYMultipleSeriesRenderer();

        mDataset.addSeries(mAwakeSeries);
        mDataset.addSeries(mLightSleepSeries);
        mDataset.addSeries(mDeepSleepSeries);
        mDataset.addSeries(mGoalSleepSeries);

		/*Goal Sleep Time Series*/
        mGoalSleepSeriesRenderer = new XYSeriesRenderer();
        mGoalSleepSeriesRenderer.setColor(Color.GREEN);
        // The line width scales with Constants.multiplicationFactor, not with the activity's own
        // field.
        mGoalSleepSeriesRenderer.setLineWidth((float) (1.5 * Constants.multiplicationFactor));

        // The renderer is created again here, which replaces the instance created above.
        mRenderer = new XYMultipleSeriesRenderer();

        int[] colors = new int[]{
                getResources().getColor(R.color.activity_sensor_barchart_dark_blue),
                getResources().getColor(R.color.activity_sensor_barchart_gray),
                getResources().getColor(R.color.activity_sensor_barchart_blue)};

        for (int color : colors) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(color);
            mRenderer.addSeriesRenderer(r);
        }
        // The goal renderer goes last, at index 3 like its series.
        mRenderer.addSeriesRenderer(mGoalSleepSeriesRenderer);
    }

    /**
     * Reloads everything for the current mode and passes the tab name on to the label builders.
     * The series are cleared first. When the query returns no rows, the X labels and dateLabels
     * keep their previous values, so callers check mSleepAveragesList.size() before using
     * dateLabels.
     */
    public void fillData(String date) {
        mDeepSleepSeries.clear();
        mLightSleepSeries.clear();
        mAwakeSeries.clear();
        mGoalSleepSeries.clear();

        if (mSleepDataHelper != null) {
            // The reference date is read right after this call, for the same user and mode.
            mSleepDataHelper.selectSleepInitialValuesByUserId(
                    Constants.USER_ID, currentGraphMode, 0);

            referenceDate = mSleepDataHelper.getReferenceDate();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            // If the reference text does not parse, the error is logged and the query uses the
            // current moment instead.
            Date refDate = new Date();
            try {
                refDate = dateFormat.parse(referenceDate);
            } catch (ParseException e) {
                Log.e(TAG, "fillData() - " + e);
                log.error("fillData() - " + e);
            }

            // The year tab before any zoom still asks for monthly rows, so its first view is per
            // month.
            if (currentGraph.equals(YEAR) && currentGraphMode == GRAPHNONE) {
                mSleepAveragesList = mSleepDataHelper
                        .selectSleepMeasurementsForLandscapeGraphByUserId(
                                Constants.USER_ID, GRAPHMONTH, 0, refDate);
            } else {
                mSleepAveragesList = mSleepDataHelper
                        .selectSleepMeasurementsForLandscapeGraphByUserId(
                                Constants.USER_ID, currentGraphMode, 0, refDate);
            }

            if (mSleepAveragesList != null && mSleepAveragesList.size() > 0) {
                setXAxisLabels(mSleepAveragesList, date);
                setYAxisLabels(mSleepAveragesList, date);
                // dateLabels is taken from the labels setXAxisLabels just added and sorted, so
                // index 0 is the earliest position, which the pan and zoom limits rely on.
                dateLabels = mRenderer.getXTextLabelLocations();
                Arrays.sort(dateLabels);
            }
        }
    }

    /**
     * Sets appearance only. Pan and zoom are enabled on X and locked on Y, so Y stays at the range
     * setYAxisLabels computes. Sizes scale with multiplicationFactor: a 1080-pixel-wide screen
     * gives 3.375, making label text 27 pixels and the left margin 118.
     */
    public void setRenderingStyle() {
        mRenderer.setBackgroundColor(getResources().getColor(
                R.color.graph_background));
        mRenderer
                .setMarginsColor(getResources().getColor(R.color.graph_margin));
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setAntialiasing(true);
        mRenderer.setPanEnabled(true, false);
        mRenderer.setZoomEnabled(true, false);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setXLabelsColor(getResources().getColor(
                R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(
                R.color.graph_axis_text));
        mRenderer.setLabelsColor(Color.WHITE);
        mRenderer.setXLabelsAlign(Align.RIGHT);
        mRenderer.setXLabelsAngle(-45.0f);
        mRenderer.setYLabelsAlign(Align.RIGHT);
        mRenderer.setInScroll(true);
        // Bar spacing uses this activity's factor, while bar width uses
        // Constants.multiplicationFactor times 12.
        mRenderer.setBarSpacing(0.5f * multiplicationFactor);
        mRenderer.setBarWidth(Constants.multiplicationFactor * 12);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(8.0f * multiplicationFactor);
        mRenderer.setAxisTitleTextSize(8.0f * multiplicationFactor);
        mRenderer.setMargins(new int[]{(int) (5.0f * multiplicationFactor),
                (int) (35.0f * multiplicationFactor),
                (int) (18.0f * multiplicationFactor),
                (int) (10.0f * multiplicationFactor)});
        mRenderer.setShowTickMarks(false);
        mRenderer.setYLabelsVerticalPadding(-2.0f * multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(10.0f * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(
                R.color.graph_alternate_lable_background));
    }

    /**
     * Fills the three sleep series from the query and lays out the X labels and goal points. The
     * currentGraph parameter shadows the field: the series part branches on the parameter and the
     * label part on this.currentGraph, and fillData passes the same tab to both. At year
     * granularity each bar sits at the first date getYearsStartEndDate returns for its year;
     * otherwise bars sit at the parsed yyyy-MM-dd date.
     */
    public void setXAxisLabels(
            ArrayList<SleepAverage> measurmentsList, String currentGraph) {
        mRenderer.clearXTextLabels();

        int length = measurmentsList.size();
        int size = 1;

        Date startDate = null;
        Date endDate = null;
        Date pointDate = null;

        // Walks the list from the last element to the first. The first entry visited sets
        // startDate and each later one overwrites endDate, so startDate comes from the last
        // element and endDate from element 0. The label code below uses startDate as the lower end
        // of its range.
        for (int i = length - 1; i >= 0; i--) {

            SleepAverage average = measurmentsList.get(i);
            try {
                pointDate = null;

                // Every tab branches on granularity the same way, and each point's values are
                // cumulative. For example, deep 90, light 200 and awake 20 give bars at 90, 290
                // and 310.
                if (currentGraph.equals(DAY)) {

                    if (currentGraphMode == GRAPHMONTH) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd", Locale.getDefault());
                        pointDate = dateFormat.parse(average.getDate());

                        mDeepSleepSeries.add(pointDate, average.getDeepSleep());
                        mLightSleepSeries.add(pointDate, average.getLightSleep()
                                + average.getDeepSleep());
                        mAwakeSeries.add(pointDate, average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());
                    } else if (currentGraphMode == GRAPHYEAR) {
                        List<Date> dates = GraphUtilities
                                .getYearsStartEndDate(average.getYear());
                        mDeepSleepSeries.add(dates.get(0),
                                average.getDeepSleep());
                        mLightSleepSeries.add(dates.get(0),
                                average.getLightSleep() + average.getDeepSleep());
                        mAwakeSeries.add(dates.get(0), average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());
                        pointDate = dates.get(0);
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd", Locale.getDefault());
                        pointDate = dateFormat.parse(average.getDate());
                        mDeepSleepSeries.add(pointDate, average.getDeepSleep());
                        mLightSleepSeries.add(pointDate, average.getLightSleep()
                                + average.getDeepSleep());
                        mAwakeSeries.add(pointDate, average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());
                    }
                } else if (currentGraph.equals(WEEK)) {

                    if (currentGraphMode == GRAPHMONTH) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd", Locale.getDefault());
                        pointDate = dateFormat.parse(average.getDate());
                        mDeepSleepSeries.add(pointDate, average.getDeepSleep());
                        mLightSleepSeries.add(pointDate, average.getLightSleep()
                                + average.getDeepSleep());
                        mAwakeSeries.add(pointDate, average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());
                    } else if (currentGraphMode == GRAPHYEAR) {
                        List<Date> dates = GraphUtilities
                                .getYearsStartEndDate(average.getYear());
                        mDeepSleepSeries.add(dates.get(0),
                                average.getDeepSleep());
                        mLightSleepSeries.add(dates.get(0),
                                average.getLightSleep() + average.getDeepSleep());
                        mAwakeSeries.add(dates.get(0), average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());
                        pointDate = dates.get(0);
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd", Locale.getDefault());
                        pointDate = dateFormat.parse(average.getDate());

                        mDeepSleepSeries.add(pointDate, average.getDeepSleep());
                        mLightSleepSeries.add(pointDate, average.getLightSleep()
                                + average.getDeepSleep());
                        mAwakeSeries.add(pointDate, average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());

                    }
                } else if (currentGraph.equals(MONTH)) {

                    if (currentGraphMode == GRAPHMONTH) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd", Locale.getDefault());
                        pointDate = dateFormat.parse(average.getDate());
                        mDeepSleepSeries.add(pointDate, average.getDeepSleep());
                        mLightSleepSeries.add(pointDate, average.getLightSleep()
                                + average.getDeepSleep());
                        mAwakeSeries.add(pointDate, average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());
                    } else if (currentGraphMode == GRAPHYEAR) {
                        List<Date> dates = GraphUtilities
                                .getYearsStartEndDate(average.getYear());
                        mDeepSleepSeries.add(dates.get(0),
                                average.getDeepSleep());
                        mLightSleepSeries.add(dates.get(0),
                                average.getLightSleep() + average.getDeepSleep());
                        mAwakeSeries.add(dates.get(0), average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());
                        pointDate = dates.get(0);
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd", Locale.getDefault());
                        pointDate = dateFormat.parse(average.getDate());
                        mDeepSleepSeries.add(pointDate, average.getDeepSleep());
                        mLightSleepSeries.add(pointDate, average.getLightSleep()
                                + average.getDeepSleep());
                        mAwakeSeries.add(pointDate, average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());
                    }
                } else if (currentGraph.equals(YEAR)) {
                    if (currentGraphMode == GRAPHMONTH
                            || currentGraphMode == GRAPHNONE) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd", Locale.getDefault());
                        pointDate = dateFormat.parse(average.getDate());

                        mDeepSleepSeries.add(pointDate, average.getDeepSleep());
                        mLightSleepSeries.add(pointDate, average.getLightSleep()
                                + average.getDeepSleep());
                        mAwakeSeries.add(pointDate, average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());
                    } else if (currentGraphMode == GRAPHYEAR) {
                        List<Date> dates = GraphUtilities
                                .getYearsStartEndDate(average.getYear());
                        mDeepSleepSeries.add(dates.get(0),
                                average.getDeepSleep());
                        mLightSleepSeries.add(dates.get(0),
                                average.getLightSleep() + average.getDeepSleep());
                        mAwakeSeries.add(dates.get(0), average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());
                        pointDate = dates.get(0);
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd", Locale.getDefault());
                        pointDate = dateFormat.parse(average.getDate());
                        mDeepSleepSeries.add(pointDate, average.getDeepSleep());
                        mLightSleepSeries.add(pointDate, average.getLightSleep()
                                + average.getDeepSleep());
                        mAwakeSeries.add(pointDate, average.getDeepSleep()
                                + average.getLightSleep() + average.getAwake());
                    }
                }

                if (size == 1) {
                    startDate = pointDate;
                } else {
                    endDate = pointDate;
                }
            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }
            // Incremented even after an entry that failed and was logged. If the first visited
            // entry fails, startDate therefore stays null.
            size++;
        }

        // A single entry sets only startDate, so both ends become the same date.
        if (length == 1) {
            endDate = startDate;
        }

        // Step for the current granularity: one day by default, 31 days for month, 7 for week and
        // 372 for year. GRAPHNONE keeps the one-day value.
        long mInterval = 86400000L;

        if (currentGraphMode == GRAPHMONTH) {
            mInterval = 2678400000L;
        } else if (currentGraphMode == GRAPHWEEK) {
            mInterval = 604800000L;
        } else if (currentGraphMode == GRAPHYEAR) {
            mInterval = 32140800000L;
        }

        // Lays out X labels by tab. After a reset it passes the oldest point's period and the
        // present one to GraphUtilities.generateDateLables; otherwise setZoomData handles the zoom
        // level.
        if (this.currentGraph.equals(DAY)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            Date currentDate = null;

            if (isGraphReset) {
                isGraphReset = false;

                try {
                    // Formatting and re-parsing as yyyy-MM-dd drops the time, giving midnight at
                    // the start of today.
                    currentDate = dateFormat.parse(dateFormat.format(new Date()));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                // A notification refresh keeps the user's current window; otherwise the window is
                // today plus or minus half a day.
                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(currentDate.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(currentDate.getTime() + 4.32E07);
                }

                List<Long> generatedDates = GraphUtilities.generateDateLables(
                        startDate, currentDate, 86400000L, mInterval);

                SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
                // Each label also gets a goal point, so the line follows the labels.
                for (long generatedDate : generatedDates) {
                    mRenderer.addXTextLabel(generatedDate, sdf.format(new Date(generatedDate)));
                    mGoalSleepSeries.add(generatedDate, goal);
                }

                // The goal line gets one extra point a label step before the first label and one
                // after the last, with the step measured from the first two labels. A single label
                // has no step, so half a day either side of today is used.
                if (generatedDates.size() == 1) {
                    mGoalSleepSeries.add(currentDate.getTime() - 4.32E07, goal);
                    mGoalSleepSeries.add(currentDate.getTime() + 4.32E07, goal);
                } else {
                    mGoalSleepSeries.add(generatedDates.get(0)
                            - (generatedDates.get(1) - generatedDates.get(0)), goal);
                    mGoalSleepSeries.add(generatedDates.get(generatedDates.size() - 1)
                            + (generatedDates.get(1) - generatedDates.get(0)), goal);
                }
            } else {
                setZoomData(startDate, endDate, mInterval);
            }
        } else if (this.currentGraph.equals(WEEK)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            Date currentStartDate = null;
            Date currentEndDate = null;

            // The week window runs from the first to the last day of the current week, as
            // GraphUtilities computes them, padded by half a day. startDate moves back to the
            // first day of its own week, so labels begin on a week boundary.
            if (isGraphReset) {
                isGraphReset = false;
                try {
                    Calendar calendar = Calendar.getInstance();

                    Date currentDate = new Date();
                    calendar.setTime(currentDate);
                    // HOUR_OF_DAY 0 and the cleared fields give midnight before the week's first
                    // and last days are computed.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.clear(Calendar.MINUTE);
                    calendar.clear(Calendar.SECOND);
                    calendar.clear(Calendar.MILLISECOND);
                    currentStartDate = dateFormat.parse(dateFormat.format(GraphUtilities.getFirstDayOfTheWeek(calendar).getTime()));
                    calendar.setTime(currentDate);
                    currentEndDate = dateFormat.parse(dateFormat.format(GraphUtilities.getLastDayOfTheWeek(calendar).getTime()));

                    calendar.setTime(startDate);
                    startDate = dateFormat.parse(dateFormat.format(GraphUtilities.getFirstDayOfTheWeek(calendar).getTime()));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(currentStartDate.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(currentEndDate.getTime() + 4.32E07);
                }

                List<Long> generatedDates = GraphUtilities.generateDateLables(startDate, currentEndDate, 604800000L, mInterval);

                SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

                for (long generatedDate : generatedDates) {
                    mRenderer.addXTextLabel(generatedDate, sdf.format(new Date(generatedDate)));
                    mGoalSleepSeries.add(generatedDate, goal);
                }

                mGoalSleepSeries.add(generatedDates.get(0)
                        - (generatedDates.get(1) - generatedDates.get(0)), goal);
                mGoalSleepSeries.add(generatedDates.get(generatedDates.size() - 1)
                        + (generatedDates.get(1) - generatedDates.get(0)), goal);

            } else {
                setZoomData(startDate, endDate, mInterval);
            }

        } else if (this.currentGraph.equals(MONTH)) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            Date currentStartDate = null;
            Date currentEndDate = null;

            // The month window runs from the 1st to the last day of the current month, padded by
            // half a day. daysInMonth is read before the date changes; in February of a leap year
            // it is 29, so the window ends on the 29th.
            if (isGraphReset) {
                isGraphReset = false;
                try {
                    Calendar calendar = Calendar.getInstance();

                    Date currentDate = new Date();
                    calendar.setTime(currentDate);
                    int daysInMonth = calendar.getActualMaximum(Calendar.DATE);
                    calendar.set(Calendar.DATE, 1);
                    currentStartDate = dateFormat.parse(dateFormat.format(calendar.getTime()));
                    calendar.setTime(currentDate);
                    calendar.set(Calendar.DATE, daysInMonth);
                    currentEndDate = dateFormat.parse(dateFormat.format(calendar.getTime()));

                    calendar.setTime(startDate);
                    calendar.set(Calendar.DATE, 1);

                    startDate = dateFormat.parse(dateFormat.format(calendar.getTime()));

                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);

                }

                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(currentStartDate.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(currentEndDate.getTime() + 4.32E07);
                }

                List<Long> generatedDates = GraphUtilities.generateDateLables(startDate, currentEndDate, 2678400000L, mInterval);

                SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

                // Only even-indexed labels get text and odd ones stay blank, so dates do not
                // crowd. With five labels, positions 0, 2 and 4 show dates.
                int count = 0;
                for (long generatedDate : generatedDates) {
                    if (count % 2 == 0)
                        mRenderer.addXTextLabel(generatedDate, sdf.format(new Date(generatedDate)));
                    else
                        mRenderer.addXTextLabel(generatedDate, "");

                    mGoalSleepSeries.add(generatedDate, goal);

                    count++;
                }

                // Month mode extends the goal line by two label steps on each side instead of one.
                mGoalSleepSeries.add(generatedDates.get(0)
                        - (generatedDates.get(1) - generatedDates.get(0)) * 2, goal);
                mGoalSleepSeries.add(generatedDates.get(generatedDates.size() - 1)
                        + (generatedDates.get(1) - generatedDates.get(0)) * 2, goal);

            } else {
                setZoomData(startDate, endDate, mInterval);
            }

        } else if (this.currentGraph.equals(YEAR)) {
            Date currentStartDate = null;
            Date currentEndDate = null;

            // The window starts on 1 January of the current year and ends at the date set from
            // month index 10 and day 31. startDate moves to 1 January of its year. Unlike the
            // other tabs, the times are not truncated, so they keep the current time of day.
            if (isGraphReset) {
                isGraphReset = false;
                Calendar calendar = Calendar.getInstance();

                Date currentDate = new Date();
                calendar.setTime(currentDate);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DATE, 1);

                currentStartDate = calendar.getTime();

                calendar.setTime(currentDate);

                calendar.set(Calendar.MONTH, 10);
                calendar.set(Calendar.DATE, 31);

                currentEndDate = calendar.getTime();

                calendar.setTime(startDate);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DATE, 1);

                startDate = calendar.getTime();

                if (!isNotificationReceived) {
                    // Padded by 1.3392E09 ms, 15.5 days, which is half a 31-day step, on each
                    // side.
                    mRenderer.setXAxisMin(currentStartDate.getTime() - 1.3392E09);
                    mRenderer.setXAxisMax(currentEndDate.getTime() + 1.3392E09);
                }

                // Year mode labels months. The range runs from January of the oldest year to the
                // end of the current year, a month apart.
                List<Long> generatedDates = GraphUtilities.generateDateLables(startDate, currentEndDate, 2678400000L, 2678400000L);

                // Labels show the abbreviated month and a two-digit year.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM-yy", Locale.getDefault());
                for (long generatedDate : generatedDates) {
                    mRenderer.addXTextLabel(generatedDate, sdf.format(new Date(generatedDate)));
                    mGoalSleepSeries.add(generatedDate, goal);
                }
                mGoalSleepSeries.add(generatedDates.get(0)
                        - (generatedDates.get(1) - generatedDates.get(0)) * 2, goal);
                mGoalSleepSeries.add(generatedDates.get(generatedDates.size() - 1)
                        + (generatedDates.get(1) - generatedDates.get(0)) * 2, goal);
            } else {
                setZoomData(startDate, endDate, mInterval);
            }
        }
        // Zero automatic X labels, so only the text labels added above are drawn.
        mRenderer.setXLabels(0);
    }

    /**
     * Sets a Y range that covers every cumulative value, zero and the goal, then labels it in time
     * format. For example, a largest stack of 480 and a goal of 420 give max 480, which
     * SleepChartFragment.getYAxisMaxAndMinValues turns into min, max and label step. An empty list
     * clears all series and labels instead.
     */
    public void setYAxisLabels(ArrayList<SleepAverage> measurmentsList,
                               String currentGraph) {
        if (measurmentsList.size() > 0) {
            List<Double> list = new ArrayList<Double>();

            for (SleepAverage average : measurmentsList) {
                list.add(Double.valueOf(average.getDeepSleep()));
                list.add(Double.valueOf(average.getLightSleep() + average.getDeepSleep()));
                list
                        .add(Double.valueOf(average.getDeepSleep() + average.getLightSleep() + average.getAwake()));
            }

            // Adding the goal makes max at least the goal, so the goal line stays inside the
            // range.
            list.add(0.0);
            list.add(Double.valueOf(goal));

            // Index 1 of minmax is the maximum, truncated to int.
            int max = (int) MathHelper.minmax(list)[1];

            int[] axisMaxAndMinValues = SleepChartFragment
                    .getYAxisMaxAndMinValues(0, max);
            // A null result leaves the previous Y range and labels in place.
            if (axisMaxAndMinValues != null) {
                int min = axisMaxAndMinValues[0];
                max = axisMaxAndMinValues[1];
                int pace = axisMaxAndMinValues[2];

                mRenderer.setYAxisMin(min);
                mRenderer.setYAxisMax(max);

                List<Double> labels = SleepChartFragment.getLabels(min, max, pace);

                if (labels.size() >= 11) {
                    labels = GraphUtilities.removeOddLabels(labels);
                }

                mRenderer.clearYTextLabels();

                for (Double value : labels) {
                    // Label values are treated as minutes, rounded and converted to time text,
                    // with two spaces before the axis.
                    mRenderer.addYTextLabel(value, Utilities
                            .convertMinutesIntoTime((int) Math.round(value), true)
                            + "  ");
                }
            }
        } else {
            mDeepSleepSeries.clear();
            mLightSleepSeries.clear();
            mAwakeSeries.clear();
            mGoalSleepSeries.clear();
            mRenderer.clearXTextLabels();
            mRenderer.clearYTextLabels();
        }
        // Zero automatic Y labels, so only the text labels show.
        mRenderer.setYLabels(0);
    }

    /**
     * Re-applies the button texts on every resume, then joins the BLE notification bus. It leaves
     * the bus in onPause, so events arrive only between the two.
     */
    public void onResume() {
        super.onResume();
        updateView();
        BleApi.getNotificationInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregister Events
        BleApi.getNotificationInstance().unregister(this);
    }

    // region - Otto
    @Subscribe
    public void onUpdateLandscapeGraph(UpdateOtherScreenEvent updateEvent) {
        // Posted to the UI thread because updateView sets button texts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    @Subscribe
    public void onUpdateGraph(UpdateSleepLandscapeGraphEvent updateEvent) {
        // Posted to the UI thread because updateGraph changes the renderer and repaints the chart
        // view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateGraph();
            }
        });
    }

    /**
     * Re-reads the tab and today texts from string resources, so a language change after startup
     * shows in the buttons.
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
     * Highlights the pressed tab and sets the others to black. The comparison is by identity, so a
     * view that is not one of the four tabs turns all four black.
     */
    private void changeTextColor(View view) {
        ArrayList<View> buttonArray = new ArrayList<View>();
        buttonArray.add(button_day);
        buttonArray.add(button_week);
        buttonArray.add(button_month);
        buttonArray.add(button_year);
        for (View button : buttonArray) {
            if (button == view) {
                ((Button) button).setTextColor(getResources().getColor(R.color.ilink_orange));
            } else {
                ((Button) button).setTextColor(Color.BLACK);
            }

        }
    }
    // endregion

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale is re-applied before finish is called. The override below honours finish only
        // in portrait, so a change that leaves the screen in landscape keeps the activity running.
        super.onConfigurationChanged(newConfig);
        Utilities.setLocale(Constants.LANGUAGE, SleepChartLandscape.this);

        Constants.IS_NEW_TASK = true;
        finish();
    }

    /**
     * finish() takes effect only when the display is in portrait orientation. In landscape the
     * call returns without finishing.
     */
    @Override
    public void finish() {
        // The flag is set even when the call then returns without finishing.
        Constants.IS_NEW_TASK = true;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            super.finish();
        }
    }


    /**
     * Get the Multiplication Factor
     *
     * @return the screen width in pixels divided by 320
     */
    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenSize = metrics.widthPixels;
        // For example, a 1080-pixel-wide display gives 3.375, and a 320-pixel one gives 1.
        return screenSize / 320f;
    }

    /**
     * Lays out X labels and goal points after a zoom switch, for the mode just entered. Each
     * branch derives an end from the last data date and a default window before it, whose width
     * depends on fromWhichGraph. Unless a notification refresh is running, it either jumps to that
     * default window, when the left edge already lies past the end, or widens the current window
     * from its left edge, clamped to the generated labels.
     */
    private void setZoomData(Date startDate, Date endDate, long mInterval) {
        if (currentGraphMode == GRAPHDAY) {
            Date start = null;
            Date end;
            // end is one day after the last data date. start is set only when coming from week, 30
            // days (2592000000 ms) before end, and it is read only inside the fromWhichGraph ==
            // GRAPHWEEK checks below.
            end = new Date(endDate.getTime() + 86400000L);

            if (fromWhichGraph == GRAPHWEEK) {
                start = new Date(end.getTime() - 2592000000L);
            }

            List<Long> generatedDates = GraphUtilities.generateDateLables(startDate, end, 86400000L, mInterval);

            if (!isNotificationReceived && fromWhichGraph == GRAPHWEEK) {
                // When the window lies past end, it becomes the default 30 days ending at end,
                // padded by half a day, with its start pulled to the first label if it began
                // earlier. If instead its right edge passes the last label plus half a day, it
                // runs from half a day before that label to half a day after end.
                if (mRenderer.getXAxisMin() > end.getTime()) {
                    mRenderer.setXAxisMin(start.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(end.getTime() + 4.32E07);

                    if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                        mRenderer.setXAxisMin(generatedDates.get(0) - 4.32E07);
                        mRenderer.setXAxisMax(end.getTime() + 4.32E07);
                    } else if (mRenderer.getXAxisMax() > generatedDates.get(generatedDates.size() - 1) + 4.32E07) {
                        mRenderer.setXAxisMin(generatedDates.get(generatedDates.size() - 1) - 4.32E07);
                        mRenderer.setXAxisMax(end.getTime() + 4.32E07);
                    }

                } else {
                    // Otherwise the left edge moves back half a day, clamped to the first label
                    // minus half a day, and the window becomes 30 days plus half a day wide. For
                    // example, a left edge at 00:00 becomes 12:00 the day before, and the right
                    // edge falls 30.5 days later unless that passes the last label.
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 4.32E07);
                    if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                        mRenderer.setXAxisMin(generatedDates.get(0) - 4.32E07);
                    }
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                            + 2.592E09
                            + 4.32E07);
                    if (mRenderer.getXAxisMax() > generatedDates.get(generatedDates
                            .size() - 1)) {
                        mRenderer.setXAxisMax(generatedDates
                                .get(generatedDates.size() - 1)
                                + 4.32E07);
                    }
                }
            }

            // Day labels use the app's date format with a two-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for (long generatedDate : generatedDates) {
                mRenderer.addXTextLabel(generatedDate, sdf.format(new Date(generatedDate)));
            }

            // The goal line is extended as in the day reset: one step on each side, or half a day
            // around end when there is a single label.
            if (generatedDates.size() == 1) {
                mGoalSleepSeries.add(end.getTime() - 4.32E07, goal);
                mGoalSleepSeries.add(end.getTime() + 4.32E07, goal);
            } else {
                mGoalSleepSeries.add(generatedDates.get(0)
                        - (generatedDates.get(1) - generatedDates.get(0)), goal);
                mGoalSleepSeries.add(generatedDates.get(generatedDates.size() - 1)
                        + (generatedDates.get(1) - generatedDates.get(0)), goal);
            }
        } else if (currentGraphMode == GRAPHWEEK) {
            // end is the last day of endDate's week plus 7 days. The default window starts 6 weeks
            // (3628800000 ms) before end when coming from day, or 12 weeks (7257600000 ms) when
            // coming from month, snapped to its week's first day. startDate moves to the first day
            // of the week before its own.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date start = null;
            Date end = null;

            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                end = dateFormat.parse(dateFormat.format(GraphUtilities.getLastDayOfWeek(calendar).getTime()));
                end = new Date(end.getTime() + 604800000L);
                if (fromWhichGraph == GRAPHDAY) {
                    start = new Date(end.getTime() - 3628800000L);
                } else if (fromWhichGraph == GRAPHMONTH) {
                    start = new Date(end.getTime() - 7257600000L);
                }
                calendar.setTime(start);
                start = dateFormat.parse(dateFormat.format(GraphUtilities.getFirstDayOfWeek(calendar).getTime()));

                calendar.setTime(startDate);
                startDate = dateFormat.parse(dateFormat.format(new Date(GraphUtilities.getFirstDayOfWeek(calendar).getTimeInMillis() - 604800000L)));
            } catch (ParseException e) {
                Log.e(TAG, "setZoomData()", e);
                log.error("setZoomData() - ", e);
            }

            List<Long> generatedDates = GraphUtilities.generateDateLables(startDate, end, 2678400000L, mInterval);

            if (!isNotificationReceived) {
                // Both origins pad by 3.5 days (3.024E08 ms) and differ only in default width: 6
                // weeks (3.6288E09 ms) from day and 12 weeks (7.2576E09 ms) from month.
                if (fromWhichGraph == GRAPHDAY) {
                    if (mRenderer.getXAxisMin() > end.getTime()) {
                        mRenderer.setXAxisMin(start.getTime() - 3.024E08);
                        mRenderer.setXAxisMax(end.getTime() + 3.024E08);

                        if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                            mRenderer.setXAxisMin(generatedDates.get(0) - 3.024E08);
                            mRenderer.setXAxisMax(end.getTime() + 3.024E08);
                        }

                    } else {
                        // Widening moves the left edge back 3.5 days, clamped, and puts the right
                        // edge 6 weeks plus 3.5 days later, clamped to the last label plus 3.5
                        // days.
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
                        if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                            mRenderer.setXAxisMin(generatedDates.get(0) - 3.024E08);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + 3.6288E09
                                + 3.024E08);
                        if (mRenderer.getXAxisMax() > generatedDates.get(generatedDates
                                .size() - 1)) {
                            mRenderer.setXAxisMax(generatedDates.get(generatedDates.size() - 1)
                                    + 3.024E08);
                        }
                    }
                } else if (fromWhichGraph == GRAPHMONTH) {
                    if (mRenderer.getXAxisMin() > end.getTime()) {
                        mRenderer.setXAxisMin(start.getTime() - 3.024E08);
                        mRenderer.setXAxisMax(end.getTime() + 3.024E08);

                        if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                            mRenderer.setXAxisMin(generatedDates.get(0) - 3.024E08);
                            mRenderer.setXAxisMax(end.getTime() + 3.024E08);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
                        if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                            mRenderer.setXAxisMin(generatedDates.get(0) - 3.024E08);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + 7.2576E09
                                + 3.024E08);
                        if (mRenderer.getXAxisMax() > generatedDates
                                .get(generatedDates.size() - 1)) {
                            mRenderer.setXAxisMax(generatedDates.get(generatedDates.size() - 1) + 3.024E08);
                        }
                    }
                }
            }

            SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for (long generatedDate : generatedDates) {
                mRenderer.addXTextLabel(generatedDate, sdf.format(new Date(generatedDate)));
            }

            mGoalSleepSeries.add(generatedDates.get(0)
                    - (generatedDates.get(1) - generatedDates.get(0)), goal);
            mGoalSleepSeries.add(generatedDates.get(generatedDates.size() - 1)
                    + (generatedDates.get(1) - generatedDates.get(0)), goal);
        } else if (currentGraphMode == GRAPHMONTH) {

            // end lies 31 days after the adjusted endDate. The default window starts 744 days (two
            // 372-day steps) before endDate when coming from year, or 155 days (five 31-day steps)
            // when coming from week.
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);

            calendar.setTime(startDate);
            // Month labels cover whole years: the range starts on 1 January of the oldest point's
            // year. Month index 10 below is November in Calendar's zero-based months.
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DATE, 1);

            startDate = calendar.getTime();

            calendar.setTime(endDate);
            calendar.set(Calendar.MONTH, 10);
            calendar.set(Calendar.DATE, 31);

            Date start = null;
            endDate = calendar.getTime();

            Date end = new Date(endDate.getTime() + 2678400000L);

            if (fromWhichGraph == GRAPHYEAR) {
                start = new Date(endDate.getTime() - 64281600000L);
            } else if (fromWhichGraph == GRAPHWEEK) {
                start = new Date(endDate.getTime() - 13392000000L);
            }

            List<Long> generatedDates = GraphUtilities.generateDateLables(startDate, end, 2678400000L, 2678400000L);

            if (!isNotificationReceived) {
                // Padding is 15.5 days (1.3392E09 ms). Widening sets the width to 744 days
                // (6.42816E10 ms) when coming from year or 155 days (1.3392E10 ms) when coming
                // from week, each plus the padding.
                if (fromWhichGraph == GRAPHYEAR) {
                    if (mRenderer.getXAxisMin() > end.getTime()) {
                        mRenderer.setXAxisMin(start.getTime() - 1.3392E09);
                        mRenderer.setXAxisMax(end.getTime() + 1.3392E09);

                        if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                            mRenderer.setXAxisMin(generatedDates.get(0) - 1.3392E09);
                            mRenderer.setXAxisMax(end.getTime() + 1.3392E09);
                        }

                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
                        if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                            mRenderer.setXAxisMin(generatedDates.get(0) - 1.3392E09);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + 6.42816E10
                                + 1.3392E09);
                        if (mRenderer.getXAxisMax() > generatedDates.get(generatedDates.size() - 1)) {
                            mRenderer.setXAxisMax(generatedDates.get(generatedDates.size() - 1)
                                    + 1.3392E09);
                        }
                    }
                } else if (fromWhichGraph == GRAPHWEEK) {
                    if (mRenderer.getXAxisMin() > end.getTime()) {

                        mRenderer.setXAxisMin(start.getTime() - 1.3392E09);
                        mRenderer.setXAxisMax(end.getTime() + 1.3392E09);

                        if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                            mRenderer.setXAxisMin(generatedDates.get(0) - 1.3392E09);
                            mRenderer.setXAxisMax(end.getTime() + 1.3392E09);
                        }

                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
                        if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                            mRenderer.setXAxisMin(generatedDates.get(0) - 1.3392E09);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + 1.3392E10
                                + 1.3392E09);
                        if (mRenderer.getXAxisMax() > generatedDates.get(generatedDates.size() - 1)) {
                            mRenderer.setXAxisMax(generatedDates.get(generatedDates.size() - 1)
                                    + 1.3392E09);
                        }
                    }
                }
            }

            // Month labels show the abbreviated month and a two-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-yy", Locale.getDefault());

            for (long generatedDate : generatedDates) {
                mRenderer.addXTextLabel(generatedDate, sdf.format(new Date(generatedDate)));
            }
            mGoalSleepSeries.add(generatedDates.get(0)
                    - (generatedDates.get(1) - generatedDates.get(0)) * 2, goal);
            mGoalSleepSeries.add(generatedDates.get(generatedDates.size() - 1)
                    + (generatedDates.get(1) - generatedDates.get(0)) * 2, goal);
        } else if (currentGraphMode == GRAPHYEAR) {

            // Both ends snap to 1 January of their years. The default window starts 1116 days
            // (three 372-day steps) before the last year's 1 January and is padded by 186 days
            // (1.60704E10 ms). fromWhichGraph is not checked here, since only month zooms out to
            // year.
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);

            calendar.setTime(startDate);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DATE, 1);

            startDate = calendar.getTime();

            calendar.setTime(endDate);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DATE, 1);
            endDate = calendar.getTime();

            Date mEndDate = new Date(endDate.getTime());
            Date start = new Date(endDate.getTime() - 96422400000L);

            List<Long> generatedDates = GraphUtilities.generateDateLables(startDate, mEndDate, 32140800000L, currentGraphMode);

            if (!isNotificationReceived) {
                if (mRenderer.getXAxisMin() > mEndDate.getTime()) {
                    mRenderer.setXAxisMin(start.getTime() - 1.60704E10);
                    mRenderer.setXAxisMax(mEndDate.getTime() + 1.60704E10);

                    if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                        mRenderer.setXAxisMin(generatedDates.get(0) - 1.60704E10);
                        mRenderer.setXAxisMax(mEndDate.getTime() + 1.60704E10);
                    }

                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.60704E10);
                    if (mRenderer.getXAxisMin() < generatedDates.get(0)) {
                        mRenderer.setXAxisMin(generatedDates.get(0) - 1.60704E10);
                    }

                    // Widening gives 1116 days plus 186 days of padding, clamped to the last label
                    // plus the padding.
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                            + 9.64224E10
                            + 1.60704E10);
                    if (mRenderer.getXAxisMax() > generatedDates.get(generatedDates.size() - 1)) {
                        mRenderer.setXAxisMax(generatedDates.get(generatedDates.size() - 1)
                                + 1.60704E10);
                    }
                }
            }

            // Year labels show only the four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
            for (long generatedDate : generatedDates) {
                mRenderer.addXTextLabel(generatedDate, sdf.format(new Date(generatedDate)));
            }
            mGoalSleepSeries.add(generatedDates.get(0)
                    - (generatedDates.get(1) - generatedDates.get(0)) * 2, goal);
            mGoalSleepSeries.add(generatedDates.get(generatedDates.size() - 1)
                    + (generatedDates.get(1) - generatedDates.get(0)) * 2, goal);
        }
    }

    /**
     * Updates the range text above the chart from the labels and the renderer's current window; a
     * blank result keeps the previous text. Does nothing before the first load that returns data.
     */
    private void setRanges() {
        if (dateLabels != null) {
            String rangeDate = GraphUtilities.getDateRangeLabels(dateLabels, mRenderer, currentGraph, currentGraphMode);
            if (rangeDate.trim().length() > 0) {
                label_date_range.setText(rangeDate);
            }
        }
    }

    /**
     * Rebuilds the X text labels from dateLabels after a zoom, in the format of the current mode,
     * and leaves dateLabels unchanged. Above 25 visible labels only even-indexed ones keep text:
     * with 30 labels, indices 0, 2 and so on up to 28 show dates and the rest are blank.
     */
    private void checkVisibleCount() {
        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels,
                mRenderer.getXAxisMin(), mRenderer.getXAxisMax());

        SimpleDateFormat sdf;
        if (currentGraphMode == GRAPHMONTH) {
            sdf = new SimpleDateFormat("MMM-yy", Locale.getDefault());
        } else if (currentGraphMode == GRAPHYEAR) {
            sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
        }

        mRenderer.clearXTextLabels();

        if (visibleCount > 25) {
            int counter = 0;
            for (double value : Arrays.asList(dateLabels)) {
                if (counter % 2 == 0)
                    mRenderer.addXTextLabel((long) value, sdf.format(new Date((long) value)));
                else
                    mRenderer.addXTextLabel((long) value, "");

                counter++;
            }
        } else {
            for (double value : Arrays.asList(dateLabels)) {
                mRenderer.addXTextLabel((long) value, sdf.format(new Date((long) value)));
            }
        }
    }

    /**
     * Uses the goal of the measurement selectLastSleepMeasurementByUserId returns; with none, it
     * falls back to the user's activity sensor settings.
     */
    private void setGoalValue() {
        SleepMeasurements sleepMeasurements = mSleepDataHelper.selectLastSleepMeasurementByUserId(Constants.USER_ID);
        if (sleepMeasurements != null)
            goal = sleepMeasurements.getGoalSleep();
        else
            goal = Constants.currentUserActivitySensorSettings.getGoalSleep();
    }

    /**
     * On device connection, shows a non-cancelable progress dialog, locks the screen to landscape
     * and stops scanning while data transfers. The dialog is built once on
     * Constants.activityContext and reused, and show is skipped if it is already up, so repeated
     * events do not stack dialogs.
     */
    @Subscribe
    public void onAS80DeviceConnected(final AS80DeviceConnectedSuccessfully as80DeviceConnectedSuccessfully) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(Constants.activityContext);
                }

                progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
                progressDialog.setCancelable(false);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

                if (mBleApi != null)
                    mBleApi.stopScanning();
            }
        });
    }

    /**
     * Acts only while the progress dialog is showing, so a disconnect without a prior connection
     * event changes nothing. Otherwise it dismisses the dialog, reloads the graph with the
     * transferred data, releases the orientation lock and resumes scanning.
     */
    @Subscribe
    public void onAS80DeviceDisconnected(final AS80DeviceDisconnected as80DeviceDisconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();

                    updateGraph();

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );

                    if (mBleApi != null)
                        mBleApi.startScanning();
                }
            }
        });
    }

    /**
     * Update Sleep graph
     */
    private void updateGraph() {
        // Reloads after new data arrives while keeping the user's X window. isNotificationReceived
        // is set for the reload, so the label builders leave the window alone, and it is cleared
        // at the end. Each tab returns to its starting granularity, GRAPHMONTH for year and
        // GRAPHNONE otherwise, and the goal is refreshed first because the label builders read it.
        setGoalValue();
        // Clears the shared flag that marks the landscape sleep graph as needing an update.
        Constants.isSleepLandscapeGraphNeedToUpdate = false;
        isNotificationReceived = true;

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

        // Pan limits take the week-tab form for every tab: one day before the first label up to
        // the current right edge.
        if (mSleepAveragesList.size() > 0) {
            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() -
                    86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(),
                    mRenderer.getYAxisMax()});
        }

        mChart.repaint();

        isNotificationReceived = false;
    }
}
