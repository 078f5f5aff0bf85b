/*
 * Shows the details of one dive spot, picked by the "id" and "index" extras of the launching
 * intent. In onCreate a worker thread loads the spot from the server when a connection is up, or
 * from the JSON stored for favorites when offline. It then loads evaluations, nearby spots and
 * shops, weather, tides and maps, and posts every view change back through runOnUiThread. Fields
 * such as spot, evaluations, evaluationIndex, weather, nearbySpots, nearbyShops, pd and timer are
 * written on worker threads and read on the UI thread, so helpers that dereference spot only work
 * after the spot load has set it. Horizontal flings relaunch the activity for the neighbouring
 * entry of one of three lists, and a toggle stores or removes the spot as a favorite together with
 * its cached JSON. A premium code flow keeps "isPremium", "pc" and "tag" in preferences, and later
 * spot requests append these values to the URL.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixlario.Duikersgids.Classes.Evaluation;
import com.ixlario.Duikersgids.Classes.Favorite;
import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.Classes.Region;
import com.ixlario.Duikersgids.Classes.Response;
import com.ixlario.Duikersgids.Classes.Shop;
import com.ixlario.Duikersgids.Classes.Spot;
import com.ixlario.Duikersgids.Classes.SpotMap;
import com.ixlario.Duikersgids.Classes.SpotMaps;
import com.ixlario.Duikersgids.Classes.SpotPhoto;
import com.ixlario.Duikersgids.Classes.Tide;
import com.ixlario.Duikersgids.Classes.TimestampDeserializer;
import com.ixlario.Duikersgids.Classes.Weather;
import com.ixlario.Duikersgids.Classes.WeatherGetter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.peldarel.guido.CloudIcon;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONTokener;

/**
 * Implementing View.OnClickListener lets every button registered with this activity share one
 * onClick, which branches on the view id and on an offline tag.
 */
public class SpotActivity extends FragmentActivity implements View.OnClickListener{

	/**
	 * Turns a horizontal fling on the photo area into a jump to the next or previous spot. The
	 * list walked depends on the "from" extra: "swipeWeatherList" walks evaluations parsed from
	 * SearchAndArchive.weatherJason, "SearchAndArchive" walks the sorted favorites in preferences,
	 * and no "from" walks the GlobalState spot list. Each jump starts a fresh SpotActivity
	 * carrying the new id and index, then finishes this one.
	 */
	class MyGestureDetector2 extends GestureDetector.SimpleOnGestureListener {
		/**
		 * The position is read from this activity's own launch intent on each fling, so it
		 * survives between spots only through the extras each relaunch writes back.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Bundle b = SpotActivity.this.getIntent().getExtras();
			String from = b.getString("from");
			// The launching intent must carry an "index" extra; unboxing a missing value throws
			// before the guarded block below is reached.
			int tempIndex = (Integer) b.get("index");
		
			// When offline, only the favorites list ("SearchAndArchive") can be swiped, because
			// onCreate reads a favorite's spot JSON from Favorite storage; the other sources only
			// show the require_connection toast.
			if (!SpotActivity.this.isNetworkAvailable() && !"SearchAndArchive".equals(from) ) {
				Context context = SpotActivity.this.getApplicationContext();
				CharSequence text = SpotActivity.this.getResources().getString(R.string.require_connection);
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			} else{
				// Any failure inside, such as an empty list, missing JSON or a null array, lands
				// in the empty catch, so the fling is silently ignored and the current spot stays.
				try {
					// A leftward fling moves forward: the start X must exceed the end X by more
					// than SWIPE_MIN_DISTANCE with horizontal speed above
					// SWIPE_THRESHOLD_VELOCITY. Example: e1.x 400, e2.x 250 gives 150 > 120, which
					// qualifies when |velocityX| > 100.
					if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			        {
						Log.d("duikersgids-debug","1---------"+"tempIndex-----"+ tempIndex +" : " + from);
						if(from != null){
							if(from.equals("swipeWeatherList")){
								Gson gson = new Gson();
								Evaluation [] objs = null;
								// The evaluation list is reparsed on every fling from the static
								// JSON string that SearchAndArchive last stored, so its order must
								// match the list the user came from.
								String json = SearchAndArchive.weatherJason;
								if(json !="" &&  json != null){
									objs = gson.fromJson(json, Evaluation[].class);
								}
					        				        	
					        	// Forward movement wraps around: with 3 entries, index 1 becomes 2
					        	// and index 2 becomes 0.
					        	if (tempIndex < objs.length - 1){
					        		tempIndex++;
					        	}else{
					        		tempIndex = 0;
					        	}
					        	// Each evaluation entry carries its spot, and that spot's id
					        	// becomes the "id" extra of the next activity.
					        	Integer spotid = objs[tempIndex].spot.id;
					            Intent spotint = new Intent(SpotActivity.this, SpotActivity.class);
					            Log.d("duikersgids-debug","1---------"+"spotid-----"+ spotid);
					            spotint.putExtra("id", spotid);
					            spotint.putExtra("index", tempIndex);
					            spotint.putExtra("from", "swipeWeatherList");
					            SpotActivity.this.overridePendingTransition(R.layout.left_animation, R.layout.right_animation);
					            startActivity(spotint);
					            // Finishing after starting the next spot keeps the back stack from
					            // growing by one activity per swipe.
					            finish();				        	
							}else if(from.equals("SearchAndArchive")){
								Gson gson = new Gson();
								
					            // Favorites live as a JSON array of Favorite under "favoriteList"
					            // in the "favorites" preferences, the same store written by
					            // updateSharedPreferences.
					            SharedPreferences fav = SpotActivity.this.getApplicationContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
					            String favJson = fav.getString("favoriteList", null);
					            Type listType = new TypeToken<ArrayList<Favorite>>(){}.getType();
					            ArrayList<Favorite> favList = new ArrayList<Favorite>();

					            if(favJson != "" &&  favJson != null){
					            	favList = gson.fromJson(favJson, listType);				            	
					            }
					            
					            // Sorting with Favorite's natural order on every fling gives the
					            // same order each time, so the stored index keeps pointing at the
					            // same entry while the list is unchanged.
					            Collections.sort(favList);
					            if (tempIndex < favList.size()-1){
					        		tempIndex++;
					        	}else{
					        		tempIndex = 0;
					        	}
					        	Integer spotid = favList.get(tempIndex).id;
					        	 Intent spotint = new Intent(SpotActivity.this, SpotActivity.class);
					        	 spotint.putExtra("id", spotid);
					        	 spotint.putExtra("index", tempIndex);
					        	 spotint.putExtra("from", "SearchAndArchive");
					        	 SpotActivity.this.overridePendingTransition(R.layout.left_animation, R.layout.right_animation);
					             startActivity(spotint);
					             finish();				        	
							}						
						}else{
					
						// Without a "from" extra the global spot list is used, and the public
						// index field (set from the same extra in onCreate) is changed instead of
						// the local copy.
						ArrayList<Spot> spots = ((GlobalState) getApplication()).getSpots();
			        	
			        	if (index < spots.size()-1){
			        		index++;
			        	}else{
			        		index = 0;
			        	}
			        	Integer spotid = spots.get(index).id;
			        	Intent spotint = new Intent(SpotActivity.this, SpotActivity.class);
			            spotint.putExtra("id", spotid);
			            spotint.putExtra("index", index);
			            SpotActivity.this.overridePendingTransition(R.layout.left_animation, R.layout.right_animation);
			            startActivity(spotint);
			            finish();
						}
			        }
			        else if  (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			        {
			        	Log.d("duikersgids-debug","2---------"+"tempIndex-----"+ tempIndex +" : " + from);
			        	if(from != null){
							if(from.equals("swipeWeatherList")){
								Gson gson = new Gson();
								Evaluation [] objs = null;
								String json = SearchAndArchive.weatherJason;
								if(json !="" &&  json != null){
									objs = gson.fromJson(json, Evaluation[].class);
								}
					        	
					        	if (tempIndex > 0){
					        		tempIndex--;
					        	}else{
					        		// Backward movement wraps from the first entry to the last:
					        		// with 5 evaluations, index 0 becomes 4.
					        		tempIndex = objs.length-1;
					        	}
					        	Integer spotid = objs[tempIndex].spot.id;
					            Intent spotint = new Intent(SpotActivity.this, SpotActivity.class);
					            spotint.putExtra("id", spotid);
					            spotint.putExtra("index", tempIndex);
					            spotint.putExtra("from", "swipeWeatherList");
					            SpotActivity.this.overridePendingTransition(R.layout.left_animation, R.layout.right_animation);
					            startActivity(spotint);
					            finish();				        	
							}else if(from.equals("SearchAndArchive")){
								Gson gson = new Gson();
								
					            SharedPreferences fav = SpotActivity.this.getApplicationContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
					            String favJson = fav.getString("favoriteList", null);
					            Type listType = new TypeToken<ArrayList<Favorite>>(){}.getType();
					            ArrayList<Favorite> favList = new ArrayList<Favorite>();

					            if(favJson != "" &&  favJson != null){
					            	favList = gson.fromJson(favJson, listType);				            	
					            }
					            
					            Collections.sort(favList);
					            if (tempIndex > 0){
					        		tempIndex--;
					        	}else{
					        		// Same backward wrap over the sorted favorites: index 0
					        		// becomes favList.size() - 1.
					        		tempIndex = favList.size()-1;
					        	}
					        	Integer spotid = favList.get(tempIndex).id;
					        	 Intent spotint = new Intent(SpotActivity.this, SpotActivity.class);
					        	 spotint.putExtra("id", spotid);
					        	 spotint.putExtra("index", tempIndex);
					        	 spotint.putExtra("from", "SearchAndArchive");
					        	 SpotActivity.this.overridePendingTransition(R.layout.left_animation, R.layout.right_animation);
					             startActivity(spotint);
					             finish();				        	
							}						
						}
						else{
			        	// Backward step over the global spot list; index 0 jumps to the last spot.
			        	ArrayList<Spot> spots = ((GlobalState) getApplication()).getSpots();
			        	
			        	if (index > 0){
			        		index--;
			        	}else{
			        		index = spots.size()-1;
			        	}
			        	Integer spotid = spots.get(index).id;
			        	Intent spotint = new Intent(SpotActivity.this, SpotActivity.class);
			        	spotint.putExtra("id", spotid);
			 		    spotint.putExtra("index", index);
			 		    // For this path the activity is started before the transition is
			 		    // overridden, and the animation pair is swapped relative to the forward
			 		    // direction.
			 		    startActivity(spotint);
			 		   SpotActivity.this.overridePendingTransition(R.layout.right_animation, R.layout.left_animation);
					   finish();
						}
			        }else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > 50){
			        	
			        }
			        else if(e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > 50){
			        	
			        }
				} catch (Exception e) {
						
				}
				
			}
			
			// Returning false reports the fling as not consumed, whether or not a new spot was
			// started.
			return false;
		}
	    
	}

    /**
     * Maps spot id to favorite display name; loadFavorite fills it from preferences, and
     * isFavorite looks spots up here.
     */
    private HashMap<Integer, String> favorite = new HashMap<Integer, String>();
    /**
     * Minimum horizontal travel in pixels for a fling to count; used together with
     * SWIPE_THRESHOLD_VELOCITY, which is in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    private GestureDetector gestureDetector;
    /**
     * Forwards raw touches from the photo area to gestureDetector, which calls
     * MyGestureDetector2.onFling.
     */
    View.OnTouchListener gestureListener;
	/**
	 * Position of this spot in the list being swiped; onCreate copies it from the "index" extra,
	 * and a value of -1 or lower leaves the swipe listener unattached.
	 */
	public int index = 0;

    ViewPager pager;
    private Spot spot = null;
    /**
     * One ProgressDialog reference shared by the initial load, the photo load and the map load;
     * each new show replaces it, so a later dismiss closes the most recent dialog.
     */
    private ProgressDialog pd = null;  
    /**
     * Holds the running photo download; photoMustStop tells it not to open the viewer after the
     * dialog was cancelled.
     */
    private Thread photoThread = null;
    /**
     * Set to false when a photo load starts and to true when its dialog is cancelled; the download
     * still finishes, but PhotoActivity is only started while this is false.
     */
    private Boolean photoMustStop = null;
    private Thread mapsThread = null;
    private Thread saveImageThread = null;
    /**
     * Set to true when the map dialog is cancelled, or when offline with no cached maps; the map
     * threads check it before building or opening map pages.
     */
    private Boolean mapsMustStop = null;
    /**
     * Evaluations shown as pages in the remarks pager; replaced by each load, and prepended to by
     * MyReceiver and refreshLogData.
     */
    public List<Evaluation> evaluations = null;
    public Evaluation currentevaluation = null;
    /**
     * Current evaluation page, or -1 when nothing is shown; while -1, the btnprev and btnnext
     * clicks do nothing.
     */
    public int evaluationIndex = -1;
    /**
     * Banner taken from GlobalState.getNextBanner in onCreate; setupMaps downloads its image and
     * the banner click opens its websiteurl.
     */
    private com.ixlario.Duikersgids.Classes.Banner banner = null;
    /**
     * Written by the onCreate worker through WeatherGetter and read by UI runnables and by the
     * temperature timer task.
     */
    private Weather weather;
    /**
     * Listens for "com.ixlario.Duikersgids.LOG_DATA_CHANGED" so a newly added evaluation appears
     * without reloading.
     */
    private MyReceiver receiver;
    private IntentFilter intentFilter;
    /**
     * First entry is the current spot itself; setupViewWithData skips it. Both arrays stay null
     * until fetchNearbySpots succeeds.
     */
    private Spot[] nearbySpots;
    private Shop[] nearbyShops;

    /**
     * Receives connectivity changes and calls networkChangeHandler; registered at the end of
     * onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver networkStateReceiver;
	IntentFilter filter;
	
	/**
	 * Non-null while the temperature label toggles between Celsius and Fahrenheit; startTimer and
	 * stoptimertask keep this field in step so the toggle is started only once.
	 */
	Timer timer;
	TimerTask timerTask;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by the
	 * timer task run on the UI thread.
	 */
	final Handler handler = new Handler();
	
	/**
	 * Premium button; its visibility is changed from several runnables as the premium state
	 * becomes known.
	 */
	Button btnPremium;
	
	/**
	 * Pages of the remarks pager; setupLogDetails clears and refills it for each evaluation list.
	 */
	List<Fragment> fList = new ArrayList<Fragment>();
	/**
	 * Nearby spot rows get the spot's id as their view id in setupViewWithData, so the clicked
	 * view's id finds the matching entry in nearbySpots, which then opens in a new SpotActivity.
	 */
	View.OnClickListener spotOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int spotId = v.getId();
			
