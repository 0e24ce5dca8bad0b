package com.obbetia.connect.healthmanager.core.json

class LoginActivityModel {
    var ID: String? = null

    var userId: Int = 0

    var LoginDateTime: String? = null

    var TrustedDateTime: String? = null

    var Platform: String? = null

    var OS: String? = null

    var OSVersion: String? = null

    var Browser: String? = null

    var UserAgent: String? = null

    var IsTrusted: Boolean = false

    // raw flag values, read through the boolean properties below
    private var IncludeInGraph: Any? = null

    var DeviceId: String? = null

    var CreatedDate: String? = null

    var updatedDate: String? = null

    var deletedDate: String? = null

    var revision: Int = 0

    var IsDeleted: Boolean = false

    var GlobalTime: String? = null

    private var IsNewRecord: Any? = null

    private var IsAddedManually: Any? = null

    private var IsUpdatedManually: Any? = null

    var Source: String? = null

    var RecordIdentifier: String? = null

    var ClientHardwareModel: String? = null

    var updatedSource: String? = null

    var userAgreement_IP: String? = null

    var userAgreement_UserAgent: String? = null

    var userAgreement_FingerPrint: String? = null
    /**
     * Defaults to 1 until a value is set; 0 is not the default here.
     */
    var LoginAttemptStatus: Int = 1

    var isAddedManually: Boolean
        get() {
            val o = IsAddedManually
            // The raw value may arrive as a Boolean or a String; only text equal to "true",
            // ignoring case, counts as true, and null or anything else reads as false.
            return o != null && o.toString().toBoolean()
        }
        set(addedManually) {
            IsAddedManually = addedManually
        }

    var isIncludeInGraph: Boolean
        get() {
            val o = IncludeInGraph
            return o != null && o.toString().toBoolean()
        }
        set(includeInGraph) {
            IncludeInGraph = includeInGraph
        }

    /**
     * Reads and writes the same field as IsDeleted, so both names always agree.
     */
    var isDeleted: Boolean
        get() = IsDeleted
        set(deleted) {
            IsDeleted = deleted
        }

    var isUpdatedManually: Boolean
        get() {
            val o = IsUpdatedManually
            return o != null && o.toString().toBoolean()
        }
        set(updatedManually) {
            IsUpdatedManually = updatedManually
        }

    var isNewRecord: Boolean
        get() {
            val o = IsNewRecord
            return o != null && o.toString().toBoolean()
        }
        set(newRecord) {
            IsNewRecord = newRecord
        }

}
