/*
 * Delayed execution of TimerCallbacks: schedule one after a delay, optionally on the main thread,
 * or cancel it.
 */
package com.velvatra.core.timer;

public interface TimeoutHandler {

    void removeTimeOut(TimerCallback callback);

    void sendTimeOut(TimerCallback callback, long delayTime);

    void postTimeOut(TimerCallback callback, long delayTime, boolean isMainThread);
}
