/*
 * Keeps a context for the screen analytics subclasses; a code that reaches this base sendEvent is
 * only logged as an error under the subclass's simple name.
 */
package com.quatalor.core.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Base of the per-screen analytics: each screen turns its event codes into analytics events.
 */
public abstract class FillrScreenBaseAnalytics {

    protected Context mContext;

    public FillrScreenBaseAnalytics(Context context) {
        mContext = context;
    }

    /**
     * Codes a screen does not know end here.
     */
    public void sendEvent(int what) {
        Log.e(this.getClass().getSimpleName(), "Error - Please check analytics method");
    }
}
