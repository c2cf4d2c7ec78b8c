/*
 * Groups the settings for six named pools (core, mediation, network, io, tracking and scheduler)
 * into one immutable object that a thread manager can apply pool by pool.
 */
package com.velvatra.core.config;

/**
 * One PoolConfig per pool; a null entry leaves that pool as it is.
 */
public class ThreadConfig {

    private final PoolConfig coreConfig;
    private final PoolConfig mediationConfig;
    private final PoolConfig networkConfig;
    private final PoolConfig ioConfig;
    private final PoolConfig trackingConfig;
    private final PoolConfig schedulerConfig;

    /**
     * Every argument has the same type, so passing them out of order silently swaps pools. The
     * order here matches the order of the getters.
     */
    public ThreadConfig(PoolConfig coreConfig, PoolConfig mediationConfig, PoolConfig networkConfig,
                        PoolConfig ioConfig, PoolConfig trackingConfig, PoolConfig schedulerConfig) {
        this.coreConfig = coreConfig;
        this.mediationConfig = mediationConfig;
        this.networkConfig = networkConfig;
        this.ioConfig = ioConfig;
        this.trackingConfig = trackingConfig;
        this.schedulerConfig = schedulerConfig;
    }

    public PoolConfig getCoreConfig() {
        return coreConfig;
    }

    public PoolConfig getMediationConfig() {
        return mediationConfig;
    }

    public PoolConfig getNetworkConfig() {
        return networkConfig;
    }

    public PoolConfig getIoConfig() {
        return ioConfig;
    }

    public PoolConfig getTrackingConfig() {
        return trackingConfig;
    }

    public PoolConfig getSchedulerConfig() {
        return schedulerConfig;
    }
}
