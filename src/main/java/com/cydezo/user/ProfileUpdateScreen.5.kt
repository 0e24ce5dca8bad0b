package com.cydezo.user

import android.widget.EditText
import android.widget.ImageView
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration.BiologicalGender
import com.obbetia.connect.healthmanager.core.util.Enumeration.Gender
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.helperClass.ProfileDataHelper
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.dalnenor.bleapi.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import android.view.View

class ProfileUpdateScreen : BaseActivity(), View.OnClickListener, OnDateSetListener,
    OnDateCancelListener, SHCStringPickerDialog.DataSet {

    private var deviceLocale: String? = null
    private var defaultValueForStrengthUnit: String? = null
    private var profileDataHelper: ProfileDataHelper? = null
    private var etFirstName: SHCEditText? = null
    private var etSureName: SHCEditText? = null
    private var spGender: SHCEditText? = null
    private var etBirthDate: SHCEditText? = null
    private var etHeight: SHCEditText? = null

    private var strCm: String? = null
    private var strInch: String? = null
    private var strFeet: String? = null
    private var updatedGender = 0
    private var tvTitleInitial: SHCTextView? = null
    private var ivProfileImage: ImageView? = null
    private var spBiologicalGender: EditText? = null
    private var tvBiologicalGender: SHCTextView? = null
    private var tvBiologicalGenderInfo: SHCTextView? = null
    private var biologicalGender: String? = null
    private var updatedBiologicalGender = 0
    private var isProfileInitialSet = false
    private var isProfileTrue = false
    private var counter = 0

    private fun getUserDeatails() {
        val locale = FORMATTER_HELPER.centralLocale
        strCm = Constants.HeightCM.toString()
        if (etFirstName != null && Constants.FIRST_NAME != null) {
            etFirstName!!.setText(Constants.FIRST_NAME)
            etFirstName!!.setSelection(etFirstName!!.getText()!!.length)
        } else {
            etFirstName!!.setText("")
        }
        if (etSureName != null && Constants.LAST_NAME != null) {
            etSureName!!.setText(Constants.LAST_NAME)
            etSureName!!.setSelection(etSureName!!.getText()!!.length)
        } else {
            etSureName!!.setText("")
        }
        if (etBirthDate != null && Constants.DOB != null) {
            // The stored birth date uses the dashed date-time layout and is re-formatted into the
            // display format.
            val dob = FORMATTER_HELPER.dfymdthmsssDash!!.parse(Constants.DOB)
            etBirthDate!!.setText(FORMATTER_HELPER.dateFormat!!.format(dob))
        }
        // The label is Male or Diverse when the stored code matches, and Female for any other
        // value.
        defaultValueForStrengthUnit =
            if (Constants.Gender == Gender.Male.getGender()) resources.getString(R.string.PersonalInfo_Segment_Male) else if (Constants.Gender == Gender.Diverse.getGender()) resources.getString(
                R.string.gender_lbl_divers
            ) else resources.getString(R.string.PersonalInfo_Segment_Female)
        // Biological gender is asked only for Diverse. It shows Male when the stored code matches
        // and Female otherwise.
        if (Constants.Gender == Gender.Diverse.getGender()) {
            spBiologicalGender!!.visibility = View.VISIBLE
            tvBiologicalGender!!.visibility = View.VISIBLE
            tvBiologicalGenderInfo!!.visibility = View.VISIBLE
            biologicalGender =
                if (Constants.BiologicalGender == BiologicalGender.Male.getBiologicalGender()) {
                    resources.getString(R.string.PersonalInfo_Segment_Male)
                } else {
                    resources.getString(R.string.PersonalInfo_Segment_Female)
                }
            spBiologicalGender!!.setText(biologicalGender)
        }
        spGender!!.setText(defaultValueForStrengthUnit)
        // These hold the selections that updateProfileSettings and insertProfileSettings send to
        // the helper.
        updatedGender = Constants.Gender
        updatedBiologicalGender = Constants.BiologicalGender
        if (Constants.METRIC_FORMAT == "Imperial") {
            etHeight!!.setText(
                Constants.HeightFeet.toString() + getString(R.string.PersonalInfo_FeetDisplayUnit) + " " +
                        Constants.HeightInch + getString(R.string.PersonalInfo_InchesDisplayUnit)
            )
            strFeet = Constants.HeightFeet.toString()
            strInch = Constants.HeightInch.toString()
            // Counter tells the helper which height strings apply: 2 means feet and inches, 1
            // means centimetres.
            counter = 2
        } else {
            etHeight!!.setText(Constants.HeightCM.toString() + " " + getString(R.string.PersonalInfo_CentimeterDisplayUnit))
            strCm = Constants.HeightCM.toString()
            counter = 1
        }

        val profilePic = CommonDataHelper.getUserProfilePicbyUserId(Constants.USER_ID)
        val user = UserDataHelper.getCurrentUserDetails(Constants.USER_ID)
        // A non-empty stored picture replaces the initials view.
        if (profilePic != null && profilePic.length != 0) {
            isProfileInitialSet = true
            isProfileTrue = true
            val profileBitmapData = Utilities().stringToBitMap(profilePic)
            ivProfileImage!!.setImageBitmap(profileBitmapData)
            tvTitleInitial!!.visibility = View.GONE
            ivProfileImage!!.visibility = View.VISIBLE
        } else {
            isProfileTrue = false
            ivProfileImage!!.visibility = View.GONE
            tvTitleInitial!!.visibility = View.VISIBLE
            // Both names must be non-null and non-empty before substring(0, 1) runs. If either is
            // missing, no avatar is shown.
            if (user.getFirstName() != null && user.getLastName() != "" &&
                user.getFirstName() != "" && user.getLastName() != null
            ) {
                tvTitleInitial!!.visibility = View.VISIBLE
                // The central locale is used for upper-casing so the initial does not depend on
                // the device's default case rules.
                val fName = user.getFirstName().substring(0, 1).uppercase(locale!!)
                val lName = user.getLastName().substring(0, 1).uppercase(locale)
                val initial = fName + lName
                tvTitleInitial!!.setText(initial)
            } else {
                ivProfileImage!!.visibility = View.GONE
                tvTitleInitial!!.visibility = View.GONE
            }
        }
    }

    private fun updateProfileSettings(): Int {
        // Names are trimmed so that leading or trailing spaces are not saved. The birth date field
        // is passed itself rather than its text.
        return profileDataHelper!!.updateProfileSettings(this,
            etFirstName!!.getText().toString().trim(),
            etSureName!!.getText().toString().trim(), etBirthDate, counter,
            strCm, strFeet, strInch, updatedGender, updatedBiologicalGender
        )
    }


    private fun insertProfileSettings(): Int {
        return profileDataHelper!!.insertProfileSettings(
            etFirstName!!.getText().toString().trim(),
            etSureName!!.getText().toString().trim(), etBirthDate, counter,
            strCm, strFeet, strInch, updatedGender, updatedBiologicalGender
        )
    }

    private fun setInitialData() {

        // These two locales get a fixed pattern; every other locale derives one from its short
        // date format.
        if (this.deviceLocale == "hu-HU") {
            // DATE_FORMAT is shared state, so updateDateFormatter must run after each change for
            // the formatters to pick it up.
            DATE_FORMAT = "yyyy-MM-dd"
            FORMATTER_HELPER.updateDateFormatter()
        } else if (this.deviceLocale == "bg-BG") {
            DATE_FORMAT = "dd.MM.yyyy"
            FORMATTER_HELPER.updateDateFormatter()
        } else {
            DATE_FORMAT = generateDateFormat()
            FORMATTER_HELPER.updateDateFormatter()
        }

        // A new profile defaults to a birth date exactly 25 years before today.
        val c = Calendar.getInstance()
        c[Calendar.YEAR] = c[Calendar.YEAR] - 25
        etBirthDate!!.setText(
            Constants.getDateFormatting(
                c.time,
                DATE_FORMAT, false
            )
        )
        if (Constants.METRIC_FORMAT == "Imperial") {
            etHeight!!.setText(
                strFeet + getString(R.string.PersonalInfo_FeetDisplayUnit) + " " + strInch +
                        getString(R.string.PersonalInfo_InchesDisplayUnit)
            )
        } else {
            etHeight!!.setText(strCm + " " + getString(R.string.PersonalInfo_CentimeterDisplayUnit))
        }
        spGender!!.setText(defaultValueForStrengthUnit)
        // A new profile starts as Female with biological gender 0, and the global Constants are
        // set to match.
        updatedGender = Gender.Female.getGender()
        updatedBiologicalGender = 0
        Constants.Gender = updatedGender
        Constants.BiologicalGender = updatedBiologicalGender
        spBiologicalGender!!.setText(biologicalGender)
    }

    // Derives a date pattern from the locale's short date format, padding each part to its full width
    private fun generateDateFormat(): String {
        var strSeparator = "-"
        // Expects a tag shaped like "xx-YY". With no hyphen, strings[1] does not exist and an
        // exception is thrown.
        val strings: Array<String> = deviceLocale!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val defaultDateFormat: SimpleDateFormat =
            DateFormat.getDateInstance(DateFormat.SHORT, Locale(strings[0], strings[1])) as SimpleDateFormat
        // Spaces are removed so that patterns such as "d. M. yy" split into clean parts.
        val pattern: String = defaultDateFormat.toPattern().replace(" ", "")
        var splitCharacter: String
        var isDotSeperated = false
        var isHyphenSeperated = false
        if (pattern.indexOf('.') != -1) {
            isDotSeperated = true
            // String.split with a Regex treats "." as any character, so the dot is escaped.
            splitCharacter = "\\."
        } else if (pattern.indexOf('-') != -1) {
            isHyphenSeperated = true
            splitCharacter = "-"
        } else {
            splitCharacter = "/"
        }
        val strings1: Array<String> = pattern.split(splitCharacter.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // The parts keep the locale's order, so "year" holds whatever field comes first. For
        // "M/d/yy" it holds "M", which is widened to "MM".
        var year = strings1[0]
        // Year letters are padded to four, for example "y" becomes "yyyy" and "yy" becomes "yyyy".
        // Any other field is padded to two.
        if (year.contains("y") || year.contains("Y")) {
            if (year.length < 2) year += year + year + year
            else if (year.length < 3) year += year
        } else if (year.length < 2) year += year
        var month = strings1[1]
        if (month.length < 2) {
            month += month
        }
        // The last part may be the year. For "M/d/yy" it is "yy", which has no d and becomes
        // "yyyy", giving "MM/dd/yyyy".
        var day = strings1[2]
        if (day.contains("d") || day.contains("D")) {
            if (day.length < 2) day += day
        } else if (day.length < 2) day += day + day + day
        else if (day.length < 3) day += day
        // The separator found in the locale pattern is kept, and "-" is used when the pattern has
        // a hyphen.
        if (isDotSeperated) strSeparator = "."
        else if (!isHyphenSeperated) strSeparator = splitCharacter
        return year + strSeparator + month + strSeparator + day
    }
}
