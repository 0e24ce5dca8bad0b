package com.cydezo.common.utility.webService

import android.content.Context
import com.obbetia.connect.healthmanager.core.util.Constants.FINAL_IDENTIFIER
import com.obbetia.connect.healthmanager.core.util.Constants.IS_GUEST
import com.obbetia.connect.healthmanager.core.util.Enumeration.AppUpdateResponse
import com.obbetia.connect.healthmanager.core.util.SHCDoubleEncrypt
import com.obbetia.connect.healthmanager.core.util.Utilities.readInputStream
import com.google.gson.Gson
import java.io.DataOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.slf4j.LoggerFactory

class ApiCall {
    private val TAG = ApiCall::class.java.simpleName
    private val log    = LoggerFactory.getLogger(ApiCall::class.java)

    /**
     * Generic api call to communicate with remote server.
     *
     * @param serviceURL request url
     * @param requestDataMap api request parameters, sent only for "POST" requests
     * @param connectionTimeout (optional) connection timeout in milliseconds, ignored when negative
     * @param isReqestPropGZIPRequired (optional) whether gzip encoding is requested
     * @param currentAccessToken (optional) api access token
     * @param requestMethod (optional) valid request method (eg : POST, GET, ).
     * Request and response are encrypted only for "POST" requests.
     *
     * @return response of the api call.
     */
    fun callWebService(serviceURL: String, requestDataMap: Map<Any, Any?>?, connectionTimeout : Int = 60000,
                       isReqestPropGZIPRequired : Boolean = true, currentAccessToken: String? = null,
                       requestMethod : String = "POST"): String {
        val serviceURL = SHCDoubleEncrypt.cloudUrl(serviceURL)
        val shcDoubleEncrypt = SHCDoubleEncrypt()
        var responseString = ""
        var inputStream: InputStream? = null
        try {
            // Create URL
            val url = URL(serviceURL)
            // Open Connection
            val urlConnection = if (serviceURL.startsWith("https")) {
                url.openConnection() as HttpsURLConnection
            } else {
                url.openConnection() as HttpURLConnection
            }
            // Set connection timeout
            if (connectionTimeout >= 0) {
                urlConnection.connectTimeout = connectionTimeout
            }
            // Allow Inputs & Outputs
            urlConnection.doInput = true
            // Set HTTP method
            urlConnection.requestMethod = requestMethod

            //Set HTTP request Content-Type
            if(requestMethod.equals(ignoreCase = true, other = "POST")){

                urlConnection.doOutput = true
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }

            if(currentAccessToken != null) {
                // Set Authorization header
                urlConnection.setRequestProperty("Authorization", "Android#" + FINAL_IDENTIFIER + "#" + currentAccessToken)
            }

            // When only "gzip" is requested and this header is set explicitly, HttpURLConnection
            // no longer unzips the body by itself, so readInputStream gets the raw stream.
            if (isReqestPropGZIPRequired) {
                urlConnection.setRequestProperty(
                    "Accept-Encoding",
                    "gzip"
                )
            }
            // Initiate Connection
            urlConnection.connect()

            // The body is written only for POST with a non-null map; a POST with a null map still
            // declares doOutput but sends no body.
            if (requestDataMap != null && requestMethod.equals(ignoreCase = true, other = "POST")) {
                // Convert HashMap to JSON
                val gson = Gson()
                val jsonRequestData = gson.toJson(requestDataMap)

                // AES & RSA Encryption of the JSON
                val encryptString = shcDoubleEncrypt.getEncryptedRequest(jsonRequestData)
                // Write JSON to Output Stream
                val wr = DataOutputStream(urlConnection.outputStream)
                // toByteArray() encodes with UTF-8, which matches the charset named in
                // Content-Type.
                wr.write(encryptString.toByteArray())
                wr.flush()
                wr.close()
            }

            // Reading responseCode is what sends the request and waits for the reply; the POST
            // body must already be written and closed above, since the output stream can no longer
            // be opened after this.
            if (urlConnection.responseCode != 200) {
                log.debug(" Requested Url : $serviceURL :: Response code : " + urlConnection.responseCode)
            }
            // Only 400 and 500 switch to errorStream; for any other error status, inputStream
            // throws and the catch leaves the response empty. errorStream can be null when the
            // server sends no body.
            if (urlConnection.responseCode == 400 || urlConnection.responseCode == 500) {
                inputStream = urlConnection.errorStream
            } else {
                inputStream = urlConnection.inputStream
            }
            responseString = readInputStream(inputStream)
            urlConnection.disconnect()
        } catch (e: Exception) {
            log.error("$TAG : Error on API Call : $e")
            responseString = ""
        } finally {
            // Closing in finally releases the stream even when reading throws; disconnect is
            // skipped on that path.
            inputStream?.close()
        }

        // Decryption runs even after a failed call, so decryptResponse also receives the empty
        // string set by the catch. GET and other methods return the raw body unchanged.
        if (requestMethod.equals(ignoreCase = true, other = "POST")) {
            responseString = shcDoubleEncrypt.decryptResponse(responseString).orEmpty()
        }
        return responseString
    }

