// Stand-in for AChartEngine's PanListener: told while a chart is panned and when the pan ends.
package org.achartengine.tools;

public interface PanListener {
  void panApplied();

  void panFinished();
}
