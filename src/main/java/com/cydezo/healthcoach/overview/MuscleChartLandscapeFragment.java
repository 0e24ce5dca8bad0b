/*
 * Shows one time series of muscle values, read through GewichtDataHelper, as an AChartEngine line
 * chart in landscape, with day, week, month and year tabs, previous, next and today buttons, and
 * horizontal pinch zoom. Two fields drive everything: currentGraph holds the chosen tab, and
 * currentGraphMode holds the zoom granularity (GRAPHNONE until the first zoom). fillData reloads
 * data for that pair and rebuilds the series, the x labels (a tab's default window when
 * isGraphReset is set, otherwise setZoomData) and the y labels, then caches the sorted label
 * positions in dateLabels. The pan and zoom limits, the navigation buttons and the date-range text
 * all read dateLabels. loadChart must run before the chart view is built, because it creates
 * mDataset and mRenderer.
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

import java.text.DateFormat;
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
 * The Class MuscleChartLandscapeFragment.
 */
public class MuscleChartLandscapeFragment extends Fragment {

	/** The Constant TAG. */
	private static final String TAG = "MuscleChartLandscapeFragment";

	/**
	 * Errors are logged twice: here through SLF4J, and with android.util.Log under TAG.
	 */
	private final Logger log = LoggerFactory.getLogger(MuscleChartLandscapeFragment.class);

	/** The week. */
	private final String WEEK = "Week";

	/** The day. */
	private final String DAY = "Day";

	/** The month. */
	private final String MONTH = "MONTH";

	/** The year. */
	private final String YEAR = "Year";

	/** The graphweek. */
	private final int GRAPHWEEK = 1;

	/** The graphday. */
	private final int GRAPHDAY = 0;

	/** The graphmonth. */
	private final int GRAPHMONTH = 2;

	/** The graphyear. */
	private final int GRAPHYEAR = 3;

	/** The graphnone. */
	private final int GRAPHNONE = -1;

	/** The from which graph. */
	private int fromWhichGraph = GRAPHDAY;

	/** The button_day. */
	private Button button_day = null;

	/** The button_week. */
	private Button button_week = null;

	/** The button_month. */
	private Button button_month = null;

	/** The button_year. */
	private Button button_year = null;

	/** The button_previous. */
	private Button button_previous = null;

	/** The button_next. */
	private Button button_next = null;

	/** The button_today. */
	private Button button_today = null;

	/** The label_date_range. */
	private TextView label_date_range = null;

	/** The graph layout. */
	private LinearLayout graphLayout = null;

	/** The mDataset. */
	private XYMultipleSeriesDataset mDataset = null;

	/** The mRenderer. */
	private XYMultipleSeriesRenderer mRenderer = null;

	/** The mChart. */
	private GraphicalView mChart = null;

	/** The mCurrent series. */
	private TimeSeries mCurrentSeries = null;

	/** The mSeries renderer. */
	private XYSeriesRenderer mSeriesRenderer = null;

	/** The resume with x min. */
	private double resumeWithXMin = 0;

	/** The resume with x max. */
	private double resumeWithXMax = 0;

	/** The date labels. */
	private Double[] dateLabels;

	/** The current graph. */
	private String currentGraph = WEEK;

	/** The current graph mode. */
	private int currentGraphMode = GRAPHNONE;

	/** The multiplication factor. */
	private float multiplicationFactor = (float) 0.0;

	/** The graph data. */
	private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();

	/** The gewicht data. */
	private GewichtDataHelper gewichtData = null;

	/** The is graph reset. */
	private boolean isGraphReset = true;

	/** The is notification received. */
	private boolean isNotificationReceived = false;

