/*
 * Walks one session through NativeBridge in the order the game script would call it: track an
 * event, load and show a rewarded ad, show an interstitial and pay. It waits on each step's
 * callback, then prints the tracked event lines and every script call.
 */
package ixdefen.sgfa.innz;

import static testutil.TestSupport.await;
import static testutil.TestSupport.js;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdBackend;
import testutil.TestSupport;

/**
 * Starts the game under Robolectric with the ad backend stand-in on loopback, then plays the
 * game script's part and prints each script call that JSBridge made.
 * Run with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        AdBackend backend = AdBackend.start(TestSupport.BACKEND_PORT);
        try {
            Robolectric.buildActivity(MyGirlActivity.class).setup();
            await(() -> js().size() >= 2);

            NativeBridge.ryTrackEvent("loding_start");
            NativeBridge.loadAd();
            await(() -> NativeBridge.isAdReady());
            NativeBridge.showAd();
            await(() -> js().stream().anyMatch(s -> s.startsWith("adCallback(\"onAdHidden\"")));
            // There is no loadIntAd call, so this shows the interstitial that was loaded at
            // start-up.
            NativeBridge.showIntAd();
            await(() -> js().stream().anyMatch(s -> s.startsWith("interstitialAdCallback(\"onAdHidden\"")));
            // No setNextPurchasePaid call comes before this, so BillingClient reports the purchase
            // unpaid and the payCallback that ends the wait is a failure.
            NativeBridge.pay("{\"goodsId\":\"ixdefen.sgfa.innz10\"}");
            await(() -> js().stream().anyMatch(s -> s.startsWith("payCallback")));
            System.out.println("getLoadingUri -> " + NativeBridge.getLoadingUri());
            System.out.println("getVersionName -> " + NativeBridge.getVersionName());

            System.out.println("Tracked loding_start:");
            for (String tag : new String[]{"FirebaseAnalytics", "SolarEngine"}) {
                for (String line : TestSupport.logs(tag)) {
                    if (line.contains("loding_start")) System.out.println("  " + tag + ": " + line);
                }
            }
            System.out.println("Script calls made by JSBridge:");
            for (String call : js()) System.out.println("  " + call);
        } finally {
            // Stopping the backend in finally frees the fixed port even when a wait times out.
            backend.stop();
        }
    }
}
