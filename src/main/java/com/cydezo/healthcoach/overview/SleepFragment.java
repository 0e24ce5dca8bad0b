/*
 * Shows the latest sleep record of the current user on an overview page: total, deep, light and
 * awake minutes, the goal, the share of the goal reached, and the deep sleep of the record before
 * it. setInitialData reads the latest sleep rows off the UI thread and hands them to setSleepData.
 * setSleepData picks a layout by row count and record date, writes the text views, and also drives
 * static views and the arc of OverviewScreen. Reloads start from onCreateView, from onResume when
 * the static flag Constants.UPDATE_SLEEP_GUAGE is set, and from bus events that arrive between
 * onResume and onPause. achieved keeps the last computed percentage for getAchieved.
 */
package com.cydezo.healthcoach.overview;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdateGuageHeaderEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepGuageEvent;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepFragment extends Fragment {

    private final Logger log = LoggerFactory.getLogger(SleepFragment.class);
    private static final String TAG = "SleepFragment";

    /**
     * Root view kept across onCreateView calls, so the same inflated layout and its child views
     * are reused when the fragment's view is created again.
     */
    private View sleepFragment = null;

    private TextView tvSleepModuleName = null;

    private TextView tvTargetTextSleep = null;
    private TextView tvAchievedTextSleep = null;
    private TextView tvDeepSleepTextSleep = null;
    private TextView tvAwakeTextSleep = null;
    private TextView tvLightSleepTextSleep = null;
    private TextView tvLastDayTextSleep = null;

    private TextView tvOverviewValueSleep = null;
    private TextView tvTargetValueSleep = null;
    private TextView tvAchievedValueSleep;
    private TextView tvDeepSleepValueSleep = null;
    private TextView tvAwakeValueSleep = null;
    private TextView tvLightSleepValueSleep = null;
    private TextView tvLastDayValueSleep = null;

    private TextView tvDeepSleepUnitSleep = null;
    private TextView tvLightSleepUnitSleep = null;
    private TextView tvAwakeUnitSleep = null;
    private TextView tvLastDayUnitSleep = null;
    private TextView tvTargetUnitSleep = null;

    private Typeface mDigitalTypeFace = null;

    /**
     * Date of the newest record, first as stored and then reformatted with Constants.DATE_FORMAT;
     * setSleepData compares it with today's date.
     */
    private String recordDate = "";

    private SleepDataHelper sleepDataHelper = null;

    /**
     * Assigned by the background task in setInitialData and read on the UI thread by setSleepData
     * and resetTextAfterTargetChange; index 0 is treated as the current record and index 1, when
     * present, as the one before it.
     */
    private ArrayList<SleepMeasurements> mSleepMeasurements = null;

    /**
     * The current format pair; initDecimalFormat(false) moves it into the old pair before building
     * a new one from the default locale.
     */
    private DecimalFormatSymbols newSymbols = null;
    private DecimalFormat newDecimalFormat = null;

    private DecimalFormatSymbols oldSymbols = null;
    private DecimalFormat oldDecimalFormat = null;

    /**
     * Percentage of the sleep goal reached by the shown record, truncated to int and not capped;
     * set to 0 whenever dashes are shown.
     */
    private int achieved = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A View can have only one parent, so a cached view still attached to an earlier container
        // is detached first; returning it while attached would make adding it to the new container
        // fail.
        if (sleepFragment == null) {
            sleepFragment = inflater.inflate(R.layout.fragment_sleep, container, false);
        } else if (sleepFragment.getParent() != null) {
            ((ViewGroup) sleepFragment.getParent()).removeView(sleepFragment);
        }
        // A new helper is built on every view creation, while onResume builds one only if this
        // field is still null.
        sleepDataHelper = new SleepDataHelper(getActivity());
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        tvSleepModuleName = (TextView) sleepFragment.findViewById(R.id.tvSleepModuleName);
        tvOverviewValueSleep = (TextView) sleepFragment.findViewById(R.id.tvOverviewValueSleep);
        tvTargetValueSleep = (TextView) sleepFragment.findViewById(R.id.tvTargetValueSleep);
        tvAchievedValueSleep = (TextView) sleepFragment.findViewById(R.id.tvAchievedValueSleep);
        tvDeepSleepValueSleep = (TextView) sleepFragment.findViewById(R.id.tvDeepSleepValueSleep);
        tvAwakeValueSleep = (TextView) sleepFragment.findViewById(R.id.tvAwakeValueSleep);
        tvLightSleepValueSleep = (TextView) sleepFragment.findViewById(R.id.tvLightSleepValueSleep);
        tvLastDayValueSleep = (TextView) sleepFragment.findViewById(R.id.tvLastDayValueSleep);
        tvDeepSleepUnitSleep = (TextView) sleepFragment.findViewById(R.id.tvDeepSleepUnitSleep);
        tvLightSleepUnitSleep = (TextView) sleepFragment.findViewById(R.id.tvLightSleepUnitSleep);
        tvAwakeUnitSleep = (TextView) sleepFragment.findViewById(R.id.tvAwakeUnitSleep);
        tvLastDayUnitSleep = (TextView) sleepFragment.findViewById(R.id.tvLastDayUnitSleep);
        tvTargetUnitSleep = (TextView) sleepFragment.findViewById(R.id.tvTargetUnitSleep);
        tvTargetTextSleep = (TextView) sleepFragment.findViewById(R.id.tvTargetTextSleep);
        tvAchievedTextSleep = (TextView) sleepFragment.findViewById(R.id.tvAchievedTextSleep);
        tvDeepSleepTextSleep = (TextView) sleepFragment.findViewById(R.id.tvDeepSleepTextSleep);
        tvAwakeTextSleep = (TextView) sleepFragment.findViewById(R.id.tvAwakeTextSleep);
        tvLightSleepTextSleep = (TextView) sleepFragment.findViewById(R.id.tvLightSleepTextSleep);
        tvLastDayTextSleep = (TextView) sleepFragment.findViewById(R.id.tvLastDayTextSleep);
        // Only the value views get the digital font; labels and units keep the typeface from the
        // layout.
        mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
        tvOverviewValueSleep.setTypeface(mDigitalTypeFace);
        tvTargetValueSleep.setTypeface(mDigitalTypeFace);
        tvAchievedValueSleep.setTypeface(mDigitalTypeFace);
        tvDeepSleepValueSleep.setTypeface(mDigitalTypeFace);
        tvAwakeValueSleep.setTypeface(mDigitalTypeFace);
        tvLightSleepValueSleep.setTypeface(mDigitalTypeFace);
        tvLastDayValueSleep.setTypeface(mDigitalTypeFace);
        // Starts the asynchronous load; all views above must already be bound because
        // onPostExecute writes into them.
        setInitialData();
        return sleepFragment;
    }

    public void reloadGauge() {

    }

    /**
     * Converts pixels to scaled pixels by dividing by the display's scaledDensity, e.g. 30 px at a
     * scaledDensity of 1.5 gives 20 sp; it calls getActivity(), so the fragment must be attached.
     */
    public float pixelsToSp(float px) {
        float scaledDensity = getActivity().getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When getActivity() returns null nothing is refreshed and the fragment is not registered
        // on the bus.
        if (getActivity() != null) {
            initDecimalFormat(false);
            // Each static flag is cleared before its action runs, so the work happens once per
            // setting of the flag.
            if (Constants.UPDATE_SLEEP_GUAGE) {
                Constants.UPDATE_SLEEP_GUAGE = false;
                setInitialData();
            }
            if (Constants.isActivitySensorSleepTargetUpdate) {
                Constants.isActivitySensorSleepTargetUpdate = false;
                resetTextAfterTargetChange();
            }
            // These two flags are only read here and not cleared, so while either stays true every
            // resume reapplies the localized labels.
            if (Constants.IS_LANGUAGE || Constants.isDateTimeFormatChange) {
                updateView();
            }
            if (sleepDataHelper == null) {
                sleepDataHelper = new SleepDataHelper(getActivity());
            }
            // Registering lets the @Subscribe methods below receive UpdateSleepGuageEvent and
            // UpdateGuageHeaderEvent; onPause undoes it, so events arrive only while the fragment
            // is resumed.
            BleApi.getNotificationInstance().register(this);
        }
    }

    /**
     * Reloads every label and unit text from string resources so they follow a language change
     * without recreating the view; the values are left as they are.
     */
    public void updateView() {
        tvTargetTextSleep.setText(getString(R.string.lbl_Target));
        tvDeepSleepTextSleep.setText(R.string.lbl_DeepSleep);
        tvLightSleepTextSleep.setText(R.string.lbl_LightSleep);
        tvAwakeTextSleep.setText(R.string.lbl_Awake);
        tvLastDayTextSleep.setText(R.string.lbl_LastDay);
        tvAchievedTextSleep.setText(R.string.lbl_achieved);

        tvSleepModuleName.setText(R.string.SleepDatalist_lblSleep);
        tvTargetUnitSleep.setText(R.string.lbl_Time);
        tvDeepSleepUnitSleep.setText(R.string.lbl_Time);
        tvLightSleepUnitSleep.setText(R.string.lbl_Time);
        tvAwakeUnitSleep.setText(R.string.lbl_Time);
        tvLastDayUnitSleep.setText(R.string.lbl_Time);
        tvLastDayUnitSleep.setText(R.string.lbl_Time);
    }

    /**
     * With isInit true, both pairs are built from the current default locale. With false, the
     * previous new pair becomes the old pair and a fresh new pair is built, so the old pair
     * reflects the locale of the prior call. Both use the pattern #,##0.0 with HALF_UP, e.g.
     * 1234.56 becomes 1,234.6 in an English locale.
     */
    public void initDecimalFormat(boolean isInit) {
        if (isInit) {
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            oldSymbols = new DecimalFormatSymbols(Locale.getDefault());
            oldDecimalFormat = new DecimalFormat("#,##0.0");
            oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);
            oldDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        } else {
            oldSymbols = newSymbols;
            oldDecimalFormat = newDecimalFormat;
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
    }

    /**
     * The database read runs on the thread pool executor so it does not block the UI thread; the
     * field is assigned in the background and read only in onPostExecute, which runs on the UI
     * thread.
     */
    public void setInitialData() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                /** Fetch last row from local data base using local user Id */
                mSleepMeasurements = sleepDataHelper.selectLastSleepMeasurementForOverviewByUserId(Constants.USER_ID);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                /** Hide the measurement time */
                OverviewScreen.tvMeasurementTime.setVisibility(View.INVISIBLE);
                /** Update new data on UI thread */
                setSleepData();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chooses the display by row count. With two rows, the newest record is shown, and the
     * previous row's deep sleep becomes the last-day value. With one row, the record is shown only
     * when its date is today; otherwise its deep sleep goes to the last-day field. Any other
     * count, or a null list, gives dashes and an empty arc.
     */
    public void setSleepData() {
        if (mSleepMeasurements != null) {
            if (mSleepMeasurements.size() == 2) {
                SleepMeasurements currentMeasurementsSleep = mSleepMeasurements.get(0);
                // The stored date is expected as yyyy-MM-dd HH:mm:ss; it is reformatted with
                // Constants.DATE_FORMAT and compared with today's date in the same format, so the
                // check is only as fine as that pattern.
                recordDate = currentMeasurementsSleep.getDate();
                if (!recordDate.equals("")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    try {
                        Date date = sdf.parse(recordDate);
                        sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                        recordDate = sdf.format(date);
                        String currentDate = sdf.format(new Date());
                        if (recordDate.equals(currentDate)) {
                            OverviewScreen.tvMeasurementDateWeight.setText(recordDate);
                            // The date label text is updated regardless, but the label is made
                            // visible only when OverviewScreen.getCurrentScreen() returns 0.
                            if (OverviewScreen.getCurrentScreen() == 0) {
                                OverviewScreen.tvMeasurementDateWeight.setVisibility(View.VISIBLE);
                            }
                        } else {
                            OverviewScreen.tvMeasurementDateWeight.setVisibility(View.INVISIBLE);
                        }
                    } catch (ParseException e) {
                        // On a parse error the date label keeps its previous state, and the values
                        // below are still shown.
                        Log.e(TAG, "setInitialData()", e);
                        log.error("setInitialData() - ", e);
                    }
                } else
                    OverviewScreen.tvMeasurementDateWeight.setVisibility(View.INVISIBLE);

                tvOverviewValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getTotalSleep(), false));
                tvDeepSleepValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getTotalSleep(), false));
                // Multiplying by 100.0 makes the division floating point before truncation: 420
                // minutes against a goal of 480 gives 87.5, stored as 87.
                achieved = (int) ((currentMeasurementsSleep.getTotalSleep() * 100.0) / currentMeasurementsSleep.getGoalSleep());
                tvAchievedValueSleep.setText(achieved + "%");
                int mcalorie = 0;
                // The arc is capped at 100 while the text shows the full value: 540 of 480 minutes
                // gives 112% in the text, but fillArcSleep receives 100.
                if (achieved <= 100) {
                    mcalorie = mcalorie + achieved;
                } else {
                    mcalorie = 100;
                }
                tvTargetValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getGoalSleep(), false));
                // Replaces the total sleep written into this view above, so the deep-sleep field
                // ends up holding deep sleep.
                tvDeepSleepValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getDeepSleep(), false));
                tvLightSleepValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getLightSleep(), false));
                tvAwakeValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getAwake(), false));
                OverviewScreen.fillArcSleep(mcalorie);
                // The second row supplies only the last-day value, which is its deep sleep rather
                // than its total.
                SleepMeasurements previousMeasurementsSleep = mSleepMeasurements.get(1);
                tvLastDayValueSleep.setText(Utilities.convertMinutesIntoTime(previousMeasurementsSleep.getDeepSleep(), false));
            } else if (mSleepMeasurements.size() == 1) {
                SleepMeasurements currentMeasurementsSleep = mSleepMeasurements.get(0);
                recordDate = currentMeasurementsSleep.getDate();
                if (!recordDate.equals("")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    try {
                        Date date = sdf.parse(recordDate);
                        sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                        recordDate = sdf.format(date);

                    } catch (ParseException e) {
                        // If parsing fails, recordDate keeps the stored text, and that text is
                        // what gets compared with today's formatted date below.
                        Log.e(TAG, "setInitialData()", e);
                        log.error("setInitialData() - ", e);
                    }
                } else
                    OverviewScreen.tvMeasurementDateWeight.setVisibility(View.INVISIBLE);

                // Unlike the two-row case, the today check here decides whether the record is
                // shown as current at all.
                SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                String currentDate = sdf.format(new Date());
                if (recordDate.equals(currentDate)) {
                    tvOverviewValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getTotalSleep(), false));
                    tvDeepSleepValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getTotalSleep(), false));
                    achieved = (int) ((currentMeasurementsSleep.getTotalSleep() * 100.0) / currentMeasurementsSleep.getGoalSleep());
                    tvAchievedValueSleep.setText(achieved + "%");
                    int mcalorie = 0;
                    if (achieved <= 100) {
                        mcalorie = mcalorie + achieved;
                    } else {
                        mcalorie = 100;
                    }
                    tvTargetValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getGoalSleep(), false));
                    tvDeepSleepValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getDeepSleep(), false));
                    tvLightSleepValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getLightSleep(), false));
                    tvAwakeValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getAwake(), false));
                    OverviewScreen.fillArcSleep(mcalorie);
                    tvLastDayValueSleep.setText("-");
                    OverviewScreen.tvMeasurementDateWeight.setText(recordDate);
                    OverviewScreen.tvMeasurementTime.setText("");
                    OverviewScreen.tvMeasurementTime.setVisibility(View.INVISIBLE);
                    if (OverviewScreen.getCurrentScreen() == 0) {
                        OverviewScreen.tvMeasurementDateWeight.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A single record from an earlier day is not shown as current: its deep sleep
                    // moves to the last-day field, and the gauge and date labels are cleared.
                    tvOverviewValueSleep.setText("-");
                    tvDeepSleepValueSleep.setText("-");
                    resetTextAfterTargetChange();
                    tvDeepSleepValueSleep.setText("-");
                    tvLightSleepValueSleep.setText("-");
                    tvAwakeValueSleep.setText("-");
                    tvAchievedValueSleep.setText("-");

                    OverviewScreen.fillArcSleep(0);
                    achieved = 0;
                    tvLastDayValueSleep.setText(Utilities.convertMinutesIntoTime(currentMeasurementsSleep.getDeepSleep(), false));
                    OverviewScreen.tvMeasurementDateWeight.setText("");
                    OverviewScreen.tvMeasurementDateWeight.setVisibility(View.INVISIBLE);
                    OverviewScreen.tvMeasurementTime.setText("");
                    OverviewScreen.tvMeasurementTime.setVisibility(View.INVISIBLE);
                }
            } else {
                // Reached for an empty list or for one with more than two rows.
                tvOverviewValueSleep.setText("-");
                tvDeepSleepValueSleep.setText("-");
                resetTextAfterTargetChange();
                tvDeepSleepValueSleep.setText("-");
                tvLightSleepValueSleep.setText("-");
                tvAwakeValueSleep.setText("-");
                tvAchievedValueSleep.setText("-");

                OverviewScreen.fillArcSleep(0);
                achieved = 0;
                tvLastDayValueSleep.setText("-");
                OverviewScreen.tvMeasurementDateWeight.setText("");
                OverviewScreen.tvMeasurementDateWeight.setVisibility(View.INVISIBLE);
                OverviewScreen.tvMeasurementTime.setText("");
                OverviewScreen.tvMeasurementTime.setVisibility(View.INVISIBLE);
            }
        } else {
            // The list is null until the first background read finishes, or when the helper
            // returned null.
            tvOverviewValueSleep.setText("-");
            tvAchievedValueSleep.setText("-");
            resetTextAfterTargetChange();
            tvDeepSleepValueSleep.setText("-");
            tvLightSleepValueSleep.setText("-");
            tvAwakeValueSleep.setText("-");
            tvLastDayValueSleep.setText("-");

            OverviewScreen.fillArcSleep(0);
            achieved = 0;

            OverviewScreen.tvMeasurementDateWeight.setText("");
            OverviewScreen.tvMeasurementDateWeight.setVisibility(View.INVISIBLE);
            OverviewScreen.tvMeasurementTime.setText("");
            OverviewScreen.tvMeasurementTime.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes the goal from Constants.currentUserActivitySensorSettings into the target field only
     * while no list has been loaded; once a list exists, even an empty one, the shown target is
     * left unchanged here.
     */
    private void resetTextAfterTargetChange() {
        if (mSleepMeasurements == null) {
            tvTargetValueSleep.setText(Utilities.convertMinutesIntoTime(Constants.currentUserActivitySensorSettings.getGoalSleep(), false));
        }
    }

    @Subscribe
    public void onUpdateGauge(UpdateSleepGuageEvent updateGuage) {
        // Otto delivers on the posting thread, which need not be the UI thread, so the reload is
        // posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                setInitialData();
                // Clears the flag so the next onResume does not load the same data a second time.
                Constants.UPDATE_SLEEP_GUAGE = false;
            }
        });
    }

    @Subscribe
    public void onUpdateGaugeHeader(UpdateGuageHeaderEvent updateGuage) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Applies the same refresh that onResume runs for a language or format change, but
                // without checking the Constants flags.
                initDecimalFormat(false);
                updateView();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume.
        BleApi.getNotificationInstance().unregister(this);
    }

    /**
     * Returns the last percentage set by setSleepData; it is 0 before any data is shown and
     * whenever dashes are shown.
     */
    public int getAchieved() {
        return achieved;
    }
}
