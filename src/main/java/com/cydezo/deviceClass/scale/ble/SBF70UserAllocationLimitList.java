/*
 * Lets the user pick one of three user detection limits for a BLE scale from a single-choice list
 * under one section header, then applies the choice when leaving. onCreate reads the stored limit,
 * switches the scale to data transfer mode 1 and builds the three options with the stored one
 * checked. It wraps them in a ListAdapter inside a SeparatedListAdapter that puts a header row
 * before each section. A click checks exactly one option and records its limit. onBackPressed
 * compares that limit with the stored configuration and, if it changed, sends the matching weight
 * thresholds to the scale and persists the configuration.
 */
package com.cydezo.deviceClass.scale.ble;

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
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF70UserAllocationLimitList extends BaseActivity {

    private static final String TAG = SBF70UserAllocationLimitList.class.getSimpleName();
    private Logger log = LoggerFactory.getLogger(SBF70UserAllocationLimitList.class);
    private BleApi mBleApi = null;
    private List<String> sectionList = new ArrayList<String>();
    private List<UserAllocationLimit> userAllocationLimitList = new ArrayList<UserAllocationLimit>();
    private ListAdapter userAllocationLimitAdapter = null;
    private SeparatedListAdapter separatedListAdapter = null;
    private DeviceDataHelper deviceDataHelper = null;
    /**
     * Starts as the stored configuration value and then holds the limit of the last clicked
     * option; onBackPressed compares it with the stored value.
     */
    private int currentDetactionLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bf800_user_allocation_limit_listview);
        deviceDataHelper = new DeviceDataHelper(this);
        currentDetactionLimit = Constants.BF800DeviceConfiguration.getUserDetectionLimits();
        try {
            mBleApi = BleApi.getInstance(getApplicationContext());
            mBleApi.setScaleDataTransferMode(1);

        } catch (BleNotEnableException e) {
            log.error("Ble feature is not enabled.", e);
        } catch (BleNotSupportedException e) {
            log.error("Ble feature is not supported.", e);
        }

        // Must run before the adapter is built: it replaces userAllocationLimitList, and the
        // adapter and the click handler must share that same list instance.
        prepereSectionList();

        userAllocationLimitAdapter = new ListAdapter(this,
                R.layout.list_item_new_checkbox, userAllocationLimitList);

        separatedListAdapter = new SeparatedListAdapter(this);

        for (String section : sectionList) {
            separatedListAdapter.addSection(section, userAllocationLimitAdapter);
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(separatedListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the section header, so row i maps to list index i - 1, and every
                // option is unchecked except the clicked one. Example: a click at position 2
                // checks the second option and copies its limit.
                for (int i = 1; i <= userAllocationLimitList.size(); i++) {

                    // this is the selected item
                    if (position == i) {
                        userAllocationLimitList.get(i - 1).setChecked(true);
                        currentDetactionLimit = userAllocationLimitList.get(i - 1).getLimit();
                    }
                    // deselect previous selected item
                    else {
                        userAllocationLimitList.get(i - 1).setChecked(false);
                    }
                }
                // Both adapters are notified so the merged list redraws the checkboxes.
                userAllocationLimitAdapter.notifyDataSetChanged();
                separatedListAdapter.notifyDataSetChanged();
                Log.i(TAG, userAllocationLimitList.get(position - 1).getAllocationLimit());

            }
        });

        displayToolbar();
    }

    private void displayToolbar() {
        //toolbar should be visible
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar shows an empty title and hides its info and save buttons; the choice is
        // applied on back navigation instead.
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView infoButton = toolbar.findViewById(R.id.ivInfo);
        //Info button should not be visible.
        infoButton.setVisibility(View.GONE);
        TextView saveImageViewTextButton = toolbar.findViewById(R.id.tvSave);
        //save button should not be visible.
        saveImageViewTextButton.setVisibility(View.GONE);
    }

    private void prepereSectionList() {
        // Only one section is created, so the merged list has one header followed by the three
        // options.
        sectionList = new ArrayList<String>();
        sectionList.add(getResources().getString(com.dalnenor.bleapi.R.string.Settings_BF800_lblUserDetectionLimits));

        userAllocationLimitList = getUserAllocationLimitData();

    }

    /**
     * Builds the three options in fixed order: sensitive, normal, permissive. Each one is checked
     * when the current value equals 1, 2 or 3 respectively. The limit stored in each option comes
     * from the matching WeightThreshold value, which is what a click later copies into
     * currentDetactionLimit.
     */
    public ArrayList<UserAllocationLimit> getUserAllocationLimitData() {
        UserAllocationLimit userAllocationLimit;
        ArrayList<UserAllocationLimit> userAllocationLimits = new ArrayList<UserAllocationLimit>();

        userAllocationLimit = new UserAllocationLimit();
        userAllocationLimit.setAllocationLimit(getResources().getString(com.dalnenor.bleapi.R.string.UserAllocationLimit_Sensitive));
        if (currentDetactionLimit == 1)
            userAllocationLimit.setChecked(true);
        else
            userAllocationLimit.setChecked(false);
        userAllocationLimit.setLimit(WeightThreshold.UD_Sensitive.getValue());
        userAllocationLimits.add(userAllocationLimit);

        userAllocationLimit = new UserAllocationLimit();
        userAllocationLimit.setAllocationLimit(getResources().getString(com.dalnenor.bleapi.R.string.UserAllocationLimit_Normal));
        if (currentDetactionLimit == 2)
            userAllocationLimit.setChecked(true);
        else
            userAllocationLimit.setChecked(false);
        userAllocationLimit.setLimit(WeightThreshold.UD_Normal.getValue());
        userAllocationLimits.add(userAllocationLimit);

        userAllocationLimit = new UserAllocationLimit();
        userAllocationLimit.setAllocationLimit(getResources().getString(com.dalnenor.bleapi.R.string.UserAllocationLimit_Permissive));
        if (currentDetactionLimit == 3)
            userAllocationLimit.setChecked(true);
        else
            userAllocationLimit.setChecked(false);
        userAllocationLimit.setLimit(WeightThreshold.UD_Generous.getValue());
        userAllocationLimits.add(userAllocationLimit);

        return userAllocationLimits;

    }

    @Override
    public void onBackPressed() {
        // Thresholds are applied only when the chosen limit differs from the stored one.
        super.onBackPressed();
        if (currentDetactionLimit != Constants.BF800DeviceConfiguration.getUserDetectionLimits()) {
            // Each WeightThreshold value selects a fixed pair: sensitive sends 1.0 and 2.0, normal
            // sends 2.0 and 22.0, and generous sends 4.0 and 22.0. A value that matches none of
            // them sends nothing, yet it is still stored below.
            if (currentDetactionLimit == WeightThreshold.UD_Sensitive.getValue())
                setReferDefinitionToWeightThreshold(1.0, 2.0);
            else if (currentDetactionLimit == WeightThreshold.UD_Normal.getValue())
                setReferDefinitionToWeightThreshold(2.0, 22.0);
            else if (currentDetactionLimit == WeightThreshold.UD_Generous.getValue())
                setReferDefinitionToWeightThreshold(4.0, 22.0);

            // The new limit is written into the shared configuration and persisted through the
            // device helper.
            Constants.BF800DeviceConfiguration.setUserDetectionLimits(currentDetactionLimit);
            deviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
        }
    }

    private void setReferDefinitionToWeightThreshold(double threshold1, double threshold2) {
        // Skipped when getInstance threw in onCreate and left mBleApi null; the doubles are cast
        // to float for the API.
        if (mBleApi != null)
            mBleApi.setReferDefinitionToWeightThreshold((float) threshold1, (float) threshold2);
    }

    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }

    /**
     * One row of the list: its display label, whether its checkbox is ticked, and the limit value
     * it carries.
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

    /**
     * Holds the same list instance as the activity, so changes made by the click handler appear
     * after notifyDataSetChanged.
     */
    private class ListAdapter extends ArrayAdapter<UserAllocationLimit> {
        private List<UserAllocationLimit> data;
        private LayoutInflater inflater;

        public ListAdapter(Context context, int layoutResourceId,
                           List<UserAllocationLimit> data) {
            super(context, layoutResourceId, data);
            this.data = data;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * This is not an override of ArrayAdapter.getView, since it takes an extra section
         * argument; SeparatedListAdapter calls it directly with the index inside the section. A
         * passed convertView is reused, and only a null one causes a new inflate.
         */
        public View getView(int categoryIndex, int indexInSection, View convertView,
                            ViewGroup parent) {
            UserAllocationLimit userAllocationLimit = data.get(indexInSection);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_new_checkbox,
                        null);
            }

            TextView lblLanguageName = (TextView) convertView
                    .findViewById(R.id.lblLanguageName);
            CheckBox chkItem = (CheckBox) convertView.findViewById(R.id.chkLanguage);

            lblLanguageName.setText(userAllocationLimit.getAllocationLimit());
            chkItem.setChecked(userAllocationLimit.isChecked());
            return convertView;
        }
    }

    /**
     * Flattens its sections into one list in which each section takes one header row plus its
     * adapter's rows. Example: one section with three options gives four rows, position 0 being
     * the header and positions 1 to 3 mapping to options 0 to 2.
     */
    private class SeparatedListAdapter extends BaseAdapter {
        /**
         * LinkedHashMap keeps sections in insertion order, which the position walks below rely on
         * to match the order of headers.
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
         * Returns an empty list for a header row, a pair of section index and item for an item
         * row, and null past the last row. Example: position 2 with one three-item section gives
         * [0, second option].
         */
        public List<Object> getItem(int position) {
            List<Object> list = new ArrayList<Object>();
            int sectionIndex = 0;
            for (Object section : this.sections.keySet()) {
                ListAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;

                if (position == 0)
                    return list;
                if (position < size) {
                    list.add(sectionIndex);
                    list.add(adapter.getItem(position - 1));
                    return list;
                }

                position -= size;
                sectionIndex++;
            }
            return null;
        }

        @Override
        public int getCount() {
            int total = 0;
            // Adds one header row per section on top of its items, so three options give 4.
            for (ListAdapter adapter : sections.values())
                total += adapter.getCount() + 1;
            return total;
        }

        @Override
        public int getViewTypeCount() {
            // One view type covers all headers, plus each adapter's own types; with one
            // ArrayAdapter-based section the result is 2.
            int total = 1;
            for (ListAdapter adapter : sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }

        /**
         * Header rows are type 0; item rows are shifted past the header type and the types of
         * earlier sections, and -1 means the position lies beyond the list.
         */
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

        /**
         * Header rows report disabled, so the ListView does not treat them as clickable options.
         */
        public boolean isEnabled(int position) {
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                ListAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;

                // Headers are drawn by the headers ArrayAdapter with list_header, and items by
                // ListAdapter's section-aware getView.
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
            return position;
        }

    }

    @Subscribe
    public void onDeviceDisconnected(Bf800DeviceDisconnected event) {
        // On disconnect, the user management and scale settings screens are closed and this one
        // finishes, all on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationMgmt.closeBf800UserManagement();
                ApplicationMgmt.closebf800SelectedScaleSettings();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BleApi.registerForNotifications(this);
        // Recreates the helper if it is null, so onBackPressed can still persist the
        // configuration.
        if (deviceDataHelper == null)
            deviceDataHelper = new DeviceDataHelper(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means the disconnect handler runs only while the screen is in the
        // foreground.
        BleApi.unRegisterForNotifications(this);
    }
}
