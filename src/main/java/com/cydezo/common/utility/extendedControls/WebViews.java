/*
 * A WebView subclass whose four constructors forward their arguments to the matching WebView
 * constructor and then keep the given Context in a field. A value of -1 marks a style argument
 * that the constructor did not receive.
 */
package com.cydezo.common.utility.extendedControls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebView subclass that keeps a reference to the context it was created with.
 */
public class WebViews extends WebView {

    private static final String TAG = WebViews.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(WebViews.class);

    private Context context;

    public WebViews(Context context) {
        super(context);
        init(context, null, -1, -1);
    }

    public WebViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1, -1);
    }

    public WebViews(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, -1);
    }

    public WebViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only the context is stored. The attrs and style values are not applied here, because the
     * superclass constructor has already received them.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        try {
            this.context = context;
        } catch (Exception ex) {
            log.error(TAG + "Failed to initialize context." + ex);
        }
    }

}
