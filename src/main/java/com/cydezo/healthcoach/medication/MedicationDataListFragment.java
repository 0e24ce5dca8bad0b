/*
 * Shows the stored medication records as a three-column list and reloads them from
 * MedicationDataHelper with a background task. A reload is started after the activity is created,
 * after the add or edit screen returns OK, on resume when shared flags in Constants report a
 * change, and on bus events from BleApi's notification instance. The fragment subscribes to those
 * events only between onResume and onPause. Each GetTableDataTask refills the same listData the
 * adapter wraps. When its boolean argument is true and the user is online and not a guest, the
 * task asks TabbedActivity to upload. Tapping a row or the add button opens MedicationUpdateData.
 */
package com.cydezo.healthcoach.medication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdateMedicationDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.obbetia.connect.healthmanager.data.datahelper.MedicationDataHelper;
import com.cydezo.TabbedActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.List;

public class MedicationDataListFragment extends Fragment {

    private ProgressBar progressBar = null;
    /**
     * Column header labels whose text is set again on every resume and on each
     * UpdateOtherScreenEvent.
     */
    private TextView lblMedication, lblReason, lblNote = null;
    private LinearLayout medicationDataScreen = null;
    /**
     * Ensures the listener and adapter setup in onActivityCreated runs only once. onPause clears
     * it.
     */
    private boolean mIsViewInitiated = false;
    private ImageButton buttonAddRecordManually = null;
    private MedicationDataHelper medicationDataHelper = null;
    private ListView lstDataList = null;
    private DataListAdapter adapter = null;
    /**
     * The adapter holds this same list instance, so reloads must clear and refill it rather than
     * assign a new list.
     */
    private List<Medication> listData = new ArrayList<Medication>();
    /**
     * Created with no Looper argument, so it posts to the creating thread's Looper. It is used to
     * delay table loads by one second.
     */
    private Handler mHandler = new Handler();

    public MedicationDataListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root holds the header labels, the list, the add button and the progress bar
        // that the rest of the fragment looks up.
        medicationDataScreen = (LinearLayout) inflater.inflate(R.layout.medication_list_item, container, false);
        //Lock the screen to portrait orientation
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Find Label views for show the column names
        lblMedication = (TextView) medicationDataScreen.findViewById(R.id.label_medication);
        lblReason = (TextView) medicationDataScreen.findViewById(R.id.label_reason);
        lblNote = (TextView) medicationDataScreen.findViewById(R.id.label_note);

        lstDataList = (ListView) medicationDataScreen.findViewById(R.id.lstMedicationLandscape);
        buttonAddRecordManually = (ImageButton) medicationDataScreen.findViewById(R.id.button_add);

        // Created here and again in onResume if still null, because GetTableDataTask reads it off
        // the UI thread.
        medicationDataHelper = new MedicationDataHelper(getActivity());

