/*
 * Writes streams to files in per-type folders under the app's cache directory, through one
 * process-wide instance.
 */
package com.velvatra.core.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files under &lt;cache dir&gt;/velvatra/&lt;type&gt;/&lt;key&gt;.
 */
public class ResourceCache {

    public static final String TAG = "MCResourceCache";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile ResourceCache instance;

    public final File root;

    public ResourceCache(Context context) {
        root = new File(context.getCacheDir(), "velvatra");
    }

    public static ResourceCache getInstance(Context context) {
        if (instance == null) {
            synchronized (ResourceCache.class) {
                if (instance == null) {
                    // Uses the application context so the singleton holds no activity; the first
                    // caller's context fixes the root.
                    instance = new ResourceCache(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public File getFile(String type, String key) {
        return new File(new File(root, type), key);
    }

    /**
     * Copies the stream to the file in 8 KB chunks and overwrites any file with the same key. It
     * never closes the stream, which stays the caller's to close. It returns false if the folder
     * cannot be made or a write fails.
     */
    public boolean save(String type, String key, InputStream in) {
        File file = getFile(type, key);
        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "save failed: " + file, e);
            // Removes the partly written file so no truncated copy is left under that key.
            file.delete();
            return false;
        }
    }
}
