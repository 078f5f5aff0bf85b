/*
 * Runs the app's home screen, which has a live spot search, a menu list of chosen categories
 * followed by favorite spots, a swipeable pager of recent evaluations and a row of navigation
 * buttons. Each server call runs on its own plain Thread. The thread reads the whole response body
 * into a string, parses it with Gson and hands UI work back through runOnUiThread. Several lists
 * are shared between those threads and the UI: searchResults, evaluations/weatherLog,
 * selectedCategory, favorite and mainMenu. A connectivity receiver enables or grays out controls,
 * and a custom broadcast receiver pushes newly logged evaluations to the front of the pager.
 * onCreate wires every view and starts the first loads. onResumeFragments re-reads the chosen
 * region and fetches evaluations again when it changes.
 */
package com.ixlario.Duikersgids;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings.Secure;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.AllCaps;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixlario.Duikersgids.Classes.Category;
import com.ixlario.Duikersgids.Classes.Evaluation;
import com.ixlario.Duikersgids.Classes.Favorite;
import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.Classes.Region;
import com.ixlario.Duikersgids.Classes.Response;
import com.ixlario.Duikersgids.Classes.SearchResult;
import com.ixlario.Duikersgids.Classes.Spot;
import com.ixlario.Duikersgids.Classes.SpotPhoto;
import com.ixlario.Duikersgids.adapter.TabsPagerAdapter;
import com.ixlario.Duikersgids.fragments.SpotWeatherFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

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

