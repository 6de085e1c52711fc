/*
 * Checks PayManager's login, purchase, exit and stop behaviour against the SDK, whose login, pay
 * and exit answers each test sets through static codes. Every delegate call is recorded as a line
 * in told. Tests compare the whole list after idling the main looper, where those answers are
 * delivered.
 */
package com.weltaria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;

import com.weltaria.common.login.LoginDelegate;
import com.weltaria.common.login.UserInfo;
import com.weltaria.server.PaymentServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    /**
     * What loginDelegate records for the SDK's logged-in user: the id, then the nickname.
     */
    private static final String USER = "user 1000001 Player1";
    private final PayManager payManager = PayManager.getInstance();
    private final List<String> told = new ArrayList<>();
    private final LoginDelegate loginDelegate = new LoginDelegate() {
        public void onLoginSuccess(UserInfo userInfo) { told.add("user " + userInfo.userId + " " + userInfo.nickName); }
        public void onLoginFailed(int errCode, String errStr) { told.add("login failed " + errStr); }
    };
    private Activity activity;

    @Before
    public void setUp() {
        // Robolectric builds a new application for each test, so the order helper is dropped and
        // rebuilt on that application.
        ReflectionHelpers.setStaticField(PaySqliteHelper.class, "instance", null);
        // Defaults for every test: login code 0 logs in, pay code -18003 makes PayManager ask the
        // payment server, and exit code 10001 finishes the activity and ends the process; tests
        // change them as needed.
        MiCommplatform.setLoginCode(0);
        MiCommplatform.setPayCode(-18003);
        MiCommplatform.setExitCode(10001);
        idle(); // the SDK that UserApp started answers
        activity = Robolectric.buildActivity(Activity.class).create().get();
        payManager.setPayDelegate(new PayManagerTemplate.PayDelegate() {
            public void onPaySuccess(String orderId) { told.add("paid " + orderId); }
            public void onPayFailed(String orderId, String msg) { told.add("failed " + orderId + " " + msg); }
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void applicationStartsSdkAndGameLogsIn() {
        payManager.init(activity);
        payManager.thirdUserLogin(loginDelegate);
        idle();
        assertEquals(Arrays.asList(USER), told);
    }

    @Test
    public void logInBeforeSdkStartedIsTriedAgainAfterThreeSeconds() {
        // Here the SDK has not yet answered its start, so nothing is heard until the login is
        // tried again 3 s later.
        payManager.initInApplication(RuntimeEnvironment.getApplication());
        payManager.init(activity, false);
        payManager.thirdUserLogin(loginDelegate);
        idle();
        assertTrue(told.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        idle();
        assertEquals(Arrays.asList(USER), told);
    }

    @Test
    public void failedOrCancelledLogInReachesDelegate() {
        payManager.init(activity, false);
        // Codes -102 and -12 both reach the delegate as the same failure text.
        MiCommplatform.setLoginCode(-102);
        payManager.thirdUserLogin(loginDelegate);
        idle();
        MiCommplatform.setLoginCode(-12);
        payManager.thirdUserLogin(loginDelegate);
        idle();
        assertEquals(Arrays.asList("login failed 登入失败", "login failed 登入失败"), told);
    }

    @Test
    public void buyingBeforeLogInLogsInFirstThenPaysAndSavesOrder() {
        payManager.init(activity, false);
        // Pay code 0 pays; the user is not logged in, yet one buy call both logs in and pays.
        MiCommplatform.setPayCode(0);
        payManager.buyProduct(PayConstant.PayItemIds[1], "order-1");
        idle();
        assertEquals(Arrays.asList("paid order-1"), told);
        Cursor row = PaySqliteHelper.getInstance(activity).getReadableDatabase().rawQuery(
                "SELECT pltOrderNum, productId, productPrice FROM pay_data WHERE orderNum = ?", new String[]{"order-1"});
        assertTrue(row.moveToFirst());
        // The saved row holds the order id as the platform order number and the price 30.0, taken
        // from the price string at index 1.
        assertEquals("order-1 " + PayConstant.PayItemIds[1] + " 30.0",
                row.getString(0) + " " + row.getString(1) + " " + row.getDouble(2));
        row.close();
    }

    @Test
    public void unknownProductFailsWithoutToast() {
        payManager.init(activity);
        payManager.buyProduct("no.such.product", "order-x");
        // Checked without idling: an unlisted product fails at once and shows no toast.
        assertEquals(Arrays.asList("failed order-x 警告,购买商品未配置,平台组程序员修改"), told);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unpaidPaymentIsCheckedWithPaymentServer() throws Exception {
        PaymentServer.start(AdsContantReader.getMetaData(activity).getString("PayServerUrl"));
        try {
            payManager.init(activity);
            idle();
            // The server reports order-2 as paid and order-3, never marked, as unpaid.
            PaymentServer.markPaid("order-2");
            payManager.buyProduct(PayConstant.PayItemIds[0], "order-2");
            payManager.buyProduct(PayConstant.PayItemIds[0], "order-3");
            // Allows up to 500 × 10 ms for both answers, idling so the query results posted to the
            // main looper are delivered.
            for (int i = 0; i < 500 && told.size() < 2; i++) {
                Thread.sleep(10);
                idle();
            }
        } finally {
            PaymentServer.stop();
        }
        assertEquals(Arrays.asList("paid order-2", "failed order-3 支付失败"), told);
        // The unpaid order's failure is also shown as a toast.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void namesEveryProductUpToTheLast() {
        // Index 2 is the last product, so the lookup is checked to reach the end of the list; an
        // unknown id gives an empty name.
        assertEquals(PayConstant.PayItemTitles[2], payManager.getProductName(PayConstant.PayItemIds[2]));
        assertEquals("", payManager.getProductName("no.such.product"));
    }

    @Test
    public void exitFinishesAndEndsProcessOnlyWhenConfirmed() {
        payManager.init(activity, false);
        // With exit code 0 the activity keeps running and the process lives; with 10001 both end.
        MiCommplatform.setExitCode(0);
        payManager.exit(activity);
        idle();
        assertFalse(activity.isFinishing() || ShadowProcess.wasKilled(Process.myPid()));
        MiCommplatform.setExitCode(10001);
        payManager.exit(activity);
        idle();
        assertTrue(activity.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void stopTellsSdkMainActivityIsGone() {
        payManager.init(activity, false);
        // init with an activity hands it to the SDK as its main activity, and stop sets that back
        // to null.
        assertSame(activity, MiCommplatform.getInstance().getMainActivity());
        payManager.stop();
        assertNull(MiCommplatform.getInstance().getMainActivity());
    }

    @Test
    public void tellsMarketTypeAndPlatKey() {
        // Fixed values that the manager reports, compared as they stand.
        assertEquals(8, payManager.getMarketType());
        assertEquals("c++pXIuZFc9khyY9OhJyww==", payManager.getPlatKey());
    }
}
