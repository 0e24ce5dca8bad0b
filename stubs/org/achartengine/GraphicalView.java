// Stand-in for AChartEngine's GraphicalView: a plain View that holds a chart and the zoom and pan listeners
// registered on it; it draws nothing of its own.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.chart.XYChart;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomListener;

import java.util.ArrayList;
import java.util.List;

public class GraphicalView extends View {
  private final XYChart mChart;
  private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
  private final List<PanListener> mPanListeners = new ArrayList<PanListener>();

  public GraphicalView(Context context, XYChart chart) {
    super(context);
    mChart = chart;
  }

  public XYChart getChart() {
    return mChart;
  }

  /**
   * onButtons and onPinch are ignored; AChartEngine registers the listener only for the zoom kinds
   * they enable.
   */
  public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
    mZoomListeners.add(listener);
  }

  public void addPanListener(PanListener listener) {
    mPanListeners.add(listener);
  }

  public void repaint() {
    postInvalidate();
  }
}
