package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/*
 * Stand-in for BitmapDescriptor of Google Maps in Google Play services, which can't run here: a
 * marker image, remembered as the drawable resource or bitmap it was made from.
 */
public final class BitmapDescriptor {
	private final int resourceId;
	private final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	/* 0 when made from a bitmap */
	public int getResourceId() {
		return resourceId;
	}

	/* null when made from a resource */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
