/*
 * Lets the user pick the SBF73 scale's weight unit (kg, lb or st) from a list that has one header
 * row. On creation it sets the BLE transfer mode to 1, shows a progress dialog and asks the scale
 * for its settings. The GetScaleSetting event then fills imperialUnitList, checks the scale's
 * current unit and rebinds the list. ListAdapter draws each unit row with a check box, and
 * SeparatedListAdapter puts the header in front of those rows, so list position p maps to
 * imperialUnitList entry p - 1. Once the settings have arrived, tapping a row writes the new unit
 * to the scale when it differs from the stored device configuration.
 */
package com.cydezo.healthcoach.scale.sbf73;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.GetScaleSetting;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.SettingsInfoScreen;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF73ImperialUnitSelectionList extends BaseActivity {
    /** Tag. */
    private static final String TAG = SBF73ImperialUnitSelectionList.class.getSimpleName();
    private Logger log = LoggerFactory.getLogger(SBF73ImperialUnitSelectionList.class);
    /** The mble api. */
    private BleApi mBleApi = null;
    /** The section list. */
    private ArrayList<String> sectionList = null;
    /** create the instance of Imperial unit List */
    private ArrayList<ImperialUnit> imperialUnitList = null;
    /** The imperial unit list adapter. */
    private ListAdapter imperialUnitListAdapter = null;
    /** The separated list adapter. */
    private SeparatedListAdapter separatedListAdapter = null;
    /** The device data helper. */
    private DeviceDataHelper deviceDataHelper = null;
    /** The unit selection list view. */
    private ListView unitSelectionListView = null;
    private ImageView btnUnitInfo = null;
    /**
     * Created on the first settings request and reused after that. It is not cancelable, so it
     * closes only when the settings arrive or the 60-second timeout below runs.
     */
    private ProgressDialog progressDialog = null;
    Handler handler = new Handler();
    private String currentScaleName = "SBF73";
    private Handler mHandler = new Handler();
    /**
     * Posted 60000 ms after each settings request. It checks isShowing, so it does nothing when
     * the response has already closed the dialog.
     */
    private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };
    /**
     * Unit code of the checked entry: 0 for kg, 1 for lb and 2 for st, matching the codes set on
     * the entries in onGetScaleSetting. It is first filled from the scale's reported unit and then
     * changed by row taps.
     */
    private int currentUnit;
    private Utilities utility;

    /**
     * Call On Create when Activity get loaded.
     *
     * @param savedInstanceState The instance of the saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sbf72_imperial_unit_selection_listview);
        this.deviceDataHelper = new DeviceDataHelper(this);
        try {
            this.mBleApi = BleApi.getInstance(this);
            // SBF73UserAllocation sets this back to 0 in openTabActivity when it leaves for the
            // tab screen with a mode other than 0.
            mBleApi.setScaleDataTransferMode(1);
        } catch (BleNotEnableException e) {
            // If getInstance throws, mBleApi stays null. The settings request and the unit write
            // both check for null and are skipped, and onResume replaces the field with the result
            // of checkConnectionStatus.
            this.log.error("Ble feature is not enabled.", e);
            e.printStackTrace();
        } catch (BleNotSupportedException e) {
            this.log.error("Ble feature is not supported.", e);
            e.printStackTrace();
        }

        // Starts empty. The adapter is built on this same list, so entries added later in
        // onGetScaleSetting appear once the adapters are notified or rebound.
        this.imperialUnitList = new ArrayList<ImperialUnit>();
        this.imperialUnitListAdapter = new ListAdapter(SBF73ImperialUnitSelectionList.this,
                R.layout.list_item_new_checkbox, this.imperialUnitList);

        this.separatedListAdapter = new SeparatedListAdapter(this);
        // add all sections to the list
        prepareSectionList();

        // At this point sectionList holds the single header title, so the adapter gets one section
        // whose rows come from imperialUnitListAdapter.
        for (String str : this.sectionList) {
            this.separatedListAdapter.addSection(str, this.imperialUnitListAdapter);
        }
        this.unitSelectionListView = (ListView) findViewById(R.id.list);
        this.unitSelectionListView.setAdapter(this.separatedListAdapter);
        unitSelectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Position 0 is the header row, so positions 1 to size map to entries i - 1. For
                // example, tapping position 2 checks the lb entry (index 1), sets currentUnit to 1
                // and unchecks the others. This first listener only updates the display and does
                // not write to the scale.
                for (int i = 1; i <= imperialUnitList.size(); i++) {
                    if (index == i) {
                        imperialUnitList.get(i - 1).setChecked(true);
                        currentUnit = imperialUnitList.get(i - 1).getUnit();
                    } else {
                        imperialUnitList.get(i - 1).setChecked(false);
                    }
                }

                imperialUnitListAdapter.notifyDataSetChanged();
                separatedListAdapter.notifyDataSetChanged();
                Log.i(TAG, imperialUnitList.get(index - 1).getUnitName());
            }
        });

        this.btnUnitInfo = (ImageView) findViewById(R.id.btnUnitInfo);
        this.btnUnitInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SBF73ImperialUnitSelectionList.this, SettingsInfoScreen.class);
                intent.putExtra("currentCheckpoint", 5);
                startActivity(intent);
            }
        });

    }



    /**
     * Add the Imperial unit header to the list screen and request the unit data.
     */
    private void prepareSectionList() {
        /** Add Imperial unit Header */
        this.sectionList = new ArrayList<String>();
        this.sectionList.add(this.getResources().getString(R.string.BF800ImpirialUnit_lblImppirialUnit));

        // The request goes out during onCreate, before the ListView is looked up. The answer
        // arrives later as a GetScaleSetting event, which is handled on the UI thread.
        getImperialUnitData();
    }

    /**
     * Otto subscriber for the scale disconnect event; onResume also calls it directly when the
     * connection check returns null. The work goes through runOnUiThread because it closes other
     * screens and finishes this one.
     */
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


    /**
     * Each finish of this activity, including the one on the disconnect path, also sets the shared
     * Constants.IS_NEW_TASK flag to true.
     */
    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Each call shows the progress dialog and arms a 60-second timeout that closes it. It asks the
     * scale for its SBF73 settings only when a BLE instance exists; without one, only the timeout
     * closes the dialog.
     */
    public void getImperialUnitData() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(SBF73ImperialUnitSelectionList.this);
            progressDialog.setTitle("");
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_dialog_desc));

        }
        progressDialog.show();
        mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60000);
        if (mBleApi != null) {
            this.mBleApi.readScaleSetting("SBF73");
        }

    }

    /**
     * Builds the three unit entries from the reported unit code and shows them. For example, an
     * event with unit 1 yields kg unchecked, lb checked and st unchecked. Entries are appended to
     * imperialUnitList without clearing it, and a null event skips the building but still rebinds
     * the list.
     */
    @Subscribe
    public void onGetScaleSetting(final GetScaleSetting event) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (event != null) {

                    // The timeout posted in getImperialUnitData later finds the dialog hidden and
                    // does nothing.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    currentUnit = event.getUnit();
                    ImperialUnit kg = new ImperialUnit();
                    kg.setUnitName(getResources().getString(R.string.ImperionUnit_kg));
                    if (currentUnit == 0) {
                        kg.setChecked(true);
                    } else {
                        kg.setChecked(false);
                    }
                    kg.setUnit(0);
                    imperialUnitList.add(kg);

                    ImperialUnit lb = new ImperialUnit();
                    lb.setUnitName(getResources().getString(R.string.ImperionUnit_lb));
                    if (currentUnit == 1) {
                        lb.setChecked(true);
                    } else {
                        lb.setChecked(false);
                    }
                    lb.setUnit(1);
                    imperialUnitList.add(lb);
                    ImperialUnit st = new ImperialUnit();
                    st.setUnitName(getResources().getString(R.string.ImperionUnit_st));
                    if (currentUnit == 2) {
                        st.setChecked(true);
                    }else{
                        st.setChecked(false);
                    }
                    st.setUnit(2);
                    imperialUnitList.add(st);

                    // unknown unit from the scale: fall back to the app's format
                    if (currentUnit > 4 || currentUnit < 0){
                        // A code below 0 or above 4 matched none of the checks above, so one entry
                        // is chosen from the app format: index 1 (lb) for "Imperial", otherwise
                        // index 0 (kg).
                        if ("Imperial".equals(Constants.METRIC_FORMAT)) {
                                imperialUnitList.get(1).setChecked(true);
                        } else {
                                imperialUnitList.get(0).setChecked(true);
                        }
                    }
                }
                // Re-adding the header section and resetting the adapter makes the ListView pick
                // up the new rows. The title is already a key in the LinkedHashMap, so the map
                // still holds a single section.
                for (String str : sectionList) {
                    separatedListAdapter.addSection(str, imperialUnitListAdapter);
                }
                unitSelectionListView.setAdapter(separatedListAdapter);
                // Replaces the listener set in onCreate. The position-to-entry mapping is the
                // same, but here a tap can also send the unit to the scale.
                unitSelectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                        for (int i = 1; i <= imperialUnitList.size(); i++) {
                            if (index == i) {
                                imperialUnitList.get(i - 1).setChecked(true);
                                currentUnit = imperialUnitList.get(i - 1).getUnit();
                            } else {
                                imperialUnitList.get(i - 1).setChecked(false);
                            }
                            }

                            imperialUnitListAdapter.notifyDataSetChanged();
                            separatedListAdapter.notifyDataSetChanged();
                            log.debug("Selected Unit => " + imperialUnitList.get(index - 1).getUnitName());

                        // Writes only when the stored SBF73 configuration is known and its unit
                        // differs from the tapped one, so tapping the current unit sends nothing.
                        // The stored user detection limits are sent back unchanged together with
                        // the new unit code.
                        if(mBleApi != null && Constants.SBF73DeviceConfiguration!= null){
                            if(currentUnit != Constants.SBF73DeviceConfiguration.getDeviceUnit()){
                                mBleApi.writeScaleData(Constants.SBF73DeviceConfiguration.getUserDetectionLimits(), currentUnit, true, "SBF73");
                            }
                        }
                        }
                });
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // checkConnectionStatus supplies the BLE instance to use. A null result is handled like a
        // disconnect event, which closes this screen.
        mBleApi = checkConnectionStatus(SBF73ImperialUnitSelectionList.this, "SBF73", mBleApi);
        if(mBleApi == null){
            onDeviceDisconnected(new SBF73DeviceDisconnected());
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Called on every pause, paired with the connection check that runs on every resume.
        BleApi.unRegisterForNotifications(SBF73ImperialUnitSelectionList.this);
    }

    /**
     * Row model for one weight unit: its display name, the unit code written to the scale, and
     * whether its check box is ticked.
     */
    private class ImperialUnit {
        private boolean isChecked;

        private int unit;

        private String unitName;

        public String getUnitName() {
            return unitName;
        }

        public void setUnitName(String unitName) {
            this.unitName = unitName;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }

        public int getUnit() {
            return unit;
        }

        public void setUnit(int unit) {
            this.unit = unit;
        }

    }

    /**
     * ListAdapter: shows each unit of the list with a check box for the current unit.
     */
    private class ListAdapter extends ArrayAdapter<ImperialUnit> {

        private List<ImperialUnit> data;
        private LayoutInflater inflater;

        public ListAdapter(Context context, int textViewResourceId, List<ImperialUnit> data) {
            super(context, textViewResourceId, data);
            // Keeps a reference to the same list that was given to ArrayAdapter, so getView always
            // reads the current entries.
            this.data = data;
            this.inflater = (LayoutInflater) SBF73ImperialUnitSelectionList.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Overload called by SeparatedListAdapter. The section argument is ignored and position is
         * already an index into this adapter's list. A recycled view is reused when one is given,
         * and both the label and the check box are set on every call, so a reused row never keeps
         * old values.
         */
        public View getView(int section, int position, View convertView, ViewGroup parent) {
            ImperialUnit item = this.data.get(position);
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_item_new_checkbox, null);
            }

            TextView lblLanguage = (TextView) convertView.findViewById(R.id.lblLanguageName);
            CheckBox chkLanguage = (CheckBox) convertView.findViewById(R.id.chkLanguage);
            lblLanguage.setText(item.getUnitName());
            chkLanguage.setChecked(item.isChecked());

            return convertView;
        }

    }

    /**
     * The Class are used to display the Section List.
     */
    private class SeparatedListAdapter extends BaseAdapter {

        /**
         * Keyed by header title in insertion order, so sections appear in the order they were
         * first added; each value supplies that section's rows.
         */
        public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
        /**
         * Header titles in list order. getView asks this adapter for the header at the current
         * section index.
         */
        public final ArrayAdapter<String> headers;
        public final static int TYPE_SECTION_HEADER = 0;

        public SeparatedListAdapter(Context context) {
            this.headers = new ArrayAdapter<String>(context, R.layout.list_header);
        }

        public void addSection(String section, ListAdapter adapter) {
            this.headers.add(section);
            this.sections.put(section, adapter);
        }

        /**
         * Walks the sections, each taking one header row followed by its items. Returns an empty
         * list for a header position, [section index, item] for an item position, and null past
         * the end. For example, with one section of 3 units, position 2 gives [0, lb entry].
         */
        public List<Object> getItem(int position) {
            List<Object> list = new ArrayList<Object>();
            int section = 0;
            for (Object olist : this.sections.keySet()) {
                ListAdapter adapter = this.sections.get(olist);
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return list;
                }
                if (position < size) {
                    list.add(section);
                    list.add(adapter.getItem(position - 1));
                    return list;
                }

                // otherwise jump into next section
                position -= size;
                section++;
            }
            return null;
        }

        public int getCount() {
            // total together all sections, plus one for each section header
            int total = 0;
            // For example, one section with 3 units gives a count of 4.
            for (ListAdapter adapter : this.sections.values()) {
                total += adapter.getCount() + 1;
            }
            return total;
        }

        /**
         * One type for headers plus each section's item type count. With one ArrayAdapter section,
         * which reports a single type, the total is 2.
         */
        public int getViewTypeCount() {
            // assume that headers count for one, then total added with views in our list
            int total = 1;
            for (ListAdapter adapter : this.sections.values()) {
                total += adapter.getViewTypeCount();
            }
            return total;
        }

        /**
         * Headers are type 0. Item types start at 1 and are shifted by each earlier section's type
         * count, so they never equal the header type. Returns -1 past the end.
         */
        public int getItemViewType(int position) {
            int type = 1;
            for (Object section : this.sections.keySet()) {
                ListAdapter adapter = this.sections.get(section);
                int size = adapter.getCount() + 1;

                if (position == 0) {
                    return TYPE_SECTION_HEADER;
                }
                if (position < size) {
                    return type + adapter.getItemViewType(position - 1);
                }

                // otherwise jump into next section
                position -= size;
                type += adapter.getViewTypeCount();
            }
            return -1;
        }

        /**
         * Header positions report as disabled, so ListView does not dispatch item clicks for them
         * and the tap listeners see only unit rows.
         */
        public boolean isEnabled(int position) {
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        /**
         * Uses the same header-plus-items walk as getItem. A section's first position draws its
         * header from headers at the section index, and later positions call the unit adapter's
         * overload with position - 1. Because getItemViewType separates headers from items,
         * ListView offers each kind only its own recycled views.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            int section = 0;
            for (Object olist : this.sections.keySet()) {
                ListAdapter adapter = this.sections.get(olist);
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return this.headers.getView(section, convertView, parent);
                }

                if (position < size) {
                    return adapter.getView(section, position - 1, convertView, parent);
                }

                // otherwise jump into next section
                position -= size;
                section++;

            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }
    }
}
