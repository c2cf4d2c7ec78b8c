/*
 * Downloads the URL held by a cache entry and streams the response body into ResourceCache, then
 * reports the outcome for that entry to an optional listener. The overridden hooks split the work:
 * postEvent sends request tasks to the IO executor, parseResponse stores the body and returns
 * whether the save succeeded, and the notify methods pass the original CacheEntry back to the
 * listener.
 */
package com.velvatra.core.net;

import com.velvatra.core.cache.CacheEntry;
import com.velvatra.core.cache.ResourceCache;
import com.velvatra.core.internal.SdkCore;
import com.velvatra.core.thread.ManagedTask;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.HashUtil;

import java.io.InputStream;
import java.util.Map;

public class HttpRequest extends BaseRequest {

    public CacheEntry request;

    public HttpRequest(CacheEntry r) {
        super(r.url);
        request = r;
    }

    public interface HttpListener {
        void onComplete(CacheEntry r);

        void onError(CacheEntry r, String msg);
    }

    public HttpListener listener;

    @Override
    public void postEvent(ManagedTask task) {
        // Request tasks run on the IO pool, not the caller's thread.
        ThreadManager.getInstance().executeIo(task);
    }

    public void setListener(HttpListener httpListener) {
        listener = httpListener;
    }

    // 抽象不需要实现的方法
    @Override
    public void onResponseHeader(String name, String value) {

    }

    @Override
    public boolean parseResponse(InputStream rawContent) {
        // The cache key is the entry's type plus a hash of its URL, and the save result becomes
        // this request's parse result.
        return ResourceCache.getInstance(SdkCore.getInstance().getContext()).save(request.type, HashUtil.hash(request.url), rawContent);
    }

    @Override
    public void notifyError(String url, String message) {
        // The listener is optional, so without one any error is dropped silently.
        if (listener != null) {
            // The listener gets the stored cache entry, not the url argument.
            listener.onError(request, message);
        }
    }

    @Override
    public void notifyComplete() {
        if (listener != null) {
            listener.onComplete(request);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // This request supplies no extra headers.
        return null;
    }
}
