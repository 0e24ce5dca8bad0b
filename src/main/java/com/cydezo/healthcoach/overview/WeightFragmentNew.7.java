package com.cydezo.healthcoach.overview;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;

/**
 * This fragment contains Weight overview and related functional implementation
 */
public class WeightFragmentNew extends Fragment implements View.OnClickListener{
    // Tags for debugging purpose.
    private static final String TAG;

    private int requestFrom;
    private TextView tvCurrentWeightValue, tvCurrentWeightUnit, tvWeightDataListWeightUnit;
    private ArrayList<ScaleMeasurement> mWeightMeasurementList;
    private int noOfMeasurements;
    private boolean isRecordUpdatedForGraphAndDatalist;
    private int currentPosition;
    private String currentGraphType;
    private String currentGraphModeText;
    private String currentSelectedGraph;
    private boolean isGraphReset;
    private String strLastTimestamp;
    private GewichtDataHelper mGewichtDataHelper;
    private ArrayList<GraphData> graphDatas;
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    private int overViewCurrentMeasurementId;

    // Graph and tab views
    private GraphicalView mChart;
    private TimeSeries mCurrentSeries;
    private CenteringTabLayout mTabLayout;

    // Custom adapter implementation.
    private WeightListAdapter mAdapter;

    private List<WeightItem> mWeightItems;

    private DecimalFormat newDecimalFormat;

