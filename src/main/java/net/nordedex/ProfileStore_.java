/*
 * Singleton factory for ProfileStore: getInstance_ creates the single instance on its first call,
 * wires its context and AuthenticationStore in init_, and returns that same instance on every
 * later call.
 */
package net.nordedex;

import android.content.Context;

import net.nordedex.preferences.AuthenticationStore_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileStore_
    extends ProfileStore
{
    private Context context_;
    private static ProfileStore_ instance_;

    private ProfileStore_(Context context) {
        this.context_ = context;
    }

    /**
     * Built once with the application context; later calls return the same instance.
     */
    public static ProfileStore_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current notifier is swapped out while the bean is built and restored afterwards,
            // so building it leaves the caller's notifier as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, not the context passed in, so the long-lived
            // singleton never holds on to an activity.
            instance_ = new ProfileStore_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        this.context = context_;
        // The authentication store is obtained only here, so it is set once for the life of the
        // singleton.
        this.authStore = AuthenticationStore_.getInstance_(this.context_);
    }
}
