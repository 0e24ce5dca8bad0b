/*
 * Shows a table of stored blood pressure measurements, with header labels and alternating row
 * colours. BlutdruckTableDataTask reads every record on a worker thread and, when it finishes,
 * refills the shared listData that DataListAdapter renders. The first load runs one second after
 * the view is created. Later reloads come from add/update results, from onResume when shared
 * Constants flags are set, and from Otto events received between onResume and onPause. A reload
 * started with true may also ask the hosting TabbedActivity to send a sync upload, and tapping a
 * row opens the edit screen for that measurement.
 */
package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.bloodPressure.BloodPressureAddUpdateDataActivity;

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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressureDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateDataTableHeaderEvent;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.dalnenor.bleapi.events.BM85DeviceDisconnected;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host activity must be a TabbedActivity, because onPostExecute casts getActivity() to it to
 * check the connection and request a sync upload.
 */
public class BloodPressureDataFragment extends Fragment {

    private final Logger log = LoggerFactory.getLogger(BloodPressureDataFragment.class);

    /**
     * Root view inflated in onCreateView; BlutdruckTableDataTask.onPreExecute cancels the task
     * while this is still null.
     */
    private View blutDruckDataFragment;
    private static final String TAG = BloodPressureDataFragment.class.getSimpleName();
    //progress bar for sync webservice data

    private ProgressBar progressBar = null;
    /**
     * Created in onCreateView and created again in onResume if null; doInBackground reads from it
     * on a worker thread.
     */
    private BlutDruckDataHelper blutDruckDataHelper = null;
    /**
     * With no looper argument it binds to the looper of the thread that constructs the fragment;
     * it delays loads by 1000 ms and posts the list invalidation.
     */
    private Handler mHandler = new Handler();
    private ListView lstDataList = null;
    private DataListAdapter adapter = null;
    /**
     * The same instance is handed to DataListAdapter, so clearing and refilling it in
     * onPostExecute changes what the list shows; row clicks also index into it.
     */
    private List<BPMeasurements> listData = new ArrayList<>();
    /**
     * DataListAdapter takes the first character of this string as its decimal separator when it is
     * constructed, so it must be assigned and non-empty before the adapter is built.
     */
    private String separator;
    private TextView lbl_date, lbl_time, lbl_sys, lbl_dia, lbl_pulse;

    /**
     * onCreateView( ) is the lifecycle method to add the UI to the fragment and return the initialized UI
     * <p>
     * Also, after a short delay, runs a BlutdruckTableDataTask to load the list with data items.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        blutDruckDataFragment = inflater.inflate(R.layout.fragment_bloodpressure_datalist, container, false);
        blutDruckDataHelper = new BlutDruckDataHelper(getActivity());
        separator = getResources().getString(R.string.separator);

        lbl_date = blutDruckDataFragment.findViewById(R.id.tvBPDataListDate);
        lbl_time = blutDruckDataFragment.findViewById(R.id.tvBPDataListTime);
        lbl_sys = blutDruckDataFragment.findViewById(R.id.tvBPDataListSystolic);
        lbl_dia = blutDruckDataFragment.findViewById(R.id.tvBPDataListDiastolic);
        lbl_pulse = blutDruckDataFragment.findViewById(R.id.tvBPDataListPulse);
        progressBar = blutDruckDataFragment.findViewById(R.id.progressBar);
        lstDataList = blutDruckDataFragment.findViewById(R.id.lstBloodPressurePortrait);
        // Built after separator is read, because the adapter constructor calls
        // separator.charAt(0).
        adapter = new DataListAdapter(getActivity(), R.layout.bloodpressure_portrait_list_item, listData);
        lstDataList.setAdapter(adapter);
        lstDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The clicked position maps straight into listData, since the adapter renders that
                // list in order.
                BPMeasurements measurements = listData.get(position);
                // These globals are read by the edit screen; request code
                // BLOOD_PRESSURE_UPDATE_RECORD is matched in onActivityResult to reload the table
                // after an edit.
                Constants.IS_NEW_TASK = true;
                Constants.activityContext = getActivity();
                Intent blutDruckUpdateData = new Intent(getActivity(),
                        BloodPressureAddUpdateDataActivity.class);
                // The edit screen gets the stored measurement id rather than the object, so it
                // reads the record itself.
                blutDruckUpdateData.putExtra("isUpdatedRecord", true);
                blutDruckUpdateData.putExtra("id", measurements.getMeasurementID());
                blutDruckUpdateData.putExtra("orientation", 0);
                startActivityForResult(blutDruckUpdateData,
                        RequestIdentifier.BLOOD_PRESSURE_UPDATE_RECORD);
            }
        });
        // The first load passes false, so it only fills the table and never requests a sync
        // upload.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new BlutdruckTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        }, 1000);
        return blutDruckDataFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the edit and add results mark the graph and gauge as stale and clear
        // the added/updated flag before reloading, since this reload covers the change and
        // onResume must not reload again.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.BLOOD_PRESSURE_UPDATE_RECORD) {
            // A RESULT_OK with no Intent leaves flags and table untouched.
            if (data != null) {
                Constants.isBlutDruckGraphNeedToUpdate = true;
                Constants.UPDATE_BLUTDRUCK_GUAGE = true;
                Constants.isBlutDruckRecordAddedOrUpdated = false;

                // True lets onPostExecute request a sync upload once the edited data is shown.
                new BlutdruckTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.BLOOD_PRESSURE_ADD_RECORD) {
            if (data != null) {
                Constants.isBlutDruckGraphNeedToUpdate = true;
                Constants.UPDATE_BLUTDRUCK_GUAGE = true;
                Constants.isBlutDruckRecordAddedOrUpdated = false;

                // Same handling as the edit result, for a newly added record.
                new BlutdruckTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        }

    }

    /**
     * onResume( ) reloads the labels and the table data when a record or the date/time format changed.
     */

