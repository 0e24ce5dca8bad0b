package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import com.dalnenor.bleapi.R
import com.cydezo.common.utility.graphHelper.GraphDataKT
import org.json.JSONException
import org.slf4j.Logger

open class GraphView : View {

    var yLineRatioData: DoubleArray? = null
    private var bottomEndLine: Int = 0
    private var currentXAxisLoadFor: GraphXAxis? = null
    var singleYPoint: Float = 0.toFloat()
    private var arrGraphDataValue: ArrayList<GraphDataKT>? = null

    var gridHorizontalLineHeight: Int = 0
    private var centerMargin: Float = 0.toFloat()
    private var upperMargin: Float = 0.toFloat()
    private var lowerMargin: Float = 0.toFloat()
    private var rangeCount: Int = 0

    /**
     * Horizontal step size within the visible graph area
     */
    var horizontalStepSize: Float = 0.toFloat()

    /**
     * Vertical step size within the visible graph area
     */
    var verticalStepSize: Float = 0.toFloat()

    /**
     * Left Inner Padding in graph
     */
    private var innerPaddingLeft: Int = 0

    /**
     * Top Inner Padding in graph
     */
    var innerPaddingTop: Int = 0

    /**
     * Right Inner Padding in graph
     */
    private var innerPaddingRight: Int = 0
    /**
     * Bottom Inner Padding in graph
     */
    private var innerPaddingBottom: Int = 0

    /**
     * Padding added to the y positions in graph
     */
    var yPadding: Int = 0

    /**
     * Visible Width For Graph
     */
    var visibleGraphWidth: Float = 0.toFloat()

    /**
     * Visible Height For Graph
     */
    var visibleGraphHeight: Float = 0.toFloat()

    /**
     * Step skip value on X AXIS
     */
    var stepSkipfromX: Int = 0

    /**
     * Step skip value on Y AXIS
     */
    private var stepSkipfromY: Int = 0

    /**
     * Variable for main Context
     */
    private var mainContext: Context? = null

    /**
     * Variable for canvas
     */
    private var mainCanvas: Canvas? = null

    private var canvasWidth: Int = 0

    private var isDayDataMode: Boolean = false

    private var maxRange: String? = null

    var bpGraphYAxisVerticalPair: ArrayList<Pair<Float, Double>>? = null
        private set
    private var yAxisLabelAndHorizontalLinePosition: Double = 0.toDouble()
    private var graphTitle: String? = null

    private var sleepTargetValue: String? = null

    private lateinit var fileTAG: String
    var xUniqueValues: ArrayList<String>? = null

    private var defaultGridBarGraphBGColor: Int = 0

    private lateinit var log: Logger

    /**
     * Graph titles, compared by their string value when drawing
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
        }
    }

    /**
     * enum which contain graph mode constants used in showing graph according to graph mode
     */
    enum class GraphXAxis private constructor(
        var value: Int, var grouping: Int
    ) {
        DAY(24, 4),
        WEEK(7, 1),
        MONTH(31, 7),
        YEAR(12, 1)
    }

