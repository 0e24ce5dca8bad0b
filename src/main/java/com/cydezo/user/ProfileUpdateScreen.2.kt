package com.cydezo.user

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.json.UserProfilePicture
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.LookupDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.cydezo.authentication.changePassword.ManageAccount
import com.cydezo.common.ClientHandleActivity
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.ProfileDataHelper
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.getNewUserInfoMap
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.targetSettings.TargetSettingScreen
import de.elmetix.healthcoach.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Calendar

class ProfileUpdateScreen : BaseActivity(), View.OnClickListener,
    OnDateSetListener, OnDateCancelListener, SHCStringPickerDialog.DataSet {

    private lateinit var ivIconCircle: RelativeLayout
    private lateinit var veDevider: View
    private lateinit var toolbar: Toolbar
    private var userBirthDate: String? = null
    private lateinit var ivProfileAddIconUpdateScreen: ImageView
    private lateinit var ivProfileAddIcon: ImageView
    private lateinit var ivProfileImage: ImageView
    private lateinit var rlGender: RelativeLayout
    private lateinit var etFirstName: SHCEditText
    private lateinit var etSureName: SHCEditText
    private lateinit var spGender: SHCEditText
    private lateinit var spBiologicalGender: EditText
    private lateinit var tvBiologicalGender: SHCTextView
    private lateinit var tvBiologicalGenderInfo: SHCTextView
    private lateinit var dateandtime: Calendar

    private lateinit var etBirthDate: SHCEditText
    private lateinit var tvFirstNameValidation: SHCTextView
    private lateinit var tvLastNameValidation: SHCTextView
    private lateinit var tvLastNameValidationUpdateScreen: SHCTextView
    private lateinit var tvFistName: SHCTextView
    private lateinit var tvEmail: SHCTextView
    private lateinit var tvSureName: SHCTextView
    private lateinit var tvHeight: SHCTextView
    private lateinit var btnSaveProfile: Button
    private lateinit var tvManageAccounts: SHCTextView
    private lateinit var tvMyTarget: SHCTextView
    private lateinit var crTargetManageAc: CardView
    private lateinit var commonDataHelper: CommonDataHelper
    private lateinit var etHeight: SHCEditText
    private lateinit var cmfeet: Array<String>
    private lateinit var deviceDataHelper: DeviceDataHelper
    private lateinit var biologicalGender: String
    private var imgeinbase64: String? = null
    private var selectedCM: Int = 0
    private var selectedFeet: Int = 0
    private var selectedInch: Int = 0
    private lateinit var tvTitleInitial: SHCTextView
    private lateinit var defaultValueForStrengthUnit: String
    private lateinit var settingsDataHelper: SettingsDataHelper
    private lateinit var profileDataHelper: ProfileDataHelper
    private var strCm: String = ""
    private var strFeet: String = ""
    private var strInch: String = ""
    private lateinit var lookupDataHelper: LookupDataHelper
    private var calDate: Calendar? = null
    private lateinit var deviceLocale: String
    private var fromWhere: String? = null
    private var updatedBiologicalGender: Int = 0
    private var updatedGender: Int = 0
    private var webResponse: String? = null
    private val log: Logger = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)
    private val TAG: String = javaClass.simpleName
    private var counter: Int = 0
    private var emailID: String = ""
    private var password: String = ""

    companion object {
        /**
         * Held in the companion object, so the instance is shared by all ProfileUpdateScreen
         * instances and replaced each time initVariables runs.
         */
        private lateinit var userDataHelper: UserDataHelper
    }

    /**
     * initVariables
     */
    private fun initVariables() {
        cmfeet = arrayOf(
            getString(R.string.PersonalInfo_CentimeterUnit),
            getString(R.string.PersonalInfo_FeetUnit)
        )
        deviceDataHelper = DeviceDataHelper(this)
        commonDataHelper = CommonDataHelper(this)
        userDataHelper = UserDataHelper()
        fromWhere = intent.getStringExtra("From")
        etFirstName = findViewById<View>(R.id.etFirstName) as SHCEditText
        etSureName = findViewById<View>(R.id.etSureName) as SHCEditText
        etBirthDate = findViewById<View>(R.id.ed_profile_dob) as SHCEditText
        etHeight = findViewById<View> (R.id.ed_profile_height) as SHCEditText
        spGender = findViewById<View> (R.id.spGender) as SHCEditText

        ivProfileImage = findViewById<View>(R.id.ivProfileImage) as ImageView
        spBiologicalGender = findViewById<View>(R.id.spBiologicalGender) as EditText
        tvBiologicalGender = findViewById<View>(R.id.tvBiologicalGender) as SHCTextView
        tvBiologicalGenderInfo = findViewById<View> (R.id.tvBiologicalGenderInfo) as SHCTextView
        tvTitleInitial = findViewById<View>(R.id.tvTitleInitial) as SHCTextView

        dateandtime = Calendar.getInstance()
        btnSaveProfile = findViewById<View> (R.id.btnSaveProfile) as Button

        tvManageAccounts = findViewById<View> (R.id.tvManageAccounts) as SHCTextView
        tvMyTarget = findViewById<View> (R.id.tvMyTarget) as SHCTextView

        ivProfileAddIcon = findViewById<View> (R.id.ivProfileAddIcon) as ImageView
        tvFirstNameValidation = findViewById<View> (R.id.tvFirstNameValidation) as SHCTextView
        tvLastNameValidation = findViewById<View> (R.id.tvLastNameValidation) as SHCTextView

        crTargetManageAc = findViewById<View>(R.id.crTargetManageAc) as CardView

        deviceLocale = Constants.SystemLanguage

        settingsDataHelper = SettingsDataHelper(this)
        profileDataHelper = ProfileDataHelper()
        lookupDataHelper = LookupDataHelper()

        // The strength-unit default and the biological gender both start from the female segment
        // label until the user picks otherwise.
        defaultValueForStrengthUnit = resources.getString(R.string.PersonalInfo_Segment_Female)
        biologicalGender = resources.getString(R.string.PersonalInfo_Segment_Female)
        ivIconCircle = findViewById<View> (R.id.ivIconCircle) as RelativeLayout
        // calDate shares the Calendar held in Constants, so date changes made through the picker
        // are visible wherever Constants.calendar is read.
        calDate = Constants.calendar
        ivProfileAddIconUpdateScreen = findViewById<View> (R.id.ivProfileAddIconUpdateScreen) as ImageView

        tvLastNameValidationUpdateScreen = findViewById<View> (R.id.tvLastNameValidationUpdateScreen) as SHCTextView
        tvFistName = findViewById<View> (R.id.tvFistName) as SHCTextView
        tvEmail = findViewById<View> (R.id.tvEmail) as SHCTextView
        tvSureName = findViewById<View> (R.id.tvSureName) as SHCTextView
        veDevider = findViewById<View> (R.id.veDevider) as View
        tvHeight = findViewById<View> (R.id.tvHeight) as SHCTextView
        rlGender = findViewById<View> (R.id.rlGender) as RelativeLayout

        // counter selects the height unit: 2 for imperial (feet and inches), 1 for metric
        // (centimetres), and callWebService converts between the two from it.
        counter = if(Constants.METRIC_FORMAT == "Imperial"){
            2
        }else{
            1
        }
    }

    /**
     * initListeners
     */
    private fun initListeners() {
        etBirthDate.setOnClickListener(this@ProfileUpdateScreen)
        etHeight.setOnClickListener(this@ProfileUpdateScreen)

        btnSaveProfile.setOnClickListener(this@ProfileUpdateScreen)
        tvManageAccounts.setOnClickListener(this@ProfileUpdateScreen)
        tvMyTarget.setOnClickListener(this@ProfileUpdateScreen)

        ivProfileAddIcon.setOnClickListener(this@ProfileUpdateScreen)
        ivIconCircle.setOnClickListener(this@ProfileUpdateScreen)

        spGender.setOnClickListener(this@ProfileUpdateScreen)

        // Validation runs after each edit, so the first-name message updates while typing, not
        // only on save.
        etFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                fistNameValidation()
            }

        })

        // Same as for the first name: the last-name message is refreshed on every edit.
        etSureName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                lastNameValidation()
            }

        })
    }

    /**
     * Display title and back button on header panel
     *
     */
    private fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        ToolbarManagement(this).showToolbar(
            this,
            toolbar,
            true,
            true,
            true,
            resources.getString(if (Constants.IS_UPDATE_SITE_USER) R.string.app_name else R.string.Settings_lbl_UserSettings),
            false,
            false,
            object : ToolBarClickCallBack {
                // Back only closes this screen; unsaved edits are discarded.
                override fun clickBackButton() {
                    finish()
                }

                override fun clickSaveButton() {
                }

                override fun clickInfoButton() {
                }
            })
    }

    /**
     * Handles clicks on the views of this screen
     */
    override fun onClick(v: View) {
        when (v.id) {

            R.id.btnSaveProfile -> {

                // All three validations run before any check so every field shows its validation
                // message at once, rather than stopping at the first failure.
                val checkForValidation = checkForValidation()
                val lastNameValidation = lastNameValidation()
                val firstNameValidation = fistNameValidation()

                // The age check comes before both save paths, so an under-16 birth date blocks
                // saving even for site users, whose other validations are skipped.
                if (userBirthDate != null && !isUserAtLeast16YearsOld(userBirthDate!!)) {
                    showAlert(getString(R.string.Popup_Msg_UserAge))
                    return
                }
                // Site users go straight to the sync check without the name and field validations
                // below.
                if (Constants.IS_UPDATE_SITE_USER) {
                    CheckSyncVersion().execute()
                } else if (checkForValidation && firstNameValidation && lastNameValidation) {

                    // fromWhere comes from the "From" intent extra; equals on a null String?
                    // returns false, so a missing extra falls through to UpdateDetailsTask.
                    if (fromWhere.equals("DataPrivacyActivity")) {
                        GuestUserTask().execute()
                    } else if (fromWhere.equals("RegistrationScreen")) {
                        CheckSyncVersion().execute()
                    } else {
                        UpdateDetailsTask().execute()
                    }
                }
            }
            R.id.tvManageAccounts -> {
                moveToNextScreen(ManageAccount::class.java)
            }
            R.id.tvMyTarget -> {
                moveToNextScreen(TargetSettingScreen::class.java)
            }
            R.id.spGender -> {
                showGenderPicker()
            }
            R.id.ed_profile_height -> {
                showHeightDialog()
            }
            R.id.spBiologicalGender -> {
                showBiologicalGenderPicker()
            }
            R.id.ed_profile_dob -> {
                if (Constants.IS_UPDATE_SITE_USER) {
                    // For site users the picker result is written into calDate and revalidated
                    // here; if calDate is null the selection is dropped and the field is left
                    // unchanged.
                    calDate = showDatePicker(
                        etBirthDate,
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dateFormat!!,
                        "start",
                        { year, month, day ->
                            if (calDate != null) {
                                calDate!!.set(Calendar.YEAR, year)
                                calDate!!.set(Calendar.MONTH, month)
                                calDate!!.set(Calendar.DAY_OF_MONTH, day)
                                etBirthDate.setText(
                                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dateFormat!!.format(
                                        calDate!!.time
                                    )
                                )
                                checkIsSiteUserValidation()
                            }
                        },
                        false
                    )
                } else {
                    // Non-site users get the default picker behaviour, which fills etBirthDate
                    // through the OnDateSetListener callbacks this class implements.
                    showDatePicker(
                        etBirthDate,
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dateFormat!!,
                        "start"
                    )
                }
            }
            R.id.ivProfileAddIcon -> {
                uploadNewImage()
            }
            R.id.ivIconCircle -> {
                uploadNewImage()
            }
        }
    }

    /**
     * Stores the entered profile values in the local profile settings.
     * */
    fun updateGuestUserStatus() {
        // A failure while saving is logged and swallowed, so callers cannot tell whether the
        // profile settings were stored.
        try {
            profileDataHelper.updateProfileSettings(
                this,
                etFirstName.text.toString().trim(),
                etSureName.text.toString().trim(),
                etBirthDate,
                counter,
                strCm,
                strFeet,
                strInch,
                updatedGender, updatedBiologicalGender, 1, emailID
            )
        } catch (e: Exception) {
            log.error(" " + TAG + " updateGuestUserStatus()", e)
        }
    }

    /**
     * Starts [ClientHandleActivity] with the registered e-mail address.
     * */
    private fun startConfirmationActivity() {
        val confirmationIntent = Intent(this@ProfileUpdateScreen, ClientHandleActivity::class.java)
        confirmationIntent.putExtra("EmailAfterRegistration", emailID)
        confirmationIntent.putExtra("fromWhere", "ProfileUpdateScreen")
        // CLEAR_TASK is set first with assignment, replacing any flags, then CLEAR_TOP and
        // NEW_TASK are added; CLEAR_TASK only takes effect together with NEW_TASK, so the
        // confirmation screen starts as the only activity in a fresh task.
        confirmationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(confirmationIntent)
    }

    /**
     * Make an API call
     *
     * @return the server response
     */
    private fun callWebService(): String? {
        // counter 2 means the entered height is in feet and inches; centimetres are derived from
        // total inches times 2.54, for example 5 ft 10 in is 70 in, 177.8 cm, rounded to 178.
        if (counter == 2) {
            // toInt throws NumberFormatException on an empty or non-numeric string, and this
            // happens before the try block, so the exception reaches the caller.
            selectedFeet = strFeet.toInt()
            selectedInch = strInch.toInt()
            selectedCM = Math.round((selectedFeet * 12 + selectedInch) * 2.54).toInt()
            // The three height values are also written to shared Constants so other screens read
            // the same height that is sent to the server.
            Constants.HeightCM = selectedCM
            Constants.HeightFeet = selectedFeet
            Constants.HeightInch = selectedInch

        } else if (counter == 1) {
            // counter 1 means the height was entered in centimetres; feet are truncated and the
            // remaining inches rounded, for example 178 cm gives 5 ft (178 / 30.48 = 5.84) and
            // 70.08 - 60 = 10.08, so 10 in.
            selectedCM = strCm.toInt()
            selectedFeet = (selectedCM / 30.48).toInt()
            // Rounding the remainder can give 12 inches, for example 182 cm gives 5 ft and 71.65 -
            // 60 = 11.65, rounded to 12, so feet and inches are not normalised.
            selectedInch = Math.round(selectedCM / 2.54 - selectedFeet * 12).toInt()
            Constants.HeightCM = selectedCM
            Constants.HeightFeet = selectedFeet
            Constants.HeightInch = selectedInch

        } else {
            Constants.HeightCM = strCm.toInt()
            Constants.HeightFeet = (Constants.HeightCM / 30.48).toInt()
            Constants.HeightInch =
                Math.round(Constants.HeightCM / 2.54 - Constants.HeightFeet * 12).toInt()
            selectedCM = Constants.HeightCM
            selectedFeet = Constants.HeightFeet
            selectedInch = Constants.HeightInch
        }
        // A failed call is only logged; webResponse then keeps whatever it held before, which is
        // null on the first call.
        try {
            log.error("Call Webservice PostCreateNewUser")
            webResponse = ApiHelper.makeAPiCall(
                getNewUserInfoMap(
                    this,
                    userBirthDate,
                    password,
                    etSureName,
                    selectedFeet,
                    etFirstName,
                    selectedCM,
                    emailID,
                    selectedInch,
                    imgeinbase64
                ),
                ApiHelper.ApiUrl.POST_CREATE_NEW_USER
            )
        } catch (e: Exception) {
            log.error("$TAG Call Webservice PostCreateNewUse $e")
        }
        return webResponse
    }

    /**
     * This is used to insert user profile picture
     *
     * @param userProfilePictures
     * -userProfilePicture details
     */
    private fun insertUserProfilePicture(userProfilePictures: UserProfilePicture?) {
        try {
            // With a null picture the fields are left as they are and the existing shared picture
            // is still inserted again.
            if (userProfilePictures != null) {
                Constants.currentUserProfilePicture.setUserId(Constants.USER_ID)
                Constants.currentUserProfilePicture.setImageData(userProfilePictures.getImageData())
                Constants.currentUserProfilePicture.setCreatedDate(userProfilePictures.getCreatedDate())
                Constants.currentUserProfilePicture.setGlobalTime(userProfilePictures.getGlobalTime())
                Constants.currentUserProfilePicture.setSource(userProfilePictures.getRecordIdentifier())
                // The updated source is cleared and the deleted flag reset, so the copied picture
                // counts as a fresh, live record.
                Constants.currentUserProfilePicture.setUpdatedSource("")
                Constants.currentUserProfilePicture.setDeleted(false)
            }
            commonDataHelper.insertUserProfilePictureForHC(Constants.currentUserProfilePicture)
        } catch (e: Exception) {
            // Logging itself is wrapped so a failure while logging cannot escape this method.
            try {
                Log.d(TAG, "insertWeightSettings : $e")
                log.error(TAG + "insertWeightSettings" + e)
            } catch (ex: Exception) {
                Log.d(TAG, "insertWeightSettings : $ex")
                log.error(TAG + "insertWeightSettings" + ex)
            }
        }
    }
}
