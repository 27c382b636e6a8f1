/*
 * Stand-in for Google Maps' LatLngBounds; the SDK only passes null for it.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
}
