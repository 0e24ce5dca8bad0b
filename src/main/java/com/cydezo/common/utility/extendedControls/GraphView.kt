/*
 * Draws health charts on an Android canvas: connected points for weight and blood pressure, and
 * columns for activity and sleep, all read from the JSON series in arrGraphDataValue. Callers set
 * options through the setters and hand over data with setArrGraphData, which invalidates the view.
 * onDraw runs drawChart, which builds the JSON axis and chart configuration, then draws legends,
 * sizes the grid, paints background and labels, plots the data and adds goal lines. These steps
 * share mutable fields instead of parameters. yPadding, the step sizes, bottomEndLine and the
 * label-to-pixel pairs are each set by one step and read by later ones, so their order must stay.
 */
package com.cydezo.common.utility.extendedControls

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.graphHelper.DiastolicXYValue
import com.cydezo.common.utility.graphHelper.GraphDataKT
import com.cydezo.common.utility.graphHelper.GraphViewDataPoint
import com.cydezo.common.utility.graphHelper.GraphViewTime
import com.cydezo.common.utility.graphHelper.GraphViewXYLocation
import com.cydezo.common.utility.graphHelper.SystolicXYValue
import com.google.gson.Gson
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import de.elmetix.healthcoach.R
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Both constructors end in graphViewInit, so attribute defaults are in place before the first
 * draw. Every onDraw recomputes paddings, column widths, grid lines and axis pairs from the
 * current fields, so changes made through setters show at the next draw. Of the setters, only
 * setArrGraphData requests that draw by calling invalidate.
 */
class GraphView : View {
    /**
     * Width added to the legend distance when placing legend indicators. With the distance of 15
     * used by prepareGraphLegends, the circle centre sits (15 + 35) / 1.5, about 33 px, left of
     * the start position. Sleep legend entry 3 is shifted left by the same amount.
     */
    private val squareDiameterX = 35f

    /**
     * Y-axis texts for sleep day mode, read by index in plotAxisLabels from the top down, so entry
     * 0 labels the highest band. The strings are resolved from resources when the view is created.
     */
    var sleepDayModeYaxisLabel: Array<String> = arrayOf(resources.getString(R.string.lbl_DeepSleep), resources.getString(R.string.lbl_LightSleep), resources.getString(R.string.lbl_Awake) )

    /**
     * This path runs graphViewInit without an attribute set, so defaults are used.
     */
    constructor(contexts: Context) : super(contexts) {
        graphViewInit(contexts, null)
    }

