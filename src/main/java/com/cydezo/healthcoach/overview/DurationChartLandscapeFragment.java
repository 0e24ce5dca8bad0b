/*
 * Shows activity duration as a bar chart in landscape, with day, week, month and year views,
 * previous, next and today navigation, and pinch zoom that changes how finely the data is grouped.
 * fillData asks ActivitySensorDataHelper for measurements at the granularity in currentGraphMode
 * and fills two time series: normal minutes, and normal plus intensive minutes. It then builds the
 * x and y text labels and copies the sorted x label positions into dateLabels, which navigation,
 * zoom and pan limits and the bottom range label all read. The state shared by the handlers is
 * currentGraph (the selected view), currentGraphMode (the query granularity), isGraphReset (the
 * next fill centres the window on the present date, while later fills go through setZoomData),
 * fromWhichGraph and isNotificationReceived. initChart must run before setRenderingStyle and
 * fillData because both use the renderer and series it creates, and onStop saves the visible
 * window that onResume restores.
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
import com.obbetia.connect.healthmanager.core.util.Utilities;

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

public class DurationChartLandscapeFragment extends Fragment {
    /**
     * Tag for the android.util.Log calls in the catch blocks.
     */
    private static final String TAG = DurationChartLandscapeFragment.class.getSimpleName();

    /**
     * Root view inflated in onCreateView and returned from it; every other view of the screen is
     * looked up inside it.
     */
    private View durationGraphFragment = null;

    // Logger
    private final Logger log = LoggerFactory.getLogger(WaterChartLandscapeFragment.class);

    // Graph type
    private final String WEEK   = "Week";
    private final String DAY    = "Day";
    private final String MONTH  = "MONTH";
    private final String YEAR   = "Year";
    /**
     * Passed to the data helper as the measurement kind when fillData loads the initial values.
     */
    private final String DURATION = "Duration";

    // Graph mode variables
    private final int GRAPHWEEK         = 1;
    /**
     * The GRAPH* values order the granularities from finest (0, day) to coarsest (3, year) and are
     * both query arguments and case labels of the zoom switch. GRAPHNONE (-1) marks the state
     * right after a view button, before any zoom has picked a granularity.
     */
    private final int GRAPHDAY          = 0;
    private final int GRAPHMONTH        = 2;
    private final int GRAPHYEAR         = 3;
    private final int GRAPHNONE         = -1;
    /**
     * Granularity that the last zoom switch moved away from. setZoomData reads it to size the new
     * window: for example, the week granularity reached from day shows 42 days, and reached from
     * month shows 84 days.
     */
    private int fromWhichGraph          = GRAPHDAY;

    // UI Components
    private Button button_day       = null;
    private Button button_week      = null;
    private Button button_month     = null;
    private Button button_year      = null;
    private Button button_previous  = null;
    private Button button_next      = null;
    private Button button_today     = null;
    /**
     * Receives the range text that setRanges builds from the visible window.
     */
    private TextView label_date_range   = null;
    /**
     * Container the chart view is added to; refreshGraphOnNotification also treats a non-null
     * value as proof that the view exists.
     */
    private LinearLayout graphLayout    = null;

    // Graph variables
    private XYMultipleSeriesDataset mDataset                = null; // Dataset
    private XYMultipleSeriesRenderer mRenderer              = null; // Renderer
    private GraphicalView mChart                            = null; // View
    /**
     * Normal duration per bucket, in the minutes the y labels display.
     */
    private TimeSeries mTimeSeries1                         = null;
    /**
     * Normal plus intensive duration per bucket, the full height of each bar.
     */
    private TimeSeries mTimeSeries2                         = null;
    private XYSeriesRenderer mSeriesRenderer1               = null;
    private XYSeriesRenderer mSeriesRenderer2               = null;
    /**
     * Visible x window saved by onStop. Both stay 0 until the first stop, which onResume reads as
     * "nothing to restore".
     */
    private double resumeWithXMin                           = 0;
    private double resumeWithXMax                           = 0;

    // Data variables
    private String currentGraph         = WEEK; // Variable to store current graph type
    /**
     * GRAPHNONE is sent to the data helper as -1, except in year view, where fillData substitutes
     * GRAPHMONTH.
     */
    private int currentGraphMode        = GRAPHNONE; // Variable to store current graph mode type (next/previous)
    /**
     * Screen width divided by 320. It is set in onCreateView before loadChart, because
     * setRenderingStyle scales point, text and margin sizes from it.
     */
    private float multiplicationFactor  = 0;
    /**
     * Result of the latest query. fillData replaces it rather than appending, and its size is the
     * guard every handler checks before indexing dateLabels.
     */
    private ArrayList<ActivitySensorAverage> graphDatas = new ArrayList<ActivitySensorAverage>();
    /**
     * X positions in epoch milliseconds of the current text labels, sorted ascending so index 0 is
     * the earliest. It is null until the first fill with data, and it keeps its old values when a
     * later query returns nothing.
     */
    private Double[] dateLabels;

    // Data helper
    private ActivitySensorDataHelper activitySensorDataHelper   = null;
    /**
     * Date string in yyyy-MM-dd form from the data helper; fillData parses it into the date that
     * the measurement query is anchored to.
     */
    private String referenceDate;

    /**
     * While true, the next setXAxisLabels places the window around the present date and builds the
     * labels itself, then clears the flag. While false, the labels are rebuilt by setZoomData for
     * the current granularity.
     */
    private boolean isGraphReset            = true;
    /**
     * True only while refreshGraphOnNotification runs. The label builders then keep the x window
     * unchanged, so a data refresh does not move what the user is looking at.
     */
    private boolean isNotificationReceived  = false;

    /**
     * Builds the screen each time the fragment view is created. The chart model (dataset,
     * renderer, first data) is built only while mChart is still null, so on a later view creation
     * the existing model is reused and only a new chart view is wrapped around it. The click
     * handlers below read mChart, which is assigned further down before any click can arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        durationGraphFragment = inflater.inflate(R.layout.fragment_duration_chart_landscape, container, false);
        // Computed before loadChart, because setRenderingStyle reads it.
        multiplicationFactor = getMultiplicationFactor();
        activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());

        graphLayout = (LinearLayout) durationGraphFragment.findViewById(R.id.chartLayout);
        label_date_range = (TextView) durationGraphFragment.findViewById(R.id.label_date_range);
        button_day = (Button) durationGraphFragment.findViewById(R.id.button_day);
        button_week = (Button) durationGraphFragment.findViewById(R.id.button_week);
        button_month = (Button) durationGraphFragment.findViewById(R.id.button_month);
        button_year = (Button) durationGraphFragment.findViewById(R.id.button_year);
        button_previous = (Button) durationGraphFragment.findViewById(R.id.button_previous);
        button_next = (Button) durationGraphFragment.findViewById(R.id.button_next);
        button_today = (Button) durationGraphFragment.findViewById(R.id.button_today);

        // Day Graph
        button_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Highlights the pressed view button and resets the other three to black.
                changeTextColor(view);
                // Perform computation on the UI thread, after this click returns
                mChart.post(new Runnable() {
                    public void run() {
                        // The reset flag makes fillData's label step centre the window on today.
                        // GRAPHNONE lets the helper use the default granularity for this view.
                        isGraphReset = true;
                        currentGraph = DAY;
                        currentGraphMode = GRAPHNONE;
                        fillData(DAY);
                        if (graphDatas.size() > 0) {
                            // Pan limits run from the first to the last label with a 12 hour
                            // margin. For example, labels from 1 Mar 00:00 to 20 Mar 00:00 allow
                            // panning from 28 Feb 12:00 to 20 Mar 12:00.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - (43200000), dateLabels[dateLabels.length - 1].longValue() + (43200000), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        // Repaint and range text are queued again, so they run after this runnable
                        // has finished changing the renderer.
                        mChart.post(new Runnable() {
                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
            }
        });

        // Week Graph
        button_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextColor(view);
                // Perform computation on the UI thread, after this click returns
                mChart.post(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = WEEK;
                        currentGraphMode = GRAPHNONE;
                        fillData(WEEK);
                        if (graphDatas.size() > 0) {
                            // The left limit is one day before the first label. The right limit is
                            // the current x maximum, which the reset just set to 12 hours after
                            // the last day of this week, so panning stops at the present week.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - (86400000), mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});

                        }
                        mChart.post(new Runnable() {
                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
            }
        });

        // Month Graph
        button_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextColor(view);
                // Perform computation on the UI thread, after this click returns
                mChart.post(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = MONTH;
                        currentGraphMode = GRAPHNONE;
                        fillData(MONTH);
                        if (graphDatas.size() > 0) {
                            // The right limit is the x maximum that the reset placed 12 hours
                            // after the current month's last day, plus one more day.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - (86400000), Double.valueOf(mRenderer.getXAxisMax()).longValue() + (86400000), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        mChart.post(new Runnable() {
                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
            }
        });

        // Year Graph
        button_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextColor(view);
                // Perform computation on the UI thread, after this click returns
                mChart.post(new Runnable() {
                    public void run() {
                        isGraphReset = true;
                        currentGraph = YEAR;
                        // Year view queries monthly buckets from the start, so it sets GRAPHMONTH
                        // rather than GRAPHNONE.
                        currentGraphMode = GRAPHMONTH;
                        fillData(YEAR);
                        if (graphDatas.size() > 0) {
                            // 669600000 ms is 7.75 days, so this allows 46.5 days of panning
                            // beyond the first and last labels.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - (669600000L * 6), dateLabels[dateLabels.length - 1].longValue() + (669600000L * 6), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }
                        mChart.post(new Runnable() {
                            @Override
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
            }
        });

        // Next Graph
        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to move until the labels are loaded
                if (dateLabels != null) {
                    if (graphDatas.size() > 0) {
                        // Zoom limits are refreshed from the current labels before moving, so the
                        // clamp below works against the present data extent. The margins beyond
                        // the first and last labels are 186 days for year, 15.5 days for month,
                        // 3.5 days for week, and 12 hours for day and for no granularity.
                        if (currentGraphMode == GRAPHYEAR) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - (669600000L * 24), dateLabels[dateLabels.length - 1] + (669600000L * 24), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - (669600000 * 2), dateLabels[dateLabels.length - 1] + (669600000 * 2), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - (43200000 * 7), dateLabels[dateLabels.length - 1] + (43200000 * 7), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHDAY) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - (43200000), dateLabels[dateLabels.length - 1] + (43200000), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - (43200000), dateLabels[dateLabels.length - 1] + (43200000), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }

                        // Get the new values for the next graphs
                        double xMin = mRenderer.getXAxisMin();
                        double xMax = mRenderer.getXAxisMax();

                        // The left window edge is snapped to 12:00 noon of its own day: HOUR 0
                        // together with AM_PM set to PM is noon, and the smaller fields are
                        // cleared.
                        Date xMinDate = new Date((long) xMin);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(xMinDate);
                        calendar.set(Calendar.HOUR, 0);
                        calendar.set(Calendar.AM_PM, Calendar.PM);
                        calendar.clear(Calendar.MINUTE);
                        calendar.clear(Calendar.SECOND);
                        calendar.clear(Calendar.MILLISECOND);

                        xMinDate = calendar.getTime();
                        // The jump is proportional to how many label positions are currently
                        // visible, so one press moves by about one screen of buckets.
                        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels, xMin, xMax);
                        double interval;
                        // One step per visible point: 372 days for year, 31 days for month, 7 days
                        // for week, and 1 day otherwise.
                        if (currentGraphMode == GRAPHYEAR) {
                            interval = visibleCount * (86400000L * 31 * 12);
                        } else if (currentGraphMode == GRAPHMONTH) {
                            interval = visibleCount * (86400000L * 31);
                        } else if (currentGraphMode == GRAPHWEEK) {
                            interval = visibleCount * (86400000L * 7);
                        } else if (currentGraphMode == GRAPHDAY) {
                            interval = visibleCount * 86400000L;
                        } else {
                            interval = visibleCount * 86400000L;
                        }
                        // The new window is one interval wide and starts one interval after the
                        // snapped edge. Example: in day mode with 7 visible points and the left
                        // edge at 3 Mar 18:00, the edge snaps to 3 Mar 12:00 and the window
                        // becomes 10 Mar 12:00 to 17 Mar 12:00.
                        double newMin = xMinDate.getTime() + interval;
                        double newMax = interval + newMin;
                        double currentMax = mRenderer.getZoomLimits()[1];
                        // A window past the upper zoom limit is shifted back whole, keeping its
                        // width. Continuing the example, with the limit at 15 Mar 12:00 the window
                        // becomes 8 Mar 12:00 to 15 Mar 12:00.
                        if (newMax > currentMax) {
                            newMin = newMin - (newMax - currentMax);
                            newMax = currentMax;
                        }

                        mRenderer.setXAxisMax(newMax);
                        mRenderer.setXAxisMin(newMin);
                    }

                    // Runs even without data; setRanges then changes the text only if it can build
                    // a non-blank label.
                    mChart.repaint();
                    setRanges();
                }
            }
        });

        // Previous Graph
        button_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing to move until the labels are loaded
                if (dateLabels != null) {
                    if (graphDatas.size() > 0) {
                        // Same zoom-limit refresh as the next button, so both buttons clamp
                        // against identical bounds.
                        if (currentGraphMode == GRAPHYEAR) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - (669600000L * 24), dateLabels[dateLabels.length - 1] + (669600000L * 24), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHMONTH) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - (669600000 * 2), dateLabels[dateLabels.length - 1] + (669600000 * 2), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHWEEK) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - (43200000 * 7), dateLabels[dateLabels.length - 1] + (43200000 * 7), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == GRAPHDAY) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - (43200000), dateLabels[dateLabels.length - 1] + (43200000), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - (43200000), dateLabels[dateLabels.length - 1] + (43200000), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }

                        // Get the new values for the previous graphs
                        double xMin = mRenderer.getXAxisMin();
                        double xMax = mRenderer.getXAxisMax();

                        // Snapped to noon of the same day, as in the next button, so both
                        // directions step from the same grid.
                        Date xMinDate = new Date((long) xMin);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(xMinDate);
                        calendar.set(Calendar.HOUR, 0);
                        calendar.set(Calendar.AM_PM, Calendar.PM);
                        calendar.clear(Calendar.MINUTE);
                        calendar.clear(Calendar.SECOND);
                        calendar.clear(Calendar.MILLISECOND);
                        xMinDate = calendar.getTime();
                        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels, xMin, xMax);

                        double interval;
                        if (currentGraphMode == GRAPHYEAR) {
                            interval = visibleCount * (86400000L * 31 * 12);
                        } else if (currentGraphMode == GRAPHMONTH) {
                            interval = visibleCount * (86400000L * 31);
                        } else if (currentGraphMode == GRAPHWEEK) {
                            interval = visibleCount * (86400000L * 7);
                        } else if (currentGraphMode == GRAPHDAY) {
                            interval = visibleCount * 86400000L;
                        } else {
                            interval = visibleCount * 86400000L;
                        }

                        // Mirrors the next button: the window moves back one interval and keeps
                        // that width.
                        double newMin = xMinDate.getTime() - interval;
                        double newMax = interval + newMin;
                        double currentMin = mRenderer.getZoomLimits()[0];
                        // A window below the lower zoom limit is shifted forward whole. Example:
                        // with the limit at 1 Mar 12:00 and newMin at 27 Feb 12:00, both ends move
                        // forward 2 days.
                        if (newMin < currentMin) {
                            newMax = newMax + (currentMin - newMin);
                            newMin = currentMin;
                        }

                        mRenderer.setXAxisMax(newMax);
                        mRenderer.setXAxisMin(newMin);
                    }

                    mChart.repaint();
                    setRanges();
                }
            }
        });

        // Today
        button_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Today keeps the current view but resets the window to the default around the
                // present date. Year view starts again at GRAPHMONTH, like the year button does.
                isGraphReset = true;
                if (currentGraph.equals(YEAR)) {
                    currentGraphMode = GRAPHMONTH;
                } else {
                    currentGraphMode = GRAPHNONE;
                }
                // Runs directly in the click rather than posted like the view buttons, and it
                // leaves the pan limits as the last fill or view button set them.
                fillData(currentGraph);
                mChart.repaint();
                setRanges();
            }
        });

        // True only on the first view creation of this fragment instance. Later creations keep the
        // dataset, renderer and current view.
        if (mChart == null) {
            loadChart();
        }

        // Bar chart
        mChart = ChartFactory.getBarChartView(getActivity(), mDataset, mRenderer, BarChart.Type.STACKED);
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.overview_background);

        // Dragging the chart only updates the range text; data and labels stay as they are.
        mChart.addPanListener(new PanListener() {
            @Override
            public void panApplied() {
                setRanges();
            }

            @Override
            public void panFinished() {
            }
        });

        // Called after every zoom step. It adjusts the zoom limits, may switch the granularity and
        // reload the data, and then relabels the axis for the new window.
        mChart.addZoomListener(new ZoomListener() {

            @Override
            public void zoomApplied(ZoomEvent zoomEvent) {
                // The first zoom after a view button picks a granularity: monthly in year view,
                // daily in every other view.
                if (currentGraphMode == GRAPHNONE) {
                    if (currentGraph.equals(YEAR)){
                        currentGraphMode = GRAPHMONTH;
                    }  else {
                        currentGraphMode = GRAPHDAY;
                    }
                }

                double xMin = mRenderer.getXAxisMin();
                double xMax = mRenderer.getXAxisMax();
                int visibleCount = 0;

                // visibleCount stays 0 until labels exist.
                if (dateLabels != null && dateLabels.length > 0) {
                    visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels, xMin, xMax);
                }

                // Same per-granularity margins as the navigation buttons, so zooming out stops a
                // fixed distance beyond the first and last labels.
                if (graphDatas.size() > 0) {
                    // Zoom out limits check
                    if (currentGraphMode == GRAPHYEAR) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - (669600000L * 24), dateLabels[dateLabels.length - 1] + (669600000L * 24), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHMONTH) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - (669600000 * 2), dateLabels[dateLabels.length - 1] + (669600000 * 2), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHWEEK) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - (43200000 * 7), dateLabels[dateLabels.length - 1] + (43200000 * 7), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == GRAPHDAY) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - (43200000), dateLabels[dateLabels.length - 1] + (43200000), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0], dateLabels[dateLabels.length - 1], mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    }
                }

                // Switch the graph mode when too few or too many points are visible
                switch (currentGraphMode) {
                    case GRAPHDAY:
                        if (visibleCount > 40) {
                            currentGraphMode = GRAPHWEEK;
                            // fromWhichGraph must be set before fillData, because fillData reaches
                            // setZoomData (the reset flag is already cleared by then), and
                            // setZoomData reads it to choose the new window.
                            fromWhichGraph = GRAPHDAY;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                // Pan limits match the new granularity's zoom margins, 3.5 days
                                // for weekly bars.
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - (43200000 * 7), dateLabels[dateLabels.length - 1] + (43200000 * 7), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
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
                                // Back to daily bars: pan margins shrink to 12 hours.
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - (43200000), dateLabels[dateLabels.length - 1] + (43200000), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (visibleCount > 17) {
                            currentGraphMode = GRAPHMONTH;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                // 669600000 * 2 is 15.5 days, the same margin the month zoom
                                // limits use.
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - (669600000 * 2), dateLabels[dateLabels.length - 1] + (669600000 * 2), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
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
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - (43200000 * 7), dateLabels[dateLabels.length - 1] + (43200000 * 7), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (visibleCount > 34) {
                            currentGraphMode = GRAPHYEAR;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                // 669600000L * 24 is 186 days, the yearly margin. The L suffix
                                // keeps the product from overflowing int.
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - (669600000L * 24), dateLabels[dateLabels.length - 1] + (669600000L * 24), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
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
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - (669600000 * 2), dateLabels[dateLabels.length - 1] + (669600000 * 2), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Replaces the x labels for the new window: every label gets text when 25 or fewer
                // are visible, and every second one otherwise.
                if (dateLabels != null) {
                    checkVisibleCount();
                    setRanges();
                }

            }
            @Override
            public void zoomReset() {
            }
        }, true, true);

        // Widens the touch radius around clickable points to 20.
        mRenderer.setSelectableBuffer(20);

        // Add the view to the layout
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The chart fills the layout; setRanges writes the range text if labels already exist from
        // loadChart or an earlier creation.
        graphLayout.addView(mChart, chartParams);
        setRanges();

        // Change label colour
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

        return durationGraphFragment;
    }

    /**
     * Builds the chart model once per fragment instance and shows the week view. isGraphReset is
     * still true here, so the fill places the window on the current week.
     */
    public void loadChart() {
        // Init chart
        initChart();
        // Rendering style of the chart
        setRenderingStyle();
        // Fill data into respective graphs
        fillData(WEEK);
        if (graphDatas.size() > 0) {
            // Same limits as the week button: one day before the first label, up to the end of the
            // window just set.
            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - (86400000), mRenderer.getXAxisMax(),
                    mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
        }
        // Change label colour
        changeTextColor(button_week);
    }

    /**
     * The renderers pair with the series by position. The total series, added first, is drawn with
     * the gray renderer, and the normal series, added second, with the blue one.
     */
    public void initChart() {
        mDataset = new XYMultipleSeriesDataset();

        mTimeSeries1 = new TimeSeries("NormalDuration");
        mTimeSeries2 = new TimeSeries("IntensiveDuration");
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
     * Styles the shared renderer. Panning and zooming work on the x axis only, zoom buttons are
     * hidden, and sizes scale with multiplicationFactor. For example, a factor of 3.375 gives 27
     * px label text.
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
        // Colors of the axis labels
        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
        mRenderer.setLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setXLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setYLabelsPadding(10);
        mRenderer.setXLabelsAngle(-45);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        // Point and text sizes grow linearly with screen width relative to 320 px.
        mRenderer.setPointSize((3 * multiplicationFactor));
        mRenderer.setInScroll(true);
        mRenderer.setBarSpacing(0);
        // The bar width uses the shared Constants.multiplicationFactor, not this fragment's field.
        mRenderer.setBarWidth(Constants.multiplicationFactor * 12);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize((8 * multiplicationFactor));
        mRenderer.setLabelsTextSize((8 * multiplicationFactor));
        mRenderer.setAxisTitleTextSize((8 * multiplicationFactor));

        // The margins are top, left, bottom, right. The left margin holds the y labels: 55 units
        // when the shared factor is exactly 1, and 50 otherwise. With a local factor of 3.375, the
        // left margin is 185 or 168 px.
        if (Constants.multiplicationFactor == 1){
            mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor), (int) (55 * multiplicationFactor),
                    (int) (18 * multiplicationFactor), (int) (5 * multiplicationFactor)});
        } else {
            mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor), (int) (50 * multiplicationFactor),
                    (int) (18 * multiplicationFactor), (int) (5 * multiplicationFactor)});
        }
        mRenderer.setShowTickMarks(false);

        // The negative padding moves the y label text upward by 2 scaled units.
        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);

        mRenderer.setShowAlternateLines(true);
        // Alternate background lines behind the labels are 10 scaled units high.
        mRenderer.setAlternateLineHeight(10 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_lable_background));
    }

    /**
     * Reloads the chart for the view name in type. It queries the helper at the current
     * granularity, refills both series, rebuilds the x and y labels, and copies the sorted label
     * positions into dateLabels. With an empty result, the series are emptied but the labels and
     * dateLabels keep their previous values.
     */
    public void fillData(String type) {
        // The helper must load the initial values first, because getReferenceDate below reads what
        // this call left behind.
        activitySensorDataHelper.selectActivityInitialValuesByUserId(Constants.USER_ID,
                DURATION, currentGraphMode);
        referenceDate = activitySensorDataHelper.getReferenceDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Defaults to the current time, which stays in use if the reference date cannot be parsed.
        Date refDate = new Date();

        try {
            refDate = sdf.parse(referenceDate);
        } catch (ParseException e) {
            Log.e(TAG, "fillData() - " + e);
            log.error(TAG, "fillData() - " + e);
        }

        // Before any zoom, year view has no granularity of its own, so it is served monthly
        // buckets.
        if (currentGraph.equals(YEAR) && currentGraphMode == GRAPHNONE) {
            graphDatas = activitySensorDataHelper.selectActivityMeasurementsForLandscapeGraphByUserId(
                    Constants.USER_ID, GRAPHMONTH, refDate);
        } else {
            graphDatas = activitySensorDataHelper.selectActivityMeasurementsForLandscapeGraphByUserId(
                    Constants.USER_ID, currentGraphMode, refDate);
        }

        // Cleared before the labels are rebuilt, because setXAxisLabels adds each point as it
        // walks the data.
        mTimeSeries1.clear();
        mTimeSeries2.clear();

        if (graphDatas.size() > 0) {
            setXAxisLabels(graphDatas, type);
            setYAxisLabels(graphDatas, type);
            // The label positions come back from the renderer in no guaranteed order; sorting
            // makes index 0 the earliest and the last index the latest.
            dateLabels = mRenderer.getXTextLabelLocations();
            Arrays.sort(dateLabels);
        }
    }

    /**
     * Adds every measurement to both series and records the dates of the first and last entry
     * visited. It then builds the x labels and, unless a notification refresh is running, the
     * visible window: centred on the present date right after a reset, or through setZoomData
     * otherwise. The time of each point depends on both the view name and the current granularity.
     */
    public void setXAxisLabels(ArrayList<ActivitySensorAverage> data, String graphType) {
        // Cleared first so positions from the previous granularity do not mix with the new ones.
        mRenderer.clearXTextLabels();
        int counter = 1;
        Date fistDate = null;
        Date lastDate = null;

        // Adds the points to both series, walking the data from the last entry to the first
        for (int i = data.size() - 1; i >= 0; i--) {
            ActivitySensorAverage measurement = data.get(i);

            Date dateForGraph = null;

            try {
                if (graphType.equals(DAY) || graphType.equals(WEEK) || graphType.equals(MONTH)) {
                    if (currentGraphMode == GRAPHMONTH) {
                        dateForGraph = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(measurement.getDate());
                        // Durations are divided by 60 and shown as minutes by the y labels.
                        // Example: normal 1800 and intensive 600 give 30.0 for the normal bar and
                        // 40.0 for the total bar.
                        mTimeSeries1.add(dateForGraph, measurement.getNormalDuration() / 60.0);
                        mTimeSeries2.add(dateForGraph,  (measurement.getNormalDuration() + measurement.getIntensiveDuration()) / 60.0);
                    } else if (currentGraphMode == GRAPHYEAR) {
                        // Yearly buckets are placed at the first date of the list returned for the
                        // measurement's year, not at a parsed day.
                        List<Date> dates = GraphUtilities.getYearsStartEndDate(measurement.getYear());

                        mTimeSeries1.add(dates.get(0), measurement.getNormalDuration() / 60.0);
                        mTimeSeries2.add(dates.get(0), (measurement.getNormalDuration() + measurement.getIntensiveDuration()) / 60.0);
                        dateForGraph = dates.get(0);
                    } else {
                        dateForGraph = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(measurement.getDate());
                        mTimeSeries1.add(dateForGraph, (measurement.getNormalDuration()) / 60.0);
                        mTimeSeries2.add(dateForGraph, (measurement.getNormalDuration() + measurement.getIntensiveDuration()) / 60.0);
                    }
                } else if (graphType.equals(YEAR)) {
                    if (currentGraphMode == GRAPHMONTH || currentGraphMode == GRAPHNONE) {
                        dateForGraph = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(measurement.getDate());
                        mTimeSeries1.add(dateForGraph, measurement.getNormalDuration() / 60.0);
                        mTimeSeries2.add(dateForGraph, (measurement.getNormalDuration() + measurement.getIntensiveDuration()) / 60.0);

                    } else if (currentGraphMode == GRAPHYEAR) {
                        List<Date> dates = GraphUtilities.getYearsStartEndDate(measurement.getYear());

                        mTimeSeries1.add(dates.get(0), measurement.getNormalDuration() / 60.0);
                        mTimeSeries2.add(dates.get(0), (measurement.getNormalDuration() + measurement.getIntensiveDuration()) / 60.0);
                        dateForGraph = dates.get(0);
                    } else {
                        dateForGraph = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(measurement.getDate());
                        mTimeSeries1.add(dateForGraph, (measurement.getNormalDuration()) / 60.0);
                        mTimeSeries2.add(dateForGraph, (measurement.getNormalDuration() + measurement.getIntensiveDuration()) / 60.0);
                        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);

                    }
                }

                // An entry whose parsing throws is logged and skipped, but the counter still
                // advances, so the loop goes on with the next entry.
                if (counter == 1) {
                    fistDate = dateForGraph;
                } else {
                    lastDate = dateForGraph;
                }

            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }
            counter++;
        }

        // With one measurement the second assignment never runs, so both ends point at the same
        // date.
        if (data.size() - 1 == 0) {
            lastDate = fistDate;
        }

        Date previousDate = null;
        long minInterval;

        // Interval between ticks for the current graph mode
        if (currentGraphMode == GRAPHMONTH) {
            minInterval = 86400000L * 31;
        } else if (currentGraphMode == GRAPHWEEK) {
            minInterval = 86400000 * 7;
        } else if (currentGraphMode == GRAPHYEAR) {
            minInterval = 86400000L * 31 * 12;
        } else {
            minInterval = 86400000;
        }

        // Day view right after a reset: the window is one day wide around today's local midnight,
        // and labels run daily from the first data date up to today.
        if (currentGraph.equals(DAY)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            // Check if the graph is the first load.
            if (isGraphReset) {
                isGraphReset = false;
                try {
                    // Formatting and parsing back through yyyy-MM-dd drops the time of day and
                    // gives local midnight.
                    previousDate = sdf.parse(sdf.format(new Date()));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                if (!isNotificationReceived) {
                    // Setting the initial range
                    mRenderer.setXAxisMin(previousDate.getTime() - (43200000));
                    mRenderer.setXAxisMax(previousDate.getTime() + (43200000));
                }

                // Generating the labels for display
                List<Long> dates = GraphUtilities.generateDateLables(fistDate, previousDate, 86400000, minInterval);
                // Date format of the user with a two-digit year
                SimpleDateFormat sdf2 = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

                // Displaying the labels on x-axis
                for (long date : dates) {
                    mRenderer.addXTextLabel(date, sdf2.format(new Date(date)));
                }
            } else {
                // This is for views other than first load
                setZoomData(fistDate, lastDate, minInterval);
            }
        } else if (currentGraph.equals(WEEK)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            // Week view right after a reset: the window covers the current week, and labels run
            // weekly from the start of the first data week.
            if (isGraphReset) {
                isGraphReset = false;
                Date fromDate = null;
                Date toDate = null;

                try {
                    // Get current week date range
                    Calendar cal = Calendar.getInstance();
                    Date dateN = new Date();
                    cal.setTime(dateN);
                    // HOUR_OF_DAY is cleared along with the smaller fields before the week
                    // boundaries are computed.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);
                    fromDate = sdf.parse(sdf.format(GraphUtilities.getFirstDayOfTheWeek(cal).getTime()));

                    cal.setTime(dateN);
                    toDate = sdf.parse(sdf.format(GraphUtilities.getLastDayOfTheWeek(cal).getTime()));

                    // The first data date is moved back to the start of its week, so the weekly
                    // labels line up with the week boundaries of the window.
                    cal.setTime(fistDate);
                    fistDate = sdf.parse(sdf.format(GraphUtilities.getFirstDayOfTheWeek(cal).getTime()));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                if (!isNotificationReceived) {
                    // From 12 hours before the first day of this week to 12 hours after its last
                    // day.
                    mRenderer.setXAxisMin(fromDate.getTime() - (43200000));
                    mRenderer.setXAxisMax(toDate.getTime() + (43200000));
                }

                List<Long> dates = GraphUtilities.generateDateLables(fistDate, toDate, (86400000 * 7), minInterval);
                SimpleDateFormat sdf2 = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

                for (long date : dates) {
                    mRenderer.addXTextLabel(date, sdf2.format(new Date(date)));
                }
            } else {
                setZoomData(fistDate, lastDate, minInterval);
            }
        } else if (currentGraph.equals(MONTH)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            // Month view right after a reset: the window spans the current month, and labels are
            // 31 days apart from the first day of the first data month.
            if (isGraphReset) {
                isGraphReset = false;
                Date fromDate = null;
                Date toDate = null;

                try {
                    // Get current month date range
                    Calendar cal = Calendar.getInstance();
                    Date dateN = new Date();
                    cal.setTime(dateN);
                    // Read while the calendar still points at today, so this is the length of the
                    // current month, for example 30 for April.
                    int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    cal.set(Calendar.DATE, 1);
                    fromDate = sdf.parse(sdf.format(cal.getTime()));

                    cal.setTime(dateN);
                    cal.set(Calendar.DATE, lastDayOfMonth);
                    toDate = sdf.parse(sdf.format(cal.getTime()));

                    // The label start moves to the first day of the data's first month.
                    cal.setTime(fistDate);
                    cal.set(Calendar.DATE, 1);
                    fistDate = sdf.parse(sdf.format(cal.getTime()));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                if (!isNotificationReceived) {
                    mRenderer.setXAxisMin(fromDate.getTime() - (43200000));
                    mRenderer.setXAxisMax(toDate.getTime() + (43200000));
                }

                List<Long> dates = GraphUtilities.generateDateLables(fistDate, toDate, (86400000L * 31), minInterval);

                SimpleDateFormat sdf2 = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

                int i = 0;
                for (long date : dates) {
                    // Only every second x-axis label gets a text
                    if (i % 2 == 0) {
                        mRenderer.addXTextLabel(date, sdf2.format(new Date(date)));
                    } else {
                        mRenderer.addXTextLabel(date, "");
                    }
                    i++;
                }
            } else {
                setZoomData(fistDate, lastDate, minInterval);
            }
        } else if (currentGraph.equals(YEAR)) {
            // Year view right after a reset: the window runs from 1 January of the current year,
            // and labels are monthly from January of the first data year.
            if (isGraphReset) {
                isGraphReset = false;
                Calendar cal = Calendar.getInstance();
                Date dateN = new Date();
                cal.setTime(dateN);
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DATE, 1);
                Date fromDate = cal.getTime();

                cal.setTime(dateN);
                // Month index 10 with day 31 is normalised by the default lenient Calendar to 1
                // December, which becomes the right end of the window and of the labels.
                cal.set(Calendar.MONTH, 10);
                cal.set(Calendar.DATE, 31);
                Date toDate = cal.getTime();

                cal.setTime(fistDate);
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DATE, 1);
                Date wDate = cal.getTime();

                if (!isNotificationReceived) {
                    // Each side gets 15.5 days of margin, the same as the month pan and zoom
                    // margins.
                    mRenderer.setXAxisMin(fromDate.getTime() - (669600000 * 2));
                    mRenderer.setXAxisMax(toDate.getTime() + (669600000 * 2));
                }

                // Labels are spaced a month apart from the January of the first data year.
                List<Long> dates = GraphUtilities.generateDateLables(wDate, toDate, (86400000L * 31), (86400000L * 31));
                SimpleDateFormat sdf2 = new SimpleDateFormat("MMM-yy", Locale.getDefault());

                for (long date : dates) {
                    mRenderer.addXTextLabel(date, sdf2.format(new Date(date)));
                }
            } else {
                setZoomData(fistDate, lastDate, minInterval);
            }
        }

        // Zero automatic x labels, so only the text labels added above are drawn.
        mRenderer.setXLabels(0);
    }

    /**
     * Derives the y range and its labels from the largest total duration in minutes. Example:
     * totals of 5400 and 3000 give 90.0 and 50.0, so the maximum passed on is 90 and the minimum
     * is fixed at 0. If GraphUtilities cannot produce a range, both series and all text labels are
     * cleared, leaving an empty chart.
     */
    public void setYAxisLabels(ArrayList<ActivitySensorAverage> data, String type) {
        if (data.size() > 0) {
            int stepValue = 0;
            List<Double> values = new ArrayList<Double>();
            for (ActivitySensorAverage measurement : data) {
                Double roundValue = (measurement.getNormalDuration() + measurement.getIntensiveDuration()) / 60.0;
                values.add(roundValue);
            }

            // The added zero keeps the computed maximum from going below 0; only the maximum is
            // used, since the minimum is fixed at 0.
            values.add((double) 0);
            double[] result = MathHelper.minmax(values);
            // The cast truncates, so a top value of 90.9 minutes becomes 90 before the helper
            // rounds it to a step.
            int maxValue = (int) result[1];
            int minValue = 0;

            // Returns the minimum, the maximum and the step as three entries, or null when no
            // range is available.
            int[] temp = GraphUtilities.getYAxisMaxAndMinValues(minValue, maxValue, stepValue);

            if (temp != null) {
                minValue = temp[0];
                maxValue = temp[1];
                stepValue = temp[2];
                mRenderer.setYAxisMin(minValue);
                mRenderer.setYAxisMax(maxValue);

                List<Double> labelValuesY = GraphUtilities.getLabels(minValue, maxValue, stepValue);
                // Eleven or more labels are thinned by GraphUtilities.removeOddLabels so the y
                // axis stays readable.
                if (labelValuesY.size() >= 11) {
                    labelValuesY = GraphUtilities.removeOddLabels(labelValuesY);
                }

                mRenderer.clearYTextLabels();
                for (Double label : labelValuesY) {
                    // Each label is its minute value written as a time, followed by two spaces
                    // that keep the right-aligned text off the plot area.
                    mRenderer.addYTextLabel(label, Utilities.convertMinutesIntoTime((int) Math.round(label), true) + "  ");
                }

            } else {
                mTimeSeries1.clear();
                mTimeSeries2.clear();
                mRenderer.clearXTextLabels();
                mRenderer.clearYTextLabels();
            }
        }

        // Zero automatic y labels, so only the text labels appear.
        mRenderer.setYLabels(0);
    }

    /**
     * Restores the zoom window saved by onStop and redraws, then makes sure a data helper exists
     * for later fills.
     */
    @Override
    public void onResume() {
        super.onResume();

        // resumeWith Min and Max will be zero only at first time.
        if (resumeWithXMax != 0 && resumeWithXMin != 0) {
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
     * Highlights the given view button in orange and sets the other three view buttons to black;
     * the navigation and today buttons are left alone.
     */
    private void changeTextColor(View view) {
        ArrayList<View> buttons = new ArrayList<>();
        buttons.add(button_day);
        buttons.add(button_week);
        buttons.add(button_month);
        buttons.add(button_year);

        for (View button : buttons) {
            // Compared by identity against the listed button objects.
            if (button == view) {
                ((Button) button).setTextColor(getResources().getColor(R.color.ilink_orange));
            } else {
                ((Button) button).setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Saves the visible window so the next onResume can restore the zoom level even after the
     * renderer's window changes in between.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The visible range is stored here to restore the zoom level in onResume.
        resumeWithXMin = mRenderer.getXAxisMin();
        resumeWithXMax = mRenderer.getXAxisMax();
    }

    /**
     * Ratio of the screen width in pixels to 320. Example: a 1080 px wide display gives 3.375, and
     * a 320 px display gives 1.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return (float) displayMetrics.widthPixels / 320.0f;
    }

    /**
     * This method sets the zoom or drag data.
     */
    private void setZoomData(Date firstDate, Date lastDate, long minInterval) {
        Date  fromDate = null;
        Date  toDate = null;
        SimpleDateFormat sdf;

        // Days on x axis
        if (currentGraphMode == GRAPHDAY) {
            // The labels run to one day after the last data date.
            toDate = new Date(lastDate.getTime() + 86400000);

            // fromDate is only set here for a switch from weekly bars, and it is read only inside
            // the matching check below.
            if (fromWhichGraph == GRAPHWEEK) {
                // Zoomed in from the week graph
                fromDate = new Date(toDate.getTime() - (86400000L * 30));
            }

            List<Long> dates = GraphUtilities.generateDateLables(firstDate, toDate, 86400000, minInterval);

            if (!isNotificationReceived && fromWhichGraph == GRAPHWEEK) {
                // If the window starts after the data end, the view jumps to the last 30 days,
                // then is clamped so it does not start before the first label or end beyond the
                // last.
                if (mRenderer.getXAxisMin() > toDate.getTime()) {
                    mRenderer.setXAxisMin(fromDate.getTime() - (43200000));
                    mRenderer.setXAxisMax(toDate.getTime() + (43200000));
                    if (mRenderer.getXAxisMin() < dates.get(0)) {
                        mRenderer.setXAxisMin(dates.get(0) - (43200000));
                        mRenderer.setXAxisMax(toDate.getTime() + (43200000));
                    } else if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1) + (43200000)) {
                        mRenderer.setXAxisMin(dates.get(dates.size() - 1) - (43200000));
                        mRenderer.setXAxisMax(toDate.getTime() + (43200000));
                    }
                } else {
                    // Otherwise the left edge moves 12 hours earlier and the window becomes 30
                    // days and 12 hours wide. Example: a left edge of 1 Apr 00:00 gives 31 Mar
                    // 12:00 to 1 May 00:00, with the right end capped at the last label plus 12
                    // hours.
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - (43200000));
                    if (mRenderer.getXAxisMin() < dates.get(0)) {
                        mRenderer.setXAxisMin(dates.get(0) - (43200000));
                    }

                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + (86400000L * 30) + (43200000));
                    if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1)) {
                        mRenderer.setXAxisMax(dates.get(dates.size() - 1) + (43200000));
                    }
                }
            }

            // One label per day, with the two-digit-year user format.
            SimpleDateFormat sdf2 = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for (long date : dates) {
                mRenderer.addXTextLabel(date, sdf2.format(new Date(date)));
            }
        } else if (currentGraphMode == GRAPHWEEK) {
            // Weeks on x axis

            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(lastDate);

                // The labels end one week after the last day of the week containing the last data
                // date.
                toDate = sdf.parse(sdf.format(GraphUtilities.getLastDayOfWeek(cal).getTime()));
                toDate = new Date(toDate.getTime() + (86400000 * 7));

                // The target window spans 6 weeks when zooming out from days and 12 weeks when
                // zooming in from months.
                if (fromWhichGraph == GRAPHDAY) {
                    // Zoomed out from the day graph
                    fromDate = new Date(toDate.getTime() - (86400000L * 42));
                } else if (fromWhichGraph == GRAPHMONTH) {
                    // Zoomed in from the month graph
                    fromDate = new Date(toDate.getTime() - (86400000L * 84));
                }

                // Both ends are snapped to week starts. The first label sits one week before the
                // first data week, so the earliest bar has room on its left.
                cal.setTime(fromDate);
                fromDate = sdf.parse(sdf.format(GraphUtilities.getFirstDayOfWeek(cal).getTime()));
                cal.setTime(firstDate);
                firstDate = sdf.parse(sdf.format(new Date(GraphUtilities.getFirstDayOfWeek(cal).getTimeInMillis() - (86400000 * 7))));
            } catch (ParseException e) {
                Log.e(TAG, "setZoomData()", e);
                log.error("setZoomData() - ", e);
            }

            // These labels are spaced 7 days apart, one per week.
            List<Long> dates = GraphUtilities.generateDateLables(firstDate, toDate, (86400000L * 7), minInterval);

            // Weekly windows use a 3.5 day margin, and their width is 42 or 84 days depending on
            // the granularity left. The first check again moves a window lying entirely past the
            // data back onto its last weeks.
            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHDAY) {
                    if (mRenderer.getXAxisMin() > toDate.getTime()) {
                        mRenderer.setXAxisMin(fromDate.getTime() - (43200000 * 7));
                        mRenderer.setXAxisMax(toDate.getTime() + (43200000 * 7));
                        if (mRenderer.getXAxisMin() < dates.get(0)) {
                            mRenderer.setXAxisMin(dates.get(0) - (43200000 * 7));
                            mRenderer.setXAxisMax(toDate.getTime() + (43200000 * 7));
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - (43200000 * 7));
                        if (mRenderer.getXAxisMin() < dates.get(0)) {
                            mRenderer.setXAxisMin(dates.get(0) - (43200000 * 7));
                        }

                        // Example: with a left edge of 1 Mar after the margin shift, the right
                        // edge becomes 1 Mar plus 42 days plus 3.5 days, capped at the last label
                        // plus 3.5 days.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + (86400000L * 42) + (43200000 * 7));
                        if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1)) {
                            mRenderer.setXAxisMax(dates.get(dates.size() - 1) + (43200000 * 7));
                        }
                    }
                } else if (fromWhichGraph == GRAPHMONTH) {
                    if (mRenderer.getXAxisMin() > toDate.getTime()) {
                        mRenderer.setXAxisMin(fromDate.getTime() - (43200000 * 7));
                        mRenderer.setXAxisMax(toDate.getTime() + (43200000 * 7));
                        if (mRenderer.getXAxisMin() < dates.get(0)) {
                            mRenderer.setXAxisMin(dates.get(0) - (43200000 * 7));
                            mRenderer.setXAxisMax(toDate.getTime() + (43200000 * 7));
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - (43200000 * 7));
                        if (mRenderer.getXAxisMin() < dates.get(0)) {
                            mRenderer.setXAxisMin(dates.get(0) - (43200000 * 7));
                        }

                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + (86400000L * 84) + (43200000 * 7));
                        if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1)) {
                            mRenderer.setXAxisMax(dates.get(dates.size() - 1) + (43200000 * 7));
                        }
                    }
                }
            }

            SimpleDateFormat sdf2 = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for (long date : dates) {
                mRenderer.addXTextLabel(date, sdf2.format(new Date(date)));
            }
        } else if (currentGraphMode == GRAPHMONTH) {
            // Months on x axis
            Calendar cal = Calendar.getInstance();
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.setTime(firstDate);
            // The labels start on 1 January of the first data year.
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DATE, 1);
            Date wDate = cal.getTime();

            cal.setTime(lastDate);
            // Month index 10 with day 31 normalises to 1 December of the last data year.
            cal.set(Calendar.MONTH, 10);
            cal.set(Calendar.DATE, 31);
            Date yDate = cal.getTime();

            // 669600000L * 4 is 31 days, so the labels end about a month after that date.
            toDate = new Date(yDate.getTime() + (669600000L * 4));
            // The target window spans 744 days (96 × 7.75) when zooming in from years and 155 days
            // (20 × 7.75) when zooming out from weeks.
            if (fromWhichGraph == GRAPHYEAR) {
                // Zoomed in from the year graph
                fromDate = new Date(yDate.getTime() - (669600000L * 96));
            } else if (fromWhichGraph == GRAPHWEEK) {
                // Zoomed out from the week graph
                fromDate = new Date(yDate.getTime() - (669600000L * 20));
            }

            // Labels are 31 days apart from the first January, which is how monthly bars are
            // spaced.
            List<Long> dates = GraphUtilities.generateDateLables(wDate, toDate, (669600000L * 4), (669600000L * 4));

            // Monthly windows use a 15.5 day margin, matching the month zoom and pan limits.
            if (!isNotificationReceived) {
                if (fromWhichGraph == GRAPHYEAR) {
                    if (mRenderer.getXAxisMin() > toDate.getTime()) {
                        mRenderer.setXAxisMin(fromDate.getTime() - (669600000 * 2));
                        mRenderer.setXAxisMax(toDate.getTime() + (669600000 * 2));
                        if (mRenderer.getXAxisMin() < dates.get(0)) {
                            mRenderer.setXAxisMin(dates.get(0) - (669600000 * 2));
                            mRenderer.setXAxisMax(toDate.getTime() + (669600000 * 2));
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - (669600000 * 2));
                        if (mRenderer.getXAxisMin() < dates.get(0)) {
                            mRenderer.setXAxisMin(dates.get(0) - (669600000 * 2));
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + (669600000L * 96) + (669600000 * 2));
                        if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1)) {
                            mRenderer.setXAxisMax(dates.get(dates.size() - 1) + (669600000 * 2));
                        }
                    }
                } else if (fromWhichGraph == GRAPHWEEK) {
                    if (mRenderer.getXAxisMin() > toDate.getTime()) {
                        mRenderer.setXAxisMin(fromDate.getTime() - (669600000 * 2));
                        mRenderer.setXAxisMax(toDate.getTime() + (669600000 * 2));
                        if (mRenderer.getXAxisMin() < dates.get(0)) {
                            mRenderer.setXAxisMin(dates.get(0) - (669600000 * 2));
                            mRenderer.setXAxisMax(toDate.getTime() + (669600000 * 2));
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - (669600000 * 2));
                        if (mRenderer.getXAxisMin() < dates.get(0)) {
                            mRenderer.setXAxisMin(dates.get(0) - (669600000 * 2));
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + (669600000L * 20) + (669600000 * 2));
                        if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1)) {
                            mRenderer.setXAxisMax(dates.get(dates.size() - 1) + (669600000 * 2));
                        }
                    }
                }
            }

            // Month labels use the abbreviated month name and a two-digit year.
            SimpleDateFormat sdf2 = new SimpleDateFormat("MMM-yy", Locale.getDefault());
            for (long date : dates) {
                mRenderer.addXTextLabel(date, sdf2.format(new Date(date)));
            }
        } else if (currentGraphMode == GRAPHYEAR) {
            Calendar cal;
            cal = Calendar.getInstance();
            // The labels start on 1 January of the first data year and end on 1 January of the
            // last one.
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.setTime(firstDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DATE, 1);
            Date wDate = cal.getTime();

            cal.setTime(lastDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DATE, 1);
            Date yDate = cal.getTime();

            toDate = new Date(yDate.getTime());
            // The window jump target is 1116 days (144 × 7.75), three spacings of 372 days.
            fromDate = new Date(yDate.getTime() - (669600000L * 144));

            // Labels are 372 days apart (48 × 7.75 days), one per yearly bar.
            List<Long> dates = GraphUtilities.generateDateLables(wDate, toDate, (669600000L * 48), currentGraphMode);

            // Yearly windows use a 186 day margin, the same as the year zoom and pan limits.
            if (!isNotificationReceived) {
                if (mRenderer.getXAxisMin() > toDate.getTime()) {
                    mRenderer.setXAxisMin(fromDate.getTime() - (669600000L * 24));
                    mRenderer.setXAxisMax(toDate.getTime() + (669600000L * 24));
                    if (mRenderer.getXAxisMin() < dates.get(0)) {
                        mRenderer.setXAxisMin(dates.get(0) - (669600000L * 24));
                        mRenderer.setXAxisMax(toDate.getTime() + (669600000L * 24));
                    }
                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - (669600000L * 24));
                    if (mRenderer.getXAxisMin() < dates.get(0)) {
                        mRenderer.setXAxisMin(dates.get(0) - (669600000L * 24));
                    }
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + (669600000L * 144) + (669600000L * 24));
                    if (mRenderer.getXAxisMax() > dates.get(dates.size() - 1)) {
                        mRenderer.setXAxisMax(dates.get(dates.size() - 1) + (669600000L * 24));
                    }
                }
            }

            // Yearly labels show only the four-digit year.
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy", Locale.getDefault());
            for (long date : dates) {
                mRenderer.addXTextLabel(date, sdf2.format(new Date(date)));
            }
        }
    }

    /**
     * This method sets the bottom label
     */
    private void setRanges() {
        if (dateLabels != null) {
            String bottomLabel = GraphUtilities.getDateRangeLabels(dateLabels, mRenderer, currentGraph, currentGraphMode);
            if (bottomLabel.trim().length() > 0) {
                label_date_range.setText(bottomLabel);
            }
        }
    }

    /**
     * Avoids overlapping x-axis labels: when more than 25 points are visible only the labels at even indexes get a text
     */
    private void checkVisibleCount() {
        // Counts the label positions inside the current window. The format matches what
        // setZoomData used for the same granularity, so relabelling does not change how a label
        // looks.
        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels, mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
        SimpleDateFormat sdf;

        if (currentGraphMode == GRAPHMONTH) {
            sdf = new SimpleDateFormat("MMM-yy", Locale.getDefault());
        } else if (currentGraphMode == GRAPHYEAR) {
            sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
        }

        // Cleared first so each position gets exactly one label. The positions come from
        // dateLabels, that is, from the last fill.
        mRenderer.clearXTextLabels();
        if (visibleCount > 25) {
            int i = 0;
            // The alternation runs over the whole sorted array, not only the visible part, so a
            // given position keeps its text or blank while panning.
            for (Double date : Arrays.asList(dateLabels)) {
                if (i % 2 == 0) {
                    mRenderer.addXTextLabel(date.longValue(), sdf.format(new Date(date.longValue())));
                } else {
                    mRenderer.addXTextLabel(date.longValue(), "");
                }
                i++;
            }
        } else {
            for (Double date : Arrays.asList(dateLabels)) {
                mRenderer.addXTextLabel(date.longValue(), sdf.format(new Date(date.longValue())));
            }
        }
    }

    /**
     * Reapplies the captions of the view and today buttons from string resources. Each button is
     * checked for null because the views exist only after onCreateView.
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
     * Reloads the data for the current view after a notification without moving the visible
     * window. The granularity and reset flag are reset as the view buttons do it, but while
     * isNotificationReceived is set the label builders skip every window change. Nothing happens
     * before the view has been created.
     */
    public void refreshGraphOnNotification() {
        if (graphLayout != null) {
            // Must be set before fillData, because setXAxisLabels and setZoomData read it during
            // the refill.
            isNotificationReceived = true;
            // To force the graph again to retrieve the data from the database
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

            // Because isGraphReset is true, the refill takes the reset branch for the current
            // view, rebuilding labels from the new data while leaving the x window untouched.
            fillData(currentGraph);
            if (graphDatas.size() > 0) {
                // Uses the same pan limits as the view buttons, without moving the window.
                if (currentGraph.equals(DAY)) {
                    // The same limits the day button sets: the first and last labels with a 12
                    // hour margin.
                    mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - (43200000), dateLabels[dateLabels.length - 1].longValue() + (43200000), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                } else if (currentGraph.equals(MONTH)) {
                    // The month end plus 12 hours, as after a reset, and one extra day.
                    Calendar cal = Calendar.getInstance();
                    // The last day of the current month at 12:00. Plus one day, the right limit
                    // for April becomes 1 May 12:00, the same as after the month button.
                    cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    cal.set(Calendar.HOUR_OF_DAY, 12);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);
                    mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - (86400000), cal.getTimeInMillis() + (86400000), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                } else if (currentGraph.equals(YEAR)) {
                    // The same 46.5 day margin on both sides as the year button.
                    mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - (669600000L * 6), dateLabels[dateLabels.length - 1].longValue() + (669600000L * 6), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                } else {
                    // Week view: one day before the first label, up to the current right edge of
                    // the window.
                    mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - (86400000), mRenderer.getXAxisMax(),
                            mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                }
            }
            mChart.repaint();
            // Cleared after the repaint, so later zooms and view buttons position the window
            // again.
            isNotificationReceived = false;
        }
    }
}
