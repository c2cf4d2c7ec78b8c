/*
 * Keeps a format's ads ready across several placements and answers load rounds for that format.
 * loadAds works out how many loads the pool still needs, spreads them over the placements in plIds
 * order and starts them on each CacheHandler. The load callbacks then update the shared counters
 * under the pool's monitor. Round state and pool-wide counts share that one lock, while listener
 * calls are made outside it. The expected order is beginRound, then startLoading, then loadAds on
 * the same thread; answerRound (from loadAds or the last callback) or finishRound then closes the
 * round.
 */
package com.velvatra.core.smartcache;

import android.app.Activity;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.internal.AdException;
import com.velvatra.core.internal.CacheHandler;
import com.velvatra.core.internal.SdkCore;
import com.velvatra.core.stats.AdStatsReporter;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.AdNetwork;

/**
 * The ad cache of one format, over one CacheHandler per placement id. Loads top the pool up to the
 * config's max; when fewer than min ads are ready it loads again. A round (beginRound to
 * finishRound) answers the format's listener once, with the outcome of its own loads: loaded with
 * the best ad, or failed, then finished. Loads outside a round only fill the cache.
 */
public class SmartCachePool {

    public static final String TAG = "MCSmartCachePool";
    /** Request type of the top-ups after a show or a not-ready check. */
    public static final int REQUEST_TOP_UP = 2;

    public final MCAdFormat format;
    /**
     * Replaced whole by updateConfig, so loadAds and refreshCache each read one config object per
     * call.
     */
    public volatile SmartCacheConfig config;
    public volatile MCSmartCacheListener smartCacheListener;
    /**
     * Insertion-ordered; bestHandler walks it, so among equal eCPMs the handler added first wins.
     */
    public final Map<String, CacheHandler> handlers = new LinkedHashMap<>();
    /**
     * Starts empty, so loadAds starts nothing until setPlIds has run.
     */
    public List<String> plIds = Collections.emptyList();
    public boolean roundOpen;
    public boolean loading;
    /**
     * The thread that called startLoading; loadAds on that thread claims the round and clears the
     * field, so at most one call belongs to the round.
     */
    public Thread roundStarter;
    /**
     * The round's loads still pending; the callback that brings this to zero answers the round.
     */
    public int roundLoads;
    /**
     * Whether any of the round's own loads filled. It is set true up front when the round starts
     * none, so the round then reports what is already cached.
     */
    public boolean roundFilled;
    /**
     * Set true when a round is answered, and cleared by beginRound.
     */
    public boolean loadFinished;
    /**
     * Every load in flight for the pool, in a round or not; loadAds subtracts it so concurrent
     * calls do not overfill.
     */
    public int loadingCount;
    /**
     * Empty while ads are available. It becomes "no fill" when the pool's loads drain with nothing
     * valid, or when a round answers without an ad.
     */
    public String failReason = "";

    public SmartCachePool(MCAdFormat format, SmartCacheConfig config) {
        this.format = format;
        this.config = config;
    }

    public MCSmartCacheListener getSmartCacheListener() {
        return smartCacheListener;
    }

    public void updateConfig(SmartCacheConfig config) {
        // A null config keeps the current one.
        if (config != null) this.config = config;
    }

    /** The placements that loads use, in order; handlers of other ids are kept but not loaded. */
    public synchronized void setPlIds(List<String> plIds) {
        this.plIds = plIds;
    }

    public synchronized void addHandler(CacheHandler handler, SmartCacheConfig config) {
        handlers.put(handler.plId, handler);
        updateConfig(config);
    }

    public synchronized boolean containsHandler(String plId) {
        return handlers.containsKey(plId);
    }

    /**
     * Destroying the handler clears its cached ads; its in-flight loads still call back and lower
     * loadingCount.
     */
    public synchronized void removeHandler(String plId) {
        CacheHandler handler = handlers.remove(plId);
        if (handler != null) handler.destroy();
    }

    public synchronized int getHandlerCount() {
        return handlers.size();
    }

