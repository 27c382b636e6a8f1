/*
 * Chooses a migration class by the host app's package name, loads it by reflection and runs it
 * once, returning whether data was migrated. Any failure, such as a missing class, a class that
 * does not extend SchemaV4Migration, or a class without a public no-argument constructor, is
 * reported, printed, and turned into a false result.
 */
package com.quatalor.core.migrations;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;

import net.nordedex.ProfileStore;

public class FillrSchemaMigrationManager {


    public static boolean migrateDataIfNeeded(ProfileStore profileStore, Context context, String sourcePackageName){
        // Boxed Boolean that starts at false, so the unboxing on return cannot hit null.
        Boolean migrationDone= false;
        try {
            SchemaV4Migration migrationObject = null;
            Class<?> orgClass;
            //The extended migration is only used when running inside the com.quatalor app itself
            String packageName = context.getApplicationInfo().packageName;
            // Only an exact package name match selects the extended class; every other package
            // gets the base migration.
            if("com.quatalor".equals(packageName)){
                orgClass = Class.forName("com.quatalor.core.migrations.SchemaV4ExtendedMigration");
                migrationObject = (SchemaV4Migration) orgClass.getConstructor().newInstance();
            }else {
                orgClass = Class.forName("com.quatalor.core.migrations.SchemaV4Migration");
                migrationObject = (SchemaV4Migration) orgClass.getConstructor().newInstance();
            }
            if(migrationObject.migrateDataIfNeeded(profileStore, context, sourcePackageName))
                migrationDone = true;
        } catch (Exception e){
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        }
        return migrationDone;
    }

}
