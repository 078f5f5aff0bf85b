/*
 * Lets a diver submit an evaluation of a dive spot: visibility, water temperature at a depth, a
 * star rating, the dive date, a name and a remark. The spot is either passed in through the intent
 * extra "Spot" or picked from a live name search that queries the server as the user types. Each
 * picker button opens a matching spinner through performClick, and the spinner's listener writes
 * the chosen value back onto the button. Sending checks every field, then posts a form on a worker
 * thread, reads back the new evaluation's id, fetches that record, broadcasts it as JSON and
 * finishes. Worker threads and UI callbacks share selectedSpotId, spot, the date fields and the
 * searchComplete and shouldSearch flags.
 */
package com.ixlario.Duikersgids;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixlario.Duikersgids.Classes.DiveSchool;
import com.ixlario.Duikersgids.Classes.Evaluation;
import com.ixlario.Duikersgids.Classes.Language;
import com.ixlario.Duikersgids.Classes.SearchResult;
import com.ixlario.Duikersgids.Classes.Spot;
import com.ixlario.Duikersgids.adapter.CustomSpotAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class EvaluateActivity extends DuikersgidsActivity implements android.view.View.OnClickListener {
	
	/**
	 * Depth spinner. Its item is joined to the temperature text by tempSelected, and on send the
	 * text after the em dash is parsed as the depth.
	 */
	private Spinner spdiepte;

	/**
	 * Opens the temperature dropdown. The temperature button calls this after setting triggertemp,
	 * so the next temperature selection also opens the depth spinner.
	 */
	private void showWaterTemp() {
		spwatertemperatuur.performClick();
	}
	/**
	 * Chains the depth dropdown after a temperature choice. The spinners report their first
	 * selection while onCreate sets them up; triggertemp is still false then, so the depth
	 * dropdown does not open by itself on start. Once the button has been pressed, the flag is
	 * never cleared.
	 */
	private void showDepth() {
		if (triggertemp) {
			spdiepte.performClick();
		}
	}
	/**
	 * Spot being rated. It comes from the intent extra or is built from a picked search result,
	 * and it is copied onto the Evaluation before the broadcast.
	 */
	private Spot spot                 = null;
	private Spinner spzicht           = null;
	private Spinner spwatertemperatuur= null;
	private Spinner spduikerstewater  = null;
	private Spinner spparkeerplaats   = null;
	private Spinner spwaardering      = null;
	private Spinner spspotname = null;
	private Boolean prev_act_home = false;
	/**
	 * -1 means no spot chosen yet. The send validation refuses to post while it is -1.
	 */
	private Integer selectedSpotId = -1;


	/**
	 * Builds the temperature button label from the temperature item with the Water_temperatuur
	 * text removed, plus " @ " and the depth item. When the depth item equals the onbekend string,
	 * the depth part is left off. For example, temperature "X" and depth "D" give "X @ D", while
	 * temperature "X" with an unknown depth gives just "X".
	 */
	private void tempSelected() {
		String s= ((String)spdiepte.getSelectedItem()).equalsIgnoreCase(getResources().getString(R.string.onbekend)) ? "" : " @ "+(String)spdiepte.getSelectedItem(); 
		mTempPicker.setText(((String) spwatertemperatuur.getSelectedItem()).replace(getResources().getString(R.string.Water_temperatuur), "") + s);
	}
	/**
	 * Puts the visibility item on its button with the zicht text removed.
	 */
	private void zichtSelected() {
			String d = ((String) spzicht.getSelectedItem()).replace(getResources().getString(R.string.zicht), "");;
			mZichtPicker.setText(d);
	
	}
	/**
	 * Turns the rating position into asterisks: 3 gives "***". Position 0 shows the placeholder
	 * item's own text, and a position above 5 leaves the label empty. The same position is later
	 * sent as the stars value.
	 */
	private void waarderingSelected()
	{
		Integer stars = spwaardering.getSelectedItemPosition();
		
		String d = "";
		switch (stars)
		{
		case 0:
			d = ((String)spwaardering.getSelectedItem());
			break;
			
		case 1: d = "*";
				break;
				
		case 2: d = "**";
			break;
			
		case 3: d = "***";
			break;
			
		case 4: d="****";
			break;
			
		case 5: d = "*****";
			break;
		}
		
		mWaarderingPicker.setText(d);

	}
	/**
	 * Maps an index into spotArray to its id. -1 clears the choice; index 0 also gives -1 once
	 * getSpotList has inserted its placeholder there.
	 */
	private void spotSelected(int index) {
		if (index == -1) {
			selectedSpotId = -1;
		} else {
			selectedSpotId = spotArray.get(index).id;
		}
	}
	
	/**
	 * spotArray and spotNameList are kept index-aligned: getSpotList adds to both in the same
	 * order and puts its placeholder at index 0 in both.
	 */
	private ArrayList<Spot> spotArray  = new ArrayList<Spot>();
	private ArrayList<String> spotNameList = new ArrayList<String>();

	/**
	 * Orders spots by name with String.compareTo. The comparison is case-sensitive, so upper-case
	 * names sort before lower-case ones.
	 */
	public class CustomComparator implements Comparator<Spot> {
	    @Override
	    public int compare(Spot o1, Spot o2) {
	        return o1.name.compareTo(o2.name);
	    }
	}

	public class MyOnItemSelectedListener implements OnItemSelectedListener {
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	}
	
	/**
	 * Search input. It stays null when a spot was passed in, because the search branch of onCreate
	 * never runs then.
	 */
	private EditText SearchEditText;
	/**
	 * Disabled field drawn behind the search input; it only shows hint text, such as
	 * Find_dive_spot, while the input is empty.
	 */
	private EditText SearchEditTextBg;

	
	/**
	 * Progress dialog shown while an evaluation is sent; the worker threads dismiss it when they
	 * end.
	 */
	private ProgressDialog pd = null;
	/**
	 * Only DATE_DIALOG_ID is built by onCreateDialog. Any other id, including TEMP_DIALOG_ID,
	 * yields null.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int TEMP_DIALOG_ID = 1;
	/**
	 * Set by the temperature button; showDepth opens the depth spinner only while it is true.
	 */
	private boolean triggertemp = false;

	private TextView mDateDisplay;
	private Button mPickDate;
	private Button mTempPicker;
	private Button mZichtPicker;
	private Button mWaarderingPicker;
	/**
	 * The date of the dive. mMonth is 0-based like Calendar.MONTH. All three start at today and
	 * are replaced by the date picker.
	 */
	private int mYear;
	private int mMonth;
		
	private int mDay;
	/**
	 * Binds the views and builds the layout for one of two modes: a spot passed in, or spot
	 * search. It then fills the four spinners and wires each button to its spinner. The search
	 * adapter is created before emptyHint runs, because emptyHint notifies it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluate);
		
		// Overlay shown behind the empty search field. Tapping it hides it, closes the keyboard
		// and drops focus from the search input. The null check matters because the input is only
		// bound in search mode.
		bgView=(LinearLayout)findViewById(R.id.bgView);
		bgView.setVisibility(View.GONE);
		bgView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				bgView.setVisibility(View.GONE);   
			    
				View view2 = EvaluateActivity.this.getCurrentFocus();
				if (view2 != null) {  
				   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				   imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
					if(SearchEditText != null && SearchEditText.isFocused()) {
						SearchEditText.clearFocus();
					}
				}
			}
		});

		// Starts the dive-school download on its own thread. It runs alongside the rest of setup.
		searchDiveschools();
		
		// Without extras getExtras() returns null, and without a "Spot" extra spot.id throws.
		// Either exception is caught here, which leaves spot null and selectedSpotId at -1, so the
		// search mode is used.
		try {
		 spot = (Spot) this.getIntent().getExtras().get("Spot"); 
		 prev_act_home = this.getIntent().getExtras().getBoolean("home_screen", false);
		 selectedSpotId = spot.id;
		} catch (Exception ex) {
			ex.getMessage();
		}

		// No spot given: show the search layout and hide the fixed spot name.
		if (spot == null) 
		{
			findViewById(R.id.searchLayout).setVisibility(LinearLayout.VISIBLE);
			findViewById(R.id.spotname).setVisibility(LinearLayout.GONE);
			this.spspotname = (Spinner)this.findViewById(R.id.spSpotName);
			
			searchResultListView=(ListView)findViewById(R.id.searchResults);
			searchAdapter = new SearchResultAdapter(this,R.id.CategoryName,searchResults);
			searchResultListView.setAdapter(searchAdapter);
			
			// Picking a search result fills the field with its name and stores its id as the
			// chosen spot. shouldSearch is cleared first, so the onTextChanged call caused by
			// setText only turns the flag back on and starts no new request.
			searchResultListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				shouldSearch=false;
				searchData=searchResults.get(position);
				SearchEditText.setText(searchData.matchedname);
				((ImageView)findViewById(R.id.btngonow)).setImageResource(R.drawable.btngo);
				searchResults.clear();
				searchAdapter.notifyDataSetChanged();
				View view2 = EvaluateActivity.this.getCurrentFocus();
				if (view2 != null) {  
				   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				   imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
					SearchEditText.clearFocus();
				}
				selectedSpotId = searchData.id;
				// A Spot is created when none came with the intent, so that evaluate.spot carries
				// the picked id and name.
				if (spot == null) {
					spot = new Spot();
				}
				spot.id = selectedSpotId;
				spot.name = searchData.matchedname;
				
			}
		    	
		    });	
			SearchEditText=(EditText)findViewById(R.id.searchTxt);
			SearchEditTextBg=(EditText)findViewById(R.id.searchTxtBG);
			SearchEditTextBg.setEnabled(false);
			SearchEditText.clearFocus();
			// Sets the first icon and hint. It must run after both search fields and searchAdapter
			// exist.
			emptyHint();
			// The overlay shows only while the search field has focus and is empty.
			SearchEditText.setOnFocusChangeListener(new OnFocusChangeListener(){
				 
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						if (SearchEditText.getText().toString().length()>0) {
							bgView.setVisibility(View.GONE);
						} else {
							bgView.setVisibility(View.VISIBLE);
						}
						
					} else {
						bgView.setVisibility(View.GONE);
					}
				} 
            });


			// AllCaps turns typed letters to upper case before the text watcher sees them, so
			// searches are sent in upper case.
			SearchEditText.setFilters(new InputFilter[] {
				    new InputFilter.AllCaps()
				});
			// Returning false leaves the keyboard action to the default handling.
			SearchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
					return false;
				}});
				
	        SearchEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void afterTextChanged(Editable arg0) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				// Runs on every edit, but only while a network is available; offline, edits just
				// log, and earlier results stay listed. Non-empty text is URL-encoded and searched
				// through the same gate as goSearch. Empty text restores the hint, clears the
				// results and shows the overlay.
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String searchString = null;
					
					if (isNetworkAvailable()) {
						if (s.length()>0) {
							Log.e("", String.format("Text has string %s", s));
							SearchEditTextBg.setText("");
							bgView.setVisibility(View.GONE);
							try {
								searchString = URLEncoder.encode(s.toString(),"utf-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							
							// Only one search runs at a time: searchComplete is cleared here and
							// set back by the worker when its request ends; after a reply, text
							// typed meanwhile is searched next.
							if(shouldSearch && searchComplete) {
								searchComplete = false;
								goSearch(searchString);
							}
							else
								shouldSearch=true;

						} else {
							Log.e("", "Text is empty");
							SearchEditTextBg.setText(getResources().getString(R.string.Find_dive_spot));
							
							searchResults.clear();
							searchAdapter.notifyDataSetChanged();
						
							bgView.setVisibility(View.VISIBLE);
						}
					}
					Log.d("duikersgids-debug", ": "+SearchEditText.getText());
				}
			});
            
                
		}
		else 
		{
			// Spot passed in: only its name is shown. The search field, list and their listeners
			// are never set up in this mode.
			findViewById(R.id.searchLayout).setVisibility(LinearLayout.GONE);
			findViewById(R.id.spotname).setVisibility(LinearLayout.VISIBLE);
			((TextView)findViewById(R.id.spotname)).setText(spot.name);

		}

		// Each spinner gets its items from a string array, starts on item 0 and updates its button
		// label when the selection changes.
		spzicht           = (Spinner) findViewById(R.id.spzicht);
		ArrayAdapter<CharSequence> spzichtadapter = ArrayAdapter.createFromResource(this,
		        R.array.Zichten, R.layout.spinner_item);
		spzichtadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spzicht.setAdapter(spzichtadapter);
		spzicht.setSelection(0);
		spzicht.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				zichtSelected();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				zichtSelected();

			}
		});
		
		// The temperature spinner's listener sets no label itself. It opens the depth spinner, and
		// the depth choice then writes the combined label through tempSelected.
		spwatertemperatuur  = (Spinner) findViewById(R.id.spwatertemperatuur);
		ArrayAdapter<CharSequence> spwatertemperatuuradapter = ArrayAdapter.createFromResource(this,
		        R.array.Watertemperaturen, R.layout.spinner_item);
		spwatertemperatuuradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spwatertemperatuur.setAdapter(spwatertemperatuuradapter);
		spwatertemperatuur.setSelection(0);
		spwatertemperatuur.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
			showDepth();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				showDepth();
			}

		});

		// Depth selections, including the first one made during setup, rebuild the
		// temperature-at-depth label.
		spdiepte = (Spinner) findViewById(R.id.spdiepte);
		ArrayAdapter<CharSequence> spdiepteadapter = ArrayAdapter.createFromResource(this,
		        R.array.Waterdiepten, R.layout.spinner_item);
		spdiepteadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spdiepte.setAdapter(spdiepteadapter);
		spdiepte.setSelection(0);
		spdiepte.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
			tempSelected();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				tempSelected();
			}

		});

		// Rating spinner; its position is both the label's star count and the submitted stars
		// value.
		spwaardering        = (Spinner) findViewById(R.id.spwaardering);
		ArrayAdapter<CharSequence> spwaarderingadapter = ArrayAdapter.createFromResource(this,
		        R.array.WaarderingItems, R.layout.spinner_item);
		spwaarderingadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spwaardering.setAdapter(spwaarderingadapter);
		spwaardering.setSelection(0);
		spwaardering.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				waarderingSelected();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				waarderingSelected();
				
			}
		});

		
		// Keeps the soft keyboard closed when the screen opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Button btnverstuur = (Button)findViewById(R.id.btnverstuur);
		btnverstuur.setOnClickListener(this);
		 
		mTempPicker = (Button)findViewById(R.id.btntempatdepth);
		mTempPicker.setOnClickListener(new OnClickListener() {

            @Override
			public void onClick(final View v) {
                // The flag is set before the dropdown opens, so the coming temperature choice
                // leads on to the depth spinner.
                triggertemp=true;
                showWaterTemp();
            }
		});
		
		mZichtPicker = (Button)findViewById(R.id.btnzicht);
		mZichtPicker.setOnClickListener(new OnClickListener() {

            @Override
			public void onClick(final View v) {
                    spzicht.performClick();
            }
		});
		
		mWaarderingPicker = (Button)findViewById(R.id.btnwaardering);
		mWaarderingPicker.setOnClickListener(new OnClickListener() {

            @Override
			public void onClick(final View v) {
                    spwaardering.performClick();
            }
		});
		
		
		mPickDate = (Button) findViewById(R.id.spdatumduik);
		mPickDate.setOnClickListener(new OnClickListener() {

            @Override
			public void onClick(final View v) {
                showDialog(DATE_DIALOG_ID);
            }
		});

		// The date fields default to today, but the button text only changes once a date is
		// picked. Validation rejects a send while the text still equals the datum_duik string.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		EditText opm = (EditText)findViewById(R.id.opmerking);
		// Keeps the counter next to the remark field up to date; 25 typed characters show 115.
		TextWatcher mTextEditorWatcher = new TextWatcher() {
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    
		    }

		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }

		    public void afterTextChanged(Editable s) {
		        // remaining characters of the 140 allowed
		        ((TextView) findViewById(R.id.tvCounter)).setText(String.valueOf(140 - s.length()));
		    }
		};
		opm.addTextChangedListener(mTextEditorWatcher);
	}
	/**
	 * Outcome of the last send, written by the send worker. It becomes false on a "BAD FORMAT"
	 * reply or on any exception, and true after a reply has been parsed.
	 */
	public Boolean sended = true;	


	/**
	 * Writes day-month-year without zero padding. For example, mDay 7 and mMonth 2 give "7-3-"
	 * followed by the year.
	 */
	private void updateDisplay() {
		mPickDate.setText(new StringBuilder()
		// Month is 0 based so add 1
		.append(mDay).append("-").append((mMonth + 1)).append("-")
		.append(mYear));
	}

	/**
	 * Stores the picked date and refreshes the button text.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = 
		new DatePickerDialog.OnDateSetListener() {
        @Override
		public void onDateSet(DatePicker view, int year, 
								int monthOfYear,int dayOfMonth) 
        {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
        }
    };  

/**
 * Builds the date picker on the stored date. Its maximum is the current time, so a future dive
 * date cannot be chosen.
 */
@Override
protected Dialog onCreateDialog(int id) {
	Dialog dd = null;
    switch (id) {
    case DATE_DIALOG_ID:
    	Calendar c = Calendar.getInstance();
    	dd = new DatePickerDialog(this,
                    mDateSetListener,
                    mYear, mMonth, mDay);
    	
    	((DatePickerDialog) dd).getDatePicker().setMaxDate(c.getTimeInMillis());
    	break;
        
    default :
    	dd = null;
    	break;
    }
    
    return dd;
}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class spotArrayAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items = null;
		public spotArrayAdapter(Context context, int textViewResourceId,
				ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (null == v) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.spinner_item, null);	
			}
			
			String spot = spotNameList.get(position);
			Log.e("", String.format("Spot name: %s", spot));
			if (spot != null)
			{
				((TextView) v.findViewById(R.id.textview)).setText("crap");
				if (position == 0)
				{
					((TextView)v.findViewById(R.id.textview)).setVisibility(View.GONE);
				}
				
			}
			
			 
			return v;
		}	
	}
	
	/**
	 * Binds the spot spinner to spotNameList and downloads every spot on a worker thread. Spots
	 * are sorted by name and only active ones are kept, which preserves the sorted order. Back on
	 * the UI thread a placeholder with id -1 is put first in both lists, and the selection is
	 * reset to none. Any failure is swallowed, so neither the placeholder nor the hiding of
	 * evaluate_bg happens then.
	 */
	private void getSpotList() {
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spotNameList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spspotname.setAdapter(adapter);
		
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
		        try{
		            //   Initialize References
		        	DefaultHttpClient httpclient = new DefaultHttpClient();
		            
		            HttpGet httpost;
		            // The lang query takes the app's current language code.
		            httpost =  new HttpGet(String.format("http://api.spotguide.example/website/allspots/?lang=%s", Language.getCurrentLanguage())); 
		            
		            //  Set http header
		            httpost.setHeader("Accept","application/json");
		            httpost.setHeader("Content-type", "application/json");
		            
		            //  Do request

		            HttpResponse response = httpclient.execute(httpost);
		            // Starting with l at 0 makes the first append empty. Each later pass appends
		            // up to 1000 characters until read returns -1; a 2500-character body arrives
		            // as 1000, 1000 and 500.
		            Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		            StringBuilder builder = new StringBuilder();
		            char[] buf = new char[1000];
		            int l = 0;

		            while (l >= 0) {
		                builder.append(buf, 0, l);
		                l = in.read(buf);
		            }            
		            String json = builder.toString();
		    		Gson gson = new Gson();
		    		Spot[] objs = gson.fromJson(json, Spot[].class);
		    		
		    		CustomComparator c = new CustomComparator();
		    		Arrays.sort(objs, c);
		    		for (Spot s : objs) {
		    			if (s.active) {
			    			spotArray.add(s);
			    			spotNameList.add(s.name);
		    			}
		    		}
					// The placeholder is inserted on the UI thread at index 0 of both lists, which
					// keeps spotArray and spotNameList aligned for spotSelected.
					runOnUiThread(new Runnable() {

						public void run() {
							Spot spot = new Spot();
							spot.id = -1;
							spot.name = String.format("----%s----", getResources().getString(R.string.Selecteer_Stek));
							spotArray.add(0,spot);
							spotNameList.add(0,"");
					        adapter.notifyDataSetChanged();
							findViewById(R.id.evaluate_bg).setVisibility(View.GONE);
							spotSelected(-1);

						}});

		    		
		        }catch (Exception e) {
		        	
		        }
			}
		});
		t.start();

	}

	/**
	 * Handles the send button only. A send needs a chosen spot, a picked date and a non-empty name
	 * and remark. Each spinner must also be off its "unknown" text, which includes the depth. If
	 * any is missing, an alert is shown and nothing is sent.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnverstuur:

				if (selectedSpotId == -1 || 
						((String)mPickDate.getText()).equalsIgnoreCase(getResources().getString(R.string.datum_duik)) ||  
						((String)spzicht.getSelectedItem()).equalsIgnoreCase(getResources().getString(R.string.Zicht_Onbekend)) ||
						((String)spwatertemperatuur.getSelectedItem()).equalsIgnoreCase(getResources().getString(R.string.watertemperatuur)) ||
						((String)spdiepte.getSelectedItem()).equalsIgnoreCase(getResources().getString(R.string.onbekend)) ||
						((String)spwaardering.getSelectedItem()).equalsIgnoreCase(getResources().getString(R.string.Waardering_Onbekend)) ||
						((TextView)findViewById(R.id.name)).getText().toString().isEmpty() ||
						((TextView)findViewById(R.id.opmerking)).getText().toString().isEmpty())    
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
					   alertbox.setMessage(getResources().getString(R.string.Alle_velden_zijn_verplicht_graag_alles_invullen));
					   alertbox.setPositiveButton("Ok",
					         new DialogInterface.OnClickListener()
					        {
					            public void onClick(DialogInterface arg0, int arg1) { }
					         });
					   alertbox.show();
				}
				else 
				{
						 	
						 	// The isFinishing check stops the progress dialog and the send from
						 	// starting on an activity that is closing.
						 	this.runOnUiThread(new Runnable() {
								public void run() {
								if (!isFinishing()) {
						
								 
								GlobalState state = ((GlobalState)getApplication());
						    	
						    	
		
						    	// The dialog is indeterminate and cancelable. Cancelling only
						    	// closes it; the worker threads keep running.
						    	pd = ProgressDialog.show(EvaluateActivity.this, getResources().getString(R.string.waardering), getResources().getString(R.string.Opslaan), true, true);

						    	// Local copy of what is sent. The server's id is stored on it and
						    	// used to fetch the saved record.
						    	final Evaluation evaluate = new Evaluation();
						    	Thread t = new Thread(new Runnable() {
							    	@Override
									public void run() {
								        HttpClient httpclient = new DefaultHttpClient(); 
								        // The server base address comes from the dotnetserver
								        // string resource, and the language is passed as a query
								        // parameter.
								        HttpPost httppost = new HttpPost(getString(R.string.dotnetserver) +"/evaluation/add?lang="+ Language.getCurrentLanguage());

								        
								        try {
								            // The capacity of 2 only sizes the list at first; up
								            // to ten pairs are added.
								            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
								            nameValuePairs.add(new BasicNameValuePair("spot_id", String.valueOf(selectedSpotId)));
								        
								            nameValuePairs.add(new BasicNameValuePair("name", ((TextView)findViewById(R.id.name)).getText().toString()));
						    		        evaluate.spot = spot;
						    		        evaluate.name = ((TextView)findViewById(R.id.name)).getText().toString();
						    		       

						    		        // Sent as year-MM-dd with a zero-padded month and day.
						    		        // mMonth 2 and mDay 7 give "-03-07" after the year,
						    		        // the +1 turning the 0-based month into the calendar
						    		        // month.
						    		        BasicNameValuePair ddpair = new BasicNameValuePair("datedive", new StringBuilder()
											.append(mYear).append("-").append(String.format("%02d",(mMonth + 1))).append("-")
											.append(String.format("%02d",mDay))+"");

											Log.d("pnq", new StringBuilder()
											.append(mYear).append("-").append(mMonth).append("-")
											.append(mDay)+"");
								            
											nameValuePairs.add(ddpair);
											// The local copy stores the current time in
											// milliseconds in the "/Date(ms)/" form; the form
											// field above carries the picked date.
											evaluate.datedive = "/Date("+String.valueOf(System.currentTimeMillis())+")/";
											
								            
								            // The zicht text and "m." are removed and the
								            // remainder is sent as-is. An onbekend value becomes
								            // "-100". Spaces are removed only for the local int,
								            // so a remainder of " 8 " is sent with spaces and
								            // stored as 8.
								            String o = ((String)spzicht.getSelectedItem());
								            o = o.replace(getResources().getString(R.string.zicht),"");
								            o = o.replace("m.","");
								            if (o.compareTo(getResources().getString(R.string.onbekend)) == 0) {
								            	o = "-100";
								            }
								            nameValuePairs.add(new BasicNameValuePair("metersvisible", o));
								            evaluate.metersvisible = Integer.parseInt(o.replace(" ",""));
								           
								            // Position 0 is the placeholder that validation
								            // rejects, so the stars value is the position picked.
								            Integer stars = spwaardering.getSelectedItemPosition();
								            nameValuePairs.add(new BasicNameValuePair("stars", stars.toString()));
								            evaluate.stars = stars; 
								            
								            URLEncoder.encode(((TextView)findViewById(R.id.opmerking)).getText().toString(),"UTF-8");
								            // The remark is sent as raw text; UrlEncodedFormEntity
								            // encodes it as UTF-8 when the body is built.
								            String remarks =  ((TextView)findViewById(R.id.opmerking)).getText().toString(); 
								            nameValuePairs.add(new BasicNameValuePair("remarks",remarks));
									        evaluate.remarks =remarks;
								            
								            
								            nameValuePairs.add(new BasicNameValuePair("parkingplace","0"));
								           
								            
								            // Same parsing as visibility, but " C." is removed
								            // instead of "m.".
								            String o1 = ((String)spwatertemperatuur.getSelectedItem());
								            o1 = o1.replace(getResources().getString(R.string.Water_temperatuur),"");
								            o1 = o1.replace(" C.","");
								            if (o1.compareTo(getResources().getString(R.string.onbekend)) == 0) {
								            	o1 = "-100";
								            }
								            
								            nameValuePairs.add(new BasicNameValuePair("watertemperature", o1));
								            // Integer.parseInt throws on any leftover non-digit
								            // text; the general catch below then sets sended false.
								            evaluate.watertemperature = Integer.parseInt(o1.replace(" ",""));
								            
								            
								            // parkingplace and nrdivers are always sent as "0".
								            nameValuePairs.add(new BasicNameValuePair("nrdivers","0"));
								            // Takes the text after the first em dash and drops its
								            // last character. For an item shaped like "label—15m",
								            // this sends "15" and stores 15. An item without a
								            // dash throws, and the catch below then marks the send
								            // failed.
								            String dft = ((String)spdiepte.getSelectedItem()).split("—")[1];
								            nameValuePairs.add(new BasicNameValuePair("depthfortemp", dft.substring(0 , dft.length()-1)));
								            evaluate.depthfortemp = Integer.parseInt(dft.substring(0 , dft.length()-1).replace(" ",""));
								           
								            
											httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
								       
										    // The response body is read with the same chunked loop
										    // used for the spot list.
										    HttpResponse response = httpclient.execute(httppost);
								            Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
								            StringBuilder builder = new StringBuilder();
								            char[] buf = new char[1000];
								            int l = 0;
		
								            while (l >= 0) {
								                builder.append(buf, 0, l);
								                l = in.read(buf);
								            }
								            in.close();
								            httpclient.getConnectionManager().shutdown();
		
								            String resp = builder.toString();
								            // A reply of exactly "BAD FORMAT" marks failure. Any
								            // other reply must parse as an Evaluation; a non-JSON
								            // or empty body throws or yields null, which the
								            // catches turn into failure.
								            if (resp.compareTo("BAD FORMAT") == 0) {
								            	sended = false;
								            }
								            else
								            {
								            	sended = true;
								            	 
								            	Gson gson = new Gson();
								            	Evaluation eval = gson.fromJson(resp, Evaluation.class);
								            	evaluate.id = eval.id;
								            	evaluate.spot = spot;    
								            }
								            
								            
								        } catch (ClientProtocolException e) {
								            e.getMessage();
								            sended = false;
								        } catch (IOException e) {
								            e.getMessage();
								            sended = false;
								        } catch (Exception e) {
								            e.getMessage();
								            sended = false;
								        }
									
								        // sended is true only after a parsed response; any
								        // exception above leaves it false.
								        if (sended) {
								    		// On success a further thread fetches the stored
								    		// evaluation by its new id. It broadcasts the record
								    		// as JSON in the "evaluation" extra with the
								    		// LOG_DATA_CHANGED action, then closes the screen. If
								    		// that fetch fails, the dialog is dismissed and the
								    		// form stays open with no alert.
								    		Thread t;
											try {
												t = new Thread(new Runnable() {
									        		@Override
													public void run() {
									        	        DefaultHttpClient httpclient = new DefaultHttpClient();
									        	        HttpGet httpost = null;
														try {
			
															// %d formats the id returned by the server.
															httpost = new HttpGet(String.format("http://api.spotguide.example/evaluation/byid?evaluation_id=%d&lang=%s", evaluate.id, Language.getCurrentLanguage()));
			
														} catch (Exception e) {
															e.printStackTrace();
														}
														//  Set http header
												        httpost.setHeader("Accept","application/json");
												        httpost.setHeader("Content-type", "application/json");
			
												        //  Do request
												        HttpResponse response;
														try {
			
															response = httpclient.execute(httpost);
												            Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
												            StringBuilder builder = new StringBuilder();
												            char[] buf = new char[1000];
												            int l = 0;
							
												            while (l >= 0) {
												                builder.append(buf, 0, l);
												                l = in.read(buf);
												            }            
												            in.close();
												            httpclient.getConnectionManager().shutdown();
												            String json = builder.toString();
															Gson gson = new Gson();
														
											    		    Evaluation objs = gson.fromJson(json, Evaluation.class);
											    		    // The fetched record's spot is replaced by the local
											    		    // one, so receivers get the spot chosen on this
											    		    // screen.
											    		    objs.spot = evaluate.spot;
			
													    	Intent intent = new Intent();
									    					intent.putExtra("evaluation", new Gson().toJson(objs));
									    					
													    	intent.setAction("com.ixlario.Duikersgids.LOG_DATA_CHANGED");
															sendBroadcast(intent);
															
															// finish runs only after the broadcast; failure
															// paths leave the form filled in for another try.
															pd.dismiss();
															finish();
															
												        } catch (ClientProtocolException e) {
															e.printStackTrace();
															pd.dismiss();
														} catch (Exception e) {
															e.printStackTrace();
															pd.dismiss();
														}
											        }
									
									        	});
												t.start();
											} catch (Exception e) {
												e.printStackTrace();
												pd.dismiss();
											}
											
								        	
								        } else {
								        	// Failed post: dismiss the progress dialog and, unless
								        	// the activity is closing, tell the user to check the
								        	// connection.
								        	pd.dismiss();
								        	EvaluateActivity.this.runOnUiThread(new Runnable() {

												public void run() {
												if (!isFinishing()) {

							
													AlertDialog.Builder alertbox = new AlertDialog.Builder(EvaluateActivity.this);
													   alertbox.setMessage(getResources().getString(R.string.Fout_Waardering_is_niet_verstuurd_controleer_uw_internetverbinding_en_probeer_opnieuw));
													   alertbox.setPositiveButton("Ok",
													         new DialogInterface.OnClickListener()
													        {
													            public void onClick(DialogInterface arg0, int arg1) { }
													         });
													   alertbox.show();
												}}});
								        }
									}
						    	});
						    	t.start();
							}
								}});
				}
			
			break;
		}
	}

	private ListView searchResultListView;
	
	/**
	 * Backing list of searchAdapter. goSearch replaces its contents on the UI thread, and it is
	 * cleared on picking, on empty text and in emptyHint.
	 */
	private ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();

	private ListView schoolListView;
	
	/**
	 * allSchools collects every downloaded shop; schoolResults holds the subset whose name
	 * contains the typed school text.
	 */
	private ArrayList<DiveSchool> schoolResults = new ArrayList<DiveSchool>();
	private ArrayList<DiveSchool> allSchools = new ArrayList<DiveSchool>();

	private SearchResultAdapter searchAdapter;
	private SchoolResultAdapter schoolAdapter;
	private CustomSpotAdapter spotAdapter;
	private DiveSchool school;
	private String selectedschoolText;
	private DiveSchool selectedSchool;
	private EditText SchoolText;
	private LinearLayout bgView;

	/**
	 * The chosen search result, set by a click or by an exact single match in goSearch.
	 */
	private SearchResult searchData;

	/**
	 * False suppresses the next search attempt once; that attempt sets it true again.
	 */
	private Boolean shouldSearch=true;

	/**
	 * True while no search request is running; onTextChanged and goSearch clear it before starting
	 * one.
	 */
	private Boolean searchComplete = true; 
	
	/**
	 * Runs one name search on a worker thread and shows its results if the field is still
	 * non-empty. Results are sorted by matchedname. An exception frees the gate so later typing
	 * can search again. After a reply the current field text is encoded again and compared with
	 * the text just searched; for example, a reply for "R" that arrives after "RE" was typed
	 * starts a search for "RE".
	 */
	public void goSearch(final CharSequence text) {
		if (text.length()<=0) {
			bgView.setVisibility(View.VISIBLE);
		} else {
		    Thread t = new Thread(new Runnable() {
		        @Override
		        public void run() {
		            Gson gson = new Gson();
		            try{
		                //   Initialize References
		            	DefaultHttpClient httpclient = new DefaultHttpClient();
		                
		                HttpGet httpost;
		                // The match parameter takes the text as given, after replacing any spaces
		                // with %20.
		                httpost =  new HttpGet("http://api.spotguide.example/spot/searchnames?match="+text.toString().replace(" ", "%20"));
		                //  Set http header
		                httpost.setHeader("Accept","application/json");
		                httpost.setHeader("Content-type", "application/json");
		                Log.d("duikersgids-debug","http://api.spotguide.example/spot/searchnames?match="+String.valueOf(text));
		                
		                //  Do request
		                HttpResponse response = httpclient.execute(httpost);
		                Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		                StringBuilder builder = new StringBuilder();
		                char[] buf = new char[1000];
		                int l = 0;

		                while (l >= 0) {
		                    builder.append(buf, 0, l);
		                    l = in.read(buf);
		                }            
		                String json = builder.toString();
		                in.close();
		                httpclient.getConnectionManager().shutdown();


		                final SearchResult[] searchDataArray = gson.fromJson(json, SearchResult[].class);
		                // The gate reopens before the results are applied, so an edit made during
		                // the UI update can start a new request.
		                searchComplete=true;
		            	if(SearchEditText.getText().toString().length()>0)
		            	{
			                SearchEditText.post(new Runnable() {
			                    public void run() {
					                searchResults.clear();
					                searchResults.addAll(Arrays.asList(searchDataArray));
					                
					                //sort the data 
					                Collections.sort(searchResults, new SearchComparator());
					                searchAdapter.notifyDataSetChanged();
					                ImageView btngo=(ImageView)findViewById(R.id.btngonow);
					               	// Only a single result that equals the typed text, ignoring
					               	// case, turns the icon into the go button and selects it. With
					               	// two or more results the icon and searchData are left
					               	// unchanged by this block.
					               	if(searchResults.size()==1)
					               	{
					               		if(searchResults.get(0).matchedname.equalsIgnoreCase(SearchEditText.getText().toString()))
					               		{
					               			btngo.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btngo),60,60,false));
					                		searchData=searchResults.get(0);

					               		}
					               		else
					               		{
					               			btngo.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.magnify),60,60,false));
					                		searchData=null;
					               		}
					               		
					                }
					               	
					               
			                    }
			                });
			                // text typed while this search ran is searched next
			                String typed = URLEncoder.encode(SearchEditText.getText().toString(), "utf-8");
			                if (typed.length() > 0 && !typed.equals(text.toString())) {
			                	searchComplete = false;
			                	goSearch(typed);
			                }
			                
		            	}
		               searchData=null;

		                
		            }catch (Exception ex) {
		            	searchComplete=true;
		            	Log.d("duikersgids-debug","Failed to load search data, error: "+ex);

	                }
		           
		        }
		        
		    });
			t.start();
		    
		}

	}
	
	/**
	 * Orders search results by matchedname, case-sensitively, for the result list.
	 */
	public class SearchComparator implements Comparator<SearchResult>
	{
	    @Override
	    public int compare(SearchResult left, SearchResult right) {
	        return left.matchedname.compareTo(right.matchedname);
	    }
	}

	/**
	 * Downloads every shop and appends it to allSchools, then filters on this same worker thread.
	 * Repeated calls add the shops again, since the list is never cleared here. Any exception is
	 * only logged.
	 */
	public void searchDiveschools() {
		
	    Thread t = new Thread(new Runnable() {
	        public void run() {
	            Gson gson = new Gson();
	            try{
	                //   Initialize References
	            	DefaultHttpClient httpclient = new DefaultHttpClient();
	                
	                HttpGet httpost;
	                httpost =  new HttpGet("http://api.spotguide.example/shop/all");
	                //  Set http header
	                httpost.setHeader("Accept","application/json");
	                httpost.setHeader("Content-type", "application/json");
	                Log.d("duikersgids-debug","http://api.spotguide.example/shop/all");
	                
	                //  Do request
	                HttpResponse response = httpclient.execute(httpost);
	                Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	                StringBuilder builder = new StringBuilder();
	                char[] buf = new char[1000];
	                int l = 0;

	                while (l >= 0) {
	                    builder.append(buf, 0, l);
	                    l = in.read(buf);
	                }            
	                String json = builder.toString();


	                DiveSchool[] schools = gson.fromJson(json, DiveSchool[].class);
	            
	                allSchools.addAll(Arrays.asList(schools));
					
					filterSchoolsForOutput();
					EvaluateActivity.this.runOnUiThread(new Runnable() {

						public void run() {
						}});
				
	                
	                
	            }catch (Exception ex) {
	            	Log.d("duikersgids-debug","Failed to load search data, error: "+ex);
	            	EvaluateActivity.this.runOnUiThread(new Runnable() {

						public void run() {
							
						}});
                }
	        
	        }
		
	    });

	    t.start();
	}

	/**
	 * Keeps the schools whose name contains the school text. The match is case-sensitive, and
	 * empty text matches every school. The result list is shown only when something matched.
	 */
	private void filterSchoolsForOutput() {
		schoolResults.clear();
		for (DiveSchool ds : allSchools)
		{
			if (ds.name.contains(SchoolText.getText().toString()))
				
				schoolResults.add(ds);
		}
		schoolAdapter.notifyDataSetChanged();
		if (schoolResults.size() > 0)
		{
			schoolListView.setVisibility(View.VISIBLE);
			Log.e("", "set visibility with search results"+ schoolResults.size());
		}
		else
		{
			schoolListView.setVisibility(View.GONE);
			Log.e("", "set visibility to false with search results" + schoolResults.size());
		}

	}
	/**
	 * Row adapter for name search results. items aliases the list passed in, which must be an
	 * ArrayList for the cast. Each row hides the favourite marker and shows matchedname; an
	 * exception while filling a row is logged and the row is returned as it is.
	 */
	private class SearchResultAdapter extends ArrayAdapter<SearchResult> {

	        public ArrayList<SearchResult> items;
	        @Override
	        public void notifyDataSetInvalidated() {
	        	
	        	super.notifyDataSetInvalidated();
	        }

	        public SearchResultAdapter(Context context, int textViewResourceId, List<SearchResult> searchResults) {
	                super(context, textViewResourceId, searchResults);
	                
	                this.items = (ArrayList<SearchResult>) searchResults;
	                this.setNotifyOnChange(true);
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                if (v == null) {
	                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.categorylistrow, null);
	                }

	            	v.findViewById(R.id.favoriteSpot).setVisibility(View.GONE);

		        try{

	                SearchResult o = items.get(position);
	                if (o != null) {
	                    ((TextView) v.findViewById(R.id.CategoryName)).setText(o.matchedname);

	                }
		        } catch ( Exception e) {
		        	Log.e("", e.getLocalizedMessage());
		        }
	            return v;
			 
	        }
	}
	/**
	 * Row adapter for dive schools, built like the search adapter but showing each school's name.
	 */
	private class SchoolResultAdapter extends ArrayAdapter<DiveSchool> {

        public ArrayList<DiveSchool> items;
        @Override
        public void notifyDataSetInvalidated() {
        	
        	super.notifyDataSetInvalidated();
        }

        public SchoolResultAdapter(Context context, int textViewResourceId, List<DiveSchool> searchResults) {
                super(context, textViewResourceId, searchResults);
                
                this.items = (ArrayList<DiveSchool>) searchResults;
                this.setNotifyOnChange(true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.categorylistrow, null);
                }

            	v.findViewById(R.id.favoriteSpot).setVisibility(View.GONE);

                DiveSchool o = items.get(position);
                if (o != null) {
                    ((TextView) v.findViewById(R.id.CategoryName)).setText(o.name);

                }
            return v;
		 
        }
	}
    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
    	
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
   }

