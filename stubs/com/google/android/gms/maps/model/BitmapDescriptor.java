package com.google.android.gms.maps.model;

/*
 * Stand-in for BitmapDescriptor of Google Maps in Google Play services, which can't run here: a
 * marker image, remembered as the drawable resource it was made from.
 */
public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/* 0 when made from a bitmap */
	public int getResourceId() {
		return resourceId;
	}
}
