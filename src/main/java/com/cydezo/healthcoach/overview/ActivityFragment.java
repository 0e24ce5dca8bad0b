/*
 * Shows today's and yesterday's activity sensor figures for the current user on an overview page.
 * onCreateView binds the views, builds number formats and starts a background query. Its
 * onPostExecute sorts the result into today and yesterday and writes values, default targets or
 * "-" into this layout and into the static views and progress arc of OverviewScreen. Number
 * formats are kept as an old and a new pair, rebuilt from the default locale on each resume or bus
 * event, so text already on screen can be parsed in the old locale and rewritten in the new one.
 * The fragment receives BLE notification bus events only between onResume and onPause: a gauge
 * event reloads all values, a header event rebuilds labels.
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

import com.obbetia.connect.healthmanager.core.events.UpdateActivitySensorGuageEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateGuageHeaderEvent;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.cydezo.deviceClass.ble.BleApi;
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

/**
 * Overview fragment showing the activity sensor data of today and yesterday.
 */
public class ActivityFragment extends Fragment {

    /**
     * Tag for android.util.Log calls; the slf4j logger in changeDecimalFormatForLabels also
     * receives it as its first argument.
     */
    private static final String TAG = "ActivityFragment";
    /**
     * The activity widget.
     */
    private View activityFragment = null;

    /**
     * The log.
     */
    private final Logger log = LoggerFactory.getLogger(ActivityFragment.class);

    /**
     * The Steps label.
     */
    private TextView tvOverviewLabel = null;

    /**
     * The Steps value.
     */
    private TextView tvOverviewValue = null;

    /**
     * The Steps unit.
     */
    private TextView tvOverviewUnit = null;

    /**
     * The Calorie label.
     */
    private TextView tvCalorieLabel = null;

    /**
     * The Calorie value.
     */
    private TextView tvCalorieValue = null;

    /**
     * The Calorie unit.
     */
    private TextView tvCalorieUnit = null;

    /**
     * The Target label.
     */
    private TextView tvTargetLabel = null;

    /**
     * The Target value.
     */
    private TextView tvTargetValue = null;

    /**
     * The Target unit.
     */
    private TextView tvTargetUnit = null;

    /**
     * The Achieved label.
     */
    private TextView tvAchievedLabel = null;

    /**
     * The Achieved value.
     */
    private TextView tvAchievedValue = null;

    /**
     * The Activity Time label.
     */
    private TextView tvTimeLabel = null;

    /**
     * The Activity Time value.
     */
    private TextView tvTimeValue = null;

    /**
     * The Activity Time unit.
     */
    private TextView tvTimeUnit = null;

    /**
     * The Distance label.
     */
    private TextView tvDistanceLabel = null;
    /**
     * The Distance value.
     */
    private TextView tvDistanceValue = null;

    /**
     * The Distance unit.
     */
    private TextView tvDistanceUnit = null;

    /**
     * The Last day Activity label.
     */
    private TextView tvLastDayLabel = null;

    /**
     * The Last day Activity value.
     */
    private TextView tvLastDayValue = null;

    /**
     * The Last day Activity unit.
     */
    private TextView tvLastDayUnit = null;

    /**
     * Digital-style font loaded from assets in onCreateView and applied only to the value views;
     * labels and units keep the layout's font.
     */
    private Typeface mDigitalTypeFace = null;

    // DB objects.
    private ActivitySensorDataHelper activitySensorDataHelper = null;

    /**
     * Result of the last background query, written on a pool thread in doInBackground and read in
     * onPostExecute on the UI thread; null when the helper returned null.
     */
    private ArrayList<ASMeasurement> mActivitySensorSettingsList = null;
    /**
     * Measurement shown as today; set in onPostExecute, cleared by resetLabels and onStop, and
     * read by setDefaultData to choose the target.
     */
    private ASMeasurement mAsMeasurementToday = null;
    /**
     * Measurement shown as yesterday; set in onPostExecute and cleared by resetLabels and onStop.
     */
    private ASMeasurement mAsMeasurementYesterday = null;

