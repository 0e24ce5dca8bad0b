package com.cydezo.deviceClass.activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.cydezo.common.utility.MathHelper;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.graphHelper.ActivityGraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;
import com.squareup.otto.Subscribe;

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

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {
    private static final String TAG = ActivityFragmentNew.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
    private ArrayList<ASMeasurement> mASMeasurementsList = new ArrayList<ASMeasurement>();

    private String currentSelectedGraph;
    private String currentGraphModeText;
    private String currentGraph;
    private int currentGraphMode;

    private TextView tvCurrentAchievedTargetValue;

    private int goalUnit;
    private int goal;

    String strActivityGraphData1;
    ArrayList<GraphDataKT> graphDataArr;
    int graphTargetValue;
    String graphMaxRange, graphMinRange;
    int graphYGap;
    boolean isTargetLineDisplay;
    String yAxisType;
    boolean isDayMode;
    private MathHelper mathHelper;

    int stepSkipFromX;
    int stepSkipFromY;
    int xGapCalculate;

    /**
     * Builds a placeholder graph for when there are no measurements: every tick of the current
     * period gets a zero value, and the axis ranges are derived from the goal or from fixed
     * defaults before the view properties are applied.
     */
    private void emptyGraphViewData() {
        long targetOverFlowAdj = 0;
        // overflow adjustment per graph mode: 2 = month, 1 = week, 3 = year, otherwise day
        if (currentGraphMode == 2) {
            targetOverFlowAdj = 2678400000L;
        } else if (currentGraphMode == 1) {
            targetOverFlowAdj = 604800000L;
        } else if (currentGraphMode == 3) {
            targetOverFlowAdj = 32140800000L;
        } else {
            targetOverFlowAdj = 86400000L;
        }

        Calendar todaysCalendar = Calendar.getInstance();
        String datePattern = Constants.FORMATTER_HELPER.getDfymdDash().format(todaysCalendar.getTime());
        ArrayList<String> datesList = new ArrayList<String>();
        datesList.add(datePattern);

        ArrayList<GraphDateClass> dateInfoArr = new ArrayList<GraphDateClass>();
        dateInfoArr.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, datePattern, Constants.FORMATTER_HELPER.getDfymdhmsDash().format(Calendar.getInstance().getTime()), datesList));

        List<Long> updatedDateValues = new ArrayList<Long>();

        Calendar monthDate = Calendar.getInstance();
        // This value is computed but not read again in this method.
        monthDate.set(Calendar.DAY_OF_WEEK, monthDate.getFirstDayOfWeek());

        SimpleDateFormat sdf = null;

        // These flags are reset first because only the Day branch turns day mode on, and the
        // target line is never shown on an empty graph.
        isDayMode = false;
        stepSkipFromY = 0;
        isTargetLineDisplay = false;
        setGoalUnitAndValue();
        String newformat = "";
        try {
            if (currentGraph.equals("Day")) {
                // The same date is passed as both start and end, so only one day of time labels is
                // produced.
                updatedDateValues.addAll(GraphUtilities.generateTimeLables(Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getStartDate()), Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getStartDate()), 86400000L, targetOverFlowAdj, true));
                String format = Constants.FORMATTER_HELPER.getTF_HHmm();
                newformat = format.replace("yyyy", "yy");
                sdf = new SimpleDateFormat(newformat, Constants.FORMATTER_HELPER.getCentralLocale());
                stepSkipFromX = 11;
                xGapCalculate = 0;
                isDayMode = true;

            } else if (currentGraph.equals("Week")) {

                updatedDateValues.addAll(GraphUtilities.generateDateLables(Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getStartDate()), Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getEndDate()), 604800000L, targetOverFlowAdj));
                // With an ISO date format the leading "yyyy-" is cut, leaving month-day labels;
                // otherwise week ticks show the weekday name.
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    newformat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                    newformat = newformat.replace("yyyy", "yy");
                    sdf = new SimpleDateFormat(newformat, Constants.FORMATTER_HELPER.getCentralLocale());
                } else
                    sdf = new SimpleDateFormat("EEE", Constants.FORMATTER_HELPER.getCentralLocale());

                stepSkipFromX = 0;
                // An extra x gap of 2 is used only when the multiplication factor is exactly 1.0.
                xGapCalculate = com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor == 1.0 ? 2 : 0;
            } else if (currentGraph.equals("MONTH")) {

                Calendar userCal = Calendar.getInstance();
                try {
                    Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getStartDate());
                    Date endDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getEndDate());
                    userCal.setTime(startDate);
                    int noOfDays = userCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    userCal.setTime(endDate);
                    // Steps the end date back by the start month's length minus one, so the range
                    // covers exactly that many days ending at endDate. For a 31-day month ending
                    // on the 31st, the start becomes the 1st.
                    userCal.set(Calendar.DATE, (userCal.get(Calendar.DATE) - noOfDays) + 1);
                    startDate = userCal.getTime();

                    updatedDateValues.addAll(GraphUtilities.generateDateLables(startDate, endDate, 2678400000L, targetOverFlowAdj));

                } catch (ParseException e2) {
                    Log.e(TAG, "emptyGraphViewData()", e2);
                    log.error("emptyGraphViewData() - ", e2);
                }

                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    newformat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());

                } else
                    newformat = Constants.DATE_FORMAT.substring(0, 5);

                newformat = newformat.replace("yyyy", "yy");

                sdf = new SimpleDateFormat(newformat, Constants.FORMATTER_HELPER.getCentralLocale());
                stepSkipFromX = 6;
                xGapCalculate = 0;
            } else if (currentGraph.equals("Year")) {
                Calendar year = Calendar.getInstance();
                try {
                    Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getStartDate());
                    year.setTime(Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getEndDate()));
                    // The year range ends on the first day of the end month so monthly ticks land
                    // on month starts.
                    year.set(Calendar.DATE, year.getActualMinimum(Calendar.DATE));
                    Date endDate = year.getTime();
                    updatedDateValues.addAll(GraphUtilities.generateDateLables(startDate, endDate, 2678400000L, targetOverFlowAdj));

                } catch (ParseException e2) {
                    Log.e(TAG, "emptyGraphViewData()", e2);
                    log.error("emptyGraphViewData() - ", e2);
                }
                {
                    String year_month_date = GraphDatalistHelper.getYearFormat(0, 2, 0);
                    sdf = new SimpleDateFormat(year_month_date, Constants.FORMATTER_HELPER.getCentralLocale());
                    stepSkipFromX = 0;
                    xGapCalculate = 0;
                }
            }
        } catch (ParseException e) {
            log.error("emptyGraphViewData() - error", e);
        }
        ArrayList<ActivityGraphDataKT> dailyGoalGraphDataArr = new ArrayList<ActivityGraphDataKT>();

        for (long date : updatedDateValues) {
            ActivityGraphDataKT data = new ActivityGraphDataKT(date, 0.0d, 0.0d, 0);
            dailyGoalGraphDataArr.add(data);
        }

        JSONArray no_data_Array = new JSONArray();
        for (int i = 0; i < dailyGoalGraphDataArr.size(); i++) {
            JSONObject json_data = new JSONObject(); // JSONObject to add data one by one with for loop

            try {
                String xValue;
                xValue = sdf.format(new Date(dailyGoalGraphDataArr.get(i).getDate()));

                // The last day tick falls on the next midnight and would format as "00:00", so it
                // is relabelled "24:00" to close the day axis.
                if (currentGraph.equals("Day") && i == dailyGoalGraphDataArr.size() - 1)
                    xValue = "24:00";

                json_data.put("X", xValue);

                if (currentSelectedGraph.equals("Duration")) {

                    // Every placeholder value is 0.0, so duration points always show "00:00".
                    json_data.put("Yvalue", (dailyGoalGraphDataArr.get(i).getActivityGraphValue1() == 0.0) ? "00:00" : Utility.convertMinutesIntoTimeForGraph((int) dailyGoalGraphDataArr.get(i).getActivityGraphValue1(), true));
                    yAxisType = "time";
                } else {
                    json_data.put("StepCaloriesGoalValue", goal);
                    json_data.put("Yvalue", dailyGoalGraphDataArr.get(i).getActivityGraphValue1());
                    yAxisType = "";
                }
                no_data_Array.put(json_data);
            } catch (JSONException e) {
                log.error("emptyGraphViewData() - error", e);
            }
        }

        String result2 = no_data_Array.toString();
        // Every backslash is stripped from the serialized array, including the escaped slashes
        // JSONArray writes for "/" in date labels; any label holding a real backslash loses it
        // too.
        result2 = result2.replace("\\", "");

        strActivityGraphData1 = result2;

        graphDataArr = new ArrayList<GraphDataKT>();
        try {
            graphDataArr.add(new GraphDataKT(new JSONArray(strActivityGraphData1)));
        } catch (JSONException e) {
            log.error("setXLabelsAfterChange() - error", e);
        }

        List<Double> yYaxis = new ArrayList<Double>();
        yYaxis.add(0.0);
        // Steps and Calorie scale the y axis from 0 to the goal, which also becomes the target
        // value; other metrics use a fixed 0 to 1000 range.
        if (currentSelectedGraph.equals("Steps") || currentSelectedGraph.equals("Calorie")) {
            yYaxis.add(Double.valueOf(goal));
            graphTargetValue = goal;
        } else {
            yYaxis.add(1000.0);
            graphTargetValue = 1000;
        }
        double[] minMax = null;

        if (currentSelectedGraph.equals("Duration")) {
            graphMinRange = Utility.convertMinutesIntoTimeForGraph(0, true);
            graphMaxRange = Utility.convertMinutesIntoTimeForGraph(480, true);
            int gap = 0;

            // For an 8-hour ceiling the hour part is 8, which is even, so 4 is added and the axis
            // tops out at "12:00"; an odd hour would add 5 so the maximum stays even, matching a
            // one-hour gap.
            gap = (Integer.parseInt(Utility.convertMinutesIntoTimeForGraph(480, true).split(":")[0]) + ((Integer.parseInt(graphMaxRange.split(":")[0]) % 2 == 0) ? 4 : 5));
            graphMaxRange = gap + ":00";
            graphYGap = 1;

        } else {
            minMax = mathHelper.minmax(yYaxis);

            double[] output = GraphUtilities.getYAxisMaxAndMinValues((int) minMax[0], (int) minMax[1]);

            // A null or empty output leaves graphMinRange, graphMaxRange and graphYGap at their
            // previous values.
            if (output != null && output.length > 0) {
                double minRange = output[0];
                double maxRange = output[1];
                double interval = output[2];
                List<Double> yAxisLabels = mathHelper.getLabels((double) minRange, (double) maxRange, (int) Math.round(maxRange / interval));

                // With 11 or more labels every other one is dropped to keep the axis readable, and
                // the gap is then taken from the first two remaining labels, so at least two
                // labels must remain.
                if (yAxisLabels.size() >= 11) {
                    yAxisLabels = GraphUtilities.removeOddLabels(yAxisLabels);
                    graphMinRange = String.valueOf(yAxisLabels.get(0).intValue());
                    graphMaxRange = String.valueOf(yAxisLabels.get(yAxisLabels.size() - 1).intValue());
                    graphYGap = (int) (yAxisLabels.get(1) - yAxisLabels.get(0));
                } else {
                    graphMinRange = String.valueOf((int) minRange);
                    graphMaxRange = String.valueOf((int) maxRange);
                    graphYGap = (int) interval;
                }
            }
        }

        setGraphViewProperty();
    }

    /**
     * The goal text is refreshed only after a target update and only while no measurements are
     * loaded; a null list is skipped as well. Units other than steps or calories leave the text
     * unchanged.
     */
    public void updateGoalStatus() {
        if (com.obbetia.connect.healthmanager.core.util.Constants.isActivitySensorTargetUpdate)
            if (mASMeasurementsList != null && mASMeasurementsList.size() == 0) {
                goalUnit = com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalUnit();
                if (goalUnit == Enumeration.GoalUnit.Steps.getValue()) {
                    if (tvCurrentAchievedTargetValue != null)
                        tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps()));
                } else if (goalUnit == Enumeration.GoalUnit.Calories.getValue()) {
                    if (tvCurrentAchievedTargetValue != null)
                        tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieGoal()));
                }
            }
    }

    /**
     * These handlers are registered with the Otto bus and currently ignore connect and disconnect
     * events.
     */
    @Subscribe
    public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully event) {
    }

    @Subscribe
    public void onAS80DeviceDisconnected(AS80DeviceDisconnected event) {
    }
}
