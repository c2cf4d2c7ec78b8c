/*
 * Builds a JSON report of one load attempt on the calling thread and posts it to the backend's
 * /stats path from the tracking pool. The caller never waits on the network and does not see
 * failures: a JSON error drops the report, and an I/O error is only logged.
 */
package com.velvatra.core.stats;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.internal.SdkCore;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one load report to the backend's /stats address, from the tracking pool.
 */
public class AdStatsReporter {

    public static final String TAG = "MCAdStatsReporter";

    public static void report(MCAdFormat format, String failReason, int requestType, int validCacheCount,
                              boolean duplicate, String existingFailReason) {
        // Read at call time, so the target is fixed before the task runs.
        String backend = SdkCore.getInstance().getBackendUrl();
        String body;
        try {
            // JSONObject.put with a null value removes the key, so a null failReason or app id is
            // left out of the body instead of being sent as null.
            body = new JSONObject()
                    .put("app_id", SdkCore.getInstance().appId)
                    .put("format", format.getLabel())
                    .put("fail_reason", failReason)
                    .put("request_type", requestType)
                    .put("valid_cache", validCacheCount)
                    .put("duplicate", duplicate)
                    .put("existing_fail_reason", existingFailReason)
                    .toString();
        } catch (JSONException e) {
            // Nothing is sent when the body cannot be built.
            return;
        }
        ThreadManager.getInstance().executeTracking(() -> {
            HttpURLConnection connection = null;
            try {
                // The path is appended as-is to the base URL read from SdkCore.
                connection = (HttpURLConnection) new URL(backend + "/stats").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Writing the body sends the POST; getResponseCode then waits for the reply so the
                // log can include the status.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                Logger.debug(TAG, "report " + body + " -> " + connection.getResponseCode());
            } catch (IOException e) {
                Logger.debug(TAG, "report failed: " + e);
            } finally {
                // Disconnected on every path, including failures.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}
