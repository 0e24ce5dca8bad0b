package com.cydezo.deviceClass.scale;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;

import de.elmetix.healthcoach.R;
import java.util.ArrayList;
import java.util.Calendar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener
{
	private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);
	private static final String TAG;
	private TextView tvCurrentBMIValue;
	private TextView tvCurrentBodyfatValue;
	private TextView tvCurrentWaterValue;
	private TextView tvCurrentMuscleValue;
	private View vwFirstYellowBMI;
	private View vwGreenBMI;
	private View vwSecondYellowBMI;
	private View vwRedBmi;
	private View vwFirstYellowMuscle;
	private View vwGreenMuscle;
	private View vwSecondYellowMuscle;
	private View vwFirstYellowBF;
	private View vwGreenBF;
	private View vwSecondYellowBF;
	private View vwRedBF;

	private View vwFirstYellowWater;
	private View vwGreenWater;
	private View vwSecondYellowWater;
	private double userTargetWeight;
	
	private ArrayList<ScaleMeasurement> mWeightMeasurementList;
	private TextView tvCurrentWeightValue;
	private double userWeight;
	private GewichtDataHelper mGewichtDataHelper;
	private View weightFragment;
	private LinearLayout mDataGridHeader;
	private ListView mScaleList;
	int targetValue;
	private RelativeLayout connectionStatusLayoutCommon;
	private TextView tvLastConnectedDeviceText;
	private View mDatalistFooterview;
	private int goal;
	/*Percentage Imageview*/
	private ImageView ivBMIPercentage;
	private ImageView ivBodyfatPercentage;
	private ImageView ivWaterPercentage;
	private ImageView ivMusclePercentage;
	
	
	private Runnable runnable;
	private final Handler handler;
	
	

	/**
	 * Sets goal and targetValue to the rounded target weight in the active unit: kilograms for
	 * "Metric" and pounds for "Imperial". For any other format both keep their old values.
	 */
	private void setGoalUnitAndValue()
	{
		double goalvalue = 0.0;
		double calculationValue = 0.0;
		if(Constants.METRIC_FORMAT.equals("Imperial"))
		{
			// This value is only read on the "Metric" branch, so for "Imperial" it is computed and
			// never used.
			calculationValue = Constants.currentUserWeightSettings.getTargetWeightKg() / 2.2046;
			goalvalue = Constants.currentUserWeightSettings.getTargetWeightLb();
		}
		else
		{
			calculationValue = Constants.currentUserWeightSettings.getTargetWeightKg();
			goalvalue = Constants.currentUserWeightSettings.getTargetWeightLb();
		}

		if(Constants.METRIC_FORMAT.equals("Metric"))
		{
			// Rounds half up, so a target of 72.5 kg gives 73.
			this.goal = (int) Math.round(calculationValue);
			targetValue = goal;
		}
		else if(Constants.METRIC_FORMAT.equals("Imperial"))
		{
			this.goal = (int) Math.round(goalvalue);
			targetValue = goal;
		}	
	}

	/**
	 * The footer is inflated with mScaleList as parent but not attached (false), so its layout
	 * params come from the list. mScaleList and the activity must be set before this runs.
	 */
	private void initializeDataListingVariables()
	{
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		mDatalistFooterview = inflater
				.inflate(R.layout.footer_layout, mScaleList, false);
		connectionStatusLayoutCommon = (RelativeLayout) mDatalistFooterview
				.findViewById(R.id.connectionStatusLayoutCommon);		
		tvLastConnectedDeviceText = (TextView) mDatalistFooterview
				.findViewById(R.id.tvLastConnectedDeviceText);	
	}

	private void initializeConnectionStatusVariables()
	{
		// weightFragment must already be inflated, or findViewById fails with a
		// NullPointerException.
		mDataGridHeader = (LinearLayout) weightFragment
				.findViewById(R.id.dataGridHeader);				
		
		 mDataGridHeader.setVisibility(View.GONE);
		
	}


	/**
	 * Returns the day of the last scale measurement set to 23:59:59, or "" if there is no helper,
	 * no stored timestamp, or parsing fails. For example, a stored value on some day at 08:15:00
	 * comes back as the same day at 23:59:59.
	 */
	private String getLastScaleMeasurementTimestamp()
	{
		String timestamp ="";
		try
		{
			if(mGewichtDataHelper != null)
			{
			 	  String lastTimestamp =  mGewichtDataHelper.getLastScaleMeasurementTimestamp();				 
				  if(lastTimestamp != null && !lastTimestamp.equals(""))
				  {
					Calendar currentCal = Calendar.getInstance();
					// Parsing uses the dash year-month-day time format, so a stored value in
					// another format throws, and the method returns "".
					currentCal.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(lastTimestamp));
						
					currentCal.set(Calendar.HOUR_OF_DAY, 23);
					currentCal.set(Calendar.MINUTE, 59);
					currentCal.set(Calendar.SECOND, 59);
					
					timestamp = Constants.getDateFormatting(currentCal.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
				  }				 
			}
					 
		}
		catch (Exception e)
		{
			log.error("getLastScaleMeasurementTimestamp() Weight" + e.getMessage());
			// Log.d throws on a null message, and getMessage() can be null. If it does, that
			// exception escapes this catch block.
			Log.d(TAG, e.getMessage());
			log.error(TAG, e.getMessage());
		}
		return timestamp;
	}

	/**
	 * Sets the initial data.
	 *
	 * @param index
	 *            the position of the measurement in the list
	 */
	private void setInitialData(int index)
	{
		
	
		// An empty or null list, an index out of range, or a null entry all lead to the same
		// no-data view.
		if(mWeightMeasurementList != null && mWeightMeasurementList.size() > 0)
		{
			if(index >= 0 && index < mWeightMeasurementList.size())
			{
				ScaleMeasurement scaleMeasurement = mWeightMeasurementList.get(index);
				if(scaleMeasurement != null)
				{
					// Removes any pending callback for runnable before the views are filled from
					// the newly selected measurement.
					handler.removeCallbacks(runnable);
					
					double bmiValue = scaleMeasurement.getBMI();
					double bodyFatPctValue = scaleMeasurement.getBodyFatPct();
					double muscleValue = scaleMeasurement.getMusclePct();
					double waterValue = scaleMeasurement.getWaterPct();
					
					// Weight and target are taken from the unit system in use. When METRIC_FORMAT
					// is neither value, both keep their previous values.
					if(Constants.METRIC_FORMAT
							.equals("Metric"))
					{
						userWeight = scaleMeasurement.getWeightKg();
						userTargetWeight = Constants.currentUserWeightSettings
								.getTargetWeightKg();
					}
					else if(Constants.METRIC_FORMAT.equals(
							"Imperial"))
					{
						userWeight = scaleMeasurement.getWeightPound();
						userTargetWeight = Constants.currentUserWeightSettings
								.getTargetWeightLb();
					}

					if(tvCurrentWeightValue != null)
						tvCurrentWeightValue.setText(GewichtCalculations.getCulturedNo(getActivity(),userWeight));

					updateGoalStatus();
					callGetScale();
					// This one variable is reused for all four bars. Every branch assigns it
					// before setX, so no value from a previous bar carries over.
					float indicatorPosition = 0.0f;

					// A value of zero or below means the scale did not report that metric: the
					// indicator is hidden and the text shows a dash.
					if (bmiValue <= 0.0){
						ivBMIPercentage.setVisibility(View.INVISIBLE);
					}
					else
					{
						// Only row 0 of the range table is read. The columns used as segment
						// bounds here are 0, 3, 12, 21 and 29, and each segment's end column is
						// the next one's start, so the segments join with no gap.
						double[][] bmiRange = GewichtCalculations.getInstance().getBmiRange();

							// Each segment's start margin is the sum of the widths of the segments
							// before it plus one _2sdp gap after each of them. Changing the gap
							// between segments in the layout needs the same change in every margin
							// sum below.
							if(getColorForStatus(bmiValue, "BMI") == 0)
							{	
								// getWidth() is 0 before layout has run, so every position
								// computed before layout ends up at the start margin or at the
								// clamp value.
								float yellowIndicatorWidth = vwFirstYellowBMI.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, bmiValue,  bmiRange[0][0], bmiRange[0][3],0.0f);

								// The first segment clamps the indicator on the left, at the
								// view's minimum width, so a value below the range does not push
								// it off the bar.
								if(indicatorPosition < vwFirstYellowBMI.getMinimumWidth())
									indicatorPosition = vwFirstYellowBMI.getMinimumWidth();
							}
							else if(getColorForStatus(bmiValue, "BMI") == 1){
								float greenIndicatorWidth = vwGreenBMI.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(greenIndicatorWidth, bmiValue,bmiRange[0][3], bmiRange[0][12], vwFirstYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else if(getColorForStatus(bmiValue, "BMI") == 2)
							{
								float yellowIndicatorWidth = vwSecondYellowBMI.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, bmiValue, bmiRange[0][12], bmiRange[0][21], vwFirstYellowBMI.getWidth()+
										getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBMI.getWidth()+ getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));		
							}
							else if(getColorForStatus(bmiValue, "BMI") == 3)
							{
								float redIndicatorWidth = vwRedBmi.getWidth();
								// The last segment clamps on the right instead. Its usable width
								// is the segment minus the indicator, so the indicator never runs
								// past the end of the bar.
								float redIndicatorMinWidth = vwRedBmi.getWidth() - getResources().getDimension(R.dimen.indicator_width);

								indicatorPosition = getIndicatorPositionCalculation(redIndicatorWidth, bmiValue, bmiRange[0][21], bmiRange[0][29], vwFirstYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBMI.getWidth()+ getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));

								float minimumPixeltoCompare = redIndicatorMinWidth + vwFirstYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp);

								if(indicatorPosition > minimumPixeltoCompare)
									indicatorPosition = (redIndicatorMinWidth + vwFirstYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else
								indicatorPosition = 0.0f;

						ivBMIPercentage.setX(indicatorPosition);
						ivBMIPercentage.setVisibility(View.VISIBLE);
					}

					if(tvCurrentBMIValue != null){
						if(bmiValue <= 0.0){
							tvCurrentBMIValue.setText("-");
						}
						else{
							tvCurrentBMIValue.setText(
									com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(bmiValue));
						}
					}
					
					
					if(waterValue <= 0.0){
						ivWaterPercentage.setVisibility(View.INVISIBLE);
					}
					else
					{
						// Water has no red segment; its segments use columns 0, 9, 23 and 29. So
						// the right-hand clamp sits on the second yellow segment.
						double[][] waterRange = GewichtCalculations.getInstance().getWaterRange();

							if(getColorForStatus(waterValue, "Water") == 0)
							{	
								float yellowIndicatorWidth = vwFirstYellowWater.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, waterValue,  waterRange[0][0], waterRange[0][9], 0.0f);

								if(indicatorPosition < vwFirstYellowWater.getMinimumWidth())
									indicatorPosition = vwFirstYellowWater.getMinimumWidth();
							}
							else if(getColorForStatus(waterValue, "Water") == 1){
								float greenIndicatorWidth = vwGreenWater.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(greenIndicatorWidth, waterValue,waterRange[0][9], waterRange[0][23],
										 vwFirstYellowWater.getWidth() + getResources()
												.getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else if(getColorForStatus(waterValue, "Water") == 2)
							{
								// Usable width for the right-hand clamp only; the position itself
								// is computed over the full segment width.
								float yellowIndicatorWidth = vwSecondYellowWater.getWidth() - getResources().getDimension(R.dimen.indicator_width);
								float yellowWaterIndicatorWidth = vwSecondYellowWater.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(yellowWaterIndicatorWidth, waterValue, waterRange[0][23], waterRange[0][29],vwFirstYellowWater.getWidth()+
										getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenWater.getWidth()+ getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
					
								float minimumPixeltoCompare = yellowIndicatorWidth + vwFirstYellowWater.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenWater.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp);

								if(indicatorPosition > minimumPixeltoCompare)
									indicatorPosition = (yellowIndicatorWidth + vwFirstYellowWater.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenWater.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else
								indicatorPosition = 0.0f;

						ivWaterPercentage.setX(indicatorPosition);
						ivWaterPercentage.setVisibility(View.VISIBLE);
					}
					if(tvCurrentWaterValue != null){
						if(waterValue <= 0.0){
							tvCurrentWaterValue.setText("-%");
						}
						else{
							tvCurrentWaterValue.setText(
									com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(waterValue) + "%");
						}
					}
					
					if(bodyFatPctValue <= 0.0){
						ivBodyfatPercentage.setVisibility(View.INVISIBLE);
					}
					else
					{
						double[][] bodyfatRange = GewichtCalculations.getInstance().getBodyfatRange();

							if(getColorForStatus(bodyFatPctValue, "Bodyfat") == 0)
							{	
								float yellowIndicatorWidth = vwFirstYellowBF.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, bodyFatPctValue,  bodyfatRange[0][0], bodyfatRange[0][3], 0.0f);

								if(indicatorPosition < vwFirstYellowBF.getMinimumWidth())
									indicatorPosition = vwFirstYellowBF.getMinimumWidth();
							}
							else if(getColorForStatus(bodyFatPctValue, "Bodyfat") == 1){
								float greenIndicatorWidth = vwGreenBF.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(greenIndicatorWidth, bodyFatPctValue, bodyfatRange[0][3], bodyfatRange[0][12], vwFirstYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else if(getColorForStatus(bodyFatPctValue, "Bodyfat") == 2)
							{
								float yellowIndicatorWidth = vwSecondYellowBF.getWidth();

								//Indicator position
								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, bodyFatPctValue, bodyfatRange[0][12], bodyfatRange[0][21],vwFirstYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBF.getWidth()+ getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else if(getColorForStatus(bodyFatPctValue, "Bodyfat") == 3)
							{
								float redIndicatorWidth = vwRedBF.getWidth();
								float redIndicatorMinWidth = vwRedBF.getWidth() - getResources().getDimension(R.dimen.indicator_width);

								indicatorPosition = getIndicatorPositionCalculation(redIndicatorWidth, bodyFatPctValue, bodyfatRange[0][21], bodyfatRange[0][29], vwFirstYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBF.getWidth()+ getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							
							
								float minimumPixeltoCompare = redIndicatorMinWidth + vwFirstYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp);

								if(indicatorPosition > minimumPixeltoCompare)
									indicatorPosition = (redIndicatorMinWidth + vwFirstYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							
							}
							else
								indicatorPosition = 0.0f;

						ivBodyfatPercentage.setX(indicatorPosition);
						ivBodyfatPercentage.setVisibility(View.VISIBLE);
					}
					if(tvCurrentBodyfatValue != null)
					{
						if(bodyFatPctValue <= 0.0){
							tvCurrentBodyfatValue.setText("-%");
						}
						else{
							tvCurrentBodyfatValue.setText(
									com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(bodyFatPctValue) + "%");
						}
					}

					if(muscleValue <= 0.0){
						ivMusclePercentage.setVisibility(View.INVISIBLE);
						// Only the muscle text color is reset when there is no value. This call is
						// not null-checked, unlike the setText further down.
						tvCurrentMuscleValue.setTextColor(Color.BLACK);
					}
					else
					{
						// Muscle also has three segments, with bounds at columns 0, 6, 20 and 29,
						// and is clamped on the second yellow segment.
						double[][] muscleRange = GewichtCalculations.getInstance().getMuscleRange();

							if(getColorForStatus(muscleValue, "Muscle") == 0)
							{	
								float yellowIndicatorWidth = vwFirstYellowMuscle.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, muscleValue,  muscleRange[0][0], muscleRange[0][6], 0.0f);

								if(indicatorPosition < vwFirstYellowMuscle.getMinimumWidth())
									indicatorPosition = vwFirstYellowMuscle.getMinimumWidth();
							}
							else if(getColorForStatus(muscleValue, "Muscle") == 1){
								float greenIndicatorWidth = vwGreenMuscle.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(greenIndicatorWidth, muscleValue, muscleRange[0][6], muscleRange[0][20], vwFirstYellowMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else if(getColorForStatus(muscleValue, "Muscle") == 2)
							{
								float yellowIndicatorWidth = vwSecondYellowMuscle.getWidth() - getResources().getDimension(R.dimen.indicator_width);
								float yellowMuscleIndicatorWidth = vwSecondYellowMuscle.getWidth();

								//Indicator position
								indicatorPosition = getIndicatorPositionCalculation(yellowMuscleIndicatorWidth, muscleValue, muscleRange[0][20], muscleRange[0][29],vwFirstYellowMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));

								float minimumPixeltoCompare = vwFirstYellowMuscle.getWidth() + yellowIndicatorWidth + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp);

								if(indicatorPosition > minimumPixeltoCompare)
									indicatorPosition = (yellowIndicatorWidth + vwFirstYellowMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else
								indicatorPosition = 0.0f;

						ivMusclePercentage.setX(indicatorPosition);
						ivMusclePercentage.setVisibility(View.VISIBLE);
					}
					if(tvCurrentMuscleValue != null)
					{
						if(muscleValue <= 0.0){
							tvCurrentMuscleValue.setText("-%");
						}
						else{
							tvCurrentMuscleValue.setText(
									com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(muscleValue) + "%");
						}
					}

					setMeasurementDateTime(scaleMeasurement);
				}
				else
					hideTextViewForNoData();
			}
			else
				
				hideTextViewForNoData();
		}
		else
			
			hideTextViewForNoData();
	}

	/**
	 * Maps a value to an x offset inside one colored segment of a bar. The indicator width is
	 * taken off the segment first, so a value at the segment's upper bound puts the indicator's
	 * left edge where it still ends inside the segment. Example: segment 200 px, indicator 20 px,
	 * range 18.5 to 25, value 22 gives 180 / 6.5 ≈ 27.7 px per unit, 3.5 units ≈ 96.9 px, plus
	 * startmargin.
	 */
	private float getIndicatorPositionCalculation(float maxSegmentwidth , double measurementvalue , double measurementRangeMinimumvlue , double measurementRangeMaximumVlue , float startmargin) {
		float xyposition = 0.0f;

		float onebmiunitwidth = 0.0f;
		float divisor = (maxSegmentwidth - getResources().getDimension(R.dimen.indicator_width));// minus the width of the indicator view
		// If min equals max the denominator is zero, and the float division gives Infinity or NaN
		// rather than an exception. Values outside min..max give offsets outside the segment, so
		// callers clamp them.
		double denominator = measurementRangeMaximumVlue - measurementRangeMinimumvlue;
		onebmiunitwidth =  (float) (divisor / denominator);

		xyposition = (float) ((measurementvalue - measurementRangeMinimumvlue) * onebmiunitwidth);		

		xyposition = xyposition + startmargin;

		return xyposition;
	}

}
