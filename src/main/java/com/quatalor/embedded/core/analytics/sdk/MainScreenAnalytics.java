/*
 * Turns four integer codes from the main screen's PIN modal and info prompt into analytics events
 * and delegates any other code to the base class. An instance built with an originatingView labels
 * its PIN-modal events "settings" when that string is not blank. The one-argument constructor
 * leaves it null, so no label is set. Info-prompt events never carry a label, and every event
 * includes the embedded SDK version.
 */
package com.quatalor.embedded.core.analytics.sdk;

import android.app.Activity;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;

public class MainScreenAnalytics extends FillrScreenBaseAnalytics {

    /**
     * Codes 0 to 3 are matched before the default branch hands the rest to the base class.
     */
    public static final int PinModalCreatePin = 0;
    public static final int PinModalSkip = 1;
    public static final int GoogleInfoSkip = 2;
    public static final int GoogleInfoNext = 3;

    /**
     * Only its blankness matters: any non-blank value gives the same fixed "settings" label.
     */
    private String originatingView;

    public MainScreenAnalytics(Activity context, String originatingView) {
        super(context);
        this.originatingView = originatingView;
    }

    /**
     * Leaves originatingView null, so PIN-modal events from this instance carry no label.
     */
    public MainScreenAnalytics(Activity context) {
        super(context);
    }

    @Override
    public void sendEvent(int event) {
        switch (event) {
            case PinModalCreatePin: this.trackPinModalCreatePin(); break;
            case PinModalSkip: this.trackPinModalSkip(); break;
            case GoogleInfoSkip: this.trackGoogleInfoSkip(); break;
            case GoogleInfoNext: this.trackGoogleInfoNext(); break;
            default:
                super.sendEvent(event);
                break;
        }
    }

    private void trackPinModalSkip() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("MAIN");
        event.setCategory("PIN_MODAL");
        event.setAction("Pin Modal Skip");
        // Example: null, "" or "  " give no label; "x" gives the label "settings", not "x".
        if (originatingView != null && !originatingView.trim().equals("")) {
            event.setLabel("settings");
        }
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    private void trackPinModalCreatePin() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("MAIN");
        event.setCategory("PIN_MODAL");
        event.setAction("Pin Modal Create");
        if (originatingView != null && !originatingView.trim().equals("")) {
            event.setLabel("settings");
        }
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    /**
     * Both info-prompt events ignore originatingView.
     */
    private void trackGoogleInfoSkip() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("MAIN");
        event.setCategory("GOOGLE_INFO");
        event.setAction("Google Info Skip");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    private void trackGoogleInfoNext() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("MAIN");
        event.setCategory("GOOGLE_INFO");
        event.setAction("Google Info Next");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }
}
