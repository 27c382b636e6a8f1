/*
 * Runs on the IntentService worker thread once per start intent. It reads the referrer and
 * developer-key extras and builds a "User Registration"/"Sign Up" event, labelled with the
 * referrer and tagged with the build's version name. It sends the event through an analytics
 * service built from the same key and referrer, then flushes at once rather than leaving the event
 * queued.
 */
package com.quatalor.service;

import android.app.IntentService;
import android.content.Intent;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;

/**
 * Records a completed sign-up, with the browser that referred it, as an analytics event.
 */
public class UserRegistrationService extends IntentService {

    public static final String EXTRA_BROWSER_REF = "com.quatalor.browser_ref";
    public static final String EXTRA_BROWSER_DEV_KEY = "com.quatalor.browser_dev_key";

    public UserRegistrationService() {
        super("UserRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves both the referrer and the key null; the event is still built and
        // sent with them.
        String referrer = intent == null ? null : intent.getStringExtra(EXTRA_BROWSER_REF);
        String devKey = intent == null ? null : intent.getStringExtra(EXTRA_BROWSER_DEV_KEY);

        AnalyticsEvent event = new AnalyticsEvent();
        event.setCategory("User Registration");
        event.setAction("Sign Up");
        event.setLabel(referrer);
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsService service = FillrAnalyticsServiceBuilder.build(devKey, referrer);
        service.sendEvent(this, event);
        service.flushEvents(this);
    }
}
