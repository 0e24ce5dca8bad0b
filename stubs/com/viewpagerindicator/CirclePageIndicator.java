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
  private final float mRadius;

  /**
   * attrs reaches only View, whereas the library reads radius, colours, orientation and more from
   * it; here the dots are always grey with a 4 dp radius.
   */
  public CirclePageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    mPaint.setColor(Color.GRAY);
    mRadius = 4 * getResources().getDisplayMetrics().density;
    mPaint.setStrokeWidth(mRadius / 4);
  }

  /**
   * No adapter check is made here; the library throws IllegalStateException when the pager has no
   * adapter.
   */
  public void setViewPager(ViewPager view) {
    if (mViewPager != null) {
      mViewPager.removeOnPageChangeListener(this);
    }
    mViewPager = view;
    mViewPager.addOnPageChangeListener(this);
    mCurrentPage = mViewPager.getCurrentItem();
    requestLayout();
    invalidate();
  }

  /**
   * With no pager bound this throws NullPointerException, where the library throws
   * IllegalStateException.
   */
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

  /** As wide as its dots (a radius apart) and as high as one, plus the padding. */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    float dots = count * mRadius * 3 - mRadius + mPaint.getStrokeWidth();
    setMeasuredDimension(
        resolveSize((int) Math.ceil(getPaddingLeft() + getPaddingRight() + dots), widthMeasureSpec),
        resolveSize((int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius + mPaint.getStrokeWidth()), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (mViewPager == null || mViewPager.getAdapter() == null) {
      return;
    }
    int count = mViewPager.getAdapter().getCount();
    float step = mRadius * 3;
    float x = (getWidth() + getPaddingLeft() - getPaddingRight() - step * (count - 1)) / 2f;
    float y = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
    for (int i = 0; i < count; i++, x += step) {
      mPaint.setStyle(i == mCurrentPage ? Paint.Style.FILL : Paint.Style.STROKE);
      canvas.drawCircle(x, y, mRadius, mPaint);
    }
  }
}
