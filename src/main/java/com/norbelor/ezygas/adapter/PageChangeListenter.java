/*
 * Records the index of each newly selected ViewPager page in the static MainActivity.page field;
 * scroll events are ignored.
 */
package com.norbelor.ezygas.adapter;

import android.support.v4.view.ViewPager;

import com.norbelor.ezygas.MainActivity;

public class PageChangeListenter implements ViewPager.OnPageChangeListener {

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int page) {
		MainActivity.page =page; 
	}
}
