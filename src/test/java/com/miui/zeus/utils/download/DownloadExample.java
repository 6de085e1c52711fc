/*
 * Drives one successful download and one failed download through ResourceDownloadHelper and prints
 * what its listener and callback hear. Each shadow update replaces the download's row and waits
 * for the helper's resulting queries to end, so the prints follow the updates in order.
 */
package com.miui.zeus.utils.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.miui.zeus.utils.callback.ResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** Example: downloads two files through the helper; DownloadManagerShadow plays the system download manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadManagerShadow.class)
public class DownloadExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResourceDownloadHelper helper = ResourceDownloadHelper.getInstance(context);
        // Registered on the class rather than the helper, and never removed here.
        ResourceDownloadHelper.addListener(new DownloadListener() {
            public void onStart(String key) { System.out.println("listener: start " + key); }
            public void onProgress(String key, int progress) { System.out.println("listener: progress " + progress + "% " + key); }
            public void onSuccess(String key) { System.out.println("listener: success " + key); }
            public void onFail(String key, String errorMsg) { System.out.println("listener: fail " + key + ": " + errorMsg); }
        });
        ResultCallback callback = new ResultCallback() {
            public void onSuccess() { System.out.println("callback: success"); }
            public void onFailure(String reason) { System.out.println("callback: failure " + reason); }
        };
        // Both downloads name this file; the shadow never writes it.
        Uri destination = Uri.fromFile(new File(context.getCacheDir(), "a.zip"));
        helper.tryDownloadWithCallback("https://example.com/a.zip", DownloadManager.Request.NETWORK_WIFI, destination, callback);
        // The shadow's id counter was just raised by the enqueue, so it is this download's id.
        long id = DownloadManagerShadow.lastId();
        // 500 of 2000 bytes is 25% and 1500 of 2000 is 75%; the third update ends the download.
        DownloadManagerShadow.update(context, id, DownloadManager.STATUS_RUNNING, 0, 2000, 500);
        DownloadManagerShadow.update(context, id, DownloadManager.STATUS_RUNNING, 0, 2000, 1500);
        DownloadManagerShadow.update(context, id, DownloadManager.STATUS_SUCCESSFUL, 0, 2000, 2000);

        helper.tryDownloadWithCallback("https://example.com/b.zip", DownloadManager.Request.NETWORK_WIFI, destination, callback);
        // Fails the second download with a reason and no bytes, so both the listener and the
        // callback hear a failure.
        DownloadManagerShadow.update(context, DownloadManagerShadow.lastId(), DownloadManager.STATUS_FAILED,
                DownloadManager.ERROR_INSUFFICIENT_SPACE, 0, 0);
    }
}
