/*
 * Edits the user's profile (names, birth date, gender, height and picture) and, depending on how
 * the screen was opened, saves it locally, registers a new account, or completes a site user's
 * registration and seeds the local database from the server reply. onCreate picks the mode from
 * the "From" extra and Constants.IS_UPDATE_SITE_USER, and the save click then starts a task chain:
 * CheckSyncVersion into NewUserRegistrationTask or UpdateSiteUserRegistrationTask, GuestUserTask
 * into ChangeLocaleTask, or UpdateDetailsTask. Height travels as strCm, strFeet and strInch plus
 * counter, where 1 means centimetres and 2 feet and inches. Shared state lives largely in global
 * Constants objects, so the call order decides which values are stored.
 */
package com.cydezo.user

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TableLayout
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.json.PostCreateNewUserDetails
import com.obbetia.connect.healthmanager.core.json.PostUpdateRegistrationDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.LookupDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.helperClass.ProfileDataHelper
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import java.util.Calendar
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import com.obbetia.connect.healthmanager.core.json.UserProfilePicture
import com.cydezo.authentication.changePassword.ManageAccount
import com.cydezo.common.ClientHandleActivity
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.getNewUserInfoMap
import com.cydezo.targetSettings.TargetSettingScreen
import android.content.ContentValues
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT
import java.text.ParseException
import java.util.Date
import net.zetetic.database.sqlcipher.SQLiteDatabase
import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.json.WeightSettings
import com.dalnenor.bleapi.BleConstants
import com.dalnenor.bleapi.BluetoothLeApi
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.dalnenor.bleapi.exceptions.BleNotSupportedException
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.webService.getUpdateSiteUserInfoMap
import com.cydezo.deviceClass.ble.BleApi
import com.obbetia.connect.healthmanager.core.util.Enumeration.BiologicalGender
import com.obbetia.connect.healthmanager.core.util.Enumeration.Gender
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import android.view.Window
import com.cydezo.common.utility.Utility
import kotlin.math.roundToInt
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.provider.MediaStore
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.obbetia.connect.healthmanager.helperclasses.Constants as HelperConstants
import com.dalnenor.bleapi.R as BleApiR
import com.cydezo.user.UserProfileCropHelper.SHCUserProfileCropper
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Calendar.SECOND
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.UnsupportedEncodingException
import java.util.ArrayList
import org.joda.time.LocalDate
import org.joda.time.Period
import org.joda.time.PeriodType
import com.google.gson.Gson
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.sync.Synchronization
import com.cydezo.deviceClass.dashboard.TabbedActivity

/**
 * Acts as its own click, date-set, date-cancel and string-picker listener. Every view click
 * therefore lands in onClick, the plain date picker reports through onDateSet or onDateCancel, and
 * the gender pickers report through onDataSetConfirmWithTextView and onRefreshed.
 */
