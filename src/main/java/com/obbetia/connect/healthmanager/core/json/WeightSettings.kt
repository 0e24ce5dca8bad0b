package com.obbetia.connect.healthmanager.core.json

import android.os.Parcel
import android.os.Parcelable

class WeightSettings() : Comparable<WeightSettings>, Parcelable {

    var weightSettingsID: Int = 0
    var UserId: Int = 0
    var TargetWeightKg: Float = 0F
    var TargetWeightLb: Float = 0F
    var CreatedDate: String? = null
    var UpdatedDate: String? = null
    var Revision: Int = 0
    var DeletedDate: String? = null
    var IsDeleted: Boolean = false
    var GlobalTime: String? = null
    var isNewRecord: Boolean = false
    var Source: String? = null
    var RecordIdentifier: String? = null
    var UpdatedSource: String? = null
    // local timestamp used for ordering
    var measurementTimeStamp: Long = 0

    /**
     * RevisionCount is not written to the parcel, so a copy rebuilt from a parcel always has 0
     * here.
     */
    var RevisionCount: Int = 0
        private set

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
     * one place without the other shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        weightSettingsID = parcel.readInt()
        UserId = parcel.readInt()
        TargetWeightKg = parcel.readFloat()
        TargetWeightLb = parcel.readFloat()
        CreatedDate = parcel.readString()
        UpdatedDate = parcel.readString()
        Revision = parcel.readInt()
        DeletedDate = parcel.readString()
        // Booleans travel as one byte; any non-zero byte reads back as true.
        IsDeleted = parcel.readByte() != 0.toByte()
        GlobalTime = parcel.readString()
        isNewRecord = parcel.readByte() != 0.toByte()
        Source = parcel.readString()
        RecordIdentifier = parcel.readString()
        UpdatedSource = parcel.readString()
        measurementTimeStamp = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(weightSettingsID)
        parcel.writeInt(UserId)
        parcel.writeFloat(TargetWeightKg)
        parcel.writeFloat(TargetWeightLb)
        parcel.writeString(CreatedDate)
        parcel.writeString(UpdatedDate)
        parcel.writeInt(Revision)
        parcel.writeString(DeletedDate)
        parcel.writeByte(if (IsDeleted) 1 else 0)
        parcel.writeString(GlobalTime)
        parcel.writeByte(if (isNewRecord) 1 else 0)
        parcel.writeString(Source)
        parcel.writeString(RecordIdentifier)
        parcel.writeString(UpdatedSource)
        parcel.writeLong(measurementTimeStamp)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun compareTo(another: WeightSettings): Int {

        var shift = 1000
        // Sorts newest first by whole seconds: timestamps 5000 and 3999 give 5 - 3 = 2, so the one
        // at 5000 comes first; values within the same second compare as equal.
        return (another.measurementTimeStamp / shift - measurementTimeStamp / shift).toInt()
    }

    // object to create instance of current parcelable class
    companion object CREATOR : Parcelable.Creator<WeightSettings> {
        override fun createFromParcel(parcel: Parcel): WeightSettings {
            return WeightSettings(parcel)
        }

        override fun newArray(size: Int): Array<WeightSettings?> {
            return arrayOfNulls(size)
        }
    }
}
