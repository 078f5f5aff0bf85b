package com.google.android.maps;

/*
 * Stand-in for GeoPoint of the retired Maps v1 library (a system library of old Google devices),
 * which can't run here: only what GMapActivity constructs.
 */
public class GeoPoint {

	/**
	 * Arguments dropped; the real GeoPoint keeps them.
	 */
	public GeoPoint(int latitudeE6, int longitudeE6) {
	}
}
