/*
 * Shows an information screen whose content depends on the integer checkpoint passed in the
 * launching intent. Checkpoint 0 inflates a scale layout. It fills that layout's text views with
 * BMI, body fat, muscle and water ranges from GewichtCalculations, plus a gender and age line. Any
 * other value inflates a layout holding a web view. The toolbar is set up last, and reading its
 * title runs the checkpoint switch that also loads device info HTML into that web view, so the web
 * view lookup must happen before it.
 */
package com.cydezo.common

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.DeviceClassInfoDataHelper
import com.cydezo.common.utility.extendedControls.CrashDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.extendedControls.WebViews
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity

import de.elmetix.healthcoach.R

class SettingsInfoScreen : BaseActivity() {

    private lateinit var toolbar: Toolbar
    /**
     * A value of -1 means no checkpoint extra was supplied; it selects the web view layout but
     * matches no branch of headerTitle, so the title stays empty and nothing is loaded.
     */
    private var currentCheckpoint: Int = -1
    private lateinit var deviceClassInfoDataHelper: DeviceClassInfoDataHelper
    private lateinit var llScaleInfo: LinearLayout
    private lateinit var bmiValueUnderWeight: SHCTextView
    private lateinit var bmiValueNormalWeight: SHCTextView
    private lateinit var bmiValueOverWeight: SHCTextView
    private lateinit var bmiValueObesity: SHCTextView
    private lateinit var bfpValueLow: SHCTextView
    private lateinit var bfpValueNormal: SHCTextView
    private lateinit var bfpValueHigh: SHCTextView
    private lateinit var bfpValueVeryHigh: SHCTextView
    private lateinit var mpValueLow: SHCTextView
    private lateinit var mpLblNormal: SHCTextView
    private lateinit var mpValueHigh: SHCTextView
    private lateinit var bwcValueLow: SHCTextView
    private lateinit var bwcLblNormal: SHCTextView
    private lateinit var bwcValueHigh: SHCTextView
    private lateinit var weightInfoUserData: SHCTextView
    private lateinit var informationWebView: WebViews

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val bundle = intent.extras
            if (bundle != null) {
                // The key is checked first because Bundle.getInt returns 0 for a missing key, and
                // 0 would select the scale layout.
                if (bundle.containsKey("currentCheckpoint")) {
                    currentCheckpoint = bundle.getInt("currentCheckpoint")
                }
            }
            // Created before either branch because headerTitle queries it later during toolbar
            // setup.
            deviceClassInfoDataHelper = DeviceClassInfoDataHelper(this)
            if (currentCheckpoint == 0) {
                setContentView(R.layout.activity_information_screen_scale)
                initScaleData()
                // Fills the views bound by initScaleData, so that call must come first or the
                // lateinit fields throw when accessed.
                setRangeAccordingToUserDetails()
                setUserDetails()

            } else {
                setContentView(R.layout.activity_information_screen)
                init()
            }
            // Runs after either layout is set because it looks up the toolbar and, through
            // headerTitle, may write into informationWebView.
            displayToolbar()
        } catch (exception: Exception) {
            // Any exception during setup is turned into a crash-report intent for CrashDialog, and
            // the screen closes instead of staying half built.
            val intent = CrashDialog.getIntentExtraForCrashReportFile(
                null,
                resources.getString(R.string.app_name), "", exception
            )
            CrashDialog.addDetails(this, intent)
            finish()
        }
    }

    /**
     * Binds the views of the scale layout; it is called only for checkpoint 0, after
     * activity_information_screen_scale is set.
     */
    private fun initScaleData() {
        llScaleInfo = findViewById(R.id.llScaleInfo)
        bmiValueUnderWeight = findViewById(R.id.bmi_value_UnderWeight)
        bmiValueNormalWeight = findViewById(R.id.bmi_value_NormalWeight)
        bmiValueOverWeight = findViewById(R.id.bmi_value_OverWeight)
        bmiValueObesity = findViewById(R.id.bmi_value_Obesity)
        bfpValueLow = findViewById(R.id.bfp_value_Low)
        bfpValueNormal = findViewById(R.id.bfp_value_Normal)
        bfpValueHigh = findViewById(R.id.bfp_value_High)
        bfpValueVeryHigh = findViewById(R.id.bfp_value_VeryHigh)
        mpValueLow = findViewById(R.id.mp_value_Low)
        mpLblNormal = findViewById(R.id.mp_lbl_Normal)
        mpValueHigh = findViewById(R.id.mp_value_High)
        bwcValueLow = findViewById(R.id.bwcvalue_Low)
        bwcLblNormal = findViewById(R.id.bwc_lbl_Normal)
        bwcValueHigh = findViewById(R.id.bwc_value_High)
        weightInfoUserData = findViewById(R.id.weightInfoUserData)
    }

    /**
     * Only the web view is bound on this path, so the scale fields stay uninitialized and must not
     * be read here.
     */
    private fun init() {
        informationWebView = findViewById(R.id.informationWebView)
    }


    /**
     * Each range getter is indexed by category in the order of the views: four entries for BMI and
     * body fat, three for muscle and water.
     */
    private fun setRangeAccordingToUserDetails() {
        val gewichtCalculations = GewichtCalculations.getInstance()
        bmiValueUnderWeight.text = gewichtCalculations.getBMIRangeForInfo(this)[0]
        bmiValueNormalWeight.text = gewichtCalculations.getBMIRangeForInfo(this)[1]
        bmiValueOverWeight.text = gewichtCalculations.getBMIRangeForInfo(this)[2]
        bmiValueObesity.text = gewichtCalculations.getBMIRangeForInfo(this)[3]
        bfpValueLow.text = gewichtCalculations.getBFRangeForInfo(this)[0]
        bfpValueNormal.text = gewichtCalculations.getBFRangeForInfo(this)[1]
        bfpValueHigh.text = gewichtCalculations.getBFRangeForInfo(this)[2]
        bfpValueVeryHigh.text = gewichtCalculations.getBFRangeForInfo(this)[3]
        mpValueLow.text = gewichtCalculations.getMuscleRangeForInfo(this)[0]
        mpLblNormal.text = gewichtCalculations.getMuscleRangeForInfo(this)[1]
        mpValueHigh.text = gewichtCalculations.getMuscleRangeForInfo(this)[2]
        bwcValueLow.text = gewichtCalculations.getWaterRangeForInfo(this)[0]
        bwcLblNormal.text = gewichtCalculations.getWaterRangeForInfo(this)[1]
        bwcValueHigh.text = gewichtCalculations.getWaterRangeForInfo(this)[2]
    }

    /**
     * Builds a line of gender, age and a subheading label. Diverse users fall back to their
     * biological gender, so Gender Diverse with BiologicalGender Female shows the female label. An
     * unmatched value leaves gender empty, and the line then starts with a comma.
     */
    private fun setUserDetails() {
        val gender: String = if (Constants.Gender == Enumeration.Gender.Male.gender) {
            resources.getString(R.string.Gender_male)
        } else if (Constants.Gender == Enumeration.Gender.Female.gender) {
            resources.getString(R.string.Gender_female)
        } else if (Constants.Gender == Enumeration.Gender.Diverse.gender) {
            if (Constants.BiologicalGender == Enumeration.BiologicalGender.Male.biologicalGender) {
                resources.getString(R.string.Gender_male)
            } else if (Constants.BiologicalGender == Enumeration.BiologicalGender.Female.biologicalGender) {
                resources.getString(R.string.Gender_female)
            } else {
                ""
            }
        } else {
            ""
        }

        val userInfo = gender + ", " + Utilities.getAge() + " " + resources.getString(R.string.weight_lbl_SubHeading2)
        weightInfoUserData.text = userInfo
    }


    /*
    * Setup the toolbar
    * */
    private fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        val toolbarManagement = ToolbarManagement(this)
        // headerTitle is evaluated as an argument here, so its web view loading happens during
        // this call.
        toolbarManagement.showToolbar(
            this, toolbar, true,
            true,
            true,
            headerTitle,
            false,
            false,
            object : ToolBarClickCallBack {
                // The save and info callbacks are empty; only back has behavior on this screen.
                override fun clickSaveButton() {

                }

                override fun clickInfoButton() {

                }

                override fun clickBackButton() {
                    finish()
                }
            }
        )

    }

    /**
     * Computed on every read. Besides returning the title, it loads the matching info HTML for
     * checkpoints 1, 3, 4 and 5. Checkpoint 0 only sets the title, and other values such as -1 or
     * 2 return an empty string.
     */
    private val headerTitle: String
        private get() {
            var title = ""
            when (currentCheckpoint) {
                0 -> {
                    title = resources.getString(R.string.Btn_Scale)
                }

                1 -> {
                    val deviceClassInfo = deviceClassInfoDataHelper.getDeviceClassInfo(BloodPressure)
                    displayDeviceInfo(deviceClassInfo)
                    title = resources.getString(R.string.DeviceSelection_Lbl_BP)
                }

                3 -> {
                    val activitySensor = deviceClassInfoDataHelper.getDeviceClassInfo(ACTIVITY)
                    displayDeviceInfo(activitySensor)
                    title = resources.getString(R.string.Btn_Activity)
                }

                4 -> {
                    val sleepInfo = deviceClassInfoDataHelper.getDeviceClassInfo(SLEEP)
                    displayDeviceInfo(sleepInfo)
                    title = resources.getString(R.string.SleepDatalist_lblSleep)
                }

                5 -> {
                    // The imperial unit text is wrapped in a black font tag before loading,
                    // whereas the device class texts are passed exactly as fetched.
                    var infoText = "<font color='black'>" + resources.getString(R.string.ImperialUnit_Info)
                    infoText = "$infoText</font>"
                    displayDeviceInfo(infoText)
                    title = resources.getString(R.string.SleepDatalist_lblSleep)
                }
            }
            return title
        }

    /**
     * This method is used to set info text and information image to view
     *
     * @param value String
     */
    private fun displayDeviceInfo(value: String) {

        // Returns early when no checkpoint was supplied.
        if (currentCheckpoint == -1) {
            return
        }

        // The asset base URL lets relative image references in the HTML resolve to files under
        // assets/InfoImages.
        informationWebView.loadDataWithBaseURL(
            "file:///android_asset/InfoImages/",
            value,
            "text/html",
            "utf-8",
            null
        )

        // A color value of 0 makes the web view background transparent; software layering is
        // applied alongside it.
        informationWebView.setBackgroundColor(0)
        informationWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    companion object {
        /**
         * Keys passed to getDeviceClassInfo to choose which stored info text is shown for each
         * checkpoint.
         */
        private const val BloodPressure = "BloodPressure_New"
        private const val ACTIVITY = "ActivitySensor_New"
        private const val SLEEP = "Sleep_New"
    }

    override fun finish() {
        // Setting the flag inside finish covers every exit, including the toolbar back button and
        // the crash path in onCreate.
        super.finish()
        Constants.IS_NEW_TASK = true
    }



}
