/*
 * Decides which PIN-related screen to show when the activity is launched, and approves the profile
 * for filling. onCreate copies the launch intent's extras into mode flags, and for the chip-tapped
 * action it sends one analytics event. showStartingView then uses those flags, together with the
 * preference store, to pick one of four screens: the change-PIN fragment, the create-PIN fragment,
 * the enter-PIN fragment, or the skip-sign-up dialog or fill flow. The dialog's two buttons change
 * the same flags (shouldFinish, isCreatePassword, togglePassoword, shouldLoadFillScreen) before
 * they route onward, so the order of their assignments matters.
 */
package com.quatalor.embedded.browsersdk.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.browsersdk.analytics.FillrAnalyticsEvents;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.browsersdk.fragments.FillrPinFragment;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.FEDefaultFlow;
import com.quatalor.core.FEFlow;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.customviews.LinkClickableSpan;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.RichTextUtils;
import com.quatalor.embedded.browsersdk.fragment.FESDKPinFragment;
import com.quatalor.embedded.core.analytics.sdk.MainScreenAnalytics;
import com.quatalor.embedded.profile.FEMainActivity;
import com.quatalor.embedded.settings.FEPinSettingsFragment;
import com.quatalor.embedded.settings.FESettingsFragment;
import com.quatalor.embedded.sync.FESyncFragment;
import com.quatalor.service.BaseMappingService;
import com.quatalor.service.DownloadSchemaService;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.HelperFunctions;

/**
 * Main Activity that is responsible for approving the profile
 * in Embedded browser mode
 */
public class FESDKMainActivity extends FillrBaseFormApproveActivity implements RichTextUtils.SpanConverter<URLSpan, LinkClickableSpan> {
    public static final int REQUEST_PIN = 1, DO_NOT_REQUEST_PIN = 0;
    /**
     * While true, dismissing the skip dialog in any way, including back or a tap outside, finishes
     * the activity. showSkipSignUpDialog sets it, and the dialog's buttons clear it when they go
     * on to another screen.
     */
    private boolean shouldFinish = false;
    private boolean isChangePIN = false;
    private boolean isLoadPin = false;
    private boolean isCreatePassword = false;
    /**
     * Defaults to -1 when the extra is absent. The PIN button sets it to 1, and it is passed to
     * every PIN fragment under FE_SDK_PIN_TOGGLE.
     */
    private int togglePassoword = -1;
    /**
     * The originating view tag and code together choose the create-versus-skip routing and the PIN
     * subtitle text. A null view matches no case.
     */
    private String originatingView = null;
    private int originatingCode = -1;
    public static final String EXTRA_CHANGE_PASSWORD = "FESDKMainActivity_EXTRA_CHANGE_PASSWORD";
    public static final String EXTRA_LOAD_PROFILE = "FESDKMainActivity_EXTRA_LOAD_PROFILE";
    public static final String EXTRA_CREATE_PASSWORD = "FESDKMainActivity_EXTRA_CREATE_PASSWORD";
    public static final String EXTRA_LOAD_PROFILE_TOGGLE_PIN = "FESDKMainActivity_EXTRA_TOGGLE_PASSWORD";
    public static final String EXTRA_ORIGINATING_VIEW = "FESDKMainActivity_EXTRA_ORIGINATING_VIEW";
    public static final String EXTRA_ORIGINATING_CODE = "FESDKMainActivity_EXTRA_ORIGINATING_CODE";
    public static final String AUTOFILL_CHIP_TAPPED_ACTION = "com.quatalor.action.chip.tapped";
    /**
     * Set only by the create-PIN button when no generated PIN is in use, and passed to the create
     * fragment as FE_SDK_LOAD_FILL_VIEW.
     */
    private boolean shouldLoadFillScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The mode flags are read here, before super.onCreate, so any use of them during the base
        // class's creation sees the intent values instead of the defaults.
        mbIsActive = true;

        // Get the fragment manager to get fragments from the fragment manager
        fragmentManager = getSupportFragmentManager();

