/*
 * Shows the scale's user detection limit as a single-choice list of three options, for limits 2, 3
 * and 4, under one section header. The current value is read from the scale:
 * getUserAllocationLimitData shows a progress dialog, starts a 60-second timeout and sends the
 * read request. onGetScaleSetting then fills the option list and checks the reported value. A tap
 * moves the check mark and updates currentDetactionLimit. On Back that value is written to the
 * scale if it differs from the stored device configuration. SeparatedListAdapter places the header
 * at position 0 and the options after it.
 */
package com.cydezo.healthcoach.scale.sbf73;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import com.dalnenor.bleapi.events.GetScaleSetting;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF73UserAllocationLimitList extends BaseActivity {
    private  Logger log = LoggerFactory.getLogger(SBF73UserAllocationLimitList.class);
    private static final String TAG = SBF73UserAllocationLimitList.class.getSimpleName();
    /**
     * Stays null if getInstance throws. The read request and the write on Back each check for null
     * and are then skipped.
     */
    private BleApi mBleApi = null;

    private List<String> sectionList = new ArrayList<String>();
    /**
     * Shared list read directly by ListAdapter and by the click handler. It is empty until
     * onGetScaleSetting fills it, so until the reply arrives only the section header is shown.
     */
    private List<UserAllocationLimit> userAllocationLimitList = new ArrayList<UserAllocationLimit>();
    private ListAdapter userAllocationLimitAdapter = null;
    private SeparatedListAdapter separatedListAdapter = null;
    private ListView allocationLimitListView = null;
    private DeviceDataHelper deviceDataHelper = null;
    private ProgressDialog progressDialog = null;
    private Handler mHandler = new Handler();
    /**
     * Holds the selected limit. It is seeded from the stored configuration, then overwritten by
     * the scale's reply and by taps. On Back it is compared with the stored configuration to
     * decide whether to write.
     */
    private int currentDetactionLimit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbf72_user_allocation_limit_listview);
        deviceDataHelper = new DeviceDataHelper(this);

        try {
            mBleApi = BleApi.getInstance(getApplicationContext());
            mBleApi.setScaleDataTransferMode(1);
            // Skipped when getInstance throws, which leaves the value at 0.
            currentDetactionLimit = Constants.SBF73DeviceConfiguration.getUserDetectionLimits();
        } catch (BleNotEnableException e) {
            log.error("Ble feature is not enabled.", e);
            e.printStackTrace();
        } catch (BleNotSupportedException e) {
            log.error("Ble feature is not supported.", e);
            e.printStackTrace();
        }
        // Besides building the header list, this shows the progress dialog and sends the BLE read
        // request. The reply handler calls notifyDataSetChanged on both adapters created below.
        prepereSectionList();
        userAllocationLimitAdapter = new ListAdapter(this, R.layout.list_item_new_checkbox, userAllocationLimitList);
        separatedListAdapter = new SeparatedListAdapter(this);
        for (String sectionName : sectionList) {
            // With the single section here, the list is laid out as header at position 0 and
            // options at positions 1 to 3, all served by this one adapter.
            separatedListAdapter.addSection(sectionName, userAllocationLimitAdapter);
        }
        allocationLimitListView = (ListView) findViewById(R.id.list);
        allocationLimitListView.setAdapter(separatedListAdapter);
        allocationLimitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Because position 0 is the header, list position p maps to item p-1. The loop
                // checks that one item and unchecks every other. Example: tapping position 2
                // checks the limit-3 option and sets currentDetactionLimit to 3.
                for (int index = 1; index <= userAllocationLimitList.size(); index++) {
                    if (position == index) {
                        userAllocationLimitList.get(index - 1).setChecked(true);
                        currentDetactionLimit = userAllocationLimitList.get(index - 1).getLimit();
                    } else {
                        userAllocationLimitList.get(index - 1).setChecked(false);
                    }
                }
                // Both adapters are notified so the ListView rebinds every checkbox to its new
                // state.
                userAllocationLimitAdapter.notifyDataSetChanged();
                separatedListAdapter.notifyDataSetChanged();
                // Header rows are disabled through isEnabled, so a click always arrives with
                // position 1 or higher and position - 1 is a valid index.
                Log.i(TAG, userAllocationLimitList.get(position - 1).getAllocationLimit());
            }
        });
        displayToolbar();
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

    /**
     * Runs when the scale reports its settings. It cancels the pending timeout and closes the
     * dialog, then builds the three options on the UI thread, where the list and adapters are
     * touched.
     */
    @Subscribe
    public void onGetScaleSetting(final GetScaleSetting event) {
        if (event != null) {
            mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentDetactionLimit = event.getDetectionLimit();
                    // Any reported value other than 2, 3 or 4 is replaced by 3, and the middle
                    // option is checked. Example: a report of 0 becomes 3, so Back writes 3 if the
                    // stored configuration holds a different value.
                    if (currentDetactionLimit != 2 && currentDetactionLimit != 3 && currentDetactionLimit != 4) {
                        currentDetactionLimit = 3;
                        UserAllocationLimit allocationLimit1 = new UserAllocationLimit();
                        allocationLimit1.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit1));
                        allocationLimit1.setChecked(false);
                        allocationLimit1.setLimit(2);

                        userAllocationLimitList.add(allocationLimit1);


                        UserAllocationLimit allocationLimit2 = new UserAllocationLimit();
                        allocationLimit2.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit2));
                        allocationLimit2.setChecked(true);
                        allocationLimit2.setLimit(3);

                        userAllocationLimitList.add(allocationLimit2);

                        UserAllocationLimit allocationLimit3 = new UserAllocationLimit();
                        allocationLimit3.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit3));
                        allocationLimit3.setChecked(false);
                        allocationLimit3.setLimit(4);

                        userAllocationLimitList.add(allocationLimit3);
                        userAllocationLimitAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                    } else {
                        // In this branch the reported value is valid, and exactly the option whose
                        // limit equals it is checked.
                        UserAllocationLimit allocationLimit1 = new UserAllocationLimit();
                        allocationLimit1.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit1));
                        if (currentDetactionLimit == 2) {
                            allocationLimit1.setChecked(true);
                        } else {
                            allocationLimit1.setChecked(false);
                        }
                        allocationLimit1.setLimit(2);

                        userAllocationLimitList.add(allocationLimit1);


                        UserAllocationLimit allocationLimit2 = new UserAllocationLimit();
                        allocationLimit2.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit2));
                        if (currentDetactionLimit == 3) {
                            allocationLimit2.setChecked(true);
                        } else {
                            allocationLimit2.setChecked(false);
                        }
                        allocationLimit2.setLimit(3);

                        userAllocationLimitList.add(allocationLimit2);

                        UserAllocationLimit allocationLimit3 = new UserAllocationLimit();
                        allocationLimit3.setAllocationLimit(getResources().getString(R.string.SBF72_userAllocation_Limit3));
                        if (currentDetactionLimit == 4) {
                            allocationLimit3.setChecked(true);
                        } else {
                            allocationLimit3.setChecked(false);
                        }
                        allocationLimit3.setLimit(4);

                        userAllocationLimitList.add(allocationLimit3);
                        userAllocationLimitAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();

                    }
                }
            });
        }
    }


    /**
     * One option row: the label text, the checked flag shown as the checkbox, and the numeric
     * limit that is written to the scale.
     */
    private class UserAllocationLimit {
        private String allocationLimit = null;
        private boolean isChecked = false;
        private int limit = 0;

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
     * Binds options to checkbox rows. SeparatedListAdapter calls the four-argument getView below,
     * passing the item index within the section.
     */
    private class ListAdapter extends ArrayAdapter<UserAllocationLimit> {
        private LayoutInflater inflater;
        private List<UserAllocationLimit> data = new ArrayList<>();


        public ListAdapter(Context context, int textViewResourceId, List<UserAllocationLimit> objects) {
            super(context, textViewResourceId, objects);
            this.data = objects;
            inflater = (LayoutInflater) SBF73UserAllocationLimitList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        public View getView(int section, int position, View convertView, ViewGroup parent) {
            View view = null;
            UserAllocationLimit listItem = data.get(position);


            // A new row is inflated only when no recycled view is given. Both branches rebind the
            // label and checkbox, because a recycled row still shows the previous item's state.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_item_new_checkbox, null);
                TextView prefrenceText = (TextView) view.findViewById(R.id.lblLanguageName);
                CheckBox prefrenceSetting = (CheckBox) view.findViewById(R.id.chkLanguage);
                prefrenceText.setText(listItem.getAllocationLimit());
                prefrenceSetting.setChecked(listItem.isChecked());


            } else {
                view = convertView;
                TextView prefrenceText = (TextView) view.findViewById(R.id.lblLanguageName);
                CheckBox prefrenceSetting = (CheckBox) view.findViewById(R.id.chkLanguage);
                prefrenceText.setText(listItem.getAllocationLimit());
                prefrenceSetting.setChecked(listItem.isChecked());


            }
            return view;
        }
    }


    /**
     * Flattens sections into one list: each section contributes its header row followed by its
     * items. Every method walks the sections in insertion order, subtracting each section's size
     * (items + 1) from the position until the position falls inside one.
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


        /**
         * Returns [section index, item] for an item row, an empty list for a header, and null past
         * the end. Example with 3 items: position 3 is below size 4, so it returns [0, item 2].
         * Position 4 becomes 0 after subtracting 4, the loop ends, and the result is null.
         */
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


        /**
         * With the inner adapter reporting one view type, this yields 2: headers plus option rows.
         */
        public int getViewTypeCount() {
            // assume that headers count as one, then total all sections
            int total = 1;
            for (ListAdapter adapter : this.sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }


        /**
         * Headers get type 0. Item rows get 1 plus the inner adapter's type, offset by the earlier
         * sections' type counts so types from different sections never collide. Positions past the
         * end give -1.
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
         * Only header rows have type 0, so headers report disabled and cannot be clicked. The
         * click handlers rely on this.
         */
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

    private void prepereSectionList() {
        sectionList = new ArrayList<String>();
        sectionList.add(getResources().getString(R.string.Settings_BF800_lblUserDetectionLimits));
        getUserAllocationLimitData();
    }

    /**
     * The dialog is created once and reused. It cannot be cancelled, so it stays until the reply
     * arrives, the 60000 ms (60 s) timeout fires, Back is pressed or the screen pauses.
     */
    public void getUserAllocationLimitData() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_dialog_desc));
        }
        progressDialog.show();
        mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60 * 1000);
        // Without BLE no request is sent, and the dialog waits for the timeout.
        if (mBleApi != null) {
            mBleApi.readScaleSetting("SBF73");
        }
    }

    /**
     * The timeout only dismisses the dialog; the option list stays empty if no reply came.
     */
    private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The scale is written only when the selection differs from the stored configuration. The
        // stored device unit, the false flag and the model string are passed along with the new
        // limit.
        if (mBleApi != null && Constants.SBF73DeviceConfiguration != null && this.currentDetactionLimit != Constants.SBF73DeviceConfiguration.getUserDetectionLimits()) {
            mBleApi.writeScaleData(currentDetactionLimit, Constants.SBF73DeviceConfiguration.getDeviceUnit(), false, "SBF73");
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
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
                ApplicationMgmt.closeSbf73UserManagement();
                ApplicationMgmt.closeSbf73SelectedScaleSettings();
                finish();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregistration in onPause, so the @Subscribe handlers are registered only
        // while the screen is resumed.
        BleApi.registerForNotifications(this);
        if(deviceDataHelper == null) {
            deviceDataHelper = new DeviceDataHelper(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BleApi.unRegisterForNotifications(this);
        // Cancels the pending timeout and closes the dialog so neither outlives the visible
        // screen.
        mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
