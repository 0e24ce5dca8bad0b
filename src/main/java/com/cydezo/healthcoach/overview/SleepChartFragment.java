/*
 * Shows a chart of daily sleep: three bar series (awake, light and deep sleep) plus a horizontal
 * line at the sleep goal, all read through SleepDataHelper for Constants.USER_ID. The bar values
 * are running totals, so the deep bar holds deep sleep, the light bar deep plus light, and the
 * awake bar the whole night. onCreateView builds the dataset and renderer, fills them, then wraps
 * them in a chart view. onResume and two bus events later refresh the goal, refill the same series
 * and repaint. Event delivery is enabled only between onResume and onPause.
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
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdatePortraitGraphHeaderEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepPortraitGraphEvent;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.MathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepChartFragment extends Fragment{

	private final Logger log = LoggerFactory.getLogger(SleepChartFragment.class);
	private LinearLayout graphLayout = null;
	private GraphicalView chartView = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private XYMultipleSeriesDataset mDataset = null;
	private float multiplicationFactor = 0;
	private static final String TAG = SleepChartFragment.class.getSimpleName();
	private TimeSeries mDeepSleepSeries = null;
	private TimeSeries mLightSleepSeries = null;
	private TimeSeries mAwakeSeries = null;
	private TimeSeries mGoalSleepSeries = null;
	private XYSeriesRenderer mGoalSleepSeriesRenderer = null;
	private int goal;
	private SleepDataHelper mSleepDataHelper = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_sleep_chart, container, false);
		graphLayout = (LinearLayout) view.findViewById(R.id.graphLayout);
		// Scales sizes to a 320 px reference width; a 1080 px wide screen gives 3.375.
		multiplicationFactor = getMultiplicationFactor();
		mSleepDataHelper= new SleepDataHelper(getActivity());
		// Needs mSleepDataHelper from the previous line, because setGoalValue reads through it.
		setGoalValue();
		// Must run before the chart view is created, since that call takes mDataset and mRenderer
		// as they are at that moment.
		loadChart();
		
		// combined chart: goal line over the three stacked sleep bar series
				CombinedXYChart.XYCombinedChartDef[] fromType = new CombinedXYChart.XYCombinedChartDef[4];
				// Series indexes follow the addSeries order in initChart: 0 awake, 1 light, 2
				// deep, 3 goal. The goal series is drawn as a line and the other three as bars.
				CombinedXYChart.XYCombinedChartDef fromType1 = new CombinedXYChart.XYCombinedChartDef(LineChart.TYPE,3);
				CombinedXYChart.XYCombinedChartDef fromType2 = new CombinedXYChart.XYCombinedChartDef(BarChart.TYPE,0);
				CombinedXYChart.XYCombinedChartDef fromType3 = new CombinedXYChart.XYCombinedChartDef(BarChart.TYPE,1);
				CombinedXYChart.XYCombinedChartDef fromType4 = new CombinedXYChart.XYCombinedChartDef(BarChart.TYPE,2);
				fromType[0]=fromType1;
				fromType[1]=fromType2;
				fromType[2]=fromType3;
				fromType[3]=fromType4;
				chartView = ChartFactory.getCombinedXYChartView(getActivity(), mDataset, mRenderer,fromType);

		chartView.setBackgroundResource(R.color.overview_background);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				 								LinearLayout.LayoutParams.MATCH_PARENT);
		graphLayout.addView(chartView, params);
		return view; 
	}
	
	/**
	 * Order matters: initChart creates the objects that setRenderingStyle styles and fillData
	 * fills.
	 */
	public void loadChart(){
		initChart();
		setRenderingStyle();
	    fillData();
	}
	
	/**
	 * Renderers are added in the same order as the series, so renderer i styles series i. The goal
	 * line gets the last renderer.
	 */
	public void initChart(){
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
		mGoalSleepSeriesRenderer = new XYSeriesRenderer();
		mGoalSleepSeriesRenderer.setColor(Color.GREEN); 
		// Scaled by Constants.multiplicationFactor rather than this fragment's own field.
		mGoalSleepSeriesRenderer.setLineWidth((float)(Constants.multiplicationFactor*1.5)); 
		int[] colors =new int[3];
		colors[0] = getResources().getColor(R.color.activity_sensor_barchart_dark_blue);
		colors[1] = getResources().getColor(R.color.activity_sensor_barchart_gray);
		colors[2] = getResources().getColor(R.color.activity_sensor_barchart_blue); 
		for (int i = 0; i < 3; i++) {
			XYSeriesRenderer r =new XYSeriesRenderer();
			r.setColor(colors[i]);
			mRenderer.addSeriesRenderer(r);
		} 
		mRenderer.addSeriesRenderer(mGoalSleepSeriesRenderer);
	}
	
	/**
	 * Clearing first keeps a refill from stacking points on old ones. With no helper the series
	 * stay empty.
	 */
	public void fillData(){
		mDeepSleepSeries.clear();
		mLightSleepSeries.clear();
		mAwakeSeries.clear();
		mGoalSleepSeries.clear();
		if(mSleepDataHelper!=null){
			ArrayList<SleepMeasurements> sleepMeasurementsList=mSleepDataHelper.selectSleepMeasurementsForPortraitGraphByUserId(Constants.USER_ID);
			setXAxisLabels(sleepMeasurementsList);
			setYAxisLabels(sleepMeasurementsList);
		}
	}
	
	public void setRenderingStyle() {
		mRenderer.setBackgroundColor(getResources().getColor(R.color.graph_background));
		mRenderer.setMarginsColor(getResources().getColor(R.color.graph_margin));
		mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
		mRenderer.setShowCustomTextGridY(true);
		mRenderer.setAntialiasing(true);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
		mRenderer.setYLabelsColor(0,getResources().getColor(R.color.graph_axis_text));
		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setBarSpacing(1.25);
		mRenderer.setBarWidth(Constants.multiplicationFactor*12);
		mRenderer.setInScroll(true);
		mRenderer.setShowLegend(false);
		mRenderer.setLabelsTextSize(10*multiplicationFactor);
		// Margins are top, left, bottom, right; the wider left margin leaves room for the time
		// labels on the Y axis.
		mRenderer.setMargins(new int[] {(int)(10*multiplicationFactor), (int)(35*multiplicationFactor) , (int)(15*multiplicationFactor), (int)(10*multiplicationFactor)});
		mRenderer.setShowTickMarks(false);
		mRenderer.setYLabelsVerticalPadding(-4 * multiplicationFactor);
		mRenderer.setShowAlternateLines(true);
		mRenderer.setAlternateLineHeight(15*multiplicationFactor);
		mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_lable_background));
	}
	
	/**
	 * Each measurement gets an x slot from 1 upward. With the axis fixed at 0.5 to 7.5, only the
	 * first seven slots are in view.
	 */
	public void setXAxisLabels(ArrayList<SleepMeasurements> sleepMeasurementsList){
		int xlabels=1;
		mRenderer.clearXTextLabels();
		mRenderer.setXAxisMin(0.5);
		mRenderer.setXAxisMax(7.5); 
		for (SleepMeasurements sleepMeasurement : sleepMeasurementsList) {
			try {
				// A date that fails to parse is logged by the catch below. That slot is left
				// empty, but xlabels still moves on.
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(sleepMeasurement.getDate());
				SimpleDateFormat dformat ;
				if(Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")){
					// For "yyyy-MM-dd" the leading year is cut, leaving "-MM-dd". Other formats
					// keep their first six characters.
					dformat = new SimpleDateFormat(Constants.DATE_FORMAT.substring(4,Constants.DATE_FORMAT.length()), Locale.ENGLISH); 
				}else{
					dformat = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0,6), Locale.ENGLISH); 
				}
				String strDate = dformat.format(date);
				mRenderer.addXTextLabel(xlabels,strDate);
				// Totals are cumulative; deep 90, light 240 and awake 30 minutes give 90, 330 and
				// 360.
				mDeepSleepSeries.add(xlabels, sleepMeasurement.getDeepSleep());
				mLightSleepSeries.add(xlabels,sleepMeasurement.getLightSleep()+sleepMeasurement.getDeepSleep());
				mAwakeSeries.add(xlabels, sleepMeasurement.getDeepSleep()+sleepMeasurement.getLightSleep()+sleepMeasurement.getAwake()); 
			} catch (Exception e) {
				Log.e(TAG,"setXAxisLabels()",e);
				log.error("setXAxisLabels() - ",e);
			}

			xlabels++;
			// Puts goal points at x 0 through 8, past both ends of the visible axis, so the line
			// spans the whole width. This happens again for every measurement.
			for (int i = 0; i < 9; i++) {
				mGoalSleepSeries.add(i,goal);
			}
		}
		
		// True only for exactly one measurement. A zero point is then added at x 2, so each bar
		// series holds two points.
		if(xlabels==2){
			mDeepSleepSeries.add(xlabels,0);
			mLightSleepSeries.add(xlabels,0);
			mAwakeSeries.add(xlabels,0);
		}
		// Zero numeric labels leaves only the date text labels on the X axis.
		mRenderer.setXLabels(0);
	}
	
	/**
	 * Sizes the Y axis to fit the tallest stacked total and the goal, then labels it in hours and
	 * minutes.
	 */
	public void setYAxisLabels(ArrayList<SleepMeasurements> sleepMeasurementsList){
		if(sleepMeasurementsList.size()>0){
			List<Double> listValues = new ArrayList<Double>();
			for (SleepMeasurements sleepMeasurement : sleepMeasurementsList) {
				listValues.add(Double.valueOf(sleepMeasurement.getDeepSleep()));
				listValues.add(Double.valueOf(sleepMeasurement.getLightSleep()+sleepMeasurement.getDeepSleep()));
				listValues.add(Double.valueOf(sleepMeasurement.getDeepSleep()+sleepMeasurement.getLightSleep()+sleepMeasurement.getAwake()));
			}
			listValues.add((double) 0);
			listValues.add((double) goal);
			double[] minmax = MathHelper.minmax(listValues);
			// The axis always starts from zero. Totals of 360 give {0, 480, 120}, labelled 0, 120,
			// 240, 360 and 480.
			int[] waveList=getYAxisMaxAndMinValues(0, (int) minmax[1]);
			// Null only when every total and the goal are zero. The previous Y range and labels
			// are then kept.
			if(waveList != null){
				int miniValue = waveList[0];
				int maxiValue = waveList[1];
				int difference = waveList[2];
				mRenderer.setYAxisMin(miniValue);
				mRenderer.setYAxisMax(maxiValue);
				List<Double> xLabels=getLabels(miniValue, maxiValue,difference);
				// Long label lists are thinned through GraphUtilities.removeOddLabels.
				if(xLabels.size()>=11){
					xLabels=GraphUtilities.removeOddLabels(xLabels);
				}
				mRenderer.clearYTextLabels();
				for (Double label : xLabels) {
					// Label values are minutes. The trailing spaces keep the text off the axis.
					mRenderer.addYTextLabel(label,Utilities.convertMinutesIntoTime((int) Math.round(label),true)+"  "); 
				} 
			}
		}else{
			// With no measurements the chart is left blank, without data or labels.
			mDeepSleepSeries.clear();
			mLightSleepSeries.clear();
			mAwakeSeries.clear();
			mGoalSleepSeries.clear();
			mRenderer.clearXTextLabels();
			mRenderer.clearYTextLabels();
		}
		mRenderer.setYLabels(0);
	}
	
	private float getMultiplicationFactor() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels/320.0F;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// chartView is set only in onCreateView, so nothing is refreshed before the view exists.
		// Only isSleepGraphNeedToUpdate is reset here.
		if(chartView!=null){
			if(Constants.isSleepGraphNeedToUpdate || Constants.isDateTimeFormatChange){
				Constants.isSleepGraphNeedToUpdate = false;
				setGoalValue();
				fillData();
				chartView.repaint();
			}
			if(mSleepDataHelper == null){
				mSleepDataHelper = new SleepDataHelper(getActivity());
			}
		}
		// Registered on every resume and unregistered in onPause, so the two @Subscribe methods
		// run only while this fragment is resumed.
		BleApi.getNotificationInstance().register(this);
 	}
	@Override
	public void onPause() {
		super.onPause();
		BleApi.getNotificationInstance().unregister(this);
	}

	// Returns {min, max, step} for the Y axis in minutes, or null when both values are zero.
	public static int[] getYAxisMaxAndMinValues(int miniValue,int maxiValue) {
		int localMax = 0;
		int localMin = 0;
		// Defaults: a one-hour step, with the max rounded to two-hour boundaries.
		int difference=60;
		int roundTo=120;

		if(maxiValue != miniValue){
			int subPage = maxiValue-miniValue;
			// Spans under 300 minutes are rounded to whole hours instead.
			if(subPage<300){
				roundTo = 60;
			}
			if((miniValue%roundTo)==0){
				localMin = miniValue;
			}else{
				// Rounds down to the boundary; 130 with roundTo 60 becomes 120.
				localMin = miniValue-(miniValue%roundTo);
			}
			if(localMin<0){
				localMin = 0;
			} 

			if((maxiValue%roundTo)==0){
				localMax = maxiValue;
			}else{
				// Rounds up to the boundary; 250 with roundTo 60 becomes 300.
				localMax = (maxiValue+(roundTo-(maxiValue%roundTo)));
			}

			if (subPage > 300) {
				// The step grows by an hour for each full 300 minutes of span; a span of 650 gives
				// 180.
				difference = 60*((subPage/300)+1);
				localMax=getFinalEndValue(localMax, difference,maxiValue);
				localMin=getFinalStartValue(localMin, difference,miniValue);
			}else{
				difference= 60;
				localMax=getFinalEndValue(localMax, difference,maxiValue);
				localMin=getFinalStartValue(localMin, difference,miniValue);
			}
		} else if (maxiValue==0) {
			return null;
		}else{
			// Equal nonzero bounds get two hours of room each side; 300 becomes 180 to 420.
			localMax = maxiValue+120;  
			localMin = miniValue-120;
		}

		// Pulls a start that went negative back to zero.
		if(localMin<=0){
			localMin=0;
			if(difference <5){
				if((localMax%2)!=0){
					localMax--;
				}
			}
		}
		return new int[] {localMin, localMax,difference};
	} 
	
	/**
	 * Moves the start one step lower, aligned down to a multiple of the step. For example, 120
	 * with step 60 gives 60, and 0 with step 120 gives -120, which the caller clamps to zero.
	 */
	public static int getFinalStartValue(int initialValue, int difference,int mainValue) {
		if(initialValue-difference  % difference != 0){
			initialValue = initialValue-  difference;
			initialValue = initialValue-(initialValue%  difference); 
		}else{
			initialValue = initialValue- difference;
		}  
		if(difference<5){
			while((initialValue+(difference*2)) <mainValue) {
				initialValue = initialValue + difference;
			}
		}  
		return initialValue;
	}

	/**
	 * Moves the end one step higher, aligned up to a multiple of the step. For example, 360 with
	 * step 120 gives 480, and 1560 with step 360 gives 2160.
	 */
	public static int getFinalEndValue(int initialValue, int difference,int mainValue) {
		if((initialValue+difference)  % difference != 0){
			initialValue = initialValue + difference;  
			initialValue = initialValue+(difference - (initialValue % difference));
		}else{
			initialValue = initialValue + difference;
		} 
		if(difference<5){
			while((initialValue-(difference*2)) > mainValue) {
				initialValue = initialValue - difference;
			}
		}
		return initialValue;
	}

	/**
	 * Inclusive of both ends; 0 to 300 by 60 gives six values. The step must be positive for the
	 * loop to end, and getYAxisMaxAndMinValues only returns steps of at least 60.
	 */
	public static List<Double> getLabels(int min, int max,int difference){
		List<Double> list = new ArrayList<Double>();
		for (double i = min; i <=   max; i += difference) {
			list.add(Double.valueOf(i));
		}
		return list;
	}
	
	@Subscribe
	public void onUpdateGraph(UpdateSleepPortraitGraphEvent updateEvent){
		// Chart updates are run on the UI thread whatever thread posted the event.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setGoalValue();
				fillData();
				chartView.repaint();
				// Cleared so onResume does not refill again for the same change.
				Constants.isSleepGraphNeedToUpdate = false;
			}
		});
 	}
			
	@Subscribe
	public void onUpdateGraphHeader(UpdatePortraitGraphHeaderEvent event) {
		// Same refresh as above, but it leaves isSleepGraphNeedToUpdate untouched.
		getActivity().runOnUiThread(new Runnable() {
			@Override 
			public void run() {
				setGoalValue();
				fillData();
				chartView.repaint();
			}
		});
	}
	
	private void setGoalValue(){
		// The goal comes from the latest stored measurement. The user's sensor settings are used
		// only when none exists. mSleepDataHelper must already be set.
		SleepMeasurements lastSleepMeasurement = mSleepDataHelper.selectLastSleepMeasurementByUserId(Constants.USER_ID); 
		if(lastSleepMeasurement != null){
			goal = lastSleepMeasurement.getGoalSleep();
		}else{
			goal = Constants.currentUserActivitySensorSettings.getGoalSleep();
		}
	}

}
