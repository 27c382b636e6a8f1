/*
 * Declares calls to the consumer API: requesting field mappings, sending fill performance stats,
 * looking up places, parsing addresses into parameters, and sending page events. Each method takes
 * a request ID or service name plus an integer start time. All return void, so callers get no
 * result back from these methods.
 */
package com.quatalor.core.apiclientv2;

import android.content.Context;

import net.nordedex.schema.Element;

import org.json.JSONObject;

public interface ConsumerAPIClient {


    /* getMappingFields() */
    void getMappingFields(String requestID, int timeStart, JSONObject summary, Context context);
    /**
     * The overloads add context to the same request: this one a page URL, the next a screen name
     * and whether the page has a file input.
     */
    void getMappingFields(String requestID, int timeStart, JSONObject summary, Context context, String pageURL);
    void getMappingFields(String requestID, int timeStart, JSONObject summary, Context context, String screenName, boolean hasFileInput);


    /* sendFillPerformanceStat() */
    void sendFillPerformanceStat(String requestID, int timeStart, JSONObject summary);

    // Place search and details lookups
    void searchForPlaceByQuery(String serviceName, int timeStart, String query, Element element);
    /**
     * Takes a place ID where searchForPlaceByQuery takes free-text query; both receive the Element
     * being filled.
     */
    void getPlaceDetails(String serviceName, int timeStart, String placeId, Element element);

    void parseAddressToParams(String serviceName, int timeStart, JSONObject body, Element element);
    /**
     * Same as the overload above, plus the address query text.
     */
    void parseAddressToParams(String serviceName, int timeStart, JSONObject body, Element element, String addressQuery);
    /**
     * Takes no Element, unlike the place and address calls.
     */
    void sendPageEvent(String serviceName, int timeStart, JSONObject body);
}
