/*
 * Adds no behaviour of its own: each constructor passes its arguments straight to TextView, so the
 * cell can be built in code or inflated from layout XML, with or without a default style.
 */
package com.obbetia.connect.healthmanager.core.controls.calender;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of one calendar cell; SquareTextView keeps it square.
 */
public class CellView extends TextView {

    public CellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellView(Context context) {
        super(context);
    }
}
