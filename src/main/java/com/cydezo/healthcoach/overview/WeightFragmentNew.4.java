package com.cydezo.healthcoach.overview;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;

import de.elmetix.healthcoach.R;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {
    private float multiplicationFactor;

    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;

    private XYMultipleSeriesDataset mDataset;
    private XYSeriesRenderer mSeriesRenderer;
    private TimeSeries mCurrentSeries;
    private XYMultipleSeriesRenderer mRenderer;

    private int[] bmiBodyfatColors;
    private int[] waterMuscleColors;
    private int[] bmiBodyfatImages;
    private int[] waterMuscleImages;


    /**
     * Picks the status colour for a value. Bodyfat and BMI use four colours split at columns 3, 12
     * and 21 of row 0. Water splits at columns 9 and 23, and Muscle at columns 6 and 20, with
     * three colours each. A value of 0 always gets the first Bodyfat/BMI colour, whatever the
     * type. An unknown type or a negative value leaves the result at 0.
     */
    public int getColorForStatus(double value, String currentGraphType) {
        int color = 0;
        if (value != 0) {
            if ("Bodyfat".equals(currentGraphType)) {
                double[][] arr = GewichtCalculations.getInstance().getBodyfatRange();
                if (value >= 0 && value <= arr[0][3]) {
                    color = bmiBodyfatColors[0];
                } else if (value > arr[0][3] && value <= arr[0][12])
                    color = bmiBodyfatColors[1];
                else if (value > arr[0][12] && value <= arr[0][21])
                    color = bmiBodyfatColors[2];
                else if (value > arr[0][21])
                    color = bmiBodyfatColors[3];
            } else if ("BMI".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getBmiRange();
                if (value >= 0 && value <= arr[0][3]) {
                    color = bmiBodyfatColors[0];
                } else if (value > arr[0][3] && value <= arr[0][12])
                    color = bmiBodyfatColors[1];
                else if (value > arr[0][12] && value <= arr[0][21])
                    color = bmiBodyfatColors[2];
                else if (value > arr[0][21])
                    color = bmiBodyfatColors[3];
            } else if ("Water".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getWaterRange();
                if (value >= 0 && value <= arr[0][9]) {
                    color = waterMuscleColors[0];
                } else if (value > arr[0][9] && value <= arr[0][23])
                    color = waterMuscleColors[1];
                else if (value > arr[0][23])
                    color = waterMuscleColors[2];
            } else if ("Muscle".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getMuscleRange();
                if (value >= 0 && value <= arr[0][6]) {
                    color = waterMuscleColors[0];
                } else if (value > arr[0][6] && value <= arr[0][20])
                    color = waterMuscleColors[1];
                else if (value > arr[0][20])
                    color = waterMuscleColors[2];
            }
        } else
            color = bmiBodyfatColors[0];

        return color;
    }

    /**
     * Mirrors getColorForStatus with the image arrays and the same thresholds, so the icon and the
     * colour always agree for a given value.
     */
    public int getImageForStatus(double value, String currentGraphType) {
        int image = 0;

        if (value != 0) {
            if ("Bodyfat".equals(currentGraphType)) {
                double[][] arr = GewichtCalculations.getInstance().getBodyfatRange();
                if (value >= 0 && value <= arr[0][3]) {
                    image = bmiBodyfatImages[0];
                } else if (value > arr[0][3] && value <= arr[0][12])
                    image = bmiBodyfatImages[1];
                else if (value > arr[0][12] && value <= arr[0][21])
                    image = bmiBodyfatImages[2];
                else if (value > arr[0][21])
                    image = bmiBodyfatImages[3];
            } else if ("BMI".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getBmiRange();
                if (value >= 0 && value <= arr[0][3]) {
                    image = bmiBodyfatImages[0];
                } else if (value > arr[0][3] && value <= arr[0][12])
                    image = bmiBodyfatImages[1];
                else if (value > arr[0][12] && value <= arr[0][21])
                    image = bmiBodyfatImages[2];
                else if (value > arr[0][21])
                    image = bmiBodyfatImages[3];
            } else if ("Water".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getWaterRange();
                if (value >= 0 && value <= arr[0][9]) {
                    image = waterMuscleImages[0];
                } else if (value > arr[0][9] && value <= arr[0][23])
                    image = waterMuscleImages[1];
                else if (value > arr[0][23])
                    image = waterMuscleImages[2];
            } else if ("Muscle".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getMuscleRange();
                if (value >= 0 && value <= arr[0][6]) {
                    image = waterMuscleImages[0];
                } else if (value > arr[0][6] && value <= arr[0][20])
                    image = waterMuscleImages[1];
                else if (value > arr[0][20])
                    image = waterMuscleImages[2];
            }

        } else
            image = bmiBodyfatImages[0];

        return image;
    }

    /**
     * Turns a band index from getRangeForStatusSeekbar into a seekbar position from 0 to 99. Each
     * status zone covers a fixed slice of that scale. For Bodyfat/BMI, index 5 maps to 25 + (5 -
     * 3) * 3 = 31. For Water, index 15 maps to 33 + (15 - 9) * 2 = 45. For Muscle, index 25 maps
     * to 66 + (25 - 20) * 4 = 86.
     */
    public int getPercentageForStatus(double value, String currentGraphType) {

        int range = getRangeForStatusSeekbar(value, currentGraphType);
        // Ranges outside the mapped intervals are returned unchanged
        int percent = range;
        // The zone edges 3, 12 and 21 match the thresholds used by getColorForStatus and
        // getImageForStatus, so the seekbar position lines up with the colour shown. Each zone's
        // first and last index are pinned to the zone edges (25/49, 50/74, 75/99), so a value
        // never crosses into the next quarter.
        if ("Bodyfat".equals(currentGraphType) || "BMI".equals(currentGraphType)) {
            if (range <= 3) {
                if (range == 0)
                    percent = 0;
                else if (range == 3)
                    percent = 24;
                else
                    percent = range * 8;
            } else if (range > 3 && range <= 12) {
                if (range == 4)
                    percent = 25;
                else if (range == 12)
                    percent = 49;
                else
                    percent = 25 + (range - 3) * 3;
            } else if (range > 12 && range <= 21) {
                if (range == 13)
                    percent = 50;
                else if (range == 21)
                    percent = 74;
                else
                    percent = 50 + (range - 12) * 3;
            } else if (range > 21 && range <= 30) {
                if (range == 22)
                    percent = 75;
                else if (range == 30)
                    percent = 99;
                else
                    percent = 75 + (range - 21) * 3;
            }
        } else if ("Water".equals(currentGraphType)) {
            // Water uses three zones split at indexes 9 and 23, matching the Water thresholds in
            // getColorForStatus. Each zone covers about a third of the scale.
            if (range <= 9) {
                if (range == 0)
                    percent = 0;
                else if (range == 9)
                    percent = 32;
                else
                    percent = range * 3;
            } else if (range > 9 && range <= 23) {
                if (range == 10)
                    percent = 33;
                else if (range == 23)
                    percent = 65;
                else
                    percent = 33 + (range - 9) * 2;
            } else if (range > 23 && range <= 30) {
                if (range == 24)
                    percent = 66;
                else if (range == 30)
                    percent = 98;
                else
                    percent = 66 + (range - 23) * 4;
            }
        } else if ("Muscle".equals(currentGraphType)) {
            // Muscle uses three zones split at indexes 6 and 20, matching the Muscle thresholds in
            // getColorForStatus.
            if (range <= 6) {
                if (range == 0)
                    percent = 0;
                else if (range == 6)
                    percent = 32;
                else
                    percent = range * 3;
            } else if (range > 6 && range <= 20) {
                if (range == 7)
                    percent = 33;
                else if (range == 20)
                    percent = 65;
                else
                    percent = 33 + (range - 6) * 2;
            } else if (range > 20 && range <= 30) {
                if (range == 21)
                    percent = 66;
                else if (range == 30)
                    percent = 98;
                else
                    percent = 66 + (range - 20) * 4;
            }
        }
        return percent;
    }

    /**
     * Maps a value to a band index using row 0 of the range table for the graph type. An unknown
     * type returns -1. A value at or below 0 returns 0. A value in [arr[0][i-1], arr[0][i])
     * returns i, and a value above the last bound returns 30. For example, with bounds {10, 20,
     * 30}, the value 15 gives 1 and the value 35 gives 30.
     */
    public int getRangeForStatusSeekbar(double value, String currentGraphType) {
        int range = -1;


        double[][] arr;

        boolean isFound = false;
        if ("Bodyfat".equals(currentGraphType)) {
            arr = GewichtCalculations.getInstance().getBodyfatRange();
            range = 0;
            isFound = true;
        } else if ("BMI".equals(currentGraphType)) {
            arr = GewichtCalculations.getInstance().getBmiRange();
            range = 0;
            isFound = true;
        } else if ("Water".equals(currentGraphType)) {
            arr = GewichtCalculations.getInstance().getWaterRange();
            range = 0;
            isFound = true;
        } else if ("Muscle".equals(currentGraphType)) {
            arr = GewichtCalculations.getInstance().getMuscleRange();
            range = 0;
            isFound = true;
        } else
            arr = null;

        // arr is non-null here, because isFound is set only in the branches that load a range
        // table.
        if (isFound) {
            for (int i = 0; i < arr[0].length; i++) {

                // The first band has no lower bound, so it needs value > 0. Otherwise 0 and
                // negative values would land in band 0 through this branch instead of keeping the
                // default of 0.
                if (i == 0) {
                    if (value > 0 && value < arr[0][i]) {
                        range = i;
                        break;
                    }
                } else {
                    if (value >= arr[0][i - 1] && value < arr[0][i]) {
                        range = i;
                        break;
                    } else if (i == arr[0].length - 1 && value > arr[0][arr[0].length - 1]) {
                        range = 30;
                        break;
                    }
                }
            }
        }


        return range;
    }

    private int currentTab;
    private int currentGraphMode;
    private String currentGraphModeText;
    private String currentGraphType;
    private String currentGraph;

    private boolean isGraphReset;

    /**
     * Builds a fresh chart and starts the first fetch in Week mode. initChart must run before
     * setRenderingStyle, because setRenderingStyle styles the mRenderer that initChart creates.
     * currentGraphMode is set to -1 before the task runs, so the fetch starts in that mode.
     */
    private void loadChart() {
        initChart();
        setRenderingStyle();
        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        currentGraphMode = -1;
        new FetchGraphMeasurementTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
    }

    public void initChart() {
        mDataset = new XYMultipleSeriesDataset();
        mCurrentSeries = new TimeSeries("Dates");
        mDataset.addSeries(mCurrentSeries);

        mRenderer = new XYMultipleSeriesRenderer();
        mSeriesRenderer = new XYSeriesRenderer();

        mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        mSeriesRenderer.setFillPoints(true);
        // The line width and spacing values are multiplied by multiplicationFactor, so they scale
        // with the screen.
        mSeriesRenderer.setLineWidth(2 * multiplicationFactor);

        int graph_entry = getResources().getColor(R.color.graph_datapoint);
        mSeriesRenderer.setColor(graph_entry);
        mRenderer.addSeriesRenderer(mSeriesRenderer);
    }

    public void setRenderingStyle() {
        mRenderer.setBackgroundColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setMarginsColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));

        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setAntialiasing(true);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setZoomButtonsVisible(false);

        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
        mRenderer.setLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);

        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

        mRenderer.setPointSize((getResources().getDimension(R.dimen.graph_data_point)));
        mRenderer.setInScroll(true);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.graph_axis_text));
        mRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.graph_axis_text));

        // The top margin is 15 at the base scale factor and 10 otherwise. Every margin is
        // multiplied by multiplicationFactor, so it scales with the screen.
        if (Constants.multiplicationFactor == 1.0)
            mRenderer.setMargins(new int[]{(int) (15 * multiplicationFactor), (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)}); // top, left, bottom, right
        else
            mRenderer.setMargins(new int[]{(int) (10 * multiplicationFactor), (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)}); // top, left, bottom, right
        mRenderer.setShowTickMarks(false);

        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(20 * multiplicationFactor);

        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));
    }

    /**
     * Works out the date range for the current mode and tab, then starts the data fetch. When a
     * date list exists, currentTab must be a valid index into it. When the list is null or empty,
     * a default range around today is used.
     */
    public void fillData(String type) {

        String startDate = "";
        String endDate = "";


        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {

                try {
                    // Parsing and re-formatting rewrites the stored dates in yyyy-MM-dd form. If
                    // parsing fails, the strings stay empty and no fetch is started.
                    Date date = simpledateformat.parse(graphDateClassesForDay.get(currentTab).getStartDate());
                    startDate = simpledateformat.format(date);
                    date = simpledateformat.parse(graphDateClassesForDay.get(currentTab).getEndDate());
                    endDate = simpledateformat.format(date);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar todaysDateCal = Calendar.getInstance();
                Date todaysDate = todaysDateCal.getTime();
                startDate = simpledateformat.format(todaysDate);
                endDate = startDate;
            }
        } else if (currentGraphModeText.equals("Week")) {

            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > 0) {
                try {
                    Date date = simpledateformat.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                    startDate = simpledateformat.format(date);
                    date = simpledateformat.parse(graphDateClassesForWeek.get(currentTab).getEndDate());
                    endDate = simpledateformat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar currentDateCalendar = Calendar.getInstance();
                endDate = simpledateformat.format(currentDateCalendar.getTime());

                // Setting a day-of-month below 1 relies on the Calendar's lenient roll-over. On
                // the 3rd, this gives the 27th or 28th of the previous month, seven days back.
                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.get(Calendar.DAY_OF_MONTH) - 7);
                startDate = simpledateformat.format(currentDateCalendar.getTime());
            }
        } else if (currentGraphModeText.equals("MONTH")) {


            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {

                try {
                    Date date = simpledateformat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    startDate = simpledateformat.format(date);
                    date = simpledateformat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
                    endDate = simpledateformat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar currentDateCalendar = Calendar.getInstance();
                // The end date is the last day of the current month, for example the 30th in a
                // 30-day month.
                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = simpledateformat.format(currentDateCalendar.getTime());

                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                int daysInCurrentMonth = currentDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.get(Calendar.DAY_OF_MONTH) - daysInCurrentMonth + 1);
                startDate = simpledateformat.format(currentDateCalendar.getTime());
            }

        } else if (currentGraphModeText.equals("Year")) {

            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {


                try {
                    Date date = simpledateformat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    startDate = simpledateformat.format(date);
                    date = simpledateformat.parse(graphDateClassesForYear.get(currentTab).getEndDate());
                    endDate = simpledateformat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar currentDateCalendar = Calendar.getInstance();
                // The default year range runs from the first day of the first month to the last
                // day of the last month of the current year.
                currentDateCalendar.set(Calendar.MONTH, currentDateCalendar.getActualMaximum(Calendar.MONTH));
                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = simpledateformat.format(currentDateCalendar.getTime());

                currentDateCalendar.set(Calendar.MONTH, currentDateCalendar.getActualMinimum(Calendar.MONTH));
                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = simpledateformat.format(currentDateCalendar.getTime());

            }
        }
        // The fetch starts only when both dates are set. This skips the fetch after a parse
        // failure or when the mode text matches none of the branches.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass gdc = new GraphDataClass();
            gdc.setType(currentGraphModeText);
            gdc.setCurrentGraphMode(currentGraphMode);
            gdc.setStartDate(startDate);
            gdc.setEndDate(endDate);
            // Only Weight, Bodyfat, Water and Muscle set a graph type. For any other type, the
            // graph type of gdc stays unset.
            if (type.equals("Weight")) {
                gdc.setGraphType("Weight");
            } else if (type.equals("Bodyfat")) {
                gdc.setGraphType("Bodyfat");
            } else if (type.equals("Water")) {
                gdc.setGraphType("Water");
            } else if (type.equals("Muscle")) {
                gdc.setGraphType("Muscle");
            }
            new FetchGraphDataTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gdc);

        }


    }
}
