/*
 * Favorite values hold an id and a name: they are equal and hash by id alone, but sort by name
 * alone. The static helpers keep per-spot data in app-private storage. storeJson and getJson write
 * and read a text file named after the spot id, with a suffix taken from a content label.
 * storeSpotImage and getInfoBitmap, and storeSpotMap and getSpotMap, write and read PNG files
 * under saved_images/<spot_id> in the files directory. Each helper catches every exception and
 * only logs it. The readers then return the empty string or null, so a missing file never throws
 * to the caller.
 */
package com.ixlario.Duikersgids.Classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class Favorite implements Comparable<Favorite>{

	public int id;
	public String name;
	
	public Favorite(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Only id is compared, so two favorites with the same id and different names are equal.
	 * Because getClass must match exactly, a subclass instance never equals a plain Favorite.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
	    if ((obj == null) || (obj.getClass() != this.getClass()))
	      return false;
	    
	    Favorite favorityCompare = (Favorite) obj;
	    return (id == favorityCompare.id);
	}
	
	/**
	 * Depends only on id, which keeps it consistent with equals; for example, id 5 hashes to 36.
	 */
	@Override
	public int hashCode() {
		return id + 31;
	}

	/**
	 * Only name is compared, while equality uses only id. Two favorites with different ids and the
	 * same name therefore compare as 0, and a sorted set built on this ordering keeps just one of
	 * them. A null name throws NullPointerException.
	 */
	@Override
	public int compareTo(Favorite another) {
		
		int ret_number = 0;
		
		ret_number = name.compareTo(another.name);
		
		if(ret_number == 0)
			ret_number = name.compareTo(another.name);
		
		return ret_number;
	}
	
	/**
	 * Writes json as default-charset bytes. Without an append flag, MODE_PRIVATE replaces any
	 * earlier file of the same name. Any error, including a null json, is only logged.
	 */
	public static final void storeJson(String json, String spot_id, String content, Context context){
		try {
			String filename = "";
			if(content == "evaluation")
				filename = "-evaluation";
			else if(content == "map")
				filename = "-map";
			// getJson must receive the same spot_id and content to rebuild this file name and read
			// the data back.
			FileOutputStream fos = context.openFileOutput(spot_id+filename, Context.MODE_PRIVATE);
			fos.write(json.getBytes());
			fos.close();
			Log.d("duikersgids-debug", content + " data saved!!");
		}catch (Exception ex) {
			Log.d("duikersgids-debug", content +" Data save Error: "+ex);
		}	
	}
	
	/**
	 * Joins the lines without separators, so a stored "a\nb" comes back as "ab". If the file is
	 * missing or unreadable, the error is logged and the method returns the text read so far,
	 * which is "" when nothing was read.
	 */
	public static final String getJson(String spot_id, String content, Context context){
		String json = "";
		String filename = "";
		try {
			if(content == "evaluation")
				filename = "-evaluation";
			else if(content == "map")
				filename = "-map";
			FileInputStream fis = context.openFileInput(spot_id+filename);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader buffreader = new BufferedReader(isr);
			String readString = buffreader.readLine();
			while (readString != null) {
				json = json + readString;
				readString = buffreader.readLine();
			}
			fis.close();
		} catch (Exception ex){
			Log.d("duikersgids-debug", "ERROR loading "+    content  + ", Exception: "+ex);
		}
		return json;
	}

	/**
	 * Stored as a PNG at saved_images/<spot_id>/info. Directories are created as needed. A null
	 * image writes nothing; failures are only logged.
	 */
	public static final void storeSpotImage(Bitmap image, String spot_id, Context context){
		try {
			String dirPath = context.getFilesDir() + "/saved_images/" + spot_id;
			File dir = new File(dirPath);
			dir.mkdirs();
			File imageFile = new File(dir, "info");
			// The directories already exist at this point, even when image is null.
			if (image == null) return;
			FileOutputStream fos = new FileOutputStream(imageFile);
			// PNG is lossless, so the quality value 90 does not change the output.
			image.compress(CompressFormat.PNG, 90, fos);
			fos.close();
			Log.d("duikersgids-debug", "Spot image saved!!");
		}catch (Exception e){
			e.printStackTrace();
			Log.d("duikersgids-debug", "Failed to save Spot image!!");
		}
	}
	/**
	 * Works like storeSpotImage, but writes under saved_images/<spot_id>/map and uses url as the
	 * file name. getSpotMap needs the same url string to find the file.
	 */
	public static final void storeSpotMap(Bitmap image, String spot_id, String url, Context context){
		try {
			String dirPath = context.getFilesDir() + "/saved_images/" + spot_id +"/map";
			File dir = new File(dirPath);
			dir.mkdirs();
			File imageFile = new File(dir, url);
			if (image == null) return;
			FileOutputStream fos = new FileOutputStream(imageFile);
			image.compress(CompressFormat.PNG, 90, fos);
			fos.close();
			Log.d("duikersgids-debug", "Spot map saved!!");
		}catch (Exception e){
			e.printStackTrace();
			Log.d("duikersgids-debug", "Failed to save Spot map!!");
		}
	}

	/**
	 * BitmapFactory.decodeFile returns null instead of throwing when the file is missing or cannot
	 * be decoded. So null here means no readable image was stored for this spot.
	 */
	public static final Bitmap getInfoBitmap (String spot_id, Context context){
		Log.d("duikersgids-debug", "spot_id: "+spot_id );
		Bitmap bmp2 = null;
		try{
			Log.d("duikersgids-debug", "Trying to load spot image locally");
			BitmapFactory.Options options = new BitmapFactory.Options();
			String path = context.getFilesDir()+"/saved_images/"+spot_id + "/info";
			bmp2 = BitmapFactory.decodeFile(path,options);
		}catch (Exception e){
			e.printStackTrace();
			Log.d("duikersgids-debug", "Failed to load spot image locally");
		}
		Log.d("duikersgids-debug", "bmp2: "+bmp2 );
		return bmp2;
	}

	/**
	 * Reads the file that storeSpotMap wrote for the same spot_id and file name, and returns null
	 * when it is absent or cannot be decoded.
	 */
	public static final Bitmap getSpotMap(String spot_id, String image_file_url, Context context){
		Log.d("duikersgids-debug", "spot_id: "+spot_id+" : " +image_file_url);
		Bitmap bmp2 = null;
		try{
			Log.d("duikersgids-debug", "Trying to load spot map locally");
			BitmapFactory.Options options = new BitmapFactory.Options();
			String path = context.getFilesDir()+"/saved_images/"+spot_id + "/map/" + image_file_url;
			bmp2 = BitmapFactory.decodeFile(path,options);
		}catch (Exception e){
			Log.d("duikersgids-debug", "Failed to load spot map locally" );
			e.printStackTrace();
		}
		return bmp2;
	}
}
