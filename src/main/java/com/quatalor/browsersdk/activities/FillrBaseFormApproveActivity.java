/*
 * Runs the approve step of a form-fill flow as an abstract activity whose subclasses supply the
 * approve fragment and the tour dialog. Start-up reads the SDK parameters from the intent or saved
 * state, then shows either the PIN screen or the sign-up flow; a valid PIN loads the fill view,
 * which asks the approve fragment to start processing. A mapping request goes through the
 * repository, and its response callback builds a FillrMappingProcessor, which is handed to the
 * waiting FieldsRequestedListener. The fragment manager, the current fragment, the active flag and
 * the mapping processor are shared state that most methods read. Every exit goes through finish(),
 * which also returns an autofill dataset or a cancel result when the activity was opened for
 * native autofill.
 */
package com.quatalor.browsersdk.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.autofill.Dataset;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.browsersdk.FillrSDKNavigationListener;
import com.quatalor.browsersdk.fragments.FillrArraySelectionFragment;
import com.quatalor.browsersdk.fragments.FillrBSDKBaseFragment;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.browsersdk.fragments.FillrPinFragment;
import com.quatalor.browsersdk.fragments.FillrSignUpFragment;
import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappingProcessor;
import com.quatalor.browsersdk.model.FillrMappingsHelper;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.PrivacyPolicyDialog;
import com.quatalor.core.utilities.SchemaTranslation;
import com.quatalor.nativeautofill.AutofillFieldMetadata;
import com.quatalor.nativeautofill.AutofillFieldMetadataCollection;
import com.quatalor.nativeautofill.AutofillHelper;
import com.quatalor.nativeautofill.StructureParser;
import com.quatalor.nativeautofill.model.FilledAutofillFieldCollection;
import com.quatalor.service.DownloadSchemaService;
import com.quatalor.service.PerformanceStatsService;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.helper.HelperFunctions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is used to show the approve UI of the sdkflow
 * <p>It also handles the pin entering and fill processing parts within it</p>
 *
 */
public abstract class FillrBaseFormApproveActivity extends BaseActionbarActivity implements FragmentManager.OnBackStackChangedListener {


    /**
     * Marker stored as the elapsed mapping time when the response came from cache; sendPerformance
     * then omits the elapsed-time extra because the value is not above zero.
     */
    public static final int CACHED_MAPPING_REQUEST = -1;
    /**
     * Request code that tags the mapping call, so the repository callbacks can tell its response
     * or error apart from other requests.
     */
    private static final int REQUEST_MAPPINGS_CODE = 1;
    /**
     * These keys serve both as intent extra names and as saved-instance-state keys, so
     * extractSDKData can read either source with the same names.
     */
    private static final String EXTRA_KEY_FIELDS = "com.quatalor.jsonfields";
    private static final String EXTRA_KEY_DEV_KEY = "com.quatalor.devkey";
    private static final String EXTRA_KEY_SECRET_KEY = "com.quatalor.secretkey";
    private static final String EXTRA_KEY_SDK_PACKAGE = "com.quatalor.sdkpackage";
    private static final String EXTRA_KEY_VERSION = "com.quatalor.sdkversion";
    private static final String EXTRA_KEY_ADDITONAL_INFO = "com.quatalor.additionalinfo";
    private static final String EXTRA_KEY_NATIVE_AUTOFILL = "com.quatalor.native.autofill";
    protected boolean hasTourShown = false;

    protected FillrFormApproveFragment approveFragment;
    protected boolean nativeAutofill = false;
    protected ProfileStore profileStore;
    protected Handler handler = null;
    protected boolean mbFirstTimeUser = false;
    private String mSDKVersion;
    /**
     * True from onInitView and onResume until onPause; replaceFragment and animateFragments refuse
     * to begin a transaction while it is false.
     */
    private boolean mIsActive = false;


    private ProgressBar mProgressIndicator;
    private FieldsRequestedListener mFieldDownloadListner;
    private FillrPinFragment pinFragment;
    private LinearLayout frontView;
    private LinearLayout backView;
    private RelativeLayout mSecondaryRootView;
    private TextView fillViewTitle;
    private Button cancelButton;
    private Button nextButton;
    private ImageButton fillButton;
    private ViewFlipper titleViewFlipper;
    private String mFields;
    private String mDevKey;
    private String mSecretKey;
    private String mPackageName;
    private String mAdditionalInfo;
    private RelativeLayout mNavBar;

    /**
     * Fragment most recently placed by replaceFragment or animateFragments; the Next button
     * forwards its press to this fragment.
     */
    private FillrBSDKBaseFragment currentFragment = null;
    /**
     * Set to true the first time the front view's slide-out animation ends.
     */
    private boolean initiated = false;
    private FillrMappingProcessor mappingProcessor;
    /**
     * Round-trip time of the mapping request in milliseconds, or CACHED_MAPPING_REQUEST for a
     * cached response; it stays 0 until a response arrives.
     */
    private double mMappingRequestElapsedTime;
    private long startTime;
    /**
     * Reply carrying the autofill dataset; it is created only by onFillrNativeSuccess, and
     * finish() returns RESULT_OK only when it is non-null.
     */
    private Intent mReplyIntent;
    private PrivacyPolicyDialog privacyPolicyDialog;


