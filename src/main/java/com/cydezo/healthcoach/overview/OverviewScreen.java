/*
 * Runs the health overview: one gauge screen per device class (scale, blood pressure, activity,
 * sleep) that slides up over a per-class ViewPager of chart and data-list pages. The selected
 * class index currentCheckPoint picks which overview fragment, indicator ring, connection line and
 * pager are shown, and the left and right arrows step through it. It is saved to shared
 * preferences in onStop and read back when the view is created. Weight and blood pressure are
 * drawn as rotated marker bitmaps on a circle, with an arrow bitmap on the current range; activity
 * and sleep use an arc. Bus events, received between the register in onResume and the unregister
 * in onPause, refresh gauges, feed live weight into the ring, update the connection line and
 * switch to the strongest trusted scale.
 */
package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.bloodPressure.BloodPressureAddUpdateDataActivity;

import com.cydezo.deviceClass.sleep.SleepUpdateData;

import com.cydezo.deviceClass.activity.ActivityUpdateData;

import com.cydezo.deviceClass.scale.WeightUpdateData;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obbetia.connect.healthmanager.core.events.UpdateActivityDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateActivitySensorGuageEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateActivitySensorPortraitGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressureDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressureGuageEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressurePortraitGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateDataTableHeaderEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateGuageHeaderEvent;
import com.obbetia.connect.healthmanager.core.events.UpdatePortraitGraphHeaderEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleGuageEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScalePortraitGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepGuageEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepPortraitGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepTimelineGraphEvent;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.dalnenor.bleapi.events.ActivitySensorConnectionStatus;
import com.dalnenor.bleapi.events.AnotherScaleFound;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.dalnenor.bleapi.events.UnknownMeasurementsReceived;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.controls.ArcView;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.events.UpdateWeightGuageEvent;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.CirclePageIndicator;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverviewScreen extends Fragment implements View.OnClickListener,ViewTreeObserver.OnGlobalLayoutListener
{
	private final Logger log =  LoggerFactory.getLogger(OverviewScreen.class);

	private static final String TAG = "OverviewScreen";

	/**
	 * Stays null when the device lacks Bluetooth LE or when BleApi.getInstance throws one of the
	 * two caught exceptions.
	 */
	private BleApi mBleApi = null;

	/**
	 * Preferences key under which onStop saves currentCheckPoint and onCreateView reads it back,
	 * with a default of 0 (the scale).
	 */
	private final String CURRENT_CHECKPOINT = "CurrentCheckpoint";

	/**
	 * Values for currentScreen; startSelectedScreen also takes 2 and 3, which select the second
	 * and third pager pages.
	 */
	public static final int OVERVIEW_SCREEN = 0;
	public static final int GRAPH_DATALIST_SCREEN = 1;

	private View overviewScreen = null;
	private ScrollView scrollViewRoot = null;
	private LinearLayout layoutTopButton = null;
	private LinearLayout layoutBottomButton = null;
	private RelativeLayout overviewIndicatorLayout = null; 
	private LinearLayout mainContent = null;
	private ImageButton imgBottomButtonChart = null;
	private ImageButton imgBottomButtonLeft = null;
	private ImageButton imgBottomButtonRight = null;
	private Animation fadeIn = null;
	private Animation fadeInOut = null;
	private Animation fadeInTextView = null;
	private LinearLayout connectionStatusLayout = null;
	/**
	 * Static, so these text views are shared by every OverviewScreen instance and point at the
	 * views found by the most recent onCreateView.
	 */
	public static TextView tvMeasurementDateWeight;
	public static TextView tvLastConnectedActivitySensor;
	public static TextView tvMeasurementTime;
	public static TextView tvConnectionStatus;
	/**
	 * Height factor from Utilities; it scales only the scroll root's slide offsets and height,
	 * while Constants.multiplicationFactor scales all the indicator geometry.
	 */
	private float multiplicationFactor = 0f;
	private float startPoint = 0f;
	/**
	 * Start angle handed to both the activity arc and the sleep arc.
	 */
	private float mStartEngle = 154.4f;
	/**
	 * Sweep of a full (100) arc; it is static so the static fill methods can scale it.
	 */
	private static float mEndAngle = 232f;
	private float endPoint = 0f;
	/**
	 * Period in seconds passed to reScheduleTimer when a live weight is not yet fixed.
	 */
	private static final int LIVE_WEIGHT_INVALIDATE = 10;
	private ArrayList<ImageView> imageViewArray = new ArrayList<ImageView>();
	/**
	 * Circle center x in pixels, static and computed once in onGlobalLayout while it is still 0,
	 * so later instances reuse it.
	 */
	private static int circleX	= 0;
	public static final String NORMAL = "Normal";
	public static final String HIGHNORMAL = "HighNormal";
	public static final String OPTIMUM = "Optimal";
	public static final String GRADE1 = "Grade1";
	public static final String GRADE2 = "Grade2";
	public static final String GRADE3 = "Grade3";
	private static final String SCALE_STR = "Scale";
	private static final String BLOODPRESSURE_STR = "BloodPressure";
	private static final String ACTIVITY_STR = "Activity";
	private static final String SLEEP_STR = "Sleep";
	/**
	 * Static so getCurrentScreen can be static; it holds OVERVIEW_SCREEN or GRAPH_DATALIST_SCREEN
	 * and is set by the slide buttons.
	 */
	private static int currentScreen = OVERVIEW_SCREEN;
	/**
	 * Static so fillArcActivity and fillArcSleep can reach the arcs without an instance;
	 * onCreateView replaces both on every call.
	 */
	private static ArcView arcViewActivity;
	private static ArcView arcViewSleep;
	/**
	 * Six drawables filled by initializeIndicatorImages; getDrawableResourse maps weight positions
	 * to indices 0 to 3 and blood pressure positions to 1, 3, 4 and 5.
	 */
	private int[] indicatorImages = new int[6];
	/**
	 * True while live weight updates arrive; it switches marker drawables to the live one and lets
	 * removeOldIndicators keep the ring.
	 */
	private boolean isGettingLiveWeight = false;
	/**
	 * Set until the first live weight message of a session; that message only hides the date
	 * fields and the arrows.
	 */
	private boolean isFirstTimeLiveWeight = true;
	private ImageView highLightedImage = null;
	private static int circleY	= 0;
	private RelativeLayout.LayoutParams param = null;
	private RelativeLayout.LayoutParams indicatorParam = null;
	/**
	 * Holds the BMI of the last stored weight record, or, during live weight, the current weight
	 * (in pounds under the Imperial format).
	 */
	private double userBmi = 0;
	private String recordDate = "";
	private String recordTime = "";
	private boolean isRoundAnimationShow = true;
	private final String BODY_FAT = "Bodyfat";
	private final String BMI = "BMI";
	private final String WATER = "Water";
	private final String MUSCLE = "Muscle";
	/**
	 * Number of device classes from CommonDataHelper; it bounds the right arrow and stays 0 when
	 * the list is empty or null.
	 */
	private int numberOfDeviceClass = 0;
	/**
	 * ViewPager position from the page listener, reset to 0 by every button; it chooses which
	 * landscape screen opens and which update event is posted.
	 */
	private int currentPage = 0;
	/**
	 * Selected class: 0 scale, 1 blood pressure, 2 activity, 3 sleep in every hard-coded branch;
	 * displaySelectedScreen instead uses it as an index into allDevicesList.
	 */
	private int currentCheckPoint = 0;
	/**
	 * Class names from CommonDataHelper; entries are matched case-insensitively against the
	 * SCALE_STR, BLOODPRESSURE_STR, ACTIVITY_STR and SLEEP_STR strings.
	 */
	private ArrayList<String> allDevicesList = new ArrayList<String>();
	/**
	 * The overview fragment for each class is swapped into overviewContainer, while the chart and
	 * list fragments become pager pages through the fragments_ lists.
	 */
	public WeightFragment mWeightFragment =  new WeightFragment();
	private Fragment mWeightChartFragment =  new WeightChartFragment();
	private Fragment mWeightDataListFragment =  new WeightDataListFragment();
	private ArrayList<Fragment> fragments_gewicht = new ArrayList<Fragment>();

	public BloodPressureFragment mBloodPressureFragment =  new BloodPressureFragment();
	private Fragment mBloodPressureChartFragment =  new BloodpressureChartFragment();
	private Fragment mBloodPressureDataListFragment =  new BloodPressureDataFragment();
	private ArrayList<Fragment> fragments_bloodpressure = new ArrayList<Fragment>();

	public ActivityFragment mActivityFragment =  new ActivityFragment();
	private Fragment mActivityChartFragment =  new ActivitySensorChartFragment();
	private Fragment mActivityDataListFragment =  new ActivitySensorDataListFragment();
	private ArrayList<Fragment> fragments_activity = new ArrayList<Fragment>();

	public SleepFragment mSleepFragment =  new SleepFragment();
	public SleepTimeLineFragment mSleepTimeLineFragment =  new SleepTimeLineFragment();
	private Fragment mSleepChartFragment =  new SleepChartFragment();
	private Fragment mSleepDataListFragment =  new SleepDataListFragment();
	/**
	 * Sleep is the only class with three pages: timeline, chart, then data list.
	 */
	private ArrayList<Fragment> fragments_sleep = new ArrayList<Fragment>();
	private ImageView indicatorImgView = null;
	private ImageView imgTopButton = null;
	private ImageView imgConnectionIndicator = null;
	private Typeface mDigitalTypeFace = null;
	private SharedPreferences sharedPreferences = null;
	private ImageView mImageViewUpperShadow = null;
	private ImageView mImageViewLeftCornerShadow = null;
	private ImageView mImageViewRightCornerShadow = null;
	/**
	 * One adapter per pager, created once; getItem returns the same fragment instances, which the
	 * landscape and result code casts and reads.
	 */
	private MyPagerAdapter adapter_gewicht = null;
	private MyPagerAdapter adapter_bloodpressure = null;
	private MyPagerAdapter adapter_activity = null;
	private MyPagerAdapter adapter_sleep = null;
	private CirclePageIndicator myPagerIndicator = null;
	private ViewPager pager_gewicht = null;
	private ViewPager pager_bloodpressure = null;
	private ViewPager pager_activity = null;
	private ViewPager pager_sleep = null;
	private LinearLayout overviewContainer = null;
	private RelativeLayout pageIndicatorLayout = null;
	private Button btnAddMeasurement = null;
	private GewichtDataHelper gewichtDataHelper = null;
	private BlutDruckDataHelper blutDruckDataHelper = null;
	private CommonDataHelper commonDataHelper = null;
	/**
	 * Timer and task that disconnect the scale if live weight stops arriving; stopTimer clears
	 * both.
	 */
	private Timer mTimer = null;
	private LiveWeightTimerTask mLiveWeightTimerTask = null;
	/**
	 * Values of the last blood pressure record and their grade from getBloodPressureWhoGrade;
	 * grade is empty when both values are 0.
	 */
	private int sys = 0;
	private int dia = 0;
	private String grade = "";
	private Handler mHandler = null;
	/**
	 * Best scale candidate so far for connectToNearestScale; it starts as an empty relationship
	 * and is replaced by any trusted, in-range scale with a higher (stronger) RSSI value.
	 */
	private DeviceClientRelationship scaleToConnect = new DeviceClientRelationship();

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public OverviewScreen()
	{
	}

	/**
	 * Reuses the inflated view across calls, wires views, pagers, indicators and listeners, then
	 * defers gauge drawing until the content has been laid out.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		if (overviewScreen == null)
			overviewScreen = inflater.inflate(R.layout.fragment_overview_screen, container, false);
		else if (overviewScreen.getParent() != null)
			((ViewGroup) overviewScreen.getParent()).removeView(overviewScreen);

		// BLE setup runs only on devices that report the Bluetooth LE feature; otherwise mBleApi
		// stays null and onResume checks again.
		if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			try{
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());

				mBleApi.updateTrustedList();

			} catch (BleNotEnableException e){
				log.error("Ble feature is not enabled."+e.getMessage());
				e.printStackTrace();
			} catch (BleNotSupportedException e){
				log.error("Ble feature is not supported."+e.getMessage());
				e.printStackTrace();
			}
		}

		// This preferences file also holds the connection flags, last connection timestamps and
		// last device names read by the status methods.
		sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
		currentCheckPoint = sharedPreferences.getInt(CURRENT_CHECKPOINT, 0);

		// Created on the UI thread here, so the delayed runnables posted later run on the main
		// thread.
		mHandler = new Handler();
		gewichtDataHelper = new GewichtDataHelper(getActivity());
		blutDruckDataHelper = new BlutDruckDataHelper(getActivity());
		commonDataHelper = new CommonDataHelper(getActivity());

		indicatorImgView = new ImageView(getActivity());
		overviewContainer = (LinearLayout) overviewScreen.findViewById(R.id.overviewContainer);
		pageIndicatorLayout = (RelativeLayout) overviewScreen.findViewById(R.id.pageIndicatorLayout);

		//Set Digital font to measurement date text view.
		mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");

		scrollViewRoot = (ScrollView) overviewScreen.findViewById(R.id.scrollViewRoot);
		layoutTopButton = (LinearLayout) overviewScreen.findViewById(R.id.layoutTopButton);
		layoutBottomButton = (LinearLayout) overviewScreen.findViewById(R.id.layoutBottomButton);
		mainContent = (LinearLayout) overviewScreen.findViewById(R.id.layoutOverviewContainer);
		overviewIndicatorLayout = (RelativeLayout) overviewScreen.findViewById(R.id.overviewIndicatorLayout);
		imgBottomButtonChart = (ImageButton) overviewScreen.findViewById(R.id.imgBottomButtonChart);
		imgBottomButtonLeft = (ImageButton) overviewScreen.findViewById(R.id.imgBottomButtonLeft);
		imgBottomButtonRight = (ImageButton) overviewScreen.findViewById(R.id.imgBottomButtonRight);
		mImageViewUpperShadow = (ImageView) overviewScreen.findViewById(R.id.imgview_uppershadow);
		mImageViewLeftCornerShadow = (ImageView) overviewScreen.findViewById(R.id.imgview_leftcornershadow);
		mImageViewRightCornerShadow = (ImageView) overviewScreen.findViewById(R.id.imgview_rightcornershadow);
		tvMeasurementDateWeight = (TextView) overviewScreen.findViewById(R.id.tvMeasurementDateWeight);
		tvMeasurementDateWeight.setTypeface(mDigitalTypeFace);
		connectionStatusLayout = (LinearLayout) overviewScreen.findViewById(R.id.deviceConnectionStatusLayout);
		tvLastConnectedActivitySensor = (TextView) overviewScreen.findViewById(R.id.tvLastConnectedDevice);
		tvConnectionStatus = (TextView) overviewScreen.findViewById(R.id.tvConnectionStatusDevice);
		imgConnectionIndicator = (ImageView) overviewScreen.findViewById(R.id.imgConnectionIndicatorDevice);
		imgTopButton = (ImageView)overviewScreen.findViewById(R.id.imgTopButton);
		tvMeasurementTime = (TextView)overviewScreen.findViewById(R.id.tvMeasurementTime);
		tvMeasurementTime.setTypeface(mDigitalTypeFace);
		btnAddMeasurement = (Button)overviewScreen.findViewById(R.id.button_add);

		fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeInOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out);
		fadeInTextView = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_textview);

		// Two factors: the first scales the scroll root slides, the second, from a dimension
		// resource, scales every marker, arrow and arc measurement.
		multiplicationFactor = Utilities.getMultiplicationFactorForHeight(getActivity());
		Constants.multiplicationFactor = getActivity().getResources().getDimension(R.dimen.multiplicationFactor);


		// Registers onGlobalLayout below, which needs the indicator layout's real size to place
		// the circle center.
		overviewIndicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		overviewIndicatorLayout.setBackgroundColor(getResources().getColor(R.color.ilink_black));

		if (myPagerIndicator == null){
			myPagerIndicator = (CirclePageIndicator) overviewScreen.findViewById(R.id.pageIndicator);
		}

		// initializeAnimationPoints must run before initializeStartingAnimation, since the start
		// animation reads startPoint.
		initializeViewPagers();
		initializeDeviceListAndViewMap();

		//initializing images required for indicating
		initializeIndicatorImages();

		//picking the animation points for the current multiplication factor
		initializeAnimationPoints();

		//setting initial height to the scroll view root on start.
		initializeStartingAnimation();

		//initializing onClickListener to all the buttons in layout
		initializeListeners();

		setConnectionStatus();

		// New arcs replace the static ones on every view creation, so earlier instances' arcs are
		// no longer filled.
		arcViewActivity = new ArcView(getActivity());
		arcViewSleep = new ArcView(getActivity());

		// One-shot listener: it removes itself on the first layout pass, then shows the overview
		// and draws the last measurement once sizes exist.
		mainContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				mainContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				showInitialScreen();
				startSelectedScreen(OVERVIEW_SCREEN);
				// Clamps a negative stored checkpoint to 0; positive values are kept as read.
				currentCheckPoint = (currentCheckPoint > 0) ? currentCheckPoint : 0;
				displayLastMeasurement(true);
				myPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position)
					{
						currentPage = position;
						// Pager position 0, 1 or 2 maps to screen 1, 2 or 3 in
						// startSelectedScreen, for example swiping to position 1 shows the data
						// list with the add button.
						startSelectedScreen(position + 1);
					}
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
					@Override
					public void onPageScrollStateChanged(int state) {}
				});
			}
		});

		return overviewScreen;
	}

	/**
	 * Bus handler for activity sensor connection changes; it acts only while activity (2) or sleep
	 * (3) is selected and hops to the UI thread to touch views.
	 */
	@Subscribe
	public void onActivitySensorConnectionStatus(ActivitySensorConnectionStatus message){
		if (currentCheckPoint == 2 || currentCheckPoint == 3){
			if (message.getActivitySensorConnectionStatus()){
				Log.d(TAG, "ActivitySensor Connect");
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// The status row is shown only when a last activity sensor name and
						// address are stored.
						if (connectionStatusLayout != null){
							if (showSelectedASDevices()){
								connectionStatusLayout.setVisibility(View.VISIBLE);
							}else{
								connectionStatusLayout.setVisibility(View.GONE);
							}
						}else{
							connectionStatusLayout.setVisibility(View.GONE);
						}
						// The text update runs 50 ms later on mHandler, after the visibility
						// change has been posted.
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								tvLastConnectedActivitySensor.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
								tvConnectionStatus.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
								imgConnectionIndicator.setImageDrawable(getResources().getDrawable(R.drawable.normal_value_indicator_dot));
								setLastConnectedDeviceTextViewWidth();
								
							}
						}, 50);
					}
				});
			}else{
				Log.d(TAG, "ActivitySensor Disconnect");
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if (connectionStatusLayout != null){
							if (showSelectedASDevices()){
								connectionStatusLayout.setVisibility(View.VISIBLE);
							}else{
								connectionStatusLayout.setVisibility(View.GONE);
							}
						}else{
							connectionStatusLayout.setVisibility(View.GONE);
						}
						// A stored timestamp of 0 becomes the epoch, which setConnectionStatusTime
						// renders as a full date.
						String sConnectionStatusTime = setConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0)));
						Log.d(TAG, "ActivitySensor : Last Connected TimeStamp : " + sConnectionStatusTime);
						tvLastConnectedActivitySensor.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
						tvConnectionStatus.setText(" " + sConnectionStatusTime);
						imgConnectionIndicator.setImageDrawable(getResources().getDrawable(R.drawable.veryhigh_value_indicator_dot));
						setLastConnectedDeviceTextViewWidth();
					}
				});
			}

		}
	}

	/**
	 * Fills the status row for the selected class: the scale and the activity sensor each have
	 * their own preference keys, and every other class hides the row.
	 */
	private void setConnectionStatus(){

		// Activity Sensor
		if (currentCheckPoint == 2 || currentCheckPoint == 3){
			if (connectionStatusLayout != null){
				if (showSelectedASDevices()){
					connectionStatusLayout.setVisibility(View.VISIBLE);

					// Keys ending in ActivitySensor hold the activity sensor's connection flag and
					// last timestamp; the scale uses the plain keys below.
					if (sharedPreferences.getBoolean("ConnectionStatusActivitySensor", false)){
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								tvLastConnectedActivitySensor.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
								tvConnectionStatus.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
								imgConnectionIndicator.setImageDrawable(getResources().getDrawable(R.drawable.normal_value_indicator_dot));
							}
						});
					}else{
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								tvLastConnectedActivitySensor.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
								String sConnectionStatusTime = setConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0)));
								tvConnectionStatus.setText(" " + sConnectionStatusTime);
								imgConnectionIndicator.setImageDrawable(getResources().getDrawable(R.drawable.veryhigh_value_indicator_dot));
							}
						});
					}
				}else{
					// INVISIBLE, unlike the GONE used by the event handler, keeps the row's space
					// in the layout.
					connectionStatusLayout.setVisibility(View.INVISIBLE);
				}
			}else{
				connectionStatusLayout.setVisibility(View.INVISIBLE);
			}

		}
		// Scale
		else if (currentCheckPoint == 0){
			if (connectionStatusLayout != null){
				if (showSelectedScaleDevices()){
					connectionStatusLayout.setVisibility(View.VISIBLE);

					if (sharedPreferences.getBoolean("ConnectionStatus", false)){
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								tvLastConnectedActivitySensor.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
								tvConnectionStatus.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
								imgConnectionIndicator.setImageDrawable(getResources().getDrawable(R.drawable.normal_value_indicator_dot));
							}
						});
					}else{
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								tvLastConnectedActivitySensor.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
								String sConnectionStatusTime = setConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0)));
								Log.d(TAG, "Last Connected TimeStamp : " + sConnectionStatusTime);
								tvConnectionStatus.setText(" " + sConnectionStatusTime);
								imgConnectionIndicator.setImageDrawable(getResources().getDrawable(R.drawable.veryhigh_value_indicator_dot));
							}
						});
					}
				}else{
					connectionStatusLayout.setVisibility(View.INVISIBLE);
				}
			}else{
				connectionStatusLayout.setVisibility(View.INVISIBLE);
			}

		}
		// Blood pressure and others
		else{
			connectionStatusLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Formats a past instant: the time alone when less than 24 hours have passed, otherwise the
	 * date in Constants.DATE_FORMAT; instants now or later give "".
	 */
	private String setConnectionStatusTime(Date strDate){
		String strDateTime = "";
		SimpleDateFormat sdf = null;

		Date toDay = new Date();

		if (strDate.getTime() < toDay.getTime()){

			// Whole days elapsed by integer division; for example, 5 hours is 18000000 / 86400000
			// = 0 and shows the time, while 30 hours gives 1 and shows the date.
			if((toDay.getTime() - strDate.getTime())/(1000*60*60*24) == 0){
				// same day: show only the time
				if (Constants.TIME_FORMAT.startsWith("24"))
					sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
				else if (Constants.TIME_FORMAT.startsWith("12"))
					sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				strDateTime = "" + sdf.format(strDate);
			}else{
				sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
				strDateTime = sdf.format(strDate);
			}
		}
		return strDateTime;
	}

	/**
	 * Animates the scroll root up to startPoint over one second, fading the overview back in and
	 * switching to the overview screen as it starts.
	 */
	private void slideUp()
	{
		// For example, a factor of 4.0 with startPoint -48 moves the root to y = -192 pixels.
		scrollViewRoot.animate().y(multiplicationFactor * startPoint).setDuration(1000L).setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				mainContent.startAnimation(fadeIn);

				tvMeasurementDateWeight.setVisibility(View.VISIBLE);
				btnAddMeasurement.setVisibility(View.GONE);
				tvMeasurementDateWeight.startAnimation(fadeIn);
				// Only scale and blood pressure show a time, since only they load a record date
				// and time.
				if(currentCheckPoint == 0 || currentCheckPoint == 1)
				{
					tvMeasurementTime.setVisibility(View.VISIBLE);
					tvMeasurementTime.startAnimation(fadeIn);
				}
				else{
					tvMeasurementTime.setVisibility(View.INVISIBLE);
				}
				// Called at the start of the animation so pagers are hidden and portrait is locked
				// while the root moves.
				startSelectedScreen(OverviewScreen.OVERVIEW_SCREEN);
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Corner shadows are swapped back to the overview drawables on both end and
				// cancel, so an interrupted slide does not leave the graph shadows.
				mImageViewLeftCornerShadow.setBackground(getResources().getDrawable(R.drawable.left_corner));
				mImageViewRightCornerShadow.setBackground(getResources().getDrawable(R.drawable.right_corner));
				mImageViewUpperShadow.setAlpha(1.0f);

				// Passing false redraws the weight and blood pressure rings but does not rebuild
				// the activity or sleep arc.
				displayLastMeasurement(false);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				mImageViewLeftCornerShadow.setBackground(getResources().getDrawable(R.drawable.left_corner));
				mImageViewRightCornerShadow.setBackground(getResources().getDrawable(R.drawable.right_corner));
			}
		});
	}

	/**
	 * Swaps the corner shadows, then animates the root down to endPoint (for example -4 pixels at
	 * factor 4.0) and opens the first pager page.
	 */
	private void slideDown()
	{
		mImageViewLeftCornerShadow.setBackground(getResources().getDrawable(R.drawable.shadow_left));
		mImageViewRightCornerShadow.setBackground(getResources().getDrawable(R.drawable.shadow_right));
		scrollViewRoot.animate().y(multiplicationFactor * endPoint).setDuration(1000L).setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				mainContent.startAnimation(fadeIn);
				btnAddMeasurement.setVisibility(View.GONE);
				tvMeasurementDateWeight.startAnimation(fadeInTextView);
				tvMeasurementTime.startAnimation(fadeInTextView);
				// Hides the upper shadow at once; slideUp restores it only when its animation
				// ends.
				mImageViewUpperShadow.setAlpha(0.0f);
				startSelectedScreen(OverviewScreen.GRAPH_DATALIST_SCREEN);
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The date and time are hidden only after the slide ends, so they fade out during
				// it.
				tvMeasurementDateWeight.setVisibility(View.INVISIBLE);
				tvMeasurementTime.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				mImageViewLeftCornerShadow.setBackground(getResources().getDrawable(R.drawable.shadow_left));
				mImageViewRightCornerShadow.setBackground(getResources().getDrawable(R.drawable.shadow_right));
			}
		});
	}

	/**
	 * Puts the overview fragment for the current class into the container, tagged with its class
	 * string, only if none of the four overview fragments is already added.
	 */
	private void showInitialScreen()
	{
		if (currentCheckPoint == 0)
		{
			if (!mWeightFragment.isAdded() && !mBloodPressureFragment.isAdded() && !mActivityFragment.isAdded() && !mSleepFragment.isAdded())
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.overviewContainer, mWeightFragment, SCALE_STR).commit();
		}
		else if (currentCheckPoint == 1) 
		{
			if (!mWeightFragment.isAdded() && !mBloodPressureFragment.isAdded() && !mActivityFragment.isAdded() && !mSleepFragment.isAdded())
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.overviewContainer, mBloodPressureFragment, BLOODPRESSURE_STR).commit();
		}
		else if (currentCheckPoint == 2) 
		{ 
			if (!mWeightFragment.isAdded() && !mBloodPressureFragment.isAdded() && !mActivityFragment.isAdded() && !mSleepFragment.isAdded())
			{
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.overviewContainer, mActivityFragment, ACTIVITY_STR).commit(); 
			}					
		}
		else if (currentCheckPoint == 3) 
		{ 
			if (!mWeightFragment.isAdded() && !mBloodPressureFragment.isAdded() && !mActivityFragment.isAdded() && !mSleepFragment.isAdded())
			{
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.overviewContainer, mSleepFragment, SLEEP_STR).commit(); 
			}					
		}		 
	}


	/**
	 * Shows one of four states: 0 is the overview, while 1, 2 and 3 show the selected class's
	 * pager with page 0, 1 or 2 marked in the indicator.
	 */
	private void startSelectedScreen(int page)
	{
		// Every pager is hidden first; each branch below then shows only the pager of the current
		// class.
		pager_bloodpressure.setVisibility(View.GONE);
		pager_gewicht.setVisibility(View.GONE);
		pager_sleep.setVisibility(View.GONE);
		pager_activity.setVisibility(View.GONE);

		// The overview is always portrait-locked.
		if (page == OVERVIEW_SCREEN)
		{
			pageIndicatorLayout.setVisibility(View.INVISIBLE);
			btnAddMeasurement.setVisibility(View.GONE);
			overviewContainer.setVisibility(View.VISIBLE);
			
			if (currentCheckPoint == 0)   
			{
				imgBottomButtonLeft.setEnabled(true);
				imgBottomButtonRight.setEnabled(true);
				pager_gewicht.setVisibility(View.GONE);
				if (Constants.UPDATE_GEWICHT_GUAGE)
				{
				}
			}
			else if (currentCheckPoint == 1)
			{	
				pager_bloodpressure.setVisibility(View.GONE);
			}
			else if (currentCheckPoint == 2)
			{	
				pager_activity.setVisibility(View.GONE);
			}
			else if (currentCheckPoint == 3)
			{	
				pager_sleep.setVisibility(View.GONE);
			}
			
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}	    	    

		// Page 1 is pager position 0: the chart, or the timeline for sleep, refreshed through
		// onResume when its update flag is set.
		if (page == GRAPH_DATALIST_SCREEN)
		{
			pageIndicatorLayout.setVisibility(View.VISIBLE);
			overviewContainer.setVisibility(View.GONE);

			if (currentCheckPoint == 0)
			{
				pager_gewicht.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_gewicht);
				if (Constants.isGewichtGraphNeedToUpdate)
				{
					if (mWeightChartFragment != null)
						mWeightChartFragment.onResume();
				}
			}
			else if (currentCheckPoint == 1)
			{	
				pager_bloodpressure.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_bloodpressure);
				if (Constants.isBlutDruckGraphNeedToUpdate)
				{
					if (mBloodPressureChartFragment != null)
						mBloodPressureChartFragment.onResume();
				}
			}
			else if (currentCheckPoint == 2)
			{	
				pager_activity.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_activity);
				if (Constants.isActivityGraphNeedToUpdate)
				{
					if (mActivityChartFragment != null)
						mActivityChartFragment.onResume();
				}
			}
			else if (currentCheckPoint == 3)
			{	
				pager_sleep.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_sleep);
				if (Constants.isSleepTimelineGraphNeedToUpdate)
				{
					if(mSleepTimeLineFragment != null)
						mSleepTimeLineFragment.onResume();
				}
			}

			// Moves the circle indicator and its pager to the first page.
			myPagerIndicator.setCurrentItem(0);

			btnAddMeasurement.setVisibility(View.GONE);
			// Sleep's timeline page stays portrait; every other class's page 1 allows rotation,
			// which onConfigurationChanged turns into a landscape screen.
			if(currentCheckPoint == 3 && page == GRAPH_DATALIST_SCREEN){
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		// Page 2 is pager position 1: the data list, or the chart for sleep, with the add button
		// shown except for sleep.
		if (page == 2)
		{
			pageIndicatorLayout.setVisibility(View.VISIBLE);
			overviewContainer.setVisibility(View.GONE);
			tvMeasurementTime.setVisibility(View.INVISIBLE);

			if (currentCheckPoint == 0)
			{
				pager_gewicht.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_gewicht);
				if (Constants.isGewichtRecordAddedOrUpdated)
				{
					if (mWeightDataListFragment != null){
						mWeightDataListFragment.onResume();
					}
				}
			}
			else if (currentCheckPoint == 1)
			{	
				pager_bloodpressure.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_bloodpressure);
				if (Constants.isBlutDruckRecordAddedOrUpdated)
				{
					if (mBloodPressureDataListFragment != null){
						mBloodPressureDataListFragment.onResume();
					}
				}
			}
			else if (currentCheckPoint == 2)
			{	
				pager_activity.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_activity);
				if (Constants.isActivityRecordAddedOrUpdated)
				{
					if (mActivityDataListFragment != null){
						mActivityDataListFragment.onResume();
					}
				}
			}
			else if (currentCheckPoint == 3)
			{	
				pager_sleep.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_sleep);
				if (Constants.isSleepGraphNeedToUpdate)
				{
					if(mSleepChartFragment != null){
						mSleepChartFragment.onResume();
					}
				}
			}

			myPagerIndicator.setCurrentItem(1);
			if (currentCheckPoint != 3)
				btnAddMeasurement.setVisibility(View.VISIBLE);
			else
				btnAddMeasurement.setVisibility(View.GONE);

			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// Page 3 exists only for sleep, whose third pager page is the data list; other classes
		// just get their pager shown.
		if (page == 3)
		{
			pageIndicatorLayout.setVisibility(View.VISIBLE);
			overviewContainer.setVisibility(View.GONE);
			tvMeasurementTime.setVisibility(View.INVISIBLE);

			if (currentCheckPoint == 0)
			{
				pager_gewicht.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_gewicht);
			}
			else if (currentCheckPoint == 1)
			{	
				pager_bloodpressure.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_bloodpressure);
			}
			else if (currentCheckPoint == 2)
			{	
				pager_activity.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_activity);
			}
			else if (currentCheckPoint == 3)
			{	
				pager_sleep.setVisibility(View.VISIBLE);
				myPagerIndicator.setViewPager(pager_sleep);
				if (Constants.isSleepRecordAddedOrUpdated)
				{
					if(mSleepDataListFragment != null){
						mSleepDataListFragment.onResume();
					}
				}
			}

			myPagerIndicator.setCurrentItem(2);
			btnAddMeasurement.setVisibility(View.VISIBLE);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Picks the slide offsets for known height factors by exact float equality; any other factor
	 * falls back to -48 and -1.
	 */
	private void initializeAnimationPoints()
	{
		if(multiplicationFactor == 7.7f)
		{
			startPoint = -54f;
			endPoint = -1f;
		}
		else if (multiplicationFactor == 5.7f)
		{
			startPoint = -55f;
			endPoint = -1f;
		}
		else if (multiplicationFactor == 5.55f)
		{
			startPoint = -54f;
			endPoint = -1f;
		}
		else if (multiplicationFactor == 1.47F)
		{
			startPoint = -62.25F;
			endPoint = -1f;
		}
		else if (multiplicationFactor == 3.7f)
		{
			startPoint = -51f;
			endPoint = -1f;
		}
		else if (multiplicationFactor == 4.0f)
		{
			startPoint = -48f;
			endPoint = -1f;
		}
		else if (multiplicationFactor == 2.5f)
		{
			startPoint = -49f;
			endPoint = -1f;
		}
		else if (multiplicationFactor == 3.8f)
		{
			startPoint = -54f;
			endPoint = -1f;
		}
		else
		{
			startPoint = -48f; 
			endPoint = -1f;
		}
	}

	/**
	 * Routes all button clicks to onClick and sets the arrow states for the stored class: gray
	 * left at the first class, gray right at sleep.
	 */
	private void initializeListeners()
	{
		layoutTopButton.setOnClickListener(this);
		layoutBottomButton.setOnClickListener(this);
		imgBottomButtonChart.setOnClickListener(this);
		imgBottomButtonLeft.setOnClickListener(this);
		imgBottomButtonRight.setOnClickListener(this);
		imgTopButton.setOnClickListener(this);

		if (currentCheckPoint == 0)
		{
			imgBottomButtonLeft.setEnabled(false);
			imgBottomButtonLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_gray_left));
			imgBottomButtonRight.setEnabled(true);
			imgBottomButtonRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_right));
		}
		else if (currentCheckPoint == 1)
		{
			imgBottomButtonLeft.setEnabled(true);
			imgBottomButtonLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_left));
			imgBottomButtonRight.setEnabled(true);
			imgBottomButtonRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_right));
		}
		else if (currentCheckPoint == 2)
		{
			imgBottomButtonLeft.setEnabled(true);
			imgBottomButtonLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_left));
			imgBottomButtonRight.setEnabled(true);
			imgBottomButtonRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_right));
		}
		else if (currentCheckPoint == 3)
		{
			imgBottomButtonLeft.setEnabled(true);
			imgBottomButtonLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_left));
			imgBottomButtonRight.setEnabled(false);
			imgBottomButtonRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_gray_right));
		}
		btnAddMeasurement.setOnClickListener(this);
	}

	/**
	 * Each step is guarded, so running again on a reused view does not find pagers again, add
	 * fragments twice or replace adapters.
	 */
	private void initializeViewPagers()
	{

		if (pager_gewicht == null){
			pager_gewicht = (ViewPager)overviewScreen.findViewById(R.id.weight_pager);
			// Offscreen limit 2 keeps both pages of a two-page pager created at once; sleep uses 3
			// for its three pages.
			pager_gewicht.setOffscreenPageLimit(2);
		}
		if (fragments_gewicht.size() == 0){
			fragments_gewicht.add(mWeightChartFragment);
			fragments_gewicht.add(mWeightDataListFragment);
		}
		if(adapter_gewicht == null){
			// The adapters use the activity's fragment manager, the same one that swaps the
			// overview fragments.
			adapter_gewicht = new MyPagerAdapter(getActivity().getSupportFragmentManager(), fragments_gewicht);
			pager_gewicht.setAdapter(adapter_gewicht);
		}

		if (pager_bloodpressure == null){
			pager_bloodpressure = (ViewPager)overviewScreen.findViewById(R.id.bloodpressure_pager);
			pager_bloodpressure.setOffscreenPageLimit(2);
		}
		if (fragments_bloodpressure.size() == 0){
			fragments_bloodpressure.add(mBloodPressureChartFragment);
			fragments_bloodpressure.add(mBloodPressureDataListFragment);
		}
		if(adapter_bloodpressure == null){
			adapter_bloodpressure = new MyPagerAdapter(getActivity().getSupportFragmentManager(), fragments_bloodpressure);
			pager_bloodpressure.setAdapter(adapter_bloodpressure);
		}

		if (pager_activity == null){
			pager_activity = (ViewPager)overviewScreen.findViewById(R.id.activity_pager);
			pager_activity.setOffscreenPageLimit(2);
		}
		if (fragments_activity.size() == 0){
			fragments_activity.add(mActivityChartFragment);
			fragments_activity.add(mActivityDataListFragment);
		}
		if(adapter_activity == null){
			adapter_activity = new MyPagerAdapter(getActivity().getSupportFragmentManager(), fragments_activity);
			pager_activity.setAdapter(adapter_activity);
		}

		if (pager_sleep == null){
			pager_sleep = (ViewPager)overviewScreen.findViewById(R.id.sleep_pager);
			pager_sleep.setOffscreenPageLimit(3);
		}
		if (fragments_sleep.size() == 0){
			fragments_sleep.add(mSleepTimeLineFragment);
			fragments_sleep.add(mSleepChartFragment);
			fragments_sleep.add(mSleepDataListFragment);
		}
		if(adapter_sleep == null){
			adapter_sleep = new MyPagerAdapter(getActivity().getSupportFragmentManager(), fragments_sleep);
			pager_sleep.setAdapter(adapter_sleep);
		}
	}

	/**
	 * Jumps the root to startPoint with zero duration and caps its height, so the overview starts
	 * in place without a visible slide.
	 */
	private void initializeStartingAnimation()
	{
		scrollViewRoot.animate().y(multiplicationFactor * startPoint).setDuration(0L).setListener(new Animator.AnimatorListener() 
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				//setting height of scrollViewRoot to avoid other items in the overview layout to appear on the screen.
				scrollViewRoot.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (395f * multiplicationFactor)));
			}

			@Override
			public void onAnimationRepeat(Animator animation) 
			{
			}

			@Override
			public void onAnimationEnd(Animator animation) 
			{
				scrollViewRoot.invalidate();
			}

			@Override
			public void onAnimationCancel(Animator animation) 
			{
			}
		});
	}

	/**
	 * Handles the slide buttons, the class arrows and the add button; each branch resets
	 * currentPage to 0 first.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.layoutBottomButton:
			currentPage = 0;
			// open the graph or datalist screen
			layoutTopButton.setClickable(true);
			layoutBottomButton.setClickable(false);
			imgBottomButtonChart.setClickable(false);
			imgBottomButtonLeft.setClickable(false);
			imgBottomButtonRight.setClickable(false);

			// Leaving the scale overview forces a scale disconnect; every class then sets scale
			// data transfer mode 0 for the graph screen.
			if (currentCheckPoint == 0){
				if(mBleApi != null){
					mBleApi.forceDisconnect();
					mBleApi.setScaleDataTransferMode(0);
				}
			}else{
				if(mBleApi != null){
					mBleApi.setScaleDataTransferMode(0);
				}
			}

			currentScreen = GRAPH_DATALIST_SCREEN;
			slideDown();
			break;

		case R.id.imgBottomButtonChart:
			currentPage = 0;
			// open the graph or datalist screen if the screen is not open.
			layoutTopButton.setClickable(true);
			layoutBottomButton.setClickable(false);
			imgBottomButtonChart.setClickable(false);
			imgBottomButtonLeft.setClickable(false);
			imgBottomButtonRight.setClickable(false);

			if (currentCheckPoint == 0){
				if(mBleApi != null){
					mBleApi.forceDisconnect();
					mBleApi.setScaleDataTransferMode(0);
				}
			}else{
				if(mBleApi != null){
					mBleApi.setScaleDataTransferMode(0);
				}
			}

			currentScreen = GRAPH_DATALIST_SCREEN;
			slideDown();
			break;

		// Steps back one class, redraws its last measurement, swaps the overview fragment and
		// status row, and drops any scale connection.
		case R.id.imgBottomButtonLeft:
			currentPage = 0;
			// left button functionality
			if (currentCheckPoint > 0){
				currentCheckPoint = currentCheckPoint - 1;
				displayLastMeasurement(true);
				mainContent.startAnimation(fadeIn);
				displaySelectedScreen();
				setConnectionStatus();
				if(mBleApi != null){
					mBleApi.forceDisconnect();
				}
				// Mode 2 is set only on arriving at the scale; every other class gets mode 0.
				if (currentCheckPoint == 0){
					imgBottomButtonLeft.setEnabled(false);
					imgBottomButtonLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_gray_left));
					if(mBleApi != null){
						mBleApi.setScaleDataTransferMode(2);
					}

				}else {
					imgBottomButtonLeft.setEnabled(true);
					imgBottomButtonLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_left));
					imgBottomButtonRight.setEnabled(true);
					imgBottomButtonRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_right));
					if(mBleApi != null){
						mBleApi.setScaleDataTransferMode(0);
					}

				}
			}
			else{
				imgBottomButtonLeft.setEnabled(false);
				imgBottomButtonLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_gray_left));
				Log.d(TAG, "imgBottomButtonLeft else");
			}
			Log.d(TAG, "currentCheckPoint " + currentCheckPoint);
			break;

		// Steps forward one class with the same redraw, fragment swap and disconnect as the left
		// arrow.
		case R.id.imgBottomButtonRight:
			currentPage = 0;
			// right button functionality
			if (currentCheckPoint < numberOfDeviceClass){
				currentCheckPoint = currentCheckPoint + 1;

				if(mBleApi != null){
					mBleApi.forceDisconnect();
					mBleApi.setScaleDataTransferMode(0);
				}
				mainContent.startAnimation(fadeIn);
				displaySelectedScreen();
				displayLastMeasurement(true);
				setConnectionStatus();
				// The right arrow turns gray on the last class; for example, with four classes,
				// moving to index 3 disables it.
				if (currentCheckPoint == (numberOfDeviceClass - 1)){
					imgBottomButtonRight.setEnabled(false);
					imgBottomButtonRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_gray_right));
				}
				else{
					imgBottomButtonLeft.setEnabled(true);
					imgBottomButtonLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_left));
					imgBottomButtonRight.setEnabled(true);
					imgBottomButtonRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_right));
				}
			}
			else{
				imgBottomButtonRight.setEnabled(false);
				imgBottomButtonRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_gray_right));
				Log.d(TAG, "imgBottomButtonRight else" );
			}
			Log.d(TAG, "currentCheckPoint " + currentCheckPoint);
			break;

		// Returns to the overview: the slide buttons become clickable again and the scale, when
		// selected, is reconnected in mode 2.
		case R.id.imgTopButton:
			currentPage = 0;
			// open the overview
			layoutTopButton.setClickable(false);
			layoutBottomButton.setClickable(true);
			imgBottomButtonChart.setClickable(true);
			imgBottomButtonLeft.setClickable(true);
			imgBottomButtonRight.setClickable(true);

			btnAddMeasurement.setVisibility(View.GONE);

			if (currentCheckPoint == 0){
				if(mBleApi != null){
					mBleApi.forceDisconnect();
					mBleApi.setScaleDataTransferMode(2);
				}
			}else{
				if(mBleApi != null){
					mBleApi.setScaleDataTransferMode(0);
				}
			}
			currentScreen = OVERVIEW_SCREEN;
			slideUp();
			break;

		case R.id.button_add:
			openDataEditScreen();
			break;

		default:
			break;
		}
	}

	/**
	 * Runs once after the indicator layout is measured; it fixes the circle center, clears old
	 * markers and draws the weight or blood pressure ring.
	 */
	@Override
	public void onGlobalLayout() 
	{
		overviewIndicatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

		// Center offset by 16 scaled units; for example, height 420 and factor 2 give 210 - 32 =
		// 178.
		if (circleY == 0)
			circleY = overviewIndicatorLayout.getHeight() / 2 - (int) (16.0 * Constants.multiplicationFactor);

		if (circleX == 0)
			circleX = overviewIndicatorLayout.getWidth() / 2 - (int) (16.0 * Constants.multiplicationFactor);

		removeOldIndicators(overviewIndicatorLayout);

		getBMIFromLastMeasurement();

		// Only weight and blood pressure draw markers here; activity and sleep arcs are added by
		// displayLastMeasurement and displaySelectedScreen.
		if(currentCheckPoint == 0 && (circleX > 0 && circleY > 0))
		{
			addImageViewsOfWeight(overviewIndicatorLayout, SCALE_STR);
		}
		else if (currentCheckPoint == 1 && (circleX > 0 && circleY > 0))
		{
			addImageViewsOfBP(overviewIndicatorLayout, BLOODPRESSURE_STR);
		}
	}

	/**
	 * Draws the weight ring: markers step along an arc from angle 2.7925267 radians by 0.12836616,
	 * with the arrow on the marker whose index matches the highlight.
	 */
	private void addImageViewsOfWeight(RelativeLayout overviewIndicatorLayout, String requiredDevice)
	{
		clearIndicatorImages();
		//initializing coordinates of the indication points
		float angle = 2.7925267f;
		float multiplicationAngle = 0.12836616f;

		float radius = 75f;

		// Radius in pixels per indicator factor; for example, factor 3 gives 84 * 3 = 252 and an
		// unlisted factor of 2.75 gives 81 * 2.75 = 222.75.
		if (Constants.multiplicationFactor == 1)
			radius = (float) 75 * Constants.multiplicationFactor;
		else if (Constants.multiplicationFactor == 1.5)
			radius = (float) 75 * Constants.multiplicationFactor;
		else if (Constants.multiplicationFactor == 2)
			radius = (float) 84 * Constants.multiplicationFactor;
		else if (Constants.multiplicationFactor == 3)
			radius = (float) 84 * Constants.multiplicationFactor;
		else if (Constants.multiplicationFactor == 3.5)
			radius = (float) 79.5 * Constants.multiplicationFactor;
		else if (Constants.multiplicationFactor == 4.5)
			radius = (float) 84 * Constants.multiplicationFactor;
		else
			radius = (float) 81 * Constants.multiplicationFactor;

		double drawableResourse = getDrawableResourseHighlighted(userBmi, requiredDevice);
		int j = 0;
		for (int i = 0; i < 36; i++)
		{
			if (isGettingLiveWeight)
			{
				// With i from 0 to 35, only 0 to 30 pass, so 31 markers are drawn and j stays
				// equal to i.
				if (i < 31 || i > 36)
				{
					// While the first live pass flag is still set, each index also gets a marker
					// placed with the stored-BMI highlight.
					if (isFirstTimeLiveWeight)
						getImageView(j, angle, radius, overviewIndicatorLayout, requiredDevice, drawableResourse);

					// Element 0 is the index itself when the live value lies in that index's band,
					// else -1, so the arrow lands on the one matching marker.
					double[] dArray = getDrawableResourceHighLightedForLiveWeight(j, userBmi);
					getImageView(j, angle, radius, overviewIndicatorLayout, requiredDevice, dArray[0]);

					j++;
				}
			}
			else
			{
				if (i < 31 || i > 36)
				{
					getImageView(j, angle, radius, overviewIndicatorLayout, requiredDevice, drawableResourse);
					j++;
				}
			}

			// The angle advances for every i, including the skipped ones, so marker positions are
			// fixed by i.
			angle = angle + multiplicationAngle;
		}
	}

	/**
	 * Maps a live value to a marker band of equal width across 27 steps; element 0 is the index on
	 * a match and -1 otherwise.
	 */
	public double[] getDrawableResourceHighLightedForLiveWeight(int index, double userBmi)
	{
		if (Constants.METRIC_FORMAT.equals("Imperial"))
		{
			// Imperial bands start at 11 and are 430/27 wide; 160 lb falls in index 9, between
			// 154.33 and 170.26.
			if (userBmi > (index * 430f / 27f + 11f) && userBmi < ((index + 1) * 430f / 27f + 11f))
			{
				return new double[]{index, 0};
			}
			return new double[]{-1, -1, 0};
		}
		if (Constants.METRIC_FORMAT.equals("Metric"))
		{
			// Metric bands start at 5 and are 195/27 wide; 72 kg falls in index 9, between 70 and
			// 77.22, while exactly 70 matches no band.
			if (userBmi > (index * 195f / 27f + 5f) && userBmi < ((index + 1) * 195f / 27f + 5f))
			{
				return new double[]{index, 0};
			}
			return new double[]{-1, -1, 0};
		}

		return new double[]{-1, -1, 0};
	}

	/**
	 * Finds which BMI range holds the value, using the first row of GewichtCalculations' range
	 * table as ascending upper bounds; non-scale devices get 0.
	 */
	public double getDrawableResourseHighlighted(double userBmi, String device)
	{
		double calculatedBMI = 0;
		GewichtCalculations gewichtCalculations = GewichtCalculations.getInstance();
		if (SCALE_STR.equals(device))
		{
			boolean result = false;

			double[][] bmiCalculatedRange = gewichtCalculations.getBmiRange();

			for (int i = 0; i < bmiCalculatedRange[0].length; i++)
			{
				if (i == 0)
				{
					// The first range needs a positive value, so a BMI of 0 matches no range here.
					if (userBmi > 0 && userBmi < bmiCalculatedRange[0][i])
					{
						calculatedBMI = i;
						result = true;
						break;
					}
				}
				else
				{
					// Half-open range [bound i-1, bound i); with bounds of, say, 18.5, 25 and 30,
					// a BMI of 22 returns 1.
					if (userBmi >= bmiCalculatedRange[0][i - 1] && userBmi < bmiCalculatedRange[0][i])
					{
						calculatedBMI = i;
						result = true;
						break;
					}
					else
					{
						// Above the last bound gives 30, the last marker index; with the bounds
						// above, 31 gives 30, while exactly 30 matches nothing and gives -1.
						if (i == (bmiCalculatedRange[0].length - 1))
						{
							if (userBmi > bmiCalculatedRange[0][bmiCalculatedRange[0].length - 1])
							{
								calculatedBMI = 30;
								result = true;
								break;
							}
						}
					}
				}
			}

			if (result == false)
				calculatedBMI = -1;
		}
		return calculatedBMI;
	}


	/**
	 * Draws the blood pressure ring: 18 markers in six groups of three, then, when a grade exists,
	 * pulses the grade's group and places the arrow.
	 */
	private void addImageViewsOfBP(RelativeLayout overviewIndicatorLayout, String requiredDevice)
	{
		clearIndicatorImages();
		//initializing coordinates of the indication points
		float multiplicationAngle = 0.1732943f;
		float angle = 0;

		// The live flag moves the start angle, but animateIndicatorImages always places the arrow
		// from 2.8099802.
		if(isGettingLiveWeight)
			angle = 2.443389f;
		else
			angle = 2.8099802f;

		float radius = getBPImagesCircleRadius();
		// Loads sys, dia and grade from the last record before the grade is mapped to a marker
		// index.
		getBPMeasurementDetails();
		double highlightArrow = getDrawableResourseHighlighted(grade);
		int subCount = 0;

		// subCount runs 0, 1, 2, 3: three markers are drawn, the fourth angle is skipped, so i =
		// 0, 1, 2, 4, 5, 6, ... 22 are drawn.
		for (int i = 0; i < 23; i++)
		{
			if (subCount >= 0 && subCount <= 2){
				getImageView(i, angle, radius, overviewIndicatorLayout, requiredDevice, highlightArrow);
			}else if (subCount > 2){
				subCount = -1;
			}

			angle = angle + multiplicationAngle;
			subCount++;
		}

		// An empty grade (no stored record) leaves the ring without pulses or arrow.
		if (grade != null && grade.length() > 0 && !grade.equals(""))
		{
			int range = (int) highlightArrow;

			animateIndicatorImages(range);
		}

	}

	/**
	 * Maps a grade to the first array index of its three-marker group: Optimal, empty, null or
	 * unknown give 0, then Normal 3 up to Grade3 15.
	 */
	private int getDrawableResourseHighlighted(String userBMI)
	{
		int calculatedBMI = 0;
		if (userBMI != null && !userBMI.equals("") && !userBMI.equals(OPTIMUM))
		{
			if (userBMI.equals(NORMAL)){
				calculatedBMI = 3;
			}else if (userBMI.equals(HIGHNORMAL)){
				calculatedBMI = 6;
			}else if (userBMI.equals(GRADE1)){
				calculatedBMI = 9;
			}else if (userBMI.equals(GRADE2)){
				calculatedBMI = 12;
			}else if (userBMI.equals(GRADE3)){
				calculatedBMI = 15;
			}
		}
		return calculatedBMI;
	}

	/**
	 * Adds the arrow bitmap at a polar position from the circle center, scaled and rotated to
	 * point along the given angle.
	 */
	private void setIndicator(float angle, float radius, RelativeLayout overviewIndicatorLayout){
		indicatorImgView = new ImageView(getActivity());
		float fi = Constants.multiplicationFactor;
		// The arrow's layout box is 28.5 by 20 scaled units, for example 57 by 40 pixels at factor
		// 2.
		indicatorParam = new RelativeLayout.LayoutParams((int) (28.5 * Constants.multiplicationFactor), (int) (20 * Constants.multiplicationFactor));
		indicatorParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		indicatorParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		if (Constants.multiplicationFactor == 1){
			// Margins are center plus radius times cos or sin, nudged by factor-specific offsets
			// that shrink slightly with the angle.
			indicatorParam.topMargin = (int) (circleY + (radius * Math.sin(angle)) + (31.5 * Constants.multiplicationFactor) - ((2 * Constants.multiplicationFactor) * Math.sin(angle)));
			indicatorParam.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (2 * Constants.multiplicationFactor) - ((1.2 * Constants.multiplicationFactor) * Math.cos(angle)));
		}else if (Constants.multiplicationFactor == 1.5){
			indicatorParam.topMargin = (int) (circleY + (radius * Math.sin(angle)) + (32.5 * Constants.multiplicationFactor) - ((2 * Constants.multiplicationFactor) * Math.sin(angle)));
			indicatorParam.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (2 * Constants.multiplicationFactor) - ((1.5 * Constants.multiplicationFactor) * Math.cos(angle)));
		}else if (Constants.multiplicationFactor == 3.5){
			indicatorParam.topMargin = (int) (circleY + (radius * Math.sin(angle)) + (34 * Constants.multiplicationFactor) - ((1.5 * Constants.multiplicationFactor) * Math.sin(angle)));
			indicatorParam.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (2 * Constants.multiplicationFactor) - ((0.8 * Constants.multiplicationFactor) * Math.cos(angle)));
		}else if (Constants.multiplicationFactor == 4.5){
			indicatorParam.topMargin = (int) (circleY + (radius * Math.sin(angle)) + (32.5 * Constants.multiplicationFactor) - ((3 * Constants.multiplicationFactor) * Math.sin(angle)));
			indicatorParam.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (2 * Constants.multiplicationFactor) - ((1.0 * Constants.multiplicationFactor) * Math.cos(angle)));
		}else{
			indicatorParam.topMargin = (int) (circleY + (radius * Math.sin(angle)) + (34 * Constants.multiplicationFactor) - ((2 * Constants.multiplicationFactor) * Math.sin(angle)));
			indicatorParam.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (2 * Constants.multiplicationFactor) - ((0.8 * Constants.multiplicationFactor) * Math.cos(angle)));
		}

		overviewIndicatorLayout.addView(indicatorImgView, indicatorParam);
		overviewIndicatorLayout.requestLayout();
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_arrow);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		double multiplicationFactor_width = 0;
		double multiplicationFactor_height = 0;

		// Target bitmap size shrinks with the angle's cos and sin; the int casts drop fractions
		// before scaling.
		if (Constants.multiplicationFactor == 1){
			multiplicationFactor_width = (int) (18 * Constants.multiplicationFactor - (Math.cos(angle) * fi * 0.8) - (Math.sin(angle) * fi * 0.8));
			multiplicationFactor_height = (int) (12.5 * Constants.multiplicationFactor - (Math.cos(angle) * fi * 0.8) - (Math.cos(angle) * fi * 0.8));
		}else if (Constants.multiplicationFactor == 1.5){
			multiplicationFactor_width = (int) (18 * Constants.multiplicationFactor - (Math.cos(angle) * fi * 0.8) - (Math.sin(angle) * fi * 0.8));
			multiplicationFactor_height = (int) (12.5 * Constants.multiplicationFactor - (Math.cos(angle) * fi * 0.8) - (Math.cos(angle) * fi * 0.8));
		}else{
			multiplicationFactor_width = (int) (19 * Constants.multiplicationFactor - (Math.cos(angle) * fi * 0.8) - (Math.sin(angle) * fi * 0.8));
			multiplicationFactor_height = (int) (13.3 * Constants.multiplicationFactor - (Math.cos(angle) * fi * 0.8) - (Math.cos(angle) * fi * 0.8));
		}

		Matrix matrix = new Matrix();
		matrix.postScale((float)multiplicationFactor_width / width, (float)multiplicationFactor_height / height);
		// The angle is in radians; the arrow bitmap is rotated 270 degrees less than the angle.
		matrix.postRotate((float) (angle * 180.0 / Math.PI) - 270f);

		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		rotatedBitmap.setHasAlpha(true);
		indicatorImgView.setImageBitmap(rotatedBitmap);
		indicatorImgView.setScaleType(ImageView.ScaleType.CENTER);
	}

	/**
	 * range is an index into imageViewArray, so range to range + 2 must exist; the 18 blood
	 * pressure markers cover ranges 0 to 15.
	 */
	private void animateIndicatorImages(int range)
	{
		imageViewArray.get(range).startAnimation(fadeInOut);
		imageViewArray.get(range + 1).startAnimation(fadeInOut);
		imageViewArray.get(range + 2).startAnimation(fadeInOut);

		//calculate angle to place indicator image
		int realRange = range;
		int rangeAddition = 0;
		if (realRange != 0)
		{
			// Converts the array group back to a ring slot by adding the skipped gaps; for
			// example, range 6 gives 6 + 2 + 1 = 9, the middle of slots 8, 9 and 10.
			rangeAddition = realRange / 3;
		}
		realRange = realRange + rangeAddition + 1;
		float drawableAngle = (realRange * 0.1732943f) + 2.8099802f;

		setIndicator(drawableAngle, getIndicatorCircleRadius(), overviewIndicatorLayout);
	}

	/**
	 * Ring radius for blood pressure markers by indicator factor; for example, 1.5 gives 76.5 *
	 * 1.5 = 114.75 pixels.
	 */
	private float getBPImagesCircleRadius(){
		float radius = 76.5f;
		if (Constants.multiplicationFactor == 1)
			radius = (float) 76.5 * Constants.multiplicationFactor;
		else if (Constants.multiplicationFactor == 1.5)
			radius = (float) 76.5 * Constants.multiplicationFactor;
		else if (Constants.multiplicationFactor == 2)
			radius = (float) 84 * Constants.multiplicationFactor;
		else if (Constants.multiplicationFactor == 3)
			radius = (float) 84 * Constants.multiplicationFactor;
		else if (Constants.multiplicationFactor == 3.5)
			radius = (float) 79.5 * Constants.multiplicationFactor;
		else if (Constants.multiplicationFactor == 4.5)
			radius = (float) 84 * Constants.multiplicationFactor;
		else
			radius = (float) 81 * Constants.multiplicationFactor;
		return radius;
	}

	/**
	 * The arrow sits outside the marker ring; for example, factor 2 gives 84 * 2 + 12.75 * 2 =
	 * 193.5 pixels.
	 */
	private float getIndicatorCircleRadius(){
		float radius = getBPImagesCircleRadius();

		if (Constants.multiplicationFactor == 1)
			radius = radius + ((float) 9.75 * Constants.multiplicationFactor);
		else if (Constants.multiplicationFactor == 1.5)
			radius = radius + ((float) 9.75 * Constants.multiplicationFactor);
		else if (Constants.multiplicationFactor == 2)
			radius = radius + ((float) 12.75 * Constants.multiplicationFactor);
		else if (Constants.multiplicationFactor == 3)
			radius = radius + ((float) 12.75 * Constants.multiplicationFactor);
		else if (Constants.multiplicationFactor == 3.5)
			radius = radius + ((float) 12.75 * Constants.multiplicationFactor);
		else if (Constants.multiplicationFactor == 4.5)
			radius = radius + ((float) 11.25 * Constants.multiplicationFactor);
		else
			radius = radius + ((float) 10.75 * Constants.multiplicationFactor);

		return radius;
	}

	/**
	 * Removes every marker, the arrow and both arcs from the indicator layout, so an arc can be
	 * added again without already having a parent.
	 */
	private void clearIndicatorImages()
	{
		if(imageViewArray != null && imageViewArray.size() > 0)
		{
			for (ImageView imageView : imageViewArray)
			{
				imageView.clearAnimation();
				overviewIndicatorLayout.removeView(imageView);
			}
			imageViewArray.clear();
		}

		if (indicatorImgView != null){
			indicatorImgView.clearAnimation();
			overviewIndicatorLayout.removeView(indicatorImgView);
		}

		overviewIndicatorLayout.removeView(arcViewActivity);
		arcViewActivity.setVisibility(View.GONE);
		overviewIndicatorLayout.removeView(arcViewSleep);
		arcViewSleep.setVisibility(View.GONE);
	}

	/**
	 * Creates one marker, records it in imageViewArray, positions it on the circle, and places the
	 * arrow when its index matches a scale highlight.
	 */
	private ImageView getImageView(int i, float angle, float radius, RelativeLayout overviewIndicatorLayout, String requiredDevice, double drawableResourceHighLighted)
	{
		ImageView imageView = new ImageView(getActivity());
		imageViewArray.add(imageView);
		float fi = Constants.multiplicationFactor;
		param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// leftMargin uses a factor-specific offset, while topMargin below uses 40.5 scaled units
		// for every factor.
		if (Constants.multiplicationFactor == 1)
			param.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (13.75 * Constants.multiplicationFactor));
		else if (Constants.multiplicationFactor == 1.5)
			param.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (12.75 * Constants.multiplicationFactor));
		else if (Constants.multiplicationFactor == 2)
			param.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (11.75 * Constants.multiplicationFactor));
		else if (Constants.multiplicationFactor == 3)
			param.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (11.75 * Constants.multiplicationFactor));
		else if (Constants.multiplicationFactor == 3.5)
			param.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (13.25 * Constants.multiplicationFactor));
		else if (Constants.multiplicationFactor == 4.5)
			param.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (11.75 * Constants.multiplicationFactor));
		else
			param.leftMargin = (int) (circleX + (radius * Math.cos(angle)) + (11.75 * Constants.multiplicationFactor));

		param.topMargin = (int) (circleY + (radius * Math.sin(angle)) + (40.5 * Constants.multiplicationFactor));

		overviewIndicatorLayout.addView(imageViewArray.get(imageViewArray.indexOf(imageView)), param);
		overviewIndicatorLayout.requestLayout();

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getDrawableResourse(i, requiredDevice, false));

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The marker bitmap is scaled to 2.75 scaled units wide; for example, factor 2 gives 5 by
		// 20 pixels.
		int multiplicationFactor_width = (int) (fi * 2.75);
		int multiplicationFactor_height = 0;

		if (Constants.multiplicationFactor == 1 || Constants.multiplicationFactor == 1.5)
			multiplicationFactor_height = (int) ((float) 8 * fi);
		else if (Constants.multiplicationFactor == 2 || Constants.multiplicationFactor == 3)
			multiplicationFactor_height = (int) ((float) 10 * fi);
		else if (Constants.multiplicationFactor == 3.5)
			multiplicationFactor_height = (int) ((float) 8 * fi);
		else if (Constants.multiplicationFactor == 4.5)
			multiplicationFactor_height = (int) ((float) 10 * fi);
		else
			multiplicationFactor_height = (int) ((float) 9 * fi);

		Matrix matrix = new Matrix();
		matrix.postScale((float)multiplicationFactor_width / width, (float)multiplicationFactor_height / height);
		// Markers are rotated 90 degrees less than their angle, so they stand across the ring.
		matrix.postRotate((float) (angle * 180.0 / Math.PI) - 90f);

		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		rotatedBitmap.setHasAlpha(true);
		imageViewArray.get(imageViewArray.indexOf(imageView)).setImageBitmap(rotatedBitmap);
		imageViewArray.get(imageViewArray.indexOf(imageView)).setScaleType(ImageView.ScaleType.FIT_CENTER);

		float drawableRadius = getIndicatorCircleRadius();
		// A highlight of -1 never equals an index, so no arrow is placed when no range matched.
		if (i == drawableResourceHighLighted && requiredDevice == "Scale")
		{
			//setting values to arrow image view
			setIndicator(angle, drawableRadius, overviewIndicatorLayout);
		}
		return imageView;
	}

	/**
	 * Picks a marker drawable by position: for scale 0-3 index 0, 4-12 index 1, 13-21 index 2,
	 * 22-30 index 3; live weight overrides both classes with one drawable.
	 */
	private int getDrawableResourse(int position, String currentlyDisplayedContentName, boolean isForArrowDrawable)
	{
		int returnValue = 0;

		if (currentlyDisplayedContentName == SCALE_STR)
		{
			if (position >= 0 && position <= 3)
				returnValue = 0;
			else if (position > 3 && position <= 12)
				returnValue = 1;
			else if (position > 12 && position <= 21)
				returnValue = 2;
			else if (position > 21 && position <= 30)
				returnValue = 3;
			else
				returnValue = 0;
		}
		else if (currentlyDisplayedContentName == BLOODPRESSURE_STR)
		{
			// Blood pressure slots 0-11 use index 1, 12-14 index 4, 15-18 index 5 and 19-22 index
			// 3.
			if (position >= 0 && position <= 11)
				returnValue = 1;
			else if (position > 11 && position <= 14)
				returnValue = 4;
			else if (position > 14 && position <= 18)
				returnValue = 5;
			else
				returnValue = 3;
		}

		if (isGettingLiveWeight)
			return R.drawable.liveweight_indicator;
		else
			return indicatorImages[returnValue];
	}

	/**
	 * Clears markers unless a live session is past its first message; clearIndicatorImages, unlike
	 * this, also removes the arrow and arcs.
	 */
	private void removeOldIndicators(RelativeLayout overviewIndicatorLayout) 
	{
		if(isGettingLiveWeight && !isFirstTimeLiveWeight)
			return;

		for (int i = 0; i < imageViewArray.size(); i++)
		{
			ImageView imageView = imageViewArray.get(i);
			imageView.clearAnimation();
			overviewIndicatorLayout.removeView(imageView);
		}
		imageViewArray.clear();
	}

	private void initializeIndicatorImages()
	{
		indicatorImages[0] = R.drawable.lowvalueindicator;
		indicatorImages[1] = R.drawable.normalvalueindicator;
		indicatorImages[2] = R.drawable.highvalueindicator;
		indicatorImages[3] = R.drawable.veryhighvalueindicator;
		indicatorImages[4] = R.drawable.bp_normalvalueindicator;
		indicatorImages[5] = R.drawable.bp_highvalueindicator;
	}

	/**
	 * Loads the class list; numberOfDeviceClass stays at its previous value when the list is null
	 * or empty.
	 */
	private void initializeDeviceListAndViewMap()
	{
		if (commonDataHelper != null)
			allDevicesList = commonDataHelper.getDeviceClasses();
		
		if (allDevicesList != null && allDevicesList.size() > 0)
			numberOfDeviceClass = allDevicesList.size();
	}

	/**
	 * Replaces the overview fragment with the one for the class at index currentCheckPoint in
	 * allDevicesList and draws its ring or arc.
	 */
	private void displaySelectedScreen(){	        

		for (int i = 0; i < allDevicesList.size(); i++)
		{
			if (i == currentCheckPoint)
			{
				if (allDevicesList.get(i).equalsIgnoreCase(SCALE_STR))
				{
					// Both branches create a new WeightFragment before the replace.
					if (mWeightFragment == null || !mWeightFragment.isAdded())
						mWeightFragment = new WeightFragment();
					else
					{
						if(mWeightFragment == null || mWeightFragment.isAdded())
						{
							mWeightFragment = new WeightFragment();
						}
					}
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.overviewContainer, mWeightFragment).commit();

					addImageViewsOfWeight(overviewIndicatorLayout, SCALE_STR);
				}
				else if (allDevicesList.get(i).equalsIgnoreCase(BLOODPRESSURE_STR))
				{
					if (mBloodPressureFragment == null || !mBloodPressureFragment.isAdded())
						mBloodPressureFragment = new BloodPressureFragment();

					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.overviewContainer, mBloodPressureFragment).commit();

					addImageViewsOfBP(overviewIndicatorLayout, BLOODPRESSURE_STR);
				}
				else if (allDevicesList.get(i).equalsIgnoreCase(ACTIVITY_STR))
				{
					// In both paths that can run, an arc is added and configured before the
					// fragment is replaced.
					if (mActivityFragment != null && !mActivityFragment.isAdded())
					{
						if(mActivityFragment != null && !mActivityFragment.isAdded())
						{
							addArcActivity(overviewIndicatorLayout);
							setArcActivityAttributes();
						}
						else
						{
							clearIndicatorImages();
						}
					}
					else
					{
						mActivityFragment = new ActivityFragment();
						addArcActivity(overviewIndicatorLayout);
						setArcActivityAttributes();
					}

					// Made visible after the replace in every case, since clearIndicatorImages
					// hides it.
					arcViewActivity.setVisibility(View.VISIBLE);
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.overviewContainer, mActivityFragment).commit();
				}
				else if (allDevicesList.get(i).equalsIgnoreCase(SLEEP_STR))
				{
					if (mSleepFragment == null || !mSleepFragment.isAdded())
					{
						mSleepFragment = new SleepFragment();
						addArcSleep(overviewIndicatorLayout);
						setArcSleepAttributes();
					}
					else
					{
						if(mSleepFragment != null && !mSleepFragment.isAdded())
						{
							addArcSleep(overviewIndicatorLayout);
							setArcSleepAttributes();
						}
						else
						{
							clearIndicatorImages();
						}
					}

					arcViewSleep.setVisibility(View.VISIBLE);
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.overviewContainer, mSleepFragment).commit();
				}
			}
		}
	}

	/**
	 * Applies style and size to the activity arc, creating it if null; the radius comes from the
	 * indicator factor, for example 97 * 2 = 194 at factor 2.
	 */
	private void setArcActivityAttributes()
	{
		if (arcViewActivity == null){
			arcViewActivity = new ArcView(getActivity());
		}
		arcViewActivity.setDirection(ArcView.Direction.CLOCKWISE);
		arcViewActivity.setmStartAngle(mStartEngle);
		arcViewActivity.setmPrimaryColor(getResources().getColor(R.color.arc_color));

		if (Constants.multiplicationFactor == 1.5){
			arcViewActivity.setmStrokeWidth(9 * Constants.multiplicationFactor);
		}else{
			arcViewActivity.setmStrokeWidth(10 * Constants.multiplicationFactor);
		}

		if (Constants.multiplicationFactor == 1){
			arcViewActivity.setmDefaultCircleRadius(95 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 1.5){
			arcViewActivity.setmDefaultCircleRadius((float) (89.5 * Constants.multiplicationFactor));
		}else if (Constants.multiplicationFactor == 2){
			arcViewActivity.setmDefaultCircleRadius(97 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 3){
			arcViewActivity.setmDefaultCircleRadius(95 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 3.5){
			arcViewActivity.setmDefaultCircleRadius(90 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 4.5){
			arcViewActivity.setmDefaultCircleRadius(93 * Constants.multiplicationFactor);
		}else {
			arcViewActivity.setmDefaultCircleRadius(92 * Constants.multiplicationFactor);
		}
	}

	/**
	 * Clears the layout first, which also detaches this arc, then adds it in a 300 by 150
	 * scaled-unit box, for example 600 by 300 pixels at factor 2.
	 */
	private void addArcActivity(RelativeLayout layout){
		clearIndicatorImages();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (300 * Constants.multiplicationFactor), (int) (150 * Constants.multiplicationFactor));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		if (Constants.multiplicationFactor == 1){
			params.leftMargin = (int) (50.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (9.5 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 1.5){
			params.leftMargin = (int) (61 * Constants.multiplicationFactor);
			params.topMargin = (int) (19.5 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 2){
			params.leftMargin = (int) (75.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (28.5 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 3){
			params.leftMargin = (int) (80.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (33.9 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 3.5){
			params.leftMargin = (int) (77.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (32.9 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 4.5){
			params.leftMargin = (int) (81.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (35.9 * Constants.multiplicationFactor);
		}else {
			params.leftMargin = (int) (73.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (29.9 * Constants.multiplicationFactor);
		}
		layout.addView(arcViewActivity, params);
		layout.requestLayout();
	}

	/**
	 * Same sizing as the activity arc, applied to the sleep arc.
	 */
	private void setArcSleepAttributes()
	{
		if (arcViewSleep == null){
			arcViewSleep = new ArcView(getActivity());
		}
		arcViewSleep.setDirection(ArcView.Direction.CLOCKWISE);
		arcViewSleep.setmStartAngle(mStartEngle);
		arcViewSleep.setmPrimaryColor(getResources().getColor(R.color.arc_color));

		if (Constants.multiplicationFactor == 1.5){
			arcViewSleep.setmStrokeWidth(9 * Constants.multiplicationFactor);
		}else{
			arcViewSleep.setmStrokeWidth(10 * Constants.multiplicationFactor);
		}

		if (Constants.multiplicationFactor == 1){
			arcViewSleep.setmDefaultCircleRadius(95 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 1.5){
			arcViewSleep.setmDefaultCircleRadius((float) (89.5 * Constants.multiplicationFactor));
		}else if (Constants.multiplicationFactor == 2){
			arcViewSleep.setmDefaultCircleRadius(97 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 3){
			arcViewSleep.setmDefaultCircleRadius(95 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 3.5){
			arcViewSleep.setmDefaultCircleRadius(90 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 4.5){
			arcViewSleep.setmDefaultCircleRadius(93 * Constants.multiplicationFactor);
		}else {
			arcViewSleep.setmDefaultCircleRadius(92 * Constants.multiplicationFactor);
		}
	}

	private void addArcSleep(RelativeLayout layout){
		clearIndicatorImages();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (300 * Constants.multiplicationFactor), (int) (150 * Constants.multiplicationFactor));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		if (Constants.multiplicationFactor == 1){
			params.leftMargin = (int) (50.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (9.5 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 1.5){
			params.leftMargin = (int) (61 * Constants.multiplicationFactor);
			params.topMargin = (int) (19.5 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 2){
			params.leftMargin = (int) (75.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (28.5 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 3){
			params.leftMargin = (int) (80.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (33.9 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 3.5){
			params.leftMargin = (int) (77.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (32.9 * Constants.multiplicationFactor);
		}else if (Constants.multiplicationFactor == 4.5){
			params.leftMargin = (int) (81.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (35.9 * Constants.multiplicationFactor);
		}else {
			params.leftMargin = (int) (73.5 * Constants.multiplicationFactor);
			params.topMargin = (int) (29.9 * Constants.multiplicationFactor);
		}
		if(arcViewSleep.getParent() == null){
			layout.removeView(arcViewSleep);
		}
		layout.addView(arcViewSleep, params);
		layout.requestLayout();
	}

	/**
	 * Fills the activity arc: values above 100 count as 100 and zero or less empties it; for
	 * example, 50 gives 232 / 2 = 116.
	 */
	public static void fillArcActivity(int value){
		if (value > 0){
			if (value > 100)
				value = 100;
			arcViewActivity.setmEndAngle(mEndAngle / (100f / value));
		}else{
			arcViewActivity.setmEndAngle(0f);
		}
		arcViewActivity.refreshView();
	}

	/**
	 * Same mapping for the sleep arc; for example, 25 gives 232 / 4 = 58.
	 */
	public static void fillArcSleep(int value){
		if (value > 0){
			if (value > 100)
				value = 100;
			arcViewSleep.setmEndAngle(mEndAngle / (100f / value));
		}else{
			arcViewSleep.setmEndAngle(0f);
		}
		arcViewSleep.refreshView();
	}

	/**
	 * Stops bus delivery to this fragment and detaches both arcs and the arrow; onResume registers
	 * again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause : currentPage : " + currentPage + "  :: currentCheckPoint : " + currentCheckPoint + " : currentScreen : " + currentScreen);
		BleApi.getNotificationInstance().unregister(this);
		overviewIndicatorLayout.removeView(arcViewActivity);
		overviewIndicatorLayout.removeView(arcViewSleep);
		indicatorImgView.clearAnimation();
		overviewIndicatorLayout.removeView(indicatorImgView);
	}

	/**
	 * True only when both a last activity sensor name and address are stored; any exception while
	 * reading is logged and gives false.
	 */
	private boolean showSelectedASDevices()
	{
		boolean isShow = false;
		try 
		{
			if (sharedPreferences != null)
			{					
				isShow = (sharedPreferences.getString("LastConnectedDeviceNameActivitySensor", null) != null && sharedPreferences.getString("LastConnectedDeviceMacActivitySensor", null) != null ? true : false);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "showSelectedDevices : " + e);
		}

		return isShow;
	}
	
	/**
	 * Same check with the scale's name and address keys.
	 */
	private boolean showSelectedScaleDevices()
	{
		boolean isShow = false;
		try
		{
			if (sharedPreferences != null)
			{
				isShow = (sharedPreferences.getString("LastConnectedScaleName", null) != null && sharedPreferences.getString("LastConnectedScaleMac", null) != null ? true : false);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "showSelectedDevices : " + e);
		}

		return isShow;
	}
	
	/**
	 * Sizes the label to its text, capped at 190 or 225 scaled units; for example, factor 1.5 with
	 * text width 180 gives 270 pixels.
	 */
	private void setLastConnectedDeviceTextViewWidth(){
		int width = (Constants.multiplicationFactor == 1) ? 190 : 225;
		double textWidth = Utilities.getStringWidth(tvLastConnectedActivitySensor.getText().toString());
		if (textWidth * Constants.multiplicationFactor > width * Constants.multiplicationFactor){
			tvLastConnectedActivitySensor.setWidth((int)(width * Constants.multiplicationFactor));
		}else{
			tvLastConnectedActivitySensor.setWidth((int)(textWidth * Constants.multiplicationFactor));
		}
	}

	/**
	 * Resets live state, applies any one-shot navigation flag, redraws, retries BLE setup if
	 * needed and registers with the bus last.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume : currentPage : " + currentPage + "  :: currentCheckPoint : " + currentCheckPoint + " : currentScreen : " + currentScreen);
		if(getActivity() != null){
			isGettingLiveWeight = false;
			isFirstTimeLiveWeight = true;
			if(currentCheckPoint == 0 && currentScreen == OverviewScreen.OVERVIEW_SCREEN)
				hideShowFieldsForLiveWeight(true);

			openSelectedScreen();
			displayLastMeasurement(true);

			if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			{
				try{
					if (mBleApi == null) {
						mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
						mBleApi.updateTrustedList();
					}

					// Mode 2 is requested only on the scale's first page.
					if(currentCheckPoint == 0){
						if(currentPage == 0){
							if(currentPage == 0){
								if(mBleApi != null)
									mBleApi.setScaleDataTransferMode(2);
							}
						}
					}

				}catch (BleNotEnableException e){
					log.error("Ble feature is not enabled."+e.getMessage());
					e.printStackTrace();
				} catch (BleNotSupportedException e){
					log.error("Ble feature is not supported."+e.getMessage());
					e.printStackTrace();
				}
			}
		}
		setConnectionStatus();
		setLastConnectedDeviceTextViewWidth();
		BleApi.getNotificationInstance().register(this);
	}

	/**
	 * Rotation to landscape on a pager page opens a matching landscape activity. The chart
	 * activities for scale and activity are started for a result, so the selected
	 * graph comes back in onActivityResult. Sleep page 0 (timeline) has no landscape screen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged : currentPage : " + currentPage + "  :: currentCheckPoint : " + currentCheckPoint + " : currentScreen : " + currentScreen);
		 if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			 Intent intent = null;
			 
			 // Only pager positions 0 to 2 can open a landscape screen; the class is looked up by
			 // index in allDevicesList.
			 if(currentPage == 0 || currentPage == 1 || currentPage == 2){
				 
				if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(SCALE_STR))
				{
					if(currentPage == 0)
					{
						intent = new Intent(getActivity(), WeightChartLandscape.class);
						intent.putExtra("currentGraph", ((WeightChartFragment)adapter_gewicht.getItem(0)).currentGrapLandScape);
					}
					else
						intent = new Intent(getActivity(), WeightDataListLandscape.class);
				}
				else if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(BLOODPRESSURE_STR))
				{
					if(currentPage == 0)
					{
						intent = new Intent(getActivity(), BloodPressureChartLandscape.class);
						intent.putExtra("isPulseEnabled", ((BloodpressureChartFragment)adapter_bloodpressure.getItem(0)).isPulseEnabled);
					}
					else
						intent = new Intent(getActivity(), BloodPressureDataLandscape.class);
				}
				else if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(ACTIVITY_STR))
				{
					if(currentPage == 0)
					{
						intent = new Intent(getActivity(), ActivitySensorChartLandscape.class);
						intent.putExtra("currentGraph", ((ActivitySensorChartFragment)adapter_activity.getItem(0)).currentGrapLandScape);
					}
					else
					{
						intent = new Intent(getActivity(), ActivitySensorDataLandscape.class);
					}
				}
				else if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(SLEEP_STR))
				{
					// Sleep page 0 leaves intent null, so nothing is started.
					if(currentPage == 1)
					{
						intent = new Intent(getActivity(), SleepChartLandscape.class);
					}
					else if(currentPage == 2)
					{
						intent = new Intent(getActivity(), SleepDataListLandscape.class);
					}
				}
				
				// Scale and activity charts are started for a result through the activity with
				// their graph request codes; the rest start without a result.
				if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(SCALE_STR) && currentPage == 0)
				{
					if (intent != null){
						Constants.IS_NEW_TASK = true;
						getActivity().startActivityForResult(intent, RequestIdentifier.SCALE_CURRENT_GRAPH);
					}
				}
				else if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(ACTIVITY_STR) && currentPage == 0)
				{
					if (intent != null){
						Constants.IS_NEW_TASK = true;
						getActivity().startActivityForResult(intent, RequestIdentifier.ACTIVITY_SENSOR_CURRENT_GRAPH);
					}
				}
				else
				{
					if (intent != null){
						Constants.IS_NEW_TASK = true;
						startActivity(intent);
					}
				}
			}
		 }
	}
	
	/**
	 * Opens the add record screen for the current class with that class's add record request code.
	 */
	private void openDataEditScreen()
	{
		// The add screen starts with isUpdatedRecord false and orientation 0; its result comes
		// back through onActivityResult below.
		Constants.IS_NEW_TASK = true;
		Constants.activityContext = getActivity();

		Intent intent = null;
		int requestCode = RequestIdentifier.SCALE_ADD_RECORD;

		if (currentCheckPoint == 0)
		{
			intent = new Intent(getActivity(), WeightUpdateData.class);
			requestCode = RequestIdentifier.SCALE_ADD_RECORD;
		}
		else if (currentCheckPoint == 1)
		{
			intent = new Intent(getActivity(), BloodPressureAddUpdateDataActivity.class);
			requestCode = RequestIdentifier.BLOOD_PRESSURE_ADD_RECORD;
		}
		else if (currentCheckPoint == 2)
		{
			intent = new Intent(getActivity(), ActivityUpdateData.class);
			requestCode = RequestIdentifier.ACTIVITY_SENSOR_ADD_RECORD;
		}
		else if (currentCheckPoint == 3)
		{
			intent = new Intent(getActivity(), SleepUpdateData.class);
			requestCode = RequestIdentifier.SLEEP_ADD_RECORD;
		}

		if (intent != null)
		{
			intent.putExtra("isUpdatedRecord", false);
			intent.putExtra("orientation", 0);
			startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Reads the last weight record's date and time off the UI thread, reformats them to the user's
	 * formats, and shows them on the UI thread afterwards.
	 */
	private void setWeightMeasurementDateTime()
	{
		AsyncTask<Void, Void, Void> mAsyncTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{	
				String[] dateTime = gewichtDataHelper.getUserDateTime();

				// recordDate and recordTime are fields shared with the blood pressure task, so the
				// last task to finish sets the text.
				recordDate = dateTime[0];
				recordTime = dateTime[1];

				// If both strings are empty, the empty strings are shown as they are.
				if (!recordDate.equals("") || !recordTime.equals(""))
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

					try 
					{
						Date dbdate = dateFormat.parse(recordDate);
						dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
						recordDate = dateFormat.format(dbdate);
						
						dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						// The time string is parsed as a full date-time before only its clock part
						// is formatted.
						dbdate = dateFormat.parse(recordTime);
						if(Constants.TIME_FORMAT.startsWith("24"))
						{							
							dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
						}
						else if(Constants.TIME_FORMAT.startsWith("12"))
						{
							dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
						}
						recordTime = dateFormat.format(dbdate);
					} 
					catch (ParseException e)
					{
						// On a parse error the strings keep whatever was set before the failing
						// step.
						Log.e(TAG, "setDateAndTime()", e);
					}
				}

				return null;
			}			

			@Override
			protected void onPostExecute(Void result)
			{
				tvMeasurementDateWeight.setText(recordDate);
				tvMeasurementTime.setText(recordTime);
				// Date and time are made visible only on the overview, so a task finishing after a
				// slide down does not show them over the graph.
				if(currentScreen == OverviewScreen.OVERVIEW_SCREEN){
					tvMeasurementDateWeight.setVisibility(View.VISIBLE);
					tvMeasurementTime.setVisibility(View.VISIBLE);
				}
			}
		};

		mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Same as the weight version with the blood pressure helper, except it always makes both
	 * fields visible.
	 */
	private void setBloodPressureMeasurementDateAndTime(){
		AsyncTask<Void, Void, Void> mAsyncTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{	
				String[] dateTime = blutDruckDataHelper.getUserDateTime();

				recordDate = dateTime[0];
				recordTime = dateTime[1];

				if (!recordDate.equals("") || !recordTime.equals(""))
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

					try 
					{
						Date dbdate = dateFormat.parse(recordDate);
						dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
						recordDate = dateFormat.format(dbdate);
						
						dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						dbdate = dateFormat.parse(recordTime);
						
						if(Constants.TIME_FORMAT.startsWith("24"))
						{							
							dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
						}
						else if(Constants.TIME_FORMAT.startsWith("12"))
						{
							dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
						}
						recordTime = dateFormat.format(dbdate);
					} 
					catch (ParseException e)
					{
						Log.e(TAG, "setDateAndTime()", e);
					}
				}

				return null;
			}			

			@Override
			protected void onPostExecute(Void result)
			{
				tvMeasurementDateWeight.setText(recordDate);
				tvMeasurementDateWeight.setVisibility(View.VISIBLE);
				tvMeasurementTime.setText(recordTime);
				tvMeasurementTime.setVisibility(View.VISIBLE);
			}
		};

		mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Turns one data update message into one refresh event for what is on screen: the gauge on the
	 * overview, otherwise the pager page at currentPage.
	 */
	@Subscribe
	public void onOverviewDataUpdate(OverviewDataUpdateEvent message) {
		Log.d("TTT", "Notification received");
		Log.d("TTT","Curent checkpoint -> "+String.valueOf(currentCheckPoint));
		Log.d("TTT","Curent page -> "+String.valueOf(currentPage));
		Log.d("TTT","Scale data -> "+String.valueOf(message.isScaleDataUpdated()));
		Log.d("TTT","Blood pressure data -> "+String.valueOf(message.isBloodPressureDataUpdated()));
		Log.d("TTT","Activity data -> "+String.valueOf(message.isActivityDataUpdated()));
		Log.d("TTT","Sleep data -> "+String.valueOf(message.isSleepDataUpdated()));
		Log.d("TTT","currentScreen -> "+String.valueOf(currentScreen));
		if (commonDataHelper == null){
			commonDataHelper = new CommonDataHelper(getActivity());
		}

		// Class names are matched by index currentCheckPoint in allDevicesList; when the gauge is
		// shown, no page event is posted.
		if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(SCALE_STR))
		{
			Log.d("TTT","inside scale");
			if(message.isScaleDataUpdated() && currentScreen == OverviewScreen.OVERVIEW_SCREEN){
				Log.d("TTT", "Need to update scale overview gauge");
				BleApi.getNotificationInstance().post(new UpdateScaleGuageEvent());
			}else if(message.isScaleDataUpdated() && currentPage == 0){
				Log.d("TTT", "Need to update scale portrait graph");
				BleApi.getNotificationInstance().post(new UpdateScalePortraitGraphEvent());
			}else if(message.isScaleDataUpdated() && currentPage == 1){
				Log.d("TTT", "Need to update scale data table");
				BleApi.getNotificationInstance().post(new UpdateScaleDataTableEvent());
			}
		}else if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(BLOODPRESSURE_STR))
		{
			if(message.isBloodPressureDataUpdated() && currentScreen == OverviewScreen.OVERVIEW_SCREEN){
				Log.d(TAG, "Need to update blood pressure overview gauge");
				BleApi.getNotificationInstance().post(new UpdateBloodPressureGuageEvent());
			}else if(message.isBloodPressureDataUpdated() && currentPage == 0){
				Log.d(TAG, "Need to update blood pressure portrait graph");
				BleApi.getNotificationInstance().post(new UpdateBloodPressurePortraitGraphEvent());
			}else if(message.isBloodPressureDataUpdated() && currentPage == 1){
				Log.d(TAG, "Need to update blood pressure data table");
				BleApi.getNotificationInstance().post(new UpdateBloodPressureDataTableEvent());
			}
		}else if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(ACTIVITY_STR))
		{
			if(message.isActivityDataUpdated() && currentScreen == OverviewScreen.OVERVIEW_SCREEN){
				Log.d(TAG, "Need to update Activity overview gauge");
				BleApi.getNotificationInstance().post(new UpdateActivitySensorGuageEvent());
			}else if(message.isActivityDataUpdated() && currentPage == 0){
				Log.d(TAG, "Need to update activity portrait graph");
				BleApi.getNotificationInstance().post(new UpdateActivitySensorPortraitGraphEvent());
			}else if(message.isActivityDataUpdated() && currentPage == 1){
				Log.d(TAG, "Need to update Activity data table");
				BleApi.getNotificationInstance().post(new UpdateActivityDataTableEvent());
			}
		}else if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(SLEEP_STR))
		{
			if(message.isSleepDataUpdated() && currentScreen == OverviewScreen.OVERVIEW_SCREEN){
				Log.d(TAG, "Need to update Sleep overview gauge");
				BleApi.getNotificationInstance().post(new UpdateSleepGuageEvent());
			}else if(message.isSleepDataUpdated() && currentPage == 0){
				Log.d(TAG, "Need to update Sleep timeline graph");
				BleApi.getNotificationInstance().post(new UpdateSleepTimelineGraphEvent());
			}else if(message.isSleepDataUpdated() && currentPage == 1){
				Log.d(TAG, "Need to update Sleep portrait graph");
				BleApi.getNotificationInstance().post(new UpdateSleepPortraitGraphEvent());
			}else if(message.isSleepDataUpdated() && currentPage == 2){
				Log.d(TAG, "Need to update Sleep data table");
				BleApi.getNotificationInstance().post(new UpdateSleepDataTableEvent());
			}
		}

		// A settings change refreshes all three headers whichever class is selected.
		if(message.isSettingsUpdated())
		{
			BleApi.getNotificationInstance().post(new UpdateGuageHeaderEvent());
			BleApi.getNotificationInstance().post(new UpdatePortraitGraphHeaderEvent());
			BleApi.getNotificationInstance().post(new UpdateDataTableHeaderEvent());
		}
	}

	/**
	 * Redraws the selected class: date and time only on the overview, weight or blood pressure
	 * rings once the center is known, arcs rebuilt only when isAnimation is true.
	 */
	private void displayLastMeasurement(boolean isAnimation){
		if (currentCheckPoint == 0)   
		{
			if(currentScreen == OVERVIEW_SCREEN){
				setWeightMeasurementDateTime();
			}

			getBMIFromLastMeasurement();
			// The ring needs circleX and circleY from onGlobalLayout; before that only the BMI is
			// loaded.
			if(circleX > 0 && circleY > 0)
				addImageViewsOfWeight(overviewIndicatorLayout, SCALE_STR);
		}
		else if (currentCheckPoint == 1)
		{	
			if(currentScreen == OVERVIEW_SCREEN){
				setBloodPressureMeasurementDateAndTime();
			}

			getBPMeasurementDetails();
			if(circleX > 0 && circleY > 0)
				addImageViewsOfBP(overviewIndicatorLayout, BLOODPRESSURE_STR);
		}
		else if (currentCheckPoint == 2)
		{	
			// Rebuilding the arc also asks the activity fragment to reload its initial data.
			if(isAnimation){
				if (mActivityFragment != null)
					mActivityFragment.setInitialData();
				addArcActivity(overviewIndicatorLayout);
				setArcActivityAttributes();
			}
			arcViewActivity.setVisibility(View.VISIBLE);
		}	
		else if (currentCheckPoint == 3)
		{	
			if(isAnimation){
				if (mSleepFragment != null)
					mSleepFragment.setInitialData();
				addArcSleep(overviewIndicatorLayout);
				setArcSleepAttributes();
			}
			arcViewSleep.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exceptions are only printed, so userBmi keeps its previous value on failure.
	 */
	private void getBMIFromLastMeasurement()
	{	    	
		try
		{
			if(gewichtDataHelper != null)
			{
				userBmi = gewichtDataHelper.getUserData(BMI);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * On failure sys, dia and grade keep their previous values.
	 */
	private void getBPMeasurementDetails()
	{	    	
		try
		{
			if(blutDruckDataHelper != null)
			{
				sys = blutDruckDataHelper.getUserData("sys");
				dia = blutDruckDataHelper.getUserData("dia");

				grade = getBloodPressureWhoGrade(sys, dia);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getCurrentCheckPoint(){
		return currentCheckPoint;
	}
	
	/**
	 * Graph results from the landscape charts set the chart fragment's selected graph and mark it
	 * as coming from landscape; every other result with data goes to the current class's data
	 * list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult : currentPage : " + currentPage + "  :: currentCheckPoint : " + currentCheckPoint + " : currentScreen : " + currentScreen);
		if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.SCALE_CURRENT_GRAPH)
		{				
			if(data != null)
			{
				Log.d(TAG, "Current Landscape Graph : " + data.getIntExtra("currentGraph", 0));
				((WeightChartFragment)adapter_gewicht.getItem(0)).currentGrapLandScape = data.getIntExtra("currentGraph", 0);
				((WeightChartFragment)adapter_gewicht.getItem(0)).fromLandscape = true;
			}
		}
		else if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.ACTIVITY_SENSOR_CURRENT_GRAPH)
		{				
			if(data != null)
			{
				Log.d(TAG, "Current Landscape Graph : " + data.getIntExtra("currentGraph", 0));
				((ActivitySensorChartFragment)adapter_activity.getItem(0)).currentGrapLandScape = data.getIntExtra("currentGraph", 0);
				((ActivitySensorChartFragment)adapter_activity.getItem(0)).fromLandscape = true;
			}
		}
		else
		{
			if(data != null)
			{
				if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(SCALE_STR))
				{
					if(mWeightDataListFragment != null)
					{
						mWeightDataListFragment.onActivityResult(requestCode, resultCode, data);
					}
				}
				else if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(BLOODPRESSURE_STR))
				{
					if(mBloodPressureDataListFragment != null)
					{
						mBloodPressureDataListFragment.onActivityResult(requestCode, resultCode, data);
					}
				}
				else if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(ACTIVITY_STR))
				{
					if(mActivityDataListFragment != null)
					{
						mActivityDataListFragment.onActivityResult(requestCode, resultCode, data);
					}
				}
				else if(allDevicesList.get(currentCheckPoint).equalsIgnoreCase(SLEEP_STR))
				{
					if(mSleepDataListFragment != null)
					{
						mSleepDataListFragment.onActivityResult(requestCode, resultCode, data);
					}
				}
			}	    		
		}
	}

	/**
	 * Live weight on the scale overview: each message restarts the disconnect timer, the first
	 * only hides fields, later ones redraw the ring around the weight.
	 */
	@Subscribe
	public void onGetLiveWeight(final GetLiveWeight message){
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Ignored unless the overview of the scale is showing.
				if(currentScreen != OverviewScreen.OVERVIEW_SCREEN || currentCheckPoint != 0)
					return;

				stopTimer();
				
				// Only unsettled readings rearm the timer; a fixed reading leaves it stopped.
				if(!message.isFixed()){
					reScheduleTimer(LIVE_WEIGHT_INVALIDATE);
				}
				isGettingLiveWeight = true;
				if(isFirstTimeLiveWeight){
					hideShowFieldsForLiveWeight(false);
					isFirstTimeLiveWeight = false;
				}else{
					double weight  = message.getWeight();
					
					// Converted to pounds so the Imperial bands of
					// getDrawableResourceHighLightedForLiveWeight apply.
					if(Constants.METRIC_FORMAT.equals("Imperial"))
						weight = Utilities.convertKgToPound(weight, true);
					
					userBmi = weight;
					removeOldIndicators(overviewIndicatorLayout);

					if(circleX > 0 && circleY > 0)
						addImageViewsOfWeight(overviewIndicatorLayout, SCALE_STR);
				}
			}
		});
	}

	/**
	 * A received measurement ends live mode; the flags reset even when another class is shown,
	 * then the scale overview is redrawn from stored data.
	 */
	@Subscribe
	public void onMeasurementReceived(MeasurementReceived message){
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				isFirstTimeLiveWeight = true;
				isGettingLiveWeight = false;
				if(currentScreen != OverviewScreen.OVERVIEW_SCREEN || currentCheckPoint != 0)
					return;

				hideShowFieldsForLiveWeight(true);
				clearIndicatorImages();
				setWeightMeasurementDateTime();
				getBMIFromLastMeasurement();
				if(circleX > 0 && circleY > 0)
					addImageViewsOfWeight(overviewIndicatorLayout, SCALE_STR);
			}
		});
	}
	
	/**
	 * Same reset and redraw as a received measurement.
	 */
	@Subscribe
	public void onMeasurementFinished(MeasurementCompleted message){
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				isGettingLiveWeight = false;
				isFirstTimeLiveWeight = true;
				
				if(currentScreen != OverviewScreen.OVERVIEW_SCREEN || currentCheckPoint != 0)
					return;

				hideShowFieldsForLiveWeight(true);
				clearIndicatorImages();
				setWeightMeasurementDateTime();
				getBMIFromLastMeasurement();
				if(circleX > 0 && circleY > 0)
					addImageViewsOfWeight(overviewIndicatorLayout, SCALE_STR);
			}
		});
	}
	
	/**
	 * Same reset and redraw, triggered by a weight gauge update event.
	 */
	@Subscribe
	public void onUpdateWeightGuage(UpdateWeightGuageEvent message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isGettingLiveWeight = false;
				isFirstTimeLiveWeight = true;
				
				if(currentScreen != OverviewScreen.OVERVIEW_SCREEN || currentCheckPoint != 0)
					return;

				hideShowFieldsForLiveWeight(true);
				clearIndicatorImages();
				setWeightMeasurementDateTime();
				getBMIFromLastMeasurement();
				if(circleX > 0 && circleY > 0)
					addImageViewsOfWeight(overviewIndicatorLayout, SCALE_STR);
			}
		});
	}

	/**
	 * Another scale was found. Among trusted, in-range scales without the pairing bit, it picks
	 * one whose RSSI is higher (stronger) than that of the current candidate, then forces a reconnect to it.
	 */
	@Subscribe
	public void connectToNearestScale(final AnotherScaleFound message){
		// Called for every scale advertisement; the choice persists in scaleToConnect across
		// events.
		log.debug("connectToNearestScale-->AnotherScaleFound:: Device Name : " + message.getDevice().getName() + " : Device Address : " + message.getDevice().getAddress());
		log.debug("connectToNearestScale-->AnotherScaleFound:: BleApi.allScaleList Size : " + BleApi.allScaleList.size());
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				boolean scaleFound = false;
				// An event from a candidate scale competes by RSSI and the chosen entry keeps its own device; one
				// from a scale that is not a candidate here (an SBF72 or SBF73) hands its device to the chosen entry.
				boolean eventScaleCandidate = false;
				for (DeviceClientRelationship listed : BleApi.allScaleList)
					eventScaleCandidate |= listed != null && listed.isInRange() && listed.isTrusted() && !listed.isPairingBit()
							&& message.getDevice().getAddress().equalsIgnoreCase(listed.getUdid());
				for(DeviceClientRelationship scaleInfo : BleApi.allScaleList) {
					if (scaleInfo != null && scaleInfo.getUdid() != null){
						log.debug("connectToNearestScale-->Scanned List : isInRange->" + scaleInfo.isInRange() + " :: isTrusted : " + scaleInfo.isTrusted() + " :: isPairingBit : " + scaleInfo.isPairingBit());
						log.debug("connectToNearestScale-->Scanned List : UDID : " + scaleInfo.getUdid() + " :: RSSI : " + scaleInfo.getRssi());
						log.debug("connectToNearestScale-->scaleToConnect : UDID : " + scaleToConnect.getUdid() + " :: RSSI : " + scaleToConnect.getRssi());
						if(scaleInfo.isInRange() && scaleInfo.isTrusted() && !scaleInfo.isPairingBit()){
							Log.d(TAG, "Scanned List: UDID->"+scaleInfo.getUdid() + " == RSSI->" + scaleInfo.getRssi());
							Log.d(TAG, "UDID->"+scaleToConnect.getUdid() + " == RSSI->" + scaleToConnect.getRssi());
							// A candidate with the same UDID as the current one is skipped, so an
							// unchanged best scale does not cause a reconnect.
							if(!scaleInfo.getUdid().equals(scaleToConnect.getUdid())){
								// For example, from a candidate at -70, entries at -60 and -65 end
								// with -60 chosen, since -65 is not above -60.
								if(scaleToConnect.getUdid() == null || scaleInfo.getRssi() > scaleToConnect.getRssi()) {
									scaleToConnect = scaleInfo;
									if (!eventScaleCandidate || scaleInfo.getUdid().equalsIgnoreCase(message.getDevice().getAddress()))
										scaleToConnect.setBluetoothDevice(message.getDevice());
									scaleFound = true;
								}
							}
						}
					}
				}
				log.debug("connectToNearestScale-->scaleFound : " + scaleFound);
				// Reconnects only when this pass changed the candidate.
				if(scaleFound) {
					mBleApi.forceDisconnect();
					mBleApi.forceConnect(scaleToConnect.getBluetoothDevice());
				}
			}
		});
	}

	/**
	 * Scale connection changes update the status row only while the scale is selected; a
	 * disconnect shows the last connection time from preferences.
	 */
	@Subscribe
	public void onScaleConnectionStatus(ScaleConnectionStatus message){
		if (currentCheckPoint == 0){
			if (message.getScaleConnectionStatus()){
				Log.d(TAG, "Scale Connect");
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						tvLastConnectedActivitySensor.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
						tvConnectionStatus.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
						imgConnectionIndicator.setImageDrawable(getResources().getDrawable(R.drawable.normal_value_indicator_dot));
						setLastConnectedDeviceTextViewWidth();
					}
				});
			}else{
				Log.d(TAG, "Scale Disconnect");
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						String sConnectionStatusTime = setConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0)));
						Log.d(TAG, "Last Connected TimeStamp : " + sConnectionStatusTime);
						tvLastConnectedActivitySensor.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
						tvConnectionStatus.setText(" " + sConnectionStatusTime);
						imgConnectionIndicator.setImageDrawable(getResources().getDrawable(R.drawable.veryhigh_value_indicator_dot));
						setLastConnectedDeviceTextViewWidth();
					}
				});
			}
		}
	}
	
	/**
	 * Disconnects the scale when live weight has stopped arriving, then cancels itself, so it runs
	 * at most once per schedule.
	 */
	private class LiveWeightTimerTask extends TimerTask{
		@Override
		public void run() {
			if(mBleApi != null)
				mBleApi.forceDisconnect();
			this.cancel();
		}
	}

	/**
	 * Live weight hides the date and time and disables both arrows so the class cannot change
	 * mid-reading.
	 */
	private void hideShowFieldsForLiveWeight(boolean isShow){
		Log.d(TAG, "hideShowFieldsForLiveWeight : " + isShow);
		if(isShow){
			tvMeasurementDateWeight.setVisibility(View.VISIBLE);
			tvMeasurementTime.setVisibility(View.VISIBLE);
		}else{
			tvMeasurementDateWeight.setVisibility(View.INVISIBLE);
			tvMeasurementTime.setVisibility(View.INVISIBLE);
		}
		imgBottomButtonRight.setEnabled(isShow);
		imgBottomButtonLeft.setEnabled(isShow);
	}
	
	/**
	 * First run after 10000 ms, then every time seconds; for example, 10 gives a 10-second period,
	 * though the task cancels after its first run.
	 */
	private void reScheduleTimer(int time){
		this.mTimer = new Timer();
		this.mLiveWeightTimerTask = new LiveWeightTimerTask();
		mTimer.schedule(mLiveWeightTimerTask, 10000, time*1000L);
	}
	
	/**
	 * Cancels both timer and task and nulls them, so a later reScheduleTimer starts fresh.
	 */
	private void stopTimer(){
		if(this.mTimer != null){
			this.mTimer.purge();
			this.mTimer.cancel();
			this.mTimer = null;
		}
		if(this.mLiveWeightTimerTask != null){
			this.mLiveWeightTimerTask.cancel();
			this.mLiveWeightTimerTask = null;
		}
	}

	/**
	 * Consumes one-shot navigation flags: scale wins over activity, each resets the page and
	 * arrows and swaps the overview fragment.
	 */
	private void openSelectedScreen()
	{
		if(Constants.isGotoScale)
		{
			Constants.isGotoScale = false;
			currentCheckPoint = 0;
			currentPage = 0;
			imgBottomButtonLeft.setEnabled(false);
			imgBottomButtonLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_gray_left));
			imgBottomButtonRight.setEnabled(true);
			imgBottomButtonRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_right));
			displaySelectedScreen();
		}
		else if(Constants.isGotoActivity)
		{
			Constants.isGotoActivity = false;
			currentCheckPoint = 2;
			currentPage = 0;
			imgBottomButtonLeft.setEnabled(true);
			imgBottomButtonLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_left));
			imgBottomButtonRight.setEnabled(true);
			imgBottomButtonRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_blue_right));
			displaySelectedScreen();
		}
	}

	public static int getCurrentScreen()
	{
		return currentScreen;
	}

	/**
	 * Pager adapter over a fixed list; it returns the stored fragment instances, not new ones.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter
	{
		private List<Fragment> fragments;

		public MyPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) 
		{
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public int getCount() 
		{
			return this.fragments.size();
		}

		@Override
		public Fragment getItem(int position) 
		{
			return this.fragments.get(position);
		}
	}
	
	/**
	 * Saves the selected class when the fragment stops; commit writes synchronously.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(CURRENT_CHECKPOINT, currentCheckPoint);
			editor.commit();
		}
	}
	
	/**
	 * Refreshes the weight gauge's date, BMI and ring, only on the scale overview.
	 */
	@Subscribe
	public void onUpdateGauge(com.obbetia.connect.healthmanager.core.events.UpdateScaleGuageEvent message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(currentScreen != OverviewScreen.OVERVIEW_SCREEN || currentCheckPoint != 0)
					return;
				
				setWeightMeasurementDateTime();
				getBMIFromLastMeasurement();
				if(circleX > 0 && circleY > 0)
					addImageViewsOfWeight(overviewIndicatorLayout, SCALE_STR);
			}
		});
	}
	
	/**
	 * Refreshes the blood pressure gauge's date, values and ring, only on the blood pressure
	 * overview.
	 */
	@Subscribe
	public void onUpdateGauge(com.obbetia.connect.healthmanager.core.events.UpdateBloodPressureGuageEvent message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(currentScreen != OverviewScreen.OVERVIEW_SCREEN || currentCheckPoint != 1)
					return;
				
				setBloodPressureMeasurementDateAndTime();
				getBPMeasurementDetails();
				if(circleX > 0 && circleY > 0)
					addImageViewsOfBP(overviewIndicatorLayout, BLOODPRESSURE_STR);
			}
		});
	}
	
	/**
	 * Unknown measurements end live mode like a received measurement; it checks getActivity for
	 * null first.
	 */
	@Subscribe
	public void onUnKnownMeasurementRecordFound(UnknownMeasurementsReceived message){
		if (getActivity() != null){
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					isGettingLiveWeight = false;
					isFirstTimeLiveWeight = true;
					
					if(currentScreen != OverviewScreen.OVERVIEW_SCREEN || currentCheckPoint != 0)
						return;

					hideShowFieldsForLiveWeight(true);
					clearIndicatorImages();
					setWeightMeasurementDateTime();
					getBMIFromLastMeasurement();
					if(circleX > 0 && circleY > 0)
						addImageViewsOfWeight(overviewIndicatorLayout, SCALE_STR);
				}
			});
		}
	}
	
	/**
	 * Grades blood pressure from high to low, so the result is the highest grade either value
	 * reaches; for example, 135/82 is HighNormal and 118/92 is Grade1.
	 */
	public static String getBloodPressureWhoGrade(int systolic, int diastolic) {
		// Both values 0 means no record, giving an empty grade and no arrow.
		if (systolic == 0 && diastolic == 0)
			return "";

		if (diastolic >= 110
				|| (systolic >= 180 && diastolic < 110)) {
			return GRADE3;
		} else if (diastolic >= 100
				|| (systolic >= 160 && diastolic < 100)) {
			return GRADE2;
		} else if (diastolic >= 90
				|| (systolic >= 140 && diastolic < 90)) {
			return GRADE1;
		} else if (diastolic >= 85
				|| (systolic >= 130 && diastolic < 85)) {
			return HIGHNORMAL;
		} else if (diastolic >= 80
				|| (systolic >= 120 && diastolic < 80)) {
			return NORMAL;
		} else {
			return OPTIMUM;
		}
	}
}
