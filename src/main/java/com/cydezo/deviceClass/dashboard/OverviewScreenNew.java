/*
 * Builds the dashboard fragment, which shows one card each for weight, blood pressure, activity
 * and sleep, filled with the latest stored reading. The user can reorder and hide the cards in an
 * edit mode. initializeLists queries the data helpers and a preference file into listData and
 * filteredListData. manageCategoryRecyclerView hands the filtered list to the inner
 * DataListAdapter, whose set*Details methods read the cached date strings and helper values.
 * Between onStart and onPause the fragment listens on BleApi's notification bus, refreshing cards
 * on new data and reconnecting to the strongest trusted scale.
 */
package com.cydezo.deviceClass.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.dalnenor.bleapi.events.AnotherScaleFound;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.BottomsheetAddMeasurementOrDevice;
import com.cydezo.common.utility.extendedControls.SHCInformationDialog;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.extendedControls.ToolbarManagement;
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks;
import com.cydezo.common.utility.helperClass.callbacks.ItemTouchHelperAdapter;
import com.cydezo.common.utility.helperClass.callbacks.ItemTouchHelperViewHolder;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.common.utility.helperClass.callbacks.SimpleItemTouchHelperCallback;
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack;
import com.cydezo.deviceClass.activity.ActivityFragmentNew;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.bloodPressure.BloodPressureFragmentNew;
import com.cydezo.deviceClass.scale.WeightFragmentNew;
import com.cydezo.deviceClass.sleep.SleepFragmentNew;
import com.cydezo.models.DeviceClass;
import com.cydezo.settings.ActivityMyDevicesCategory;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its fields are shared by the lifecycle callbacks, the bus subscribers and the inner adapter. The
 * adapter reads weightDate, bloodDate, activityDate, sleepDate, chkHashMap and the preferences
 * directly rather than through parameters. Subscribers that change this state do so inside
 * runOnUiThread, so the adapter and the subscribers work on the same thread.
 */
public class OverviewScreenNew extends Fragment {
    private final Logger log = LoggerFactory.getLogger(OverviewScreenNew.class);   // Logging
    private static final String TAG = OverviewScreenNew.class.getSimpleName();
    /**
     * The dashboard screen views.
     */
    private View overviewScreen = null;

    /**
     * The constant to identify Weight values from arrays, lists, string, etc
     */
    private final String WEIGHT = "weight"; /**ShowDevice Enable/Disable*/

    /**
     * The constant to identify BloodPressure values from arrays, lists, string, etc
     */
    private final String BLOODPRESSURE = "bloodpressure"; /**ShowDevice Enable/Disable*/

    /**
     * The constant to identify Activity values from arrays, lists, string, etc
     */
    private final String ACTIVITY = "activity"; /**ShowDevice Enable/Disable*/

    /**
     * The constant to identify Sleep values from arrays, lists, string, etc
     */
    private final String SLEEP = "sleep"; /**ShowDevice Enable/Disable*/


    /**
     * Reused by each navigation method, but every use starts a fresh transaction with
     * beginTransaction before calling replace. A committed transaction is therefore never touched
     * again.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * The four detail fragments are first created in onCreateView. The start*Screen methods
     * replace them with new instances. Card clicks always commit whichever instance the field
     * holds at that moment, and the isXScreenVisible checks read the same fields.
     */
    private WeightFragmentNew weightFragmentNew;
    private BloodPressureFragmentNew bloodPressureFragmentNew;
    private ActivityFragmentNew activityFragmentNew;
    private SleepFragmentNew sleepFragmentNew;

    private Toolbar toolbar;

    /**
     * Last vertical offset written by the scroll listener in onCreateView. The listener also uses
     * it to decide whether the divider under the toolbar shows.
     */
    private int scrollPosition;

    private View divider;

    /**
     * The duration of the vibration when the drag starts.
     */
    private final int DRAG_VIBRATE_DURATION = 50;
    /**
     * Looked up again from the inflated layout on every manageCategoryRecyclerView call, so it
     * follows the reused overviewScreen view.
     */
    RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every manageCategoryRecyclerView call, that is on every
     * refreshView. Any holder references from the old adapter are dropped with it.
     */
    private DataListAdapter adapter = null;
    /**
     * Every category returned by commonDataHelper, hidden ones included, sorted. Edit mode shows
     * this list so that hidden cards can be checked again.
     */
    private final ArrayList<DeviceClass> listData = new ArrayList<>();
    /**
     * Only the categories whose show flag is true, sorted the same way as listData. Normal mode
     * shows this list.
     */
    private final ArrayList<DeviceClass> filteredListData = new ArrayList<>();
    /**
     * Holds the fixed names "Scale", "BloodPressure", "Activity" and "Sleep" for categories that
     * have a stored reading. A name forces its card to be shown only if it exactly matches a name
     * from getDeviceClasses.
     */
    private final ArrayList<String> deviceClassNamesWhoHasData = new ArrayList<>();

    public static boolean isRequireToRefresh = false;

    private CommonDataHelper commonDataHelper = null;
    private GewichtDataHelper gewichtDataHelper = null;
    private BlutDruckDataHelper blutDruckDataHelper = null;
    private ActivitySensorDataHelper activitySensorDataHelper = null;
    private SleepDataHelper sleepDataHelper = null;
    /**
     * Latest activity-sensor row, or null when the helper returns nothing. It is set by
     * setActivitySensorLastMeasurement and read by the date and step getters.
     */
    private ASMeasurement asMeasurement = null;
    /**
     * Latest sleep row, or null when none exists. It is set by setSleepLastMeasurement and read by
     * getSleepMeasurementDate and getTotalSleep.
     */
    private SleepMeasurements sleepMeasurements = null;

    private SHCTextView mImageViewText = null;

    private BleApi mBleApi = null;

    /**
     * Preference file that stores, per category name, a boolean show flag. It also stores, per
     * view type written as a string such as "0", the card's saved list position.
     */
    public static final String DEVICE_PREFERENCE = "DevicePreference";
    private SharedPreferences deviceClassSharedPreferences = null;

    // Item Drag n Drop
    private ItemTouchHelper mItemTouchHelper = null;

    /**
     * True until the first live-weight event after a reset. onResume, MeasurementReceived and
     * MeasurementCompleted set it back to true.
     */
    private boolean isFirstTimeLiveWeight = true;

    /**
     * Keeps the chosen scale across AnotherScaleFound events. A later event only switches when a
     * different candidate with a higher RSSI turns up. It starts with no UDID, so the first
     * candidate is always accepted.
     */
    private DeviceClientRelationship scaleToConnect = new DeviceClientRelationship();

    /**
     * Checked state of each category checkbox, keyed by the WEIGHT, BLOODPRESSURE, ACTIVITY and
     * SLEEP constants. Every checkbox listener counts the true values to stop the user from
     * unchecking the last category.
     */
    private final HashMap<String,Boolean> chkHashMap = new HashMap<>();

    /**
     * Display strings for each category's last reading, computed by initializeLists. An empty or
     * one-character value means no data; for weight and blood pressure, that one character is the
     * joining space.
     */
    private String weightDate = null;
    private String bloodDate = null;
    private String activityDate = null;
    private String sleepDate = null;

    private Vibrator mVibrator = null;

    /**
     * When false, onPause keeps the bus registration alive. The bottom-sheet add-measurement
     * action sets it to false before starting ActivityAddMeasurement, and onResume sets it back to
     * true.
     */
    private boolean isAddMeasurementFromOverview = true;
    private BottomsheetAddMeasurementOrDevice bottomsheetAddMeasurementOrDevice;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept in a field and reused when onCreateView runs again. The
        // lookups below then attach to the same views instead of a new layout.
        if (overviewScreen == null) {
            overviewScreen = inflater.inflate(R.layout.fragment_overview_screen_new, container, false);
        }
        SHCActivityKt.configureWindow(requireContext(),
                getActivity().getWindow(), Enumeration.WindowColor.COMMON_BG_BLUEGRAY);

        mImageViewText = overviewScreen.findViewById(R.id.myImageViewText);
        divider = overviewScreen.findViewById(R.id.divider);

        // Locks the hosting activity to portrait for as long as this screen is created. Nothing in
        // this class releases the lock.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        toolbar = getActivity().findViewById(R.id.toolbar);

        // initializeLists calls getDeviceClasses on this helper, so it has to exist before that
        // call. A constructor failure is only logged, and the field stays null.
        try {
            commonDataHelper = new CommonDataHelper(getActivity());
        } catch (Exception e) {
            Log.e(TAG, "getDeviceClasses : " + e.getMessage());
            log.error("getDeviceClasses" + e.getMessage());
        }


        // Used only for the short vibration when a long press starts a card drag.
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Sets up the toolbar for normal mode. isInEditMode calls the same method with true when a
        // long press switches modes.
        displayToolbar(false);

