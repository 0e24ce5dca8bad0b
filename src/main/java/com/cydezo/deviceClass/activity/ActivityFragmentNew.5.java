package com.cydezo.deviceClass.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.dalnenor.bleapi.events.ActivitySensorConnectionStatus;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.SHCDataPickerDialog;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
    private static final String TAG;
    private LinearLayout layoutActivityNext, layoutActivityPrevious;
    private SharedPreferences sharedPreferences;
    private ArrayList<GraphDateClass> graphDateClassesForWeek, graphDateClassesForMonth, graphDateClassesForDay,
            graphDateClassesForYear;

    private int currentPosition = 0;
    private int currentTab;
    private String currentSelectedGraph;

    private ArrayList<ASMeasurement> mASMeasurementsList = new ArrayList<>();
    private String currentGraph;
    private String currentGraphType;
    private int overViewCurrentMeasurementId;
    private int lastSelectedTab;
    private int requestFrom = -1;
    private int noOfMeasurements = 0;
    private final android.os.Handler mHandler = new Handler();
    private final Handler handler = new Handler();
    private Runnable runnable;
    private RelativeLayout connectionStatusLayoutCommon;
    private TextView tvLastConnectedDeviceText;
    private ActivityListAdapter mAdapter;
    private List<ActivityItem> mActivityItems;
    private boolean isRecordDateUpdated;
    private SHCDataPickerDialog shcDataPickerDialog;


    private void onPreviousClick(boolean isUndoOperation) {
        if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
            int tempPosition = 0;
            if (isUndoOperation) {
                tempPosition++;
            }

            // Previous moves toward older records, so the index grows; on a normal click
            // tempPosition stays 0 and the position changes only by the undo step.
            currentPosition = currentPosition + tempPosition;

            // Stepping past the oldest loaded measurement triggers a paged fetch of 10 more, keyed
            // by the last entry's id and date; the list only grows here, it is not trimmed.
            if (currentPosition > mASMeasurementsList.size() - 1) {
                MeasurementParam measurementParam = new MeasurementParam();

                measurementParam.setId(mASMeasurementsList.get(mASMeasurementsList.size() - 1).getASMeasurementId());
                measurementParam.setMeasurementDate(
                        mASMeasurementsList.get(mASMeasurementsList.size() - 1).getMeasurementDate());
                measurementParam.setLimit(10);
                requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();
                new FetchActivityMeasurementTask().execute(measurementParam);
            } else {

                setInitialData(currentPosition);
                enableDisableArrows();
                if (isUndoOperation) {
                    if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
                        if (currentPosition >= 0 && currentPosition < mASMeasurementsList.size()) {
                            ASMeasurement asMeasurement = mASMeasurementsList.get(currentPosition);
                            int index;
                            // The graph name selects which label list to search; "MONTH" is
                            // matched in upper case while the others are capitalised, so the
                            // strings must match exactly what is stored in currentGraph. Any other
                            // value falls back to tab 0.
                            if (Objects.equals(currentGraph, "Day")) {
                                index = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, asMeasurement.getMeasurementDate());
                            } else if (Objects.equals(currentGraph, "Week")) {
                                index = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, asMeasurement.getMeasurementDate());
                            } else if (Objects.equals(currentGraph, "MONTH")) {
                                index = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, asMeasurement.getMeasurementDate());
                            } else if (Objects.equals(currentGraph, "Year")) {
                                index = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, asMeasurement.getMeasurementDate());
                            } else {
                                index = 0;
                            }
                            if (index != currentTab) {
                                currentTab = index;
                                // The tab change is posted 200 ms later rather than applied at
                                // once; currentTab is read when the runnable runs, so a later
                                // change within that window wins.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        shcDataPickerDialog.setSelection(currentTab);
                                        selectTab(currentTab);
                                    }
                                }, 200);
                            }
                        }

                    }
                }

            }

        } else {
            log.debug(TAG + " onPreviousClick- mASMeasurementsList = null ");
            disableNextButton();
            disablePreviousButton();
        }
    }

    private void onNextClick(boolean isUndoOperation) {
        if (isUndoOperation) {
            // Next moves toward newer records, i.e. toward index 0; an index below 0 is clamped
            // back to 0 below.
            currentPosition--;
        }

        if (currentPosition > -1) {
            setInitialData(currentPosition);
            if (isUndoOperation) {
                if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
                    if (currentPosition >= 0 && currentPosition < mASMeasurementsList.size()) {
                        ASMeasurement asMeasurement = mASMeasurementsList.get(currentPosition);
                        int index;
                        if (Objects.equals(currentGraph, "Day")) {
                            index = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, asMeasurement.getMeasurementDate());
                        } else if (Objects.equals(currentGraph, "Week")) {
                            index = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, asMeasurement.getMeasurementDate());
                        } else if (Objects.equals(currentGraph, "MONTH")) {
                            index = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, asMeasurement.getMeasurementDate());
                        } else if (Objects.equals(currentGraph, "Year")) {
                            index = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, asMeasurement.getMeasurementDate());
                        } else {
                            index = 0;
                        }
                        if (index != currentTab) {
                            currentTab = index;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    shcDataPickerDialog.setSelection(currentTab);
                                    selectTab(currentTab);
                                }
                            }, 200);
                        }
                    }

                }
            }

        } else {
            currentPosition = 0;
        }

        enableDisableArrows();
    }

    private void disablePreviousButton() {
        log.debug(TAG + " disablePreviousButton() ");
        layoutActivityPrevious.setVisibility(View.INVISIBLE);
    }

    private void enablePreviousButton() {
        log.debug(TAG + " enablePreviousButton() ");
        layoutActivityPrevious.setVisibility(View.VISIBLE);
    }

    private void disableNextButton() {
        layoutActivityNext.setVisibility(View.INVISIBLE);
    }

    private void enableNextButton() {
        layoutActivityNext.setVisibility(View.VISIBLE);
    }

    private void callGetScale() {
        handler.post(runnable);
    }

    private void setConnectionStatus() {
        if (connectionStatusLayoutCommon != null && showSelectedASDevices()) {
            connectionStatusLayoutCommon.setVisibility(View.VISIBLE);
            // The stored flag decides between the "connected" text and the last-connection time.
            if (sharedPreferences.getBoolean("ConnectionStatusActivitySensor", false)) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = getResources().getString(com.dalnenor.bleapi.R.string.ActivitySensorOverview_Connection_Status_Default_Message) + " " + getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected);
                        tvLastConnectedDeviceText.setText(text);
                    }
                });

            } else {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing timestamp reads as 0, i.e. the epoch, which is what gets
                        // formatted.
                        String strTime = " " + Utility.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0)), false);
                        String text = getResources().getString(com.dalnenor.bleapi.R.string.ActivitySensorOverview_Connection_Status_Default_Message) + strTime;
                        tvLastConnectedDeviceText.setText(text);
                    }
                });


            }
        } else {
            connectionStatusLayoutCommon.setVisibility(View.INVISIBLE);
        }
    }


    private void setLastConnectedDeviceTextViewWidth() {
        int desiredWidth;

        // Base widths are 190 when the factor is 1 and 225 otherwise, both then scaled by the
        // factor; e.g. factor 2 caps the text at 450.
        if (com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor == 1) {
            desiredWidth = 190;
        } else {
            desiredWidth = 225;
        }

        // Measure the desired width using the text
        String text = tvLastConnectedDeviceText.getText().toString();
        double textWidth = Utility.getStringWidth(text);

        // Apply the multiplication factor to the text width
        double multiplier = com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor;
        textWidth *= multiplier;

        // Cap the width at the desired width
        if (textWidth > desiredWidth * multiplier) {
            tvLastConnectedDeviceText.setWidth((int) (desiredWidth * multiplier));
        } else {
            tvLastConnectedDeviceText.setWidth((int) textWidth);
        }
    }

    /**
     * A device counts as selected only when both its saved name and MAC exist; any error is logged
     * and treated as no device.
     */
    private boolean showSelectedASDevices() {
        try {
            if (sharedPreferences != null && sharedPreferences.getString(
                    "LastConnectedDeviceNameActivitySensor",
                    null) != null && sharedPreferences.getString("LastConnectedDeviceMacActivitySensor", null) != null) {
                return true;
            }
        } catch (Exception e) {
            log.error(TAG + "showSelectedASDevices." + e);
            Log.e(TAG, "showSelectedDevices : " + e);
        }
        return false;
    }


    @Subscribe
    public void onActivitySensorConnectionStatus(ActivitySensorConnectionStatus event) {
        if (event.getActivitySensorConnectionStatus()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connectionStatusLayoutCommon != null && showSelectedASDevices()) {
                        connectionStatusLayoutCommon.setVisibility(View.VISIBLE);
                    } else {
                        connectionStatusLayoutCommon.setVisibility(View.GONE);
                    }

                    // The connected text is set 50 ms after the layout visibility change, and the
                    // width is measured from that new text.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String text = getResources().getString(com.dalnenor.bleapi.R.string.ActivitySensorOverview_Connection_Status_Default_Message) + " " + getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected);
                            tvLastConnectedDeviceText.setText(text);
                            setLastConnectedDeviceTextViewWidth();
                        }
                    }, 50);

                }
            });


        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connectionStatusLayoutCommon != null && showSelectedASDevices()) {
                        connectionStatusLayoutCommon.setVisibility(View.VISIBLE);
                    } else {
                        connectionStatusLayoutCommon.setVisibility(View.GONE);
                    }

                    String strTime = " " + Utility.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0)), false);
                    String text = getResources().getString(com.dalnenor.bleapi.R.string.ActivitySensorOverview_Connection_Status_Default_Message) + strTime;
                    tvLastConnectedDeviceText.setText(text);
                    setLastConnectedDeviceTextViewWidth();
                }
            });
        }
    }

    private void openDataEditScreen() {
        // Static fields are set before the edit screen starts so it can reach this context.
        com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
        com.obbetia.connect.healthmanager.core.util.Constants.activityContext = getActivity();
        Intent i = new Intent(getActivity(), ActivityUpdateData.class);
        i.putExtra("isUpdatedRecord", false);
        i.putExtra("orientation", 0);
        // Started from the host activity, so the result arrives there first for the given request
        // code.
        getActivity().startActivityForResult(i, 1019);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "ActivityFragmentNew :: onActivityResult :" + "RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);


        // -1 is Activity.RESULT_OK; cancelled or data-less results leave the screen unchanged.
        if (resultCode == -1 && data != null) {

            // 1019 is the request code used by openDataEditScreen; a new record resets paging,
            // tabs and the loaded list and rebuilds the overview.
            if (requestCode == 1019) {

                currentPosition = 0;
                lastSelectedTab = 0;
                currentTab = 0;
                overViewCurrentMeasurementId = -1;
                requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                if (mASMeasurementsList.size() > 0) {
                    mASMeasurementsList.clear();
                }
                initOverviewLayout();
                initFilterGraphDataListLayout();

            } else if (requestCode == 1020) {
                Bundle extra = data.getExtras();
                int position = extra.getInt("dataListPositionActivity");
                String operation = extra.getString("operation");
                if (operation.equals("Update")) {
                    ASMeasurement asMeasurement = extra.getParcelable("CurrentASMeasurement");
                    if (mASMeasurementsList != null && mASMeasurementsList.size() > 0 && asMeasurement != null) {
                        try {
                            Date newRecordDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(asMeasurement.getMeasurementDate(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                            // Both bounds are read before the old copy is removed, so they still
                            // reflect the list as it was; if the updated record was itself the
                            // first or last, the comparison uses its old date.
                            Date lastRecordDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(mASMeasurementsList.get(mASMeasurementsList.size() - 1).getMeasurementDate(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                            Date firstRecordDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(mASMeasurementsList.get(0).getMeasurementDate(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                            int index = -1;
                            for (ASMeasurement measurement : mASMeasurementsList) {
                                if (measurement.getASMeasurementId() == asMeasurement.getASMeasurementId()) {
                                    index = mASMeasurementsList.indexOf(measurement);
                                    break;
                                }
                            }
                            if (index > -1) {
                                mASMeasurementsList.remove(index);
                                // noOfMeasurements is kept in step with every removal and
                                // insertion so enableDisableArrows can tell when currentPosition
                                // reaches the oldest record.
                                noOfMeasurements--;
                                if (mASMeasurementsList.size() > 0) {
                                    if (newRecordDate.getTime() > firstRecordDate.getTime()) {
                                        mASMeasurementsList.add(0, asMeasurement);
                                        noOfMeasurements++;
                                    } else
                                        //comparison last record date for backward pagination case
                                        if (newRecordDate.getTime() < lastRecordDate.getTime() && (mASMeasurementsList.size() % 10 != 0 || mASMeasurementsList.size() == noOfMeasurements)) {
                                            // Inserted before the last element and then sorted, so
                                            // the list's natural order decides the final place;
                                            // the sort is what actually positions it.
                                            mASMeasurementsList.add(mASMeasurementsList.size() - 1, asMeasurement);
                                            noOfMeasurements++;
                                            Collections.sort(mASMeasurementsList);
                                        } else if (mASMeasurementsList.size() % 10 != 0) {
                                            mASMeasurementsList.add(asMeasurement);
                                            noOfMeasurements++;
                                            Collections.sort(mASMeasurementsList);
                                        }

                                } else {
                                    mASMeasurementsList.add(asMeasurement);
                                    noOfMeasurements++;
                                }

                            }

                            setInitialData(currentPosition);
                            enableDisableArrows();
                        } catch (ParseException e) {
                            log.error(TAG + "ACTIVITY_SENSOR_UPDATE_RECORD() - " + e);
                        }

                    }

                    try {
                        if (asMeasurement != null) {
                            // Only the day part of the dates is compared; if the day and id are
                            // unchanged the row is patched in place, otherwise the graph data is
                            // fetched again.
                            if (Constants.FORMATTER_HELPER.getDfymdDash().parse(asMeasurement.getMeasurementDate()).getTime() == Constants.FORMATTER_HELPER.getDfymdDash().parse(mActivityItems.get(position).measurement.getMeasurementDate()).getTime()) {
                                if (asMeasurement.getASMeasurementId() == mActivityItems.get(position).measurement.getASMeasurementId()) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setGoalUnitAndValue();
                                            fillData(currentSelectedGraph);
                                        }
                                    });
                                    // The item holds the new measurement so the graph shows the
                                    // updated values after notifyDataSetChanged.
                                    mActivityItems.get(position).measurement = asMeasurement; // set measurement to display new values on graph
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    isRecordDateUpdated = true;
                                    new FetchGraphMeasurementTask().execute(currentGraphType);
                                }
                            } else {
                                isRecordDateUpdated = true;
                                new FetchGraphMeasurementTask().execute(currentGraphType);
                            }
                        } else {
                            isRecordDateUpdated = true;
                            new FetchGraphMeasurementTask().execute(currentGraphType);
                        }
                    } catch (ParseException e) {
                        log.error(TAG + "ACTIVITY_SENSOR_UPDATE_RECORD() - " + e);
                    }


                } else if (operation.equals("Delete")) {

                    if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
                        int id = extra.getInt("id");
                        try {
                            if (mASMeasurementsList != null) {

                                int index = -1;
                                for (ASMeasurement measurement : mASMeasurementsList) {
                                    if (measurement.getASMeasurementId() == id) {
                                        index = mASMeasurementsList.indexOf(measurement);
                                        break;
                                    }
                                }
                                if (index > -1) {
                                    mASMeasurementsList.remove(index);
                                    noOfMeasurements--;
                                }
                                // With no measurements left the no-data view replaces the detail;
                                // otherwise the detail is redrawn only when the shown record was
                                // the one deleted, stepping one newer unless it was already at
                                // index 0.
                                if (noOfMeasurements > 0) {

                                    if (index == currentPosition) {
                                        if (index > 0) {
                                            currentPosition = currentPosition - 1;
                                        }
                                        setInitialData(currentPosition);
                                    }

                                } else {
                                    hideTextViewForNoData();
                                }
                                enableDisableArrows();
                            }
                            isRecordDateUpdated = true;

                            // The list row is removed by the position returned in the result,
                            // which must still match mActivityItems at this point.
                            mActivityItems.remove(position);
                            mAdapter.notifyDataSetChanged();
                            new FetchGraphMeasurementTask().execute(currentGraphType);
                        } catch (Exception e) {
                            log.error(TAG + "ACTIVITY_SENSOR_UPDATE_RECORD() - " + e);
                        }
                    }
                }
            }

            setSpinnerGraphType();
        }

    }

    private void enableDisableArrows() {
        if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
            log.debug(TAG + " enableDisableArrows: currentPosition - " + currentPosition);
            // Index 0 is the newest record, so there is nothing further to move forward to.
            if (currentPosition == 0) {
                disableNextButton();
            } else {
                enableNextButton();
            }
            log.debug(TAG + " disablePreviousButton: currentPosition - " + noOfMeasurements);
            // Previous is hidden when the position is the last of all known measurements, not of
            // the loaded list, which lets paging continue while more exist.
            if (currentPosition + 1 == noOfMeasurements) {
                log.debug(TAG + " enableDisableArrows:");
                disablePreviousButton();

            } else {
                log.debug(TAG + " enableDisableArrows ");
                enablePreviousButton();
            }
        } else {
            log.debug(TAG + " enableDisableArrows- mASMeasurementsList = null:");
            disableNextButton();
            disablePreviousButton();
        }
    }

    /**
     * Paging request: start after the given id and date, fetching up to limit records.
     */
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

}
