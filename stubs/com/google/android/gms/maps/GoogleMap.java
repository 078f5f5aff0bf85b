package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for GoogleMap of Google Maps in Google Play services (a renderer inside a device
 * service), which can't run here. Draws nothing: keeps its markers, map type and last camera move
 * so a caller can see them, and clickInfoWindow fires the info-window click listener.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	private final List<Marker> markers = new ArrayList<Marker>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraUpdate lastCameraUpdate;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	GoogleMap() {
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/* the markers on the map, in the order they were added */
	public List<Marker> getMarkers() {
		return markers;
	}

	public void moveCamera(CameraUpdate update) {
		// The update is only remembered; the real map moves its camera.
		lastCameraUpdate = update;
	}

	public CameraUpdate getLastCameraUpdate() {
		return lastCameraUpdate;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/* what a tap on the marker's info window does */
	public void clickInfoWindow(Marker marker) {
		// Not in the real class.
		if (onInfoWindowClickListener != null)
			onInfoWindowClickListener.onInfoWindowClick(marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}
}
