/*
 * Per-format callbacks from a smart cache pool. When a round is answered, SmartCachePool calls
 * onAdLoaded or onAdLoadFailed and then onAdLoadFinished.
 */
package com.velvatra.core.api;

public interface MCSmartCacheListener {

    void onAdLoaded(MCAdFormat fmt, String instanceId, MCAdInfo ad);

    void onAdLoadFailed(MCAdFormat fmt, MCError err);

    void onAdDisplayed(MCAdFormat fmt, String instanceId, MCAdInfo ad);

    void onAdHidden(MCAdFormat fmt, String instanceId, MCAdInfo ad);

    void onAdClicked(MCAdFormat fmt, String instanceId, MCAdInfo ad);

    void onAdLoadFinished(MCAdFormat fmt);
}
