package com.cynelin.pebblecanvas.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages over views that are already inflated, with a title for each.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private final ArrayList<String> titles;
	private final ArrayList<View> views;

	public ViewPagerAdapter(ArrayList<String> titles, ArrayList<View> views) {
		this.titles = titles;
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
