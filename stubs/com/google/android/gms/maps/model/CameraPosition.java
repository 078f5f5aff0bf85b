package com.google.android.gms.maps.model;

/*
 * Stand-in for CameraPosition of Google Maps in Google Play services, which can't run here: where
 * the camera looks and how far it is zoomed in.
 */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	private CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
		return new CameraPosition(target, zoom);
	}
}