    /**
     * Finds the x location on graph for the given major value and the index of the minor value in the graph data
     *
     * @param xMajorValue major x value to look up in the unique x values
     * @param xMinorValue minor x value to look up in the graph data
     * @return location on graph
     */
    fun getXLocationBaseOnDataNew(xMajorValue: String, xMinorValue: String): Int {
        var location: Int = 0
        var iteratorCurrent = 0
        var currentXValue = 0
        var finalInnerPaddingLeft = 0
        var xLocation = innerPaddingLeft

        //Calculating Base location
        while (xLocation < canvasWidth - innerPaddingRight) {

            if (xUniqueValues!![iteratorCurrent] == xMajorValue) {
                // Scans every series, so currentXValue ends up as the index of the last match
                // across all of them. If nothing matches, it stays 0.
                for (i in 0 until arrGraphDataValue!!.size) {
                    for (j in 0 until arrGraphDataValue!![i].jArrayGraphData!!.length()) {
                        var xPos = ""
                        try {
                            val objectGraph = arrGraphDataValue!![i].jArrayGraphData!!.getJSONObject(j)
                            xPos = objectGraph.getString("X")
                        } catch (e: JSONException) {
                            log.error("$fileTAG :getXLocationBaseOnDataNew$e")
                        }


                        if (xMinorValue == xPos) {
                            currentXValue = j
                        }
                    }
                }
                // The minor index plus one is added as a pixel offset to the column start. For
                // example, a column at 100 with a match at index 2 gives a location of 103.
                finalInnerPaddingLeft = currentXValue + 1
                //Here we get base location on graph when range is match with minor  value
                location = finalInnerPaddingLeft + xLocation
                break
            } else {
                iteratorCurrent = iteratorCurrent + 1
            }

            // The position is truncated to Int on every step, so rounding builds up across
            // columns. For example, with innerPaddingLeft 40 and a step of 30.6, the columns fall
            // at 40, 70, 100 rather than 40, 70.6, 101.2.
            xLocation = (xLocation + verticalStepSize).toInt()
        }
        return location
    }

