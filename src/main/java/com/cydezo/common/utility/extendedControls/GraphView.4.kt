package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.view.View
import com.cydezo.common.utility.graphHelper.GraphDataKT
import org.json.JSONArray
import org.json.JSONException
import org.slf4j.Logger

class GraphView(context: Context) : View(context) {
    private val log: Logger by lazyLogger()
    private val fileTAG = "GraphView"
    private var jsonArrData: JSONArray? = null
    private var canvasWidth: Int = 0
    private var innerPaddingLeft: Int = 0
    private var innerPaddingRight: Int = 0
    private var verticalStepSize: Float = 0.toFloat()
    private var arrGraphDataValue: ArrayList<GraphDataKT>? = null
    private var xUniqueValues: ArrayList<String>? = null


    // True when the first three data series hold the same entry at arrSubIndex
    fun getSleepStatus(arrGraphDataValue: ArrayList<GraphDataKT>, arrSubIndex: Int): Boolean {
        try {
            val retObj = arrGraphDataValue[0].jArrayGraphData!!
                    .getJSONObject(arrSubIndex)
            val dataAValue = (arrGraphDataValue[1].jArrayGraphData!!
                    .getJSONObject(arrSubIndex))
            val dataBValue = (arrGraphDataValue[2].jArrayGraphData!!
                    .getJSONObject(arrSubIndex))
            // Entries are compared by their serialized JSON text.
            return (retObj.toString() == dataAValue.toString() &&
                    retObj.toString() == dataBValue.toString())

        } catch (e: Exception) {
            // Fewer than three series, a null array or an index out of range all end here and give
            // false.
            log.error(" $fileTAG getSleepStatus() ", e)
        }
        return false
    }

    // Finds the column of xMajorValue, then offsets into it by the position of xMinorValue
    // in the data; returns 0 when the major value has no column on the canvas
    fun getXLocationBaseOnData(xMajorValue: Int, xMinorValue: Int): Int {

        var count = 0
        var retX = 0
        // Each column is split into length + 1 equal slots; for example, a step of 100 with 4
        // entries gives 20 pixels per slot.
        val nSize = (verticalStepSize / (jsonArrData!!.length() + 1)).toFloat()
        var i = innerPaddingLeft
        var found = false
        while (i < canvasWidth - innerPaddingRight) {

            if (xUniqueValues!![count] == xMajorValue.toString()) {
                found = true
                break
            }

            // The position is truncated to Int on every step, so fractional step sizes drift left.
            i = (i + verticalStepSize).toInt()
            count++
        }
        if (!found) return retX

        var j = 0
        var x = 0

        // The last matching entry wins, and with no match j stays 0, so the first slot is used.
        for (c in 0..jsonArrData!!.length()-1) {
            try {
                x = Integer.valueOf(jsonArrData!!.getJSONObject(c).getString("X"))
            } catch (e: JSONException){
                log.error("$fileTAG : getXLocationBaseOnData" + e)
                // An unreadable X counts as 0, so an xMinorValue of 0 can match it.
                x = 0
            }

            if (xMinorValue == x) {
                j = c
            }
        }
        // Adding one keeps index 0 a full slot inside the column rather than on its left edge; for
        // example, i = 40, slot 20 and j = 2 give 40 + 60 = 100.
        val percent = (j + 1).toFloat()
        retX = (i + nSize * percent).toInt()
        return retX
    }

}
