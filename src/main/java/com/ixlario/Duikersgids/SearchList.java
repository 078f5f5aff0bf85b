/*
 * Shows a filterable list of categories fetched as JSON from the app's server, with a banner image
 * above it. onCreate attaches a fling detector and a long-click handler to the list, then calls
 * TimerMethod, which runs GetShops. GetShops picks the next banner and shows a cancelable progress
 * dialog on the UI thread. It then starts a worker thread that downloads the banner bitmap,
 * fetches and parses the categories with Gson, and posts back to install a FeedItemAdapter.
 * Tapping a row opens SpotList with that row's category id, and tapping the banner opens its
 * website.
 */
package com.ixlario.Duikersgids;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixlario.Duikersgids.Classes.Category;
import com.ixlario.Duikersgids.Classes.Language;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONTokener;

public class SearchList extends DuikersgidsListActivity implements android.view.View.OnClickListener{

	private CheckBox autoUpdate = null;
	private ImageView searchTag = null;
	private ImageView refresh = null;
	private EditText searchBox = null;
	public LatLng lastLocation = null;
    private EditText filterText = null; 
    private FeedItemAdapter adapter2 = null;
    private String providerName = "";
    private int counter = 0;
    private String selectedCategory = ""; 
    public ArrayList<String> mapshops = null;
    /**
     * Built on GetShops's worker thread with one map per category (keys Name, Id and index), then
     * handed to the adapter on the UI thread.
     */
    private ArrayList<HashMap<String, Object>> categories = null;
	private String[] tags = new String[0];
	private ProgressDialog pd;
	/**
	 * Assigned on the UI thread before the worker thread starts, so both the image download and
	 * onClick read this banner; it is null until then, which onClick checks.
	 */
	private com.ixlario.Duikersgids.Classes.Banner banner = null;
	
    String city;
    String search;
    
