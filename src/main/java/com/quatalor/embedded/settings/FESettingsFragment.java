package com.quatalor.embedded.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quatalor.core.BaseFragment;

/**
 * The SDK's settings screen.
 */
public class FESettingsFragment extends BaseFragment {

    public static final String TAG = "FESettingsFragment";

    private static final String PREF_PIN_MODEL_SHOWN = "com_quatalor_pin_model_shown";

    /** Records whether the user has been through the skip-or-create PIN choice. */
    public static boolean isPinModelShown(Context context, boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PIN_MODEL_SHOWN, shown).apply();
        return shown;
    }
}
