/*
 * Runs TimerCallback objects after a delay on ThreadManager's scheduler and keeps each pending
 * ScheduledFuture in a concurrent map keyed by its callback, so the callback can be cancelled
 * later. Posting a callback cancels any run it already has pending, so each callback has at most
 * one pending run. A fired task removes its own map entry and then either runs the callback on the
 * scheduler thread or hands it to the main thread. One instance is shared through the lazily
 * created singleton.
 */
package com.velvatra.core.timer;

import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

public class TimeoutHandlerImpl implements TimeoutHandler {

    public static final String TAG = "TimeOutHandlerImpl";

    public final ConcurrentHashMap<TimerCallback, ScheduledFuture<?>> scheduledTasks;

    /**
     * volatile makes the double-checked locking in getInstance() publish a fully built instance to
     * other threads.
     */
    public static volatile TimeoutHandlerImpl instance;

    public static TimeoutHandler getInstance() {
        if (instance == null) {
            synchronized (TimeoutHandlerImpl.class) {
                if (instance == null) {
                    instance = new TimeoutHandlerImpl();
                }
            }
        }
        return instance;
    }

    public TimeoutHandlerImpl() {
        scheduledTasks = new ConcurrentHashMap<>();
    }

    @Override
    public void removeTimeOut(final TimerCallback callback) {
        if (callback == null) {
            return;
        }
        cancelFuture(callback);
    }

    @Override
    public void sendTimeOut(final TimerCallback callback, long delayTime) {
        // sendTimeOut always delivers the callback on the main thread.
        postTimeOut(callback, delayTime, true);
    }

    @Override
    public void postTimeOut(final TimerCallback callback, long delayTime, boolean isMainThread) {
        Logger.log(TAG, "sendTimeOutMsg() >>> delayMillis=" + delayTime + " isMainThread=" + isMainThread);
        if (callback == null) {
            return;
        }
        // Rescheduling replaces the earlier run instead of adding a second one.
        cancelFuture(callback);
        Runnable task = isMainThread ? () -> {
            // The entry is removed before the callback runs, so if the callback reposts itself,
            // the new future stays tracked.
            scheduledTasks.remove(callback);
            ThreadManager.getInstance().postMain(callback);
        } : () -> {
            scheduledTasks.remove(callback);
            callback.run();
        };
        ScheduledFuture<?> future = ThreadManager.getInstance().scheduleScheduler(task, delayTime);
        // If the scheduler returns no future, nothing is tracked and removeTimeOut has nothing to
        // cancel.
        if (future != null) {
            scheduledTasks.put(callback, future);
        }
    }

    public final void cancelFuture(final TimerCallback callback) {
        ScheduledFuture<?> future = scheduledTasks.remove(callback);
        if (future != null && !future.isCancelled()) {
            // cancel(false) does not interrupt a callback that is already running.
            future.cancel(false);
        }
    }
}
