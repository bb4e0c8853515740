/*
 * Pager adapter whose pages are the given views themselves. Each page's key object is its own
 * view, so isViewFromObject is an identity check. instantiateItem adds the view at that position
 * to the pager, and destroyItem removes it again.
 */
package com.talroto.donkeybus.adapter;

import java.util.ArrayList;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager适配器，每页是传入的一个View
 */
public class MyFragmentPagerAdapter extends PagerAdapter {

	private ArrayList<View> views;

	public MyFragmentPagerAdapter(ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
