/*
 * Small working replacement for the Tencent player SDK's preloader (the SDK is not served by a
 * registry): only the members the game calls.
 */
package com.tencent.rtmp.downloader;

public interface ITXVodPreloadListener {

    void onComplete(int taskId, String url);

    void onError(int taskId, String url, int code, String msg);
}
