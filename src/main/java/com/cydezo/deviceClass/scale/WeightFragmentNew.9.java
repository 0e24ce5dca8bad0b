package com.cydezo.deviceClass.scale;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.common.utility.MathHelper;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.graphHelper.GraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.common.utility.graphHelper.WeightGraphDataKT;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;

import java.io.File;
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

/**
 * Fragment showing weight graph and goal status; graph state fields below are filled by
 * emptyGraphViewData and read by setGraphViewProperty.
 */
public class WeightFragmentNew extends Fragment implements View.OnClickListener {
    private static final String TAG = WeightFragmentNew.class.getSimpleName();
    private Utilities utilities;
    private TextView tvCurrentWeightValue;
    private double userWeight;
    private SHCTextView tvGoalSelectedValue,txtWeightTargetDesc,tvGoalValue;
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

    private int goal;

    private int currentGraphMode;
    private String currentGraph;
    private String currentSelectedGraph;

    private String currentGraphModeText;

    ArrayList<GraphDataKT> graphDataArr;
    String strWeightGraphData;
    boolean isTargetLineDisplay;
    int targetValue;
    int graphMinRange;
    int graphMaxRange;
    int graphYGap;
    int xGapCalculate;
    int stepSkipFromX;
    boolean isDayMode;


    /**
     * Builds a placeholder graph for the current period: one zero-valued point per x label, a
     * fixed y range and, for Weight, the goal line. Any exception is logged and the graph is left
     * as set so far.
     */
    private void emptyGraphViewData() {
        try {
            utilities.writeDetailLogs(log, getActivity(), TAG, "Graph : emptyGraphViewData currentGraphMode : " + currentGraphMode, false);
            long timeByX;
            // Span of one x step in milliseconds by mode: 2 is 31 days, 1 is 7 days, 3 is 31 × 12
            // days (32140800000 ms), anything else one day (86400000 ms). Long literals keep the
            // products from overflowing int.
            if (currentGraphMode == 2) {
                timeByX = 86400000L * 31L;
            } else if (currentGraphMode == 1) {
                timeByX = 86400000L * 7L;
            } else if (currentGraphMode == 3) {
                timeByX = 86400000L * 31L * 12L;
            } else {
                timeByX = 86400000L;
            }
            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            String strDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(date);
            ArrayList<String> _tempDateList = new ArrayList<String>();
            _tempDateList.add(strDate);
            // Period boundaries are derived from today only; the single-entry list stands in for
            // records so labels can still be generated with no data.
            ArrayList<GraphDateClass> dateInfo = new ArrayList<>(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, strDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(Calendar.getInstance().getTime()), _tempDateList));
            Calendar cal = Calendar.getInstance();
            // This calendar is not read afterwards in this method.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

            final List<Long> labelsDateWise = new ArrayList<Long>();
            // Reset so a previous Day rendering does not leak into another mode.
            isDayMode = false;
            SimpleDateFormat formatter = null;
            try {
                // The mode strings are matched exactly and case-sensitively ("MONTH" is upper
                // case, the others are not); an unmatched value leaves formatter null and every
                // point then fails in the loop below.
                if (currentGraph.equals("Day")) {
                    // Day mode uses the start date for both ends, so labels cover a single day.
                    labelsDateWise.addAll(GraphUtilities.generateTimeLables(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getStartDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getStartDate()), 1000L * 60 * 60 * 24, timeByX));
                    formatter = new SimpleDateFormat("HH:mm".replace("yyyy", "yy"), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                    stepSkipFromX = 5;
                    xGapCalculate = 0;
                    isDayMode = true;
                } else if (currentGraph.equals("Week")) {
                    labelsDateWise.addAll(GraphUtilities.generateDateLables(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getStartDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getEndDate()), 1000L * 60 * 60 * 24 * 7, timeByX));
                    if (com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        // For "yyyy-MM-dd" the substring from index 5 keeps "MM-dd", so week
                        // labels show month and day instead of weekday names.
                        String datePattern = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(5, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.length());
                        formatter = new SimpleDateFormat(datePattern.replace("yyyy", "yy"), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                    } else {
                        formatter = new SimpleDateFormat("EEE", com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                    }
                    stepSkipFromX = 0;
                    // Extra x gap only when the multiplication factor is exactly 1.
                    xGapCalculate = Constants.multiplicationFactor == 1 ? 2 : 0;
                } else if (currentGraph.equals("MONTH")) {
                    Calendar startcal = Calendar.getInstance(); // Pick current date
                    Calendar endcal = Calendar.getInstance();
                    try {
                        Date firstDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getStartDate());
                        Date lastDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getEndDate());
                        startcal.setTime(firstDate);
                        // Number of days in the start month, e.g. 31 for January.
                        int maxDay = startcal.getActualMaximum(Calendar.DAY_OF_MONTH);
                        endcal.setTime(lastDate);
                        // Moves the end date back by maxDay − 1 days so labels start one month
                        // length before the end; with end on the 31st and maxDay 31 this gives the
                        // 1st. Calendar is lenient by default, so a negative day rolls back into
                        // the previous month.
                        endcal.set(Calendar.DAY_OF_MONTH, endcal.get(Calendar.DAY_OF_MONTH) - maxDay + 1);
                        lastDate = endcal.getTime();
                        labelsDateWise.addAll(GraphUtilities.generateDateLables(lastDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getEndDate()), 1000L * 60 * 60 * 24 * 31, timeByX));
                    } catch (ParseException e) {
                        Log.e(TAG, "emptyGraphViewData()", e);
                        log.error("emptyGraphViewData() - ", e);
                    }
                    String datePattern;
                    if (com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        datePattern = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(5, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.length());
                    } else {
                        // For other formats the first five characters are kept, e.g. "dd.MM" from
                        // "dd.MM.yyyy".
                        datePattern = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(0, 5);
                    }
                    formatter = new SimpleDateFormat(datePattern.replace("yyyy", "yy"), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                    stepSkipFromX = 6;
                    xGapCalculate = 0;
                } else if (currentGraph.equals("Year")) {
                    Calendar endcal = Calendar.getInstance();
                    try {
                        Date firstDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getStartDate());
                        Date lastDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getEndDate());
                        endcal.setTime(lastDate);
                        // Snaps the end to the first day of its month so monthly label steps line
                        // up.
                        endcal.set(Calendar.DAY_OF_MONTH, endcal.getActualMinimum(Calendar.DAY_OF_MONTH));
                        lastDate = endcal.getTime();
                        labelsDateWise.addAll(GraphUtilities.generateDateLables(firstDate, lastDate, 1000L * 60 * 60 * 24 * 31, timeByX));
                    } catch (ParseException e) {
                        Log.e(TAG, "emptyGraphViewData()", e);
                        log.error("emptyGraphViewData() - ", e);
                    }
                    formatter = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(0, 2, 0), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                    stepSkipFromX = 0;
                    xGapCalculate = 0;
                }
            } catch (
                    ParseException e) {
                log.error("emptyGraphViewData prepare xy value" + e.getMessage());
            }


            ArrayList<WeightGraphDataKT> _weightList = new ArrayList<>();
            // Every point gets 0.0 values; this graph has no measurements.
            for (long datee : labelsDateWise) {
                _weightList.add(new WeightGraphDataKT(datee, 0.0, 0.0, 0.0));
            }

            JSONArray jsonArray = new JSONArray();
            for (int _p = 0; _p < _weightList.size(); _p++) {
                JSONObject jsonObj = new JSONObject();
                try {
                    String formatterStr = formatter.format(new Date(_weightList.get(_p).getDate()));

                    // The last Day label would format as "00:00" of the next day, so it is shown
                    // as "24:00" instead.
                    if(currentGraph.equals("Day") && _p == _weightList.size()-1){
                        formatterStr = "24:00";
                    }
                    jsonObj.put("X", formatterStr);
                    jsonObj.put("Yvalue", _weightList.get(_p).getWeightGraphValue());
                    // The same goal is written for kg and lb keys without conversion.
                    jsonObj.put("GoalValueKg", goal);
                    jsonObj.put("GoalValueLb", goal);

                    jsonArray.put(jsonObj);

                } catch (JSONException e) {
                    log.error("emptyGraphViewData prepare xy value" + e.getMessage());
                }
            }
            strWeightGraphData = jsonArray.toString();
            // Removes the backslashes JSONArray.toString adds when escaping "/" in labels such as
            // "dd/MM" before the text is parsed again.
            strWeightGraphData = strWeightGraphData.replace("\\", "");

            graphDataArr = new ArrayList<>();
            try {
                graphDataArr.add(new GraphDataKT(new JSONArray(strWeightGraphData)));

            } catch (JSONException e) {
                log.error("emptyGraphViewData." + e.getMessage());
            }

            List<Double> yAxisArrayList = new ArrayList<Double>();
            // Seeds the y range at 0 so the axis always starts from zero or below.
            yAxisArrayList.add(0.0);

            if (currentSelectedGraph.equals("Weight")) {
                // Weight adds a fixed 150 upper bound plus the goal, so a goal above 150 widens
                // the range.
                yAxisArrayList.add(150.0);
                yAxisArrayList.add((double) goal);
            } else if (currentSelectedGraph.equals("Bodyfat")) {
                yAxisArrayList.add(4.0);
            } else {
                yAxisArrayList.add(26.0);
            }
            double[] minMax = new MathHelper().minmax(yAxisArrayList);
            // Casting truncates toward zero, e.g. 72.9 becomes 72.
            int min =  (int)(minMax[0]);
            int max =  (int)(minMax[1]);

            double[] yAxisMaxAndMinValues = GraphUtilities.getYAxisMaxAndMinValues(min, max);
            double minYValue = yAxisMaxAndMinValues[0];
            double maxYValue = yAxisMaxAndMinValues[1];
            double gap = yAxisMaxAndMinValues[2];


            graphMinRange = (int) minYValue;
            graphMaxRange = (int) maxYValue;
            graphYGap = (int) gap;
            targetValue = 0;
            isTargetLineDisplay = false;
            if (currentSelectedGraph.equals("Weight")) {
                isTargetLineDisplay = true;
                // Only the Weight graph shows a target line.
                targetValue = goal; // goal set
            }

            setGraphViewProperty();

        } catch (Exception e) {
            log.error(TAG + " emptyGraphViewData ", e);
        }
    }

    /**
     * Updates goal texts from the current user's target and userWeight: "target achieved" when
     * they match after rounding, "no target set" when the target rounds to 0, otherwise a signed
     * difference with unit. Exceptions are logged and the views keep what was set before.
     */
    public void updateGoalStatus() {

            try {
                double goalValue = 0;
                double goalValueLb = 0;
                if (Constants.METRIC_FORMAT.equals("Imperial")) {
                    // In Imperial mode goalValue is the kg target divided by 2.2046; it is used
                    // only in the non-zero check below, while the comparison uses the lb target.
                    goalValue = Constants.currentUserWeightSettings.getTargetWeightKg() / 2.2046;
                } else {
                    goalValue = Constants.currentUserWeightSettings.getTargetWeightKg();
                }
                goalValueLb = Constants.currentUserWeightSettings.getTargetWeightLb();

                String kg = "";
                if (Constants.METRIC_FORMAT.equals("Metric")) {
                    // Values are rounded through the display format and commas turned into dots so
                    // Double.valueOf can parse locale output; equality is then tested at display
                    // precision, e.g. 70.04 and 70.0 both give 70.0.
                    double val = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(goalValue).replace(",", "."));
                    double compVal = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(userWeight).replace(",", "."));
                    if (val == compVal) {
                        kg = getResources().getString(com.dalnenor.bleapi.R.string.activity_target_achieved);
                        txtWeightTargetDesc.setVisibility(View.GONE);
                    } else if (val == 0) {
                        kg = "" + getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet);
                        kg = String.valueOf(kg);
                        txtWeightTargetDesc.setVisibility(View.GONE);
                        tvGoalSelectedValue.setText("-");
                    } else {
                        // Positive difference means the goal is above the current weight, shown
                        // with "+"; e.g. goal 70.0 and weight 72.5 give "-2.5".
                        double dsdq = val - userWeight;
                        kg = "-";
                        if (dsdq > 0) {
                            kg = "+";
                        }

                        // Difference is formatted with one decimal in the central locale,
                        // independent of the rounding used for the comparison.
                        kg += "" + String.valueOf(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "%.1f", Math.abs(dsdq)));
                        kg += " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
                        txtWeightTargetDesc.setVisibility(View.VISIBLE);

                        String goalVal = GewichtCalculations.getCulturedNo(getActivity(), val) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
                        tvGoalSelectedValue.setText(goalVal);


                    }

                } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
                    double val = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(goalValueLb).replace(",", "."));
                    double compVal = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(userWeight).replace(",", "."));
                    if (val == compVal) {
                        kg = getResources().getString(com.dalnenor.bleapi.R.string.activity_target_achieved);
                        txtWeightTargetDesc.setVisibility(View.GONE);
                    } else if (val == 0) {
                        kg = "" + getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet);
                        txtWeightTargetDesc.setVisibility(View.GONE);
                        tvGoalSelectedValue.setText("-");
                    } else {
                        double dsdq = val - userWeight;
                        kg = "-";
                        if (dsdq > 0) {
                            kg = "+";
                        }
                        kg += "" + String.valueOf(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "%.1f", Math.abs(dsdq)));
                        kg += " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
                        txtWeightTargetDesc.setVisibility(View.VISIBLE);
                        String goalVal = GewichtCalculations.getCulturedNo(getActivity(), val) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
                        tvGoalSelectedValue.setText(goalVal);
                        tvGoalValue.setText(goalValueLb == 0 ? getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet) : "- " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb));
                    }

                }

                // Both kg and lb targets must be non-zero; otherwise the "no target set" text
                // overrides anything set above.
                if (goalValue != 0 && goalValueLb != 0) {
                    // File.separator is "/" or "\" on the platform, so this replacement does not
                    // run in practice.
                    if (File.separator.equals(",")) {
                        kg = kg.replace(".", ",");
                    }

                    // With no current weight shown ("-") or no weight view, the difference is
                    // replaced by a bare "-" with unit.
                    if (tvCurrentWeightValue == null || tvCurrentWeightValue.getText().toString().equals("-")) {
                        if (Constants.METRIC_FORMAT.equals("Metric")) {
                            kg = "-" + getString(com.dalnenor.bleapi.R.string.Unit_Kg);
                        } else {
                            kg = "-" + getString(com.dalnenor.bleapi.R.string.Unit_lb);
                        }

                        tvGoalValue.setText(kg);
                        // The description is shown only when a positive weight is known.
                        if (userWeight > 0) {
                            txtWeightTargetDesc.setVisibility(View.VISIBLE);

                        } else {
                            txtWeightTargetDesc.setVisibility(View.GONE);
                        }
                    } else {
                        tvGoalValue.setText(kg);
                        if (userWeight > 0) {
                            txtWeightTargetDesc.setVisibility(View.VISIBLE);
                        } else {
                            txtWeightTargetDesc.setVisibility(View.GONE);
                        }

                    }
                }else{
                    kg = getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet);
                    tvGoalValue.setText(kg);
                    txtWeightTargetDesc.setVisibility(View.GONE);
                }


            } catch (Exception e) {
                log.error(TAG + " updateGoalStatus :", e);
            }

    }
}
