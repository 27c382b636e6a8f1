/*
 * Robolectric test helpers. start brings up a StandInServer on a free port and publishes its URL
 * in the system property named by SERVER_SETTING, and stop clears that property before stopping
 * the server. idle and awaitMain drive the main looper.
 */
package com.quatalor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quatalor.core.FillrEnv;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Starts the stand-in server for a test and points the SDK at it; waits for answers that the SDK
 * delivers on the main thread.
 */
public final class TestServer {

    public static StandInServer start() throws Exception {
        StandInServer server = StandInServer.startOnFreePort();
        System.setProperty(FillrEnv.SERVER_SETTING, server.getUrl());
        return server;
    }

    public static void stop(StandInServer server) {
        System.clearProperty(FillrEnv.SERVER_SETTING);
        server.stop();
    }

    /** Runs the main looper's tasks due in the next second (animations, delayed posts). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Each turn advances the main looper 100 ms and checks
        // the condition, then sleeps 20 ms of real time so work on other threads can finish and
        // post.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
