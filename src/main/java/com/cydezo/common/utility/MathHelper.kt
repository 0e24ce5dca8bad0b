/*
 * Computes the range of a list of numbers and picks evenly spaced chart labels at round step
 * sizes. getLabels asks computeLabels for a first label, a last label and a step, and
 * computeLabels rounds the raw step up to 1, 2 or 5 times a power of ten through roundUp. Each
 * label is then sent through the shared number format to cut floating noise, and getLabels resets
 * that format's fraction digits on each call.
 */
package com.cydezo.common.utility

import android.util.Log
import java.text.NumberFormat
import java.text.ParseException
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

class MathHelper {
    private val FORMAT: NumberFormat = NumberFormat.getNumberInstance()
    fun minmax(values: List<Double>): DoubleArray {
        // An empty list yields [0.0, 0.0] rather than an error.
        return if (0 == values.size) {
            DoubleArray(2)
        } else {
            var min: Double = values[0]
            var max: Double = values[0]
            val n: Int = values.size
            for (i in 1 until n) {
                min = kotlin.math.min(min, values[i])
                max = kotlin.math.max(max, values[i])
            }
            doubleArrayOf(min, max)
        }
    }

    fun getLabels(start: Double, end: Double, approxNumLabels: Int): List<Double> {
        val labels = ArrayList<Double>()
        if (approxNumLabels > 0) {
            FORMAT.maximumFractionDigits = 5
            val labelRange: DoubleArray = computeLabels(start, end, approxNumLabels)
            // For example, getLabels(0, 97, 5) gets [0, 80, 20], so there are 5 labels: 0, 20, 40,
            // 60, 80. When start equals end the step is 0, 0/0 gives NaN, which converts to 0, so
            // a single label equal to start results.
            val nLabels: Int = ((labelRange[1] - labelRange[0]) / labelRange[2]).toInt() + 1
            for (i in 0 until nLabels) {
                var label: Double = labelRange[0] + i * labelRange[2]
                try {
                    // Formatting to at most 5 fraction digits and parsing back trims values such
                    // as 0.30000000000000004 to 0.3; if parsing fails, the raw value is kept.
                    label = FORMAT.parse(FORMAT.format(label)).toDouble()
                } catch (e: ParseException) {
                    Log.e("", "getLabels: " + e.message)
                }
                labels.add(label)
            }
        }
        return labels
    }

    /**
     * Computes the min, max, and step size for a legend containing roughly the given number of
     * labels. The step size should be a multiple of 1, .5, .2, .1, .05, .02, .01, ...
     */
    private fun computeLabels(
        minimum: Double, maximum: Double,
        approxNumLabels: Int
    ): DoubleArray {
        if (Math.abs(minimum - maximum) < .0000001f) {
            return doubleArrayOf(minimum, minimum, 0.0)
        }
        val min: Double
        val max: Double
        var flipped = 1
        if (minimum > maximum) {
            max = minimum
            min = maximum
            flipped = -1
        } else {
            min = minimum
            max = maximum
        }
        val step: Double = roundUp(abs(min - max) / approxNumLabels)
        val roundedMin: Double = ceil(min / step) * step
        val roundedMax: Double = floor(max / step) * step
        // A descending request such as start 97 and end 0 returns [80, 0, -20], so the labels run
        // downward.
        return if (flipped < 0) {
            doubleArrayOf(roundedMax, roundedMin, -1 * step)
        } else {
            doubleArrayOf(roundedMin, roundedMax, step)
        }
    }

    /**
     * We round up to the nearest number of the form {1,2,5}*10^x. We do this so that we get nicely
     * labeled charts.
     */
    private fun roundUp(x: Double): Double {
        val logX = Math.floor(log10(x)).toInt()
        var y = x * 10.0.pow(-logX.toDouble())
        // y lies in [1, 10); x = 19.4 gives logX 1 and y 1.94, which rounds to 2, so the result is
        // 20.
        y = if (y > 5) 10.0 else if (y > 2) 5.0 else if (y > 1) 2.0 else y
        return y * 10.0.pow(logX.toDouble())
    }
}
