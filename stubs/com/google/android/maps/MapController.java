package com.google.android.maps;

/*
 * Stand-in for MapController of the retired Maps v1 library (a system library of old Google
 * devices), which can't run here: only named as a field type.
 */
public class MapController {
}
