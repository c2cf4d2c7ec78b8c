/*
 * Small working replacement for the Tencent player SDK's preloader (the SDK is not served by a
 * registry): only the members the game calls.
 * startPreload downloads up to the asked size of the URL on a background thread into
 * <cache folder>/<MD5 of the URL's protocol, host and path>/<file name>, and answers onComplete
 * or onError with its task id on the main thread.
 */
package com.tencent.rtmp.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.liteav.base.ContextUtils;
import com.tencent.rtmp.TXPlayerGlobalSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

public class TXVodPreloadManager {

    public static final String TAG = "TXVodPreloadManager";

    private static volatile TXVodPreloadManager instance;

    private final AtomicInteger nextTaskId = new AtomicInteger();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static TXVodPreloadManager getInstance(Context context) {
        ContextUtils.setApplicationContext(context);
        if (instance == null) {
            synchronized (TXVodPreloadManager.class) {
                if (instance == null) {
                    instance = new TXVodPreloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * preferredResolution is ignored, and the URL is always fetched from its first byte, whereas
     * the Tencent SDK uses it to pick one rendition of a multi-bitrate stream.
     */
    public int startPreload(String url, float preloadSizeMB, long preferredResolution, ITXVodPreloadListener listener) {
        int taskId = nextTaskId.incrementAndGet();
        new Thread(() -> {
            try {
                download(url, (long) (preloadSizeMB * 1024 * 1024), taskId);
                mainHandler.post(() -> listener.onComplete(taskId, url));
            } catch (Exception e) {
                Log.w(TAG, "preload " + taskId + " failed: " + e);
                // Every failure reports code -1 with the exception's message, whereas the Tencent
                // SDK reports its own error codes.
                mainHandler.post(() -> listener.onError(taskId, url, -1, String.valueOf(e.getMessage())));
            }
        }, "TXVodPreload-" + taskId).start();
        return taskId;
    }

    /** Downloads into a part file beside the folder, then moves it in. */
    private static void download(String address, long maxBytes, int taskId) throws Exception {
        URL url = new URL(address);
        File root = new File(TXPlayerGlobalSetting.getCacheFolderPath());
        File folder = new File(root, md5(url.getProtocol() + "://" + url.getHost() + url.getPath()));
        String name = new File(url.getPath()).getName();
        File target = new File(folder, name.isEmpty() ? "video" : name);
        File part = new File(root, folder.getName() + "-" + taskId + ".part");
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("cannot create " + root);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int n;
                // Only the first maxBytes of the response body are kept, so an HLS playlist URL
                // stores just the playlist text with none of its segments, unlike the Tencent
                // SDK's preloader.
                while (total < maxBytes && (n = in.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - total))) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                }
            }
        } finally {
            connection.disconnect();
        }
        if (!folder.isDirectory() && !folder.mkdirs() || target.exists() && !target.delete() || !part.renameTo(target)) {
            part.delete();
            throw new IOException("cannot store " + target);
        }
    }

    private static String md5(String value) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
