package com.miui.zeus.utils.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** Plays the system download manager: one row a download, moved on by {@link #update}. */
@Implements(DownloadManager.class)
public class DownloadManagerShadow {
    /**
     * One row per id: status, reason, title, total, bytes so far, in the query's column order.
     */
    private static final Map<Long, Object[]> ROWS = new ConcurrentHashMap<>();
    private static long lastId;

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        // A new download starts pending with no bytes.
        ROWS.put(++lastId, new Object[]{DownloadManager.STATUS_PENDING, 0, "", 0, 0});
        return lastId;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        // Reads the query's first id by reflection; a missing row yields an empty cursor, as for a
        // removed download.
        Object[] row = ROWS.get(((long[]) ReflectionHelpers.getField(query, "mIds"))[0]);
        if (row != null) {
            cursor.addRow(row);
        }
        return cursor;
    }

    public static long lastId() {
        return lastId;
    }

    /** Sets the download's row and tells the observers. */
    public static void update(Context context, long id, int status, int reason, int total, int soFar)
            throws InterruptedException {
        ROWS.put(id, new Object[]{status, reason, "title", total, soFar});
        // Empty list: only observers registered now are told.
        tell(context, id, Collections.<ContentObserver>emptyList());
    }

    /** Drops the download's row, as when the user removes the download, and tells the observers. */
    public static void remove(Context context, long id) throws InterruptedException {
        ROWS.remove(id);
        tell(context, id, Collections.<ContentObserver>emptyList());
    }

    public static List<ContentObserver> observers(Context context) {
        return new ArrayList<>(shadowOf(context.getContentResolver())
                .getContentObservers(Uri.parse("content://downloads/my_downloads")));
    }

    /** Tells the observers of the download's change as the system does, and those given (a change that reached them
     * earlier), and waits for their queries to end. */
    public static void tell(Context context, long id, List<ContentObserver> earlier) throws InterruptedException {
        Uri uri = Uri.parse("content://downloads/my_downloads/" + id);
        // Waiting counts tasks finished on ThreadPools.EXECUTOR; newCachedThreadPool returns a
        // ThreadPoolExecutor, so the cast holds.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPools.EXECUTOR;
        // Counted before notifying, one task per observer told, e.g. 3 done, 1 earlier, 1
        // registered gives target 5.
        long target = pool.getCompletedTaskCount() + earlier.size() + observers(context).size();
        for (ContentObserver observer : earlier) {
            // Earlier observers are called directly, ahead of the current change.
            observer.onChange(false, uri);
        }
        context.getContentResolver().notifyChange(uri, null);
        // Polls every 10 ms for at most 500 tries, about 5 s, and returns quietly on timeout.
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < target; i++) {
            Thread.sleep(10);
        }
    }
}
