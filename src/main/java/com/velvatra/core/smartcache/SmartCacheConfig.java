/*
 * Turns one JSON object per format key into immutable SmartCacheConfig values: parse reads sw,
 * min, max and a pl_ids array, and the constructor clamps the sizes and normalises the mode.
 * parseAll walks every key of an outer object and keeps each config that parses, and isEnabled
 * later decides whether a format actually uses smart caching.
 */
package com.velvatra.core.smartcache;

import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 智能缓存配置：配置项 min、max、sw、pl_ids
 */
public class SmartCacheConfig {

    public static final String TAG = "SmartCacheConfig";

    public final int min;
    public final int max;
    public final List<String> plIds;
    public final int mode;

    public SmartCacheConfig(int min, int max, int sw, List<String> plIds) {
        // Counts of zero or less become 1, so a missing min or max (parse defaults to 0) still
        // gives a positive value; e.g. min=0, max=5 gives min=1, max=5.
        this.min = min <= 0 ? 1 : min;
        this.max = max <= 0 ? 1 : max;
        // Only sw=1 gives mode 1; any other value, including the parse default 2, becomes mode 2,
        // which isEnabled treats as off.
        this.mode = sw == 1 ? 1 : 2;
        // The ids are copied and then wrapped, so later changes to the caller's list do not show
        // here; a null list gives an empty one.
        this.plIds = plIds != null ? Collections.unmodifiableList(new ArrayList<>(plIds)) : Collections.emptyList();
    }

    public static SmartCacheConfig parse(JSONObject json) {
        if (json == null) {
            return null;
        }

        int sw = json.optInt("sw", 2);
        int min = json.optInt("min", 0);
        int max = json.optInt("max", 0);

        JSONArray plIdsArray = json.optJSONArray("pl_ids");
        List<String> ids = new ArrayList<>();
        if (plIdsArray != null) {
            for (int i = 0; i < plIdsArray.length(); i++) {
                String id = plIdsArray.optString(i);
                // Empty ids are skipped, so ["a", ""] keeps only "a".
                if (id != null && !id.isEmpty()) {
                    ids.add(id);
                }
            }
        }

        return new SmartCacheConfig(min, max, sw, ids);
    }

    public static Map<String, SmartCacheConfig> parseAll(JSONObject json) {
        if (json == null) {
            Logger.debug(TAG, "parseAll: json is null");
            return Collections.emptyMap();
        }
        Map<String, SmartCacheConfig> result = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String formatKey = keys.next();
            // A key whose value is not a JSON object gives null here, parse returns null, and the
            // key is left out of the result.
            JSONObject formatJson = json.optJSONObject(formatKey);
            SmartCacheConfig cfg = parse(formatJson);
            if (cfg != null) {
                result.put(formatKey, cfg);
                Logger.debug(TAG, "parseAll: formatKey=" + formatKey
                        + ", " + cfg.toString()
                        + ", enabled=" + cfg.isEnabled()
                        + ", plIds=" + cfg.getPlIds());
            }
        }
        Logger.debug(TAG, "parseAll: total " + result.size() + " format configs parsed");
        return result;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public List<String> getPlIds() {
        return plIds;
    }

    public int getMode() {
        return mode;
    }

    public boolean isEnabled() {
        // In practice mode and plIds decide this, because the constructor already keeps min and
        // max above zero and plIds non-null.
        return mode == 1 && min > 0 && max > 0 && plIds != null && !plIds.isEmpty();
    }

    @Override
    public String toString() {
        return "SmartCacheConfig{min=" + min + ", max=" + max + ", sw=" + mode + ", plIds=" + plIds.size() + "}";
    }

}
