package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat
import com.cydezo.common.utility.graphHelper.GraphDataKT
import com.cydezo.common.utility.graphHelper.GraphViewDataPoint
import com.cydezo.common.utility.graphHelper.GraphViewXYLocation
import java.util.ArrayList
import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger

open class GraphView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, arrGraphDataValue: ArrayList<GraphDataKT>? = null
) : View(context, attributeSet) {
    private var mainContext: Context? = context
    private var mainCanvas: Canvas? = null
    private var arrGraphDataValue: ArrayList<GraphDataKT>? = arrGraphDataValue

    private lateinit var log: Logger
    private lateinit var fileTAG: String

    private var color = 0
    private lateinit var currentXAxisLoadFor: GraphXAxis
    private var colorsData: IntArray? = null
    private var xyLocation: ArrayList<GraphViewXYLocation>? = null

    /**
     * value is the number of x slots on the axis (24 hours, 7 days, 31 days, 12 months); grouping
     * is how many slots form one group.
     */
    enum class GraphXAxis(var value: Int, var grouping: Int) {
        DAY(24, 4),
        WEEK(7, 1),
        MONTH(31, 7),
        YEAR(12, 1)
    }

    private var isDayDataMode = false

    enum class GraphTitle {
        BLOODPRESSURE {
            override fun toString(): String = "BloodPressure"
        },
        WEIGHT {
            override fun toString(): String = "Weight"
        },
        ACTIVITY {
            override fun toString(): String = "Activity"
        },
        SLEEP {
            override fun toString(): String = "Sleep"
        }
    }

    private var yAxisType: String? = null
    private var jsonArrData: JSONArray? = null
    private var maxRange: String? = null
    private var xLineValues: JSONObject? = null
    private var chartDataProperty: JSONObject? = null
    private var sleepTargetLineWidth = 2
    private var yPadding = 0
    private var graphTitle: String? = null

    private var innerPaddingTop = 0
    private var innerPaddingBottom = 0
    private var verticalStepSize = 0f
    private var singleYPoint = 0f
    private var visibleGraphHeight = 0f
    private var bottomEndLine = 0

    fun drawBarChart() {
        // xyLocation is rebuilt on every draw, so entries from earlier draws are not carried over.
        xyLocation = ArrayList()
        try {
            // chartDataProperty, xLineValues, arrGraphDataValue, colorsData, mainCanvas and
            // mainContext must all be set before this runs; each is read with !! and throws a
            // NullPointerException when null.
            val chartProperty = chartDataProperty!!.getJSONArray("chartProperty")
            val paint = Paint()
            paint.style = Paint.Style.FILL_AND_STROKE

            val screenDpi: Double = resources.displayMetrics.densityDpi.toDouble()
            // Bar width depends on both axis and screen density: WEEK and YEAR bars are about
            // twice as wide as DAY and MONTH bars, and the width steps up at 360 dpi.
            paint.strokeWidth = if (currentXAxisLoadFor.value == GraphXAxis.WEEK.value || currentXAxisLoadFor.value == GraphXAxis.YEAR.value) {
                when {
                    screenDpi in 160.0..239.0 -> 11f
                    screenDpi in 240.0..279.0 -> 11f
                    screenDpi in 280.0..319.0 -> 11f
                    screenDpi in 320.0..359.0 -> 11f
                    screenDpi in 360.0..399.0 -> 22f
                    screenDpi in 400.0..419.0 -> 22f
                    screenDpi in 420.0..479.0 -> 22f
                    screenDpi in 480.0..559.0 -> 22f
                    screenDpi in 560.0..639.0 -> 22f
                    screenDpi >= 640.0 -> 22f
                    else -> 22f
                }
            } else {
                when {
                    screenDpi in 160.0..239.0 -> 6f
                    screenDpi in 240.0..279.0 -> 6f
                    screenDpi in 280.0..319.0 -> 6f
                    screenDpi in 320.0..359.0 -> 6f
                    screenDpi in 360.0..399.0 -> 10f
                    screenDpi in 400.0..419.0 -> 10f
                    screenDpi in 420.0..479.0 -> 10f
                    screenDpi in 480.0..559.0 -> 10f
                    screenDpi in 560.0..639.0 -> 10f
                    screenDpi >= 640.0 -> 10f
                    else -> 22f
                }
            }
            for (i in 0 until chartProperty.length()) {
                val arrPointsForSingleColumn = ArrayList<GraphViewDataPoint>()

                val chartItem = chartProperty.getJSONObject(i)
                val YpropertyName: String? = chartItem.getString("YpropertyName")
                if (YpropertyName != null) {
                    TextUtils.isEmpty(YpropertyName)
                }
                val XpropertyName: String? = chartItem.getString("XpropertyName")
                // The first XLineValues field is the default x field; a non-empty XpropertyName on
                // the chart item replaces it.
                var xFieldName: String = xLineValues!!.getJSONArray("XLineValues").getJSONObject(0).getString("field")
                if (XpropertyName != null && !TextUtils.isEmpty(XpropertyName)) {
                    xFieldName = XpropertyName
                }

                for (dataIndex in 0 until arrGraphDataValue!!.size) {
                    val dataLength = arrGraphDataValue!![dataIndex].jArrayGraphData!!.length()
                    for (j in 0 until dataLength) {
                        val jo = arrGraphDataValue!![dataIndex].jArrayGraphData!!.getJSONObject(j)

                        // A non-null XpropertyName places the bar by its own x field, shifted
                        // right by half a step; otherwise the x comes from jsonArrData at the same
                        // index j and is shifted left by half a step plus 30.
                        val xValue = if (XpropertyName != null) {
                            getXLocation(jo.getString(xFieldName)) + verticalStepSize / 2 + (if (graphTitle == GraphTitle.SLEEP.toString() && isDayDataMode) resources.getDimension(com.intuit.ssp.R.dimen._8ssp) else 0f)
                        } else {
                            val firstXLine = xLineValues!!.getJSONArray("XLineValues").getJSONObject(0)
                            // Both the data field and xFieldName are parsed with toInt here, so a
                            // non-numeric value throws NumberFormatException, which the
                            // JSONException catch does not handle.
                            getXLocationBaseOnData(
                                jsonArrData!!.getJSONObject(j).getString(firstXLine.getString("field")).toInt(),
                                xFieldName.toInt()
                            ) - verticalStepSize / 2 + 30
                        }

                        // Y position: when maxRange is "0" every bar gets the same fixed top, so
                        // an all-zero range still draws at a constant height instead of scaling by
                        // zero.
                        val y: Float = if (yAxisType != "time") {
                            if (maxRange == "0") {
                                yPadding + innerPaddingTop + sleepTargetLineWidth + (innerPaddingTop / 2) + singleYPoint
                            } else {
                                getYLocationForBarGraph(jo.getString(YpropertyName).toFloat(), bottomEndLine).toFloat()
                            }
                        } else {
                            // a point without a time value is skipped
                            val value: String? = try {
                                jo.getString(YpropertyName)
                            } catch (e: JSONException) {
                                // A JSONException from getString skips only this point; the loop
                                // moves on to the next j instead of reaching the outer catch.
                                continue
                            }

                            if (maxRange == "0") yPadding + innerPaddingTop + sleepTargetLineWidth + (innerPaddingTop / 2) + singleYPoint
                            else getYLocationForBarGraph(getMinuteFromTime(value!!) / 60f, bottomEndLine).toFloat()
                        }

                        // Sleep status is only looked up outside day mode; in day mode isSleeping
                        // is always false.
                        val isSleeping =
                            if (graphTitle == GraphTitle.SLEEP.toString() && !isDayDataMode) getSleepStatus(
                                arrGraphDataValue!!,
                                j
                            ) else false

                        // Sleep day mode draws one column per point whose height depends on Yvalue
                        // 1, 2 or 3; Yvalue 0 gives an empty RectF and nothing is drawn for it.
                        val rectF = if (graphTitle == GraphTitle.SLEEP.toString() && isDayDataMode) {

                            var y1 = 0f

                            when {
                                jo.getInt("Yvalue") == 3 -> {
                                    // Levels 3, 2 and 1 put the top at three, two and one
                                    // yPadding, each nudged by 2sdp, so a higher Yvalue gives a
                                    // lower top edge on screen.
                                    y1 = (yPadding * 3) + resources.getDimension(com.intuit.sdp.R.dimen._2sdp)
                                }
                                jo.getInt("Yvalue") == 2     -> {
                                    y1 = (yPadding * 2) - resources.getDimension(com.intuit.sdp.R.dimen._2sdp)
                                }
                                jo.getInt("Yvalue") == 1     -> {
                                    y1 = (yPadding * 1) + resources.getDimension(com.intuit.sdp.R.dimen._2sdp)
                                }
                            }

                            if (jo.getInt("Yvalue") != 0) {

                                RectF(
                                    xValue - resources.getDimension(com.intuit.sdp.R.dimen._3sdp) * 1,
                                    y1,
                                    xValue,
                                    (bottomEndLine + (innerPaddingBottom / 3)).toFloat()
                                )

                            } else {

                                RectF()
                            }

                        } else if (graphTitle != GraphTitle.ACTIVITY.toString() && !(graphTitle == GraphTitle.SLEEP.toString() && dataIndex == 0) && !(graphTitle == GraphTitle.SLEEP.toString() && isSleeping)) {
                            val endPointX = xValue - resources.getDimension(com.intuit.sdp.R.dimen._3sdp)
                            val startPointX = xValue + resources.getDimension(com.intuit.sdp.R.dimen._3sdp)
                            val endY = if (graphTitle == GraphTitle.SLEEP.toString() && this.currentXAxisLoadFor.value == GraphXAxis.MONTH.value) {
                                bottomEndLine + (innerPaddingBottom / 3)
                            } else {
                                if (graphTitle == GraphTitle.ACTIVITY.toString() && yAxisType != "time" && (currentXAxisLoadFor.value
                                            == GraphXAxis.DAY.value
                                            || currentXAxisLoadFor.value
                                            == GraphXAxis.MONTH.value)
                                ) {
                                    bottomEndLine + (innerPaddingBottom / 3)
                                } else {
                                    visibleGraphHeight + innerPaddingBottom
                                }
                            }

                            RectF(endPointX, y, startPointX, endY.toFloat())
                        } else {
                            val y2 = y + resources.getDimension(com.intuit.sdp.R.dimen._2sdp)

                            RectF(
                                xValue - resources.getDimension(com.intuit.sdp.R.dimen._3sdp) * 1,
                                y2,
                                xValue +
                                        resources.getDimension(com.intuit.sdp.R.dimen._3sdp) * 1,
                                (if (graphTitle == GraphTitle.SLEEP.toString() && this.currentXAxisLoadFor.value == GraphXAxis.MONTH.value) {
                                    bottomEndLine + (innerPaddingBottom / 3)
                                } else {
                                    if (graphTitle == GraphTitle.ACTIVITY.toString() && yAxisType != "time" && (currentXAxisLoadFor.value == GraphXAxis.DAY.value || currentXAxisLoadFor.value == GraphXAxis.MONTH.value)) {
                                        bottomEndLine + (innerPaddingBottom / 3)
                                    } else {
                                        visibleGraphHeight + innerPaddingBottom
                                    }
                                }).toFloat()
                            )
                        }

                        // In sleep day mode the color comes from the Yvalue level (3, 2, 1 map to
                        // colorsData 0, 1, 2, any other value to 2); otherwise each data series
                        // uses colorsData at its own index, so colorsData needs at least as many
                        // entries as arrGraphDataValue.
                        val barColor: Int = if (graphTitle == GraphTitle.SLEEP.toString() && isDayDataMode) {

                            ContextCompat.getColor(
                                mainContext!!, when {
                                    arrGraphDataValue!![dataIndex].jArrayGraphData!!.getJSONObject(j).getInt("Yvalue") == 3 -> colorsData!![0]
                                    arrGraphDataValue!![dataIndex].jArrayGraphData!!.getJSONObject(j).getInt("Yvalue") == 2 -> colorsData!![1]
                                    arrGraphDataValue!![dataIndex].jArrayGraphData!!.getJSONObject(j).getInt("Yvalue") == 1 -> colorsData!![2]
                                    else                                                                                    -> colorsData!![2]
                                }
                            )
                        } else {
                            ContextCompat.getColor(mainContext!!, colorsData!![dataIndex])
                        }
                        // Two paints of the same color are kept: one for the rectangle body and
                        // one for the half-circle cap.
                        val localPaint = Paint()
                        localPaint.style = Paint.Style.FILL_AND_STROKE
                        localPaint.color = barColor

                        val localPaint2 = Paint()
                        localPaint2.color = barColor
                        localPaint2.style = Paint.Style.FILL_AND_STROKE

                        if (graphTitle == GraphTitle.SLEEP.toString() && isDayDataMode) {

                            if (arrGraphDataValue!![dataIndex].jArrayGraphData!!.getJSONObject(j).getInt("Yvalue") != 0) {
                                mainCanvas!!.drawRect(rectF, localPaint)

                                // The cap is a 180-degree arc starting at 180, meaning the upper
                                // half of an oval, drawn over the top edge of the bar.
                                mainCanvas!!.drawArc(
                                    xValue - resources.getDimension(com.intuit.sdp.R.dimen._3sdp),
                                    rectF.top - resources.getDimension(
                                        com.intuit.sdp.R.dimen._1sdp
                                    ),
                                    xValue,
                                    rectF.top + resources.getDimension(
                                        com.intuit.sdp.R.dimen._3sdp
                                    ),
                                    180f,
                                    180f,
                                    true,
                                    localPaint2
                                )
                            }
                        } else {
                            // heightDiff is an absolute value, so the >= 0 test below always
                            // passes and only the value checks decide whether a bar is drawn.
                            val heightDiff = abs(visibleGraphHeight - y)
                            // Values holding ":" are times: "00:00" draws nothing. Other values
                            // draw only when greater than zero, so zero and negative bars are
                            // skipped.
                            if (jo.getString(YpropertyName).contains(":")) {
                                if (heightDiff >= 0f && jo.getString(YpropertyName) != "00:00") {

                                    mainCanvas!!.drawRect(rectF, localPaint)

                                    if (graphTitle == GraphTitle.ACTIVITY.toString() || (graphTitle == GraphTitle.SLEEP.toString() && dataIndex == 0) || (graphTitle == GraphTitle.SLEEP.toString() && isSleeping)) {
                                        mainCanvas!!.drawArc(
                                            xValue - resources.getDimension(
                                                com.intuit.sdp.R.dimen._3sdp
                                            ),
                                            y,
                                            xValue + resources.getDimension(
                                                com.intuit.sdp.R.dimen._3sdp
                                            ),
                                            y + resources.getDimension(
                                                com.intuit.sdp.R.dimen._4sdp
                                            ),
                                            180f,
                                            180f,
                                            true,
                                            localPaint2
                                        )
                                    }
                                }
                            } else if (jo.getString(YpropertyName).toFloat() > 0f && heightDiff >= 0f) {

                                mainCanvas!!.drawRect(rectF, localPaint)

                                if (graphTitle == GraphTitle.ACTIVITY.toString() || (graphTitle == GraphTitle.SLEEP.toString() && dataIndex == 0) || (graphTitle == GraphTitle.SLEEP.toString() && isSleeping)) {
                                    // Numeric bars use a 6sdp cap while time bars above use 4sdp.
                                    mainCanvas!!.drawArc(
                                        xValue - resources.getDimension(
                                            com.intuit.sdp.R.dimen._3sdp
                                        ),
                                        y,
                                        xValue + resources.getDimension(
                                            com.intuit.sdp.R.dimen._3sdp
                                        ),
                                        y + resources.getDimension(
                                            com.intuit.sdp.R.dimen._6sdp
                                        ),
                                        180f,
                                        180f,
                                        true,
                                        localPaint2
                                    )
                                }
                            }
                        }
                    }
                    // One location entry is added per data series inside each chart property, and
                    // the list it wraps is always empty.
                    xyLocation!!.add(GraphViewXYLocation(arrPointsForSingleColumn))
                }
            }
        } catch (e: JSONException) {
            log.error(" $fileTAG drawBarChart() ", e)
        }
    }
}
