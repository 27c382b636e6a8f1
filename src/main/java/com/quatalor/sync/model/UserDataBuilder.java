/*
 * Exports the stored profile as an encrypted JSON blob and imports it back. getEncryptedProfile
 * builds the JSON through buildUserDataFile and encrypts it with AES256JNCryptor. The password is
 * the stored passcode, first passed through getNewPin when the authentication store reports a
 * non-zero PIN offset. The JSON holds the valid profile properties, plus address entries renamed
 * to fixed legacy keys by addressesBackwardCompatiblePropreties, under default.profile. Schema
 * version fields and empty forms and publisher arrays sit beside it. importProfile writes
 * default.profile back to the store, while importHistoryData only decides whether the stored data
 * needs schema migration.
 */
package com.quatalor.sync.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.migrations.FillrSchemaMigrationManager;
import com.quatalor.core.utilities.VersionStringUtil;

import java.util.HashMap;
import java.util.Properties;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Export/Import the user profile, but only the profile stuff for now.
 */
public class UserDataBuilder implements UserProfile {

    /**
     * Store read on export and written on import; mProfileManager wraps the same store for address
     * array lookups.
     */
    protected ProfileStore mProfileStore = null;
    protected ProfileManager mProfileManager = null;
    protected Context mContext = null;

    public UserDataBuilder(Context context) {
        mProfileStore = ProfileStore_.getInstance_(context);
        mProfileManager = new ProfileManager(mProfileStore);
        mContext = context;
    }

    @Override
    public byte[] getEncryptedProfile() throws CryptorException {

        AES256JNCryptor cryptor = new AES256JNCryptor();

        ProfileStore profileStore = ProfileStore_.getInstance_(mContext);
        AuthenticationStore authenticationStore = AuthenticationStore_.getInstance_(mContext);

        String encryptionKeyString = profileStore.passcode;

        // A missing authentication store or a zero offset leaves the raw passcode as the password.
        if(authenticationStore!=null && authenticationStore.getPinOffSet()!=0) {
            encryptionKeyString = profileStore.getNewPin(encryptionKeyString);
        }

        char[] encryptionKey = encryptionKeyString.toCharArray();
        byte[] userBlob = buildUserDataFile();
        // encryptData with a char[] password derives the keys from it, so decryption needs the
        // same passcode after any offset has been applied.
        return cryptor.encryptData(userBlob, encryptionKey);
    }

    /**
     * Never returns null: on a JSONException the error is reported and whatever rootObj holds so
     * far is serialized. Because rootObj gets its only entry last, that is just "{}". getBytes()
     * uses the platform default charset.
     */
    @NonNull
    protected byte[] buildUserDataFile() {

        Properties props = mProfileStore.getAllProperties();

        Properties backCompatProps = addressesBackwardCompatiblePropreties(props);

        JSONObject rootObj = new JSONObject();
        JSONObject defaultObj = new JSONObject();
        JSONObject profileObj = new JSONObject();

        try {
            // Keys the store rejects as profile elements are skipped, and values come from getData
            // rather than from the raw property.
            for (Object key : props.keySet()) {
                String keyStr = (String) key;
                boolean isValid = mProfileStore.isValidProfileElement( keyStr );
                if (!isValid)
                    continue;

                String valueStr = mProfileStore.getData(keyStr);
                if (valueStr != null) {
                    profileObj.put(keyStr, valueStr);
                }
            }
            // backCompatProps is null when no address array element exists. Legacy keys are
            // written after the current ones, so on a key clash JSONObject.put keeps the legacy
            // value.
            if(backCompatProps!=null) {
                for (Object key : backCompatProps.keySet()) {

                String keyStr = (String) key;
                String valueStr = backCompatProps.getProperty(keyStr);


                    if (valueStr != null) {
                        profileObj.put(keyStr, valueStr);
                    }
                }
            }

            JSONArray formsArray = new JSONArray();
            JSONArray publisherArray = new JSONArray();

            // Resulting shape:
            // {"default":{"schemaVersion":…,"schemaMajorVersionCode":"v4","profile":{…},"forms":[],"publisherFields":[]}}.
            defaultObj.put(JSON_SCHEMA_VERSION, Schema_.getInstance_(mContext).getVersion());
            defaultObj.put(JSON_SCHEMA_MAJOR_VERSION_CODE, "v4");

            defaultObj.put(JSON_PROFILE_KEY, profileObj);

            defaultObj.put(JSON_FORMS_KEY, formsArray);
            defaultObj.put(JSON_PUBLISHER_FIELDS_KEY, publisherArray);

            rootObj.put(JSON_DEFAULT_KEY, defaultObj);

        } catch (JSONException je) {
            je.printStackTrace();
            ErrorReportHandler.reportException(je);
        }
        return rootObj.toString().getBytes();
    }

