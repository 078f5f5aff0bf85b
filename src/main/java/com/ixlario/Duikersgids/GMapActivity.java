/*
 * Shows a hybrid map of dive spots and shops downloaded as JSON, with a row of image buttons that
 * move the camera or open other screens. onCreate shows a progress dialog and starts a worker
 * thread. That thread downloads the spots (limited to a region stored as JSON in shared
 * preferences, or all spots) and the shop list, then parses them with Gson. It posts back to the
 * UI thread to add markers, fill the marker-to-item maps read by the info-window listener, store
 * the spots in the application state and fit the camera to the markers. A connectivity receiver
 * greys out and tags the buttons that need a network, and onClick checks that tag before acting;
 * the nested renderer classes draw count badges for clustered MapIcon items.
 */
package com.ixlario.Duikersgids;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.gson.Gson;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.Classes.MyComparator;
import com.ixlario.Duikersgids.Classes.Region;
import com.ixlario.Duikersgids.Classes.Shop;
import com.ixlario.Duikersgids.Classes.Spot;
import com.ixlario.Duikersgids.Classes.SpotPhoto;
import com.ixlario.Duikersgids.clustermaps.model.MapIcon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONTokener;

public class GMapActivity extends FragmentActivity implements
		LocationListener, View.OnClickListener {

	float mCurrentZoom;

	// Declare the variables to hold data
	GoogleMap mapView;
	MapController mc;
	GeoPoint p;
	boolean mIsClustered = false;
	boolean mMapNeedsSetup = true;
	private ClusterManager<MapIcon> mShopClusterManager;
	private ClusterManager<MapIcon> mSpotClusterManager;
	ArrayList<Marker> mShopMarkers;
	ArrayList<Marker> mShopClusterMarkers;
	ArrayList<Marker> mSpotMarkers;
	ArrayList<Marker> mSpotClusterMarkers;
	private ProgressDialog pd;
	private ArrayList<Spot> spots = null;
	/**
	 * Set to false when a photo download starts and to true when its progress dialog is cancelled.
	 * The download thread reads it before opening the photo screen, so a cancelled download still
	 * finishes but opens nothing.
	 */
	private Boolean photoMustStop = null;
	private ArrayList<Shop> shops = null;
	/**
	 * Created and filled on the UI thread once the download succeeds, mapping each shop marker to
	 * its Shop. The info-window listener checks this map first to tell shop markers from spot
	 * markers.
	 */
	HashMap<Marker, Shop> shopHashMap = null;
	/**
	 * Maps each spot marker to its Spot. It is filled in the same UI-thread pass as shopHashMap
	 * and read as the fallback when a clicked marker is not a shop.
	 */
	HashMap<Marker, Spot> spotHashMap = null;

	/**
	 * Set to true only by the retry button of the connection-error dialog, just before the
	 * activity restarts itself.
	 */
	public Boolean retrying = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so each activity instance owns exactly
	 * one registration.
	 */
	private BroadcastReceiver networkStateReceiver;

	private Toast t = null;
	private com.ixlario.Duikersgids.Classes.Banner banner = null;

	/**
	 * Converts the fix from degrees to integer microdegrees for the GeoPoint; for example,
	 * latitude 52.4 becomes 52400000. A null location leaves p unchanged.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			Double lat = location.getLatitude() * 1E6;
			Double lng = location.getLongitude() * 1E6;
			p = new GeoPoint(lat.intValue(), lng.intValue());
		}
	}

	/**
	 * Provider enable, disable and status events are ignored; only onLocationChanged does any
	 * work.
	 */
	@Override
	public void onProviderDisabled(String arg0) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	
	/**
	 * Returns true only when an active network exists and reports itself connected. With no active
	 * network, getActiveNetworkInfo gives null and the result is false.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gmap);
		
		// Every button uses this activity as its click listener; onClick dispatches on the view
		// id.
		ImageView btnlist = (ImageView)findViewById(R.id.btnlist);
		btnlist.setOnClickListener(this);
		
		ImageView btnwinkels = (ImageView)findViewById(R.id.btnwinkels);
		btnwinkels.setOnClickListener(this);
		
		ImageView btnfoto = (ImageView)findViewById(R.id.btnfoto);
		btnfoto.setOnClickListener(this);
		
		ImageView btngetijde = (ImageView)findViewById(R.id.btngetijde);
		btngetijde.setOnClickListener(this);
		
		ImageView btnzoek = (ImageView)findViewById(R.id.btnzoek);
		btnzoek.setOnClickListener(this);
		
		ImageView btnzeeland = (ImageView)findViewById(R.id.btnzeeland);
		btnzeeland.setOnClickListener(this);
		
		ImageView btnnederland = (ImageView)findViewById(R.id.btnnederland);
		btnnederland.setOnClickListener(this);
		
		// Forwards each connectivity broadcast to networkChangeHandler, which re-skins and tags
		// the buttons that depend on the network.
		networkStateReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(final Context context, final Intent intent) {
		        networkChangeHandler();
		    }
		};
		// This action is the platform's connectivity-change broadcast.
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkStateReceiver, filter);
		
		// Captured by the UI-thread callback further down to load the bottle and spot drawables.
		Resources res = getBaseContext().getResources();

		// Because onCreate already runs on the UI thread, runOnUiThread executes this runnable at
		// once rather than queueing it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is only shown while the activity is alive. Cancelling it with back
				// finishes the activity, but the worker thread below is started either way.
				if (!isFinishing()){
		       GlobalState application = ((GlobalState) getApplication());
				pd = ProgressDialog.show(GMapActivity.this,
						getResources().getString(R.string.stekken), getResources().getString(R.string.Openen),
						true, true,
						/*
						 * called when user presses back on progressdialog
						 * 
						 * @param dialog
						 */
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
				}
				// The blocking HTTP calls run on a separate thread so the UI thread is never held
				// while the server answers.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Region selectedRegion = null;
							// The chosen region is stored as a JSON string under the key "region".
							// When that key is missing or empty, selectedRegion stays null and
							// every spot is requested.
							SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
							if (!sharedPref.getString("region", "").isEmpty()){
								Gson gson = new Gson();
								selectedRegion = gson.fromJson(sharedPref.getString("region", ""), Region.class);
							}
							
							GlobalState ll = ((GlobalState) getApplication());
							// Gives this worker thread its own Looper. Each download uses a fresh
							// thread, so prepare is called once per thread.
							Looper.prepare();

							// fetch the spots from the server
							DefaultHttpClient httpclient = new DefaultHttpClient();
							HttpGet httpost;
							// With a region, the byregion endpoint is queried with the region id;
							// otherwise the allspots endpoint is used. Both requests carry the
							// current language as the lang parameter.
							if (selectedRegion != null){
								// Prepare a request object
								httpost = new HttpGet(getString(R.string.djangoserver)
										+ "/spot/byregion/"+selectedRegion.id+"?lang="+ Language.getCurrentLanguage());
							}
							else{
								// Prepare a request object
								httpost = new HttpGet(getString(R.string.djangoserver)
										+ "/website/allspots/?lang="+ Language.getCurrentLanguage());
							}
							httpost.setHeader("Accept", "application/json");
							httpost.setHeader("Content-type", "application/json");

							// Execute the request
							HttpResponse response;

							// Any network or I/O failure from here on skips straight to the catch
							// block, which shows the retry dialog.
							response = httpclient.execute(httpost);

							// A Simple JSON Response Read
							Reader in = new BufferedReader(
									new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							StringBuilder builder = new StringBuilder();
							char[] buf = new char[1000];
							int l = 0;
							// l starts at 0, so the first pass appends nothing. Each later pass
							// appends what the previous read returned, up to 1000 chars, until
							// read returns -1. For example, a 2500-char body is read as 1000,
							// 1000, 500 and then -1.
							while (l >= 0) {
								builder.append(buf, 0, l);
								l = in.read(buf);
							}
							in.close();
							httpclient.getConnectionManager().shutdown();

							new JSONTokener(builder.toString());

							Gson gson = new Gson();
							String jsonstring = builder.toString();
							// The response must be a top-level JSON array. Arrays.asList wraps the
							// parsed array without copying it, so later writes to a spot's index
							// field change the same objects.
							List<Spot> spotstemp = Arrays
									.asList(gson.fromJson(jsonstring,
											Spot[].class));

							// now open the list of shops
							DefaultHttpClient httpclient2 = new DefaultHttpClient();

							// Prepare a request object
							HttpGet httpost2 = new HttpGet(
									getString(R.string.djangoserver)
											+ "/shop/fillstation/?lang="
											+ Language.getCurrentLanguage());

							httpost2.setHeader("Accept", "application/json");
							httpost2.setHeader("Content-type",
									"application/json");

							// Execute the request
							HttpResponse response2;

							response2 = httpclient2.execute(httpost2);

							// A Simple JSON Response Read
							Reader in2 = new BufferedReader(
									new InputStreamReader(response2.getEntity().getContent(),
											"UTF-8"));
							StringBuilder builder2 = new StringBuilder();
							char[] buf2 = new char[1000];
							int l2 = 0;
							while (l2 >= 0) {
								builder2.append(buf2, 0, l2);
								l2 = in2.read(buf2);
							}
							in2.close();
							httpclient2.getConnectionManager().shutdown();

							Gson gson2 = new Gson();
							String jsonstring2 = builder2.toString();
							List<Shop> shopstemp = Arrays
									.asList(gson2.fromJson(jsonstring2,
											Shop[].class));
							
							
							// Sorts each shop's kinds list in place with MyComparator before the
							// shops reach the map.
							for (int i = 0; i<shopstemp.size(); i++){
								Collections.sort(shopstemp.get(i).kinds, new MyComparator());
							}

							// Final copies let the UI-thread runnable capture the parsed lists and
							// the region.
							final List<Spot> spots1 = spotstemp;
							final List<Shop> shops1 = shopstemp;
							final Region region = selectedRegion;
							// Markers and camera moves must happen on the UI thread, so the map
							// work is posted back here.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isFinishing()){
									GlobalState gs = ((GlobalState) getApplication());

									FragmentManager fmanager = getSupportFragmentManager();
									Fragment fragment = fmanager
											.findFragmentById(R.id.map);
									SupportMapFragment supportmapfragment = (SupportMapFragment) fragment;
									// If getMap() yields null, no listener or markers are set and
									// mapView stays null. The camera buttons in onClick check for
									// that null.
									mapView = supportmapfragment.getMap();
									if (mapView != null) {

										// The listener looks the marker up as a shop first and
										// treats any non-shop marker as a spot. Without a
										// connection it shows a toast but still opens the detail
										// screen.
										mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
											
											@Override
											public void onInfoWindowClick(Marker mMarker) {
												if (!isNetworkAvailable()){
													Toast toast = Toast.makeText(getApplicationContext(), R.string.require_connection, 
															Toast.LENGTH_SHORT);
													toast.show();
												}
												Shop shop = shopHashMap.get(mMarker);
												if (shop != null){
													Intent shopact = new Intent(GMapActivity.this,
															ShopActivity.class);
													shopact.putExtra("id",
															shop.id);
													shopact.putExtra("Shop",
															shop);
													startActivity(shopact);
												}
												else{
													Intent spotact = new Intent(GMapActivity.this,
															SpotActivity.class);
													Spot spot = spotHashMap.get(mMarker);
													spotact.putExtra("id",
															spot.id);
													spotact.putExtra("Shop",
															spot);
													spotact.putExtra("spot",
															spot.name);
													spotact.putExtra("index", Integer.valueOf(1));
													startActivity(spotact);
												}
											}
										});

										// Falls back to 52.4, 5.24 when the application has no
										// location. It then stores the point in the activity's p
										// field as microdegrees, in the same way as
										// onLocationChanged.
										LatLng p = gs.getLocation();
										Double lat = 52.4d;
										Double lng = 5.24d;
										if (p != null) {
											lat = p.getLatitude();
											lng = p.getLongitude();
										}
										// Calc the geopoint in
										// microdegree's
										lat = lat * 1E6;
										lng = lng * 1E6;
										GMapActivity.this.p = new GeoPoint(
												lat.intValue(),
												lng.intValue());

										mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);

										Drawable drawable1 = res
												.getDrawable(R.drawable.bottle);
										Drawable drawable2 = res
												.getDrawable(R.drawable.spot);
										List<Spot> spots = spots1;
										// Collects the position of every marker added below, so
										// the camera can be fitted to all of them at the end.
										LatLngBounds.Builder builder = new LatLngBounds.Builder();
										shopHashMap = new HashMap<Marker, Shop>();
										spotHashMap = new HashMap<Marker, Spot>();
										
										// Used only when no region is chosen. A value of 0 means
										// "not set yet", so the first qualifying point sets both
										// its max and min; for example, a first spot at lat 51.5
										// makes max_lat and min_lat both 51.5.
										double max_lat = 0;
										double max_lng = 0;
										double min_lat = 0;
										double min_lng = 0;
										for (int counterspots = 0; counterspots < spots
												.size(); counterspots++) {
											
											 // Region filter: the bounds are strict, so a point
											 // exactly on the box edge is left out. A point at
											 // exactly (0,0) and an inactive spot are also left
											 // out.
											 if (region != null) {
													if (spots.get(counterspots).lat < region.lat_max &&
											    		   spots.get(counterspots).lat > region.lat_min &&
											    	       spots.get(counterspots).lng < region.lng_max &&
											    	       spots.get(counterspots).lng > region.lng_min &&
											    		   (spots.get(counterspots).lat != 0 || spots.get(counterspots).lng != 0) &&
											    		   spots.get(counterspots).active){
											    	   	MarkerOptions mOptions = new MarkerOptions();
														mOptions = new MarkerOptions()
																.position(
																		new com.google.android.gms.maps.model.LatLng(
																				spots.get(counterspots).lat,
																				spots.get(counterspots).lng))
																.icon(BitmapDescriptorFactory
																		.fromResource(R.drawable.spot))
																.title(spots.get(counterspots).name);
														spotHashMap.put(mapView.addMarker(mOptions), spots.get(counterspots));
														builder.include(mOptions.getPosition());	
														// Records the spot's position in the downloaded
														// list. Only spots that received a marker get it
														// set.
														spots.get(counterspots).index = counterspots;
											    	   }
											 }
											 else{
												// Without a region, every active spot not at exactly
												// (0,0) gets a marker and widens the min/max box.
												if(spots.get(counterspots).lat != 0 || spots.get(counterspots).lng != 0){
													if (spots.get(counterspots).active){
														if (spots.get(counterspots).lat > max_lat || max_lat == 0){
															max_lat = spots.get(counterspots).lat;
														}
															if (spots.get(counterspots).lng > max_lng || max_lng == 0){
																max_lng = spots.get(counterspots).lng;
															}
															if (spots.get(counterspots).lat < min_lat || min_lat == 0){
																min_lat = spots.get(counterspots).lat;
															}
															if (spots.get(counterspots).lng < min_lng || min_lng == 0){
																min_lng = spots.get(counterspots).lng;
															}
													 		MarkerOptions mOptions = new MarkerOptions();
															mOptions = new MarkerOptions()
																		.position(
																				new com.google.android.gms.maps.model.LatLng(
																						spots.get(counterspots).lat,
																						spots.get(counterspots).lng))
																		.icon(BitmapDescriptorFactory
																				.fromResource(R.drawable.spot))
																		.title(spots.get(counterspots).name);
															builder.include(mOptions.getPosition());
															Marker marker = mapView
																		.addMarker(mOptions);
															spotHashMap.put(marker, spots.get(counterspots));
															spots.get(counterspots).index = counterspots;
													}
												}	 
											}
										}
										
										
										
										for (int counter = 0; counter < shops1
												.size(); counter++) {
											// Shops go through the same region or (0,0) checks as
											// spots but have no active flag. Their min/max updates
											// share the spots' variables, so the box covers both
											// kinds of marker.
											if (region != null){
												if (shops1.get(counter).lat < region.lat_max &&
									    		   shops1.get(counter).lat > region.lat_min &&
									    	       shops1.get(counter).lng < region.lng_max &&
									    	       shops1.get(counter).lng > region.lng_min &&
									    		   (shops1.get(counter).lat != 0 || shops1.get(counter).lng != 0)){
									    	   			MarkerOptions mOptionsShop = new MarkerOptions();
														mOptionsShop = new MarkerOptions()
																.position(
																		new com.google.android.gms.maps.model.LatLng(
																				shops1.get(counter).lat,
																				shops1.get(counter).lng))
																.icon(BitmapDescriptorFactory
																		.fromResource(R.drawable.bottle))
																.title(shops1.get(counter).name);
														builder.include(mOptionsShop.getPosition());
														shopHashMap.put(mapView.addMarker(mOptionsShop), shops1.get(counter));
												}
											}
											else{
												if(shops1.get(counter).lat != 0 || shops1.get(counter).lng != 0){
													if(shops1.get(counter).lat > max_lat || max_lat == 0){
														max_lat = shops1.get(counter).lat;
													}
													
													if(shops1.get(counter).lng > max_lng || max_lng == 0){
														max_lng = shops1.get(counter).lng;
													}
													
													if(shops1.get(counter).lat < min_lat || min_lat == 0){
														min_lat = shops1.get(counter).lat;
													}
													
													if(shops1.get(counter).lng < min_lng || min_lng == 0){
														min_lng = shops1.get(counter).lng;
													}
													
													MarkerOptions mOptionsShop = new MarkerOptions();
													mOptionsShop = new MarkerOptions()
									 							.position(
									 							new com.google.android.gms.maps.model.LatLng(
									 									shops1.get(counter).lat,
									 									shops1.get(counter).lng))
									 							.icon(BitmapDescriptorFactory
									 									.fromResource(R.drawable.bottle))
									 							.title(shops1.get(counter).name);
													builder.include(mOptionsShop.getPosition());		
													shopHashMap.put(mapView.addMarker(mOptionsShop), shops1.get(counter));
												}
											}
										}
										
										// Copies every downloaded spot into the application state,
										// including spots filtered out of the map, so other
										// screens can use the full list.
										ArrayList<Spot> spotsarraylist = new ArrayList<Spot>();
										spotsarraylist.addAll(spots);
										GlobalState gs3 = ((GlobalState) getApplication());
										gs3.setSpots(spotsarraylist);
										
										double center_lat;
										double center_lng;
										if(region != null){
											// This is the midpoint of the region box written out:
											// lat_min - (lat_min - lat_max)/2 equals (lat_min +
											// lat_max)/2. For example, lat_min 51 and lat_max 52
											// give 51.5; the longitude line works the same way.
											center_lat = region.lat_min - (region.lat_min - region.lat_max) * 0.5d;
											center_lng = region.lng_max + (region.lng_min - region.lng_max) * 0.5d;
											// This zoom-6 camera move is replaced straight away by
											// the bounds move below when a marker was included.
											mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(
													new com.google.android.gms.maps.model.LatLng(
															center_lat, center_lng), 6));
										}
										else{
											// The same midpoint formula applied to the min/max box
											// of the placed markers; for example, min_lat 51.2 and
											// max_lat 53.4 give 52.3.
											center_lat = min_lat - (min_lat - max_lat) * 0.5d;
											center_lng = max_lng + (min_lng - max_lng) * 0.5d;
										}
										
										// build() throws IllegalStateException when no marker was
										// included; the camera then stays where it is (on the
										// region centre when a region is chosen).
										try {
										LatLngBounds bounds = builder.build();
									    // Keeps the outermost markers 100 pixels inside the map's
									    // edges.
									    int padding = 100; // offset from edges of the map in pixels
									    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

									    mapView.moveCamera(cu);
										} catch (IllegalStateException e) {
										}
									    

									}
								}
								}
							});
						} catch (Exception ex) {
							// Reached when either download, parsing or sorting throws. The dialog
							// lets the user restart the activity or stop location updates and kill
							// the whole process.
							ex.getMessage();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isFinishing()){
									AlertDialog.Builder alertbox = new AlertDialog.Builder(GMapActivity.this);
									alertbox.setMessage(getResources().getString(R.string.Geen_verbinding_met_de_server_controleer_uw_internetverbinding_s_v_p));
									alertbox.setPositiveButton(getResources().getString(R.string.Opnieuw),
										    new DialogInterface.OnClickListener() {
										    public void onClick(DialogInterface arg0, int arg1) {
										    	// Retrying finishes this instance and starts its own
										    	// intent again with animations suppressed, so
										    	// onCreate repeats both downloads from scratch.
										    	retrying = true;
										    	Intent intent = getIntent();
										    	overridePendingTransition(0, 0);
										    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										    	finish();
										    	overridePendingTransition(0, 0);
										    	startActivity(intent);
										    }
										    
										});
									alertbox.setNegativeButton(getResources().getString(R.string.sluiten),
										    new DialogInterface.OnClickListener() {
										    public void onClick(DialogInterface arg0, int arg1) {
										    	GlobalState gs = ((GlobalState) getApplication());
												gs.removeLocationUpdates();
										    	android.os.Process.killProcess(android.os.Process.myPid());
										    }	    
										});
									alertbox.show();
									}
								}
							});
						}
						// Runs on both the success and the failure path. At this point the posted
						// map or alert work may still be queued on the UI thread.
						pd.dismiss();
					}
				}).start();
			}
		});
	}

	/**
	 * Only the shop-list, photo and search buttons change. With a network they get their normal
	 * image and a null tag; without one they get the grey image and the "9" tag that onClick
	 * checks.
	 */
	protected void networkChangeHandler() {
		ImageView btnlist = (ImageView)findViewById(R.id.btnlist);
		ImageView btnwinkels = (ImageView)findViewById(R.id.btnwinkels);
		ImageView btnfoto = (ImageView)findViewById(R.id.btnfoto);
		ImageView btngetijde = (ImageView)findViewById(R.id.btngetijde);
		ImageView btnzoek = (ImageView)findViewById(R.id.btnzoek);
		ImageView btnzeeland = (ImageView)findViewById(R.id.btnzeeland);
		ImageView btnnederland = (ImageView)findViewById(R.id.btnnederland);
		if (isNetworkAvailable()){
			btnwinkels.setImageResource(R.drawable.btnwinkels);
			btnwinkels.setTag(null);
			btnfoto.setImageResource(R.drawable.btnfoto);
			btnfoto.setTag(null);
			btnzoek.setImageResource(R.drawable.btnzoek);
			btnzoek.setTag(null);
		}
		else{
			// tag "9" marks a button that needs a connection
			btnwinkels.setImageResource(R.drawable.btnwinkelsgrey);
			btnwinkels.setTag("9");
			btnfoto.setImageResource(R.drawable.btnfotogrey);
			btnfoto.setTag("9");
			btnzoek.setImageResource(R.drawable.btnzoekgrey);
			btnzoek.setTag("9");
		}
	}
	
	@Override
	public void onClick(View v) {
		// A button tagged by networkChangeHandler as needing a connection only shows a toast and
		// starts nothing.
		if (v.getTag() != null && v.getTag().toString() == "9"){
			Toast toast = Toast.makeText(getApplicationContext(), R.string.require_connection, 
					Toast.LENGTH_SHORT);
			toast.show();
		}
		else{
			Intent act;
			switch(v.getId()){
			case R.id.btnnederland:
				// Fixed camera targets: 52.119999, 5.405273 at zoom 8 and 51.70731, 4.00032 at
				// zoom 10. mapView stays null when the download failed.
				if (mapView != null) {
					mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new com.google.android.gms.maps.model.LatLng(
									52.119999, 5.405273), 8));
				}
				break;
			case R.id.btnzeeland:
				if (mapView != null) {
					mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new com.google.android.gms.maps.model.LatLng(
									51.707310000000, 4.000320000000), 10));
				}
				break;
			// Exceptions from starting the search screen are swallowed, so a failed start leaves
			// the map as it is.
			case R.id.btnzoek:
				try{
					act = new Intent(this, SearchList.class);
					startActivity(act);
				}
				catch(Exception ex){
					
				}
				break;
			case R.id.btngetijde:
				try{
					// The planner is opened with an empty SpotName, which is not tied to any spot.
					act = new Intent(this, planner.class);
					act.putExtra("SpotName", "");
					startActivity(act);
				}
				catch(Exception ex){
					ex.getMessage();
				}
				break;
			case R.id.btnwinkels:
				try{
					// Passes the application's location, or 52.4, 5.24 when none is known (the
					// same fallback the map uses), together with mode "main".
					act = new Intent(this, ShopList.class);
					
					GlobalState gs3 = ((GlobalState) getApplication());
					com.google.android.gms.maps.model.LatLng latlng = null;
					if (gs3.getLocation() != null){
						latlng = new com.google.android.gms.maps.model.LatLng(gs3.getLocation().getLatitude(), gs3.getLocation().getLongitude());
					}
					if (latlng == null){
						latlng = new com.google.android.gms.maps.model.LatLng(52.4, 5.24);
					}
					act.putExtra("mode", "main");
					act.putExtra("lat", latlng.latitude);
					act.putExtra("lng", latlng.longitude);						
					startActivity(act);
				}
				catch(Exception ex){
					
				}
				break;
			case R.id.btnfoto:
				try{
					// Reset on every tap so that a cancel from an earlier download does not block
					// this one.
					photoMustStop = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()){
					       GlobalState application = ((GlobalState) getApplication());
							// Unlike the map dialog, cancelling here does not finish the activity.
							// It only sets photoMustStop, so the thread keeps running but skips
							// opening the photo screen.
							pd = ProgressDialog.show(GMapActivity.this,
									getResources().getString(R.string.Stekfoto), getResources().getString(R.string.Openen),
									true, true,
									/*
									 * called when user presses back on progressdialog
									 * 
									 * @param dialog
									 */
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											photoMustStop = true;
										}
									});
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										Looper.prepare();

										// fetch the photos from the server
										DefaultHttpClient httpclient = new DefaultHttpClient();

										// Prepare a request object
										HttpGet httpost = new HttpGet(
												getString(R.string.dotnetserver)
														+ "/spot/all?lang="+ Language.getCurrentLanguage());

										httpost.setHeader("Accept",
												"application/json");
										httpost.setHeader("Content-type",
												"application/json");

										// Execute the request
										HttpResponse response;

										response = httpclient.execute(httpost);

										// A Simple JSON Response Read
										Reader in = new BufferedReader(
												new InputStreamReader(
														response.getEntity().getContent(), "UTF-8"));
										StringBuilder builder = new StringBuilder();
										char[] buf = new char[1000];
										int l = 0;
										while (l >= 0) {
											builder.append(buf, 0, l);
											l = in.read(buf);
										}
										in.close();
										httpclient.getConnectionManager().shutdown();

										new JSONTokener(
												builder.toString());

										Gson gson = new Gson();
										String jsonstring = builder.toString();
										SpotPhoto[] spottemp = gson.fromJson(jsonstring, SpotPhoto[].class);
										List<SpotPhoto> photos1 = Arrays.asList(spottemp);
										ArrayList<SpotPhoto> photos = new ArrayList<SpotPhoto>(); 
										photos.addAll(photos1);
										
										
										GlobalState gs = ((GlobalState) getApplication());
										// The photo list is stored in the application state even
										// when the dialog was cancelled.
										gs.setPhotos(photos);
										if (!photoMustStop){
											Intent act = new Intent(GMapActivity.this,
													PhotoActivity.class);
											final int index = 0;
											act.putExtra("index", index);
											// The first photo's URL is sent with index 0. An empty
											// list makes get(0) throw, which the catch swallows,
											// so no screen opens.
											act.putExtra("imageUrl", photos.get(0).fullimageurl);
											startActivity(act);
										}
										pd.dismiss();
									} catch (Exception ex) {
										ex.getMessage();
									}
									pd.dismiss();
								}
								
							}).start();
							}
						}
					});
					
				}
				catch(Exception ex){
					
				}
				break;
			case R.id.btnlist:
				try{
					// Finishing returns to whatever activity started this map.
					finish();
				}
				catch(Exception ex){
					
				}
				break;
			case R.id.btnbanner:
				// Opens the banner's website in whichever app handles ACTION_VIEW for that URL.
				Intent browse = new Intent(Intent.ACTION_VIEW,Uri.parse(banner.websiteurl));
				startActivity(browse);
				break;
			}
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate before the activity is torn down.
		unregisterReceiver(networkStateReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // Each informational item opens its own screen; a failure to start one is only
	        // printed.
	        case R.id.over:
	        	try{
		    		Intent act = new Intent(this,
		    				OverdezeappActivity.class);
		    		startActivity(act);
		    	}
		    	catch (Exception ex) {
		    		ex.printStackTrace();	
		    	}
	            return true;
	        // Builds a plain-text ACTION_SEND with a fixed recipient and with subject and body
	        // taken from string resources, then lets the user pick the mail app.
	        case R.id.bugreport:
	        	try {
	    			Intent emailIntent = new Intent(
	    					android.content.Intent.ACTION_SEND);
	    			String[] aEmailList = { "info@mail.example" };

	    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
	    					aEmailList);
			
					emailIntent
							.putExtra(
									android.content.Intent.EXTRA_SUBJECT,getResources().getString(R.string.Work_Mee_Email_Subject));

					emailIntent.setType("text/plain");

					emailIntent
							.putExtra(
									android.content.Intent.EXTRA_TEXT,
									getResources().getString(R.string.Work_Mee_Email_Text));

					startActivity(emailIntent);
	
	    		} catch (Exception e) {
	    		}
	            return true;
	        case R.id.disclaimer:
	        	try{
		    		Intent act = new Intent(this, DisclaimerActivity.class);
		    		startActivity(act);
		    	}
		    	catch (Exception ex) {
		    		ex.printStackTrace();	
		    	}
	            return true;
	        case R.id.gebruikersvoorwaarden:
	        	try{
	        		Intent act = new Intent(this, GebruikersvoorwaardenActivity.class);
	        		startActivity(act);
	        	}
	        	catch(Exception ex){
	        		ex.printStackTrace();
	        	}
	            return true;
	        // Location updates are stopped before the process is killed, matching the close button
	        // of the connection-error dialog.
	        case R.id.quit:
	        	GlobalState gs = ((GlobalState) getApplication());
				gs.removeLocationUpdates();
				android.os.Process.killProcess(android.os.Process.myPid());
				return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	
	/**
	 * Draws each single MapIcon with its own drawable resource and title, and each cluster as a
	 * white badge showing how many items it holds.
	 */
	private class ShopClusterRenderer extends DefaultClusterRenderer<MapIcon> {
		private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());

		private final View mClusterView;
		private final TextView mClusterTitleView;

		private static final int SHOP_CLUSTER = 202020;
		private static final int SPOT_CLUSTER = 101010;

		public ShopClusterRenderer(Context context, GoogleMap map, ClusterManager<MapIcon> clusterManager) {
			super(context, map, clusterManager);

			// The badge layout is inflated once and reused for every cluster; IconGenerator
			// renders it into a new bitmap on each makeIcon call.
			mClusterView = getLayoutInflater().inflate(R.layout.cluster_view, null);
			mClusterTitleView = (TextView) mClusterView.findViewById(R.id.clusterviewtext);

			mClusterIconGenerator.setContentView(mClusterView);
		}

		@Override
		protected void onBeforeClusterItemRendered(MapIcon item, MarkerOptions markerOptions) {
			markerOptions.icon(BitmapDescriptorFactory.fromResource(item.imageView)).title(item.title);
		}

		@Override
		protected void onBeforeClusterRendered(Cluster<MapIcon> cluster, MarkerOptions markerOptions) {
			int color_drawable = R.drawable.cluster_white;
			int color_background = R.color.whiteColor;
			
			Drawable d = getResources().getDrawable(color_drawable);
			d.setColorFilter(getResources().getColor(color_background), PorterDuff.Mode.SRC_ATOP);
			mClusterIconGenerator.setBackground(d);
			// The padding set here is always replaced next. Counts below 10 get 30 px on each side
			// and larger counts get 15 px; for example, 7 items give 30,10,30,10 and 12 items give
			// 15,10,15,10.
			mClusterIconGenerator.setContentPadding(20, 10, 20, 10);
			
			if (cluster.getSize() < 10){
				mClusterIconGenerator.setContentPadding(30, 10, 30, 10);
			}
			else{
				mClusterIconGenerator.setContentPadding(15, 10, 15, 10);
			}
			mClusterTitleView.setText(String.valueOf(cluster.getSize()));
			mClusterTitleView.setTextColor(R.color.darkGrayColor);
			final Bitmap icon = mClusterIconGenerator.makeIcon();
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));

		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster cluster) {
			// Only render as a cluster when it holds more than one item.
			return cluster.getSize() > 1;
		}
	}
	
	/**
	 * Same badge drawing as ShopClusterRenderer, except that the badge colour depends on the kind
	 * of marker in the cluster: orange for spot icons and white for bottle icons.
	 */
	private class SpotClusterRenderer extends DefaultClusterRenderer<MapIcon> implements GoogleMap.OnCameraChangeListener {
		private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());

		private final View mClusterView;
		private final TextView mClusterTitleView;

		private static final int SHOP_CLUSTER = 202020;
		private static final int SPOT_CLUSTER = 101010;

		public SpotClusterRenderer(Context context, GoogleMap map, ClusterManager<MapIcon> clusterManager) {
			super(context, map, clusterManager);
			mClusterView = getLayoutInflater().inflate(R.layout.cluster_view, null);
			mClusterTitleView = (TextView) mClusterView.findViewById(R.id.clusterviewtext);

			mClusterIconGenerator.setContentView(mClusterView);
		}

		@Override
		protected void onBeforeClusterItemRendered(MapIcon item, MarkerOptions markerOptions) {
			markerOptions.icon(BitmapDescriptorFactory.fromResource(item.imageView)).title(item.title);
		}

		@Override
		protected void onBeforeClusterRendered(Cluster<MapIcon> cluster, MarkerOptions markerOptions) {
			int color_drawable = -1;
			int color_background = -1;
			
			// the first item decides the cluster colour
			Iterator<MapIcon> iterator = cluster.getItems().iterator();
			// Only the first item is inspected, so a mixed cluster takes the colour of whichever
			// item the iterator returns first.
			if (iterator.hasNext()) {
			    MapIcon mapIcon = iterator.next();
			    if (mapIcon.imageView == R.drawable.spot){
			    	color_drawable = R.drawable.cluster_orange;
			    	color_background = R.color.orangeColor;
			    }
			    else if (mapIcon.imageView == R.drawable.bottle){
			    	color_drawable = R.drawable.cluster_white;
			    	color_background = R.color.whiteColor;
			    }
			}
			
			Drawable d = getResources().getDrawable(color_drawable);
			d.setColorFilter(getResources().getColor(color_background), PorterDuff.Mode.SRC_ATOP);
			mClusterIconGenerator.setBackground(d);
			mClusterIconGenerator.setContentPadding(20, 10, 20, 10);
			
			// Single-digit counts get wider side padding (30 px) than larger counts (15 px).
			if (cluster.getSize() < 10){
				mClusterIconGenerator.setContentPadding(30, 10, 30, 10);
			}
			else{
				mClusterIconGenerator.setContentPadding(15, 10, 15, 10);
			}
			
			mClusterTitleView.setText(String.valueOf(cluster.getSize()));
			final Bitmap icon = mClusterIconGenerator.makeIcon();

			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));

		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster cluster) {
			// Only render as a cluster when it holds more than one item.
			return cluster.getSize() > 1;
		}


		/**
		 * Camera changes are received but cause no work here.
		 */
		@Override
		public void onCameraChange(CameraPosition arg0) {
		}
	}
	
	/**
	 * Passes every added item straight to the distance-based clustering algorithm without changing
	 * it.
	 */
	private class CustomAlgorithm extends NonHierarchicalDistanceBasedAlgorithm<MapIcon> {
		
		@Override
		public void addItem(final MapIcon p) {
			super.addItem(p);
		}
	}
	
}
