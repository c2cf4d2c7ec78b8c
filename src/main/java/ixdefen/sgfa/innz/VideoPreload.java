/*
 * Keeps a disk cache of preloaded videos in step with a saved record of which checksum each cached
 * folder belongs to. init must run first: it points the player SDK at the cache folder, loads the
 * folder-name-to-checksum record from SharedPreferences and gets the preload manager. preloadStart
 * names the folder by hashing the URL's base part and deletes that folder when the stored checksum
 * differs from the URL's. It then starts the preload and, on completion, stores the new checksum
 * and reports to JavaScript through JSBridge. putToCacheMap and removeFromCacheMap update the
 * in-memory map and the preferences together.
 */
package ixdefen.sgfa.innz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.liteav.base.ContextUtils;
import com.tencent.rtmp.TXPlayerGlobalSetting;
import com.tencent.rtmp.downloader.ITXVodPreloadListener;
import com.tencent.rtmp.downloader.TXVodPreloadManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class VideoPreload {
    private static final String SP_NAME = "PlayerCacheMap";
    private static final String CACHE_DIR_NAME = "PlayerCache";
    static String TAG = "AppActivity";
    static TXVodPreloadManager downloadManager;
    static Map<String, String> mCacheMap;
    static SharedPreferences mSp;
    private static MyGirlActivity activity;

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory, and stops at the
     * first failure, leaving the remaining files in place.
     */
    private static boolean deleteFileOrFolder(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteFileOrFolder(child)) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    static Thread deleteFolderByName(String folderName, DeleteCallback callback) {
        // Runs off the main thread, so the callback is posted back to the main looper and callers
        // can touch the UI from it. The thread is returned so a caller can wait for the delete.
        Thread thread = new Thread(() -> {
            // Reads the static activity, so init must have run before this thread starts.
            File playerCacheDir = new File(activity.getFilesDir(), CACHE_DIR_NAME);
            File targetFolder = new File(playerCacheDir, folderName);
            boolean success = false;
            if (targetFolder.exists() && targetFolder.isDirectory()) {
                success = deleteFileOrFolder(targetFolder);
            } else {
                Log.d(TAG, "文件夹不存在：" + targetFolder.getAbsolutePath());
                // A missing folder counts as success, so a stale record for it is still removed.
                success = true;
            }
            if (success) removeFromCacheMap(folderName);
            boolean finalSuccess = success;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    callback.onDeleteFinished(finalSuccess, folderName);
                }
            });
        });
        thread.start();
        return thread;
    }

    public static void deletePlayerCacheFolder() {
        // Uses the application context rather than the stored activity, so this works before init,
        // but it leaves the map and preferences entries untouched.
        File videoCacheDir = new File(ContextUtils.getApplicationContext().getFilesDir().getPath(), CACHE_DIR_NAME);
        if (!videoCacheDir.exists()) return;
        deleteFileOrFolder(videoCacheDir);
    }

    static Map<String, String> getCacheMap() {
        // Iterating a synchronized map needs its lock, so the copy is made under it and callers
        // get a snapshot.
        synchronized (mCacheMap) {
            return new HashMap<>(mCacheMap);
        }
    }

    static void init(MyGirlActivity activity) {
        TXPlayerGlobalSetting.setCacheFolderPath(activity.getFilesDir().getPath() + "/" + CACHE_DIR_NAME);
        TXPlayerGlobalSetting.setMaxCacheSize(2000);
        VideoPreload.activity = activity;
        mSp = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Synchronized: the delete thread, the preload callbacks and the game thread all use it.
        mCacheMap = Collections.synchronizedMap(loadMapFromSp());
        downloadManager = TXVodPreloadManager.getInstance(VideoPreload.activity);
        Log.d(TAG, "mCacheMap" + mCacheMap);
    }

    static Map<String, String> loadMapFromSp() {
        Map<String, String> resultMap = new HashMap<>();
        // Values of any stored type come back as strings through toString.
        for (Map.Entry<String, ?> entry : mSp.getAll().entrySet()) {
            resultMap.put(entry.getKey(), entry.getValue().toString());
        }
        Log.d(TAG, "从本地加载缓存Map，共" + resultMap.size() + "条记录");
        return resultMap;
    }

    static int preloadStart(String url) {
        Log.d(TAG, "preload: preloadStart: url: " + url);
        Map<String, String> videoUrlMap = Common.parseVideoUrl(url);
        String baseUrl = videoUrlMap.get("baseUrl");
        String md5 = videoUrlMap.get("paramM");
        // URLs with the same baseUrl share one folder and one map key and differ only by their
        // paramM checksum.
        String fileName = Common.stringToMd5(baseUrl);
        String localMd5 = mCacheMap.get(fileName);
        Log.d("Delete", "mCacheMap" + localMd5 + md5);
        // Drop the cached folder when the stored checksum no longer matches, before the new preload
        // writes into that folder
        if (localMd5 != null && !Objects.equals(localMd5, md5)) {
            Thread delete = deleteFolderByName(Common.stringToMd5(baseUrl), (success, name) -> {
                if (success) {
                    Log.d("Delete", "文件夹" + name + "删除成功");
                } else {
                    Log.e("Delete", "文件夹" + name + "删除失败");
                }
            });
            try {
                // Blocks the caller until the delete finishes, so the preload never writes into a
                // folder being removed. The log callback is posted to the main looper and may run
                // later. On interrupt the flag is restored and the preload still starts.
                delete.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Returns the SDK task id, which the JavaScript callbacks also receive so they can be
        // matched to this call.
        return downloadManager.startPreload(url, 2000f, 1920 * 1080, new ITXVodPreloadListener() {
            @Override
            public void onComplete(int taskId, String url) {
                Log.d(TAG, "preload: onComplete: url: " + taskId + url);
                // The checksum is recorded only on success, so after a failed preload the next
                // call finds no record and deletes nothing.
                putToCacheMap(fileName, md5);
                JSBridge.callJSCallback("videoPreloadCb", "onComplete", String.valueOf(taskId), url);
            }

            @Override
            public void onError(int taskId, String url, int code, String msg) {
                JSBridge.callJSCallback("videoPreloadCb", "onError", String.valueOf(taskId), url, String.valueOf(code), msg);
                Log.d(TAG, "preload: onError: url: " + url + ", code: " + code + ", msg: " + msg);
            }
        });
    }

    static void putToCacheMap(String fileName, String md5) {
        mCacheMap.put(fileName, md5);
        // The in-memory map is updated at once, while apply writes the preferences asynchronously.
        mSp.edit().putString(fileName, md5).apply();
        Log.d(TAG, "添加缓存记录：" + fileName + " -> " + md5);
    }

    static void removeFromCacheMap(String fileName) {
        // The preferences are only edited when the key was present.
        if (mCacheMap.containsKey(fileName)) {
            mCacheMap.remove(fileName);
            mSp.edit().remove(fileName).apply();
            Log.d(TAG, "移除缓存记录：" + fileName);
        }
    }

    /**
     * Called on the main thread once the background delete ends.
     */
    interface DeleteCallback {
        void onDeleteFinished(boolean success, String folderName);
    }
}
