package com.cydezo.healthcoach.overview;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.cydezo.util.GraphDateClass;

import de.elmetix.healthcoach.R;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);
    private static final String TAG;
    private View weightFragment;
    private TextView tvMeasurementTimestamp;
    private TextView tvCurrentWeightValue;
    private TextView tvCurrentBMIValue;
    private TextView tvCurrentBodyfatValue;
    private TextView tvCurrentWaterValue;
    private TextView tvCurrentMuscleValue;
    private TextView tvWeightDataListWeightUnitForStickyHeader;
    private TextView tvWeightDataListDateForStickyHeader;
    private TextView tvWeightDataListBMIForStickyHeader;
    private ImageView imgWeightPrevious;
    private ImageView imgWeightNext;
    private LinearLayout layoutWeightPrevious;
    private LinearLayout layoutWeightNext;
    private RelativeLayout connectionStatusLayoutWeight;
    private TextView tvLastConnectedDeviceText;
    private TextView tvLastConnectedDeviceTimestamp;
    private ImageView imgConnectionIndicatorDevice;
    private LinearLayout mDataGridHeader;
    private DecimalFormat newDecimalFormat;

    private GewichtDataHelper mGewichtDataHelper;
    private double userBmiData = 0.0;
    private double userWaterData = 0.0;
    private double userMuscleData = 0.0;
    private double userBodyFatData = 0.0;

    private double userWeight = 0.0;

    private List<WeightItem> mWeightItems;
    private ArrayList<ScaleMeasurement> mWeightMeasurementList;
    private ImageView imgScrollToTop;
    private View mDatalistFooterview;

    private LinearLayout mLayoutWhite;
    private TextView mFooterButton;
    private ListView mScaleList;
    private ArrayList<GraphDateClass> graphDateClassesForDay, graphDateClassesForWeek, graphDateClassesForMonth, graphDateClassesForYear;
    private String currentGraphModeText;
    private int currentTab = 0;

    private int[] bmiBodyfatColors;
    private int[] waterMuscleColors;

    private int[] bmiBodyfatImages;
    private int[] waterMuscleImages;

    private ImageView ivCurrentBMIBackground;

    private ImageView ivCurrentWaterBackground;

    private ImageView ivCurrentMuscleBackground;

    private ImageView ivCurrentBodyfatBackground;

    private ImageView ivBMIPercentage, ivBodyfatPercentage, ivWaterPercentage, ivMusclePercentage;

    /**
     * One row of the weight list: the overview block, the sticky list header, or a measurement
     * row, told apart by viewType. Only LIST rows are expected to carry a measurement.
     */
    private class WeightItem implements Comparable<WeightItem> {
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        public static final int NUMBER_OF_VIEWS = 3;
        /**
         * Row count with no measurements loaded (overview plus header), so a list larger than this
         * holds at least one measurement.
         */
        public static final int DEFAULT_SIZE = 2;

        public ScaleMeasurement measurement;
        public int viewType;


        public WeightItem(ScaleMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(@NonNull WeightItem another) {
            int result;

            if (another.viewType == LIST) {
                // Orders list rows newest first: the sign is the other item's seconds minus this
                // item's, so a later timestamp sorts ahead. Dividing by 1000 first keeps the
                // millisecond gap from overflowing the int cast for gaps under about 68 years.
                result = (int) ((another.measurement.getMeasurementTimeStamp() / 1000) - (this.measurement.getMeasurementTimeStamp() / 1000));
            } else {
                // Any non-list row (overview or header) compares as greater, so this item sorts
                // after it; the fixed rows must sit at the front of the list before sorting.
                result = 1;
            }
            return result;

        }

    }

    /**
     * Builds the list footer that loads older measurements on click. mScaleList is only the
     * inflate parent for layout params; the footer is not attached here.
     */
    private void initializeDataListingVariables() {

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mDatalistFooterview = layoutInflater.inflate(R.layout.footer_layout, mScaleList, false);
        mFooterButton = mDatalistFooterview.findViewById(R.id.tvFooterView);
        mLayoutWhite=mDatalistFooterview.findViewById(R.id.layoutWhite);

        mDatalistFooterview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the next, older page only when the list holds measurement rows; with only
                // the two fixed rows there is no last timestamp to page from.
                if (mWeightItems.size() > WeightItem.DEFAULT_SIZE) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    GraphDateClass graphDate = new GraphDateClass();
                    Calendar calendar = Calendar.getInstance();
                    try {
                        // The last row is the oldest loaded measurement, since rows are ordered
                        // newest first.
                        Date date = simpleDateFormat.parse(mWeightItems.get(mWeightItems.size() - 1).measurement.getMeasurementTime());
                        calendar.setTime(date);
                        int second = calendar.get(Calendar.SECOND);
                        // Steps the end one second before the oldest loaded row so the next query
                        // does not fetch that row again. Calendar is lenient, so 10:00:00 rolls
                        // back to 09:59:59.
                        calendar.set(Calendar.SECOND, --second);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // If parsing failed, calendar still holds the current time, so the query ends
                    // now rather than at the oldest row.
                    graphDate.setEndDate(simpleDateFormat.format(calendar.getTime()));


                    // The mode text decides which period list supplies the start; currentTab must
                    // be a valid index into that list. Month is matched as "MONTH" in upper case
                    // while the others are capitalised, so the stored text must match exactly.
                    if (currentGraphModeText.equals("Day")) {
                        graphDate.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());

                    } else if (currentGraphModeText.equals("Week")) {
                        graphDate.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                    } else if (currentGraphModeText.equals("MONTH")) {
                        graphDate.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                    } else if (currentGraphModeText.equals("Year")) {
                        graphDate.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
                    }

                    // Runs the query only when both bounds are set; an unmatched mode leaves the
                    // start unset and the click does nothing.
                    if (graphDate.getStartDate() != null && graphDate.getEndDate() != null && !graphDate.getStartDate().equals("") && !graphDate.getEndDate().equals(""))
                        new FetchWeightMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDate);

                }
            }
        });
    }


    /**
     * Looks up the connection status views and the sticky header. mDataGridHeader must be found
     * before initializeStickyDataListVariable runs, because that method reads its children.
     */
    private void initializeConnectionStatusVariables() {

        connectionStatusLayoutWeight = weightFragment.findViewById(R.id.connectionStatusLayoutWeight);
        tvLastConnectedDeviceText = weightFragment.findViewById(R.id.tvLastConnectedDeviceText);
        tvLastConnectedDeviceTimestamp = weightFragment.findViewById(R.id.tvLastConnectedDeviceTimeStamp);
        imgConnectionIndicatorDevice = weightFragment.findViewById(R.id.imgConnectionIndicatorDevice);
        mDataGridHeader = weightFragment.findViewById(R.id.dataGridHeader);
        imgScrollToTop = weightFragment.findViewById(R.id.img_scroll_to_top);
        initializeStickyDataListVariable();
        mDataGridHeader.setVisibility(View.GONE);
        imgScrollToTop.setVisibility(View.GONE);
        imgScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps back to the first row, which is the overview item.
                mScaleList.setSelection(0);
            }
        });
    }

    private void initializeStickyDataListVariable() {
        tvWeightDataListDateForStickyHeader = mDataGridHeader.findViewById(R.id.tvWeightDataListDate);
        tvWeightDataListWeightUnitForStickyHeader = mDataGridHeader.findViewById(R.id.tvWeightDataListWeightUnit);
        tvWeightDataListBMIForStickyHeader = mDataGridHeader.findViewById(R.id.tvWeightDataListBMI);
        updateViewForStickyHeader();
    }

    /**
     * Re-formats a date string from one pattern to another in the default locale. Returns an empty
     * string for null, empty or unparsable input.
     */
    private String getFormattedDate(String fromPattern, String toPattern, String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(fromPattern, Locale.getDefault());
        String resultDate = "";
        if (date != null && !date.equals("") && date.length() > 0) {
            try {
                Date convertedDate = dateFormat.parse(date);
                dateFormat = new SimpleDateFormat(toPattern, Locale.getDefault());
                resultDate = dateFormat.format(convertedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return resultDate;
    }

    /**
     * Shows only day and month. toPattern is not used: the pattern is cut from
     * Constants.DATE_FORMAT. For "yyyy-MM-dd" it takes from index 5, giving "MM-dd"; any other
     * format takes its first five characters, e.g. "dd.MM.yyyy" becomes "dd.MM". This assumes day
     * and month come first in non-ISO formats.
     */
    private String getFormattedDateForDay(String fromPattern, String toPattern, String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(fromPattern, Locale.getDefault());
        String resultDate = "";
        if (date != null && !date.equals("") && date.length() > 0) {
            try {
                Date convertedDate = dateFormat.parse(date);
                String format;
                // keep only the day and month part of the configured date format
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                    format = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                else
                    format = Constants.DATE_FORMAT.substring(0, 5);


                dateFormat = new SimpleDateFormat(format, Locale.getDefault());
                resultDate = dateFormat.format(convertedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return resultDate;
    }

    /**
     * Same conversion as getFormattedDate; returns an empty string for null, empty or unparsable
     * input.
     */
    private String getFormattedDateForYear(String fromPattern, String toPattern, String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(fromPattern, Locale.getDefault());
        String resultDate = "";
        if (date != null && !date.equals("") && date.length() > 0) {
            try {
                Date convertedDate = dateFormat.parse(date);
                dateFormat = new SimpleDateFormat(toPattern, Locale.getDefault());
                resultDate = dateFormat.format(convertedDate);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return resultDate;
    }

    /**
     * Gives the end of the day of the newest stored measurement, e.g. "2020-03-04 08:15:00"
     * becomes "2020-03-04 23:59:59", so a query up to it covers that whole day. Returns an empty
     * string when there is no helper, no timestamp, or a parse error.
     */
    private String getLastScaleMeasurementTimestamp() {
        String endDate = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar calendar;
        try {
            if (mGewichtDataHelper != null) {
                String startDate = mGewichtDataHelper.getLastScaleMeasurementTimestamp();
                if (startDate != null && startDate != "") {
                    calendar = Calendar.getInstance();
                    Date date = simpleDateFormat.parse(startDate);
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    endDate = simpleDateFormat.format(calendar.getTime());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            log.error(TAG,e.getMessage());
        }
        return endDate;
    }

    /**
     * Fills the overview with the measurement at the given index, or shows dashes when the list is
     * empty or the index is out of range. Values of zero or less count as not measured and show
     * "-" with the marker hidden.
     */
    private void setInitialData(int fillWeightValuesAtTab) {
        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
            if (fillWeightValuesAtTab >= 0 && fillWeightValuesAtTab < mWeightMeasurementList.size()) {
                final ScaleMeasurement lastWeight = mWeightMeasurementList.get(fillWeightValuesAtTab);
                if (lastWeight != null) {
                    userBmiData = lastWeight.getBMI();
                    userBodyFatData = lastWeight.getBodyFatPct();
                    userMuscleData = lastWeight.getMusclePct();
                    userWaterData = lastWeight.getWaterPct();

                    // Any METRIC_FORMAT other than "Metric" or "Imperial" keeps the previously
                    // shown weight.
                    if (Constants.METRIC_FORMAT.equals("Metric"))
                        userWeight = lastWeight.getWeightKg();
                    else if (Constants.METRIC_FORMAT.equals("Imperial"))
                        userWeight = lastWeight.getWeightPound();

                    if (tvCurrentWeightValue != null)
                        tvCurrentWeightValue.setText(GewichtCalculations.getCulturedNo(getActivity(), userWeight));
                    if (userBmiData <= 0.0) {
                        String formatDecimal = "-";
                        ivBMIPercentage.setVisibility(View.INVISIBLE);
                        tvCurrentBMIValue.setTextColor(Color.BLACK);
                        if (tvCurrentBMIValue != null)
                            tvCurrentBMIValue.setText(formatDecimal);
                    } else {
                        String formatDecimal = newDecimalFormat.format(userBmiData);
                        tvCurrentBMIValue.setTextColor(getResources().getColor(getColorForStatus(userBmiData, "BMI")));
                        if (tvCurrentBMIValue != null)
                            tvCurrentBMIValue.setText(formatDecimal);

                        float percentX = (float) getPercentageForStatus(userBmiData, "BMI");
                        // Places the marker along the scale image: width / 99 * percentage. For a
                        // 396 px image and 50 %, that is 4 * 50 = 200 px. The position is capped
                        // at the image width so the marker stays on the bar. A width of 0 before
                        // layout puts the marker at 0.
                        float value = (float) ivCurrentBMIBackground.getWidth() / 99 * percentX;
                        if (value > ivCurrentBMIBackground.getWidth())
                            value = ivCurrentBMIBackground.getWidth();
                        ivBMIPercentage.setVisibility(View.VISIBLE);
                        ivBMIPercentage.setImageResource(getImageForStatus(userBmiData, "BMI"));
                        ivBMIPercentage.setX(value);
                    }

                    if (userWaterData <= 0.0) {
                        String formatDecimal = "-";
                        ivWaterPercentage.setVisibility(View.INVISIBLE);
                        tvCurrentWaterValue.setTextColor(Color.BLACK);
                        if (tvCurrentWaterValue != null)
                            tvCurrentWaterValue.setText(formatDecimal);
                    } else {
                        String formatDecimal = newDecimalFormat.format(userWaterData);
                        formatDecimal = formatDecimal + "%";
                        tvCurrentWaterValue.setTextColor(getResources().getColor(getColorForStatus(userWaterData, "Water")));
                        if (tvCurrentWaterValue != null)
                            tvCurrentWaterValue.setText(formatDecimal);
                        float percentX = (float) getPercentageForStatus(userWaterData, "Water");
                        // Water and muscle scale by width / 98; at 98 % the marker reaches the
                        // right edge.
                        float value = (float) ivCurrentWaterBackground.getWidth() / 98 * percentX;
                        if (value > ivCurrentWaterBackground.getWidth())
                            value = ivCurrentWaterBackground.getWidth();
                        ivWaterPercentage.setVisibility(View.VISIBLE);
                        ivWaterPercentage.setImageResource(getImageForStatus(userWaterData, "Water"));
                        ivWaterPercentage.setX(value);
                    }

                    if (userBodyFatData <= 0.0) {
                        String formatDecimal = "-";
                        ivBodyfatPercentage.setVisibility(View.INVISIBLE);
                        tvCurrentBodyfatValue.setTextColor(Color.BLACK);
                        if (tvCurrentBodyfatValue != null)
                            tvCurrentBodyfatValue.setText(formatDecimal);
                    } else {
                        String formatDecimal = newDecimalFormat.format(userBodyFatData);
                        formatDecimal = formatDecimal + "%";
                        tvCurrentBodyfatValue.setTextColor(getResources().getColor(getColorForStatus(userBodyFatData, "Bodyfat")));
                        if (tvCurrentBodyfatValue != null)
                            tvCurrentBodyfatValue.setText(formatDecimal);
                        float percentX = (float) getPercentageForStatus(userBodyFatData, "Bodyfat");
                        // The offset uses the water background's width while the cap uses the body
                        // fat background's width, so both images need the same width for the
                        // marker to land correctly.
                        float value = (float) ivCurrentWaterBackground.getWidth() / 98 * percentX;
                        if (value > ivCurrentBodyfatBackground.getWidth())
                            value = ivCurrentBodyfatBackground.getWidth();
                        ivBodyfatPercentage.setVisibility(View.VISIBLE);
                        ivBodyfatPercentage.setImageResource(getImageForStatus(userBodyFatData, "Bodyfat"));
                        ivBodyfatPercentage.setX(value);
                    }

                    if (userMuscleData <= 0.0) {
                        String formatDecimal = "-";
                        ivMusclePercentage.setVisibility(View.INVISIBLE);
                        tvCurrentMuscleValue.setTextColor(Color.BLACK);
                        if (tvCurrentMuscleValue != null)
                            tvCurrentMuscleValue.setText(formatDecimal);
                    } else {
                        String formatDecimal = newDecimalFormat.format(userMuscleData);
                        formatDecimal = formatDecimal + "%";
                        tvCurrentMuscleValue.setTextColor(getResources().getColor(getColorForStatus(userMuscleData, "Muscle")));
                        if (tvCurrentMuscleValue != null)
                            tvCurrentMuscleValue.setText(formatDecimal);
                        float percentX = (float) getPercentageForStatus(userMuscleData, "Muscle");
                        float value = (float) ivCurrentMuscleBackground.getWidth() / 98 * percentX;
                        if (value > ivCurrentMuscleBackground.getWidth())
                            value = ivCurrentMuscleBackground.getWidth();

                        ivMusclePercentage.setVisibility(View.VISIBLE);
                        ivMusclePercentage.setImageResource(getImageForStatus(userMuscleData, "Muscle"));
                        ivMusclePercentage.setX(value);
                    }

                    setMeasurementDateTime(lastWeight);
                } else {
                    hideTextViewForNoData();
                }

            } else
                hideTextViewForNoData();
        } else
            hideTextViewForNoData();

    }

    /**
     * Resets the overview to empty and disables both navigation arrows, because there is no
     * measurement to step from.
     */
    private void hideTextViewForNoData() {
        tvMeasurementTimestamp.setText("");
        tvCurrentWeightValue.setText("-");
        tvCurrentBMIValue.setText("-");
        tvCurrentBMIValue.setTextColor(Color.BLACK);
        tvCurrentBodyfatValue.setText("-");
        tvCurrentBodyfatValue.setTextColor(Color.BLACK);
        tvCurrentWaterValue.setText("-");
        tvCurrentWaterValue.setTextColor(Color.BLACK);
        tvCurrentMuscleValue.setText("-");
        tvCurrentMuscleValue.setTextColor(Color.BLACK);
        ivBMIPercentage.setVisibility(View.INVISIBLE);
        ivWaterPercentage.setVisibility(View.INVISIBLE);
        ivBodyfatPercentage.setVisibility(View.INVISIBLE);
        ivMusclePercentage.setVisibility(View.INVISIBLE);
        disablePreviousButton();
        disableNextButton();
    }


    private void disablePreviousButton() {
        layoutWeightPrevious.setEnabled(false);
        imgWeightPrevious.setImageResource(R.drawable.white_arrow_pre_disable);
    }

    private void enablePreviousButton() {
        layoutWeightPrevious.setEnabled(true);
        imgWeightPrevious.setImageResource(R.drawable.white_arrow_pre);
    }

    private void disableNextButton() {
        layoutWeightNext.setEnabled(false);
        imgWeightNext.setImageResource(R.drawable.white_arrow_disable);
    }

    private void enableNextButton() {
        layoutWeightNext.setEnabled(true);
        imgWeightNext.setImageResource(R.drawable.white_arrow);
    }

    /**
     * Shows the date in Constants.DATE_FORMAT and the time in 24 or 12 hour style.
     * getMeasurementTime must hold a full "yyyy-MM-dd HH:mm:ss" timestamp, not just a time. Any
     * parse failure clears the label.
     */
    private void setMeasurementDateTime(ScaleMeasurement measurementData) {
        String date = measurementData.getMeasurementDate();
        String time = measurementData.getMeasurementTime();
        if (!date.equals("") || !time.equals("")) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                Date fixedDate = dateFormat.parse(date);
                String mDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(fixedDate);
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date fixedTime = dateFormat.parse(time);
                // If TIME_FORMAT starts with neither "24" nor "12", the full-timestamp pattern
                // stays in use and the whole timestamp is shown as the time.
                if (Constants.TIME_FORMAT.startsWith("24"))
                    dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                else if (Constants.TIME_FORMAT.startsWith("12"))
                    dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                String mTime = dateFormat.format(fixedTime);

                if (tvMeasurementTimestamp != null) {
                    tvMeasurementTimestamp.setText(mDate + " " + mTime);
                }
            } catch (Exception e) {
                Log.e(TAG, "setDateAndTime()", e);
                if (tvMeasurementTimestamp != null) {
                    tvMeasurementTimestamp.setText("");
                }
            }
        }
    }


    /**
     * Fills the color and indicator lookup tables by status level, lowest first. The BMI and body
     * fat tables need four slots; the water and muscle tables need three. The arrays must be
     * allocated before this call.
     */
    private void initializeStatusColors() {
        bmiBodyfatColors[0] = R.color.overview_status_low_value_1;
        bmiBodyfatColors[1] = R.color.overview_status_medium_value_1;
        bmiBodyfatColors[2] = R.color.overview_status_high_value_1;
        bmiBodyfatColors[3] = R.color.overview_status_veryhigh_value_1;

        // pictures
        bmiBodyfatImages[0] = R.drawable.lowvalueindicator;
        bmiBodyfatImages[1] = R.drawable.indicator_normal;
        bmiBodyfatImages[2] = R.drawable.highvalueindicator;
        bmiBodyfatImages[3] = R.drawable.indicator_high;

        waterMuscleColors[0] = R.color.overview_status_low_value_2;
        waterMuscleColors[1] = R.color.overview_status_medium_value_2;
        waterMuscleColors[2] = R.color.overview_status_high_value_2;

        // pictures
        waterMuscleImages[0] = R.drawable.lowvalueindicator;
        waterMuscleImages[1] = R.drawable.normalvalueindicator;
        waterMuscleImages[2] = R.drawable.indicator_normal;

    }
}
