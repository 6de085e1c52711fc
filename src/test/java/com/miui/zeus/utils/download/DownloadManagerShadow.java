package com.miui.zeus.utils.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** Plays the system download manager: one row a download, moved on by {@link #update}. */
@Implements(DownloadManager.class)
public class DownloadManagerShadow {
    private static final Map<Long, Object[]> ROWS = new ConcurrentHashMap<>();
    private static final AtomicInteger QUERIES = new AtomicInteger();
    private static long lastId;

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ROWS.put(++lastId, new Object[]{DownloadManager.STATUS_PENDING, 0, "", 0, 0});
        return lastId;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        QUERIES.incrementAndGet();
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        cursor.addRow(ROWS.get(((long[]) ReflectionHelpers.getField(query, "mIds"))[0]));
        return cursor;
    }

    public static long lastId() {
        return lastId;
    }

    /** Sets the download's row, tells the observers as the system does, and waits for their queries. */
    public static void update(Context context, long id, int status, int reason, int total, int soFar)
            throws InterruptedException {
        ROWS.put(id, new Object[]{status, reason, "title", total, soFar});
        int target = QUERIES.get() + shadowOf(context.getContentResolver())
                .getContentObservers(Uri.parse("content://downloads/my_downloads")).size();
        context.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPools.EXECUTOR;
        for (int i = 0; i < 500 && (QUERIES.get() < target || pool.getActiveCount() > 0); i++) {
            Thread.sleep(10);
        }
    }
}
