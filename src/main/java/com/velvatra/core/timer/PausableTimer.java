/*
 * Counts down a delay that can be paused and resumed, then runs a Runnable. resume() schedules the
 * shared timerCallback off the main thread through the TimeoutHandler singleton, and pause()
 * cancels it and keeps the unused time. stop() and expiry both set remainingMillis to -1. Nothing
 * is scheduled until resume() is first called.
 */
package com.velvatra.core.timer;

import android.os.SystemClock;

import com.velvatra.core.internal.SdkCore;

public class PausableTimer {

	public long remainingMillis;

	public long startTime;

	public boolean running = false;

	public boolean repeating = true;

	public Runnable task;

	public final TimeoutHandler timeoutHandler;

	public TimerCallback timerCallback = new TimerCallback() {
	    @Override
	    public void run() {
			synchronized (PausableTimer.this) {
				running = false;
				// -1 marks the timer as finished, so a later resume() returns without scheduling.
				remainingMillis = -1;
			}
			// When repeating, the task is posted through SdkCore instead of running on the
			// scheduler thread.
			if (repeating) {
				SdkCore.getInstance().post(task);
			} else {
				if(task != null) {
					task.run();
				}
			}
	    }
	};

	public PausableTimer(long delay, Runnable runnable) {
		timeoutHandler = TimeoutHandlerImpl.getInstance();
		this.remainingMillis = delay;
		this.task = runnable;
	}

	public PausableTimer(long delay, Runnable runnable, boolean repeating) {
		this(delay, runnable);
		this.repeating = repeating;
	}

	public synchronized void pause() {
		if(running) {
			running = false;
			long elapsedTime = SystemClock.elapsedRealtime() - startTime;
			// For example, 5000 ms remaining and a pause after 1200 ms leaves 3800, which the next
			// resume() schedules.
			remainingMillis -= elapsedTime;
			timeoutHandler.removeTimeOut(timerCallback);
		}
	}

	public synchronized void resume() {
		// Skips a finished timer and avoids rescheduling one that is already counting down.
		if(remainingMillis < 0 || running) return;
		running = true;
		startTime = SystemClock.elapsedRealtime();
		timeoutHandler.postTimeOut(timerCallback, remainingMillis, false);
	}

	public synchronized void stop() {
		running = false;
		timeoutHandler.removeTimeOut(timerCallback);
		remainingMillis = -1;
	}
}
