/*
 * Shows the unassigned measurements stored on an SBF72 scale in a checkable list and lets the user
 * assign the checked ones to the current scale user or delete them. On open, if the shared device
 * configuration reports unknown measurements, it sets the scale's transfer mode and polls the BLE
 * API every five seconds until an UnknownMeasurementReceived event arrives, which builds the list
 * from that configuration. Assigning and deleting both run as chains: one BLE request is posted,
 * and the matching bus event (MeasurementReceived or UnknownMeasurementDeleted) triggers the next
 * step until the working queue is empty. A modal progress dialog covers each chain, and a
 * 60-second handler callback dismisses it if no final event arrives. Bus events reach the
 * subscriber methods only between onResume and onPause, while the activity is registered with
 * BleApi.
 */
package com.cydezo.healthcoach.scale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.events.ScaleBatteriesLow;
import com.dalnenor.bleapi.events.UnknownMeasurementDeleted;
import com.dalnenor.bleapi.events.UnknownMeasurementReceived;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Lists the unknown measurements of user **/
public class SBF72UnknownMeasurementsList extends BaseActivity implements
        View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger(SBF72UnknownMeasurementsList.class);
    private static final String TAG = SBF72UnknownMeasurementsList.class
            .getSimpleName();

    private Button btnAssign;
    private Button btnDelete;

    private BleApi mBleApi = null;
    /**
     * Backing list of the row adapter and the owner of each row's check state. It is replaced as a
     * whole by onUnknownMeasurementReceived, while assign and delete remove items from it in
     * place.
     */
    private ArrayList<ScaleMeasurement> unknownMeasurements = null;
    /**
     * Both adapters stay null until the first positive UnknownMeasurementReceived event, yet the
     * click handler and the completion paths call notifyDataSetChanged on them.
     */
    private SeparatedListAdapter separatedListAdapter;
    private ListAdapter unknownMeasurementListAdapter;

    private List<String> sectionList = null;
    /**
     * Raw measurements taken from the device configuration, and the input that formatMeasurement
     * reads, so it must be set before that method runs.
     */
    private List<com.obbetia.connect.healthmanager.core.json.ScaleMeasurement> scaleMeasurementList = null;
    private ListView unknownMeasurementListView = null;

    /**
     * Queue consumed by deleteAndAssignNext. A non-empty queue marks an assign run in progress,
     * which onAssignMeasurementFromTimestamp checks before acting.
     */
    private List<ScaleMeasurement> measurementsToAssign = null;
    private List<ScaleMeasurement> measurementsToDelete = null;
    /**
     * Newest item of the current assign batch, kept after the queue empties so the final
     * setUserWeight call can still read it.
     */
    private ScaleMeasurement measurementToSaveOnScaleForUserIdentification = null;

    /**
     * True only after deleteMeasurements and set back to false by assignMeasurements. It lets
     * onUnknownMeasurementDeleted advance the delete chain without reacting to deletions made
     * while assigning.
     */
    private boolean deleteMode = false;
    /**
     * One dialog instance is shared by initial loading, assigning and deleting; every path
     * dismisses it only if it is showing.
     */
    private ProgressDialog progressDialog = null;
    private SharedPreferences scaleBatteriesSharedPreferences = null;

    /**
     * Polling state: startTimer creates both fields and stopTimer cancels them and sets them back
     * to null.
     */
    private TimerTask timerTask = null;
    private Timer timer = null;

    // Hide dialog upon timeout
    private Handler mHandler = new Handler();
    /**
     * Posted with a 60 s delay whenever a dialog is shown. The completion paths, the disconnect
     * handler and onPause remove it, so it only runs when no final event arrived in time.
     */
    private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {
        @Override
        public void run() {
            // Polling also stops here, so a scale that never answers is not queried forever behind
            // a dismissed dialog.
            stopTimer();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Lifecycle callback of activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbf72_unknown_measurements_screen);

        scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences", MODE_PRIVATE);
        btnAssign = (Button) findViewById(R.id.btnMeasurementAssign);
        btnDelete = (Button) findViewById(R.id.btnMeasurementDelete);
        btnAssign.setOnClickListener(this);
        // Both buttons start disabled and grey. Only the item click handler enables them, after it
        // has counted the checked rows.
        btnAssign.setEnabled(false);
        btnAssign.setTextColor(getResources().getColor(android.R.color.darker_gray));
        btnDelete.setOnClickListener(this);
        btnDelete.setEnabled(false);
        btnDelete.setTextColor(getResources().getColor(android.R.color.darker_gray));

        try {
            // getInstance can throw either BLE exception. Then no polling starts and no dialog is
            // shown, and the activity stays open with an empty list.
            mBleApi = BleApi.getInstance(this.getApplicationContext());
            // With a count of zero nothing is requested, so no adapter is ever set and the list
            // view stays empty.
            if (Constants.SBF72DeviceConfiguration.getUnknownMeasurementCounts() > 0) {
                // The mode is set before startTimer, because the timer's first poll runs at once
                // with no delay.
                mBleApi.setScaleDataTransferMode(1);
                startTimer();
                // An existing dialog is reused; only its show call and the timeout are repeated.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(
                            SBF72UnknownMeasurementsList.this);
                    progressDialog.setTitle("");
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.login_dialog_desc));
                }
                progressDialog.show();
                // The showing dialog should be closed within 60 seconds.
                // If closing time exceeds 60 seconds, then the dialog will be
                // closed automatically.
                mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60000);
            }
        } catch (BleNotEnableException e) {
            log.error(TAG + "Ble feature is not enabled.", e);
            e.printStackTrace();
        } catch (BleNotSupportedException e) {
            log.error(TAG + "Ble feature is not enabled.", e);
            e.printStackTrace();
        }

        // An empty list lets the click handler's loop run over zero items before any data has
        // arrived.
        unknownMeasurements = new ArrayList<SBF72UnknownMeasurementsList.ScaleMeasurement>();

        unknownMeasurementListView = (ListView) findViewById(R.id.measurementListView);

        unknownMeasurementListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView,
                                            View view, int position, long id) {
                        // Each click rescans every item, toggling the clicked one along the way,
                        // and counts how many are checked to decide the buttons' state.
                        int checkCount = 0;
                        for (int i = 0; i < unknownMeasurements.size(); i++) {
                            ScaleMeasurement measurement = unknownMeasurements.get(i);
                            // List positions include the single section header at position 0, so
                            // row n maps to index n - 1. For example, clicking position 3 toggles
                            // unknownMeasurements.get(2). This offset holds only because exactly
                            // one section is added.
                            if (position - 1 == i) {

                                if (!measurement.isChecked()) {
                                    measurement.setChecked(true);
                                } else {
                                    measurement.setChecked(false);
                                }
                            }

                            if (measurement.isChecked()) {
                                checkCount++;
                            }
                        }

                        if (checkCount > 0) {
                            btnDelete.setEnabled(true);
                            btnDelete.setTextColor(getResources().getColor(android.R.color.white));
                            // Delete needs only one checked row, while Assign also needs a current
                            // SBF72 user with uuid above 0.
                            if (Constants.currentSBF72User.getUuid() > 0) {
                                btnAssign.setEnabled(true);
                                btnAssign.setTextColor(getResources().getColor(android.R.color.white));
                            }
                        } else {
                            btnDelete.setEnabled(false);
                            btnDelete.setTextColor(getResources().getColor(android.R.color.darker_gray));
                            btnAssign.setEnabled(false);
                            btnAssign.setTextColor(getResources().getColor(android.R.color.darker_gray));
                        }

                        // Item clicks arrive on the UI thread, so runOnUiThread executes this
                        // runnable immediately.
                        SBF72UnknownMeasurementsList.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                unknownMeasurementListAdapter.notifyDataSetChanged();
                                separatedListAdapter.notifyDataSetChanged();
                            }
                        });

                        // Uses the same position - 1 offset as the toggle loop above.
                        Log.i(TAG, unknownMeasurements.get(position - 1).getWeight() + "");
                    }
                });
        displayToolbar();
    }

    /**
     * Makes the toolbar visible with an empty title and hides its info icon.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView infoImageView = (ImageView) toolbar.findViewById(R.id.ivInfo);
        infoImageView.setVisibility(View.GONE);
        TextView saveImageView = (TextView) toolbar.findViewById(R.id.tvSave);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnMeasurementAssign:
                assignMeasurements();
                break;
            case R.id.btnMeasurementDelete:
                deleteMeasurements();
                break;

        }
    }

    /** Assigning selected measurements to the user **/
    private void assignMeasurements() {

        // Without a user uuid above 0 the press does nothing; the click handler also keeps the
        // button disabled in that case.
        if (Constants.currentSBF72User.getUuid() > 0) {
            deleteMode = false;
            // Rebuilt on each press from the rows checked at that moment.
            measurementsToAssign = new ArrayList<ScaleMeasurement>();
            for (int i = 0; i < unknownMeasurements.size(); i++) {
                if (unknownMeasurements.get(i).isChecked()) {
                    measurementsToAssign.add(unknownMeasurements.get(i));
                }
            }
            if (measurementsToAssign.size() > 0) {

                progressDialog = new ProgressDialog(
                        SBF72UnknownMeasurementsList.this);
                progressDialog.setTitle("");
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.login_dialog_desc));
                progressDialog.show();
                // The showing dialog should be closed within 60 seconds.
                // If closing time exceeds 60 seconds, then the dialog will be
                // closed automatically.
                mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60000);

                // Sorting uses compareTo, so index 0 holds the latest timestamp. For example,
                // timestamps 100, 300, 200 become 300, 200, 100, and the assign requests go out in
                // that order.
                Collections.sort(measurementsToAssign);
                // Select the measurement that has the latest date.
                // This measurement will be used to identify the user on scale
                // by saving its weight and body fat percentage on scale.
                measurementToSaveOnScaleForUserIdentification = measurementsToAssign.get(0);
                // Passing 0 makes deleteAndAssignNext post an assign request for the queue head
                // instead of looking for a match.
                deleteAndAssignNext(0);
            }
        }
    }

    /** Delete and assign measurements one by one **/
    private void deleteAndAssignNext(int timeStamp) {

        // A value of 0 means the next assign request should be sent. Any other value is the
        // timestamp reported by MeasurementReceived; the matching queued item is deleted on the
        // scale, the counts are reduced, and it is removed from both lists. A call with 0 then
        // either sends the next request or finishes the run.
        if (timeStamp != 0) {
            for (int i = 0; i < measurementsToAssign.size(); i++) {
                ScaleMeasurement scaleMeasurement = measurementsToAssign.get(i);
                // The long timestamp is cast to int in the same way as when it was sent in
                // assignMeasurementToUser, so the values compare equal. If nothing matches, no
                // item is removed and the following call sends the same head item again.
                if ((int) scaleMeasurement.getMeasurementTimeStamp() == timeStamp) {
                    // Delete the unknown measurement
                    mBleApi.deleteUnknownMeasurement(scaleMeasurement.getMeasurementId());
                    // The shared configuration count is lowered and then copied into the
                    // allScaleList entry whose udid matches, so both places hold the same value.
                    Constants.SBF72DeviceConfiguration.setUnknownMeasurementCounts(Constants.
                            SBF72DeviceConfiguration.getUnknownMeasurementCounts() - 1);
                    for (DeviceClientRelationship deviceClientRelationship : BleApi.allScaleList) {
                        if (deviceClientRelationship.getUdid().equals(Constants.SBF72DeviceConfiguration.getUdid())) {
                            deviceClientRelationship.setUnknownMeasurementCounts(
                                    Constants.SBF72DeviceConfiguration.getUnknownMeasurementCounts());
                            break;
                        }
                    }
                    // Removing by index is done just before break, so the loop never continues
                    // over the shifted list.
                    measurementsToAssign.remove(i);
                    unknownMeasurements.remove(scaleMeasurement);
                    break;
                }
            }
            // The recursive call does not nest deeply: with 0 it only posts a delayed request, and
            // the next step waits for another event.
            if (measurementsToAssign.size() > 0) {
                deleteAndAssignNext(0);
            } else {
                // After the last assignment, the newest measurement's weight, body fat and
                // timestamp are sent for the current user one second later. Per the comment
                // inside, this lets the scale recognise the user automatically.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Save weight of the user on scale in order for automatic
                        // profile identification
                        mBleApi.setUserWeight(
                                Constants.currentSBF72User.getUuid(),
                                measurementToSaveOnScaleForUserIdentification.getWeight(),
                                measurementToSaveOnScaleForUserIdentification.getBodyFatPct(),
                                measurementToSaveOnScaleForUserIdentification.getMeasurementTimeStamp());
                    }
                }, 1000);
                // All checked items have left the list by now, so both buttons go back to the
                // disabled state.
                btnDelete.setEnabled(false);
                btnDelete.setTextColor(getResources().getColor(android.R.color.darker_gray));
                btnAssign.setEnabled(false);
                btnAssign.setTextColor(getResources().getColor(android.R.color.darker_gray));
                try {
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        unknownMeasurementListAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                    }
                });
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } else {
            // Assign first measurement to user
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The head is read when the runnable runs, one second after posting, so it is
                    // whatever item is first in the queue at that time.
                    ScaleMeasurement scaleMeasurement = measurementsToAssign.get(0);
                    mBleApi.assignMeasurementToUser(
                            Constants.currentSBF72User.getUuid(),
                            (int) scaleMeasurement.getMeasurementTimeStamp(),
                            Float.valueOf(scaleMeasurement.getWeight()),
                            scaleMeasurement.getImpedances(),
                            scaleMeasurement.getMeasurementId());
                }
            }, 1000);
        }
    }

    /** Deleting the selected measurements **/
    private void deleteMeasurements() {

        // Set before any request, so each UnknownMeasurementDeleted event calls deleteNext for the
        // following item.
        deleteMode = true;
        measurementsToDelete = new ArrayList<ScaleMeasurement>();
        for (int i = 0; i < unknownMeasurements.size(); i++) {
            if (unknownMeasurements.get(i).isChecked()) {
                measurementsToDelete.add(unknownMeasurements.get(i));
            }
        }
        // With no checked rows nothing is shown or sent, though deleteMode has already been set to
        // true.
        if (measurementsToDelete.size() > 0) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(
                        SBF72UnknownMeasurementsList.this);
                progressDialog.setTitle("");
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.login_dialog_desc));
            }
            progressDialog.show();
            // The showing dialog should be closed within 60 seconds.
            // If closing time exceeds 60 seconds, then the dialog will be
            // closed automatically.
            mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60000);
            // Only the first deletion starts here; each later one is started by
            // onUnknownMeasurementDeleted.
            deleteNext();
        }
    }

    /** Delete measurements one by one **/
    private void deleteNext() {

        // Each call removes the queue head from both lists at once, before the scale confirms,
        // posts the BLE delete one second later and lowers the counts. The empty branch runs on
        // the event that follows the last deletion and restores the idle UI.
        if (measurementsToDelete.size() > 0) {
            ScaleMeasurement scaleMeasurement = measurementsToDelete.get(0);
            unknownMeasurements.remove(scaleMeasurement);
            measurementsToDelete.remove(0);
            // Copied into a final local because the posted runnable runs after the item has
            // already left both lists.
            final int measurementId = scaleMeasurement.getMeasurementId();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mBleApi.deleteUnknownMeasurement(measurementId);
                }
            }, 1000);
            // Lowered at posting time, not on confirmation, and mirrored into the matching
            // allScaleList entry in the same way as the assign path.
            Constants.SBF72DeviceConfiguration.setUnknownMeasurementCounts(Constants.
                    SBF72DeviceConfiguration.getUnknownMeasurementCounts() - 1);
            for (DeviceClientRelationship deviceClientRelationship : BleApi.allScaleList) {
                if (deviceClientRelationship.getUdid().equals(Constants.SBF72DeviceConfiguration.getUdid())) {
                    deviceClientRelationship.setUnknownMeasurementCounts(Constants.SBF72DeviceConfiguration.getUnknownMeasurementCounts());
                    break;
                }
            }
        } else {

            btnDelete.setEnabled(false);
            btnDelete.setTextColor(getResources().getColor(android.R.color.darker_gray));
            btnAssign.setEnabled(false);
            btnAssign.setTextColor(getResources().getColor(android.R.color.darker_gray));
            try {
                mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
            } catch (Exception e) {
            }

            SBF72UnknownMeasurementsList.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    unknownMeasurementListAdapter.notifyDataSetChanged();
                    separatedListAdapter.notifyDataSetChanged();
                }
            });
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /** List Item Structure **/
    private class ScaleMeasurement implements Comparable<ScaleMeasurement> {

        /**
         * weight always holds kilograms, even in Imperial mode; formatedWeight holds only the
         * display text.
         */
        private float weight, bodyFatPct;
        private String measurementDate;
        private String formatedWeight;
        /**
         * Passed to Date as milliseconds in formatMeasurement, and cast to int for the BLE assign
         * call and for matching the MeasurementReceived event.
         */
        private long measurementTimeStamp;
        private int measurementId;
        private int impedances;
        /**
         * Selection lives on the item rather than the row view, so recycled rows can redraw their
         * checkbox correctly.
         */
        private boolean isChecked;

        public float getWeight() {
            return weight;
        }

        public float getBodyFatPct() {
            return bodyFatPct;
        }

        public long getMeasurementTimeStamp() {
            return measurementTimeStamp;
        }

        public String getFormatedWeight() {
            return formatedWeight;
        }

        public void setFormatedWeight(String formatedWeight) {
            this.formatedWeight = formatedWeight;
        }

        public void setWeight(float weight) {
            this.weight = weight;
        }

        public void setMeasurementTimeStamp(long measurementTimeStamp) {
            this.measurementTimeStamp = measurementTimeStamp;
        }

        public int getImpedances() {
            return impedances;
        }

        public void setImpedances(int impedances) {
            this.impedances = impedances;
        }

        public int getMeasurementId() {
            return measurementId;
        }

        public void setMeasurementId(int measurementId) {
            this.measurementId = measurementId;
        }

        public String getMeasurementDate() {
            return measurementDate;
        }

        public void setMeasurementDate(String measurementDate) {
            this.measurementDate = measurementDate;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }

        /**
         * The arguments are compared in reverse order to give descending order; equal timestamps
         * return 0 and keep their relative order under Collections.sort, which is stable.
         */
        @Override
        public int compareTo(ScaleMeasurement another) {
            // Newest first
            return Long.compare(another.getMeasurementTimeStamp(), this
                    .getMeasurementTimeStamp());
        }

    }

    /** List Adapter Strucutre **/
    private class ListAdapter extends ArrayAdapter<ScaleMeasurement> {

        /**
         * This is the same list instance handed to ArrayAdapter, so in-place removals from
         * unknownMeasurements show up after notifyDataSetChanged.
         */
        List<ScaleMeasurement> data;
        private LayoutInflater inflater;

        public ListAdapter(Context context, int textViewResourceId,
                           List<ScaleMeasurement> data) {

            super(context, textViewResourceId, data);
            this.data = data;
            inflater = (LayoutInflater) SBF72UnknownMeasurementsList.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * This overload is called by SeparatedListAdapter. The section argument is not used;
         * position is an index into data, already shifted past the header.
         */
        public View getView(int section, int position, View convertView,
                            ViewGroup parent) {

            ScaleMeasurement item = data.get(position);
            // A recycled view is reused as is; only when none is given is a new row inflated, with
            // no parent.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.bf800_list_item, null);

            }

            TextView measurementDate = (TextView) convertView
                    .findViewById(R.id.tvMeasurementDate);
            TextView weight = (TextView) convertView
                    .findViewById(R.id.tvWeight);

            CheckBox checkBox = (CheckBox) convertView
                    .findViewById(R.id.chkMeasurement);

            measurementDate.setText(item.getMeasurementDate());
            weight.setText(String.valueOf(item.getFormatedWeight()));
            // Set on every bind so a recycled row never keeps another item's check mark.
            checkBox.setChecked(item.isChecked());

            return convertView;
        }

    }

    /**
     * Flattens named sections into one list in which each section gives one header row followed by
     * its items. For example, one section of 3 items yields position 0 as the header and positions
     * 1 to 3 as items 0 to 2.
     */
    private class SeparatedListAdapter extends BaseAdapter {

        /**
         * LinkedHashMap keeps insertion order, so the map's iteration order matches the order of
         * the headers adapter; the lookups below rely on that.
         */
        public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
        public final ArrayAdapter<String> headers;
        public final static int TYPE_SECTION_HEADER = 0;

        public SeparatedListAdapter(Context context) {

            headers = new ArrayAdapter<String>(context, R.layout.list_header);
        }

        /**
         * Adds to both collections in the same call, so the header at index k belongs to the k-th
         * map entry.
         */
        public void addSection(String section, ListAdapter adapter) {

            headers.add(section);
            sections.put(section, adapter);
        }

        /**
         * Returns a two-element list of section index and item, an empty list for a header row, or
         * null past the end. For example, with one section of 3 items, position 2 gives size 4,
         * passes both checks and returns [0, item 1].
         */
        public List<Object> getItem(int position) {

            List<Object> item = new ArrayList<Object>();
            int section = 0;
            for (Object sectionname : sections.keySet()) {
                ListAdapter adapter = sections.get(sectionname);
                // The + 1 accounts for the section's header row.
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return item;
                }
                if (position < size) {
                    item.add(section);
                    item.add(adapter.getItem(position - 1));
                    return item;
                }
                position = position - size;
                section++;
            }
            return null;
        }

        @Override
        public int getCount() {

            // For example, one section of 5 items gives 6 rows.
            int total = 0;
            for (ListAdapter adapter : sections.values())
                total += adapter.getCount() + 1;
            return total;
        }

        @Override
        public int getViewTypeCount() {

            // Starts at 1 for the header type and adds each section's types; ArrayAdapter reports
            // one type by default, so a single section gives 2.
            int total = 1;
            for (ListAdapter adapter : sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }

        @Override
        public int getItemViewType(int position) {

            // Item types start at 1 so they never equal TYPE_SECTION_HEADER. With ArrayAdapter's
            // default type 0, every item row reports 1.
            int type = 1;
            for (Object sectionname : sections.keySet()) {
                ListAdapter adapter = sections.get(sectionname);
                int size = adapter.getCount() + 1;

                if (position == 0) {
                    return TYPE_SECTION_HEADER;
                }
                if (position < size) {
                    return type + adapter.getItemViewType(position - 1);
                }

                position = position - size;
                type += adapter.getViewTypeCount();
            }
            // Positions past the last row fall through to -1.
            return -1;
        }

        @Override
        public boolean isEnabled(int position) {

            // Header rows report themselves as disabled, so the list treats them as not clickable.
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            int section = 0;
            for (Object sectionname : sections.keySet()) {
                ListAdapter adapter = sections.get(sectionname);
                int size = adapter.getCount() + 1;

                if (position == 0) {
                    // The header text comes from headers at the current section's index.
                    return headers.getView(section, view, parent);
                }
                if (position < size) {
                    // Delegates to the four-argument getView with the index inside the section.
                    return adapter.getView(section, position - 1, view, parent);
                }

                position = position - size;
                section++;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

    }

    /**
     * Builds display items in the same order as scaleMeasurementList. The date text is the
     * DATE_FORMAT date, a space and the time: "HH:mm" or "hh:mm a" when TIME_FORMAT starts with 24
     * or 12, otherwise the full "yyyy-MM-dd HH:mm:ss" pattern. A formatting error is logged and
     * leaves that item's date null.
     */
    public ArrayList<ScaleMeasurement> formatMeasurement() {

        ArrayList<ScaleMeasurement> scaleMeasurements = new ArrayList<ScaleMeasurement>();
        DecimalFormat df = new DecimalFormat("#.#");
        for (int i = 0; i < scaleMeasurementList.size(); i++) {
            ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());
            scaleMeasurement.setMeasurementId(scaleMeasurementList.get(i)
                    .getScaleMeasurementID());
            try {
                Date dateTime = new Date(scaleMeasurementList.get(i)
                        .getMeasurementTimeStamp());
                String dateValue = new SimpleDateFormat(Constants.DATE_FORMAT,
                        Locale.getDefault()).format(dateTime);
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        Locale.getDefault());
                Date time = new Date(scaleMeasurementList.get(i).getMeasurementTimeStamp());
                if (Constants.TIME_FORMAT.startsWith("24")) {
                    timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                } else if (Constants.TIME_FORMAT.startsWith("12")) {
                    timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                }
                String timeValue = timeFormat.format(time);
                String dateTimeValue = dateValue + " " + timeValue;
                scaleMeasurement.setMeasurementDate(dateTimeValue);
            } catch (Exception e) {
                Log.e(TAG, "setDateAndTime()", e);
            }
            // For Imperial, kilograms are converted with 2.20462; for example, 70 kg becomes
            // 154.3234 before getCulturedNo formats it. If METRIC_FORMAT is neither value, the
            // formatted weight stays null.
            if (Constants.METRIC_FORMAT.equals("Metric")) {
                scaleMeasurement.setFormatedWeight(
                        GewichtCalculations.getCulturedNo(this, scaleMeasurementList.get(i).getWeightKg())
                                + " " + getString(R.string.Unit_Kg));
            } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
                double weightKg = scaleMeasurementList.get(i).getWeightKg();
                double weightLbs = weightKg * 2.20462;
                scaleMeasurement.setFormatedWeight(
                        GewichtCalculations.getCulturedNo(this, weightLbs)
                                + " " + getString(R.string.Unit_lb));
            }

            // The raw kilograms are kept whatever the display unit, because
            // assignMeasurementToUser and setUserWeight use this value.
            scaleMeasurement.setWeight(scaleMeasurementList.get(i).getWeightKg());
            scaleMeasurement.setMeasurementTimeStamp(scaleMeasurementList.get(i).getMeasurementTimeStamp());
            scaleMeasurement.setImpedances(scaleMeasurementList.get(i).getImpedances());
            scaleMeasurements.add(scaleMeasurement);
        }

        return scaleMeasurements;
    }

    /**
     * On disconnect, polling, the timeout and the dialog are all cleared before the scale settings
     * flow is closed and the activity finishes.
     */
    @Subscribe
    public void onDeviceDisconnected(final SBF72DeviceDisconnected event) {

        SBF72UnknownMeasurementsList.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    stopTimer();
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                } catch (Exception e) {
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ApplicationMgmt.closeSbf72SelectedScaleSettings();
                finish();
            }
        });
    }

    @Subscribe
    public void onUnknownMeasurementReceived(
            final UnknownMeasurementReceived event) {

        SBF72UnknownMeasurementsList.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Only events with a positive count act. The first one stops polling and rebuilds
                // both adapters from scratch, so every new item starts unchecked.
                if (event.getCount() > 0) {
                    stopTimer();
                    scaleMeasurementList = Constants.SBF72DeviceConfiguration.getUnknownMeasurements();
                    // The count is reset to the real list size, overwriting any value lowered
                    // earlier by assign or delete.
                    Constants.SBF72DeviceConfiguration.setUnknownMeasurementCounts(
                            Constants.SBF72DeviceConfiguration.getUnknownMeasurements().size());
                    sectionList = new ArrayList<String>();
                    sectionList.add(getResources().getString(R.string.lbl_UnknownMeasurements));
                    unknownMeasurements = formatMeasurement();
                    unknownMeasurementListAdapter = new ListAdapter(
                            SBF72UnknownMeasurementsList.this,
                            R.layout.bf800_list_item, unknownMeasurements);
                    separatedListAdapter = new SeparatedListAdapter(
                            SBF72UnknownMeasurementsList.this);

                    // Only one section is ever added, which is what the position - 1 offset in the
                    // click handler depends on.
                    for (String section : sectionList) {
                        separatedListAdapter.addSection(section,
                                unknownMeasurementListAdapter);
                    }

                    unknownMeasurementListView.setAdapter(separatedListAdapter);
                    // Already on the UI thread, so this nested runnable runs immediately.
                    SBF72UnknownMeasurementsList.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            unknownMeasurementListAdapter.notifyDataSetChanged();
                            separatedListAdapter.notifyDataSetChanged();
                        }
                    });
                    try {
                        mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                    } catch (Exception e) {
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    @Subscribe
    public void onAssignMeasurementFromTimestamp(
            final MeasurementReceived event) {

        SBF72UnknownMeasurementsList.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Ignored unless an assign run is in progress, so measurements that arrive at
                // other times do not touch the lists.
                if (measurementsToAssign == null || measurementsToAssign.isEmpty()) {
                    return;
                }
                try {
                    int timeStamp = event.getTimeStamp();
                    deleteAndAssignNext(timeStamp);
                } catch (Exception e) {
                    // If reading the timestamp throws, 0 resends the assign request for the
                    // current queue head.
                    deleteAndAssignNext(0);
                }
            }
        });

    }

    @Subscribe
    public void onUnknownMeasurementDeleted(UnknownMeasurementDeleted event) {

        SBF72UnknownMeasurementsList.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // While assigning, deleteMode is false, so the deletions made in
                // deleteAndAssignNext do not start deleteNext.
                if (deleteMode) {
                    deleteNext();
                }
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Subscriber methods receive bus events only while registered between here and onPause.
        BleApi.registerForNotifications(this);
    }

    @Override
    protected void onPause() {

        super.onPause();
        try {
            // The pending timeout is removed on pause and is not posted again on resume.
            mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
        } catch (Exception e) {
        }
        BleApi.unRegisterForNotifications(this);
    }

    @Override
    public void finish() {

        super.finish();
        // Stops polling once the activity closes, since the timer thread would otherwise keep
        // calling the BLE API.
        stopTimer();
        Constants.IS_NEW_TASK = true;
    }

    @Subscribe
    public void onScaleBatteriesLow(final ScaleBatteriesLow scaleBatteriesLow) {
        // Set before the dialog is posted and cleared only by the OK button.
        Constants.isScaleBatteryDialogVisible = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        SBF72UnknownMeasurementsList.this);
                alertDialog.setTitle(R.string.Alert_Header);
                alertDialog.setCancelable(false);
                alertDialog.setMessage(R.string.Scale_Battery_Level_Low_Message);
                alertDialog.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Constants.isScaleBatteryDialogVisible = false;
                        if (scaleBatteriesSharedPreferences != null) {
                            SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
                            // Saved only when the user taps OK; commit writes synchronously and
                            // the result is not checked.
                            editor.putBoolean("ScaleBattriesMsgShowAlready", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
                // Showing Alert Message
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        });
    }

    private void startTimer() {

        // The task runs on the Timer's own background thread; the measurements it requests come
        // back as UnknownMeasurementReceived events on the bus.
        timerTask = new TimerTask() {
            @Override
            public void run() {

                mBleApi.getUnknownMeasurements();
            }
        };

        // The first poll has no delay and runs immediately.
        timer = new Timer();
        // Repeat every 5 seconds
        timer.scheduleAtFixedRate(timerTask, 0, 5000);
    }

    private void stopTimer() {
        // The null checks let stopTimer be called repeatedly, from the timeout, the events and
        // finish, without error.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            // purge drops the cancelled task from the timer's queue.
            timer.purge();
            timer = null;

        }
    }
}
