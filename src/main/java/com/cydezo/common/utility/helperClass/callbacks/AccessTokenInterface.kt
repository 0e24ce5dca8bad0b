/*
 * Reports an access token check's outcome, with one callback per account state.
 */
package com.cydezo.common.utility.helperClass.callbacks

import com.obbetia.connect.healthmanager.core.json.AccessToken

interface AccessTokenInterface {

    fun onUserValid(token: AccessToken?)
    fun onUserInvalid()
    fun onUserLocked()
    fun onUserDeleted()
    fun onUserDeviceNotVerified()
    fun onUnknownError(errorCode: Int)
    /**
     * Error overload that passes a nullable token rather than an error code.
     */
    fun onUnknownError(token: AccessToken?)
}
