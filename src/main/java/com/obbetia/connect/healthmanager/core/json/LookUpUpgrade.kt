package com.obbetia.connect.healthmanager.core.json

class LookUpUpgrade {
    /**
     * Unlike LookUp, the deleted flag here is an Int rather than a Boolean.
     */
    var IsDeleted: Int = 0

    var LookUpKey: String? = null

    var Name: String? = null

    var Sequence: Int = 0

    var Value: String? = null

}
