package com.quatalor.core.analytics;

import android.util.Log;

import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.model.FillrIntentBuilder;

public class FillrAnalyticsServiceBuilder {
    private static final String LOGTAG = "FillrAnalytics";

    /**
     * This is deprecated in favour of passing the Fillr instance to {@link #build(Fillr)}.
     * <p/>
     * Builds the {@code FillrAnalyticsService} from the current {@code Fillr} instance.
     *
     * @return a {@code FillrAnalyticsService}, built without a developer key and package name if we couldn't
     * obtain a {@code Fillr} instance with a parent activity
     * @see Fillr
     */
    @Deprecated
    public static FillrAnalyticsService build() {
        Fillr fillr = Fillr.getInstance();

        // With no Fillr instance, or one without a parent activity, the service is built with a
        // null developer key and package name.
        if (fillr == null || fillr.getParentActivity() == null) {
            Log.w(LOGTAG, "Unable to find a devKey or packageName when building the Analytics service!");
            return FillrAnalyticsService.getInstance(null, null);
        }
        FillrIntentBuilder fillrIntentBuilder = fillr.getIntentBuilder();
        return FillrAnalyticsService.getInstance(fillr.getDeveloperKey(), fillrIntentBuilder.getFillrCorePackageName());
    }

    public static FillrAnalyticsService build(Fillr fillr) {
        // The fallback calls build(), which looks up Fillr.getInstance() again instead of using
        // the argument.
        if (fillr == null || fillr.getParentActivity() == null) {
            return build();
        }
        FillrIntentBuilder fillrIntentBuilder = fillr.getIntentBuilder();
        return FillrAnalyticsService.getInstance(fillr.getDeveloperKey(), fillrIntentBuilder.getFillrCorePackageName());
    }

    public static FillrAnalyticsService build(String developerKey, String packageName) {
        // Both values must be non-empty. If either one is missing, both are ignored, and the key
        // and package are taken from the current Fillr instance.
        if (!empty(packageName) && !empty(developerKey)) {
            return FillrAnalyticsService.getInstance(developerKey, packageName);
        }

        return build(Fillr.getInstance());
    }

    private static boolean empty(String str) {
        // A string of only spaces counts as non-empty.
        return str == null || "".equals(str);
    }
}