    public synchronized int getValidCacheCount() {
        int count = 0;
        for (CacheHandler handler : handlers.values()) {
            count += handler.getValidCount();
        }
        return count;
    }

    public synchronized int getLoadingCount() {
        return loadingCount;
    }

    public synchronized String getFailReason() {
        return failReason;
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    public boolean isReady() {
        return getValidCacheCount() > 0;
    }

    /**
     * Asks each handler for its best ad and keeps the handler with the highest eCPM. Example: a at
     * 1.2 and b at 3.0 gives b. Returns null when every handler is empty or expired.
     */
    public synchronized CacheHandler bestHandler() {
        CacheHandler best = null;
        AdNetwork.Ad bestAd = null;
        for (CacheHandler handler : handlers.values()) {
            AdNetwork.Ad ad = handler.peek();
            if (ad != null && (bestAd == null || ad.ecpm > bestAd.ecpm)) {
                best = handler;
                bestAd = ad;
            }
        }
        return best;
    }

    /** The ready ad with the highest eCPM, or null. */
    public synchronized MCAdInfo getCachedAd() {
        CacheHandler best = bestHandler();
        // Peeks a second time, so an ad that expired in between yields null rather than a stale
        // ad.
        AdNetwork.Ad ad = best != null ? best.peek() : null;
        return ad != null ? best.toInfo(ad) : null;
    }

    /**
     * Opens the round without marking it loading; answerRound ignores the round until startLoading
     * has also run.
     */
    public synchronized void beginRound() {
        roundOpen = true;
        loadFinished = false;
    }

    /** The round's own loads are the ones that the next loadAds on this thread starts. */
    public synchronized void startLoading() {
        loading = true;
        roundStarter = Thread.currentThread();
    }

    public synchronized void setLoadFinished(boolean loadFinished) {
        this.loadFinished = loadFinished;
    }

    /**
     * Closes the round whether or not it was answered. onAdLoadFinished fires only if the round
     * was still open, so the listener is not told twice after answerRound.
     */
    public void finishRound() {
        boolean wasOpen;
        synchronized (this) {
            wasOpen = roundOpen;
            roundOpen = false;
            loading = false;
        }
        MCSmartCacheListener listener = smartCacheListener;
        if (wasOpen && listener != null) listener.onAdLoadFinished(format);
    }

    /** Drops expired ads. */
    public synchronized void refresh() {
        for (CacheHandler handler : handlers.values()) {
            handler.removeExpired();
        }
    }

    /**
     * Example: max 3, one valid ad in a, nothing loading, plIds [a, b, c] with cacheLimit 1 each.
     * Then need is 3 - 1 - 0 = 2. a has room 0 while b and c have room 1, so b and c each get one
     * load and loadingCount rises by 2.
     */
    public void loadAds(int requestType) {
        List<CacheHandler> toLoad = new ArrayList<>();
        boolean own;
        synchronized (this) {
            // Only the first loadAds on the thread recorded by startLoading belongs to the round;
            // clearing roundStarter stops a later call on that thread from claiming it too.
            own = loading && roundStarter == Thread.currentThread();
            if (own) roundStarter = null;
            int need = config.getMax() - getValidCacheCount() - loadingCount;
            for (String plId : plIds) {
                CacheHandler handler = handlers.get(plId);
                // Ids without a handler get no room, and a handler with room for several loads
                // appears in toLoad once per load.
                for (int room = handler != null ? handler.getRoom() : 0; room > 0 && need > 0; room--, need--) {
                    toLoad.add(handler);
                }
            }
            // Counted before any load starts, so a concurrent loadAds sizes its need against these
            // loads too.
            loadingCount += toLoad.size();
            if (own) {
                roundLoads = toLoad.size();
                // An empty round counts as filled, so answerRound reports the best cached ad, or
                // failure if there is none.
                roundFilled = toLoad.isEmpty();
            }
        }
        Logger.debug(TAG, "loadAds: format=" + format + ", requestType=" + requestType + ", loads=" + toLoad.size());
        // Reported for every call, round or not; failReason and the count are read after the lock
        // is released.
        AdStatsReporter.report(format, getFailReason(), requestType, getValidCacheCount(), false, "");
        // With nothing started no callback will come, so the round has to be answered here.
        if (own && toLoad.isEmpty()) {
            answerRound();
        }
        for (CacheHandler handler : toLoad) {
            // The pool's last load to return sets failReason from what is valid at that moment.
            // Only the round's own loads change roundFilled and roundLoads.
            handler.load((h, filled) -> {
                boolean last;
                synchronized (this) {
                    if (--loadingCount == 0) failReason = getValidCacheCount() > 0 ? "" : "no fill";
                    roundFilled |= own && filled;
                    // Example: with roundLoads at 2, the first callback makes it 1 and the second
                    // makes it 0, which answers the round.
                    last = own && --roundLoads == 0;
                }
                if (last) answerRound();
            });
        }
    }

    /**
     * Answers the open round once its own loads are done: loaded with the best ad if they filled,
     * else failed. Decided and closed under the lock, so it answers once.
     */
    public void answerRound() {
        MCAdInfo top;
        synchronized (this) {
            // After a round is answered, finished or destroyed, later calls return here, so the
            // listener hears one outcome per round.
            if (!roundOpen || !loading) return;
            // Even when filled, the ad reported is the pool's best, which may come from an earlier
            // load rather than this round.
            top = roundFilled ? getCachedAd() : null;
            failReason = top != null ? "" : "no fill";
            loadFinished = true;
            roundOpen = false;
            loading = false;
        }
        // Read once outside the lock, so destroy clearing the field cannot null it mid-call.
        MCSmartCacheListener listener = smartCacheListener;
        if (listener == null) return;
        if (top != null) {
            listener.onAdLoaded(format, top.getPlacementId(), top);
        } else {
            listener.onAdLoadFailed(format, new AdException(MCAdapterError.AD_LOAD_FAILED.getCode(), "No placement filled"));
        }
        // Sent after either outcome, so every answered round ends with onAdLoadFinished.
        listener.onAdLoadFinished(format);
    }

    public void scheduleLoad(int requestType) {
        // Goes through ThreadManager instead of calling loadAds directly; such a load claims a
        // round only if it runs on the thread recorded by startLoading.
        ThreadManager.getInstance().scheduleMediation(() -> loadAds(requestType), 0);
    }

    /** Drops expired ads, then loads again when fewer than min ads are ready. */
    public void refreshCache() {
        refresh();
        // Example: min 2 and one valid ad left after a show, so a REQUEST_TOP_UP load is
        // scheduled, and loadAds then sizes it against max.
        if (getValidCacheCount() < config.getMin()) {
            scheduleLoad(REQUEST_TOP_UP);
        }
    }

    /**
     * Only clears failReason; it changes no counts and answers no round.
     */
    public synchronized void onCacheReady() {
        failReason = "";
        Logger.debug(TAG, "cache ready: format=" + format + ", valid=" + getValidCacheCount());
    }

    public void show(MCAdListener listener, Activity activity, ViewGroup parent, Map<String, Object> extra) {
        CacheHandler best = bestHandler();
        // The chosen handler can lose its ad to another thread before showing; best.show then
        // returns false and the listener gets the same failure as an empty pool.
        if (best == null || !best.show(activity, listener)) {
            if (listener != null) {
                // adInfo is null because no ad was taken; the failure is posted through SdkCore.
                SdkCore.getInstance().post(() -> listener.onAdDisplayFailed(null, new AdException(-5206, "No ad ready")));
            }
            return;
        }
        // Runs only after a successful show: it drops expired ads and tops up when the pool falls
        // below min.
        refreshCache();
    }

    /**
     * Clears handlers and the listener and closes any round without answering it. Loads in flight
     * still return and adjust loadingCount and failReason.
     */
    public synchronized void destroy() {
        for (CacheHandler handler : handlers.values()) {
            handler.destroy();
        }
        handlers.clear();
        smartCacheListener = null;
        roundOpen = false;
        loading = false;
    }
}
