/*
 * Shows a single-section list of three user-detection limits for the BF800 scale, lets the user
 * tick one, and on back sends the matching weight thresholds to the scale and saves the choice.
 * onCreate reads the stored limit, builds the three rows with that limit ticked, and hands them to
 * SeparatedListAdapter, which puts one header row above the ListAdapter rows. Clicks update the
 * shared userAllocationLimitList and currentDetactionLimit, and onBackPressed later compares that
 * value with the stored configuration. The screen receives scale disconnect events only between
 * onResume and onPause, and on one it calls ApplicationMgmt's close methods and finishes itself.
 */
package com.cydezo.healthcoach.scale;

import android.content.Context;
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
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.enums.WeightThreshold;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bf800UserAllocationLimitList extends BaseActivity {
    private Logger log = LoggerFactory.getLogger(Bf800UserAllocationLimitList.class);
    private BleApi mBleApi = null;
    private List<String> sectionList = new ArrayList<String>();
    private List<UserAllocationLimit> userAllocationLimitList = new ArrayList<UserAllocationLimit>();
    private ListAdapter userAllocationLimitAdapter = null;
    private SeparatedListAdapter separatedListAdapter = null;
    private ListView allocationLimitListView = null;
    private DeviceDataHelper deviceDataHelper = null;
    private static final String TAG= "Bf800UserAllocationLimitList";
    /**
     * Selected detection limit. It starts from the stored device configuration, is replaced by the
     * tapped row's limit, and is written back on back press only when it differs from the stored
     * value.
     */
    private int currentDetactionLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bf800_user_allocation_limit_listview);

        deviceDataHelper = new DeviceDataHelper(this);

        try {
            mBleApi = BleApi.getInstance(getApplicationContext());
            mBleApi.setScaleDataTransferMode(1);
            // The stored limit is read only when BleApi initialises. If either exception below is
            // thrown it stays 0, so no row starts checked, and back sends and saves nothing, as
            // mBleApi stays null.
            currentDetactionLimit = Constants.BF800DeviceConfiguration.getUserDetectionLimits();
        } catch (BleNotEnableException e) {
            log.error("Ble feature is not enabled.", e);
            e.printStackTrace();
        } catch (BleNotSupportedException e) {
            log.error("Ble feature is not supported.", e);
            e.printStackTrace();
        }
        // Must run after the stored limit is read, because each row's ticked state is decided from
        // currentDetactionLimit while the rows are built.
        prepereSectionList();
        // The adapter keeps the list that prepereSectionList just assigned, so later setChecked
        // calls on its items show on the next redraw. Reassigning the field after this point would
        // leave the adapter holding the old list.
        userAllocationLimitAdapter = new ListAdapter(
                Bf800UserAllocationLimitList.this, R.layout.list_item_new_checkbox,
                userAllocationLimitList);
        separatedListAdapter = new SeparatedListAdapter(
                Bf800UserAllocationLimitList.this);

        // sectionList holds one title, so there is a single section. The ListView shows the header
        // at position 0 and the three rows at positions 1 to 3, four rows in all.
        for (String temp : sectionList) {
            separatedListAdapter.addSection(temp, userAllocationLimitAdapter);
        }
        allocationLimitListView = (ListView) findViewById(R.id.list);
        allocationLimitListView.setAdapter(separatedListAdapter);

        // isEnabled turns the header row off, so clicks arrive with positions 1 to 3.
        allocationLimitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the section header, so item i sits at list position i
                for(int i =1; i<=userAllocationLimitList.size();i++){
                    // Only the tapped row ends up ticked and every other row is cleared. For
                    // example, position 2 ticks the Normal row (index 1) and copies its
                    // WeightThreshold value into currentDetactionLimit.
                    if(position==i){
                        userAllocationLimitList.get(i-1).setChecked(true);
                        currentDetactionLimit = userAllocationLimitList.get(i-1).getLimit();
                    }else {
                        userAllocationLimitList.get(i-1).setChecked(false);
                    }
                }
                // The ListView is bound to separatedListAdapter, so notifying it is what triggers
                // the redraw.
                userAllocationLimitAdapter.notifyDataSetChanged();
                separatedListAdapter.notifyDataSetChanged();

                Log.i(TAG, userAllocationLimitList.get(position-1).getAllocationLimit());
            }
        });
        displayToolbar();
    }

    /**
     * Shows the toolbar with an empty title and hides its info icon and save label. Saving happens
     * only in onBackPressed.
     */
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
     * Resets the section titles to the single user-detection-limits heading and replaces
     * userAllocationLimitList with a new three-row list.
     */
    private void prepereSectionList() {
        sectionList = new ArrayList<String>();
        sectionList.add(getResources().getString(R.string.Settings_BF800_lblUserDetectionLimits));
        userAllocationLimitList = getUserAllocationLimitData();

    }

    /**
     * Builds the Sensitive, Normal and Permissive rows in that order, each labelled from resources
     * and carrying its WeightThreshold value as its limit. A row starts ticked when
     * currentDetactionLimit equals 1, 2 or 3 respectively, so any other stored value leaves all
     * three rows unticked.
     */
    public ArrayList<UserAllocationLimit> getUserAllocationLimitData() {
        ArrayList<UserAllocationLimit> userAllocationLimitList = new ArrayList<UserAllocationLimit>();
        UserAllocationLimit userAllocationLimit = new UserAllocationLimit();
        userAllocationLimit.setAllocationLimit(getResources().getString(R.string.UserAllocationLimit_Sensitive));
        if(currentDetactionLimit == 1){
            userAllocationLimit.setChecked(true);
        }else{
            userAllocationLimit.setChecked(false);
        }
        userAllocationLimit.setLimit(WeightThreshold.UD_Sensitive.getValue());
        userAllocationLimitList.add(userAllocationLimit);

        userAllocationLimit = new UserAllocationLimit();
        userAllocationLimit.setAllocationLimit(getResources().getString(R.string.UserAllocationLimit_Normal));
        if(currentDetactionLimit == 2){
            userAllocationLimit.setChecked(true);
        }else{
            userAllocationLimit.setChecked(false);
        }
        userAllocationLimit.setLimit(WeightThreshold.UD_Normal.getValue());
        userAllocationLimitList.add(userAllocationLimit);

        userAllocationLimit = new UserAllocationLimit();
        userAllocationLimit.setAllocationLimit(getResources().getString(R.string.UserAllocationLimit_Permissive));
        if(currentDetactionLimit == 3){
            userAllocationLimit.setChecked(true);
        }else{
            userAllocationLimit.setChecked(false);
        }
        // The Permissive label is paired with the UD_Generous threshold, which onBackPressed maps
        // to the 4.0 to 22.0 range.
        userAllocationLimit.setLimit(WeightThreshold.UD_Generous.getValue());
        userAllocationLimitList.add(userAllocationLimit);
        return userAllocationLimitList;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(mBleApi != null && currentDetactionLimit != Constants.BF800DeviceConfiguration.getUserDetectionLimits()){
            // Each known limit maps to a lower and upper weight pair sent to the scale: Sensitive
            // 1.0/2.0, Normal 2.0/22.0, Generous 4.0/22.0. A value that matches none of them sends
            // nothing, but it is still stored below.
            if (currentDetactionLimit == WeightThreshold.UD_Sensitive.getValue()) {
                setReferDefinitionToWeightThreshold(1.0, 2.0);
            } else if (currentDetactionLimit == WeightThreshold.UD_Normal.getValue()) {
                setReferDefinitionToWeightThreshold(2.0, 22.0);
            } else if (currentDetactionLimit == WeightThreshold.UD_Generous.getValue()) {
                setReferDefinitionToWeightThreshold(4.0, 22.0);
            }
            // The in-memory configuration is updated and then persisted through DeviceDataHelper.
            // The next opening of this screen reads it back and starts with this row ticked.
            Constants.BF800DeviceConfiguration.setUserDetectionLimits(currentDetactionLimit);
            deviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
        }
    }
    /**
     * Narrows the double limits to float for BleApi. All the values passed here are exactly
     * representable as floats.
     */
    private void setReferDefinitionToWeightThreshold(double lowerLimit,
                                                     double upperLimit) {
        mBleApi.setReferDefinitionToWeightThreshold((float) lowerLimit,
                (float) upperLimit);
    }
    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }
    @Subscribe
    public void onDeviceDisconnected(
            Bf800DeviceDisconnected bf800DeviceDisconnected) {
        Bf800UserAllocationLimitList.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ApplicationMgmt.closeBf800UserManagement();
                ApplicationMgmt.closebf800SelectedScaleSettings();
                Bf800UserAllocationLimitList.this.finish();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        BleApi.registerForNotifications(this);
        // Recreates the helper if it is missing, because onBackPressed relies on it to persist the
        // limit.
        if (deviceDataHelper == null) {
            deviceDataHelper = new DeviceDataHelper(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BleApi.unRegisterForNotifications(this);
    }
    /**
     * Presents each section as a header row followed by that section's rows. Every method below
     * walks the sections in insertion order and subtracts each section's size (its rows plus one
     * header) from position until the position falls inside a section.
     */
    private class SeparatedListAdapter extends BaseAdapter {

        /**
         * LinkedHashMap keeps the sections in the order they were added, matching the order of the
         * titles in headers.
         */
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
         * Returns an empty list for a header, [section index, row item] for a data row, and null
         * past the end. For example, with one section of three rows, position 2 is below size 4,
         * so the method returns [0, row 1].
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
            // Counts one view type for headers plus each section's own types. With this single
            // ArrayAdapter-based section the total is 2.
            int total = 1;
            for (ListAdapter adapter : sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            // Headers are type 0, and row types are shifted past it and past earlier sections'
            // types, so ListView never recycles a header view as a row. A result of -1 marks a
            // position beyond all sections.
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
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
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

    /**
     * Draws rows from the shared UserAllocationLimit list, each as a label and a checkbox that
     * mirrors isChecked.
     */
    private class ListAdapter extends ArrayAdapter<UserAllocationLimit> {

        private LayoutInflater inflater;
        private List<UserAllocationLimit> data;

        public ListAdapter(Context context, int resourceId,
                           List<UserAllocationLimit> objects) {
            super(context, resourceId, objects);
            this.data = objects;
            inflater = (LayoutInflater) Bf800UserAllocationLimitList.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Uses sectionPosition as the row index; position receives the section index from
         * SeparatedListAdapter. A recycled view is reused and fully rebound, so both the text and
         * the tick are set on every call.
         */
        public View getView(int position, int sectionPosition, final View convertView,
                            ViewGroup parent) {
            UserAllocationLimit userAllocationLimit =data.get(sectionPosition);
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_new_checkbox, null);
            }
            TextView text = (TextView) view.findViewById(R.id.lblLanguageName);
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.chkLanguage);
            text.setText(userAllocationLimit.getAllocationLimit());
            checkbox.setChecked(userAllocationLimit.isChecked());
            return view;
        }
    }
    /**
     * Row model: limit is the WeightThreshold value that is sent and saved, allocationLimit is the
     * label shown, and isChecked is the tick shown.
     */
    private class UserAllocationLimit
    {
        private int limit;
        private String allocationLimit;
        private boolean isChecked;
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
}
