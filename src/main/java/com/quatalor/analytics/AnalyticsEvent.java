/*
 * Builds one analytics event as a flat JSON object of string and integer fields. Each setter
 * writes one fixed key, so setting the same field twice keeps only the last value. The enum
 * overloads store the enum's text, and the service reads the object through the package-private
 * toJSON when it queues the event.
 */
package com.quatalor.analytics;

import com.quatalor.analytics.eventparams.FillrAnalyticsAction;
import com.quatalor.analytics.eventparams.FillrAnalyticsCategory;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: where it happened (screen), what kind (category, action), and details.
 */
public class AnalyticsEvent {

    /**
     * Holds every field set so far; toJSON returns this same object rather than a copy.
     */
    private final JSONObject fields = new JSONObject();

    public AnalyticsEvent() {
    }

    /**
     * A null enum argument makes the matching setter throw NullPointerException when it calls
     * getValue.
     */
    public AnalyticsEvent(FillrAnalyticsScreen screen, FillrAnalyticsCategory category, FillrAnalyticsAction action) {
        setScreen(screen);
        setCategory(category);
        setAction(action);
    }

    /**
     * Wraps org.json's checked JSONException in an unchecked IllegalArgumentException, so the
     * public setters need no throws clause.
     */
    private void put(String key, Object value) {
        try {
            fields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setScreen(String screen) {
        put("screen", screen);
    }

    public void setScreen(FillrAnalyticsScreen screen) {
        setScreen(screen.getValue());
    }

    public void setCategory(String category) {
        put("category", category);
    }

    public void setCategory(FillrAnalyticsCategory category) {
        setCategory(category.getValue());
    }

    public void setAction(String action) {
        put("action", action);
    }

    public void setAction(FillrAnalyticsAction action) {
        setAction(action.getValue());
    }

    public void setLabel(String label) {
        put("label", label);
    }

    public void setValue(String value) {
        put("value", value);
    }

    public void setEmbeddedSdkVersion(String version) {
        put("sdk_version", version);
    }

    /**
     * Stored as a JSON number, not as text, unlike the string setters.
     */
    public void setProfileCompleteness(int percentage) {
        put("profile_completeness", percentage);
    }

    public void setFormsFilled(int count) {
        put("forms_filled", count);
    }

    JSONObject toJSON() {
        return fields;
    }
}
