/*
 * Shows one switch that turns detailed logging on or off and keeps the choice as a boolean in
 * private SharedPreferences. onCreate sets up the toolbar, then init reads the stored value,
 * loadData puts it on the switch, and eventListener attaches the change listener. Because the
 * listener is attached last, setting the initial state neither writes the preference back nor
 * shows the dialog. Each later toggle commits the new value, writes a log line through Utilities
 * and, when switched on, shows an information dialog with a single OK button.
 */
package com.cydezo.common.contact

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.obbetia.connect.healthmanager.core.util.Constants
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity

import de.elmetix.healthcoach.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/*
* Class used to Detail Login Switch on-off
* onCreate() used to initiate the class, toolbar.
* init() used to Initialize all the variables
* loadData() used to set the switch state from the saved preference
* eventListener() used for switch listener to save shared preference data
* displayToolbar() used for display toolbar text
*
*
* */
class ActivityDetailedLogging : BaseActivity(),View.OnClickListener {

    private lateinit var toolbar: Toolbar
    private var swDetailLogin: SwitchCompat? = null
    private var utilities: Utilities? = null

    private val log: Logger = LoggerFactory.getLogger(ActivityDetailedLogging::class.java)

    /**
     * Holds the stored value read in init and is used only to set the switch's initial state.
     */
    private var isDetailLogin: Boolean? = false
    private var sharedpreferences: SharedPreferences? = null

    companion object {
        const val TAG = "ActivityDetailedLogging"
    }
    /**
     * The order matters: loadData needs the views and preferences from init, and eventListener
     * must come after loadData so the initial isChecked assignment does not trigger the listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detailed_logging)
        displayToolbar()
        init()
        loadData()
        eventListener()
    }

    // Initialize all the variables
    fun init() {
        swDetailLogin = findViewById(R.id.swDetailLogin)
        utilities = Utilities()
        sharedpreferences = getSharedPreferences(Constants.Pref_Name_DetailedLog, MODE_PRIVATE)
        // Falls back to false when the key was never saved or the preferences object is null.
        isDetailLogin = sharedpreferences?.getBoolean(Constants.Pref_key_isDetailLogOnOff, false) ?: false

    }

    // To load data based on status
    private fun loadData() {
        try {

            utilities?.writeDetailLogs(log,this,TAG," Detailed logging loadData Status : "+isDetailLogin, false)
            // A null isDetailLogin shows the switch as off.
            swDetailLogin?.isChecked = isDetailLogin ?: false

        } catch (e: Exception) {
            log.error(TAG + " loadData error:" + e.message + ", " + e.cause)
        }
    }

    private fun eventListener() {

        // The listener fires on every change of the checked state after this point, including user
        // taps.
        swDetailLogin?.setOnCheckedChangeListener { compoundButton, isChecked ->
            sharedpreferences?.edit()?.putBoolean(Constants.Pref_key_isDetailLogOnOff,isChecked)?.commit()
            // The preference was committed synchronously just above, so the value is stored before
            // this log line is written.
            utilities?.writeDetailLogs(log,this,TAG," Detailed logging Status : "+isChecked, false)

           if(isChecked) {
               // Shown only when logging is switched on; both callbacks are empty, so the dialog
               // only informs and has no side effects.
               SHCInformationDialog().showInformationSingleButtonDialog(this, this.resources.getString(com.dalnenor.bleapi.R.string.app_name) ,
                   this.resources.getString(com.dalnenor.bleapi.R.string.detaillog_msg_information), false,
                   this.resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
                   object : DialogClickCallBacks {
                       override fun clickDialogButtonCancel() {}
                       override fun clickDialogButtonYes() {}
                   })
           }
        }


    }

    // Display Toolbar text
    private fun displayToolbar(){
        toolbar=findViewById(R.id.toolbar)
        ToolbarManagement(this).showToolbar(
            this, toolbar, true,true,true,
            this.resources.getString(com.dalnenor.bleapi.R.string.contact_lbl_DetailLogin),
            false,false,
            object :ToolBarClickCallBack{
                // The back button closes the screen; the info and save buttons do nothing.
                override fun clickBackButton() {
                    finish()
                }

                override fun clickInfoButton() { }

                override fun clickSaveButton() { }
            }
        )
    }

    override fun onClick(v: View?) {

    }
}
