/*
 * Single, eagerly built rewarded-ad manager that runs FormatAdManager's logic for the REWARDED
 * format with MCRewardAdManagerListener callbacks.
 */
package com.velvatra.reward.api;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.internal.FormatAdManager;

public class MCRewardAdManager extends FormatAdManager<MCRewardAdManagerListener> {

    private static final MCRewardAdManager INSTANCE = new MCRewardAdManager();

    private MCRewardAdManager() {
        super(MCAdFormat.REWARDED);
    }

    public static MCRewardAdManager getInstance() {
        return INSTANCE;
    }
}
