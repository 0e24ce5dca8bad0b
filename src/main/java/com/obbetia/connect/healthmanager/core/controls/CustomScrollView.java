/*
 * A horizontal scroll view with its own touch handling: drags do not scroll it, and a down or up
 * action only fires a click before every touch is handed back unhandled.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CustomScrollView extends HorizontalScrollView {
    public final String TAG = "CustomeScrollView";

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomScrollView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // Touches are treated as clicks only; the view never consumes them for scrolling.
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            super.performClick();
        }
        // Returning false leaves the event unconsumed, so it passes back up to the parent view.
        return false;
    }

    public boolean performClick() {
        return super.performClick();
    }
}
