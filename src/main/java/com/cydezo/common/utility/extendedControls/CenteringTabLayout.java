/*
 * A TabLayout subclass whose three constructors forward to the matching TabLayout constructors and
 * whose layout override only delegates, so tabs are laid out exactly as in TabLayout.
 */
package com.cydezo.common.utility.extendedControls;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

public class CenteringTabLayout extends TabLayout {
	
	
	 public CenteringTabLayout(Context context) {
	        super(context);
	 }
	 
	 public CenteringTabLayout(Context context, AttributeSet attrs) {
	        super(context, attrs);
	 }
	 
	 public CenteringTabLayout(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	 }
	   
	    /**
	     * Keep super.onLayout here, because it is what positions the tab strip and its children.
	     */
	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    	
	    	super.onLayout(changed, l, t, r, b);
	        
	    }
	}
