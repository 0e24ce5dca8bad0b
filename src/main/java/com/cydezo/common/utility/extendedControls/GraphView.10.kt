package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import com.dalnenor.bleapi.R
import com.cydezo.common.utility.graphHelper.GraphDataKT
import com.cydezo.common.utility.graphHelper.GraphViewTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger

open class GraphView : View {
    internal var Tag = javaClass.simpleName

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var minimumXGraphRange: Float = 0.toFloat()
    internal var maximumXGraphRange: Float = 0.toFloat()
    internal var yLeftMinimumRange: Int = 0
    internal var yLeftMaximumRange: Int = 0
    internal var yLeftDisplayFormat = ""
    internal var labelOnXAxis: Boolean = false
    internal var isPoint: Boolean = false



    private var hour12: Boolean = false
    internal var color: Int = 0
    internal var yAxisNumberFormat: String? = null
    private var xLegendLabel: String? = null
    private var yLegendLabel: String? = null
    internal var minRange: String? = null
    internal var maxRange: String? = null
    internal var xAxisType: String? = null
    internal var yAxisType: String? = null
    internal var gap: Int = 0

    internal var xMinRange: Int = 0
    internal var xMaxRange: Int = 0


    fun setyAxisNumberFormat(yAxisNumberFormat: String?) {
        var number = yAxisNumberFormat
        // Null or empty input falls back to "decimal", so yAxisNumberFormat is non-null after this
        // setter runs.
        if (yAxisNumberFormat == null || TextUtils.isEmpty(yAxisNumberFormat))
            number = "decimal"
        this.yAxisNumberFormat = number
    }

    fun setBarGraphXLegendLabel(xLegendLabel: String?) {
        this.xLegendLabel = xLegendLabel
    }

    fun setBarGraphYLegendLabel(yLegendLabel: String?) {
        this.yLegendLabel = yLegendLabel
    }

    fun setHour12(hour12: Boolean) {
        this.hour12 = hour12
    }

    fun setPoint(point: Boolean) {
        this.isPoint = point
    }

    fun setBarGraphColor(barGraphColor: String?) {
        var color = barGraphColor
        if (barGraphColor == null || TextUtils.isEmpty(barGraphColor))
            color = blackColor
        // Color.parseColor throws IllegalArgumentException for an unrecognised colour string; only
        // null or empty input falls back to blackColor.
        this.color = Color.parseColor(color)
    }

    internal var backgroundColor: Int = 0
    fun setBarGraphBackgroundColor(barGraphBackgroundColor: String?) {
        var barGraphBackgroundColor = barGraphBackgroundColor
        if (barGraphBackgroundColor == null || TextUtils.isEmpty(barGraphBackgroundColor))
            barGraphBackgroundColor = blackColor
        this.backgroundColor = Color.parseColor(barGraphBackgroundColor)
    }

    internal var yLegendColor: Int = 0
    fun setyLegendColor(yLegendColor: String?) {
        var colorCode = yLegendColor
        if (yLegendColor == null || TextUtils.isEmpty(yLegendColor))
            colorCode = blackColor
        this.yLegendColor = Color.parseColor(colorCode)
    }

    internal var blackColor = "#1E1E1E"
    private lateinit var log: Logger
    private lateinit var fileTAG: String
    private var jsonArrData: JSONArray? = null

    fun setData(jsonArrData: String?) {
        // A null or empty string leaves the previously stored data unchanged rather than clearing
        // it.
        if (!TextUtils.isEmpty(jsonArrData))
            try {
                this.jsonArrData = JSONArray(jsonArrData)
            } catch (e: JSONException) {
                // log and fileTAG are lateinit and never assigned in this class, so reaching this
                // line throws UninitializedPropertyAccessException unless they were set elsewhere.
                // On bad JSON the previous jsonArrData is kept.
                log!!.error("$fileTAG :setyLegendColor$e")
            }

    }

