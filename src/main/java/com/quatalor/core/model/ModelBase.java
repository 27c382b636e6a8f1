/*
 * Abstract base for models built from a JSON answer. Callers ask isValid, which defers to the
 * subclass's onValidate, and subclasses read arrays through the null-safe getFilteredJSONArray.
 */
package com.quatalor.core.model;

import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the models built from the server's JSON answers.
 */
public abstract class ModelBase implements Parcelable {

    /**
     * Whether the answer held what the model needs.
     */
    public boolean isValid() {
        return onValidate();
    }

    /**
     * Each subclass decides which fields must be present; isValid returns this answer unchanged.
     */
    protected abstract boolean onValidate();

    public abstract String getDisplayName();

    /**
     * The array under the key, or null when it is absent or not an array.
     */
    protected JSONArray getFilteredJSONArray(JSONObject jsonObject, String key) {
        return jsonObject == null ? null : jsonObject.optJSONArray(key);
    }
}
