package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;

import de.elmetix.healthcoach.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class SleepFragmentNew extends Fragment implements View.OnClickListener{

    private ArrayList<SleepAverage> graphDatas;
    private Double[] dateLabels;
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    private ArrayList<Integer> timeLineMasterIdList;
    private int currentPosition;
    private String currentGraphModeText;

    private TimeSeries mDeepSleepSeries;
    private TimeSeries mLightSleepSeries;
    private TimeSeries mAwakeSeries;
    private TimeSeries mGoalSleepSeries;
    private XYMultipleSeriesRenderer mRenderer;
    private CenteringTabLayout mTabLayout;

    private GraphicalView mChart;
    private boolean isGraphReset;
    private int lastSelectedTab;

    private SleepDataHelper mSleepDataHelper;
    private ArrayList<SleepMeasurements> mSleepMeasurementList;

    private int datalistTotalMeasurements;
    private int requestFrom;
    private int noOfMeasurements;

    private SleepListAdapter mAdapter;
    private View mDatalistFooterview;
    private TextView mFooterButton;
    private Handler mHandler;

    //Timeline
    private LinearLayout mLayoutWhite;
    private XYMultipleSeriesRenderer mRendererTimeline;
    private TimeSeries mDeepSleepSeriesTimeline;
    private TimeSeries mLightSleepSeriesTimeline;
    private TimeSeries mAwakeSeriesTimeline;
    private TimeSeries mFakeSeriesTimeline;
    private GraphicalView mChartTimeline;
    private List<GraphData> sleepTimelineDetails;

    private int timelineTabPosition;
    private int masterId;
    private CenteringTabLayout mTabLayoutTimeline;
    private TextView tvNoDataTimeline;
    private ListView mSleepList;
    private int overViewCurrentMeasurementId;
    private boolean isRecordUpdatedForGraphAndDatalist;
    private boolean isRecordDateUpdated;
    private List<SleepItem> mSleepItems;
    private boolean isNoDataForGraphAndDatalist;
    private boolean isTimelineRecordUpdated;
    private String lastTimelineSelectedDate;

    /**
     * Loads the header date ranges for the current graph mode and rebuilds the period tabs from
     * them. Passing a null result, which happens when there is no data helper, takes the no-data
     * branch.
     */
    private class FetchGraphMeasurementTask extends AsyncTask<String, Void, ArrayList<SleepAverage>> {

        @Override
        protected ArrayList<SleepAverage> doInBackground(String... params) {
            if (mSleepDataHelper != null) {
                return mSleepDataHelper.getSleepGraphHeaderRanges(Constants.USER_ID, params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SleepAverage> result) {
            // All four mode lists are emptied on every fetch, but the loop below refills only the
            // one matching currentGraphModeText. The others stay empty until their mode is fetched
            // again.
            if (graphDateClassesForDay == null) {
                graphDateClassesForDay = new ArrayList<GraphDateClass>();
            } else {
                graphDateClassesForDay.clear();
            }

            if (graphDateClassesForWeek == null) {
                graphDateClassesForWeek = new ArrayList<GraphDateClass>();
            } else {
                graphDateClassesForWeek.clear();
            }

            if (graphDateClassesForMonth == null) {
                graphDateClassesForMonth = new ArrayList<GraphDateClass>();
            } else {
                graphDateClassesForMonth.clear();
            }

            if (graphDateClassesForYear == null) {
                graphDateClassesForYear = new ArrayList<GraphDateClass>();
            } else {
                graphDateClassesForYear.clear();
            }

            if (mTabLayout == null){
                mTabLayout = new CenteringTabLayout(getActivity());
            }else{
                mTabLayout.removeAllTabs();
            }

            // The same pattern formats the current time, which becomes the end of the tab range
            // passed to generateTabLabelsForRecords.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            if (result != null && result.size() > 0) {

                ArrayList<String> sleepDateList = mSleepDataHelper.getSleepDates(Constants.USER_ID);

                ArrayList<GraphDateClass> tempGraphDateClasses = new ArrayList<GraphDateClass>();

                tempGraphDateClasses.addAll(GraphDatalistHelper.generateTabLabelsForRecords
                        (currentGraphModeText, result.get(0).getDate(),
                                sdf.format(Calendar.getInstance().getTime()),sleepDateList));

                // Walks the generated labels backwards, so tabs and mode lists come out in reverse
                // order. Each tab's tag still holds its index in tempGraphDateClasses, not its
                // position in the tab strip.
                for (int j=tempGraphDateClasses.size()-1; j>-1; j--) {
                    // Mode strings are compared case-sensitively. "MONTH" is upper case while the
                    // others are not, so the mode text must match exactly or no list is filled.
                    if (currentGraphModeText.equals("Day")) {
                        graphDateClassesForDay.add(tempGraphDateClasses.get(j));
                    } else if (currentGraphModeText.equals("Week")) {
                        graphDateClassesForWeek.add(tempGraphDateClasses.get(j));
                    } else if (currentGraphModeText.equals("MONTH")) {
                        graphDateClassesForMonth.add(tempGraphDateClasses.get(j));
                    } else if (currentGraphModeText.equals("Year")) {
                        graphDateClassesForYear.add(tempGraphDateClasses.get(j));
                    }
                    TabLayout.Tab tab = mTabLayout.newTab();
                    tab.setTag(j);
                    tab.setText(tempGraphDateClasses.get(j).getShowDate());
                    mTabLayout.addTab(tab, false);
                }

                // After a no-data state or a plain refresh, the last tab is chosen. After an edit,
                // the previous tab is kept unless it is past the end.
                if (isNoDataForGraphAndDatalist) {
                    lastSelectedTab = tempGraphDateClasses.size() - 1;
                } else if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated) {
                    // This check allows lastSelectedTab to equal the size. The delayed runnable
                    // clamps it to getTabCount() - 1 before selecting.
                    if (lastSelectedTab > tempGraphDateClasses.size()) {
                        lastSelectedTab = tempGraphDateClasses.size() - 1;
                    }
                } else {
                    lastSelectedTab = tempGraphDateClasses.size() - 1;
                }

                Handler mHandler = new Handler();
                // Selection, goal setup and fillData are deferred by 50 ms, after the tabs just
                // added have been attached. isGraphReset is set before fillData so the chart is
                // rebuilt instead of appended to.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lastSelectedTab >= mTabLayout.getTabCount()) {
                            lastSelectedTab = mTabLayout.getTabCount() - 1;
                        }
                        if (lastSelectedTab < mTabLayout.getTabCount()) {
                            if (mTabLayout.getTabAt(lastSelectedTab) != null)
                                mTabLayout.getTabAt(lastSelectedTab).select();
                        }
                        isGraphReset = true;
                        setGoalValue();
                        fillData();
                    }
                }, 50);
                // Cleared only after the runnable is scheduled, since the branch above reads it to
                // pick the tab.
                isNoDataForGraphAndDatalist = false;
            } else {
                // With no header data, the chart series and labels are emptied and repainted, the
                // footer is hidden and the white overlay is shown. lastSelectedTab restarts at 0.
                isNoDataForGraphAndDatalist = true;
                lastSelectedTab = 0;
                graphDatas.clear();
                mAwakeSeries.clear();
                mDeepSleepSeries.clear();
                mLightSleepSeries.clear();
                mGoalSleepSeries.clear();
                mRenderer.clearXTextLabels();
                mRenderer.clearYTextLabels();
                mChart.repaint();
                mFooterButton.setVisibility(View.GONE);
                mLayoutWhite.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches chart points for one period. The GraphDataClass is kept so onPostExecute can use its
     * type for axis labels.
     */
    private class FetchGraphDataTask extends AsyncTask<GraphDataClass, Void, ArrayList<SleepAverage>> {

        private GraphDataClass graphData = null;

        @Override
        protected ArrayList<SleepAverage> doInBackground(GraphDataClass... params) {
            if (mSleepDataHelper != null) {
                graphData = params[0];
                return mSleepDataHelper.getChartGraphData(params[0].getType(), params[0].getCurrentGraphMode(),
                        params[0].getStartDate(), params[0].getEndDate());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SleepAverage> result) {

            // Series are cleared even when the result is empty, so a period without data shows an
            // empty chart instead of the previous one.
            graphDatas.clear();
            mAwakeSeries.clear();
            mDeepSleepSeries.clear();
            mLightSleepSeries.clear();
            mGoalSleepSeries.clear();


            if (result != null && result.size() > 0) {
                graphDatas.addAll(result);
                isGraphReset = true;
                setXAxisLabels(graphDatas, graphData.getType());
                setYAxisLabels(graphDatas, graphData.getType());
                // The label locations are sorted ascending so later lookups see x positions in
                // order regardless of insertion order.
                dateLabels = mRenderer.getXTextLabelLocations();
                Arrays.sort(dateLabels);
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChart.invalidate();
                    mChart.repaint();
                }
            });
        }
    }

    /**
     * Appends one page of up to 50 measurements to the datalist. Blank or null dates return null,
     * and nothing is added.
     */
    private class FetchSleepMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, ArrayList<SleepMeasurements>> {

        @Override
        protected ArrayList<SleepMeasurements> doInBackground(GraphDateClass... params) {
            if (mSleepDataHelper != null) {
                String startDate = params[0].getStartDate();
                String endDate = params[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    return mSleepDataHelper.getSleepMeasurmentListFromStartDateToEndDate(startDate, endDate, 50);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SleepMeasurements> result) {
           
            if (result != null && result.size() > 0) {

                for (SleepMeasurements measurement : result) {
                    mSleepItems.add(new SleepItem(measurement, SleepItem.LIST));
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });

                // mSleepItems also holds DEFAULT_SIZE (3) non-list rows, which are subtracted
                // before comparing with the total. For example, 53 items against a total of 50
                // means everything is loaded, so the "load more" footer is removed.
                if (mSleepItems.size() - SleepItem.DEFAULT_SIZE >= datalistTotalMeasurements) {
                    mSleepList.removeFooterView(mDatalistFooterview);
                }
            }
        }
    }

    /**
     * Counts measurements in the range first. A positive count starts the initial datalist load,
     * and zero empties the list.
     */
    private class FetchCountOfSleepMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, Integer> {

        GraphDateClass graphDateClass = null;

        @Override
        protected Integer doInBackground(GraphDateClass... params) {
            if (mSleepDataHelper != null) {
                // The dates are copied into a new GraphDateClass so the follow-up task receives
                // only start and end dates.
                graphDateClass = new GraphDateClass();
                graphDateClass.setStartDate(params[0].getStartDate());
                graphDateClass.setEndDate(params[0].getEndDate());
                String startDate = params[0].getStartDate();
                String endDate = params[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    return mSleepDataHelper.countSleepMeasurmentsFromStartDateToEndDate(startDate, endDate);
                }
            }
            // Returns 0 both when there is no helper and when the dates are blank. Both cases are
            // handled as an empty range.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            datalistTotalMeasurements = result;
            if (datalistTotalMeasurements > 0) {
                new FetchSleepMeasurementInitialTaskForDatalist().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
            } else {
                clearSleepItems();
                mAdapter.notifyDataSetChanged();
                setFooterView();
            }
        }
    }

    /**
     * Builds one timeline tab per sleep record, tagged with its sleep master id. Any cancellation
     * before the query yields null, which shows the no-data text.
     */
    private class SleepTimelineTabTask extends AsyncTask<Void,Void,ArrayList<GraphData>> {

        @Override
        protected ArrayList<GraphData> doInBackground(Void... voids) {
            if(isCancelled()){
                return null;
            }
            return mSleepDataHelper.getSleepTimelineHeaderRangesByUserId(Constants.USER_ID);

        }

        @Override
        protected void onPostExecute(ArrayList<GraphData> result) {
            mTabLayoutTimeline.removeAllTabs();
            // The tab list, details and master id list are reset together so their indices stay
            // aligned with each other.
            sleepTimelineDetails.clear();
            if( timeLineMasterIdList == null){
                timeLineMasterIdList = new ArrayList<Integer>();
            }else{
                timeLineMasterIdList.clear();
            }

            if(result != null && result.size() > 0) {

               tvNoDataTimeline.setVisibility(View.INVISIBLE);

               sleepTimelineDetails.addAll(result);
               for(int i = 0; i < result.size(); i++) {
                   GraphData graphData = result.get(i);
                   TabLayout.Tab tab = mTabLayoutTimeline.newTab();
                   tab.setText(getFormattedDate("yyyy-MM-dd", Constants.DATE_FORMAT, graphData.getDate()));
                   tab.setTag(graphData.getSleepMasterId());
                   // Tabs are inserted at index i, so the strip follows the order of result.
                   // timeLineMasterIdList[i] matches tab i.
                   mTabLayoutTimeline.addTab(tab, i, false);
                   masterId = graphData.getSleepMasterId();
                   timeLineMasterIdList.add(masterId);
                   // After an edit, the tab whose date equals the last selected date is
                   // reselected, so the same night stays in view.
                   if(isTimelineRecordUpdated && lastTimelineSelectedDate != null
                           && lastTimelineSelectedDate.equals(result.get(i).getDate())){
                       timelineTabPosition = i;
                   }
               }
               if(isTimelineRecordUpdated){
                   // As in the graph tabs, this lets the position equal the tab count. The posted
                   // runnable clamps it to the last tab.
                   if(timelineTabPosition > mTabLayoutTimeline.getTabCount()){
                       timelineTabPosition = result.size() -1;
                   }
                   isTimelineRecordUpdated = false;
               }else{
                   // Position 0 counts as "not chosen yet" and moves to the last tab. A real
                   // selection of the first tab is therefore replaced when the tabs are rebuilt
                   // without an edit.
                   if(timelineTabPosition==0) {
                       timelineTabPosition = result.size() - 1;
                   }
               }

               // Selection is posted so it runs after the added tabs have been processed, and it
               // fires the tab listener then.
               new Handler().post(new Runnable() {
                   @Override
                   public void run() {
                       if(timelineTabPosition >= mTabLayoutTimeline.getTabCount()){
                           timelineTabPosition = mTabLayoutTimeline.getTabCount() - 1;
                       }
                       if(timelineTabPosition < mTabLayoutTimeline.getTabCount()){
                           mTabLayoutTimeline.getTabAt(timelineTabPosition).select();
                       }
                   }
               });
            }else{
                // Without records, all timeline series and labels are cleared and the no-data
                // message is shown over the empty chart.
                mAwakeSeriesTimeline.clear();
                mFakeSeriesTimeline.clear();
                mDeepSleepSeriesTimeline.clear();
                mLightSleepSeriesTimeline.clear();
                mRendererTimeline.clearXTextLabels();
                mRendererTimeline.clearYTextLabels();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mChartTimeline.repaint();
                        tvNoDataTimeline.setText(R.string.Sleep_Time_Line_NoData);
                        tvNoDataTimeline.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Loads every measurement in the range, passing -1 instead of the page size of 50 used by the
     * datalist, to drive the overview arrows.
     */
    private class FetchSleepMeasurementTaskBetweenDates extends AsyncTask<GraphDateClass, Void, ArrayList<SleepMeasurements>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<SleepMeasurements> doInBackground(GraphDateClass... params) {
            if (mSleepDataHelper != null) {
                return mSleepDataHelper.getSleepMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate(), -1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SleepMeasurements> result) {

            if (result != null && result.size() > 0) {
                noOfMeasurements = result.size();
                if (mSleepMeasurementList == null) {
                    mSleepMeasurementList = new ArrayList<SleepMeasurements>();
                }
                mSleepMeasurementList.clear();
                mSleepMeasurementList.addAll(result);
                boolean isPresent = false;
                for (SleepMeasurements sleepMeasurements : mSleepMeasurementList) {
                    // If the measurement shown in the overview is still in the range, it stays
                    // selected at its new index.
                    if (sleepMeasurements.getSleepMasterId() == overViewCurrentMeasurementId) {
                        isPresent = true;
                        currentPosition = mSleepMeasurementList.indexOf(sleepMeasurements);
                        setInitialData(mSleepMeasurementList.indexOf(sleepMeasurements));
                        break;
                    }
                }
                // If that measurement is gone, the view steps one position back, clamped to the
                // last index. With a single measurement, it goes to index 0.
                if (!isPresent) {
                    if (noOfMeasurements == 1) {
                        currentPosition = 0;
                    } else {
                        if (noOfMeasurements > 1) {
                            if (currentPosition != 0) {
                                currentPosition = currentPosition - 1;
                                if (currentPosition >= noOfMeasurements) {
                                    currentPosition = noOfMeasurements - 1;
                                }
                            }
                        }
                    }
                    setInitialData(currentPosition);
                }
            } else {
                noOfMeasurements = 0;
            }
            enableDisableArrows();

            // mSleepMeasurementList keeps its previous contents when result is empty, so the
            // no-data text shows only if no list was ever loaded.
            if (mSleepMeasurementList.size() <= 0) {
                hideTextViewForNoData();
            }
            // Resetting requestFrom marks the request as handled so the next load starts without
            // an origin.
            requestFrom = -1;
        }
    }

    static class SleepItemHolder {

        TextView date;
        TextView target;
        LinearLayout layout;
        ImageButton imgTimeLine;
        LinearLayout layoutTimeLine;
        LinearLayout layoutArrow;
    }

    /**
     * One row of the sleep list. viewType selects the layout, and only LIST rows carry a
     * measurement used for ordering.
     */
    private class SleepItem implements Comparable<SleepItem> {
        public static final int OVERVIEW = 0;
        public static final int GRAPH = 1;
        public static final int LIST_HEADER = 2;
        public static final int LIST = 3;
        public static final int NUMBER_OF_VIEWS = 4;
        /**
         * Number of rows that are not measurements and that precede the list entries.
         */
        public static final int DEFAULT_SIZE = 3;


        public SleepMeasurements measurement;

        public int viewType;

        public SleepItem(SleepMeasurements measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(SleepItem https) {
            // LIST items sort newest first by timestamp in seconds. For example, this item at
            // 2,000,000 ms against another at 1,000,000 ms gives 1000 - 2000 = -1000, so this one
            // comes first. Against any other view type, 1 is returned, so this item sorts after
            // it.
            if (https.viewType == LIST) {
                //sort the list elements according to the timestamp in backwards sorted order
                return (int) (https.measurement.getMeasurementTimeStamp() / 1000L - measurement.getMeasurementTimeStamp() / 1000L);
            } else {
                return 1;
            }
        }
    }
}
