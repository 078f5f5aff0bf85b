package com.google.android.gms.maps.model;

/*
 * Stand-in for Marker of Google Maps in Google Play services, which can't run here: a marker on
 * the map, remembering its position, title and icon.
 */
public final class Marker {
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