@SuppressLint({ "HandlerLeak", "NewApi", "CutPasteId", "NewApi", "NewApi" })
public class SearchAndArchive extends FragmentActivity implements
		OnClickListener {
	// Fling limits used by MyGestureDetector: a fling closes the screen only if it moves right by
	// more than this many pixels.
	private final static int SWIPE_MIN_DISTANCE = 120;
	// A fling whose vertical drift exceeds this many pixels is ignored, so diagonal scrolls of the
	// list do not count as swipes.
	private final static int SWIPE_MAX_OFF_PATH = 250;
	// Minimum horizontal fling speed, in pixels per second as GestureDetector reports it.
	private final static int SWIPE_THRESHOLD_VELOCITY = 200;

	private int EVALUATION_ACTIVITY = 1111;
	// One progress dialog is shared by GetShops and the photo button, and their worker threads
	// dismiss it. Whichever dialog was shown last is the one held here.
	private ProgressDialog pd;
	Button buttonQuit;
	Button buttonCredentials;
	String city;
	String search;
	// The list that currently backs the pager. onWeatherClick indexes it by pager position, and
	// networkChangeHandler treats null as "evaluations never shown yet".
	List<Evaluation> weatherLog;
	private View lastView;
	public LatLng lastLocation = null;
	// Raw JSON body of the last evaluations response fetched by getWeathersData. It is static, so
	// it outlives a single activity instance within the process.
	public static String weatherJason;
	// Set to true when the user cancels the photo progress dialog. The photo worker checks it
	// before opening PhotoActivity, so a cancelled load does not open the viewer.
	public Boolean photoMustStop = false;
	// While this is false, onDestroy stops location updates and ends the process.
	private Boolean retrying = false;

	private TabsPagerAdapter mAdapter;
	private ViewPager viewPager;
	// Shared with every TabsPagerAdapter built here. populateWeathers clears and refills it in
	// place, one SpotWeatherFragment per evaluation.
	private Vector<Fragment> fragments = new Vector<Fragment>();
	// Holds 0 when no region is stored. Ids 1 to 7 pick a header image. onResumeFragments compares
	// it with the stored region to decide whether to fetch again.
	private int selectedRegionId = 0;
	// Written by the nearby-spots worker thread and read by the runnable it posts to the UI
	// thread.
	private int nearbySpotCount = 0;
	// Set once a fetch of evaluations succeeds. With no region selected, it makes
	// onResumeFragments fetch only until the first success.
	private boolean weatherDataLoaded = false;

	// Newest evaluation first: the receiver and refreshLogData insert at index 0. getWeathersData
	// replaces the whole list on the UI thread.
	private List<Evaluation> evaluations = new ArrayList<Evaluation>();

	private MyReceiver receiver;
	private IntentFilter intentFilter;

	// Backing list of searchAdapter. Changes only show after notifyDataSetChanged, because the
	// code edits the list directly, not through the adapter.
	private ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
	// Cleared just before a picked suggestion is written into the field. The TextWatcher then
	// skips that one change and sets the flag back to true.
	private Boolean shouldSearch = true;
	// Allows one search request at a time. It is false while goSearch's request runs. goSearch
	// sets it back to true and may chain a new request if the field changed meanwhile.
	private Boolean searchComplete = true;

	private EditText SearchEditText;
	private EditText SearchEditTextBg;
	private ListView searchResultListView;
	private SearchResultAdapter searchAdapter;
	private LinearLayout bgView;
	// The single search result whose name equals the field text, ignoring case. The go button
	// opens a spot only when this is set and still matches the text.
	private SearchResult searchData;
	private BroadcastReceiver networkStateReceiver;

	private FeedItemAdapter adapter2 = null;
	public ArrayList<String> mapshops = null;

	// A SimpleAdapter binder that puts Bitmap values into ImageViews itself. For any other view or
	// value it returns false, so SimpleAdapter does its default binding.
	public class MyViewBinder implements SimpleAdapter.ViewBinder {
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean result = false;
			if ((view instanceof ImageView) && (data instanceof Bitmap)) {
				ImageView iv = (ImageView) view;
				Bitmap bm = (Bitmap) data;
				iv.setImageBitmap(bm);
				result = true;
			}
			return result;
		}
	}

	// Categories chosen by the user, read from JSON in preferences. They fill the first rows of
	// the main list, so a row position below this list's size means a category row.
	private ArrayList<Category> selectedCategory = new ArrayList<Category>();

	// Main-list rows as maps with keys Name, Id and index. Category rows come first, then favorite
	// spots, and both are rebuilt by loadFavoriteList.
	private ArrayList<HashMap<String, Object>> favoriteList = new ArrayList<HashMap<String, Object>>();

	// The list behind adapter2. refreshMainMenu replaces its contents in place, so the adapter
	// keeps pointing at the same list object.
	private ArrayList<HashMap<String, Object>> mainMenu = new ArrayList<HashMap<String, Object>>();

	// Posted 100 ms after each resume, once the list has laid out its rows, to mark the last
	// chosen row as selected again.
	private Runnable mMyRunnable = new Runnable() {
		public void run() {
			reselectLastItem();
		}
	};

	// Read only by the btnbanner click case, which opens its websiteurl in a browser.
	private com.ixlario.Duikersgids.Classes.Banner banner = null;

	// Draws the main menu rows. Rows before selectedCategory.size() are categories with the star
	// hidden, and later rows are favorite spots that show the favorite_on star.
	private class FeedItemAdapter extends ArrayAdapter<HashMap<String, Object>>
			implements Filterable {

		public ArrayList<HashMap<String, Object>> items;

		public FeedItemAdapter(Context context, int textViewResourceId,
				ArrayList<HashMap<String, Object>> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			// With this set, adds and removes made through the adapter refresh the list. Edits
			// made straight to mainMenu still need notifyDataSetChanged.
			this.setNotifyOnChange(true);
		}

		public void notifyDataSetInvalidated() {
			super.notifyDataSetInvalidated();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses the recycled row when there is one and inflates a new row only when the list
			// gives none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.categorylistrow, null);
			}

			// Example: with 2 categories and 3 favorites, positions 0 and 1 hide the star and
			// positions 2 to 4 show it.
			if (position < selectedCategory.size()) {
				v.findViewById(R.id.favoriteSpot).setVisibility(TextView.GONE);
			} else {
				v.findViewById(R.id.favoriteSpot).setVisibility(
						TextView.VISIBLE);

				((ImageView) v.findViewById(R.id.favoriteSpot))
						.setImageResource(R.drawable.favorite_on);
			}

			HashMap<String, Object> o = items.get(position);
			if (o != null) {
				TextView text = null;

				// The row at lastPosition gets the selected background and every other row the
				// normal one. Each branch resets a recycled row that may have carried the other
				// style. While lastPosition is -1, no row matches.
				if (position == lastPosition) {
					v.setBackgroundResource(R.layout.listitemselected_bg);
					v.setSelected(true);

					Log.d("pnq", lastPosition + ". "
							+ o.get("Name").toString() + ": " + position);
				} else {
					v.setBackgroundResource(R.layout.listitem_bg);
					v.setSelected(false);
				}

				text = (TextView) v.findViewById(R.id.CategoryName);
				text.setText(o.get("Name").toString());
			}

			return v;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and the event is still passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private boolean hasConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// fetch initial network state
		hasConnection = isNetworkAvailable();

		// initialize the broadcast receiver
		receiver = new MyReceiver(this);
		// A custom action whose intents carry an "evaluation" JSON extra handled by MyReceiver.
		// This receiver is unregistered in onDestroy.
		intentFilter = new IntentFilter("com.ixlario.Duikersgids.LOG_DATA_CHANGED");
		registerReceiver(receiver, intentFilter);

		// Categories and favorites are read from preferences before the layout exists, so the
		// first menu build already has them. Failures inside loadFavorite are caught there.
		loadSelectedCategories();
		loadFavorite();

		setContentView(R.layout.activity_search_and_archive);

		// clicking the background hides it and takes the focus from the
		// search field
		bgView = (LinearLayout) findViewById(R.id.bgView);
		// Starts hidden. The search field's focus listener and TextWatcher show it only while the
		// field has focus and is empty.
		bgView.setClickable(true);
		bgView.setVisibility(View.GONE);
		bgView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bgView.setVisibility(View.GONE);
				View view = getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					SearchEditText.clearFocus();
				}
			}
		});

		// These image buttons go through this activity's onClick switch, not through their own
		// listeners.
		ImageView btnspike = (ImageView) findViewById(R.id.btnspike);
		btnspike.setOnClickListener(this);

		ImageView btnwinkels = (ImageView) findViewById(R.id.btnwinkels);
		btnwinkels.setOnClickListener(this);

		ImageView btnfoto = (ImageView) findViewById(R.id.btnfoto);
		btnfoto.setOnClickListener(this);

		ImageView btngetijde = (ImageView) findViewById(R.id.btngetijde);
		btngetijde.setOnClickListener(this);
		findViewById(R.id.btnfilter).setOnClickListener(this);

		// This adapter starts over the still-empty fragments vector. populateWeathers installs a
		// new one once evaluations arrive.
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), fragments);

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(mAdapter);

		searchResultListView = ((ListView) findViewById(R.id.searchResults));
		// The adapter is given the searchResults list itself, so filling that list and calling
		// notifyDataSetChanged is enough to show new suggestions.
		searchAdapter = new SearchResultAdapter(this, R.id.CategoryName,
				searchResults);
		searchResultListView.setAdapter(searchAdapter);
		searchResultListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Cleared so the setText below does not start another server search for the name
				// just picked.
				shouldSearch = false;
				searchData = searchResults.get(arg2);
				SearchEditText.setText(searchData.matchedname);
				((ImageView) findViewById(R.id.btngonow))
						.setImageResource(R.drawable.btngo);
				// Emptying the list hides the suggestion dropdown before the spot screen opens.
				searchResults.clear();
				searchAdapter.notifyDataSetChanged();
				Intent spotact = new Intent(SearchAndArchive.this,
						SpotActivity.class);
				spotact.putExtra("index", 1);
				spotact.putExtra("id", searchData.id);
				spotact.putExtra("spot", searchData.matchedname);
				startActivity(spotact);
			}
		});

		// Tapping the content area dismisses any open suggestions without touching the search
		// text.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.dataContainer);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchResults.clear();
				searchAdapter.notifyDataSetChanged();
			}
		});

		ImageView btnpremium = (ImageView) findViewById(R.id.btnpremium);
		SharedPreferences prefs = getSharedPreferences(
				"com.ixlario.duikersgids", Context.MODE_PRIVATE);
		// isPremium is written by registerPremiumUser. The lock icon shows four variants: unlocked
		// or locked, each in color when online and gray when offline.
		boolean premium = prefs.getBoolean("isPremium", false);
		if (premium) {
			if (isNetworkAvailable())
				btnpremium.setImageResource(R.drawable.btnunlock);
			else
				btnpremium.setImageResource(R.drawable.btnunlockgray);
		} else {
			if (isNetworkAvailable())
				btnpremium.setImageResource(R.drawable.btnlock);
			else
				btnpremium.setImageResource(R.drawable.btnlockgray);

		}

		// Network status change receiver
		networkStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				networkChangeHandler();
			}
		};

		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkStateReceiver, filter);

		// hide the keyboard
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// If any part of the gesture and list wiring throws, the error is swallowed and the menu
		// list is left without click or swipe handling.
		try {
			// Gesture detection

			gestureDetector = new GestureDetector(new MyGestureDetector());
			// Every touch on the menu list is forwarded to the gesture detector. onFling always
			// returns false, so the list still gets its own taps and scrolls.
			gestureListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};
			ListView lv = (ListView) findViewById(R.id.list);
			lv.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					onListItemClick((ListView) parent, view, position, id);
				}
			});

			lv.setOnTouchListener(gestureListener);
		} catch (Exception e) {
		}

		// load the main menu
		TimerMethod();

		// search bar
		SearchEditText = (EditText) findViewById(R.id.searchTxt);

		SearchEditTextBg = (EditText) findViewById(R.id.searchTxtBG);
		// The disabled field underneath only shows hint text behind the real search field.
		SearchEditTextBg.setEnabled(false);
		emptyHint();
		SearchEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// The dim overlay appears only when the field gains focus while empty.
						// Once text is present, suggestions take its place.
						if (hasFocus) {
							// Code to display tip
							if (SearchEditText.getText().toString().length() > 0) {
								bgView.setVisibility(View.GONE);
							} else {
								bgView.setVisibility(View.VISIBLE);
							}
						}
					}
				});
		// Typed text is upper-cased as it is entered. Picked names are compared ignoring case, so
		// the go button still matches.
		SearchEditText.setFilters(new InputFilter[] { new AllCaps() });
		SearchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning false leaves the keyboard action to the default handling.
				return false;
			}

		});
		SearchEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable arg0) {

			}

			// Example: the user types "Z" and then "ZE" before the "Z" request returns. At "ZE"
			// searchComplete is false, so no request starts; only shouldSearch is set. When "Z"
			// completes, goSearch sees the field now differs and searches again for "ZE".
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String urlString = null;
				if (isNetworkAvailable()) {
					if (s.length() > 0) {
						SearchEditTextBg.setText("");
						bgView.setVisibility(View.GONE);
						try {
							// URLEncoder turns spaces into '+', so the space replacement inside
							// goSearch finds nothing to change in these queries.
							urlString = URLEncoder.encode(s.toString(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Both flags must allow it. A blocked change does not queue a request
						// itself; it relies on goSearch's follow-up check after the running
						// request.
						if (shouldSearch && searchComplete) {
							searchComplete = false;
							goSearch(urlString);
						} else {
							shouldSearch = true;
						}
					} else {
						// An empty field restores the hint, drops old suggestions and shows the
						// overlay again if the field still has focus.
						SearchEditTextBg
								.setText(getResources().getString(
										R.string.Find_dive_spot));
						searchResults.clear();
						searchAdapter.notifyDataSetChanged();
						if (SearchEditText.isFocused()) {
							bgView.setVisibility(View.VISIBLE);
						}
					}

				}
				Log.d("duikersgids-debug", ": " + SearchEditText.getText());
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}
		});

		ImageView btngo = (ImageView) findViewById(R.id.btngonow);

		btngo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opens a spot only when online and when the single exact match recorded by
				// goSearch still equals the field text ignoring case. Otherwise it only logs.
				if (!isNetworkAvailable()) {
					Toast msg = Toast.makeText(getApplicationContext(),
							R.string.require_connection, Toast.LENGTH_SHORT);
					msg.show();
				} else {
					if (searchData != null) {
						// Matching Search data to string inside text field
						if (searchData.matchedname
								.equalsIgnoreCase(SearchEditText.getText()
										.toString())) {
							Intent spotact = new Intent(SearchAndArchive.this,
									SpotActivity.class);
							spotact.putExtra("index", 1);

							spotact.putExtra("id", searchData.id);
							spotact.putExtra("spot", searchData.matchedname);
							startActivity(spotact);
						} else {
							String message = String
									.format("Could not match matchedName in Search Data %s with Text Field data %s",
											searchData.matchedname,
											SearchEditText.getText().toString());
							Log.e("", message);
						}
					} else {
						Log.e("", "search data is null");
					}
				}
			}
		});

		FrameLayout archive = (FrameLayout)findViewById(R.id.archive);
		archive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isNetworkAvailable()) {
					Toast msg = Toast.makeText(getApplicationContext(),
							R.string.require_connection, Toast.LENGTH_SHORT);
					msg.show();
				} else {
					// The archive tile opens the category list, but only while a connection is
					// present.
					Intent catList = new Intent(SearchAndArchive.this,
							CategoryList.class);
					startActivity(catList);
				}
			}
		});

		// Changing layout when no network
		if (!isNetworkAvailable()) {
			// Offline start: the pager and the archive tile are hidden, and the search field shows
			// "-" and is disabled. networkChangeHandler undoes this when a connection returns.
			viewPager = (ViewPager) findViewById(R.id.pager);
			viewPager.setVisibility(View.GONE);
			archive.setVisibility(View.GONE);
			FrameLayout layout1 = (FrameLayout) findViewById(R.id.searchLayout);
			((TextView) findViewById(R.id.searchTxt)).setText("-");
			((TextView) findViewById(R.id.searchTxtBG)).setText("");
			((TextView) findViewById(R.id.searchTxt)).setEnabled(false);
			((TextView) findViewById(R.id.searchTxtBG)).setEnabled(false);
		}

		// Setup button actions
		setupButtonActions();

		// Get nearby spot count
		getNearbySpots();
	}

	// Runs on every resume after the fragments resume. The stored region is JSON under "region",
	// and an empty string means none is chosen.
	@SuppressLint("NewApi")
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		SharedPreferences sharedPref = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		Region selectedRegion = null;
		if (!sharedPref.getString("region", "").isEmpty())
			selectedRegion = new Gson().fromJson(
					sharedPref.getString("region", ""), Region.class);

		((ImageView) findViewById(R.id.btngetijde)).setVisibility(View.GONE);
		if (selectedRegion != null) {
			// Evaluations are fetched again only when the region id changed, so returning from
			// other screens does not reload the pager.
			if (selectedRegionId != selectedRegion.id) {
				selectedRegionId = selectedRegion.id;
				getWeathersData();
			}
			// Tide buttons appear only for region 1 or for regions whose parent is region 1.
			// Example: a region with id 2 and parent 1 shows them; a region with id 6 and parent 0
			// hides them.
			if (selectedRegion.id_parent_region != 1
					&& selectedRegion.id != 1) {
				((ImageView) findViewById(R.id.btngetijde))
						.setVisibility(View.GONE);
				findViewById(R.id.btnTides).setVisibility(View.GONE);
			} else {
				((ImageView) findViewById(R.id.btngetijde))
						.setVisibility(View.VISIBLE);
				findViewById(R.id.btnTides).setVisibility(View.VISIBLE);
			}
		} else {
			// With no region selected, a fetch runs if a region was set before or if no fetch has
			// succeeded yet.
			if (selectedRegionId != 0 || !weatherDataLoaded) {
				selectedRegionId = 0;
				getWeathersData();
			}

			// With no region selected, the tide buttons follow the current language instead and
			// appear only when its code contains "nl".
			if (Language.getCurrentLanguage().contains("nl")) {
				((ImageView) findViewById(R.id.btngetijde))
						.setVisibility(View.VISIBLE);
				findViewById(R.id.btnTides).setVisibility(View.VISIBLE);
			} else {
				((ImageView) findViewById(R.id.btngetijde))
						.setVisibility(View.GONE);
				findViewById(R.id.btnTides).setVisibility(View.GONE);
			}
		}

		// Header image by region id, with ids outside 1 to 7 showing the neutral header.
		// networkChangeHandler repeats the same mapping when a connection returns.
		if (selectedRegionId == 1)
			((ImageView) findViewById(R.id.regionImageView))
					.setImageResource(R.drawable.header_nederland);
		else if (selectedRegionId == 2)
			((ImageView) findViewById(R.id.regionImageView))
					.setImageResource(R.drawable.header_zeeland);
		else if (selectedRegionId == 3)
			((ImageView) findViewById(R.id.regionImageView))
					.setImageResource(R.drawable.header_vinkeveen);
		else if (selectedRegionId == 4)
			((ImageView) findViewById(R.id.regionImageView))
					.setImageResource(R.drawable.header_bonaire);
		else if (selectedRegionId == 5)
			((ImageView) findViewById(R.id.regionImageView))
					.setImageResource(R.drawable.header_curacao);
		else if (selectedRegionId == 6)
			((ImageView) findViewById(R.id.regionImageView))
					.setImageResource(R.drawable.header_egypt);
		else if (selectedRegionId == 7)
			((ImageView) findViewById(R.id.regionImageView))
					.setImageResource(R.drawable.header_malta);
		else
			((ImageView) findViewById(R.id.regionImageView))
					.setImageResource(R.drawable.header_none);
	}

	// Attaches listeners to the menu buttons. Only the category list and the premium button's
	// dialog depend on stored state; the rest just start another screen.
	private void setupButtonActions() {
		findViewById(R.id.btnLogDive).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(SearchAndArchive.this,
								EvaluateActivity.class);
						intent.putExtra("home_screen", true);
						// The evaluation screen is started for a result under request code 22222,
						// and home_screen tells it where it was opened from.
						startActivityForResult(intent, 22222);
					}
				});

		findViewById(R.id.btnAllSpots).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The full spot list needs a connection, so offline it only shows a toast.
						if (!isNetworkAvailable()) {
							Toast msg = Toast.makeText(getApplicationContext(),
									R.string.require_connection,
									Toast.LENGTH_SHORT);
							msg.show();
						} else {
							Intent catList = new Intent(SearchAndArchive.this,
									CategoryList.class);
							startActivity(catList);
						}
					}
				});

		findViewById(R.id.btnFavorite).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent favList = new Intent(SearchAndArchive.this,
								FavoriteActivity.class);
						startActivity(favList);
					}
				});

		findViewById(R.id.btnSurrounding).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent act = new Intent(SearchAndArchive.this,
									Surroundings.class);
							startActivity(act);
						} catch (Exception ex) {
							Log.d("duikersgids-debug", "Error" + ex);
						}
					}
				});

		findViewById(R.id.btnMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent act = new Intent(SearchAndArchive.this,
							GMapActivity.class);
					startActivity(act);
				} catch (Exception ex) {
					Log.d("duikersgids-debug", "Error" + ex);
				}
			}
		});

		findViewById(R.id.btnTides).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Any failure starting the planner is caught and dropped.
						try {

							Intent act = new Intent(SearchAndArchive.this,
									planner.class);
							act.putExtra("SpotName", "");
							startActivity(act);
						} catch (Exception e) {
							String val = e.getMessage();
						}
					}
				});

		findViewById(R.id.btnSettings).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent regionList = new Intent(SearchAndArchive.this,
								RegionActivity.class);
						startActivity(regionList);
					}
				});

		findViewById(R.id.btnWerkMee).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {

							// Opens a mail chooser with a fixed recipient and a subject and body
							// taken from string resources. If no app can handle it, the exception
							// is swallowed.
							Intent emailIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							String[] aEmailList = new String[] { "info@spotfinder.example" };

							emailIntent.putExtra(
									android.content.Intent.EXTRA_EMAIL,
									aEmailList);
							emailIntent
									.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											getResources()
													.getString(
															R.string.Work_Mee_Email_Subject));
							emailIntent
									.putExtra(
											android.content.Intent.EXTRA_TEXT,
											getResources()
													.getString(
															R.string.Work_Mee_Email_Text));
							startActivity(emailIntent);

						} catch (Exception ex) {
						}
					}
				});

		findViewById(R.id.btnPremium).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						SharedPreferences prefs = getSharedPreferences(
								"com.ixlario.duikersgids", Context.MODE_PRIVATE);
						boolean premium = prefs.getBoolean("isPremium", false);

						// A premium user only sees a confirmation. Anyone else gets a code-entry
						// dialog whose submit sends the code to registerPremiumUser.
						if (premium) {
							AlertDialog alert = new AlertDialog.Builder(
									SearchAndArchive.this)
									.setPositiveButton(android.R.string.ok,
											null)
									.setTitle(R.string.premium)
									.setMessage(R.string.premium_active)
									.create();
							alert.show();
						} else {
							// The later setPositiveButton call replaces the first one, so the
							// dialog shows submit and cancel, not OK.
							final EditText input = new EditText(
									SearchAndArchive.this);
							AlertDialog d = new AlertDialog.Builder(
									SearchAndArchive.this)
									.setPositiveButton(android.R.string.ok,
											null)
									.setTitle(R.string.enter_code_title)
									.setMessage(R.string.enter_code_msg)
									.setView(input)
									.setPositiveButton(
											getResources().getString(
													R.string.submit),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// The code is upper-cased before it is sent and
													// stored.
													String value = input
															.getText()
															.toString()
															.toUpperCase();
													registerPremiumUser(value);
												}
											})
									.setNegativeButton(
											getResources().getString(
													R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).create();
							// The message view exists only after show(), which is why the link
							// color and clickable links are set afterwards.
							d.show();
							((TextView) d.findViewById(android.R.id.message))
									.setLinkTextColor(getResources().getColor(
											R.color.orangeColor));
							((TextView) d.findViewById(android.R.id.message))
									.setMovementMethod(LinkMovementMethod
											.getInstance());
						}
					}
				});
	}

	// Counts active spots near the last known location on a worker thread and writes the count
	// into the surroundings label. Any failure leaves the label as it was.
	private void getNearbySpots() {
		final GlobalState globalState = (GlobalState) getApplication();
		final LatLng latlng = globalState.getLocation();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					DefaultHttpClient httpclient = new DefaultHttpClient();
					double lat, lng;
					if (latlng == null) {
						// With no location fix yet, fixed fallback coordinates are used. The shop
						// button below uses the same pair.
						lat = 52.40;
						lng = 5.24;
					} else {
						lat = latlng.Latitude;
						lng = latlng.Longitude;
					}
					HttpGet httpost = new HttpGet(
							String.format(
									"http://api.spotfinder.example/spot/bylatlng/%s/%s?lang=%s",
									String.valueOf(lat).replace(",", "."),
									String.valueOf(lng).replace(",", "."),
									Language.getCurrentLanguage()));

					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-type", "application/json");

					HttpResponse response = httpclient.execute(httpost);
					Reader in = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					char[] buf = new char[1000];
					int l = 0;
					// Read loop used by every request here. l starts at 0, so the first append
					// adds nothing; each later pass appends the chunk just read, until read
					// returns -1. Example: a 2500-char body reads 1000, 1000, 500 and then -1.
					while (l >= 0) {
						builder.append(buf, 0, l);
						l = in.read(buf);
					}
					String json = builder.toString();
					Spot[] nearbySpots = new Gson().fromJson(json,
							Spot[].class);
					int count = 0;
					// Inactive spots are skipped. Example: 5 returned spots with 3 active give a
					// label ending in "(3)".
					for (Spot spot : nearbySpots) {
						if (spot.active)
							count++;
					}
					nearbySpotCount = count;

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							TextView textview = ((TextView) findViewById(R.id.txtSurrounding));
							textview.setText(getResources().getString(
									R.string.nu_in_de_buurt)
									+ " (" + nearbySpotCount + ")");
						}
					});

				} catch (Exception ex) {
				}
			}
		}).start();
	}

	// Enables or grays out the menu to match connectivity and updates the premium icon and the
	// search field. On reconnect it also fetches evaluations if none were ever shown and restores
	// the region header.
	private void networkChangeHandler() {
		ImageView btnspike;
		ImageView btnwinkels;
		ImageView btnfoto;
		ImageView btnpremium;
		btnspike = (ImageView) findViewById(R.id.btnspike);
		btnwinkels = (ImageView) findViewById(R.id.btnwinkels);
		btnfoto = (ImageView) findViewById(R.id.btnfoto);
		btnpremium = (ImageView) findViewById(R.id.btnpremium);

		if (!isNetworkAvailable()) {
			// Offline, the log-dive button is restyled gray but not disabled; the other menu
			// buttons are disabled.
			findViewById(R.id.btnAllSpots).setEnabled(false);
			findViewById(R.id.btnSurrounding).setEnabled(false);
			findViewById(R.id.btnMap).setEnabled(false);
			findViewById(R.id.btnSettings).setEnabled(false);
			findViewById(R.id.btnWerkMee).setEnabled(false);
			findViewById(R.id.btnPremium).setEnabled(false);

			findViewById(R.id.btnLogDive).setBackgroundColor(
					getResources().getColor(R.color.darkGrayColor));
			((ImageView) findViewById(R.id.btnLogDiveImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_pencilgray));
			((TextView) findViewById(R.id.btnLogDiveText)).setTextColor(
					getResources().getColor(R.color.disableTextColor));
			((TextView) findViewById(R.id.btnAllSpotsText))
					.setTextColor(getResources().getColor(
							R.color.disableTextColor));
			((TextView) findViewById(R.id.txtSurrounding))
					.setTextColor(getResources().getColor(
							R.color.disableTextColor));
			((TextView) findViewById(R.id.btnMapText))
					.setTextColor(getResources().getColor(
							R.color.disableTextColor));
			((TextView) findViewById(R.id.btnSettingsText))
					.setTextColor(getResources().getColor(
							R.color.disableTextColor));
			((TextView) findViewById(R.id.btnWerkMeeText))
					.setTextColor(getResources().getColor(
							R.color.disableTextColor));
			((TextView) findViewById(R.id.btnpremiumText))
					.setTextColor(getResources().getColor(
							R.color.disableTextColor));

			((ImageView) findViewById(R.id.btnAllSpotsImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_listgray));
			((ImageView) findViewById(R.id.btnSurroundingsImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.btnnavigategray));
			((ImageView) findViewById(R.id.btnMapImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_mapgray));
			((ImageView) findViewById(R.id.btnSettingsImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.btninstellingengray));
			((ImageView) findViewById(R.id.btnWerkMeeImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.btnmailgray));

			SharedPreferences prefs = getSharedPreferences(
					"com.ixlario.duikersgids", Context.MODE_PRIVATE);
			boolean premium = prefs.getBoolean("isPremium", false);

			if (premium) {
				((ImageView) findViewById(R.id.btnpremium))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.btnunlockgray));
			} else {
				((ImageView) findViewById(R.id.btnpremium))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.btnlockgray));
			}

			// The "-" text goes through the TextWatcher, but that watcher does nothing while no
			// connection is available.
			SearchEditText.setText("-");
			SearchEditTextBg.setText("");
			SearchEditText.setEnabled(false);
			SearchEditTextBg.setEnabled(false);
			((ImageView) findViewById(R.id.regionImageView))
					.setImageResource(R.drawable.header_none);

		} else {
			findViewById(R.id.btnLogDive).setEnabled(true);
			findViewById(R.id.btnAllSpots).setEnabled(true);
			findViewById(R.id.btnSurrounding).setEnabled(true);
			findViewById(R.id.btnMap).setEnabled(true);
			findViewById(R.id.btnSettings).setEnabled(true);
			findViewById(R.id.btnWerkMee).setEnabled(true);
			findViewById(R.id.btnPremium).setEnabled(true);

			findViewById(R.id.btnLogDive).setBackgroundColor(
					getResources().getColor(R.color.log_button_color));
			((ImageView) findViewById(R.id.btnLogDiveImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_pencil));
			((TextView) findViewById(R.id.btnLogDiveText)).setTextColor(
					getResources().getColor(R.color.whiteColor));
			((TextView) findViewById(R.id.btnAllSpotsText))
					.setTextColor(getResources().getColor(R.color.whiteColor));
			((TextView) findViewById(R.id.txtSurrounding)).setTextColor(
					getResources().getColor(R.color.whiteColor));
			((TextView) findViewById(R.id.btnMapText)).setTextColor(
					getResources().getColor(R.color.whiteColor));
			((TextView) findViewById(R.id.btnSettingsText))
					.setTextColor(getResources().getColor(R.color.whiteColor));
			((TextView) findViewById(R.id.btnWerkMeeText))
					.setTextColor(getResources().getColor(R.color.whiteColor));
			((TextView) findViewById(R.id.btnpremiumText))
					.setTextColor(getResources().getColor(R.color.whiteColor));

			((ImageView) findViewById(R.id.btnAllSpotsImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_list));
			((ImageView) findViewById(R.id.btnSurroundingsImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.btnnavigate));
			((ImageView) findViewById(R.id.btnMapImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_map));
			((ImageView) findViewById(R.id.btnSettingsImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.btninstellingen));
			((ImageView) findViewById(R.id.btnWerkMeeImage))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.btnmail));

			SharedPreferences prefs = getSharedPreferences(
					"com.ixlario.duikersgids", Context.MODE_PRIVATE);
			boolean premium = prefs.getBoolean("isPremium", false);

			if (premium) {
				((ImageView) findViewById(R.id.btnpremium))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.btnunlock));
			} else {
				((ImageView) findViewById(R.id.btnpremium))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.btnlock));
			}

			// Clearing the field while online triggers the TextWatcher's empty branch, which
			// restores the hint and clears suggestions.
			SearchEditText.setText("");
			SearchEditText.setEnabled(true);
			SearchEditTextBg.setEnabled(false);
			SearchEditTextBg
					.setText(getResources().getString(R.string.Find_dive_spot));
			findViewById(R.id.pager).setVisibility(View.VISIBLE);

			// A null weatherLog means populateWeathers has never run, for example after an offline
			// start.
			if (weatherLog == null) {
				getWeathersData();
			}

			if (selectedRegionId == 1)
				((ImageView) findViewById(R.id.regionImageView))
						.setImageResource(R.drawable.header_nederland);
			else if (selectedRegionId == 2)
				((ImageView) findViewById(R.id.regionImageView))
						.setImageResource(R.drawable.header_zeeland);
			else if (selectedRegionId == 3)
				((ImageView) findViewById(R.id.regionImageView))
						.setImageResource(R.drawable.header_vinkeveen);
			else if (selectedRegionId == 4)
				((ImageView) findViewById(R.id.regionImageView))
						.setImageResource(R.drawable.header_bonaire);
			else if (selectedRegionId == 5)
				((ImageView) findViewById(R.id.regionImageView))
						.setImageResource(R.drawable.header_curacao);
			else if (selectedRegionId == 6)
				((ImageView) findViewById(R.id.regionImageView))
						.setImageResource(R.drawable.header_egypt);
			else if (selectedRegionId == 7)
				((ImageView) findViewById(R.id.regionImageView))
						.setImageResource(R.drawable.header_malta);
			else
				((ImageView) findViewById(R.id.regionImageView))
						.setImageResource(R.drawable.header_none);
		}
		// Refreshes the go icon and the hint styling for the new state.
		updateTextField();
	}

	@SuppressLint("NewApi")
	private void updateTextField() {
		// The go icon shows the magnifier, scaled to 60x60, when offline or when the field is
		// empty, and the go arrow otherwise.
		ImageView btngo = (ImageView) findViewById(R.id.btngonow);
		if (isNetworkAvailable()) {

			if (SearchEditText.getText().length() == 0) {
				btngo.setImageBitmap(Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.magnify), 60, 60, false));

			} else {
				btngo.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.btngo));

			}
		} else {
			btngo.setImageBitmap(Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(getResources(),
							R.drawable.magnify), 60, 60, false));
		}

		// An empty field shows the hint in italics, or "-" when offline. Typed text is shown
		// upright, and the hint layer is blanked when offline.
		if (SearchEditText.getText().length() == 0) {
			SearchEditTextBg.setText(R.string.search_the_site);

			SearchEditTextBg.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
			SearchEditText.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
			if (isNetworkAvailable())
				SearchEditTextBg.setText(R.string.search_the_site);
			else
				SearchEditTextBg.setText("-");
		} else {
			SearchEditTextBg.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
			SearchEditText.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
			if (!isNetworkAvailable())
				SearchEditTextBg.setText("");
		}
	}

	// Like goSearch, but it adds the results to the current suggestions instead of replacing them,
	// and it has no searchComplete guard. Offline it only shows a toast.
	public void goSearchAndJump(final CharSequence text) {
		if (!isNetworkAvailable()) {
			Toast msg = Toast.makeText(getApplicationContext(),
					R.string.require_connection, Toast.LENGTH_SHORT);
			msg.show();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Gson gson = new Gson();
					String searchKeyword = text.toString();
					// Spaces are escaped by hand; no other characters are encoded before the query
					// goes into the URL.
					searchKeyword = searchKeyword.replace(" ", "%20");

					try {
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpGet httpost = new HttpGet(
								"http://api.spotfinder.example/spot/searchnames?match="
										+ searchKeyword);
						httpost.setHeader("Accept", "application/json");
						httpost.setHeader("Content-type", "application/json");
						Log.d("duikersgids-debug",
								"http://api.spotfinder.example/website/searchnames?match="
										+ searchKeyword);
						HttpResponse response = httpclient.execute(httpost);
						Reader in = new BufferedReader(new InputStreamReader(
								response.getEntity().getContent(), "UTF-8"));
						StringBuilder builder = new StringBuilder();
						char[] buf = new char[1000];
						int l = 0;
						while (l >= 0) {
							builder.append(buf, 0, l);
							l = in.read(buf);
						}
						String json = builder.toString();
						SearchResult[] searchDataArray = gson.fromJson(json,
								SearchResult[].class);
						// The shared list is changed and sorted on this worker thread. Only the
						// redraw is posted to the UI thread.
						searchResults.addAll(Arrays.asList(searchDataArray));
						Collections.sort(searchResults, new SearchComparator());
						// The post already runs on the UI thread, so the inner runOnUiThread runs
						// its runnable right away.
						SearchEditText.post(new Runnable() {
							public void run() {
								SearchAndArchive.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										searchAdapter.notifyDataSetChanged();
									}
								});
							}
						});
						Log.d("duikersgids-debug", "search Data: "
								+ (searchData == null ? "null"
										: searchData.searchname));

					} catch (Exception ex) {
						Log.d("duikersgids-debug",
								"Failed to load search data (search & jump), error: "
										+ ex);
					}
				}
			}).start();
		}
	}

	// Fetches suggestions for an already URL-encoded query and replaces the current list. It
	// records an exact single match in searchData, then searches again if the field changed while
	// the request ran. An empty query returns at once.
	public void goSearch(final CharSequence text) {

		if (text.length() <= 0)
			return;
		else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Gson gson = new Gson();

					try {
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpGet httpost = new HttpGet(
								"http://api.spotfinder.example/spot/searchnames?match="
										+ text.toString().replace(" ", "%20"));
						httpost.setHeader("Accept", "application/json");
						httpost.setHeader("Content-type", "application/json");
						Log.d("duikersgids-debug",
								"http://api.spotfinder.example/spot/searchnames?match="
										+ String.valueOf(text));
						HttpResponse response = httpclient.execute(httpost);
						Reader in = new BufferedReader(new InputStreamReader(
								response.getEntity().getContent(), "UTF-8"));
						StringBuilder builder = new StringBuilder();
						char[] buf = new char[1000];
						int l = 0;
						while (l >= 0) {
							builder.append(buf, 0, l);
							l = in.read(buf);
						}
						String json = builder.toString();
						// The stream and the client's connections are released before parsing,
						// since each call creates a new client.
						in.close();
						httpclient.getConnectionManager().shutdown();
						SearchResult[] searchDataArray = gson.fromJson(json,
								SearchResult[].class);
						// The flag is set before the UI update so the next keystroke can start a
						// request even while the results are still being drawn.
						searchComplete = true;
						// If the field was emptied meanwhile, the results are dropped; the
						// TextWatcher already cleared the list and restored the hint.
						if (SearchEditText.getText().toString().length() <= 0)
							return;
						// Reset here and set again below only on an exact single match, so more
						// than one result, or none, leaves the go button inactive.
						searchData = null;
						SearchEditText.post(new Runnable() {
							public void run() {
								SearchAndArchive.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										searchResults.clear();
										searchResults.addAll(Arrays.asList(searchDataArray));
										Collections.sort(searchResults, new SearchComparator());
										searchAdapter.notifyDataSetChanged();
										ImageView btngo = (ImageView) findViewById(R.id.btngonow);
										// Example: one result "ABC" with the field "ABC" shows the
										// go icon and records it as searchData. One result "ABCD"
										// with the same field shows the magnifier. Two results
										// leave the icon unchanged.
										if (searchResults.size() == 1) {
											if (searchResults.get(0).matchedname
													.equalsIgnoreCase(SearchEditText
															.getText()
															.toString())) {
												btngo.setImageBitmap(Bitmap
														.createScaledBitmap(
																BitmapFactory
																		.decodeResource(
																				getResources(),
																				R.drawable.btngo),
																60, 60, false));
												searchData = searchResults
														.get(0);
											} else {
												btngo.setImageBitmap(Bitmap
														.createScaledBitmap(
																BitmapFactory
																		.decodeResource(
																				getResources(),
																				R.drawable.magnify),
																60, 60, false));
												searchData = null;
											}
										}
									}
								});
							}
						});
						// text typed while this search ran is searched next
						String typed = URLEncoder.encode(SearchEditText.getText().toString(), "utf-8");
						if (typed.length() > 0 && !typed.equals(text.toString())) {
							searchComplete = false;
							goSearch(typed);
						}
						String temp;
						temp = "";
						Log.e("", "temp Name: " + temp);
					} catch (Exception ex) {
						// Resetting the flag on failure lets the next keystroke search again
						// instead of waiting forever.
						searchComplete = true;
						Log.d("duikersgids-debug",
								"Failed to load search data, error: " + ex);
					}

				}
			}).start();

		}
	}

	// Blanks the hint layer and then lets updateTextField set the right hint text and icons.
	private void emptyHint() {
		SearchEditTextBg.setText("");
		updateTextField();
		Log.d("duikersgids-debug", "emptyhint: " + SearchEditText.getText());
	}

	/* Weathers data */
	public void getWeathersData() {
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(mAdapter);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final Gson gson = new Gson();
				Evaluation[] objs;
				try {
					SharedPreferences sharedPref = getSharedPreferences(
							getPackageName(), Context.MODE_PRIVATE);
					Region selectedRegion = null;
					if (!sharedPref.getString("region", "").isEmpty())
						selectedRegion = new Gson().fromJson(
								sharedPref.getString("region", ""),
								Region.class);

					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpGet httpost = null;
					try {
						if (selectedRegion != null)
							httpost = new HttpGet(
									String.format(
											"http://api.spotfinder.example/region/%d/evaluations?lang=%s",
											selectedRegion.id,
											Language.getCurrentLanguage()));
						else
							httpost = new HttpGet(
									"http://api.spotfinder.example/spot/evaluationslist/45");
					} catch (Exception e) {

					}
					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-type", "application/json");

					HttpResponse response = httpclient.execute(httpost);
					Reader in = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					char[] buf = new char[1000];
					int l = 0;
					while (l >= 0) {
						builder.append(buf, 0, l);
						l = in.read(buf);
					}
					String json = builder.toString();

					weatherJason = json;

					objs = gson.fromJson(json, Evaluation[].class);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list is replaced on the UI thread, so receivers that later
							// insert at index 0 change this new list.
							evaluations = new ArrayList<Evaluation>(Arrays.asList(objs));
							if (!isFinishing())
								populateWeathers();
						}
					});
					// Set on the worker right after the UI update is posted, so it may become true
					// before the pager is actually rebuilt.
					weatherDataLoaded = true;
					Log.d("duikersgids-debug", "json: " + json);
				} catch (Exception ex) {
					Log.d("duikersgids-debug",
							"Failed to load weathers data, error: " + ex);
				}
			}
		}).start();
	}

	// Advances the pager by one page every given number of seconds, wrapping to the first page.
	// Example: with 3 pages at item 2, the index becomes 3, which is above 2, so it resets to 0.
	// onPause cancels the timer.
	public void startAutoSlide(final int seconds) {
		Log.d("duikersgids-debug", "startAutoSlide " + seconds);
		// A Handler made without a Looper binds to the calling thread's Looper, so this must be
		// called on the UI thread. The Timer thread then only sends messages to it.
		final Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				int viewPagerIndex = viewPager.getCurrentItem();
				viewPagerIndex++;
				if (viewPagerIndex > viewPager.getAdapter().getCount() - 1)
					viewPagerIndex = 0;
				Log.d("duikersgids-debug", "swap weather index :"
						+ viewPagerIndex + " :: "
						+ viewPager.getAdapter().getCount());
				viewPager.setCurrentItem(viewPagerIndex);

			}
		};
		slideTimer = new Timer();
		slideTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The first tick comes after one full period, and the same period is used for
				// every tick after that.
				mHandler.obtainMessage(1).sendToTarget();
			}
		}, seconds * 1000, seconds * 1000);
	}

	private Timer slideTimer;

	// Rebuilds the pager from evaluations, one SpotWeatherFragment per item with its index. Until
	// the user has touched the pager once, it also sets up the peek hint.
	private void populateWeathers() {

		Log.d("duikersgids-debug",
				String.format("populateWeathers---------- %d",
						evaluations.size()));
		// weatherLog and evaluations become the same list object, so inserts made to one are seen
		// through the other.
		this.weatherLog = evaluations;
		fragments.clear();
		viewPager.removeAllViews();
		for (int i = 0; i < evaluations.size(); i++) {
			Evaluation eva = evaluations.get(i);
			Fragment f = SpotWeatherFragment.newInstance(eva, i);
			fragments.add(f);
		}

		mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(mAdapter);

		// see if app should display swipable feature with tease
		SharedPreferences sharedPref = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		boolean didScroll = sharedPref.getBoolean(
				"didScroll", false);
		if (!didScroll) {
			viewPager.setOnTouchListener(touchListener);
			viewPager.setClipToPadding(false);
			// With clipping off, the uneven padding shifts the pages by 100 px, leaving part of a
			// neighbouring page in view until the first touch.
			viewPager.setPadding(-100, 0, 100, 0);
		}
	}

	// On the first touch, it removes the peek offset, returns to the first page and saves
	// didScroll so the hint never shows again. It returns false so the pager still handles that
	// touch.
	private View.OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			viewPager.setOnTouchListener(null);
			viewPager.setClipToPadding(false);
			viewPager.setPadding(0, 0, 0, 0);
			viewPager.setCurrentItem(0);
			SharedPreferences sharedPref = getSharedPreferences(
					getPackageName(), Context.MODE_PRIVATE);
			Editor editor = sharedPref.edit();
			editor.putBoolean("didScroll", true);
			editor.commit();
			return false;
		}

	};

	// Adds one SpotWeatherFragment per evaluation into a plain container instead of the pager,
	// each in its own committed transaction. The container's existing views are removed first.
	private void populateLogData(List<Evaluation> evaluations) {
		this.weatherLog = evaluations;

		LinearLayout container = (LinearLayout) findViewById(R.id.eval_list_container);
		container.removeAllViews();

		for (int i = 0; i < evaluations.size(); i++) {
			Evaluation eva = evaluations.get(i);
			Fragment f = SpotWeatherFragment.newInstance(eva, i);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.add(R.id.eval_list_container, f);
			ft.commit();
		}

	}

	// row view of lastPosition, only if it is currently shown on screen
	private View getLastSelectedListItem() {
		View view = null;
		if (lastPosition >= 0) {
			int wantedPosition = lastPosition;
			ListView listView = (ListView) findViewById(R.id.list);
			// Maps an adapter position to a child of the visible rows. Example: first visible
			// position 5, no headers and lastPosition 7 give child 2. Positions off screen yield
			// null.
			int firstPosition = listView.getFirstVisiblePosition()
					- listView.getHeaderViewsCount();
			int wantedChild = wantedPosition - firstPosition;
			if (wantedChild >= 0 && wantedChild < listView.getChildCount()) {
				view = listView.getChildAt(wantedChild);
			} else {
				Log.d("pnq",
						"Unable to get view for desired position, because it's not being displayed on screen.");
			}
		}
		return view;
	}

	// Only the view is marked selected; FeedItemAdapter's background choice for lastPosition is
	// not touched here.
	private void reselectLastItem() {
		View wantedView = getLastSelectedListItem();
		if (wantedView != null) {
			wantedView.setSelected(true);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("duikersgids-debug", "onDestroy: ");
		// Both receivers registered in onCreate are removed here, before any early exit.
		unregisterReceiver(receiver);
		unregisterReceiver(networkStateReceiver);

		try {
			if (!retrying) {
				GlobalState gs = (GlobalState) getApplication();
				gs.removeLocationUpdates();
				// killProcess ends the process, so when retrying is false, neither the line after
				// it nor super.onDestroy is reached.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			retrying = false;
		} catch (Exception ex) {
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.d("duikersgids-debug", "onPause: ");
		super.onPause();

		// Stops any auto-slide timer so no page changes are sent to the pager while the screen is
		// paused.
		if (slideTimer != null) {
			slideTimer.cancel();
			slideTimer.purge();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("duikersgids-debug", "onResume: ");

		try {
			// The menu is rebuilt from preferences on every resume to pick up categories or
			// favorites changed in other screens. adapter2 is created later by a UI callback from
			// GetShops, so on the first resume it may still be null; the catch logs that and moves
			// on.
			refreshMainMenu();

			adapter2.notifyDataSetChanged();
		} catch (Exception ex) {
			String mess = ex.getMessage();

			Log.d("duikersgids-debug", "Failed to load favorite from SharedPref, it may be empty"
					+ mess);

		}

		Handler myHandler = new Handler();
		// The 100 ms delay gives the list time to lay out its rows before the last one is
		// re-marked.
		myHandler.postDelayed(mMyRunnable, 100);

		ImageView btnpremium = (ImageView) findViewById(R.id.btnpremium);

		SharedPreferences prefs = getSharedPreferences(
				"com.ixlario.duikersgids", Context.MODE_PRIVATE);
		boolean premium = prefs.getBoolean("isPremium", false);

		if (premium) {

			if (isNetworkAvailable())
				btnpremium.setImageResource(R.drawable.btnunlock);
			else
				btnpremium.setImageResource(R.drawable.btnunlockgray);
		} else {
			if (isNetworkAvailable())
				btnpremium.setImageResource(R.drawable.btnlock);
			else
				btnpremium.setImageResource(R.drawable.btnlockgray);

		}
	}

	public void onClick(View v) {
		// A view tagged "9" only shows the no-connection toast instead of its action.
		if (v.getTag() != null && "9".equals(v.getTag().toString())) {
			Toast msg = Toast.makeText(getApplicationContext(),
					R.string.require_connection, Toast.LENGTH_SHORT);
			msg.show();
		} else {
			switch (v.getId()) {

			// Same code-entry flow as the premium menu button, except that a premium user gets no
			// message here.
			case R.id.btnpremium:
				SharedPreferences prefs = getSharedPreferences(
						"com.ixlario.duikersgids", Context.MODE_PRIVATE);
				boolean premium = prefs.getBoolean("isPremium", false);

				if (premium) {
					// Do nothing
				} else {

					final EditText input = new EditText(this);
					AlertDialog d = new AlertDialog.Builder(this)
							.setPositiveButton(android.R.string.ok, null)
							.setTitle(R.string.enter_code_title)
							.setMessage(R.string.enter_code_msg).setView(input)
							.setPositiveButton(getString(R.string.submit),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											String value = input.getText()
													.toString().toUpperCase();
											registerPremiumUser(value);
										}
									})
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create();
					d.show();
					((TextView) d.findViewById(android.R.id.message))
							.setLinkTextColor(getResources().getColor(
									R.color.orangeColor));
					((TextView) d.findViewById(android.R.id.message))
							.setMovementMethod(LinkMovementMethod.getInstance());

				}

				break;
			case R.id.btnspike:
				try {
					Intent act = new Intent(SearchAndArchive.this,
							GMapActivity.class);
					startActivity(act);
				} catch (Exception ex) {
					Log.d("duikersgids-debug", "Error" + ex);
				}
				break;
			// The shop list gets the current or fallback coordinates and the "main" mode.
			case R.id.btnwinkels:
				try {
					Intent act = new Intent(SearchAndArchive.this,
							ShopList.class);
					GlobalState globalState = (GlobalState) getApplication();
					LatLng latlng = globalState.getLocation();
					if (latlng == null) {
						latlng = new LatLng();
						latlng.Latitude = 52.40;
						latlng.Longitude = 5.24;
					}
					act.putExtra("mode", "main");
					act.putExtra("lat", latlng.Latitude);
					act.putExtra("lng", latlng.Longitude);
					startActivity(act);

				} catch (Exception ex) {
				}
				break;
			// Shows a cancellable progress dialog and loads the photo list of all spots on a
			// worker thread into GlobalState. It then opens PhotoActivity on the first photo
			// unless the dialog was cancelled.
			case R.id.btnfoto:
				try {
					photoMustStop = false;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing())
								return;
							GlobalState application = (GlobalState) getApplication();
							pd = ProgressDialog.show(SearchAndArchive.this,
									"Stekfotos", "Openen", true, true,
									new OnCancelListener() {
										public void onCancel(
												DialogInterface dialog) {
											photoMustStop = true;
										}
									});
							new Thread(new Runnable() {
								public void run() {
									try {
										Looper.prepare();
										DefaultHttpClient httpclient = new DefaultHttpClient();
										HttpGet httpost = new HttpGet(
												getString(R.string.dotnetserver)
														+ "/spot/all?lang="
														+ Language
																.getCurrentLanguage());
										httpost.setHeader("Accept",
												"application/json");
										httpost.setHeader("Content-type",
												"application/json");

										HttpResponse response = httpclient
												.execute(httpost);
										Reader in = new BufferedReader(
												new InputStreamReader(response
														.getEntity()
														.getContent(), "UTF-8"));
										StringBuilder builder = new StringBuilder();
										char[] buf = new char[1000];
										int l = 0;
										while (l >= 0) {
											builder.append(buf, 0, l);
											l = in.read(buf);
										}
										JSONTokener tokener = new JSONTokener(
												builder.toString());
										final Gson gson = new Gson();
										String json = builder.toString();
										SpotPhoto[] obj2 = gson.fromJson(json,
												SpotPhoto[].class);
										List<SpotPhoto> obj3 = Arrays
												.asList(obj2);
										ArrayList<SpotPhoto> photos = new ArrayList<SpotPhoto>();
										photos.addAll(obj3);
										GlobalState gs = (GlobalState) getApplication();
										gs.setPhotos(photos);

										// A cancelled dialog still lets the photos load into
										// GlobalState, but no viewer is opened.
										if (!photoMustStop) {
											Intent act = new Intent(
													SearchAndArchive.this,
													PhotoActivity.class);
											act.putExtra("index", 0);
											// An empty photo list makes get(0) throw. The catch
											// swallows that, so nothing opens.
											act.putExtra("imageUrl",
													photos.get(0).fullimageurl);
											startActivity(act);
										}
										pd.dismiss();
									} catch (Exception ex) {
										String mess = ex.getMessage();
									}
									pd.dismiss();
								}
							}).start();
						}

					});
				} catch (Exception ex) {
				}
				break;
			case R.id.btngetijde:
				try {
					Intent act = new Intent(SearchAndArchive.this,
							planner.class);
					act.putExtra("SpotName", "");
					startActivity(act);
				} catch (Exception e) {
					String val = e.getMessage();
				}
				break;
			// The region chooser needs a connection, so offline it only shows a toast.
			case R.id.btnfilter:
				if (!isNetworkAvailable()) {
					Toast msg = Toast.makeText(getApplicationContext(),
							R.string.require_connection, Toast.LENGTH_SHORT);
					msg.show();
				} else {
					// Call intent to region select here

					Intent regionList = new Intent(SearchAndArchive.this,
							RegionActivity.class);
					startActivity(regionList);
				}

				break;
			case R.id.btnbanner:
				Intent browse = new Intent(Intent.ACTION_VIEW,
						Uri.parse(banner.websiteurl));
				startActivity(browse);
				break;
			}
		}
	}

	// Posts the code and the device's ANDROID_ID as form fields. On success it stores isPremium,
	// the code and the id, then updates the icon. On any other reply it clears those values and
	// shows an error dialog. Network and parse failures are swallowed.
	protected void registerPremiumUser(final String pc) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					String android_id = Secure.getString(
							SearchAndArchive.this.getBaseContext()
									.getContentResolver(),
							Secure.ANDROID_ID);
					HttpPost httpost = new HttpPost(getString(R.string.djangoserver)
							+ "/premium/registerdevice?lang="
							+ Language.getCurrentLanguage());
					List<NameValuePair> body = new LinkedList<NameValuePair>();
					body.add(new BasicNameValuePair("code", pc));
					body.add(new BasicNameValuePair("deviceid", android_id));
					httpost.setEntity(new UrlEncodedFormEntity(body));

					HttpResponse response = httpclient.execute(httpost);
					Reader in = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					char[] buf = new char[1000];
					int l = 0;
					while (l >= 0) {
						builder.append(buf, 0, l);
						l = in.read(buf);
					}
					String json = builder.toString();
					final Gson gson = new Gson();
					final Response obj2 = gson.fromJson(json, Response.class);

					SharedPreferences prefs = getSharedPreferences(
							"com.ixlario.duikersgids", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();

					// The UI change runs only if the screen is still open, but the preferences are
					// saved either way.
					if (obj2.success == true) {
						editor.putBoolean("isPremium", true);
						editor.putString("pc", pc);
						editor.putString("tag", android_id);
						editor.commit();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!isFinishing()) {
									ImageView btnpremium = (ImageView) findViewById(R.id.btnpremium);

									if (isNetworkAvailable())
										btnpremium
												.setImageResource(R.drawable.btnunlock);
									else
										btnpremium
												.setImageResource(R.drawable.btnunlockgray);
								}
							}
						});
					} else {
						// Exact text match: only this error string gets the "already active on two
						// devices" message. Any other error text shows the invalid-code dialog,
						// which includes the entered code.
						if ("Active registrations: 2".equals(obj2.error)) {
							editor.putBoolean("isPremium", false);
							editor.putString("pc", "");
							editor.putString("tag", "");
							editor.commit();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (!isFinishing()) {
										new AlertDialog.Builder(
												SearchAndArchive.this)
												.setTitle("")
												.setMessage(
														"Deze code is reeds op 2 devices actief.")
												.setNegativeButton(
														"OK",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
															}
														}).show();
									}
								}
							});
						} else {
							editor.putBoolean("isPremium", false);
							editor.putString("pc", "");
							editor.putString("tag", "");
							editor.commit();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (!isFinishing()) {
										new AlertDialog.Builder(
												SearchAndArchive.this)
												.setTitle("")
												.setMessage(
														String.format(
																"De ingevoerde code is ongeldig: %s",
																pc))
												.setNegativeButton(
														"OK",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
															}
														}).show();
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

	// Any exception from starting the menu load is swallowed.
	private void TimerMethod() {
		try {
			GetShops();
		} catch (Exception ex) {

		}
	}

	// Shows a progress dialog on the UI thread and rebuilds mainMenu on a worker thread. It then
	// creates adapter2 over mainMenu and installs it on the menu list. Cancelling the dialog
	// closes the whole screen.
	public void GetShops() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					GlobalState application = (GlobalState) getApplication();
					pd = ProgressDialog.show(SearchAndArchive.this,
							"Categorieën", "Openen", true, true,
							new OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									SearchAndArchive.this.finish();
								}
							});
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Looper.prepare();

								// mainMenu is filled before adapter2 exists, so the adapter's
								// first draw already shows every row.
								refreshMainMenu();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (!isFinishing()) {
											adapter2 = new FeedItemAdapter(
													SearchAndArchive.this,
													R.id.CategoryName, mainMenu);
											ListView lv = (ListView) findViewById(R.id.list);
											lv.setTextFilterEnabled(true);
											lv.setAdapter(adapter2);
										}
									}
								});

							} catch (Exception ex) {
								String mess = ex.getMessage();
								Log.d("duikersgids-debug", "Error" + ex);
								Log.d("duikersgids-debug", "Error" + mess);
							}

							pd.dismiss();

						}
					}).start();
				}
			}
		});
	}

	// Returns true only when there is an active network that reports itself connected; no active
	// network gives false.
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/*
	 * Refresh main menu
	 */
	public void refreshMainMenu() {
		loadSelectedCategories();
		loadFavorite();
		loadFavoriteList();

		mainMenu.clear();
		mainMenu.addAll(favoriteList);
	}

	/*
	 * Load Selected Categories
	 */
	private void loadSelectedCategories() {
		String categories = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE).getString("selectedCategory", "");
		Type listType = new TypeToken<ArrayList<Category>>() {
		}.getType();
		try {
			selectedCategory = new Gson().fromJson(categories, listType);
			if (selectedCategory == null)
				selectedCategory = new ArrayList<Category>();
		} catch (Exception ex) {

		}
	}

	private ArrayList<Favorite> favorite = new ArrayList<Favorite>();

	// Reads the favorites JSON from its own preferences file and sorts it, which relies on
	// Favorite being Comparable. It then shows or clears the no-favorites message. When nothing is
	// stored, the catch path runs and shows the message.
	public void loadFavorite() {
		String favJson = getApplicationContext()
				.getSharedPreferences("favorites", Context.MODE_PRIVATE)
				.getString("favoriteList", null);
		Type listType = new TypeToken<ArrayList<Favorite>>() {
		}.getType();
		Gson gson = new Gson();
		try {
			favorite = gson.fromJson(favJson, listType);
			Collections.sort(favorite);

			if (favorite.size() > 0) {
				updateEmptyMsg(true);
			} else {
				updateEmptyMsg(false);
			}

		} catch (Exception ex) {
			updateEmptyMsg(false);
			Log.d("duikersgids-debug",
					"Failed to load favorite from SharedPref, it may be empty: " + ex);
		}
	}

	// true means favorites exist and blanks the message. The update runs on the UI thread, and a
	// missing view is caught and logged.
	private void updateEmptyMsg(final Boolean val) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					try {
						TextView tv = (TextView) findViewById(R.id.empty);
						if (val) {
							tv.setText("");
						} else {
							tv.setText(R.string.nofavyet);
						}
					} catch (Exception ex) {
						Log.d("duikersgids-debug", "update empty txt box: " + ex);
					}
				}
			}
		});
	}

	// Builds category rows first and favorite rows after them. currentItemCount stays 0, so each
	// part numbers its index from 1. Example: 2 categories and 3 favorites give indexes
	// "1","2","1","2","3".
	public void loadFavoriteList() {
		favoriteList.clear();
		int currentItemCount = 0;
		try {
			for (int i = 0; i < selectedCategory.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("Name", selectedCategory.get(i).name);
				map.put("Id", selectedCategory.get(i).id);
				map.put("index", new StringBuilder().append(currentItemCount + i + 1)
						.toString());
				favoriteList.add(map);
			}
			for (int i = 0; i < favorite.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("Name", favorite.get(i).name);
				map.put("Id", favorite.get(i).id);
				map.put("index", new StringBuilder().append(currentItemCount + i + 1)
						.toString());
				favoriteList.add(map);
			}

		} catch (Exception ex) {
			Log.d("duikersgids-debug", "Failed to load favoritelist, it may be empty"
					+ ex);
		}
	}

	// The menu row to highlight; -1 means none.
	private int lastPosition = -1;

	// Category rows open the spot list for that category, and later rows open the favorite spot
	// itself using the Id and Name stored in mainMenu. Opening a favorite also clears the search
	// field.
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Log.e("", "onListItemClickCalled");

		if (position >= 0) {
			/* handle catsel(selected items) select */
			if (position < selectedCategory.size()) {
				/* Launch spot list activity */
				Intent act = new Intent(SearchAndArchive.this, SpotList.class);
				act.putExtra("id", selectedCategory.get(position).id);
				act.putExtra("cat", selectedCategory.get(position).name);
				act.putExtra("IsProperty", 0);
				act.putExtra("doSubcats", 0);
				startActivity(act);
			}
			/* handle fav spot select */
			else {
				/* launch spot activity */
				Log.d("duikersgids-debug", "yyy: " + position);
				Intent spotact = new Intent(SearchAndArchive.this,
						SpotActivity.class);

				spotact.putExtra("id", (Integer) mainMenu.get(position)
						.get("Id"));
				spotact.putExtra("index", position);
				spotact.putExtra("spot", (String) mainMenu.get(position).get(
						"Name"));
				spotact.putExtra("from", "SearchAndArchive");

				v.setSelected(true);

				startActivity(spotact);

				SearchEditText.setText("");
				emptyHint();
			}
		}
	}

	// //////////////////////////////////////////////////
	// GESTURES
	// //////////////////////////////////////////////////

	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	// A rightward fling within the limits above closes the screen. Example: x from 50 to 200 (150
	// > 120), vertical drift 30 (< 250) and speed 800 (> 200) all pass, so finish runs. Any
	// exception is ignored, and false is returned so the list keeps the touch.
	class MyGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					finish();
				}
			} catch (Exception e) {
			}
			return false;
		}
	}

	// Sorts by matchedname in plain String order, so uppercase letters sort before lowercase ones.
	public class SearchComparator implements Comparator<SearchResult> {

		@Override
		public int compare(SearchResult lhs, SearchResult rhs) {
			return lhs.matchedname.compareTo(rhs.matchedname);
		}

	}

	// Reuses the menu row layout with the star hidden and shows each result's matchedname. A
	// binding error is logged, and the row is returned as it is.
	private class SearchResultAdapter extends ArrayAdapter<SearchResult> {

		public ArrayList<SearchResult> items;

		public SearchResultAdapter(Context context, int textViewResourceId,
				List<SearchResult> objects) {
			super(context, textViewResourceId, objects);
			// The cast means the list passed in must be an ArrayList.
			this.items = (ArrayList<SearchResult>) objects;
			this.setNotifyOnChange(true);
		}

		public void notifyDataSetInvalidated() {
			super.notifyDataSetInvalidated();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.categorylistrow, null);
			}
			v.findViewById(R.id.favoriteSpot).setVisibility(TextView.GONE);
			SearchResult o;
			try {
				o = items.get(position);
				if (o != null) {
					TextView text = null;

					text = (TextView) v.findViewById(R.id.CategoryName);
					text.setText(o.matchedname);
				}
			} catch (Exception ex) {
				Log.e("", "error" + ex.getLocalizedMessage());
			}

			return v;
		}
	}

	/**
	 * Broadcast receiver for newly added dive logs
	 */
	private class MyReceiver extends BroadcastReceiver {

		SearchAndArchive activity;

		public MyReceiver(SearchAndArchive maContext) {
			activity = maContext;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("",
					String.format("Log added. please refresh logs - Search Archive %d",
							evaluations.size()));
			String json = intent.getExtras().getString("evaluation");
			Evaluation evaluation = new Gson().fromJson(json, Evaluation.class);

			if (evaluation.id > 0) {
				evaluations.add(0, evaluation);

				activity.populateWeathers();
			} else {
				Log.e("", "evaluation id incorrect");
			}

		}
	}

	// Maps the current pager page to its evaluation. Premium spots need a premium user, and other
	// users get the code dialog instead. The spot opens when online, or offline only if it is
	// among the favorites.
	public void onWeatherClick() {
		int currentIndex = viewPager.getCurrentItem();
		Intent spotact = new Intent(SearchAndArchive.this, SpotActivity.class);
		Evaluation eva = weatherLog.get(currentIndex);
		Log.d("duikersgids-debug", "onWeatherClick: " + currentIndex + " : " + eva.id
				+ " : " + eva.name);

		// check if the spot is premium or not
		Boolean isFav = false;
		if (eva.spot.premium) {
			SharedPreferences prefs = getSharedPreferences(
					"com.ixlario.duikersgids", Context.MODE_PRIVATE);
			boolean premium = prefs.getBoolean("isPremium", false);

			if (!premium) {
				// not premium (show popup)
				final EditText input = new EditText(this);
				// This dialog sends the code as typed, without the upper-casing the other two code
				// dialogs apply.
				AlertDialog d = new AlertDialog.Builder(this)
						.setTitle(R.string.enter_code_title)
						.setMessage(R.string.enter_code_msg)
						.setView(input)
						.setPositiveButton(getString(R.string.submit),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String value = input.getText()
												.toString();
										registerPremiumUser(value);
									}

								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				d.show();
				((TextView) d.findViewById(android.R.id.message))
						.setLinkTextColor(getResources().getColor(
								R.color.orangeColor));
				((TextView) d.findViewById(android.R.id.message))
						.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				// premium. go the intent
				int i = 0;

				// check if this is favorite spot for offline usage
				try {
					// Scans every favorite for the spot id and does not stop at the first hit. A
					// null favorite list throws, which the catch logs, and isFav stays false.
					for (i = 0; i < favorite.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						Log.d("duikersgids-debug",
								"----" + favorite.get(i).id + " : " + eva.spot.id);

						if (favorite.get(i).id == eva.spot.id) {
							isFav = true;
						}
					}

				} catch (Exception ex) {
					Log.d("duikersgids-debug", "Failed to load favoritelist, it may be empty"
							+ ex);

				}

				// Offline, only favorite spots may open.
				if (!isNetworkAvailable() && !isFav) {
					Toast msg = Toast.makeText(getApplicationContext(),
							R.string.require_connection, Toast.LENGTH_SHORT);
					msg.show();

				} else {
					spotact.putExtra("id", eva.spot.id);
					spotact.putExtra("index", currentIndex);
					spotact.putExtra("spot", eva.spot.name);
					spotact.putExtra("from", "swipeWeatherList");
					startActivity(spotact);
				}
			}
		} else {
			// spot is not premium
			int i = 0;

			// check if this is favorite spot for offline usage
			try {
				for (i = 0; i < favorite.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					Log.d("duikersgids-debug",
							"----" + favorite.get(i).id + " : " + eva.spot.id);

					if (favorite.get(i).id == eva.spot.id) {
						isFav = true;
					}

				}

			} catch (Exception ex) {
				Log.d("duikersgids-debug", "Failed to load favoritelist, it may be empty"
						+ ex);

			}

			if (!isNetworkAvailable() && !isFav) {
				Toast msg = Toast.makeText(getApplicationContext(),
						R.string.require_connection, Toast.LENGTH_SHORT);
				msg.show();

			} else {
				spotact.putExtra("id", eva.spot.id);
				spotact.putExtra("index", currentIndex);
				spotact.putExtra("spot", eva.spot.name);
				spotact.putExtra("from", "swipeWeatherList");
				startActivity(spotact);
			}
		}
	}

	// Fetches a single evaluation by id on a worker thread and gives it the spot object of the
	// passed-in evaluation. It inserts the result at the front and rebuilds the pager on the UI
	// thread. Only protocol and I/O errors are caught here.
	public void refreshLogData(final Evaluation eval) {
		Log.e("", "calling to refresh log data");
		new Thread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpGet httpost = null;
				try {
					httpost = new HttpGet(
							String.format(
									"http://api.spotfinder.example/evaluation/byid?evaluation_id=%d&lang=%s",
									eval.id, Language.getCurrentLanguage()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				httpost.setHeader("Accept", "application/json");
				httpost.setHeader("Content-type", "application/json");

				try {
					HttpResponse response = httpclient.execute(httpost);
					Reader in = new BufferedReader(new InputStreamReader(response
							.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					char[] buf = new char[1000];
					int l = 0;
					while (l >= 0) {
						builder.append(buf, 0, l);
						l = in.read(buf);
					}
					String json = builder.toString();
					final Evaluation objs = new Gson().fromJson(json,
							Evaluation.class);
					objs.spot = eval.spot;
					// The insert happens on the worker thread. The pager is rebuilt afterwards on
					// the UI thread from the updated list.
					evaluations.add(0, objs);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							populateWeathers();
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
}
