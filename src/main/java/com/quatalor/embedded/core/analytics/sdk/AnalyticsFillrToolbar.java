/*
 * Turns two integer codes for an autofill on/off switch on the settings screen into analytics
 * events and passes any other code to the base class. Each event carries a screen, a category, an
 * on or off action and the embedded SDK version. It is sent through a service built for that
 * single call, using the stored activity context.
 */
package com.quatalor.embedded.core.analytics.sdk;

import android.app.Activity;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.eventparams.FillrAnalyticsAction;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;

public class AnalyticsFillrToolbar extends FillrScreenBaseAnalytics {

    /**
     * The switch checks 0 and 1 before its default branch, so these meanings override any
     * base-class handling of the same numbers.
     */
    public static final int FILLR_TOOLBAR_ON = 0;
    public static final int FILLR_TOOLBAR_OFF = 1;

    public AnalyticsFillrToolbar(Activity context) {
        super(context);
    }

    @Override
    public void sendEvent(int event) {
        switch (event) {
            case FILLR_TOOLBAR_ON:
                trackFillrToolbarOn();
                break;
            case FILLR_TOOLBAR_OFF:
                trackFillrToolbarOff();
                break;
            // Codes other than 0 and 1 keep the base class behaviour.
            default:
                super.sendEvent(event);
                break;
        }
    }

    private void trackFillrToolbarOn() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Settings Screen");
        event.setCategory("AUTOFILL_SWITCH");
        event.setAction(FillrAnalyticsAction.FILLR_TURNED_ON);
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        // A new service instance is built for each event rather than kept in a field.
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }
    private void trackFillrToolbarOff() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Settings Screen");
        event.setCategory("AUTOFILL_SWITCH");
        event.setAction(FillrAnalyticsAction.FILLR_TURNED_OFF);
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);

    }


}