    /**
     * Draws the background grid bars and the horizontal lines of the graph according to title and mode
     */
    private fun drawGridLines() {
        var paint = Paint()
        var color1 = R.color.graph_grid_vertical_line
        var color2: Int = R.color.graph_grid_vertical_line
        var color2Mode: Int = R.color.graph_grid_vertical_line
        var background: Int = R.color.graph_grid_vertical_line

        var xCurrent = innerPaddingLeft + verticalStepSize
        var iterateCurrent = 0
        var iterateVerticalLine = 0
        var yStart = 0.0f
        var yEnd = (visibleGraphHeight + innerPaddingBottom)
        // Titles are matched by string, so graphTitle must equal one of the GraphTitle string
        // values to get these colours. The day mode swaps the roles of the two colours.
        if (graphTitle == GraphTitle.SLEEP.toString()) {
            color1 = if (isDayDataMode)
                R.color.white
            else
                R.color.sleepBar_bg_lightGray
            color2 = if (isDayDataMode)
                R.color.sleepBar_bg_lightGray
            else
                R.color.white
            background = if (isDayDataMode)
                R.color.sleepBar_bg_lightGray
            else
                R.color.white
            color2Mode = if (isDayDataMode)
                R.color.sleepBar_bg_lightGray
            else
                R.color.white
        } else {
            color1 = if (isDayDataMode)
                R.color.white
            else
                R.color.graph_grid_vertical_line
            color2 = if (isDayDataMode)
                R.color.graph_grid_vertical_line
            else
                R.color.white
            background = if (isDayDataMode)
                R.color.graph_grid_vertical_line
            else
                R.color.white
            color2Mode = if (isDayDataMode)
                R.color.graph_grid_vertical_line
            else
                R.color.white
        }
        paint.color = ContextCompat.getColor(mainContext!!, color2Mode)

        // The four known titles start the bars at yPadding. Any other title also adds
        // innerPaddingTop.
        if (graphTitle == GraphTitle.WEIGHT.toString() ||
            graphTitle == GraphTitle.BLOODPRESSURE.toString() ||
            graphTitle == GraphTitle.ACTIVITY.toString() ||
            graphTitle == GraphTitle.SLEEP.toString()
        ) {
            yStart = yPadding.toFloat()
        } else {
            yStart = (innerPaddingTop + yPadding).toFloat()
        }

        while (xCurrent <= (visibleGraphWidth + innerPaddingLeft * 2)) {
            if (stepSkipfromX > 0) {
                // The post-increment means only every (stepSkipfromX + 1)th column draws a bar.
                // For example, a skip of 3 draws at columns 0, 4 and 8.
                if (iterateVerticalLine++ % (stepSkipfromX + 1) == 0) {

                    //condition for day and week style
                    if (isDayDataMode) {
                        // For the four known titles, the split point sits halfway through the
                        // skipped group. For any other title, it sits one step on, plus half the
                        // left padding.
                        val xtoXR = xCurrent + verticalStepSize * (
                                if (graphTitle == GraphTitle.BLOODPRESSURE.toString() || graphTitle == GraphTitle.WEIGHT.toString() || graphTitle == GraphTitle.ACTIVITY.toString() || graphTitle == GraphTitle.SLEEP.toString())
                                    (stepSkipfromX + 1) / 2.toFloat()
                                else
                                    1f) +
                                (if (
                                    graphTitle == GraphTitle.BLOODPRESSURE.toString() ||
                                    graphTitle == GraphTitle.WEIGHT.toString() ||
                                    graphTitle == GraphTitle.ACTIVITY.toString() ||
                                    graphTitle == GraphTitle.SLEEP.toString()) 0.0f else innerPaddingLeft / 2.0f)


                        // The background rect is painted first, and the color1 rect then overdraws
                        // everything from xtoXR onward, so the two-tone split depends on this
                        // order.
                        paint.color = ContextCompat.getColor(mainContext!!, background)
                        mainCanvas!!.drawRect(
                            xCurrent - verticalStepSize,
                            yStart,
                            xtoXR + verticalStepSize,
                            yEnd,
                            paint
                        )

                        paint.color = ContextCompat.getColor(mainContext!!, color1)
                        mainCanvas!!.drawRect(
                            xtoXR - verticalStepSize,
                            yStart,
                            xCurrent + visibleGraphWidth - verticalStepSize / 3,
                            yEnd,
                            paint
                        )
                    } else {

                        // Each bar extends far to the right and is overdrawn by the next bar, so
                        // only its leading stripe stays visible.
                        val xtoNewX = xCurrent + visibleGraphWidth - verticalStepSize / 3
                        paint.color = ContextCompat.getColor(
                            mainContext!!,
                            if (iterateCurrent % 2 == 0)
                                color1
                            else
                                color2
                        )
                        mainCanvas!!.drawRect(
                            xCurrent - verticalStepSize,
                            yStart,
                            xtoNewX,
                            yEnd,
                            paint
                        )
                    }
                    iterateCurrent++
                }
            } else {
                // With no skipping, the bars alternate between defaultGridBarGraphBGColor and
                // white by column.
                paint.color =
                    if (iterateCurrent % 2 == 0)
                        ContextCompat.getColor(mainContext!!, defaultGridBarGraphBGColor)
                    else
                        ContextCompat.getColor(mainContext!!, R.color.white)

                mainCanvas!!.drawRect(
                    xCurrent - verticalStepSize,
                    yStart,
                    xCurrent + visibleGraphWidth,
                    yEnd,
                    paint
                )
                // Only the year view adds a short tick below each bar, extending a third of
                // heightBottomAddValue past the grid bottom.
                if (currentXAxisLoadFor == GraphXAxis.YEAR) {
                    val paint = Paint()
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 2f
                    paint.color = resources.getColor(R.color.graph_x_axis_vertical_line, null)
                    drawVerticalLineXaxis(
                        paint,
                        xCurrent - verticalStepSize,
                        xCurrent - verticalStepSize,
                        yEnd,
                        (yEnd + heightBottomAddValue() / 3)
                    )
                }
                iterateCurrent++

            }
            xCurrent += verticalStepSize
        }

        // Horizontal Line
        val yPosArray = ArrayList<Double>()
        var i = 0
        val path = Path()
        val p = Paint()
        // This reset is required because getHorizontalLinePosition adds to this field on each
        // call.
        yAxisLabelAndHorizontalLinePosition = 0.0
        if (bpGraphYAxisVerticalPair != null) {
            if (bpGraphYAxisVerticalPair!!.size > 0) {
                bpGraphYAxisVerticalPair?.clear()
            }
        }
        // The first line sits one and a half times innerPaddingTop plus yPadding below the top.
        // The division is integer.
        var mYStart = innerPaddingTop + yPadding + innerPaddingTop / 2
        while (mYStart.toFloat() <= visibleGraphHeight + innerPaddingBottom) {
            if (stepSkipfromY > 0) {
                // When Y skipping is on, only every second line is drawn.
                if (i % 2 == 0) {
                    p.style = Paint.Style.STROKE
                    p.color = ContextCompat.getColor(mainContext!!, R.color.range_horizontal_line)
                    path.moveTo(innerPaddingLeft.toFloat(), mYStart.toFloat())
                    // Week lines stop at the right padding. All other modes run to the canvas
                    // edge.
                    if (currentXAxisLoadFor == GraphXAxis.WEEK)
                        path.lineTo((canvasWidth - innerPaddingRight).toFloat(), mYStart.toFloat())
                    else
                        path.lineTo(canvasWidth.toFloat(), mYStart.toFloat())
                    p.strokeWidth = gridHorizontalLineHeight.toFloat()
                    // A line is drawn only if a full step still fits below it, so the last
                    // position is never drawn.
                    if (mYStart.toFloat() + horizontalStepSize.toFloat() < (visibleGraphHeight + innerPaddingBottom).toFloat()) {
                        mainCanvas!!.drawPath(path, p)
                    }
                }
            } else {
                val yPos = getHorizontalLinePosition(i)
                // In the sleep day view, line index 1 is left out, and lines 0 and 2 use fixed
                // positions derived from yPadding instead of the ratio data.
                if (graphTitle == GraphTitle.BLOODPRESSURE.toString() || graphTitle == GraphTitle.WEIGHT.toString() || graphTitle == GraphTitle.ACTIVITY.toString() || (graphTitle == GraphTitle.SLEEP.toString() && isDayDataMode && i != 1)) {
                    yPosArray.add(yPos)
                    p.style = Paint.Style.STROKE
                    p.color = ContextCompat.getColor(mainContext!!, R.color.range_horizontal_line)
                    p.strokeWidth = gridHorizontalLineHeight.toFloat()
                    if (isDayDataMode && graphTitle == GraphTitle.SLEEP.toString()) {
                        var fixedPos = 0f
                        when (i) {
                            0 -> fixedPos =
                                yPadding.toFloat() * 2 - resources.getDimension(com.intuit.sdp.R.dimen._2sdp)
                            2 -> fixedPos =
                                yPadding.toFloat() * 3 + resources.getDimension(com.intuit.sdp.R.dimen._2sdp)
                        }

                        path.moveTo(innerPaddingLeft.toFloat(), fixedPos)
                        if (currentXAxisLoadFor == GraphXAxis.WEEK)
                            path.lineTo((canvasWidth - innerPaddingRight).toFloat(), fixedPos)
                        else
                            path.lineTo(canvasWidth.toFloat(), fixedPos)
                        if (mYStart.toFloat() + horizontalStepSize.toFloat() < (visibleGraphHeight + innerPaddingBottom).toFloat()) {
                            mainCanvas!!.drawPath(path, p)
                        }
                    } else {
                        path.moveTo(innerPaddingLeft.toFloat(), yPos.toFloat())
                        if (currentXAxisLoadFor == GraphXAxis.WEEK)
                            path.lineTo((canvasWidth - innerPaddingRight).toFloat(), yPos.toFloat())
                        else
                            path.lineTo(canvasWidth.toFloat(), yPos.toFloat())
                        if (mYStart.toFloat() + horizontalStepSize.toFloat() < (visibleGraphHeight + innerPaddingBottom).toFloat()) {
                            mainCanvas!!.drawPath(path, p)
                        }
                    }
                }
            }
            // This keeps the last line start minus its thickness, updated on every pass.
            bottomEndLine = mYStart - gridHorizontalLineHeight

            i++
            mYStart = (mYStart.toFloat() + horizontalStepSize.toFloat()).toInt()
        }
    }

