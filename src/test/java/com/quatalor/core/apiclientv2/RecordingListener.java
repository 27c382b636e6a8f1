/*
 * Keeps the last data or error a ConsumerAPIClientImp hands back, so a test can wait on answered()
 * and then assert on them. The log and progress callbacks are ignored.
 */
package com.quatalor.core.apiclientv2;

import com.quatalor.core.model.ModelBase;

/** Records what a {@link ConsumerAPIClientImp} answers. */
public class RecordingListener implements ConsumerAPIClientListener {
    public ModelBase data;
    public ConsumerClientException error;

    @Override
    public boolean onBeforeAPICallback() {
        return true;
    }

    @Override
    public void onConsumerAPILog(int callId, String log) {
    }

    @Override
    public void onConsumerAPICallProgressStart(int callId, String endpoint) {
    }

    @Override
    public void onConsumerAPICallProgressEnd(int callId, ConsumerAPIResponse response) {
    }

    @Override
    public void onConsumerAPIError(int callId, APIEndpoint endpoint, ConsumerClientException e) {
        error = e;
    }

    @Override
    public void onConsumerAPIData(int callId, APIEndpoint endpoint, ModelBase data) {
        this.data = data;
    }

    /**
     * True after either callback, so a waiting test stops on failure as well as on success.
     */
    public boolean answered() {
        return data != null || error != null;
    }
}
