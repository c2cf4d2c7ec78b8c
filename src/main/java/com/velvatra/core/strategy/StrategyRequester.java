/*
 * Coalesces strategy fetches. request answers a fresh config at once on the caller's thread.
 * Otherwise it queues the callback under the object lock and, if no fetch is running, starts one
 * HTTP request on the network pool. The response body becomes a StrategyConfig, which is stored on
 * SdkCore. finish then hands that config, or the error message, to every queued callback and
 * clears the list and the fetching flag, so the next stale request starts a new fetch.
 */
package com.velvatra.core.strategy;

import android.content.Context;

import com.velvatra.core.internal.SdkCore;
import com.velvatra.core.net.BaseRequest;
import com.velvatra.core.thread.ManagedTask;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answers a strategy that is still fresh at once; otherwise fetches one from the backend (one fetch
 * at a time) and answers every waiting callback once.
 */
public class StrategyRequester {

    public static final String TAG = "MCStrategyRequester";

    /**
     * Created lazily with double-checked locking; volatile makes the published instance visible to
     * other threads. getInstance never reads its context argument.
     */
    public static volatile StrategyRequester instance;

    public final List<StrategyCallback> callbacks = new ArrayList<>();
    /**
     * True from the first stale request until finish runs; it is only read or written under this
     * object's lock.
     */
    public boolean fetching;

    public interface StrategyCallback {
        void onSuccess(StrategyConfig config);

        void onFailure(String failReason);
    }

    public static StrategyRequester getInstance(Context context) {
        if (instance == null) {
            synchronized (StrategyRequester.class) {
                if (instance == null) {
                    instance = new StrategyRequester();
                }
            }
        }
        return instance;
    }

    public boolean needsUpdate(StrategyConfig config) {
        // A null config always needs an update. Example: fetched at t=1000 with ttlMillis 3600000,
        // the config is fresh through t=3600999 and stale from t=3601000.
        return config == null || System.currentTimeMillis() - config.fetchTime >= config.ttlMillis;
    }

    public synchronized void addCallback(StrategyCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void request(StrategyConfig config, StrategyCallback callback) {
        if (!needsUpdate(config)) {
            if (callback != null) {
                callback.onSuccess(config);
            }
            return;
        }
        // The check and the set share one lock, so concurrent stale requests start only one fetch.
        // Later callers are only added to the waiting list.
        synchronized (this) {
            addCallback(callback);
            if (fetching) {
                return;
            }
            fetching = true;
        }
        SdkCore core = SdkCore.getInstance();
        String url = core.getBackendUrl() + "/strategy?app_id=" + core.appId;
        Logger.debug(TAG, "fetching strategy: " + url);
        new BaseRequest(url) {
            StrategyConfig fetched;

            @Override
            public void postEvent(ManagedTask task) {
                ThreadManager.getInstance().executeNetwork(task);
            }

            @Override
            public void onResponseHeader(String name, String value) {
            }

            @Override
            public boolean parseResponse(InputStream rawContent) {
                try {
                    // Reads the whole stream into memory and decodes it as UTF-8 before parsing.
                    // I/O or JSON errors are logged and make this method return false.
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = rawContent.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                    fetched = StrategyConfig.parse(body.toString(StandardCharsets.UTF_8.name()));
                    return true;
                } catch (IOException | org.json.JSONException e) {
                    Logger.debug(TAG, "strategy parse failed: " + e);
                    return false;
                }
            }

            @Override
            public void notifyError(String url, String message) {
                finish(null, message);
            }

            @Override
            public void notifyComplete() {
                // The config is stored on SdkCore before any callback runs, so callbacks already
                // find it there.
                core.setStrategyConfig(fetched);
                finish(fetched, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                return null;
            }
        }.start();
    }

    private void finish(StrategyConfig config, String failReason) {
        List<StrategyCallback> waiting;
        // The list is copied and cleared under the lock, and the callbacks run outside it. A
        // callback may therefore call request again and start a fresh fetch without deadlock.
        synchronized (this) {
            fetching = false;
            waiting = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (StrategyCallback callback : waiting) {
            if (config != null) {
                callback.onSuccess(config);
            } else {
                callback.onFailure(failReason);
            }
        }
    }
}
