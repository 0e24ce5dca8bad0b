package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.util.Pair

import com.obbetia.connect.healthmanager.core.util.Constants
import com.dalnenor.bleapi.R
import com.cydezo.common.utility.graphHelper.GraphDataKT
import org.json.JSONException
import org.slf4j.Logger

open class GraphView : View {
    /**
     * drawLegendColorIndicator : This method is being used to draw the indicator on the graph
     *                            legends
     * @param startingPosX       : Start X position to draw the indicator
     * @param startingPosY       : Start Y position to draw the indicator
     * @param legendDistance     : distance from starting X position, where to draw indicator
     * @param colorsData         : This param holds colors values
     * @param legendIndex        : index from which color is going to be picked
     * @param isCircularIndicator: If provided true then the circular indicator is drawn,
     *                             otherwise nothing is drawn
     */
    fun drawLegendColorIndicator(
        startingPosX: Float,
        startingPosY: Float,
        legendDistance: Float,
        colorsData: IntArray,
        legendIndex: Int,
        isCircularIndicator: Boolean
    ) {
        // An empty category never equals the SLEEP title, so this overload always takes the
        // layered ring branch when a circle is requested.
        drawLegendColorIndicator(
            startingPosX,
            startingPosY,
            legendDistance,
            colorsData,
            legendIndex,
            isCircularIndicator,
            ""
        )
    }

    val squareDiameterX: Float

    fun drawLegendColorIndicator(
        startingPosX: Float,
        startingPosY: Float,
        legendDistance: Float,
        colorsData: IntArray,
        legendIndex: Int,
        isCircularIndicator: Boolean,
        currentCategory: String
    ) {
        // The indicator is centred left of the text start. For example, with legendDistance 15 and
        // squareDiameterX 30, the offset is 45, so the centre sits 30 px left of startingPosX.
        val indicatorOffset = legendDistance + squareDiameterX
        var paint = Paint()
        // When isCircularIndicator is false nothing is drawn. The SLEEP legend relies on this so
        // that its fourth entry shows text only.
        if (isCircularIndicator) {
            // Sleep legends take a single solid dot coloured by legendIndex, so colorsData must
            // hold an entry for every sleep index passed in.
            if (currentCategory == GraphTitle.SLEEP.toString()) {
                paint.color = ContextCompat.getColor(mainContext!!, colorsData[legendIndex])
                paint.style = Paint.Style.FILL
                paint.strokeWidth = convertDpToPixel(4f, mainContext)
                // startingPosY is the text baseline. Subtracting 15 raises the dot roughly to the
                // middle of the label's height.
                mainCanvas!!.drawCircle(
                    startingPosX - indicatorOffset / 1.5f,  //X axis position
                    startingPosY - 30.0f / 2,  //Y axis position
                    12f,  //Circle Radius
                    paint
                )
            } else {
                // Layer 1: ring drawn with the border color for the first legend and with the
                // first data color for the other legends
                if (legendIndex == 0) {
                    paint.color = ContextCompat.getColor(
                        mainContext!!,
                        R.color.plotting_point_broder_bg_fill
                    )
                } else {
                    paint.color = ContextCompat.getColor(mainContext!!, colorsData[0])
                }
                // The three circles share one centre and a radius of 12, so their order matters.
                // Each later fill paints over the earlier layers, and only the outer half of the
                // 4dp stroke stays visible around the fills.
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = convertDpToPixel(4f, mainContext)
                mainCanvas!!.drawCircle(
                    startingPosX - indicatorOffset / 1.5f,  //X axis position
                    startingPosY - 30.0f / 2,  //Y axis position
                    12f,  //Circle Radius
                    paint
                )


                // Layer 2: fill with the first data color for the first legend, white otherwise
                if (legendIndex == 0) {
                    paint.color = ContextCompat.getColor(mainContext!!, colorsData[0])
                } else {
                    paint.color = ContextCompat.getColor(mainContext!!, R.color.white)
                }
                paint.style = Paint.Style.FILL
                paint.strokeWidth = convertDpToPixel(4f, mainContext)
                // This fill covers the whole inner area of the ring, so the stroke from layer 1
                // shows only outside radius 12.
                mainCanvas!!.drawCircle(
                    startingPosX - indicatorOffset / 1.5f,  //X axis position
                    startingPosY - 30.0f / 2,  //Y axis position
                    12f,  //Circle Radius
                    paint
                )

                // Layer 3: fill with the pulse color for the second legend, white otherwise
                if (legendIndex == 1) {
                    paint.color =
                        ContextCompat.getColor(mainContext!!, R.color.BP_bg_pulse_graphPoint)
                } else {
                    paint.color = ContextCompat.getColor(mainContext!!, R.color.white)
                }
                paint.style = Paint.Style.FILL
                paint.strokeWidth = convertDpToPixel(4f, mainContext)
                mainCanvas!!.drawCircle(
                    startingPosX - indicatorOffset / 1.5f,  //X axis position
                    startingPosY - 30.0f / 2,  //Y axis position
                    12f,  //Circle Radius
                    paint
                )
            }
        }
    }

