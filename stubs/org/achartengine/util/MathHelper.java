// Stand-in for AChartEngine's MathHelper: the range of a list of values, and evenly spaced axis labels at a
// round step (1, 2, 5 or 10 times a power of ten) across a range.
package org.achartengine.util;

import java.util.ArrayList;
import java.util.List;

public class MathHelper {

  /** Returns {min, max} of the values, or {0, 0} when there are none. */
  public static double[] minmax(List<Double> values) {
    if (values.isEmpty()) {
      return new double[2];
    }
    double min = values.get(0);
    double max = min;
    for (double value : values) {
      min = Math.min(min, value);
      max = Math.max(max, value);
    }
    return new double[] { min, max };
  }

  /** Returns labels from start to end at a round step that gives about approxNumLabels intervals. */
  public static List<Double> getLabels(double start, double end, int approxNumLabels) {
    List<Double> labels = new ArrayList<Double>();
    // Labels always run upward here, while AChartEngine lists them downward when start exceeds
    // end.
    double min = Math.min(start, end);
    double max = Math.max(start, end);
    // A non-positive count still gives one label here, where AChartEngine gives an empty list.
    if (approxNumLabels <= 0 || min == max) {
      labels.add(min);
      return labels;
    }
    double step = roundStep((max - min) / approxNumLabels);
    double first = Math.ceil(min / step - 1e-9) * step;
    for (int i = 0; first + i * step <= max + step * 1e-9; i++) {
      labels.add(first + i * step);
    }
    return labels;
  }

  private static double roundStep(double rawStep) {
    double power = Math.pow(10, Math.floor(Math.log10(rawStep)));
    double fraction = rawStep / power;
    double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
    return nice * power;
  }
}
