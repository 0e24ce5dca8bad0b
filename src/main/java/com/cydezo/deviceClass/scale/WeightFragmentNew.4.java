package com.cydezo.deviceClass.scale;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
import com.cydezo.common.utility.graphHelper.GraphDateClass;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

    private TextView tvMeasurementTimestamp, tvCurrentWeightValue, tvCurrentBMIValue, tvCurrentBodyfatValue, tvCurrentWaterValue, tvCurrentMuscleValue;
    private double userWeight = 0;

    private ArrayList<GraphDateClass> graphDateClassesForDay, graphDateClassesForWeek, graphDateClassesForMonth, graphDateClassesForYear;
    private String currentGraphModeText;
    private int currentGraphMode, currentTab;

    private LinearLayout layoutWeightPrevious, layoutWeightNext;
    private float achieved;

    private int[] bmiBodyfatColors;
    private ImageView ivBMIPercentage, ivBodyfatPercentage, ivWaterPercentage, ivMusclePercentage;

    private SHCTextView tvGoalValue, tvGoalSelectedValue, txtWeightTargetDesc;

    /**
     * Resets the screen to its no-data state. The timestamp shows the current date and time, every
     * value shows a dash, and the indicators are hidden but keep their layout space.
     */
    private void hideTextViewForNoData() {
        try {
            if (tvMeasurementTimestamp != null) {
                StringBuilder dateTime = new StringBuilder();
                dateTime.append(Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false));
                dateTime.append(" | ");
                Date curDate = new Date();
                // A time format that starts with "24" selects the 24-hour pattern. Any other
                // format falls back to the 12-hour pattern with an AM/PM marker.
                if (com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT.startsWith("24")) {
                    dateTime.append(Constants.getDateFormatting(curDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_HHmm(), false));
                } else {
                    dateTime.append(Constants.getDateFormatting(curDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_hhmm_a(), false));
                }

                tvMeasurementTimestamp.setText(dateTime.toString());
            }
        } catch (Exception e) {
            log.error("setDateAndTime() Weight" + e.getMessage());
            if (tvMeasurementTimestamp != null) {
                tvMeasurementTimestamp.setText("");
            }
        }

        tvCurrentWeightValue.setText("-");
        tvCurrentBMIValue.setText("-");
        tvCurrentBodyfatValue.setText("-%");
        tvCurrentBodyfatValue.setTextColor(Color.BLACK);
        tvCurrentWaterValue.setText("-%");
        tvCurrentMuscleValue.setText("-%");

        ivBMIPercentage.setVisibility(View.INVISIBLE);
        ivWaterPercentage.setVisibility(View.INVISIBLE);
        ivBodyfatPercentage.setVisibility(View.INVISIBLE);
        ivMusclePercentage.setVisibility(View.INVISIBLE);

        // The progress and weight are cleared before callGetScale, so that call does not see stale
        // values from the previous measurement.
        achieved = 0;
        userWeight = 0;
        callGetScale();

        // With no data there is nothing to page through, so both navigation arrows are removed
        // from the layout.
        disablePreviousButton();
        disableNextButton();
        if (Constants.METRIC_FORMAT.equals("Imperial")) {
            double weight = Constants.currentUserWeightSettings.getTargetWeightLb();
            // A target of 0 means no goal is set. In that case the selected value shows a dash and
            // the title shows the no-target text. Otherwise the goal is shown with one decimal in
            // the active unit.
            String convertedGoal = weight != 0 ? com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatOnePrecision().format(weight) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb) : "-";
            String goalTitle = weight == 0 ? getResources().getString((com.dalnenor.bleapi.R.string.goal_title_noTargetSet)) : "-" + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
            tvGoalValue.setText(goalTitle);

            tvGoalSelectedValue.setText(convertedGoal);

        } else {
            double weight = Constants.currentUserWeightSettings.getTargetWeightKg();
            String goalTitle = weight == 0 ? getResources().getString((com.dalnenor.bleapi.R.string.goal_title_noTargetSet)) : "-" + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
            String convertedGoal = weight != 0 ? com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatOnePrecision().format(weight) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg) : "-";
            tvGoalValue.setText(goalTitle);
            tvGoalSelectedValue.setText(convertedGoal);
        }
        txtWeightTargetDesc.setVisibility(View.GONE);
    }

    private void disablePreviousButton() {
        layoutWeightPrevious.setVisibility(View.GONE);
    }

    private void enablePreviousButton() {
        layoutWeightPrevious.setVisibility(View.VISIBLE);
    }

    private void disableNextButton() {
        layoutWeightNext.setVisibility(View.GONE);
    }

    private void enableNextButton() {
        layoutWeightNext.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the stored date and time of the measurement in the user's date format and 12-hour or
     * 24-hour time. The label is left unchanged only when both strings are empty.
     */
    private void setMeasurementDateTime(ScaleMeasurement currentestWeightMeasurement) {
        String timeStamp, dateTimeString;
        String measurementDate = currentestWeightMeasurement.getMeasurementDate();
        String measurementTime = currentestWeightMeasurement.getMeasurementTime();

        if (!measurementDate.equals("") || !measurementTime.equals("")) {
            try {
                Date dateObj = Constants.getDateStringToDateFormationParse(measurementDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                dateTimeString = Constants.getDateFormatting(dateObj, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false);
                // The time string is parsed with the full date-time pattern, not a time-only
                // pattern, so it must carry the date as well.
                Date timeObj = Constants.getDateStringToDateFormationParse(measurementTime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                if (com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT.startsWith("24")) {
                    timeStamp = Constants.getDateFormatting(timeObj, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_HHmm(), false);
                } else {
                    timeStamp = Constants.getDateFormatting(timeObj, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_hhmm_a(), false);
                }

                if (tvMeasurementTimestamp != null) {
                    dateTimeString = dateTimeString + " | " + timeStamp;
                    tvMeasurementTimestamp.setText(dateTimeString);
                }
            } catch (Exception e) {
                log.error("setDateAndTime() Weight" + e.getMessage());
                if (tvMeasurementTimestamp != null) {
                    tvMeasurementTimestamp.setText("");
                }
            }
        }
    }

    // Returns the index of the band the value falls into; for a zero value the first configured color is returned
    public int getColorForStatus(double value, String data) {
        int percentage = 0;
        GewichtCalculations gewichtCalculations = GewichtCalculations.getInstance();
        if (value != 0) {

            // The breaks at indices 3, 12 and 21 of the first range row split the value into four
            // status bands, from 0 to 3.
            if ("Bodyfat".equals(data)) {
                double[][] bodyfatRange = gewichtCalculations.getBodyfatRange();

                if (value >= 0 && value < bodyfatRange[0][3]) {
                    percentage = 0;
                } else if (value >= bodyfatRange[0][3] && value < bodyfatRange[0][12]) {
                    percentage = 1;
                } else if (value >= bodyfatRange[0][12] && value < bodyfatRange[0][21]) {
                    percentage = 2;
                } else if (value >= bodyfatRange[0][21]) {
                    percentage = 3;
                }
            } else if ("BMI".equals(data)) {
                double[][] bmiRange = gewichtCalculations.getBmiRange();

                if (value >= 0 && value < bmiRange[0][3]) {
                    percentage = 0;
                } else if (value >= bmiRange[0][3] && value < bmiRange[0][12]) {
                    percentage = 1;
                } else if (value >= bmiRange[0][12] && value < bmiRange[0][21]) {
                    percentage = 2;
                } else if (value >= bmiRange[0][21]) {
                    percentage = 3;
                }
            } else if ("Water".equals(data)) {
                double[][] waterRange = gewichtCalculations.getWaterRange();
                if (value >= 0 && value < waterRange[0][9]) {
                    percentage = 0;
                } else if (value >= waterRange[0][9] && value <= waterRange[0][23]) {
                    percentage = 1;
                } else if (value > waterRange[0][23]) {
                    percentage = 2;
                }

            } else if ("Muscle".equals(data)) {

                double[][] muscleRange = gewichtCalculations.getMuscleRange();
                if (value >= 0 && value < muscleRange[0][6]) {
                    percentage = 0;
                } else if (value >= muscleRange[0][6] && value <= muscleRange[0][20]) {
                    percentage = 1;
                } else if (value > muscleRange[0][20]) {
                    percentage = 2;
                }
            }
        } else {
            percentage = bmiBodyfatColors[0];
        }
        return percentage;
    }

    /**
     * Converts the band index from getRangeForStatusSeekbar into a position from 0 to 99 on the
     * status bar. Each group of bands fills a fixed block of that scale, and the first and last
     * band of each group are pinned to the block edges.
     */
    public int getPercentageForStatus(double value, String data) {
        int range = getRangeForStatusSeekbar(value, data);
        int pixel = range;
        // BMI and body fat use four blocks of 25, with breaks after bands 3, 12 and 21, the same
        // indices getColorForStatus uses. For example, band 2 gives 16, band 5 gives 25 + 2*3 =
        // 31, band 15 gives 50 + 3*3 = 59, and band 25 gives 75 + 4*3 = 87.
        if ("Bodyfat".equals(data) || "BMI".equals(data)) {
            if (range <= 3) {
                if (range == 0) {
                    pixel = 0;
                } else if (range == 3) {
                    pixel = 24;
                } else {
                    pixel = range * 8;
                }
            } else if (range > 3 && range <= 12) {
                if (range == 4) {
                    pixel = 25;
                } else if (range == 12) {
                    pixel = 49;
                } else {
                    pixel = 25 + ((range - 3) * 3);
                }
            } else if (range > 12 && range <= 21) {
                if (range == 13) {
                    pixel = 50;
                } else if (range == 21) {
                    pixel = 74;
                } else {
                    pixel = 50 + ((range - 12) * 3);
                }
            } else if (range > 21 && range <= 30) {
                if (range == 22) {
                    pixel = 75;
                } else if (range == 30) {
                    pixel = 99;
                } else {
                    pixel = 75 + ((range - 21) * 3);
                }
            }
        } else if ("Water".equals(data)) {
            if (range <= 9) {
                if (range == 0) {
                    pixel = 0;
                } else if (range == 9) {
                    pixel = 32;
                } else {
                    pixel = range * 3;
                }
            } else if (range > 9 && range <= 23) {
                if (range == 10) {
                    pixel = 33;
                } else if (range == 23) {
                    pixel = 65;
                } else {
                    pixel = 33 + ((range - 9) * 2);
                }
            } else if (range > 23 && range <= 30) {
                if (range == 24) {
                    pixel = 66;
                } else if (range == 30) {
                    pixel = 98;
                } else {
                    pixel = 66 + ((range - 23) * 4);
                }
            }
        } else if ("Muscle".equals(data)) {
            if (range <= 6) {
                if (range == 0) {
                    pixel = 0;
                } else if (range == 6) {
                    pixel = 32;
                } else {
                    pixel = range * 3;
                }
            } else if (range > 6 && range <= 20) {
                if (range == 7) {
                    pixel = 33;
                } else if (range == 20) {
                    pixel = 65;
                } else {
                    pixel = 33 + ((range - 6) * 2);
                }
            } else if (range > 20 && range <= 30) {
                if (range == 21) {
                    pixel = 66;
                } else if (range == 30) {
                    pixel = 98;
                } else {
                    pixel = 66 + ((range - 20) * 4);
                }
            }
        }
        return pixel;
    }

    public int getRangeForStatusSeekbar(double value, String data) {
        // Stays -1 when data is not one of the four known names. getPercentageForStatus then
        // passes that -1 straight through.
        int range = -1;
        GewichtCalculations gewichtCalculations = GewichtCalculations.getInstance();
        boolean isValid = false;
        double[][] bmiRange = null;
        if ("Bodyfat".equals(data)) {
            bmiRange = gewichtCalculations.getBodyfatRange();
            range = 0;
            isValid = true;
        } else if ("BMI".equals(data)) {
            bmiRange = gewichtCalculations.getBmiRange();
            range = 0;
            isValid = true;
        } else if ("Water".equals(data)) {
            isValid = true;
            bmiRange = gewichtCalculations.getWaterRange();
            range = 0;
        } else if ("Muscle".equals(data)) {
            isValid = true;
            bmiRange = gewichtCalculations.getMuscleRange();
            range = 0;
        }
        if (isValid) {
            int index = 0;
            // Walks the thresholds in the first row in order and stops at the first band that
            // holds the value, so the thresholds must be ascending. A zero or negative value never
            // matches the first band and the result stays 0.
            while (index < bmiRange[0].length) {
                if (index == 0) {
                    if (value > 0 && value < bmiRange[0][index]) {
                        range = index;
                        break;
                    }
                } else {
                    if (value >= bmiRange[0][index - 1] && value < bmiRange[0][index]) {
                        range = index;
                        break;
                    } else if (index == bmiRange[0].length - 1 && value > bmiRange[0][bmiRange[0].length - 1]) {
                        range = 30;
                    }
                }
                index++;
            }
        }
        return range;
    }

    /**
     * Works out the date span for the current graph mode and tab, then starts a background fetch
     * for graphText. When the mode has no tabs, it falls back to a span around today.
     */
    public void fillData(String graphText) {
        String startDate = "";
        String endDate = "";

        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                try {
                    // currentTab indexes the list of the active mode, so it must be within that
                    // list's size.
                    startDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForDay.get(currentTab).getStartDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                    endDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForDay.get(currentTab).getEndDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                } catch (ParseException e) {
                    log.error("fillData() Weight Day error " + e.getMessage());
                    endDate = "";
                }
            } else {
                startDate = Constants.getDateFormatting(Calendar.getInstance().getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                endDate = startDate;
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > 0) {
                try {
                    startDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getStartDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                    endDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getEndDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                } catch (ParseException e) {
                    startDate = "";
                    endDate = "";
                    log.error("fillData() Weight Week error " + e.getMessage());
                }
            } else {
                Calendar ca = Calendar.getInstance();
                endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());
                // Calendar is lenient by default, so a day below 1 rolls back into the previous
                // month. For example, the 3rd minus 7 becomes the 27th or 28th of the month
                // before, depending on its length.
                ca.set(Calendar.DAY_OF_MONTH, ca.get(Calendar.DAY_OF_MONTH) - 7);
                startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());
            }
        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {
                try {
                    startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    log.error("fillData() Weight Month error " + e.getMessage());
                    startDate = "";
                    endDate = "";
                }
            } else {
                Calendar ca = Calendar.getInstance();
                ca.set(Calendar.DATE, ca.getActualMaximum(Calendar.DATE));
                endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());

                ca.set(Calendar.DATE, ca.getActualMinimum(Calendar.DATE));
                int diff = ca.getActualMaximum(Calendar.DATE);

                ca.set(Calendar.DATE, ca.get(Calendar.DATE) + 1 - diff);
                startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());
            }
        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {
                try {
                    startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    log.error("fillData() Weight Year error" + e.getMessage());
                    startDate = "";
                    endDate = "";
                }
            } else {
                Calendar ca = Calendar.getInstance();
                // Moves to the last month and its last day for the end date, then to the first
                // month and first day for the start date. This covers the whole current year.
                ca.set(Calendar.MONTH, ca.getActualMaximum(Calendar.MONTH));
                ca.set(Calendar.DATE, ca.getActualMaximum(Calendar.DATE));
                endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());

                ca.set(Calendar.MONTH, ca.getActualMinimum(Calendar.MONTH));
                ca.set(Calendar.DATE, ca.getActualMinimum(Calendar.DATE));
                startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());
            }
        }

        // No fetch is started unless both dates were resolved, so parse errors and unmatched mode
        // names start nothing.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass gdc = new GraphDataClass();
            gdc.setType(currentGraphModeText);
            gdc.setCurrentGraphMode(currentGraphMode);
            gdc.setStartDate(startDate);
            gdc.setEndDate(endDate);

            // Only these four graph names set a type. Any other name is still fetched, but without
            // a graph type.
            if (graphText.equals("Weight")) {
                gdc.setGraphType("Weight");
            } else if (graphText.equals("Bodyfat")) {
                gdc.setGraphType("Bodyfat");
            } else if (graphText.equals("Water")) {
                gdc.setGraphType("Water");
            } else if (graphText.equals("Muscle")) {
                gdc.setGraphType("Muscle");
            }
            new FetchGraphDataTask().execute(gdc);
        }
    }

}
