package com.cydezo.deviceClass.scale;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.dalnenor.bleapi.events.AnotherScaleFound;
import com.cydezo.common.utility.extendedControls.SHCDataPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment showing the user's weight history, graph and goal; it reacts to scale discovery and
 * overview update events delivered through Otto subscriptions.
 */
public class WeightFragmentNew extends Fragment implements View.OnClickListener
{
	private final Logger 					log 						= LoggerFactory.getLogger(WeightFragmentNew.class);
	private static final String 			TAG;
	private TextView 						tvWeightDataListWeightUnit;
	private SHCDataPickerDialog 			shcDataPickerDialog;
	private ArrayList<GraphDateClass> 		arrSpinnerGraphDate;
	private ArrayList<GraphData> 			graphDatas;
	private GewichtDataHelper 				mGewichtDataHelper;
	private List<WeightItem> 				mWeightItems;
	private WeightListAdapter 				mAdapter;
	private TextView 						tvCurrentWeightUnit;
	private TextView 						tvCurrentWeightValue;
	private SHCTextView 					tvWeightPeriodChanger;
	private SHCTextView 					tvGoalValue;
	private SHCTextView 					tvGoalSelectedValue;
	private SHCTextView 					txtWeightTargetDesc;
	private ArrayList<ScaleMeasurement> 	mWeightMeasurementList;
	private ArrayList<GraphDateClass>		graphDateClassesForDay;
	private ArrayList<GraphDateClass>		graphDateClassesForWeek;
	private ArrayList<GraphDateClass>		graphDateClassesForMonth;
	private ArrayList<GraphDateClass>		graphDateClassesForYear;
	private String 							currentSelectedGraph;
	private String 							currentGraphModeText;
	private String 							currentGraphType;
	private int                             currentPosition;
	private boolean                         isGraphReset;


	private int 							requestFrom;


	private int 							noOfMeasurements;
	private BleApi 							mBleApi;
	private DeviceClientRelationship 		scaleToConnect;
	private boolean 						isRecordUpdatedForGraphAndDatalist;
	private String 							strLastTimestamp;
	private double 							userWeight;

