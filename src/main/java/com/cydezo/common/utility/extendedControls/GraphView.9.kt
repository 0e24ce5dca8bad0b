package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.TextUtils
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.util.Pair

import com.obbetia.connect.healthmanager.core.util.Constants
import com.dalnenor.bleapi.R
import com.cydezo.common.utility.graphHelper.GraphDataKT
import java.util.ArrayList
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger

/**
 * Custom view that draws graphs on a canvas
 */
open class GraphView(context: Context) : View(context) {

    private var mainContext: Context? = null
    private val fileTAG = this::class.java.simpleName.toString()
    private val log: Logger = logger()

    private var canvasHeight = 0
    private var canvasWidth = 0
    private var innerPaddingLeft = 0
    private var arrGraphDataValue: ArrayList<GraphDataKT>? = null
    private var currentXAxisLoadFor: GraphXAxis? = null
    private var majorLineColor = 0
    private var lineColor = 0
    private var blackColor: String? = null
    private var fontSize = 0
    private var fontStyle: String? = null
    private var fontName: String? = null
    private var graphTitle: String? = null
    private var isTargetLineDataDisplay = false
    private var visibleGraphWidth = 0f
    private var verticalStepSize = 0f
    private var innerPaddingTop = 0
    private var singleYPoint = 0f
    private var maxRange: String? = null
    private var mainCanvas: Canvas? = null
    private var bottomEndLine = 0
    private var visibleGraphHeight = 0f
    private var bpGraphYAxisVerticalPair: ArrayList<Pair<Float, Double>>? = null
    private var yPadding = 0


    /**
     * Enum values for XAxis titles
     */
    enum class GraphXAxis constructor(var value: Int, var grouping: Int) {
        /**
         * value is the number of slots on the X axis. grouping is how many slots share one label
         * step, e.g. DAY has 24 hours in groups of 4.
         */
        DAY(24, 4), WEEK(7, 1), MONTH(31, 7), YEAR(12, 1);
    }


    /**
     * Enum values for presenting Graph title to display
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
        },
    }

    /**
     * get height for bottom bar
     */
    fun heightBottomAddValue(): Int {
        val displayMetrics = this.resources.displayMetrics
        val screenHWDHeight = displayMetrics.densityDpi
        val screenHeightdensityDpi = screenHWDHeight.toDouble()

        // Extra bottom space in raw pixels, chosen by density bucket. Densities below 160 get 0.
        return if (screenHeightdensityDpi >= 160 && screenHeightdensityDpi < 240) {
            10
        } else if (screenHeightdensityDpi >= 240 && screenHeightdensityDpi < 280) {
            15
        } else if (screenHeightdensityDpi >= 280 && screenHeightdensityDpi < 320) {
            15
        } else if (screenHeightdensityDpi >= 320 && screenHeightdensityDpi < 360) {
            15
        } else if (screenHeightdensityDpi >= 360 && screenHeightdensityDpi < 400) {
            45
        } else if (screenHeightdensityDpi >= 400 && screenHeightdensityDpi < 420) {
            45
        } else if (screenHeightdensityDpi >= 420 && screenHeightdensityDpi < 480) {
            60
        } else if (screenHeightdensityDpi >= 480 && screenHeightdensityDpi < 560) {
            60
        } else if (screenHeightdensityDpi >= 560 && screenHeightdensityDpi < 640) {
            60
        } else if (screenHeightdensityDpi >= 640) {
            60
        } else {
            0
        }

    }

    /**
     * get sleeping time in minutes from calculated time
     */
    fun getMinuteFromTime(timeString: String): Int {
        var minute = 0
        try {
            // Expects "H:mm" or "HH:mm". A missing minute part or a non-numeric part throws, and
            // the catch then returns 10 instead of a parsed value.
            val timePart = timeString.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val hrs: Int = Integer.parseInt(timePart[0])
            val mins: Int = Integer.parseInt(timePart[1])
            val cal = Calendar.getInstance()
            // Calendar is lenient here, so hour 24 rolls over to hour 0 of the next day. That is
            // why "24:00" is special-cased below to give 1440 rather than 0.
            cal.set(2007, 1, 1, hrs, mins)
            val localHours = cal.get(Calendar.HOUR_OF_DAY)
            val localMinute = cal.get(Calendar.MINUTE)

            // The compare is on the exact string, so "24:0" does not match and falls through to
            // the rolled-over value of 0.
            if (timeString == "24:00") {
                minute = 1440
            } else {
                minute = localHours * 60 + localMinute
            }

        } catch (exception: Exception) {
            return 10
        }

        return minute
    }

