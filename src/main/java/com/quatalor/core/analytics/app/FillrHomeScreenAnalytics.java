/*
 * Sends home screen analytics chosen by an integer code. Only DASHBOARD_VIEW_EVENT is handled; any
 * other code is logged as an error.
 */
package com.quatalor.core.analytics.app;

import android.content.Context;
import android.util.Log;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;

public class FillrHomeScreenAnalytics extends FillrScreenBaseAnalytics {

  public static final int DASHBOARD_VIEW_EVENT = 0;

  public FillrHomeScreenAnalytics(Context context) {
    super(context);
  }

  @Override
  public void sendEvent(int what) {
    switch (what) {
      case DASHBOARD_VIEW_EVENT:
        dashboardViewed();
        break;
      // Unlike the sync screen, unknown codes are logged here rather than passed to the
      // superclass.
      default:
        Log.e(this.getClass().getSimpleName(), "Error - Please check analytics method");
        break;
    }
  }

  private void dashboardViewed() {
    // This build's flavour differs from the plain embedded one, so the event is always sent.
    if(!BuildConfig.FLAVOR.equals(BuildConfig.FLAVOUR)) {
        // The event carries a screen and an action but no category, and is sent through the
        // service built from the shared Fillr instance.
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Home Screen");
        event.setAction("Dashboard View");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);

        // Send analytics event
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }
  }
}
