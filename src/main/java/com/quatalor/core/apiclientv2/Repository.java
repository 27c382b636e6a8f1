/*
 * Hands mapping-field requests straight to its client, with description as the request id and
 * callId as the start value; answers return through the client's listener, not through this class.
 */
package com.quatalor.core.apiclientv2;

import android.content.Context;

import org.json.JSONObject;

/**
 * Where the screens and services get their server data from.
 */
public class Repository {

    private final ConsumerAPIClient client;

    public Repository(ConsumerAPIClient client) {
        this.client = client;
    }

    public void getMappingFields(String description, int callId, JSONObject request, Context context) {
        client.getMappingFields(description, callId, request, context);
    }
}
