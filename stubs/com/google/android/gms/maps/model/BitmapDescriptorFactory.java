package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/*
 * Stand-in for BitmapDescriptorFactory of Google Maps in Google Play services, which can't run
 * here: makes descriptors that remember their resource.
 */
public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		// The image is ignored, unlike the real factory.
		return new BitmapDescriptor(0);
	}
}
