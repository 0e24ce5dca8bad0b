/*
 * Mutable record of one date, two activity values and an integer goal.
 */
package com.cydezo.common.utility.graphHelper

class ActivityGraphDataKT(
    var date: Long,
    var activityGraphValue1: Double,
    var activityGraphValue2: Double,
    var goalStepCalories:Int
)
