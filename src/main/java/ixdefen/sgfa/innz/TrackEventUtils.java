/*
 * Sends named in-app events to up to three analytics services (Adjust, Firebase Analytics and
 * SolarEngine) by looking each name up in a separate map per service, so a name reaches only the
 * services whose map holds it. initTrackEvent must run first: it loads the saved rewarded-ad
 * counter, opens the purchase-count preferences, gets the Firebase instance, starts SolarEngine
 * and Adjust, and stores the Context that addAdWatchCount later needs. Ad views raise a saved
 * counter that fires milestone events. Purchases turn a store product ID into an event name and a
 * per-product count, and the count picks the SolarEngine event for repeat buys. Ad revenue goes to
 * Adjust and Firebase, either as a raw value and currency or from a mediation info object.
 */
package ixdefen.sgfa.innz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvatra.core.api.MCAdInfo;
import com.reyun.solar.engine.OnInitializationCallback;
import com.reyun.solar.engine.SolarEngineConfig;
import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.infos.SECustomEventModel;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every member is static and all state lives in static fields filled by initTrackEvent, so the
 * class is used without creating instances.
 */
public class TrackEventUtils {
    /**
     * Tag used by every Log call in this class, for both info and error lines.
     */
    private static final String TAG = "AppActivity";

    private static final String ADJUST_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    private static final String ADJUST_ENVIRONMENT = "production";
    private static final String SOLAR_APPKEY = "YOUR_SOLAR_APPKEY";
    /**
     * Used only to format revenue in log lines: grouping separators plus twelve fixed decimals, so
     * 1234.5 prints as "1,234.500000000000".
     */
    private static final DecimalFormat REVENUE_FORMATTER = new DecimalFormat("#,##0.000000000000");

    /**
     * These three internal names are shared keys: they appear in all three service maps, as values
     * in PRODUCT_ID_TO_EVENTID, and as keys in the purchase-count preferences.
     */
    public static final String PRODUCT_WEEK_CARD = "weekcard";
    public static final String PRODUCT_MONTH_CARD = "monthcard";
    public static final String PRODUCT_MONTH_CARD_60 = "monthcard_60";

    /**
     * Internal event name to the Adjust event token given to AdjustEvent; trackEvent and
     * trackEventPurchase send to Adjust only when the name is a key here.
     */
    private static final HashMap<String, String> adjustEventMap = new HashMap<>();
    /**
     * The key is also the Firebase event name passed to logEvent; the value is sent only as the
     * "event_id" parameter.
     */
    private static final HashMap<String, String> firebaseEventMap = new HashMap<>();
    /**
     * The value is the SolarEngine custom event name, which for purchases differs from the key;
     * the "_2" keys are reached through the repeat-purchase lookup in trackEventPurchase.
     */
    private static final HashMap<String, String> solarEngineEventMap = new HashMap<>();
    /**
     * Store product ID to internal event name; a product ID that is not a key gives null from get.
     */
    private static final HashMap<String, String> PRODUCT_ID_TO_EVENTID = new HashMap<>();

    /**
     * Set by initTrackEvent and dereferenced in addAdWatchCount, so calling addAdWatchCount before
     * initialisation throws a NullPointerException.
     */
    private static Context context;

    //记录广告观看次数
    private static final String KEY_AD_COUNT_STORE = "ad_manager_prefs";
    /**
     * Int key inside the ad_manager_prefs file that holds the running rewarded-ad count.
     */
    private static final String KEY_AD_COUNT = "ad_watch_count";
    /**
     * In-memory copy of the saved count: initTrackEvent loads it, and addAdWatchCount raises it
     * and writes it back, so the count carries over across app restarts.
     */
    private static int adWatchCount = 0;

    //记录购买次数
    private static final String KEY_PURCHASE_COUNT_PREF_NAME = "iap_purchase_records";
    /**
     * Holds one int per internal event name, counting purchases; null until initTrackEvent.
     */
    private static SharedPreferences purchaseCountSharedPreferences;

    /**
     * Null until initTrackEvent; only the raw-value trackEventAdRevenue overload checks for null
     * before use.
     */
    static FirebaseAnalytics firebaseAnalytics = null;

