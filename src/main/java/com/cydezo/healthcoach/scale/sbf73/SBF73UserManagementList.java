/*
 * Shows an SBF73 user-management menu: one section header with two entries, user preferences and
 * user mapping, each opening another activity. onCreate fills the entries, wraps them in
 * SeparatedListAdapter (header at position 0) and handles taps. A tap goes through getItem, and
 * startSelectedActivity matches the entry's displayed text. The "From" extra received by this
 * screen is forwarded to both child screens. The activity registers itself with ApplicationMgmt
 * and finishes when the scale disconnects.
 */
package com.cydezo.healthcoach.scale.sbf73;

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
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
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

public class SBF73UserManagementList extends BaseActivity {
    private BleApi mBleApi = null;

    private List<String> sectionList = new ArrayList<String>();
    private List<ListItem> userManagementListItem = new ArrayList<ListItem>();
    private ListAdapter userManagementListAdapter = null;
    private SeparatedListAdapter separatedListAdapter = null;
    private ListView userManagementListView = null;
    /**
     * Read from the "From" extra, and 0 when the intent has no extras. It is passed unchanged to
     * both child screens.
     */
    private int from = 0;
    private String TAG = SBF73UserManagementList.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbf72_user_management_listview);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            from = bundle.getInt("From");
        }

        try {
            mBleApi = BleApi.getInstance(getApplicationContext());
            mBleApi.setScaleDataTransferMode(1);
        } catch (BleNotEnableException e) {
            e.printStackTrace();
        } catch (BleNotSupportedException e) {
            e.printStackTrace();
        }
        // Fills sectionList and the entries before the adapters below are built from them.
        prepereItemList();
        userManagementListAdapter = new ListAdapter(this, R.layout.list_item_new, userManagementListItem);
        separatedListAdapter = new SeparatedListAdapter(this);
        for (String sectionName : sectionList) {
            separatedListAdapter.addSection(sectionName, userManagementListAdapter);
        }
        userManagementListView = (ListView) findViewById(R.id.list);
        userManagementListView.setAdapter(separatedListAdapter);
        userManagementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns [section index, item] for an entry. Headers are disabled and never
                // clicked, and would give an empty list, which the size check skips. Example:
                // position 2 gives [0, mapping entry].
                List<Object> result = separatedListAdapter.getItem(position);
                if (result.size() > 0) {
                    int section = (Integer) result.get(0);
                    ListItem item = (ListItem) result.get(1);
                    Log.d(TAG, "Section: " + section + ", Position: " + position + ", Text: " + item.text);
                    // The displayed text is the dispatch key. Renaming either string resource
                    // changes both the label and the match in startSelectedActivity.
                    startSelectedActivity(item.text);
                }
            }
        });
        displayToolbar();
        // Registers this activity with ApplicationMgmt. The detection-limit screen's disconnect
        // handler calls closeSbf73UserManagement.
        ApplicationMgmt.setSbf73UserManagement(this);
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);


    }

    private class ListItem {
        public String text;
    }

    /**
     * Compares against the same localized strings used to build the entries. The first match wins,
     * and text matching neither does nothing. Preferences opens SBF73UserSettings in EXISTING
     * mode.
     */
    private void startSelectedActivity(String text) {
        if (this.getResources().getString(R.string.ScaleUserManagement_UserPrefrenece).equals(text)) {
            Intent intent = new Intent(this, SBF73UserSettings.class);
            intent.putExtra("mode", SBF73UserSettings.EXISTING);
            intent.putExtra("From", from);
            startActivity(intent);
        } else if (this.getResources().getString(R.string.ScaleUserManagement_UserMapping).equals(text)) {
            moveToAllocationScreen();
        }
    }

    private void moveToAllocationScreen() {
        // Opens the allocation screen with mode 0 and the forwarded "From" value.
        Intent allocationScreenIntent = new Intent(SBF73UserManagementList.this, SBF73UserAllocation.class);
        allocationScreenIntent.putExtra("mode", 0);
        allocationScreenIntent.putExtra("From", from);
        startActivity(allocationScreenIntent);
    }

    /**
     * Uses the same section flattening as the detection-limit screen. With two entries, getCount
     * is 3: header at 0, preferences at 1, mapping at 2.
     */
    private class SeparatedListAdapter extends BaseAdapter {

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


        public List<Object> getItem(int position) {
            List<Object> result = new ArrayList<Object>();
            int sectionIndex = 0;
            for (Object section : this.sections.keySet()) {
                ListAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0)
                    return result;
                if (position < size) {
                    result.add(Integer.valueOf(sectionIndex));
                    result.add(adapter.getItem(position - 1));
                    return result;
                } else {
                    position -= size;
                    sectionIndex++;
                }
            }
            return null;
        }


        public int getCount() {
            // total together all sections, plus one for each section header
            int total = 0;
            for (ListAdapter adapter : this.sections.values())
                total += adapter.getCount() + 1;
            return total;
        }


        public int getViewTypeCount() {
            // assume that headers count as one, then total all sections
            int total = 1;
            for (ListAdapter adapter : this.sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }


        public int getItemViewType(int position) {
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


        public boolean isEnabled(int position) {
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }


        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            int sectionnum = 0;

            for (Object section : this.sections.keySet()) {
                ListAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (pos == 0)
                    return headers.getView(sectionnum, convertView, parent);
                if (pos < size)
                    return adapter.getView(sectionnum, pos - 1, convertView, parent);
                pos -= size;
                sectionnum++;
            }

            return null;
        }


        public long getItemId(int position) {
            return position;
        }

    }

    private class ListAdapter extends ArrayAdapter<ListItem> {
        private LayoutInflater inflater;
        private List<ListItem> data = new ArrayList<>();


        public ListAdapter(Context context, int textViewResourceId, List<ListItem> objects) {
            super(context, textViewResourceId, objects);
            this.data = objects;
            inflater = (LayoutInflater) SBF73UserManagementList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        /**
         * Inflates a fresh row on every call without using convertView, then sets the entry's
         * text.
         */
        public View getView(int section, int position, View convertView, ViewGroup parent) {
            ListItem listItem = data.get(position);
            ViewHolder holder = new ViewHolder();

            View view = inflater.inflate(R.layout.list_item_new, null);
            holder.txtListItem = (TextView) view.findViewById(R.id.txtItemTextNew);
            view.setTag(holder);
            holder.txtListItem.setText(listItem.text);
            return view;
        }
    }

    private class ViewHolder {
        public TextView txtListItem;
    }

    /**
     * Builds one header and then the two entries; it must run before the adapters are created in
     * onCreate.
     */
    private void prepereItemList() {
        sectionList = new ArrayList<String>();
        sectionList.clear();
        sectionList.add(getResources().getString(R.string.ScaleUserManagement_Header));
        getUserManagementList();
    }

    private void getUserManagementList() {
        // Clearing first keeps a repeated call from adding the two entries twice.
        userManagementListItem.clear();
        ListItem user_prefrence = new ListItem();
        user_prefrence.text = getResources().getString(R.string.ScaleUserManagement_UserPrefrenece);
        userManagementListItem.add(user_prefrence);
        ListItem user_mapping = new ListItem();
        user_mapping.text = getResources().getString(R.string.ScaleUserManagement_UserMapping);
        userManagementListItem.add(user_mapping);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregistration in onPause, so the disconnect handler is registered only
        // while the screen is resumed.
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
        // Every finish sets this flag, including the one triggered by a disconnect.
        Constants.IS_NEW_TASK = true;
    }

    @Subscribe
    public void onDeviceDisconnected(SBF73DeviceDisconnected event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationMgmt.closeSbf73SelectedScaleSettings();
                finish();
            }
        });
    }
}
