/*
 * Shows the user's sleep records as a list, one row per record with its date, total sleep and
 * percentage of the sleep goal. Tapping a row opens SleepUpdateData to edit it, and the row's
 * timeline button opens SleepTimeLine. SleepTableDataTask reads the records through
 * SleepDataHelper on a background thread and refills the shared listData list, which
 * DataListAdapter draws. A reload starts one second after the view is created, on resume when
 * global Constants flags ask for it, on results from the add and edit screens, and on bus events
 * received between onResume and onPause. The Boolean passed to the task decides whether a sync
 * upload is requested once the reload finishes.
 */
package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.sleep.SleepUpdateData;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdateDataTableHeaderEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepDataTableEvent;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepDataListFragment extends Fragment {

    private final Logger LOG = LoggerFactory.getLogger(SleepDataListFragment.class);
    private static final String TAG=SleepDataListFragment.class.getSimpleName();
    /**
     * Root of the inflated layout; SleepTableDataTask cancels itself in onPreExecute while this is
     * still null.
     */
    private View sleepDataFragment = null;

    private ProgressBar progressBar = null;
    private TextView lblDate = null;
    private TextView lblHours = null;
    private ImageView ivSleepDataListTarget = null;
    private TextView lblTimeline = null;

    /**
     * Shared by every row: getView reassigns it twice per row, first to parse the stored date and
     * then to format it for display.
     */
    private SimpleDateFormat dateFormat = null;
    private SleepDataHelper sleepDataHelper = null;
    private ListView lstDataList = null;
    private DataListAdapter adapter = null;
    /**
     * The adapter holds this same list instance, so the task clears and refills it in place;
     * assigning a new list here would leave the adapter drawing stale data.
     */
    private List<SleepMeasurements> listData = new ArrayList<SleepMeasurements>();
    private Handler mHandler = new Handler();
    /**
     * Written by getView for each row; if parsing fails it still holds the raw date string from
     * the record, and that raw string is what the row shows.
     */
    private String sleep_date;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        sleepDataFragment = inflater.inflate(R.layout.fragment_sleep_datalist, container, false);
        progressBar = (ProgressBar) sleepDataFragment.findViewById(R.id.progressBar);
        lblDate = (TextView) sleepDataFragment
                .findViewById(R.id.tvSleepDataListDate);
        lblHours = (TextView) sleepDataFragment
                .findViewById(R.id.tvSleepDataListTime);
        ivSleepDataListTarget = (ImageView) sleepDataFragment.findViewById(R.id.ivSleepDataListTarget);
        lblTimeline = (TextView) sleepDataFragment.findViewById(R.id.tvSleepDataListTimeline);

        sleepDataHelper = new SleepDataHelper(getActivity());
        lstDataList = (ListView) sleepDataFragment.findViewById(R.id.lvDatalistSleep);
        adapter = new DataListAdapter(getActivity(), R.layout.sleep_portrait_list_item, listData);
        lstDataList.setAdapter(adapter);
        lstDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SleepMeasurements measurement = listData.get(position);
                // Global flags and the activity context are set before launching, for
                // SleepUpdateData to read from Constants.
                Constants.IS_NEW_TASK = true;
                Constants.activityContext = getActivity();
                Intent i = new Intent(getActivity(), SleepUpdateData.class);
                i.putExtra("isUpdatedRecord", true);
                // The clicked position indexes listData directly, which matches the adapter's
                // positions because both share one list.
                i.putExtra("id", measurement.getSleepMasterId());
                i.putExtra("orientation", 0);
                // Request code SLEEP_UPDATE_RECORD is the one checked in onActivityResult to reload
                // the table after an edit.
                getActivity().startActivityForResult(i, RequestIdentifier.SLEEP_UPDATE_RECORD);
            }
        });

        // The first load is delayed by 1000 ms and passes false, so the initial fill never
        // triggers a sync upload.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new SleepTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        }, 1000);

        return sleepDataFragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {


            // Any one of the four flags triggers a label refresh and a reload that may sync; all
            // four are cleared so the next resume does not reload again unless one is set anew.
            if (Constants.isMetricUnit || Constants.isSleepDataFragmentUpdate || Constants.isSleepRecordAddedOrUpdated || Constants.isDateTimeFormatChange) {
                updateView();
                Constants.isMetricUnit = false;
                Constants.isSleepRecordAddedOrUpdated = false;
                Constants.isSleepDataFragmentUpdate = false;
                Constants.isDateTimeFormatChange = false;

                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        new SleepTableDataTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, true);
                    }
                }, 1000);

            }
            // Recreates the helper if this resume comes without a prior onCreateView.
            if (sleepDataHelper == null) {
                sleepDataHelper = new SleepDataHelper(getActivity());
            }
        }
        // Registration here and unregistration in onPause limit the @Subscribe handlers to the
        // resumed period.
        BleApi.getNotificationInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BleApi.getNotificationInstance().unregister(this);
    }


    @Subscribe
    public void onUpdateDataTable(UpdateSleepDataTableEvent event) {
        // Events may arrive off the main thread; AsyncTask must be started on the UI thread, hence
        // runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                new SleepTableDataTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, true);
                Constants.isSleepRecordAddedOrUpdated = false;
            }
        });
    }

    /**
     * Re-reads the three header labels from string resources, so changed texts, for example after
     * a language switch, show up; each null check covers calls made before onCreateView has found
     * the views.
     */
    public void updateView() {

        if (lblDate != null) {
            lblDate.setText(R.string.SleepDatalist_lblDate);
        }
        if (lblHours != null) {
            lblHours.setText(R.string.SleepDatalist_lblHours);
        }
        if (lblTimeline != null) {
            lblTimeline.setText(R.string.SleepDatalist_lblTimeLine);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Boolean status = true;
        // Both accepted request codes need RESULT_OK and non-null data, and take the same steps:
        // mark the sleep graph and gauge for update, then reload with status true so an upload may
        // follow.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.SLEEP_UPDATE_RECORD) {
            if (data != null) {
                Constants.isSleepGraphNeedToUpdate = true;
                Constants.UPDATE_SLEEP_GUAGE = true;
                Constants.isSleepRecordAddedOrUpdated = false;
                new SleepTableDataTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, status);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.SLEEP_ADD_RECORD) {
            if (data != null) {
                Constants.isSleepGraphNeedToUpdate = true;
                Constants.UPDATE_SLEEP_GUAGE = true;
                Constants.isSleepRecordAddedOrUpdated = false;
                new SleepTableDataTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, status);
            }
        }
    }

    /**
     * The Boolean argument is kept in status by doInBackground and read in onPostExecute to decide
     * whether to upload.
     */
    private class SleepTableDataTask extends AsyncTask<Boolean, Void, ArrayList<SleepMeasurements>> {

        Boolean status;

        @Override
        protected ArrayList<SleepMeasurements> doInBackground(Boolean... params) {

            status = params[0];
            // True when onPreExecute cancelled the task because the fragment has no view;
            // AsyncTask then calls onCancelled instead of onPostExecute.
            if (isCancelled()) {
                return null;
            }
            return sleepDataHelper.selectSleepMeasurementsByUserId(Constants.USER_ID);
        }

        @Override
        protected void onPostExecute(ArrayList<SleepMeasurements> sleepMeasurements) {

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Runs on the UI thread, so the list the adapter reads is never changed during
            // drawing.
            listData.clear();
            listData.addAll(sleepMeasurements);

            adapter.notifyDataSetChanged();
            // Invalidation is posted after notifyDataSetChanged so visible rows are redrawn on a
            // later pass of the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    lstDataList.invalidateViews();
                }
            });
            // Upload needs an attached activity, a non-guest user, internet access and status
            // true; the cast assumes the host is a TabbedActivity.
            if (getActivity() != null && !Constants.IS_GUEST) {
                if (((TabbedActivity) getActivity()).haveInternet() && status) {
                    ((TabbedActivity) getActivity()).callSyncUploadRequest(getActivity());
                }
            }

        }

        @Override
        protected void onPreExecute() {

            if (sleepDataFragment == null) {
                cancel(true);
            } else {
                // Looks the progress bar up again from the root view before showing it, so the
                // spinner shows from the start of every load.
                progressBar = (ProgressBar) sleepDataFragment.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
    private class DataListAdapter extends ArrayAdapter<SleepMeasurements> {

        private List<SleepMeasurements> data;
        private LayoutInflater inflater = null;
        private String strHours, strTarget, temp;
        private Date sleepDate = null;
        /**
         * Row colours are resolved once in the constructor and not on every getView.
         */
        private int oddRowBackground = 0;
        private int evenRowBackground = 0;
        private int color;

        public DataListAdapter(Context context, int resourceId,
                               List<SleepMeasurements> objects) {
            super(context, resourceId, objects);
            this.data = objects;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  // main activity
            oddRowBackground = getActivity().getResources().getColor(R.color.datalist_odd_row_background);
            evenRowBackground = getActivity().getResources().getColor(R.color.datalist_even_row_background);
        }

        /**
         * Reuses recycled row views through ViewHolder tags, then fills date, hours, target
         * percentage and timeline button for the record at position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.sleep_portrait_list_item, null);

                holder.label_date_range = (TextView) convertView.findViewById(R.id.label_date_range);
                holder.label_hours = (TextView) convertView.findViewById(R.id.label_hours);
                holder.label_target = (TextView) convertView.findViewById(R.id.label_target);
                holder.imageButton_timeline = (ImageButton) convertView.findViewById(R.id.image_button_timeline);
                holder.linearLayout_TimeLine = (LinearLayout) convertView.findViewById(R.id.linearlayout_timeline);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // Records store dates as yyyy-MM-dd HH:mm:ss; the parsed Date is re-rendered with
                // the user's pattern in Constants.DATE_FORMAT.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sleep_date = data.get(position).getDate();
                sleepDate = dateFormat.parse(sleep_date);

                dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                sleep_date = dateFormat.format(sleepDate);
            } catch (ParseException e) {
                Log.e(TAG, "getView()", e);
                LOG.error("getView() - ", e);
            }
            // Concatenating with "" turns the numeric total into text; it is parsed back to a
            // number further down for display and for the percentage.
            temp = data.get(position).getTotalSleep() + "";
            if (temp != null && temp.length() > 0) {
                strHours = temp;
            } else {
                strHours = "-";
            }
            temp = data.get(position).getGoalSleep() + "";
            if (temp != null && temp.length() > 0) {
                strTarget = temp;
            } else {
                strTarget = "-";
            }

            // Rows alternate colours by zero-based position: position 0 gets oddRowBackground and
            // position 1 evenRowBackground, matching one-based odd and even rows.
            if (position % 2 != 0) {
                color = evenRowBackground;
            } else {
                color = oddRowBackground;
            }

            holder.label_date_range.setBackgroundColor(color);
            holder.label_date_range.setText(sleep_date);

            holder.label_hours.setBackgroundColor(color);
            if (strHours.equals("-")) {
                holder.label_hours.setText(strHours);
            } else {

                // The total sleep string is parsed to an int and formatted by
                // Utilities.convertMinutesIntoTime.
                holder.label_hours.setText(Utilities.convertMinutesIntoTime(Integer.parseInt(strHours), true));
            }

            holder.label_target.setBackgroundColor(color);
            if (strTarget.equals("-")) {
                holder.label_target.setText(strTarget);
            } else {
                // Percentage of goal reached, truncated by the int cast: total 420 with goal 480
                // gives 42000 / 480 = 87.5, shown as "87%".
                double target_percentage = ((Double.parseDouble(strHours) * 100) / Double.parseDouble(strTarget));
                if (target_percentage == 0.0)
                    holder.label_target.setText((int) target_percentage + "" + "%");
                else
                    holder.label_target.setText((int) target_percentage + "" + "%");
            }

            holder.linearLayout_TimeLine.setBackgroundColor(color);
            // A focusable button inside a ListView row would take the row's clicks, so clearing
            // focusability keeps onItemClick working for the rest of the row.
            holder.imageButton_timeline.setFocusable(false);
            // Manually added records hide the timeline button; INVISIBLE keeps its space so the
            // columns stay aligned.
            if (data.get(position).isIsAddedManually()) {
                holder.imageButton_timeline.setVisibility(View.INVISIBLE);
            } else {
                holder.imageButton_timeline.setImageDrawable(getResources().getDrawable(R.drawable.timelineicon));
                holder.imageButton_timeline.setVisibility(View.VISIBLE);
            }

            // The listener is set on every bind so a recycled row captures its current position
            // and not the one it was first made for.
            holder.imageButton_timeline.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SleepTimeLine.class);
                    intent.putExtra("id", data.get(position).getSleepMasterId());
                    intent.putExtra("from", SleepTimeLineFragment.FROM_DATA_LISTING);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Refreshes the header labels at once and reloads the rows after one second with status true.
     */
    @Subscribe
    public void onUpdateDataTableHeader(UpdateDataTableHeaderEvent event) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                updateView();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        new SleepTableDataTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, true);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Caches the row's child views on the row via setTag so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {

        public TextView label_date_range;
        public TextView label_hours;
        public TextView label_target;
        public ImageButton imageButton_timeline;
        public LinearLayout linearLayout_TimeLine;

    }
}
