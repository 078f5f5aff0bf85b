/*
 * Application object that holds app-wide state: the best GPS fix so far, a rotating list of
 * banners, and data passed between screens such as spots, photos, shops, the active shop, tag,
 * category and page number. onCreate registers it as a GPS listener and starts a background thread
 * that downloads banners for the current language into setBanners. Each incoming fix replaces
 * lastLocation only when isBetterLocation prefers it, and getLocation converts that fix to a
 * LatLng. Activities reach it by casting getApplication(), and their quit menu item calls
 * removeLocationUpdates before killing the process.
 */
package com.ixlario.Duikersgids;

import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixlario.Duikersgids.Classes.Banner;
import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.Classes.Spot;
import com.ixlario.Duikersgids.Classes.SpotPhoto;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class GlobalState extends Application implements LocationListener {
	
	private String APP_TOKEN = "YOUR_APP_TOKEN";
	
	/**
	 * Best fix accepted so far. onCreate seeds it from the last known GPS location, and it stays
	 * null when there is none.
	 */
	public Location			lastLocation		= null;
	/**
	 * Last value built by getLocation. It is kept unchanged when lastLocation is null.
	 */
	public LatLng			CurrentLatLng		= null;
	public LocationManager	lm					= null;

	private String 			CurrentAddress 		= "";
	private String 			CurrentTag 			= "";
	private String 			CurrentCategory		= "";	
	
	private boolean			canLaunchMapDetail	= true;	
	private Toast 			t;	
	private ArrayList<HashMap<String, Object>>
							shops 				= null;	
	
	private HashMap<String, Object>
							activeshop 			= null;	

	private ArrayList<Spot> spots = new ArrayList<Spot>();
	private ArrayList<SpotPhoto> photos = new ArrayList<SpotPhoto>();
	private ArrayList<Banner> banners = new ArrayList<Banner>();
	/**
	 * Index of the banner last returned. getNextBanner advances it before reading.
	 */
	private int bannercount = 0;
		
	
	public GlobalState() {
		
	}
	
	@Override
	public void onCreate() 
	{
		Criteria locationCritera = new Criteria();
		locationCritera.setAccuracy(Criteria.ACCURACY_COARSE);
		locationCritera.setAltitudeRequired(false);
		locationCritera.setBearingRequired(false);
		locationCritera.setCostAllowed(true);
		locationCritera.setPowerRequirement(Criteria.NO_REQUIREMENT);

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Asks for GPS updates every 10 seconds with no minimum distance. This object stays the
		// listener until removeLocationUpdates.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000 /* milliseconds */, 0 /* meters */, this);
		lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);		

		// The list screens show gs.getNextBanner(): load the banners once at start.
		new Thread(new Runnable() {
			public void run() {
				try {
					DefaultHttpClient httpclient = new DefaultHttpClient();
					// The fetch runs on a separate thread so onCreate does not wait for the
					// network. On any exception, setBanners is skipped and the list keeps its
					// previous contents, empty at start.
					HttpResponse response = httpclient.execute(new HttpGet(getString(R.string.dotnetserver) + "/banner/all?lang=" + Language.getCurrentLanguage()));
					Banner[] data = new Gson().fromJson(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), Banner[].class);
					setBanners(new ArrayList<Banner>(Arrays.asList(data)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	 public void onLocationChanged(Location loc) {

		 if (loc != null) {
			 double lat = loc.getLatitude();
			 double lon = loc.getLongitude();
		 }
		 
		 try{
			 // If the comparison throws, its message is shown as a toast and the old fix is kept.
			 if(isBetterLocation(loc,lastLocation))
				 lastLocation = loc;		
		 }catch(Exception ex)
		 {
			 Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		 }
	    }
	 public void onProviderDisabled(String arg0) { }
	 public void onProviderEnabled(String arg0) { }
	 public void onStatusChanged(String provider, int status, Bundle extras) { }
	 
		/** Determines whether one Location reading is better than the current Location fix
		  * @param location  The new Location that you want to evaluate
		  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
		  */
		protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		    boolean ret = false;
			if (currentBestLocation == null) {		        // A new location is always better than no location
		        ret = true;
		    }
			else
			{            
		        // Check whether the new location fix is newer or older
				long timeDelta = location.getTime() - currentBestLocation.getTime();
				// TWO_MINUTES is 120000 ms. A fix 3 minutes newer wins outright, and one 3 minutes
				// older loses.
				boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
				boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
				boolean isNewer = timeDelta > 0;
	
				if (isSignificantlyNewer) {
					// If it's been more than two minutes since the current location, use the new location
					// because the user has likely moved
	            ret = true;
		        } else if (isSignificantlyOlder) {
		            // If the new location is more than two minutes older, it must be worse
		            ret = false;
					} else {
						// Check whether the new location fix is more or less accurate
						int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
						// Accuracy is a radius in metres, so a larger value is worse. The int cast
						// truncates, so 20.0 against 20.7 gives 0 and counts as neither more nor
						// less accurate.
						boolean isLessAccurate = accuracyDelta > 0;
						boolean isMoreAccurate = accuracyDelta < 0;
						// Example: a fix 30 seconds newer with accuracy 50 against 20 gives a
						// delta of 30. It is less accurate but not by over 200, so it wins only
						// when it comes from the same provider.
						boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
			 			// Check if the old and new location are from the same provider
						boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
		
							// Determine location quality using a combination of timeliness and accuracy
						if (isMoreAccurate) 
							ret = true;
						else 
							if (isNewer && !isLessAccurate) 
								ret = true;
							else 
								if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)    
									ret = true;
					}
				}

		    return ret;
		}
		  

		/** Checks whether two providers are the same */
		private boolean isSameProvider(String provider1, String provider2) {
		    // Two null providers count as the same.
		    if (provider1 == null) {
		      return provider2 == null;
		    }
		    return provider1.equals(provider2);
		}
		
		private static final int TWO_MINUTES = 1000 * 60 * 2; //time before location die
		 
		
		public void addPhoto(SpotPhoto photo) {
			photos.add(photo);
		}
		
		public void setSpots(ArrayList<Spot> data) {
			spots = data;
		}	
		public ArrayList<Spot> getSpots() {
			return spots;
		}
		public void setPhotos(ArrayList<SpotPhoto> data) {
			photos = data;
		}
		public ArrayList<SpotPhoto> getPhotos() {
			return photos;
		}
		
		public Banner getNextBanner() {
			Banner banner = null;
			try {
				// The index advances before the read, so with three banners and a start at 0 the
				// calls return indices 1, 2, 0, 1. With no banners the index resets to 0, get
				// throws, and null is returned.
				bannercount++;
				if(bannercount >= banners.size()) bannercount = 0;
				
				banner = banners.get(bannercount);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return banner;
		}
		
		public Banner getCurrentBanner() {
			Banner banner = null;
			try {				
				// Returns the banner at the current index without advancing. It returns null when
				// the list is empty.
				banner = banners.get(bannercount);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return banner;
		}
		
		public void setBanners(ArrayList<Banner> data) {
			banners = data;
			// Shuffles the passed list in place and stores that same object, so the caller's list
			// is reordered as well.
			Collections.shuffle(banners);
		}
		public ArrayList<Banner> getBanners() {
			return banners;
		}

		
		public boolean getCanLaunchMapDetail() {
			return canLaunchMapDetail;
		}
		
		public void setCanLaunchMapDetail(boolean bool) {
			this.canLaunchMapDetail = bool;
		}
	 	
		private ArrayList<String> data;
		public ArrayList<String> getData() {
			return this.data;
		}
		public void setData(ArrayList<String> dat) {
			this.data = dat;
		}
		
		public HashMap<String, Object> getActiveShop() {
			return this.activeshop;
		}
		public void setActiveShop(HashMap<String, Object> dat) {
			this.activeshop = dat;
		}
		
		public String getCurrentAddress() {
			
			
			CurrentAddress = null;
			
			return CurrentAddress;
		}
		
		public String getCurrentTag() {
			return this.CurrentTag;
		}
		public void setCurrentTag(String tag) {
			this.CurrentTag = tag;
		}
		private int parentPage = 1;
		public int getCurrentPageNr() {
			return this.parentPage;
		}
		public void setCurrentPageNr(int pagenr) {
			this.parentPage = pagenr;
		}
		public String getCurrentCategory() {
			return CurrentCategory;
		}
		
		public void setCurrentCategory(String category) {
			this.CurrentCategory = category;
		}

		public void setShops(ArrayList<HashMap<String, Object>> shps) {
			shops = shps; 
		}
		public ArrayList<HashMap<String, Object>> getShops() {
			return shops; 
		}
		
		public void removeLocationUpdates()
		{
			// After this call, lastLocation no longer changes.
			lm.removeUpdates(this);
		}
		
		public LatLng getLocation() {
			try{
				
				// Each call with a fix builds a new LatLng. Without a fix, the previous object, or
				// null, is returned.
				if (lastLocation != null) {
					CurrentLatLng = new LatLng();
					CurrentLatLng.Latitude = lastLocation.getLatitude();
					CurrentLatLng.Longitude = lastLocation.getLongitude();
				}
				
			}catch(Exception ex){
				return null;
			}
		
		return CurrentLatLng;
	}
	
	public void ToastLong (String line, Context ctx)
	{
		// One Toast is reused. It is created with the first caller's context, and later calls only
		// change its text, so a new line replaces the one on screen.
		if (t == null) t = Toast.makeText(ctx, line,Toast.LENGTH_LONG);
		else t.setText(line);
		t.show();
	}
}
