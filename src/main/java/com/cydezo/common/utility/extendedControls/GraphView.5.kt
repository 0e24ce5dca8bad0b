package com.cydezo.common.utility.extendedControls

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import com.dalnenor.bleapi.R
import com.cydezo.common.utility.graphHelper.DiastolicXYValue
import com.cydezo.common.utility.graphHelper.GraphDataKT
import com.cydezo.common.utility.graphHelper.GraphViewDataPoint
import com.cydezo.common.utility.graphHelper.GraphViewXYLocation
import com.cydezo.common.utility.graphHelper.SystolicXYValue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * View that plots chart data as connected lines and circular plot points.
 */
open class GraphView(context: Context) : View(context) {
    private val log: Logger = LoggerFactory.getLogger(GraphView::class.java)
    private val fileTAG: String = GraphView::class.java.simpleName
    private var mainContext: Context? = null
    private var graphTitle:String?=null
    private var chartDataProperty : JSONObject? = JSONObject()
    private var xLineValues : JSONObject? = JSONObject()
    private var xyLocation:ArrayList<GraphViewXYLocation>? = null
    private var arrSystolicXYValue: ArrayList<SystolicXYValue>? = null
    private var arrDiastolicXYValue: ArrayList<DiastolicXYValue>? = null
    private var color: Int = 0
    private var arrGraphDataValue:ArrayList<GraphDataKT>? = null
    private var mainCanvas: Canvas? = null
    private var verticalStepSize:Float=0F
    private var isPoint:Boolean=false
    private var isMiniute:Boolean=false
    private var isVerticalLineBetPointsDraw:Boolean=false
    private var xAxisType:String?=null
    private var maxRange:String?=null
    private var visibleGraphHeight:Float=0F
    private var innerPaddingLeft: Int = 0
    private var colorsData: IntArray? = intArrayOf(
        R.color.BP_Blood_Systolic_graphPoint,
        R.color.BP_Blood_Diastolic_graphPoint,
        R.color.BP_Blood_Pulse_graphPoint
    )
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
            // Density thresholds: from 160 up to below 400 dpi the stroke is 5, from 400 dpi it is
            // 7, below 160 it is 0, which on a Paint means a hairline.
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
            var colours:Int= (R.color.plotting_point_broder_bg_fill)
            for (i in 0 until arrProperty.length()) {
                var graphPoints = ArrayList<GraphViewDataPoint>()

                val propertyData: JSONObject = arrProperty.getJSONObject(i)
                var yAxisPropertyName = propertyData.getString("YpropertyName")
                var isCurve: Boolean = propertyData.getBoolean("drawLine")

                var xAxisPropertyName = propertyData.getString("XpropertyName")
                // Only the first XLineValues entry is read; an empty array throws and ends
                // drawing.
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
                        // Reset per series so lines never join the last point of one series to the
                        // first point of the next.
                        var lastXValue = 0.0f
                        var lastYValue = 0.0f

                        for (d in 0 until arrData.length()) {
                            // A fresh path per segment, so each drawPath call draws exactly one
                            // line from the previous point to the current one.
                            val drawPath = Path()
                            val jobjGraphData: JSONObject = arrGraphDataValue!![k].jArrayGraphData!!.getJSONObject(d)
                            // Values stored as the string "0" are treated as missing: they get no
                            // line, no point and do not reset the previous position, so the line
                            // bridges over them.
                            if (jobjGraphData.getString(yAxisPropertyName) != "0") {
                                var posX = 0f
                                if (TextUtils.isEmpty(xAxisPropertyName)) {
                                    if(xAxisType=="time") {
                                        if (isMiniute) {
                                            val xData = jobjGraphData.getString(filedNameofX)
                                            // Splits the x value on the character "0", not on a
                                            // separator; piece 0 is read as hours and piece 1 as
                                            // minutes, so a value with fewer than two non-empty
                                            // pieces throws rather than being skipped.
                                            val strArray:Array<String> = xData.split("0".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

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
                                    posX =getXLocationBaseOnDataNew(jobjGraphData.getString(xLineFieldName),jobjGraphData.getString(xAxisPropertyName)).toFloat()
                                }
                                var posY = 0f
                                // Both branches call the same method, so maxRange has no effect on
                                // y positions.
                                if (maxRange == "0")
                                    posY = getYLocationForBp(jobjGraphData.getString(yAxisPropertyName).toFloat()).toFloat()
                                else
                                    posY = getYLocationForBp(jobjGraphData.getString(yAxisPropertyName).toFloat()).toFloat()
                                // The origin pair 0,0 marks "no previous point" for this series,
                                // so the first point only records its position and draws no
                                // segment.
                                if (lastXValue != 0.0f || lastYValue != 0.0f) {
                                    // In this mode the first two series only collect positions;
                                    // the vertical bars joining them are drawn after all series
                                    // have been processed.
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
                                    // Only the last series gets a connecting colour here, and its
                                    // segment is built but never drawn while this mode is on.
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
                                        // Weight and blood pressure share one line colour; other
                                        // charts take the colour of the series index, which must
                                        // stay within the three entries of colorsData.
                                        val lineColour = if (graphTitle != GraphTitle.WEIGHT.toString() && graphTitle != GraphTitle.BLOODPRESSURE.toString()) colorsData!![k] else R.color.plotting_point_broder_bg_fill
                                        paint.color =ContextCompat.getColor(mainContext!!, lineColour)
                                        // Values above the visible height are clamped to the
                                        // bottom edge so lines stay inside the plotting area.
                                        if (lastYValue > visibleGraphHeight) {
                                            lastYValue = visibleGraphHeight
                                        }
                                        drawPath.moveTo(lastXValue, lastYValue)
                                        val lineToY = if (posY > visibleGraphHeight) visibleGraphHeight else posY
                                        drawPath.lineTo(posX+(verticalStepSize/2), lineToY)
                                        mainCanvas!!.drawPath(drawPath, paint)
                                    }
                                    // Stored with the half-step offset, matching the x position of
                                    // the drawn point centre.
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
                                // For blood pressure the last series is shown with the pulse
                                // colour only when vertical bars are drawn; every other chart
                                // takes the fill colour for the border.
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

                                val graphData = GraphViewDataPoint(posX, posY, jobjGraphData.getString(filedNameofX),jobjGraphData.getString(yAxisPropertyName),yAxisPropertyName, pointColor,colours,getGraphOf(k,jobjGraphData))
                                graphPoints.add(graphData)
                                lastYValue = posY
                            }
                        }
                    }
                }
                if (isVerticalLineBetPointsDraw) {
                    // The bars are drawn by pairing systolic and diastolic entries by index, so
                    // both lists must be the same length or the loop throws.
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
                if (isPoint) {
                    if (graphPoints.size > 0) {
                        val paintPoint = Paint()
                        paintPoint.style = Paint.Style.FILL_AND_STROKE
                        // Plot point stroke grows with the line width chosen from the density.
                        paintPoint.strokeWidth = paintStrockLine * 1.75f
                        paintPoint.isAntiAlias = true
                        for (d in 0 until graphPoints.size) {
                            if (graphPoints[d].yValue != "0") {
                                val startX = graphPoints[d].xPoint
                                var startY = graphPoints[d].yPoint
                                // Clamped the same way as the lines so points and lines meet at
                                // the edge.
                                if (startY > visibleGraphHeight)
                                    startY = visibleGraphHeight
                                else
                                    startY = graphPoints[d].yPoint
                                // Stored x positions lack the half-step offset, so it is added
                                // here to centre the circle on its step.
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

                // One location list per property, in chartProperty order, even when nothing was
                // plotted for it.
                xyLocation!!.add(GraphViewXYLocation(graphPoints))
            }
        } catch (e: JSONException) {
            log.error("Error " + fileTAG + " : drawLineChart() ", e)
        }
    }

    /**
     * Draws a border circle and a smaller filled circle on top; circleBorderColor is a colour
     * resource id, while circleBorderFillColor is an already resolved colour value.
     */
    fun drawCirclePlotPoint(canvas: Canvas, paint: Paint?, xPoint: Float?, yPoint: Float,colorPoint: Int, circleBorderColor: Int, circleBorderFillColor: Int,graphOf:String) {
        var outerCircleDiameter=6f
        var innerCircleDiameter=4f

        // Pulse points on blood pressure and weight charts are drawn smaller, 4 and 2 dp instead
        // of 6 and 4 dp.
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
    private val SYSTOLIC = "Systolic"
    private val DIASTOLIC = "Diastolic"
    private val PULSE = "Pulse"
    /**
     * Maps a series index to its measurement name; indexes other than 0 and 1 all fall through to
     * pulse, and the JSON object is not read.
     */
    fun getGraphOf(index:Int,jobData:JSONObject):String{
        when(index){
            0->return SYSTOLIC
            1->return DIASTOLIC
            2,102->return PULSE
        }
        return PULSE
    }
}
