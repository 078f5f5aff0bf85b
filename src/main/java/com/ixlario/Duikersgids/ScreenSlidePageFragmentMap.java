/*
 * Builds a static map URL for a spot and shows the downloaded map image in a slide pager.
 * newInstance sizes the image from the screen dimensions and adds a marker for the selected spot
 * plus markers for other active spots decoded from JSON. It stores the URL, coordinates, spot id
 * and other-spots JSON in the arguments bundle. onCreateView starts DownloadImageTask to fetch the
 * image and makes a tap open SpotGMapActivity with the coordinates, the other-spots JSON and the
 * spot id.
 */
package com.ixlario.Duikersgids;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.ixlario.Duikersgids.Classes.Spot;
import com.ixlario.Duikersgids.Classes.SpotMaps;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A fragment showing a static map image of a spot; clicking it opens the
 * interactive map.
 */
public class ScreenSlidePageFragmentMap extends Fragment {
	/**
	 * The argument key for the static map url.
	 */
	public static final String URL = "url";
	public static final String LATLON = "latlon";
	public static final String SATELLITE = "satellite";
	public static final String OTHER_SPOTS = "otherSpots";


	public String spot_id = "";// record ID

	public Boolean favorite = false;
	public SpotMaps map;
	public String spotlatlng;
	public String filename = "";
	public String otherSpotsJson;
	

	/**
	 * Factory method for this fragment class.
	 */
	public static final ScreenSlidePageFragmentMap newInstance(int tagId,
			String maplatlon, int width, int height, boolean favorite,
			SpotMaps map, String spot_id, boolean satellite,
			String otherSpots) {
		// scale the width so that the height fits the 640 pixel maximum
		double ratio = 640.0 / (height - 120);
		int actWidth = (int) Math.round(width * ratio);
		
		ScreenSlidePageFragmentMap f = new ScreenSlidePageFragmentMap();
		Bundle bdl = new Bundle(1);
		String sMaptype = "map";
		if (satellite) {
			sMaptype = "satellite";
		}
		String otherMarkers = "";
		if (otherSpots != null) {
			Spot[] spots;
			spots = new Gson().fromJson(otherSpots, Spot[].class);
			List<Spot> spotsArray = Arrays.asList(spots);
			int count = 0;
			for (Spot spot : spotsArray) {
				// spot_id must be a numeric string; Integer.valueOf throws otherwise, here and
				// again where the bundle is filled.
				if (spot.id == Integer.valueOf(spot_id) || !spot.active) {
					continue; // do not add spot for which map is loading, or if spot is inactive
				}

				otherMarkers = otherMarkers
						+ "&markers=icon:http://api.reefmap.example/images/res/spot15.png%7C"
						+ String.format(Locale.US, "%.4f,%.4f", spot.lat, spot.lng);
				count++;
				// The count is checked after appending, so at most 101 other-spot markers are
				// added before the loop stops.
				if (count > 100) {
					break;
				}
			}
		}

		// The selected spot is both the map center and a marker with its own icon; zoom is fixed
		// at 12.
		String url = "http://maps.googleapis.com/maps/api/staticmap?center="
				+ maplatlon
				+ "&markers=icon:http://api.reefmap.example/images/res/spot_selected15.png%7C"
				+ maplatlon + otherMarkers + "&zoom=" + "12" + "&size="
				+            actWidth + "x"
				+ 640 + "&maptype=" + sMaptype + "&sensor=true";
		Log.d("", url);
		bdl.putString(ScreenSlidePageFragmentMap.URL, url);
		bdl.putString(ScreenSlidePageFragmentMap.LATLON,maplatlon);
		bdl.putBoolean(ScreenSlidePageFragmentMap.SATELLITE,satellite);
		bdl.putInt("TAG", tagId);
		bdl.putString(ScreenSlidePageFragmentMap.OTHER_SPOTS, otherSpots);
		// The spot id is stored as an int so the tap handler can pass it to SpotGMapActivity
		// without parsing again.
		bdl.putInt("spotid",Integer.valueOf(spot_id));
		f.setArguments(bdl);

		
		f.favorite = favorite;
		f.map = map;
		f.spot_id = spot_id;
		f.spotlatlng = maplatlon;
		f.otherSpotsJson = otherSpots;
		return f;

	}

	/**
	 * Empty constructor required for fragment subclasses.
	 */
	public ScreenSlidePageFragmentMap() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_screen_slide_page, container, false);

		final ImageView view = (ImageView) rootView.findViewById(R.id.image);
		view.setTag(getArguments().getInt("TAG"));
		final String url = getArguments().getString(URL);
		final String latlon = getArguments().getString(LATLON);
		getArguments().getBoolean(SATELLITE);
		final String otherSpots = getArguments().getString(OTHER_SPOTS);
		// Every value the tap handler needs comes from the arguments bundle rather than the
		// instance fields.
		final int spotId = getArguments().getInt("spotid");
		
		new DownloadImageTask(view).execute(url);
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent mapact = new Intent(getActivity(), SpotGMapActivity.class);
				mapact.putExtra("latlon", latlon);
				mapact.putExtra("lat", latlon);
				mapact.putExtra("lng", latlon);
				mapact.putExtra("otherSpots", otherSpots);
				mapact.putExtra("spot_id", spotId);

				startActivity(mapact);
			}

		};
		view.setOnClickListener(clickListener);
		return rootView;
	}

	

	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try {
				// The URL is opened exactly as newInstance built it, with no further encoding.
				InputStream in = new URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				// On any failure the bitmap stays null and onPostExecute clears the image.
				Log.e("Error", "" + e.getMessage());
				e.printStackTrace();
			}
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
		 
	}
}
