/*
 * Shows blood pressure readings as a landscape line chart of diastolic, systolic and, if enabled,
 * pulse values. It offers day, week, month and year views, previous, next and today buttons, and
 * pinch zoom that changes granularity. onCreate builds the chart through loadChart and wires the
 * controls; every view change then goes through fillData, which loads rows from
 * BlutDruckDataHelper, refills the series and rebuilds the x and y labels. The state they share is
 * currentGraph (the chosen view), currentGraphMode (the granularity reached by zooming),
 * fromWhichGraph (the previous granularity) and isGraphReset, and callers must set these before
 * calling fillData because setXAxisLabels and setZoomData read them to place the visible window.
 * Bus events, received between onResume and onPause, refill the chart or show a transfer dialog
 * while a device is connected.
 */
package com.cydezo.healthcoach.overview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressureLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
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
import org.achartengine.chart.PointStyle;
import org.achartengine.model.AnnotationSeries;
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

public class BloodPressureChartLandscape extends BaseActivityLandscape
{
    /**
     * Errors are written twice, once to Android's Log under TAG and once through this SLF4J
     * logger.
     */
    private final Logger log = LoggerFactory.getLogger(BloodPressureChartLandscape.class);
    private static final String TAG = BloodPressureChartLandscape.class.getSimpleName();

    /**
     * View names stored in currentGraph, compared with equals and passed unchanged to
     * getBlutDruckChartLandscapeGraphData, so the helper receives exactly this text; MONTH is
     * upper case while the others are not.
     */
    private final String WEEK = "Week", DAY = "Day", MONTH = "MONTH", YEAR = "Year";

    /**
     * Granularity codes held in currentGraphMode and fromWhichGraph. GRAPHNONE means zooming has
     * not chosen a granularity yet, and GRAPHDAYDURATION is the level below GRAPHDAY, where points
     * sit at a time of day. The codes are switched on in zoomApplied and sent to the data helper,
     * so they must stay distinct.
     */
    private final int GRAPHWEEK = 1, GRAPHDAY = 0, GRAPHMONTH = 2, GRAPHYEAR = 3, GRAPHNONE = -1, GRAPHDAYDURATION = 4;
    /**
     * Granularity that was active before the last zoom-driven switch. setZoomData uses it to
     * choose the width of the new window; for example GRAPHDAY reached from GRAPHWEEK opens a
     * 30-day window, and reached from GRAPHDAYDURATION a 2-day one.
     */
    private int fromWhichGraph = GRAPHDAY;

    /**
     * changeTextColor recolours only the four view buttons; previous, next and today keep their
     * colours.
     */
    private Button button_day = null, button_week = null, button_month = null, button_year = null, button_previous = null, button_next = null, button_today = null;
    private TextView label_date_range = null;
    private LinearLayout graphLayout = null;

    /**
     * One dataset and one renderer serve all series. initChart creates both once, and later fills
     * clear and refill the series in place instead of building new objects.
     */
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;

    /**
     * Created in onCreate only after loadChart has built mDataset and mRenderer, so any code run
     * before that point must not use it.
     */
    private GraphicalView mChart = null;

    private TimeSeries mDiastolicSeries = null;
    private XYSeriesRenderer mDiastolicRenderer = null;

    private TimeSeries mSystolicSeries = null;
    private XYSeriesRenderer mSystolicRenderer = null;

    private TimeSeries mPulseSeries = null;
    private XYSeriesRenderer mPulseRenderer = null;

    /**
     * Filled alongside the value series with the result of getBloodPressureWhoGrade at each
     * plotted date, and drawn because setRenderingStyle turns annotations on.
     */
    private AnnotationSeries mAnnotationSeries = null;

    /**
     * X positions, in milliseconds since the epoch, of the renderer's text labels, sorted
     * ascending after each fill that returned data. Index 0 and the last index bound the pan and
     * zoom limits. The array stays null until the first fill that returns data.
     */
    private Double[] dateLabels;
    /**
     * The view the user picked. onUpdateGraph may switch it to WEEK.
     */
    private String currentGraph = WEEK;
    /**
     * Starts as GRAPHNONE, so the first fill uses the view's default layout. Zooming, or choosing
     * the year view, sets a concrete granularity.
     */
    private int currentGraphMode = GRAPHNONE;

    /**
     * Screen width divided by 320. Line widths, point sizes, text sizes and margins are scaled by
     * it.
     */
    private float multiplicationFactor = 0;

    /**
     * Rows from the last load. Each fillData replaces them rather than merging, and their count
     * decides whether code that reads dateLabels may run.
     */
    private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();
    private BlutDruckDataHelper blutDruckDataHelper = null;

    /// boolean to set the range of X axis.
    private boolean isGraphReset = true;

    /// boolean to avoid range setting in notification.
    private boolean isNotificationReceived = false;

    /**
     * Read from the launching intent. When false, the pulse series and its renderer are never
     * attached to the chart, although mPulseSeries is still filled with data.
     */
    private boolean isPulseEnabled = false;

