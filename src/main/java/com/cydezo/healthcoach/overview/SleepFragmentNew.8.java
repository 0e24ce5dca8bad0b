package com.cydezo.healthcoach.overview;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepFragmentNew extends Fragment implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger(SleepFragmentNew.class);
    private static final String TAG = SleepFragmentNew.class.getSimpleName();

    private TextView tvMeasurementTimestamp;
    private String strLastTimestamp;

    private CenteringTabLayout mTabLayout;
    private ArrayList<SleepAverage> graphDatas;

    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;

    private int currentPosition;
    private String currentGraphModeText;
    private String currentGraph;
    private String currentGraphType;
    private int currentGraphMode ;

    private TimeSeries mDeepSleepSeries;
    private TimeSeries mLightSleepSeries;
    private TimeSeries mAwakeSeries;
    private TimeSeries mGoalSleepSeries;

    private XYMultipleSeriesRenderer mRenderer;

    private GraphicalView mChart;
    private String recordDate;
    private int currentTab;
    private SleepDataHelper mSleepDataHelper;
    private ArrayList<SleepMeasurements> mSleepMeasurementList;

    private int requestFrom;
    private int noOfMeasurements;
    private TimeSeries mDeepSleepSeriesTimeline;
    private TimeSeries mLightSleepSeriesTimeline;
    private TimeSeries mAwakeSeriesTimeline;
    private TimeSeries mFakeSeriesTimeline;

    private GraphicalView mChartTimeline;
    private List<GraphData> sleepTimelineDetails;

    private int masterId;

    private CenteringTabLayout mTabLayoutTimeline;
    private TextView tvNoDataTimeline;
    private int overViewCurrentMeasurementId;
    private boolean isRecordUpdatedForGraphAndDatalist;

    private List<SleepItem> mSleepItems;

    private boolean isTimelineRecordUpdated;

    private SleepListAdapter mAdapter;
    private class MeasurementParam {

        private int id;
        private String measurementDate;
        private int limit;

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

    @Subscribe
    public void onOverviewDataUpdate(final OverviewDataUpdateEvent event) {

        // Otto may deliver the event off the main thread, so all view and list updates below are
        // posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d("TTT", "Sleep data -> " + event.isSleepDataUpdated());

                if (event.isSleepDataUpdated()) {
                    //Update : Sleep fragment data according to updated data

                    requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();

                    final Calendar calendarInstance = Calendar.getInstance();
                    final SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                    strLastTimestamp = mSleepDataHelper.getLastSleepMeasurementTimestamp();
                    noOfMeasurements = mSleepDataHelper.getMeasurementsCount();

                    // A record count of zero, or a null or empty last timestamp, counts as no
                    // sleep history, and the else branch then wipes every list, series, tab and
                    // chart.
                    if (strLastTimestamp != null && !strLastTimestamp.equals("") && noOfMeasurements != 0) {


                        // With measurements already loaded, only the range from the last loaded
                        // item's date to the end of the newest measurement's day is fetched,
                        // rather than the whole history again.
                        if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
                            String mdate = mSleepMeasurementList.get(mSleepMeasurementList.size()-1).getDate();
                            // currentPosition indexes mSleepMeasurementList, so it must stay
                            // within the list's bounds or this throws.
                            overViewCurrentMeasurementId = mSleepMeasurementList.get(currentPosition).getSleepMasterId();

                            GraphDateClass graphDateData = new GraphDateClass();

                            try {

                                calendarInstance.setTime(sdfInput.parse(mdate));
                                graphDateData.setStartDate(sdfInput.format(calendarInstance.getTime()));

                                calendarInstance.setTime(sdfInput.parse(strLastTimestamp));

                                // The end is pushed to the last moment of that day so measurements
                                // later on the same day fall inside the range.
                                calendarInstance.setTime(GraphDatalistHelper.getMaximumOfDay(calendarInstance.getTime()));
                                graphDateData.setEndDate(sdfInput.format(calendarInstance.getTime()));

                                // A parse failure in either date skips this fetch, but the graph
                                // and timeline fetches below still run.
                                new FetchSleepMeasurementTaskBetweenDates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateData);

                            }catch(Exception e){
                                e.printStackTrace();
                            }





                        } else {
                            // Fetch the sleep measurements up to the end of the last measurement day

                            MeasurementParam param = new MeasurementParam();
                            // An id of -1 together with a limit of 50 asks for the first page of
                            // up to 50 measurements ending at the computed date.
                            param.setId(-1);
                            param.setLimit(50);

                            try {

                                calendarInstance.setTime(sdfInput.parse(strLastTimestamp));
                                calendarInstance.setTime(GraphDatalistHelper.getMaximumOfDay(calendarInstance.getTime()));


                                param.setMeasurementDate(sdfInput.format(calendarInstance.getTime()));
                                FetchSleepMeasurementTask sleepMeasurementTask = new FetchSleepMeasurementTask();
                                sleepMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);

                            } catch(Exception e){
                                e.printStackTrace();
                            }


                        }

                        // Fetch data for Hypnogram and Graph


                        isRecordUpdatedForGraphAndDatalist = true;


                        new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);

                        fillTimelineData(masterId);

                        mChartTimeline.repaint();

                        // The timeline task is started only after this flag is set.
                        isTimelineRecordUpdated = true;


                        new SleepTimelineTabTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {

                        mSleepMeasurementList.clear();
                        sleepTimelineDetails.clear();
                        clearSleepItems();
                        graphDateClassesForDay.clear();
                        graphDateClassesForMonth.clear();
                        graphDateClassesForWeek.clear();
                        graphDateClassesForYear.clear();

                        mAwakeSeries.clear();
                        mDeepSleepSeries.clear();
                        mLightSleepSeries.clear();
                        mGoalSleepSeries.clear();

                        mDeepSleepSeriesTimeline.clear();
                        mLightSleepSeriesTimeline.clear();
                        mAwakeSeriesTimeline.clear();
                        mFakeSeriesTimeline.clear();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideTextViewForNoData();

                                mAdapter.notifyDataSetChanged();

                                mTabLayout.removeAllTabs();
                                mTabLayoutTimeline.removeAllTabs();

                                mChart.repaint();
                                mChartTimeline.repaint();
                            }
                        });
                    }

                    // This runs in both branches so the graph mode controls match the new data,
                    // including when the data is empty.
                    setSpinnerGraphMode();

                } // end if :- isSleepDataUpdated



                if (event.isSettingsUpdated()) {

                    boolean isLangChanged = false;
                    boolean isDateChanged = false;
                    boolean isTimeChanged = false;

                    if (Constants.isLanguageChanged) {

                        getActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateViewForOverview();
                                        updateViewForGraph();
                                        updateViewForDataList();
                                        updateViewForStickyHeader();

                                        if (tvNoDataTimeline != null){
                                            tvNoDataTimeline.setText(R.string.Sleep_Time_Line_NoData);
                                        }
                                    }
                                });

                        // The global flag is reset once handled, so later events do not redo the
                        // language refresh.
                        Constants.isLanguageChanged = false;

                        isLangChanged = true;

                    }

                    if (Constants.isDateFormatChanged) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Tabs are relabelled only when they already exist; each branch
                                // below reads the first and last entries of its period list, so
                                // that list must not be empty.
                                if (mTabLayout != null && mTabLayout.getTabCount() > 0) {

                                    ArrayList<String> dateList = mSleepDataHelper.getSleepDates(Constants.USER_ID);
                                    ArrayList<GraphDateClass> graphList = new ArrayList<>();

                                    // These mode strings are compared case-sensitively and must
                                    // match exactly, including the upper-case "MONTH".
                                    if (currentGraphModeText.equals("Day")) {

                                        graphList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForDay.get(0).getStartDate(),
                                                graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(),
                                                dateList);
                                    }

                                    if (currentGraphModeText.equals("Week")) {

                                        graphList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForWeek.get(0).getStartDate(),
                                                graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(),
                                                dateList);
                                    }

                                    if (currentGraphModeText.equals("MONTH")) {

                                        graphList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForMonth.get(0).getStartDate(),
                                                graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(),
                                                dateList);
                                    }

                                    if (currentGraphModeText.equals("Year")) {

                                        graphList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForYear.get(0).getStartDate(),
                                                graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(),
                                                dateList);
                                    }

                                    // Labels are applied by index, so graphList must not be longer
                                    // than the tab count.
                                    for (int i = 0; i < graphList.size(); i++) {
                                        mTabLayout.getTabAt(i).setText(graphList.get(i).getShowDate());
                                    }

                                    setXLabelsAfterChange(graphDatas, currentGraphModeText);
                                }

                            }
                        });

                        Constants.isDateFormatChanged = false;

                        isDateChanged = true;
                        // A date format change also counts as a language change so the list
                        // adapter below reformats its dates.
                        isLangChanged = true;
                    }

                    if (Constants.isTimeFormatChanged) {

                        Constants.isTimeFormatChanged = false;
                        isTimeChanged = true;
                        // A time format change has no separate handler and is covered by the
                        // timestamp and adapter refreshes below.
                        isLangChanged = true;

                    }

                    if (Constants.isUnitFormatChanged) {

                        Constants.isUnitFormatChanged = false;

                    }

                    if (isDateChanged || isTimeChanged) {
                        getActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        setDate(mSleepMeasurementList.get(currentPosition));
                                    }
                                }
                        );
                    }

                    if (isLangChanged) {
                        // The adapter refresh runs only when there are more than three items.
                        if (mSleepItems != null && mSleepItems.size() > 3) {

                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            mAdapter.setDateFormat();
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });

                        }
                    }

                } // end if : isSettingsUpdated

            }
        });


    }



    /**
     * Converts the stored "yyyy-MM-dd HH:mm:ss" date into the user's Constants.DATE_FORMAT for the
     * header; a null measurement or an empty date leaves the header unchanged.
     */
    private void setDate(SleepMeasurements sleepMeasurements) {
        if (sleepMeasurements != null) {
            recordDate = sleepMeasurements.getDate();

            if (!recordDate.equals("")){
                SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    Date inputDate = sdfInput.parse(recordDate);
                    SimpleDateFormat sdfOutput = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                    recordDate = sdfOutput.format(inputDate);

                    if (tvMeasurementTimestamp != null) {
                        tvMeasurementTimestamp.setText(recordDate);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "setDate()", e);
                    // On a parse failure the header is cleared, so no raw or stale date stays
                    // visible.
                    tvMeasurementTimestamp.setText("");
                }
            }
        }
    }


    /**
     * Rebuilds the custom X axis labels for the current graph period after a format change, then
     * repaints the chart.
     */
    private void setXLabelsAfterChange(ArrayList<SleepAverage> graphData, String graphMode) {

        mRenderer.clearXTextLabels();
        int i = 1;
        Date minDate = null;
        Date maxDate = null;
        SleepAverage tempGraph;
        Date mDate = null;
        int size = graphData.size() - 1;


        // The list is walked from the last index to the first: the first pass (index size) sets
        // minDate, and every later pass overwrites maxDate, leaving it at index 0.
        for (int j = size; j >= 0; j--) {

            tempGraph = graphData.get(j);

            try {
                if (graphMode.equals("Day") || graphMode.equals("Week") || graphMode.equals("MONTH"))
                {
                    // In graph mode 3 each point is placed at the first date of its year; the
                    // other modes parse the point's own date.
                    if(currentGraphMode==2) {
                        mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(tempGraph.getDate());
                    }
                    else if(currentGraphMode==3)
                    {
                        ArrayList<Date> dateMinMax = GraphUtilities.getYearsStartEndDate(tempGraph.getYear());
                        mDate = dateMinMax.get(0);
                    }
                    else {

                        mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(tempGraph.getDate());
                    }
                } else if (graphMode.equals("Year"))
                {
                    if(currentGraphMode==2 || currentGraphMode==-1)
                        mDate = new SimpleDateFormat("MM-yyyy",Locale.getDefault()).parse(tempGraph.getMonth()+"-"+tempGraph.getYear());
                    else if(currentGraphMode==3)
                    {
                        ArrayList<Date> dateMinMax = GraphUtilities.getYearsStartEndDate(tempGraph.getYear());
                        mDate = dateMinMax.get(0);
                    }
                    else {
                        mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(tempGraph.getDate());
                    }
                }

                if (i == 1) {
                    minDate = mDate;
                } else {
                    maxDate = mDate;
                }

            } catch (Exception e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - " , e);
            }

            i++;
        }

        // A list with one element makes only one pass, so the max is copied from the min to give a
        // single-point range.
        if (size == 0) {
            maxDate = minDate;
        }

        long interval;

        // Label interval in milliseconds: 31 days, 7 days, 372 days or 1 day
        if(currentGraphMode==2)
        {
            interval=2678400000L;
        }
        else if(currentGraphMode==1)
        {
            interval=604800000L;
        }
        else if(currentGraphMode==3)
        {
            interval=32140800000L;
        }
        else
        {
            interval=86400000L;
        }

        if (currentGraph.equals("Day")) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date runDate = null;
            try {
                // Formatting and re-parsing with "yyyy-MM-dd" removes the time of day, putting the
                // last label at midnight.
                runDate = sdf.parse(sdf.format(maxDate));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - " , e);
            }
            List<Long> xValues = GraphUtilities.generateDateLables(minDate, runDate, 86400000L, interval);

            String dateFormat;

            // The tick label shows only day and month: "yyyy-MM-dd" keeps "MM-dd" from index 5,
            // and other formats keep their first five characters, for example "dd.MM.yyyy" gives
            // "dd.MM".
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 5);
            }

            // Where the year is still present, it is shortened to two digits.
            dateFormat = dateFormat.replace("yyyy", "yy");

            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

            String date;
            for (long xCordinate : xValues) {
                date = formatter.format(new Date(xCordinate));

                mRenderer.addXTextLabel(xCordinate, date);
            }

        } else if (currentGraph.equals("Week")) {

            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            List<Long> xValues = new ArrayList<Long>();
            try {
                // The week range comes from the tab selected by currentTab, not from the data
                // points.
                xValues.addAll(GraphUtilities.generateDateLables(sdf1.parse(graphDateClassesForWeek.get(currentTab).getStartDate()), sdf1.parse(graphDateClassesForWeek.get(currentTab).getEndDate()), 604800000L,interval));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - " , e);
            }

            String dateFormat;

            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 5);
            }

            dateFormat = dateFormat.replace("yyyy", "yy");

            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

            String date;
            for (long xCordinate : xValues) {
                date = formatter.format(new Date(xCordinate));
                mRenderer.addXTextLabel(xCordinate, date);
            }

        } else if (currentGraph.equals("MONTH")) {

            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            Calendar c=Calendar.getInstance();
            Date minimumMonth;
            Date maximumMonth;

            List<Long> xValues = new ArrayList<Long>();
            try {
                minimumMonth = sdf1.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                maximumMonth=sdf1.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
                c.setTime(minimumMonth);
                int totalDaysOfMinMonth = (c.getActualMaximum(Calendar.DAY_OF_MONTH));
                c.setTime(maximumMonth);
                // The axis starts the length of the start month back from the end date, plus one
                // day: an end of the 31st with a 28-day start month gives 31 - 28 + 1 = the 4th.
                // Calendar is lenient by default, so a negative day rolls back into the previous
                // month.
                c.set(Calendar.DATE, ((c.get(Calendar.DATE)-totalDaysOfMinMonth)+1));
                xValues.addAll(GraphUtilities.generateDateLables(c.getTime(), maximumMonth, 2678400000L,interval));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - " , e);
            }

            String dateFormat;

            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 5);
            }

            dateFormat = dateFormat.replace("yyyy", "yy");

            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

            String date;
            for (int labelIndex = 0; labelIndex < xValues.size(); labelIndex++){
                // Only every sixth tick gets text; the rest get empty labels so their grid
                // positions remain without crowding the axis.
                if ((labelIndex%6) == 0){
                    date = formatter.format(new Date(xValues.get(labelIndex)));
                    mRenderer.addXTextLabel(xValues.get(labelIndex), date);
                }else{
                    mRenderer.addXTextLabel(xValues.get(labelIndex), "");
                }
            }

        } else if (currentGraph.equals("Year")) {


            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            List<Long> xValues = new ArrayList<Long>();


            Calendar c=Calendar.getInstance();
            Date minimumDate;
            Date maxMonthDate;

            try {
                minimumDate = sdf1.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                maxMonthDate = sdf1.parse(graphDateClassesForYear.get(currentTab).getEndDate());
                c.setTime(maxMonthDate);
                // The end date is moved to the first day of its month so the last label lines up
                // with the monthly ticks.
                int maxmumDate = (c.getActualMinimum(Calendar.DAY_OF_MONTH));
                c.set(Calendar.DATE, maxmumDate);
                xValues.addAll(GraphUtilities.generateDateLables(minimumDate, c.getTime(), 2678400000L, interval));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - " , e);
            }


            SimpleDateFormat formatter=new SimpleDateFormat(GraphDatalistHelper.getYearFormat(2,2,0), Locale.getDefault());

            String date;
            for (int labelIndex = 0; labelIndex < xValues.size(); labelIndex++){
                // Every second monthly tick is labelled, and the others stay blank.
                if ((labelIndex%2) == 0){
                    date = formatter.format(new Date(xValues.get(labelIndex)));
                    mRenderer.addXTextLabel(xValues.get(labelIndex), date);
                }else{
                    mRenderer.addXTextLabel(xValues.get(labelIndex), "");
                }
            }


        }

        // Zero turns off the chart's automatic numeric X labels, so only the text labels added
        // above are shown.
        mRenderer.setXLabels(0);
        mChart.repaint();
    }




}
