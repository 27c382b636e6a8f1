/*
 * Runs every call the same way. The listener hears that the call started, and a shared thread pool
 * sends the request and turns the reply into a model or an error. The outcome is posted to the
 * main looper, where the listener is first asked whether it still wants answers; if so it gets
 * progress-end and then the error or the data. Models are built with the listener when it is a
 * Context, or with the application context once mapping fields are requested.
 */
package com.quatalor.core.apiclientv2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrEnv;
import com.quatalor.core.model.ModelBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.nordedex.schema.Element;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the servers over HTTP off the main thread and answers the listener on the main thread:
 * a 2xx answer as the endpoint's model, anything else as a {@link ConsumerClientException}
 * carrying the HTTP status and the body as its message.
 */
public class ConsumerAPIClientImp implements ConsumerAPIClient {

    private static final int TIMEOUT = 30000;
    /**
     * Static, so all clients share it; it starts threads as needed, and concurrent calls may
     * answer in any order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final ConsumerAPIClientListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only to build models; null when the listener is not a Context and no mapping call has
     * set it.
     */
    private Context context;

    public ConsumerAPIClientImp(ConsumerAPIClientListener listener) {
        this.listener = listener;
        // A service builds its client before its context is attached, so the context is not
        // asked for its application context here.
        if (listener instanceof Context) {
            context = (Context) listener;
        }
    }

    @Override
    public void getMappingFields(String requestID, int timeStart, JSONObject summary, Context context) {
        // Every later call, of any endpoint, then builds its model with this context.
        this.context = context.getApplicationContext();
        // requestID becomes the params description and timeStart its call id, so
        // getMappingFields("r", 42, ...) reports callId 42 to the listener.
        call(new ConsumerAPIClientParams(APIEndpoint.GET_MAPPED_FIELDS, timeStart, requestID, summary), null);
    }

    @Override
    public void getMappingFields(String requestID, int timeStart, JSONObject summary, Context context, String pageURL) {
        // Adds page_url to the caller's own summary object before the base overload runs.
        putQuietly(summary, "page_url", pageURL);
        getMappingFields(requestID, timeStart, summary, context);
    }

    @Override
    public void getMappingFields(String requestID, int timeStart, JSONObject summary, Context context, String screenName,
                                 boolean hasFileInput) {
        // Both keys go into the caller's summary; a failed put is reported and the call still
        // proceeds.
        putQuietly(summary, "screen_name", screenName);
        putQuietly(summary, "has_file_input", hasFileInput);
        getMappingFields(requestID, timeStart, summary, context);
    }

    @Override
    public void sendFillPerformanceStat(String requestID, int timeStart, JSONObject summary) {
        call(new ConsumerAPIClientParams(APIEndpoint.FILL_PERFORMANCE_STAT, timeStart, requestID, summary), null);
    }

    @Override
    public void searchForPlaceByQuery(String serviceName, int timeStart, String query, Element element) {
        // A GET with no body: a query of "12 Main St" is sent as input=12+Main+St. The element
        // travels in the params so the answer can be tied back to it.
        call(new ConsumerAPIClientParams(APIEndpoint.GET_PLACE_QUERY, timeStart, serviceName, null)
                .putSpecialParamModelObj(ConsumerAPIClientParams.PROFILE_ELEMENT, element), "input=" + encode(query));
    }

    @Override
    public void getPlaceDetails(String serviceName, int timeStart, String placeId, Element element) {
        call(new ConsumerAPIClientParams(APIEndpoint.GET_PLACE_DETAILS, timeStart, serviceName, null)
                .putSpecialParamModelObj(ConsumerAPIClientParams.PROFILE_ELEMENT, element), "placeid=" + encode(placeId));
    }

    @Override
    public void parseAddressToParams(String serviceName, int timeStart, JSONObject body, Element element) {
        parseAddressToParams(serviceName, timeStart, body, element, null);
    }