    @Override
    public void onResume() {
        super.onResume();
        // Without an attached activity, neither the separator nor the data helper can be
        // refreshed, but the bus registration below still happens.
        if (getActivity() != null) {
            separator = getActivity().getString(R.string.separator);
            // The two record flags are reset before the reload so that the next resume does not
            // reload again; isDateTimeFormatChange is not reset here.
            if (Constants.isBlutDruckRecordAddedOrUpdated || Constants.isBlutDruckDataFragmentUpdate || Constants.isDateTimeFormatChange) {
                Constants.isBlutDruckDataFragmentUpdate = false;
                Constants.isBlutDruckRecordAddedOrUpdated = false;

                // Reapplies the header texts at once, while the table reload follows 1000 ms
                // later.
                updateView();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new BlutdruckTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                    }
                }, 1000);
            }
            if (blutDruckDataHelper == null)
                blutDruckDataHelper = new BlutDruckDataHelper(getActivity());
        }
        // Paired with unregister in onPause, so the @Subscribe handlers below only receive events
        // while the fragment is resumed.
        BleApi.getNotificationInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BleApi.getNotificationInstance().unregister(this);
    }

    @Subscribe
    public void onUpdateDataTable(UpdateBloodPressureDataTableEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                new BlutdruckTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                Constants.isBlutDruckRecordAddedOrUpdated = false;
            }
        });
    }


    @Subscribe
    public void onUpdateDataTableHeader(UpdateDataTableHeaderEvent event) {
        // Refreshes the header labels and then reloads the rows after a 1000 ms delay, with sync
        // upload allowed.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    updateView();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new BlutdruckTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                        }
                    }, 1000);
                }
            }
        });
    }

    @Subscribe
    public void onBm85DataTransferFinish(BM85DeviceDisconnected event) {

        getActivity().runOnUiThread(new Runnable() {

            public void run() {

                new BlutdruckTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                Constants.isBlutDruckRecordAddedOrUpdated = false;

            }
        });
    }

    /**
     * updateView() set the UI labels text
     */

    public void updateView() {

        // Each label is null-checked, so calling this before onCreateView has bound them does
        // nothing instead of throwing.
        if (lbl_date != null)
            lbl_date.setText(R.string.Datalist_lblDate);
        if (lbl_time != null)
            lbl_time.setText(R.string.Scale_DataEdit_Time);

        if (lbl_sys != null)
            lbl_sys.setText(R.string.DataExport_PDF_BPSystolic);
        if (lbl_dia != null)
            lbl_dia.setText(R.string.DataExport_PDF_BPDiastolic);

        if (lbl_pulse != null)
            lbl_pulse.setText(R.string.BPGraph_Type_Pulse);
    }

    /**
     * fetches data and returns the blood pressure data list
     */

    private class BlutdruckTableDataTask extends AsyncTask<Boolean, Void, ArrayList<BPMeasurements>> {

        /**
         * Sync flag copied from params[0] in doInBackground and read in onPostExecute to decide
         * whether to upload.
         */
        Boolean status;

        /**
         * Returning null on cancellation is fine, because a cancelled AsyncTask calls onCancelled
         * rather than onPostExecute.
         */
        protected ArrayList<BPMeasurements> doInBackground(Boolean... params) {
            status = params[0];
            if (isCancelled())
                return null;
            // The helper is expected to return a non-null list, since onPostExecute passes it
            // straight to addAll.
            return blutDruckDataHelper.getBlutDruckData();
        }


        /**
         * method replaces the existing listview data and, if requested, starts a sync upload
         */

        protected void onPostExecute(ArrayList<BPMeasurements> data) {

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            // Runs on the main thread, so the adapter's list is never changed while rows are being
            // drawn.
            listData.clear();
            listData.addAll(data);
            adapter.notifyDataSetChanged();
            // Posting invalidateViews runs it after the current message, forcing the visible rows
            // to rebind with the new data.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    lstDataList.invalidateViews();
                }
            });

            if (getActivity() != null) {

                // An upload needs all three: a non-guest user, a connection reported by the host,
                // and a run started with true.
                if (!Constants.IS_GUEST && ((TabbedActivity) getActivity()).haveInternet() && status)
                    ((TabbedActivity) getActivity()).callSyncUploadRequest(getActivity());
            }
        }

        /**
         * method  initialize the datalist progressbar for data fetching
         */

        protected void onPreExecute() {
            // Cancelling before the view exists stops doInBackground from reaching the helper and
            // skips onPostExecute.
            if (blutDruckDataFragment == null)
                cancel(true);
            else {
                progressBar = blutDruckDataFragment.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * DataListAdapter to hold the data fetched from DB
     */

    private class DataListAdapter extends ArrayAdapter<BPMeasurements> {

        private List<BPMeasurements> data = null;
        private LayoutInflater inflater = null;
        private String bp_date = null;
        private String bp_time = null;
        private SimpleDateFormat dateFormat = null;
        private String strSys, strDia, strPulse, temp;
        private Date bpDateTime = null;
        private int color;
        /**
         * Starts from the default locale's symbols; the constructor then replaces only the decimal
         * separator.
         */
        private DecimalFormatSymbols devimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        private DecimalFormat decimalFormat = null;

        private int oddRowBackground = 0;
        private int evenRowBackground = 0;

        public DataListAdapter(Context context, int viewResourceID, List<BPMeasurements> data) {
            super(context, viewResourceID, data);
            this.data = data;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // set decimal separator
            devimalFormatSymbols.setDecimalSeparator(separator.charAt(0));
            // Pattern "0" prints no fraction digits and uses half-even rounding, so 118.0 becomes
            // "118" and 121.5 becomes "122"; the separator therefore never appears in the output.
            decimalFormat = new DecimalFormat("0", devimalFormatSymbols);

            // Both row colours are resolved once here, not for every row.
            oddRowBackground = getActivity().getResources().getColor(R.color.datalist_odd_row_background);
            evenRowBackground = getActivity().getResources().getColor(R.color.datalist_even_row_background);


        }

        /**
         * getView( ) formats the measurement date and time and sets the date, time,
         * systolic, diastolic and pulse labels of the row
         */

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its ViewHolder in its tag, so only new rows are
            // inflated and looked up.
            View row = convertView;
            ViewHolder holder = null;
            BPMeasurements values = data.get(position);

            if (row == null) {
                holder = new ViewHolder();
                row = inflater.inflate(R.layout.bloodpressure_portrait_list_item, null);
                holder.label_date_range = row.findViewById(R.id.label_date_range);
                holder.label_time = row.findViewById(R.id.label_time);
                holder.label_sys = row.findViewById(R.id.label_sys);
                holder.label_dia = row.findViewById(R.id.label_dia);
                holder.label_pulse = row.findViewById(R.id.label_pulse);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // date

            try {
                // The stored date is parsed as yyyy-MM-dd and then re-formatted with
                // Constants.DATE_FORMAT for display.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                bp_date = values.getMeasurementDate();
                bpDateTime = dateFormat.parse(bp_date);
                dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                bp_date = dateFormat.format(bpDateTime);

                // time
                bp_time = values.getMeasurementTime();
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                bpDateTime = dateFormat.parse(bp_time);
                if (Constants.TIME_FORMAT.startsWith("24")) {
                    dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                } else {
                    dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                }
                bp_time = dateFormat.format(bpDateTime);

            } catch (ParseException e) {
                // Parse failures are logged to both Logcat and SLF4J, and the row is still filled
                // in.
                Log.e(TAG, "generateTable()", e);
                log.error("generateTable() - ", e);
            }

            // Each value becomes a string, and "-" is used only when that string is empty; any
            // other text is parsed as a double below and printed through decimalFormat.
            temp = values.getSystolic() + "";
            if (temp != null && temp.length() > 0)
                strSys = temp;
            else
                strSys = "-";
            temp = values.getDiastolic() + "";
            if (temp != null && temp.length() > 0)
                strDia = temp;
            else
                strDia = "-";
            temp = values.getPulse() + "";
            if (temp != null && temp.length() > 0)
                strPulse = temp;
            else
                strPulse = "-";

            // alternate color list
            if (position % 2 != 0)
                color = evenRowBackground;
            else
                color = oddRowBackground;

            // The colour is set on each label rather than on the row view, so all five cells of a
            // row carry the same background.
            holder.label_date_range.setBackgroundColor(color);
            holder.label_date_range.setText(bp_date);

            holder.label_time.setBackgroundColor(color);
            holder.label_time.setText(bp_time);

            holder.label_sys.setBackgroundColor(color);
            if (strSys.equals("-"))
                holder.label_sys.setText(strSys);
            else
                holder.label_sys.setText(decimalFormat.format(Double.valueOf(strSys)));

            holder.label_dia.setBackgroundColor(color);
            if (strDia.equals("-"))
                holder.label_dia.setText(strDia);
            else
                holder.label_dia.setText(decimalFormat.format(Double.valueOf(strDia)));

            holder.label_pulse.setBackgroundColor(color);
            if (strPulse.equals("-"))
                holder.label_pulse.setText(strPulse);
            else
                holder.label_pulse.setText(decimalFormat.format(Double.valueOf(strPulse)));
            return row;
        }


    }

    /**
     * Holds a row's five labels in its tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public TextView label_date_range;
        public TextView label_time;
        public TextView label_sys;
        public TextView label_dia;
        public TextView label_pulse;

    }

}
