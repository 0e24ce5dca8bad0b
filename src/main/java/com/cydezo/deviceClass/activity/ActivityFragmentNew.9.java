package com.cydezo.deviceClass.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.SHCDataPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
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

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {
    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
    private static final String TAG = ActivityFragmentNew.class.getSimpleName();

    private ActivitySensorDataHelper mActivitySensorDataHelper;
    //Overview variables
    private LinearLayout mOverviewLayout;
    //Graph variable
    private CardView mGraphLayout;
    //Datalist Variables
    private ListView mActivityList;
    private int datalistTotalMeasurements = 0;
    private LinearLayout mDataHeaderLayout;
    private TextView tvActivityDataListAchieved;
    private LinearLayout llHeaderView;
    //Filter Variable
    private SHCDataPickerDialog shcDataPickerDialog;
    private SHCTextView tvActivityPeriodChanger;
    private boolean isGraphReset;
    private ArrayList<GraphDateClass> arrSpinnerGraphDate;
    private int lastSelectedTab;
    private String currentGraphModeText;
    private String currentSelectedGraph;
    private boolean isRecordDateUpdated;
    private boolean isRecordUpdatedForGraphAndDatalist;
    private boolean isNoDataForGraphAndDatalist;
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    //Graph Variables
    private ArrayList<ActivitySensorAverage> graphDatas;

    /**
     * Adapter for the whole screen. Its first rows are the overview, graph and data list header,
     * followed by one row per measurement.
     */
    private class ActivityListAdapter extends ArrayAdapter<ActivityItem> implements View.OnClickListener {
        private List<ActivityItem> mItems;
        private LayoutInflater mInflater;
        private String strSteps = "";

        public ActivityListAdapter(Context context, List<ActivityItem> items) {
            super(context, R.layout.activity_sensor_data_portrait_list_item_new, items);

            mItems = items;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The view type is stored on each item, so one list can mix overview, graph, header and
         * measurement rows.
         */
        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).viewType;
        }

        @Override
        public int getViewTypeCount() {
            return ActivityItem.NUMBER_OF_VIEWS;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            final String mLine = "-";
            ActivityItemHolder holder = null;
            ActivityItem item = mItems.get(position);

            // The overview, graph and header views are inflated once and kept in fragment fields.
            // A recycled view of those types skips all of the holder logic below.
            if (v == null) {
                holder = new ActivityItemHolder();
                if (item.viewType == ActivityItem.OVERVIEW) {
                    v = mInflater.inflate(R.layout.activity_overview_layout, parent, false);
                    mOverviewLayout = v.findViewById(R.id.layoutOverview);
                    initOverviewLayout();
                } else if (item.viewType == ActivityItem.GRAPH) {
                    v = mInflater.inflate(R.layout.activity_graph_layout, parent, false);
                    mGraphLayout = v.findViewById(R.id.cvGraphRootLayout);
                    initFilterGraphDataListLayout();
                } else if (item.viewType == ActivityItem.LIST_HEADER) {
                    v = mInflater.inflate(R.layout.activity_list_header_layout, parent, false);
                    mDataHeaderLayout = v.findViewById(R.id.layoutDatalistHeaderActivity);
                    initializeDatalistVariables();
                } else if (item.viewType == ActivityItem.LIST) {
                    v = mInflater.inflate(R.layout.activity_sensor_data_portrait_list_item_new, parent, false);
                    holder.date = v.findViewById(R.id.label_date);
                    holder.steps = v.findViewById(R.id.label_steps);
                    holder.target = v.findViewById(R.id.label_target);
                    holder.layoutArrow = v.findViewById(R.id.layoutGridArrow);
                    holder.layout = v.findViewById(R.id.activityListRootLayout);

                }
                // This check runs only when the view is newly inflated. Recycled list rows are
                // re-styled further down, where the row that is no longer last also gets its
                // center background back.
                if (position != 0 && position == mItems.size() - 1 && item.viewType == ActivityItem.LIST) {
                    holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_bottom_list, null));
                    holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_14pt));

                }
                v.setTag(holder);

            } else if (item.viewType == ActivityItem.LIST) {
                holder = (ActivityItemHolder) v.getTag();
                // A recycled view can change between the last row and a middle row, so both
                // branches have to reset the background and padding.
                if (position != 0 && position == mItems.size() - 1) {
                    holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_bottom_list, null));
                    holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_14pt));
                } else {
                    holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_center_list, null));
                    holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0);
                }
            }
            // The header background is rebound on every call because the item count can change
            // without the header view being inflated again.
            if (item.viewType == ActivityItem.LIST_HEADER) {
                bindDesignBackground(mItems);
            }

            if (item.viewType == ActivityItem.LIST) {
                // If parsing fails, actualDate still holds the raw stored date string. strSteps
                // then keeps whatever value the previous row left.
                String actualDate = "";
                try {
                    actualDate = item.measurement.getMeasurementDate();
                    Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(actualDate);
                    actualDate = Constants.FORMATTER_HELPER.getDateFormat().format(date);
                    String totalStep = String.valueOf(item.measurement.getTotalSteps());
                    if (totalStep != null && totalStep.length() > 0)
                        strSteps = totalStep;
                    else
                        strSteps = "-";

                } catch (ParseException e) {
                    Log.e(TAG, "getView()", e);
                    log.error("getView() - ", e);
                }
                holder.date.setText(actualDate);
                // "-" marks a missing step count and is shown as is. Any other value is parsed as
                // a double and shown with grouping and no decimals, for example 12345 as "12,345"
                // in an English locale.
                if (strSteps.equals("-")) {
                    holder.steps.setText(strSteps);
                } else {
                    // Step count is formatted with the grouping separator of the app language
                    holder.steps.setText(String.format(Utility.getLocale(com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE), "%,.0f", Double.parseDouble(strSteps)));
                }
                // When METRIC_FORMAT is neither "Metric" nor "Imperial", distance stays 0 and the
                // row shows "-".
                float distance = 0;
                if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                    distance = (float) (item.measurement.getTotalDistanceKm());
                    // This also relabels the shared data list header column every time a list row
                    // is bound.
                    tvActivityDataListAchieved.setText(com.dalnenor.bleapi.R.string.lbl_Route_km);
                } else if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")) {
                    distance = (float) (item.measurement.getTotalDistanceMiles());
                    tvActivityDataListAchieved.setText(com.dalnenor.bleapi.R.string.lbl_Route_mile);
                }
                // A distance of zero or less is shown as the dash, not as "0".
                String str3 = distance > 0 ? Constants.FORMATTER_HELPER.getNewDecimalFormatForKm().format(distance) : mLine;
                holder.target.setText(str3);

                holder.layout.setOnClickListener(this);
            }
            return v;
        }


        @Override
        public void onClick(View view) {
            // The position comes from the ListView, so it counts the overview, graph and header
            // rows too. That matches the indexes of mItems.
            int position = -1;
            if (view.getId() == R.id.activityListRootLayout) {
                position = mActivityList.getPositionForView(view);
            }

            if (position != -1) {
                ASMeasurement measurement = mItems.get(position).measurement;

                com.obbetia.connect.healthmanager.core.util.Constants.activityContext = getActivity();
                ArrayList<ASMeasurementDetail> asMeasurementDetails = mActivitySensorDataHelper.getAllMeasurementDetailsByASMeasurementMasterId(measurement.getASMeasurementId());
                // The update screen opens only when the measurement has at least one detail. The
                // id of the first detail is the one passed on.
                if (asMeasurementDetails != null && asMeasurementDetails.size() > 0) {
                    int id = asMeasurementDetails.get(0).getASMeasurementDetailId();
                    Intent intent = new Intent(getActivity(), ActivityUpdateData.class);
                    intent.putExtra("isUpdatedRecord", true);
                    intent.putExtra("id", id);
                    intent.putExtra("measurementId", measurement.getASMeasurementId());
                    intent.putExtra("orientation", 0);
                    intent.putExtra("measurementSource", measurement.getSource());
                    intent.putExtra("dataListPositionActivity", position);
                    // Started through the host activity, so the result for request code 1020 goes
                    // to the activity, not to this fragment.
                    getActivity().startActivityForResult(intent, 1020);
                }
            }

        }

        public void bindDesignBackground(List<ActivityItem> measurements) {
            // Exactly three items means only the default rows (overview, graph and header) and no
            // measurements, given DEFAULT_SIZE of 3. In that case the header is drawn as a fully
            // rounded card with a fixed minimum height.
            if (measurements != null && measurements.size() == 3) {
                mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_all_cardview, null));
                llHeaderView.setMinimumHeight(120);
            } else {
                mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview, null));
                llHeaderView.setMinimumHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            // Posted to the UI thread rather than called in place, so the adapter is not told to
            // refresh while getView is still binding the header.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityListAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * A row of the screen list. measurement is used only for rows of type LIST.
     */
    private class ActivityItem implements Comparable<ActivityItem> {
        public static final int OVERVIEW = 0;
        public static final int GRAPH = 1;
        public static final int LIST_HEADER = 2;
        public static final int LIST = 3;
        public static final int NUMBER_OF_VIEWS = 4;
        public static final int DEFAULT_SIZE = 3;
        public ASMeasurement measurement;
        public int viewType;

        public ActivityItem(ASMeasurement measurement, int type) {
            this.measurement = measurement;
            this.viewType = type;
        }

        @Override
        public int compareTo(ActivityItem another) {
            if (another.viewType == LIST) {
                // Sorts list rows newest first: the difference of the two timestamps, in seconds,
                // is positive when the other row is newer. Dividing by 1000 before the cast to int
                // keeps the difference in range; in milliseconds, two records about 25 days apart
                // would already overflow an int.
                return (int) ((another.measurement.getMeasurementTimeStamp() / 1000) - (measurement.getMeasurementTimeStamp() / 1000));
            }
            // Any comparison against a non-list row returns 1, so overview, graph and header rows
            // count as smaller than every list row.
            return 1;
        }
    }

    static class ActivityItemHolder {
        TextView date;
        TextView steps;
        TextView target;
        LinearLayout layoutArrow;
        LinearLayout layout;
    }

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

    /**
     * Loads the date ranges that have data for the given graph mode, then rebuilds the period
     * picker tabs.
     */
    private class FetchGraphMeasurementTask extends SHCThreading<String, Void, ArrayList<GraphData>> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public ArrayList<GraphData> doInBackground(String[] strings) {
            if (mActivitySensorDataHelper != null)
                return mActivitySensorDataHelper.getActivityGraphHeaderRanges(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID, strings[0]);
            else
                return null;
        }

        @Override
        public void onPostExecute(final ArrayList<GraphData> graphDataList) {
            // All four per-mode tab lists are emptied, not just the one for the current mode. This
            // means only the current mode ever holds tabs after a load.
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
            if (arrSpinnerGraphDate != null)
                arrSpinnerGraphDate.clear();

            if (graphDataList != null && graphDataList.size() > 0) {
                ArrayList<String> mActivitySensorDates = mActivitySensorDataHelper.getActivitySensorDates(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
                ArrayList<GraphDateClass> arrGraphDate = new ArrayList<>();
                // The first returned range gives the earliest date. Tabs are generated from there
                // up to today.
                String firstSaveDate = graphDataList.get(0).getDate();
                arrGraphDate.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, firstSaveDate, com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Calendar.getInstance().getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false), mActivitySensorDates));
                // Tabs are added newest first
                for (int i = arrGraphDate.size() - 1; i > -1; i--) {
                    if (currentGraphModeText.equals("Day")) {
                        graphDateClassesForDay.add(arrGraphDate.get(i));
                    } else if (currentGraphModeText.equals("Week")) {
                        graphDateClassesForWeek.add(arrGraphDate.get(i));
                    } else if (currentGraphModeText.equals("MONTH")) {
                        graphDateClassesForMonth.add(arrGraphDate.get(i));
                    } else if (currentGraphModeText.equals("Year")) {
                        graphDateClassesForYear.add(arrGraphDate.get(i));
                    }
                    arrSpinnerGraphDate.add(arrGraphDate.get(i));
                }
                shcDataPickerDialog.refreshValues(arrSpinnerGraphDate, tvActivityPeriodChanger);
                // After a state with no data, or a plain reload, the newest tab (the last
                // generated one) is selected. After a record edit the earlier tab is kept where
                // possible.
                if (isNoDataForGraphAndDatalist) {
                    lastSelectedTab = arrGraphDate.size() - 1;
                } else if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated) {
                    // The index is pulled back only when it is greater than the size. An index
                    // equal to the size is kept unchanged.
                    if (lastSelectedTab > arrGraphDate.size())
                        lastSelectedTab = arrGraphDate.size() - 1;
                } else {
                    lastSelectedTab = arrGraphDate.size() - 1;
                }
                // The graph is redrawn after a 50 ms delay on the Handler of the current thread,
                // so the picker refresh is handled before fillData runs.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isGraphReset = true;
                        setGoalUnitAndValue();
                        fillData(currentSelectedGraph);
                    }
                }, 50);
                // Reset only after the tab choice above has read it.
                isNoDataForGraphAndDatalist = false;
            } else {
                // Remembered so the next load that does find data jumps to the newest tab.
                isNoDataForGraphAndDatalist = true;
                lastSelectedTab = 0;
                if (graphDatas != null)
                    graphDatas.clear();
                emptyGraphViewData();
            }
        }
    }

    /**
     * Counts the measurements in the selected range first. The rows themselves are loaded only
     * when the count is positive, and otherwise the list is cleared.
     */
    private class FetchCountOfActivityMeasurementTaskForDatalistByDate extends SHCThreading<GraphDateClass, Void, Integer> {

        GraphDateClass graphDateClass = null;

        @Override
        public void onPreExecute() {

        }

        @Override
        public Integer doInBackground(GraphDateClass... graphDateClass1) {
            if (mActivitySensorDataHelper != null) {
                // The range is copied here so onPostExecute can pass it on to the row load.
                graphDateClass = new GraphDateClass();
                graphDateClass.setStartDate(graphDateClass1[0].getStartDate());
                graphDateClass.setEndDate(graphDateClass1[0].getEndDate());
                String startDate = graphDateClass1[0].getStartDate();
                String endDate = graphDateClass1[0].getEndDate();
                // A missing or empty start or end date counts as zero measurements.
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals(""))
                    return mActivitySensorDataHelper.countASMeasurmentsFromStartDateToEndDate(startDate, endDate);
            }
            return 0;
        }

        @Override
        public void onPostExecute(Integer totalMeasurements) {
            // The total is stored for the data list before the rows are fetched.
            datalistTotalMeasurements = totalMeasurements;
            if (datalistTotalMeasurements > 0) {
                FetchActivityMeasurementInitialTaskForDatalist fetchActivityMeasurementInitialTaskForDatalist = new FetchActivityMeasurementInitialTaskForDatalist();
                fetchActivityMeasurementInitialTaskForDatalist.execute(graphDateClass);
            } else {
                clearActivityItems();
            }
        }
    }

    /**
     * Loads the averages for the selected period. Day mode uses its own query, which takes only
     * the start date.
     */
    private class FetchGraphDataTask extends SHCThreading<GraphDataClass, Void, ArrayList<ActivitySensorAverage>> {
        private GraphDataClass graphData = null;

        @Override
        public void onPreExecute() {

        }

        @Override
        public ArrayList<ActivitySensorAverage> doInBackground(GraphDataClass... graphDataClass) {
            if (mActivitySensorDataHelper != null) {
                graphData = graphDataClass[0];

                if (graphDataClass[0].getType().equals("Day")) {
                    return mActivitySensorDataHelper.getChartGraphDataForDayMode(graphDataClass[0].getGraphType(), graphDataClass[0].getStartDate());
                } else {
                    return mActivitySensorDataHelper.getChartGraphData(graphDataClass[0].getType(), graphDataClass[0].getGraphType(), graphDataClass[0].getStartDate(), graphDataClass[0].getEndDate());
                }
            } else
                return null;
        }

        @Override
        public void onPostExecute(ArrayList<ActivitySensorAverage> activitySensorAverages) {
            // Old points are dropped before the result is checked, so an empty result leaves the
            // graph empty instead of stale.
            if (graphDatas != null && graphDatas.size() > 0)
                graphDatas.clear();
            if (activitySensorAverages != null && activitySensorAverages.size() > 0) {
                graphDatas.addAll(activitySensorAverages);
                isGraphReset = true;
                setXAxisLabels(graphDatas, graphData.getType());
                setYAxisLabels(graphDatas, graphData.getType());
            } else {
                emptyGraphViewData();
            }
        }
    }
}
