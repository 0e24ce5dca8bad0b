package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.google.gson.Gson
import com.dalnenor.bleapi.R
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.Utility
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections

open class GraphView(context: Context) : View(context){
    /**
     * toString returns the strings that graphTitle is compared against throughout the drawing
     * code.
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

    /**
     * value is the number of slots on the x axis for the period. grouping is a per-period grouping
     * count.
     */
    enum class GraphXAxis(var value: Int, var grouping: Int) {
        DAY(24, 4),
        WEEK(7, 1),
        MONTH(31, 7),
        YEAR(12, 1);
    }
    private var dayPreviousValueXaxis : ArrayList<Float> = ArrayList()
    private var yPadding = 0
    private var innerPaddingLeft = 0
    private var innerPaddingTop = 0
    private var innerPaddingRight = 0
    private var innerPaddingBottom = 0

    private var gap = 0
    private var visibleGraphWidth = 0f
    private var visibleGraphHeight = 0f
    private var singleYPoint = 0f
    private var verticalStepSize  = 0f
    private var stepSkipfromY  = 1
    private var stepSkipfromX  = 1
    private var gridHorizontalLineHeight = 0
    private var xGapCalculate = 0
    private var labelDataColor = 0
    private var horizontalStepSize = 0f
    private var labelOnXAxis = false
    private var labelDataSize = 12f
    private var xLineValues: JSONObject? = JSONObject()
    private var xUniqueValues: ArrayList<String>? = arrayListOf<String>()
    private var yAxisType : String = ""
    private var canvasHeight = 0
    private var isOnlyHourDisplay : Boolean = false
    private var yAxisLabelAndHorizontalLinePosition = 0.0
    private var bpGraphYAxisVerticalPair : ArrayList<Pair<Float, Double>>? = null
    private var isDayDataMode : Boolean = false
    private var mainCanvas: Canvas? = null
    private var mainContext: Context? = null
    private var currentXAxisLoadFor: GraphXAxis = GraphXAxis.DAY
    private var graphTitle: String? = null
    private var minRange: String? = null
    private var maxRange: String? = null
    private var sleepDayModeYaxisLabel: Array<String> = arrayOf()
    private var utilities: Utilities? = null
    private val fileTAG = GraphView::class.java.simpleName
    private val log = LoggerFactory.getLogger(GraphView::class.java)

