/*
 * Stand-in for Google Play services' PendingResult: a result computed by a task.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
    private final Callable<R> task;

    public PendingResult(Callable<R> task) {
        this.task = task;
    }

    /** Runs the task on the calling thread (callers wait off the main thread). */
    public R await(long time, TimeUnit unit) {
        try {
            return task.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
