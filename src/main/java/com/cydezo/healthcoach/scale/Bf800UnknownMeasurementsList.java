/*
 * Shows the unknown measurements held by a BF800 scale and lets the user either assign the checked
 * ones to the current user or delete them. On create, if the device configuration reports unknown
 * measurements, it switches the scale's transfer mode, polls for them every 5 s and shows a
 * progress dialog. The UnknownMeasurementReceived event stops polling and builds the list through
 * formatMeasurement and the two adapters. Assign and delete run as chains that handle one
 * measurement at a time: each BLE request is posted with a 1 s delay, and the next step starts
 * from the matching Otto event handler. A 60 s runnable stops polling and dismisses the dialog if
 * no answer arrives, and a disconnect closes the screen.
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
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
import com.dalnenor.bleapi.events.MeasurementReceived;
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

public class Bf800UnknownMeasurementsList extends BaseActivity implements View.OnClickListener {
	private final Logger log = LoggerFactory.getLogger(Bf800UnknownMeasurementsList.class);
	private static final String TAG = Bf800UnknownMeasurementsList.class.getSimpleName();
	private Button btnAssign, btnDelete;
	private BleApi mBleApi = null;
	/**
	 * Rows currently shown; the list adapter wraps this same list, so removing an entry here and
	 * calling notifyDataSetChanged removes its row.
	 */
	private ArrayList<ScaleMeasurement> unknownMeasurements = null;
	private List<String> sectionList = null;
	/**
	 * Raw measurements taken from the device configuration; formatMeasurement reads them and they
	 * are not changed afterwards.
	 */
	private List<com.obbetia.connect.healthmanager.core.json.ScaleMeasurement> scaleMeasurementList = null;
	/**
	 * Pending queue for the assign chain; deleteAndAssignNext removes entries as the scale
	 * confirms each one, and the chain ends when the queue is empty.
	 */
	private List<ScaleMeasurement> measurementsToAssign = null;
	private List<ScaleMeasurement> measurementsToDelete = null;
	private ListAdapter unknownMeasurementListAdapter = null;
	private ListView unknownMeasurementListView = null;
	private SeparatedListAdapter separatedListAdapter;
	/**
	 * Newest measurement of the assign batch, kept after the queue empties so its weight can be
	 * written to the scale as the user's reference.
	 */
	private ScaleMeasurement measurementToSaveOnScaleForUserIdentification = null;
	/**
	 * Set by deleteMeasurements and cleared by assignMeasurements, so UnknownMeasurementDeleted
	 * events continue the delete chain only while deleting.
	 */
	private boolean deleteMode = false;
	private ProgressDialog progressDialog = null;
	private SharedPreferences scaleBatteriesSharedPreferences = null;

	private TimerTask timerTask = null;
	private Timer timer = null;
	/**
	 * Records in onPause whether polling was active, so that onResume restarts polling and its
	 * timeout only in that case.
	 */
	private boolean resumePolling = false;
	private Handler mHandler = new Handler();
	/**
	 * Safety net posted with a 60 s delay whenever a BLE exchange starts; if no result handler
	 * removes it first, it stops polling and closes the dialog so the screen is not left blocked.
	 */
	private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {

		@Override
		public void run() {
			stopTimer();

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bf800_unknown_measurements_screen);
		this.scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences", Context.MODE_PRIVATE);

		btnAssign = (Button) findViewById(R.id.btnMeasurementAssign);
		btnDelete = (Button) findViewById(R.id.btnMeasurementDelete);

		btnAssign.setOnClickListener(this);
		btnAssign.setEnabled(false);
		btnAssign.setTextColor(getResources().getColor(android.R.color.darker_gray));

		btnDelete.setOnClickListener(this);
		btnDelete.setEnabled(false);
		btnDelete.setTextColor(getResources().getColor(android.R.color.darker_gray));

		try {
			// Polling and the progress dialog start only when the stored count of unknown
			// measurements is above zero; otherwise the list stays empty.
			mBleApi = BleApi.getInstance(getApplicationContext());

			if (Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts() > 0) {
				// Transfer mode 1 is set before the first poll; the timer fires immediately and
				// then every 5 s until a result or the timeout stops it.
				mBleApi.setScaleDataTransferMode(1);

				startTimer();

				if (progressDialog == null) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setTitle("");
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getString(R.string.login_dialog_desc));

				}

				progressDialog.show();

				mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60 * 1000);
			}
		} catch (BleNotEnableException e) {
			// If BLE is disabled or unsupported, mBleApi stays null and nothing is requested, but
			// the list view is still set up below.
			log.error(TAG + "Ble feature is not enabled.", e);
			e.printStackTrace();
		} catch (BleNotSupportedException e) {
			log.error(TAG + "Ble feature is not enabled.", e);
			e.printStackTrace();
		}

		unknownMeasurements = new ArrayList<ScaleMeasurement>();
		unknownMeasurementListView = (ListView) findViewById(R.id.measurementListView);
		unknownMeasurementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				int count = 0;

				// List position 0 is the single section header, so row p maps to index p-1.
				// Example: tapping position 2 toggles unknownMeasurements[1]. Every checked item
				// is counted in the same pass.
				for (int i = 0; i < unknownMeasurements.size(); i++) {
					ScaleMeasurement measurement = unknownMeasurements.get(i);
					if (position - 1 == i) {
						if (!measurement.isChecked()) {
							measurement.setChecked(true);
						} else {
							measurement.setChecked(false);
						}

					}

					if (measurement.isChecked()) {
						count++;
					}
				}

				// Delete needs at least one checked row; assign also needs a current user with
				// uuid above zero, since assignment sends that uuid to the scale.
				if (count > 0) {
					btnDelete.setEnabled(true);
					btnDelete.setTextColor(getResources().getColor(android.R.color.white));

					if (Constants.currentBF800User.getUuid() > 0) {
						btnAssign.setEnabled(true);
						btnAssign.setTextColor(getResources().getColor(android.R.color.white));
					}
				} else {
					btnDelete.setEnabled(false);
					btnDelete.setTextColor(getResources().getColor(android.R.color.darker_gray));
					btnAssign.setEnabled(false);
					btnAssign.setTextColor(getResources().getColor(android.R.color.darker_gray));

				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						unknownMeasurementListAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
					}
				});

				Log.i(TAG, "" + unknownMeasurements.get(position - 1).getWeight());

			}
		});

		displayToolbar();
	}

	/**
	 * Shows the toolbar with an empty title and hides its info icon; tvSave is looked up but not
	 * used further.
	 */
	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
		ivInfo.setVisibility(View.GONE);
		TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);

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

	/**
	 * Starts the assign chain only for a current user with uuid above zero. Checked rows are
	 * copied into measurementsToAssign, and deleteMode is cleared so delete events do not advance
	 * deleteNext meanwhile.
	 */
	private void assignMeasurements() {
		if (Constants.currentBF800User.getUuid() > 0) {
			deleteMode = false;
			measurementsToAssign = new ArrayList<>();
			for (int i = 0; i < unknownMeasurements.size(); i++) {
				ScaleMeasurement measurement = unknownMeasurements.get(i);
				if (measurement.isChecked()) {
					measurementsToAssign.add(unknownMeasurements.get(i));
				}
			}

			if (measurementsToAssign.size() > 0) {
				// A new dialog is created each time here, unlike in deleteMeasurements, which
				// reuses an existing one.
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle("");
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.login_dialog_desc));
				progressDialog.show();

				mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60 * 1000);
				// compareTo orders by descending timestamp, so after sorting the newest
				// measurement comes first. Example: timestamps 100 and 200 sort as 200, 100, and
				// the 200 one is kept for user identification.
				Collections.sort(measurementsToAssign);
				measurementToSaveOnScaleForUserIdentification = measurementsToAssign.get(0);

				deleteAndAssignNext(0);
			}

		}
	}

	/**
	 * A timeStamp of 0 means that the first queued measurement should be sent for assignment after
	 * 1 s. A nonzero value is the timestamp the scale reported in MeasurementReceived: the queued
	 * measurement with that timestamp is deleted from the scale and from both lists, and then the
	 * chain either continues or finishes.
	 */
	private void deleteAndAssignNext(int timeStamp) {

		if (timeStamp == 0) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (measurementsToAssign != null && measurementsToAssign.size() > 0) {
						ScaleMeasurement measurement = measurementsToAssign.get(0);
						mBleApi.assignMeasurementToUser(Constants.currentBF800User.getUuid(),
								(int) measurement.getMeasurementTimeStamp(), measurement.getWeight(),
								measurement.getImpedances(), measurement.getMeasurementId());
					} else {
						log.debug(TAG + " deleteAndAssignNext measurementsToAssign size 0");
					}

				}
			}, 1000);
			return;
		}

		for (int i = 0; i < measurementsToAssign.size(); i++) {
			ScaleMeasurement measurement = measurementsToAssign.get(i);

			// The match is on the timestamp truncated to int, the same value passed to
			// assignMeasurementToUser, so the reported timestamp compares equal to it.
			if ((int) measurement.getMeasurementTimeStamp() == timeStamp) {

				mBleApi.deleteUnknownMeasurement(measurement.getMeasurementId());

				// The count is kept in step in two places: the active device configuration and its
				// entry in BleApi.allScaleList, found by udid.
				Constants.BF800DeviceConfiguration.setUnknownMeasurementCounts(Constants.BF800DeviceConfiguration
						.getUnknownMeasurementCounts() - 1);

				for (DeviceClientRelationship scale : BleApi.allScaleList) {
					if (scale.getUdid().equals(Constants.BF800DeviceConfiguration.getUdid())) {
						scale.setUnknownMeasurementCounts(Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts());
						break;
					}
				}

				measurementsToAssign.remove(i);
				unknownMeasurements.remove(measurement);
				break;
			}
		}

		// Recursing with 0 schedules the next assignment. Once the queue is empty, the newest
		// assigned weight and body fat are sent to the scale with setUserWeight after 1 s, the
		// buttons are disabled, the timeout is cancelled and the dialog is closed.
		if (measurementsToAssign.size() > 0) {
			deleteAndAssignNext(0);
		} else {

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mBleApi.setUserWeight(Constants.currentBF800User.getUuid(),
							measurementToSaveOnScaleForUserIdentification.getWeight(),
							measurementToSaveOnScaleForUserIdentification.getBodyFatPct(),
							measurementToSaveOnScaleForUserIdentification.getMeasurementTimeStamp());

				}
			}, 1000);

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
	}

	/**
	 * Copies the checked rows into measurementsToDelete and starts the delete chain; each later
	 * deletion is triggered by onUnknownMeasurementDeleted while deleteMode is true.
	 */
	private void deleteMeasurements() {
		deleteMode = true;
		measurementsToDelete = new ArrayList<>();
		for (int i = 0; i < unknownMeasurements.size(); i++) {
			ScaleMeasurement measurement = unknownMeasurements.get(i);
			if (measurement.isChecked()) {
				measurementsToDelete.add(unknownMeasurements.get(i));
			}
		}

		if (measurementsToDelete.size() > 0) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle("");
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.login_dialog_desc));
			}

			progressDialog.show();

			mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60 * 1000);

			deleteNext();
		}

	}

	/**
	 * Takes the head of the queue, removes it from the visible list at once, posts its BLE delete
	 * after 1 s and lowers the stored counts by one. When the queue is already empty it finishes
	 * the chain: buttons are disabled, the timeout is cancelled, the adapters refresh and the
	 * dialog closes.
	 */
	private void deleteNext() {

		if (measurementsToDelete.size() > 0) {

			ScaleMeasurement measurement = measurementsToDelete.get(0);
			unknownMeasurements.remove(measurement);
			measurementsToDelete.remove(0);

			// The id is copied into a final local because the posted runnable runs after the
			// measurement has left both lists.
			final int measurementId = measurement.getMeasurementId();

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mBleApi.deleteUnknownMeasurement(measurementId);

				}
			}, 1000);

			Constants.BF800DeviceConfiguration.setUnknownMeasurementCounts(Constants.BF800DeviceConfiguration
					.getUnknownMeasurementCounts() - 1);

			for (DeviceClientRelationship scale : BleApi.allScaleList) {
				if (scale.getUdid().equals(Constants.BF800DeviceConfiguration.getUdid())) {
					scale.setUnknownMeasurementCounts(Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts());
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
	}

	/**
	 * Builds display rows from scaleMeasurementList, which must be set first, as
	 * onUnknownMeasurementReceived does. The date uses Constants.DATE_FORMAT and the time uses
	 * HH:mm or hh:mm a depending on whether TIME_FORMAT starts with 24 or 12; any other value
	 * keeps the full yyyy-MM-dd HH:mm:ss pattern.
	 */
	public ArrayList<ScaleMeasurement> formatMeasurement() {
		ArrayList<ScaleMeasurement> formattedMeasurementList = new ArrayList<ScaleMeasurement>();
		DecimalFormat decimalFormat = new DecimalFormat("#.#");
		for (int i = 0; i < scaleMeasurementList.size(); i++) {
			ScaleMeasurement scaleMeas = new ScaleMeasurement();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			scaleMeas.setMeasurementId(scaleMeasurementList.get(i).getScaleMeasurementID());
			try {
				Date date = new Date(scaleMeasurementList.get(i).getMeasurementTimeStamp());
				sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
				String msrDate = sdf.format(date);
				SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date timeDate = new Date(scaleMeasurementList.get(i).getMeasurementTimeStamp());

				if (Constants.TIME_FORMAT.startsWith("24")) {
					tf = new SimpleDateFormat("HH:mm", Locale.getDefault());

				} else if (Constants.TIME_FORMAT.startsWith("12")) {
					tf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				}

				String msrTime = tf.format(timeDate);
				scaleMeas.setMeasurementDate(msrDate + " " + msrTime);

			} catch (Exception e) {
				Log.e(TAG, "setDateAndTime()", e);
			}

			// The weight text is set only for Metric or Imperial; any other METRIC_FORMAT leaves
			// it null. Imperial multiplies kilograms by 2.20462, so 70 kg becomes 154.32 before
			// GewichtCalculations formats it.
			if (Constants.METRIC_FORMAT.equals("Metric")) {
				scaleMeas.setFormatedWeight(GewichtCalculations.getCulturedNo(this,
						scaleMeasurementList.get(i).getWeightKg())
						+ " " + getString(R.string.Unit_Kg));
			} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
				scaleMeas.setFormatedWeight(GewichtCalculations.getCulturedNo(this,
						scaleMeasurementList.get(i).getWeightKg() * 2.20462)
						+ " " + getString(R.string.Unit_lb));
			}
			// The raw kilogram weight, timestamp, impedance and id are kept unformatted because
			// the assign request and the timestamp matching use them.
			scaleMeas.setWeight(scaleMeasurementList.get(i).getWeightKg());
			scaleMeas.setMeasurementTimeStamp(scaleMeasurementList.get(i).getMeasurementTimeStamp());
			scaleMeas.setImpedances(scaleMeasurementList.get(i).getImpedances());
			formattedMeasurementList.add(scaleMeas);

		}
		return formattedMeasurementList;

	}

	@Subscribe
	public void onDeviceDisconnected(Bf800DeviceDisconnected event) {

		runOnUiThread(new Runnable() {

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
				ApplicationMgmt.closebf800SelectedScaleSettings();

				finish();

			}
		});
	}

	/**
	 * Display model for one row. It holds the raw values used in BLE requests, the formatted date
	 * and weight text, and the checkbox state toggled in onItemClick.
	 */
	private class ScaleMeasurement implements Comparable<ScaleMeasurement> {
		private long measurementTimeStamp;
		private float weight;
		private float bodyFatPct;
		private String formatedWeight;
		private int impedances;
		private int measurementId;
		private String measurementDate;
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

		@Override
		public int compareTo(ScaleMeasurement another) {

			return (int) (another.getMeasurementTimeStamp() - this.getMeasurementTimeStamp());
		}
	}

	// ***********************/---ListAdapter for Unknown Measurement---/**********************//*

	private class ListAdapter extends ArrayAdapter<ScaleMeasurement> {

		private List<ScaleMeasurement> data = null;
		private LayoutInflater inflater = null;

		public ListAdapter(Context context, int resource, List<ScaleMeasurement> data) {
			super(context, resource, data);
			this.data = data;
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Overload with a section argument that SeparatedListAdapter calls directly; the section
		 * is ignored and the row is bound from data by position, reusing convertView when one is
		 * given.
		 */
		public View getView(int section, int position, View convertView, ViewGroup parent) {

			final ScaleMeasurement measurement = data.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.bf800_list_item, null);
			}

			TextView measurementDate = (TextView) convertView.findViewById(R.id.tvMeasurementDate);
			TextView weight = (TextView) convertView.findViewById(R.id.tvWeight);
			CheckBox measurementCheck = (CheckBox) convertView.findViewById(R.id.chkMeasurement);

			measurementDate.setText(measurement.getMeasurementDate());
			weight.setText(String.valueOf(measurement.getFormatedWeight()));
			measurementCheck.setChecked(measurement.isChecked());
			return convertView;
		}
	}

	// ***********************/---SeparatedListAdapter class to separate the list---/**********************//*
	private class SeparatedListAdapter extends BaseAdapter {

		/**
		 * LinkedHashMap keeps sections in insertion order, which all the position walks below rely
		 * on; each section takes one header row plus its adapter's rows.
		 */
		public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
		public final ArrayAdapter<String> headers;
		public static final int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		public void addSection(String section, ListAdapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/**
		 * Returns an empty list for a header and [section number, item] for a data row. Example:
		 * with one section of 3 items, position 0 gives the header, and position 2 gives section 0
		 * with item 1.
		 */
		public List<Object> getItem(int position) {
			List<Object> heading = new ArrayList<Object>();
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return heading;
				if (position < size) {
					heading.add(sectionnum);
					heading.add(adapter.getItem(position - 1));
					return heading;
				}
				position -= size;
				sectionnum++;
			}
			return null;
		}

		public int getCount() {
			// total together all sections, plus one for each section header
			int total = 0;
			for (ListAdapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		/**
		 * One view type for headers plus each section's types; with one ArrayAdapter section this
		 * gives 2.
		 */
		public int getViewTypeCount() {
			// assume that headers count as one, then total all sections
			int total = 1;
			for (ListAdapter adapter : sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		/**
		 * Headers are type 0; a data row's type is offset by the headers' type and the type counts
		 * of earlier sections, so with one section all data rows are type 1. Positions beyond the
		 * last section give -1.
		 */
		public int getItemViewType(int position) {
			int type = 1;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return TYPE_SECTION_HEADER;
				if (position < size)
					return type + adapter.getItemViewType(position - 1);

				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		/**
		 * Header rows are reported as disabled, so the list does not treat them as clickable.
		 */
		public boolean isEnabled(int position) {
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return headers.getView(sectionnum, convertView, parent);
				if (position < size)
					return adapter.getView(sectionnum, position - 1, convertView, parent);

				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	@Subscribe
	public void onUnknownMeasurementReceived(final UnknownMeasurementReceived event) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (event.getCount() > 0) {
					stopTimer();
					scaleMeasurementList = Constants.BF800DeviceConfiguration.getUnknownMeasurements();

					Constants.BF800DeviceConfiguration.setUnknownMeasurementCounts(Constants.BF800DeviceConfiguration
							.getUnknownMeasurements().size());

					sectionList = new ArrayList<String>();
					sectionList.add(getResources().getString(R.string.lbl_UnknownMeasurements));
					// The list is replaced by a new object, so the click listener and the chains
					// work on the rows that this adapter shows.
					unknownMeasurements = formatMeasurement();

					unknownMeasurementListAdapter = new ListAdapter(Bf800UnknownMeasurementsList.this,
							R.layout.bf800_list_item, unknownMeasurements);
					separatedListAdapter = new SeparatedListAdapter(Bf800UnknownMeasurementsList.this);
					for (String section : sectionList)
						separatedListAdapter.addSection(section, unknownMeasurementListAdapter);

					unknownMeasurementListView.setAdapter(separatedListAdapter);

					runOnUiThread(new Runnable() {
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
	public void onAssignMeasurementFromTimestamp(final MeasurementReceived event) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					int timeStamp = event.getTimeStamp();
					deleteAndAssignNext(timeStamp);
				} catch (Exception e) {
					deleteAndAssignNext(0);
				}

			}
		});
	}

	@Subscribe
	public void onUnknownMeasurementDeleted(final UnknownMeasurementDeleted event) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (deleteMode) {
					deleteNext();
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		BleApi.registerForNotifications(this);
		if (resumePolling) {
			resumePolling = false;
			startTimer();
			mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60 * 1000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Callbacks and polling stop while paused, and resumePolling records whether polling was
		// active so that onResume can restart it.
		try {
			mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
		} catch (Exception e) {
		}
		BleApi.unRegisterForNotifications(this);
		resumePolling = timer != null;
		stopTimer();
	}

	@Override
	public void finish() {
		super.finish();
		stopTimer();
		Constants.IS_NEW_TASK = true;
	}

	@Subscribe
	public void onScaleBatteriesLow(ScaleBatteriesLow event) {
		Constants.isScaleBatteryDialogVisible = true;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(Bf800UnknownMeasurementsList.this);
				errorBuilder.setTitle(R.string.Alert_Header);
				errorBuilder.setCancelable(false);
				errorBuilder.setMessage(R.string.Scale_Battery_Level_Low_Message);
				errorBuilder
						.setPositiveButton(R.string.Btn_Ok,
 new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Constants.isScaleBatteryDialogVisible = false;
								if (scaleBatteriesSharedPreferences != null) {
									SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
									editor.putBoolean("ScaleBattriesMsgShowAlready", true);
									editor.commit();
								}
								dialog.dismiss();
							}
						});
				errorBuilder.create().show();

			}

		});
	}

	/**
	 * Each call replaces both fields with a new timer that asks the scale for unknown measurements
	 * right away and every 5000 ms after that, on the timer's own thread.
	 */
	private void startTimer() {

		timerTask = new TimerTask() {
			@Override
			public void run() {
				mBleApi.getUnknownMeasurements();
			}
		};

		timer = new Timer();
		timer.scheduleAtFixedRate(timerTask, 0, 5000);
	}

	/**
	 * Cancels and clears both the task and the timer; the null fields let onPause tell whether
	 * polling was running, and repeated calls do nothing.
	 */
	private void stopTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

	}
}
