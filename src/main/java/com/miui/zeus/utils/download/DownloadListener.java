/*
 * Receives each download's start, progress, success or failure, named by its key.
 */
package com.miui.zeus.utils.download;

public interface DownloadListener {
    void onStart(String key);

    void onProgress(String key, int progress);

    void onSuccess(String key);

    void onFail(String key, String errorMsg);
}
