/*
 * Landscape activity that shows every stored scale measurement as a table and reloads it whenever
 * a record is edited, a refresh event arrives on the bus, or the scale connects and disconnects
 * over BLE. Each reload runs GewichtTableDataTask, which reads records on a worker thread and
 * refills listData, the list that DataListAdapter renders. The single progressDialog is shared by
 * the load task and the device-connected handler, and isTransferring stops a finished reload from
 * closing the dialog while a transfer is showing it. The screen only works in landscape: opened or
 * resumed in portrait it sets IS_NEW_TASK and finishes, and finish() is overridden so it only
 * takes effect in portrait.
 */
package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.scale.WeightUpdateData;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.cydezo.common.utility.helperClass.callbacks.UpdateWeightLandscapeEvent;
import com.cydezo.util.BaseActivityLandscape;
import com.cydezo.deviceClass.ble.BleApi;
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

public class WeightDataListLandscape extends BaseActivityLandscape {

    private static final String TAG = "WeightDataListLandscape";
    private final Logger log = LoggerFactory.getLogger(WeightDataListLandscape.class);
    /**
     * Created lazily by whichever of onPreExecute or the connect handler runs first, then reused,
     * so its message switches between the loading text and the transfer text.
     */
    private ProgressDialog progressDialog = null;
    /**
     * True from a scale connect until a disconnect or onPause; onPostExecute reads it so a reload
     * that finishes mid-transfer leaves the transfer dialog open.
     */
    private boolean isTransferring = false;
    private GewichtDataHelper gewichtDataHelper = null;
    private ListView lstDataList = null;
    private DataListAdapter adapter = null;
    /**
     * The same list instance is handed to the adapter, so reloads clear and refill it in place
     * rather than replacing it.
     */
    private List<ScaleMeasurement> listData = new ArrayList<ScaleMeasurement>();
    /**
     * These three are scratch values written by DataListAdapter.getView for the row being drawn
     * and read back a few lines later in the same call.
     */
    private SimpleDateFormat dateFormat;
    private String gewichtDate;
    private String gewichtTime;

    private TextView lbl_time;
    private TextView lbl_manual;
    private TextView lbl_bmi;
    private TextView lbl_weight;
    private TextView lbl_date;
    private TextView lbl_bonemass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView adds content, so this order must
        // be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_weight_data_landscape);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the screen rotate freely; the connect handler locks landscape during a transfer and
        // the disconnect handler sets this value again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Opened while the device is in portrait, this landscape-only screen asks to close and
        // sets IS_NEW_TASK. The overridden finish() only closes in portrait orientation.
        if (getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Constants.IS_NEW_TASK = true;
            finish();
        }

        // Header labels set here are set again by updateView in onResume, so they pick up the
        // current language there as well.
        Utilities.setLocale(Constants.LANGUAGE, WeightDataListLandscape.this);
        lbl_date = (TextView) findViewById(R.id.label_date_range);
        lbl_time = (TextView) findViewById(R.id.label_time);
        lbl_bmi = (TextView) findViewById(R.id.label_bmi);
        lbl_weight = (TextView) findViewById(R.id.label_weight);
        lbl_manual = (TextView) findViewById(R.id.label_manual);
        lbl_bonemass = (TextView) findViewById(R.id.label_bonemass);
        gewichtDataHelper = new GewichtDataHelper(getApplicationContext());

