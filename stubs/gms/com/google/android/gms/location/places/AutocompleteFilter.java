/*
 * Stand-in for Google Places' AutocompleteFilter; the SDK only passes it through.
 */
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
