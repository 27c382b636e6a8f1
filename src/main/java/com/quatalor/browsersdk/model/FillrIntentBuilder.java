/*
 * Always reports the fixed core package name, which Fillr.getWidgetSource returns once
 * initialised.
 */
package com.quatalor.browsersdk.model;

/**
 * Names the SDK package that the host's intents address.
 */
public class FillrIntentBuilder {

    public static final String FILLR_CORE_PACKAGE = "com.quatalor.core";

    public String getFillrCorePackageName() {
        return FILLR_CORE_PACKAGE;
    }
}
