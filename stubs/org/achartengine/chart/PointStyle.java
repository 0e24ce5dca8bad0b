// Stand-in for AChartEngine's PointStyle: the shapes a series' points may take.
package org.achartengine.chart;

public enum PointStyle {
  /**
   * Only CIRCLE exists here; AChartEngine's PointStyle has more shapes.
   */
  CIRCLE
}
