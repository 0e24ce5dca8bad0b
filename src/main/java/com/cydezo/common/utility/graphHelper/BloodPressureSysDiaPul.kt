/*
 * Mutable record of one date with systolic, diastolic and pulse readings.
 */
package com.cydezo.common.utility.graphHelper

class BloodPressureSysDiaPul(
    var date: Long,
    var systolicValue: Double,
    var diastolicValue: Double,
    var pulseValue: Double
)
