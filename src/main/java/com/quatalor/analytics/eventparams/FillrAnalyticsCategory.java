/*
 * Fixed set of event categories; getValue gives the text AnalyticsEvent.setCategory stores.
 */
package com.quatalor.analytics.eventparams;

/**
 * Each constant carries the text sent to the analytics server.
 */
public enum FillrAnalyticsCategory {
    INFIELD_CHIP("Infield Chip"),
    INAPP_SAVE("In-App Save"),
    OS_SETTINGS("OS Settings"),
    FILL("Fill");

    private final String value;

    FillrAnalyticsCategory(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
