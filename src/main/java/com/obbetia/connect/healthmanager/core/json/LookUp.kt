/*
 * Mutable lookup entry with capitalized property names; every string starts null, the numbers
 * start at zero and the flag starts false.
 */
package com.obbetia.connect.healthmanager.core.json

class LookUp {

    var LookupId: Int = 0

    var Name: String? = null

    var Value: String? = null

    var Sequence: Int = 0

    var LookUpKey: String? = null

    var CreatedDate: String? = null

    var Description: String? = null

    var IsDeleted: Boolean = false

    var GlobalTime: String? = null

    var Source: String? = null

    /**
     * Read-only alias that reads IsDeleted on each access, so setting IsDeleted changes this value
     * too.
     */
    val isDeleted: Boolean
        get() = IsDeleted
}
