/*
 * Shows a checkbox list of the languages available for the current locale, read from the
 * LookupDetails table, under a single header row. Tapping a row marks it as selected and passes
 * its value to Utilities.setLocale. The list is then rebuilt from the database so it is read again
 * under the changed configuration. The choice is stored only when the activity finishes: the
 * Settings row is updated, refresh flags in Constants are raised, a JSON copy of the row is queued
 * in SynchronizationQueue, and an upload may be started. Both adapters read the same
 * languagesItemList, which SeparatedListAdapter shows behind one header row per section.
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
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.deviceClass.dashboard.BaseActivity;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LanguageSelectionScreen extends BaseActivity {

    /**
     * Section titles; prepereSectionList adds exactly one, so the list is one header followed by
     * the languages.
     */
    private List<String> sectionList = new ArrayList<String>();
    /**
     * prepereSectionList clears and refills this same instance, so languageListAdapter, built on
     * it in onCreate, sees the new data without being recreated.
     */
    private List<ListItem> languagesItemList = new ArrayList<ListItem>();
    private ListAdapter languageListAdapter = null;
    private ListView listView = null;
    private SeparatedListAdapter separatedListAdapter;
    private String TAG = "LanguageSelectionScreen";
    /**
     * Value of the last tapped row; flag records that a tap happened, so finish only stores a
     * language the user actually picked.
     */
    private String language = null;
    private boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting_list);
        displayToolbar();
        prepereSectionList();
        // Built after prepereSectionList so the shared list is already filled.
        languageListAdapter = new ListAdapter(this, R.layout.list_item_new_checkbox, languagesItemList);

        separatedListAdapter = new SeparatedListAdapter(this);
        for (String name : sectionList) {
            // Every section title gets the same languageListAdapter.
            separatedListAdapter.addSection(name, languageListAdapter);
        }

        listView = findViewById(R.id.systemSettingListView);
        listView.setAdapter(separatedListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View _v, int position, long id) {
                // position 0 is the section header, so list items start at 1
                for (int i = 1; i <= languagesItemList.size(); i++) {
                    // List position p maps to item p - 1. With three languages, tapping position 2
                    // checks item 1 and clears items 0 and 2. The header at position 0 is disabled
                    // by isEnabled, so the listener does not receive it.
                    if (position == i)
                        languagesItemList.get(i - 1).selected = true;
                    else
                        languagesItemList.get(i - 1).selected = false;
                }
                languageListAdapter.notifyDataSetChanged();
                separatedListAdapter.notifyDataSetChanged();

                flag = true;

                // Same offset as the loop: position - 1 is the item index.
                LanguageSelectionScreen.this.language = languagesItemList.get(position - 1).value;

                updateLanguageList(language);
            }
        });
        // A failure here is only logged, and the list keeps the selection made by getLanguageData.
        try {
            setInitialData();
        } catch (Exception e) {
            Log.e(TAG, "Error in set initial data : " + e.getMessage());
        }
    }

    private void displayToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }


    /**
     * Marks the language stored in the user's settings as selected.
     */
    private void setInitialData() {
        // Each openDatabase on the shared DatabaseManager is paired with closeDatabase at the end
        // of the method.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor settingCursor = database.rawQuery("Select * From Settings where UserId=" + Constants.USER_ID, null);
        if (settingCursor != null && settingCursor.getCount() != 0) {
            if (settingCursor.moveToFirst()) {
                List<ListItem> data = languageListAdapter.data;
                for (int i = 0; i < data.size(); i++) {
                    // Only the first Settings row is compared. The first item whose value equals
                    // its Language column is checked and the loop stops. Other selected flags,
                    // such as the one set in getLanguageData, are left unchanged.
                    if (data.get(i).value.equals(settingCursor.getString(settingCursor.getColumnIndex("Language")))) {
                        languagesItemList.get(i).selected = true;
                        languageListAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
        settingCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void prepereSectionList() {

        // Clearing first keeps repeated calls from updateLanguageList from adding duplicate
        // headers or items.
        sectionList.clear();
        sectionList.add(getResources().getString(R.string.Settings_lbl_Languages));

        languagesItemList.clear();
        languagesItemList.addAll(getLanguageData());

    }

    /**
     * Loads the available languages for the current locale from the lookup table.
     *
     * @return type:   ArrayList<ListItem>
     */
    private ArrayList<ListItem> getLanguageData() {
        ArrayList<ListItem> listItemContainer = new ArrayList<ListItem>();
        // Locale.toString uses an underscore, so for example "de_DE" becomes "de-DE", the form
        // this value is compared in.
        String currentCulture = getResources().getConfiguration().locale.toString().replace("_", "-");
        ListItem listItem = null;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Rows of lookup group 9 that are not deleted and whose Culture matches the bound
        // argument, with case ignored on both sides.
        String whereClause = "LookupMasterId" + "=" + 9 + " AND " + "IsDeleted" + "=" + 0 + " AND UPPER("
                + "Culture" + ")=UPPER(?)";
        String[] whereArgs = new String[]{currentCulture};
        String groupBy = null, having = null, orderByClause = "DisplayText" + " ASC";
        String[] columns = new String[]{"Value", "DisplayText"};

        // Sorted by DisplayText, so the labels appear in ascending order.
        Cursor cursor = database.query("LookupDetails", columns, whereClause, whereArgs, groupBy, having, orderByClause);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listItem = new ListItem();
                listItem.text = cursor.getString(cursor.getColumnIndex("DisplayText"));
                String val = cursor.getString(cursor.getColumnIndex("Value"));
                listItem.selected = false;
                // The item matching the current culture starts out checked; equalsIgnoreCase lets
                // "de-DE" match "DE-de".
                if (val.equalsIgnoreCase(currentCulture)) {
                    listItem.selected = true;
                }
                listItem.value = val;
                listItemContainer.add(listItem);
                cursor.moveToNext();
            }
        }

        // close database
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();


        return listItemContainer;
    }

    /**
     * Stores the language in the Settings row of Constants.USER_ID and raises the refresh flags.
     * It adds a SynchronizationQueue entry only when the update changed at least one row.
     */
    public void updateLanguage(String language) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "Select * from Settings Where UserId=" + Constants.USER_ID;
        Cursor cursor = database.rawQuery(query, null);

        boolean isUpdated = false;

        Date date = new Date();
        // Same pattern twice: UpdatedDate uses the default time zone, while this formatter writes
        // GlobalTime in UTC.
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        outputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Because && binds looser than &, this reads cursor != null && (count != 0 &
        // moveToFirst()). With zero rows, moveToFirst returns false, so the branch is skipped
        // either way.
        if (cursor != null && cursor.getCount() != 0 & cursor.moveToFirst()) {
            // Update Updated Source
            String updateSource = cursor.getString(cursor.getColumnIndex("Source"));
            // Keeps the stored Source from the first "SET" onward and puts the app type/version
            // and device id in front. Source must contain "SET"; otherwise indexOf gives -1 and
            // substring throws.
            int index = updateSource.indexOf("SET");
            updateSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + updateSource.substring(index, updateSource.length());

            ContentValues insertValues = new ContentValues();
            insertValues.put("Language", language);
            insertValues.put("UpdatedDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE)).format(date));
            insertValues.put("GlobalTime", outputDateFormat.format(date));
            insertValues.put("UpdatedSource", updateSource);

            String whereClause = "UserId" + "=" + Constants.USER_ID;

            // isUpdated is true only when at least one row was changed.
            int updateSettings = database.update("Settings", insertValues, whereClause, null);

            if (updateSettings > 0) {
                isUpdated = true;
            } else {
                isUpdated = false;
            }

        }
        // These globals are set whether or not the database update succeeded, so other screens
        // reload on their next check.
        Constants.LANGUAGE = language;
        Constants.IS_LANGUAGE = true;
        Constants.isGewichtDataFragmentUpdate = true;
        Constants.isGlucoseDataFragmentUpdate = true;
        Constants.isBlutDruckDataFragmentUpdate = true;
        Constants.isMedicationDataActivityUpdate = true;
        Constants.isOverviewScreenUpdate = true;
        Constants.isActivityDataFragmentUpdate = true;
        Constants.isActivityGraphNeedToUpdate = true;
        Constants.isSleepDataFragmentUpdate = true;
        Constants.isSleepTimelineGraphNeedToUpdate = true;
        // close database
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        if (isUpdated) {
            // Runs after this method has closed its cursor and database, because
            // manageSettingsHistory opens its own connection.
            manageSettingsHistory();
        }
    }

    // queues the updated settings row for synchronization
    private void manageSettingsHistory() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String selectQuery = "Select * from Settings Where UserId=" + Constants.USER_ID;
        Cursor cursor = database.rawQuery(selectQuery, null);

        // The current Settings rows for the user are turned into JSON and queued together with
        // their table name.
        String json = CommonDataHelper.getJSONString(this, cursor);

        ContentValues insertValues = new ContentValues();
        insertValues.put("UserId", Constants.USER_ID);
        insertValues.put("TableName", "Settings");
        insertValues.put("RecordData", json);
        database.insert("SynchronizationQueue", null, insertValues);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void updateLanguageList(String language) {
        // Called before the rebuild, because getLanguageData and the section title are read from
        // the resources' configuration.
        Utilities.setLocale(language, LanguageSelectionScreen.this);

        prepereSectionList();
        // Removing the adapter and setting a new SeparatedListAdapter makes the ListView redraw
        // its rows. languageListAdapter is reused over the refilled shared list.
        listView.setAdapter(null);
        separatedListAdapter = new SeparatedListAdapter(this);
        for (String name : sectionList) {
            separatedListAdapter.addSection(name, languageListAdapter);
        }
        listView.setAdapter(separatedListAdapter);
    }

    ////////////////////////////////////////////////////////////////////////////////// inner class ////////////////////////////////////////////////////////////////////////////////////

    private class ListItem { // ParamHolder class
        public String text;
        public boolean selected;
        public String value;
    }

    @Override
    public void finish() {
        super.finish();
        // Set on every finish, whether or not a language was chosen.
        Constants.IS_NEW_TASK = true;

        // Only the value from the last tap is stored. Clearing flag keeps a second finish call
        // from storing it again.
        if (flag) {
            LanguageSelectionScreen.this.updateLanguage(language);
            if(!Constants.IS_GUEST) {
                if (haveInternet()) {
                    // Upload only for non-guest users, and only when haveInternet reports a
                    // connection.
                    callSyncUploadRequest(Constants.activityContext);
                }
            }
            flag = false;
        }

    }

    private class ListAdapter extends ArrayAdapter<ListItem> { // adapter which adapts the list items to view
        private LayoutInflater inflater;
        private List<ListItem> data;

        public ListAdapter(Context context, int textViewResourceId, List<ListItem> o) {
            super(context, textViewResourceId, o);
            data = o;
            // Uses the enclosing activity's getSystemService.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Extra overload that ArrayAdapter never calls. SeparatedListAdapter calls it with an item
         * index that has already had the header offset removed, and the section number is not used
         * here.
         */
        public View getView(int sectionnumber, int position, View convertView, ViewGroup parent) {
            ListItem item = data.get(position);

            View view;
            if (convertView == null) {
                // Inflated without a parent. A recycled convertView is reused and only its label
                // and checkbox are reset.
                view = inflater.inflate(R.layout.list_item_new_checkbox, null);
            } else {
                view = convertView;
            }

            TextView lblLanguageName = view.findViewById(R.id.lblLanguageName);
            CheckBox chkLanguage = view.findViewById(R.id.chkLanguage);
            lblLanguageName.setText(item.text);
            chkLanguage.setChecked(item.selected);
            return view;
        }
    }

    private class SeparatedListAdapter extends BaseAdapter { // adapter which creates adapter from sectionname and item list

        /**
         * LinkedHashMap keeps sections in the order they were added. A repeated title replaces the
         * earlier adapter, while headers gets a second entry.
         */
        public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>(); // <"sectionname", data> , stores the data from each section
        public final ArrayAdapter<String> headers;
        public final static int TYPE_SECTION_HEADER = 0;

        /**
         * @param context : activity context
         */
        public SeparatedListAdapter(Context context) {
            // Each section title becomes one row drawn with list_header.
            headers = new ArrayAdapter<String>(context, R.layout.list_header);
        }

        public void addSection(String section, ListAdapter adapter) {
            headers.add(section);
            sections.put(section, adapter);
        }

        /**
         * Returns the section number and the item at the given position,
         * an empty list for a header and null when out of range.
         */
        public List<Object> getItem(int position) {
            // Each section covers its item count plus one. For a section of three items, position
            // 0 is its header, positions 1 to 3 are items 0 to 2, and position 4 moves on to the
            // next section with position reduced by 4.
            List<Object> tmp = new ArrayList<Object>();
            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                ArrayAdapter adapter = (ArrayAdapter) sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return tmp;
                }
                if (position < size) {
                    tmp.add(sectionnum);
                    tmp.add(adapter.getItem(position - 1));
                    return tmp;
                }
                position -= size;
                sectionnum++;
            }
            return null;
        }

        // each section counts its items plus one header row
        public int getCount() {
            // Two languages in one section give 3 rows.
            int total = 0;
            for (ListAdapter adapter : sections.values())
                total += adapter.getCount() + 1;
            return total;
        }

        @Override
        public int getViewTypeCount() {
            // The 1 is the header type; each section adds the types of its own adapter.
            int total = 1;
            for (ListAdapter adapter : sections.values()) {
                total += adapter.getViewTypeCount();
            }
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            // Item types start after the header's type 0 and are shifted by the types of earlier
            // sections; positions past the end return -1.
            int type = 1;
            for (Object section : this.sections.keySet()) {
                ListAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return TYPE_SECTION_HEADER;
                }
                if (position < size)
                    return type + adapter.getItemViewType(position - 1);
                position -= size;
                type += adapter.getViewTypeCount();
            }
            return -1;
        }

        @Override
        public boolean isEnabled(int position) {
            // A header reports type 0 and so is disabled, which keeps ListView from sending clicks
            // on it.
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
            // The row position serves as the id.
            return position;
        }

    }
}