    /**
     * Horizontal graph line width
     */
    val horizontalLineWidth: Float
        get() = this.resources.getDimension(com.intuit.sdp.R.dimen._2sdp)


    /**
     * get goal value from jsonObject
     */
    @Throws(JSONException::class)
    fun parseGoalData(jobjdata: JSONObject): Float {
        // The goal key depends on the graph title and, for weight, on the unit format. Any other
        // title or format yields 0, which callers treat as "no goal".
        val goalValue = if (this.graphTitle.equals(
                GraphTitle.WEIGHT.toString(),
                ignoreCase = false
            )
        ) {
            if (Constants.METRIC_FORMAT == "Metric")
                jobjdata.getDouble("GoalValueKg").toFloat()
            else if (Constants.METRIC_FORMAT == "Imperial")
                jobjdata.getDouble("GoalValueLb").toFloat()
            else
                0f
        } else
            if (this.graphTitle.equals(
                    GraphTitle.ACTIVITY.toString(),
                    ignoreCase = false
                )
            )
                jobjdata.getDouble("StepCaloriesGoalValue").toFloat()
            else
                if (this.graphTitle.equals(GraphTitle.SLEEP.toString(), ignoreCase = false))
                    jobjdata.getDouble("SleepGoalValue").toFloat()
                else
                    0f
        return goalValue
    }


    /**
     * check loop through jsonArray and get goal value from jsonObject
     * itemData for get index of jsonArray
     */
    fun getNextGoal(jArrayGraphData: JSONArray?, itemData: Int): Float {
        var nextGoal = 0.0f
        try {
            val totalItems = jArrayGraphData!!.length()
            //check  from current to next
            for (i in itemData until totalItems) {
                val jobjdata = jArrayGraphData.getJSONObject(i)
                nextGoal = this.parseGoalData(jobjdata)
                // A positive goal ends the scan right away. Later entries are only reached when
                // the current one carries no goal.
                if (nextGoal <= 0.0f) {
                    if (itemData == 0 && !this.graphTitle.equals(
                            GraphTitle.WEIGHT.toString(),
                            ignoreCase = false
                        )
                    ) {

                        //get 1st goal value based on index zero to list
                        val totalItemsGraphData = jArrayGraphData.length()
                        // Only for the first item: the earliest positive goal anywhere in the list
                        // fills the leading gap, so the line starts at column zero.
                        for (j in 0 until totalItemsGraphData) {
                            val jobjdata1 = jArrayGraphData.getJSONObject(j)
                            nextGoal = this.parseGoalData(jobjdata1)
                            if (nextGoal > 0.0f)
                                return nextGoal
                        }

                    } else {
                        //find previous goal
                        for (j in i downTo 0) {
                            val jobjdata1 = jArrayGraphData.getJSONObject(j)
                            val goalrecent = this.parseGoalData(jobjdata1)
                            if (goalrecent > 0.0f) {
                                return goalrecent
                            }
                        }

                        // For weight, a missing earlier goal ends the search with 0 instead of
                        // trying later items.
                        if (this.graphTitle.equals(
                                GraphTitle.WEIGHT.toString(),
                                ignoreCase = false
                            )
                        )
                            return nextGoal
                    }


                } else {
                    break
                }
            }

        } catch (ex: Exception) {
            log.error("$fileTAG :getNextGoal() ", ex)
        }
        return nextGoal
    }

