package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/*
 * Stand-in for Projection of Google Maps in Google Play services, which can't run here: nothing is
 * drawn, so the whole world counts as on screen.
 */
public final class Projection {

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 180)));
	}
}
