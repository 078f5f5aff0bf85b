/*
 * Shows one spot-map image inside a slide pager and opens MapActivity when the image is tapped.
 * newInstance puts the URL, tag, orientation and access flag into the arguments bundle and sets
 * the spot fields directly on the instance. onCreateView reads the arguments and starts
 * DownloadImageTask, which fetches the image, rotates it when it is not upright, and sets it on
 * the ImageView. For favorite spots the task saves the downloaded bitmap through Favorite and, if
 * the download fails, loads the saved copy instead. When map access is not allowed, a tap goes to
 * the OnPremiumClickListener instead of MapActivity.
 */
package com.ixlario.Duikersgids;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlario.Duikersgids.Classes.Favorite;
import com.ixlario.Duikersgids.Classes.SpotMaps;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A fragment showing a single spot map image; clicking it opens the map.
 */
public class ScreenSlidePageFragment extends Fragment {
	/**
	 * The argument key for the image url.
	 */
	public static final String URL = "url";

	/**
	 * The argument key for whether map access is allowed.
	 */
	public static final String MAP_ACCESS = "mapaccess";

	/**
	 * Argument key for whether the image is upright; if the key is missing, onCreateView treats
	 * the image as upright.
	 */
	public static final String UPRIGHT = "upright";

	/**
	 * Receives taps made without map access; it may be null, in which case those taps do nothing.
	 */
	private OnPremiumClickListener onPremiumClickListener;

	public String spot_id = "";// record ID

	public Boolean favorite = false;
	public SpotMaps map;
	public String spotlatlng;
	public String filename = "";
	private String url = "";
	/**
	 * Filled from the MAP_ACCESS argument in onCreateView; setOnClickListener() can also set it to
	 * true.
	 */
	private boolean shouldAllowMapAccess;

	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (!shouldAllowMapAccess) {
				OnPremiumClicked();
				return;
			}
			Intent mapact = new Intent(getActivity(), MapActivity.class);
			mapact.putExtra("mapurl", url);
			mapact.putExtra("spot_id", spot_id);
			mapact.putExtra("favorite", favorite);
			mapact.putExtra("filename", filename);

			startActivity(mapact);
		}

	};

	/**
	 * Factory method for this fragment class.
	 */
	public static final ScreenSlidePageFragment newInstance(int tagId,
			String url, Boolean favorite, String spot_id,
			String spotlatlng, SpotMaps map, boolean shouldAllowMapAccess,
			boolean isUpright) {
		ScreenSlidePageFragment f = new ScreenSlidePageFragment();
		// The capacity of 1 is only an initial size; the bundle grows to hold all four entries.
		Bundle bdl = new Bundle(1);
		bdl.putString(URL, url);
		bdl.putInt("TAG", tagId);
		bdl.putBoolean(UPRIGHT, isUpright);
		bdl.putBoolean(MAP_ACCESS, shouldAllowMapAccess);
		f.setArguments(bdl);
		f.spot_id = spot_id;
		f.favorite = favorite;
		f.spotlatlng = spotlatlng;
		f.map = map;
		return f;

	}

	/**
	 * Empty constructor required for fragment subclasses.
	 */
	public ScreenSlidePageFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_screen_slide_page, container, false);

		ImageView view = (ImageView) rootView.findViewById(R.id.image);
		view.setTag(getArguments().getInt("TAG"));
		// A missing MAP_ACCESS argument means no map access.
		shouldAllowMapAccess = getArguments().containsKey(MAP_ACCESS) ? getArguments()
				.getBoolean(MAP_ACCESS)
				: false;
		url = getArguments().getString(URL);
		String orientation = "1";
		if (getArguments().containsKey(UPRIGHT)) {
			// The flag is turned into "1" or "0" because AsyncTask.execute takes only strings;
			// doInBackground parses it back.
			orientation = getArguments().getBoolean(UPRIGHT) ? "1" : "0";
		}
		new DownloadImageTask(view).execute(url, orientation);

		view.setOnClickListener(clickListener);

		return rootView;
	}

	@SuppressWarnings("unused")
	public void setOnClickListener() {
		{
			// Grants map access, so later taps open MapActivity instead of calling the premium
			// listener.
			shouldAllowMapAccess = true;
		}
	}

	public interface OnPremiumClickListener {
		void OnPremiumClicked();
	}

	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		// A negative angle rotates counter-clockwise; createBitmap with filter true smooths the
		// rotated pixels.
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	public void OnPremiumClicked() {
		if (onPremiumClickListener != null) {
			onPremiumClickListener.OnPremiumClicked();
		}
	}

	public void setOnPremiumClickListener(OnPremiumClickListener listener) {
		onPremiumClickListener = listener;
	}

	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			// images that are not upright get rotated
			boolean shouldRotate = Integer.valueOf(urls[1]) == 0;
			// filename is the last path segment of the URL and names the copy saved for favorites;
			// it is written on the background thread.
			filename = urldisplay
					.substring(urldisplay.lastIndexOf('/') + 1);
			Bitmap mIcon11 = null;
			try {
				int pos = urldisplay.lastIndexOf('/') + 1;
				// Only the last path segment is encoded. URLEncoder uses form encoding, which
				// turns spaces into "+", so "+" is replaced with "%20": for example ".../spot
				// map.jpg" becomes ".../spot%20map.jpg".
				URL url = new URL(urldisplay.substring(0, pos)
						+ URLEncoder.encode(urldisplay.substring(pos), "utf-8")
								.replace("+", "%20"));
				InputStream in = url.openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
				in.close();
				if (favorite) {
					Favorite.storeSpotMap(mIcon11, spot_id, filename,
							getActivity().getApplicationContext());
				}
			} catch (Exception e) {
				try {
					// When the download fails for a favorite, the locally stored map is loaded
					// instead; if that also fails, the result stays null.
					if (favorite) {
						mIcon11 = Favorite.getSpotMap(spot_id, filename,
								getActivity().getApplicationContext());
					}
				} catch (Exception ex) {

				}
				Log.e("Error", "" + e.getMessage());
				e.printStackTrace();
			}
			// Images that are not upright are turned 90 degrees counter-clockwise; a null bitmap
			// is left as is.
			if (shouldRotate && mIcon11 != null) {
				mIcon11 = RotateBitmap(mIcon11, -90);
			}
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a null result clears the image.
			bmImage.setImageBitmap(result);
		}
	}
}
