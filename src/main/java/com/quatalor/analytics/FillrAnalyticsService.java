/*
 * Collects analytics events in memory and posts them in one batch. sendEvent appends an event's
 * JSON unless tracking is off, either here or in FillrEnv. flushEvents wraps the queue with the
 * keys and ids set through getInstance and the setters, swaps in a fresh queue, and hands the
 * batch to one background thread. That thread posts the batch to the base URL plus the batch path.
 * All instance methods lock the one instance, so a queue swap never interleaves with an append.
 */
package com.quatalor.analytics;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrEnv;
import com.quatalor.core.apiclientv2.ConsumerAPIClientImp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues analytics events and sends them as one batch on {@link #flushEvents}. While tracking is
 * disabled (the user declined), events are dropped.
 */
public class FillrAnalyticsService {

    private static final String PATH = "/v1/analytics/batch";
    /**
     * One thread shared by the whole process runs the posts one at a time, in the order flushes
     * submit them.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process.
     */
    private static FillrAnalyticsService instance;

    private String devKey;
    private String packageName;
    private String clientID;
    private boolean trackingDisabled;
    /**
     * Replaced rather than cleared in place, so a batch already handed to SENDER keeps its own
     * events array.
     */
    private JSONArray queue = new JSONArray();

    /**
     * The one service; a non-null key or package name given here replaces the one it had.
     */
    public static synchronized FillrAnalyticsService getInstance(String devKey, String packageName) {
        if (instance == null) {
            instance = new FillrAnalyticsService();
        }
        // A null argument leaves the stored value alone, so getInstance(null, null) only fetches
        // the service; on the first call the fields stay null until something sets them.
        if (devKey != null) {
            instance.devKey = devKey;
        }
        if (packageName != null) {
            instance.packageName = packageName;
        }
        return instance;
    }

    public synchronized void sendEvent(Context context, AnalyticsEvent event) {
        // Either switch drops the event: the local flag or FillrEnv's tracking status.
        if (trackingDisabled || !FillrEnv.env.getTrackingStatus()) {
            return;
        }
        queue.put(event.toJSON());
    }

    /**
     * Posts the queued events in the background and empties the queue.
     */
    public synchronized void flushEvents(Context context) {
        // An empty queue sends nothing, so repeated flushes with no new events make no requests.
        if (queue.length() == 0) {
            return;
        }
        final JSONObject batch = new JSONObject();
        try {
            batch.put("dev_key", devKey);
            batch.put("package", packageName);
            batch.put("client_id", clientID);
            batch.put("tracking_id", FillrEnv.env.getUABrowserSDK());
            batch.put("events", queue);
        } catch (JSONException e) {
            ErrorReportHandler.reportException(e);
        }
        // The fresh array goes in before the post is queued; events sent after this line wait for
        // the next flush.
        queue = new JSONArray();
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                post(batch);
            }
        });
    }

    /**
     * Runs on SENDER; any exception from the send is reported instead of escaping the background
     * task.
     */
    private static void post(JSONObject batch) {
        try {
            ConsumerAPIClientImp.send(FillrEnv.env.getBaseUrl() + PATH, batch);
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
        }
    }

    /**
     * Disabling also drops the events queued so far.
     */
    public synchronized void setTrackingDisabled(boolean disabled) {
        trackingDisabled = disabled;
        // Turning tracking back on only lets later events in; the events dropped here do not
        // return.
        if (disabled) {
            queue = new JSONArray();
        }
    }

    public synchronized void setDevKey(String devKey) {
        this.devKey = devKey;
    }

    public synchronized void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public synchronized void setClientID(String clientID) {
        this.clientID = clientID;
    }
}
