package com.cydezo.deviceClass.activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that loads activity-sensor measurements on background tasks and shows them page by
 * page, with previous/next arrows and a date-bounded list.
 */
public class ActivityFragmentNew extends Fragment implements View.OnClickListener {
    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
    private static final String      TAG     = ActivityFragmentNew.class.getSimpleName();

    /**
     * Query arguments for one paged fetch: the measurement id and date to page from, and the
     * number of rows to return.
     */
    private class MeasurementParam{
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

    private int currentPosition = 0;

    private int requestFrom = -1;

    private int noOfMeasurements = 0;
    private final Handler mHandler = new Handler();

    private ArrayList<ASMeasurement> mASMeasurementsList = new ArrayList<ASMeasurement>();
    private ActivitySensorDataHelper mActivitySensorDataHelper;
    private ActivityListAdapter mAdapter;
    private int overViewCurrentMeasurementId;
    private List<ActivityItem> mActivityItems;

    /**
     * Loads one page of measurements older than a given one and appends it to mASMeasurementsList.
     */
    private class  FetchActivityMeasurementTask  extends SHCThreading<MeasurementParam,Void,ArrayList<ASMeasurement>>{

        @Override
        public ArrayList<ASMeasurement> doInBackground(MeasurementParam... param) {

            if(mActivitySensorDataHelper != null)
            {
                 // Only param[0] is read, so execute must be given at least one MeasurementParam.
                 return mActivitySensorDataHelper.getActivityMeasurmentListByMeasurementDate(param[0].getId(),param[0].getMeasurementDate(),param[0].getLimit());

            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(ArrayList<ASMeasurement> result) {
            
            // A null or empty page counts as the end of the data, handled in the else branch.
            if(result != null && result.size() > 0 && mASMeasurementsList != null) {

                log.debug(TAG + " onPostExecute:result.size() " + result.size());

                log.debug(TAG + " onPostExecute:OVERVIEW_RECORDS_LIMIT " + 10);

                // A page shorter than 10 rows means no older rows remain, so the previous button
                // is disabled.
                if(result.size() < 10) {
                    disablePreviousButton();
                }

                // The page is appended rather than replacing, so the list keeps growing as older
                // pages arrive.
                mASMeasurementsList.addAll(result);

                log.debug(TAG + " mASMeasurementsList.size() >= noOfMeasurements " + mASMeasurementsList.size() + " - noOfMeasurements - " + noOfMeasurements);

                // noOfMeasurements is the total from the date-range task; once the list reaches
                // that total, paging back stops.
                if(mASMeasurementsList.size() >= noOfMeasurements) {
                    disablePreviousButton();
                }

                // Position is restored only when the request came from the overview; other callers
                // keep their view unchanged.
                if (requestFrom == com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue() || requestFrom == com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue()){

                    // -1 means no overview measurement is selected, so the current position is
                    // used as it is.
                    if (overViewCurrentMeasurementId != -1) {

                        boolean found = false;
                        for (int i = 0; i < mASMeasurementsList.size(); i++) {

                            if (mASMeasurementsList.get(i).getASMeasurementId() == overViewCurrentMeasurementId) {
                                setInitialData(i);
                                found = true;
                                break;
                            }

                        }

                        // No matching measurement: stay at the current position
                        if (!found) {
                            setInitialData(currentPosition);
                        }

                    }
                    else{

                        setInitialData(currentPosition);

                    }
                }


            }else{

                log.debug(TAG + " onPostExecute - result = null ");

                disablePreviousButton();
                // The caller advanced currentPosition before the fetch; with no data returned,
                // that step is undone.
                currentPosition = currentPosition - 1;
            }

            enableDisableArrows();
            if (mASMeasurementsList.size() <= 0) {
                hideTextViewForNoData();
            }

            // requestFrom is reset after every completion so a later result is not read as an
            // overview request.
            requestFrom = -1;
        }
    }

    /**
     * Replaces the whole list with every measurement between two dates and sets the total count.
     */
    private class  FetchActivityMeasurementTaskBetweenDates  extends SHCThreading<GraphDateClass,Void,ArrayList<ASMeasurement>>{

        @Override
        public ArrayList<ASMeasurement> doInBackground(GraphDateClass... param) {

            if(mActivitySensorDataHelper != null)
            {
                return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(param[0].getStartDate(),param[0].getEndDate());

            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(ArrayList<ASMeasurement> result) {
            if(result != null && result.size() > 0) {

                // Sets the total that the paged task compares against when deciding whether to
                // stop paging.
                noOfMeasurements = result.size();

                if (mASMeasurementsList == null) {
                    mASMeasurementsList = new ArrayList<ASMeasurement>();
                }
                mASMeasurementsList.clear();
                mASMeasurementsList.addAll(result);

                boolean found = false;
                for (ASMeasurement measurement : mASMeasurementsList) {
                    if(measurement.getASMeasurementId() == overViewCurrentMeasurementId){
                        // indexOf is the same as the loop position here because the loop walks
                        // this same list; it could differ only if an equal element appears
                        // earlier.
                        currentPosition = mASMeasurementsList.indexOf(measurement);
                        setInitialData(mASMeasurementsList.indexOf(measurement));
                        found = true;
                        break;
                    }
                }

                // Without a match for the overview measurement, fall back to an adjusted position
                if (!found) {

                    // A single result always goes to position 0.
                    if (noOfMeasurements == 1) {

                        currentPosition = 0;

                    } else if (noOfMeasurements > 1 && currentPosition != 0) {

                        // Steps one back, then clamps to the last index. For example, position 5
                        // with 3 results becomes 4, then is clamped to 2.
                        currentPosition = currentPosition - 1;

                        if(currentPosition >= noOfMeasurements)
                        currentPosition = noOfMeasurements -1;

                    }

                    setInitialData(currentPosition);
                }

            }
            else{
                // When the result is empty, the old list is kept, but the total becomes 0, so line
                // 100 disables paging back for any non-empty list.
                noOfMeasurements = 0;

            }

            enableDisableArrows();
            if (mASMeasurementsList.size() <= 0) {
                hideTextViewForNoData();
            }

            requestFrom = -1;
        }
    }

    /**
     * Rebuilds the list items from scratch for a date range; items are cleared even when the
     * result is empty.
     */
    private class FetchActivityMeasurementInitialTaskForDatalist extends SHCThreading<GraphDateClass,Void,ArrayList<ASMeasurement>>{

        @Override
        public ArrayList<ASMeasurement> doInBackground(GraphDateClass... param) {

            // A null or empty start or end date skips the query, so the list ends up cleared.
            if(mActivitySensorDataHelper != null && param[0].getStartDate() != null && param[0].getEndDate()!= null &&  !param[0].getStartDate().equals("") && !param[0].getEndDate().equals(""))
            {
                return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(param[0].getStartDate(),param[0].getEndDate());

            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(ArrayList<ASMeasurement> result) {
            clearActivityItems();
            if(result != null && result.size() > 0)
            {
                addActivityItems(result);
            }
            // The adapter refresh is posted to mHandler's looper, not run inline.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Adds list rows for a date range to the existing items without clearing them.
     */
    private class FetchActivityMeasurementTaskForDatalistByDate extends SHCThreading<GraphDateClass,Void,ArrayList<ASMeasurement>>{

        @Override
        public ArrayList<ASMeasurement> doInBackground(GraphDateClass... param) {

            if(mActivitySensorDataHelper != null)
            {
                String startDate = param[0].getStartDate();
                String endDate = param[0].getEndDate();

                if(startDate != null && endDate!= null &&  !startDate.equals("") && !endDate.equals(""))
                    return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(startDate,endDate);
            }
            return null;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(ArrayList<ASMeasurement> result) {

            // Nothing is refreshed on an empty result because the items have not changed.
            if(result != null && result.size() > 0) {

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
        }
    }

    static class ActivityItemHolder
    {
        LinearLayout layout;
        LinearLayout layoutArrow;
        TextView date;
        TextView steps;
        TextView target;
    }

    /**
     * One adapter row. viewType is one of the four constants, and NUMBER_OF_VIEWS matches that
     * count.
     */
    private class ActivityItem implements Comparable<ActivityItem>
    {
        public static final int OVERVIEW = 0;
        public static final int GRAPH = 1;
        public static final int LIST_HEADER = 2;
        public static final int LIST = 3;

        public static final int DEFAULT_SIZE = 3;
        public static final int NUMBER_OF_VIEWS = 4;

        public ASMeasurement measurement;

        public int viewType;

        public ActivityItem(ASMeasurement measurement, int viewType)
        {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(ActivityItem another) {
            // Only LIST rows are ordered, newest first by second. For example, timestamps of 5000
            // ms and 3000 ms give 5 - 3 = 2, so the 3000 ms item sorts after the 5000 ms item.
            if (another.viewType == LIST)
            {
                return (int)(((another.measurement.getMeasurementTimeStamp())/1000L) - ((measurement.getMeasurementTimeStamp())/1000L));
            }
            // Any other view type always compares as greater, so this ordering is not symmetric.
            return 1;
        }
    }
}
