/*
 * Template for one GET request. Subclasses choose where the work runs through postEvent and supply
 * the headers. perform drives a fixed sequence: connect, check the status, pass on the headers,
 * parse the body, then report. For HTTP and I/O failures each run ends in exactly one call to
 * notifyComplete or notifyError, and the connection is always disconnected.
 */
package com.velvatra.core.net;

import com.velvatra.core.thread.ManagedTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An HTTP GET. start() hands a task to postEvent; the task connects, passes the response headers
 * and body on, and ends in notifyComplete or notifyError.
 */
public abstract class BaseRequest {

    /**
     * Applies to connecting and to each read, in milliseconds.
     */
    public static final int TIMEOUT_MS = 10000;

    public final String url;

    public BaseRequest(String url) {
        this.url = url;
    }

    public abstract void postEvent(ManagedTask task);

    public abstract void onResponseHeader(String name, String value);

    public abstract boolean parseResponse(InputStream rawContent);

    public abstract void notifyError(String url, String message);

    public abstract void notifyComplete();

    public abstract Map<String, String> getHeaders();

    /**
     * Does no network work itself; perform runs wherever postEvent runs the task.
     */
    public void start() {
        postEvent(new ManagedTask() {
            @Override
            public void doWork() {
                perform();
            }
        });
    }

    public final void perform() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Headers must be set before getResponseCode, which opens the connection;
            // HttpURLConnection rejects request properties after that.
            Map<String, String> headers = getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 ends here, and the subclass gets neither headers nor
            // body. Example: a 404 gives notifyError(url, "HTTP 404").
            if (code < 200 || code >= 300) {
                notifyError(url, "HTTP " + code);
                return;
            }
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, so skipping it leaves
                // subclasses with named headers only.
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        onResponseHeader(field.getKey(), value);
                    }
                }
            }
            boolean parsed;
            // The body stream is closed before notifyComplete or notifyError runs, so the subclass
            // must finish reading inside parseResponse.
            try (InputStream in = connection.getInputStream()) {
                parsed = parseResponse(in);
            }
            if (parsed) {
                notifyComplete();
            } else {
                // A false from parseResponse counts as a failure even after a 2xx status.
                notifyError(url, "response not handled");
            }
        } catch (IOException e) {
            // Covers a malformed URL, timeouts, and read or close failures; the message is the
            // exception's toString.
            notifyError(url, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
