/*
 * Keeps one lazily created FillrApplication that owns a shared PopEncryptorV2 and the startup
 * steps around it. init fetches the encryptor, sets up error reporting and can start user profile
 * setup. getPopEncryptor also fetches the encryptor if init never ran and initialises it with a
 * password when needed. clearEncryptor only marks the encryptor uninitialised, so the next
 * getPopEncryptor call initialises it again.
 */
package com.quatalor;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.embedded.profile.UserGeneratedProfile;

import net.nordedex.PopEncryptorV2;
import net.nordedex.PopEncryptorV2_;

public class FillrApplication {

    private static final String TAG = FillrApplication.class.getName();

    private PopEncryptorV2 popEncryptor;

    private static FillrApplication mInstance = null;

    private FillrApplication() {

    }

    @Deprecated
    public static FillrApplication getPopApplication() {
        // Both accessors share mInstance, so either one returns the same object once it has been
        // created.
        if (mInstance == null) {
            mInstance = new FillrApplication();
        }
        return mInstance;
    }

    public static FillrApplication getInstance() {
        if (mInstance == null) {
            mInstance = new FillrApplication();
        }
        return mInstance;
    }

    public void init(Context ctx) {
        init(ctx, false);
    }

    public void init(Context ctx, boolean initProfiles) {
        // Fetched here so the object exists before any getPopEncryptor call, though
        // getPopEncryptor fetches it again if this never ran.
        popEncryptor = PopEncryptorV2_.getInstance_(ctx);
        ErrorReportHandler.initProvider(ctx);
        if (initProfiles) {
            // initialize user-generated profiles
            new UserGeneratedProfile(ctx).startProfileSetup();
        }
    }

    /**
     * @return instance of PopEncryptorV2
     */
    public PopEncryptorV2 getPopEncryptor(Context ctx, char password[]) {
        if (popEncryptor == null) {
            popEncryptor = PopEncryptorV2_.getInstance_(ctx);
        }

        // The password is used only while the encryptor reports it is not initialised and is
        // ignored otherwise.
        if (!popEncryptor.isInit()) {
            popEncryptor.init(password);
        }
        return popEncryptor;
    }

    public void setPopEncryptorInit(boolean isInit) {
        if (popEncryptor != null) {
            popEncryptor.setInit(isInit);
        }
    }

    public void clearEncryptor() {
        if (popEncryptor != null) {
            // Keeps the object but forces the next getPopEncryptor call to run init with the
            // password passed at that time.
            popEncryptor.setInit(false);
        }
    }
}
