/*
 * Static helpers over one private preferences file. Each schema version gets its own boolean key,
 * made of the prefix plus the version string, which reads false until it is set.
 */
package net.nordedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, per schema version, whether the stored profile has been migrated to it.
 */
public class AppStatusCache {

    private static final String PREFERENCES = "AppStatusCache";
    private static final String SCHEMA_MIGRATION = "schemaMigration_";

    public static boolean schemaMigrationStatus(Context context, String version) {
        return preferences(context).getBoolean(SCHEMA_MIGRATION + version, false);
    }

    public static void setSchemaMigrationStatus(Context context, boolean done, String version) {
        // apply writes to disk in the background; a read straight after it in the same process
        // already sees the new value.
        preferences(context).edit().putBoolean(SCHEMA_MIGRATION + version, done).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
