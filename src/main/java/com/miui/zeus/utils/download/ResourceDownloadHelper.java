/*
 * Starts downloads through the system DownloadManager and reports their progress and outcome to a
 * per-call ResultCallback and to static DownloadListener objects. tryDownloadWithCallback enqueues
 * a request, records the URL-to-id pair in pendingDownloads and registers a DownloadObserver on
 * the downloads content URI. Each change notification runs queryDownloadStatus on
 * ThreadPools.EXECUTOR, which reads the row for that id and turns its status into start, progress,
 * success or failure notifications. On success or failure the notify methods drop the URL from
 * pendingDownloads and unregister the observer, so the same URL can be enqueued again later;
 * errorReasons turns DownloadManager reason codes into text.
 */
package com.miui.zeus.utils.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.callback.ResultCallback;
import com.miui.zeus.utils.callback.ResultCallbacks;
import com.miui.zeus.utils.task.SafeTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceDownloadHelper {
    /**
     * Created lazily by getInstance; the Context passed on the first call is the one kept for
     * every later call.
     */
    private static volatile ResourceDownloadHelper instance;
    private static final String TAG = "ResourceDownloadHelper";

    private Context context;
    private DownloadManager downloadManager;
    /**
     * Maps each download URL to its DownloadManager id while the download is in flight; static, so
     * it is shared across instances and outlives them.
     */
    private static Map<String, Long> pendingDownloads = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the notify methods iterate a snapshot without locking while addListener or
     * removeListener change the list.
     */
    private static List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Keys are reason codes as decimal strings, because queryDownloadStatus converts COLUMN_REASON
     * to a String before the lookup.
     */
    private static Map<String, String> errorReasons = new HashMap<>();


    private ResourceDownloadHelper(Context context) {
        this.context = context;
        initErrorReasons();
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls ignore their context
     * argument.
     */
    public static synchronized ResourceDownloadHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceDownloadHelper(context);
        }
        return instance;
    }

    /**
     * Registering the same listener twice has no effect; the lock keeps the contains-then-add
     * check atomic against other add or remove calls.
     */
    public static void addListener(DownloadListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(DownloadListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * 尝试通过系统下载管理器下载文件
     *
     * @param downloadUrl 下载链接
     */
    public boolean tryDownload(String downloadUrl, int allowedNetworkTypes, Uri destination) {
        // Delegates with no callback of its own, so the outcome reaches the caller only through
        // the return value and the static listeners.
        return tryDownloadWithCallback(downloadUrl, allowedNetworkTypes, destination, null);
    }

    /**
     * 尝试通过系统下载管理器下载文件
     *
     * @param downloadUrl 下载链接
     * @param callback    下载结果回调
     */
    public boolean tryDownloadWithCallback(String downloadUrl, int allowedNetworkTypes, Uri destination, ResultCallback callback) {
        // The wrapped callback is used for every report below, including the early failures, in
        // place of the raw argument.
        ResultCallback stubCallback = ResultCallbacks.wrap(callback);
        if (TextUtils.isEmpty(downloadUrl)) {
            Logger.w(TAG, "tryDownloadBySystemDownloadManager appDownloadUrl is empty, skip");
            stubCallback.onFailure("url_empty");
            return false;
        }
        Logger.d(TAG, "tryDownloadBySystemDownloadManager,appDownloadUrl:" + downloadUrl);
        // A URL already in flight returns true without enqueuing again or registering another
        // observer; the new callback is not attached, so only the first caller's callback hears
        // the outcome.
        if (pendingDownloads.containsKey(downloadUrl)) {
            return true;
        }
        try {
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The URL doubles as the title, and the system notification is hidden for this
            // download.
            request.setTitle(downloadUrl);
            request.setAllowedNetworkTypes(allowedNetworkTypes);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationUri(destination);

            long downloadId = downloadManager.enqueue(request);
            // Recorded only after enqueue returns, so an exception from enqueue leaves no entry
            // behind.
            pendingDownloads.put(downloadUrl, downloadId);

            DownloadObserver notifyObserver = new DownloadObserver(downloadUrl, downloadId, stubCallback);
            // Watches the whole my_downloads tree with descendants, so the observer wakes for
            // changes to any row there; queryDownloadStatus filters down to its own id.
            context.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, notifyObserver);
            return true;
        } catch (Exception e) {
            Log.e(Logger.tag(TAG), "tryDownloadBySystemDownloadManager exception");
            e.printStackTrace();
            // The failure reason is the exception's simple class name, e.g.
            // "IllegalArgumentException".
            stubCallback.onFailure(e.getClass().getSimpleName());
        }
        return false;
    }

    /**
     * Runs before listeners are told of success or failure, so a listener that retries the same
     * URL from its callback gets a fresh enqueue.
     */
    private void removeDownloadKey(String downloadKey) {
        Logger.d(TAG, "clean the download of key:" + downloadKey);
        pendingDownloads.remove(downloadKey);
    }

    /**
     * Each listener call sits in its own try, so one throwing listener does not stop the others.
     */
    private void notifyDownloadProgress(String key, int progress) {
        Logger.d(TAG,String.format("onDownloadingProgress, key:%s, progress:%d", key, progress));
        for (DownloadListener listener : listeners) {
            try {
                listener.onProgress(key, progress);
            } catch (Exception e) {
                Log.e(Logger.tag(TAG), "onDownloadingProgress exception", e);

            }
        }
    }

    private void notifyDownloadStart(String key) {
        Logger.d(TAG, String.format("onDownloadStart, key:%s", key));
        for (DownloadListener listener : listeners) {
            try {
                listener.onStart(key);
            } catch (Exception e) {
                Log.e(Logger.tag(TAG), "onDownloadStart exception");

            }
        }
    }

    /**
     * Cleanup comes before the listener loop; after unregistering, this observer receives no more
     * change notifications.
     */
    private void notifyDownloadSuccess(String key, ContentObserver observer) {
        removeDownloadKey(key);
        context.getContentResolver().unregisterContentObserver(observer);
        Logger.d(TAG,String.format("onDownloadSuccess, key:%s", key));
        for (DownloadListener listener : listeners) {
            try {
                listener.onSuccess(key);
            } catch (Exception e) {
                Log.e(Logger.tag(TAG),"onDownloadSuccess exception");

            }
        }
    }

    /**
     * Same cleanup as success; errorMsg is text from errorReasons, "UNKNOWN ERROR" or "Download
     * removed".
     */
    private void notifyDownloadFail(String key, String errorMsg, ContentObserver observer) {
        removeDownloadKey(key);
        context.getContentResolver().unregisterContentObserver(observer);
        Logger.d(TAG,String.format("onDownloadFail, key:%s", key));
        for (DownloadListener listener : listeners) {
            try {
                listener.onFail(key, errorMsg);
            } catch (Exception e) {
                Log.e(Logger.tag(TAG),"onDownloadFail exception");

            }
        }
    }

    /**
     * One observer per enqueued download; started makes the start event fire at most once, and
     * finished stops all handling once a final state is seen.
     */
    private class DownloadObserver extends ContentObserver {
        private String key;
        private long downloadId;
        private ResultCallback callback;
        private boolean started;
        private boolean finished;

        public DownloadObserver(String key, long downloadId) {
            this(key, downloadId, null);
        }

        public DownloadObserver(String key, long downloadId, ResultCallback callback) {
            // A null Handler means onChange is delivered on the thread that dispatches the
            // notification, which is why the query is moved to the executor.
            super(null);
            this.key = key;
            this.downloadId = downloadId;
            this.callback = callback;
            Logger.d(TAG,String.format("DownloadObserver key:%s, downloadId:%d", this.key, this.downloadId));
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.d(TAG,"DownloadObserver " + downloadId + " Download " + uri + " updated");
            // Several notifications can queue several tasks; queryDownloadStatus runs them one at
            // a time.
            ThreadPools.EXECUTOR.execute(new SafeTask(TAG,"onChange exception") {
                @Override
                protected void execute() {
                    queryDownloadStatus(callback);
                }
            });
        }

        /**
         * Synchronized on the observer so queued tasks run in turn; the finished check drops tasks
         * that arrive after a final state.
         */
        private synchronized void queryDownloadStatus(ResultCallback callback) {
            if (finished) {
                return;
            }
            Cursor cursor = null;
            try {
                ResultCallback stubCallback = ResultCallbacks.wrap(callback);
                // 查询下载状态
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                cursor = downloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                    int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    // Stored as a string so it can be looked up in errorReasons.
                    String reason = String.valueOf(cursor.getInt(reasonIndex));
                    cursor.getString(titleIndex);
                    int totalSize = cursor.getInt(totalIndex);
                    int downloadedSize = cursor.getInt(downloadedIndex);


                    // Integer percent rounded down, e.g. 3500 of 10000 bytes gives 35; a total
                    // that is zero or negative gives 0.
                    int progress = totalSize > 0 ? (int) (100 * (double) downloadedSize / totalSize) : 0;
                    Logger.d(TAG,String.format("Downloading key:%s, downloadId:%d, progress:%d, totalSize:%d, downloadedSize:%d",
                            key, downloadId, progress, totalSize, downloadedSize));
                    // A code missing from the map becomes "UNKNOWN ERROR"; the text is used only
                    // in the paused and failed paths.
                    String errReason = errorReasons.get(reason);
                    if (!errorReasons.containsKey(reason)) {
                        errReason = "UNKNOWN ERROR";
                    }
                        int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (downloadStatus) {
                        case DownloadManager.STATUS_PENDING:
                            Logger.d(TAG,"Downloading STATUS_PENDING");
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            Logger.d(TAG,"Downloading STATUS_PAUSED, reason:" + errReason);
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            Logger.d(TAG,"Downloading STATUS_RUNNING");
                            // Start fires on the first running update that shows bytes: a positive
                            // percent, or any bytes when the total is not positive. E.g. 50 of
                            // 10000 bytes gives progress 0, so start waits for at least 100 bytes
                            // (1%).
                            if (!started && (progress > 0 || totalSize <= 0 && downloadedSize > 0)) {
                                notifyDownloadStart(key);
                                started = true;
                            }
                            // Progress is sent on every running update, even before start fired,
                            // so listeners can see onProgress(key, 0) ahead of onStart.
                            notifyDownloadProgress(key, progress);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // Set before any callback, so tasks queued behind this one return at
                            // once.
                            finished = true;
                            stubCallback.onSuccess();
                            notifyDownloadSuccess(key, this);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            Logger.w(TAG,"Downloading STATUS_FAILED, reason:" + errReason);
                            finished = true;
                            stubCallback.onFailure(errReason);
                            notifyDownloadFail(key, errReason, this);
                            break;
                        default:
                            Logger.d(TAG,"download status " + downloadStatus + ", " + progress + ", " + errReason);
                            break;

                    }
                } else if (cursor != null) {
                    // 下载已被用户或系统移除
                    finished = true;
                    // A cursor with no row means the id no longer exists in DownloadManager; this
                    // is reported as a failure.
                    stubCallback.onFailure("Download removed");
                    notifyDownloadFail(key, "Download removed", this);
                }
            } catch (Exception e) {
                // Query errors are only logged; finished stays false, so the next change
                // notification queries again.
                Log.e(Logger.tag(TAG), "queryDownloadStatus ", e);
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * Holds both ERROR_ codes, read for failed downloads, and PAUSED_ codes, read for paused ones,
     * since COLUMN_REASON carries either kind depending on status.
     */
    private void initErrorReasons() {
        errorReasons.put(String.valueOf(DownloadManager.ERROR_FILE_ERROR), "File error");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_UNHANDLED_HTTP_CODE), "HTTP code error");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_HTTP_DATA_ERROR), "HTTP data error");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_TOO_MANY_REDIRECTS), "Too many redirections");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_INSUFFICIENT_SPACE), "Not enough storage space");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_DEVICE_NOT_FOUND), "Could not find device");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_CANNOT_RESUME), "Can not resume");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_FILE_ALREADY_EXISTS), "File already exists");
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_WAITING_TO_RETRY), "Interrupted, try again");
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_WAITING_FOR_NETWORK), "Could not connect to the network");
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_QUEUED_FOR_WIFI), "Could not connect to Wi-Fi");
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_UNKNOWN), "An unknown error occurred");

    }
}
