/*
 * Shows a list of spots for a property, category or subcategory, loaded as JSON from the server
 * named by the djangoserver string resource. onCreate calls GetShops once. GetShops shows a
 * progress dialog, then a worker thread loads the banner image and fetches one or two JSON arrays
 * with Gson. It flattens the result into per-row maps in the spots field and a Spot list stored in
 * GlobalState, then installs a FeedItemAdapter on the UI thread. Tapping a row opens a nested
 * SpotList for subcategory rows or SpotActivity for spots; premium spots need a stored flag or a
 * code checked by registerPremiumUser. lastPosition links click handling, row highlighting in the
 * adapter and the delayed reselection in onResume.
 */
package com.ixlario.Duikersgids;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixlario.Duikersgids.Classes.Favorite;
import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.Classes.Response;
import com.ixlario.Duikersgids.Classes.Spot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SpotList extends DuikersgidsListActivity implements View.OnClickListener
{
    public static final String PREFS_NAME = "GeoDealsSettings";
    
    private static final String PREF_LAT = "lat";
    private static final String PREF_LNG = "lng";
    private static final String PREF_LOCATION = "location";
    private static final String PREF_RANGE = "range";
    private static final String PREF_AUTOUPDATE = "autoupdate";
    /**
     * Name of the SharedPreferences file that FeedItemAdapter.getView reads the favorites JSON
     * list from.
     */
    private static final String PREF_FAVORITES = "favorites";
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String SOAP_ACTION = "http://tempuri.org/GetShops";
    private static final String SOAP_METHOD = "GetShops";
    private static final String URL = "http://mobileservices.example/mobileservice.asmx?wsdl";
    Button buttonCredentials;
    Button buttonQuit;
    private CheckBox autoUpdate = null;
    
    private ImageView searchTag = null;
	private ImageView refresh = null;
    
    private EditText searchBox = null;
    public LatLng lastLocation = null;
    
    private EditText filterText = null; 
    private SimpleAdapter adapter = null;
    private FeedItemAdapter adapter2 = null;
    private String providerName = "";
    private int counter = 0;
    private String selectedCategory = "";
    public ArrayList<String> mapshops = null;
    /**
     * One map per list row, in the same order as the Spot list handed to GlobalState. Each map
     * holds the keys Name, Stars, Id, index, isSubcat and isPremium, and its index value equals
     * that Spot's index field. The map is rebuilt by addToList on the worker thread and read by
     * onListItemClick and showSpotActivity.
     */
    private ArrayList<HashMap<String, Object>> spots = null;
    private String[] tags = new String[] { };
    
    /**
     * Posted with a delay from onResume, so the list rows exist before the last tapped row is
     * looked up and marked selected.
     */
    private Runnable mMyRunnable = new Runnable()
    {
    	public void run()
    	{
    		reselectLastItem();
    	}
	};

    /**
     * Set on the UI thread in GetShops from GlobalState.getNextBanner. It supplies the image URL
     * for the worker thread and the website URL opened by onClick; it stays null until GetShops
     * has run.
     */
    private com.ixlario.Duikersgids.Classes.Banner banner = null;
    
    /**
     * Ends the whole app process at once instead of only finishing this activity.
     */
    View.OnClickListener buttonQuitOnClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};
	View.OnClickListener buttonCredentialsOnClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {

		}
	};

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )    {

		// Back finishes the activity and still passes the key to the superclass, which returns its
		// result.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			 finish();  
		      
	    }
		return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.spotlist);
        
        try
        {
        	GlobalState application = (GlobalState) getApplication();
            
        	// Routes every touch on the list through MyGestureDetector, so a horizontal fling can
        	// close the screen while normal taps still reach the list.
        	this.gestureDetector = new GestureDetector(new MyGestureDetector());
	        gestureListener = new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	                return gestureDetector.onTouchEvent(event);
	            }
	        };
	        
	        ListView lv = this.getListView();
	        // Long presses go to onLongListItemClick. Its true result marks the press as consumed.
	        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
					return onLongListItemClick(v,pos,id);
				}
			});
	        lv.setOnTouchListener( gestureListener );
	        
        }
        catch(Exception ex)
        {
        	Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Starts the one-time data load. Any exception thrown while scheduling it is swallowed in
        // TimerMethod.
        TimerMethod();
        

		// The activity must be started with extras. This line needs a non-null extras Bundle, and
		// GetShops later unboxes the id and IsProperty extras, so both must be present as
		// Integers.
		String cat = this.getIntent().getExtras().getString("cat");
		
		GAName = "Spots/" + cat;
  }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		Handler myHandler = new Handler();
		// The 100 ms delay gives the list time to lay out its rows, because
		// getLastSelectedListItem can only find a row that is currently attached as a child view.
		myHandler.postDelayed( mMyRunnable, 100 );
		
		runOnUiThread( new Runnable()
        {
            public void run()
            { 
            	if(!isFinishing())
            	{
	            	ListView lv = getListView();

	            	// Redraws the rows when returning to this screen, so getView re-reads
	            	// favorites and the highlight for lastPosition. adapter2 is null until the
	            	// first load has finished.
	            	if(adapter2 != null)
	            		adapter2.notifyDataSetChanged();
	            	
	        		Log.d( "duikersgids-debug", "" + lv.getSelectedItemPosition() );
            	}
            }
        } );

	}
	/**
	 * Turns the adapter position in lastPosition into the matching child view of the ListView. It
	 * returns null when nothing has been tapped yet (lastPosition is -1) or when that row is
	 * scrolled off screen.
	 */
	private View getLastSelectedListItem()
	{
		View view = null;
		if( lastPosition >= 0 )
		{
			int wantedPosition = lastPosition;
			ListView listView = getListView();
			int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount(); // This is the same as child #0
			int wantedChild = wantedPosition - firstPosition;
		    // Say, first visible position is 8, you want position 10, wantedChild will now be 2
		    // So that means your view is child #2 in the ViewGroup:
		    if( wantedChild >= 0 && wantedChild < listView.getChildCount() )
		    {
		    	view = listView.getChildAt( wantedChild );
		        // Could also check if wantedPosition is between listView.getFirstVisiblePosition() and listView.getLastVisiblePosition() instead.
		    }
		    else
		    {
		        Log.d("pnq", "Unable to get view for desired position, because it's not being displayed on screen.");
		    }
		}
		return view;
	}
	/**
	 * A null result from getLastSelectedListItem is ignored, so an off-screen row is simply not
	 * reselected.
	 */
	private void reselectLastItem()
	{
	    View wantedView = getLastSelectedListItem();
	    if( wantedView != null )
	    {
	    	wantedView.setSelected( true );
	    }
	}
    
    /**
     * Runs the load once. Exceptions from GetShops itself are ignored, while failures inside its
     * worker thread are reported by GetShops' own dialog.
     */
    private void TimerMethod()
    {
    	try
		{
	        GetShops();
		}
		catch( Exception ex ) {  }
    }
    
    private ProgressDialog pd;

	private Timer myTimer;

	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
	
    
    @Override
    public void onClick(View v) {
    	// Every click here needs a network connection; without one a short toast is shown and
    	// nothing else happens.
    	if(!isNetworkAvailable())
    	{
    		Toast toast = Toast.makeText(getApplicationContext(), R.string.require_connection, Toast.LENGTH_SHORT);
    		toast.show();
            return;
    	}
		switch(v.getId())
		{
			case R.id.btnbanner:
				// The banner is only set once GetShops has picked one, so a tap before that does
				// nothing.
				if (banner == null) break;
				Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( banner.websiteurl ) );
				startActivity( browse );
				break;
			default:
				break;
		}
	}
	String search;
	String city;

    /**
     * Builds and shows the list. It must be called on the UI thread, because findViewById and the
     * listener setup run directly, and the rest is posted with runOnUiThread. The network work
     * then runs on a new thread, and every UI change from there is posted back and skipped if the
     * activity is finishing.
     */
    public void GetShops()
    {
        ImageView btnbanner = (ImageView) findViewById(R.id.btnbanner);
        btnbanner.setOnClickListener(this);
    	runOnUiThread( new Runnable()
		{
			public void run()
			{
		    	if(!isFinishing())
		    	{
		    		GlobalState gs = (GlobalState)getApplication();
		    		
		    		banner = gs.getNextBanner();
		    		
		    		// Indeterminate and cancelable. Cancelling it finishes the activity instead of
		    		// leaving the load running behind an empty screen.
		    		pd = ProgressDialog.show( SpotList.this, getResources().getString(R.string.stekken_en_subcategorieen), getResources().getString(R.string.Openen), true, true,
		        			new DialogInterface.OnCancelListener(){
		        			    @Override
		        			     public void onCancel( DialogInterface dialog ) {
		        			    	SpotList.this.finish();
		        			     }
		        			} );
		            
		            new Thread( new Runnable() 
		            {
		                public void run()
		                {
		                	try
		                	{
		                		// Gives this new worker thread its own Looper. Each call to
		                		// GetShops starts a fresh thread, so prepare runs only once per
		                		// thread.
		                		Looper.prepare();
			                    
			                    URL aURL = null;
			                    try {
			                        aURL = new URL(banner.fullimageurl);
			                    } catch (Exception e) {
			                        e.printStackTrace();
			                    } 
			                    try {
			                        URLConnection conn = aURL.openConnection();
			                        conn.connect();
			                        InputStream is = conn.getInputStream();
			                        // The bitmap is decoded on the worker thread and only handed
			                        // to the ImageView on the UI thread. A failure here is printed
			                        // and the load carries on without a banner image.
			                        final Bitmap bm = BitmapFactory.decodeStream(is);
			                        is.close();
			                        runOnUiThread(new Runnable() {
			        		            public void run() {
			        		            	if(!isFinishing()) 
			        		            		btnbanner.setImageBitmap( bm );
			        		            }
			        		        });
			                    } 
			                   catch (Exception e) { 
			                   e.printStackTrace(); }
			                   
			                    // doSubcats is optional; a missing value counts as 0, which means
			                    // spots only, with no subcategory rows.
			                    Integer doSubcats = (Integer)getIntent().getExtras().get("doSubcats");
			                    
			                    if(doSubcats == null) {
			                    	doSubcats = 0;
			                    }
			                    
			                    HttpGet httpost = null; 
			                    
			                    // The request depends on the extras. IsProperty 1 loads the
			                    // property's spots. Otherwise doSubcats 1 loads the category's
			                    // spots, and doSubcats 0 loads the subcategory's spots. Each
			                    // request passes the current language as the lang parameter.
			                    if((Integer)getIntent().getExtras().get("IsProperty") == 1) {
			                    	httpost = new HttpGet(getString(R.string.djangoserver)+"/property/" + ((Integer)getIntent().getExtras().get("id")).toString() + "/spots?lang=" + Language.getCurrentLanguage());
			                    	Log.e("", getString(R.string.djangoserver)+"/property/" + ((Integer)getIntent().getExtras().get("id")).toString() + "/spots?lang=" + Language.getCurrentLanguage());
			                    } else {
			                    	if(doSubcats == 1) {
			                    		httpost = new HttpGet(getString(R.string.djangoserver)+"/category/" + ((Integer)getIntent().getExtras().get("id")).toString() + "/spots?lang=" + Language.getCurrentLanguage());
			                    		Log.e("", getString(R.string.djangoserver)+"/category/" + ((Integer)getIntent().getExtras().get("id")).toString() + "/spots?lang=" + Language.getCurrentLanguage());
			                    	} else {
			                    		httpost = new HttpGet(getString(R.string.djangoserver)+"/subcategory/" + ((Integer)getIntent().getExtras().get("id")).toString() + "/spots?lang=" + Language.getCurrentLanguage());
			                    		Log.e("", getString(R.string.djangoserver)+"/subcategory/" + ((Integer)getIntent().getExtras().get("id")).toString() + "/spots?lang=" + Language.getCurrentLanguage());
			                    	}
			                    }
			                    
			                    // Any IO or parse failure here or in the subcategory request jumps
			                    // to the catch below, so no partial list is installed.
			                    Spot[] spots = fetchList(httpost);
			                    
			                    if(doSubcats == 1) {
			                    	// Only the category case also fetches the category's
			                    	// subcategories; they come back in the same Spot JSON shape.
			                    	HttpGet subcatRequest = new HttpGet(getString(R.string.djangoserver)+"/category/subcategories/" + ((Integer)getIntent().getExtras().get("id")).toString() + "?lang=" + Language.getCurrentLanguage());
			                    
			                    	Spot[] subcategories = fetchList(subcatRequest);
					                
					                // Subcategories first, then the spots
					                Spot[] merged = new Spot[subcategories.length + spots.length];
				                	
				                    int i;
				                    for(i = 0; i < subcategories.length; i++)
				                    {
				                    	merged[i] = subcategories[i];
				                    	// Marks the row so the click handler opens a nested
				                    	// SpotList for it rather than SpotActivity. For example, 2
				                    	// subcategories and 3 spots give a merged array of 5, with
				                    	// subcategories at 0 and 1 and spots at 2 to 4.
				                    	merged[i].isSubCategory = true;
				                    }
				                    for(int j = 0; j < spots.length; j++, i++)
				                    {
				                    	merged[i] = spots[j];
				                    }
				                    
				                    addToList(merged);
					                
			                    } else {
			                    	
			                    	addToList(spots);
			                    }
		                    }
		                    catch(Exception ex)
		                    {
		                    	// Shows a dialog with two choices. Retry restarts this activity
		                    	// with the same intent and extras, and close stops location
		                    	// updates and then kills the process.
		                    	runOnUiThread(new Runnable() {
		        		            public void run() {
		        		            	if(!isFinishing()) {
		        		            		AlertDialog.Builder alertbox = new AlertDialog.Builder(SpotList.this);
		        		            		 
		        		            		  alertbox.setMessage("Geen verbinding met de server, controleer uw internetverbinding s.v.p.");
		        		            		 
		        		            		  // retry restarts this activity without animation
		        		            		  alertbox.setPositiveButton("Opniew", new DialogInterface.OnClickListener() {
		        		            		 
		        		            		      @Override
		        		            		      public void onClick(DialogInterface dialog, int which) { 
		        		            		          Intent intent = getIntent();
		        		            		          overridePendingTransition(0, 0);
		        		            		          intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        		            		          finish();
		        		            		          overridePendingTransition(0, 0);
		        		            		          startActivity(intent);
		        		            		      }
		        		            		  });
		        		            		  alertbox.setNegativeButton("Sluiten", new DialogInterface.OnClickListener() {
		        		            			     
		        		            		      @Override
		        		            		      public void onClick(DialogInterface dialog, int which) {
		        		            		    	  GlobalState gs = (GlobalState)getApplication();
		        		            		    	  gs.removeLocationUpdates();
		        		  	            	    	android.os.Process.killProcess(android.os.Process.myPid());
		        		            		      }
		        		            		  });
		        		            		   
		        		            		  alertbox.show();
		        		            	}
		        		            }
		        		        });
		                    }
			                // Runs after success and after failure. The empty view, with the
			                // no-result text, only shows when the adapter has no rows or none was
			                // set.
			                runOnUiThread(new Runnable() {
	        		            public void run() {
	        		            	if(!isFinishing()) {
		    	            			TextView tv = (TextView)getListView().getEmptyView();
		    	            			tv.setText(getResources().getString(R.string.noresult));
		    	                    	tv.invalidate();
	        		            	}
	        		            }
	        		        });
		                    
		                    // The dialog is dismissed even when the load failed, so the error
		                    // dialog or the empty text is visible.
		                    pd.dismiss();
	
		                } 
		                
		                // Sends the GET with JSON Accept and Content-type headers and reads the
		                // whole UTF-8 body into a string in 1000-char chunks. Gson then parses the
		                // body as a Spot array, and the client's connection manager is shut down
		                // once the body is read.
		                private Spot[] fetchList(HttpGet httpost)
								throws UnsupportedEncodingException,
								IllegalStateException, IOException {
							DefaultHttpClient httpclient = new DefaultHttpClient();
                            httpost.setHeader("Accept", "application/json");
                            httpost.setHeader("Content-type", "application/json");
                            HttpResponse response = httpclient.execute(httpost);
                            
                            Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                            StringBuilder builder = new StringBuilder();
                            char[] buf = new char[1000];
                            int l = 0;

                            // l starts at 0, so the first append adds nothing. read returns -1 at
                            // the end of the stream, which ends the loop before a negative length
                            // is appended.
                            while (l >= 0) {
                                builder.append(buf, 0, l);
                                l = in.read(buf);
                            }
                            in.close();
                            httpclient.getConnectionManager().shutdown();
                            
                            Gson gson = new Gson();

                            String json = builder.toString();

                            Spot[] successResponse =
                                gson.fromJson(json, Spot[].class);
							return successResponse;
						}

						// Turns the Spot array into the row maps used by the adapter and hands the
						// same Spot objects to GlobalState. The map list is built off the UI
						// thread, and only the adapter swap is posted to it.
						private void addToList(Spot[] merged) {
							// Arrays.asList wraps the array without copying it, so setting index
							// below changes the same Spot objects that GlobalState receives.
							List<Spot> list = Arrays.asList(merged);
		                	spots = new ArrayList<HashMap<String,Object>>();
		                    for(int i = 0; i < list.size(); i++)
		                    {
		                    	list.get(i).index = i;
		                    	HashMap<String,Object> map = new HashMap<String,Object>();
		                    	String en = list.get(i).emergency_number;
		                    	// The emergency number, when present, is appended in brackets:
		                    	// name Reef with number 999 becomes "Reef (999)". A null or empty
		                    	// number leaves the name unchanged.
		                    	map.put("Name", list.get(i).name + ((en == null || en.equals("")) ? "" : (" (" + en + ")")));
		                        // Stars is the rounded average vote, computed in double and then
		                        // narrowed to int. For example, starcount 14 and starvotes 4 give
		                        // 3.5, which rounds to 4, and getView later loads the drawable
		                        // named star4.
		                        map.put("Stars", Long.valueOf(Math.round(list.get(i).starcount/1d/list.get(i).starvotes)).intValue());
		                        map.put("Id", list.get(i).id);
		                        map.put("index", i);
		                        map.put("isSubcat", list.get(i).isSubCategory);
		                        map.put("isPremium", list.get(i).premium);
		                        spots.add(map);
		                    }
		                    
		                    ArrayList<Spot> spotsarraylist = new ArrayList<Spot>();
		                    
		                    spotsarraylist.addAll(list);

		                    GlobalState gs = (GlobalState)getApplication();
		                    
		                    // SpotActivity gets the index extra from showSpotActivity, which
		                    // refers to a position in this list.
		                    gs.setSpots(spotsarraylist);
		                    
                            runOnUiThread(new Runnable() {
        		            public void run() {
        		            	 
        		            	 if(!isFinishing()) {
		                    	 	// The adapter wraps the spots list built above. Its getView
		                    	 	// inflates its own row layout, so the resource id passed here
		                    	 	// is not used for drawing.
		                    	 	adapter2 = new FeedItemAdapter(SpotList.this, R.id.CategoryName, spots);
		                         	
		                         	// Lets typing filter the rows. After filtering, a row's
		                         	// position no longer matches its index in spots, which is why
		                         	// onListItemClick maps it back.
		                         	getListView().setTextFilterEnabled( true );
		                        
		        					setListAdapter( adapter2 );
        		            	}
        		            }
                            });
						}
	                }).start();
		    	}
			}
		} );
    }
    
    



	
	@Override
    protected void onListItemClick( ListView l, View v, int position, long id )
	{
		if(!isNetworkAvailable())
    	{
    		Toast toast = Toast.makeText(getApplicationContext(), R.string.require_connection, Toast.LENGTH_SHORT);
    		toast.show();
    		
            return;
    	}
     
		// Clears the highlight on the previously tapped row when it is still on screen and is not
		// the row just tapped.
		View lastView = getLastSelectedListItem();
		if( lastView != null && lastView != v )
		{
			lastView.setBackgroundResource( R.layout.listitem_bg );
		}
		// Stored before the remap below, so lastPosition keeps the on-screen row position used by
		// getView and getLastSelectedListItem.
		lastPosition = position;
		v.setSelected( true );
		// From here position indexes spots, not the rows the filter shows.
		position = spots.indexOf(adapter2.getItem(position));

        // Subcategory rows open another SpotList for that subcategory. Passing IsProperty 0 and
        // doSubcats 0 makes it request the subcategory's spots, and the row name becomes its cat
        // extra.
        if((Boolean)spots.get(position).get("isSubcat")) {
        	Intent act = new Intent(this, SpotList.class);
        	act.putExtra("id", (Integer)spots.get(position).get("Id"));
        	act.putExtra("cat", (String)spots.get(position).get("Name"));
        	act.putExtra("IsProperty", 0);
        	act.putExtra("doSubcats", 0);
        	startActivity(act);
        } else {
        	if((Boolean)spots.get(position).get("isPremium")) {
        		
        		SharedPreferences prefs = getSharedPreferences("com.ixlario.duikersgids", MODE_PRIVATE);
        		
        		// A device marked premium in preferences opens the spot directly. Otherwise a code
        		// is asked for, and registerPremiumUser opens the spot if the server accepts it.
        		if(prefs.getBoolean("isPremium", false)) {
        			showSpotActivity(position);
        		} else {

        			final EditText input = new EditText(this);
        			// The dialog callback runs later, so it needs its own final copy of the
        			// remapped spots index.
        			final int itemposition = position;
        				     
        			AlertDialog d = new AlertDialog.Builder(this)
    						.setTitle(R.string.enter_code_title)
    						.setMessage(R.string.enter_code_msg)
    						.setView(input)
    						.setPositiveButton("Doorgaan", new DialogInterface.OnClickListener() {
    						    public void onClick(DialogInterface dialog, int whichButton) {
    						        String value = input.getText().toString();
    						        
    						        registerPremiumUser(value, itemposition);
    						        
    						    }
    						}).setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
    						    public void onClick(DialogInterface dialog, int whichButton) {
    						        // Canceled.
    						    }
    					}).create();
        			
        			// The message view only exists once the dialog is shown, so the link color and
        			// the clickable link handling are set after show.
        			d.show();
        			((TextView)d.findViewById(android.R.id.message)).setLinkTextColor(getResources().getColor(R.color.orangeColor));
        			((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        		}

        	} else {
        		showSpotActivity(position);
        	}
        }
    }
    

    /**
     * position must be an index into spots, not a possibly filtered row position. The index extra
     * points into the Spot list stored in GlobalState.
     */
    protected void showSpotActivity(int position) {
    	Intent spotact = new Intent(this, SpotActivity.class);
    	spotact.putExtra("id", (Integer)spots.get(position).get("Id"));
    	spotact.putExtra("index", (Integer)spots.get(position).get("index"));
    	spotact.putExtra("spot", (String)spots.get(position).get("Name"));
    	startActivity(spotact);
	}
    
    /**
     * Posts the entered code and the device's ANDROID_ID as a form to the premium registration
     * endpoint on a new thread, then parses the reply into a Response. Success stores the premium
     * flag, the code and the device id, then opens the spot. A rejection shows one of two dialogs,
     * and any exception shows the connection dialog.
     */
    protected void registerPremiumUser(final String pc, final int position) {
    	Runnable r =  new Runnable()
        {
            public void run()
            {
                try
                {
                	HttpClient httpclient = new DefaultHttpClient();
                	String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
                			
                	HttpPost httpost = new HttpPost(getString(R.string.djangoserver)+"/premium/registerdevice?lang=" + Language.getCurrentLanguage());

                	List<NameValuePair> body = new LinkedList<NameValuePair>();

                	body.add(new BasicNameValuePair("code", pc));
                	body.add(new BasicNameValuePair("deviceid", android_id));
                	
                	httpost.setEntity(new UrlEncodedFormEntity(body));

                	HttpResponse response = httpclient.execute(httpost);
                	
                	Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                    StringBuilder builder = new StringBuilder();
                    char[] buf = new char[1000];
                    int l = 0;

                    // Same chunked read as fetchList: the first append is empty and -1 ends the
                    // loop.
                    while (l >= 0) {
                        builder.append(buf, 0, l);
                        l = in.read(buf);
                    }
                	
                    builder.toString();
                    
                    Gson gson = new Gson();

                    
                    String json = builder.toString();

                    Response successResponse =
                        gson.fromJson(json, Response.class);

                    if(successResponse.success)
                    {
                    	SharedPreferences prefs = getSharedPreferences("com.ixlario.duikersgids", MODE_PRIVATE);
                		SharedPreferences.Editor editor = prefs.edit();
    	        		editor.putBoolean("isPremium", true);
    	        		editor.putString("pc", pc);
    	        		editor.putString("tag", android_id);
                    	// commit writes synchronously on this worker thread, so the flag is stored
                    	// before the spot opens.
                    	editor.commit();
    	        		runOnUiThread( new Runnable() {
                        	public void run() {
                        		if(!isFinishing()) {
	                		    	showSpotActivity(position);
                        		}
                    		}
	        		    });
	        		    
                    } else {
                    	// The error text must match this exact string to get the device-limit
                    	// message. Any other error, including a null one, shows the invalid-code
                    	// dialog with the entered code.
                    	if("Active registrations: 2".equals(successResponse.error))
		        		{
	                    	runOnUiThread( new Runnable() {
	                    		@Override
	                    		public void run() {
	                    			if(!isFinishing()) {
	                    				new AlertDialog.Builder(SpotList.this)
						            	.setTitle("")
						            	.setMessage("Deze code is reeds op 2 devices actief.")
						            	.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						            		public void onClick(DialogInterface dialog, int whichButton) {
						            
						            		}
						            	}).show();
	                    			}
	                    		}
	            		    });
		        		} else {
		        			runOnUiThread( new Runnable() {
	                    		@Override
	                    		public void run() {
	                    			if(!isFinishing()) {
		        		    			new AlertDialog.Builder(SpotList.this)
		        					    	.setTitle("")
		        					    	.setMessage(String.format("De ingevoerde code is ongeldig: %s", pc))
		        					    	.setNegativeButton("OK", new DialogInterface.OnClickListener() {
		        					    		public void onClick(DialogInterface dialog, int whichButton) {
		        					    
		        					    		}
		        					    	}).show();
	                    			}
	        					}
	        			    });
		        		}
                    }
                }
                catch ( Exception e )
                {
                	// Network or parse failures show the same retry or close dialog as GetShops.
                	// Retry restarts this activity with its original intent rather than repeating
                	// the registration.
                	runOnUiThread(new Runnable() {
    		            public void run() {
    		            	if(!isFinishing()) {
	    		            		AlertDialog.Builder alertbox = new AlertDialog.Builder(SpotList.this);
	    		            		 
		    		            	alertbox.setMessage("Geen verbinding met de server, controleer uw internetverbinding s.v.p.");
		    		            		 
		    		            	// retry restarts this activity without animation
		    		            	alertbox.setPositiveButton("Opniew", new DialogInterface.OnClickListener() {
		    		            		 	public void onClick(DialogInterface dialog, int which) {
			    		            		Intent intent = getIntent();
			 		            		    overridePendingTransition(0, 0);
			 		            		    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			 		            		    finish();
			 		            		    overridePendingTransition(0, 0);
			 		            		    startActivity(intent);
		    		            		}
	    		            	  });
		    		            	alertbox.setNegativeButton("Sluiten", new DialogInterface.OnClickListener() {
		    		            			     
		    		            		      public void onClick(DialogInterface dialog, int which) {
		    		            		    	  GlobalState gs = (GlobalState)getApplication();
		    		            		    	  gs.removeLocationUpdates();
		    		            		    	  android.os.Process.killProcess(android.os.Process.myPid());
		    		            		      }
	    		            		  });
	    		            		   
	    		            		  alertbox.show();
    		            	  }
    		            }
    		        });
                }
            }
        };
     
	    Thread t = new Thread(r);
	    t.start();
    }
    
	/**
	 * Binds Bitmap values straight into ImageViews. It returns false for any other view or value
	 * type, so SimpleAdapter falls back to its default binding.
	 */
	public class MyViewBinder	implements SimpleAdapter.ViewBinder		{
	    public boolean setViewValue
	    ( View 	view, Object 	data,	String 	textRepresentation	)	
	    {
	        boolean result = false; 
	        if(view instanceof ImageView & data instanceof Bitmap)
	        {
	            ImageView iv = (ImageView)view;
	            Bitmap bm = (Bitmap) data;
	            iv.setImageBitmap(bm);
	            result =true;
	        } 
	        return result;
	    }
	}
	
	/**
	 * Adapter position of the last tapped row, or -1 when nothing has been tapped. onListItemClick
	 * sets it, getView highlights that row, and onResume reselects it.
	 */
	private int lastPosition = -1;
	
    /**
     * Always returns true, which marks every long press as consumed.
     */
    protected boolean onLongListItemClick(View v, int position, long id) {
    	
		return true;
	}

	@Override
    protected void onDestroy()
    {
    	try
    	{
	        // Cancels the timer only when one has been set. Exceptions are ignored so
	        // super.onDestroy always runs.
	        if( myTimer != null )
	        {
	        	myTimer.cancel();
	        }
    	}
    	catch(Exception e) { }
    	super.onDestroy();
    }
    

    
    
    /**
     * Keeps the original row list in items, plus two copies in filtered and allitems. Its own
     * getView draws each row and does not use the resource id passed to the superclass.
     */
    private class FeedItemAdapter extends ArrayAdapter<HashMap<String,Object>> implements Filterable
    {
    
        public FeedItemAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String,Object>> items) 
        {
                super(context, textViewResourceId, items);
                this.items = items;
                this.filtered = new ArrayList<HashMap<String,Object>>(this.items);
                this.allitems = new ArrayList<HashMap<String,Object>>(this.items);
                this.setNotifyOnChange(true);
        }
        
        @Override
        public void notifyDataSetInvalidated()
        {
           super.notifyDataSetInvalidated();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.spotlistrow, null);
                }
                HashMap<String,Object> o = getItem(position);
                if (o != null) {
            		// Only the row at lastPosition gets the selected background; the others are
            		// reset because recycled views may still carry the highlight.
            		if(position == lastPosition)
        			{
            			v.setBackgroundResource( R.layout.listitemselected_bg );
        				v.setSelected( true );
            			Log.d("pnq", lastPosition + ". " + o.get("Name").toString() + ": " + position);
        			}
        			else
        			{
        				v.setBackgroundResource( R.layout.listitem_bg );
        				v.setSelected( false );
        			}
        			
                	((TextView) v.findViewById(R.id.SiteName)).setText(o.get("Name").toString());
                	// isPremium is read through its string form, so any stored value whose text is
                	// true gives the premium color.
                	if(Boolean.valueOf((o.get("isPremium").toString()))) {
                		((TextView) v.findViewById(R.id.SiteName)).setTextColor(Color.parseColor("#0B5984"));
                	} else {
                		((TextView) v.findViewById(R.id.SiteName)).setTextColor(Color.parseColor("#323232"));
                	}
	                ImageView ivstars = (ImageView)v.findViewById(R.id.starspng);
					
					try {
						// Favorites apply only to spot rows. The favorites JSON list is read from
						// preferences and parsed for every row drawn, and a missing entry leaves
						// the list empty.
						if (!(Boolean)o.get("isSubcat")) {
							Gson gson = new Gson();
							
	
							SharedPreferences fav = getApplicationContext().getSharedPreferences(PREF_FAVORITES, Context.MODE_PRIVATE);
	
							String favJson = fav.getString("favoriteList", null);
							Type listType = new TypeToken<ArrayList<Favorite>>(){}.getType();
							
							ArrayList<Favorite> favList = new ArrayList<Favorite>();
							
							if(favJson != "" && favJson != null){
								favList = gson.fromJson(favJson, listType);
							}
							
							Integer id = null;
							
							Favorite tempfav;
							for(int i = 0; i < favList.size(); i++)
							{
								tempfav = favList.get(i);
								
								// The first favorite whose id matches the row's Id marks the row
								// as a favorite and stops the search.
								if(tempfav.id == (Integer)o.get("Id")) {
									id = tempfav.id;
	
									break;
								}
								
							}
							// Favorite rows get their own text color, overriding the premium
							// color, and show white text when the row is the highlighted one.
							if(id != null) {
								if(position == lastPosition)
			        			{
									((TextView) v.findViewById(R.id.SiteName)).setTextColor(Color.parseColor("#FFFFFF"));
			        			}
			        			else
			        			{
			        				((TextView) v.findViewById(R.id.SiteName)).setTextColor(Color.parseColor("#E67400"));
			        			}
							}
						}
                	
						// The star image is found by drawable name, for example star3 for a Stars
						// value of 3. It is then scaled to 70% with ceil, so a 100 by 20 bitmap
						// becomes 70 by 14.
						int res = getResources().getIdentifier("star"+o.get("Stars").toString(), "drawable", getPackageName());
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), res);
                        ivstars.setImageBitmap(Bitmap.createScaledBitmap(bmp, (int) Math.ceil(bmp.getWidth() * 0.7), (int) Math.ceil(bmp.getHeight() * 0.7), false));
					}
					catch(Exception e) { 
						e.getMessage(); 
                	}	
					

					
                }
                return v;
        }
        
        public ArrayList<HashMap<String,Object>> items = null;
        public ArrayList<HashMap<String,Object>> filtered = null;
        
        public ArrayList<HashMap<String,Object>> allitems = null;

    }
    
    /**
     * Closes the list on a left-to-right fling. It always returns false, so the fling is never
     * reported as consumed and the list still gets its touch events.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {  
            try {
                // A fling that drifts more than 250 px vertically counts as a scroll and is
                // ignored.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                
                // left to right swipe closes the list
                if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                   // For example, a fling from x 50 to x 200 covers 150 px, more than 120, and
                   // with a horizontal speed above 200 it finishes the activity.
                   finish();
                }
            } catch (Exception e) {
                
            }
            return false;
        }
    }
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	/**
	 * True only when an active network exists and reports being connected; callers use it to
	 * refuse clicks when offline.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	

}
