/*
 * Fixed set of action names an event can carry; getValue gives the display text that
 * AnalyticsEvent.setAction writes under the action key, so renaming a constant leaves the sent
 * text unchanged.
 */
package com.quatalor.analytics.eventparams;

/**
 * Each constant carries the text sent to the analytics server.
 */
public enum FillrAnalyticsAction {
    INFIELD_SHOWN("Infield Shown"),
    INFIELD_TAPPED("Infield Tapped"),
    INAPP_SAVE_CONFIRMED("In-App Save Confirmed"),
    INAPP_SAVE_CANCELED("In-App Save Canceled"),
    ANDROID_SETTINGS_ENABLE("Android Settings Enable"),
    ANDROID_SETTINGS_DISABLE("Android Settings Disable"),
    WEB_FORM_FILLED("Web Form Filled"),
    FILLR_TURNED_ON("Fillr Turned On"),
    FILLR_TURNED_OFF("Fillr Turned Off");

    private final String value;

    FillrAnalyticsAction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
