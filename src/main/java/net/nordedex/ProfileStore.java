/*
 * Keeps the profile as a Properties map in memory and persists it as one encrypted file. The
 * caller sets passcode; load then decrypts the file with an encryption key and an HMAC key taken
 * from the application's PopEncryptorV2 for that passcode, and store writes it back the same way.
 * The get, set and delete methods act only on the in-memory map, so changes are lost unless store
 * follows. loadStoredPin recovers a remembered PIN before loading, and the offset helpers convert
 * between typed and profile PINs. The class is a singleton bean shared by all callers.
 */
package net.nordedex;

import android.content.Context;
import android.util.Base64;

import com.quatalor.FillrApplication;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.utilities.AppPreferenceStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.SecretKey;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile: key/value data by schema path, kept encrypted in a private file with keys
 * derived from the PIN ({@link #passcode}). After a PIN change the profile stays under the
 * original PIN; the PIN the user knows is linked to it by the stored offset.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ProfileStore implements ProfileStoreInterface {

    /**
     * File name inside the app's private files directory; profileFile resolves it on every call.
     */
    private static final String PROFILE_FILE = "profile.dat";

    @RootContext
    Context context;

    @Bean
    AuthenticationStore authStore;

    /** The PIN the profile is encrypted with. */
    public String passcode;

    /** Whether the last load opened the profile with {@link #passcode}. */
    public boolean isValidPasscode;

    /**
     * Replaced rather than cleared on every load and softClear, so a reference obtained earlier
     * from getAllProperties goes stale after either call.
     */
    private Properties properties = new Properties();

    /** The passcode the encryptor's keys were derived from. */
    private String keyPasscode;

    /**
     * Returns the encryption key first and the HMAC key second, the order both decryptData and
     * encryptData take. passcode must be non-null; load and store check this before calling.
     */
    private SecretKey[] keys() {
        FillrApplication application = FillrApplication.getInstance();
        // When the passcode differs from the one last used here, the application's encryptor is
        // cleared, so getPopEncryptor is asked afresh for the new PIN.
        if (!passcode.equals(keyPasscode)) {
            application.clearEncryptor();
            keyPasscode = passcode;
        }
        PopEncryptorV2 encryptor = application.getPopEncryptor(context, passcode.toCharArray());
        return new SecretKey[]{encryptor.getEncryptionKey(), encryptor.getHmacKey()};
    }

    private File profileFile() {
        return new File(context.getFilesDir(), PROFILE_FILE);
    }

    /**
     * Decrypts the stored profile with {@link #passcode}. A wrong PIN leaves no data and sets
     * {@link #isValidPasscode} false; with no stored profile yet any PIN is valid.
     */
    @Override
    public void load() {
        // Data and validity are reset first. A null passcode or a wrong PIN therefore ends with an
        // empty map and isValidPasscode false, and a reported IOException also leaves
        // isValidPasscode false.
        properties = new Properties();
        isValidPasscode = false;
        if (passcode == null) {
            return;
        }
        SecretKey[] keys = keys();
        File file = profileFile();
        // With no file there is nothing to check the PIN against, so any passcode is accepted and
        // the first store creates the file under it.
        if (!file.exists()) {
            isValidPasscode = true;
            return;
        }
        try {
            byte[] plain = new AES256JNCryptor().decryptData(readFile(file), keys[0], keys[1]);
            properties.load(new ByteArrayInputStream(plain));
            isValidPasscode = true;
        } catch (CryptorException e) {
            // The HMAC does not match: wrong PIN
            properties = new Properties();
        } catch (IOException e) {
            ErrorReportHandler.reportException(e);
        }
    }

    /**
     * Encrypts and writes the data. Does nothing unless the passcode has opened the stored
     * profile, or there is none yet.
     */
    @Override
    public void store() {
        File file = profileFile();
        // An existing file is rewritten only with a passcode that opened it. A profile that failed
        // to load is not overwritten with data under another PIN.
        if (passcode == null || (!isValidPasscode && file.exists())) {
            return;
        }
        try {
            SecretKey[] keys = keys();
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            // Written in the Properties text format that load reads back after decrypting.
            properties.store(plain, null);
            byte[] encrypted = new AES256JNCryptor().encryptData(plain.toByteArray(), keys[0], keys[1]);
            // Overwrites the file in place and closes the stream even if the write fails; any
            // exception in the whole step is reported, not thrown.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(encrypted);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
        }
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks until read returns -1.
     */
    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    public String getData(String key) {
        // A null key gives null instead of the exception Properties throws for null keys.
        return key == null ? null : properties.getProperty(key);
    }

    /**
     * A null value deletes the key.
     */
    @Override
    public void setData(String key, String value) {
        if (key == null) {
            return;
        }
        // Properties cannot hold null values, so null is treated as a removal.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /**
     * Each entry goes through setData, so null values delete keys; nothing is written to storage
     * until store is called.
     */
    public void setData(Map<String, String> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            setData(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void deleteData(String key) {
        if (key != null) {
            properties.remove(key);
        }
    }

    @Override
    public Properties getAllProperties() {
        // The live map, not a copy: edits through it change the profile, until load or softClear
        // replaces the map.
        return properties;
    }

    @Override
    public Schema getSchema() {
        return Schema_.getInstance_(context);
    }

    /**
     * Opens the profile with the remembered PIN, if one is remembered ("don't ask for the PIN").
     */
    public boolean loadStoredPin() {
        // Returns false without touching passcode when no PIN is remembered.
        String encryptedPin = authStore.getEncryptedPin();
        if (encryptedPin == null || encryptedPin.length() == 0) {
            return false;
        }
        try {
            // The mirror of AuthenticationStore.storePin: keys from the installation ID and the salts
            JNCryptor cryptor = new AES256JNCryptor();
            // Both keys are derived from the installation ID as the password, each with its own
            // salt, which is stored Base64 without line wraps.
            char[] installationId = authStore.getInstallationID().toCharArray();
            SecretKey encryptionKey = cryptor.keyForPassword(installationId,
                    Base64.decode(authStore.getEncryptionSalt(), Base64.NO_WRAP));
            SecretKey hmacKey = cryptor.keyForPassword(installationId,
                    Base64.decode(authStore.getEncryptionhmac(), Base64.NO_WRAP));
            byte[] pin = cryptor.decryptData(Base64.decode(encryptedPin, Base64.NO_WRAP), encryptionKey, hmacKey);
            // The decrypted bytes become the passcode using the platform's default charset.
            passcode = new String(pin);
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
            // Any failure, including a malformed salt or a failed HMAC check, is reported and
            // leaves passcode unchanged, with no load.
            return false;
        }
        // The result is whether the recovered PIN opens the stored profile, or true when there is
        // no stored profile.
        load();
        return isValidPasscode;
    }

    /**
     * The profile's PIN for the PIN the user typed: typed + offset, four digits.
     */
    public String getPinWithOffset(String pin) {
        // Example: typed "1234" with an offset of 5 gives "1239", and "0007" with an offset of 3
        // gives "0010". A sum above 9999 gives five digits, since nothing wraps it, and a
        // non-numeric pin throws NumberFormatException.
        return String.format("%04d", Integer.parseInt(pin) + authStore.getPinOffSet());
    }

    /**
     * The PIN the user now knows for the profile's PIN: stored - offset, four digits.
     */
    public String getNewPin(String pin) {
        // Inverse of getPinWithOffset: "1239" with an offset of 5 gives "1234". A result below
        // zero keeps its sign within the width, so 2 - 5 gives "-003".
        return String.format("%04d", Integer.parseInt(pin) - authStore.getPinOffSet());
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    /**
     * Forgets the data in memory and the PIN; the stored profile stays.
     */
    public void softClear() {
        // Resetting keyPasscode as well as clearing the encryptor means the next keys call starts
        // from no cached PIN.
        properties = new Properties();
        passcode = null;
        isValidPasscode = false;
        keyPasscode = null;
        FillrApplication.getInstance().clearEncryptor();
    }

    /**
     * Forgot PIN: deletes the stored profile, the PIN, the salts and the PIN preferences.
     */
    public void clear(AppPreferenceStore preferenceStore) {
        // The file is deleted first, so a later load with any PIN finds no profile and accepts
        // that PIN.
        profileFile().delete();
        softClear();
        authStore.clear();
        preferenceStore.clearPreferences();
    }

    /**
     * True for keys of schema elements and for the .Count/.All bookkeeping of multi-entry sections.
     */
    public boolean isValidProfileElement(String key) {
        // Works on the path with array indices removed; a key that cannot be formatted is
        // rejected.
        String path = ProfileManager.getFormattedPathKey(key);
        if (path == null) {
            return false;
        }
        // Only the first matching suffix is tried. A key ending in COUNT or ALL is valid only if
        // what precedes the suffix names an array container in the schema, and any other key must
        // name a schema element.
        for (String suffix : new String[]{ProfileManager.COUNT, ProfileManager.ALL}) {
            if (path.endsWith(suffix)) {
                Element array = getSchema().getElement(path.substring(0, path.length() - suffix.length()));
                return array != null && array.isArrayElement();
            }
        }
        return getSchema().getElement(path) != null;
    }

    public void writeDataToProfile(JSONObject profile) {
        // Every key is copied, including ones isValidProfileElement would reject. A value that
        // getString rejects is reported and skipped, and the profile is stored once after the
        // loop.
        for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                setData(key, profile.getString(key));
            } catch (JSONException e) {
                ErrorReportHandler.reportException(e);
            }
        }
        store();
    }

    /**
     * The number of distinct schema fields that hold data the user entered.
     */
    public int getProfileDataCount(Schema schema) {
        Set<String> fields = new HashSet<String>();
        for (String key : properties.stringPropertyNames()) {
            Element element = schema.getElement(key);
            String value = properties.getProperty(key);
            // Counts leaves and single-field complex types, but not containers, and skips elements
            // marked to ignore their data as well as blank values. The set of formatted paths
            // makes keys that differ only by index count as one field.
            if (element != null && (!element.hasChildElements() || element.isNonRecursiveType())
                    && !element.ignoreElementData() && value.trim().length() > 0) {
                fields.add(element.getFormattedPathKey());
            }
        }
        return fields.size();
    }

    public int getProfileCompletePercentage(Schema schema) {
        int total = schema.getTotalCountFields();
        // Example: 7 filled fields out of 20 gives 35. A schema with 0 fields gives 0 instead of
        // dividing by zero, and the result never exceeds 100 even if more fields are filled than
        // the schema totals.
        return total == 0 ? 0 : Math.min(100, Math.round(getProfileDataCount(schema) * 100f / total));
    }
}
