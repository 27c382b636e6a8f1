package com.quatalor.sync.model;

import org.cryptonode.jncryptor.CryptorException;

import org.json.JSONException;

/**
 * Methods for building/reading the user's profile to/from a JSON format.
 */
public interface UserProfile {

    /**
     * Wraps the whole export; importProfile reads only what sits under it.
     */
    public static final String JSON_DEFAULT_KEY = "default";
    /**
     * Key names are shared by export and import, so renaming any of them stops existing backups
     * from being read.
     */
    public static final String JSON_SCHEMA_VERSION = "schemaVersion";
    public static final String JSON_SCHEMA_MAJOR_VERSION_CODE = "schemaMajorVersionCode";

    /**
     * Maps each profile element key to its string value.
     */
    public static final String JSON_PROFILE_KEY = "profile";
    public static final String JSON_FORMS_KEY = "forms";
    public static final String JSON_FIELDS_KEY = "fields";

    public static final String JSON_PUBLISHER_FIELDS_KEY = "publisherFields";

    /**
     * Encrypt the profile data to a byte array
     * @return the encrypted data as a byte [] array
     * @throws CryptorException
     */
    public byte[] getEncryptedProfile() throws CryptorException;

    /**
     * Writes the support elements of the user profile into the ProfileStore via a JSONObject
     * @param backUpString the user profile as a JSON-formatted string
     */
    public void importProfile(String backUpString) throws JSONException;

    /**
     * Checks the schema version of the backed up history data and migrates the stored data if needed
     * @param backUpString the user history as a JSON-formatted string
     */
    public void importHistoryData(String backUpString) throws Exception;
}
