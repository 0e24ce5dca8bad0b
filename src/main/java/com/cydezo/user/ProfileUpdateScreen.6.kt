package com.cydezo.user

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TableLayout
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import java.util.Calendar
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ProfileUpdateScreen : BaseActivity(), View.OnClickListener, OnDateSetListener, OnDateCancelListener,SHCStringPickerDialog.DataSet  {
    private var etBirthDate : SHCEditText? = null
    private var etHeight : SHCEditText? = null
    private var commonDataHelper: CommonDataHelper? = null
    private var dialog: Dialog? = null
    private var dateandtime: Calendar? = null
    private lateinit var pickerCmFeet: NumberPicker
    private lateinit var pickerCmInch: NumberPicker
    private lateinit var pickerInch: NumberPicker
    private var counter = 0
    private val valueInchChange: NumberPicker.OnValueChangeListener
    private val valueChange: NumberPicker.OnValueChangeListener
    private var strFeet: String? = null
    private var strInch: String? = null
    private var cntFeet: Int = 0
    private var cntInch: Int = 0
    private val valueCMChange: NumberPicker.OnValueChangeListener
    private var strCm: String? = null
    private var cntCm: Int = 0
    private val log: Logger = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)
    private var cmfeet : Array<String> ? = null
    private fun showHeightDialog() {
        dialog = Dialog(this@ProfileUpdateScreen, R.style.CustomDialog)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.three_number_picker_dialog)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val buttonSet = dialog!!.findViewById<Button>(R.id.buttonSet)
        val buttonCancel = dialog!!.findViewById<Button>(R.id.buttonCancel)
        val number_picker1 = dialog!!.findViewById<View>(R.id.number_picker1)
        pickerCmFeet = number_picker1 as NumberPicker
        val number_picker2 = dialog!!.findViewById<View>(R.id.number_picker2)
        pickerInch = number_picker2 as NumberPicker
        val number_picker3 = dialog!!.findViewById<View>(R.id.text_picker)
        pickerCmInch = number_picker3 as NumberPicker
        // The first picker holds either centimetres (40 to 220) or feet (1 to 7). The ranges below
        // are reset to match the unit already shown in the height field.
        pickerCmFeet.minValue = 40
        pickerCmFeet.maxValue = 220
        pickerCmFeet.wrapSelectorWheel = false
        pickerCmFeet.setOnValueChangedListener(valueCMChange)
        pickerInch.minValue = 0
        pickerInch.maxValue = 11
        pickerInch.wrapSelectorWheel = false
        // The inch picker is only shown in feet mode. In centimetre mode the whole height comes
        // from the first picker.
        pickerInch.visibility = View.GONE
        pickerInch.setOnValueChangedListener(valueInchChange)
        pickerCmInch.minValue = 0
        // The third picker shows the cmfeet strings by index, so its range must cover exactly that
        // array's positions.
        pickerCmInch.maxValue = cmfeet!!.size - 1
        pickerCmInch.displayedValues = cmfeet
        pickerCmInch.wrapSelectorWheel = false
        pickerCmInch.setOnValueChangedListener(valueChange)
        // The unit text in the current height field picks the picker mode. If the field has
        // neither the centimetre nor the feet unit, the pickers keep the centimetre range with no
        // preset value.
        if (etHeight!!.text.toString().contains(getString(com.dalnenor.bleapi.R.string.PersonalInfo_CentimeterDisplayUnit))) {
            val params = TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f
            )
            params.setMargins(8, 8, 8, 8)
            pickerCmFeet.layoutParams = params
            pickerCmInch.layoutParams = params
            pickerCmFeet.minValue = 40
            pickerCmFeet.maxValue = 220
            pickerCmFeet.wrapSelectorWheel = false
            pickerCmFeet.setOnValueChangedListener(valueCMChange)
            var heightvalue = etHeight!!.text.toString()
            val centiEndIndex =
                heightvalue.indexOf(getString(com.dalnenor.bleapi.R.string.PersonalInfo_CentimeterDisplayUnit))
            if (centiEndIndex != -1) {
                // Cuts one extra character before the unit, which assumes exactly one separator
                // between number and unit. For example, "175 cm" gives "175", the same form the
                // Set button writes.
                heightvalue = heightvalue.substring(0, centiEndIndex - 1)
            }
            // toInt throws when the stripped text is not a plain integer, for example a decimal
            // height.
            cntCm = heightvalue.toInt()
            pickerCmFeet.value = heightvalue.toInt()
            pickerCmInch.value = 0
        } else if (etHeight!!.text.toString().contains(
                getString(com.dalnenor.bleapi.R.string.PersonalInfo_FeetDisplayUnit)
            )
        ) {
            pickerCmFeet.minValue = 1
            pickerCmFeet.maxValue = 7
            pickerCmFeet.wrapSelectorWheel = false
            pickerCmFeet.setOnValueChangedListener(valueCMChange)
            pickerInch.visibility = View.VISIBLE
            pickerInch.setOnValueChangedListener(valueInchChange)
            val heightText = etHeight!!.text.toString()
            var heightvalue = heightText
            val feetEndIndex = heightText.indexOf(getString(com.dalnenor.bleapi.R.string.PersonalInfo_FeetDisplayUnit))
            val inchEndIndex =
                heightText.indexOf(getString(com.dalnenor.bleapi.R.string.PersonalInfo_InchesDisplayUnit))
            if (feetEndIndex != -1) {
                heightvalue = heightText.substring(0, feetEndIndex)
                cntFeet = heightvalue.toInt()
            }
            pickerCmFeet.value = heightvalue.toInt()
            if (inchEndIndex != -1) {
                // Feet and inches are assumed to be separated by two characters after the feet
                // unit, so the inch digits start at feetEndIndex + 2. When the feet unit is
                // absent, feetEndIndex is -1 and this starts at index 1.
                heightvalue = heightText.substring(feetEndIndex + 2, inchEndIndex)
                cntInch = heightvalue.toInt()
            }
            // When no inch unit is found, heightvalue still holds the feet text (or the full
            // text), so the inch picker gets that value instead of zero.
            pickerInch.value = heightvalue.toInt()
            // Index 1 of cmfeet is selected for feet mode and index 0 for centimetres. This only
            // holds if cmfeet is ordered that way.
            pickerCmInch.value = 1
        }
        buttonSet.setOnClickListener {
            // Only 1 and 2 write a height. Any other counter value leaves etHeight unchanged, but
            // the dialog is still dismissed and site-user validation still runs.
            if (counter == 1) {
                strCm = pickerCmFeet.value.toString()
                val str =
                    pickerCmFeet.value.toString() + " " + getString(com.dalnenor.bleapi.R.string.PersonalInfo_CentimeterDisplayUnit)
                etHeight!!.setText(str)
            } else if (counter == 2) {
                strFeet = pickerCmFeet.value.toString()
                strInch = pickerInch.value.toString()
                val str =
                    pickerCmFeet.value.toString() + getString(com.dalnenor.bleapi.R.string.PersonalInfo_FeetDisplayUnit) + " " + pickerInch.value.toString() + getString(
                        com.dalnenor.bleapi.R.string.PersonalInfo_InchesDisplayUnit
                    )
                etHeight!!.setText(str)
            }
            // Validation runs after the field is updated, so it sees the newly chosen height.
            if (Constants.IS_UPDATE_SITE_USER){
                checkIsSiteUserValidation()
            }
            dialog!!.dismiss()
        }
        buttonCancel.setOnClickListener { dialog!!.dismiss() }
        dialog!!.show()
    }

    /**
     * super.finish() runs first. The upload only starts for non-guest users with a connection, and
     * IS_NEW_TASK is set on every finish.
     */
    override fun finish() {
        super.finish()
        if (!Constants.IS_GUEST) {
            val networkStatus = haveInternet()
            if (networkStatus) {
                callSyncUploadRequest(Constants.activityContext)
            }
        }
        Constants.IS_NEW_TASK = true
    }

    override fun onDateSet(year: Int, month: Int, day: Int) {
        val myCalendar = dateandtime
        // dateandtime must be set before the date picker reports a date, or this throws.
        myCalendar!!.set(Calendar.YEAR, year)
        myCalendar.set(Calendar.MONTH, month)
        myCalendar.set(Calendar.DAY_OF_MONTH, day)
        val getDateFormat = FORMATTER_HELPER.dateFormat
        etBirthDate!!.setText(getDateFormat!!.format(myCalendar.time))
        // The locale is restored on both set and cancel. This suggests the date picker changes it
        // while it is open.
        commonDataHelper!!.changeLocale(false)
        etHeight!!.requestFocus()
    }

    override fun onDateCancel() {
        commonDataHelper!!.changeLocale(false)
    }

    /**
     * Every insert runs even if an earlier one fails, and the profile picture is handled
     * regardless. The result is true only when no step returned -1.
     */
    private fun insertGuestUserData() : Boolean {
        log.error("Guest User Details Insertion Start")
        val personalInfo = insertProfileSettings()
        val systemSetting = insertSystemSettingDetails()
        val glucoseSetting = insertGlucoseSettingsDetails()
        val activitySetting = insertActivitySensorSettingsForGuest()
        val weightSetting = insertWeightSettingsForGuest()
        val deviceClassSetting = insertDeviceClassDurationSettingsDetails()
        log.error("Guest User Details Insertion Finish")
        setAndRemoveProfilePicture()

        return (personalInfo != -1) &&
                (systemSetting !=-1) &&
                (glucoseSetting !=-1) &&
                (activitySetting !=-1) &&
                (deviceClassSetting !=-1) &&
                (weightSetting !=-1)
    }
}
