/*
 * Lazily creates one process-wide PopEncryptorV2 subclass on first request, holding the
 * application context, and fills its authStore from AuthenticationStore_; later calls return that
 * same instance whatever context is passed.
 */
package net.nordedex;

import android.content.Context;

import net.nordedex.preferences.AuthenticationStore_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PopEncryptorV2_
extends PopEncryptorV2 {
    private Context context_;
    private static PopEncryptorV2_ instance_;

    private PopEncryptorV2_(Context context) {
        this.context_ = context;
    }

    public static PopEncryptorV2_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while the instance is built and
            // restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new PopEncryptorV2_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        this.authStore = AuthenticationStore_.getInstance_(this.context_);
    }
}
