/*
 * Builds a swipeable pager of spot-map images followed by one interactive map page, with a circle
 * indicator under it. getFragments reads the maps, location, favourite flag and spot id from the
 * intent extras. It adds the image pages only for premium users and the map page only when a
 * network is available. MyPageAdapter then serves that fixed list to the ViewPager by position.
 */
package com.ixlario.Duikersgids;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixlario.Duikersgids.Classes.SpotMap;
import com.ixlario.Duikersgids.Classes.SpotMaps;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Spot maps activity, this is the view pager for the spot map images and the map view.
 * 
 */
public class SpotMapsActivity extends FragmentActivity {

	MyPageAdapter pageAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.spotmaps);
	  
	  // Premium status and connectivity are read once here, so the page set does not change while
	  // the activity runs.
	  List<android.support.v4.app.Fragment> fragments = getFragments();
	  this.pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
	  ViewPager pager = (ViewPager) this.findViewById(R.id.pager);
	  pager.setAdapter(this.pageAdapter);
	  
	  CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
	  titleIndicator.setViewPager(pager);
	  int i = 0;
	  
	  try {
		  // Falls back to page 0 if the index extra is missing or not a number.
		  i = Integer.valueOf(getIntent().getExtras().get("index").toString());
	  } catch (Exception e) { }
	  
	  pager.setCurrentItem(i);
	  
	  //show toast
	  Toast t = Toast.makeText(this, getResources().getString(R.string.click_on_map_for_more_details), Toast.LENGTH_LONG); 
	  t.show();
	}
	
	private List<android.support.v4.app.Fragment> getFragments(){	
		List<android.support.v4.app.Fragment> fList = new ArrayList<android.support.v4.app.Fragment>();

		//get all data to fill map
		SpotMaps maps = (SpotMaps)getIntent().getExtras().get("maps");
		String maplatlon = (String) getIntent().getExtras().get("maplatlon");
		Boolean favorite = (Boolean) getIntent().getExtras().get("favorite");
		String spot_id = (String) getIntent().getExtras().get("spot_id");
		
		//check if premium
		SharedPreferences prefs = 
				getSharedPreferences("com.ixlario.duikersgids", MODE_PRIVATE);
		boolean isPremium = 
				prefs.getBoolean("isPremium", false);	
		
		if (isPremium == true) {
			 ArrayList<SpotMap> SpotMapsArray = 
					 new ArrayList<SpotMap>(Arrays.asList(maps.maps)); 
				// Sorts by SpotMap's own natural ordering, so SpotMap must be Comparable.
				Collections.sort(SpotMapsArray);

				for (int i = 0; i < SpotMapsArray.size(); i++) {
					// The first argument grows by 1000 per page: 1000 for the first image, 2000
					// for the second, and so on.
					fList.add(ScreenSlidePageFragment.newInstance(1000*(i+1), getString(R.string.dotnetserver) + "/images" + SpotMapsArray.get(i).imageurl, favorite, spot_id, "", null, true, true));
				}
		}
		// A non-premium user with no connection gets an empty pager.
		if (isNetworkAvailable() == true) {
			//viewpager is same width and height as user device
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
			int height = display.getHeight(); // deprecated
			int width = display.getWidth(); // deprecated
			//screen offset at 1000*(last pager item) 
			fList.add(ScreenSlidePageFragmentMap.newInstance(1000*maps.maps.length, maplatlon, width, height,favorite, null, spot_id, true, null));
		}
		return fList;
	}
	
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * viewpager pageadapter
	 *
	 */
	class MyPageAdapter extends FragmentPagerAdapter {
		 /**
		  * Holds the full page list, built in onCreate and never changed.
		  */
		 private List<Fragment> fragments;

		 public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
		  super(fm);
		  this.fragments = fragments;
		 }

		 @Override
		 public Fragment getItem(int position) {
		  // Positions map straight onto list indexes, so the pager order is the order getFragments
		  // built.
		  return this.fragments.get(position);
		 }
	
		 @Override
		 public int getCount() {
		  return this.fragments.size();
		 }
	}
}
