/*
 * Shows one photo from the list that GlobalState holds, starting at the "index" extra. It sets the
 * photo's name and star image and downloads the image on a background task. The previous and next
 * buttons move the index within the list's bounds and show that photo the same way.
 */
package com.ixlario.Duikersgids;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlario.Duikersgids.Classes.SpotPhoto;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shows one photo of the list the caller put in GlobalState, with its name and stars; the
 * buttons move to the previous or next photo.
 */
public class PhotoActivity extends DuikersgidsActivity implements View.OnClickListener {

	private ArrayList<SpotPhoto> photos;
	private int index = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);

		photos = ((GlobalState) getApplication()).getPhotos();
		// The index must point into the list GlobalState holds, because showPhoto reads
		// photos.get(index) right away.
		index = getIntent().getExtras().getInt("index");

		findViewById(R.id.btnprev).setOnClickListener(this);
		findViewById(R.id.btnnext).setOnClickListener(this);

		// The first image URL comes from the "imageUrl" extra, and later moves use the photo's own
		// fullimageurl.
		showPhoto(getIntent().getExtras().getString("imageUrl"));
	}

	private void showPhoto(String url) {
		SpotPhoto photo = photos.get(index);
		((TextView) findViewById(R.id.photoname)).setText(photo.name);
		try {
			// The average vote picks the drawable, for example 14 stars over 4 votes gives 3.5,
			// which rounds to 4 and selects "star4"; any exception here leaves the star image
			// unchanged.
			int res = getResources().getIdentifier("star" + Long.valueOf(Math.round(photo.starcount / 1.0 / photo.starvotes)).intValue(), "drawable", getPackageName());
			((ImageView) findViewById(R.id.photostars)).setImageResource(res);
		} catch (Exception ex) { ex.getMessage(); }

		// the placeholder shows until this photo arrives
		ImageView iv = (ImageView) findViewById(R.id.photoimage);
		// The icon replaces the previous photo so it does not show under the new name while the
		// download runs.
		iv.setImageResource(R.drawable.icon);
		new DownloadImageTask(iv).execute(url);
	}

	private void move(int step) {
		// At either end a step that would leave the list does nothing; for example at index 0,
		// move(-1) keeps index 0.
		if (index + step < 0 || index + step >= photos.size())
			return;
		index += step;
		showPhoto(photos.get(index).fullimageurl);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnprev:
			move(-1);
			break;
		case R.id.btnnext:
			move(1);
			break;
		}
	}

	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * A failed download returns null, and onPostExecute then leaves the placeholder in place.
		 */
		protected Bitmap doInBackground(String... urls) {
			Bitmap mIcon11 = null;
			try {
				InputStream in = new URL(urls[0]).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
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
