package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.bloodPressure.BloodPressureAddUpdateDataActivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressureDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.cydezo.util.BaseActivityLandscape;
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

public class BloodPressureDataLandscape extends BaseActivityLandscape {

	private final Logger log = LoggerFactory
			.getLogger(BloodPressureDataLandscape.class);

	private TextView lbl_date, lbl_time, lbl_sys, lbl_dia, lbl_pulse, lbl_mad,
			lbl_manual, lbl_heart, lbl_who;
	private final String NORMAL = "Normal";
	private final String HIGHNORMAL = "HighNormal";
	private final String OPTIMUM = "Optimum";
	private final String GRADE1 = "Grade1";
	private final String GRADE2 = "Grade2";
	private final String GRADE3 = "Grade3";
	private ProgressDialog progressDialog = null;
	private boolean isTransferring = false;

	/**
	 * Blood Pressure Data Helper. To get the Blood Pressure Data Information.
	 */
	private BlutDruckDataHelper blutDruckDataHelper = null;

	private ListView lstDataList = null;
	private DataListAdapter adapter = null;
	private List<BPMeasurements> listData = new ArrayList<BPMeasurements>();

	private String separator;

	private static final String TAG = BloodPressureDataLandscape.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// full screen without title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bloodpressure_data_landscape);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// Sets the locale
		Utilities.setLocale(Constants.LANGUAGE, this);

		separator = getResources().getString(R.string.separator);

		blutDruckDataHelper = new BlutDruckDataHelper(getApplicationContext());

		lbl_date = (TextView) findViewById(R.id.label_date_range);
		lbl_time = (TextView) findViewById(R.id.label_time);
		lbl_sys = (TextView) findViewById(R.id.label_sys);
		lbl_dia = (TextView) findViewById(R.id.label_dia);
		lbl_pulse = (TextView) findViewById(R.id.label_pulse);
		lbl_mad = (TextView) findViewById(R.id.label_mad);
		lbl_manual = (TextView) findViewById(R.id.label_manual);
		lbl_heart = (TextView) findViewById(R.id.label_heart);
		lbl_who = (TextView) findViewById(R.id.label_who);

		/**
		 * Framing the Table Data with the values. Retrieving the data from
		 * Blutdruck Table
		 */

		lstDataList = (ListView) findViewById(R.id.lstBloodPressureLandscape);

		adapter = new DataListAdapter(BloodPressureDataLandscape.this,
				R.layout.bloodpressure_landscape_list_item, listData);
		lstDataList.setAdapter(adapter);

		lstDataList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes listData directly, which is the adapter's backing list, so
				// the two stay in step.
				final BPMeasurements data = listData.get(position);

