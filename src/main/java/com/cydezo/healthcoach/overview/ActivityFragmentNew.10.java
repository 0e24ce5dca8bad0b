package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {

    private static final String TAG = ActivityFragmentNew.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);

    private ActivitySensorDataHelper mActivitySensorDataHelper;
    private CenteringTabLayout mTabLayout;
    private GraphicalView mChart;
    private TextView mFooterButton;
    private LinearLayout mLayoutWhite;
    private Handler mHandler;
    private int noOfMeasurements, currentPosition, requestFrom;
    private int datalistTotalMeasurements;
    private ArrayList<ASMeasurement> mASMeasurementsList;
    private TimeSeries mTimeSeries1, mTimeSeries2, mTimeSeries3;
    private XYMultipleSeriesRenderer mRenderer;
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;

    private ArrayList<ActivitySensorAverage> graphDatas;
    private String currentSelectedGraph, currentGraphModeText;
    private int overViewCurrentMeasurementId;
    private boolean isGraphReset, isRecordUpdatedForGraphAndDatalist, isRecordDateUpdated;
    private boolean isNoDataForGraphAndDatalist;
    private Double[] dateLabels;
    private ActivityListAdapter mAdapter;
    private List<ActivityItem> mActivityItems;
    private int lastSelectedTab;

    private class FetchActivityMeasurementTaskBetweenDates extends AsyncTask<GraphDateClass, Void, ArrayList<ASMeasurement>> {

        protected ArrayList<ASMeasurement> doInBackground(GraphDateClass... params) {
            if (mActivitySensorDataHelper != null) {
                return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate(), -1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ASMeasurement> result) {
            if (result != null && result.size() > 0) {
                noOfMeasurements = result.size();
                boolean isOverviewMeasurementFound = false;
                // Creates the list on first use; afterwards the same list is emptied and refilled,
                // so every holder of this reference sees the new date range.
                if (mASMeasurementsList == null) {
                    mASMeasurementsList = new ArrayList<>();
                }
                mASMeasurementsList.clear();
                mASMeasurementsList.addAll(result);

                for (ASMeasurement measurements : mASMeasurementsList) {
                    if (measurements.getASMeasurementId() == overViewCurrentMeasurementId) {
                        isOverviewMeasurementFound = true;
                        // indexOf finds the first element equal to this one; with the loop's break
                        // this is the first matching id, which is the same position as long as the
                        // list holds no equal duplicates.
                        currentPosition = mASMeasurementsList.indexOf(measurements);
                        setInitialData(mASMeasurementsList.indexOf(measurements));
                        break;
                    }
                }
                // If the overview record is gone from the range, the position steps back one so
                // the record before the removed one is shown, then is clamped to the last index.
                // Example: 5 results with position 4 gives 3; 3 results with position 6 gives 5,
                // then clamped to 2.
                if (!isOverviewMeasurementFound) {
                    if (noOfMeasurements == 1) {
                        currentPosition = 0;
                    } else if (noOfMeasurements > 1) {
                        if (currentPosition != 0) {
                            currentPosition--;
                            if (currentPosition >= noOfMeasurements) {
                                currentPosition = noOfMeasurements - 1;
                            }
                        }
                    }
                    setInitialData(currentPosition);
                }

            } else {
                noOfMeasurements = 0;
            }
            enableDisableArrows();
            // Reached even when the result is empty; mASMeasurementsList must already exist by
            // then or this check throws.
            if (mASMeasurementsList.size() <= 0) {
                hideTextViewForNoData();
            }
            // Resets the request origin so a later fetch does not reuse this one's OVERVIEW/BOTH
            // routing.
            requestFrom = -1;
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class FetchActivityMeasurementTask extends AsyncTask<MeasurementParam, Void, ArrayList<ASMeasurement>> {

        protected ArrayList<ASMeasurement> doInBackground(MeasurementParam... params) {
            if (mActivitySensorDataHelper != null) {
                return mActivitySensorDataHelper.getActivityMeasurmentListByMeasurementDate(params[0].getId(), params[0].getMeasurementDate(), params[0].getLimit());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ASMeasurement> result) {
            if (result != null && result.size() > 0 && mASMeasurementsList != null) {
                log.debug(TAG + " onPostExecute:result.size() " + result.size());
                log.debug(TAG + " onPostExecute:OVERVIEW_RECORDS_LIMIT 10");

                // 10 is the page size for this query; a shorter page means no older records are
                // left to fetch.
                if (result.size() < 10) {
                    disablePreviousButton();
                }
                mASMeasurementsList.addAll(result);
                log.debug(TAG + " mASMeasurementsList.size() >= noOfMeasurements " + mASMeasurementsList.size() + " - noOfMeasurements - " + noOfMeasurements);
                // noOfMeasurements is the total count from the range fetch; once every record is
                // loaded, paging backwards stops.
                if (mASMeasurementsList.size() >= noOfMeasurements) {
                    disablePreviousButton();
                }
                if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue() || requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue()) {
                    if (overViewCurrentMeasurementId != -1) {
                        // Until the id is found, each non-matching element resets to
                        // currentPosition; the loop breaks at the match, so the last call made
                        // wins.
                        for (ASMeasurement measurements : mASMeasurementsList) {
                            if (measurements.getASMeasurementId() == overViewCurrentMeasurementId) {
                                setInitialData(mASMeasurementsList.indexOf(measurements));
                                break;
                            } else {
                                setInitialData(currentPosition);
                            }
                        }
                    } else {
                        setInitialData(currentPosition);
                    }
                }
            } else {
                log.debug(TAG + " onPostExecute - result = null ");
                disablePreviousButton();
                // Nothing was loaded, so the position that was moved ahead for this page is taken
                // back by one.
                currentPosition = currentPosition - 1;
            }
            enableDisableArrows();
            // Unlike the success branch, this runs even when mASMeasurementsList is null, so the
            // list must be set up before this task runs.
            if (mASMeasurementsList.size() <= 0) {
                hideTextViewForNoData();
            }
            requestFrom = -1;
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class MeasurementParam {
        private int id;
        private int limit;
        private String measurementDate;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getMeasurementDate() {
            return measurementDate;
        }

        public void setMeasurementDate(String measurementDate) {
            this.measurementDate = measurementDate;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }
    }

    /**
     * Rebuilds the period tabs for the current graph mode from the header ranges, then selects a
     * tab and redraws the chart.
     */
    private class FetchGraphMeasurementTask extends AsyncTask<String, Void, ArrayList<GraphData>> {

        protected ArrayList<GraphData> doInBackground(String... params) {
            if (mActivitySensorDataHelper != null) {

                return mActivitySensorDataHelper.getActivityGraphHeaderRanges(Constants.USER_ID, params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<GraphData> result) {
            if (graphDateClassesForDay == null) {
                graphDateClassesForDay = new ArrayList<>();
            } else {
                graphDateClassesForDay.clear();
            }
            if (graphDateClassesForWeek == null) {
                graphDateClassesForWeek = new ArrayList<>();
            } else {
                graphDateClassesForWeek.clear();
            }
            if (graphDateClassesForMonth == null) {
                graphDateClassesForMonth = new ArrayList<>();
            } else {
                graphDateClassesForMonth.clear();
            }
            if (graphDateClassesForYear == null) {
                graphDateClassesForYear = new ArrayList<>();
            } else {
                graphDateClassesForYear.clear();
            }


            // Existing tabs are removed before new ones are added so tabs from an earlier mode
            // never mix with the new list.
            if (mTabLayout == null) {
                mTabLayout = new CenteringTabLayout(getActivity());
            } else {
                mTabLayout.removeAllTabs();
            }
            // The English locale keeps the yyyy-MM-dd text the same on every device locale, so it
            // compares with stored dates.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            if (result != null && result.size() > 0) {
                ArrayList<String> mActivitySensorDatesList = mActivitySensorDataHelper.getActivitySensorDates(Constants.USER_ID);
                ArrayList<GraphDateClass> arrayListGraphDateClass = new ArrayList<>();

                arrayListGraphDateClass.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, result.get(0).getDate(), dateFormat.format(Calendar.getInstance().getTime()), mActivitySensorDatesList));
                // Runs from the last label down to the first, so the per-mode lists and the tabs
                // are filled in reverse of the helper's order. Each tab's tag stays the helper's
                // index i.
                for (int i = arrayListGraphDateClass.size() - 1; i > -1; i--) {
                    if (currentGraphModeText.equals("Day")) {
                        graphDateClassesForDay.add(arrayListGraphDateClass.get(i));
                    } else if (currentGraphModeText.equals("Week")) {
                        graphDateClassesForWeek.add(arrayListGraphDateClass.get(i));
                    } else if (currentGraphModeText.equals("MONTH")) {
                        graphDateClassesForMonth.add(arrayListGraphDateClass.get(i));
                    } else if (currentGraphModeText.equals("Year")) {
                        graphDateClassesForYear.add(arrayListGraphDateClass.get(i));
                    }
                    TabLayout.Tab newTab = mTabLayout.newTab();
                    newTab.setTag(i);
                    newTab.setText(arrayListGraphDateClass.get(i).getShowDate());
                    mTabLayout.addTab(newTab, false);
                }
                // After a "no data" state, or on a plain reload, the last-added tab is selected.
                // After an edit, the earlier selection is kept when it still fits.
                if (isNoDataForGraphAndDatalist) {
                    lastSelectedTab = arrayListGraphDateClass.size() - 1;
                } else if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated) {
                    if (lastSelectedTab > arrayListGraphDateClass.size()) {
                        lastSelectedTab = arrayListGraphDateClass.size() - 1;
                    }
                } else {
                    lastSelectedTab = arrayListGraphDateClass.size() - 1;
                }

                // The work is delayed 50 ms on a new Handler so the newly added tabs exist in the
                // layout before one is selected and the chart is drawn.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clamps the saved tab into range: with 4 tabs, a saved index of 4 becomes
                        // 3. The bound is checked again here because the tab count can change
                        // during the delay.
                        if (lastSelectedTab >= mTabLayout.getTabCount()) {
                            lastSelectedTab = mTabLayout.getTabCount() - 1;
                        }
                        if (lastSelectedTab < mTabLayout.getTabCount() && mTabLayout.getTabAt(lastSelectedTab) != null) {
                            mTabLayout.getTabAt(lastSelectedTab).select();

                        }

                        // reset the graph for the newly loaded data
                        isGraphReset = true;
                        setGoalUnitAndValue();
                        setTargetLine();
                        fillData(currentSelectedGraph);
                        createChart();
                    }
                }, 50);
                isNoDataForGraphAndDatalist = false;
            } else {
                // An empty result clears the graph data, all three series and the axis labels,
                // then hides the footer and shows the white overlay.
                isNoDataForGraphAndDatalist = true;
                lastSelectedTab = 0;
                graphDatas.clear();
                mTimeSeries1.clear();
                mTimeSeries2.clear();
                mTimeSeries3.clear();
                mRenderer.clearXTextLabels();
                mRenderer.clearYTextLabels();
                mChart.repaint();
                mFooterButton.setVisibility(View.GONE);
                mLayoutWhite.setVisibility(View.VISIBLE);
            }
        }
    }

    private class FetchGraphDataTask extends AsyncTask<GraphDataClass, Void, ArrayList<ActivitySensorAverage>> {

        private GraphDataClass graphData = null;

        protected ArrayList<ActivitySensorAverage> doInBackground(GraphDataClass... params) {
            if (mActivitySensorDataHelper != null) {
                // Keeps the request so onPostExecute can label the axes by its type. It stays null
                // when the helper is null, and the result is null then too.
                graphData = params[0];
                return mActivitySensorDataHelper.getChartGraphData(params[0].getType(), params[0].getGraphType(), params[0].getStartDate(), params[0].getEndDate());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ActivitySensorAverage> result) {
            graphDatas.clear();
            mTimeSeries1.clear();
            mTimeSeries2.clear();
            mTimeSeries3.clear();

            if (result != null && result.size() > 0) {
                graphDatas.addAll(result);
                isGraphReset = true;
                setXAxisLabels(graphDatas, graphData.getType());


                setYAxisLabels(graphDatas, graphData.getType());


                // The X label positions are sorted ascending, and dateLabels keeps that sorted
                // order for lookups.
                dateLabels = mRenderer.getXTextLabelLocations();
                Arrays.sort(dateLabels);
            }
            // Posted through the activity; getActivity() returns null once the fragment is
            // detached, and this call would then throw.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChart.invalidate();
                    mChart.repaint();
                }
            });
        }
    }

    static class ActivityItemHolder {
        TextView date, steps, target;
        LinearLayout layoutArrow, layout;
    }

    /**
     * A list row of one view type. Only LIST rows carry a measurement to compare by time.
     */
    private class ActivityItem implements Comparable<ActivityItem> {
        public static final int OVERVIEW = 0;
        public static final int GRAPH = 1;
        public static final int LIST_HEADER = 2;
        public static final int LIST = 3;
        public static final int DEFAULT_SIZE = 3;
        public static final int NUMBER_OF_VIEWS = 4;

        public ASMeasurement measurement;
        public int viewType;

        public ActivityItem(ASMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;

        }

        @Override
        public int compareTo(ActivityItem another) {

            // Sorts LIST items newest first by whole seconds. The difference is cast to int, so
            // very far-apart timestamps can wrap. Any item compared to a non-LIST item always
            // reports itself as greater.
            if (another.viewType == ActivityItem.LIST) {
                return (int) ((another.measurement.getMeasurementTimeStamp()) / 1000L - (measurement.getMeasurementTimeStamp()) / 1000L);
            } else {
                return 1;
            }

        }
    }

    private class FetchCountOfActivityMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, Integer> {

        GraphDateClass graphDateClass = null;

        protected Integer doInBackground(GraphDateClass... params) {
            if (mActivitySensorDataHelper != null) {
                // A copy of the date range is kept for the follow-up fetch in onPostExecute. It
                // stays null when the helper is null, and the count is 0 in that case.
                graphDateClass = new GraphDateClass();
                graphDateClass.setStartDate(params[0].getStartDate());
                graphDateClass.setEndDate(params[0].getEndDate());
                String startDate = params[0].getStartDate();
                String endDate = params[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    return mActivitySensorDataHelper.countASMeasurmentsFromStartDateToEndDate(startDate, endDate);
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

            datalistTotalMeasurements = result;
            // A positive count starts the first page of up to 50 rows. Zero empties the list and
            // updates the footer without running a query.
            if (datalistTotalMeasurements > 0) {
                new FetchActivityMeasurementInitialTaskForDatalist().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
            } else {
                clearActivityItems();
                mAdapter.notifyDataSetChanged();
                setFooterView();
            }
        }
    }

    private class FetchActivityMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, ArrayList<ASMeasurement>> {

        protected ArrayList<ASMeasurement> doInBackground(GraphDateClass... params) {
            if (mActivitySensorDataHelper != null) {
                String startDate = params[0].getStartDate();
                String endDate = params[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(startDate, endDate, 50);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ASMeasurement> result) {

            if (result != null && result.size() > 0) {
                // Appends to the existing items, as a next page of up to 50 rows. An empty result
                // still refreshes the footer.
                for (ASMeasurement measurement : result) {
                    mActivityItems.add(new ActivityItem(measurement, ActivityItem.LIST));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });

            }
            setFooterView();
        }
    }

    private class FetchActivityMeasurementInitialTaskForDatalist extends AsyncTask<GraphDateClass, Void, ArrayList<ASMeasurement>> {

        protected ArrayList<ASMeasurement> doInBackground(GraphDateClass... params) {
            if (mActivitySensorDataHelper != null && params[0].getStartDate() != null && params[0].getEndDate() != null && !params[0].getStartDate().equals("") && !params[0].getEndDate().equals("")) {
                return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate(), 50);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ASMeasurement> result) {
            // This first page replaces the current items. The adapter is notified even when the
            // result is empty, so the list empties on screen.
            clearActivityItems();
            if (result != null && result.size() > 0) {
                addActivityItems(result);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            setFooterView();
        }
    }

}
