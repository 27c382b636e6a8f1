/*
 * Starts the stats service and the analytics client against the local test server and inspects the
 * JSON bodies it records per path. The fill-stats test sets three extras under the service's key
 * names and checks they arrive as fill_id, filled and elapsed_time. The analytics test sends and
 * flushes one event and checks that the batch carries the dev key and action. It then queues one
 * event, disables tracking, queues another and flushes, and expects no second batch.
 */
package com.quatalor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.quatalor.TestServer;
import com.quatalor.TestSingletons;
import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatsAndAnalyticsTest {

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void fillStatisticsReachTheServer() throws Exception {
        // The extras FillrBaseFormApproveActivity.sendPerformance puts
        Intent intent = new Intent(context, PerformanceStatsService.class);
        intent.putExtra("PerformanceStatsServiceElapsedTime", 250.0);
        intent.putExtra("PerformanceStatsServiceFillID", "fill-1");
        intent.putExtra("PerformanceStatsServiceFilled", true);
        // Started by hand with start id 1; the request is sent later, hence the wait below.
        Robolectric.buildService(PerformanceStatsService.class, intent).create().startCommand(0, 1);

        TestServer.awaitMain(() -> !server.received("/v1/stats/fill").isEmpty());
        JSONObject stats = new JSONObject(server.received("/v1/stats/fill").get(0));
        assertEquals("fill-1", stats.getString("fill_id"));
        assertTrue(stats.getBoolean("filled"));
        // A delta of 0 works because 250.0 is exact in a double and survives the JSON round trip.
        assertEquals(250.0, stats.getDouble("elapsed_time"), 0);
    }

    @Test
    public void flushedEventsReachTheServerUnlessTrackingIsDisabled() throws Exception {
        FillrAnalyticsService analytics = FillrAnalyticsServiceBuilder.build("dev-key", "com.example.browser");
        AnalyticsEvent event = new AnalyticsEvent();
        event.setCategory("User Data Import");
        event.setAction("Emails");
        analytics.sendEvent(context, event);
        analytics.flushEvents(context);
        // Polls until the flushed batch has reached the server.
        TestServer.awaitMain(() -> !server.received("/v1/analytics/batch").isEmpty());
        JSONObject batch = new JSONObject(server.received("/v1/analytics/batch").get(0));
        assertEquals("dev-key", batch.getString("dev_key"));
        assertEquals("Emails", batch.getJSONArray("events").getJSONObject(0).getString("action"));

        analytics.sendEvent(context, event);
        analytics.setTrackingDisabled(true);
        analytics.sendEvent(context, event);
        analytics.flushEvents(context);
        // The expected result is that no request arrives, so there is nothing to poll; a fixed
        // wait gives a stray send time to show up.
        Thread.sleep(300);
        // Still one batch: the event queued before tracking was disabled was not sent either.
        assertEquals(1, server.received("/v1/analytics/batch").size());
    }
}
