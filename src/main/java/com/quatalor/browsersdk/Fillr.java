/*
 * Keeps the host browser's settings in one process-wide instance. initialise stores the activity,
 * keys and browser properties, creates the intent builder and starts FillrApplication; the getters
 * hand these back. Until initialise runs, every getter of stored state returns null, and
 * getWidgetSource guards for that. The version, fill mode and cart flag are constants.
 */
package com.quatalor.browsersdk;

import android.app.Activity;

import com.quatalor.FillrApplication;
import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.browsersdk.model.FillrIntentBuilder;
import com.quatalor.core.BuildConfig;

/**
 * The SDK's entry point for the host browser. The host calls {@link #initialise} once from its
 * activity; the SDK's screens read the settings back through the getters.
 */
public class Fillr {

    /**
     * Taken from the core module's build config, so it changes with the build, not at run time.
     */
    public static final String SDK_VERSION = BuildConfig.VERSION_NAME;
    private static final String FILL_MODE = "fill";

    private static final Fillr INSTANCE = new Fillr();

    private Activity parentActivity;
    private String developerKey;
    private String secretKey;
    private FillrBrowserProperties browserProps;
    private FillrIntentBuilder intentBuilder;

    public static Fillr getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the SDK up for the host: its activity, the developer and secret keys it was issued, and
     * what it tells about itself (may be null). Also starts the SDK's own state: the generated
     * default PIN on first use, and error reporting.
     */
    public void initialise(Activity parentActivity, String developerKey, String secretKey,
                           FillrBrowserProperties browserProps) {
        this.parentActivity = parentActivity;
        this.developerKey = developerKey;
        this.secretKey = secretKey;
        this.browserProps = browserProps;
        this.intentBuilder = new FillrIntentBuilder();
        // Runs after the fields are assigned, so anything init reads back through these getters
        // already sees the new values.
        FillrApplication.getInstance().init(parentActivity, true);
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public String getDeveloperKey() {
        return developerKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public FillrIntentBuilder getIntentBuilder() {
        return intentBuilder;
    }

    public FillrBrowserProperties getBrowserProps() {
        return browserProps;
    }

    public String getWidgetVersion() {
        return SDK_VERSION;
    }

    public String getWidgetSource() {
        // Null before initialise has created the builder; afterwards it is always the core package
        // name.
        return intentBuilder == null ? null : intentBuilder.getFillrCorePackageName();
    }

    public String getFillMode() {
        return FILL_MODE;
    }

    /**
     * Always false, so cart extraction is off for every caller.
     */
    public boolean cartInformationExtractionEnabled() {
        return false;
    }
}