    static {
        // Milestone entries: addAdWatchCount builds "revvideo_" plus the current count, so Adjust
        // hears only at counts 5, 8, 10, 20, 30 and 40.
        adjustEventMap.put("revvideo_5", "sm0tjw");
        adjustEventMap.put("revvideo_8", "kgwzxx");
        adjustEventMap.put("revvideo_10", "9qwak4");
        adjustEventMap.put("revvideo_20", "1z68lh");
        adjustEventMap.put("revvideo_30", "unc06t");
        adjustEventMap.put("revvideo_40", "rvwhbv");
        adjustEventMap.put("payHalloween1", "b67u2q");
        adjustEventMap.put("payHalloween2", "6m1y0n");
        adjustEventMap.put(PRODUCT_WEEK_CARD, "2k61gs");
        adjustEventMap.put(PRODUCT_MONTH_CARD_60, "iy156n");
        adjustEventMap.put(PRODUCT_MONTH_CARD, "otlw7o");
        // The token for ad_impression is the name itself; this key is also in firebaseEventMap, so
        // one trackEvent call reaches both services.
        adjustEventMap.put("ad_impression", "ad_impression");

        // Each Firebase entry maps a name to itself, so the "event_id" parameter repeats the event
        // name.
        firebaseEventMap.put("payHalloween1", "payHalloween1");
        firebaseEventMap.put("payHalloween2", "payHalloween2");
        firebaseEventMap.put(PRODUCT_WEEK_CARD, PRODUCT_WEEK_CARD);
        firebaseEventMap.put(PRODUCT_MONTH_CARD_60, PRODUCT_MONTH_CARD_60);
        firebaseEventMap.put(PRODUCT_MONTH_CARD, PRODUCT_MONTH_CARD);
        firebaseEventMap.put("ad_impression", "ad_impression");

        // Story and progress events; the same names are listed in solarEngineEventMap, so
        // trackEvent sends each to Firebase and SolarEngine but not Adjust.
        firebaseEventMap.put("loding_start", "loding_start");
        firebaseEventMap.put("loding_end", "loding_end");
        firebaseEventMap.put("Choice_Help_Her", "Choice_Help_Her");
        firebaseEventMap.put("Choice_buy_medicine", "Choice_buy_medicine");
        firebaseEventMap.put("Choice_Stay", "Choice_Stay");
        firebaseEventMap.put("Click_anywhere_1", "Click_anywhere_1");
        firebaseEventMap.put("Click_Main_screen", "Click_Main_screen");
        firebaseEventMap.put("Click_box", "Click_box");
        firebaseEventMap.put("Click_open_1", "Click_open_1");
        firebaseEventMap.put("Click_back_1", "Click_back_1");
        firebaseEventMap.put("Click_story_1", "Click_story_1");
        firebaseEventMap.put("unlock_1", "unlock_1");
        firebaseEventMap.put("Choice_Leave_quickly", "Choice_Leave_quickly");
        firebaseEventMap.put("Choice_Play_hard", "Choice_Play_hard");
        firebaseEventMap.put("Choice_Watch_ease", "Choice_Watch_ease");
        firebaseEventMap.put("Click_shop", "Click_shop");
        firebaseEventMap.put("Buy_blueprint", "Buy_blueprint");
        firebaseEventMap.put("Click_confipm", "Click_confipm");
        firebaseEventMap.put("Click_back_2", "Click_back_2");
        firebaseEventMap.put("unlock_2", "unlock_2");
        firebaseEventMap.put("Choice_Carefully_check", "Choice_Carefully_check");
        firebaseEventMap.put("Choice_blueprint_wrong", "Choice_blueprint_wrong");
        firebaseEventMap.put("Choice_Eat_Eileen", "Choice_Eat_Eileen");
        firebaseEventMap.put("Choice_Tease_Mira", "Choice_Tease_Mira");
        firebaseEventMap.put("Choice_Eat_myself", "Choice_Eat_myself");
        firebaseEventMap.put("Click_encounter", "Click_encounter");
        firebaseEventMap.put("Click_open", "Click_open");
        firebaseEventMap.put("Click_1", "Click_1");
        firebaseEventMap.put("Click_take", "Click_take");
        firebaseEventMap.put("Click_back_3", "Click_back_3");
        firebaseEventMap.put("unlock_3", "unlock_3");
        firebaseEventMap.put("Choice_Clean_yourself", "Choice_Clean_yourself");
        firebaseEventMap.put("Choice_Ask_master", "Choice_Ask_master");
        firebaseEventMap.put("unlock_4", "unlock_4");
        firebaseEventMap.put("Choice_Persuade_Sherry", "Choice_Persuade_Sherry");
        firebaseEventMap.put("Hypnotize_Sherry", "Hypnotize_Sherry");
        firebaseEventMap.put("Choice_Aet_bossy", "Choice_Aet_bossy");
        firebaseEventMap.put("Choice_dont_need", "Choice_dont_need");
        firebaseEventMap.put("Choice_Aet_cute", "Choice_Aet_cute");
        firebaseEventMap.put("unlock_5", "unlock_5");
        firebaseEventMap.put("Choice_Openly_admire", "Choice_Openly_admire");
        firebaseEventMap.put("Choice_Record_phone", "Choice_Record_phone");
        firebaseEventMap.put("unlock_6", "unlock_6");
        firebaseEventMap.put("unlock_7", "unlock_7");
        firebaseEventMap.put("unlock_8", "unlock_8");
        firebaseEventMap.put("Choice_Compliment", "Choice_Compliment");
        firebaseEventMap.put("Choice_Reject", "Choice_Reject");
        firebaseEventMap.put("Choice_Stay", "Choice_Stay");
        firebaseEventMap.put("unlock_9", "unlock_9");

        //SolarEngine用的
        solarEngineEventMap.put("loding_start", "loding_start");
        solarEngineEventMap.put("loding_end", "loding_end");
        solarEngineEventMap.put("Choice_Help_Her", "Choice_Help_Her");
        solarEngineEventMap.put("Choice_buy_medicine", "Choice_buy_medicine");
        solarEngineEventMap.put("Choice_Stay", "Choice_Stay");
        solarEngineEventMap.put("Click_anywhere_1", "Click_anywhere_1");
        solarEngineEventMap.put("Click_Main_screen", "Click_Main_screen");
        solarEngineEventMap.put("Click_box", "Click_box");
        solarEngineEventMap.put("Click_open_1", "Click_open_1");
        solarEngineEventMap.put("Click_back_1", "Click_back_1");
        solarEngineEventMap.put("Click_story_1", "Click_story_1");
        solarEngineEventMap.put("unlock_1", "unlock_1");
        solarEngineEventMap.put("Choice_Leave_quickly", "Choice_Leave_quickly");
        solarEngineEventMap.put("Choice_Play_hard", "Choice_Play_hard");
        solarEngineEventMap.put("Choice_Watch_ease", "Choice_Watch_ease");
        solarEngineEventMap.put("Click_shop", "Click_shop");
        solarEngineEventMap.put("Buy_blueprint", "Buy_blueprint");
        solarEngineEventMap.put("Click_confipm", "Click_confipm");
        solarEngineEventMap.put("Click_back_2", "Click_back_2");
        solarEngineEventMap.put("unlock_2", "unlock_2");
        solarEngineEventMap.put("Choice_Carefully_check", "Choice_Carefully_check");
        solarEngineEventMap.put("Choice_blueprint_wrong", "Choice_blueprint_wrong");
        solarEngineEventMap.put("Choice_Eat_Eileen", "Choice_Eat_Eileen");
        solarEngineEventMap.put("Choice_Tease_Mira", "Choice_Tease_Mira");
        solarEngineEventMap.put("Choice_Eat_myself", "Choice_Eat_myself");
        solarEngineEventMap.put("Click_encounter", "Click_encounter");
        solarEngineEventMap.put("Click_open", "Click_open");
        solarEngineEventMap.put("Click_1", "Click_1");
        solarEngineEventMap.put("Click_take", "Click_take");
        solarEngineEventMap.put("Click_back_3", "Click_back_3");
        solarEngineEventMap.put("unlock_3", "unlock_3");
        solarEngineEventMap.put("Choice_Clean_yourself", "Choice_Clean_yourself");
        solarEngineEventMap.put("Choice_Ask_master", "Choice_Ask_master");
        solarEngineEventMap.put("unlock_4", "unlock_4");
        solarEngineEventMap.put("Choice_Persuade_Sherry", "Choice_Persuade_Sherry");
        solarEngineEventMap.put("Hypnotize_Sherry", "Hypnotize_Sherry");
        solarEngineEventMap.put("Choice_Aet_bossy", "Choice_Aet_bossy");
        solarEngineEventMap.put("Choice_dont_need", "Choice_dont_need");
        solarEngineEventMap.put("Choice_Aet_cute", "Choice_Aet_cute");
        solarEngineEventMap.put("unlock_5", "unlock_5");
        solarEngineEventMap.put("Choice_Openly_admire", "Choice_Openly_admire");
        solarEngineEventMap.put("Choice_Record_phone", "Choice_Record_phone");
        solarEngineEventMap.put("unlock_6", "unlock_6");
        solarEngineEventMap.put("unlock_7", "unlock_7");
        solarEngineEventMap.put("unlock_8", "unlock_8");
        solarEngineEventMap.put("Choice_Compliment", "Choice_Compliment");
        solarEngineEventMap.put("Choice_Reject", "Choice_Reject");
        solarEngineEventMap.put("Choice_Stay", "Choice_Stay");
        solarEngineEventMap.put("unlock_9", "unlock_9");

        //购买事件，第二次购买用带_2后缀的事件名
        solarEngineEventMap.put(PRODUCT_WEEK_CARD, "Buy_weekcard");
        // Looked up only when a product's purchase count is 2; for example, a second weekcard buy
        // builds "weekcard_2" and sends "Buy_weekcard_2".
        solarEngineEventMap.put(PRODUCT_WEEK_CARD + "_2", "Buy_weekcard_2");
        solarEngineEventMap.put(PRODUCT_MONTH_CARD, "Buy_monthcard");
        solarEngineEventMap.put(PRODUCT_MONTH_CARD + "_2", "Buy_monthcard_2");
        solarEngineEventMap.put(PRODUCT_MONTH_CARD_60, "Buy_monthcard(-60%)");
        solarEngineEventMap.put(PRODUCT_MONTH_CARD_60 + "_2", "Buy_monthcard(-60%)_2");
        // The Halloween packs have no "_2" entry, so every buy after the first sends the base
        // event name.
        solarEngineEventMap.put("payHalloween1", "Buy_payhalloween1");
        solarEngineEventMap.put("payHalloween2", "Buy_payhalloween2");

        // Links store product IDs to the internal event names used by all three maps and the
        // purchase counter.
        PRODUCT_ID_TO_EVENTID.put("ixdefen.sgfa.innz09", "payHalloween1");
        PRODUCT_ID_TO_EVENTID.put("ixdefen.sgfa.innz13", "payHalloween2");
        PRODUCT_ID_TO_EVENTID.put("ixdefen.sgfa.innz10", PRODUCT_WEEK_CARD);
        PRODUCT_ID_TO_EVENTID.put("ixdefen.sgfa.innz11", PRODUCT_MONTH_CARD_60);
        PRODUCT_ID_TO_EVENTID.put("ixdefen.sgfa.innz12", PRODUCT_MONTH_CARD);
    }

