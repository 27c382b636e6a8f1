/*
 * Builds analytics events for the PIN screen and sends them, with the event chosen by an integer
 * key from 0 to 4 passed to sendEvent. Each private method fills an AnalyticsEvent with fixed
 * screen, category, action and label strings plus the SDK version, then sends it through
 * FillrAnalyticsServiceBuilder.build(). Only pinScreenAuth uses the AuthenticationStore_ given to
 * the constructor, and it allows that store to be null. Unknown keys are logged as errors and not
 * passed to the base class, unlike the other screen analytics classes.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;
import android.util.Log;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;

import net.nordedex.preferences.AuthenticationStore_;

public class FillrPinScreenAnalytics extends  FillrScreenBaseAnalytics{

    /**
     * Screen name shared by pinScreenInitSDK, create1stPin and createConfirmPin, so all three
     * group under one screen.
     */
    private static final String mSDKSignUpScreen  = "SDK-SignUp Pin Screen";  // pin screen
    private static final String mActivityDefault  = "PIN_ACTIVITY_DEFAULT";  //to specify the category

    /**
     * These values are switch case labels in sendEvent, so they must stay compile-time constants
     * and distinct from one another.
     */
    public static final int pinScreenInit    = 0;
    public static final int pinScreenAuth    = 1;
    public static final int pinScreenInitSDK = 2;
    public static final int create1stPin     = 3;
    public static final int createConfirmPin = 4;
    /**
     * May be null; pinScreenAuth then reports PIN_OFF instead of failing.
     */
    AuthenticationStore_  mAuthStore= null;
    public FillrPinScreenAnalytics(Context context,AuthenticationStore_ mAuthStore) {
        super(context);
        this.mAuthStore = mAuthStore;
    }

    private void pinScreenInit()
    {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("SDK Pin Screen");
        event.setCategory("PIN_ACTIVITY");
        event.setAction("LOGIN");
        event.setLabel("SDK SignUp Screen");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);

        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    private void pinScreenAuth()
    {
        // Default label, kept unless the check below changes it.
        String pinStatus = "PIN_OFF";
        // The label is PIN_ON only when a store is present and getEncryptedPin returns null. Any
        // other case reports PIN_OFF.
        if(mAuthStore!=null && mAuthStore.getEncryptedPin()==null)
        {
            pinStatus="PIN_ON";
        }
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("SDK Pin Screen");
        // The only event here in the FILLAPP_AUTH category; the rest use PIN_ACTIVITY.
        event.setCategory("FILLAPP_AUTH");
        event.setAction("LOGIN");
        event.setLabel(pinStatus);
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    private void pinScreenInitSDK()
    {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(mSDKSignUpScreen);
        event.setCategory("PIN_ACTIVITY");
        event.setAction("Pin Entry View");
        event.setLabel("Pin Entry View");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);

    }

    private  void create1stPin()
    {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(mSDKSignUpScreen);
        event.setCategory("PIN_ACTIVITY");
        event.setAction("Pin Entry Event 1");
        event.setLabel("Pin Entry Event 1");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

   private void createConfirmPin()
   {
       AnalyticsEvent event = new AnalyticsEvent();
       event.setScreen(mSDKSignUpScreen);
       event.setCategory("PIN_ACTIVITY");
       event.setAction("Pin Entry Event 2");
       event.setLabel("Pin Entry Event 2");
       event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
       FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
   }

    @Override
    public void sendEvent(int event) {
        switch (event) {
            case pinScreenInit:
                pinScreenInit();
                break;
            case pinScreenAuth:
                pinScreenAuth();
                break;
            case pinScreenInitSDK:
                pinScreenInitSDK();
                break;
            case create1stPin:
                create1stPin();
                break;
            case createConfirmPin:
                createConfirmPin();
                break;
            default:
                // The event is dropped after this log line; nothing is sent and no exception is
                // raised.
                Log.e(getClass().getSimpleName(), "Error - Please check analytics method");
                break;
        }
    }
}
