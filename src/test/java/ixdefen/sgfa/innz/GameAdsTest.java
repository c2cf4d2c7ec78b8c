/*
 * Drives the game's ad flow end to end under Robolectric. Each test resets the SDK singletons,
 * starts AdBackend on the fixed port the manifest names and builds MyGirlActivity. It then acts
 * through NativeBridge or the activity's adManager and checks the scripts JSBridge ran (js()),
 * tagged log lines and SDK state. Those results arrive from SDK threads and the main looper, so
 * each check that follows an action waits in await instead of asserting at once.
 */
package ixdefen.sgfa.innz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.TestSupport.await;
import static testutil.TestSupport.js;
import static testutil.TestSupport.logged;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.smartcache.SmartCacheManager;
import com.velvatra.core.thread.ThreadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.AdBackend;
import standin.AdNetwork;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GameAdsTest {

    private AdBackend backend;

    /**
     * resetSdk has to run before any activity is built so that the SDK starts from nothing in
     * every test.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        backend = AdBackend.start(TestSupport.BACKEND_PORT);
    }

    @After
    public void tearDown() {
        // The field is null when a test has already stopped the backend itself, as
        // startWithBackendDownFailsBothLoads does.
        if (backend != null) backend.stop();
    }

    private static MyGirlActivity start() {
        MyGirlActivity activity = Robolectric.buildActivity(MyGirlActivity.class).setup().get();
        // setup() runs create, start and resume; waiting for two script calls lets the start-up ad
        // loads report before a test acts.
        await(() -> js().size() >= 2);
        return activity;
    }

    private static long count(String script) {
        return js().stream().filter(s -> s.equals(script)).count();
    }

    private static long countStarting(String prefix) {
        // Matches on a prefix, for failure callbacks whose tail carries varying text such as an
        // exception message.
        return js().stream().filter(s -> s.startsWith(prefix)).count();
    }

    /** Waits until the tasks already queued on the SDK's mediation and adapter threads have run. */
    private static void drainSdkThreads() {
        AtomicBoolean done = new AtomicBoolean();
        // The marker is queued on the mediation thread and from there on the adapter thread. It
        // can only set done after the tasks each thread already held, provided each thread runs
        // its tasks in order.
        ThreadManager.getInstance().scheduleMediation(() -> ThreadManager.getInstance().runAdapter(() -> done.set(true)), 0);
        await(done::get);
    }

    @Test
    public void startLoadsBothAdsAndReportsStats() {
        start();
        assertTrue(js().contains("adCallback(\"onAdLoaded\");"));
        assertTrue(js().contains("interstitialAdCallback(\"onAdLoaded\");"));
        assertTrue(logged("AppActivity", "init success mediation: [1, 2, 4]"));
        assertTrue(logged("AppActivity", "SolarEngine initialization successes"));
        // Stats reach the backend from another thread, so the rewarded report is awaited rather
        // than asserted.
        await(() -> backend.reports.stream().anyMatch(r -> r.contains("\"format\":\"rewarded\"")));
    }

    @Test
    public void startWithBackendDownFailsBothLoads() {
        backend.stop();
        backend = null;
        start();
        assertTrue(logged("AppActivity", "error msg: java.net.ConnectException"));
        assertEquals(1, countStarting("adCallback(\"onAdLoadFailed\",\"Strategy fetch failed"));
        assertEquals(1, countStarting("interstitialAdCallback(\"onAdLoadFailed\",\"Strategy fetch failed"));

        assertFalse(NativeBridge.isAdReady());
        assertFalse(NativeBridge.isIntAdReady());
        // After draining there is still exactly one failure of each kind, so no further load
        // attempt was left queued on the SDK threads.
        drainSdkThreads();
        assertEquals(1, countStarting("adCallback(\"onAdLoadFailed\""));
        assertEquals(1, countStarting("interstitialAdCallback(\"onAdLoadFailed\""));
    }

    @Test
    public void rewardedShowRewardsCountsAndTracks() {
        // A stored count of 4 makes the next rewarded view the fifth, so the show logs revvideo_5
        // and the stored count becomes 5.
        RuntimeEnvironment.getApplication().getSharedPreferences("ad_manager_prefs", Context.MODE_PRIVATE)
                .edit().putInt("ad_watch_count", 4).commit();
        start();
        NativeBridge.loadAd();
        await(NativeBridge::isAdReady);
        NativeBridge.showAd();
        await(() -> js().contains("adCallback(\"onAdHidden\");"));
        int displayed = js().indexOf("adCallback(\"onAdDisplayed\");");
        // indexOf gives -1 when a script is absent, so this needs onAdDisplayed to be present and
        // to come before the reward.
        assertTrue(displayed >= 0 && displayed < js().indexOf("adCallback(\"onUserRewarded\",\"\",\"\");"));
        assertTrue(logged("AppActivity", "Log event (revvideo_5)"));
        assertEquals(5, RuntimeEnvironment.getApplication()
                .getSharedPreferences("ad_manager_prefs", Context.MODE_PRIVATE).getInt("ad_watch_count", 0));
        await(() -> logged("FirebaseAnalytics", "ad_platform=TopOn"));
    }

    @Test
    public void revenueNamesThePlatformOfItsMediation() {
        start();
        // Ids 2 and 4 are in the init list [1, 2, 4] and are logged as Max and AdMob; 7 is not in
        // that list and gets UnknownPlatform.
        int[] ids = {2, 4, 7};
        for (int id : ids) {
            TrackEventUtils.trackEventAdRevenue(new MCAdInfo(MCAdFormat.REWARDED, "rv_pl_1", id, "Net", "unit", 5.0, "USD"));
        }
        assertTrue(logged("FirebaseAnalytics", "ad_platform=Max"));
        assertTrue(logged("FirebaseAnalytics", "ad_platform=AdMob"));
        assertTrue(logged("FirebaseAnalytics", "ad_platform=UnknownPlatform"));
    }

    @Test
    public void interstitialShow() {
        start();
        NativeBridge.loadIntAd();
        await(NativeBridge::isIntAdReady);
        NativeBridge.showIntAd();
        await(() -> js().contains("interstitialAdCallback(\"onAdHidden\");"));
        assertTrue(js().contains("interstitialAdCallback(\"onAdDisplayed\");"));
        assertTrue(logged("AppActivity", "AdManager: Ad watched: 1"));
    }

    @Test
    public void expiredInterstitialIsReplaced() {
        start();
        // Ages the first cached interstitial of int_pl_1 to one millisecond past AD_TTL_MS, so the
        // ready check rejects it. The later await shows that a replacement loads without another
        // loadIntAd call.
        SmartCacheManager.getInstance().getPool(MCAdFormat.INTERSTITIAL).handlers.get("int_pl_1").ads.get(0).loadTime
                -= AdNetwork.AD_TTL_MS + 1;
        assertFalse(NativeBridge.isIntAdReady());
        await(NativeBridge::isIntAdReady);
    }

    @Test
    public void showWithNoAdReady() {
        // With no fill on every placement, the start-up rewarded load fails once with All handlers
        // failed.
        for (String plId : new String[]{"rv_pl_1", "rv_pl_2", "int_pl_1"}) AdNetwork.setNoFill(plId, true);
        MyGirlActivity activity = start();
        assertEquals(1, count("adCallback(\"onAdLoadFailed\",\"All handlers failed\");"));

        NativeBridge.showAd();
        NativeBridge.showIntAd();
        // A true condition skips the loop, so this only idles the main looper once to run whatever
        // the two show calls posted.
        await(() -> true);
        assertFalse(js().stream().anyMatch(s -> s.contains("onAdDisplayed")));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // Each of the 50 showRewardAd calls adds exactly one failed load. Awaiting each one before
        // the next keeps them from overlapping, so the total is the start-up failure plus 50,
        // which is 51.
        for (int answers = 2; answers <= 51; answers++) {
            long expected = answers;
            activity.adManager.showRewardAd("coins");
            await(() -> count("adCallback(\"onAdLoadFailed\",\"All handlers failed\");") >= expected);
        }
        drainSdkThreads();
        assertEquals(51, count("adCallback(\"onAdLoadFailed\",\"All handlers failed\");"));
        assertFalse(SmartCacheManager.getInstance().getPool(MCAdFormat.REWARDED).isLoading());
        // Unlike the NativeBridge show calls above, which left no toast, adManager.showRewardAd
        // shows the not-ready toast.
        assertEquals(AdManagerInterface.TOAST_TEXT_AD_NOT_READY, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        activity.adManager.showInterstitialAd("level");
        // ShadowToast.reset cleared the earlier toast, so the toast seen here must come from
        // showInterstitialAd.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(AdManagerInterface.TOAST_TEXT_AD_NOT_READY, ShadowToast.getTextOfLatestToast());
    }
}