    /**
     * getXLocation : Identify the exact point to plot on graph based on the x value.
     * @param xValue : Value On x axis
     * @return       : Actual Location on graph canvas for the provided x value
     */
    fun getXLocation(xValue: String): Int {
        // This stays 0 when xValue is not found before the right padding is reached, so an
        // unmatched value is placed at the canvas's left edge.
        var xPositionValue = 0
        var startingLocation = 0

        //Find the exact location where its value matches with the provided x axis value
        run {
            var index = 0
            var currentStart = innerPaddingLeft
            // Column i sits at innerPaddingLeft plus i steps. Each step is truncated to Int, so
            // fractional step sizes drift left over many columns. xUniqueValues is read by the
            // same index, so its order must match the column order.
            while (currentStart < canvasWidth - innerPaddingRight) {
                if (xUniqueValues!![index] == xValue) {
                    startingLocation = currentStart
                    break
                }
                index += 1
                // calculate the x location by providing step hop size
                currentStart = (currentStart + verticalStepSize).toInt()
            }
        }
        xPositionValue = startingLocation
        return xPositionValue
    }

    /**
     * combineXData          : This methid will return only unique available x data. Other
     *                         repatetive values will be ignored.
     * @param key            : Key name for finding its values from json. as x labels are saved
     *                         based on key so they can be retrieved back.
     * @param arrGraphData   : data which holds different keys and y values.
     * @return               : unique x axis values.
     */
    fun combineXData(
        key: String,
        arrGraphData: ArrayList<GraphDataKT>
    ): ArrayList<String> {
        // Values are kept in first-seen order across all series, so the x axis follows the order
        // of the input data rather than a sorted order.
        val xUniqueData = ArrayList<String>()
        var i = 0
        val totalSize = arrGraphData.size
        while (i < totalSize) {
            var subIndex = 0
            // Looping over x values based on its key name.
            while (subIndex < arrGraphData[i].jArrayGraphData!!.length()) {
                try {
                    val obj = arrGraphData[i].jArrayGraphData!!.getJSONObject(subIndex)

                    // Add unique x axis values only and ignore remaining.
                    // insert value if not already exists in the list
                    if (!xUniqueData.contains(obj.getString(key))) {
                        xUniqueData.add(obj.getString(key))
                    }
                } catch (e: JSONException) {
                    // An entry without the key, or one that is not an object, is logged and
                    // skipped. The remaining entries are still collected.
                    log.error("$fileTAG :combineXData$e")
                }
                subIndex += 1
            }
            i += 1
        }
        return xUniqueData
    }

    /**
     * getYLocationForBp : Converts a blood pressure value into its position on the y axis
     * @param actualValue: Y axis value.
     * @return           : y value which gonna be placed at y axis.
     */
    fun getYLocationForBp(actualValue: Float): Double {
        // Values at or below zero map to y 0 and are not scaled.
        var height = 0.0
        if (actualValue <= 0) {
            return height
        }
        // Each pair is (reading value, y pixel of its horizontal line). The first values must
        // ascend, because later matching pairs overwrite the height and the last match wins.
        for (i in bpGraphYAxisVerticalPair!!.indices) {
            // Below the first line, the value is interpolated toward bottomEndLine, where 0 sits.
            // For example, with first pair (50, 400) and bottomEndLine 500, a reading of 25 gives
            // 400 + 100·25/50 = 450.
            if (i == 0 && actualValue <= bpGraphYAxisVerticalPair!![i].first) {
                //Calculate value of y axis
                height = bpGraphYAxisVerticalPair!![i].second + (bottomEndLine - bpGraphYAxisVerticalPair!![i].second) * (bpGraphYAxisVerticalPair!![i].first - actualValue) / bpGraphYAxisVerticalPair!![i].first
            } else if (actualValue >= bpGraphYAxisVerticalPair!![i].first) {
                // Values at or above the top line are clamped onto that line instead of being
                // extrapolated.
                if (i + 1 >= bpGraphYAxisVerticalPair!!.size) {
                    //Adjust graph-points as per the available horizontal lines
                    height = bpGraphYAxisVerticalPair!![i].second.toFloat().toDouble()
                } else if (actualValue < bpGraphYAxisVerticalPair!![i + 1].first) {
                    //Set the exact graph point between two horizontal lines based on the difference for two consective reading values.
                    height =
                        bpGraphYAxisVerticalPair!![i].second - (bpGraphYAxisVerticalPair!![i].second - bpGraphYAxisVerticalPair!![i + 1].second) * (actualValue - bpGraphYAxisVerticalPair!![i].first) / (bpGraphYAxisVerticalPair!![i + 1].first - bpGraphYAxisVerticalPair!![i].first)
                }
            }
        }
        return height
    }

