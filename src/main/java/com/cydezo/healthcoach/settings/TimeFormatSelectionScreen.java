/*
 * Shows the time formats for the current language under one header and saves the chosen one when
 * the screen closes. getTimeFormatList reads the options from LookupDetails, setInitialData checks
 * the one stored in the user's Settings row, and a tap moves the check and sets flag. finish then
 * calls updateTimeFormat, which writes the Settings row, sets Constants.TIME_FORMAT and, if a row
 * changed, queues the row in SynchronizationQueue through manageSettingsHistory.
 * SeparatedListAdapter turns flat list positions into header rows and rows of the inner
 * ListAdapter; both adapters share timeFormatItemList, so a changed selected flag shows on the
 * next redraw.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @category Time Format Selection Screen for Adding TimeFormat
 */
public class TimeFormatSelectionScreen extends BaseActivity {
    /**
     * List of section headers shown above the time format options.
     */
    private List<String> sectionList = new ArrayList<String>();
    /**
     * List to store the Time Format list of values.
     */
    private List<ListItem> timeFormatItemList = new ArrayList<ListItem>();
    /**
     * SeparatedListAdapter showing the section header and the time format
     * options.
     */
    private SeparatedListAdapter adapter;
    private final Logger log = LoggerFactory
	    .getLogger(TimeFormatSelectionScreen.class);
    /**
     * ListAdapter used to set the values and value selection.
     */
    private ListAdapter timeFormatListAdapter = null;
    /**
     * ListView showing the time format options.
     */
    private ListView listView = null;
    private String TAG = "TimeFormatSelectionScreen";
    /**
     * Stores the selected time format.
     */
    private String timeFormat = null;
    /**
     * Set true only by a tap on a row; finish saves only when it is true, so closing without
     * tapping writes nothing.
     */
    private boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_system_setting_list);
	displayToolbar();
	// Must run before the adapters are built, because it replaces timeFormatItemList and the
	// ListAdapter keeps the list it is given.
	prepereSectionList();
	timeFormatListAdapter = new ListAdapter(this,R.layout.list_item_new_checkbox,
		timeFormatItemList);
	adapter = new SeparatedListAdapter(TimeFormatSelectionScreen.this);

	// sectionList holds a single header here, so the adapter has one section: the header at
	// position 0 and the options after it.
	Iterator<String> sectionListIterator = sectionList.iterator();
	while (sectionListIterator.hasNext()) {
	    adapter.addSection(sectionListIterator.next(),
		    timeFormatListAdapter);
	}
	listView = (ListView) findViewById(R.id.systemSettingListView);
	listView.setAdapter(adapter);

	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View v, int position,
		    long id) {
		// Option i-1 sits at flat position i because the header takes position 0. With two
		// options, tapping position 2 checks index 1 and clears index 0.
		for (int i = 1; i <= timeFormatItemList.size(); i++) {
		    if (position == i) {
			timeFormatItemList.get(i - 1).selected = true;
		    } else {
			timeFormatItemList.get(i - 1).selected = false;
		    }
		}
		timeFormatListAdapter.notifyDataSetChanged();
		adapter.notifyDataSetChanged();
		flag = true;
		// isEnabled marks the header as disabled, so taps arrive with position at least 1 and
		// position - 1 is a valid index.
		timeFormat = timeFormatItemList.get(position - 1).value;
	    }

	});
	// A failure here is only logged; the list still shows, with the checks set by
	// getTimeFormatList.
	try {
	    setInitialData();
	} catch (Exception e) {
	    Log.e(TAG,
		    "Error in set initial data : " + e.getMessage());
	}
    }

    private void displayToolbar() {
	Toolbar toolBar = findViewById(R.id.toolbar);
	toolBar.setVisibility(View.VISIBLE);
	toolBar.setTitle("");
	ImageView ivInfo = toolBar.findViewById(R.id.ivInfo);		
	ivInfo.setVisibility(View.GONE);
	TextView toolbarTitle = (TextView) toolBar.findViewById(R.id.tvSave);
	toolbarTitle.setVisibility(View.GONE);
	
    }

    /**
     * Method to prepare the TimeFormat page at initial stage.
     * */
    private void setInitialData() {
	SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
	String selectQuery = "Select * From Settings where UserId="
		+ Constants.USER_ID;
	Cursor cursor = db.rawQuery(selectQuery, null);
	if (cursor.getCount() != 0 && cursor.moveToFirst()) {
	    // temp is the same list object as timeFormatItemList, so count indexes the same item in
	    // both.
	    List<ListItem> temp=timeFormatListAdapter.data;
	    for(int count=0;count<temp.size();count++){
		// Only the first item whose value matches the stored TimeFormat is checked. If none match,
		// this method checks nothing.
		if(temp.get(count).value.equals(cursor.getString(cursor
                        .getColumnIndex("TimeFormat")))){  
		    timeFormatItemList.get(count).selected = true;
		    timeFormatListAdapter.notifyDataSetChanged();
		    adapter.notifyDataSetChanged();
		    break;
		}
	    }
	}
	// The cursor is closed before the DatabaseManager close call, which pairs with the
	// openDatabase call above.
	cursor.close();
	DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * @type prepereSectionList This method is used to prepare the section
     *       header list and the timeFormatItemList list.
     */
    private void prepereSectionList() {	
	sectionList = new ArrayList<String>();
	sectionList.add(getResources().getString(R.string.Settings_lbl_TimeFormat));
	timeFormatItemList = getTimeFormatList();
    }

    /**
     * @type getTimeFormatList This method is used to get the list of Time Format
     *       for the current language.
     * 
     * @return timeFormatList List of Time Format
     */
    private ArrayList<ListItem> getTimeFormatList() {
	SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
	ListItem timeFormatItem = null;
	ArrayList<ListItem> timeFormatList = new ArrayList<ListItem>();
	// UPPER on both sides makes the culture match ignore case, so a stored "en-US" matches a
	// language of "EN-US".
	String whereClause = "LookupMasterId=5 AND UPPER(Culture)=UPPER('"
		+ Constants.LANGUAGE + "')";

	String[] columns = { "Value", "DisplayText" };
	Cursor cursor = db.query("LookupDetails", columns, whereClause, null,
		null, null, "Sequence ASC");
	// No matching rows gives an empty list, and the screen then shows only the header.
	if (cursor.getCount() > 0) {
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
		timeFormatItem = new ListItem();
		timeFormatItem.text = cursor.getString(cursor
			.getColumnIndex("DisplayText"));
		String value = cursor.getString(cursor.getColumnIndex("Value"));
		// An item starts checked when its Value equals Constants.LANGUAGE, ignoring case.
		if (value.equalsIgnoreCase(Constants.LANGUAGE)) {
		    timeFormatItem.selected = true;
		} else {
		    timeFormatItem.selected = false;
		}
		timeFormatItem.value = value;
		timeFormatList.add(timeFormatItem);
		cursor.moveToNext();
	    }
	}
	cursor.close();
	DatabaseManager.getInstance().closeDatabase();
	return timeFormatList;
    }

    /**
     * Stamps the Settings row with the new format, the local and UTC times and a source id.
     * Constants.TIME_FORMAT is set even when the user has no Settings row.
     */
    public void updateTimeFormat(String timeFormat) {
	SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
	int rowCount = 0;
	String selectQuery;
	Date currentDate;
	SimpleDateFormat dateFormat;
	SimpleDateFormat sysFormat;
	selectQuery = "Select * from Settings Where UserId=" + Constants.USER_ID;
	Cursor cursor = db.rawQuery(selectQuery, null);
	currentDate = new Date();
	// This formatter is set to UTC, while dateFormat uses the default zone. At UTC+2, the same
	// instant gives 10:00:00.000 for UpdatedDate and 08:00:00.000 for GlobalTime.
	sysFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
		new Locale(Constants.SYS_LOCALE));
	sysFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

	if (cursor.getCount() != 0
		&& cursor.moveToFirst()) {
	    SettingsDataHelper settingsData = null;
	    ContentValues values;
	    String recordGUID = cursor.getString(cursor
		    .getColumnIndex("Source"));
	    // A null Source gets a new id: app type/version, device id, "SET" and a record number from
	    // the settings count. A Source containing "undefined" has that word changed to "SET".
	    if (recordGUID == null || recordGUID.contains("undefined")) {
		if (recordGUID == null) {
		    log.debug(TAG + " updateTimeFormat Source is null");
		    settingsData = new SettingsDataHelper(
			    TimeFormatSelectionScreen.this);
		    recordGUID = Constants.APP_TYPE_AND_VERSION
			    + Constants.APP_DEVICE_ID + "SET"
			    + Utilities.getRecordNumber(settingsData
				    .getMaxCountOfSettings());
		} else {
		    log.debug(TAG + " updateTimeFormat Source contain undefined word  : "
			    + recordGUID);
		    recordGUID = recordGUID.replace("undefined", "SET");
		}
	    }
	    // Keeps the part from "SET" onward and puts the current app and device prefix in front, so
	    // "XSET0001" becomes that prefix plus "SET0001". A Source without "SET" is written
	    // unchanged.
	    if (recordGUID.contains("SET")) {
		recordGUID = Constants.APP_TYPE_AND_VERSION
			+ Constants.APP_DEVICE_ID
			+ recordGUID.substring(recordGUID.indexOf("SET"));
	    }
	    values = new ContentValues();
	    values.put("TimeFormat", timeFormat);
	    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
		    new Locale(Constants.SYS_LOCALE));
	    values.put("UpdatedDate", dateFormat.format(currentDate));
	    values.put("GlobalTime", sysFormat.format(currentDate));
	    values.put("UpdatedSource", recordGUID);
	    // Updates every Settings row of this user; the returned count decides whether a history
	    // record is queued.
	    rowCount = db.update("Settings", values, "UserId="
		    + Constants.USER_ID, null);
	}
	Constants.TIME_FORMAT = timeFormat;
	cursor.close();
	DatabaseManager.getInstance().closeDatabase();
	if (rowCount > 0) {
	    manageSettingsHistory();
	}
    }

    /**
     * Runs after the update, so the JSON built from the re-read Settings rows already holds the
     * new TimeFormat. Each entry is tagged with the user id and table name.
     */
    private void manageSettingsHistory() {
	// adding record to synchronization queue
	SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
	Cursor cursor = db.rawQuery("Select * from Settings Where UserId="
		+ Constants.USER_ID, null);
	String recordData = CommonDataHelper.getJSONString(
		TimeFormatSelectionScreen.this, cursor);
	ContentValues values = new ContentValues();
	values.put("UserId", Constants.USER_ID);
	values.put("TableName", "Settings");
	values.put("RecordData", recordData);
	db.insert("SynchronizationQueue", null, values);
	cursor.close();
	DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Saves the selected time format when the screen closes.
     */
    @Override
    public void finish() {
	// The save runs after super.finish, still on the calling thread, so the database writes happen
	// while the activity closes.
	super.finish();
	Constants.IS_NEW_TASK = true;
	if (flag) {
	    updateTimeFormat(timeFormat);
	    // Upload is tried only for users who are not guests and have a connection; otherwise the
	    // queued record waits in SynchronizationQueue.
	    if (!Constants.IS_GUEST && haveInternet()) {
		callSyncUploadRequest(Constants.activityContext);
	    }
	    Constants.isDateTimeFormatChange = true;
	    // Cleared so a second finish call does not save and queue the same change again.
	    flag = false;
	}
    }

    /**
     * SubClass for {@link BaseAdapter} implementation with a header item
     * before each section.
     */

    private class SeparatedListAdapter extends BaseAdapter {

	/**
	 * LinkedHashMap keeps insertion order, so section i here lines up with header i in headers.
	 */
	public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
	public final ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;

	/**
	 * 
	 * Initializes SeparatedListAdapter
	 * 
	 * @param context
	 *            The context
	 */
	public SeparatedListAdapter(Context context) {
	    headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	/**
	 * Add a section
	 */
	public void addSection(String section, ListAdapter adapter) {
	    headers.add(section);
	    sections.put(section, adapter);
	}

	/**
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@SuppressWarnings("unlikely-arg-type")
	@Override
	public List<Object> getItem(int position) {
	    // Returns an empty list for a header, the section index and the item for an option row,
	    // and null past the end. With one section of three items, position 2 gives [0, second
	    // item].
	    List<Object> resultList = new ArrayList<Object>();
	    int sum = 0;
	    for (Object section : this.sections.keySet()) {
		ListAdapter adapter = sections.get(section);
		int size = adapter.getCount() + 1;
		if (position == 0) {
		    return resultList;
		}
		if (position < size) {
		    resultList.add(sum++);
		    resultList.add(adapter.getItem(position - 1));
		    return resultList;
		}
		position -= size;
		sum++;
	    }
	    return null;
	}

	/**
	 * @see android.widget.ListAdapter#getCount()
	 */
	@Override
	public int getCount() {
	    // total together all sections, plus one for each section header
	    int total = 0;
	    // Each section adds one header row: three options give four rows.
	    for (ListAdapter adapter : sections.values())
		total += adapter.getCount() + 1;
	    return total;
	}

	/**
	 * @see android.widget.ListAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
	    // assume that headers count as one, then total all sections
	    int total = 1;
	    // One type is reserved for headers and each section adds its own types. An ArrayAdapter
	    // reports one type by default, which gives two here.
	    for (ListAdapter adapter : sections.values())
		total += adapter.getViewTypeCount();
	    return total;
	}

	/**
	 * @see android.widget.ListAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
	    // Section types start at 1 so that 0 stays the header type; the first section's items map
	    // to 1 plus the inner adapter's type. Positions past the end give -1.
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
	    // Header rows cannot be clicked or selected.
	    return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	/**
	 * @see android.widget.ListAdapter#getView(int, View, ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    int sectionnum = 0;
	    for (Object section : this.sections.keySet()) {
		ListAdapter adapter = sections.get(section);
		int size = adapter.getCount() + 1;
		if (position == 0) {
		    return headers.getView(sectionnum, convertView, parent);
		}
		if (position < size) {
		    // Calls ListAdapter's four-argument getView with the position inside the section, one
		    // less than the flat position.
		    return adapter.getView(sectionnum, position - 1,
			    convertView, parent);
		}
		// otherwise jump into next section
		position -= size;
		sectionnum++;
	    }
	    return null;
	}

	@Override
	public long getItemId(int position) {
	    // The row id is the flat position, including header rows.
	    return position;
	}

    }

    /**
     * ListAdapter provides value object.
     *
     */
    private class ListAdapter extends ArrayAdapter<ListItem> {

	private LayoutInflater inflater;
	/**
	 * The same list given to the superclass, that is, the activity's timeFormatItemList.
	 */
	private List<ListItem> data;

	public ListAdapter(Context context, int textViewResourceId,
		List<ListItem> objects) {
	    super(context, textViewResourceId, objects);
	    this.data = objects;
	    this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the row view for the item at the given position.
	 */
	public View getView(int section, int position, View convertView,
		ViewGroup parent) {

	    ListItem item = this.data.get(position);

	    // Rows are inflated only when no view is recycled; the text and checkbox are set on every
	    // call, so a reused row shows the current item.
	    if (convertView == null) {
		convertView = inflater.inflate(R.layout.list_item_new_checkbox,
			null);
	    }
	    TextView listItemView = (TextView) convertView
		    .findViewById(R.id.lblLanguageName);
	    CheckBox ck = convertView.findViewById(R.id.chkLanguage);
	    listItemView.setText(item.text);
	    ck.setChecked(item.selected);
	    return convertView;
	}
    }

    /**
     * ListItem.
     *
     */
    private class ListItem {
	/**
	 * value is compared with Settings.TimeFormat and is what gets saved; text is shown in the row;
	 * selected drives the checkbox.
	 */
	public String value;
	public String text;
	public boolean selected;
    }

}
