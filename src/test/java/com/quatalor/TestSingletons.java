/*
 * Clears static singleton fields through reflection so that each Robolectric test builds the SDK's
 * shared objects afresh. Tests call reset() in their setup, before anything touches those objects.
 */
package com.quatalor;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new application, while the SDK's singletons live in static
 * fields: tests drop them so that each starts from a clean install.
 */
public final class TestSingletons {

    /**
     * Each row is a fully qualified class name and the name of one of its static fields. If a
     * class or field is renamed, reset() throws instead of leaving the old state in place.
     */
    private static final String[][] SINGLETONS = {
            {"net.nordedex.schema.Schema_", "instance"},
            {"net.nordedex.ProfileStore_", "instance_"},
            {"net.nordedex.PopEncryptorV2_", "instance_"},
            {"com.quatalor.FillrApplication", "mInstance"},
            {"com.quatalor.analytics.FillrAnalyticsService", "instance"},
    };

    public static void reset() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // Setting a static field ignores the receiver, so null is passed as the object as well
            // as the value.
            field.set(null, null);
        }
    }
}
