/*
 * Pairs a measurement time string with ByteValue and SleepMode.
 */
package com.obbetia.connect.healthmanager.data.datahelper

class SleepMasterDetailTimeKT(
    var MeasurementTime: String?,
    var ByteValue: Int,
    var SleepMode: Int
)
