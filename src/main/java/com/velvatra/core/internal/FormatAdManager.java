/*
 * Per-format front end: load, isReady and show forward to the process-wide SmartCacheManager with
 * this manager's format and its current listener.
 */
package com.velvatra.core.internal;

import android.app.Activity;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.format.FormatHelper;
import com.velvatra.core.smartcache.SmartCacheManager;

/**
 * The public ad manager of one format: each call goes to SmartCacheManager for that format.
 */
public class FormatAdManager<L extends MCAdListener> {

    public final MCAdFormat format;
    /**
     * Volatile so a listener set on one thread is seen by the next load or show, which reads it
     * once as it forwards.
     */
    public volatile L listener;

    public FormatAdManager(MCAdFormat format) {
        this.format = format;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public void load() {
        // Takes the context from SdkCore, so it relies on SdkCore.init having run. The format's
        // label is passed as the smart-cache key.
        SmartCacheManager.getInstance().loadForFormat(SdkCore.getInstance().getContext(), format, listener,
                FormatHelper.FormatKeyResolver.getFormatKey(format));
    }

    public boolean isReady() {
        return SmartCacheManager.getInstance().isReady(format);
    }

    public void show(Activity activity) {
        // The parent view and extra map are passed as null for both formats.
        SmartCacheManager.getInstance().showForFormat(format, listener, activity, null, null);
    }
}
