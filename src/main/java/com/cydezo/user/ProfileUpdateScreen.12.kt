package com.cydezo.user

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.LookupDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.TabbedActivity
import org.slf4j.LoggerFactory

class ProfileUpdateScreen :
    BaseActivity(),View.OnClickListener,
    OnDateSetListener, OnDateCancelListener, SHCStringPickerDialog.DataSet {
    private val log = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)

    private val TAG = ProfileUpdateScreen::class.java.simpleName
    private var shcProgressDialog: SHCProgressDialog? = null
    private var lookupDataHelper: LookupDataHelper? = null
    private var dialog: Dialog? = null
    private var deviceLocale:String? = ""

    // Loads the saved language, prefers the device locale when it is a supported language,
    // applies it and then opens the tabbed screen.
     private inner class ChangeLocaleTask : SHCThreading<Void, Void, Void?>() {
     override fun onPreExecute() {
            if (shcProgressDialog == null)
                shcProgressDialog = SHCProgressDialog()
          log.error("Check Sync Version")
         // The dialog is shown only when it is not already visible or added, so a repeated run
         // does not add a second copy.
         if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
            shcProgressDialog?.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc))
             // The dialog cannot be cancelled, so the user cannot leave while the language is
             // still loading.
             shcProgressDialog!!.setCancelable(false)
            shcProgressDialog?.show(supportFragmentManager, TAG, true)
        }
    }

     override fun onPostExecute(args: Void?) {
        if (shcProgressDialog != null && shcProgressDialog!!.isVisible) {
            shcProgressDialog!!.dismiss()
        }
        // The locale is applied only after doInBackground has stored the chosen language in
        // Constants.LANGUAGE, so the tabbed screen opens in that language.
        com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE!!.setLocale(
                Constants.LANGUAGE,
                this@ProfileUpdateScreen,
                Utilities.getSeparator(this@ProfileUpdateScreen),
                Utilities.getStringMeridian(this@ProfileUpdateScreen))
         val intent = Intent(this@ProfileUpdateScreen, TabbedActivity::class.java)
         intent.putExtra("From", "ProfileUpdateScreen")

        startActivity(intent)
        // This screen is closed so that back navigation from the tabbed screen does not return
        // here.
        finish()
    }

     override fun doInBackground(vararg params: Void): Void? {
         val db = DatabaseManager.getInstance().openDatabase()

         var language = ""
         // Only the first matching Settings row is read.
         val languageCursor = db.rawQuery("Select * From Settings where UserId=${Constants.USER_ID}", null)
         if (languageCursor.count != 0) {
            if (languageCursor.moveToFirst()) {
                language = languageCursor.getString(languageCursor.getColumnIndex("Language"))
            }
        }
        languageCursor.close()
        // The database is closed before the language lookup, so it is not held open during the
        // remaining work.
        DatabaseManager.getInstance().closeDatabase()

         var matchedLocale: String? = ""
         val language1 = lookupDataHelper!!.getLanguageValue(this@ProfileUpdateScreen)
         for (lang in language1) {
             if (lang.equals(deviceLocale, true)) {
                 matchedLocale = deviceLocale
                 break
             }
         }
         // The device locale wins only when it equals, ignoring case, one of the supported
         // language values; otherwise the saved Settings language is used, which stays "" when no
         // Settings row exists for the user.
         if (matchedLocale != "") {
             Constants.LANGUAGE = matchedLocale
         } else {
             Constants.LANGUAGE = language
         }
         updateLanguage(Constants.LANGUAGE)


        return null
    }
}
}