    /**
     * Back finishes the activity and still passes the key to the superclass, so the default
     * handling runs as well.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {	
	    	finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}	    

    
    public void onStatusChanged(String provider, int status, Bundle extras) {        
        }

	/**
	 * Errors while wiring the list only show a toast; TimerMethod runs after the try either way,
	 * so loading starts even if setup failed.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

	    //switch to layout with banner
        setContentView(R.layout.searchlist);

		try 
		{
			GlobalState application = ((GlobalState)getApplication());
			//add swipe detector
			gestureDetector = new GestureDetector(new MyGestureDetector());
			// Routes every touch on the list through MyGestureDetector, so a left-to-right fling
			// can close the screen.
			gestureListener = new View.OnTouchListener() 
			{
			    		public boolean onTouch(View v, MotionEvent event) {
			    	                return gestureDetector.onTouchEvent(event);
			    	            }
			    	    };
		    
		    //add listview long click
			ListView lv = getListView();
			// Delegates to onLongListItemClick, whose true result consumes the long press so no
			// ordinary click follows it.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
			{
		    	    public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) 
		    	    {
		    	    	return onLongListItemClick(v,pos,id);
		    	    }
		    	});
			
			//add gesture detector to the list
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.lllist);
			lv.setOnTouchListener(this.gestureListener);
	 
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
		TimerMethod();
	}

	/**
	 * Exceptions from GetShops stop here, so a failure leaves the list empty instead of closing
	 * the activity.
	 */
	private void TimerMethod() 
	{
		try 
		{
			GetShops();
		}
		catch(Exception ex)
		{
			ex.getMessage();
		}
	}



	
	/**
	 * Only the banner image is registered with this listener (in GetShops); a tap before a banner
	 * is chosen does nothing.
	 */
	public void onClick(View v) 
	{
		 switch (v.getId())
	        {
            case R.id.btnbanner:
			    			if (banner == null) break;
			    			String url = banner.websiteurl;
			    			Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
			    			startActivity( browse );
	        }
	}
	/**
	 * Called from onCreate on the UI thread, so the outer runOnUiThread body runs right away; the
	 * network work happens only on the thread it starts.
	 */
	public void GetShops()
	{
		final ImageView btnbanner = (ImageView)findViewById(R.id.btnbanner);
		btnbanner.setOnClickListener(this);
		
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				if (!isFinishing())
				{
					//get reference to the application context
					GlobalState gs = ((GlobalState)getApplication()); 
					banner = gs.getNextBanner();
														        
			        // The dialog is cancelable, and cancelling it finishes the activity; the
			        // worker thread still runs and dismisses the dialog at its end.
			        pd = ProgressDialog.show(SearchList.this,"Snelzoeken","Openen",true,true,new DialogInterface.OnCancelListener(){

						@Override
						public void onCancel(DialogInterface dialog) 
			            {
							finish();
			            }
			            
			        });
			        //load banner image and categories
			        new Thread(new Runnable()
			        {
						public void run()
						{
					        try
					        {
					            // The thread is new on every call, so prepare runs once per thread
					            // as Looper requires.
					            Looper.prepare();//For Preparing Message Pool for the child Thread
				    	        URL aURL = null;
					            // A null banner makes this throw and leaves aURL null;
					            // openConnection below then throws too, and that separate catch
					            // lets the category fetch still run.
					            try {
						            aURL = new URL(banner.fullimageurl);
					            } catch (Exception e) 
					            {
						            e.printStackTrace();
					            }
				
					            try 
					    	        {
						    	        final URLConnection conn = 
						    	                aURL.openConnection();
						    	        conn.connect();
						    	        InputStream inputStream = conn.getInputStream();
					    	            final Bitmap bm = BitmapFactory.decodeStream(inputStream);
					    	            inputStream.close();
				
					    	            // Views may only be changed on the UI thread; the
					    	            // isFinishing check skips the update if the screen is
					    	            // closing.
					    	            runOnUiThread(new Runnable() 
					    	            {
					    	            	public void run() 
					    	            	{
					    	            		if (!isFinishing())
					    	            		{
					    	            			btnbanner.setImageBitmap(bm);	
					    	            		}
					    	            	}
					    	            });		            
					            } catch (Exception e) 
					            {			        	    
				            		e.printStackTrace();
					            }
					    
						        DefaultHttpClient httpclient = new DefaultHttpClient();
					            // The URL is the server base from resources plus the property path
					            // and the current language as the lang query value.
					            HttpGet httpost = new HttpGet(getString(R.string.djangoserver) + "/property/all/" + "?lang=" + Language.getCurrentLanguage());
					            httpost.setHeader("Accept", "application/json");
					            httpost.setHeader("Content-type", "application/json");
					    
					    		  StringBuilder builder = new StringBuilder();
					    	      HttpResponse response = httpclient.execute(httpost);
					    	      Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8")); 			    	     
					    	      char[] iobuffer = new char[1000];
					    	      int n = 0;
					    	      // Reads in 1000-character chunks until read returns -1; a
					    	      // 2500-character body takes chunks of 1000, 1000 and 500.
					    	      while ((n = in.read(iobuffer)) >= 0) 
					    	      {
					    	        builder.append(iobuffer,0,n);
					    	      }
					    	      in.close();
					    	      httpclient.getConnectionManager().shutdown();
	
					    	      JSONTokener jsonTokener = new JSONTokener(builder.toString());
					    	      
					    	      final Gson gson = new Gson();
					    	      new TypeToken<Collection<Category>>(){}.getType();
					    	      final String json = builder.toString();
					    	      // Gson expects a top-level JSON array whose elements map onto
					    	      // Category; any other body throws and jumps to the outer catch,
					    	      // so no adapter is set.
					    	      Category[] categories2 = gson.fromJson(json, Category[].class);	

					    	      List<Category> categories = java.util.Arrays.asList(categories2);
					    	      
					    	      // The field is replaced with a new list, not filled in place.
					    	      SearchList.this.categories = new ArrayList<HashMap<String, Object>>();
					    	   
					    	      for(int i =0; i < categories.size(); i++) 
					    	      {
					    	    	  HashMap<String, Object> map = new HashMap<String, Object>();
					    	    	  Category cat = categories.get(i);
					    	    	  map.put("Name", cat.name);
					    	    	  map.put("Id", cat.id);
					    	    	  // Stores the position as text, so the third category gets
					    	    	  // "2"; the adapter here reads only Name.
					    	    	  map.put("index", Integer.toString(i));
					    	      	  SearchList.this.categories.add(map);
					    	      }
					    	      
					    	      runOnUiThread(new Runnable() 
					    	      {
					    	            public void run() 
					    	            {
					    	            	if (!isFinishing())
					    	            	{
						        	            //set adapter
						    	    	    	adapter2 = new FeedItemAdapter(SearchList.this,R.id.CategoryName,SearchList.this.categories);
						    	    			// Typing filters through ArrayAdapter's built-in
						    	    			// filter, which matches against each item's
						    	    			// toString, here the map's string form.
						    	    			getListView().setTextFilterEnabled(true);
						    	    	        setListAdapter(adapter2);
					    	            	}
					    	            }
					    	      });
					    	      
					        }//end try
					        catch(Exception e)
					        {
					        	e.getMessage();
					        }
				
					        // Runs after success or failure, because every exception above is
					        // caught; the list shows this text only when it has no rows.
					        runOnUiThread(new Runnable() 
					        {
				            	public void run() 
				            	{
		            				if (!isFinishing())
		            				{
				                        TextView tv = (TextView)getListView().getEmptyView();
				                        tv.setText(getResources().getString(R.string.noresult));
				                        tv.invalidate();
		            				}
				            	}
				            });
				
					        // Reached on every path of the thread, so the dialog never stays open
					        // after loading ends.
					        pd.dismiss();
			        	}//end run
				     }).start();
				}//end if
		   }//end main run
      });//end main activity runonuithread
		
	}//end getshoplist
	
	/**
	 * Each item is one category map from GetShops; a row shows its Name.
	 */
	private class FeedItemAdapter extends ArrayAdapter<HashMap<String, Object>> implements Filterable {
	   
	    /**
	     * Keeps the passed list as items and two copies; getView reads the rows the filter shows.
	     */
	    public FeedItemAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> items) {
	            super(context, textViewResourceId, items);
	            this.items = items;
	            this.filtered = new ArrayList<HashMap<String, Object>> (items);
	            this.allitems  = new ArrayList<HashMap<String, Object>> (items);
	            // With this set, add, remove and clear on the adapter refresh the list without a
	            // separate notifyDataSetChanged call.
	            setNotifyOnChange(true);
	    }
	    
	    @Override
        public void notifyDataSetInvalidated() 
	    {
            super.notifyDataSetInvalidated();
        }
	    
	    
	    public ArrayList<HashMap<String, Object>> items;
	    public ArrayList<HashMap<String, Object>> filtered;
	    public ArrayList<HashMap<String, Object>> allitems;
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
                // A recycled row is reused as is, and its name is overwritten below; a new row is
                // inflated only when none is given.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)SearchList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.categorylistrow, null);
                }
              
                HashMap<String, Object> o = getItem(position);
                if (o != null) {
                	
                	((TextView)v.findViewById(R.id.CategoryName)).setText(o.get("Name").toString());
                   
                }
	            
            	return v;
	    }
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		Intent act = new Intent(this, SpotList.class);
		// The position is the row as shown, so it is read from the adapter, which holds the
		// filtered rows while the user types.
		act.putExtra("id", (Integer)adapter2.getItem(position).get("Id"));
		act.putExtra("IsProperty", 1);
		
		startActivity(act);
	}
	
	/**
	 * Consumes every long press without doing anything.
	 */
	protected boolean onLongListItemClick(View v, int pos, long id)
    {
    	return true;
    }
	protected void onDestroy()
	{
        super.onDestroy();    
    }
	
	/**
	 * When a SimpleAdapter offers a Bitmap for an ImageView, this binder sets the image itself;
	 * returning false for anything else leaves that binding to SimpleAdapter.
	 */
	public class MyViewBinder implements SimpleAdapter.ViewBinder
	{
		public boolean setViewValue(View view, Object data, String textRepresentation) 
		{
			if ((view instanceof ImageView) & (data instanceof Bitmap)) 
			{
				ImageView iv = (ImageView) view;
				Bitmap bm = (Bitmap) data;
				iv.setImageBitmap((Bitmap) data);
				return true;
			}
	        else 
	        {
	            return false;
	        }
	    }
	}
	
	//swipe gesture detector
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * Fling limits in pixels, and pixels per second for velocity: a fling from x 50 to x 200 with
	 * 40 of vertical drift at velocityX 500 closes the list, but 300 of drift (over 250) is
	 * ignored.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private Timer myTimer;
	private static final String PREF_FAVORITES = "favorites";
	
	Button buttonCredentials, buttonQuit;

	/**
	 * Kills the whole app process rather than finishing only this activity.
	 */
	View.OnClickListener buttonQuitOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
	{
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        	try {
	        	    
	        	        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	        	            return false;
	        	        
	        	        // left to right swipe closes the list
	        	        if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE 
		        	            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	        	finish();
	        	        }
	
	        	} catch (Exception e) {
	        	    // nothing
	        	}
        	return false;
	        }
    }
	
}
