/*
 * In ConsumerAPIClientImp each call sends a start, then, if onBeforeAPICallback agrees, an end
 * with the raw response followed by the error or the data.
 */
package com.quatalor.core.apiclientv2;

import com.quatalor.core.model.ModelBase;

/**
 * Receives the answers of a {@link ConsumerAPIClient}, on the main thread. The call id is the one
 * the call was made with.
 */
public interface ConsumerAPIClientListener {

    /**
     * Asked before any answer is delivered; false drops it (e.g. the screen is gone).
     */
    boolean onBeforeAPICallback();

    void onConsumerAPILog(int callId, String log);

    void onConsumerAPICallProgressStart(int callId, String endpoint);

    /**
     * The response is null when the request got no HTTP answer.
     */
    void onConsumerAPICallProgressEnd(int callId, ConsumerAPIResponse response);

    void onConsumerAPIError(int callId, APIEndpoint endpoint, ConsumerClientException e);

    void onConsumerAPIData(int callId, APIEndpoint endpoint, ModelBase data);
}
