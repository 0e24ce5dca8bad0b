package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.cydezo.util.GraphDateClass;
import java.util.ArrayList;
import java.util.List;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {

    private GewichtDataHelper mGewichtDataHelper;


    private ListView mScaleList;
    private View mDatalistFooterview;
    private List<WeightItem> mWeightItems;
    private WeightListAdapter mAdapter;
    private Handler mHandler;

    // Fetching For Overview
    private ArrayList<ScaleMeasurement> mWeightMeasurementList;      //List of all measurements


    private int overViewCurrentMeasurementId;
    private int noOfMeasurements;
    private int currentPosition;
    private int datalistTotalMeasurements;
    private int requestFrom;


    private class FetchWeightMeasurementTaskBetweenDates extends AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... passedVariables) {
            ArrayList<ScaleMeasurement> scaleMeasurmentList = null;
            if (mGewichtDataHelper != null) {
                // This call passes a limit argument of -1, unlike the page size of 50 used by the
                // list tasks.
                scaleMeasurmentList = mGewichtDataHelper.getScaleMeasurmentListFromStartDateToEndDate(passedVariables[0].getStartDate(), passedVariables[0].getEndDate(), -1);
            }
            return scaleMeasurmentList;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> catagoriesList) {
            if (catagoriesList != null && catagoriesList.size() > 0) {
                noOfMeasurements = catagoriesList.size();
                if (mWeightMeasurementList == null) {
                    mWeightMeasurementList = new ArrayList<>();
                }
                mWeightMeasurementList.clear();
                mWeightMeasurementList.addAll(catagoriesList);
                boolean isEquals = false;
                for (ScaleMeasurement scale : mWeightMeasurementList)                     //Iterating all Measurements
                {
                    if (scale.getScaleMeasurementID() == overViewCurrentMeasurementId) {
                        isEquals = true;
                        currentPosition = mWeightMeasurementList.indexOf(scale);
                        // Both currentPosition and the displayed data are set from the matched
                        // index before the loop stops.
                        setInitialData(mWeightMeasurementList.indexOf(scale));
                        break;
                    }
                }
                // If the measurement shown before is no longer in the range, the view steps back
                // one position from where it was, capped at the last index. For example, position
                // 5 with 3 measurements becomes 4, then 2.
                if (!isEquals) {
                    if (noOfMeasurements == 1) {
                        currentPosition = 0;
                    } else if (noOfMeasurements > 1 && currentPosition != 0) {
                        currentPosition = currentPosition - 1;
                        if (currentPosition >= noOfMeasurements)
                            currentPosition = noOfMeasurements - 1;
                    }
                    setInitialData(currentPosition);
                }
            } else {
                // With an empty result, the previous list contents are not cleared here, only the
                // count is reset.
                noOfMeasurements = 0;
            }
            enableDisableArrows();

            if (mWeightMeasurementList.size() <= 0) {
                hideTextViewForNoData();
            }
            // Marks that this load no longer answers any pending request.
            requestFrom = -1;
        }


    }

    private class FetchCountOfWeightMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, Integer> {

        GraphDateClass graphDateClass =null;

        @Override
        protected Integer doInBackground(GraphDateClass... passedVariables) {
            Integer count = 0;
            if (mGewichtDataHelper != null) {
                 // The date range is copied here so onPostExecute can pass it on to the first-page
                 // task. It stays null only when the count stays 0, and in that case it is never
                 // passed on.
                 graphDateClass = new GraphDateClass();
                graphDateClass.setStartDate(passedVariables[0].getStartDate());
                graphDateClass.setEndDate(passedVariables[0].getEndDate());
                String startDate = passedVariables[0].getStartDate();
                String endDate = passedVariables[0].getEndDate();
                // Null or empty dates are never queried, so the count stays 0 and the list is
                // cleared.
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    count = mGewichtDataHelper.countScaleMeasurmentsFromStartDateToEndDate(startDate, endDate);
                }
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A positive count loads the first page. Otherwise the list is emptied and only the
            // footer is refreshed.
            datalistTotalMeasurements = result;
            if (datalistTotalMeasurements > 0) {
                FetchWeightMeasurementInitialTaskForDatalist task = new FetchWeightMeasurementInitialTaskForDatalist();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
            } else {
                clearWeightItems();
                mAdapter.notifyDataSetChanged();
                setFooterView();
            }
        }
    }

    private class FetchWeightMeasurementInitialTaskForDatalist extends AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... passedVariables) {
            ArrayList<ScaleMeasurement> scaleMeasurmentList = null;
            if (mGewichtDataHelper != null) {
                if (passedVariables[0].getStartDate() != null && passedVariables[0].getEndDate() != null
                        && !passedVariables[0].getStartDate().equals("") && !passedVariables[0].getEndDate().equals("")) {
                    scaleMeasurmentList = mGewichtDataHelper.getScaleMeasurmentListFromStartDateToEndDate(passedVariables[0].getStartDate(), passedVariables[0].getEndDate(), 50);
                }
            }
            return scaleMeasurmentList;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> catagoriesList) {
            // The items are replaced rather than appended, so a new date range starts from an
            // empty list.
            clearWeightItems();
            if (catagoriesList != null && catagoriesList.size() > 0) {
                addWeightItems(catagoriesList);
            }
            // The notify is posted to the handler, so it runs after the current callback finishes.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            setFooterView();
        }


    }


    /**
     * Loads the next page of up to 50 measurements for the range and appends them to the list.
     */
    private class FetchWeightMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {
        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... passedVariables) {
            ArrayList<ScaleMeasurement> scaleMeasurmentList = null;
            if (mGewichtDataHelper != null) {
                String startDate = passedVariables[0].getStartDate();
                String endDate = passedVariables[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    scaleMeasurmentList = mGewichtDataHelper.getScaleMeasurmentListFromStartDateToEndDate(startDate, endDate, 50);
                }
            }
            return scaleMeasurmentList;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> catagoriesList) {
            if (catagoriesList != null && catagoriesList.size() > 0) {
                // Each page is appended after the rows already shown, not in place of them, so
                // repeated calls grow the list page by page.
                for (ScaleMeasurement scale : catagoriesList) {
                    mWeightItems.add(new WeightItem(scale, WeightItem.LIST));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
                // all measurements loaded: the "show more" footer is no longer needed
                if (mWeightItems.size() - WeightItem.DEFAULT_SIZE >= datalistTotalMeasurements) {
                    mScaleList.removeFooterView(mDatalistFooterview);
                }
            }
        }
    }


    /**
     * A list row is either a measurement row or one of the DEFAULT_SIZE extra rows, and viewType
     * tells them apart.
     */
    private class WeightItem implements Comparable<WeightItem> {
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        public static final int DEFAULT_SIZE = 2;
        public static final int NUMBER_OF_VIEWS = 3;
        public static final int OVERVIEW=0;

        public int viewType;
        public ScaleMeasurement measurement;


        public WeightItem(ScaleMeasurement obj, int type) {
            measurement = obj;
            viewType = type;
        }

        @Override
        public int compareTo(WeightItem anotherWeightItem) {
            if (anotherWeightItem.viewType == LIST) {
                // Timestamps are cut to whole seconds before subtracting, so the result is much
                // less likely to overflow the int cast. Newer items sort first: another at
                // 2,000,000 ms against this at 1,000,000 ms gives 2000 - 1000 = 1000, so this item
                // goes after it.
                return (int) ((((long) (anotherWeightItem.measurement.getMeasurementTimeStamp() / 1000))) - ((long) (measurement.getMeasurementTimeStamp() / 1000)));
            }
            // When the other item is not a LIST row, this item always compares as greater, so
            // non-list rows sort ahead of list rows.
            return LIST_HEADER;
        }
    }

    static class WeightItemHolder {
        LinearLayout layout;
        TextView date;
        TextView time;
        TextView weight;
        TextView bmi;
        LinearLayout layoutArrow;
    }


}
