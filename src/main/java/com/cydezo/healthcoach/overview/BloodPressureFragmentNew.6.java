package com.cydezo.healthcoach.overview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.util.Enumeration;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Overview fragment for blood pressure. It shows one measurement at a time from
 * mBloodPressureMeasurementList, steps through it with previous/next, and applies edit and delete
 * results to the list and the graph.
 */
public class BloodPressureFragmentNew extends Fragment implements View.OnClickListener {

	private static final String TAG = BloodPressureFragmentNew.class.getSimpleName();
	private Handler mHandler;

	private List<BloodPressureItem> mBloodPressureItems;
	private BloodPressureListAdapter mAdapter;


	private ImageView ivCurrentWHOBackground,ivCurrentWHOPercentage;
	private TextView tvCurrentWHOValue, tvCurrentPulseValue,tvCurrentBPSysValue,tvCurrentBPDiaValue,tvMeasurementTimestamp;
	private ImageView imgBloodPressurePrevious,imgBloodPressureNext;
	private LinearLayout layoutBloodPressurePrevious,layoutBloodPressureNext;


	private int sys, dia, puls;
	private String grade;

	private ArrayList<BPMeasurements> mBloodPressureMeasurementList;

	private int currentPosition = 0;
	private int lastSelectedTab = 0;
	private int requestFrom;
	private int overViewCurrentMeasurementId = -1;
	private int noOfMeasurements;
	private int currentTab = 0;

	private String currentGraphType;
	private boolean isRecordDateUpdated = false;
	private String currentSelectedGraph;