    /**
     * 出现激励广告观看次数加一
     */
    public static void addAdWatchCount() {
        // The count is raised before saving, so the stored value matches the event name: a stored
        // 4 becomes 5, 5 is written, and "revvideo_5" is checked.
        adWatchCount++;
        SharedPreferences sp = context.getSharedPreferences(KEY_AD_COUNT_STORE, Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_AD_COUNT, adWatchCount).apply();

        Log.i(TAG, "AdManager: Ad watched: " + adWatchCount);

        // Only exact milestones match: count 6 gives "revvideo_6", which is not a key, so no
        // milestone event fires.
        String adEventId = "revvideo_" + adWatchCount;
        //adjust按激励观看次数打卡
        if (adjustEventMap.containsKey(adEventId)) {
            // trackEvent also checks the Firebase and SolarEngine maps, but the revvideo names
            // appear only in the Adjust map, so only Adjust receives them.
            trackEvent(adEventId);
        }

        //打卡总的广告计数的事件
        trackEvent("ad_impression");
    }

    /**
     * Reads, increments and writes back, then returns the new total: the first buy returns 1 and
     * the second returns 2. apply() updates the in-memory preferences at once, so the next read
     * sees the new value.
     */
    private static int recordPurchase(String eventId) {
        int count = getPurchaseCount(eventId) + 1;

        purchaseCountSharedPreferences.edit().putInt(eventId, count).apply();
        return count;
    }