    /**
     * This draws the x-axis labels and ticks, then the y-axis labels. It also rebuilds
     * bpGraphYAxisVerticalPair, which pairs each y label value with its y position. mainCanvas,
     * maxRange, minRange and xUniqueValues must be set before it is called.
     */
    fun plotAxisLabels() {
        val textPaint = Paint()
        textPaint.isAntiAlias = true
        textPaint.textSize = labelDataSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.style = Paint.Style.FILL
        textPaint.color = labelDataColor
        // Only the i == 0 pass draws anything, so the x labels are drawn once when xLineValues has
        // at least one entry; an empty xLineValues draws no x labels, ticks or day sub-ticks.
        for (i in xLineValues!!.length() - 1 downTo 0) {
            if (i == 0) {
                dayPreviousValueXaxis = arrayListOf<Float>()
                var j = 0
                var k = 0
                var right : Float
                var showLabelText = ""
                var calulatedXAxisX = innerPaddingLeft.toFloat()
                // x walks from the left padding to the right edge of the visible width, one
                // verticalStepSize per slot.
                while (calulatedXAxisX <= visibleGraphWidth + innerPaddingLeft) {
                    if (stepSkipfromX > 0) {
                        if (j == 0) {
                            showLabelText = ""
                            var labelBoundsPaddingX = 0.0f
                            if (labelOnXAxis) {
                                val textBound = Rect()
                                Paint().getTextBounds(showLabelText, 0, showLabelText.length, textBound)
                                labelBoundsPaddingX = -textBound.width() / 2.0f
                            }
                            right = calulatedXAxisX + labelBoundsPaddingX
                            showLabelText = if (j <= xUniqueValues!!.size - 1) {
                                xUniqueValues!!.get(j)
                            } else {
                                ""
                            }
                        } else {
                            // Later passes advance by stepSkipfromX before drawing and by one more
                            // at the loop end. So with stepSkipfromX 2, labels fall at j = 0, 3,
                            // 6, and x moves to match.
                            j += stepSkipfromX
                            calulatedXAxisX += stepSkipfromX*verticalStepSize
                            showLabelText = ""
                            var labelBoundsPaddingX = 0.0f
                            if (labelOnXAxis) {
                                val textBound = Rect()
                                Paint().getTextBounds(showLabelText, 0, showLabelText.length, textBound)
                                labelBoundsPaddingX = -textBound.width() / 2.0f
                            }
                            right = calulatedXAxisX + labelBoundsPaddingX
                            showLabelText = if (j <= xUniqueValues!!.size - 1) {
                                xUniqueValues!!.get(j)
                            } else {
                                ""
                            }
                            // one step past the end shows the last label at the grid position
                            if (j == xUniqueValues!!.size) {
                                showLabelText = xUniqueValues!!.get(xUniqueValues!!.size - 1)
                                right = calulatedXAxisX
                            }
                        }

                    } else {
                        // With no skipping, every slot gets its own label. When labels are not
                        // centred on grid lines, they are moved half a step right so they sit in
                        // the middle of their cell.
                        if (j < xUniqueValues!!.size) {
                            showLabelText = xUniqueValues!!.get(j)
                            val textBound = Rect()
                            Paint().getTextBounds(
                                showLabelText,
                                0,
                                showLabelText.length,
                                textBound
                            )
                            var labelBoundsPaddingX = 0.0f
                            if (labelOnXAxis) {
                                labelBoundsPaddingX = -textBound.width() / 2.0f
                            } else {
                                labelBoundsPaddingX = verticalStepSize / 2
                            }
                            right = calulatedXAxisX + labelBoundsPaddingX
                        } else {
                            showLabelText = ""
                            right = 0.0f
                        }

                    }
                    if (!TextUtils.isEmpty(showLabelText)) {
                        if (xGapCalculate > 0) {
                            // Only j values that are multiples of xGapCalculate keep their text.
                            // For example, with 4 the labels fall at 0, 4, 8 and so on. The draw
                            // call still runs with an empty string for the others.
                            if (j % xGapCalculate != 0) {
                                showLabelText = ""
                            }
                            mainCanvas!!.drawText(
                                showLabelText,
                                right + verticalStepSize,
                                visibleGraphHeight + innerPaddingBottom + heightBottomAddValue(),
                                textPaint
                            )
                        } else if (xGapCalculate == 0 && stepSkipfromX > 0) {
                            // Draw the x-axis label
                            if (graphTitle == GraphTitle.BLOODPRESSURE.toString() && j == xUniqueValues!!.size && !isDayDataMode) {
                                mainCanvas!!.drawText(
                                    showLabelText,
                                    right - Math.round(convertDpToPixel(12f, mainContext)),
                                    visibleGraphHeight + innerPaddingBottom + heightBottomAddValue(),
                                    textPaint
                                )
                            } else  if(graphTitle == GraphTitle.ACTIVITY.toString()) {
                                val textBound = Rect()
                                textPaint.getTextBounds(
                                    showLabelText,
                                    0,
                                    showLabelText.length,
                                    textBound
                                )
                                // An activity label whose right edge would reach past the visible
                                // width is handled here. In day mode only the final label is
                                // pulled left by a third of its width.
                                if((right + textBound.width()) >= visibleGraphWidth) {
                                    // Day mode is matched by slot count, 24, which only DAY has,
                                    // or by the isDayDataMode flag.
                                    if (currentXAxisLoadFor.value == GraphXAxis.DAY.value || isDayDataMode) {
                                        // day mode
                                        if (j == (xUniqueValues!!.size - 1)) {
                                            mainCanvas!!.drawText(
                                                showLabelText,
                                                right - (textBound.width() / 3.0f),
                                                visibleGraphHeight + innerPaddingBottom + heightBottomAddValue(),
                                                textPaint
                                            )
                                        } else {
                                            mainCanvas!!.drawText(
                                                showLabelText,
                                                right,
                                                visibleGraphHeight + innerPaddingBottom + heightBottomAddValue(),
                                                textPaint
                                            )
                                        }
                                        // for rest of the time modes
                                    } else {
                                        mainCanvas!!.drawText(
                                            showLabelText,
                                            right,
                                            visibleGraphHeight + innerPaddingBottom + heightBottomAddValue(),
                                            textPaint
                                        )
                                    }
                                } else {
                                    mainCanvas!!.drawText(
                                        showLabelText,
                                        right,
                                        visibleGraphHeight + innerPaddingBottom + heightBottomAddValue(),
                                        textPaint
                                    )
                                }
                            } else {
                                mainCanvas!!.drawText(
                                    showLabelText,
                                    right,
                                    visibleGraphHeight + innerPaddingBottom + heightBottomAddValue(),
                                    textPaint
                                )
                            }

                            // vertical tick below the x-axis label
                            val paint = Paint()
                            paint.style = Paint.Style.STROKE
                            paint.strokeWidth = 2f
                            paint.color = resources.getColor(R.color.graph_x_axis_vertical_line, null)
                            mainCanvas!!.drawLine(
                                right,
                                visibleGraphHeight + innerPaddingBottom,
                                right,
                                visibleGraphHeight + innerPaddingBottom + heightBottomAddValue() / 3,
                                paint
                            )
                            // In day mode, draw extra ticks between each pair of labelled positions
                            if (currentXAxisLoadFor.value == GraphXAxis.DAY.value || isDayDataMode) {
                                // dayPreviousValueXaxis holds the drawn label positions in
                                // left-to-right order. It is reset at the start of the x pass, so
                                // it only covers the current draw.
                                dayPreviousValueXaxis.add(right)
                                // This skips the label at the left edge, and any first label,
                                // because a sub-tick needs a previous position to its left.
                                if (right != innerPaddingLeft.toFloat() && dayPreviousValueXaxis.size > 1) {
                                    // check loop over on previous all values of X-axis value
                                    // ex X-axis value are [6,8,10,12], here check for 6 between 8, 8 btw 10 and 10 btw 12
                                    for (prevValuePosition in dayPreviousValueXaxis.size - 1 downTo 1) {
                                        //  geting current value and previos value
                                        val gappedFInalMaxVal = dayPreviousValueXaxis[prevValuePosition]
                                        val gappedFinalMainVal = dayPreviousValueXaxis[prevValuePosition - 1]

                                        // step between the extra ticks: a sixth of the gap
                                        val betweenGrid = (gappedFInalMaxVal - gappedFinalMainVal) / 6
                                        var dbVal = dayPreviousValueXaxis[prevValuePosition]
                                        // loop over from current value to previous value position
                                        var loopvalue = 0
                                        while (dbVal >= dayPreviousValueXaxis[prevValuePosition - 1]) {
                                            loopvalue++
                                            // the fourth tick is drawn full length, the others shorter
                                            if (loopvalue == 4) {
                                                // draw x-axis vertical line for new positon value
                                                paint.color =
                                                    resources.getColor(R.color.graph_x_axis_vertical_line, null)
                                                mainCanvas!!.drawLine(
                                                    dbVal,
                                                    visibleGraphHeight + innerPaddingBottom,
                                                    dbVal,
                                                    visibleGraphHeight + innerPaddingBottom + heightBottomAddValue() / 3,
                                                    paint
                                                )
                                            }else {
                                                // draw x-axis vertical line for new positon value
                                                paint.color =
                                                    resources.getColor(R.color.graph_x_axis_vertical_line, null)
                                                mainCanvas!!.drawLine(
                                                    dbVal,
                                                    visibleGraphHeight + innerPaddingBottom,
                                                    dbVal,
                                                    visibleGraphHeight + innerPaddingBottom + heightBottomAddValue() / 3 - 10,
                                                    paint
                                                )
                                            }
                                            // geting next value
                                            dbVal = dbVal - betweenGrid
                                        }
                                    }
                                }
                            }
                        } else {
                            // Draw the x-axis label; the bar paint alternates colours per label
                            if(graphTitle == GraphTitle.ACTIVITY.toString()){
                                mainCanvas!!.drawText(
                                    showLabelText,
                                    right,
                                    visibleGraphHeight + (innerPaddingBottom / 2) + heightBottomAddValue(),
                                    textPaint
                                )
                            } else {
                                mainCanvas!!.drawText(
                                    showLabelText,
                                    right,
                                    visibleGraphHeight + innerPaddingBottom + heightBottomAddValue(),
                                    textPaint
                                )
                            }

                            val verticalBarPaint = Paint()
                            verticalBarPaint.style = Paint.Style.FILL_AND_STROKE
                            verticalBarPaint.strokeWidth = right
                            verticalBarPaint.isAntiAlias = true
                            // k alternates the colour per drawn label, switching between the grid
                            // line colour and white.
                            if (k % 2 == 0) {
                                verticalBarPaint.color =
                                    ContextCompat.getColor(mainContext!!, R.color.graph_grid_vertical_line)
                            } else {
                                verticalBarPaint.color = ContextCompat.getColor(mainContext!!, R.color.white)
                            }
                            k++
                        }
                    }
                    j++
                    calulatedXAxisX += verticalStepSize
                }
            }
        }

        //#######  start y-axis #################
        var newGap = maxRange!!.toInt()
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 2f
        paint.color = labelDataColor
        paint.textSize = labelDataSize
        paint.textAlign = Paint.Align.RIGHT
        paint.isAntiAlias = true
        val timeFormatter : SimpleDateFormat?
        if (isOnlyHourDisplay) {
            timeFormatter = FORMATTER_HELPER.setAndGetDynamicSDF(FORMATTER_HELPER.getTF_HH())
        }else {
            timeFormatter = FORMATTER_HELPER.setAndGetDynamicSDF(FORMATTER_HELPER.getTF_HHmm())
        }

        // y-axis label values paired with their y positions
        bpGraphYAxisVerticalPair = ArrayList()
        yAxisLabelAndHorizontalLinePosition = 0.0
        if (bpGraphYAxisVerticalPair!!.size > 0) bpGraphYAxisVerticalPair?.clear()
        var j = 0
        var yAxisPosition = innerPaddingTop + yPadding + innerPaddingTop / 2
        while (yAxisPosition <= visibleGraphHeight + innerPaddingBottom) {
            // With a maxRange of "0" there is no scale, so every label is pinned to the
            // single-point offset below the top padding.
            if (maxRange == "0") {
                yAxisPosition = (innerPaddingTop + singleYPoint).toInt()
            }
            if (stepSkipfromY >= 1) {
                if (yAxisType == "time") {
                    var hour: String? = null
                    val calendar: Calendar = Calendar.getInstance(FORMATTER_HELPER.getCentralLocale())
                    // An hour of 24 would roll the calendar over to the next day's 00:00, so 24 is
                    // written out literally below.
                    calendar.set(Calendar.HOUR_OF_DAY, newGap)
                    calendar.set(Calendar.MINUTE, 0)
                    if (newGap == 24) {
                        hour = if (isOnlyHourDisplay) {
                            "24"
                        } else {
                            "24:00"
                        }
                    } else {
                        if (isOnlyHourDisplay) {
                            hour = newGap.toString()
                        } else {
                            hour = timeFormatter!!.format(calendar.time).toString()
                        }
                    }

                    val textBound = Rect()
                    paint.getTextBounds(
                        hour,
                        0,
                        hour.length,
                        textBound
                    )
                    // Leading zeros are stripped only in hour-only mode, so "07" becomes "7". The
                    // text bounds were already measured on the unstripped text.
                    if (isOnlyHourDisplay) {
                        if (hour.startsWith("0")) {
                            hour = hour.substring(hour.length - 1)
                        }
                    }
                    // The baseline is set half the text height below the line position, so the
                    // label is vertically centred on its grid line.
                    val yLeft = (yAxisPosition - gridHorizontalLineHeight + textBound.height() / 2.0f).toDouble()
                    mainCanvas!!.drawText(
                        hour, getStartYaxisPosition(innerPaddingLeft), yLeft.toFloat(),
                        paint
                    )
                    // Time labels with minutes are stored as getMinuteFromTime(text) / 60, and
                    // plain hour labels are stored as the number itself.
                    if (hour.contains(":")) {
                        val datePartMinute = getMinuteFromTime(hour)
                        // The stored y is the label's vertical centre, which is the baseline minus
                        // half the text height.
                        bpGraphYAxisVerticalPair!!.add(Pair((datePartMinute / 60.0f), (yLeft - textBound.height() / 2)))
                    } else {
                        bpGraphYAxisVerticalPair!!.add(Pair((hour.toFloat()), (yLeft - textBound.height() / 2)))
                    }
                } else {
                    // For non-time values the label sits gridHorizontalLineHeight above the
                    // running position, and the pair records that same y.
                    val yLeft = yAxisPosition - gridHorizontalLineHeight.toDouble()
                    mainCanvas!!.drawText(
                        newGap.toString(),
                        innerPaddingLeft / 2.0f,
                        yLeft.toFloat(),
                        paint
                    )
                    bpGraphYAxisVerticalPair!!.add(Pair((newGap.toString().toFloat()), yLeft))
                }


                // When lines are skipped, the position jumps by the skipped steps here and by one
                // more step at the loop end.
                yAxisPosition = (yAxisPosition + horizontalStepSize * stepSkipfromY).toInt()
            } else {
                var yString: String? = null
                if (yAxisType == "time") {
                    val calendar: Calendar = Calendar.getInstance(FORMATTER_HELPER.getCentralLocale())
                    calendar.set(Calendar.HOUR_OF_DAY, newGap)
                    calendar.set(Calendar.MINUTE, 0)
                    if (newGap == 24) {
                        yString = if (isOnlyHourDisplay) "24" else "24:00"
                    } else {
                        // Display YAxis int hour format
                        if (isOnlyHourDisplay) {
                            yString = newGap.toString()
                        } else {
                            yString = timeFormatter!!.format(calendar.time).toString()
                        }
                    }

                    if (isOnlyHourDisplay) {
                        if (yString!!.startsWith("0")) {
                            yString = yString!!.substring(yString.length - 1)
                        }
                    }

                    val textBound = Rect()
                    paint.getTextBounds(
                        yString,
                        0,
                        yString.length,
                        textBound
                    )

                    var yLeft = getHorizontalLinePosition(j) + textBound.height() / 2.0f
                    if (graphTitle == GraphTitle.SLEEP.toString()) {
                        if (isDayDataMode) {
                            // sleep day mode uses fixed labels spaced by a third of the canvas height
                            val heightScalePoint = (canvasHeight / 3).toFloat()

                            mainCanvas!!.drawText(
                                sleepDayModeYaxisLabel[j], getStartYaxisPosition(innerPaddingLeft), visibleGraphHeight -(
                                        (canvasHeight) + (innerPaddingTop) + (innerPaddingTop)) + (heightScalePoint * (j + 1)), paint
                            )
                        } else {
                            mainCanvas!!.drawText(
                                yString, getStartYaxisPosition(innerPaddingLeft), yLeft.toFloat() , paint
                            )
                        }
                    } else {
                        mainCanvas!!.drawText(
                            yString, getStartYaxisPosition(innerPaddingLeft), yLeft.toFloat() , paint
                        )
                    }
                    if (yString.contains(":")) {
                        val datePartMinute = getMinuteFromTime(yString)
                        bpGraphYAxisVerticalPair!!.add(Pair((datePartMinute / 60.0f), yLeft))
                    } else {
                        bpGraphYAxisVerticalPair!!.add(Pair((yString.toFloat()), yLeft))
                    }
                } else if(graphTitle == GraphTitle.WEIGHT.toString() || graphTitle == GraphTitle.BLOODPRESSURE.toString() || graphTitle == GraphTitle.ACTIVITY.toString()){
                    var yLeft = getHorizontalLinePosition(j)
                    // The pair is recorded even when the label falls outside the visible area and
                    // is not drawn.
                    bpGraphYAxisVerticalPair!!.add(Pair((newGap.toFloat()), yLeft))

                    // only label lines inside the visible area
                    if(yLeft.toInt() <= (visibleGraphHeight.toInt() + innerPaddingTop / 2)) {

                        val textBound = Rect()

                        var yAxisValue: String

                        // Activity values use grouping separators for the app language with no
                        // decimals. Weight values go through GewichtCalculations.getCulturedNo.
                        if (graphTitle == GraphTitle.ACTIVITY.toString() || graphTitle == GraphTitle.SLEEP.toString()) {
                            yAxisValue = String.format(Utility.getLocale(Constants.LANGUAGE), "%,.0f", newGap.toDouble())
                        } else if(graphTitle == GraphTitle.WEIGHT.toString()) {
                            yAxisValue = GewichtCalculations.getCulturedNo(mainContext, newGap).toString()
                        } else {
                            yAxisValue = newGap.toString()
                        }

                        paint.getTextBounds(
                            yAxisValue,
                            0,
                            yAxisValue.length,
                            textBound
                        )

                        if (graphTitle == GraphTitle.ACTIVITY.toString()) {
                            mainCanvas!!.drawText(
                                yAxisValue,
                                innerPaddingLeft.toFloat() - innerPaddingRight,
                                yLeft.toFloat() + (textBound.height() / 2.0f), paint
                            )

                        } else if(graphTitle == GraphTitle.WEIGHT.toString()){
                            mainCanvas!!.drawText(
                                yAxisValue,
                                innerPaddingLeft - 10f,
                                yLeft.toFloat() + (textBound.height() / 2.0f), paint
                            )
                        } else {
                            mainCanvas!!.drawText(
                                yAxisValue,
                                innerPaddingLeft / 3.0f + (innerPaddingLeft / 2.0f),
                                yLeft.toFloat() +  (textBound.height() / 2.0f), paint
                            )

                        }
                    }
                } else {
                    val textBound = Rect()
                    paint.getTextBounds(
                        newGap.toString(),
                        0,
                        newGap.toString().length,
                        textBound
                    )
                    val measuredTextHeight: Float = textBound.height().toFloat()
                    // The label is centred on the running position by adding half the measured
                    // text height.
                    mainCanvas!!.drawText(
                        newGap.toString(),
                        getStartYaxisPosition(innerPaddingLeft),
                        yAxisPosition + measuredTextHeight / 2.0f, paint
                    )
                }

            }

            // The loop moves down by gap times (stepSkipfromY + 1) to match the position jump at
            // line 422. For example, with maxRange 24, gap 2 and stepSkipfromY 1 the labels are
            // 24, 20, 16 and so on. With stepSkipfromY 0 it moves down by one gap per line.
            newGap -= gap * (if (stepSkipfromY != 0) stepSkipfromY + 1 else 1)
            // The loop stops once the value drops below minRange or reaches exactly zero, so a 0
            // label is never drawn here. It also stops when yAxisPosition passes the bottom of the
            // graph.
            if (minRange!!.toInt() > newGap || newGap == 0) {
                break
            }
            j++
            yAxisPosition = (yAxisPosition + horizontalStepSize).toInt()
        }
        try {
            utilities!!.writeDetailLogs(
                log, context, fileTAG,
                "Graph : drawChart() chart before reverse plotAxisLabels : " + Gson().toJson(
                    bpGraphYAxisVerticalPair
                ), true)
            // The pairs were collected from maxRange downwards, so reversing them puts them in
            // ascending value order, bottom line first. Reversing inside the same try as the log
            // call means a logging failure leaves the list in descending order.
            Collections.reverse(bpGraphYAxisVerticalPair)
        } catch (e: Exception) {
            log.error(fileTAG + " write xyAxis labels error :", e)
        }

    }
}