    @Override
    public void importProfile(String backUpString) throws JSONException {

        // A string without a "default" object throws JSONException; a "default" without "profile"
        // imports nothing.
        JSONObject rootObj = new JSONObject(backUpString).getJSONObject("default");

        if (rootObj.has(JSON_PROFILE_KEY)) {
            //Import the profile object from the rootObj
            JSONObject profileObj = rootObj.getJSONObject(JSON_PROFILE_KEY);
            mProfileStore.writeDataToProfile( profileObj );
        }
    }

    @Override
    public void importHistoryData(String backUpString) throws Exception {

        // The schema version is read from "default", where the export writes it; missing or below
        // 4.0.0 triggers migration of the stored data, not of this string.
        JSONObject rootObj = new JSONObject(backUpString).getJSONObject(JSON_DEFAULT_KEY);

        String schemaVersion = null;
        if (rootObj.has(JSON_SCHEMA_VERSION)) {
            schemaVersion = rootObj.getString(JSON_SCHEMA_VERSION);
        }

        // A missing version, or one that compareVersionString ranks below 4.0.0, triggers
        // migration; the null third argument is passed on unchanged.
        if (schemaVersion == null || VersionStringUtil.compareVersionString(schemaVersion, "4.0.0") < 0) {
            FillrSchemaMigrationManager.migrateDataIfNeeded(mProfileStore, mContext, null);
        }
    }

    /**
     * Renames the keys of each stored address array entry to a fixed legacy prefix chosen by
     * position. The first four entries become Home, Postal, Billing and Work, and the rest become
     * ExtraAddresses entries. Returns null when no address array element exists; otherwise returns
     * a new Properties holding the matching values under the renamed keys.
     */
    public Properties addressesBackwardCompatiblePropreties(Properties props) {
        Schema schema = Schema_.getInstance_(mContext);

        Element ae = mProfileManager.getArrayAddressElement(schema.addressRootElement());

        HashMap<String, String> addressKeysMap = new HashMap<String, String>();
        Properties properties = new Properties();

        if (ae != null) {
            int[] addressIndexes = mProfileManager.getAllArrayElements(ae);

            for (int j = 0; j < addressIndexes.length; j++) {
                int index = addressIndexes[j];
                // A fresh clone is re-pathed for each stored index, so getPathKey yields that
                // entry's own key prefix.
                Element element = ae.clone();
                element.alterPathForArrays(index);
                String addressKey = element.getPathKey();
                String backCompat = null;
                // Position j in the returned index list, not the stored index, picks the legacy
                // name, so stored indexes 0 and 2 become HomeAddress and PostalAddress.
                if (j == 0) {
                    backCompat = "AddressDetails.HomeAddress";
                } else if (j == 1) {
                    backCompat = "AddressDetails.PostalAddress";
                } else if (j == 2) {
                    backCompat = "AddressDetails.BillingAddress";
                } else if (j == 3) {
                    backCompat = "AddressDetails.WorkAddress";
                } else {
                    // Example: j = 5 gives extraIdx 1, prefix ExtraAddress[1], All "0,1" and
                    // Count "2"; each pass overwrites these, so the last entry decides them.
                    int extraIdx = j - 4;
                    backCompat = "AddressDetails.ExtraAddresses.ExtraAddress[" + extraIdx + "]";

                    StringBuilder extraAdressIndexList = new StringBuilder();
                    for (int i = 0; i <= extraIdx; i++) {
                        if (extraAdressIndexList.length() > 0)
                            extraAdressIndexList.append(",");

                        extraAdressIndexList.append(i);
                    }
                    properties.setProperty("AddressDetails.ExtraAddresses.All", extraAdressIndexList.toString());
                    properties.setProperty("AddressDetails.ExtraAddresses.Count", String.valueOf(extraIdx + 1));
                }

                addressKeysMap.put(addressKey, backCompat);

            }

            // Each stored key is copied at most once, under the first address prefix it starts
            // with; keys that belong to no address entry are not copied.
            for (Object key : props.keySet()) {
                String k = (String) key;

                for (String originalAddressKey : addressKeysMap.keySet()) {
                    // Prefix match up to the dot, so Address[1] does not take Address[10]'s keys;
                    // replace() swaps every occurrence of it in the key.
                    if (k.startsWith(originalAddressKey + ".")) {
                        String value = props.getProperty(k);

                        properties.put(k.replace(originalAddressKey, addressKeysMap.get(originalAddressKey)), value);
                        break;
                    }
                }
            }
        } else {
            return null;
        }
        return properties;
    }
}