    /**
     * Next does nothing unless the current fragment implements the navigation listener, so a
     * fragment that cannot navigate leaves the button inert.
     */
    private View.OnClickListener onNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /*
            *  We will check which currentFragment is shown now and then check if it implements
            *  FillrSDKNavigationListener and call onNextPressed() and let the respective
            *  fragment implements it's own way to navigate between fragments.
            */
           if (currentFragment instanceof FillrSDKNavigationListener) {
                ((FillrSDKNavigationListener) currentFragment).onNextPressed();
            }
        }
    };

    private View.OnClickListener onFillClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is logged or prompted until a subclass has supplied an approve fragment.
            if (approveFragment != null) {
                AnalyticsEvent event = new AnalyticsEvent();
                event.setScreen("Approve Screen");
                event.setCategory("Populate");
                event.setAction("Submit");
                event.setLabel("Fill Button");
                event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
                FillrAnalyticsServiceBuilder.build().sendEvent(FillrBaseFormApproveActivity.this, event);
                approveFragment.showFillPrompt();
            }
        }
    };

    private View.OnClickListener onCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel is context dependent: it leaves array selection, steps back, or closes the
            // flow, as decided in selectAndShowFillView.
            selectAndShowFillView();
        }
    };

    /**
     * Slides the front view down, hides it once the animation ends, and switches the window to
     * resize for the keyboard; flip() posts this with a delay.
     */
    private Runnable rotate = new Runnable() {
        @Override
        public void run() {
            Animation animUp = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bottom_down);

            frontView.startAnimation(animUp);
            animUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The flag is only ever raised here and never reset, so it records that at
                    // least one slide-out has completed.
                    if (!initiated) {
                        initiated = true;
                    }
                    frontView.setVisibility(View.GONE);
                    final Window window = getWindow();
                    // Resize mode makes the window shrink when the keyboard opens, which is the
                    // height change that setGlobalListener measures.
                    if (window != null)
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so that the delayed GDPR runnable posted from onResume always finds a
        // dialog instance.
        privacyPolicyDialog = new PrivacyPolicyDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The check prevents a second registration, which the event bus would reject, if onStart
        // runs again without a matching stop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistering on stop means schema-download messages posted while the activity is
        // stopped are not delivered to onMessage.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onInitView(final Bundle savedInstanceState) {
        setContentView(R.layout.com_quatalor_form_approve_activity);
        // Marked active before showStartingView, because replaceFragment ignores every request
        // while the activity is inactive.
        mIsActive = true;
        preferenceStore = new AppPreferenceStore(this);
        mNavBar = (RelativeLayout) findViewById(R.id.nav_bar);
        mSecondaryRootView = (RelativeLayout) findViewById(R.id.secondaryRootView);
        mProgressIndicator = (ProgressBar) findViewById(R.id.device_check_spinner);
        titleViewFlipper = (ViewFlipper) findViewById(R.id.fillview_view_flipper);
        fillViewTitle = (TextView) findViewById(R.id.fill_title);
        frontView = (LinearLayout) findViewById(R.id.frontView);
        backView = (LinearLayout) findViewById(R.id.backView);
        final View view = findViewById(R.id.topContainer);
        cancelButton = (Button) findViewById(R.id.f_cancel_button);
        nextButton = (Button) findViewById(R.id.f_next_button);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the area outside the panel closes the activity through finish(), so
                // native-autofill callers still get a result.
                finish();
            }
        });

        // The profile store must exist before extractSDKData, which soft-clears it on a fresh
        // start.
        profileStore = ProfileStore_.getInstance_(this);
        if (getResources().getBoolean(R.bool.gdpr_dialog)) {
            // When the GDPR dialog is enabled, analytics stay off until the privacy policy is
            // marked as read; the positive dialog button turns them back on.
            FillrAnalyticsServiceBuilder.build().setTrackingDisabled(!PrivacyPolicyDialog.isPrivacyPolicyAsRead(this));
        }
        extractSDKData(savedInstanceState);
        // initActivity sets fragmentManager, and showStartingView needs it to place the PIN or
        // sign-up fragment, so this order must hold.
        initActivity();
        // The button listeners and fillButton are wired before the first fragment appears, because
        // fragments may call showFillButton or enableActionButtons as soon as they attach.
        setupActionButtons();
        showStartingView();
        // The handler is bound to the main looper and is used by flip() to schedule the rotate
        // animation.
        handler = new Handler(getMainLooper());
        clearClipBoardData();
    }

    private void setupActionButtons() {
        cancelButton.setOnClickListener(onCancel);
        cancelButton.setTransformationMethod(null);
        nextButton.setOnClickListener(onNext);
        // Next stays disabled and invisible until showNextButton reveals it for the sign-up steps.
        nextButton.setEnabled(false);
        nextButton.setTransformationMethod(null);
        nextButton.setVisibility(View.INVISIBLE);
        fillButton = (ImageButton) findViewById(R.id.f_fill_button);
        fillButton.setOnClickListener(onFillClicked);
        // The fill button stays disabled until a fragment enables the action buttons, normally
        // after the fields have been processed.
        fillButton.setEnabled(false);
    }

    private void extractSDKData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Saved state is read first and intent extras second, so when an intent exists its values
        // replace the restored ones, including with null for an absent extra.
        if (savedInstanceState != null) {
            mFields = savedInstanceState.getString(EXTRA_KEY_FIELDS);
            mDevKey = savedInstanceState.getString(EXTRA_KEY_DEV_KEY);
            mSecretKey = savedInstanceState.getString(EXTRA_KEY_SECRET_KEY);
            mPackageName = savedInstanceState.getString(EXTRA_KEY_SDK_PACKAGE);
            mSDKVersion = savedInstanceState.getString(EXTRA_KEY_VERSION);
            mAdditionalInfo = savedInstanceState.getString(EXTRA_KEY_ADDITONAL_INFO);
            // The native-autofill flag is read only when the key is present, so a missing key
            // keeps the current value, false by default.
            if (savedInstanceState.containsKey(EXTRA_KEY_NATIVE_AUTOFILL)) {
                nativeAutofill = savedInstanceState.getBoolean(EXTRA_KEY_NATIVE_AUTOFILL, false);
            }
        } else {
            // Only a fresh launch soft-clears the profile store; a recreated activity keeps the
            // profile it already had.
            profileStore.softClear();
        }

        if (intent != null) {
            mFields = intent.getStringExtra(EXTRA_KEY_FIELDS);
            mDevKey = intent.getStringExtra(EXTRA_KEY_DEV_KEY);
            mSecretKey = intent.getStringExtra(EXTRA_KEY_SECRET_KEY);
            mPackageName = intent.getStringExtra(EXTRA_KEY_SDK_PACKAGE);
            mSDKVersion = intent.getStringExtra(EXTRA_KEY_VERSION);
            mAdditionalInfo = intent.getStringExtra(EXTRA_KEY_ADDITONAL_INFO);
            if (intent.hasExtra(EXTRA_KEY_NATIVE_AUTOFILL)) {
                nativeAutofill = intent.getBooleanExtra(EXTRA_KEY_NATIVE_AUTOFILL, false);
            }
        }

        FillrAnalyticsService analyticService;

        // Analytics are configured only when a developer key was passed; without one the shared
        // analytics service keeps its earlier settings.
        if (mDevKey != null) {
            analyticService = FillrAnalyticsServiceBuilder.build(mDevKey, mPackageName);
            analyticService.setDevKey(mDevKey);
            analyticService.setPackageName(mPackageName);

            try {


                // The analytics client id comes from the additional-info JSON; malformed JSON, a
                // missing key or null info goes to the catch and is reported, and an empty id is
                // ignored.
                JSONObject additionalInfo = new JSONObject(mAdditionalInfo);
                String clientID = additionalInfo.getString("sdk_analytics_user_id");

                if (!clientID.equals("")) {
                    analyticService.setClientID(clientID);
                }
            } catch (JSONException | NullPointerException e) {
                ErrorReportHandler.reportException(e);
            }
        }

    }

    /**
     * No side menu exists in this flow, so the toggle hook does nothing.
     */
    @Override
    public void onMenuToggled() {

    }

    @Override
    protected void setActionbarColor(BaseFragment fragment) {
    }

    /**
     * Always true, so the base activity treats this screen as one that may show sign-up.
     */
    @Override
    public boolean shouldShowSignUp() {
        return true;
    }

    /**
     * Only the first clipboard item is inspected. When it exactly equals "com.quatalor.load.yes", the
     * clip is replaced with a "com.quatalor.triggerautofill" label and empty text.
     */
    private void clearClipBoardData() {
        // Get the Clipboard Manager

        CharSequence pasteData = null;
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
        if (null != clipboard) {
            if (clipboard.hasPrimaryClip()) {
                ClipData clipData = clipboard.getPrimaryClip();
                if (null != clipData) {
                    if (clipData.getItemCount() > 0) {
                        // String.valueOf turns a null item text into the string "null", which
                        // never matches the marker below, so non-text clips leave the clipboard
                        // unchanged.
                        pasteData = String.valueOf(clipData.getItemAt(0).getText());
                    }

                }
            }
        }

        if ("com.quatalor.load.yes".equals(pasteData)) {
            setClipboardData("com.quatalor.triggerautofill", "");
        }
    }

    @SuppressLint("NewApi")
    private void setClipboardData(String title, String data) {
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
        // The label carries the meaning here and the text is empty; a missing clipboard service
        // just skips the write.
        ClipData clip = ClipData.newPlainText(title, data);

        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    private void startSignUpFlow() {
        mProgressIndicator.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        // Marks the user as new; other code can read this through isFirstTimeUser and clear it
        // with setFirstTimeUser.
        mbFirstTimeUser = true;
        signUpAndFillFlow();
    }

    private void signUpAndFillFlow() {
        frontView.setVisibility(View.GONE);
        // The PIN fragment goes into the front frame, and replaceFragment makes the front view
        // visible again even though it was just hidden.
        replaceFragment(new FillrPinFragment(), FillrPinFragment.TAG, R.id.frontViewFrame);
    }

    public void showStartingView() {
        // Both a PIN and completed sign-up are required; if either is missing the user goes
        // through sign-up, which starts with PIN creation.
        if (preferenceStore.hasPinSetup() && preferenceStore.isSignUpCompleted()) {
            showPinAndDoFill();
        } else {
            logSignUpAnalytics();
            startSignUpFlow();
        }
    }

    private void logSignUpAnalytics() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("SDK SignUp Screen");
        event.setCategory("SIGN_UP");
        event.setAction("LOGIN");
        event.setLabel("SDK SignUp Screen");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(this, event);
    }

    public void loadFillView(boolean animateFront) {

        if (profileStore != null) {
            // The profile is loaded before the approve fragment is created, so processing reads
            // current profile data.
            profileStore.load();
            cancelButton.setVisibility(View.VISIBLE);
            if (animateFront) {
                frontView.setVisibility(View.GONE);
            }
            // The approve fragment is created with processing enabled, and
            // sendRequestProcessFields then finds it by tag and starts its processing.
            replaceFragment(getApproveFragment(true), FillrFormApproveFragment.TAG, R.id.fragment_container);
            sendRequestProcessFields();
        }
    }

    public void showPinAndDoFill() {
        // A stored PIN that loads without a prompt goes straight to the fill view and starts a
        // schema download; otherwise an unprocessed approve fragment waits behind the PIN screen.
        if (profileStore != null && profileStore.loadStoredPin()) {
            loadFillView(true);
            startService(new Intent(this, DownloadSchemaService.class));
        } else {
            replaceFragment(getApproveFragment(), FillrFormApproveFragment.TAG, R.id.fragment_container);
            pinFragment = new FillrPinFragment();
            replaceFragment(pinFragment, FillrPinFragment.TAG, R.id.frontViewFrame);
        }
        // The keyboard-tracking listener is attached on both branches, so the panel layout follows
        // the keyboard whether or not a PIN is asked for.
        setGlobalListener();
    }

    /**
     * Delivered on the main thread. A finished schema download rebuilds the fill view, once the
     * PIN has opened the profile; before that the PIN screen stays.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(String message) {
        // isValidPasscode gates the reload, so a download that finishes while the PIN screen is
        // showing does not skip the PIN.
        if (message.equals(DownloadSchemaService.SCHEMA_DOWNLOADED) && profileStore != null && profileStore.isValidPasscode) {
            loadFillView(true);
        }
    }

    protected void setGlobalListener() {
        final View activityRootView = findViewById(R.id.act_layout_container);
        if (activityRootView != null) {
            // The listener runs on every layout pass and is never removed, so each layout change
            // re-applies one of the two panel placements.
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        Rect r = new Rect();
                        if (r != null) {
                            activityRootView.getWindowVisibleDisplayFrame(r);

                            if (activityRootView.getRootView() != null) {

                                // Treat a large height difference as the soft keyboard being shown
                                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                                RelativeLayout.LayoutParams layoutparams;
                                // Over a quarter of the root height counts as the keyboard being
                                // open. Example: root 2000 px, visible frame 1100 px gives a
                                // difference of 900, above 500, so the 512 by 780 dp panel is
                                // centred; otherwise it is pinned to the bottom.
                                if (heightDiff > activityRootView.getRootView().getHeight() / 4) {
                                    layoutparams = new RelativeLayout.LayoutParams((int) HelperFunctions.dp2px(getResources(), 512), (int) HelperFunctions.dp2px(getResources(), 780));
                                    layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    if (null != mSecondaryRootView) {
                                        mSecondaryRootView.setLayoutParams(layoutparams);
                                    }
                                } else {
                                    layoutparams = new RelativeLayout.LayoutParams((int) HelperFunctions.dp2px(getResources(), 512), (int) HelperFunctions.dp2px(getResources(), 780));
                                    layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                    layoutparams.setMargins(0, 0, 0, 0);
                                    if (null != mSecondaryRootView) {
                                        mSecondaryRootView.setLayoutParams(layoutparams);
                                    }
                                }

                            }
                        }

                    } catch (Exception exception) {
                        // Any layout failure is reported rather than thrown, so one bad layout
                        // pass cannot crash the activity.
                        ErrorReportHandler.reportException(exception);
                    }
                }
            });
        }
    }

    /**
     * The no-argument form asks for an approve fragment that does not start processing on its own.
     */
    public FillrFormApproveFragment getApproveFragment() {
        return getApproveFragment(false);
    }

    /**
     * Subclasses build the approve fragment; shouldProcess tells it whether to process fields as
     * soon as it is shown.
     */
    public abstract FillrFormApproveFragment getApproveFragment(boolean shouldProcess);


    private boolean isFragmentVisible(Fragment fragment) {
        return fragment != null && fragment.isVisible();
    }

    /* If the array selection fragment is visible, return to the approve fragment
     * with its already processed elements. Otherwise move back a step, or cancel
     * when there is no approve fragment.
     */
    public void selectAndShowFillView() {
        Fragment arrayFragment = fragmentManager.findFragmentByTag(FillrArraySelectionFragment.TAG);

        Fragment fillFragment = fragmentManager.findFragmentByTag(FillrFormApproveFragment.TAG);
        if (checkFragmentVisibility(arrayFragment) && fillFragment instanceof FillrFormApproveFragment) {
            ((FillrFormApproveFragment) fillFragment).userSelectedArray(null);
            ((FillrFormApproveFragment) fillFragment).showProcessedElements();
            ((FillrFormApproveFragment) fillFragment).setDefaultApproveScreen();
            showFillButton();
        } else {
            if (approveFragment != null) {
                approveFragment.movePrevious();
            } else {
                cancelAndCloseProcess();
            }
        }
    }


    /**
     * Returns true as soon as any given fragment is non-null and visible; no arguments or all
     * hidden gives false.
     */
    private boolean checkFragmentVisibility(Fragment... fragments) {
        boolean isFragmentVisible = false;
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                isFragmentVisible = isFragmentVisible(fragment);
                if (isFragmentVisible) {
                    break;
                }
            }
        }

        return isFragmentVisible;
    }

    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }


    public void setLeftButtonText(String text) {
        if (cancelButton != null) {
            cancelButton.setText(text);
        }
    }

    /**
     * Each button is null-checked because fragments can call this before setupActionButtons has
     * run.
     */
    public void enableActionButtons(boolean enabled) {

        if (cancelButton != null) {
            cancelButton.setEnabled(enabled);
        }
        if (fillButton != null) {
            fillButton.setEnabled(enabled);
        }
        if (nextButton != null) {
            nextButton.setEnabled(enabled);
        }
    }

    /**
     * The stored fields JSON is used as the request; if either it or the listener is null, no
     * request is sent and the listener is never called.
     */
    public void getMappedFieds(FieldsRequestedListener listener) {
        sendRequesToGetFields(getFields(), listener);
    }



    public void sendFillPerformance(Map<String, String> failedValuesholder) {
        sendPerformance(true, failedValuesholder);
    }

    public void sendCancelPerformance() {
        sendPerformance(false, null);
    }

    /**
     * Performance is reported only after a mapping response has produced a fill id. The elapsed
     * time is left out when not above zero, which covers the -1 cached marker, and a cancel sends
     * a null payload.
     */
    private void sendPerformance(boolean filled, Map<String, String> failedValuesholder) {
        if (mappingProcessor != null && mappingProcessor.getFillId() != null) {
            Intent performanceServiceReq = new Intent(this, PerformanceStatsService.class);
            if (mMappingRequestElapsedTime > 0) {
                performanceServiceReq.putExtra(PerformanceStatsService.EXTRA_ELAPSED_TIME, mMappingRequestElapsedTime);
            }
            performanceServiceReq.putExtra(PerformanceStatsService.EXTRA_FILL_ID, mappingProcessor.getFillId());
            performanceServiceReq.putExtra(PerformanceStatsService.EXTRA_FILLED, filled);
            performanceServiceReq.putExtra(FillrMappingsHelper.PAY_LOAD, (Serializable) failedValuesholder);
            startService(performanceServiceReq);
        }
    }

    private void sendRequesToGetFields(String jsonfields, FieldsRequestedListener listener) {
        if (listener != null && jsonfields != null) {
            try {
                // The listener is stored before the request, because onConsumerAPIData reads it
                // when the response arrives.
                mFieldDownloadListner = listener;
                FillrMappingsHelper helper = new FillrMappingsHelper(this);
                JSONObject request = helper.buildRequest(this, jsonfields, HelperFunctions.getSchemaVersion(this), mSDKVersion, mDevKey, mSecretKey);
                request.put("flow", FillrMappedFields.MappingsFlow.FILL.getDesc());
                // The start time is taken just before the request, so the elapsed time measures
                // only the repository round trip.
                startTime = System.nanoTime();
                // The reply comes back asynchronously through onConsumerAPIData or
                // onConsumerAPIError, tagged with REQUEST_MAPPINGS_CODE.
                repository.getMappingFields("getting mapping data", REQUEST_MAPPINGS_CODE, request, this);
            } catch (Exception e) {
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
            }
        }
    }

    private void showUnauthorisedError() {
        DialogUtil.showGenericDialog(this,
                getString(R.string.unauth_dialog_title),
                getString(R.string.unauth_dialog_body),
                getString(R.string.unauth_dialog_pos),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Acknowledging the unauthorised dialog cancels the whole flow and closes
                        // the activity.
                        cancelAndCloseProcess();
                    }
                }, false);
    }

    private void showFailedRequestDialog() {
        DialogUtil.showGenericDialogNonCancellable(this,
                getString(R.string.failed_fill_dialog_title),
                getString(R.string.failed_fill_dialog_body),
                getString(R.string.failed_fill_dialog_pos),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelAndCloseProcess();
                    }
                }

        );
    }

    @Override
    public void onConsumerAPIError(int request, APIEndpoint endpoint, ConsumerClientException error) {
        super.onConsumerAPIError(request, endpoint, error);

        // For the mapping request, the no-fields code shows the detection-error message and 401
        // shows the unauthorised dialog; every other case, including errors from other request
        // codes, shows the non-cancellable failure dialog.
        if (request == REQUEST_MAPPINGS_CODE && error != null && error.getResponseCode() == ConsumerClientException.NO_FIELDS_ERROR_CODE) {
            String errorMessage = error.getMessage();
            // The single error message is wrapped in a one-item list because the helper takes a
            // list of messages.
            List<String> messages = Arrays.asList(errorMessage);
            errorDialog(FillrMappingsHelper.getErrorMessage(messages, this));
        } else if (request == REQUEST_MAPPINGS_CODE && error != null && error.getResponseCode() == 401) {
            showUnauthorisedError();
        } else {
            showFailedRequestDialog();
        }
    }

    @Override
    public void onConsumerAPIData(int requestCode, APIEndpoint endpoint, ModelBase model) {
        super.onConsumerAPIData(requestCode, endpoint, model);
        if (REQUEST_MAPPINGS_CODE == requestCode && model instanceof FillrMappedFields) {

            FillrMappedFields mappingFields = (FillrMappedFields) model;
            mappingProcessor = new FillrMappingProcessor(this, mappingFields);

            // Nanoseconds become milliseconds. Example: a difference of 250,000,000 ns gives 250.0
            // ms; a cached response is then overwritten with -1.
            mMappingRequestElapsedTime = (System.nanoTime() - startTime) / 1000000.0;
            if (mappingFields.isCachedResponse()) {
                mMappingRequestElapsedTime = CACHED_MAPPING_REQUEST;
            }

            // The listener is not called when the processor has no data-bearing fields, so the
            // waiting fragment receives nothing in that case.
            if (mFieldDownloadListner != null && mappingProcessor.getFieldsWithData() != null) {
                mFieldDownloadListner.onFieldsReceived(mappingProcessor);
            }
        }
    }

    /**
     * Callback for a fragment waiting on getMappedFieds; it receives the processor built from the
     * mapping response.
     */
    public interface FieldsRequestedListener {
        void onFieldsReceived(FillrMappingProcessor mappingsProcessor);
    }

    protected void initActivity() {

        fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            // Registering here routes every back-stack change to onBackStackChanged, which
            // restores the approve screen or the sign-up navigation.
            fragmentManager.addOnBackStackChangedListener(this);
        }
    }

    public boolean isNativeAutofill() {
        return nativeAutofill;
    }

    public void replaceFragment(FillrBSDKBaseFragment fragment, String tag, int containerId) {
        replaceFragment(fragment, tag, containerId, false);
    }


    public void replaceFragment(FillrBSDKBaseFragment fragment, String tag, int containerId, boolean shouldAnimate) {
        // A request made while paused, or with a missing fragment, tag or manager, is logged and
        // dropped without touching currentFragment.
        if (!isActive() || fragment == null || tag == null || fragmentManager == null) {
            Log.e(FillrBaseFormApproveActivity.class.getName(), "Could not load fragment");
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, tag);
        // currentFragment is updated before commit, so the Next button targets the new fragment
        // even while the transaction is still pending.
        currentFragment = fragment;
        // Only the front frame needs its parent made visible; fragment_container content is left
        // as is.
        if (containerId == R.id.frontViewFrame) {
            frontView.setVisibility(View.VISIBLE);
        }

        if (shouldAnimate) {
            transaction.setCustomAnimations(
                    R.anim.com_quatalor_in_from_left_frag,
                    R.anim.com_quatalor_out_to_right_frag);
        }

        transaction.commit();
    }

    /**
     * Unlike replaceFragment, this adds the fragment on top of fragment_container with slide
     * animations, so the earlier fragment stays underneath; a null fragment is ignored.
     */
    public void animateFragments(FillrBSDKBaseFragment fragment, boolean shouldAddToBackStack, String tag) {
        if (!mIsActive || fragmentManager == null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment != null) {
            transaction.setCustomAnimations(
                    R.anim.com_quatalor_in_from_right_frag,
                    R.anim.com_quatalor_out_to_right,
                    R.anim.com_quatalor_in_from_right_frag,
                    R.anim.com_quatalor_out_to_right);
            transaction.add(R.id.fragment_container, fragment, tag);
            if (shouldAddToBackStack) {
                // The tag is used as the back-stack entry name, which is how onBackStackChanged
                // finds the fragment again by tag.
                transaction.addToBackStack(tag);
            }
            currentFragment = fragment;
            transaction.commit();
        }
    }


    /**
     * Requires a mapping response to have arrived, since it reads the mapping processor directly.
     */
    public Map<String, Integer> getMappedFields() {

        return mappingProcessor.getFieldNamespaces();
    }

    public String getFields() {
        return mFields;
    }

    /**
     * Returns an empty string until the mapping processor exists.
     */
    public String getDomain() {
        if (mappingProcessor != null) {
            return mappingProcessor.getDomain();
        } else {
            return "";
        }
    }

    public String getDevKey() {
        return mDevKey;
    }


    /**
     * Like getMappedFields, this needs the mapping processor, so it must run only after a mapping
     * response.
     */
    public JSONObject getMappingInfo() {
        return mappingProcessor.getMappingInfo();
    }

    @Override
    public void onBackStackChanged() {
        Fragment approveFrag = fragmentManager.findFragmentByTag(FillrFormApproveFragment.TAG);
        int backStackCount = fragmentManager.getBackStackEntryCount();
        // With the approve fragment visible, its processed elements are redrawn, and once the back
        // stack is empty the fill button and default approve screen return.
        if (approveFrag != null && approveFrag.isVisible()) {
            if (approveFrag instanceof FillrFormApproveFragment) {
                ((FillrFormApproveFragment) approveFrag).showProcessedElements();
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    showFillButton();
                    ((FillrFormApproveFragment) approveFrag).setDefaultApproveScreen();
                }
            }
        } else {
            // Otherwise the top back-stack entry is looked up by name; if it is a sign-up
            // fragment, the nav bar and Next button are shown for that step.
            if (backStackCount > 0) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(backStackCount - 1);
                if (entry != null) {
                    String entryName = entry.getName();
                    Fragment fragment = fragmentManager.findFragmentByTag(entryName);
                    if (fragment instanceof FillrSignUpFragment) {
                        showNavBar();
                        showNextButton();
                    }
                }
            }
        }
    }

    public void showNavBar() {
        mNavBar.setVisibility(View.VISIBLE);
    }



    public void hideFillButton() {
        fillButton.setVisibility(View.INVISIBLE);
    }

    public void showFillButton() {
        fillButton.setVisibility(View.VISIBLE);
        // The fill and next buttons swap places: showing one hides the other, with GONE so the
        // hidden one takes no space.
        nextButton.setVisibility(View.GONE);
        // If the flipper currently shows the fill title, showNext moves it off that view.
        if (titleViewFlipper.getCurrentView() == fillViewTitle) {
            titleViewFlipper.showNext();
            titleViewFlipper.clearDisappearingChildren();
        }
    }

    public void showNextButton() {
        fillButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(true);
    }

    public void setHeaderTitle(String title) {
        fillViewTitle.setText(title);
        // setHeaderTitle works the other way from showFillButton and brings the flipper back to
        // the fill title when it is not showing.
        if (titleViewFlipper.getCurrentView() != fillViewTitle) {
            titleViewFlipper.showNext();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so no fragment transaction is started while the activity is in the
        // background.
        mIsActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
        // Called on every resume, so the privacy dialog is offered again each time until the
        // policy is marked as read.
        showGDPRDialog();
    }

    private void showGDPRDialog() {
        if (!PrivacyPolicyDialog.isPrivacyPolicyAsRead(this)) {
            if (getResources().getBoolean(R.bool.gdpr_dialog)) {
                // The dialog opens 600 ms later through a handler created on the calling main
                // thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        privacyPolicyDialog.showDialogForPrivacyPolicy(FillrBaseFormApproveActivity.this, dialogClickListener);
                    }
                }, 600);
            }
        }
    }

    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Accepting turns analytics on and records the policy as read, so onResume
                    // does not show the dialog again.
                    FillrAnalyticsServiceBuilder.build().setTrackingDisabled(false);
                    PrivacyPolicyDialog.markedPrivacyPolicyAsRead(FillrBaseFormApproveActivity.this);
                    //Yes button clicked
                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    finish();
                    break;
            }
        }
    };

    public void flip() {

        backView.setVisibility(View.VISIBLE); // flipped. new layout visible
        // Any pending rotate is removed first, so repeated flips within 300 ms start the slide-out
        // animation only once.
        handler.removeCallbacks(rotate);
        handler.postDelayed(rotate, 300);
    }

    public abstract void showTourDialog(DialogInterface.OnDismissListener listener);


    public void sendRequestProcessFields() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        // Processing starts only if the approve fragment is already added under its tag; if it is
        // not, nothing happens.
        Fragment fragment = fragmentManager.findFragmentByTag(FillrFormApproveFragment.TAG);
        if (fragment instanceof FillrFormApproveFragment) {
            ((FillrFormApproveFragment) fragment).startProcess();
        }
    }


    public void showFillrFormApproveFragment() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        // The PIN fragment, if present, switches itself to the fill view; the cancel button is
        // shown in either case.
        Fragment frag = fragmentManager.findFragmentByTag(FillrPinFragment.TAG);
        if (frag instanceof FillrPinFragment) {
            ((FillrPinFragment) frag).showFillView();
        }
        if (cancelButton != null) {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The secret key is not written here, so after recreation without an intent extractSDKData
        // restores it as null.
        outState.putString(EXTRA_KEY_FIELDS, mFields);
        outState.putString(EXTRA_KEY_DEV_KEY, mDevKey);
        outState.putString(EXTRA_KEY_SDK_PACKAGE, mPackageName);
        outState.putString(EXTRA_KEY_VERSION, mSDKVersion);
        outState.putString(EXTRA_KEY_ADDITONAL_INFO, mAdditionalInfo);
        outState.putBoolean(EXTRA_KEY_NATIVE_AUTOFILL, nativeAutofill);
    }

    public void cancelAndCloseProcess() {
        // The cancel path logs analytics, sets RESULT_CANCELED, reports a cancel to performance
        // stats, and on API 26+ cancels the native autofill session before finishing.
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.FILL_SCREEN);
        event.setCategory("Populate");
        event.setAction("Fill Cancelled");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(this, event);
        setResult(Activity.RESULT_CANCELED);
        sendCancelPerformance();
        if (isNativeAutofill() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The version check is required because onFailure uses the autofill manager, available
            // only from API 26.
            onFailure();
        }
        finish();
    }

    public String getSDKPackageReferrerName() {
        return mPackageName;
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    public boolean isFirstTimeUser() {
        return mbFirstTimeUser;
    }

    public void setFirstTimeUser(boolean firstTimeUser) {
        mbFirstTimeUser = firstTimeUser;
    }


    /**
     * Applies the same approve-screen restore that onBackStackChanged does when the approve
     * fragment is visible.
     */
    private void refreshViewOnActivityResult() {
        Fragment fillFragment = fragmentManager.findFragmentByTag(FillrFormApproveFragment.TAG);
        if (fillFragment instanceof FillrFormApproveFragment && fillFragment.isVisible()) {
            ((FillrFormApproveFragment) fillFragment).showProcessedElements();
            if (fragmentManager.getBackStackEntryCount() == 0) {
                showFillButton();
                ((FillrFormApproveFragment) fillFragment).setDefaultApproveScreen();
            }
        }

    }

    @Override
    public void finish() {
        // For native autofill the result is decided here on every exit: OK with the dataset reply
        // once onFillrNativeSuccess has built one, canceled otherwise.
        if (nativeAutofill) {
            if (mReplyIntent != null) {
                setResult(Activity.RESULT_OK, mReplyIntent);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        }
        super.finish();
    }

    @RequiresApi(26)
    protected void onFailure() {
        // Cancelling the autofill session dismisses the pending autofill request; a missing
        // manager is skipped.
        AutofillManager afm = getSystemService(AutofillManager.class);
        if (afm != null) {
            afm.cancel();
        }
    }

    @RequiresApi(26)
    public void onFillrNativeSuccess(Map<String, String> finalSuccessfulValues, FillrMappingProcessor mappingProcessor) {
        Intent intent = getIntent();
        // The assist structure passed in the launching intent is parsed twice: once for fillable
        // fields and once for the client form data that collects the values.
        AssistStructure structure = intent.getParcelableExtra(
                AutofillManager.EXTRA_ASSIST_STRUCTURE);
        //parse the structure
        StructureParser parser = new StructureParser(structure);
        parser.parseForFill(this);
        AutofillFieldMetadataCollection fields = parser.getAutofillFields();

        //populate the fields
        parser.parseForSave(this);
        FilledAutofillFieldCollection formData = parser.getClientFormData();
        formData.setDatasetName("fillr data");
        for (String hint : fields.getAllHints()) {
            for (AutofillFieldMetadata metadata : fields.getFieldsForHint(hint)) {
                // Each field's value is found from its metadata and the successful fill values,
                // and its middleware namespace is translated into a schema namespace.
                String value = mappingProcessor.getValueForId(metadata, finalSuccessfulValues);
                int fillrID = metadata.getPopId();
                String namespaceValue = SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace(
                        mappingProcessor.getMiddlewareNamespaceForPopId(fillrID));
                // Fields whose namespace translates to "ignore" are left out; a null namespace is
                // still populated.
                if (namespaceValue==null || !namespaceValue.equals("ignore"))
                    formData.populateValues(hint, value, metadata,false,namespaceValue, this);
            }

        }
        // The reply intent must exist before setResponseIntent writes to it, and before finish(),
        // which returns it with RESULT_OK.
        mReplyIntent = new Intent();
        Dataset dataset = AutofillHelper.newDataset(this, fields, formData);
        setResponseIntent(dataset);
        finish();
    }

    @RequiresApi(26)
    private void setResponseIntent(Dataset dataset) {
        // The dataset goes in as the authentication result, which is the extra the autofill
        // framework reads from an authentication activity.
        mReplyIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset);
    }


    public void errorDialog(String message) {
        // Shown for the no-fields mapping error; its button runs onNoFieldsDetectedClicked, which
        // closes the flow.
        DialogUtil.showGenericDialog(this, getString(R.string.field_detection_error_title),
                message,
                getString(R.string.no_form_detected_btn_text), onNoFieldsDetectedClicked, false);
    }


    DialogInterface.OnClickListener onNoFieldsDetectedClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any button press on the no-fields dialog ends with the full cancel path, including
            // the cancel performance report.
            cancelAndCloseProcess();
        }
    };


}