        // The BLE singleton is fetched only when the device reports Bluetooth LE support. If it
        // throws because BLE is disabled or unsupported, mBleApi stays null, and onResume tries
        // again.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                mBleApi.updateTrustedList();

            } catch (BleNotEnableException exception) {
                log.error("Ble feature is not enabled." + exception.getMessage());
            } catch (BleNotSupportedException exception) {
                log.error("Ble feature is not supported." + exception.getMessage());
            }
        }

        ScrollView mScrollView = overviewScreen.findViewById(R.id.svOverview);
        // Shows the divider once the scroll view has moved more than 7 pixels. For example,
        // scrollY 8 makes it visible, and scrolling back to 7 or less hides it again.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            scrollPosition = mScrollView.getScrollY();
            if (scrollPosition > 7) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.INVISIBLE);
            }
        });

        // The detail fragments, the data helpers and the preferences must all exist before
        // initializeLists runs, because that method queries every helper and reads the preference
        // file.
        weightFragmentNew = new WeightFragmentNew();
        bloodPressureFragmentNew = new BloodPressureFragmentNew();
        sleepFragmentNew = new SleepFragmentNew();
        activityFragmentNew = new ActivityFragmentNew();
        gewichtDataHelper = new GewichtDataHelper(getActivity());
        blutDruckDataHelper = new BlutDruckDataHelper(getActivity());
        activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
        sleepDataHelper = new SleepDataHelper(getActivity());
        bottomsheetAddMeasurementOrDevice  = new BottomsheetAddMeasurementOrDevice();
        deviceClassSharedPreferences = getActivity().getSharedPreferences(DEVICE_PREFERENCE, Context.MODE_PRIVATE);

        // Must come before manageCategoryRecyclerView, because the adapter copies filteredListData
        // when it is constructed. A list filled later would not appear until setData is called.
        initializeLists();

        manageCategoryRecyclerView();

        // Resets every checkbox state to unchecked. Binding a shown card then sets its entry to
        // true, and the checkbox listeners update the entries on each toggle.
        chkHashMap.put(WEIGHT, false);
        chkHashMap.put(BLOODPRESSURE, false);
        chkHashMap.put(ACTIVITY, false);
        chkHashMap.put(SLEEP, false);

        // Greetings
        setTextOverView();
        return overviewScreen;
    }

    /**
     * Sets up the shared activity toolbar for normal mode or edit mode: title, menu icon, the OK
     * button text and the click callbacks. It fetches the toolbar again on each call, so it works
     * after the activity's views are recreated.
     */
    public void displayToolbar(boolean isEditMode) {
        toolbar = getActivity().findViewById(R.id.toolbar);
        SHCTextView btnEdit = toolbar.findViewById(R.id.tvSave);
        // The save slot is labelled OK. In edit mode, tapping it reaches clickSaveButton below,
        // which delegates to the activity's back handling.
        btnEdit.setText(getResources().getString(R.string.Ok));
        toolbar.setBackgroundColor(getResources().getColor(R.color.common_bg_bluegray, null));

        ActivityAddMeasurement activityAddMeasurement = new ActivityAddMeasurement();
        // Installs the menu drawable as the navigation icon. The navigation listener set at the
        // end of this method then opens the drawer.
        Utility.setSupportActionBarWithOptions(requireActivity(),toolbar,true,true,ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_menu_24, null));
        ToolbarManagement toolbarManagement = new ToolbarManagement(requireContext());
        ToolBarClickCallBack clickCallBack = new ToolBarClickCallBack() {
            @Override
            public void clickInfoButton() {
                // Skips the tap when the bottom sheet is already attached, so a quick double tap
                // cannot show it twice.
                if(!bottomsheetAddMeasurementOrDevice.isAdded()) {
                    bottomsheetAddMeasurementOrDevice.setMeasurementClickListener(new BottomsheetAddMeasurementOrDevice.OnAddMeasurementorDeviceClickListener() {
                        @Override
                        public void onAddMeasurementClicked() {
                            // Clearing this flag keeps this fragment registered on the bus while
                            // the add-measurement activity is in front, because onPause only
                            // unregisters when the flag is true.
                            isAddMeasurementFromOverview = false;
                            Intent ins = new Intent(requireActivity(), ActivityAddMeasurement.class);
                            startActivity(ins);
                        }

                        @Override
                        public void onAddDeviceClicked() {
                            Intent ins = new Intent(requireActivity(), ActivityMyDevicesCategory.class);
                            ins.putExtra("deviceScreenClass", Enumeration.DeviceScreenClass.OtherScreen.getDeviceClass());
                            startActivity(ins);
                        }
                    });

                    // The same bottom-sheet instance is shown every time, with its tag as the
                    // fragment-manager tag. It is reused rather than rebuilt.
                    bottomsheetAddMeasurementOrDevice.show(getFragmentManager(),bottomsheetAddMeasurementOrDevice.getTag());
                }
            }

            // Runs the hosting activity's back handling, which assumes the host is a
            // TabbedActivity. That is how edit mode is left through the OK button.
            @Override
            public void clickSaveButton() {
                 ((TabbedActivity) getActivity()).onBackPressed();
            }

            @Override
            public void clickBackButton() {

            }
        };
        // Passes the edit flag both negated and as is, so the toolbar shows one set of controls in
        // normal mode and the other in edit mode, using the same callbacks.
        toolbarManagement.showToolbar(requireContext(),toolbar,true,false,true,
                getResources().getString(R.string.app_name),!isEditMode,isEditMode,clickCallBack);

        //Assign new listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            // Replaces whatever navigation listener the setup above installed. The navigation icon
            // now opens the host TabbedActivity's drawer from the left edge.
            @Override
            public void onClick(View v) {
                ((TabbedActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
    }

    /**
     * Show Greetings to User on Overview Screens
     */
    public void setTextOverView() {

        // Chooses the greeting from the device's local hour of day (0 to 23) and passes it on for
        // width fitting.
        String greetings = "";
        Calendar calendar = Calendar.getInstance();
        int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        // Ranges are half-open. For example, hour 4 is morning, 11 is day, 17 is evening and 23 is
        // night, and hours 0 to 3 also fall into the night branch.
        if (timeOfDay >= 4 && timeOfDay < 11) {
            greetings = getResources().getString(R.string.lbl_Good_Morning);
        } else if (timeOfDay >= 11 && timeOfDay < 17) {
            greetings = getResources().getString(R.string.lbl_Good_Day);
        } else if (timeOfDay >= 17 && timeOfDay < 23) {
            greetings = getResources().getString(R.string.lbl_Good_Evening);
        } else {
            greetings = getResources().getString(R.string.lbl_Good_Night);
        }

        adjustTextViewWidth(mImageViewText, greetings);
    }

    /**
     * Fits the greeting into half the screen width. If the text measured with the view's own paint
     * is wider than that, the view is capped and every space becomes a line break.
     */
    private void adjustTextViewWidth(TextView textview, String text) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: a display 1080 pixels wide gives a target of 540. A greeting measuring 600
        // pixels is then capped at 540 and wrapped.
        int targetwidth = displayMetrics.widthPixels /2;


        Paint textPaint = textview.getPaint();
        float textWidth = textPaint.measureText(text);

        // Text that already fits keeps the view's current width and single-line setting. In that
        // case the text is set unchanged.
        if(textWidth > targetwidth) {
            textview.setMaxWidth(targetwidth);
            textview.setSingleLine(false);
            // Replaces every space, not just the first. A three-word greeting that is too wide
            // therefore becomes three lines.
            if(text.contains(" ")) {
                text = text.replace(" ", "\n");
            }
        }

        textview.setText(text);
    }

    /**
     * Rebuilds listData and filteredListData from scratch and refreshes the four cached date
     * strings. It also writes show flags for categories that have data. refreshView, onCreateView
     * and the adapter's savePreferences call it.
     */
    private void initializeLists(){

        filteredListData.clear();
        listData.clear();

        // Weight and blood-pressure dates come straight from their helpers. Activity and sleep
        // must first load their latest row into a field, which is why each getter follows its
        // setter.
        weightDate = getWeightMeasurementDateTime();
        bloodDate = getBloodPressureMeasurementDateTime();

        setActivitySensorLastMeasurement();
        activityDate = getActivityMeasurementDate();

        setSleepLastMeasurement();
        sleepDate = getSleepMeasurementDate();

        // The "length > 1" test rejects the lone space that the weight and blood-pressure getters
        // return when both date and time are empty. For example, "" + " " + "" has length 1 and
        // counts as no data.
        deviceClassNamesWhoHasData.clear();
        if(weightDate != null && weightDate.length() > 1)
            deviceClassNamesWhoHasData.add("Scale");
        if(bloodDate != null && bloodDate.length() > 1)
            deviceClassNamesWhoHasData.add("BloodPressure");
        if(activityDate != null && activityDate.length() > 1)
            deviceClassNamesWhoHasData.add("Activity");
        if(sleepDate != null && sleepDate.length() > 1)
            deviceClassNamesWhoHasData.add("Sleep");

        // Each name from the helper becomes a DeviceClass. Its show flag and saved position are
        // read from deviceClassSharedPreferences.
        ArrayList<String> list = commonDataHelper.getDeviceClasses();

        for(String name : list) {
            DeviceClass dc = new DeviceClass();
            dc.setName(name);

            // When user connects for the first time at that time the name is not inserted in shared preference
            if(deviceClassNamesWhoHasData.contains(name)) {
                // A category with a stored reading is always shown, and its flag is committed as
                // true. A card with data therefore cannot stay hidden across refreshes.
                dc.setShowDevice(true);
                deviceClassSharedPreferences.edit().putBoolean(name, true).commit();
            } else {
                // A category without data uses its saved flag. A name never written before
                // defaults to shown.
                dc.setShowDevice(deviceClassSharedPreferences.getBoolean(name,true));
            }

            // The saved position is keyed by the view type as a string, the same key onItemMove
            // writes. The value is -1 when the user has never dragged the cards.
            dc.setIndex(deviceClassSharedPreferences.getInt(String.valueOf(dc.getViewType()), -1));

            // Both lists receive the same DeviceClass objects. Changing a flag or index on one is
            // visible through the other.
            if(dc.isShowDevice()) {
                filteredListData.add(dc);
            }
            listData.add(dc);
        }

        // Both lists use DeviceClass's own natural ordering. Sorting them separately keeps the
        // filtered list in the same relative order as the full list.
        Collections.sort(listData);
        Collections.sort(filteredListData);
    }

    /**
     * Getting last measurment date from the latest weight measurment
     */
    private String getWeightMeasurementDateTime() {

        // Returns the latest weight's display date and time joined by one space. It returns just "
        // " when the helper gives two empty strings, which initializeLists reads as no data.
        String preDefinedDateFormat = "";
        String preDefinedTimeFormat = "";

        // The helper's array is expected to hold the raw date at index 0 and the raw date-time at
        // index 1. An array with fewer entries fails here.
        String[] dat = gewichtDataHelper.getUserDateTime();
        preDefinedDateFormat = dat[0];
        preDefinedTimeFormat = dat[1];

        // Parsing is attempted when either part is non-empty. An empty part then fails to parse,
        // and the method falls into the catch with whatever has been converted so far.
        if(!preDefinedDateFormat.equals("") || !preDefinedTimeFormat.equals("")) {
            try {
                Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(preDefinedDateFormat);
                preDefinedDateFormat = Constants.FORMATTER_HELPER.getDateFormat().format(date);

                // The second value is parsed as a full date-time. It is then printed only as a
                // time, in a 24-hour pattern when TIME_FORMAT starts with "24" and in a 12-hour
                // pattern with a marker otherwise.
                Date time = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(preDefinedTimeFormat);
                preDefinedTimeFormat = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(time, com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT.startsWith("24") ? Constants.FORMATTER_HELPER.getTF_HHmm() : Constants.FORMATTER_HELPER.getTF_hhmm_a(), false);

            } catch (ParseException e) {
                // After a parse failure the method still returns. For example, a good date with a
                // bad time yields the formatted date followed by the raw time string.
                Log.e(TAG, "setDateAndTime()", e);
            }
        }

        return preDefinedDateFormat + " " + preDefinedTimeFormat;
    }

    /**
     * Getting last measurment date from the latest bloodpressure measurment
     */
    private String getBloodPressureMeasurementDateTime() {
        // Same conversion as getWeightMeasurementDateTime, reading from the blood-pressure helper
        // instead. It has the same " " result when no reading exists and the same partial result
        // on a parse failure.
        String preDefinedDateFormat = "";
        String preDefinedTimeFormat = "";

        String[] dat = blutDruckDataHelper.getUserDateTime();
        preDefinedDateFormat = dat[0];
        preDefinedTimeFormat = dat[1];

        if(!preDefinedDateFormat.equals("") || !preDefinedTimeFormat.equals("")) {
            try {
                Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(preDefinedDateFormat);
                preDefinedDateFormat = Constants.FORMATTER_HELPER.getDateFormat().format(date);

                Date time = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(preDefinedTimeFormat);
                preDefinedTimeFormat = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(time, com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT.startsWith("24") ? Constants.FORMATTER_HELPER.getTF_HHmm() : Constants.FORMATTER_HELPER.getTF_hhmm_a(), false);

            } catch (ParseException e) {
                Log.e(TAG, "setDateAndTime()", e);
            }
        }

        return preDefinedDateFormat + " " + preDefinedTimeFormat;
    }

    /**
     * Switches the toolbar and the category checkboxes between edit and normal mode
     */
    public void isInEditMode(boolean isEditMode) {
        // Rebuilds the toolbar first, then shows or hides the checkboxes on the holders already
        // bound. It then swaps in the full list and rebinds every row, so hidden categories
        // reappear for re-checking in edit mode.
        displayToolbar(isEditMode);
        adapter.hideShowItems(isEditMode);
        adapter.setData(listData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reformats the date of the cached activity row into display form. It returns "" when there is
     * no row, and the raw value when parsing fails.
     */
    private String getActivityMeasurementDate() {

        String preDefinedDateFormat = "";

        if(asMeasurement != null) {

            preDefinedDateFormat = asMeasurement.getMeasurementDate();
            if (preDefinedDateFormat != null && !preDefinedDateFormat.equals("")) {
                try {
                    Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(preDefinedDateFormat);
                    preDefinedDateFormat = Constants.FORMATTER_HELPER.getDateFormat().format(date);

                } catch (ParseException e) {
                    Log.e(TAG, "setDateAndTime()", e);
                }
            }
        }

        return preDefinedDateFormat;
    }

    private void setActivitySensorLastMeasurement() {
        // Takes the first entry the helper returns for these arguments as the latest measurement.
        // A null or empty result clears the field, so stale data is not carried over.
        ArrayList<ASMeasurement> asMeasurementList = activitySensorDataHelper.getActivityMeasurmentListByMeasurementDate(-1, 1);
        if(asMeasurementList != null && asMeasurementList.size()>0){
            asMeasurement = asMeasurementList.get(0);
        }else{
            asMeasurement = null;
        }
    }

    /**
     * Formatting total steps of the last activity measurement
     */
    private String getTotalSteps() {
        // Returns "" when there is no cached row and "--" when the stored step count is zero or
        // negative. Otherwise it returns the count in the helper's decimal format, for example
        // 12345 printed with its grouping pattern.
        String totalSteps = "";

        if (asMeasurement != null) {

            int totalStepsValue = asMeasurement.getTotalSteps();
            if (totalStepsValue > 0) {
                totalSteps = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormat().format(totalStepsValue);
            } else {
                totalSteps = "--";
            }
        }
        return totalSteps;
    }

    /**
     * Converting string from minute to "h:m" format
     */
    private String getTotalSleep() {
        // Returns null when no sleep row is cached. Callers only read it after checking that
        // sleepDate is non-empty.
        String totalSleep = null;
        if (sleepMeasurements != null) {
            totalSleep = com.cydezo.common.utility.Utility.convertMinutesIntoTime(sleepMeasurements.getTotalSleep(), false, false);
        }

        return totalSleep;
    }

    /**
     * Getting date from last sleep measurment stored in DB
     */
    private String getSleepMeasurementDate() {

        // Same date handling as getActivityMeasurementDate, using the cached sleep row's date
        // field.
        String preDefinedDateFormat = "";
        if(sleepMeasurements != null) {
            preDefinedDateFormat = sleepMeasurements.getDate();
            if (preDefinedDateFormat != null && !preDefinedDateFormat.equals("")) {
                try {
                    Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(preDefinedDateFormat);
                    preDefinedDateFormat = Constants.FORMATTER_HELPER.getDateFormat().format(date);

                } catch (ParseException e) {
                    Log.e(TAG, "setDateAndTime()", e);
                }
            }
        }

        return preDefinedDateFormat;
    }

    private void setSleepLastMeasurement() {
        // Mirrors setActivitySensorLastMeasurement: it keeps the first returned row and sets the
        // field to null when the helper returns null or an empty list.
        ArrayList<SleepMeasurements> list = sleepDataHelper.getSleepMeasurmentListByMeasurementDate(-1, 1);
        if(list != null && list.size() > 0) {
            sleepMeasurements = list.get(0);
        }else{
            sleepMeasurements = null;
        }
    }

    /**
     * Getting Systolic values for displaying on overview screen
     */
    private int getSystolicValueBP() {
        // The value is shown as text by setBloodPressureDetails, which prints "-" when the helper
        // returns 0.
        return blutDruckDataHelper.getUserData("sys");

    }

    /**
     * Getting Diastolic values for displaying on overview screen
     */
    private int getDiastolicValueBP() {

        // Read the same way as the systolic value. A return of 0 is printed as "-".
        return blutDruckDataHelper.getUserData("dia");

    }

    /**
     * Getting Weight value for displaying on overview screen
     */
    private Double getWeightData() {
        // Boxed value passed straight to GewichtCalculations.getCulturedNo for display in the
        // user's locale.
        return gewichtDataHelper.getUserWeight();
    }

    /**
     * Saves which categories are shown and displays only the selected ones.
     */
    public void savePreferences(){

        // Update show_device flags in shared pref
        adapter.savePreferences();

        // Set data of only selected ones
        adapter.setData(filteredListData);
        // adapter.savePreferences has just rebuilt filteredListData through initializeLists.
        // setData copies the rebuilt list, and this call rebinds every row so that only shown
        // categories remain.
        adapter.notifyDataSetChanged();
    }

    /**
     * Weight screen is visible
     */
    public boolean isWeightScreenVisible() {
        // All four visibility checks test isAdded on the fragment instance the field holds now. An
        // instance swapped out by start*Screen is no longer checked.
        return ((weightFragmentNew != null) && weightFragmentNew.isAdded());
    }

    /**
     * BloodPressure screen is visible
     */
    public boolean isBloodPressureScreenVisible() {
        return ((bloodPressureFragmentNew != null) && bloodPressureFragmentNew.isAdded());
    }

    /**
     * Activity screen is visible
     */
    public boolean isActivityScreenVisible() {
        return ((activityFragmentNew != null) && activityFragmentNew.isAdded());
    }

    /**
     * Sleep screen is visible
     */
    public boolean isSleepScreenVisible() {
        return ((sleepFragmentNew != null) && sleepFragmentNew.isAdded());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to the first detail fragment that is currently added, checked in the
        // order weight, blood pressure, activity, sleep. At most one of them receives it.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "OverviewScreenNew :: onActivityResult");

        if (isWeightScreenVisible()) {
            weightFragmentNew.onActivityResult(requestCode, resultCode, data);
        } else if (isBloodPressureScreenVisible()) {
            bloodPressureFragmentNew.onActivityResult(requestCode, resultCode, data);
        } else if (isActivityScreenVisible()) {
            activityFragmentNew.onActivityResult(requestCode, resultCode, data);
        } else if (isSleepScreenVisible()) {
            sleepFragmentNew.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Showing alert message when user deselects the last category
     */
    public void lastCheckBoxAlertDialog() {

        // Both button callbacks are empty. The checkbox listener that calls this method has
        // already re-checked the box, so the dialog only explains why.
        SHCInformationDialog informationDialog = new SHCInformationDialog();
        informationDialog.showInformationSingleButtonDialog(requireActivity(), getResources().getString(R.string.Alert_Header), getResources().getString(R.string.dashboard_select_category_message)
                , false, getResources().getString(R.string.lbl_OK), new DialogClickCallBacks() {
                    @Override
                    public void clickDialogButtonCancel() {

                    }

                    @Override
                    public void clickDialogButtonYes() {

                    }
                });
    }
    @Override
    public void onResume() {
        // The work is skipped when the fragment is no longer attached to an activity. Every step
        // below needs the activity for fragment transactions, the package manager or the
        // application context.
        super.onResume();

        if (getActivity() != null) {
            // Each return to this screen re-arms the first-live-weight handling and the normal
            // unregister in onPause.
            isFirstTimeLiveWeight = true;
            isAddMeasurementFromOverview = true;

            // A one-shot global flag: it is cleared before refreshView so the refresh happens once
            // per return from the live-weight screen.
            if (com.obbetia.connect.healthmanager.core.util.Constants.isFromLiveWeightScreen) {
                com.obbetia.connect.healthmanager.core.util.Constants.isFromLiveWeightScreen = false;
                refreshView();
            }
            // May immediately replace this screen with a detail fragment, if another screen has
            // set one of the global goto flags.
            openSelectedScreen();

            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                try {
                    // Retries getting the BLE singleton when onCreateView could not, then sets
                    // scale transfer mode 2 while this screen is in front. onPause resets the mode
                    // to 0.
                    if(mBleApi == null) {
                        mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                        mBleApi.updateTrustedList();
                    }
                    if(mBleApi != null){
                        mBleApi.setScaleDataTransferMode(2);
                    }
                } catch (BleNotEnableException exception) {
                    log.error("Ble feature is not enabled." + exception.getMessage());
                } catch (BleNotSupportedException exception) {
                    log.error("Ble feature is not supported." + exception.getMessage());
                }

            }
        }
    }

    @Override
    public void onStart() {
        // Registers before super.onStart so that events posted while the fragment starts reach the
        // subscriber methods below.
        BleApi.getNotificationInstance().register(this);
        super.onStart();
    }

    @Override
    public void onPause() {

        // Resets both transfer modes to 0. It unregisters from the bus only when the pause was not
        // caused by the add-measurement action. Any exception is logged so that super.onPause
        // still runs.
        try {
            if (mBleApi != null) {
                mBleApi.setScaleDataTransferMode(0);
            }

            if (mBleApi != null) {
                mBleApi.setAS80TransferMode(0);
            }

            if(isAddMeasurementFromOverview) {
                BleApi.getNotificationInstance().unregister(this);
            }
        } catch (Exception e) {
           log.error(TAG + " onPause :" , e);
        }

        super.onPause();
    }

    /**
     * Opening screen of Weight, Blood Pressure, Activity and Sleep
     */
    private void openSelectedScreen(){
        // Only the first set flag in the order scale, activity, blood pressure, sleep is handled
        // and cleared. Any other flags stay set until a later onResume.
        if(com.obbetia.connect.healthmanager.core.util.Constants.isGotoScale) {
            com.obbetia.connect.healthmanager.core.util.Constants.isGotoScale = false;
            startWeightScreen();
        } else  if(com.obbetia.connect.healthmanager.core.util.Constants.isGotoActivity) {
            com.obbetia.connect.healthmanager.core.util.Constants.isGotoActivity = false;

            startActivityScreen();
        } else if(com.obbetia.connect.healthmanager.core.util.Constants.isGotoBloodPressure) {
            com.obbetia.connect.healthmanager.core.util.Constants.isGotoBloodPressure = false;

            startBloodpressureScreen();
        } else if(com.obbetia.connect.healthmanager.core.util.Constants.isGotoSleep) {
            com.obbetia.connect.healthmanager.core.util.Constants.isGotoSleep = false;
            startSleepScreen();
        }
    }

    /**
     * Starting ActivityFragmentNew Page*
     */
    private void startActivityScreen() {
        // Both branches end with a new ActivityFragmentNew. The transaction below therefore
        // commits an instance that has never been added, even when the old one is still attached.
        if ((activityFragmentNew != null) && activityFragmentNew.isAdded()) {
            if ((activityFragmentNew == null) || activityFragmentNew.isAdded()) {
                activityFragmentNew = new ActivityFragmentNew();
            }
        } else {
            activityFragmentNew = new ActivityFragmentNew();
        }

        // Replaces the shared container and adds the change to the back stack under the fragment's
        // class name, so back returns to the overview.
        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, activityFragmentNew);
        fragmentTransaction.addToBackStack("ActivityFragmentNew");
        fragmentTransaction.commit();
    }

    /**
     * Starting SleepFragmentNew Page*
     */
    private void startSleepScreen() {

        // Same instance handling as startActivityScreen: a new SleepFragmentNew replaces the field
        // before the transaction.
        if ((sleepFragmentNew != null) && sleepFragmentNew.isAdded()) {
            if ((sleepFragmentNew == null) || sleepFragmentNew.isAdded()) {
                sleepFragmentNew = new SleepFragmentNew();
            }
        } else {
            sleepFragmentNew = new SleepFragmentNew();
        }

        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, sleepFragmentNew);
        fragmentTransaction.addToBackStack("SleepFragmentNew");
        fragmentTransaction.commit();
    }

    /**
     * Starting BloodPressureFragmentNew Page*
     */
    private void startBloodpressureScreen() {

        // Builds a new BloodPressureFragmentNew the same way. Unlike the other start methods, it
        // also resets the action bar options, with both flags false and no icon, before
        // navigating.
        if ((bloodPressureFragmentNew != null) && bloodPressureFragmentNew.isAdded()) {
            if ((bloodPressureFragmentNew == null) || bloodPressureFragmentNew.isAdded()) {
                bloodPressureFragmentNew = new BloodPressureFragmentNew();
            }
        } else {
            bloodPressureFragmentNew = new BloodPressureFragmentNew();
        }
        Utility.setSupportActionBarWithOptions(requireActivity(),toolbar,false,false,null);

        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, bloodPressureFragmentNew);
        fragmentTransaction.addToBackStack("BloodPressureFragmentNew");
        fragmentTransaction.commit();

    }

    /**
     * Starting WeightFragmentNew Page*
     */
    private void startWeightScreen() {

        // Builds a new WeightFragmentNew the same way and commits it with the back-stack name
        // "WeightFragmentNew", which is also used by the weight card's click handler.
        if ((weightFragmentNew != null) && weightFragmentNew.isAdded()) {
            if ((weightFragmentNew == null) || weightFragmentNew.isAdded()) {
                weightFragmentNew = new WeightFragmentNew();
            }
        } else {
            weightFragmentNew = new WeightFragmentNew();
        }

        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, weightFragmentNew);
        fragmentTransaction.addToBackStack("WeightFragmentNew");
        fragmentTransaction.commit();

    }

    /**
     * On Receiving live weight
     */
    @Subscribe
    public void onGetLiveWeight(GetLiveWeight event) {
        // Reacts only to the first live-weight event after a reset, by setting the global
        // IS_NEW_TASK flag. Later events are ignored until a received or completed measurement
        // re-arms the flag.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isFirstTimeLiveWeight) {
                        isFirstTimeLiveWeight = false;
                        com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
                    }
                }
            });
        }
    }

    /**
     * On receiving Measurement
     */
    @Subscribe
    public void onMeasurementReceived(MeasurementReceived event) {
        // A received measurement ends the current live-weight sequence. The next live value then
        // counts as the first again.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    isFirstTimeLiveWeight = true;
                }
            });
        }
    }

    /**
     * When measurment is finish
     */
    @Subscribe
    public void onMeasurementFinished(MeasurementCompleted event) {
        // Same reset as onMeasurementReceived, triggered when the measurement completes. This one
        // posts to the UI thread without first checking for an attached activity.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                isFirstTimeLiveWeight = true;
            }
        });
    }

    /**
     * When any new measurment is inserted in Measurment object
     */
    @Subscribe
    public void onMeasurementInserted(MeasurementInsert event) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Refreshes the cards only when the event carries at least one inserted
                // measurement id. A null or empty id list leaves the screen as it is.
                if (event.getMeasurementId() != null && event.getMeasurementId().size() > 0) {

                    refreshView();
                }
            }
        });
    }

    @Subscribe
    public void connectToNearestScale(AnotherScaleFound event) {
        // The two log calls run on the bus thread and read the event device and the static scale
        // list. The selection itself runs on the UI thread.
        log.debug("connectToNearestScale-->AnotherScaleFound:: Device Name : "+ event.getDevice().getName() +
                " : Device Address : "+ event.getDevice().getAddress());
        log.debug("connectToNearestScale-->AnotherScaleFound:: BleApi.allScaleList Size : "+ BleApi.allScaleList.size());
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Becomes true only when this event selects a new scale, and only then does the
                // code below reconnect.
                boolean isScaleToConnect = false;
                // An event from a candidate scale competes by RSSI and the chosen entry keeps its own device; one
                // from a scale that is not a candidate here (an SBF72 or SBF73) hands its device to the chosen entry.
                boolean eventScaleCandidate = false;
                // Example: if the event address matches a listed entry that is in range, trusted
                // and not in pairing mode, the flag is true, and only a matching UDID receives the
                // event's device below. Otherwise every newly chosen entry receives it.
                for (DeviceClientRelationship listed : BleApi.allScaleList)
                    eventScaleCandidate |= listed != null && listed.isInRange() && listed.isTrusted() && !listed.isPairingBit()
                            && event.getDevice().getAddress().equalsIgnoreCase(listed.getUdid());
                // Entries that are null or have no UDID are skipped. A candidate must be in range,
                // trusted and not in pairing mode, and must differ from the current choice by
                // UDID, compared case-sensitively.
                for (DeviceClientRelationship scale : BleApi.allScaleList) {
                    if (scale != null && scale.getUdid() != null) {
                        log.debug("connectToNearestScale-->Scanned List : isInRange->"+scale.isInRange()+" :: isTrusted : "+scale.isTrusted()+" :: isPairingBit : "+scale.isPairingBit());
                        log.debug("connectToNearestScale-->Scanned List : UDID : "+ scale.getUdid() + " :: RSSI : "+scale.getRssi());
                        log.debug("connectToNearestScale-->scaleToConnect : UDID : "+scaleToConnect.getUdid() + " :: RSSI : "+scaleToConnect.getRssi());
                        if (scale.isInRange() && scale.isTrusted() && !scale.isPairingBit()) {
                            Log.d(TAG, "Scanned List: UDID->" + scale.getUdid() + " == RSSI->" + scale.getRssi());
                            Log.d(TAG, "UDID->" + scaleToConnect.getUdid() + " == RSSI->" + scaleToConnect.getRssi());

                            // scaleToConnect starts as a default-constructed object without a
                            // UDID, so the first candidate is taken.
                            if (!scale.getUdid().equals(scaleToConnect.getUdid())) {
                                // Example: with nothing chosen and candidates A at RSSI -70 and B
                                // at -60, A is taken first because no UDID is set. B then wins
                                // because -60 is greater than -70, so B is the one connected.
                                if (scaleToConnect.getUdid() == null || scale.getRssi() > scaleToConnect.getRssi()) {
                                    scaleToConnect = scale;
                                    if (!eventScaleCandidate || scale.getUdid().equalsIgnoreCase(event.getDevice().getAddress()))
                                        scaleToConnect.setBluetoothDevice(event.getDevice());
                                    isScaleToConnect = true;
                                }
                            }
                        }
                    }
                }

                log.debug("connectToNearestScale-->scaleFound : "+isScaleToConnect);
                // Connect to scale having higher (stronger) rssi value
                if (isScaleToConnect) {
                    // Drops any existing connection before connecting to the chosen scale's
                    // Bluetooth device, which this event or an earlier one attached.
                    mBleApi.forceDisconnect();
                    mBleApi.forceConnect(scaleToConnect.getBluetoothDevice());
                }
            }
        });
    }

    @Subscribe
    public void onAS80DataTransferFinish(ActivitySensorDataTransfered event) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    refreshView();
                }
            });
        }
    }

    /**
     * Recomputes the lists and cached dates, then builds a new adapter and drag helper. Every card
     * is rebound from fresh data.
     */
    public void refreshView() {
        initializeLists();
        manageCategoryRecyclerView();

    }

    /**
     * Builds a new layout manager, adapter and ItemTouchHelper on each call. The drag callback
     * uses the mItemTouchHelper field, so a drag always goes to the helper attached last.
     */
    private void manageCategoryRecyclerView(){
        recyclerView = overviewScreen.findViewById(R.id.recyclerView);

        //specifying a layout for the recyclerview
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        //calling constructor of adapter class
        //and send required parameter
        adapter = new DataListAdapter(getActivity(), filteredListData, new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder holder) {
                // Called from the adapter's long-press handlers once edit mode is on, to start a
                // drag of the pressed card.
                mItemTouchHelper.startDrag(holder);
            }
        });
        //adding adapter to recyclerview
        recyclerView.setAdapter(adapter);

        // SimpleItemTouchHelperCallback reports moves and dismissals back to the adapter's
        // onItemMove and onItemDismiss.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Subscribe
    public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    // Any of the four data flags or the settings flag triggers a single
                    // refreshView. An event with all five false changes nothing.
                    boolean isToUpdate = false;
                    boolean isSettingsUpdated = event.isSettingsUpdated();
                    boolean isScaleDataUpdated = event.isScaleDataUpdated();
                    boolean isBledpDataUpdated = event.isBloodPressureDataUpdated();
                    boolean isActivityDataUpdated = event.isActivityDataUpdated();
                    boolean isSleepDataUpdated = event.isSleepDataUpdated();

                    if(isActivityDataUpdated || isBledpDataUpdated || isScaleDataUpdated || isSleepDataUpdated) {
                        isToUpdate = true;
                    }

                    if(isSettingsUpdated) {
                        isToUpdate = true;
                    }

                    if(isToUpdate) {
                        refreshView();
                    }
                }
            });
        }
    }

    /**
     * Lets the adapter ask the fragment to start a drag without reaching mItemTouchHelper itself.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Binds one card layout per view type and keeps a reference to the last holder bound for each
     * type. hideShowItems and savePreferences read checkbox state through those references. It
     * also persists drag order to deviceClassSharedPreferences.
     */
    private class DataListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

        /**
         * The adapter's own copy of the row list. setData and the constructor copy the caller's
         * entries into it, so drags reorder only this list.
         */
        private final ArrayList<DeviceClass> data = new ArrayList<>();
        /**
         * Each field points at the last holder bound for its view type. With one card per
         * category, that is the only holder of that type.
         */
        private WeightViewHolder weightViewHolder = null;
        private BloodpressureViewHolder bloodpressureViewHolder = null;
        private ActivityViewHolder activityViewHolder = null;
        private SleepViewHolder sleepViewHolder = null;
        private final OnStartDragListener mDragStartListener;

        /**
         * The context parameter is not stored. Only the entries of the list and the drag listener
         * are kept.
         */
        public DataListAdapter(Context context, ArrayList<DeviceClass> list, OnStartDragListener dragListener) {
            this.data.addAll(list);
            this.mDragStartListener = dragListener;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * The DeviceClass decides its view type. onCreateViewHolder and the bind and save code
         * treat types 0, 1, 3 and 4 as weight, blood pressure, activity and sleep.
         */
        @Override
        public int getItemViewType(int position) {
            return data.get(position).getViewType();
        }

        public DeviceClass getItem(int position) {
            return data.get(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            // Each type inflates its own CardView layout. A type other than 0, 1, 3 or 4 reaches
            // the return with a null holder.
            if (viewType == 0) {
                CardView v = (CardView) layoutInflater.inflate(R.layout.recycler_list_item_weight, parent, false);
                viewHolder = new WeightViewHolder(v);
            } else if (viewType == 1) {
                CardView v = (CardView) layoutInflater.inflate(R.layout.recycler_list_item_bloodpressure, parent, false);
                viewHolder = new BloodpressureViewHolder(v);
            } else if (viewType == 3) {
                CardView v = (CardView) layoutInflater.inflate(R.layout.recycler_list_item_activity, parent, false);
                viewHolder = new ActivityViewHolder(v);
            } else if (viewType == 4) {
                CardView v = (CardView) layoutInflater.inflate(R.layout.recycler_list_item_sleep, parent, false);
                viewHolder = new SleepViewHolder(v);
            }
            return viewHolder;
        }

        /**
         * Holds the weight card's views and reacts to its checkbox. The blood-pressure, activity
         * and sleep holders below follow the same pattern with their own views and map key.
         */
        public class WeightViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public TextView lblWeight = null, lblWeightMeasurementDateTime = null, lblWeightData = null, lblWeightDataUnit = null;
            public CheckBox chkWeight = null;
            public RelativeLayout rootLayout = null;
            public ImageView ivModule = null;

            public WeightViewHolder(@NonNull View itemView) {
                super(itemView);

                lblWeight = itemView.findViewById(R.id.tvWeight);
                lblWeightMeasurementDateTime = itemView.findViewById(R.id.tvWeightMeasurementDateTime);
                lblWeightData = itemView.findViewById(R.id.tvWeightData);
                lblWeightDataUnit = itemView.findViewById(R.id.tvWeightDataUnit);
                chkWeight = itemView.findViewById(R.id.chkWeight);
                ivModule = itemView.findViewById(R.id.imageViewModule);
                rootLayout = itemView.findViewById(R.id.rootLayout);

                // Example: if only weight is checked and the user unchecks it, the count is 0. The
                // dialog opens and setChecked(true) runs this listener again with isChecked true,
                // which counts 1 and paints the card white.
                chkWeight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        chkHashMap.put(WEIGHT, isChecked);
                        int cbChecked = 0;
                        for (Map.Entry mapEntry : chkHashMap.entrySet()) {
                            if ((boolean)mapEntry.getValue()) {
                                cbChecked++;
                            }
                        }
                        if (cbChecked == 0) {
                            lastCheckBoxAlertDialog();
                            chkWeight.setChecked(true);
                            chkHashMap.put(WEIGHT,true);

                        }
                        // The background is painted only when at least one box remains checked:
                        // white for shown, violet-gray for hidden.
                        if (cbChecked != 0) {
                            if (isChecked) {
                                rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.white, null));
                            } else {
                                rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_violet_gray, null));
                            }
                        }
                    }
                });

                // New holders take their checkbox visibility from the global edit flag. Cards
                // created while edit mode is on show their checkboxes without waiting for
                // hideShowItems.
                if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {
                    chkWeight.setVisibility(View.GONE);
                } else {
                    chkWeight.setVisibility(View.VISIBLE);
                }
            }

            /**
             * The drag-state callbacks are empty, so a card's appearance does not change while it
             * is dragged.
             */
            @Override
            public void onItemSelected() {
            }

            @Override
            public void onItemClear() {
            }
        }

        /**
         * Blood-pressure card holder with the same checkbox rule as the weight holder, keyed by
         * BLOODPRESSURE. It also holds separate systolic and diastolic labels.
         */
        private class BloodpressureViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public TextView lblBloodpressure = null, lblBloodpressureMeasurementDateTime = null, lblBloodpressureDataSys = null,
                    lblBloodpressureDataUnitSys = null, lblBloodpressureDataDia = null;
            public CheckBox chkBloodPressure = null;
            public RelativeLayout rootLayout = null;
            public ImageView ivModule = null;

            public BloodpressureViewHolder(@NonNull View itemView) {
                super(itemView);

                lblBloodpressure = itemView.findViewById(R.id.tvBloodPressure);
                lblBloodpressureMeasurementDateTime = itemView.findViewById(R.id.tvBloodPressureMeasurementDateTime);
                lblBloodpressureDataSys = itemView.findViewById(R.id.tvBloodPressureDataSys);
                lblBloodpressureDataUnitSys = itemView.findViewById(R.id.tvBloodPressureDataUnitSys);
                lblBloodpressureDataDia = itemView.findViewById(R.id.tvBloodPressureDataDia);
                chkBloodPressure = itemView.findViewById(R.id.chkBloodPressure);
                ivModule = itemView.findViewById(R.id.imageViewModule);
                rootLayout = itemView.findViewById(R.id.rootLayout);

                chkBloodPressure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        chkHashMap.put(BLOODPRESSURE, isChecked);
                        int cbChecked = 0;
                        for (Map.Entry mapEntry : chkHashMap.entrySet()) {
                            if ((boolean)mapEntry.getValue()) {
                                cbChecked++;
                            }
                        }
                        if (cbChecked == 0) {
                            lastCheckBoxAlertDialog();
                            chkBloodPressure.setChecked(true);
                            chkHashMap.put(BLOODPRESSURE, true);

                        }
                        if (cbChecked != 0) {
                            if (isChecked) {
                                rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.white, null));
                            } else {
                                rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_violet_gray, null));
                            }
                        }
                    }
                });

                if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {
                    chkBloodPressure.setVisibility(View.GONE);
                } else {
                    chkBloodPressure.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemSelected() {
            }

            @Override
            public void onItemClear() {
            }
        }

        /**
         * Activity card holder with the same checkbox rule, keyed by ACTIVITY. Its data label
         * shows the step count.
         */
        private class ActivityViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public TextView lblActivity = null, lblActivityMeasurementDate = null, lblActivityData = null, lblActivitySteps = null;
            public CheckBox chkActivity = null;
            public RelativeLayout rootLayout = null;
            public ImageView ivModule = null;

            public ActivityViewHolder(@NonNull View itemView) {
                super(itemView);

                lblActivity = itemView.findViewById(R.id.tvActivity);
                lblActivityMeasurementDate = itemView.findViewById(R.id.tvActivityMeasurementDate);
                lblActivityData = itemView.findViewById(R.id.tvActivityData);
                lblActivitySteps = itemView.findViewById(R.id.tvSteps);
                chkActivity = itemView.findViewById(R.id.chkActivity);
                ivModule = itemView.findViewById(R.id.imageViewModule);
                rootLayout = itemView.findViewById(R.id.rootLayout);

                chkActivity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        chkHashMap.put(ACTIVITY, isChecked);
                        int cbChecked = 0;
                        for (Map.Entry mapEntry : chkHashMap.entrySet()) {
                            if ((boolean)mapEntry.getValue()) {
                                cbChecked++;
                            }
                        }
                        if (cbChecked == 0) {
                            lastCheckBoxAlertDialog();
                            chkActivity.setChecked(true);
                            chkHashMap.put(ACTIVITY, true);

                        }
                        if (cbChecked != 0) {
                            if (isChecked) {
                                rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.white, null));
                            } else {
                                rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_violet_gray, null));
                            }
                        }
                    }
                });

                if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {
                    chkActivity.setVisibility(View.GONE);
                } else {
                    chkActivity.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemSelected() {
            }

            @Override
            public void onItemClear() {
            }
        }

        /**
         * Sleep card holder with the same checkbox rule, keyed by SLEEP. Its data label shows the
         * total sleep time.
         */
        private class SleepViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public TextView lblSleep = null, lblSleepMeasurementDate = null, lblSleepData = null, lblTotalSleep = null;
            public CheckBox chkSleep = null;
            public RelativeLayout rootLayout = null;
            public ImageView ivModule = null;

            public SleepViewHolder(@NonNull View itemView) {
                super(itemView);

                lblSleep = itemView.findViewById(R.id.tvSleep);
                lblSleepMeasurementDate = itemView.findViewById(R.id.tvSleepMeasurementDate);
                lblSleepData = itemView.findViewById(R.id.tvSleepData);
                lblTotalSleep = itemView.findViewById(R.id.tvTotalSleep);
                chkSleep = itemView.findViewById(R.id.chkSleep);
                ivModule = itemView.findViewById(R.id.imageViewModule);
                rootLayout = itemView.findViewById(R.id.rootLayout);

                chkSleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        chkHashMap.put(SLEEP, isChecked);
                        int cbChecked = 0;
                        for (Map.Entry mapEntry : chkHashMap.entrySet()) {
                            if ((boolean)mapEntry.getValue()) {
                                cbChecked++;
                            }
                        }
                        if (cbChecked == 0) {
                            lastCheckBoxAlertDialog();
                            chkSleep.setChecked(true);
                            chkHashMap.put(SLEEP, true);
                        }
                        if (cbChecked != 0) {
                            if (isChecked) {
                                rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.white, null));
                            } else {
                                rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_violet_gray, null));
                            }
                        }
                    }
                });

                if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {
                    chkSleep.setVisibility(View.GONE);
                } else {
                    chkSleep.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemSelected() {
            }

            @Override
            public void onItemClear() {
            }
        }

        /**
         * Copies the entries into the adapter's own list. The caller still has to notify the
         * adapter, as isInEditMode and the fragment's savePreferences do.
         */
        protected void setData(ArrayList<DeviceClass> list) {
            this.data.clear();
            this.data.addAll(list);
        }

        /**
         * Fills the last-bound weight holder from the cached weightDate. That string is " " when
         * there is no reading, which the trim test below treats as empty.
         */
        public void setWeightDetails() {

            // Without a reading, the value, unit and date are hidden, and the checkbox stays
            // enabled so the category can be toggled in edit mode.
            if (weightDate == null || weightDate.trim().equals("")) {
                weightViewHolder.lblWeight.setText(getResources().getString(R.string.Btn_Scale));
                weightViewHolder.lblWeightData.setText("-");
                weightViewHolder.lblWeightData.setVisibility(View.GONE);
                weightViewHolder.lblWeightData.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color, null));
                // The unit text is kilograms when METRIC_FORMAT equals "Metric" and pounds for any
                // other value.
                weightViewHolder.lblWeightDataUnit.setText(getResources().getString(com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric") ? R.string.Unit_Kg : R.string.Unit_lb));
                weightViewHolder.lblWeightDataUnit.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color, null));
                weightViewHolder.lblWeightMeasurementDateTime.setText("");
                weightViewHolder.lblWeightMeasurementDateTime.setVisibility(View.GONE);
                weightViewHolder.lblWeightDataUnit.setVisibility(View.GONE);
                weightViewHolder.chkWeight.setEnabled(true);

            } else {
                weightViewHolder.lblWeight.setText(getResources().getString(R.string.Btn_Scale));
                weightViewHolder.lblWeightData.setText(GewichtCalculations.getCulturedNo(getActivity(), getWeightData()));
                weightViewHolder.lblWeightData.setTextColor(getResources().getColor(R.color.ilink_black, null));
                weightViewHolder.lblWeightDataUnit.setText(getResources().getString(com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric") ? R.string.Unit_Kg : R.string.Unit_lb));
                weightViewHolder.lblWeightDataUnit.setTextColor(getResources().getColor(R.color.ilink_black, null));
                weightViewHolder.lblWeightMeasurementDateTime.setText(weightDate);
                // A card with data gets a disabled checkbox. Together with initializeLists forcing
                // it shown, this stops a category with readings from being hidden.
                weightViewHolder.chkWeight.setEnabled(false);
            }
        }

        /**
         * Fills the last-bound blood-pressure holder from bloodDate and the helper's systolic and
         * diastolic values. A blank date selects the greyed-out branch.
         */
        public void setBloodPressureDetails() {
            if (bloodDate == null || bloodDate.trim().equals("")) {
                bloodpressureViewHolder.lblBloodpressure.setText(getResources().getString(R.string.Btn_BP));
                bloodpressureViewHolder.lblBloodpressureDataSys.setText("-");
                bloodpressureViewHolder.lblBloodpressureDataSys.setVisibility(View.GONE);
                bloodpressureViewHolder.lblBloodpressureDataDia.setVisibility(View.GONE);
                bloodpressureViewHolder.lblBloodpressureMeasurementDateTime.setVisibility(View.GONE);
                bloodpressureViewHolder.lblBloodpressureDataUnitSys.setVisibility(View.GONE);
                bloodpressureViewHolder.lblBloodpressureDataSys.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color, null));
                bloodpressureViewHolder.lblBloodpressureDataDia.setText("-");
                bloodpressureViewHolder.lblBloodpressureDataDia.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color, null));
                bloodpressureViewHolder.lblBloodpressureDataUnitSys.setText(getResources().getString(R.string.mmhg));
                bloodpressureViewHolder.lblBloodpressureDataUnitSys.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color, null));
                bloodpressureViewHolder.lblBloodpressureMeasurementDateTime.setText("");
                bloodpressureViewHolder.chkBloodPressure.setEnabled(true);

            } else {
                bloodpressureViewHolder.lblBloodpressure.setText(getResources().getString(R.string.Btn_BP));
                String strSystolic = String.valueOf(getSystolicValueBP());
                // A stored value of 0 is printed as "-". For example, systolic 120 with diastolic
                // 0 shows 120 and "-".
                bloodpressureViewHolder.lblBloodpressureDataSys.setText(strSystolic.equals("0") ? "-" : strSystolic);
                bloodpressureViewHolder.lblBloodpressureDataSys.setTextColor(getResources().getColor(R.color.ilink_black, null));
                String strDias = String.valueOf(getDiastolicValueBP());
                bloodpressureViewHolder.lblBloodpressureDataDia.setText(strDias.equals("0") ? "-" : strDias);
                bloodpressureViewHolder.lblBloodpressureDataDia.setTextColor(getResources().getColor(R.color.ilink_black, null));
                bloodpressureViewHolder.lblBloodpressureDataUnitSys.setText(getResources().getString(R.string.mmhg));
                bloodpressureViewHolder.lblBloodpressureDataUnitSys.setTextColor(getResources().getColor(R.color.ilink_black, null));
                bloodpressureViewHolder.lblBloodpressureMeasurementDateTime.setText(bloodDate);
                bloodpressureViewHolder.chkBloodPressure.setEnabled(false);
            }
        }

        /**
         * Reloads the latest activity row before reading steps. The step count comes from the
         * current row, while the date shown is the string cached by the last initializeLists.
         */
        public void setActivityDetails() {

            setActivitySensorLastMeasurement();

            if (activityDate == null || activityDate.equals("")) {
                activityViewHolder.lblActivity.setText(getResources().getString(R.string.Btn_Activity));
                activityViewHolder.lblActivityData.setText("--");
                activityViewHolder.lblActivityData.setVisibility(View.GONE);
                activityViewHolder.lblActivityData.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color, null));
                activityViewHolder.lblActivitySteps.setText(getResources().getString(R.string.lbl_Steps));
                activityViewHolder.lblActivitySteps.setVisibility(View.GONE);
                activityViewHolder.lblActivityMeasurementDate.setVisibility(View.GONE);
                activityViewHolder.lblActivitySteps.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color, null));
                activityViewHolder.lblActivityMeasurementDate.setText("");
                activityViewHolder.chkActivity.setEnabled(true);

            } else {
                activityViewHolder.lblActivity.setText(getResources().getString(R.string.Btn_Activity));
                String activity = getTotalSteps();
                // getTotalSteps already returns "--" for zero, so the "0" test only catches a
                // formatted value that reads exactly "0".
                activityViewHolder.lblActivityData.setText(activity.equals("0")?"--":activity);
                activityViewHolder.lblActivityData.setTextColor(getResources().getColor(R.color.ilink_black, null));
                activityViewHolder.lblActivitySteps.setText(getResources().getString(R.string.lbl_Steps));
                activityViewHolder.lblActivitySteps.setTextColor(getResources().getColor(R.color.ilink_black, null));
                activityViewHolder.lblActivityMeasurementDate.setText(activityDate);
                activityViewHolder.chkActivity.setEnabled(false);
            }
        }

        /**
         * Reloads the latest sleep row the same way before filling the sleep holder from sleepDate
         * and getTotalSleep.
         */
        public void setSleepDetails() {

            setSleepLastMeasurement();

            if (sleepDate == null || sleepDate.equals("")) {
                sleepViewHolder.lblSleep.setText(getResources().getString(R.string.SleepDatalist_lblSleep));
                sleepViewHolder.lblSleepData.setText("-");
                sleepViewHolder.lblSleepData.setVisibility(View.GONE);
                sleepViewHolder.lblSleepMeasurementDate.setVisibility(View.GONE);
                sleepViewHolder.lblTotalSleep.setVisibility(View.GONE);
                sleepViewHolder.lblSleepData.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color, null));
                sleepViewHolder.lblTotalSleep.setText(getResources().getString(R.string.lbl_Time));
                sleepViewHolder.lblTotalSleep.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color, null));
                sleepViewHolder.lblSleepMeasurementDate.setText("");
                sleepViewHolder.chkSleep.setEnabled(true);

            } else {
                sleepViewHolder.lblSleep.setText(getResources().getString(R.string.SleepDatalist_lblSleep));
                String sleep = getTotalSleep();
                // Reached only when sleepDate is non-empty, which requires that a sleep row
                // existed when initializeLists ran.
                sleepViewHolder.lblSleepData.setText(sleep.equals("0")?"-":sleep);
                sleepViewHolder.lblSleepData.setTextColor(getResources().getColor(R.color.ilink_black, null));
                sleepViewHolder.lblTotalSleep.setText(getResources().getString(R.string.lbl_Time));
                sleepViewHolder.lblTotalSleep.setTextColor(getResources().getColor(R.color.ilink_black, null));
                sleepViewHolder.lblSleepMeasurementDate.setText(sleepDate);
                sleepViewHolder.chkSleep.setEnabled(false);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            // A fixed true used when recording shown categories in chkHashMap during binding.
            boolean flag = true;

            int itemViewType = getItemViewType(pos);

            // Each branch records the holder in its field, then marks the checkbox and map entry
            // for a shown category or greys out a hidden one. It installs long-press and click
            // handlers on the card and icon, then fills the details.
            if (itemViewType == 0) {
                weightViewHolder = (WeightViewHolder) holder;
                // Only shown rows are checked here. A hidden row keeps whatever checked state its
                // recycled checkbox already had, and only its background is changed.
                if(getItem(pos).isShowDevice()) {
                    weightViewHolder.chkWeight.setChecked(true);
                    chkHashMap.put(WEIGHT, flag);
                } else {
                    weightViewHolder.rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_violet_gray, null));
                }

                // The first long press turns on the global edit mode and switches the screen into
                // it when the fragment is attached. That and every later long press in edit mode
                // vibrate for 50 ms and start a drag.
                View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {
                            com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged = true;

                            if(isAdded()) {
                                isInEditMode(com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged);
                            }

                        }

                        if(com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged){
                            if(mVibrator != null) {
                                mVibrator.vibrate(DRAG_VIBRATE_DURATION);
                            }

                            // Start the drag
                            mDragStartListener.onStartDrag(weightViewHolder);
                        }

                        // Returns false, so the long press is not reported as consumed.
                        return false;
                    }
                };

                // Outside edit mode, the click sets scale mode 2, highlights the drawer entry and
                // opens the weight screen. In edit mode, it toggles the checkbox, but only when
                // the date label is empty, that is when there is no data.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {

                             if (mBleApi != null) {
                                 mBleApi.setScaleDataTransferMode(2);
                             }

                             fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                             Utility.setLeftDrawer(requireActivity(), 1);
                             fragmentTransaction.replace(R.id.container, weightFragmentNew);
                             fragmentTransaction.addToBackStack("WeightFragmentNew");
                             fragmentTransaction.commit();
                             // Invalidates the options menu 200 ms after the commit, on the main
                             // looper, so the detail screen's menu replaces the overview's.
                             new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     getActivity().invalidateOptionsMenu();
                                 }
                             }, 200);
                         }

                        if (com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged &&
                                (weightViewHolder.lblWeightMeasurementDateTime == null ||
                                        weightViewHolder.lblWeightMeasurementDateTime.getText().toString().equals(""))) {
                            // Flips the box. Its listener then updates chkHashMap and the
                            // background, and stops the last box from being cleared.
                            boolean checkbool = weightViewHolder.chkWeight.isChecked() ? false : true;
                            weightViewHolder.chkWeight.setChecked(checkbool);
                        }
                    }
                };

                weightViewHolder.rootLayout.setOnLongClickListener(longClickListener);
                weightViewHolder.ivModule.setOnLongClickListener(longClickListener);

                weightViewHolder.ivModule.setOnClickListener(clickListener);
                weightViewHolder.rootLayout.setOnClickListener(clickListener);

                setWeightDetails();
            } else
                if (getItemViewType(pos) == 1) {
                // Blood-pressure branch: same binding, long-press and toggle rules as weight. Its
                // click instead resets the scale mode to 0 and forces a disconnect before opening
                // the blood-pressure screen.
                bloodpressureViewHolder = (BloodpressureViewHolder) holder;
                if(getItem(pos).isShowDevice()) {
                    bloodpressureViewHolder.chkBloodPressure.setChecked(true);
                    chkHashMap.put(BLOODPRESSURE, flag);
                } else {
                    bloodpressureViewHolder.rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_violet_gray, null));
                }

                View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {
                            com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged = true;

                            if(isAdded()) {
                                isInEditMode(com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged);
                            }
                        }

                        if(com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged){
                            if(mVibrator != null) {
                                mVibrator.vibrate(DRAG_VIBRATE_DURATION);
                            }

                            // Start the drag
                            mDragStartListener.onStartDrag(bloodpressureViewHolder);
                        }

                        return false;
                    }
                };

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {

                            if (mBleApi != null) {
                                mBleApi.setScaleDataTransferMode(0);
                                mBleApi.forceDisconnect(); // To disconnect if already connected
                            }

                            Utility.setLeftDrawer(requireActivity(), 1);
                            // Keeps the normal unregister in onPause, so this screen leaves the
                            // bus once the blood-pressure screen covers it.
                            isAddMeasurementFromOverview = true;
                            fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.container, bloodPressureFragmentNew);
                            fragmentTransaction.addToBackStack("BloodPressureFragmentNew");
                            fragmentTransaction.commit();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().invalidateOptionsMenu();
                                }
                            }, 200);
                        }

                        if (com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged &&
                                (bloodpressureViewHolder.lblBloodpressureMeasurementDateTime == null ||
                                        bloodpressureViewHolder.lblBloodpressureMeasurementDateTime.getText().toString().equals(""))) {
                            boolean checkbool = bloodpressureViewHolder.chkBloodPressure.isChecked() ? false : true;
                            bloodpressureViewHolder.chkBloodPressure.setChecked(checkbool);
                        }
                    }
                };

                bloodpressureViewHolder.ivModule.setOnLongClickListener(longClickListener);
                bloodpressureViewHolder.rootLayout.setOnLongClickListener(longClickListener);

                bloodpressureViewHolder.ivModule.setOnClickListener(clickListener);
                bloodpressureViewHolder.rootLayout.setOnClickListener(clickListener);

                setBloodPressureDetails();
            } else if (getItemViewType(pos) == 3) {
                // Activity branch: same rules, with mode 0 and a forced disconnect before opening
                // the activity screen.
                activityViewHolder = (ActivityViewHolder) holder;
                if (getItem(pos).isShowDevice()) {
                    activityViewHolder.chkActivity.setChecked(true);
                    chkHashMap.put(ACTIVITY, flag);
                } else {
                    activityViewHolder.rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_violet_gray, null));
                }
                View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {
                            com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged = true;

                            if(isAdded()) {
                                isInEditMode(com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged);
                            }
                        }

                        if(com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged){
                            if(mVibrator != null) {
                                mVibrator.vibrate(DRAG_VIBRATE_DURATION);
                            }

                            // Start the drag
                            mDragStartListener.onStartDrag(activityViewHolder);
                        }

                        return false;
                    }
                };
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {

                            if (mBleApi != null) {
                                mBleApi.setScaleDataTransferMode(0);
                                mBleApi.forceDisconnect(); // To disconnect if already connected
                            }

                            Utility.setLeftDrawer(requireActivity(), 1);
                            fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.container, activityFragmentNew);
                            fragmentTransaction.addToBackStack("ActivityFragmentNew");
                            fragmentTransaction.commit();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().invalidateOptionsMenu();
                                }
                            }, 200);

                        }

                        if (com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged &&
                                (activityViewHolder.lblActivityMeasurementDate == null || activityViewHolder.lblActivityMeasurementDate.getText().toString().equals(""))) {
                            boolean checkbool = activityViewHolder.chkActivity.isChecked() ? false : true;
                            activityViewHolder.chkActivity.setChecked(checkbool);
                        }
                    }
                };

                activityViewHolder.ivModule.setOnLongClickListener(longClickListener);
                activityViewHolder.rootLayout.setOnLongClickListener(longClickListener);

                activityViewHolder.ivModule.setOnClickListener(clickListener);
                activityViewHolder.rootLayout.setOnClickListener(clickListener);

                setActivityDetails();
            } else if (getItemViewType(pos) == 4) {
                // Sleep branch: same rules, with mode 0 and a forced disconnect before opening the
                // sleep screen.
                sleepViewHolder = (SleepViewHolder) holder;
                if (getItem(pos).isShowDevice()) {
                    sleepViewHolder.chkSleep.setChecked(true);
                    chkHashMap.put(SLEEP, flag);
                } else {
                    sleepViewHolder.rootLayout.setBackgroundColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_violet_gray, null));
                }

                View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {
                            com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged = true;

                            if(isAdded()) {
                                isInEditMode(com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged);
                            }
                        }

                        if(com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged){
                            if(mVibrator != null) {
                                mVibrator.vibrate(DRAG_VIBRATE_DURATION);
                            }

                            // Start the drag
                            mDragStartListener.onStartDrag(sleepViewHolder);
                        }

                        return false;
                    }
                };

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged) {

                            if (mBleApi != null) {
                                mBleApi.setScaleDataTransferMode(0);
                                mBleApi.forceDisconnect(); // To disconnect if already connected
                            }

                            Utility.setLeftDrawer(requireActivity(), 1);
                            fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.container, sleepFragmentNew);
                            fragmentTransaction.addToBackStack("SleepFragmentNew");
                            fragmentTransaction.commit();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().invalidateOptionsMenu();
                                }
                            }, 200);
                        }

                        if (com.obbetia.connect.healthmanager.core.util.Constants.isEditModeChanged &&
                                (sleepViewHolder.lblSleepMeasurementDate == null || sleepViewHolder.lblSleepMeasurementDate.getText().toString().equals(""))) {
                            boolean checkbool = sleepViewHolder.chkSleep.isChecked() ? false : true;
                            sleepViewHolder.chkSleep.setChecked(checkbool);
                        }
                    }
                };

                sleepViewHolder.ivModule.setOnLongClickListener(longClickListener);
                sleepViewHolder.rootLayout.setOnLongClickListener(longClickListener);

                sleepViewHolder.ivModule.setOnClickListener(clickListener);
                sleepViewHolder.rootLayout.setOnClickListener(clickListener);

                setSleepDetails();
            }

        }

        /**
         * Changes only the checkboxes of the last-bound holder of each type, skipping types never
         * bound. isInEditMode follows it with a full rebind, so new holders pick the visibility up
         * from the global flag as well.
         */
        public void hideShowItems(boolean isEditMode) {

            if (!isEditMode) {

                if(weightViewHolder != null) {
                    weightViewHolder.chkWeight.setVisibility(View.GONE);
                }
                if(bloodpressureViewHolder != null) {
                    bloodpressureViewHolder.chkBloodPressure.setVisibility(View.GONE);
                }
                if(activityViewHolder != null) {
                    activityViewHolder.chkActivity.setVisibility(View.GONE);
                }
                if(sleepViewHolder != null) {
                    sleepViewHolder.chkSleep.setVisibility(View.GONE);
                }
            } else {

                if(weightViewHolder != null) {
                    weightViewHolder.chkWeight.setVisibility(View.VISIBLE);
                }
                if(bloodpressureViewHolder != null) {
                    bloodpressureViewHolder.chkBloodPressure.setVisibility(View.VISIBLE);
                }
                if(activityViewHolder != null) {
                    activityViewHolder.chkActivity.setVisibility(View.VISIBLE);
                }
                if(sleepViewHolder != null) {
                    sleepViewHolder.chkSleep.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Swipe dismissal does nothing, so a card can only be moved, not removed.
         */
        @Override
        public void onItemDismiss(int position) {
        }

        /**
         * Writes each row's checkbox state under its category name, reading the last-bound holder
         * of its type. Types with no bound holder keep their old flag. It commits, then rebuilds
         * the fragment's lists from the new flags.
         */
        protected void savePreferences(){
            SharedPreferences.Editor editor = deviceClassSharedPreferences.edit();

            for (DeviceClass dc:data) {
                if(dc.getViewType() == 0) {
                    if(weightViewHolder != null) {
                        editor.putBoolean(dc.getName(), weightViewHolder.chkWeight.isChecked());
                    }
                } else if(dc.getViewType() == 1) {
                    if(bloodpressureViewHolder != null) {
                        editor.putBoolean(dc.getName(), bloodpressureViewHolder.chkBloodPressure.isChecked());
                    }
                } else if(dc.getViewType() == 3) {
                    if(activityViewHolder != null) {
                        editor.putBoolean(dc.getName(), activityViewHolder.chkActivity.isChecked());
                    }
                } else if(dc.getViewType() == 4) {
                    if(sleepViewHolder != null) {
                        editor.putBoolean(dc.getName(), sleepViewHolder.chkSleep.isChecked());
                    }
                }
            }

            editor.commit();

            // Rebuilds listData and filteredListData from the flags just committed. The fragment's
            // savePreferences then reads filteredListData for display.
            initializeLists();
        }

        /**
         * Example: with rows [weight(type 0), blood pressure(type 1)], moving 0 to 1 gives [blood
         * pressure, weight]. The key "1" is then saved as 0 and "0" as 1, which initializeLists
         * reads back as indexes.
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            Collections.swap(data, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);

            // Save Data to shared pref
            SharedPreferences.Editor editor = deviceClassSharedPreferences.edit();
            // Renumbers every row, not just the two swapped, so the saved positions always form 0
            // to size minus 1 for the rows in this adapter.
            for(int i = 0; i< data.size();i++) {
                DeviceClass dc = data.get(i);
                dc.setIndex(i);
                editor.putInt(String.valueOf(dc.getViewType()), i);
            }
            editor.commit();
        }
    }
}
