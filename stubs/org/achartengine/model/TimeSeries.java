// Stand-in for AChartEngine's TimeSeries: a titled series of (x, y) points kept in x order, x being a plain
// number or a date's epoch milliseconds.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
  private final String mTitle;
  private final List<double[]> mPoints = new ArrayList<double[]>();

  public TimeSeries(String title) {
    mTitle = title;
  }

  public String getTitle() {
    return mTitle;
  }

  public synchronized void add(double x, double y) {
    int at = mPoints.size();
    while (at > 0 && mPoints.get(at - 1)[0] > x) {
      at--;
    }
    mPoints.add(at, new double[] { x, y });
  }

  public synchronized void add(Date x, double y) {
    add(x.getTime(), y);
  }

  public synchronized void clear() {
    mPoints.clear();
  }

  public synchronized int getItemCount() {
    return mPoints.size();
  }

  public synchronized double getX(int index) {
    return mPoints.get(index)[0];
  }

  public synchronized double getY(int index) {
    return mPoints.get(index)[1];
  }
}
