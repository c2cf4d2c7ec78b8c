/*
 * Told when an impression has been paid, with that ad's info.
 */
package com.velvatra.core.api;

public interface MCAdRevenueListener {

    void onAdRevenuePaid(MCAdInfo adInfo);
}
