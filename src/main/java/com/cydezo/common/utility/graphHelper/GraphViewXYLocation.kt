package com.cydezo.common.utility.graphHelper

import java.util.ArrayList

/**
 * Holds the points the graph placed for one chart property.
 */
class GraphViewXYLocation(
    locations: ArrayList<GraphViewDataPoint>
) {
    // Starts out with the list passed to the constructor
    var locations: ArrayList<GraphViewDataPoint> = locations
}
