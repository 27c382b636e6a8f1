/*
 * Factory for AuthenticationStore beans: each call builds a new instance and attaches a fresh
 * AuthPreferences_ for the context. Unlike ProfileStore_, it keeps the context exactly as passed
 * in.
 */
package net.nordedex.preferences;

import android.content.Context;

public final class AuthenticationStore_
    extends AuthenticationStore
{
    private Context context_;

    private AuthenticationStore_(Context context) {
        this.context_ = context;
    }

    /**
     * A new bean on every call; all of them share the "AuthPreferences" file.
     */
    public static AuthenticationStore_ getInstance_(Context context) {
        AuthenticationStore_ bean = new AuthenticationStore_(context);
        bean.init_();
        return bean;
    }

    private void init_() {
        this.authPrefs = new AuthPreferences_(this.context_);
    }
}
