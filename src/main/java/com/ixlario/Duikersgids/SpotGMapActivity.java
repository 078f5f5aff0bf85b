/*
 * Shows every active dive spot as a marker on a satellite Google Map and opens a spot's detail
 * screen when its info window is tapped. onCreate shows a cancellable progress dialog and calls
 * getAllSpots, which fetches the spot list as JSON on a background thread. Once parsed, it asks
 * the map fragment for its map back on the UI thread, and onMapReady then places the markers and
 * centres the camera. spotHashMap links each marker to its Spot, so the info-window listener can
 * find the tapped spot.
 */
package com.ixlario.Duikersgids;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.ixlario.Duikersgids.Classes.Spot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SpotGMapActivity extends FragmentActivity implements OnMapReadyCallback {
	private GoogleMap googleMap;
	private ProgressDialog progress;
	/**
	 * Filled by the background download before getMapAsync is requested, so onMapReady can rely on
	 * it being set.
	 */
	List<Spot> spotsList;
	private int selectedSpotId;
	

	/**
	 * Keyed by the Marker objects returned from addMarker; the same instances come back in
	 * onInfoWindowClick.
	 */
	HashMap<Marker, Spot> spotHashMap = new HashMap<Marker, Spot>();

	
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.spotgmap);
		  // The id of the spot to highlight; it is compared with each Spot.id to choose the marker
		  // icon.
		  selectedSpotId = getIntent().getExtras().getInt("spot_id");
		  
		  //at first, open a progressdialog, because search result
		  //is loaded over an http request
		  progress = ProgressDialog.show(this, getResources().getString(R.string.stekken),
		  		 getResources().getString(R.string.Openen), true, true,
		  		   new DialogInterface.OnCancelListener(){
		  		    public void onCancel(DialogInterface dialog){
		  		     finish();
		  		    }
		  		 });
		  // Without a connection getAllSpots only shows a toast, so the map is never requested and
		  // the dialog stays until the user cancels it, which finishes the activity.
		  getAllSpots();
	 	}

	@Override
	public void onMapReady(GoogleMap s) {
		// Runs only after getAllSpots has filled spotsList, because getMapAsync is requested at
		// the end of that download.
		s.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
	    String latlon = (String) getIntent().getExtras().get("latlon");

		for (Spot spot : spotsList){
			// Inactive spots get no marker, so they are never in spotHashMap.
			if (spot.active) {
				MarkerOptions marker;
				//if it's another spot, make a normal spot marker
				if (spot.id != selectedSpotId) {
					marker = new MarkerOptions()
						    .position(new LatLng(spot.lat, spot.lng))
				            .title(spot.name)
						    .icon(BitmapDescriptorFactory.fromResource(R.drawable.spot));
				}
				//else make a selected spot marker
				else {
					marker = new MarkerOptions()
						    .position(new LatLng(spot.lat, spot.lng))
				            .title(spot.name)
						    .icon(BitmapDescriptorFactory.fromResource(R.drawable.spot_selected));
				}
				//add en put it in the hashmap
				spotHashMap.put(
							s.addMarker(marker), spot);
			}
		}

		s.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// The connection is checked again on each tap because the detail screen needs the
				// network.
				if(!isNetworkAvailable()){
					Toast toast = Toast.makeText(getApplicationContext(), R.string.require_connection, Toast.LENGTH_SHORT);
					toast.show();	
				} else {
//					in spot info window is geklikt
					Intent spotact = new Intent(SpotGMapActivity.this, SpotActivity.class);
					Spot spot = spotHashMap.get(marker);
					spotact.putExtra("id", spot.id);
					spotact.putExtra("Shop", spot);
					spotact.putExtra("spot", spot.name);
					// The index extra is always 1 here.
					spotact.putExtra("index", Integer.valueOf(1));
					startActivity(spotact);
				}
			}
		});
		String s1 = (String) getIntent().getExtras().get("spotName");
		// The latlon extra must be "lat,lng" in decimal degrees, for example "52.1,4.3", which
		// becomes a camera target of 52.1, 4.3.
		String[] loc = latlon.split(",");
		Double olat = Double.parseDouble(loc[0]);
		Double olng = Double.parseDouble(loc[1]);

		// Zoom 12 centres on the given point whatever markers were added.
		s.moveCamera(CameraUpdateFactory.newLatLngZoom(
	        	new LatLng(olat, olng), 12));
		
		// The dialog is closed only here, after the markers and camera are set.
		progress.dismiss();
	}

	/**
	 * The request runs on a new thread because network access is not allowed on the main thread;
	 * any exception is only logged.
	 */
	private void getAllSpots() {
		if(!isNetworkAvailable()){
			Toast toast = Toast.makeText(getApplicationContext(), R.string.require_connection, Toast.LENGTH_SHORT);
			toast.show();	
		} else {
			new Thread(new Runnable() {
				public void run()
				{
				   try {
				    	DefaultHttpClient httpclient = new DefaultHttpClient();
				    	String url = "http://api.spotguide.example/website/allspots";
				    		HttpGet httpost = new HttpGet(url);
				    		httpost.setHeader("Accept", "application/json");
						    httpost.setHeader("Content-type", "application/json");
						    HttpResponse response = httpclient.execute(httpost);
						    Reader r = new BufferedReader(new InputStreamReader(
						            response.getEntity().getContent(), "UTF-8"));
				    		StringBuilder builder = new StringBuilder();
						    char[] buf = new char[1000];
						    // The first pass appends zero chars because l starts at 0; later
						    // passes append each chunk read until read returns -1 at end of
						    // stream.
						    for (int l = 0; l >= 0;  l = r.read(buf, 0, buf.length))
							 builder.append(buf, 0, l);
						    r.close();
						    httpclient.getConnectionManager().shutdown();
						    String json = builder.toString();
						    Gson gson = new Gson();
						    // Gson maps the JSON array directly onto Spot objects; Arrays.asList
						    // gives a fixed-size list backed by that array.
						    Spot[] ss = gson.fromJson(json, Spot[].class);
						    spotsList = Arrays.asList(ss);
						    
						    // Fragment and map calls must run on the UI thread, so the map request
						    // is posted back to it.
						    runOnUiThread(new Runnable() {
							      public void run() {
								      	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
										mapFragment.getMapAsync(SpotGMapActivity.this);
										googleMap = mapFragment.getMap();
								      }
								    });
						    
				    	} catch(Exception e) {
				    		Log.d("duikersgids-debug", "Failed to load search data (search & jump), error: "+e);
				    	}
				}
			}).start();
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network means no connection at all.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
}
