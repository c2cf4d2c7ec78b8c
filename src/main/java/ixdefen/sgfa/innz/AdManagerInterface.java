/*
 * Declares the contract an ad backend meets for the game: init with the activity, readiness
 * checks, loads and shows for interstitial and rewarded ads.
 */
package ixdefen.sgfa.innz;

import com.cocos.lib.CocosActivity;

public interface AdManagerInterface {

    /**
     * The shared toast text that implementations show when an ad is requested before it is ready.
     */
    public final static String TOAST_TEXT_AD_NOT_READY = "Ad not ready, please come back later";

    public void init(CocosActivity cocosActivity);

    public boolean isInterstitialAdReady();

    public boolean isRewardAdReady();

    public void loadInterstitialAd();

    public void loadRewardedAd();

    public void showInterstitialAd(String placement);

    public void showRewardAd(String rewardType);
}
