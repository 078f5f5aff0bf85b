package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for GoogleMap of Google Maps in Google Play services (a renderer inside a device
 * service), which can't run here. Draws nothing: keeps its markers, map type and camera so a
 * caller can see them, and clickInfoWindow fires the info-window click listener.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	private final List<Marker> markers = new ArrayList<Marker>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
	private CameraUpdate lastCameraUpdate;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	GoogleMap() {
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	/* the markers on the map, in the order they were added */
	public List<Marker> getMarkers() {
		return markers;
	}

	/* a bounds update centres on the bounds and keeps the zoom: there is no view to fit them in */
	public void moveCamera(CameraUpdate update) {
		lastCameraUpdate = update;
		if (update.bounds != null)
			cameraPosition = CameraPosition.fromLatLngZoom(update.bounds.getCenter(), cameraPosition.zoom);
		else
			cameraPosition = CameraPosition.fromLatLngZoom(update.target, update.zoom);
		if (onCameraChangeListener != null)
			onCameraChangeListener.onCameraChange(cameraPosition);
	}

	public CameraUpdate getLastCameraUpdate() {
		return lastCameraUpdate;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Projection getProjection() {
		return new Projection();
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/* what a tap on the marker's info window does */
	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null)
			onInfoWindowClickListener.onInfoWindowClick(marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}
}
