/*
 * Reuses the home fragment as a profile details screen. Dashboard data, clicks, feedback and share
 * launches are turned into no-ops, and the feedback form is switched off on creation.
 */
package com.quatalor.embedded.profile;

import android.os.Bundle;
import android.view.View;

import com.quatalor.core.R;
import com.quatalor.home.HomeFragment;

public class FEProfileFragment extends HomeFragment {

    public static final String TAG = "FEProfileFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after the parent's onCreate, so the stored preference is set before any later
        // step reads it.
        mPreferenceStore.setFeedbackFormShow(false);
    }

    @Override
    public void setDashboardData() {}

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void startFeedbackActivity() {

    }

    @Override
    protected void startShareActivity() {

    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        // Resets the title after every back stack change, after the parent has handled it.
        setFillrActionBarTitleTitle(getString(R.string.fillr_profile_details));
    }
}
