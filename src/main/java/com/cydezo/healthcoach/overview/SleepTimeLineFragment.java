/*
 * Shows one night's sleep as a stacked bar timeline with awake, light and deep sleep totals, and
 * lets the user step between nights with two arrow images. onCreateView builds an empty
 * achartengine chart, then 100 ms later starts SleepTableDataTask, which reads every sleep master
 * record for Constants.USER_ID in the background. Its onPostExecute picks the index to show, sets
 * the arrow states and calls loadChartData, which runs fillData and then setXAxisLabels and
 * setYAxisLabels on the same series objects the chart was created with. The field position is the
 * shared index into sleepMasterData that the arrows move by one. Bus events received while the
 * fragment is resumed either reload the data or only refresh the label texts.
 */
package com.cydezo.healthcoach.overview;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdatePortraitGraphHeaderEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepTimelineGraphEvent;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepTimeLineFragment extends Fragment implements View.OnClickListener {

    /**
     * Values for the "from" argument: with FROM_OVERVIEW the loader always opens on index 0,
     * otherwise it opens on the record whose master id equals the id argument.
     */
    public static final int FROM_DATA_LISTING = 0;
    public static final int FROM_OVERVIEW = 1;
    private static final String TAG = "SleepTimeLineFragment";
    /**
     * Starts as 1, which equals FROM_OVERVIEW; when an arguments bundle exists but has no "from"
     * key, onCreateView sets it to FROM_DATA_LISTING instead.
     */
    public int from = 1;
    public int currentGrapLandScape = 0;
    public boolean fromLandscape = false;
    private View timeLineView = null;
    private LinearLayout graphLayout;
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private TimeSeries mDeepSleepSeries = null;
    private TimeSeries mLightSleepSeries = null;
    private TimeSeries mAwakeSeries = null;
    /**
     * Filler bars of height 1, placed at 10-minute steps where no sample exists, so real samples
     * keep their place on the time axis.
     */
    private TimeSeries mFakeSeries = null;
    private GraphicalView mChart = null;
    /**
     * Screen width divided by 320, set once in onCreateView and used to scale margins, paddings,
     * text size and the bar-width choice.
     */
    private float multiplicationFactor = 0;
    private SleepDataHelper sleepDataHelper = null;
    private TextView tvDate = null;
    private TextView tvTotalTime = null;
    private TextView tvAwakeSleepTime = null;
    private TextView tvLightSleepTime = null;
    private TextView tvDeepSleepTime = null;
    private TextView tvAwakeSleep = null, tvLightSleep = null, tvDeepSleep = null;
    private TextView tvNoData = null;
    private TextView tvDeepSleepHourMin = null, tvLightSleepHourMin = null, tvAwakeSleepHourMin = null;
    private ImageView mImageViewRotationIndicatorNext = null;
    private ImageView mImageViewRotationIndicatorPrevious = null;
    /**
     * Index into sleepMasterData of the night on screen; -1 means none is chosen yet, and
     * loadChartData then clears the chart.
     */
    private int position = -1;
    private int totalSleep = 0;
    private int awake = 0;
    private int lightSleep = 0;
    private int deepSleep = 0;
    /**
     * Refilled in place by onPostExecute, so position must be checked against its new size after
     * each load.
     */
    private List<SleepMeasurements> sleepMasterData = new ArrayList<SleepMeasurements>();

    /**
     * Master id passed in the arguments; only used to pick the starting index when the fragment is
     * not opened from the overview.
     */
    private int id;
    private Handler mHandler = new Handler();
    private Typeface mDigitalTypeFace = null;
    private final Logger log = LoggerFactory.getLogger(SleepTimeLineFragment.class);
    /**
     * Holds the measured pixel width of graphLayout, which setXAxisLabels re-reads before it sizes
     * the bars.
     */
    private int barWidth = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        timeLineView = inflater.inflate(R.layout.activity_sleep_timeline_chart, container, false);
        mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
        sleepDataHelper = new SleepDataHelper(getActivity().getApplicationContext());
        tvDeepSleepHourMin = (TextView) timeLineView.findViewById(R.id.tvDeepSleepHourMin);
        tvLightSleepHourMin = (TextView) timeLineView.findViewById(R.id.tvLightSleepHourMin);
        tvAwakeSleepHourMin = (TextView) timeLineView.findViewById(R.id.tvAwakeSleepHourMin);
        tvDate = (TextView) timeLineView.findViewById(R.id.tvDate);
        tvTotalTime = (TextView) timeLineView.findViewById(R.id.tvTotalTime);
        tvAwakeSleepTime = (TextView) timeLineView.findViewById(R.id.tvAwakeSleepTimeValue);
        tvLightSleepTime = (TextView) timeLineView.findViewById(R.id.tvLightSleepTimeValue);
        tvDeepSleepTime = (TextView) timeLineView.findViewById(R.id.tvDeepSleepTimeValue);
        tvAwakeSleep = (TextView) timeLineView.findViewById(R.id.tvAwakeSleepTime);
        tvLightSleep = (TextView) timeLineView.findViewById(R.id.tvLightSleepTime);
        tvDeepSleep = (TextView) timeLineView.findViewById(R.id.tvDeepSleepTime);
        tvNoData = (TextView) timeLineView.findViewById(R.id.tvNoData);
        tvNoData.setVisibility(View.INVISIBLE);
        mImageViewRotationIndicatorPrevious = (ImageView) timeLineView.findViewById(R.id.imgRotationIndicatorPrevious);
        mImageViewRotationIndicatorNext = (ImageView) timeLineView.findViewById(R.id.imgRotationIndicatorNext);
        tvTotalTime.setTypeface(mDigitalTypeFace);
        mImageViewRotationIndicatorNext.setOnClickListener(this);
        mImageViewRotationIndicatorPrevious.setOnClickListener(this);
        multiplicationFactor = getMultiplicationFactor();
        graphLayout = (LinearLayout) timeLineView.findViewById(R.id.graphLayout);
        // A measure with spec 0 is unspecified, so this reads the layout's wanted width before any
        // layout pass has happened.
        graphLayout.measure(0, 0);
        barWidth = graphLayout.getMeasuredWidth();
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            id = bundle.getInt("id", 0);
            from = bundle.getInt("from", FROM_DATA_LISTING);
        }
        // Must run before getBarChartView, because it creates mDataset and mRenderer; later loads
        // clear and refill these same series so the chart view keeps drawing them.
        loadChart();
        mChart = ChartFactory.getBarChartView(getActivity().getApplicationContext(), mDataset, mRenderer, BarChart.Type.STACKED);
        mChart.setBackgroundResource(R.color.ilink_white);
        mRenderer.setSelectableBuffer(20);
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        graphLayout.addView(mChart, linearParam);
        // The delayed post runs the database read on the thread pool; onPreExecute cancels the
        // task if the view was never inflated.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                new SleepTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
        return timeLineView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Reloads only when a shared flag asks for it; only the timeline flag is reset here,
            // isDateTimeFormatChange stays as it is.
            if (Constants.isSleepTimelineGraphNeedToUpdate || Constants.isDateTimeFormatChange) {
                Constants.isSleepTimelineGraphNeedToUpdate = false;
                updateView();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        new SleepTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, 100);
            }
        }
        // Registration in onResume paired with unregistration in onPause means the @Subscribe
        // methods below are only called while the fragment is resumed.
        BleApi.getNotificationInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BleApi.getNotificationInstance().unregister(this);
    }

    @Subscribe
    public void onUpdateSleepTimeline(UpdateSleepTimelineGraphEvent event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Constants.isSleepTimelineGraphNeedToUpdate) {
                    Constants.isSleepTimelineGraphNeedToUpdate = false;
                    updateView();
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            new SleepTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, 100);

                }
            }
        });
    }

    @Subscribe
    public void onUpdateGraph(UpdatePortraitGraphHeaderEvent event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateView();
            }
        });
    }

    /**
     * Creates the dataset, series and renderers and then applies the fixed style; the order
     * matters because setRenderingStyle writes into the renderer that initChart creates.
     */
    public void loadChart() {
        initChart();
        setRenderingStyle();
    }

    /**
     * Draws the night at position: fillData refills the series and totals, repaint redraws the
     * chart, and setValues writes the totals into the text views.
     */
    public void loadChartData() {
        if (sleepMasterData != null && sleepMasterData.size() > 0) {
            fillData(sleepMasterData.get(position).getSleepMasterId());
            mChart.repaint();
            setDate(position);
            setValues();
        }
        // With no night chosen, all four series are emptied so the chart shows no bars.
        if (position == -1) {
            mDeepSleepSeries.clear();
            mLightSleepSeries.clear();
            mAwakeSeries.clear();
            mFakeSeries.clear();
            mChart.repaint();
        }
    }

    /**
     * The stored date text is parsed as yyyy-MM-dd HH:mm:ss and shown in Constants.DATE_FORMAT; if
     * parsing fails, tvDate keeps its previous text.
     */
    public void setDate(int position) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String dateFromOverview = sleepMasterData.get(position).getDate();
        Date startDate = null;
        try {
            startDate = sdf.parse(dateFromOverview);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
        if (startDate != null) {
            String date = dateFormat.format(startDate);
            tvDate.setText(date);
        }

    }

    @Override
    public void onClick(View v) {
        // Next lowers position by one and Previous raises it; Next is disabled at index 0 and
        // Previous at the last index. Example with three records at index 1: Next gives 0, which
        // disables Next and enables Previous.
        switch (v.getId()) {
            case R.id.imgRotationIndicatorNext:
                position = position - 1;
                loadChartData();
                if (position == 0 && sleepMasterData.size() > 1) {
                    mImageViewRotationIndicatorNext.setEnabled(false);
                    mImageViewRotationIndicatorNext.setImageResource(R.drawable.white_arrow_disable);
                    mImageViewRotationIndicatorPrevious.setEnabled(true);
                    mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow);
                } else if (position == 0) {
                    mImageViewRotationIndicatorNext.setEnabled(false);
                    mImageViewRotationIndicatorNext.setImageResource(R.drawable.white_arrow_disable);
                } else {
                    mImageViewRotationIndicatorNext.setEnabled(true);
                    mImageViewRotationIndicatorNext.setImageResource(R.drawable.white_arrow);
                    mImageViewRotationIndicatorPrevious.setEnabled(true);
                    mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow);
                }
                break;
            case R.id.imgRotationIndicatorPrevious:
                position = position + 1;
                loadChartData();
                // Mirror of the Next case: at the last index Previous is disabled, and Next is
                // enabled again only when there is more than one record.
                if (position == sleepMasterData.size() - 1 && sleepMasterData.size() > 1) {
                    mImageViewRotationIndicatorPrevious.setEnabled(false);
                    mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow_disable);
                    mImageViewRotationIndicatorNext.setEnabled(true);
                    mImageViewRotationIndicatorNext.setImageResource(R.drawable.white_arrow);
                } else if (position == sleepMasterData.size() - 1) {
                    mImageViewRotationIndicatorPrevious.setEnabled(false);
                    mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow_disable);
                } else {
                    mImageViewRotationIndicatorPrevious.setEnabled(true);
                    mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow);
                    mImageViewRotationIndicatorNext.setEnabled(true);
                    mImageViewRotationIndicatorNext.setImageResource(R.drawable.white_arrow);
                }
                break;
        }
    }

    /**
     * Reads the sleep master list off the UI thread and applies it on the UI thread in
     * onPostExecute.
     */
    private class SleepTableDataTask extends AsyncTask<Void, Void, ArrayList<SleepMeasurements>> {

        @Override
        protected ArrayList<SleepMeasurements> doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            // Returns all master records for the current user; a cancelled task returns null
            // instead.
            return sleepDataHelper.selectSleepMeasurementsByUserId(Constants.USER_ID);
        }

        @Override
        protected void onPostExecute(ArrayList<SleepMeasurements> result) {
            // A null result leaves the list, position and views unchanged.
            if (result != null) {
                sleepMasterData.clear();
                sleepMasterData.addAll(result);
                if (sleepMasterData.size() > 0) {
                    // The item whose master id matches the id argument is selected. If none
                    // matches, position keeps its earlier value, limited to the last index.
                    for (int i = 0; i < sleepMasterData.size(); i++) {
                        if (id == sleepMasterData.get(i).getSleepMasterId()) {
                            position = i;
                            break;
                        }
                    }
                    // Keeps an earlier index valid after the list shrinks; for example, position 5
                    // with a new list of 3 becomes 2.
                    if (position >= sleepMasterData.size()) {
                        position = sleepMasterData.size() - 1;
                    }
                    if (position > -1 || from == FROM_OVERVIEW) {
                        if (from == FROM_OVERVIEW) {//from overview
                            // From the overview the index is forced to 0 whatever the id match,
                            // with Next disabled and Previous enabled only if there is more than
                            // one record.
                            position = 0;
                            if (sleepMasterData.size() == 1) {
                                mImageViewRotationIndicatorNext.setEnabled(false);
                                mImageViewRotationIndicatorNext.setImageResource(R.drawable.white_arrow_disable);
                                mImageViewRotationIndicatorPrevious.setEnabled(false);
                                mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow_disable);
                            } else {
                                mImageViewRotationIndicatorNext.setEnabled(false);
                                mImageViewRotationIndicatorNext.setImageResource(R.drawable.white_arrow_disable);
                                mImageViewRotationIndicatorPrevious.setEnabled(true);
                                mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow);
                            }
                        } else {
                            // Arrow states by index: at 0 Next is off, at the last index Previous
                            // is off, and in between both are on.
                            if (position == 0) {
                                if (sleepMasterData.size() > 1) {
                                    mImageViewRotationIndicatorPrevious.setEnabled(true);
                                    mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow);
                                } else {
                                    mImageViewRotationIndicatorPrevious.setEnabled(false);
                                    mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow_disable);
                                }

                                mImageViewRotationIndicatorNext.setEnabled(false);
                                mImageViewRotationIndicatorNext.setImageResource(R.drawable.white_arrow_disable);
                            } else if (position == sleepMasterData.size() - 1) {
                                mImageViewRotationIndicatorPrevious.setEnabled(false);
                                mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow_disable);
                                mImageViewRotationIndicatorNext.setEnabled(true);
                                mImageViewRotationIndicatorNext.setImageResource(R.drawable.white_arrow);
                            } else {
                                mImageViewRotationIndicatorPrevious.setEnabled(true);
                                mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow);
                                mImageViewRotationIndicatorNext.setEnabled(true);
                                mImageViewRotationIndicatorNext.setImageResource(R.drawable.white_arrow);
                            }

                        }
                        tvNoData.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // An empty list disables both arrows, zeroes the four totals, clears the date
                    // and shows the no-data text.
                    mImageViewRotationIndicatorNext.setEnabled(false);
                    mImageViewRotationIndicatorNext.setImageResource(R.drawable.white_arrow_disable);
                    mImageViewRotationIndicatorPrevious.setEnabled(false);
                    mImageViewRotationIndicatorPrevious.setImageResource(R.drawable.white_arrow_disable);
                    totalSleep = 0;
                    awake = 0;
                    lightSleep = 0;
                    deepSleep = 0;
                    tvDate.setText("");
                    setValues();
                    tvNoData.setVisibility(View.VISIBLE);
                }
                // Runs for both branches; with an empty list it draws nothing new, and with
                // position still -1 it clears the series.
                loadChartData();
            }
        }

        @Override
        protected void onPreExecute() {
            // Without an inflated view there is nothing to fill, so the task cancels itself before
            // doInBackground.
            if (timeLineView == null) {
                this.cancel(true);
            }
        }

    }

    /**
     * The argument is the master id of the night at position; its detail samples are read on the
     * calling thread.
     */
    public void fillData(int id) {
        ArrayList<SleepDetails> sleepDetails = sleepDataHelper.selectSleepDetailsByMasterId(id);
        // All four series are emptied first so bars from the previously shown night do not stay on
        // the chart.
        mDeepSleepSeries.clear();
        mLightSleepSeries.clear();
        mAwakeSeries.clear();
        mFakeSeries.clear();

        setDate(position);
        // The totals come from the night's master record, with or without detail samples, as the
        // sleep list shows them. Total sleep counts light plus deep only, not awake.
        SleepMeasurements sleepMeasurements = sleepMasterData.get(position);
        awake = sleepMeasurements.getAwake();
        lightSleep = sleepMeasurements.getLightSleep();
        deepSleep = sleepMeasurements.getDeepSleep();
        totalSleep = lightSleep + deepSleep;
        // Without detail samples the series stay empty and the axes keep their earlier labels;
        // only the totals and the no-data text change.
        if (sleepDetails.size() > 0) {
            tvNoData.setVisibility(View.INVISIBLE);
            setXAxisLabels(sleepDetails);
            setYAxisLabels();
        } else {
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The four totals are minute counts turned into display text by
     * Utilities.convertMinutesIntoTime.
     */
    public void setValues() {
        tvTotalTime.setText(Utilities.convertMinutesIntoTime(totalSleep, true));
        tvAwakeSleepTime.setText(Utilities.convertMinutesIntoTime(awake, true));
        tvLightSleepTime.setText(Utilities.convertMinutesIntoTime(lightSleep, true));
        tvDeepSleepTime.setText(Utilities.convertMinutesIntoTime(deepSleep, true));
    }

    /**
     * Fills the series from 10-minute samples, adds filler bars at the start, in gaps and at the
     * end, then sets hourly X labels, the axis range and the bar width.
     */
    public void setXAxisLabels(ArrayList<SleepDetails> sleepDetails) {
        if (sleepDetails.size() > 0) {
            mRenderer.clearXTextLabels();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            int fakeBarCount = 0;
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(sdf.parse(sleepDetails.get(0).getDatetime()));

                // Leading filler back toward the start of the hour: a first sample at 23:37 gives
                // 3 steps, adding bars at 23:27, 23:17 and 23:07.
                int times = calendar.get(Calendar.MINUTE) / 10;

                while (times > 0) {
                    calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - 10);
                    mFakeSeries.add(calendar.getTime(), 1);
                    fakeBarCount++;
                    times--;
                }

            } catch (Exception e1) {
                Log.e(TAG, "setXAxisLabels()", e1);
                log.error("setXAxisLabels() - ", e1);
            }
            Date sleepStartDatetime = null, sleepEndDatetime = null;
            int count = 0;
            Calendar c = null;
            for (SleepDetails details : sleepDetails) {
                try {
                    Date date = sdf.parse(details.getDatetime());
                    if (count == 0) {
                        sleepStartDatetime = date;
                    }
                    if (count == sleepDetails.size() - 1) {
                        sleepEndDatetime = date;
                    }
                    // c holds the previous sample time; it steps 10 minutes at a time and adds a
                    // filler bar for each step still before this sample. Previous 23:37 and
                    // current 00:07 add bars at 23:47 and 23:57.
                    if (c != null) {
                        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) + 10);
                        while (c.getTimeInMillis() < date.getTime()) {
                            mFakeSeries.add(c.getTime(), 1);
                            fakeBarCount++;
                            c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) + 10);
                        }
                    } else {
                        c = Calendar.getInstance();
                    }
                    // The sample's byte value picks the stage: below 16 is deep, below 32 is light
                    // and anything else is awake; the bar height is the stage value plus one,
                    // matching the Y labels 1 to 3.
                    if (details.getByteValue() < 16) {
                        mDeepSleepSeries.add(date, Enumeration.SleepType.DEEPSLEEP.getValue() + 1);
                    } else if (details.getByteValue() < 32) {
                        mLightSleepSeries.add(date, Enumeration.SleepType.LIGHTSLEEP.getValue() + 1);
                    } else {
                        mAwakeSeries.add(date, Enumeration.SleepType.AWAKE.getValue() + 1);
                    }
                    c.setTime(date);
                } catch (Exception e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                count++;
            }

            // Trailing filler up to the last 10-minute slot of the hour: a last sample at 06:12
            // starts at 1 and adds bars at 06:22, 06:32, 06:42 and 06:52, while 06:55 adds none.
            Calendar c1 = Calendar.getInstance();
            c1.setTime(sleepEndDatetime);

            int minutes = c1.get(Calendar.MINUTE) / 10;
            while (minutes < 5) {
                c1.set(Calendar.MINUTE, c1.get(Calendar.MINUTE) + 10);
                mFakeSeries.add(c1.getTime(), 1);
                fakeBarCount++;
                minutes++;
            }
            Date maxDate = c1.getTime();
            Calendar calendar1 = Calendar.getInstance();

            // The axis starts at the full hour of the first sample, with minutes and milliseconds
            // set to 0.
            calendar1.setTime(sleepStartDatetime);
            calendar1.set(Calendar.MINUTE, 0);
            calendar1.set(Calendar.MILLISECOND, 0);
            Date startDate = calendar1.getTime();

            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(maxDate);
            // When the padded end is not on the hour, it moves 10 minutes later, for example 06:52
            // to 07:02.
            if (calendar2.get(Calendar.MINUTE) > 0) {
                calendar2.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE) + 10);
                calendar2.set(Calendar.MILLISECOND, 0);
            }
            calendar1.getTime();

            Date endDate = calendar2.getTime();

            long diff = endDate.getTime() - calendar1.getTimeInMillis();
            // Spans shorter than 8 hours are stretched to 480 minutes: start 23:00 with end 04:02
            // gives 302 minutes, so 178 are added and the end becomes 07:00.
            if (diff < 28800000) { // 8*60*60*1000 8hours
                int min = (int) (diff / (60 * 1000));
                min = 480 - min;
                calendar2.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE) + min);
            }

            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            calendar1.setTime(startDate);

            ArrayList<Date> timeList = new ArrayList<Date>();
            // One entry per hour from the start up to and including the end, for example 23:00 to
            // 07:00 gives 9 entries.
            while (calendar1.getTimeInMillis() <= calendar2.getTimeInMillis()) {

                timeList.add(calendar1.getTime());
                calendar1.set(Calendar.HOUR_OF_DAY, calendar1.get(Calendar.HOUR_OF_DAY) + 1);
            }

            // Label spacing depends on the number of hours: under 13 every second hour, 13 to 18
            // every third, 19 or more every fourth; the other hours get empty labels. With 9
            // entries, labels appear at 23:00, 01:00, 03:00, 05:00 and 07:00.
            for (int i = 0; i < timeList.size(); i++) {
                if (i % 2 == 0 && timeList.size() < 13) {
                    mRenderer.addXTextLabel(timeList.get(i).getTime(), timeFormat.format(timeList.get(i)));
                } else if (i % 3 == 0 && timeList.size() > 12 && timeList.size() < 19) {
                    mRenderer.addXTextLabel(timeList.get(i).getTime(), timeFormat.format(timeList.get(i)));
                } else if (i % 4 == 0 && timeList.size() > 18) {
                    mRenderer.addXTextLabel(timeList.get(i).getTime(), timeFormat.format(timeList.get(i)));
                } else {
                    mRenderer.addXTextLabel(timeList.get(i).getTime(), "");
                }
            }
            // Pads the axis by one hour on each side for fewer than 20 hourly entries, or by two
            // hours otherwise; extraTime counts those added hours, so it ends as 2 or 4.
            int extraTime = 0;
            calendar1.setTime(startDate);
            if (timeList.size() < 20) {
                extraTime = 1;
                calendar1.set(Calendar.HOUR_OF_DAY, calendar1.get(Calendar.HOUR_OF_DAY) - 1);
                mRenderer.setXAxisMin(calendar1.getTimeInMillis());
            } else {
                extraTime = 2;
                calendar1.set(Calendar.HOUR_OF_DAY, calendar1.get(Calendar.HOUR_OF_DAY) - 2);
                mRenderer.setXAxisMin(calendar1.getTimeInMillis());
            }
            if (timeList.size() < 20) {
                extraTime++;
                calendar2.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY) + 1);
                mRenderer.setXAxisMax(calendar2.getTimeInMillis());
            } else {
                extraTime = extraTime + 2;
                calendar2.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY) + 2);
                mRenderer.setXAxisMax(calendar2.getTimeInMillis());
            }
            barWidth = graphLayout.getMeasuredWidth();
            int totalBars = 0;
            // Six 10-minute slots per hour of axis: 9 entries plus 2 padding hours give (8 + 2) *
            // 6 = 60 bars.
            totalBars = ((timeList.size() - 1) + extraTime) * 6;
            // A factor up to 1, or from 1.5 to under 2, sizes bars through GraphDatalistHelper
            // using the count of real plus filler bars; any other factor spreads 85% of the layout
            // width over totalBars, for example 1080 * 0.85 / 60 = 15.3 pixels.
            if (multiplicationFactor <= 1 && multiplicationFactor < 1.5) {
                mRenderer.setBarWidth(GraphDatalistHelper.setTimelineBarWidth(sleepDetails.size() + fakeBarCount, barWidth, multiplicationFactor));
            } else if (multiplicationFactor < 2 && multiplicationFactor >= 1.5) {
                mRenderer.setBarWidth(GraphDatalistHelper.setTimelineBarWidth(sleepDetails.size() + fakeBarCount, barWidth, multiplicationFactor));
            } else {
                double totalWidth = (double) barWidth * 0.85;
                mRenderer.setBarWidth((float) totalWidth / totalBars);
            }
            // Turns off the automatic numeric X labels so that only the text labels added above
            // are shown.
            mRenderer.setXLabels(0);
        }

    }

    /**
     * The Y range 0 to 3 matches the bar heights 1 to 3 set in setXAxisLabels, and automatic Y
     * labels are turned off so only the stage names show.
     */
    public void setYAxisLabels() {
        mRenderer.setYAxisMin(0.0);
        mRenderer.setYAxisMax(3.0);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setYLabelsVerticalPadding(-3 * multiplicationFactor);
        if (multiplicationFactor == 1) {
            mRenderer.setYLabelsPadding(-4 * multiplicationFactor);
        } else {
            mRenderer.setYLabelsPadding(-5 * multiplicationFactor);
        }
        // The spaces around each name keep it apart from the axis; level 0 gets an empty label.
        mRenderer.addYTextLabel(0.0, "");
        mRenderer.addYTextLabel(1.0, " " + getResources().getString(R.string.lbl_Awake) + "   ");
        mRenderer.addYTextLabel(2.0, " " + getResources().getString(R.string.SleepTimeLine_Graph_Light_Sleep) + "   ");
        mRenderer.addYTextLabel(3.0, " " + getResources().getString(R.string.SleepTimeLine_Graph_Deep_Sleep) + "   ");
        mRenderer.setYLabels(0);

    }

    /**
     * The dataset order, filler, awake, light and deep, must match the colour order below, because
     * each series renderer is tied to a series by its index.
     */
    public void initChart() {
        mDataset = new XYMultipleSeriesDataset();
        mDeepSleepSeries = new TimeSeries("DeepSleep");
        mLightSleepSeries = new TimeSeries("LightSleep");
        mAwakeSeries = new TimeSeries("Awake");
        mFakeSeries = new TimeSeries("Fake");
        mRenderer = new XYMultipleSeriesRenderer();
        mDataset.addSeries(mFakeSeries);
        mDataset.addSeries(mAwakeSeries);
        mDataset.addSeries(mLightSleepSeries);
        mDataset.addSeries(mDeepSleepSeries);
        int[] colors = new int[]{getResources().getColor(R.color.sleep_graph_fake_bar), getResources().getColor(R.color.sleep_graph_awake_bar), getResources().getColor(R.color.sleep_graph_light_sleep_bar), getResources().getColor(R.color.sleep_graph_deep_sleep_bar)};
        for (int color : colors) {
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            renderer.setColor(color);

            mRenderer.addSeriesRenderer(renderer);
        }

    }

    /**
     * Fixed look of the chart: no pan, zoom or legend, white background and alternate line
     * shading; sizes scale with multiplicationFactor.
     */
    public void setRenderingStyle() {
        mRenderer.setBackgroundColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setMarginsColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setAntialiasing(true);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
        mRenderer.setLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.LEFT);
        mRenderer.setBarSpacing(0.0);
        // Only a starting width; setXAxisLabels sets the real bar width each time a night is
        // drawn.
        mRenderer.setBarWidth((float) (Constants.multiplicationFactor * 5.0));
        mRenderer.setInScroll(true);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(10 * multiplicationFactor);
        mRenderer.setShowTickMarks(false);
        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);

        if (Constants.multiplicationFactor == 1) {
            // achartengine margins are top, left, bottom and right; the left margin leaves room
            // for the stage names.
            mRenderer.setMargins(new int[]{(int) (15 * multiplicationFactor), (int) (48 * multiplicationFactor), (int) (5 * multiplicationFactor), 0});
        } else {
            mRenderer.setMargins(new int[]{(int) (10 * multiplicationFactor), (int) (50 * multiplicationFactor), (int) (5 * multiplicationFactor), 0});
        }
        mRenderer.setYLabelsPadding(48 * multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(20 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));

    }

    /**
     * The width is read from the activity's default display, so a 1080-pixel-wide screen gives
     * 3.375 and a 320-pixel one gives 1.0.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        return mMetrics.widthPixels / 320.0F;
    }

    /**
     * Returns min, max and interval for a Y axis around the given range, or null when both values
     * are 0. Example: 100 and 700 give diff 600 and interval 120, rounded to 0 and 720, then
     * widened to -120 and 840, and the minimum is raised to 0, so the result is [0, 840, 120].
     */
    public int[] getYAxisMaxAndMinValues(int minValue, int maxValue) {
        int[] values = new int[3];
        int interval, tempMax, tempMin;
        // A flat range gets 120 of room on each side with a 60 step, for example 300 gives 180 to
        // 420.
        if (maxValue == minValue) {
            interval = 60;
            tempMax = maxValue + 120;
            tempMin = minValue - 120;
            if (maxValue == 0) {
                return null;
            }
        } else {
            interval = 120;
            int diff = maxValue - minValue;
            if (diff < 300) {
                interval = 60;
            }
            tempMax = maxValue;
            tempMin = minValue;
            if (minValue % interval == 0) {
                tempMin = minValue;
            } else {
                tempMin = minValue - minValue % interval;
            }
            if (tempMin < 0) {
                tempMin = 0;
            }
            if (tempMax % interval == 0) {
                tempMax = maxValue;
            } else {
                tempMax = maxValue + (interval - maxValue % interval);
            }

            // A range over 300 uses a step of 60 per whole 300 of range; a range of exactly 300 or
            // less uses 60.
            int multiplicationFactor = diff / 300;
            if (diff > 300) {
                interval = multiplicationFactor * 60;
                tempMax = getFinalEndValue(tempMax, interval, maxValue);
                tempMin = getFinalStartValue(tempMin, interval, minValue);
            } else {
                interval = 60;
                tempMax = getFinalEndValue(tempMax, interval, maxValue);
                tempMin = getFinalStartValue(tempMin, interval, minValue);
            }
        }
        // A minimum at or below zero is reported as 0.
        if (tempMin <= 0) {
            if (interval < 5 && tempMax % 2 != 0) {
                tempMax = tempMax - 1;
            }
            tempMin = 0;
        }
        values[0] = tempMin;
        values[1] = tempMax;
        values[2] = interval;
        return values;
    }

    /**
     * Moves the start one interval lower and aligns it to the interval; for a negative value
     * Java's remainder is negative, so the alignment moves it up toward zero, for example -130
     * with 120 becomes -120.
     */
    public static int getFinalStartValue(int startValue, int interval, int minValue) {
        startValue = startValue - interval;
        if (startValue % interval != 0) {
            startValue = startValue - startValue % interval;
        }
        if (interval < 5) {
            while (startValue + (interval * 2) < minValue) {
                startValue = startValue + interval;
            }
        }
        return startValue;
    }

    /**
     * Moves the end one interval higher and rounds it up to a multiple of the interval, for
     * example 730 with 120 becomes 960.
     */
    public static int getFinalEndValue(int endValue, int interval, int maxValue) {
        endValue = endValue + interval;
        if (endValue % interval != 0) {
            endValue = endValue + (interval - endValue % interval);
        }
        if (interval < 5) {
            while (endValue - (interval * 2) > maxValue) {
                endValue = endValue - interval;
            }
        }
        return endValue;
    }

    /**
     * Reloads each label from resources so the texts follow the current language; a view that has
     * not been looked up yet is skipped.
     */
    private void updateView() {
        if (tvAwakeSleep != null) {
            tvAwakeSleep.setText(getResources().getString(R.string.lbl_Awake));
        }
        if (tvLightSleep != null) {
            tvLightSleep.setText(getResources().getString(R.string.SleepTimeLine_Graph_Light_Sleep));
        }
        if (tvDeepSleep != null) {
            tvDeepSleep.setText(getResources().getString(R.string.SleepTimeLine_Graph_Deep_Sleep));
        }
        if (tvNoData != null) {
            tvNoData.setText(getResources().getString(R.string.Sleep_Time_Line_NoData));
        }
        if (tvDeepSleepHourMin != null) {
            tvDeepSleepHourMin.setText(getResources().getString(R.string.lbl_Time));
        }
        if (tvLightSleepHourMin != null) {
            tvLightSleepHourMin.setText(getResources().getString(R.string.lbl_Time));
        }
        if (tvAwakeSleepHourMin != null) {
            tvAwakeSleepHourMin.setText(getResources().getString(R.string.lbl_Time));
        }
    }
}
