package com.cydezo.healthcoach.overview;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.util.GraphDateClass;

import de.elmetix.healthcoach.R;
import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.AnnotationSeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.SeriesItem;

/**
 * Blood pressure chart screen with a mode spinner (Day/Week/Month/Year), a type spinner (Sys/Dia
 * with or without Pulse) and tabs. The chart is built once and updated in place through the series
 * fields.
 */
public class BloodPressureFragmentNew extends Fragment implements
		View.OnClickListener {
	private LinearLayout mGraphLayout;

	/**
	 * Sizes are fixed by the spinners: two type entries and four mode entries. The spinner
	 * positions index straight into these arrays.
	 */
	private String[] mGraphType = new String[2];
	private String[] mGraphMode = new String[4];
	private TextView tvPulse;
	private Spinner spinnerBloodpressureGraphMode = null;
	private Spinner spinnerBloodpressureGraphType = null;
	private LinearLayout graphLayout = null;

	private CenteringTabLayout mTabLayout = null;
	private ArrayAdapter<String> spinnerBloodpressureGraphModeAdapter = null;
	private ArrayAdapter<String> spinnerBloodpressureGraphTypeAdapter = null;

	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;

	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;

	private GraphicalView mChart = null;
	private TimeSeries mDiastolicSeries = null;
	private XYSeriesRenderer mDiastolicRenderer = null;
	private TimeSeries mSystolicSeries = null;
	private XYSeriesRenderer mSystolicRenderer = null;
	private TimeSeries mPulseSeries = null;
	private XYSeriesRenderer mPulseRenderer = null;
	private AnnotationSeries mAnnotationSeries = null;

	private String currentSelectedGraph;
	private String currentGraphType;
	private String currentGraph;
	private String currentGraphModeText;
	private int currentGraphMode;
	private float multiplicationFactor;
	private boolean isGraphReset;
	private int currentTab;

	/**
	 * Stays false until the type spinner delivers its first selection. Until then the mode
	 * listener ignores every callback.
	 */
	private boolean isFirstTime;
	private boolean isRecordUpdatedForGraphAndDatalist;
	private boolean isRecordDateUpdated;

	/**
	 * Order matters here. The string arrays must be filled before the adapters wrap them, and
	 * graphLayout must be found before initializeChart adds the chart view into it.
	 */
	private void initializeGraphVariables() {
		initializeGraphArray();

		graphDateClassesForDay = new ArrayList<GraphDateClass>();
		graphDateClassesForWeek = new ArrayList<GraphDateClass>();
		graphDateClassesForMonth = new ArrayList<GraphDateClass>();
		graphDateClassesForYear = new ArrayList<GraphDateClass>();

		tvPulse = (TextView) mGraphLayout.findViewById(R.id.tvPulse);
		tvPulse.setVisibility(View.GONE);
		graphLayout = (LinearLayout) mGraphLayout
				.findViewById(R.id.graphLayout);

		mTabLayout = (CenteringTabLayout) mGraphLayout
				.findViewById(R.id.slidingTabsBloodpressure);
		// Tab positions are handed to selectTab unchanged as the current tab index.
		mTabLayout
				.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						currentTab = Integer.valueOf(tab.getPosition());
						selectTab(currentTab);
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {

					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {
						// Reselecting the current tab reloads only when a record or its date
						// changed. Both flags are cleared after the reload, so the next reselect
						// does nothing until another change.
						if (isRecordDateUpdated
								|| isRecordUpdatedForGraphAndDatalist) {
							selectTab(currentTab);
							isRecordDateUpdated = false;
							isRecordUpdatedForGraphAndDatalist = false;
						}
					}
				});

		spinnerBloodpressureGraphMode = (Spinner) mGraphLayout
				.findViewById(R.id.spinnerBloodpressureGraphMode);
		spinnerBloodpressureGraphType = (Spinner) mGraphLayout
				.findViewById(R.id.spinnerBloodpressureGraphType);

		spinnerBloodpressureGraphModeAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_graph_mode, mGraphMode);
		spinnerBloodpressureGraphTypeAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_graph_type, mGraphType);
		spinnerBloodpressureGraphMode
				.setAdapter(spinnerBloodpressureGraphModeAdapter);
		spinnerBloodpressureGraphType
				.setAdapter(spinnerBloodpressureGraphTypeAdapter);
		initializeChart();

		spinnerBloodpressureGraphMode
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Mode positions 0 to 3 follow the mGraphMode order: Day, Week, Month,
						// Year. Year is fetched with "MONTH" as its type, and the other three use
						// "Day".
						if (!isFirstTime) {
							if (position == 0) {
								currentGraphType = "Day";
								currentGraphModeText = "Day";
								currentGraphMode = 0;
								new Thread(new Runnable() {
									@Override
									public void run() {
										isGraphReset = true;
										currentGraph = "Day";
										currentGraphMode = -1;
									}
								}).start();

							} else if (position == 1) {
								currentGraphType = "Day";
								currentGraphModeText = "Week";
								currentGraphMode = 1;
								new Thread(new Runnable() {
									@Override
									public void run() {
										isGraphReset = true;
										currentGraph = "Week";
										currentGraphMode = -1;
									}
								}).start();
							} else if (position == 2) {
								currentGraphType = "Day";
								currentGraphModeText = "MONTH";
								currentGraphMode = 2;
								new Thread(new Runnable() {
									@Override
									public void run() {
										isGraphReset = true;
										currentGraph = "MONTH";
										currentGraphMode = -1;
									}
								}).start();
							} else if (position == 3) {
								currentGraphType = "MONTH";
								currentGraphModeText = "Year";
								currentGraphMode = 3;
								new Thread(new Runnable() {
									@Override
									public void run() {
										isGraphReset = true;
										currentGraph = "Year";
										currentGraphMode = 2;
									}
								}).start();
							}
							// The fetch is started on the thread pool after the branch, so it runs
							// for every mode position once isFirstTime is false.
							new FetchGraphMeasurementTask()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											currentGraphType);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		spinnerBloodpressureGraphType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (!isFirstTime) {
							// Position 0 drops the pulse series and its renderer, and position 1
							// adds them back. The dataset and the renderer are always changed
							// together so their series lists stay in step.
							if (position == 0) {
								currentSelectedGraph = "Sys / Dia";
								mDataset.removeSeries(mPulseSeries);
								mRenderer.removeSeriesRenderer(mPulseRenderer);
							} else if (position == 1) {
								currentSelectedGraph = "Sys / Dia + Pulse";
								mDataset.addSeries(mPulseSeries);
								mRenderer.addSeriesRenderer(mPulseRenderer);
							}
							// The reset flag is set before fillData so the chart is redrawn from
							// scratch with the new series set.
							isGraphReset = true;
							fillData(currentSelectedGraph);
						} else {
							// first selection only switches the mode spinner to "Week"
							spinnerBloodpressureGraphMode.setSelection(1);
							isFirstTime = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * Entries are stored in spinner order. The pulse type label is built by appending to the
	 * Sys/Dia label, so both type entries start with the same text.
	 */
	private void initializeGraphArray()

	{
		mGraphMode[0] = getResources().getString(
				R.string.GlucoseGraph_Sgmt_Day);
		mGraphMode[1] = getResources().getString(
				R.string.GlucoseGraph_Sgmt_Week);
		mGraphMode[2] = getResources().getString(
				R.string.GlucoseGraph_Sgmt_Month);
		mGraphMode[3] = getResources().getString(
				R.string.GlucoseGraph_Sgmt_Year);

		String bpType = getResources().getString(
				R.string.DataExport_PDF_BPSystolic)
				+ " / "
				+ getResources().getString(R.string.DataExport_PDF_BPDiastolic);

		mGraphType[0] = bpType;
		mGraphType[1] = bpType
				+ " + "
				+ getResources().getString(R.string.BPGraph_Type_Pulse);

	}

	/**
	 * On the first call loadChart creates mDataset and mRenderer. They must exist before
	 * getLineChartView. Later calls reuse them and only build a new view.
	 */
	private void initializeChart() {
		if (mChart == null) {
			loadChart();
		}
		mChart = ChartFactory.getLineChartView(getActivity(), mDataset,
				mRenderer);
		// The chart view is drawn with a software layer instead of hardware acceleration.
		mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mChart.setBackgroundResource(R.color.ilink_white);
		// A value of 20 sets the touch buffer around points when selecting them on the chart.
		mRenderer.setSelectableBuffer(20);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The old chart view is removed first, so the layout never holds two charts after a
		// rebuild.
		graphLayout.removeAllViews();
		graphLayout.addView(mChart, params);
	}

	/**
	 * The first load always opens in Week mode, which matches the mode spinner being set to
	 * position 1 on first use.
	 */
	public void loadChart() {
		initChart();
		setRenderingStyle();
		currentGraphModeText = "Week";
		isGraphReset = true;
		currentGraph = "Week";
		currentGraphMode = -1;
		new FetchGraphMeasurementTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
	}

	/**
	 * Series items are added in a fixed order: index 0 is diastolic, 1 is systolic, 2 is pulse.
	 * changeSeriesLanguage relies on indexes 0 and 1.
	 */
	public void initChart() {
		mDataset = new XYMultipleSeriesDataset();

		mDiastolicSeries = new TimeSeries("Diastolic");
		mSystolicSeries = new TimeSeries("Systolic");
		mPulseSeries = new TimeSeries("Pulse");

		SeriesItem diatsolicPlot = new SeriesItem();
		diatsolicPlot.setType(1);
		diatsolicPlot.setText(getResources().getString(
				R.string.DataExport_PDF_BPDiastolic));
		diatsolicPlot.setColor(getResources().getColor(
				R.color.bp_graph_diastolic_datapoint));
		diatsolicPlot.setTextSize(getResources().getDimension(
				R.dimen.graph_axis_text));

		SeriesItem systolicPlot = new SeriesItem();
		systolicPlot.setType(1);
		systolicPlot.setText(getResources().getString(
				R.string.DataExport_PDF_BPSystolic));
		systolicPlot.setColor(getResources().getColor(
				R.color.bp_graph_systolic_datapoint));
		systolicPlot.setTextSize(getResources().getDimension(
				R.dimen.graph_axis_text));

		SeriesItem pulsePlot = new SeriesItem();
		pulsePlot.setType(1);
		// The pulse item has no label of its own. Its meaning is shown through tvPulse instead.
		pulsePlot.setText("");
		pulsePlot.setColor(getResources().getColor(
				R.color.bp_graph_pulse_datapoint));
		pulsePlot.setTextSize(getResources().getDimension(
				R.dimen.graph_axis_text));

		mDataset.addSeriesItem(diatsolicPlot);
		mDataset.addSeriesItem(systolicPlot);
		mDataset.addSeriesItem(pulsePlot);

		// The annotation series is added before the diastolic and systolic series. The pulse
		// series is left out until the type spinner selects position 1.
		mAnnotationSeries = new AnnotationSeries();
		mDataset.addSeries(mAnnotationSeries);

		mDataset.addSeries(mDiastolicSeries);
		mDataset.addSeries(mSystolicSeries);

		mRenderer = new XYMultipleSeriesRenderer();

		mDiastolicRenderer = new XYSeriesRenderer();
		mDiastolicRenderer.setPointStyle(PointStyle.CIRCLE);
		mDiastolicRenderer.setFillPoints(true);
		// All line widths scale with multiplicationFactor; for example, a factor of 1.5 gives 3px
		// lines.
		mDiastolicRenderer.setLineWidth(2 * multiplicationFactor);
		mDiastolicRenderer.setColor(getResources().getColor(
				R.color.bp_graph_diastolic_datapoint));
		mRenderer.addSeriesRenderer(mDiastolicRenderer);

		mSystolicRenderer = new XYSeriesRenderer();
		mSystolicRenderer.setPointStyle(PointStyle.CIRCLE);
		mSystolicRenderer.setFillPoints(true);
		mSystolicRenderer.setLineWidth(2 * multiplicationFactor);
		mSystolicRenderer.setColor(getResources().getColor(
				R.color.bp_graph_systolic_datapoint));
		mRenderer.addSeriesRenderer(mSystolicRenderer);

		// The pulse renderer is only created here. It is attached to mRenderer by the type
		// spinner, together with mPulseSeries.
		mPulseRenderer = new XYSeriesRenderer();
		mPulseRenderer.setPointStyle(PointStyle.CIRCLE);
		mPulseRenderer.setFillPoints(true);
		mPulseRenderer.setLineWidth(2 * multiplicationFactor);
		mPulseRenderer.setColor(getResources().getColor(
				R.color.bp_graph_pulse_datapoint));
	}

	/**
	 * Replaces the diastolic and systolic labels using series item indexes 0 and 1, which come
	 * from the order set up in initChart.
	 */
	private void changeSeriesLanguage() {
		mDataset.getSeriesItem(0).setText(
				getResources().getString(R.string.dia));

		mDataset.getSeriesItem(1).setText(
				getResources().getString(R.string.sys));

		tvPulse.setText(R.string.BPDatalist_lblPulse);
	}

	public void setRenderingStyle() {
		mRenderer.setShowSeriesItems(true);
		mRenderer.setBackgroundColor(getResources().getColor(
				R.color.ilink_white));
		mRenderer.setMarginsColor(getResources()
				.getColor(R.color.ilink_white));
		mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
		mRenderer.setShowCustomTextGridY(true);
		mRenderer.setAntialiasing(true);
		// Panning and zooming are both turned off, so the visible range changes only when new data
		// is loaded.
		mRenderer.setPanEnabled(false, false);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setXLabelsColor(getResources().getColor(
				R.color.graph_axis_text));
		mRenderer.setYLabelsColor(0, getResources().getColor(
				R.color.graph_axis_text));
		mRenderer.setLabelsColor(getResources().getColor(
				R.color.graph_axis_text));
		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setXLabelsPadding(5 * multiplicationFactor);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setPointSize(getResources().getDimension(
				R.dimen.graph_data_point));
		mRenderer.setAnnotationPointSize(getResources().getDimension(
				R.dimen.annotation_data_point));
		mRenderer.setInScroll(true);
		mRenderer.setShowLegend(false);
		mRenderer.setLabelsTextSize(getResources().getDimension(
				R.dimen.graph_axis_text));
		mRenderer.setAxisTitleTextSize(getResources().getDimension(
				R.dimen.graph_axis_text));
		mRenderer.setChartTitleTextSize(8 * multiplicationFactor);
		// The margins are ordered top, left, bottom, right. The branch is chosen by the shared
		// Constants factor, but the values are scaled by this fragment's own field. For example,
		// with a factor of 2 the else branch gives {30, 80, 0, 60}.
		if (Constants.multiplicationFactor == 1) {
			mRenderer.setMargins(new int[] { (int) (10 * multiplicationFactor),
					(int) (40 * multiplicationFactor),
					(int) (0 * multiplicationFactor),
					(int) (30 * multiplicationFactor) });
		} else {
			mRenderer.setMargins(new int[] { (int) (15 * multiplicationFactor),
					(int) (40 * multiplicationFactor),
					(int) (0 * multiplicationFactor),
					(int) (30 * multiplicationFactor) });
		}
		mRenderer.setShowTickMarks(false);
		mRenderer.setShowAnnotations(true);
		// A negative padding moves the Y labels up by 2px per unit of the factor.
		mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
		mRenderer.setMultiplicationFactor(multiplicationFactor);

		mRenderer.setShowAlternateLines(true);
		// Alternate row bands are 20 units high scaled by the factor; for example, a factor of 1.5
		// gives 30px.
		mRenderer.setAlternateLineHeight(20 * multiplicationFactor);
		mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(
				R.color.graph_alternate_line));
	}
}
