/*
 * Starts the SDK. It stores the context and keys in SdkCore, then asks StrategyRequester for the
 * strategy. The request's success or failure becomes an MCInitResult, which SdkCore.post delivers
 * to the listener.
 */
package com.velvatra.core.api;

import android.content.Context;

import com.velvatra.core.internal.SdkCore;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.strategy.StrategyRequester;

import java.util.Collections;

/**
 * SDK entry point: keeps the app's context and keys, fetches the strategy and reports the outcome
 * on the main thread.
 */
public class VELVATRA {

    public static void init(Context context, String appId, String appKey, MCInitListener listener) {
        SdkCore core = SdkCore.getInstance();
        // Runs before the request starts, so SdkCore already holds the application context, the
        // keys and the backend address for everything the request sets off.
        core.init(context, appId, appKey);
        StrategyRequester.getInstance(context).request(core.getStrategyConfig(), new StrategyRequester.StrategyCallback() {
            @Override
            public void onSuccess(StrategyConfig config) {
                // On success the error is null and the ids come from the returned strategy.
                core.post(() -> listener.onMediationInitFinished(
                        new MCInitResult(null, config.getMediationIds(), Collections.emptyMap())));
            }

            @Override
            public void onFailure(String failReason) {
                // On failure the result carries the reason and an empty success list.
                core.post(() -> listener.onMediationInitFinished(
                        new MCInitResult(failReason, Collections.emptyList(), Collections.emptyMap())));
            }
        });
    }
}
