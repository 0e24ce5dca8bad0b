/*
 * Builds the home overview as a reorderable list of cards, one per measurement class (weight,
 * blood pressure, activity, sleep), each showing the latest stored reading and opening that
 * class's detail fragment when tapped. onCreateView loads the latest readings through the data
 * helpers, builds a full and a visible class list from shared preferences, and hands the visible
 * list to the inner adapter. An edit mode, toggled from the toolbar through the global
 * Constants.isEditModeChanged flag, shows the full list with checkboxes and drag handles; leaving
 * it saves the choices and reloads. While resumed the fragment listens on the BLE notification
 * bus, where its subscriber methods open the live-weight screen, switch to the strongest trusted
 * scale, or rebuild the list after new data.
 */
package com.cydezo.healthcoach.overview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.dalnenor.bleapi.events.AnotherScaleFound;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.TabbedActivity;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.common.utility.helperClass.callbacks.ItemTouchHelperAdapter;
import com.cydezo.common.utility.helperClass.callbacks.ItemTouchHelperViewHolder;
import com.cydezo.common.utility.helperClass.callbacks.SimpleItemTouchHelperCallback;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.util.DeviceClass;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Overview Screen (New Design)
 * 
 *
 */
public class OverviewScreenNew extends Fragment {

	/** Logger for this class */
	private final Logger log = LoggerFactory.getLogger(OverviewScreenNew.class);
	
	private static final String TAG = OverviewScreenNew.class.getSimpleName();
	/**
	 * Inflated only once and then kept, so a later onCreateView call, such as when the fragment
	 * comes back from the back stack, reuses the same view tree instead of inflating a new one.
	 */
	private View overviewScreen = null;
	
	/**
	 * Keys of chkHashMap, one per card checkbox. They are separate from the class names used as
	 * preference keys, such as Scale or BloodPressure.
	 */
	private final String WEIGHT = "weight";
	private final String BLOODPRESSURE = "bloodpressure";
	private final String ACTIVITY = "activity";
	private final String SLEEP = "sleep";
	/**
	 * Vibration length in milliseconds, played when a long press starts a drag in edit mode.
	 */
	private final int DRAG_VIBRATE_DURATION = 50;
	private RecyclerView recyclerView = null;
	private DataListAdapter adapter = null;
	/**
	 * Every device class known to commonDataHelper, hidden ones included; the adapter shows this
	 * list while edit mode is on so hidden classes can be re-enabled.
	 */
	private ArrayList<DeviceClass> listData = new ArrayList<DeviceClass>();
	/**
	 * Subset of listData whose showDevice flag is set; the adapter shows this list outside edit
	 * mode.
	 */
	private ArrayList<DeviceClass> filteredListData = new ArrayList<DeviceClass>();
	/**
	 * Names of classes that have a stored reading, rebuilt on each initializeLists call; these
	 * classes are forced visible.
	 */
	private ArrayList<String> deviceClassNamesWhoHasData = new ArrayList<String>();
	private CommonDataHelper commonDataHelper = null;
	private GewichtDataHelper gewichtDataHelper = null;
	private BlutDruckDataHelper blutDruckDataHelper = null;
	private ActivitySensorDataHelper activitySensorDataHelper = null;
	private SleepDataHelper sleepDataHelper = null;
	/**
	 * Latest activity reading, or null when none; set by setActivitySensorLastMeasurement and read
	 * by getActivityMeasurementDate and getTotalSteps.
	 */
	private ASMeasurement asMeasurement = null;
	/**
	 * Latest sleep reading, or null when none; set by setSleepLastMeasurement and read by
	 * getSleepMeasurementDate and getTotalSleep.
	 */
	private SleepMeasurements sleepMeasurements = null;
	/**
	 * Pairs of current and previous number formats. The init methods build both from the default
	 * locale; a later non-init call moves the current pair into old and builds a fresh current
	 * pair.
	 */
	private DecimalFormatSymbols newSymbolsActivity = null, oldSymbolsActivity = null;
	private DecimalFormat newDecimalFormatActivity = null, oldDecimalFormatActivity = null;
	private DecimalFormatSymbols newSymbolsWeight = null, oldSymbolsWeight = null;
	private DecimalFormat newDecimalFormatWeight = null, oldDecimalFormatWeight = null;
	/**
	 * Detail fragments that a card tap swaps into R.id.container; onActivityResult forwards
	 * results to the first of them that is added.
	 */
	private WeightFragmentNew weightFragmentNew;
	private BloodPressureFragmentNew bloodPressureFragmentNew;
	private SleepFragmentNew sleepFragmentNew;
	private ActivityFragmentNew activityFragmentNew;
	/**
	 * Font loaded from assets in onCreateView and applied by each view holder constructor to the
	 * numeric value labels.
	 */
	private Typeface mDigitalTypeFace = null;
	/**
	 * Stays null when the device lacks Bluetooth LE or BleApi.getInstance throws; onResume tries
	 * again while it is null.
	 */
	private BleApi mBleApi = null;
	/**
	 * Preferences file named DEVICE_PREFERENCE: a boolean per class name for visibility and an int
	 * per view-type string for the card position.
	 */
	private SharedPreferences deviceClassSharedPreferences = null;
	private ItemTouchHelper mItemTouchHelper = null;
	/**
	 * Gate that lets a run of live-weight events open LiveWeightActivity only once; set back to
	 * true on resume and when a measurement is received or completed.
	 */
	private boolean isFirstTimeLiveWeight = true;
	/**
	 * Scale chosen by connectToNearestScale, kept between events. It starts with no UDID, so the
	 * first qualifying scan entry is always taken.
	 */
	private DeviceClientRelationship scaleToConnect = new DeviceClientRelationship();
	/**
	 * Checked state of each card's checkbox, keyed by the constants above; every checkbox listener
	 * counts its true entries to keep at least one class selected.
	 */
	private HashMap<String, Boolean> chkHashMap = new HashMap<String, Boolean>();
	/**
	 * Display strings of the latest readings, refreshed by initializeLists. A value that is null
	 * or at most one character long counts as no data for that class.
	 */
	private String weightDate=null, bloodDate=null, activityDate=null, sleepDate=null;
	private FragmentTransaction fragmentTransaction;
	/**
	 * Obtained in onCreateView and checked for null before each drag vibration.
	 */
	private Vibrator mVibrator = null;
	