    /**
     * set target line for weight,sleep,activity
     */
    fun setTargetLineWeightSleepActivity() {
        // Draws one short horizontal goal segment per data item. Items whose resolved goal is not
        // positive are skipped when drawing.
        if (isTargetLineDataDisplay) {
            for (m in 0 until arrGraphDataValue!!.size) {
                val totalItemsGraph = arrGraphDataValue!![m].jArrayGraphData!!.length()
                val horizontal = verticalStepSize
                for (itemData in 0 until arrGraphDataValue!![m].jArrayGraphData!!.length()) {
                    try {
                        val jobjdata = arrGraphDataValue!![m].jArrayGraphData!!.getJSONObject(itemData)
                        val bloodPressureValue = this.getNextGoal(
                                arrGraphDataValue!![m].jArrayGraphData, itemData)
                        val paintLine = Paint()
                        val mPath = Path()
                        paintLine.style = Paint.Style.STROKE
                        paintLine.strokeWidth = this.horizontalLineWidth
                        paintLine.color = ContextCompat.getColor(mainContext!!,
                                R.color.activity_sleep_target_line)

                        // y position of the goal line
                        val targetLineY = if (this.graphTitle.equals(GraphTitle.SLEEP.toString(),
                                        ignoreCase = false)) {

                            // maxRange "0" means no scale, so the line is pinned one step below
                            // the top offset.
                            if (maxRange == "0")
                                (innerPaddingTop + yPadding + innerPaddingTop / 2).toFloat() + singleYPoint
                            else
                                (innerPaddingTop + yPadding + innerPaddingTop / 2).toFloat() + singleYPoint * (maxRange!!.toInt() * 60 - this.getMinuteFromTime(
                                        com.obbetia.connect.healthmanager.core.util.Utilities.convertMinutesIntoTime(
                                                bloodPressureValue.toInt(), true)))

                        } else {
                            if (maxRange == "0")
                                (innerPaddingTop + yPadding + innerPaddingTop / 2).toFloat() + singleYPoint
                            else
                                this.getYLocationForBarGraph(bloodPressureValue, bottomEndLine).toFloat()
                        }
                        val nextPointValue = if (currentXAxisLoadFor == GraphXAxis.DAY)
                            innerPaddingLeft.toDouble()
                        else if (currentXAxisLoadFor == GraphXAxis.MONTH) {
                            // Month positions come from the item's "X" day, centred in its column.
                            val contentDay = jobjdata.getString("X")
                            this.getXLocation(contentDay).toDouble() + (verticalStepSize / 2).toDouble()
                        } else
                            ((itemData + 1) * horizontal).toDouble() + innerPaddingLeft.toDouble() - (visibleGraphWidth / totalItemsGraph).toDouble()

                        // Month segments are 8sdp wide, centred on the column (4sdp to each side).
                        mPath.moveTo((if (currentXAxisLoadFor == GraphXAxis.MONTH) nextPointValue.toFloat() - this.resources.getDimension(com.intuit.sdp.R.dimen._4sdp) else nextPointValue.toFloat()), targetLineY)

                        // Day graphs draw one segment across the full width. Other axes end the
                        // segment one step or 4sdp past the start.
                        val nextPointEnd = (if (currentXAxisLoadFor == GraphXAxis.DAY)
                            canvasWidth
                        else if (currentXAxisLoadFor == GraphXAxis.MONTH) nextPointValue + this.resources.getDimension(com.intuit.sdp.R.dimen._4sdp) else nextPointValue + horizontal).toFloat()
                        mPath.lineTo(nextPointEnd, targetLineY)

                        if (bloodPressureValue > 0) {
                            mainCanvas!!.drawPath(mPath, paintLine)
                        }

                    } catch (ex: JSONException) {
                        log.error("$fileTAG :getXLocationBaseOnDataNew$ex")
                    }

                }
            }
        }
    }

