package com.google.android.gms.maps.model;

/*
 * Stand-in for VisibleRegion of Google Maps in Google Play services, which can't run here: the box
 * of the map that is on screen.
 */
public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
