/*
 * Immutable holder for the browser name the host passes to Fillr.initialise; nothing checks it for
 * null.
 */
package com.quatalor.browsersdk.model;

/**
 * What the host browser tells the SDK about itself.
 */
public class FillrBrowserProperties {

    private final String browserName;

    public FillrBrowserProperties(String browserName) {
        this.browserName = browserName;
    }

    public String getBrowserName() {
        return browserName;
    }
}
