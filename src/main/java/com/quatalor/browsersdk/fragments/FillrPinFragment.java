/*
 * Runs a four-digit PIN keypad that covers three flows: entering an existing PIN, creating a new
 * one by typing it twice, and changing a PIN by entering the current one and then the new one
 * twice. onCreate reads mode flags from the arguments. Each keypad tap in onClick fills mPasscode,
 * and the fourth digit routes to createNewPin, validateEnteredPin or handlePinChange, depending on
 * whether a PIN is set up and whether change mode is active. Meanwhile onViewCreated may start a
 * language schema download, which is cut off by a timer. loadSignUpFragment marks the schema
 * loaded and, if the PIN was already accepted, moves on through launchFragment. The
 * isSchemaLoaded, isPinEntered, isPasscodeValid and isFieldsProcessed flags decide which of the
 * two paths performs the navigation.
 */
package com.quatalor.browsersdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrSchemaConfig;
import com.quatalor.core.R;
import com.quatalor.core.analytics.sdk.FillrPinScreenAnalytics;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.service.DownloadSchemaService;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.helper.HelperFunctions;
import net.nordedex.helper.SchemaDownloader;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.view.TextViewPlus;

public class FillrPinFragment extends FillrBSDKBaseFragment implements View.OnClickListener {
	public static final String TAG = "FillrPinFragment";
	protected ProfileStore profileStore;
	/**
	 * Holds the typed digits; an empty cell is '\0' (fresh array) or ' ' (after backspace), and
	 * updatePasscodeView shows both as blank because trim removes each.
	 */
	protected char[] mPasscode = new char[4];
	protected boolean isPasscodeValid = false;
	/**
	 * Set in onCreate for entry and create modes, or by showFillView before the PIN is valid, so
	 * that later navigation flips straight to the fill view instead of asking the activity to
	 * process fields.
	 */
	protected boolean isFieldsProcessed = false;
	protected View progBar;
	protected View containerView;
	protected AppPreferenceStore preferenceStore = null;
	protected int incorrectAttempts = 0;
	protected AuthenticationStore_ authStore;
	protected LinearLayout rLPinCheckbox = null;
	protected boolean loadProfile;
	protected boolean pinChange;
	protected boolean createNewPIN;
	protected boolean isPinEntered = false;
	protected boolean isSchemaLoaded = false;
	/**
	 * Set once processValidPin has started navigation, so repeated calls only store the passcode
	 * and do not navigate again.
	 */
	protected boolean startedPinView;
	/**
	 * Index of the cell the next digit goes into, from 0 to 3; on the fourth digit it stays at 3
	 * and the handler that runs resets it.
	 */
	private int mPasscodeIndex = 0;
	private TextView txtHeader = null;
	private TextView txtSubHeader = null;
	private LinearLayout mPasscode_container_view;
	private CompoundButton checkBox;
	private TextView passcodeKey1 = null;
	private TextView passcodeKey2 = null;
	private TextView passcodeKey3 = null;
	private TextView passcodeKey4 = null;
	/**
	 * First entry of a create or confirm pair; while its length is not 4 the current entry is the
	 * first one, and once it is 4 the next entry is compared against it.
	 */
	private String mFirstPasscode = "";
	private View keyboard;
	/**
	 * Set in onPreExecute and cleared in loadSignUpFragment, so a retry or a second call cannot
	 * start another download while one runs.
	 */
	protected boolean hasSchemaDownloadStarted = false;
	protected boolean loadFillScreen;
    private ImageView mLockImage;
    private FillrPinScreenAnalytics mTrackEvent = null;
	private LangSchemaDownloader mSchemaDownloader;

	public static final String FE_SDK_PIN_CHANGE = "FE_SDK_PIN_CHANGE";
	public static final String FE_SDK_PIN_ENTRY = "FE_SDK_PIN_ENTRY";
	public static final String FE_SDK_PIN_CREATE = "FE_SDK_PIN_CREATE";
	public static final String FE_SDK_PIN_TOGGLE = "FE_SDK_TOGGLE_PASSWORD";
	public static final String FE_SDK_LOAD_FILL_VIEW = "FE_SDK_LOAD_FILL_VIEW";
	public static final String FE_SDK_SUB_TITLE_TEXT = "FE_SDK_SUB_TITLE_TEXT";
	/**
	 * Context keys passed to PinEnterAnimation, which picks the subtitle shown after the slide
	 * animation from them.
	 */
	public static final int CONTEXT_KEY_PIN_ENTRY_RETRY = 11;
	public static final int CONTEXT_KEY_PIN_ENTRY_RECONFIRM = 13;
	public static final int CONTEXT_KEY_PIN_ENTRY_NEW = 14;
	/**
	 * Stored PIN (offset already applied) that was verified in the first change step; after a
	 * change it stays the profile passcode, and the new PIN is kept only as an offset.
	 */
	private String mOldPin = null;
	/**
	 * Becomes true once the current PIN is verified; after that onClick sends every fourth digit
	 * to the new-PIN branch of handlePinChange.
	 */
	private boolean mChangePinModeConfirmed = false;