			for(Spot spot: nearbySpots){
				if(spot.id == spotId){					
					Intent i = new Intent(SpotActivity.this, SpotActivity.class);
					i.putExtra("id", spot.id);
					i.putExtra("spot", spot.name);
					i.putExtra("from", "NearbySpots");
					i.putExtra("index", 1);						
					startActivity(i); 
					break;
				}
			}
		}
	};
	
	/**
	 * Shop rows use the same id trick; the matching Shop object is handed to ShopActivity as the
	 * "Shop" extra.
	 */
	View.OnClickListener shopOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int shopId = v.getId();
			
			for(Shop shop: nearbyShops){
				if(shop.id == shopId){
					Intent i = new Intent(SpotActivity.this, ShopActivity.class);
					i.putExtra("Shop", shop);					
					startActivity(i);
					break;
				}
			}
		}
	};
	
	/**
	 * Opens the full nearby list with the same array serialized to JSON; "removeFirstEntry" asks
	 * the list to drop the leading entry, which is this spot itself.
	 */
	View.OnClickListener spotsMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(SpotActivity.this, NearbySpotList.class);
			i.putExtra("spots", new Gson().toJson(nearbySpots));
			i.putExtra("removeFirstEntry", true);
			startActivity(i);
		}
	};
	
	/**
	 * Opens the shop list in "main" mode; the coordinates finally sent are the current spot's lat
	 * and lng.
	 */
	View.OnClickListener shopsMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(SpotActivity.this, ShopList.class);
			i.putExtra("mode", "main");
			GlobalState gs = ((GlobalState) getApplication());
			LatLng latlng = gs.getLocation();
			
			double lat;
			double lon;
			
			if(latlng != null){
				lat = latlng.Latitude;
				lon = latlng.Longitude;
			}
			
			lat = spot.lat;
			lon = spot.lng;
			i.putExtra("lat", lat);
			i.putExtra("lng", lon);
			startActivity(i);
			
		}
	};
	
	RelativeLayout btninfo;
	RelativeLayout btnwinkels;
	RelativeLayout btnfoto;
	RelativeLayout btnnavigate;
	LinearLayout btnwaardeer;
	/**
	 * Map pager filled by setupMaps, separate from the remarks pager held in pager.
	 */
	private ViewPager map_pager;
	/**
	 * Shows the number of map pages when there is more than one.
	 */
	TextView mapCount;
	/**
	 * Points at whichever adapter was built last, remarks or maps, since setupLogDetails and
	 * setupMaps both assign it.
	 */
	MyPageAdapter pageAdapter;
    
    /**
     * Wires the views, then starts one long worker thread that loads the spot, evaluations, nearby
     * data, shop distance, weather and maps in that order. The progress dialog shown first is
     * dismissed when the spot section ends and again after the shop request. The swipe and
     * connectivity listeners are attached at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Favorites must be in memory before the worker thread calls isFavorite to decide whether
        // to refresh the cached JSON.
        loadFavorite();
        
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.spot);

        // Paired with the unregisterReceiver call in onDestroy; MyReceiver prepends each broadcast
        // evaluation to the list and rebuilds the remarks pages.
        receiver = new MyReceiver(this);
	    intentFilter = new IntentFilter("com.ixlario.Duikersgids.LOG_DATA_CHANGED");
	    registerReceiver(receiver, intentFilter);
        
        // Two different pagers: remarks_pager holds evaluation pages, and pager holds the spot
        // maps.
        pager = (ViewPager) findViewById(R.id.remarks_pager);
        map_pager = (ViewPager) findViewById(R.id.pager);
        mapCount = (TextView) findViewById(R.id.spot_map_count);
        
		btninfo = (RelativeLayout) findViewById(R.id.btninfo);
		btninfo.setOnClickListener(this);
		
		btnfoto = (RelativeLayout) findViewById(R.id.btnfoto);
		btnfoto.setOnClickListener(this);
		
		btnnavigate = (RelativeLayout) findViewById(R.id.btnnavigate);
		btnnavigate.setOnClickListener(this);
		
		btnwaardeer = (LinearLayout) findViewById(R.id.btnwaardeer);
		btnwaardeer.setOnClickListener(this);
		
		btnPremium = (Button) findViewById(R.id.btnpremium);
		btnPremium.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                premiumPopup(false);
            }
        });
		
		// Favorite toggle; its clicks reach onToggleClicked, hidden while offline here and in
		// networkChangeHandler.
		ToggleButton btnsubscribe = (ToggleButton) findViewById(R.id.subscribebutton);

		// Tide table cells: the first row of each group is a header label, and the four numbered
		// cells get the first four tides from ShowPlanner.
		mLblTime = (TextView)findViewById(R.id.lblTime1);
	   	mTime1 = (TextView)findViewById(R.id.lblTime2);
	   	mTime2 = (TextView)findViewById(R.id.lblTime3);
	   	mTime3 = (TextView)findViewById(R.id.lblTime4);
	   	mTime4 = (TextView)findViewById(R.id.lblTime5);
	   	mLblTide = (TextView)findViewById(R.id.lblTide1);
	   	mTide1 = (TextView)findViewById(R.id.lblTide2);
	   	mTide2 = (TextView)findViewById(R.id.lblTide3);
	   	mTide3 = (TextView)findViewById(R.id.lblTide4);
	   	mTide4 = (TextView)findViewById(R.id.lblTide5);
	   	mLblNAP = (TextView)findViewById(R.id.lblNAP1);
	   	mNAP1 = (TextView)findViewById(R.id.lblNAP2);
	   	mNAP2 = (TextView)findViewById(R.id.lblNAP3);
	   	mNAP3 = (TextView)findViewById(R.id.lblNAP4);
	   	mNAP4 = (TextView)findViewById(R.id.lblNAP5);
	   	
	   	
	   	// Both "index" and "id" must be in the extras; the id is read again on the worker thread
	   	// and by several click handlers.
	   	Bundle b = getIntent().getExtras();
    	index = (Integer)b.get("index");
        if(!isNetworkAvailable()){
        	btnsubscribe.setVisibility(View.INVISIBLE);
         } else{
        	
        	// The flag is written before the dialog is shown, so the star-button hint appears once
        	// per install, on the first visit with a connection.
        	SharedPreferences sp = getApplicationContext().getSharedPreferences("hasRunBefore", Context.MODE_PRIVATE);
        	Boolean hasRun = sp.getBoolean("hasRun_spot_on_connection", false);

        	// show the hint about the star button only the first time a connection is available
        	if (hasRun == false) {
        		 SharedPreferences settings = getSharedPreferences("hasRunBefore", MODE_PRIVATE);
        		    SharedPreferences.Editor edit = settings.edit();
        		    edit.putBoolean("hasRun_spot_on_connection", true);
        		    edit.commit();        		    
        		    AlertDialog.Builder alert = new AlertDialog.Builder(this);
        		    alert.setMessage(R.string.spotFirstMsgAboutStarBtn);					
					alert.setPositiveButton(R.string.dialogOK, null);
					alert.show();
        		    
        	}
         }        
				
		// Called from onCreate, which already runs on the UI thread, so runOnUiThread runs this
		// block at once instead of queuing it.
		runOnUiThread(new Runnable() {
            	public void run() {
            		if (isFinishing()) { return; }
                    final ImageView btnbanner = (ImageView)findViewById(R.id.btnbanner);
                    btnbanner.setOnClickListener(SpotActivity.this);
                    
                    GlobalState gs = (GlobalState)getApplication();
                    // Each spot page takes the next banner from GlobalState, so successive spots
                    // can show different banners.
                    banner = gs.getNextBanner();
                    
                    final GlobalState application = (GlobalState) getApplication();
                    // The dialog is cancelable, and cancelling finishes the activity while the
                    // worker thread keeps running; each of its runnables returns early once
                    // isFinishing is true.
                    pd = ProgressDialog.show(SpotActivity.this, getResources().getString(R.string.stekdetails), 
	                		getResources().getString(R.string.Openen), true, true, 
	                		new DialogInterface.OnCancelListener() {
		                		//Cancel 'get data'
	                			@Override
		                		public void onCancel(DialogInterface dialog) {		                			
		                				finish();
		                		}
							});
                    
    				new Thread(new Runnable() {
        				
						@Override
        				public void run() {	
        					try {                    					
        											
        						// Gives this worker thread a Looper so code that creates a Handler
        						// on it can run; the Looper is never started.
        						Looper.prepare();
	        		            		                    								
        						Gson gson = new Gson();
        						
	        		    		DefaultHttpClient httpclient = new DefaultHttpClient();
	        		    		Integer spot_id = (Integer)getIntent().getExtras().get("id");
	        		    		
	    			    		// Online path: the spot comes from the server and is written back
	    			    		// to favorite storage when favorited. Offline path: it is read
	    			    		// from that storage.
	    			    		if (isNetworkAvailable()){   
	    			    			SharedPreferences prefs = getSharedPreferences("com.ixlario.duikersgids", MODE_PRIVATE);
	    							boolean isPremium = prefs.getBoolean("isPremium", false);
	    							
	    			    			HttpGet httpost;    			    			
	    			    			// Premium users send the stored code and device tag as query
	    			    			// parameters and get the premium button hidden; other users
	    			    			// get the plain spot URL.
	    			    			if (isPremium){
	    			    				String pc = prefs.getString("pc", "");
	        		    				String tag = prefs.getString("tag", "");
	        		    				httpost = new HttpGet(getString(R.string.djangoserver)+"/spot/"+spot_id+"/?pc="+pc+"&tag="+tag + "&lang=" + Language.getCurrentLanguage());
	        		    				
	        		    				runOnUiThread(new Runnable() {
			                                public void run() {
			                                	btnPremium.setVisibility(View.GONE);
			                                }
		                                });
	        		    				
	    			    			}else{
	    			    				httpost = new HttpGet(getString(R.string.djangoserver)+"/spot/" +spot_id+"?lang=" + Language.getCurrentLanguage());
	    			    			
	    			    				runOnUiThread(new Runnable() {
			                                public void run() {
			                                	btnPremium.setVisibility(View.VISIBLE);
			                                	btnPremium.setVisibility(View.GONE);
			                                }
		                                });
	    			    			}
	    			    		
	        		    			httpost.setHeader("Accept", "application/json");
	        		    			httpost.setHeader("Content-type", "application/json");
	                    			HttpResponse response;
	        						response = httpclient.execute(httpost);
	        						
	                    			// Reads the whole body: l starts at 0 so the first append adds
	                    			// nothing, then each read of up to 1000 chars is appended
	                    			// until read returns -1. The same loop is used for every
	                    			// request in this class.
	                    			Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	                    			StringBuilder builder = new StringBuilder();
	                    			char[] buf = new char[1000];
	                    			int l = 0;
	  
	                    			while (l >= 0) {
	                    				builder.append(buf, 0, l);
	                    				l = in.read(buf);
	                    			}
	                    			
	                    			//check for premium response
	                    			String json = builder.toString();
	                    			// If Gson can read the body as one Response object, the stored
	                    			// premium code counts as rejected. A normal spot reply is a
	                    			// JSON array, so parsing it as an object throws and control
	                    			// moves on to the spot parse.
	                    			try {
	                    				Response r = gson.fromJson(json, Response.class);
	                    				//bad code, reset preference
	                    				SharedPreferences.Editor editor = prefs.edit();
	                    				// Clearing all three keys means the next request uses the
	                    				// non-premium URL.
	                    				editor.putBoolean("isPremium", false);
	                    				editor.putString("pc", "");
	                    				editor.putString("tag", "");
	                    				editor.commit();
	                    				
	                    				// Passing true makes cancelling the code dialog, or a
	                    				// failed registration, finish the activity.
	                    				runOnUiThread(new Runnable() {
			                                public void run() {
			                                	if (isFinishing()) { return; }
			                                	premiumPopup(true);
			                                }
		                                });
	                    				run();
	                    				return;
	                    			} catch (Exception e) {
	                    				e.printStackTrace();
	                    			}
	                    			
	                    			// The server returns an array, and only its first element is
	                    			// used; an empty array throws into the outer catch.
	                    			Spot[] obj=gson.fromJson(json, Spot[].class); 
	        		    			
	                    			spot = obj[0];
	                    			
	                    			
	                    			//Get nearbySpots and nearbyShops
	                    			fetchNearbySpots();
	                    			
	                    			// Each online load of a favorite overwrites the stored spot
	                    			// JSON, so the offline view shows the most recent data.
	                    			if (isFavorite())
	                    			{
	                    				
	        		    			 	json=gson.toJson(spot,Spot.class); 
	        		    			 	
	        		    			 	Favorite.storeJson(json, spot.id+"", "spot", getApplicationContext());       		    				
	        		    				
	        		    				Log.d("duikersgids-debug",  spot.name + " - Spot data updated");	       	 
	        		    			}
	                    			
	    			    		}else{
	    			    			Log.d("duikersgids-debug", "trying to load data locally");
	        		    			
	        		    			// Stored JSON is keyed by spot id plus a kind ("spot", "map",
	        		    			// "evaluation"), the same keys used by storeJson.
	        		    			String json = Favorite.getJson(spot_id+"", "spot", getApplicationContext());                 		    			 
	        		    			Log.d("duikersgids-debug", "File Input String: "+json);
	        		    			
	            					spot = gson.fromJson(json, Spot.class);             					           					
	            					
						
	            					runOnUiThread(new Runnable() {
	            						public void run() {
	            							if (isFinishing()) { return; }
                    								   TextView tv1 = (TextView) findViewById(R.id.clouds);
											            tv1.setText(getResources().getString(R.string.n_b));
											            tv1.setTextSize(24);	
											            TextView celcius = (TextView) findViewById(R.id.celcius);
											            celcius.setText(getResources().getString(R.string.n_b));
											       
											            TextView wind = (TextView) findViewById(R.id.wind);
											            wind.setText(getResources().getString(R.string.n_b));
																
										           // With no connection the weather widget shows the
										           // disconnected drawable scaled to 64 by 64 pixels.
										           Bitmap bm1 = BitmapFactory.decodeResource(getResources(), R.drawable.disconnected);        
										          CloudIcon tt = (CloudIcon) findViewById(R.id.cloudicon);
										          tt.setBitmap(Bitmap.createScaledBitmap(bm1, 64, 64, false), CloudIcon.SHAPE_TYPE_0);
											           
										           // Tag "9" marks a button as needing a connection;
										           // onClick shows a toast for tagged views instead of
										           // acting.
										           btnfoto.setTag("9");
										           btnnavigate.setTag("9");
	            						}
	            					});
										           
	                    					String jsonMap = Favorite.getJson(spot.id+"", "map", getApplicationContext());                 		    			 		                    					
	                    					Gson gsonmap = new Gson();
	                    					        		    			
	                    					SpotMaps obj2 = gsonmap.fromJson(jsonMap, SpotMaps.class);
	                    					
	                    					int length = obj2 == null ? 0 : obj2.maps.length;
	                    				}			
	                    			
	                    			
							  	 // A favorited spot starts with the toggle checked; this runs for
							  	 // both the online and offline paths.
							  	 if(isFavorite()){				            			            								             		            	            		
	            						runOnUiThread(new Runnable() {
	    					                public void run() {
	    					                	if (isFinishing()) { return; }
	    					                	btnsubscribe.setChecked(true);                      		                	
	    					                }
	    					            });            					
	            					}
	                    			
							  	// Errors while loading evaluations are caught here, so the rest of
							  	// the thread (name, tides, maps) still runs.
							  	try {
							  		
							  	if (isNetworkAvailable()){ 
							  		String url = getString(R.string.dotnetserver)+"/spot/" + Integer.valueOf(spot.id).toString()+"/evaluations/?lang="+Language.getCurrentLanguage();					        					
    								HttpGet httpost = new HttpGet(url);						  			
						  			
	    					        httpost.setHeader("Accept", "application/json");
	    					        httpost.setHeader("Content-type", "application/json");
	    					        
	    					        HttpResponse response;		        					
	    							response = httpclient.execute(httpost);
	    							
	    							Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

	    							StringBuilder builder = new StringBuilder();
	    						    char[] buf = new char[1000];
	    						    int l = 0;
	    						  
	    						    while (l >= 0) {
	    						        builder.append(buf, 0, l);
	    						        l = in.read(buf);
	    						     }
	    						        
	    						     // Evaluation JSON uses lower-case names with underscores, so
	    						     // a key such as some_name fills a field someName; Timestamp
	    						     // values go through TimestampDeserializer.
	    						     GsonBuilder gsonBuilder2 = new GsonBuilder();
		    						    gsonBuilder2.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
		    						    gsonBuilder2.registerTypeAdapter(Timestamp.class, new TimestampDeserializer());
		    						   
		    						    
	    						     Gson gson2 = gsonBuilder2.create();
		    						     
	    						     String json2 = builder.toString();
	    						       
	    						     Evaluation[] objs2=gson2.fromJson(json2, Evaluation[].class);    					        					
		    						
		        					evaluations = new ArrayList<Evaluation>(Arrays.asList(objs2));
		        					
		        				
			        					// Favorites keep a local copy of the evaluations for the
			        					// offline branch below.
			        					if (isFavorite()){
			        												
				        					Type listType = new TypeToken<List<Evaluation>>(){}.getType();
				        					json2 = gson2.toJson(evaluations, listType);
				        					
				  			 				Favorite.storeJson(json2, spot.id+"", "evaluation", getApplicationContext());       		    				
				  			 				
				  			 				Log.d("duikersgids-debug",  spot.name + " - Evaluation data updated");	       	 
			        						
			        					}
			        					
	    							}else{
        					   			// The offline list is parsed with the plain Gson instance
        					   			// rather than gson2.
        					   			Log.d("duikersgids-debug", "trying to load evaluation data locally");
        					   			Type listType = new TypeToken<List<Evaluation>>(){}.getType();
	    			    				
        					   			String evalJson = Favorite.getJson(spot.id+"", "evaluation", getApplicationContext());                 		    			 
	    								
	    				  			 Log.d("duikersgids-debug", "File Input String: "+evalJson);        		    	
        					   			evaluations = gson.fromJson(evalJson, listType);
							  	}
	    							
	    						// Reset before the pages are built; setupLogDetails sets it to the
	    						// pager's current item when there is at least one page.
	    						evaluationIndex = -1;
	    					
	    						if(evaluations != null){	    							
	    							
	    							runOnUiThread(new Runnable() {
		    					                public void run() {
		    					                	if (isFinishing()) { return; }
		    					         
		    					                	setupLogDetails();		                      		                	
		    					                }
		    					            });
	    						}	    					        	
		        								
							  	}
							  	catch(Exception ex){     		    			
							  		// Any failure in the evaluation step replaces the remarks text
							  		// with the noratings string.
							  		ex.getMessage();
							  		runOnUiThread(new Runnable() {
					                	public void run() {
					                		if (isFinishing()) { return; }
					                		((TextView) findViewById(R.id.opmerking)).setText(getResources().getString(R.string.noratings));
					                	}
					                });
							    }	
							  	
							  	// The selected region is stored as JSON under "region" in the
							  	// package-named preferences; an empty value means no region
							  	// selected.
							  	SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
							  	Region selectedRegion = sharedPref.getString("region", "").isEmpty() ? null
							  			: new Gson().fromJson(sharedPref.getString("region", ""), Region.class);
					            
	    						runOnUiThread(new Runnable() {
		                        	public void run() {
		                        		if (isFinishing()) { return; }
		                        		
		                        		try {
		                        			TextView tv2 = (TextView) findViewById(R.id.SiteName);
		                        			String spot_name =spot.name;
		                        			// A non-empty emergency number is appended in
		                        			// parentheses, e.g. name "Pier" with number "112"
		                        			// shows "Pier (112)".
		                        			if(spot.emergency_number != null && !spot.emergency_number.equals("")){
		                        				spot_name = spot_name + " ("+spot.emergency_number+")";
		                        			}
		                        			
		                        			tv2.setText(spot_name);
		                        			
		                        			boolean shouldShowTides = true;
		                        			
		                        			
		                        			// Tides are hidden only for the English UI with a
		                        			// region: a top-level region (parent 0) with id above
		                        			// 1, or any region whose parent id is above 1.
		                        			// Example: {id 3, parent 0} hides; {id 1, parent 0}
		                        			// and {id 7, parent 1} show; other languages always
		                        			// show.
		                        			if (Language.getCurrentLanguage().equalsIgnoreCase("en")) {
		                        				if (selectedRegion != null)
		                        				{
		                        					if (selectedRegion.id_parent_region == 0)
		                        					{
		                        						if (selectedRegion.id > 1)
		                        						{
		                        							shouldShowTides = false;
		                        						}
		                        					}
		                        					else if (selectedRegion.id_parent_region > 1)
		                        					{
		                        						shouldShowTides= false;
		                        					}
		                        				}
		                        			}
	                        			
		                        			Log.e("","Show spot: " + spot.tide);
		                        			
		                        			if (shouldShowTides){
		                        				((RelativeLayout)findViewById(R.id.relGetijdeWidget)).setVisibility(View.VISIBLE);
			                        			
			                        			// The free-text tide line appears only when
			                        			// spot.tide is non-empty; the tide widget itself
			                        			// stays visible.
			                        			if(spot.tide != null && spot.tide.length() != 0){
				                        			findViewById(R.id.llgetijde).setVisibility(View.VISIBLE);
				                        			TextView tvgetijde = (TextView) findViewById(R.id.getijde);
				                        			tvgetijde.setText(spot.tide);
			                        			} else{
			                        				findViewById(R.id.llgetijde).setVisibility(View.GONE);
			                        				TextView tvgetijde = (TextView) findViewById(R.id.getijde);
				                        			tvgetijde.setText("");
			                        			}
		                        			}else{
		                        				// Hiding tides removes the tide widget and the row
		                        				// holding wind and stroming, then moves those two
		                        				// layouts into tempLayout side by side. The same
		                        				// steps repeat in the catch block below and in
		                        				// ShowPlanner.
		                        				RelativeLayout rel = (RelativeLayout) findViewById(R.id.relGetijdeWidget);
		                        				
		                        				LinearLayout superParent = (LinearLayout) findViewById(R.id.parentLayout);
		                        				superParent.removeView(rel);
		                        				
		                        				LinearLayout windLayout = (LinearLayout) findViewById(R.id.windLayout);
		                        				LinearLayout stromingLayout = (LinearLayout) findViewById(R.id.stromingLayout);
		                        				ViewParent parent = stromingLayout.getParent();
		                        				((LinearLayout)parent).removeView(windLayout);
		                        		        ((LinearLayout)parent).removeView(stromingLayout);
		                        		        superParent.removeView(((LinearLayout)parent));
		                        				
		                        				// TableLayout.LayoutParams extends
		                        				// LinearLayout.LayoutParams; width 0 with weight 1.0
		                        				// gives each of the two panels half the row, and the
		                        				// 3 px margins leave a 6 px gap between them.
		                        				LinearLayout.LayoutParams params2 = new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		                        				params2.setMargins(0, 0, 3, 0);
		                        				windLayout.setLayoutParams(params2);		
		                        				
		                        				
		                        				LinearLayout.LayoutParams params1 = new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		                        				params1.setMargins(3, 0, 0, 0);
		                        				stromingLayout.setLayoutParams(params1);	
		                        				
		                        				
		                        				LinearLayout tempLayout = (LinearLayout) findViewById(R.id.tempLayout);
		                        				tempLayout.addView(windLayout);
		                        				tempLayout.addView(stromingLayout);
		                        				
		                        				tempLayout.setVisibility(View.VISIBLE);
		                        				
		                        				
		                        			}
		                        				
		                        			
		                        			// Visibility, access distance and current are shown as
		                        			// the server's text, without formatting.
		                        			TextView tvzicht = (TextView) findViewById(R.id.gemzicht);
		                        			tvzicht.setText(spot.avg_visibility);
		                        				
		                        			TextView tvafstand = (TextView) findViewById(R.id.afstand);
		                        			tvafstand.setText(spot.accessdistance);
		                        			TextView tvstroming = (TextView) findViewById(R.id.stroming);
		                        				
		                        			tvstroming.setText(spot.current);
		                        			// weather is assigned later on the worker thread,
		                        			// after the shop request, so this branch fills the
		                        			// widget only if that assignment already happened;
		                        			// otherwise the placeholders stay until the weather
		                        			// runnable below.
		                        			if(weather != null){
		                        				TextView tv1 = (TextView) findViewById(R.id.clouds);
			                        			
				        						tv1.setText(weather.clouds);
				        						tv1.setTextSize(15);
				        							
		                        				TextView tv3 = (TextView) findViewById(R.id.celcius);
		                        				tv3.setText(weather.celcius+"°C");
		                            	  
		                        				// The Celsius/Fahrenheit toggle runs only when the
		                        				// language is not "nl" and no timer exists yet.
		                        				if(timer == null && ! Language.getCurrentLanguage().equalsIgnoreCase("nl")){
		                        					startTimer();
		                        				}
		                        				
		                        				TextView tv4 = (TextView) findViewById(R.id.wind);
		                        				// Strips the literal "Windkracht: " prefix from the
		                        				// wind text before it is shown.
		                        				tv4.setText(weather.wind.replace("Windkracht: ", ""));
		                        				
                        						// The wind text is split on ":" into label and
                        						// value. Example: "Windkracht: 4" puts "Windkracht"
                        						// in windLayoutLabel and " 4" in the wind field;
                        						// text without a colon throws and keeps the stripped
                        						// text.
                        						try{
		                        					//translate
				                        			String [] array = weather.wind.split(":");
				                        			
				                        			((TextView) findViewById(R.id.windLayoutLabel)).setText(array[0]);
				                        			tv4.setText(array[1]);
				                        			
		                        				}catch(Exception e){}
	                        				}
	                        				else{	                        				
		                        				TextView tv1 = (TextView) findViewById(R.id.clouds);
			                        			tv1.setText(getResources().getString(R.string.n_b));
			                        			tv1.setTextSize(15);
			                        			TextView celcius = (TextView) findViewById(R.id.celcius);
			                        			celcius.setText(getResources().getString(R.string.n_b));
			                        			
			                        			TextView wind = (TextView) findViewById(R.id.wind);
			                        			wind.setText(getResources().getString(R.string.n_b));
	                        				}
	                        				
		                        			ImageView ivstars = (ImageView) findViewById(R.id.starspng);
				                			
		                        			try {
				                				// Average stars = starcount / starvotes rounded,
				                				// which picks drawable "starN". Example: 17/5 = 3.4
				                				// gives "star3", 18/5 = 3.6 gives "star4", and 0/0
				                				// is NaN, which rounds to 0, giving "star0".
				                				// getIdentifier returns 0 when no drawable has that
				                				// name.
				                				int res =  getResources().getIdentifier("star"+ Integer.valueOf(Long.valueOf(Math.round(Double.valueOf(spot.starcount/1.0/spot.starvotes))).intValue()).toString(), "drawable", getPackageName() );
	
				                				ivstars.setImageResource(res);
				                			}
				                			catch(Exception ex){ ex.getMessage(); }
		                        				
				                			// The tide table is requested only when tides are
				                			// shown.
				                			if (shouldShowTides) ShowPlanner();
				                			
				                			// Tapping the tide widget opens the planner through
				                			// onClick.
				                			RelativeLayout relgetijde = (RelativeLayout) findViewById(R.id.relGetijdeWidget);
				                	        relgetijde.setOnClickListener(SpotActivity.this);
		                        			
		                        		}
		                        		catch(Exception ex){
		                        			
		                        			// If building the details fails, the temperature timer
		                        			// is stopped and the tide area is collapsed the same
		                        			// way as the hide path above.
		                        			if (timer != null)
												stoptimertask();
		                        			ex.getMessage();
		                        			
		                        			RelativeLayout rel = (RelativeLayout) findViewById(R.id.relGetijdeWidget);
		                                	
		                                	LinearLayout superParent = (LinearLayout) findViewById(R.id.parentLayout);
		                					superParent.removeView(rel);
		                					
		                					LinearLayout windLayout = (LinearLayout) findViewById(R.id.windLayout);
		                					LinearLayout stromingLayout = (LinearLayout) findViewById(R.id.stromingLayout);
		                					ViewParent parent = stromingLayout.getParent();
		                					((LinearLayout)parent).removeView(windLayout);
		                			        ((LinearLayout)parent).removeView(stromingLayout);
		                			        superParent.removeView(((LinearLayout)parent));
		                					
		                				
		                					LinearLayout.LayoutParams params2 = new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		                					params2.setMargins(0, 0, 3, 0);
		                					windLayout.setLayoutParams(params2);		
		                					
		                					
		                					LinearLayout.LayoutParams params1 = new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		                					params1.setMargins(3, 0, 0, 0);
		                					stromingLayout.setLayoutParams(params1);	
		                					
		                					
		                					LinearLayout tempLayout = (LinearLayout) findViewById(R.id.tempLayout);
		                					tempLayout.addView(windLayout);
		                					tempLayout.addView(stromingLayout);
		                					
		                					tempLayout.setVisibility(View.VISIBLE);

		                        		}
	                        		}
	                    		});
	    						
	    						// Starts the banner and map loading on its own thread; it returns
	    						// at once, so the dialog is dismissed right after.
	    						setupMaps();
	    						// Dialog.dismiss may be called from this worker thread; a repeated
	    						// dismiss after the dialog is gone has no effect.
	    						pd.dismiss();

	        				 } catch(Exception e){
       					    	 e.getMessage();
       					    	 //Loading error
       					     }
	     		    				
			     		    // The shop request runs even when the spot section failed; a null spot
			     		    // then throws into this catch.
			     		    try {
			     		  	
			     		    	DefaultHttpClient httpclient = new DefaultHttpClient();
	        		    			
			     		  		
			     		  		Double lat = spot.lat;
			     		  		Double lng = spot.lng;
	        		    		// Shops are queried by the spot's coordinates as Double strings;
	        		    		// the reply is an array of shops, and the first one is shown as
	        		    		// the nearest.
	        		    		HttpGet httpost = new HttpGet(getString(R.string.djangoserver)+"/shop/"+lat.toString()+"/"+ lng.toString() +"/?t=json");    	
	        		    		httpost.setHeader("Accept", "application/json");
	        		    		httpost.setHeader("Content-type", "application/json");
	        	    			
	        		    		HttpResponse response;
	        					response = httpclient.execute(httpost);
	        					
	        					
	        					Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        					StringBuilder builder = new StringBuilder();
	        					char[] buf = new char[1000];
	        					int l = 0;
	      
	        					while (l >= 0) {
	        						builder.append(buf, 0, l);
	        				        l = in.read(buf);
	        					}
	        					
	        					JSONTokener tokener = new JSONTokener(builder.toString());
	        			 
	        					Gson gson = new Gson();
	        					
	        					String json = builder.toString();
	        					final List<Shop> obj=Arrays.asList(gson.fromJson(json, Shop[].class)); 
	        					
	        					runOnUiThread(new Runnable() {
        	                		public void run() {
        	                			if (isFinishing()) { return; }
        	                			
        	                			if(obj.size() > 0){
	        	                			Shop shopObject = obj.get(0);
	        	                			TextView shop1km = (TextView) findViewById(R.id.textwinkels);
	        	                			// Distance is shown with one decimal in the default
	        	                			// locale, e.g. 2.36 becomes "2.4 km", or "2,4 km"
	        	                			// under a Dutch locale.
	        	                			shop1km.setText(String.format("%.1f km", shopObject.distance));
	        	                			findViewById(R.id.textwinkels).setVisibility(View.VISIBLE);
	        	                			
        	                			}else{
        	                				findViewById(R.id.textwinkels).setVisibility(View.GONE);
        	                			}
        	                		}
        	                	});

	        				 } catch(Exception e){
        					    	 e.getMessage();
        					    	 //Loading error
        					     }
			     		    
			     		    // Second dismiss of the load dialog, covering the case where the spot
			     		    // section threw before its own dismiss.
			     		    pd.dismiss();
         					
			     		   //get weather
			     		   try{							     		   	 
				     		   // Weather is fetched after the UI runnables above were posted; its
				     		   // icon is then downloaded from weather.imageUrl.
				     		   weather = WeatherGetter.getWeather(spot.id, getApplicationContext());
				     		   
				     		   final CloudIcon tt = (CloudIcon) findViewById(R.id.cloudicon);
				     		    // image url
				     			URL aURL = null;
								try {
									// A malformed or missing imageUrl leaves aURL null; the
									// openConnection call below then throws and the icon download
									// is skipped.
									aURL = new URL(weather.imageUrl);
								} catch (MalformedURLException e3) {
									e3.printStackTrace();
								} catch (Exception e3){
									e3.printStackTrace();
								}
				     			try {

				     				final URLConnection conn = aURL.openConnection();
				     				conn.connect();
				     				                    				
				     		     // Decoding happens on the worker thread; the UI runnable drops a
				     		     // null bitmap, e.g. when the reply was not an image.
				     		     final Bitmap bm = BitmapFactory.decodeStream(conn.getInputStream());
				     		     runOnUiThread(new Runnable() {
				                        public void run() {
				                        	if (isFinishing() || bm == null) { return; }
				                            
				                            tt.setBitmap(bm, CloudIcon.SHAPE_TYPE_0); 	                            	                       
				                        }
				                    });
				     		     
				     			} catch (IOException e1) {
				     				e1.printStackTrace();
				     			} catch (Exception e2){
				     				e2.getMessage();	
				     			}
				     		   
				     	  }catch(Exception ex){
				     		  ex.getMessage();
				     	  }
			     		   
			     		   // Fills the weather widget once weather is known; this is the normal
			     		   // path, since the earlier runnable usually ran before weather was set.
			     		   runOnUiThread(new Runnable() {
			     			   public void run() {
			     				   if (isFinishing()) { return; }
			     				   
			     				   TextView tv4;
			     				   try {
			     					   // Without weather the placeholder texts set earlier stay.
			     					   if (weather == null) { return; }
			     					   
			     					   TextView tv1 = (TextView) findViewById(R.id.clouds);
			     					   tv1.setText(weather.clouds);
			     					   tv1.setTextSize(15);
			     					   
			     					   TextView tv3 = (TextView) findViewById(R.id.celcius);
			     					   // A space goes before "°C" here; the timer task only checks
			     					   // that the text contains "°C", so both forms toggle.
			     					   tv3.setText(weather.celcius+" °C");
			     					   
			     					   if(timer == null && ! Language.getCurrentLanguage().equalsIgnoreCase("nl")){
			     						   startTimer();
			     					   }
			     					   
			     					   tv4 = (TextView) findViewById(R.id.wind);
			     					   tv4.setText(weather.wind.replace("Windkracht: ", ""));
			     				   } catch(Exception ex){
			     					   ex.getMessage();
			     					   if (timer != null)
			     						   stoptimertask();
			     					   return;
			     				   }
			     				   
			     				   // Same label/value split of the wind text as in the details
			     				   // runnable.
			     				   try{
			     					   //translate
			     					   String [] array = weather.wind.split(":");
			     					   
			     					   ((TextView) findViewById(R.id.windLayoutLabel)).setText(array[0]);
			     					   tv4.setText(array[1]);
			     				   }catch(Exception e){}
			     			   }
			     		   });
				 		    		
	                    }
		                        	       
		        	}).start();
        			}
    	    	});

		 // A negative index leaves the photo area without a swipe listener; only its click
		 // listener is attached.
		 if (index >-1 ){

				gestureDetector = new GestureDetector(new MyGestureDetector2());
			
			 gestureListener = new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        	return gestureDetector.onTouchEvent(event);
		        }
		 
		    };
		    
		    // The photo area gets both the click handler and the gesture listener; the touch
		    // listener returns the detector's result, and onFling always returns false.
		    RelativeLayout outerrlphoto = (RelativeLayout) findViewById(R.id.outerrlphoto);
	    
			outerrlphoto.setOnClickListener(this);
			outerrlphoto.setOnTouchListener(gestureListener);
		 }
		
        String name = getIntent().getExtras().getString("spot");

        // Connectivity changes update the favorite toggle and the offline tags; the receiver calls
        // back on the main thread.
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                networkChangeHandler();
            }
        };
        
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver is also called soon after
        // registering with the current state.
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkStateReceiver, filter); 
			        
    }
    
    /**
     * Loads spots near the current spot, then shops near the same point, on a new thread; both
     * results go into the nearbySpots and nearbyShops fields before setupViewWithData is posted to
     * the UI thread.
     */
    private void fetchNearbySpots() {
    	GlobalState gs = ((GlobalState) getApplication());
		final LatLng latlng = gs.getLocation();
		        try{
		             new Thread(new Runnable() {
							
								@Override
		               			public void run() {
		            	         try {  
		            	        	 
		            	        	 DefaultHttpClient httpclient = new DefaultHttpClient();	
		            	        	 double lat = 0;
		            	 			double lon = 0;

		            	 			// The device location read here is replaced by the spot's
		            	 			// coordinates below, so both requests center on the spot.
		            	 			if (latlng != null) {
		            	 				lat = latlng.Latitude;
		            	 				lon = latlng.Longitude;
		            	 			}
		            	 			
		            	        	// Get Nearby Spots
		            	        	lat = spot.lat;
		            	 			lon = spot.lng;
		            	 			
		            	 			// %s writes each double through Double.toString, so the path
		            	 			// always uses a dot, e.g. "52.1/4.3", whatever the locale.
		            	 			String url = String.format("http://api.spotservice.example/spot/bylatlng/%s/%s?lang=%s", spot.lat, spot.lng, Language.getCurrentLanguage());
		            	 			HttpGet httpost = new HttpGet(url);	
		     	    			
		            	 			httpost.setHeader("Accept", "application/json");
		            	 			httpost.setHeader("Content-type", "application/json");
		     	    			
		     	    			HttpResponse response;
		     					response = httpclient.execute(httpost);	  					
		     					
		     					Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		     					StringBuilder builder = new StringBuilder();
		     					char[] buf = new char[1000];
		     					int l = 0;
		   
		     					while (l >= 0) {
		     						builder.append(buf, 0, l);
		     				        l = in.read(buf);
		     					}
		     					
		     					String json = builder.toString();
		     			 
		     					Gson gson = new Gson();
		     					
		     					// Gson fills nearbySpots directly; the first element is expected
		     					// to be the spot itself.
		     					nearbySpots=gson.fromJson(json, Spot[].class); 
		     					
		     					//Get Shops
			        		    HttpGet httpost1 = new HttpGet(getString(R.string.djangoserver)+"/shop/"+lat+"/"+ lon +"/?lang="+Language.getCurrentLanguage());    	
			        		    httpost1.setHeader("Accept", "application/json");
			        		    httpost1.setHeader("Content-type", "application/json");
			        	    			
			        			response = httpclient.execute(httpost1);
			        					
			        					
			        			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			        			// The builder and buffer are replaced so the shop body does not
			        			// mix with the spot body.
			        			builder = new StringBuilder();
			        			buf = new char[1000];
			        			l = 0;
			      
			        			while (l >= 0) {
			        				builder.append(buf, 0, l);
			        			    l = in.read(buf);
			        			}
			        					
			        			json = builder.toString();
			        					
			        			nearbyShops =gson.fromJson(json, Shop[].class);

		     					
		            	        	// The view is built only when both requests and parses
		            	        	// succeeded; any failure just prints the trace and leaves both
		            	        	// containers as laid out.
		            	        	runOnUiThread(new Runnable() {
		               					public void run() {
		               						setupViewWithData();			
		               					}
		               				});
		              	        	
		            	 			
		            	         }catch (Exception e) {
		            	        	 e.printStackTrace();
		            	         }
		               			
		        			}
		        	}).start();
		          
		         }catch(Exception ex){
		        	 ex.printStackTrace();
		         }	 		
	       
	}

	/**
	 * Builds the nearby lists on the UI thread from the two arrays set by fetchNearbySpots, so
	 * both must be non-null. Spots skip entry 0, show entries 1 to 3, and turn entry 4 into a
	 * "meer" row linking to the full list. Shops show entries 0 to 2 and turn entry 3 into the
	 * "meer" row.
	 */
	private void setupViewWithData() {
	
		LinearLayout spotsContainer = (LinearLayout) findViewById(R.id.nearbySpotListContainer);
		LinearLayout shopContainer = (LinearLayout) findViewById(R.id.nearbyShopListContainer);
		
		// An empty array hides its container; a spot array holding only this spot keeps the
		// container visible but adds no rows.
		if(nearbySpots.length <= 0){
			spotsContainer.setVisibility(View.GONE);
		}else{
			spotsContainer.setVisibility(View.VISIBLE);
		}
		
		if(nearbyShops.length <= 0){
			shopContainer.setVisibility(View.GONE);
		}else{
			shopContainer.setVisibility(View.VISIBLE);
		}
		
		//Spots
		int count = 0;
		// Trace for 6 spots: count 0 is skipped, counts 1 to 3 add named rows, count 4 adds the
		// "meer" row and breaks, and entry 5 is never reached. With 3 spots only rows 1 and 2
		// appear and there is no "meer" row.
		for(Spot spot :nearbySpots){
			
			if(count == 0){
				//skip Origin
			}else if(count > 4){
				break;
			}else if(count != 0){
				
				View nearbySpotItem = getLayoutInflater().inflate(R.layout.nearbyspot_item, null);
				
				//the fifth entry links to the full list
				if(count == 4)
				{
					((TextView)nearbySpotItem.findViewById(R.id.nearbyspot_name)).setText(getResources().getString(R.string.meer).toUpperCase());
					((TextView)nearbySpotItem.findViewById(R.id.nearbyspot_distance)).setText("");
					// The "meer" row opens NearbySpotList with the whole array through
					// spotsMoreClickListener.
					nearbySpotItem.setOnClickListener(spotsMoreClickListener);
					spotsContainer.addView(nearbySpotItem);
					
					//Add separator
					LinearLayout separator = new LinearLayout(this);
					separator.setBackgroundColor(getResources().getColor(R.color.clear_color));
					// Each row is followed by a 6 px spacer in clear_color.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6);
					separator.setLayoutParams(params);			
					spotsContainer.addView(separator);
					
					break;
				}
					
				((TextView)nearbySpotItem.findViewById(R.id.nearbyspot_name)).setText(spot.name);
				((TextView)nearbySpotItem.findViewById(R.id.nearbyspot_distance)).setText(String.format("%.1f km", spot.distance));				
				// The view id carries the spot id so spotOnClickListener can find the entry again.
				nearbySpotItem.setId(spot.id);
				nearbySpotItem.setOnClickListener(spotOnClickListener);
				spotsContainer.addView(nearbySpotItem);
				
				//Add separator
				LinearLayout separator = new LinearLayout(this);
				separator.setBackgroundColor(getResources().getColor(R.color.clear_color));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6);
				separator.setLayoutParams(params);			
				spotsContainer.addView(separator);
			}
			
			count++;
		}
		
		//Shops
		count = 0;
		for(Shop shop :nearbyShops){
			
			if(count > nearbyShops.length -1)
				break;
			
			View nearbySpotItem = getLayoutInflater().inflate(R.layout.nearbyspot_item, null);
			
			// Shop rows reuse the spot row layout with its built-in separator hidden, since a
			// spacer view is added after each row anyway.
			nearbySpotItem.findViewById(R.id.nearbyspot_list_separator).setVisibility(View.GONE);
			
			//the fourth entry links to the full list
			if(count != 3){
				
				((TextView)nearbySpotItem.findViewById(R.id.nearbyspot_name)).setText(shop.name);
				((TextView)nearbySpotItem.findViewById(R.id.nearbyspot_distance)).setText(String.format("%.1f km", shop.distance));
				// As with spots, the shop id becomes the view id for shopOnClickListener.
				nearbySpotItem.setId(shop.id);
				nearbySpotItem.setOnClickListener(shopOnClickListener);
				shopContainer.addView(nearbySpotItem);
				
				//Add separator
				LinearLayout separator = new LinearLayout(this);
				separator.setBackgroundColor(getResources().getColor(R.color.clear_color));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6);
				separator.setLayoutParams(params);			
				shopContainer.addView(separator);
			}else{
				((TextView)nearbySpotItem.findViewById(R.id.nearbyspot_name)).setText(getResources().getString(R.string.meer).toUpperCase());
				((TextView)nearbySpotItem.findViewById(R.id.nearbyspot_distance)).setText("");
				nearbySpotItem.setOnClickListener(shopsMoreClickListener);
				shopContainer.addView(nearbySpotItem);
				
				//Add separator
				LinearLayout separator = new LinearLayout(this);
				separator.setBackgroundColor(getResources().getColor(R.color.clear_color));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6);
				separator.setLayoutParams(params);			
				shopContainer.addView(separator);
				
				break;
			}
						
			count++;
		}
		
	}

	/**
	 * Runs for each connectivity broadcast. Offline, it hides the favorite toggle, tags three
	 * buttons "9" so clicks only show a toast, and checks which cached map images exist. It reads
	 * spot.id, so it needs spot to have been loaded.
	 */
	private void networkChangeHandler() {
      		
        ToggleButton btnsubscribe = (ToggleButton) findViewById(R.id.subscribebutton);

            if(!isNetworkAvailable()){
                btnsubscribe.setVisibility(View.INVISIBLE);
                
                btnfoto.setTag("9");
				btnwaardeer.setTag("9");
				btnnavigate.setTag("9");
				
				//check if there are maps stored locally
				String jsonMap = Favorite.getJson(spot.id+"", "map", getApplicationContext());                 		    			 		                    					
				Gson gsonmap = new Gson();
				        		    			
				SpotMaps obj2 = gsonmap.fromJson(jsonMap, SpotMaps.class);
				
				Boolean setBtnMapGrey = true;
				
				if(obj2 != null){
					if (obj2.maps != null){
						for(int i=0; i<obj2.maps.length; i++){
				        		    SpotMap s_m = obj2.maps[i];
				        		         
				        		    // A cached map image is looked up by spot id and the file name
				        		    // after the last '/', e.g. "/maps/12/a.png" looks up "a.png".
				        		    Bitmap bmp = Favorite.getSpotMap(s_m.spot_id+"", s_m.imageurl.substring(s_m.imageurl.lastIndexOf('/')+1), getApplicationContext());
				        		    if(bmp != null){
				        		        	setBtnMapGrey = false;
				        		    }
				        		    Log.d("duikersgids-debug", "bmp: " + bmp);
						}
					}
				}
				
				if(setBtnMapGrey){
				}        			
				                    		        			
            }else{
            	// Back online the toggle reappears; tags set while offline stay on the buttons.
            	btnsubscribe.setVisibility(View.VISIBLE);
           
            }
    }

    
    /**
     * True only when there is an active network and it reports connected; a null active network,
     * as with airplane mode, means offline.
     */
    private boolean isNetworkAvailable() {
    String service = Context.CONNECTIVITY_SERVICE;
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(service);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

    return activeNetworkInfo != null && activeNetworkInfo.isConnected(); 
    }
    
    /**
     * Releases the cloud icon, marks the map detail screen as launchable again in GlobalState,
     * unregisters both receivers, and stops the temperature timer. Only the connectivity
     * receiver's unregister is inside the try.
     */
    @Override
    protected void onDestroy() {
    	CloudIcon tt = (CloudIcon) findViewById(R.id.cloudicon);
		tt.destroy();
		try{
			GlobalState application = (GlobalState) getApplication();
		    application.setCanLaunchMapDetail(true);
		    unregisterReceiver(networkStateReceiver);
		}catch(Exception ex){
			
		}
		
		super.onDestroy();
		
		unregisterReceiver(receiver);
		stoptimertask();
    }
    
    /**
     * Resume and pause are passed on to the cloud icon so it runs only while the activity is in
     * front.
     */
    @Override
    protected void onResume() {
		final CloudIcon tt = (CloudIcon) findViewById(R.id.cloudicon);
		tt.resume();
		 
		super.onResume();
	}
	
    @Override
    protected void onPause() {
		final CloudIcon tt = (CloudIcon) findViewById(R.id.cloudicon);
		tt.pause();	
		 
		super.onPause();
	}
	    
	/**
	 * Clicks on views tagged "9" by the offline paths only show the require_connection toast.
	 * Other clicks branch on the view id.
	 */
	@Override
	public void onClick(View v) {
		if(v.getTag() != null && v.getTag().toString() == "9"){
			Context context = getApplicationContext();
			CharSequence text = SpotActivity.this.getResources().getString(R.string.require_connection);
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		}else{
			switch(v.getId()){
			// Opens the shop list in "spot" mode centred on this spot; failures, such as spot
			// still being null, are ignored.
			case R.id.btnwinkels: 
				try {
					Intent act = new Intent(this, ShopList.class);
				
					GlobalState application = (GlobalState) getApplication();
					act.putExtra("mode", "spot");
					act.putExtra("lat", spot.lat);
					act.putExtra("lng", spot.lng);			
					
					startActivity(act);
				} catch (Exception e) {
					
				}				
				break;
			case R.id.btnfoto:	
				// The photo list is downloaded on its own thread and stored in GlobalState for
				// PhotoActivity, which opens on the first image. Cancelling the dialog sets
				// photoMustStop, so the download finishes but the viewer is not started.
				try {
				
				//Show photos
				runOnUiThread(new Runnable() {
					public void run() {
						if (isFinishing()) { return; }
					
		            	photoMustStop = false;
		            	final GlobalState application = (GlobalState) getApplication();
		            	pd = ProgressDialog.show(SpotActivity.this, getResources().getString(R.string.Stekfoto), 
			                	getResources().getString(R.string.Openen), true, true, 
		            		new DialogInterface.OnCancelListener() {
			                	//Cancel 'get data'
		            			@Override
			                	public void onCancel(DialogInterface dialog) {
			                			photoMustStop = true;
			                	}
		            		});
					
						photoThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Looper.prepare();
									
									DefaultHttpClient httpclient = new DefaultHttpClient();
									// Photos are requested by the "id" extra, not by spot.id, so
									// this works before the spot has loaded.
									HttpGet httpost = new HttpGet(getString(R.string.dotnetserver) + "/spot/photos/" + getIntent().getExtras().get("id").toString()+"?lang="+Language.getCurrentLanguage());
									
									httpost.setHeader("Accept", "application/json");
									httpost.setHeader("Content-type", "application/json");
									
									HttpResponse response;
									response = httpclient.execute(httpost);
									
									Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
									StringBuilder builder = new StringBuilder();
									char[] buf = new char[1000];
									int l = 0;
									
									while (l >= 0) {
										builder.append(buf, 0, l);
								        l = in.read(buf);
									}
									
									JSONTokener tokener = new JSONTokener(builder.toString());
									
									Gson gson = new Gson();
									String json = builder.toString();
									SpotPhoto[] obj=gson.fromJson(json, SpotPhoto[].class); 	
			
									final List<SpotPhoto> photoList = Arrays.asList(obj);
									
									final ArrayList<SpotPhoto> photos = new ArrayList<SpotPhoto>(); 
									photos.addAll(photoList);
									
									GlobalState gs = (GlobalState)SpotActivity.this.getApplication();
									// The shared list is replaced even when the dialog was
									// cancelled, so the next PhotoActivity may read it.
									gs.setPhotos(photos);
										
									pd.dismiss();
									
									if (!photoMustStop){
										// An empty photo list shows the no_picture_available
										// dialog instead of opening the viewer.
										if(photos.size() > 0){ 
											Intent act = new Intent(SpotActivity.this, PhotoActivity.class);
											act.putExtra("index", 0);
											
											act.putExtra("imageUrl", photos.get(0).fullimageurl);
											startActivity(act);
										}else{
											runOnUiThread(new Runnable(){
												public void run(){
													AlertDialog.Builder alert = new AlertDialog.Builder(SpotActivity.this);
													alert.setMessage(getResources().getString(R.string.no_picture_available));					
													alert.setPositiveButton(R.string.dialogOK, new DialogInterface.OnClickListener(){
		                                            public void onClick(DialogInterface arg0, int arg1) {
		                                            	
		                                            	}
		                                        	});
													alert.show();
													
												}
											});
										}
									}
								   } catch(Exception e){
								    	 e.getMessage();
								    	 //Loading error
								     }
								pd.dismiss();
							}
						});
						
						photoThread.start();
						
						}
					});
				
				} catch (Exception e) {
					
				}
				
				
				break;
			case R.id.btninfo:
				try {
					Intent act = new Intent(this, InfoActivity.class);
					// InfoActivity gets the id, the Spot object and whether it is a favorite.
					act.putExtra("id", (Integer)getIntent().getExtras().get("id"));
					act.putExtra("Spot", spot);
					act.putExtra("Favorite", isFavorite());
					startActivity(act);
				} catch (Exception e) {
					
				}
				
				break;
			case R.id.btnnavigate:	
			
				try{
			
					// Builds a directions URI with an empty start and the spot's latitude and
					// longitude as destination, and opens it with ACTION_VIEW.
					Uri uri = Uri.parse("http://maps.google.com/maps?f=d&saddr=&daddr="
							+ Double.valueOf(spot.lat).toString().replaceAll(",",".")
							+ ", "
							+ Double.valueOf(spot.lng).toString().replaceAll(",",".") + "&hl="
							+ "en");
					
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				break;
			case R.id.btngetijde:
			// The tide button and the tide widget both open the planner for this spot's name and
			// id.
			case R.id.relGetijdeWidget:
				try {
					Intent act = new Intent(this, planner.class);
					act.putExtra("SpotName", spot.name);
					act.putExtra("SpotId", spot.id);
					startActivity(act);
				} catch (Exception ex) {
					ex.getMessage();
				}
				break;
			case R.id.btnbanner:
				if(banner != null){
					// Only a loaded banner opens its websiteurl in a browser.
					Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.websiteurl));
					startActivity(browse);
				}
				break;
			case R.id.btnwaardeer:
				try {
					// EvaluateActivity receives the Spot object.
					Intent act = new Intent(this, EvaluateActivity.class);
					GlobalState application = (GlobalState) getApplication();
					act.putExtra("Spot", spot);
					startActivity(act);
				} catch (Exception e) {
					e.getMessage();
				}
				
				break;	
			case R.id.btnmap:
				// Same map loading as setupMaps, but it opens SpotMapsActivity instead of filling
				// the inline pager. Offline it reads the cached map JSON and stops when that holds
				// no maps; a missing cache gives a null obj2, which throws into the catch.
				try {
					//Show Map
					runOnUiThread(new Runnable() {
						public void run() {
							if (isFinishing()) { return; }
							
			            	mapsMustStop = false;
			            	final GlobalState application = (GlobalState) getApplication();
			            	pd = ProgressDialog.show(SpotActivity.this, getResources().getString(R.string.Stekkaarten), 
				                	getResources().getString(R.string.Openen), true, true, 
			            		new DialogInterface.OnCancelListener() {
				                	//Cancel 'get data'
			            			@Override
				                	public void onCancel(DialogInterface dialog) {
				                			mapsMustStop = true;
				                	}
			            		});
						
							mapsThread = new Thread(new Runnable() {
							@Override
							public void run() {
								
								try {
									Looper.prepare();
									
									Gson gson = new Gson();
						        	
									String json = "";
		    						if (isNetworkAvailable()){
	
		    							DefaultHttpClient httpclient = new DefaultHttpClient();
			    		    			HttpGet httpost = new HttpGet(getString(R.string.dotnetserver)+"/spot/"+getIntent().getExtras().get("id").toString()+"/maps/?lang="+Language.getCurrentLanguage());
			    		    			
			    		    			httpost.setHeader("Accept", "application/json");
			    		    			httpost.setHeader("Content-type", "application/json");
				    			
				    			
				    			        HttpResponse response;
				    			        response = httpclient.execute(httpost);
				    					
								        Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
								        StringBuilder builder = new StringBuilder();
								        char[] buf = new char[1000];
								        int l = 0;
								  
								        while (l >= 0) {
								        	builder.append(buf, 0, l);
								        	l = in.read(buf);
								        }	
					        	 
							        	json = builder.toString();
							        	
							        	// Only favorites keep a local map JSON for offline use.
							        	if(isFavorite()){
		  			 						Favorite.storeJson(json, spot.id+"", "map", getApplicationContext());       		    				
		  			 						Log.d("duikersgids-debug",  spot.name + " - Map data updated");			  			 					
		  			 					} 
						        	} else{
						        		Log.d("duikersgids-debug", "trying to load map data locally");
    					   			
						        		json = Favorite.getJson(spot.id+"", "map", getApplicationContext());                 		    			 
						        		Log.d("duikersgids-debug", "File Input String: "+json);
    					   		
						        	}
						        		
							        SpotMaps obj2 = gson.fromJson(json, SpotMaps.class);
						        	
							       if(!isNetworkAvailable()){
							    	   if(obj2.maps.length == 0){
	    					        		mapsMustStop = true;
	    					        	}
							       }
	    					        	
						        	if(!mapsMustStop){
						        		Intent mapact = new Intent(SpotActivity.this, SpotMapsActivity.class);
				                		mapact.putExtra("favorite", isFavorite());
						        		mapact.putExtra("spot_id", spot.id+"");
		    					        // The parsed SpotMaps object is passed whole as an extra,
		    					        // along with "lat,lng" text for the map view.
		    					        mapact.putExtra("maps", obj2);
		    					        mapact.putExtra("maplatlon", spot.lat+","+spot.lng);
				    					 			
				    					startActivity(mapact);
		     					    	 
						        	}
	    					        	
						        	pd.dismiss();	
		    					} catch(Exception ex){
		        					 String mess = ex.getMessage();
		        					 Log.d("pnq", mess + ex.getStackTrace().toString());
		        					 
		    					}
							pd.dismiss();
		    					}
		    				});
		        		
		    				mapsThread.start();
						}
					});
				
				} catch (Exception e) {
					
				}
				
				
				break;
			// btnprev moves the remarks pager forward: with 3 evaluations, 0 → 1 → 2 → 0. Nothing
			// happens while evaluationIndex is -1.
			case R.id.btnprev:
				if(evaluationIndex != -1){
					if(evaluationIndex < evaluations.size()-1){
						evaluationIndex++;
					}				
					else{
						evaluationIndex = 0;
					}
				
					ShowEvaluation();
				}
				break;
			// btnnext moves backward and wraps: with 3 evaluations, index 0 goes to 2.
			case R.id.btnnext:
				if(evaluationIndex != -1){
	    					if(evaluationIndex > 0){
	    						evaluationIndex--;
	    					}						
	    					else{	    					
	    						evaluationIndex = evaluations.size()-1;
	    					}	    				
						ShowEvaluation();
				}
				break;
			}
		}
	}
		
	
	private SpotMap[] getMaps(int id){
		SpotMap[] s_m = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		int i = 5;
		HttpGet httpost = new HttpGet(getString(R.string.djangoserver)+"/spot/"+i+"/maps?lang="+Language.getCurrentLanguage());
		
		httpost.setHeader("Accept", "application/json");
		httpost.setHeader("Content-type", "application/json");
		
		Log.d("pnq", getString(R.string.djangoserver) + "/spot/" + i + "/maps?lang="+Language.getCurrentLanguage());
		
        HttpResponse response;
		try {
			response = httpclient.execute(httpost);
		} catch (ClientProtocolException e) {
			Log.d("pnq", e.getMessage());
		} catch (IOException e) {
			Log.d("pnq", e.getMessage());
		}		
        
		return s_m;
	}
	
	/**
	 * Moves the remarks pager to evaluationIndex; the -1 check skips it when no pages exist.
	 */
	private void ShowEvaluation()

	{
		if(evaluationIndex != -1){
			ViewPager pager = (ViewPager)findViewById(R.id.remarks_pager);
			pager.setCurrentItem(evaluationIndex);
			
		}
		
	}
	
	/**
	 * Rebuilds the remarks pager from evaluations, one SpotLogFragment per entry numbered from 1,
	 * with a new adapter each time. Must run on the UI thread; MyReceiver, refreshLogData and both
	 * evaluation loads reach it that way.
	 */
	private void setupLogDetails(){
		
		Log.e("", String.format("Spot Activity - setup log details %d", evaluations.size()));
		fList.clear();
		pager.removeAllViews();
		
		fList.clear();
		pager.removeAllViews();
		for(int s=0; s<evaluations.size(); s++){
			Evaluation eva = evaluations.get(s);
			Fragment f = SpotLogFragment.newInstance(s+1, eva);
            fList.add(f);
		}
				
        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fList);		
        
        pager.setAdapter(pageAdapter);
        // evaluationIndex stays -1 for an empty list, which keeps the prev/next buttons inactive.
        if (!fList.isEmpty())
        	evaluationIndex = pager.getCurrentItem();

     	SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    	// Until the user has touched the pager once, with more than one page, the pages are
    	// shifted 100 px with clipping off, so the edge of the next page shows.
    	if (!sharedPref.getBoolean("didSpotScroll", false) && fList.size() > 1)
        {
    		pager.setOnTouchListener(touchListener);
    		pager.setClipToPadding(false);
    		pager.setPadding(-100, 0, 100, 0);
        }
	}
	
	/**
	 * The first touch removes itself, restores zero padding, returns to page 0 and saves
	 * "didSpotScroll", so the shifted view never returns. Returning false lets the pager still
	 * handle that touch.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {		
		public boolean onTouch(View view, MotionEvent arg1) {
			
			findViewById(R.id.remarks_pager).setOnTouchListener(null);
			
			((ViewPager)findViewById(R.id.remarks_pager)).setClipToPadding(false);
			((ViewPager)findViewById(R.id.remarks_pager)).setPadding(0, 0, 0, 0);
			((ViewPager)findViewById(R.id.remarks_pager)).setCurrentItem(0);
			
			SharedPreferences sharedPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
         	SharedPreferences.Editor editor = sharedPref.edit();
         	editor.putBoolean("didSpotScroll", true);
        	editor.commit();	
        	
			
			return false;
		}
	};	
	
	/**
	 * Reads milliseconds between the first "(" and the first ")", e.g. "/Date(1500000000000)/"
	 * gives a Date of 1500000000000 ms. A zone suffix inside the parentheses, or a missing
	 * parenthesis, makes the parse throw.
	 */
	public Date JsonDateToDate(String jsonDate){
	    int idx1 = jsonDate.indexOf( "(" );
	    int idx2 = jsonDate.indexOf( ")" );
	    
	    String s = jsonDate.substring(idx1+1, idx2);
	    long l = Long.valueOf(s).longValue();
	    
	    return new Date(l);
	}
	
	//Notes and Remarks
	
	private TextView mLblTime, mLblTide, mLblNAP, mTime1, mTide1, mNAP1, mTime2, mTide2, mNAP2, mTime3, mTide3, mNAP3, mTime4, mTide4, mNAP4;
	private TextView mTxt1, mTxt2, mTxt3, mTxt4;
	
	// GetijdenTabel
	private final String COL_SITE_NAME = "name";	
	private final String COL_SITE_HT_CORR="HighTideCorrection";
	private final String COL_SITE_LT_CORR="LowTideCorrection";
	private final String COL_SITE_HT_DIVE_ALLOWED="DiveAtHighTide";
	private final String COL_SITE_LT_DIVE_ALLOWED="DiveAtLowTide";
	private final String COL_SITE_EXTRAINFO="ExtraInfo";
	
	private final String COL_DATE_TIME="diveTime";
	private final String COL_DATE_HT="isHighTide";
	private final String COL_DATE_NAP="CmTovNAP";
	private final String COL_DATE_MOON ="MoonPhase";
	
	
	/**
	 * Parses "favoriteList" into the favorite map by id. With no stored list Gson returns null,
	 * the loop throws, and the catch logs it, leaving the map as it was.
	 */
	public void loadFavorite(){
		String favJson;
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
		favJson = prefs.getString("favoriteList", null);
		
		Type listType = new TypeToken<ArrayList<Favorite>>(){}.getType();
		Gson gson = new Gson();
		ArrayList<Favorite> favList;
		try{
			 favList = gson.fromJson(favJson, listType);
			 for(Favorite fav: favList){
				 favorite.put(fav.id, fav.name);
			 } 
			
		}catch(Exception ex){	
			Log.d("duikersgids-debug","Failed to load favorite from SharedPref, it may be empty. Error: "+ex);
		}
	
	}
	
	
	/**
	 * Adds or removes this spot in the stored favorites, then reloads the in-memory map. Both
	 * actions build a Favorite from the id and the display name (name plus emergency number in
	 * parentheses); removal matches with Favorite.equals.
	 */
	public void updateSharedPreferences(String action){
		Gson gson = new Gson(); 
		
		SharedPreferences fav = getApplicationContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = fav.edit();
		
		String favJson = fav.getString("favoriteList", null);
		
		Type listType = new TypeToken<ArrayList<Favorite>>(){}.getType();
		 
		ArrayList<Favorite> favList = new ArrayList<Favorite>();
		
		if(favJson != "" &&  favJson != null){
			favList = gson.fromJson(favJson, listType);
		}
		
		Favorite newSpot;
		String spot_name;
		// The action is compared by reference; callers pass the literals "Add" and "Remove".
		if (action == "Add"){
			spot_name = spot.name;
			if(spot.emergency_number != null && !spot.emergency_number.equals("")){
				spot_name = spot_name + " ("+spot.emergency_number+")";
			}
			newSpot = new Favorite(spot.id, spot_name);
			Log.d("duikersgids-debug","bookmarked!!"+ spot_name);
			favList.add(newSpot);		
		}else{
			Log.d("duikersgids-debug","removing favorites!!"+ spot.name);
			spot_name = spot.name;
			if(spot.emergency_number != null && !spot.emergency_number.equals("")){
				spot_name = spot_name + " ("+spot.emergency_number+")";
			}
			newSpot = new Favorite(spot.id, spot_name);
			
			favList.remove(newSpot);
			
		}
		//Remove duplicates
		ArrayList<Favorite> newList = new ArrayList<Favorite>(new HashSet<Favorite>(favList));
		favJson = gson.toJson(newList, listType);
		
		editor.putString("favoriteList", favJson);
		editor.commit();
		
		loadFavorite();
	}
	
	/**
	 * Writes the current spot and evaluations to favorite storage so the offline paths can read
	 * them; evaluations may be null and are then stored as JSON null.
	 */
	public void saveJson(){
		Gson gson = new Gson();
			
		String spotJson=gson.toJson(spot,Spot.class);
		Favorite.storeJson(spotJson, spot.id+"", "spot", getApplicationContext());
		
		Type listType2 = new TypeToken<List<Evaluation>>(){}.getType();
		String evalJson = gson.toJson(evaluations, listType2);
		Favorite.storeJson(evalJson, spot.id+"", "evaluation", getApplicationContext());
	}	
	
	/**
	 * Checking the toggle stores the spot right away. Unchecking is reverted at once, and only the
	 * dialog's OK button removes the favorite, deletes the spot's files and unchecks the toggle.
	 */
	public void onToggleClicked(View view) {
	    boolean on = ((ToggleButton) view).isChecked();
	    
	    if (on) {
	    	try{
		    		updateSharedPreferences("Add");
		    		saveJson();
		    		
		    		// Images are saved on a separate thread so the toast appears without waiting.
		    		saveImageThread = new Thread(new Runnable() {
						
	        				@Override
	        				public void run() {	
	        					spot.saveImages(getApplicationContext());
	        				}
	        		});
	        		
				saveImageThread.start();	//Save images on a background thread
	    			Context context = getApplicationContext();
					CharSequence text = spot.name + " " +  getApplicationContext().getString(R.string.addFavoriteToast);
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
					
					
		    	}
	    	catch(Exception ex){
	    		Log.d("duikersgids-debug","Toggle on Error: "+ex);
	    	}    	
	    }else{
	    	try{
		    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.removeAlertTitle);
                alert.setMessage(R.string.removeAlertContent);
				
				alert.setPositiveButton(R.string.dialogOK, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		    	    	updateSharedPreferences("Remove");
		    	    	spot.removeFile(getApplicationContext());
		    	    	ToggleButton btnsubscribe = (ToggleButton) findViewById(R.id.subscribebutton);
		    	    	btnsubscribe.setChecked(false); 
		                
		    			Context context = getApplicationContext();
		    			CharSequence text = spot.name + " " + getApplicationContext().getString(R.string.removeFavoriteToast);
		    			int duration = Toast.LENGTH_SHORT;
		    			Toast toast = Toast.makeText(context, text, duration);
		    			toast.show();
			    	    	
		                }
		            });
                
            	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
            	alert.show(); 
            	
            	((ToggleButton) view).setChecked(true);
	    		on = ((ToggleButton) view).isChecked();
	    		Log.d("duikersgids-debug", on+"");
	    	}
	    	catch(Exception ex){
	    		Log.d("duikersgids-debug","Toggle off Error: "+ex);
	    	}	    	
	    }
	}
	
    /**
     * Looks the spot up in the favorite map; a null spot throws inside the try and counts as not a
     * favorite.
     */
    private boolean isFavorite(){
    	boolean isFavorite= false;
    	try{
	    	 if(favorite.get(spot.id) != null){
	    		 isFavorite = true;	    		 
	    	 }	      
    	}catch(Exception ex){
    		
    	}
    	
    	return isFavorite;
    }
    
    /**
     * Fetches today's tides for the "id" extra on a worker thread and fills up to four rows of the
     * tide table. If there are no tides or the request fails, the tide widget is removed and the
     * wind and stroming panels are regrouped.
     */
    private void ShowPlanner(){
    	new Thread(new Runnable() {
			
			@Override
			public void run() {	
				Gson gson = new Gson();
				try { 
					Calendar divetime = Calendar.getInstance();
					// The date is formatted with slashes, so it adds year, month and day as path
					// segments of the tide URL.
					SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
					String date = df.format(divetime.getTime());

					//Get spot ID
					Bundle extras = getIntent().getExtras();
					// getInt returns 0 when "id" is missing, so the request would then ask for
					// spot 0.
					Integer selectedSpotId = extras.getInt("id");

					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpGet httpost = new HttpGet(getString(R.string.djangoserver)+"/tide/getvalid/"+date+"?spot_id="+ selectedSpotId);

					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-type", "application/json");

					HttpResponse response;
					response = httpclient.execute(httpost);
					Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					char[] buf = new char[1000];
					int l = 0;

					while (l >= 0) {
						builder.append(buf, 0, l);
						l = in.read(buf);
					}

					String json = builder.toString();
					final Tide[] tides = gson.fromJson(json, Tide[].class);
		        			
		        	final ArrayList<Tide> arryTides = new ArrayList<Tide>();
		        	arryTides.addAll(Arrays.asList(tides));
		        	
		        	runOnUiThread(new Runnable() {
		        		public void run() {
		        			
		        			if (arryTides.size() > 0)
		        			{
		        				Log.e("","tide size " + arryTides.size());
		        				((RelativeLayout)findViewById(R.id.relGetijdeWidget)).setVisibility(View.VISIBLE);
		        				final Integer LTCorr, HTCorr;
		        				final Boolean DAHT, DALT;

		        				final Tide tide = arryTides.get(0);

		        				mLblTime.setText(R.string.lblTime);
		        				mLblTide.setText(R.string.lblTide);
		        				mLblNAP.setText(R.string.lblNAP);

		        				if (tide.hightidecorrection != null){
		        				}

		        				if (tide.lowtidecorrection != null){
		        				}

		        				// Corrections are minute offsets taken from the first tide and
		        				// applied to every row; a null correction throws when unboxed, and
		        				// the catch leaves that row empty.
		        				LTCorr = tide.lowtidecorrection;
		        				HTCorr = tide.hightidecorrection;			
		        				DAHT = tide.diveathightide == 1;
		        				DALT = tide.diveatlowtide == 1;

		        	            SimpleDateFormat	dateformat = new SimpleDateFormat("yyyy-MM-dd");                                    
		        	 
		        	                    // Only the first four tides are shown; a shorter list
		        	                    // leaves the remaining cells unchanged.
		        	                    for (int i = 0; i < 4; i++)
		        	                    {
		        	                    	if (arryTides.size() > i)
		        	                    	{ 
		        	                    	final Tide tideInfo = arryTides.get(i);
		        	                    	
		        	                            String timeString = tideInfo.divetime;
		        	                            int ishightide = tideInfo.ishightide;
		        	                            int cmtovnap = tideInfo.cmtovnap;
		        	                           
		        	                            
		        	                            DateFormat formatter = new SimpleDateFormat("HH:mm");
		        	                            try {
		        									// Times are parsed as hours and minutes on the epoch
		        									// day. Example: "06:30" with HTCorr 15 shows "6:45";
		        									// "00:20" with a correction of -45 shows "23:35",
		        									// because only hours and minutes are printed.
		        									Date divetime = formatter.parse(timeString);   
		        									
		        									// shift the tide time by the spot's correction in minutes
		        									Date divetime1;
		        									if (tideInfo.ishightide == 1) {
		        										long diveTimeInMillis = divetime.getTime() + (HTCorr * 1000 * 60);
		        										divetime1 = new Date(diveTimeInMillis);
		        					                    
		        					                } else {
		        										long diveTimeInMillis = divetime.getTime() + (LTCorr * 1000 * 60);
		        										divetime1 = new Date(diveTimeInMillis);
		        					                }
		        									
		        									DateFormat formatteroutput = new SimpleDateFormat("H:mm");
		        									 switch(i){
			        	                    		 	case 0:
		        	                                        try
		        	                                        {
			        	                                        mTime1.setText(formatteroutput.format(divetime1));                        //Time 1	                                        
		        	                                        	// ishightide indexes the lblTides array directly, so
		        	                                        	// only values within that array's bounds show a
		        	                                        	// label; others throw into the per-row catch.
		        	                                        	mTide1.setText(getResources().getStringArray(R.array.lblTides)[tideInfo.ishightide]);
		        	                                            mNAP1.setText(String.valueOf(tideInfo.cmtovnap));
		        	                                        }
		        	                                        catch(Exception e){	}
		        	                                        break;

			        	                    		 	case 1:
		        	                                        try
		        	                                        {
			        	                                        mTime2.setText(formatteroutput.format(divetime1));                        //Time 2	                                        
		        	                                        	mTide2.setText(getResources().getStringArray(R.array.lblTides)[tideInfo.ishightide]);
		        	                                            mNAP2.setText(String.valueOf(tideInfo.cmtovnap));
		        	                                        }
		        	                                        catch(Exception e){	}
		        	                                        break;

			        	                    				case 2:
		        	                                        try
		        	                                        {
			        	                                        mTime3.setText(formatteroutput.format(divetime1));                        //Time 3	                                        
		        	                                        	mTide3.setText(getResources().getStringArray(R.array.lblTides)[tideInfo.ishightide]);
		        	                                            mNAP3.setText(String.valueOf(tideInfo.cmtovnap));
		        	                                        }
		        	                                        catch(Exception e){	}
		        	                                        break;

			        	                    				case 3:
		        	                                        try
		        	                                        {
			        	                                        mTime4.setText(formatteroutput.format(divetime1));                        //Time 4	                                        
		        	                                        	mTide4.setText(getResources().getStringArray(R.array.lblTides)[tideInfo.ishightide]);
		        	                                            mNAP4.setText(String.valueOf(tideInfo.cmtovnap));
		        	                                        }
		        	                                        catch(Exception e){	}
		        	                                        break;
		        									 }
		        	                                      
		        								} catch (Exception e) {
		        								}            
		        	                    	}
		        	                    }
		        	                    	
		        			} else{
		        				runOnUiThread(new Runnable() {
			        	    		public void run() {
			        	    			Log.e("", "hide relGetijdeWidget");
		        	                	
		        	                	LinearLayout superParent = (LinearLayout) findViewById(R.id.parentLayout);
		        						superParent.removeView(findViewById(R.id.relGetijdeWidget));
		        						
		        						LinearLayout windLayout = (LinearLayout) findViewById(R.id.windLayout);
		        						LinearLayout stromingLayout = (LinearLayout) findViewById(R.id.stromingLayout);
		        						ViewParent parent = stromingLayout.getParent();
		        						((LinearLayout)parent).removeView(windLayout);
		        				        ((LinearLayout)parent).removeView(stromingLayout);
		        				        superParent.removeView(((LinearLayout)parent));
		        					
		        						LinearLayout.LayoutParams params2 = new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		        						params2.setMargins(0, 0, 3, 0);
		        						windLayout.setLayoutParams(params2);		
		        						
		        						
		        						LinearLayout.LayoutParams params1 = new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		        						params1.setMargins(3, 0, 0, 0);
		        						stromingLayout.setLayoutParams(params1);	
		        						
		        						
		        						LinearLayout tempLayout = (LinearLayout) findViewById(R.id.tempLayout);
		        						tempLayout.addView(windLayout);
		        						tempLayout.addView(stromingLayout);
		        						
		        						tempLayout.setVisibility(View.VISIBLE);
			        	    			
		        	    		}
		        	    	});	            		
		        				
		        			}
		        		}
		        	});
		        	
				}catch (Exception e) {
					
					runOnUiThread(new Runnable() {
		                public void run() {
		                	Log.e("", "hide relGetijdeWidget");
		                	RelativeLayout rel = (RelativeLayout) findViewById(R.id.relGetijdeWidget);
		                	
		                	LinearLayout superParent = (LinearLayout) findViewById(R.id.parentLayout);
							superParent.removeView(rel);
							
							LinearLayout windLayout = (LinearLayout) findViewById(R.id.windLayout);
							LinearLayout stromingLayout = (LinearLayout) findViewById(R.id.stromingLayout);
							ViewParent parent = stromingLayout.getParent();
							((LinearLayout)parent).removeView(windLayout);
					        ((LinearLayout)parent).removeView(stromingLayout);
					        superParent.removeView(((LinearLayout)parent));
						
							LinearLayout.LayoutParams params2 = new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
							params2.setMargins(0, 0, 3, 0);
							windLayout.setLayoutParams(params2);		
							
							
							LinearLayout.LayoutParams params1 = new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
							params1.setMargins(3, 0, 0, 0);
							stromingLayout.setLayoutParams(params1);	
							
							
							LinearLayout tempLayout = (LinearLayout) findViewById(R.id.tempLayout);
							tempLayout.addView(windLayout);
							tempLayout.addView(stromingLayout);
							
							tempLayout.setVisibility(View.VISIBLE);
		                	
		            	}
		            });
					
						
				}
	    				
			}
		}).start();
    	
    }
    
    /**
     * Asks for a premium code only while not premium. shouldGoBack makes both cancelling and a
     * failed registration finish the activity, which the load path uses after a rejected code.
     */
    private void premiumPopup(boolean shouldGoBack){
    	SharedPreferences prefs = getSharedPreferences("com.ixlario.duikersgids", MODE_PRIVATE);
		if (prefs.getBoolean("isPremium", false) == false){
			EditText input = new EditText(this);
		    // The second setPositiveButton call replaces the first, so the confirming button
		    // passes the upper-cased input to registerPremiumUser.
		    AlertDialog d = new AlertDialog.Builder(this)
            	.setPositiveButton(android.R.string.ok, null)
            	.setTitle(R.string.enter_code_title)
            	.setMessage(R.string.enter_code_msg)
            	.setView(input)
            	.setPositiveButton("Doorgaan", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	String value = input.getText().toString().toUpperCase(); 
                  	  	registerPremiumUser(value, shouldGoBack);
                    }
                })
                .setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                      if(shouldGoBack){finish();}  
                      
                    }
                })
            	
                .create();
		     // The message view exists only after show(), so link colour and link clicking are set
		     // afterwards.
		     d.show();
		     ((TextView) d.findViewById(android.R.id.message)).setLinkTextColor(getResources().getColor(R.color.orangeColor));
		     ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
    	
    }
    
    /**
     * Posts the code and the device's ANDROID_ID as a form on a worker thread. On success the code
     * and device id are stored as "pc" and "tag" for later spot requests. On failure all three
     * keys are cleared and a dialog explains the reason.
     */
    protected void registerPremiumUser(final String pc, final boolean shouldGoBack) {
   		new Thread(new Runnable() {
   			public void run() {
   				try
   				{
   					HttpClient httpclient = new DefaultHttpClient();
   					String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
   							Settings.Secure.ANDROID_ID);
   						HttpPost httpost = new HttpPost(getString(R.string.djangoserver) + "/premium/registerdevice" +"?lang="+Language.getCurrentLanguage()); 
   					List<NameValuePair> body = new LinkedList<NameValuePair>();
   					
   					body.add(new BasicNameValuePair("code", pc));
   					body.add(new BasicNameValuePair("deviceid", android_id));
   					
   					httpost.setEntity(new UrlEncodedFormEntity(body));
   					HttpResponse response;
   					response = httpclient.execute(httpost);
					
					Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					char[] buf = new char[1000];
					int l = 0;
					
					while (l >= 0) {
						builder.append(buf, 0, l);
						l = in.read(buf);
					}
					
					Gson gson = new Gson();
					String json = builder.toString();
					Response r = gson.fromJson(json, Response.class);
					
					SharedPreferences prefs = getSharedPreferences("com.ixlario.duikersgids", MODE_PRIVATE);
   					SharedPreferences.Editor editor = prefs.edit();
   					
					// A successful registration also calls updateMapsToBeClickable so the map
					// pages react to taps.
					if (r.success) {
						editor.putBoolean("isPremium", true);
   					
   						//Save code for confirmations
   						editor.putString("pc", pc);
   						editor.putString("tag", android_id);
   						editor.commit();
   						
   						//Show maps linked
   						updateMapsToBeClickable();
   						
   						runOnUiThread(new Runnable() {
							public void run() {
								if (isFinishing()) { return; }
								btnPremium.setVisibility(View.GONE);
							}
   						});   						
   					}else{
   						// This exact error text from the server gets its own dialog; any other
   						// failure shows the generic invalid-code message with the entered code.
   						if("Active registrations: 2".equals(r.error)){
	   						editor.putBoolean("isPremium", false);
	   	   					editor.putString("pc", "");
	   	   					editor.putString("tag", "");
	   	   					editor.commit();
	   						
	   						runOnUiThread(new Runnable() {
	   							public void run() {
	   								if (isFinishing()) { return; }
	   							new AlertDialog.Builder(SpotActivity.this)
	   				            .setTitle("")
	   				            .setMessage("Deze code is reeds op 2 devices actief.")
	   	
	   				            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	   				                public void onClick(DialogInterface dialog, int whichButton) {
		   				                if(shouldGoBack){
			   				                finish();
			   				            }
	   				                }
	   				            }).show();
   	
	   							btnPremium.setVisibility(View.VISIBLE);
	   							}
	   						});
   						}else{	   					
   	
   	   						editor.putBoolean("isPremium", false);
   	   						editor.putString("pc", "");
   	   						editor.putString("tag", "");
   	   						editor.commit();
   	   					
   	   						runOnUiThread(new Runnable() {
   	   							public void run() {
   	   								if (isFinishing()) { return; }
	   	   							Log.e("", "Show error");
	   		   							new AlertDialog.Builder(SpotActivity.this)
	   		   				            .setTitle("")
	   		   				            .setMessage(String.format("De ingevoerde code is ongeldig: %s", pc))
	   		   				            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	   		   				                public void onClick(DialogInterface dialog, int whichButton) {
	   		   				                	if(shouldGoBack){
	   		   				            			finish();
	   		   				            			Log.e("", "GO BACK");
	   		   				                	}
	   		   				            	}
	   		   				            }).show();
		   							
		   							btnPremium.setVisibility(View.VISIBLE);
	   							}
   	   						});	
   						
   						}
   					}
   					
   				}catch(Exception e){
   					e.printStackTrace();
   				}   				
   			}
   		}).start();
   	}
    
    /**
     * Starts a map thread that loads the banner image, the map list and nearby spots, then fills
     * map_pager with one page per map plus an overview page. Offline it uses the cached map JSON
     * and hides mapLayout when there is none. A null banner or spot throws inside the thread, and
     * the catch logs it.
     */
    private void setupMaps(){
    	try {
				runOnUiThread(new Runnable() {
					public void run() {
						if (isFinishing()) { return; }
						
		            	mapsMustStop = false;
		            	GlobalState application = (GlobalState) getApplication();
						
						mapsThread = new Thread(new Runnable() {
							@Override
							public void run() {
								
								try {
									Looper.prepare();
									
									URL aURL = null;
									try {
										aURL = new URL(banner.fullimageurl);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									
					     			try {
					     				URLConnection conn = aURL.openConnection();
					     				conn.connect();
					     				InputStream is = conn.getInputStream();
					     				final Bitmap bm = BitmapFactory.decodeStream(is);
					     				runOnUiThread(new Runnable() {
					                        public void run() {
					                            ImageView iv = ((ImageView)findViewById(R.id.btnbanner));
					                            iv.setImageBitmap(bm); 	                            	                            
					                        }
					                    });
					     		     } catch (Exception e) {
					     				e.printStackTrace();
					     			}
									
									Gson gson = new Gson();
						        	
									String json = "";
									String otherSpotsJson =  null;
									
		    						// Online it makes two requests, maps and nearby spots; the
		    						// nearby JSON goes unparsed to the overview page.
		    						if (isNetworkAvailable()){
	
		    							DefaultHttpClient httpclient = new DefaultHttpClient();
			    		    			HttpGet httpost = new HttpGet(getString(R.string.dotnetserver)+"/spot/"+getIntent().getExtras().get("id").toString()+"/maps/?lang="+Language.getCurrentLanguage());
			    		    			
			    		    			httpost.setHeader("Accept", "application/json");
			    		    			httpost.setHeader("Content-type", "application/json");
				    			
				    			
				    			        HttpResponse response;
				    			        response = httpclient.execute(httpost);
				    					
								        Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
								        StringBuilder builder = new StringBuilder();
								        char[] buf = new char[1000];
								        int l = 0;
								  
								        while (l >= 0) {
								        	builder.append(buf, 0, l);
								        	l = in.read(buf);
								        }	
					        	 
							        	json = builder.toString();
							        	
								        DefaultHttpClient httpclient1 = new DefaultHttpClient();
			    		    			HttpGet httpost1 = new HttpGet(getString(R.string.djangoserver)+"/spot/bylatlng/" + spot.lat + "/"+ spot.lng+"/?lang="+Language.getCurrentLanguage());
			    		    			
			    		    			httpost1.setHeader("Accept", "application/json");
			    		    			httpost1.setHeader("Content-type", "application/json");
				    			
				    			
				    			        response = httpclient1.execute(httpost1);
				    					
								        in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
								        builder = new StringBuilder();
								        buf = new char[1000];
								        l = 0;
								  
								        while (l >= 0) {
								        	builder.append(buf, 0, l);
								        	l = in.read(buf);
								        }	
								        
								        gson = new Gson();
					        	 
							        	otherSpotsJson = builder.toString();
							        	
							        	
							        	// Favorites overwrite the cached map JSON on each online
							        	// load.
							        	if(isFavorite()){
		  			 						Favorite.storeJson(json, spot.id+"", "map", getApplicationContext());
		  			 					
		  			 						Log.d("duikersgids-debug",  spot.name + " - Map data updated");			  			 					
		  			 					} 
						        	} else{
						        		Log.d("duikersgids-debug", "trying to load map data locally");
    					   			
						        		json = Favorite.getJson(spot.id+"", "map", getApplicationContext());                 		    			 
						        		Log.d("duikersgids-debug", "File Input String: "+json);
    					   		
						        	}
							       
							        	
							        SpotMaps obj2 = gson.fromJson(json, SpotMaps.class);
						        	
							       if(!isNetworkAvailable()){
							    	   // Offline with no cached maps, the whole map section is
							    	   // hidden and no pages are built.
							    	   if(obj2 == null || obj2.maps.length == 0){
	    					        		mapsMustStop = true;
	    					        		
	    					        		runOnUiThread(new Runnable() {
	    					        			public void run() {
	    					        				findViewById(R.id.mapLayout).setVisibility(View.GONE);
	    					        			}
	    					        		});
	    					        		
	    					        	}
							       }
	    					        
							       final String tempOtherSpots = otherSpotsJson;
							       
						        	if(!mapsMustStop){
						        		
						        		runOnUiThread(new Runnable() {
							                public void run() {
							                	if (isFinishing()) { return; }
							                	
							                	List<Fragment> fragments = new ArrayList<Fragment>();
							                	
							                	// If the fragments cannot be built, for example with
							                	// no maps array, the adapter gets an empty list.
							                	try {
							                		fragments =  getFragments(obj2, spot.lat+","+spot.lng, isFavorite(), spot.name, spot.id+"", tempOtherSpots);
											} catch (Exception e) {
											}
					                		
							                	pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
							                	map_pager.setAdapter(pageAdapter);
							                	final List<Fragment> data = fragments;
							                	map_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
											          @Override
											          public void onPageScrollStateChanged(int arg0) {
											            
											          }
											 
											          @Override
											          public void onPageScrolled(int position, float positionoffset, int positionOffsetPixels) {
															  Log.e("", "On Page Scrolled: " + position); 
											          }
											 
											          @Override
											          public void onPageSelected(int position) {
											        	  Log.e("", "On Page Selected: " + position);
											        	  boolean isPremium = getSharedPreferences("com.ixlario.duikersgids", MODE_PRIVATE).getBoolean("isPremium", false);
											        	  if(data.get(position).getClass().equals(ScreenSlidePageFragment.class) && !isPremium){
											        		  btnPremium.setVisibility(View.VISIBLE);										        		  
											        	}else{
											        		btnPremium.setVisibility(View.GONE);
											        	}
											        	btnPremium.setVisibility(View.GONE);
											          }
											        });
							                	
							                	// The count includes the overview page: one map
							                	// gives two pages and shows "2"; with no maps there
							                	// is only the overview page and the count stays
							                	// hidden.
							                	if(fragments.size() > 1){
							                		mapCount.setVisibility(View.VISIBLE);
							                		mapCount.setText(String.valueOf(fragments.size()));
							                	}else{
							                		btnPremium.setVisibility(View.GONE);
									        	}
							                	
							                }
							         });
						        	}
	    					        	
		    					} catch(Exception ex){
		        					 String mess = ex.getMessage();
		        					 Log.d("pnq", mess + ex.getStackTrace().toString());
		        					 
		    					}
		    					}
		    				});
		        		
		    				mapsThread.start();
						}
					});
			
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    private void setupShopListDistance(){
		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
			}			
		});
		
		thread.start();
		
	}
    
    /**
     * Runs the Celsius/Fahrenheit toggle every 5 s starting after 5 s; callers check that timer is
     * null first so only one timer runs.
     */
    public void startTimer() {
    	//set a new Timer
        timer = new Timer();
         
        //initialize the TimerTask's job
        initializeTimerTask();
         
        //schedule the timer, after the first 5000ms the TimerTask will run every 5000ms
        timer.schedule(timerTask, 5000, 5000);
    }
    
    /**
     * Setting timer to null lets the null checks before startTimer start it again later.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * The task runs on the Timer's own thread and posts the label change to handler, which runs it
     * on the UI thread.
     */
    public void initializeTimerTask() {
         
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() { 
              		    TextView Celcius = (TextView) findViewById(R.id.celcius);
              		    // Labels showing "n.b" (any case) are left alone.
              		    if(!Celcius.getText().toString().equalsIgnoreCase("n.b")){
              		    	//toggle the temperature label between Celsius and Fahrenheit
              		    	if ( Celcius.getText().toString().contains("°C")) {
                  			  // Fahrenheit = Celsius × 1.8 + 32, printed without decimals, e.g. 20
                  			  // gives "68 °F" and 21.5 gives "71 °F"; the next tick writes the
                  			  // Celsius text back.
                  			  double result = (Double.valueOf(weather.celcius)*1.8)+32.00;
            					Celcius.setText(String.format("%.0f °F", result));
            				} else {
            					  
                    		    Celcius.setText(weather.celcius+" °C");
              		    }
                  		}        		    
                    }
                });
            }
        };
    }
    
    /**
     * Sorts the maps with SpotMap's natural order and makes one ScreenSlidePageFragment per map,
     * followed by one ScreenSlidePageFragmentMap overview. Page ids are (i+1)*1000 for the maps
     * and maps.length*1000 for the overview, e.g. 3 maps give 1000, 2000, 3000 and 3000.
     */
    private List<Fragment> getFragments(SpotMaps maps, String maplatlon, Boolean favorite, String spotName, String spot_id, String otherSpots){
		
		List<Fragment> fList = new ArrayList<Fragment>();    	

			ArrayList<SpotMap> spotMaps = new ArrayList<SpotMap>(Arrays.asList(maps.maps));
	    	Collections.sort(spotMaps); 	
		    
		    	//one page per map, followed by the overview map
		    	for(int i=0; i < spotMaps.size(); i++){
		    		// The premium flag is read for every page and decides whether the page allows
		    		// map access.
		    		boolean shouldAllowMapAccess = getSharedPreferences("com.ixlario.duikersgids", MODE_PRIVATE).getBoolean("isPremium", false);
		        		// The image URL is the server plus "/images" plus imageurl, so imageurl
		        		// must start with "/".
		        		ScreenSlidePageFragment fragment = ScreenSlidePageFragment.newInstance((i+1)*1000, getString(R.string.dotnetserver)+"/images" + spotMaps.get(i).imageurl, favorite, spot_id, maplatlon, maps, shouldAllowMapAccess, spotMaps.get(i).isupright);
			            fList.add(fragment);
			            
			            fragment.setOnPremiumClickListener(new ScreenSlidePageFragment.OnPremiumClickListener() {
				            @Override
				            public void OnPremiumClicked() {
				            	premiumPopup(false);
				            }
				        });	            
		    	}
		    	
		    	// Display size is passed to the overview page.
		    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		        int height = display.getHeight();
		        int width = display.getWidth();
	        	
		    	Fragment f1 = ScreenSlidePageFragmentMap.newInstance(maps.maps.length * 1000, maplatlon, width, height, favorite, maps, spot_id, true, otherSpots);
	           
				fList.add(f1);
        
        return fList;
    }

    /**
     * Request code 22222 with should_reloadData true reloads evaluations from the server; other
     * results are ignored.
     */
    @Override
   	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
   		super.onActivityResult(requestCode, resultCode, data);
   		
   		// See which child activity is calling us back.
   		switch (requestCode) {
   		case 22222:
   			if (resultCode == RESULT_OK){
   				Boolean shouldReload = data.getBooleanExtra("should_reloadData", false);
   				
   				if(shouldReload){
   					loadEvaluations();
   				}
   			}
   			break;
   		}
   	}
    
    /**
     * After premium is granted, each ScreenSlidePageFragment among the pager's current children
     * gets its click listener; map_pager must already have a MyPageAdapter.
     */
    private void updateMapsToBeClickable(){
    	
    	
    	for(int i=0;i<map_pager.getChildCount();i++){
    		MyPageAdapter pagerAdapter;
    		try{
    			pagerAdapter = (MyPageAdapter) map_pager.getAdapter();
    			if(pagerAdapter.getItem(i).getClass().equals(ScreenSlidePageFragment.class)){
    				ScreenSlidePageFragment fragment = (ScreenSlidePageFragment) pagerAdapter.getItem(i);
    				fragment.setOnClickListener();
    			}
    		}catch(Exception ex){ex.printStackTrace();}
    	}
    }
    
    /**
     * Reloads evaluations exactly as onCreate does, online or from the cache, and rebuilds the
     * remarks pages; errors are swallowed.
     */
    private void loadEvaluations(){
    	
    	
    	new Thread(new Runnable() {
				
				@Override
				public void run() {	
					try {  
	        										
						Looper.prepare();
								                   								
						Gson gson = new Gson();
						
				    	DefaultHttpClient httpclient = new DefaultHttpClient();
				    		    
					    if (isNetworkAvailable()){					        					    			    					        					    	    		
					    	String url = getString(R.string.dotnetserver)+"/spot/" + Integer.valueOf(spot.id).toString()+"/evaluations/?lang="+Language.getCurrentLanguage();					        					
							HttpGet httpost = new HttpGet(url);	
							
							httpost.setHeader("Accept", "application/json");
							httpost.setHeader("Content-type", "application/json");
							
							HttpResponse response;		        					
							response = httpclient.execute(httpost);
							
							Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

							StringBuilder builder = new StringBuilder();
						    char[] buf = new char[1000];
						    int l = 0;
						  
						    while (l >= 0) {
						        builder.append(buf, 0, l);
						        l = in.read(buf);
						     }
						        
						     GsonBuilder gsonBuilder2 = new GsonBuilder();
							    gsonBuilder2.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
							    gsonBuilder2.registerTypeAdapter(Timestamp.class, new TimestampDeserializer());
							   
							    
						     Gson gson2 = gsonBuilder2.create();
							     
						     String json2 = builder.toString();
						       
						     Evaluation[] objs2=gson2.fromJson(json2, Evaluation[].class);    					        					
							
							evaluations = new ArrayList<Evaluation>(Arrays.asList(objs2));
   					        
	       					if (isFavorite()){
				 				Type listType = new TypeToken<List<Evaluation>>(){}.getType();
				 				json2 = gson2.toJson(evaluations, listType);					 					
							   				  			 				
							   Favorite.storeJson(json2, spot.id+"", "evaluation", getApplicationContext());       		    				
							   Log.d("duikersgids-debug",  spot.name + " - Evaluation data updated");	       	 
							   }					  			 					
					   }else{
				   			Log.d("duikersgids-debug", "trying to load evaluation data locally");
				   			Type listType = new TypeToken<List<Evaluation>>(){}.getType();
				   			
				   			String evalJson = Favorite.getJson(spot.id+"", "evaluation", getApplicationContext());                 		    			 
							
					  		Log.d("duikersgids-debug", "File Input String: "+evalJson);        		    	
				   			 evaluations = gson.fromJson(evalJson, listType);
					  	}
							
						evaluationIndex = -1;
					
						if(evaluations != null){	    							
							
							runOnUiThread(new Runnable() {
	                		public void run() {
	                			if (isFinishing()) { return; }
	         
	                			setupLogDetails();		                      		                	
	                		}
	                		});
						}	    					        	
	        						
					} catch(Exception e){}
				}
			}).start();
    }
    
    /**
     * Fetches one evaluation by id, gives it the spot of the passed evaluation, prepends it to
     * evaluations and rebuilds the pages; evaluations must already exist.
     */
    public void refreshLogData(final Evaluation eval){
		
		Log.e("", "calling to refresh log data");
		new Thread(new Runnable() {
    		@Override
    		public void run() {
    			DefaultHttpClient httpclient = new DefaultHttpClient();
    			HttpGet httpost = null;
    			try {
					httpost = new HttpGet(String.format("http://api.spotservice.example/evaluation/byid?evaluation_id=%d&lang=%s", eval.id, Language.getCurrentLanguage()));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
       			
       			httpost.setHeader("Accept", "application/json");
       			httpost.setHeader("Content-type", "application/json");
       			HttpResponse response;
       			
       			try {
       				
					response = httpclient.execute(httpost);
					
					Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					char[] buf = new char[1000];
					int l = 0;

					while (l >= 0) {
						builder.append(buf, 0, l);
						l = in.read(buf);
					}
					
					String json = builder.toString();
					Gson gson = new Gson();
					Evaluation objs = gson.fromJson(json, Evaluation.class);
					 
					objs.spot = eval.spot;
						
					evaluations.add(0, objs); 
					
					runOnUiThread(new Runnable() {
						public void run() {
							setupLogDetails();
						}
					});
						
	       		} catch (ClientProtocolException e) {
	       			e.printStackTrace();
	       		} catch (IOException e) {
	       			e.printStackTrace();
	       		}
    			
    		}
    	}).start();
	}
    
    public static PlannerDatabaseAdapter myDBHelper;
    
    /**
     * One adapter class serves both pagers. The constructor empties the list returned by the
     * FragmentManager before it takes the new pages.
     */
    class MyPageAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            if(fm.getFragments() != null){
            	fm.getFragments().clear();
            }

            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }
    
    /**
     * Handles the LOG_DATA_CHANGED broadcast: the "evaluation" extra holds one Evaluation as JSON.
     * Only ids above 0 are prepended, so the new evaluation comes first, and the pages are then
     * rebuilt; a missing list is created empty first.
     */
    private class MyReceiver extends BroadcastReceiver {
		    
		  SpotActivity activity;
	 
		public MyReceiver(SpotActivity maContext){
			this.activity = maContext;
		}
		 
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  	if (evaluations == null) evaluations = new ArrayList<Evaluation>();
			  	Log.e("",String.format("Spot Activity: Log added. please refresh logs - %d", evaluations.size()));
			  	String json = intent.getExtras().getString("evaluation");
				Evaluation evaluation = new Gson().fromJson(json, Evaluation.class);
			  	
			  	if(evaluation.id > 0){
			  		evaluations.add(0, evaluation);
		    		activity.setupLogDetails();
			  	}else{
			  		Log.e("", "evaluation id incorrect");
			  	}
		  }
	}
}
