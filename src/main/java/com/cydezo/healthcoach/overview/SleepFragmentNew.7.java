package com.cydezo.healthcoach.overview;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepFragmentNew extends Fragment implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger(SleepFragmentNew.class);

    private static final String TAG = SleepFragmentNew.class.getSimpleName();

    private SleepListAdapter mAdapter;
    private String strLastTimestamp;
    private int requestFrom;
    private int noOfMeasurements;
    private SleepDataHelper mSleepDataHelper;
    private ArrayList<SleepMeasurements> mSleepMeasurementList;

    //Graph Data
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    private CenteringTabLayout mTabLayout;
    private float multiplicationFactor;
    private int currentPosition;
    private String currentGraphType;
    private TimeSeries mDeepSleepSeries;
    private TimeSeries mLightSleepSeries;
    private TimeSeries mAwakeSeries;
    private TimeSeries mGoalSleepSeries;
    private GraphicalView mChart;
    private int overViewCurrentMeasurementId;
    private boolean isRecordUpdatedForGraphAndDatalist;
    //Graph Data

    //Timeline data
    private List<GraphData> sleepTimelineDetails;
    private LinearLayout graphLayoutSleepTimeLine;
    private TimeSeries mDeepSleepSeriesTimeline;
    private int masterId;

    private CenteringTabLayout mTabLayoutTimeline;

    private int barWidth;
    //Timeline data

    //Timeline data
    private XYMultipleSeriesRenderer mRendererTimeline;
    private TimeSeries mLightSleepSeriesTimeline;
    private TimeSeries mAwakeSeriesTimeline;
    private TimeSeries mFakeSeriesTimeline;
    private GraphicalView mChartTimeline;
    //Timeline data

    private void setTimelineXAxisLabels(ArrayList<SleepDetails> sleepDetailsListFinal) {
        if (sleepDetailsListFinal.size() > 0) {

            int fakeValueCount = 0;
            mRendererTimeline.clearXTextLabels();

            // Parses the stored timestamps in the device's default locale; any entry that fails to
            // parse is logged and skipped, so that entry adds no bar and does not move the
            // 10-minute gap filling forward.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            int DAILY_IN_MINUTE = 60 * 8;

            Calendar calHourMonth = Calendar.getInstance();
            try {
                calHourMonth.setTime(format.parse(sleepDetailsListFinal.get(0).getDatetime()));
                // Pads backwards from the first sample to the top of its hour in 10-minute steps.
                // For example, a first sample at 23:37 gives 37 / 10 = 3 fake points, at 23:27,
                // 23:17 and 23:07. These fill the chart's slot count so the bar width is computed
                // against a whole hour.
                int diffInHour = calHourMonth.get(Calendar.MINUTE);
                int i = diffInHour / 10;
                while (i > 0)
                {
                    int minutes = calHourMonth.get(Calendar.MINUTE) - 10;
                    calHourMonth.set(Calendar.MINUTE, minutes);
                    mFakeSeriesTimeline.add(calHourMonth.getTime(), 1);
                    fakeValueCount++;
                    i--;
                }
            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }


            Date startTime = null;
            Date endTime = null;
            Calendar cal = null;
            for (int i = 0; i < sleepDetailsListFinal.size(); i++) {
                try {

                    Date sleepTime = format.parse(sleepDetailsListFinal.get(i).getDatetime());
                    if (i == 0) {
                        startTime = sleepTime;
                    }
                    if (i == sleepDetailsListFinal.size() - 1) {
                        endTime = sleepTime;
                    }
                    // Nothing is compared for the first entry. On every later entry, any 10-minute
                    // slot still before this sample is filled with a fake point, so gaps in the
                    // recording show as filler bars rather than a stretched bar. The slots are
                    // counted from the previous sample's own minute.
                    if (cal == null) {
                        cal = Calendar.getInstance();
                    } else {
                        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 10);
                        while (cal.getTimeInMillis() < sleepTime.getTime()) {
                            mFakeSeriesTimeline.add(cal.getTime(), 1);
                            fakeValueCount++;
                            cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 10);
                        }
                    }
                    // The byte value sets the sleep stage: below 16 is deep sleep, 16 to 31 is
                    // light sleep, and 32 or more is awake. Each stage is plotted at its enum
                    // value plus one, so level 0 on the y axis stays empty.
                    if (sleepDetailsListFinal.get(i).getByteValue() < 16) //deep sleep
                    {
                        mDeepSleepSeriesTimeline.add(sleepTime, com.obbetia.connect.healthmanager.core.util.Enumeration.SleepType.DEEPSLEEP.getValue() + 1);
                    } else if (sleepDetailsListFinal.get(i).getByteValue() < 32) //light sleep
                    {
                        mLightSleepSeriesTimeline.add(sleepTime, com.obbetia.connect.healthmanager.core.util.Enumeration.SleepType.LIGHTSLEEP.getValue() + 1);
                    } else //awake
                    {
                        mAwakeSeriesTimeline.add(sleepTime, com.obbetia.connect.healthmanager.core.util.Enumeration.SleepType.AWAKE.getValue() + 1);
                    }
                    // The next entry's gap filling counts from this sample's time, not from the
                    // last fake point.
                    cal.setTime(sleepTime);
                } catch (Exception e) {
                    Log.e(TAG, "setTimelineXAxisLabels()", e);
                    log.error("setTimelineXAxisLabels() - ", e);
                }
            }

            // Pads forward after the last sample until the minute counter reaches 5, which is
            // about the end of its hour. For example, a last sample at 06:20 gives counter 2, so
            // fake points are added at 06:30, 06:40 and 06:50. If no entry parsed, endTime stays
            // null and this step fails.
            Calendar calendarForMin = Calendar.getInstance();
            calendarForMin.setTime(endTime);
            int counter = calendarForMin.get(Calendar.MINUTE) / 10;
            while (counter < 5) {
                calendarForMin.set(Calendar.MINUTE, calendarForMin.get(Calendar.MINUTE) + 10);
                mFakeSeriesTimeline.add(calendarForMin.getTime(), 1);
                counter++;
                fakeValueCount++;
            }

            Date date = calendarForMin.getTime();
            Calendar calendarOfStartTime = Calendar.getInstance();
            calendarOfStartTime.setTime(startTime);
            // The start is rounded down to the whole hour. Seconds are not cleared, so the first
            // hourly tick keeps the sample's seconds.
            calendarOfStartTime.set(Calendar.MINUTE, 0);
            calendarOfStartTime.set(Calendar.MILLISECOND, 0);
            startTime = calendarOfStartTime.getTime();
            Calendar calendarOfEndTime = Calendar.getInstance();
            calendarOfEndTime.setTime(date);
            // This only adds 10 minutes past the padded end; it does not round to the hour.
            if (calendarOfEndTime.get(Calendar.MINUTE) > 0) {
                calendarOfEndTime.set(Calendar.MINUTE, calendarOfEndTime.get(Calendar.MINUTE) + 10);
                calendarOfEndTime.set(Calendar.MILLISECOND, 0);
            }
            endTime = calendarOfEndTime.getTime();

            // the timeline always spans at least eight hours
            long currentTime = calendarOfEndTime.getTimeInMillis() - calendarOfStartTime.getTimeInMillis();
            if (currentTime < DAILY_IN_MINUTE * 60 * 1000) {
                // The cast applies before the division, so currentTime is truncated to int first.
                // That is safe here only because the span is below 8 hours.
                int remainingTimeToComplete = 8 * 60 - (int) currentTime / 60000;
                calendarOfEndTime.set(Calendar.MINUTE, calendarOfEndTime.get(Calendar.MINUTE) + remainingTimeToComplete);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            calendarOfStartTime.setTime(startTime);
            List<Date> dates = new ArrayList<>();
            // One tick per hour from start to end, both included. The ticks are set through
            // HOUR_OF_DAY, and Calendar's lenient mode carries the change past midnight.
            while (calendarOfStartTime.getTimeInMillis() <= calendarOfEndTime.getTimeInMillis()) {
                dates.add(calendarOfStartTime.getTime());
                calendarOfStartTime.set(Calendar.HOUR_OF_DAY, calendarOfStartTime.get(Calendar.HOUR_OF_DAY) + 1);
            }
            for (int i = 0; i < dates.size(); i++) {
                // Label density depends on the tick count: every 2nd hour up to 12 ticks, every
                // 3rd for 13 to 18, every 4th above 18. The rest get empty labels so the tick
                // positions still exist.
                if (i % 2 == 0 && dates.size() < 13) {
                    mRendererTimeline.addXTextLabel(dates.get(i).getTime(), sdf.format(dates.get(i)));

                } else if (i % 3 == 0 && dates.size() > 12 && dates.size() < 19) {
                    //add label for   3
                    mRendererTimeline.addXTextLabel(dates.get(i).getTime(), sdf.format(dates.get(i)));

                } else if (i % 4 == 0 && dates.size() > 18) {
                    //add label only for 4
                    mRendererTimeline.addXTextLabel(dates.get(i).getTime(), sdf.format(dates.get(i)));
                } else {
                    mRendererTimeline.addXTextLabel(dates.get(i).getTime(), "");
                }
            }
            int maxXaxis = 0;
            calendarOfStartTime.setTime(startTime);
            // The axis is padded by one hour on each side for fewer than 20 ticks, otherwise by
            // two. maxXaxis records the total padding so it can be added to the slot count for the
            // bar width.
            if (dates.size() < 20) {
                calendarOfStartTime.set(Calendar.HOUR_OF_DAY, calendarOfStartTime.get(Calendar.HOUR_OF_DAY) - 1);
                mRendererTimeline.setXAxisMin(calendarOfStartTime.getTimeInMillis());
                maxXaxis += 1;
            } else {
                calendarOfStartTime.set(Calendar.HOUR_OF_DAY, calendarOfStartTime.get(Calendar.HOUR_OF_DAY) - 2);
                mRendererTimeline.setXAxisMin(calendarOfStartTime.getTimeInMillis());
                maxXaxis += 2;
            }
            if (dates.size() < 20) {
                calendarOfEndTime.set(Calendar.HOUR_OF_DAY, calendarOfEndTime.get(Calendar.HOUR_OF_DAY) + 1);
                mRendererTimeline.setXAxisMax(calendarOfEndTime.getTimeInMillis());
                maxXaxis += 1;
            } else {
                calendarOfEndTime.set(Calendar.HOUR_OF_DAY, calendarOfEndTime.get(Calendar.HOUR_OF_DAY) + 2);
                mRendererTimeline.setXAxisMax(calendarOfEndTime.getTimeInMillis());
                maxXaxis += 2;
            }

            barWidth = graphLayoutSleepTimeLine.getMeasuredWidth();
            int divider = 6;
            // The slot count is the hourly intervals plus the padding hours, times six 10-minute
            // slots per hour. For example, 9 ticks with 1 + 1 padding gives (8 + 2) * 6 = 60
            // slots.
            int calculateXaxis = (dates.size() - 1) + maxXaxis;
            int minXaxis = calculateXaxis * divider;

            // Both of the first two branches call the same helper, with the real plus fake sample
            // count. Only a factor of 2 or more uses 85% of the layout width divided over the
            // slots. This needs the layout to be measured already, or the width is 0.
            if (multiplicationFactor <= 1f && multiplicationFactor < 1.5) {
                mRendererTimeline.setBarWidth(GraphDatalistHelper.setTimelineBarWidth(sleepDetailsListFinal.size() + fakeValueCount, barWidth, multiplicationFactor));
            } else if (multiplicationFactor >= 1.5 && multiplicationFactor < 2f) {
                mRendererTimeline.setBarWidth(GraphDatalistHelper.setTimelineBarWidth(sleepDetailsListFinal.size() + fakeValueCount, barWidth, multiplicationFactor));
            } else {
                double convertedBarWidth = barWidth * .85;
                mRendererTimeline.setBarWidth((float) convertedBarWidth / minXaxis);
            }
            // The numeric x labels are turned off so only the hour text labels above appear.
            mRendererTimeline.setXLabels(0);
        }
    }

    private void setTimelineYAxisLabels() {

        mRendererTimeline.setYAxisMin(0);
        // The y range is 0 to 3, matching the stage values plus one: 1 awake, 2 light, 3 deep. The
        // padding is negative and scales with the density factor, which pulls the stage labels
        // toward the axis.
        mRendererTimeline.setYAxisMax(3);
        mRendererTimeline.setYLabelsAlign(Paint.Align.RIGHT);
        mRendererTimeline.setYLabelsVerticalPadding(3f * multiplicationFactor * (-1));
        if (multiplicationFactor == 1.0f) {
            mRendererTimeline.setYLabelsPadding(multiplicationFactor * (-4));
        } else {
            mRendererTimeline.setYLabelsPadding(multiplicationFactor * (-5));
        }
        mRendererTimeline.addYTextLabel(0, "");
        mRendererTimeline.addYTextLabel(1, " " + getResources().getString(R.string.lbl_Awake) + "   ");
        mRendererTimeline.addYTextLabel(2, " " + getResources().getString(R.string.SleepTimeLine_Graph_Light_Sleep) + "   ");
        mRendererTimeline.addYTextLabel(3, " " + getResources().getString(R.string.SleepTimeLine_Graph_Deep_Sleep) + "   ");
        mRendererTimeline.setYLabels(0);
    }

    @Subscribe
    public void onAS80DataTransferFinish(final ActivitySensorDataTransfered as80SensorDataTransfered) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                strLastTimestamp = mSleepDataHelper.getLastSleepMeasurementTimestamp();
                noOfMeasurements = mSleepDataHelper.getMeasurementsCount();
                // If the store has no timestamp or no measurements, every list, series and tab is
                // cleared so the screen shows the empty state instead of stale data.
                if (strLastTimestamp == null || strLastTimestamp.equals("") || noOfMeasurements == 0) {
                    mSleepMeasurementList.clear();
                    sleepTimelineDetails.clear();
                    clearSleepItems();
                    graphDateClassesForDay.clear();
                    graphDateClassesForMonth.clear();
                    graphDateClassesForWeek.clear();
                    graphDateClassesForYear.clear();
                    mDeepSleepSeries.clear();
                    mLightSleepSeries.clear();
                    mAwakeSeries.clear();
                    mGoalSleepSeries.clear();
                    mDeepSleepSeriesTimeline.clear();
                    mLightSleepSeriesTimeline.clear();
                    mAwakeSeriesTimeline.clear();
                    mFakeSeriesTimeline.clear();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideTextViewForNoData();
                            mAdapter.notifyDataSetChanged();
                            mTabLayout.removeAllTabs();
                            mTabLayoutTimeline.removeAllTabs();
                            mChartTimeline.repaint();
                            mChart.repaint();
                        }
                    });
                } else {
                    // If rows are already loaded, it fetches only the range from the last listed
                    // row to the end of the newest stored day. Otherwise it loads the first page
                    // of 50 up to that day's end. The id -1 is passed as given.
                    if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
                        int lastIndex = mSleepMeasurementList.size() - 1;
                        String lastTimeStamp = mSleepMeasurementList.get(lastIndex).getDate();
                        // This uses currentPosition as an index, so it must still be inside the
                        // list.
                        overViewCurrentMeasurementId = mSleepMeasurementList.get(currentPosition).getSleepMasterId();
                        GraphDateClass bodyGraphDateClass = new GraphDateClass();
                        try {

                            calendar.setTime(format1.parse(lastTimeStamp));
                            bodyGraphDateClass.setStartDate(format1.format(calendar.getTime()));

                            calendar.setTime(format1.parse(strLastTimestamp));
                            calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                            bodyGraphDateClass.setEndDate(format1.format(calendar.getTime()));

                            new FetchSleepMeasurementTaskBetweenDates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bodyGraphDateClass);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        MeasurementParam param = new MeasurementParam();
                        param.setId(-1);
                        param.setLimit(50);
                        try {

                            calendar.setTime(format1.parse(strLastTimestamp));
                            calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                            param.setMeasurementDate(format1.format(calendar.getTime()));

                            new FetchSleepMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The flag is set before the graph task starts, so the task sees the change.
                    isRecordUpdatedForGraphAndDatalist = true;
                    new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                    fillTimelineData(masterId);

                    new SleepTimelineTabTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                setSpinnerGraphMode();
            }
        });

    }

    private class MeasurementParam {
        private int id;
        private String measurementDate;
        private int limit;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getMeasurementDate() {
            return measurementDate;
        }

        public void setMeasurementDate(String measurementDate) {
            this.measurementDate = measurementDate;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }
    }
}
