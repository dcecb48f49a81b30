package com.lanvivik.elpreciodelaluz;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * This Class is our Adapter which returns us an object to be stored in a ViewPager.
 * <p>
 * This Adapter is responsible for two things: -> To Supply Fragments in a viewpager (to fill its pages). -> To provide CharSequence as the title of Pages.
 * </p>
 *
 * Se encarga de mostrar el Tab al que apunte
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	/** String Array to store the passed titles */
	CharSequence[] Titles;
	/** Store the number of tabs */
	int NumbOfTabs;

	/**
	 * Constructor for the ViewPager Adapter. TitlesParameter are titles which pop up at the top of activity. MTabCount is the number of tabs User wants.
	 */
	public ViewPagerAdapter(FragmentManager fm, CharSequence[] mTitles, int mTabCount) {
		// FragmentStatePagerAdapter drops off-screen pages and calls getItem again, so each call
		// must return a new fragment.
		super(fm);
		this.Titles = mTitles;
		this.NumbOfTabs = mTabCount;
	}

	/**
	 * This method return the fragment for the selected position (page).
	 * <p>
	 * Instead of the Starter Array Adapter loading an array, this loads a fragment. This is telling the ViewPager to instantiate a fragment and hold that source as a page.
	 * </p>
	 */
	@Override
	public Fragment getItem(int position) {
		// Only positions 0–2 have a page; any other returns null. getCount must therefore not
		// exceed 3.
		switch (position) {
		case 0:
			return new Tab1_ayer();
		case 1:
			return new Tab2_hoy();
		case 2:
			return new Tab3_manana();
		}
		return null;
	}

	/** This method tells the ViewPager what titles to place online the top */
	@Override
	public CharSequence getPageTitle(int position) {
		// Titles needs at least NumbOfTabs entries, or this throws ArrayIndexOutOfBoundsException.
		return Titles[position];
	}

	/** This method tells the ViewPager how many pages you want to display */
	@Override
	public int getCount() {
		return NumbOfTabs;
	}

}
