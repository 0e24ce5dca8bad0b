package com.cydezo.healthcoach.overview;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdateGuageHeaderEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleGuageEvent;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.UnknownMeasurementDeleted;
import com.dalnenor.bleapi.events.UnknownMeasurementReceived;
import com.dalnenor.bleapi.events.UnknownMeasurementsReceived;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.events.UpdateWeightGuageEvent;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragment extends Fragment {

	/**
	 * Tag to track logs.
	 */
	final private static String TAG = "WeightFragment";

	/**
	 * Logger to write in file
	 */
	private final Logger log = LoggerFactory.getLogger(WeightFragment.class);
	private final Logger log_api = LoggerFactory.getLogger("api_log");

	/**
	 * create main view for weight
	 */
	private View weightFragment = null;

	/**
	 * Module name
	 */
	private TextView tvModuleName = null;

	/**
	 * Title score value
	 */
	private TextView tvOverviewValue = null;

	/**
	 * Title score unit
	 */
	private TextView tvOverviewUnit = null;

	/**
	 * First square text
	 */
	private TextView tvFirstSquareText = null;

	/**
	 * Second square text
	 */
	private TextView tvSecondSquareText = null;

	/**
	 * Third square text
	 */
	private TextView tvThirdSquareText = null;

	/**
	 * Fourth square text
	 */
	private TextView tvFourthSquareText = null;

	/**
	 * First square value
	 */
	private TextView tvFirstSquareValue = null;

	/**
	 * Second square value
	 */
	private TextView tvSecondSquareValue = null;

	/**
	 * Third square value
	 */
	private TextView tvThirdSquareValue = null;

	/**
	 * Fourth square value
	 */
	private TextView tvFourthSquareValue = null;

	/**
	 * First square indicator image
	 */
	private ImageView imgFirstSquareIndicator = null;

	/**
	 * Second square indicator image
	 */
	private ImageView imgSecondSquareIndicator = null;

	/**
	 * Third square indicator image
	 */
	private ImageView imgThirdSquareIndicator = null;

	/**
	 * Fourth square indicator image
	 */
	private ImageView imgFourthSquareIndicator = null;

	private LinearLayout layoutSecondPart = null;
	/**
	 * Digital font type face for display values
	 */
	private Typeface mDigitalTypeFace = null;

	/**
	 * DecimalFormatSymbols instance to format decimal numbers as per local.
	 */
	private DecimalFormatSymbols newSymbols = null;

	/**
	 * old DecimalFormatSymbols instance to format decimal numbers
	 */
	private DecimalFormatSymbols oldSymbols = null;

	/**
	 * DecimalFormat instance to format decimal numbers as per local.
	 */
	private DecimalFormat newDecimalFormat = null;

	/**
	 * old DecimalFormat instance to format decimal numbers.
	 */
	private DecimalFormat oldDecimalFormat = null;

	/**
	 * Instance of API class.
	 */
	private BleApi mBleApi = null;

	/**
	 * Instance of GewichtDataHelper class.
	 */
	private GewichtDataHelper gewichtDataHelper = null;

	/**
	 * Flag to check whether waiting for live weight is true.
	 */
	private boolean isGettingLiveWeight = false;

	/**
	 * live weight invalidate.
	 */
	private static final int LIVE_WEIGHT_INVALIDATE = 10;

	/**
	 * Flag to check is this is first time for live weight.
	 */
	private boolean isFirstTimeLiveWeight = true;

	private Timer mTimer = null;

	private LiveWeightTimerTask mLiveWeightTimerTask = null;

	/**
	 * Scale relationship, reset after each received measurement.
	 */
	private DeviceClientRelationship scaleToConnect = new DeviceClientRelationship();

	/**
	 * Class to perform live weight timer task to disconnect from scale
	 * in every few second depending upon weight measurement status.
	 */
	private class LiveWeightTimerTask extends TimerTask {

		/**
		 * run method to force disconnect from scale.
		 */

		@Override
		public void run() {
			// This runs on the Timer thread, not the UI thread, so it only calls into mBleApi and
			// touches no views.
			if (mBleApi != null)
				mBleApi.forceDisconnect();
			// Cancelling here means one timer task disconnects at most once. A new live weight
			// event must schedule a new task.
			cancel();
		}
	};

	/**
	 * Receiver that resets the live weight state and reloads the gauge.
	 */
	private class ScreenOffReceiver extends BroadcastReceiver {

		/**
		 * reset live weight flags, show fields and reload gauge.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			android.util.Log.d(TAG, "event Received");
			// The same reset as after a finished measurement: the next live weight event counts as
			// the first one again.
			isFirstTimeLiveWeight = true;
			isGettingLiveWeight = false;
			hideShowFieldsForLiveWeight(true);
			reloadGuage();
		}
	}

	/**
	 * Key for body fat data
	 */
	private final String BODY_FAT = "Bodyfat";
	/**
	 * Key for bmi data
	 */
	private final String BMI = "BMI";
	/**
	 * Key for water data
	 */
	private final String WATER = "Water";
	/**
	 * Key for muscle data
	 */
	private final String MUSCLE = "Muscle";

	/**
	 * double data of UserBMIData.
	 */
	private double userBmiData = 0.0;

	/**
	 * double data of UserWaterData.
	 */
	private double userWaterData = 0.0;

	/**
	 * double data of UserMuscleData.
	 */
	private double userMuscleData = 0.0;

	/**
	 * double data of UserBodyFatData.
	 */
	private double userBodyFatData = 0.0;

	/**
	 * double data of UserWeight.
	 */
	private double userWeight = 0.0;

	/**
	 * Indicator image resources
	 */
	private int[] buttonIndicatorImages = new int[6];

	/**
	 * Flag whether the unknown measurement dialog is already shown
	 */
	private static boolean isDialogAlreadyOpen = false;
	/**
	 * variable to track live weight value
	 */
	private double liveWeight;
	private ScaleMeasurement unKnownMeasurementFromLiveWeight = null;

	private Handler mHandler = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		weightFragment = inflater.inflate(R.layout.fragment_weight, container, false);

		// The screen is locked to portrait while this fragment is created.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		initDecimalFormat(true);
		initializeIndicatorImages();

		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

			try {
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
				// Transfer mode 2 is the mode that the unknown measurement dialog checks for;
				// onPause sets it back to 0.
				mBleApi.setScaleDataTransferMode(2);
			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled." + e.getMessage());
				e.printStackTrace();
			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported. " + e.getMessage());
				e.printStackTrace();
			}
		}

		gewichtDataHelper = new GewichtDataHelper(getActivity());
		mHandler = new Handler();

		scaleToConnect.setRssi(0);

		tvModuleName = (TextView) weightFragment.findViewById(R.id.tvModuleName);
		tvOverviewValue = (TextView) weightFragment.findViewById(R.id.tvOverviewValue);
		tvOverviewUnit = (TextView) weightFragment.findViewById(R.id.tvOverviewUnit);

		tvFirstSquareText = (TextView) weightFragment.findViewById(R.id.tvFirstSquareText);
		tvSecondSquareText = (TextView) weightFragment.findViewById(R.id.tvSecondSquareText);
		tvThirdSquareText = (TextView) weightFragment.findViewById(R.id.tvThirdSquareText);
		tvFourthSquareText = (TextView) weightFragment.findViewById(R.id.tvFourthSquareText);

		tvFirstSquareValue = (TextView) weightFragment.findViewById(R.id.tvFirstSquareValue);
		tvSecondSquareValue = (TextView) weightFragment.findViewById(R.id.tvSecondSquareValue);
		tvThirdSquareValue = (TextView) weightFragment.findViewById(R.id.tvThirdSquareValue);
		tvFourthSquareValue = (TextView) weightFragment.findViewById(R.id.tvFourthSquareValue);

		imgFirstSquareIndicator = (ImageView) weightFragment.findViewById(R.id.imgFirstSquareIndicator);
		imgSecondSquareIndicator = (ImageView) weightFragment.findViewById(R.id.imgSecondSquareIndicator);
		imgThirdSquareIndicator = (ImageView) weightFragment.findViewById(R.id.imgThirdSquareIndicator);
		imgFourthSquareIndicator = (ImageView) weightFragment.findViewById(R.id.imgFourthSquareIndicator);

		layoutSecondPart = (LinearLayout) weightFragment.findViewById(R.id.layoutSecondPart);
		mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");

		tvOverviewValue.setTypeface(mDigitalTypeFace);

		// Set Digital font
		tvFirstSquareValue.setTypeface(mDigitalTypeFace);
		tvSecondSquareValue.setTypeface(mDigitalTypeFace);
		tvThirdSquareValue.setTypeface(mDigitalTypeFace);
		tvFourthSquareValue.setTypeface(mDigitalTypeFace);

		return weightFragment;

	}

	@Override
	public void onPause() {

		super.onPause();

		if (mBleApi != null)
			mBleApi.setScaleDataTransferMode(0);

		// Unregistering here stops bus events from reaching the fragment while it is paused.
		// onResume registers it again.
		BleApi.getNotificationInstance().unregister(this);

	}

	@Override
	public void onResume() {

		super.onResume();

		if (getActivity() != null) {

			initDecimalFormat(false);

			// Resuming always leaves live weight mode and shows the detail squares again before
			// refreshing.
			isGettingLiveWeight = false;
			isFirstTimeLiveWeight = true;
			hideShowFieldsForLiveWeight(true);

			updateView();

			if (gewichtDataHelper == null)
				gewichtDataHelper = new GewichtDataHelper(getActivity());

			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

				try {
					// The API is created again only when onCreateView could not get it, and mode 2
					// is set again on every resume.
					if (mBleApi == null) {
						mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
					}
					mBleApi.setScaleDataTransferMode(2);
				} catch (BleNotEnableException e) {
					log.error("Ble feature is not enabled." + e.getMessage());
					e.printStackTrace();
				} catch (BleNotSupportedException e) {
					log.error("Ble feature is not supported." + e.getMessage());
					e.printStackTrace();
				}
			}
		}

		// Registration happens last, after the views and mBleApi are set up, so events arriving
		// right away find them ready.
		BleApi.getNotificationInstance().register(this);
	}

	/**
	 * update all view
	 */
	private void updateView() {
		if (getActivity() != null) {

			if (tvModuleName != null)
				tvModuleName.setText(R.string.DeviceSelection_Lbl_scale);

			if (tvFirstSquareText != null)
				tvFirstSquareText.setText(R.string.lbl_BMI);

			if (tvSecondSquareText != null)
				tvSecondSquareText.setText(R.string.ScaleGraph_Type_Water);

			if (tvThirdSquareText != null)
				tvThirdSquareText.setText(R.string.ScaleGraph_Type_Bodyfat);

			if (tvFourthSquareText != null)
				tvFourthSquareText.setText(R.string.ScaleGraph_Type_Muscle);

			// UPDATE_GEWICHT_GUAGE is a one-shot request: it is cleared right after the reload it
			// triggers.
			if (Constants.UPDATE_GEWICHT_GUAGE) {
				reloadGuage();
				Constants.UPDATE_GEWICHT_GUAGE = false;
			} else {
				setInitialData();
				setWeight();
			}

		}
	}

	/**
	 * reload gauge header, that includes values and images
	 */
	private void reloadGuage() {

		// Clearing the flag here means the next updateView reloads through setInitialData and
		// setWeight, not through this path again.
		Constants.UPDATE_GEWICHT_GUAGE = false;
		setInitialData();

	}

	/**
	 * UI update on main thread when details are received from database
	 */
	public void setInitialData() {

		// All four values are read from the database on the calling thread. A value of 0 or less
		// is shown as "-" with the no value dot.
		userBmiData = gewichtDataHelper.getUserData(BMI);
		userBodyFatData = gewichtDataHelper.getUserData(BODY_FAT);
		userMuscleData = gewichtDataHelper.getUserData(MUSCLE);
		userWaterData = gewichtDataHelper.getUserData(WATER);

		setWeight();

		String bmiData = "-";
		if (userBmiData > 0)
			bmiData = newDecimalFormat.format(userBmiData);

		if (tvFirstSquareValue != null)
			tvFirstSquareValue.setText(bmiData);

		if (imgFirstSquareIndicator != null)
			imgFirstSquareIndicator.setImageResource(getDrawableResourseForButton(userBmiData, BMI));

		String water = "-";
		if (userWaterData > 0)
			water = newDecimalFormat.format(userWaterData);

		if (tvSecondSquareValue != null)
			tvSecondSquareValue.setText(water);

		if (imgSecondSquareIndicator != null)
			imgSecondSquareIndicator.setImageResource(getDrawableResourseForButton(userWaterData, WATER));

		String bodyfat = "-";
		if (userBodyFatData > 0)
			bodyfat = newDecimalFormat.format(userBodyFatData);

		if (tvThirdSquareValue != null)
			tvThirdSquareValue.setText(bodyfat);

		if (imgThirdSquareIndicator != null)
			imgThirdSquareIndicator.setImageResource(getDrawableResourseForButton(userBodyFatData, BODY_FAT));

		String muscle = "-";
		if (userMuscleData > 0)
			muscle = newDecimalFormat.format(userMuscleData);

		if (tvFourthSquareValue != null)
			tvFourthSquareValue.setText(muscle);

		if (imgFourthSquareIndicator != null)
			imgFourthSquareIndicator.setImageResource(getDrawableResourseForButton(userMuscleData, MUSCLE));
	}

	/**
	 * Load user weight from database and show it on the main thread
	 */
	private void setWeight() {
		@SuppressWarnings({ "rawtypes", "unchecked" })
		AsyncTask weightUpdateTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// This runs off the UI thread; the value is only put on screen in onPostExecute.
				userWeight = gewichtDataHelper.getUserWeight();
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {

				// While a live weight is in progress, the header shows 0.0 instead of the stored
				// weight, so the live value is not replaced by an older database value.
				if (isGettingLiveWeight) {

					if (getActivity() != null)
						tvOverviewValue.setText(GewichtCalculations.getCulturedNo(getActivity(), 0.0));
				} else {

					if (getActivity() != null)
						tvOverviewValue.setText(GewichtCalculations.getCulturedNo(getActivity(), userWeight));

				}

				// If METRIC_FORMAT is neither "Metric" nor "Imperial", the unit text is left as it
				// is.
				if (Constants.METRIC_FORMAT.equals("Metric"))
					tvOverviewUnit.setText(R.string.Unit_Kg);
				else if (Constants.METRIC_FORMAT.equals("Imperial"))
					tvOverviewUnit.setText(R.string.Unit_lb);

			}
		};

		weightUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void initDecimalFormat(boolean isFirstTimeCreate) {

		if (isFirstTimeCreate) {

			newSymbols = new DecimalFormatSymbols(Locale.getDefault());

			// Always one fraction digit, rounded half up. For example, 24.25 becomes "24.3" in an
			// English locale.
			newDecimalFormat = new DecimalFormat("#,##0.0");
			newDecimalFormat.setDecimalFormatSymbols(newSymbols);
			newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);

			oldSymbols = new DecimalFormatSymbols(Locale.getDefault());

			oldDecimalFormat = new DecimalFormat("#,##0.0");
			oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);
			oldDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);

		} else {

			// On resume, the previous "new" format becomes the "old" one and a fresh one is built
			// from the current default locale. On first create, both are built from the same
			// locale.
			oldSymbols = newSymbols;
			oldDecimalFormat = newDecimalFormat;

			newSymbols = new DecimalFormatSymbols(Locale.getDefault());
			newDecimalFormat = new DecimalFormat("#,##0.0");
			newDecimalFormat.setDecimalFormatSymbols(newSymbols);
			newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		}

	}

	/**
	 * Method to initialize Indicator images.
	 */
	private void initializeIndicatorImages() {

		// The array index order matters: getDrawableResourseForButton picks dots by these
		// positions, with 4 for no value and 5 for the water and muscle high band.
		buttonIndicatorImages[0] = R.drawable.low_value_indicator_dot;
		buttonIndicatorImages[1] = R.drawable.normal_value_indicator_dot;
		buttonIndicatorImages[2] = R.drawable.high_value_indicator_dot;
		buttonIndicatorImages[3] = R.drawable.veryhigh_value_indicator_dot;
		buttonIndicatorImages[4] = R.drawable.no_value_indicator_dot;
		buttonIndicatorImages[5] = R.drawable.water_high_value_indicator_dot;

	}

	/**
	 * @param value
	 * @param typeText
	 * @return resourse
	 */
	@SuppressWarnings("unused")
	public int getDrawableResourseForButton(double value, String typeText) {
		int imgResource = 0;

		GewichtCalculations instance = GewichtCalculations.getInstance();

		// A value of exactly 0 means no data and gets the no value dot. A negative value passes
		// none of the range checks below, so the method returns 0 instead of a drawable id.
		if (value != 0) {
			double[][] valuesArr = null;
			if (BODY_FAT.equals(typeText)) {
				valuesArr = instance.getBodyfatRange();

				// Each threshold check reads fixed columns of row 0 of the range table from
				// GewichtCalculations: columns 3, 12 and 21 for body fat. A value at or below a
				// column's limit gets that column's dot, and anything above column 21 gets the
				// very high dot.
				imgResource = (value >= 0.0 && value <= valuesArr[0][3]) ? buttonIndicatorImages[0]
						: (value > valuesArr[0][3] && value <= valuesArr[0][12]) ? buttonIndicatorImages[1]
								: (value > valuesArr[0][12] && value <= valuesArr[0][21]) ? buttonIndicatorImages[2]
										: (value > valuesArr[0][21]) ? buttonIndicatorImages[3] : imgResource;

			} else if (BMI.equals(typeText)) {
				valuesArr = instance.getBmiRange();

				// BMI uses the same columns as body fat (3, 12, 21), but reads them from the BMI
				// range table.
				imgResource = (value >= 0.0 && value <= valuesArr[0][3]) ? buttonIndicatorImages[0]
						: (value > valuesArr[0][3] && value <= valuesArr[0][12]) ? buttonIndicatorImages[1]
								: (value > valuesArr[0][12] && value <= valuesArr[0][21]) ? buttonIndicatorImages[2]
										: (value > valuesArr[0][21]) ? buttonIndicatorImages[3] : imgResource;

			} else if (WATER.equals(typeText)) {
				valuesArr = instance.getWaterRange();

				// Water has only three bands, split at columns 9 and 23, and its top band uses the
				// separate water high dot at index 5 instead of very high.
				imgResource = (value >= 0.0 && value <= valuesArr[0][9]) ? buttonIndicatorImages[0]
						: (value > valuesArr[0][9] && value <= valuesArr[0][23]) ? buttonIndicatorImages[1]
								: (value > valuesArr[0][23]) ? buttonIndicatorImages[5] : imgResource;

			} else if (MUSCLE.equals(typeText)) {
				valuesArr = instance.getMuscleRange();

				// Muscle works like water, with limits at columns 6 and 20, and its top band also
				// uses the index 5 dot.
				imgResource = (value >= 0.0 && value <= valuesArr[0][6]) ? buttonIndicatorImages[0]
						: (value > valuesArr[0][6] && value <= valuesArr[0][20]) ? buttonIndicatorImages[1]
								: (value > valuesArr[0][20]) ? buttonIndicatorImages[5] : imgResource;

			}
		} else {
			imgResource = buttonIndicatorImages[4];
		}

		return imgResource;
	}

	/**
	 * event subscriber, resieve when live weight / device start messuring
	 * value.
	 * 
	 * @param GetLiveWeight.
	 */
	@Subscribe
	public void onGetLiveWeight(GetLiveWeight liveWeight) {
		final GetLiveWeight event = liveWeight;
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Every live weight event cancels the pending disconnect first. As long as
					// non-fixed weights keep arriving, the forced disconnect keeps moving later. A
					// fixed weight leaves no timer running.
					stopTimer();

					if (!event.isFixed())
						reScheduleTimer(LIVE_WEIGHT_INVALIDATE);

					isGettingLiveWeight = true;

					// The first live event only hides the detail squares and reloads the gauge.
					// The weight value from that event is not shown; later events show the weight.
					if (isFirstTimeLiveWeight) {
						hideShowFieldsForLiveWeight(false);
						reloadGuage();
						isFirstTimeLiveWeight = false;
						if (Constants.METRIC_FORMAT.equals("Imperial"))
							tvOverviewUnit.setText(R.string.Unit_lb);
						else
							tvOverviewUnit.setText(R.string.Unit_Kg);
					} else {
						double weight = event.getWeight();
						if (Constants.METRIC_FORMAT.equals("Imperial")) {
							tvOverviewUnit.setText(R.string.Unit_lb);
							// Live weights arrive in kg and are converted only for display when
							// the format is Imperial.
							weight = Utilities.convertKgToPound(weight, true);
						} else
							tvOverviewUnit.setText(R.string.Unit_Kg);

						tvOverviewValue.setText(getCulturedNo(weight));
					}
				}
			});

	}

	/**
	 * event subscriber, resieve when we receive weight value in Kg.
	 * 
	 * @param MeasurementReceived.
	 */
	@Subscribe
	public void onMeasurementReceived(MeasurementReceived measurement) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isFirstTimeLiveWeight = true;
				isGettingLiveWeight = false;
				hideShowFieldsForLiveWeight(true);
				reloadGuage();

				// A new relationship object with RSSI 0 replaces the old one after each
				// measurement, as the field comment requires.
				scaleToConnect = new DeviceClientRelationship();
				scaleToConnect.setRssi(0);
			}
		});
	}

	/**
	 * event subscriber, resieve when the measurement is completed.
	 * 
	 * @param MeasurementCompleted.
	 */
	@Subscribe
	public void onMeasurementFinished(MeasurementCompleted finished) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isGettingLiveWeight = false;
				isFirstTimeLiveWeight = true;
				hideShowFieldsForLiveWeight(true);
				reloadGuage();

			}
		});
	}


	/**
	 * Method to create and schedule timer for weight for every few second.
	 * 
	 * @param Timer
	 *            delay in secound.
	 */
	private void reScheduleTimer(int delay) {

		mTimer = new Timer();
		// this class extends from TimerTask
		mLiveWeightTimerTask = new LiveWeightTimerTask();

		// perform follow task , after specific time period regular intervals
		mTimer.schedule(mLiveWeightTimerTask, 10000L, delay * 1000L);
	}

	/**
	 * Method to stop timer.
	 */
	private void stopTimer() {

		if (mTimer != null) {
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}

		if (mLiveWeightTimerTask != null) {
			mLiveWeightTimerTask.cancel();
			mLiveWeightTimerTask = null;
		}
	}

	/**
	 * Hide/show UI as per necessery for live weight measurement.
	 * 
	 * @param isShowUI
	 *            true for showing UI & false for hiding UI.
	 * 
	 */
	private void hideShowFieldsForLiveWeight(boolean isShowUI) {

		if (isShowUI) {// it means we have to show ui.
			// The squares are hidden while live weight is shown and visible at all other times.
			layoutSecondPart.setVisibility(View.VISIBLE);
		} else
			layoutSecondPart.setVisibility(View.GONE);

	}

	/**
	 * Format a number with one fraction digit using the localized decimal
	 * separator and keep it as live weight.
	 * 
	 * @param actualNo
	 *            number to format.
	 * @return formatted number.
	 */
	private String getCulturedNo(double actualNo) {

		DecimalFormatSymbols newSymbols = new DecimalFormatSymbols(Locale.getDefault());

		// The decimal separator comes from the R.string.separator resource instead of the locale,
		// so the shown number follows the app's own string.
		newSymbols.setDecimalSeparator(this.getResources().getString(R.string.separator).charAt(0));

		DecimalFormat newDecimalFormat = new DecimalFormat();
		newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		newDecimalFormat.setMaximumFractionDigits(1);
		newDecimalFormat.setMinimumFractionDigits(1);
		newDecimalFormat.setDecimalFormatSymbols(newSymbols);
		String culturedNo = newDecimalFormat.format(actualNo);

		// The formatted text is parsed back to keep the rounded live weight. For example, 72.46
		// formats as "72,5" with a comma separator, and after the comma becomes '.' it is stored
		// as 72.5.
		liveWeight = Double.valueOf(culturedNo.replace(',', '.'));
		return newDecimalFormat.format(actualNo);
	}


	/**
	 * Subscriber to reload the scale gauge.
	 * 
	 * @param event
	 */
	@Subscribe
	public void onUpdateGauge(UpdateScaleGuageEvent event) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reloadGuage();
				Constants.UPDATE_GEWICHT_GUAGE = false;
			}
		});
	}

  /**
   * _______________________________________
   * EVENTS FOR UNKNOWN MEASUREMENTS.
   * _______________________________________
   **/

  /**
   * Event subscriber, receive if we have unknown measurements & assign these
   * unknown measurements to user after user confirmation.
   *
   * @param event for Unknown measurements
   */
	@Subscribe
	public void onUnKnownMeasurementRecordFound(UnknownMeasurementsReceived event) {
		final UnknownMeasurementsReceived uni = event;
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					log_api.debug(
							TAG + " onUnKnownMeasurementRecordFound :: UUID : " + uni.getUuid() + " :: CurrentUserUUID : "
									+ Constants.currentBF800User.getUuid());
					isGettingLiveWeight = false;
					isFirstTimeLiveWeight = true;
					hideShowFieldsForLiveWeight(true);
					reloadGuage();

					// The dialog is offered only when the received UUID is 0, a current user with
					// a positive UUID exists, and the scale is in transfer mode 2. onPause
					// switches the scale to mode 0, so the dialog cannot appear while this
					// fragment is paused.
					if (uni.getUuid() == 0
							&& Constants.currentBF800User.getUuid() > 0
							&& null != mBleApi
							&& mBleApi.getScaleDataTransferMode() == 2) {
						log_api.debug("UnkownMeasurement Received.");
						// isDialogAlreadyOpen is static, so it stops a second dialog even when
						// another instance of this fragment receives the event.
						if (!isDialogAlreadyOpen)
							showUnkonwnMeasurementAssignmentDialog();

					}
				}
			});

	}

  /**
   * Method to show Alert Dialog if we have UnKnownMeasurement for Weight
   * measurement.
   */
	private void showUnkonwnMeasurementAssignmentDialog() {
		// Every way out of the dialog (No, Yes, cancel) clears this flag again. Otherwise the
		// dialog could never be shown again.
		isDialogAlreadyOpen = true;
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.Alert_Header);
		alertBuilder.setMessage(R.string.unkown_measurement_meassage)
				.setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isDialogAlreadyOpen = false;
						log_api.debug("Click on No");
						dialog.cancel();
					}
				});
		alertBuilder.setCancelable(false)
				.setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isDialogAlreadyOpen = false;
						dialog.cancel();
						log_api.debug("Click on Yes : isScaleConnected : " + BleConstants.mIsScaleConnected
								+ "  :: UnknownMeasurementCount : " + Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts());
						if (BleConstants.mIsScaleConnected) {
							// Unknown measurements are requested only when the stored count is
							// above 0. Otherwise nothing happens after Yes.
							if (mBleApi != null && Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts() > 0)
								mBleApi.getUnknownMeasurements();
						} else {
							showAlertDialog(getResources().getString(R.string.unkown_measurement_Scale_Disconnect));
						}

					}
				});

		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isDialogAlreadyOpen = false;
			}
		});
		AlertDialog mAlertDg = alertBuilder.create();
		mAlertDg.show();
	}

  /**
   * Method to show AlertDialog for UnKnowneasurement.
   *
   * @param msg
   */
	private void showAlertDialog(String msg) {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(getResources().getString(R.string.Alert_Header));
		alertBuilder.setMessage(msg);
		// dialog box will disapper when user click on OK button
		alertBuilder.setNeutralButton(getResources().getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Closing this message asks subscribers of UpdateWeightGuageEvent to refresh the
				// weight gauge.
				BleApi.getNotificationInstance().post(new UpdateWeightGuageEvent());

			}
		});
		AlertDialog mAlertDg = alertBuilder.create();
		mAlertDg.show();

	}

  /**
   * Subscriber to receive unknown measurement count & assign latest record to
   * user.
   *
   * @param event
   */
	@Subscribe
	public void onUnknownMeasurementReceived(UnknownMeasurementReceived event) {
		final UnknownMeasurementReceived uni = event;
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					log_api.debug("onUnknownMeasurementReceived : Count : " + uni.getCount());
					if (uni.getCount() > 0 && mBleApi != null) {

						log_api.debug("Received all unknown measurements.");
						unKnownMeasurementFromLiveWeight = null;
						// Only the first entry of the unknown measurement list is assigned to the
						// current user. It is kept in a field because the delete and set weight
						// steps later read it.
						unKnownMeasurementFromLiveWeight = Constants.BF800DeviceConfiguration.getUnknownMeasurements().get(0);

						log_api.debug("Assigning latest unknown measurement to user.");

						// The assignment is posted 100 ms later on mHandler instead of being
						// called directly. The later delete and set weight steps use the same 100
						// ms pattern.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mBleApi.assignMeasurementToUser(Constants.currentBF800User.getUuid(),
										(int) unKnownMeasurementFromLiveWeight.getMeasurementTimeStamp(),
										Float.valueOf(unKnownMeasurementFromLiveWeight.getWeightKg()),
										unKnownMeasurementFromLiveWeight.getImpedances(),
										unKnownMeasurementFromLiveWeight.getScaleMeasurementID());

							}
						}, 100);

					}
				}
			});
	}

  /**
   * Event subscriber, after assign unknown measurement to user delete it from
   * scale.
   *
   * @param MeasurementRecieved event as response when we assign this
   * measurement to user.
   */
	@Subscribe
	public void onAssignMeasurementFromTimestamp(MeasurementReceived measurement) {

		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// This also receives every MeasurementReceived, like onMeasurementReceived. It
					// only deletes something when an unknown measurement was picked beforehand.
					if (mBleApi != null && unKnownMeasurementFromLiveWeight != null) {
						log_api.debug("Latest unknown measurement assign successfully.");

						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mBleApi.deleteUnknownMeasurement(unKnownMeasurementFromLiveWeight.getScaleMeasurementID());

							}
						}, 100);

					}
				}
			});
	}

  /**
   * Event subscriber, received as soon as measurement delete into scale,
   * assign user weight & BF base on last measurement record.
   *
   * @param UnknownMeasurementDeleted event
   */
	@Subscribe
	public void onUnknownMeasurementDeleted(UnknownMeasurementDeleted event) {

		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					log_api.debug("Latest unknown measurement deleted.");

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {

							// update user weight on scale
							try {
								mBleApi.setUserWeight(Constants.currentBF800User.getUuid(),
										unKnownMeasurementFromLiveWeight.getWeightKg(), unKnownMeasurementFromLiveWeight.getBodyFatPct(),
										unKnownMeasurementFromLiveWeight.getMeasurementTimeStamp());
							} catch (Exception e) {
								e.printStackTrace();
							}
							unKnownMeasurementFromLiveWeight = null;

						}
					}, 100);

					log_api.debug("User weight & BF set base on latest measurement.");

					// The stored unknown count goes down by one for each deletion, so a later Yes
					// only fetches again while some remain.
					Constants.BF800DeviceConfiguration
							.setUnknownMeasurementCounts(Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts() - 1);

					reloadGuage();

				}
			});
	}

  /**
   * Subscriber to receive event to refresh the gauge header.
   *
   * @param UpdateGuageHeaderEvent event.
   */
	@Subscribe
	public void onUpdateGaugeHeader(UpdateGuageHeaderEvent event) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Labels and values are refreshed, and the gauge is reloaded if
				// UPDATE_GEWICHT_GUAGE is set.
				updateView();
			}
		});
	}
}
