/*
 * Keeps one SmartCachePool per ad format, together with per-format load flags, request parameters,
 * cache limits and the app listener, all in concurrent maps keyed by format. loadForFormat blocks
 * overlapping loads with a per-format AtomicBoolean and fetches the server strategy.
 * handleStrategy then reads the format's SmartCacheConfig, and initHandlers adds a CacheHandler to
 * the pool for each placement id. Pools report through ForwardingListener, which looks up the
 * format's listener at callback time, so a newer listener takes over later callbacks.
 * destroyForFormat clears every map entry for a format, and a strategy reply that arrives after
 * that is dropped.
 */
package com.velvatra.core.smartcache;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.format.FormatHelper;
import com.velvatra.core.internal.AdException;
import com.velvatra.core.internal.CacheHandler;
import com.velvatra.core.internal.SdkCore;
import com.velvatra.core.stats.AdStatsReporter;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.strategy.StrategyRequester;
import com.velvatra.core.util.ApiLog;
import com.velvatra.core.util.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 智能缓存管理器：每种广告形式仅维护一个 SmartCachePool
 */
public class SmartCacheManager {

    public static final String TAG = "MCSmartCacheManager";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built manager to
     * other threads.
     */
    public static volatile SmartCacheManager instance;

    /**
     * Entries are created in getOrCreatePool and removed only by destroyForFormat.
     */
    public final ConcurrentHashMap<MCAdFormat, SmartCachePool> pools = new ConcurrentHashMap<>(4);
    /**
     * One flag per format marks a load that is waiting on the strategy; handleStrategy compares
     * object identity with the stored flag to detect a destroy in between.
     */
    public final ConcurrentHashMap<MCAdFormat, AtomicBoolean> loadingFlags = new ConcurrentHashMap<>(4);
    public final ConcurrentHashMap<MCAdFormat, Map<String, Object>> customParams = new ConcurrentHashMap<>(4);
    public final ConcurrentHashMap<MCAdFormat, Map<String, String>> stringParams = new ConcurrentHashMap<>(4);
    /**
     * Holds positive limits only, because setCacheLimit removes the entry for zero or less; a
     * limit is applied only to handlers created after it is set.
     */
    public final ConcurrentHashMap<MCAdFormat, Integer> cacheLimits = new ConcurrentHashMap<>(4);
    /**
     * Holds the latest listener passed to loadForFormat; ForwardingListener and the revenue
     * callbacks read it when they fire.
     */
    public final ConcurrentHashMap<MCAdFormat, MCAdListener> listeners = new ConcurrentHashMap<>(4);

