/*
 * A ViewPager that returns false from both touch hooks, so it neither intercepts nor consumes
 * touches. Pages can change only from code, and touches still reach the page content.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	// Touch events are ignored, so the pages cannot be swiped
	@Override
	public boolean onTouchEvent(MotionEvent event){
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){
		return false;
	}
}