class ProfileUpdateScreen : BaseActivity(), View.OnClickListener, OnDateSetListener,
    OnDateCancelListener, SHCStringPickerDialog.DataSet {
    private val log: Logger = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)


    /**
     * Prefix put into this screen's log messages, and also the fragment tag under which each task
     * shows the progress dialog.
     */
    private val TAG: String = "ProfileUpdateScreen"
    private lateinit var toolbar: Toolbar
    private var tvTitleInitial: SHCTextView? = null
    /**
     * The three pickers are assigned only in showHeightDialog, with a fresh set each time it
     * opens. The picker listeners below write to pickerInch, so they may only fire from inside
     * that dialog.
     */
    private lateinit var pickerCmFeet: NumberPicker
    private lateinit var pickerCmInch: NumberPicker
    private lateinit var pickerInch: NumberPicker
    private var veDevider: View? = null
    private var ivProfileImage: ImageView? = null
    private lateinit var ivProfileAddIcon: ImageView
    private var ivProfileAddIconUpdateScreen: ImageView? = null

    /**
     * Base64 text of the cropped JPEG chosen as the profile picture. It is set in
     * onActivityResult, cleared by the delete option, sent with the new-user request and saved by
     * storeProfilePicture.
     */
    private var imgeinbase64: String? = null
    private lateinit var etFirstName: SHCEditText
    private lateinit var etSureName: SHCEditText
    private lateinit var etBirthDate: SHCEditText
    private lateinit var spGender: SHCEditText
    private var spBiologicalGender: EditText? = null

    private var tvFistName: SHCTextView? = null
    private var tvSureName: SHCTextView? = null
    private var tvHeight: SHCTextView? = null

    private var tvEmail: SHCTextView? = null

    private var tvBiologicalGender: SHCTextView? = null
    private var tvBiologicalGenderInfo: SHCTextView? = null
    private var tvFirstNameValidation: SHCTextView? = null
    private var tvLastNameValidation: SHCTextView? = null
    private var tvLastNameValidationUpdateScreen: SHCTextView? = null
    private lateinit var etHeight: SHCEditText
    private lateinit var btnSaveProfile: Button

    /**
     * Value of the "From" extra. "DataPrivacyActivity" and "RegistrationScreen" select their own
     * modes, and any other value, or none, selects the plain update mode.
     */
    var fromWhere: String? = null
    private var webResponse: String? = null
    /**
     * Read from the extra named "SIGNUP_CLOUD". Only the value "SIGNUP_CLOUD" changes behaviour,
     * both when the form is loaded and after a successful registration.
     */
    private var registrationType: String? = null
    /**
     * Parsed reply of the create-user call. NewUserRegistrationTask.onPostExecute treats code 2000
     * as success.
     */
    private var newUserDetails: PostCreateNewUserDetails? = null
    /**
     * Parsed reply of the site-user registration call. The ContentValues builders and
     * setDetailsForUpdateSiteUser dereference it with !!, so they may only run after
     * UpdateSiteUserRegistrationTask has set it non-null.
     */
    private var updateDetails: PostUpdateRegistrationDetails? = null
    /**
     * onDateSet writes year, month and day into this calendar before it formats the birth date.
     */
    private var dateandtime: Calendar? = null
    private var dialog: Dialog? = null
    private lateinit var ivIconCircle: RelativeLayout
    private var crTargetManageAc: CardView? = null
    private lateinit var tvManageAccounts: SHCTextView
    private lateinit var tvMyTarget: SHCTextView
    private var rlGender: RelativeLayout? = null
    private var shcProgressDialog: SHCProgressDialog? = null

    /**
     * Starts as the shared Constants.calendar. In site-user mode it is replaced by what
     * showDatePicker returns, and the picker callback writes into it only when it is non-null.
     */
    private var calDate: Calendar? = null

    /**
     * Set when the user picks delete in the picture dialog. Together with isProfileInitialSet it
     * makes setAndRemoveProfilePicture delete the stored picture.
     */
    private var isDeleteImageConfirmed = false

    private lateinit var commonDataHelper: CommonDataHelper
    private var deviceDataHelper: DeviceDataHelper? = null
    private var lookupDataHelper: LookupDataHelper? = null
    private var settingsDataHelper: SettingsDataHelper? = null

    /**
     * Labels of the unit wheel. Index 0 is centimetres and index 1 is feet, which matches the
     * newValue tests in valueChange.
     */
    private var cmfeet: Array<String>? = null
    /**
     * cntInch, cntFeet and cntCm hold the live wheel values while the height dialog is open.
     * valueChange converts between them when the unit switches, and only the dialog's set button
     * copies them into strCm, strFeet and strInch.
     */
    private var cntInch = 0
    private var cntFeet = 0
    private var cntCm = 0
    private var deviceLocale = ""

    /**
     * The height in both unit systems as sent to the server. It is recomputed from strCm, strFeet
     * and strInch on every request.
     */
    private var selectedCM = 0

    private var selectedFeet = 0
    private var selectedInch = 0

    /**
     * Row id returned when the new picture is stored. History is recorded only when it is above 0.
     */
    private var insertedId = 0

    lateinit var profileDataHelper: ProfileDataHelper

    /**
     * isProfileTrue means a picture is currently shown, which decides whether the delete option
     * appears. isProfileInitialSet means a stored picture existed when the form was loaded.
     * isSetProfile means a newly cropped picture is still waiting to be stored.
     */
    private var isProfileTrue = false
    private var isProfileInitialSet = false
    private var isSetProfile = false

    /**
     * Committed height as text. It defaults to 170 cm and 5 ft 7 in, which are the same height: 67
     * in × 2.54 = 170.18 cm.
     */
    private var strCm = "170"
    private var strFeet = "5"
    private var strInch = "7"


    /**
     * Holds the gender label written into spGender. It defaults to the female label, and
     * getUserDeatails replaces it based on Constants.Gender.
     */
    private var defaultValueForStrengthUnit: String? = null
    /**
     * Field that onRefreshed writes into. onCreate assigns spGender and then spBiologicalGender,
     * so after onCreate it refers to the biological gender field.
     */
    private var lastActiveGenderField: EditText? = null
    /**
     * Unit mode of the height: 1 for centimetres, 2 for feet and inches. initVariables derives it
     * from Constants.METRIC_FORMAT, getUserDeatails and the unit wheel change it, and every height
     * conversion branches on it.
     */
    private var counter = 1

    /**
     * Birth date text as typed. checkForValidation and checkIsSiteUserValidation refresh it; the
     * age check parses it, and both server calls receive it unchanged.
     */
    private var userBirthDate = ""

    private var userHeight = ""

    /**
     * Option lists for the two gender pickers, filled once in onCreate. Calling the fill methods
     * again would append duplicate entries.
     */
    private var strGender = ArrayList<String>()
    private var strGenderWithoutBiological = ArrayList<String>()
    /**
     * E-mail and password come from the registration extras and are filled only in registration
     * mode.
     */
    private var emailID = ""
    private var password = ""
    private var biologicalGender: String? = null
    /**
     * Gender code and biological gender code saved with the profile. The biological gender code is
     * 0 whenever the gender is not diverse.
     */
    private var updatedGender = Enumeration.Gender.Male.gender
    private var updatedBiologicalGender = 0

    // Main picker: centimetres (counter 1) or feet (counter 2)
    private val valueCMChange = NumberPicker.OnValueChangeListener { _, _, newValue ->
        if (counter == 1) {
            cntCm = newValue
        } else if (counter == 2) {
            cntFeet = newValue
            // A foot value of 1 forces at least 4 inches, and 7 allows at most 3. The imperial
            // range is therefore 1 ft 4 in to 7 ft 3 in, which is 16 in × 2.54 = 40.64 cm and 87
            // in × 2.54 = 220.98 cm, matching the 40 to 220 cm metric range.
            if (newValue == 1 && cntInch < 4) {
                cntInch = 4
                pickerInch.value = 4
            } else if (newValue == 7 && cntInch > 3) {
                cntInch = 3
                pickerInch.value = 3
            }
        }
    }

    // Inch picker, kept within the allowed range for the lowest and highest foot value
    private val valueInchChange = NumberPicker.OnValueChangeListener { _, _, newValue ->
        if (cntFeet == 1 && newValue < 4) {
            // Applies the same bounds when the inch wheel moves: with 1 ft the inch wheel is
            // pushed back up to 4, and with 7 ft down to 3. The two wheels therefore never show a
            // height outside the metric range.
            cntInch = 4
            pickerInch.value = 4
        } else if (cntFeet == 7 && newValue > 3) {
            cntInch = 3
            pickerInch.value = 3
        } else {
            cntInch = newValue
        }
    }

    // Unit picker: 0 switches to centimetres, 1 to feet/inch, converting the current height
    private val valueChange = NumberPicker.OnValueChangeListener { picker, _, newValue ->
        if (newValue == 0 && picker.id == pickerCmInch.id) {
            // Switching to centimetres hides the inch wheel, gives the main wheel the 40 to 220
            // range and converts the current feet and inches through total inches. For example, 5
            // ft 7 in gives 67 × 2.54 = 170.18, rounded to 170.
            counter = 1
            pickerInch.visibility = View.GONE
            pickerCmFeet.minValue = START_CM
            pickerCmFeet.maxValue = END_CM
            pickerCmFeet.wrapSelectorWheel = false
            pickerCmFeet.setOnValueChangedListener(valueCMChange)
            cntCm = Math.round((cntFeet * 12 + cntInch).toFloat() * 2.54).toFloat().toInt()
            pickerCmFeet.value = cntCm
            // The two visible wheels share the row with a weight of 1.5 each. The imperial branch
            // uses 1.0 because it shows three wheels.
            val params: LinearLayout.LayoutParams = TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.5f
            )
            params.setMargins(8, 8, 8, 8)
            pickerCmFeet.layoutParams = params
            pickerCmInch.layoutParams = params
            return@OnValueChangeListener
        }
        if (newValue == 1 && picker.id == pickerCmInch.id) {
            // Switching to feet and inches takes the feet as the truncated cm / 30.48 and the
            // inches as the rounded remainder. For example, 170 cm gives 5 ft and 66.93 − 60 =
            // 6.93 in, rounded to 7.
            counter = 2
            pickerInch.visibility = View.VISIBLE
            pickerInch.setOnValueChangedListener(valueInchChange)
            pickerCmFeet.minValue = 1
            pickerCmFeet.maxValue = 7
            pickerCmFeet.wrapSelectorWheel = false
            pickerCmFeet.setOnValueChangedListener(valueCMChange)
            val cm = cntCm
            cntFeet = (cm / 30.48).toInt()
            cntInch = Math.round(((cm * 0.3937008).toFloat() / 12.0 - cntFeet) * 12).toInt()
            // Rounding can give 12 inches. That value is carried into the feet so the inch wheel,
            // limited to 0 to 11, receives a valid value.
            if (cntInch == 12) {
                cntFeet++
                cntInch = 0
            }
            pickerInch.value = cntInch
            pickerCmFeet.value = cntFeet
            val params: LinearLayout.LayoutParams = TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
            )
            params.setMargins(8, 8, 8, 8)
            pickerCmFeet.layoutParams = params
            pickerInch.layoutParams = params
            pickerCmInch.layoutParams = params
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The layout must be set before displayToolbar and initVariables look up views.
        // initVariables must also run before initListeners, because it assigns the lateinit views
        // those listeners attach to; otherwise the first access throws.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_settings)


        displayToolbar()
        initVariables()
        initListeners()

        @Suppress("UNCHECKED_CAST")
        val cmValues = arrayOfNulls<String>((END_CM - START_CM + 1)) as Array<String>
        var i1 = 0
        var value = START_CM
        while (value < cmValues.size) {
            cmValues[i1] = value.toString()
            i1++
            value++
        }

        // This listener replaces the one set on spGender in initListeners, because a view keeps
        // only one click listener. Gender clicks therefore open the picker directly.
        spGender!!.setOnClickListener {
            showGenderPicker()
        }
        lastActiveGenderField = spGender

        spBiologicalGender!!.setOnClickListener {
            showBiologicalGenderPicker()
        }
        lastActiveGenderField = spBiologicalGender

        // Each list is filled here exactly once, and the picker dialogs read these same lists.
        getGenderWithBiological()
        getGenderWithoutBiological()

        // In site-user mode the name, gender, picture and target areas are hidden and the button
        // reads as a register button. It stays disabled until checkIsSiteUserValidation sees both
        // a birth date and a height.
        if (Constants.IS_UPDATE_SITE_USER) {

            ivProfileAddIconUpdateScreen!!.visibility = View.VISIBLE
            tvLastNameValidationUpdateScreen!!.visibility = View.VISIBLE

            // hide views if update site
            tvTitleInitial!!.visibility = View.GONE
            ivProfileAddIcon!!.visibility = View.GONE
            tvFistName!!.visibility = View.GONE
            etFirstName!!.visibility = View.GONE
            tvSureName!!.visibility = View.GONE
            etSureName!!.visibility = View.GONE
            veDevider!!.visibility = View.GONE

            rlGender!!.visibility = View.GONE
            crTargetManageAc!!.visibility = View.GONE
            ivIconCircle!!.visibility = View.GONE

            setButtonEnableDisable(false)

            tvLastNameValidationUpdateScreen!!.text =
                resources.getText(com.dalnenor.bleapi.R.string.profile_lbl_fillRequiredInfo)
            btnSaveProfile!!.text = resources.getText(com.dalnenor.bleapi.R.string.TermsofUse_Button_Register)

        } else if (fromWhere == "DataPrivacyActivity") {

            // Guest mode, entered from the privacy screen. The form gets locale-based defaults
            // from setInitialData, and saving leads to GuestUserTask.
            crTargetManageAc!!.visibility = View.GONE
            btnSaveProfile!!.text = resources.getText(com.dalnenor.bleapi.R.string.lbl_Done)

            setButtonEnableDisable(false)

            setInitialData()

        } else if (fromWhere == "RegistrationScreen") {

            // In registration mode both the e-mail and password extras are required, because the
            // !! throws when either is missing. A cloud sign-up fills the form from the current
            // Constants values; otherwise defaults are used.
            crTargetManageAc!!.visibility = View.GONE
            btnSaveProfile!!.text = resources.getText(com.dalnenor.bleapi.R.string.TermsofUse_Button_Register)

            setButtonEnableDisable(false)

            emailID = intent.getStringExtra("EmailID")!!
            password = intent.getStringExtra("Password")!!
            registrationType = intent.getStringExtra("SIGNUP_CLOUD")
            if (registrationType != null && registrationType == "SIGNUP_CLOUD") {
                getUserDeatails()
            } else {
                setInitialData()
            }

        } else {

            // Plain update mode for an existing user. It shows the stored e-mail when one is
            // known, shows the target and account card, and fills the form from the current user
            // values. A load failure is only logged, which leaves the form partly filled.
            if (!TextUtils.isEmpty(Constants.EMAIL_ID)) {
                tvEmail!!.visibility = View.VISIBLE
                tvEmail!!.text = Constants.EMAIL_ID
            }

            crTargetManageAc!!.visibility = View.VISIBLE
            btnSaveProfile!!.text = resources.getText(com.dalnenor.bleapi.R.string.btn_Update)
            try {
                getUserDeatails()
            } catch (e: Exception) {
                log.error("$TAG  onCreate() UpdateProfile - $e")
            }
        }
    }

    /**
     * initVariables
     */
    private fun initVariables() {
        // Unit labels for the height dialog, in the order valueChange expects.
        cmfeet = arrayOf(
            getString(R.string.PersonalInfo_CentimeterUnit),
            getString(R.string.PersonalInfo_FeetUnit)
        )
        deviceDataHelper = DeviceDataHelper(this)
        commonDataHelper = CommonDataHelper(this)
        // userDataHelper lives in the companion object, so every instance of this screen shares
        // it.
        userDataHelper = UserDataHelper()
        // Read here so that onCreate can branch on it as soon as this method returns.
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

        // Expected in language-country form such as "de-DE". setSystemSettingsConstants,
        // setInitialData and ChangeLocaleTask compare it against such codes, and
        // generateDateFormat splits it at the hyphen.
        deviceLocale = Constants.SystemLanguage

        settingsDataHelper = SettingsDataHelper(this)
        profileDataHelper = ProfileDataHelper()
        lookupDataHelper = LookupDataHelper()

        // Both labels start as female, matching the female gender code that setInitialData stores.
        defaultValueForStrengthUnit = resources.getString(R.string.PersonalInfo_Segment_Female)
        biologicalGender = resources.getString(R.string.PersonalInfo_Segment_Female)
        ivIconCircle = findViewById<View> (R.id.ivIconCircle) as RelativeLayout
        calDate = Constants.calendar
        ivProfileAddIconUpdateScreen = findViewById<View> (R.id.ivProfileAddIconUpdateScreen) as ImageView

        tvLastNameValidationUpdateScreen = findViewById<View> (R.id.tvLastNameValidationUpdateScreen) as SHCTextView
        tvFistName = findViewById<View> (R.id.tvFistName) as SHCTextView
        tvEmail = findViewById<View> (R.id.tvEmail) as SHCTextView
        tvSureName = findViewById<View> (R.id.tvSureName) as SHCTextView
        veDevider = findViewById<View> (R.id.veDevider) as View
        tvHeight = findViewById<View> (R.id.tvHeight) as SHCTextView
        rlGender = findViewById<View> (R.id.rlGender) as RelativeLayout

        // "Imperial" starts the form in feet and inches; any other value starts it in centimetres.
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
        // Birth date and height are picked through dialogs that onClick opens, not by typing.
        etBirthDate.setOnClickListener(this@ProfileUpdateScreen)
        etHeight.setOnClickListener(this@ProfileUpdateScreen)

        btnSaveProfile.setOnClickListener(this@ProfileUpdateScreen)
        tvManageAccounts.setOnClickListener(this@ProfileUpdateScreen)
        tvMyTarget.setOnClickListener(this@ProfileUpdateScreen)

        ivProfileAddIcon.setOnClickListener(this@ProfileUpdateScreen)
        ivIconCircle.setOnClickListener(this@ProfileUpdateScreen)

        spGender.setOnClickListener(this@ProfileUpdateScreen)

        // Each edit revalidates the name. That shows or hides its error text and recomputes
        // whether the save button is enabled.
        etFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                fistNameValidation()
            }

        })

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
        // The title switches to the app name in site-user mode. The back button calls finish,
        // which this screen overrides to start a sync upload.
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

                // All three checks run before any result is tested, without short-circuiting. Both
                // name fields therefore show their error styling at once, and checkForValidation
                // refreshes userBirthDate before the age test reads it.
                val checkForValidation = checkForValidation()
                val lastNameValidation = lastNameValidation()
                val firstNameValidation = fistNameValidation()

                // The age rule applies in every mode, including site-user mode. A date that cannot
                // be parsed also stops the save here, because isUserAtLeast16YearsOld returns
                // false for it.
                if (userBirthDate != null && !isUserAtLeast16YearsOld(userBirthDate!!)) {
                    showAlert(getString(R.string.Popup_Msg_UserAge))
                    return
                }
                // Site-user mode ignores the name results, whose checks always pass there. The
                // button could only have been enabled with a birth date and a height present.
                if (Constants.IS_UPDATE_SITE_USER) {
                    CheckSyncVersion().execute()
                } else if (checkForValidation && firstNameValidation && lastNameValidation) {

                    // The mode from the "From" extra picks the save path: guest data, registration
                    // of a new account after a version check, or an update of the existing
                    // profile.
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
                // In site-user mode the picked date comes back through this lambda, which also
                // reruns the button check. In other modes the picker reports through onDateSet.
                if (Constants.IS_UPDATE_SITE_USER) {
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
        // Passes the same values as updateProfileSettings plus a fixed 1 and the registration
        // e-mail. Exceptions are logged and swallowed, so the caller goes on to the confirmation
        // screen even if saving failed.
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
        // The clear-task and new-task flags make the confirmation screen the only activity in its
        // task, so pressing back does not return to this form.
        val confirmationIntent = Intent(this@ProfileUpdateScreen, ClientHandleActivity::class.java)
        confirmationIntent.putExtra("EmailAfterRegistration", emailID)
        confirmationIntent.putExtra("fromWhere", "ProfileUpdateScreen")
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
        // Runs on NewUserRegistrationTask's background thread. Feet and inches are converted
        // through total inches, so 5 ft 7 in gives 67 × 2.54 = 170.18, rounded to 170 cm. All
        // three values are also written to the global height.
        if (counter == 2) {
            selectedFeet = strFeet.toInt()
            selectedInch = strInch.toInt()
            selectedCM = Math.round((selectedFeet * 12 + selectedInch) * 2.54).toInt()
            Constants.HeightCM = selectedCM
            Constants.HeightFeet = selectedFeet
            Constants.HeightInch = selectedInch

        } else if (counter == 1) {
            selectedCM = strCm.toInt()
            selectedFeet = (selectedCM / 30.48).toInt()
            // Rounding the remainder can give 12 inches, for example 182 cm gives 5 ft and 71.65 -
            // 60 = 11.65, rounded to 12, which is carried over to 6 ft 0 in.
            selectedInch = Math.round(selectedCM / 2.54 - selectedFeet * 12).toInt()
            if (selectedInch == 12) {
                selectedFeet++
                selectedInch = 0
            }
            Constants.HeightCM = selectedCM
            Constants.HeightFeet = selectedFeet
            Constants.HeightInch = selectedInch

        } else {
            // When counter is neither 1 nor 2, the centimetre text is used and converted as in the
            // metric branch, but 12 inches are not carried into the next foot.
            Constants.HeightCM = strCm.toInt()
            Constants.HeightFeet = (Constants.HeightCM / 30.48).toInt()
            Constants.HeightInch =
                Math.round(Constants.HeightCM / 2.54 - Constants.HeightFeet * 12).toInt()
            selectedCM = Constants.HeightCM
            selectedFeet = Constants.HeightFeet
            selectedInch = Constants.HeightInch
        }
        // A failed call is only logged. webResponse then keeps its previous value, which is null
        // on the first attempt, and the caller's parsing decides the outcome.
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
        // Copies the server's picture into the shared Constants.currentUserProfilePicture, tags it
        // with the current user id, marks it not deleted and inserts that shared record. Any
        // exception is only logged.
        try {
            if (userProfilePictures != null) {
                Constants.currentUserProfilePicture.setUserId(Constants.USER_ID)
                Constants.currentUserProfilePicture.setImageData(userProfilePictures.getImageData())
                Constants.currentUserProfilePicture.setCreatedDate(userProfilePictures.getCreatedDate())
                Constants.currentUserProfilePicture.setGlobalTime(userProfilePictures.getGlobalTime())
                Constants.currentUserProfilePicture.setSource(userProfilePictures.getRecordIdentifier())
                Constants.currentUserProfilePicture.setUpdatedSource("")
                Constants.currentUserProfilePicture.setDeleted(false)
            }
            commonDataHelper.insertUserProfilePictureForHC(Constants.currentUserProfilePicture)
        } catch (e: Exception) {
            try {
                Log.d(TAG, "insertWeightSettings : $e")
                log.error(TAG + "insertWeightSettings" + e)
            } catch (ex: Exception) {
                Log.d(TAG, "insertWeightSettings : $ex")
                log.error(TAG + "insertWeightSettings" + ex)
            }
        }
    }
    /**
     * Copies the server reply into the global Constants so the rest of the app sees the new user.
     * It runs after setDOBForUpdateSiteUser and overwrites Constants.DOB with the reply's date.
     * When that leaves DOB empty, it falls back to the typed date re-formatted to the server
     * pattern. Setting DATE_FORMAT must be followed by updateDateFormatter so later formatting
     * uses the new pattern.
     */
    @Throws(ParseException::class)
    private fun setDetailsForUpdateSiteUser() {
        Constants.FIRST_NAME = updateDetails!!.firstName
        Constants.LAST_NAME = updateDetails!!.lastName
        updateConstantDOB("setDetailsForUpdateSiteUser",updateDetails!!.getDOB())
        if (TextUtils.isEmpty(Constants.DOB))
            try {
                updateConstantDOB("setDetailsForUpdateSiteUser 2",Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(etBirthDate!!.text.toString(),
                    DATE_FORMAT,false),FORMATTER_HELPER.DF_YMDTHMSS_DASH,false))
            } catch (e: Exception) {
                log.error("$TAG setDetailsForUpdateSiteUser: error- ${e.message}")
            }
        Constants.Gender = updateDetails!!.gender
        Constants.EMAIL_ID = updateDetails!!.getEmail()
        Constants.PASSWORD = updateDetails!!.getPassword()
        Constants.FINAL_IDENTIFIER = updateDetails!!.getFinalIdentifier()
        Constants.HeightCM = updateDetails!!.getHeightCm()
        Constants.HeightFeet = updateDetails!!.getHeightFeet()
        Constants.HeightInch = updateDetails!!.getHeightInch()
        Constants.LANGUAGE = updateDetails!!.settings.language
        Constants.METRIC_FORMAT = updateDetails!!.settings.metricFormat
        DATE_FORMAT = updateDetails!!.settings.dateFormat
        FORMATTER_HELPER.updateDateFormatter()
        TIME_FORMAT = updateDetails!!.settings.timeFormat
        Constants.TargetStartValue_mgdl = updateDetails!!.glucoseSettings.targetStartValue_mgdl.toFloat()
        Constants.TargetEndValue_mgdl = updateDetails!!.glucoseSettings.targetEndValue_mgdl.toFloat()
        Constants.TargetStartValue_mmol = updateDetails!!.glucoseSettings.targetStartValue_mmol.toFloat()
        Constants.TargetEndValue_mmol = updateDetails!!.glucoseSettings.targetEndValue_mmol.toFloat()
        Constants.APP_DEVICE_ID = updateDetails!!.sourceDeviceID
    }

    /**
     * Creates one SyncRecordHistory row for each of the 19 listed tables, each with a last history
     * id of 0 and the current user id. Constants.USER_ID must therefore already hold the new
     * user's id.
     */
    private fun insertSyncRecordHistory() {
        syncHistoryTableName("ASSettings")
        syncHistoryTableName("DeviceClassDurationSettings")
        syncHistoryTableName("GlucoseMeasurement")
        syncHistoryTableName("GlucoseSettings")
        syncHistoryTableName("MeasurementMedicationRef")
        syncHistoryTableName("Measurements")
        syncHistoryTableName("Medication")
        syncHistoryTableName("ScaleMeasurement")
        syncHistoryTableName("User")
        syncHistoryTableName("Settings")
        syncHistoryTableName("UserDevices")
        syncHistoryTableName("UserTargetWeight")
        syncHistoryTableName("UserWHRManagement")
        syncHistoryTableName("ASMeasurements")
        syncHistoryTableName("ASMeasurementDetails")
        syncHistoryTableName("SleepDetails")
        syncHistoryTableName("SleepMaster")
        syncHistoryTableName("WeightSettings")
        syncHistoryTableName("PdfExportStatistics")

    }


    /**
     * Each call opens the database, inserts a single row and closes it again.
     */
    private fun syncHistoryTableName(tableName: String) {
        
        val mDataBase = DatabaseManager.getInstance().openDatabase()
        val values = ContentValues()
        values.put("TableName", tableName)
        values.put("LastsyncHistoryID", 0)
        values.put("UserId", Constants.USER_ID)
        mDataBase.insert("SyncRecordHistory", null, values)
        DatabaseManager.getInstance().closeDatabase()
        
    }


    

    /**
     * Default sync settings for the new user: automatic sync with an interval of 30, allowed over
     * wireless and mobile data but not while roaming.
     */
    private fun insertUserSyncSettings() {
        
        val mDataBase: SQLiteDatabase = DatabaseManager.getInstance().openDatabase()
        val values = ContentValues()
        values.put("UserId", Constants.USER_ID)
        values.put("IsAutoSync", true)
        values.put("SyncTimeInterval", 30)
        values.put("IsDeleted", 0)
        values.put("Wireless", true)
        values.put("MobileDataConnection", true)
        values.put("Roaming", false)
        mDataBase.insert("UserSyncSettings", null, values)
        DatabaseManager.getInstance().closeDatabase()
        
    }


    /**
     * Maps the reply's glucose settings onto a GlucoseSettings row. CreatedDate comes from the
     * reply's top-level globalTime, while GlobalTime comes from the glucose settings themselves.
     */
    private fun getUpdateSiteUserGlucoseSettingsContentValues(): ContentValues {
        val mContentValues = ContentValues()
        mContentValues.put("UserId", Constants.USER_ID)
        mContentValues.put(
            "DisplayUnit",
            updateDetails!!.glucoseSettings.getDisplayUnit()
        )
        mContentValues.put(
            "TargetStartValue_mmol",
            updateDetails!!.glucoseSettings.targetStartValue_mmol
        )
        mContentValues.put(
            "TargetEndValue_mmol",
            updateDetails!!.glucoseSettings.targetEndValue_mmol
        )
        mContentValues.put(
            "TargetStartValue_mgdl",
            updateDetails!!.glucoseSettings.targetStartValue_mgdl
        )
        mContentValues.put(
            "TargetEndValue_mgdl",
            updateDetails!!.glucoseSettings.targetEndValue_mgdl
        )
        mContentValues.put("CreatedDate", updateDetails!!.globalTime)
        mContentValues.put(
            "Revision",
            updateDetails!!.glucoseSettings.revision
        )
        mContentValues.put(
            "IsDeleted",
            updateDetails!!.glucoseSettings.isDeleted
        )
        mContentValues.put("IsNewRecord", true)
        mContentValues.put(
            "GlobalTime",
            updateDetails!!.glucoseSettings.globalTime
        )
        mContentValues.put(
            "Source",
            updateDetails!!.glucoseSettings.source
        )
        return mContentValues
    }
    /**
     * Builds the row for entry i of the reply's duration list, so i must be below the list's size.
     * Revision and CreatedDate come from the top level of the reply, not from the entry.
     */
    private fun getUpdateSiteUserDeviceClassSettingsContentValues(i: Int): ContentValues {
        
        val mContentValues = ContentValues()
        mContentValues.put("UserId", Constants.USER_ID)
        mContentValues.put(
            "DeviceClassId",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).deviceClassId
        )
        mContentValues.put(
            "Duration",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getDuration()
        )
        mContentValues.put(
            "StartTime",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getStartTime()
        )
        mContentValues.put(
            "EndTime",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getEndTime()
        )
        mContentValues.put("CreatedDate", updateDetails!!.globalTime)
        mContentValues.put(
            "UpdatedDate",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getUpdatedDate()
        )
        mContentValues.put(
            "Revision",
            updateDetails!!.revision
        )
        mContentValues.put(
            "DeletedDate",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getDeletedDate()
        )
        mContentValues.put(
            "GlobalTime",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getGlobalTime()
        )
        mContentValues.put(
            "Source",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getSource()
        )
        return mContentValues
    }
    /**
     * Fills the shared activity sensor record with defaults: 10000 steps, a sleep goal of 480, an
     * alarm at 8:00 that is off, 70 kg, and a walking stride of 40 % of the height. Only the dates
     * and the source come from the server's settings before the record is inserted. Any exception
     * is logged and the record is not stored.
     */
    private fun insertActivitySensorSettings(asSettings: ActivitySensorSettings) {
        try {
            Constants.currentUserActivitySensorSettings.userId = Constants.USER_ID
            Constants.currentUserActivitySensorSettings.setGoalSteps(10000)
            // For example, 170 cm gives a 68 cm stride; 68 × 0.3937008 = 26.77, rounded to 27 in,
            // and 27 / 12 = 2.25, so the stride is 2 ft and 0.25 × 12 = 3 in.
            Constants.currentUserActivitySensorSettings.setStrideWalkCM(
                Math.round(Constants.HeightCM * 0.4f)
            )
            // stride length converted from cm to inches, then to feet
            var strideWalkFt =
                Math.round(Constants.currentUserActivitySensorSettings.strideWalkCM * 0.3937008)
                    .toFloat() / 12
            Constants.currentUserActivitySensorSettings.setStrideWalkFt(strideWalkFt.toInt())
            Constants.currentUserActivitySensorSettings.setStrideWalkInch(
                Math.round(
                    (strideWalkFt - Constants.currentUserActivitySensorSettings.strideWalkFt) * 12
                )
            )
            Constants.currentUserActivitySensorSettings.setStrideRunCM(75)
            Constants.currentUserActivitySensorSettings.setStrideRunFt(2)
            Constants.currentUserActivitySensorSettings.setStrideRunInch(6)
            Constants.currentUserActivitySensorSettings.setGoalUnit(
                Enumeration.GoalUnit.Steps.value
            )
            Constants.currentUserActivitySensorSettings.setGoal(0)
            Constants.currentUserActivitySensorSettings.setGoalSleep(480)
            Constants.currentUserActivitySensorSettings.setAlarmStatus(false)
            Constants.currentUserActivitySensorSettings.setAlarmHour(8)
            Constants.currentUserActivitySensorSettings.setAlarmMinute(0)
            Constants.currentUserActivitySensorSettings.setMacAddress("")
            Constants.currentUserActivitySensorSettings.setOver100PctGoal(true)
            Constants.currentUserActivitySensorSettings.setWeightKg(70f)
            Constants.currentUserActivitySensorSettings.setWeightPound(
                Utilities.convertKgToPound(
                    Constants.currentUserActivitySensorSettings.weightKg, true
                )
                    .toFloat()
            )
            // With the default 70 kg this is 70 × 693 − 4500 = 44010.
            Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(
                Constants.currentUserActivitySensorSettings.weightKg * 693 - 4500
            )
            // The BMR stays 0 when the calculation throws.
            var mBMR = 0
            try {
                mBMR = Utilities.calculateBMR(Constants.currentUserActivitySensorSettings.weightKg)
            } catch (e: Exception) {
                log.error("${TAG}Unable to Calculate BMR$e")
            }
            Constants.currentUserActivitySensorSettings.setCreatedDate(asSettings.createdDate)
            Constants.currentUserActivitySensorSettings.setGlobalTime(asSettings.globalTime)
            Constants.currentUserActivitySensorSettings.setSource(asSettings.source)
            Constants.currentUserActivitySensorSettings.updatedSource = ""
            Constants.currentUserActivitySensorSettings.setBMR(mBMR)
            // Evaluated left to right as ((calories per step × goal steps) % 100) × 100. With the
            // defaults, 44010 × 10000 = 440100000, whose remainder by 100 is 0, so the calorie
            // goal comes out as 0.
            Constants.currentUserActivitySensorSettings.setCalorieGoal(
                (Constants.currentUserActivitySensorSettings.getCalorieBurnedPerStep() * Constants.currentUserActivitySensorSettings.goalSteps % 100 * 100).toInt()
            )
            settingsDataHelper!!.insertASSettingsForHC(Constants.currentUserActivitySensorSettings)

        } catch (e: Exception) {
            log.error("${TAG}Unable to insertASSettingsForHC$e")
        }
    }

    /**
     * Writes Constants.DOB from the reply's birth date, or from the typed date when the reply's
     * date cannot be parsed. The time fields are zeroed and the result is formatted in the pattern
     * with milliseconds. Any remaining failure is only logged, and DOB is left unchanged.
     */
    @Throws(ParseException::class)
    private fun setDOBForUpdateSiteUser() {
        var date: Date
        try {
            // falls back to the entered birth date when the received one cannot be parsed
            date = try {
                Constants.getDateStringToDateFormationParse(updateDetails!!.getDOB(), FORMATTER_HELPER.DF_YMDTHMSS_DASH, false) as Date
            } catch (e: Exception) {
                Constants.getDateStringToDateFormationParse(etBirthDate!!.text.toString(), DATE_FORMAT, false) as Date
            }
            val mCalendar = Calendar.getInstance()
            mCalendar.time = date
            mCalendar[Calendar.HOUR] = 0
            mCalendar[Calendar.MINUTE] = 0
            mCalendar[Calendar.SECOND] = 0
            mCalendar[Calendar.MILLISECOND] = 0
            date = Date(mCalendar.timeInMillis)
            Constants.DOB = Constants.getDateFormatting(date,
                    FORMATTER_HELPER.DF_YMDTHMSSS_DASH,false)
        }catch (e: Exception) {
            log.error("${TAG}setDOBForUpdateSiteUser$e")
        }
    }

    /**
     * Builds the Settings row from the reply's settings and the installed version name.
     * FirstDayOfWeek comes from the current global, which callUpdateSiteWebService set from the
     * device locale before the request.
     */
    private fun getUpdateSiteUserSystemSettingsContentValues(): ContentValues {
        val settingsContentValues = ContentValues()
        settingsContentValues.put("UserId", Constants.USER_ID)
        settingsContentValues.put("DateFormat", updateDetails!!.settings.dateFormat)
        settingsContentValues.put("TimeFormat", updateDetails!!.settings.timeFormat)
        settingsContentValues.put("MetricFormat", updateDetails!!.settings.metricFormat)

        // As a side effect, the global unit system now follows the server's setting, no longer the
        // device-locale value set before the request.
        Constants.METRIC_FORMAT = updateDetails!!.settings.metricFormat

        settingsContentValues.put("Language", updateDetails!!.settings.language)

        val packageManager = packageManager
        var packageInfo: PackageInfo? = null
        var applicationVersion = ""
        try {
            packageInfo = packageManager.getPackageInfo(this.packageName, 0)
            // The version label stays empty when the package lookup fails.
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

    /**
     * Builds the User row from the reply and stores the encrypted password globally along the way.
     * The birth date falls back to the typed date. A created date that cannot be parsed is not
     * caught here; the exception reaches the caller, which catches ParseException around the
     * insert.
     */
    @Throws(ParseException::class)
    private fun getUpdateSiteUserContentValues(): ContentValues {
        Constants.encryptedPassword = updateDetails!!.encryptedPassword
        val siteUserValues = ContentValues()

        // Falls back to the date typed in the form when the server date cannot be parsed
        var convertedDob: Date?
        try {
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

        val createdDate = Constants.getDateStringToDateFormationParse(
            updateDetails!!.globalTime,
            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.DF_YMDTHMSS_DASH,
            false
        ) as Date

        siteUserValues.put("FirstName", updateDetails!!.firstName)
        siteUserValues.put("LastName", updateDetails!!.lastName)
        siteUserValues.put("Gender", updateDetails!!.gender)
        // Both dates are stored as epoch milliseconds in a double.
        siteUserValues.put("DOB", convertedDob!!.time.toDouble())
        siteUserValues.put("HeightCM", updateDetails!!.heightCm)
        siteUserValues.put("HeightFeet", updateDetails!!.heightFeet)
        siteUserValues.put("HeightInch", updateDetails!!.heightInch)
        siteUserValues.put("EMailId", updateDetails!!.email)
        siteUserValues.put("Password", updateDetails!!.encryptedPassword)

        // Takes the guest flag as it is at this moment; the registration task clears it only after
        // the inserts.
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
     * Stores the shared weight settings record with targets of 0 and with the dates and source
     * from the reply. Failures are only logged.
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

    /**
     * Runs on a background thread. setSystemSettingsConstants comes first so the locale-based
     * globals are set before the request. The conversions here truncate: 5 ft 7 in gives 170.18,
     * cut to 170 cm, and 170 cm gives 5 ft and 66.93 − 60 = 6.93, cut to 6 in. The inches
     * therefore stay below 12 without a carry.
     */
    private fun callUpdateSiteWebService(): String? {
        setSystemSettingsConstants()
        if (counter == 2) {
            selectedFeet = strFeet!!.toInt()
            selectedInch = strInch!!.toInt()
            selectedCM = (((selectedFeet * 12) + selectedInch) * 2.54).toInt()
        } else if (counter == 1) {
            selectedCM = strCm!!.toInt()
            selectedFeet = (selectedCM / 30.48).toInt() // 30.48 => cm value in 1 feet
            selectedInch =
                (selectedCM / 2.54 - (selectedFeet * 12)).toInt() // 2.54 => cm value in 1 inch
        }

        // When counter is neither 1 nor 2, the selected values are whatever an earlier call left
        // in them.
        val params = getUpdateSiteUserInfoMap(
            userBirthDate!!, selectedCM,
            selectedFeet, selectedInch
        )

        webResponse = ApiHelper.makeAPiCall(params, ApiHelper.ApiUrl.USER_POST_UPDATE_REGISTRATION_DETAILS)

        return webResponse
    }


    private fun moveToNextScreen(updatePasswordScreenClass: Class<*>?) {
        try {
            // Stores this activity globally before starting the next screen; finish later passes
            // that same global to the sync upload.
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

    /**
     * Enables the register button only when both the birth date and height texts are non-empty,
     * and refreshes the two fields that the save click reads.
     */
    private fun checkIsSiteUserValidation() {
        userBirthDate = etBirthDate!!.text.toString()
        userHeight = etHeight!!.text.toString()

        if (userBirthDate!!.isNotEmpty() && userHeight!!.isNotEmpty()) setButtonEnableDisable(
            true
        )
        else setButtonEnableDisable(false)
    }

    /**
     * Returns false when the birth date or height is empty, or, for non-guest users, when either
     * name is empty. An empty gender only extends the message and does not fail the check. It also
     * refreshes userBirthDate and userHeight, which later steps read.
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

    /**
     * Shows a single-button information dialog. Both callbacks do nothing, so the user stays on
     * the form.
     */
    override fun showError(msg: String) {
        val showInfoDialog = SHCInformationDialog()
        showInfoDialog.showInformationSingleButtonDialog(
            this@ProfileUpdateScreen,
            resources.getString(com.dalnenor.bleapi.R.string.Alert_Header),
            msg,
            false,
            resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
            object : DialogClickCallBacks {
                override fun clickDialogButtonYes() {
                }

                override fun clickDialogButtonCancel() {
                }
            })
    }

    /**
     * Saves the form and, unless that returns −1, pushes the new birth date, gender and height to
     * each known scale user. The BF800 user is updated directly. The SBF72 and SBF73 users are
     * updated only when their user index is above 0, through checkUpdateDeviceClientDetail, whose
     * result replaces the global.
     */
    private fun updateUserDetails() {
        if (updateProfileSettings() != -1) {
            if (Constants.currentBF800User != null) {
                Constants.currentBF800User.setDob(Constants.DOB)
                Constants.currentBF800User.setGender(Constants.Gender)
                Constants.currentBF800User.setHeight(Constants.HeightCM)
                deviceDataHelper!!.updateDeviceClientDetails(Constants.currentBF800User)
            }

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
            // Set only after a successful save.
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
        // Loads the relationship from the database when the passed one is null or has a negative
        // id, and acts only when it is trusted. Details are loaded the same way and skipped when
        // they are deleted or have id 0. The return value is the possibly reloaded details, or the
        // passed ones when nothing applied.
        var relationship = deviceClientRelationship
        var details = deviceClientDetails
        if (relationship == null || relationship.id < 0) {
            relationship = deviceDataHelper!!.getDeviceClientRelationshipForUserId(
                Constants.USER_ID,
                device.value
            )
        }
        if (relationship != null && relationship.isTrusted) {
            details = if (details == null || details.id < 0)
                deviceDataHelper!!.getDeviceClientDetailsOnRelationshipId(relationship.id)
            else
                details
            if (details != null && !details.isDeleted() && details.id != 0) {
                details.setDob(Constants.DOB)
                details.setGender(Constants.Gender)
                details.setHeight(Constants.HeightCM)
                // Update database change count increment
                details.setDatabaseChangeIncrement(details.databaseChangeIncrement + 1)
                deviceDataHelper!!.updateDeviceClientDetails(details)

                // The new data is written to the scale over Bluetooth only when that scale is
                // connected. If Bluetooth is off or unsupported, this is logged and the database
                // change is kept.
                if (isSameScale && (scaleName.equals("SBF72", ignoreCase = true)
                            || scaleName.equals("SBF73", ignoreCase = true))
                ) {
                    try {
                        BleApi.getInstance(this as Activity)
                            .writeUserData(
                                details.initial,
                                details.height, details.gender,
                                details.activityLevel, details.dob, scaleName,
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
        return details
    }


    /**
     * Fills the form from the logged-in user's global Constants and brings updatedGender,
     * updatedBiologicalGender, counter and the height strings in line with them. The birth date is
     * parsed from the stored pattern with milliseconds and shown in the display format. A parse
     * failure propagates to the caller.
     */
    private fun getUserDeatails() {
        val locale = FORMATTER_HELPER.centralLocale
        strCm = Constants.HeightCM.toString()
        // A missing global name leaves the field empty. Otherwise the cursor is placed at the end
        // of the restored text.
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
            val dob = FORMATTER_HELPER.dfymdthmsssDash!!.parse(Constants.DOB)
            etBirthDate!!.setText(FORMATTER_HELPER.dateFormat!!.format(dob))
        }
        // The male and diverse codes get their own labels; any other code shows the female label.
        defaultValueForStrengthUnit =
            if (Constants.Gender == Gender.Male.getGender()) resources.getString(R.string.PersonalInfo_Segment_Male) else if (Constants.Gender == Gender.Diverse.getGender()) resources.getString(
                R.string.gender_lbl_divers
            ) else resources.getString(R.string.PersonalInfo_Segment_Female)
        // Only a diverse gender shows the biological gender field. It is filled with male for the
        // male code and with female otherwise.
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
        updatedGender = Constants.Gender
        updatedBiologicalGender = Constants.BiologicalGender
        // The stored unit system decides both the height text and counter. The imperial text is
        // feet, the feet unit, a space, inches and the inch unit, which is the format
        // showHeightDialog parses back.
        if (Constants.METRIC_FORMAT == "Imperial") {
            etHeight!!.setText(
                Constants.HeightFeet.toString() + getString(R.string.PersonalInfo_FeetDisplayUnit) + " " +
                        Constants.HeightInch + getString(R.string.PersonalInfo_InchesDisplayUnit)
            )
            strFeet = Constants.HeightFeet.toString()
            strInch = Constants.HeightInch.toString()
            counter = 2
        } else {
            etHeight!!.setText(Constants.HeightCM.toString() + " " + getString(R.string.PersonalInfo_CentimeterDisplayUnit))
            strCm = Constants.HeightCM.toString()
            counter = 1
        }

        val profilePic = CommonDataHelper.getUserProfilePicbyUserId(Constants.USER_ID)
        val user = UserDataHelper.getCurrentUserDetails(Constants.USER_ID)
        // A stored picture is shown and sets isProfileInitialSet, so a later delete reaches the
        // database. Without a picture, the initials of the stored first and last name are shown,
        // uppercased in the central locale: "alpha" and "beta" give "AB". If either name is
        // missing, both the picture and the initials are hidden.
        if (profilePic != null && profilePic.length != 0) {
            isProfileInitialSet = true
            isProfileTrue = true
            val profileBitmapData = com.cydezo.common.utility.Utilities().stringToBitMap(profilePic)
            ivProfileImage!!.setImageBitmap(profileBitmapData)
            tvTitleInitial!!.visibility = View.GONE
            ivProfileImage!!.visibility = View.VISIBLE
        } else {
            isProfileTrue = false
            ivProfileImage!!.visibility = View.GONE
            tvTitleInitial!!.visibility = View.VISIBLE
            if (user.getFirstName() != null && user.getLastName() != "" &&
                user.getFirstName() != "" && user.getLastName() != null
            ) {
                tvTitleInitial!!.visibility = View.VISIBLE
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

    /**
     * Passes the trimmed names, the birth date field, the unit mode, the height strings and the
     * gender codes. Callers treat −1 as failure.
     */
    private fun updateProfileSettings(): Int {
        return profileDataHelper!!.updateProfileSettings(this,
            etFirstName!!.getText().toString().trim(),
            etSureName!!.getText().toString().trim(), etBirthDate, counter,
            strCm, strFeet, strInch, updatedGender, updatedBiologicalGender
        )
    }


    /**
     * Takes the same arguments as updateProfileSettings but inserts a new profile.
     * insertGuestUserData treats −1 as failure.
     */
    private fun insertProfileSettings(): Int {
        return profileDataHelper!!.insertProfileSettings(
            etFirstName!!.getText().toString().trim(),
            etSureName!!.getText().toString().trim(), etBirthDate, counter,
            strCm, strFeet, strInch, updatedGender, updatedBiologicalGender
        )
    }

    /**
     * Sets the display date pattern from the device locale; each pattern change is followed by
     * updateDateFormatter so FORMATTER_HELPER picks it up. It also resets both the local and
     * global gender to female with a biological gender of 0.
     */
    private fun setInitialData() {

        if (this.deviceLocale == "hu-HU") {
            DATE_FORMAT = "yyyy-MM-dd"
            FORMATTER_HELPER.updateDateFormatter()
        } else if (this.deviceLocale == "bg-BG") {
            DATE_FORMAT = "dd.MM.yyyy"
            FORMATTER_HELPER.updateDateFormatter()
        } else {
            DATE_FORMAT = generateDateFormat()
            FORMATTER_HELPER.updateDateFormatter()
        }

        val c = Calendar.getInstance()
        // Defaults the birth date to the same day 25 years ago, which passes the 16-year check in
        // onClick.
        c[Calendar.YEAR] = c[Calendar.YEAR] - 25
        etBirthDate!!.setText(
            Constants.getDateFormatting(
                c.time,
                DATE_FORMAT, false
            )
        )
        // Shows the default height in the stored unit system. initVariables set counter from the
        // same setting, so the text and counter agree.
        if (Constants.METRIC_FORMAT == "Imperial") {
            etHeight!!.setText(
                strFeet + getString(R.string.PersonalInfo_FeetDisplayUnit) + " " + strInch +
                        getString(R.string.PersonalInfo_InchesDisplayUnit)
            )
        } else {
            etHeight!!.setText(strCm + " " + getString(R.string.PersonalInfo_CentimeterDisplayUnit))
        }
        spGender!!.setText(defaultValueForStrengthUnit)
        updatedGender = Gender.Female.getGender()
        updatedBiologicalGender = 0
        Constants.Gender = updatedGender
        Constants.BiologicalGender = updatedBiologicalGender
        spBiologicalGender!!.setText(biologicalGender)
    }

    // Derives a date pattern from the locale's short date format, padding each part to its full width
    private fun generateDateFormat(): String {
        // For example, a short pattern such as "M/d/yy" contains no dot or hyphen, so it splits at
        // "/" into "M", "d" and "yy". The first part lacks "y" and is doubled to "MM", the second
        // becomes "dd", and the third lacks "d" and grows to "yyyy", giving "MM/dd/yyyy". The
        // names year, month and day are positions, not contents. deviceLocale needs two
        // hyphen-separated parts, or strings[1] throws.
        var strSeparator = "-"
        val strings: Array<String> = deviceLocale!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val defaultDateFormat: SimpleDateFormat =
            DateFormat.getDateInstance(DateFormat.SHORT, Locale(strings[0], strings[1])) as SimpleDateFormat
        // Spaces are removed so that patterns like "d. M. yy" split cleanly at the dots.
        val pattern: String = defaultDateFormat.toPattern().replace(" ", "")
        var splitCharacter: String
        var isDotSeperated = false
        var isHyphenSeperated = false
        if (pattern.indexOf('.') != -1) {
            isDotSeperated = true
            splitCharacter = "\\."
        } else if (pattern.indexOf('-') != -1) {
            isHyphenSeperated = true
            splitCharacter = "-"
        } else {
            splitCharacter = "/"
        }
        val strings1: Array<String> = pattern.split(splitCharacter.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var year = strings1[0]
        if (year.contains("y") || year.contains("Y")) {
            if (year.length < 2) year += year + year + year
            else if (year.length < 3) year += year
        } else if (year.length < 2) year += year
        var month = strings1[1]
        if (month.length < 2) {
            month += month
        }
        var day = strings1[2]
        if (day.contains("d") || day.contains("D")) {
            if (day.length < 2) day += day
        } else if (day.length < 2) day += day + day + day
        else if (day.length < 3) day += day
        // Dot and hyphen patterns keep their own separator, and slash patterns keep "/".
        if (isDotSeperated) strSeparator = "."
        else if (!isHyphenSeperated) strSeparator = splitCharacter
        return year + strSeparator + month + strSeparator + day
    }
    /**
     * Builds a new dialog and new wheels on every open. The starting unit comes from the text in
     * the height field, not from counter.
     */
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
        // Starts in metric; the imperial branch below narrows the main wheel to 1 to 7 when the
        // field shows feet.
        pickerCmFeet.minValue = 40
        pickerCmFeet.maxValue = 220
        pickerCmFeet.wrapSelectorWheel = false
        pickerCmFeet.setOnValueChangedListener(valueCMChange)
        pickerInch.minValue = 0
        pickerInch.maxValue = 11
        pickerInch.wrapSelectorWheel = false
        pickerInch.visibility = View.GONE
        pickerInch.setOnValueChangedListener(valueInchChange)
        pickerCmInch.minValue = 0
        pickerCmInch.maxValue = cmfeet!!.size - 1
        pickerCmInch.displayedValues = cmfeet
        pickerCmInch.wrapSelectorWheel = false
        pickerCmInch.setOnValueChangedListener(valueChange)
        // For metric text such as "170 cm", the number ends one character before the unit, at the
        // space that the set button writes, so "170" is parsed.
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
                heightvalue = heightvalue.substring(0, centiEndIndex - 1)
            }
            cntCm = heightvalue.toInt()
            pickerCmFeet.value = heightvalue.toInt()
            pickerCmInch.value = 0
        } else if (etHeight!!.text.toString().contains(
                getString(com.dalnenor.bleapi.R.string.PersonalInfo_FeetDisplayUnit)
            )
        ) {
            // For imperial text, the feet are parsed up to the feet unit. The inches are parsed
            // from two characters after it (the unit and the space the set button writes) up to
            // the inch unit, which assumes a one-character feet unit.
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
                heightvalue = heightText.substring(feetEndIndex + 2, inchEndIndex)
                cntInch = heightvalue.toInt()
            }
            pickerInch.value = heightvalue.toInt()
            pickerCmInch.value = 1
        }
        // Only the values for the current counter are committed; the other unit's strings keep
        // their earlier values.
        buttonSet.setOnClickListener {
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
            // In site-user mode, the new height may complete the form and enable the register
            // button.
            if (Constants.IS_UPDATE_SITE_USER){
                checkIsSiteUserValidation()
            }
            dialog!!.dismiss()
        }
        buttonCancel.setOnClickListener { dialog!!.dismiss() }
        dialog!!.show()
    }

    /**
     * Runs on every call to finish, including the toolbar back button. For non-guest users with
     * network access it starts a sync upload with the stored activity context, and it always sets
     * IS_NEW_TASK.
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

    /**
     * The chosen date is shown in the display format. changeLocale(false) runs after the picker
     * whether a date is set or the picker is cancelled, and focus moves on to the height field.
     */
    override fun onDateSet(year: Int, month: Int, day: Int) {
        val myCalendar = dateandtime
        myCalendar!!.set(Calendar.YEAR, year)
        myCalendar.set(Calendar.MONTH, month)
        myCalendar.set(Calendar.DAY_OF_MONTH, day)
        val getDateFormat = FORMATTER_HELPER.dateFormat
        etBirthDate!!.setText(getDateFormat!!.format(myCalendar.time))
        commonDataHelper!!.changeLocale(false)
        etHeight!!.requestFocus()
    }

    override fun onDateCancel() {
        commonDataHelper!!.changeLocale(false)
    }

    /**
     * Inserts the profile, system, glucose, activity, weight and duration settings in that order,
     * then applies picture changes. insertSystemSettingDetails sets Constants.GLOBAL_TIME, which
     * the glucose and duration rows read, so it must come before them. Every step runs even after
     * a failure. Only −1 fails the result, and the two guest helpers return 0 when they catch an
     * exception.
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
    /**
     * Inserts the default weight settings of the current user.
     * @return the id returned by the insert, or 0 on failure
     */

    private fun insertWeightSettingsForGuest(): Int {
        var userSettingsId = 0

        try {

            Constants.currentUserWeightSettings.setUserId(Constants.USER_ID)
            Constants.currentUserWeightSettings.setTargetWeightKg(0f)
            Constants.currentUserWeightSettings.setTargetWeightLb(0f)

            // Only the created date is set here; other fields of the shared record keep their
            // earlier values.
            Constants.currentUserWeightSettings.setCreatedDate(
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmsssDash!!.format(
                    Date()
                )
            )

            Constants.currentUserWeightSettings.setIsDeleted(false)

            userSettingsId =
                settingsDataHelper!!.insertWeightSettingsForHC(Constants.currentUserWeightSettings)

        } catch (e: Exception) {
            log.error(TAG, "insertWeightSettings : $e")
        }

        return userSettingsId
    }

    /**
     * Deletes the stored profile image if its deletion was confirmed,
     * and stores the new profile image if one was set
     */
    private fun setAndRemoveProfilePicture() {
        // Within one dialog action, delete and store exclude each other: delete clears
        // isSetProfile, and a new crop clears isDeleteImageConfirmed. The delete runs only if a
        // stored picture existed when the form was loaded.
        if (isDeleteImageConfirmed && isProfileInitialSet) {
            deleteImageFromDb()
        }

        if (isSetProfile) {
            storeProfilePicture()
        }

    }

    /**
     * Inserts the system settings of the current user into the Settings table
     * @return the row id of the inserted settings
     */
    private fun insertSystemSettingDetails(): Int {
        // Builds the row from the locale defaults set by setSystemSettingsConstants. It also
        // stamps Constants.GLOBAL_TIME with the current time, which the later guest inserts read.
        val contentValues = ContentValues()
        val localDbConnection = DatabaseManager.getInstance().openDatabase()
        var totalCount = 0


        setSystemSettingsConstants()
        //Update GLOBAL_TIME by current time of devices
        val date = Date()
        Constants.GLOBAL_TIME = Constants.getDateFormatting(
            date,
            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
            true
        )

        // The highest existing SettingId numbers the Source, which is built from the app type and
        // version, the device id, "SET" and that record number.
        val cursor = localDbConnection.rawQuery("select max(SettingId) from Settings", null)

        if (cursor != null) {
            cursor.moveToFirst()
            totalCount = cursor.getInt(0)
        }
        cursor!!.close()

        val source: String =
            Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SET" + Utilities.getRecordNumber(
                totalCount
            )

        contentValues.put("UserId", Constants.USER_ID)
        contentValues.put("DateFormat", com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT)
        contentValues.put("TimeFormat", com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT)
        contentValues.put("MetricFormat", Constants.METRIC_FORMAT)
        contentValues.put("Language", Constants.LANGUAGE)
        contentValues.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK)
        contentValues.put("GlobalTime", Constants.GLOBAL_TIME)
        contentValues.put("Source", source)

        val manager: PackageManager = packageManager
        var packageInfo: PackageInfo?
        var version = ""
        try {
            packageInfo = manager.getPackageInfo(packageName, 0)
            version = "Version " + packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            log.error("$TAG$e")
        }

        contentValues.put("Version", version)
        contentValues.put(
            "CreatedDate",
            Constants.getDateFormatting(
                date,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
                false
            )
        )
        val userSettingsId = localDbConnection.insert("Settings", null, contentValues).toInt()

        DatabaseManager.getInstance().closeDatabase()
        return userSettingsId
    }

    /**
     * Sets the default system settings (time format, units, language,
     * first day of week) according to the device locale
     */
    private fun setSystemSettingsConstants() {
       // en-GB also gets imperial units and the en-US language. Comparison ignores case. Any
       // unlisted locale falls back to en-US, imperial units, Sunday and 12 hours, and so does an
       // empty deviceLocale.
       if (deviceLocale.equals("en-US", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "12-hours"
            Constants.METRIC_FORMAT = "Imperial"
            Constants.LANGUAGE = "en-US" // In English
            Constants.FIRST_DAY_OF_WEEK = 0 // Sunday
        } else if (deviceLocale.equals("en-GB", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "12-hours"
            Constants.METRIC_FORMAT = "Imperial"
            Constants.LANGUAGE = "en-US"
            Constants.FIRST_DAY_OF_WEEK = 0
        } else if (deviceLocale.equals("de-DE", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "de-DE" // In German
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("fr-FR", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "fr-FR" // In French
            Constants.FIRST_DAY_OF_WEEK = 1 //Monday
        } else if (deviceLocale.equals("es-ES", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "es-ES" // In Spanish
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("it-IT", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "it-IT" // In Italian
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("nl-NL", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "nl-NL" // In Dutch
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("sv-SE", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "sv-SE" // In Swedish
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("pl-PL", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "pl-PL" // In Polish
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("pt-PT", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "pt-PT" // In Portuguese
            Constants.FIRST_DAY_OF_WEEK = 0 // Sunday
        } else if (deviceLocale.equals("el-GR", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "12-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "el-GR" //In Greek
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("da-DK", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "da-DK" //In Danish
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("fi-FI", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "fi-FI" //In Finnish
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("cs-CZ", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "cs-CZ" //In Czech
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("sl-SI", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "sl-SI" //In Slovenian
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("hu-HU", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "hu-HU" //In Hungarian
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("ro-RO", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "ro-RO" //In Romanian
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("sk-SK", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "sk-SK" //In Slovak
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("bg-BG", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "bg-BG" //In Bulgarian
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("hr-HR", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "hr-HR" //In Croatian
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else {
            Constants.LANGUAGE = "en-US"
            Constants.METRIC_FORMAT = "Imperial"
            Constants.FIRST_DAY_OF_WEEK = 0
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "12-hours"
        }

    }


    /**
     * insert glucoseSettingsDetails  details
     */
    private fun insertGlucoseSettingsDetails(): Int {
        // Writes default glucose targets into the globals and into a new row: 110 to 160 mg/dL and
        // 6.0 to 8.8 mmol/L, displayed in mg/dL. GlobalTime comes from Constants.GLOBAL_TIME,
        // which insertSystemSettingDetails sets earlier in insertGuestUserData.
        val localDbConnection = DatabaseManager.getInstance().openDatabase()
        val contentValues = ContentValues()
        Constants.DisplayUnit = "mg_dL"
        Constants.TargetStartValue_mmol = 6.0f
        Constants.TargetEndValue_mmol = 8.8f
        Constants.TargetStartValue_mgdl = 110.0f
        Constants.TargetEndValue_mgdl = 160.0f
        val cursor = localDbConnection.rawQuery(
            "select max(GlucoseSettingId) from GlucoseSettings",
            null
        )
        var totalCount = 0
        if (cursor != null) {
            cursor.moveToFirst()
            totalCount = cursor.getInt(0)
        }
        cursor!!.close()
        // Numbered like the settings Source, but from the highest GlucoseSettingId and with "GLS".
        val source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "GLS" + Utilities.getRecordNumber(totalCount)
        contentValues.put("UserId", Constants.USER_ID)
        contentValues.put("DisplayUnit", Constants.DisplayUnit)
        contentValues.put("TargetStartValue_mmol", Constants.TargetStartValue_mmol)
        contentValues.put("TargetEndValue_mmol", Constants.TargetEndValue_mmol)
        contentValues.put("TargetStartValue_mgdl", Constants.TargetStartValue_mgdl)
        contentValues.put("TargetEndValue_mgdl", Constants.TargetEndValue_mgdl)
        contentValues.put("isDeleted", false)
        contentValues.put("GlobalTime", Constants.GLOBAL_TIME)
        contentValues.put("Source", source)
        contentValues.put(
            "CreatedDate",
            Constants.getDateFormatting(
                Date(),
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
                false
            )
        )
        val userSettingsId = localDbConnection.insert("GlucoseSettings", null, contentValues).toInt()
        DatabaseManager.getInstance().closeDatabase()
        return userSettingsId
    }

    /**
     * Updates the language of the user's Settings row. UpdatedSource replaces everything before
     * "SET" in the old Source with the current app type, version and device id: with an old Source
     * "A1SET7" and the current prefix "B2", it becomes "B2SET7". The Source must contain "SET",
     * because indexOf returns −1 otherwise and substring throws. Constants.LANGUAGE is set even
     * when no row exists.
     */
    private fun updateLanguage(language: String) {
        val localDbConnection = DatabaseManager.getInstance().openDatabase()
        val userSettingsCursor =
            localDbConnection.rawQuery("Select * from Settings Where UserId=${Constants.USER_ID}", null)
        val date = Date()
        if ((userSettingsCursor!!.count != 0) and userSettingsCursor.moveToFirst()) {
            val oldSourceValue = userSettingsCursor.getString(userSettingsCursor.getColumnIndex("Source"))
            val updatedSource =
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + oldSourceValue
                    .substring(oldSourceValue.indexOf("SET", 0, false), oldSourceValue.length)
            val contentValues = ContentValues()
            contentValues.put("Language", language)
            contentValues.put(
                "UpdatedDate",
                Constants.getDateFormatting(
                    date,
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
                    false
                )
            )
            contentValues.put(
                "GlobalTime",
                Constants.getDateFormatting(
                    date,
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
                    true
                )
            )
            contentValues.put("UpdatedSource", updatedSource)
            localDbConnection.update("Settings", contentValues, "UserId=${Constants.USER_ID}", null)
        }
        Constants.LANGUAGE = language
        userSettingsCursor.close()
        DatabaseManager.getInstance().closeDatabase()

        /**
         * Manage language sync
         */
        languageManageHistory()
    }

    /**
     * For cloud users or non-guest users, the user's Settings rows are serialised to JSON and
     * queued in SynchronizationQueue. A guest that is not a cloud user queues nothing.
     */
    private fun languageManageHistory() {
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            val localDbConnection = DatabaseManager.getInstance().openDatabase()
            val userSettingsCursor =
                localDbConnection.rawQuery("Select * from Settings Where UserId=${Constants.USER_ID}", null)

            val jsonString = Utility.getJSONString(this@ProfileUpdateScreen, userSettingsCursor)
            val contentValues = ContentValues()
            contentValues.put("UserId", Constants.USER_ID)
            contentValues.put("TableName", "Settings")
            contentValues.put("RecordData", jsonString)
            localDbConnection.insert("SynchronizationQueue", null, contentValues)

            userSettingsCursor!!.close()
            DatabaseManager.getInstance().closeDatabase()
        }

    }

    /**
     * Inserts the default activity sensor settings of the current user.
     * @return the id returned by the insert, or 0 on failure
     */

    private fun insertActivitySensorSettingsForGuest(): Int {
        // Guest version of insertActivitySensorSettings. It uses the same defaults, but the
        // created date is the current time and no global time or source is set.
        var userSettingId = 0

        try {

            Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID)
            Constants.currentUserActivitySensorSettings.setGoalSteps(10000)

            // For example, 180 cm gives 72 cm; 72 × 0.3937008 = 28.35, rounded to 28 in, and 28 /
            // 12 = 2.33, so the stride is 2 ft and 0.33 × 12 = 4 in.
            val strideWalkCM = (Constants.HeightCM * 0.4f).roundToInt()
            Constants.currentUserActivitySensorSettings.setStrideWalkCM(strideWalkCM)

            //convert cm to inches
            val cm2Ft: Double = Constants.currentUserActivitySensorSettings.strideWalkCM * 0.3937008
            //round to whole inches
            val roundCM2Ft = cm2Ft.roundToInt()
            //convert inches to feet
            val roundFeet = roundCM2Ft / 12f

            val feet = roundFeet.toInt()
            Constants.currentUserActivitySensorSettings.setStrideWalkFt(feet)
            Constants.currentUserActivitySensorSettings
                .setStrideWalkInch(((roundFeet - Constants.currentUserActivitySensorSettings.strideWalkFt) * 12).roundToInt())

            Constants.currentUserActivitySensorSettings.setStrideRunCM(75)
            Constants.currentUserActivitySensorSettings.setStrideRunFt(2)
            Constants.currentUserActivitySensorSettings.setStrideRunInch(6)

            Constants.currentUserActivitySensorSettings.setGoalUnit(Enumeration.GoalUnit.Steps.value)
            Constants.currentUserActivitySensorSettings.goal = 0

            Constants.currentUserActivitySensorSettings.setGoalSleep(480)
            Constants.currentUserActivitySensorSettings.setAlarmStatus(false)

            Constants.currentUserActivitySensorSettings.setAlarmHour(8)
            Constants.currentUserActivitySensorSettings.setAlarmMinute(0)


            Constants.currentUserActivitySensorSettings.macAddress = ""

            Constants.currentUserActivitySensorSettings.setOver100PctGoal(true)

            Constants.currentUserActivitySensorSettings.setWeightKg(70F)
            Constants.currentUserActivitySensorSettings.setWeightPound(
                Utilities.convertKgToPound(
                    Constants.currentUserActivitySensorSettings.weightKg,
                    true
                ).toFloat()
            )

            Constants.currentUserActivitySensorSettings
                .setCalorieBurnedPerStep(
                    Constants.currentUserActivitySensorSettings.weightKg * 693 - 4500
                )

            var bmr = 0

            try {
                bmr = Utilities.calculateBMR(Constants.currentUserActivitySensorSettings.weightKg)
            } catch (e: Exception) {
                log.error("$TAG" + "insertActivitySensorSettingsForGuest" + e)
            }

            Constants.currentUserActivitySensorSettings.setCreatedDate(
                Constants.getDateFormatting(
                    Date(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
                    false
                )
            )

            Constants.currentUserActivitySensorSettings.setBMR(bmr)

            // Same formula as in insertActivitySensorSettings; with the 70 kg default the calorie
            // goal comes out as 0.
            Constants.currentUserActivitySensorSettings.setCalorieGoal(
                (((Constants.currentUserActivitySensorSettings.calorieBurnedPerStep
                    .times(Constants.currentUserActivitySensorSettings.getGoalSteps())) % 100f) * 100).toInt()
            )

            userSettingId =
                settingsDataHelper!!.insertASSettingsForHC(Constants.currentUserActivitySensorSettings)

        } catch (e: Exception) {
            log.error("$TAG" + "insertActivitySensorSettingsForGuest" + e)
        }

        return userSettingId

    }

    // Inserts the default time periods for both device classes and returns the id of the last inserted row.
    private fun insertDeviceClassDurationSettingsDetails():Int {
        // Each period is handed over through the globals DEVICE_CLASS_ID, DURATION, START_TIME and
        // END_TIME, which getDeviceClassDurationSettingsForGuest reads, so each assignment must
        // come before its insert. Class 1 gets morning 05:00–08:59:59 and evening 17:32–20:12:59.
        // Class 2 gets breakfast 04:00–09:59:59, lunch 10:00–15:59:59, dinner 16:00–21:59:59 and
        // bedtime 22:00–03:59:59.
        val calendar = Calendar.getInstance()
        var maxDeviceClassDurationSettingId:Int = 0
        var isGlobalTime: Boolean = false
        val databaseManager: DatabaseManager = DatabaseManager.getInstance()
        val db: SQLiteDatabase = databaseManager.openDatabase()
        Constants.DEVICE_CLASS_ID = 1
        Constants.DURATION = "Morning"
        calendar.set(HOUR_OF_DAY, 5)
        calendar.set(MINUTE, 0)
        calendar.set(SECOND, 0)
        var startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        calendar.set(HOUR_OF_DAY, 8)
        calendar.set(MINUTE, 59)
        calendar.set(SECOND, 59)
        var endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        val cursor: Cursor? = db.rawQuery(
            "select max(DeviceClassDurationSettingId) from DeviceClassDurationSettings", null
        )
        if (cursor != null) {
            cursor.moveToFirst()
            maxDeviceClassDurationSettingId = cursor.getInt(0)
        }
        cursor!!.close()
        // The first Source number comes from the highest existing id; each later one comes from
        // the row id returned by the previous insert.
        var maxDeviceClassDurationSettingID: Int =
            db.insert(
                "DeviceClassDurationSettings",
                null,
                getDeviceClassDurationSettingsForGuest(
                    Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                        maxDeviceClassDurationSettingId
                    )
                )
            ).toInt()

        Constants.DEVICE_CLASS_ID = 1
        Constants.DURATION = "Evening"
        calendar.set(HOUR_OF_DAY, 17)
        calendar.set(MINUTE, 32)
        calendar.set(SECOND, 0)
        startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        calendar.set(HOUR_OF_DAY, 20)
        calendar.set(MINUTE, 12)
        calendar.set(SECOND, 59)
        endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        maxDeviceClassDurationSettingID = db.insert(
            "DeviceClassDurationSettings", null,
            getDeviceClassDurationSettingsForGuest(
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                    maxDeviceClassDurationSettingID
                )
            )
        ).toInt()

        Constants.DEVICE_CLASS_ID = 2
        Constants.DURATION = "Breakfast"
        calendar.set(HOUR_OF_DAY, 4)
        calendar.set(MINUTE, 0)
        calendar.set(SECOND, 0)
        startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        calendar.set(HOUR_OF_DAY, 9)
        calendar.set(MINUTE, 59)
        calendar.set(SECOND, 59)
        endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        maxDeviceClassDurationSettingID = db.insert(
            "DeviceClassDurationSettings",
            null,
            getDeviceClassDurationSettingsForGuest(
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                    maxDeviceClassDurationSettingID
                )
            )
        ).toInt()

        Constants.DEVICE_CLASS_ID = 2
        Constants.DURATION = "Lunch"
        calendar.set(HOUR_OF_DAY, 10)
        calendar.set(MINUTE, 0)
        calendar.set(SECOND, 0)
        startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        calendar.set(HOUR_OF_DAY, 15)
        calendar.set(MINUTE, 59)
        calendar.set(SECOND, 59)
        endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        maxDeviceClassDurationSettingID = db.insert(
            "DeviceClassDurationSettings", null,
            getDeviceClassDurationSettingsForGuest(
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                    maxDeviceClassDurationSettingID
                )
            )
        ).toInt()


        Constants.DEVICE_CLASS_ID = 2
        Constants.DURATION = "Dinner"
        calendar.set(HOUR_OF_DAY, 16)
        calendar.set(MINUTE, 0)
        calendar.set(SECOND, 0)
        startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        calendar.set(HOUR_OF_DAY, 21)
        calendar.set(MINUTE, 59)
        calendar.set(SECOND, 59)
        endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        maxDeviceClassDurationSettingID = db.insert(
            "DeviceClassDurationSettings", null,
            getDeviceClassDurationSettingsForGuest(
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                    maxDeviceClassDurationSettingID
                )
            )
        ).toInt()


        Constants.DEVICE_CLASS_ID = 2
        Constants.DURATION = "Bedtime"
        calendar.set(HOUR_OF_DAY, 22)
        calendar.set(MINUTE, 0)
        calendar.set(SECOND, 0)
        startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        // Bedtime's end is set on the same calendar day as its start, so its stored end time lies
        // before its start time.
        calendar.set(HOUR_OF_DAY, 3)
        calendar.set(MINUTE, 59)
        calendar.set(SECOND, 59)
        endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        maxDeviceClassDurationSettingID = db.insert(
            "DeviceClassDurationSettings", null,
            getDeviceClassDurationSettingsForGuest(
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                    maxDeviceClassDurationSettingID
                )
            )
        ).toInt()
        databaseManager.closeDatabase()
        return maxDeviceClassDurationSettingID
    }

    /**
     * Builds the row from the period globals, Constants.GLOBAL_TIME and the given source, with the
     * current time as the created date and marked not deleted.
     */
    private fun getDeviceClassDurationSettingsForGuest(source:String):ContentValues {
        val initialValue = ContentValues()
        var currentDate = Date()
        var isDeleted: Boolean = false
        initialValue.put("UserId", Constants.USER_ID)
        initialValue.put("DeviceClassId", Constants.DEVICE_CLASS_ID)
        initialValue.put("Duration", Constants.DURATION)
        initialValue.put("StartTime", Constants.START_TIME)
        initialValue.put("EndTime", Constants.END_TIME)
        initialValue.put("isDeleted", isDeleted)
        initialValue.put("GlobalTime", Constants.GLOBAL_TIME)
        initialValue.put("Source", source)
        initialValue.put(
            "CreatedDate", Constants.getDateFormatting(
                currentDate,
                HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                isDeleted
            )
        )
        return initialValue
    }

    /**
     * Bluetooth notifications are received only while this screen is in the foreground; onResume
     * registers for them again.
     */
    override fun onPause() {
        super.onPause()
        BleApi.unRegisterForNotifications(this)
    }

    override fun onResume() {
        super.onResume()
        BleApi.registerForNotifications(this)
    }

    /**
     * Offers gallery, camera, delete and cancel, with delete shown only while a picture is
     * displayed. Delete only changes state in memory; the stored picture is removed when a save
     * task calls setAndRemoveProfilePicture.
     */
    private fun uploadNewImage() {

        val dialog = Dialog(this)
        dialog.setContentView(R.layout.profile_picture_upload_dailog) //layout for dialog
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        val tvSelectOptionGallary =
            dialog.findViewById(R.id.tvSelectOptionGallary) as TextView
        val tvCaptureCamera = dialog.findViewById(R.id.tvCaptureCamera) as TextView
        val tvDelete = dialog.findViewById<TextView>(R.id.tvDelete)
        val tvCancel = dialog.findViewById<TextView>(R.id.tvCancel)
        val lineView = dialog.findViewById<View>(R.id.tvCaptureDelete)
        if(isProfileTrue)
        {
            tvDelete.visibility = VISIBLE
            lineView.visibility = VISIBLE
        }
        else
            tvDelete.visibility = GONE

        tvSelectOptionGallary.setOnClickListener {
            dialog.dismiss()
            startIntentLoadImage(this@ProfileUpdateScreen)
        }
        tvCaptureCamera.setOnClickListener {
            dialog.dismiss()
            val pictureIntent = Intent(
                MediaStore.ACTION_IMAGE_CAPTURE
            )

            // Request code 1031 equals CAMERA_PICTURE, so the photo arrives in that branch of
            // onActivityResult.
            this@ProfileUpdateScreen.startActivityFromChild(
                this@ProfileUpdateScreen,
                pictureIntent,
                START_ACTIVITY_RESULT_IMAGE_CAPTURE

            )
        }

        tvDelete.setOnClickListener {
            isProfileTrue = false
            // Shows the placeholder image; isDeleteImageConfirmed makes the next save delete the
            // stored picture.
            ivProfileImage!!.setImageResource(R.drawable.profile_round_background)
            imgeinbase64 = null
            isDeleteImageConfirmed = true
            isSetProfile = false
            dialog.dismiss()
        }

        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()

    }



    /**
     * Loads the current user's picture record, deletes it and records history under its id.
     */
    fun deleteImageFromDb() {
        val userProfilePicture = commonDataHelper!!.geUserProfilePictureDataForUser(Constants.USER_ID)
        val id = userProfilePicture.userProfilePictureId
        commonDataHelper!!.deleteProfileimagebyUser(userProfilePicture)
        commonDataHelper!!.manageHistory(id)
    }

    /**
     * Trims characters up to the space. Empty text outside site-user mode turns the field orange,
     * shows the error, disables the save button and returns false. Otherwise the normal style
     * returns and checkButtonState decides the button. In site-user mode the result is always
     * true.
     */
    private fun lastNameValidation(): Boolean {
        val s: String = etSureName!!.text.toString().trim{it <= ' '}

        if (s.isEmpty() && !Constants.IS_UPDATE_SITE_USER) {
            etSureName!!.setTextColor(
                resources.getColor(
                    BleApiR.color.common_Orange,
                    null
                )
            )
            etSureName!!.background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )
            tvLastNameValidation!!.text = getString(BleApiR.string.please_Enter_Surname)
            tvLastNameValidation!!.visibility = VISIBLE
            setButtonEnableDisable(false)
            return false
        } else {
            etSureName!!.setTextColor(
                resources.getColor(
                    BleApiR.color.common_darkGray,
                    null
                )
            )
            etSureName!!.background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.round_corner_bg_edit_text,
                    null
                )
            tvLastNameValidation!!.visibility = GONE
            checkButtonState()
        }
        return true
    }

    /**
     * Same rules as lastNameValidation, applied to the first name and its own error text.
     */
    private fun fistNameValidation(): Boolean {
        val s: String = etFirstName!!.text.toString().trim{it <= ' '}

        if (s.isEmpty() && !Constants.IS_UPDATE_SITE_USER) {
            etFirstName!!.setTextColor(
                resources.getColor(
                    BleApiR.color.common_Orange,
                    null
                )
            )
            etFirstName!!.background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )
            tvFirstNameValidation!!.text = getString(BleApiR.string.please_Enter_FirstName)
            tvFirstNameValidation!!.visibility = VISIBLE
            setButtonEnableDisable(false)
            return false
        } else {
            etFirstName!!.setTextColor(
                resources.getColor(
                    BleApiR.color.common_darkGray,
                    null
                )
            )
            etFirstName!!.background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.round_corner_bg_edit_text,
                    null
                )
            tvFirstNameValidation!!.visibility = GONE
            checkButtonState()
        }
        return true
    }



    /**
     * The background and the enabled state always change together.
     */
    private fun setButtonEnableDisable(isButtonEnable: Boolean) {
        btnSaveProfile!!.background =
            ResourcesCompat.getDrawable(
                resources,
                if (isButtonEnable)
                    R.drawable.round_corner_bg_button_orange else R.drawable.round_corner_bg_button_lightorange,
                null
            )
        btnSaveProfile!!.isEnabled = isButtonEnable
    }

    /**
     * The button is enabled only when neither name error text is visible. For example, fixing the
     * first name while the surname error still shows keeps the button disabled.
     */
    private fun checkButtonState() {
        val btnSate = if (tvFirstNameValidation!!.visibility == GONE) {
            tvLastNameValidation!!.visibility == GONE
        } else false
        setButtonEnableDisable(btnSate)
    }

    /**
     * Does nothing when neither a URI nor image bytes are given. The cropper starts 100 ms later
     * on the main looper with request code 1034, which equals UCROP_REQUEST, so its result arrives
     * in that branch of onActivityResult.
     */
    private fun startCropImageActivity(imageUri: String?, imageBitmap: ByteArray?) {
        if (imageUri == null && imageBitmap == null) {
            return
        }
        try {
            val mHandler: Handler = Handler(mainLooper)
            mHandler.postDelayed({
                val userProfileCropperIntent =
                    Intent(this@ProfileUpdateScreen, SHCUserProfileCropper::class.java)
                userProfileCropperIntent.putExtra(IMAGE_URI_STRING, imageUri)
                userProfileCropperIntent.putExtra(IMAGE_BITMAP_STRING, imageBitmap)
                startActivityForResult(
                    userProfileCropperIntent,
                    START_ACTIVITY_RESULT_USER_PROFILE_CROPPER
                )
            }, 100)
        } catch (e: Exception) {
            log.error(e.message)
        }

    }

    /**
     * Gallery results pass their URI to the cropper, and camera results pass their bitmap as
     * full-quality JPEG bytes. The cropper returns a file path under "CroppedImageUriString". That
     * file is decoded, shown and kept as Base64 at quality 50, and the flags mark it as a new
     * picture waiting to be saved. Failures are only logged.
     */
    override fun onActivityResult(requestCode : Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            when (requestCode) {
                GALLERY_PICTURE -> {
                    // The URI text of the picked image goes to the cropper; a cancelled pick does
                    // nothing.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        startCropImageActivity(data.dataString, null)
                    }
                }
                CAMERA_PICTURE -> if (requestCode == CAMERA_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
                    ivProfileImage!!.visibility = View.VISIBLE
                    tvTitleInitial!!.visibility = View.GONE
                    val extras = data.extras
                    // Reads the bitmap from the "data" extra of the camera result.
                    val imageBitmap = extras!!["data"] as Bitmap?
                    startCropImageActivity(null, getByteArrayImage(imageBitmap))
                }
                UCROP_REQUEST -> {
                    if (requestCode == UCROP_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
                        val extras = data.extras!!.getString("CroppedImageUriString")
                            ?: return
                        val imageUri = Uri.fromFile(File(extras))

                        ivProfileImage!!.visibility = View.VISIBLE
                        tvTitleInitial!!.visibility = View.GONE
                        try {
                            val out = ByteArrayOutputStream()
                            val options = BitmapFactory.Options()
                            options.inJustDecodeBounds = false
                            options.inSampleSize = 4
                            options.inPurgeable = true
                            val bitmap = MediaStore.Images.Media.getBitmap(
                                contentResolver, imageUri
                            )
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out)
                            imgeinbase64 = bitMapToString(bitmap)
                            ivProfileImage!!.setImageBitmap(bitmap)
                             // to show camera picture
                            isSetProfile = true // this is for profile picture set or not
                            isDeleteImageConfirmed = false
                            isProfileTrue = true  // this is for profile updated or not

                        } catch (e: Exception) {
                            log.error(e.message)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            log.error(e.message)
        }
    }

    fun storeProfilePicture() {
        // Does nothing when no new picture was picked.
        if (imgeinbase64 == null) return
        try {
            // Convert the Base64 encoded string to byte[]
            val byteArray = imgeinbase64!!.toByteArray(charset("UTF-8"))

            // Build the UserProfilePicture record (imageData, blob, source)
            val picture = UserProfilePicture()
            picture.imageData = imgeinbase64
            picture.userId = Constants.USER_ID
            picture.imageBlob = byteArray
            // The record number is fixed at 0 for every stored picture, unlike the settings rows,
            // which are numbered from the highest id.
            picture.source =
                (Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "UPP" + Utilities.getRecordNumber(
                    0
                ))

            // store the profile picture in database and get the inserted id
            insertedId = commonDataHelper!!.insertUserprofilepicture(picture)
            // History is recorded only for a positive row id.
            if (insertedId > 0) {
                commonDataHelper!!.manageHistory(insertedId)
            }
        } catch (e: UnsupportedEncodingException) {
            log.error(TAG + "onActivityResult: UnsupportedEncodingException" + e)
        }
    }

    //Convert bitmap into String
    private fun bitMapToString(bitmap: Bitmap): String? {
        // Encodes the bitmap as a JPEG at quality 50 and then as Base64 with the DEFAULT flag,
        // which inserts line breaks. If encoding runs out of memory it retries at quality 30; any
        // other exception returns null.
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        val b = baos.toByteArray()
        var temp: String? = null
        try {
            System.gc()
            temp = Base64.encodeToString(b, Base64.DEFAULT)
        } catch (e: Exception) {
            log.error(" $TAG bitMapToString$e")
            return null
        } catch (e: OutOfMemoryError) {
            val baos1 = ByteArrayOutputStream()
            bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                30,
                baos1
            ) // retry with lower quality
            val b1 = baos1.toByteArray()
            temp = Base64.encodeToString(b1, Base64.DEFAULT)
            log.error(" $TAG bitMapToString Out of memory error catched$e")
        }

        return temp
    }

    //Convert bitmap into String
    private fun encodeImage(bm: Bitmap?): String {
        // Same encoding as bitMapToString but without the memory fallback; a null bitmap throws.
        val baos = ByteArrayOutputStream()
        bm!!.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }

    /**
     * Encodes at full quality for the cropper; the stored copy is re-encoded at quality 50 after
     * cropping.
     */
    private fun getByteArrayImage(bm: Bitmap?): ByteArray {
        val baos = ByteArrayOutputStream()
        bm!!.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return baos.toByteArray()
    }

    /**
     * Offers male, female and diverse. The choice comes back through onDataSetConfirmWithTextView
     * with spGender as the view.
     */
    private fun showGenderPicker() {

        SHCStringPickerDialog(this@ProfileUpdateScreen, this, strGender, spGender!!,
            false, 0).showDataPicker(spGender!!)
    }

    /**
     * Offers only male and female. The result arrives with spBiologicalGender as the view.
     */
    private fun showBiologicalGenderPicker() {
        SHCStringPickerDialog(this, this, strGenderWithoutBiological,
            spBiologicalGender!!, false, 0).showDataPicker(spBiologicalGender!!)

    }


    /**
     * Appends to the field as well as returning it, so it must run only once.
     */
    private fun getGenderWithBiological(): ArrayList<String> {
        strGender.add(getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Male))
        strGender.add(getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Female))
        strGender.add(getString(com.dalnenor.bleapi.R.string.gender_lbl_divers))
        return strGender
    }

    private fun getGenderWithoutBiological(): ArrayList<String> {
        strGenderWithoutBiological.add(getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Male))
        strGenderWithoutBiological.add(getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Female))
        return strGenderWithoutBiological
    }

    override fun onDataSetConfirm(selectedValue: String?, selectedValuePosition: Int) {
    }


    override fun onDataSetConfirmWithTextView(
        selectedValue: String?,
        selectedValuePosition: Int,
        textView: TextView
    ) {
        // The target view tells which picker answered. Any view other than spGender means the
        // biological picker: the gender stays diverse and the biological code follows the chosen
        // label. For spGender, male and female hide the biological field and reset its code to 0,
        // while diverse shows the field with female as the default. Both the local fields and the
        // globals are updated.
        textView.text = selectedValue

        // Update the gender values based on the user selection
        if (textView.id != R.id.spGender) {
            // Handle the case where textView doesn't match the specified ID
            spBiologicalGender!!.visibility = View.GONE
            tvBiologicalGender!!.visibility = View.GONE
            tvBiologicalGenderInfo!!.visibility = View.GONE

            // Determine the gender status
            updatedGender = Enumeration.Gender.Diverse.gender
            Constants.Gender = updatedGender // to set the changed value at home screen

            // handling for female or male
            if (textView.text.toString().equals(getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Male), ignoreCase = true)) {
                spBiologicalGender!!.visibility = View.VISIBLE
                tvBiologicalGender!!.visibility = View.VISIBLE
                tvBiologicalGenderInfo!!.visibility = View.VISIBLE
                updatedBiologicalGender = Enumeration.BiologicalGender.Male.biologicalGender
                Constants.BiologicalGender = updatedBiologicalGender // to set the changed value at home screen

            } else {
                spBiologicalGender!!.visibility = View.VISIBLE
                tvBiologicalGender!!.visibility = View.VISIBLE
                tvBiologicalGenderInfo!!.visibility = View.VISIBLE
                updatedBiologicalGender = Enumeration.BiologicalGender.Female.biologicalGender
                Constants.BiologicalGender = updatedBiologicalGender // to set the changed value at home screen

            }
        } else if (textView.id == R.id.spGender) {
            // This is the specific view for gender selection
            when {
                textView.text.toString().equals(
                    getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Male),
                    ignoreCase = true
                ) -> {

                    spBiologicalGender!!.visibility = View.GONE
                    tvBiologicalGender!!.visibility = View.GONE
                    tvBiologicalGenderInfo!!.visibility = View.GONE
                    updatedGender = Enumeration.Gender.Male.gender
                    Constants.Gender = updatedGender // to set the changed value at home screen
                    updatedBiologicalGender = 0
                    Constants.BiologicalGender = updatedBiologicalGender
                }

                textView.text.toString().equals(
                    getString(com.dalnenor.bleapi.R.string.gender_lbl_divers),
                    ignoreCase = true
                ) -> {
                    spBiologicalGender!!.visibility = View.VISIBLE
                    tvBiologicalGender!!.visibility = View.VISIBLE
                    tvBiologicalGenderInfo!!.visibility = View.VISIBLE

                    updatedGender = Enumeration.Gender.Diverse.gender
                    Constants.Gender = updatedGender // to set the changed value at home screen
                    updatedBiologicalGender = Enumeration.BiologicalGender.Female.biologicalGender
                    Constants.BiologicalGender = updatedBiologicalGender
                    // Shows the label currently held in biologicalGender.
                    spBiologicalGender!!.setText(biologicalGender)
                }

                else -> {
                    spBiologicalGender!!.visibility = View.GONE
                    tvBiologicalGender!!.visibility = View.GONE
                    tvBiologicalGenderInfo!!.visibility = View.GONE
                    updatedGender = Enumeration.Gender.Female.gender
                    Constants.Gender = updatedGender // to set the changed value at home screen
                    updatedBiologicalGender = 0
                    Constants.BiologicalGender = updatedBiologicalGender
                }
            }
        }

    }

    override fun onDataSetCancel() {
        // Nothing to do, user chose to not set the given value
    }


    /**
     * Writes the picker's refreshed text into lastActiveGenderField, which is the biological
     * gender field after onCreate. A position of −1 is ignored.
     */
    override fun onRefreshed(refreshedValue: String?, refreshedValuePosition: Int) {
        // Only change the string contents of the correct field
        if (refreshedValuePosition != -1) {
            if (lastActiveGenderField != null && refreshedValue != null) {
                lastActiveGenderField!!.setText(refreshedValue)
            } else {
                lastActiveGenderField!!.setText(refreshedValue)
            }
        }
    }


    /**
     * Parses with the current display date pattern; a parse failure or a null date returns false.
     * The age is the whole years of a year-month-day period. Someone whose 16th birthday is
     * tomorrow gets 15 and false; on the birthday itself they get 16 and true.
     */
    private fun isUserAtLeast16YearsOld(userBirthdate: String): Boolean {
        val currentDate: Calendar = Calendar.getInstance()
        try {
            val date: Date? = try {
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dateFormat?.parse(userBirthdate)
            } catch (e: Exception) {
                log.error(TAG, "Error parsing birthdate: $userBirthdate", e)
                return false
            }
            if (date != null) {
                val userBirthdateCalendar = Calendar.getInstance(
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.centralLocale
                )
                userBirthdateCalendar.time = date

                // Create LocalDate objects from the Calendar instances
                val userBirthdateLocalDate = LocalDate(
                    userBirthdateCalendar[Calendar.YEAR],
                    userBirthdateCalendar[Calendar.MONTH] + 1, // Calendar.MONTH is 0-indexed
                    userBirthdateCalendar[Calendar.DAY_OF_MONTH]
                )

                val currentDateLocalDate = LocalDate(
                    currentDate[Calendar.YEAR],
                    currentDate[Calendar.MONTH] + 1, // Calendar.MONTH is 0-indexed
                    currentDate[Calendar.DAY_OF_MONTH]
                )

                // Calculate the difference in years
                val period: Period = Period(
                    userBirthdateLocalDate,
                    currentDateLocalDate,
                    PeriodType.yearMonthDay()
                )
                val ageInYears = period.getYears()

                // Return true if age in years is at least 16
                return ageInYears >= 16
            } else {
                // Handle invalid date format
                log.error(TAG, "Invalid birthdate format: $userBirthdate")
                return false
            }
        } catch (e: Exception) {
            log.error(TAG, "Error in isUserAtLeast16YearsOld : ${e.message}")
            return false
        }
    }

    /**
     * Builds a plain alert whose OK button only dismisses it.
     */
    private fun showAlert(errorMsg: String?) {
        val alertDialogBuilder: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
        alertDialogBuilder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header)
        alertDialogBuilder.setMessage(errorMsg)
        alertDialogBuilder.setNeutralButton(
            com.dalnenor.resourceslibrary.R.string.lbl_OK
        ) { di, _ -> di.dismiss() }
        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    // Result codes: 7 = sync version matches, 8 = sync version does not match, 9 = other error
    private inner class CheckSyncVersion : SHCThreading<Void?, String?, Int?>() {
        /**
         * The progress dialog is shown only when it is neither visible nor added, so a task chain
         * keeps using one dialog.
         */
        override fun onPreExecute() {
            if (shcProgressDialog == null) shcProgressDialog = SHCProgressDialog()
            log.error("Check Sync Version")
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
                shcProgressDialog!!.setMessage(getString(R.string.login_dialog_desc))
                shcProgressDialog!!.setCancelable(false)
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        }

        /**
         * The server answer is compared as text. "true", in any case, gives 7. Any other text
         * without a "Message" field gives 8. An empty answer or one containing "Message" gives 9,
         * and a null answer or an exception leaves 9. The timeout argument passed is 10 * 1000.
         */
        override fun doInBackground(vararg params: Void?): Int? {
            var status = 9
            try {
                val response = ApiHelper.makeAPiCall(
                    ApiHelper.ApiUrl.GET_CHECK_SYNC_VERSION.value +
                            Constants.getEncodeSyncVersion(), null, 10 * 1000, false, "GET"
                )
                log.error("Synchronization Version Response : $response")
                if (response!!.isEmpty()) {
                    log.error("Getting Other Error")
                    status = 9
                } else if (response.contains("\"Message\"")) {
                    log.error("Response contain message : Other Error")
                    status = 9
                } else {
                    val isSyncVersion = response.toBoolean()
                    if (isSyncVersion) {
                        log.error("Synchronization Version Match")
                        status = 7
                    } else if (!response.toBoolean()) {
                        log.error("Synchronization Version Not Match")
                        status = 8
                    } else {
                        log.error("Getting Other Error")
                        status = 9
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, "CheckSyncVersion", ex)
                log.error("CheckSyncVersion - $ex")
            }
            return status
        }

        override fun onPostExecute(result: Int?) {
            // On 7 the progress dialog stays open for the registration task that follows. On 8 and
            // 9 it is closed and an error dialog is shown. A null result matches no branch.
            when (result) {
                7 -> {
                    if (Constants.IS_UPDATE_SITE_USER) {
                        try {
                            UpdateSiteUserRegistrationTask().execute()
                        } catch (ex: Exception) {
                            log.error(
                                "$TAG : CheckSyncVersion() UpdateUserRegistrationTask Error - $ex"
                            )
                        }
                    } else {
                        try {
                            NewUserRegistrationTask().execute()
                        } catch (ex: Exception) {
                            log.error(
                                "$TAG : CheckSyncVersion() NewUserRegistrationTask Error - $ex"
                            )
                        }
                    }
                }

                8 -> {
                    if (shcProgressDialog != null && shcProgressDialog!!.isVisible)
                        shcProgressDialog!!.dismiss()
                    showError(resources.getString(R.string.Synchronization_Version_NotMatched))
                }

                9 -> {
                    if (shcProgressDialog != null && shcProgressDialog!!.isVisible)
                        shcProgressDialog!!.dismiss()
                    showError(resources.getString(R.string.ServerRequest_Msg_Failed))
                }
            }
        }
    }
    /**
     * Registers a new account from the form in the background and, on success, moves to the
     * confirmation screen.
     */
    private inner class NewUserRegistrationTask : SHCThreading<Void, String, PostCreateNewUserDetails?>() {
        override fun onPreExecute() {
            if (shcProgressDialog == null) shcProgressDialog = SHCProgressDialog()
            log.error("Start New User Registration")
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
                shcProgressDialog!!.setMessage(getString(R.string.login_dialog_desc))
                shcProgressDialog!!.setCancelable(false)
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        }

        /**
         * Sends the form through callWebService and parses the reply with Gson. A reply that
         * cannot be parsed is logged, and newUserDetails keeps its earlier value.
         */
        override fun doInBackground(vararg params: Void): PostCreateNewUserDetails? {
            try {
                val response = callWebService()
                val parser = Gson()
                newUserDetails =
                    parser.fromJson(response, PostCreateNewUserDetails::class.java)
            } catch (ex: Exception) {
                log.error("NewUserRegistrationTask : Error while registration $ex")
            }
            return newUserDetails
        }

        override fun onPostExecute(result: PostCreateNewUserDetails?) {
            try {
                if (shcProgressDialog != null && shcProgressDialog!!.isVisible)
                    shcProgressDialog!!.dismiss()
                if (result != null) {
                    log.info(TAG + " : NewUserRegistrationTask-onPostExecute : User Status : "
                                + result.userStatusCode)
                }
                // Code 2000 counts as success. Only a cloud sign-up turns the user into a
                // non-guest and saves the form locally before the confirmation screen opens.
                if (newUserDetails != null && newUserDetails!!.code == 2000) {
                    log.debug(TAG + " : NewUserRegistrationTask() " + newUserDetails!!.code)
                    if (registrationType != null && registrationType!!.equals(
                            "SIGNUP_CLOUD",
                            ignoreCase = false
                        )
                    ) {
                        Constants.IS_GUEST = false
                        updateGuestUserStatus()
                    }
                    startConfirmationActivity()
                } else {
                    log.debug(
                        TAG + " : NewUserRegistrationTask() " + if (newUserDetails != null)
                            newUserDetails!!.code
                        else
                            null
                    )
                    showError(resources.getString(R.string.ServerRequest_Msg_Failed))
                }
            } catch (e: Exception) {
                log.error(" $TAG NewUserRegistrationTask", e)
            }
        }

        override fun onProgressUpdate(vararg values: String) {
            super.onProgressUpdate(*values)
            if (shcProgressDialog != null && shcProgressDialog!!.isVisible)
                shcProgressDialog!!.setMessage(values[0])
        }
    }
    /**
     * Completes a site user's registration: sends birth date and height, stores the server's reply
     * as the new local user and runs a first synchronisation.
     */
    private inner class UpdateSiteUserRegistrationTask : SHCThreading<Void, String, Int>() {
        /**
         * Result codes for onPostExecute. doInBackground returns START_DEVICE_INFO_SCREEN only
         * when the first synchronisation returns 0.
         */
        private val START_DEVICE_INFO_SCREEN = 1
        private val ACCOUNT_BLOCKED = START_DEVICE_INFO_SCREEN + 1
        private val ERROR = ACCOUNT_BLOCKED + 1


        override fun onPreExecute() {
            if (shcProgressDialog == null) {
                shcProgressDialog = SHCProgressDialog()
            }
            log.error("Start New User Registration")
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
                shcProgressDialog!!.setMessage(getString(R.string.login_dialog_desc))
                shcProgressDialog!!.isCancelable = false
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        }

        override fun onProgressUpdate(vararg values: String) {
            super.onProgressUpdate(*values)
            if (shcProgressDialog != null && shcProgressDialog!!.isVisible) {
                shcProgressDialog!!.setMessage(values[0])
            }
        }

        override fun onPostExecute(result: Int) {
            if (shcProgressDialog != null && shcProgressDialog!!.isVisible) {
                shcProgressDialog!!.dismiss()
            }
            if (result == START_DEVICE_INFO_SCREEN) {
                val intent = Intent(this@ProfileUpdateScreen, TabbedActivity::class.java)
                TabbedActivity.isFromOtherActivity = true
                startActivity(intent)
                finish()
            } else if (result == ACCOUNT_BLOCKED) {
                showError(resources.getString(R.string.Account_Blocked) )
            } else if (result == ERROR) {
                showError(resources.getString(R.string.ServerRequest_Msg_Failed))
            }
        }

        /**
         * Order matters here. The User row is inserted first and read back by FinalIdentifier to
         * obtain Constants.USER_ID, which every later row uses. Then the settings, birth date,
         * activity, weight, duration, glucose, sync history, sync settings and picture are stored,
         * the mode flags are cleared, the globals are copied and a synchronisation starts. A
         * missing reply or FinalIdentifier, or any exception, gives ERROR.
         */
        override fun doInBackground(vararg params: Void?): Int {
            try {
                val registrationDetails = callUpdateSiteWebService()
                val gson = Gson()
                updateDetails = gson.fromJson(registrationDetails, PostUpdateRegistrationDetails::class.java)
                if (updateDetails == null) {
                    return ERROR
                }
                if (updateDetails!!.finalIdentifier == null) {
                    return ERROR
                }
                val sysDb = DatabaseManager.getInstance().openDatabase()
                try {
                    sysDb.insert("User", null, getUpdateSiteUserContentValues())
                } catch (e: ParseException) {
                    log.error("${TAG}UpdateSiteUserRegistrationTask:- Error inserting User details: $e")
                }
                val query = "Select * from User Where FinalIdentifier=?"
                val userCursor = sysDb.rawQuery(query, arrayOf("${updateDetails!!.finalIdentifier}"))
                userCursor.moveToFirst()
                Constants.USER_ID = userCursor.getInt(userCursor.getColumnIndex("UserId"))
                userCursor.close()
                sysDb.insert("Settings", null, getUpdateSiteUserSystemSettingsContentValues())
                setDOBForUpdateSiteUser()

                if (updateDetails!!.activitySensorSettings != null) {
                    insertActivitySensorSettings(updateDetails!!.activitySensorSettings)
                }

                if (updateDetails!!.weightSettings != null) {
                    insertWeightSettings(updateDetails!!.weightSettings)
                }

                // Inserts one row per entry of the reply's duration list, and none when the list
                // is empty.
                for (i in 0 until updateDetails!!.deviceClassDurationSetting.size) {
                    sysDb.insert("DeviceClassDurationSettings", null, getUpdateSiteUserDeviceClassSettingsContentValues(i))
                }

                sysDb.insert("GlucoseSettings", null, getUpdateSiteUserGlucoseSettingsContentValues())

                insertSyncRecordHistory()
                insertUserSyncSettings()

                if (updateDetails!!.userProfilePicture != null) {
                    insertUserProfilePicture(updateDetails!!.userProfilePicture)
                }

                DatabaseManager.getInstance().closeDatabase()

                // These flags are cleared only after the inserts, so the User row above still
                // received the earlier guest flag.
                Constants.IS_UPDATE_SITE_USER = false
                Constants.IS_CLOUD = false
                Constants.IS_GUEST = false

                // A ParseException from the birth date fallback is only logged, and the
                // synchronisation still runs.
                try {
                    setDetailsForUpdateSiteUser()
                } catch (e: ParseException) {
                    log.error("Error while perform UpdateSiteUserRegistrationTask : ${e.message}")
                }

                // A result of 0 opens the tabbed screen. A result of 7 is logged, and it, like
                // every other value or a null result, ends as ERROR.
                val synchronization = Synchronization(this@ProfileUpdateScreen).startSynchronization()

                synchronization?.let {
                    if (it == 0) {
                        return START_DEVICE_INFO_SCREEN
                    } else if (it == 7) {
                        log.error("UpdateSiteUserRegistrationTask : USER PASSWORD RESET SERVER SIDE")
                    }
                }
            } catch (e: Exception) {
                log.error("Error while perform UpdateSiteUserRegistrationTask : ${e.message}")
                return ERROR
            }
            return ERROR
        }
    }

    /**
     * Saves in the background, applying picture changes first and then the profile and scale
     * users. Errors are only logged, so the screen still moves on. Afterwards the privacy-screen
     * mode opens the tabbed screen, and any other mode finishes, which starts the sync upload.
     */
    private inner class UpdateDetailsTask : SHCThreading<Void, Void, Void>() {

        override fun onPreExecute() {
            if (shcProgressDialog == null) {
                shcProgressDialog = SHCProgressDialog()
            }
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
                shcProgressDialog!!.setMessage(getString(R.string.login_dialog_desc))
                shcProgressDialog!!.isCancelable = false
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        }

        override fun onPostExecute(result: Void?) {
            if (shcProgressDialog != null && shcProgressDialog!!.isVisible) {
                shcProgressDialog!!.dismiss()
            }

            if (fromWhere.equals("DataPrivacyActivity", ignoreCase = false)) {
                val intent = Intent(this@ProfileUpdateScreen, TabbedActivity::class.java)
                startActivity(intent)
            } else {
                finish()
            }
        }

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                setAndRemoveProfilePicture()
                updateUserDetails()
            } catch (e: Exception) {
                log.error("$TAG UpdateDetailsTask, error:", Log.getStackTraceString(e))
            }
            return null
        }
    }

    /**
     * Stores the guest's data in the background and, on success, hands over to ChangeLocaleTask.
     * On failure only the progress dialog closes, and the form stays open.
     */
    private inner class GuestUserTask : SHCThreading<Void, Void, Boolean>() {

        override fun onPreExecute() {
            if (shcProgressDialog == null) {
                shcProgressDialog = SHCProgressDialog()
            }
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
                shcProgressDialog!!.setMessage(getString(R.string.login_dialog_desc))
                shcProgressDialog!!.isCancelable = false
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        }

        override fun onPostExecute(result: Boolean) {
            if (shcProgressDialog != null && shcProgressDialog!!.isVisible) {
                shcProgressDialog!!.dismiss()
            }
            if (result) {
                log.error("Log in AS Guest User")
                ChangeLocaleTask().execute()
            }
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // The device id is fixed before any insert, so every Source built during guest
            // creation contains it.
            val deviceId = "******"
            Constants.APP_DEVICE_ID = deviceId
            return insertGuestUserData()
        }
    }
    // Loads the saved language, prefers the device locale when it is a supported language,
    // applies it and then opens the tabbed screen.
     private inner class ChangeLocaleTask : SHCThreading<Void, Void, Void?>() {
     /**
      * updateLanguage writes the chosen code to the Settings row and queues a sync entry.
      * onPostExecute then passes Constants.LANGUAGE, the current separator and the meridian to the
      * shared locale object before it opens the tabbed screen with "From" set to this screen and
      * finishes.
      */
     override fun onPreExecute() {
            if (shcProgressDialog == null)
                shcProgressDialog = SHCProgressDialog()
          log.error("Check Sync Version")
         if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
            shcProgressDialog?.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc))
             shcProgressDialog!!.setCancelable(false)
            shcProgressDialog?.show(supportFragmentManager, TAG, true)
        }
    }

     override fun onPostExecute(args: Void?) {
        if (shcProgressDialog != null && shcProgressDialog!!.isVisible) {
            shcProgressDialog!!.dismiss()
        }
        com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE!!.setLocale(
                Constants.LANGUAGE,
                this@ProfileUpdateScreen,
                Utilities.getSeparator(this@ProfileUpdateScreen),
                Utilities.getStringMeridian(this@ProfileUpdateScreen))
         val intent = Intent(this@ProfileUpdateScreen, TabbedActivity::class.java)
         intent.putExtra("From", "ProfileUpdateScreen")

        startActivity(intent)
        finish()
    }

     override fun doInBackground(vararg params: Void): Void? {
         val db = DatabaseManager.getInstance().openDatabase()

         var language = ""
         val languageCursor = db.rawQuery("Select * From Settings where UserId=${Constants.USER_ID}", null)
         if (languageCursor.count != 0) {
            if (languageCursor.moveToFirst()) {
                language = languageCursor.getString(languageCursor.getColumnIndex("Language"))
            }
        }
        languageCursor.close()
        DatabaseManager.getInstance().closeDatabase()

         var matchedLocale: String? = ""
         val language1 = lookupDataHelper!!.getLanguageValue(this@ProfileUpdateScreen)
         // Comparison ignores case, and the first matching entry ends the search.
         for (lang in language1) {
             if (lang.equals(deviceLocale, true)) {
                 matchedLocale = deviceLocale
                 break
             }
         }
         if (matchedLocale != "") {
             Constants.LANGUAGE = matchedLocale
         } else {
             Constants.LANGUAGE = language
         }
         updateLanguage(Constants.LANGUAGE)


        return null
    }
}

    /**
     * START_CM and END_CM bound the metric wheel to 40 to 220 cm, and the image extras are the
     * keys passed to the cropper. START_ACTIVITY_RESULT_IMAGE_CAPTURE equals CAMERA_PICTURE
     * (1031), and START_ACTIVITY_RESULT_USER_PROFILE_CROPPER equals UCROP_REQUEST (1034), so each
     * launch and its result branch match by value.
     */
    companion object {
        private const val END_CM = 220
        private const val START_CM = 40
        var userDataHelper: UserDataHelper? = null
        const val IMAGE_BITMAP_STRING = "ImageBitmapString"
        const val IMAGE_URI_STRING = "ImageUriString"
        const val START_ACTIVITY_RESULT_IMAGE_CAPTURE = 1031
        const val START_ACTIVITY_RESULT_USER_PROFILE_CROPPER = 1034

        private const val GALLERY_PICTURE = 1030
        private const val CAMERA_PICTURE = 1031
        private const val UCROP_REQUEST = 1034
    }

}
