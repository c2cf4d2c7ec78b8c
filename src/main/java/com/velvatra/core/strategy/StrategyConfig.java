/*
 * Holds one parsed strategy response together with the time it was built. StrategyRequester
 * compares that time with ttlMillis to decide whether the config is still fresh. SdkCore keeps the
 * current instance, and the smart-cache code reads its per-format configs.
 */
package com.velvatra.core.strategy;

import com.velvatra.core.smartcache.SmartCacheConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The backend's strategy: the mediation ids, the smart-cache config per format key, and how long
 * (ttl, in seconds) it stays fresh after it was fetched.
 */
public class StrategyConfig {

    public static final long DEFAULT_TTL_SECONDS = 3600L;

    public final List<Integer> mediationIds;
    public final Map<String, SmartCacheConfig> smartCacheConfigs;
    /**
     * Milliseconds. A value of zero makes the config stale at once, because needsUpdate treats an
     * age >= ttlMillis as stale.
     */
    public final long ttlMillis;
    /**
     * Read from the clock when the object is constructed, so a parsed config counts as fetched at
     * the moment it was parsed.
     */
    public final long fetchTime;

    public StrategyConfig(List<Integer> mediationIds, Map<String, SmartCacheConfig> smartCacheConfigs, long ttlMillis) {
        this.mediationIds = mediationIds;
        this.smartCacheConfigs = smartCacheConfigs;
        this.ttlMillis = ttlMillis;
        this.fetchTime = System.currentTimeMillis();
    }

    public static StrategyConfig parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        List<Integer> ids = new ArrayList<>();
        // A missing mediation_ids array gives an empty list, while a non-integer entry makes
        // getInt throw JSONException.
        JSONArray array = root.optJSONArray("mediation_ids");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getInt(i));
            }
        }
        // ttl is read in seconds and scaled to milliseconds: 600 gives 600000, and an absent ttl
        // gives 3600000. An absent smart_cache object reaches parseAll as null.
        return new StrategyConfig(ids, SmartCacheConfig.parseAll(root.optJSONObject("smart_cache")),
                root.optLong("ttl", DEFAULT_TTL_SECONDS) * 1000L);
    }

    public List<Integer> getMediationIds() {
        return mediationIds;
    }

    public Map<String, SmartCacheConfig> getSmartCacheConfigs() {
        return smartCacheConfigs;
    }
}
