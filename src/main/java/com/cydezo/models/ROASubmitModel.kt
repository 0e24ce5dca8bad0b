/*
 * Carries whether a request was booked; the flag starts false until setRTARequestBooked changes
 * it.
 */
package com.cydezo.models

class ROASubmitModel(private val key: String) {
    private var isRTARequestBooked: Boolean = false

    fun isRTARequestBookedGetter(): Boolean {
        return isRTARequestBooked
    }

    fun setRTARequestBooked(isRTARequestBooked: Boolean) {
        this.isRTARequestBooked = isRTARequestBooked
    }
}
