package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.cydezo.util.GraphDateClass;
import java.util.ArrayList;

public class SleepFragmentNew extends Fragment implements View.OnClickListener {
    private Handler mHandler;
    private SleepDataHelper mSleepDataHelper;
    private SleepListAdapter mAdapter;

    // Loads the sleep measurements for a date range in the background and refreshes the list.
    private class FetchSleepMeasurementInitialTaskForDatalist extends AsyncTask<GraphDateClass,Void,ArrayList<SleepMeasurements>>{

        @Override
        protected ArrayList<SleepMeasurements> doInBackground(GraphDateClass... params) {
            // Both dates must be non-null and non-empty, and the helper must exist; otherwise the
            // task yields null instead of querying, and the list simply ends up empty.
            if(mSleepDataHelper != null && (params[0].getStartDate()!= null && params[0].getEndDate() != null && !params[0].getStartDate().equals("") && !params[0].getEndDate().equals(""))) {
                // The query is capped at 50 measurements for the requested range.
                return mSleepDataHelper.getSleepMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate(), 50);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<SleepMeasurements> sleepMeasurementsArrayList) {
            // Old items are cleared even when the result is null or empty, so a failed or empty
            // load shows an empty list rather than stale data.
            clearSleepItems();
            if(sleepMeasurementsArrayList!= null && sleepMeasurementsArrayList.size() > 0 ){
                addSleepItems(sleepMeasurementsArrayList);
            }
            // The adapter refresh is posted to the handler, so it runs after this callback returns
            // rather than immediately.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            setFooterView();
        }
    }

}
