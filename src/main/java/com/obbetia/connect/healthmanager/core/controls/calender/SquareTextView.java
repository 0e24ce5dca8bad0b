/*
 * A calendar cell text view that keeps itself square by using its width for both dimensions.
 */
package com.obbetia.connect.healthmanager.core.controls.calender;

import android.content.Context;
import android.util.AttributeSet;

public class SquareTextView extends CellView {

    public SquareTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public SquareTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareTextView(Context context)
    {
        super(context);
    }

    // set view as square
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Passing the width spec in place of the height spec makes the measured height match the
        // column width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Reporting the width as the new height keeps size-change handling consistent with the
        // square measure.
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