	/**
	 * Name of the preferences file read into deviceClassSharedPreferences.
	 */
	public static final String DEVICE_PREFERENCE = "DevicePreference";
	
	
	/**
	 * CONSTRUCTOR
	 */
	public OverviewScreenNew() { }


	
	/**
	 * Wires the screen: locks portrait, creates the helpers, prepares BLE, loads readings and
	 * class lists, then attaches the adapter and drag support. The order matters: the data helpers
	 * and preferences must exist before initializeLists reads them, and filteredListData must be
	 * filled before the adapter copies it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (overviewScreen == null)
			overviewScreen = inflater.inflate(R.layout.fragment_overview_screen_new, container, false);
		
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// A failure is only logged; this helper supplies the class names that initializeLists
		// iterates over.
		try {
			commonDataHelper = new CommonDataHelper(getActivity());
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG,"getDeviceClasses : "+e.getMessage());
		}
		
		mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		
		displayToolbar();

		// BLE is prepared only when the hardware feature exists; updateTrustedList runs right
		// after the instance is obtained, and either BLE exception is only logged.
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			try {
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
				mBleApi.updateTrustedList();
			}
			catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled."+e.getMessage());
				e.printStackTrace();
			}
			catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported."+e.getMessage());
				e.printStackTrace();
			}
		}
		
		// Both formats start with identical old and new copies built from the current default
		// locale.
		initDecimalFormatForWeight(true);
		initDecimalFormatForActivity(true);
		
		// New detail fragments are created on every view creation, replacing any held from before.
		weightFragmentNew = new WeightFragmentNew();
		bloodPressureFragmentNew = new BloodPressureFragmentNew();
		sleepFragmentNew = new SleepFragmentNew();
		activityFragmentNew = new ActivityFragmentNew();
		gewichtDataHelper = new GewichtDataHelper(getActivity());
		blutDruckDataHelper = new BlutDruckDataHelper(getActivity());
		activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
		sleepDataHelper = new SleepDataHelper(getActivity());
		// Mode 0 is Context.MODE_PRIVATE.
		deviceClassSharedPreferences = getActivity().getSharedPreferences(DEVICE_PREFERENCE, 0);
		
		// Must run after the helpers and preferences above exist, since it reads readings through
		// them and visibility and positions from the preferences.
		initializeLists();

		recyclerView = (RecyclerView) overviewScreen.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The drag callback uses mItemTouchHelper, which is assigned a few lines below; it only
		// runs on a long press, well after this method returns.
		adapter = new DataListAdapter(getActivity(), filteredListData, new OnStartDragListener() {
			@Override
			public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
				mItemTouchHelper.startDrag(viewHolder);
			}
		});
		
		recyclerView.setAdapter(adapter);
		// The callback receives the adapter as its ItemTouchHelperAdapter; the adapter's
		// onItemMove is where a new card order is saved.
		ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
		mItemTouchHelper = new ItemTouchHelper(callback);
		mItemTouchHelper.attachToRecyclerView(recyclerView);
		
		// Loaded before any view holder exists, because holders are created only when the list is
		// laid out after this method returns.
		mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
		
		// All four flags start false; onBindViewHolder sets the entry of each shown class to true
		// when its card is bound.
		chkHashMap.put(WEIGHT, false);
		chkHashMap.put(BLOODPRESSURE, false);
		chkHashMap.put(ACTIVITY, false);
		chkHashMap.put(SLEEP, false);
		
		return overviewScreen;
	}

	/**
	 * Sets up the host activity's toolbar: a settings icon that toggles edit mode, a hidden save
	 * label, and a navigation button that opens the drawer. The navigation listener casts the host
	 * to TabbedActivity, so this screen needs that activity.
	 */
	public void displayToolbar()
	{	
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		
		ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
		ivInfo.setVisibility(View.VISIBLE);
		ivInfo.setImageDrawable(getResources().getDrawable(R.drawable.home_setting));
		ivInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The flag is global, so view holders created later read it in their constructors
				// to decide whether the edit controls are visible.
				Constants.isEditModeChanged = !Constants.isEditModeChanged;
				
				// The toggle happens even when the fragment is detached, but the adapter is
				// touched only while it is added.
				if(isAdded())
				{
					isInEditMode(Constants.isEditModeChanged);
					// Leaving edit mode is when the checkbox choices are written and the list goes
					// back to visible classes only; entering it only reveals the controls.
					if(Constants.isEditModeChanged == false)
						savePreferences();
				}
			}
		});
		
		TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((TabbedActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});
	}
	
	/**
	 * Initialize Decimal format
	 * @param init true=initialize old and new format
	 */
	private void initDecimalFormatForActivity(boolean init) {
		
		// With init both copies are built fresh; otherwise the previous new format becomes old and
		// a new one is built from the current default locale, so a changed locale takes effect.
		// Pattern #,##0 groups thousands and has no decimals: 12345 steps print as 12,345 with
		// English symbols and 12.345 with German ones.
		if (init) {
			
			newSymbolsActivity = new DecimalFormatSymbols(Locale.getDefault());
			newDecimalFormatActivity = new DecimalFormat("#,##0");
			newDecimalFormatActivity.setDecimalFormatSymbols(newSymbolsActivity);
			
			oldSymbolsActivity = new DecimalFormatSymbols(Locale.getDefault());
			oldDecimalFormatActivity = new DecimalFormat("#,##0");
			oldDecimalFormatActivity.setDecimalFormatSymbols(oldSymbolsActivity);
		}
		else {
			
			// Old is now new format
			oldSymbolsActivity = newSymbolsActivity;
			oldDecimalFormatActivity = newDecimalFormatActivity;
			
			// Get new format
			newSymbolsActivity = new DecimalFormatSymbols(Locale.getDefault());
			newDecimalFormatActivity = new DecimalFormat("#,##0");
			newDecimalFormatActivity.setDecimalFormatSymbols(newSymbolsActivity);
		}
	}
	
	/**
	 * Initialize Decimal format
	 * @param init true=initialize old and new format
	 */
	private void initDecimalFormatForWeight(boolean init) {
		
		// Same rotation as the activity formats. Pattern #,##0.0 keeps one decimal and HALF_UP
		// rounds a tie upward: 72.25 prints as 72.3, and 1234 prints as 1,234.0 with English
		// symbols.
		if (init) {
			
			newSymbolsWeight = new DecimalFormatSymbols(Locale.getDefault());
			newDecimalFormatWeight = new DecimalFormat("#,##0.0");
			newDecimalFormatWeight.setDecimalFormatSymbols(newSymbolsWeight);
			newDecimalFormatWeight.setRoundingMode(RoundingMode.HALF_UP);
			
			oldSymbolsWeight = new DecimalFormatSymbols(Locale.getDefault());
			oldDecimalFormatWeight = new DecimalFormat("#,##0.0");
			oldDecimalFormatWeight.setDecimalFormatSymbols(oldSymbolsWeight);
			oldDecimalFormatWeight.setRoundingMode(RoundingMode.HALF_UP);
		}
		else {
			
			// Old is now new format
			oldSymbolsWeight = newSymbolsWeight;
			oldDecimalFormatWeight = newDecimalFormatWeight;
			
			// Get new format
			newSymbolsWeight = new DecimalFormatSymbols(Locale.getDefault());
			newDecimalFormatWeight = new DecimalFormat("#,##0.0");
			newDecimalFormatWeight.setDecimalFormatSymbols(newSymbolsWeight);
			newDecimalFormatWeight.setRoundingMode(RoundingMode.HALF_UP);
		}
	}
	
	/**
	 * Clearing both lists first means repeated refreshes never duplicate entries; the DeviceClass
	 * objects are rebuilt each time.
	 */
	private void initializeLists() {
		filteredListData.clear();
		listData.clear();
		
		// The readings are loaded before the class loop because they decide which classes are
		// forced visible. The activity and sleep setters must run before their date getters, which
		// read asMeasurement and sleepMeasurements.
		weightDate = getWeightMeasurementDateTime();
		bloodDate = getBloodPressureMeasurementDateTime();
		setActivitySensorLastMeasurement();
		activityDate = getActivityMeasurementDate();
		setSleepLastMeasurement();
		sleepDate = getSleepMeasurementDate();
		
		deviceClassNamesWhoHasData.clear();
		// A class counts as having data only when its date string is longer than one character.
		// The weight and blood-pressure getters return a single space when nothing is stored,
		// which fails this test.
		if (weightDate != null && weightDate.length() > 1)
			deviceClassNamesWhoHasData.add("Scale");
		if (bloodDate != null && bloodDate.length() > 1)
			deviceClassNamesWhoHasData.add("BloodPressure");
		if (activityDate != null && activityDate.length() > 1)
			deviceClassNamesWhoHasData.add("Activity");
		if (sleepDate != null && sleepDate.length() > 1)
			deviceClassNamesWhoHasData.add("Sleep");

		// The names returned here must match the literals added above (Scale, BloodPressure,
		// Activity, Sleep) for the forced-visible rule to apply.
		for(String deviceClassName : commonDataHelper.getDeviceClasses()) {
			
			DeviceClass deviceClass = new DeviceClass();
			deviceClass.setName(deviceClassName);
				
			// A class with data is shown and its visibility preference is rewritten as true, so it
			// cannot stay hidden; a class without data uses its saved choice, which defaults to
			// shown.
			if (deviceClassNamesWhoHasData.contains(deviceClassName)) {
				deviceClass.setShowDevice(true);
				deviceClassSharedPreferences.edit().putBoolean(deviceClassName, true).commit();

			}
			else {
				deviceClass.setShowDevice(deviceClassSharedPreferences.getBoolean(deviceClassName, true));
			}
				
			// The position is stored under the view type as a string, so key 0 holds the weight
			// card's position; -1 means no saved position.
			deviceClass.setIndex(deviceClassSharedPreferences.getInt(String.valueOf(deviceClass.getViewType()), -1));
			
			// Hidden classes go only into listData, so they appear only in edit mode.
			if (deviceClass.isShowDevice())
				filteredListData.add(deviceClass);
			
			listData.add(deviceClass);
		}
		
		// Both lists use DeviceClass's natural ordering, so edit mode and normal mode order the
		// cards the same way.
		Collections.sort(listData);
		Collections.sort(filteredListData);
	}
	
	/**
	 * Formats the latest weight reading for the card. The helper returns the date as yyyy-MM-dd
	 * and the time part as a full yyyy-MM-dd HH:mm:ss timestamp; the date is rewritten in
	 * Constants.DATE_FORMAT and the time cut down to hours and minutes.
	 */
	private String getWeightMeasurementDateTime()
	{
		String userDateTime[] = gewichtDataHelper.getUserDateTime();
		String date = userDateTime[0];
		String time = userDateTime[1];

		// With nothing stored both parts are empty, so the result is a single space, which
		// initializeLists and setWeightDetails both treat as no data.
		if(date.equals("") && time.equals(""))
			return date + " " + time;
		
		SimpleDateFormat dateFormat = null;
		
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			
			Date getDate = dateFormat.parse(date);
			dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
			date = dateFormat.format(getDate);
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); //2015-10-10 06:32:15
			Date getTime = dateFormat.parse(time);
			
			// A time of 18:05:00 becomes 18:05 when TIME_FORMAT starts with 24, or 06:05 PM when
			// it starts with 12, the marker following the default locale. With neither prefix the
			// full timestamp pattern is still in place and the time prints in that full form.
			if(Constants.TIME_FORMAT.startsWith("24"))
				dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			else if(Constants.TIME_FORMAT.startsWith("12"))
				dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
			
			time = dateFormat.format(getTime);
		}
		catch (ParseException e) {
			Log.e(TAG, "setDateAndTime()", e);
		}
		
		return date + " " + time;
	}
	
	/**
	 * Same conversion as the weight version, for the latest blood-pressure reading; when both
	 * parts are empty formatting is skipped and the result is likewise a single space.
	 */
	private String getBloodPressureMeasurementDateTime() {
		
		String userDateTime[] = blutDruckDataHelper.getUserDateTime();
		String date = userDateTime[0];
		String time = userDateTime[1];

	    if(date.equals("") && time.equals(""))
	    {}
	 	else {
	   		SimpleDateFormat dateFormat = null;
	    		
	   		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	   		try {
	   			Date getDate = dateFormat.parse(date);
	   			dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
	   	      	date = dateFormat.format(getDate);
	   			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	   			Date getTime = dateFormat.parse(time);
	   		    	
	   		 	if(Constants.TIME_FORMAT.startsWith("24"))
	   		    	dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	   		    else if(Constants.TIME_FORMAT.startsWith("12"))
	   		    	dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
	   		    
	   		 	time = dateFormat.format(getTime);
	   		}
	   		catch (ParseException e) {
	         	Log.e(TAG, "setDateAndTime()", e);
			}
		}
		
		return date + " " + time;
	}
	
	/**
	 * Enables/Disables the Edit mode for editing the Overview screen
	 */
	public void isInEditMode(boolean isEditMode)
	{
		// hideShowItems first changes the controls on the already bound cards. Edit mode then
		// shows listData so hidden classes reappear with their checkboxes; leaving it goes through
		// savePreferences, which switches back to filteredListData.
		adapter.hideShowItems(isEditMode);
		adapter.setData(listData);
		adapter.notifyDataSetChanged();
	}
	
	
	
	/* ===================================================================
	 * Helping methods for retrieving weight/BP/Activity data.
	 * =================================================================== */
	
	/**
	 * Retrieve last weight measurement data.
	 */
	private Double getWeightData() {

		// The boxed value is passed to GewichtCalculations.getCulturedNo for display in
		// setWeightDetails.
		return gewichtDataHelper.getUserWeight();
	}
	
	/**
	 * Retrieve last BP measurement systolic value.
	 */
	private int getSystolicValueBP() {
		
		// The keys sys and dia select which value of the latest reading is returned;
		// setBloodPressureDetails shows a 0 as a dash.
		return blutDruckDataHelper.getUserData("sys");
	}
	
	/**
	 * Retrieve last BP measurement diastolic value.
	 */
	private int getDiastolicValueBP() {
		
		return blutDruckDataHelper.getUserData("dia");
	}
	
	/**
	 * Retrieve last activity sensor measurement
	 */
	private void setActivitySensorLastMeasurement() {
		
		// Takes the first entry of the list the helper returns for the arguments -1 and 1. A null
		// or empty list sets asMeasurement to null, so an older reading is not kept.
		ArrayList<ASMeasurement> activityList = activitySensorDataHelper.getActivityMeasurmentListByMeasurementDate(-1, 1);
		
		if (activityList != null && activityList.size() > 0)
			asMeasurement = activityList.get(0);
		else
			asMeasurement = null;
	}
	
	/**
	 * Returns an empty string when there is no reading or no date, otherwise the yyyy-MM-dd date
	 * rewritten in Constants.DATE_FORMAT; a date that fails to parse is returned as stored.
	 */
	private String getActivityMeasurementDate() {
		
		String date = "";
		
		if (asMeasurement != null) {
			
			date = asMeasurement.getMeasurementDate();
			
			if(date != null && !date.equals("")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				try {
					Date getDate = dateFormat.parse(date);
					dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
					date = dateFormat.format(getDate);
				}
				catch (ParseException e) {
					Log.e(TAG, "setDateAndTime()", e);
				}
			}
		}
		
		return date;
	}
	
	/**
	 * Returns an empty string with no reading, -- for zero or fewer steps, otherwise the count
	 * with thousands grouping, such as 8500 printed as 8,500 with English symbols.
	 */
	private String getTotalSteps() {
		
		String steps = "";
		int stepsValue =0;

		if(asMeasurement != null) {
		
			stepsValue = asMeasurement.getTotalSteps();
			if(stepsValue > 0)
				steps = newDecimalFormatActivity.format(stepsValue);
			else
				steps = "--";
		}
		
		return steps;
	}
	
	/**
	 * Retrieve last Sleep measurement
	 */
	private void setSleepLastMeasurement() {
		
		// Same rule as the activity version: the first list entry becomes sleepMeasurements, and a
		// null or empty list clears it.
		ArrayList<SleepMeasurements> sleepList = sleepDataHelper.getSleepMeasurmentListByMeasurementDate(-1, 1);
		
		if (sleepList != null && sleepList.size() > 0)
			sleepMeasurements = sleepList.get(0);
		else
			sleepMeasurements = null;
	}
	
	/**
	 * Returns an empty string when there is no sleep reading or no date, otherwise the yyyy-MM-dd
	 * date in Constants.DATE_FORMAT; an unparseable date is returned unchanged.
	 */
	private String getSleepMeasurementDate() {
		
		String date = "";
		
		if (sleepMeasurements != null) {
			
			date = sleepMeasurements.getDate();
			
			if(date != null && !date.equals("")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				try {
					Date getDate = dateFormat.parse(date);
					dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
					date = dateFormat.format(getDate);
				}
				catch (ParseException e) {
					Log.e(TAG, "setDateAndTime()", e);
				}
			}
		}
		
		return date;
	}
	
	/**
	 * Null when there is no sleep reading; otherwise the stored total in minutes converted by
	 * Utilities.convertMinutesIntoTime.
	 */
	private String getTotalSleep() {
		
		String timeStr = null;
		if (sleepMeasurements != null) {
			
			timeStr = Utilities.convertMinutesIntoTime(sleepMeasurements.getTotalSleep(), false);
		}
		return timeStr;
	}
	
	/* ===================================================================
	 * End of Helper methods
	 * =================================================================== */
	
	public void savePreferences()
	{
		// Ends edit mode: the adapter writes the checkbox states and rebuilds the lists, then it
		// is switched back to the visible-only list and redrawn.
		adapter.savePreferences();
		adapter.setData(filteredListData);
		adapter.notifyDataSetChanged();
	}
	
	public boolean isWeightScreenVisible() {
		
		// Each of these checks reports whether the fragment instance held now is added; a start
		// method may have replaced an earlier instance.
		if (weightFragmentNew != null && weightFragmentNew.isAdded()) {
			
			return true;
		}
		return false;
	}
	
	public boolean isBloodPressureScreenVisible() {
		
		if (bloodPressureFragmentNew != null && bloodPressureFragmentNew.isAdded()) {
			
			return true;
		}
		return false;
	}
	
	public boolean isActivityScreenVisible() {
		
		if (activityFragmentNew != null && activityFragmentNew.isAdded()) {
			
			return true;
		}
		return false;
	}
	
	public boolean isSleepScreenVisible() {
		
		if (sleepFragmentNew != null && sleepFragmentNew.isAdded()) {
			
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result goes to at most one child, tried in the order weight, blood pressure,
		// activity, sleep; the first one that is added receives it.
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG, "OverviewScreenNew :: onActivityResult");
		
		if (isWeightScreenVisible())
			weightFragmentNew.onActivityResult(requestCode, resultCode, data);
		else if (isBloodPressureScreenVisible())
			bloodPressureFragmentNew.onActivityResult(requestCode, resultCode, data);
		else if (isActivityScreenVisible())
			activityFragmentNew.onActivityResult(requestCode, resultCode, data);
		else if (isSleepScreenVisible())
			sleepFragmentNew.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shown when unchecking would leave no class selected; it cannot be cancelled, so only the OK
	 * button closes it.
	 */
	public void lastCheckBoxAlertDialog() {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Alert_Header);
		alertDialogBuilder.setMessage(getResources().getString(R.string.dashboard_select_category_message))
		
			.setNegativeButton("OK",new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int id) {
					
					dialog.cancel();
				}
			});
		
		alertDialogBuilder.setCancelable(false);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	@Override
	public void onResume() {
		// Resets the live-weight gate, handles pending navigation, sets scale data transfer mode 2
		// and finally registers for BLE events; onPause undoes the mode and the registration.
		super.onResume();
		if(getActivity() != null)
		{
			isFirstTimeLiveWeight = true;
			
			// The flag is cleared before the refresh, so returning from the live-weight screen
			// reloads the readings once.
			if (Constants.isFromLiveWeightScreen) {
				
				Constants.isFromLiveWeightScreen = false;
				refreshView();
			}

			// Runs after any refresh, so the overview list is current before a detail fragment is
			// pushed on top of it.
			openSelectedScreen();
			
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
				try {
					// BleApi is fetched here again when onCreateView could not obtain it.
					if(mBleApi == null)
					{
						mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
						mBleApi.updateTrustedList();
					}
					if(mBleApi != null)
						mBleApi.setScaleDataTransferMode(2);
				}
				catch (BleNotEnableException e) {
					log.error("Ble feature is not enabled." + e.getMessage());
					e.printStackTrace();
				}
				catch (BleNotSupportedException e) {
					log.error("Ble feature is not supported." + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		// Registration happens even when getActivity() is null, and is matched by the unregister
		// in onPause.
		BleApi.getNotificationInstance().register(this);
		
	}
	
	@Override
	public void onPause() {
		// Both transfer modes are set to 0 and event delivery stops while the overview is not in
		// front.
		super.onPause();
		if(mBleApi != null)
			mBleApi.setScaleDataTransferMode(0);
		if(mBleApi != null)
			mBleApi.setAS80TransferMode(0);
		BleApi.getNotificationInstance().unregister(this);
	}

	private void openSelectedScreen(){
		
		// At most one flag is handled per call, checked in the order scale, activity, blood
		// pressure; each is cleared before its fragment starts, so it fires only once.
		if(Constants.isGotoScale){
				Constants.isGotoScale = false;
				startWeightScreen();
		}
		else if(Constants.isGotoActivity){
				Constants.isGotoActivity = false;
				startActivityScreen();
		}
		else if(Constants.isGotoBloodPressure){
				Constants.isGotoBloodPressure = false;
				startBloodpressureScreen();
		}
	}
	
	private void startActivityScreen() {

		if(activityFragmentNew == null || !activityFragmentNew.isAdded() || activityFragmentNew != null && activityFragmentNew.isAdded())
			activityFragmentNew = new ActivityFragmentNew();
		// Replaces the container content with the activity fragment and records it on the back
		// stack under the class's simple name, so Back returns to the overview.
		fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, activityFragmentNew);
		fragmentTransaction.addToBackStack(ActivityFragmentNew.class.getSimpleName());
		fragmentTransaction.commit();
	}
	
	private void startBloodpressureScreen() {

		if(bloodPressureFragmentNew == null || !bloodPressureFragmentNew.isAdded() || bloodPressureFragmentNew != null && bloodPressureFragmentNew.isAdded())
			bloodPressureFragmentNew = new BloodPressureFragmentNew();
		// Same transaction as the activity screen, for the blood-pressure fragment.
		fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, bloodPressureFragmentNew);
		fragmentTransaction.addToBackStack(BloodPressureFragmentNew.class.getSimpleName());
		fragmentTransaction.commit();
	}
	
	private void startWeightScreen() {
		if(weightFragmentNew == null || !weightFragmentNew.isAdded() || weightFragmentNew != null && weightFragmentNew.isAdded())
			weightFragmentNew = new WeightFragmentNew();
		// Same transaction as the activity screen, for the weight fragment.
		fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, weightFragmentNew);
		fragmentTransaction.addToBackStack(WeightFragmentNew.class.getSimpleName());
		fragmentTransaction.commit();
	}
	
	@Subscribe
	public void onGetLiveWeight(GetLiveWeight liveWeight) {
		
		// Bus events may be posted from a non-UI thread, so the launch is moved to the main
		// thread, and only while the fragment still has an activity.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// The gate opens LiveWeightActivity only for the first event; later events do
					// nothing until a received or completed measurement, or onResume, sets the
					// gate back to true.
					if (isFirstTimeLiveWeight){
						isFirstTimeLiveWeight = false;
						Constants.IS_NEW_TASK = true;
						Intent liveWeightIntent = new Intent(getActivity(), LiveWeightActivity.class);
						startActivity(liveWeightIntent);
					}
				}
			});
		}
	}
	
	@Subscribe
	public void onMeasurementReceived(MeasurementReceived measurementReceived) {
		
		// Receiving a measurement re-arms the live-weight gate, so the next live reading opens the
		// screen again.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
						
				isFirstTimeLiveWeight = true;
			}
		});
		
	}
	
	@Subscribe
	public void onMeasurementFinished(MeasurementCompleted measurementCompleted) {
		
		// Finishing a measurement re-arms the gate the same way as receiving one.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isFirstTimeLiveWeight = true;
			}
		});
	}
	
	@Subscribe
	public void onMeasurementInserted(final MeasurementInsert measurementInsert)
	{	
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// Reloads only when the insert event carries at least one measurement id.
				if (measurementInsert.getMeasurementId() != null && measurementInsert.getMeasurementId().size() > 0)
					refreshView();
			}
		});
	}
	
	@Subscribe
	public void connectToNearestScale(final AnotherScaleFound anotherScaleFound)
	{
		// Called when the BLE layer reports another scale; the choice is made on the main thread
		// against BleApi.allScaleList, and scaleToConnect keeps the chosen scale for the next
		// event.
		log.debug("connectToNearestScale-->AnotherScaleFound:: Device Name : " + anotherScaleFound.getDevice().getName() + " : Device Address : " +
				anotherScaleFound.getDevice().getAddress());
		log.debug("connectToNearestScale-->AnotherScaleFound:: BleApi.allScaleList Size : " + BleApi.allScaleList.size());
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				boolean isScaleFound = false;
				// An event from a candidate scale competes by RSSI and the chosen entry keeps its own device; one
				// from a scale that is not a candidate here (an SBF72 or SBF73) hands its device to the chosen entry.
				boolean eventScaleCandidate = false;
				for (DeviceClientRelationship listed : BleApi.allScaleList)
					eventScaleCandidate |= listed != null && listed.isInRange() && listed.isTrusted() && !listed.isPairingBit()
							&& anotherScaleFound.getDevice().getAddress().equalsIgnoreCase(listed.getUdid());
				// Looks for a trusted, in-range scale not in pairing mode whose UDID differs from
				// the current target and whose RSSI is higher (stronger) than that target's. The first such
				// match becomes the new target, so later candidates are compared against it.
				for(DeviceClientRelationship relationship:BleApi.allScaleList)
				{
					if(relationship != null && relationship.getUdid() != null)
					{
						log.debug("connectToNearestScale-->Scanned List : isInRange->" + relationship.isInRange() + " :: isTrusted : " + relationship.isTrusted() + 
								" :: isPairingBit : " + relationship.isPairingBit());
						log.debug("connectToNearestScale-->Scanned List : UDID : " + relationship.getUdid() + " :: RSSI : " + relationship.getRssi());
						
						log.debug("connectToNearestScale-->scaleToConnect : UDID : " + scaleToConnect.getUdid() + " :: RSSI : " + scaleToConnect.getRssi());
						
						if((relationship.isInRange()) && relationship.isTrusted() && !relationship.isPairingBit())
						{
							Log.d(TAG, "Scanned List: UDID->" + relationship.getUdid() + " == RSSI->" + relationship.getRssi());
							Log.d(TAG, "UDID->" + scaleToConnect.getUdid() + " == RSSI->" + scaleToConnect.getRssi());
							
							// Example: with the target at RSSI -72 and an entry at -65, -65 > -72
							// so the entry becomes the target; a later entry at -80 is skipped. An
							// entry with the target's own UDID never replaces it.
							if(!relationship.getUdid().equals(scaleToConnect.getUdid()) && (scaleToConnect.getUdid() == null || relationship.getRssi() > scaleToConnect.getRssi()))
							{
								scaleToConnect = relationship;
								// The device from the event goes to its own scale's relationship,
								// or to the chosen one when its scale is no candidate; a chosen
								// candidate keeps its scan's device.
								if (!eventScaleCandidate || relationship.getUdid().equalsIgnoreCase(anotherScaleFound.getDevice().getAddress()))
									scaleToConnect.setBluetoothDevice(anotherScaleFound.getDevice());
								isScaleFound = true;
							}
						}
					}
				}
				log.debug("connectToNearestScale-->scaleFound : " + isScaleFound);
				// A switch drops the current link before connecting to the chosen scale's device;
				// when nothing qualified the current connection is left alone.
				if(isScaleFound)
				{
					mBleApi.forceDisconnect();
					mBleApi.forceConnect(scaleToConnect.getBluetoothDevice());
				}
			}
		});
	}
	
	@Subscribe
	public void onAS80DataTransferFinish(ActivitySensorDataTransfered activitySensorDataTransfered)
	{
		// Activity sensor transfer has finished; the list is rebuilt on the main thread while the
		// fragment still has an activity.
		if(getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					refreshView();
				}
			});
		}
	}
	
	/**
	 * Reloads readings and lists, then gives the adapter the visible list. The adapter keeps its
	 * own copy, so setData is needed for the changes to reach it.
	 */
	private void refreshView(){
		initializeLists();
		adapter.setData(filteredListData);
		adapter.notifyDataSetChanged();
	}
	
	@Subscribe
	public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
		
		boolean isUpdateScreen = false;
		
		// A settings change rotates the activity format so the current default locale's separators
		// are used; the weight format is not rotated here.
		if (event.isSettingsUpdated()) {
			initDecimalFormatForActivity(false);
			isUpdateScreen = true;
		}
		
		// Any data-type flag, glucose included, triggers a reload; a glucose change updates no
		// card here but still refreshes the list.
		if(event.isActivityDataUpdated() || event.isBloodPressureDataUpdated() || event.isGlucoseDataUpdated() || event.isScaleDataUpdated() || event.isSleepDataUpdated())
			isUpdateScreen = true;
		
		if (isUpdateScreen) {
			
			// The reload runs on the main thread whatever thread posted the event.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					refreshView();
				}
			});
		}
	}

	/* ===================================================================
	 * Recycler List Adapter 
	 * =================================================================== */
	
	private class DataListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

		/**
		 * Own copy of the class list, one card per entry. Card types are 0 weight, 1 blood
		 * pressure, 3 activity and 4 sleep; the holder fields below point at the card of each type
		 * bound most recently, and the detail setters, savePreferences and hideShowItems work
		 * through them.
		 */
		private ArrayList<DeviceClass> data = new ArrayList<DeviceClass>();
		private CardView cardView = null;
		private WeightViewHolder weightViewHolder = null;
		private BloodpressureViewHolder bloodpressureViewHolder = null;
		private ActivityViewHolder activityViewHolder = null;
		private SleepViewHolder sleepViewHolder = null;
		/**
		 * Given by the fragment so a long press can start a drag through its ItemTouchHelper.
		 */
		private final OnStartDragListener mDragStartListener;
		
		/**
		 * Constructor
		 * @param context
		 * @param data data to be displayed through recycler view.
		 * @param dragListener
		 */
		public DataListAdapter(Context context, ArrayList<DeviceClass> data, OnStartDragListener dragListener) {
			
			// Copies the given list, so later changes to filteredListData reach the adapter only
			// through setData.
			this.data.addAll(data);
			mDragStartListener = dragListener;
		}
		
		@Override
		public int getItemCount() {
			return data.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			
			// The type comes from each DeviceClass and picks both the layout and the binding
			// branch.
			return data.get(position).getViewType();
		}
		
		public DeviceClass getItem(int position) {
			
			return data.get(position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			RecyclerView.ViewHolder recyclerViewHolder = null;
			// Inflates the card layout for types 0, 1, 3 and 4; cardView only holds the card just
			// inflated.
			if(viewType == 0){
				cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item_weight, parent, false);
				recyclerViewHolder = new WeightViewHolder(cardView);
			}
			else if(viewType == 1){
				cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item_bloodpressure, parent, false);
				recyclerViewHolder = new BloodpressureViewHolder(cardView);
			}
			else if(viewType == 3){
				cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item_activity, parent, false);
				recyclerViewHolder = new ActivityViewHolder(cardView);
			}
			else if(viewType == 4){
				cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item_sleep, parent, false);
				recyclerViewHolder = new SleepViewHolder(cardView);
			}
			
			return recyclerViewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			View.OnClickListener onItemClicked = null;
			View.OnLongClickListener onItemLongClicked = null;
			
			// Binds by type: keeps the holder, checks the box and its chkHashMap entry when the
			// class is shown, attaches long-click and click handlers to the icon and root layout,
			// then fills the card from the fragment's stored readings.
			int viewType = getItemViewType(position);
			if(viewType == 0){

				weightViewHolder = (WeightViewHolder)holder;
				
				// The box is only ever checked here, never cleared; setChecked also fires the
				// checkbox listener, which records the value in chkHashMap.
				if(getItem(position).isShowDevice())
				{
					weightViewHolder.chkWeight.setChecked(true);
					chkHashMap.put(WEIGHT, true);
				}
					
				onItemLongClicked = new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View view) {
						
						// A drag starts only in edit mode, after a short vibration; returning
						// false leaves the long press unconsumed.
						if(Constants.isEditModeChanged)
						{
							if (mVibrator != null)
								mVibrator.vibrate(DRAG_VIBRATE_DURATION);
							mDragStartListener.onStartDrag(weightViewHolder);
						}
						return false;
					}
				};
				
				onItemClicked = new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// Outside edit mode a tap opens the detail fragment; a tap reported with
						// the drag-handle or arrow id does not navigate.
						if(view.getId() != R.id.dragHandle && view.getId() != R.id.buttonUp)
						{
							if(!Constants.isEditModeChanged) {
							
									// The weight screen keeps scale transfer mode 2 on; the other
									// cards switch it to 0 and disconnect.
									if(mBleApi != null)
										mBleApi.setScaleDataTransferMode(2);
					
									fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
									fragmentTransaction.replace(R.id.container, weightFragmentNew);
									fragmentTransaction.addToBackStack(WeightFragmentNew.class.getSimpleName());
									fragmentTransaction.commit();
									
									// commit() is asynchronous, so the options menu is rebuilt 200
									// ms later on the main looper rather than at once.
									final Handler handler = new Handler(Looper.getMainLooper());
									handler.postDelayed(new Runnable() {
							            @Override
							            public void run()
							            {
							            	getActivity().invalidateOptionsMenu();
							            }
							        }, 200);
							}
						}
						
						// In edit mode a tap toggles the checkbox only for a card with no reading,
						// that is an empty date label; a card with data keeps its disabled,
						// checked box.
						if(Constants.isEditModeChanged && (weightViewHolder.lblWeightMeasurementDateTime == null || weightViewHolder.lblWeightMeasurementDateTime.getText().toString().equals("")))
						{
							if(weightViewHolder.chkWeight.isChecked())
								weightViewHolder.chkWeight.setChecked(false);
							else
								weightViewHolder.chkWeight.setChecked(true);
						}
					}
				};
				
				// The same two handlers serve both the root layout and the module icon.
				weightViewHolder.rootLayout.setOnLongClickListener(onItemLongClicked);
				weightViewHolder.ivModule.setOnLongClickListener(onItemLongClicked);
				weightViewHolder.ivModule.setOnClickListener(onItemClicked);
				weightViewHolder.rootLayout.setOnClickListener(onItemClicked);
				
				// Fills the card from weightDate and the stored weight; this uses the
				// weightViewHolder field set just above.
				setWeightDetails();
			}
			else if(getItemViewType(position) == 1){
				bloodpressureViewHolder = (BloodpressureViewHolder)holder;
				
				// Same pattern as the weight card: a shown class gets its box and its
				// BLOODPRESSURE entry set to true.
				if(getItem(position).isShowDevice())
				{
					bloodpressureViewHolder.chkBloodPressure.setChecked(true);
					chkHashMap.put(BLOODPRESSURE, true);
				}
				
				onItemLongClicked = new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View view) {
						
						if(Constants.isEditModeChanged)
						{
							if (mVibrator != null)
								mVibrator.vibrate(DRAG_VIBRATE_DURATION);
							mDragStartListener.onStartDrag(bloodpressureViewHolder);
						}
						return false;
					}
				};
				
				onItemClicked = new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						if(view.getId() != R.id.dragHandle && view.getId() != R.id.buttonUp)
						{
							if(!Constants.isEditModeChanged)
							{
									if(mBleApi != null)
									{
										// Leaving for a non-weight screen turns scale transfer off
										// and drops any scale connection.
										mBleApi.setScaleDataTransferMode(0);
										mBleApi.forceDisconnect();
									}
									
									fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
									fragmentTransaction.replace(R.id.container, bloodPressureFragmentNew);
									fragmentTransaction.addToBackStack(BloodPressureFragmentNew.class.getSimpleName());
									fragmentTransaction.commit();
									
									final Handler handler = new Handler(Looper.getMainLooper());
									handler.postDelayed(new Runnable() {
							            @Override
							            public void run()
							            {
							            	getActivity().invalidateOptionsMenu();
							            }
							        }, 200);
							}
						}
						
						// The toggle applies only while the blood-pressure date label is empty,
						// matching the weight card's rule.
						if(Constants.isEditModeChanged && (bloodpressureViewHolder.lblBloodpressureMeasurementDateTime == null || bloodpressureViewHolder.lblBloodpressureMeasurementDateTime.getText().toString().equals("")))
						{
							if(bloodpressureViewHolder.chkBloodPressure.isChecked())
								bloodpressureViewHolder.chkBloodPressure.setChecked(false);
							else
								bloodpressureViewHolder.chkBloodPressure.setChecked(true);
						}
					}
				};
				
				bloodpressureViewHolder.ivModule.setOnLongClickListener(onItemLongClicked);
				bloodpressureViewHolder.rootLayout.setOnLongClickListener(onItemLongClicked);
				bloodpressureViewHolder.ivModule.setOnClickListener(onItemClicked);
				bloodpressureViewHolder.rootLayout.setOnClickListener(onItemClicked);
				
				setBloodPressureDetails();
			}
			else if(getItemViewType(position) == 3){
				activityViewHolder = (ActivityViewHolder)holder;
				
				// Same pattern for the activity card, recorded under the ACTIVITY key.
				if(getItem(position).isShowDevice())
				{
					activityViewHolder.chkActivity.setChecked(true);
					chkHashMap.put(ACTIVITY, true);
				}
				
				onItemLongClicked = new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View view) {
						
						if(Constants.isEditModeChanged)
						{
							if (mVibrator != null)
								mVibrator.vibrate(DRAG_VIBRATE_DURATION);
							mDragStartListener.onStartDrag(activityViewHolder);
						}
						return false;
					}
				};
				
				onItemClicked = new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						if(view.getId() != R.id.dragHandle && view.getId() != R.id.buttonUp)
						{
							if(!Constants.isEditModeChanged)
							{
									if(mBleApi != null)
									{
										// Same scale shutdown as the blood-pressure card before
										// opening the activity screen.
										mBleApi.setScaleDataTransferMode(0);
										mBleApi.forceDisconnect();
									}
									
									fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
									fragmentTransaction.replace(R.id.container, activityFragmentNew);
									fragmentTransaction.addToBackStack(ActivityFragmentNew.class.getSimpleName());
									fragmentTransaction.commit();
									
									final Handler handler = new Handler(Looper.getMainLooper());
									handler.postDelayed(new Runnable() {
							            @Override
							            public void run()
							            {
							            	getActivity().invalidateOptionsMenu();
							            }
							        }, 200);
							}
						}
						
						// Toggles only when the activity date label is empty.
						if(Constants.isEditModeChanged && (activityViewHolder.lblActivityMeasurementDate == null || activityViewHolder.lblActivityMeasurementDate.getText().toString().equals("")))
						{
							if(activityViewHolder.chkActivity.isChecked())
								activityViewHolder.chkActivity.setChecked(false);
							else
								activityViewHolder.chkActivity.setChecked(true);
						}
					}
				};
				
				activityViewHolder.ivModule.setOnLongClickListener(onItemLongClicked);
				activityViewHolder.rootLayout.setOnLongClickListener(onItemLongClicked);
				activityViewHolder.ivModule.setOnClickListener(onItemClicked);
				activityViewHolder.rootLayout.setOnClickListener(onItemClicked);
				
				setActivityDetails();
			}
			else if(getItemViewType(position) == 4){
				sleepViewHolder = (SleepViewHolder)holder;
				
				// Same pattern for the sleep card, recorded under the SLEEP key.
				if(getItem(position).isShowDevice())
				{
					sleepViewHolder.chkSleep.setChecked(true);
					chkHashMap.put(SLEEP, true);
				}
				
				onItemLongClicked = new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View view) {
						
						if(Constants.isEditModeChanged)
						{
							if (mVibrator != null)
								mVibrator.vibrate(DRAG_VIBRATE_DURATION);
							mDragStartListener.onStartDrag(sleepViewHolder);
						}
						return false;
					}
				};
				
				onItemClicked = new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						if(view.getId() != R.id.dragHandle && view.getId() != R.id.buttonUp)
						{
							if(!Constants.isEditModeChanged)
							{
									if(mBleApi != null)
									{
										// Same scale shutdown before opening the sleep screen.
										mBleApi.setScaleDataTransferMode(0);
										mBleApi.forceDisconnect();
									}
									
									fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
									fragmentTransaction.replace(R.id.container, sleepFragmentNew);
									fragmentTransaction.addToBackStack(SleepFragmentNew.class.getSimpleName());
									fragmentTransaction.commit();
									
									final Handler handler = new Handler(Looper.getMainLooper());
									handler.postDelayed(new Runnable() {
							            @Override
							            public void run()
							            {
							            	getActivity().invalidateOptionsMenu();
							            }
							        }, 200);
							}
						}
						
						// Toggles only when the sleep date label is empty.
						if(Constants.isEditModeChanged && (sleepViewHolder.lblSleepMeasurementDate == null || sleepViewHolder.lblSleepMeasurementDate.getText().toString().equals("")))
						{
							if(sleepViewHolder.chkSleep.isChecked())
								sleepViewHolder.chkSleep.setChecked(false);
							else
								sleepViewHolder.chkSleep.setChecked(true);
						}
					}
				};
				
				sleepViewHolder.ivModule.setOnLongClickListener(onItemLongClicked);
				sleepViewHolder.rootLayout.setOnLongClickListener(onItemLongClicked);
				sleepViewHolder.ivModule.setOnClickListener(onItemClicked);
				sleepViewHolder.rootLayout.setOnClickListener(onItemClicked);
				
				setSleepDetails();
			}
		}
		
		/**
		 * Replace data in adapter
		 * @param newData
		 */
		protected void setData(ArrayList<DeviceClass> newData) {
			
			// Replaces the contents in place; every caller follows with notifyDataSetChanged.
			this.data.clear();
			this.data.addAll(newData);
		}
		
		/**
		 * Shows the card active with value, unit and date when weightDate has non-blank text,
		 * otherwise greyed with a dash. The no-data value is a single space, so trim() is needed
		 * to see it as blank.
		 */
		public void setWeightDetails() {
			
			String date = weightDate;
			String weightData="-";
			
			if(date!=null && !date.trim().equals("")) {

				weightViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.ilink_white));

				weightViewHolder.ivModule.setImageResource(R.drawable.home_weight);
				weightViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_normal_value_indicator_dot);
				
				weightViewHolder.lblWeight.setText(getResources().getString(R.string.DeviceSelection_Lbl_scale));
				weightViewHolder.lblWeight.setTextColor(getResources().getColor(R.color.initial_screen_module_text_color));
				// getWeightData is read only on this branch, which is reached only when a weight
				// date exists.
				weightData = String.valueOf(GewichtCalculations.getCulturedNo(getActivity(), getWeightData()));
				
				weightViewHolder.lblWeightData.setText(weightData);
				weightViewHolder.lblWeightData.setTextColor(getResources().getColor(R.color.ilink_black));
				// Units follow Constants.METRIC_FORMAT: the value Metric gives kilograms, any
				// other value pounds.
				weightViewHolder.lblWeightDataUnit.setText(Constants.METRIC_FORMAT.equals("Metric") ? getResources().getString(R.string.Unit_Kg) : getResources().getString(R.string.Unit_lb));
				weightViewHolder.lblWeightDataUnit.setTextColor(getResources().getColor(R.color.ilink_black));
				weightViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow);
				weightViewHolder.lblWeightMeasurementDateTime.setText(date);
				// With data the box is disabled, so a class with readings cannot be deselected;
				// the greyed branch enables it again.
				weightViewHolder.chkWeight.setEnabled(false);
				
			}
			else {
				
				weightViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
				
				weightViewHolder.ivModule.setImageResource(R.drawable.home_weight_disable);
				weightViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
				
				weightViewHolder.lblWeight.setText(getResources().getString(R.string.DeviceSelection_Lbl_scale));
				weightViewHolder.lblWeight.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
				weightViewHolder.lblWeightData.setText(weightData);
				weightViewHolder.lblWeightData.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				weightViewHolder.lblWeightDataUnit.setText(Constants.METRIC_FORMAT.equals("Metric") ? getResources().getString(R.string.Unit_Kg) : getResources().getString(R.string.Unit_lb));
				weightViewHolder.lblWeightDataUnit.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				weightViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
				weightViewHolder.lblWeightMeasurementDateTime.setText("");
				weightViewHolder.chkWeight.setEnabled(true);
			}
		}
		
		public void setBloodPressureDetails() {
			
			// Same active and greyed layouts as the weight card, based on bloodDate; the greyed
			// branch shows dashes for both values.
			String date = bloodDate;
			String bpSysData = "";
			String bpDiaData = "";
			if(date!=null && !date.trim().equals("")) {
				
				bloodpressureViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.ilink_white));

				bloodpressureViewHolder.ivModule.setImageResource(R.drawable.home_bloodpressure);
				bloodpressureViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_normal_value_indicator_dot);
				
				bloodpressureViewHolder.lblBloodpressure.setText(getResources().getString(R.string.Btn_BP));
				bloodpressureViewHolder.lblBloodpressure.setTextColor(getResources().getColor(R.color.initial_screen_module_text_color));
				bpSysData = String.valueOf(getSystolicValueBP());
				// A stored 0 is shown as a dash.
				bloodpressureViewHolder.lblBloodpressureDataSys.setText(bpSysData.equals("0") ? "-" : bpSysData);
				bloodpressureViewHolder.lblBloodpressureDataSys.setTextColor(getResources().getColor(R.color.ilink_black));
				
				bpDiaData = String.valueOf(getDiastolicValueBP());
				bloodpressureViewHolder.lblBloodpressureDataDia.setText(bpDiaData.equals("0") ? "-" : bpDiaData);
				bloodpressureViewHolder.lblBloodpressureDataDia.setTextColor(getResources().getColor(R.color.ilink_black));
				bloodpressureViewHolder.lblBloodpressureDataUnitSys.setText(getResources().getString(R.string.mmhg));
				bloodpressureViewHolder.lblBloodpressureDataUnitSys.setTextColor(getResources().getColor(R.color.ilink_black));
				bloodpressureViewHolder.lblBloodpressureDataUnitDia.setText(getResources().getString(R.string.mmhg));
				bloodpressureViewHolder.lblBloodpressureDataUnitDia.setTextColor(getResources().getColor(R.color.ilink_black));
				bloodpressureViewHolder.lblSys.setText(getResources().getString(R.string.sys));
				bloodpressureViewHolder.lblSys.setTextColor(getResources().getColor(R.color.ilink_black));
				bloodpressureViewHolder.lblDia.setText(getResources().getString(R.string.dia));
				bloodpressureViewHolder.lblDia.setTextColor(getResources().getColor(R.color.ilink_black));
				bloodpressureViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow);
				bloodpressureViewHolder.lblBloodpressureMeasurementDateTime.setText(date);
				bloodpressureViewHolder.chkBloodPressure.setEnabled(false);
			}
			else {
				
				bloodpressureViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
				
				bloodpressureViewHolder.ivModule.setImageResource(R.drawable.home_bloodpressure_disable);
				bloodpressureViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
					
				bloodpressureViewHolder.lblBloodpressure.setText(getResources().getString(R.string.Btn_BP));
				bloodpressureViewHolder.lblBloodpressure.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
				bloodpressureViewHolder.lblBloodpressureDataSys.setText("-");
				bloodpressureViewHolder.lblBloodpressureDataSys.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				bloodpressureViewHolder.lblBloodpressureDataDia.setText("-");
				bloodpressureViewHolder.lblBloodpressureDataDia.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				bloodpressureViewHolder.lblBloodpressureDataUnitSys.setText(getResources().getString(R.string.mmhg));
				bloodpressureViewHolder.lblBloodpressureDataUnitSys.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				bloodpressureViewHolder.lblBloodpressureDataUnitDia.setText(getResources().getString(R.string.mmhg));
				bloodpressureViewHolder.lblBloodpressureDataUnitDia.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				bloodpressureViewHolder.lblSys.setText(getResources().getString(R.string.sys));
				bloodpressureViewHolder.lblSys.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				bloodpressureViewHolder.lblDia.setText(getResources().getString(R.string.dia));
				bloodpressureViewHolder.lblDia.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				bloodpressureViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
				bloodpressureViewHolder.lblBloodpressureMeasurementDateTime.setText("");
				bloodpressureViewHolder.chkBloodPressure.setEnabled(true);
			}
		}
		
		public void setActivityDetails() {
			
			// Reloads the latest activity reading before the step total is read; activityDate
			// itself still comes from the last initializeLists run.
			setActivitySensorLastMeasurement();
			String date = activityDate;
			String totalStepsStr = "--";
			if(date!=null && !activityDate.equals("")) {
				activityViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.ilink_white));

				activityViewHolder.ivModule.setImageResource(R.drawable.home_activity);
				activityViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_normal_value_indicator_dot);
				
				activityViewHolder.lblActivity.setText(getResources().getString(R.string.Btn_Activity));
				activityViewHolder.lblActivity.setTextColor(getResources().getColor(R.color.initial_screen_module_text_color));
				
				totalStepsStr = getTotalSteps();
				// Zero or missing steps are shown as --.
				activityViewHolder.lblActivityData.setText(totalStepsStr.equals("0") ? "--" : totalStepsStr);
				activityViewHolder.lblActivityData.setTextColor(getResources().getColor(R.color.ilink_black));
				activityViewHolder.lblActivitySteps.setText(getResources().getString(R.string.lbl_Steps));
				activityViewHolder.lblActivitySteps.setTextColor(getResources().getColor(R.color.ilink_black));
				activityViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow);
				activityViewHolder.lblActivityMeasurementDate.setText(activityDate);
				activityViewHolder.chkActivity.setEnabled(false);
			}
			else {
				activityViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
				
				activityViewHolder.ivModule.setImageResource(R.drawable.home_activity_disable);
				activityViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
				
				activityViewHolder.lblActivity.setText(getResources().getString(R.string.Btn_Activity));
				activityViewHolder.lblActivity.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
				activityViewHolder.lblActivityData.setText("--");
				activityViewHolder.lblActivityData.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				activityViewHolder.lblActivitySteps.setText(getResources().getString(R.string.lbl_Steps));
				activityViewHolder.lblActivitySteps.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				activityViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
				activityViewHolder.lblActivityMeasurementDate.setText("");
				activityViewHolder.chkActivity.setEnabled(true);
			}
		}
		
		public void setSleepDetails() {
			
			// Reloads the latest sleep reading before the total is read; sleepDate still comes
			// from the last initializeLists run.
			setSleepLastMeasurement();
			String date = sleepDate;
			String totalSleepStr = "-";
			if(date!=null && !sleepDate.equals("")) {
				sleepViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.ilink_white));

				sleepViewHolder.ivModule.setImageResource(R.drawable.home_sleep);
				sleepViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_normal_value_indicator_dot);
				
				sleepViewHolder.lblSleep.setText(getResources().getString(R.string.SleepDatalist_lblSleep));
				sleepViewHolder.lblSleep.setTextColor(getResources().getColor(R.color.initial_screen_module_text_color));
				totalSleepStr = getTotalSleep();
				sleepViewHolder.lblSleepData.setText(totalSleepStr.equals("0") ? "-" : totalSleepStr);
				sleepViewHolder.lblSleepData.setTextColor(getResources().getColor(R.color.ilink_black));
				sleepViewHolder.lblTotalSleep.setText(getResources().getString(R.string.lbl_Time));
				sleepViewHolder.lblTotalSleep.setTextColor(getResources().getColor(R.color.ilink_black));
				sleepViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow);
				sleepViewHolder.lblSleepMeasurementDate.setText(sleepDate);
				sleepViewHolder.chkSleep.setEnabled(false);
			}
			else {
				sleepViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
				
				sleepViewHolder.ivModule.setImageResource(R.drawable.home_sleep_disable);
				sleepViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
				
				sleepViewHolder.lblSleep.setText(getResources().getString(R.string.SleepDatalist_lblSleep));
				sleepViewHolder.lblSleep.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
				sleepViewHolder.lblSleepData.setText("-");
				sleepViewHolder.lblSleepData.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				sleepViewHolder.lblTotalSleep.setText(getResources().getString(R.string.lbl_Time));
				sleepViewHolder.lblTotalSleep.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
				sleepViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
				sleepViewHolder.lblSleepMeasurementDate.setText("");
				sleepViewHolder.chkSleep.setEnabled(true);
			}
		}
		
		protected void savePreferences()
		{
			// Writes each class's checkbox state from the remembered holder of its type; a type
			// with no bound holder keeps its saved value.
			SharedPreferences.Editor editor = deviceClassSharedPreferences.edit();
			for(int i = 0; i < data.size(); i++) {
				
				DeviceClass deviceClass = data.get(i);
				if(deviceClass.getViewType() == 0)
				{
					if(weightViewHolder != null)
						editor.putBoolean(deviceClass.getName(), weightViewHolder.chkWeight.isChecked());
				}
				else if(deviceClass.getViewType() == 1) 
				{
					if(bloodpressureViewHolder != null)
						editor.putBoolean(deviceClass.getName(), bloodpressureViewHolder.chkBloodPressure.isChecked());
				}
				else if(deviceClass.getViewType() == 3) 
				{
					if(activityViewHolder != null)
						editor.putBoolean(deviceClass.getName(), activityViewHolder.chkActivity.isChecked());
				}
				else if(deviceClass.getViewType() == 4) 
				{
					if(sleepViewHolder != null)
						editor.putBoolean(deviceClass.getName(), sleepViewHolder.chkSleep.isChecked());
				}
			}
			
			editor.commit();
			// Runs after commit, so initializeLists reads the values just written when it rebuilds
			// the lists.
			initializeLists();
		}
		
		public void hideShowItems(boolean isEditMode)
		{
			// Only the remembered holders change here; holders created later set the same views
			// from Constants.isEditModeChanged in their constructors.
			if (!isEditMode) {
				
				if(weightViewHolder != null){
					weightViewHolder.chkWeight.setVisibility(View.GONE);
					weightViewHolder.dragHandle.setVisibility(View.GONE);
					weightViewHolder.ivSeparator1.setVisibility(View.GONE);
					weightViewHolder.ivSeparator4.setVisibility(View.GONE);
				}
				if(bloodpressureViewHolder != null){ 
					bloodpressureViewHolder.chkBloodPressure.setVisibility(View.GONE);
					bloodpressureViewHolder.dragHandle.setVisibility(View.GONE);
					bloodpressureViewHolder.ivSeparator1.setVisibility(View.GONE);
					bloodpressureViewHolder.ivSeparator4.setVisibility(View.GONE);
				}
				if(activityViewHolder != null){
					activityViewHolder.chkActivity.setVisibility(View.GONE);
					activityViewHolder.dragHandle.setVisibility(View.GONE);
					activityViewHolder.ivSeparator1.setVisibility(View.GONE);
					activityViewHolder.ivSeparator4.setVisibility(View.GONE);
				}
				if(sleepViewHolder != null){
					sleepViewHolder.chkSleep.setVisibility(View.GONE);
					sleepViewHolder.dragHandle.setVisibility(View.GONE);
					sleepViewHolder.ivSeparator1.setVisibility(View.GONE);
					sleepViewHolder.ivSeparator4.setVisibility(View.GONE);
				}
			}
			else {
				
				if(weightViewHolder != null){
					weightViewHolder.chkWeight.setVisibility(View.VISIBLE);
					weightViewHolder.dragHandle.setVisibility(View.VISIBLE);
					weightViewHolder.ivSeparator1.setVisibility(View.VISIBLE);
					weightViewHolder.ivSeparator4.setVisibility(View.VISIBLE);
				}
				if(bloodpressureViewHolder != null){
					bloodpressureViewHolder.chkBloodPressure.setVisibility(View.VISIBLE);
					bloodpressureViewHolder.dragHandle.setVisibility(View.VISIBLE);
					bloodpressureViewHolder.ivSeparator1.setVisibility(View.VISIBLE);
					bloodpressureViewHolder.ivSeparator4.setVisibility(View.VISIBLE);
				}
				if(activityViewHolder != null){
					activityViewHolder.chkActivity.setVisibility(View.VISIBLE);
					activityViewHolder.dragHandle.setVisibility(View.VISIBLE);
					activityViewHolder.ivSeparator1.setVisibility(View.VISIBLE);
					activityViewHolder.ivSeparator4.setVisibility(View.VISIBLE);
				}
				if(sleepViewHolder != null){
					sleepViewHolder.chkSleep.setVisibility(View.VISIBLE);
					sleepViewHolder.dragHandle.setVisibility(View.VISIBLE);
					sleepViewHolder.ivSeparator1.setVisibility(View.VISIBLE);
					sleepViewHolder.ivSeparator4.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onItemMove(int fromPosition, int toPosition) {

			// Swaps the two entries and tells the RecyclerView, then rewrites every entry's index.
			// Example: dragging weight from 0 to 1 over blood pressure stores key 0 as 1 and key 1
			// as 0.
			Collections.swap((ArrayList<DeviceClass>) data, fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
			SharedPreferences.Editor editor = deviceClassSharedPreferences.edit();
			
			for(int i=0; i<data.size(); i++){
				
				DeviceClass deviceClass = data.get(i);
				deviceClass.setIndex(i);
				// The position is saved under the view-type string, the same key initializeLists
				// reads back.
				editor.putInt(String.valueOf(deviceClass.getViewType()), i);
			}
			
			editor.commit();
		}
		
		@Override
		public void onItemDismiss(int position) {
			
		} 
		
		/* ===================================================================
		 * Recycler View Holder Classes 
		 * =================================================================== */
		
		public class WeightViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

			/**
			 * Holds the weight card's views; the constructor finds them, applies the digital font
			 * to the value and wires the at-least-one checkbox guard.
			 */
			public TextView lblWeight = null, lblWeightMeasurementDateTime = null,
					lblWeightData = null, lblWeightDataUnit = null;
			public CheckBox chkWeight = null;
			public LinearLayout dragHandle = null, rootLayout = null;
			public ImageView ivModule = null, ivSeparator1 = null, ivSeparator4 = null, ivButtonUp = null, ivNormalValueIndicator = null;
			
			public WeightViewHolder(View v) {
				
				super(v);
				this.lblWeight = (TextView)v.findViewById(R.id.tvWeight);
				this.lblWeightMeasurementDateTime = (TextView)v.findViewById(R.id.tvWeightMeasurementDateTime);
				this.lblWeightData = (TextView)v.findViewById(R.id.tvWeightData);
				this.lblWeightData.setTypeface(mDigitalTypeFace);
				this.lblWeightDataUnit = (TextView)v.findViewById(R.id.tvWeightDataUnit);
				this.chkWeight = (CheckBox)v.findViewById(R.id.chkWeight);
				ivSeparator1 = (ImageView) v.findViewById(R.id.iv_separator1);
				ivSeparator4 = (ImageView) v.findViewById(R.id.iv_separator4);
				ivButtonUp = (ImageView) v.findViewById(R.id.buttonUp);
				ivModule = (ImageView) v.findViewById(R.id.imageViewModule);
				ivNormalValueIndicator = (ImageView) v.findViewById(R.id.imageViewActive);
				this.dragHandle = (LinearLayout)v.findViewById(R.id.dragHandle);
				this.rootLayout = (LinearLayout)v.findViewById(R.id.rootLayout);
				
				// Keeps at least one class selected: after storing the new state it counts true
				// entries, and at zero shows the alert and re-checks this box. Example: with only
				// weight checked, unchecking gives a count of 0, so the dialog opens and the box
				// returns to checked.
				chkWeight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						
						chkHashMap.put(WEIGHT, isChecked);
						
						int count = 0;
					    for (Map.Entry<String, Boolean> entry : chkHashMap.entrySet()) {
					        if (entry.getValue())
					            count ++;
					    }

					    if (count == 0) {
					    	
					    	lastCheckBoxAlertDialog();
					    	// Re-checking runs this listener again with true, which counts 1 and
					    	// stops there.
					    	chkWeight.setChecked(true);
					    	chkHashMap.put(WEIGHT, true);
					    }
					}
				});
				
				// The edit controls follow the global edit flag as it is when the holder is
				// created.
				if(!Constants.isEditModeChanged) {
					chkWeight.setVisibility(View.GONE);
					dragHandle.setVisibility(View.GONE);
					ivSeparator1.setVisibility(View.GONE);
					ivSeparator4.setVisibility(View.GONE);
				}
				else {
					chkWeight.setVisibility(View.VISIBLE);
					dragHandle.setVisibility(View.VISIBLE);
					ivSeparator1.setVisibility(View.VISIBLE);
					ivSeparator4.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onItemSelected() {

				// No code needed here
			}

			@Override
			public void onItemClear() {

				// No code needed here
			}
		}
		
		private class BloodpressureViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

			/**
			 * Same structure as the weight holder, with separate systolic and diastolic values and
			 * units; both values use the digital font.
			 */
			public TextView lblBloodpressure = null, lblBloodpressureMeasurementDateTime = null, lblSys = null,
					lblBloodpressureDataSys = null, lblBloodpressureDataUnitSys = null,
					lblDia = null, lblBloodpressureDataDia = null, lblBloodpressureDataUnitDia = null;
			public CheckBox chkBloodPressure = null;
			public LinearLayout dragHandle = null, rootLayout = null;
			public ImageView ivModule = null, ivSeparator1 = null, ivSeparator4 = null, ivButtonUp = null, ivNormalValueIndicator = null;
			
			public BloodpressureViewHolder(View v) {
				
				super(v);
				this.lblBloodpressure = (TextView)v.findViewById(R.id.tvBloodPressure);
				this.lblBloodpressureMeasurementDateTime = (TextView)v.findViewById(R.id.tvBloodPressureMeasurementDateTime);
				this.lblSys = (TextView)v.findViewById(R.id.tvSys);
				this.lblBloodpressureDataSys = (TextView)v.findViewById(R.id.tvBloodPressureDataSys);
				this.lblBloodpressureDataSys.setTypeface(mDigitalTypeFace);
				this.lblBloodpressureDataUnitSys = (TextView)v.findViewById(R.id.tvBloodPressureDataUnitSys);
				this.lblDia = (TextView)v.findViewById(R.id.tvDia);
				this.lblBloodpressureDataDia = (TextView)v.findViewById(R.id.tvBloodPressureDataDia);
				this.lblBloodpressureDataDia.setTypeface(mDigitalTypeFace);
				this.lblBloodpressureDataUnitDia = (TextView)v.findViewById(R.id.tvBloodPressureDataUnitDia);
				this.chkBloodPressure = (CheckBox)v.findViewById(R.id.chkBloodPressure);
				ivSeparator1 = (ImageView) v.findViewById(R.id.iv_separator1);
				ivSeparator4 = (ImageView) v.findViewById(R.id.iv_separator4);
				ivButtonUp = (ImageView) v.findViewById(R.id.buttonUp);
				ivModule = (ImageView) v.findViewById(R.id.imageViewModule);
				ivNormalValueIndicator = (ImageView) v.findViewById(R.id.imageViewActive);
				this.dragHandle = (LinearLayout)v.findViewById(R.id.dragHandle);
				this.rootLayout = (LinearLayout)v.findViewById(R.id.rootLayout);

				// Same at-least-one guard as the weight checkbox, using the BLOODPRESSURE key.
				chkBloodPressure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						
						chkHashMap.put(BLOODPRESSURE, isChecked);
						
						int count = 0;
					    for (Map.Entry<String, Boolean> entry : chkHashMap.entrySet()) {
					        if (entry.getValue())
					            count ++;
					    }

					    if (count == 0) {
					    	
					    	lastCheckBoxAlertDialog();
					    	chkBloodPressure.setChecked(true);
					    	chkHashMap.put(BLOODPRESSURE, true);
					    }
					}
				});
				
				if(!Constants.isEditModeChanged) {
					chkBloodPressure.setVisibility(View.GONE);
					dragHandle.setVisibility(View.GONE);
					ivSeparator1.setVisibility(View.GONE);
					ivSeparator4.setVisibility(View.GONE);
				}
				else {
					chkBloodPressure.setVisibility(View.VISIBLE);
					dragHandle.setVisibility(View.VISIBLE);
					ivSeparator1.setVisibility(View.VISIBLE);
					ivSeparator4.setVisibility(View.VISIBLE);
				}
					
			}
			
			@Override
			public void onItemSelected() {

				// No code needed here
			}

			@Override
			public void onItemClear() {

				// No code needed here
			}
		}

		private class ActivityViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

			/**
			 * Same structure as the weight holder, with the step count as the value.
			 */
			public TextView lblActivity = null, lblActivityMeasurementDate = null, lblActivityData = null,
					lblActivitySteps = null;
			public CheckBox chkActivity = null;
			public LinearLayout dragHandle = null, rootLayout = null;
			public ImageView ivModule = null, ivSeparator1 = null, ivSeparator4 = null, ivButtonUp = null, ivNormalValueIndicator = null;
			
			public ActivityViewHolder(View v) {
				
				super(v);
				this.lblActivity = (TextView)v.findViewById(R.id.tvActivity);
				this.lblActivityMeasurementDate = (TextView)v.findViewById(R.id.tvActivityMeasurementDate);
				this.lblActivityData = (TextView)v.findViewById(R.id.tvActivityData);
				this.lblActivityData.setTypeface(mDigitalTypeFace);
				this.lblActivitySteps = (TextView)v.findViewById(R.id.tvSteps);
				this.chkActivity = (CheckBox)v.findViewById(R.id.chkActivity);
				ivSeparator1 = (ImageView) v.findViewById(R.id.iv_separator1);
				ivSeparator4 = (ImageView) v.findViewById(R.id.iv_separator4);
				ivButtonUp = (ImageView) v.findViewById(R.id.buttonUp);
				ivModule = (ImageView) v.findViewById(R.id.imageViewModule);
				ivNormalValueIndicator = (ImageView) v.findViewById(R.id.imageViewActive);
				this.dragHandle = (LinearLayout)v.findViewById(R.id.dragHandle);
				this.rootLayout = (LinearLayout)v.findViewById(R.id.rootLayout);
				
				// Same at-least-one guard, using the ACTIVITY key.
				chkActivity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						
						chkHashMap.put(ACTIVITY, isChecked);
						
						int count = 0;
					    for (Map.Entry<String, Boolean> entry : chkHashMap.entrySet()) {
					        if (entry.getValue())
					            count ++;
					    }

					    if (count == 0) {
					    	
					    	lastCheckBoxAlertDialog();
					    	chkActivity.setChecked(true);
					    	chkHashMap.put(ACTIVITY, true);
					    }
					}
				});
				
				if(!Constants.isEditModeChanged) {
					chkActivity.setVisibility(View.GONE);
					dragHandle.setVisibility(View.GONE);
					ivSeparator1.setVisibility(View.GONE);
					ivSeparator4.setVisibility(View.GONE);
				}
				else {
					chkActivity.setVisibility(View.VISIBLE);
					dragHandle.setVisibility(View.VISIBLE);
					ivSeparator1.setVisibility(View.VISIBLE);
					ivSeparator4.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onItemSelected() {

				// No code needed here
			}

			@Override
			public void onItemClear() {

				// No code needed here
			}
		}

		private class SleepViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

			/**
			 * Same structure as the weight holder, with the total sleep as the value.
			 */
			public TextView lblSleep = null, lblSleepMeasurementDate = null, lblSleepData = null,
					lblTotalSleep = null;
			public CheckBox chkSleep = null;
			public LinearLayout dragHandle = null, rootLayout = null;
			public ImageView ivModule = null, ivSeparator1 = null, ivSeparator4 = null, ivButtonUp = null, ivNormalValueIndicator = null;
			
			public SleepViewHolder(View v) {
				
				super(v);
				this.lblSleep = (TextView)v.findViewById(R.id.tvSleep);
				this.lblSleepMeasurementDate = (TextView)v.findViewById(R.id.tvSleepMeasurementDate);
				this.lblSleepData = (TextView)v.findViewById(R.id.tvSleepData);
				this.lblSleepData.setTypeface(mDigitalTypeFace);
				this.lblTotalSleep = (TextView)v.findViewById(R.id.tvTotalSleep);
				this.chkSleep = (CheckBox)v.findViewById(R.id.chkSleep);
				ivSeparator1 = (ImageView) v.findViewById(R.id.iv_separator1);
				ivSeparator4 = (ImageView) v.findViewById(R.id.iv_separator4);
				ivButtonUp = (ImageView) v.findViewById(R.id.buttonUp);
				ivModule = (ImageView) v.findViewById(R.id.imageViewModule);
				ivNormalValueIndicator = (ImageView) v.findViewById(R.id.imageViewActive);
				this.dragHandle = (LinearLayout)v.findViewById(R.id.dragHandle);
				this.rootLayout = (LinearLayout)v.findViewById(R.id.rootLayout);
				
				// Same at-least-one guard, using the SLEEP key.
				chkSleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						
						chkHashMap.put(SLEEP, isChecked);
						
						int count = 0;
					    for (Map.Entry<String, Boolean> entry : chkHashMap.entrySet()) {
					        if (entry.getValue())
					            count ++;
					    }

					    if (count == 0) {
					    	
					    	lastCheckBoxAlertDialog();
					    	chkSleep.setChecked(true);
					    	chkHashMap.put(SLEEP, true);
					    }
					}
				});
				
				if(!Constants.isEditModeChanged) {
					chkSleep.setVisibility(View.GONE);
					dragHandle.setVisibility(View.GONE);
					ivSeparator1.setVisibility(View.GONE);
					ivSeparator4.setVisibility(View.GONE);
				}
				else {
					chkSleep.setVisibility(View.VISIBLE);
					dragHandle.setVisibility(View.VISIBLE);
					ivSeparator1.setVisibility(View.VISIBLE);
					ivSeparator4.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onItemSelected() {

				// No code needed here
			}

			@Override
			public void onItemClear() {

				// No code needed here
			}
		}
	}
	/* =================================================================== */
	
	public interface OnStartDragListener {
		
		/**
		 * Lets a card start a drag through the fragment's ItemTouchHelper without the adapter
		 * holding the helper itself.
		 */
		public void onStartDrag(RecyclerView.ViewHolder viewHolder);
	}
}
