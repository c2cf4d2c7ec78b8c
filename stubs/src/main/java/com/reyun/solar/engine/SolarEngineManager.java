/*
 * Stand-in for the SolarEngine SDK (not served by a registry): only the members the game calls.
 * initialize answers code 0 and gives the install a random distinct id; track logs the event
 * under the tag "SolarEngine".
 */
package com.reyun.solar.engine;

import android.content.Context;
import android.util.Log;

import com.reyun.solar.engine.infos.SECustomEventModel;

import java.util.UUID;

public class SolarEngineManager {

    public static final String TAG = "SolarEngine";

    private static final SolarEngineManager INSTANCE = new SolarEngineManager();

    private String distinctId;

    public static SolarEngineManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only logs the key, while the SolarEngine SDK does its early setup here.
     */
    public void preInit(Context context, String appKey) {
        Log.d(TAG, "preInit " + appKey);
    }

    public void initialize(Context context, String appKey, SolarEngineConfig config, OnInitializationCallback callback) {
        distinctId = UUID.randomUUID().toString();
        callback.onInitializationCompleted(0);
    }

    public String getDistinctId() {
        return distinctId;
    }

    public void track(SECustomEventModel event) {
        Log.i(TAG, "track " + event.eventName + " " + event.attributes + " " + event.properties);
    }
}