    internal var xLineValues: JSONObject? = JSONObject()
    /**
     * Method is used for set x line value data
     */
    private fun setXLineValues() {
        val jsonObjXLValues = JSONObject()
        val jsonArrayXL = JSONArray()
        try {
            val jsnObjXL = JSONObject()
            jsnObjXL.put("field", "X")
            val jsonLabels = JSONObject()
            jsonLabels.put("Color", "#fff")
            jsonLabels.put("display", "onAxisLine")
            jsnObjXL.put("labels", jsonLabels)
            jsonArrayXL.put(jsnObjXL)
            jsonObjXLValues.put("XLineValues", jsonArrayXL)
        } catch (e: JSONException) {
            xLineValues = null
            log!!.error("$fileTAG :setXLineValues$e")
            // Returning here keeps the null set above from being overwritten by the partly built
            // object.
            return@setXLineValues
        }

        xLineValues = jsonObjXLValues

    }

    /**
     * Method is used for set property of xLine For BarGraph
     */
    private fun setXLineValuesForBarGraph() {
        val jsnArrObjXLVal = JSONArray()
        val jsnObjXLVal = JSONObject()
        val jsonArrayXL = JSONArray()
        try {
            val jsnObjXL = JSONObject()
            jsnObjXL.put("field", "X")
            val jsnObject = JSONObject()
            jsnObject.put("Color", "#fff")
            jsnObjXL.put("labels", jsnObject)
            jsonArrayXL.put(jsnObjXL)
            jsnObjXLVal.put("XLineValues", jsonArrayXL)
            jsnArrObjXLVal.put(jsnObjXLVal)
            // Assigned inside the try, so on success xLineValues holds the inner object, not the
            // wrapping array that is only logged.
            xLineValues = jsnObjXLVal
            Log.i("-jsonArrayXL-", jsnArrObjXLVal.toString())
        } catch (e: JSONException) {
            xLineValues = null
            log!!.error("$fileTAG :setXLineValuesForBarGraph$e")
        }

    }


    private var isTargetLineDataDisplay: Boolean = false
    private var isDayDataMode: Boolean = false
    private var arrGraphDataValue: ArrayList<GraphDataKT>? = null
    private var targetDataValue: Float = 0.toFloat()


    /**
     * Method is used for set Target Line Value.@param targetDataValue
     */
    fun setTargetValue(targetDataValue: Float) {
        this.targetDataValue = targetDataValue
    }

    /**
     * Method is used for target line display or not.
     */
    fun setTargetLineDisplay(isTargetLineDataDisplay: Boolean) {
        this.isTargetLineDataDisplay = isTargetLineDataDisplay
    }

    fun setDayMode(isDayDataMode: Boolean) {
        this.isDayDataMode = isDayDataMode
    }

    fun setArrGraphData(arrGraphDataValue: ArrayList<GraphDataKT>) {
        this.arrGraphDataValue = arrGraphDataValue
        // Only this setter triggers a redraw; the other setters take effect on the next
        // invalidate.
        invalidate()
    }

    internal var isVerticalLineBetPointsDraw: Boolean = false
    fun setVerticalLineBetPoints(isVerticalLineBetPointsData: Boolean) {
        this.isVerticalLineBetPointsDraw = isVerticalLineBetPointsData
    }

    //JSON Chart Data Object
    private var chartDataProperty: JSONObject? = JSONObject()
    /**
     * Method is used for set property of chart like lines, color, legends, etc.
     */
    private fun setChartDataProperty() {
        val jsonObjChart = JSONObject()
        // chartDataProperty is replaced before filling, so a failure part-way leaves it null here,
        // while the bar-graph variant keeps the partly filled object.
        chartDataProperty = jsonObjChart
        try {
            jsonObjChart.put("chartType", "line")
            val jsonArrChartProperty = JSONArray()
            val jsnObjChart = JSONObject()
            jsnObjChart.put("lineColor", "#ffffff")
            jsnObjChart.put("lineThickness", 4)
            jsnObjChart.put("lineLegend", "Test")
            jsnObjChart.put("drawLine", true)
            jsnObjChart.put("YpropertyName", "Yvalue")
            jsnObjChart.put("XpropertyName", "")
            jsnObjChart.put("pointColorField", "#f46542")
            jsonArrChartProperty.put(jsnObjChart)
            chartDataProperty!!.put("chartProperty", jsonArrChartProperty)
            chartDataProperty!!.put("showVerticalGrid", true)
        } catch (e: JSONException) {
            log!!.error("$fileTAG :setChartDataProperty$e")
            chartDataProperty = null
        }

    }

