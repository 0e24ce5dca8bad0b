/*
 * Draws body-fat readings as a landscape achartengine line chart, with day, week, month and year
 * tabs, buttons to page back and forward and to jump to today, and pinch zoom on the X axis. Tabs
 * and the today button reload points through fillData, which asks the data helper for points,
 * refills the single time series, rebuilds the X and Y text labels and caches the sorted label
 * positions in dateLabels. Paging, zoom limits and the date-range text all read that cache. Two
 * fields steer every reload: currentGraph, the tab picked, and currentGraphMode, the spacing of
 * points, which zooming moves between day, week, month and year when too few or too many points
 * are visible. loadChart must run before the GraphicalView is built, because the view is made from
 * the dataset and renderer it creates; the visible X range is saved in onStop and put back in
 * onResume.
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
 * Fragment holding the chart and its controls; all chart state lives in the fields below and is
 * shared by the click, pan and zoom listeners.
 */
public class BodyFatChartLandscapeFragment extends
		Fragment {
	/**
	 * Errors are written both to this slf4j logger and to Android's Log under TAG.
	 */
	private final Logger log = LoggerFactory.getLogger(BodyFatChartLandscapeFragment.class);
	private static final String TAG = "BodyFatChartLandscapeFragment";
	/**
	 * Tab names: currentGraph holds one of these four, and it is passed as the graph name to the
	 * data helper and to GraphUtilities.getDateRangeLabels.
	 */
	private final String WEEK = "Week";
	private final String DAY = "Day";
	private final String MONTH = "MONTH";
	private final String YEAR = "Year";

	/**
	 * Granularity codes for currentGraphMode and fromWhichGraph; each one selects a time step (1,
	 * 7, 31 or 372 days), a label format and a window width.
	 */
	private final int GRAPHWEEK = 1;
	private final int GRAPHDAY = 0;
	private final int GRAPHMONTH = 2;
	private final int GRAPHYEAR = 3;
	/**
	 * Means no zoom since the last tab or today press, so the points keep the spacing of the
	 * selected tab.
	 */
	private final int GRAPHNONE = -1;

	/**
	 * Mode that was active just before a zoom changed the granularity; setZoomData reads it to
	 * choose how wide the new window is. Starts as GRAPHDAY.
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
	/**
	 * Root view inflated in onCreateView; graphLayout inside it hosts the chart view.
	 */
	private View bodyfatGraphFragment = null;
	private LinearLayout graphLayout = null;

	/**
	 * mDataset holds only mCurrentSeries, and mSeriesRenderer is the renderer's only series
	 * renderer; all are created once in initChart.
	 */
	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private GraphicalView mChart = null;
	private TimeSeries mCurrentSeries = null;
	private XYSeriesRenderer mSeriesRenderer = null;
	/**
	 * X range saved in onStop; onResume puts it back only when both values are non-zero, so zero
	 * stands for nothing saved yet.
	 */
	private double resumeWithXMin = 0.0f;
	private double resumeWithXMax = 0.0f;
	private String currentGraph = WEEK;
	/**
	 * Starts as GRAPHNONE; the tab buttons reset it to GRAPHNONE, except year, which sets
	 * GRAPHMONTH.
	 */
	private int currentGraphMode = GRAPHNONE;
	/**
	 * Screen width divided by 320, used to scale line width, point size, text sizes and margins.
	 */
	private float multiplicationFactor = 0.0f;
	private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();
    private GewichtDataHelper gewichtData = null;
	/**
	 * Sorted X positions (epoch milliseconds) of the chart's text labels after the last fillData
	 * that returned data; null until then, which is why the page buttons and the zoom listener
	 * test it.
	 */
	private Double[] dateLabels;
	/**
	 * When true, the next setXAxisLabels lays out the window and labels around the current period
	 * and clears the flag; when false, it lays them out around the zoom through setZoomData.
	 */
	private boolean isGraphReset = true;
	/**
	 * True only while refreshGraphOnNotification runs; while set, the label code leaves the
	 * visible X range where it is.
	 */
	private boolean isNotificationReceived = false;

	/**
	 * Public constructor with no arguments, which the framework needs to recreate the fragment.
	 */
	public BodyFatChartLandscapeFragment() {

	}

	/**
	 * Inflates the layout, finds the controls and wires their listeners, builds the chart data on
	 * first use, then attaches a new GraphicalView and marks the button of currentGraph.
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		bodyfatGraphFragment = inflater.inflate(
				R.layout.fragment_bodyfat_chart_landscape,
				container,
				false);
		graphLayout = (LinearLayout) bodyfatGraphFragment.findViewById(R.id.chartLayout);
		label_date_range = (TextView) bodyfatGraphFragment.findViewById(R.id.label_date_range);
		// Must be set before loadChart below, since initChart and setRenderingStyle scale by it.
		multiplicationFactor = getMultiplicationFactor();
		gewichtData = new GewichtDataHelper(getActivity());

		button_day = (Button) bodyfatGraphFragment.findViewById(R.id.button_day);
		button_week = (Button) bodyfatGraphFragment.findViewById(R.id.button_week);
		button_month = (Button) bodyfatGraphFragment.findViewById(R.id.button_month);
		button_year = (Button) bodyfatGraphFragment.findViewById(R.id.button_year);
		button_previous = (Button) bodyfatGraphFragment.findViewById(R.id.button_previous);
		button_next = (Button) bodyfatGraphFragment.findViewById(R.id.button_next);
		button_today = (Button) bodyfatGraphFragment.findViewById(R.id.button_today);
		
		// Day tab: resets to GRAPHNONE so the points follow the tab, reloads with isGraphReset so
		// the window centres on today, and sets pan limits half a day beyond the first and last
		// labels.
		button_day.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				changeTextColor(btn);

                // Data loading runs on the UI thread, so the chart is not changed while it is
                // drawn.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isGraphReset = true;
                        currentGraph = DAY;
                        currentGraphMode = GRAPHNONE;
                        fillData(DAY);
                        // Pan limits use dateLabels, which fillData fills only when points came
                        // back, so they are skipped on an empty result.
                        if(graphDatas.size() > 0) {
                            // half a day of padding on both sides
                            double[] limits = new double[]{dateLabels[0].longValue() - 43200000L, dateLabels[dateLabels.length - 1].longValue() + 43200000L, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
                            mRenderer.setPanLimits(limits);
                        }

                        // Already on the UI thread here, so runOnUiThread runs this at once; the
                        // repaint and range text come after the renderer changes above.
                        getActivity().runOnUiThread(new Runnable() {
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
		// Week tab: same flow as the day tab with WEEK as the graph name.
		button_week.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				changeTextColor(btn);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isGraphReset = true;
                        currentGraph = WEEK;
                        currentGraphMode = GRAPHNONE;
                        fillData(WEEK);
                        if(graphDatas.size() > 0) {
                            // Left pan limit is one day (86400000 ms) before the first label; the
                            // right limit is the X-axis max that setXAxisLabels just set to the
                            // end of the current week plus half a day.
                            double panLimits[] = new double[]{dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
                            mRenderer.setPanLimits(panLimits);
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
			}
		});
		// Month tab: same flow with MONTH as the graph name.
		button_month.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				changeTextColor(btn);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isGraphReset = true;
                        currentGraph = MONTH;
                        currentGraphMode = GRAPHNONE;
                        fillData(MONTH);
                        if(graphDatas.size() > 0) {
                            // The right pan limit reaches one day past the X-axis max, which
                            // setXAxisLabels set to the month's last day plus half a day.
                            double panLimits[] = new double[]{dateLabels[0].longValue() - 86400000L, Double.valueOf(mRenderer.getXAxisMax()).longValue() + 86400000L, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
                            mRenderer.setPanLimits(panLimits);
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
			}
		});
		// Year tab: points start monthly (GRAPHMONTH) rather than GRAPHNONE.
		button_year.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				changeTextColor(btn);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isGraphReset = true;
                        currentGraph = YEAR;
                        currentGraphMode = GRAPHMONTH;
                        fillData(YEAR);
                        if(graphDatas.size() > 0) {
                            // 4.0176E09 ms is 46.5 days, one and a half 31-day month steps, of pan
                            // room on each side.
                            double panLimits[] = new double[]{dateLabels[0].longValue() - 4.0176E09, dateLabels[dateLabels.length - 1].longValue() + 4.0176E09, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
                            mRenderer.setPanLimits(panLimits);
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
			}
		});
		// Next page: first resets zoom limits to the label span padded by half a step of the
		// current mode, then moves the window forward by as many steps as points are now visible.
		// The pads are 1.60704E10 ms (186 days, half of 372), 1.3392E09 (15.5 days, half of 31),
		// 3.024E08 (3.5 days) and 4.32E07 (half a day); GRAPHNONE gets the day pad.
		button_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				if(dateLabels != null) {
					if(graphDatas.size() > 0) {
						if (currentGraphMode == GRAPHYEAR) {
							double[] limits = new double[4];
							limits[0] = dateLabels[0] - 1.60704E10;
							limits[1] = dateLabels[dateLabels.length - 1] + 1.60704E10;
							limits[2] = mRenderer.getYAxisMin();
							limits[3] = mRenderer.getYAxisMax();
							mRenderer.setZoomLimits(limits);
						}else if (currentGraphMode == GRAPHMONTH) {
							double[] limits = new double[4];
							limits[0] = dateLabels[0] - 1.3392E09;
							limits[1] = dateLabels[dateLabels.length - 1] + 1.3392E09;
							limits[2] = mRenderer.getYAxisMin();
							limits[3] = mRenderer.getYAxisMax();
							mRenderer.setZoomLimits(limits);
						} else if (currentGraphMode == GRAPHWEEK) {
							double[] limits = new double[4];
							limits[0] = dateLabels[0] - 3.024E08;
							limits[1] = dateLabels[dateLabels.length - 1] + 3.024E08;
							limits[2] = mRenderer.getYAxisMin();
							limits[3] = mRenderer.getYAxisMax();
							mRenderer.setZoomLimits(limits);
						} else if (currentGraphMode == GRAPHDAY) {
							double[] limits = new double[4];
							limits[0] = dateLabels[0] - 4.32E07;
							limits[1] = dateLabels[dateLabels.length - 1] + 4.32E07;
							limits[2] = mRenderer.getYAxisMin();
							limits[3] = mRenderer.getYAxisMax();
							mRenderer.setZoomLimits(limits);
						} else {
							double[] limits = new double[4];
							limits[0] = dateLabels[0] - 4.32E07;
							limits[1] = dateLabels[dateLabels.length - 1] + 4.32E07;
							limits[2] = mRenderer.getYAxisMin();
							limits[3] = mRenderer.getYAxisMax();
							mRenderer.setZoomLimits(limits);
						}

						double xAxisMin = mRenderer.getXAxisMin();
						double xAxisMax = mRenderer.getXAxisMax();

						// Snaps the current left edge to noon of its day: HOUR 0 with AM_PM set to
						// PM gives 12:00, and minutes, seconds and milliseconds are cleared. For
						// example a left edge at 09:40 becomes 12:00:00.000 of that day.
						Date minDate = new Date(Double.valueOf(xAxisMin).longValue());
                        Calendar minDateCal = Calendar.getInstance();
                        minDateCal.setTime(minDate);
                        minDateCal.set(Calendar.HOUR, 0);
                        minDateCal.set(Calendar.AM_PM, Calendar.PM);
                        minDateCal.clear(Calendar.MINUTE);
                        minDateCal.clear(Calendar.SECOND);
                        minDateCal.clear(Calendar.MILLISECOND);
                        minDate = minDateCal.getTime();
						// Number of label positions that GraphUtilities counts inside the current
						// X range; it sets how far one page moves.
						int visibleDatePoints = GraphUtilities.getVisiblePointsCount(dateLabels, xAxisMin, xAxisMax);
						double startDateTimeInMillis = minDate.getTime();
						double timeDiff = 0;

						// One page is visible points times the mode's step: 372 days per year, 31
						// per month, 7 per week, 1 otherwise. For example 5 points in week mode
						// give 5 × 604800000 = 3024000000 ms, 35 days.
						if (currentGraphMode == GRAPHYEAR) {
							timeDiff = visibleDatePoints * 32140800000L;
						}else if (currentGraphMode == GRAPHMONTH) {
							timeDiff = visibleDatePoints * 2678400000L;
						} else if (currentGraphMode == GRAPHWEEK) {
							timeDiff = visibleDatePoints * 604800000L;
						} else {
							timeDiff = visibleDatePoints * 86400000L;
						}

						// move one page forward, clamped to the upper zoom limit
						double minValue = (startDateTimeInMillis + timeDiff);
						double maxValue = timeDiff + minValue;
						// If the new right edge passes the upper zoom limit, both edges move back
						// by the overflow so the window keeps its width. For example with a right
						// edge 2 days past the limit, both edges shift 2 days earlier.
						if (maxValue > mRenderer.getZoomLimits()[1]) {
							double diff = maxValue - mRenderer.getZoomLimits()[1];
							minValue = minValue - diff;
							maxValue = mRenderer.getZoomLimits()[1];
						}

						mRenderer.setXAxisMax(maxValue);
						mRenderer.setXAxisMin(minValue);
					}
					// Repaint and range text run even when there are no points, as long as labels
					// exist.
					mChart.repaint();
					setRanges();
				}
			}
		});
		// Previous page: same zoom limits and page width as the next button, but the window moves
		// back from the snapped noon start.
		button_previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				if(dateLabels != null) {
					if(graphDatas.size() > 0) {
						if (currentGraphMode == GRAPHYEAR) {
							double[] limits = new double[4];
							limits[0] = dateLabels[0] - 1.60704E10;
							limits[1] = dateLabels[dateLabels.length - 1] + 1.60704E10;
							limits[2] = mRenderer.getYAxisMin();
							limits[3] = mRenderer.getYAxisMax();
							mRenderer.setZoomLimits(limits);
						}else if (currentGraphMode == GRAPHMONTH) {
							double[] limits = new double[4];
							limits[0] = dateLabels[0] - 1.3392E09;
							limits[1] = dateLabels[dateLabels.length - 1] + 1.3392E09;
							limits[2] = mRenderer.getYAxisMin();
							limits[3] = mRenderer.getYAxisMax();
							mRenderer.setZoomLimits(limits);
						} else if (currentGraphMode == GRAPHWEEK) {
							double[] limits = new double[4];
							limits[0] = dateLabels[0] - 3.024E08;
							limits[1] = dateLabels[dateLabels.length - 1] + 3.024E08;
							limits[2] = mRenderer.getYAxisMin();
							limits[3] = mRenderer.getYAxisMax();
							mRenderer.setZoomLimits(limits);
						} else if (currentGraphMode == GRAPHDAY) {
							double[] limits = new double[4];
							limits[0] = dateLabels[0] - 4.32E07;
							limits[1] = dateLabels[dateLabels.length - 1] + 4.32E07;
							limits[2] = mRenderer.getYAxisMin();
							limits[3] = mRenderer.getYAxisMax();
							mRenderer.setZoomLimits(limits);
						} else {
							double[] limits = new double[4];
							limits[0] = dateLabels[0] - 4.32E07;
							limits[1] = dateLabels[dateLabels.length - 1] + 4.32E07;
							limits[2] = mRenderer.getYAxisMin();
							limits[3] = mRenderer.getYAxisMax();
							mRenderer.setZoomLimits(limits);
						}

						double xAxisMin = mRenderer.getXAxisMin();
						double xAxisMax = mRenderer.getXAxisMax();

						Date minDate = new Date(Double.valueOf(xAxisMin).longValue());
                        Calendar minDateCal = Calendar.getInstance();
                        minDateCal.setTime(minDate);
                        minDateCal.set(Calendar.HOUR, 0);
                        minDateCal.set(Calendar.AM_PM, Calendar.PM);
                        minDateCal.clear(Calendar.MINUTE);
                        minDateCal.clear(Calendar.SECOND);
                        minDateCal.clear(Calendar.MILLISECOND);
                        minDate = minDateCal.getTime();
						int visibleDatePoints = GraphUtilities.getVisiblePointsCount(dateLabels, xAxisMin, xAxisMax);
						double startDateTimeInMillis = minDate.getTime();
						double timeDiff = 0;

						if (currentGraphMode == GRAPHYEAR) {
							timeDiff = visibleDatePoints * 32140800000L;
						}else if (currentGraphMode == GRAPHMONTH) {
							timeDiff = visibleDatePoints * 2678400000L;
						} else if (currentGraphMode == GRAPHWEEK) {
							timeDiff = visibleDatePoints * 604800000L;
						} else {
							timeDiff = visibleDatePoints * 86400000L;
						}

						// move one page back, clamped to the lower zoom limit
						double minValue = startDateTimeInMillis - timeDiff;
						double maxValue = timeDiff + minValue;
						// If the new left edge is before the lower zoom limit, it is set to the
						// limit and the right edge moves right by the same amount, so the width
						// stays one page. For example a left edge 3 days short moves both edges 3
						// days later.
						if (minValue < mRenderer.getZoomLimits()[0]) {
							maxValue += mRenderer.getZoomLimits()[0] - minValue;
							minValue = mRenderer.getZoomLimits()[0];
						}

						mRenderer.setXAxisMax(maxValue);
						mRenderer.setXAxisMin(minValue);
					}

					mChart.repaint();
					setRanges();
				}
			}
		});
		// Today: reloads the current tab at that tab's own granularity with isGraphReset set, so
		// the window jumps to the current period; pan limits and button colours stay as they are.
		button_today.setOnClickListener(new View.OnClickListener() {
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

        // loadChart runs only while mChart is still null; when it is already set, the existing
        // dataset, renderer and zoom state are kept and only a new view is made below.
        if(mChart == null) {
            loadChart();
        }

		// A new GraphicalView over the same dataset and renderer is created on each call and added
		// to this inflation's graphLayout.
		mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
		mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mChart.setBackgroundResource(R.color.overview_background);
		// Refreshes the date-range text as the user drags.
		mChart.addPanListener(new PanListener() {
			@Override
			public void panApplied() {
				setRanges();
			}

			@Override
			public void panFinished() {
			}
		});

		// Registered for both zoom buttons and pinch (the two true flags); after each zoom it may
		// switch granularity, then relabels and refreshes the range text.
		mChart.addZoomListener(new ZoomListener() {
			@Override
			public void zoomApplied(ZoomEvent zoomEvent) {
				// The first zoom after a tab press leaves GRAPHNONE: the year tab continues
				// monthly and the other tabs count as daily.
				if(currentGraphMode == GRAPHNONE) {
					if (currentGraph.equals(YEAR)) {
						currentGraphMode = GRAPHMONTH;
					} else {
						currentGraphMode = GRAPHDAY;
					}
				}
				double xAxisMin = mRenderer.getXAxisMin();
				double xAxisMax = mRenderer.getXAxisMax();
				int visibleDatePoints = 0;
				if(dateLabels != null && dateLabels.length > 0) {
					visibleDatePoints = GraphUtilities.getVisiblePointsCount(dateLabels, xAxisMin, xAxisMax);
				}
                // Zoom limits are the label span padded by half a step of the mode, as in the page
                // buttons.
                if(graphDatas.size() > 0) {
                    if (currentGraphMode == GRAPHYEAR) {
                        double[] limits = new double[4];
                        limits[0] = dateLabels[0] - 1.60704E10;
                        limits[1] = dateLabels[dateLabels.length - 1] + 1.60704E10;
                        limits[2] = mRenderer.getYAxisMin();
                        limits[3] = mRenderer.getYAxisMax();
                        mRenderer.setZoomLimits(limits);
                    } else if (currentGraphMode == GRAPHMONTH) {
                        double[] limits = new double[4];
                        limits[0] = dateLabels[0] - 1.3392E09;
                        limits[1] = dateLabels[dateLabels.length - 1] + 1.3392E09;
                        limits[2] = mRenderer.getYAxisMin();
                        limits[3] = mRenderer.getYAxisMax();
                        mRenderer.setZoomLimits(limits);
                    } else if (currentGraphMode == GRAPHWEEK) {
                        double[] limits = new double[4];
                        limits[0] = dateLabels[0] - 3.024E08;
                        limits[1] = dateLabels[dateLabels.length - 1] + 3.024E08;
                        limits[2] = mRenderer.getYAxisMin();
                        limits[3] = mRenderer.getYAxisMax();
                        mRenderer.setZoomLimits(limits);
                    } else if (currentGraphMode == GRAPHDAY) {
                        double[] limits = new double[4];
                        limits[0] = dateLabels[0] - 4.32E07;
                        limits[1] = dateLabels[dateLabels.length - 1] + 4.32E07;
                        limits[2] = mRenderer.getYAxisMin();
                        limits[3] = mRenderer.getYAxisMax();
                        mRenderer.setZoomLimits(limits);
                    } else {
                        double[] limits = new double[4];
                        limits[0] = dateLabels[0];
                        limits[1] = dateLabels[dateLabels.length - 1];
                        limits[2] = mRenderer.getYAxisMin();
                        limits[3] = mRenderer.getYAxisMax();
                        mRenderer.setZoomLimits(limits);
                    }
                }
				// switch the granularity when too few or too many points are visible
				switch(currentGraphMode) {
				// Year mode drops to months when fewer than 2 yearly points are visible; the new
				// pan limits pad the labels by 15.5 days, half a month step.
				case GRAPHYEAR:
					if(visibleDatePoints < 2) {
						currentGraphMode = GRAPHMONTH;
						// fromWhichGraph is set before fillData so setZoomData, reached because
						// isGraphReset is now false, sizes the window from the old mode.
						fromWhichGraph = GRAPHYEAR;
						fillData(currentGraph);
						if(graphDatas.size() > 0) {
							double panLimits[] = new double[]{dateLabels[0] - 1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
							mRenderer.setPanLimits(panLimits);
							mChart.repaint();
						}
					}
					break;
				// Month mode drops to weeks below 3 visible points and climbs to years above 34.
				case GRAPHMONTH:
					if(visibleDatePoints < 3) {
						currentGraphMode = GRAPHWEEK;
						fromWhichGraph = GRAPHMONTH;
						fillData(currentGraph);
						if(graphDatas.size() > 0) {
							double panLimits[] = new double[]{dateLabels[0] - 3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
							mRenderer.setPanLimits(panLimits);
							mChart.repaint();
						}
					}else if(visibleDatePoints > 34) {
						currentGraphMode = GRAPHYEAR;
						fromWhichGraph = GRAPHMONTH;
						fillData(currentGraph);
						if(graphDatas.size() > 0) {
							double panLimits[] = new double[]{dateLabels[0] - 1.60704E10, dateLabels[dateLabels.length - 1] + 1.60704E10, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
							mRenderer.setPanLimits(panLimits);
							mChart.repaint();
						}
					}
					break;
				// Week mode drops to days below 4 visible points and climbs to months above 17.
				case GRAPHWEEK:
					if(visibleDatePoints < 4) {
						currentGraphMode = GRAPHDAY;
						fromWhichGraph = GRAPHWEEK;
						fillData(currentGraph);
						if(graphDatas.size() > 0) {
							double panLimits[] = new double[]{dateLabels[0] - 4.32E07, dateLabels[dateLabels.length - 1] + 4.32E07, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
							mRenderer.setPanLimits(panLimits);
							mChart.repaint();
						}
					}else if(visibleDatePoints > 17) {
						currentGraphMode = GRAPHMONTH;
						fromWhichGraph = GRAPHWEEK;
						fillData(currentGraph);
						if(graphDatas.size() > 0) {
							double panLimits[] = new double[]{dateLabels[0] - 1.3392E09, dateLabels[dateLabels.length - 1] + 1.3392E09, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
							mRenderer.setPanLimits(panLimits);
							mChart.repaint();
						}
					}
					break;
				// Day mode only climbs, to weeks above 40 visible points, since there is no finer
				// mode.
				case GRAPHDAY:
					if(visibleDatePoints > 40) {
						currentGraphMode = GRAPHWEEK;
						fromWhichGraph = GRAPHDAY;
						fillData(currentGraph);
						if(graphDatas.size() > 0) {
							double panLimits[] = new double[]{dateLabels[0] - 3.024E08, dateLabels[dateLabels.length - 1] + 3.024E08, mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
							mRenderer.setPanLimits(panLimits);
							mChart.repaint();
						}
					}
					break;
				default:
					break;
				}
				// checkVisibleCount replaces the labels set by fillData with a thinned set when
				// many are visible; dateLabels itself is left unchanged.
				if(dateLabels != null) {
					checkVisibleCount();
					setRanges();
				}
			}
			@Override
			public void zoomReset() {
			}
		}, true, true);
		mRenderer.setSelectableBuffer(20);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		graphLayout.addView(mChart, layoutParams);
		setRanges();
		// currentGraph is a field, so a recreated view marks the tab that was active before.
		if(currentGraph.equals(DAY)) {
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

		return bodyfatGraphFragment;
	}

    /**
     * Builds the chart on first creation: dataset and renderer, then styling, then week data with
     * the week tab's pan limits. It uses button_week, so it must run after the buttons are found.
     */
    public void loadChart() {
        initChart();
        setRenderingStyle();
        fillData(WEEK);
        if(graphDatas.size() > 0) {
            double panLimits[] = new double[]{dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
            mRenderer.setPanLimits(panLimits);
        }
        changeTextColor(button_week);
    }

	public void initChart() {
		mDataset = new XYMultipleSeriesDataset();
		// A single series holds every point; fillData clears it before each reload.
		mCurrentSeries = new TimeSeries("Dates");
		mDataset.addSeries(mCurrentSeries);
		mRenderer  = new XYMultipleSeriesRenderer();

		mSeriesRenderer = new XYSeriesRenderer();
		mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
		mSeriesRenderer.setFillPoints(true);
		// Lines are 2 × the width factor wide, for example 6.75 px with a factor of 3.375.
		mSeriesRenderer.setLineWidth(2 * multiplicationFactor);
		mSeriesRenderer.setColor(getResources().getColor(R.color.graph_datapoint));
		mRenderer.addSeriesRenderer(mSeriesRenderer);
	}

	/**
	 * Sets colours, label placement and sizes on the shared renderer; pan and zoom are allowed on
	 * X only, and X labels are drawn at -45 degrees.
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
		mRenderer.setPointSize(3 * multiplicationFactor);
		mRenderer.setInScroll(true);
		mRenderer.setShowLegend(false);
		mRenderer.setLabelsTextSize(8 * multiplicationFactor);
		mRenderer.setLabelsTextSize(8 * multiplicationFactor);
		mRenderer.setAxisTitleTextSize(8 * multiplicationFactor);
		// Constants.multiplicationFactor is a separate value from this fragment's own factor; when
		// it is exactly 1.0 the left margin is 45 scaled units, otherwise 35. Margins are in
		// achartengine's order: top, left, bottom, right.
		if (Constants.multiplicationFactor == 1.0) {
			mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor), (int) (45 * multiplicationFactor),
					(int) (18 * multiplicationFactor), (int) (10 * multiplicationFactor)});
		} else {
			mRenderer.setMargins(new int[]{(int) (5 * multiplicationFactor), (int) (35 * multiplicationFactor),
					(int) (18 * multiplicationFactor), (int) (10 * multiplicationFactor)});
		}
		mRenderer.setShowTickMarks(false);
		mRenderer.setYLabelsVerticalPadding(multiplicationFactor * -2);
		mRenderer.setShowAlternateLines(true);
		mRenderer.setAlternateLineHeight(multiplicationFactor * 10);
		mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_lable_background));
	}

	/**
	 * Loads points for graphName at the current mode. If the list is empty, the series, labels and
	 * dateLabels from the previous load stay in place.
	 */
	public void fillData(String graphName) {
		graphDatas = gewichtData.getBodyFatChartGraphData(graphName,currentGraphMode);
		if(graphDatas.size() > 0) {
			mCurrentSeries.clear();
			setXAxisLabels(graphDatas, graphName);
			setYAxisLabels(graphDatas, graphName);
			// dateLabels is read back from the label positions just added and sorted ascending, so
			// index 0 and the last index are the earliest and latest positions used for pan, zoom
			// and paging limits.
			dateLabels = mRenderer.getXTextLabelLocations();
			Arrays.sort(dateLabels);
		}
	}

	/**
	 * Adds every point to the series and then rebuilds the X text labels. The X date of each point
	 * depends on the tab and mode: monthly points use the first of month parsed from "MM-yyyy",
	 * yearly points use the first date GraphUtilities gives for the year, and all others use the
	 * day parsed from "yyyy-MM-dd".
	 */
	public void setXAxisLabels(ArrayList<GraphData> graphData, String graphName) {
		mRenderer.clearXTextLabels();
		String graphPoint = null;
		Date minDate = null;
		Date maxDate = null;
        int averagedValueCount = 1;
		// Walks the list from last to first: the first pass sets minDate from the last element,
		// and each later pass overwrites maxDate, which ends up from element 0. A point whose date
		// fails to parse is logged and skipped, but the counter still advances.
		for(int i = graphData.size() -1; i >= 0; i--) {
			GraphData gData = graphData.get(i);
			try {
				Date value = null;
				if (graphName.equals(DAY) || graphName.equals(WEEK) || graphName.equals(MONTH)) {
					if(currentGraphMode == GRAPHMONTH) {
						graphPoint = gData.getMonth() + "-" + gData.getYear();
						Date zoomDate = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphPoint);
						mCurrentSeries.add(zoomDate, gData.getValue());
						value = zoomDate;
						SimpleDateFormat squenceFormater = new SimpleDateFormat("MMM-yy", Locale.ENGLISH);
					}else if(currentGraphMode == GRAPHYEAR) {
						List<Date> dateList = GraphUtilities.getYearsStartEndDate(gData.getYear());
						mCurrentSeries.add(dateList.get(0), gData.getValue());
						value = dateList.get(0);
					}else {
						graphPoint = gData.getDate();
						Date zoomDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(graphPoint);
						mCurrentSeries.add(zoomDate, gData.getValue());
						value = zoomDate;
						SimpleDateFormat squenceFormater = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
					}
				} else if (graphName.equals(YEAR)) {
					if(currentGraphMode == GRAPHMONTH || currentGraphMode == GRAPHNONE) {
						graphPoint = gData.getMonth() + "-" + gData.getYear();
						Date zoomDate = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphPoint);
						mCurrentSeries.add(zoomDate, gData.getValue());
						value = zoomDate;
						SimpleDateFormat squenceFormater = new SimpleDateFormat("MMM-yy", Locale.ENGLISH);
					}else if(currentGraphMode == GRAPHYEAR) {
						List<Date> dateList = GraphUtilities.getYearsStartEndDate(gData.getYear());
						mCurrentSeries.add(dateList.get(0), gData.getValue());
						value = dateList.get(0);
					}else {
						graphPoint = gData.getDate();
						Date zoomDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(graphPoint);
						mCurrentSeries.add(zoomDate, gData.getValue());
						value = zoomDate;
						SimpleDateFormat squenceFormater = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
					}
				}
				if(averagedValueCount == 1){ // First point so setting min date
					minDate = value;
				}else{ // Last plotting point so setting max date
					maxDate = value;
				}
			} catch (Exception e) {
				Log.e(TAG, "setXAxisLabels()", e);
				log.error("setXAxisLabels() - ", e);
			}
			averagedValueCount++;

		}
        if((graphData.size() - 1) == 0){ // If only one data point exist setting max date as min date
            maxDate = minDate;
        }
		// Step for the current mode: 31, 7 or 372 days, else 1 day; passed to the label generator
		// and to setZoomData.
		long interval = 0L;
		if(currentGraphMode == GRAPHMONTH) {
			interval = 2678400000L;
		}else if(currentGraphMode == GRAPHWEEK) {
			interval = 604800000L;
		}else if(currentGraphMode == GRAPHYEAR) {
			interval = 32140800000L;
		}else {
			interval = 86400000L;
		}

		// Day tab after a reset: the window is today's midnight plus or minus half a day, one day
		// centred on today, and daily labels run from minDate to today.
		if(currentGraph.equals(DAY)) {
			SimpleDateFormat minDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			if(isGraphReset) {
				isGraphReset = false;
				Date whichDate = null;
				try {
					// Formatting and parsing back through "yyyy-MM-dd" cuts the current time down
					// to local midnight.
					whichDate = minDateFormat.parse(minDateFormat.format(new Date()));
				} catch (ParseException e) {
					Log.e(TAG, "setXAxisLabels()", e);
					log.error("setXAxisLabels() - ", e);
				}
                // A notification refresh rebuilds labels but does not move the window.
                if(!isNotificationReceived) {
                    mRenderer.setXAxisMin(whichDate.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(whichDate.getTime() + 4.32E07);
                }
				List<Long> dateLabels = GraphUtilities.generateDateLables(minDate, whichDate, 86400000L, interval);
				// Label format is Constants.DATE_FORMAT with a four-digit year cut to two digits.
				SimpleDateFormat labelFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
				for(long xValue :dateLabels)
				{
					mRenderer.addXTextLabel(xValue, labelFormat.format(new Date(xValue)));
				}
			}else {
				setZoomData(minDate, maxDate, interval);
			}
		}else if(currentGraph.equals(WEEK)) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			if(isGraphReset) {
				isGraphReset = false;
				Date fromDate = null;
				Date toDate = null;
				try {
					Calendar cal = Calendar.getInstance();
					Date currentDate = new Date();
					cal.setTime(currentDate);
					// The calendar is set to midnight before the week start is taken; both ends
					// are also cut to midnight through format and parse.
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.clear(Calendar.MINUTE);
					cal.clear(Calendar.SECOND);
					cal.clear(Calendar.MILLISECOND);
					fromDate = format.parse(format.format(GraphUtilities.getFirstDayOfTheWeek(cal).getTime()));
					cal.setTime(currentDate);
					toDate = format.parse(format.format(GraphUtilities.getLastDayOfTheWeek(cal).getTime()));
					cal.setTime(minDate);
					minDate = format.parse(format.format(GraphUtilities.getFirstDayOfTheWeek(cal).getTime()));
				}catch (ParseException e) {
					Log.e(TAG, "setXAxisLabels()", e);
					log.error("setXAxisLabels() - ", e);
				}
                if(!isNotificationReceived) {
                    mRenderer.setXAxisMin(fromDate.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(toDate.getTime() + 4.32E07);
                }
				List<Long> dateLabels = GraphUtilities.generateDateLables(minDate, toDate, 604800000L, interval);
				SimpleDateFormat labelFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
				for(long xValue :dateLabels)
				{
					mRenderer.addXTextLabel(xValue, labelFormat.format(new Date(xValue)));
				}
			}else {
				setZoomData(minDate, maxDate, interval);
			}
		}else if(currentGraph.equals(MONTH)) {
			SimpleDateFormat minDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			if(isGraphReset) {
				isGraphReset = false;
				Date fromDate = null;
				Date toDate = null;
				try {
					Calendar cal = Calendar.getInstance();
					Date currentDate = new Date();
					cal.setTime(currentDate);
					int dayNumberOfMaxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					cal.set(Calendar.DAY_OF_MONTH, 1);
					fromDate = minDateFormat.parse(minDateFormat.format(cal.getTime()));
					cal.setTime(currentDate);
					cal.set(Calendar.DAY_OF_MONTH, dayNumberOfMaxDay);
					toDate = minDateFormat.parse(minDateFormat.format(cal.getTime()));
					cal.setTime(minDate);
					cal.set(Calendar.DAY_OF_MONTH, 1);
					minDate = minDateFormat.parse(minDateFormat.format(cal.getTime()));
				}catch (ParseException e) {
					Log.e(TAG, "setXAxisLabels()", e);
					log.error("setXAxisLabels() - ", e);
				}
                if(!isNotificationReceived) {
                    mRenderer.setXAxisMin(fromDate.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(toDate.getTime() + 4.32E07);
                }
				// Labels start on the first of minDate's month, 31 days apart, and only
				// even-indexed ones get text; for five labels, indexes 0, 2 and 4 are written and
				// 1 and 3 are blank.
				List<Long> dateLabels = GraphUtilities.generateDateLables(minDate, toDate, 2678400000L, interval);
				SimpleDateFormat labelFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
				int xTextLabel = 0;
				for (long xValue :dateLabels)
				{
					if(xTextLabel%2 ==0)
					{
						mRenderer.addXTextLabel(xValue, labelFormat.format(new Date(xValue)));
					}
					else
					{
						mRenderer.addXTextLabel(xValue, "");
					}
					xTextLabel++;
				}
			}else {
				setZoomData(minDate, maxDate, interval);
			}
		} else if (currentGraph.equals(YEAR)) {
			if(isGraphReset) {
				isGraphReset = false;
				Date fromDate = null;
				Date toDate = null;
				Calendar cal = Calendar.getInstance();
				Date currentDate = new Date();
				cal.setTime(currentDate);
				cal.set(Calendar.MONTH, 0);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				fromDate = cal.getTime();
				cal.setTime(currentDate);
				cal.set(Calendar.MONTH, 10);
				cal.set(Calendar.DAY_OF_MONTH, 31);
				toDate = cal.getTime();
				cal.setTime(minDate);
				cal.set(Calendar.MONTH, 0);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				minDate = cal.getTime();
                if(!isNotificationReceived) {
                    mRenderer.setXAxisMin(fromDate.getTime() - 1.3392E09);
                    mRenderer.setXAxisMax(toDate.getTime() + 1.3392E09);
                }
				List<Long> dateLabels = GraphUtilities.generateDateLables(minDate, toDate, 2678400000L, 2678400000L);
				SimpleDateFormat labelFormat = new SimpleDateFormat("MMM-yy", Locale.getDefault());
				for(long xValue :dateLabels)
				{
					mRenderer.addXTextLabel(xValue, labelFormat.format(new Date(xValue)));
				}
			}else {
				setZoomData(minDate, maxDate, interval);
			}
		}
		// No automatic numeric X labels are drawn, only the text labels added above.
		mRenderer.setXLabels(0);
	}

	/**
	 * The Y axis is fixed at 0 to 55 whatever the data; label values come from GraphUtilities'
	 * min, max and interval through MathHelper.getLabels, and 11 or more labels are thinned with
	 * removeOddLabels.
	 */
	public void setYAxisLabels(ArrayList<GraphData> glucoseData, String graphName) {
		if(glucoseData.size() > 0) {
			double arr[] = GraphUtilities.getYAxisMaxAndMinValues(3, 50);
			double yMin = arr[0];
			double yMax = arr[1];
			double intervalY = arr[2];
			mRenderer.setYAxisMin(0);
			mRenderer.setYAxisMax(55);
			// Label count is the span divided by the interval, truncated toward zero.
			int xTextCount = (int) ((yMax - yMin) / intervalY);
			List<Double> labelsInY = MathHelper.getLabels(yMin, yMax, xTextCount);
			if(labelsInY.size() >= 11) {
				labelsInY = GraphUtilities.removeOddLabels(labelsInY);
			}
			mRenderer.clearYTextLabels();
			for(Double value :labelsInY) {
                // Each label shows its value rounded to a whole number, followed by two spaces.
                mRenderer.addYTextLabel(value, Long.toString(Math.round(value)) + "  ");
			}
		}
		// Likewise no automatic numeric Y labels, only the text labels.
		mRenderer.setYLabels(0);
	}
	
	/**
	 * Puts back the X range saved in onStop, then recreates the data helper if it is missing.
	 */
	@Override
	public void onResume() {
		super.onResume();
        if(resumeWithXMax != 0 && resumeWithXMin != 0) {
            mRenderer.setXAxisMax(resumeWithXMax);
            mRenderer.setXAxisMin(resumeWithXMin);
            mChart.repaint();
            setRanges();
        }
        if(gewichtData == null) {
            gewichtData = new GewichtDataHelper(getActivity());
        }
	}
	
	/**
	 * Marks the clicked tab orange and sets the other three tab buttons black; the page and today
	 * buttons are not touched, and a view outside the four turns all of them black.
	 */
	private void changeTextColor(View btn) {
		ArrayList<View> views = new ArrayList<View>();
		views.add(button_day);
		views.add(button_week);
		views.add(button_month);
		views.add(button_year);
		for(View view :views) {
			if(view == btn) {
				((Button)view).setTextColor(getResources().getColor(R.color.ilink_orange));
			}else {
				((Button)view).setTextColor(Color.BLACK);
			}
		}
	}
	
	/**
	 * Keeps the visible X range so onResume can restore it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		resumeWithXMin = mRenderer.getXAxisMin();
		resumeWithXMax = mRenderer.getXAxisMax();
	}
	
	/**
	 * Screen width in pixels over 320; for example 1080 px gives 3.375, and 320 px gives 1.0.
	 */
	private float getMultiplicationFactor() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		return width/320f;
	}

	/**
	 * Lays out labels for a mode reached by zooming and, unless a notification refresh is running,
	 * moves the window according to fromWhichGraph. In each branch: if the current left edge is
	 * already past toDate, the window becomes fromDate to toDate padded by half a step and is
	 * clamped to the first label; otherwise it starts half a step left of the current left edge,
	 * is clamped to the first label, spans a fixed width plus half a step, and is clamped to the
	 * last label plus half a step.
	 */
	private void setZoomData(Date minDate, Date maxDate, long interval) {
		Date fromDate = null;
		Date toDate = null;
		List<Long> dateLabels = null;
		// Day mode: toDate is one day past maxDate, and coming from weeks fromDate is 30 days
		// (2592000000 ms) earlier. The window moves only when coming from weeks; otherwise only
		// the labels change.
		if (currentGraphMode == GRAPHDAY) {
			toDate = new Date(maxDate.getTime() + 86400000L);
			if (fromWhichGraph == GRAPHWEEK) {
				fromDate = new Date(toDate.getTime() - 2592000000L);
			}
			dateLabels = GraphUtilities.generateDateLables(minDate, toDate,	86400000L, interval);
			if(!isNotificationReceived) {
				if (fromWhichGraph == GRAPHWEEK) {
					if (mRenderer.getXAxisMin() > toDate.getTime()) {
						mRenderer.setXAxisMin(fromDate.getTime() - 4.32E07);
						mRenderer.setXAxisMax(toDate.getTime() + 4.32E07);
						if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
							mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
							mRenderer.setXAxisMax(toDate.getTime() + 4.32E07);
						} else if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1) + 4.32E07) {
							mRenderer.setXAxisMin(dateLabels.get(dateLabels.size() - 1) - 4.32E07);
							mRenderer.setXAxisMax(toDate.getTime() + 4.32E07);
						}
					} else {
						mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 4.32E07);
						if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
							mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
						}
						// Width 2.592E09 ms is 30 days, plus half a day of pad.
						mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 2.592E09 + 4.32E07);
						if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
							mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 4.32E07);
						}
					}
				}
			}
			SimpleDateFormat labelFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
			for(long xValue :dateLabels) {
				mRenderer.addXTextLabel(xValue, labelFormat.format(new Date(xValue)));
			}
		}else if(currentGraphMode == GRAPHWEEK) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(maxDate);
				toDate = format.parse(format.format(GraphUtilities.getLastDayOfWeek(cal).getTime()));
				toDate = new Date( toDate.getTime() + 604800000L);
				if (fromWhichGraph == GRAPHDAY) {
					fromDate = new Date(toDate.getTime() - 3628800000L);
				} else if (fromWhichGraph == GRAPHMONTH) {
					fromDate = new Date(toDate.getTime() - 7257600000L);
				}
				cal.setTime(fromDate);
				fromDate = format.parse(format.format(GraphUtilities.getFirstDayOfWeek(cal).getTime()));
				cal.setTime(minDate);
				minDate = format.parse(format.format(new Date(GraphUtilities.getFirstDayOfWeek(cal).getTimeInMillis() - 604800000L)));
			} catch (ParseException e) {
				Log.e(TAG, "setZoomData()", e);
				log.error("setZoomData() - ", e);
			}
			dateLabels = GraphUtilities.generateDateLables(minDate, toDate, 2678400000L, interval);
			if(!isNotificationReceived) {
				if (fromWhichGraph == GRAPHDAY) {
					if (mRenderer.getXAxisMin() > toDate.getTime()) {
						mRenderer.setXAxisMin(fromDate.getTime() - 3.024E08);
						mRenderer.setXAxisMax(toDate.getTime() + 3.024E08);
						if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
							mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
							mRenderer.setXAxisMax(toDate.getTime() + 3.024E08);
						}
					} else {
						mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
						if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
							mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
						}
						// Width 3.6288E09 ms is 42 days; the pad 3.024E08 ms is 3.5 days, half a
						// week.
						mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 3.6288E09 + 3.024E08);
						if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
							mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 3.024E08);
						}
					}
				} else if (fromWhichGraph == GRAPHMONTH) {
					if (mRenderer.getXAxisMin() > toDate.getTime()) {
						mRenderer.setXAxisMin(fromDate.getTime() - 3.024E08);
						mRenderer.setXAxisMax(toDate.getTime() + 3.024E08);
						if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
							mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
							mRenderer.setXAxisMax(toDate.getTime() + 3.024E08);
						}
					} else {
						mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
						if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
							mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
						}
						// Width 7.2576E09 ms is 84 days, matching the fromDate taken when coming
						// from months.
						mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 7.2576E09 + 3.024E08);
						if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
							mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 3.024E08);
						}
					}
				}
			}
			SimpleDateFormat labelFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
			for (long xValue :dateLabels) {
				mRenderer.addXTextLabel(xValue, labelFormat.format(new Date(xValue)));
			}
		}else if(currentGraphMode == GRAPHMONTH) {
			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			cal.setTime(minDate);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			minDate = cal.getTime();
			cal.setTime(maxDate);
			cal.set(Calendar.MONTH, 10);
			cal.set(Calendar.DAY_OF_MONTH, 31);
			maxDate = cal.getTime();
			toDate = new Date(maxDate.getTime() + 2678400000L);
			if (fromWhichGraph == GRAPHYEAR) {
				fromDate = new Date(maxDate.getTime() - 64281600000L);
			}else if (fromWhichGraph == GRAPHWEEK) {
				fromDate = new Date(maxDate.getTime() - 13392000000L);
			}
			dateLabels = GraphUtilities.generateDateLables(minDate, toDate,	2678400000L, 2678400000L);
			if(!isNotificationReceived) {
				if (fromWhichGraph == GRAPHYEAR) {
					if (mRenderer.getXAxisMin() > toDate.getTime()) {
						mRenderer.setXAxisMin(fromDate.getTime() - 1.3392E09);
						mRenderer.setXAxisMax(toDate.getTime() + 1.3392E09);
						if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
							mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
							mRenderer.setXAxisMax(toDate.getTime() + 1.3392E09);
						}
					} else {
						mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
						if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
							mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
						}
						// Width 6.42816E10 ms is 744 days, padded by 15.5 days.
						mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 6.42816E10 + 1.3392E09);
						if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
							mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 1.3392E09);
						}
					}
				} else if (fromWhichGraph == GRAPHWEEK) {
					if (mRenderer.getXAxisMin() > toDate.getTime()) {
						mRenderer.setXAxisMin(fromDate.getTime() - 1.3392E09);
						mRenderer.setXAxisMax(toDate.getTime() + 1.3392E09);
						if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
							mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
							mRenderer.setXAxisMax(toDate.getTime() + 1.3392E09);
						}
					} else {
						mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
						if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
							mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
						}
						// Width 1.3392E10 ms is 155 days, padded by 15.5 days.
						mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 1.3392E10 + 1.3392E09);
						if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
							mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 1.3392E09);
						}
					}
				}
			}
			SimpleDateFormat labelFormat = new SimpleDateFormat("MMM-yy", Locale.getDefault());
			for (long xValue :dateLabels) {
				mRenderer.addXTextLabel(xValue, labelFormat.format(new Date(xValue)));
			}
		} else if(currentGraphMode == GRAPHYEAR) {
			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			cal.setTime(minDate);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			minDate = cal.getTime();
			cal.setTime(maxDate);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			maxDate = cal.getTime();
			toDate = new Date(maxDate.getTime());
			fromDate = new Date(maxDate.getTime() - 96422400000L);
			dateLabels = GraphUtilities.generateDateLables(minDate, toDate, 32140800000L, currentGraphMode);
			if(!isNotificationReceived) {
				if (mRenderer.getXAxisMin() > toDate.getTime()) {
					mRenderer.setXAxisMin(fromDate.getTime() - 1.60704E10);
					mRenderer.setXAxisMax(toDate.getTime() + 1.60704E10);
					if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
						mRenderer.setXAxisMin(dateLabels.get(0) - 1.60704E10);
						mRenderer.setXAxisMax(toDate.getTime() + 1.60704E10);
					}
				} else {
					mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.60704E10);
					if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
						mRenderer.setXAxisMin(dateLabels.get(0) - 1.60704E10);
					}
					// Width 9.64224E10 ms is 1116 days, three 372-day steps.
					mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 9.64224E10 + 1.60704E10);
					if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
						mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 1.60704E10);
					}
				}
			}
			SimpleDateFormat labelFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
			for (long xValue :dateLabels) {
				mRenderer.addXTextLabel(xValue, labelFormat.format(new Date(xValue)));
			}
		}
		
	}

	/**
	 * Shows the date range that GraphUtilities builds from the labels, the renderer range, the tab
	 * and the mode; a blank result leaves the previous text in place.
	 */
	private void setRanges(){
		if(dateLabels != null) {
			String dateRange = GraphUtilities.getDateRangeLabels(dateLabels, mRenderer, currentGraph, currentGraphMode);
			if(dateRange.trim().length() > 0) {
				label_date_range.setText(dateRange);
			}
		}
	}

	/**
	 * Rebuilds every X label from dateLabels in the mode's format, using "MMM-yy" for months,
	 * "yyyy" for years, and otherwise the short date format. When more than 25 are visible, only
	 * even-indexed labels get text; for example with 30 visible, labels 0, 2, 4 and so on are
	 * written.
	 */
	private void checkVisibleCount()
	{
		int visiblePoints=GraphUtilities.getVisiblePointsCount(dateLabels,
				mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
		SimpleDateFormat pointFormat = null;
		if(currentGraphMode == GRAPHMONTH){
			pointFormat = new SimpleDateFormat("MMM-yy", Locale.getDefault());
		}else if(currentGraphMode == GRAPHYEAR){
			pointFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
		}else{
			pointFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
		}
		int xTextLabel = 0;
		mRenderer.clearXTextLabels();
		if (visiblePoints > 25)
		{
			for (Double d : Arrays.asList(dateLabels))
			{
				if (xTextLabel % 2 == 0)
				{
					mRenderer.addXTextLabel(d.longValue(), pointFormat.format(new Date(d.longValue())));
				} else
				{
					mRenderer.addXTextLabel(d.longValue(), "");
				}
				xTextLabel++;
			}
		} else
		{
			for (Double d : Arrays.asList(dateLabels))
			{
				mRenderer.addXTextLabel(d.longValue(), pointFormat.format(new Date(d.longValue())));
			}
		}
	}

	/**
	 * Reloads the current tab's data without moving the window; it does nothing before
	 * onCreateView has set graphLayout. Pan limits are set as for the week tab, from one day
	 * before the first label to the current X max, whatever tab is shown.
	 */
	public void refreshGraphOnNotification() {
        if(graphLayout != null) {
            isNotificationReceived = true;
            // If the user has not zoomed, the range shown is reloaded as reset.
            if(currentGraphMode == GRAPHNONE) {
                isGraphReset = true;
            }
            fillData(currentGraph);
            if (graphDatas.size() > 0) {
                double panLimits[] = new double[]{dateLabels[0].longValue() - 86400000L, mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
                mRenderer.setPanLimits(panLimits);
            }
            mChart.repaint();
            // Cleared only after the repaint, so every label method called above saw it set.
            isNotificationReceived = false;
        }
	}

    /**
     * Applies the button texts from string resources again; each button is null-checked, so
     * calling this before onCreateView has found the buttons changes nothing.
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
