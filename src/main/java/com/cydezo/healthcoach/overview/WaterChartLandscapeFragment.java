/*
 * Draws a water chart in landscape as an achartengine line chart over time. It offers day, week,
 * month and year ranges, step buttons, and pinch zoom that moves between day, week, month and year
 * levels. Range buttons and the today button set currentGraph and currentGraphMode and then call
 * fillData. fillData asks GewichtDataHelper for points, rebuilds the single TimeSeries and,
 * through setXAxisLabels and setYAxisLabels, the renderer's text labels and visible window; it
 * then reads dateLabels back from the renderer. The zoom listener counts visible labels and, past
 * per-level thresholds, changes currentGraphMode and fromWhichGraph, then refills so setZoomData
 * can place the window for the new level. onStop and onResume carry the visible X range across a
 * stop.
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
 * In landscape mode Fragment class to create graph of type Water
 */
public class WaterChartLandscapeFragment extends Fragment

{

    /**
     * This is Log Tag
     */
    private static final String TAG = "WaterChartLandscapeFragment";

    /**
     * SLF4J logger used alongside android.util.Log; each catch block in this class writes the
     * exception to both.
     */
    private final Logger log = LoggerFactory.getLogger(WaterChartLandscapeFragment.class);

    /**
     * Sorted X positions, in epoch milliseconds as doubles, of the renderer's X text labels, read
     * back after each non-empty fillData. The buttons, the zoom listener and setRanges treat its
     * first and last entries as the span of the data. It stays null until a fill returns points.
     */
    private Double[] dateLabels;
    /**
     * Graph type keys passed to fillData and on to GewichtDataHelper; currentGraph holds one of
     * them and is always compared with equals.
     */
    private final String WEEK="Week",DAY="Day",MONTH="MONTH",YEAR="Year";
    /**
     * Values stored in fromWhichGraph to record the level a zoom change came from; setZoomData
     * reads them to pick how wide the new window is.
     */
    private final int GRAPHWEEK = 1, GRAPHDAY = 0,GRAPHMONTH=2,GRAPHYEAR=3,GRAPHNONE=-1;
    /**
     * Starts at 0, the GRAPHDAY value, and is changed only inside the zoom listener; range buttons
     * and the today button leave it as it was.
     */
    private int fromWhichGraph = 0;
    private Button button_day = null,
            button_week = null,
            button_month = null,
            button_year = null,
            button_previous = null,
            button_next = null,
            button_today = null;
    /**
     * Receives the text from setRanges; it keeps its old text when GraphUtilities returns a blank
     * range.
     */
    private TextView label_date_range = null;
    private LinearLayout graphLayout=null;
    private XYMultipleSeriesDataset mDataset = null;
    /**
     * Shared by every handler: axis range, pan limits, zoom limits and text labels all live here,
     * and onStop reads its range.
     */
    private XYMultipleSeriesRenderer mRenderer = null;
    private GraphicalView mChart = null;
    /**
     * The only series in mDataset; fillData clears it and setXAxisLabels adds one point for each
     * entry that parses.
     */
    private TimeSeries mCurrentSeries = null;
    private XYSeriesRenderer mSeriesRenderer = null;
    /**
     * Visible X range saved in onStop and put back in onResume; a 0 in either one means nothing
     * has been saved yet.
     */
    private double resumeWithXMin=0,resumeWithXMax=0;
    private String currentGraph = WEEK;
    // zoom level: -1 none, 0 day, 1 week, 2 month, 3 year
    private int currentGraphMode = GRAPHNONE;
    /**
     * Display width in pixels divided by 320, set in onCreateView before loadChart; line width,
     * point size, text sizes and margins are multiplied by it.
     */
    private float multiplicationFactor = 0;
    /**
     * Points from the last fillData call. Handlers check its size before they index dateLabels,
     * because an empty fill leaves dateLabels as the previous fill left it.
     */
    private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();
    /**
     * Created in onCreateView, and again in onResume if it is null.
     */
    private GewichtDataHelper gewichtData=null;
    /**
     * When true, the next setXAxisLabels places the default window for currentGraph and then
     * clears the flag. When false, it hands window placement to setZoomData for the current level.
     * Range buttons and the today button set it before they fill.
     */
    private boolean isGraphReset=true;
    /**
     * True only while refreshGraphOnNotification runs; while set, setXAxisLabels and setZoomData
     * rebuild labels but never change the X axis min or max.
     */
    private boolean isNotificationReceived = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_water_chart_landscape, container, false);
        // Must be computed before loadChart, because initChart and setRenderingStyle scale sizes
        // with it; a 1080 px wide display gives 1080 / 320 = 3.375.
        multiplicationFactor = getMultiplicationFactor();
        gewichtData=new GewichtDataHelper(getActivity());
        graphLayout=(LinearLayout) view.findViewById(R.id.chartLayout);
        label_date_range = (TextView) view.findViewById(R.id.label_date_range);
        button_day = (Button) view.findViewById(R.id.button_day);
        button_week=(Button)view.findViewById(R.id.button_week);
        button_month=(Button)view.findViewById(R.id.button_month);
        button_year=(Button)view.findViewById(R.id.button_year);
        button_previous=(Button)view.findViewById(R.id.button_previous);
        button_next=(Button)view.findViewById(R.id.button_next);
        button_today=(Button)view.findViewById(R.id.button_today);

        button_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the pressed range button orange and the other three black.
                changeTextColor(v);
                // Data is loaded on the UI thread, since the renderer and series are read while
                // the chart draws. The chart is repainted and the range label updated there too.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        isGraphReset=true;
                        currentGraph = DAY;
                        // With mode -1 and isGraphReset true, setXAxisLabels parses each point's
                        // full yyyy-MM-dd date, uses the one-day label allowance and centres the
                        // window on today.
                        currentGraphMode = -1;
                        fillData(DAY);
                        if (graphDatas.size() > 0) {
                            // Pan range is the first and last label widened by 43200000 ms (12
                            // hours) on each side, so panning stops half a day past the outermost
                            // daily labels.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 43200000L,
                                    dateLabels[dateLabels.length - 1].longValue() + 43200000L, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }

                        // This runs on the UI thread, so runOnUiThread carries out the action at
                        // once instead of queueing it, and the repaint sees the newly filled
                        // series.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });

                    }
                });
                // Calling run() instead of start() makes the Runnable execute right here on the
                // click thread; no second thread is created, and everything finishes before
                // onClick returns.
                t.run();
            }
        });
        button_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextColor(v);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        isGraphReset=true;
                        currentGraph = WEEK;
                        currentGraphMode = -1;
                        fillData(WEEK);
                        if (graphDatas.size() > 0) {
                            // Left limit is one day (86400000 ms) before the first label. The
                            // right limit is the window end just set by the reset, half a day
                            // after the current week's last day, so the week view cannot pan past
                            // the current week.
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
                t.run();
            }
        });
        button_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextColor(v);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        isGraphReset=true;
                        currentGraph = MONTH;
                        currentGraphMode = -1;
                        fillData(MONTH);
                        if (graphDatas.size() > 0) {
                            // Right limit is the reset window end plus one day; the window ends 12
                            // hours after the month's last day, so panning can reach 36 hours past
                            // that day.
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
                t.run();
            }
        });
        button_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextColor(v);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        isGraphReset=true;
                        currentGraph = YEAR;
                        // Mode 2 is sent to GewichtDataHelper, and the zoom listener treats the
                        // year view as the month level from its first zoom.
                        currentGraphMode = 2;
                        fillData(YEAR);
                        if (graphDatas.size() > 0) {
                            // 2678400000 ms is 31 days, so 15/10 of it pads 46.5 days (4017600000
                            // ms) beyond the first and last month labels. The multiplication
                            // happens before the long division, so the result is exact.
                            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 2678400000L * 15 / 10, dateLabels[dateLabels.length - 1].longValue() + 2678400000L * 15 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mChart.repaint();
                                setRanges();
                            }
                        });
                    }
                });
                t.run();
            }
        });
        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is done before a fill has produced labels; the repaint and range refresh
                // at the end also sit inside this check.
                if (dateLabels != null) {

                    if (graphDatas.size() > 0) {
                        // Zoom limits are rebuilt from the data span for the current level before
                        // stepping: 6 × 31 days either side at the year level, and half a unit at
                        // the month, week and day levels and when no level is set.
                        if (currentGraphMode == 3) {

                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000L * 6, dateLabels[dateLabels.length - 1] + 2678400000L * 6, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == 2) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000L * 5 / 10, dateLabels[dateLabels.length - 1] + 2678400000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == 1) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 604800000L * 5 / 10, dateLabels[dateLabels.length - 1] + 604800000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == 0) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 86400000L * 5 / 10, dateLabels[dateLabels.length - 1] + 86400000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 86400000L * 5 / 10, dateLabels[dateLabels.length - 1] + 86400000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }

                        double currentMinLabel = mRenderer.getXAxisMin();
                        double currentMaxLabel = mRenderer.getXAxisMax();

                        Date date = new Date((long) currentMinLabel);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        // Moves the window start to 12:00 of its day: HOUR 0 with AM_PM 1 is noon,
                        // then minutes, seconds and milliseconds are cleared.
                        calendar.set(Calendar.HOUR, 0);
                        calendar.set(Calendar.AM_PM, 1);
                        calendar.clear(Calendar.MINUTE);
                        calendar.clear(Calendar.SECOND);
                        calendar.clear(Calendar.MILLISECOND);

                        date = calendar.getTime();

                        // GraphUtilities counts the entries of dateLabels between the current axis
                        // min and max; the step below is that many units of the current level.
                        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels,currentMinLabel,currentMaxLabel);

                        double labelInterval = 0;
                        double startTime = date.getTime();
                        if (currentGraphMode == 3) {
                            // 32140800000 ms is 372 days (12 × 31). A week view showing 5 labels
                            // steps 5 × 604800000 ms, which is 35 days.
                            labelInterval = 32140800000L * visibleCount;
                        } else if (currentGraphMode == 2) {
                            labelInterval = 2678400000L * visibleCount;
                        } else if (currentGraphMode == 1) {
                            labelInterval = 604800000L * visibleCount;
                        } else {
                            labelInterval = 86400000L * visibleCount;
                        }

                        // The new window is exactly one step wide and begins one step after the
                        // noon-aligned start, so it starts where the old window would end for an
                        // evenly filled view.
                        startTime += labelInterval;
                        double endTime = startTime + labelInterval;
                        // Limit max value:
                        double maxZoomValue = mRenderer.getZoomLimits()[1];

                        // An end past the right zoom limit slides the whole window back by the
                        // overshoot and keeps its width; an end 10 days over the limit moves both
                        // start and end 10 days earlier.
                        if (endTime > maxZoomValue) {
                            double diff = endTime - maxZoomValue;
                            endTime -= diff;
                            startTime -= diff;
                        }

                        mRenderer.setXAxisMax(endTime);
                        mRenderer.setXAxisMin(startTime);

                    }

                    // Reached even when graphDatas is empty, so the chart and range text are
                    // refreshed without any change to the axes.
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
                        // Same zoom limits per level as the next button, recomputed so that the
                        // clamp below uses the current data span.
                        if (currentGraphMode == 3) {

                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000L * 6, dateLabels[dateLabels.length - 1] + 2678400000L * 6, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == 2) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000L * 5 / 10, dateLabels[dateLabels.length - 1] + 2678400000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == 1) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 604800000L * 5 / 10, dateLabels[dateLabels.length - 1] + 604800000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else if (currentGraphMode == 0) {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 86400000L * 5 / 10, dateLabels[dateLabels.length - 1] + 86400000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        } else {
                            mRenderer.setZoomLimits(new double[]{dateLabels[0] - 86400000L * 5 / 10, dateLabels[dateLabels.length - 1] + 86400000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                        }

                        double currentMinLabel = mRenderer.getXAxisMin();
                        double currentMaxLabel = mRenderer.getXAxisMax();

                        Date date = new Date((long) currentMinLabel);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        calendar.set(Calendar.HOUR, 0);
                        calendar.set(Calendar.AM_PM, 1);
                        calendar.clear(Calendar.MINUTE);
                        calendar.clear(Calendar.SECOND);
                        calendar.clear(Calendar.MILLISECOND);
                        date = calendar.getTime();

                        // Same count as the next button; the step width depends on how many labels
                        // are visible now.
                        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels,currentMinLabel,currentMaxLabel);

                        double labelInterval = 0;
                        double startTime = date.getTime();
                        if (currentGraphMode == 3) {
                            labelInterval = 32140800000L * visibleCount;
                        } else if (currentGraphMode == 2) {
                            labelInterval = 2678400000L * visibleCount;
                        } else if (currentGraphMode == 1) {
                            labelInterval = 604800000L * visibleCount;
                        } else {
                            labelInterval = 86400000L * visibleCount;
                        }

                        // Mirror of the next button: the window starts one step before the
                        // noon-aligned start, so its end falls exactly on that start.
                        startTime -= labelInterval;
                        double endTime = startTime + labelInterval;

                        // Limit min value:
                        double minZoomValue = mRenderer.getZoomLimits()[0];
                        // A start before the left zoom limit slides the window forward by the
                        // shortfall and keeps its width.
                        if (startTime < minZoomValue) {
                            double diff = minZoomValue - startTime;
                            startTime += diff;
                            endTime += diff;
                        }

                        mRenderer.setXAxisMax(endTime);
                        mRenderer.setXAxisMin(startTime);

                    }


                    mChart.repaint();
                    setRanges();

                }
            }
        });
        button_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the reset flag set, the fill below puts the window back on the current day,
                // week, month or year.
                isGraphReset=true;
                // The button works on the calling (UI) thread, like the range buttons. It
                // restores the same default zoom level as the
                // range button for the current graph.
                if (currentGraph.equals(YEAR)) {
                    currentGraphMode = 2;
                } else {
                    currentGraphMode = -1;
                }
                // Refills with the current graph type; unlike the range buttons, this handler does
                // not recompute the pan limits.
                fillData(currentGraph);
                mChart.repaint();
                setRanges();

            }
        });

        // Fragment fields outlive the view, so on a rebuilt view the existing dataset, renderer
        // and data are kept and only the first creation calls loadChart.
        if (mChart == null)
        {
            loadChart();
        }

        // A new GraphicalView is built on each view creation, drawing the same dataset and
        // renderer.
        mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.overview_background);
        // Each pan step refreshes the date range text; nothing is done when a pan ends.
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
            public void zoomApplied(ZoomEvent ze) {
                // The first zoom from an unset level picks the month level for the year view and
                // the day level for every other view.
                if (currentGraphMode == -1) {
                    if (currentGraph.equals(YEAR)) {
                        currentGraphMode = 2;
                    } else {
                        currentGraphMode = 0;
                    }
                }
                double currentMinLabel = mRenderer.getXAxisMin();
                double currentMaxLabel = mRenderer.getXAxisMax();
                // Stays 0 when there are no labels; the less-than checks below then treat the view
                // as zoomed in.
                int visibleCount = 0;
                if (dateLabels != null && dateLabels.length > 0) {
                    visibleCount=GraphUtilities.getVisiblePointsCount(dateLabels,currentMinLabel,currentMaxLabel);
                }

                // Same zoom limits per level as the step buttons, rebuilt on each zoom event from
                // the first and last labels.
                if (graphDatas.size() > 0) {
                    if (currentGraphMode == 3) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000L * 6, dateLabels[dateLabels.length - 1] + 2678400000L * 6, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == 2) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 2678400000L * 5 / 10, dateLabels[dateLabels.length - 1] + 2678400000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == 1) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 604800000L * 5 / 10, dateLabels[dateLabels.length - 1] + 604800000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else if (currentGraphMode == 0) {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0] - 86400000L * 5 / 10, dateLabels[dateLabels.length - 1] + 86400000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    } else {
                        mRenderer.setZoomLimits(new double[]{dateLabels[0], dateLabels[dateLabels.length - 1], mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                    }

                }
                // Level thresholds on visible labels: week changes to day below 4 and to month
                // above 17; month changes to week below 3 and to year above 34; day changes to
                // week above 40; year changes to month below 2. fromWhichGraph records the level
                // being left.
                switch (currentGraphMode) {
                    case 1:
                        // Zooming a week view in until 3 weekly labels show drops to the day
                        // level, refills with daily points and sets pan limits half a day past the
                        // first and last labels.
                        if (visibleCount < 4) {
                            currentGraphMode = 0;
                            fromWhichGraph = GRAPHWEEK;
                            // isGraphReset is already false unless the previous fill returned no
                            // points, so this fill goes through setZoomData, which places the
                            // window for the new level.
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 86400000L * 5 / 10, dateLabels[dateLabels.length - 1] + 86400000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        } else if (visibleCount > 17) {
                            currentGraphMode = 2;
                            fromWhichGraph = GRAPHWEEK;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 2678400000L * 5 / 10, dateLabels[dateLabels.length - 1] + 2678400000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;

                    case 2:
                        if (visibleCount < 3) {

                            currentGraphMode = 1;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 604800000L * 5 / 10, dateLabels[dateLabels.length - 1] + 604800000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }

                        } else if (visibleCount > 34) {
                            // Zooming out past 34 monthly labels moves to the year level, with pan
                            // limits 6 × 31 days beyond the first and last year labels.
                            currentGraphMode = 3;
                            fromWhichGraph = GRAPHMONTH;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 2678400000L * 6, dateLabels[dateLabels.length - 1] + 2678400000L * 6, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;

                    case 0:
                        // The day level has only an upper bound; zooming further in at the day
                        // level never changes the level.
                        if (visibleCount > 40) {
                            currentGraphMode = 1;
                            fromWhichGraph = GRAPHDAY;
                            fillData(currentGraph);

                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 604800000L * 5 / 10, dateLabels[dateLabels.length - 1] + 604800000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;
                    case 3:
                        // Fewer than 2 year labels in view returns to the month level, padded half
                        // a month at each end.
                        if (visibleCount < 2) {
                            currentGraphMode = 2;
                            fromWhichGraph = GRAPHYEAR;
                            fillData(currentGraph);
                            if (graphDatas.size() > 0) {
                                mRenderer.setPanLimits(new double[]{dateLabels[0] - 2678400000L * 5 / 10, dateLabels[dateLabels.length - 1] + 2678400000L * 5 / 10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
                                mChart.repaint();
                            }
                        }
                        break;

                    default:
                        break;
                }

                // After any level change, labels are rebuilt and thinned for the new count, then
                // the range text is updated.
                if (dateLabels != null) {

                    checkVisibleCount();
                    setRanges();
                }

            }

            @Override
            public void zoomReset() {
            }
        }, true, true);

        // Sets the touch selection buffer on the renderer to 20.
        mRenderer.setSelectableBuffer(20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        graphLayout.addView(mChart, params);
        setRanges();
        // A rebuilt view starts with default button colours, so the button for currentGraph is
        // turned orange again.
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
     * Builds the dataset and renderer, styles them and fills the week view. It must run after the
     * buttons are found in onCreateView, since it colours button_week, and before the chart view
     * is created, since the listeners use mRenderer and mDataset.
     */
    public void loadChart()
    {
        initChart();
        setRenderingStyle();
        fillData(WEEK);
        if (graphDatas.size() > 0) {
            // Same pan limits as the week button: one day before the first label to the end of the
            // window set by the reset.
            mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
        }
        changeTextColor(button_week);
    }
    /**
     * One TimeSeries and one series renderer; fillData clears and refills this same series, so the
     * GraphicalView keeps drawing the objects created here.
     */
    public void initChart(){
        // Create series
        mDataset = new XYMultipleSeriesDataset();
        mCurrentSeries = new TimeSeries("Dates");
        mDataset.addSeries(mCurrentSeries);

        // Create renderers
        mRenderer = new XYMultipleSeriesRenderer();
        mSeriesRenderer = new XYSeriesRenderer();
        mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        mSeriesRenderer.setFillPoints(true);
        // Line width is 2 × multiplicationFactor, e.g. 6.75 px at a factor of 3.375.
        mSeriesRenderer.setLineWidth(multiplicationFactor * 2);
        mSeriesRenderer.setColor(getResources().getColor(R.color.graph_datapoint));

        mRenderer.addSeriesRenderer(mSeriesRenderer);
    }

    /**
     * Only horizontal pan and zoom are enabled, legend and zoom buttons are hidden, and text and
     * point sizes scale with multiplicationFactor, which must already be set.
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
        mRenderer.setYLabelsPadding(10);
        mRenderer.setXLabelsAngle(-45);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        // Point size is 3 × factor; alternate line height below is 10 × factor.
        mRenderer.setPointSize(3 * multiplicationFactor);
        mRenderer.setInScroll(true);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(multiplicationFactor * 8);
        mRenderer.setLabelsTextSize(multiplicationFactor * 8);
        mRenderer.setAxisTitleTextSize(8 * multiplicationFactor);
        // Margins are top, left, bottom and right in achartengine's order. The left margin is 45 ×
        // factor when Constants.multiplicationFactor is exactly 1.0 and 35 × factor otherwise;
        // this test reads the Constants value, not this class's field.
        if (Constants.multiplicationFactor == 1.0) {
            mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor), (int) (45 * multiplicationFactor), (int) (18 * multiplicationFactor), (int) (multiplicationFactor * 10)});
        } else {
            mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor), (int) (35 * multiplicationFactor), (int) (18 * multiplicationFactor), (int) (multiplicationFactor * 10)});
        }
        mRenderer.setShowTickMarks(false);
        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(multiplicationFactor * 10);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_lable_background));
    }

    /***
     * Fill Graph .
     * @param graphType
     *            String graphType
     */
    public void fillData(String graphType) {

        // GewichtDataHelper receives both graphType and currentGraphMode, so callers set the mode
        // first. With no points, the series, labels and dateLabels keep their previous contents.
        graphDatas=gewichtData.getWaterChartGraphData(graphType, currentGraphMode);
        if (graphDatas.size() > 0) {
            // The series is cleared only when replacement points exist; setXAxisLabels adds the
            // new points while it builds the X labels.
            mCurrentSeries.clear();
            setXAxisLabels(graphDatas, graphType);
            setYAxisLabels(graphDatas, graphType);
            // dateLabels comes from the renderer's text label positions, not from the data points,
            // and sorting puts the earliest at index 0 and the latest at the end.
            dateLabels = mRenderer.getXTextLabelLocations();
            Arrays.sort(dateLabels);
        }

    }

    /***
     * Set X-Axis values
     * @param graphDatas
     *            data points of the graph
     * @param graphType
     *            String graphType
     */
    public void setXAxisLabels(ArrayList<GraphData> graphDatas,String graphType){
        // Old X text labels are removed first; exactly one branch below adds the new set.
        mRenderer.clearXTextLabels();
        Date date = null;
        Date previousDate = null;
        // counter 1 marks the first item handled, which is the last list entry because the loop
        // runs backward.
        int counter = 1;
        // Walking from the last entry to entry 0, previousDate keeps the date of the last entry
        // and date ends with the date of entry 0.
        for (int i = graphDatas.size() - 1; i >= 0; i--) {
            GraphData graphData = graphDatas.get(i);
            try {
                Date pointDate = null;
                // For the day, week and month types the point date depends on the level: month and
                // year at level 2, the start of its year at level 3, and the full yyyy-MM-dd date
                // at any other level.
                if (graphType.equals(DAY) || graphType.equals(WEEK)  || graphType.equals(MONTH)) {
                    if (currentGraphMode == 2) {
                        // Month and year are joined and parsed as MM-yyyy, giving the first day of
                        // that month at midnight.
                        pointDate = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphData.getMonth()+"-"+graphData.getYear());
                        mCurrentSeries.add(pointDate, graphData.getValue());
                    } else if (currentGraphMode == 3) {
                        // The first element returned by getYearsStartEndDate is used as the
                        // point's date.
                        List<Date> startEndDate = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                        pointDate = startEndDate.get(0);
                        mCurrentSeries.add(pointDate, graphData.getValue());
                    } else {
                        pointDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(graphData.getDate());
                        mCurrentSeries.add(pointDate, graphData.getValue());
                    }

                } else if (graphType.equals(YEAR)) {

                    // YEAR treats an unset level like level 2 and plots one point per month.
                    if (currentGraphMode == 2 || currentGraphMode == -1) {
                        pointDate = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphData.getMonth() + "-" + graphData.getYear());
                        mCurrentSeries.add(pointDate, graphData.getValue());

                    } else if (currentGraphMode == 3) {
                        List<Date> startEndDate = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                        pointDate = startEndDate.get(0);
                        mCurrentSeries.add(pointDate, graphData.getValue());
                    } else {
                        pointDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(graphData.getDate());
                        mCurrentSeries.add(pointDate, graphData.getValue());
                        SimpleDateFormat graphLableDateFormat = new SimpleDateFormat(
                                "MM/dd/yy", Locale.ENGLISH);
                    }

                }

                if (counter == 1) {
                    previousDate = pointDate;
                } else {
                    date = pointDate;
                }

            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ",e);
            }
            counter++;
        }

        // With exactly one point, previousDate and date are that point's date.
        if (graphDatas.size() - 1 == 0) {
            date = previousDate;
        }
        // Label allowance by level: 1 day at level 0 and when unset, 7 days at level 1, 31 days at
        // level 2, 372 days at level 3.
        long allowedMilliSeconds = 86400000L;
        if (currentGraphMode == 2) {
            allowedMilliSeconds = 2678400000L;
        } else if (currentGraphMode == 1) {
            allowedMilliSeconds = 604800000L;
        } else if (currentGraphMode == 3) {
            allowedMilliSeconds = 32140800000L;
        }

        // The branch follows the field currentGraph rather than the graphType argument; every
        // caller passes the current graph, since loadChart passes WEEK while currentGraph starts
        // as WEEK.
        if (currentGraph.equals(DAY)) {
            SimpleDateFormat fromDfm = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Reset branch: place the default window for this range, build labels from the data
            // start, and clear the flag so later fills go through setZoomData.
            if (isGraphReset==true) {
                isGraphReset=false;

                Date firstDate = null;
                Date lastDate = null;
                try {

                    Date currentDate = new Date();
                    // Formatting to yyyy-MM-dd and parsing back drops the time of day, so both
                    // give today at midnight.
                    firstDate = fromDfm.parse(fromDfm.format(currentDate));
                    lastDate = fromDfm.parse(fromDfm.format(currentDate));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ",e);
                }

                if(!isNotificationReceived){
                    // The window is today ±12 hours, showing a single day.
                    mRenderer.setXAxisMin(firstDate.getTime() - 86400000L * 5 / 10);
                    mRenderer.setXAxisMax(lastDate.getTime() + 86400000L * 5 / 10);
                }

                // Daily labels from previousDate to today.
                List<Long> dateLables = GraphUtilities.generateDateLables(previousDate, lastDate, 86400000L, allowedMilliSeconds);
                // Constants.DATE_FORMAT with a two-digit year.
                SimpleDateFormat dfm = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

                for (long i : dateLables) {
                    mRenderer.addXTextLabel(i, dfm.format(new Date(i)));
                }
            } else {
                setZoomData(previousDate,date,allowedMilliSeconds);
            }

        } else if (currentGraph.equals(WEEK)) {
            SimpleDateFormat fromDfm = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset==true) {
                isGraphReset=false;

                Date firstDate = null;
                Date lastDate = null;
                try {
                    Calendar cal = Calendar.getInstance();
                    Date d = new Date();
                    cal.setTime(d);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);
                    // GraphUtilities gives the first and last day of the current week; the round
                    // trip through yyyy-MM-dd makes both midnight, and the window spans them ±12
                    // hours.
                    firstDate = fromDfm.parse(fromDfm.format(GraphUtilities.getFirstDayOfTheWeek(cal).getTime()));
                    cal.setTime(d);
                    lastDate = fromDfm.parse(fromDfm.format(GraphUtilities.getLastDayOfTheWeek(cal).getTime()));

                    // The data start moves back to the first day of its own week, so weekly labels
                    // begin on a week start.
                    cal.setTime(previousDate);
                    previousDate = fromDfm.parse(fromDfm.format(GraphUtilities.getFirstDayOfTheWeek(cal).getTime()));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ",e);
                }

                if(!isNotificationReceived){
                    mRenderer.setXAxisMin(firstDate.getTime() - 86400000L * 5 / 10);
                    mRenderer.setXAxisMax(lastDate.getTime() + 86400000L * 5 / 10);
                }

                // Labels 604800000 ms (7 days) apart, from that week start to the current week's
                // last day.
                List<Long> dateLables = GraphUtilities.generateDateLables(previousDate, lastDate, 604800000L, allowedMilliSeconds);
                SimpleDateFormat dfm = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

                for (long i : dateLables) {
                    mRenderer.addXTextLabel(i, dfm.format(new Date(i)));
                }
            } else {
                setZoomData(previousDate,date,allowedMilliSeconds);

            }

        } else if (currentGraph.equals(MONTH)) {
            SimpleDateFormat fromDfm = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset==true) {
                isGraphReset=false;

                Date firstDate = null;
                Date lastDate = null;
                try {
                    Calendar cal = Calendar.getInstance();
                    Date d = new Date();
                    cal.setTime(d);
                    // The month length is read before the day is changed, then the first and last
                    // day of the current month are taken at midnight.
                    int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    firstDate = fromDfm.parse(fromDfm.format(cal.getTime()));
                    cal.setTime(d);
                    cal.set(Calendar.DAY_OF_MONTH, lastDay);
                    lastDate = fromDfm.parse(fromDfm.format(cal.getTime()));

                    // The data start moves to the first day of its month.
                    cal.setTime(previousDate);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    previousDate = fromDfm.parse(fromDfm.format(cal.getTime()));

                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ",e);
                }

                if(!isNotificationReceived){
                    mRenderer.setXAxisMin(firstDate.getTime() - 86400000L * 5 / 10);
                    mRenderer.setXAxisMax(lastDate.getTime() + 86400000L * 5 / 10);
                }

                // Labels are 31 days apart, and every second one gets empty text, so only half of
                // the positions show a date.
                List<Long> dateLables = GraphUtilities.generateDateLables(previousDate, lastDate, 2678400000L, allowedMilliSeconds);
                SimpleDateFormat dfm = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
                int counter1 = 0;
                for (long i : dateLables) {

                    if (counter1 % 2 == 0) {
                        mRenderer.addXTextLabel(i, dfm.format(new Date(i)));
                    } else {
                        mRenderer.addXTextLabel(i, "");
                    }
                    counter1++;

                }
            } else {
                setZoomData(previousDate,date,allowedMilliSeconds);
            }

        } else if (currentGraph.equals(YEAR)) {
            if (isGraphReset==true) {
                isGraphReset=false;

                Date firstDate = null;
                Date lastDate = null;

                // firstDate is January 1 of the current year, keeping the current time of day.
                // Month 10 is November, which has no day 31, so the default lenient Calendar rolls
                // lastDate over to December 1.
                Calendar cal1 = Calendar.getInstance();
                Date d = new Date();
                cal1.setTime(d);
                cal1.set(Calendar.MONTH, 0);
                cal1.set(Calendar.DAY_OF_MONTH, 1);
                firstDate = cal1.getTime();
                cal1.setTime(d);
                cal1.set(Calendar.MONTH, 10);
                cal1.set(Calendar.DAY_OF_MONTH, 31);
                lastDate = cal1.getTime();

                // The data start moves to January 1 of its year.
                Calendar cal = Calendar.getInstance();
                cal.setTime(previousDate);
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                previousDate = cal.getTime();

                if(!isNotificationReceived){
                    // Padding is half of 31 days, 1339200000 ms, at each end.
                    mRenderer.setXAxisMin(firstDate.getTime() - 2678400000L * 5 / 10);
                    mRenderer.setXAxisMax(lastDate.getTime() + 2678400000L * 5 / 10);
                }

                // Monthly labels from that January to the December date, shown as MMM-yy.
                List<Long> dateLables = GraphUtilities.generateDateLables(previousDate, lastDate, 2678400000L, 2678400000L);

                SimpleDateFormat graphLableDateFormat = new SimpleDateFormat("MMM-yy", Locale.getDefault());

                for (long i : dateLables) {

                    mRenderer.addXTextLabel(i, graphLableDateFormat.format(new Date(i)));

                }
            } else {
                setZoomData(previousDate,date,allowedMilliSeconds);
            }

        }
        // Zero automatic X labels, so only the text labels added above are drawn.
        mRenderer.setXLabels(0);
    }

    /***
     * Set Y-Axis values
     * @param graphDatas
     *            data points of the graph
     * @param graphType
     *            String graphType
     */
    public void setYAxisLabels(ArrayList<GraphData> graphDatas,String graphType){

        // Only runs for a non-empty list, which fillData already guarantees.
        if(graphDatas.size()>0){
            // The inputs are fixed at 25 and 80, so the Y ticks do not depend on the points; the
            // returned array holds min, max and interval.
            double yMaxAndMin[]= GraphUtilities.getYAxisMaxAndMinValues(25.0,80.0);
            double min=yMaxAndMin[0];
            double max=yMaxAndMin[1];
            double interval=yMaxAndMin[2];

            // The visible Y axis is fixed at 20 to 85, whatever the computed min and max.
            mRenderer.setYAxisMin(20);
            mRenderer.setYAxisMax(85);
            // Tick count is the range divided by the interval, truncated; for example min 20, max
            // 80 and interval 10 give 6.
            int howMany=(int)((max-min)/interval);
            List<Double> ticks = MathHelper.getLabels(min, max, howMany);
            // Eleven or more ticks are thinned by GraphUtilities.removeOddLabels.
            if (ticks.size() >= 11) {
                ticks = GraphUtilities.removeOddLabels(ticks);
            }
            mRenderer.clearYTextLabels();

            for(double i:ticks){
                // Each label is the rounded value followed by two spaces.
                mRenderer.addYTextLabel(i, Math.round(i)+"  ");
            }
        }

        // No automatic Y labels; only the text labels above are drawn.
        mRenderer.setYLabels(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the range saved by onStop; skipped when either bound is 0, as on the first
        // resume.
        if(resumeWithXMax!=0 && resumeWithXMin!=0){
            mRenderer.setXAxisMax(resumeWithXMax);
            mRenderer.setXAxisMin(resumeWithXMin);
            mChart.repaint();
            setRanges();
        }
        if(gewichtData==null){
            gewichtData=new GewichtDataHelper(getActivity());
        }

    }

    /**
     * Only the four range buttons are recoloured. Matching is by identity, so a view that is not
     * one of them turns all four black.
     */
    private void changeTextColor(View v) {
        ArrayList<View> buttons = new ArrayList<>();
        buttons.add(button_day);
        buttons.add(button_week);
        buttons.add(button_month);
        buttons.add(button_year);

        for (View button: buttons) {
            if (button == v) {
                ((Button)button).setTextColor(getResources().getColor(R.color.ilink_orange));
            } else {
                ((Button)button).setTextColor(Color.BLACK);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Kept for onResume, which reapplies them when the fragment starts again.
        resumeWithXMin = mRenderer.getXAxisMin();
        resumeWithXMax = mRenderer.getXAxisMax();
    }

    /**
     * Ratio of display width in pixels to 320, e.g. 720 px gives 2.25. It reads the activity's
     * window manager, so it needs an attached activity.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        return (float) width / (float) 320;
    }

    /***
     * Set Zoom In Data Values.
     * @param firstDate
     *            For getting first date of the graph
     * @param lastDate
     *            For getting last date of the graph
     * @param allowedMilliSeconds
     *            Interval in Milliseconds
     */
    private void setZoomData(Date firstDate, Date lastDate, long allowedMilliSeconds){
        // Places the window and rebuilds X labels after a level change. firstDate and lastDate are
        // previousDate and date from setXAxisLabels. If the window's min lies past the data end,
        // it jumps to the last stretch of fromWhichGraph's width; otherwise it keeps its min,
        // widened by half a unit, and is clamped to the labels.
        if (currentGraphMode == 0) {
            // The data end plus one day is the right edge for daily labels.
            Date date = new Date(lastDate.getTime()+86400000L);
            Date date1=null;
            if(fromWhichGraph==GRAPHWEEK){
                // From the week level the jump-back width is 30 days before that edge.
                date1=new Date(date.getTime()-86400000L*30);
            }
            List<Long> dateLables = GraphUtilities.generateDateLables(firstDate, date, 86400000L, allowedMilliSeconds);
            if(!isNotificationReceived){
                if (fromWhichGraph == GRAPHWEEK) {
                    // A window starting after the data end is moved to the last 30 days, then
                    // pulled in to the first label when that label comes later.
                    if (mRenderer.getXAxisMin() > date.getTime()) {
                        mRenderer.setXAxisMin(date1.getTime() - 86400000L * 5 / 10);
                        mRenderer.setXAxisMax(date.getTime() + 86400000L * 5 / 10);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 86400000L * 5 / 10);
                            mRenderer.setXAxisMax(date.getTime() + 86400000L * 5 / 10);
                        } else if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1) + 86400000L * 5 / 10) {
                            mRenderer.setXAxisMin(dateLables.get(dateLables.size() - 1) - 86400000L * 5 / 10);
                            mRenderer.setXAxisMax(date.getTime() + 86400000L * 5 / 10);

                        }
                    } else {
                        // Otherwise the min moves back half a day, but not before the first label,
                        // and the window becomes 30.5 days wide, cut half a day past the last
                        // label. A min 3 days after the first label gives a window from 2.5 to 33
                        // days after it.
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 86400000L * 5 / 10);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 86400000L * 5 / 10);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 86400000L * 30 + 86400000L * 5 / 10);
                        if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1)) {
                            mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 86400000L * 5 / 10);
                        }

                    }

                }
            }

            SimpleDateFormat dfm = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

            for (long i : dateLables) {
                mRenderer.addXTextLabel(i, dfm.format(new Date(i)));
            }
        }
        else if (currentGraphMode == 1) {
            SimpleDateFormat fromDfm = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = null;
            Date date1 = null;
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(lastDate);
                // GraphUtilities gives the last day of the week holding the data end; one more
                // week gives the right edge.
                Date lastDateweek = fromDfm.parse(fromDfm.format(GraphUtilities.getLastDayOfWeek(cal).getTime()));
                date = new Date(lastDateweek.getTime()+604800000L);
                // Width depends on the level left: 6 weeks back from the day level and 12 weeks
                // from the month level; zoom changes reach level 1 only from those two.
                if (fromWhichGraph == GRAPHDAY) {

                    date1 = new Date(date.getTime() - 604800000L * 6);
                } else if (fromWhichGraph == GRAPHMONTH) {

                    date1 = new Date(date.getTime() - (604800000L * 12));

                }

                // date1 is snapped to its week start, and the data start to the week start one
                // week before its own.
                cal.setTime(date1);
                date1 = fromDfm.parse(fromDfm.format(GraphUtilities.getFirstDayOfWeek(cal).getTime()));

                cal.setTime(firstDate);
                firstDate = fromDfm.parse(fromDfm.format(new Date(GraphUtilities.getFirstDayOfWeek(cal).getTimeInMillis() - 604800000L)));

            } catch (ParseException e) {
                Log.e(TAG, "setZoomData()", e);
                log.error("setZoomData() - ",e);
            }

            // Labels get a 31-day step argument and the 7-day allowance from setXAxisLabels.
            List<Long> dateLables = GraphUtilities.generateDateLables(firstDate, date, 2678400000L, allowedMilliSeconds);
            if(!isNotificationReceived){
                if (fromWhichGraph == GRAPHDAY) {
                    // Same placement as level 0 in one-week units: jump to date1 through date when
                    // past the end, else keep the min and make the window 6.5 weeks wide.
                    if (mRenderer.getXAxisMin() > date.getTime()) {

                        mRenderer.setXAxisMin(date1.getTime() - 604800000L * 5 / 10);
                        mRenderer.setXAxisMax(date.getTime() + 604800000L * 5 / 10);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 604800000L * 5 / 10);
                            mRenderer.setXAxisMax(date.getTime() + 604800000L * 5 / 10);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 604800000L * 5 / 10);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 604800000L * 5 / 10);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 604800000L * 6 + 604800000L * 5 / 10);
                        if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1)) {
                            mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 604800000L * 5 / 10);
                        }
                    }

                } else if (fromWhichGraph == GRAPHMONTH) {

                    // Same pattern for a change from the month level, with a 12.5-week window.
                    if (mRenderer.getXAxisMin() > date.getTime()) {
                        mRenderer.setXAxisMin(date1.getTime() - 604800000L * 5 / 10);
                        mRenderer.setXAxisMax(date.getTime() + 604800000L * 5 / 10);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 604800000L * 5 / 10);
                            mRenderer.setXAxisMax(date.getTime() + 604800000L * 5 / 10);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 604800000L * 5 / 10);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 604800000L * 5 / 10);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 604800000L * 12 + 604800000L * 5 / 10);

                        if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1)) {
                            mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 604800000L * 5 / 10);
                        }
                    }

                }
            }

            SimpleDateFormat graphLableDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());

            for (long i : dateLables) {
                mRenderer.addXTextLabel(i, graphLableDateFormat.format(new Date(i)));

            }
        }
        else if (currentGraphMode == 2) {
            Date date = null;
            Date date1 = null;
            Calendar cal = Calendar.getInstance();
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.setTime(firstDate);
            // The data start moves to January 1 of its year.
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            firstDate = cal.getTime();
            cal.setTime(lastDate);
            // Month 10 with day 31 rolls leniently to December 1 of the data end's year; 31 days
            // later gives a right edge on January 1 of the next year.
            cal.set(Calendar.MONTH, 10);
            cal.set(Calendar.DAY_OF_MONTH, 31);
            Date lastMonth = cal.getTime();
            date = new Date(lastMonth.getTime() + 2678400000L);

            // From the year level the jump-back width is 24 × 31 days, from the week level 5 × 31
            // days; zoom changes reach level 2 only from those two.
            if (fromWhichGraph == GRAPHYEAR) {

                date1 = new Date(lastMonth.getTime() - (2678400000L * 24));

            } else if (fromWhichGraph == GRAPHWEEK) {

                date1 = new Date(lastMonth.getTime() - (2678400000L * 5));
            }
            // Labels every 31 days from January of the first year to the right edge, shown as
            // MMM-yy.
            List<Long> dateLables = GraphUtilities.generateDateLables(firstDate, date, 2678400000L, 2678400000L);
            if(!isNotificationReceived){
                if (fromWhichGraph == GRAPHYEAR) {
                    if (mRenderer.getXAxisMin() > date.getTime()) {
                        mRenderer.setXAxisMin(date1.getTime() - 2678400000L * 5 / 10);
                        mRenderer.setXAxisMax(date.getTime() + 2678400000L * 5 / 10);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 2678400000L * 5 / 10);
                            mRenderer.setXAxisMax(date.getTime() + 2678400000L * 5 / 10);
                        }
                    } else {
                        // Otherwise the min moves back half a month, not before the first label,
                        // and the window spans 24.5 × 31 days.
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 2678400000L * 5 / 10);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 2678400000L * 5 / 10);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 2678400000L * 24 + 2678400000L * 5 / 10);
                        if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1)) {
                            mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 2678400000L * 5 / 10);
                        }
                    }

                } else if (fromWhichGraph == GRAPHWEEK) {

                    if (mRenderer.getXAxisMin() > date.getTime()) {
                        mRenderer.setXAxisMin(date1.getTime() - 2678400000L * 5 / 10);
                        mRenderer.setXAxisMax(date.getTime() + 2678400000L * 5 / 10);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 2678400000L * 5 / 10);
                            mRenderer.setXAxisMax(date.getTime() + 2678400000L * 5 / 10);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 2678400000L * 5 / 10);
                        if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                            mRenderer.setXAxisMin(dateLables.get(0) - 2678400000L * 5 / 10);
                        }
                        // From the week level the window spans 5.5 × 31 days instead.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 2678400000L * 5 + 2678400000L * 5 / 10);
                        if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1)) {
                            mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 2678400000L * 5 / 10);
                        }
                    }
                }
            }
            SimpleDateFormat graphLableDateFormat = new SimpleDateFormat("MMM-yy", Locale.getDefault());

            for (long i : dateLables) {
                mRenderer.addXTextLabel(i, graphLableDateFormat.format(new Date(i)));
            }
        }
        else if (currentGraphMode == 3) {
            Calendar cal = Calendar.getInstance();
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            Date date = null;
            Date date1 = null;
            cal.setTime(firstDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // Both ends snap to January 1 of their years, and date1 lies 36 × 31 days before the
            // later one.
            firstDate = cal.getTime();
            cal.setTime(lastDate);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            date = cal.getTime();
            date = new Date(date.getTime());
            date1 = new Date(date.getTime() - (2678400000L * 36));
            // Year labels 32140800000 ms (372 days) apart, shown as yyyy.
            List<Long> dateLables = GraphUtilities.generateDateLables(firstDate, date, 32140800000L, currentGraphMode);
            if(!isNotificationReceived){
                if (mRenderer.getXAxisMin() > date.getTime()) {
                    // The year level pads by 6 × 31 days instead of half a unit.
                    mRenderer.setXAxisMin(date1.getTime() - 2678400000L * 6);
                    mRenderer.setXAxisMax(date.getTime() + 2678400000L * 6);
                    if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                        mRenderer.setXAxisMin(dateLables.get(0) - 2678400000L * 6);
                        mRenderer.setXAxisMax(date.getTime() + 2678400000L * 6);
                    }
                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 2678400000L * 6);
                    if (mRenderer.getXAxisMin() < dateLables.get(0)) {
                        mRenderer.setXAxisMin(dateLables.get(0) - 2678400000L * 6);
                    }
                    // The window spans 42 × 31 days from its min and is cut 6 × 31 days past the
                    // last label.
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 2678400000L * 36 + 2678400000L * 6);
                    if (mRenderer.getXAxisMax() > dateLables.get(dateLables.size() - 1)) {
                        mRenderer.setXAxisMax(dateLables.get(dateLables.size() - 1) + 2678400000L * 6);
                    }
                }
            }

            SimpleDateFormat onlyYearDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

            for (long i : dateLables) {
                mRenderer.addXTextLabel(i, onlyYearDateFormat.format(new Date(i)));
            }
        }
    }

    /***
     * Set the date range label based on the current graph
     */
    private void setRanges() {
        // Does nothing before the first non-empty fill; a blank result from GraphUtilities leaves
        // the previous text.
        if (dateLabels != null) {
            String s = GraphUtilities.getDateRangeLabels(dateLabels, mRenderer, currentGraph, currentGraphMode);
            if (s.trim().length() > 0) {
                label_date_range.setText(s);
            }
        }
    }

    /**
     * Rebuilds every X label from dateLabels in the level's format: MMM-yy at level 2, yyyy at
     * level 3, the short date otherwise.
     */
    private void checkVisibleCount() {
        double currentMinLabel = mRenderer.getXAxisMin();
        double currentMaxLabel = mRenderer.getXAxisMax();
        SimpleDateFormat graphLableDateFormat = null;

        int visibleCount = GraphUtilities.getVisiblePointsCount(dateLabels,currentMinLabel,currentMaxLabel);

        if (currentGraphMode == 2) {
            graphLableDateFormat = new SimpleDateFormat("MMM-yy", Locale.getDefault());
        } else if (currentGraphMode == 3) {
            graphLableDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        } else {
            graphLableDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
        }
        mRenderer.clearXTextLabels();
        // With more than 25 labels visible, every second entry of dateLabels gets empty text, so
        // 30 labels show 15 dates.
        if (visibleCount > 25) {

            int counter = 0;
            for (Double i : Arrays.asList(dateLabels)) {
                if (counter % 2 == 0) {
                    mRenderer.addXTextLabel(i.longValue(), graphLableDateFormat.format(new Date(i.longValue())));
                } else {
                    mRenderer.addXTextLabel(i.longValue(), "");
                }

                counter++;
            }
        } else {
            for (Double i : Arrays.asList(dateLabels)) {
                mRenderer.addXTextLabel(i.longValue(), graphLableDateFormat.format(new Date(i.longValue())));
            }
        }
    }

    /**
     * Sets the five button captions from string resources, skipping any button whose view has not
     * been created.
     */
    public void updateView()
    {
        if(button_day!= null)
            button_day.setText(R.string.GlucoseGraph_Sgmt_Day);

        if(button_week!= null)
            button_week.setText(R.string.GlucoseGraph_Sgmt_Week);

        if(button_month!= null)
            button_month.setText(R.string.GlucoseGraph_Sgmt_Month);

        if(button_year!= null)
            button_year.setText(R.string.GlucoseGraph_Sgmt_Year);

        if(button_today!= null)
            button_today.setText(R.string.GlucoseGraph_Btn_Today);

    }

    /**
     * Reloads data while keeping the current window. The flag stops setXAxisLabels and setZoomData
     * from moving the axes, and it is cleared again once the fill is done. With no zoom level
     * chosen, the range shown is reloaded as reset.
     */
    public void refreshGraphOnNotification()
    {
        // graphLayout is set only in onCreateView, so nothing happens before the view exists.
        if(graphLayout != null){

            isNotificationReceived=true;
            if(currentGraphMode == -1) {
                isGraphReset = true;
            }
            // With the flag set, the axes stay where they are; only the series, the X labels and
            // the Y ticks are rebuilt.
            fillData(currentGraph);
            if (graphDatas.size() > 0) {
                // Pan limits as for the week view: one day before the first label up to the
                // current window end.
                mRenderer.setPanLimits(new double[]{dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()});
            }
            mChart.repaint();

            // Cleared after the repaint, so later fills may move the axes again.
            isNotificationReceived=false;
        }
    }
}
