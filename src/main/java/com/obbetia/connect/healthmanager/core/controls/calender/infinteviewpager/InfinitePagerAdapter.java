/*
 * Wraps another PagerAdapter so a ViewPager sees an effectively endless list of pages. getCount
 * reports Integer.MAX_VALUE, and instantiateItem and destroyItem fold each virtual position back
 * onto the wrapped adapter with a modulo. The remaining overridden callbacks are passed to the
 * wrapped adapter unchanged.
 */
package com.obbetia.connect.healthmanager.core.controls.calender.infinteviewpager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class InfinitePagerAdapter extends PagerAdapter {

	private PagerAdapter adapter;

	public InfinitePagerAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Number of distinct pages. It must be above zero before any position is mapped, because
	 * position % 0 throws ArithmeticException.
	 */
	public int getRealCount() {
		return adapter.getCount();
	}

	@Override
	public int getCount() {
		// Reporting Integer.MAX_VALUE keeps the pager from reaching a last page in practice, while
		// getRealCount still gives the true size.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// map the virtual position onto the wrapped adapter's range
		int virtualPosition = position % getRealCount();
		// Example: with 3 real pages, virtual position 7 gives 7 % 3 = 1, so the wrapped adapter
		// builds its second page.
		return adapter.instantiateItem(container, virtualPosition);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Uses the same modulo as instantiateItem, so a page is destroyed at the index it was
		// created at; position 7 with 3 real pages again maps to 1.
		int virtualPosition = position % getRealCount();
		adapter.destroyItem(container, virtualPosition, object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		adapter.finishUpdate(container);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}

	@Override
	public void restoreState(Parcelable bundle, ClassLoader classLoader) {
		adapter.restoreState(bundle, classLoader);
	}

	@Override
	public Parcelable saveState() {
		return adapter.saveState();
	}

	@Override
	public void startUpdate(ViewGroup container) {
		adapter.startUpdate(container);
	}

}
