// Stand-in for AChartEngine's ChartFactory (the charting library has no served artifact): builds the chart
// objects and the view that holds them; the charts draw nothing of their own.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

  /**
   * No check is made here; AChartEngine throws IllegalArgumentException when the dataset or
   * renderer is null or their series counts differ.
   */
  public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
      XYMultipleSeriesRenderer renderer) {
    return new GraphicalView(context, new LineChart(dataset, renderer));
  }

  public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
      XYMultipleSeriesRenderer renderer, BarChart.Type type) {
    return new GraphicalView(context, new BarChart(dataset, renderer, type));
  }

  public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
      XYMultipleSeriesRenderer renderer, CombinedXYChart.XYCombinedChartDef[] types) {
    return new GraphicalView(context, new CombinedXYChart(dataset, renderer, types));
  }
}
