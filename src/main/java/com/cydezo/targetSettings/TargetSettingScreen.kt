/*
 * Shows a "my target" screen with three rows (weight, activity goal and sleep goal) and saves the
 * chosen targets into the shared settings objects and the settings database. TargetListAdapter
 * calls back into defaultData to fill each row and into itemClick to open a number picker for it.
 * Each picker callback stores its result in a field and sets isValueChange. The save button then
 * reads those fields in saveData, which writes activity and sleep through updateASSettings and
 * then weight through updateWeightSettings. The weight unit is lb or kg depending on
 * METRIC_FORMAT, and every conversion step follows that.
 */
package com.cydezo.targetSettings

import android.os.Bundle
import android.widget.EditText
import android.widget.NumberPicker

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obbetia.connect.healthmanager.core.json.TargetModel
import com.obbetia.connect.healthmanager.core.util.Constants.CALORIES_DEFAULT_VALUE
import com.obbetia.connect.healthmanager.core.util.Constants.HeightCM
import com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT
import com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_ACTIVITY
import com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_TIME
import com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_WEIGHT
import com.obbetia.connect.healthmanager.core.util.Constants.STEP_DEFAULT_VALUE
import com.obbetia.connect.healthmanager.core.util.Constants.USER_ID
import com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings
import com.obbetia.connect.healthmanager.core.util.Constants.currentUserWeightSettings
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.Utilities.calculateBMR
import com.obbetia.connect.healthmanager.core.util.Utilities.convertKgToPound
import com.obbetia.connect.healthmanager.core.util.Utilities.convertMinutesIntoTime
import com.obbetia.connect.healthmanager.core.util.Utilities.convertTimeIntoMinutes
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants
import com.cydezo.common.adapters.TargetListAdapter
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.extendedControls.CommonNumberPickerDialog
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.CommonAdapterListenerInterface
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.models.CommonPickerListenerModel

