/*
 * Checks the game's native features other than ads, through NativeBridge where the script uses it
 * and through Common, VideoPreload and GoogleGoodsUtils directly. The features are event tracking
 * into the FirebaseAnalytics and SolarEngine logs, purchases through BillingClient, bundled and
 * downloaded video files, app info and the string helpers. Each test resets the SDK and builds a
 * fresh MyGirlActivity. Results that arrive later are read from JSBridge script calls or log lines
 * through await.
 */
package ixdefen.sgfa.innz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.TestSupport.await;
import static testutil.TestSupport.js;
import static testutil.TestSupport.logged;

import android.content.ClipboardManager;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GameFeaturesTest {

    private MyGirlActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetSdk();
        activity = Robolectric.buildActivity(MyGirlActivity.class).setup().get();
    }

    @Test
    public void trackedEventsReachTheirSdks() {
        NativeBridge.ryTrackEvent("Click_box");
        assertTrue(logged("FirebaseAnalytics", "logEvent Click_box"));
        assertTrue(logged("SolarEngine", "track Click_box"));
        // A known event logs no not-found line, while an unknown one does.
        assertFalse(logged("AppActivity", "cannot find event: Click_box"));

        NativeBridge.ryTrackEvent("no_such_event");
        assertTrue(logged("AppActivity", "Log event, cannot find event: no_such_event"));
    }

    @Test
    public void payIsUnpaidUnlessSetPaid() {
        // pay returns true once the JSON holds a goodsId. With no paid flag set, the purchase
        // comes back unpaid, and the callback's last argument "1" matches BillingClient's
        // USER_CANCELED code.
        assertTrue(NativeBridge.pay("{\"goodsId\":\"ixdefen.sgfa.innz10\"}"));
        await(() -> js().contains("payCallback(\"onPayFailed\",\"ixdefen.sgfa.innz10\",\"1\");"));

        for (int i = 0; i < 3; i++) {
            // The flag is set before each pay because launchBillingFlow clears it as it reads it,
            // so all three purchases succeed with reward type weekly.
            BillingClient.setNextPurchasePaid();
            NativeBridge.pay("{\"goodsId\":\"ixdefen.sgfa.innz10\"}");
        }
        await(() -> js().stream().filter(s -> s.equals("payCallback(\"onPaySuccess\",\"ixdefen.sgfa.innz10\",\"weekly\");")).count() == 3);
        // The trailing space keeps track Buy_weekcard_2 out of this prefix, so the three purchases
        // log two Buy_weekcard lines and one Buy_weekcard_2 line.
        assertEquals(2, TestSupport.logs("SolarEngine").stream().filter(m -> m.startsWith("track Buy_weekcard ")).count());
        assertTrue(logged("SolarEngine", "track Buy_weekcard_2 "));
        assertTrue(logged("AppActivity", "Log pruchase event (weekcard * 2)"));
    }

    @Test
    public void payRejectsBadJson() {
        // Both malformed JSON and valid JSON that lacks goodsId make pay return false.
        assertFalse(NativeBridge.pay("{not json"));
        assertFalse(NativeBridge.pay("{\"price\":1}"));
    }

    @Test
    public void bundledVideos() throws Exception {
        String loading = NativeBridge.getLoadingUri();
        // The loading video is copied out of the assets into filesDir and returned as an absolute
        // file path, and getVideoUri returns the same path for that asset name. A missing or empty
        // asset name gives an empty string.
        assertEquals(new File(activity.getFilesDir(), "video/loading.mp4").getAbsolutePath(), loading);
        assertTrue(new File(loading).length() > 0);
        assertEquals(loading, NativeBridge.getVideoUri("video/loading.mp4"));
        assertTrue(NativeBridge.hasVideoAsset("video/loading.mp4"));

        assertEquals("", NativeBridge.getVideoUri("video/none.mp4"));
        assertFalse(NativeBridge.hasVideoAsset("video/none.mp4"));
        assertEquals("", NativeBridge.getVideoUri(""));
    }

    @Test
    public void copyAssetToFileKeepsAnExistingCopy() throws Exception {
        File target = Common.copyAssetToFile(activity.getAssets(), activity.getFilesDir(), "video/loading.mp4");
        // Overwrites the copy and then copies again; the second call leaves the existing file as
        // it is instead of refreshing it from the asset.
        Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Common.copyAssetToFile(activity.getAssets(), activity.getFilesDir(), "video/loading.mp4");
        assertEquals("old", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void videoPreloadCachesAndReplacesStaleFolders() throws Exception {
        HttpServer server = TestSupport.serve("video-bytes".getBytes(StandardCharsets.UTF_8));
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
            // The cache folder is the MD5 of the URL without port or query, the same form
            // parseVideoUrl returns as baseUrl, so every port and m value here maps to this one
            // folder.
            String folder = Common.stringToMd5("http://127.0.0.1/file");
            File cached = new File(activity.getFilesDir(), "PlayerCache/" + folder + "/file");

            String taskId = NativeBridge.videoPreload(base + "?m=abc");
            await(() -> js().contains("videoPreloadCb(\"onComplete\",\"" + taskId + "\"," + JSONObject.quote(base + "?m=abc") + ");"));
            assertEquals("video-bytes", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));

            Robolectric.buildActivity(MyGirlActivity.class).setup();
            // A newly started activity still maps the folder to the m value of the finished
            // download.
            assertEquals("abc", VideoPreload.getCacheMap().get(folder));

            Files.write(cached.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
            String second = NativeBridge.videoPreload(base + "?m=def");
            // A different m for the same folder deletes the cached file before videoPreload
            // returns. The server's 200 ms delay keeps the new download from recreating the file
            // before this check.
            assertFalse(cached.exists());
            await(() -> logged("Delete", "文件夹" + folder + "删除成功"));
            await(() -> js().stream().anyMatch(s -> s.startsWith("videoPreloadCb(\"onComplete\",\"" + second + "\"")));
            assertEquals("def", VideoPreload.getCacheMap().get(folder));

            VideoPreload.deletePlayerCacheFolder();
            // deletePlayerCacheFolder removes the whole PlayerCache directory, not just one
            // folder.
            assertFalse(new File(activity.getFilesDir(), "PlayerCache").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void videoPreloadOfUnreachableUrlErrs() {
        // Nothing listens on loopback port 1, so the download fails, the error callback names the
        // task, and no m value is recorded for the folder.
        String taskId = NativeBridge.videoPreload("http://127.0.0.1:1/file?m=abc");
        await(() -> js().stream().anyMatch(s -> s.startsWith("videoPreloadCb(\"onError\",\"" + taskId + "\"")));
        assertNull(VideoPreload.getCacheMap().get(Common.stringToMd5("http://127.0.0.1/file")));
    }

    @Test
    public void appInfo() {
        assertEquals("1.0.0", NativeBridge.getVersionName());
        NativeBridge.copyToClipboard("invite-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(NativeBridge.isPrivacyOptionsRequired());
        assertEquals("", NativeBridge.getUserBindInfo("x"));
    }

    @Test
    public void parseToCommaSeparated() {
        // Date, time, the two numbers, level, tag and message become seven fields. Runs of spaces
        // and the colon separator collapse into single commas, while spaces inside the message
        // stay. A line not in that form comes back unchanged, and empty or null input gives an
        // empty string.
        assertEquals("01-02,03:04:05.678,123,456,I,MemoryManager,freed 2 MB",
                Common.parseToCommaSeparated("01-02 03:04:05.678  123  456 I MemoryManager : freed 2 MB"));
        assertEquals("not a log line", Common.parseToCommaSeparated("not a log line"));
        assertEquals("", Common.parseToCommaSeparated(""));
        assertEquals("", Common.parseToCommaSeparated(null));
    }

    @Test
    public void parseVideoUrl() {
        Map<String, String> ok = Common.parseVideoUrl("https://cdn.example.com:8443/v/a.mp4?x=1&m=abc&m=def");
        // Port and query are dropped from baseUrl, and the first m wins over a later one.
        assertEquals("https://cdn.example.com/v/a.mp4", ok.get("baseUrl"));
        assertEquals("abc", ok.get("paramM"));

        Map<String, String> odd = Common.parseVideoUrl("https://cdn.example.com/a.mp4?m=a=b&m=");
        assertEquals("https://cdn.example.com/a.mp4", odd.get("baseUrl"));
        // Neither m=a=b nor the empty m= gives a value.
        assertNull(odd.get("paramM"));

        assertNull(Common.parseVideoUrl("https://cdn.example.com/a.mp4").get("paramM"));
        Map<String, String> bad = Common.parseVideoUrl("no-scheme");
        // A URL without a scheme still puts the baseUrl key in the map, with a null value, so
        // containsKey alone does not show success.
        assertTrue(bad.containsKey("baseUrl"));
        assertNull(bad.get("baseUrl"));
        assertNull(Common.parseVideoUrl(" ").get("baseUrl"));
    }

    @Test
    public void stringToMd5() {
        // Gives the lowercase 32-digit hex MD5. A leading space is still hashed, but
        // whitespace-only or null input gives null.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Common.stringToMd5("a"));
        assertEquals(32, Common.stringToMd5(" a").length());
        assertNull(Common.stringToMd5(" "));
        assertNull(Common.stringToMd5(null));
    }

    @Test
    public void goodsTable() {
        // The goods id maps to itself as the Google id, and an unknown id gives the text unknown
        // as its price.
        assertEquals("ixdefen.sgfa.innz11", GoogleGoodsUtils.getGoogleGoodsIdByGoodsId("ixdefen.sgfa.innz11"));
        assertEquals("21", GoogleGoodsUtils.getPurchasePriceByGoodsId("ixdefen.sgfa.innz11"));
        assertEquals("50", GoogleGoodsUtils.getOriginalPriceByGoodsId("ixdefen.sgfa.innz11"));
        assertEquals("monthly", GoogleGoodsUtils.getRewardTypeByGoodsId("ixdefen.sgfa.innz11"));
        assertEquals("unknown", GoogleGoodsUtils.getPurchasePriceByGoodsId("unknown"));
    }
}
