/*
 * Shows one list that combines the user's saved categories and favorite spots, both read from
 * SharedPreferences as JSON through Gson. onResume loads categories first, then favorites, then
 * rebuilds favoriteList and copies it into mainMenu, the list the adapter renders, before
 * notifying the adapter. Categories always occupy the first rows. So both the adapter and the
 * click handler compare a row position with selectedCategory.size() to decide whether the row is a
 * category, opened in SpotList, or a favorite, opened in SpotActivity. An empty-state message
 * replaces the list when neither source has entries.
 */
package com.ixlario.Duikersgids;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixlario.Duikersgids.Classes.Category;
import com.ixlario.Duikersgids.Classes.Favorite;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FavoriteActivity extends DuikersgidsActivity {

	/**
	 * Favorites decoded from the "favorites" preference file. It becomes null after a load that
	 * finds no saved value.
	 */
	private ArrayList<Favorite> 			favorite 					= new ArrayList<Favorite>();
	private ArrayList<Category> 			selectedCategory 			= new ArrayList<Category>();
		
	/**
	 * Rows built from categories and then favorites, each a map holding Name, Id and a 1-based
	 * index string.
	 */
	private ArrayList<HashMap<String, Object>> favoriteList 			= new ArrayList<HashMap<String, Object>>();
	/**
	 * The adapter holds this same list object. That is why it is cleared and refilled in place
	 * rather than replaced.
	 */
	private ArrayList<HashMap<String, Object>> mainMenu 				= new ArrayList<HashMap<String, Object>>();
		
	private FeedItemAdapter 			adapter2 					= null;
	private ListView 					lv;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);	
		
		adapter2 = new FeedItemAdapter(FavoriteActivity.this, R.id.CategoryName, mainMenu);
		
		 lv = (ListView) findViewById(R.id.list);	       
	     lv.setTextFilterEnabled(true);
	     lv.setAdapter(adapter2);	
	     lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	              onListItemClick((ListView) parent, view, position, id);
	            }
	          });
		
	}

	
	/**
	 * Position of the row drawn with the selected background. The value -1 matches no position, so
	 * all rows start unselected.
	 */
	int lastPosition = -1;

	

	  @Override
	  protected void onResume() {
		 super.onResume();
		 
		 // Categories must load first, because loadFavorite reads selectedCategory.size() to
		 // choose the empty message.
		 loadSelectedCategories();
		 loadFavorite();	
		 loadFavoriteList(); 
		 
		 mainMenu.clear();
		 mainMenu.addAll(favoriteList);

		 // This call is needed because mainMenu was changed directly, not through the adapter's
		 // add methods that setNotifyOnChange covers.
		 adapter2.notifyDataSetChanged();		 
	  }
	  
	  	  
	  
	  private void loadSelectedCategories(){
		  // Categories are stored in the preference file named after the package. The empty
		  // default decodes to null, which is replaced with an empty list. A parse exception
		  // leaves the previous list unchanged.
		  SharedPreferences pref = this.getSharedPreferences(getPackageName(), 0);
		  String json = pref.getString("selectedCategory", "");
		  
			Type listType = new TypeToken<ArrayList<Category>>(){}.getType();
			try {
				selectedCategory = new Gson().fromJson(json, listType);
				if(selectedCategory==null)	selectedCategory= new ArrayList<Category>();
			} catch (Exception e) {}
	  }
	  
	  public void loadFavorite()
		{
			SharedPreferences settings = getApplicationContext().getSharedPreferences("favorites", MODE_PRIVATE); 
			
			// With no saved value json is null, fromJson gives null, and the sort throws, which
			// ends in the catch branch showing the empty message unless categories are saved.
			String json = settings.getString("favoriteList", null); 				
			Type listType = new TypeToken<ArrayList<Favorite>>(){}.getType();
			Gson gson = new Gson();
			try {
				favorite = gson.fromJson(json, listType);
				Collections.sort(favorite);
				if(favorite.size()>0 || selectedCategory.size()>0) updateEmptyMsg(true); else updateEmptyMsg(false);				
			} catch (Exception ex) {
				updateEmptyMsg(selectedCategory.size()>0);
				Log.d("duikersgids-debug", "Failed to load favorite from SharedPref, it may be empty: " + ex);
			}
			
		}
	  
	  	private void updateEmptyMsg(final Boolean val){
			// Posted to the UI thread and skipped once the activity is finishing. True clears the
			// message and shows the list container; false shows nofavyet and hides the container.
			runOnUiThread(new Runnable() {
				public void run() {
					
					if(!isFinishing()) {
						try {
							TextView tv = ((TextView)findViewById(R.id.noFavs));
							
							if(val==true) {
								tv.setText("");
								findViewById(R.id.lllist).setVisibility(View.VISIBLE);
							}else {
								tv.setText(R.string.nofavyet);
								findViewById(R.id.lllist).setVisibility(View.GONE);
							}
							
						} catch (Exception ex) {
							Log.d("duikersgids-debug", "update empty txt box: " + ex);
						}						
					}
				}
			});
	  	}
		
		public void loadFavoriteList()
		{
			// Rebuilt from scratch on each resume so rows do not accumulate across resumes.
			favoriteList.clear();
						
			int currentItemCount = 0;
			
			try {
				
				
				for (int i = 0; i < selectedCategory.size(); i++) {
					
					HashMap<String, Object> h = new HashMap<String, Object>();
					h.put("Name", selectedCategory.get(i).name);
					h.put("Id", selectedCategory.get(i).id);
					// The index restarts for favorites. With 2 categories and 3 favorites the
					// values are 1, 2, 1, 2, 3.
					h.put("index", ""+(currentItemCount + i + 1));
					favoriteList.add(h);
				}
				
				// When favorite is null this loop throws. The catch keeps the category rows
				// already added.
				for (int i = 0; i < favorite.size(); i++) {
					
					HashMap<String, Object> h = new HashMap<String, Object>();
					h.put("Name", favorite.get(i).name);
					h.put("Id", favorite.get(i).id);
					h.put("index", ""+(currentItemCount + i + 1));
					favoriteList.add(h);
					
				}
				
			}catch(Exception ex){
				Log.d("duikersgids-debug", "Failed to load favoritelist, it may be empty" + ex);
				
			}
		}
	  
	  protected void onListItemClick(ListView l, View v, int position, long id) {
		  Intent act;
		  
		  if(position>=0){
			  
			  // Example with 2 categories: positions 0 and 1 open SpotList, and position 3 opens
			  // the second favorite.
			  if(position<selectedCategory.size()){
				  act = new Intent(this, SpotList.class);				  
				  act.putExtra("id", selectedCategory.get(position).id);					  					
				  act.putExtra("cat", selectedCategory.get(position).name);
				  act.putExtra("IsProperty", 0);
				  act.putExtra("doSubcats", 0);					  
				  startActivity(act);
			  } else {
				  
				  Log.d("duikersgids-debug", "yyy: " + position);
				  Intent spotact = new Intent(this, SpotActivity.class);
				  spotact.putExtra("id", (Integer)mainMenu.get(position).get("Id"));
				  // This index counts the category rows too, so the second favorite after 2
				  // categories is sent as 3.
				  spotact.putExtra("index", position);
				  spotact.putExtra("spot", (String)mainMenu.get(position).get("Name"));
				  spotact.putExtra("from", "SearchAndArchive");
	
				  v.setSelected(true);
				  startActivity(spotact);
			  }
		  }

	  }

	  
	  private class FeedItemAdapter extends ArrayAdapter<HashMap<String, Object>> implements Filterable {

		    public ArrayList<HashMap<String, Object>> items;

		    @SuppressWarnings("unchecked")
			public FeedItemAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> items) {
		        super(context, textViewResourceId, items);
				this.items = items;
				this.setNotifyOnChange(true);
		    }

			
			
			@Override
			public void notifyDataSetInvalidated() {
				
				super.notifyDataSetInvalidated();
			}


		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		          View v = convertView;
		          // Reuses a recycled row when one is given. The code below resets icon
		          // visibility, background, selection and text, so state left from another row is
		          // overwritten.
		          if (v == null) {            
		               LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		               v = vi.inflate(R.layout.categorylistrow, null);
		          }
		          
		          ((TextView)v.findViewById(R.id.CategoryName)).setTextSize(14);
		          
		          // categories come first and show no favorite icon
		          if(position < selectedCategory.size()) {
		        	  v.findViewById(R.id.favoriteSpot).setVisibility(View.GONE);
		        	  
		          } else {
		        	  v.findViewById(R.id.favoriteSpot).setVisibility(View.VISIBLE);
		        	  ((ImageView)v.findViewById(R.id.favoriteSpot)).setImageResource(R.drawable.favorite_on);
		          }
		          
		          HashMap<String, Object> o = items.get(position);
		          if (o != null) {		        	  
		        	  
		        	if (	(position == lastPosition) 
		        			){
		        		
		        		v.setBackgroundResource(R.layout.listitemselected_bg);
		        		v.setSelected(true);
		        		
		        		Log.d("pnq", lastPosition +". " + o.get("Name").toString() + ": " + position);
		        		
		        	}
		        	else
		        	{
		        		v.setBackgroundResource(R.layout.listitem_bg);
		        		v.setSelected(false);		        		
		        	}

		        	  
		            TextView t2 =(TextView)v.findViewById(R.id.CategoryName);
		            t2.setText(o.get("Name").toString());
		                                 
		          }
		          
		          return v;
		    }
	  }
}