				Constants.activityContext = BloodPressureDataLandscape.this;
				Intent intent = new Intent(BloodPressureDataLandscape.this,
						BloodPressureAddUpdateDataActivity.class);
				intent.putExtra("isUpdatedRecord", true);
				intent.putExtra("id", data.getMeasurementID());
				intent.putExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
				// Request code BLOOD_PRESSURE_UPDATE_RECORD is matched in onActivityResult to
				// reload the table after an edit.
				startActivityForResult(intent, RequestIdentifier.BLOOD_PRESSURE_UPDATE_RECORD);
			}
		});

		new BlutdruckTableDataTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Sets the locale
		Utilities.setLocale(Constants.LANGUAGE, this);

		// Any configuration change ends this landscape screen instead of laying it out again. The
		// flag is set before finish() so that the next screen knows a new task was requested.
		Constants.IS_NEW_TASK = true;
		finish();

	}

	@Override
	public void finish() {

		// finish() only closes the screen while the display is in portrait orientation. In
		// landscape the call is ignored, so finish() from onConfigurationChanged only ends the
		// activity once the device is turned back to portrait.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.finish();
        }
	}

	private void updateView() {
		lbl_date.setText(R.string.Datalist_lblDate);
		lbl_time.setText(R.string.Scale_DataEdit_Time);
		lbl_sys.setText(R.string.DataExport_PDF_BPSystolic);
		lbl_dia.setText(R.string.DataExport_PDF_BPDiastolic);
		lbl_pulse.setText(R.string.BPGraph_Type_Pulse);
		lbl_mad.setText(R.string.BPDatalist_lblMAD);
		lbl_manual.setText(R.string.Datalist_lblManual);
		lbl_heart.setText(R.string.BPDatalist_lblHeartRhythm);
		lbl_who.setText(R.string.BPDatalist_lblWHO);
	}

	@Subscribe
	public void onUpdateLandscapeDataTable(UpdateOtherScreenEvent event) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The separator is read again in case the locale changed. The adapter keeps the
				// separator it was given at construction, so its number format does not change.
				separator = getResources().getString(R.string.separator);
				updateView();
				new BlutdruckTableDataTask()
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new Void[0]);

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		separator = getResources().getString(R.string.separator);
		updateView();

		if (null == blutDruckDataHelper) {
			blutDruckDataHelper = new BlutDruckDataHelper(
					getApplicationContext());
		}

		// Registration is paired with unregister in onPause, so bus events reach this screen only
		// while it is in the foreground.
		BleApi.getNotificationInstance().register(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		BleApi.getNotificationInstance().unregister(this);

	}

	@Override
	protected void onDestroy() {
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Both conditions are required: the result must be RESULT_OK for request
		// BLOOD_PRESSURE_UPDATE_RECORD and the data must not be null. Only then are the record and
		// graph flags raised and the list reloaded.
		if(resultCode == Activity.RESULT_OK && requestCode==RequestIdentifier.BLOOD_PRESSURE_UPDATE_RECORD) {
			if (data != null) {
				Constants.isBlutDruckRecordAddedOrUpdated = true;
				Constants.isBlutDruckGraphNeedToUpdate = true;
				new BlutdruckTableDataTask()
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new Void[0]);
			}
		}
	}

	@Subscribe
	public void onUpdateDataTable(UpdateBloodPressureDataLandscapeTableEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/**
				 * Framing the Table Data with the values. Retrieving the data
				 * from Blutdruck Table
				 */
				Constants.isBlutDruckRecordAddedOrUpdated = true;
				Constants.isBlutDruckGraphNeedToUpdate = true;
				new BlutdruckTableDataTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

			}
		});
	}

	@Subscribe
	public void onAS80DeviceConnected(final AS80DeviceConnectedSuccessfully event) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (progressDialog == null) {
					// The dialog is built on Constants.activityContext, which is set when a row is
					// opened, rather than on this activity.
					progressDialog = new ProgressDialog(
							Constants.activityContext);
				}

				progressDialog
						.setMessage(getString(R.string.BM85_DataTransfer));
				progressDialog.setCancelable(false);

				// locks the screen orientation during the transmission
				BloodPressureDataLandscape.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				isTransferring = true;

				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}

				if (mBleApi != null)
					mBleApi.stopScanning();

			}
		});
	}

	@Subscribe
	public void onAS80DeviceDisconnected(AS80DeviceDisconnected event) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				isTransferring = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					/**
					 * if Bluetooth is disconnected then it should dismiss the
					 * ProgressDialog
					 */
					progressDialog.dismiss();
					//releasing the orientation lock
					BloodPressureDataLandscape.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					if (mBleApi != null)
						mBleApi.startScanning();
				}
			}
		});
	}

	/**
	 * Adapter to interact with the ListView Displays the Blood Pressure data
	 * values.
	 */
	private class DataListAdapter extends ArrayAdapter<BPMeasurements> {

		private List<BPMeasurements> data = null;
		private LayoutInflater inflater = null;
		private String bp_date = null, bp_time = null;
		private SimpleDateFormat dateFormat = null;
		private Date bpDateTime = null;

		private String temp;
		private String strSys;
		private String strDia;
		private String strPulse;
		private String strMad;
		private String strIsAdded;
		private String strHeartDisorder;
		private int color;
		private DecimalFormatSymbols devimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
		private DecimalFormat decimalFormat = null;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;

		public DataListAdapter(Context context, int textViewResourceId,
							   List<BPMeasurements> objects) {
			super(context, textViewResourceId, objects);
			this.data = objects;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Only the first character of the separator resource is used as the decimal separator.
			// The pattern "0" has no fraction digits, so values are shown rounded to whole
			// numbers. For example, 120.6 is shown as 121.
			devimalFormatSymbols.setDecimalSeparator(separator.charAt(0));
			decimalFormat = new DecimalFormat("0", devimalFormatSymbols);

			oddRowBackground = getResources().getColor(R.color.datalist_odd_row_background);
			evenRowBackground = getResources().getColor(R.color.datalist_even_row_background);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;

			final BPMeasurements bpData = data.get(position);

			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = inflater.inflate(
						R.layout.bloodpressure_landscape_list_item, null);

				viewHolder.label_date_range = (TextView) convertView
						.findViewById(R.id.label_date_range);
				viewHolder.label_time = (TextView) convertView
						.findViewById(R.id.label_time);
				viewHolder.label_sys = (TextView) convertView
						.findViewById(R.id.label_sys);
				viewHolder.label_dia = (TextView) convertView
						.findViewById(R.id.label_dia);
				viewHolder.label_pulse = (TextView) convertView
						.findViewById(R.id.label_pulse);
				viewHolder.label_mad = (TextView) convertView
						.findViewById(R.id.label_mad);
				viewHolder.label_manual = (TextView) convertView
						.findViewById(R.id.label_manual);

				viewHolder.label_who = (ImageView) convertView
						.findViewById(R.id.label_who);
				viewHolder.label_heart = (ImageView) convertView
						.findViewById(R.id.label_heart);

				convertView.setTag(viewHolder);

			} else{
				viewHolder = (ViewHolder) convertView.getTag();
			}


			// If a date or time fails to parse, the error is logged and the row keeps whatever
			// bp_date and bp_time were left from the previously bound row, because those are
			// adapter fields and not locals.
			try {

				// The stored date "yyyy-MM-dd" is reformatted to Constants.DATE_FORMAT. The stored
				// time is a full "yyyy-MM-dd HH:mm:ss" stamp, of which only the time of day is
				// shown.
				dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				bp_date = bpData.getMeasurementDate();
				bpDateTime = dateFormat.parse(bp_date);
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
				bp_date = dateFormat.format(bpDateTime);

				bp_time = bpData.getMeasurementTime();
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				bpDateTime = dateFormat.parse(bp_time);
				// Any TIME_FORMAT value starting with "24" selects the 24 hour clock, for example
				// 14:05. Every other value gives the 12 hour form with a marker, for example 02:05
				// PM.
				if (Constants.TIME_FORMAT.startsWith("24")) {
					dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
				} else {
					dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				}
				bp_time = dateFormat.format(bpDateTime);

			} catch (ParseException e) {

				Log.e(TAG, "generateTable()", e);
				log.error("generateTable() - ", e);

			}

			//First input of values

			temp = bpData.getSystolic() + "";
			if(temp!=null &&temp.length()>0) {
				strSys=temp;
			} else {
				strSys = "-";
			}

			temp = bpData.getDiastolic() + "";
			if(temp!=null &&temp.length()>0) {
				strDia=temp;
			} else {
				strDia = "-";
			}


			temp = bpData.getPulse() + "";
			if(temp!=null &&temp.length()>0) {
				strPulse=temp;
			} else {
				strPulse = "-";
			}

			temp = bpData.getMAD() + "";
			if(temp!=null &&temp.length()>0) {
				strMad=temp;
			} else {
				strMad = "-";
			}

			temp = bpData.getAddedManually();
			// Only the exact value "1" marks a manual entry. The HTML entity is converted to a
			// check mark character for display.
			if(temp!=null &&temp.length()>0 && temp.equals("1")) {
				strIsAdded="&#x2713";

				strIsAdded = Html.fromHtml(strIsAdded).toString();

			} else {
				strIsAdded = "-";
			}

			temp = bpData.getHeartRhythm();
			if(temp!=null &&temp.length()>0 && temp.equals("1")) {
				strHeartDisorder=temp;
			} else {
				strHeartDisorder = "-";
			}

			//end:First input of values

			if (position%2 != 0) {
				color = evenRowBackground;
			} else {
				color = oddRowBackground;
			}

			//Date
			viewHolder.label_date_range.setBackgroundColor(color);
			viewHolder.label_date_range.setText(bp_date);

			//Time
			viewHolder.label_time.setBackgroundColor(color);
			viewHolder.label_time.setText(bp_time);

			//SYS
			viewHolder.label_sys.setBackgroundColor(color);
			if(strSys.equals("-")) {
				viewHolder.label_sys.setText(strSys);
			} else {
				viewHolder.label_sys.setText(decimalFormat.format(Double.valueOf(strSys)));
			}

			//DIA
			viewHolder.label_dia.setBackgroundColor(color);
			if(strDia.equals("-")) {
				viewHolder.label_dia.setText(strDia);
			} else {
				viewHolder.label_dia.setText(decimalFormat.format(Double.valueOf(strDia)));
			}

			//PULSE
			viewHolder.label_pulse.setBackgroundColor(color);
			if(strPulse.equals("-")) {
				viewHolder.label_pulse.setText(strPulse);
			} else {
				viewHolder.label_pulse.setText(decimalFormat.format(Double.valueOf(strPulse)));
			}

			//MAD
			viewHolder.label_mad.setBackgroundColor(color);
			if(strMad.equals("-")) {
				viewHolder.label_mad.setText(strMad);
			} else {
				viewHolder.label_mad.setText(decimalFormat.format(Double.valueOf(strMad)));
			}

			//MANUAL
			viewHolder.label_manual.setBackgroundColor(color);
			viewHolder.label_manual.setText(strIsAdded);

			//WHO
			viewHolder.label_who.setBackgroundColor(color);
			// A "-" value counts as 0 here, so when both are missing getBloodPressureWhoGrade
			// returns "" and no WHO icon is drawn. Values are parsed as doubles, like the display
			// above; a fraction, for example "139.5", is cut off, so the grade matches the chart's.
			int dia = !strDia.equals("-") ? (int) Double.parseDouble(strDia) : 0;
			int sys = !strSys.equals("-") ? (int) Double.parseDouble(strSys) : 0;
			String who = getBloodPressureWhoGrade(sys, dia);
			if (who.equals(NORMAL) || who.equals(HIGHNORMAL) || who.equals(OPTIMUM)) {
				viewHolder.label_who.setImageResource(R.drawable.round_green);

			} else if (who.equals(GRADE1)) {
				viewHolder.label_who.setImageResource(R.drawable.round_yellow);

			} else if (who.equals(GRADE2)){
				viewHolder.label_who.setImageResource(R.drawable.round_orange);

			} else if (who.equals(GRADE3)){
				viewHolder.label_who.setImageResource(R.drawable.round_red);
			} else {
				// Clearing the image is needed because row views are reused, and a recycled row
				// would otherwise keep the previous row's icon.
				viewHolder.label_who.setImageResource(0);
			}

			//HEART
			viewHolder.label_heart.setBackgroundColor(color);
			if( strHeartDisorder.equals("1")) {
				viewHolder.label_heart.setImageResource(R.drawable.heart_rhythm_disorder);
			} else {
				viewHolder.label_heart.setImageResource(0);
			}

			return convertView;
		}

	}

	/**
	 * The ViewHolder to display the values in the Table.
	 */
	private class ViewHolder {
		public TextView label_date_range;
		public TextView label_time;
		public TextView label_sys;
		public TextView label_dia;
		public TextView label_pulse;
		public TextView label_mad;
		public TextView label_manual;
		public ImageView label_who;
		public ImageView label_heart;
	}

	/**
	 * A background task used for retriving the Blood Pressure Data values.
	 */
	private class BlutdruckTableDataTask extends
			AsyncTask<Void, Void, ArrayList<BPMeasurements>> {

		@Override
		protected ArrayList<BPMeasurements> doInBackground(Void... params) {
			// Runs off the UI thread. The result goes straight into addAll in onPostExecute, so a
			// null return would throw there.
			return blutDruckDataHelper.getBlutDruckData();
		}

		@Override
		protected void onPostExecute(ArrayList<BPMeasurements> result) {

			// progressDialog is always created in onPreExecute before this runs, so it is not null
			// here. It may be the instance created in onAS80DeviceConnected; while a transfer runs
			// it stays up for the disconnect handler to dismiss.
			if (progressDialog.isShowing() && !isTransferring) {
				progressDialog.dismiss();
			}


			// listData is the same list instance given to the adapter, so it is changed in place
			// and the adapter is then notified. Replacing the list object would leave the adapter
			// showing the old rows.
			listData.clear();
			listData.addAll(result);
			adapter.notifyDataSetChanged();

		}

		@Override
		protected void onPreExecute() {

			if (progressDialog == null) {
				progressDialog = new ProgressDialog(
						BloodPressureDataLandscape.this);
			}

			progressDialog.setMessage(getResources().getString(
					R.string.login_dialog_desc));
			progressDialog.show();

		}

	}

	/**
	 * <p>
	 * Returns the grade as the basis of the Blood Pressure Value by WHO
	 * 
	 * <ul>
	 * <li>Empty string, <b>Systolic</b> and <b>Diastolic</b> are both 0</li>
	 * <li>Optimum, <b>Systolic</b> is Less than 120 mmHg and <b>Diastolic</b>
	 * is Less than 80 mmHg</li>
	 * <li>Normal, <b>Systolic</b> is Less than 130 mmHg and <b>Diastolic</b>
	 * is Less than 85 mmHg</li>
	 * <li>HighNormal, <b>Systolic</b> is Less than 140 mmHg and
	 * <b>Diastolic</b> is Less than 90 mmHg</li>
	 * <li>Grade1, <b>Systolic</b> is Less than 160 mmHg and
	 * <b>Diastolic</b> is Less than 100 mmHg</li>
	 * <li>Grade2, <b>Systolic</b> is Less than 180 mmHg and
	 * <b>Diastolic</b> is Less than 110 mmHg</li>
	 * <li>Grade3, <b>Systolic</b> is Greater than or Equal to 180
	 * mmHg or <b>Diastolic</b> is Greater than or Equal to 110 mmHg</li>
	 * </ul>
	 * The first matching grade in this order is returned.
	 * </p>
	 * 
	 * @param sys
	 *            Systolic Blood Pressure Value
	 * @param dia
	 *            Diastolic Blood Pressure Value
	 * @return Returns the grade as the basis of Blood Pressure Value by WHO
	 */
	private String getBloodPressureWhoGrade(final int sys, final int dia) {

		// Both zero means no usable reading and gives an empty grade. If only one value is zero,
		// the other alone decides the grade. For example, sys 0 and dia 95 fails dia < 90 and so
		// returns Grade1.
		if (sys == 0 && dia == 0) {
			return "";
		} else if (sys < 180 && dia < 110) {

			if (sys < 160 && dia < 100) {

				if (sys < 140 && dia < 90) {

					if (sys < 130 && dia < 85) {

						if (sys < 120 && dia < 80) {

							return OPTIMUM;
						}
						return NORMAL;
					}
					return HIGHNORMAL;
				}
				return GRADE1;
			}
			return GRADE2;
		}
		return GRADE3;
	}
}
