/*
 * Exposes static entry points that pass calls on to the activity registered through init: rewarded
 * and interstitial ads go to its adManager, purchases go to its payManager, and consent status
 * comes from its consentInformation. Clipboard, package and asset requests use the activity's own
 * services. The activity reference is the only mutable shared state, so init must run before any
 * method that reads it without a null check, such as the ad, pay, clipboard and version calls.
 * Event tracking and video preloading go to static helpers instead.
 */
package ixdefen.sgfa.innz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.ump.ConsentInformation;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class NativeBridge {
    /**
     * Null until init runs, and read by the ad, pay, consent, clipboard and asset methods.
     */
    private static MyGirlActivity activity;
    private static final String ip = "";
    private static final String ipCountryCode = "";
    private static final String deviceId = "";
    private static final String Product_Code = "40509447413657149208416383056320";
    private static final String TAG = "AppActivity";


    /**
     * Replaces any earlier activity, so later calls act on the most recently registered one.
     */
    public static void init(MyGirlActivity activity) {
        NativeBridge.activity = activity;
    }

    public static void enterUserCenter() {
        Log.d(TAG, "QcBr enterUserCenter" );

    }

    /**
     * True only when the consent SDK reports REQUIRED; every other status gives false.
     */
    public static boolean isPrivacyOptionsRequired() {
        return activity.consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public static void showFloatView() {

        Log.d(TAG, "QcBr showFloatView" );

    }


    public static void closeFloatView() {
        Log.d(TAG, "QcBr closeFloatView" );
    }

    public static void logCustomEvent(String message,String event) {
    }

    public static void copyToClipboard(String message) {
        // The clip label is fixed and message becomes the clip text, replacing the current primary
        // clip.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", message);
        clipboard.setPrimaryClip(clip);
    }

    public static void ryTrackEvent(String message) {
        Log.i(TAG, "QcBr ryTrackEvent->"+message);
        TrackEventUtils.trackEvent(message);
    }

    public static void loadIntAd() {
        Log.d(TAG, "QcBr loadIntAd->");
        activity.adManager.loadInterstitialAd();

    }

    public static void showIntAd() {
        Log.d(TAG, "QcBr showIntAd->"+activity.adManager.isInterstitialAdReady());
        // When no interstitial is ready the call does nothing, so callers can check isIntAdReady
        // or call loadIntAd first.
        if (activity.adManager.isInterstitialAdReady()){
            activity.adManager.showInterstitialAd("");
        }
    }

    public static boolean isIntAdReady() {
        boolean adReady = activity.adManager.isInterstitialAdReady();
        Log.d(TAG, "QcBr isIntAdReady->"+adReady);
        return adReady;
    }

    public static void login() {
        Log.d(TAG, "QcBr login" );


    }

    public static void emailLogin(String message1,String message2) {
        Log.d(TAG, "QcBr emailLogin" );
    }

    public static void freeLogin() {
        Log.d(TAG, "QcBr freeLogin" );
    }

    public static void logout() {
        Log.d(TAG, "QcBr logout"+(activity != null));

    }

    public static String getUserBindInfo(String st) {
        Log.d(TAG, "QcBr getUserBindInfo->"+"");
        return "";
    }

    public static String getCountryCode() {
        return ipCountryCode;
    }

    public static String getCountryInfo() {
        return "";
    }

    public static String getUser() {
        return "";
    }

    public static String getIp() {
        return ip;
    }

    public static void showAd() {
        Log.d(TAG, "QcBr showAd->"+activity.adManager.isRewardAdReady());
        // Same readiness guard as showIntAd, applied to the rewarded ad.
        if (activity.adManager.isRewardAdReady()){
            activity.adManager.showRewardAd("");
        }

    }

    public static void loadAd() {
        Log.d(TAG, "QcBr loadAd->");
        activity.adManager.loadRewardedAd();
    }

    public static boolean isAdReady() {
        boolean adReady = activity.adManager.isRewardAdReady();
        Log.d(TAG, "QcBr isAdReady->"+adReady);
        return adReady;
    }

    public static boolean pay(String product) {

        try {
            Log.d(TAG, "pay->"+product);
            // product must be a JSON object string. Malformed input throws here, is caught below
            // and gives false; for example "{}" is handed on, while "abc" returns false.
            JSONObject nativeInfo = new JSONObject(product);
            Log.d(TAG, "pay->"+product);

            activity.payManager.launchPurchase(nativeInfo);
            // True means the purchase was launched without an exception, not that it completed.
            return true;
        }catch (Exception e){
            Log.d(TAG, "pay error->"+e);
        }

        return false;
    }

    public static String getVersionName() {
        try {
            // Flags 0 request only the basic package info for this app's own package.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            Log.d(TAG, "getVersionName->"+packageInfo.versionName);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // This fixed version string is returned when the package lookup fails.
            return "0.0.0";
        }

    }

    /**
     * Copies a video from assets into the files directory.
     * @param assetPath path of the video inside assets, e.g. "video/wait.mp4"
     * @return absolute path of the copied file, or "" on failure
     */
    public static String getVideoUri(String assetPath) {
        if (activity == null || assetPath == null || assetPath.isEmpty()) return "";

        try {
            // The asset manager and the app's files directory are passed as the source and
            // destination base. The returned file's absolute path is what the caller receives.
            File f = Common.copyAssetToFile(
                    activity.getAssets(),
                    activity.getFilesDir(),
                    assetPath
            );
            Log.d("getVideoUri", "\u89c6\u9891\u8def\u5f84\uff1a"+f.getAbsolutePath());
            return f.getAbsolutePath();
        } catch (IOException e) {
            // An IOException from the copy yields "", just like null or empty input above, so
            // callers only need to test for an empty result.
            Log.w("getVideoUri", "\u8bfb\u53d6\u5305\u5185\u89c6\u9891\u5931\u8d25\uff0c\u56de\u9000\u8fdc\u7a0b\u5730\u5740: " + assetPath, e);
            return "";
        }
    }

    /**
     * Unlike getVideoUri, copy failures reach the caller as IOException, and activity must already
     * be set.
     */
    public static String getLoadingUri() throws IOException {

        File f = Common.copyAssetToFile(
                activity.getAssets(),
                activity.getFilesDir(),
                "video/loading.mp4"
        );
        Log.d("getLoadingUri", "\u89c6\u9891\u8def\u5f84\uff1a"+f.getAbsolutePath());
        return f.getAbsolutePath();
    }
    /** Whether the given file exists in assets. */
    public static boolean hasVideoAsset(String assetPath) {
        if (activity == null || assetPath == null || assetPath.isEmpty()) return false;
        try {
            // Opening the stream is enough to show the asset exists. It is closed at once and
            // nothing is read.
            InputStream in = activity.getAssets().open(assetPath);
            if (in != null) in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String videoPreload(String videoPath) {
        Log.d("videoPreload", "videoPreload："+videoPath);
        // The int result is returned as its decimal string, so 0 becomes "0".
        int ret = VideoPreload.preloadStart(videoPath);
        return String.valueOf(ret);
    }

    public static void getDeviceId() {
        if(activity != null){
            Log.d(TAG, "QcBr getDeviceId->" );

        }

    }
}
