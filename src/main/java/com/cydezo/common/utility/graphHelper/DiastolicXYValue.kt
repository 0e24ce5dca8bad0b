/*
 * Mutable pair of float x and y values for a diastolic point.
 */
package com.cydezo.common.utility.graphHelper

class DiastolicXYValue(
    var diastolicXValue: Float,
    var diastolicYValue: Float
)
