/*
 * A WebView subclass whose constructors each pass their arguments to the matching WebView
 * constructor. Each constructor then stores the context in a private field through init.
 */
package de.elmetix.healthcoach;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViews extends WebView {
    private android.content.Context context;

    public WebViews(Context context) {
        super(context);
        // -1 marks a style argument the caller did not supply; init receives it but does not use
        // the style values.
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

    /**
     * The four-argument WebView constructor exists only from API level 21, which this annotation
     * marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        try {
            this.context = context;
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