    /**
     * Created on the first device connection and reused for later ones.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Sets up a full-screen window, reads the pulse option, builds and styles the chart, and
        // wires every button and chart listener before adding the chart view to the layout.
        super.onCreate(savedInstanceState);
        // The title bar is removed before setContentView, because Android requires window features
        // to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_bloodpressure_chart_landscape);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the sensor pick the orientation. The device-connect handler locks the screen to
        // landscape during a transfer, and the disconnect handler restores this value.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        Intent intent = getIntent();
        if (intent != null)
        {
            // Must be read before loadChart, because initChart decides from this flag whether
            // pulse joins the dataset.
            isPulseEnabled = intent.getBooleanExtra("isPulseEnabled", false);
        }

        graphLayout = (LinearLayout) findViewById(R.id.chartLayout);
        label_date_range = (TextView) findViewById(R.id.label_date_range);

        // Computed before loadChart because initChart and setRenderingStyle scale sizes by it. For
        // example, a display 1280 pixels wide gives 4.0, so lines are 8 pixels wide and label text
        // is 32.
        multiplicationFactor = getMultiplicationFactor();
        blutDruckDataHelper = new BlutDruckDataHelper(getApplicationContext());
        // Applies the stored language before updateView, called in onResume, sets the button
        // texts.
        Utilities.setLocale(Constants.LANGUAGE, this);

        button_day = (Button) findViewById(R.id.button_day);
        button_week = (Button) findViewById(R.id.button_week);
        button_month = (Button) findViewById(R.id.button_month);
        button_year = (Button) findViewById(R.id.button_year);
        button_previous = (Button) findViewById(R.id.button_previous);
        button_next = (Button) findViewById(R.id.button_next);
        button_today = (Button) findViewById(R.id.button_today);

        button_day.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                changeTextColor(v);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the UI thread. isGraphReset makes setXAxisLabels centre the
                        // view on today, and GRAPHNONE clears any mode left over from zooming.
                        // The repaint and the range label are posted as a separate step.
                        isGraphReset = true;
                        currentGraph = DAY;
                        currentGraphMode = GRAPHNONE;
                        fillData(currentGraph);

                        // Skipped when the load returned nothing, because dateLabels may then be
                        // null or may still hold the labels of the previous view. The pan limits
                        // leave 12 hours (43200000 ms) of room beyond the first and last labels.
                        if (graphDatas.size() > 0)
                        {
                            mRenderer.setPanLimits(new double[] { dateLabels[0].longValue() - 43200000.0, dateLabels[dateLabels.length - 1].longValue() + 43200000.0,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });

            }
        });

        button_week.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                changeTextColor(v);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Same steps as the day button, with WEEK as the view. The pan margins
                        // stay at 12 hours.
                        isGraphReset = true;
                        currentGraph = WEEK;
                        currentGraphMode = GRAPHNONE;
                        fillData(currentGraph);

                        if (graphDatas.size() > 0)
                        {
                            mRenderer.setPanLimits(new double[] { dateLabels[0].longValue() - 43200000.0, dateLabels[dateLabels.length - 1].longValue() + 43200000.0,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });

            }
        });

        button_month.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                changeTextColor(v);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Same steps as the day button, with MONTH as the view and 12-hour pan
                        // margins.
                        isGraphReset = true;
                        currentGraph = MONTH;
                        currentGraphMode = GRAPHNONE;
                        fillData(currentGraph);

                        if (graphDatas.size() > 0)
                        {
                            mRenderer.setPanLimits(new double[] { dateLabels[0].longValue() - 43200000.0, dateLabels[dateLabels.length - 1].longValue() + 43200000.0,
                                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });

            }
        });

        button_year.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                changeTextColor(v);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isGraphReset = true;
                        currentGraph = YEAR;
                        // The year view starts at month granularity rather than GRAPHNONE, as the
                        // today button and zoomApplied also do for YEAR. setXAxisLabels treats the
                        // two alike for YEAR and plots one point per month.
                        currentGraphMode = GRAPHMONTH;
                        fillData(currentGraph);

                        if (graphDatas.size() > 0)
                        {
                            // The margins here are 1339200000 ms, 15.5 days, which is half of the
                            // 31-day spacing that month labels use.
                            mRenderer.setPanLimits(new double[] { dateLabels[0].longValue() - 1339200000.0, dateLabels[dateLabels.length - 1].longValue()
                                    + 1339200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });

            }
        });

        button_next.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Ignored until some fill has produced labels. If the latest load was empty, the
                // chart is only repainted and the range text refreshed.
                if (dateLabels != null)
                {

                    if (graphDatas.size() > 0)
                    {
                        // The zoom limits are recomputed from dateLabels before paging, with a
                        // margin of half the current step: 186 days for year, 15.5 days for month,
                        // 3.5 days for week and 12 hours for day levels. The upper limit caps the
                        // new window below.
                        if (currentGraphMode == GRAPHYEAR)
                        {
                            mRenderer.setZoomLimits(new double[] { dateLabels[0] - 16070400000.0, dateLabels[dateLabels.length - 1]
                                    + 16070400000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        else if (currentGraphMode == GRAPHMONTH)
                        {
                            mRenderer.setZoomLimits(new double[] { dateLabels[0] - 1339200000.0, dateLabels[dateLabels.length - 1]
                                    + 1339200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        else if (currentGraphMode == GRAPHWEEK)
                        {
                            mRenderer.setZoomLimits(new double[] { dateLabels[0] - 302400000.0, dateLabels[dateLabels.length - 1]
                                    + 302400000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        else if ((currentGraphMode == GRAPHDAY) || (currentGraphMode == GRAPHDAYDURATION))
                        {
                            mRenderer.setZoomLimits(new double[] { dateLabels[0] - 43200000.0, dateLabels[dateLabels.length - 1]
                                    + 43200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        else
                        {
                            mRenderer.setZoomLimits(new double[] { dateLabels[0] - 43200000.0, dateLabels[dateLabels.length - 1]
                                    + 43200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }

                        double currentXMin = mRenderer.getXAxisMin();
                        double currentXMax = mRenderer.getXAxisMax();

                        Date currentXMinDate = new Date((long) currentXMin);
                        Calendar xMinCalendar = Calendar.getInstance();
                        xMinCalendar.setTime(currentXMinDate);
                        // Hour 0 with PM means 12:00 noon. The left edge is snapped to noon of its
                        // day, with minutes, seconds and milliseconds cleared, so each step starts
                        // from the same time of day.
                        xMinCalendar.set(Calendar.HOUR, 0);
                        xMinCalendar.set(Calendar.AM_PM, Calendar.PM);
                        xMinCalendar.clear(Calendar.MINUTE);
                        xMinCalendar.clear(Calendar.SECOND);
                        xMinCalendar.clear(Calendar.MILLISECOND);

                        currentXMinDate = xMinCalendar.getTime();

                        double nextXMin = 0, nextXMax = 0;
                        // Counts the labels inside the current window. The page step is this count
                        // times the step of the granularity, so one press moves about one
                        // screenful.
                        int visibleDates = GraphUtilities.getVisiblePointsCount(dateLabels, currentXMin, currentXMax);

                        // Example in week mode with 5 visible labels and a left edge at Monday
                        // 09:00: the edge becomes Monday noon, the new minimum is 35 days later,
                        // and the maximum is 35 days after that. With 0 visible labels, both
                        // bounds equal the snapped edge.
                        if (currentGraphMode == GRAPHYEAR)
                        {
                            nextXMin = currentXMinDate.getTime() + (visibleDates * 32140800000L);
                            nextXMax = nextXMin + (visibleDates * 32140800000L);
                        }
                        else if (currentGraphMode == GRAPHMONTH)
                        {
                            nextXMin = currentXMinDate.getTime() + (visibleDates * 2678400000L);
                            nextXMax = nextXMin + (visibleDates * 2678400000L);
                        }
                        else if (currentGraphMode == GRAPHWEEK)
                        {
                            nextXMin = currentXMinDate.getTime() + (visibleDates * 604800000L);
                            nextXMax = nextXMin + (visibleDates * 604800000L);
                        }
                        else if ((currentGraphMode == GRAPHDAY) || (currentGraphMode == GRAPHDAYDURATION))
                        {
                            nextXMin = currentXMinDate.getTime() + (visibleDates * 86400000L);
                            nextXMax = nextXMin + (visibleDates * 86400000L);
                        }
                        else
                        {
                            nextXMin = currentXMinDate.getTime() + (visibleDates * 86400000L);
                            nextXMax = nextXMin + (visibleDates * 86400000L);
                        }

                        // A window that would end past the upper zoom limit slides back until its
                        // right edge sits on the limit, and its width stays the same. For example,
                        // a limit of 100 turns a proposed window of 80 to 120 into 60 to 100.
                        double maxLimit = mRenderer.getZoomLimits()[1];
                        if (nextXMax > maxLimit)
                        {
                            // Keep same range and shift to side
                            nextXMin -= nextXMax - maxLimit;
                            nextXMax = maxLimit;
                        }

                        mRenderer.setXAxisMax(nextXMax);
                        mRenderer.setXAxisMin(nextXMin);
                    }
                    // Runs even when the latest load was empty, so the range text may describe
                    // labels from an earlier view.
                    mChart.repaint();

                    setRanges();

                }
            }
        });

        button_previous.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (dateLabels != null)
                {
                    if (graphDatas.size() > 0)
                    {
                        // Same zoom-limit refresh as the next button, using the same half-step
                        // margins for each granularity.
                        if (currentGraphMode == GRAPHYEAR)
                        {
                            mRenderer.setZoomLimits(new double[] { dateLabels[0] - 16070400000.0, dateLabels[dateLabels.length - 1]
                                    + 16070400000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        else if (currentGraphMode == GRAPHMONTH)
                        {
                            mRenderer.setZoomLimits(new double[] { dateLabels[0] - 1339200000.0, dateLabels[dateLabels.length - 1]
                                    + 1339200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        else if (currentGraphMode == GRAPHWEEK)
                        {
                            mRenderer.setZoomLimits(new double[] { dateLabels[0] - 302400000.0, dateLabels[dateLabels.length - 1]
                                    + 302400000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        else if ((currentGraphMode == GRAPHDAY) || (currentGraphMode == GRAPHDAYDURATION))
                        {
                            mRenderer.setZoomLimits(new double[] { dateLabels[0] - 43200000.0, dateLabels[dateLabels.length - 1]
                                    + 43200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }
                        else
                        {
                            mRenderer.setZoomLimits(new double[] { dateLabels[0] - 43200000.0, dateLabels[dateLabels.length - 1]
                                    + 43200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                        }

                        double currentXMin = mRenderer.getXAxisMin();
                        double currentXMax = mRenderer.getXAxisMax();

                        // Same noon snap as the next button. Here the step is subtracted, so the
                        // window moves back by the number of labels now visible.
                        Date currentXMinDate = new Date((long) currentXMin);
                        Calendar xMinCalendar = Calendar.getInstance();
                        xMinCalendar.setTime(currentXMinDate);
                        xMinCalendar.set(Calendar.HOUR, 0);
                        xMinCalendar.set(Calendar.AM_PM, Calendar.PM);
                        xMinCalendar.clear(Calendar.MINUTE);
                        xMinCalendar.clear(Calendar.SECOND);
                        xMinCalendar.clear(Calendar.MILLISECOND);

                        currentXMinDate = xMinCalendar.getTime();

                        double nextXMin = 0, nextXMax = 0;
                        int visibleDates = GraphUtilities.getVisiblePointsCount(dateLabels, currentXMin, currentXMax);

                        if (currentGraphMode == GRAPHYEAR)
                        {
                            nextXMin = currentXMinDate.getTime() - (visibleDates * 32140800000L);
                            nextXMax = nextXMin + (visibleDates * 32140800000L);
                        }
                        else if (currentGraphMode == GRAPHMONTH)
                        {
                            nextXMin = currentXMinDate.getTime() - (visibleDates * 2678400000L);
                            nextXMax = nextXMin + (visibleDates * 2678400000L);
                        }
                        else if (currentGraphMode == GRAPHWEEK)
                        {
                            nextXMin = currentXMinDate.getTime() - (visibleDates * 604800000L);
                            nextXMax = nextXMin + (visibleDates * 604800000L);
                        }
                        else if ((currentGraphMode == GRAPHDAY) || (currentGraphMode == GRAPHDAYDURATION))
                        {
                            nextXMin = currentXMinDate.getTime() - (visibleDates * 86400000L);
                            nextXMax = nextXMin + (visibleDates * 86400000L);
                        }
                        else
                        {
                            nextXMin = currentXMinDate.getTime() - (visibleDates * 86400000L);
                            nextXMax = nextXMin + (visibleDates * 86400000L);
                        }

                        // Mirror image of the next button: a window that would begin before the
                        // lower zoom limit slides forward to start on that limit, and its width
                        // stays the same.
                        double minLimit = mRenderer.getZoomLimits()[0];
                        if (nextXMin < minLimit)
                        {
                            // Keep same range and shift to side
                            nextXMax += minLimit - nextXMin;
                            nextXMin = minLimit;
                        }

                        mRenderer.setXAxisMax(nextXMax);
                        mRenderer.setXAxisMin(nextXMin);
                    }
                    mChart.repaint();
                    setRanges();
                }
            }
        });
        button_today.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Returns to the current view's default range around today and throws away any
                // mode reached by zooming. Unlike the view buttons, this fill does not update pan
                // limits.
                isGraphReset = true;

                // YEAR restarts at month granularity, as the year button does. The other views
                // return to GRAPHNONE, so setXAxisLabels uses their default window around today.
                if (currentGraph.equals(YEAR))
                {
                    currentGraphMode = GRAPHMONTH;
                }
                else
                {
                    currentGraphMode = GRAPHNONE;
                }

                fillData(currentGraph);
                mChart.repaint();
                setRanges();
            }
        });

        // loadChart creates mDataset and mRenderer, which ChartFactory needs on the next line, so
        // this order must stay.
        loadChart();

        mChart = ChartFactory.getLineChartView(this, mDataset, mRenderer);
        // The chart view is drawn through a software layer.
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.overview_background);
        // Each pan step refreshes the date-range text below the chart. Nothing extra happens when
        // a pan ends.
        mChart.addPanListener(new PanListener()
        {
            @Override
            public void panApplied()
            {
                setRanges();
            }

            @Override
            public void panFinished()
            {

            }
        });

        // Applies to both button and pinch zoom, so both flags are true. After each zoom the mode
        // may change and the data is reloaded at the new granularity.
        mChart.addZoomListener(new ZoomListener()
        {
            @Override
            public void zoomApplied(ZoomEvent e)
            {

                // The first zoom picks a starting granularity: month for the year view, day for
                // every other view.
                if (currentGraphMode == GRAPHNONE)
                {
                    if (currentGraph.equals(YEAR))
                    {
                        currentGraphMode = GRAPHMONTH;
                    }
                    else
                    {
                        currentGraphMode = GRAPHDAY;
                    }
                }

                double currentXMin = mRenderer.getXAxisMin();
                double currentXMax = mRenderer.getXAxisMax();

                // Stays 0 when no labels exist. In GRAPHDAY, 0 counts as fewer than 1 and triggers
                // the move to GRAPHDAYDURATION.
                int visibleDates = 0;
                if (dateLabels != null && dateLabels.length > 0)
                {
                    visibleDates = GraphUtilities.getVisiblePointsCount(dateLabels, currentXMin, currentXMax);
                }

                // The zoom limits use the same half-step margins as paging. They are set before
                // the thresholds below are checked.
                if (graphDatas.size() > 0)
                {
                    if (currentGraphMode == GRAPHYEAR)
                    {
                        mRenderer.setZoomLimits(new double[] { dateLabels[0] - 16070400000.0, dateLabels[dateLabels.length - 1]
                                + 16070400000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                    }
                    else if (currentGraphMode == GRAPHMONTH)
                    {
                        mRenderer.setZoomLimits(new double[] { dateLabels[0] - 1339200000.0, dateLabels[dateLabels.length - 1]
                                + 1339200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                    }
                    else if (currentGraphMode == GRAPHWEEK)
                    {
                        mRenderer.setZoomLimits(new double[] { dateLabels[0] - 302400000.0, dateLabels[dateLabels.length - 1]
                                + 302400000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                    }
                    else if ((currentGraphMode == GRAPHDAY) || (currentGraphMode == GRAPHDAYDURATION))
                    {
                        mRenderer.setZoomLimits(new double[] { dateLabels[0] - 43200000.0, dateLabels[dateLabels.length - 1]
                                + 43200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                    }
                    else
                    {
                        mRenderer.setZoomLimits(new double[] { dateLabels[0], dateLabels[dateLabels.length - 1], mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                    }
                }

                // Thresholds on the visible label count. Day moves to week above 40 labels and to
                // time of day below 1. Week moves to day below 4 and to month above 17. Month
                // moves to week below 3 and to year above 34. Year moves to month below 2, and
                // time of day returns to day above 2. Each switch records the old level in
                // fromWhichGraph, reloads the data, widens the pan limits by half the new step,
                // and repaints.
                switch (currentGraphMode)
                {
                    case GRAPHDAY:
                        // Example: zooming out in day mode until 41 labels show switches to weeks.
                        // setZoomData then opens a 42-day window, starting at the beginning of a
                        // week.
                        if (visibleDates > 40)
                        {
                            currentGraphMode = GRAPHWEEK;
                            fromWhichGraph = GRAPHDAY;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0)
                            {
                                mRenderer.setPanLimits(new double[] { dateLabels[0] - 302400000.0,
                                        dateLabels[dateLabels.length - 1] + 302400000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                                mChart.repaint();
                            }
                        }
                        else if (visibleDates < 1)
                        {
                            currentGraphMode = GRAPHDAYDURATION;
                            fromWhichGraph = GRAPHDAY;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0)
                            {
                                mRenderer.setPanLimits(new double[] { dateLabels[0] - 43200000.0,
                                        dateLabels[dateLabels.length - 1] + 43200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                                mChart.repaint();
                            }
                        }
                        break;
                    case GRAPHWEEK:
                        if (visibleDates < 4)
                        {
                            currentGraphMode = GRAPHDAY;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0)
                            {
                                mRenderer.setPanLimits(new double[] { dateLabels[0] - 43200000.0,
                                        dateLabels[dateLabels.length - 1] + 43200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                                mChart.repaint();
                            }
                        }
                        else if (visibleDates > 17)
                        {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0)
                            {
                                mRenderer.setPanLimits(new double[] { dateLabels[0] - 1339200000.0,
                                        dateLabels[dateLabels.length - 1] + 1339200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                                mChart.repaint();
                            }
                        }
                        break;
                    case GRAPHMONTH:
                        if (visibleDates < 3)
                        {
                            currentGraphMode = GRAPHWEEK;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0)
                            {
                                mRenderer.setPanLimits(new double[] { dateLabels[0] - 302400000.0,
                                        dateLabels[dateLabels.length - 1] + 302400000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                                mChart.repaint();
                            }
                        }
                        else if (visibleDates > 34)
                        {
                            currentGraphMode = GRAPHYEAR;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0)
                            {
                                mRenderer.setPanLimits(new double[] { dateLabels[0] - 16070400000.0,
                                        dateLabels[dateLabels.length - 1] + 16070400000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                                mChart.repaint();
                            }
                        }
                        break;
                    case GRAPHYEAR:
                        if (visibleDates < 2)
                        {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHYEAR;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0)
                            {
                                mRenderer.setPanLimits(new double[] { dateLabels[0] - 1339200000.0,
                                        dateLabels[dateLabels.length - 1] + 1339200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                                mChart.repaint();
                            }
                        }
                        break;
                    case GRAPHDAYDURATION:
                        // Time of day can only return to day. No level lies below it.
                        if (visibleDates > 2)
                        {
                            currentGraphMode = GRAPHDAY;
                            fromWhichGraph = GRAPHDAYDURATION;

                            fillData(currentGraph);

                            if (graphDatas.size() > 0)
                            {
                                mRenderer.setPanLimits(new double[] { dateLabels[0] - 43200000.0,
                                        dateLabels[dateLabels.length - 1] + 43200000.0, mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });

                                mChart.repaint();
                            }

                        }
                        break;

                }

                // After any switch the x labels are rebuilt for the visible count, and the range
                // text is refreshed. Both are skipped before the first load.
                if (dateLabels != null)
                {
                    checkVisibleCount();
                    setRanges();
                }

            }

            @Override
            public void zoomReset()
            {

            }
        }, true, true);
        // Radius around plotted points within which a touch selects them.
        mRenderer.setSelectableBuffer(20);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The chart fills the chartLayout container from the layout file.
        graphLayout.addView(mChart, layoutParams);

        // Shows the range text for the initial week view.
        setRanges();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplies the button texts, then registers on the BLE notification bus. The @Subscribe
        // methods below receive events until onPause unregisters this activity.
        updateView();
        BleApi.getNotificationInstance().register(this);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume. While paused, this activity gets no bus events.
        BleApi.getNotificationInstance().unregister(this);
    }

    @Subscribe
    public void onUpdateLandscapeGraph(UpdateOtherScreenEvent event)
    {
        // Bus events arrive on the thread that posted them, so the view work is posted to the main
        // thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateView();
            }
        });
    }

    @Subscribe
    public void onUpdateGraph(UpdateBloodPressureLandscapeGraphEvent event)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Clears the shared flag that marks this chart as needing an update.
                // isNotificationReceived is then set for the fill, so setXAxisLabels and
                // setZoomData rebuild the labels without moving the window the user is looking at.
                Constants.isBPLandscapeGraphNeedToUpdate = false;
                isNotificationReceived = true;
                // If zooming has not chosen a granularity, the chart falls back to the week view
                // with its default labels, even when another view was selected.
                if (currentGraphMode == GRAPHNONE)
                {
                    currentGraph = WEEK;
                    isGraphReset = true;
                }
                fillData(currentGraph);

                if (graphDatas.size() > 0)
                {
                    // The pan limits run from one day (86400000 ms) before the first label to the
                    // current right edge, as in loadChart.
                    mRenderer.setPanLimits(new double[] { dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
                }
                mChart.repaint();
                // Cleared once the refill is done, so later button presses and zooms can move the
                // window again.
                isNotificationReceived = false;
            }
        });
    }

    public void updateView()
    {
        // The null checks allow calls before onCreate has looked up the buttons. The texts come
        // from resources, so they follow the locale that was last applied.
        if (button_day != null)
        {
            button_day.setText(R.string.GlucoseGraph_Sgmt_Day);
        }
        if (button_week != null)
        {
            button_week.setText(R.string.GlucoseGraph_Sgmt_Week);
        }
        if (button_month != null)
        {
            button_month.setText(R.string.GlucoseGraph_Sgmt_Month);
        }
        if (button_year != null)
        {
            button_year.setText(R.string.GlucoseGraph_Sgmt_Year);
        }
        if (button_today != null)
        {
            button_today.setText(R.string.GlucoseGraph_Btn_Today);
        }

    }

    /**
     * load chart data
     */
    public void loadChart()
    {
        // Order matters: the series and renderers must exist before styling and filling. The first
        // fill uses the week view with GRAPHNONE and isGraphReset still true, so the window opens
        // on the current week.
        initChart();
        setRenderingStyle();
        fillData(WEEK);
        if (graphDatas.size() > 0)
        {
            // The pan limits run from one day before the first label to the right edge that
            // setXAxisLabels has just set.
            mRenderer.setPanLimits(new double[] { dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax() });
        }
        // Marks week as the selected button, matching the view that was just filled.
        changeTextColor(button_week);
    }

