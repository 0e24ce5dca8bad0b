package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.util.Pair
import com.dalnenor.bleapi.R
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.graphHelper.DiastolicXYValue
import com.cydezo.common.utility.graphHelper.GraphDataKT
import com.cydezo.common.utility.graphHelper.GraphViewXYLocation
import com.cydezo.common.utility.graphHelper.SystolicXYValue
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GraphView : View {
    private val squareDiameterX = 35f

    /**
     * Built from string resources during construction, so the labels follow the locale at creation
     * time and are not refreshed if the locale changes later.
     */
    var sleepDayModeYaxisLabel: Array<String> = arrayOf(resources.getString(R.string.lbl_DeepSleep), resources.getString(R.string.lbl_LightSleep), resources.getString(R.string.lbl_Awake) )

    /**
     * This path skips graphViewInit, unlike the two-argument constructor.
     */
    constructor(contexts: Context) : super(contexts)

    // The attribute set is not forwarded to graphViewInit
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        graphViewInit(context, null)
    }

    /**
     * value is the number of slots on the x axis and grouping is how many slots share one label
     * step. For example, DAY has 24 hourly slots labelled every 4, giving 6 groups.
     */
    enum class GraphXAxis(var value: Int, var grouping: Int) {
        DAY(24, 4), WEEK(7, 1), MONTH(31, 7), YEAR(12, 1);
    }
    /**
     * WEEK is the mode until setCurrentXAxisLoadFor is called, even though that method falls back
     * to DAY for unknown names.
     */
    private var currentXAxisLoadFor = GraphXAxis.WEEK
    private val fileTAG = "GraphView"
    private val log: Logger = LoggerFactory.getLogger(GraphView::class.java)
    // Variable for Sleep Graph Month data
    var sleepTargetValue: String? = null
    var isTargetLineDataDisplay = false
    var sleepTargetLineWidth = 0

    private var dayPreviousValueXaxis = ArrayList<Float>()

    private val SYSTOLIC = "SYSTOLIC"
    private val DIASTOLIC = "DIASTOLIC"
    private val PULSE = "PULSE"
    private var isPoint = false
    var mainCanvas: Canvas? = null
    var mainContext: Context? = null

    var arrDiastolicXYValue: ArrayList<DiastolicXYValue>? = null
    var utilities: Utilities? = null
    //// This is the scale input data
    var chartDataProperty: JSONObject? = null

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
    var gap = 0
    var yPadding = 0
    var rangeCount = 0
    var xMinRange = 0
    var xMaxRange = 0
    var upperMargin = 0f
    var lowerMargin = 0f
    var centerMargin = 0f
    var stepSkipfromX = 0
    var stepSkipfromY = 0
    /**
     * The default insets are 30 on the top, right and bottom and 0 on the left.
     */
    var innerPaddingTop = 30
    var innerPaddingLeft = 0
    var innerPaddingRight = 30
    var innerPaddingBottom = 30
    private var canvasWidth = 0
    private var canvasHeight = 0
    private var visibleGraphHeight = 0f
    private var visibleGraphWidth = 0f
    var pointsSize = 0
    var horizontalStepSize = 0f
    var verticalStepSize = 0f
    var xGapCalculate = 0

    var jsonArrData: JSONArray? = null
    var arrGraphDataValue: ArrayList<GraphDataKT>? = null
    var arrSystolicXYValue: ArrayList<SystolicXYValue>? = null
    var labelDataSize = 10.0f
    var labelDataColor = 0
    var labelTypeFace: Typeface? = null
    var targetDataValue = 0f
    var isDayDataMode = false
    private var labelOnXAxis = false
    var isVerticalLineBetPointsDraw = false
    var isMiniute = false
    var isOnlyHourDisplay = true
    var horizontalLineColor = 0
    private var hour12 = false

    var yLineRatioData: DoubleArray? = null
    var graphTotalHeight = 0
    var bottomEndLine = 0
    var singleYPoint = 0f
    var xyLocation: ArrayList<GraphViewXYLocation>? = null
    /**
     * Each pair holds a float and a double used for BP graph y-axis vertical positions.
     */
    private var bpGraphYAxisVerticalPair: ArrayList<Pair<Float, Double>>? = null
    var yAxisLabelAndHorizontalLinePosition = 0.0

    var xUniqueValues: ArrayList<String>? = null

    /**
     * Matching is exact and case-sensitive, and "MONTH" is upper case while "Week" and "Year" are
     * not. Any other string, including "Month" or "Day", selects DAY.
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
     * This holds a color resource id, not a color value, so it must be resolved through resources
     * before it is drawn.
     */
    var defaultGridBarGraphBGColor = R.color.graph_grid_vertical_line
    var gridHorizontalLineHeight = 3
}
