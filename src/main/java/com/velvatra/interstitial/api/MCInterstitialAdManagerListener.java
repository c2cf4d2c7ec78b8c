/*
 * Interstitial callbacks are exactly the base, extended and revenue listener interfaces, with
 * nothing added.
 */
package com.velvatra.interstitial.api;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;

public interface MCInterstitialAdManagerListener extends MCAdListener, MCAdExListener, MCAdRevenueListener {
}