    /**
     * Initilize the chart.
     *
     */
    public void initChart()
    {
        // The annotation series goes into the dataset first, then diastolic, systolic and, if
        // enabled, pulse. The renderers are added in the order diastolic, systolic, pulse.
        mDataset = new XYMultipleSeriesDataset();
        mDiastolicSeries = new TimeSeries("Diastolic");
        mSystolicSeries = new TimeSeries("Systolic");
        mPulseSeries = new TimeSeries("Pulse");
        // creating an AnnotationSeries object in order to set annotation
        mAnnotationSeries = new AnnotationSeries();
        mDataset.addSeries(mAnnotationSeries);
        mDataset.addSeries(mDiastolicSeries);
        mDataset.addSeries(mSystolicSeries);
        if (isPulseEnabled)
        {
            mDataset.addSeries(mPulseSeries);
        }
        mRenderer = new XYMultipleSeriesRenderer();
        mDiastolicRenderer = new XYSeriesRenderer();
        mDiastolicRenderer.setPointStyle(PointStyle.CIRCLE);
        mDiastolicRenderer.setFillPoints(true);
        // Line width grows with screen width: 2 pixels for every 320 pixels of width.
        mDiastolicRenderer.setLineWidth(2 * multiplicationFactor);
        mDiastolicRenderer.setColor(getResources().getColor(R.color.graph_diastolic_gray));
        mRenderer.addSeriesRenderer(mDiastolicRenderer);

        mSystolicRenderer = new XYSeriesRenderer();
        mSystolicRenderer.setPointStyle(PointStyle.CIRCLE);
        mSystolicRenderer.setFillPoints(true);
        mSystolicRenderer.setLineWidth(2 * multiplicationFactor);
        mSystolicRenderer.setColor(getResources().getColor(R.color.graph_systolic_blue));
        mRenderer.addSeriesRenderer(mSystolicRenderer);

        // The pulse renderer is always built, but it is attached only when pulse is enabled,
        // matching the pulse series.
        mPulseRenderer = new XYSeriesRenderer();
        mPulseRenderer.setPointStyle(PointStyle.CIRCLE);
        mPulseRenderer.setFillPoints(true);
        mPulseRenderer.setLineWidth(2 * multiplicationFactor);
        mPulseRenderer.setColor(getResources().getColor(R.color.ilink_black));

        if (isPulseEnabled)
        {
            mRenderer.addSeriesRenderer(mPulseRenderer);
        }

    }

