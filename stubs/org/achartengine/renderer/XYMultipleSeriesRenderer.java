// Stand-in for AChartEngine's XYMultipleSeriesRenderer (with the project's own additions: alternate lines,
// annotations, series items, custom Y grid): the renderers of a chart's series, its visible axis ranges,
// zoom and pan limits, text labels along the axes, and drawing settings that are only held.
package org.achartengine.renderer;

import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
  private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
  private final TreeMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
  private final TreeMap<Double, String> mYTextLabels = new TreeMap<Double, String>();
  /**
   * The axis bounds start at 0 here. AChartEngine starts them unset and then fits any bound left
   * unset to the data, so a chart that sets no bounds shows a different range here.
   */
  private double mXAxisMin, mXAxisMax, mYAxisMin, mYAxisMax;
  private double[] mZoomLimits, mPanLimits;
  private boolean mZoomXEnabled, mZoomYEnabled, mPanXEnabled, mPanYEnabled;

  private int mBackgroundColor, mMarginsColor, mGridColor, mLabelsColor, mXLabelsColor, mYLabelsColor,
      mAlternateLabelBackgroundColor;
  private int mXLabels, mYLabels, mSelectableBuffer;
  private int[] mMargins;
  private float mLabelsTextSize, mAxisTitleTextSize, mChartTitleTextSize, mPointSize, mBarWidth,
      mAnnotationPointSize, mAlternateLineHeight, mMultiplicationFactor, mXLabelsAngle, mXLabelsPadding,
      mYLabelsPadding, mYLabelsVerticalPadding;
  private double mBarSpacing;
  private Align mXLabelsAlign, mYLabelsAlign;
  private boolean mAntialiasing, mInScroll, mShowLegend, mShowTickMarks, mShowAlternateLines,
      mShowAnnotations, mShowSeriesItems, mShowCustomTextGridY, mZoomButtonsVisible;

  public void addSeriesRenderer(XYSeriesRenderer renderer) { mRenderers.add(renderer); }

  public void removeSeriesRenderer(XYSeriesRenderer renderer) { mRenderers.remove(renderer); }

  public void addXTextLabel(double x, String text) { mXTextLabels.put(x, text); }

  public void clearXTextLabels() { mXTextLabels.clear(); }

  /** The x values that carry a text label, in ascending order. */
  public Double[] getXTextLabelLocations() { return mXTextLabels.keySet().toArray(new Double[0]); }

  public void addYTextLabel(double y, String text) { mYTextLabels.put(y, text); }

  public void clearYTextLabels() { mYTextLabels.clear(); }

  public double getXAxisMin() { return mXAxisMin; }

  public void setXAxisMin(double min) { mXAxisMin = min; }

  public double getXAxisMax() { return mXAxisMax; }

  public void setXAxisMax(double max) { mXAxisMax = max; }

  public double getYAxisMin() { return mYAxisMin; }

  public void setYAxisMin(double min) { mYAxisMin = min; }

  public double getYAxisMax() { return mYAxisMax; }

  public void setYAxisMax(double max) { mYAxisMax = max; }

  /** {xMin, xMax, yMin, yMax} beyond which zooming out stops. */
  public double[] getZoomLimits() { return mZoomLimits; }

  public void setZoomLimits(double[] limits) { mZoomLimits = limits; }

  public void setPanLimits(double[] limits) { mPanLimits = limits; }

  public void setZoomEnabled(boolean x, boolean y) { mZoomXEnabled = x; mZoomYEnabled = y; }

  public void setPanEnabled(boolean x, boolean y) { mPanXEnabled = x; mPanYEnabled = y; }

  public void setBackgroundColor(int color) { mBackgroundColor = color; }

  public void setMarginsColor(int color) { mMarginsColor = color; }

  public void setGridColor(int color) { mGridColor = color; }

  public void setLabelsColor(int color) { mLabelsColor = color; }

  public void setXLabelsColor(int color) { mXLabelsColor = color; }

  /**
   * The scale is ignored, so one colour holds for every Y scale, whereas AChartEngine keeps a
   * separate Y label colour per scale.
   */
  public void setYLabelsColor(int scale, int color) { mYLabelsColor = color; }

  public void setAlternateLabelBackgroundColor(int color) { mAlternateLabelBackgroundColor = color; }

  public void setXLabels(int count) { mXLabels = count; }

  public void setYLabels(int count) { mYLabels = count; }

  public void setSelectableBuffer(int buffer) { mSelectableBuffer = buffer; }

  public void setMargins(int[] margins) { mMargins = margins; }

  public void setLabelsTextSize(float size) { mLabelsTextSize = size; }

  public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }

  public void setChartTitleTextSize(float size) { mChartTitleTextSize = size; }

  public void setPointSize(float size) { mPointSize = size; }

  public void setBarWidth(float width) { mBarWidth = width; }

  public void setBarSpacing(double spacing) { mBarSpacing = spacing; }

  public void setAnnotationPointSize(float size) { mAnnotationPointSize = size; }

  public void setAlternateLineHeight(float height) { mAlternateLineHeight = height; }

  public void setMultiplicationFactor(float factor) { mMultiplicationFactor = factor; }

  public void setXLabelsAngle(float angle) { mXLabelsAngle = angle; }

  public void setXLabelsPadding(float padding) { mXLabelsPadding = padding; }

  public void setYLabelsPadding(float padding) { mYLabelsPadding = padding; }

  public void setYLabelsVerticalPadding(float padding) { mYLabelsVerticalPadding = padding; }

  public void setXLabelsAlign(Align align) { mXLabelsAlign = align; }

  public void setYLabelsAlign(Align align) { mYLabelsAlign = align; }

  public void setAntialiasing(boolean antialiasing) { mAntialiasing = antialiasing; }

  public void setInScroll(boolean inScroll) { mInScroll = inScroll; }

  public void setShowLegend(boolean show) { mShowLegend = show; }

  public void setShowTickMarks(boolean show) { mShowTickMarks = show; }

  public void setShowAlternateLines(boolean show) { mShowAlternateLines = show; }

  public void setShowAnnotations(boolean show) { mShowAnnotations = show; }

  public void setShowSeriesItems(boolean show) { mShowSeriesItems = show; }

  public void setShowCustomTextGridY(boolean show) { mShowCustomTextGridY = show; }

  public void setZoomButtonsVisible(boolean visible) { mZoomButtonsVisible = visible; }
}
