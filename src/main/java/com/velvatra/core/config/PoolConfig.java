package com.velvatra.core.config;

/**
 * Immutable sizing of one thread pool: thread counts, queue capacity, idle keep-alive in seconds
 * and priority, all stored as given.
 */
public class PoolConfig {

    private final int coreSize;
    private final int maxSize;
    private final int queueSize;
    private final long keepAliveSeconds;
    private final int priority;

    public PoolConfig(int coreSize, int maxSize, int queueSize, long keepAliveSeconds, int priority) {
        this.coreSize = coreSize;
        this.maxSize = maxSize;
        this.queueSize = queueSize;
        this.keepAliveSeconds = keepAliveSeconds;
        this.priority = priority;
    }

    public int getCoreSize() {
        return coreSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public long getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public int getPriority() {
        return priority;
    }
}
