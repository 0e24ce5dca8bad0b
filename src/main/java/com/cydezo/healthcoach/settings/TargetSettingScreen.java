/*
 * Lets the user edit an activity goal (steps or calories) and a sleep goal through number-picker
 * dialogs, keeping the pending choices as strings in activity fields until the screen finishes.
 * onCreate builds the picker value arrays and fills both text fields from
 * Constants.currentUserActivitySensorSettings. Tapping a field opens its dialog, whose Set button
 * updates the field text and marks a change. The step dialog's listeners edit the pending values
 * and the unit counter as the wheels move, so cancelling restores a snapshot. When finish() runs
 * with a marked change, the pending values are copied into the shared settings object and
 * persisted through SettingsDataHelper.
 */
package com.cydezo.healthcoach.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.cydezo.deviceClass.dashboard.BaseActivity;

import de.elmetix.healthcoach.R;

import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the click listener for both goal fields, so onClick tells them apart by view id.
 */
public class TargetSettingScreen extends BaseActivity implements View.OnClickListener {

    private int from = 0;
    private String TAG = TargetSettingScreen.class.getSimpleName();
    private EditText etTargetStep = null, etTargetSleep = null;
    private String[] StepsUnit = null;
    private String separator = "";
    /**
     * Each group is a minimum, maximum and step for one picker wheel, and getRangeArray turns it
     * into labels. This gives 10 hours (5 to 14), 6 minute labels (0 to 50), 20 step labels (1000
     * to 20000) and 91 calorie labels (0 to 9000). A value's wheel index is (value - min) / step.
     */
    private static final int TARGET_SLEEP_HOUR_MIN_VALUE = 5, TARGET_SLEEP_HOUR_MAX_VALUE = 14, TARGET_SLEEP_HOUR_INCREEMENT_VALUE = 1, TARGET_SLEEP_MINUTE_MIN_VALUE = 0, TARGET_SLEEP_MINUTE_MAX_VALUE = 50, TARGET_SLEEP_MINUTE_INCREEMENT_VALUE = 10, TARGET_STEP_MIN_VALUE = 1000, TARGET_STEP_MAX_VALUE = 20000, TARGET_STEP_INCREEMENT_VALUE = 1000, TARGET_CALORIE_MIN_VALUE = 0, TARGET_CALORIE_MAX_VALUE = 9000, TARGET_CALORIE_INCREEMENT_VALUE = 100;
    /**
     * Pending values, not yet saved. Steps and calories hold decimal digits for Integer.parseInt.
     * Sleep holds the time text that showTargetSleepDialog parses as "HH:mm".
     */
    private String mTargetSleepValue = "", mTargetStepValue = "", mTargetCalorieValue = "";
    private String[] targetSleepHourDisplayValues, targetSleepMinuteDisplayValues, targetStepsDisplayValues, targetCalorieDisplayValues;

    private NumberPicker stepsNumberPicker = null, calorieNumberPicker = null, textNumberPicker = null;
    /**
     * Selected activity unit: 1 means steps and 2 means calories. It matches the unit wheel index
     * plus one and the stored goal unit plus one.
     */
    private int counter;

