/*
 * Shows a dialog where the user picks a number on one wheel, optionally a second part on another
 * wheel and a unit on a third. It writes the formatted result into an EditText and reports the
 * integer parts to a listener. The target EditText, the configuration model, the listener and the
 * selected unit live in companion fields that getInstance fills, so getInstance must run before
 * the dialog is created. onCreateDialog seeds the values from the model's defaults, then
 * bindPickerData builds each wheel's labels from a min, max and step chosen by whether the
 * selected unit is the model's first unit. The wheels' change listeners rebind or adjust the
 * second wheel with per-category limits, and the Set button formats the values as time, decimal or
 * plain text.
 */
package com.cydezo.common.utility.extendedControls

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker

import androidx.fragment.app.DialogFragment

import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_ACTIVITY_SETTING_WEIGHT
import com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_MINUTE
import com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_TIME
import com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_WEIGHT
import com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_WEIGHT_BODY_FAT
import com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_WEIGHT_BONES
import com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_WEIGHT_MUSCLE
import com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_WEIGHT_WATER_PCT
import com.cydezo.common.utility.helperClass.callbacks.CommonNumberPickerListenerInterface
import com.cydezo.models.CommonNumberPickerModel
import com.cydezo.models.CommonPickerListenerModel

import de.elmetix.healthcoach.R

/**
 * Implements CommonNumberPickerListenerInterface only with an empty setGoalSetting; results go to
 * the listener stored by getInstance, not to this object.
 */
