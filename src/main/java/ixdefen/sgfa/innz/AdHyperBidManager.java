/*
 * Connects a mediation ad SDK to the game's JavaScript side for rewarded and interstitial ads.
 * init keeps the activity in a static field and starts SDK initialization on a background thread;
 * when mediation init finishes, both ad types start loading. Each load method first registers a
 * listener and then calls load(), so results and display events reach JSBridge under
 * "interstitialAdCallback" or "adCallback". The same listeners count displayed ads and report
 * revenue through TrackEventUtils. The show methods need init to have set the activity, and they
 * fall back to a toast when no ad is ready.
 */
package ixdefen.sgfa.innz;

import android.util.Log;
import android.widget.Toast;

import com.cocos.lib.CocosActivity;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitListener;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.interstitial.api.MCInterstitialAdManager;
import com.velvatra.interstitial.api.MCInterstitialAdManagerListener;
import com.velvatra.reward.api.MCRewardAdManager;
import com.velvatra.reward.api.MCRewardAdManagerListener;

public class AdHyperBidManager implements AdManagerInterface {

    /**
     * Same tag value as GoogleGoodsUtils, so both classes log under one filter.
     */
    private final static String TAG = "AppActivity";

    /* 将您的应用 ID 设置在这里 */
    private static final String HYPERBID_APP_ID = "YOUR_HYPERBID_APP_ID";
    /* 将您的应用 Key 设置在这里 */
    private static final String HYPERBID_APP_KEY = "YOUR_HYPERBID_APP_KEY";
    /* 将您的激励广告位 ID 设置在这里 */
    private static final String HYPERBID_RWD_ID = "YOUR_HYPERBID_REWARD_PLACEMENT_ID";
    /* 将您的插屏广告位 ID 设置在这里 */
    private static final String HYPERBID_INT_ID = "YOUR_HYPERBID_INTERSTITIAL_PLACEMENT_ID";

    /**
     * Static, so every instance shares the last activity given to init; both show methods use it
     * as the host for show() and the toast, so init must run first.
     */
    static CocosActivity appActivity;

    @Override
    public void init(CocosActivity cocosActivity) {
        // Stored before the init thread starts, so the activity is already set when the SDK
        // callback begins loading ads.
        appActivity = cocosActivity;

        Log.d(TAG, "HyperBid SDKinit called.");

        /* HyperBid initialization && mediation load */
        new Thread(() -> VELVATRA.init(cocosActivity, HYPERBID_APP_ID, HYPERBID_APP_KEY, new MCInitListener() {
            @Override
            public void onMediationInitFinished(MCInitResult result) {
                /* mediation init callback */
                Log.i(TAG, "onMediationInitFinished: error msg: " + result.getErrorMsg());
                Log.i(TAG, "onMediationInitFinished: init success mediation: " + result.getSuccessMediationIdList());
                Log.e(TAG, "onMediationInitFinished: init failed mediation: " + result.getFailedMediationIdMap());
                // Loading starts here whether or not some mediations failed, since the failed map
                // is only logged.
                loadRewardedAd();
                loadInterstitialAd();
            }
        })).start();
    }

    @Override
    public boolean isInterstitialAdReady() {
        // Queries the same singleton manager that loadInterstitialAd fills and showInterstitialAd
        // shows from.
        return MCInterstitialAdManager.getInstance().isReady();
    }

    @Override
    public boolean isRewardAdReady() {
        return MCRewardAdManager.getInstance().isReady();
    }

    @Override
    public void loadInterstitialAd() {
        /* 注册广告事件回调*/
        MCInterstitialAdManager.getInstance().setListener(new MCInterstitialAdManagerListener() {
            @Override
            public void onAdLoaded(MCAdInfo mcAdInfo) {
                // JSBridge gets the callback name first and the event name second; failure events
                // add the SDK error message as a third argument.
                JSBridge.callJSCallback("interstitialAdCallback", "onAdLoaded");
            }

            @Override
            public void onAdLoadFailed(MCError mcError) {
                JSBridge.callJSCallback("interstitialAdCallback", "onAdLoadFailed", mcError.getMessage());
            }

            @Override
            public void onAdLoadFinished() {}

            @Override
            public void onAdDisplayed(MCAdInfo mcAdInfo) {
                /* 添加广告观看次数 */
                TrackEventUtils.addAdWatchCount();
                JSBridge.callJSCallback("interstitialAdCallback", "onAdDisplayed");
            }

            @Override
            public void onAdHidden(MCAdInfo mcAdInfo) {
                JSBridge.callJSCallback("interstitialAdCallback", "onAdHidden");
            }

            @Override
            public void onAdDisplayFailed(MCAdInfo mcAdInfo, MCError mcError) {
                JSBridge.callJSCallback("interstitialAdCallback", "onAdDisplayFailed", mcError.getMessage());
            }

            @Override
            public void onAdClicked(MCAdInfo mcAdInfo) {
                JSBridge.callJSCallback("interstitialAdCallback", "onAdClicked");
            }

            @Override
            public void onAdRevenuePaid(MCAdInfo mcAdInfo) {
                Log.i(TAG, "HyperBid interstitial Ad revenue paid, " + mcAdInfo.getEstimatePrice());
                // Revenue goes only to tracking and the log; JS gets no event for it.
                TrackEventUtils.trackEventAdRevenue(mcAdInfo);
            }
        });

        /* 以下为load ad的方法*/
        MCInterstitialAdManager.getInstance().load();
    }

