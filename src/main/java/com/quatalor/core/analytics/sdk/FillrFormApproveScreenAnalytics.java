/*
 * Builds analytics events for the form fill popup and sends them, with the event chosen by an
 * integer key passed to sendEvent. The constructor gets the profile store and the schema instance
 * and creates a preference store. Keys 0 to 3 go to private methods, and keys outside that range
 * go to the base class. Each of those four methods builds an AnalyticsEvent, passes it through
 * additionalFillData for profile completeness, fill count and SDK version, then sends it through
 * FillrAnalyticsServiceBuilder.build(). The static missingFieldsPrompt needs only a Context, so it
 * uses none of the instance stores and skips that extra data.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.eventparams.FillrAnalyticsAction;
import com.quatalor.analytics.eventparams.FillrAnalyticsCategory;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Schema_;

/**
 * The class to send events for FormView/Popup Screen
 */
public class FillrFormApproveScreenAnalytics extends FillrScreenBaseAnalytics {


    /**
     * The profile store and schema are read only in additionalFillData, to work out profile
     * completeness.
     */
    private ProfileStore mProfileStore;
    private Schema_ mSchema;
    /**
     * Supplies the forms-filled count, which is read fresh each time an event is built, so events
     * sent after a fill carry the updated number.
     */
    private AppPreferenceStore mPreferenceStore;

//init screen keys
    public static final int initScreen=0;
// form popup track events
    public static final int trackSignUpFill=1;
    public static final int trackFill=2;
    /**
     * Routed to trackFillFirstTimeFill; the key and method names differ.
     */
    public static final int trackFirstTimeFill=3;
    public FillrFormApproveScreenAnalytics(Context context) {
        super(context);
        mProfileStore  = ProfileStore_.getInstance_(context);
        mSchema = Schema_.getInstance_(context);
        mPreferenceStore = new AppPreferenceStore(context);
    }


    private void initScreen()
    {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.FILL_SCREEN);
        event.setCategory("FILLEXT");
        event.setAction("FILL");
        event.setLabel("Fill Initiated");
        // The count goes in twice: here as decimal text in the value, and as a number through
        // additionalFillData's setFormsFilled.
        event.setValue(String.valueOf(mPreferenceStore.getCountOfFormsFilled()));
        additionalFillData(event);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);

    }



    private void trackSignUpFill()
    {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.SDK_SIGNUP);
        event.setCategory(FillrAnalyticsCategory.FILL);
        event.setAction("Sign Up Fill");
        event.setLabel("Sign Up Fill");
        event.setValue(String.valueOf(mPreferenceStore.getCountOfFormsFilled()));
        additionalFillData(event);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    private void trackFill()
    {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.SDK_SIGNUP);
        event.setCategory(FillrAnalyticsCategory.FILL);
        event.setAction(FillrAnalyticsAction.WEB_FORM_FILLED);
        // Unlike the other three tracked fill events, this one sets no label.
        event.setValue(String.valueOf(mPreferenceStore.getCountOfFormsFilled()));
        additionalFillData(event);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    private void trackFillFirstTimeFill()
    {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.SDK_SIGNUP);
        event.setCategory(FillrAnalyticsCategory.FILL);
        event.setAction("Web Form Filled First Time");
        event.setValue(String.valueOf(mPreferenceStore.getCountOfFormsFilled()));
        additionalFillData(event);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

// adds profile completeness, fill count and SDK version to the event
private void additionalFillData(AnalyticsEvent event) {
    int schemaTotal = mSchema.getTotalCountFields();
    int profileDataCount = mProfileStore.getProfileDataCount(mSchema);
    // The ratio is taken in float before rounding, so 13 of 40 fields gives 1300 / 40 = 32.5,
    // rounded to 33. An empty schema (total 0) reports 0 rather than dividing by zero.
    int profileCompleteness = Math.round(schemaTotal > 0 ? (float) profileDataCount * 100.0f / schemaTotal : 0);
    event.setProfileCompleteness(profileCompleteness);
    event.setFormsFilled(mPreferenceStore.getCountOfFormsFilled());
    event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
}




    /**
     * Static, so callers can report this without an instance. The label is the missing count as
     * text, so 3 gives "3". The event carries no profile completeness or forms-filled fields.
     */
    public static void missingFieldsPrompt(Context context , int  numberOfFieldsMissng)
    {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.FILL_SCREEN);
        event.setCategory(FillrAnalyticsCategory.FILL);
        event.setAction("Missing Fields Prompt");
        event.setLabel(Integer.toString(numberOfFieldsMissng));
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(context, event);
    }

    @Override
    public void sendEvent(int event) {
        // The case labels are the public constants above, so callers must pass those values; any
        // other int goes to the base class's sendEvent.
        switch (event) {
            case initScreen:
                initScreen();
                break;
            case trackSignUpFill:
                trackSignUpFill();
                break;
            case trackFill :
              trackFill();
                break;
            case trackFirstTimeFill:
                trackFillFirstTimeFill();
                break;
            default:
                super.sendEvent(event);
                break;
        }
    }
}
