/*
 * Sends requests to web service endpoints through ApiCall and returns the raw response text. Every
 * makeAPiCall path creates a new ApiCall inside a try block and passes on the address, payload,
 * timeout, gzip flag, token and request method. A caught exception is logged, and the method then
 * returns whatever result was set before the failure. ApiUrl resolves each address through
 * SHCDoubleEncrypt.cloudUrl on every read. The string-payload path also reads the response as an
 * AccessToken to clear the login upgrade flag in Constants.
 */
package com.cydezo.common.utility.webService

import android.content.Context

import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.SHCDoubleEncrypt
import com.google.gson.Gson

import kotlin.jvm.JvmStatic

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object ApiHelper {

    private val TAG = "ApiHelper"
    private val log: Logger = LoggerFactory.getLogger(ApiHelper::class.java)

    /**
     * Each constant keeps its raw address private, so callers only see the resolved value.
     * GET_CHECK_SYNC_VERSION ends in "deviceSyncVersion=", so its value is incomplete until a
     * version is appended to it.
     */
    enum class ApiUrl(private val url: String) {
        POST_CREATE_NEW_USER("https://api.vendor.example/auth/registration/"),
        USER_EMAIL_VERIFICATION("https://api.vendor.example/user/checkEmailVerificationStatus/"),
        SUBMIT_RIGHT_OF_ACCESS("https://api.vendor.example/user/submitRightToAccessRequest"),
        CHECK_RIGHT_OF_ACCESS("https://api.vendor.example/user/checkRightToAccessRequest"),
        USERDELETE("https://api.vendor.example/user/delete/submitRequest"),
        USER_POST_UPDATE_REGISTRATION_DETAILS("https://api.vendor.example/user/updateRegistrationDetails/"),
        USER_REMOVE("https://api.vendor.example/user/remove"),
        LOGOUT_FROM_API("https://api.vendor.example/common/logoutFromAPI/"),
        LOGIN_TO_API("https://api.vendor.example/common/loginToAPI/"),
        SYNC_DOWNLOAD_ONLY_TABLES("https://api.vendor.example/synchronization/downloadMasterData/"),
        UPDATE_PASSWORD("https://api.vendor.example/auth/changePassword/"),
        SYNC_UPLOAD("https://api.vendor.example/synchronization/uploadData/"),
        SYNC_DOWNLOAD("https://api.vendor.example/synchronization/downloadData/"),
        FORGOT_PASSWORD("https://api.vendor.example/auth/forgotPassword/"),
        GET_USER_ALREADY_EXIST("https://api.vendor.example/user/getIsUserAlreadyExists"),
        GET_VALIDATE_USER("https://api.vendor.example/auth/login/"),
        GET_MAX_UUID_FROM_USER_DEVICE("https://api.vendor.example/user/getScaleUserUUID"),
        GET_DEVICE_ID_FOR_DEVICE("https://api.vendor.example/user/getSourceDeviceId"),
        GET_CHECK_SYNC_VERSION("https://api.vendor.example/synchronization/checkSyncVersion?deviceSyncVersion="),
        APP_UPDATE_AVAILABLE("https://api.vendor.example/Common/CheckUpdates/"),
        USER_DEVICE_REMOVE("https://api.vendor.example/user/device/remove");

        /** The address, pointed at the cloud of the setting SHCDoubleEncrypt reads. */
        val value: String get() = SHCDoubleEncrypt.cloudUrl(url)
    }

    /**
     * Sends a POST with fixed settings: timeout argument 1000, gzip off and no access token. A
     * null map returns null before any ApiCall is created. An exception also gives null, because
     * callResult is still unset when it is caught.
     */
    @JvmStatic
    fun makeAPiCall(requestDataMap: Map<Any, Any?>?, serviceURL: ApiUrl): String? {
        var callResult:String? =null
        try {
            if (requestDataMap == null)
                return null
            callResult = ApiCall().callWebService(serviceURL.value, requestDataMap, 1000, false, "POST")

        } catch (e: Exception) {
            log.error(TAG + " : makeApiCall with POSTCREATENEWUSER &  param : " + e)
        }
        return callResult
    }
    fun checkForAppUpdate(serviceURL: String, deviceId: String, culture: String,
                                 versionNumber : Int , context: Context?, currentAccessToken: String?): Enumeration.AppUpdateResponse? {
        var callResult:Enumeration.AppUpdateResponse? =null
        try {

            callResult = ApiCall().callWebService(
                serviceURL,
                deviceId,
                culture,
                versionNumber,
                context,
                currentAccessToken
            )
            return callResult
        } catch (e: Exception) {
            log.error(TAG + " Requested Url : " + serviceURL + " :: Response code : "+ e)
            return Enumeration.AppUpdateResponse.ErrorFetchingUpdate
        }
    }
    /**
     * The caller chooses every setting, and address, timeout, gzip flag, token and method string
     * go straight to ApiCall. As in the fixed POST overload, a null map returns null at once.
     */
    @JvmStatic
    fun makeAPiCall(requestDataMap: Map<Any, Any?>?, serviceURL: String, currentAccessToken: String?, connectionTimeOut: Int, isReqestPropGZIPRequired: Boolean, requestType: String): String? {
        var callResult: String? = null
        try {

            if (requestDataMap == null)
                return null
            callResult = ApiCall().callWebService(serviceURL, requestDataMap, connectionTimeOut, isReqestPropGZIPRequired, currentAccessToken, requestType)

        } catch (e: Exception) {
            log.error(TAG + " : makeApiCall with POSTCREATENEWUSER &  param : " + e)
        }

        return callResult
    }

      /**
       * Passes null as the map, so this overload has no null guard and always calls ApiCall.
       */
      @JvmStatic
      fun makeAPiCall(serviceURL: String, currentAccessToken: String?, connectionTimeOut: Int, isReqestPropGZIPRequired: Boolean, requestType: String): String? {
        var callResult: String? = null
        try {

               callResult = ApiCall().callWebService(serviceURL, null, connectionTimeOut, isReqestPropGZIPRequired, currentAccessToken, requestType)

        } catch (e: Exception) {
            log.error(TAG + " : makeApiCall with POSTCREATENEWUSER &  param : " + e)
        }

        return callResult
    }

    @JvmStatic
    fun makeAPiCall(requestDataMap: Map<Any, Any?>?, currentAccessToken: String): String? {
        // Starts as an empty string rather than null, so a caught exception makes this overload
        // return "" where the others return null.
        var callResult: String = ""
        try {

            callResult = ApiCall().callWebService(requestDataMap, currentAccessToken)

        } catch (e: Exception) {
            log.error(TAG + " : makeApiCall with POSTCREATENEWUSER &  param : " + e)
        }
        return callResult
    }

    /**
     * Gives a three-argument form with no token. In the overload it calls, the defaulted token
     * comes before context, so it cannot be left out positionally.
     */
    @JvmStatic
    fun makeAPiCall(requestDataMap: String, serviceURL: ApiUrl, context:Context?): String? {
        return makeAPiCall(requestDataMap,serviceURL,null,context)
    }

    @JvmStatic
    fun makeAPiCall(requestDataMap: String, serviceURL: ApiUrl, currentAccessToken: String? = null,context:Context?): String? {
        var callResult: String? = null
        try {
            callResult = ApiCall().callWebService(serviceURL.value, requestDataMap, currentAccessToken)
            updateIsUpgradeStatus(callResult,context)
        } catch (e: Exception) {
            log.error(TAG + " : makeApiCall with LOGOUT_FROM_API &  param : " + e)
        }
        return callResult
    }

    /**
     * Parses the response with Gson into AccessToken. It clears the login-to-API upgrade flag only
     * when userStatus equals "Valid" exactly, case included, so "valid" leaves the flag untouched.
     */
    fun updateIsUpgradeStatus(responseData : String?, context: Context?){
        val accessToken = Gson().fromJson(responseData, AccessToken::class.java)
        if (accessToken.userStatus == "Valid"){
            Constants.updateIsAppUpgradeForLoginToApi(context, false)
        }
    }
}
