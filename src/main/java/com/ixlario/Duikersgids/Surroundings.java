/*
 * Screen that, on creation, fetches nearby dive spots and then nearby shops on a worker thread.
 * The requests use the application's stored location, or fixed fallback coordinates when none is
 * known. Both JSON bodies are parsed with Gson into arrays, and setupViewWithData then fills two
 * containers on the UI thread. Each list shows up to three entries and, when a fourth exists, a
 * "more" row. Entry rows carry the record id as their view id, which their click listeners use to
 * find the record and open its detail screen. The "more" rows open full list screens.
 */
package com.ixlario.Duikersgids;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.Classes.Shop;
import com.ixlario.Duikersgids.Classes.Spot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Surroundings extends FragmentActivity {

	
	/**
	 * The worker assigns this before the shop request starts, so it can be non-null while
	 * nearbyShops is still null. Both arrays are read on the UI thread only after both have been
	 * assigned.
	 */
	private Spot[] nearbySpots;
	private Shop[] nearbyShops;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearbyspots);
		
		// Returns at once; the containers are filled later, when the worker posts back to the UI
		// thread.
		fetchNearbySpots();
	}
	
	private void fetchNearbySpots() {
		
		GlobalState gs = (GlobalState) getApplication();
		// Read once on the UI thread and captured as final for the worker; null means no location
		// is known.
		final LatLng latlng = gs.getLocation();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failure in either request or parse goes to the empty catch below.
				// setupViewWithData then never runs and the containers keep their layout state.
				try {
				    DefaultHttpClient httpclient = new DefaultHttpClient();
				    
				    // These fallback values are used when latlng is null, and also end up in the
				    // shop URL.
				    double Latitude = 52.40;
				    double Longitude = 5.24;
					
			        if (latlng != null) {
			        	Latitude = latlng.Latitude;
			        	Longitude = latlng.Longitude;
			        }
			        
		            // Latitude, longitude and the language code fill the path and the query. For
		            // example, 52.4, 5.24 and "nl" give .../spot/bylatlng/52.4/5.24?lang=nl.
		            HttpGet nearbygetRequest = new HttpGet(String.format("http://api.spotservice.example/spot/bylatlng/%s/%s?lang=%s", String.valueOf(Latitude).replace(",", "."), String.valueOf(Longitude).replace(",", "."), Language.getCurrentLanguage()));
 
		            nearbygetRequest.setHeader("Accept", "application/json");
		            nearbygetRequest.setHeader("Content-type", "application/json");
		 
		            HttpResponse httpResponse = httpclient.execute(nearbygetRequest);
		 
		            Reader r = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
		            StringBuilder total = new StringBuilder();
		            
		            
		            // The first pass appends zero chars because l starts at 0. read()
		            // returns -1 at end of stream, which ends the loop. For example, 2500 chars
		            // are read as 1000, 1000, 500, then -1.
		            char[] buf = new char[1000];
				    int l = 0;
				    while(l >= 0) {
				    	total.append(buf, 0, l);
				    	
				    	l = r.read(buf);
				    }
				    r.close();
				    
				    String output = total.toString();
					
					
		            // Expects a JSON array. An object body or malformed text makes Gson throw
		            // JsonSyntaxException, which the empty catch absorbs, so no shop request is
		            // made.
		            nearbySpots = new Gson().fromJson(output, Spot[].class);
			        
			        // Built by plain concatenation rather than String.format; for example, the
			        // server string + "/shop/52.4/5.24/?lang=en".
			        final String shopurl = getString(R.string.djangoserver) + "/shop/" + Latitude + "/" + Longitude + "/?lang=" + Language.getCurrentLanguage();
			        
			        // The same httpclient serves both requests, one after the other.
			        HttpGet shopgetRequest = new HttpGet(shopurl);
			 
			        shopgetRequest.setHeader("Accept", "application/json");
			        shopgetRequest.setHeader("Content-type", "application/json");
			 
			        httpResponse = httpclient.execute(shopgetRequest);
			 
			        r = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
			        total = new StringBuilder();
			   
			        
			        // The same chunked read as for the spot response, starting with an empty
			        // append.
			        buf = new char[1000];
				    l = 0;
				    while(l >= 0) {
				    	total.append(buf, 0, l);
				    	
				    	l = r.read(buf);
				    }
				    r.close();
				    // Releases the client's connections only after both bodies have been fully
				    // read.
				    httpclient.getConnectionManager().shutdown();
				    
				    output = total.toString();
				    
				    nearbyShops = new Gson().fromJson(output, Shop[].class);
				    
				    // setupViewWithData touches views, so it has to run on the UI thread. Posting
				    // it only here ensures both arrays are assigned first.
				    runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setupViewWithData();
						}
				    	
				    });
				    
				} catch (Exception e) {

				}
			}
		}).start();
	}
	
	/**
	 * A container is shown only when its array has at least one element; an empty array hides it
	 * with GONE.
	 */
	private void setupViewWithData() {
		LinearLayout spotscontainer = (LinearLayout) findViewById(R.id.spotsContainer);
		LinearLayout shopscontainer = (LinearLayout) findViewById(R.id.shopsContainer);
		
		if (nearbySpots.length > 0)
			spotscontainer.setVisibility(View.VISIBLE);
		else
			spotscontainer.setVisibility(View.GONE);
		
		if (nearbyShops.length > 0)
			shopscontainer.setVisibility(View.VISIBLE);
		else
			shopscontainer.setVisibility(View.GONE);
		
		// Show at most three items per list, followed by a "more" item
		Boolean showMore = false;
		// Worked cases: 5 spots give three spot rows plus "more"; 4 spots also give three rows
		// plus "more", and the fourth spot appears only in the full list; 2 spots give two rows
		// and no "more".
		int i = 0;
		for (Spot spot : nearbySpots) {
			
			if (i > nearbySpots.length - 1) break; //break the for loop
			// True only when i is 3, so the else-if branch runs just for the fourth element.
			showMore = (i == 3);
			
			View nearbyspotView = getLayoutInflater().inflate(R.layout.nearbyspot_item, null);
			// The row's own separator is hidden because a separate 6-pixel spacer is added after
			// each row.
			nearbyspotView.findViewById(R.id.nearbyspot_list_separator).setVisibility(View.GONE);
			
			if (i != 3) {
			
				((TextView) nearbyspotView.findViewById(R.id.nearbyspot_name)).setText(spot.name);
				((TextView) nearbyspotView.findViewById(R.id.nearbyspot_distance)).setText(String.format("%.1f km", spot.distance));
				// spotOnClickListener maps a click back to its Spot through this view id.
				nearbyspotView.setId(spot.id);
				
				nearbyspotView.setOnClickListener(spotOnClickListener);
				
		        spotscontainer.addView(nearbyspotView);
		        
		        LinearLayout separator = new LinearLayout(Surroundings.this);
		        separator.setBackgroundColor(getResources().getColor(R.color.clear_color));
		        // The height of 6 is in pixels, since LayoutParams takes raw pixel sizes.
		        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 6);
		        separator.setLayoutParams(params);
		        spotscontainer.addView(separator);
		        
			} else if (showMore) {
				
				((TextView) nearbyspotView.findViewById(R.id.nearbyspot_name)).setText(getResources().getString(R.string.meer).toUpperCase());
				((TextView) nearbyspotView.findViewById(R.id.nearbyspot_distance)).setText("");
				
				nearbyspotView.setOnClickListener(spotsMoreClickListener);
				
		        spotscontainer.addView(nearbyspotView);
		        
		        LinearLayout separator = new LinearLayout(Surroundings.this);
		        separator.setBackgroundColor(getResources().getColor(R.color.clear_color));
		        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 6);
		        separator.setLayoutParams(params);
		        spotscontainer.addView(separator);
		        // Stops after the "more" row, so later spots are never inflated.
		        break;
			}
			
			i++;
		}
		
		// Reset so the shop list applies the same three-plus-"more" rule from index 0.
		showMore = false;
		i = 0;
		for (Shop shop : nearbyShops) {
			
			if (i > nearbyShops.length - 1) break; //break the for loop
			showMore = (i == 3);
			
			// Unlike the spot rows, the inflated shop row keeps its own separator view as
			// inflated.
			View nearbyspotView = getLayoutInflater().inflate(R.layout.nearbyspot_item, null);
			
			if (i != 3) {
			
				((TextView) nearbyspotView.findViewById(R.id.nearbyspot_name)).setText(shop.name);
				((TextView) nearbyspotView.findViewById(R.id.nearbyspot_distance)).setText(String.format("%.1f km", shop.distance));
				// shopOnClickListener matches this id against nearbyShops to find the clicked
				// shop.
				nearbyspotView.setId(shop.id);
				
				nearbyspotView.setOnClickListener(shopOnClickListener);
				
				shopscontainer.addView(nearbyspotView);
		        
		        LinearLayout separator = new LinearLayout(Surroundings.this);
		        separator.setBackgroundColor(getResources().getColor(R.color.clear_color));
		        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 6);
		        separator.setLayoutParams(params);
		        shopscontainer.addView(separator);
		        
			} else if (showMore) {
				
				((TextView) nearbyspotView.findViewById(R.id.nearbyspot_name)).setText(getResources().getString(R.string.meer).toUpperCase());
				((TextView) nearbyspotView.findViewById(R.id.nearbyspot_distance)).setText("");
				
				nearbyspotView.setOnClickListener(shopsMoreClickListener);
				
				shopscontainer.addView(nearbyspotView);
		        
		        LinearLayout separator = new LinearLayout(Surroundings.this);
		        separator.setBackgroundColor(getResources().getColor(R.color.clear_color));
		        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 6);
		        separator.setLayoutParams(params);
		        shopscontainer.addView(separator);
		        break;
			}
			
			i++;
		}
	}
	
	/**
	 * Scans nearbySpots for the first spot whose id equals the clicked view's id and opens
	 * SpotActivity for it. Nothing happens when no spot matches.
	 */
	View.OnClickListener spotOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			for (Spot spot : nearbySpots) {
				if (spot.id == id) {
					Intent intent = new Intent(Surroundings.this, SpotActivity.class);
					intent.putExtra("id", spot.id);
					intent.putExtra("spot", spot.name);
					intent.putExtra("from", "NearbySpots");
					intent.putExtra("index", 1);
					startActivity(intent);
					break;
				}
			}
		}
		
	};
	
	/**
	 * Passes the matched Shop whole as a Serializable extra under "Shop"; with duplicate ids, the
	 * first match wins.
	 */
	View.OnClickListener shopOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			for (Shop shop : nearbyShops) {
				if (shop.id == id) {
		    		Intent msgIntent = new Intent(Surroundings.this, ShopActivity.class);
		    		msgIntent.putExtra("Shop", shop);
		    		startActivity(msgIntent);
					break;
				}
			}
		}
		
	};
	
	/**
	 * Serializes the whole nearbySpots array to JSON, so the list screen also receives the spots
	 * beyond the first three.
	 */
	OnClickListener spotsMoreClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(Surroundings.this, NearbySpotList.class);
			Gson gson = new Gson();
			String nearbyspots = gson.toJson(nearbySpots);
			
			intent.putExtra("spots", nearbyspots);
			startActivity(intent);
		}
		
	};
	
	/**
	 * Passes the location instead of the fetched shops, read again at click time with the same
	 * fallback. If the location changed since the fetch, the list may be based on a different
	 * position.
	 */
	OnClickListener shopsMoreClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(Surroundings.this, ShopList.class);
			intent.putExtra("mode", "main");
			GlobalState gs = (GlobalState) getApplication();
			LatLng latlng = gs.getLocation();
			
			double Latitude = 52.4;
		    double Longitude = 5.24;
		    
		    if (latlng != null) {
				Latitude = latlng.Latitude;
				Longitude = latlng.Longitude;
		    }
			
			intent.putExtra("lat", Latitude);
			intent.putExtra("lng", Longitude);
			startActivity(intent);
		}
		
	};
}
