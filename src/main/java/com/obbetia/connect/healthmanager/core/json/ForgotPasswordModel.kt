/*
 * Response holder with an untyped code, a nullable boolean data flag and a message key.
 */
package com.obbetia.connect.healthmanager.core.json

class ForgotPasswordModel {

    var code: Any? = null

    var data: Boolean? = null

    var messageKey: String? = null
}
