/*
 * Walks the game's side of a purchase: it sets a delegate, logs in, buys one listed and one
 * unlisted product, and waits for both outcomes. It then prints the toast, the saved orders, a
 * product name and the market type before exiting.
 */
package com.weltaria.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.Process;

import com.weltaria.common.login.LoginDelegate;
import com.weltaria.common.login.UserInfo;
import com.weltaria.server.PaymentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Example: plays the game's part; UserApp, created from the manifest, has started the SDK. */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
    /**
     * Counts the outcomes reported to the delegate; the wait loop stops at two.
     */
    private int results;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Serves the URL that the payment queries read from the manifest meta-data, so their
        // requests reach this server.
        PaymentServer.start(AdsContantReader.getMetaData(activity).getString("PayServerUrl"));
        PayManager payManager = PayManager.getInstance();
        payManager.setPayDelegate(new PayManagerTemplate.PayDelegate() {
            public void onPaySuccess(String orderId) { results++; System.out.println("order " + orderId + ": paid"); }
            public void onPayFailed(String orderId, String msg) { results++; System.out.println("order " + orderId + ": failed, " + msg); }
        });
        // Runs the main-looper work that the SDK queued since the application started.
        shadowOf(Looper.getMainLooper()).idle();
        payManager.init(activity);
        payManager.thirdUserLogin(new LoginDelegate() {
            public void onLoginSuccess(UserInfo userInfo) { System.out.println("user: " + userInfo.userId + ", " + userInfo.nickName); }
            public void onLoginFailed(int errCode, String errStr) { System.out.println("log-in failed: " + errStr); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // A product from the list, so it goes to the SDK for payment.
        payManager.buyProduct(PayConstant.PayItemIds[0], "order-1001");
        // An id that is not in the list, so it fails straight away.
        payManager.buyProduct("no.such.product", "order-1002");
        // Waits at most 500 × 10 ms, about 5 s, idling the main looper so that results posted to
        // it, including the payment query's, are delivered.
        for (int i = 0; i < 500 && results < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null if no toast was shown.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Cursor row = PaySqliteHelper.getInstance(activity).getReadableDatabase().rawQuery("SELECT * FROM pay_data", null);
        while (row.moveToNext()) {
            System.out.print("saved order: " + DatabaseUtils.dumpCurrentRowToString(row));
        }
        row.close();
        System.out.println("product name: " + payManager.getProductName(PayConstant.PayItemIds[0])
                + ", market type: " + payManager.getMarketType());
        payManager.exit(activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("activity finished: " + activity.isFinishing()
                + ", process ended: " + ShadowProcess.wasKilled(Process.myPid()));
        // Clears the delegate so no later outcome reaches this test's counter.
        payManager.stop();
        PaymentServer.stop();
    }
}
