package com.cydezo.healthcoach.overview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.dalnenor.bleapi.events.ActivitySensorConnectionStatus;
import com.cydezo.util.Enumeration;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Overview screen for sleep measurements: keeps a paged list of measurements, a graph and a
 * per-night timeline chart in step after records are edited or deleted in another screen.
 */
public class SleepFragmentNew extends Fragment implements View.OnClickListener
{
	private static final String TAG = SleepFragmentNew.class.getSimpleName();
	private SleepListAdapter mAdapter;

	private TextView tvLastConnectedDeviceText;
	private TextView tvLastConnectedDeviceTimestamp;
	private ImageView imgLastConnectedDeviceIndicator;
	private RelativeLayout connectionStatusLayout;

	private SharedPreferences sharedPreferences;

	private float multiplicationFactor;
	private String currentGraphType;
	private int currentPosition;
	private int lastSelectedTab;

	private int currentTab;
	private SleepDataHelper mSleepDataHelper;

	private ArrayList<SleepMeasurements> mSleepMeasurementList;
	private int requestFrom;
	private int noOfMeasurements;
	private Handler mHandler;
	private XYMultipleSeriesDataset mDatasetTimeline;
	private XYMultipleSeriesRenderer mRendererTimeline;
	private GraphicalView mChartTimeline;
	private List<GraphData> sleepTimelineDetails;
	private List<SleepItem> mSleepItems;
	private int timelineTabPosition;

	private TextView tvNoDataTimeline;

