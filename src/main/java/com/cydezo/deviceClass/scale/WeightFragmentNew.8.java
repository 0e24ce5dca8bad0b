package com.cydezo.deviceClass.scale;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.google.gson.Gson;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.extendedControls.GraphView;
import com.cydezo.common.utility.extendedControls.SHCProgressIndicatorView;
import com.cydezo.common.utility.graphHelper.GraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;

import de.elmetix.healthcoach.R;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener
{
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

    private static final String TAG;

    //region Variable
    //region View
    private LinearLayout mOverviewLayout;
    private CardView mGraphLayout;
    //endregion

    //region Weight Overview
    private Spinner spinnerWeightGraphType;
    private SHCProgressIndicatorView shcWeightProgressIndicatorView;
    private TextView tvCurrentWeightValue, tvCurrentBMIValue, tvCurrentBodyfatValue, tvCurrentWaterValue,tvCurrentMuscleValue;
    private ArrayList<ScaleMeasurement> mWeightMeasurementList;
    private GewichtDataHelper mGewichtDataHelper;
    private float achieved;
    private String strLastTimestamp;
    private Runnable runnable;
    private int overViewCurrentMeasurementId;
    private int requestFrom;
    private WeightListAdapter mAdapter;
    private List<WeightItem> mWeightItems;
    private int noOfMeasurements;
    private Typeface robotoCondensedRegular;
    private int currentPosition;
    //endregion

    //region Weight Graph
    boolean isTargetLineDisplay, isDayMode;
    int xGapCalculate;
    private ArrayList<GraphDateClass> graphDateClassesForWeek, graphDateClassesForMonth, graphDateClassesForYear;
    int targetValue;
    private int currentTab;
    private String currentSelectedGraph;
    private String currentGraphModeText;
    int stepSkipFromX;
    private String currentGraph;
    private int currentGraphMode;
    private Utilities utilities;
    int graphMaxRange, graphMinRange, graphYGap;
    ArrayList<GraphDataKT> graphDataArr;
    GraphView weightGraphView;
    //endregion

    //region Inner Class
    private class MeasurementParam
    {
        private int id;
        private String measurementTime;
        private int limit;

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {

            this.id = id;
        }

        public String getMeasurementTime()
        {
            return measurementTime;
        }

        public void setMeasurementTime(String measurementTime)
        {
            this.measurementTime = measurementTime;
        }

        public int getLimit()
        {
            return limit;
        }

        public void setLimit(int limit)
        {
            this.limit = limit;
        }
    }

    private class WeightItem implements Comparable<WeightItem>
    {
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;

        public static final int NUMBER_OF_VIEWS = 3;
        public static final int DEFAULT_SIZE = 2;

        public ScaleMeasurement measurement;
        public int viewType;

        public WeightItem(ScaleMeasurement measurement, int type)
        {
            this.measurement = measurement;
            viewType = type;
        }

        @Override
        public int compareTo(WeightItem o)
        {
            // Only the other item's type is checked: against a LIST item the result is its
            // timestamp in seconds minus this one's, so later measurements sort first (newest at
            // top). Against an OVERVIEW or LIST_HEADER item it always returns 1, so those stay
            // ahead of list rows.
            if (o.viewType == LIST)
                return (int) ((long)o.measurement.getMeasurementTimeStamp()/1000 - (long)measurement.getMeasurementTimeStamp()/1000);
            else
                return 1; // o is header or overview and sorts earlier
        }
    }
    //endregion

    private void setWeightOverviewAfterUpdate() {
        Calendar cal = Calendar.getInstance();

        // The start of the range is taken from the last element of mWeightMeasurementList, so an
        // empty list throws here before the try block and before any task runs.
        String measurementTime = mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime();
        // currentPosition must be a valid index into mWeightMeasurementList, otherwise this throws
        // outside the try block.
        overViewCurrentMeasurementId = mWeightMeasurementList.get(currentPosition).getScaleMeasurementID();
        GraphDateClass graphDateClass = new GraphDateClass();

        try {
            Date date;
            cal.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(measurementTime));
            graphDateClass.setStartDate(Constants.getDateFormatting(cal.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));

            cal.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(strLastTimestamp));
            // The end is stretched to the end of the day of the latest timestamp, so measurements
            // later on that day fall inside the range.
            date = GraphDatalistHelper.getMaximumOfDay(cal.getTime());
            cal.setTime(date);
            graphDateClass.setEndDate(Constants.getDateFormatting(cal.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));

            new FetchWeightMeasurementTaskBetweenDates().execute(graphDateClass);
        } catch (Exception e) {
            log.error("setWeightOverviewAfterUpdate error" + e.getMessage());
        }
    }

    private void setXLabelsAfterChange(ArrayList<GraphData> graphDataArr, String currentGraphMode) {
        for (int i = graphDataArr.size() - 1; i >= 0; i--) {
            GraphData graphData = graphDataArr.get(i);
            try {
                // The string argument shadows the int field of the same name;
                // "this.currentGraphMode" below refers to the field. String matching is exact and
                // case-sensitive, so "MONTH" and "Month" are not the same mode.
                if (currentGraphMode.equals("Day") || currentGraphMode.equals("Week") || currentGraphMode.equals("MONTH")) {
                    if (this.currentGraphMode == 2)  //month
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfmyDash().parse(graphData.getMonth() + "-" + graphData.getYear());
                    else if (this.currentGraphMode == 3) {
                        List<Date> arrDate = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                        Date d = arrDate.get(0);
                    } else
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphData.getDate());
                } else if (currentGraphMode.equals("Year")) {
                    if (this.currentGraphMode == 2 || this.currentGraphMode == -1)
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfmyDash().parse(graphData.getMonth() + "-" + graphData.getYear());
                    else if (this.currentGraphMode == 3) {
                        List<Date> arrDate = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                        Date d = arrDate.get(0);
                    } else
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphData.getDate());
                }
            } catch (Exception e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }

        }

        // Step lengths in milliseconds: 2678400000 is 31 days, 604800000 is 7 days, 32140800000 is
        // 372 days (12 x 31) and 86400000 is one day. Modes 2, 1 and 3 take the month, week and
        // year steps; any other mode falls back to one day.
        long skipBy = 0;
        if (this.currentGraphMode == 2)
            skipBy = 2678400000L;
        else if (this.currentGraphMode == 1)
            skipBy = 604800000L;
        else if (this.currentGraphMode == 3)
            skipBy = 32140800000L;
        else
            skipBy = 86400000L;

        // generate the x-axis date labels for the selected period
        if (currentGraph.equals("Week")) {
            List<Date> dateList = new ArrayList<>();
            try {
                Date start = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                Date end = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getEndDate());

                dateList.addAll(GraphUtilities.generateDateLables(start, end, 604800000L, skipBy));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }
        } else if (currentGraph.equals("MONTH")) {
            Calendar cal = Calendar.getInstance();

            List<Date> dateList = new ArrayList<>();
            try {
                // currentTab must be a valid index into graphDateClassesForMonth. The same rule
                // applies to the week and year lists in their branches.
                Date start = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                Date end = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getEndDate());

                cal.setTime(start);
                // noOfDays is the length of the start date's month, for example 31 for a January
                // start.
                int noOfDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                cal.setTime(end);
                // This moves the end date back by that month length plus one day. Example: end 31
                // Jan with noOfDays 31 gives day 1, so 1 Jan. Calendar is lenient, so a result
                // below day 1 rolls into the previous month.
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - noOfDays + 1);

                dateList.addAll(GraphUtilities.generateDateLables(cal.getTime(), end, 2678400000L, skipBy));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }

        } else if (currentGraph.equals("Year")) {
            List<Date> dateList = new ArrayList<>();
            Date start, end;
            Calendar cal = Calendar.getInstance();
            try {
                start = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getStartDate());
                cal.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                // The year range ends at the first day of the end month, so the last label marks
                // the start of that month.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                end = cal.getTime();
                dateList.addAll(GraphUtilities.generateDateLables(start, end, 2678400000L, skipBy));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }
        }
    }

    //region Weight Overview
    private void setNumbers() {
        try {
            // "-" (and "-%" for the percentage fields) is the placeholder for no data, and such
            // fields are skipped. Any other text is parsed and reformatted with the same
            // DecimalFormat.
            if (tvCurrentWeightValue != null && !tvCurrentWeightValue.getText().toString().equals("-"))
                tvCurrentWeightValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().parse(tvCurrentWeightValue.getText().toString())));
            if (tvCurrentBMIValue != null && !tvCurrentBMIValue.getText().toString().equals("-"))
                tvCurrentBMIValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().parse(tvCurrentBMIValue.getText().toString())));
            if (tvCurrentBodyfatValue != null && !tvCurrentBodyfatValue.getText().toString().equals("-%"))
                tvCurrentBodyfatValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().parse(tvCurrentBodyfatValue.getText().toString())));
            if (tvCurrentWaterValue != null && !tvCurrentWaterValue.getText().toString().equals("-%"))
                tvCurrentWaterValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().parse(tvCurrentWaterValue.getText().toString())));

            if (tvCurrentMuscleValue != null && !tvCurrentMuscleValue.getText().toString().equals("-%"))
                tvCurrentMuscleValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().parse(tvCurrentMuscleValue.getText().toString())));

            // The goal status is refreshed only when a real weight value is shown.
            if(tvCurrentWeightValue != null && !tvCurrentWeightValue.getText().toString().equals("-"))
                updateGoalStatus();

        } catch (Exception e) {
            log.error("setNumbers error" + e.getMessage());
        }
    }

    private void initOverviewLayout()
    {
        if (mOverviewLayout != null)
        {
            initializeOverviewVariables();
            updateViewForOverview();

            // This is read on the calling thread, before the asynchronous fetch starts.
            noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();
            strLastTimestamp = getLastScaleMeasurementTimestamp();
            // A null or empty timestamp means no measurement exists, so the no-data views are
            // shown and no fetch is started.
            if (strLastTimestamp == null || strLastTimestamp.isEmpty())
            {
                hideTextViewForNoData();
            }
            else
            {
                // requestFrom is set before the task starts, because the task's result is marked
                // as an overview request.
                requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();

                MeasurementParam measurementParam = new MeasurementParam();
                // The first page is requested with id -1, anchored at the latest timestamp, and
                // limited to 10 rows.
                measurementParam.setId(-1);
                measurementParam.setMeasurementTime(strLastTimestamp);
                measurementParam.setLimit(10);

                new FetchWeightMeasurementTask().execute(measurementParam);
            }
        }
    }
    //endregion

    //region Weight Graph View Data Update
    private void initFilterGraphDataListLayout() {
        initializeGraphVariables();
        updateViewForGraph();
        runnable = new Runnable() {
            @Override
            public void run() {
                // The runnable may run after the fragment has been detached. isAdded() stops it
                // from touching the indicator then.
                if (isAdded())
                    shcWeightProgressIndicatorView.setProgress(achieved, true);
            }
        };

    }

    private void clearWeightItems()
    {
        // Lists of DEFAULT_SIZE or fewer items, and a null list, are left unchanged.
        if (mWeightItems != null && mWeightItems.size() > WeightItem.DEFAULT_SIZE)
        {
            // Always removes at index DEFAULT_SIZE, so the list shrinks from the front of the
            // tail; the loop runs size - DEFAULT_SIZE times and leaves only the first two entries.
            // Example: size 7 gives 5 removals of index 2, leaving size 2.
            for (int i = mWeightItems.size(); i > WeightItem.DEFAULT_SIZE; i--)
                mWeightItems.remove(WeightItem.DEFAULT_SIZE);
        }
    }

    private void addWeightItems(List<ScaleMeasurement> bodymeasurements)
    {
        for (ScaleMeasurement measurement : bodymeasurements)
            mWeightItems.add(new WeightItem(measurement, WeightItem.LIST));

        // Every call redraws the whole adapter, including on an empty list.
        mAdapter.notifyDataSetChanged();
    }

    private void setSpinnerGraphType() {
        try {
            if (spinnerWeightGraphType != null) {
                // Weight, Bodyfat and Water all map to spinner position 0. Any other value maps to
                // position 1. A null currentSelectedGraph throws, and the error is only logged.
                if (currentSelectedGraph.equals("Weight")) {
                    spinnerWeightGraphType.setSelection(0);
                } else if (currentSelectedGraph.equals("Bodyfat")) {
                    spinnerWeightGraphType.setSelection(0);
                } else if (currentSelectedGraph.equals("Water")) {
                    spinnerWeightGraphType.setSelection(0);
                } else
                    spinnerWeightGraphType.setSelection(1);
            }
        } catch (Exception e) {
            log.error("setSpinnerGraphType() error" + e.getMessage());
        }
    }

    private void setGraphViewProperty() {
        try {
            utilities.writeDetailLogs(log, getActivity(), TAG, " setGraphViewProperty : Prepare Graph data" + new Gson().toJson(graphDataArr), true);
            weightGraphView.setArrGraphData(graphDataArr);
            weightGraphView.setVerticalLineBetPoints(false);
            int[] graphFillColor = new int[]{com.dalnenor.bleapi.R.color.plotting_point_bg_fill};
            weightGraphView.setColorsData(graphFillColor);
            weightGraphView.setBarMinRange(String.valueOf(graphMinRange));
            // graphYGap is passed as both the max-range gap and the bar gap, so the two always
            // match.
            weightGraphView.setBarMaxRange(String.valueOf(graphMaxRange), graphYGap);
            weightGraphView.setyAxisNumberFormat("integer");
            weightGraphView.setyLineRatioData(new double[]{20.0, 0.0, 20.0});
            weightGraphView.setHour12(true);
            weightGraphView.setPointType("circle");
            weightGraphView.setPointSize(5);
            weightGraphView.setBarStepSkipfromY(0);
            weightGraphView.setCurrentXAxisLoadFor(currentGraphModeText);
            weightGraphView.setPoint(true);
            weightGraphView.setGraphTitle(GraphView.GraphTitle.WEIGHT.toString());
            weightGraphView.setBarGap(graphYGap);
            // Resource lookups need an attached activity. When the fragment is detached, the label
            // size and colours are left unchanged.
            if (getActivity() != null && isAdded()) {
                weightGraphView.setLabelDataSize(getResources().getDimension(R.dimen.graph_axis_text));
                weightGraphView.setHorizontalLineColor(ContextCompat.getColor(getActivity(), com.dalnenor.bleapi.R.color.xy_axis_text_bg));
                weightGraphView.setLabelDataColor(ContextCompat.getColor(getActivity(), com.dalnenor.bleapi.R.color.xy_axis_text_bg));
            }
            weightGraphView.setLabelTypeface(robotoCondensedRegular);
            weightGraphView.setBarStepSkipfromX(stepSkipFromX);

            weightGraphView.setxGapCalculate(xGapCalculate);
            weightGraphView.setTargetValue(targetValue);
            weightGraphView.setTargetLineDisplay(isTargetLineDisplay);
            weightGraphView.setDayMode(isDayMode);
            // This takes the height at the time of the call. Before layout, the height is 0.
            weightGraphView.setGraphTotalHeight(mGraphLayout.getHeight());
        } catch (Exception e) {
            log.error(TAG + " setGraphViewProperty() : ", e);
        }
    }
    //endregion
}
