/*
 * Shows a list that combines categories fetched from the server with favorite spots stored on the
 * device, plus a toolbar of buttons for the map, shop list, photo viewer, planner and premium
 * unlock. onCreate calls TimerMethod, which opens a progress dialog and starts a background
 * thread. That thread runs initCategories (HTTP GET parsed with Gson), which fills categories on
 * the UI thread; refreshMainMenu then rebuilds mainMenu, and a FeedItemAdapter is bound to it.
 * onResume reloads favorites from the "favorites" preferences and rebuilds mainMenu, so mainMenu
 * holds the categories (only while online) followed by the favorites. The click handler and
 * getView both depend on that order to tell a category row from a favorite row. A connectivity
 * receiver greys out the online-only buttons and tags them "9", and onClick turns a tap on a
 * tagged button into a toast.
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
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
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
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixlario.Duikersgids.Classes.Category;
import com.ixlario.Duikersgids.Classes.Favorite;
import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.Classes.Region;
import com.ixlario.Duikersgids.Classes.Response;
import com.ixlario.Duikersgids.Classes.SpotPhoto;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONTokener;

public class CategoryList extends DuikersgidsListActivity implements View.OnClickListener {

	Button buttonCredentials;
	Button buttonQuit;
	
	/**
	 * Pixel and pixels-per-second limits for MyGestureDetector: a fling counts only if it moves
	 * more than 120 px sideways, faster than 200 px/s, and drifts no more than 250 px vertically.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	String search;
	/**
	 * Shared by the category load in GetShops and the photo download in onClick; whichever dialog
	 * opened last is the one the field points to.
	 */
	private ProgressDialog pd;
	String city;
	
	private GestureDetector gestureDetector;
	
	View.OnTouchListener gestureListener;
	
	public LatLng lastLocation = null;
	/**
	 * Set by cancelling the photo progress dialog; the download still finishes, but PhotoActivity
	 * is started only while this is false.
	 */
	public Boolean photoMustStop = false;

	private Boolean retrying = false;
	
	// Stores the feeds data
	private FeedItemAdapter adapter2 = null;
	
	private View lastView;
	
	public ArrayList<String> mapshops = null;

	private BroadcastReceiver networkStateReceiver;
	
	/**
	 * Favorites parsed from SharedPreferences by loadFavorite; loadFavoriteList turns them into
	 * list rows.
	 */
	private ArrayList<Favorite> favorite = new ArrayList<Favorite>();
	/**
	 * One map per server category with keys Name, Id, index and premium; it is replaced only on
	 * the UI thread, inside initCategories' posted runnable.
	 */
	private ArrayList<HashMap<String, Object>> categories = new ArrayList<HashMap<String, Object>>();
    /**
     * Favorite rows with keys Name, Id and index; they have no premium key, so getView draws them
     * in the default colour.
     */
    private ArrayList<HashMap<String, Object>> favoriteList = new ArrayList<HashMap<String, Object>>();
	/**
	 * The list object the adapter is bound to; refreshMainMenu clears and refills it in place, so
	 * the adapter must be notified after each rebuild.
	 */
	private ArrayList<HashMap<String, Object>> mainMenu = new ArrayList<HashMap<String, Object>>();

	/**
	 * Posted with a 100 ms delay from onResume to mark the remembered row as selected again once
	 * the list is showing.
	 */
	private Runnable mMyRunnable = new Runnable() {
	     @Override
	     public void run() {
				reselectLastItem();
	     }
	};
	
	private com.ixlario.Duikersgids.Classes.Banner banner = null;
	
	/**
	 * Position of the last tapped row in mainMenu; -1 means nothing has been selected yet.
	 */
	private int lastPosition = -1;
	
	/**
	 * Back ends this activity with finish() and then still lets the superclass handle the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	                finish();
	        }
	        return super.onKeyDown(keyCode, event);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categorylist);

		final ImageView btnspike = (ImageView) findViewById(R.id.btnspike);
		btnspike.setOnClickListener(this);
		final ImageView btnwinkels = (ImageView) findViewById(R.id.btnwinkels);
		btnwinkels.setOnClickListener(this);
		final ImageView btnfoto = (ImageView) findViewById(R.id.btnfoto);
		btnfoto.setOnClickListener(this);
		final ImageView btngetijde = (ImageView) findViewById(R.id.btngetijde);
		btngetijde.setOnClickListener(this);
		final ImageView btnpremium = (ImageView) findViewById(R.id.btnpremium);
		btnpremium.setOnClickListener(this);

		// Premium state is kept in the "com.ixlario.duikersgids" preferences, while the region is read
		// from the file named after the package. These are the same file only if the package name
		// matches that string exactly.
		SharedPreferences prefsjl = getSharedPreferences("com.ixlario.duikersgids", 0);
		Boolean isPremium = prefsjl.getBoolean("isPremium", false);
		if(isPremium==true)
		{
			btnpremium.setImageResource(R.drawable.btnunlock);
		}
		else
		{
			btnpremium.setImageResource(R.drawable.btnlock);
		}
		
		// The region is stored as JSON; an empty string means none has been chosen, and region
		// then stays null.
		SharedPreferences prefs = getSharedPreferences(this.getPackageName(), 0);
		String jregion = prefs.getString("region", "");
		Region region = null;
		if (jregion.isEmpty() == false)
		{
			Gson gson = new Gson(); 
			region = gson.fromJson(prefs.getString("region", ""), Region.class);
		}
		// The planner button is shown only when a region is stored and either the region or its
		// parent has id 1, or the current language contains "nl".
		btngetijde.setVisibility(View.GONE);
		
		if(	region != null && (region.id_parent_region == 1 || region.id == 1 || Language.getCurrentLanguage().contains("nl")))
		{
			btngetijde.setVisibility(View.VISIBLE);
		}
		
		// Any failure while wiring the gesture and long-click handlers is only shown as a toast;
		// the rest of onCreate still runs.
		try {
			GlobalState gs = ((GlobalState) getApplication());

			// Setup gesture detection
			gestureDetector = new GestureDetector(new MyGestureDetector());
			gestureListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};

			ListView lv = getListView();
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {

					return CategoryList.this.onLongListItemClick(v, pos, id);
				}
			});

			// Touches on the list go through the gesture detector, so a left-to-right fling over
			// the list closes the activity.
			lv.setOnTouchListener(gestureListener);
			

		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}

		// Starts the category load; the progress dialog it opens stays up until the background
		// thread ends.
		TimerMethod();

		GAName = "Categorieen";
		// Sets the buttons for the current connection state once, because the receiver only reacts
		// to later changes.
		networkChangeHandler();
		
		networkStateReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        networkChangeHandler();
		    }
		};
		
		//Register BroadcastReceiver to track connection changes.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(networkStateReceiver, filter);
		
	}

	/**
	 * Swaps the map, shop and photo buttons between their normal and grey images. The tag "9" is
	 * the marker that onClick checks to refuse a greyed-out button.
	 */
	private void networkChangeHandler() {
		final ImageView btnspike = (ImageView) findViewById(R.id.btnspike);
		final ImageView btnwinkels = (ImageView) findViewById(R.id.btnwinkels);
		final ImageView btnfoto = (ImageView) findViewById(R.id.btnfoto);

		// Grey out the online-only buttons when there is no connection
		if (!this.isNetworkAvailable())
		{
			btnspike.setImageResource(R.drawable.btnmapgrey);
			btnspike.setTag("9");
			btnwinkels.setImageResource(R.drawable.btnwinkelsgrey);
			btnwinkels.setTag("9");
			btnfoto.setImageResource(R.drawable.btnfotogrey);
			btnfoto.setTag("9");

		} else {
			btnspike.setImageResource(R.drawable.btnmap);
			btnspike.setTag(null);
			btnwinkels.setImageResource(R.drawable.btnwinkels);
			btnwinkels.setTag(null);
			btnfoto.setImageResource(R.drawable.btnfoto);
			btnfoto.setTag(null);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
			try
			{
				// Favorites must be parsed before loadFavoriteList, and both lists must be built
				// before refreshMainMenu merges them. Until GetShops has bound the adapter,
				// adapter2 is null and the notify call lands in the catch, but the lists are
				// already rebuilt by then.
				loadFavorite();
				loadFavoriteList();
				refreshMainMenu();
				adapter2.notifyDataSetChanged();
			}
			catch(Exception ex)
			{
				String mess = ex.getMessage();
				
				Log.d("duikersgids-debug", "Failed to load favorite from SharedPref, it may be empty" + mess);
			}

		Handler myHandler = new Handler();
		// Delayed so the rows are laid out first; getLastSelectedListItem can only find a row that
		// is currently visible.
		myHandler.postDelayed(mMyRunnable, 100);

		
		// Rechecked on every resume so the lock icon reflects a premium state saved elsewhere, for
		// example by registerPremiumUser.
		final ImageView btnpremium = (ImageView) findViewById(R.id.btnpremium);
		SharedPreferences prefsjl = getSharedPreferences("com.ixlario.duikersgids", 0);
		Boolean isPremium = prefsjl.getBoolean("isPremium", false);
		if(isPremium==true)
		{
			btnpremium.setImageResource(R.drawable.btnunlock);
		}
		else
		{
			btnpremium.setImageResource(R.drawable.btnlock);
		}
	}

	/**
	 * Maps lastPosition to the on-screen child view. It returns null when nothing was selected or
	 * when that row is scrolled out of view, because ListView only keeps children for visible
	 * rows.
	 */
	private View getLastSelectedListItem() 
	{
		View view = null;
		if(lastPosition>=0)
		{
			int wantedPosition = lastPosition; // Whatever position you're looking for
			ListView listView = getListView();
			int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount(); // This is the same as child #0
			int wantedChild = wantedPosition - firstPosition;
			// Say, first visible position is 8, you want position 10, wantedChild will now be 2
			// So that means your view is child #2 in the ViewGroup:
			if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
			  Log.d("pnq", "Unable to get view for desired position, because it's not being displayed on screen.");
			  
			} else {
				view = listView.getChildAt(wantedChild);
			}
		}
		return view;		
	}
	
	private void reselectLastItem()
	{
		View wantedView = getLastSelectedListItem();
		if(wantedView!=null)
		{
			wantedView.setSelected(true);
		}
	}
	
	/**
	 * A button tagged "9" by networkChangeHandler only shows the connection toast; every other tap
	 * is dispatched on the view id.
	 */
	public void onClick(View v) {

		if ((v.getTag() != null) && (v.getTag().toString() == "9")) {
			Toast toast = Toast.makeText(getApplicationContext(), R.string.require_connection, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			switch (v.getId()) {
			case R.id.btnpremium:

				SharedPreferences prefsjl = getSharedPreferences("com.ixlario.duikersgids", 0);
				Boolean isPremium = prefsjl.getBoolean("isPremium", false);
				// The code dialog opens only for non-premium users; tapping the button when
				// already premium does nothing.
				if(isPremium==false)
				{
					final EditText input = new EditText(this);
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle("").setMessage(getResources().getString(R.string.Premium_Content)).setView(input)
					.setPositiveButton(getResources().getString(R.string.no_connection_btn_negative),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString();
							// The typed code is sent as-is on a background thread; the result
							// comes back later through preferences and the UI-thread updates in
							// registerPremiumUser.
							registerPremiumUser(value);
						}
					});

					alert.setNegativeButton(getResources().getString(R.string.no_connection_btn_cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

					alert.show();
				}
				break;
			case R.id.btnspike:
			{
				try {
					
				    Intent act = new Intent(CategoryList.this, GMapActivity.class);
	                startActivity(act);
				} catch (Exception e) {
				}

				break;
			}
			case R.id.btnwinkels: {
				try {
					Intent act = new Intent(CategoryList.this, ShopList.class);
					GlobalState gs = ((GlobalState) getApplication());
					LatLng latlng = gs.getLocation();
					if(latlng==null)
					{
						// Fixed fallback coordinates used when GlobalState has no location yet, so
						// ShopList always receives lat and lng.
						latlng = new LatLng();
						latlng.Latitude = 52.40;
						latlng.Longitude = 5.24;
					}
					act.putExtra("mode", "main");			
					act.putExtra("lat", latlng.Latitude);
					act.putExtra("lng", latlng.Longitude);
					startActivity(act);
				} catch (Exception e) {
				}

				break;
			}
			case R.id.btnfoto: {
				try {
					// Reset before each download so a cancel from an earlier attempt does not
					// block this one.
					photoMustStop = false;
					CategoryList.this.runOnUiThread(new Runnable() {
						public void run() {
							if (!CategoryList.this.isFinishing()) {
								GlobalState application = (GlobalState) CategoryList.this.getApplication();
								pd = ProgressDialog.show(CategoryList.this, getResources().getString(R.string.Stekfoto), getResources().getString(R.string.Openen),
										true, true, new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										// Change value if for some reason the download
										// dialog is canceled
										photoMustStop = true;
									}
								});
								new Thread(new Runnable() {
									public void run() {
										try {
											// Prepare a looper for this background thread.
											Looper.prepare();
											DefaultHttpClient httpclient = new DefaultHttpClient();
											HttpGet httpost = new HttpGet(getString(R.string.dotnetserver) +"/spot/all?lang=" +Language.getCurrentLanguage());
											httpost.setHeader("Accept", "application/json");
											httpost.setHeader("Content-type", "application/json");
		
											HttpResponse response = httpclient.execute(httpost);
											Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
											StringBuilder builder = new StringBuilder();
											char[] buf = new char[1000];
											int l = 0;
											// The first pass appends zero characters, then each
											// read appends what was read; the loop ends when read
											// returns -1 at end of stream.
											while (l >= 0) {
												builder.append(buf, 0, l);
												l = in.read(buf);
											}
											in.close();
											httpclient.getConnectionManager().shutdown();
		
											JSONTokener tokener = new JSONTokener(builder.toString());
		
											Gson gson = new Gson();
											String json = builder.toString();
											// The response is expected to be a JSON array of
											// SpotPhoto objects; the list is copied into an
											// ArrayList before it is stored.
											SpotPhoto[] myobjArray = gson.fromJson(json, SpotPhoto[].class);
											List<SpotPhoto> allphotos = Arrays.asList(myobjArray);
											ArrayList<SpotPhoto> photos = new ArrayList<SpotPhoto>();
		
											photos.addAll(allphotos);
		
											// Put all photo's in global state, so the other
											// activity (PhotoActivity) can get to them.
											GlobalState gs = ((GlobalState) getApplication());
											// Stored before PhotoActivity starts, because that
											// activity reads the photos from GlobalState rather
											// than from the intent.
											gs.setPhotos(photos);
		
											if (photoMustStop == false) {
												Intent act = new Intent(CategoryList.this, PhotoActivity.class);
												act.putExtra("index", 0);
												// Opens at the first photo; if the array is empty,
												// get(0) throws, the catch takes over, and only the
												// dialog is dismissed.
												act.putExtra("imageUrl", photos.get(0).fullimageurl);
												startActivity(act);
											}
		
		
											pd.dismiss();
										} 
										catch (Exception ex) {
											String mess = ex.getMessage();
										}
		
		
										pd.dismiss();
		
									}
		
								}).start();
							}
						}
					});
				} catch (Exception e) {
				}
				break;
			}
			case R.id.btngetijde:
			{
				try {
			            Intent act = new Intent(CategoryList.this, planner.class);
			            act.putExtra("SpotName", "");
			            startActivity(act);
			    	
				}
				catch (Exception ex) {
					String mess = ex.getMessage();
				}	
				break;
			}
			case R.id.btnbanner:
			{
					// Opens the banner's website URL in whatever app handles ACTION_VIEW for it.
					Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( banner.websiteurl ) );
					startActivity(browse);
				break;
			}
		
			default:
				break;
			}
		}
	}

	/**
	 * Registers the entered code for this device on a background thread. On success it stores
	 * isPremium, the code and the device id in preferences and switches the icon to unlocked. On
	 * the "Active registrations: 2" error, or any other failure reply, it clears those keys and
	 * shows the matching dialog. Network or parse exceptions are swallowed, so the preferences are
	 * left unchanged.
	 */
	protected void registerPremiumUser(final String pc) {

		new Thread(new Runnable() {

			public void run() {
				HttpClient httpclient;
				try {
					httpclient = new DefaultHttpClient();
					// The Android ID is sent as deviceid and kept as "tag"; it is what the server
					// counts as a registration.
					String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
					HttpPost httpost = new HttpPost(getString(R.string.djangoserver) + "/premium/registerdevice?lang="+Language.getCurrentLanguage());

					List<NameValuePair> body = new LinkedList<NameValuePair>();
					body.add(new BasicNameValuePair("code", pc));
					body.add(new BasicNameValuePair("deviceid", android_id));

					UrlEncodedFormEntity sendentity = new UrlEncodedFormEntity(body);
					httpost.setEntity(sendentity);

					HttpResponse response = httpclient.execute(httpost);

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

					// The reply is read with the same zero-then-read loop used for the photo
					// download and parsed into Response, where success and error decide the
					// branch.
					Response result = gson.fromJson(json, Response.class);
					SharedPreferences prefs = getSharedPreferences("com.ixlario.duikersgids", 0);
					SharedPreferences.Editor editor = prefs.edit();
					if(result.success)
					{
						editor.putBoolean("isPremium", true);
						editor.putString("pc", pc);
						editor.putString("tag", android_id);
						editor.commit();
						CategoryList.this.runOnUiThread(new Runnable() {
							public void run() {
								if (!CategoryList.this.isFinishing()) {
									final ImageView btnpremium = (ImageView) findViewById(R.id.btnpremium);
									btnpremium.setImageResource(R.drawable.btnunlock);		
								}
							}
						});
					}
					else
					{
						// Only this exact error text gets the dialog saying the code is already
						// active on two devices; any other error falls through to the invalid-code
						// dialog.
						if("Active registrations: 2".equals(result.error))
						{
							editor.putBoolean("isPremium", false);
							editor.putString("pc", "");
							editor.putString("tag", "");
							editor.commit();
							CategoryList.this.runOnUiThread(new Runnable() {
								public void run() {
									if (!CategoryList.this.isFinishing()) {
										AlertDialog.Builder alert = new AlertDialog.Builder(CategoryList.this);
										alert.setTitle("").setMessage(getResources().getString(R.string.Deze_code_is_reeds_op_2_devices_actief))
										.setNegativeButton("OK",
												new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										});
										alert.show();
									}
								}
							});
							}
						else
						{
							// "De ingevoerde code is ongeldig"
							editor.putBoolean("isPremium", false);
							editor.putString("pc", "");
							editor.putString("tag", "");
							editor.commit();
							
							CategoryList.this.runOnUiThread(new Runnable() {
								public void run() {
									if (!CategoryList.this.isFinishing()) {
										AlertDialog.Builder alert = new AlertDialog.Builder(CategoryList.this);
										alert.setTitle("").setMessage(String.format("%s: %s",getResources().getString(R.string.De_ingevoerde_code_is_ongeldig), pc))
										.setNegativeButton("OK",
												new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										});
										alert.show();	
									}
								}
							});
						}
					}
				} catch (Exception ex) {
				}

			}

		}).start();

	}
	
	/**
	 * Wraps GetShops so that an exception while scheduling the load cannot abort onCreate.
	 */
	private void TimerMethod()
	{
		try {
			GetShops();
			
		} catch (Exception ex) {
			
		}
		
	}

	/**
	 * Opens a cancellable progress dialog on the UI thread and loads categories on a worker
	 * thread. Cancelling the dialog finishes the activity. Whether the load succeeds or fails, the
	 * empty view text is set and the dialog is dismissed at the end.
	 */
	public void GetShops() {
		CategoryList.this.runOnUiThread(new Runnable() {
			public void run() {
				if (!CategoryList.this.isFinishing()) {
					GlobalState application = (GlobalState) CategoryList.this.getApplication();
					pd = ProgressDialog.show(CategoryList.this, getResources().getString(R.string.Categorieen),
							getResources().getString(R.string.Openen), true, true, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							CategoryList.this.finish();
						}
					});
					new Thread(new Runnable() {
						public void run() {
							try {

								// Prepare a looper for this background thread.
								Looper.prepare();
								// Categories must be loaded before the menu is rebuilt, because
								// refreshMainMenu copies the current categories list; both lists
								// change on the UI thread only, where onResume also rebuilds them.
								initCategories();
								// initCategories has already queued its categories update on the
								// UI thread, and this runnable is queued after it, so
								// refreshMainMenu sees the new categories.
								CategoryList.this.runOnUiThread(new Runnable() {
									public void run() {
										if (!CategoryList.this.isFinishing()) {
											refreshMainMenu();
											adapter2 = new FeedItemAdapter(CategoryList.this, R.id.CategoryName, mainMenu);
											CategoryList.this.getListView().setTextFilterEnabled(true);
											CategoryList.this.setListAdapter(adapter2);
										}
									}
								});
							} catch (Exception ex) {
								String mess = ex.getMessage();
								Log.d("duikersgids-debug", "Error" + ex);
								Log.d("duikersgids-debug", "Error" + mess);

							}

							// Runs after the load whether or not it failed; it sets the text of
							// the empty view, which the list shows only when mainMenu has no rows.
							CategoryList.this.runOnUiThread(new Runnable() {
								public void run() {
									if (!CategoryList.this.isFinishing()) {

										ListView listView = getListView();
										TextView tv = (TextView) listView.getEmptyView();
										tv.setText(getResources().getString(R.string.noresult));
										tv.invalidate();
									}
								}
							});

							// Dismissed from the worker thread once loading is finished or has
							// failed.
							pd.dismiss();

						}

					}).start();
				}
			}
		});

	}



	
	/**
	 * True only when there is an active network and it reports connected; a null active network
	 * counts as offline.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	
	
	
	/**
	 * Builds the displayed order: categories first when online, then favorites. With 5 categories
	 * and 2 favorites online, rows 0 to 4 are categories and 5 to 6 are favorites; offline, rows 0
	 * to 1 are the favorites.
	 */
	public void refreshMainMenu()
	{
		mainMenu.clear();
		if(isNetworkAvailable())
		{
			mainMenu.addAll(categories);
		}
		mainMenu.addAll(favoriteList);
	}
	
	/**
	 * Runs on the GetShops worker thread. It fetches all categories for the current language,
	 * parses them into Category objects and builds one row map each. A failure is only logged and
	 * leaves categories as it was.
	 */
	public void initCategories()
	{
		Gson gson = new Gson();
		try {

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpost = new HttpGet(getString(R.string.djangoserver) + "/category/all/?lang=" + Language.getCurrentLanguage());
			httpost.setHeader("Accept", "application/json");  
			httpost.setHeader("Content-type", "application/json");

			HttpResponse response = httpclient.execute(httpost);
			Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			char[] buf = new char[1000];
			int l = 0;
			while (l >= 0) 
			{
				builder.append(buf, 0, l);
				l = in.read(buf);
			}
			in.close();
			httpclient.getConnectionManager().shutdown();

			String json = builder.toString();
			Category data[] = gson.fromJson(json, Category[].class);
			List<Category> cats = Arrays.asList(data);

			// the menu items for the ListView
			
			final ArrayList<HashMap<String, Object>> loaded = new ArrayList<HashMap<String, Object>>();
			for(int i = 0; i < cats.size();i++)
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("Name", cats.get(i).name);
		        map.put("Id", cats.get(i).id);
            	// The index is the category's zero-based position in the server reply, stored as a
            	// string.
            	map.put("index", Integer.toString(i));
            	map.put("premium", cats.get(i).premium);
            	loaded.add(map);
			}
			// The shared list is swapped only on the UI thread, so the adapter never sees it
			// change during a layout pass.
			runOnUiThread(new Runnable() {
				public void run() {
					categories.clear();
					categories.addAll(loaded);
				}
			});


		} 
		catch (Exception ex) 
		{	
			Log.d("duikersgids-debug", "Failed to load categories, error: " + ex);
		}
	}
	
	/**
	 * Reads the JSON favorites array from the "favorites" preferences into the favorite field. A
	 * missing value or a parse or sort failure is only logged.
	 */
	public void loadFavorite() {
		
		SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("favorites", 0);
		String favJSON = prefs.getString("favoriteList", null);
		Type type = new TypeToken<ArrayList<Favorite>>() {}.getType();

		Gson gson = new Gson();

		try {
			favorite = gson.fromJson(favJSON, type);
			// Sorting uses Favorite's natural ordering, so favorites appear in that order under
			// the categories.
			Collections.sort(favorite);
		} catch (Exception ex) {
			Log.d("duikersgids-debug", "Failed to load favorite from SharedPref, it may be empty: "+ex);

		}
	}

	/**
	 * Rebuilds the favorite rows from the favorite field. Their index numbering continues after
	 * the categories when online, and starts at 1 when offline.
	 */
	public void loadFavoriteList()
	{
		favoriteList.clear();
		try {
			int index = 0;
			if(isNetworkAvailable() == true)
			{
				index = categories.size();
			}
			
			for (int i = 0; i < favorite.size(); i++)
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("Name", favorite.get(i).name);
	            map.put("Id", favorite.get(i).id);
	            // With 5 categories online, the first favorite gets "6" and the second "7";
	            // offline they get "1" and "2".
	            map.put("index",Integer.toString((index + i + 1)));
	            favoriteList.add(map);
	
			}
		}
		catch (Exception ex) {
			Log.d("duikersgids-debug", "Failed to load favoritelist, it may be empty" + ex);
		}
	}
	
	/**
	 * Offline, every tap only shows the connection toast. Online, a position at or past
	 * categories.size() is a favorite and opens SpotActivity; smaller positions are categories and
	 * open SpotList.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (!isNetworkAvailable()) {
			Toast toast = Toast.makeText(getApplicationContext(), R.string.require_connection, Toast.LENGTH_SHORT);
			toast.show();
		} else if( (isNetworkAvailable() == true && position >= categories.size()) || (isNetworkAvailable() == false && position >= 0))
		{
			// Favorite rows are read from mainMenu by position, which lines up because
			// refreshMainMenu puts the favorites directly after the categories.
			Intent spotact = new Intent(CategoryList.this, SpotActivity.class);
			spotact.putExtra("id", (Integer) mainMenu.get(position).get("Id"));
			spotact.putExtra("index", 1);
			spotact.putExtra("spot", (String) mainMenu.get(position).get("Name"));

			// Remembered so getView and reselectLastItem can highlight this row when the user
			// returns.
			lastPosition = position;
			v.setSelected(true);
			startActivity(spotact);
		}
		else {
			showSpotsInCategory(l, v, position, id);
		}
	}
	
	/**
	 * Clears the highlight of the previously selected row if it is still on screen and is not the
	 * tapped row. It then records the new position and opens SpotList for the tapped category.
	 */
	private void showSpotsInCategory(ListView l, View v, int position, long id)
	{
		// Disable previous selected one
		View lastView = getLastSelectedListItem();
		if(lastView!=null && lastView!=v)
		{
			lastView.setBackgroundResource(R.layout.listitem_bg);
			lastView.setSelected(false);
		}
		
		// Remember last position
		lastPosition = position;
		v.setSelected(true);
		
		Intent act = new Intent(CategoryList.this, SpotList.class);
		// Indexing categories directly is valid only because onListItemClick calls this method
		// just for positions below categories.size() while online.
		act.putExtra("id", (Integer) categories.get(position).get("Id"));
		act.putExtra("cat", (String) categories.get(position).get("Name"));
		act.putExtra("IsProperty", 0);
		act.putExtra("doSubcats", 1);
		startActivity(act);
	}
		
	/**
	 * Returning true consumes every long press, so no further long-click handling runs for list
	 * rows.
	 */
	protected boolean onLongListItemClick(View v, int position, long id) {
		
		return true;
	}

	/**
	 * Location updates are stopped unless retrying is set, and the flag is cleared afterwards;
	 * failures here are ignored so super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (!this.retrying) {

				GlobalState gs = ((GlobalState) getApplication());
				gs.removeLocationUpdates();
			}
			this.retrying = false;

		} catch (Exception ex) {
		}
		super.onDestroy();

		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(this.networkStateReceiver);
	}

	/**
	 * Draws mainMenu rows: a star for favorites, the selected background for lastPosition, and a
	 * different text colour for premium categories.
	 */
	private class FeedItemAdapter extends ArrayAdapter<HashMap<String, Object>> implements Filterable {

		public ArrayList<HashMap<String, Object>> items;

		public FeedItemAdapter(Context context,
				int textViewResourceId, ArrayList<HashMap<String, Object>> items) {
			super(context, textViewResourceId, items);
			// Keeps the same list object that was passed in, which is mainMenu, so getView reads
			// the rows refreshMainMenu rebuilt.
			this.items = items;
			this.setNotifyOnChange(true);
		}
	
		@Override
		public void notifyDataSetInvalidated() {
			super.notifyDataSetInvalidated();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) CategoryList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.categorylistrow, null);
			}
			
			// Favorites come after the categories and get a star
			if((isNetworkAvailable() == true && position >= categories.size()) || (isNetworkAvailable() == false && position >= 0))
			{
				((ImageView) v.findViewById(R.id.favoriteSpot)).setImageResource(R.drawable.favorite_on);
			}
			else
			{
				((ImageView) v.findViewById(R.id.favoriteSpot)).setImageDrawable(null);
			}
			
			// Rows are recycled through convertView, so every branch below resets the background,
			// selection and colour it may have inherited from another row.
			HashMap<String, Object> o = items.get(position);
			if (o != null) {

				// Restores the highlight of the last tapped row when it is drawn again after
				// scrolling or returning.
				if(position==lastPosition)
				{
					v.setBackgroundResource(R.layout.listitemselected_bg);
					v.setSelected(true);
					Log.d("pnq", lastPosition + ". " + o.get("Name").toString() + ": " + String.valueOf(position));
				}
				else
				{
					v.setBackgroundResource(R.layout.listitem_bg);
					v.setSelected(false);
				}
				((TextView) v.findViewById(R.id.CategoryName)).setText(o.get("Name").toString());
				
				((TextView) v.findViewById(R.id.CategoryName)).setTextColor(Color.parseColor("#000000"));
				// The value is compared through its string form: a stored true gives "true", while
				// a missing key gives "null" and counts as false.
				if(Boolean.valueOf(String.valueOf(o.get("premium"))))
				{
					((TextView) v.findViewById(R.id.CategoryName)).setTextColor(android.graphics.Color.parseColor("#0B5984"));
				}
			}

			return v;
		}
	}
	

	/**
	 * Only flings are handled; returning false leaves the touch free for normal list scrolling and
	 * clicks.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// More than 250 px of vertical movement counts as a scroll, not a swipe.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// left to right swipe
				if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Example: a fling from x 50 to x 200 at 300 px/s moves 150 px, which passes
					// both 120 and 200, so the activity closes.
					CategoryList.this.finish();
				}
			} catch (Exception e) {
			}
			return false;
		}
	}

	// set a Bitmap on an ImageView
	public class MyViewBinder implements SimpleAdapter.ViewBinder {

		public boolean setViewValue(View view, Object data, String textRepresentation) {
			boolean bound = false;
			// Binds only Bitmap data into an ImageView and returns true; for any other data it
			// returns false, so SimpleAdapter falls back to its default binding.
			if (view instanceof ImageView & data instanceof Bitmap) {
				ImageView iv = (ImageView) view;
				Bitmap bm = (Bitmap) data;
				iv.setImageBitmap(bm);
				bound = true;
			}
			return bound;
		}
	}
}
