package com.cydezo.healthcoach.overview;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.squareup.otto.Subscribe;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.AnnotationSeries;
import org.achartengine.model.TimeSeries;

/**
 * Fragment showing blood pressure measurements as a chart, date tabs and a list; it reacts to
 * overview update events to reload data or reformat what is shown.
 */
public class BloodPressureFragmentNew extends Fragment implements View.OnClickListener {

    private CenteringTabLayout mTabLayout = null;


    private ArrayList<GraphDateClass> graphDateClassesForDay = null;
    private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
    private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
    private ArrayList<GraphDateClass> graphDateClassesForYear = null;

    private GraphicalView mChart = null;
    private TimeSeries mDiastolicSeries = null;
    private TimeSeries mSystolicSeries = null;
    private TimeSeries mPulseSeries = null;
    private AnnotationSeries mAnnotationSeries = null;
    private static final String TAG;
    private BloodPressureListAdapter mAdapter;
    private TextView tvMeasurementTimestamp;
    private TextView tvPulse;
    private BlutDruckDataHelper mBlutDruckDataHelper;
    private List<BloodPressureItem> mBloodPressureItems;
    private int overViewCurrentMeasurementId;
    private ArrayList<BPMeasurements> mBloodPressureMeasurementList;
    private int currentPosition;
    private boolean isRecordUpdatedForGraphAndDatalist;
    private String strLastTimestamp;
    private int noOfMeasurements;
    private int requestFrom;
    private ArrayList<GraphData> graphDatas;

    private String currentGraphType;
    private String currentGraphModeText;

    private class MeasurementParam {
        private int id;
        private String measurementTime;
        private int limit;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getMeasurementTime() {
            return measurementTime;
        }

        public void setMeasurementTime(String measurementTime) {
            this.measurementTime = measurementTime;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }
    }


