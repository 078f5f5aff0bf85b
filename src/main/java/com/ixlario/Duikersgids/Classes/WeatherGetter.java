/*
 * Turns the JSON produced by WeatherParser for a spot into a Weather object.
 */
package com.ixlario.Duikersgids.Classes;

import android.content.Context;
import android.util.Log;

import nl.peldarel.guido.weather.WeatherParser;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WeatherGetter {

	/**
	 * Reads the "temp", "condition", "icon" and "wind" keys from the parser's json string. Any
	 * failure returns null, so callers must check for null. This includes a missing key, or a
	 * top-level value that is not an object and so fails the cast.
	 */
	public static Weather getWeather(int spotid, Context context){
		Log.d("pnq", "spotid: " + spotid);
		Weather weather = null;
		try{
			WeatherParser wp = new WeatherParser(spotid, context);
			JSONObject object =  (JSONObject) new JSONTokener(wp.json).nextValue();
			weather = new Weather();
			weather.celcius = object.getString("temp");
			weather.clouds = object.getString("condition");
			weather.imageUrl = object.getString("icon");
			weather.wind = object.getString("wind");
		}catch(Exception e){
			e.printStackTrace();
			weather = null;
			Log.d("pnq", "" + e.getMessage());
		}
		return weather;
	}
	
}
