/*
 * Shows a three-slide onboarding tour in a full-screen dialog over the hosting activity and
 * records when the user finishes it. showTour builds the dialog and wires up the slide buttons.
 * The done button on the third slide fades the flipper out, and when that fade ends,
 * onLastTourSlideViewed sends a "Tour Completed" analytics event, dismisses the dialog and sets
 * the tutorial-seen preference. The nextTapped flag and the dialog field are shared between
 * showTour and these callbacks.
 */
package com.quatalor.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;

public class FETutorialDefault {
    public static final String PREF_KEY_TUTORIAL = "com_quatalor_ebates_tutorial_seen";
    /**
     * Set when the done button starts the closing fade, so the next buttons stop advancing slides;
     * nothing in this class clears it again.
     */
    protected boolean nextTapped = false;
    protected BaseActionbarActivity hostingActivity;
    protected final SharedPreferences preferences;

    /**
     * The most recent tour dialog; showTour dismisses it before replacing it, so this instance
     * keeps at most one tour open.
     */
    Dialog dialog;

    public FETutorialDefault(BaseActionbarActivity hostingActivity) {
        this.hostingActivity = hostingActivity;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(hostingActivity);
    }

    public Dialog showTour(DialogInterface.OnDismissListener onDismissListener) {
	    if(dialog != null) dialog.dismiss();
        dialog = new Dialog(hostingActivity, android.R.style.Theme_Black_NoTitleBar);
        // Window features must be requested before setContentView below, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.tour_dialog_entry_animation);
        }
        dialog.setContentView(R.layout.tour_main_dialog);
        dialog.setOnDismissListener(onDismissListener);

        final ViewFlipper viewFlipper = (ViewFlipper) dialog.findViewById(R.id.tour_view_flipper);

        Animation inAnimation = AnimationUtils.loadAnimation(hostingActivity, R.anim.fade_in);
        Animation outAnimation = AnimationUtils.loadAnimation(hostingActivity, R.anim.fade_out);
        viewFlipper.setInAnimation(inAnimation);
        viewFlipper.setOutAnimation(outAnimation);

        View.OnClickListener goToNextSlide = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!nextTapped) {
                    viewFlipper.showNext();
                }
            }
        };
        viewFlipper.findViewById(R.id.btn_tour_one_next).setOnClickListener(goToNextSlide);
        viewFlipper.findViewById(R.id.btn_tour_two_next).setOnClickListener(goToNextSlide);
        viewFlipper.findViewById(R.id.btn_tour_three_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps unless the flipper is showing the third slide, so the tour can only
                // complete from the last slide.
                if (viewFlipper.getCurrentView().getId() == R.id.tour_slide_3) {
                    nextTapped = true;
                    Animation outAnimation = AnimationUtils.loadAnimation(hostingActivity, R.anim.fade_out);
                    outAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            onLastTourSlideViewed(dialog);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    // The fade starts 500 ms after the tap, and clearAnimation first stops any
                    // slide animation still running.
                    outAnimation.setStartOffset(500);
                    viewFlipper.clearAnimation();
                    viewFlipper.startAnimation(outAnimation);
                }
            }
        });
        // The dialog is shown only while the activity reports itself active, but it is returned
        // either way.
        if (hostingActivity.isActive()) {
            dialog.show();
        }

        return dialog;
    }

    /**
     * Runs when the closing fade ends: it sends analytics first, then dismisses the dialog, which
     * fires the listener given to showTour, then writes the preference.
     */
    private void onLastTourSlideViewed(Dialog dialog) {
        sendTourCompletedAnalyticEvent(hostingActivity);
        dialog.dismiss();

        markTutorialAsCompleted(preferences);
    }

    protected void sendTourCompletedAnalyticEvent(Context context) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.FILL_SCREEN);
        event.setCategory("Fill Tour");
        event.setAction("Tour Completed");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);

        // Without a Fillr instance that has a parent activity, this builder returns a service with
        // no developer key or package name.
        FillrAnalyticsService analyticsService = FillrAnalyticsServiceBuilder.build();
        analyticsService.sendEvent(context, event);
    }

    public static void markTutorialAsCompleted(SharedPreferences preferences) {
        // A null preferences object is ignored; apply updates memory at once and writes to disk in
        // the background.
        if(preferences != null) preferences.edit().putBoolean(PREF_KEY_TUTORIAL, true).apply();
    }
}