	/**
	 * Runs on every view creation. It finds the widgets and wires the buttons, builds the chart
	 * model once through loadChart, and then binds a new GraphicalView to that kept model. This
	 * lets a recreated view show the same data and window as before.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View baseView = inflater.inflate(R.layout.fragment_muscle_chart_landscape, container, false);

		// Must be set before loadChart, because initChart and setRenderingStyle scale line widths,
		// point sizes, text sizes and margins by it.
		multiplicationFactor = getMultiplicationFactor();
		// Created before any fillData call, since every data fetch goes through this helper.
		gewichtData = new GewichtDataHelper(getActivity());

		graphLayout = (LinearLayout) baseView.findViewById(R.id.chartLayout);

		label_date_range = (TextView) baseView.findViewById(R.id.label_date_range);

		button_day = (Button) baseView.findViewById(R.id.button_day);
		button_week = (Button) baseView.findViewById(R.id.button_week);
		button_month = (Button) baseView.findViewById(R.id.button_month);
		button_year = (Button) baseView.findViewById(R.id.button_year);
		button_previous = (Button) baseView.findViewById(R.id.button_previous);
		button_next = (Button) baseView.findViewById(R.id.button_next);
		button_today = (Button) baseView.findViewById(R.id.button_today);

		// Each tab button follows the same pattern: set the tab, drop back to GRAPHNONE, set
		// isGraphReset, refill and set new pan limits. The reset flag makes setXAxisLabels build
		// the tab's default window and not a zoom window.
		button_day.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				changeTextColor(v);

				// Data is fetched and the chart model updated on the UI thread, because the chart
				// reads them while drawing and views may only be touched there.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						isGraphReset = true;
						currentGraph = DAY;
						currentGraphMode = GRAPHNONE;
						fillData(currentGraph);
						// dateLabels is refreshed only when the fetch returned rows, so the limits
						// are touched only then. Otherwise it could be stale or null.
						if (graphDatas.size() > 0) {
							// The limits reach half a day (43200000 ms) past the first and last
							// label. dateLabels was sorted in fillData, so index 0 is the earliest
							// label and the last index the latest.
							mRenderer.setPanLimits(new double[] {
									dateLabels[0].longValue() - 43200000L,
									dateLabels[dateLabels.length - 1].longValue() + 43200000L,
									mRenderer.getYAxisMin(),
									mRenderer.getYAxisMax() });
						}
						// This already runs on the UI thread, so runOnUiThread executes the
						// repaint at once, after the renderer changes above.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								mChart.repaint();
								
								// Called after the repaint so the range text reflects the axis
								// window that fillData just set.
								setRanges();
							}
						});

					}
				});

			}
		});

		button_week.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				changeTextColor(v);

				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						isGraphReset = true;
						currentGraph = WEEK;
						currentGraphMode = GRAPHNONE;
						fillData(currentGraph);

						if (graphDatas.size() > 0) {
							// The upper limit is the current axis maximum, which the week reset
							// set to the end of the current week plus half a day. Panning right
							// therefore stops at this week, while the left limit sits one day
							// before the first label.
							mRenderer.setPanLimits(new double[] {
									dateLabels[0].longValue() - 86400000L,
									mRenderer.getXAxisMax(),
									mRenderer.getYAxisMin(),
									mRenderer.getYAxisMax() });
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

		button_month.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				changeTextColor(v);

				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						isGraphReset = true;
						currentGraph = MONTH;
						currentGraphMode = GRAPHNONE;
						fillData(currentGraph);
						if (graphDatas.size() > 0) {
							// The upper limit is the reset window's end (month end plus half a
							// day) plus one more day.
							mRenderer.setPanLimits(new double[] {
									dateLabels[0].longValue() - 86400000L,
									(long) mRenderer.getXAxisMax() + 86400000L,
									mRenderer.getYAxisMin(),
									mRenderer.getYAxisMax() });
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

		button_year.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				changeTextColor(v);

				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						isGraphReset = true;
						currentGraph = YEAR;
						// The year tab plots monthly points, so it starts in GRAPHMONTH, not in
						// GRAPHNONE.
						currentGraphMode = GRAPHMONTH;
						fillData(currentGraph);
						if (graphDatas.size() > 0) {
							// 4.0176E09 ms is 46.5 days, so the year view can pan about a month
							// and a half past either end of the labels.
							mRenderer.setPanLimits(new double[] {
									dateLabels[0].longValue() - 4.0176E09,
									dateLabels[dateLabels.length - 1].longValue()
											+ 4.0176E09,
									mRenderer.getYAxisMin(),
									mRenderer.getYAxisMax() });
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

		button_next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// dateLabels stays null until some fill has returned rows; without it there is
				// nothing to step through.
				if (dateLabels == null) {
					return;
				}
				if (graphDatas.size() > 0) {
					// Zoom limits are rebuilt for the current granularity as half of that mode's
					// step on each side. 1.60704E10 is half of the 372-day step 32140800000,
					// 1.3392E09 half of the 31-day step, 3.024E08 half a week and 4.32E07 half a
					// day.
					if (currentGraphMode == GRAPHYEAR) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 1.60704E10, dateLabels[dateLabels.length - 1]
								+ 1.60704E10, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else if (currentGraphMode == GRAPHMONTH) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 1.3392E09, dateLabels[dateLabels.length - 1]
								+ 1.3392E09, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else if (currentGraphMode == GRAPHWEEK) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 3.024E08, dateLabels[dateLabels.length - 1]
								+ 3.024E08, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else if (currentGraphMode == GRAPHDAY) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 4.32E07, dateLabels[dateLabels.length - 1]
								+ 4.32E07, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 4.32E07,
								dateLabels[dateLabels.length - 1]
										+ 4.32E07,
								mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					}

					// Pagination works from the current window, not from a stored page index, so
					// it follows any pan or zoom the user did.
					double start = mRenderer.getXAxisMin();
					double end = mRenderer.getXAxisMax();
					Date startDate = new Date((long) start);
					Calendar gcal = Calendar.getInstance();

					gcal.setTime(startDate);
					// HOUR 0 with AM_PM set to PM gives 12:00 noon. A window starting at 05:40 on
					// some day is therefore snapped to noon of that same day before stepping.
					gcal.set(Calendar.HOUR, 0);
					gcal.set(Calendar.AM_PM, Calendar.PM);
					gcal.clear(Calendar.MINUTE);
					gcal.clear(Calendar.SECOND);
					gcal.clear(Calendar.MILLISECOND);

					startDate = gcal.getTime();
					// The jump size scales with how many labels are visible, so each page advances
					// by about as many units as the screen currently shows.
					int visibleGraphs = GraphUtilities.getVisiblePointsCount(dateLabels, start,
							end);
					double range = (double) startDate.getTime();
					// Width of the visible window for the current zoom level
					double step;
					if (currentGraphMode == GRAPHYEAR) {
						step = visibleGraphs * 32140800000L;
					} else if (currentGraphMode == GRAPHMONTH) {
						step = visibleGraphs * 2678400000L;
					} else if (currentGraphMode == GRAPHWEEK) {
						step = visibleGraphs * 604800000L;
					} else {
						step = visibleGraphs * 86400000L;
					}

					// The new window starts one step past the snapped start and is one step wide.
					// In week mode with 5 visible labels, step = 5 × 604800000 = 3024000000 ms (35
					// days), so the view moves 35 days forward and spans 35 days.
					start = range + step;
					end = start + step;
					double maxXValue = mRenderer.getZoomLimits()[1];
					// Past the right zoom limit, both ends shift left by the overshoot, so the
					// width is kept and the window ends exactly at the limit.
					if (end > maxXValue) {
						start = start + (maxXValue - end);
						end = maxXValue;
					}
					// The max is set before the min so that both values are replaced together
					// before the repaint.
					mRenderer.setXAxisMax(end);
					mRenderer.setXAxisMin(start);
				}
				

				// Runs even when there is no data, so the chart and range text are refreshed in
				// every case.
				mChart.repaint();
				
				setRanges();
			}
		});

		button_previous.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (dateLabels == null) {
					return;
				}
				if (graphDatas.size() > 0) {
					if (currentGraphMode == GRAPHYEAR) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 1.60704E10, dateLabels[dateLabels.length - 1]
								+ 1.60704E10, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else if (currentGraphMode == GRAPHMONTH) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 1.3392E09, dateLabels[dateLabels.length - 1]
								+ 1.3392E09, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else if (currentGraphMode == GRAPHWEEK) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 3.024E08, dateLabels[dateLabels.length - 1]
								+ 3.024E08, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else if (currentGraphMode == GRAPHDAY) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 4.32E07, dateLabels[dateLabels.length - 1]
								+ 4.32E07, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 4.32E07,
								dateLabels[dateLabels.length - 1]
										+ 4.32E07,
								mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					}

					double start = mRenderer.getXAxisMin();
					double end = mRenderer.getXAxisMax();
					Date startDate = new Date((long) start);
					Calendar gcal = Calendar.getInstance();

					gcal.setTime(startDate);
					gcal.set(Calendar.HOUR, 0);
					gcal.set(Calendar.AM_PM, Calendar.PM);
					gcal.clear(Calendar.MINUTE);
					gcal.clear(Calendar.SECOND);
					gcal.clear(Calendar.MILLISECOND);

					startDate = gcal.getTime();
					int visibleGraphs = GraphUtilities.getVisiblePointsCount(dateLabels, start,
							end);
					double range = (double) startDate.getTime();
					// Width of the visible window for the current zoom level
					double step;
					if (currentGraphMode == GRAPHYEAR) {
						step = visibleGraphs * 32140800000L;
					} else if (currentGraphMode == GRAPHMONTH) {
						step = visibleGraphs * 2678400000L;
					} else if (currentGraphMode == GRAPHWEEK) {
						step = visibleGraphs * 604800000L;
					} else {
						step = visibleGraphs * 86400000L;
					}

					// Mirror of the next button: start = snapped start − step and end = start +
					// step. The new window therefore ends where the snapped old one began.
					start = range - step;
					end = start + step;
					// Past the left zoom limit, both ends shift right by the undershoot, keeping
					// the window width.
					double minXValue = mRenderer.getZoomLimits()[0];
					if (start < minXValue) {
						end = end + (minXValue - start);
						start = minXValue;
					}
					mRenderer.setXAxisMax(end);
					mRenderer.setXAxisMin(start);
				}
				

				mChart.repaint();
				
				setRanges();
			}
		});

		// Rebuilds the current tab's default window around today. It does not change the tab, and
		// it leaves the pan limits as they were.
		button_today.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				isGraphReset = true;

				// Matches the year button, which also enters its tab in GRAPHMONTH.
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

		// mChart survives view recreation as long as the fragment instance does, so the dataset,
		// series and renderer are built only on the first creation.
		if (mChart == null) {
			loadChart();
		}

		// A new view is created each time because the old one belonged to the previous layout. It
		// shares mDataset and mRenderer, so the axis window carries over.
		mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
		mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mChart.setBackgroundResource(R.color.overview_background);

		// Only the range text is updated while panning; the labels and mode stay as they are.
		mChart.addPanListener(new PanListener() {
			public void panApplied() {
				
				setRanges();
			}

			public void panFinished() {
			}
		});

		mChart.addZoomListener(new ZoomListener() {
			@Override
			public void zoomApplied(ZoomEvent zoomEvent) {
				// The first zoom out of GRAPHNONE picks a granularity: monthly for the year tab,
				// daily for the others. This matches the points those tabs already show.
				if (currentGraphMode == GRAPHNONE) {
					if (currentGraph.equals(YEAR)) {
						currentGraphMode = GRAPHMONTH;
					} else {
						currentGraphMode = GRAPHDAY;
					}
				}
				double start = mRenderer.getXAxisMin();
				double end = mRenderer.getXAxisMax();
				int visibleGraphs = 0;

				// With no labels the count stays 0, which satisfies every lower threshold tested
				// below.
				if (dateLabels != null && dateLabels.length > 0) {
					visibleGraphs = GraphUtilities
							.getVisiblePointsCount(dateLabels, start, end);
				}

				// Zoom limits are set by the same half-step rule used by the navigation buttons,
				// before any granularity switch.
				if (graphDatas.size() > 0) {
					if (currentGraphMode == GRAPHYEAR) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 1.60704E10, dateLabels[dateLabels.length - 1]
								+ 1.60704E10, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else if (currentGraphMode == GRAPHMONTH) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 1.3392E09, dateLabels[dateLabels.length - 1]
								+ 1.3392E09, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else if (currentGraphMode == GRAPHWEEK) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 3.024E08, dateLabels[dateLabels.length - 1]
								+ 3.024E08, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else if (currentGraphMode == GRAPHDAY) {
						mRenderer.setZoomLimits(new double[] { dateLabels[0]
								- 4.32E07, dateLabels[dateLabels.length - 1]
								+ 4.32E07, mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					} else {
						mRenderer.setZoomLimits(new double[] { dateLabels[0],
								dateLabels[dateLabels.length - 1],
								mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
					}
				}

				// Granularity switches on the visible count. Year goes to month below 2 points.
				// Month goes to week below 3 and to year above 34. Week goes to day below 4 and to
				// month above 17. Day goes to week above 40.
				if (currentGraphMode == GRAPHYEAR && visibleGraphs < 2) {
					currentGraphMode = (GRAPHMONTH);
					// fromWhichGraph must be set before fillData, because setZoomData chooses its
					// new window from the level being left.
					fromWhichGraph = GRAPHYEAR;
					fillData(currentGraph);
					if (graphDatas.size() > 0) {
						mRenderer.setPanLimits(new double[] {
								dateLabels[0] - 1.3392E09,
								dateLabels[dateLabels.length - 1]
										+ 1.3392E09,
								mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
						mChart.repaint();
					}
				} else if (currentGraphMode == GRAPHMONTH && visibleGraphs < 3) {
					currentGraphMode = (GRAPHWEEK);
					fromWhichGraph = GRAPHMONTH;
					fillData(currentGraph);
					if (graphDatas.size() > 0) {
						mRenderer.setPanLimits(new double[] {
								dateLabels[0] - 3.024E08,
								dateLabels[dateLabels.length - 1]
										+ 3.024E08,
								mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
						mChart.repaint();
					}
				} else if (currentGraphMode == GRAPHMONTH && visibleGraphs > 34) {
					currentGraphMode = (GRAPHYEAR);
					fromWhichGraph = GRAPHMONTH;
					fillData(currentGraph);
					if (graphDatas.size() > 0) {
						mRenderer.setPanLimits(new double[] {
								dateLabels[0] - 1.60704E10,
								dateLabels[dateLabels.length - 1]
										+ 1.60704E10,
								mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
						mChart.repaint();
					}
				}

				else if (currentGraphMode == GRAPHWEEK && visibleGraphs < 4) {
					// Leaving week for day narrows the pan margins to half a day around the
					// labels.
					currentGraphMode = (GRAPHDAY);
					fromWhichGraph = GRAPHWEEK;
					fillData(currentGraph);
					if (graphDatas.size() > 0) {
						mRenderer.setPanLimits(new double[] {
								dateLabels[0] - 4.32E07,
								dateLabels[dateLabels.length - 1]
										+ 4.32E07,
								mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
						mChart.repaint();
					}
				} else if (currentGraphMode == GRAPHWEEK && visibleGraphs > 17) {
					currentGraphMode = (GRAPHMONTH);
					fromWhichGraph = GRAPHWEEK;
					fillData(currentGraph);
					if (graphDatas.size() > 0) {
						mRenderer.setPanLimits(new double[] {
								dateLabels[0] - 1.3392E09,
								dateLabels[dateLabels.length - 1]
										+ 1.3392E09,
								mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
						mChart.repaint();
					}
				}

				else if (currentGraphMode == GRAPHDAY && visibleGraphs > 40) {
					// More than 40 visible days switches to weekly points with 3.5-day margins.
					currentGraphMode = (GRAPHWEEK);
					fromWhichGraph = GRAPHDAY;
					fillData(currentGraph);
					if (graphDatas.size() > 0) {
						mRenderer.setPanLimits(new double[] {
								dateLabels[0]
										- 3.024E08,
								dateLabels[dateLabels.length - 1]
										+ 3.024E08,
								mRenderer.getYAxisMin(),
								mRenderer.getYAxisMax() });
						mChart.repaint();
					}
				}

				// Runs on every zoom step, not only after a switch, so label thinning always
				// matches the current visible count.
				if (dateLabels != null) {
					checkVisibleCount();
					
					setRanges();
				}
			}

			public void zoomReset() {
			}
		}, true, true);

		// Sets AChartEngine's selectable buffer, the touch tolerance used when a point is picked.
		mRenderer.setSelectableBuffer(20);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// The chart fills the layout, and the range text is set once for the initial window.
		graphLayout.addView(mChart, params);
		setRanges();

		// Only the active tab is coloured here. After a recreation, changeTextColor in loadChart
		// does not run again, so the other buttons keep their layout colour.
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

		return baseView;
	}

	/**
	 * Load chart.
	 */
	public void loadChart() {
		// Builds the model in a fixed order: the series and renderer, then the styling, then the
		// data. The week tab is the initial view, because currentGraph starts as WEEK,
		// currentGraphMode as GRAPHNONE and isGraphReset as true.
		initChart(); // init a series

		setRenderingStyle(); // init a renderer

		// fillData needs mRenderer and mCurrentSeries, which initChart has just created.
		fillData(WEEK); // fill datas

		// These are the same pan limits the week button sets: one day before the first label up to
		// the end of the reset window.
		if (graphDatas.size() > 0) {
			mRenderer.setPanLimits(new double[] { dateLabels[0].longValue() - 86400000L,
					mRenderer.getXAxisMax(),
					mRenderer.getYAxisMin(),
					mRenderer.getYAxisMax() });

		}
		// This touches the buttons, so loadChart must run after onCreateView has found them.
		changeTextColor(button_week);
	}

