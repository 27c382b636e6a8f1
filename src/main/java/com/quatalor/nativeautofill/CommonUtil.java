/*
 * Formats a Bundle as text for the autofill service's logs.
 */
package com.quatalor.nativeautofill;

import android.os.Bundle;

/**
 * Log helpers of the autofill service.
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    /** The bundle's keys and values as text; "null" for no bundle. */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        // Each entry is followed by a space, so an empty bundle gives "[]" and {a=1} gives "[a=1
        // ]".
        StringBuilder text = new StringBuilder("[");
        for (String key : bundle.keySet()) {
            text.append(key).append('=').append(bundle.get(key)).append(' ');
        }
        return text.append(']').toString();
    }
}
