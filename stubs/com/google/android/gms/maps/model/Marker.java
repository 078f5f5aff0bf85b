package com.google.android.gms.maps.model;

import java.util.List;

/*
 * Stand-in for Marker of Google Maps in Google Play services, which can't run here: a marker on
 * the map, remembering its position, title and icon. remove() takes it off the map's list.
 */
public final class Marker {
	private final List<Marker> map;
	private LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		position = options.getPosition();
		title = options.getTitle();
		icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void remove() {
		map.remove(this);
	}
}
