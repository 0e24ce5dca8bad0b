// Stand-in for AChartEngine's XYSeriesRenderer: how one series is to be drawn (settings only).
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Only stores the settings and offers no getters, unlike AChartEngine's renderer, from which the
 * chart reads them to draw the series.
 */
public class XYSeriesRenderer {
  private int mColor;
  private boolean mFillPoints;
  private float mLineWidth = 1;
  private PointStyle mPointStyle;

  public void setColor(int color) { mColor = color; }

  public void setFillPoints(boolean fill) { mFillPoints = fill; }

  public void setLineWidth(float lineWidth) { mLineWidth = lineWidth; }

  public void setPointStyle(PointStyle style) { mPointStyle = style; }
}