    private static int getPurchaseCount(String eventId) {
        // A product never bought reads as 0.
        int count = purchaseCountSharedPreferences.getInt(eventId, 0);
        return count;
    }

    private static void resetPurchaseCount(String eventId) {
        // Writes 0 instead of removing the key; getPurchaseCount returns 0 in both cases.
        purchaseCountSharedPreferences.edit().putInt(eventId, 0).apply();
    }

    /**
     * Builds a three-line summary of the weekcard, monthcard_60 and monthcard counts; the
     * Halloween packs are not included.
     */
    private static String getAllRecords() {
        int weekCardCount = getPurchaseCount(PRODUCT_WEEK_CARD);
        int monthCard60Count = getPurchaseCount(PRODUCT_MONTH_CARD_60);
        int monthCardCount = getPurchaseCount(PRODUCT_MONTH_CARD);

        return String.format(
                "周卡: %d次\n60月卡: %d次\n月卡: %d次",
                weekCardCount, monthCard60Count, monthCardCount
        );
    }

    private static void initSolarEngine(Context context) {
        // preInit runs before initialize, with the same app key.
        SolarEngineManager.getInstance().preInit(context, SOLAR_APPKEY);
        SolarEngineConfig config = new SolarEngineConfig.Builder().build();
        // Turns on SolarEngine debug mode for this config.
        config.setDebugModel(true);
        SolarEngineManager.getInstance().initialize(context, SOLAR_APPKEY, config,
                new OnInitializationCallback() {
                    @Override
                    public void onInitializationCompleted(int code) {
                        // 0 表示初始化成功
                        if (code == 0) {
                            // The callback runs asynchronously; trackEvent calls do not wait for
                            // it or check its result.
                            Log.i(TAG, "SolarEngine initialization successes, DistinctId=" + SolarEngineManager.getInstance().getDistinctId());
                        } else {
                            // A nonzero code is only logged; later SolarEngine tracking calls
                            // still go ahead.
                            Log.e(TAG, "SolarEngine initialization failed with code: " + code);
                        }
                    }
                });
    }

