/*
 * Holds one dive spot's details in public fields and manages the copies of its data kept on the
 * device. removeFile deletes the items stored under the spot's id. saveImages makes blocking HTTP
 * requests on the calling thread. It fetches the spot's map list as JSON from one server, passes
 * it to Favorite for storage and downloads each listed map image. It then fetches the photo list
 * from a second server and stores the first photo. Both methods build file names from the id
 * field, so id must be set before either is called.
 */
package com.ixlario.Duikersgids.Classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.ixlario.Duikersgids.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Spot implements Serializable {
	public boolean isSubCategory=false;
	
	public int id;
	public String name;
	public String nickname;
	public double lat;
	public double lng;
	public double distance;
	public String address;
	public String access;
	public String parking;
	public String visibility;
	public String avg_visibility;
	public String depth;
	public String current;
	public String permit;
	public String facilities;
	public String life;
	public String remarks;
	public String alert;
	public String water;
	public String tide;
	public String bottom;
	public String fullimageurl;
	public String fullmapimageurl;
	public String emergency_number;
	public String accessdistance;
	public String other_recreation;
	public String suitability;
	public String kind;
	public String description;
	
	public int starcount;
	public int starvotes;
	public boolean premium;
	public boolean active;
	public int index;
	
	public String mapimageurl;
	
	/**
	 * Deletes the files named after the id, plus the "-evaluation" and "-map" variants, and then
	 * the saved_images subdirectory for this id. File.delete's false result is ignored, so items
	 * that were never saved are passed over.
	 */
	public void removeFile(Context context)
	{
        File root = context.getFilesDir();
        
        File spot = new File(root, "" + id);
        spot.delete();
        File spot_eval = new File(root, id + "-evaluation");
        spot_eval.delete();
        File spot_map = new File(root, id + "-map");
        spot_map.delete();
        // File(parent, child) joins the two paths, so the leading slash still resolves inside the
        // app's files directory.
        File spot_images = new File(root, "/saved_images/" + id);
        DeleteRecursive(spot_images);
        Log.d("duikersgids-debug","spot data deleted!!");
    }
	/**
	 * child.delete() removes plain files and empty directories. On a non-empty directory it fails,
	 * and the recursive call then empties that directory and deletes it at the end. A path that
	 * does not exist is not a directory, so only the final delete runs, and it returns false.
	 */
	private void DeleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	        {
	    		Log.d("duikersgids-debug","deleting" + child);
	            child.delete();
	            DeleteRecursive(child);
	        }

        fileOrDirectory.delete();

    }
	public void saveImages(Context context) {
		/*
		 *  SAVE MAPS !!
		 */
		Gson gson = new Gson(); 
		/*
		 *  get map locations of spot from server
		 */
		String mapposts="";
    	try{    	
      		DefaultHttpClient httpclient = new DefaultHttpClient();
  		   	HttpGet httpost = 
  		   			new  HttpGet(
    	       				context.getString(R.string.dotnetserver) + "/spot/" + this.id + "/maps" + "?lang=" + Language.getCurrentLanguage());
				httpost.setHeader("Accept", "application/json");
  				httpost.setHeader("Content-type", "application/json");
      
  				HttpResponse response = httpclient.execute(httpost);
  				Reader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
  				StringBuilder builder = new StringBuilder();
  				char[] buffer = new char[1000];
  				int read = 0;
  				// read returns -1 only at the end of the stream. Each pass appends up to 1000
  				// chars, and only the count actually read is appended.
  				while ((read=reader.read(buffer)) >= 0)
  				{
  					builder.append(buffer, 0, read);
  				}
  				mapposts = builder.toString();
  				reader.close();
  				// The connection manager is shut down only when the whole read succeeds.
  				httpclient.getConnectionManager().shutdown();

      }catch (Exception e){
	    	  Log.d("duikersgids-debug","Toggle on Error: " + e);
      }

      //store the map data of this spot
      if (!mapposts.isEmpty())
      	Favorite.storeJson(mapposts, "" + id, "map", context);
    
      Log.d("duikersgids-debug", name + " - Map data updated");
      
	  SpotMaps spotMaps;
      // With an empty or failed response, spotMaps is null and no map image is saved.
      spotMaps = gson.fromJson(mapposts, SpotMaps.class);
      
      for(int i=0; spotMaps != null && i<spotMaps.maps.length; i++)
      {
    	  /**
    	   * Save mapimages to the file system
    	   */
    	  String L_MapImageUrl = context.getString(R.string.dotnetserver) + "/images" + spotMaps.maps[i].imageurl;
    	  String urldisplay = L_MapImageUrl;
    	      	  
    	  // Splits the URL at its last slash so that only the file name is encoded. URLEncoder
    	  // uses form encoding and turns spaces into "+", which a URL path needs as "%20".
    	  // Example: ".../images/maps/wreck site.jpg" gives server ".../images/maps/" and image
    	  // "wreck%20site.jpg".
    	  String server = urldisplay.substring(0, urldisplay.lastIndexOf('/')+1);
    	  String image = urldisplay.substring(urldisplay.lastIndexOf('/')+1);
    	  try {
			image = URLEncoder.encode(image, "utf-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 
    	  
    	  // The stored file name keeps the unencoded segment, "wreck site.jpg" in the example
    	  // above.
    	  String filename = urldisplay.substring(urldisplay.lastIndexOf('/')+1);
    	  try {
    		  
    		  InputStream in = new java.net.URL(server + image).openStream();
    		  // decodeStream returns null for data it cannot decode, and that null is handed on to
    		  // storeSpotMap.
    		  Bitmap mIcon11 = BitmapFactory.decodeStream(in);
    		  in.close();
    		  Favorite.storeSpotMap(mIcon11, "" + id, filename, context);
    		  
    		  Log.d("duikersgids-debug","" + this.name + " - Map image saved");
    		  
    	  } catch (Exception e) {
    		  Log.d("duikersgids-debug","" + this.name + " - Failed to save Map image");
    		  Log.e("Error", "" + e.getMessage());
    		  e.printStackTrace();
    	  } 
      }      
      
	
		/*
		 * SAVE PHOTOS!!
		 * 
		 */
		try{    
			// The photo list comes from djangoserver. The reply must be an object with an "images"
			// array whose entries carry "fullimageurl".
			String photoposts="";
      		DefaultHttpClient httpclient = new DefaultHttpClient();
  		   	HttpGet httpost = 
  		   		new  HttpGet(
    	       		context.getString(R.string.djangoserver) + "/spot/" + this.id + "/images" + "?lang=" + Language.getCurrentLanguage());
				httpost.setHeader("Accept", "application/json");
  				httpost.setHeader("Content-type", "application/json");
  				
  				HttpResponse response = httpclient.execute(httpost);
  				Reader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
  				StringBuilder builder = new StringBuilder();
  				char[] buffer = new char[1000];
  				int read = 0;
  				while ((read=reader.read(buffer)) >= 0)
  				{
  					builder.append(buffer, 0, read);
  				}
  				photoposts = builder.toString();
  				reader.close();
  				httpclient.getConnectionManager().shutdown();
  				
  				JSONObject _json = new JSONObject(photoposts);
  				JSONArray images = _json.getJSONArray("images");  

  					// Only the first photo is saved. An empty array makes getJSONObject throw, and
  					// the outer catch then ends the method without storing a photo.
  					JSONObject curImage = images.getJSONObject(0);
  					String imgurl = curImage.getString("fullimageurl");

  					
  					URL aURL = null;
  					try {
  						aURL = new URL(imgurl);
  					} catch (Exception e) {
  						e.getMessage();
  					}
  					try {
  						URLConnection conn = aURL.openConnection();
  						conn.connect();
  						Bitmap bm = BitmapFactory.decodeStream(conn.getInputStream());
  						Favorite.storeSpotImage(bm, "" + id, context);
  					} catch (Exception e) {
  						e.getMessage();
  					}
      }catch (Exception e){
			e.getMessage();
      }		
	}
}