import de.elmetix.healthcoach.R

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TargetSettingScreen : BaseActivity(), CommonAdapterListenerInterface {
    private var btnSave: SHCButton? = null
    private var sleepMinuteDisplayValues: Array<String>? = null
    private var sleepHourDisplayValues: Array<String>? = null
    /**
     * Holds the target weight in the display unit: pounds when METRIC_FORMAT is "Imperial",
     * kilograms otherwise. setInitialData seeds it and the weight picker overwrites it.
     */
    private var userWeight = 0f
    private val fileTAG = "TargetSettingScreen"
    /**
     * Sleep target in the "hours:minutes" form that convertTimeIntoMinutes reads back in
     * updateASSettings, e.g. "8:30".
     */
    private var mTargetSleepValue = ""
    /**
     * Unit picked in the activity dialog; updateASSettings treats 0 as steps and 1 as calories and
     * ignores any other value.
     */
    private var activityUnitValue = 0
    /**
     * Set by every picker callback; saveData writes nothing and just closes the screen while this
     * is false.
     */
    private var isValueChange = false
    private var commonPickerListenerModelForSleep: CommonPickerListenerModel? = null
    private var commonPickerListenerModelForActivity: CommonPickerListenerModel? = null
    private var numberPicker: NumberPicker? = null
    private var decimalPicker: NumberPicker? = null
    private var settingsDataHelper: SettingsDataHelper? = null
    private val decimalFormatSymbols =
        DecimalFormatSymbols(Constants.FORMATTER_HELPER.getCentralLocale())
    private var log: Logger? = null
    lateinit var toolbar: Toolbar

    /**
     * The toolbar and save button are wired before settingsDataHelper exists, so a save tap is
     * only safe once onCreate has finished; updateASSettings and updateWeightSettings also skip
     * persistence while the helper is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensor_target_settings)

        displayToolbar()

        initVariables()
        initListeners()

        settingsDataHelper = SettingsDataHelper(applicationContext)
        val decimalSeparator = resources.getString(R.string.separator)
        // Only the first character of the separator resource is used as the decimal separator.
        decimalFormatSymbols.decimalSeparator = decimalSeparator[0]
        log = LoggerFactory.getLogger(TargetSettingScreen::class.java)
        val activityUnit = arrayOf(
            resources.getString(R.string.lbl_Steps),
            resources.getString(R.string.ActivityDataList_Calories)
        )
        val rvTargetList = findViewById<RecyclerView>(R.id.rvTargetList)
        rvTargetList.layoutManager = LinearLayoutManager(this)

        // fill the list
        val items = ArrayList<TargetModel>()
        // Row order matters: itemClick and setInitialData switch on the adapter position, so 0 is
        // weight, 1 is activity and 2 is sleep.
        items.add(
            TargetModel(
                resources.getString(R.string.Btn_Scale),
                R.drawable.icon_weight
            )
        )
        items.add(
            TargetModel(
                resources.getString(R.string.Btn_Activity),
                R.drawable.icon_activity
            )
        )
        items.add(
            TargetModel(
                resources.getString(R.string.SleepDatalist_lblSleep),
                R.drawable.icon_sleep
            )
        )

        // set up the RecyclerView
        val adapter = TargetListAdapter(this, items, this)
        rvTargetList.adapter = adapter

    }

    private fun initVariables() {
        btnSave = findViewById(R.id.btnSave)
    }

    private fun initListeners() {
        btnSave?.setOnClickListener { saveData() }
    }

    /**
     * Marks a new task, then saves only if some picker changed a value. An activity picker left at
     * 0 shows a validation error and keeps the screen open. Any exception is logged and the screen
     * also stays open.
     */
    fun saveData() {
        com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true
        try {
            if (isValueChange) {
                if (commonPickerListenerModelForActivity != null && commonPickerListenerModelForActivity!!.pickerValue == 0) {
                    showError(resources.getString(R.string.Validations_ValidTarget))
                } else {
                    updateASSettings()
                    isValueChange = true
                    // Runs on every save with changes, even if only activity or sleep was edited.
                    // In that case userWeight still holds the rounded stored value from
                    // setInitialData and is written back.
                    updateWeightSettings()
                    // These global flags tell other screens that the activity and sleep targets
                    // changed.
                    com.obbetia.connect.healthmanager.core.util.Constants.isActivitySensorTargetUpdate = true
                    com.obbetia.connect.healthmanager.core.util.Constants.isActivitySensorSleepTargetUpdate = true
                    isValueChange = false
                    finish()
                }
            } else {
                finish()
            }
        } catch (ex: java.lang.Exception) {
            log!!.error("Unable to save settings", ex)
        }
    }

    private fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        val toolbarManagement = ToolbarManagement(this)
        toolbarManagement.showToolbar(
            this, toolbar,
            true,
            true,
            true,
            resources.getString(R.string.profile_lbl_myTarget),
            false,
            false,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    finish()
                }

                override fun clickSaveButton() {}
                override fun clickInfoButton() {}
            }
        )
    }

    /**
     * Builds the labels start, start+step, … up to end. The count is (end - start) / step + 1
     * using integer division, e.g. (50, 0, 10) gives 6 entries "0" to "50" and (14, 5, 1) gives 10
     * entries "5" to "14". A step of 0 throws ArithmeticException.
     */
    private fun getRangeArray(end: Int, start: Int, step: Int): Array<String> {
        val range = Array((end - start) / step + 1) { "" }
        val len = range.size
        for (i in 0 until len) {
            range[i] = Integer.toString(i * step + start)
        }
        return range
    }

    private fun updateASSettings() {
        // Always recomputes goalSleep from mTargetSleepValue, which setInitialData reloads from
        // the stored goal when the sleep picker was not used.
        currentUserActivitySensorSettings.goalSleep = convertTimeIntoMinutes(mTargetSleepValue)
        // Steps and calories go into separate fields, so choosing one unit leaves the other goal
        // as it was and only switches goalUnit.
        if (commonPickerListenerModelForActivity != null && activityUnitValue == 0) {
            currentUserActivitySensorSettings
                .goalUnit = commonPickerListenerModelForActivity!!.unitValue
            currentUserActivitySensorSettings
                .goalSteps = commonPickerListenerModelForActivity!!.pickerValue
        } else if (commonPickerListenerModelForActivity != null && activityUnitValue == 1) {
            currentUserActivitySensorSettings
                .goalUnit = commonPickerListenerModelForActivity!!.unitValue
            currentUserActivitySensorSettings
                .calorieGoal = commonPickerListenerModelForActivity!!.pickerValue
        }
        if (settingsDataHelper != null) {
            settingsDataHelper!!.updateASSettingsForHC(currentUserActivitySensorSettings)
        }
    }

    /**
     * Converts the picked weight into both stored units and then either updates the existing
     * weight settings row or inserts one. Insertion happens only when getWeightSettingsMaxCount
     * reports no rows, and that path stamps USER_ID first.
     */
    private fun updateWeightSettings() {
        if (METRIC_FORMAT == "Imperial") {
            // Imperial input is pounds, so kg = lb / 2.2046. The inner round keeps one decimal and
            // the outer Math.round makes it whole, e.g. 165.46 → 1655 → 165.5 → 166.
            currentUserWeightSettings.targetWeightKg = (userWeight / 2.2046).toFloat()
            currentUserWeightSettings.targetWeightLb =
                Math.round((Math.round(userWeight * 10).toDouble() / 10).toFloat()).toFloat()
        } else {
            // Metric input is kilograms: pounds come from convertKgToPound and kilograms are
            // rounded to a whole number the same way.
            currentUserWeightSettings.targetWeightLb =
                java.lang.Float
                    .valueOf(
                        convertKgToPound(
                            userWeight.toDouble(),
                            true
                        ).toFloat()
                    )
            currentUserWeightSettings.targetWeightKg =
                Math.round((Math.round(userWeight * 10).toDouble() / 10).toFloat()).toFloat()
        }
        if (settingsDataHelper != null) {
            if (settingsDataHelper!!.getWeightSettingsMaxCount() > 0) {
                settingsDataHelper!!.updateWeightSettingsForHC(currentUserWeightSettings)
            } else {
                currentUserWeightSettings.userId = USER_ID
                settingsDataHelper!!.insertWeightSettingsForHC(currentUserWeightSettings)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Recreates the helper if it is null so that later saves can still persist.
        if (settingsDataHelper == null) {
            settingsDataHelper = SettingsDataHelper(applicationContext)
        }
    }

    /** A click listener for items in the RecyclerView  */
    override fun itemClick(position: Int, etData: EditText) {

        // Each branch builds a picker with initializationPicker and shows it in a
        // CommonNumberPickerDialog. Its callback runs when a value is chosen, sets isValueChange
        // and stores the result for saveData.
        val utility = Utilities()
        when (position) {
            0 -> {
                if (METRIC_FORMAT == "Metric") {
                    try {
                        // The suggested weight is the one for HeightCM / 100 squared times 22. For
                        // example, 180 → 1.8² × 22 = 71.28, and Math.ceil gives 72.
                        val userHeight = HeightCM / 100.0f
                        val dfOne: DecimalFormat = Constants.FORMATTER_HELPER.decimalFormatOnePrecision!!
                        var formated =
                            dfOne.format(Math.ceil((userHeight * userHeight * 22).toDouble()))
                        // The one-decimal formatter may use "." or "," depending on locale, so the
                        // text is cut at either separator to keep the integer part for toInt, e.g.
                        // "72,0" → "72".
                        if (formated.contains(".")) {
                            val number =
                                formated.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            formated = number[0]
                        } else if (formated.contains(",")) {
                            val number =
                                formated.split("\\,".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            formated = number[0]
                        }

                        // The metric picker spans 5 to 201 kg with the unit label Kg and starts at
                        // the suggested weight.
                        val picker = utility.initializationPicker(
                            etData, arrayOf(resources.getString(R.string.Unit_Kg)),
                            5,
                            201,
                            0,
                            0,
                            1, 0, false, false, false,
                            0, 10, 0, 0, 1, 0,
                            formated.toInt(), 0, NUMBER_PICKER_FOR_WEIGHT, true
                        )

                        CommonNumberPickerDialog().getInstance(etData, picker) { callback ->
                            isValueChange = true
                            // The picked value is whole, so userWeight holds an integral number of
                            // kilograms here.
                            userWeight = callback.pickerValue.toString().toInt().toFloat()
                            try {
                                // BMR is recalculated right away from the kilogram value. A
                                // ParseException is only logged, and the weight is still taken and
                                // shown.
                                currentUserActivitySensorSettings.bmr = calculateBMR(userWeight)
                            } catch (exp: ParseException) {
                                log!!.error("$fileTAG- Error calculating BMR$exp")
                            }
                            val dfOne: DecimalFormat = Constants.FORMATTER_HELPER.decimalFormatOnePrecision!!
                            etData.setText(
                                "${dfOne.format(Math.round(userWeight))} ${resources.getString(R.string.Unit_Kg)}"
                            )
                        }.show(
                            supportFragmentManager, "dialog"
                        )
                    } catch (ex: java.lang.Exception) {
                        log!!.error("$fileTAG itemClick Weight Metric picker : ", ex)
                    }
                } else {
                    try {
                        val heightKg = HeightCM / 100.0f

                        // Same height-based suggestion as the metric branch, converted to pounds
                        // before rounding up and cutting off the decimal part.
                        val heightLb = convertKgToPound((heightKg * heightKg * 22).toDouble(), true).toFloat()
                        val dfOne: DecimalFormat = Constants.FORMATTER_HELPER.decimalFormatOnePrecision!!
                        var formated = dfOne.format(Math.ceil(heightLb.toDouble()))
                        if (formated.contains(".")) {
                            val number =
                                formated.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            formated = number[0]
                        } else if (formated.contains(",")) {
                            val number =
                                formated.split("\\,".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            formated = number[0]
                        }

                        // The imperial picker spans 11 to 442 lb and starts at the suggested
                        // weight in pounds.
                        val picker = utility.initializationPicker(
                            etData, arrayOf(resources.getString(R.string.Unit_lb)),
                            11,
                            442,
                            0,
                            0,
                            1, 0, false, false, false,
                            0, 10, 0, 0, 1, 0,
                            formated.toInt(), 0, NUMBER_PICKER_FOR_WEIGHT, true
                        )

                        CommonNumberPickerDialog().getInstance(etData, picker) { callback ->
                            isValueChange = true
                            userWeight = callback.pickerValue.toString().toInt().toFloat()
                            try {
                                // calculateBMR is given kilograms, so the picked pounds are
                                // divided by 2.2046 first.
                                currentUserActivitySensorSettings.bmr =
                                    calculateBMR(
                                        (userWeight / 2.2046).toFloat()
                                    )
                            } catch (ex: ParseException) {
                                log!!.error("$fileTAG- Error calculating BMR + 1$ex")
                            }

                            val df: DecimalFormat = Constants.FORMATTER_HELPER.decimalFormatOnePrecision!!
                            etData.setText(
                                df.format(Math.round(userWeight)) + " " + resources.getString(
                                    R.string.Unit_lb
                                )
                            )
                        }.show(
                            supportFragmentManager, "dialog"
                        )

                    } catch (ex: java.lang.Exception) {
                        log!!.error("$fileTAG itemClick Weight Imperial picker : ", ex)
                    }
                }
            }


            1 -> {
                try {
                    // Offers two units, steps and calories, with STEP_DEFAULT_VALUE and
                    // CALORIES_DEFAULT_VALUE as their starting values.
                    val picker = utility.initializationPicker(
                        etData,
                        arrayOf(
                            resources.getString(R.string.lbl_Steps),
                            resources.getString(R.string.ActivityDataList_Calories)
                        ),
                        1000,
                        21000,
                        0,
                        9100,
                        1000,
                        100,
                        true, false, false,
                        0, 9, 0, 9, 1, 1,
                        STEP_DEFAULT_VALUE,
                        CALORIES_DEFAULT_VALUE,
                        NUMBER_PICKER_FOR_ACTIVITY,
                        true
                    )

                    CommonNumberPickerDialog().getInstance(etData, picker) { callback ->
                        isValueChange = true
                        // The whole callback model is kept because saveData checks its pickerValue
                        // for 0 and updateASSettings reads both its unitValue and pickerValue.
                        commonPickerListenerModelForActivity = callback
                        activityUnitValue = callback.unitValue
                    }.show(
                        supportFragmentManager, "dialog"
                    )

                } catch (ex: java.lang.Exception) {
                    log!!.error("itemClick activity picker : ", ex)
                }
            }

            2 -> {
                try {
                    // The sleep picker is labelled in hours and starts at 8.
                    val picker = utility.initializationPicker(
                        etData, arrayOf(resources.getString(R.string.TargetSettings_Picker_Hours)),
                        5,
                        15,
                        0,
                        0,
                        1, 0, false, true, false,
                        0, 60, 0, 0, 10, 0,
                        8, 0, NUMBER_PICKER_FOR_TIME, true
                    )

                    CommonNumberPickerDialog().getInstance(etData, picker) { callback ->
                        isValueChange = true
                        commonPickerListenerModelForSleep = callback
                        // The first picker gives hours and the second gives minutes; they are
                        // joined as "hours:minutes" for convertTimeIntoMinutes.
                        mTargetSleepValue =
                            callback.pickerValue.toString() + ":" + callback.secondPickerValue
                    }.show(
                        supportFragmentManager, "dialog"
                    )
                } catch (ex: java.lang.Exception) {
                    log!!.error("itemClick sleep picker : ", ex)
                }
            }
        }
    }

    override fun defaultData(position: Int, etData: EditText) {
        setInitialData(position, etData)
    }

    /**
     * Runs once per bound row and fills that row's text from the shared settings objects. Each
     * call also resets mTargetSleepValue to the stored sleep goal, which throws if
     * convertMinutesIntoTime returns null.
     */
    private fun setInitialData(position: Int, etData: EditText) {
        sleepMinuteDisplayValues = getRangeArray(50, 0, 10)
        sleepHourDisplayValues = getRangeArray(14, 5, 1)

        //setting target sleep
        mTargetSleepValue =
            convertMinutesIntoTime(currentUserActivitySensorSettings.goalSleep, true)!!
        val goalUnit = currentUserActivitySensorSettings.goalUnit
        val calorieGoal = currentUserActivitySensorSettings.calorieGoal
        val goalSteps = currentUserActivitySensorSettings.goalSteps

        when (position) {
            0 -> {

                // Math.round on the float gives an Int, so dividing by 10 is integer division and
                // the result is a whole number. For example, 72.46 → 724.6 → 725 → 72 → 72.0.
                userWeight =
                    (Math.round(
                        (if (METRIC_FORMAT == "Imperial") currentUserWeightSettings.targetWeightLb else currentUserWeightSettings.targetWeightKg) * 10
                    ) / 10).toFloat()
                // A zero weight leaves the row empty so that no "0 kg" placeholder is shown.
                val userWeightToStr = if (userWeight == 0f) "" else (Constants.FORMATTER_HELPER.decimalFormatOnePrecision!!.format(
                    Math.round(userWeight)
                ) + " "
                        + resources.getString(if (METRIC_FORMAT == "Imperial") R.string.Unit_lb else R.string.Unit_Kg))
                etData.setText(userWeightToStr)
            }

            1 -> {
                // Shows whichever goal matches the stored goalUnit. Any other unit value leaves
                // the row text untouched.
                if (goalUnit == Enumeration.GoalUnit.Steps.value) {
                    etData.setText(
                        "$goalSteps ${
                            getString(
                                R.string.lbl_Steps
                            )
                        }"
                    )
                } else if (goalUnit == Enumeration.GoalUnit.Calories.value) {
                    etData.setText(
                        "$calorieGoal ${getString(R.string.ActivityDataList_Calories)}"
                    )
                }
            }

            2 -> {
                etData.setText(
                    "$mTargetSleepValue "
                            +
                            getString(R.string.TargetSettings_Picker_Hours)
                )
            }
        }
    }

    val sleepMinuteChange =
        NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
            if (numberPicker!!.value == 9) {
                decimalPicker!!.value = 0
            }
        }
    /**
     * Sets decimalPicker to 0 whenever the new value is 9. Both this listener and
     * sleepMinuteChange dereference their picker fields with !!, so those fields must be assigned
     * before either listener fires.
     */
    val sleepHourChange =
        NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
            if (newVal == 9) {
                decimalPicker!!.value = 0
            }
        }

    companion object {
        /**
         * Bounds of 5 to 14 hours in steps of 1 and 0 to 50 minutes in steps of 10, the same
         * ranges setInitialData passes to getRangeArray.
         */
        private const val TARGET_SLEEP_HOUR_MIN_VALUE = 5
        private const val TARGET_SLEEP_HOUR_MAX_VALUE = 14
        private const val TARGET_SLEEP_HOUR_INCREEMENT_VALUE = 1
        private const val TARGET_SLEEP_MINUTE_MIN_VALUE = 0
        private const val TARGET_SLEEP_MINUTE_MAX_VALUE = 50
        private const val TARGET_SLEEP_MINUTE_INCREEMENT_VALUE = 10
    }
}