    /**
     * get y point for calculation for y location with help of actual value
     */
    fun getYLocationForBarGraph(actualValue: Float, bottomEndPosition: Int): Double {
        val yLocation = 0.0
        if (actualValue <= 0.0f)
            return yLocation

        for (i in 0 until this.bpGraphYAxisVerticalPair!!.size) {

            // Below the first pair, the value is interpolated between that pair and the bottom
            // line, where the value is zero. For example, pair (100, 50.0), bottom 300 and value
            // 60 give 50 + 40 * 250 / 100 = 150.
            if (i == 0 && actualValue <= bpGraphYAxisVerticalPair!![i].first) {
                val indexTop = bpGraphYAxisVerticalPair!![i].first.toDouble()
                val bpValueDifference = (bpGraphYAxisVerticalPair!![i].first - actualValue).toDouble()
                val topEndPosition = bpGraphYAxisVerticalPair!![i].second
                return topEndPosition + (bpValueDifference * (bottomEndPosition - topEndPosition)) / indexTop
            } else if (actualValue >= bpGraphYAxisVerticalPair!![i].first) {
                // Values at or above the last pair are clamped to its y.
                if (i + 1 >= bpGraphYAxisVerticalPair!!.size) {
                    // Last position
                    return bpGraphYAxisVerticalPair!![i].second

                } else if (actualValue < bpGraphYAxisVerticalPair!![i + 1].first) {

                    // Linear interpolation between neighbouring pairs. For example, (100, 50) and
                    // (200, 10) with value 150 give 50 - 50 * 40 / 100 = 30.
                    val topValueDifference = (bpGraphYAxisVerticalPair!![i + 1].first - bpGraphYAxisVerticalPair!![i].first).toDouble()
                    val bpValueDifference = actualValue - bpGraphYAxisVerticalPair!![i].first.toDouble()
                    val topEndPosition = bpGraphYAxisVerticalPair!![i].second
                    return topEndPosition - (bpValueDifference * (topEndPosition - bpGraphYAxisVerticalPair!![i + 1].second)) / topValueDifference
                }
            }
        }

        // Reached only if the list is empty or the values are not ascending, and then gives 0.
        return yLocation
    }

    /**
     *  canvas width includes in setting graph view to screen
     */
    private fun setCanvasWidth(canvasWidthValue: Int) {
        canvasWidth = canvasWidthValue
    }

    /**
     *  canvas height includes in setting graph view to screen
     */
    private fun setCanvasHeight(canvasHeightValue: Int) {
        if (mainContext != null)
            // The argument is ignored. The height is always 205dp converted to pixels, and stays 0
            // while mainContext is null.
            canvasHeight = Math.round(this.convertDpToPixel(205f, mainContext!!))
    }

    /**
     *  set visible graph width
     */
    fun setVisibleGraphWidth(visibleGraphWidth: Float) {
        this.visibleGraphWidth = visibleGraphWidth
    }

    /**
     *  set visible graph height
     */
    fun setVisibleGraphHeight(visibleGraphHeight: Float) {
        this.visibleGraphHeight = visibleGraphHeight
    }

    /**
     *  set color includes for bar graph internal lines
     */
    fun setMajorLineColor(majorLineColor: String?) {
        // Null or empty input falls back to blackColor. Color.parseColor throws if the chosen
        // string is not a valid color.
        this.majorLineColor = Color.parseColor(if (majorLineColor == null || TextUtils.isEmpty(majorLineColor)) blackColor else majorLineColor)
    }

    /**
     *  set font size
     */
    private fun setFontSize(fontSize: Int) {
        this.fontSize = fontSize
    }


    /**
     *  set line color for bar graph
     */
    fun setBarGraphLineColor(lineColor: String?) {
        this.lineColor = Color.parseColor(if (lineColor == null || TextUtils.isEmpty(lineColor)) blackColor else lineColor)
    }


    /**
     *  set font style
     */
    private fun setFontStyle(fontStyle: String?) {
        this.fontStyle = (if (TextUtils.isEmpty(fontStyle)) fontStyle else "bold") ?: "bold"
    }

    /**
     *  set font name
     */
    private fun setFontName(fontName: String?) {
        // Null or empty names fall back to "fontName_inter_medium".
        this.fontName = if (TextUtils.isEmpty(fontName)) "fontName_inter_medium" else fontName
    }

}
