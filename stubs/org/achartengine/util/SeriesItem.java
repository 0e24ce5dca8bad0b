// Stand-in for the legend item of the project's AChartEngine build: a label with its type, colour and text size.
package org.achartengine.util;

public class SeriesItem {
  private int mType;
  private String mText;
  private int mColor;
  private float mTextSize;

  public void setType(int type) {
    mType = type;
  }

  public void setText(String text) {
    mText = text;
  }

  public void setColor(int color) {
    mColor = color;
  }

  public void setTextSize(float textSize) {
    mTextSize = textSize;
  }
}
