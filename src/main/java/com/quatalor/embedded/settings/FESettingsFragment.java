/*
 * The SDK settings list. Each row, from the string array R.array.fe_settings_entries, opens a
 * screen through its host FEMainActivity: the profile after the PIN via openProfileThen, and sync,
 * PIN settings and About directly. The title is set on creation and again whenever the back stack
 * empties, because screens pushed above the list change it.
 */
package com.quatalor.embedded.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.embedded.profile.FEMainActivity;
import com.quatalor.embedded.profile.FEProfileFragment;
import com.quatalor.embedded.sync.FESyncFragment;
import com.quatalor.home.adapter.FMenuListviewAdapter;
import com.quatalor.infopages.AboutFragment;

/**
 * The SDK's settings screen: the profile, Dropbox backup, PIN settings and About, each opening
 * its screen.
 */
public class FESettingsFragment extends BaseFragment {

    public static final String TAG = "FESettingsFragment";

    /**
     * The preference key written by isPinModelShown.
     */
    private static final String PREF_PIN_MODEL_SHOWN = "com_quatalor_pin_model_shown";

    /** Records whether the user has been through the skip-or-create PIN choice. */
    public static boolean isPinModelShown(Context context, boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PIN_MODEL_SHOWN, shown).apply();
        return shown;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fe_settings_fragment, container, false);
        // The entries' order must match the switch in open, because a row is chosen by its
        // position only.
        final String[] entries = getResources().getStringArray(R.array.fe_settings_entries);
        list.setAdapter(new FMenuListviewAdapter(getActivity(), entries));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(position, entries[position]);
            }
        });
        return list;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setFillrActionBarTitleTitle(getString(R.string.fillr_settings));
    }

    @Override
    public void onBackStackChanged() {
        // Resets the title only when this list is visible again with nothing stacked above it, so
        // a screen on top keeps its own title.
        if (isVisible() && getFragmentManager().getBackStackEntryCount() == 0) {
            setFillrActionBarTitleTitle(getString(R.string.fillr_settings));
        }
    }

    private void open(int position, String title) {
        // Any position past 2, including rows added to the array later, opens About.
        switch (position) {
            case 0:
                ((FEMainActivity) getActivity()).openProfileThen(new Runnable() {
                    @Override
                    public void run() {
                        getMainActivity().pushFragmentOntoStack(new FEProfileFragment(), FEProfileFragment.TAG);
                    }
                });
                break;
            case 1:
                getMainActivity().pushFragmentOntoStack(FESyncFragment.newInstance(), FESyncFragment.TAG);
                break;
            case 2:
                getMainActivity().pushFragmentOntoStack(FEPinSettingsFragment.newInstance(), FEPinSettingsFragment.TAG);
                break;
            default:
                getMainActivity().pushFragmentOntoStack(new AboutFragment(), AboutFragment.TAG);
                break;
        }
    }
}
