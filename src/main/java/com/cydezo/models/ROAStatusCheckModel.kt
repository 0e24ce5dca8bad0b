/*
 * Carries the status check details: a request status number, a flag for whether earlier request
 * history exists, and the last requested date as text, each read and written through paired
 * get/set methods.
 */
package com.cydezo.models

class ROAStatusCheckModel {
    /**
     * Private, so other code reaches it only through the getr/setr methods.
     */
    private var RTARequestStatus: Int = 0
    private var isLastReqHistoryFound: Boolean = false
    var lastRequestedDate: String = ""

    fun isLastReqHistoryFoundFunctionOfKotlin(): Boolean {
        return isLastReqHistoryFound
    }

    fun setLastReqHistoryFoundFunctionOfKotlin(lastReqHistoryFound: Boolean) {
        isLastReqHistoryFound = lastReqHistoryFound
    }

    fun getLastRequestedDateFunctionOfKotlin(): String {
        return lastRequestedDate
    }

    fun setLastRequestedDateFunctionOfKotlin(lastRequestedDate: String) {
        this.lastRequestedDate = lastRequestedDate
    }

    fun getrTARequestStatusFunctionOfKotlin(): Int {
        return RTARequestStatus
    }

    fun setrTARequestStatusFunctionOfKotlin(rTARequestStatus: Int) {
        RTARequestStatus = rTARequestStatus
    }
}