    /**
     * Integer format pair for steps, targets, calories, last-day value and achieved percentage:
     * the new one formats everything written, the old one parses text written before the locale
     * changed.
     */
    private DecimalFormatSymbols newSymbols = null;
    private DecimalFormat newDecimalFormat = null;

    /**
     * Old side of the integer pair; after the first load it is the previous new format, so it
     * matches the locale at the last rebuild.
     */
    private DecimalFormatSymbols oldSymbols = null;
    private DecimalFormat oldDecimalFormat = null;

    /**
     * Two-decimal format pair used for distance and, in changeDecimalFormatForLabels, for calories
     * as well.
     */
    private DecimalFormatSymbols newSymbolsForKm = null;
    private DecimalFormat newDecimalFormatForKm = null;

    /**
     * Old side of the two-decimal pair, filled the same way as the integer pair.
     */
    private DecimalFormatSymbols oldSymbolsForKm = null;
    private DecimalFormat oldDecimalFormatForKm = null;

    /**
     * Last achieved percentage from calculateAchieved; set back to 0 when today's values are
     * cleared and exposed through getAchieved.
     */
    private int achieved = 0;

    /**
     * Binds the views, applies the digital font, creates the data helper, builds the first formats
     * and starts the asynchronous load; the views are filled later in onPostExecute, so the
     * returned layout first shows its own texts.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        activityFragment = inflater.inflate(R.layout.fragment_activity, container, false);
        // Locks the hosting activity to portrait each time this view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Initialize the widgets.
        this.tvOverviewLabel = activityFragment.findViewById(R.id.tvActivityModuleName);
        this.tvOverviewValue = activityFragment.findViewById(R.id.tvOverviewValueActivity);
        this.tvOverviewUnit = activityFragment.findViewById(R.id.tvOverviewUnitActivity);

        this.tvCalorieLabel = activityFragment.findViewById(R.id.tvCalorieTextActivity);
        this.tvCalorieValue = activityFragment.findViewById(R.id.tvCalorieValueActivity);
        this.tvCalorieUnit = activityFragment.findViewById(R.id.tvCalorieUnitActivity);

        this.tvTargetLabel = activityFragment.findViewById(R.id.tvTargetTextActivity);
        this.tvTargetValue = activityFragment.findViewById(R.id.tvTargetValueActivity);
        this.tvTargetUnit = activityFragment.findViewById(R.id.tvTargetUnitActivity);

        this.tvAchievedLabel = activityFragment.findViewById(R.id.tvAchievedTextActivity);
        this.tvAchievedValue = activityFragment.findViewById(R.id.tvAchievedValueActivity);

        this.tvTimeLabel = activityFragment.findViewById(R.id.tvActivityTimeTextActivity);
        this.tvTimeValue = activityFragment.findViewById(R.id.tvActivityTimeValueActivity);
        this.tvTimeUnit = activityFragment.findViewById(R.id.tvActivityTimeUnitActivity);

        this.tvDistanceLabel = activityFragment.findViewById(R.id.tvDistanceTextActivity);
        this.tvDistanceValue = activityFragment.findViewById(R.id.tvDistanceValueActivity);
        this.tvDistanceUnit = activityFragment.findViewById(R.id.tvDistanceUnitActivity);

        this.tvLastDayLabel = activityFragment.findViewById(R.id.tvLastDayTextActivity);
        this.tvLastDayValue = activityFragment.findViewById(R.id.tvLastDayValueActivity);
        this.tvLastDayUnit = activityFragment.findViewById(R.id.tvLastDayUnitActivity);

        this.mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
        this.tvOverviewValue.setTypeface(mDigitalTypeFace);
        this.tvCalorieValue.setTypeface(mDigitalTypeFace);
        this.tvTargetValue.setTypeface(mDigitalTypeFace);
        this.tvAchievedValue.setTypeface(mDigitalTypeFace);
        this.tvTimeValue.setTypeface(mDigitalTypeFace);
        this.tvDistanceValue.setTypeface(mDigitalTypeFace);
        this.tvLastDayValue.setTypeface(mDigitalTypeFace);

        // Initialization.
        activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());

        // Must come before setInitialData: onPostExecute formats values through newDecimalFormat
        // and newDecimalFormatForKm, which are null until this call.
        initDecimalFormat(true);

        // Set initial data
        setInitialData();

        return activityFragment;
    }

    /**
     * Creates the number formats for the current locale.
     *
     * @param firstLoad true to create both the old and the new formats, false to keep the current
     *                  formats as the old ones before creating new ones
     */
    private void initDecimalFormat(boolean firstLoad) {

        // On the first load old and new formats are built from the same default locale, so a
        // reformat right after creation parses and writes identical text.
        if (firstLoad) {
            this.newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            this.newSymbolsForKm = new DecimalFormatSymbols(Locale.getDefault());

            // "#,##0" drops fractions with the default half-even rounding and groups thousands
            // with the locale's separator, e.g. 12345 becomes "12,345" in an English locale and
            // 1234.5 becomes "1,234".
            this.newDecimalFormat = new DecimalFormat("#,##0");
            this.newDecimalFormat.setDecimalFormatSymbols(newSymbols);

            this.oldSymbols = new DecimalFormatSymbols(Locale.getDefault());
            this.oldDecimalFormat = new DecimalFormat("#,##0");
            this.oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);

            // Keeps one to two fraction digits and rounds down, e.g. 3.456 shows as "3.45" and 3.0
            // as "3.0".
            this.newDecimalFormatForKm = new DecimalFormat("#,##0.00");
            this.newDecimalFormatForKm.setDecimalFormatSymbols(newSymbols);
            this.newDecimalFormatForKm.setMaximumFractionDigits(2);
            this.newDecimalFormatForKm.setMinimumFractionDigits(1);
            this.newDecimalFormatForKm.setRoundingMode(RoundingMode.FLOOR);

            this.oldSymbolsForKm = new DecimalFormatSymbols(Locale.getDefault());
            this.oldDecimalFormatForKm = new DecimalFormat("#,##0.00");
            this.oldDecimalFormatForKm.setDecimalFormatSymbols(oldSymbolsForKm);
            this.oldDecimalFormatForKm.setMaximumFractionDigits(2);
            this.oldDecimalFormatForKm.setMinimumFractionDigits(1);
            this.oldDecimalFormatForKm.setRoundingMode(RoundingMode.FLOOR);
        } else {
            // The formats built last time become the old ones, so they can still parse the text
            // shown now, and fresh new ones follow from the locale at this call. Two calls without
            // a locale change leave both sides with equal symbols.
            this.oldSymbols = this.newSymbols;
            this.oldDecimalFormat = this.newDecimalFormat;

            this.oldSymbolsForKm = this.newSymbolsForKm;
            this.oldDecimalFormatForKm = this.newDecimalFormatForKm;

            this.newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            this.newSymbolsForKm = new DecimalFormatSymbols(Locale.getDefault());

            this.newDecimalFormat = new DecimalFormat("#,##0");
            this.newDecimalFormat.setDecimalFormatSymbols(newSymbols);

            this.newDecimalFormatForKm = new DecimalFormat("#,##0.00");
            this.newDecimalFormatForKm.setDecimalFormatSymbols(newSymbolsForKm);
            this.newDecimalFormatForKm.setMaximumFractionDigits(2);
            this.newDecimalFormatForKm.setMinimumFractionDigits(1);
            this.newDecimalFormatForKm.setRoundingMode(RoundingMode.FLOOR);
        }
    }

    /**
     * Sets the initial data.
     */
    public void setInitialData() {
        // Runs the query on the shared thread-pool executor rather than the serial default; each
        // call starts a new task, and all tasks write the same list field.
        new AsyncTask<Void, Void, Void>() {

            /*
             * (non-Javadoc)
             *
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected Void doInBackground(Void... params) {
                // The size of this result picks the branch below: two rows, one row, any other
                // count, or null.
                mActivitySensorSettingsList = activitySensorDataHelper.selectLastASMeasurementsForOverviewByUserId(Constants.USER_ID);

                return null;
            }

            /*
             * (non-Javadoc)
             *
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(Void result) {
                // These flags go to resetLabels at the end; no branch below sets both to true, so
                // at most one side is cleared.
                boolean updateTodayMeasurement = false;
                boolean updateYesterdayMeasurement = false;

                if (mActivitySensorSettingsList != null) {
                    // With two rows, index 0 is taken as today and index 1 as yesterday without
                    // checking their dates, and nothing is reset afterwards.
                    if (mActivitySensorSettingsList.size() == 2) {
                        mAsMeasurementYesterday = mActivitySensorSettingsList.get(1);
                        mAsMeasurementToday = mActivitySensorSettingsList.get(0);

                        // Only yesterday is null-checked; today's row is passed to setDataOfToday
                        // as is.
                        if (mAsMeasurementYesterday != null) {
                            setDataOfYesterday();
                        }

                        setDataOfToday();

                        updateTodayMeasurement = false;
                        updateYesterdayMeasurement = false;
                    } else if (mActivitySensorSettingsList.size() == 1) {
                        // With one row its date decides its day: the first ten characters of its
                        // measurement date, the "yyyy-MM-dd" part of the "yyyy-MM-dd HH:mm:ss"
                        // text parsed in setDataOfToday, are compared with today's date in the
                        // same pattern.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date date = new Date();
                        String currentDate = simpleDateFormat.format(date);
                        String measureDate = mActivitySensorSettingsList.get(0).getMeasurementDate().subSequence(0, 10).toString();

                        // Any other date, earlier or later, sends the row to the yesterday branch.
                        if (measureDate.equals(currentDate)) {
                            mAsMeasurementToday = mActivitySensorSettingsList.get(0);
                            setDataOfToday();

                            // Only today's measurement exists, so yesterday is reset.
                            updateTodayMeasurement = false;
                            updateYesterdayMeasurement = true;
                        } else {
                            updateTodayMeasurement = true;
                            updateYesterdayMeasurement = false;

                            // The arc and defaults are set before mAsMeasurementYesterday is
                            // replaced, so setDefaultData sees the previous yesterday value, and
                            // setDataOfYesterday then overwrites the last-day view it wrote.
                            OverviewScreen.fillArcActivity(0);
                            setDefaultData();

                            mAsMeasurementYesterday = mActivitySensorSettingsList.get(0);
                            setDataOfYesterday();
                        }
                    } else {
                        // An empty list, or one with more than two rows, shows defaults and clears
                        // today's views; the last-day view keeps what setDefaultData wrote.
                        updateTodayMeasurement = true;
                        updateYesterdayMeasurement = false;

                        setDefaultData();
                    }
                } else {
                    // No result at all: the arc is set to zero, defaults are shown and today's
                    // views are cleared.
                    updateTodayMeasurement = true;
                    updateYesterdayMeasurement = false;

                    OverviewScreen.fillArcActivity(0);
                    setDefaultData();
                }

                // Runs after setDefaultData, which therefore still saw the previous today
                // measurement when picking the target; resetLabels then nulls it.
                resetLabels(updateYesterdayMeasurement, updateTodayMeasurement);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows yesterday's total steps.
     */
    private void setDataOfYesterday() {
        // Yesterday's step count is held in a float named lastDayDistance; zero or less shows "-",
        // while 8432 shows as "8,432" in an English locale.
        float lastDayDistance = 0f;
        String yesterdayAchievedValueWithFormat = "-";
        if (mAsMeasurementYesterday.getTotalSteps() > 0) {
            lastDayDistance = mAsMeasurementYesterday.getTotalSteps();
        }
        if (lastDayDistance > 0) {
            yesterdayAchievedValueWithFormat = newDecimalFormat.format(lastDayDistance);
        }
        tvLastDayValue.setText(yesterdayAchievedValueWithFormat);
    }

    /**
     * Shows today's target, steps, calories, achievement, duration, distance and date.
     */
    private void setDataOfToday() {
        // Each value starts as "-" and is replaced only when its source is positive; the achieved
        // value follows its own rule below.
        String distanceWithFormat = "-";
        String overviewValueWithFormat = "-";
        String caloriesWithFormat = "-";
        String achievedValueWithFormat = "-";
        float distance = 0f;
        String activityDuation = "-";
        int totalSteps = mAsMeasurementToday.getTotalSteps();

        // Set Target steps/calories.
        if (mAsMeasurementToday.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
            // The target comes from today's measurement when its goal is positive, else from the
            // current user's sensor settings; a goal unit that is neither steps nor calories
            // leaves the target views unchanged.
            if (mAsMeasurementToday.getGoal() > 0) {
                this.tvTargetValue.setText(this.newDecimalFormat.format(this.mAsMeasurementToday.getGoal()));
            } else {
                this.tvTargetValue.setText(this.newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getGoalSteps()));
            }
            this.tvTargetUnit.setText(R.string.lbl_Steps);
        } else if (mAsMeasurementToday.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
            if (mAsMeasurementToday.getCalorieGoal() > 0) {
                this.tvTargetValue.setText(this.newDecimalFormat.format(this.mAsMeasurementToday.getCalorieGoal()));
            } else {
                this.tvTargetValue.setText(this.newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getCalorieGoal()));
            }
            this.tvTargetUnit.setText(R.string.lbl_Calories);
        }

        // Set total steps.
        if (totalSteps > 0) {
            overviewValueWithFormat = this.newDecimalFormat.format(totalSteps);
        }
        tvOverviewValue.setText(overviewValueWithFormat);

        // Set calories.
        float calorie = (float) mAsMeasurementToday.getDailyCalConsumption();
        // The stored daily consumption is scaled by 1000 before display, e.g. 0.352 becomes "352";
        // calculateAchieved uses the same factor.
        calorie *= 1000;
        if (calorie > 0) {
            caloriesWithFormat = this.newDecimalFormat.format(calorie);
        }
        tvCalorieValue.setText(caloriesWithFormat);

        // Set achieved.
        achieved = calculateAchieved();
        // A zero percentage shows "0" only for a non-calorie goal unit with a nonzero goal, e.g.
        // no steps yet toward 10000; zero with a calorie goal or no goal shows "-".
        if (achieved == 0) {
            if ((mAsMeasurementToday.getGoalUnit() != Enumeration.GoalUnit.Calories.getValue()) && (mAsMeasurementToday.getGoal() != 0)) {
                this.tvAchievedValue.setText(this.newDecimalFormat.format(this.achieved));
            } else {
                this.tvAchievedValue.setText(achievedValueWithFormat);
            }
        } else {
            this.tvAchievedValue.setText(this.newDecimalFormat.format(achieved));
        }
        // The percentage is passed uncapped, so 12000 steps toward 10000 passes 120.
        OverviewScreen.fillArcActivity(achieved);

        // Set activity duration.
        if (mAsMeasurementToday.getTotalDuration() > 0) {
            // The total duration is divided by 60 and passed as minutes, e.g. 5400 gives 90.
            activityDuation = Utilities.convertMinutesIntoTime(mAsMeasurementToday.getTotalDuration() / 60, false);
            this.tvTimeValue.setText(activityDuation);
        } else {
            this.tvTimeValue.setText(activityDuation);
        }

        // Set total distance.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            // The metric setting picks kilometres or miles; any other METRIC_FORMAT leaves
            // distance at 0, so "-" is shown and the unit view keeps its text.
            distance = (float) mAsMeasurementToday.getTotalDistanceKm();
            this.tvDistanceUnit.setText(R.string.lbl_Route_km);
        } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
            distance = (float) mAsMeasurementToday.getTotalDistanceMiles();
            this.tvDistanceUnit.setText(R.string.lbl_Route_mile);
        }
        if (distance > 0) {
            distanceWithFormat = this.newDecimalFormatForKm.format(distance);
        }
        this.tvDistanceValue.setText(distanceWithFormat);

        // Set measurement time.
        OverviewScreen.tvMeasurementTime.setVisibility(View.INVISIBLE);
        // The time view is hidden and the date view, shared with other pages of OverviewScreen,
        // gets today's measurement date reformatted with Constants.DATE_FORMAT; it is made visible
        // only while screen 0 is current.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = simpleDateFormat.parse(mAsMeasurementToday.getMeasurementDate());

            simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
            OverviewScreen.tvMeasurementDateWeight.setText(simpleDateFormat.format(date));
            if (OverviewScreen.getCurrentScreen() == 0) {
                OverviewScreen.tvMeasurementDateWeight.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            // If the date does not parse, only a log entry is written and the date view keeps its
            // earlier text and visibility.
            Log.e(TAG, "setDataOfToday()", e);
        }
    }

    /**
     * Shows the target and last day values when no current data is available.
     */
    private void setDefaultData() {
        // For Today.
        if (mAsMeasurementToday != null) {
            // Same target rule as setDataOfToday while a today measurement is still held.
            if (mAsMeasurementToday.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                if (mAsMeasurementToday.getGoal() > 0) {
                    this.tvTargetValue.setText(this.newDecimalFormat.format(this.mAsMeasurementToday.getGoal()));
                } else {
                    this.tvTargetValue.setText(this.newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getGoalSteps()));
                }
                this.tvTargetUnit.setText(R.string.lbl_Steps);
            } else if (mAsMeasurementToday.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
                if (mAsMeasurementToday.getCalorieGoal() > 0) {
                    this.tvTargetValue.setText(this.newDecimalFormat.format(this.mAsMeasurementToday.getCalorieGoal()));
                } else {
                    this.tvTargetValue.setText(this.newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getCalorieGoal()));
                }
                this.tvTargetUnit.setText(R.string.lbl_Calories);
            }
        } else if (Constants.currentUserActivitySensorSettings.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
            // Without one, the target comes only from the current user's settings; a goal unit
            // that is neither steps nor calories leaves the target views as they are.
            this.tvTargetValue.setText(this.newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getGoalSteps()));
            this.tvTargetUnit.setText(R.string.lbl_Steps);
        } else if (Constants.currentUserActivitySensorSettings.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
            this.tvTargetValue.setText(this.newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getCalorieGoal()));
            this.tvTargetUnit.setText(R.string.lbl_Calories);
        }

        // For Yesterday.
        if (mAsMeasurementYesterday != null) {
            // Here the last-day view gets yesterday's step goal or calorie goal, by its goal unit,
            // and "-" when that goal is zero or less; a goal unit matching neither leaves the view
            // unchanged.
            if (mAsMeasurementYesterday.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                if (mAsMeasurementYesterday.getGoal() > 0) {
                    this.tvLastDayValue.setText(this.newDecimalFormat.format(this.mAsMeasurementYesterday.getGoal()));
                } else {
                    this.tvLastDayValue.setText("-");
                }
            } else if (mAsMeasurementYesterday.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
                if (mAsMeasurementYesterday.getCalorieGoal() > 0) {
                    this.tvLastDayValue.setText(this.newDecimalFormat.format(this.mAsMeasurementYesterday.getCalorieGoal()));
                } else {
                    this.tvLastDayValue.setText("-");
                }
            }
        } else {
            this.tvLastDayValue.setText("-");
        }

        // Set total distance.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            // Only the distance unit is set; the distance value keeps its text.
            this.tvDistanceUnit.setText(R.string.lbl_Route_km);
        } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
            this.tvDistanceUnit.setText(R.string.lbl_Route_mile);
        }
    }

    /**
     * Rebuilds the formats, clears two update flags, reformats and relabels on a language change,
     * recreates the data helper if needed, and registers on the bus; registration happens even
     * when no activity is attached, and onPause undoes it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            initDecimalFormat(false);

            // Both flags are only cleared here; no reload follows from them in this method.
            if (Constants.UPDATE_ACTIVITY_GUAGE) {
                Constants.UPDATE_ACTIVITY_GUAGE = false;
            }

            if (Constants.isActivitySensorTargetUpdate) {
                Constants.isActivitySensorTargetUpdate = false;
            }

            // The numbers are reformatted before the labels are reloaded, because
            // changeLanguageForLabels() calls setDefaultData(). That method rewrites the target
            // value with the new format, which the reformat step would parse with the old one.
            if (Constants.IS_LANGUAGE) {
                changeDecimalFormatForLabels();
                changeLanguageForLabels();
            }

            // Created in onCreateView and never set to null in this class, so this recreation runs
            // only if that has not happened.
            if (activitySensorDataHelper == null) {
                activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
            }

        }
        // Must be matched by the unregister in onPause; the @Subscribe handlers below receive
        // events only while the fragment is registered.
        BleApi.getNotificationInstance().register(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        BleApi.getNotificationInstance().unregister(this);

    }

    /**
     * Update Activity Sensor Gauge
     *
     * @param event
     */
    @Subscribe
    public void onUpdateGauge(final UpdateActivitySensorGuageEvent event) {
        // The work is posted to the UI thread, where the formats rotate before setInitialData
        // starts a fresh load that formats with them.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                initDecimalFormat(false);
                setInitialData();

                // Cleared when the posted work runs, not when the event arrives.
                Constants.UPDATE_ACTIVITY_GUAGE = false;
            }
        });

    }

    /**
     * With both measurements dropped, a setDefaultData call before the next load finishes takes
     * the target from the user's settings and shows "-" as the last-day value.
     */
    @Override
    public void onStop() {
        super.onStop();
        mAsMeasurementYesterday = null;
        mAsMeasurementToday = null;
    }

    /**
     * Update decimal format and language of labels.
     *
     * @param updateGuageHeaderEvent
     */
    @Subscribe
    public void onUpdateGaugeHeader(final UpdateGuageHeaderEvent updateGuageHeaderEvent) {
        // Rotates the formats and rewrites labels and the values setDefaultData touches; unlike
        // onResume, values already on screen are not reparsed through
        // changeDecimalFormatForLabels.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                initDecimalFormat(false);
                changeLanguageForLabels();
            }
        });
    }

    /**
     * Reset labels value for No available data.
     */
    private void resetLabels(boolean yesterday, boolean today) {
        // Today takes precedence: when today is true the yesterday flag is ignored. Clearing today
        // also blanks the shared date and time views of OverviewScreen and zeroes achieved; target
        // and unit views keep their text.
        if (today) {
            mAsMeasurementToday = null;
            tvCalorieValue.setText("-");
            tvOverviewValue.setText("-");
            tvAchievedValue.setText("-");
            tvTimeValue.setText("-");
            tvDistanceValue.setText("-");

            OverviewScreen.tvMeasurementDateWeight.setText("");
            OverviewScreen.tvMeasurementDateWeight.setVisibility(View.INVISIBLE);
            OverviewScreen.tvMeasurementTime.setText("");
            OverviewScreen.tvMeasurementTime.setVisibility(View.INVISIBLE);

            achieved = 0;
        } else if (yesterday) {
            mAsMeasurementYesterday = null;
            tvLastDayValue.setText("-");
        }
    }

    /**
     * Change language for labels.
     */
    private void changeLanguageForLabels() {
        // Label and unit texts are read from resources in the current locale; setDefaultData in
        // between rewrites target, last-day value and distance unit with the new format.
        this.tvOverviewLabel.setText(R.string.Btn_Activity);
        setDefaultData();
        this.tvOverviewUnit.setText(R.string.lbl_Steps);

        this.tvCalorieLabel.setText(R.string.lbl_Calories);
        this.tvCalorieUnit.setText(R.string.kcal);

        this.tvTargetLabel.setText(R.string.lbl_Target);

        this.tvAchievedLabel.setText(R.string.lbl_achieved);

        this.tvTimeLabel.setText(R.string.lbl_ActivityTime);
        this.tvTimeUnit.setText(R.string.lbl_Time);

        this.tvDistanceLabel.setText(R.string.lbl_Route);

        this.tvLastDayLabel.setText(R.string.lbl_LastDay);
        this.tvLastDayUnit.setText(R.string.lbl_Steps);
    }

    /**
     * Reformats the displayed values from the old number format into the new one.
     */
    private void changeDecimalFormatForLabels() {
        try {
            // Each value view but the time one is parsed with the old format and written with the
            // new one, e.g. "12.345" from a German locale becomes "12,345" in an English one;
            // views showing "-" are skipped.
            String str = tvOverviewValue.getText().toString();
            if (!"-".equals(str)) {
                str = newDecimalFormat.format(oldDecimalFormat.parse(str));
                tvOverviewValue.setText(str);
            }

            str = tvCalorieValue.getText().toString();
            if (!"-".equals(str)) {
                // Calories go through the two-decimal pair, so a value written as "352" by the
                // integer format comes back as "352.0".
                str = newDecimalFormatForKm.format(oldDecimalFormatForKm.parse(str));
                tvCalorieValue.setText(str);
            }

            str = tvTargetValue.getText().toString();
            if (!"-".equals(str)) {
                str = newDecimalFormat.format(oldDecimalFormat.parse(str));
                tvTargetValue.setText(str);
            }

            str = tvAchievedValue.getText().toString();
            if (!"-".equals(str)) {
                str = newDecimalFormat.format(oldDecimalFormat.parse(str));
                tvAchievedValue.setText(str);
            }

            str = tvDistanceValue.getText().toString();
            if (!"-".equals(str)) {
                str = newDecimalFormatForKm.format(oldDecimalFormatForKm.parse(str));
                tvDistanceValue.setText(str);
            }

            str = tvLastDayValue.getText().toString();
            if (!"-".equals(str)) {
                str = newDecimalFormat.format(oldDecimalFormat.parse(str));
                tvLastDayValue.setText(str);
            }
        } catch (ParseException e) {
            // One parse failure, e.g. on an empty text, ends the sequence and leaves that view and
            // every later one in the old format.
            Log.e(TAG, "changeDecimalFormatForLabels() - " + e);
            log.error(TAG, "changeDecimalFormatForLabels() - " + e);
        }
    }

    /**
     * Returns the percentage from the last calculateAchieved call, or 0 after today's values were
     * reset.
     */
    public int getAchieved() {
        return achieved;
    }

    /**
     * Calculate achieved goal percentage.
     *
     * @return the achieved percentage
     */
    private int calculateAchieved() {
        // Zero unless today's goal unit has a positive goal; neither steps nor calories also gives
        // zero.
        int result = 0;
        if (mAsMeasurementToday.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
            if (mAsMeasurementToday.getGoal() > 0) {
                // Integer division truncates, e.g. 7350 steps toward 10000 gives 73; the product
                // times 100 stays within int range for up to 21,474,836 steps.
                result = mAsMeasurementToday.getTotalSteps() * 100 / mAsMeasurementToday.getGoal();
            }
        } else if (mAsMeasurementToday.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue() && mAsMeasurementToday.getCalorieGoal() > 0) {
            // Calories use the same 1000 scale as the calorie view, and the cast truncates, e.g.
            // 0.352 toward a goal of 500 gives 35200 / 500 = 70.4, so 70.
            double calorie = (1000 * 100 * mAsMeasurementToday.getDailyCalConsumption());
            result = (int) (calorie / mAsMeasurementToday.getCalorieGoal());
        }
        // Also stores the result in achieved, so getAchieved changes with every call, whatever the
        // caller does with the return value.
        return achieved = result;
    }
}
