/*
 * Typed access to the "AuthPreferences" shared preferences file. The outer class reads each key
 * with its default, and the nested editor writes keys. Reads go through the field methods. Writes
 * start with edit(), chain one or more editor fields, and end with apply(), as AuthenticationStore
 * does. Key names are repeated in both classes, so a renamed key must change in both places or
 * reads and writes will target different entries.
 */
package net.nordedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class AuthPreferences_ extends SharedPreferencesHelper {
    public AuthPreferences_(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file, and every instance
        // built from a context shares the same preferences.
        super(context.getSharedPreferences("AuthPreferences", 0));
    }

    /**
     * Each call returns a fresh editor over the same preferences, and the changes it queues are
     * written only when the chain ends with apply().
     */
    public AuthPreferencesEditor_ edit() {
        return new AuthPreferencesEditor_(getSharedPreferences());
    }

    public StringPrefField email() {
        return stringField("email", "");
    }

    public StringPrefField password() {
        return stringField("password", "");
    }

    public BooleanPrefField pinSetup() {
        return booleanField("pinSetup", false);
    }

    public StringPrefField installationID() {
        return stringField("installationID", "");
    }

    public BooleanPrefField tour() {
        return booleanField("tour", false);
    }

    /**
     * The default is the empty string, not null, so a caller asking for a missing ETag gets ""
     * when none was saved.
     */
    public StringPrefField xsdETag() {
        return stringField("xsdETag", "");
    }

    public StringPrefField encryptionSalt() {
        return stringField("encryptionSalt", "");
    }

    public StringPrefField encryptionhmac() {
        return stringField("encryptionhmac", "");
    }

    public IntPrefField pinOffset() {
        return intField("pinOffset", 0);
    }

    public StringPrefField encryptedPin() {
        return stringField("encryptedPin", "");
    }

    public BooleanPrefField requestPin() {
        return booleanField("requestPin", false);
    }

    /**
     * Editor methods take only the key, because defaults live in the reader methods above;
     * changing a default means editing the outer class only.
     */
    public static final class AuthPreferencesEditor_ extends EditorHelper<AuthPreferencesEditor_> {
        AuthPreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<AuthPreferencesEditor_> email() {
            return stringField("email");
        }

        public StringPrefEditorField<AuthPreferencesEditor_> password() {
            return stringField("password");
        }

        public BooleanPrefEditorField<AuthPreferencesEditor_> pinSetup() {
            return booleanField("pinSetup");
        }

        public StringPrefEditorField<AuthPreferencesEditor_> installationID() {
            return stringField("installationID");
        }

        public BooleanPrefEditorField<AuthPreferencesEditor_> tour() {
            return booleanField("tour");
        }

        public StringPrefEditorField<AuthPreferencesEditor_> xsdETag() {
            return stringField("xsdETag");
        }

        public StringPrefEditorField<AuthPreferencesEditor_> encryptionSalt() {
            return stringField("encryptionSalt");
        }

        public StringPrefEditorField<AuthPreferencesEditor_> encryptionhmac() {
            return stringField("encryptionhmac");
        }

        public IntPrefEditorField<AuthPreferencesEditor_> pinOffset() {
            return intField("pinOffset");
        }

        public StringPrefEditorField<AuthPreferencesEditor_> encryptedPin() {
            return stringField("encryptedPin");
        }

        public BooleanPrefEditorField<AuthPreferencesEditor_> requestPin() {
            return booleanField("requestPin");
        }
    }
}
