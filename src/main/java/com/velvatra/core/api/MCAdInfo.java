/*
 * Immutable description of one loaded ad, which CacheHandler.toInfo builds and listeners receive.
 * The revenue getters work out a per-impression value from the stored eCPM.
 */
package com.velvatra.core.api;

/**
 * One loaded ad: where it came from and what it is worth. eCPM is per thousand impressions, so one
 * impression earns eCPM / 1000.
 */
public class MCAdInfo {

    private final MCAdFormat format;
    private final String placementId;
    private final int mediationId;
    private final String networkFirmName;
    private final String networkPlacementId;
    private final double ecpm;
    private final String currency;

    public MCAdInfo(MCAdFormat format, String placementId, int mediationId, String networkFirmName,
                    String networkPlacementId, double ecpm, String currency) {
        this.format = format;
        this.placementId = placementId;
        this.mediationId = mediationId;
        this.networkFirmName = networkFirmName;
        this.networkPlacementId = networkPlacementId;
        this.ecpm = ecpm;
        this.currency = currency;
    }

    public MCAdFormat getFormat() {
        return format;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Reads the same placementId field as getPlacementId, so both getters always agree.
     */
    public String getMediationPlacementId() {
        return placementId;
    }

    public int getMediationId() {
        return mediationId;
    }

    public String getNetworkFirmName() {
        return networkFirmName;
    }

    public String getNetworkPlacementId() {
        return networkPlacementId;
    }

    public double getEcpm() {
        return ecpm;
    }

    /** The estimated revenue of one impression. */
    public double getEstimatePrice() {
        // Same value as getRevenue, which it calls.
        return getRevenue();
    }

    /**
     * Example: an eCPM of 2.5 gives 2.5 / 1000 = 0.0025 per impression, in the ad's currency.
     */
    public double getRevenue() {
        return ecpm / 1000d;
    }

    public String getCurrency() {
        return currency;
    }
}
