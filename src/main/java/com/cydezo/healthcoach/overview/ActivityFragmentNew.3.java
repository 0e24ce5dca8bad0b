package com.cydezo.healthcoach.overview;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;

import de.elmetix.healthcoach.R;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ActivityFragmentNew extends Fragment implements
        View.OnClickListener {
    private LinearLayout graphLayout;
    private GraphicalView mChart;
    private XYMultipleSeriesRenderer mRenderer;
    private XYMultipleSeriesDataset mDataset;
    private boolean isGraphReset;
    private int lastSelectedTab;
    private int currentTab;
    private int goalUnit;
    private String currentSelectedGraph;
    private String currentGraphModeText;
    private int currentGraphMode;
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;


    /**
     * Builds the combined chart and puts it into the graph layout.
     * A goal line is added only when the selected graph matches the goal unit.
     */
    private void createChart() {
        CombinedXYChart.XYCombinedChartDef line = new CombinedXYChart.XYCombinedChartDef(
                "Line", 2);
        CombinedXYChart.XYCombinedChartDef bar = new CombinedXYChart.XYCombinedChartDef(
                "Bar", 0);
        CombinedXYChart.XYCombinedChartDef bar1 = new CombinedXYChart.XYCombinedChartDef(
                "Bar", 1);
        CombinedXYChart.XYCombinedChartDef[] combinedXYChartDefs;
        // The goal line is drawn only when the shown metric matches the goal's unit, so the series
        // index 2 exists in the chart defs only in that case.
        if ((currentSelectedGraph.equals("Steps") && goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps
                .getValue())
                || (currentSelectedGraph.equals("Calorie") && goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories
                .getValue())) {
            // With a goal line there are three chart defs; the line def is placed first so it is
            // listed before the two bar series.
            combinedXYChartDefs = new CombinedXYChart.XYCombinedChartDef[3];
            combinedXYChartDefs[0] = line;
            combinedXYChartDefs[1] = bar;
            combinedXYChartDefs[2] = bar1;

        } else {
            combinedXYChartDefs = new CombinedXYChart.XYCombinedChartDef[2];
            combinedXYChartDefs[0] = bar;
            combinedXYChartDefs[1] = bar1;

        }

        // The chart defs must line up with the series indexes in mDataset (0 and 1 bars, 2 line);
        // a dataset without a third series while the line def is present would not match.
        mChart = ChartFactory.getCombinedXYChartView(getActivity(), mDataset,
                mRenderer, combinedXYChartDefs);

        //set background color
        mChart.setBackgroundResource(R.color.ilink_white);

        //set touch selection buffer
        mRenderer.setSelectableBuffer(20);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Old chart views are removed first so repeated calls leave exactly one chart in the
        // layout.
        graphLayout.removeAllViews();
        graphLayout.addView(mChart, params);

    }

    /**
     * Screen width relative to a 320 pixel wide reference screen.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        // Example: a 1080 pixel wide screen gives 1080 / 320 = 3.375.
        int width = metrics.widthPixels;
        float density = 320.0F;
        float multiplicationFactor = width / density;
        return multiplicationFactor;
    }


    /**
     * Handle tab selection
     *
     * @param currentTab current tab
     */
    private void selectTab(int currentTab) {
        // Left without dates when the mode text matches none of the four modes or the list for
        // that mode is too short for currentTab.
        final GraphDateClass graphDateClass = new GraphDateClass();
        if (currentGraphModeText.equals("Day")) {
            // The index used is the field this.currentTab, not the currentTab parameter; the
            // parameter is only stored in lastSelectedTab.
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > this.currentTab) {
                graphDateClass.setStartDate(graphDateClassesForDay.get(this.currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForDay.get(this.currentTab).getEndDate());
            }
        }else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > this.currentTab) {
                graphDateClass.setStartDate(graphDateClassesForWeek.get(this.currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForWeek.get(this.currentTab).getEndDate());
            }
        }else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > this.currentTab) {
                graphDateClass.setStartDate(graphDateClassesForMonth.get(this.currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForMonth.get(this.currentTab).getEndDate());
            }
        }else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > this.currentTab) {
                graphDateClass.setStartDate(graphDateClassesForYear.get(this.currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForYear.get(this.currentTab).getEndDate());
            }
        }
        new FetchCountOfActivityMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);

        // Set before fillData so the reload treats the chart as reset for the newly selected tab.
        isGraphReset = true;
        fillData(currentSelectedGraph);
        lastSelectedTab = currentTab;
    }

    /**
     * Works out the date range of the current tab and starts loading the graph data for it.
     *
     * @param graphType graph type
     */
    public void fillData(String graphType) {
        // Parsing and re-formatting brings the stored dates into the yyyy-MM-dd form, e.g.
        // "2020-3-5" becomes "2020-03-05"; Locale.ENGLISH keeps the digits ASCII whatever the
        // device locale.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String startDate = "";
        String endDate = "";
        if (currentGraphModeText.equals("Day")) {
            // Only size() > 0 is checked here, so a currentTab past the end of the list throws
            // IndexOutOfBoundsException.
            if (graphDateClassesForDay != null && graphDateClassesForDay.size()>0) {
                try {
                    startDate = input.format(input.parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                    endDate = input.format(input.parse(graphDateClassesForDay.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                // With no day ranges, today is used as both start and end.
                Calendar calendar = Calendar.getInstance();
                Date date = calendar.getTime();
                endDate = input.format(date);
                startDate = input.format(date);
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size()>0) {
                try {
                    startDate = input.format(input.parse(graphDateClassesForWeek.get(currentTab).getStartDate()));
                    endDate = input.format(input.parse(graphDateClassesForWeek.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                Date date = calendar.getTime();
                endDate = input.format(date);
                // Setting DAY_OF_MONTH below 1 rolls back into the previous month because Calendar
                // is lenient; e.g. the 3rd minus 7 gives the 27th of the prior 30-day month.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 7);
                date = calendar.getTime();
                startDate = input.format(date);
            }
        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size()>0) {
                try {
                    startDate = input.format(input.parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = input.format(input.parse(graphDateClassesForMonth.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                // With no month ranges, the whole current month is used, from its first to its
                // last day.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date date = calendar.getTime();
                endDate = input.format(date);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                date = calendar.getTime();
                startDate = input.format(date);
            }
        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size()>0) {
                try {
                    startDate = input.format(input.parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = input.format(input.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                // With no year ranges, the current year from January 1 to December 31 is used; the
                // month is set before the day so the day maximum comes from December.
                calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date date = calendar.getTime();
                endDate = input.format(date);
                // The month is set to January before the day so that getActualMinimum is taken for
                // January.
                calendar.set(Calendar.MONTH, calendar.getActualMinimum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                date = calendar.getTime();
                startDate = input.format(date);
            }
        }

        // Data is fetched only when both dates were found; an unknown mode text or a parse failure
        // loads nothing.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass graphDataClass = new GraphDataClass();
            graphDataClass.setCurrentGraphMode(currentGraphMode);
            graphDataClass.setType(currentGraphModeText);
            graphDataClass.setGraphType(currentSelectedGraph);
            graphDataClass.setStartDate(startDate);
            graphDataClass.setEndDate(endDate);
            new FetchGraphDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDataClass);
        }
    }



}
