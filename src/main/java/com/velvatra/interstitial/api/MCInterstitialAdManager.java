/*
 * Process-wide interstitial manager. All ad behaviour comes from FormatAdManager, bound here to
 * the INTERSTITIAL format, and the private constructor leaves INSTANCE as the only object.
 */
package com.velvatra.interstitial.api;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.internal.FormatAdManager;

public class MCInterstitialAdManager extends FormatAdManager<MCInterstitialAdManagerListener> {

    private static final MCInterstitialAdManager INSTANCE = new MCInterstitialAdManager();

    private MCInterstitialAdManager() {
        super(MCAdFormat.INTERSTITIAL);
    }

    public static MCInterstitialAdManager getInstance() {
        return INSTANCE;
    }
}
