// Stand-in for ViewPagerIndicator's CirclePageIndicator (not served as a usable artifact): a row of circles,
// one per page of the ViewPager it follows, the current page's filled; it passes the pager's page events on
// to the listener set on it.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private ViewPager mViewPager;
  private ViewPager.OnPageChangeListener mListener;
  private int mCurrentPage;

  public CirclePageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    mPaint.setColor(Color.GRAY);
  }

  public void setViewPager(ViewPager view) {
    if (mViewPager != null) {
      mViewPager.removeOnPageChangeListener(this);
    }
    mViewPager = view;
    mViewPager.addOnPageChangeListener(this);
    mCurrentPage = mViewPager.getCurrentItem();
    invalidate();
  }

  public void setCurrentItem(int item) {
    mViewPager.setCurrentItem(item);
    mCurrentPage = item;
    invalidate();
  }

  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    mListener = listener;
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    if (mListener != null) {
      mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }

  @Override
  public void onPageSelected(int position) {
    mCurrentPage = position;
    invalidate();
    if (mListener != null) {
      mListener.onPageSelected(position);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    if (mListener != null) {
      mListener.onPageScrollStateChanged(state);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (mViewPager == null || mViewPager.getAdapter() == null) {
      return;
    }
    int count = mViewPager.getAdapter().getCount();
    float radius = getHeight() / 4f;
    float step = radius * 3;
    float x = (getWidth() - step * (count - 1)) / 2f;
    for (int i = 0; i < count; i++, x += step) {
      mPaint.setStyle(i == mCurrentPage ? Paint.Style.FILL : Paint.Style.STROKE);
      canvas.drawCircle(x, getHeight() / 2f, radius, mPaint);
    }
  }
}