	private int overViewCurrentMeasurementId;
	private boolean isRecordDateUpdated;
	private boolean isTimelineRecordUpdated;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "SleepFragmentNew :: onActivityResult :RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			if (requestCode == 1017)
			{
				currentPosition = 0;
				lastSelectedTab = 0;
				currentTab = 0;
				overViewCurrentMeasurementId = -1;
				requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
				initOverviewLayout();
				initFilterGraphDataListLayout();
			}
			else if (requestCode == 1018)
			{
				Bundle extras = data.getExtras();
				int dataListPosition = extras.getInt("dataListPositionSleep");
				String operation = extras.getString("operation");
				timelineTabPosition = extras.getInt("TimelineTabPosition", 0);
				if (operation.equals("Update"))
				{
					// On an update the edited record is first removed by its sleep master id, then
					// re-inserted at a position chosen by its date, so the list stays ordered
					// newest first without a full reload.
					SleepMeasurements updatedMeasurement = (SleepMeasurements) extras.getParcelable("CurrentMeasurementSleep");
					if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0)
					{
						SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						try
						{
							Date updatedDate = dateTimeFormat.parse(updatedMeasurement.getDate());
							// firstDate is the newest and lastDate the oldest loaded record; both
							// are read before the removal, so they still describe the list as it
							// was before the edit.
							Date lastDate = dateTimeFormat.parse(mSleepMeasurementList.get(mSleepMeasurementList.size() - 1).getDate());
							Date firstDate = dateTimeFormat.parse(mSleepMeasurementList.get(0).getDate());

							int index = -1;
							for (SleepMeasurements measurement : mSleepMeasurementList)
							{
								if (measurement.getSleepMasterId() == updatedMeasurement.getSleepMasterId())
								{
									index = mSleepMeasurementList.indexOf(measurement);
									break;
								}
							}

							if (index > -1)
							{
								mSleepMeasurementList.remove(index);
								noOfMeasurements--;
								if (mSleepMeasurementList.size() > 0)
								{
									// A date newer than the current head goes to the front with no
									// sort needed.
									if (updatedDate.getTime() > firstDate.getTime())
									{
										mSleepMeasurementList.add(0, updatedMeasurement);
										noOfMeasurements++;
									}
									else if (updatedDate.getTime() < lastDate.getTime()
											&& (mSleepMeasurementList.size() % 50 != 0 || mSleepMeasurementList.size() == noOfMeasurements))
									{
										// Inserting before the last element and then sorting gives
										// the right order; the insert position only matters until
										// the sort runs.
										mSleepMeasurementList.add(mSleepMeasurementList.size() - 1, updatedMeasurement);
										noOfMeasurements++;
										Collections.sort(mSleepMeasurementList);
									}
									else if (mSleepMeasurementList.size() % 50 != 0)
									{
										mSleepMeasurementList.add(updatedMeasurement);
										noOfMeasurements++;
										Collections.sort(mSleepMeasurementList);
									}
								}
								else
								{
									mSleepMeasurementList.add(updatedMeasurement);
									noOfMeasurements++;
								}
							}

							setInitialData(currentPosition);
							// At the oldest loaded record with every record loaded there is
							// nothing further back, so previous is disabled; at index 0 there is
							// nothing newer, so next is disabled.
							if (currentPosition == mSleepMeasurementList.size() - 1
									&& mSleepMeasurementList.size() == noOfMeasurements)
							{
								disablePreviousButton();
							}
							else if (currentPosition == 0)
							{
								disableNextButton();
							}
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}
					}

					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					try
					{
						// Same day and same record: refresh in place, otherwise reload graph and timeline
						if (dateFormat.parse(updatedMeasurement.getDate()).getTime()
								== dateFormat.parse(mSleepItems.get(dataListPosition).measurement.getDate()).getTime()
								&& updatedMeasurement.getSleepMasterId() == mSleepItems.get(dataListPosition).measurement.getSleepMasterId())
						{
							mHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									fillData();
								}
							});
							// fillData is posted, so it runs after this swap and the adapter
							// refresh and sees the updated measurement.
							mSleepItems.get(dataListPosition).measurement = updatedMeasurement;
							mAdapter.notifyDataSetChanged();
						}
						else
						{
							// The flags are set before each task starts so the task can tell a
							// refresh after an edit from a first load.
							isRecordDateUpdated = true;
							new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
							isTimelineRecordUpdated = true;
							new SleepTimelineTabTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0)
					{
						int deletedId = extras.getInt("id");
						try
						{
							// Deletion: the record is removed by the id returned in the extras. If
							// no record matches, index stays -1 and neither the count nor the
							// position changes.
							if (mSleepMeasurementList != null)
							{
								int index = -1;
								for (SleepMeasurements measurement : mSleepMeasurementList)
								{
									if (measurement.getSleepMasterId() == deletedId)
									{
										index = mSleepMeasurementList.indexOf(measurement);
										break;
									}
								}

								if (index > -1)
								{
									mSleepMeasurementList.remove(index);
									noOfMeasurements--;
								}

								if (noOfMeasurements > 0)
								{
									// Deleting the record on show moves the view one step back,
									// but never below 0, and redraws it. Deleting a record at a
									// higher index than the current one also decrements
									// currentPosition. Deleting one at a lower index leaves it
									// unchanged.
									if (index == currentPosition)
									{
										if (index > 0)
										{
											currentPosition--;
										}
										setInitialData(currentPosition);
									}
									else if (index > currentPosition)
									{
										currentPosition--;
									}
								}
								else
								{
									// With no measurements left, the no-data state is shown
									// instead of a record.
									hideTextViewForNoData();
								}
								enableDisableArrows();
							}
							isRecordDateUpdated = true;
							// dataListPosition must still point at the deleted row here. The list
							// adapter is refreshed even when the record was not found in
							// mSleepMeasurementList.
							mSleepItems.remove(dataListPosition);
							mAdapter.notifyDataSetChanged();
							new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						// The timeline is rebuilt after any delete, even when the graph branch
						// above threw.
						isTimelineRecordUpdated = true;
						new SleepTimelineTabTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
				}
			}
			setSpinnerGraphMode();
		}
	}

	private void setConnectionStatus()
	{
		// The status bar is shown only when both the name and the MAC of the last connected device
		// are stored.
		if (connectionStatusLayout != null && showSelectedASDevices())
		{
			connectionStatusLayout.setVisibility(View.VISIBLE);

			if (sharedPreferences.getBoolean("ConnectionStatusActivitySensor", false))
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
						tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
						imgLastConnectedDeviceIndicator.setImageResource(R.drawable.normal_value_indicator_dot);
					}
				});
			} else
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));

						// A missing timestamp defaults to 0, the epoch, so the text is formatted
						// from that moment.
						Date lastConnectionTime = new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0));
						String readableDateTime = Utilities.getFormattedConnectionStatusTime(lastConnectionTime);
						tvLastConnectedDeviceTimestamp.setText(" " + readableDateTime);
						imgLastConnectedDeviceIndicator.setImageResource(R.drawable.veryhigh_value_indicator_dot);

					}
				});
			}
		}
		else
		{
			// This branch is also reached when connectionStatusLayout is null, and that call would
			// then throw.
			connectionStatusLayout.setVisibility(View.INVISIBLE);

		}
	}
	private boolean showSelectedASDevices() {
		boolean showSelectedASDeviceName = false;
		try
		{
			if (sharedPreferences != null
					&& sharedPreferences.getString("LastConnectedDeviceNameActivitySensor", null) != null
					&& sharedPreferences.getString("LastConnectedDeviceMacActivitySensor", null) != null)
			{
				showSelectedASDeviceName = true;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "showSelectedDevices : " + e);
		}
		return showSelectedASDeviceName;
	}

	//change the width of lastConnected device textview according to mutiplication factor.
	private void setLastConnectedDeviceTextViewWidth()
	{
		int ls_width = 225;
		// The width cap in unscaled units is 190 when the factor is exactly 1.0 and 225 otherwise.
		// Both sides of the test are multiplied by the same factor, so for a positive factor the
		// test reduces to textWidth > ls_width. For example, text 300 wide with factor 1.5 and
		// limit 225 gets width (int)(225*1.5) = 337.
		if(Constants.multiplicationFactor == 1.0)
		{
			ls_width = 190;
		}
		else
		{
			ls_width = 225;
		}
		double textWidth = Utilities.getStringWidth(tvLastConnectedDeviceText.getText().toString());
		//If the text is wider than the limit, cap the textview width at the limit.
		if ((textWidth * Constants.multiplicationFactor) > (ls_width * Constants.multiplicationFactor))
		{
			tvLastConnectedDeviceText.setWidth((int) (ls_width * Constants.multiplicationFactor));
		}
		else
		{
			tvLastConnectedDeviceText.setWidth((int) (textWidth * Constants.multiplicationFactor));
		}
	}

	@Subscribe
	public void onActivitySensorConnectionStatus(ActivitySensorConnectionStatus status)
	{
		boolean connectionStatus = status.getActivitySensorConnectionStatus();
		if (connectionStatus)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					//show the activity sensor connection status bar
					if (connectionStatusLayout != null && showSelectedASDevices())
					{
						connectionStatusLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						connectionStatusLayout.setVisibility(View.GONE);
					}

					//update the connection status texts after a 50 ms delay.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
							tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
							imgLastConnectedDeviceIndicator.setImageResource(R.drawable.normal_value_indicator_dot);
							//change the width of lastConnectedDeviceTextView according to multiplication factor.
							setLastConnectedDeviceTextViewWidth();
						}
					}, 50);
				}
			});
		} else
		{

			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					//show the activity sensor connection status bar
					if (connectionStatusLayout != null && showSelectedASDevices())
					{
						connectionStatusLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						connectionStatusLayout.setVisibility(View.GONE);
					}

					Date lastConnectionTime = new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0));
					String readableDateTime = Utilities.getFormattedConnectionStatusTime(lastConnectionTime);

					//set the connection status header.
					tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
					tvLastConnectedDeviceTimestamp.setText(" " + readableDateTime);
					imgLastConnectedDeviceIndicator.setImageResource(R.drawable.veryhigh_value_indicator_dot);
					setLastConnectedDeviceTextViewWidth();
				}
			});
		}
	}
	private void generateSleepTimelineTab()
	{
		Void[] param = new Void[0];
		new SleepTimelineTabTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
	}


	private void loadTimelineChart()
	{
		initTimeLineChart();
		setTimelineRenderingStyle();
	}

	private TimeSeries mDeepSleepSeriesTimeline;
	private TimeSeries mLightSleepSeriesTimeline;
	private TimeSeries mAwakeSeriesTimeline;
	private TimeSeries mFakeSeriesTimeline;


	private void initTimeLineChart()
	{

		mDatasetTimeline = new XYMultipleSeriesDataset();
		mDeepSleepSeriesTimeline = new TimeSeries("DeepSleep");
		mLightSleepSeriesTimeline = new TimeSeries("LightSleep");
		mAwakeSeriesTimeline = new TimeSeries("Awake");
		mFakeSeriesTimeline = new TimeSeries("Fake");

		mRendererTimeline = new XYMultipleSeriesRenderer();

		// Series order must match the colors array below: renderer i colors series i. The order is
		// fake, awake, light, deep.
		mDatasetTimeline.addSeries(mFakeSeriesTimeline);
		mDatasetTimeline.addSeries(mAwakeSeriesTimeline);
		mDatasetTimeline.addSeries(mLightSleepSeriesTimeline);
		mDatasetTimeline.addSeries(mDeepSleepSeriesTimeline);


		int[] colors = new int[]{getResources().getColor(R.color.sleep_graph_fake_bar),
				getResources().getColor(R.color.sleep_graph_awake_bar),
				getResources().getColor(R.color.sleep_graph_light_sleep_bar),
				getResources().getColor(R.color.sleep_graph_deep_sleep_bar)};

		XYSeriesRenderer r;
		for (int i = 0;i < 4;i++)
		{
			r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			mRendererTimeline.addSeriesRenderer(r);
		}
	}


	private void setTimelineRenderingStyle()
	{
		mRendererTimeline.setBackgroundColor(getResources().getColor(R.color.ilink_white));
		mRendererTimeline.setMarginsColor(getResources().getColor(R.color.ilink_white));
		mRendererTimeline.setGridColor(getResources().getColor(R.color.graph_grid));
		mRendererTimeline.setShowCustomTextGridY(true);
		mRendererTimeline.setAntialiasing(true);
		mRendererTimeline.setPanEnabled(false, false);
		mRendererTimeline.setZoomEnabled(false, false);
		mRendererTimeline.setZoomButtonsVisible(false);
		mRendererTimeline.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
		mRendererTimeline.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
		mRendererTimeline.setLabelsColor(getResources().getColor(R.color.graph_axis_text));
		mRendererTimeline.setXLabelsAlign(Paint.Align.CENTER);
		mRendererTimeline.setYLabelsAlign(Paint.Align.LEFT);
		mRendererTimeline.setBarSpacing(0.0);
		// Bar width uses Constants.multiplicationFactor, while the sizes below use the field
		// multiplicationFactor. The two are separate values and can differ.
		mRendererTimeline.setBarWidth((float) (5 * Constants.multiplicationFactor));
		mRendererTimeline.setInScroll(true);
		mRendererTimeline.setShowLegend(false);
		mRendererTimeline.setLabelsTextSize(10 * multiplicationFactor);
		mRendererTimeline.setShowTickMarks(false);
		mRendererTimeline.setYLabelsVerticalPadding(-2 * multiplicationFactor);

		if(Constants.multiplicationFactor==1.0)
		{
			mRendererTimeline.setMargins(new int[]{(int) (15 * multiplicationFactor), (int) (48 * multiplicationFactor),(int) (5* multiplicationFactor), 0});
		}
		else
		{
			mRendererTimeline.setMargins(new int[]{(int) (10 * multiplicationFactor), (int) (50 * multiplicationFactor),(int) (5* multiplicationFactor), 0});
		}

		mRendererTimeline.setYLabelsPadding(48 * multiplicationFactor);
		mRendererTimeline.setShowAlternateLines(true);
		mRendererTimeline.setAlternateLineHeight(20 * multiplicationFactor);
		mRendererTimeline.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));
	}

	private void loadTimelineChartData(int masterId)
	{
		if (sleepTimelineDetails != null && sleepTimelineDetails.size() > 0){
			// timelineTabPosition may equal the list size and still pass this check.
			if (timelineTabPosition <=  sleepTimelineDetails.size())
			{
				fillTimelineData(masterId);
				mChartTimeline.repaint();
			}
		}else{
			mDeepSleepSeriesTimeline.clear();
			mLightSleepSeriesTimeline.clear();
			mAwakeSeriesTimeline.clear();
			mFakeSeriesTimeline.clear();
			mChartTimeline.repaint();
		}
	}

	private void fillTimelineData(int masterId)
	{
		ArrayList<SleepDetails> sleepDetails = mSleepDataHelper.selectSleepDetailsByMasterId(masterId);
		// The series are cleared before the axis labels are set, so bars from the previous master
		// id never mix with the new ones.
		mDeepSleepSeriesTimeline.clear();
		mLightSleepSeriesTimeline.clear();
		mAwakeSeriesTimeline.clear();
		mFakeSeriesTimeline.clear();
		if (sleepDetails.size() > 0)
		{
			tvNoDataTimeline.setVisibility(View.INVISIBLE);

			setTimelineXAxisLabels(sleepDetails);
			setTimelineYAxisLabels();
		} else
		{
			tvNoDataTimeline.setVisibility(View.VISIBLE);
		}
	}

}
