package com.cydezo.healthcoach.overview;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.dalnenor.bleapi.events.AnotherScaleFound;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener
{
    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);
    private CenteringTabLayout mTabLayout;
    private int currentTab;
    private String strLastTimestamp;
    private TextView tvLastConnectedDeviceText;
    private TextView tvLastConnectedDeviceTimestamp;
    private ImageView imgConnectionIndicatorDevice;
    private GewichtDataHelper mGewichtDataHelper;
    private int currentPosition;
    private List<WeightItem> mWeightItems;
    private int datalistTotalMeasurements;
    private WeightFragmentNew.WeightListAdapter mAdapter;
    private TextView mFooterButton;
    private LinearLayout mLayoutWhite;
    private SharedPreferences sharedPreferences;
    private ArrayList<ScaleMeasurement> mWeightMeasurementList;
    private int lastSelectedTab;
    private String currentGraphType;
    private String currentSelectedGraph;
    private Handler mHandler;
    private int requestFrom;
    private boolean isGraphReset = false;
    private int overViewCurrentMeasurementId;
    private int noOfMeasurements;
    private boolean isRecordDateUpdated = false;
    private boolean isRecordUpdatedForGraphAndDatalist = false;
    private DeviceClientRelationship scaleToConnect;
    private BleApi mBleApi;
    private boolean isFirstTimeLiveWeight = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "WeightFragmentNew :: onActivityResult :" + "RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            //Refresh Overview page after add new measurement
            if (requestCode == 1001)
            {
                // A new measurement resets the paging, tab and selection state to the newest item.
                // currentPosition 0 is the latest measurement, and an ID of -1 means no specific
                // measurement is selected. Both overview and graph/datalist are then rebuilt.
                currentPosition = 0;
                lastSelectedTab = 0;
                currentTab = 0;
                overViewCurrentMeasurementId = -1;
                requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
                initOverviewLayout();
                initFilterGraphDataListLayout();
            }

            //Refresh Overview page after edit or delete the existing measurement
            else if (requestCode == 1002)
            {
                Bundle bundle = data.getExtras();
                int datalistPosition = bundle.getInt("dataListPosition");

                if (bundle.getString("operation").equals("Update"))
                {
                    ScaleMeasurement currentMeasurement = bundle.getParcelable("CurrentMeasurement");
                    if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0)
                    {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        try
                        {
                            Date updatedMeasurementTime = simpleDateFormat.parse(currentMeasurement.getMeasurementTime());
                            // Both bounds are read before the old entry is removed. The oldest
                            // (last) and newest (first) times therefore still include the
                            // measurement being updated.
                            Date lastMeasurementTime = simpleDateFormat.parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                            Date newMeasurementTime = simpleDateFormat.parse(mWeightMeasurementList.get(0).getMeasurementTime());

                            int index = -1;
                            for (ScaleMeasurement measurement : mWeightMeasurementList)
                            {
                                if (measurement.getScaleMeasurementID() == currentMeasurement.getScaleMeasurementID())
                                {
                                    index = mWeightMeasurementList.indexOf(measurement);
                                    break;
                                }
                            }

                            if (index > -1)
                            {
                                // The updated measurement is removed by ID first and re-added
                                // below according to its new time. Each branch pairs
                                // noOfMeasurements-- with a matching ++, so the count only drops
                                // when the item is not re-added.
                                mWeightMeasurementList.remove(index);
                                noOfMeasurements--;
                                if (mWeightMeasurementList.size() > 0)
                                {
                                    // A time later than the current newest goes straight to index
                                    // 0. Index 0 is the newest entry, the one the overview shows
                                    // when currentPosition is 0.
                                    if (updatedMeasurementTime.getTime() > newMeasurementTime.getTime())
                                    {
                                        mWeightMeasurementList.add(0, currentMeasurement);
                                        noOfMeasurements++;
                                    }
                                    else if (updatedMeasurementTime.getTime() < lastMeasurementTime.getTime())
                                    {
                                        // When the removed item's new time falls before the oldest
                                        // loaded one, it is only reinserted if the loaded list is
                                        // not an exact multiple of the page size of 10, or if
                                        // every stored measurement is already loaded. Otherwise it
                                        // belongs to a page not yet fetched and stays out, and
                                        // noOfMeasurements keeps the decrement from the removal.
                                        if (mWeightMeasurementList.size() % 10 != 0 || mWeightMeasurementList.size() == noOfMeasurements)
                                        {
                                            // Inserts just before the last element, and the sort
                                            // that follows restores the order. The final position
                                            // therefore comes from Collections.sort and the
                                            // ScaleMeasurement ordering, not from this index.
                                            mWeightMeasurementList.add(mWeightMeasurementList.size() - 1, currentMeasurement);
                                            noOfMeasurements++;
                                            Collections.sort(mWeightMeasurementList);
                                        }
                                    }
                                    else if (mWeightMeasurementList.size() % 10 != 0)
                                    {
                                        mWeightMeasurementList.add(currentMeasurement);
                                        noOfMeasurements++;
                                        Collections.sort(mWeightMeasurementList);
                                    }
                                }
                                else
                                {
                                    mWeightMeasurementList.add(currentMeasurement);
                                    noOfMeasurements++;
                                }
                            }
                            setInitialData(currentPosition);
                            enableDisableArrows();

                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                    try
                    {
                        // Compares at minute precision ("yyyy-MM-dd HH:mm") along with the ID. If
                        // both match, only the values changed, and the row is patched in place
                        // with a graph refresh. Any time change moves the record, so the graph and
                        // list are fetched again.
                        if (dataFormat.parse(currentMeasurement.getMeasurementTime()).getTime() == dataFormat.parse(mWeightItems.get(datalistPosition).measurement.getMeasurementTime()).getTime() &&
                                currentMeasurement.getScaleMeasurementID() == mWeightItems.get(datalistPosition).measurement.getScaleMeasurementID())
                        {
                            //Minor change in existing measurement
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    fillData(currentSelectedGraph);
                                }
                            });

                            WeightItem weightItem = mWeightItems.get(datalistPosition);
                            weightItem.measurement = currentMeasurement;
                            mAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            //Major change in already existing measurement
                            isRecordDateUpdated = true;
                            new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                        }
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    //Delete measurements
                    if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0)
                    {
                        final int measurementID = bundle.getInt("id");
                        try
                        {
                            if (mWeightMeasurementList != null)
                            {
                                int indexOfDeletedItem = -1;
                                for (ScaleMeasurement measurement : mWeightMeasurementList)
                                {
                                    if (measurement.getScaleMeasurementID() == measurementID)
                                    {
                                        indexOfDeletedItem = mWeightMeasurementList.indexOf(measurement);
                                        break;
                                    }
                                }
                                if (indexOfDeletedItem > -1)
                                {
                                    mWeightMeasurementList.remove(indexOfDeletedItem);
                                    noOfMeasurements--;
                                }
                                // noOfMeasurements reaching 0 means nothing is left to show, so
                                // the overview switches to its no-data state.
                                if (noOfMeasurements > 0)
                                {
                                    // The overview shows only a deleted item at currentPosition.
                                    // In that case the display steps back one position (toward
                                    // newer) unless it is already at 0, where the next item has
                                    // shifted into index 0.
                                    if (indexOfDeletedItem == currentPosition)
                                    {
                                        if (indexOfDeletedItem > 0)
                                            currentPosition = currentPosition - 1;

                                        setInitialData(currentPosition);
                                    }
                                }
                                else
                                {
                                    hideTextViewForNoData();
                                }
                                enableDisableArrows();
                            }
                            // Deleting marks the record as changed and reloads the graph. The
                            // datalist row at datalistPosition is removed directly without waiting
                            // for the fetch.
                            isRecordDateUpdated = true;
                            mWeightItems.remove(datalistPosition);
                            mAdapter.notifyDataSetChanged();
                            new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            setSpinnerGraphMode();
            setSpinnerGraphType();
        }
    }

    private void enableDisableArrows()
    {
        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0)
        {
            // Position 0 is the newest measurement, so "next" (newer) is unavailable there. The
            // last position, noOfMeasurements - 1, is the oldest, where "previous" is disabled.
            // For example, with 5 measurements, position 4 disables previous.
            if (currentPosition == 0)
            {
                disableNextButton();
            }
            else
            {
                enableNextButton();
            }

            if ((currentPosition + 1) == noOfMeasurements)
            {
                disablePreviousButton();
            }
            else
            {
                enablePreviousButton();
            }
        }
        else
        {
            disableNextButton();
            disablePreviousButton();
        }
    }

    private void setFooterView()
    {
        // The adapter list holds 2 fixed items (overview and list header, see
        // WeightItem.DEFAULT_SIZE) before the measurement rows. Once the rows reach the total
        // count, the "load more" footer is hidden. For example, 12 items minus 2 gives 10 rows,
        // which hides the footer when the total is 10.
        if (mWeightItems.size() - 2 >= datalistTotalMeasurements)
        {
            mFooterButton.setVisibility(View.GONE);
            mLayoutWhite.setVisibility(View.VISIBLE);
        }
        else
        {
            mFooterButton.setVisibility(View.VISIBLE);
            mLayoutWhite.setVisibility(View.GONE);
        }
    }


    @Subscribe
    public void onGetLiveWeight(GetLiveWeight getLiveWeight)
    {
        // Otto may deliver events after the fragment is detached. Without an activity there is
        // nothing to post to, so the event is dropped.
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The flag lets a stream of live-weight events open LiveWeightActivity only once.
                // It is set back to true when a measurement is received or completed.
                if (isFirstTimeLiveWeight)
                {
                    isFirstTimeLiveWeight = false;
                    Constants.IS_NEW_TASK = true;
                    Intent liveWeightIntent = new Intent(getActivity(), LiveWeightActivity.class);
                    startActivity(liveWeightIntent);
                }
            }
        });
    }

    @Subscribe
    public void onMeasurementReceived(final MeasurementReceived measurementReceived)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                WeightFragmentNew.this.isFirstTimeLiveWeight = true;
            }
        });
    }

    /**
     * Get notification when measurement completed
     *
     * @param measurementCompleted : is measurement completed or not
     */
    @Subscribe
    public void onMeasurementFinished(MeasurementCompleted measurementCompleted)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                WeightFragmentNew.this.isFirstTimeLiveWeight = true;

                // With measurements already loaded, the overview is updated in place. Otherwise
                // the first page of 10 is fetched, up to the end of the day of strLastTimestamp.
                // An id of -1 means no anchor measurement.
                if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0)
                {
                    setWeightOverviewAfterUpdate();
                }
                else
                {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Calendar calendar = Calendar.getInstance();
                    MeasurementParam param = new MeasurementParam();
                    param.setId(-1);
                    param.setLimit(10);
                    try
                    {
                        calendar.setTime(format.parse(strLastTimestamp));
                        calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                        param.setMeasurementTime(format.format(calendar.getTime()));
                        new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                isRecordUpdatedForGraphAndDatalist = true;
                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);

                setSpinnerGraphMode();
                setSpinnerGraphType();
            }
        });
    }

    /**
     * Update datalist,graph and overview screen after completed measurement and add entry into database
     *
     * @param measurementInsertEvent : List of measurement ids which are newly added
     */
    @Subscribe
    public void onMeasurementInserted(final MeasurementInsert measurementInsertEvent)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The insert is handled only once per live-weight session. The flag is cleared
                // before processing, so a repeated event is ignored.
                if (Constants.isFromLiveWeightScreen)
                {
                    Constants.isFromLiveWeightScreen = false;

                    addMeasurementIntoListAfterLiveWeight(measurementInsertEvent.getMeasurementId());
                }
            }
        });
    }

    private void addMeasurementIntoListAfterLiveWeight(ArrayList<Integer> idList)
    {
        if (mWeightMeasurementList == null)
            mWeightMeasurementList = new ArrayList<>();

        for (Integer id : idList)
        {
            ScaleMeasurement newMeasurement = mGewichtDataHelper.getScaleMeasurementByMeasurementId(id);
            if (mWeightMeasurementList.size() > 0 && newMeasurement != null)
            {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date newMeasurementTime = null;
                Date currentMeasurementTime = null;
                Date lastMeasurementTime = null;
                try
                {
                    currentMeasurementTime = simpleDateFormat.parse(mWeightMeasurementList.get(0).getMeasurementTime());
                    newMeasurementTime = simpleDateFormat.parse(newMeasurement.getMeasurementTime());
                    lastMeasurementTime = simpleDateFormat.parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // The datalist row is added only when the last tab is selected. Index 2 is the
                // first row after the overview and header items.
                if (lastSelectedTab == (mTabLayout.getTabCount() - 1))
                {
                    isGraphReset = true;
                    fillData(currentSelectedGraph);
                    mWeightItems.add(2, new WeightItem(newMeasurement, WeightItem.LIST));
                    mAdapter.notifyDataSetChanged();
                }

                // A measurement newer than the oldest loaded one belongs in the loaded range. If
                // it is also at least as new as index 0, it becomes the displayed newest item;
                // otherwise the sort places it. Older measurements are appended only when every
                // stored measurement is already loaded, so paging stays consistent.
                if (newMeasurementTime.getTime() > lastMeasurementTime.getTime())
                {
                    if (newMeasurementTime.getTime() >= currentMeasurementTime.getTime())
                    {
                        mWeightMeasurementList.add(0, newMeasurement);
                        currentPosition = 0;
                        setInitialData(currentPosition);
                    }
                    else
                    {
                        mWeightMeasurementList.add(newMeasurement);
                        Collections.sort(mWeightMeasurementList);
                    }
                    noOfMeasurements++;
                }
                else
                {
                    if (mWeightMeasurementList.size() == noOfMeasurements)
                    {
                        mWeightMeasurementList.add(newMeasurement);
                        noOfMeasurements++;
                    }
                }
                enableDisableArrows();
            }
            else
            {
                mWeightMeasurementList.add(newMeasurement);
                noOfMeasurements = 1;
                currentPosition = 0;
                setInitialData(0);
                disablePreviousButton();

                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
            }
        }
    }

    /**
     * Update the connection status views when the scale connects or disconnects
     *
     * @param scaleConnection scale connection true or false
     */
    @Subscribe
    public void onScaleConnectionStatus(final ScaleConnectionStatus scaleConnection)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                log.info(TAG + " : onScaleConnectionStatus : " + scaleConnection.getScaleConnectionStatus());
                if (scaleConnection.getScaleConnectionStatus())
                {
                    Log.d(TAG, "Scale Connect");
                    tvLastConnectedDeviceText.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
                    tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));

                    imgConnectionIndicatorDevice.setImageResource(R.drawable.normal_value_indicator_dot);

                    setLastConnectedDeviceTextViewWidth();
                }
                else
                {
                    Log.d(TAG, "Scale Disconnect");

                    //Show last connected date and time
                    String formattedConnectionStatusTime = Utilities.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0)));

                    tvLastConnectedDeviceText.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));

                    tvLastConnectedDeviceTimestamp.setText(" " + formattedConnectionStatusTime);
                    imgConnectionIndicatorDevice.setImageResource(R.drawable.veryhigh_value_indicator_dot);
                    setLastConnectedDeviceTextViewWidth();
                }
            }
        });
    }

    @Subscribe
    public void connectToNearestScale(AnotherScaleFound anotherScaleFound)
    {
        log.debug("connectToNearestScale-->AnotherScaleFound:: Device Name : " + anotherScaleFound.getDevice().getName() + " : " + "Device Address : " + anotherScaleFound.getDevice().getAddress());
        log.debug("connectToNearestScale-->AnotherScaleFound:: BleApi.allScaleList Size : " + BleApi.allScaleList.size());

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean scaleFound = false;
                for (DeviceClientRelationship scale : BleApi.allScaleList)
                {
                    if (scale != null && scale.getUdid() != null)
                    {
                        log.debug("connectToNearestScale-->Scanned List : isInRange->" + scale.isInRange() + " :: isTrusted : " + scale.isTrusted() + " :: isPairingBit : " + scale.isPairingBit());
                        log.debug("connectToNearestScale-->Scanned List : UDID : " + scale.getUdid() + " :: " + "RSSI : " + scale.getRssi());
                        log.debug("connectToNearestScale-->scaleToConnect : UDID : " + scaleToConnect.getUdid() + " :: " + "RSSI : " + scaleToConnect.getRssi());

                        if (scale.isInRange() && scale.isTrusted() && !scale.isPairingBit())
                        {
                            Log.d(TAG, "Scanned List: UDID->" + scale.getUdid() + " == RSSI->" + scale.getRssi());
                            Log.d(TAG, "UDID->" + scaleToConnect.getUdid() + " == RSSI->" + scaleToConnect.getRssi());
                            // Switches only to a different trusted, in-range, non-pairing scale
                            // whose getRssi() is lower than the current target's. The last such
                            // match in BleApi.allScaleList wins, and the connection is forced over
                            // to it.
                            if (!scale.getUdid().equals(scaleToConnect.getUdid()) && scale.getRssi() < scaleToConnect.getRssi())
                            {
                                scaleToConnect = scale;
                                scaleFound = true;
                                scaleToConnect.setBluetoothDevice(anotherScaleFound.getDevice());
                            }
                        }
                    }
                }

                log.debug("connectToNearestScale-->scaleFound : " + scaleFound);
                if (scaleFound)
                {
                    // The current link is disconnected before connecting to the selected scale's
                    // device.
                    mBleApi.forceDisconnect();
                    mBleApi.forceConnect(scaleToConnect.getBluetoothDevice());
                }

            }
        });


    }

    private class WeightItem implements Comparable<WeightItem>
    {
        /**
         * These view-type constants match the adapter's item layout. DEFAULT_SIZE counts the
         * overview and header items that precede the measurement rows.
         */
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        public static final int DEFAULT_SIZE = 2;
        public static final int NUMBER_OF_VIEWS = 3;
        public int viewType;
        public ScaleMeasurement measurement;

        public WeightItem(ScaleMeasurement measurement, int viewType)
        {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(WeightItem another)
        {
            // Orders LIST items by timestamp, newest first, in whole seconds. The difference is
            // cast to int. Any non-LIST item compares as greater.
            if (another.viewType == LIST) return (int) ((another.measurement.getMeasurementTimeStamp() / 1000) - (measurement.getMeasurementTimeStamp() / 1000));
            else return 1;
        }
    }

    /**
     * This holds the query for FetchWeightMeasurementTask: an upper time bound, an anchor
     * measurement ID (-1 for none) and a page size.
     */
    private class MeasurementParam
    {

        private String measurementTime;
        private int id;

        private int limit;

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public String getMeasurementTime()
        {
            return measurementTime;
        }

        public void setMeasurementTime(String measurementTime)
        {
            this.measurementTime = measurementTime;
        }

        public int getLimit()
        {
            return limit;
        }

        public void setLimit(int limit)
        {
            this.limit = limit;
        }
    }

}
