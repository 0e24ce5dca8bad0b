/*
 * Shows, in a full-screen landscape table, the detail records of one activity-sensor measurement,
 * chosen by the "id" extra in the launching intent. onCreate reads that id and builds the data
 * helper. Init then wires the header views, the adapter and the row click handler, and starts
 * ActivityTableDataTask. The task loads records on a background thread and copies them into
 * listData, the list the adapter renders. The table reloads after the edit screen returns
 * RESULT_OK with data, and when an UpdateOtherScreenEvent arrives on the notification bus, which
 * the screen listens to only between onResume and onPause.
 */
package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.activity.ActivityUpdateData;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS50DataListingLandscape extends BaseActivity {

	private static final String TAG = AS50DataListingLandscape.class
			.getSimpleName();
	private final Logger log = LoggerFactory
			.getLogger(AS50DataListingLandscape.class);
	private ProgressDialog progressDialog = null;
	private ActivitySensorDataHelper activitySensorDataHelper = null;
	private ListView lstDataList = null;
	private DataListAdapter adapter = null;
	/**
	 * The adapter is built over this exact list instance, so every reload clears and refills it in
	 * place and then notifies the adapter; assigning a new list here would leave the adapter
	 * drawing the old one.
	 */
	private List<ASMeasurementDetail> listData = new ArrayList<ASMeasurementDetail>();
	private TextView tvDate;
	private TextView tvTime;
	private TextView tvStepWalked;
	private TextView tvStepRun;
	private TextView tvNormalDuration;
	private TextView tvIntensiveDuration;
	/**
	 * Master id whose detail rows are listed; it keeps 0 when the activity is started without an
	 * intent.
	 */
	private int activityMeasurementId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_as50_data_listing_landscape);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // full screen
		Intent intent = getIntent();
		if (null != intent) {
			Bundle bundle = intent.getExtras();
			activityMeasurementId = bundle.getInt("id");
		}
		activitySensorDataHelper = new ActivitySensorDataHelper(
				getApplicationContext());
		Init();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		Utilities.setLocale(Constants.LANGUAGE,
				AS50DataListingLandscape.this);
		// Instead of rebuilding the layout for the new configuration, the shared IS_NEW_TASK flag
		// is raised and this screen is closed.
		Constants.IS_NEW_TASK = true;
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		Utilities.setLocale(Constants.LANGUAGE,
				AS50DataListingLandscape.this);
		// Header labels are re-read after setLocale, so they follow the language in
		// Constants.LANGUAGE each time the screen comes back to the front.
		updateView();
		if (null == activitySensorDataHelper) {
			activitySensorDataHelper = new ActivitySensorDataHelper(
					getApplicationContext());
		}
		// Registering here and unregistering in onPause limits onUpdateLandscapeDataTable to the
		// time the screen is in the foreground.
		BleApi.getNotificationInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BleApi.getNotificationInstance().unregister(this);
	}

	@Override
	protected void onDestroy() {
		// A loading dialog still on screen is dismissed before the activity's window goes away.
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void Init() {
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvStepWalked = (TextView) findViewById(R.id.tvStepWalked);
		tvStepRun = (TextView) findViewById(R.id.tvStepRun);
		tvNormalDuration = (TextView) findViewById(R.id.tvNormalDuration);
		tvIntensiveDuration = (TextView) findViewById(R.id.tvIntensiveDuration);

		lstDataList = (ListView) findViewById(R.id.lstActivityLandscape);
		adapter = new DataListAdapter(this,
				R.layout.activity_as50_data_landscape_list_item, listData);
		lstDataList.setAdapter(adapter);

		// The clicked row opens the edit screen for that detail record; request code
		// ACTIVITY_SENSOR_UPDATE_RECORD is matched in onActivityResult to reload the table.
		lstDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The shared Constants.activityContext is pointed at this screen before the edit
				// screen starts.
				Constants.activityContext = AS50DataListingLandscape.this;
				ASMeasurementDetail activitySensor = listData
						.get(position);
				Intent intent = new Intent(AS50DataListingLandscape.this,
						ActivityUpdateData.class);
				intent.putExtra("isUpdatedRecord", true);
				intent.putExtra("id",
						activitySensor.getASMeasurementDetailId());
				intent.putExtra("orientation", 1);
				intent.putExtra("measurementSource",
						activitySensor.getSource());
				intent.putExtra("isAS50Record", true);

				startActivityForResult(intent, RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD);
			}
		});

		// First load. executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in parallel with
		// other AsyncTasks rather than queuing it behind them on the default serial executor.
		ActivityTableDataTask activityAsynctask = new ActivityTableDataTask();
		activityAsynctask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Adapter class for Items of Data List
	private class DataListAdapter extends ArrayAdapter<ASMeasurementDetail> {
		private List<ASMeasurementDetail> data = null;
		private LayoutInflater inflater = null;
		/**
		 * These scratch fields hold values only for the row being bound; each getView call
		 * overwrites them.
		 */
		private String strDate = null;
		private String strTime = null;
		private String strStepsRun = null;
		private String strStepsWalked = null;
		private String strNormalDuration = null;
		private String strIntensiveDuration = null;
		private SimpleDateFormat dateFormat = null;
		private Date date = null;
		private String temp;
		private int color;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;

		public DataListAdapter(Context context, int resource,
				List<ASMeasurementDetail> data) {
			super(context, resource, data);
			this.data = data;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Both stripe colours are resolved once here rather than on every getView call.
			oddRowBackground = getResources().getColor(
					R.color.datalist_odd_row_background);
			evenRowBackground = getResources().getColor(
					R.color.datalist_even_row_background);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View rowView = null;
			ASMeasurementDetail activitySensorDTO = data.get(position);
			// A fresh row is inflated and its cell views are looked up once and kept in a
			// ViewHolder tag; a recycled convertView reuses that holder and skips the lookups.
			if (null == convertView) {
				viewHolder = new ViewHolder();
				rowView = inflater.inflate(
						R.layout.activity_as50_data_landscape_list_item, null);
				viewHolder.tvDate = (TextView) rowView.findViewById(R.id.tvDate);
				viewHolder.tvTime = (TextView) rowView.findViewById(R.id.tvTime);
				viewHolder.tvStepWalk = (TextView) rowView
						.findViewById(R.id.tvStepWalked);
				viewHolder.tvStepRun = (TextView) rowView
						.findViewById(R.id.tvStepRun);
				viewHolder.tvNormalDuration = (TextView) rowView
						.findViewById(R.id.tvNormalDuration);
				viewHolder.tvIntensiveDuration = (TextView) rowView
						.findViewById(R.id.tvIntensiveDuration);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				rowView = convertView;
			}
			try {

				// Date and time fields are both stored as full "yyyy-MM-dd HH:mm:ss" text. The
				// date is shown through Constants.DATE_FORMAT, and the time as "HH:mm" when
				// TIME_FORMAT starts with "24", otherwise as "hh:mm a". For example, a stored time
				// part of 14:05:00 shows as "14:05", or as "02:05 PM" in an English locale.
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
						Locale.getDefault());
				strDate = activitySensorDTO.getMeasurementDate();
				date = dateFormat.parse(strDate);
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,
						Locale.getDefault());
				strDate = dateFormat.format(date);

				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
						Locale.getDefault());
				strTime = activitySensorDTO.getMeasurementTime();
				date = dateFormat.parse(strTime);
				if (Constants.TIME_FORMAT.startsWith("24")) {
					dateFormat = new SimpleDateFormat("HH:mm",
							Locale.getDefault());
				} else {
					dateFormat = new SimpleDateFormat("hh:mm a",
							Locale.getDefault());
				}
				strTime = dateFormat.format(date);

				// The step count is turned into text here and reformatted below with thousands
				// grouping.
				temp = activitySensorDTO.getStepRun() + "";
				if (temp != null && temp.length() > 0) {
					strStepsRun = temp;
				} else {
					strStepsRun = "-";
				}

				temp = activitySensorDTO.getStepWalked() + "";
				if (temp != null && temp.length() > 0) {
					strStepsWalked = temp;
				} else {
					strStepsWalked = "-";
				}

				// The stored duration is divided by 60, and the text of the quotient is later
				// passed to Integer.parseInt and convertMinutesIntoTime as minutes. For example,
				// 150 becomes "2" when the getter returns an integer type.
				temp = activitySensorDTO.getNormalDuration() / 60 + "";
				if (temp != null && temp.length() > 0.00) {
					strNormalDuration = temp;
				} else {
					strNormalDuration = "-";
				}

				temp = activitySensorDTO.getIntensiveDuration() / 60 + "";
				if (temp != null && temp.length() > 0.00) {
					strIntensiveDuration = temp;
				} else {
					strIntensiveDuration = "-";
				}

				// Stripes follow the zero-based position: positions 0, 2, 4 get the odd-row colour
				// and positions 1, 3, 5 get the even-row colour, so the first visible row counts
				// as row one.
				if (position % 2 != 0) {
					// even row
					color = evenRowBackground;
				} else {
					// odd row
					color = oddRowBackground;
				}

				viewHolder.tvDate.setBackgroundColor(color);
				viewHolder.tvDate.setText(strDate); // date
				viewHolder.tvTime.setText(strTime); // time
				viewHolder.tvTime.setBackgroundColor(color);

				if (strStepsRun.equals("-")) {
					viewHolder.tvStepRun.setText(strStepsRun);
				} else {
					// "%,.0f" prints the value with grouping and no decimals in the default
					// locale, for example 12345 becomes "12,345" in an English locale.
					viewHolder.tvStepRun.setText(String.format("%,.0f", Double
							.parseDouble(strStepsRun)));
				}
				viewHolder.tvStepRun.setBackgroundColor(color);
				if (strStepsWalked
						.equals("-")) {
					viewHolder.tvStepWalk.setText(strStepsWalked);
				} else {
					viewHolder.tvStepWalk.setText(String.format("%,.0f", Double
							.parseDouble(strStepsWalked)));
				}

				viewHolder.tvStepWalk.setBackgroundColor(color);
				if (strNormalDuration
						.equals("-")) {
					viewHolder.tvNormalDuration
							.setText("-");
				} else {
					// convertMinutesIntoTime receives the whole-minute count built above; the
					// label it returns is shown as is.
					viewHolder.tvNormalDuration.setText(Utilities
							.convertMinutesIntoTime(
									Integer.parseInt(strNormalDuration), true));
				}

				viewHolder.tvNormalDuration.setBackgroundColor(color);
				if (strIntensiveDuration
						.equals("-")) {
					viewHolder.tvIntensiveDuration.setText(strIntensiveDuration);
				} else {
					viewHolder.tvIntensiveDuration.setText(Utilities
							.convertMinutesIntoTime(
									Integer.parseInt(strIntensiveDuration),
									true));
				}
				viewHolder.tvIntensiveDuration.setBackgroundColor(color);

			} catch (Exception ex) {
				Log.e(TAG, "generateTable()", ex);
				log.error("generateTable() - ", ex);
			}
			return rowView;
		}
	}

	/**
	 * Holds the six cell views of one row and is stored in that row's tag, so recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder {
		public TextView tvDate;
		public TextView tvTime;
		public TextView tvStepWalk;
		public TextView tvStepRun;
		public TextView tvNormalDuration;
		public TextView tvIntensiveDuration;
	}

	private class ActivityTableDataTask extends
			AsyncTask<Void, Void, ArrayList<ASMeasurementDetail>> {
		@Override
		protected void onPreExecute() {
			// One dialog is created on first use and reused by every later load of the table.
			if (progressDialog == null)
				progressDialog = new ProgressDialog(
						AS50DataListingLandscape.this);
			progressDialog.setMessage(getResources().getString(
					R.string.login_dialog_desc));
			progressDialog.show();
		}

		@Override
		protected ArrayList<ASMeasurementDetail> doInBackground(Void... params) {
			// Runs off the UI thread and fetches every detail record stored under
			// activityMeasurementId.
			return activitySensorDataHelper
					.getAllMeasurementDetailsByASMeasurementMasterId(activityMeasurementId);

		}

		/**
		 * Runs on the UI thread. The dialog is dismissed, and then the shared list's contents are
		 * replaced wholesale before the ListView is told to redraw.
		 */
		protected void onPostExecute(ArrayList<ASMeasurementDetail> list) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			listData.clear();
			listData.addAll(list);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the header labels from string resources; the null checks skip any header view that has
	 * not been looked up yet.
	 */
	private void updateView() {
		if (null != tvDate) {
			tvDate.setText(getString(R.string.Datalist_lblDate));
		}
		if (null != tvTime) {
			tvTime.setText(getString(R.string.ActivityDataList_Time));
		}
		if (null != tvStepWalked) {
			tvStepWalked.setText(getString(R.string.ActivityDataList_StepsWalked));
		}
		if (null != tvStepRun) {
			tvStepRun.setText(getString(R.string.ActivityDataList_StepsRun));
		}
		if (null != tvNormalDuration) {
			tvNormalDuration
					.setText(getString(R.string.ActivityDataList_NormalDuration));
		}
		if (null != tvIntensiveDuration) {
			tvIntensiveDuration
					.setText(getString(R.string.ActivityDataList_IntensiveDuration));
		}

	}

	/**
	 * The bus delivers the event to this handler, which posts its work through runOnUiThread so
	 * the header text is set and the AsyncTask is started from the main thread.
	 */
	@Subscribe
	public void onUpdateLandscapeDataTable(UpdateOtherScreenEvent event) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateView();
				ActivityTableDataTask activityAsynctask = new ActivityTableDataTask();
				activityAsynctask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reload happens only when the edit screen returns RESULT_OK with a non-null result
		// intent. Before reloading, it raises two shared flags in Constants that mark the activity
		// data and its graph as changed.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD: {
				if (null != data) {
					Constants.isActivityRecordAddedOrUpdated = true;
					Constants.isActivityGraphNeedToUpdate = true;
					ActivityTableDataTask activityAsynctask = new ActivityTableDataTask();
					activityAsynctask
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
				break;
			}
		}
	}
}