    /***
     * Set the rendering style
     */
    public void setRenderingStyle()
    {
        mRenderer.setBackgroundColor(getResources().getColor(R.color.graph_background));
        mRenderer.setMarginsColor(getResources().getColor(R.color.graph_margin));
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));

        mRenderer.setShowCustomTextGridY(true);// enable custom Y labels

        mRenderer.setAntialiasing(true);

        // Pan and zoom work only along x. The y range is set by setYAxisLabels.
        mRenderer.setPanEnabled(true, false);
        mRenderer.setZoomEnabled(true, false);
        mRenderer.setZoomButtonsVisible(false);

        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));

        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));

        // X labels are right-aligned to their positions and drawn at minus 45 degrees.
        mRenderer.setXLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setXLabelsAngle(-45);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

        mRenderer.setPointSize(3 * multiplicationFactor);
        mRenderer.setAnnotationPointSize(2 * multiplicationFactor);

        mRenderer.setInScroll(true);

        mRenderer.setShowLegend(false);

        mRenderer.setLabelsTextSize(8 * multiplicationFactor);
        mRenderer.setLabelsTextSize(8 * multiplicationFactor);
        mRenderer.setChartTitleTextSize(8 * multiplicationFactor);

        // Margins are given in the order top, left, bottom, right. At a factor of 4 they are 20,
        // 100, 100 and 40 pixels.
        mRenderer.setMargins(new int[] { (int) (5 * multiplicationFactor), (int) (25 * multiplicationFactor), (int) (25 * multiplicationFactor), (int) (10 * multiplicationFactor) });
        mRenderer.setShowTickMarks(false);// to hide small tickmarks below the labels
        mRenderer.setShowAnnotations(true);// show annotations
        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);

        mRenderer.setMultiplicationFactor(multiplicationFactor);

        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(10 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_lable_background));
    }

    /**
     * Fill the data to the graph.
     *
     * @param graphType
     */
    public void fillData(String graphType)
    {

        // The query depends on both the view string and currentGraphMode, so callers set the mode
        // first. An empty result leaves the series, labels and dateLabels from the previous fill
        // in place.
        graphDatas = blutDruckDataHelper.getBlutDruckChartLandscapeGraphData(graphType, currentGraphMode);
        if (graphDatas.size() > 0)
        {
            // clears the series first
            mDiastolicSeries.clear();
            mSystolicSeries.clear();
            mPulseSeries.clear();
            mAnnotationSeries.clear();

            // X labels come before Y labels, and both come before the label locations are read.
            // dateLabels is taken from the x text labels that setXAxisLabels has just added.
            setXAxisLabels(graphDatas, graphType);
            setYAxisLabels(graphDatas, graphType);

            dateLabels = mRenderer.getXTextLabelLocations();
            // Sorted because paging, zoom and pan code treat index 0 as the earliest label and the
            // last index as the latest.
            Arrays.sort(dateLabels);

        }

    }

    /**
     * Set xAxis labels.
     *
     * @param graphDatas
     * @param graphType
     */
    public void setXAxisLabels(ArrayList<GraphData> graphDatas, String graphType)
    {
        // Clears the old labels, plots every row into the series, works out the first and last
        // data dates, and then either sets the view's default window around today or lets
        // setZoomData place the window.
        mRenderer.clearXTextLabels();
        Date selectedDateFrom = null;
        Date selectedDateTo = null;
        // The loop walks from the last row to the first. currentItem counts the rows visited, so
        // selectedDateFrom is the date of the last row and selectedDateTo ends as the date of row
        // 0.
        int currentItem = 1, renderCount = graphDatas.size() - 1;
        for (int i = renderCount; i >= 0; i--)
        {
            GraphData graphData = graphDatas.get(i);
            Date plotDate = null;

            try
            {
                // DAY, WEEK and MONTH plot the same way, and only the granularity picks the x
                // position. Month rows sit on the first of their month, year rows at the year
                // start from getYearsStartEndDate, time-of-day rows at the date plus the time from
                // getDayDurationTime, and all other rows at their date.
                if (graphType.equals(DAY) || graphType.equals(WEEK) || graphType.equals(MONTH))
                {
                    if (currentGraphMode == GRAPHMONTH)
                    {
                        SimpleDateFormat sdfMonth = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
                        plotDate = sdfMonth.parse(graphData.getMonth() + "-" + graphData.getYear());
                        // At whole-day and coarser levels only rows with dayDuration 0 are
                        // plotted. Rows with a nonzero dayDuration are plotted only at
                        // GRAPHDAYDURATION.
                        if (graphData.getDayDuration() == 0)
                        {
                            mDiastolicSeries.add(plotDate, graphData.getDiastolic());
                            mSystolicSeries.add(plotDate, graphData.getSystolic());
                            mPulseSeries.add(plotDate, graphData.getPulse());

                            mAnnotationSeries.add(plotDate, blutDruckDataHelper.getBloodPressureWhoGrade(graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    }
                    else if (currentGraphMode == GRAPHYEAR)
                    {
                        List<Date> startEndDates = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                        plotDate = startEndDates.get(0);
                        if (graphData.getDayDuration() == 0)
                        {
                            mDiastolicSeries.add(plotDate, graphData.getDiastolic());
                            mSystolicSeries.add(plotDate, graphData.getSystolic());
                            mPulseSeries.add(plotDate, graphData.getPulse());

                            mAnnotationSeries.add(plotDate, blutDruckDataHelper.getBloodPressureWhoGrade(graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    }
                    else if (currentGraphMode == GRAPHDAYDURATION)
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String plotDateString = graphData.getDate() + " " + blutDruckDataHelper.getDayDurationTime(graphData.getDayDuration());
                        plotDate = sdf.parse(plotDateString);

                        if (graphData.getDayDuration() != 0)
                        {
                            mDiastolicSeries.add(plotDate, graphData.getDiastolic());
                            mSystolicSeries.add(plotDate, graphData.getSystolic());
                            mPulseSeries.add(plotDate, graphData.getPulse());

                            mAnnotationSeries.add(plotDate, blutDruckDataHelper.getBloodPressureWhoGrade(graphData.getSystolic(), graphData.getDiastolic()));
                        }

                        // After plotting, plotDate is reset to the row's plain date, so the range
                        // bounds below stay on whole days.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        plotDate = dateFormat.parse(graphData.getDate());

                    }
                    else
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        plotDate = sdf.parse(graphData.getDate());
                        if (graphData.getDayDuration() == 0)
                        {
                            mDiastolicSeries.add(plotDate, graphData.getDiastolic());
                            mSystolicSeries.add(plotDate, graphData.getSystolic());
                            mPulseSeries.add(plotDate, graphData.getPulse());

                            mAnnotationSeries.add(plotDate, blutDruckDataHelper.getBloodPressureWhoGrade(graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    }
                }

                else if (graphType.equals(YEAR))
                {
                    // For YEAR, GRAPHNONE plots the same way as GRAPHMONTH, one point per month
                    // and year.
                    if ((currentGraphMode == GRAPHMONTH) || (currentGraphMode == GRAPHNONE))
                    {
                        SimpleDateFormat sdfMonth = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
                        plotDate = sdfMonth.parse(graphData.getMonth() + "-" + graphData.getYear());
                        if (graphData.getDayDuration() == 0)
                        {
                            mDiastolicSeries.add(plotDate, graphData.getDiastolic());
                            mSystolicSeries.add(plotDate, graphData.getSystolic());
                            mPulseSeries.add(plotDate, graphData.getPulse());

                            mAnnotationSeries.add(plotDate, blutDruckDataHelper.getBloodPressureWhoGrade(graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    }
                    else if (currentGraphMode == GRAPHYEAR)
                    {
                        List<Date> startEndDates = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                        plotDate = startEndDates.get(0);
                        if (graphData.getDayDuration() == 0)
                        {
                            mDiastolicSeries.add(plotDate, graphData.getDiastolic());
                            mSystolicSeries.add(plotDate, graphData.getSystolic());
                            mPulseSeries.add(plotDate, graphData.getPulse());

                            mAnnotationSeries.add(plotDate, blutDruckDataHelper.getBloodPressureWhoGrade(graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    }
                    else if (currentGraphMode == GRAPHDAYDURATION)
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String plotDateString = graphData.getDate() + " " + blutDruckDataHelper.getDayDurationTime(graphData.getDayDuration());
                        plotDate = sdf.parse(plotDateString);

                        if (graphData.getDayDuration() != 0)
                        {
                            mDiastolicSeries.add(plotDate, graphData.getDiastolic());
                            mSystolicSeries.add(plotDate, graphData.getSystolic());
                            mPulseSeries.add(plotDate, graphData.getPulse());

                            mAnnotationSeries.add(plotDate, blutDruckDataHelper.getBloodPressureWhoGrade(graphData.getSystolic(), graphData.getDiastolic()));
                        }

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        plotDate = dateFormat.parse(graphData.getDate());
                    }
                    else
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        plotDate = sdf.parse(graphData.getDate());

                        if (graphData.getDayDuration() == 0)
                        {
                            mDiastolicSeries.add(plotDate, graphData.getDiastolic());
                            mSystolicSeries.add(plotDate, graphData.getSystolic());
                            mPulseSeries.add(plotDate, graphData.getPulse());

                            mAnnotationSeries.add(plotDate, blutDruckDataHelper.getBloodPressureWhoGrade(graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    }
                }

                // A row whose parsing throws is logged and skipped, but currentItem still
                // advances, so only the last row can set selectedDateFrom.
                if (currentItem == 1)
                {
                    selectedDateFrom = plotDate;
                }
                else
                {
                    selectedDateTo = plotDate;
                }

            }
            catch (Exception e)
            {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }
            currentItem++;

        }

        // With a single row, the range shrinks to that one date.
        if (renderCount == 0)
        {
            selectedDateTo = selectedDateFrom;
        }

        // label spacing in milliseconds: one day, week, month (31 days) or year (12 * 31 days)
        long diff = 86400000L;

        if (currentGraphMode == GRAPHMONTH)
        {
            diff = 2678400000L;
        }
        else if (currentGraphMode == GRAPHWEEK)
        {
            diff = 604800000L;
        }
        else if (currentGraphMode == GRAPHYEAR)
        {
            diff = 32140800000L;
        }

        // When isGraphReset is set, the view shows its default window around today and the flag is
        // cleared. Otherwise setZoomData places the window for the current granularity.
        if (currentGraph.equals(DAY))/*--- showing day... x labels ---*/
        {
            SimpleDateFormat formatToday = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            if (isGraphReset) /*--- slected day is shown on screen ---*/
            {
                isGraphReset = false;
                Date todaysDate = null;

                try
                {
                    // Formatting and then re-parsing with a date-only pattern gives midnight
                    // today. The window runs from 12 hours before that midnight to 12 hours after
                    // it.
                    todaysDate = formatToday.parse(formatToday.format(new Date()));
                }
                catch (ParseException e)
                {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                // A refill triggered by a notification keeps the user's window and only rebuilds
                // the labels. The other views check the same flag.
                if (!isNotificationReceived)
                {
                    mRenderer.setXAxisMin(todaysDate.getTime() - 43200000.0);
                    mRenderer.setXAxisMax(todaysDate.getTime() + 43200000.0);
                }

                // Labels run from the first data date up to today.
                List<Long> dates = GraphUtilities.generateDateLables(selectedDateFrom, todaysDate, 86400000L, diff);
                // Labels use Constants.DATE_FORMAT with a two-digit year.
                SimpleDateFormat sdfx = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

                for (Long datelabels : dates)
                {
                    mRenderer.addXTextLabel(datelabels, sdfx.format(new Date(datelabels)));
                }
            }
            else
            /*--- zoom is reset to all dates ---*/
            {
                setZoomData(selectedDateFrom, selectedDateTo, diff);
            }
        }

        else if (currentGraph.equals(WEEK))
        {
            SimpleDateFormat formatToday = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            if (isGraphReset) /*--- slected week is shown on screen ---*/
            {
                isGraphReset = false;
                Date currentXMinDate = null;
                Date currentXMaxDate = null;
                try
                {
                    // The bounds of this week come from getFirstDayOfTheWeek and
                    // getLastDayOfTheWeek, each cut to midnight by formatting and re-parsing. The
                    // calendar is reset to today before the second call. selectedDateFrom moves to
                    // the start of its own week, so the labels begin on a week boundary.
                    Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    Date today = new Date();
                    calendar.setTime(today);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.clear(Calendar.MINUTE);
                    calendar.clear(Calendar.SECOND);
                    calendar.clear(Calendar.MILLISECOND);
                    currentXMinDate = formatToday.parse(formatToday.format(GraphUtilities.getFirstDayOfTheWeek(calendar).getTime()));
                    calendar.setTime(today);
                    currentXMaxDate = formatToday.parse(formatToday.format(GraphUtilities.getLastDayOfTheWeek(calendar).getTime()));
                    calendar.setTime(selectedDateFrom);
                    selectedDateFrom = formatToday.parse(formatToday.format(GraphUtilities.getFirstDayOfTheWeek(calendar).getTime()));
                }
                catch (ParseException e)
                {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                if (!isNotificationReceived)
                {
                    // The window runs from 12 hours before the start of this week to 12 hours
                    // after its last day.
                    mRenderer.setXAxisMin(currentXMinDate.getTime() - 43200000.0);
                    mRenderer.setXAxisMax(currentXMaxDate.getTime() + 43200000.0);
                }
                List<Long> dates = GraphUtilities.generateDateLables(selectedDateFrom, currentXMaxDate, 604800000L, diff);
                SimpleDateFormat sdfx = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

                for (Long datelabels : dates)
                {
                    mRenderer.addXTextLabel(datelabels, sdfx.format(new Date(datelabels)));
                }
            }

            else
            /*--- zoom is reset to all dates ---*/
            {
                setZoomData(selectedDateFrom, selectedDateTo, diff);
            }
        }

        else if (currentGraph.equals(MONTH))
        {
            SimpleDateFormat formatToday = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            if (isGraphReset) /*--- slected month is shown on screen ---*/
            {
                isGraphReset = false;
                Date currentXMinDate = null;
                Date currentXMaxDate = null;
                try
                {
                    Calendar calendar = Calendar.getInstance();
                    Date today = new Date();

                    calendar.setTime(today);
                    // The length of the month is read before the day field changes. The window
                    // then covers day 1 through the last day of the current month.
                    int lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    currentXMinDate = formatToday.parse(formatToday.format(calendar.getTime()));

                    calendar.setTime(today);
                    calendar.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
                    currentXMaxDate = formatToday.parse(formatToday.format(calendar.getTime()));

                    calendar.setTime(selectedDateFrom);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    selectedDateFrom = formatToday.parse(formatToday.format(calendar.getTime()));
                }
                catch (ParseException e)
                {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                if (!isNotificationReceived)
                {
                    mRenderer.setXAxisMin(currentXMinDate.getTime() - 43200000.0);
                    mRenderer.setXAxisMax(currentXMaxDate.getTime() + 43200000.0);
                }
                List<Long> dates = GraphUtilities.generateDateLables(selectedDateFrom, currentXMaxDate, 2678400000L, diff);
                SimpleDateFormat sdfx = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
                int i = 0;

                for (Long datelabels : dates)
                {
                    // Every second label is blank. Blank labels still add positions, so
                    // dateLabels, paging and zoom counts include them.
                    if (i % 2 == 0)
                    {
                        mRenderer.addXTextLabel(datelabels, sdfx.format(new Date(datelabels)));
                    }
                    else
                    {
                        mRenderer.addXTextLabel(datelabels, "");
                    }
                    i++;
                }
            }
            else
            /*--- zoom is reset to all dates ---*/
            {
                setZoomData(selectedDateFrom, selectedDateTo, diff);
            }
        }

        else if (currentGraph.equals(YEAR))
        {
            // The year window starts at 1 January of this year minus 15.5 days. It ends at the
            // date built from month November and day 31 plus 15.5 days.
            if (isGraphReset)
            {
                isGraphReset = false;

                Date currentXMinDate, currentXMaxDate;

                Calendar calendar = Calendar.getInstance();
                Date date = new Date();

                // from date
                calendar.setTime(date);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                currentXMinDate = calendar.getTime();

                // To date
                calendar.setTime(date);
                calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                calendar.set(Calendar.DAY_OF_MONTH, 31);
                currentXMaxDate = calendar.getTime();

                // From date setting
                calendar.setTime(selectedDateFrom);
                // selectedDateFrom moves to 1 January of its year. Labels are 31 days apart and
                // show a short month with a two-digit year.
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                selectedDateFrom = calendar.getTime();

                if (!isNotificationReceived)
                {
                    mRenderer.setXAxisMin(currentXMinDate.getTime() - 1339200000.0);
                    mRenderer.setXAxisMax(currentXMaxDate.getTime() + 1339200000.0);
                }
                List<Long> dates = GraphUtilities.generateDateLables(selectedDateFrom, currentXMaxDate, 2678400000L, 2678400000L);
                SimpleDateFormat sdfx = new SimpleDateFormat("MMM-yy", Locale.getDefault());

                for (Long datelabels : dates)
                {
                    mRenderer.addXTextLabel(datelabels, sdfx.format(new Date(datelabels)));
                }
            }
            else
            {
                setZoomData(selectedDateFrom, selectedDateTo, diff);
            }
        }
        // No automatic x labels are drawn, only the text labels added above.
        mRenderer.setXLabels(0);
    }

    /**
     * Sets yAxis labels
     *
     * @param graphDatas
     * @param graphType
     */
    public void setYAxisLabels(ArrayList<GraphData> graphDatas, String graphType)
    {

        if (graphDatas.size() > 0)
        {
            // all values of systolic,diastolic,pulse
            List<Double> yAxisValues = new ArrayList<Double>();
            // Pulse values are included whether or not pulse is shown, so the y range always
            // covers them.
            for (GraphData graphData : graphDatas)
            {
                yAxisValues.add(Double.valueOf(graphData.getSystolic()));
                yAxisValues.add(Double.valueOf(graphData.getDiastolic()));
                yAxisValues.add(Double.valueOf(graphData.getPulse()));
            }
            double[] range = MathHelper.minmax(yAxisValues);

            // getYAxisMaxAndMinValues returns the label minimum, the label maximum and the label
            // interval, in that order.
            double[] yValues = GraphUtilities.getYAxisMaxAndMinValues((int) range[0], (int) range[1]);

            Double minYValue = yValues[0];
            Double maxYValue = yValues[1];
            Double yLabelInterval = yValues[2];

            // The axis spans the data with one interval of padding on each side and never goes
            // below 0. For example, values from 60 to 150 with an interval of 10 give an axis from
            // 50 to 160, and a lowest value of 5 gives a minimum of 0.
            mRenderer.setYAxisMin(((int) range[0] - yLabelInterval) < 0 ? 0 : (int) range[0] - yLabelInterval);

            mRenderer.setYAxisMax((int) range[1] + yLabelInterval);

            // Number of label steps, passed to MathHelper.getLabels. For example, labels from 40
            // to 180 with an interval of 20 give 7.
            int interval = (int) ((maxYValue - minYValue) / yLabelInterval);
            List<Double> yLabels = MathHelper.getLabels(minYValue, maxYValue, interval);

            // Eleven or more labels are thinned out by removeOddLabels.
            if (yLabels.size() >= 11)
            {
                yLabels = GraphUtilities.removeOddLabels(yLabels);
            }

            mRenderer.clearYTextLabels();
            for (Double value : yLabels)
            {
                // Labels are rounded to whole numbers and padded with two trailing spaces.
                mRenderer.addYTextLabel(value, (Math.round(value) + "  "));
            }
        }
        // Automatic y labels are turned off even when there was no data, so only the text labels
        // appear.
        mRenderer.setYLabels(0);
    }

    /**
     * Changes text color
     *
     * @param view
     *            textView
     */
    private void changeTextColor(View view)
    {
        // Buttons are compared by identity: the pressed one turns orange and the other three view
        // buttons turn black. Passing any other view turns all four black.
        ArrayList<View> buttonList = new ArrayList<View>();
        buttonList.add(button_day);
        buttonList.add(button_week);
        buttonList.add(button_month);
        buttonList.add(button_year);

        for (View button : buttonList)
        {
            if (button == view)
            {
                ((Button) button).setTextColor(getResources().getColor(R.color.ilink_orange));
            }
            else
            {
                ((Button) button).setTextColor(Color.BLACK);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Reapplies the language, sets Constants.IS_NEW_TASK and calls finish. finish closes the
        // activity only when the new orientation is portrait, so in landscape the activity stays
        // open.
        Utilities.setLocale(Constants.LANGUAGE, this);

        Constants.IS_NEW_TASK = true;

        finish();

    }

    @Override
    public void finish()
    {
        // The flag is set even when the activity stays open.
        Constants.IS_NEW_TASK = true;

        // Finishes only when the display is in portrait orientation. In landscape the call
        // leaves the activity running.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            super.finish();
        }
    }

    private float getMultiplicationFactor()
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Uses the width of the default display in pixels. For example, a width of 1920 gives a
        // factor of 6.0.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int width = displaymetrics.widthPixels;

        return (float) width / 320;
    }

    /**
     * *************************************************************************************************************< br>
     * Set duration for zooming <br>
     *
     * @param selectedDateFrom
     * @param selectedDateTo
     * @param diff
     **************************************************************************************************************/

    private void setZoomData(Date selectedDateFrom, Date selectedDateTo, long diff)
    {
        // Each branch builds a window for the current granularity from the data range and
        // fromWhichGraph. Unless a notification refill is running, it moves the renderer's x range
        // into that window, then adds labels for the range.
        if (currentGraphMode == GRAPHDAYDURATION)
        {
            // currentXMax is one day after the last data date, and currentMaxHalf is 12 hours
            // before currentXMax.
            Date currentXMax = new Date(selectedDateTo.getTime() + 86400000L);
            Date currentMaxHalf = new Date(currentXMax.getTime() - 43200000L);

            List<Long> dates = GraphUtilities.generateDateLables(selectedDateFrom, currentXMax, 86400000L, diff);

            if (!isNotificationReceived)
            {
                // If the left edge is already past the end of the data, the window jumps to the
                // last day, from 24 hours before currentXMax to 12 hours after it. If that window
                // starts before the first label, it starts 12 hours before the first label
                // instead.
                if (mRenderer.getXAxisMin() > currentXMax.getTime())
                {
                    mRenderer.setXAxisMin(currentMaxHalf.getTime() - 43200000.0);
                    mRenderer.setXAxisMax(currentXMax.getTime() + 43200000.0);

                    if (mRenderer.getXAxisMin() < dates.get(0))
                    {
                        mRenderer.setXAxisMin(dates.get(0) - 43200000.0);
                        mRenderer.setXAxisMax(currentXMax.getTime() + 43200000.0);
                    }
                }
                else
                {
                    // Otherwise the left edge moves 12 hours earlier, but no earlier than 12 hours
                    // before the first label. The window becomes one day wide, and its right edge
                    // is capped at 12 hours past the last label. For example, a left edge at noon
                    // on the 5th gives midnight of the 5th to midnight of the 6th.
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 43200000.0);

                    if (mRenderer.getXAxisMin() < dates.get(0))
                    {
                        mRenderer.setXAxisMin(dates.get(0) - 43200000.0);
                    }
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 43200000.0 + 43200000.0);

                    if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1))
                    {
                        mRenderer.setXAxisMax(dates.get(dates.size() - 1) + 43200000.0);
                    }
                }
            }
            SimpleDateFormat sdfx = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for (Long datelabels : dates)
            {
                mRenderer.addXTextLabel(datelabels, sdfx.format(new Date(datelabels)));
            }
        }
        else if (currentGraphMode == GRAPHDAY)
        {

            // currentXMax is one day past the last data date. The window is 30 days wide when
            // zooming in from weeks and 2 days wide when zooming out from time of day.
            Date currentXMin = null;
            Date currentXMax = new Date(selectedDateTo.getTime() + 86400000L);

            if (fromWhichGraph == GRAPHWEEK)
            {
                currentXMin = new Date(currentXMax.getTime() - 2592000000L);
            }
            else if (fromWhichGraph == GRAPHDAYDURATION)
            {
                currentXMin = new Date(currentXMax.getTime() - 172800000L);
            }
            List<Long> dates = GraphUtilities.generateDateLables(selectedDateFrom, currentXMax, 86400000L, diff);

            // With any other fromWhichGraph, only labels are added and the x range stays where the
            // zoom left it.
            if (!isNotificationReceived)
            {

                if (fromWhichGraph == GRAPHWEEK)
                {
                    // Past the end of the data, the window jumps to the last 30 days. If that
                    // starts before the first label, it starts 12 hours before the first label; if
                    // it ends after the last label, its left edge moves to 12 hours before the
                    // last label.
                    if (mRenderer.getXAxisMin() > currentXMax.getTime())
                    {
                        mRenderer.setXAxisMin(currentXMin.getTime() - 43200000.0);
                        mRenderer.setXAxisMax(currentXMax.getTime() + 43200000.0);

                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 43200000.0);
                            mRenderer.setXAxisMax(currentXMax.getTime() + 43200000.0);
                        }
                        else if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1))
                        {
                            mRenderer.setXAxisMin(dates.get(dates.size() - 1) - 43200000.0);
                            mRenderer.setXAxisMax(currentXMax.getTime() + 43200000.0);
                        }
                    }
                    else
                    {
                        // Inside the data, the left edge moves 12 hours earlier and is clamped to
                        // the first label. The window widens to 30 days plus 12 hours, and its
                        // right edge is capped 12 hours after the last label.
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 43200000.0);

                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 43200000.0);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 2592000000.0 + 43200000.0);

                        if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1))
                        {
                            mRenderer.setXAxisMax(dates.get(dates.size() - 1) + 43200000.0);
                        }
                    }
                }
                else if (fromWhichGraph == GRAPHDAYDURATION)
                {
                    // Same placement as the week case, but with a 2-day window.
                    if (mRenderer.getXAxisMin() > currentXMax.getTime())
                    {
                        mRenderer.setXAxisMin(currentXMin.getTime() - 43200000.0);
                        mRenderer.setXAxisMax(currentXMax.getTime() + 43200000.0);

                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 43200000.0);
                            mRenderer.setXAxisMax(currentXMax.getTime() + 43200000.0);
                        }
                    }
                    else
                    {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 43200000.0);

                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 43200000.0);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 172800000.0 + 43200000.0);

                        if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1))
                        {
                            mRenderer.setXAxisMax(dates.get(dates.size() - 1) + 43200000.0);
                        }
                    }
                }
            }
            SimpleDateFormat sdfx = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for (Long datelabels : dates)
            {
                mRenderer.addXTextLabel(datelabels, sdfx.format(new Date(datelabels)));
            }

        }
        else if (currentGraphMode == GRAPHWEEK)
        {
            // currentXMax is the end of the week holding the last data date, plus one more week.
            // The window is 42 days (6 weeks) when zooming out from days and 84 days (12 weeks)
            // when zooming in from months, and then moves back to the start of its week. Dates are
            // cut to midnight by formatting and re-parsing.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date currentXMin = null;
            Date currentXMax = null;
            try
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(selectedDateTo);
                currentXMax = format.parse(format.format(GraphUtilities.getLastDayOfWeek(calendar).getTime()));
                currentXMax = new Date(currentXMax.getTime() + 604800000L);

                if (fromWhichGraph == GRAPHDAY)
                {
                    currentXMin = new Date(currentXMax.getTime() - 3628800000L);
                }
                else if (fromWhichGraph == GRAPHMONTH)
                {
                    currentXMin = new Date(currentXMax.getTime() - 7257600000L);
                }

                calendar.setTime(currentXMin);
                currentXMin = format.parse(format.format(GraphUtilities.getFirstDayOfWeek(calendar).getTime()));
                calendar.setTime(selectedDateFrom);
                // Labels start one week before the week that holds the first data date.
                selectedDateFrom = format.parse(format.format(new Date(GraphUtilities.getFirstDayOfWeek(calendar).getTimeInMillis() - 604800000L)));

            }
            catch (ParseException e)
            {
                Log.e(TAG, "setZoomData()", e);
                log.error("setZoomData() - ", e);
            }
            List<Long> dates = GraphUtilities.generateDateLables(selectedDateFrom, currentXMax, 2678400000L, diff);

            // Margins in this branch are 3.5 days (302400000 ms), half a week.
            if (!isNotificationReceived)
            {
                if (fromWhichGraph == GRAPHDAY)
                {
                    if (mRenderer.getXAxisMin() > currentXMax.getTime())
                    {
                        mRenderer.setXAxisMin(currentXMin.getTime() - 302400000.0);
                        mRenderer.setXAxisMax(currentXMax.getTime() + 302400000.0);

                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 302400000.0);
                            mRenderer.setXAxisMax(currentXMax.getTime() + 302400000.0);
                        }
                    }
                    else
                    {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 302400000.0);

                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 302400000.0);
                        }
                        // Example coming from days: the left edge moves 3.5 days earlier, the
                        // window becomes 42 plus 3.5 days wide, and the right edge is capped 3.5
                        // days after the last label.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 3628800000.0 + 302400000.0);

                        if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1))
                        {
                            mRenderer.setXAxisMax(dates.get(dates.size() - 1) + 302400000.0);
                        }
                    }
                }
                else if (fromWhichGraph == GRAPHMONTH)
                {

                    if (mRenderer.getXAxisMin() > currentXMax.getTime())
                    {
                        mRenderer.setXAxisMin(currentXMin.getTime() - 302400000.0);
                        mRenderer.setXAxisMax(currentXMax.getTime() + 302400000.0);

                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 302400000.0);
                            mRenderer.setXAxisMax(currentXMax.getTime() + 302400000.0);
                        }
                    }
                    else
                    {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 302400000.0);
                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 302400000.0);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 7257600000.0 + 302400000.0);

                        if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1))
                        {
                            mRenderer.setXAxisMax(dates.get(dates.size() - 1) + 302400000.0);
                        }
                    }
                }
            }

            SimpleDateFormat sdfX = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

            for (Long dateValue : dates)
            {
                mRenderer.addXTextLabel(dateValue, sdfX.format(new Date(dateValue)));
            }
        }
        else if (currentGraphMode == GRAPHMONTH)
        {
            Date currentXMin = null;
            Date currentXMax = null;

            // The data range widens to whole years. From moves to 1 January of its year, and To
            // moves to the date built from month November and day 31 of its year.
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setFirstDayOfWeek(Calendar.SUNDAY);
            calendar2.setTime(selectedDateFrom);
            calendar2.set(Calendar.MONTH, Calendar.JANUARY);
            calendar2.set(Calendar.DAY_OF_MONTH, 1);
            selectedDateFrom = calendar2.getTime();

            calendar2.setTime(selectedDateTo);
            calendar2.set(Calendar.MONTH, Calendar.NOVEMBER);
            calendar2.set(Calendar.DAY_OF_MONTH, 31);
            selectedDateTo = calendar2.getTime();

            currentXMax = new Date(selectedDateTo.getTime() + 2678400000L);
            if (fromWhichGraph == GRAPHYEAR)
            {
                currentXMin = new Date(selectedDateTo.getTime() - 64281600000L);
            }
            else if (fromWhichGraph == GRAPHWEEK)
            {
                currentXMin = new Date(selectedDateTo.getTime() - 13392000000L);
            }
            // Month labels are 31 days apart, starting from the beginning of the first data year.
            // Margins are 15.5 days.
            List<Long> dates = GraphUtilities.generateDateLables(selectedDateFrom, currentXMax, 2678400000L, 2678400000L);

            if (!isNotificationReceived)
            {
                if (fromWhichGraph == GRAPHYEAR)
                {
                    if (mRenderer.getXAxisMin() > currentXMax.getTime())
                    {
                        mRenderer.setXAxisMin(currentXMin.getTime() - 1339200000.0);
                        mRenderer.setXAxisMax(currentXMax.getTime() + 1339200000.0);

                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 1339200000.0);
                            mRenderer.setXAxisMax(currentXMax.getTime() + 1339200000.0);
                        }
                    }
                    else
                    {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1339200000.0);

                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 1339200000.0);
                        }
                        // The window here is 744 days (24 times 31) plus a 15.5-day margin,
                        // matching the width used when coming from the year level.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 64281600000.0 + 1339200000.0);

                        if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1))
                        {
                            mRenderer.setXAxisMax(dates.get(dates.size() - 1) + 1339200000.0);
                        }
                    }
                }
                else if (fromWhichGraph == GRAPHWEEK)
                {

                    if (mRenderer.getXAxisMin() > currentXMax.getTime())
                    {
                        mRenderer.setXAxisMin(currentXMin.getTime() - 1339200000.0);
                        mRenderer.setXAxisMax(currentXMax.getTime() + 1339200000.0);

                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 1339200000.0);
                            mRenderer.setXAxisMax(currentXMax.getTime() + 1339200000.0);
                        }
                    }
                    else
                    {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1339200000.0);
                        if (mRenderer.getXAxisMin() < dates.get(0))
                        {
                            mRenderer.setXAxisMin(dates.get(0) - 1339200000.0);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 13392000000.0 + 1339200000.0);

                        if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1))
                        {
                            mRenderer.setXAxisMax(dates.get(dates.size() - 1) + 1339200000.0);
                        }
                    }
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-yy", Locale.getDefault());
            for (Long dateLabel : dates)
            {
                mRenderer.addXTextLabel(dateLabel, sdf.format(new Date(dateLabel)));
            }
        }

        else if (currentGraphMode == GRAPHYEAR)
        {
            // Both bounds move to 1 January of their year. The window ends on the last data year
            // and starts three 372-day years earlier (96422400000 ms). Margins are 186 days, half
            // of 372.
            Date currentXMin = null;
            Date currentXMax = null;

            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);

            // from date
            calendar.setTime(selectedDateFrom);
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            selectedDateFrom = calendar.getTime();

            // to date
            calendar.setTime(selectedDateTo);
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            selectedDateTo = calendar.getTime();

            currentXMax = new Date(selectedDateTo.getTime());
            currentXMin = new Date(selectedDateTo.getTime() - 96422400000L);
            List<Long> dates = GraphUtilities.generateDateLables(selectedDateFrom, currentXMax, 32140800000L, currentGraphMode);
            if (!isNotificationReceived)
            {
                if (mRenderer.getXAxisMin() > currentXMax.getTime())
                {
                    mRenderer.setXAxisMin(currentXMin.getTime() - 16070400000.0);
                    mRenderer.setXAxisMax(currentXMax.getTime() + 16070400000.0);

                    if (mRenderer.getXAxisMin() < dates.get(0))
                    {
                        mRenderer.setXAxisMin(dates.get(0) - 16070400000.0);
                        mRenderer.setXAxisMax(currentXMax.getTime() + 16070400000.0);
                    }
                }
                else
                {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 16070400000.0);
                    if (mRenderer.getXAxisMin() < dates.get(0))
                    {
                        mRenderer.setXAxisMin(dates.get(0) - 16070400000.0);
                    }
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 96422400000.0 + 16070400000.0);

                    if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1))
                    {
                        mRenderer.setXAxisMax(dates.get(dates.size() - 1) + 16070400000.0);
                    }
                }
            }
            // Labels show the four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
            for (Long dateLabel : dates)
            {
                mRenderer.addXTextLabel(dateLabel, sdf.format(new Date(dateLabel)));
            }
        }
    }

    /**
     * Sets the date and days in middle of the graph ( just below the graph )
     */
    private void setRanges()
    {
        if (dateLabels != null)
        {
            // The text comes from GraphUtilities.getDateRangeLabels for the current labels, window
            // and granularity. A blank result leaves the previous text shown.
            String date = GraphUtilities.getDateRangeLabels(dateLabels, mRenderer, currentGraph, currentGraphMode);
            if (date.trim().length() > 0)
            {
                label_date_range.setText(date);
            }
        }
    }

    private void checkVisibleCount()
    {
        // Rebuilds the x labels from dateLabels, which itself stays as loaded. The label format
        // follows the granularity: short month with year, year alone, or the app's date format
        // with a two-digit year.
        int labelsCount = GraphUtilities.getVisiblePointsCount(dateLabels, mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
        SimpleDateFormat sdf = null;
        if (currentGraphMode == GRAPHMONTH)
        {
            sdf = new SimpleDateFormat("MMM-yy", Locale.getDefault());
        }
        else if (currentGraphMode == GRAPHYEAR)
        {
            sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        }
        else
        {
            sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
        }

        mRenderer.clearXTextLabels();
        // With more than 25 labels visible, every second label across the whole array is blanked.
        // Counting starts at the earliest label, not the first visible one. For example, 30
        // visible labels show about 15 dates.
        if (labelsCount > 25)
        {
            int i = 0;
            for (Double datelabel : Arrays.asList(dateLabels))
            {

                if (i % 2 == 0)
                {
                    mRenderer.addXTextLabel(datelabel.longValue(), sdf.format(new Date(datelabel.longValue())));
                }
                else
                {
                    mRenderer.addXTextLabel(datelabel.longValue(), "");
                }
                i++;

            }
        }
        else
        {
            for (Double datelabel : Arrays.asList(dateLabels))
            {
                mRenderer.addXTextLabel(datelabel.longValue(), sdf.format(new Date(datelabel.longValue())));
            }
        }
    }



    @Subscribe
    public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully _as80DeviceConnectedSuccessfully)
    {

        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                // The dialog is built once with Constants.activityContext and reused after that.
                // The user cannot cancel it, and the screen is locked to landscape while data
                // transfers.
                if (progressDialog == null)
                {
                    progressDialog = new ProgressDialog(Constants.activityContext);
                }
                progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
                progressDialog.setCancelable(false);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (!progressDialog.isShowing())
                {
                    progressDialog.show();
                }

                // Scanning stops while a device is connected, if mBleApi is set.
                if (mBleApi != null)
                {
                    mBleApi.stopScanning();
                }

            }

        });

    }

    @Subscribe
    public void onAS80DeviceDisconnected(AS80DeviceDisconnected _as80DeviceDisconnected)
    {

        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                // Acts only when the dialog is showing, so a disconnect without a prior connect
                // neither restarts scanning nor changes the orientation.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                    if (mBleApi != null)
                    {
                        mBleApi.startScanning();
                    }
                }
            }

        });
    }

}
