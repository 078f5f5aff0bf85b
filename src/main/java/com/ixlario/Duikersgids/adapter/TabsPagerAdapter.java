package com.ixlario.Duikersgids.adapter;

import java.util.Vector;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/*
 * Pages over the given fragments. A state adapter keeps its fragments per adapter instance, so a
 * new adapter set on the pager shows its own list rather than fragments kept by the old one.
 */
public class TabsPagerAdapter extends FragmentStatePagerAdapter {

	private Vector<Fragment> fragments;

	/**
	 * The caller's vector is kept as given. Its size is the page count and its order is the page
	 * order.
	 */
	public TabsPagerAdapter(FragmentManager fm, Vector<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int index) {
		// Returns the stored fragment for that page. No new fragment is created per call.
		return fragments.get(index);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