    /**
     * Order matters: the ad counter is loaded before anything can raise it, and the SolarEngine
     * and Adjust SDKs are started before any track call reaches them.
     */
    static void initTrackEvent(Context activity) {
        SharedPreferences sp = activity.getSharedPreferences(KEY_AD_COUNT_STORE, Context.MODE_PRIVATE);
        // Defaults to 0 on first run, when the preference file has no count yet.
        adWatchCount = sp.getInt(KEY_AD_COUNT, 0);

        // Every later purchase count read or write goes through this handle.
        purchaseCountSharedPreferences = activity.getSharedPreferences(KEY_PURCHASE_COUNT_PREF_NAME, Context.MODE_PRIVATE);

        // After this line firebaseAnalytics is non-null, which trackEvent and the MCAdInfo revenue
        // overload rely on without checking.
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        initSolarEngine(activity);

        // Kept only so addAdWatchCount can open the ad-count preferences later.
        context = activity;

        //初始化Adjust的SDK
        AdjustConfig config = new AdjustConfig(activity, ADJUST_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION);
        // Verbose logging is set before initSdk, so it applies from SDK start.
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.initSdk(config);
    }

    private static void regStayTimeHandler(Handler handler, int minute) {
        // Rejects zero and negative minutes, so no event is scheduled at once or with a negative
        // delay.
        if (minute <= 0) {
            Log.e(TAG, "停留时间事件的打卡，要大于1分钟");
            return;
        }
        // For example, minute 5 gives "time_5x"; %s formats the int as plain digits.
        String eventName = String.format("time_%sx", minute);
        Runnable run = () -> trackEvent(eventName);
        // The delay is minutes times 60000 ms, for example 10 minutes gives 600000 ms, counted
        // from when this method runs.
        handler.postDelayed(run, minute * 60000);
    }

    private static void trackStayEvent() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and the delayed callbacks run on that thread.
        Handler handler = new Handler();