    /**
     * Method is used for set property of chart like bars, color, legends, etc. For BarGraph
     */
    private fun setChartDataPropertyForBarGraph() {
        val jsonObjChart = JSONObject()
        // Unlike setChartDataProperty, the catch below does not reset chartDataProperty, so an
        // exception leaves a partly filled object in place.
        chartDataProperty = jsonObjChart
        try {
            jsonObjChart.put("chartType", "stackedColumn")
            val jsonArrChartProperty = JSONArray()
            val jsnObjChart = JSONObject()
            jsnObjChart.put("barColor", "#ffffff")
            jsnObjChart.put("barLegend", "Test")
            jsnObjChart.put("showBarLegend", false)
            jsnObjChart.put("YpropertyName", "Yvalue")
            jsnObjChart.put("XpropertyName", "")
            jsnObjChart.put("pointColorField", "#f46542")
            jsonArrChartProperty.put(jsnObjChart)
            chartDataProperty!!.put("chartProperty", jsonArrChartProperty)
            chartDataProperty!!.put("showVerticalGrid", false)
        } catch (e: JSONException) {
            log.error("Error " + fileTAG + " : setChartDataPropertyForBarGraph() ", e)
        }

    }


    internal var xGapCalculate: Int = 0

    fun setBarXAxisType(xAxisType: String?) {
        var xAxisType = xAxisType
        // Null is normalised to an empty string, so comparisons such as yAxisType == "time" never
        // see null after a setter call.
        xAxisType = if (xAxisType == null || TextUtils.isEmpty(xAxisType)) "" else xAxisType
        this.xAxisType = xAxisType
    }

    fun setBarYAxisType(yAxisType: String?) {
        var yAxisType = yAxisType
        yAxisType = if (yAxisType == null || TextUtils.isEmpty(yAxisType)) "" else yAxisType
        this.yAxisType = yAxisType
    }

    fun setBarMinRange(minRange: String?) {
        var minRange = minRange
        // Missing range defaults to "0" so later parsing has a number to read.
        minRange = if (minRange == null || TextUtils.isEmpty(minRange)) "0" else minRange
        this.minRange = minRange
    }

    fun setBarMaxRange(maxRange: String?, xGap: Int) {
        var maxRange = maxRange
        // The gap is stored even when maxRange is missing.
        setBarGap(xGap)
        maxRange = if (maxRange == null || TextUtils.isEmpty(maxRange)) "0" else maxRange

        this.maxRange = maxRange
        // Time conversion runs only when setBarYAxisType("time") was called before this method;
        // calling it afterwards leaves the ranges as given.
        if (yAxisType == "time") {
            // Requires setBarMinRange to have been called first; minRange is null by default and
            // the !! throws otherwise. A bare hour such as "6" becomes "6:00".
            if (!minRange!!.contains(":")) {
                minRange += ":00"
            }
            // At this point maxRange is the local copy, so a value without ':' gets ":00" appended
            // before parsing; this.maxRange keeps the unsuffixed string only until it is
            // overwritten below.
            if (!maxRange.contains(":")) {
                maxRange += ":00"
            }
            // Only the hour part survives: "6:30" to "18:45" yields minRange "6" and maxRange
            // "18", with the minutes dropped.
            val timeList = calculateTime(minRange!!, maxRange!!)
            this.minRange = timeList[0].startTime.toString()
            this.maxRange = timeList[0].endTime.toString()
        }


    }

