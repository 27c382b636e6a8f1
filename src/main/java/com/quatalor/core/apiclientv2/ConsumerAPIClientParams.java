/*
 * Built once per call by the client and read on the worker thread and by the model constructors.
 * The special params are a string-keyed bag that models cast back to the type they expect, e.g.
 * PROFILE_ELEMENT to Element.
 */
package com.quatalor.core.apiclientv2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One call: its endpoint, id, description, request body and the objects the answer's model is
 * built with (e.g. the profile element an address is for, under {@link #PROFILE_ELEMENT}).
 */
public class ConsumerAPIClientParams {

    public static final String PROFILE_ELEMENT = "profile_element";
    public static final String ADDRESS_QUERY = "address_query";

    private final APIEndpoint endpoint;
    private final int callId;
    /**
     * Free text; the client puts the request id or service name here.
     */
    private final String description;
    private final JSONObject request;
    /**
     * A HashMap: a key put twice keeps the last value, null values are allowed, and a missing key
     * reads as null.
     */
    private final Map<String, Object> specialParams = new HashMap<String, Object>();

    public ConsumerAPIClientParams(APIEndpoint endpoint, int callId, String description, JSONObject request) {
        this.endpoint = endpoint;
        this.callId = callId;
        this.description = description;
        this.request = request;
    }

    public APIEndpoint getEndpoint() {
        return endpoint;
    }

    public int getCallId() {
        return callId;
    }

    public String getDescription() {
        return description;
    }

    /** The request body; null for GET calls. */
    public JSONObject getRequest() {
        return request;
    }

    public Object getSpecialParamModelObj(String key) {
        return specialParams.get(key);
    }

    /**
     * Returns this so extras chain onto the constructor call.
     */
    public ConsumerAPIClientParams putSpecialParamModelObj(String key, Object value) {
        specialParams.put(key, value);
        return this;
    }
}