        // Schedules eleven one-shot events at 1 to 5, then 10 to 60 minutes; nothing here removes
        // them once posted.
        regStayTimeHandler(handler, 1);
        regStayTimeHandler(handler, 2);
        regStayTimeHandler(handler, 3);
        regStayTimeHandler(handler, 4);
        regStayTimeHandler(handler, 5);
        regStayTimeHandler(handler, 10);
        regStayTimeHandler(handler, 20);
        regStayTimeHandler(handler, 30);
        regStayTimeHandler(handler, 40);
        regStayTimeHandler(handler, 50);
        regStayTimeHandler(handler, 60);
    }

    /**
     * Checks each map on its own, so one name can reach one, two or all three services; matched
     * records whether any of them took it.
     */
    static void trackEvent(String eventId) {
        Log.i(TAG, "Log event (" + eventId + ")");
        boolean matched = false;

        //将模拟事件名称，对应到具体的事件ID
        if (adjustEventMap.containsKey(eventId)) {
            String token = adjustEventMap.get(eventId);

            // A plain event with no revenue, unlike the one built in trackEventPurchase.
            AdjustEvent adjustEvent = new AdjustEvent(token);
            Adjust.trackEvent(adjustEvent);
            matched = true;
        }

        if (firebaseEventMap.containsKey(eventId)) {
            String id = firebaseEventMap.get(eventId);
            Bundle bundle = new Bundle();
            // Wall-clock milliseconds when the event is logged.
            bundle.putLong("click_time", System.currentTimeMillis());
            bundle.putString("event_id", id);

            // The Firebase event name is the key itself; the mapped value is used only in the
            // bundle.
            firebaseAnalytics.logEvent(eventId, bundle);
            Log.i(TAG, "Firebase logEvent: " + eventId + "; " + bundle);

            matched = true;
        }

        if (solarEngineEventMap.containsKey(eventId)) {
            String id = solarEngineEventMap.get(eventId);

            JSONObject att = new JSONObject();
            JSONObject pro = new JSONObject();
            // Sent with empty attribute and property objects, so only the event name carries
            // information.
            SECustomEventModel event = new SECustomEventModel(id, att, pro);
            SolarEngineManager.getInstance().track(event);

            matched = true;
        }

        //如果都没有，就报错了
        if (!matched) {
            // Logged only when no map holds the name; nothing is sent anywhere.
            Log.e(TAG, "Log event, cannot find event: " + eventId);
        }
    }

    //上报广告产生的 Revenue（收入）数据到Adjust和Firebase
    static void trackEventAdRevenue(double adLogcatRevenueValue, String adLogcatRevenueCurrency, String repUnitId) {
        // Reports a single ad's revenue from a raw value, currency and ad unit ID, always labelled
        // with the "admob_sdk" source for Adjust.
        Log.i(TAG, String.format("Report Revenue: revenue %s %s，ad Unit Id %s",
                REVENUE_FORMATTER.format(adLogcatRevenueValue), adLogcatRevenueCurrency, repUnitId));

        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
        adjustAdRevenue.setAdRevenueUnit(repUnitId);
        // Value and currency are passed through unchanged; no conversion happens here.
        adjustAdRevenue.setRevenue(adLogcatRevenueValue, adLogcatRevenueCurrency);
        Adjust.trackAdRevenue(adjustAdRevenue);

        //记录广告收入到firebase
        if (firebaseAnalytics != null) {
            Bundle adBundle = new Bundle();
            adBundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, repUnitId);
            adBundle.putDouble(FirebaseAnalytics.Param.VALUE, adLogcatRevenueValue);
            adBundle.putString(FirebaseAnalytics.Param.CURRENCY, adLogcatRevenueCurrency);
            // Uses the same "ad_impression" name as the trackEvent path, but this version carries
            // value and currency.
            firebaseAnalytics.logEvent("ad_impression", adBundle);
            Log.i(TAG, "Firebase logEvent: ad_impression; " + adBundle);
        } else {
            Log.e(TAG, "Firebase initialized FAILED.");
        }
    }

    //按聚合平台上报广告产生的 Revenue（收入）数据到Adjust和Firebase
    static void trackEventAdRevenue(MCAdInfo info) {
        // Defaults apply to any mediation ID other than 1, 2 or 4; for example, 3 is reported as
        // "UnknownPlatform" with source "publisher_sdk".
        String platform = "UnknownPlatform";
        String revenueSource = "publisher_sdk";

        int mediationId = info.getMediationId();
        if (mediationId == 1) {
            platform = "TopOn";
            revenueSource = "topon_sdk";
        } else if (mediationId == 2) {
            platform = "Max";
            revenueSource = "applovin_max_sdk";
        } else if (mediationId == 4) {
            platform = "AdMob";
            revenueSource = "admob_sdk";
        }

        //记录到Adjust
        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue(revenueSource);
        // The network, mediation placement and network placement IDs all come from the info
        // object, unlike the raw overload, which sets only the unit.
        adjustAdRevenue.setAdRevenueNetwork(info.getNetworkFirmName());
        adjustAdRevenue.setAdRevenuePlacement(info.getMediationPlacementId());
        adjustAdRevenue.setAdRevenueUnit(info.getNetworkPlacementId());
        adjustAdRevenue.setRevenue(info.getRevenue(), info.getCurrency());
        Adjust.trackAdRevenue(adjustAdRevenue);

        //上报到firebase
        Bundle adBundle = new Bundle();
        // "ad_platform" is a custom parameter holding the platform label chosen above.
        adBundle.putString("ad_platform", platform);
        adBundle.putString(FirebaseAnalytics.Param.AD_SOURCE, info.getNetworkFirmName());
        adBundle.putString(FirebaseAnalytics.Param.AD_FORMAT, info.getFormat().getLabel());
        adBundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, info.getNetworkPlacementId());
        adBundle.putDouble(FirebaseAnalytics.Param.VALUE, info.getRevenue());
        adBundle.putString(FirebaseAnalytics.Param.CURRENCY, info.getCurrency());
        // No null check here, so this needs initTrackEvent to have run.
        firebaseAnalytics.logEvent("ad_impression", adBundle);
    }

    public static void trackEventPurchase(String productId, double revenue, String currency) {
        //记录购买次数
        String eventId = PRODUCT_ID_TO_EVENTID.get(productId);
        // The count is saved before any service is called, so it includes this purchase: a first
        // buy yields 1.
        int count = recordPurchase(eventId);
        Log.i(TAG, "Log pruchase event (" + eventId + " * " + count + ")");

        // Adjust gets the purchase as its mapped event with revenue attached.
        if (adjustEventMap.containsKey(eventId)) {
            String token = adjustEventMap.get(eventId);

            AdjustEvent adjustEvent = new AdjustEvent(token);
            // Only the Adjust path carries revenue and currency; the Firebase and SolarEngine
            // events below do not.
            adjustEvent.setRevenue(revenue, currency);
            Adjust.trackEvent(adjustEvent);
            Log.i(TAG, "Log pruchase event Adjust(" + adjustEvent + ")");
        }

        // Firebase gets the same name and parameters as a trackEvent call, with no revenue.
        if (firebaseEventMap.containsKey(eventId)) {
            String id = firebaseEventMap.get(eventId);

            Bundle bundle = new Bundle();
            bundle.putLong("click_time", System.currentTimeMillis());
            bundle.putString("event_id", id);

            firebaseAnalytics.logEvent(eventId, bundle);
            Log.i(TAG, "Firebase logEvent: " + eventId + "; " + bundle);
        }

        // The count chooses the SolarEngine name: weekcard bought once uses key "weekcard" and
        // sends "Buy_weekcard"; a second time it uses "weekcard_2" and sends "Buy_weekcard_2".
        if (solarEngineEventMap.containsKey(eventId)) {
            //如果是购买多次，用带次数后缀的键查找事件名
            // A count with no suffixed event (a third card, a second Halloween pack) uses the plain one.
            String id = solarEngineEventMap.getOrDefault(count >= 2 ? eventId + "_" + count : eventId, solarEngineEventMap.get(eventId));

            // As in trackEvent, empty attribute and property objects are sent.
            JSONObject att = new JSONObject();
            JSONObject pro = new JSONObject();
            SECustomEventModel event = new SECustomEventModel(id, att, pro);

            SolarEngineManager.getInstance().track(event);
            Log.i(TAG, "Log pruchase event solarEngine(" + event + ")");
        }
    }
}