    //region Graph utility variables
    private val fileTAG: String
    private var mainContext: Context? = null
    private val log: Logger
    private var xUniqueValues: ArrayList<String>? = null
    private var canvasWidth = 0
    private var innerPaddingLeft = 0
    private var innerPaddingRight = 0
    private var bottomEndLine = 0
    private var verticalStepSize = 0f
    private var bpGraphYAxisVerticalPair: ArrayList<Pair<Float, Double>>? = null
    private var mainCanvas: Canvas? = null
    private var colorsData: IntArray? = null
    private var isDayDataMode = false
    private var labelDataColor = 0
    private var labelDataSize = 0f
    private var yPadding = 0
    private var yLegendLabel: String? = null
    private var graphTitle: String? = null

    /**
     * toString is overridden so that each title matches the graphTitle string it is compared with.
     * Changing these texts breaks every legend branch below.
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

    //endregion
    /**
     * prepareGraphLegends : This method is being used to draw the graph legends on the view
     */
    fun prepareGraphLegends() {
        // Starting x position of the graph legends
        val newStartPos = (innerPaddingLeft / 1.8).toFloat()
        val paint = Paint()
        // The font is loaded from assets on every call, so the file must exist in the app's assets
        // or this call fails.
        paint.typeface =
            Typeface.createFromAsset(mainContext!!.assets, "fonts/inter_medium.ttf")
        paint.isAntiAlias = true
        paint.strokeWidth = convertDpToPixel(2f, mainContext)
        paint.textSize = labelDataSize
        paint.style = Paint.Style.FILL
        paint.color = labelDataColor
        val bounds = Rect()
        var lblHeight = 0f
        if (graphTitle == GraphTitle.BLOODPRESSURE.toString()) {
            // Blood pressure shows two legends: index 0 for sys/dia and index 1 for pulse. The
            // second baseline is one text height plus 15 px below the first.
            for (categoryIndex in 0..1) {
                val currentLabel = getLegendText(categoryIndex, graphTitle!!)
                val xCoord: Float = (innerPaddingLeft / 1.5).toFloat()
                paint.getTextBounds(currentLabel, 0, currentLabel.length, bounds)
                val textHeight = bounds.height().toFloat()
                lblHeight =
                    if (categoryIndex == 0) textHeight + textHeight / 2.0f else lblHeight + textHeight + 15.0f
                mainCanvas!!.drawText(currentLabel, xCoord, lblHeight, paint)
                drawLegendColorIndicator(
                    newStartPos,
                    lblHeight,
                    15f,
                    colorsData!!,
                    categoryIndex,
                    true
                )
            }
        } else if (graphTitle == GraphTitle.WEIGHT.toString()) {
            // Weight shows only a unit label and no colour indicator.
            for (categoryIndex in 0..0) {
                val currentLabel = getLegendText(categoryIndex, graphTitle!!)
                val xCoord: Float = innerPaddingLeft / 4.toFloat()
                paint.getTextBounds(currentLabel, 0, currentLabel.length, bounds)
                lblHeight = bounds.height().toFloat()
                lblHeight = lblHeight + lblHeight / 2.0f
                mainCanvas!!.drawText(currentLabel, xCoord, lblHeight, paint)
            }
        } else if (graphTitle == GraphTitle.ACTIVITY.toString()) {
            val drawPadding = 0
            // Only index 1 is drawn. The activity label ignores the index, but indicator colours
            // and layers are picked by index 1.
            for (categoryIndex in 1..1) {
                val currentLabel = getLegendText(categoryIndex, graphTitle!!)
                paint.getTextBounds(currentLabel, 0, currentLabel.length, bounds)
                lblHeight = bounds.height().toFloat()
                lblHeight = lblHeight + drawPadding + 15.0f
                mainCanvas!!.drawText(currentLabel, newStartPos, lblHeight, paint)
                drawLegendColorIndicator(
                    newStartPos,
                    lblHeight,
                    15f,
                    colorsData!!,
                    categoryIndex,
                    true,
                    GraphTitle.ACTIVITY.toString()
                )
            }
        } else if (graphTitle == GraphTitle.SLEEP.toString()) {
            val drawPadding = 0
            // Day mode shows indices 0 to 2: awake, light and deep sleep. Otherwise a fourth hours
            // entry, index 3, is added.
            val reminderNumbers = if (isDayDataMode) 2 else 3
            for (categoryIndex in 0..reminderNumbers) {
                var newStartPosLocal = newStartPos
                val currentLabel = getLegendText(categoryIndex, GraphTitle.SLEEP.toString())
                paint.getTextBounds(currentLabel, 0, currentLabel.length, bounds)
                val textHeight = bounds.height().toFloat()
                lblHeight = if (categoryIndex in 1..2) {
                    lblHeight + textHeight + drawPadding + 15.0f
                } else if (categoryIndex == 3) {
                    // The hours entry gets three gaps of 15 px instead of one, which separates it
                    // from the sleep phase legends.
                    lblHeight + textHeight + drawPadding + 3 * 15.0f
                } else {
                    textHeight + textHeight / 2.0f
                }
                if (categoryIndex == 3) {
                    // Because no dot is drawn for the hours entry, its text is shifted left by the
                    // space a dot would take. With squareDiameterX 30 that is (15 + 30)/1.5 = 30
                    // px.
                    newStartPosLocal -= (15 + squareDiameterX) / 1.5f
                }
                mainCanvas!!.drawText(currentLabel, newStartPosLocal, lblHeight, paint)
                val isCircle = categoryIndex != 3
                drawLegendColorIndicator(
                    newStartPosLocal,
                    lblHeight,
                    15f,
                    colorsData!!,
                    categoryIndex,
                    isCircle,
                    GraphTitle.SLEEP.toString()
                )
            }
        }
        // yPadding is derived from the lowest legend baseline plus 45 px, so the plot area starts
        // below the legends. This method must run before anything that reads yPadding. If
        // graphTitle matches no branch, lblHeight stays 0 and yPadding becomes 45.
        yPadding = (lblHeight + 15 * 3).toInt()
    }

