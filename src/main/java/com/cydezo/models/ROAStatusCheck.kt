/*
 * Holds a status check reply: an integer code, a message key and an optional ROAStatusCheckModel,
 * each readable and writable through paired get/set methods.
 */
package com.cydezo.models

class ROAStatusCheck {
    var code: Int = 0
    /**
     * Reading it before any set throws UninitializedPropertyAccessException.
     */
    private lateinit var messageKey: String
    var data: ROAStatusCheckModel? = null

    fun getCodeFunctionOfKotlin(): Int {
        return code
    }

    fun setCodeFunctionOfKotlin(code: Int) {
        this.code = code
    }

    fun getMessageKeyFunctionOfKotlin(): String {
        return messageKey
    }

    fun setMessageKeyFunctionOfKotlin(messageKey: String) {
        this.messageKey = messageKey
    }

    fun getDataFunctionOfKotlin(): ROAStatusCheckModel? {
        return data
    }

    fun setDataFunctionOfKotlin(data: ROAStatusCheckModel?) {
        this.data = data
    }
}
