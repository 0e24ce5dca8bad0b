/*
 * Mutable pair of float x and y values for a systolic point.
 */
package com.cydezo.common.utility.graphHelper

class SystolicXYValue(
    var systolicXValue: Float,
    var systolicYValue: Float
)
