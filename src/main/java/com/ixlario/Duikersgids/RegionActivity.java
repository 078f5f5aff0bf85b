/*
 * Shows a list of dive regions downloaded from the server and lets the user pick one. The pick is
 * stored as JSON under the "region" key of the app's shared preferences, and an empty value means
 * no region. onCreate reads the stored region into selectedRegion, attaches FeedItemAdapter to the
 * shared regions list, and starts a background thread running initRegions. That thread fetches the
 * JSON and hands the merge, sort and notify back to the UI thread. Row position 0 acts as the
 * "switch off" entry: tapping it clears the stored region, while tapping any other row stores that
 * region and closes the activity.
 */
package com.ixlario.Duikersgids;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.Classes.Region;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RegionActivity extends DuikersgidsListActivity {
	Button buttonCredentials;
	Button buttonQuit;
	String search;
	int lastPosition;
	private FeedItemAdapter adapter2 = null;
	private BroadcastReceiver networkStateReceiver;
	private ProgressDialog pd;
	String city;

	public ArrayList<String> mapshops = null;

	private ArrayList<Region> regions = new ArrayList<Region>();
	View.OnTouchListener gestureListener;
	private Region selectedRegion;
	Button optionsButton;

	private Runnable mMyRunnable = new Runnable() {

		public void run() {
			reselectLastItem();

		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity here and is still passed on to the superclass afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.regionactivitylist);
		findViewById(R.id.btn_options).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						openOptionsMenu();

					}
				});
		SharedPreferences sharedPref = getSharedPreferences(getPackageName(),
				MODE_PRIVATE);
		// An empty stored string, including the default when the key is absent, leaves
		// selectedRegion null, which the click handler and getView read as "no region".
		selectedRegion = sharedPref.getString("region", "").isEmpty() ? null
				: new Gson().fromJson(sharedPref.getString("region", ""),
						Region.class);

		adapter2 = new FeedItemAdapter(this, R.id.RegionName, regions);
		try {
			ListView lv = getListView();
			lv.setAdapter(adapter2);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterview, View v,
						int position, long id) {
					SharedPreferences sharedPref = getSharedPreferences(
							getPackageName(), MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					try {
						// Tapping the region that is already selected returns without finishing;
						// when selectedRegion is null this comparison throws, the exception is
						// swallowed, and handling falls through.
						if (selectedRegion.id == regions.get(position).id) {
							return;
						}
					} catch (Exception ex) {

					}
					// With no region stored, tapping the switch-off row changes nothing and keeps
					// the activity open.
					if (selectedRegion == null && position == 0) {

					} else {
						if (position == 0) {
							selectedRegion = null;
							editor.putString("region", "");
							// commit writes synchronously, so the value is saved before finish()
							// runs.
							editor.commit();
						} else {
							// The in-memory selection and the stored JSON are updated together so
							// both hold the same region.
							selectedRegion = regions.get(position);
							editor.putString("region",
									new Gson().toJson(regions.get(position)));
							editor.commit();
						}
						finish();
					}

				}
			});
			lv.setOnTouchListener(gestureListener);
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
		// The HTTP request in initRegions blocks, so it runs on a separate thread rather than the
		// UI thread.
		new Thread(new Runnable() {
			public void run() {
				initRegions();
			}
		}).start();
		// GAName is inherited from DuikersgidsListActivity and set here for that base class.
		GAName = "Categorieen";

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			adapter2.notifyDataSetChanged();
		} catch (Exception ex) {
			String mess = ex.getMessage();
			Log.d("duikersgids-debug",
					"Failed to load favorite from SharedPref, it may be empty"
							+ mess);
		}

		Handler myHandler = new Handler();
		// The reselect runs 100 ms later rather than immediately, which gives the list time to
		// create its row views before getLastSelectedListItem looks one up.
		myHandler.postDelayed(mMyRunnable, 100);
	}

	/**
	 * Returns the on-screen row view for lastPosition, or null when lastPosition is negative or
	 * that row is scrolled out of view.
	 */
	private View getLastSelectedListItem() {
		View wantedView = null;

		if (lastPosition >= 0) {
			int wantedPosition = lastPosition; // Whatever position you're
												// looking for

			ListView listView = getListView();

			// Get the first position displayed
			int firstPosition = listView.getFirstVisiblePosition()
					- listView.getHeaderViewsCount(); // This is the same as
														// child #0
			// Get the wanted child
			int wantedChild = wantedPosition - firstPosition;

			// Say, first visible position is 8, you want position 10, wantedChild
			// will now be 2

			if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
				Log.d("pnq",
						"Unable to get view for desired position, because it's not being displayed on screen.");

			} else {
				// Get the view
				wantedView = listView.getChildAt(wantedChild);
			}
			return wantedView;
		} else {
			return null;
		}
	}

	private void reselectLastItem() {
		View wantedView = getLastSelectedListItem();
		if (wantedView != null) {
			wantedView.setSelected(true);
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected; a null NetworkInfo
		// means no network.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public void initRegions() {
		Gson gson = new Gson();
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();

			// The current language code is sent as the lang query parameter.
			HttpGet httpost = new HttpGet(getString(R.string.djangoserver)
					+ "/website/regions?lang="
					+ Language.getCurrentLanguage());
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");
			HttpResponse response = httpclient.execute(httpost);
			Reader in = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent(), "UTF-8"));

			final StringBuilder builder = new StringBuilder();
			char[] buf = new char[1000];
			// l starts at 0, so the first pass appends nothing; each later pass appends the chunk
			// just read, and the loop stops when read returns -1 at end of stream.
			for (int l = 0; l >= 0; l = in.read(buf))
				builder.append(buf, 0, l);
			in.close();
			// Shutting down the connection manager releases the connection once the body has been
			// fully read.
			httpclient.getConnectionManager().shutdown();
			final String json = builder.toString();
	
			Region[] regionList = gson.fromJson(json, Region[].class);
			
			// This extra entry gets names in both languages but no id is set here; it is merged
			// into the list together with the server regions.
			Region switch_off_region = new Region();
			switch_off_region.name_en = "Switch off";
			switch_off_region.name_nl = "Zet uit";
	
			// The list behind the adapter is changed on the UI thread, together with the notify.
			runOnUiThread(new Runnable() {
	
				@Override
	
				public void run() {
	
					// If the activity is already finishing, the result is dropped instead of
					// touching its list and adapter.
					if (!isFinishing())
	
					{
	
						regions.add(0,switch_off_region);
						// The regions list is the adapter's backing list, so it must be changed on
						// the UI thread and followed by notifyDataSetChanged.
						regions.addAll(Arrays.asList(regionList));
						Collections.sort(regions, new CustomComparator());
						adapter2.notifyDataSetChanged();
	
					}
	
				}
	
			});
	
		} catch (final Exception ex) {
			// Any failure, whether network, I/O or JSON, is only logged, and the list keeps its
			// previous contents.
			Log.d("duikersgids-debug", "Failed to load regions, error: " + ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	public class CustomComparator implements Comparator<Region> {
		@Override
		public int compare(Region o1, Region o2) {
			// Orders regions by ascending id; Integer.compareTo avoids the overflow a plain
			// subtraction of ids could give.
			return new Integer(o1.id).compareTo(new Integer(o2.id));
		}
	}

	private class FeedItemAdapter extends ArrayAdapter<Region> implements
			Filterable {

		public FeedItemAdapter(Context context, int textViewResourceId,
				ArrayList<Region> items) {
			super(context, textViewResourceId, items);

			// Auto-notify only covers changes made through the adapter's own methods; initRegions
			// changes the list directly and therefore notifies explicitly.
			this.setNotifyOnChange(true);

		}

		@Override
		public void notifyDataSetInvalidated() {
			super.notifyDataSetInvalidated();

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused when one is given; otherwise a new row is inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.region_list_row, null);
			}
			Region region = regions.get(position);
			// Background, checkbox and selection are reset on every call because a recycled row
			// may still show the state of the region it displayed before.
			v.setBackgroundResource(R.layout.listitem_bg);
			((ImageView) v.findViewById(R.id.RegionSelect))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.checkbox_off));
			v.setSelected(false);

			if (region != null) {
				String region_name;
				// The Dutch name is shown when the current language is "nl" in any case; every
				// other language gets the English name.
				if (Language.getCurrentLanguage().equalsIgnoreCase("nl")) {
					region_name = region.name_nl;
				} else {

					region_name = region.name_en;
				}
				try {
					// Row 0 is checked when nothing is stored. For any other row with
					// selectedRegion null, the id comparison throws, is caught, and the row stays
					// unchecked.
					if (position == 0 && selectedRegion == null) {
						((ImageView) v.findViewById(R.id.RegionSelect))
								.setImageDrawable(getResources().getDrawable(
										R.drawable.checkbox_on));
						v.setSelected(true);
					} else if (region.id == selectedRegion.id) {
						((ImageView) v.findViewById(R.id.RegionSelect))
								.setImageDrawable(getResources().getDrawable(
										R.drawable.checkbox_on));
						v.setSelected(true);
						Log.d("pnq",
								lastPosition + ". " + region_name + ": "
										+ position);
					}
				} catch (Exception ex) {

				}
				// A positive parent region id marks a sub-region, shown in SubRegionName;
				// top-level regions use RegionName, and the other text view is hidden.
				if (region.id_parent_region > 0) {
					v.findViewById(R.id.SubRegionName).setVisibility(View.VISIBLE);

					v.findViewById(R.id.RegionName).setVisibility(View.GONE);
					((TextView) v.findViewById(R.id.SubRegionName))
							.setText(region_name);
				} else {
					v.findViewById(R.id.SubRegionName).setVisibility(View.GONE);

					v.findViewById(R.id.RegionName).setVisibility(View.VISIBLE);
					((TextView) v.findViewById(R.id.RegionName))
							.setText(region_name);
				}

			}
			return v;
		}
	}
}
