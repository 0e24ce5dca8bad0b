package com.cydezo.deviceClass.scale;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.cydezo.common.utility.MathHelper;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.graphHelper.GraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.common.utility.graphHelper.WeightGraphDataKT;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {

	private static final String TAG = WeightFragmentNew.class.getSimpleName();

	private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

	private RelativeLayout connectionStatusLayoutCommon;

	private TextView tvLastConnectedDeviceText;

	private ArrayList<GraphDateClass> graphDateClassesForDay;
	private ArrayList<GraphDateClass> graphDateClassesForWeek;
	private ArrayList<GraphDateClass> graphDateClassesForMonth;
	private ArrayList<GraphDateClass> graphDateClassesForYear;
	
	int graphMinRange;
	int graphMaxRange;
	int graphYGap;
	
	ArrayList<GraphDataKT> graphDataArr;
	
	ArrayList<WeightGraphDataKT> arrWeightGraphData;
	
	String strWeightGraphData;
	
    boolean isTargetLineDisplay = false;

    boolean isDayMode;
    
    private int goal;

    private int selectedValuePos;
    
    private String currentSelectedGraph;

    private String currentGraphModeText;

    private String currentGraph;
    
    private int currentGraphMode;

    private int lastSelectedTab;

    private int currentTab;

    private boolean isGraphReset;

    private SharedPreferences sharedPreferences;

    int xGapCalculate;

    int stepSkipFromX;

	public void setXAxisLabels(ArrayList<GraphData> data, String strGraphTitle) {
		arrWeightGraphData = new ArrayList<>();
		
		Date minX = null;
		// x value of the first processed record, of the later records and the day shown in day mode
		Date minXval = null, maxXval = null, dayDate = null, maxX;
		int index = 1, totalRecord;
		ArrayList<WeightGraphDataKT> arrObjComparedWeightList = new ArrayList<>();
		List<Long> xValAxis;
		
		totalRecord = data.size();
		
		// get min X Value from given data
		for (int GraphValIndex = totalRecord-1; GraphValIndex >= 0; GraphValIndex--) {
			GraphData objGraphData = data.get(GraphValIndex);
			
			try
			{

				if (strGraphTitle.equals("Year"))
				{
					if (currentGraphMode == 2 || currentGraphMode == -1) {
						minX = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfmyDash().parse(objGraphData.getMonth() + "-" + objGraphData.getYear());

						xValAxis = GraphUtilities.generateDateLables(minX, minX, 86400000L, 86400000L);

						arrWeightGraphData.add(new WeightGraphDataKT(xValAxis.get(0), objGraphData.getValue(), objGraphData.getWeightGoalKg(), objGraphData.getWeightGoalLb()));

						isDayMode = false;
					}
					else
						minX = null;
				}
				else if (strGraphTitle.equals("Day"))
				{
					Date date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(objGraphData.getDate());

					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendar.set(Calendar.HOUR_OF_DAY, objGraphData.getHour());
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);

					minX = calendar.getTime();

					dayDate = date;

					arrObjComparedWeightList.add(new WeightGraphDataKT(minX.getTime(), objGraphData.getValue(), objGraphData.getWeightGoalKg(), objGraphData.getWeightGoalLb()));

					xValAxis = GraphUtilities.generateTimeLables(date, date,86400000L, 86400000L);

					// The hourly skeleton is rebuilt for every record, so only the measurements
					// gathered in arrObjComparedWeightList survive; they are merged into the
					// skeleton after the loop.
					arrWeightGraphData = new ArrayList<>();

					for (long xVal : xValAxis) {
						arrWeightGraphData.add(new WeightGraphDataKT(xVal, 0.0, 0.0, 0.0));
					}

					isDayMode = true;
				}
				else {
					minX = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(objGraphData.getDate());

					xValAxis = GraphUtilities.generateDateLables(minX, minX,86400000L, 86400000L);

					arrWeightGraphData.add(new WeightGraphDataKT(xValAxis.get(0), objGraphData.getValue(), objGraphData.getWeightGoalKg(), objGraphData.getWeightGoalLb()));
				}

				if (index == 1)
				{
					minXval = minX;
				}
				else
				{
					maxXval = minX;
				}
				
			}
			catch (Exception e)
			{
				Log.e(TAG, "setXAxisLabels()", e);
				log.error("setXAxisLabels() - ", e);
			}
			index++;
			
		}

		long daysInMillis;

		// With a single record only the first-processed value is set, so both ends of the range
		// come from it; with several, the end is the x value of the last record processed (data
		// index 0, since the loop runs backwards).
		maxX = totalRecord == 1 ? minXval : maxXval;

		if (currentGraphMode == 2) {
			// Range lengths per graph mode: 2 is month (31 days), 1 is week, 3 is year (372 days =
			// 12 × 31), anything else one day.
			daysInMillis = 31 * 24 * 60 * 60 * 1000L;
		} else if (currentGraphMode == 1) {
			daysInMillis = 7 * 24 * 60 * 60 * 1000L;
		} else if (currentGraphMode == 3) {
			daysInMillis = 372 * 24 * 60 * 60 * 1000L;
		} else {
			daysInMillis = 24 * 60 * 60 * 1000L;
		}
		
		if (strGraphTitle.equals("Day"))
		{
			xValAxis = GraphUtilities.generateTimeLables(dayDate, dayDate,86400000L, 86400000L);

			for (int i = 0; i < arrWeightGraphData.size(); i++)
			{
				for (int j = 0; j < arrObjComparedWeightList.size(); j++) {
					// Longs compare with ==, so a measurement only lands on a slot whose hour
					// timestamp matches exactly; minutes and seconds were zeroed above so that
					// hourly records line up with the hourly labels.
					if (arrObjComparedWeightList.get(j).getDate() == arrWeightGraphData.get(i).getDate()) {
						arrWeightGraphData.set(i, new WeightGraphDataKT(xValAxis.get(i), arrObjComparedWeightList.get(j).getWeightGraphValue(), arrObjComparedWeightList.get(j).getWeightGoalKg(), arrObjComparedWeightList.get(j).getWeightGoalLb()));
					}
				}
			}
		}
		
		ArrayList<WeightGraphDataKT> arrWeightGraphDataFinal = new ArrayList<>();

		SimpleDateFormat dateFormat = null;

		if (currentGraph.equals("Day"))
		{
			if (isGraphReset) {

                isGraphReset = false;

                try {
                    // Formatting and reparsing with the date-only pattern drops the time of day,
                    // so the range ends at midnight of the last day.
                    maxX = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(maxX));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                    // On a parse failure maxX becomes null and is still passed on as the range
                    // end.
                    maxX = null;
                }

                xValAxis = GraphUtilities.generateTimeLables(minXval, maxX,86400000L, daysInMillis);

                String timeFormat = "HH:mm";
                dateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.setAndGetDynamicSDF(timeFormat.replace("yyyy", "yy"));

                for (long timeStamp : xValAxis) {
                    arrWeightGraphDataFinal.add(new WeightGraphDataKT(timeStamp, 0.0, 0.0, 0.0));
                }

                xGapCalculate = 0;
                stepSkipFromX = 5;
			}
			
		} else if (currentGraph.equals("Week")){

			if(isGraphReset) {

                isGraphReset = false;

                List<Long> weekSelectedDate = new ArrayList<>();

                try {
                    if (graphDateClassesForWeek != null) {
                        if (graphDateClassesForWeek.size() > currentTab)
                            weekSelectedDate.addAll(GraphUtilities.generateDateLables(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getStartDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getEndDate()), 86400000L * 7, daysInMillis));
                    }
                } catch (ParseException e) {
                    log.error("setXAxisLabels() - ", e);
                }

                if (com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    // For the year-first pattern, the first five characters (year and separator)
                    // are cut off so that labels show only month and day.
                    String dateFormatGraph = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(5, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.length());
                    dateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.setAndGetDynamicSDF(dateFormatGraph.replace("yyyy", "yy"));
                } else {
                    dateFormat = new SimpleDateFormat("EEE", com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                }

                stepSkipFromX = 0;
                // Week labels get an extra gap only when the screen scale factor is exactly 1.0.
                xGapCalculate = Constants.multiplicationFactor == 1.0f ? 2 : 0;

                for (long timeStamp : weekSelectedDate) {
                    arrWeightGraphDataFinal.add(new WeightGraphDataKT(timeStamp, 0.0, 0.0, 0.0));
                }
            }

		}
		else if (currentGraph.equals("MONTH")) {
			
			if (isGraphReset) {

                isGraphReset = false;

                Calendar calendarStartDate = Calendar.getInstance();
                int days = 0;
                List<Long> weekSelectedDate = new ArrayList<>();

                try {
                    Date startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    Date endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getEndDate());

                    calendarStartDate.setTime(startDate);
                    days = calendarStartDate.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendarStartDate.setTime(endDate);
                    // Moves back from the end date by the number of days in the start date's
                    // month, plus one, so the range covers one full month ending at endDate; for a
                    // 30-day month ending on the 30th, 30 - 30 + 1 gives day 1.
                    calendarStartDate.set(Calendar.DATE, calendarStartDate.get(Calendar.DATE) - days + 1);

                    weekSelectedDate.addAll(GraphUtilities.generateDateLables(calendarStartDate.getTime(), endDate, 86400000L * 31, daysInMillis));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String dateFormatGraph;

                if (com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    dateFormatGraph = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(5, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.length());
                } else {
                    // Any other pattern keeps its first five characters, which for these patterns
                    // is the day and month part without the year.
                    dateFormatGraph = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(0, 5);
                }

                dateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.setAndGetDynamicSDF(dateFormatGraph.replace("yyyy", "yy"));

                for (long timeStamp : weekSelectedDate) {
                    arrWeightGraphDataFinal.add(new WeightGraphDataKT(timeStamp, 0.0, 0.0, 0.0));
                }

                stepSkipFromX = 6;
                xGapCalculate = 0;
            }
		} else if (currentGraph.equals("Year"))
		{
			if (isGraphReset) {

                isGraphReset = false;

                Calendar calendarStartDate = Calendar.getInstance();
                List<Long> weekSelectedDate = new ArrayList<>();

                try {
                    Date startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    Date endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getEndDate());

                    calendarStartDate.setTime(endDate);
                    // The last label is the first day of the end date's month, so the year range
                    // has one point per month start.
                    calendarStartDate.set(Calendar.DATE, calendarStartDate.getActualMinimum(Calendar.DAY_OF_MONTH));

                    weekSelectedDate.addAll(GraphUtilities.generateDateLables(startDate, calendarStartDate.getTime(), (86400000L * 31), daysInMillis));
                } catch (ParseException e) {
                    log.error("setXAxisLabels() - ", e);
                }

                dateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.setAndGetDynamicSDF(GraphDatalistHelper.getYearFormat(0, 2, 0));

                for (long timeStamp : weekSelectedDate) {
                    arrWeightGraphDataFinal.add(new WeightGraphDataKT(timeStamp, 0.0, 0.0, 0.0));
                }

                stepSkipFromX = 0;
                xGapCalculate = 0;
            }
		}
		
		if (strGraphTitle.equals("Day")) {
			arrWeightGraphDataFinal.addAll(arrWeightGraphData);
		}
		else
		{
			for (int i = 0; i < arrWeightGraphDataFinal.size(); i++){
				
				for(int j = 0; j < arrWeightGraphData.size(); j++){
					
					// Only timestamps that are exactly equal are merged; skeleton slots with no
					// matching record keep their zero value.
					if (arrWeightGraphDataFinal.get(i).getDate() == arrWeightGraphData.get(j).getDate()) {
						arrWeightGraphDataFinal.set(i, new WeightGraphDataKT(arrWeightGraphData.get(j).getDate(), arrWeightGraphData.get(j).getWeightGraphValue(), arrWeightGraphData.get(j).getWeightGoalKg(), arrWeightGraphData.get(j).getWeightGoalLb()));
					}
				}
			}
		}
		
		JSONArray jArray = new JSONArray();
		
		strWeightGraphData = "";
		
		for (int i = 0; i < arrWeightGraphDataFinal.size(); ++i) {
			
			JSONObject jObject = new JSONObject();
			double goalKg = 0, goalLb = 0;
			String xValue;
			
			try
			{
			    // Goals of zero or below are written out as 0 for both kg and lb, so a missing
			    // goal never shows as a negative value.
			    if (arrWeightGraphDataFinal.get(i).getWeightGoalKg() > 0){
                    goalKg = arrWeightGraphDataFinal.get(i).getWeightGoalKg();
                    goalLb = arrWeightGraphDataFinal.get(i).getWeightGoalLb();
                }

				if (strGraphTitle.equals("Day")) {
					// the last label of a day closes it at midnight
					xValue = i == arrWeightGraphDataFinal.size()-1 ? "24:00" : dateFormat.format(new Date(arrWeightGraphDataFinal.get(i).getDate()));
				} else
					xValue = dateFormat.format(new Date(arrWeightGraphDataFinal.get(i).getDate()));
				
				jObject.put("X", xValue);
				jObject.put("Yvalue", arrWeightGraphDataFinal.get(i).getWeightGraphValue());
				jObject.put("GoalValueKg", goalKg);
				jObject.put("GoalValueLb", goalLb);
				
				jArray.put(jObject);
			}
			catch (JSONException e)
			{
				log.error("setXAxisLabels() Error prepared Graph data - ", e);
			}
		}
		
		// Backslashes are removed from the serialized JSON before it is parsed again into the
		// graph data.
		strWeightGraphData = jArray.toString().replace("\\", "");
		
		graphDataArr = new ArrayList<>();
		
		try{
			graphDataArr.add(new GraphDataKT(new JSONArray(strWeightGraphData)));
		}catch (JSONException e){
			log.error("setXAxisLabels() Graph List Bind error"+e.getMessage());
		}

	}
	
	@SuppressWarnings("unchecked")
	public void setYAxisLabels(ArrayList<GraphData> data, String strGraphTitle) {
		
		// With no data the previous ranges are kept and only the view properties are refreshed.
		if (data.size() > 0) {
			
			List<Double> values = new ArrayList<>();

			for (GraphData GraphData : data) {
				values.add(GraphData.getValue());
			}

			// Zero is always added so that the y-axis range includes the baseline.
			values.add(0.0);

			// Position 0 adds the goal to the values, so the axis range also covers the target
			// line, and turns the line on.
			if (selectedValuePos == 0) {

				values.add((double) goal);

                isTargetLineDisplay = true;
			}
			else
				isTargetLineDisplay = false;
			
			MathHelper minmax = new MathHelper();
			
			/*
			 * To calculate maximum and minimum value of graph
			 */
			double result[] = minmax.minmax(values);

			// The min and max are cut to int before the axis is scaled, so fractional weights are
			// truncated.
			double minMaxGap[] = GraphUtilities.getYAxisMaxAndMinValues((int)result[0], (int)result[1]);

			double minGraphValue = minMaxGap[0];
			double maxGraphValue = minMaxGap[1];
			double gap = minMaxGap[2];

			graphMinRange = (int) minGraphValue;
			graphMaxRange = (int) maxGraphValue;
			graphYGap = (int) gap;
		}
		
		setGraphViewProperty();
	}
	
	@SuppressWarnings("deprecation")
	private float getMultiplicationFactor() {
		DisplayMetrics displayMetrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// The width is scaled against a 320-pixel reference width; a 640-pixel-wide screen gives
		// 2.0.
		return (float)displayMetrics.widthPixels / 320;
	}
	
	private void selectTab(int position) {
		
		// If the list for the mode is missing or too short for currentTab, the task runs with a
		// date object that has no start or end date set.
		GraphDateClass objGraphDateClass = new GraphDateClass();
		
		if (currentGraphModeText.equals("Day")) {
			
			if (graphDateClassesForDay != null) {
				
				if (graphDateClassesForDay.size() > currentTab) {
					objGraphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
					objGraphDateClass.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
				}
			}
		}
		else if (currentGraphModeText.equals("Week")) {

			if (graphDateClassesForWeek != null) {
				
				if (graphDateClassesForWeek.size() > currentTab) {
					objGraphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
					objGraphDateClass.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
				}
			}
		}
		else if (currentGraphModeText.equals("MONTH")) {
			
			if (graphDateClassesForMonth != null) {
				
				if (graphDateClassesForMonth.size() > currentTab) {
					objGraphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
					objGraphDateClass.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
				}
			}
		}
		else if (currentGraphModeText.equals("Year")) {
			
			if (graphDateClassesForYear != null) {
				if (graphDateClassesForYear.size() > currentTab) {
					objGraphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
					objGraphDateClass.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
				}
			}
		}

		new FetchCountOfWeightMeasurementTaskForDatalistByDate().execute(objGraphDateClass);

		lastSelectedTab = position;

		// This flag makes the next x-axis build create a new label skeleton; setXAxisLabels clears
		// it once it has been used.
		isGraphReset = true;

		fillData(currentSelectedGraph);
	}

	private void setConnectionStatus()
	{
		if(connectionStatusLayoutCommon != null && showSelectedScaleDevices()) {


			connectionStatusLayoutCommon.setVisibility(View.VISIBLE);

			log.debug(TAG + " : setConnectionStatus ConnectionStatus : " + sharedPreferences.getBoolean("ConnectionStatus",false));

			// The text is set on the UI thread because this method may be called from elsewhere; a
			// missing timestamp falls back to epoch 0.
			if (sharedPreferences.getBoolean("ConnectionStatus", false)) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						String connectionStatusText = "";

						connectionStatusText = getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Default_Message) + " " + getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected);

						tvLastConnectedDeviceText.setText(connectionStatusText);
					}
				});
			} else {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						String connectionStatusText = "";

						connectionStatusText = getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Default_Message) + " " + Utility.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0)), false);

						tvLastConnectedDeviceText.setText(connectionStatusText);
					}
				});

			}
		}
		else if (connectionStatusLayoutCommon != null)
			connectionStatusLayoutCommon.setVisibility(View.INVISIBLE);
	}

}