        return medicationDataScreen;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!(mIsViewInitiated)) {
            mIsViewInitiated = true;

            //Show the ProgressBar
            progressBar = (ProgressBar) medicationDataScreen.findViewById(R.id.progressBar);

            buttonAddRecordManually.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A static context is stored before the edit screen is launched, shared
                    // through Constants.
                    Constants.activityContext = getActivity();
                    Intent medicationLandscape = new Intent(getActivity(), MedicationUpdateData.class);
                    // The add flow sends isUpdatedRecord false and no id. Request code 1007 marks
                    // this flow in onActivityResult.
                    medicationLandscape.putExtra("isUpdatedRecord", false);
                    medicationLandscape.putExtra("orientation", 0);
                    startActivityForResult(medicationLandscape, 1007);
                }
            });

            adapter = new DataListAdapter(getActivity(), R.layout.medication_landscape_list_item, listData);
            lstDataList.setAdapter(adapter);
            lstDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes listData directly, because the adapter shows that same
                    // list in the same order.
                    Medication data = listData.get(position);
                    Constants.activityContext = getActivity();
                    Intent medicationLandscape = new Intent(getActivity(), MedicationUpdateData.class);
                    medicationLandscape.putExtra("isUpdatedRecord", true);
                    // The edit flow passes the record id and uses request code 1008.
                    medicationLandscape.putExtra("id", data.getMedicationId());
                    medicationLandscape.putExtra("orientation", 0);
                    startActivityForResult(medicationLandscape, 1008);

                }
            });

            // The first load is delayed by one second and passes false, so showing the list never
            // triggers an upload.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                }
            }, 1000);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // see if we got a good result code
        if (resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK reloads. For edit (1008) a null result Intent is ignored, while add
            // (1007) reloads either way. Clearing the flag here stops the following onResume from
            // loading a second time.
            if (requestCode == 1008) {
                if (data != null) {
                    Constants.isMedicationRecordAddedOrUpdated = false;
                    new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                }
            } else if (requestCode == 1007) {
                Constants.isMedicationRecordAddedOrUpdated = false;
                new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Check record added or updated or not for auto update records..
        if (Constants.isMedicationRecordAddedOrUpdated
                || Constants.isMedicationDataActivityUpdate
                || Constants.isDateTimeFormatChange) {
            // Only these two flags are reset. While isDateTimeFormatChange stays true, every
            // resume schedules another reload.
            Constants.isMedicationRecordAddedOrUpdated = false;
            Constants.isMedicationDataActivityUpdate = false;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                }
            }, 1000);

        }

        if (lblMedication != null) {
            lblMedication.setText(R.string.MedicationDatalist_HDR_MedicationName);
        }
        if (lblReason != null) {
            lblReason.setText(R.string.MedicationDatalist_HDR_ReasonForTaking);
        }
        if (lblNote != null) {
            lblNote.setText(R.string.MedicationDatalist_HDR_Note);
        }
        if (medicationDataHelper == null) {
            medicationDataHelper = new MedicationDataHelper(getActivity());
        }

        // Registration makes the two @Subscribe methods receive events. It is paired with
        // unregister in onPause, so events arriving while paused are not delivered here.
        BleApi.getNotificationInstance().register(this);

    }

    @Subscribe
    public void onUpdateDataTableHeader(final UpdateOtherScreenEvent updateTableEvent) {

        // Otto calls subscribers on the thread that posted the event, so view updates are moved to
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Set the Headers names
                if (lblMedication != null) {
                    lblMedication.setText(R.string.MedicationDatalist_HDR_MedicationName);
                }
                if (lblReason != null) {
                    lblReason.setText(R.string.MedicationDatalist_HDR_ReasonForTaking);
                }
                if (lblNote != null) {
                    lblNote.setText(R.string.MedicationDatalist_HDR_Note);
                }

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                    }
                }, 1000);
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting the flag lets onActivityCreated repeat its setup if it is called again after
        // this pause.
        mIsViewInitiated = false;
        BleApi.getNotificationInstance().unregister(this);
    }

    @Subscribe
    public void onUpdateDataTable(final UpdateMedicationDataTableEvent updateTableEvent) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Reloads with upload enabled and clears the change flag, so onResume does not
                // start a duplicate load.
                new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                Constants.isMedicationRecordAddedOrUpdated = false;
            }
        });
    }

    /**
     * Binds each Medication to a row of three text cells with alternating background colors.
     */
    private class DataListAdapter extends ArrayAdapter<Medication> {
        private String medication_name, reason_for_taking, note = null;
        private LayoutInflater inflater = null;
        private int oddRowBackground = 0;
        private int evenRowBackground = 0;
        private int color = 0;
        private List<Medication> data = null;

        public DataListAdapter(Context context, int textViewResourceId,
                               List<Medication> dataList) {
            super(context, textViewResourceId, dataList);
            data = dataList;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The two row colors are resolved once here, and getView picks between them by
            // position parity.
            oddRowBackground = getActivity().getResources().getColor(R.color.overview_datalist_list_even_row_background);
            evenRowBackground = getActivity().getResources().getColor(R.color.ilink_white);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = null;
            ViewHolder holder = null;
            // data is the same list as listData, so position stays valid only while the list is
            // not changed between notifications.
            Medication data1 = data.get(position);

            // New rows cache their three TextViews in a ViewHolder tag, and recycled rows reuse it
            // instead of calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                vi = inflater.inflate(R.layout.medication_landscape_list_item,
                        null);
                holder.label_medication = (TextView) vi
                        .findViewById(R.id.label_medication);
                holder.label_reason = (TextView) vi
                        .findViewById(R.id.label_reason);
                holder.label_note = (TextView) vi
                        .findViewById(R.id.label_note);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                vi = convertView;
            }

            medication_name = data1.getMedicationName();
            reason_for_taking = data1.getReasonForTaking();
            note = data1.getNote();

            // Here set the background color for the table
            if (position % 2 != 0) {
                color = oddRowBackground;
            } else {
                color = evenRowBackground;
            }

            holder.label_medication.setBackgroundColor(color);
            holder.label_medication.setText(medication_name);
            holder.label_reason.setBackgroundColor(color);
            holder.label_reason.setText(reason_for_taking);
            holder.label_note.setBackgroundColor(color);
            holder.label_note.setText(note);

            return vi;
        }
    }

    private class ViewHolder {
        public TextView label_medication, label_reason, label_note = null;
    }

    /**
     * Loads all medication records off the UI thread. The single Boolean argument decides whether
     * a successful load also triggers an upload.
     */
    private class GetTableDataTask extends AsyncTask<Boolean, Void, ArrayList<Medication>> {

        Boolean status;

        @Override
        protected ArrayList<Medication> doInBackground(Boolean... params) {
            status = params[0];
            // This runs on a pool thread, so only the helper is touched here and no views.
            ArrayList<Medication> orsList = medicationDataHelper.getMedicationData();
            return orsList;
        }

        @Override
        protected void onPostExecute(ArrayList<Medication> result) {

            //Hide the progressBar
            progressBar.setVisibility(View.GONE);
            // Runs on the UI thread. Clearing and refilling keeps the adapter's list instance, and
            // notifyDataSetChanged redraws the rows.
            listData.clear();
            listData.addAll(result);
            adapter.notifyDataSetChanged();

            //Upload the records to the server
            if ((MedicationDataListFragment.this.getActivity() != null)
                    && !Constants.IS_GUEST && ((TabbedActivity) getActivity()).haveInternet()
                    && status) {
                ((TabbedActivity) getActivity()).callSyncUploadRequest(getActivity());
            }
        }

        /**
         * Shows the progress bar on the UI thread before the background query starts, and
         * onPostExecute hides it again.
         */
        @Override
        protected void onPreExecute() {
            //Show the ProgressBar
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
