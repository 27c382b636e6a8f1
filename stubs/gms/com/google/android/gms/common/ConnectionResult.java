/*
 * Stand-in for Google Play services' ConnectionResult: Play services is a program on
 * the device that is not here. Only the members the SDK calls.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
