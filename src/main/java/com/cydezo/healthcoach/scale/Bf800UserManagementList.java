/*
 * Shows a one-section BF800 user-management menu with two rows and opens the matching settings
 * screen when a row is tapped. onCreate reads the optional From extra, sets up BleApi, fills the
 * row list, and wraps it in SeparatedListAdapter, which puts the header at position 0 and the rows
 * at positions 1 and 2. A click goes through the adapter's getItem, and the row's text decides
 * which activity starts, with From passed on unchanged. The screen hands itself to ApplicationMgmt
 * and, while resumed, finishes when the scale disconnects.
 */
package com.cydezo.healthcoach.scale;

import com.cydezo.deviceClass.scale.ble.SBF70UserSettings;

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
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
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
 * This class is used to dislay Bf800 User management
 */
public class Bf800UserManagementList extends BaseActivity {

    private BleApi mBleApi = null;
    private List<String> sectionList = new ArrayList<String>();
    private List<ListItem> userManagementListItem = new ArrayList<ListItem>();
    private ListAdapter userManagementListAdapter = null;
    private SeparatedListAdapter separatedListAdapter = null;
    private ListView userManagementListView = null;
    /**
     * Caller value from the From extra, 0 when the intent carries no extras or no such key. It is
     * only forwarded to the next screen.
     */
    private int from = 0;
    private String TAG = "Bf800UserManagementList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bf800_user_management_listview);
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            from = bundle.getInt("From");
        }
        try {
            // On either BLE exception the trace is printed and mBleApi stays null. The menu is
            // still built, because nothing later in this class reads mBleApi.
            mBleApi = BleApi.getInstance(this);
            mBleApi.setScaleDataTransferMode(1);
        } catch (BleNotEnableException e) {
            e.printStackTrace();

        } catch (BleNotSupportedException e) {
            e.printStackTrace();

        }
        // Runs before the adapters are built so that the section title exists when addSection is
        // called. The item list is filled in place, so the adapter receives that same list object.
        prepereItemList();
        userManagementListAdapter = new ListAdapter(Bf800UserManagementList.this, R.layout.list_item_new, userManagementListItem);
        separatedListAdapter = new SeparatedListAdapter(Bf800UserManagementList.this);

        for (String temp : sectionList) {
            separatedListAdapter.addSection(temp, userManagementListAdapter);
        }

        userManagementListView = (ListView) findViewById(R.id.list);
        userManagementListView.setAdapter(separatedListAdapter);
        userManagementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // getItem returns an empty list for the header, hence the size check, and [section
                // index, ListItem] for a row. For example, position 1 gives [0, the user
                // preference item].
                List<Object> result = separatedListAdapter.getItem(position);
                if (result.size() > 0) {
                    int section = (Integer) result.get(0);
                    ListItem item = (ListItem) result.get(1);

                    Log.d(TAG, "Section: " + section + ", Position: " + position + ", Text: " + item.text);
                    // Dispatch is by the displayed text, so the two labels must stay distinct and
                    // equal to the resource strings checked in startSelectedActivity.
                    startSelectedActivity(item.text);
                }
            }

        });
        displayToolbar();
        // Hands this activity to ApplicationMgmt once the screen is fully built.
        ApplicationMgmt.setBf800UserManagement(this);
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView ivToolBar = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivToolBar.setVisibility(View.GONE);

        TextView tvSaveToolBar = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSaveToolBar.setVisibility(View.GONE);
    }

    /**
     * This method is used to open Activity according to user Selection title
     *
     * @param userSelection
     */
    private void startSelectedActivity(String userSelection) {

        // Both branches pass mode 0 and forward From. A text that matches neither label starts
        // nothing.
        if (getResources().getString(R.string.ScaleUserManagement_UserPrefrenece).equals(userSelection)) {
            Intent scaleUserAllocation = new Intent(Bf800UserManagementList.this, SBF70UserSettings.class);
            scaleUserAllocation.putExtra("mode",0);
            scaleUserAllocation.putExtra("From",from);
            startActivity(scaleUserAllocation);
        } else if (getResources().getString(R.string.ScaleUserManagement_UserMapping).equals(userSelection)) {
            Intent scaleUserAllocation = new Intent(Bf800UserManagementList.this, Bf800UserAllocation.class);
            scaleUserAllocation.putExtra("mode",0);
            scaleUserAllocation.putExtra("From",from);
            startActivity(scaleUserAllocation);
        }

    }

    /**
     * This method is used to Prepere List data
     */
    private void prepereItemList() {

        sectionList = new ArrayList<String>();
        sectionList.clear();
        sectionList.add(getResources().getString(R.string.ScaleUserManagement_Header));
        getUserManagementList();


    }

    /**
     * This method contains list data
     */
    private void getUserManagementList() {
        // Clearing first keeps the rows from doubling if the list is built again. The order added
        // is the display order: preference first, then mapping.
        userManagementListItem.clear();
        ListItem item = new ListItem();
        item.text = getResources().getString(R.string.ScaleUserManagement_UserPrefrenece);
        userManagementListItem.add(item);

        item = new ListItem();
        item.text = getResources().getString(R.string.ScaleUserManagement_UserMapping);
        userManagementListItem.add(item);

    }

    /**
     * Lays out one header row above each section's rows. Positions are resolved by subtracting
     * each section's size (its rows plus one header) until the position falls inside a section.
     */
    private class SeparatedListAdapter extends BaseAdapter {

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
         * Returns an empty list for a header, [section index, item] for a row, and null beyond the
         * last section.
         */
        public List<Object> getItem(int position) {
            List<Object> result = new ArrayList<Object>();
            Integer integer;
            int i = 0;
            for (Object section : this.sections.keySet()) {
                ListAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return result;
                } else if (position < size) {
                    integer = i;
                    result.add(integer);
                    result.add(adapter.getItem(position - 1));
                    return result;

                }

                position -= size;
                i++;
            }
            return null;
        }

        @Override
        public int getCount() {

            int total = 0;
            for (ListAdapter adapter : sections.values())
                total += adapter.getCount() + 1;
            return total;
        }

        @Override
        public int getViewTypeCount() {
            // Counts the header type plus each section's types, which gives 2 for this single
            // ArrayAdapter section.
            int total = 1;
            for (ListAdapter adapter : sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is reserved for headers, row types start at 1, and -1 marks an out-of-range
            // position.
            int type = 1;
            for (Object section : sections.keySet()) {
                ListAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0)
                    return TYPE_SECTION_HEADER;
                else if (position < size)
                    return type + adapter.getItemViewType(position - 1);
                position -= size;
                type += adapter.getViewTypeCount();
            }
            return -1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Turns the header row off so taps on it are ignored.
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {

            // Headers come from the headers ArrayAdapter. Rows are passed to ListAdapter's
            // four-argument getView with the in-section row index as its second argument.
            int sectionIndex = 0;
            for (Object section : sections.keySet()) {
                ListAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0)
                    return headers.getView(sectionIndex, convertView,
                            parent);
                else if (position < size)
                    return adapter.getView(sectionIndex, position - 1,
                            convertView, parent);
                position -= size;
                sectionIndex++;
            }


            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private class ListAdapter extends ArrayAdapter<ListItem> {
        private List<ListItem> data;
        private LayoutInflater inflater;

        public ListAdapter(Context context, int textViewResourceId, List<ListItem> objects) {
            super(context, textViewResourceId, objects);
            data = objects;
            inflater = (LayoutInflater) Bf800UserManagementList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a new row on each call and shows the text of the ListItem at sectionPosition.
         * The position argument carries the section index.
         */
        public View getView(int position, int sectionPosition, View convertView, ViewGroup parent) {
            ListItem listItem = data.get(sectionPosition);
            ViewHolder holder;

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_new, null);
            holder.txtListItem = (TextView) convertView.findViewById(R.id.txtItemTextNew);
            convertView.setTag(holder);
            holder.txtListItem.setText(listItem.text);

            return convertView;
        }

    }

    private class ViewHolder {
        public TextView txtListItem;
    }


    /**
     * Menu entry whose text is both the label shown and the key that startSelectedActivity matches
     * on.
     */
    private class ListItem {
        public String text;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Disconnect events reach this screen only while it is in the foreground.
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
        // Set on every finish() call, including the one triggered by a disconnect.
        Constants.IS_NEW_TASK = true;
    }

    @Subscribe
    public void onDeviceDisconnected(Bf800DeviceDisconnected bf800DeviceDisconnected) {
        // The event may arrive off the main thread, so closing the selected-scale-settings screen
        // and finishing are posted to the UI thread.
        Bf800UserManagementList.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ApplicationMgmt.closebf800SelectedScaleSettings();
                Bf800UserManagementList.this.finish();
            }
        });
    }
}
