/*
 * Fixed set of screen names; getValue gives the text AnalyticsEvent.setScreen stores under screen.
 */
package com.quatalor.analytics.eventparams;

/**
 * Each constant carries the text sent to the analytics server.
 */
public enum FillrAnalyticsScreen {
    NATIVE_APP("Native App"),
    ANDROID_SETTINGS("Android Settings"),
    FILL_SCREEN("Fill Screen"),
    SDK_SIGNUP("SDK Signup");

    private final String value;

    FillrAnalyticsScreen(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
