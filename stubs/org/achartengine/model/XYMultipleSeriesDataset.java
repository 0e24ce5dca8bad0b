// Stand-in for AChartEngine's XYMultipleSeriesDataset: the series a chart shows, with the annotation
// series (AnnotationSeries, the project's own) and the legend items (SeriesItem) that go with them.
package org.achartengine.model;

import org.achartengine.util.SeriesItem;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
  private final List<TimeSeries> mSeries = new ArrayList<TimeSeries>();
  private final List<AnnotationSeries> mAnnotations = new ArrayList<AnnotationSeries>();
  private final List<SeriesItem> mSeriesItems = new ArrayList<SeriesItem>();

  public synchronized void addSeries(TimeSeries series) {
    mSeries.add(series);
  }

  public synchronized void addSeries(AnnotationSeries series) {
    mAnnotations.add(series);
  }

  public synchronized void removeSeries(TimeSeries series) {
    mSeries.remove(series);
  }

  public synchronized int getSeriesCount() {
    return mSeries.size();
  }

  public synchronized TimeSeries getSeriesAt(int index) {
    return mSeries.get(index);
  }

  public synchronized void addSeriesItem(SeriesItem item) {
    mSeriesItems.add(item);
  }

  public synchronized SeriesItem getSeriesItem(int index) {
    return mSeriesItems.get(index);
  }
}
