/*
 * Builds analytics events for the sign-up page and sends them, with the event chosen by key: 0 for
 * the first view of the page, 1 for a completed sign-up. Each event carries fixed strings and the
 * SDK version and goes out through FillrAnalyticsServiceBuilder.build(). Any other key goes to the
 * base class's sendEvent.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;

/**
 * initiate all signUp page Analytics
 */
public class FillrSignUpAnalytics extends FillrScreenBaseAnalytics {
    public static final int initialisationView = 0;
    public static final int trackNewSignUp =1;
    private static final String SIGN_UPSCREEN= "SDK-SignUp SignUp Screen";
    public FillrSignUpAnalytics(Context context) {
        super(context);
    }
    private void initialisationView(){
        AnalyticsEvent event = new AnalyticsEvent();
        // This screen name differs from the one in trackNewSignUp, so the two events group under
        // different screens.
        event.setScreen("Signup Screen");
        event.setCategory("FILLAPP_LAUNCH");
        event.setAction("SIGN_UP");
        event.setLabel("Step 1");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }
    private void trackNewSignUp(){
        // The same text serves as both action and label.
        String status="User Signed Up";
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("SDK SignUp Screen");
        event.setCategory("Signup_ACTIVITY_DEFAULT");
        event.setAction(status);
        event.setLabel(status);
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext,event);
    }
    // all the functions required to send with respect to the keys
    @Override
    public void sendEvent(int event) {
        // Keys other than the two constants above are handled by the base class, which other
        // screen classes share.
        switch (event) {
            case initialisationView:
                initialisationView();
                break;
            case trackNewSignUp :
                trackNewSignUp();
                break;
            default:
                super.sendEvent(event);
                break;
        }
    }
}
