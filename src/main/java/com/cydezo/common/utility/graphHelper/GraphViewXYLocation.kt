package com.cydezo.common.utility.graphHelper

import java.util.ArrayList

/**
 * Points must be added to locations after construction.
 */
class GraphViewXYLocation(
    locations: ArrayList<GraphViewDataPoint>
) {
    // Always starts out with an empty list; the constructor argument is not stored
    var locations: ArrayList<GraphViewDataPoint> = ArrayList()
}
