/*
 * Connects the game's purchase flow to the MiCommplatform game SDK: SDK init in the application,
 * login from the main activity, and payment per product. initInApplication resets the login state
 * and starts SDK init; init and thirdUserLogin call initLogin, which retries every 3 seconds while
 * init is unfinished, up to a limit, and then runs miLogin. buyProduct finds the product index in
 * PayConstant and pays at once when logged in, fails while a retry is pending, or logs in first
 * and pays on success. doBuyProduct stores the order locally before calling the SDK, and
 * non-success results go to a server query before they are reported.
 */
package com.weltaria.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.weltaria.common.UserApp;
import com.weltaria.common.login.LoginDelegate;
import com.weltaria.common.login.UserInfo;
import com.weltaria.common.utils.TypeUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.List;

public class PayManager extends PayManagerTemplate {

    /**
     * Created lazily on the first getInstance call.
     */
    private static PayManager payManager = null;
    /**
     * When true, doBuyProduct sends the fixed test product code in place of the real product id.
     */
    private boolean isTestPayModel = false;
    private boolean isInitSuccess = false; //是否初始化成功 =true 开始登陆
    private boolean isLoginSuccess = false;//是否登陆成功  =true 开始支付
    private boolean isRetryLogin = false;  //需要重试登陆  =true 登陆重试逻辑
    private int retryLoginCount = 0;       //登陆重试次数  第一次登陆初始化失败 进行重试
    private String session = "";
    private String uid = "";
    private boolean afterLogin = false;


    public static PayManager getInstance(){
        if(null == payManager) {
            payManager = new PayManager();
        }
        return payManager;
    }

    @Override
    public void init(Context ctx) {
        this.init(ctx, true);
    }

    @Override
    public void init(Context ctx, boolean isLogin) {
        super.init(ctx);
        // ctx must be an Activity; any other Context makes this cast throw ClassCastException.
        MiCommplatform.getInstance().onMainActivityCreate((Activity) ctx);
        // With isLogin false the activity is registered with the SDK but no login starts.
        initLogin(isLogin, null);
    }

    @Override
    public void thirdUserLogin(LoginDelegate delegate) {
        // Forces a login and hands the caller's delegate through so it hears the result.
        initLogin(true, delegate);
    }