        // Only the exact strings "Metric" and "Imperial" change the unit headers; any other value
        // keeps the layout's text, while getView treats anything but "Metric" as pounds.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            lbl_bonemass.setText(R.string.slash_kg);
            lbl_weight.setText(R.string.Unit_Kg);
        } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
            lbl_bonemass.setText(R.string.slash_pound);
            lbl_weight.setText(R.string.Unit_lb);
        }

        lstDataList = (ListView) findViewById(R.id.lstBloodPressureLandscape);

        // getView inflates its own landscape row layout, so this portrait resource id is not the
        // layout the rows use.
        adapter = new DataListAdapter(WeightDataListLandscape.this, R.layout.weight_portrait_list_item, listData);
        lstDataList.setAdapter(adapter);
        lstDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // position indexes listData directly, because that is the adapter's own backing
                // list.
                ScaleMeasurement scaleMeasurement = listData.get(position);
                // The connect handler builds its dialog from this shared context when no dialog
                // exists yet.
                Constants.activityContext = WeightDataListLandscape.this;
                Intent updateIntent = new Intent(WeightDataListLandscape.this, WeightUpdateData.class);
                updateIntent.putExtra("isUpdatedRecord", true);
                updateIntent.putExtra("id", scaleMeasurement.getScaleMeasurementID());
                updateIntent.putExtra("orientation", 1);
                // Request code SCALE_UPDATE_RECORD must match the check in onActivityResult, or
                // edits made on the update screen will not reload the list.
                startActivityForResult(updateIntent, RequestIdentifier.SCALE_UPDATE_RECORD);
            }
        });

        // Runs on the thread pool rather than the serial executor, so several reloads can overlap;
        // each onPostExecute clears and refills the list, so the one that finishes last decides
        // what is shown.
        new GewichtTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Every configuration change asks to close and marks IS_NEW_TASK, but in landscape the
        // overridden finish() ignores the request and the screen stays open.
        super.onConfigurationChanged(newConfig);
        Utilities.setLocale(Constants.LANGUAGE, this);
        Constants.IS_NEW_TASK = true;
        finish();
    }

    // Only actually finishes when the display is in portrait orientation
    @Override
    public void finish() {
        // This applies to every caller, including the orientation checks in onCreate, onResume and
        // onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.finish();
        }
    }

    /**
     * Reapplies all six header strings from resources so they follow the current locale and unit
     * setting after a change made on another screen.
     */
    private void updateView() {

        lbl_date.setText(R.string.Datalist_lblDate);
        lbl_time.setText(R.string.Scale_DataEdit_Time);
        lbl_bmi.setText(R.string.lbl_BMI);
        lbl_manual.setText(R.string.Datalist_lblManual);

        if (Constants.METRIC_FORMAT.equals("Metric")) {
            lbl_bonemass.setText(R.string.slash_kg);
            lbl_weight.setText(R.string.Unit_Kg);
        } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
            lbl_bonemass.setText(R.string.slash_pound);
            lbl_weight.setText(R.string.Unit_lb);
        }
    }

    /**
     * The bus may deliver on any thread, so the view update and the task launch are posted to the
     * UI thread, where AsyncTask must be started.
     */
    @Subscribe
    public void onUpdateLandscapeDataTable(UpdateOtherScreenEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
                new GewichtTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destroy keeps a still-visible dialog from outliving its window.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the onCreate portrait check for a screen that comes back to the front while the
        // device is in portrait.
        if (getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Constants.IS_NEW_TASK = true;
            finish();
        }
        updateView();
        if (gewichtDataHelper == null)
            gewichtDataHelper = new GewichtDataHelper(getApplicationContext());

        // Any existing link is dropped and scanning restarts while this screen is in front;
        // onPause disconnects and stops scanning again.
        if (mBleApi != null) {
            mBleApi.forceDisconnect();
            mBleApi.startScanning();
        }
        // Events reach the @Subscribe methods only between this register and the unregister in
        // onPause, so the two calls must stay paired.
        BleApi.getNotificationInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mBleApi != null) {
            mBleApi.forceDisconnect();
            mBleApi.stopScanning();
            // The flag is only cleared when mBleApi is non-null; otherwise it keeps its current
            // value.
            isTransferring = false;
        }
        BleApi.getNotificationInstance().unregister(this);
    }

    @Subscribe
    public void onUpdateDataTable(UpdateScaleDataLandscapeTableEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets the same shared flags as onActivityResult before reloading, so both paths
                // mark weight records and the graph as changed.
                Constants.isGewichtRecordAddedOrUpdated = true;
                Constants.isGewichtGraphNeedToUpdate = true;
                new GewichtTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled edit, another request code or a missing data intent leaves the list and the
        // flags untouched.
        if (resultCode == RESULT_OK && requestCode == RequestIdentifier.SCALE_UPDATE_RECORD && data != null) {
            Constants.isGewichtRecordAddedOrUpdated = true;
            Constants.isGewichtGraphNeedToUpdate = true;
            new GewichtTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class GewichtTableDataTask extends AsyncTask<Void, Void, ArrayList<ScaleMeasurement>> {

        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(Void... params) {
            // Runs off the UI thread; the helper was created in onCreate, so it is not null here.
            return gewichtDataHelper.getGewichtData();
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> result) {
            // onPreExecute always creates the dialog first, so it is non-null here; it is closed
            // only when no scale transfer is running.
            if (progressDialog.isShowing() && !isTransferring)
                progressDialog.dismiss();

            listData.clear();
            listData.addAll(result);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is on screen while
            // records load.
            if (progressDialog == null)
                progressDialog = new ProgressDialog(WeightDataListLandscape.this);
            progressDialog.setMessage(getResources().getString(R.string.login_dialog_desc));
            progressDialog.show();
        }
    }

    /**
     * Turns each ScaleMeasurement into one table row, formatting the date and time and the numeric
     * columns and showing a dash for values that are missing or not positive.
     */
    private class DataListAdapter extends ArrayAdapter<ScaleMeasurement> {

        private List<ScaleMeasurement> data;
        private LayoutInflater inflater = null;
        private String temp;
        private Date gewichtDateTime = null;
        /**
         * Both row colours are read once in the constructor instead of on every getView call.
         */
        private int oddRowBackground = 0;
        private int evenRowBackground = 0;
        private int color;

        public DataListAdapter(Context context, int textViewResourceId, List<ScaleMeasurement> objects) {
            super(context, textViewResourceId, objects);
            data = objects;
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            oddRowBackground = getResources().getColor(R.color.datalist_odd_row_background);
            evenRowBackground = getResources().getColor(R.color.datalist_even_row_background);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScaleMeasurement scaleMeasurement = data.get(position);
            ViewHolder viewHolder;

            // A new row caches its nine TextViews in the tag; recycled rows reuse them, so every
            // label must be set on each call, as the code below does.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = inflater.inflate(R.layout.weight_landscape_list_item, null);

                viewHolder.label_date_range = (TextView) convertView.findViewById(R.id.label_date_range);
                viewHolder.label_time = (TextView) convertView.findViewById(R.id.label_time);
                viewHolder.label_weight = (TextView) convertView.findViewById(R.id.label_weight);
                viewHolder.label_bmi = (TextView) convertView.findViewById(R.id.label_bmi);
                viewHolder.label_bodyfat = (TextView) convertView.findViewById(R.id.label_bodyfat);
                viewHolder.label_water = (TextView) convertView.findViewById(R.id.label_water);
                viewHolder.label_muscle = (TextView) convertView.findViewById(R.id.label_muscle);
                viewHolder.label_bonemass = (TextView) convertView.findViewById(R.id.label_bonemass);
                viewHolder.label_manual = (TextView) convertView.findViewById(R.id.label_manual);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                // Stored dates are "yyyy-MM-dd" and are re-formatted with the user's
                // Constants.DATE_FORMAT; if parsing fails, gewichtDate still holds the raw stored
                // string and the time steps are skipped.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                gewichtDate = scaleMeasurement.getMeasurementDate();
                gewichtDateTime = dateFormat.parse(gewichtDate);
                dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                gewichtDate = dateFormat.format(gewichtDateTime);

                gewichtTime = scaleMeasurement.getMeasurementTime();
                // The stored time is a full date-time stamp, and only its clock part is kept: a
                // time of 14:05:30 becomes "14:05" with a 24-hour setting or "02:05 PM" with a
                // 12-hour one.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                gewichtDateTime = dateFormat.parse(gewichtTime);
                // If TIME_FORMAT starts with neither "24" nor "12", dateFormat is still the full
                // "yyyy-MM-dd HH:mm:ss" parser, so the whole stamp is shown.
                if (Constants.TIME_FORMAT.startsWith("24"))
                    dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                else if (Constants.TIME_FORMAT.startsWith("12"))
                    dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                gewichtTime = dateFormat.format(gewichtDateTime);

            } catch (ParseException e) {
                Log.e(TAG, "getView()", e);
                log.error("getView() - ", e);
            }

            String strLb, strBmi, strBodyfat, strWaterpct, strMusclepct, strBonemass;
            String dash = "-";

            // Each number becomes text through + "" and is parsed back with Float.valueOf; zero or
            // negative becomes a dash, e.g. a weight of 0.0 gives "0.0", which is not above 0, so
            // "-" is shown.
            if (Constants.METRIC_FORMAT.equals("Metric"))
                temp = scaleMeasurement.getWeightKg() + "";
            else
                temp = scaleMeasurement.getWeightPound() + "";

            if (temp != null && temp.length() > 0 && Float.valueOf(temp) > 0)
                strLb = temp;
            else
                strLb = dash;

            temp = scaleMeasurement.getBMI() + "";
            if (temp != null && temp.length() > 0 && Float.valueOf(temp) > 0)
                strBmi = temp;
            else
                strBmi = dash;

            temp = scaleMeasurement.getBodyFatPct() + "";
            if (temp != null && temp.length() > 0 && Float.valueOf(temp) > 0)
                strBodyfat = temp;
            else
                strBodyfat = dash;

            temp = scaleMeasurement.getWaterPct() + "";
            if (temp != null && temp.length() > 0 && Float.valueOf(temp) > 0)
                strWaterpct = temp;
            else
                strWaterpct = dash;

            temp = scaleMeasurement.getMusclePct() + "";
            if (temp != null && temp.length() > 0 && Float.valueOf(temp) > 0)
                strMusclepct = temp;
            else
                strMusclepct = dash;

            // Bone mass follows the same unit choice as weight, kilograms only for "Metric".
            if (Constants.METRIC_FORMAT.equals("Metric"))
                temp = scaleMeasurement.getBoneMassKg() + "";
            else
                temp = scaleMeasurement.getBoneMassPound() + "";

            if (temp != null && temp.length() > 0 && Float.valueOf(temp) > 0)
                strBonemass = temp;
            else
                strBonemass = dash;

            String strManually = scaleMeasurement.getAddedManually();
            Context contextThemeWrapper = getApplicationContext();
            TableRow row = new TableRow(contextThemeWrapper);
            row.setWeightSum((float) 32.5);
            row.setBackgroundColor(Color.WHITE);
            row.setMinimumHeight(Constants.heightFactor);

            // Even positions get oddRowBackground and odd positions evenRowBackground, e.g.
            // position 0 gives 0 % 2 == 0, so the odd colour, which matches counting rows from
            // one.
            color = position % 2 != 0 ? evenRowBackground : oddRowBackground;

            viewHolder.label_date_range.setBackgroundColor(color);
            viewHolder.label_date_range.setText(gewichtDate);

            viewHolder.label_time.setBackgroundColor(color);
            viewHolder.label_time.setText(gewichtTime);

            viewHolder.label_weight.setBackgroundColor(color);
            // Weight uses GewichtCalculations.getCulturedNo, while the other numeric columns use
            // "%,.1f" in the default locale, e.g. 1234.56 shows as "1,234.6" with an English
            // locale.
            if (strLb.equals("-"))
                viewHolder.label_weight.setText(strLb);
            else
                viewHolder.label_weight.setText(GewichtCalculations.getCulturedNo(WeightDataListLandscape.this, Double.valueOf(strLb)));

            viewHolder.label_bmi.setBackgroundColor(color);
            if (strBmi.equals("-"))
                viewHolder.label_bmi.setText(strBmi);
            else
                viewHolder.label_bmi.setText(String.format("%,.1f", Double.valueOf(strBmi)));
            viewHolder.label_bodyfat.setBackgroundColor(color);
            if (strBodyfat.equals("-"))
                viewHolder.label_bodyfat.setText(strBodyfat);
            else
                viewHolder.label_bodyfat.setText(String.format("%,.1f", Double.valueOf(strBodyfat)));
            viewHolder.label_water.setBackgroundColor(color);
            if (strWaterpct.equals("-"))
                viewHolder.label_water.setText(strWaterpct);
            else
                viewHolder.label_water.setText(String.format("%,.1f", Double.valueOf(strWaterpct)));

            viewHolder.label_muscle.setBackgroundColor(color);
            if (strMusclepct.equals("-"))
                viewHolder.label_muscle.setText(strMusclepct);
            else
                viewHolder.label_muscle.setText(String.format("%,.1f", Double.valueOf(strMusclepct)));
            viewHolder.label_bonemass.setBackgroundColor(color);
            if (strBonemass.equals("-"))
                viewHolder.label_bonemass.setText(strBonemass);
            else
                viewHolder.label_bonemass.setText(String.format("%,.1f", Double.valueOf(strBonemass)));
            // Only the string "1" shows the HTML entity, which Html.fromHtml turns into a single
            // check-mark character; any other value shows a dash.
            if (strManually.equals("1")) {
                Spanned sp1 = Html.fromHtml("&#x2713");
                strManually = sp1.toString();
            } else {
                strManually = dash;
            }

            viewHolder.label_manual.setBackgroundColor(color);
            viewHolder.label_manual.setText(strManually);
            return convertView;
        }

    }

    /**
     * Holds one row's nine TextViews and is stored as that row's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        public TextView label_date_range;
        public TextView label_time;
        public TextView label_weight;
        public TextView label_bmi;
        public TextView label_bodyfat;
        public TextView label_water;
        public TextView label_muscle;
        public TextView label_bonemass;
        public TextView label_manual;
    }

    /**
     * On a scale connect, shows a non-cancelable transfer dialog, locks landscape and stops
     * scanning until the disconnect event.
     */
    @Subscribe
    public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully event) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (progressDialog == null)
                    progressDialog = new ProgressDialog(Constants.activityContext);

                progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
                progressDialog.setCancelable(false);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // Set before the dialog is shown, so any reload finishing during the transfer sees
                // it and keeps the dialog open.
                isTransferring = true;
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                if (mBleApi != null) {
                    mBleApi.stopScanning();
                }
            }
        });
    }

    @Subscribe
    public void onAS80DeviceDisconnected(AS80DeviceDisconnected event) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The orientation unlock and the scan restart happen only inside the isShowing
                // branch, after the dialog is dismissed.
                isTransferring = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    if (mBleApi != null)
                        mBleApi.startScanning();
                }
            }
        });
    }

    /**
     * Does the same work as onUpdateLandscapeDataTable for a different event type: headers are
     * refreshed and the table is reloaded on the UI thread.
     */
    @Subscribe
    public void onUpdateLandscapeDataList(UpdateWeightLandscapeEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
                new GewichtTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

}
