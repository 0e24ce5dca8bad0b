/*
 * Shows a list with one header row and two entries, and opens a matching follow-up screen when an
 * entry is tapped, forwarding the "From" value it was launched with. onCreate fills the section
 * and item lists, wraps the items in ListAdapter, and registers that adapter under each section
 * title in SeparatedListAdapter, which turns flat list positions into header or item rows. Between
 * onResume and onPause the activity is registered with BleApi, so a scale disconnect event calls
 * ApplicationMgmt.closeSbf72SelectedScaleSettings and finishes this screen on the UI thread.
 */
package com.cydezo.healthcoach.scale;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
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

/**
 * This class shows the user management list .
 */
public class SBF72UserManagementList  extends BaseActivity {
	// Fields
	private BleApi mBleApi = null;
	private List<String> sectionList = new ArrayList<String>();
	private List<ListItem> userManagementListItem = new ArrayList<ListItem>();
	private ListAdapter      userManagementListAdapter = null;
	private SeparatedListAdapter separatedListAdapter = null;
	private ListView userManagementListView = null;
	/**
	 * Stays 0 unless the launching intent supplies it, and is passed unchanged as "From" to both
	 * follow-up screens.
	 */
	private int from =0;


	private String TAG = SBF72UserManagementList.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sbf72_user_management_listview);

		Bundle extra = getIntent().getExtras();
		// Bundle.getInt returns 0 when the extras exist but hold no "From" key.
		if(extra != null)
			from = extra.getInt("From");

		// If getInstance throws, the transfer-mode call is skipped and only a stack trace is
		// printed; the list is still built.
		try {
			mBleApi = BleApi.getInstance(getApplicationContext());
			mBleApi.setScaleDataTransferMode(1);
		} catch (BleNotEnableException e) {
			e.printStackTrace();
		} catch (BleNotSupportedException e) {
			e.printStackTrace();
		}

		// Preparing the list items
		prepereItemList();

		// The adapter keeps the same list instance that prepereItemList just filled, so the items
		// must be prepared before this line.
		userManagementListAdapter = new ListAdapter(this, R.layout.list_item_new, userManagementListItem);

		// Custom List view having header.
		separatedListAdapter = new SeparatedListAdapter(this);
		// Every section title is paired with the same item adapter; with the single header this
		// gives three rows: header, preferences, mapping.
		for(String item : sectionList) {
			separatedListAdapter.addSection(item, userManagementListAdapter);
		}
		userManagementListView = (ListView) findViewById(R.id.list);
		userManagementListView.setAdapter(separatedListAdapter);
		userManagementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For a header row getItem returns an empty list; for an item row it returns the
				// section index and the ListItem, in that order.
				List<Object> currentItemDetails = separatedListAdapter.getItem(position);
				if(currentItemDetails.size() > 0){
					int section = (Integer)currentItemDetails.get(0);
					ListItem listItem = (ListItem)currentItemDetails.get(1);
					Log.d(TAG, "Section: " + Integer.toString(section) + ", Position: " + Integer.toString(position) + ", Text: " + listItem.text);
					// The screen to open is chosen by comparing the displayed text with string
					// resources.
					startSelectedActivity(listItem.text);
				}
			}
		});

		// Display toolbar
		displayToolbar();
		ApplicationMgmt.setSbf72UserManagement(this);
	}

	/**
	 * This method is for toolbar display
	 */
	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView info = (ImageView)toolbar.findViewById(R.id.ivInfo);
		info.setVisibility(View.GONE);
		TextView save = (TextView)toolbar.findViewById(R.id.tvSave);
		save.setVisibility(View.GONE);
	}

	/**
	 * Opens the screen that belongs to the selected list entry.
	 *
	 * @param data text of the selected entry
	 */
	private void startSelectedActivity(String data) {
		// Uses the same string resources that getUserManagementList put into the items, so each
		// entry matches exactly one branch; any other text opens nothing.
		if(getResources().getString(R.string.ScaleUserManagement_UserPrefrenece).equals(data)){
			Intent intent = new Intent(SBF72UserManagementList.this, SBF72UserSettings.class);
			intent.putExtra("mode", SBF72UserSettings.EXISTING);
			intent.putExtra("From", from);
			startActivity(intent);
		} else if(getResources().getString(R.string.ScaleUserManagement_UserMapping).equals(data)){
			moveToAllocationScreen();
		}
	}


	private void moveToAllocationScreen() {
		Intent intent = new Intent(SBF72UserManagementList.this, SBF72UserAllocation.class);
		intent.putExtra("mode", 0);
		intent.putExtra("From", from);
		startActivity(intent);
	}

	private void prepereItemList() {
		sectionList = new ArrayList<String>();
		sectionList.clear();
		sectionList.add(getResources().getString(R.string.ScaleUserManagement_Header));
		getUserManagementList();
	}

	private void getUserManagementList() {
		// Clearing first means a repeated call rebuilds the two entries instead of appending
		// duplicates.
		userManagementListItem.clear();
		ListItem listItem = new ListItem();
		listItem.text = getResources().getString(R.string.ScaleUserManagement_UserPrefrenece);
		userManagementListItem.add(listItem);
		listItem = new ListItem();
		listItem.text = getResources().getString(R.string.ScaleUserManagement_UserMapping);
		userManagementListItem.add(listItem);
	}


	private class ListItem {
		public String text;
	}

	/**
	 * Display the remaining list items after the first list item.
	 */
	private class ListAdapter extends ArrayAdapter<ListItem> {

		private List<ListItem> data;
		private LayoutInflater inflater;

		public ListAdapter(Context context, int textViewResourceId, List<ListItem> data) {
			super(context, textViewResourceId, data);
			this.data = data;
			inflater = (LayoutInflater) getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * This overload takes an extra section argument and is called only by
		 * SeparatedListAdapter; the section value is unused, and a new row view is inflated on
		 * every call instead of reusing convertView.
		 */
		public View getView(int section, int position, View convertView, ViewGroup parent) {

			final ListItem item = data.get(position);
			final ViewHolder holder;

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_new, null);
			holder.txtListItem = (TextView) convertView.findViewById(R.id.txtItemTextNew);
			convertView.setTag(holder);
			holder.txtListItem.setText(item.text);


			return convertView;
		}

	}

	/**
	 * Displays the section headers followed by the items of each section.
	 */
	private class SeparatedListAdapter extends BaseAdapter {

		/**
		 * LinkedHashMap keeps insertion order, so iterating the sections lines up with the order
		 * in which headers received their titles.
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
		 * Walks the sections, subtracting each one's size (items plus header) from position. With
		 * one section of two items: 0 gives an empty list, 1 gives [0, first item], 2 gives [0,
		 * second item], and 3 falls past every section and returns null.
		 */
		public List<Object> getItem(int position) {
			List<Object> itemDetails = new ArrayList<Object>();
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// A header position yields an empty list
				if (position == 0) return itemDetails;
				if (position < size) {
					itemDetails.add(sectionnum);
					itemDetails.add(adapter.getItem(position - 1));
					return itemDetails;
				}

				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public int getCount() {
			// Each section adds its item count plus one header row, for example 2 + 1 = 3 for the
			// single section here.
			int total = 0;
			for (ListAdapter adapter : this.sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {
			// One type for headers plus the types of each section's adapter; an ArrayAdapter
			// reports one type by default, giving 2.
			int total = 1;
			for (ListAdapter adapter : this.sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Item types start at 1 and are shifted by the type counts of earlier sections, so
			// they never collide with header type 0; -1 means the position lies past the last
			// section.
			int type = 1;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0) return TYPE_SECTION_HEADER;
				if (position < size) return type + adapter.getItemViewType(position - 1);

				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows report type 0 and are therefore not clickable, so taps reach the item
			// listener only for real entries.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				// The header view is taken from headers at index sectionnum, which relies on
				// headers and sections having been filled in the same order by addSection.
				if (position == 0) return headers.getView(sectionnum, convertView, parent);
				if (position < size) return adapter.getView(sectionnum, position - 1, convertView, parent);
				// otherwise jump into next section
				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}
	}


	private class ViewHolder {
		public TextView txtListItem;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration is paired with the unregister call in onPause, so disconnect events are
		// delivered only while this screen is in the foreground.
		BleApi.registerForNotifications(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BleApi.unRegisterForNotifications(this);
	}


	@Override
	public void finish() {
		super.finish();
		// The shared flag is set after the superclass finish runs, on every finish path including
		// the disconnect handler.
		Constants.IS_NEW_TASK = true;
	}

	/**
	 * To receive the disconnect event.
	 *
	 * @param event the disconnect event
	 */
	@Subscribe
	public void onDeviceDisconnected(SBF72DeviceDisconnected event) {
		// The event may be delivered off the main thread, so the close and finish calls are posted
		// to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ApplicationMgmt.closeSbf72SelectedScaleSettings();
				finish();
			}
		});
	}
}
