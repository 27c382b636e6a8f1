/*
 * Lets the user wipe their stored profile after forgetting the PIN. A button opens a confirmation
 * dialog. Confirming clears the encrypted profile store and signs out of the Google account. It
 * then starts setup of a new generated profile and shows a completion dialog. The steps run in
 * that order inside one try block, so a CryptorException while clearing skips profile generation
 * and the completion dialog and is only reported. The completion step also sends a "Profile
 * Cleared" analytics event. Closing the dialog returns an FEMainActivity host to a fresh settings
 * screen.
 */
package com.quatalor.embedded.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.embedded.profile.FEMainActivity;
import com.quatalor.embedded.profile.UserGeneratedProfile;

import net.nordedex.ProfileStore_;
import org.cryptonode.jncryptor.CryptorException;
import net.nordedex.helper.DialogUtil;

public class FEForgotPinFragment extends BaseFragment {

    public static final String TAG = "FEForgotPinFragment";

    /**
     * Assigned in onCreateView from the inflated layout, so it is null until the view exists.
     */
    Button btnProfileClear;

    /**
     * Default Constructor
     */
    public FEForgotPinFragment() {
    }

    /**
     * Takes no arguments; the fragment needs no Bundle state.
     */
    public static FEForgotPinFragment newInstance() {
        FEForgotPinFragment fragment = new FEForgotPinFragment();
        return fragment;
    }

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fe_forgotpin_fragment, container, false);
        btnProfileClear = (Button)rootView.findViewById(R.id.btnClearProfile);
        btnProfileClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm action is the positive button and Cancel is the negative one;
                // Cancel's listener does nothing, so the dialog just closes.
                DialogUtil.showGenericDialog(getActivity(),
                        getString(R.string.fillr_clear_profile),
                        getString(R.string.fillr_clear_profile_permanently),
                        getString(R.string.fillr_clear_profile),
                        getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Order matters: the old profile must be cleared before a new one
                                // is set up, and the completion dialog is shown only after both
                                // succeed.
                                try {
                                    clearUserProfile();
                                    generateNewUserProfile();
                                    showCompletedDialog();
                                } catch (CryptorException e) {
                                    // The exception is reported and logged but not shown to the
                                    // user, who stays on this screen with no completion dialog.
                                    ErrorReportHandler.reportException(e);
                                    e.printStackTrace();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //dismiss
                            }
                        });
            }
        });

        return rootView;
    }

    private void clearUserProfile() throws CryptorException {
        // The clear call is given the inherited preference store, so clearing can reach
        // PIN-related preferences as well as profile data.
        ProfileStore_.getInstance_(getContext()).clear(mPreferenceStore);
        // Runs only if the clear did not throw, so a failed clear leaves the Google sign-in as it
        // was.
        signOutGoogleAuth();
    }

    private void generateNewUserProfile() {
        UserGeneratedProfile userGeneratedProfile = new UserGeneratedProfile(getActivity());
        userGeneratedProfile.startProfileSetup();
    }

    /**
     * The analytics event below is sent as soon as the dialog is shown, not when the user taps OK.
     */
    private void showCompletedDialog() {
        //Display dialog confirming that profile is cleared
        DialogUtil.showGenericDialog(getActivity(), "",
                getString(R.string.fillr_profile_cleared),
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity fragmentActivity = getActivity();
                        // Only an FEMainActivity host is reset to settings; under any other
                        // activity, OK just dismisses the dialog.
                        if (fragmentActivity instanceof FEMainActivity) {
                            ((FEMainActivity) fragmentActivity).clearBackstack();
                            ((FEMainActivity) fragmentActivity).showSettingsFragment(true);
                        }
                        dialog.dismiss();
                    }
                });
        AnalyticsEvent event = new
                AnalyticsEvent();
        event.setScreen("Pin Settings Screen");
        event.setCategory("Forgot PIN");
        event.setAction("Profile Cleared");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(getActivity(), event);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup action bar
        setFillrActionBarTitleTitle(getString(R.string
                .fillr_settings_menu_autofill_pin_settings));
    }

    /**
     * Resets the action bar title when the back stack changes, e.g. when this fragment becomes
     * visible again after another one is popped.
     */
    @Override
    public void onBackStackChanged() {
        setFillrActionBarTitleTitle(getString(R.string
                .fillr_settings_menu_autofill_pin_settings));
    }

    /**
     * Sign out of Google Auth.
     */
    private void signOutGoogleAuth() {
        BaseActionbarActivity mainActivity = getMainActivity();
        // With no main activity available, sign-out is skipped without error and the profile is
        // still regenerated.
        if (mainActivity != null) {
            mainActivity.getGoogleApiClient().clearDefaultAccountAndReconnect();
        }
    }
}
