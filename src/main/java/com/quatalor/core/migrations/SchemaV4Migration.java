/*
 * Moves address data, once, from fixed named address slots into an indexed address array in a
 * ProfileStore. The named slots are home, postal, billing and work, plus any extra addresses
 * listed in the store. migrateDataIfNeeded checks a completion flag in AppStatusCache, runs
 * migrateData, and sets the flag only when migrateData returns true. migrateData fills the
 * protected maps replaceMap, fieldMap and indexMap as it goes, so subclasses can read the
 * old-to-new key mapping afterwards.
 */
package com.quatalor.core.migrations;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.preferences.AppStatusCache;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class SchemaV4Migration{

    protected Map<String,String> replaceMap;
    protected Map<String, Element> fieldMap;
    protected Map<String,Integer> indexMap;

    /**
     * The flag is stored under a fixed version key rather than per location; location only has to
     * be non-null. With a null location this returns false and the setter below does nothing, so
     * the migration runs on every call.
     */
    public boolean hasDoneMigrationForLocation(Context context, String location) {
        if (location == null) return false;

        return AppStatusCache.schemaMigrationStatus(context, "4.0.0");
    }

    public void setHasDoneMigrationForLocation(Context context, String location) {
        if (location == null) return;

        AppStatusCache.setSchemaMigrationStatus(context, true, "4.0.0");
    }

    public boolean migrateDataIfNeeded(ProfileStore profileStore, Context context, String sourceAppPackage) {
        if (hasDoneMigrationForLocation(context, sourceAppPackage)) return false;

        boolean didMigration = migrateData(profileStore, context);
        if(didMigration) {
            setHasDoneMigrationForLocation(context, sourceAppPackage);
            return true;
        }
        return false;
    }

    public boolean migrateData(ProfileStore profileStore, Context context){
        Schema schema = Schema_.getInstance_(context);
        ProfileManager manager = new ProfileManager(profileStore);

        // When the schema has no array address element, nothing moves and false is returned, so
        // the flag stays unset and the check repeats on the next call.
        Element addressElement = manager.getArrayAddressElement(schema.addressRootElement());

        if(addressElement!=null){

            int indexCount = 0;
            boolean hasChanges = false;
            ArrayList<String> subPaths = new ArrayList<>(Arrays.asList(".HomeAddress.", ".PostalAddress.", ".BillingAddress.", ".WorkAddress."));
            // Extras are stored as a comma list of indexes; for example "2,,5" adds
            // ExtraAddress[2] and ExtraAddress[5], and the empty piece is skipped.
            String extraAddressesRaw = profileStore.getData("AddressDetails.ExtraAddresses.All");
            if(extraAddressesRaw != null){
                String[] indexes = extraAddressesRaw.split(",");
                for(String index : indexes){
                    if(index.length()>0) {
                        subPaths.add(".ExtraAddresses.ExtraAddress[" + index + "].");
                    }
                }
            }

            replaceMap = new HashMap<>();
            fieldMap = new HashMap<>();
            indexMap = new HashMap<>();
            String allAddressIndexes = null;

            // indexCount advances only for slots that held at least one value, so filled slots get
            // packed indexes. For example, with home empty and postal and work filled, postal
            // moves to [0] and work to [1], All becomes "0,1" and Count becomes "2".
            for(int s=0; s<subPaths.size(); s++) {
                boolean hasAddress = false;
                String subOld = subPaths.get(s);

                for (Element child : addressElement.getChildElements()) {
                    // If a child path were "X.Address.Y" with parent path "X.Address", then from
                    // is "X.HomeAddress.Y" and to is "X.Address[0].Y"; replace changes every
                    // ".Address." in the key, not just the first one.
                    String from = child.getPathKey().replace(".Address.", subOld);
                    String tail = child.getPathKey().substring(child.getParentPathKey().length());
                    String to = child.getParentPathKey() + "[" + indexCount + "]" + tail;

                    // Map entries are added for every child of every slot, including slots that
                    // have no stored data.
                    replaceMap.put(from, to);
                    fieldMap.put(from, child);
                    indexMap.put(from, indexCount);

                    // Each found value is deleted from its old key and written under the new one.
                    // Count is rewritten on every move, so it ends at the highest used index plus
                    // one.
                    if (profileStore.getData(from) != null) {
                        hasAddress = true;
                        String value = profileStore.getData(from);
                        profileStore.deleteData(from);
                        profileStore.setData(to, value);
                        hasChanges = true;
                        profileStore.setData("AddressDetails.Count", String.valueOf(indexCount+1));
                    }

                }

                if (hasAddress) {
                    if (allAddressIndexes == null) {
                        allAddressIndexes = String.valueOf(indexCount);
                    } else {
                        allAddressIndexes += "," + indexCount;
                    }
                    indexCount++;
                }
            }

            // store() runs only when a value moved, but true is still returned when nothing moved,
            // so the completion flag is set either way.
            if(hasChanges){
                profileStore.setData("AddressDetails.All", allAddressIndexes);
                profileStore.store();
            }

            return true;
        }


        return false;
    }


}
