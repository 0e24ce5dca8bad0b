package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.google.gson.Gson
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.graphHelper.DiastolicXYValue
import com.cydezo.common.utility.graphHelper.GraphDataKT
import com.cydezo.common.utility.graphHelper.SystolicXYValue
import de.elmetix.healthcoach.R
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class GraphView @JvmOverloads constructor(
    private var mainContext: Context?, attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(
    mainContext, attrs, defStyle
) {
    private val fileTAG: String = GraphView::class.java.simpleName

    /*Log Helper Start*/
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    /*Utilities Start*/
    private var utilities: Utilities? = null

    /****Common variables ****/
    /*Canvas Variable*/
    private var mainCanvas: Canvas? = null

    /*Paddings of the diagram in pixel*/
    private var innerPaddingTop = 0
    private var innerPaddingLeft = 0
    private var innerPaddingRight = 0
    private var innerPaddingBottom = 0

    /*Mode for day data or period data*/
    private var isDayDataMode = false

    /*Width of the Diagram in pixel*/
    private var canvasWidth = 0

    /*Height of the Diagram in pixel*/
    private var canvasHeight = 0

    /*Visible width of the diagram*/
    private var visibleGraphWidth = 0f

    /*Visible Height of the diagram*/
    private var visibleGraphHeight = 0f

    /*Vertical Steps for the diagram*/
    private var verticalStepSize = 0f

    /*Horizontal Steps for the diagram*/
    private var horizontalStepSize = 0f
    private var yPadding = 10

    /*Value of the pixel height per 1 unit*/
    private var singleYPoint = 0f

    /*Arranged Diagram data source*/
    var chartDataProperty: JSONObject? = null

    /*Unique X-value of all available data*/
    var xUniqueValues: ArrayList<String>? = null

    /*x-Line data containing the length and axis name of each axis*/
    private var xLineValues: JSONObject? = null

    /*Y-Axis Units*/
    var yAxisType: String? = null

    /*Minimum range on y axis for generating default data*/
    private var minRange: String? = null

    /*Maximum range on y axis for generating default data*/
    private var maxRange: String? = null

    /*Graph title to generate the diagram*/
    var graphTitle: String? = null

    /*Specifies which portion of the Y axis is white at top*/
    private var upperMargin = 0f

    /*Specifies which portion of the Y axis is white at the bottom*/
    private var lowerMargin = 0f

    /*Specifies thecolored portion of the Y Axis*/
    private var centerMargin = 0f

    /* Number of gridlines */
    private var rangeCount = 0

    /*Gap between gridlines*/
    private var gap = 0

    /**** Specific variables and GraphData for Weight and Bloodpressure Start ****/
    /*Line Y-Axis Ratio for upper, lower and middle portion of Y-Axis*/
    private var yLineRatioData: DoubleArray? = null

    /*Array for Systolic XY value*/
    private var arrSystolicXYValue: ArrayList<SystolicXYValue>? = null

    /*Array for Diastolic XY value*/
    private var arrDiastolicXYValue: ArrayList<DiastolicXYValue>? = null

    /*Array for Data containing x and y-axis values for diagrams*/
    var arrGraphDataValue: ArrayList<GraphDataKT>? = null

    /*Line-Height of the target line in weight- and sleep-diagram*/
    private var sleepTargetLineWidth = 0

    /**
     * toString returns the strings that graphTitle is compared against in drawChart and init.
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

    fun graphViewInit(context: Context, attrs: AttributeSet?) {
        utilities = Utilities()
        mainContext = context
        // The typed array must be recycled once all attributes are read, as is done below.
        val array = context.obtainStyledAttributes(attrs, R.styleable.GraphView)
        setCanvasWidth(array.getInt(R.styleable.GraphView_canvasWidth, 1000))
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
        // The second argument 0 is passed as is to setBarMaxRange.
        setBarMaxRange(array.getString(R.styleable.GraphView_barMaxRange), 0)
        setBarMinRange(array.getString(R.styleable.GraphView_barMinRange))
        setBarStepSkipfromX(array.getInt(R.styleable.GraphView_barStepSkipfromX, 0))
        setBarStepSkipfromY(array.getInt(R.styleable.GraphView_barStepSkipfromY, 0))
        setBarGap(array.getInt(R.styleable.GraphView_barGap, 1))
        setBarXMaxRange(array.getInt(R.styleable.GraphView_barXMaxRange, 1))
        setBarXMinRange(array.getInt(R.styleable.GraphView_barXMinRange, 1))
        setLabelOnXAxis(array.getBoolean(R.styleable.GraphView_labelOnXAxis, false))
        array.recycle()
        // Requests a redraw so the newly read attributes take effect.
        invalidate()
    }

    /**
     * @param canvas - Canvas changes the diagram
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Any drawing failure is logged instead of crashing the UI thread, leaving the view blank
        // for that frame.
        try {
            mainCanvas = canvas
            // Only the width follows the real view size; canvasHeight keeps the value set through
            // the attributes or setters.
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
        // Later comparisons with "time" need a non-null value.
        if (yAxisType == null) {
            yAxisType = ""
        }

        // Left padding depends on the screen density (dpi)
        val densityDPI = resources.displayMetrics.densityDpi.toDouble()
        // Densities below 160 match no branch and keep the previous left padding, which is 0 on
        // the first draw.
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
        innerPaddingTop = 40
        innerPaddingRight = 10
        // Sleep in day mode needs extra room at the right, taken from the sdp dimension.
        if (graphTitle == GraphTitle.SLEEP.toString() && isDayDataMode) {
            innerPaddingRight =
                resources.getDimension(com.intuit.sdp.R.dimen._10sdp).toInt()
        }
        sleepTargetLineWidth = 4
        // Weight and blood pressure use the line chart data path; every other title, including
        // null, takes the bar graph path.
        if (graphTitle == GraphTitle.WEIGHT.toString() || graphTitle == GraphTitle.BLOODPRESSURE.toString()) {
            setData("")
            setXLineValues()
            setChartDataProperty()
        } else {
            setXLineValuesForBarGraph()
            setChartDataPropertyForBarGraph()
        }
        // Utilities is created only in graphViewInit; drawing before it has run throws here, which
        // onDraw catches and logs.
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
        // Nothing is drawn without data points, x-line values and chart properties; init() must
        // run before the grid because it sets the step sizes.
        if (arrGraphDataValue != null && arrGraphDataValue!!.size > 0 && xLineValues != null && chartDataProperty != null) {
            try {
                prepareGraphLegends()
                // A false result means the y range is inverted, and the whole chart is skipped.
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
            val xLineValuesJsonArray =
                xLineValues!!.getJSONArray("XLineValues")
            for (j in 0 until xLineValuesJsonArray.length()) {
                val jsonObject = xLineValuesJsonArray.getJSONObject(j)
                val field = jsonObject.getString("field")
                // Each iteration overwrites xUniqueValues, so only the last "field" in XLineValues
                // decides the x scaling.
                xUniqueValues = combineXData(field, arrGraphDataValue!!)
            }
        } catch (exception: JSONException) {
            log.error(" $fileTAG drawChart init", exception)
        }
        // Each x value gets an equal column of the width inside the paddings. Example: width 1080,
        // paddings 138 and 10, 31 values give about 30.26 pixels.
        verticalStepSize =
            (canvasWidth - (innerPaddingLeft + innerPaddingRight)).toFloat() / xUniqueValues!!.size
        visibleGraphWidth = xUniqueValues!!.size * verticalStepSize
        // Range strings containing ":" skip the integer comparison; otherwise a minimum above the
        // maximum aborts drawing, and a non-numeric range throws NumberFormatException, which the
        // ArithmeticException handler in drawChart does not catch.
        if (!(minRange!!.contains(":") && maxRange!!.contains(":")) && minRange!!.toInt() > maxRange!!.toInt()) {
            return false
        }
        // A zero gap would make the gridline count divide by zero.
        if (gap == 0) {
            gap = 1
        }
        rangeCount = (maxRange!!.toInt() - minRange!!.toInt()) / gap
        // Integer division with a zero rangeCount guarded to 1. Example: canvasHeight 700,
        // innerPaddingBottom 0, range 0..200 with gap 20 gives rangeCount 10 and 70 pixels per
        // gridline.
        horizontalStepSize = ((canvasHeight - (innerPaddingBottom * xLineValues!!.length())) / (if (rangeCount == 0) 1 else rangeCount)).toFloat()
        // For time axes with a non-zero maximum, the pixel height per unit is step/60, so one
        // gridline spans 60 units; otherwise it is step/gap, e.g. 70/20 = 3.5 pixels per unit.
        singleYPoint = if (yAxisType == "time") {
            if (maxRange == "0") horizontalStepSize / gap else horizontalStepSize / 60
        } else {
            horizontalStepSize / gap
        }
        // Clamped only after the step size is computed, so the visible height and centerMargin
        // below never divide by zero or go negative.
        if (rangeCount <= 0) {
            rangeCount = 1
        }

        visibleGraphHeight =
            (innerPaddingTop + yPadding + rangeCount * horizontalStepSize).toFloat()
        // The ratio values are read as parts of 200, so 40 becomes a lower margin of 0.2 of the
        // axis.
        lowerMargin = yLineRatioData!![0].toFloat() / 200
        upperMargin = yLineRatioData!![2].toFloat() / 200
        // With rangeCount 1 this divides by zero; being float arithmetic it yields Infinity or
        // NaN, not an ArithmeticException. Example: ratios 40 and 40 with rangeCount 10 give (200
        // - 80) / 9 / 200 ≈ 0.0667.
        centerMargin = (200 - (lowerMargin * 200 + upperMargin * 200)) / (rangeCount - 1) / 200
        arrSystolicXYValue = ArrayList()
        arrDiastolicXYValue = ArrayList()
        return true
    }
}
