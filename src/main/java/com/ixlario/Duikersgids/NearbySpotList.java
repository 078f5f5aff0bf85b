/*
 * Lists nearby spots with their distances from a JSON array of Spot passed in the intent. The
 * parsed list backs the adapter, so a row's position is also its index in spots. Tapping a row
 * opens SpotActivity with the same extras Surroundings uses.
 */
package com.ixlario.Duikersgids;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixlario.Duikersgids.Classes.Spot;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The full list of nearby spots behind the "more" entry of Surroundings and SpotActivity; a tap
 * opens the spot as Surroundings does.
 */
public class NearbySpotList extends DuikersgidsListActivity {

	private ArrayList<Spot> spots = new ArrayList<Spot>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearbyspotlist);

		Bundle extras = getIntent().getExtras();
		// Gson fills a Spot[] from the "spots" string, and its elements are copied into the field
		// list that the adapter shares.
		spots.addAll(Arrays.asList(new Gson().fromJson(extras.getString("spots"), Spot[].class)));
		// SpotActivity's list starts with the spot itself
		if (extras.getBoolean("removeFirstEntry"))
			spots.remove(0);

		setListAdapter(new SpotAdapter(this, spots));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position maps straight into spots because SpotAdapter was built on this same list.
		Spot spot = spots.get(position);
		Intent intent = new Intent(NearbySpotList.this, SpotActivity.class);
		intent.putExtra("id", spot.id);
		intent.putExtra("spot", spot.name);
		intent.putExtra("from", "NearbySpots");
		intent.putExtra("index", 1);
		startActivity(intent);
	}

	private class SpotAdapter extends ArrayAdapter<Spot> {

		public SpotAdapter(Context context, ArrayList<Spot> items) {
			super(context, R.layout.nearbyspot_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, so both texts are set again on every call and no
			// earlier spot's values remain.
			View v = convertView;
			if (v == null)
				v = getLayoutInflater().inflate(R.layout.nearbyspot_item, parent, false);
			// The distance uses the default locale, so 3.456 shows as "3.5 km", or "3,5 km" under
			// a Dutch locale.
			Spot spot = getItem(position);
			((TextView) v.findViewById(R.id.nearbyspot_name)).setText(spot.name);
			((TextView) v.findViewById(R.id.nearbyspot_distance)).setText(String.format("%.1f km", spot.distance));
			return v;
		}
	}
}
