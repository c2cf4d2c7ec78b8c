/*
 * Rejection policy that only writes a warning naming the pool, the task and the current queue
 * length. It throws nothing, so the submitter sees no error and the rejected task never runs.
 */
package com.velvatra.core.thread;

import android.util.Log;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Logs a task that its pool rejected and drops it.
 */
public class RejectedTaskHandler implements RejectedExecutionHandler {

    public static final String TAG = "MCThreadManager";

    private final String name;

    public RejectedTaskHandler(String name) {
        this.name = name;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        Log.w(TAG, "pool " + name + " rejected task " + r + ", queue=" + executor.getQueue().size());
    }
}
