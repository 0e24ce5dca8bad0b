package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDateClass;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {
	private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);
	private static final String TAG;

	private LinearLayout mOverviewLayout;
	private TextView tvCurrentWeightValue;
	private TextView tvCurrentBMIValue;
	private TextView tvCurrentBodyfatValue;
	private TextView tvCurrentWaterValue;
	private TextView tvCurrentMuscleValue;
	private String strLastTimestamp;



	private DecimalFormat newDecimalFormat, oldDecimalFormat;
	private GewichtDataHelper mGewichtDataHelper;
	private List<WeightItem> mWeightItems;
	private int noOfMeasurements;

	private XYMultipleSeriesRenderer mRenderer;
	private GraphicalView mChart;

	private Spinner spinnerWeightGraphType,spinnerWeightGraphMode;
	private String currentSelectedGraph;
	private String currentGraphModeText;



	private String currentGraph;
	private int currentGraphMode;
	private int currentTab;
	private ArrayList<GraphDateClass>graphDateClassesForWeek,graphDateClassesForMonth,graphDateClassesForYear;



	private class MeasurementParam{
		private int id;
		private String measurementTime;
		private int limit;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getMeasurementTime() {
			return measurementTime;
		}

		public void setMeasurementTime(String measurementTime) {
			this.measurementTime = measurementTime;
		}

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}
	}

	private class WeightItem implements Comparable<WeightItem>{
		public static final int OVERVIEW = 0;
		public static final int LIST_HEADER = 1;
		public static final int LIST = 2;

		public static final int DEFAULT_SIZE = 2;

		public static final int NUMBER_OF_VIEWS = 3;

		public ScaleMeasurement measurement;
		public int viewType;

		public WeightItem(ScaleMeasurement measurement, int viewType){
			this.measurement = measurement;
			this.viewType = viewType;
		}

		@Override
		public int compareTo(WeightItem another) {
			if (another.viewType == LIST){
				// Timestamps are divided to seconds before subtracting so the difference fits in
				// an int for typical spans; later timestamps sort first, giving newest-first
				// order.
				return (int) (another.measurement.getMeasurementTimeStamp()/1000 - measurement.getMeasurementTimeStamp()/1000);
			}
			// Against any item that is not LIST this one always sorts after it, so OVERVIEW and
			// LIST_HEADER entries stay ahead of measurement rows.
			return 1;
		}


	}
	private void setXLabelsAfterChange(ArrayList<GraphData>graphDataList,String selectedGraphMode){
		mRenderer.clearXTextLabels();

		SimpleDateFormat simpleDateFormat;

		Date labelsDate;
        Date startLabelsDate=null,endLabelsDate=null;

		long labelsInterval=86400000;

		// Walks the list from its last entry back to the first; counter is 1 only for the last
		// entry, which becomes the start date, and every later step overwrites the end date, so
		// the end date ends up as the first entry's date.
		for(int index=graphDataList.size()-1,counter=1;index>=0;index--,counter++){
			GraphData graphData=graphDataList.get(index);


			try {
				// The mode string decides which field of GraphData is parsed, and currentGraphMode
				// picks month, year or plain date parsing; an unknown mode leaves the date null.
				if(selectedGraphMode.equals("Day")||selectedGraphMode.equals("Week")||selectedGraphMode.equals("MONTH")) {
					if(currentGraphMode==2){
						simpleDateFormat=new SimpleDateFormat("MM-yyyy", Locale.getDefault());
						labelsDate=simpleDateFormat.parse(graphData.getMonth()+"-"+graphData.getYear());
					}else if(currentGraphMode==3){
						labelsDate= (Date) GraphUtilities.getYearsStartEndDate(graphData.getYear()).get(0);
					}else {
						simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
						labelsDate=simpleDateFormat.parse(graphData.getDate());
					}
				}else if(selectedGraphMode.equals("Year")){
					// In "Year", mode -1 is parsed by month like mode 2.
					if(currentGraphMode==2||currentGraphMode==-1){
						simpleDateFormat=new SimpleDateFormat("MM-yyyy", Locale.getDefault());
						labelsDate=simpleDateFormat.parse(graphData.getMonth()+"-"+graphData.getYear());
					}else if(currentGraphMode==3){
						labelsDate= (Date) GraphUtilities.getYearsStartEndDate(graphData.getYear()).get(0);
					}else {
						simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
						labelsDate=simpleDateFormat.parse(graphData.getDate());
					}
				}else{
					labelsDate=null;
				}
			    if(counter==1){
					startLabelsDate=labelsDate;

				}else{
					endLabelsDate=labelsDate;
				}
			}catch (Exception e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}
		}

		// a single entry has no end date, so its start date is used
		if(graphDataList.size()==1){
			endLabelsDate=startLabelsDate;
		}

		if(currentGraphMode==2){//month
			labelsInterval=2678400000L; //31 days
		}else if(currentGraphMode==1){//week
			labelsInterval=604800000L;
		}else if(currentGraphMode==3){//year
			// Twelve 31-day steps: 2678400 s times 12 times 1000 is 32140800000 ms.
			labelsInterval=2678400L*12*1000;
		}

		if(currentGraph.equals("Day")){
			simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			long xLabelsInterval= 86400000;
			Date xLabelStartDate=null;
			try {
				// Formatting and re-parsing with "yyyy-MM-dd" drops the time of day, so labels
				// line up on midnight; a null end date makes format throw, which the
				// ParseException catch does not handle.
				String startDateStr= simpleDateFormat.format(endLabelsDate);
				xLabelStartDate= simpleDateFormat.parse(startDateStr);
			} catch (ParseException e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}

			List<Long> dateLabelMillis = GraphUtilities.generateDateLables(startLabelsDate, xLabelStartDate, xLabelsInterval, labelsInterval);
			String xValueFormat;
			// For "yyyy-MM-dd" the text from index 5 on is kept, giving "MM-dd"; for any other
			// format the first five characters are kept, for example "dd.MM" from "dd.MM.yyyy".
			if(Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")){
				xValueFormat=Constants.DATE_FORMAT.substring(5,Constants.DATE_FORMAT.length());
			}else{
				xValueFormat=Constants.DATE_FORMAT.substring(0,5);
			}
			SimpleDateFormat xLabelsDateFormat = new SimpleDateFormat(xValueFormat.replace("yyyy","yy"), Locale.getDefault());
			for(long milliSeconds: dateLabelMillis){
				mRenderer.addXTextLabel(milliSeconds, xLabelsDateFormat.format(new Date(milliSeconds)));
			}
		}else if(currentGraph.equals("Week")){
			simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			List< Long> dateLabelMillis=new ArrayList<Long>();
			try {
				// The week range comes from the entry at currentTab, so currentTab must be a valid
				// index into graphDateClassesForWeek.
				dateLabelMillis.addAll(GraphUtilities.generateDateLables(simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate()), simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate()),
						604800000l, labelsInterval));
			} catch (ParseException e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}


			String xValueFormat;
			if(Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")){
				xValueFormat=Constants.DATE_FORMAT.substring(5,Constants.DATE_FORMAT.length());
			}else{
				xValueFormat=Constants.DATE_FORMAT.substring(0,5);
			}
			SimpleDateFormat xLabelsDateFormat = new SimpleDateFormat(xValueFormat.replace("yyyy","yy"), Locale.getDefault());
			for(long milliSeconds: dateLabelMillis){
				Log.d("Week Labels",milliSeconds+" "+xLabelsDateFormat.format(new Date(milliSeconds)));
				mRenderer.addXTextLabel(milliSeconds, xLabelsDateFormat.format(new Date(milliSeconds)));
			}
		}else if(currentGraph.equals("MONTH")){
			simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Calendar baseCalendar = Calendar.getInstance();
			List< Long> dateLabelMillis=new ArrayList<Long>();
			try {
				Date startDate=null;
				Date endDate=null;
				startDate=simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
				endDate=simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
				baseCalendar.setTime(startDate);
				// Day count of the start date's month, for example 30 for a start in April.
				int monthDays = baseCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				baseCalendar.setTime(endDate);
				// Moves the calendar back so the span ends on the end date and covers one month;
				// with an end on day 30 and 30 days it lands on day 1. Calendar is lenient by
				// default, so a day below 1 rolls into the previous month.
				baseCalendar.set(Calendar.DAY_OF_MONTH, baseCalendar.get(Calendar.DAY_OF_MONTH)-monthDays +1);

				dateLabelMillis.addAll( GraphUtilities.generateDateLables(baseCalendar.getTime(),endDate,2678400000L, labelsInterval));

			} catch (ParseException e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}

			String xValueFormat;
			if(Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")){
				xValueFormat=Constants.DATE_FORMAT.substring(5,Constants.DATE_FORMAT.length());
			}else{
				xValueFormat=Constants.DATE_FORMAT.substring(0,5);
			}
			SimpleDateFormat xLabelsDateFormat = new SimpleDateFormat(xValueFormat.replace("yyyy","yy"), Locale.getDefault());
			for(int labelIndex=0;labelIndex<dateLabelMillis.size();labelIndex++){
				// Only every sixth label gets text; the others get an empty label so the tick
				// stays but the axis is not crowded.
				if(labelIndex%6==0)
					mRenderer.addXTextLabel(dateLabelMillis.get(labelIndex), xLabelsDateFormat.format(new Date(dateLabelMillis.get(labelIndex))));
				else
					mRenderer.addXTextLabel(dateLabelMillis.get(labelIndex),"");

			}
		}else if(currentGraph.equals("Year")){
			simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			List< Long> dateLabelMillis=new ArrayList<Long>();
			Date startDate;
			Calendar calendar = Calendar.getInstance();
			try {

				startDate=simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
				calendar.setTime(simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
				// Snaps the end date to the first day of its month so the last generated label
				// falls on a month start.
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
				dateLabelMillis.addAll( GraphUtilities.generateDateLables(startDate,calendar.getTime(),2678400000L,labelsInterval));
			} catch (ParseException e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}

			SimpleDateFormat xLabelsDateFormat = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(2,2,0), Locale.getDefault());
			for(int index=0;index<dateLabelMillis.size();index++){
				// Every second month is labelled, the rest stay blank.
				if(index%2==0)
					mRenderer.addXTextLabel(dateLabelMillis.get(index), xLabelsDateFormat.format(new Date(dateLabelMillis.get(index))));
				else {
					mRenderer.addXTextLabel(dateLabelMillis.get(index), "");
				}
			}

		}

		// Zero automatic labels so only the text labels added above are shown.
		mRenderer.setXLabels(0);
		mChart.repaint();
	}


	private void setNumbers() {
		try{
			// "-" marks a field with no value; it is skipped because it cannot be parsed. Text
			// written with oldDecimalFormat is re-rendered with newDecimalFormat. The first
			// failure stops the rest of the fields, and the error is only printed.
			if(tvCurrentWeightValue != null && !tvCurrentWeightValue.getText().toString().equals("-"))
				tvCurrentWeightValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentWeightValue.getText().toString())));
			if(tvCurrentBMIValue != null && !tvCurrentBMIValue.getText().toString().equals("-"))
				tvCurrentBMIValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentBMIValue.getText().toString())));
			if(tvCurrentBodyfatValue != null && !tvCurrentBodyfatValue.getText().toString().equals("-"))
				tvCurrentBodyfatValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentBodyfatValue.getText().toString())));
			if(tvCurrentWaterValue != null && !tvCurrentWaterValue.getText().toString().equals("-"))
				tvCurrentWaterValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentWaterValue.getText().toString())));
			if(tvCurrentMuscleValue != null && !tvCurrentMuscleValue.getText().toString().equals("-"))
				tvCurrentMuscleValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentMuscleValue.getText().toString())));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initOverviewLayout() {
		if(mOverviewLayout != null){

			initializeOverviewVariables();

			updateViewForOverview();

			noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();

			strLastTimestamp = getLastScaleMeasurementTimestamp();
			// The != "" test compares references, not content, so an empty string built elsewhere
			// still passes.
			if (strLastTimestamp != null && strLastTimestamp != ""){
				MeasurementParam fetchMeasurementParam = new MeasurementParam();
				// Id -1 and the last timestamp as the starting point; up to 10 measurements are
				// fetched on the thread pool, which lets this task run in parallel with other
				// AsyncTasks.
				fetchMeasurementParam.setId(-1);
				fetchMeasurementParam.setMeasurementTime(strLastTimestamp);
				fetchMeasurementParam.setLimit(10);
				FetchWeightMeasurementTask fetchWeightMeasurementTask = new FetchWeightMeasurementTask();
				fetchWeightMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fetchMeasurementParam);
			}else {
				hideTextViewForNoData();
			}
		}
	}
	private void initFilterGraphDataListLayout(){

		initializeGraphVariables();

		updateViewForGraph();

	}
	private void clearWeightItems(){
		// The first DEFAULT_SIZE items are the fixed leading rows; only measurement rows after
		// them are removed.
		if (mWeightItems != null && mWeightItems.size() > WeightItem.DEFAULT_SIZE){
			for(int i= mWeightItems.size(); i > WeightItem.DEFAULT_SIZE; i--){
				// Removing always at index DEFAULT_SIZE shifts the next row into that slot, so the
				// loop runs once per row beyond the fixed ones.
				mWeightItems.remove(WeightItem.DEFAULT_SIZE);
			}
		}
	}
	private void addWeightItems(List<ScaleMeasurement> weightScaleMeasurements){
		for (ScaleMeasurement measurement : weightScaleMeasurements){
			mWeightItems.add(new WeightItem(measurement, WeightItem.LIST));
		}
	}
	private void setSpinnerGraphType(){
		// Weight, Bodyfat and Water all select entry 0; any other value selects entry 1.
		if (currentSelectedGraph.equals("Weight")){
			spinnerWeightGraphType.setSelection(0);
		}else if(currentSelectedGraph.equals("Bodyfat")){
			spinnerWeightGraphType.setSelection(0);
		}else if(currentSelectedGraph.equals("Water")){
			spinnerWeightGraphType.setSelection(0);
		}else{
			spinnerWeightGraphType.setSelection(1);
		}
	}
	private void setSpinnerGraphMode(){
		// Any mode text other than Day, Week or MONTH selects entry 3.
		if(currentGraphModeText.equals("Day"))
			spinnerWeightGraphMode.setSelection(0);
		else if(currentGraphModeText.equals("Week"))
			spinnerWeightGraphMode.setSelection(1);
		else if(currentGraphModeText.equals("MONTH"))
			spinnerWeightGraphMode.setSelection(2);
		else
			spinnerWeightGraphMode.setSelection(3);
	}



}