    /**
     * Otto delivers events on the posting thread, so the whole handler is moved onto the UI thread
     * before touching views or the fragment's lists.
     */
    @Subscribe
    public void onOverviewDataUpdate(final OverviewDataUpdateEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "BloodPressure data -> " + event.isBloodPressureDataUpdated());
                if (event.isBloodPressureDataUpdated()) {
                    requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat measurementDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    strLastTimestamp = mBlutDruckDataHelper.getLastBPMeasurementTimestamp();
                    noOfMeasurements = mBlutDruckDataHelper.getMeasurementsCount();

                    // A null or empty last timestamp, or a count of zero, means the current user
                    // has no measurements; every cached list, chart series and tab is emptied so
                    // nothing from earlier data remains visible.
                    if ((strLastTimestamp == null) || (strLastTimestamp.equals("")) || (noOfMeasurements == 0)) {
                        //Clearing table data if no record present for current user
                        mBloodPressureMeasurementList.clear();
                        clearBloodPressureItems();
                        graphDateClassesForDay.clear();
                        graphDateClassesForMonth.clear();
                        graphDateClassesForWeek.clear();
                        graphDateClassesForYear.clear();
                        mDiastolicSeries.clear();
                        mAnnotationSeries.clear();
                        mSystolicSeries.clear();
                        mPulseSeries.clear();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideTextViewForNoData();
                                tvPulse.setVisibility(View.GONE);
                                mAdapter.notifyDataSetChanged();
                                mTabLayout.removeAllTabs();
                                mChart.repaint();
                            }
                        });
                    } else {

                        // When a list is already loaded, the reload covers from the oldest loaded
                        // entry (the last element) up to the end of the day of the newest stored
                        // measurement, so the range already shown is kept and newer records are
                        // added.
                        if ((mBloodPressureMeasurementList != null) && (mBloodPressureMeasurementList.size() > 0)) {
                            String strStartDate = mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementTime();
                            // currentPosition must be a valid index into the loaded list; the id
                            // of the entry at that position is remembered so the overview can stay
                            // on the same measurement after reloading.
                            overViewCurrentMeasurementId = mBloodPressureMeasurementList.get(currentPosition).getMeasurementID();

                            GraphDateClass graphDateClass = new GraphDateClass();
                            try {
                                calendar.setTime(measurementDateFormat.parse(strStartDate));
                                String strCalculatedStartDate = measurementDateFormat.format(calendar.getTime());
                                graphDateClass.setStartDate(strCalculatedStartDate);

                                calendar.setTime(measurementDateFormat.parse(strLastTimestamp));
                                // The end date is pushed to the end of its day, so measurements
                                // taken later on that day fall inside the range; for example
                                // "2020-03-05 08:15:00" becomes that day's last moment, formatted
                                // with the same pattern.
                                Date maxDate = GraphDatalistHelper.getMaximumOfDay(calendar.getTime());
                                calendar.setTime(maxDate);
                                String strCalculatedEndDate = measurementDateFormat.format(calendar.getTime());
                                graphDateClass.setEndDate(strCalculatedEndDate);

                                FetchBloodPressureMeasurementTaskBetweenDates fetchBloodPressureMeasurementTaskBetweenDates = new FetchBloodPressureMeasurementTaskBetweenDates();
                                fetchBloodPressureMeasurementTaskBetweenDates.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no list loaded yet, the first page is fetched with id -1 and a
                            // limit of 10, counting back from the end of the day of the newest
                            // measurement.
                            MeasurementParam measurementParam = new MeasurementParam();
                            measurementParam.setId(-1);
                            measurementParam.setLimit(10);
                            try {
                                calendar.setTime(measurementDateFormat.parse(strLastTimestamp));
                                Date maxDate = GraphDatalistHelper.getMaximumOfDay(calendar.getTime());
                                calendar.setTime(maxDate);
                                String strCalculatedEndDate = measurementDateFormat.format(calendar.getTime());
                                measurementParam.setMeasurementTime(strCalculatedEndDate);
                                FetchBloodPressureMeasurementTask fetchBloodPressureMeasurementTask = new FetchBloodPressureMeasurementTask();

                                fetchBloodPressureMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, measurementParam);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Set before the graph task starts, so the flag is already true when that
                        // task runs in the background.
                        isRecordUpdatedForGraphAndDatalist = true;
                        FetchGraphMeasurementTask fetchMeasurementTask = new FetchGraphMeasurementTask();
                        fetchMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                    }

                    // The graph mode and type selectors are refreshed whether data was cleared or
                    // reloaded.
                    setSpinnerGraphMode();
                    setSpinnerGraphType();
                }

                if (event.isSettingsUpdated()) {
                    // Marks that list dates need reformatting; language, date and time changes set
                    // it, a unit change does not.
                    boolean isDataFormatUpdated = false;
                    // only a date or time format change affects the shown measurement timestamp
                    boolean isDateTimeFormatUpdated = false;
                    // The static change flags are reset here after use, so each settings change is
                    // handled only once.
                    if (Constants.isLanguageChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateViewForOverview();
                                updateViewForGraph();
                                updateViewForDataList();
                                updateViewForStickyHeader();
                                changeSeriesLanguage();
                            }
                        });
                        Constants.isLanguageChanged = false;
                        isDataFormatUpdated = true;
                    }
                    if (Constants.isDateFormatChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Tabs exist only when data is loaded; with no tabs, relabelling
                                // is skipped and the period lists are not read, which prevents
                                // index errors on empty lists.
                                if ((mTabLayout != null) && (mTabLayout.getTabCount() > 0)) {
                                    ArrayList<String> dates = mBlutDruckDataHelper.getBloodPressureDates(Constants.USER_ID);
                                    ArrayList<GraphDateClass> labelsDate = new ArrayList<>();
                                    // Labels are rebuilt for the whole range of the current mode,
                                    // from the first period's start to the last period's end, then
                                    // applied to the existing tabs by position, so labelsDate must
                                    // not be longer than the tab count.
                                    if (currentGraphModeText.equals("Day")) {
                                        labelsDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForDay.get(0).getStartDate(), graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(), dates);
                                    }
                                    // The size comparison is always true for any list, so the Week
                                    // branch depends only on the mode text.
                                    if (currentGraphModeText.equals("Week") && graphDateClassesForWeek.size() > graphDateClassesForWeek.size() - 1) {
                                        labelsDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForWeek.get(0).getStartDate(), graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(), dates);
                                    }
                                    // The mode text is matched exactly and is case sensitive, so a
                                    // mode stored as "Month" would match none of the branches and
                                    // leave the labels empty.
                                    if (currentGraphModeText.equals("MONTH")) {
                                        labelsDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForMonth.get(0).getStartDate(), graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(), dates);
                                    }
                                    if (currentGraphModeText.equals("Year")) {
                                        labelsDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForYear.get(0).getStartDate(), graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(), dates);
                                    }
                                    for (int i = 0; i < labelsDate.size(); i++) {
                                        mTabLayout.getTabAt(i).setText(labelsDate.get(i).getShowDate());
                                    }
                                    // The chart's x-axis labels are rebuilt from the cached graph
                                    // data so they match the new date format.
                                    setXLabelsAfterChange(graphDatas, currentGraphModeText);
                                }
                            }
                        });
                        Constants.isDateFormatChanged = false;
                        isDataFormatUpdated = true;
                        isDateTimeFormatUpdated = true;
                    }
                    if (Constants.isTimeFormatChanged) {
                        Constants.isTimeFormatChanged = false;
                        isDataFormatUpdated = true;
                        isDateTimeFormatUpdated = true;
                    }
                    if (Constants.isUnitFormatChanged) {
                        Constants.isUnitFormatChanged = false;
                    }

                    // The shown timestamp is refreshed only when it already has text, that is when
                    // a measurement is on screen; it is reformatted from the entry at
                    // currentPosition.
                    if (isDateTimeFormatUpdated) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tvMeasurementTimestamp != null && !tvMeasurementTimestamp.getText().toString().equals("")) {
                                    setMeasurementDateTime(mBloodPressureMeasurementList.get(currentPosition));
                                }
                            }
                        });
                    }
                    if (isDataFormatUpdated) {
                        // The adapter is told about the new date format only when there are more
                        // than three items; with three or fewer, the list keeps its current
                        // formatting.
                        if (mBloodPressureItems != null && mBloodPressureItems.size() > 3) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.setDateFormat();
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        });

    }
}