	/**
	 * -1 keeps the switch at authStore.requestPin(); 1 or 0 from the arguments forces it on or off
	 * in initViews.
	 */
	private int togglePin = -1;
	private String subTitleText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			loadProfile = args.getBoolean(FE_SDK_PIN_ENTRY);
			pinChange = args.getBoolean(FE_SDK_PIN_CHANGE);
			createNewPIN = args.getBoolean(FE_SDK_PIN_CREATE);
			togglePin = args.getInt(FE_SDK_PIN_TOGGLE, -1);
			subTitleText = args.getString(FE_SDK_SUB_TITLE_TEXT);
			// loadFillScreen is only assigned when the key is present, so otherwise it keeps its
			// default of false.
			if (args.containsKey(FE_SDK_LOAD_FILL_VIEW)) {
				loadFillScreen = args.getBoolean(FE_SDK_LOAD_FILL_VIEW);
			}
			if (loadProfile || createNewPIN) {
				isFieldsProcessed = true;
			}
		}
	}

	/**
	 * Retry button of the no-network dialog; it runs the network check again, which can show the
	 * same dialog again.
	 */
	DialogInterface.OnClickListener onRetrySchema = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			checkIfNetworkAvailableDownload();
		}
	};

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRetainInstance(false);
		authStore = AuthenticationStore_.getInstance_(getActivity());
		preferenceStore = new AppPreferenceStore(getActivity());
		containerView = inflater.inflate(R.layout.com_quatalor_activity_passcode, container, false);
		initViews();
		return containerView;
	}

	/**
	 * The order matters: initCheckBoxView must create checkBox before the togglePin block below
	 * sets it, and before storePasscodeIfNecessary reads it.
	 */
	protected void initViews() {
		mLockImage = (ImageView) containerView.findViewById(R.id.sign_up_lock_img);
		keyboard = containerView.findViewById(R.id.txt_keyboard);

    progBar = containerView.findViewById(R.id.device_check_spinner);
		rLPinCheckbox = (LinearLayout) containerView.findViewById(R.id.rl_store_pin_checkbox);
		txtSubHeader = (TextView) containerView.findViewById(R.id.txtSubheader);
		txtHeader = (TextView) containerView.findViewById(R.id.txtHeader);
		mPasscode_container_view = (LinearLayout) containerView.findViewById(R.id.passcode_container_view);

		profileStore = ProfileStore_.getInstance_(getActivity());
		profileStore.softClear();
		initPinHolderView();
		setPinClickListeners();
		initCheckBoxView();
		setSubTitleText(getSDKProfileActivity());
		trackEvents(getSDKProfileActivity());

		/* whenever pin is default pin, user will be forced to enter new PIN
		 * at first.
		 */
		if (createNewPIN && mPreferences.isDefaultPin()) {
			pinChange = true;
			profileStore.loadStoredPin();
			mPasscode = profileStore.passcode.toCharArray();
			if(authStore != null && authStore.getPinOffSet() != 0)
      {
        int pinOffset = authStore.getPinOffSet();
        // The offset is taken off the stored PIN, as handlePinChange adds it back, e.g. "0047"
        // with offset 5 gives 42 and then "0042". parseInt throws if any cell is not a digit.
        int num = Integer.parseInt(new String(mPasscode)) - pinOffset;
        String currentPin = String.format("%04d", num);
        if(currentPin != null){
          mPasscode = currentPin.toCharArray();
        }
      }
			// mChangePinModeConfirmed is still false here, so this runs the verification branch,
			// which adds the offset back before checking.
			handlePinChange(true);
		}
		if (togglePin == 1){
			checkBox.setChecked(true);
		} else if (togglePin == 0) {
			checkBox.setChecked(false);
		}
	}

	/**
	 * Picks the first analytics event by whether a PIN is already set up; with no PIN the event is
	 * only sent when the host activity is present.
	 */
	private void trackEvents(FillrBaseFormApproveActivity activity) {
		mTrackEvent = new FillrPinScreenAnalytics(getActivity(), authStore);
		if (preferenceStore != null && preferenceStore.hasPinSetup()) {
			mTrackEvent.sendEvent(0);
		} else if (activity != null){
			mTrackEvent.sendEvent(2);
		}
	}

	/**
	 * Three cases: with a default PIN the new-PIN prompt and sub header are shown; with a PIN set
	 * up, subTitleText overrides the prompt and the sub header is hidden; with no PIN the user is
	 * marked first-time and the store-PIN switch row is hidden.
	 */
	private void setSubTitleText(FillrBaseFormApproveActivity activity) {
		if (createNewPIN && mPreferences.isDefaultPin()) {
			setSubTitle(containerView, getString(R.string.fillr_create_your_new_pin));
			txtSubHeader.setVisibility(View.VISIBLE);
		} else {
			if (preferenceStore != null && preferenceStore.hasPinSetup()) {
				if (subTitleText != null) {
					setSubTitle(containerView, subTitleText);
				} else if (pinChange) {
					setSubTitle(containerView, getString(R.string.fillr_enter_current_pin));
				} else {
					setSubTitle(containerView, getString(R.string.f_enter_pin));
				}
        txtSubHeader.setVisibility(View.GONE);
			} else {
				if (activity != null) {
					activity.setFirstTimeUser(true);
				}
        rLPinCheckbox.setVisibility(View.GONE);
        if(subTitleText != null) {
          setSubTitle(containerView, subTitleText);
        } else {
          setSubTitle(containerView, getString(R.string.f_sdk_signup_create_pin_1));
        }
			}
		}
	}

	/**
	 * The switch is built in code and added to its row; storePasscodeIfNecessary reads it, so
	 * unchecked keeps the PIN in authStore and checked stores null with the pin preference set to
	 * true.
	 */
	private void initCheckBoxView() {
		checkBox = new SwitchCompat(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are given in dp and converted to pixels: 10 left, 2.5 top, 0 right, 5 bottom.
		params.setMargins((int)HelperFunctions.dp2px(getResources(), 10f), (int)HelperFunctions.dp2px(getResources(), 2.5f), 0,
                (int)HelperFunctions.dp2px(getResources(), 5f));
		checkBox.setLayoutParams(params);
		rLPinCheckbox.addView(checkBox);
		checkBox.setChecked(authStore.requestPin());
	}

	/**
	 * Each of the four glyph views holds children with the same ids, so every text and placeholder
	 * view is looked up inside its own glyph.
	 */
	private void initPinHolderView() {
		View pinGlyph1 = containerView.findViewById(R.id.pin_glyph1);
		View pinGlyph2 = containerView.findViewById(R.id.pin_glyph2);
		View pinGlyph3 = containerView.findViewById(R.id.pin_glyph3);
		View pinGlyph4 = containerView.findViewById(R.id.pin_glyph4);
		passcodeKey1 = (TextView) pinGlyph1.findViewById(R.id.txtPinEntry);
		passcodeKey2 = (TextView) pinGlyph2.findViewById(R.id.txtPinEntry);
		passcodeKey3 = (TextView) pinGlyph3.findViewById(R.id.txtPinEntry);
		passcodeKey4 = (TextView) pinGlyph4.findViewById(R.id.txtPinEntry);
		View placeHolder1 = pinGlyph1.findViewById(R.id.txtPinEntryPlaceHolder);
		View placeHolder2 = pinGlyph2.findViewById(R.id.txtPinEntryPlaceHolder);
		View placeHolder3 = pinGlyph3.findViewById(R.id.txtPinEntryPlaceHolder);
		View placeHolder4 = pinGlyph4.findViewById(R.id.txtPinEntryPlaceHolder);
		setPinPlaceHolderColor(passcodeKey1, placeHolder1);
		setPinPlaceHolderColor(passcodeKey2, placeHolder2);
		setPinPlaceHolderColor(passcodeKey3, placeHolder3);
		setPinPlaceHolderColor(passcodeKey4, placeHolder4);
	}

	/**
	 * All ten digit buttons share this fragment's onClick; back uses onKeypadBackButton instead.
	 */
	private void setPinClickListeners() {
		containerView.findViewById(R.id.keypadButton1).setOnClickListener(this);
		containerView.findViewById(R.id.keypadButton2).setOnClickListener(this);
		containerView.findViewById(R.id.keypadButton3).setOnClickListener(this);
		containerView.findViewById(R.id.keypadButton4).setOnClickListener(this);
		containerView.findViewById(R.id.keypadButton5).setOnClickListener(this);
		containerView.findViewById(R.id.keypadButton6).setOnClickListener(this);
		containerView.findViewById(R.id.keypadButton7).setOnClickListener(this);
		containerView.findViewById(R.id.keypadButton8).setOnClickListener(this);
		containerView.findViewById(R.id.keypadButton9).setOnClickListener(this);
		containerView.findViewById(R.id.keypadButton0).setOnClickListener(this);
		containerView.findViewById(R.id.keypadButtonBack).setOnClickListener(onKeypadBackButton);
	}

	/**
	 * Downloads the schema when no language is stored or it differs from the resource language;
	 * otherwise it starts the update service and treats the schema as loaded at once.
	 */
	private void downloadLanguageSpecificSchema() {
		String schemaLang = getResources().getString(R.string.schema_language);
		String lang = preferenceStore.getSchemaLanguage();
		if (lang == null || lang == null || !lang.equals(schemaLang)) {
			checkIfNetworkAvailableDownload();
		} else {
			updateSchema();
			isSchemaLoaded = true;
		}
	}

	private void checkIfNetworkAvailableDownload() {
		if(!hasSchemaDownloadStarted) {
			FragmentActivity activity = getActivity();
			if(activity != null) {
				if(GeneralUtilities.isNetworkAvailable(activity)) {
          // Cleared before the download so that launchFragment shows the spinner until
          // loadSignUpFragment sets it again.
          isSchemaLoaded = false;
          mSchemaDownloader = new LangSchemaDownloader();
          mSchemaDownloader.execute();
				} else if(getActivity() != null && isAdded()) {
					DialogUtil.showConfirmationDialog(getActivity(), getString(R.string.f_error), getString(R.string.f_active_internet_connection), onRetrySchema);
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The keypad slides up over 600 ms, and then the schema check runs.
		final Animation animation1 = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
		animation1.setDuration(600);
		if (keyboard != null) {
			keyboard.startAnimation(animation1);
		}
		downloadLanguageSpecificSchema();
	}
	
	private void setPinPlaceHolderColor(TextView keyView, View placeHolderView) {
		keyView.setTextColor(getResources().getColor(R.color.com_quatalor_pin_placeholder));
		placeHolderView.setBackgroundResource(R.color.com_quatalor_pin_placeholder);
	}
	
	protected void wrongPasscodeTryAgain(boolean showAnimation) {
		// The entry starts again at once, so digits typed during the delay go into a new PIN
		mPasscode = new char[4];
		mPasscodeIndex = 0;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				updatePasscodeView();
			}
		};
		// With animation, the RETRY listener sets the did-not-match subtitle once the slide-out
		// ends; without it, only the header text changes.
		if (showAnimation) {
			Animation animationBack = AnimationUtils.loadAnimation(getActivity(), R.anim.com_quatalor_out_to_right);
			animationBack.setAnimationListener(new PinEnterAnimation(R.anim.com_quatalor_in_from_left, CONTEXT_KEY_PIN_ENTRY_RETRY));
			mPasscode_container_view.clearAnimation();
			mPasscode_container_view.setAnimation(null);
			mPasscode_container_view.startAnimation(animationBack);
		} else {
			txtHeader.setText(getString(R.string.login_info_pin_not_set));
		}
		// Clearing the cells is delayed by one second whether or not the animation runs, so the
		// out-animation still shows the wrong entry.
		new Handler().postDelayed(runnable, 1000);
	}
	
	/**
	 * Redraws the four cells from mPasscode, showing a bullet for each filled cell and a space for
	 * each empty one, so no digit is ever displayed.
	 */
	public void updatePasscodeView() {
		String pin1 = String.valueOf(mPasscode[0]);
		String pin2 = String.valueOf(mPasscode[1]);
		String pin3 = String.valueOf(mPasscode[2]);
		String pin4 = String.valueOf(mPasscode[3]);
		passcodeKey1.setText((pin1.trim().length() == 0) ? " " : "\u2022");
		passcodeKey2.setText((pin2.trim().length() == 0) ? " " : "\u2022");
		passcodeKey3.setText((pin3.trim().length() == 0) ? " " : "\u2022");
		passcodeKey4.setText((pin4.trim().length() == 0) ? " " : "\u2022");
	}

	@Override
	public void onClick(View view) {
		// Taps are ignored once a PIN has been accepted, so extra digits cannot start a second
		// validation.
		if (!isPinEntered) {
			LinearLayout parentLayout = null;
			if (view instanceof LinearLayout) {
				parentLayout = (LinearLayout)view;
			}
			if (parentLayout != null) {
				TextViewPlus textView = (TextViewPlus) parentLayout.getChildAt(0);
				if (textView != null && mPasscodeIndex >= 0 && mPasscodeIndex < mPasscode.length) {
					// The digit is the first character of the text in the button layout's first
					// child.
					char key = textView.getText().toString().toCharArray()[0];
					mPasscode[mPasscodeIndex] = key;
					updatePasscodeView();
					// The fourth digit triggers a check instead of advancing: change mode or a
					// confirmed change goes to handlePinChange, an existing PIN is validated, and
					// with no PIN setup the create flow runs.
					if (mPasscodeIndex >= 3) {
						if (preferenceStore.hasPinSetup()) {
							if(mChangePinModeConfirmed || pinChange) {
								handlePinChange(false);
							} else {
								validateEnteredPin();
							}
						} else {
							createNewPin();
						}
					} else {
						mPasscodeIndex++;
					}
				}
			}
		}
	}
	
	/**
	 * The first four digits are saved by resetPinEntryView for confirmation. On the second entry a
	 * match is stored, and a mismatch retries while keeping mFirstPasscode, so for example 1234
	 * then 1243 asks again and compares the next entry with 1234.
	 */
	private void createNewPin() {
		if (mFirstPasscode.length() == 4) {
			String lastPasscode = new String(mPasscode);
			if (mFirstPasscode.equals(lastPasscode)) {
				isPinEntered = true;
				profileStore.passcode = mFirstPasscode;
				FillrBaseFormApproveActivity activity = getSDKProfileActivity();
				sendCreatePINAnalytics(activity);
				storeNewPinInFile();
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				launchFragment(activity);
			} else {
				wrongPasscodeTryAgain(true);
			}
		} else {
			resetPinEntryView();
		}
	}

	private void sendCreatePINAnalytics(FillrBaseFormApproveActivity activity) {
		if (activity != null && activity.isFirstTimeUser()) {
			mTrackEvent.sendEvent(4);
		}
	}

	/**
	 * Clears the default-PIN mark, records that a passcode exists, and writes then reloads the
	 * profile; isPasscodeValid lets showFillView flip afterwards.
	 */
	private void storeNewPinInFile() {
		mPreferences.setSDKCreatedDefaultPIN(false);
		preferenceStore.storePasscodePrefs(true);
		profileStore.store();
		profileStore.load();
		isPasscodeValid = true;
	}

	/**
	 * activity is dereferenced without a check, so callers must pass a non-null activity. If the
	 * schema is still loading, only the spinner is shown, and loadSignUpFragment calls this again
	 * when isPinEntered is set.
	 */
	protected void launchFragment(FillrBaseFormApproveActivity activity) {
		if(isSchemaLoaded) {
			if(activity.shouldShowSignUp()) {
				getSDKProfileActivity().replaceFragment(new FillrSignUpFragment(), FillrSignUpFragment.TAG, R.id.frontViewFrame, true);
			} else if(!activity.shouldShowSignUp()) {
				if(isFieldsProcessed) {
					showFillView();
				} else {
					activity.sendRequestProcessFields();
				}
			}
		} else {
			showLoading();
		}
	}

	/**
	 * Moves the first entry into mFirstPasscode, clears the cells, and slides in the confirm
	 * prompt through the RECONFIRM listener.
	 */
	private void resetPinEntryView() {
		FillrBaseFormApproveActivity activity = getSDKProfileActivity();
		if (activity != null && activity.isFirstTimeUser()) {
			getSDKProfileActivity();
			mTrackEvent.sendEvent(3);
		}
		mFirstPasscode = new String(mPasscode);
		mPasscode = new char[4];
		mPasscodeIndex = 0;
		Animation animationBack = AnimationUtils.loadAnimation(getActivity(), R.anim.out_to_left);
		animationBack.setAnimationListener(new PinEnterAnimation(R.anim.in_from_right, CONTEXT_KEY_PIN_ENTRY_RECONFIRM));
		mPasscode_container_view.clearAnimation();
		mPasscode_container_view.setAnimation(null);
		mPasscode_container_view.startAnimation(animationBack);
	}

  /**
   * A non-zero offset turns the typed PIN into the stored form before the check; mPasscode keeps
   * that converted value, so processValidPin stores the converted string.
   */
  protected void validateEnteredPin() {
    if(authStore != null && authStore.getPinOffSet() != 0)
    {
      mPasscode = profileStore.getPinWithOffset(new String(mPasscode)).toCharArray();
    }
    profileStore.passcode = new String(mPasscode);
    profileStore.load();
    if (profileStore.isValidPasscode) {
      processValidPin();
    } else {
      incorrectAttempts++;
      wrongPasscodeTryAgain(true);
    }
  }

  /* allow passcode store and completion of setting isPinEntered flag to be processed
    separate to pin entered checks, this function can be called more than once.
     */
	protected void processValidPin() {
		isPasscodeValid = true;
		storePasscodeIfNecessary(new String(mPasscode));
		if (!startedPinView) {
			FillrBaseFormApproveActivity activity = getSDKProfileActivity();
			mTrackEvent.sendEvent(1);
			isPinEntered = true;
			startedPinView = true;
			showLoading();
			loadNextView(activity);
		}
	}

	/**
	 * Before sign-up is complete, an empty profile goes to sign-up where the activity asks for it,
	 * and otherwise sign-up is marked complete and the fill view loads. After sign-up, or while
	 * the schema is not loaded, it shows the fill view or asks the activity to process fields.
	 */
	private void loadNextView(FillrBaseFormApproveActivity activity) {
		if(isSchemaLoaded && !preferenceStore.isSignUpCompleted()) {
			if(profileStore.isEmpty() && activity.shouldShowSignUp()){
				getSDKProfileActivity().replaceFragment(new FillrSignUpFragment(), FillrSignUpFragment.TAG, R.id.frontViewFrame, true);
			} else {
				preferenceStore.markSignUpCompleted(true);
				if(isFieldsProcessed) {
					showFillView();
				} else if(activity != null) {
					getSDKProfileActivity().loadFillView(false);
				}
			}
		} else {
			if(isFieldsProcessed) {
				showFillView();
			} else if(activity != null){
				getSDKProfileActivity().sendRequestProcessFields();
			}
		}										
	}

	/**
	 * Called before the PIN is valid, it only records that fields are processed, so a later
	 * loadNextView or launchFragment flips at once.
	 */
	public void showFillView() {
		if (isPasscodeValid) {
			startedPinView = true;
			getSDKProfileActivity().flip();
		} else {
			isFieldsProcessed = true;
		}
	}

	/**
	 * Failures are printed and reported but not rethrown, so PIN acceptance continues even if
	 * storing fails.
	 */
	private void storePasscodeIfNecessary(String passcode) {
		try {
			if (!checkBox.isChecked()) {
				authStore.storePin(passcode);
				authStore.setPinPreference(false);
			} else {
				authStore.storePin(null);
				authStore.setPinPreference(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReportHandler.reportException(e);
		}
	}

	private void updateSchema() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(activity, DownloadSchemaService.class);
			activity.startService(intent);
		}
	}
	
	// Cancels a schema download that is still running and moves on to sign-up
	TimerTask schemaDownloaderTimerTask = new TimerTask() {
		
		@Override
		public void run() {
			// Runs on the Timer thread after FillrSchemaConfig.TIME_OUT. It moves on to sign-up
			// only if the download is still running and is cancelled, and in every case it stops
			// the timer.
			if(mSchemaDownloader != null && mSchemaDownloader.getStatus() == AsyncTask.Status.RUNNING) {
				if(mSchemaDownloader.cancel(true)) {
					loadSignUpFragment();
				}
			}
			cancelTimer();
		}
	};
	
	private Timer mTimer = null;
	private View.OnClickListener onKeypadBackButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isPinEntered) {
				// Steps back one cell and blanks it; for example, after typing 1 and 2 the index
				// is 2, and back moves it to 1, clears that cell and shows one bullet. At index 0
				// it only blanks cell 0.
				if (mPasscodeIndex >= 0 && mPasscodeIndex <= mPasscode.length) {
					if (mPasscodeIndex > 0) {
						mPasscodeIndex--;
					}
					mPasscode[mPasscodeIndex] = ' ';
				}
				updatePasscodeView();
			}
		}
	};
	
	/**
	 * Stops both the task and its Timer; it is called from the task itself and from onPostExecute,
	 * whichever finishes first.
	 */
	private void cancelTimer() {
		if(schemaDownloaderTimerTask != null) {
			schemaDownloaderTimerTask.cancel();
		}
		if(mTimer != null) {
			mTimer.cancel();
		}
	}
	
	/**
	 * onPreExecute marks the download as started and arms the timeout; doInBackground downloads
	 * and loads the schema; onPostExecute stops the timer and continues to loadSignUpFragment.
	 */
	private class LangSchemaDownloader extends AsyncTask<Void, Void, Boolean> {
		long start;
		/**
		 * Starts true, so the schema is loaded and the language stored only when performDownload
		 * actually returns false.
		 */
		boolean errorHappend = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			hasSchemaDownloadStarted = true;
			start = Calendar.getInstance().getTimeInMillis();
			mTimer = new Timer();
			mTimer.schedule(schemaDownloaderTimerTask, FillrSchemaConfig.TIME_OUT);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
      try{
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        if(activity != null && activity.isActive()) {
          FragmentActivity context = FillrPinFragment.this.getActivity();
          if(context != null) {
            String langFromDevice = SchemaDownloader.getLanguage(context);
            errorHappend = SchemaDownloader.performDownload(context, authStore, FillrSchemaConfig.schema.getEndPoint(langFromDevice),
                    FillrSchemaConfig.schema.getFileName(), FillrSchemaConfig.TIME_OUT);
            if (!errorHappend) {
              FragmentActivity fragActivity = FillrPinFragment.this.getActivity();
              Schema schemaSRC = Schema_.getInstance_(fragActivity);
              if (schemaSRC != null) {
                schemaSRC.loadSchema(fragActivity);
              }
              if (preferenceStore != null) {
                preferenceStore.storeSchemaLanguage(langFromDevice);
              }
            }
          }
          // success only means the activity was active and no exception was thrown, not that the
          // download worked.
          success = true;
        }
      } catch(IllegalStateException e) {
        e.printStackTrace();
        ErrorReportHandler.reportException(e);
      } catch(Exception e) {
        e.printStackTrace();
        ErrorReportHandler.reportException(e);
      }
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			long end = Calendar.getInstance().getTimeInMillis() - start;
			cancelTimer();
			// Runs whatever the result, so a failed download still ends the loading state and lets
			// the flow continue.
			loadSignUpFragment();
		}
	}
	
	/**
	 * Does nothing unless the fragment is added and visible. The work is posted to the UI thread
	 * because the timeout task calls this from the Timer thread, and the schema counts as loaded
	 * even after a timeout or failure.
	 */
	protected void loadSignUpFragment() {
		if(isAdded() && isVisible()) {
			FragmentActivity activity = getActivity();
			if(activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hasSchemaDownloadStarted = false;
						isSchemaLoaded = true;
						hideProgressBar();
						if(isPinEntered) {
							FillrBaseFormApproveActivity sdkProfileActivity = getSDKProfileActivity();
							if(sdkProfileActivity != null) {
								// Sign-up only where the activity asks for it; otherwise on to the fill view.
								launchFragment(sdkProfileActivity);
							}
						}
					}
				});
			}
		}
	}
	
	protected void showLoading() {
		// In entry mode (loadProfile) the spinner is never shown.
		if(!loadProfile){
			progBar.setVisibility(View.VISIBLE);
		}
	}
	
	protected void hideProgressBar() {
		if(progBar != null) {
			progBar.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the host is an FESDKMainActivity that reports it was opened from the settings
	 * fragment.
	 */
	private boolean showFillscreen() {
		boolean isFillScreen = false;
		final FillrBaseFormApproveActivity activity = getSDKProfileActivity();
		if (activity instanceof FESDKMainActivity) {
			FESDKMainActivity mainActivity = (FESDKMainActivity) activity;
			isFillScreen = mainActivity.isOriginatingViewSettingsFrag();
		}
		return isFillScreen;
	}

	/**
	 *
	 * @param titleOnly: if true, only the subtitle is updated, without the PIN entry animation
	 */
	private void handlePinChange(boolean titleOnly) {
		// Once the current PIN is confirmed, the first new entry goes to resetView for
		// confirmation and the second is compared with it.
		if(mChangePinModeConfirmed) {
			if (mFirstPasscode.length() == 4) {
				String lastPasscode = new String(mPasscode);
				if (mFirstPasscode.equals(lastPasscode)) {
					// The profile keeps the old passcode and the new PIN is saved only as an
					// offset: old 5678 and new 1234 give 4444, and next time 1234 plus 4444 yields
					// 5678 again.
					profileStore.passcode = mOldPin;
					int pinOffset = Integer.parseInt(mOldPin) - Integer.parseInt(lastPasscode);
					authStore.setStorePinOffSet(pinOffset);
					profileStore.load();
					preferenceStore.setSDKCreatedDefaultPIN(false);
          preferenceStore.setUseGeneratedPin(true);
					// The old PIN is stored because it remains the profile passcode; the offset
					// maps the new typed PIN onto it.
					storePasscodeIfNecessary(new String(mOldPin));
					if (profileStore.isValidPasscode) {
						// After a change, the fill view loads when it was asked for and the host
						// was not opened from settings; otherwise the activity finishes with
						// RESULT_OK.
						if(loadFillScreen && !showFillscreen()) {
							getSDKProfileActivity().loadFillView(true);
						} else if (getActivity() != null){
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}
					}
				} else {
					wrongPasscodeTryAgain(true);
				}
			} else {
				resetView(CONTEXT_KEY_PIN_ENTRY_RECONFIRM, false);
			}
		} else {
			// First step: the typed PIN plus the stored offset gives the stored form, for example
			// 1234 with offset 4444 gives 5678, padded to four digits.
			if(authStore != null && authStore.getPinOffSet() != 0)
			{
				int pinOffset = authStore.getPinOffSet();
				int num = Integer.parseInt(new String(mPasscode)) + pinOffset;
				String currentPin = String.format("%04d", num);
				if(currentPin != null){
					mPasscode = currentPin.toCharArray();
				}
			}

			profileStore.passcode = new String(mPasscode);
			profileStore.load();
			if (profileStore.isValidPasscode) {
				mOldPin = profileStore.passcode;
				// In change mode the new-PIN prompt follows (title only for the default-PIN
				// start); otherwise the reconfirm prompt is used.
				if(createNewPIN && pinChange || pinChange) {
					resetView(CONTEXT_KEY_PIN_ENTRY_NEW, titleOnly);
				} else {
					resetView();
				}
				// resetView copied the verified PIN into mFirstPasscode, so these resets must come
				// after it; they make the next four digits the first new-PIN entry.
				mChangePinModeConfirmed = true;
				mFirstPasscode = "";
				mPasscode = new char[4];
				mPasscodeIndex = 0;
			} else {
				incorrectAttempts++;
				wrongPasscodeTryAgain(true);
			}
		}
	}

	/**
	 * Saves the entry into mFirstPasscode and clears the cells. For a new-PIN prompt called with
	 * onlyTitle, only the subtitle changes; otherwise the cells slide out and PinEnterAnimation
	 * sets the prompt.
	 */
	private void resetView(int contextKey, boolean onlyTitle) {
		mFirstPasscode = new String(mPasscode);
		mPasscode = new char[4];
		mPasscodeIndex = 0;
		if(contextKey == CONTEXT_KEY_PIN_ENTRY_NEW && onlyTitle) {
			setSubTitle(containerView, getString(R.string.fillr_create_your_new_pin));
    } else {
			Animation animationBack = AnimationUtils.loadAnimation(getActivity(), R.anim.out_to_left);
			animationBack.setAnimationListener(new PinEnterAnimation(R.anim.in_from_right, contextKey));
			mPasscode_container_view.clearAnimation();
			mPasscode_container_view.setAnimation(null);
			mPasscode_container_view.startAnimation(animationBack);
		}
		if (contextKey == CONTEXT_KEY_PIN_ENTRY_RECONFIRM) {
			mTrackEvent.sendEvent(4);
		} else {
			mTrackEvent.sendEvent(3);
		}
	}

	private void resetView() {
		resetView(CONTEXT_KEY_PIN_ENTRY_RECONFIRM, false);
	}

	/**
	 * When the slide-out ends, it redraws the now-empty cells, attaches the slide-in animation and
	 * sets the subtitle for its context key.
	 */
	class PinEnterAnimation implements Animation.AnimationListener {

		private int mAnimationID;
		private int mContextState;

		public PinEnterAnimation(int animationID, int state) {
			mAnimationID = animationID;
			mContextState = state;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animation.setAnimationListener(null);
			updatePasscodeView();
			Animation animationIn = AnimationUtils.loadAnimation(getActivity(), mAnimationID);
			mPasscode_container_view.clearAnimation();
			mPasscode_container_view.setAnimation(null);
			mPasscode_container_view.setAnimation(animationIn);
			// A subtitle from the arguments is dropped on the first transition that is not a
			// confirm, leaving that transition's subtitle unchanged; later transitions set their
			// own text.
			if(subTitleText != null && mContextState != CONTEXT_KEY_PIN_ENTRY_RECONFIRM) {
				subTitleText = null;
			} else if (mContextState == CONTEXT_KEY_PIN_ENTRY_RECONFIRM) {
        mLockImage.setVisibility(View.GONE);
        txtSubHeader.setText(getString(R.string.do_not_forget_pin));
        setSubTitle(containerView, getString(R.string.f_pin_title_confirm));
			} else if (mContextState == CONTEXT_KEY_PIN_ENTRY_RETRY) {
				setSubTitle(containerView, getString(R.string.login_info_pin_did_not_match));
			} else if (mContextState == CONTEXT_KEY_PIN_ENTRY_NEW) {
				setSubTitle(containerView, getString(R.string.fillr_create_your_new_pin));
      }
		}
	}
}
