package com.ixlario.Duikersgids;

/**
 * A position of the app's own (GlobalState.getLocation), apart from the Maps LatLng.
 */
public class LatLng {
	/**
	 * The fields are public and may be read directly. The getters return them unchanged.
	 */
	public double Latitude;
	public double Longitude;

	public double getLatitude() {
		return Latitude;
	}

	public double getLongitude() {
		return Longitude;
	}
}
