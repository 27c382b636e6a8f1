/*
 * The key/value and schema access that ProfileStore implements, with load and store moving the
 * data between memory and storage.
 */
package net.nordedex;

import java.util.Properties;

import net.nordedex.schema.Schema;

/**
 * Key/value access to the profile, keyed by schema path ("ContactDetails.Emails.Email[0].Address").
 */
public interface ProfileStoreInterface {

    String getData(String key);

    void setData(String key, String value);

    void deleteData(String key);

    Properties getAllProperties();

    Schema getSchema();

    void load();

    void store();
}
