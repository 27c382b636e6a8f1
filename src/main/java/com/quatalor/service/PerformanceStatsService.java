/*
 * Sends one fill's outcome to the server. Each start builds a summary: fill id, filled flag,
 * elapsed time when given, and the user's demographic data from the profile. The summary is sent
 * under the start id, and the start is stopped when the call ends. A JSON error stops the start at
 * once.
 */
package com.quatalor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quatalor.browsersdk.model.FillrMappingsHelper;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClientImp;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;

import net.nordedex.ProfileStore_;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports how a fill went (filled or cancelled, how long the mapping took) to the server.
 */
public class PerformanceStatsService extends Service implements ConsumerAPIClientListener {

    /**
     * Read as a double; only sent when the extra is present.
     */
    public static final String EXTRA_ELAPSED_TIME = "PerformanceStatsServiceElapsedTime";
    public static final String EXTRA_FILL_ID = "PerformanceStatsServiceFillID";
    /**
     * Absent means false, counted as a fill that did not happen.
     */
    public static final String EXTRA_FILLED = "PerformanceStatsServiceFilled";

    private ConsumerAPIClientImp client;

    @Override
    public void onCreate() {
        super.onCreate();
        client = new ConsumerAPIClientImp(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with no intent sends nothing.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            JSONObject summary = new JSONObject();
            summary.put("fill_id", intent.getStringExtra(EXTRA_FILL_ID));
            summary.put("filled", intent.getBooleanExtra(EXTRA_FILLED, false));
            if (intent.hasExtra(EXTRA_ELAPSED_TIME)) {
                // Sending only when present keeps a missing time from reading as 0.
                summary.put("elapsed_time", intent.getDoubleExtra(EXTRA_ELAPSED_TIME, 0));
            }
            summary.put("profile_data", new FillrMappingsHelper(this).getUserDemographyData(ProfileStore_.getInstance_(this), intent));
            // The start id doubles as the call id, so the matching stopSelf call can end this
            // start.
            client.sendFillPerformanceStat("fill performance stats", startId, summary);
        } catch (JSONException e) {
            ErrorReportHandler.reportException(e);
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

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
        // stopSelf with an id stops the service only when that id is its latest start, so an
        // earlier report finishing does not cut off a newer one.
        stopSelf(callId);
    }

    @Override
    public void onConsumerAPIError(int callId, APIEndpoint endpoint, ConsumerClientException e) {
        ErrorReportHandler.reportException(e);
    }

    @Override
    public void onConsumerAPIData(int callId, APIEndpoint endpoint, ModelBase data) {
    }
}
