// Stand-in for AChartEngine's ZoomEvent: what a ZoomListener is told about a zoom (the callers read nothing of it).
package org.achartengine.tools;

/**
 * Carries nothing here, unlike AChartEngine's ZoomEvent, which tells whether the zoom went in and
 * at what rate.
 */
public class ZoomEvent {
}