class CommonNumberPickerDialog : DialogFragment(),
    CommonNumberPickerListenerInterface {
    /**
     * Built in onCreateDialog; the three wheel fields below are looked up from its layout, so all
     * of them stay null until onCreateDialog has run.
     */
    private var dialogs: Dialog? = null
    private var firstNumberPicker: NumberPicker? = null
    private var secondNumberPicker: NumberPicker? = null
    private var txUnitNumberPicker: NumberPicker? = null
    /**
     * Current first and second values, held as label text and starting at "0". getPickerValue and
     * getPickerSecondValue turn them back into wheel indexes, so they must parse as integers. A
     * second value left at "0" is used when no second wheel is configured.
     */
    private var mTargetFirstPickerValue = "0"
    private var mTargetSecondPickerValue = "0"
    /**
     * Index of selectedUnitValue in strArrUnitType. Only 0 and 1 select a branch in setShowPicker
     * and in the Set handler; a unit not in the list gives -1, and then neither applies.
     */
    var counter = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Preconditions: getInstance has stored a model, and its defaultValue is non-null and
        // numeric. Otherwise the !! here or a later toInt throws.
        mTargetFirstPickerValue = commonNumberPickerValueModels!!.defaultValue!!
        // The second default is read only when some unit has a second wheel, so a model without
        // one may leave defaultSecondValue null.
        if (commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker) {
            mTargetSecondPickerValue = commonNumberPickerValueModels!!.defaultSecondValue!!
        }
        if (commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker) {
            mTargetSecondPickerValue = commonNumberPickerValueModels!!.defaultSecondValue!!
        }
        counter = commonNumberPickerValueModels!!.strArrUnitType.indexOf(
            commonNumberPickerValueModels!!.defaultUnitValue
        )
        // The dialog is built directly from a custom style and layout and stretched to full screen
        // width, with its height wrapping the content.
        dialogs = Dialog(requireActivity(), R.style.CustomDialog)
        dialogs!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogs!!.setContentView(R.layout.three_number_picker_dialog)
        dialogs!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val btnSet = dialogs!!.findViewById<Button>(R.id.buttonSet)
        val btnCancel = dialogs!!.findViewById<Button>(R.id.buttonCancel)
        firstNumberPicker =
            dialogs!!.findViewById(R.id.number_picker1) as NumberPicker
        secondNumberPicker =
            dialogs!!.findViewById(R.id.number_picker2) as NumberPicker
        txUnitNumberPicker =
            dialogs!!.findViewById(R.id.text_picker) as NumberPicker

        // Every range lookup keys off selectedUnitValue, so it must be set before setShowPicker
        // and bindPickerData run.
        selectedUnitValue = commonNumberPickerValueModels?.defaultUnitValue
        counter = commonNumberPickerValueModels!!.strArrUnitType
            .indexOf(selectedUnitValue)
        firstNumberPicker!!.visibility = View.VISIBLE
        setShowPicker(counter, secondNumberPicker)
        bindPickerData(firstNumberPicker!!, secondNumberPicker!!)
        // The unit wheel's labels are strArrUnitType itself, so its value is the unit index,
        // starting at counter. With wrapping off, it stops at the first and last unit.
        if (commonNumberPickerValueModels!!.isShowUnitPicker) {
            txUnitNumberPicker!!.minValue = 0
            txUnitNumberPicker!!.maxValue = commonNumberPickerValueModels!!.strArrUnitType.size - 1
            txUnitNumberPicker!!.displayedValues = commonNumberPickerValueModels!!.strArrUnitType
            txUnitNumberPicker!!.wrapSelectorWheel = false
            txUnitNumberPicker!!.value = counter
            txUnitNumberPicker!!.setOnValueChangedListener(valueChange)
        }
        // Set re-reads both values from the label arrays at the wheels' current indexes. The
        // change listeners store a value before they adjust the second wheel, so this read also
        // picks up any adjusted index.
        btnSet.setOnClickListener {
            mTargetFirstPickerValue =
                getArrPickerRangeValue(selectedUnitValue!!)[firstNumberPicker!!.value]!!
            // The second value is read whenever either flag is set, from the second wheel's labels
            // for the selected unit, even when setShowPicker has hidden that wheel for this unit.
            if (commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker || commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker) {
                mTargetSecondPickerValue =
                    getArrSecondPickerRangeValue(selectedUnitValue!!)[secondNumberPicker!!.value]!!
            }
            val commonPickerListenerModel = CommonPickerListenerModel()
            // For the time category, single-digit values get a leading zero, for example "7"
            // becomes "07". toInt below gives 7 either way, so the padding only changes the
            // displayed text.
            if (mTargetFirstPickerValue.length != 2) {
                if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!
                        .category.equals(
                            NUMBER_PICKER_FOR_TIME
                        )
                ) {
                    mTargetFirstPickerValue = "0$mTargetFirstPickerValue"
                }
            }
            // pickerValue is the integer form, so padding zeros drop out; a label that is not an
            // integer throws NumberFormatException here.
            commonPickerListenerModel.pickerValue = mTargetFirstPickerValue.toInt()
            if (commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker || commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker) {
                // The numeric second value is taken before any padding. This applies whichever
                // unit turns on the second picker.
                commonPickerListenerModel.secondPickerValue = mTargetSecondPickerValue.toInt()
                if (mTargetSecondPickerValue.length != 2) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!
                            .category.equals(NUMBER_PICKER_FOR_TIME)
                    ) {
                        mTargetSecondPickerValue = "0$mTargetSecondPickerValue"
                    }
                }
            }
            // unitValue is the unit wheel's index into strArrUnitType and is filled only when the
            // unit wheel is shown.
            if (commonNumberPickerValueModels!!.isShowUnitPicker) {
                commonPickerListenerModel.unitValue = txUnitNumberPicker!!.value
            }

            // Time categories give "first:second", or "00:first" when the selected unit has no
            // second wheel. Other categories give "first.second" with a unit, or join the two
            // parts with the separator resource without one. With isNeedUnit, a space and the unit
            // label follow. Example: time, counter 0, both wheels, "07" and "5" at unit index 0
            // gives "07:05 " followed by strArrUnitType[0].
            if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                    .equals(NUMBER_PICKER_FOR_TIME)
            ) {
                if (commonNumberPickerValueModels!!.isNeedUnit) {
                    when {
                        counter == 0 && commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker -> {
                            setDataWidget(
                                etData!!,
                                mTargetFirstPickerValue + ":" +
                                        mTargetSecondPickerValue + " " +
                                        commonNumberPickerValueModels!!.strArrUnitType[txUnitNumberPicker!!.value]
                            )
                        }
                        counter == 1 && commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker -> {
                            setDataWidget(
                                etData!!,
                                mTargetFirstPickerValue + ":" +
                                        mTargetSecondPickerValue + " " +
                                        commonNumberPickerValueModels!!.strArrUnitType[txUnitNumberPicker!!.value]
                            )
                        }
                        counter == 0 && !commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker -> {
                            setDataWidget(
                                etData!!,
                                "00:" + mTargetFirstPickerValue + " " +
                                        commonNumberPickerValueModels!!.strArrUnitType[txUnitNumberPicker!!.value]
                            )
                        }
                        counter == 1 && !commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker -> {
                            setDataWidget(
                                etData!!,
                                "00:" + mTargetFirstPickerValue + " " +
                                        commonNumberPickerValueModels!!.strArrUnitType[txUnitNumberPicker!!.value]
                            )
                        }
                    }
                } else {
                    when {
                        counter == 0 && commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker -> {
                            setDataWidget(
                                etData!!, mTargetFirstPickerValue + ":" + mTargetSecondPickerValue
                            )
                        }
                        counter == 1 && commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker -> {
                            setDataWidget(
                                etData!!, mTargetFirstPickerValue + ":" + mTargetSecondPickerValue
                            )
                        }

                        counter == 0 && !commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker -> {
                            setDataWidget(
                                etData!!, "00:" + mTargetFirstPickerValue
                            )
                        }
                        counter == 1 && !commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker -> {
                            setDataWidget(
                                etData!!, "00:" + mTargetFirstPickerValue
                            )
                        }
                    }
                }
            } else {
                if (commonNumberPickerValueModels!!.isNeedUnit) {
                    when {
                        counter == 0 && commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker -> {
                            setDataWidget(
                                etData!!,
                                mTargetFirstPickerValue + "." + mTargetSecondPickerValue + " " +
                                        commonNumberPickerValueModels!!.strArrUnitType[txUnitNumberPicker!!.value]
                            )
                        }
                        counter == 1 && commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker -> {
                            setDataWidget(
                                etData!!,
                                mTargetFirstPickerValue + "." + mTargetSecondPickerValue + " " +
                                        commonNumberPickerValueModels!!.strArrUnitType[txUnitNumberPicker!!.value]
                            )
                        }
                        counter == 0 && !commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker -> {
                            setDataWidget(
                                etData!!,
                                mTargetFirstPickerValue + " " +
                                        commonNumberPickerValueModels!!.strArrUnitType[txUnitNumberPicker!!.value]
                            )
                        }
                        counter == 1 && !commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker -> {
                            setDataWidget(
                                etData!!,
                                mTargetFirstPickerValue + " " +
                                        commonNumberPickerValueModels!!.strArrUnitType[txUnitNumberPicker!!.value]
                            )
                        }
                    }
                } else {
                    // Without a unit, non-time values are joined by the separator string resource
                    // instead of ".".
                    when {
                        counter == 0 && commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker -> {
                            setDataWidget(
                                etData!!, mTargetFirstPickerValue + getResources().getString(com.dalnenor.bleapi.R.string.separator) + mTargetSecondPickerValue
                            )
                        }
                        counter == 1 && commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker -> {
                            setDataWidget(
                                etData!!, mTargetFirstPickerValue + getResources().getString(com.dalnenor.bleapi.R.string.separator) + mTargetSecondPickerValue
                            )
                        }
                        counter == 0 && !commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker -> {
                            setDataWidget(
                                etData!!, mTargetFirstPickerValue
                            )
                        }
                        counter == 1 && !commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker -> {
                            setDataWidget(
                                etData!!, mTargetFirstPickerValue
                            )
                        }
                    }
                }
            }
            // The listener is called after the text is written, and the dialog closes only after
            // both steps; Cancel closes it without writing or notifying.
            commonNumberPickerListenerInterface?.setGoalSetting(commonPickerListenerModel)
            dialogs!!.dismiss()
        }
        btnCancel.setOnClickListener { dialogs!!.dismiss() }
        return dialogs!!
    }

    /**
     * Required by the interface but does nothing here; this dialog only sends results.
     */
    override fun setGoalSetting(goalSetting: CommonPickerListenerModel?) {}

    /**
     * On a unit change, selectedUnitValue and counter are refreshed first because setShowPicker
     * and bindPickerData read them. The wheels then get the new unit's ranges, positioned from the
     * stored target values. Example: a stored first value of 70 under a unit whose first-wheel min
     * is 40 with step 1 lands on index 30.
     */
    private val valueChange = NumberPicker.OnValueChangeListener { _, _, _ ->

        selectedUnitValue =
            commonNumberPickerValueModels!!.strArrUnitType[txUnitNumberPicker!!.value]
        counter = commonNumberPickerValueModels!!.strArrUnitType
            .indexOf(selectedUnitValue)
        setShowPicker(counter, secondNumberPicker)
        bindPickerData(firstNumberPicker!!, secondNumberPicker!!)
    }
    private fun setDataWidget(editText: EditText, strData: String) {
        editText.setText(strData)
    }

    /**
     * Reconfigures both wheels for selectedUnitValue: range, labels, the current index from the
     * stored targets, and change listeners. It runs at creation, on every unit change and on every
     * first-wheel change, so each run also puts the second wheel back on mTargetSecondPickerValue.
     * Any exception inside is caught and discarded, which leaves the wheels as far as they were
     * set up and still lets the dialog open.
     */
    private fun bindPickerData(numberPicker: NumberPicker, secondNumberPicker: NumberPicker) {
        try {
            numberPicker.minValue = 0
            // Callers pass a maximum one step past the last value offered (e.g. 0 to 10 for one
            // decimal digit), so the last array entry is left out.
            numberPicker.maxValue = if (getDisplayValue(selectedUnitValue!!) > 1) {
                getDisplayValue(selectedUnitValue!!) - 1
            } else {
                getDisplayValue(selectedUnitValue!!)
            }

            numberPicker.descendantFocusability = 393216
            numberPicker.wrapSelectorWheel = false
            // The label array has getDisplayValue + 1 entries, at least as many as the index range
            // just set, so every index has a label.
            numberPicker.displayedValues = getArrPickerRangeValue(selectedUnitValue!!)
            // The starting index is worked back from the stored value as (value - min) / step.
            // Example: stored "25", min 10, step 5 gives index 3, whose label is "25".
            numberPicker.value = this.getPickerValue(selectedUnitValue!!)
            numberPicker.setOnValueChangedListener(valueFirstPickerChange)

            // The second wheel is configured when either two-picker flag is set, even if the
            // selected unit's own flag is off and the wheel is hidden.
            if (commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker || commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker) {
                secondNumberPicker.minValue = 0
                secondNumberPicker.maxValue = if (getSecondDisplayValue(selectedUnitValue!!) > 1) {
                    getSecondDisplayValue(selectedUnitValue!!) - 1
                } else {
                    getSecondDisplayValue(selectedUnitValue!!)
                }
                secondNumberPicker.descendantFocusability = 393216
                secondNumberPicker.wrapSelectorWheel = false
                secondNumberPicker.displayedValues = getArrSecondPickerRangeValue(selectedUnitValue!!)
                secondNumberPicker.value = this.getPickerSecondValue(selectedUnitValue!!)

                // For NUMBER_PICKER_FOR_WEIGHT_BONES with the first wheel at index 0, the second
                // wheel starts at index 3 under Imperial or 5 under Metric, overriding the stored
                // value. These match the lower limits the change listeners apply.
                if (commonNumberPickerValueModels!!.category != null) {
                    if (commonNumberPickerValueModels!!.category == NUMBER_PICKER_FOR_WEIGHT_BONES) {
                        if (Constants.METRIC_FORMAT.equals("Imperial")) {
                            if (numberPicker.value == 0) {
                                secondNumberPicker.value = 3
                            }
                        } else if (Constants.METRIC_FORMAT.equals("Metric")) {
                            if (numberPicker.value == 0) {
                                secondNumberPicker.value = 5
                            }
                        }
                    }
                }

                secondNumberPicker.setOnValueChangedListener(valueSecondPickerChange)
            }
        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * The new first label is stored, then bindPickerData rebuilds both wheels, which restores the
     * second wheel to its stored value. Only after that are category limits applied. newVal is a
     * wheel index, not a label. Example: in NUMBER_PICKER_FOR_TIME, index 9 forces the second
     * wheel to index 0.
     */
    private val valueFirstPickerChange =
        NumberPicker.OnValueChangeListener { _, oldVal, newVal ->
            mTargetFirstPickerValue =
                getArrPickerRangeValue(selectedUnitValue!!)[firstNumberPicker!!.value].toString()
            bindPickerData(firstNumberPicker!!, secondNumberPicker!!)
            if (newVal == 9) {
                if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                        .equals(NUMBER_PICKER_FOR_TIME)
                ) {
                    secondNumberPicker!!.value = 0
                }
            } else if (newVal == 77) {
                if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                        .equals(NUMBER_PICKER_FOR_WEIGHT_BODY_FAT)
                ) {
                    secondNumberPicker!!.value = 0
                }
            } else if (newVal == 50) {
                if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                        .equals(NUMBER_PICKER_FOR_WEIGHT_WATER_PCT)
                ) {
                    secondNumberPicker!!.value = 0
                }
            } else if (newVal == 55) {
                if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                        .equals(NUMBER_PICKER_FOR_WEIGHT_MUSCLE)
                ) {
                    secondNumberPicker!!.value = 0
                }
            }
            // Under Metric, the second wheel is zeroed at first index 195 for
            // NUMBER_PICKER_FOR_WEIGHT and 200 for NUMBER_PICKER_FOR_ACTIVITY_SETTING_WEIGHT. For
            // bones, first index 0 raises a second index below 5 to 5, and first index 20 lowers
            // one above 1 to 1.
            if (Constants.METRIC_FORMAT == "Metric") {
                if (newVal == 195) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                } else if (newVal == 200) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_ACTIVITY_SETTING_WEIGHT)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                }
                if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                        .equals(NUMBER_PICKER_FOR_WEIGHT_BONES)
                ) {
                    if (secondNumberPicker!!.value < 5 && newVal == 0) {
                        secondNumberPicker!!.value = 5
                    } else if (secondNumberPicker!!.value > 1 && newVal == 20) {
                        secondNumberPicker!!.value = 1
                    }
                }

            } else if (Constants.METRIC_FORMAT == "Imperial") {
                // Imperial uses indexes 430 and 441 for the same zeroing, and for bones bounds the
                // second wheel to at least 3 at first index 0 and at most 5 at first index 43. Any
                // other METRIC_FORMAT applies none of these limits.
                if (newVal == 430) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                } else if (newVal == 441) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_ACTIVITY_SETTING_WEIGHT)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                }
                if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                        .equals(NUMBER_PICKER_FOR_WEIGHT_BONES)
                ) {
                    if (secondNumberPicker!!.value < 3 && newVal == 0) {
                        secondNumberPicker!!.value = 3
                    } else if (secondNumberPicker!!.value > 5 && newVal == 43) {
                        secondNumberPicker!!.value = 5
                    }
                }
            }

        }

    /**
     * The last (oldVal, newVal) pair seen from the second wheel. Starting at -1 means the first
     * event never matches, since wheel indexes start at 0.
     */
    var secondPickerValueOld: Int = -1
    var secondPickerValueNew: Int = -1

    // A repeated (old, new) pair only re-applies the range limits; a new pair also stores the selected value
    private val valueSecondPickerChange =
        NumberPicker.OnValueChangeListener { numberPicker, oldVal, newVal ->
            if (secondPickerValueOld == oldVal && secondPickerValueNew == newVal) {
                // The same first-wheel index checks as in valueFirstPickerChange, read from
                // firstNumberPicker.value because this event comes from the second wheel.
                if (firstNumberPicker!!.value == 9) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_TIME)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                } else if (firstNumberPicker!!.value == 77) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT_BODY_FAT)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                } else if (firstNumberPicker!!.value == 50) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT_WATER_PCT)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                } else if (firstNumberPicker!!.value == 55) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT_MUSCLE)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                }
                if (Constants.METRIC_FORMAT == "Metric") {
                    if (firstNumberPicker!!.value == 195) {
                        if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                                .equals(NUMBER_PICKER_FOR_WEIGHT)
                        ) {
                            secondNumberPicker!!.value = 0
                        }
                    } else if (firstNumberPicker!!.value == 200) {
                        if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                                .equals(NUMBER_PICKER_FOR_ACTIVITY_SETTING_WEIGHT)
                        ) {
                            secondNumberPicker!!.value = 0
                        }
                    }
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT_BONES)
                    ) {
                        // The bones limits test newVal, the second wheel's new index, here rather
                        // than the second wheel's value before the change.
                        if (firstNumberPicker!!.value == 0 && newVal < 5) {
                            secondNumberPicker!!.value = 5
                        } else if (firstNumberPicker!!.value == 20 && newVal > 1) {
                            secondNumberPicker!!.value = 1
                        }
                    }

                } else if (Constants.METRIC_FORMAT == "Imperial") {
                    if (firstNumberPicker!!.value == 430) {
                        if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                                .equals(NUMBER_PICKER_FOR_WEIGHT)
                        ) {
                            secondNumberPicker!!.value = 0
                        }
                    } else if (firstNumberPicker!!.value == 441) {
                        if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                                .equals(NUMBER_PICKER_FOR_ACTIVITY_SETTING_WEIGHT)
                        ) {
                            secondNumberPicker!!.value = 0
                        }
                    }
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT_BONES)
                    ) {
                        if (firstNumberPicker!!.value == 0 && newVal < 3) {
                            secondNumberPicker!!.value = 3
                        } else if (firstNumberPicker!!.value == 43 && newVal > 5) {
                            secondNumberPicker!!.value = 5
                        }
                    }
                } else {
                    // Under any other format, a repeated pair detaches this listener. Later
                    // second-wheel scrolls then leave mTargetSecondPickerValue unchanged until
                    // bindPickerData registers the listener again.
                    secondNumberPicker!!.setOnValueChangedListener(null)
                }
            } else {
                // A new pair is remembered, and the picked label is stored before any limit below
                // runs, so an adjusted index reaches the result only through the Set handler's
                // re-read.
                secondPickerValueOld = oldVal
                secondPickerValueNew = newVal
                mTargetSecondPickerValue =
                    getArrSecondPickerRangeValue(selectedUnitValue!!)[secondNumberPicker!!.value].toString()
                if (firstNumberPicker!!.value == 9) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_TIME)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                } else if (firstNumberPicker!!.value == 77) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT_BODY_FAT)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                } else if (firstNumberPicker!!.value == 50) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT_WATER_PCT)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                } else if (firstNumberPicker!!.value == 55) {
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT_MUSCLE)
                    ) {
                        secondNumberPicker!!.value = 0
                    }
                }
                if (Constants.METRIC_FORMAT == "Metric") {
                    if (firstNumberPicker!!.value == 195) {
                        if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                                .equals(NUMBER_PICKER_FOR_WEIGHT)
                        ) {
                            secondNumberPicker!!.value = 0
                        }
                    } else if (firstNumberPicker!!.value == 200) {
                        if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                                .equals(NUMBER_PICKER_FOR_ACTIVITY_SETTING_WEIGHT)
                        ) {
                            secondNumberPicker!!.value = 0
                        }
                    }
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT_BONES)
                    ) {
                        if (firstNumberPicker!!.value == 0 && newVal < 5) {
                            secondNumberPicker!!.value = 5
                        } else if (firstNumberPicker!!.value == 20 && newVal > 1) {
                            secondNumberPicker!!.value = 1
                        }
                    }
                } else if (Constants.METRIC_FORMAT == "Imperial") {
                    if (firstNumberPicker!!.value == 430) {
                        if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                                .equals(NUMBER_PICKER_FOR_WEIGHT)
                        ) {
                            secondNumberPicker!!.value = 0
                        }
                    } else if (firstNumberPicker!!.value == 441) {
                        if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                                .equals(NUMBER_PICKER_FOR_ACTIVITY_SETTING_WEIGHT)
                        ) {
                            secondNumberPicker!!.value = 0
                        }
                    }
                    if (commonNumberPickerValueModels!!.category != null && commonNumberPickerValueModels!!.category
                            .equals(NUMBER_PICKER_FOR_WEIGHT_BONES)
                    ) {
                        if (firstNumberPicker!!.value == 0 && newVal < 3) {
                            secondNumberPicker!!.value = 3
                        } else if (firstNumberPicker!!.value == 43 && newVal > 5) {
                            secondNumberPicker!!.value = 5
                        }
                    }
                }
            }
        }

    /**
     * The second wheel is shown only when the flag for the selected unit index is set:
     * isShowFirstUnitTwoPicker for index 0 and isShowSecondUnitTwoPicker for index 1. For any
     * other index its visibility stays as it was. The unit wheel depends only on isShowUnitPicker.
     */
    private fun setShowPicker(counter: Int, secondNumberPicker: NumberPicker?) {
        if (counter == 0 && commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker) {
            secondNumberPicker!!.visibility = View.VISIBLE
        } else if (counter == 1 && commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker) {
            secondNumberPicker!!.visibility = View.VISIBLE
        } else if (counter == 0 && !commonNumberPickerValueModels!!.isShowFirstUnitTwoPicker) {
            secondNumberPicker!!.visibility = View.GONE
        } else if (counter == 1 && !commonNumberPickerValueModels!!.isShowSecondUnitTwoPicker) {
            secondNumberPicker!!.visibility = View.GONE
        }

        if (commonNumberPickerValueModels!!.isShowUnitPicker) {
            txUnitNumberPicker!!.visibility = View.VISIBLE
        } else {
            txUnitNumberPicker!!.visibility = View.GONE
        }
    }

    /**
     * Labels for the first wheel under the given unit, built from that unit's max, min and step in
     * that argument order.
     */
    private fun getArrPickerRangeValue(strUnitType: String): Array<String?> {
        return this.getArrayPicker(
            this.getMaxValueForFirstPicker(strUnitType),
            this.getMinValueForFirstPicker(strUnitType),
            this.getIncrementValueForFirstPicker(strUnitType)
        )
    }

    /**
     * Builds (max - min) / step + 1 labels starting at min. Example: max 10, min 0, step 5 gives
     * size 3 with "0", "5", "10", shown as "00", "05", "10" for time and minute categories.
     * Integer division drops a partial last step, so max 12 gives the same three labels. A step of
     * 0 throws ArithmeticException.
     */
    private fun getRangeArray(
        maxValue: Int,
        minValue: Int,
        step: Int
    ): Array<String?> {
        val size = (maxValue - minValue) / step + 1

        val array = arrayOfNulls<String>(size)
        for (i in 0 until size) {
            array[i] = (minValue + i * step).toString()
            // Time and minute values are shown with two digits
            if ((commonNumberPickerValueModels!!.category == NUMBER_PICKER_FOR_TIME)
                || (commonNumberPickerValueModels!!.category == NUMBER_PICKER_FOR_MINUTE)
            ) {
                if (  array[i]!!.toInt() > 9) {
                    array[i] =  array[i]
                } else {
                    array[i] = "0" +  array[i]
                }
            }
        }
        return array
    }

    /**
     * Step count between min and max for the first wheel, one less than the label count;
     * bindPickerData derives the wheel's maxValue from it. Example: min 30, max 200, step 1 gives
     * 170.
     */
    private fun getDisplayValue(strUnitType: String): Int {
        return (this.getMaxValueForFirstPicker(strUnitType) - this.getMinValueForFirstPicker(
            strUnitType
        )) / this.getIncrementValueForFirstPicker(strUnitType)
    }

    /**
     * Ranges exist for two units only. The first entry of strArrUnitType uses the first-unit
     * fields, and any other unit name uses the second-unit fields. The max and step lookups below
     * follow the same rule.
     */
    private fun getMinValueForFirstPicker(strUnitType: String): Int {
        return if (commonNumberPickerValueModels!!.strArrUnitType[0] == strUnitType) {
            commonNumberPickerValueModels!!.minFirstUnitPickerValue
        } else {
            commonNumberPickerValueModels!!.minFirstSecondUnitPickerValue
        }
    }

    private fun getMaxValueForFirstPicker(strUnitType: String): Int {
        return if (commonNumberPickerValueModels!!.strArrUnitType[0] == strUnitType) {
            commonNumberPickerValueModels!!.maxFirstUnitPickerValue
        } else {
            commonNumberPickerValueModels!!.maxFirstSecondUnitPickerValue
        }
    }

    private fun getIncrementValueForFirstPicker(strUnitType: String): Int {
        return if (commonNumberPickerValueModels!!.strArrUnitType[0] == strUnitType) {
            commonNumberPickerValueModels!!.incrementFirstValueFirstPicker
        } else {
            commonNumberPickerValueModels!!.incrementSecondValueFirstPickerValue
        }
    }

    private fun getArrayPicker(
        maxValue: Int,
        minValue: Int,
        incrementValue: Int
    ): Array<String?> {
        return getRangeArray(maxValue, minValue, incrementValue)
    }

    /**
     * Index of the stored first value within the current unit's labels, using integer division.
     * Example: "07" with min 0 and step 1 gives 7.
     */
    private fun getPickerValue(strUnitType: String): Int {
        return (mTargetFirstPickerValue.toInt() - getMinValueForFirstPicker(
            strUnitType
        )) / this.getIncrementValueForFirstPicker(strUnitType)
    }

    private fun getArrSecondPickerRangeValue(strUnitType: String): Array<String?> {
        return this.getArraySecondPicker(
            this.getMaxValueForSecondPicker(strUnitType),
            this.getMinValueForSecondPicker(strUnitType),
            this.getIncrementValueForSecondPicker(strUnitType)
        )
    }

    /**
     * Same sizing as getRangeArray but without zero padding, so second-wheel time values are
     * padded only in the Set handler.
     */
    private fun getSecondRangeArray(maxValue: Int, minValue: Int, step: Int): Array<String?> {
        val size = (maxValue - minValue) / step + 1

        val array = arrayOfNulls<String>(size)
        for (i in 0 until size) {
            array[i] = (minValue + i * step).toString()
        }
        return array
    }

    /**
     * Step count for the second wheel, which feeds its maxValue in bindPickerData.
     */
    private fun getSecondDisplayValue(strUnitType: String): Int {
        return (getMaxValueForSecondPicker(strUnitType) - getMinValueForSecondPicker(strUnitType)) / getIncrementValueForSecondPicker(
            strUnitType
        )
    }

    /**
     * The second wheel uses the same choice as the first, first unit or any other, applied to its
     * own min, max and step fields.
     */
    private fun getMinValueForSecondPicker(strUnitType: String): Int {
        return if (commonNumberPickerValueModels!!.strArrUnitType[0] == strUnitType) {
            commonNumberPickerValueModels!!.minFirstUnitSecondPickerValue
        } else {
            commonNumberPickerValueModels!!.minSecondUnitSecondPickerValue
        }
    }

    private fun getMaxValueForSecondPicker(strUnitType: String): Int {
        return if (commonNumberPickerValueModels!!.strArrUnitType[0] == strUnitType) {
            commonNumberPickerValueModels!!.maxFirstUnitSecondPickerValue
        } else {
            commonNumberPickerValueModels!!.maxSecondUnitSecondPickerValue
        }
    }

    private fun getIncrementValueForSecondPicker(strUnitType: String): Int {
        return if (commonNumberPickerValueModels!!.strArrUnitType[0] == strUnitType) {
            commonNumberPickerValueModels!!.incrementFirstSecondValueSecondPickerValue
        } else {
            commonNumberPickerValueModels!!.incrementSecondValueSecondPickerValue
        }
    }

    private fun getArraySecondPicker(
        maxValue: Int,
        minValue: Int,
        incrementValue: Int
    ): Array<String?> {
        return getSecondRangeArray(maxValue, minValue, incrementValue)
    }

    /**
     * Index of the stored second value as (value - min) / step. Example: "30" with min 0 and step
     * 15 gives 2.
     */
    private fun getPickerSecondValue(strUnitType: String): Int {
        return (mTargetSecondPickerValue.toInt() - getMinValueForSecondPicker(
            strUnitType
        )) / this.getIncrementValueForSecondPicker(strUnitType)
    }

    /**
     * Stores the field, model and listener in companion fields and returns a new dialog, not the
     * receiver. These values are shared by every instance, so the latest call replaces them for
     * any dialog created afterwards.
     */
    fun getInstance(
        editText: EditText,
        commonNumberPickerValueModel: CommonNumberPickerModel,
        interfaceCommonNumberPickerListener: CommonNumberPickerListenerInterface
    ): CommonNumberPickerDialog {
        etData = editText
        commonNumberPickerValueModels = commonNumberPickerValueModel
        commonNumberPickerListenerInterface = interfaceCommonNumberPickerListener
        return CommonNumberPickerDialog()
    }

    /**
     * State shared by every instance. etData and the model drive the Set handler and all range
     * lookups, and each onCreateDialog resets selectedUnitValue from the model's default unit.
     */
    companion object {
        private var commonNumberPickerListenerInterface: CommonNumberPickerListenerInterface? =
            null
        var etData: EditText? = null
        var commonNumberPickerValueModels: CommonNumberPickerModel? = null
        private var selectedUnitValue: String? = null
    }
}
