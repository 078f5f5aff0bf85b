/*
 * Builds the detail screen for one spot from the Spot object passed in the intent. It shows the
 * name, then a bold label and a value for each non-empty descriptive field, added to a
 * LinearLayout in a fixed order. It then loads the spot's full image on a background task. When
 * that download throws and the screen was opened for a favorite, it shows the copy stored under
 * the spot's id instead.
 */
package com.ixlario.Duikersgids;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlario.Duikersgids.Classes.Favorite;
import com.ixlario.Duikersgids.Classes.Spot;

import java.io.InputStream;
import java.net.URL;

/**
 * The descriptive fields of one spot with its image; a favorite falls back to the image
 * Favorite.storeSpotImage saved when the download fails.
 */
public class InfoActivity extends DuikersgidsActivity {

	private Spot spot;
	private String spot_id;
	private boolean favorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		// "Spot" carries the whole Spot object, while "id" is turned into a string key for the
		// stored favorite image, for example 3 becomes "3".
		spot = (Spot) getIntent().getExtras().get("Spot");
		spot_id = "" + getIntent().getExtras().get("id");
		favorite = getIntent().getExtras().getBoolean("Favorite");

		((TextView) findViewById(R.id.infoname)).setText(spot.name);

		// labels in R.array.info_labels follow the order of these fields; empty fields are left out
		String[] labels = getResources().getStringArray(R.array.info_labels);
		String[] values = { spot.description, spot.kind, spot.address, spot.access, spot.accessdistance,
				spot.parking, spot.depth, spot.visibility, spot.current, spot.tide, spot.water, spot.bottom,
				spot.life, spot.facilities, spot.permit, spot.suitability, spot.other_recreation,
				spot.emergency_number, spot.alert, spot.remarks };

		LinearLayout container = (LinearLayout) findViewById(R.id.infoContainer);
		// The same i indexes labels and values, and an empty field is skipped with continue rather
		// than removed, so the label for values[7] is always labels[7]; info_labels needs at least
		// 20 entries.
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null || values[i].length() == 0)
				continue;
			TextView label = new TextView(this);
			label.setText(labels[i]);
			label.setTypeface(Typeface.DEFAULT_BOLD);
			// The 12-pixel top padding separates each label from the value before it.
			label.setPadding(0, 12, 0, 0);
			container.addView(label);

			TextView value = new TextView(this);
			value.setText(values[i]);
			container.addView(value);
		}

		// The download runs on a background thread, and only onPostExecute touches the ImageView.
		new DownloadImageTask((ImageView) findViewById(R.id.infoimage)).execute(spot.fullimageurl);
	}

	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			Bitmap mIcon11 = null;
			try {
				InputStream in = new URL(urls[0]).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				// offline, a favorite shows the copy saved with it
				if (favorite)
					mIcon11 = Favorite.getInfoBitmap(spot_id, getApplicationContext());
				Log.e("Error", "" + e.getMessage());
			}
			return mIcon11;
		}

		/**
		 * A null bitmap, from a failed download with no stored copy, leaves whatever image the
		 * layout sets.
		 */
		protected void onPostExecute(Bitmap result) {
			if (result != null)
				bmImage.setImageBitmap(result);
		}
	}
}