    fun drawVerticalLineXaxis(
        paint: Paint,
        startX: Float,
        endX: Float,
        startY: Float,
        endY: Float
    ) {
        val linePaint = Paint()
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 2f
        linePaint.color = resources.getColor(R.color.graph_x_axis_vertical_line, null)
        mainCanvas!!.drawLine(startX, startY, endX, endY, paint)
    }

    /**
     * Returns the y position of the horizontal line with the given index and moves the running line position on
     *
     * @param i index of the horizontal line
     * @return y position of the line, 0 on error
     */
    fun getHorizontalLinePosition(i: Int): Double {
        val topExtraPadding = innerPaddingTop
        var finalXY = 0.0
        try {
            if (yLineRatioData != null && yLineRatioData!!.size > 0) {
                var margin = 0.0f
                // The first line uses lowerMargin, the line at rangeCount uses upperMargin, and
                // every line between them uses centerMargin.
                margin = if (i == 0)
                    lowerMargin
                else if (i == rangeCount)
                    upperMargin
                else
                    centerMargin
                val yEff = visibleGraphHeight - yPadding
                val ratio = yEff / visibleGraphWidth
                // The width cancels out, so this equals visibleGraphHeight - yPadding. For
                // example, a height of 300 and a yPadding of 20 give 280, and a margin of 0.25
                // then moves the position down by 70.
                val mixEff = visibleGraphWidth.toDouble() * ratio

                yAxisLabelAndHorizontalLinePosition += margin.toDouble() * mixEff

                // Once the accumulated position reaches the usable height, it is pinned to
                // visibleGraphHeight so the lines do not run past the bottom.
                if (yAxisLabelAndHorizontalLinePosition >= mixEff) {
                    yAxisLabelAndHorizontalLinePosition = visibleGraphHeight.toDouble()
                }
            }
            // This is an integer division, so an innerPaddingTop of 10 adds 3.
            finalXY = yAxisLabelAndHorizontalLinePosition + yPadding + (topExtraPadding / 3)
        } catch (ex: java.lang.Exception) {
            log.error("Error " + fileTAG + " : getHorizontalLinePosition() ", ex)
        }
        return finalXY
    }

