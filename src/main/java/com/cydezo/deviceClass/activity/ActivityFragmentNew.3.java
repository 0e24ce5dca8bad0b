package com.cydezo.deviceClass.activity;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.graphHelper.ActivityGraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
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

// setXAxisLabels builds the X-axis labels and the chart data points for the selected range
// (day, week, month or year) and serialises them to JSON for the graph.
public class ActivityFragmentNew extends Fragment implements View.OnClickListener {

    private static final String TAG;

    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);

    String yAxisType;

    ArrayList<ActivityGraphDataKT> arrActivityGraphData;
    ArrayList<GraphDataKT> graphDataArr;

    boolean isDayMode;

    private String currentGraph;
    private int currentGraphMode;
    private int currentTab;
    private String currentSelectedGraph;
    private boolean isGraphReset;

    int xGapCalculate;
    int stepSkipFromX;
    int stepSkipFromY;

    String strActivityGraphData1;
    String strActivityGraphData2;

    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;

    // region Axis

    // region X-Axis

    public void setXAxisLabels(ArrayList<ActivitySensorAverage> graphDataArrList, String mode) {
        SimpleDateFormat sdfX = null;

        try {
            // Init arrays
            int count = graphDataArrList.size() - 1;
            arrActivityGraphData = new ArrayList<>();
            ArrayList<ActivityGraphDataKT> dayDataSet = new ArrayList<>();

            stepSkipFromY = 0;
            // Iterates from the last element to the first, so points are appended in reverse list
            // order. An empty list skips the loop, and the later steps then produce empty JSON
            // arrays.
            for (int i = count; i >= 0; i--) {
                try {
                    ActivitySensorAverage item = graphDataArrList.get(i);

                    try {
                        // Mode strings are case-sensitive and mixed: "Day", "Week" and "Year", but
                        // "MONTH". Any other value adds no points, and the later merge leaves
                        // zero-valued records.
                        if (mode.equals("Day") || mode.equals("Week") || mode.equals("MONTH")) {

                            if (mode.equals("Day")) {
                                // Splits the item's total minutes into hour and minute so the
                                // point lands at that time of day on the item's date. For example,
                                // if the converted text is "13:45", the point is placed at
                                // 13:45:00 on that date.
                                String[] parts = Utility.convertMinutesIntoTime(item.getTotalMinutes(), false, false).split(":");
                                int hourOfDay = Integer.parseInt(parts[0]);
                                int minutes = Integer.parseInt(parts[1]);

                                Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(item.getDate());
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minutes);
                                calendar.set(Calendar.SECOND, 0);

                                System.out.println(Constants.FORMATTER_HELPER.getDfymdDash().format(calendar.getTime()));
                                Date date1 = calendar.getTime();

                                if (currentSelectedGraph.equals("Steps")) {
                                    dayDataSet.add(new ActivityGraphDataKT(date1.getTime(), item.getStepsWalked(), item.getStepsWalked() + item.getStepsRun(), item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Distance")) {

                                    if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                                        dayDataSet.add(new ActivityGraphDataKT(date1.getTime(), item.getNormalDistanceKm(), item.getNormalDistanceKm() + item.getIntensiveDistanceKm(), item.getStepsCalorieGoal()));
                                    } else {
                                        dayDataSet.add(new ActivityGraphDataKT(date1.getTime(), item.getNormalDistanceMiles(), item.getNormalDistanceMiles() + item.getIntensiveDistanceMiles(), item.getStepsCalorieGoal()));
                                    }
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Duration")) {
                                    // Durations are divided by 60.0, so the stored values are
                                    // durations/60. The second value is the stacked total of
                                    // normal and intensive.
                                    dayDataSet.add(new ActivityGraphDataKT(date1.getTime(), (item.getNormalDuration() / 60.0), ((item.getNormalDuration() + item.getIntensiveDuration()) / 60.0), item.getStepsCalorieGoal()));
                                    yAxisType = "time";
                                    stepSkipFromY = 1;
                                } else if (currentSelectedGraph.equals("Calorie")) {
                                    // Calorie consumption is multiplied by 1000 for display. It
                                    // has no second series, so value2 is always 0.
                                    dayDataSet.add(new ActivityGraphDataKT(date1.getTime(), (item.getCalConsumption() * 1000.0), 0.0D, item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                }

                                // Empty slots covering the whole 24-hour day
                                {
                                    // Slot times depend on GraphUtilities.generateTimeLables with
                                    // the same date as start and end. The last slot is labelled
                                    // "24:00" further down, not formatted from its time.
                                    List<Long> list = GraphUtilities.generateTimeLables(date, date, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, true);
                                    // Each Day item rebuilds this list from that item's date, so
                                    // the slots always come from the last item processed, which is
                                    // graphDataArrList.get(0) because the loop runs backwards.
                                    arrActivityGraphData = new ArrayList<>();
                                    for (long date1List : list) {
                                        arrActivityGraphData.add(new ActivityGraphDataKT(date1List, 0.0D, 0.0D, 0));
                                    }
                                }

                                isDayMode = true;
                            } else {
                                Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(item.getDate());
                                List<Long> list = GraphUtilities.generateDateLables(date, date, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000);

                                if (currentSelectedGraph.equals("Steps")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getStepsWalked(), item.getStepsWalked() + item.getStepsRun(), item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Distance")) {
                                    if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                                        arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getNormalDistanceKm(), item.getNormalDistanceKm() + item.getIntensiveDistanceKm(), item.getStepsCalorieGoal()));
                                    } else {
                                        arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getNormalDistanceMiles(), item.getNormalDistanceMiles() + item.getIntensiveDistanceMiles(), item.getStepsCalorieGoal()));
                                    }
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Duration")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), (item.getNormalDuration() / 60.0), ((item.getNormalDuration() + item.getIntensiveDuration()) / 60.0), item.getStepsCalorieGoal()));
                                    yAxisType = "time";
                                    stepSkipFromY = 1;
                                } else if (currentSelectedGraph.equals("Calorie")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), (item.getCalConsumption() * 1000.0), 0.0D, item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                }
                                isDayMode = false;
                            }
                        } else if (mode.equals("Year")) {
                            // In Year mode points are added only when currentGraphMode is 2 or -1.
                            // Other modes leave arrActivityGraphData empty for the merge.
                            if (currentGraphMode == 2 || currentGraphMode == -1) {
                                Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(item.getDate());
                                Date endDate = startDate;

                                List<Long> list = GraphUtilities.generateDateLables(startDate, endDate, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000);
                                if (currentSelectedGraph.equals("Steps")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getStepsWalked(), item.getStepsWalked() + item.getStepsRun(), item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Distance")) {
                                    if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                                        arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getNormalDistanceKm(), item.getNormalDistanceKm() + item.getIntensiveDistanceKm(), item.getStepsCalorieGoal()));
                                    } else {
                                        arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getNormalDistanceMiles(), item.getNormalDistanceMiles() + item.getIntensiveDistanceMiles(), item.getStepsCalorieGoal()));
                                    }
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Duration")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), (item.getNormalDuration() / 60.0), ((item.getNormalDuration() + item.getIntensiveDuration()) / 60.0), item.getStepsCalorieGoal()));
                                    yAxisType = "time";
                                    stepSkipFromY = 1;
                                } else if (currentSelectedGraph.equals("Calorie")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), (item.getCalConsumption() * 1000.0), 0.0D, item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                }
                                isDayMode = false;
                            }
                        }
                    } catch (Exception e5) {
                        Log.e(TAG, "setXAxisLabels()", e5);
                        log.error("setXAxisLabels() - ", e5);
                    }
                } catch (Exception e) {
                    log.error("setXAxisLabels() - ", e);
                    return;
                }
            }

            // Label spacing for the current graph mode
            long difference = 24 * 60 * 60 * 1000;
            if (currentGraphMode == 2) {
                difference = 31L * 24 * 60 * 60 * 1000;
            } else if (currentGraphMode == 1) {
                difference = 7L * 24 * 60 * 60 * 1000;
            } else if (currentGraphMode == 3) {
                difference = 31L * 24 * 60 * 60 * 1000 * 12;
            }

            if (mode.equals("Day")) {
                // Merges hourly readings into the empty day slots by exact millisecond match, so a
                // reading counts only if its hour and minute fall exactly on a generated slot
                // time. A reading that falls between slots is dropped.
                for (int i = 0; i < arrActivityGraphData.size(); i++) {
                    for (int j = 0; j < dayDataSet.size(); j++) {
                        if (dayDataSet.get(j).getDate() == arrActivityGraphData.get(i).getDate()) {
                            arrActivityGraphData.set(i, new ActivityGraphDataKT(arrActivityGraphData.get(i).getDate(), dayDataSet.get(j).getActivityGraphValue1(), dayDataSet.get(j).getActivityGraphValue2(), dayDataSet.get(j).getGoalStepCalories()));
                        }
                    }
                }
            }

            ArrayList<ActivityGraphDataKT> records = new ArrayList<>();
            List<Long> listX = new ArrayList<>();
            // Label formats and records are built only when isGraphReset is set, and the flag is
            // cleared here. Without a reset, sdfX stays null and records stays empty for non-Day
            // graphs.
            if (currentGraph.equals("Day")) {
                if (isGraphReset) {
                    isGraphReset = false;
                    String timeFormatter;
                    timeFormatter = Constants.FORMATTER_HELPER.getTF_HHmm();
                    sdfX = new SimpleDateFormat(timeFormatter.replace("yyyy", "yy"), Constants.FORMATTER_HELPER.getCentralLocale());

                    stepSkipFromX = 11;
                    xGapCalculate = 0;
                }
            } else if (currentGraph.equals("Week")) {
                if (isGraphReset) {
                    isGraphReset = false;

                    try {
                        Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                        Date endDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getEndDate());

                        // Week labels run from the tab's start date to its end date. Both dates
                        // must parse, or listX stays empty and the week shows no records.
                        listX.addAll(GraphUtilities.generateDateLables(startDate, endDate, 7 * 24 * 60 * 60 * 1000, difference));
                    } catch (ParseException e) {
                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    // For the ISO pattern "yyyy-MM-dd", substring(5) keeps "MM-dd". Any other
                    // pattern shows the weekday abbreviation instead.
                    if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        String dfymdDash = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                        sdfX = new SimpleDateFormat(dfymdDash.replace("yyyy", "yy"), Constants.FORMATTER_HELPER.getCentralLocale());
                    } else {
                        String patternFormat = "EEE";
                        sdfX = new SimpleDateFormat(patternFormat, Constants.FORMATTER_HELPER.getCentralLocale());
                    }

                    stepSkipFromX = 0;
                    // Adds an X gap of 2 only when the multiplication factor is exactly 1.0.
                    xGapCalculate = com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor == 1.0 ? 2 : 0;

                    for (long date1 : listX) {
                        records.add(new ActivityGraphDataKT(date1, 0.0D, 0.0D, 0));
                    }
                }
            } else if (currentGraph.equals("MONTH")) {
                if (isGraphReset) {
                    isGraphReset = false;

                    Calendar calendar = Calendar.getInstance();

                    try {
                        Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                        Date endDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getEndDate());

                        calendar.setTime(startDate);
                        // Moves the label start back by the start month's length from the end
                        // date. For example, with a 31-day start month and an end date of the
                        // 31st, the labels start on day 1 (31 − 31 + 1).
                        int initialDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                        calendar.setTime(endDate);
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - initialDay + 1);

                        listX.addAll(GraphUtilities.generateDateLables(calendar.getTime(), endDate, 31L * 24 * 60 * 60 * 1000, difference));
                    } catch (ParseException e) {
                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    String timeFormatter;
                    if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        timeFormatter = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                    } else {
                        // For non-ISO patterns, the first five characters are used as the
                        // day/month part. This assumes the pattern starts with them, such as
                        // "dd.MM".
                        timeFormatter = Constants.DATE_FORMAT.substring(0, 5);
                    }
                    sdfX = new SimpleDateFormat(timeFormatter.replace("yyyy", "yy"), Constants.FORMATTER_HELPER.getCentralLocale());

                    for (long date : listX) {
                        records.add(new ActivityGraphDataKT(date, 0.0D, 0.0D, 0));
                    }

                    stepSkipFromX = 6;
                    xGapCalculate = 0;
                }
            } else if (currentGraph.equals("Year")) {
                if (isGraphReset) {
                    isGraphReset = false;

                    Calendar calendar = Calendar.getInstance();

                    try {
                        Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getStartDate());
                        Date endDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getEndDate());

                        calendar.setTime(endDate);
                        // Year labels end on the first day of the end month, so they line up with
                        // month-start points.
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

                        listX.addAll(GraphUtilities.generateDateLables(startDate, calendar.getTime(), 31L * 24 * 60 * 60 * 1000, difference));
                    } catch (ParseException e) {
                        log.error("setXAxisLabels() - ", e);
                    }

                    String timeFormatter = GraphDatalistHelper.getYearFormat(0, 2, 0);
                    sdfX = new SimpleDateFormat(timeFormatter, Constants.FORMATTER_HELPER.getCentralLocale());

                    for (Long date : listX) {
                        records.add(new ActivityGraphDataKT(date, 0.0D, 0.0D, 0));
                    }

                    stepSkipFromX = 0;
                    xGapCalculate = 0;
                }
            }

            // Day mode uses the merged hourly slots directly. Other modes copy values onto the
            // pre-built label records by exact timestamp match, so unmatched labels stay zero.
            if (mode.equals("Day")) {
                records.clear();
                records.addAll(arrActivityGraphData);
            } else {
                for (int i = 0; i < records.size(); i++) {
                    for (int j = 0; j < arrActivityGraphData.size(); j++) {
                        if (records.get(i).getDate() == arrActivityGraphData.get(j).getDate()) {
                            records.set(i, new ActivityGraphDataKT(arrActivityGraphData.get(j).getDate(), arrActivityGraphData.get(j).getActivityGraphValue1(), arrActivityGraphData.get(j).getActivityGraphValue2(), arrActivityGraphData.get(j).getGoalStepCalories()));
                        }
                    }
                }
            }

            String dateText;
            strActivityGraphData1 = "";
            strActivityGraphData2 = "";
            JSONArray variation1Array = new JSONArray();
            JSONArray variation2Array = new JSONArray();

            for (int i = 0; i < records.size(); i++) {
                try {
                    JSONObject obj1 = new JSONObject();
                    JSONObject obj2 = new JSONObject();

                    try {
                        // The final Day slot is labelled "24:00" so the axis closes the day
                        // instead of showing a second "00:00".
                        if (mode.equals("Day") && i == records.size() - 1) {
                            dateText = "24:00";
                        } else {
                            // sdfX is null when no reset happened. The resulting
                            // NullPointerException is caught below and ends the method before the
                            // graph strings are assigned.
                            dateText = sdfX.format(new Date(records.get(i).getDate()));
                        }

                        obj1.put("X", dateText);
                        if (currentSelectedGraph.equals("Duration")) {
                            // Duration values are sent as time text and zero is sent as "00:00".
                            // The cast to int truncates fractional values.
                            obj1.put("Yvalue", records.get(i).getActivityGraphValue1() == 0 ? "00:00" : Utility.convertMinutesIntoTime((int) records.get(i).getActivityGraphValue1(), true, false));
                            obj1.put("StepCaloriesGoalValue", 0);
                        } else {
                            obj1.put("Yvalue", records.get(i).getActivityGraphValue1());
                            obj1.put("StepCaloriesGoalValue", records.get(i).getGoalStepCalories());
                        }
                        variation1Array.put(obj1);

                        if (mode.equals("Day") && i == records.size() - 1) {
                            dateText = "24:00";
                        } else {
                            dateText = sdfX.format(new Date(records.get(i).getDate()));
                        }

                        obj2.put("X", dateText);
                        if (currentSelectedGraph.equals("Duration")) {
                            obj2.put("Yvalue", records.get(i).getActivityGraphValue2() == 0 ? "00:00" : Utility.convertMinutesIntoTime((int) records.get(i).getActivityGraphValue2(), true, false));
                            // In Duration mode this line writes to obj1, so obj2 gets no
                            // StepCaloriesGoalValue entry.
                            obj1.put("StepCaloriesGoalValue", 0);
                        } else {
                            obj2.put("Yvalue", records.get(i).getActivityGraphValue2());
                            obj2.put("StepCaloriesGoalValue", records.get(i).getGoalStepCalories());
                        }
                        variation2Array.put(obj2);
                    } catch (JSONException e) {
                        log.error("setXAxisLabels() - " + e);
                    }
                } catch (Exception e) {
                    log.error("setXAxisLabels() - ", e);
                    return;
                }
            }

            // Backslashes are removed from the serialised JSON, for example the escaped slashes
            // org.json adds to strings. The strings are then re-parsed just below.
            strActivityGraphData1 = variation1Array.toString().replace("\\", "");
            strActivityGraphData2 = variation2Array.toString().replace("\\", "");

            graphDataArr = new ArrayList<>();
            try {
                // Order matters for consumers of graphDataArr: the total (series 2) comes first at
                // index 0, and the first series is at index 1.
                graphDataArr.add(new GraphDataKT(new JSONArray(strActivityGraphData2)));
                graphDataArr.add(new GraphDataKT(new JSONArray(strActivityGraphData1)));
            } catch (JSONException e) {
                log.error("setXAxisLabels() - error", e);
            }
        } catch (Exception e) {
            // Any other failure is only logged. Fields assigned before the failure keep their new
            // values, and the rest keep their old ones.
            log.error("setXAxisLabels() - ", e);
        }
    }

}
