/*
 * Integer start, end and timeDifference; the difference is passed in, not computed.
 */
package com.cydezo.common.utility.graphHelper

class GraphViewTime(var startTime: Int, var endTime: Int, var timeDifference: Int)