    // Parameters for fetching a page of weight measurements
    private class MeasurementParam {
        private int id;
        private int limit;
        private String measurementTime;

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
     * Otto may deliver the event off the main thread, so every view change is posted to the UI
     * thread. Scale changes are handled first and settings changes second. Each setting flag in
     * Constants is a one-shot flag that is reset here once it has been handled.
     */
    @Subscribe
    public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
        final OverviewDataUpdateEvent mEvent = event;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Scale data -> " + mEvent.isScaleDataUpdated());
                if(mEvent.isScaleDataUpdated()) {
                    // the data came from overview weight fragment
                    requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                    MeasurementParam mParam = null;
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    strLastTimestamp = mGewichtDataHelper.getLastScaleMeasurementTimestamp();
                    noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();
                    // A null or empty timestamp or a zero count means no measurements remain. All
                    // cached lists, tabs and the chart series are emptied, so the screen shows the
                    // no-data state instead of stale values.
                    if(strLastTimestamp == null || strLastTimestamp.equals("") || noOfMeasurements == 0) {
                        mWeightMeasurementList.clear();
                        clearWeightItems();
                        graphDateClassesForDay.clear();
                        graphDateClassesForMonth.clear();
                        graphDateClassesForWeek.clear();
                        graphDateClassesForYear.clear();
                        mCurrentSeries.clear();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideTextViewForNoData();
                                mAdapter.notifyDataSetChanged();
                                mTabLayout.removeAllTabs();
                                mChart.repaint();
                            }
                        });
                    } else {
                        // If measurements are already loaded, only the new range is fetched and
                        // merged. Otherwise the first page is loaded from scratch.
                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            // call function which will fetch new items between time stamps.
                            setWeightOverviewAfterUpdate();
                        } else {
                            mParam = new MeasurementParam();
                            // An id of -1 with a limit of 10 asks for the first page of 10
                            // measurements, counted back from the end of the newest measurement's
                            // day.
                            mParam.setId(-1);
                            mParam.setLimit(10);
                            try {
                                // Moving to the day's maximum includes every measurement taken on
                                // the last day, not just those up to its exact timestamp.
                                cal.setTime(sdf.parse(strLastTimestamp));
                                cal.setTime(GraphDatalistHelper.getMaximumOfDay(cal.getTime()));
                                mParam.setMeasurementTime(sdf.format(cal.getTime()));
                                new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mParam);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // This flag tells the graph task that the data changed, so the graph and
                        // list are rebuilt in both branches above.
                        isRecordUpdatedForGraphAndDatalist = true;
                        new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                    }
                    setSpinnerGraphMode();
                    setSpinnerGraphType();
                }

                Log.d(TAG, "event.isSettingsUpdated() -> " + mEvent.isSettingsUpdated());
                if(mEvent.isSettingsUpdated()) {
                    boolean isUnitFormatChanged = false, isTimeFormatChanged = false, isLanguageChanged = false, isDateFormatChanged = false;
                    if(Constants.isLanguageChanged){
                        isLanguageChanged = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateViewForOverview();
                                updateViewForGraph();
                                updateViewForDataList();
                                updateViewForStickyHeader();
                                initDecimalFormat(false);
                                setNumbers();
                            }
                        });
                        // The flag is cleared right after posting. The Runnable runs later, so the
                        // reset must not depend on it having run.
                        Constants.isLanguageChanged = false;
                    }
                    if (Constants.isDateFormatChanged){
                        isDateFormatChanged = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The tab labels are rebuilt only when tabs exist. Each mode reads
                                // the first start date and last end date of its cached ranges, so
                                // the matching list must be non-empty whenever tabs are shown.
                                if(mTabLayout != null && mTabLayout.getTabCount() > 0) {
                                    // to show the tab new tab using new date format.
                                    ArrayList<String> measureDatesList = mGewichtDataHelper.getWeightDates(Constants.USER_ID);
                                    ArrayList<GraphDateClass> graphDateClassArrayList = new ArrayList<GraphDateClass>();
                                    if(currentGraphModeText.equals("Day")){
                                        graphDateClassArrayList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForDay.get(0).getStartDate(), graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(), measureDatesList);
                                    }
                                    if(currentGraphModeText.equals("Week")){
                                        graphDateClassArrayList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForWeek.get(0).getStartDate(), graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(), measureDatesList);
                                    }
                                    // The mode strings are compared exactly as written: "Day",
                                    // "Week", "MONTH" and "Year". A mode that matches none of them
                                    // leaves the list empty, so no tab is relabelled.
                                    if(currentGraphModeText.equals("MONTH")){
                                        graphDateClassArrayList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForMonth.get(0).getStartDate(), graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(), measureDatesList);
                                    }
                                    if(currentGraphModeText.equals("Year")){
                                        graphDateClassArrayList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForYear.get(0).getStartDate(), graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(), measureDatesList);
                                    }
                                    // Labels are assigned by index, which assumes the regenerated
                                    // list matches the existing tab order and does not exceed the
                                    // tab count.
                                    for (int i = 0; i < graphDateClassArrayList.size(); i++) {
                                        mTabLayout.getTabAt(i).setText(graphDateClassArrayList.get(i).getShowDate());
                                    }
                                    setXLabelsAfterChange(graphDatas, currentGraphModeText);
                                }
                            }
                        });

                        Constants.isDateFormatChanged = false;
                    }
                    // A time-format change needs no separate redraw. It only marks the date/time
                    // text and adapter for refresh further down.
                    if(Constants.isTimeFormatChanged){
                        isTimeFormatChanged = true;
                        Constants.isTimeFormatChanged = false;
                    }
                    if(Constants.isUnitFormatChanged){
                        isUnitFormatChanged = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateViewForGraph();
                                updateViewForStickyHeader();
                                // This compares references with ==, so it only matches when
                                // currentSelectedGraph holds the same String instance as the
                                // literal.
                                if(currentSelectedGraph == "Weight"){
                                    isGraphReset = true;
                                    fillData(currentSelectedGraph);
                                }
                                // The current value is read at currentPosition and shown in
                                // kilograms or pounds according to the global metric setting. This
                                // requires currentPosition to be a valid index into
                                // mWeightMeasurementList.
                                if (Constants.METRIC_FORMAT.equals("Metric")) {
                                    if(tvCurrentWeightValue != null)
                                        tvCurrentWeightValue.setText(newDecimalFormat.format(mWeightMeasurementList.get(currentPosition).getWeightKg()));
                                    if(tvWeightDataListWeightUnit != null){
                                        tvWeightDataListWeightUnit.setText(R.string.Unit_Kg);
                                    }
                                    if(tvCurrentWeightUnit != null)
                                        tvCurrentWeightUnit.setText(R.string.Unit_Kg);
                                } else {
                                    if(tvCurrentWeightValue != null)
                                        tvCurrentWeightValue.setText(newDecimalFormat.format(mWeightMeasurementList.get(currentPosition).getWeightPound()));
                                    if(tvWeightDataListWeightUnit != null){
                                        tvWeightDataListWeightUnit.setText(R.string.Unit_lb);
                                    }
                                    if(tvCurrentWeightUnit != null)
                                        tvCurrentWeightUnit.setText(R.string.Unit_lb);
                                }
                            }
                        });

                        Constants.isUnitFormatChanged = false;
                    }

                    // The date/time text of the shown measurement depends on both the date format
                    // and the time format, so it is refreshed when either one changes.
                    if(isDateFormatChanged || isTimeFormatChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setMeasurementDateTime(mWeightMeasurementList.get(currentPosition));
                            }
                        });
                    }

                    if(isUnitFormatChanged || isLanguageChanged || isDateFormatChanged || isTimeFormatChanged){
                        // The adapter is only refreshed when there are more than two weight items.
                        if(mWeightItems !=null && mWeightItems.size()>2){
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

    /**
     * Loads only the measurements newer than the oldest one already held, up to the end of the day
     * of the newest stored timestamp. The id at currentPosition is saved before the fetch so the
     * overview can return to the same measurement afterwards. Precondition: mWeightMeasurementList
     * is non-empty, which the caller checks.
     */
    private void setWeightOverviewAfterUpdate(){
        String startDate;
        String endDate;
        Calendar cal = Calendar.getInstance();
        // This formatter uses the default locale, while the event handler parses the same pattern
        // with Locale.ENGLISH. Both must read the stored "yyyy-MM-dd HH:mm:ss" strings the same
        // way for the range to be built.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The last list element is used as the lower bound of the range, so the list is expected
        // to run newest first with the oldest entry at the end.
        int lastItemIndex = mWeightMeasurementList.size()-1;
        String lastMeasurementTime = mWeightMeasurementList.get(lastItemIndex).getMeasurementTime();
        overViewCurrentMeasurementId = mWeightMeasurementList.get(currentPosition).getScaleMeasurementID();
        GraphDateClass graphDateClass = new GraphDateClass();
        try {
            cal.setTime(sdf.parse(lastMeasurementTime));
            startDate = sdf.format(cal.getTime());

            // Stretching the end to the day's maximum keeps later measurements from that same day
            // inside the range.
            cal.setTime(sdf.parse(strLastTimestamp));
            cal.setTime(GraphDatalistHelper.getMaximumOfDay(cal.getTime()));
            endDate = sdf.format(cal.getTime());

            graphDateClass.setStartDate(startDate);
            graphDateClass.setEndDate(endDate);
            // Any parse failure is caught below and skips the fetch, so the list keeps its old
            // contents.
            new FetchWeightMeasurementTaskBetweenDates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
