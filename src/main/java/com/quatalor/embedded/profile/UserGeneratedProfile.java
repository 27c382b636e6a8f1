/*
 * Sets up a first-run profile under a generated PIN so that the user is never asked for one. The
 * order is fixed: set the passcode, store and reload the profile, store the PIN in the
 * authentication store, and only then write the preference flags. A failure to store the PIN is
 * reported and leaves the flags unset.
 */
package com.quatalor.embedded.profile;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

import org.cryptonode.jncryptor.CryptorException;

/**
 * Gives a new user a profile under a generated PIN, remembered so that it is never asked for,
 * until the user chooses a PIN of their own.
 */
public class UserGeneratedProfile {

    private final Context mContext;

    public UserGeneratedProfile(Context context) {
        mContext = context;
    }

    /**
     * Does nothing once a PIN is set up.
     */
    public void startProfileSetup() {
        AppPreferenceStore preferenceStore = new AppPreferenceStore(mContext);
        // hasPinSetup makes the method run at most once; later calls return before anything is
        // written.
        if (preferenceStore.hasPinSetup()) {
            return;
        }
        String pin = PinGenerator.getInstance().generatePinAsString();
        ProfileStore profileStore = ProfileStore_.getInstance_(mContext);
        // The generated PIN becomes the profile's passcode before storing, so the profile is
        // encrypted under it.
        profileStore.passcode = pin;
        // Storing derives the keys, which creates the salts that storePin needs
        profileStore.store();
        // Reloads the profile under the new passcode right after it is written.
        profileStore.load();
        try {
            AuthenticationStore authStore = AuthenticationStore_.getInstance_(mContext);
            authStore.storePin(pin);
            // The PIN preference is set to false after the PIN is stored.
            authStore.setPinPreference(false);
        } catch (CryptorException e) {
            ErrorReportHandler.reportException(e);
            // Returning here skips both preference writes below, so they happen only after the PIN
            // was stored.
            return;
        }
        preferenceStore.storePasscodePrefs(true);
        // Records that the SDK chose this PIN, not the user.
        preferenceStore.setSDKCreatedDefaultPIN(true);
    }
}
