/*
 * Answers whether the device has a live network connection and what kind it is. Both methods go
 * through one lookup of the active network, so they agree on what "connected" means.
 */
package com.quatalor.core.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class ConnectionUtil {

    /**
     * Null when the connectivity service is unavailable or there is no active network; both public
     * methods treat null as not connected.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * The kind of the active connection ("wifi", "mobile", ...), or "none".
     */
    public static String getNetworkInfo(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Locale.ROOT keeps the lowercasing independent of the device language, so "WIFI" always
        // becomes "wifi".
        return info.getTypeName() == null ? "unknown" : info.getTypeName().toLowerCase(Locale.ROOT);
    }
}
