/*
 * Shows a list of shops near a position passed in the launching intent, with a banner image above
 * it. onCreate sets up swipe gestures and long clicks on the list, then GetShops works on the UI
 * thread: it picks a banner and shows a progress dialog. It then starts a worker thread that
 * downloads the banner bitmap and a JSON shop list and turns each shop into a map row. The rows go
 * back to the UI thread inside a FeedItemAdapter, which draws each one with its name, distance, up
 * to six kinds and a dial button. Tapping a row opens ShopActivity; a rightward fling or the back
 * key closes the screen.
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
import android.location.LocationManager;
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.Classes.MyComparator;
import com.ixlario.Duikersgids.Classes.Shop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONTokener;

public class ShopList extends DuikersgidsListActivity implements View.OnClickListener {

	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String URL = "http://mobileservices.example/mobileservice.asmx?wsdl";
	private static final String SOAP_METHOD = "GetShops";
	private static final String SOAP_ACTION = "http://tempuri.org/GetShops";
	public static final String PREFS_NAME = "GeoDealsSettings";
	private static final String PREF_LOCATION = "location";
	private static final String PREF_AUTOUPDATE = "autoupdate";
	private static final String PREF_FAVORITES = "favorites";
	private static final String PREF_RANGE = "range";
	private static final String PREF_LAT = "lat";
	private static final String PREF_LNG = "lng";

	private CheckBox autoUpdate = null;
	private ImageView searchTag = null;
	private ImageView refresh = null;
	private EditText searchBox = null;
	public LatLng lastLocation = null;
	private Timer myTimer;
	/**
	 * Base context of the application, kept so each row's dial button can start the dialer.
	 * Because it is not an Activity, that intent needs FLAG_ACTIVITY_NEW_TASK.
	 */
	private Context parentActivity = null;
	private EditText filterText = null;
	private SimpleAdapter adapter = null;
	/**
	 * Stays null until the shop download finishes on the worker thread, and the list has no rows
	 * before then.
	 */
	private FeedItemAdapter adapter2 = null;
	private String providerName = "";
	private int counter = 0;
	private String selectedCategory = "";
	public ArrayList<String> mapshops = null;
	/**
	 * Built by the worker thread in GetShops. The UI thread reads it only through the runnable
	 * posted after the loop, so the list is complete before the adapter wraps it.
	 */
	private ArrayList<HashMap<String, Object>> shops = null;
	private ProgressDialog pd;
	private String[] tags  = new String[0];
	/**
	 * Set on the UI thread in GetShops before the worker thread starts, and that thread then reads
	 * its image URL. It stays null if getting it throws, and banner clicks are then ignored.
	 */
	private com.ixlario.Duikersgids.Classes.Banner banner = null;
	
	Button buttonQuit;
	Button buttonCredentials;

	String search;
	String city;

	/**
	 * Swipe limits in pixels and pixels per second, checked by MyGestureDetector.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	View.OnTouchListener gestureListener;
	private GestureDetector gestureDetector;

	/**
	 * Ends the whole application process at once instead of finishing this activity.
	 */
	View.OnClickListener buttonQuitOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};


	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// check if the BACK button was pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		// not used
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shoplist);
		try
		{
			// Access global state
			GlobalState application = (GlobalState) getApplication();

			// Used later by the dial buttons in FeedItemAdapter.getView.
			parentActivity = getBaseContext();

			// enable gesture detection
			gestureDetector = new GestureDetector(new MyGestureDetector());
			gestureListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};

			// Needed for gestures (flinging)
			final ListView lv = getListView();
			// onLongListItemClick returns true, which consumes the long press so no ordinary item
			// click follows it.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    @Override
			    public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
			            return onLongListItemClick(v,pos,id);
			    }
			});

			// Sends every touch on the list through the gesture detector; because onFling returns
			// false, scrolling and taps still reach the list.
			lv.setOnTouchListener(gestureListener);

		}
		catch(Exception ex)
		{
			// A setup failure is only shown as a toast, and the shop download below still starts.
			Toast toast = Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG);
			toast.show();
		}

		TimerMethod();
	}

	/**
	 * Starts the download once; anything GetShops throws before its UI runnable is posted, such as
	 * a missing btnbanner view, is only printed.
	 */
	private void TimerMethod()
	{
		try{
			GetShops();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void onClick(View v) {
	switch (v.getId()) {
		case R.id.btnbanner:
			// No banner was loaded, so the click does nothing.
			if (banner == null) break;
			Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( banner.websiteurl ) );
			startActivity( browse );
			break;
	
		default:
			break;
		}
	
	}

	private void showGPSDisabledAlertToUser(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The dialog can't be dismissed with back, so one of the two buttons must be pressed.
		alertDialogBuilder.setMessage("De GPS staat uit. Wil je de GPS aanzetten om de afstanden juist te tonen? Als je annuleert wordt de laatst bekende GPS-positie gebruikt. (Ook WIFI kan voor locatiebepaling gebruikt worden).")
		.setCancelable(false)
		.setPositiveButton("GPS instellingen wijzigen",
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				Intent callGPSSettingIntent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callGPSSettingIntent);
			}
		});
		alertDialogBuilder.setNegativeButton("Annuleren",
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				// Only closes the dialog; the download goes on with the position already carried
				// in the intent.
				dialog.cancel();
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	/**
	 * Wires the banner click, then posts all further work to the UI thread. Dialog and banner
	 * setup happen there, and the network work runs on a new thread that posts its results back.
	 * Every posted runnable checks isFinishing before touching views.
	 */
	public void GetShops() {

		final ImageView btnbanner = (ImageView) findViewById( R.id.btnbanner );
		btnbanner.setOnClickListener( this );

		runOnUiThread(new Runnable() {
			public void run() {
				if (!ShopList.this.isFinishing()) {
					
					// Haal de banner informatie op voor weergave
					try {
						GlobalState gs = (GlobalState) getApplication();
						// haal zelf een banner op
						banner = gs.getNextBanner();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					GlobalState gs = (GlobalState) getApplication();
					// Warns only when GPS is off and the intent's mode extra equals main; the
					// intent must carry extras, since the mode value is cast and compared
					// directly.
					if (!gs.lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) && ((String) getIntent().getExtras().get("mode")).compareTo( "main" ) == 0) {
						showGPSDisabledAlertToUser();
					}
					
					// The dialog can be cancelled, and backing out of it closes the screen. The
					// worker thread keeps running, but its posted view updates then do nothing.
					pd = ProgressDialog.show(ShopList.this, getResources().getString(R.string.winkels), getResources().getString(R.string.Openen) , true,
							true, new DialogInterface.OnCancelListener() {
				                public void onCancel(DialogInterface dialog) {
				                    finish();
				                }
				            });
					

					new Thread(new Runnable() {
						public void run() {
							try {
								Looper.prepare();
								
								URL aURL = null;
								
								try {
									// If banner is null, this throws and is caught, leaving aURL
									// null. The next block then fails on it and is caught too, and
									// the shop download still runs.
									aURL = new URL(banner.fullimageurl);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								try {
									URLConnection conn;
									conn = aURL.openConnection();
									conn.connect();
									InputStream is;
									is = conn.getInputStream();
									final Bitmap bm = BitmapFactory.decodeStream(is);
									is.close();
									
									runOnUiThread(new Runnable() {
										public void run() {
											if (!isFinishing()) {
												btnbanner.setImageBitmap( bm );
											}
										}
									});
									
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								
								DefaultHttpClient httpclient = new DefaultHttpClient();
								
								// With lat 52.37 and lng 4.89, the request path becomes
								// /shop/52.37/4.89/?lang= plus the current language, after the
								// djangoserver string. A missing extra makes toString throw, the
								// outer catch absorbs it, and no adapter is set.
								Double lat = (Double) getIntent().getExtras().get("lat");
								Double lng = (Double) getIntent().getExtras().get("lng");
						
								// Prepare a request object
								HttpGet httpost = new HttpGet(getString(R.string.djangoserver) + "/shop/" + lat.toString() + "/" + lng.toString() + "/?lang=" + Language.getCurrentLanguage()); 
								httpost.setHeader("Accept", "application/json");        	
								httpost.setHeader("Content-type", "application/json");

								HttpResponse response = httpclient.execute(httpost); 
								
								Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
								
								StringBuilder builder = new StringBuilder();
								char[] buf = new char[1000];
								int l = 0;
								// l starts at 0, so the first pass appends nothing. For a 2500
								// character body the reads return 1000, 1000, 500 and then -1,
								// which ends the loop after all three chunks are appended.
								while (l >= 0) {
								    builder.append(buf, 0, l);
								    l = in.read(buf);
								}
								in.close();
								httpclient.getConnectionManager().shutdown();
								JSONTokener tokener = new JSONTokener(builder.toString());

								Gson gson = new Gson();
								String json = builder.toString();
								
								// The body must be a JSON array of shop objects; Arrays.asList
								// keeps them in server order.
								List<Shop> obj3  = Arrays.asList(gson.fromJson(json , Shop[].class)); 

								shops = new ArrayList<HashMap<String, Object>>();							

								// Each shop's kinds are sorted first, so ShopKind1 to ShopKind6
								// follow MyComparator's order, not server order.
								for (int i=0;i < obj3.size();i++) {
							
									// Sort the sublist
									Collections.sort(obj3.get(i).kinds, new MyComparator());
									
									HashMap<String,Object> map = new HashMap<String,Object>();
									map.put("Name", obj3.get(i).name);
									map.put("Id", obj3.get(i).id);
									map.put("Phone", obj3.get(i).phone);
									map.put("Shop", obj3.get(i));
									map.put("Distance", obj3.get(i).distance);
									try
									{
										// Stops at the first missing kind. A shop with two kinds
										// gets only ShopKind1 and ShopKind2, and the other four
										// keys are absent, which getView relies on to leave those
										// fields blank.
										map.put("ShopKind1", obj3.get(i).kinds.get(0).name);
										map.put("ShopKind2", obj3.get(i).kinds.get(1).name);
										map.put("ShopKind3", obj3.get(i).kinds.get(2).name);
										map.put("ShopKind4", obj3.get(i).kinds.get(3).name);
										map.put("ShopKind5", obj3.get(i).kinds.get(4).name);
										map.put("ShopKind6", obj3.get(i).kinds.get(5).name);
									}
									catch(Exception NOex)
									{
									}
									
									// Position in server order, stored as text; it does not change
									// when the list is filtered.
									map.put("index", Integer.toString(i));
									
									shops.add(map);
								}
								
								runOnUiThread(new Runnable() {
									public void run() {
										if (!isFinishing()) {
											//Set up our adapter
											adapter2 = new FeedItemAdapter(ShopList.this, R.id.ShopName, shops);
										    getListView().setTextFilterEnabled(true);
											setListAdapter(adapter2);
										}
									}
								});
								
							} catch (Exception e) {
					        	final String msg = e.getMessage();  
					        	
							}
							
							// signal end of download
							runOnUiThread(new Runnable() {
								public void run() {
									if (!isFinishing()) {
										// Set the empty view to inform the user that the search did not return anything
										TextView tv = (TextView) getListView().getEmptyView();
										// Runs after every download, whether it worked or not; the
										// empty view only shows when the list has no rows, for
										// example after an empty array or a failed request.
										tv.setText(getResources().getString(R.string.noresult));
										tv.invalidate();
									}
								}
							});					
							
							// Reached on success and on failure, because the catch above absorbs
							// every exception; it is called from the worker thread after all the
							// posts above.
							pd.dismiss();
						}
					}).start();
				}
			}
		});

		

	}

	/**
	 * position is the row as shown, so the shop is read from the adapter, which holds the filtered
	 * rows while the user types.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		Intent act = new Intent(this, ShopActivity.class);		
		// Pass extras
		act.putExtra("Shop", (Shop) (adapter2.getItem(position).get("Shop")));		
		startActivity(act);
	}

	/**
	 * Returning true marks the long press as handled.
	 */
	protected boolean onLongListItemClick(View v, int position, long id) {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}


	/**
	 * Row adapter over the downloaded maps. items is the same list handed to super, while filtered
	 * and allitems are separate copies taken when the adapter is built.
	 */
	private class FeedItemAdapter extends ArrayAdapter<HashMap<String,Object>> implements Filterable {

		public ArrayList<HashMap<String, Object>> items;
		public ArrayList<HashMap<String, Object>> filtered;
		public ArrayList<HashMap<String,Object>> allitems;

		public FeedItemAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.filtered = new ArrayList<HashMap<String,Object>>(items);
			this.allitems = new ArrayList<HashMap<String,Object>>(items);
			this.setNotifyOnChange(true);
		}
		
		
		public void notifyDataSetInvalidated() {
			super.notifyDataSetInvalidated();
		};


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row keeps the texts of the shop it showed before, which is why every kind
			// field is reset below before being filled.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.shoplistrow, null);
			}
			HashMap<String , Object>	o = getItem(position);
			// The six kind fields are first cleared, then filled in order. A missing key makes
			// toString throw on null, the catch ends the block, and the fields after it stay
			// blank: with two kinds, fields 3 to 6 keep their cleared text.
			if (o != null) {
				((TextView) v.findViewById(R.id.ShopName)).setText(o.get("Name").toString());
								
				Double dist = (Double) o.get("Distance");

				String myFormattedString = "";	


				// Pattern 0.0 keeps one decimal with half-even rounding, so 3.46 becomes 3.5 km
				// and 12 becomes 12.0 km.
				java.text.NumberFormat formatter = new java.text.DecimalFormat("0.0");
				myFormattedString = formatter.format(dist) + " km";
				
				
				((TextView) v.findViewById(R.id.shopkm)).setText(myFormattedString);
				
				// Set the categories for the specific shop
				try {
					
					((TextView) v.findViewById(R.id.ShopKind1)).setText(" ");
					((TextView) v.findViewById(R.id.ShopKind2)).setText(" ");
					((TextView) v.findViewById(R.id.ShopKind3)).setText(" ");
					((TextView) v.findViewById(R.id.ShopKind4)).setText("");
					((TextView) v.findViewById(R.id.ShopKind5)).setText("");
					((TextView) v.findViewById(R.id.ShopKind6)).setText("");
					
					((TextView) v.findViewById(R.id.ShopKind1)).setVisibility(View.VISIBLE);
					((TextView) v.findViewById(R.id.ShopKind2)).setVisibility(View.VISIBLE);
					((TextView) v.findViewById(R.id.ShopKind3)).setVisibility(View.VISIBLE);
					
					((TextView) v.findViewById(R.id.ShopKind1)).setText(o.get("ShopKind1").toString());
					((TextView) v.findViewById(R.id.ShopKind1)).setVisibility(View.VISIBLE);
					
					((TextView) v.findViewById(R.id.ShopKind2)).setText(o.get("ShopKind2").toString());
					((TextView) v.findViewById(R.id.ShopKind2)).setVisibility(View.VISIBLE);
					
					((TextView) v.findViewById(R.id.ShopKind3)).setText(o.get("ShopKind3").toString());
					((TextView) v.findViewById(R.id.ShopKind3)).setVisibility(View.VISIBLE);

					((TextView) v.findViewById(R.id.ShopKind4)).setText(o.get("ShopKind4").toString());
					((TextView) v.findViewById(R.id.ShopKind4)).setVisibility(View.VISIBLE);
					
					((TextView) v.findViewById(R.id.ShopKind5)).setText(o.get("ShopKind5").toString());
					((TextView) v.findViewById(R.id.ShopKind5)).setVisibility(View.VISIBLE);
					
					((TextView) v.findViewById(R.id.ShopKind6)).setText(o.get("ShopKind6").toString());
					((TextView) v.findViewById(R.id.ShopKind6)).setVisibility(View.VISIBLE);
				}
				catch(Exception NOex)
				{
					
				}

				// Set the phone button
				ImageView btnphone = (ImageView) v.findViewById(R.id.btnphone);
				// A focusable child view in a list row keeps the row from getting item clicks, so
				// the button is made non-focusable and tapping the row still calls
				// onListItemClick.
				btnphone.setFocusable( false );
				btnphone.setFocusableInTouchMode( false );
				// Set the tag of the phone button
				btnphone.setTag( o.get("Phone").toString() );
				
				// Set an event handler for the button
				btnphone.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {
				        // Perform action on click
				        try
				        {
				        	// The number is read from the tag when the button is pressed, so a
				        	// recycled row dials the shop it shows now and not the one it was
				        	// first built for.
				        	String phone = (String) v.getTag();
				        	Intent act = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
				            // Needed because parentActivity is not an Activity context.
				            act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            parentActivity.startActivity(act);
				        }
				        catch(Exception ex)
				        {
				        	ex.printStackTrace();
				        }
				        
				    }
				});
			
			}

			return v;
		}

	}

	

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A fling that drifts more than 250 px vertically is ignored.
				if (java.lang.Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					;
				else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Only a left-to-right fling closes the screen. With e1.x 50, e2.x 200, a
					// vertical drift of 40 and velocityX 800, the move is 150 px, over 120, and
					// 800 is over 200, so the activity finishes.
					finish();
				}   
			} catch (Exception e) {
			}
			// Always false, so the fling is never reported as consumed.
			return false;
		}
	}

	public class MyViewBinder implements SimpleAdapter.ViewBinder{
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			// True only for an ImageView paired with a Bitmap; any other pair returns false so
			// SimpleAdapter binds it its own way.
			boolean rc = false;

			// Add bitmaps
			if((view instanceof ImageView) & (data instanceof Bitmap)) {
				ImageView iv = (ImageView) view;
				Bitmap bm = (Bitmap) data;

				iv.setImageBitmap(bm);
				rc = true;
			}

			return rc;
		}

	}

}
