/*
 * Lets the user choose the scale's user detection limit from three options, which map to limit
 * values 2, 3 and 4. onCreate switches the scale to data transfer mode 1, takes the current limit
 * from the stored device configuration, shows a progress dialog and asks the scale for its
 * settings. The GetScaleSetting event fills the shared row list and checks the row that matches
 * the scale's value. Tapping a row moves the check mark and updates currentDetactionLimit. On
 * back, the chosen limit is written to the scale only if it differs from the stored configuration.
 * The rows are shown through SeparatedListAdapter, which puts each section's header in front of
 * that section's rows.
 */
package com.cydezo.healthcoach.scale;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.GetScaleSetting;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF72UserAllocationLimitList extends BaseActivity {
	private static final String TAG = SBF72UserAllocationLimitList.class.getSimpleName();
	private Logger log = LoggerFactory.getLogger(SBF72UserAllocationLimitList.class);
	private BleApi mBleApi = null;

	/**
	 * Section titles; prepereSectionList replaces this with a single detection-limits title, so
	 * the list has exactly one section.
	 */
	private List<String> sectionList = new ArrayList<String>();
	/**
	 * Same list object that ListAdapter wraps, so adding rows here and calling
	 * notifyDataSetChanged updates the view. It stays empty until the scale replies.
	 */
	private List<UserAllocationLimit> userAllocationLimitList = new ArrayList<UserAllocationLimit>();
	private ListAdapter userAllocationLimitAdapter = null;
	private SeparatedListAdapter separatedListAdapter = null;
	private ListView allocationLimitListView = null;
	/**
	 * Starts from the stored configuration and is overwritten by the scale's reply and by each
	 * tap; onBackPressed compares it with the stored value to decide whether to write.
	 */
	private int currentDetactionLimit;
	private DeviceDataHelper deviceDataHelper = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Created on the main thread; it carries the 60-second timeout that hides the progress dialog
	 * when the scale never answers.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sbf72_user_allocation_limit_listview);
		deviceDataHelper =  new DeviceDataHelper(this);

		try {
			mBleApi = BleApi.getInstance(getApplicationContext());
			mBleApi.setScaleDataTransferMode(1);
			currentDetactionLimit = Constants.SBF72DeviceConfiguration.getUserDetectionLimits();
		} catch (BleNotEnableException e) {
			log.error("Ble feature is not enabled.", e);
			e.printStackTrace();
		} catch (BleNotSupportedException e) {
			log.error("Ble feature is not supported.", e);
			e.printStackTrace();
		}

		// This also sends the settings request and shows the progress dialog before the adapters
		// exist; the rows are only added when GetScaleSetting arrives.
		prepereSectionList();
		userAllocationLimitAdapter = new ListAdapter(SBF72UserAllocationLimitList.this, R.layout.list_item_new_checkbox,userAllocationLimitList);
		separatedListAdapter = new SeparatedListAdapter(SBF72UserAllocationLimitList.this);
		// With one section the flattened list has the header at position 0 and rows at positions 1
		// to n.
		for (String header : sectionList) {
			separatedListAdapter.addSection(header, userAllocationLimitAdapter);
		}
		allocationLimitListView = (ListView) findViewById(R.id.list);
		allocationLimitListView.setAdapter(separatedListAdapter);
		allocationLimitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position i maps to row i-1 because position 0 is the header, which isEnabled
				// keeps from being clicked. For example, tapping position 2 checks the second row,
				// sets the limit to 3 and unchecks the other two rows.
				for (int i = 1; i <= userAllocationLimitList.size(); i++) {
					if (position == i) {
						userAllocationLimitList.get(i - 1).setChecked(true);
						currentDetactionLimit = userAllocationLimitList.get(i - 1).getLimit();
					} else {
						userAllocationLimitList.get(i - 1).setChecked(false);
					}

				}
				userAllocationLimitAdapter.notifyDataSetChanged();
				separatedListAdapter.notifyDataSetChanged();
				Log.i(TAG, userAllocationLimitList.get(position - 1).getAllocationLimit());
			}
		});
		displayToolbar();
	}

	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView backButton = (ImageView) toolbar.findViewById(R.id.ivInfo);
		backButton.setVisibility(View.GONE);
		TextView saveButton = (TextView) toolbar.findViewById(R.id.tvSave);
		saveButton.setVisibility(View.GONE);
	}
	/**
	 * The timeout is cancelled and the progress dialog closed before the rows are built on the UI
	 * thread.
	 */
	@Subscribe
	public void onGetScaleSetting(final GetScaleSetting event){
		if( null != event){
			mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentDetactionLimit = event.getDetectionLimit();

					// For a reported limit of 2, 3 or 4, the matching row is checked. For example,
					// a limit of 4 checks only the third row and keeps currentDetactionLimit at 4.
					if(currentDetactionLimit == 2||currentDetactionLimit == 3||currentDetactionLimit == 4) {
                        UserAllocationLimit userAllocationLimit1 = new UserAllocationLimit();
                        userAllocationLimit1.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit1));
                        if (currentDetactionLimit == 2)
                            userAllocationLimit1.setChecked(true);
                        else
                            userAllocationLimit1.setChecked(false);
                        userAllocationLimit1.setLimit(2);
                        userAllocationLimitList.add(userAllocationLimit1);

                        UserAllocationLimit userAllocationLimit2 = new UserAllocationLimit();
                        userAllocationLimit2.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit2));
                        if (currentDetactionLimit == 3)
                            userAllocationLimit2.setChecked(true);
                        else
                            userAllocationLimit2.setChecked(false);
                        userAllocationLimit2.setLimit(3);
                        userAllocationLimitList.add(userAllocationLimit2);


                        UserAllocationLimit userAllocationLimit3 = new UserAllocationLimit();
                        userAllocationLimit3.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit3));
                        if (currentDetactionLimit == 4)
                            userAllocationLimit3.setChecked(true);
                        else
                            userAllocationLimit3.setChecked(false);
                        userAllocationLimit3.setLimit(4);
						userAllocationLimitList.add(userAllocationLimit3);
						userAllocationLimitAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
					}else{
						currentDetactionLimit = 3;
						UserAllocationLimit userAllocationLimit1 = new UserAllocationLimit();
						userAllocationLimit1.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit1));
						userAllocationLimit1.setChecked(false);
						userAllocationLimit1.setLimit(2);
						userAllocationLimitList.add(userAllocationLimit1);

						UserAllocationLimit userAllocationLimit2 = new UserAllocationLimit();
						userAllocationLimit2.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit2));
						userAllocationLimit2.setChecked(true);
						userAllocationLimit2.setLimit(3);
						userAllocationLimitList.add(userAllocationLimit2);


						UserAllocationLimit userAllocationLimit3 = new UserAllocationLimit();
						userAllocationLimit3.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit3));
						userAllocationLimit3.setChecked(false);
						userAllocationLimit3.setLimit(4);
						userAllocationLimitList.add(userAllocationLimit3);
						userAllocationLimitAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	private void prepereSectionList() {
		sectionList = new ArrayList<String>();
		sectionList.add(getResources().getString(R.string.Settings_BF800_lblUserDetectionLimits));
		getUserAllocationLimitData();
	}

	/**
	 * A single non-cancelable progress dialog is created once and reused. It is shown and the
	 * 60-second timeout is armed even when BleApi is null; in that case no request is sent and
	 * only the timeout closes the dialog.
	 */
	public void getUserAllocationLimitData() {

		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("");
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.login_dialog_desc));
		}
		progressDialog.show();
		mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60000);
		if(mBleApi != null) {
			mBleApi.readScaleSetting("SBF72");
		}
	}

	/**
	 * Wraps the activity's row list. Its four-argument getView is called by SeparatedListAdapter,
	 * and it reuses convertView when one is passed in.
	 */
	private class ListAdapter extends ArrayAdapter<UserAllocationLimit> {
		private List<UserAllocationLimit> data;
		private LayoutInflater inflater;
		public ListAdapter(Context context, int textViewResourceId,List<UserAllocationLimit> data) {
			super(context, textViewResourceId, data);
			this.data = data;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int section, int position, View convertView,ViewGroup parent) {
			UserAllocationLimit object = data.get(position);
			if (convertView == null)
				convertView = inflater.inflate(R.layout.list_item_new_checkbox, null);

			TextView lblTitle = (TextView) convertView.findViewById(R.id.lblLanguageName);
			CheckBox chkTitle = (CheckBox) convertView.findViewById(R.id.chkLanguage);
			lblTitle.setText(object.getAllocationLimit());
			chkTitle.setChecked(object.isChecked());

			return convertView;
		}

	}
	/**
	 * Flattens the sections into one list in which each section takes getCount()+1 positions: its
	 * header first, then its rows. getItem, getItemViewType and getView all walk the sections the
	 * same way, subtracting each section's size from the position.
	 */
	private class SeparatedListAdapter extends BaseAdapter {
		/**
		 * Insertion order keeps sections aligned with the order of headers; adding a title twice
		 * replaces its adapter in the map but adds a second entry to headers.
		 */
		public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
		public final ArrayAdapter<String> headers;
		public final static int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		public void addSection(String section, ListAdapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/**
		 * Returns an empty list for a header position and [sectionIndex, row] for a row. Past the
		 * end it returns null. With three rows, position 2 gives [0, second row].
		 */
		public List<Object> getItem(int position) {
			List<Object> itemList = new ArrayList<Object>();
			int section = 0;
			for (Object sectionObject : sections.keySet()) {
				ListAdapter adapter = sections.get(sectionObject);
				int size = adapter.getCount() + 1;
				if (position == 0)
					return itemList;
				if (position < size) {
					itemList.add(section);
					itemList.add(adapter.getItem(position - 1));
					return itemList;
				}

				position = position - size;
				section++;
			}
			return null;
		}

		/**
		 * Counts rows plus one header per section; the three detection-limit rows give 4.
		 */
		public int getCount() {
			int total = 0;
			for (ListAdapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {
			int total = 1;
			for (ListAdapter adapter : sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			int type = 1;
			for (Object sectionObject : sections.keySet()) {
				ListAdapter adapter = sections.get(sectionObject);
				int size = adapter.getCount() + 1;
				if (position == 0)
					return TYPE_SECTION_HEADER;
				if (position < size)
					return type + adapter.getItemViewType(position - 1);

				position = position - size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		public boolean isEnabled(int position) {
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for (Object sectionObject : sections.keySet()) {
				ListAdapter adapter = sections.get(sectionObject);
				int size = adapter.getCount() + 1;
				if (position == 0)
					return headers.getView(sectionnum, convertView, parent);
				if (position < size)
					return adapter.getView(sectionnum, position - 1,convertView, parent);

				// otherwise jump into next section
				position = position - size;
				sectionnum++;
			}
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

	}
	/**
	 * One selectable row: the label shown, whether its checkbox is ticked, and the numeric limit
	 * sent to the scale.
	 */
	private class UserAllocationLimit {
		private String allocationLimit;
		private boolean isChecked;
		private int limit;

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}

		public String getAllocationLimit() {
			return allocationLimit;
		}

		public void setAllocationLimit(String allocationLimit) {
			this.allocationLimit = allocationLimit;
		}

		public boolean isChecked() {
			return isChecked;
		}

		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(mBleApi != null)
			if(Constants.SBF72DeviceConfiguration != null && currentDetactionLimit != Constants.SBF72DeviceConfiguration.getUserDetectionLimits()){
				mBleApi.writeScaleData(currentDetactionLimit,Constants.SBF72DeviceConfiguration.getDeviceUnit(),false, "SBF72");
			}
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		Constants.IS_NEW_TASK = true;
	}
	@Subscribe
	public void onDeviceDisconnected(SBF72DeviceDisconnected event){
		runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				ApplicationMgmt.closeSbf72UserManagement();
				ApplicationMgmt.closeSbf72SelectedScaleSettings();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Subscribes to bus events while visible; onPause unsubscribes, so scale replies that
		// arrive while paused are not delivered here.
		BleApi.registerForNotifications(this);
		if(deviceDataHelper == null) {
			deviceDataHelper = new DeviceDataHelper(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		BleApi.unRegisterForNotifications(this);
		// Removes the pending timeout and closes the dialog so neither outlives the visible
		// screen.
		mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	/**
	 * Runs 60 seconds after a settings request and closes the progress dialog if the scale has not
	 * answered; the list then stays empty.
	 */
	private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {
		@Override
		public void run() {
			if(null != progressDialog){
				if (null != progressDialog && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	};
}
