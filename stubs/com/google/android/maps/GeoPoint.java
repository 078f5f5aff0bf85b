package com.google.android.maps;

/*
 * Stand-in for GeoPoint of the retired Maps v1 library (a system library of old Google devices),
 * which can't run here: a position in microdegrees.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
