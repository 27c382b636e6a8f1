/*
 * Maps integer codes to sync screen analytics. SYNC_IMPORT and SYNC_EXPORT each build one event
 * and send it through FillrAnalyticsServiceBuilder.build() with the superclass context mContext.
 * All other codes go to the superclass's sendEvent.
 */
package com.quatalor.core.analytics.app;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;

public class FillrSyncScreenAnalytics extends FillrScreenBaseAnalytics {
    /**
     * These codes only have meaning within this class; 0 also equals the home screen's
     * DASHBOARD_VIEW_EVENT, and the two switch cases need distinct values.
     */
    public static final int SYNC_IMPORT = 0;
    public static final int SYNC_EXPORT = 1;

    public FillrSyncScreenAnalytics(Context context) {
        super(context);
    }

    @Override
    public void sendEvent(int what) {
        switch (what) {
            case SYNC_IMPORT:
                syncImport();
                break;
            case SYNC_EXPORT:
                syncExport();
                break;
            default:
                // Codes other than 0 and 1 are left to FillrScreenBaseAnalytics.sendEvent.
                super.sendEvent(what);
                break;

        }
    }

    /**
     * The import and export events differ only in their action. Both carry
     * BuildConfig.VERSION_NAME, as the other events do.
     */
    private void syncImport() {
        // Build event object
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("SYNC SCREEN");
        event.setCategory("SYNC");
        event.setAction("IMPORT");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);

        // Send analytics
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    /**
     * This builds the same event as syncImport except that the action is "EXPORT", so any change
     * to the shared fields belongs in both methods.
     */
    private void syncExport() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("SYNC SCREEN");
        event.setCategory("SYNC");
        event.setAction("EXPORT");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);

        // Send analytics
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }
}
