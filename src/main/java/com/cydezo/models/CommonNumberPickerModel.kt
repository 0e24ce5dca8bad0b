package com.cydezo.models

/**
 * Describes the data model class for Number Picker
 */
class CommonNumberPickerModel {
    /**
     * Every bound and increment starts at zero, so a range stays zero to zero until the caller
     * sets it.
     */
    var minFirstUnitPickerValue: Int = 0
    var maxFirstUnitPickerValue: Int = 0
    var minFirstSecondUnitPickerValue: Int = 0
    var maxFirstSecondUnitPickerValue: Int = 0
    /**
     * Defaults to a single empty entry rather than an empty array, so a picker built from it
     * always has one item.
     */
    var strArrUnitType: Array<String> = arrayOf("")
    var incrementFirstValueFirstPicker: Int = 0
    var incrementSecondValueFirstPickerValue: Int = 0
    var minFirstUnitSecondPickerValue: Int = 0
    var maxFirstUnitSecondPickerValue: Int = 0
    var minSecondUnitSecondPickerValue: Int = 0
    var maxSecondUnitSecondPickerValue: Int = 0
    var incrementFirstSecondValueSecondPickerValue: Int = 0
    var incrementSecondValueSecondPickerValue: Int = 0
    var isShowUnitPicker: Boolean = false
    var isNeedUnit: Boolean = false //if need to show the left side picker
    var isShowFirstUnitTwoPicker: Boolean = false //if need to show the Right side first picker
    var isShowSecondUnitTwoPicker: Boolean = false // if need to show the Right side second picker
    /**
     * Null leaves the picker at its own starting value; the same holds for the two defaults below.
     */
    var defaultUnitValue: String? = null  // if needed, set value for the unit picker
    var defaultValue: String? = null  // if needed, set value for first section picker in the dialog
    var defaultSecondValue: String? = null  // if needed, set value for second section picker in the dialog
    var category: String? = null  // for which picker value
}
