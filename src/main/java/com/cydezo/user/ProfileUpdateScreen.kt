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

class ProfileUpdateScreen : BaseActivity(), View.OnClickListener, OnDateSetListener,
    OnDateCancelListener, SHCStringPickerDialog.DataSet {

    private val log: Logger = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)


    private val TAG: String = "ProfileUpdateScreen"
    private var toolbar: Toolbar? = null
    private var tvTitleInitial: SHCTextView? = null
    private lateinit var pickerCmFeet: NumberPicker
    private lateinit var pickerCmInch: NumberPicker
    private lateinit var pickerInch: NumberPicker
    private var veDevider: View? = null
    private var ivProfileImage: ImageView? = null
    private var ivProfileAddIcon: ImageView? = null
    private var ivProfileAddIconUpdateScreen: ImageView? = null

    private var imgeinbase64: String? = null
    private var etFirstName: SHCEditText? = null
    private var etSureName: SHCEditText? = null
    private var etBirthDate: SHCEditText? = null
    private var spGender: SHCEditText? = null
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
    private var etHeight: SHCEditText? = null
    private var btnSaveProfile: Button? = null

    var fromWhere: String? = null
    private var webResponse: String? = null
    private var registrationType: String? = null
    private var newUserDetails: PostCreateNewUserDetails? = null
    private var updateDetails: PostUpdateRegistrationDetails? = null
    private var dateandtime: Calendar? = null
    private var dialog: Dialog? = null
    private var ivIconCircle: RelativeLayout? = null
    private var crTargetManageAc: CardView? = null
    private var tvManageAccounts: SHCTextView? = null
    private var tvMyTarget: SHCTextView? = null
    private var rlGender: RelativeLayout? = null
    private var shcProgressDialog: SHCProgressDialog? = null

    private var calDate: Calendar? = null

    private var isDeleteImageConfirmed = false

    private var commonDataHelper: CommonDataHelper? = null
    private var deviceDataHelper: DeviceDataHelper? = null
    private var lookupDataHelper: LookupDataHelper? = null
    private var settingsDataHelper: SettingsDataHelper? = null

    private var cmfeet: Array<String>? = null
    private var cntInch = 0
    private var cntFeet = 0
    private var cntCm = 0
    private var deviceLocale = ""

    private var selectedCM = 0

    private var selectedFeet = 0
    private var selectedInch = 0

    private var insertedId = 0

    var profileDataHelper: ProfileDataHelper? = null

    private var isProfileTrue = false
    private var isProfileInitialSet = false
    private var isSetProfile = false

    /**
     * The defaults describe the same height in both units: 170 cm is about 5 ft 7 in.
     */
    private var strCm = "170"
    private var strFeet = "5"
    private var strInch = "7"


    private var defaultValueForStrengthUnit: String? = null
    private var lastActiveGenderField: EditText? = null
    private var counter = 1

    private var userBirthDate = ""

    private var userHeight = ""

    private var strGender = ArrayList<String>()
    private var strGenderWithoutBiological = ArrayList<String>()
    private var emailID = ""
    private var password = ""
    private var biologicalGender: String? = null
    private var updatedGender = Enumeration.Gender.Male.gender
    private var updatedBiologicalGender = 0

    // Main picker: centimetres (counter 1) or feet (counter 2)
    private val valueCMChange = NumberPicker.OnValueChangeListener { _, _, newValue ->
        if (counter == 1) {
            cntCm = newValue
        } else if (counter == 2) {
            cntFeet = newValue
            // Feet 1 allows no less than 4 inches, because 1 ft 4 in is 16 in, or about 40.6 cm,
            // just above START_CM. This also snaps the inch wheel when the foot wheel lands on the
            // limit.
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
            counter = 1
            pickerInch.visibility = View.GONE
            // The range must be reset before the value is assigned below, because NumberPicker
            // clamps the value to the current min and max.
            pickerCmFeet.minValue = START_CM
            pickerCmFeet.maxValue = END_CM
            pickerCmFeet.wrapSelectorWheel = false
            pickerCmFeet.setOnValueChangedListener(valueCMChange)
            // Total inches times 2.54, rounded. For example, 5 ft 7 in is 67 in, which gives
            // 170.18 and rounds to 170 cm.
            cntCm = Math.round((cntFeet * 12 + cntInch).toFloat() * 2.54).toFloat().toInt()
            pickerCmFeet.value = cntCm
            // In centimetre mode the inch wheel is hidden, so the two visible pickers share weight
            // 1.5. In feet mode, below, all three use weight 1.0.
            val params: LinearLayout.LayoutParams = TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.5f
            )
            params.setMargins(8, 8, 8, 8)
            pickerCmFeet.layoutParams = params
            pickerCmInch.layoutParams = params
            // Returning here keeps the feet branch from being evaluated after switching to
            // centimetres.
            return@OnValueChangeListener
        }
        if (newValue == 1 && picker.id == pickerCmInch.id) {
            counter = 2
            pickerInch.visibility = View.VISIBLE
            pickerInch.setOnValueChangedListener(valueInchChange)
            // The 1 to 7 foot range is set before the feet value is assigned, so the converted
            // value is not clamped to the centimetre range.
            pickerCmFeet.minValue = 1
            pickerCmFeet.maxValue = 7
            pickerCmFeet.wrapSelectorWheel = false
            pickerCmFeet.setOnValueChangedListener(valueCMChange)
            val cm = cntCm
            // Whole feet are truncated, and the remainder is rounded to inches. For example, 170
            // cm gives 5.577 ft, so 5 ft, and the remaining 0.577 ft is about 6.93 in, which
            // rounds to 7 in.
            cntFeet = (cm / 30.48).toInt()
            cntInch = Math.round(((cm * 0.3937008).toFloat() / 12.0 - cntFeet) * 12).toInt()
            // Rounding can produce 12 inches. For example, 182 cm gives 5 ft plus 11.65 in, which
            // rounds to 12 and is carried over to 6 ft 0 in.
            if (cntInch == 12) {
                cntFeet++
                cntInch = 0
            }
            // The inch wheel is set before the feet wheel. Setting a value in code does not call
            // the change listeners, so cntFeet and cntInch are kept in sync by hand above.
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

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_settings)


        displayToolbar()
        // Views must be bound here before the listeners are attached and before the later branches
        // dereference them with !!.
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

        spGender!!.setOnClickListener {
            showGenderPicker()
        }
        // After these two statements, lastActiveGenderField always refers to spBiologicalGender
        // when onCreate finishes.
        lastActiveGenderField = spGender

        spBiologicalGender!!.setOnClickListener {
            showBiologicalGenderPicker()
        }
        lastActiveGenderField = spBiologicalGender

        // Both gender lists are filled before any branch below, because setInitialData or
        // getUserDeatails may need them to show the current selection.
        getGenderWithBiological()
        getGenderWithoutBiological()

        // The global update-site flag takes priority over fromWhere. When it is set, the caller's
        // origin is ignored and the name, gender and target sections are hidden.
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

            // The save button starts disabled in the update-site, privacy and registration flows,
            // and only the plain edit flow leaves it as it is.
            setButtonEnableDisable(false)

            tvLastNameValidationUpdateScreen!!.text =
                resources.getText(com.dalnenor.bleapi.R.string.profile_lbl_fillRequiredInfo)
            btnSaveProfile!!.text = resources.getText(com.dalnenor.bleapi.R.string.TermsofUse_Button_Register)

        } else if (fromWhere == "DataPrivacyActivity") {

            crTargetManageAc!!.visibility = View.GONE
            btnSaveProfile!!.text = resources.getText(com.dalnenor.bleapi.R.string.lbl_Done)

            setButtonEnableDisable(false)

            setInitialData()

        } else if (fromWhere == "RegistrationScreen") {

            crTargetManageAc!!.visibility = View.GONE
            btnSaveProfile!!.text = resources.getText(com.dalnenor.bleapi.R.string.TermsofUse_Button_Register)

            setButtonEnableDisable(false)

            // The registration flow requires both the EmailID and Password extras. If either one
            // is missing, !! throws and the activity fails to start.
            emailID = intent.getStringExtra("EmailID")!!
            password = intent.getStringExtra("Password")!!
            registrationType = intent.getStringExtra("SIGNUP_CLOUD")
            // The cloud sign-up flow loads existing details from the user record. Any other
            // registration type starts from the default values instead.
            if (registrationType != null && registrationType == "SIGNUP_CLOUD") {
                getUserDeatails()
            } else {
                setInitialData()
            }

        } else {

            // The email label stays hidden when Constants.EMAIL_ID is null or empty.
            if (!TextUtils.isEmpty(Constants.EMAIL_ID)) {
                tvEmail!!.visibility = View.VISIBLE
                tvEmail!!.text = Constants.EMAIL_ID
            }

            crTargetManageAc!!.visibility = View.VISIBLE
            btnSaveProfile!!.text = resources.getText(com.dalnenor.bleapi.R.string.btn_Update)
            // Only this edit flow guards getUserDeatails. A failure is logged, and the screen
            // stays open with whatever has already been filled in.
            try {
                getUserDeatails()
            } catch (e: Exception) {
                log.error("$TAG  onCreate() UpdateProfile - $e")
            }
        }
    }

    companion object {
        /**
         * The centimetre range is 40 to 220 inclusive, which is 181 values. The feet/inch clamps
         * keep that mode at roughly the same range.
         */
        private const val END_CM = 220
        private const val START_CM = 40
        /**
         * Kept in the companion, so it is shared by every instance of this screen rather than held
         * per activity.
         */
        var userDataHelper: UserDataHelper? = null
    }

}
