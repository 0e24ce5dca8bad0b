package com.cydezo.healthcoach.overview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.dalnenor.bleapi.events.ActivitySensorConnectionStatus;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {

    private static final String TAG;

    /** The log. */
    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
    private final Handler handler;
    private int currentPosition, requestFrom;
    private Handler mHandler;
    private int overViewCurrentMeasurementId;
    private CenteringTabLayout mTabLayout;
    private int startAngle;
    private boolean isRecordDateUpdated;

    private ArrayList<ASMeasurement> mASMeasurementsList;
    private String currentGraph, currentGraphType, currentSelectedGraph;
    private int datalistTotalMeasurements, currentTab, lastSelectedTab, noOfMeasurements;
    private ImageView imgActivityPrevious, imgActivityNext, imgLastConnectedDeviceIndicator;
    private LinearLayout layoutActivityPrevious, layoutActivityNext;
    private TextView tvLastConnectedDeviceText, tvLastConnectedDeviceTimestamp;
    private RelativeLayout connectionStatusLayoutActivity;
    private List<ActivityItem> mActivityItems;
    private TextView mFooterButton;
    private LinearLayout mLayoutWhite;
    private ActivityListAdapter mAdapter;
    private static int slider_bg_width;
    private static int slider_status_width;
    private static int slider_status_half_height;
    private static int slider_bg_half_height;
    private static int slider_indicator_width;
    private Bitmap slider_bg, slider_status, slider_indicator;
    private int overview_indicator_height;
    private int overview_indicator_half_height;
    private Runnable runnable;
    /** The graph date class for day. */
    private ArrayList<GraphDateClass> graphDateClassesForDay;

    /** The graph date class for week. */
    private ArrayList<GraphDateClass> graphDateClassesForWeek;

    /** The graph date class for month. */
    private ArrayList<GraphDateClass> graphDateClassesForMonth;

    /** The graph date class for year. */
    private ArrayList<GraphDateClass> graphDateClassesForYear;

    /** The shared preferences. */
    private SharedPreferences sharedPreferences;

    /**
     * Next moves toward newer records, because the list is newest-first and position 0 is the
     * latest. When the step would go below 0, the position is clamped to 0 and the arrows are
     * refreshed.
     */
    private void onNextClick(boolean isNextPositionValid) {
        if (isNextPositionValid) {
            currentPosition--;
        }

        if (currentPosition > -1) {
            setInitialData(currentPosition);
            // Arrow Button Next is Clicked
            if (isNextPositionValid && mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
                if (currentPosition >= 0 && currentPosition < mASMeasurementsList.size()) {

                    ASMeasurement asMeasurement = mASMeasurementsList.get(currentPosition);
                    int tabId = 0;
                    // These are reference comparisons (==) against string literals, so they only
                    // match when currentGraph holds the same interned literal. Note also that the
                    // month check is "MONTH" in upper case. When nothing matches, tabId stays 0.
                    if (currentGraph == "Day") {
                        tabId = GraphDatalistHelper
                                .getLabelIndex(graphDateClassesForDay, asMeasurement.getMeasurementDate());
                    } else if (currentGraph == "Week") {
                        tabId = GraphDatalistHelper
                                .getLabelIndex(graphDateClassesForWeek, asMeasurement.getMeasurementDate());
                    } else if (currentGraph == "MONTH") {
                        tabId = GraphDatalistHelper
                                .getLabelIndex(graphDateClassesForMonth, asMeasurement.getMeasurementDate());
                    } else if (currentGraph == "Year") {
                        tabId = GraphDatalistHelper
                                .getLabelIndex(graphDateClassesForYear, asMeasurement.getMeasurementDate());
                    }

                    // The tab is selected only when the record falls under a different date label.
                    // The 200 ms delay lets setInitialData finish before the tab changes.
                    if (tabId != currentTab) {
                        currentTab = tabId;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mTabLayout.getTabAt(currentTab).select();
                                selectTab(currentTab);
                            }
                        }, 200);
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
        layoutActivityPrevious.setEnabled(false);
        imgActivityPrevious.setImageResource(R.drawable.white_arrow_pre_disable);
    }

    private void enablePreviousButton() {
        log.debug(TAG + " enablePreviousButton() ");
        layoutActivityPrevious.setEnabled(true);
        imgActivityPrevious.setImageResource(R.drawable.white_arrow_pre);
    }

    private void disableNextButton() {
        layoutActivityNext.setEnabled(false);
        imgActivityNext.setImageResource(R.drawable.white_arrow_disable);
    }

    private void enableNextButton() {
        layoutActivityNext.setEnabled(true);
        imgActivityNext.setImageResource(R.drawable.white_arrow);
    }

    private void setFooterView() {

        // The footer "more" button shows while the data list holds fewer measurements than the
        // total. The 3 subtracted items are treated as non-measurement rows. For example, 13 items
        // gives 10 rows; with a total of 12 the button is shown.
        if (mActivityItems.size() - 3 < datalistTotalMeasurements) {
            mFooterButton.setVisibility(View.VISIBLE);
            mLayoutWhite.setVisibility(View.GONE);
        } else {
            mFooterButton.setVisibility(View.GONE);
            mLayoutWhite.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the scale runnable after a short delay.
     */
    private void callGetScale() {
        // The runnable runs 20 ms later on handler's thread, not synchronously.
        handler.postDelayed(runnable, 20);
    }

    /**
     * Returns null when the fragment is not attached, so callers must handle a null bitmap.
     * startAngle is treated as a percentage. For example, with a 200 px status bitmap and
     * startAngle 45, the filled width is 90 px.
     */
    public Bitmap getScaleBitmap(int indicatorValue) {

        Bitmap target = null;
        if (isAdded()) {
            // This writes a static field, so the value is shared by every instance of this class.
            slider_status_width = (int) (slider_status.getWidth() * startAngle / 100);

            target = Bitmap.createBitmap(slider_bg.getWidth(),
                    overview_indicator_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(target);

            final Rect slider_bg_girth = new Rect(0, 0, slider_bg.getWidth(), slider_bg.getHeight());
            final Rect slider_status_girth = new Rect(0, 0, slider_status_width, slider_status.getHeight());
            // Both bars are centered vertically within the indicator height. For example, with a
            // height of 40 and a bar half-height of 6, the bar spans from y=14 to y=26.
            final Rect slider_bg_position = new Rect(0, overview_indicator_half_height - slider_bg_half_height, slider_bg.getWidth(), overview_indicator_half_height + slider_bg_half_height);
            final Rect slider_status_position = new Rect(0, overview_indicator_half_height - slider_status_half_height, slider_status_width, overview_indicator_half_height + slider_status_half_height);
            canvas.drawBitmap(slider_bg, slider_bg_girth, slider_bg_position, null);
            canvas.drawBitmap(slider_status, slider_status_girth, slider_status_position, null);

            // Keep the indicator inside the background
            int toleranceLeft = slider_status_width;
            // This clamps the indicator's left edge so its right edge never passes the background.
            // For example, with a bg of 300, an indicator of 20 and a status of 290, it is drawn
            // at 280.
            if ((slider_status_width + slider_indicator_width) > slider_bg_width) {
                toleranceLeft = slider_bg_width - slider_indicator_width;
            }

            // The indicator marker is drawn only for positive values; zero or negative values show
            // just the bars.
            if (indicatorValue > 0) {
                canvas.drawBitmap(slider_indicator, toleranceLeft, 0, null);
            }

        }

        return target;
    }

    //Show the connection status of the last connected activity sensor
    private void setConnectionStatus() {

        // When the guard fails because the layout is null, the else branch still dereferences
        // connectionStatusLayoutActivity.
        if (connectionStatusLayoutActivity != null && showSelectedASDevices()) {
            connectionStatusLayoutActivity.setVisibility(View.VISIBLE);

            // A stored "connected" flag shows the connected text and dot. Otherwise, the last
            // connection time is shown, and a missing timestamp defaults to epoch 0.
            if (sharedPreferences.getBoolean("ConnectionStatusActivitySensor", false)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
                        tvLastConnectedDeviceTimestamp
                                .setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
                        imgLastConnectedDeviceIndicator.setImageResource(R.drawable.normal_value_indicator_dot);

                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
                        String lastConnectionTimeStamp = Utilities.getFormattedConnectionStatusTime(new Date(
                                sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0)));
                        tvLastConnectedDeviceTimestamp.setText(" " + lastConnectionTimeStamp);
                        imgLastConnectedDeviceIndicator.setImageResource(R.drawable.veryhigh_value_indicator_dot);

                    }
                });
            }

        } else {
            connectionStatusLayoutActivity.setVisibility(View.INVISIBLE);
        }
    }

    private void setLastConnectedDeviceTextViewWidth() {

        //Get text view width by multiplication factor
        int availableTextWidth;
        // The base widths (190 or 225) are scaled by the multiplication factor. The text view
        // width is capped at that scaled width, or else fits the measured text.
        if (Constants.multiplicationFactor == 1) {
            availableTextWidth = 190;
        } else {
            availableTextWidth = 225;
        }
        //Last connected device
        double lastConnectedTextLength = Utilities.getStringWidth(tvLastConnectedDeviceText.getText().toString());
        double totalTextLength = Constants.multiplicationFactor * lastConnectedTextLength;
        if (totalTextLength > Constants.multiplicationFactor * availableTextWidth) {
            //set text view width
            tvLastConnectedDeviceText.setWidth((int) (availableTextWidth * Constants.multiplicationFactor));
        } else {
            tvLastConnectedDeviceText.setWidth((int) (lastConnectedTextLength * Constants.multiplicationFactor));
        }
    }

    //Show or hide activity connection status layout for selected devices
    private boolean showSelectedASDevices() {

        // Both the stored name and the MAC of the last connected sensor must be present for the
        // status row to show. Any read failure counts as not selected.
        boolean isASDeviceSelected = false;
        try {
            if (sharedPreferences != null && sharedPreferences.getString("LastConnectedDeviceNameActivitySensor", null) != null
                    && sharedPreferences.getString("LastConnectedDeviceMacActivitySensor", null) != null) {
                isASDeviceSelected = true;
            }

        } catch (Exception e) {
            Log.e(TAG, "showSelectedDevices : " + e);
        }
        return isASDeviceSelected;
    }

    /**
     * Updates the activity sensor connection status shown on the overview.
     *
     * @param connectionEvent Activity ConnectionStatus
     */
    @Subscribe
    public void onActivitySensorConnectionStatus(ActivitySensorConnectionStatus connectionEvent) {
        // This is a bus event, so it may arrive off the main thread, and all view work is posted
        // to the UI thread. getActivity() must be non-null at that time.
        if (connectionEvent.getActivitySensorConnectionStatus()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Show connection status for selected devices only
                    if (connectionStatusLayoutActivity != null && showSelectedASDevices()) {
                        connectionStatusLayoutActivity.setVisibility(View.VISIBLE);
                    } else {
                        connectionStatusLayoutActivity.setVisibility(View.GONE);
                    }
                    // The connected text is set after 50 ms, after the visibility change above.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
                            tvLastConnectedDeviceTimestamp
                                    .setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
                            imgLastConnectedDeviceIndicator.setImageResource(R.drawable.normal_value_indicator_dot);
                            //Set connection status text view width
                            setLastConnectedDeviceTextViewWidth();

                        }
                    }, 50);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Show connection status for selected devices only
                    if (connectionStatusLayoutActivity != null && showSelectedASDevices()) {
                        connectionStatusLayoutActivity.setVisibility(View.VISIBLE);
                    } else {
                        connectionStatusLayoutActivity.setVisibility(View.GONE);
                    }

                    //Show last connected timestamp on overview screen
                    String lastConnectionTimeStamp = Utilities.getFormattedConnectionStatusTime(
                            new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0)));

                    tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
                    tvLastConnectedDeviceTimestamp.setText(" " + lastConnectionTimeStamp);
                    imgLastConnectedDeviceIndicator.setImageResource(R.drawable.veryhigh_value_indicator_dot);
                    //Set connection status text view width
                    setLastConnectedDeviceTextViewWidth();
                }
            });
        }
    }

    //open the insert activity record screen
    private void openDataEditScreen() {

        Constants.IS_NEW_TASK = true;
        Constants.activityContext = getActivity();
        Intent myintent = new Intent(getActivity(), ActivityUpdateData.class);
        myintent.putExtra("isUpdatedRecord", false); // as a new record adding
        myintent.putExtra("orientation", Surface.ROTATION_0);

        // Request code 1019 is matched in onActivityResult to reload everything after a new record
        // is added.
        getActivity().startActivityForResult(myintent, 1019);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "ActivityFragmentNew :: onActivityResult :RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);
        // Only RESULT_OK (-1) results that carry an intent are handled; a cancelled edit or a
        // missing intent leaves the overview and graph untouched, though nothing is reset either.
        if (resultCode == -1 && data != null) {
            if (requestCode == 1019) {
                // A new record was added: reload the overview from the start
                currentPosition = 0;
                lastSelectedTab = 0;
                currentTab = 0;
                overViewCurrentMeasurementId = -1;
                requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                initOverviewLayout();
                initFilterGraphDataListLayout();
            } else if (requestCode == 1020) {
                Bundle extras = data.getExtras();
                int dataListPosition = extras.getInt("dataListPositionActivity");
                String operation = extras.getString("operation");
                if (operation.equals("Update")) {
                    ASMeasurement updatedMeasurement = (ASMeasurement) extras.getParcelable("CurrentASMeasurement");
                    // Bounds are read before the edited record is removed, so a record that was
                    // itself the newest or oldest is compared against its own old date.
                    if (mASMeasurementsList != null && mASMeasurementsList.size() > 0 && updatedMeasurement != null) {
                        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        try {
                            Date updatedDate = dateTimeFormat.parse(updatedMeasurement.getMeasurementDate());
                            Date oldestDate = dateTimeFormat.parse(mASMeasurementsList.get(mASMeasurementsList.size() - 1)
                                    .getMeasurementDate());
                            Date newestDate = dateTimeFormat.parse(mASMeasurementsList.get(0).getMeasurementDate());
                            Iterator<ASMeasurement> iterator = mASMeasurementsList.iterator();
                            int index;
                            // Linear search by measurement id; index stays -1 when the edited
                            // record is not in the loaded page, and then the list is left as it
                            // is.
                            while (true) {
                                if (!iterator.hasNext()) {
                                    index = -1;
                                    break;
                                }
                                ASMeasurement measurement = iterator.next();
                                if (measurement.getASMeasurementId() == updatedMeasurement.getASMeasurementId()) {
                                    index = mASMeasurementsList.indexOf(measurement);
                                    break;
                                }
                            }
                            if (index > -1) {
                                mASMeasurementsList.remove(index);
                                noOfMeasurements--;
                                if (mASMeasurementsList.size() > 0) {
                                    // A record moved past the newest date goes to the head,
                                    // keeping the list newest-first so that position 0 stays the
                                    // latest measurement.
                                    if (updatedDate.getTime() > newestDate.getTime()) {
                                        mASMeasurementsList.add(0, updatedMeasurement);
                                        noOfMeasurements++;
                                    } else if (updatedDate.getTime() < oldestDate.getTime() && (mASMeasurementsList.size() % 10
                                            != 0 || mASMeasurementsList.size() == noOfMeasurements)) {
                                        mASMeasurementsList.add(mASMeasurementsList.size() - 1, updatedMeasurement);
                                        noOfMeasurements++;
                                        // The sort restores the list order after the insert; it
                                        // relies on the ASMeasurement natural ordering.
                                        Collections.sort(mASMeasurementsList);
                                    } else if (mASMeasurementsList.size() % 10 != 0) {
                                        mASMeasurementsList.add(updatedMeasurement);
                                        noOfMeasurements++;
                                        Collections.sort(mASMeasurementsList);
                                    }
                                } else {
                                    mASMeasurementsList.add(updatedMeasurement);
                                    noOfMeasurements++;
                                }
                            }
                            // The record shown is the one at currentPosition after the reorder,
                            // which may differ from the record shown before the edit.
                            setInitialData(currentPosition);
                            enableDisableArrows();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    try {
                        // Same day and same record: refresh in place, otherwise reload the graph data
                        if (updatedMeasurement != null && dateFormat.parse(updatedMeasurement.getMeasurementDate()).getTime()
                                == dateFormat.parse(mActivityItems.get(dataListPosition).measurement.getMeasurementDate()).getTime()
                                && updatedMeasurement.getASMeasurementId()
                                == mActivityItems.get(dataListPosition).measurement.getASMeasurementId()) {
                            // Chart and goal are redrawn on the next pass of the handler loop,
                            // after the list item has been replaced below.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setGoalUnitAndValue();
                                    setTargetLine();
                                    fillData(currentSelectedGraph);
                                    createChart();
                                }
                            });
                            mActivityItems.get(dataListPosition).measurement = updatedMeasurement;
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // The date moved to another day or the record differs, so the graph
                            // data for currentGraphType is fetched again in the background.
                            // isRecordDateUpdated marks that reload.
                            isRecordDateUpdated = true;
                            new FetchGraphMeasurementTask()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (operation.equals("Delete")) {
                    if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
                        int deletedId = extras.getInt("id");
                        // Every exception is caught so that a failed delete leaves the screen as
                        // it was instead of crashing.
                        try {
                            if (mASMeasurementsList != null) {
                                Iterator<ASMeasurement> iterator = mASMeasurementsList.iterator();
                                int index;
                                while (true) {
                                    if (!iterator.hasNext()) {
                                        index = -1;
                                        break;
                                    }
                                    ASMeasurement measurement = iterator.next();
                                    if (measurement.getASMeasurementId() == deletedId) {
                                        index = mASMeasurementsList.indexOf(measurement);
                                        break;
                                    }
                                }
                                if (index > -1) {
                                    mASMeasurementsList.remove(index);
                                    noOfMeasurements--;
                                }
                                // noOfMeasurements reaching 0 means nothing is left to show, so
                                // the overview switches to its no-data state.
                                if (noOfMeasurements > 0) {
                                    // Only when the deleted record was the one shown does the
                                    // overview move; it steps one toward newer unless it was
                                    // already the newest (index 0).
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
                            // dataListPosition comes from the edit screen and must still be a
                            // valid index in mActivityItems; the catch absorbs an out-of-range
                            // value.
                            mActivityItems.remove(dataListPosition);
                            mAdapter.notifyDataSetChanged();
                            new FetchGraphMeasurementTask()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            setSpinnerGraphMode();
            setSpinnerGraphType();
        }
    }

    /**
     * Next is disabled on the newest record (position 0), and Previous on the last of
     * noOfMeasurements. With an empty or null list, both are disabled.
     */
    private void enableDisableArrows() {
        if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
            log.debug(TAG + " enableDisableArrows: currentPosition - " + currentPosition);
            if (currentPosition == 0) {
                disableNextButton();
            } else {
                enableNextButton();
            }
            log.debug(TAG + " disablePreviousButton: currentPosition - " + noOfMeasurements);
            // This compares against noOfMeasurements, not the list size, so Previous stays enabled
            // while more measurements exist than are loaded.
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
     * After a sensor data transfer finishes, the same full reset as after adding a record is run
     * on the UI thread.
     */
    @Subscribe
    public void onAS80DataTransferFinish(ActivitySensorDataTransfered dataTransfered) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.debug(TAG + " onAS80DataTransferFinish() called");
                currentPosition = 0;
                lastSelectedTab = 0;
                currentTab = 0;
                overViewCurrentMeasurementId = -1;
                requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                initOverviewLayout();
                initFilterGraphDataListLayout();
                setSpinnerGraphMode();
                setSpinnerGraphType();
            }
        });
    }
}
