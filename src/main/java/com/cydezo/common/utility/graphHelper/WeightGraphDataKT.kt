/*
 * Mutable record of one date, a weight value and goals in kg and lb.
 */
package com.cydezo.common.utility.graphHelper

class WeightGraphDataKT(
    var date: Long,
    var weightGraphValue: Double,
    var weightGoalKg: Double,
    var weightGoalLb: Double
)