    private SettingsDataHelper settingsDataHelper = null;
    /**
     * Set by either dialog's Set button, even when the value is unchanged. finish() reads it to
     * decide whether to save.
     */
    private boolean isValueChange = false;
    /**
     * The sleep hour and minute wheels of the dialog open at the moment. sleepHourChange and
     * sleepMinuteChange read them, so these listeners only work after showTargetSleepDialog has
     * assigned them.
     */
    private NumberPicker numberPicker = null;
    private NumberPicker decimalPicker = null;
    /**
     * Holds the step dialog so its Set listener can dismiss it. The sleep dialog uses its own
     * local variable instead.
     */
    private Dialog dialog = null;
    private DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());

    private Logger log = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_target_settings);
        displayToolbar();

        settingsDataHelper = new SettingsDataHelper(this.getApplicationContext());

        // Sets the decimal separator from the first character of a string resource.
        separator = getResources().getString(R.string.separator);
        decimalFormatSymbols.setDecimalSeparator(separator.charAt(0));

        log = LoggerFactory.getLogger(TargetSettingScreen.class);

        // The order matters: index 0 (steps) and index 1 (calories) must line up with counter - 1
        // in the unit wheel and in valueChange.
        StepsUnit = new String[]{getResources().getString(R.string.TargetSettings_Picker_Steps), getResources().getString(R.string.ActivityDataList_Calories)};
        etTargetStep = (EditText) findViewById(R.id.etTargetActivity);
        etTargetSleep = (EditText) findViewById(R.id.etTargetSleep);
        etTargetStep.setOnClickListener(this);
        etTargetSleep.setOnClickListener(this);

        // Needs the two EditTexts found above and fills the label arrays that the dialogs index
        // into, so it must run before any click.
        setInitialData();
    }

    /**
     * Shows the shared toolbar with no title, and hides its info icon and save button.
     */
    private void displayToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView ivList = toolbar.findViewById(R.id.ivInfo);
        ivList.setVisibility(View.GONE);

        TextView tvSave = toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.etTargetActivity:
                showTargetStepDialog(TARGET_STEP_MIN_VALUE, TARGET_STEP_MAX_VALUE, etTargetStep);
                break;

            case R.id.etTargetSleep:
                showTargetSleepDialog(etTargetSleep);
                break;

            default:
                break;
        }
    }

    /**
     * Builds all four label arrays, then loads the goals. For example, a stored goal unit of 0
     * gives counter 1, and the field shows the step goal. A unit other than 0 or 1 leaves the
     * activity field empty.
     */
    private void setInitialData() {
        targetSleepMinuteDisplayValues = getRangeArray(TARGET_SLEEP_MINUTE_MAX_VALUE, TARGET_SLEEP_MINUTE_MIN_VALUE, TARGET_SLEEP_MINUTE_INCREEMENT_VALUE);
        targetSleepHourDisplayValues = getRangeArray(TARGET_SLEEP_HOUR_MAX_VALUE, TARGET_SLEEP_HOUR_MIN_VALUE, TARGET_SLEEP_HOUR_INCREEMENT_VALUE);
        targetStepsDisplayValues = getRangeArray(TARGET_STEP_MAX_VALUE, TARGET_STEP_MIN_VALUE, TARGET_STEP_INCREEMENT_VALUE);
        targetCalorieDisplayValues = getRangeArray(TARGET_CALORIE_MAX_VALUE, TARGET_CALORIE_MIN_VALUE, TARGET_CALORIE_INCREEMENT_VALUE);
        counter = (Constants.currentUserActivitySensorSettings.getGoalUnit() + 1);
        mTargetCalorieValue = String.valueOf(Constants.currentUserActivitySensorSettings.getCalorieGoal());
        mTargetStepValue = String.valueOf(Constants.currentUserActivitySensorSettings.getGoalSteps());
        // Turns the stored sleep minutes into the time text that the sleep dialog later parses.
        mTargetSleepValue = Utilities.convertMinutesIntoTime(Constants.currentUserActivitySensorSettings.getGoalSleep(), true);

        if (counter == 1) {
            etTargetStep.setText(mTargetStepValue + " " + getString(R.string.TargetSettings_Picker_Steps));
        }
        else if (counter == 2) {
            etTargetStep.setText(mTargetCalorieValue + " " + getString(R.string.ActivityDataList_Calories));
        }

        etTargetSleep.setText(mTargetSleepValue + " " + getString(R.string.TargetSettings_Picker_Hours));
    }

    /**
     * Produces the labels from min to max in steps of increement. The size is (max - min) /
     * increement + 1; for steps that is (20000 - 1000) / 1000 + 1 = 20. Each slot is filled only
     * when the range divides evenly.
     */
    private String[] getRangeArray(int max, int min, int increement) {
        int size = ((max - min) / increement) + 1;
        String[] targetValues = new String[size];
        int i = 0;
        for (int value = min; value <= max; value += increement) {
            targetValues[i] = String.valueOf(value);
            i++;
        }
        return targetValues;
    }


    /**
     * The minimumValue and maximumValue arguments are not read; the wheel range comes from
     * targetStepsDisplayValues.
     */
    private void showTargetStepDialog(int minimumValue, int maximumValue, final EditText editText) {
        dialog = new Dialog(this, R.style.CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.three_number_picker_dialog);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Button buttonSet = (Button) dialog.findViewById(R.id.buttonSet);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        stepsNumberPicker = dialog.findViewById(R.id.number_picker1);
        stepsNumberPicker.setMinValue(0);
        stepsNumberPicker.setMaxValue((targetStepsDisplayValues.length - 1));
        stepsNumberPicker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        stepsNumberPicker.setWrapSelectorWheel(false);
        stepsNumberPicker.setDisplayedValues(targetStepsDisplayValues);
        stepsNumberPicker.setOnValueChangedListener(valueStepChange);
        // Converts the pending goal to a wheel index. For example, 8000 gives (8000 - 1000) / 1000
        // = 7, which is the label "8000". Integer division rounds a goal like 8500 down to the
        // same index.
        stepsNumberPicker.setValue((Integer.parseInt(mTargetStepValue) - TARGET_STEP_MIN_VALUE) / TARGET_STEP_INCREEMENT_VALUE);

        calorieNumberPicker = dialog.findViewById(R.id.number_picker2);
        calorieNumberPicker.setMinValue(0);
        calorieNumberPicker.setMaxValue(targetCalorieDisplayValues.length - 1);
        calorieNumberPicker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        calorieNumberPicker.setWrapSelectorWheel(false);
        calorieNumberPicker.setDisplayedValues(targetCalorieDisplayValues);
        // Same mapping for calories. For example, 2500 gives (2500 - 0) / 100 = 25.
        calorieNumberPicker.setValue((Integer.parseInt(mTargetCalorieValue) - TARGET_CALORIE_MIN_VALUE) / TARGET_CALORIE_INCREEMENT_VALUE);
        calorieNumberPicker.setOnValueChangedListener(valueCaloriesChange);

        textNumberPicker = (NumberPicker) dialog.findViewById(R.id.text_picker);
        textNumberPicker.setMinValue(0);
        textNumberPicker.setMaxValue(StepsUnit.length - 1);
        textNumberPicker.setDisplayedValues(StepsUnit);
        textNumberPicker.setWrapSelectorWheel(false);
        // Starts the unit wheel on the saved unit. The block below then hides the wheel of the
        // other unit, so only one value wheel shows.
        textNumberPicker.setValue(counter - 1);
        textNumberPicker.setOnValueChangedListener(valueChange);


        if (counter == 1) {
            calorieNumberPicker.setVisibility(View.GONE);

        }else if (counter == 2) {
            stepsNumberPicker.setVisibility(View.GONE);

        }

        // valueChange, valueStepChange and valueCaloriesChange change counter and the pending
        // values as the wheels turn. This snapshot lets a cancel roll them back.
        final int savedCounter = counter;
        final String savedStepValue = mTargetStepValue, savedCalorieValue = mTargetCalorieValue;
        // Runs for the Cancel button, because it calls cancel(), and for a back press. It does not
        // run on the dismiss() used by Set.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                counter = savedCounter;
                mTargetStepValue = savedStepValue;
                mTargetCalorieValue = savedCalorieValue;
            }
        });

        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isValueChange = true;
                Log.d(TAG, "Counter : " + counter + "  Step Value : " + mTargetStepValue + " : " + mTargetCalorieValue);
                // Only the unit chosen when Set is pressed gets committed and shown. A value
                // scrolled on the other wheel stays in its pending field.
                if (counter == 1) {
                    mTargetStepValue = String.valueOf(targetStepsDisplayValues[stepsNumberPicker.getValue()]);
                    editText.setText(mTargetStepValue + " " + getString(R.string.TargetSettings_Picker_Steps));

                }else if (counter == 2) {
                    mTargetCalorieValue = String.valueOf(targetCalorieDisplayValues[calorieNumberPicker.getValue()]);
                    editText.setText(mTargetCalorieValue + " " + getString(R.string.ActivityDataList_Calories));
                }
                dialog.dismiss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    // VALUE CHANGE LISTENER
    public final NumberPicker.OnValueChangeListener valueChange = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if (newVal == 0 && picker.getId() == textNumberPicker.getId()) {
                counter = 1;
                calorieNumberPicker.setVisibility(View.GONE);
                stepsNumberPicker.setVisibility(View.VISIBLE);
                stepsNumberPicker.setMinValue(0);
                stepsNumberPicker.setMaxValue((targetStepsDisplayValues.length - 1));
                stepsNumberPicker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                stepsNumberPicker.setWrapSelectorWheel(false);
                stepsNumberPicker.setDisplayedValues(targetStepsDisplayValues);
                stepsNumberPicker.setValue((Integer.parseInt(mTargetStepValue) - TARGET_STEP_MIN_VALUE) / TARGET_STEP_INCREEMENT_VALUE);
                stepsNumberPicker.setOnValueChangedListener(valueStepChange);
            }else if (newVal == 1 && picker.getId() == textNumberPicker.getId()) {
                counter = 2;
                stepsNumberPicker.setVisibility(View.GONE);
                calorieNumberPicker.setVisibility(View.VISIBLE);
                calorieNumberPicker.setMinValue(0);
                calorieNumberPicker.setMaxValue(targetCalorieDisplayValues.length - 1);
                calorieNumberPicker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                calorieNumberPicker.setWrapSelectorWheel(false);
                calorieNumberPicker.setDisplayedValues(targetCalorieDisplayValues);
                calorieNumberPicker.setValue((Integer.parseInt(mTargetCalorieValue) - TARGET_CALORIE_MIN_VALUE) / TARGET_CALORIE_INCREEMENT_VALUE);
                calorieNumberPicker.setOnValueChangedListener(valueCaloriesChange);
            }

        }

    };

    // VALUE CHANGE LISTENER
    public final NumberPicker.OnValueChangeListener valueStepChange = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mTargetStepValue = String.valueOf(targetStepsDisplayValues[stepsNumberPicker.getValue()]);
        }
    };

    // VALUE CHANGE LISTENER
    public final NumberPicker.OnValueChangeListener valueCaloriesChange = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mTargetCalorieValue = String.valueOf(targetCalorieDisplayValues[calorieNumberPicker.getValue()]);
        }
    };


    public final NumberPicker.OnValueChangeListener sleepMinuteChange = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if (numberPicker.getValue() == 9) {
                decimalPicker.setValue(0);
            }
        }

    };

    // At the highest hour (14) only full hours are allowed, so the minutes are reset
    public final NumberPicker.OnValueChangeListener sleepHourChange = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if (newVal == 9) {
                decimalPicker.setValue(0);
            }
        }

    };

    /**
     * Opens the hour and minute wheels at the current sleep goal. These wheels do not change
     * mTargetSleepValue until Set is pressed, so Cancel only needs to dismiss.
     */
    private void showTargetSleepDialog(final EditText editText) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.double_number_picker_dialog);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Date date = null;
        // Reads mTargetSleepValue as a 24-hour time with minutes, so the pending value must keep
        // that shape.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            date = format.parse(mTargetSleepValue);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);

        Button buttonSet = (Button) dialog.findViewById(R.id.buttonSet);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        numberPicker = (NumberPicker) dialog.findViewById(R.id.number_picker);
        decimalPicker = (NumberPicker) dialog.findViewById(R.id.decimal_picker);

        numberPicker.setMinValue(0);
        numberPicker.setMaxValue((targetSleepHourDisplayValues.length - 1));
        numberPicker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDisplayedValues(targetSleepHourDisplayValues);
        // For example, "08:30" gives hour index 8 - 5 = 3 (label "8"). The minute wheel below gets
        // 30 / 10 = 3 (label "30"). Minutes that are not a multiple of 10 round down, so 25 shows
        // as "20".
        numberPicker.setValue((calendar.get(java.util.Calendar.HOUR_OF_DAY) - TARGET_SLEEP_HOUR_MIN_VALUE) / TARGET_SLEEP_HOUR_INCREEMENT_VALUE);
        numberPicker.setOnValueChangedListener(sleepHourChange);

        decimalPicker.setMinValue(0);
        decimalPicker.setMaxValue(targetSleepMinuteDisplayValues.length - 1);
        decimalPicker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        decimalPicker.setWrapSelectorWheel(false);
        decimalPicker.setDisplayedValues(targetSleepMinuteDisplayValues);
        decimalPicker.setValue((calendar.get(java.util.Calendar.MINUTE) - TARGET_SLEEP_MINUTE_MIN_VALUE) / TARGET_SLEEP_MINUTE_INCREEMENT_VALUE);
        decimalPicker.setOnValueChangedListener(sleepMinuteChange);

        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isValueChange = true;
                // Rebuilds total minutes from the labels. For example, "8" and "30" give 8 * 60 +
                // 30 = 510, which is then turned back into time text for display and later saving.
                int minutes = Integer.parseInt(targetSleepHourDisplayValues[numberPicker.getValue()]) * 60 + Integer.parseInt(targetSleepMinuteDisplayValues[decimalPicker.getValue()]);
                mTargetSleepValue = Utilities.convertMinutesIntoTime(minutes, true);
                editText.setText(mTargetSleepValue + " " + getString(R.string.TargetSettings_Picker_Hours));
                dialog.dismiss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Always copies the sleep goal. It then writes the unit and goal for the selected activity
     * unit only, so the other unit's goal in the settings object stays as it was. Persists only
     * when a data helper exists.
     */
    private void updateASSettings() {
        Constants.currentUserActivitySensorSettings.setGoalSleep(Utilities.convertTimeIntoMinutes(mTargetSleepValue));
        if (counter == 1) {
            Constants.currentUserActivitySensorSettings.setGoalUnit(Enumeration.GoalUnit.Steps.getValue());
            Constants.currentUserActivitySensorSettings.setGoalSteps(Integer.parseInt(mTargetStepValue));
        }else if (counter == 2) {
            Constants.currentUserActivitySensorSettings.setGoalUnit(Enumeration.GoalUnit.Calories.getValue());
            Constants.currentUserActivitySensorSettings.setCalorieGoal(Integer.parseInt(mTargetCalorieValue));
        }

        if (settingsDataHelper != null) {
            settingsDataHelper.updateASSettingsForHC(Constants.currentUserActivitySensorSettings);
        }
    }

    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;

        try {
            if (isValueChange) {
                updateASSettings();
                // Flags that the activity and sleep targets changed, and clears the change marker
                // so a second finish() does not save again.
                Constants.isActivitySensorTargetUpdate = true;
                Constants.isActivitySensorSleepTargetUpdate = true;
                isValueChange = false;
            }
        }
        catch (Exception ex) {
            log.error("Unable to save settings", ex);
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Creates the data helper again if it is missing, so updateASSettings has one to persist
        // through.
        if (settingsDataHelper == null) {
            settingsDataHelper = new SettingsDataHelper(this.getApplicationContext());
        }
    }
}
