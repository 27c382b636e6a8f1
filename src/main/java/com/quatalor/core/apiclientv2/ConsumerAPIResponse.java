/*
 * Immutable once built; from send the body is trimmed, and it is empty rather than null when the
 * server sent no readable stream.
 */
package com.quatalor.core.apiclientv2;

/**
 * The HTTP status and body of one answer.
 */
public class ConsumerAPIResponse {

    private final int statusCode;
    private final String body;

    public ConsumerAPIResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
