/*
 * Stand-in for the game-center SDK's MiCommplatform: its sign-in and billing service is not rebuilt here.
 * Every answer comes on the main looper: init finishes with 0, log-in answers 0 with one account,
 * pay answers unpaid (-18003) and the exit dialog 10001 (confirmed), unless a test sets another code.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Collections;
import java.util.UUID;

public class MiCommplatform {
    private static final MiCommplatform INSTANCE = new MiCommplatform();
    private static boolean needCheckPayment = true;
    private static int loginCode = 0;
    private static int payCode = -18003;
    private static int exitCode = 10001;
    private Activity mainActivity;

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public static void setNeedCheckPayment(boolean need) {
        needCheckPayment = need;
    }

    public static void setLoginCode(int code) {
        loginCode = code;
    }

    public static void setPayCode(int code) {
        payCode = code;
    }

    public static void setExitCode(int code) {
        exitCode = code;
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void Init(Context context, MiAppInfo appInfo, final OnInitProcessListener listener) {
        answer(() -> listener.finishInitProcess(Collections.<String>emptyList(), 0));
    }

    public void onMainActivityCreate(Activity activity) {
        mainActivity = activity;
    }

    public void onMainActivityDestory() {
        mainActivity = null;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final int code = loginCode;
        answer(() -> listener.finishLoginProcess(code,
                code == 0 ? new MiAccountInfo("1000001", UUID.randomUUID().toString(), "Player1") : null));
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        final int code = payCode;
        answer(() -> listener.finishPayProcess(code));
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        final int code = exitCode;
        answer(() -> listener.onExit(code));
    }
}
