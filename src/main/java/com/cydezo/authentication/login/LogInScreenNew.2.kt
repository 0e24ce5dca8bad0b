package com.cydezo.authentication.login

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.google.gson.Gson
import com.dalnenor.bleapi.R
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.createUserInfoMap
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.TabbedActivity
import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LogInScreenNew : BaseActivity(), View.OnClickListener {

    private var progressDialog: SHCProgressDialog? = null
    private var webResponse: String? = null
    private var flag = true
    private lateinit var validateUser: GetValidateUserDetails

    private var etLogInEmail: SHCEditText? = null
    private var etLogInPassword: SHCEditText? = null

    private var tvEmailValidation: SHCTextView? = null

    private var userEmail = ""
    private var userPassword = ""
    private val log: Logger = LoggerFactory.getLogger(LogInScreenNew::class.java)


    /* ===============================================================
     * Error Dialog
     *  ==============================================================*/

    /**
     * This method shows error dialog.
     */
    fun showError(header: String, msg: String) {
        try {
            val informationDialog = SHCInformationDialog()
            informationDialog.showInformationSingleButtonDialog(
                    this, header, msg, false,
                    resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
                    object : DialogClickCallBacks {
                        override fun clickDialogButtonDone() {

                        }
                    }
            )
        } catch (e: Exception) {
            log.error("$TAG showError - error:${Log.getStackTraceString(e)}")
        }
    }


    /* ===============================================================
     * Email Validation
     *  ==============================================================*/
    private fun validateEmail(): Boolean {
        try {
            return if (Utilities().verifyEmailPattern(userEmail)) {
                tvEmailValidation!!.visibility = View.GONE
                true
            } else {
                tvEmailValidation!!.visibility = View.VISIBLE
                tvEmailValidation!!.setTextColor(resources.getColor(R.color.common_Orange, null))
                false
            }
        } catch (e: Exception) {
        }
        return false
    }


    /**
     * Reads the user's language from the settings table and applies it as the app locale.
     */
    private fun changeLocale() {
        val db = DatabaseManager.getInstance().openDatabase()
        val cursor = db.rawQuery("Select * From Settings where UserId=" + Constants.USER_ID, null)
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                Constants.LANGUAGE = cursor.getString(cursor.getColumnIndex("Language"))
                com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE!!.setLocale(
                        Constants.LANGUAGE,
                        this,
                        com.obbetia.connect.healthmanager.core.util.Utilities.getSeparator(this),
                        com.obbetia.connect.healthmanager.core.util.Utilities.getStringMeridian(this)
                )
            }
        }
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()
    }

    /**
     * This method used for cancel progress dialog.
     */
    private fun cancelProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing)
                    progressDialog!!.dismiss()
            }
        } catch (e: Exception) {
            log.error("$TAG cancelProgressDialog - error:${Log.getStackTraceString(e)}")
        }
    }

    /**
     * This method show progress dialog get value from parameter like messages, cancelable.
     */
    private fun showProgressDialog(context: Context, message: String, isCancelable: Boolean) {
        try {
            if (progressDialog == null)
                progressDialog = SHCProgressDialog()
            progressDialog!!.setMessage(message)
            progressDialog!!.isCancelable = isCancelable
            progressDialog!!.show(supportFragmentManager, TAG, true)
        } catch (e: Exception) {
            log.error("$TAG cancelProgressDialog - error:${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Handles the server's validation response for the entered credentials.
     */
    private fun userOperations() {
        validateUser = Gson().fromJson(webResponse, GetValidateUserDetails::class.java)
        val isValidUser = validateUser.isValidUser
        log.debug(
                "$TAG" + "Check Response :: IsValidUser: " + isValidUser + " , UserStatus: " + validateUser
                        .userStatus + " , sendMaxFailedPasswordAttemptEmail: "
                        + validateUser.getsendMaxFailedPasswordAttemptEmail()
        )
        if (!TextUtils.isEmpty(validateUser.userStatus)) {
            // Unverified accounts are asked to verify their e-mail first
            if (validateUser.userStatus.equals("NotVerified", ignoreCase = true)) {
                cancelProgressDialog()
                showEmailVerifyDialog()
                return
            }
        }
        if (!validateUser.getsendMaxFailedPasswordAttemptEmail()) {
            if (isValidUser) {
                val db = DatabaseManager.getInstance().openDatabase()
                val cursor = db.query(
                        "User", null, "UPPER(EmailId)" +
                        "<>?", arrayOf(userEmail.uppercase(Locale.getDefault())), null, null, null
                )
                try {
                    if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                        if (cursor.getColumnIndex("EmailId") != -1 && cursor.getString(
                                        cursor.getColumnIndex(
                                                "EmailId"
                                        )
                                ) != null
                        ) {
                            if (validateUser.email.trim { it <= ' ' } == cursor.getString(
                                            cursor.getColumnIndex(
                                                    "EmailId"
                                            )
                                    ).trim()) {
                                flag = true
                                UserOperationTask().execute(arrayOf<Boolean>(false))
                            } else {
                                cancelProgressDialog()
                                Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"))
                                userExistDialog()
                            }
                        } else {
                            cancelProgressDialog()
                            Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"))
                            userExistDialog()
                        }
                    } else {
                        flag = true
                        UserOperationTask().execute(arrayOf<Boolean>(false))
                    }
                } catch (e: Exception) {
                    log.error("userOperations() - ", (e))
                } finally {
                    cursor!!.close()
                    DatabaseManager.getInstance().closeDatabase()
                }
            } else {
                cancelProgressDialog()
                flag = false
                if ("reset" == validateUser.userStatus || validateUser
                                .userStatus == "reset"
                ) {
                    log.error("$TAG userOperations : Password reset")
                    showError(
                            resources.getString(R.string.login_error_header),
                            resources.getString(R.string.sync_reset_password_serverside)
                    )
                } else {
                    // Fall back to the credentials stored on the device
                    if (checkForLoginUser(
                                    etLogInEmail!!.text.toString().trim { it <= ' ' },
                                    getEncryptedPassword(etLogInPassword!!.text.toString().trim { it <= ' ' })
                            ) == 1
                    ) {
                        val intent = Intent(this, TabbedActivity::class.java)
                        TabbedActivity.isFromOtherActivity = true
                        startActivity(intent)
                        finish()
                        return
                    }
                    log.error("$TAG userOperations : InvalidCredentials")
                    showError(
                            resources.getString(R.string.login_error_header),
                            resources.getString(R.string.Validations_InvalidCredentials)
                    )
                }
            }
        } else {
            log.error("userOperations : Account_Blocked")
            cancelProgressDialog()
            flag = false
            showError(
                    resources.getString(R.string.login_error_header),
                    resources.getString(R.string.Account_Blocked)
            )
        }
    }

    /**
     * Encrypts the password with Triple DES, keyed by the MD5 digest of MD5_HASH_KEY.
     *
     * @param password plain password
     * @return the Base64 encoded cipher text, or an empty string on failure
     */
    private fun getEncryptedPassword(password: String): String {
        var returnvalue = ""
        try {
            val uniData = password.toByteArray(Charset.forName("UTF-8"))
            val md5Hash_Key = Constants.MD5_HASH_KEY
            // Get MD5 digest for the specified bytes
            val digest = MessageDigest.getInstance("MD5")
            digest.update(md5Hash_Key.toByteArray(), 0, md5Hash_Key.length)
            val key = digest.digest()

            // Create a cipher with the MD5 digest.
            val cipher = Cipher.getInstance("DESEDE/ECB/PKCS5Padding")
            val securekey = SecretKeySpec(key, "DESede")
            cipher.init(Cipher.ENCRYPT_MODE, securekey)
            val stringInByte = cipher.doFinal(uniData)

            // Return the Base64 encoded string.
            returnvalue = Base64.encodeToString(stringInByte, Base64.NO_WRAP)
        } catch (e: Exception) {
            log.error("Problem in encrypt given password$e")
        }
        return returnvalue
    }

    /**
     * This method show dialog if user already exist in device.
     */
    private fun userExistDialog() {
        try {
            SHCInformationDialog().showInformationDoubleButtonDialog(
                    this,
                    resources.getString(R.string.Alert_Header),
                    getString(R.string.Registration_AnotherUserAlreadyExists),
                    false,
                    Enumeration.getDialogButton.doubleButtonDialog.value,
                    resources.getString(R.string.btn_Yes),
                    getString(R.string.btn_No),
                    object : DialogClickCallBacks {
                        override fun clickDialogButtonYes() {
                            flag = true
                            UserOperationTask().execute(arrayOf<Boolean>(true))
                        }

                        override fun clickDialogButtonCancel() {
                            flag = false
                        }
                    }
            )
        } catch (e: Exception) {
            log.error("$TAG userExistDialog - error:${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Performs task
     */
    private fun performTask() {
        if (flag) {
            UpdateGuestUser().execute(arrayOf<Void?>())
        }
    }

    /**
     * Loads the stored profile of the current user into Constants and posts the user info to the server.
     *
     * @return the server response
     */
    @Throws(IOException::class)
    private fun callExistingUserWebService(): String? {
        val db = DatabaseManager.getInstance().openDatabase()
        val cursor = db.query(
                "User",
                null,
                "UserId=" + Constants.USER_ID,
                null,
                null,
                null,
                null
        )
        if (cursor.count != 0) {
            if (cursor.moveToFirst() && !cursor.isAfterLast) {
                val dob = Date(cursor.getLong(cursor.getColumnIndex("DOB")))
                val calendar = Calendar.getInstance()
                calendar.time = dob
                calendar[Calendar.HOUR] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                Constants.DOB = Constants.getDateFormatting(
                        Date(calendar.timeInMillis),
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                        false
                )
                Constants.HeightCM = cursor.getInt(cursor.getColumnIndex("HeightCM"))
                Constants.HeightInch = cursor.getInt(cursor.getColumnIndex("HeightInch"))
                Constants.HeightFeet = cursor.getInt(cursor.getColumnIndex("HeightFeet"))
                Constants.Gender = cursor.getInt(cursor.getColumnIndex("Gender"))
            }
        }
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()

        webResponse = ApiHelper.makeAPiCall(
                createUserInfoMap(userEmail, userPassword),
                ApiHelper.ApiUrl.POST_CREATE_NEW_USER
        )

        return webResponse
    }

    companion object {
        private val TAG: String = LogInScreenNew::class.java.simpleName
    }
}