    /**
     * getLegendText : create the graph legends based on the actual labels and category index
     * @param categoryIndex : index of the legend entry
     * @param graphTitle : used to return actual legend text
     * @return : legend text, empty if no legend matches
     */
    open fun getLegendText(categoryIndex: Int, graphTitle: String): String {
        var legendText = ""
        if (graphTitle == GraphTitle.BLOODPRESSURE.toString()) {
            if (categoryIndex == 0) {
                legendText = mainContext!!.resources.getString(R.string.lbl_graph_sysdis)
            } else if (categoryIndex == 1) {
                legendText = mainContext!!.resources.getString(R.string.lbl_graph_pulse)
            }
        } else if (graphTitle == GraphTitle.WEIGHT.toString()) {
            // The weight unit follows the global Constants.METRIC_FORMAT. Any value other than
            // "Metric" or "Imperial" yields an empty legend.
            legendText = if (Constants.METRIC_FORMAT == "Metric") {
                resources.getString(R.string.graph_weight_kg)
            } else if (Constants.METRIC_FORMAT == "Imperial") {
                resources.getString(R.string.graph_weight_lb)
            } else {
                ""
            }
        } else if (graphTitle == GraphTitle.ACTIVITY.toString()) {
            // The activity legend text comes entirely from yLegendLabel, which must be set first.
            // categoryIndex is not used here.
            legendText = yLegendLabel!!
        } else if (graphTitle == GraphTitle.SLEEP.toString()) {
            legendText = if (categoryIndex == 0) {
                mainContext!!.resources.getString(R.string.lbl_Awake)
                    .toString() + " (" + mainContext!!.resources.getString(R.string.lbl_Time_Format) + ")"
            } else if (categoryIndex == 1) {
                mainContext!!.resources.getString(R.string.lbl_LightSleep)
                    .toString() + " (" + mainContext!!.resources.getString(R.string.lbl_Time_Format) + ")"
            } else if (categoryIndex == 2) {
                mainContext!!.resources.getString(R.string.lbl_DeepSleep)
                    .toString() + " (" + mainContext!!.resources.getString(R.string.lbl_Time_Format) + ")"
            } else {
                mainContext!!.resources.getString(R.string.TargetSettings_Picker_Hours)
                    .toString() + " (" + mainContext!!.resources.getString(R.string.lbl_Time_Format) + ")"
            }
        }
        return legendText
    }
}
