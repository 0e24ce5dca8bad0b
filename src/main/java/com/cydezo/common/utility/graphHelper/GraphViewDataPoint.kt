/*
 * Mutable point: float coordinates, string labels, two colour ints and a graphOf name.
 */
package com.cydezo.common.utility.graphHelper

class GraphViewDataPoint(
    var xPoint: Float,
    var yPoint: Float,
    var xValue: String,
    var yValue: String?,
    var sleepType: String?,
    var pointColor: Int,
    var circleBorderColor: Int,
    var graphOf: String
)
