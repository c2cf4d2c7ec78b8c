/*
 * Holds state the rest of the SDK reads from one place. init copies the application context and
 * keys and reads the backend URL from the manifest meta-data. setStrategyConfig stores the latest
 * strategy, and post hands work to ThreadManager.postMain. The fields are volatile, so values set
 * during init on one thread are seen by pool threads.
 */
package com.velvatra.core.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.Logger;

/**
 * Process-wide SDK state: the application context, the app's keys, the backend address from the
 * manifest's meta-data and the latest strategy.
 */
public class SdkCore {

    public static final String TAG = "MCSdkCore";
    public static final String META_BACKEND_URL = "com.velvatra.backend_url";

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    public static volatile SdkCore instance;

    public volatile Context context;
    public volatile String appId;
    public volatile String appKey;
    public volatile String backendUrl;
    /**
     * Null until setStrategyConfig is called.
     */
    public volatile StrategyConfig strategyConfig;

    public static SdkCore getInstance() {
        if (instance == null) {
            synchronized (SdkCore.class) {
                if (instance == null) {
                    instance = new SdkCore();
                }
            }
        }
        return instance;
    }

    public void init(Context context, String appId, String appKey) {
        // Keeps the application context so the singleton never holds an activity.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        try {
            ApplicationInfo info = this.context.getPackageManager()
                    .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing bundle or a missing key both leave backendUrl null.
            backendUrl = info.metaData != null ? info.metaData.getString(META_BACKEND_URL) : null;
        } catch (PackageManager.NameNotFoundException e) {
            backendUrl = null;
        }
        Logger.debug(TAG, "init: appId=" + appId + ", backend=" + backendUrl);
    }

    public Context getContext() {
        return context;
    }

    public String getBackendUrl() {
        return backendUrl;
    }

    public StrategyConfig getStrategyConfig() {
        return strategyConfig;
    }

    public void setStrategyConfig(StrategyConfig config) {
        strategyConfig = config;
    }

    public void post(Runnable task) {
        ThreadManager.getInstance().postMain(task);
    }
}