	/**
	 * Called when another scale is seen during scanning; switches the connection to a closer
	 * trusted scale if one is found. Work runs on the UI thread because the event may arrive on
	 * another thread and scaleToConnect is read and replaced there.
	 */
	@Subscribe
	public void connectToNearestScale(AnotherScaleFound event)
	{
		log.debug("connectToNearestScale-->AnotherScaleFound:: Device Name : " + event.getDevice().getName() + " : Device Address : " + event.getDevice().getAddress());
		log.debug("connectToNearestScale-->AnotherScaleFound:: BleApi.allScaleList Size : " + BleApi.allScaleList.size());
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean scaleFound = false;
				for (DeviceClientRelationship relationship : BleApi.allScaleList)
				{
					if (relationship != null && relationship.getUdid() != null)
					{

						log.debug("connectToNearestScale-->Scanned List : " + "isInRange" + "->" + relationship.isInRange() + " :: " + "isTrusted" + " : " + relationship.isTrusted() + " :: " +
								"isPairingBit" + " : " + relationship.isPairingBit());

						log.debug("connectToNearestScale-->Scanned List : " + "UDID" + " : " + relationship.getUdid() + " :: " + "RSSI" + " : " + relationship.getRssi());

						// scaleToConnect must already be non-null when this event arrives; it is
						// dereferenced for every scanned entry.
						log.debug("connectToNearestScale-->scaleToConnect : " + "UDID" + " : " + scaleToConnect.getUdid() + " :: " + "RSSI" + " : " + scaleToConnect.getRssi());

						// Only scales that are in range, trusted and not in pairing mode are
						// candidates; a scale in pairing mode is never switched to here.
						if (relationship.isInRange() && relationship.isTrusted() && !relationship.isPairingBit())
						{
							// Skip the scale already chosen so comparing it with itself cannot
							// flag a change.
							if (!relationship.getUdid().equals(scaleToConnect.getUdid()))
							{
								// A candidate replaces the current one only when its RSSI value is
								// lower; each replacement becomes the new reference for the rest
								// of the loop, so the final pick is the lowest RSSI among
								// candidates.
								if (relationship.getRssi() < scaleToConnect.getRssi())
								{
									scaleToConnect = relationship;
									// The device from this event is attached to whichever
									// relationship was chosen, even if the event came from a
									// different scale in the list.
									scaleToConnect.setBluetoothDevice(event.getDevice());
									scaleFound = true;
								}
							}
						}
					}
				}

				log.debug("connectToNearestScale-->scaleFound : " + scaleFound);
				// Reconnect only when the choice changed; disconnecting first keeps a single
				// active link before connecting to the new scale.
				if (scaleFound)
				{
					mBleApi.forceDisconnect();
					mBleApi.forceConnect(scaleToConnect.getBluetoothDevice());
				}
			}
		});
	}

	/**
	 * Request parameters for FetchWeightMeasurementTask: an id, an upper time bound and a row
	 * limit.
	 */
	private class MeasurementParam
	{
		private int id;
		private String measurementTime;
		private int limit;

		public int getId()
		{
			return id;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		public String getMeasurementTime()
		{
			return measurementTime;
		}

		public void setMeasurementTime(String measurementTime)
		{
			this.measurementTime = measurementTime;
		}

		public int getLimit()
		{
			return limit;
		}

		public void setLimit(int limit)
		{
			this.limit = limit;
		}
	}

    /**
     * Refreshes the weight screen after the overview reports new scale data or changed settings.
     * Data is reloaded first, then each changed setting is applied and its global flag cleared so
     * it is handled once.
     */
    @Subscribe
    public void onOverviewDataUpdate(final OverviewDataUpdateEvent event)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "Scale data -> " + event.isScaleDataUpdated());

                if (event.isScaleDataUpdated()) {
					requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();

                    Calendar calendar = Calendar.getInstance();
                    strLastTimestamp = mGewichtDataHelper.getLastScaleMeasurementTimestamp();
                    noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();

                    // Data exists only when there is a non-empty last timestamp and a non-zero
                    // count; otherwise every list and graph range is cleared and the empty view
                    // shown.
                    if (strLastTimestamp != null && !strLastTimestamp.equals("") && noOfMeasurements != 0) {
                        // With a list already loaded, only the overview is updated in place;
                        // otherwise the first page is fetched fresh.
                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            setWeightOverviewAfterUpdate();
                        } else {
                            MeasurementParam param = new MeasurementParam();
                            // Id -1 together with a limit of 10 requests the first page of up to
                            // 10 measurements ending at the given time.
                            param.setId(-1);
                            param.setLimit(10);
                            try {
                                calendar.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(strLastTimestamp));
								// Moving the bound to the end of the last measurement's day
								// includes every measurement taken that day, not only those up to
								// its exact time.
								calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                                param.setMeasurementTime(Constants.getDateFormatting(calendar.getTime(),
                                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
                                new FetchWeightMeasurementTask().execute(param);

                            } catch (Exception e) {
                                log.error("onOverviewDataUpdate error" + e.getMessage());
                            }
                        }
                        // Set before the graph task starts so the task can tell this reload came
                        // from a data update.
                        isRecordUpdatedForGraphAndDatalist = true;
                        new FetchGraphMeasurementTask().execute(
                                new String[]{currentGraphType, currentGraphModeText});

                    } else {
                        mWeightMeasurementList.clear();
                        clearWeightItems();
                        graphDateClassesForDay.clear();
                        graphDateClassesForMonth.clear();
                        graphDateClassesForWeek.clear();
                        graphDateClassesForYear.clear();
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                hideTextViewForNoData();
                                mAdapter.notifyDataSetChanged();
                                emptyGraphViewData();
                            }
                        });
                    }

                    setSpinnerGraphType();
                }

                Log.d(TAG, "event.isSettingsUpdated() -> " + event.isSettingsUpdated());

                if (event.isSettingsUpdated()) {
					boolean isUpdateAppToScale = false;

                    // Each settings flag is a shared static; it is reset right after its UI work
                    // is posted, so the change is applied only once per event.
                    if (Constants.isLanguageChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateViewForOverview();
                                updateViewForGraph();
                                setNumbers();
                            }
                        });
						Constants.isLanguageChanged = false;
						isUpdateAppToScale = true;
					}

					// set when the shown measurement date/time has to be reformatted
					boolean isUpdateDateTime = false;
                    if (Constants.isDateFormatChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The range lists for the current mode must be non-empty here, as
                                // their first and last entries give the span for the regenerated
                                // labels.
                                if (arrSpinnerGraphDate != null && arrSpinnerGraphDate.size() > 0) {
                                    ArrayList<GraphDateClass> arrSpinnerGraphDateTemp = new ArrayList<>();
                                    ArrayList<String> weightDatesDB = mGewichtDataHelper.getWeightDates(Constants.USER_ID);

                                    // The mode text is compared case-sensitively: "Day", "Week",
                                    // "MONTH" and "Year". A mode matching none of these leaves the
                                    // temporary list empty and no labels are added.
                                    if (currentGraphModeText.equals("Day")) {
                                        arrSpinnerGraphDateTemp = (ArrayList<GraphDateClass>) GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForDay.get(0).getStartDate(), graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(), weightDatesDB);
                                    }
                                    if (currentGraphModeText.equals("Week")) {
                                        arrSpinnerGraphDateTemp = (ArrayList<GraphDateClass>) GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForWeek.get(0).getStartDate(), graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(), weightDatesDB);
                                    }
                                    if (currentGraphModeText.equals("MONTH")) {
                                        arrSpinnerGraphDateTemp = (ArrayList<GraphDateClass>) GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForMonth.get(0).getStartDate(), graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(), weightDatesDB);
                                    }
                                    if (currentGraphModeText.equals("Year")) {
                                        arrSpinnerGraphDateTemp = (ArrayList<GraphDateClass>) GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForYear.get(0).getStartDate(), graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(), weightDatesDB);
                                    }
                                    for (int i = 0; i < arrSpinnerGraphDateTemp.size(); i++) {
                                        // New labels are appended to arrSpinnerGraphDate; existing
                                        // entries are kept.
                                        arrSpinnerGraphDate.add(arrSpinnerGraphDateTemp.get(i));
                                    }
                                    getActivity().runOnUiThread(() -> shcDataPickerDialog.refreshValues(arrSpinnerGraphDate, tvWeightPeriodChanger));
                                    setXLabelsAfterChange(graphDatas, currentGraphModeText);
                                }
                            }
                        });
						Constants.isDateFormatChanged = false;
						isUpdateAppToScale = true;
						isUpdateDateTime = true;
					}

                    // A time format change needs no immediate redraw of its own; it only triggers
                    // the date/time and list refresh below.
                    if (Constants.isTimeFormatChanged) {
                        Constants.isTimeFormatChanged = false;
						isUpdateAppToScale = true;
						isUpdateDateTime = true;
					}

					if (Constants.isUnitFormatChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                updateViewForGraph();
                                // Only the weight graph is refilled here; isGraphReset makes
                                // fillData rebuild it in the new unit.
                                if (Objects.equals(currentSelectedGraph, "Weight")) {
                                    isGraphReset = true;
                                    fillData(currentSelectedGraph);
                                }

                                if (Constants.METRIC_FORMAT.equals("Metric")) {
                                    if (tvCurrentWeightValue != null) {
                                        // Needs a loaded measurement at currentPosition; the value
                                        // shows with one decimal in the chosen unit.
                                        tvCurrentWeightValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(mWeightMeasurementList.get(currentPosition).getWeightKg()));
                                    }
                                    if (tvWeightDataListWeightUnit != null) {
                                        tvWeightDataListWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_Kg);
                                    }
                                    if (tvCurrentWeightUnit != null) {
                                        tvCurrentWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_Kg);
                                    }
                                } else {
                                    if (tvCurrentWeightValue != null) {
                                        tvCurrentWeightValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(mWeightMeasurementList.get(currentPosition).getWeightPound()));
                                    }
                                    if (tvWeightDataListWeightUnit != null) {
                                        tvWeightDataListWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_lb);
                                    }
                                    if (tvCurrentWeightUnit != null) {
                                        tvCurrentWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_lb);
                                    }
                                }

								double goalKGWeight;
								double goalLBWeight;
								if (Constants.METRIC_FORMAT.equals("Imperial")) {
									// In Imperial mode the kg goal is derived by dividing by
									// 2.2046, e.g. a stored 176.4 gives about 80.0; in Metric mode
									// the stored kg value is used as is.
									goalKGWeight = (Constants.currentUserWeightSettings.getTargetWeightKg() / 2.2046);
									goalLBWeight = Constants.currentUserWeightSettings.getTargetWeightLb();
								} else {
									goalKGWeight = Constants.currentUserWeightSettings.getTargetWeightKg();
									goalLBWeight = Constants.currentUserWeightSettings.getTargetWeightLb();
								}
								String targetWeight = "";
								if (Constants.METRIC_FORMAT.equals("Metric")) {
									// Values are formatted, then commas become dots before
									// parsing, so the equality test compares rounded numbers and a
									// locale decimal comma does not break Double parsing.
									double goalKGWeightFormatted = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(goalKGWeight).replace(",", "."));
									double goalLBWeightFormatted = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(goalLBWeight).replace(",", "."));
									double userWeightFormatted = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(userWeight).replace(",", "."));
									// Matching the rounded goal counts as reached; the difference
									// line is then hidden.
									if (goalKGWeightFormatted == userWeightFormatted) {
										targetWeight = getResources().getString(com.dalnenor.bleapi.R.string.activity_target_achieved);
										txtWeightTargetDesc.setVisibility(View.GONE);
									} else {
										// A zero pound goal is read as no target set, even when
										// the Metric branch is active.
										if (goalLBWeightFormatted == 0) {
											targetWeight += getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet);
										} else {
											// Positive when the goal is above the current weight:
											// goal 70.0, weight 72.4 gives "-2.4 kg".
											double weightDifference = goalKGWeightFormatted - userWeight;
											targetWeight = (weightDifference > 0 ? "+" : "-") + String.valueOf(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "%.1f", Math.abs(weightDifference))) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
											// In Metric mode the shown goal value is built from
											// the pound field but labeled kg.
											String goalValueTxt = GewichtCalculations.getCulturedNo(getActivity(), goalLBWeightFormatted) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
											tvGoalSelectedValue.setText(goalValueTxt);
										}
										txtWeightTargetDesc.setVisibility(View.VISIBLE);
									}
								} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
									double goalLBWeightFormatted = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(goalLBWeight).replace(",", "."));
									double userWeightFormatted = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(userWeight).replace(",", "."));
									if (goalLBWeightFormatted == userWeightFormatted) {
										targetWeight = getResources().getString(com.dalnenor.bleapi.R.string.activity_target_achieved);
										txtWeightTargetDesc.setVisibility(View.GONE);
									} else {
										if (goalLBWeightFormatted == 0) {
											targetWeight += getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet);
										} else {
											double weightDifference = goalLBWeightFormatted - userWeight;
											targetWeight = (weightDifference > 0 ? "+" : "-") + String.valueOf(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "%.1f", Math.abs(weightDifference))) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
											String goalValueTxt = GewichtCalculations.getCulturedNo(getActivity(), goalLBWeightFormatted) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
											tvGoalSelectedValue.setText(goalValueTxt);
										}
										txtWeightTargetDesc.setVisibility(View.VISIBLE);
									}
								}

								// The goal text shows only when both unit values are non-zero;
								// otherwise "no target set" replaces it.
								if (goalKGWeight != 0 && goalLBWeight != 0) {
									String weight = targetWeight;
									// This swaps dots for commas only when the file separator is a
									// comma.
									if (java.io.File.separator.equals(",")) {
										weight = targetWeight.replace(".", ",");
									}
									tvGoalValue.setText(weight);
								} else {
									tvGoalValue.setText(getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet));
								}
							}
						});

						isUpdateAppToScale = true;
						Constants.isUnitFormatChanged = false;
					}
					// Date and time are redrawn for the shown measurement after a date or time
					// format change; this needs an entry at currentPosition.
					if (isUpdateDateTime) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setMeasurementDateTime(mWeightMeasurementList.get(currentPosition));
							}
						});
					}
					if (isUpdateAppToScale) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The list adapter is refreshed only when there are more than two
								// items.
								if (mWeightItems != null && mWeightItems.size() > 2)
									mAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		});
	}

}