        Intent intent = getIntent();
        if (intent != null) {


            isChangePIN = intent.getBooleanExtra(EXTRA_CHANGE_PASSWORD, false);
            isLoadPin = intent.getBooleanExtra(EXTRA_LOAD_PROFILE, false);
            isCreatePassword = intent.getBooleanExtra(EXTRA_CREATE_PASSWORD, false);
            togglePassoword = intent.getIntExtra(EXTRA_LOAD_PROFILE_TOGGLE_PIN, -1);
            originatingView = intent.getStringExtra(EXTRA_ORIGINATING_VIEW);
            originatingCode = intent.getIntExtra(EXTRA_ORIGINATING_CODE, -1);


            // The event is sent only for the chip-tapped action and only with a non-empty profile
            // id. The analytics service is built from that id and the integrator package, and that
            // package is null if its extra is missing.
            if (AUTOFILL_CHIP_TAPPED_ACTION.equals(intent.getAction())) {
                String profileId = intent.getStringExtra(BaseMappingService.EXTRA_KEY_DEV_KEY);
                if (profileId != null && !"".equals(profileId)) {
                    AnalyticsEvent event = new AnalyticsEvent(FillrAnalyticsEvents.FillrChipTapped.getScreen(), FillrAnalyticsEvents.FillrChipTapped.getCategory(), FillrAnalyticsEvents.FillrChipTapped.getAction());
                    event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
                    String integratorPackage = intent.getStringExtra(BaseMappingService.EXTRA_KEY_INTEGRATOR_PACKAGE);
                    FillrAnalyticsService analyticsService = FillrAnalyticsServiceBuilder.build(profileId, integratorPackage);
                    analyticsService.sendEvent(getApplicationContext(), event);
                }
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setMenuProfileImage() {
        //Do nothing with menu profile image
    }

    /**
     * Display the starting view depending the action
     */
    @Override
    public void showStartingView() {
        // Routing checks the flags in priority order: change beats create, and create beats load.
        // For example, with both EXTRA_CHANGE_PASSWORD and EXTRA_CREATE_PASSWORD true, only the
        // change-PIN path runs.
        preferenceStore.markSignUpCompleted(true);
        if (isChangePIN) {
            showChangePinFragment();
        } else if (isCreatePassword) {
            if (isOriginatingViewPinOrSyncFrag()) {
                showCreatePinFragment();
            } else {
                showSkipSignUpDialog();
            }
        } else if (isLoadPin) {
            showEnterPinFragment();
        } else {
            // With no explicit mode, filling goes straight ahead only when a generated PIN is
            // already set up. Otherwise the user is offered the skip dialog.
            if (preferenceStore.hasPinSetup() && preferenceStore.isGeneratedPin()) {
                showPinAndDoFill();
            } else {
                showSkipSignUpDialog();
            }
        }
    }

    public boolean isOriginatingViewPinOrSyncFrag() {
        return (originatingView != null && originatingView.equals(FEPinSettingsFragment.TAG)) || (originatingView != null && originatingView.equals(FESyncFragment.TAG));
    }

    public boolean isOriginatingViewSettingsFrag() {
        return originatingView != null && originatingView.equals(FESettingsFragment.TAG);
    }

    /**
     * Function to display Welcome Screen AKA Tour View in the Embedded Browser SDK
     *
     * @param callback OnDismiss handler for the tour dialog
     */
    @Override
    public void showTourDialog(DialogInterface.OnDismissListener callback) {
        // hasTourShown keeps repeated calls from showing the tour more than once while the flag
        // stays set.
        if (!hasTourShown) {
            FEFlow feFlow = new FEFlow(new FEDefaultFlow());
            feFlow.showTour(this, callback);
            hasTourShown = true;
        }
    }

    /**
     * Display the skip dialog box to user that gives user an option to skip
     * signing up or to set the pin
     */
    public Dialog showSkipSignUpDialog() {
        shouldFinish = true;
        // A full-screen no-title theme with a transparent window background lets the layout draw
        // its own backdrop.
        final Dialog dialog = new Dialog(FESDKMainActivity.this, android.R.style.Theme_Black_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.skip_pin_dialog);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (shouldFinish) {
                    finish();
                }
            }
        });

        final Button mSkipButton = (Button) dialog.findViewById(R.id.btn_sign_up_dialog_skip);
        final Button mPinButton = (Button) dialog.findViewById(R.id.btn_sign_up_dialog_create_pin);
        final TextView mTermsConidtionsLInk = (TextView) dialog.findViewById(R.id.fe_terms_conditions);

