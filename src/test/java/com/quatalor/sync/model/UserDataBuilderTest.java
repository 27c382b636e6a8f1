/*
 * Round-trips the profile through UserDataBuilder's backup formats. setUp loads the store with a
 * fixed passcode, adds one address entry and stores a street name and a first name. One test
 * encrypts the profile, clears the store, decrypts the bytes with the same passcode through
 * JNCryptor and imports profile then history. The other checks that the plain export carries the
 * legacy address keys and that importing a 3.0 backup moves them into the address array.
 */
package com.quatalor.sync.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quatalor.TestSingletons;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.FillrSchemaConst;
import net.nordedex.schema.ProfileManager;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDataBuilderTest {

    private Context context;
    private ProfileStore store;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        context = RuntimeEnvironment.getApplication();
        store = ProfileStore_.getInstance_(context);
        store.passcode = "1357";
        store.load();
        // Creates address index 0, which the format with 0 below and the assertions refer to.
        new ProfileManager(store).addNamespaceToProfile(store.getSchema().getElement("AddressDetails"), false);
        store.setData(String.format(FillrSchemaConst.ADDRESS_STREET_NAME_NAMEPATH, 0), "Example");
        store.setData(FillrSchemaConst.FIRST_NAME_PATH, "Ada");
        store.store();
    }

    @Test
    public void backupRestoresIntoClearedStore() throws Exception {
        // Encrypted with the store's current passcode, so the decryption below must use the same
        // characters.
        byte[] backup = new UserDataBuilder(context).getEncryptedProfile();

        // After clear the passcode is set again and the store reloaded before anything is imported
        // into it.
        store.clear(new AppPreferenceStore(context));
        store.passcode = "1357";
        store.load();
        String json = new String(new AES256JNCryptor().decryptData(backup, "1357".toCharArray()));
        UserDataBuilder builder = new UserDataBuilder(context);
        builder.importProfile(json);
        // Profile values are imported before history, from the same decrypted JSON.
        builder.importHistoryData(json);

        // softClear and reload make the assertions read what the import stored, not values left in
        // the builder's objects.
        store.softClear();
        store.passcode = "1357";
        store.load();
        assertEquals("Ada", store.getData(FillrSchemaConst.FIRST_NAME_PATH));
        assertEquals("Example", store.getData(String.format(FillrSchemaConst.ADDRESS_STREET_NAME_NAMEPATH, 0)));
        assertEquals("0", store.getData(FillrSchemaConst.ADDRESSES_ALL));
        // The backup says schema 5.0, so no migration moved its legacy address copy
        assertEquals("Example", store.getData("AddressDetails.HomeAddress.StreetName"));
    }

    @Test
    public void exportCarriesLegacyAddressKeysThatMigrationReads() throws Exception {
        // The export nests the values under default, then profile, as flat path keys.
        JSONObject profile = new JSONObject(new String(new UserDataBuilder(context).buildUserDataFile()))
                .getJSONObject("default").getJSONObject("profile");
        assertEquals("Example", profile.getString("AddressDetails.HomeAddress.StreetName"));
        // One address entry was added in setUp, so the count key reads 1.
        assertEquals("1", profile.getString(FillrSchemaConst.ADDRESSES_COUNT));

        // A pre-v4 backup holds only the legacy keys: importing it migrates them into the array
        JSONObject legacy = new JSONObject();
        legacy.put("AddressDetails.HomeAddress.StreetName", "Elm");
        // Schema version 3.0 marks the backup as pre-v4, which makes the import migrate the legacy
        // keys.
        JSONObject backup = new JSONObject().put("default", new JSONObject().put("schemaVersion", "3.0").put("profile", legacy));
        store.clear(new AppPreferenceStore(context));
        store.passcode = "1357";
        store.load();
        new UserDataBuilder(context).importProfile(backup.toString());
        new UserDataBuilder(context).importHistoryData(backup.toString());

        // The legacy street name now sits at address index 0, and the legacy key itself is gone.
        assertEquals("Elm", store.getData(String.format(FillrSchemaConst.ADDRESS_STREET_NAME_NAMEPATH, 0)));
        assertNull(store.getData("AddressDetails.HomeAddress.StreetName"));
    }
}
