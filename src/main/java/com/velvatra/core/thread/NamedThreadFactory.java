/*
 * Thread factory for the SDK's pools: every thread it creates gets a per-factory sequence number
 * and the same fixed priority.
 */
package com.velvatra.core.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads "velvatra-&lt;name&gt;-&lt;n&gt;", counting from 1, and gives them one priority.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final int priority;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet on a counter starting at 0 makes the first name end in -1, e.g.
        // velvatra-network-1. The atomic counter keeps numbers unique when threads are created
        // concurrently.
        Thread thread = new Thread(r, "velvatra-" + name + "-" + count.incrementAndGet());
        thread.setPriority(priority);
        return thread;
    }
}
