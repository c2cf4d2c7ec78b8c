/*
 * Callbacks across one ad's life: load outcome, display, hide, click and display failure, where
 * adInfo can be null.
 */
package com.velvatra.core.api;

public interface MCAdListener {

    void onAdLoaded(MCAdInfo adInfo);

    void onAdLoadFailed(MCError error);

    void onAdDisplayed(MCAdInfo adInfo);

    void onAdHidden(MCAdInfo adInfo);

    void onAdClicked(MCAdInfo adInfo);

    void onAdDisplayFailed(MCAdInfo adInfo, MCError error);
}
