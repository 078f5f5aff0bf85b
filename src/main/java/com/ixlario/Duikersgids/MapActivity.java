/*
 * Shows one spot map full-screen, downloading it from the "mapurl" extra on a background task. If
 * the download or decoding throws and the spot is a favorite, it reads the stored map for spot_id
 * and filename instead.
 */
package com.ixlario.Duikersgids;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.ixlario.Duikersgids.Classes.Favorite;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One spot map shown over the whole screen; a favorite falls back to the copy stored by
 * ScreenSlidePageFragment when the download fails.
 */
public class MapActivity extends DuikersgidsActivity {

	private String spot_id;
	private String filename;
	private boolean favorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

		// spot_id and filename are kept only for the offline fallback in doInBackground.
		Bundle extras = getIntent().getExtras();
		spot_id = extras.getString("spot_id");
		filename = extras.getString("filename");
		favorite = extras.getBoolean("favorite");

		new DownloadImageTask((ImageView) findViewById(R.id.mapimage)).execute(extras.getString("mapurl"));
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
				// only the last path segment is encoded, as ScreenSlidePageFragment does
				int pos = urldisplay.lastIndexOf('/') + 1;
				// For ".../maps/Kaart 1.jpg", the last segment encodes to "Kaart+1.jpg" and then
				// to "Kaart%201.jpg"; a literal "+" in the name is already encoded as "%2B", so
				// the replace only affects spaces.
				URL url = new URL(urldisplay.substring(0, pos)
						+ URLEncoder.encode(urldisplay.substring(pos), "utf-8").replace("+", "%20"));
				InputStream in = url.openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				// Any exception, including a malformed URL, takes this branch, and for a
				// non-favorite the result stays null.
				if (favorite)
					mIcon11 = Favorite.getSpotMap(spot_id, filename, getApplicationContext());
				Log.e("Error", "" + e.getMessage());
			}
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null)
				bmImage.setImageBitmap(result);
		}
	}
}