        mPinButton.setText(getString(R.string.fillr_create_pin).toUpperCase());

        // Every "fillrweb" in the terms string is rewritten to "http" before the HTML is parsed,
        // so the parsed links carry http URLs.
        mTermsConidtionsLInk.setText(Html.fromHtml(getString(R.string.fe_terms_conditions).replace("fillrweb", "http")));
        mTermsConidtionsLInk.setLinkTextColor(getResources().getColor(android.R.color.white));
        mTermsConidtionsLInk.setMovementMethod(LinkMovementMethod.getInstance());
        // Each URLSpan produced by the HTML parse is swapped for the LinkClickableSpan built in
        // convert. A tapped link then opens the download dialog instead of the span's default
        // action.
        mTermsConidtionsLInk.setText(RichTextUtils.replaceAll((Spanned) mTermsConidtionsLInk.getText(),
                URLSpan.class, FESDKMainActivity.this));

        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip chooses the generated PIN. In create mode it loads the stored PIN and
                // returns RESULT_OK at once. In change mode shouldFinish stays true, so the
                // dismiss below closes the activity. In any other mode the fill flow is shown and
                // the activity stays open.
                FESettingsFragment.isPinModelShown(FESDKMainActivity.this, true);
                preferenceStore.setUseGeneratedPin(true);
                if (isCreatePassword) {
                    ProfileStore_.getInstance_(FESDKMainActivity.this).loadStoredPin();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    if (!isChangePIN) {
                        shouldFinish = false;
                        showPinAndDoFill();
                    }
                }
                new MainScreenAnalytics(FESDKMainActivity.this, originatingView).sendEvent(1);
                dialog.dismiss();
            }
        });
        mPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a generated PIN, this button turns the flow into create mode: the toggle
                // becomes 1 and the fill screen loads after creation. The routing below then takes
                // the create branch.
                if (!preferenceStore.isGeneratedPin()) {
                    togglePassoword = 1;
                    isCreatePassword = true;
                    shouldLoadFillScreen = true;
                }
                FESettingsFragment.isPinModelShown(FESDKMainActivity.this, true);
                // This must be cleared before dialog.dismiss(), or the dismiss listener would
                // finish the activity. The listener goes too: it runs later, when the next screen
                // may be a new skip dialog that has set shouldFinish again.
                shouldFinish = false;
                dialog.setOnDismissListener(null);
                new MainScreenAnalytics(FESDKMainActivity.this, originatingView).sendEvent(0);

                if (isCreatePassword) {
                    showCreatePinFragment();
                } else if (isChangePIN) {
                    showChangePinFragment();
                } else {
                    showPinAndDoFill();
                }
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }

    @Override
    public boolean shouldShowSignUp() {
        // Returning false keeps the sign-up screen out of the embedded flow.
        return false;
    }

    @Override
    public LinkClickableSpan convert(URLSpan input) {
        // Clicking a converted link hides the keyboard and shows the download dialog for that
        // link's URL.
        return new LinkClickableSpan(input.getURL(), new LinkClickableSpan.OnClickListener() {
            @Override
            public void onClick(String text) {
                HelperFunctions.hideKeyboard(FESDKMainActivity.this);
                GeneralUtilities.showDownloadDialog(FESDKMainActivity.this, text);
            }
        });
    }

    /**
     * Displays fill screen if a pin exists
     * else displays the PIN entry screen
     */
    @Override
    public void showPinAndDoFill() {
        // A fresh main-thread handler replaces the inherited handler field on every call.
        handler = new Handler(getMainLooper());
        // LOAD PIN IF PIN EXISTS THEN DO FILL ELSE SHOW PIN DIALOG
        if (profileStore == null || !profileStore.loadStoredPin()) {
            replaceFragment(getApproveFragment(), "fillrApproveTag", R.id.fragment_container);
            // NO STORED PIN : LAUNCH THE PIN DIALOG
            replaceFragment(new FESDKPinFragment(), FillrPinFragment.TAG, R.id.frontViewFrame);
        } else {
            loadFillView(true);
            // START THE SCHEMA DOWNLOAD SERVICE
            Intent schemaService = new Intent(this, DownloadSchemaService.class);
            startService(schemaService);
        }
        setGlobalListener();
    }

    private void showChangePinFragment() {
        // Changing the PIN needs a real, non-default PIN to be set up. Otherwise the user gets the
        // skip dialog, where Skip closes the activity because change mode leaves shouldFinish
        // true.
        if (!preferenceStore.isDefaultPin() && preferenceStore.hasPinSetup()) {
            FESDKPinFragment feFillrPinFragment = new FESDKPinFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(FillrPinFragment.FE_SDK_PIN_CHANGE, true);
            bundle.putInt(FillrPinFragment.FE_SDK_PIN_TOGGLE, togglePassoword);
            feFillrPinFragment.setArguments(bundle);
            replaceFragment(feFillrPinFragment, FillrPinFragment.TAG, R.id.frontViewFrame);
            setGlobalListener();
        } else {
            showSkipSignUpDialog();
        }
    }

    private void showCreatePinFragment() {
        FESDKPinFragment feFillrPinFragment = new FESDKPinFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(FillrPinFragment.FE_SDK_PIN_CREATE, true);
        // The subtitle may be null when the originating view and code match none of the cases in
        // getSubTitleText.
        bundle.putString(FillrPinFragment.FE_SDK_SUB_TITLE_TEXT, getSubTitleText());
        bundle.putInt(FillrPinFragment.FE_SDK_PIN_TOGGLE, togglePassoword);
        bundle.putBoolean(FillrPinFragment.FE_SDK_LOAD_FILL_VIEW, shouldLoadFillScreen);
        feFillrPinFragment.setArguments(bundle);
        replaceFragment(feFillrPinFragment, FillrPinFragment.TAG, R.id.frontViewFrame);
        setGlobalListener();
    }

    private void showEnterPinFragment() {
        FESDKPinFragment feFillrPinFragment = new FESDKPinFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(FillrPinFragment.FE_SDK_PIN_ENTRY, true);
        bundle.putInt(FillrPinFragment.FE_SDK_PIN_TOGGLE, togglePassoword);
        bundle.putString(FillrPinFragment.FE_SDK_SUB_TITLE_TEXT, getSubTitleText());
        feFillrPinFragment.setArguments(bundle);
        replaceFragment(feFillrPinFragment, FillrPinFragment.TAG, R.id.frontViewFrame);
        setGlobalListener();
    }

    private String getSubTitleText() {
        // The subtitle depends on the view tag and the request code together. A matching tag with
        // a different code falls through, and with no match the result is null. Example: the sync
        // fragment with its REQUEST_CODE in create mode gives create_pin_feature, and outside
        // create mode it gives enter_pin_feature.
        if (originatingView != null && originatingView.equals(FEPinSettingsFragment.TAG) && originatingCode == FEPinSettingsFragment.REQUEST_CODE_TOGGLE_PIN) {
            return getString(R.string.enter_pin_settings);
        }
        if (originatingView != null && originatingView.equals(FESettingsFragment.TAG) && originatingCode == FEMainActivity.REQUEST_CODE_OPEN_PROFILE) {
            return getString(R.string.enter_pin_feature);
        }
        if (originatingView != null && originatingView.equals(FESyncFragment.TAG) && originatingCode == FESyncFragment.REQUEST_CODE) {
            if (isCreatePassword) {
                return getString(R.string.create_pin_feature);
            }
            return getString(R.string.enter_pin_feature);
        }
        return null;
    }

    @Override
    public FillrFormApproveFragment getApproveFragment(boolean startFillrProcess) {
        // Each call builds a new fragment, stores it in the inherited approveFragment field, and
        // always marks it as embedded.
        approveFragment = new FillrFormApproveFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(FillrFormApproveFragment.COM_FILLR_STARTFILLRPROCESS, startFillrProcess);
        bundle.putBoolean(FillrFormApproveFragment.COM_FILLR_EMBEDDED, true);
        approveFragment.setArguments(bundle);
        return approveFragment;
    }

    @Override
    public void cancelAndCloseProcess() {
        // Cancelling in change mode returns RESULT_CANCELED instead of using the base behaviour.
        // For native autofill on Android O and above, onFailure is also reported before the
        // activity finishes.
        if (isChangePIN) {
            setResult(RESULT_CANCELED);
            if (isNativeAutofill() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                onFailure();
            }
            finish();
        } else {
            super.cancelAndCloseProcess();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