    @Override
    public void parseAddressToParams(String serviceName, int timeStart, JSONObject body, Element element, String addressQuery) {
        // POSTs the body; the element and the raw query ride along in the params, where a null
        // query is stored as a null entry.
        call(new ConsumerAPIClientParams(APIEndpoint.GET_PARSED_ADDRESS, timeStart, serviceName, body)
                .putSpecialParamModelObj(ConsumerAPIClientParams.PROFILE_ELEMENT, element)
                .putSpecialParamModelObj(ConsumerAPIClientParams.ADDRESS_QUERY, addressQuery), null);
    }

    /**
     * The answer has no model: only the end of the call is reported.
     */
    @Override
    public void sendPageEvent(String serviceName, int timeStart, JSONObject body) {
        call(new ConsumerAPIClientParams(APIEndpoint.SEND_PAGE_EVENT, timeStart, serviceName, body), null);
    }

    private static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            ErrorReportHandler.reportException(e);
        }
    }

    private static String encode(String value) {
        try {
            // Null is encoded as an empty string, so the parameter is still sent with no value.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static String urlFor(APIEndpoint endpoint, String query) {
        // Places endpoints take their base from a system property, falling back to the maps API
        // constant; the others use the current environment's base URL.
        String base = endpoint.isPlacesApi()
                ? System.getProperty(FillrEnv.SERVER_SETTING, FillrEnv.GOOGLE_MAPS_API)
                : FillrEnv.env.getBaseUrl();
        // GET_PLACE_DETAILS with placeid=abc gives base + "/place/details/json?placeid=abc"; a
        // null query adds no "?".
        return base + endpoint.getPath() + (query == null ? "" : "?" + query);
    }

    private void call(final ConsumerAPIClientParams params, final String query) {
        // Reported on the caller's thread before the work is queued, so it comes before any
        // progress-end.
        listener.onConsumerAPICallProgressStart(params.getCallId(), params.getEndpoint().getDesc());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ConsumerAPIResponse response = null;
                ModelBase model = null;
                ConsumerClientException error = null;
                try {
                    response = send(urlFor(params.getEndpoint(), query), params.getRequest());
                    // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 302
                    // or 404 becomes an error with the status and body.
                    if (response.getStatusCode() / 100 != 2) {
                        error = new ConsumerClientException(response.getStatusCode(), response.getBody());
                    } else if (params.getEndpoint() != APIEndpoint.SEND_PAGE_EVENT) {
                        model = ConsumerAPIResultProcessor.getModelObjectFromJSON(context, response.getBody(), params);
                    }
                } catch (IOException e) {
                    // A transport failure has no HTTP status, so 0 marks it; response stays null
                    // and progress-end receives null.
                    error = new ConsumerClientException(0, e.getMessage());
                } catch (ConsumerClientException e) {
                    error = e;
                }
                deliver(params, response, model, error);
            }
        });
    }

    private void deliver(final ConsumerAPIClientParams params, final ConsumerAPIResponse response, final ModelBase model,
                         final ConsumerClientException error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Asked on the main thread at delivery time, not when the call was made, so a
                // screen gone meanwhile gets nothing, not even progress-end.
                if (!listener.onBeforeAPICallback()) {
                    return;
                }
                listener.onConsumerAPICallProgressEnd(params.getCallId(), response);
                if (error != null) {
                    listener.onConsumerAPIError(params.getCallId(), params.getEndpoint(), error);
                } else if (model != null) {
                    listener.onConsumerAPIData(params.getCallId(), params.getEndpoint(), model);
                }
            }
        });
    }

    /**
     * POSTs the body as JSON, or GETs when there is none.
     */
    public static ConsumerAPIResponse send(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // For 400 and above the body is on the error stream; getInputStream would throw there
            // and lose the server's message.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // A missing stream gives an empty body, and trimming keeps surrounding whitespace out
            // of the parser and the error messages.
            return new ConsumerAPIResponse(status, in == null ? "" : readAll(in).trim());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Collects all bytes before decoding as UTF-8, so a character split across two 4 KB reads
     * still decodes correctly; the stream is closed even when reading fails.
     */
    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
