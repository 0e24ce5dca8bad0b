/*
 * Holds a medication value, its display text and a culture, plus a selection flag that defaults to
 * false.
 */
package com.obbetia.connect.healthmanager.core.json

class MedicationLocalization {

    var medValue: String? = null
    var medDisplayText: String? = null
    var appCulture: String? = null

    var selected: Boolean = false

    /**
     * Leaves all three strings null.
     */
    constructor() {}

    /**
     * Sets only the three strings; selected stays false.
     */
    constructor(medValue: String?, medDisplayText: String?, appCulture: String?) {
        this.medValue = medValue
        this.medDisplayText = medDisplayText
        this.appCulture = appCulture
    }


}
