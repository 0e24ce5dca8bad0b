/*
 * Lets the user pick a date format from the LookupDetails rows for the current language and saves
 * the choice when the screen closes. onCreate loads the options, wraps them in ListAdapter, places
 * that adapter under one header in SeparatedListAdapter, and marks the format stored in the user's
 * Settings row. A click only records the choice and sets flag; finish then writes DateFormat to
 * Settings, updates Constants.DATE_FORMAT, queues a JSON copy of the row in SynchronizationQueue
 * when a row changed, and may start an upload. Each database step opens and closes the shared
 * DatabaseManager database on its own.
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

public class DateFormatSelectionScreen extends BaseActivity {

	private List<String> sectionList = new java.util.ArrayList<>();
	private List<ListItem> dateFormatItemList = new java.util.ArrayList<>();
	private ListAdapter dateFormatListAdapter = null;
	private SeparatedListAdapter separatedListAdapter;
	private final Logger log = LoggerFactory
			.getLogger(DateFormatSelectionScreen.class);
	private ListView listView = null;
	private String TAG = "DateFormatSelectionScreen";
	private String dateFormat = null;
	/**
	 * Set by a row click and cleared in finish after saving, so leaving the screen without a click
	 * writes nothing.
	 */
	private boolean flag = false;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_system_setting_list);
		
		displayToolbar();

		// Must run before the adapter is built, because ListAdapter keeps this exact list and both
		// the click handler and setInitialData change selection through it.
		prepereItemList();
		dateFormatListAdapter = new ListAdapter(this,
				R.layout.list_item_new_checkbox, dateFormatItemList);
		separatedListAdapter = new SeparatedListAdapter(this);
		for (String section : sectionList) {
			separatedListAdapter.addSection(section, dateFormatListAdapter);
		}
		listView = (ListView) findViewById(R.id.systemSettingListView);
		listView.setAdapter(separatedListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// Position 0 is the section header, so row position p maps to list index p - 1;
				// with three formats, a click at position 2 selects index 1 and clears the other
				// two.
				for (int i = 1; i <= dateFormatItemList.size(); i++) {
					if (position == i) {
						dateFormatItemList.get(i - 1).selected = true;
					} else {
						dateFormatItemList.get(i - 1).selected = false;
					}
				}
				dateFormatListAdapter.notifyDataSetChanged();
				separatedListAdapter.notifyDataSetChanged();
				// Only the in-memory choice changes here; the database is written later in finish.
				flag = true;
				dateFormat = dateFormatItemList.get(position -1).value;
			}
		});
		try {
			// Runs after the adapter exists because it reads the items through
			// dateFormatListAdapter.data; a failure is only logged, and the list stays usable.
			setInitialData();
		} catch (Exception e) {
			Log.e(TAG, "Error in set initial data : " + e.getMessage());
		}
	}
	
	private void displayToolbar() {
		Toolbar toolbarInfo = (Toolbar) findViewById(R.id.toolbar);
		toolbarInfo.setVisibility(View.VISIBLE);
		toolbarInfo.setTitle("");
		ImageView infoIv = (ImageView) toolbarInfo.findViewById(R.id.ivInfo);
		infoIv.setVisibility(View.GONE);
		TextView save = (TextView) toolbarInfo.findViewById(R.id.tvSave);
		save.setVisibility(View.GONE);
	}

	/**
	 * Marks the first item whose value equals the DateFormat column of the user's first Settings
	 * row; any selection already set by getDateFormatList is left as it is.
	 */
	private void setInitialData() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(
				"Select * From Settings where UserId=" + Constants.USER_ID,
				null);

		if (cursor != null) {
			if (cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					List<ListItem> dateFormatItemList = dateFormatListAdapter.data;
					for (int i = 0; i < dateFormatItemList.size(); i++) {
						if (dateFormatItemList
								.get(i)
								.value
								.equals(cursor.getString(cursor
										.getColumnIndex("DateFormat")))) {
							dateFormatItemList.get(i).selected = true;
							dateFormatListAdapter.notifyDataSetChanged();
							separatedListAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	private void prepereItemList() {
		sectionList = new ArrayList<String>();
		sectionList.add(getResources().getString(R.string.Settings_lbl_DateFormat));
		dateFormatItemList = getDateFormatList();
	}

	/**
	 * Reads the options for LookupMasterId 4 in the current language, compared case-insensitively,
	 * in Sequence order; an item starts selected only when its Value equals the language string,
	 * ignoring case. No rows gives an empty list and a section with only its header.
	 */
	private ArrayList<ListItem> getDateFormatList() {
		ArrayList<ListItem> dateFormatArrayList = new ArrayList<ListItem>();

		String culture = Constants.LANGUAGE;

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] columns = new String[] { "Value", "DisplayText" };
		String whereClause = "LookupMasterId=4 AND UPPER(Culture)=UPPER(?)";
		String groupBy = null;
		String having = null;
		String orderBy = "Sequence ASC";

		Cursor cursor = db.query("LookupDetails", columns, whereClause,
				new String[] { culture }, groupBy, having, orderBy);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {

				ListItem item = new ListItem();
				item.text = cursor.getString(cursor
						.getColumnIndex("DisplayText"));
				String value = cursor.getString(cursor.getColumnIndex("Value"));
				if (value.equalsIgnoreCase(culture)) {
					item.selected = true;
				} else {
					item.selected = false;
				}
				item.value = value;
				dateFormatArrayList.add(item);
				cursor.moveToNext();
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return dateFormatArrayList;
	}

	/**
	 * Updates DateFormat, the timestamps and UpdatedSource of the user's Settings row; when no row
	 * exists cv stays null and nothing is written, yet Constants.DATE_FORMAT still takes the new
	 * value.
	 */
	private void updateDateFormat(String dateFormat) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues cv = null;
		Cursor cursor = db.rawQuery(
				"Select * from Settings Where UserId=" + Constants.USER_ID,
				null);
		int x = 0;
		Date mDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (cursor != null) {
			if (cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					cv = new ContentValues();
					String UpdatedSource = cursor.getString(cursor
							.getColumnIndex("Source"));
					// A missing source is rebuilt from app type/version, device id, SET and a
					// record number derived from the settings count; a source containing undefined
					// gets SET in its place.
					if (UpdatedSource == null
							|| UpdatedSource.contains("undefined")) {
						if (UpdatedSource == null) {
							log.debug(TAG
									+ " updateDateFormat Source is null");
							SettingsDataHelper settingDataHelper = new SettingsDataHelper(
									DateFormatSelectionScreen.this);
							UpdatedSource = Constants.APP_TYPE_AND_VERSION
									+ Constants.APP_DEVICE_ID
									+ "SET"
									+ Utilities
											.getRecordNumber(settingDataHelper
													.getMaxCountOfSettings());
						} else {
							log.debug(TAG
									+ " updateDateFormat Source contain undefined word  : "
									+ UpdatedSource);
							UpdatedSource = UpdatedSource.replace("undefined",
									"SET");
						}
					}

					// Everything before the first SET is replaced with the current app
					// type/version and device id, so a source ending in SET12 keeps SET12 behind
					// the new prefix; a source without SET is kept unchanged.
					if (UpdatedSource.contains("SET")) {
						int index = UpdatedSource.indexOf("SET");
						UpdatedSource = Constants.APP_TYPE_AND_VERSION
								+ Constants.APP_DEVICE_ID
								+ UpdatedSource.substring(index);
					}
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(
									Constants.SYS_LOCALE));

					cv.put("DateFormat", dateFormat);
					// UpdatedDate is formatted in the default time zone and GlobalTime in UTC,
					// both from the same instant.
					cv.put("UpdatedDate", simpleDateFormat.format(mDate));
					cv.put("GlobalTime", sdf.format(mDate));
					cv.put("UpdatedSource", UpdatedSource);
				} else {
					cv = null;
				}
			} else {
				cv = null;
			}
		}

		if (cv != null) {
			x = db.update("Settings", cv, "UserId=" + Constants.USER_ID, null);		
		}
		Constants.DATE_FORMAT = dateFormat;

		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		// History is queued only when the update changed at least one row.
		if (x > 0) {	
			manageSettingsHistory();
		}
	}
	
	/**
	 * Adds the user's current Settings row, turned into JSON by CommonDataHelper, as a new
	 * SynchronizationQueue entry for table Settings.
	 */
	private void manageSettingsHistory() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cur = db.rawQuery("Select * from Settings Where UserId="
				+ Constants.USER_ID, null);
		String historyRecordData = CommonDataHelper.getJSONString(this,
				cur);

		ContentValues conValues = new ContentValues();
		conValues.put("UserId", Constants.USER_ID);
		conValues.put("TableName", "Settings");
		conValues.put("RecordData", historyRecordData);

		db.insert("SynchronizationQueue", null, conValues);
		cur.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	@Override
	public void finish() {
		// The save runs after super.finish and only when a row was clicked; the upload request is
		// made only for non-guest users with internet.
		super.finish();
		Constants.IS_NEW_TASK = true;
		if (flag) {
			updateDateFormat(dateFormat);
			if(!Constants.IS_GUEST){
				if(haveInternet()){
		       		callSyncUploadRequest(Constants.activityContext);
				} 
			}
			Constants.isDateTimeFormatChange = true;
			flag = false;
		}

	}

	/**
	 * Flattens sections into one list in which each section takes one header row followed by its
	 * adapter's rows; one section of three formats gives a count of 4, with the header at position
	 * 0 and the items at 1 to 3.
	 */
	private class SeparatedListAdapter extends BaseAdapter {

		public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
		public final ArrayAdapter<String> headers;
		public final static int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context,
					R.layout.list_header);
		}

		public void addSection(String section, ListAdapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/**
		 * Returns an empty list for a header, a pair of section index and item for a row, and null
		 * past the end; the position == 0 test inside the loop catches each later header once
		 * earlier section sizes are subtracted.
		 */
		public List<Object> getItem(int position) {
			List<Object> list = new ArrayList<Object>();

			int sectionPosition = 0;
			int count = 0;

			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0) {
					return list;
				}

				if (position < size) {
					list.add(sectionPosition);
					count = position - 1;
					list.add(adapter.getItem(count));
					return list;
				}
				position -= size;

				sectionPosition++;
			}
			return null;
		}

		public int getCount() {
			int total = 0;
			for (ListAdapter adapter : sections.values()) {
				total += adapter.getCount() + 1;
			}
			return total;
		}

		@Override
		public int getViewTypeCount() {
			int total = 1;
			for (ListAdapter adapter : sections.values()) {
				total += adapter.getViewTypeCount();
			}
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Row types start at 1 and are offset by the types of earlier sections so they never
			// equal the header type; -1 means the position is past the end.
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

		@Override
		public boolean isEnabled(int position) {
			// Headers are not enabled, so onItemClick receives only format rows.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionPosition = 0;
			int count = 0;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0) {
					return headers.getView(sectionPosition, convertView, parent);
				}
				if (position < size) {
					count = position - 1;
					// Calls ListAdapter's four-argument getView with the row's index inside its
					// section.
					return adapter.getView(sectionPosition, count, convertView,
							parent);
				}
				position -= size;
				sectionPosition++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	private class ListItem {
		public String text;
		public boolean selected;
		public String value;
	}

	private class ListAdapter extends ArrayAdapter<ListItem> {

		private List<ListItem> data;
		private LayoutInflater inflater;

		public ListAdapter(Context context, int itemLayout, List<ListItem> data) {
			super(context, itemLayout, data);
			this.data = data;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Binds the item's text and selected state to the label and checkbox, inflating the row
		 * layout only when no view is given for reuse.
		 */
		public View getView(int sectionPosition, int position,
				View contentView, ViewGroup parent) {
			final ListItem item = data.get(position);
			if (contentView == null) {
				contentView = inflater.inflate(
						R.layout.list_item_new_checkbox, null);
			}
			TextView lblLanguageName = (TextView) contentView
					.findViewById(R.id.lblLanguageName);
			CheckBox chkLanguage = (CheckBox) contentView
					.findViewById(R.id.chkLanguage);
			lblLanguageName.setText(item.text);
			chkLanguage.setChecked(item.selected);
			return contentView;
		}
	}
}