	/**
	 * Inits the chart.
	 */
	public void initChart() {

		// The dataset holds a single series, and fillData clears and refills it, so the chart
		// shows exactly one line.
		mDataset = new XYMultipleSeriesDataset();

		mCurrentSeries = new TimeSeries("Dates"); // to fill X-axis

		mDataset.addSeries(mCurrentSeries);

		mRenderer = new XYMultipleSeriesRenderer();

		mSeriesRenderer = new XYSeriesRenderer();

		mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);

		mSeriesRenderer.setFillPoints(true);

		// With a factor of 2.25 (a 720-pixel-wide screen), the line is 4.5 units wide.
		mSeriesRenderer.setLineWidth(multiplicationFactor * 2);

		mSeriesRenderer.setColor(getResources().getColor(R.color.graph_datapoint));

		mRenderer.addSeriesRenderer(mSeriesRenderer);

	}

	/**
	 * Sets the rendering style.
	 */
	public void setRenderingStyle() {
		mRenderer.setBackgroundColor(getResources().getColor(R.color.graph_background));
		mRenderer.setMarginsColor(getResources().getColor(R.color.graph_margin));
		mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
		mRenderer.setShowCustomTextGridY(true);
		mRenderer.setAntialiasing(true);
		// Panning and zooming are enabled on the x axis only, so the y axis stays fixed at the
		// bounds setYAxisLabels sets.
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
		mRenderer.setPointSize(multiplicationFactor * 3.0f);
		mRenderer.setInScroll(true);
		mRenderer.setShowLegend(false);
		mRenderer.setLabelsTextSize(multiplicationFactor * 8.0f);
		mRenderer.setLabelsTextSize(multiplicationFactor * 8.0f);
		mRenderer.setAxisTitleTextSize(multiplicationFactor * 8.0f);
		// Margins are top, left, bottom, right. The left margin is 45 scaled units when
		// Constants.multiplicationFactor is 1 and 35 otherwise. With a local factor of 2.25, 35
		// becomes (int) 78.75 = 78.
		if (Constants.multiplicationFactor == 1) {
			mRenderer.setMargins(new int[] { (int) (5 * multiplicationFactor),
					(int) (45 * multiplicationFactor),
					(int) (18 * multiplicationFactor),
					(int) (10 * multiplicationFactor) });
		} else {
			mRenderer.setMargins(new int[] { (int) (5 * multiplicationFactor),
					(int) (35 * multiplicationFactor),
					(int) (18 * multiplicationFactor),
					(int) (10 * multiplicationFactor) });
		}
		mRenderer.setShowTickMarks(false);
		// The negative padding scales with the screen factor, like the other sizes.
		mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
		mRenderer.setShowAlternateLines(true);
		mRenderer.setAlternateLineHeight(10 * multiplicationFactor);
		mRenderer.setAlternateLabelBackgroundColor(getResources()
				.getColor(R.color.graph_alternate_lable_background));

	}

	/**
	 * Fill data.
	 * 
	 * @param graphType
	 *              the graph type
	 */
	public void fillData(final String graphType) {

		// Passing both the tab and the granularity means that the same tab returns different
		// points after a zoom switch.
		graphDatas = gewichtData
				.getMuscleChartGraphData(graphType, currentGraphMode);

		// On an empty result nothing below runs: the series, axis labels and dateLabels keep what
		// the previous fill left. Callers check graphDatas.size() before using dateLabels.
		if (graphDatas.size() > 0) {
			// Cleared before setXAxisLabels, which adds every point again.
			mCurrentSeries.clear();

			setXAxisLabels(graphDatas, graphType);

			setYAxisLabels(graphDatas, graphType);

			// dateLabels holds the x-label positions, not the data points. Pan limits, zoom
			// limits, pagination and the range text all work from these positions.
			dateLabels = mRenderer.getXTextLabelLocations();

			// Sorted because the renderer does not return the positions in order, and callers read
			// index 0 as the earliest and the last index as the latest.
			Arrays.sort(dateLabels);
		}

		
	}

	/**
	 * Sets the x axis labels.
	 * 
	 * @param list_graphData
	 *              the list_graph data
	 * @param strGraph
	 *              the str graph
	 */
	public void setXAxisLabels(ArrayList<GraphData> list_graphData, String strGraph) {

		// Fills mCurrentSeries and rebuilds the x labels. It either sets up the tab's default
		// window (when isGraphReset is set) or hands the data's start and end to setZoomData.
		mRenderer.clearXTextLabels();
		Date startDate = null;
		Date endDate = null;
		// count is 1 only on the first iteration, which reads the list's last element. So
		// startDate comes from the last element and endDate ends as the first element's date.
		int count = 1;
		int dataLen = list_graphData.size() - 1;
		// Walks the list backwards and adds one point per entry.
		for (int i = (list_graphData.size() - 1); i >= 0; i--, count++) {
			java.util.Date dateValue = null;

			GraphData graphData = list_graphData.get(i);

			try {

				// For day, week and month tabs, a monthly or yearly granularity plots each value
				// at the start of its month or year. Otherwise, including GRAPHNONE, each value is
				// plotted at its parsed yyyy-MM-dd date.
				if (strGraph.equals(DAY) || strGraph.equals(WEEK) || strGraph.equals(MONTH)) {
					if (currentGraphMode == GRAPHMONTH) {
						dateValue = new SimpleDateFormat("MM-yyyy", Locale.getDefault())
								.parse(graphData.getMonth() + "-" + graphData.getYear());

						mCurrentSeries.add(dateValue, graphData.getValue());
					} else if (currentGraphMode == GRAPHYEAR) {
						List<Date> list = GraphUtilities.getYearsStartEndDate(graphData.getYear());
						mCurrentSeries.add(list.get(0), graphData.getValue());
						dateValue = list.get(0);
					} else {
						dateValue = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
								.parse(graphData.getDate());
						mCurrentSeries.add(dateValue, graphData.getValue());
					}

				} else if (strGraph.equals(YEAR)) {
					// On the year tab, GRAPHNONE also counts as monthly, matching the GRAPHMONTH
					// mode the year button sets.
					if (currentGraphMode == GRAPHMONTH || currentGraphMode == GRAPHNONE) {
						dateValue = new SimpleDateFormat("MM-yyyy", Locale.getDefault())
								.parse(graphData.getMonth() + "-" + graphData.getYear());
						mCurrentSeries.add(dateValue, graphData.getValue());
					} else if (currentGraphMode == GRAPHYEAR) {
						List<Date> list = GraphUtilities.getYearsStartEndDate(graphData.getYear());
						mCurrentSeries.add(list.get(0), graphData.getValue());
						dateValue = list.get(0);
					} else {
						dateValue = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
								.parse(graphData.getDate());

						mCurrentSeries.add(dateValue, graphData.getValue());
						@SuppressWarnings("unused")
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
					}

				}

				// If any parse fails, the exception is caught below, so that entry adds no point
				// and does not update startDate or endDate.
				if (count == 1) {
					startDate = dateValue;
				} else {
					endDate = dateValue;
				}

			} catch (Exception e) {
				// The error is logged and the loop goes on to the next entry.
				Log.e(TAG, "setXAxisLabels()", e);
				log.error("setXAxisLabels() - ", e);
			}
		}

		// With a single entry the loop never sets endDate, so the window end falls back to the
		// start.
		if (dataLen == 0) {
			endDate = startDate;
		}

		// Label spacing per granularity, in ms: one day by default (also for GRAPHNONE), 31 days
		// for month, 7 for week and 372 for year.
		long jiffXAxis = 86400000;
		if (currentGraphMode == GRAPHMONTH) {
			jiffXAxis = 2678400000L;
		} else if (currentGraphMode == GRAPHWEEK) {
			jiffXAxis = 604800000L;
		} else if (currentGraphMode == GRAPHYEAR) {
			jiffXAxis = 32140800000L;
		}

		// Branches on the field currentGraph, not on strGraph. Callers here pass currentGraph, or
		// WEEK while currentGraph is still WEEK.
		if (currentGraph.equals(DAY)) { // for Day Graph
			SimpleDateFormat originalDF = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

			// The flag is cleared so that later fills without a reset, such as zoom switches, go
			// through setZoomData.
			if (isGraphReset) {
				isGraphReset = false;
				Date dt = null;
				try {
					// Formatting and parsing with yyyy-MM-dd cuts today down to midnight.
					dt = originalDF.parse(originalDF.format(new Date()));
				} catch (ParseException e) {
					Log.e(TAG, "setXAxisLabels()", e);
					log.error("setXAxisLabels() - ", e);
				}
				// During a notification refresh the window is left alone, so new data does not
				// move the view. Otherwise today's midnight is centred with half a day on each
				// side.
				if (!isNotificationReceived) {
					mRenderer.setXAxisMin(dt.getTime() - 4.32E07);
					mRenderer.setXAxisMax(dt.getTime() + 4.32E07);
				}

				// Labels run daily from the data's start to today.
				List<Long> lables = GraphUtilities.generateDateLables(startDate, dt,
						86400000L, jiffXAxis);

				// Two-digit years keep the rotated labels short.
				DateFormat formatter = new SimpleDateFormat(
						Constants.DATE_FORMAT.replace("yyyy", "yy"),
						Locale.getDefault());

				for (Long value : lables) {
					mRenderer.addXTextLabel(value, formatter.format(new Date(value)));
				}
			} else {
				setZoomData(startDate, endDate, jiffXAxis);
			}

		} else if (currentGraph.equals(WEEK)) { // for Week Graph
			SimpleDateFormat originalDF = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			if (isGraphReset) {
				isGraphReset = false;
				Calendar gcal = null;
				Date endDateRef = null;
				Date startDateRef = null;
				try {
					gcal = Calendar.getInstance();
					Date dt = new Date();
					gcal.setTime(dt);

					// In order to make start time for date as 00:00:00.00
					gcal.set(Calendar.HOUR_OF_DAY, 0);
					gcal.clear(Calendar.MINUTE);
					gcal.clear(Calendar.SECOND);
					gcal.clear(Calendar.MILLISECOND);

					// Format and parse drop the time of day, so both week bounds land on midnight.
					startDateRef = originalDF.parse(originalDF.format(GraphUtilities
							.getFirstDayOfTheWeek(gcal).getTime()));

					gcal.setTime(dt);

					endDateRef = originalDF.parse(originalDF.format(GraphUtilities
							.getLastDayOfTheWeek(gcal).getTime()));

					// The data start is moved back to the first day of its week, so the weekly
					// labels line up with week starts.
					gcal.setTime(startDate);

					startDate = originalDF.parse(originalDF.format(GraphUtilities
							.getFirstDayOfTheWeek(gcal).getTime()));

				} catch (ParseException e) {
					Log.e(TAG, "setXAxisLabels()", e);
					log.error("setXAxisLabels() - ", e);
				}
				// The default week window spans the current week plus half a day on each side.
				if (!isNotificationReceived) {
					mRenderer.setXAxisMin(startDateRef.getTime()
							- 4.32E07);
					mRenderer.setXAxisMax(endDateRef.getTime()
							+ 4.32E07);
				}
				// Labels run from the week-aligned data start to the end of the current week.
				List<Long> lables = GraphUtilities.generateDateLables(startDate, endDateRef,
						604800000L, jiffXAxis);

				DateFormat formatter = new SimpleDateFormat(
						Constants.DATE_FORMAT.replace("yyyy", "yy"),
						Locale.getDefault());

				for (Long value : lables) {
					mRenderer.addXTextLabel(value, formatter.format(new Date(value)));
				}

			} else {
				setZoomData(startDate, endDate, jiffXAxis);
			}

		} else if (currentGraph.equals(MONTH)) { // For Month Graph

			SimpleDateFormat originalDF = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			if (isGraphReset) {
				isGraphReset = false;
				Calendar gcal = null;
				Date endDateRef = null;
				Date startDateRef = null;

				try {
					gcal = Calendar.getInstance();
					Date dt = new Date();
					gcal.setTime(dt);

					// The actual month length, for example 30 or 31, gives the last day of the
					// current month.
					int days = gcal.getActualMaximum(Calendar.DAY_OF_MONTH);

					gcal.set(Calendar.DAY_OF_MONTH, 1);

					startDateRef = originalDF.parse(originalDF.format(gcal.getTime()));

					gcal.setTime(dt);

					gcal.set(Calendar.DAY_OF_MONTH, days);

					endDateRef = originalDF.parse(originalDF.format(gcal.getTime()));

					// The data start is moved back to the first of its month, so labels start on a
					// month boundary.
					gcal.setTime(startDate);
					gcal.set(Calendar.DAY_OF_MONTH, 1);
					startDate = originalDF.parse(originalDF.format(gcal.getTime()));

				} catch (ParseException e) {
					Log.e(TAG, "setXAxisLabels()", e);
					log.error("setXAxisLabels() - ", e);
				}
				if (!isNotificationReceived) {
					mRenderer.setXAxisMin(startDateRef.getTime() - 4.32E07);
					mRenderer.setXAxisMax(endDateRef.getTime() + 4.32E07);
				}
				List<Long> lables = GraphUtilities.generateDateLables(startDate, endDateRef,
						2678400000L, jiffXAxis);

				DateFormat formatter = new SimpleDateFormat(
						Constants.DATE_FORMAT.replace("yyyy", "yy"),
						Locale.getDefault());

				// Every second label is left blank, so only alternate ones are drawn in the month
				// view.
				int i = 0;
				for (Long value : lables) {
					if (i % 2 == 0) {
						mRenderer.addXTextLabel(value, formatter.format(new Date(value)));
					} else {
						mRenderer.addXTextLabel(value, "");
					}
					i++;
				}
			} else {
				setZoomData(startDate, endDate, jiffXAxis);
			}
		} else if (currentGraph.equals(YEAR)) { // For year Graph

			if (isGraphReset) {
				isGraphReset = false;
				Calendar gcal = null;
				Date endDateRef = null;
				Date startDateRef = null;

				gcal = Calendar.getInstance();
				Date dt = new Date();
				gcal.setTime(dt);

				// Unlike the other tabs, there is no format/parse step here, so the year bounds
				// keep the current time of day.
				gcal.set(Calendar.MONTH, Calendar.JANUARY);

				gcal.set(Calendar.DAY_OF_MONTH, 1);

				startDateRef = gcal.getTime();

				gcal.setTime(dt);

				// With the default lenient Calendar, November 31 normalises to December 1 of the
				// current year.
				gcal.set(Calendar.MONTH, Calendar.NOVEMBER);

				gcal.set(Calendar.DAY_OF_MONTH, 31);

				endDateRef = gcal.getTime();

				// The data start is moved to January 1 of its year, so the monthly labels start at
				// a year boundary.
				gcal.setTime(startDate);
				gcal.set(Calendar.MONTH, Calendar.JANUARY);
				gcal.set(Calendar.DAY_OF_MONTH, 1);
				startDate = gcal.getTime();
				if (!isNotificationReceived) {
					// The margin of 1.3392E09 ms (15.5 days, half a month step) keeps the first
					// and last months' points clear of the edges.
					mRenderer.setXAxisMin(startDateRef.getTime() - 1.3392E09);
					mRenderer.setXAxisMax(endDateRef.getTime() + 1.3392E09);
				}
				// Month spacing is used here for both spacing arguments, whatever jiffXAxis holds.
				List<Long> lables = GraphUtilities.generateDateLables(startDate, endDateRef,
						2678400000L, 2678400000L);

				DateFormat formatter = new SimpleDateFormat("MMM-yy", Locale.getDefault());

				for (Long value : lables) {
					mRenderer.addXTextLabel(value, formatter.format(new Date(value)));
				}
			} else {
				setZoomData(startDate, endDate, jiffXAxis);
			}

		}
		// Zero automatic labels means only the text labels added above are drawn on the x axis.
		mRenderer.setXLabels(0);
	}

	/**
	 * Sets the y axis labels.
	 * 
	 * @param list_graphData
	 *              the list_graph data
	 * @param strGraph
	 *              the str graph
	 */
	public void setYAxisLabels(ArrayList<GraphData> list_graphData, String strGraph) {

		// The y bounds depend only on the list being non-empty, not on its values.
		if (list_graphData.size() > 0) {
			
			double min = 25;
			double max = 80;
			// Returns the adjusted min, max and a padding value in slots 0, 1 and 2, which the
			// lines below unpack.
			double[] yParamArray = GraphUtilities.getYAxisMaxAndMinValues(min, max);
			
			min = yParamArray[0];
			max = yParamArray[1];
			double padding = yParamArray[2];
			
			// The visible axis is fixed to 20..85, a few units wider than the 25..80 label band,
			// whatever the helper returned.
			mRenderer.setYAxisMin(20);
			mRenderer.setYAxisMax(85);

			double range = max - min;
			// step is used as the label count for MathHelper.getLabels. For example, if the helper
			// returned 25, 80 and 5, step would be 55 / 5 = 11.
			double step = range / padding;

			List<Double> ylable = MathHelper.getLabels(min, max, (int) step);
			
			// Eleven or more labels are thinned, so the ticks do not crowd the axis.
			if(ylable.size() >= 11){
				ylable = GraphUtilities.removeOddLabels(ylable); 
			}
			
			mRenderer.clearYTextLabels();

			for (Double d : ylable) {
				// Values are rounded to whole numbers, and two trailing spaces keep each label off
				// the plot edge.
				mRenderer.addYTextLabel(d, Math.round(d) + "  ");
			}
		}
		// Turns off automatic y labels, leaving only the text labels.
		mRenderer.setYLabels(0);
	}

	/**
	 * Puts back the window saved in onStop and recreates the data helper if it is missing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A zero bound means onStop has not run yet, so the window set by loadChart or
		// onCreateView is kept.
		if (resumeWithXMax != 0 && resumeWithXMin != 0) {
			mRenderer.setXAxisMax(resumeWithXMax);
			mRenderer.setXAxisMin(resumeWithXMin);
			mChart.repaint();
			
			setRanges();
		}
		// Any later fillData needs the helper.
		if (gewichtData == null) {
			gewichtData = new GewichtDataHelper(getActivity());
		}
	}

	/**
	 * Change text color.
	 * 
	 * @param selectedView
	 *              the selected view
	 */
	private void changeTextColor(View selectedView) {
		// Only the four tab buttons are coloured; the navigation buttons keep their own colour.
		ArrayList<View> list = new ArrayList<View>();
		list.add(button_day);
		list.add(button_week);
		list.add(button_month);
		list.add(button_year);

		for (View view : list) {
			if (view == selectedView) {
				((Button) view).setTextColor(getResources().getColor(R.color.ilink_orange));
			} else {
				((Button) view).setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * Saves the visible x range so onResume can restore it, because the chart view may be rebuilt
	 * while the fragment is away.
	 */
	@Override
	public void onStop() {
		super.onStop();
		resumeWithXMin = mRenderer.getXAxisMin();
		resumeWithXMax = mRenderer.getXAxisMax();
	}

	/**
	 * Gets the multiplication factor.
	 * 
	 * @return the multiplication factor
	 */
	private float getMultiplicationFactor() {
		// Reads the current display size in pixels.
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Scales from a 320-pixel reference width: a 1080-pixel-wide display gives 3.375, and all
		// chart sizes are multiplied by it.
		return outMetrics.widthPixels / 320.0F;
	}

	/**
	 * Sets the zoom data.
	 * 
	 * @param startDt
	 *              the start dt
	 * @param endDt
	 *              the end dt
	 * @param jiffyXAxis
	 *              the jiffy x axis
	 */
	private void setZoomData(Date startDt, Date endDt, long jiffyXAxis) {
		// Builds the labels for the current granularity between the data's start and end. Unless a
		// notification refresh is running, it also places a new window based on fromWhichGraph,
		// the level the zoom switched from. Each window is clamped to the first and last labels
		// with half a step of margin.
		Date startDate = startDt;
		Date endDate = endDt;

		if (currentGraphMode == GRAPHDAY) {
			// The label range runs one day past the last data date.
			Date endDateRef = new Date(endDate.getTime() + 86400000L);
			Date startDateRef = null;
			if (fromWhichGraph == GRAPHWEEK) {
				// 2592000000 ms is 30 days, the width of the day window shown after zooming in
				// from week.
				startDateRef = new Date(endDateRef.getTime() - 2592000000L);
			}
			List<Long> lables = GraphUtilities.generateDateLables(startDate, endDateRef,
					86400000L, jiffyXAxis);
			
			// Inside each branch the window is moved only for the level being left that the branch
			// tests for; any other level keeps the current window.
			if (!isNotificationReceived) {
				if (fromWhichGraph == GRAPHWEEK) {
					// If the current window starts after the data ends, it jumps to the last 30
					// days, then moves back to the first label if that starts earlier.
					if (mRenderer.getXAxisMin() > endDateRef.getTime()) {
						mRenderer.setXAxisMin(startDateRef.getTime() - 4.32E07);
						mRenderer.setXAxisMax(endDateRef.getTime() + 4.32E07);
						double minXValue = mRenderer.getXAxisMin();
						double minRefXValue = (double) lables.get(0);
						if (minXValue < minRefXValue) {
							mRenderer
									.setXAxisMin(((double) lables.get(0))
											- 4.32E07);
							mRenderer.setXAxisMax(endDateRef.getTime()
									+ 4.32E07);
						} else {
							double maxXValue = mRenderer.getXAxisMax();
							double maxRefXValue = (double) lables.get(lables.size() - 1);
							if (maxXValue > maxRefXValue) {
								mRenderer
										.setXAxisMin((double) lables
												.get(lables.size() - 1)
												- 4.32E07);
								mRenderer.setXAxisMax(endDateRef.getTime()
										+ 4.32E07);
							}
						}
					} else {
						// Otherwise the window keeps its left edge minus half a day, clamped to
						// the first label, and is 30.5 days wide. If the shifted min is noon on
						// some day, the max lands 30.5 days later at midnight.
						double start = mRenderer.getXAxisMin() - 4.32E07;
						mRenderer.setXAxisMin(start);

						double min = mRenderer.getXAxisMin();
						double refXValue = (double) lables.get(0);
						if (min < refXValue) {
							mRenderer.setXAxisMin(refXValue - 4.32E07);
						}

						// 2.592E09 is the 30-day width in ms, and the extra 4.32E07 is the
						// half-day right margin.
						double end = mRenderer.getXAxisMin() + 2.592E09
								+ 4.32E07;
						mRenderer.setXAxisMax(end);

						double max = mRenderer.getXAxisMax();
						double maxXValue = (double) lables.get(lables.size() - 1);
						// The right edge never goes more than half a day past the last label.
						if (max > maxXValue) {
							mRenderer.setXAxisMax(maxXValue + 4.32E07);
						}
					}
				}
			}

			DateFormat formatter = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),
					Locale.getDefault());

			for (Long value : lables) {
				mRenderer.addXTextLabel(value, formatter.format(new Date(value)));
			}
		} else if (currentGraphMode == GRAPHWEEK) {
			// Day values are cut to midnight by formatting and parsing with yyyy-MM-dd.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date lastDate = null;
			Date firstDate = null;
			try {
				Calendar instance = Calendar.getInstance();

				instance.setTime(endDate);

				// The last label is one week after the end of the week containing the last data
				// date.
				lastDate = dateFormat.parse(dateFormat.format(GraphUtilities.getLastDayOfWeek(instance)
						.getTime()));
				lastDate = new Date(lastDate.getTime() + 604800000L);

				// The window width depends on the level left: 3628800000 ms (42 days, six weeks)
				// when coming from day, 7257600000 ms (84 days, twelve weeks) when coming from
				// month.
				if (fromWhichGraph == GRAPHDAY) {
					firstDate = new Date(lastDate.getTime() - 3628800000L);
				} else if (fromWhichGraph == GRAPHMONTH) {
					firstDate = new Date(lastDate.getTime() - 7257600000L);
				}

				instance.setTime(firstDate);
				Calendar firstdateOfDateSelected = GraphUtilities.getFirstDayOfWeek(instance);

				firstDate = dateFormat.parse(dateFormat.format(firstdateOfDateSelected.getTime()));

				// The label start is the week start before the first data date's week, giving a
				// week of room on the left.
				instance.setTime(startDate);
				Calendar dateStartselected = GraphUtilities.getFirstDayOfWeek(instance);
				startDate = new Date(dateStartselected.getTimeInMillis()
						- 604800000L);
				startDate = dateFormat.parse(dateFormat.format(startDate));

			} catch (ParseException e) {
				Log.e(TAG, "setZoomData()", e);
				log.error("setZoomData() - ", e);
			}

			// The month spacing and jiffyXAxis are passed through as given.
			List<Long> lables = GraphUtilities.generateDateLables(startDate, lastDate,
					2678400000L, jiffyXAxis);

			if (!isNotificationReceived) {
				if (fromWhichGraph == GRAPHDAY) {
					// If the window starts after the last label, it jumps to the final six weeks
					// with 3.5-day (3.024E08 ms) margins.
					if (mRenderer.getXAxisMin() > lastDate.getTime()) {
						mRenderer.setXAxisMin(firstDate.getTime()
								- 3.024E08);
						mRenderer.setXAxisMax(lastDate.getTime()
								+ 3.024E08);

						double min = mRenderer.getXAxisMin();
						double xValue = (double) lables.get(0);
						if (min < xValue) {
							mRenderer.setXAxisMin(((double) lables.get(0))
									- 3.024E08);
							mRenderer.setXAxisMax(lastDate.getTime()
									+ 3.024E08);

						}
					} else {
						// Otherwise the left edge moves back 3.5 days, is clamped to the first
						// label, and the window is set six weeks (3.6288E09 ms) plus a margin
						// wide.
						double start = mRenderer.getXAxisMin() - 3.024E08;
						mRenderer.setXAxisMin(start);

						double min = mRenderer.getXAxisMin();
						double xVal = (double) lables.get(0);
						if (min < xVal) {
							mRenderer.setXAxisMin(((double) lables.get(0))
									- 3.024E08);
						}
						// For example, a min of x gives a max of x + 42 days + 3.5 days, clamped
						// to the last label plus 3.5 days.
						double end = mRenderer.getXAxisMin()
								+ 3.6288E09
								+ 3.024E08;
						mRenderer.setXAxisMax(end);

						double max = mRenderer.getXAxisMax();
						double yValue = (double) lables.get(lables.size() - 1);
						if (max > yValue) {
							mRenderer.setXAxisMax(((double) lables.get(lables.size() - 1))
									+ 3.024E08);
						}
					}
				} else if (fromWhichGraph == GRAPHMONTH) {
					if (mRenderer.getXAxisMin() > lastDate.getTime()) {
						mRenderer.setXAxisMin(firstDate.getTime()
								- 3.024E08);
						mRenderer.setXAxisMax(lastDate.getTime()
								+ 3.024E08);

						double min = mRenderer.getXAxisMin();
						double xValue = (double) lables.get(0);
						if (min < xValue) {
							mRenderer.setXAxisMin(((double) lables.get(0))
									- 3.024E08);
							mRenderer.setXAxisMax(lastDate.getTime()
									+ 3.024E08);
						}
					} else {
						// Same as the branch for leaving day, but twelve weeks (7.2576E09 ms)
						// wide, since this comes from the coarser month view.
						double start = mRenderer.getXAxisMin() - 3.024E08;
						mRenderer.setXAxisMin(start);

						double min = mRenderer.getXAxisMin();
						double xVal = (double) lables.get(0);
						if (min < xVal) {
							mRenderer.setXAxisMin(((double) lables.get(0))
									- 3.024E08);
						}
						// The right edge is min + 84 days + 3.5 days before clamping to the last
						// label.
						double end = mRenderer.getXAxisMin()
								+ 7.2576E09
								+ 3.024E08;
						mRenderer.setXAxisMax(end);

						double max = mRenderer.getXAxisMax();
						double yVal = (double) lables.get(lables.size() - 1);

						if (max > yVal) {
							mRenderer.setXAxisMax(((double) lables.get(lables.size() - 1))
									+ 3.024E08);
						}
					}
				}
			}

			DateFormat formatter = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),
					Locale.getDefault());

			for (Long value : lables) {
				mRenderer.addXTextLabel(value, formatter.format(new Date(value)));
			}
		} else if (currentGraphMode == GRAPHMONTH) {
			// The labels span whole years: January 1 of the first data year up to the normalised
			// end of the last data year.
			Calendar firstInstance = Calendar.getInstance();
			firstInstance.setFirstDayOfWeek(Calendar.SUNDAY);

			firstInstance.setTime(startDate);

			firstInstance.set(Calendar.MONTH, Calendar.JANUARY);

			firstInstance.set(Calendar.DAY_OF_MONTH, 1);

			Date firstDateOfSelected = firstInstance.getTime();
			Calendar lastInstance = Calendar.getInstance();

			lastInstance.setTime(endDate);

			// November 31 normalises to December 1 under the default lenient Calendar, and
			// lastDate then adds another 31 days.
			lastInstance.set(Calendar.MONTH, Calendar.NOVEMBER);

			lastInstance.set(Calendar.DAY_OF_MONTH, 31);

			Date lastdateOfSelected = lastInstance.getTime();

			// One month step past the end, so the final month's label has room.
			Date lastDate = new Date(
					lastdateOfSelected.getTime() + 2678400000L);
			Date firstDate = null;
			// 64281600000 ms is 744 days (24 × 31) when coming from year, and 13392000000 ms is
			// 155 days (5 × 31) when coming from week.
			if (fromWhichGraph == GRAPHYEAR) {
				firstDate = new Date(lastdateOfSelected.getTime()
						- 64281600000L);
			} else if (fromWhichGraph == GRAPHWEEK) {
				firstDate = new Date(lastdateOfSelected.getTime()
						- 13392000000L);
			}
			// Monthly labels from the start of the first year to one step past the end.
			List<Long> lables = GraphUtilities.generateDateLables(firstDateOfSelected,
					lastDate,
					2678400000L, 2678400000L);

			if (!isNotificationReceived) {
				if (fromWhichGraph == GRAPHYEAR) {
					// A window beyond the data jumps to the last stretch, with 15.5-day
					// (1.3392E09) margins, clamped to the first label.
					if (mRenderer.getXAxisMin() > lastDate.getTime()) {
						mRenderer.setXAxisMin(firstDate.getTime()
								- 1.3392E09);
						mRenderer.setXAxisMax(lastDate.getTime()
								+ 1.3392E09);
						double min = mRenderer.getXAxisMin();
						double xValue = (double) lables.get(0);
						if (min < xValue) {
							mRenderer.setXAxisMin(((double) lables.get(0))
									- 1.3392E09);
							mRenderer.setXAxisMax(lastDate.getTime()
									+ 1.3392E09);
						}
					} else {
						// Otherwise the left edge moves back 15.5 days, is clamped, and the width
						// is set to 744 days (6.42816E10) plus a margin.
						double start = mRenderer.getXAxisMin()
								- 1.3392E09;
						mRenderer.setXAxisMin(start);

						double min = mRenderer.getXAxisMin();
						double xValue = (double) lables.get(0);
						if (min < xValue) {
							mRenderer.setXAxisMin(((double) lables.get(0))
									- 1.3392E09);
						}
						// The right edge is clamped so it goes no more than half a month past the
						// last label.
						double end = mRenderer.getXAxisMin()
								+ 6.42816E10
								+ 1.3392E09;
						mRenderer.setXAxisMax(end);

						double max = mRenderer.getXAxisMax();
						double yValue = (double) lables.get(lables.size() - 1);
						if (max > yValue) {
							mRenderer.setXAxisMax(((double) lables.get(lables.size() - 1))
									+ 1.3392E09);
						}
					}
				} else if (fromWhichGraph == GRAPHWEEK) {
					if (mRenderer.getXAxisMin() > lastDate.getTime()) {
						mRenderer.setXAxisMin(firstDate.getTime()
								- 1.3392E09);
						mRenderer.setXAxisMax(lastDate.getTime()
								+ 1.3392E09);
						double min = mRenderer.getXAxisMin();
						double xValue = (double) lables.get(0);

						if (min < xValue) {
							mRenderer.setXAxisMin(((double) lables.get(0))
									- 1.3392E09);
							mRenderer.setXAxisMax(lastDate.getTime()
									+ 1.3392E09);
						}
					} else {
						double start = mRenderer.getXAxisMin()
								- 1.3392E09;
						mRenderer.setXAxisMin(start);

						double min = mRenderer.getXAxisMin();
						double xValue = (double) lables.get(0);

						if (min < xValue) {
							mRenderer.setXAxisMin(((double) lables.get(0))
									- 1.3392E09);
						}
						// When coming from week, the width is 155 days (1.3392E10), five 31-day
						// steps, plus a half-month margin.
						double end = mRenderer.getXAxisMin()
								+ 1.3392E10
								+ 1.3392E09;
						mRenderer.setXAxisMax(end);

						double max = mRenderer.getXAxisMax();
						double yValue = (double) lables.get(lables.size() - 1);

						if (max > yValue) {
							mRenderer.setXAxisMax(((double) lables.get(lables.size() - 1))
									+ 1.3392E09);
						}
					}
				}
			}

			DateFormat formatter = new SimpleDateFormat("MMM-yy", Locale.getDefault());

			for (Long value : lables) {
				mRenderer.addXTextLabel(value, formatter.format(new Date(value)));
			}
		} else if (currentGraphMode == GRAPHYEAR) {

			// The yearly labels start on January 1 of the first data year.
			Calendar firstInstance = Calendar.getInstance();
			firstInstance.setFirstDayOfWeek(Calendar.SUNDAY);

			firstInstance.setTime(startDate);

			firstInstance.set(Calendar.MONTH, Calendar.JANUARY);

			firstInstance.set(Calendar.DAY_OF_MONTH, 1);

			Date firstDateOfSelected = firstInstance.getTime();
			Calendar lastInstance = Calendar.getInstance();

			lastInstance.setTime(endDate);

			// The end is January 1 of the last data year, so the final label falls on the start of
			// that year.
			lastInstance.set(Calendar.MONTH, Calendar.JANUARY);

			lastInstance.set(Calendar.DAY_OF_MONTH, 1);

			Date lastDateOfSelected = lastInstance.getTime();

			Date lastDate = new Date(lastDateOfSelected.getTime());

			// 96422400000 ms is 1116 days, three 372-day steps before the last year.
			Date firstDate = new Date(
					lastDateOfSelected.getTime() - 96422400000L);

			// The spacing is 372 days; currentGraphMode, which is GRAPHYEAR here, is passed as the
			// last argument.
			List<Long> lables = GraphUtilities.generateDateLables(firstDateOfSelected,
					lastDate,
					32140800000L, currentGraphMode);

			if (!isNotificationReceived) {
				// Yearly windows use 186-day (1.60704E10) margins, half of the 372-day step. There
				// is no fromWhichGraph check, so this applies whichever level was left.
				if (mRenderer.getXAxisMin() > lastDate.getTime()) {
					mRenderer.setXAxisMin(firstDate.getTime() - 1.60704E10);
					mRenderer.setXAxisMax(lastDate.getTime() + 1.60704E10);

					double min = mRenderer.getXAxisMin();
					double xValue = (double) lables.get(0);
					if (min < xValue) {
						mRenderer.setXAxisMin(((double) lables.get(0))
								- 1.60704E10);
						mRenderer.setXAxisMax(lastDate.getTime()
								+ 1.60704E10);
					}
				} else {
					double start = mRenderer.getXAxisMin() - 1.60704E10;
					mRenderer.setXAxisMin(start);

					double min = mRenderer.getXAxisMin();
					double xValue = (double) lables.get(0);
					if (min < xValue) {
						mRenderer.setXAxisMin(((double) lables.get(0))
								- 1.60704E10);
					}
					// The window is three yearly steps (9.64224E10 ms) plus a margin wide, clamped
					// to the last label.
					double end = mRenderer.getXAxisMin()
							+ 9.64224E10
							+ 1.60704E10;
					mRenderer.setXAxisMax(end);

					double max = mRenderer.getXAxisMax();
					double yValue = (double) lables.get(lables.size() - 1);
					if (max > yValue) {
						mRenderer.setXAxisMax(((double) lables.get(lables.size() - 1))
								+ 1.60704E10);
					}
				}
			}

			// Only the year is shown, since each point stands for a whole year.
			DateFormat formatter = new SimpleDateFormat("yyyy", Locale.getDefault());
			for (Long value : lables) {
				mRenderer.addXTextLabel(value, formatter.format(new Date(value)));
			}
		}
	}

	/**
	 * Sets the ranges.
	 */
	private void setRanges() {
		// Nothing is shown until some fill has produced labels.
		if (dateLabels != null) {
			String labelRange = GraphUtilities.getDateRangeLabels(dateLabels, mRenderer,
					currentGraph, currentGraphMode);

			// A blank result keeps the previous text and does not clear it.
			if (labelRange.trim().length() > 0) {
				label_date_range.setText(labelRange);
			}
		}
	}

	/**
	 * Check visible count.
	 */
	private void checkVisibleCount() {
		// The count for the current window decides whether the labels are thinned.
		int point = GraphUtilities.getVisiblePointsCount(dateLabels, mRenderer.getXAxisMin(),
				mRenderer.getXAxisMax());

		int count = 0;
		DateFormat formatter;
		if (currentGraphMode == GRAPHMONTH) {
			formatter = new SimpleDateFormat("MMM-yy", Locale.getDefault());
		} else if (currentGraphMode == GRAPHYEAR) {
			formatter = new SimpleDateFormat("yyyy", Locale.getDefault());
		} else {
			formatter = new SimpleDateFormat(
					Constants.DATE_FORMAT.replace("yyyy", "yy"),
					Locale.getDefault());
		}

		// All labels are rebuilt from dateLabels, replacing those added by setXAxisLabels or
		// setZoomData, with the format of the current granularity.
		mRenderer.clearXTextLabels();
		if (point > 25) {
			// Too many points visible: label only every second one
			for (Double value : Arrays.asList(dateLabels)) {
				if (count % 2 == 0) {
					mRenderer.addXTextLabel(value.longValue(), formatter.format(new Date(value.longValue())));
				} else {
					mRenderer.addXTextLabel(value.longValue(), "");
				}
				count++;
			}
		} else {
			// At 25 or fewer visible points, every position gets its text.
			for (Double value : Arrays.asList(dateLabels)) {
				mRenderer.addXTextLabel(value.longValue(), formatter.format(new Date(value.longValue())));
			}
		}

	}

	/**
	 * Resets the button texts from string resources. The null checks let it run before
	 * onCreateView has found the buttons.
	 */
	public void updateView() {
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
	 * Reloads data for the current tab and granularity without moving the visible window. It does
	 * nothing until the view exists, because graphLayout is set only in onCreateView.
	 */
	public void refreshGraphOnNotification() {
		if (graphLayout != null) {
			// While set, setXAxisLabels and setZoomData rebuild the labels but skip every
			// axis-window change.
			isNotificationReceived = true;
			// Without a zoom level, a notification reloads the range shown as after a reset.
			if (currentGraphMode == GRAPHNONE) {
				isGraphReset = true;
			}
			fillData(currentGraph);
			// The pan limits are set in the same form as the week tab's, one day before the first
			// label up to the current axis max.
			if (graphDatas.size() > 0) {
				mRenderer.setPanLimits(new double[] {
						dateLabels[0].longValue() - 86400000L,
						mRenderer.getXAxisMax(),
						mRenderer.getYAxisMin(),
						mRenderer.getYAxisMax() });
			}
			mChart.repaint();
			// Cleared after the repaint, so later fills position the window again.
			isNotificationReceived = false;
		}
	}
}
