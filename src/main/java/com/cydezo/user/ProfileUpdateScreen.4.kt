package com.cydezo.user

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.json.PostUpdateRegistrationDetails
import com.obbetia.connect.healthmanager.core.json.WeightSettings
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.dalnenor.bleapi.BleConstants
import com.dalnenor.bleapi.BluetoothLeApi
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.dalnenor.bleapi.exceptions.BleNotSupportedException
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.getUpdateSiteUserInfoMap
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import java.text.ParseException
import java.util.Date
import org.slf4j.LoggerFactory

class ProfileUpdateScreen : BaseActivity(), View.OnClickListener, OnDateSetListener, OnDateCancelListener,
    SHCStringPickerDialog.DataSet {
    private val log = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)
    private lateinit var TAG: String
    private var etFirstName: SHCEditText? = null
    private var etSureName: SHCEditText? = null
    private var etBirthDate: SHCEditText? = null
    private var spGender: SHCEditText? = null
    private var etHeight: SHCEditText? = null

    private var settingsDataHelper: SettingsDataHelper? = null
    private var deviceDataHelper: DeviceDataHelper? = null

    private var updateDetails: PostUpdateRegistrationDetails? = null
    private var webResponse: String? = null

    private var strCm: String? = null
    private var strFeet: String? = null
    private var strInch: String? = null

    private var selectedFeet = 0
    private var selectedInch = 0
    private var selectedCM = 0

    private var counter = 0

    private var userBirthDate: String? = null

    private var userHeight: String? = null

    private fun getUpdateSiteUserSystemSettingsContentValues(): ContentValues {
        val settingsContentValues = ContentValues()
        settingsContentValues.put("UserId", Constants.USER_ID)
        settingsContentValues.put("DateFormat", updateDetails!!.settings.dateFormat)
        settingsContentValues.put("TimeFormat", updateDetails!!.settings.timeFormat)
        settingsContentValues.put("MetricFormat", updateDetails!!.settings.metricFormat)

        // The metric format is also written to the global constant, so later screens use the
        // server's choice.
        Constants.METRIC_FORMAT = updateDetails!!.settings.metricFormat

        settingsContentValues.put("Language", updateDetails!!.settings.language)

        val packageManager = packageManager
        var packageInfo: PackageInfo? = null
        // The version stays an empty string if the package lookup fails.
        var applicationVersion = ""
        try {
            packageInfo = packageManager.getPackageInfo(this.packageName, 0)
            applicationVersion = "Version " + packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            log.error(TAG + "getUpdateSiteUserSystemSettingsContentValues" + e)
        }
        settingsContentValues.put("Version", applicationVersion)
        settingsContentValues.put(
            "FirstDayOfWeek",
            Constants.FIRST_DAY_OF_WEEK
        )
        settingsContentValues.put("GlobalTime", updateDetails!!.settings.globalTime)
        settingsContentValues.put("CreatedDate", updateDetails!!.settings.createdDate)
        settingsContentValues.put("UpdatedDate", updateDetails!!.settings.updatedDate)
        settingsContentValues.put("Revision", updateDetails!!.settings.revision)
        settingsContentValues.put("DeletedDate", updateDetails!!.settings.deletedDate)
        settingsContentValues.put("IsDeleted", updateDetails!!.settings.isDeleted)
        settingsContentValues.put("IsNewRecord", updateDetails!!.settings.isNewRecord)
        settingsContentValues.put("Source", updateDetails!!.settings.source)
        return settingsContentValues
    }

    @Throws(ParseException::class)
    private fun getUpdateSiteUserContentValues(): ContentValues {
        // The password is cached globally as a side effect of building these values.
        Constants.encryptedPassword = updateDetails!!.encryptedPassword
        val siteUserValues = ContentValues()

        // Falls back to the date typed in the form when the server date cannot be parsed
        var convertedDob: Date?
        try {
            // The date of birth must parse as a Date. If both this parse and the fallback fail,
            // the exception propagates to the caller.
            convertedDob = Constants.getDateStringToDateFormationParse(
                updateDetails!!.dob,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.DF_YMDTHMSS_DASH,
                false
            ) as Date
        } catch (e: Exception) {
            convertedDob = Constants.getDateStringToDateFormationParse(
                etBirthDate!!.text.toString(),
                com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT,
                false
            ) as Date
        }

        // A globalTime that cannot be parsed is not caught here and propagates.
        val createdDate = Constants.getDateStringToDateFormationParse(
            updateDetails!!.globalTime,
            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.DF_YMDTHMSS_DASH,
            false
        ) as Date

        siteUserValues.put("FirstName", updateDetails!!.firstName)
        siteUserValues.put("LastName", updateDetails!!.lastName)
        siteUserValues.put("Gender", updateDetails!!.gender)
        // Dates are stored as epoch milliseconds held in a double.
        siteUserValues.put("DOB", convertedDob!!.time.toDouble())
        siteUserValues.put("HeightCM", updateDetails!!.heightCm)
        siteUserValues.put("HeightFeet", updateDetails!!.heightFeet)
        siteUserValues.put("HeightInch", updateDetails!!.heightInch)
        siteUserValues.put("EMailId", updateDetails!!.email)
        siteUserValues.put("Password", updateDetails!!.encryptedPassword)

        siteUserValues.put("IsGuestUser", Constants.IS_GUEST)

        siteUserValues.put("CreatedDate", createdDate.time.toDouble())
        siteUserValues.put(
            "SafeLogin",
            true
        )
        siteUserValues.put(
            "ShowTutorial",
            true
        )
        siteUserValues.put(
            "GlobalTime",
            updateDetails!!.globalTime
        )
        siteUserValues.put("FinalIdentifier", updateDetails!!.finalIdentifier)
        siteUserValues.put("IsNewRecord", true)
        siteUserValues.put("Source", updateDetails!!.source)
        siteUserValues.put("DeviceId", updateDetails!!.sourceDeviceID)
        return siteUserValues
    }

    /**
     * The shared weight-settings object is reset, with targets set to zero, before it is inserted.
     * Any failure is logged and swallowed.
     */
    private fun insertWeightSettings(weightSettingsDetails: WeightSettings) {
        try {
            Constants.currentUserWeightSettings.setUserId(Constants.USER_ID)
            Constants.currentUserWeightSettings.setTargetWeightKg(0f)
            Constants.currentUserWeightSettings.setTargetWeightLb(0f)
            Constants.currentUserWeightSettings.setCreatedDate(weightSettingsDetails.createdDate)
            Constants.currentUserWeightSettings.setGlobalTime(weightSettingsDetails.globalTime)
            Constants.currentUserWeightSettings.setSource(weightSettingsDetails.recordIdentifier)
            Constants.currentUserWeightSettings.setUpdatedSource("")
            Constants.currentUserWeightSettings.setIsDeleted(false)
            settingsDataHelper!!.insertWeightSettingsForHC(Constants.currentUserWeightSettings)
        } catch (e: Exception) {
            try {
                log.error(TAG + "insertWeightSettings" + e)
            } catch (e1: Exception) {
                log.error(TAG + "insertWeightSettings" + e1)
            }
        }
    }

    private fun callUpdateSiteWebService(): String? {
        // System settings constants are set before the request map is built.
        setSystemSettingsConstants()
        // counter picks which height field is the source. When it is 2 the feet and inch strings
        // win; when it is 1 the centimetre string wins. Any other value leaves the selected values
        // as they were, and those are sent unchanged. The chosen strings must hold plain integers,
        // or toInt throws NumberFormatException.
        if (counter == 2) {
            selectedFeet = strFeet!!.toInt()
            selectedInch = strInch!!.toInt()
            // Feet plus inches to whole centimetres, truncated toward zero. For example, 5 ft 10
            // in is 70 in, 70 × 2.54 = 177.8, stored as 177.
            selectedCM = (((selectedFeet * 12) + selectedInch) * 2.54).toInt()
        } else if (counter == 1) {
            selectedCM = strCm!!.toInt()
            // Centimetres to whole feet and leftover inches, both truncated. For example, 177 cm /
            // 30.48 = 5.8, giving 5 ft, and 177 / 2.54 − 60 = 9.68, giving 9 in. A round trip
            // through 5 ft 10 in therefore comes back as 5 ft 9 in.
            selectedFeet = (selectedCM / 30.48).toInt() // 30.48 => cm value in 1 feet
            selectedInch =
                (selectedCM / 2.54 - (selectedFeet * 12)).toInt() // 2.54 => cm value in 1 inch
        }

        val params = getUpdateSiteUserInfoMap(
            userBirthDate!!, selectedCM,
            selectedFeet, selectedInch
        )

        // The raw response, or null, is both kept in webResponse and returned to the caller.
        webResponse = ApiHelper.makeAPiCall(params, ApiHelper.ApiUrl.USER_POST_UPDATE_REGISTRATION_DETAILS)

        return webResponse
    }


    private fun moveToNextScreen(updatePasswordScreenClass: Class<*>?) {
        try {
            // The global activity context is set to this screen before the next one starts.
            Constants.activityContext = this

            val intUpdateNameScreen = Intent(
                this,
                updatePasswordScreenClass
            )
            startActivity(intUpdateNameScreen)
        } catch (e: Exception) {
            log.error(TAG + "moveToNextScreen() - ", e)
        }
    }

    private fun checkIsSiteUserValidation() {
        userBirthDate = etBirthDate!!.text.toString()
        userHeight = etHeight!!.text.toString()

        // The action button is enabled only when both birth date and height hold text.
        if (userBirthDate!!.isNotEmpty() && userHeight!!.isNotEmpty()) setButtonEnableDisable(
            true
        )
        else setButtonEnableDisable(false)
    }

    /**
     * First and last name are required only for non-guest users. An empty gender adds to the
     * message but never makes the form invalid. The message is built but only the flag is
     * returned.
     */
    private fun checkForValidation(): Boolean {
        var isValid = true
        var validationMessage = ""
        val strFirstName = etFirstName!!.text.toString()
        val strSureName = etSureName!!.text.toString()

        userBirthDate = etBirthDate!!.text.toString()
        userHeight = etHeight!!.text.toString()
        val strGender = spGender!!.text.toString()

        if (!Constants.IS_GUEST) {
            if (strFirstName.isEmpty()) {
                isValid = false
                validationMessage =
                    validationMessage + "\n" + getString(com.dalnenor.bleapi.R.string.GeneralInfo_Lbl_FirstName)
            }
            if (strSureName.isEmpty()) {
                isValid = false
                validationMessage =
                    validationMessage + "\n" + getString(com.dalnenor.bleapi.R.string.GeneralInfo_Lbl_LastName)
            }
        }
        if (userBirthDate!!.isEmpty()) {
            isValid = false
            validationMessage =
                validationMessage + "\n" + getString(com.dalnenor.bleapi.R.string.PersonalInfo_Lbl_BirthDate)
        }
        if (strGender.isEmpty()) {
            validationMessage =
                validationMessage + getString(com.dalnenor.bleapi.R.string.PersonalInfo_Lbl_Gender) + "\n"
        }
        if (userHeight!!.isEmpty()) {
            isValid = false
            validationMessage =
                validationMessage + "\n" + getString(com.dalnenor.bleapi.R.string.PersonalInfo_Lbl_Height)
        }

        return isValid
    }

    override fun showError(msg: String) {
        val showInfoDialog = SHCInformationDialog()
        showInfoDialog.showInformationSingleButtonDialog(
            this@ProfileUpdateScreen,
            resources.getString(com.dalnenor.bleapi.R.string.Alert_Header),
            msg,
            false,
            resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
            object : DialogClickCallBacks {
                override fun onYesPressed() {
                }

                override fun onNoPressed() {
                }
            })
    }

    private fun updateUserDetails() {
        // A result of -1 from updateProfileSettings means failure. In that case no device records
        // are touched and the record-changed flag stays unset.
        if (updateProfileSettings() != -1) {
            if (Constants.currentBF800User != null) {
                Constants.currentBF800User.setDob(Constants.DOB)
                Constants.currentBF800User.setGender(Constants.Gender)
                Constants.currentBF800User.setHeight(Constants.HeightCM)
                deviceDataHelper!!.updateDeviceClientDetails(Constants.currentBF800User)
            }

            // A userIndex of 0 or less means the user has no slot on the scale, so the scale is
            // skipped.
            if (Constants.currentSBF72User != null && Constants.currentSBF72User.userIndex > 0) {
                //This Code will execute if user was trusted, then it will update user details .
                Constants.currentSBF72User = checkUpdateDeviceClientDetail(
                    Enumeration.HealthCoachDeviceId.SBF72, "SBF72", Constants.SBF72DeviceConfiguration,
                    Constants.currentSBF72User,
                    (BluetoothLeApi.isSBF72Connected
                            && BleConstants.mIsScaleConnected), null
                )
            }
            if (Constants.currentSBF73User != null && Constants.currentSBF73User.userIndex > 0) {
                Constants.currentSBF73User = checkUpdateDeviceClientDetail(
                    Enumeration.HealthCoachDeviceId.SBF73, "SBF73", Constants.SBF73DeviceConfiguration,
                    Constants.currentSBF73User,
                    (BluetoothLeApi.isSBF73Connected
                            && BleConstants.mIsScaleConnected), null
                )
            }
            Constants.isGewichtRecordAddedOrUpdated = true
        }
    }

    //It will return updated deviceClientDetails
    private fun checkUpdateDeviceClientDetail(
        device: Enumeration.HealthCoachDeviceId,
        scaleName: String,
        deviceClientRelationship: DeviceClientRelationship?, deviceClientDetails: DeviceClientDetails?,
        isSameScale: Boolean, classScaleService: Class<*>?
    ): DeviceClientDetails? {
        var relationship = deviceClientRelationship
        var details = deviceClientDetails
        // A missing relationship, or one with a negative id, is reloaded from the database for the
        // current user and this device type.
        if (relationship == null || relationship.id < 0) {
            relationship = deviceDataHelper!!.getDeviceClientRelationshipForUserId(
                Constants.USER_ID,
                device.value
            )
        }
        // Only trusted relationships get their details updated. An untrusted or missing
        // relationship returns the passed-in details unchanged.
        if (relationship != null && relationship.isTrusted) {
            details = if (details == null || details.id < 0)
                deviceDataHelper!!.getDeviceClientDetailsOnRelationshipId(relationship.id)
            else
                details
            // Deleted records and records with id 0 are skipped, so nothing is written for them.
            if (details != null && !details.isDeleted() && details.id != 0) {
                details.setDob(Constants.DOB)
                details.setGender(Constants.Gender)
                details.setHeight(Constants.HeightCM)
                // Update database change count increment
                details.setDatabaseChangeIncrement(details.databaseChangeIncrement + 1)
                deviceDataHelper!!.updateDeviceClientDetails(details)

                // Profile data is pushed over BLE only when the caller reports this scale as
                // connected, and only for SBF72 or SBF73. A Bluetooth-off or unsupported error is
                // logged and not rethrown, so the database update still stands.
                if (isSameScale && (scaleName.equals("SBF72", ignoreCase = true)
                            || scaleName.equals("SBF73", ignoreCase = true))
                ) {
                    try {
                        BleApi.getInstance(this as Activity)
                            .writeUserData(
                                details.initial,
                                details.height, details.gender,
                                details.activityLevel, details.dob, false, scaleName,
                                details.databaseChangeIncrement
                            )
                    } catch (e: BleNotEnableException) {
                        log.error("$TAG : checkUpdateDeviceClientDetail - $e")
                    } catch (e: BleNotSupportedException) {
                        log.error("$TAG : checkUpdateDeviceClientDetail - $e")
                    }
                }
            }
        }
        // Callers store this return value back into the current user constant, so it may be a
        // freshly loaded object.
        return details
    }


}