    public static SmartCacheManager getInstance() {
        if (instance == null) {
            synchronized (SmartCacheManager.class) {
                if (instance == null) {
                    instance = new SmartCacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * 创建一个将回调转发到此管理器中注册的、对应广告形式的监听器的监听器实例
     *
     * @return MCSmartCacheListener
     */
    public final MCSmartCacheListener createListener() {
        return new ForwardingListener(this);
    }

    /**
     * The check, lock, check sequence keeps two threads from creating two pools for one format;
     * updateConfig runs on every call, so an existing pool takes the newest config.
     */
    public final SmartCachePool getOrCreatePool(MCAdFormat adFormat, SmartCacheConfig config) {
        SmartCachePool pool = pools.get(adFormat);
        if (pool == null) {
            synchronized (this) {
                pool = pools.get(adFormat);
                if (pool == null) {
                    pool = new SmartCachePool(adFormat, config);
                    // The pool reports to a forwarder rather than to a fixed listener, so its
                    // callbacks reach whichever listener is registered for the format when they
                    // fire.
                    pool.smartCacheListener = new ForwardingListener(this);
                    pools.put(adFormat, pool);
                }
            }
        }
        pool.updateConfig(config);
        return pool;
    }

    /**
     * 加载广告：通过 strategy 获取配置并加载
     */
    public void loadForFormat(Context context, final MCAdFormat adFormat, MCAdListener listener, final String formatKey) {
        if (adFormat == null || context == null) {
            return;
        }
        ApiLog.log("velvatra_api", "[SmartCache] call load, format=" + adFormat);
        Logger.debug(TAG, "loadForFormat: format=" + adFormat + ", formatKey=" + formatKey);

        SmartCachePool pool = pools.get(adFormat);
        // An existing pool is refreshed first; if it is still in a loading cycle, the call is
        // reported as skipped and returns without storing the new listener.
        if (pool != null) {
            pool.refresh();
            if (pool.isLoading()) {
                Log.i(TAG, "[SmartCache] loadForFormat skip: pool is in loading cycle for format=" + adFormat);
                AdStatsReporter.report(adFormat, "", 1, pool.getValidCacheCount(), true, pool.getFailReason());
                return;
            }
        }

        AtomicBoolean loading = loadingFlags.get(adFormat);
        if (loading == null) {
            loading = new AtomicBoolean(false);
            // putIfAbsent settles a race in which two callers create a flag at once: both end up
            // sharing the one stored in the map.
            AtomicBoolean existing = loadingFlags.putIfAbsent(adFormat, loading);
            loading = existing != null ? existing : loading;
        }

        // Only the caller that flips false to true goes on; the others report a duplicate and
        // return. Every later path must clear the flag, which handleStrategy and onFailure both
        // do.
        if (!loading.compareAndSet(false, true)) {
            Logger.debug(TAG, "loadForFormat: already loading for " + adFormat + ", skip duplicate call");
            String existingFailReason = pool != null ? pool.getFailReason() : "";
            AdStatsReporter.report(adFormat, "", 1, pool != null ? pool.getValidCacheCount() : 0, true, existingFailReason);
            return;
        }

        if (pool == null) {
            // A placeholder config (min 1, max 1, mode 2, no ids) creates the pool before the
            // strategy arrives; initHandlers later replaces it through getOrCreatePool.
            SmartCacheConfig defaultConfig = new SmartCacheConfig(1, 1, 2, Collections.emptyList());
            pool = getOrCreatePool(adFormat, defaultConfig);
        }
        pool.beginRound();
        AdStatsReporter.report(adFormat, pool.getFailReason(), 1, pool.getValidCacheCount(), false, "");

        // Stored before the request so the forwarder and the revenue callbacks can reach this
        // listener once handlers report.
        listeners.put(adFormat, listener);

        StrategyConfig strategyConfig = SdkCore.getInstance().getStrategyConfig();
        // Captured so the callbacks clear this exact flag, even if destroyForFormat has removed it
        // from the map in the meantime.
        final AtomicBoolean activeFlag = loading;
        StrategyRequester.getInstance(context).request(strategyConfig, new StrategyRequester.StrategyCallback() {
            @Override
            public void onSuccess(StrategyConfig config) {
                handleStrategy(context, adFormat, listener, formatKey, config, activeFlag);
            }

            @Override
            public void onFailure(String failReason) {
                activeFlag.set(false);
                Logger.debug(TAG, "loadForFormat strategy request failed: " + failReason);
                if (listener != null) {
                    SdkCore.getInstance().post(() -> listener.onAdLoadFailed(
                            new AdException(-5202, "Strategy fetch failed: " + failReason))
                    );
                }
            }
        });
    }

    public final void handleStrategy(Context context, MCAdFormat adFormat, MCAdListener listener,
                                     String formatKey, StrategyConfig config, AtomicBoolean loadingFlag) {
        // destroyForFormat dropped this flag while the request was in flight: the format stays
        // destroyed.
        if (loadingFlags.get(adFormat) != loadingFlag) {
            loadingFlag.set(false);
            return;
        }
        Map<String, SmartCacheConfig> cacheConfigs = config.getSmartCacheConfigs();
        SmartCacheConfig cacheConfig = cacheConfigs != null ? cacheConfigs.get(formatKey) : null;
        // A missing entry for formatKey, or a config with sw other than 1 or with no placement
        // ids, ends the load with error -5202.
        if (cacheConfig != null && cacheConfig.isEnabled()) {
            Logger.debug(TAG, "handleStrategyAndLoad: formatKey=" + formatKey
                    + ", config=" + cacheConfig.toString() + ", plIds=" + cacheConfig.getPlIds());
            initHandlers(context, adFormat, cacheConfig, listener);
            // The flag is released only after the handlers are registered, so a second load during
            // initHandlers is counted as a duplicate.
            loadingFlag.set(false);
        } else {
            loadingFlag.set(false);
            Logger.debug(TAG, "smart cache not enabled for formatKey=" + formatKey
                    + ", config=" + (cacheConfig == null ? "null" : cacheConfig.toString()));
            if (listener != null) {
                SdkCore.getInstance().post(() -> listener.onAdLoadFailed(
                        new AdException(-5202, "Smart cache not configured for format " + formatKey))
                );
            }
        }
    }

    /**
     * 按配置为缓存池注册 handler；池中已有有效缓存时直接回调加载成功，否则启动加载
     */
    public final void initHandlers(Context context, MCAdFormat adFormat,
                                   SmartCacheConfig config, MCAdListener listener) {
        List<String> plIds = config.getPlIds();
        Logger.debug(TAG, "initHandlersFromConfig: format=" + adFormat
                + ", plIds=" + plIds.size() + ", min=" + config.getMin() + ", max=" + config.getMax());

        SmartCachePool pool = getOrCreatePool(adFormat, config);
        pool.setPlIds(plIds);

        Map<String, Object> custom = customParams.get(adFormat);
        Map<String, String> strings = stringParams.get(adFormat);
        Integer limit = cacheLimits.get(adFormat);

        for (String plId : plIds) {
            // A placement id already in the pool keeps its existing handler, so repeated loads do
            // not create duplicate handlers.
            if (pool.containsHandler(plId)) {
                Logger.debug(TAG, "handler already registered: " + plId);
                continue;
            }
            CacheHandler handler = new CacheHandler(context, plId, adFormat);
            handler.fromSmartCache = true;
            if (custom != null) handler.setCustomParams(custom);
            if (strings != null) handler.setStringParams(strings);
            // Only a positive limit set through setCacheLimit replaces the handler's own
            // cacheLimit.
            if (limit != null && limit > 0) handler.cacheLimit = limit;
            if (listener != null) bindRevenueListener(handler, adFormat, listener);
            pool.addHandler(handler, config);
        }

        int validCacheCount = pool.getValidCacheCount();
        Logger.debug(TAG, "initHandlersFromConfig done: format=" + adFormat
                + ", registeredHandlers=" + pool.getHandlerCount()
                + ", validCache=" + validCacheCount
                + ", loading=" + pool.getLoadingCount());

        // 池中已有有效缓存：直接回调加载成功并结束本轮
        if (validCacheCount > 0) {
            MCAdInfo topWrapped = pool.getCachedAd();
            if (topWrapped != null) {
                Logger.debug(TAG, "pool has existing cache, callback loaded; loadFinished only from pool when round done");
                MCSmartCacheListener poolListener = pool.getSmartCacheListener();
                if (poolListener != null) {
                    poolListener.onAdLoaded(adFormat, "", topWrapped);
                }
                // The round is marked finished before scheduleLoad and onCacheReady run, so the
                // app's success callback comes from the cached ad while the pool keeps filling.
                pool.setLoadFinished(true);
                pool.finishRound();
                pool.scheduleLoad(9);
                pool.onCacheReady();
                return;
            }
        }

        // With no usable cached ad, loading starts now and the listener hears back through the
        // pool's forwarder.
        pool.startLoading();
        pool.loadAds(9);
    }

    // ---- 生命周期 ----

    public void destroyForFormat(MCAdFormat adFormat) {
        if (adFormat == null) {
            return;
        }
        Logger.debug(TAG, "destroyForFormat: " + adFormat);
        // Once the pool is removed, show and isReady find no pool, and a pending strategy reply
        // finds its flag gone and stops in handleStrategy.
        SmartCachePool pool = pools.remove(adFormat);
        if (pool != null) {
            pool.destroy();
        }
        loadingFlags.remove(adFormat);
        customParams.remove(adFormat);
        stringParams.remove(adFormat);
        cacheLimits.remove(adFormat);
        listeners.remove(adFormat);
    }

    // ---- 缓存控制 ----

    public void setCacheLimit(MCAdFormat adFormat, int limit) {
        if (adFormat == null) {
            return;
        }
        if (limit > 0) {
            cacheLimits.put(adFormat, limit);
        } else {
            cacheLimits.remove(adFormat);
        }
    }

    public void showForFormat(MCAdFormat adFormat, MCAdListener listener, Activity activity,
                              ViewGroup parent, Map<String, Object> extra) {
        if (adFormat == null) {
            return;
        }
        ApiLog.log("velvatra_api", "[SmartCache] call show, format=" + adFormat);
        SmartCachePool pool = pools.get(adFormat);
        // Without a pool (never loaded, or destroyed) the listener gets display error -5205 and
        // nothing is shown.
        if (pool != null) {
            pool.show(listener, activity, parent, extra);
        } else {
            Logger.debug(TAG, "showForFormat: no pool for " + adFormat);
            if (listener != null) {
                SdkCore.getInstance().post(() -> listener.onAdDisplayFailed(
                        null, new AdException(-5205, "Smart cache not initialized"))
                );
            }
        }
    }

    /**
     * 按最新策略同步缓存池的配置与 handler
     */
    public final void syncHandlers(MCAdFormat adFormat, SmartCachePool pool, StrategyConfig cfg) {
        if (cfg == null) {
            return;
        }
        String formatKey = FormatHelper.FormatKeyResolver.getFormatKey(adFormat);
        Map<String, SmartCacheConfig> all = cfg.getSmartCacheConfigs();
        SmartCacheConfig c = all != null ? all.get(formatKey) : null;
        // Makes no change when the strategy has no enabled entry for the format key resolved from
        // adFormat.
        if (c == null || !c.isEnabled()) {
            return;
        }
        List<String> newPlIds = c.getPlIds();
        int oldCount = pool.getHandlerCount();
        pool.setPlIds(newPlIds);
        pool.updateConfig(c);

        Map<String, Object> custom = customParams.get(adFormat);
        Map<String, String> strings = stringParams.get(adFormat);
        Integer limit = cacheLimits.get(adFormat);
        MCAdListener listener = listeners.get(adFormat);

        // Only new placement ids get handlers, built as in initHandlers but with the SDK's stored
        // context, since no caller context is passed in here.
        for (String plId : newPlIds) {
            if (pool.containsHandler(plId)) {
                continue;
            }
            CacheHandler handler = new CacheHandler(SdkCore.getInstance().getContext(), plId, adFormat);
            handler.fromSmartCache = true;
            if (custom != null) handler.setCustomParams(custom);
            if (strings != null) handler.setStringParams(strings);
            if (limit != null && limit > 0) handler.cacheLimit = limit;
            if (listener != null) bindRevenueListener(handler, adFormat, listener);
            pool.addHandler(handler, c);
        }
        int afterCount = pool.getHandlerCount();
        // Logs only when the count taken before setPlIds differs from the count after the
        // additions.
        if (afterCount != oldCount) {
            Logger.debug(TAG, "syncHandlersForFormat: format=" + adFormat
                    + ", handlers " + oldCount + " -> " + afterCount
                    + ", max=" + c.getMax());
        }
    }

    // ---- 其他 ----

    public void setStringParams(MCAdFormat adFormat, Map<String, String> params) {
        if (adFormat == null) {
            return;
        }
        if (params != null) {
            stringParams.put(adFormat, params);
        } else {
            stringParams.remove(adFormat);
        }
    }

    /**
     * 收益回调总是转发给该广告形式当前注册的监听器
     */
    public final void bindRevenueListener(CacheHandler handler, MCAdFormat adFormat, MCAdListener listener) {
        // A revenue callback is bound only if the listener given at handler creation implements
        // MCAdRevenueListener; the lambda then reads the current listener on each payment, so a
        // later listener without revenue support gets nothing.
        if (listener instanceof MCAdRevenueListener) {
            handler.setRevenueListener(info -> {
                MCAdListener currentListener = listeners.get(adFormat);
                if (currentListener instanceof MCAdRevenueListener) {
                    ((MCAdRevenueListener) currentListener).onAdRevenuePaid(info);
                }
            });
        }
    }

    public boolean hasHandler(MCAdFormat adFormat, String plId) {
        if (adFormat == null || plId == null) {
            return false;
        }
        SmartCachePool pool = pools.get(adFormat);
        return pool != null && pool.containsHandler(plId);
    }

    public SmartCachePool getPool(MCAdFormat adFormat) {
        return pools.get(adFormat);
    }

    public void removeHandler(MCAdFormat adFormat, String plId) {
        if (adFormat == null || plId == null) {
            return;
        }
        SmartCachePool pool = pools.get(adFormat);
        if (pool != null) {
            pool.removeHandler(plId);
        }
    }

    public void setCustomParams(MCAdFormat adFormat, Map<String, Object> params) {
        if (adFormat == null) {
            return;
        }
        if (params != null) {
            customParams.put(adFormat, params);
        } else {
            customParams.remove(adFormat);
        }
    }

    public boolean isReady(MCAdFormat adFormat) {
        if (adFormat == null) {
            return false;
        }
        SmartCachePool pool = pools.get(adFormat);
        if (pool == null) {
            ApiLog.log("velvatra_api", "[SmartCache] call isReady, format=" + adFormat + ", result=false (no pool)");
            Logger.debug(TAG, "isReadyForFormat: no pool for " + adFormat);
            return false;
        }
        boolean ready = pool.isReady();
        ApiLog.log("velvatra_api", "[SmartCache] call isReady, format=" + adFormat + ", result=" + ready);
        Logger.debug(TAG, "isReadyForFormat: format=" + adFormat + ", ready=" + ready);
        // A pool that is not ready is asked to refresh its cache, so a later isReady call may
        // return true; the result returned now does not change.
        if (!ready) {
            pool.refreshCache();
        }
        return ready;
    }

    /**
     * 重新校验服务端策略，并同步缓存池的 handler；策略需要更新时，在新策略到达后再异步同步一次
     */
    public void refreshHandlers(MCAdFormat adFormat) {
        if (adFormat == null) {
            return;
        }
        SmartCachePool pool = pools.get(adFormat);
        if (pool == null) {
            return;
        }
        StrategyConfig latest = SdkCore.getInstance().getStrategyConfig();
        if (latest == null) {
            return;
        }
        StrategyRequester requester = StrategyRequester.getInstance(SdkCore.getInstance().getContext());
        // When the stored strategy needs an update, a callback is added that re-syncs the handlers
        // with the newer strategy once it arrives.
        if (requester.needsUpdate(latest)) {
            Logger.debug(TAG, "refreshHandlersIfConfigChanged: strategy needs update, register async re-sync listener, format=" + adFormat);
            requester.addCallback(new StrategyRequester.StrategyCallback() {
                @Override
                public void onSuccess(StrategyConfig config) {
                    Logger.debug(TAG, "refreshHandlersIfConfigChanged: async strategy arrived, re-sync handlers for format=" + adFormat);
                    syncHandlers(adFormat, pool, config);
                }

                @Override
                public void onFailure(String failReason) {
                    Logger.debug(TAG, "refreshHandlersIfConfigChanged: async strategy failed: " + failReason);
                }
            });
        }
        // This request has no callback of its own; the sync below applies the current strategy at
        // once, and the added callback handles the newer one later.
        requester.request(latest, null);
        syncHandlers(adFormat, pool, latest);
    }

    public void resetLoading(MCAdFormat adFormat) {
        // Clears the in-flight flag so the next loadForFormat is not rejected as a duplicate; a
        // request already sent still has its reply handled, because the flag object stays in the
        // map.
        AtomicBoolean flag = loadingFlags.get(adFormat);
        if (flag != null) {
            flag.set(false);
        }
    }

    /**
     * 转发广告回调到此管理单元中对应广告形式的监听器的转发监听器
     */
    public static class ForwardingListener implements MCSmartCacheListener {

        private final SmartCacheManager manager;

        /**
         * Holds only the manager; each callback reads manager.listeners when it fires.
         */
        public ForwardingListener(SmartCacheManager manager) {
            this.manager = manager;
        }

        @Override
        public void onAdLoaded(MCAdFormat fmt, String instanceId, MCAdInfo ad) {
            MCAdListener listener = manager.listeners.get(fmt);
            if (listener != null) {
                SdkCore.getInstance().post(() -> listener.onAdLoaded(ad));
            }
        }

        @Override
        public void onAdLoadFailed(MCAdFormat fmt, MCError err) {
            // The pool's MCError is dropped; the app gets AD_LOAD_FAILED with the message "All
            // handlers failed".
            MCAdListener listener = manager.listeners.get(fmt);
            if (listener != null) {
                SdkCore.getInstance().post(() -> listener.onAdLoadFailed(
                        new AdException(MCAdapterError.AD_LOAD_FAILED.getCode(), "All handlers failed"))
                );
            }
        }

        /**
         * Display, hide and click events are not forwarded to the app listener from here.
         */
        @Override
        public void onAdDisplayed(MCAdFormat fmt, String instanceId, MCAdInfo ad) {

        }

        @Override
        public void onAdHidden(MCAdFormat fmt, String instanceId, MCAdInfo ad) {

        }

        @Override
        public void onAdClicked(MCAdFormat fmt, String instanceId, MCAdInfo ad) {

        }

        @Override
        public void onAdLoadFinished(MCAdFormat fmt) {
            MCAdListener listener = manager.listeners.get(fmt);
            // onAdLoadFinished exists only on MCAdExListener, so a plain MCAdListener gets no
            // finish callback.
            if (listener instanceof MCAdExListener) {
                SdkCore.getInstance().post(() -> ((MCAdExListener) listener).onAdLoadFinished());
            }
        }

    }

}
