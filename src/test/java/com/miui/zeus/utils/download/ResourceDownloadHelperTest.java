/*
 * Checks how ResourceDownloadHelper reports downloads to its static listeners and per-download
 * callbacks, using DownloadManagerShadow rows to move each download on. Every listener and
 * callback call is written into one ordered list, heard. Each test compares the whole list, so
 * both the content and the order are checked.
 */
package com.miui.zeus.utils.download;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.miui.zeus.utils.callback.ResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadManagerShadow.class)
public class ResourceDownloadHelperTest {
    private static final Uri DESTINATION = Uri.parse("file:///sdcard/res.zip");
    /**
     * A thread-safe list, since reports are made on the shared pool's threads while the test
     * thread reads the list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final DownloadListener listener = new DownloadListener() {
        public void onStart(String key) { heard.add("start"); }
        public void onProgress(String key, int progress) { heard.add(progress + "%"); }
        public void onSuccess(String key) { heard.add("success"); }
        public void onFail(String key, String errorMsg) { heard.add("fail " + errorMsg); }
    };
    private final ResultCallback callback = new ResultCallback() {
        public void onSuccess() { heard.add("callback success"); }
        public void onFailure(String reason) { heard.add("callback " + reason); }
    };
    private Context context;
    private ResourceDownloadHelper helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears the helper singleton so each test starts with no downloads known from an earlier
        // test.
        ReflectionHelpers.setStaticField(ResourceDownloadHelper.class, "instance", null);
        helper = ResourceDownloadHelper.getInstance(context);
        ResourceDownloadHelper.addListener(listener);
    }

    @After
    public void tearDown() {
        // Listeners are held statically, so one left registered would keep hearing later tests'
        // downloads.
        ResourceDownloadHelper.removeListener(listener);
    }

    /**
     * Asserts that the helper accepted the download and returns the id the shadow handed out for
     * it.
     */
    private long download(String url, ResultCallback resultCallback) {
        assertTrue(helper.tryDownloadWithCallback(url, DownloadManager.Request.NETWORK_WIFI, DESTINATION, resultCallback));
        return DownloadManagerShadow.lastId();
    }

    @Test
    public void downloadReportsSuccessAndFailureToCallback() throws Exception {
        // ERROR_FILE_ERROR becomes the text File error; in both cases the callback hears before
        // the listener.
        DownloadManagerShadow.update(context, download("https://example.com/d1", callback), STATUS_SUCCESSFUL, 0, 10, 10);
        DownloadManagerShadow.update(context, download("https://example.com/d2", callback), STATUS_FAILED,
                DownloadManager.ERROR_FILE_ERROR, 0, 0);
        assertEquals(Arrays.asList("callback success", "success", "callback File error", "fail File error"), heard);
    }

    @Test
    public void emptyUrlFailsAndPendingUrlIsNotDownloadedTwice() {
        // An empty url is refused before any enqueue and is reported to the callback as url_empty.
        assertFalse(helper.tryDownloadWithCallback("", DownloadManager.Request.NETWORK_WIFI, DESTINATION, callback));
        assertEquals(Arrays.asList("callback url_empty"), heard);
        long id = download("https://example.com/pending", null);
        // The same url, still pending, is reported as accepted but is not enqueued again, so
        // lastId stays the same.
        assertTrue(helper.tryDownload("https://example.com/pending", DownloadManager.Request.NETWORK_WIFI, DESTINATION));
        assertEquals(id, DownloadManagerShadow.lastId());
    }

    @Test
    public void listenerHearsStartOnceAtFirstProgressThenSuccess() throws Exception {
        assertTrue(helper.tryDownload("https://example.com/d3", DownloadManager.Request.NETWORK_WIFI, DESTINATION));
        long id = DownloadManagerShadow.lastId();
        // Progress is bytes so far over total: 0/200 is 0%, 50/200 is 25% and 150/200 is 75%. The
        // listener hears start once, right after the first progress, and success reports no 100%.
        DownloadManagerShadow.update(context, id, STATUS_RUNNING, 0, 200, 0);
        DownloadManagerShadow.update(context, id, STATUS_RUNNING, 0, 200, 50);
        DownloadManagerShadow.update(context, id, STATUS_RUNNING, 0, 200, 150);
        DownloadManagerShadow.update(context, id, STATUS_SUCCESSFUL, 0, 200, 200);
        assertEquals(Arrays.asList("0%", "start", "25%", "75%", "success"), heard);
    }

    @Test
    public void unknownReasonFailsAndRemovedListenerHearsNothing() throws Exception {
        // Reason 999 has no text of its own, so it becomes UNKNOWN ERROR; a null callback means
        // only the listener hears.
        DownloadManagerShadow.update(context, download("https://example.com/d4", null), STATUS_FAILED, 999, 0, 0);
        ResourceDownloadHelper.removeListener(listener);
        // With the listener removed, this failure adds nothing to heard.
        DownloadManagerShadow.update(context, download("https://example.com/d5", null), STATUS_FAILED, 999, 0, 0);
        assertEquals(Arrays.asList("fail UNKNOWN ERROR"), heard);
    }

    @Test
    public void downloadEndsOnceAndRemovedDownloadFailsAndCanStartAgain() throws Exception {
        long id = download("https://example.com/d6", callback);
        // Kept before the success so that change can be replayed to these observers after it.
        List<ContentObserver> observers = DownloadManagerShadow.observers(context);
        DownloadManagerShadow.update(context, id, STATUS_SUCCESSFUL, 0, 10, 10);
        DownloadManagerShadow.tell(context, id, observers); // a change that was queued before the success was handled
        id = download("https://example.com/d7", callback);
        // Removing the row makes the helper's next query find nothing, which it reports as
        // Download removed.
        DownloadManagerShadow.remove(context, id);
        // A removed download is no longer pending, so the same url is enqueued again under a new
        // id.
        assertNotEquals(id, download("https://example.com/d7", null));
        assertEquals(Arrays.asList("callback success", "success", "callback Download removed",
                "fail Download removed"), heard);
    }
}
