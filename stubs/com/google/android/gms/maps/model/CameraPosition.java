package com.google.android.gms.maps.model;

/*
 * Stand-in for CameraPosition of Google Maps in Google Play services, which can't run here: only
 * the type that a camera-change callback names.
 */
public final class CameraPosition {
}
