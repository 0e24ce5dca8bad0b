// Stand-in for AChartEngine's BarChart: a chart type name and its bar layout; draws nothing.
package org.achartengine.chart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BarChart extends XYChart {
  public static final String TYPE = "Bar";

  public enum Type {
    DEFAULT, STACKED
  }

  private final Type mType;

  public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
    super(dataset, renderer);
    mType = type;
  }
}
