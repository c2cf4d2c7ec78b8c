/*
 * Marker subtype of Runnable, so only timer tasks are accepted by TimeoutHandler.
 */
package com.velvatra.core.timer;

public interface TimerCallback extends Runnable {
}
