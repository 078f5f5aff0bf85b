/*
 * Shows one dive evaluation in a pager page (visibility, dive school, remarks, diver name, date
 * and spot name) and fetches a weather icon for the spot. newInstance packs the Evaluation into
 * the arguments that onCreateView reads back. The icon arrives over two background threads:
 * getWeatherInfo requests the spot's weather JSON and passes its icon URL to getBitmapFromURL,
 * which decodes the image and posts it to the UI thread. There cacheBitmap stores it in _cacheBmp
 * and updateImgView hands it to the CloudIcon view. A later onCreateView on the same instance
 * reuses _cacheBmp instead of fetching again.
 */
package com.ixlario.Duikersgids.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixlario.Duikersgids.Classes.Evaluation;
import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.R;
import com.ixlario.Duikersgids.SearchAndArchive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Date;

import nl.peldarel.guido.CloudIcon;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpotWeatherFragment extends Fragment {
	private View rootView;
	/**
	 * Weather icon kept across view re-creation; null until the first download succeeds, and
	 * onCreateView checks it to decide whether to fetch.
	 */
	private Bitmap _cacheBmp;
	
	/**
	 * The Evaluation must be Serializable to go into the arguments Bundle; index is stored, but
	 * onCreateView reads only data.
	 */
	public static SpotWeatherFragment newInstance(Evaluation data, int index) {
		SpotWeatherFragment f = new SpotWeatherFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putSerializable("data", data);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_spot_weather,
				container, false);
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// Makes the page as wide as the display, with its height following the content.
		rootView.setLayoutParams(new ViewGroup.LayoutParams(display.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
		
		Evaluation eva = (Evaluation) getArguments().getSerializable("data");
		
		// -100.0 marks unknown visibility and shows R.string.onbekend; otherwise a trailing .0 is
		// stripped, so 12.0 shows as "12 meter" and 12.5 stays "12.5 meter".
		if(eva.metersvisible == -100.0){
			((TextView) rootView.findViewById(R.id.logzicht)).setText(getResources().getString(R.string.onbekend));
		}else{
			((TextView) rootView.findViewById(R.id.logzicht)).setText(Double.valueOf(eva.metersvisible).toString().replaceAll("\\.0$", "") + " meter");
		}
		((TextView) rootView.findViewById(R.id.diveschool)).setText("");
		// Any exception here is printed, and the field keeps the empty text set just above.
		try{
			((TextView) rootView.findViewById(R.id.diveschool)).setText(eva.shop_name);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Stays empty if decoding fails, so the R.string.geen fallback below still applies.
		String remarks = "";
		try {
			if(Language.getCurrentLanguage() == "en"){
				remarks = URLDecoder.decode(eva.remarks_en, "UTF-8");
			}else{
				remarks = URLDecoder.decode(eva.remarks, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(remarks == null || remarks.length() == 0)
			remarks = getResources().getString(R.string.geen);
		String naam = eva.name;
		if(naam == null || naam.length() == 0)
			naam = getResources().getString(R.string.onbekend);
		((TextView) rootView.findViewById(R.id.lognaam)).setText(naam);
		
		((TextView) rootView.findViewById(R.id.opmerking)).setText(remarks);

		Log.e("", eva.datedive);
		// getMonth counts from 0 and getYear from 1900, hence the +1 and +1900 in the
		// day-month-year string.
		Date divedate = JsonDateToDate(eva.datedive);
		String dat = divedate.getDate() + "-" + (divedate.getMonth() + 1) + "-" + (divedate.getYear() + 1900);
		((TextView) rootView.findViewById(R.id.logdatum)).setText(dat);

		((TextView) rootView.findViewById(R.id.lblname)).setText(eva.spot.name);
		ImageView iv;
		iv = (ImageView) rootView.findViewById(R.id.arrowRight);
		// Both arrows are hidden but keep listeners that step the pager with wrap-around: with 3
		// pages, right from page 2 goes to 0 and left from page 0 goes to 2.
		iv.setVisibility(View.GONE);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ViewPager vp = (ViewPager) SpotWeatherFragment.this.getActivity().findViewById(R.id.pager);
				
				int si = vp.getCurrentItem();
				si++;
				if(si > vp.getAdapter().getCount() - 1){
					si = 0;
				}
				Log.d("duikersgids-debug", "swap weather index :" + si + " :: " + vp.getAdapter().getCount());
				vp.setCurrentItem(si);
			}
		});

		iv = (ImageView) rootView.findViewById(R.id.arrowLeft);
		iv.setVisibility(View.GONE);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ViewPager vp = (ViewPager) SpotWeatherFragment.this.getActivity().findViewById(R.id.pager);
				int si = vp.getCurrentItem();
				si--;
				if(si < 0){
					si = vp.getAdapter().getCount() - 1;
				}
				Log.d("duikersgids-debug", "swap weather index :" + si + " :: " + vp.getAdapter().getCount());
				vp.setCurrentItem(si);
			}
		});	
		
		// A bitmap cached from an earlier view is drawn at once; otherwise the two-thread download
		// starts and fills the view later.
		if(_cacheBmp == null)	
			getWeatherInfo(eva.spot.id);
		else
		{
			updateImgView();
		}
	
		LinearLayout bg = (LinearLayout) rootView.findViewById(R.id.bg);
		// Tapping the page calls onWeatherClick on the host, so the host activity must be a
		// SearchAndArchive or the cast throws.
		bg.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View arg0) {
				  ((SearchAndArchive) SpotWeatherFragment.this.getActivity()).onWeatherClick();
			  }
		});
		return rootView;
	}

	private void cacheBitmap(Bitmap myBitmap) {
		// decodeStream gives null for data it cannot decode; nothing is then cached and the view
		// gets no icon.
		if(myBitmap == null)
			return;
		_cacheBmp = myBitmap;
		updateImgView();
	}
	
	private void updateImgView(){
		Log.d("duikersgids-debug", "updateImgView: " +	_cacheBmp.getWidth() + " : " + _cacheBmp.getHeight());

		// Shape type 1 masks each 64-pixel frame with rounded corners, and the bitmap is treated
		// as a sprite sheet of such frames.
		CloudIcon img = (CloudIcon) rootView.findViewById(R.id.imageView1);
		img.setBitmap(_cacheBmp, CloudIcon.SHAPE_TYPE_1);
	}
	
	public Date JsonDateToDate(String jsonDate)
	{
	    // Takes the digits between the first "(" and ")" as epoch milliseconds: "/Date(86400000)/"
	    // gives 86400000, one day after the epoch. Without parentheses idx2 is -1 and substring
	    // throws; non-numeric contents make Long.valueOf throw.
	    int idx1 = jsonDate.indexOf("(") + 1;
	    int idx2 = jsonDate.indexOf(")");
	    String s = jsonDate.substring(idx1, idx2);
	    long l = Long.valueOf(s);
	    return new Date(l);
	}
	
	public void getBitmapFromURL(final String src) {
		Log.d("duikersgids-debug", "getBitmapFromURL: " + src);
		
		final SpotWeatherFragment self = this;
		
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url;
					url = new URL(src);
					HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					final Bitmap myBitmap = BitmapFactory.decodeStream(input);
					input.close();
					connection.disconnect();
					// Views may be changed only on the UI thread, so the result is posted through
					// the image view's message queue.
					ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView1);
					imageView.post(new Runnable() {
			            public void run() {
			               self.cacheBitmap(myBitmap);
			            }
			        });
				} catch (IOException e) {
					// On a network or read error the stack trace is printed and no image is set.
					e.printStackTrace();
				}
				
		
			}
		}).start();

	}

	private void getWeatherInfo(final int id){
		new Thread(new Runnable() {
			public void run() {
				Gson gson = new Gson();
				try {
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpGet httpost = new HttpGet("http://api.divesite-guide.example/spot/weather/" + id);
					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-type", "application/json");
					HttpResponse response = httpclient.execute(httpost);
	
					// read response
    				Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	
					StringBuilder builder = new StringBuilder();
					char[] buf = new char[1000];
					int l = 0;
					// l starts at 0, so the first append adds nothing; read returns -1 at end of
					// stream, which ends the loop before any append with it.
					while (l >= 0) {
						builder.append(buf, 0, l);
						l = in.read(buf);
					}
					in.close();
					httpclient.getConnectionManager().shutdown();
					
					String json = builder.toString();
					Log.d("duikersgids-debug", "getWeatherInfo:json: " + json);
					
					JSONObject my_json = (JSONObject) new JSONTokener(json).nextValue();
					// Starts the second thread with the JSON's icon URL; a missing "icon" key
					// throws JSONException, which is logged below.
					getBitmapFromURL(my_json.getString("icon"));
					
				} catch (Exception ex) {
					// Any failure in request, read or parse is only logged; _cacheBmp stays null,
					// so the next onCreateView tries again.
					Log.d("duikersgids-debug", "Failed to load weather data, error: " + ex);
				}
			}
		}).start();
		
	}
}
