/*
 * Runs the SDK's background work on one shared thread and writes load events as info lines under
 * the gc_report tag. The executor has a single thread, so posted tasks run one at a time in the
 * order queued; SdkPuller's pulls and the test's awaitBackground both depend on this. The Context
 * arguments are not read.
 */
package com.quaveza.gcenter.core;

import android.content.Context;
import android.util.Log;

import com.quaveza.gcenter.GcShellConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background thread, and its load reports. No report server exists: each report is
 * one line in the log.
 */
public class ReportUtils {
    private static final String TAG = "gc_report";
    /**
     * Tasks posted here never run in parallel, and a slow one delays every task queued after it.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    public static void post(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        EXECUTOR.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void reportLoadStart(Context context, GcShellConfig.ConfigCallback callback) {
        report(callback, "load_start");
    }

    public static void reportLoadsdkSuccess(Context context, GcShellConfig.ConfigCallback callback,
                                            boolean remote, boolean cloneLocal, boolean isUpdate,
                                            long startTime, long checkOnlineTime) {
        // cost is the milliseconds since startTime, measured when this call runs: a startTime
        // taken 250 ms earlier logs cost=250.
        report(callback, "load_sdk_success remote=" + remote + " clone_local=" + cloneLocal
                + " is_update=" + isUpdate + " cost=" + (System.currentTimeMillis() - startTime)
                + " check_online_time=" + checkOnlineTime);
    }

    public static void reportLoadsdkFail(Context context, GcShellConfig.ConfigCallback callback,
                                         boolean remote, boolean cloneLocal, boolean isUpdate,
                                         String reason, long checkOnlineTime) {
        report(callback, "load_sdk_fail remote=" + remote + " clone_local=" + cloneLocal
                + " is_update=" + isUpdate + " reason=" + reason
                + " check_online_time=" + checkOnlineTime);
    }

    public static void reportStartType(Context context, GcShellConfig.ConfigCallback callback, int bucket) {
        report(callback, "start_type bucket=" + bucket);
    }

    private static void report(GcShellConfig.ConfigCallback callback, String event) {
        // With a null callback, as before one is registered, the line has no sdk_version part.
        Log.i(TAG, callback == null ? event : event + " sdk_version=" + callback.getRuningSDkVersion());
    }
}