    // The attribute set is forwarded to graphViewInit
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        graphViewInit(context, attrs)
    }

    /**
     * Modes are compared through value rather than as entries, for example
     * currentXAxisLoadFor.value == GraphXAxis.DAY.value. This works because the four values are
     * all different.
     */
    enum class GraphXAxis(var value: Int, var grouping: Int) {
        DAY(24, 4), WEEK(7, 1), MONTH(31, 7), YEAR(12, 1);
    }
    /**
     * Chosen by setCurrentXAxisLoadFor and WEEK until then. It selects whether horizontal lines
     * stop at the right padding (WEEK only) or run to the canvas edge. It also controls the YEAR
     * ticks under the grid, the bar bottoms for sleep and activity, and how goal-line segments are
     * placed.
     */
    private var currentXAxisLoadFor = GraphXAxis.WEEK
    private val fileTAG = "GraphView"
    private val log: Logger = LoggerFactory.getLogger(GraphView::class.java)
    // Variable for Sleep Graph Month data
    var sleepTargetValue: String? = null
    /**
     * Gates setTargetLineWeightSleepActivity; while it is false, no goal segments are drawn for
     * any title.
     */
    var isTargetLineDataDisplay = false
    /**
     * Reset to 4 at the start of every drawChart. It is added to the fixed bar top used when
     * maxRange is "0".
     */
    var sleepTargetLineWidth = 0

    /**
     * X positions of the labelled ticks in day mode, in drawing order. The list is recreated at
     * the start of each x-label pass, so positions from an earlier draw never feed the minor
     * ticks.
     */
    private var dayPreviousValueXaxis = ArrayList<Float>()

    /**
     * Series tags returned by getGraphOf and stored in each plotted point. PULSE also makes
     * drawCirclePlotPoint use smaller circles on weight and blood pressure charts.
     */
    private val SYSTOLIC = "SYSTOLIC"
    private val DIASTOLIC = "DIASTOLIC"
    private val PULSE = "PULSE"
    /**
     * When true, drawLineChart puts a circle on every plotted point after the lines, so the
     * markers sit on top; bar charts do not read it. It is set from the point attribute, true by
     * default.
     */
    private var isPoint = false
    /**
     * Canvas of the current onDraw call. Every drawing helper writes to it through !!, so they
     * only work once a draw has stored it.
     */
    var mainCanvas: Canvas? = null
    var mainContext: Context? = null

    /**
     * Diastolic positions of series 1, collected in vertical-line mode and paired by index with
     * arrSystolicXYValue. init replaces both lists with empty ones on every draw, so connectors
     * from earlier draws never pile up.
     */
    var arrDiastolicXYValue: ArrayList<DiastolicXYValue>? = null
    var utilities: Utilities? = null
    //// This is the scale input data
    var chartDataProperty: JSONObject? = null

    /**
     * Object with an XLineValues array whose first entry's field names the key that holds each
     * data point's x value, "X" as built here. It has a single key, so xLineValues.length() is 1
     * wherever it is used as a count.
     */
    var xLineValues: JSONObject? = null
    var majorLineColor = Color.BLACK
    var lineColor = Color.BLACK
    var color = Color.BLACK
    private var backgroundColor = Color.BLACK
    var yLegendColor = Color.BLACK
    private var fontSize = 0
    var blackColor = "#000000"
    private var fontStyle: String? = ""
    private var fontName: String? = ""
    var yAxisNumberFormat: String? = ""
    var xLegendLabel: String? = ""
    var yLegendLabel: String? = ""
    var xAxisType: String? = ""
    var yAxisType: String? = ""
    var minRange: String? = ""
    var maxRange: String? = ""
    var pointType: String = ""
    var graphTitle: String? = ""
    var colorsData: IntArray? = null
    /**
     * Step between y-axis label values; init turns 0 into 1 before dividing by it.
     */
    var gap = 0
    /**
     * Vertical room taken by the legends. prepareGraphLegends sets it to the last legend baseline
     * plus 45, and the grid, the labels and the fixed bar tops are all pushed down by it.
     */
    var yPadding = 0
    /**
     * Number of gap steps between minRange and maxRange, at least 1 after init. It also tells
     * getHorizontalLinePosition which line gets the upper margin.
     */
    var rangeCount = 0
    var xMinRange = 0
    var xMaxRange = 0
    /**
     * Fractions of the usable height given to the first gap, the last gap and each gap in between.
     * init sets them so that lowerMargin + upperMargin + centerMargin × (rangeCount − 1) comes to
     * 1.
     */
    var upperMargin = 0f
    var lowerMargin = 0f
    var centerMargin = 0f
    /**
     * When above 0, x labels and grid bands start only on every (stepSkipfromX + 1)-th column. At
     * 0, every column gets a label and its own alternating band.
     */
    var stepSkipfromX = 0
    /**
     * When above 0, y labels move by stepSkipfromY + 1 steps at a time. Only every other
     * horizontal line is drawn, at even spacing instead of the ratio-based positions.
     */
    var stepSkipfromY = 0
    /**
     * Paddings in pixels. drawChart overwrites left, top and right on every draw from the screen
     * density and the title, while bottom keeps 30 unless a caller changes it.
     */
    var innerPaddingTop = 30
    var innerPaddingLeft = 0
    var innerPaddingRight = 30
    var innerPaddingBottom = 30
    /**
     * Set from the view's laid-out width in every onDraw, so the attribute value read at init only
     * holds until the first draw.
     */
    private var canvasWidth = 0
    private var canvasHeight = 0
    private var visibleGraphHeight = 0f
    private var visibleGraphWidth = 0f
    var pointsSize = 0
    /**
     * Pixel distance between neighbouring y grid steps, computed in init from the canvas height.
     */
    var horizontalStepSize = 0f
    /**
     * Pixel width of one x column: the width between the left and right paddings divided by the
     * number of distinct x values.
     */
    var verticalStepSize = 0f
    /**
     * When above 0, only x labels whose index is a multiple of it keep their text; the others are
     * drawn as empty strings.
     */
    var xGapCalculate = 0

    /**
     * Raw JSON series, read only by getXLocationBaseOnData. drawChart's setData("") keeps whatever
     * was stored before, because empty input is ignored.
     */
    var jsonArrData: JSONArray? = null
    /**
     * Series to plot, each holding a jArrayGraphData array. The list index picks the colour from
     * colorsData and, for line charts, the SYSTOLIC, DIASTOLIC or PULSE role.
     */
    var arrGraphDataValue: ArrayList<GraphDataKT>? = null
    var arrSystolicXYValue: ArrayList<SystolicXYValue>? = null
    var labelDataSize = 10.0f
    /**
     * Colour int for legend and axis label text. Left at 0, it is fully transparent, so callers
     * set it for the text to show.
     */
    var labelDataColor = 0
    var labelTypeFace: Typeface? = null
    var targetDataValue = 0f
    /**
     * Switches the grid colouring, the sleep bar shapes and the label placement to the day layout.
     * Several checks also treat it like the DAY axis mode.
     */
    var isDayDataMode = false
    private var labelOnXAxis = false
    /**
     * Blood-pressure mode. Systolic and diastolic positions are recorded and joined by a connector
     * per pair, the last series gets the pulse marker colour, and consecutive readings are not
     * joined by segments.
     */
    var isVerticalLineBetPointsDraw = false
    /**
     * When true and xAxisType is "time", x values in "H:mm" form are placed at their minute count
     * times verticalStepSize instead of at a matching column.
     */
    var isMiniute = false
    /**
     * True shows y time labels as bare hours such as "7"; false formats them with the
     * hour-and-minute pattern.
     */
    var isOnlyHourDisplay = true
    var horizontalLineColor = 0
    private var hour12 = false

    /**
     * Ratios for the y grid. Entries 0 and 2 are divided by 200 in init, so at least three entries
     * are needed; without them, init throws and onDraw only logs it after the legends are drawn.
     */
    var yLineRatioData: DoubleArray? = null
    var graphTotalHeight = 0
    /**
     * Y of the last horizontal grid line minus the line height. drawGridLines sets it, and the bar
     * and blood-pressure mapping use it as the pixel for value 0.
     */
    var bottomEndLine = 0
    /**
     * Pixels per y unit: per minute for time axes with a non-zero maxRange, per value unit
     * otherwise.
     */
    var singleYPoint = 0f
    /**
     * Points plotted for each chart property, rebuilt on every draw. drawLineChart adds one list
     * per property; drawBarChart adds an empty list per series.
     */
    var xyLocation: ArrayList<GraphViewXYLocation>? = null
    /**
     * Pairs of (y label value, y pixel), built from the top down by plotAxisLabels and then
     * reversed so that values rise from the first entry. getYLocationForBp and
     * getYLocationForBarGraph interpolate between neighbouring pairs and depend on that rising
     * order.
     */
    private var bpGraphYAxisVerticalPair: ArrayList<Pair<Float, Double>>? = null
    /**
     * Running offset advanced by every getHorizontalLinePosition call. drawGridLines and
     * plotAxisLabels both reset it to 0 before walking the lines, so line i gets the same position
     * in both passes.
     */
    var yAxisLabelAndHorizontalLinePosition = 0.0

    /**
     * Distinct x values in order of first appearance. A value's index is its column number,
     * counted from the left padding.
     */
    var xUniqueValues: ArrayList<String>? = null

    /**
     * The match is case-sensitive and the spellings differ: "Week", "MONTH" and "Year" select
     * those modes. Anything else, including "Month" or "Day", selects DAY.
     */
    fun setCurrentXAxisLoadFor(currentGraphMode: String) {
        when (currentGraphMode) {
            "Week" -> currentXAxisLoadFor = GraphXAxis.WEEK
            "MONTH" -> currentXAxisLoadFor = GraphXAxis.MONTH
            "Year" -> currentXAxisLoadFor = GraphXAxis.YEAR
            else -> currentXAxisLoadFor = GraphXAxis.DAY
        }
    }

    /**
     * Colour resource id, not a colour int, for the darker band of the per-column grid. It is
     * passed through ContextCompat.getColor when drawn.
     */
    var defaultGridBarGraphBGColor = R.color.graph_grid_vertical_line
    /**
     * Stroke width of horizontal grid lines in pixels. It is also subtracted when computing
     * bottomEndLine and the skip-mode y-label baselines.
     */
    var gridHorizontalLineHeight = 3

    /**
     * graphTitle is a plain string compared with these toString values, so it must match exactly,
     * for example "BloodPressure". Any other title draws no legend and takes the bar-chart path.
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
     * Reads the styled attributes, each with its default when absent, and stores them through the
     * setters. mainContext is assigned first because setCanvasHeight needs it. The order of the
     * range setters matters: setBarMaxRange reads yAxisType and minRange as they stand and also
     * resets gap, so setBarGap has to come after it to keep the attribute's gap.
     */
    fun graphViewInit(context: Context, attrs: AttributeSet?) {
        utilities = Utilities()
        mainContext = context
        val array = context.obtainStyledAttributes(attrs, R.styleable.GraphView)
        // Default 1000; onDraw replaces it with the laid-out width.
        setCanvasWidth(array.getInt(R.styleable.GraphView_canvasWidth, 1000))
        // setCanvasHeight sets the height to 205 dp in pixels, for example 615 px at 480 dpi.
        setCanvasHeight(array.getInt(R.styleable.GraphView_canvasHeight, 700))
        setVisibleGraphWidth(
            array.getInt(
                R.styleable.GraphView_visibleGraphWidth, 1000
            ).toFloat()
        )
        setVisibleGraphHeight(
            array.getInt(
                R.styleable.GraphView_visibleGraphHeight, 700
            ).toFloat()
        )
        setMajorLineColor(array.getString(R.styleable.GraphView_majorLineColor))
        setFontSize(array.getInt(R.styleable.GraphView_fontSize, 15))
        setBarGraphLineColor(array.getString(R.styleable.GraphView_lineColor))
        setBarGraphColor(array.getString(R.styleable.GraphView_color))
        setBarGraphBackgroundColor(array.getString(R.styleable.GraphView_backgroundColor))
        setyLegendColor(array.getString(R.styleable.GraphView_yLegendColor))
        setFontStyle(array.getString(R.styleable.GraphView_fontStyle))
        setFontName(array.getString(R.styleable.GraphView_fontName))
        setyAxisNumberFormat(array.getString(R.styleable.GraphView_yAxisNumberFormat))
        setBarGraphXLegendLabel(array.getString(R.styleable.GraphView_xLegendLabel))
        setBarGraphYLegendLabel(array.getString(R.styleable.GraphView_yLegendLabel))
        setHour12(array.getBoolean(R.styleable.GraphView_hour12, true))
        setPoint(array.getBoolean(R.styleable.GraphView_point, true))
        setBarXAxisType(array.getString(R.styleable.GraphView_barXAxisType))
        setBarYAxisType(array.getString(R.styleable.GraphView_barYAxisType))
        // Passing 0 as xGap clears gap here; setBarGap below then stores the attribute value, 1 by
        // default.
        setBarMaxRange(array.getString(R.styleable.GraphView_barMaxRange), 0)
        setBarMinRange(array.getString(R.styleable.GraphView_barMinRange))
        setBarStepSkipfromX(array.getInt(R.styleable.GraphView_barStepSkipfromX, 0))
        setBarStepSkipfromY(array.getInt(R.styleable.GraphView_barStepSkipfromY, 0))
        setBarGap(array.getInt(R.styleable.GraphView_barGap, 1))
        setBarXMaxRange(array.getInt(R.styleable.GraphView_barXMaxRange, 1))
        setBarXMinRange(array.getInt(R.styleable.GraphView_barXMinRange, 1))
        setLabelOnXAxis(array.getBoolean(R.styleable.GraphView_labelOnXAxis, false))
        // A TypedArray must be recycled once read and may not be used after this call.
        array.recycle()
        invalidate()
    }

    /**
     * @param canvas - Canvas changes the diagram
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        try {
            // The canvas and width are stored on every draw because every helper reads them from
            // fields. Any exception from drawing is logged here, so a bad dataset leaves a partly
            // drawn chart instead of a crash.
            mainCanvas = canvas
            canvasWidth = width
            drawChart()
        } catch (exception: Exception) {
            log.error("$fileTAG Exception onDraw :", exception)
        }
    }

    /**
     * Initialize all values after assigning XY-axis units
     */
    fun drawChart() {
        // Turns a null axis type into an empty string so later comparisons with "time" see a
        // value.
        if (yAxisType == null) {
            yAxisType = ""
        }

        // Left padding depends on the screen density (dpi)
        val densityDPI = resources.displayMetrics.densityDpi.toDouble()
        if (densityDPI >= 160.0 && densityDPI < 240.0) {
            innerPaddingLeft = 50
        } else if (densityDPI >= 240.0 && densityDPI < 280.0) {
            innerPaddingLeft = 60
        } else if (densityDPI >= 280.0 && densityDPI < 320.0) {
            innerPaddingLeft = 60
        } else if (densityDPI >= 320.0 && densityDPI < 360.0) {
            innerPaddingLeft = 78
        } else if (densityDPI >= 360.0 && densityDPI < 400.0) {
            innerPaddingLeft = 78
        } else if (densityDPI >= 400.0 && densityDPI < 420.0) {
            innerPaddingLeft = 78
        } else if (densityDPI >= 420.0 && densityDPI < 480.0) {
            innerPaddingLeft = 138
        } else if (densityDPI >= 480.0 && densityDPI < 560.0) {
            innerPaddingLeft = 138
        } else if (densityDPI >= 560.0 && densityDPI < 640.0) {
            innerPaddingLeft = 148
        } else if (densityDPI >= 640.0) {
            innerPaddingLeft = 148
        }
        // Top and right paddings are reset on every draw; sleep day mode widens the right padding
        // to the _10sdp dimension.
        innerPaddingTop = 40
        innerPaddingRight = 10
        if (graphTitle == GraphTitle.SLEEP.toString() && isDayDataMode) {
            innerPaddingRight =
                resources.getDimension(com.intuit.sdp.R.dimen._10sdp).toInt()
        }
        sleepTargetLineWidth = 4
        // Weight and blood pressure get the line-chart configuration; every other title gets the
        // bar configuration. setData("") leaves jsonArrData unchanged, since empty input is
        // ignored.
        if (graphTitle == GraphTitle.WEIGHT.toString() || graphTitle == GraphTitle.BLOODPRESSURE.toString()) {
            setData("")
            setXLineValues()
            setChartDataProperty()
        } else {
            setXLineValuesForBarGraph()
            setChartDataPropertyForBarGraph()
        }
        utilities!!.writeDetailLogs(
            log,
            context,
            fileTAG,
            "Graph : drawChart() data : " + Gson().toJson(arrGraphDataValue),
            true
        )
        utilities!!.writeDetailLogs(
            log, context, fileTAG,
            "Graph : drawChart() chart property data : " + Gson().toJson(chartDataProperty),
            true
        )
        // Nothing beyond the background is drawn without at least one series and both JSON
        // configurations.
        if (arrGraphDataValue != null && arrGraphDataValue!!.size > 0 && xLineValues != null && chartDataProperty != null) {
            try {
                // Order matters. The legends set yPadding for init, init sets the step sizes,
                // drawGridLines sets bottomEndLine, and plotAxisLabels builds the value-to-pixel
                // pairs that the chart and goal-line methods interpolate through.
                prepareGraphLegends()
                // init returns false when a numeric minRange exceeds maxRange; nothing after the
                // legends is then drawn.
                if (init()) {
                    drawGridLines()
                    plotAxisLabels()
                    if (graphTitle == GraphTitle.WEIGHT.toString() || graphTitle == GraphTitle.BLOODPRESSURE.toString()) {
                        drawLineChart()
                    } else {
                        drawBarChart()
                    }
                    setTargetLineWeightSleepActivity()
                }
            } catch (exception: ArithmeticException) {
                log.error(" $fileTAG drawChart Error", exception)
            }
        }
    }

    /**
     * Get the x-axis scaling from the x-axis line values and initialize the minimum, maximum y-axis range.
     *
     * @return true if axis height is in right range.
     */
    @Throws(ArithmeticException::class)
    fun init(): Boolean {
        try {
            // Each XLineValues entry recomputes xUniqueValues, so with several entries the last
            // field would win. As built here there is one entry, with field "X".
            val xLineValuesJsonArray =
                xLineValues!!.getJSONArray("XLineValues")
            for (j in 0 until xLineValuesJsonArray.length()) {
                val jsonObject = xLineValuesJsonArray.getJSONObject(j)
                val field = jsonObject.getString("field")
                xUniqueValues = combineXData(field, arrGraphDataValue!!)
            }
        } catch (exception: JSONException) {
            log.error(" $fileTAG drawChart init", exception)
        }
        // Splits the drawable width evenly. Width 1080 with paddings 138 and 10 leaves 932 px, and
        // 7 distinct x values give columns of about 133.14 px. visibleGraphWidth then comes back
        // to 932.
        verticalStepSize =
            (canvasWidth - (innerPaddingLeft + innerPaddingRight)).toFloat() / xUniqueValues!!.size
        visibleGraphWidth = xUniqueValues!!.size * verticalStepSize
        // Time ranges containing ":" skip this check; numeric ranges with min above max abort the
        // draw.
        if (!(minRange!!.contains(":") && maxRange!!.contains(":")) && minRange!!.toInt() > maxRange!!.toInt()) {
            return false
        }
        if (gap == 0) {
            gap = 1
        }
        // Integer division: maxRange 24, minRange 0 and gap 2 give 12 steps, and any remainder is
        // dropped.
        rangeCount = (maxRange!!.toInt() - minRange!!.toInt()) / gap
        // canvasHeight minus the bottom padding (multiplied by 1, since xLineValues has one key),
        // divided by the step count, all in integers: 615 − 30 = 585, and 585 / 12 = 48 px.
        horizontalStepSize = ((canvasHeight - (innerPaddingBottom * xLineValues!!.length())) / (if (rangeCount == 0) 1 else rangeCount)).toFloat()
        // For time axes, values are plotted in minutes, so the per-step pixels are split by 60: 48
        // / 60 = 0.8 px per minute. Otherwise they are split by gap: 48 / 2 = 24 px per unit.
        singleYPoint = if (yAxisType == "time") {
            if (maxRange == "0") horizontalStepSize / gap else horizontalStepSize / 60
        } else {
            horizontalStepSize / gap
        }
        // Clamped only after horizontalStepSize is computed, and that computation already used 1
        // in place of 0.
        if (rangeCount <= 0) {
            rangeCount = 1
        }

        // Bottom of the plotted area, for example 40 top + 110 legend room + 12 × 48 = 726 px.
        visibleGraphHeight =
            (innerPaddingTop + yPadding + rangeCount * horizontalStepSize).toFloat()
        // Margins come from percent-like values halved: ratios 20 and 10 give 0.1 and 0.05. With
        // 12 steps, each inner gap gets (200 − 30) / 11 / 200 ≈ 0.0773, and 0.1 + 0.05 + 11 ×
        // 0.0773 = 1.
        lowerMargin = yLineRatioData!![0].toFloat() / 200
        upperMargin = yLineRatioData!![2].toFloat() / 200
        centerMargin = (200 - (lowerMargin * 200 + upperMargin * 200)) / (rangeCount - 1) / 200
        // New lists on every draw, so systolic and diastolic pairs from an earlier draw are not
        // connected again.
        arrSystolicXYValue = ArrayList()
        arrDiastolicXYValue = ArrayList()
        return true
    }

    /**
     * Draws one column per data point for each chart property and series. The x centre comes from
     * the point's column, the top from getYLocationForBarGraph (or fixed positions in sleep day
     * mode), and the bottom from bottomEndLine or the visible height, depending on title and mode.
     * Activity columns, the first sleep series and sleep points where all three series agree get a
     * rounded top drawn as a half circle. It must run after plotAxisLabels, since the y mapping
     * reads the pairs built there.
     */
    fun drawBarChart() {
        xyLocation = ArrayList()
        try {
            val chartProperty = chartDataProperty!!.getJSONArray("chartProperty")
            val paint = Paint()
            paint.style = Paint.Style.FILL_AND_STROKE

            val screenDpi: Double = resources.displayMetrics.densityDpi.toDouble()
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
                // An empty XpropertyName falls back to the field named in XLineValues, "X" here.
                val XpropertyName: String? = chartItem.getString("XpropertyName")
                var xFieldName: String = xLineValues!!.getJSONArray("XLineValues").getJSONObject(0).getString("field")
                if (XpropertyName != null && !TextUtils.isEmpty(XpropertyName)) {
                    xFieldName = XpropertyName
                }

                // dataIndex is the series index. It picks the bar colour and, on sleep charts,
                // gives series 0 the rounded style.
                for (dataIndex in 0 until arrGraphDataValue!!.size) {
                    val dataLength = arrGraphDataValue!![dataIndex].jArrayGraphData!!.length()
                    for (j in 0 until dataLength) {
                        val jo = arrGraphDataValue!![dataIndex].jArrayGraphData!!.getJSONObject(j)

                        // Centre of the point's column. getXLocation gives the left edge,
                        // truncated step by step, and half a column is added: with padding 138,
                        // columns of 133.14 and the third value, 404 + 66.57 = 470.57. Sleep day
                        // mode shifts it right by the _8ssp dimension.
                        val xValue = if (XpropertyName != null) {
                            getXLocation(jo.getString(xFieldName)) + verticalStepSize / 2 + (if (graphTitle == GraphTitle.SLEEP.toString() && isDayDataMode) resources.getDimension(com.intuit.ssp.R.dimen._8ssp) else 0f)
                        } else {
                            val firstXLine = xLineValues!!.getJSONArray("XLineValues").getJSONObject(0)
                            getXLocationBaseOnData(
                                jsonArrData!!.getJSONObject(j).getString(firstXLine.getString("field")).toInt(),
                                xFieldName.toInt()
                            ) - verticalStepSize / 2 + 30
                        }

                        // Non-time bars map the value through the axis pairs, with bottomEndLine
                        // as zero. With maxRange "0", every bar top sits at one fixed height near
                        // the top.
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
                                continue
                            }

                            // Time values are turned into hours, the unit the pairs hold: "07:30"
                            // gives 450 minutes, which is 7.5.
                            if (maxRange == "0") yPadding + innerPaddingTop + sleepTargetLineWidth + (innerPaddingTop / 2) + singleYPoint
                            else getYLocationForBarGraph(getMinuteFromTime(value!!) / 60f, bottomEndLine).toFloat()
                        }

                        // Only sleep charts outside day mode check whether the first three series
                        // hold the same entry at this index; such points get the rounded style.
                        val isSleeping =
                            if (graphTitle == GraphTitle.SLEEP.toString() && !isDayDataMode) getSleepStatus(
                                arrGraphDataValue!!,
                                j
                            ) else false

                        // Sleep day mode draws stages as narrow bars from fixed tops to just below
                        // bottomEndLine. A Yvalue of 3 starts at 3 × yPadding plus _2sdp, 2 at 2 ×
                        // yPadding minus _2sdp and 1 at yPadding plus _2sdp, matching the fixed
                        // grid lines in drawGridLines. A Yvalue of 0 yields an empty rectangle
                        // that is never drawn.
                        val rectF = if (graphTitle == GraphTitle.SLEEP.toString() && isDayDataMode) {

                            var y1 = 0f

                            when {
                                jo.getInt("Yvalue") == 3 -> {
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

                                // The bar runs from _3sdp left of xValue up to xValue, so it lies
                                // left of the centre point.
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
                            // The rectangle spans _3sdp either side of xValue; endPointX is its
                            // left edge and startPointX its right.
                            val endPointX = xValue - resources.getDimension(com.intuit.sdp.R.dimen._3sdp)
                            val startPointX = xValue + resources.getDimension(com.intuit.sdp.R.dimen._3sdp)
                            // Bottom edge: sleep in MONTH mode, and non-time activity in DAY or
                            // MONTH mode, stop a third of the bottom padding below bottomEndLine.
                            // Every other case reaches the visible height plus the bottom padding.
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
                            // The top is pushed down by _2sdp, so the half-circle cap drawn from y
                            // afterwards overlaps the flat edge and forms a rounded top.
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

                        // Sleep day mode colours by stage: Yvalue 3 uses colorsData[0], 2 uses
                        // colorsData[1], and anything else colorsData[2]. Other charts colour by
                        // series index, so colorsData needs a colour resource id for every series.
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
                        // Two paints with the same colour: one for the bar body, one for the cap.
                        val localPaint = Paint()
                        localPaint.style = Paint.Style.FILL_AND_STROKE
                        localPaint.color = barColor

                        val localPaint2 = Paint()
                        localPaint2.color = barColor
                        localPaint2.style = Paint.Style.FILL_AND_STROKE

                        if (graphTitle == GraphTitle.SLEEP.toString() && isDayDataMode) {

                            if (arrGraphDataValue!![dataIndex].jArrayGraphData!!.getJSONObject(j).getInt("Yvalue") != 0) {
                                mainCanvas!!.drawRect(rectF, localPaint)

                                // drawArc starting at 180° and sweeping 180° fills the upper half
                                // of the oval. This gives a rounded cap from _1sdp above the bar
                                // top down to _3sdp below it.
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
                            val heightDiff = abs(visibleGraphHeight - y)
                            // Values containing ":" are times, and "00:00" draws nothing. Numeric
                            // values draw only when above 0, so zero and negative points leave an
                            // empty column.
                            if (jo.getString(YpropertyName).contains(":")) {
                                if (heightDiff >= 0f && jo.getString(YpropertyName) != "00:00") {

                                    mainCanvas!!.drawRect(rectF, localPaint)

                                    if (graphTitle == GraphTitle.ACTIVITY.toString() || (graphTitle == GraphTitle.SLEEP.toString() && dataIndex == 0) || (graphTitle == GraphTitle.SLEEP.toString() && isSleeping)) {
                                        // Capped styles add a half circle whose oval spans _4sdp
                                        // down from the bar top for time values, and _6sdp for
                                        // numeric values below.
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
                    // One location entry is added per data series inside each chart property; the
                    // bars add no points to the list it wraps, so that list stays empty.
                    xyLocation!!.add(GraphViewXYLocation(arrPointsForSingleColumn))
                }
            }
        } catch (e: JSONException) {
            log.error(" $fileTAG drawBarChart() ", e)
        }
    }


    // True when the first three data series hold the same entry at arrSubIndex
    fun getSleepStatus(arrGraphDataValue: ArrayList<GraphDataKT>, arrSubIndex: Int): Boolean {
        try {
            val retObj = arrGraphDataValue[0].jArrayGraphData!!
                    .getJSONObject(arrSubIndex)
            val dataAValue = (arrGraphDataValue[1].jArrayGraphData!!
                    .getJSONObject(arrSubIndex))
            val dataBValue = (arrGraphDataValue[2].jArrayGraphData!!
                    .getJSONObject(arrSubIndex))
            // Compares the serialised JSON of the three entries, so the same values written with a
            // different key order or number form count as different.
            return (retObj.toString() == dataAValue.toString() &&
                    retObj.toString() == dataBValue.toString())

        } catch (e: Exception) {
            // With fewer than three series, or a shorter array, the lookup throws; the error is
            // logged and the point counts as not sleeping.
            log.error(" $fileTAG getSleepStatus() ", e)
        }
        return false
    }

    // Finds the column of xMajorValue, then offsets into it by the position of xMinorValue
    // in the data; returns 0 when the major value has no column on the canvas
    fun getXLocationBaseOnData(xMajorValue: Int, xMinorValue: Int): Int {

        var count = 0
        var retX = 0
        // Each column is cut into one slice more than there are raw data objects, and the minor
        // value's index picks the slice: columns of 133 px and 3 objects give slices of 33.25 px.
        val nSize = (verticalStepSize / (jsonArrData!!.length() + 1)).toFloat()
        var i = innerPaddingLeft
        var found = false
        // Walks the columns left to right in whole pixels until the major value's column is found;
        // i then holds that column's left edge.
        while (i < canvasWidth - innerPaddingRight) {

            if (xUniqueValues!![count] == xMajorValue.toString()) {
                found = true
                break
            }

            i = (i + verticalStepSize).toInt()
            count++
        }
        if (!found) return retX

        var j = 0
        var x = 0

        // Looks for the last raw object whose "X" equals the minor value. With no match, j stays 0
        // and the first slice is used; unreadable entries count as x 0.
        for (c in 0..jsonArrData!!.length()-1) {
            try {
                x = Integer.valueOf(jsonArrData!!.getJSONObject(c).getString("X"))
            } catch (e: JSONException){
                log.error("$fileTAG : getXLocationBaseOnData" + e)
                x = 0
            }

            if (xMinorValue == x) {
                j = c
            }
        }
        val percent = (j + 1).toFloat()
        // Left edge plus (j + 1) slices: edge 271, slice 33.25 and j = 1 give 337.
        retX = (i + nSize * percent).toInt()
        return retX
    }

    @SuppressLint("ResourceAsColor")
    fun drawLineChart() {
        xyLocation = ArrayList()
        try {
            val arrProperty: JSONArray = chartDataProperty!!.getJSONArray("chartProperty")
            val paintBG = Paint()
            paintBG.style = Paint.Style.FILL_AND_STROKE
            paintBG.strokeWidth = 20f
            // line width by screen density: below 160 dpi 0, up to 400 dpi 5, from 400 dpi 7
            var paintStrockLine=5
            val densityDpi = resources.displayMetrics.densityDpi.toDouble()
            when {
                densityDpi >= 160.0 && densityDpi < 400.0 -> {
                    paintStrockLine=5
                }
                densityDpi >= 400.0 -> {
                    paintStrockLine=7
                }
                else -> {
                    paintStrockLine=0
                }
            }
            // Border colour resource for the markers. It keeps its value across points and series,
            // and only some branches below change it.
            var colours:Int= (R.color.plotting_point_broder_bg_fill)
            for (i in 0 until arrProperty.length()) {
                var graphPoints = ArrayList<GraphViewDataPoint>()

                val propertyData: JSONObject = arrProperty.getJSONObject(i)
                var yAxisPropertyName = propertyData.getString("YpropertyName")
                // Points are collected and drawn only inside this check, so a property with
                // drawLine false adds an empty list and no markers.
                var isCurve: Boolean = propertyData.getBoolean("drawLine")

                var xAxisPropertyName = propertyData.getString("XpropertyName")
                val jarr: JSONArray = xLineValues!!.getJSONArray("XLineValues")
                val xLineData: JSONObject = jarr.getJSONObject(0)
                val xLineFieldName:String = xLineData.getString("field")
                // without an own x property the x line field is used
                val filedNameofX = if(xAxisPropertyName == "")xLineFieldName else xAxisPropertyName

                if (isCurve) {
                    val paint = Paint()
                    paint.style = Paint.Style.STROKE
                    paint.strokeCap = Paint.Cap.SQUARE

                    paint.strokeWidth = paintStrockLine.toFloat()
                    paint.isAntiAlias = true
                    for (k in 0 until arrGraphDataValue!!.size) {
                        val arrData: JSONArray = arrGraphDataValue!![k].jArrayGraphData!!
                        // Both at 0 means no earlier point in this series yet. They reset for each
                        // series, so lines never join different series.
                        var lastXValue = 0.0f
                        var lastYValue = 0.0f

                        for (d in 0 until arrData.length()) {
                            val drawPath = Path()
                            val jobjGraphData: JSONObject = arrGraphDataValue!![k].jArrayGraphData!!.getJSONObject(d)
                            // A value of exactly "0" is left out entirely: no marker is placed and
                            // the previous point stays as the line's start, so the line bridges
                            // the gap.
                            if (jobjGraphData.getString(yAxisPropertyName) != "0") {
                                var posX = 0f
                                if (TextUtils.isEmpty(xAxisPropertyName)) {
                                    if(xAxisType=="time") {
                                        if (isMiniute) {
                                            val xData = jobjGraphData.getString(filedNameofX)
                                            // Splits the x value on the ":" separator; piece 0 is
                                            // read as hours and piece 1 as minutes, so a value
                                            // with fewer than two non-empty pieces throws rather
                                            // than being skipped.
                                            val strArray:Array<String> = xData.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                                            // x is the left padding plus minutes times the column
                                            // width: "01:30" with columns of 0.65 px and padding
                                            // 138 gives 138 + 90 × 0.65 = 196.5.
                                            posX =
                                                innerPaddingLeft+(strArray[0].toInt() * 60 + strArray[1].toInt()) * (verticalStepSize)
                                        }else{
                                            posX =
                                                getXLocation(jobjGraphData.getString(filedNameofX)).toFloat()
                                        }
                                    }else {
                                        posX = getXLocation(jobjGraphData.getString(filedNameofX)).toFloat()
                                    }

                                } else {
                                    // With its own x property, the column comes from the shared x
                                    // field and the pixel offset inside the column from the
                                    // property's value.
                                    posX =getXLocationBaseOnDataNew(jobjGraphData.getString(xLineFieldName),jobjGraphData.getString(xAxisPropertyName)).toFloat()
                                }
                                var posY = 0f
                                // y comes from interpolating the value through the axis label
                                // pairs; a value at or below 0 maps to 0, the top of the canvas.
                                if (maxRange == "0")
                                    posY = getYLocationForBp(jobjGraphData.getString(yAxisPropertyName).toFloat()).toFloat()
                                else
                                    posY = getYLocationForBp(jobjGraphData.getString(yAxisPropertyName).toFloat()).toFloat()
                                if (lastXValue != 0.0f || lastYValue != 0.0f) {
                                    // In vertical-line mode, the column centre of each point of
                                    // series 0 and series 1 is stored, so the n-th systolic and
                                    // n-th diastolic entries are later joined by a line.
                                    if (isVerticalLineBetPointsDraw) {
                                        if (k == 0) {
                                            val systolicXYValue =
                                                SystolicXYValue(
                                                    (posX + (verticalStepSize / 2)),
                                                    posY
                                            )
                                            arrSystolicXYValue!!.add(systolicXYValue)
                                        }
                                        if (k == 1) {
                                            val diastolicXYValue =
                                                DiastolicXYValue(
                                                    (posX + (verticalStepSize / 2)),
                                                    posY
                                                )
                                            arrDiastolicXYValue!!.add(diastolicXYValue)
                                        }
                                    }
                                    // In vertical-line mode no segment reaches the canvas, so
                                    // consecutive readings show only as markers and connectors.
                                    if (isVerticalLineBetPointsDraw) {
                                        if (k == arrGraphDataValue!!.size - 1) {
                                            paint.color =ContextCompat.getColor(mainContext!!, R.color.graph_line_point_connect_line_pulse)
                                            drawPath.moveTo(lastXValue, lastYValue)
                                            drawPath.lineTo(posX+(verticalStepSize/2), posY)
                                            if (isVerticalLineBetPointsDraw) {

                                            } else {
                                                mainCanvas!!.drawPath(drawPath, paint)
                                            }
                                        }
                                    } else {
                                        // In ordinary mode, the previous point is joined to this
                                        // one in the series colour, or in the border colour for
                                        // weight and blood pressure. Both ends are clamped to
                                        // visibleGraphHeight, so lines never drop below the
                                        // plotting area.
                                        val lineColour = if (graphTitle != GraphTitle.WEIGHT.toString() && graphTitle != GraphTitle.BLOODPRESSURE.toString()) colorsData!![k] else R.color.plotting_point_broder_bg_fill
                                        paint.color =ContextCompat.getColor(mainContext!!, lineColour)
                                        if (lastYValue > visibleGraphHeight) {
                                            lastYValue = visibleGraphHeight
                                        }
                                        drawPath.moveTo(lastXValue, lastYValue)
                                        val lineToY = if (posY > visibleGraphHeight) visibleGraphHeight else posY
                                        drawPath.lineTo(posX+(verticalStepSize/2), lineToY)
                                        mainCanvas!!.drawPath(drawPath, paint)
                                    }
                                    // lastXValue holds the column centre; lastYValue is updated
                                    // further down, after the marker is stored.
                                    lastXValue = posX+(verticalStepSize/2)

                                } else {
                                    lastXValue = posX+(verticalStepSize/2)
                                    if (isVerticalLineBetPointsDraw) {
                                        if (k == 0) {
                                            val systolicXYValue =
                                                SystolicXYValue(
                                                    (posX + (verticalStepSize / 2)),
                                                    posY
                                                )
                                            arrSystolicXYValue!!.add(systolicXYValue)
                                        }
                                        if (k == 1) {
                                            val diastolicXYValue =
                                                DiastolicXYValue(
                                                    (posX + (verticalStepSize / 2)),
                                                    posY
                                                )
                                            arrDiastolicXYValue!!.add(diastolicXYValue)
                                        }
                                    }

                                }
                                // Marker colour: blood pressure uses the series colour, and in
                                // vertical-line mode the last series (the pulse) uses the pulse
                                // colour for both fill and border. Other titles use the series
                                // colour with the default border.
                                var pointColor=1
                                if(graphTitle==GraphTitle.BLOODPRESSURE.toString() && jobjGraphData!=null){
                                    pointColor=ContextCompat.getColor(mainContext!!, colorsData!![k])
                                    if(isVerticalLineBetPointsDraw) {
                                        if (k == arrGraphDataValue!!.size - 1) {
                                            colours = R.color.BP_bg_pulse_graphPoint
                                            pointColor=ContextCompat.getColor(mainContext!!, R.color.BP_bg_pulse_graphPoint)
                                        }
                                    }
                                }else{
                                    pointColor=ContextCompat.getColor(mainContext!!, colorsData!![k])
                                    colours = R.color.plotting_point_broder_bg_fill
                                }

                                // posX is the column's left edge. The marker is later drawn half a
                                // column to the right, at the same centre the lines use.
                                val graphData = GraphViewDataPoint(posX, posY, jobjGraphData.getString(filedNameofX),jobjGraphData.getString(yAxisPropertyName),yAxisPropertyName, pointColor,colours,getGraphOf(k,jobjGraphData))
                                graphPoints.add(graphData)
                                lastYValue = posY
                            }
                        }
                    }
                }
                // Connectors join systolic and diastolic entries with the same index, so the
                // diastolic list needs at least as many entries as the systolic one.
                if (isVerticalLineBetPointsDraw) {
                    if (arrSystolicXYValue != null && arrSystolicXYValue!!.size > 0 && arrDiastolicXYValue !=null && arrDiastolicXYValue!!.size > 0){
                        for(z in 0 until arrSystolicXYValue!!.size) {
                            val paint = Paint()
                            paint.style = Paint.Style.STROKE
                            paint.strokeCap = Paint.Cap.SQUARE
                            paint.strokeWidth = convertDpToPixel(2f, mainContext)

                            paint.color = ContextCompat.getColor(mainContext!!, R.color.plotting_point_broder_bg_fill)
                            paint.isAntiAlias = true

                            mainCanvas!!.drawLine(
                                arrSystolicXYValue!!.get(z).systolicXValue,
                                arrSystolicXYValue!!.get(z).systolicYValue,
                                arrDiastolicXYValue!!.get(z).diastolicXValue,
                                arrDiastolicXYValue!!.get(z).diastolicYValue,
                                paint
                            )

                        }
                    }
                }
                // Markers are drawn after all lines of this property, so they sit on top; y is
                // clamped to the plotting area, as for the lines.
                if (isPoint) {
                    if (graphPoints.size > 0) {
                        val paintPoint = Paint()
                        paintPoint.style = Paint.Style.FILL_AND_STROKE
                        paintPoint.strokeWidth = paintStrockLine * 1.75f
                        paintPoint.isAntiAlias = true
                        for (d in 0 until graphPoints.size) {
                            if (graphPoints[d].yValue != "0") {
                                val startX = graphPoints[d].xPoint
                                var startY = graphPoints[d].yPoint
                                if (startY > visibleGraphHeight)
                                    startY = visibleGraphHeight
                                else
                                    startY = graphPoints[d].yPoint
                                val x = startX+(verticalStepSize/2)
                                val circleBorderColor = graphPoints[d].circleBorderColor
                                val pointColor = graphPoints[d].pointColor
                                val graphOf=graphPoints[d].graphOf!!
                                //drawing plotting points
                                drawCirclePlotPoint(mainCanvas!!, paintPoint, x, startY,R.color.plotting_point_broder_bg_fill, circleBorderColor, pointColor,graphOf)
                            }
                        }
                    }
                }

                // One location list per property, in chartProperty order, holding the points
                // plotted for it; it is empty when nothing was plotted.
                xyLocation!!.add(GraphViewXYLocation(graphPoints))
            }
        } catch (e: JSONException) {
            log.error("Error " + fileTAG + " : drawLineChart() ", e)
        }
    }

    /**
     * Draws a marker as two concentric circles: an outer disc in the border colour resource, then
     * an inner disc in the fill colour, which is already a colour int. Radii are 6 and 4 dp, or 4
     * and 2 dp for pulse points on weight and blood pressure charts; at 480 dpi, 6 dp is 18 px.
     */
    fun drawCirclePlotPoint(canvas: Canvas, paint: Paint?, xPoint: Float?, yPoint: Float,colorPoint: Int, circleBorderColor: Int, circleBorderFillColor: Int,graphOf:String) {
        var outerCircleDiameter=6f
        var innerCircleDiameter=4f

        if((graphTitle==GraphTitle.BLOODPRESSURE.toString() ||graphTitle==GraphTitle.WEIGHT.toString()) && graphOf==PULSE){
            outerCircleDiameter=4f
            innerCircleDiameter=2f
        }
        var pt = Paint()
        pt.color = resources.getColor(circleBorderColor,null)
        canvas.drawCircle(xPoint!!, yPoint, convertDpToPixel(outerCircleDiameter, mainContext), pt)

        pt = Paint()
        pt.color = circleBorderFillColor
        canvas.drawCircle(xPoint, yPoint, convertDpToPixel(innerCircleDiameter, mainContext), pt)
    }
    /**
     * Maps a series index to its role: 0 is systolic, 1 diastolic, and any other index pulse.
     */
    fun getGraphOf(index:Int,jobData:JSONObject):String{
        when(index){
            0->return SYSTOLIC
            1->return DIASTOLIC
            2,102->return PULSE
        }
        return PULSE
    }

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
        // Passes an empty category, which leads to the layered non-sleep indicator.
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

    /**
     * Draws a legend marker of 12 px radius at (startingPosX − (legendDistance + 35) / 1.5,
     * startingPosY − 15). With distance 15 that is 33.3 px left of and 15 px above the text
     * baseline. Nothing is drawn when isCircularIndicator is false. Sleep gets one filled circle
     * in the entry's colour; other categories stack three circles.
     */
    fun drawLegendColorIndicator(
        startingPosX: Float,
        startingPosY: Float,
        legendDistance: Float,
        colorsData: IntArray,
        legendIndex: Int,
        isCircularIndicator: Boolean,
        currentCategory: String
    ) {
        val indicatorOffset = legendDistance + squareDiameterX
        var paint = Paint()
        if (isCircularIndicator) {
            if (currentCategory == GraphTitle.SLEEP.toString()) {
                paint.color = ContextCompat.getColor(mainContext!!, colorsData[legendIndex])
                paint.style = Paint.Style.FILL
                paint.strokeWidth = convertDpToPixel(4f, mainContext)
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
                // The ring uses a 4 dp stroke centred on the 12 px radius, so it reaches about 2
                // dp beyond the filled layers drawn after it.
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
        var xPositionValue = 0
        var startingLocation = 0

        //Find the exact location where its value matches with the provided x axis value
        run {
            var index = 0
            var currentStart = innerPaddingLeft
            // Walks the columns in whole pixels, truncating at each step, so with 133.14 px
            // columns the edges are 138, 271, 404 and 537, not exact multiples. An x value with no
            // column leaves startingLocation at 0.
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
        val xUniqueData = ArrayList<String>()
        var i = 0
        val totalSize = arrGraphData.size
        // Series are scanned in order and duplicates dropped, so series [Mon, Tue] and [Tue, Wed]
        // give [Mon, Tue, Wed]. contains is a linear search, so the cost grows with the square of
        // the point count. Objects without the key are logged and skipped.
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
        var height = 0.0
        if (actualValue <= 0) {
            return height
        }
        // The pairs rise in value after plotAxisLabels reverses them. A value up to the first
        // label is placed between bottomEndLine (value 0) and that label's line: with first pair
        // (60, 500) and bottom 600, 30 lands at 550. Between two labels the mapping is linear:
        // (60, 500) and (80, 400) put 70 at 450. At or above the last label, the value takes that
        // line's position.
        for (i in bpGraphYAxisVerticalPair!!.indices) {
            if (i == 0 && actualValue <= bpGraphYAxisVerticalPair!![i].first) {
                //Calculate value of y axis
                height = bpGraphYAxisVerticalPair!![i].second + (bottomEndLine - bpGraphYAxisVerticalPair!![i].second) * (bpGraphYAxisVerticalPair!![i].first - actualValue) / bpGraphYAxisVerticalPair!![i].first
            } else if (actualValue >= bpGraphYAxisVerticalPair!![i].first) {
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

    //endregion
    /**
     * prepareGraphLegends : This method is being used to draw the graph legends on the view
     */
    fun prepareGraphLegends() {
        // Starting x position of the graph legends
        val newStartPos = (innerPaddingLeft / 1.8).toFloat()
        val paint = Paint()
        // The typeface is loaded from the app assets on every draw.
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
            // Blood pressure has two entries. The first baseline is 1.5 text heights down and the
            // second one text height plus 15 px lower: with 20 px text, 30 and 65, giving yPadding
            // 110.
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
            // Weight shows only the unit label, with no colour indicator.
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
            // Activity shows only entry 1, the y legend label, with the layered indicator for
            // index 1.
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
            // Sleep shows entries 0 to 2 in day mode and 0 to 3 otherwise. Entry 3, the hours
            // target, sits 3 × 15 px further down, moves left by the indicator offset and gets no
            // circle.
            val reminderNumbers = if (isDayDataMode) 2 else 3
            for (categoryIndex in 0..reminderNumbers) {
                var newStartPosLocal = newStartPos
                val currentLabel = getLegendText(categoryIndex, GraphTitle.SLEEP.toString())
                paint.getTextBounds(currentLabel, 0, currentLabel.length, bounds)
                val textHeight = bounds.height().toFloat()
                lblHeight = if (categoryIndex in 1..2) {
                    lblHeight + textHeight + drawPadding + 15.0f
                } else if (categoryIndex == 3) {
                    lblHeight + textHeight + drawPadding + 3 * 15.0f
                } else {
                    textHeight + textHeight / 2.0f
                }
                if (categoryIndex == 3) {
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
        // Room for the legends: the last baseline plus 45 px. Titles without a legend get 45.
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
            // The weight unit follows Constants.METRIC_FORMAT; any value other than "Metric" or
            // "Imperial" gives an empty legend.
            legendText = if (Constants.METRIC_FORMAT == "Metric") {
                resources.getString(R.string.graph_weight_kg)
            } else if (Constants.METRIC_FORMAT == "Imperial") {
                resources.getString(R.string.graph_weight_lb)
            } else {
                ""
            }
        } else if (graphTitle == GraphTitle.ACTIVITY.toString()) {
            legendText = yLegendLabel!!
        } else if (graphTitle == GraphTitle.SLEEP.toString()) {
            // Sleep entries 0 to 2 are awake, light sleep and deep sleep, and any higher index is
            // the hours target, each followed by the time format in brackets.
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
                finalInnerPaddingLeft = currentXValue + 1
                //Here we get base location on graph when range is match with minor  value
                location = finalInnerPaddingLeft + xLocation
                break
            } else {
                iteratorCurrent = iteratorCurrent + 1
            }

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
        // Colour resource ids per title and mode: sleep pairs light grey with white, other titles
        // pair the grid colour with white, and day mode swaps which colour starts.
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

        // All four known titles start the grid right under the legends; other titles also leave
        // the top padding.
        if (graphTitle == GraphTitle.WEIGHT.toString() ||
            graphTitle == GraphTitle.BLOODPRESSURE.toString() ||
            graphTitle == GraphTitle.ACTIVITY.toString() ||
            graphTitle == GraphTitle.SLEEP.toString()
        ) {
            yStart = yPadding.toFloat()
        } else {
            yStart = (innerPaddingTop + yPadding).toFloat()
        }

        // Each band is drawn from one column left of xCurrent to past the right edge, and the next
        // band paints over it from its own start. Only one column, or one group, of each band
        // stays visible, so the colours alternate.
        while (xCurrent <= (visibleGraphWidth + innerPaddingLeft * 2)) {
            if (stepSkipfromX > 0) {
                // With skipping, a band starts every stepSkipfromX + 1 columns.
                if (iterateVerticalLine++ % (stepSkipfromX + 1) == 0) {

                    //condition for day and week style
                    if (isDayDataMode) {
                        // Day mode splits each group in half. With stepSkipfromX 3, xtoXR is
                        // xCurrent plus 2 columns; the background covers from one column left of
                        // xCurrent, and color1 starts one column right of it. The result is two
                        // columns of each colour, alternating.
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

                        // Outside day mode each group is a single band, alternating between color1
                        // and color2 by group.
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
                // Without skipping, bands alternate per column between defaultGridBarGraphBGColor
                // and white.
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
                // YEAR mode adds a short tick below each column's left edge, a third of
                // heightBottomAddValue long.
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
        yAxisLabelAndHorizontalLinePosition = 0.0
        // The pairs are cleared here and rebuilt by plotAxisLabels, which runs next.
        if (bpGraphYAxisVerticalPair != null) {
            if (bpGraphYAxisVerticalPair!!.size > 0) {
                bpGraphYAxisVerticalPair?.clear()
            }
        }
        // Lines start half a top padding below the legend area and step by horizontalStepSize
        // until they pass the bottom of the plotting area.
        var mYStart = innerPaddingTop + yPadding + innerPaddingTop / 2
        while (mYStart.toFloat() <= visibleGraphHeight + innerPaddingBottom) {
            // With y skipping, every other line is drawn at the even step position, and only if
            // another full step still fits above the bottom.
            if (stepSkipfromY > 0) {
                if (i % 2 == 0) {
                    p.style = Paint.Style.STROKE
                    p.color = ContextCompat.getColor(mainContext!!, R.color.range_horizontal_line)
                    path.moveTo(innerPaddingLeft.toFloat(), mYStart.toFloat())
                    if (currentXAxisLoadFor == GraphXAxis.WEEK)
                        path.lineTo((canvasWidth - innerPaddingRight).toFloat(), mYStart.toFloat())
                    else
                        path.lineTo(canvasWidth.toFloat(), mYStart.toFloat())
                    p.strokeWidth = gridHorizontalLineHeight.toFloat()
                    if (mYStart.toFloat() + horizontalStepSize.toFloat() < (visibleGraphHeight + innerPaddingBottom).toFloat()) {
                        mainCanvas!!.drawPath(path, p)
                    }
                }
            } else {
                // Without skipping, the position comes from the ratio margins. Each call advances
                // the shared running offset, so it has to be called exactly once per line, in
                // order.
                val yPos = getHorizontalLinePosition(i)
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
            // After the loop this holds the last line position reached, minus the line height. The
            // bar and y mapping use it as the zero level.
            bottomEndLine = mYStart - gridHorizontalLineHeight

            i++
            mYStart = (mYStart.toFloat() + horizontalStepSize.toFloat()).toInt()
        }
    }

    /**
     * Draws a vertical line from (startX, startY) to (endX, endY) with the paint passed in.
     */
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
                margin = if (i == 0)
                    lowerMargin
                else if (i == rangeCount)
                    upperMargin
                else
                    centerMargin
                val yEff = visibleGraphHeight - yPadding
                val ratio = yEff / visibleGraphWidth
                val mixEff = visibleGraphWidth.toDouble() * ratio

                yAxisLabelAndHorizontalLinePosition += margin.toDouble() * mixEff

                if (yAxisLabelAndHorizontalLinePosition >= mixEff) {
                    yAxisLabelAndHorizontalLinePosition = visibleGraphHeight.toDouble()
                }
            }
            finalXY = yAxisLabelAndHorizontalLinePosition + yPadding + (topExtraPadding / 3)
        } catch (ex: java.lang.Exception) {
            log.error("Error " + fileTAG + " : getHorizontalLinePosition() ", ex)
        }
        return finalXY
    }

    /** Draw line in graph for sleep target**/
    fun setSleepTargetLine() {
        if (!TextUtils.isEmpty(sleepTargetValue)) {
            val p = Paint()
            val pathSleepTarget = Path()
            val yPos: Float
            p.style = Paint.Style.STROKE
            p.strokeWidth = horizontalLineWidth
            p.color = ContextCompat.getColor(mainContext!!, R.color.activity_sleep_target_line)

            val mYStart: Float

            mYStart = (innerPaddingTop + yPadding + innerPaddingTop / 2).toFloat()
            // Target y is the grid start plus the pixels per minute times the minutes from the
            // target up to maxRange hours: maxRange 12, 0.8 px per minute and "08:00" give 0.8 ×
            // (720 − 480) = 192 px.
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


    /**
     * Writes the x labels under the columns and the y labels on the left, and builds
     * bpGraphYAxisVerticalPair, the value-to-pixel pairs the plotting methods need. It must run
     * after init and drawGridLines, which set the step sizes, yPadding and margins it reads, and
     * before drawLineChart or drawBarChart.
     */
    fun plotAxisLabels() {
        val textPaint = Paint()
        textPaint.isAntiAlias = true
        textPaint.textSize = labelDataSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.style = Paint.Style.FILL
        textPaint.color = labelDataColor
        // xLineValues has one key, so only i == 0 runs.
        for (i in xLineValues!!.length() - 1 downTo 0) {
            if (i == 0) {
                dayPreviousValueXaxis = arrayListOf<Float>()
                var j = 0
                var k = 0
                var right : Float
                var showLabelText = ""
                var calulatedXAxisX = innerPaddingLeft.toFloat()
                // Walks one column per pass. In skip mode, the j and x jumps below add
                // stepSkipfromX columns on top of the per-pass step, so labels fall on columns 0,
                // s + 1 and 2s + 2: with stepSkipfromX 3, columns 0, 4 and 8.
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
                        // Without skipping, each column gets its own label, centred on the column
                        // unless labelOnXAxis shifts it left by half the text width.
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
                        // With xGapCalculate set, labels whose index is not a multiple of it are
                        // blanked, and labels sit one column right of the computed position.
                        if (xGapCalculate > 0) {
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
                                // For activity labels reaching the right edge in day mode, the
                                // final label shifts left by a third of its width.
                                if((right + textBound.width()) >= visibleGraphWidth) {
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
                            // Tick from the bottom of the plotting area down a third of
                            // heightBottomAddValue.
                            mainCanvas!!.drawLine(
                                right,
                                visibleGraphHeight + innerPaddingBottom,
                                right,
                                visibleGraphHeight + innerPaddingBottom + heightBottomAddValue() / 3,
                                paint
                            )
                            // In day mode, draw extra ticks between each pair of labelled positions
                            if (currentXAxisLoadFor.value == GraphXAxis.DAY.value || isDayDataMode) {
                                // Each pass re-walks every pair of neighbouring labelled
                                // positions, so earlier minor ticks are drawn again.
                                dayPreviousValueXaxis.add(right)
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
                                        // With positions 138 and 670, this visits 670, 581.3,
                                        // 492.7, 404, 315.3, 226.7 and 138, as far as float
                                        // rounding allows; 404, the midpoint, is the fourth.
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
                                // In this branch, activity labels sit half the bottom padding
                                // higher than labels of other titles.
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
        // Formatter for time labels, either hours only or hours and minutes.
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
        // Same start as the grid lines, so the labels line up with them.
        var yAxisPosition = innerPaddingTop + yPadding + innerPaddingTop / 2
        while (yAxisPosition <= visibleGraphHeight + innerPaddingBottom) {
            // maxRange "0" pins the label at one height; newGap then drops to 0 or below and the
            // loop ends after the first label.
            if (maxRange == "0") {
                yAxisPosition = (innerPaddingTop + singleYPoint).toInt()
            }
            // With y skipping, the position moves stepSkipfromY steps here and one more at the end
            // of the pass. This matches the value drop of gap × (stepSkipfromY + 1).
            if (stepSkipfromY >= 1) {
                if (yAxisType == "time") {
                    var hour: String? = null
                    val calendar: Calendar = Calendar.getInstance(FORMATTER_HELPER.getCentralLocale())
                    calendar.set(Calendar.HOUR_OF_DAY, newGap)
                    calendar.set(Calendar.MINUTE, 0)
                    // A lenient Calendar rolls hour 24 into the next day's 00, so 24 is written
                    // out literally.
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
                    if (isOnlyHourDisplay) {
                        // A leading zero is cut down to the last character, so "07" becomes "7".
                        if (hour.startsWith("0")) {
                            hour = hour.substring(hour.length - 1)
                        }
                    }
                    // Baseline at the line position minus the line height plus half the text
                    // height, which centres the text on the line.
                    val yLeft = (yAxisPosition - gridHorizontalLineHeight + textBound.height() / 2.0f).toDouble()
                    mainCanvas!!.drawText(
                        hour, getStartYaxisPosition(innerPaddingLeft), yLeft.toFloat(),
                        paint
                    )
                    // Pairs hold hours: "07:30" is stored as 7.5, with y at the text's centre.
                    if (hour.contains(":")) {
                        val datePartMinute = getMinuteFromTime(hour)
                        bpGraphYAxisVerticalPair!!.add(Pair((datePartMinute / 60.0f), (yLeft - textBound.height() / 2)))
                    } else {
                        bpGraphYAxisVerticalPair!!.add(Pair((hour.toFloat()), (yLeft - textBound.height() / 2)))
                    }
                } else {
                    // Non-time labels with skipping are drawn at half the left padding and paired
                    // with their baseline.
                    val yLeft = yAxisPosition - gridHorizontalLineHeight.toDouble()
                    mainCanvas!!.drawText(
                        newGap.toString(),
                        innerPaddingLeft / 2.0f,
                        yLeft.toFloat(),
                        paint
                    )
                    bpGraphYAxisVerticalPair!!.add(Pair((newGap.toString().toFloat()), yLeft))
                }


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

                    // Each call advances the running offset reset above, so label j lands on grid
                    // line j, as in drawGridLines.
                    var yLeft = getHorizontalLinePosition(j) + textBound.height() / 2.0f
                    if (graphTitle == GraphTitle.SLEEP.toString()) {
                        // Day mode writes the fixed stage names a third of the canvas height
                        // apart. j must stay below 3, since the label array has three entries.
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
                    // Weight, blood pressure and activity store a pair for every line, even lines
                    // too low to get a label.
                    var yLeft = getHorizontalLinePosition(j)
                    bpGraphYAxisVerticalPair!!.add(Pair((newGap.toFloat()), yLeft))

                    // only label lines inside the visible area
                    if(yLeft.toInt() <= (visibleGraphHeight.toInt() + innerPaddingTop / 2)) {

                        val textBound = Rect()

                        var yAxisValue: String

                        if (graphTitle == GraphTitle.ACTIVITY.toString() || graphTitle == GraphTitle.SLEEP.toString()) {
                            // Activity labels use digit grouping and no decimals, so 10000 becomes
                            // "10,000" in an English locale. Weight uses getCulturedNo, and blood
                            // pressure the plain integer.
                            yAxisValue = String.format(Utility.getLocale(Constants.LANGUAGE), "%,.0f", newGap.toDouble())
                        } else if(graphTitle == GraphTitle.WEIGHT.toString()) {
                            yAxisValue = GewichtCalculations.getCulturedNo(mainContext, newGap.toDouble()).toString()
                        } else {
                            yAxisValue = newGap.toString()
                        }

                        paint.getTextBounds(
                            yAxisValue,
                            0,
                            yAxisValue.length,
                            textBound
                        )

                        // Labels are right-aligned. Activity labels end at the left padding minus
                        // the right padding, weight labels 10 px left of the padding, and blood
                        // pressure labels at five sixths of it.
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
                    // Other titles draw the value at the running position and add no pair, so
                    // getYLocationForBarGraph gives their bars y 0.
                    val textBound = Rect()
                    paint.getTextBounds(
                        newGap.toString(),
                        0,
                        newGap.toString().length,
                        textBound
                    )
                    val measuredTextHeight: Float = textBound.height().toFloat()
                    mainCanvas!!.drawText(
                        newGap.toString(),
                        getStartYaxisPosition(innerPaddingLeft),
                        yAxisPosition + measuredTextHeight / 2.0f, paint
                    )
                }

            }

            // The loop moves down by gap times (stepSkipfromY + 1) to match the position jump
            // above. For example, with maxRange 24, gap 2 and stepSkipfromY 1 the labels are
            // 24, 20, 16 and so on. With stepSkipfromY 0 it moves down by one gap per line.
            newGap -= gap * (if (stepSkipfromY != 0) stepSkipfromY + 1 else 1)
            // Stops once the next value is below minRange or exactly 0, so 0 never gets a label:
            // maxRange 24 and gap 6 give 24, 18, 12 and 6.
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
            // Reversing puts the smallest value first, the order in which the y mapping methods
            // walk the pairs.
            Collections.reverse(bpGraphYAxisVerticalPair)
        } catch (e: Exception) {
            log.error(fileTAG + " write xyAxis labels error :", e)
        }

    }

    /**
     * get height for bottom bar
     */
    fun heightBottomAddValue(): Int {
        val displayMetrics = this.resources.displayMetrics
        val screenHWDHeight = displayMetrics.densityDpi
        val screenHeightdensityDpi = screenHWDHeight.toDouble()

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
            val timePart = timeString.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val hrs: Int = Integer.parseInt(timePart[0])
            val mins: Int = Integer.parseInt(timePart[1])
            val cal = Calendar.getInstance()
            cal.set(2007, 1, 1, hrs, mins)
            val localHours = cal.get(Calendar.HOUR_OF_DAY)
            val localMinute = cal.get(Calendar.MINUTE)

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
                if (nextGoal <= 0.0f) {
                    if (itemData == 0 && !this.graphTitle.equals(
                            GraphTitle.WEIGHT.toString(),
                            ignoreCase = false
                        )
                    ) {

                        //get 1st goal value based on index zero to list
                        val totalItemsGraphData = jArrayGraphData.length()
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
        if (isTargetLineDataDisplay) {
            // Each series is walked item by item, so with several series the segments are drawn
            // once per series.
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

                            // Sleep goals are minutes. They go through convertMinutesIntoTime and
                            // back to minutes with getMinuteFromTime, then follow the same formula
                            // as setSleepTargetLine.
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
                        // DAY draws from the left padding to the canvas edge for every item, and
                        // MONTH a short segment _4sdp either side of the item's column centre.
                        // WEEK and YEAR draw segments one column wide: with 133 px columns,
                        // padding 138 and as many items as columns, item 2 runs from 404 to 537.
                        val nextPointValue = if (currentXAxisLoadFor == GraphXAxis.DAY)
                            innerPaddingLeft.toDouble()
                        else if (currentXAxisLoadFor == GraphXAxis.MONTH) {
                            val contentDay = jobjdata.getString("X")
                            this.getXLocation(contentDay).toDouble() + (verticalStepSize / 2).toDouble()
                        } else
                            ((itemData + 1) * horizontal).toDouble() + innerPaddingLeft.toDouble() - (visibleGraphWidth / totalItemsGraph).toDouble()

                        mPath.moveTo((if (currentXAxisLoadFor == GraphXAxis.MONTH) nextPointValue.toFloat() - this.resources.getDimension(com.intuit.sdp.R.dimen._4sdp) else nextPointValue.toFloat()), targetLineY)

                        val nextPointEnd = (if (currentXAxisLoadFor == GraphXAxis.DAY)
                            canvasWidth
                        else if (currentXAxisLoadFor == GraphXAxis.MONTH) nextPointValue + this.resources.getDimension(com.intuit.sdp.R.dimen._4sdp) else nextPointValue + horizontal).toFloat()
                        mPath.lineTo(nextPointEnd, targetLineY)

                        // A goal of 0 or less draws nothing.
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

            if (i == 0 && actualValue <= bpGraphYAxisVerticalPair!![i].first) {
                val indexTop = bpGraphYAxisVerticalPair!![i].first.toDouble()
                val bpValueDifference = (bpGraphYAxisVerticalPair!![i].first - actualValue).toDouble()
                val topEndPosition = bpGraphYAxisVerticalPair!![i].second
                return topEndPosition + (bpValueDifference * (bottomEndPosition - topEndPosition)) / indexTop
            } else if (actualValue >= bpGraphYAxisVerticalPair!![i].first) {
                if (i + 1 >= bpGraphYAxisVerticalPair!!.size) {
                    // Last position
                    return bpGraphYAxisVerticalPair!![i].second

                } else if (actualValue < bpGraphYAxisVerticalPair!![i + 1].first) {

                    val topValueDifference = (bpGraphYAxisVerticalPair!![i + 1].first - bpGraphYAxisVerticalPair!![i].first).toDouble()
                    val bpValueDifference = actualValue - bpGraphYAxisVerticalPair!![i].first.toDouble()
                    val topEndPosition = bpGraphYAxisVerticalPair!![i].second
                    return topEndPosition - (bpValueDifference * (topEndPosition - bpGraphYAxisVerticalPair!![i + 1].second)) / topValueDifference
                }
            }
        }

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
        // The height is 205 dp in pixels. Nothing is set while mainContext is null, and
        // graphViewInit assigns it before calling this.
        if (mainContext != null)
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
        // Null or empty falls back to black. Color.parseColor throws IllegalArgumentException for
        // text it cannot parse, and that would surface from the constructor.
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
        // Same fallback to black as setMajorLineColor.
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
        // An empty or missing name becomes "fontName_inter_medium".
        this.fontName = if (TextUtils.isEmpty(fontName)) "fontName_inter_medium" else fontName
    }


    internal var Tag = javaClass.simpleName

    var minimumXGraphRange: Float = 0.toFloat()
    internal var maximumXGraphRange: Float = 0.toFloat()
    internal var yLeftMinimumRange: Int = 0
    internal var yLeftMaximumRange: Int = 0
    internal var yLeftDisplayFormat = ""


    fun setyAxisNumberFormat(yAxisNumberFormat: String?) {
        var number = yAxisNumberFormat
        // Null or empty becomes "decimal".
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
        // Null or empty falls back to black before parsing.
        if (barGraphColor == null || TextUtils.isEmpty(barGraphColor))
            color = blackColor
        this.color = Color.parseColor(color)
    }
    fun setBarGraphBackgroundColor(barGraphBackgroundColor: String?) {
        var barGraphBackgroundColor = barGraphBackgroundColor
        if (barGraphBackgroundColor == null || TextUtils.isEmpty(barGraphBackgroundColor))
            barGraphBackgroundColor = blackColor
        this.backgroundColor = Color.parseColor(barGraphBackgroundColor)
    }
    fun setyLegendColor(yLegendColor: String?) {
        var colorCode = yLegendColor
        if (yLegendColor == null || TextUtils.isEmpty(yLegendColor))
            colorCode = blackColor
        this.yLegendColor = Color.parseColor(colorCode)
    }

    /**
     * Parses a JSON array into jsonArrData; null or empty input leaves the stored array as it is.
     */
    fun setData(jsonArrData: String?) {
        if (!TextUtils.isEmpty(jsonArrData))
            try {
                this.jsonArrData = JSONArray(jsonArrData)
            } catch (e: JSONException) {
                // On bad JSON the previous jsonArrData is kept.
                log!!.error("$fileTAG :setyLegendColor$e")
            }

    }
    /**
     * Method is used for set x line value data
     */
    private fun setXLineValues() {
        // Builds {"XLineValues":[{"field":"X","labels":{...}}]}. Only field is read, and it tells
        // the plotting code to take x values from the "X" key. On failure, xLineValues becomes
        // null and drawChart skips drawing.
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
            return@setXLineValues
        }

        xLineValues = jsonObjXLValues

    }

    /**
     * Method is used for set property of xLine For BarGraph
     */
    private fun setXLineValuesForBarGraph() {
        // Same structure for bar charts; the outer array is only written to the log.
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
            xLineValues = jsnObjXLVal
            Log.i("-jsonArrayXL-", jsnArrObjXLVal.toString())
        } catch (e: JSONException) {
            xLineValues = null
            log!!.error("$fileTAG :setXLineValuesForBarGraph$e")
        }

    }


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

    /**
     * The only setter here that requests a redraw.
     */
    fun setArrGraphData(arrGraphDataValue: ArrayList<GraphDataKT>) {
        this.arrGraphDataValue = arrGraphDataValue
        invalidate()
    }
    fun setVerticalLineBetPoints(isVerticalLineBetPointsData: Boolean) {
        this.isVerticalLineBetPointsDraw = isVerticalLineBetPointsData
    }
    /**
     * Method is used for set property of chart like lines, color, legends, etc.
     */
    private fun setChartDataProperty() {
        // One line property: y comes from "Yvalue", and the empty XpropertyName makes x come from
        // the XLineValues field. drawLine true makes the series drawn. On failure,
        // chartDataProperty becomes null and drawChart draws nothing.
        val jsonObjChart = JSONObject()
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
        // One bar property whose values are read from "Yvalue", with x taken from the XLineValues
        // field because XpropertyName is empty.
        val jsonObjChart = JSONObject()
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

    fun setBarXAxisType(xAxisType: String?) {
        var xAxisType = xAxisType
        // Null or empty becomes "".
        xAxisType = if (xAxisType == null || TextUtils.isEmpty(xAxisType)) "" else xAxisType
        this.xAxisType = xAxisType
    }

    fun setBarYAxisType(yAxisType: String?) {
        var yAxisType = yAxisType
        // Null or empty becomes "".
        yAxisType = if (yAxisType == null || TextUtils.isEmpty(yAxisType)) "" else yAxisType
        this.yAxisType = yAxisType
    }

    fun setBarMinRange(minRange: String?) {
        var minRange = minRange
        // Null or empty becomes "0".
        minRange = if (minRange == null || TextUtils.isEmpty(minRange)) "0" else minRange
        this.minRange = minRange
    }

    /**
     * Stores gap first, then maxRange, with "0" for null or empty. For a time axis, both ranges
     * get ":00" appended if they have no colon, and calculateTime reduces them to whole hours, so
     * "06:30" and "22:00" become "6" and "22". minRange is read as currently stored, so it has to
     * be set before this call.
     */
    fun setBarMaxRange(maxRange: String?, xGap: Int) {
        var maxRange = maxRange
        setBarGap(xGap)
        maxRange = if (maxRange == null || TextUtils.isEmpty(maxRange)) "0" else maxRange

        this.maxRange = maxRange
        if (yAxisType == "time") {
            if (!minRange!!.contains(":")) {
                minRange += ":00"
            }
            if (!maxRange.contains(":")) {
                maxRange += ":00"
            }
            val timeList = calculateTime(minRange!!, maxRange!!)
            this.minRange = timeList[0].startTime.toString()
            this.maxRange = timeList[0].endTime.toString()
        }


    }

    /**
     * Keeps only the hour before the first colon of each time, dropping the minutes. The single
     * returned entry holds the start, the end and their difference.
     */
    private fun calculateTime(minTime: String, maxTime: String): ArrayList<GraphViewTime> {
        val graphViewTimeList = ArrayList<GraphViewTime>()

        val startHours = minTime.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val startHour = Integer.parseInt(startHours[0])

        val endHours = maxTime.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val endHour = Integer.parseInt(endHours[0])


        val graphViewTime = GraphViewTime(startHour, endHour, endHour - startHour)
        graphViewTimeList.add(graphViewTime)
        return graphViewTimeList
    }

    fun setBarStepSkipfromX(stepSkipfromX: Int) {
        this.stepSkipfromX = stepSkipfromX
    }

    fun setBarStepSkipfromY(stepSkipfromY: Int) {
        this.stepSkipfromY = stepSkipfromY
    }

    /**
     * 0 is accepted here; init replaces it with 1 before dividing.
     */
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

    /**
     * dp times dpi / 160, so 2 dp at 420 dpi is 5.25 px. A null context throws
     * NullPointerException from the !! check.
     */
    fun convertDpToPixel(dp: Float, context: Context?): Float {
        val resources = context!!.resources
        val metrics = resources.displayMetrics
        return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * At least three entries are needed, since init reads entries 0 and 2.
     */
    fun setyLineRatioData(data: DoubleArray?) {
        yLineRatioData = data
    }

    fun setPointSize(size: Int) {
        pointsSize = size
    }
    fun setLabelTypeface(fontName: Typeface) {
        labelTypeFace = fontName
    }

    fun setxGapCalculate(xGapCalculate: Int) {
        // A value of 0 or below turns the label filter off.
        this.xGapCalculate = xGapCalculate
    }


    /**
     * Takes a colour resource id, which ContextCompat.getColor converts when the grid is drawn.
     */
    fun setDefaultGridBarGraphColor(defBarColor: Int) {
        try {
            this.defaultGridBarGraphBGColor = defBarColor
        } catch (e: Exception) {
            defaultGridBarGraphBGColor = R.color.graph_grid_vertical_line
        }

    }

    /**
     * Five sixths of the left padding: 138 gives 69 + 46 = 115. Y labels are right-aligned, so
     * they end there.
     */
    fun getStartYaxisPosition(leftInnerPadding: Int): Float {
        return leftInnerPadding / 2f + leftInnerPadding / 3f
    }



    companion object {
        internal val leftYAxisMaxRange: Int = 0
    }
}