    /**
     * POST api call with an already serialized request
     *
     * @param serviceURL request url
     * @param requestData api request parameter
     * @param currentAccessToken (optional) api access token
     *
     * @return decrypted response of the api call.
     */
    fun callWebService(serviceURL: String, requestData: String, currentAccessToken: String? = null): String {
        val shcDoubleEncrypt = SHCDoubleEncrypt()
        var responseString = ""
        var inputStream: InputStream? = null
        try {
            // Create URL
            val url = URL(serviceURL)
            // Open Connection
            val urlConnection = url.openConnection() as HttpURLConnection
            // Set Time out to 60 sec
            urlConnection.connectTimeout = 60000
            // Allow Inputs & Outputs
            urlConnection.doInput = true
            urlConnection.doOutput = true
            // Set HTTP method to POST
            urlConnection.requestMethod = "POST"

            // Set Authorization header
            if (currentAccessToken != null) {
                urlConnection.setRequestProperty(
                    "Authorization",
                    "Android#$FINAL_IDENTIFIER#$currentAccessToken"
                )
            }
            //Set HTTP request Content-Type
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

            // Initiate Connection
            urlConnection.connect()

            // AES & RSA Encryption of the JSON
            val encryptString = shcDoubleEncrypt.getEncryptedRequest(requestData)

            // Write JSON to Output Stream
            val wr = DataOutputStream(urlConnection.outputStream)
            wr.write(encryptString.toByteArray())
            wr.flush()
            wr.close()

            if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                log.debug("Requested Url : $serviceURL :: Response code : " + urlConnection.responseCode)
            }
            // Unlike the other overloads, a 500 response is not read from errorStream here, so it
            // raises an exception and the call returns the decryption of an empty string.
            if (urlConnection.responseCode == 400) {
                inputStream = urlConnection.errorStream
            } else {
                inputStream = urlConnection.inputStream
            }
            responseString = readInputStream(inputStream)
            urlConnection.disconnect()
        } catch (e: Exception) {
            log.error("$TAG : Error on API Call : $e")
            responseString = ""
        } finally {
            inputStream?.close()
        }
        // The body is always encrypted and the response always decrypted, because this overload
        // only sends POST.
        responseString = shcDoubleEncrypt.decryptResponse(responseString).orEmpty()
        return responseString
    }

    /**
     * Check App Update api call
     *
     * @param serviceURL url used for logging only, the request goes to the app update url
     * @param deviceId device id, not sent in guest mode
     * @param culture selected language
     * @param versionNumber current app version
     * @param context context
     * @param currentAccessToken (optional) api access token
     *
     * @return app update response holding the update status returned by the server
     */
    fun callWebService(serviceURL: String, deviceId: String, culture: String, versionNumber: Int,
                       context: Context?, currentAccessToken: String?): AppUpdateResponse {
        val shcDoubleEncrypt = SHCDoubleEncrypt()
        var responseString = ""
        var inputStream: InputStream? = null
        try {
            // The request goes to the fixed app update URL; serviceURL is only used in the log
            // message inside the catch.
            val url_live: String = ApiHelper.ApiUrl.APP_UPDATE_AVAILABLE.value
            // Create URL
            val url = URL(url_live)
            // Open Connection
            val urlConnection = if (!url_live.startsWith("https")) {
                // if Http
                url.openConnection() as HttpURLConnection
            } else {
                url.openConnection() as HttpsURLConnection
            }
            // Set Time out to 60 sec
            urlConnection.connectTimeout = 60000
            // Allow Inputs & Outputs
            urlConnection.doInput = true
            // Set HTTP method to POST
            urlConnection.requestMethod = "POST"
            urlConnection.doOutput = true
            //Set HTTP request Content-Type
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

            // Set Authorization header only non-guest mode
            if (!IS_GUEST && currentAccessToken != null) {
                urlConnection.setRequestProperty(
                    "Authorization",
                    "Android#$FINAL_IDENTIFIER#$currentAccessToken"
                )
            }
            // Initiate Connection
            urlConnection.connect()


            val requestDataMap = HashMap<Any, Any>()
            // Guests send no deviceId, so the server receives only culture, versionNumber and
            // platform. For example, a signed-in user on version 42 sends deviceId, culture,
            // versionNumber 42 and platform "AN".
            if (!IS_GUEST) {
                requestDataMap["deviceId"] = deviceId
            }
            requestDataMap["culture"] = culture
            requestDataMap["versionNumber"] = versionNumber
            requestDataMap["platform"] = "AN"
            // Convert HashMap to JSON
            val gson = Gson()
            val jsonRequestData = gson.toJson(requestDataMap)

            // This prints the plain request before encryption to standard output.
            println("API TEST : URL : $url_live" + " : Request --> " + Gson().toJson(requestDataMap))

            // AES & RSA Encryption of the JSON
            val encryptString = shcDoubleEncrypt.getEncryptedRequest(jsonRequestData)

            // Write JSON to Output Stream
            val wr = DataOutputStream(urlConnection.outputStream)
            wr.write(encryptString.toByteArray())
            wr.flush()
            wr.close()

            if (urlConnection.responseCode != 200) {
                log.debug(" Requested Url : $url_live :: Response code : " + urlConnection.responseCode)
            }
            inputStream = if (urlConnection.responseCode == 400 || urlConnection.responseCode == 500) {
                urlConnection.errorStream
            } else {
                urlConnection.inputStream
            }

            responseString = readInputStream(inputStream)

            println("API TEST : URL : $url_live" + " : Response --> $responseString")

            urlConnection.disconnect()
        } catch (e: Exception) {
            log.debug("$TAG Requested Url : $serviceURL :: Response code : $e")
        } finally {
            inputStream?.close()
        }
        // On failure responseString is still empty here, so the decryption of "" becomes the
        // update status.
        responseString = shcDoubleEncrypt.decryptResponse(responseString).orEmpty()
        // Get Response string of the api
        AppUpdateResponse.ServerAppUpdateResponse.appUpdateStatus = responseString

        return  AppUpdateResponse.ServerAppUpdateResponse
    }

    /**
     * Remove User Device api call
     *
     * @param requestDataMap (optional) api request parameter
     * @param currentAccessToken api access token
     *
     * @return response of the api call
     */
    fun callWebService(requestDataMap: Map<Any, Any?>?, currentAccessToken: String): String {
        val shcDoubleEncrypt = SHCDoubleEncrypt()
        var responseString  = ""
        var inputStream: InputStream? = null

        // The endpoint is fixed; callers supply only the body and the token.
        val serviceURL = ApiHelper.ApiUrl.USER_DEVICE_REMOVE.value

        try {
            // Create URL
            val url = URL(serviceURL)
            // Open Connection
            val urlConnection = if (serviceURL.startsWith("https")) {
                url.openConnection() as HttpsURLConnection
            } else {
                url.openConnection() as HttpURLConnection
            }
            // Set Time out to 60 sec
            urlConnection.connectTimeout = 60000
            // Allow Inputs & Outputs
            urlConnection.doInput = true
            // Set HTTP method to POST
            urlConnection.requestMethod = "POST"
            urlConnection.doOutput = true
            //Set HTTP request Content-Type
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            // Set Authorization header
            urlConnection.setRequestProperty(
                "Authorization",
                "Android#$FINAL_IDENTIFIER#$currentAccessToken"
            )
            // Initiate Connection
            urlConnection.connect()

            // With a null map the POST is sent with no body at all.
            if (requestDataMap != null) {
                println("API TEST : URL : $serviceURL" + " : Request --> " + Gson().toJson(requestDataMap))

                // Convert HashMap to JSON
                val gson = Gson()
                val jsonRequestData = gson.toJson(requestDataMap)
                // AES & RSA Encryption of the JSON
                val encryptString = shcDoubleEncrypt.getEncryptedRequest(jsonRequestData)

                // Write JSON to Output Stream
                val wr = DataOutputStream(urlConnection.outputStream)
                wr.write(encryptString.toByteArray())
                wr.flush()
                wr.close()

            }
            if (urlConnection.responseCode != 200) {
                log.debug(" Requested Url : $serviceURL :: Response code : " + urlConnection.responseCode)
            }

            inputStream = if (urlConnection.responseCode == 400 || urlConnection.responseCode == 500) {
                urlConnection.errorStream
            } else {
                urlConnection.inputStream
            }
            responseString = readInputStream(inputStream)

            println("API TEST : URL : $serviceURL" + " : Response --> " + responseString)

            urlConnection.disconnect()
        } catch (e: Exception) {
            // Failures are logged at debug level only, and the method still goes on to decrypt the
            // empty response.
            log.debug(" Requested Url : $serviceURL :: Response code : $e")

        } finally {
            inputStream?.close()
        }
        val decryptedResponse: String? = shcDoubleEncrypt.decryptResponse(responseString)

        // toString() on a null String? gives "null", so this method never returns null. A null
        // decrypt result becomes the text "null".
        return decryptedResponse.toString()
    }
}
