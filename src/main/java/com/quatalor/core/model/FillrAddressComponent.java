/*
 * Holds one address part's full name and type tags; the array is stored and returned without
 * copying, so changes to it are shared.
 */
package com.quatalor.core.model;

/**
 * One part of a place's address, e.g. "Springfield" of types {"locality", "political"}.
 */
public class FillrAddressComponent {

    private final String longName;
    private final String[] types;

    public FillrAddressComponent(String longName, String[] types) {
        this.longName = longName;
        this.types = types;
    }

    public String getLongName() {
        return longName;
    }

    public String[] getTypes() {
        return types;
    }
}
