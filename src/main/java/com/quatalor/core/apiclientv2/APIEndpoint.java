/*
 * Each constant pairs a description, a path added to a base URL, and whether that base is the
 * places service or the SDK's own server.
 */
package com.quatalor.core.apiclientv2;

/**
 * The server calls of the SDK: the SDK's own API and the place lookups (Google's Maps web API).
 */
public enum APIEndpoint {
    GET_MAPPED_FIELDS("mapping fields", "/v1/mappings", false),
    FILL_PERFORMANCE_STAT("fill performance stats", "/v1/stats/fill", false),
    GET_PARSED_ADDRESS("parsed address", "/v1/address/parse", false),
    SEND_PAGE_EVENT("page event", "/v1/events/page", false),
    /**
     * The client sends both places calls as GETs with their parameters in the query string.
     */
    GET_PLACE_QUERY("place query", "/place/autocomplete/json", true),
    GET_PLACE_DETAILS("place details", "/place/details/json", true);

    private final String desc;
    private final String path;
    private final boolean placesApi;

    APIEndpoint(String desc, String path, boolean placesApi) {
        this.desc = desc;
        this.path = path;
        this.placesApi = placesApi;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Package-private: only code in this package builds URLs from the path and flag.
     */
    String getPath() {
        return path;
    }

    boolean isPlacesApi() {
        return placesApi;
    }
}