    /** Draw line in graph for sleep target**/
    fun setSleepTargetLine() {
        // Nothing is drawn when no sleep target is set.
        if (!TextUtils.isEmpty(sleepTargetValue)) {
            val p = Paint()
            val pathSleepTarget = Path()
            val yPos: Float
            p.style = Paint.Style.STROKE
            p.strokeWidth = getHorizontalLineWidth()
            p.color = ContextCompat.getColor(mainContext!!, R.color.activity_sleep_target_line)

            val mYStart: Float

            // This is the same starting offset that drawGridLines uses for its horizontal lines,
            // so the target line sits on the same scale. Integer division applies to
            // innerPaddingTop / 2.
            mYStart = (innerPaddingTop + yPadding + innerPaddingTop / 2).toFloat()
            // A maxRange of "0" places the line one unit below the start. Any other value must
            // parse as an Int, or toInt throws.
            yPos = if (maxRange == "0")
                singleYPoint
            else
                singleYPoint * (maxRange!!.toInt() * 60 - getMinuteFromTime(sleepTargetValue!!))

            val drawingPosition = mYStart + yPos
            pathSleepTarget.moveTo(innerPaddingLeft.toFloat(), drawingPosition)
            if (currentXAxisLoadFor == GraphXAxis.WEEK)
                pathSleepTarget.lineTo((canvasWidth - innerPaddingRight).toFloat(), drawingPosition)
            else
                pathSleepTarget.lineTo(canvasWidth.toFloat(), drawingPosition)
            mainCanvas!!.drawPath(pathSleepTarget, p)
        }
    }

}