	private void setInitialData(int _position){
		if(mBloodPressureMeasurementList!=null && mBloodPressureMeasurementList.size() > 0){
			if(_position >= 0 && _position < mBloodPressureMeasurementList.size()){
				BPMeasurements _bpMeasurementsObj = mBloodPressureMeasurementList.get(_position);
				if (_bpMeasurementsObj != null) {
					sys = _bpMeasurementsObj.getSystolic();
					dia = _bpMeasurementsObj.getDiastolic();
					puls = _bpMeasurementsObj.getPulse();
					grade = getBloodPressureWhoGrade(sys, dia);
					// diastolic:
					if (dia == 0) {
						tvCurrentBPDiaValue.setText("-");
					} else {
						tvCurrentBPDiaValue.setText("" + dia);
					}
					// systolic:

					if (sys == 0) {
						tvCurrentBPSysValue.setText("-");
					} else {
						tvCurrentBPSysValue.setText("" + sys);
					}
					// pulse:
					if (puls == 0) {
						tvCurrentPulseValue.setText("-");
					} else {
						tvCurrentPulseValue.setText("" + puls);
					}
					tvCurrentPulseValue.setTextColor(getResources().getColor(R.color.overview_status_unit));

					if (grade.equals("Normal")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_Normal);
					} else if (grade.equals("HighNormal")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_HighNormal);
					} else if (grade.equals("Optimal")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_Optimum);
					} else if (grade.equals("Grade1")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_Grade1);
					} else if (grade.equals("Grade2")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_Grade2);
					} else if (grade.equals("Grade3")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_Grade3);
					} else {
						tvCurrentWHOValue.setText("-");
					}

					// The WHO colour and marker are only set for a recognised grade. The "-"
					// placeholder leaves both as they were.
					if (!"-".equals(tvCurrentWHOValue.getText().toString())) {
						tvCurrentWHOValue.setTextColor(getResources().getColor(getColorForStatus(sys, dia)));

						// The marker offset is the background width divided by the integer 48 (96
						// / 2), times the status percentage. For example, a 240 px width and a
						// percentage of 60 give 5 * 60 = 300, which the clamp below cuts back to
						// 240. The width is 0 until layout, so before then the marker sits at x =
						// 0.
						float rawPercentage = ((float) ivCurrentWHOBackground.getWidth() / (96 / 2))
								* getPercentageForStatus(sys, dia);

						if (rawPercentage > ivCurrentWHOBackground.getWidth()) {
							rawPercentage = ivCurrentWHOBackground.getWidth();
						}

						ivCurrentWHOPercentage.setVisibility(View.VISIBLE);
						ivCurrentWHOPercentage.setImageResource(getImageForStatus(sys, dia));
						ivCurrentWHOPercentage.setX(rawPercentage);
					}
					//Show measurement time
					setMeasurementDateTime(_bpMeasurementsObj);
				}else {
					hideTextViewForNoData();
				}
			}else {
				hideTextViewForNoData();
			}
		}else {
			hideTextViewForNoData();
		}
	}
	/**
	 * Puts every value back to the "-" placeholder and disables both arrows. It is used for an
	 * empty list, an out-of-range position or a null entry.
	 */
	private void hideTextViewForNoData(){
		tvMeasurementTimestamp.setText("");
		tvCurrentBPSysValue.setText("-");
		tvCurrentBPDiaValue.setText("-");
		tvCurrentWHOValue.setText("-");
		ivCurrentWHOPercentage.setVisibility(View.INVISIBLE);
		tvCurrentWHOValue.setTextColor(Color.BLACK);
		tvCurrentPulseValue.setText("-");
		tvCurrentPulseValue.setTextColor(Color.BLACK);
		//Disable the Previous and Next layout
		disablePreviousButton();
		disableNextButton();
	}
	private void disablePreviousButton(){
		layoutBloodPressurePrevious.setEnabled(false);
		imgBloodPressurePrevious.setImageResource(R.drawable.white_arrow_pre_disable);
	}
	private void enablePreviousButton(){
		layoutBloodPressurePrevious.setEnabled(true);
		imgBloodPressurePrevious.setImageResource(R.drawable.white_arrow_pre);
	}
	private void disableNextButton(){
		layoutBloodPressureNext.setEnabled(false);
		imgBloodPressureNext.setImageResource(R.drawable.white_arrow_disable);
	}
	private void enableNextButton(){
		layoutBloodPressureNext.setEnabled(true);
		imgBloodPressureNext.setImageResource(R.drawable.white_arrow);
	}
	private void enableDisableArrows(){
		if(mBloodPressureMeasurementList!=null && mBloodPressureMeasurementList.size() > 0){
			if(currentPosition == 0){
				disableNextButton();
			}else {
				enableNextButton();
			}
			// Next points toward newer records (index 0) and previous toward older ones. Previous
			// is disabled at the last index counted by noOfMeasurements, not by the list size.
			if((currentPosition + 1) == noOfMeasurements){
				disablePreviousButton();
			}else{
				enablePreviousButton();
			}
		}else {
			disableNextButton();
			disablePreviousButton();
		}
	}
	/*****
	 * Set the measurement date and time as per the setting
	 *
	 */
	private void setMeasurementDateTime(BPMeasurements _bpMeasurementsObj){
		String measurementDate = _bpMeasurementsObj.getMeasurementDate();
		String measurementTime = _bpMeasurementsObj.getMeasurementTime();
		// Parsing is tried if either string is non-empty, so one empty part makes the parse throw.
		// The catch below then blanks the timestamp.
		if(!measurementDate.equals("") || !measurementTime.equals("")){
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

			try {
				Date measurementDateObj = simpleDateFormat.parse(measurementDate);

				simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
				String formattedMeasurementDate = simpleDateFormat.format(measurementDateObj);
				simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date measurementTimeObj = simpleDateFormat.parse(measurementTime);
				// TIME_FORMAT values starting with neither "24" nor "12" keep the "yyyy-MM-dd
				// HH:mm:ss" pattern for the time text.
				if(Constants.TIME_FORMAT.startsWith("24")) {
					simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
				}else if(Constants.TIME_FORMAT.startsWith("12")) {
					simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				}
				String formattedMeasurementTime = simpleDateFormat.format(measurementTimeObj);
				if(tvMeasurementTimestamp!=null)
					tvMeasurementTimestamp.setText(formattedMeasurementDate + " " + formattedMeasurementTime);
			}catch (Exception e){
				Log.e(TAG,"setDateAndTime()",e);
				if(tvMeasurementTimestamp!=null)
					tvMeasurementTimestamp.setText("");
			}
		}
	}

	private void openDataEditScreen(){
		Constants.IS_NEW_TASK = true;
		Constants.activityContext = getActivity();
		Intent intent = new Intent(getActivity(), BloodPressureUpdateData.class);
		intent.putExtra("isUpdatedRecord", false);
		intent.putExtra("orientation",0);
		// The request is started from the activity with code 1003, which onActivityResult handles
		// as a newly added record.
		getActivity().startActivityForResult(intent, 1003);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG,"BloodPressureFragmentNew :: onActivityResult :RequestCode : "+requestCode+"  ::  "+"ResultCode : "+resultCode);
		if (resultCode == Activity.RESULT_OK && data!=null) {
			if (requestCode == 1003) {
				// A new record was added, so the position, tabs and selected ID are reset and the
				// overview and list are rebuilt from the start.
				currentPosition = 0;
				lastSelectedTab = 0;
				currentTab = 0;
				overViewCurrentMeasurementId = -1;
				requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
				initOverviewLayout();
				initFilterGraphDataListLayout();
			} else if (requestCode == 1004) {
				Bundle extras = data.getExtras();
				int _position = extras.getInt("dataListPositionBP");
				String operation = extras.getString("operation");
				if (operation.equals("Update")) {
					BPMeasurements _bpMeasurementsData = (BPMeasurements) extras.getParcelable("CurrentMeasurementBP");
					if(mBloodPressureMeasurementList!=null && mBloodPressureMeasurementList.size() > 0){
						SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						try {
							Date _selectedItemDate = sdf.parse(_bpMeasurementsData.getMeasurementTime());
							int _position_ = -1;
							// The last entry is the oldest loaded and index 0 is the newest. These
							// bounds decide where the edited record is put back.
							Date currDate = sdf.parse(mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementTime());
							Date latestDate = sdf.parse(mBloodPressureMeasurementList.get(0).getMeasurementTime());
							for (BPMeasurements _bpMeasurement : mBloodPressureMeasurementList) {
								if (_bpMeasurement.getMeasurementID() == _bpMeasurementsData.getMeasurementID()) {
									_position_ = mBloodPressureMeasurementList.indexOf(_bpMeasurement);
									break;
								}
							}
							if (_position_ > -1) {
								mBloodPressureMeasurementList.remove(_position_);
								noOfMeasurements--;
								if (mBloodPressureMeasurementList.size() > 0) {
									// The old copy is removed first, so a record edited to a date
									// newer than the head goes straight to index 0.
									if (_selectedItemDate.getTime() > latestDate.getTime()) {
										mBloodPressureMeasurementList.add(0, _bpMeasurementsData);
										noOfMeasurements++;
									} else if (_selectedItemDate.getTime() < currDate.getTime() && (mBloodPressureMeasurementList.size() % 10 != 0 || mBloodPressureMeasurementList.size() == noOfMeasurements)){
										mBloodPressureMeasurementList.add(mBloodPressureMeasurementList.size() - 1, _bpMeasurementsData);
										noOfMeasurements++;
										Collections.sort(mBloodPressureMeasurementList);
									} else if((mBloodPressureMeasurementList.size() % 10 != 0)){
										mBloodPressureMeasurementList.add(_bpMeasurementsData);
										noOfMeasurements++;
										Collections.sort(mBloodPressureMeasurementList);
									}
								} else {
									mBloodPressureMeasurementList.add(_bpMeasurementsData);
									noOfMeasurements++;
								}
							}
							setInitialData(currentPosition);
							enableDisableArrows();
						}catch (ParseException exception){
							exception.printStackTrace();
						}
					}
					//Refresh the list
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
					try {
						// If the date (to the minute) and the ID still match the list row, the
						// edit is patched in place. Any other change reorders the data, so
						// everything is fetched again.
						if (sdf.parse(_bpMeasurementsData.getMeasurementTime()).getTime() == sdf.parse(mBloodPressureItems.get(_position).measurement.getMeasurementTime()).getTime() && _bpMeasurementsData.getMeasurementID() == mBloodPressureItems.get(_position).measurement.getMeasurementID()) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									fillData(currentSelectedGraph);
								}
							});
							// This assignment runs before the posted fillData call, because the
							// handler runs that call later on the main loop.
							mBloodPressureItems.get(_position).measurement = _bpMeasurementsData;
							mAdapter.notifyDataSetChanged();
						} else {
							isRecordDateUpdated = true;
							new BloodPressureFragmentNew.FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0) {
						int id = extras.getInt("id");
						try {
							int _position_ = -1;
							if (mBloodPressureMeasurementList != null) {
								for (BPMeasurements _bpMeasurement : mBloodPressureMeasurementList) {
									if (_bpMeasurement.getMeasurementID() == id) {
										_position_ = mBloodPressureMeasurementList.indexOf(_bpMeasurement);
										break;
									}
								}
								if (_position_ > -1) {
									mBloodPressureMeasurementList.remove(_position_);
									noOfMeasurements--;
								}
								if (noOfMeasurements > 0) {
									// The view only shifts when the shown record is deleted. It
									// steps back one toward newer records, or stays at 0 when the
									// head was removed.
									if (_position_ == currentPosition) {
										if(_position_>0){
											currentPosition = currentPosition - 1;
										}
										setInitialData(currentPosition);
									}
								}else {
									hideTextViewForNoData();
								}
								enableDisableArrows();
							}
							// Deletion always refetches the graph data, whether or not the ID was
							// found in the loaded list.
							isRecordDateUpdated = true;
							// _position is the row index sent back by the edit screen. It is
							// separate from _position_, which is the index in
							// mBloodPressureMeasurementList.
							mBloodPressureItems.remove(_position);
							mAdapter.notifyDataSetChanged();
							new BloodPressureFragmentNew.FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// The spinners are refreshed after any RESULT_OK with non-null data, for either
			// request code.
			setSpinnerGraphMode();
			setSpinnerGraphType();
		}
	}
}
