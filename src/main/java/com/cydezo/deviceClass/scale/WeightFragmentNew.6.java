package com.cydezo.deviceClass.scale;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {
    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

    private WeightListAdapter mAdapter;
    private TextView tvLastConnectedDeviceText;
    private GewichtDataHelper mGewichtDataHelper;

    private ArrayList<ScaleMeasurement> mWeightMeasurementList;
    private SharedPreferences sharedPreferences;
    private Handler mHandler;
    private String strLastTimestamp;
    private Utilities utilities;
    private int currentTab;
    private int lastSelectedTab;
    private String currentGraphModeText, currentSelectedGraph, currentGraphType;
    private boolean isFirstTimeLiveWeight, isGraphReset, isRecordDateUpdated;
    private TabLayout tbDaysFilterGraph;
    private int currentPosition, overViewCurrentMeasurementId, noOfMeasurements, requestFrom;
    private boolean isRecordUpdatedForGraphAndDatalist;
    private List<WeightItem> mWeightItems;

    private class WeightItem implements Comparable<WeightItem> {
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        public static final int NUMBER_OF_VIEWS = 3;

        public static final int DEFAULT_SIZE = 2;

        public ScaleMeasurement measurement;
        public int viewType;

        public WeightItem(ScaleMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(WeightItem WeightItem) {
            // The rule is not symmetric: only the argument's view type is checked, so this is only
            // a consistent ordering within a list of LIST items.
            if (WeightItem.viewType == 2) {
                // Orders LIST items newest first by comparing timestamps in whole seconds, e.g.
                // 5000 ms against 2000 ms gives 5 - 2 = 3, so this item sorts after the other. Any
                // non-LIST argument returns 1, so overview and header items never compare as equal
                // to anything.
                return (int) ((WeightItem.measurement.getMeasurementTimeStamp() / 1000) - (measurement.getMeasurementTimeStamp() / 1000));
            } else {
                return 1;
            }
        }
    }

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

    private boolean showSelectedScaleDevices() {
        boolean scaleConnectedDevice = false;
        try {
            log.debug(TAG + " : LastConnectedScaleName : " + sharedPreferences.getString("LastConnectedScaleName", null));

            // The scale counts as chosen only when both the name and the MAC are stored. The log
            // line above already reads the preferences before this null check, and the catch
            // handles that case.
            if (sharedPreferences != null && sharedPreferences.getString("LastConnectedScaleName", null) != null && sharedPreferences.getString("LastConnectedScaleMac", null) != null) {
                scaleConnectedDevice = true;
            }
        } catch (Exception ex) {
            log.error("showSelectedScaleDevices Weight error" + ex.getMessage());
        }
        return scaleConnectedDevice;
    }

    private void setLastConnectedDeviceTextViewWidth() {
        int width = 225;
        if (Constants.multiplicationFactor == 1) {
            width = 190;
        }

        double actualWidth = Utility.getStringWidth(tvLastConnectedDeviceText.getText().toString());

        // Both sides are scaled by the same factor, so this only caps the text width at 225, or
        // 190 when the factor is 1, before scaling.
        if ((actualWidth * Constants.multiplicationFactor) > (width * Constants.multiplicationFactor)) {
            tvLastConnectedDeviceText.setWidth((int) (width * Constants.multiplicationFactor));
        } else {
            tvLastConnectedDeviceText.setWidth((int) (actualWidth * Constants.multiplicationFactor));
        }
    }

    private void openDataEditScreen() {
        Constants.IS_NEW_TASK = true;
        Constants.activityContext = getActivity();

        Intent intent = new Intent(getActivity(), WeightUpdateData.class);
        intent.putExtra("isUpdatedRecord", false);
        intent.putExtra("orientation", 0);
        // The request code 1001 is started on the activity, and it must match the add branch in
        // onActivityResult.
        getActivity().startActivityForResult(intent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        utilities.writeDetailLogs(log, getActivity(), TAG, "onActivityResult :" + "RequestCode : " + requestCode + " ResultCode :" + resultCode, true);
        Log.d(TAG, "WeightFragmentNew :: onActivityResult :RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == 1001) {
                    // After a new record is added, the view goes back to the newest record and the
                    // first tab, and both the overview and the list are rebuilt from scratch.
                    currentPosition = lastSelectedTab = currentTab = 0;
                    overViewCurrentMeasurementId = -1;
                    requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();

                    /*Clear list data*/
                    if (mWeightMeasurementList.size() > 0) {
                        mWeightMeasurementList.clear();
                    }

                    /*Load overview layout and data-list layout with new added data*/
                    initOverviewLayout();
                    initFilterGraphDataListLayout();

                } else if (requestCode == 1002) {
                    Bundle bundle = data.getExtras();
                    int position = bundle.getInt("dataListPosition");

                    if (bundle.getString("operation").equals("Update")) {
                        ScaleMeasurement currentMeasurement = bundle.getParcelable("CurrentMeasurement");

                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            int index = -1;

                            try {
                                Date updatedTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(currentMeasurement.getMeasurementTime());
                                Date minimumTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                                Date maximumTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(mWeightMeasurementList.get(0).getMeasurementTime());

                                for (ScaleMeasurement measurement : mWeightMeasurementList) {
                                    if (measurement.getScaleMeasurementID() == currentMeasurement.getScaleMeasurementID()) {
                                        index = mWeightMeasurementList.indexOf(measurement);
                                        break;
                                    }
                                }

                                if (index > -1) {
                                    mWeightMeasurementList.remove(index);

                                    /*decrease 1 from total measurement*/
                                    noOfMeasurements--;

                                    if (mWeightMeasurementList.size() > 0) {
                                        // The minimum and maximum times were read before the old
                                        // copy was removed, so with a single record they are that
                                        // record's own old time.
                                        if (updatedTime.getTime() > maximumTime.getTime()) {
                                            mWeightMeasurementList.add(0, currentMeasurement);

                                            /*increase 1 from total measurement*/
                                            noOfMeasurements++;
                                        } else if (updatedTime.getTime() < minimumTime.getTime()) {
                                            // When the list size is a multiple of 10 and smaller
                                            // than the total count, more pages are still unloaded,
                                            // so a record moved older than the loaded range
                                            // belongs on a later page and is left out here.
                                            if ((mWeightMeasurementList.size() % 10) == 0 && mWeightMeasurementList.size() != noOfMeasurements) {
                                                //Ignore
                                            } else {
                                                // The record is added before the last element and
                                                // the list is then sorted, so the add position only
                                                // matters until the sort runs.
                                                mWeightMeasurementList.add(mWeightMeasurementList.size() - 1, currentMeasurement);

                                                /*increase 1 from total measurement*/
                                                noOfMeasurements++;

                                                /*Sort list*/
                                                Collections.sort(mWeightMeasurementList);
                                            }
                                        } else if ((mWeightMeasurementList.size() % 10) != 0) {
                                            mWeightMeasurementList.add(currentMeasurement);

                                            /*increase 1 from total measurement*/
                                            noOfMeasurements++;

                                            /*Sort list*/
                                            Collections.sort(mWeightMeasurementList);
                                        }
                                    } else {
                                        mWeightMeasurementList.add(currentMeasurement);

                                        /*increase 1 from total measurement*/
                                        noOfMeasurements++;
                                    }
                                }
                                /*set measurement list data*/
                                setInitialData(currentPosition);

                                /*enable or disable arrow buttons*/
                                enableDisableArrows();

                            } catch (ParseException ex) {
                                log.error("onActivityResult Update Weight error" + ex.getMessage());
                            }
                        }

                        try {
                            Date updatedTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmDash().parse(currentMeasurement.getMeasurementTime());
                            Date oldTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmDash().parse(mWeightItems.get(position).measurement.getMeasurementTime());

                            // Both values are parsed to the minute. The edited row is replaced in
                            // place only when its time to the minute and its ID are unchanged. Any
                            // time change refetches graph and list data, because the row may need
                            // to move.
                            if (updatedTime.getTime() == oldTime.getTime() && currentMeasurement.getScaleMeasurementID() == mWeightItems.get(position).measurement.getScaleMeasurementID()) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setGoalUnitAndValue();
                                        fillData(currentSelectedGraph);
                                    }
                                });

                                // The list item is replaced after the post, but the posted
                                // Runnable runs later on the handler's thread.
                                mWeightItems.get(position).measurement = currentMeasurement;
                                mAdapter.notifyDataSetChanged();
                            } else {
                                isRecordDateUpdated = true;

                                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
                            }
                        } catch (ParseException e) {
                            log.error("onActivityResult Update Weight error + 1 " + e.getMessage());
                        }
                    } else {
                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            int measurementId = bundle.getInt("id");
                            int index = -1;
                            try {
                                if (mWeightMeasurementList != null) {
                                    for (ScaleMeasurement measurement : mWeightMeasurementList) {
                                        if (measurement.getScaleMeasurementID() == measurementId) {
                                            index = mWeightMeasurementList.indexOf(measurement);
                                            break;
                                        }
                                    }

                                    if (index > -1) {
                                        mWeightMeasurementList.remove(index);

                                        /*decrease 1 from total measurement*/
                                        noOfMeasurements--;
                                    }

                                    if (noOfMeasurements > 0) {
                                        // The overview is refreshed only when the deleted record
                                        // was the one shown. If it was the newest, index 0 is
                                        // shown again, now holding the next record.
                                        if (index == currentPosition) {
                                            if (index > 0) {
                                                currentPosition = currentPosition - 1;
                                            }
                                            setInitialData(currentPosition);
                                        }
                                    } else {
                                        /*hide child views and show no data msg*/
                                        hideTextViewForNoData();
                                    }
                                    /*enable or disable arrow buttons*/
                                    enableDisableArrows();
                                }
                                isRecordDateUpdated = true;

                                // This removes the adapter item at the position the edit screen
                                // returned, whether or not the ID was found in the measurement
                                // list above.
                                mWeightItems.remove(position);
                                mAdapter.notifyDataSetChanged();

                                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
                            } catch (Exception e) {
                                log.error("onActivityResult Add And Update Weight error" + e.getMessage());
                            }
                        }
                    }
                }
                // Runs for every RESULT_OK with data, including unknown request codes.
                setSpinnerGraphType();
            }
        }
    }

    private void enableDisableArrows() {
        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
            if (currentPosition == 0) {
                disableNextButton();
            } else {
                enableNextButton();
            }

            // The list runs newest first, so "next" is disabled at position 0 and "previous" is
            // disabled at the last of noOfMeasurements records.
            if (currentPosition + 1 == noOfMeasurements) {
                disablePreviousButton();
            } else {
                enablePreviousButton();
            }
        } else {
            disableNextButton();
            disablePreviousButton();
        }
    }

    @Subscribe
    public void onMeasurementReceived(MeasurementReceived event) {
        // Otto may post from a background thread, so UI work is moved to the main thread.
        // getActivity() is null once the fragment is detached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isFirstTimeLiveWeight = true;
                requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();

                setWeightOverviewAfterUpdate();
                fillData(currentSelectedGraph);

                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
            }
        });
    }

    @Subscribe
    public void onMeasurementInserted(final MeasurementInsert event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (event != null && event.getMeasurementId().size() > 0) {
                    // Inserted IDs are collected in a shared static list and are not applied here.
                    // Merging waits for MeasurementCompleted or for whoever reads that list.
                    Constants.mInsertedMeasurmentList.addAll(event.getMeasurementId());
                }
            }
        });
    }

    @Subscribe
    public void onMeasurementFinished(MeasurementCompleted event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                isFirstTimeLiveWeight = true;

                // With no records loaded yet, the newest day is fetched as a first page of 10,
                // ending at the last second of the day of strLastTimestamp.
                if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                    setWeightOverviewAfterUpdate();
                } else {
                    Calendar cal = Calendar.getInstance();
                    MeasurementParam measurementParam = new MeasurementParam();
                    measurementParam.setId(-1);
                    measurementParam.setLimit(10);

                    try {
                        // strLastTimestamp must be in the dash year-month-day hour-minute-second
                        // format. A parse failure is only logged, and nothing is fetched.
                        cal.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(strLastTimestamp));
                        cal.setTime(GraphDatalistHelper.getMaximumOfDay(cal.getTime()));
                        measurementParam.setMeasurementTime(Constants.getDateFormatting(cal.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));

                        new FetchWeightMeasurementTask().execute(measurementParam);
                    } catch (Exception ex) {
                        log.error("onMeasurementFinished() error" + ex.getMessage());
                    }
                }

                // This flag is set before the graph fetch below, so that task can see that the
                // list also needs updating.
                isRecordUpdatedForGraphAndDatalist = true;

                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});

                setSpinnerGraphType();
            }
        });
    }

    /**
     * IDs are read one by one from the data helper. Each pass may start a graph refetch, so a
     * batch of N IDs starts N tasks.
     */
    private void addMeasurementIntoListAfterLiveWeight(ArrayList<Integer> mInsertedMeasurementList) {
        if (mWeightMeasurementList == null) {
            mWeightMeasurementList = new ArrayList<>();
        }

        for (Integer measurementId : mInsertedMeasurementList) {
            ScaleMeasurement currentMeasurement = mGewichtDataHelper.getScaleMeasurementByMeasurementId(measurementId);

            if (mWeightMeasurementList.size() > 0 && currentMeasurement != null) {
                Date updatedTime = null, maximumTime = null, minimumTime = null;

                try {
                    // Here index 0 is named minimumTime and the last index maximumTime, the
                    // reverse of the names in onActivityResult. The tests below depend on these
                    // exact assignments.
                    minimumTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(mWeightMeasurementList.get(0).getMeasurementTime());
                    updatedTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(currentMeasurement.getMeasurementTime());
                    maximumTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                } catch (ParseException e) {
                    log.error("addMeasurementIntoListAfterLiveWeight() error" + e.getMessage());
                }

                // Only when the last filter tab is selected is the new item shown straight away,
                // at DEFAULT_SIZE, which is right after the overview and header items.
                if (lastSelectedTab == tbDaysFilterGraph.getTabCount() - 1) {
                    isGraphReset = true;
                    fillData(currentSelectedGraph);

                    mWeightItems.add(WeightItem.DEFAULT_SIZE, new WeightItem(currentMeasurement, WeightItem.LIST));
                    mAdapter.notifyDataSetChanged();
                }

                if (updatedTime.getTime() > maximumTime.getTime()) {
                    if (updatedTime.getTime() >= minimumTime.getTime()) {
                        mWeightMeasurementList.add(0, currentMeasurement);
                        currentPosition = 0;

                        setInitialData(currentPosition);
                    } else {
                        mWeightMeasurementList.add(currentMeasurement);

                        Collections.sort(mWeightMeasurementList);
                    }

                    /*increase 1 from total measurement*/
                    noOfMeasurements++;
                } else {
                    // An older record is appended only when every record is already loaded.
                    // Otherwise it would sit out of order ahead of records that are not loaded
                    // yet.
                    if (mWeightMeasurementList.size() == noOfMeasurements) {
                        mWeightMeasurementList.add(currentMeasurement);

                        /*increase 1 from total measurement*/
                        noOfMeasurements++;
                    }
                }

                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});

                /*enable or disable arrow buttons*/
                enableDisableArrows();
            } else {
                // This path is also taken when currentMeasurement is null, which adds a null
                // element and resets the count to 1.
                mWeightMeasurementList.add(currentMeasurement);
                noOfMeasurements = 1;
                currentPosition = 0;

                setInitialData(currentPosition);
                disablePreviousButton();

                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
            }
        }
    }

    @Subscribe
    public void onScaleConnectionStatus(ScaleConnectionStatus event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.info(TAG + " : onScaleConnectionStatus : " + event.getScaleConnectionStatus());
                String lastConnectionText;
                if (event.getScaleConnectionStatus()) {
                    Log.d(TAG, "Scale Connect");
                    lastConnectionText = getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Default_Message) + " " + getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected);
                    tvLastConnectedDeviceText.setText(lastConnectionText);

                    setLastConnectedDeviceTextViewWidth();
                } else {
                    Log.d(TAG, "Scale Disconnect");
                    // With no saved timestamp this falls back to 0, the epoch.
                    java.util.Date date = new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0));
                    lastConnectionText = getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Default_Message) + " " + Utility.getFormattedConnectionStatusTime(date, false);

                    tvLastConnectedDeviceText.setText(lastConnectionText);
                    setLastConnectedDeviceTextViewWidth();
                }
            }
        });
    }
}
