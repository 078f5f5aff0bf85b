package com.google.android.gms.maps;

/*
 * Stand-in for OnMapReadyCallback of Google Maps in Google Play services, which can't run here.
 */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
