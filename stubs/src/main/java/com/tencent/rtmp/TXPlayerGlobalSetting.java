/*
 * Small working replacement for the Tencent player SDK's preloader (the SDK is not served by a
 * registry): only the members the game calls.
 */
package com.tencent.rtmp;

public class TXPlayerGlobalSetting {

    private static volatile String cacheFolderPath;
    private static volatile int maxCacheSize;

    public static void setCacheFolderPath(String path) {
        cacheFolderPath = path;
    }

    public static String getCacheFolderPath() {
        return cacheFolderPath;
    }

    /** In MB. */
    public static void setMaxCacheSize(int sizeMB) {
        // Stored but never read, so no cache limit ever applies, unlike the Tencent player SDK.
        maxCacheSize = sizeMB;
    }
}
