/*
 * An Android settings screen that lets the user pick Sunday or Monday as the first day of the
 * week, shown as one header row above two checkbox rows. The screen first reads the Settings row
 * for Constants.USER_ID to check the stored day. Each tap selects one row, records its text and
 * raises flag. It then starts a background task that sets Constants.FIRST_DAY_OF_WEEK and rebuilds
 * the weekly averages of five data helpers. When the activity finishes after a tap, the Settings
 * row is updated, a JSON copy of it is queued in SynchronizationQueue, and an upload may be
 * started.
 */
package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.os.AsyncTask;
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
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GlucoseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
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

/**
 * This class is used for selecting first day of week.
 */
public class FirstDayofWeekSelectionScreen extends BaseActivity {

    /**
     * Wraps the day adapter under a single header, so the ListView sees the header at position 0
     * and the days from position 1.
     */
    private SeparatedListAdapter separatedListAdapter;
    private List<String> sectionList = new ArrayList<>();
    /**
     * The same list object is handed to firstDayofWeekListAdapter, so a change to an item's
     * selected field here is what the adapter draws.
     */
    private List<ListItem> firstDayofWeekItemList = new ArrayList<>();
    private final Logger log = LoggerFactory.getLogger(FirstDayofWeekSelectionScreen.class);
    private ListAdapter firstDayofWeekListAdapter = null;
    private ListView listView = null;
    /**
     * Prefix for Log and slf4j messages from this screen.
     */
    private String TAG = "FirstDayofWeekSelectionScreen";
    /**
     * Text of the last tapped row; recalculateWeeklyAverages compares it with the Sunday string to
     * choose 0 or 1.
     */
    private String firstDayWeek = null;
    private GewichtDataHelper gewichtDataHelper = null;
    private BlutDruckDataHelper blutDruckDataHelper = null;
    private GlucoseDataHelper glucoseDataHelper = null;
    private ActivitySensorDataHelper activitySensorDataHelper = null;
    private SleepDataHelper sleepDataHelper = null;
    /**
     * Set on any row tap and cleared in finish, so the Settings update and the upload run at most
     * once per selection.
     */
    private boolean flag=false;

    @Override
    protected void onCreate(Bundle FirstDayofWeekSelectionScreenState) {
        super.onCreate(FirstDayofWeekSelectionScreenState);
        setContentView(R.layout.activity_system_setting_list);
        displayToolbar();
        //Sets the list items
        prepereSectionList();
        // Must come after prepereSectionList, which replaces firstDayofWeekItemList; built
        // earlier, the adapter would keep the empty list from the field initializer.
        firstDayofWeekListAdapter = new ListAdapter(FirstDayofWeekSelectionScreen.this, R.layout.list_item_new_checkbox, firstDayofWeekItemList);
        separatedListAdapter = new SeparatedListAdapter(FirstDayofWeekSelectionScreen.this);

        // sectionList holds one title, so the combined list has three rows: the header plus Sunday
        // and Monday.
        for (String section : sectionList) {
            separatedListAdapter.addSection(section, firstDayofWeekListAdapter);

        }
        //Creates data helper instances
        gewichtDataHelper = new GewichtDataHelper(FirstDayofWeekSelectionScreen.this);
        blutDruckDataHelper = new BlutDruckDataHelper(FirstDayofWeekSelectionScreen.this);
        glucoseDataHelper = new GlucoseDataHelper(FirstDayofWeekSelectionScreen.this);
        activitySensorDataHelper = new ActivitySensorDataHelper(FirstDayofWeekSelectionScreen.this);
        sleepDataHelper = new SleepDataHelper(FirstDayofWeekSelectionScreen.this);

        listView = findViewById(R.id.systemSettingListView);
        listView.setAdapter(separatedListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Position 0 is the section header, so list items start at 1
                for (int i = 1; i <= firstDayofWeekItemList.size(); i++) {
                    if (position == i) {
                        firstDayofWeekItemList.get(i-1).selected = true;
                    } else {
                        firstDayofWeekItemList.get(i-1).selected = false;
                    }
                }
                firstDayofWeekListAdapter.notifyDataSetChanged();
                // The ListView observes separatedListAdapter, so this call is the one that redraws
                // the checkboxes.
                separatedListAdapter.notifyDataSetChanged();
                flag=true;
                // The header at position 0 is disabled through isEnabled, so position is at least
                // 1 here; position 1 gives Sunday and position 2 gives Monday.
                firstDayWeek = firstDayofWeekItemList.get(position-1).text;
                // The serial executor runs repeated taps one after another, so two average
                // rebuilds never overlap.
                new DatabaseTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        });