    /**
     * Returns a one-element list holding the start hour, end hour and their difference; for "6:00"
     * and "18:00" that is (6, 18, 12). A non-numeric hour throws NumberFormatException.
     */
    private fun calculateTime(minTime: String, maxTime: String): ArrayList<GraphViewTime> {
        val graphViewTimeList = ArrayList<GraphViewTime>()

        // The trailing-empty filter keeps "6:" from producing an empty last element; the hour is
        // always taken from index 0.
        val startHours = minTime.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val startHour = Integer.parseInt(startHours[0])

        val endHours = maxTime.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val endHour = Integer.parseInt(endHours[0])


        val graphViewTime = GraphViewTime(startHour, endHour, endHour - startHour)
        graphViewTimeList.add(graphViewTime)
        return graphViewTimeList
    }

    internal var stepSkipfromX: Int = 0
    internal var stepSkipfromY: Int = 0

    fun setBarStepSkipfromX(stepSkipfromX: Int) {
        this.stepSkipfromX = stepSkipfromX
    }

    fun setBarStepSkipfromY(stepSkipfromY: Int) {
        this.stepSkipfromY = stepSkipfromY
    }

    fun setBarGap(gap: Int) {
        this.gap = gap
    }

    fun setBarXMinRange(xMinRange: Int) {
        this.xMinRange = xMinRange
    }

    fun setBarXMaxRange(xMaxRange: Int) {
        this.xMaxRange = xMaxRange
    }

    private fun setLabelOnXAxis(labelOnXAxis: Boolean) {
        this.labelOnXAxis = labelOnXAxis
    }

    fun convertDpToPixel(dp: Float, context: Context?): Float {
        val resources = context!!.resources
        val metrics = resources.displayMetrics
        // Scales by densityDpi relative to the 160 dpi baseline: 10 dp at 480 dpi gives 30 px.
        return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    internal var yLineRatioData: DoubleArray? = null

    fun setyLineRatioData(data: DoubleArray?) {
        yLineRatioData = data
    }

    internal var pointsSize: Int = 0

    fun setPointSize(size: Int) {
        pointsSize = size
    }

    /**
     * Must be set through setLabelTypeface before it is read, or access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var labelTypeFace: Typeface
    fun setLabelTypeface(fontName: Typeface) {
        labelTypeFace = fontName
    }

    fun setxGapCalculate(xGapCalculate: Int) {
        this.xGapCalculate = xGapCalculate
    }

    internal var defaultGridBarGraphBGColor: Int = 0


    fun setDefaultGridBarGraphColor(defBarColor: Int) {
        // The assignment cannot throw, so the fallback resource id below is never used.
        try {
            this.defaultGridBarGraphBGColor = defBarColor
        } catch (e: Exception) {
            defaultGridBarGraphBGColor = R.color.graph_grid_vertical_line
        }

    }

    fun getStartYaxisPosition(leftInnerPadding: Int): Float {
        // Places the Y axis at five sixths of the padding: 60 px of padding gives 30 + 20 = 50 px.
        return leftInnerPadding / 2f + leftInnerPadding / 3f
    }



    companion object {
        internal val leftYAxisMaxRange: Int = 0
    }

    /**
     * value is the number of X slots per period and grouping the step between labelled slots, e.g.
     * DAY has 24 hourly slots labelled every 4.
     */
    enum class GraphXAxis(var value: Int, var grouping: Int) {

        DAY(24, 4),
        WEEK(7, 1),
        MONTH(31, 7),
        YEAR(12, 1);
    }

    /**
     * toString gives the display name, which differs from name() in case.
     */
    enum class GraphTitle {

        BLOODPRESSURE {
            override fun toString(): String {
                return "BloodPressure"
            }
        },
        WEIGHT {
            override fun toString(): String {
                return "Weight"
            }
        },
        ACTIVITY {
            override fun toString(): String {
                return "Activity"
            }
        },
        SLEEP {
            override fun toString(): String {
                return "Sleep"
            }
        };
    }
}