    @Override
    public void initInApplication(Application application) {
        super.initInApplication(application);


        // A value of 1 calls setNeedCheckPayment(false); any other value, including the default 0,
        // leaves the SDK setting as is.
        int sdkType = AdsContantReader.getAdsContantValueInt("XmPaySDKType", 0);
        if (sdkType == 1) {
            MiCommplatform.setNeedCheckPayment(false);
        }
        // Resets the login state before SDK init, so a later initLogin waits for this init's
        // callback.
        isInitSuccess = false;
        isLoginSuccess = false;
        isRetryLogin = false;
        retryLoginCount = 0;
        //初始化SDK，填写appId和appKey
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");

        // isInitSuccess becomes true whatever errcode is passed; initLogin checks only this flag.
        MiCommplatform.Init(application, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> list, int errcode) {
                log("initInApplication success");
                isInitSuccess = true;
            }

            @Override
            public void onMiSplashEnd() {
                log("onMiSplashEnd");
            }
        });

    }

    @Override
    public void buyProduct(String productId, final String orderId) {
        setPayStatus(1);
        // An id missing from PayItemIds fails the order with the retry flag false.
        final int payProductIdx = getProductNo(productId);
        if(payProductIdx < 0) {
            payFailed(orderId, "警告,购买商品未配置,平台组程序员修改", false);
            return;
        }

        // Three paths: logged in pays now; a pending init retry fails this order with the retry
        // flag true; otherwise a login runs first and payment follows from its delegate.
        if(isLoginSuccess) {
            //如果初始化完成  并且登陆成功  直接开始支付
            log("登录成功开始调用支付");
            doBuyProduct(orderId, payProductIdx);
        }else if(isRetryLogin) {
            //初始化没有完成  并且 重试登陆未结束
            //就直接返回支付失败 告诉用户重试
            log("初始化没有完成导致登录没有成功，重试登录中，此次支付作废");
            payFailed(orderId, "购买失败", true);
        } else {
            //初始化完成  但是当前登录还没有结束  需要等待登录成功后再继续支付
            log("初始化完成但登录没有成功，继续登录并支付");
            // If init is still unfinished, initLogin enters its retry loop and carries this
            // delegate to the eventual miLogin call.
            initLogin(true, new LoginDelegate() {
                @Override
                public void onLoginSuccess(UserInfo userInfo) {
                    log("重新登录成功，并开始支付");
                    doBuyProduct(orderId, payProductIdx);
                }

                @Override
                public void onLoginFailed(int errCode, String errStr) {
                    log("重新登录不成功，购买失败");
                    payFailed(orderId, "购买失败", true);
                }

            });
        }


    }

    @Override
    public void exit(final Context ctx) {
        super.exit(ctx);
        log("退出游戏");
        MiCommplatform.getInstance().miAppExit((Activity)ctx, new OnExitListner() {

            @Override
            public void onExit(int code) {
                // Only code 10001 finishes the activity and exits the app; any other code leaves
                // the game running.
                if (code == 10001) {
                    ((Activity)ctx).finish();
                    UserApp.curApp().doAppExit();
                }
            }
        });
    }

    @Override
    public String getProductName(String productId) {
        int iIndex = getProductNo(productId);
        // Returns an empty string for an unknown id or for an index beyond PayItemTitles, which
        // may be shorter than PayItemIds.
        if(iIndex != -1  && PayConstant.PayItemTitles.length > iIndex) {
            return PayConstant.PayItemTitles[iIndex];
        }
        return "";
    }


    /**
     * Counter trace: the first call with init unfinished schedules a retry; it fires with count 1
     * and schedules again; that fires with count 2 and gives up. So there are at most three
     * attempts, and only initInApplication resets the counter.
     */
    private void initLogin(boolean isLogin, final LoginDelegate delegate) {
        if(!isLogin) {
            return;
        }

        log("开始登录");

        if(!isInitSuccess) {
            if(retryLoginCount >= 2) {
                log("重试了两次放弃重试");
                isRetryLogin = false;
                return;
            }

            isRetryLogin = true;
            log("初始化没有成功,延迟3秒重试");
            // new Handler() binds to the calling thread's Looper, so initLogin must run on a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryLoginCount++;
                    initLogin(true, delegate);
                }
            }, 3000);
        } else {
            isRetryLogin = false;
            miLogin(delegate);
        }
    }

    private void miLogin(final LoginDelegate delegate) {
        // mContext must be an Activity for this cast to succeed.
        MiCommplatform.getInstance().miLogin((Activity)mContext, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo miAccountInfo){
                // Code 0 stores uid and session and tells the delegate; -18006 leaves state and
                // the delegate untouched; every other code clears isLoginSuccess and reports
                // failure with error code 0.
                switch (code) {
                    case 0:// 登录成功
                        log("登陆成功");
                        isLoginSuccess = true;
                        uid = miAccountInfo.getUid();
                        session = miAccountInfo.getSessionId();
                        if(delegate != null) {
                            UserInfo userInfo = new UserInfo();
                            userInfo.userId = uid;
                            userInfo.nickName = miAccountInfo.getNikename();
                            delegate.onLoginSuccess(userInfo);
                        }
                        break;
                    case -18006:// 登录操作正在进行中

                        log("登录操作正在进行中");
                        break;
                    case -102:// 登录失败
                        log("登陆失败");
                        isLoginSuccess = false;
                        if(delegate != null) {
                            delegate.onLoginFailed(0, "登入失败");
                        }
                        break;
                    case -12:// 取消登录
                        log("取消登录");
                        isLoginSuccess = false;
                        if(delegate != null) {
                            delegate.onLoginFailed(0, "登入失败");
                        }
                        break;
                    default:// 登录失败
                        isLoginSuccess = false;
                        log("登录异常");
                        if(delegate != null) {
                            delegate.onLoginFailed(0, "登入失败");
                        }
                        break;
                }
                // Set after every login result, including the in-progress code.
                afterLogin = true;
            }
        });
    }

    private void doBuyProduct(final String orderId, int payProductIdx) {

        log("开始调用支付");

        // The order is written to PaySqliteHelper before payment starts, with an empty platform
        // order number; a price that does not parse becomes 0.0.
        PayData payData = new PayData();
        payData.orderNum = orderId;
        payData.pltOrderNum = "";
        payData.productId =PayConstant.PayItemIds[payProductIdx];
        payData.productDesc = PayConstant.PayItemTitles[payProductIdx];
        payData.productPrice = (float) TypeUtil.ObjectToDoubleDef(PayConstant.PayItemPrices[payProductIdx], 0.0);
        PaySqliteHelper.getInstance(mContext).insertPayData(payData);

        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(orderId);//订单号唯一
        miBuyInfo.setCpUserInfo(UserApp.getAppSecret(mContext));//传appSecret
        if(isTestPayModel) {
            miBuyInfo.setProductCode("junqi.test");
        } else {
            miBuyInfo.setProductCode(PayConstant.PayItemIds[payProductIdx]);
        }

        miBuyInfo.setCount(1);
        // 0 reports success and -18006 is ignored; every other code, including -18004 and -18003,
        // goes through the server query, not a direct failure.
        MiCommplatform.getInstance().miUniPay((Activity)mContext, miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                switch (code) {
                    case 0:// 购买成功
                        log("购买成功");
                        // The order id fills both arguments; paySuccess passes orderId twice and
                        // does not use orderNum.
                        paySuccess(orderId, orderId);
                        break;
                    case -18004:// 取消购买
                        log("取消购买");
                        payFailNeedCheckByService(orderId);
                        break;
                    case -18003:// 购买失败
                        log("购买失败");
                        payFailNeedCheckByService(orderId);
                        break;
                    case -18006:
                        //购买操作正在进行中
                        break;
                    default:
                        log("购买失败");
                        payFailNeedCheckByService(orderId);
                }
            }
        });

    }

    private void paySuccess(String orderId, String orderNum) {
        platSucceed(orderId, orderId);
    }

    /**
     * Server confirmation calls platSucceed with an empty platform order number; a server failure
     * calls payFailed with the retry flag true; onResultError only logs, so no result is reported
     * for that order.
     */
    private void payFailNeedCheckByService(final String orderId) {

        PaymentQueryIn queryIn = new PaymentQueryIn();
        queryIn.setAppId(0);
        queryIn.setOrderNos(orderId);
        new PaymentQueryTask(mContext, new PaymentQueryCallback() {
            @Override
            public void onResultSuccess(String orderNos, String response) {

                log("支付成功");
                platSucceed(orderId, "");
            }

            @Override
            public void onResultFail(String orderNos, String response) {
                log("重新查询服务器还是失败");
                payFailed(orderId, "支付失败", true);
            }

            @Override
            public void onResultError(String orderNos) {
                log("支付异常");
            }
        }).execute(queryIn);

    }

    private void log(String content) {
        UserApp.LogD("PayManager", content);
    }
    /**
     * Linear scan of PayItemIds; returns the first matching index, or -1 when none matches.
     */
    private int getProductNo(String productId) {
        for(int i= 0; i<PayConstant.PayItemIds.length; i++) {
            if(PayConstant.PayItemIds[i].equals(productId))
                return i;
        }
        return -1;
    }


    @Override
    public int getMarketType() {
        return 8;
    }

    @Override
    public String getPlatKey() {
        return "c++pXIuZFc9khyY9OhJyww==";
    }

    @Override
    public void stop() {
        super.stop();
        // Runs after the base stop so the SDK is told the main activity is gone last.
        MiCommplatform.getInstance().onMainActivityDestory();
    }
}
