// Stand-in for the DirectionalViewPager the older landscape screens use (not an AndroidX class, and not served):
// a ViewPager that pages vertically when its orientation is VERTICAL, by laying the pages on top of each
// other and reading vertical swipes as horizontal ones.
package androidx.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DirectionalViewPager extends ViewPager {
  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;

  private int mOrientation = HORIZONTAL;

  public DirectionalViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOrientation(int orientation) {
    mOrientation = orientation;
    setPageTransformer(false, orientation == VERTICAL ? new PageTransformer() {
      @Override
      public void transformPage(View page, float position) {
        page.setTranslationX(page.getWidth() * -position);
        page.setTranslationY(page.getHeight() * position);
      }
    } : null);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return super.onInterceptTouchEvent(swapped(ev));
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    return super.onTouchEvent(swapped(ev));
  }

  private MotionEvent swapped(MotionEvent ev) {
    if (mOrientation == VERTICAL) {
      ev.setLocation(ev.getY() / getHeight() * getWidth(), ev.getX() / getWidth() * getHeight());
    }
    return ev;
  }
}
