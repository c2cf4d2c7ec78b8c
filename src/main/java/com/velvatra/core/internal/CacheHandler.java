/*
 * Keeps one placement's ads. load asks AdNetwork for one ad on the adapter pool and appends it to
 * ads. show removes the highest-eCPM unexpired ad and forwards AdNetwork's show events to
 * listeners through SdkCore.post. ads and inFlight are shared between caller threads and the
 * adapter thread and are guarded by the handler's monitor. getRoom counts both, so callers such as
 * SmartCachePool can keep loads within cacheLimit.
 */
package com.velvatra.core.internal;

import android.app.Activity;
import android.content.Context;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.Logger;
import com.velvatra.reward.api.MCRewardAdManagerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AdNetwork;

/**
 * The ad cache of one placement: loads from the ad network on the adapter thread, holds up to
 * cacheLimit ads and shows the one with the highest eCPM.
 */
public class CacheHandler {

    public static final String TAG = "MCCacheHandler";

    public final Context context;
    public final String plId;
    public final MCAdFormat format;
    public boolean fromSmartCache;
    /**
     * Upper bound on ads held plus loads in flight, as getRoom counts them.
     */
    public int cacheLimit = 1;
    public Map<String, Object> customParams;
    public Map<String, String> stringParams;
    /**
     * onPaid reads this once into a local, so clearing it concurrently cannot null it between the
     * check and the posted call.
     */
    public volatile MCAdRevenueListener revenueListener;
    public final List<AdNetwork.Ad> ads = new ArrayList<>();
    /**
     * Loads started but not yet returned; load raises it before queuing the task and lowers it on
     * completion, always under the monitor.
     */
    public int inFlight;

    public interface LoadCallback {
        void onLoadResult(CacheHandler handler, boolean filled);
    }

    public CacheHandler(Context context, String plId, MCAdFormat format) {
        this.context = context;
        this.plId = plId;
        this.format = format;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams = params;
    }

    public void setStringParams(Map<String, String> params) {
        stringParams = params;
    }

    public void setRevenueListener(MCAdRevenueListener listener) {
        revenueListener = listener;
    }

    /** How many more loads fit: the cache limit less the ads held and the loads in flight. */
    public synchronized int getRoom() {
        return cacheLimit - ads.size() - inFlight;
    }

    public synchronized int getValidCount() {
        int count = 0;
        for (AdNetwork.Ad ad : ads) {
            if (!ad.isExpired()) count++;
        }
        return count;
    }

    public synchronized void removeExpired() {
        ads.removeIf(AdNetwork.Ad::isExpired);
    }

    /** The valid ad with the highest eCPM, or null. */
    public synchronized AdNetwork.Ad peek() {
        AdNetwork.Ad best = null;
        for (AdNetwork.Ad ad : ads) {
            // Strict > keeps the earlier of equal eCPMs, and ads are appended in load order, so
            // ties go to the ad loaded first.
            if (!ad.isExpired() && (best == null || ad.ecpm > best.ecpm)) best = ad;
        }
        return best;
    }

    public synchronized void destroy() {
        ads.clear();
    }

    public MCAdInfo toInfo(AdNetwork.Ad ad) {
        // The handler's placement id feeds both placement getters of MCAdInfo, while the network
        // placement id comes from the ad.
        return new MCAdInfo(format, plId, ad.mediationId, ad.network, ad.getNetworkPlacementId(), ad.ecpm, ad.currency);
    }

    public void load(LoadCallback callback) {
        synchronized (this) {
            // Counted before the task is queued, so a getRoom call in the meantime already sees
            // this load.
            inFlight++;
        }
        Logger.debug(TAG, "load: plId=" + plId + ", smartCache=" + fromSmartCache
                + ", custom=" + customParams + ", strings=" + stringParams);
        ThreadManager.getInstance().runAdapter(() -> {
            // Blocking call on the adapter pool; null means no fill, and the rewarded flag is true
            // only for REWARDED.
            AdNetwork.Ad ad = AdNetwork.load(plId, format == MCAdFormat.REWARDED);
            synchronized (this) {
                inFlight--;
                if (ad != null) ads.add(ad);
            }
            // Runs on the adapter thread, outside the monitor, after the ad is already in ads, so
            // a callback that peeks sees it.
            callback.onLoadResult(this, ad != null);
        });
    }

    /** Shows the best ad and reports its events on the main thread; false when none is ready. */
    public boolean show(Activity activity, MCAdListener listener) {
        AdNetwork.Ad ad;
        // Picking and removing happen under one lock (peek re-enters it), so two concurrent shows
        // can never take the same ad.
        synchronized (this) {
            ad = peek();
            if (ad == null) return false;
            ads.remove(ad);
        }
        MCAdInfo info = toInfo(ad);
        SdkCore core = SdkCore.getInstance();
        // Each event is handed to SdkCore.post rather than delivered directly to the listener.
        AdNetwork.show(ad, new AdNetwork.ShowListener() {
            @Override
            public void onDisplayed() {
                if (listener != null) core.post(() -> listener.onAdDisplayed(info));
            }

            @Override
            public void onPaid() {
                MCAdRevenueListener revenue = revenueListener;
                if (revenue != null) core.post(() -> revenue.onAdRevenuePaid(info));
            }

            @Override
            public void onRewarded(String label, int amount) {
                // Only listeners that also implement MCRewardAdManagerListener hear about rewards;
                // a plain MCAdListener gets no reward event.
                if (listener instanceof MCRewardAdManagerListener) {
                    core.post(() -> ((MCRewardAdManagerListener) listener).onUserRewarded(info, new MCReward(label, amount)));
                }
            }

            @Override
            public void onHidden() {
                if (listener != null) core.post(() -> listener.onAdHidden(info));
            }
        });
        return true;
    }
}
