/*
 * Collects and checks an email address on a sign-up screen, saves it to the preference store and
 * the profile store, and starts a background registration service. onCreateView inflates the
 * layout, fills in the email found on the device, sets the subtitle and terms text, and shows the
 * host activity's Next button. onViewCreated focuses the email field and sends the keyboard Done
 * action to onNextPressed, the same handler the host calls through FillrSDKNavigationListener.
 * First and last names are optional: they are saved only when their fields are set.
 */
package com.quatalor.browsersdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.quatalor.browsersdk.FillrSDKNavigationListener;
import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.core.R;
import com.quatalor.core.analytics.sdk.FillrSignUpAnalytics;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.validator.ValidationRule;
import com.quatalor.service.UserRegistrationService;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.HelperFunctions;
import net.nordedex.schema.FillrSchemaConst;
import net.nordedex.schema.ProfileManager;

public class FillrSignUpFragment extends FillrBSDKBaseFragment implements FillrSDKNavigationListener {

    public static String TAG = "fillrSignUpTag";

    protected AppPreferenceStore preferenceStore = null;
    private AppCompatEditText mEmailAddress = null;
    private ProfileStore_ profileStore = null;
    private ProfileManager profileManager = null;
    /**
     * Set to the default layout in setLayout.
     */
    private View mCurrentView = null;
    /**
     * Can be null, and then onNextPressed and storeEmailReloadData treat the first name as absent;
     * mLastname below works the same way.
     */
    private AppCompatEditText mFirstname = null;
    private AppCompatEditText mLastname = null;
    private View mContainerView;
    private FillrSignUpAnalytics mAnalytics = null;

    public FillrSignUpFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainerView = inflater.inflate(R.layout.com_quatalor_sign_up_fragment, container, false);

        // The profile manager below wraps this same store instance, so writes made through either
        // one reach one store.
        profileStore = ProfileStore_.getInstance_(getActivity());
        profileManager = new ProfileManager(profileStore);

        preferenceStore = new AppPreferenceStore(getActivity());

        // Must run after the host activity is attached, since parent is used below to show the
        // Next button without a null check.
        FillrBaseFormApproveActivity parent = getSDKProfileActivity();

        mEmailAddress = (AppCompatEditText) mContainerView.findViewById(R.id.f_txt_signup_email);
        setMaterialTextProperties(getString(R.string.f_signup_email), getString(R.string.f_signup_email), mEmailAddress);

        String userEmail = GeneralUtilities.getEmailAddress(getActivity());
        mEmailAddress.setText(userEmail);

        setLayout();
        parent.showNextButton();

        return mContainerView;
    }

    private void setLayout() {
        View signupLayoutDefault = mContainerView.findViewById(R.id.com_sign_up_layout_default);

        getSDKProfileActivity();
        defaultSignUpFlow(signupLayoutDefault);

        mCurrentView = signupLayoutDefault;
        mAnalytics = new FillrSignUpAnalytics(getActivity());
        // Sends event 0 each time the view is built; onNextPressed sends event 1 only for
        // first-time users.
        mAnalytics.sendEvent(0);
    }

    private void defaultSignUpFlow(View v) {
        setSubTitle(mContainerView, getString(R.string.f_sdk_signup_step_2_2));
        TextView termsView = (TextView) v.findViewById(R.id.f_signup_tc);
        setTermsAndConditions(termsView);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmailAddress.requestFocus();
        mEmailAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes Done so the keyboard's default action does not also run;
                // any other action returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onNextPressed();
                    return true;
                }
                return false;
            }
        });
        GeneralUtilities.showKeybard(getActivity(), mEmailAddress);
    }

    @Override
    public void onNextPressed() {
        String emailAddress = mEmailAddress.getText().toString();
        String firstName = null;
        String lastName = null;

        if (mFirstname != null) {
            firstName = mFirstname.getText().toString();
        }

        if (mLastname != null) {
            lastName = mLastname.getText().toString();
        }

        // On an invalid email only the field's error text is set, and nothing is saved or sent.
        if (ValidationRule.isEmailValid(emailAddress)) {
            HelperFunctions.hideKeyboard(getActivity());
            String signUpData = emailAddress+"|"+((firstName != null) ? firstName : "")+"|"+((lastName != null) ? lastName : "");
            preferenceStore.storeSignUpData(signUpData);

            // The profile is written and reloaded before sign-up is marked complete and the fill
            // view is loaded, so that view reads the new data.
            storeEmailReloadData(emailAddress, firstName, lastName);
            preferenceStore.markSignUpCompleted(true);
            getSDKProfileActivity().loadFillView(true);
            sendRegistrationData();
            FillrBaseFormApproveActivity parent = getSDKProfileActivity();
            // parent is checked for null here even though loadFillView above already called it
            // without a check.
            if (parent != null && parent.isFirstTimeUser()) {
                mAnalytics.sendEvent(1);
            }
        } else {
            mEmailAddress.setError(getString(R.string.invalid_email_address));
        }
    }

    /**
     * Writes names only when present, saves the email through the profile manager, then persists
     * the store and reloads it so the in-memory data matches what was stored.
     */
    private void storeEmailReloadData(String emailAddress, String firstName, String lastName) {
        if (firstName != null) {
            profileStore.setData(FillrSchemaConst.FIRST_NAME_PATH, firstName);
        }
        if (lastName != null) {
            profileStore.setData(FillrSchemaConst.LAST_NAME_PATH, lastName);
        }
        GeneralUtilities.storeSignUpEmailAddress(getActivity(), emailAddress, profileManager, profileStore);
        profileStore.store();
        profileStore.load();
    }

    private void sendRegistrationData() {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        String devkey = activity.getDevKey();
        String sdkReferrerName = activity.getSDKPackageReferrerName();

        Intent mIntent = new Intent(getActivity(), UserRegistrationService.class);
        // Extras are added only when non-null, so the service finds them absent rather than set to
        // null.
        if (sdkReferrerName != null) {
            mIntent.putExtra(UserRegistrationService.EXTRA_BROWSER_REF, sdkReferrerName);
        }
        if (devkey != null) {
            mIntent.putExtra(UserRegistrationService.EXTRA_BROWSER_DEV_KEY, devkey);
        }

        getActivity().startService(mIntent);

    }
}
