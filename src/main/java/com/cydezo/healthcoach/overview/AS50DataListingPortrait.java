/*
 * Shows, in portrait, the detail rows that belong to one activity measurement, chosen by the "id"
 * extra. On creation, and on two bus events, it runs ActivityTableDataTask. The task reads the
 * rows off the main thread through ActivitySensorDataHelper and refills the shared listData that
 * DataListAdapter draws. Tapping a row opens ActivityUpdateData for that detail, and a successful
 * edit sets flags in Constants and reloads the list. On finish the activity returns the
 * measurement id, the reloaded master measurement, the list positions it was given and the last
 * operation string.
 */
package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.activity.ActivityUpdateData;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.events.UpdateActivityDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateDataTableHeaderEvent;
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

public class AS50DataListingPortrait extends BaseActivity {

	/**
	 * TAG feeds android Log and log feeds slf4j; the adapter's error path writes to both.
	 */
	private static final String TAG = AS50DataListingPortrait.class.getSimpleName();
	private final Logger log = LoggerFactory.getLogger(AS50DataListingPortrait.class);

	/**
	 * The Progress bar.
	 */
	private ProgressBar progressBar = null;
	/**
	 * The column header text views.
	 */
	private TextView tvNormalSteps, tvNormalDuration, tvIntensiveDuration, tvIntensiveSteps, tvTime;
	/**
	 * The Activity sensor data helper.
	 */
	private ActivitySensorDataHelper activityDataHelper = null;
	/**
	 * The list view.
	 */
	private ListView lstDataList = null;
	/**
	 * The Adapter.
	 */
	private DataListAdapter adapter = null;
	/**
	 * The Date format.
	 */
	private SimpleDateFormat dateFormat;

	/**
	 * The List data.
	 */
	private List<ASMeasurementDetail> listData = new ArrayList<>();
	/**
	 * The M handler.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The Activity measurement id.
	 */
	private int activityMeasurementId = 0;
	/**
	 * The Is update record.
	 */
	private boolean isUpdateRecord = false;
	/**
	 * The Operation.
	 */
	private String operation = null;

	/**
	 * Sets up the list of activity measurement details and loads its data.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_as50_data_listing_potrait);
		displayToolbar();

		// The id chosen here decides which master measurement's details are loaded, and it is also
		// sent back in finish; it defaults to 0 when the extra is absent.
		Intent intent = getIntent();
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			activityMeasurementId = extras.getInt("id");
			isUpdateRecord = extras.getBoolean("isUpdatedRecord", false);
		}

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvNormalSteps = (TextView) findViewById(R.id.tvNormalSteps);
		tvIntensiveSteps = (TextView) findViewById(R.id.tvIntensiveSteps);
		tvNormalDuration = (TextView) findViewById(R.id.tvNormalDuration);
		tvIntensiveDuration = (TextView) findViewById(R.id.tvIntensiveDuration);


		// Built with the activity as context; onResume builds a fresh helper from the application
		// context only if this field is still null.
		activityDataHelper = new ActivitySensorDataHelper(AS50DataListingPortrait.this);
		lstDataList = (ListView) findViewById(R.id.lstActivityPortrait);

		// The adapter holds the very list instance listData, so refilling that list in place and
		// calling notifyDataSetChanged is enough to redraw.
		adapter = new DataListAdapter(AS50DataListingPortrait.this, R.layout.activity_as50_data_portrait_list_item, listData);

		lstDataList.setAdapter(adapter);
		lstDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexing listData by the clicked position matches the adapter's row, because
				// both read the same list.
				final ASMeasurementDetail item = listData.get(position);
				Log.d(TAG, item.getSource());

				// Global flags in Constants are set and this activity is stored as the shared
				// context before the editor starts.
				Constants.IS_NEW_TASK = true;
				Constants.activityContext = AS50DataListingPortrait.this;

				// The editor gets the detail's own id rather than the master id, plus the update
				// flag, orientation 0, the row's source and the AS50 marker.
				final Intent intent = new Intent(AS50DataListingPortrait.this, ActivityUpdateData.class);
				intent.putExtra("isUpdatedRecord", true);
				intent.putExtra("id", item.getASMeasurementDetailId());
				intent.putExtra("orientation", 0);
				intent.putExtra("measurementSource", item.getSource());
				intent.putExtra("isAS50Record", true);
				// Request code ACTIVITY_SENSOR_UPDATE_RECORD must match the check in
				// onActivityResult. Otherwise an edit will not trigger a reload.
				startActivityForResult(intent, RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD);

			}
		});

		// The first load waits 1000 ms on mHandler, which posts to the main thread; the Boolean
		// argument does not change what doInBackground queries.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				new ActivityTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
			}
		}, 1000);
	}

	/**
	 * Shows the shared toolbar with an empty title and hides its info icon and save label.
	 */
	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");

		ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
		ivInfo.setVisibility(View.GONE);

		TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (d.getRotation() != 1) {
			d.getRotation();
		}

	}

	/**
	 * onResume Method is to register the subscriber
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The locale is applied before updateView so that the header strings resolve in
		// Constants.LANGUAGE.
		Utilities.setLocale(Constants.LANGUAGE, this);
		updateView();

		if (activityDataHelper == null) {
			activityDataHelper = new ActivitySensorDataHelper(getApplicationContext());
		}
		// Registering here and unregistering in onPause means the @Subscribe handlers only receive
		// events while the activity is in the foreground.
		BleApi.getNotificationInstance().register(this);

	}

	/**
	 * onPause Method is to unregister the subscriber
	 */
	@Override
	public void onPause() {
		super.onPause();
		BleApi.getNotificationInstance().unregister(this);
	}

	@Subscribe
	public void onUpdateDataTable(UpdateActivityDataTableEvent event) {
		// The reload is moved onto the UI thread because an AsyncTask must be executed from the
		// main thread and the event may come from another thread.
		runOnUiThread(new Runnable() {
			public void run() {
				new ActivityTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);

				// The flag is cleared as soon as the reload starts, not when it finishes.
				Constants.isActivityRecordAddedOrUpdated = false;
			}
		});
	}

	@Override
	public void finish() {
		Intent intent = new Intent();

		// A null operation, meaning no successful edit came back, is sent as an empty string so
		// the caller always finds the extra.
		if (operation == null) {
			intent.putExtra("operation", "");
		} else {
			intent.putExtra("operation", operation);
		}
		intent.putExtra("id", activityMeasurementId);
		// The master measurement is read from the helper synchronously at finish time, so it
		// reflects any edit made on this screen.
		intent.putExtra("CurrentASMeasurement", activityDataHelper.getActivityMeasurementByASMeasurementID(activityMeasurementId));
		// Both positions are echoed from the launching intent and default to 0 when they were not
		// given.
		intent.putExtra("dataListPositionActivity", getIntent().getIntExtra("dataListPositionActivity", 0));
		intent.putExtra("currentPosition", getIntent().getIntExtra("currentPosition", 0));

		setResult(RESULT_OK, intent);

		Constants.IS_NEW_TASK = true;
		super.finish();
	}

	/**
	 * Sets the texts of the column header views.
	 */
	public void updateView() {
		// Each header is null-checked, so a call made before the views are bound leaves that
		// header unchanged.
		if (tvTime != null)
			tvTime.setText(R.string.ActivityDataList_Time);

		if (tvNormalSteps != null)
			tvNormalSteps.setText(R.string.ActivityDataList_StepsWalked);

		if (tvIntensiveSteps != null)
			tvIntensiveSteps.setText(R.string.ActivityDataList_StepsRun);

		if (tvNormalDuration != null)
			tvNormalDuration.setText(R.string.ActivityDataList_NormalDuration);

		if (tvIntensiveDuration != null)
			tvIntensiveDuration.setText(R.string.ActivityDataList_IntensiveDuration);

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reload happens only for RESULT_OK with the matching request code and non-null data;
		// any other result leaves the list and the flags as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD) {
				if (data != null) {
					// The stored operation is what finish later returns to the caller.
					operation = data.getExtras().getString("operation");
					Constants.UPDATE_ACTIVITY_GUAGE = true;
					Constants.isActivityRecordAddedOrUpdated = true;
					Constants.isActivityGraphNeedToUpdate = true;
					new ActivityTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	/**
	 * onUpdateDataTableHeader of an EventBus
	 *
	 * @see Subscribe
	 */

	@Subscribe
	public void onUpdateDataTableHeader(UpdateDataTableHeaderEvent event) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Header texts refresh at once, and the data reload follows 1000 ms later on the
				// main thread.
				updateView();
				mHandler.postDelayed(new Runnable() {
					public void run() {
						new ActivityTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
					}
				}, 1000);
			}
		});

	}

	/**
	 * AsyncTask class to populate the data for all rows of the list regarding Activity measurement
	 */
	private class ActivityTableDataTask extends AsyncTask<Boolean, Void, ArrayList<ASMeasurementDetail>> {


		/**
		 * @see AsyncTask#doInBackground(Object...)
		 */
		@Override
		protected ArrayList<ASMeasurementDetail> doInBackground(Boolean... params) {
			// Runs on a pool thread and reads activityMeasurementId at the moment it runs; the
			// params are not consulted.
			return activityDataHelper.getAllMeasurementDetailsByASMeasurementMasterId(activityMeasurementId);
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(Object)
		 */

		@Override
		protected void onPostExecute(ArrayList<ASMeasurementDetail> result) {
			// Runs on the main thread, so clearing and refilling the list the adapter shares
			// cannot overlap with getView.
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			listData.clear();
			listData.addAll(result);
			adapter.notifyDataSetChanged();
		}

		/**
		 * @see AsyncTask#onPreExecute() onPreExecute Method is used to show the progress bar before loading
		 */

		@Override
		protected void onPreExecute() {
			// Looks the progress bar up again and shows it; this runs on the thread that called
			// execute, which is the main thread in every caller here.
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			progressBar.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The type View holder.
	 */
	private class ViewHolder {
		/**
		 * The Text view time.
		 */
		public TextView tvTime,/**
		 * The Text view normal steps.
		 */
		tvNormalSteps,/**
		 * The Text view normal duration.
		 */
		tvNormalDuration,/**
		 * The Text view intensive duration.
		 */
		tvIntensiveDuration,/**
		 * The Text view intensive steps.
		 */
		tvIntensiveSteps;
	}

	/**
	 * Adapter that shows one activity measurement detail per row.
	 *
	 * @see ArrayAdapter
	 */
	private class DataListAdapter extends ArrayAdapter<ASMeasurementDetail> {
		/**
		 * This is the same list instance as the activity's listData.
		 */
		private List<ASMeasurementDetail> data;
		private LayoutInflater inflater = null;
		/**
		 * These scratch fields hold one row's values at a time and are overwritten on every
		 * getView call.
		 */
		private Date date = null;
		private ViewHolder holder = null;
		private String strStepRun = "";
		private String strStepWalk = "";
		private int color;
		private String strTime = "";
		private String temp = "";
		private String strNormalDuration = "";
		private String strIntensiveDuraton;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;

		public DataListAdapter(Context context,
							   int textViewResourceId, List<ASMeasurementDetail> objects) {
			super(context, textViewResourceId, objects);
			this.data = objects;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Odd positions get the overview row colour and even positions get white.
			oddRowBackground = getResources().getColor(R.color.overview_datalist_list_even_row_background);
			evenRowBackground = getResources().getColor(R.color.ilink_white);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ASMeasurementDetail item = data.get(position);


			// A new row view is inflated once and its five TextViews are cached in a ViewHolder
			// tag; a recycled convertView reuses that holder instead of calling findViewById
			// again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.activity_as50_data_portrait_list_item, null);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvNormalSteps = (TextView) convertView.findViewById(R.id.tvNormalSteps);
				holder.tvIntensiveSteps = (TextView) convertView.findViewById(R.id.tvIntensiveSteps);
				holder.tvNormalDuration = (TextView) convertView.findViewById(R.id.tvNormalDuration);
				holder.tvIntensiveDuration = (TextView) convertView.findViewById(R.id.tvIntensiveDuration);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// The stored time is parsed as "yyyy-MM-dd HH:mm:ss" and then reformatted; for
				// example 14:05:00 shows as "14:05" when Constants.TIME_FORMAT starts with "24",
				// otherwise as "02:05 PM". The outer dateFormat field is reused for this.
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				date = dateFormat.parse(item.getMeasurementTime());
				if (Constants.TIME_FORMAT.startsWith("24"))
					dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
				else
					dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				strTime = dateFormat.format(date);

				// Counts are turned into strings here and parsed back into numbers below for
				// grouped formatting.
				temp = "" + item.getStepRun();
				if (temp != null && temp.length() > 0) {
					strStepRun = temp;
				} else {
					strStepRun = "-";
				}
				temp = "" + item.getStepWalked();
				if (temp != null && temp.length() > 0) {
					strStepWalk = temp;
				} else {
					strStepWalk = "-";
				}

				// The value divided by 60 is what convertMinutesIntoTime later receives as
				// minutes.
				temp = "" + (item.getNormalDuration() / 60);
				if (temp != null && temp.length() > 0) {
					strNormalDuration = temp;
				} else {
					strNormalDuration = "-";
				}
				temp = "" + (item.getIntensiveDuration() / 60);
				if (temp != null && temp.length() > 0) {
					strIntensiveDuraton = temp;
				} else {
					strIntensiveDuraton = "-";
				}
				// Position parity picks the stripe: rows 0, 2, 4 take evenRowBackground and rows
				// 1, 3 take oddRowBackground. Every cell gets the colour so the whole row is
				// striped.
				if (position % 2 != 0) {
					color = oddRowBackground;
				} else {
					color = evenRowBackground;
				}
				holder.tvTime.setBackgroundColor(color);
				holder.tvTime.setText(strTime);
				if (strTime.equals("-")) {
					holder.tvTime.setText(strTime);
				} else {
					holder.tvTime.setText(strTime);
				}

				holder.tvTime.setBackgroundColor(color);
				if (strStepWalk.equals("-"))
					holder.tvNormalSteps.setText(strStepWalk);
				else
					holder.tvNormalSteps.setText(String.format(Utilities.getLocale(Constants.LANGUAGE), "%,.0f", Double.valueOf(strStepWalk)));

				holder.tvNormalSteps.setBackgroundColor(color);
				if (strStepRun.equals("-"))
					holder.tvIntensiveSteps.setText(strStepRun);
				else
					holder.tvIntensiveSteps.setText(String.format(Utilities.getLocale(Constants.LANGUAGE), "%,.0f", Double.valueOf(strStepRun)));
				holder.tvIntensiveSteps.setBackgroundColor(color);

				if (strNormalDuration.equals("-"))
					holder.tvNormalDuration.setText(strNormalDuration);
				else
					holder.tvNormalDuration.setText(Utilities.convertMinutesIntoTime(Integer.parseInt(strNormalDuration), true));
				holder.tvNormalDuration.setBackgroundColor(color);

				if (strIntensiveDuraton.equals("-"))
					holder.tvIntensiveDuration.setText(strIntensiveDuraton);
				else
					holder.tvIntensiveDuration.setText(Utilities.convertMinutesIntoTime(Integer.parseInt(strIntensiveDuraton), true));
				holder.tvIntensiveDuration.setBackgroundColor(color);
			} catch (Exception e) {
				Log.e(TAG, "getView()", e);
				log.error("getView() - ", e);
			}
			return convertView;
		}

	}
}
