/*
 * Holds a submit reply: an integer code, a nullable message key and an optional ROASubmitModel,
 * read and written through paired get/set methods.
 */
package com.cydezo.models

class ROASubmit {
    var code: Int = 0
    /**
     * Unlike the status check reply, this key may stay null without an error on read.
     */
    private var messageKey: String? = null
    var data: ROASubmitModel? = null

    fun getCodeFunctionOfKotlin(): Int {
        return code
    }

    fun setCodeFunctionOfKotlin(code: Int) {
        this.code = code
    }

    fun getMessageKeyFunctionOfKotlin(): String? {
        return messageKey
    }

    fun setMessageKeyFunctionOfKotlin(messageKey: String?) {
        this.messageKey = messageKey
    }

    fun getDataFunctionOfKotlin(): ROASubmitModel? {
        return data
    }

    fun setDataFunctionOfKotlin(data: ROASubmitModel?) {
        this.data = data
    }
}
