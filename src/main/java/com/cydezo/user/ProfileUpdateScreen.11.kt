package com.cydezo.user

import android.app.Dialog
import android.content.Intent
import android.util.Log
import android.view.View
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.json.PostUpdateRegistrationDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.google.gson.Gson
import com.cydezo.common.sync.Synchronization
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.TabbedActivity
import com.dalnenor.bleapi.R
import java.text.ParseException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ProfileUpdateScreen : BaseActivity(), View.OnClickListener, OnDateSetListener, OnDateCancelListener,
    SHCStringPickerDialog.DataSet {
    private var dialog: Dialog? = null
    private var shcProgressDialog: SHCProgressDialog? = null
    private var updateDetails: PostUpdateRegistrationDetails? = null
    private val log: Logger = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)
    private val TAG = ProfileUpdateScreen::class.java.simpleName

    companion object {

        /**
         * Shared across instances through the companion object, so every screen sees the same
         * helper.
         */
        var userDataHelper: UserDataHelper? = null
    }

    /**
     * Registers the update-site user locally from the web service response, then syncs; the result
     * selects dashboard, blocked-account or error handling.
     */
    private inner class UpdateSiteUserRegistrationTask : SHCThreading<Void, String, Int>() {
        private val START_DEVICE_INFO_SCREEN = 1
        /**
         * Result codes are consecutive: START_DEVICE_INFO_SCREEN is 1, ACCOUNT_BLOCKED is 2, ERROR
         * is 3. onPostExecute compares against these values only.
         */
        private val ACCOUNT_BLOCKED = START_DEVICE_INFO_SCREEN + 1
        private val ERROR = ACCOUNT_BLOCKED + 1


        override fun onPreExecute() {
            if (shcProgressDialog == null) {
                shcProgressDialog = SHCProgressDialog()
            }
            log.error("Start New User Registration")
            // The dialog is shared by all three tasks, so it is shown only if not already
            // attached, which avoids adding the same fragment twice under TAG.
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
                shcProgressDialog!!.setMessage(getString(R.string.login_dialog_desc))
                shcProgressDialog!!.isCancelable = false
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        }

        protected override fun onProgressUpdate(vararg values: String) {
            super.onProgressUpdate(*values)
            // Progress messages are applied only while the dialog is visible; otherwise they are
            // dropped.
            if (shcProgressDialog != null && shcProgressDialog!!.isVisible) {
                shcProgressDialog!!.setMessage(values[0])
            }
        }

        override fun onPostExecute(result: Int) {
            // Dismiss only when visible; a dialog still being added is left as is.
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

        override fun doInBackground(vararg params: Void?): Int {
            try {
                val registrationDetails = callUpdateSiteWebService()
                val gson = Gson()
                // Gson returns null for an empty body, which the next check maps to ERROR; a
                // missing finalIdentifier is treated the same way because the User row is looked
                // up by it.
                updateDetails = gson.fromJson(registrationDetails, PostUpdateRegistrationDetails::class.java)
                if (updateDetails == null) {
                    return ERROR
                }
                if (updateDetails!!.finalIdentifier == null) {
                    return ERROR
                }
                val sysDb = DatabaseManager.getInstance().openDatabase()
                try {
                    // Only ParseException from building the values is caught here; any other
                    // failure falls through to the outer catch and the task reports ERROR with the
                    // database still open.
                    sysDb.insert("User", null, getUpdateSiteUserContentValues())
                } catch (e: ParseException) {
                    log.error("${TAG}UpdateSiteUserRegistrationTask:- Error inserting User details: $e")
                }
                val query = "Select * from User Where FinalIdentifier=?"
                val userCursor = sysDb.rawQuery(query, arrayOf("${updateDetails!!.finalIdentifier}"))
                // The lookup assumes the insert above produced a row with this FinalIdentifier; if
                // it did not, moveToFirst returns false and getInt throws, which the outer catch
                // turns into ERROR.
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

                // One DeviceClassDurationSettings row is inserted per entry; a null list throws
                // and ends in ERROR.
                for (i in 0 until updateDetails!!.deviceClassDurationSetting.size) {
                    sysDb.insert("DeviceClassDurationSettings", null, getUpdateSiteUserDeviceClassSettingsContentValues(i))
                }

                sysDb.insert("GlucoseSettings", null, getUpdateSiteUserGlucoseSettingsContentValues())

                insertSyncRecordHistory()
                insertUserSyncSettings()

                if (updateDetails!!.userProfilePicture != null) {
                    insertUserProfilePicture(updateDetails!!.userProfilePicture)
                }

                // The database is closed before sync starts, and the global flags are cleared only
                // after all inserts succeed, so a failure partway leaves them at their previous
                // values.
                DatabaseManager.getInstance().closeDatabase()

                Constants.IS_UPDATE_SITE_USER = false
                Constants.IS_CLOUD = false
                Constants.IS_GUEST = false

                try {
                    setDetailsForUpdateSiteUser()
                } catch (e: ParseException) {
                    log.error("Error while perform UpdateSiteUserRegistrationTask : ${e.message}")
                }

                // startSynchronization may return null; in that case neither branch runs and the
                // task falls through to ERROR.
                val synchronization = Synchronization(this@ProfileUpdateScreen).startSynchronization()

                synchronization?.let {
                    // Only a sync result of 0 opens the dashboard; 7 is logged and otherwise
                    // treated like a failure.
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
            // Every path that does not return START_DEVICE_INFO_SCREEN ends here as ERROR, so a
            // sync result of 7 or any other nonzero code shows the generic server failure message
            // rather than a distinct one.
            return ERROR
        }
    }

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

            // Coming from DataPrivacyActivity, the dashboard is started and this screen stays on
            // the back stack; any other source just closes this screen.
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
     * Sets the device ID and inserts guest data off the main thread; locale change starts only
     * when the insert reports success.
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
            val deviceId = "******"
            // The device ID is a process-wide constant, set before insertGuestUserData so the
            // insert can read it.
            Constants.APP_DEVICE_ID = deviceId
            return insertGuestUserData()
        }
    }
}
