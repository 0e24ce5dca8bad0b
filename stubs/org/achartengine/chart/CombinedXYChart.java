// Stand-in for AChartEngine's CombinedXYChart: which chart type shows which series; draws nothing.
package org.achartengine.chart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class CombinedXYChart extends XYChart {
  private final XYCombinedChartDef[] mDefs;

  public CombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
      XYCombinedChartDef[] defs) {
    super(dataset, renderer);
    mDefs = defs;
  }

  /** A chart type ("Line", "Bar") and the indexes of the dataset's series it shows. */
  public static class XYCombinedChartDef {
    private final String type;
    private final int[] seriesIndex;

    public XYCombinedChartDef(String type, int... seriesIndex) {
      this.type = type;
      this.seriesIndex = seriesIndex;
    }
  }
}