/**
 * Sets the search icon and hint for the current text and connectivity. With a network and
 * non-empty text it shows the go icon at its own size; otherwise it shows the magnifier scaled to
 * 60 by 60. Empty text also switches both fields to italic, shows search_the_site online or "-"
 * offline, and clears results when online. It is only called from onCreate, so the style does not
 * follow later typing.
 */
private void emptyHint() {
	SearchEditTextBg.setText("");

	ImageView btngo=(ImageView)findViewById(R.id.btngonow);
	if(isNetworkAvailable())
   	{
		if(SearchEditText.getText().length()==0)
			btngo.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.magnify),60,60,false));
		else
			btngo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btngo));

    }
    else
    {
    	btngo.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.magnify),60,60,false));
    }
	if(SearchEditText.getText().length()==0)
	{
		SearchEditTextBg.setText(R.string.search_the_site);
		SearchEditTextBg.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		SearchEditText.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		
		if (!isNetworkAvailable())
		{
			SearchEditTextBg.setText("-");
		}
		else
		{
			SearchEditTextBg.setText(R.string.search_the_site);
			searchResults.clear();
			searchAdapter.notifyDataSetChanged();
		}
	}
	else
	{
		SearchEditTextBg.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
		SearchEditText.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
		if (!isNetworkAvailable())
		{
			SearchEditTextBg.setText("");
		}
	}
	Log.d("duikersgids-debug","emptyhint: "+SearchEditText.getText());

	}
}
