/*
 * Hooks a ManagedTask calls right before and right after its work runs.
 */
package com.velvatra.core.thread;

public interface TaskListener {

    void onTaskStart(ManagedTask task);

    void onTaskEnd(ManagedTask task);
}
