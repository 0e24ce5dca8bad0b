// Stand-in for AChartEngine's XY chart base: holds the dataset and renderer a chart was made from.
package org.achartengine.chart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class XYChart {
  protected final XYMultipleSeriesDataset mDataset;
  protected final XYMultipleSeriesRenderer mRenderer;

  protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    mDataset = dataset;
    mRenderer = renderer;
  }

  public XYMultipleSeriesDataset getDataset() {
    return mDataset;
  }
}
