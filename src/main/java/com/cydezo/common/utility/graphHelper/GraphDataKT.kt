/*
 * Mutable graph sample; each constructor sets at most one group of fields and leaves the others at
 * zero or null.
 */
package com.cydezo.common.utility.graphHelper

import org.json.JSONArray

class GraphDataKT {
    var date: Long = 0
    var graphValue = 0.0
    var spo2Value = 0.0
    var pulseValue = 0.0
    /**
     * Set only by the JSONArray constructor; null otherwise.
     */
    var jArrayGraphData: JSONArray? = null

    constructor() {}
    constructor(date: Long, graphValue: Double) {
        this.date = date
        this.graphValue = graphValue
    }

    constructor(date: Long, spo2Value: Double, pulse: Double) {
        this.date = date
        this.spo2Value = spo2Value
        pulseValue = pulse
    }

    constructor(jArrayGraphData: JSONArray) {
        this.jArrayGraphData = jArrayGraphData
    }
}
