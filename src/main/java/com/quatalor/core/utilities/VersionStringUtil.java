/*
 * Orders version strings by comparing their dot-separated numbers from left to right, stopping at
 * the first difference.
 */
package com.quatalor.core.utilities;

/**
 * Compares dotted version strings ("4.69" against "4.0.0") number by number.
 */
public class VersionStringUtil {

    /**
     * Negative, zero or positive as a is lower than, equal to or higher than b; missing parts count
     * as 0 and non-numeric parts as 0.
     */
    public static int compareVersionString(String a, String b) {
        // Null inputs are not handled, so callers must pass strings.
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        // Runs over the longer list, so "4.69" against "4.0.0" compares 4 with 4, then 69 with 0
        // and returns positive, while "1.0" against "1" is equal.
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int diff = Integer.compare(part(partsA, i), part(partsB, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            // An empty part or a non-number part such as "beta" counts as 0, so "" compares equal
            // to "0".
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
