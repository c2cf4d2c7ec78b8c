/*
 * Robolectric tests of SmartCacheManager against AdNetwork and AdBackend. They cover loading a
 * format's pool, skipping a load while one runs, failures, showing the best cached ad, per-handler
 * parameters, strategy refresh, removal and destruction, and smart-cache config parsing. Each test
 * resets the SDK and installs a rewarded strategy with two placements.
 */
package com.velvatra.core.smartcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.TestSupport.await;

import android.content.Context;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.internal.CacheHandler;
import com.velvatra.core.internal.SdkCore;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.strategy.StrategyRequester;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.reward.api.MCRewardAdManagerListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import standin.AdBackend;
import standin.AdNetwork;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SmartCacheManagerTest {

    private static final MCAdFormat RV = MCAdFormat.REWARDED;
    /**
     * The rewarded smart cache is switched on by sw 1, with min 1 and max 2; %s receives the
     * quoted placement ids.
     */
    private static final String STRATEGY = "{\"mediation_ids\":[1],\"smart_cache\":{\"rewarded\":"
            + "{\"sw\":1,\"min\":1,\"max\":2,\"pl_ids\":[%s]}}}";

    private final List<String> events = new ArrayList<>();
    private final List<MCError> errors = new ArrayList<>();
    private final List<MCAdInfo> ads = new ArrayList<>();
    private Context context;
    private SmartCacheManager manager;

    /** Records every callback as a word. */
    private final MCRewardAdManagerListener listener = new MCRewardAdManagerListener() {
        // Errors and ad infos are also kept for later asserts, while the reward-video callbacks
        // record nothing.
        public void onAdLoaded(MCAdInfo info) { events.add("loaded"); ads.add(info); }
        public void onAdLoadFailed(MCError error) { events.add("failed"); errors.add(error); }
        public void onAdDisplayed(MCAdInfo info) { events.add("displayed"); ads.add(info); }
        public void onAdHidden(MCAdInfo info) { events.add("hidden"); }
        public void onAdClicked(MCAdInfo info) { events.add("clicked"); }
        public void onAdDisplayFailed(MCAdInfo info, MCError error) { events.add("displayFailed"); errors.add(error); }
        public void onAdLoadFinished() { events.add("finished"); }
        public void onAdRevenuePaid(MCAdInfo info) { events.add("paid"); }
        public void onUserRewarded(MCAdInfo info, MCReward reward) { events.add("rewarded"); }
        public void onRewardedVideoStarted(MCAdInfo info) { }
        public void onRewardedVideoCompleted(MCAdInfo info) { }
        public void onUserRewardFailed(MCAdInfo info) { }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        context = RuntimeEnvironment.getApplication();
        SdkCore.getInstance().init(context, "app", "key");
        useStrategy("\"rv_pl_1\",\"rv_pl_2\"");
        manager = SmartCacheManager.getInstance();
    }

    private static void useStrategy(String plIds) throws Exception {
        // The config is parsed now, so with the default ttl it stays fresh for the whole test.
        SdkCore.getInstance().setStrategyConfig(StrategyConfig.parse(String.format(STRATEGY, plIds)));
    }

    private void load() {
        manager.loadForFormat(context, RV, listener, "rewarded");
    }

    private void loadAndWait() {
        // Only events after the call count, so a finished from an earlier round does not end the
        // wait.
        int before = events.size();
        load();
        await(() -> events.subList(before, events.size()).contains("finished"));
    }

    @Test
    public void loadFillsThenACachedPoolAnswersAtOnce() {
        loadAndWait();
        // Two placements are filled, yet only one loaded is reported for the round.
        assertEquals(List.of("loaded", "finished"), events);
        assertTrue(manager.isReady(RV));
        assertEquals(2, manager.getPool(RV).getValidCacheCount());

        // A pool that is already ready answers the second load at once and leaves no handler
        // loading.
        load();
        await(() -> events.size() == 4);
        assertEquals(List.of("loaded", "finished", "loaded", "finished"), events);
        assertEquals(0, manager.getPool(RV).getLoadingCount());
    }

    @Test
    public void loadWhileLoadingIsSkipped() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Blocking the adapter thread keeps the first load in progress, so the second is skipped
        // with a log line and adds no events.
        ThreadManager.getInstance().runAdapter(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        load();
        assertTrue(manager.getPool(RV).isLoading());
        load();
        assertTrue(TestSupport.logged(SmartCacheManager.TAG, "loadForFormat skip"));
        release.countDown();
        await(() -> events.contains("finished"));
        await(() -> manager.getPool(RV).getLoadingCount() == 0);
        assertEquals(List.of("loaded", "finished"), events);
    }

    @Test
    public void strategyWithoutTheFormatFails() {
        // The strategy has no banner key, so loading fails with -5202; the rewarded key still
        // loads afterwards.
        manager.loadForFormat(context, RV, listener, "banner");
        await(() -> events.contains("failed"));
        assertEquals(-5202, errors.get(0).getCode());
        load();
        await(() -> events.contains("loaded"));
    }

    @Test
    public void roundWithoutFillFailsThenNotReadyLoadsAgain() {
        AdNetwork.setNoFill("rv_pl_1", true);
        AdNetwork.setNoFill("rv_pl_2", true);
        loadAndWait();
        // With both placements unfilled, the round reports failed then finished, and the pool
        // keeps no fill as its reason.
        assertEquals(List.of("failed", "finished"), events);
        assertEquals(MCAdapterError.AD_LOAD_FAILED.getCode(), errors.get(0).getCode());
        assertEquals("no fill", manager.getPool(RV).getFailReason());

        AdNetwork.setNoFill("rv_pl_1", false);
        // Once rv_pl_1 can fill, isReady answers false, yet the pool soon becomes ready with no
        // new listener events.
        assertFalse(manager.isReady(RV));
        await(() -> manager.getPool(RV).isReady());
        assertEquals(2, events.size());
    }

    @Test
    public void showPlaysTheHighestEcpmAndForwardsRevenue() {
        // rv_pl_2 gets the higher value, 50.0, so the displayed ad and its info come from rv_pl_2,
        // and one cached ad remains.
        AdNetwork.setFill("rv_pl_2", "Big", 50.0, "USD", 2);
        loadAndWait();
        manager.showForFormat(RV, listener, null, null, null);
        await(() -> events.contains("hidden"));
        // Revenue is forwarded between display and reward, and hidden comes last.
        assertEquals(List.of("loaded", "finished", "displayed", "paid", "rewarded", "hidden"), events);
        assertEquals("rv_pl_2", ads.get(0).getPlacementId());
        assertEquals("rv_pl_2", ads.get(1).getPlacementId());
        assertEquals(1, manager.getPool(RV).getValidCacheCount());
    }

    @Test
    public void showWithoutPoolFails() {
        manager.showForFormat(RV, listener, null, null, null);
        await(() -> events.contains("displayFailed"));
        // With no pool for the format, showing fails with -5205.
        assertEquals(-5205, errors.get(0).getCode());
    }

    @Test
    public void paramsAndNewPlacementsReachOnlyLaterHandlers() throws Exception {
        loadAndWait();
        Map<String, Object> custom = Collections.singletonMap("user", 7);
        Map<String, String> strings = Collections.singletonMap("level", "3");
        // Limit and params set after the first handlers were made reach only rv_pl_3, which the
        // refresh adds. rv_pl_1 keeps limit 1 and no custom params.
        manager.setCacheLimit(RV, 3);
        manager.setCustomParams(RV, custom);
        manager.setStringParams(RV, strings);
        useStrategy("\"rv_pl_1\",\"rv_pl_2\",\"rv_pl_3\"");
        manager.refreshHandlers(RV);

        assertTrue(manager.hasHandler(RV, "rv_pl_3"));
        CacheHandler added = manager.getPool(RV).handlers.get("rv_pl_3");
        CacheHandler old = manager.getPool(RV).handlers.get("rv_pl_1");
        assertEquals(3, added.cacheLimit);
        assertEquals(custom, added.customParams);
        assertEquals(strings, added.stringParams);
        assertEquals(1, old.cacheLimit);
        assertNull(old.customParams);
    }

    @Test
    public void refreshHandlersFetchesAStaleStrategyThenSyncs() throws Exception {
        useStrategy("\"rv_pl_1\"");
        loadAndWait();
        StrategyConfig stale = SdkCore.getInstance().getStrategyConfig();
        // A copy with ttl 0 is stale at once, so refreshHandlers has to fetch from AdBackend,
        // whose strategy adds rv_pl_2.
        SdkCore.getInstance().setStrategyConfig(new StrategyConfig(stale.mediationIds, stale.smartCacheConfigs, 0));
        AdBackend backend = AdBackend.start(TestSupport.BACKEND_PORT);
        try {
            manager.refreshHandlers(RV);
            await(() -> manager.hasHandler(RV, "rv_pl_2"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void removeAndDestroyClearTheFormat() throws Exception {
        loadAndWait();
        manager.removeHandler(RV, "rv_pl_1");
        assertFalse(manager.hasHandler(RV, "rv_pl_1"));
        assertTrue(manager.hasHandler(RV, "rv_pl_2"));

        manager.destroyForFormat(RV);
        assertNull(manager.getPool(RV));
        assertFalse(manager.isReady(RV));
        assertFalse(manager.hasHandler(RV, "rv_pl_2"));

        StrategyConfig current = SdkCore.getInstance().getStrategyConfig();
        StrategyConfig stale = new StrategyConfig(current.mediationIds, current.smartCacheConfigs, 0);
        SdkCore.getInstance().setStrategyConfig(stale);
        AdBackend backend = AdBackend.start(TestSupport.BACKEND_PORT);
        try {
            // A stale load starts a strategy fetch, and the format is destroyed while that fetch
            // runs. The test's own request with the same stale config waits for a fetch to end,
            // and the destroyed pool must not come back from its result.
            load();
            manager.destroyForFormat(RV);
            CountDownLatch answered = new CountDownLatch(1);
            StrategyRequester.getInstance(context).request(stale, new StrategyRequester.StrategyCallback() {
                public void onSuccess(StrategyConfig config) { answered.countDown(); }
                public void onFailure(String failReason) { answered.countDown(); }
            });
            await(() -> answered.getCount() == 0);
            assertNull(manager.getPool(RV));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void configParsing() throws Exception {
        Map<String, SmartCacheConfig> all = SmartCacheConfig.parseAll(new JSONObject(
                "{\"a\":{\"sw\":1,\"min\":0,\"max\":3,\"pl_ids\":[\"x\",\"\"]},"
                        + "\"b\":{\"sw\":2,\"pl_ids\":[\"y\"]},\"c\":{\"sw\":1,\"pl_ids\":[\"\"]},\"d\":5}"));
        // d is not an object and is skipped, leaving three entries.
        assertEquals(3, all.size());
        SmartCacheConfig a = all.get("a");
        assertTrue(a.isEnabled());
        // min 0 is read as 1, and the empty placement id is dropped.
        assertEquals(1, a.getMin());
        assertEquals(3, a.getMax());
        assertEquals(List.of("x"), a.getPlIds());
        // Only sw 1 enables a config, and c is disabled although its sw is 1, since its only
        // placement id is empty.
        assertFalse(all.get("b").isEnabled());
        assertFalse(all.get("c").isEnabled());
        // A null object gives an empty map, and a null config parses to null.
        assertTrue(SmartCacheConfig.parseAll(null).isEmpty());
        assertNull(SmartCacheConfig.parse(null));
    }
}
