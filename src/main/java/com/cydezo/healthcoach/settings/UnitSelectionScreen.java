/*
 * Shows the user's unit (metric format) choices as a checkbox list under one section header, with
 * rows loaded from LookupDetails for the current culture. On creation the row matching the
 * MetricFormat stored in the user's Settings record is checked. Tapping a row makes it the only
 * checked one and remembers its value. When the activity finishes after a tap, that value is
 * written to Settings, the updated Settings row is queued in SynchronizationQueue, and an upload
 * may be requested. Each database step opens and closes the database through DatabaseManager
 * around its own query.
 */
package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.os.Bundle;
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
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnitSelectionScreen extends BaseActivity
{
	private SeparatedListAdapter adapter;
	private List<String> sectionList = new ArrayList<String>();
	/**
	 * Shared by reference with metricListAdapter, so changing an item's selected field and
	 * notifying the adapters redraws the checkboxes; prepereSectionList replaces this list.
	 */
	private List<ListItem> metricItemList = new ArrayList<ListItem>();
	private final Logger log = LoggerFactory.getLogger(UnitSelectionScreen.class);
	private ListAdapter metricListAdapter = null;
	private ListView listView = null;
	private String TAG = "UnitSelectionScreen";
	/**
	 * Value of the last tapped row; finish passes it to updateMetricFormat.
	 */
	private String metricFormat = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_setting_list);
		displayToolbar();
		// Must run before the ListAdapter is built, because it replaces metricItemList; an adapter
		// built earlier would keep the old empty list.
		prepereSectionList();

		metricListAdapter = new ListAdapter(this, R.layout.list_item_new_checkbox, metricItemList);
		adapter = new SeparatedListAdapter(this);
		// With the single section, list position 0 is the header and positions 1..n are the unit
		// rows.
		for (String section : sectionList)
		{
			adapter.addSection(section, metricListAdapter);
		}
		listView = (ListView) findViewById(R.id.systemSettingListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
			{
				// Starts at 1 because position 0 is the header, so position i maps to item i-1;
				// with three units, tapping position 2 checks item 1 and clears items 0 and 2.
				for(int i = 1;i<=metricItemList.size();i++)
				{
					if(position == i)
					{
						metricItemList.get(i-1).selected = true;
					}
					else
					{
					    metricItemList.get(i-1).selected = false;
					}
				}
				metricListAdapter.notifyDataSetChanged();
				adapter.notifyDataSetChanged();
				// Marks that a choice was made, so finish saves it.
				flag = true;
				metricFormat = metricItemList.get(position-1).value;
			}
		});

		// Runs after the adapter is attached, so its notifyDataSetChanged calls redraw the list
		// with the stored format checked.
		try
		{
			setInitialData();
		}
		catch (Exception e)
		{
			Log.e(TAG,"Error in set initial data : " + e.getMessage());
		}
	}


	private void displayToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView infoIV = (ImageView) toolbar.findViewById(R.id.ivInfo);
		infoIV.setVisibility(View.GONE);
		TextView helpTV = (TextView) toolbar.findViewById(R.id.tvSave);
		helpTV.setVisibility(View.GONE);
	}

	private void setInitialData() {
		Cursor c = null;
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		c = database.rawQuery("Select * From Settings where UserId=" + Constants.USER_ID, null);
		if(c != null && (c.getCount() != 0))
		{
			if(c.moveToFirst()){
				List<ListItem> data = metricListAdapter.data;
				for (int i = 0; i < data.size(); i++) {
					String language = data.get(i).value.toString();
					// The first item whose value equals the stored MetricFormat is checked and the
					// loop stops; items already selected by getUnitData are left as they are.
					if (language.equals(c.getString(c.getColumnIndex("MetricFormat")))) {
						metricItemList.get(i).selected = true;
						metricListAdapter.notifyDataSetChanged();
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
		if (c != null) {
			c.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	private void prepereSectionList()
	{
		sectionList = new ArrayList<String>();
		sectionList.add(getResources().getString(R.string.Settings_lbl_UnitSelection));
		metricItemList = getUnitData();
	}

	
	private ArrayList<ListItem> getUnitData() {
		ArrayList<ListItem> unitItem = new ArrayList<ListItem>();
		Cursor c = null;
		String culture = Constants.LANGUAGE;
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		String[] columns = new String[] { "Value", "DisplayText" };


		// Reads the rows with LookupMasterId 6 whose Culture matches Constants.LANGUAGE ignoring
		// case, in Sequence order.
		c = database.query("LookupDetails", columns, "LookupMasterId=6" + " AND UPPER(Culture)" + "=UPPER('" + culture + "')", null, null, null, "Sequence ASC");
		
	    if(c.getCount() > 0){
	    	c.moveToFirst();
			while (!c.isAfterLast()) 
			{
				
				ListItem item  = new ListItem();
				item.text = c.getString(c.getColumnIndex("DisplayText"));
				String str = c.getString(c.getColumnIndex("Value"));
				// An item starts checked only when its Value equals the culture string, ignoring
				// case.
				if(str.equalsIgnoreCase(culture)){
					item.selected = true;
				}
				else{
					item.selected = false;
				}
				item.value = str;
				unitItem.add(item);
				c.moveToNext();
			}
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return unitItem;
	}

	/**
	 * Writes the chosen format into the user's Settings row with local and UTC timestamps and a
	 * rebuilt UpdatedSource, then queues the row for sync when the update changed any rows.
	 */
	public void updateMetricFormat(String metricFormatId) {
		ContentValues values = new ContentValues();
		String updateSettingGlobalTime = null;
		String statement = "Select * from Settings Where UserId="+Constants.USER_ID;

		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = database.rawQuery(statement, null);
		String updatedSource = null;
		Date date = new Date();
		int count = 0;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));

		SimpleDateFormat sdfunspecifiedUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
		sdfunspecifiedUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (cursor != null && (cursor.getCount() != 0))
		{
			if(cursor.moveToFirst()) {
				String localMetricFormatId = cursor.getString(cursor.getColumnIndex("MetricFormat"));
				// A format different from the stored one raises the unit and activity-graph
				// refresh flags; the same format clears them.
				if(!localMetricFormatId.equals(metricFormatId)){
					Constants.isMetricUnit = true;
					Constants.isActivityGraphNeedToUpdate=true;
				}else{
					Constants.isMetricUnit = false;
					Constants.isActivityGraphNeedToUpdate=false;
				}
				String localUpdatedSource = cursor.getString(cursor.getColumnIndex("Source"));
				// A null source is built from scratch with "SET" and a record number from the
				// Settings count; a source containing "undefined" gets that word replaced by
				// "SET"; any other source is kept.
				if (localUpdatedSource == null || localUpdatedSource.contains("undefined")) {
					if (localUpdatedSource == null) {
						log.debug(TAG + " updateMetricFormat Source is null");
						SettingsDataHelper settingsDataHelper = new SettingsDataHelper(UnitSelectionScreen.this);
						updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SET" + Utilities.getRecordNumber(settingsDataHelper.getMaxCountOfSettings());
					} else {
						log.debug(TAG + " updateMetricFormat Source contain undefined word  : " + localUpdatedSource);
						updatedSource = localUpdatedSource.replace("undefined", "SET");
					}
				} else {
					updatedSource = localUpdatedSource;
				}

				//prepend APP_TYPE_AND_VERSION and APP_DEVICE_ID
				if(updatedSource.contains("SET")) {
					int index = updatedSource.indexOf("SET");
					updatedSource = updatedSource.substring(index);
					updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + updatedSource;
				}



				values.clear();
				values.put("MetricFormat", metricFormatId);
				// UpdatedDate uses the device's default time zone, while GlobalTime formats the
				// same instant in UTC; both use the same pattern with no zone suffix.
				values.put("UpdatedDate", sdf.format(date));

				// Add a specified UTC ISO 8601 format string to database
				updateSettingGlobalTime = sdfunspecifiedUtc.format(date);
				values.put("GlobalTime", updateSettingGlobalTime);
				values.put("UpdatedSource", updatedSource);

				count = database.update("Settings", values, "UserId=" + Constants.USER_ID,
						null);
			}
		}

		// Set even when the user has no Settings row and nothing was written.
		Constants.METRIC_FORMAT = metricFormatId;
		if (cursor != null) {
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();

		// History is queued only when the update changed at least one row.
		if (count > 0) {
			manageSettingsHistory();
		}

	}

	/**
	 * Reads the Settings row again after the update, turns it into JSON through CommonDataHelper,
	 * and inserts it into SynchronizationQueue tagged with the table name.
	 */
	private void manageSettingsHistory() {
		SQLiteDatabase database = null;
		ContentValues values = new ContentValues();
		String jsonFormat;
		Cursor profileCursor;
		// queue settings record for synchronization
		database = DatabaseManager.getInstance().openDatabase();
		profileCursor = database.rawQuery("Select * from " + "Settings" + " Where UserId=" + Constants.USER_ID, null);
		jsonFormat = CommonDataHelper.getJSONString(UnitSelectionScreen.this, profileCursor);
		values.put("UserId", Constants.USER_ID);
		values.put("TableName", "Settings");
		values.put("RecordData", jsonFormat);
		database.insert("SynchronizationQueue", null, values);
		profileCursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * Flattens its sections into one list in insertion order, with each section taking one header
	 * row followed by its child rows.
	 */
	private class SeparatedListAdapter extends BaseAdapter
	{
		public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
		public final ArrayAdapter<String> headers;
		public final static int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(Context context)
		{
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		public void addSection(String section, ListAdapter adapter)
		{
			headers.add(section);
			sections.put(section, adapter);
		}

		/**
		 * Returns an empty list for a header, [sectionIndex, childItem] for a child, and null past
		 * the end; with one section of three items, position 2 gives [0, item 1].
		 */
		public List<Object> getItem(int position)
		{
			List<Object> list = new ArrayList<Object>();
			int k = 0;
			for (Object section : sections.keySet())
			{

				ListAdapter adapter = sections.get(section);
				// The extra 1 counts the section's header row.
				int size = adapter.getCount() + 1;
				if (position == 0)
				{
					return list;
				}
				if (position < size)
				{
					list.add(k);
					list.add(adapter.getItem(position - 1));
					return list;
				}

				position -= size;
				k++;
			}
			return null;
		}
		

		public int getCount()
		{
			int total = 0;
			for (ListAdapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount()
		{
			// Type 0 is reserved for headers, and each section's child types are counted after it.
			int total = 1; // header
			for (ListAdapter adapter : sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Starts at 1 so child view types never collide with TYPE_SECTION_HEADER; each later
			// section is offset by the type counts of the sections before it.
			int type = 1;
			for (Object section : sections.keySet())
			{
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return TYPE_SECTION_HEADER;
				if (position < size)
					return type + adapter.getItemViewType(position - 1);

				position -= size;
				type += adapter.getViewTypeCount();
			}
			// Reached only for positions past the last row.
			return -1;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Header rows cannot be clicked, so onItemClick does not receive them.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			int k = 0;
			for (Object section : sections.keySet())
			{

				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				if (position == 0)
				{
					// k is the section index, which is also the header title's index in headers.
					return headers.getView(k, convertView, parent);
				}
				if (position < size)
					return adapter.getView(k, position - 1, convertView, parent);
				position -= size;
				k++;
			}
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
	}

	/**
	 * Holds the same list it passes to ArrayAdapter, so getView reads the live selected flags.
	 */
	private class ListAdapter extends ArrayAdapter<ListItem>
	{
		private List<ListItem> data;
		private LayoutInflater inflater;

		public ListAdapter(Context context, int resourceId, List<ListItem> list)
		{
			super(context, resourceId, list);
			data = list;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}


		/**
		 * Draws the row at position within the section, inflating a new view only when no recycled
		 * view is given, and sets the label and checkbox from the item.
		 */
		public View getView(int listPosition,int position, View convertView, ViewGroup parent)
		{
			ListItem rowItem = data.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_new_checkbox, null);
			}
			TextView languageName = (TextView) convertView.findViewById(R.id.lblLanguageName);

			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chkLanguage);

			languageName.setText(rowItem.text);

			checkBox.setChecked(rowItem.selected);

			return convertView;
		}
	}

	/**
	 * One unit row: text is shown, value is the stored MetricFormat, and selected drives the
	 * checkbox.
	 */
	private class ListItem
	{
		public String text;
		public boolean selected;
		public String value;
	}


	/**
	 * Saves the chosen unit only after a row was tapped, and requests an upload only for non-guest
	 * users with an internet connection.
	 */
	@Override
	public void finish() {
		super.finish();
		Constants.IS_NEW_TASK =true;
		if(flag){
			updateMetricFormat(metricFormat);
			if(!Constants.IS_GUEST && haveInternet()){
				callSyncUploadRequest(Constants.activityContext);
			}
			// Cleared so that another call to finish does not save again.
			flag = false;
		}

	}
	/**
	 * True once a row has been tapped since the last save.
	 */
	private boolean flag = false;
}