        // Any exception while reading the stored setting is only logged, and the screen then opens
        // with no row checked.
        try {
            setInitialData();
        } catch (Exception e) {
            Log.e(TAG, "Error in set initial data : " + e.getMessage());
        }

    }

    /**
     * This method is used for showing the toolbar without the info and save items.
     */
    private void displayToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivinfo = toolbar.findViewById(R.id.ivInfo);
        ivinfo.setVisibility(View.GONE);
        TextView tvSave = toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    /**
     * This method is used for setting the initial content on screen.
     */
    private void setInitialData() {
        // Look up the stored first day of week and check the matching list item.
        SQLiteDatabase db_setting = DatabaseManager.getInstance().openDatabase();
        // Assumes a Settings row exists for the user; the stored FirstDayOfWeek is read from the
        // first row.
        Cursor cSetting = db_setting.rawQuery("Select * From Settings where UserId=" + Constants.USER_ID, null);
        cSetting.moveToFirst();
        int firstDayOfWeek = cSetting.getInt(cSetting.getColumnIndex("FirstDayOfWeek"));
        // A stored 0 maps to the Sunday string and any other value maps to Monday, matching the
        // 0/1 values written by recalculateWeeklyAverages.
        String strDay = firstDayOfWeek == 0 ? getResources().getString(R.string.sunday) : getResources().getString(R.string.monday);
        if (cSetting.getCount() != 0) {
            if (cSetting.moveToFirst()) {
                List<ListItem> lstItems = firstDayofWeekListAdapter.data;
                for (int i = 0; i < lstItems.size(); i++) {
                    ListItem item = lstItems.get(i);
                    // Matches by localized display text, since the items carry no numeric day
                    // value.
                    if (item.text.equals(strDay)) {
                        firstDayofWeekItemList.get(i).selected = true;
                        firstDayofWeekListAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
        // The cursor is closed before closeDatabase so that each openDatabase call is paired with
        // a close.
        cSetting.close();
        DatabaseManager.getInstance().closeDatabase();
    }
    /**
     * This method is used for initializing the list view section.
     */
    private void prepereSectionList() {
        sectionList = new ArrayList<>();
        sectionList.add(getResources().getString(R.string.Settings_lbl_FirstDayOfWeek));
        // Builds the two rows in display order, Sunday first, so that list index 0 is Sunday and
        // index 1 is Monday.
        firstDayofWeekItemList = getFirstDayofWeekList();
    }

    //Returns listed days
    private ArrayList<ListItem> getFirstDayofWeekList() {
        ArrayList<ListItem> listItem = new ArrayList<>();
        ListItem listItem1 = new ListItem();
        listItem1.text = getResources().getString(R.string.sunday);
        listItem.add(listItem1);
        ListItem listItem3 = new ListItem();
        listItem3.text = getResources().getString(R.string.monday);
        listItem.add(listItem3);
        return listItem;
    }


    /**
     * This method is used for updating value of first day of week in application.
     * @param text first day of week
     */
    private void updateFirstDayofWeek(String text) {
        String GUID = null;
        String UpdatedSource = null;
        // get database instance
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Query for selecting data from settings table
        final String SQL_SET_FIRST_DAY = "Select * from Settings Where UserId=" + Constants.USER_ID;
        // Reads the user's Settings row to take its Source value before updating it.
        Cursor cSetting = db.rawQuery(SQL_SET_FIRST_DAY, null);


        int RowsUpdated = 0;
        java.util.Date utilDate = new Date();
        // This formatter is set to UTC for GlobalTime; UpdatedDate uses a second formatter with
        // the same pattern in the device's default time zone.
        SimpleDateFormat sdfDate2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                new Locale(Constants.SYS_LOCALE));
        sdfDate2.setTimeZone(TimeZone.getTimeZone("UTC"));
        //Update query which contains condition to update first day in table
        final String WHERE_SETTINGS = "UserId=" + Constants.USER_ID;
        // Check for the result
        if (cSetting != null && cSetting.getCount() != 0) {
            // Move cursor to first row
            if (cSetting.moveToFirst()) {

                // Get the values from cursor
                GUID = cSetting.getString(cSetting.getColumnIndex("Source"));
                // A missing Source gets a new identifier, and one containing "undefined" has that
                // word replaced by "SET". Either way the result contains "SET" for the step below.
                if (GUID == null || GUID.contains("undefined")) {
                    if (GUID == null) {
                        log.debug(TAG + " updateFirstDayofWeek Source is null");
                        SettingsDataHelper sh = new SettingsDataHelper(FirstDayofWeekSelectionScreen.this);
                        // The new identifier is the app type/version, the device id, "SET" and a
                        // record number derived from the Settings count.
                        GUID = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SET" + Utilities.getRecordNumber(sh.getMaxCountOfSettings());
                    }else {
                        log.debug(TAG + " updateFirstDayofWeek Source contain undefined word  : " + GUID);
                        GUID = GUID.replace("undefined", "SET");
                    }
                }
                UpdatedSource = GUID;
                // UpdatedSource keeps everything from the first "SET" onward and puts this
                // device's prefix in front. For example, a Source "AB" + "SET7" becomes
                // APP_TYPE_AND_VERSION + APP_DEVICE_ID + "SET7".
                if (GUID != null && GUID.contains("SET")) {
                    // Create new GUID for history table
                    UpdatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + GUID.substring(GUID.indexOf("SET"));

                }
                //Update Settings table

                ContentValues cvSettings = new ContentValues();
                // The stored value comes from Constants.FIRST_DAY_OF_WEEK, which
                // recalculateWeeklyAverages sets from the tapped row.
                cvSettings.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);
                cvSettings.put("UpdatedDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                        new Locale(Constants.SYS_LOCALE)).format(utilDate));
                cvSettings.put("GlobalTime", sdfDate2.format(utilDate));
                cvSettings.put("UpdatedSource", UpdatedSource);

                // Updates every Settings row of the user; RowsUpdated decides whether a history
                // entry is queued.
                RowsUpdated = db.update("Settings", cvSettings, WHERE_SETTINGS, null);
            }
        }
        // The database is closed here, before manageSettingsHistory opens it again for its own
        // query.
        if(cSetting!=null) {
            cSetting.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // A history entry is queued only when at least one row was changed; when no Settings row
        // exists, nothing is queued.
        if (RowsUpdated > 0) {
            // Updated successfully and call history method
            manageSettingsHistory();
        }
    }

    /**
     * This method is used for inserting history for update.
     */
    private void manageSettingsHistory() {
        //Insert into History Table
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        final String SQL_SETTINGS_HISTORY = "Select * from Settings Where UserId=" + Constants.USER_ID;
        Cursor cSettings = db.rawQuery(SQL_SETTINGS_HISTORY, null);
        // Re-reads the row after the update, so the JSON holds the new FirstDayOfWeek, dates and
        // UpdatedSource.
        String strHistorySettings = CommonDataHelper.getJSONString(FirstDayofWeekSelectionScreen.this, cSettings);

        final String TABLENAME_SETTINGS = "Settings";

        //Insert Query for history table
        ContentValues cvHistory = new ContentValues();
        cvHistory.put("UserId", Constants.USER_ID);
        cvHistory.put("TableName", TABLENAME_SETTINGS);
        cvHistory.put("RecordData", strHistorySettings);

        // Insert in synchronization queue table
        db.insert("SynchronizationQueue", null, cvHistory);
        cSettings.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used for recalculating the average of everything in application.
     */
    private void recalculateWeeklyAverages() {
        // Sunday maps to 0 and anything else to 1. The shared constant is set before the five
        // rebuilds below.
        if (firstDayWeek.equals(getResources().getString(R.string.sunday))) {
            Constants.FIRST_DAY_OF_WEEK = 0;
        } else {
            Constants.FIRST_DAY_OF_WEEK = 1;
        }

        // Each helper deletes the user's weekly averages and then inserts them again, with weight,
        // blood pressure, glucose, activity and sleep handled in turn.
        if (gewichtDataHelper != null) {
            gewichtDataHelper.deleteScaleWeeklyAverageOfUser(Constants.USER_ID);
            gewichtDataHelper.insertScaleWeeklyAverageOfUser(Constants.USER_ID);
        }

        if (blutDruckDataHelper != null) {
            blutDruckDataHelper.deleteBPWeeklyAverageOfUser(Constants.USER_ID);
            blutDruckDataHelper.insertBPWeeklyAverageOfUser(Constants.USER_ID);
        }

        if (glucoseDataHelper != null) {
            glucoseDataHelper.deleteGlucoseWeeklyAverageOfUser(Constants.USER_ID);
            glucoseDataHelper.insertGlucoseWeeklyAverageOfUser(Constants.USER_ID);
        }

        if (activitySensorDataHelper != null) {
            activitySensorDataHelper.deleteASWeeklyAverageOfUser(Constants.USER_ID);
            activitySensorDataHelper.insertASWeeklyAverageOfUser(Constants.USER_ID);
        }
        if (sleepDataHelper != null) {
            sleepDataHelper.deleteSleepWeeklyAverageOfUser(Constants.USER_ID);
            sleepDataHelper.insertSleepWeeklyAverageOfUser(Constants.USER_ID);
        }
    }

    /**
     * This class is used for showing the special type of custom list view.
     */
    private class SeparatedListAdapter extends BaseAdapter {

        /**
         * LinkedHashMap keeps sections in insertion order, which fixes their order on screen.
         */
        public final Map<String, ListAdapter> sections = new LinkedHashMap<>();
        public final ArrayAdapter<String> headers;
        public final static int TYPE_SECTION_HEADER = 0;

        public SeparatedListAdapter(Context context) {
            headers = new ArrayAdapter<>(context, R.layout.list_header);
        }

        public void addSection(String section, ListAdapter adapter) {
            headers.add(section);
            sections.put(section, adapter);
        }

        @Override
        public List<Object> getItem(int position) {
            // For a header row this returns an empty list, for an item [section index, item], and
            // null past the end. For example, position 2 with two days gives [0, Monday item].
            List<Object> obj = new ArrayList<>();

            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                ListAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return obj;
                }
                if (position < size) {
                    obj.add(sectionnum);
                    obj.add(adapter.getItem(position - 1));
                    return obj;
                }
                position -= size;
                sectionnum++;
            }
            return null;
        }

        @Override
        public int getCount() {
            // Each section adds its item count plus one header, so two days give 3 rows.
            int total = 0;
            for (ListAdapter adapter : sections.values()) {
                total += adapter.getCount() + 1;
            }
            return total;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is reserved for headers, and each section's types follow it. Here that is 1 +
            // 1 = 2, so the ListView never passes a header view as convertView for a day row.
            int total = 1;
            for (ListAdapter adapter : sections.values()) {
                total += adapter.getViewTypeCount();
            }
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            // Item types start at 1 and shift by each earlier section's type count; a header
            // returns 0 and a position past the end returns -1.
            int type = 1;
            for (Object section : sections.keySet()) {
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
            // Disabling headers keeps position 0 from reaching the click listener.
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                ListAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;

                if (position == 0)
                    return (headers.getView(sectionnum, convertView, parent));
                if (position < size)
                    return (adapter.getView(sectionnum, position - 1, convertView, parent));

                position -= size;
                sectionnum++;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The flat position doubles as the row id, since items have no stable ids.
            return position;
        }
    }

    /**
     * This class contains the properties of list item
     */
    private class ListItem {
        public String text;
        public boolean selected;
    }

    /**
     * This class is used for showing the days with a check box.
     */
    private class ListAdapter extends ArrayAdapter<ListItem> {

        /**
         * The same list reference given to super, so edits to the screen's item list show up here.
         */
        private List<ListItem> data;
        private LayoutInflater inflater;

        public ListAdapter(Context context, int resourceId, List<ListItem> data) {
            super(context, resourceId, data);
            this.data = data;
            this.inflater = (LayoutInflater) FirstDayofWeekSelectionScreen.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * This method is used for showing the list item.
         */
        public View getView(int section, int position, View convertView, ViewGroup parent) {
            ListItem item = this.data.get(position);

            if (convertView == null) {
                // Inflates only when no recycled view is given; the view-type split ensures a
                // recycled view is always a day row.
                convertView = this.inflater.inflate(R.layout.list_item_new_checkbox, null);
            }

            TextView text = convertView.findViewById(R.id.lblLanguageName);
            CheckBox check = convertView.findViewById(R.id.chkLanguage);

            text.setText(item.text);
            check.setChecked(item.selected);

            return convertView;
        }
    }

    /**
     * This class is used for executing the task on application background.
     */
    private class DatabaseTask extends AsyncTask<Void, Void, Void>

    {

        /*
         * Perform database transactions in background
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                recalculateWeeklyAverages();
            } catch (Exception e) {
                // Errors are logged and swallowed, so a failed rebuild leaves no trace on screen.
                Log.e(TAG, "DatabaseTask : " + e.getMessage());
            }
            return null;
        }
    }

    @Override
    public void finish() {
        // Runs the closing work after super.finish, on the thread that called finish.
        super.finish();
        Constants.IS_NEW_TASK=true;
        if(flag) {
            // The Settings write and history queueing happen only if a row was tapped during this
            // visit.
            updateFirstDayofWeek(firstDayWeek);
            if (!Constants.IS_GUEST && haveInternet())
                callSyncUploadRequest(Constants.activityContext);
            // Reset so that a repeated finish call does not update or upload a second time.
            this.flag=false;
        }
    }
}
