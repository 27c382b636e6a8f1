/*
 * Adapts the parent PIN-entry fragment for embedded use by hiding the PIN checkbox row, replacing
 * the loading indicator with animated bars, and deciding what happens once a PIN step ends.
 * launchFragment reads flags it shares with the base class (isSchemaLoaded, isFieldsProcessed,
 * loadProfile, createNewPIN) to choose between showFillView, asking the activity to process
 * fields, or showLoading. validateEnteredPin may rewrite the passcode with an offset, loads the
 * profile with it, then either continues through processValidPin or counts a failed attempt.
 */
package com.quatalor.embedded.browsersdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.browsersdk.fragments.FillrPinFragment;
import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.FEAnimations;

public class FESDKPinFragment extends FillrPinFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base setup, so the checkbox row is hidden only once the parent has built
        // the view.
        rLPinCheckbox.setVisibility(View.GONE);
    }

    @Override
    public void showFillView() {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();

        // Profile loading, or creating a new PIN outside the fill screen, ends the host activity
        // with RESULT_OK; only the last branch keeps it open.
        if (loadProfile) {
            Bundle metaData = new Bundle();
            metaData.putString("pin", new String(mPasscode));
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else if (!loadFillScreen && createNewPIN) {

            activity.setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            // A valid passcode flips the activity to the fill view; an invalid one only marks the
            // fields as processed.
            if (isPasscodeValid) {
                startedPinView = true;
                activity.flip();
            } else {
                isFieldsProcessed = true;
            }
        }
    }

    @Override
    protected void showLoading() {
        super.showLoading();
        // Only a LinearLayout progress container gets the animated bars, and only then is the PIN
        // controller hidden.
        if (progBar instanceof LinearLayout) {
            FEAnimations feAnimations = new FEAnimations(progBar);
            feAnimations.initProgressbars();
            View pinViewController = containerView.findViewById(R.id.pinViewController);
            if (pinViewController != null) {
                pinViewController.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void validateEnteredPin() {
        // With an offset of 0, or no auth store, the entered passcode is used unchanged.
        if (authStore != null && authStore.getPinOffSet() != 0) {
            mPasscode = profileStore.getPinWithOffset(new String(mPasscode)).toCharArray();
        }
        profileStore.passcode = new String(mPasscode);
        profileStore.load();
        // isValidPasscode is read right after load(), so it reflects the passcode just assigned.
        if (profileStore.isValidPasscode) {
            processValidPin();
        } else {
            // The counter rises before the retry prompt is shown.
            incorrectAttempts++;
            wrongPasscodeTryAgain(true);
        }
    }

    public int getProgressbarIndicator() {
        return R.id.device_check_spinner;
    }

    @Override
    protected void launchFragment(FillrBaseFormApproveActivity activity){
        // Example: schema loaded with fields not yet processed sends a process request; schema
        // missing with neither loadProfile nor createNewPIN set shows loading.
        if (isSchemaLoaded) {
            if (isFieldsProcessed) {
                showFillView();
            } else {
                activity.sendRequestProcessFields();
            }
        } else if (loadProfile || createNewPIN) {
            showFillView();

        } else {
            showLoading();
        }

    }

}