    @Override
    public void loadRewardedAd() {
        // 注册所有广告回调事件
        // 注册广告回调事件, 从而及时响应广告的不同状态下的回调。
        MCRewardAdManager.getInstance().setListener(new MCRewardAdManagerListener() {
            @Override
            public void onAdLoadFinished() {}

            @Override
            public void onAdLoaded(MCAdInfo mcAdInfo) {
                Log.d(TAG, "HyperBid Reward Ad was loaded," + " PlacementId: "
                        + mcAdInfo.getPlacementId() + ", MediationId: "
                        + mcAdInfo.getMediationId() + ", Ecpm: "
                        + mcAdInfo.getEcpm() + ".");
                JSBridge.callJSCallback("adCallback", "onAdLoaded");
            }

            @Override
            public void onAdLoadFailed(MCError mcError) {
                Log.e(TAG, "HyperBid Reward Ad failed to load, " + mcError.getMessage());
                JSBridge.callJSCallback("adCallback", "onAdLoadFailed", mcError.getMessage());
            }

            @Override
            public void onAdDisplayed(MCAdInfo mcAdInfo) {
                Log.d(TAG, "HyperBid Reward Ad showed fullscreen content.");
                /* 添加广告观看次数 */
                TrackEventUtils.addAdWatchCount();
                JSBridge.callJSCallback("adCallback", "onAdDisplayed");
            }

            @Override
            public void onAdDisplayFailed(MCAdInfo mcAdInfo, MCError mcError) {
                Log.d(TAG, "HyperBid Reward Ad failed to show, " + mcError.getMessage());
                JSBridge.callJSCallback("adCallback", "onAdDisplayFailed", mcError.getMessage());
            }

            @Override
            public void onAdHidden(MCAdInfo mcAdInfo) {
                Log.d(TAG, "HyperBid Reward Ad was dismissed.");
                JSBridge.callJSCallback("adCallback", "onAdHidden");
            }

            @Override
            public void onAdClicked(MCAdInfo mcAdInfo) {
                Log.d(TAG, "HyperBid Reward Ad was clicked.");
                JSBridge.callJSCallback("adCallback", "onAdClicked");
            }

            @Override
            public void onUserRewarded(MCAdInfo mcAdInfo, MCReward mcReward) {
                Log.d(TAG, "User earned the reward.");
                // Two empty strings are passed as extra arguments, so the MCReward details never
                // reach JS.
                JSBridge.callJSCallback("adCallback", "onUserRewarded", "", "");
            }

            @Override
            public void onRewardedVideoStarted(MCAdInfo mcAdInfo) {}

            @Override
            public void onRewardedVideoCompleted(MCAdInfo mcAdInfo) {}

            // Reward failure is not forwarded, so on that path JS receives no rewarded event.
            @Override
            public void onUserRewardFailed(MCAdInfo mcAdInfo) {}

            @Override
            public void onAdRevenuePaid(MCAdInfo mcAdInfo) {
                Log.i(TAG, "HyperBid Reward Ad revenue paid, " + mcAdInfo.getEstimatePrice());
                TrackEventUtils.trackEventAdRevenue(mcAdInfo);
            }
        });

        /* load ad */
        MCRewardAdManager.getInstance().load();
    }

    @Override
    public void showInterstitialAd(String placement) {
        // The placement is only logged; the SDK show call does not take it.
        Log.i(TAG, "Show Interstitial Ad " + placement);
        if (MCInterstitialAdManager.getInstance().isReady()) {
            // Shows from the ad that was loaded earlier; the listener from loadInterstitialAd
            // reports the display or the failure.
            MCInterstitialAdManager.getInstance().show(appActivity);
        } else {
            Log.e(TAG, "Activity is not available");
            // Posted through runOnUiThread because a Toast has to be shown on the main thread.
            // Unlike the rewarded path, no new load starts here.
            appActivity.runOnUiThread(() -> Toast.makeText(appActivity, TOAST_TEXT_AD_NOT_READY, Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public void showRewardAd(String rewardType) {
        // rewardType is only logged and is not passed to the SDK.
        Log.i(TAG, "Show Reward Ad" + rewardType);
        if (MCRewardAdManager.getInstance().isReady()) {
            MCRewardAdManager.getInstance().show(appActivity);
        } else if (!MCRewardAdManager.getInstance().isReady()) {
            appActivity.runOnUiThread(() -> Toast.makeText(appActivity, TOAST_TEXT_AD_NOT_READY, Toast.LENGTH_SHORT).show());
            // After the toast, a new load starts so that a later call can find an ad ready; this
            // also sets a new rewarded listener.
            loadRewardedAd();
        } else if (appActivity != null && !appActivity.isFinishing() && !appActivity.isDestroyed()) {

        } else {
            Log.e(TAG, "Activity is not available");
        }
    }
}
