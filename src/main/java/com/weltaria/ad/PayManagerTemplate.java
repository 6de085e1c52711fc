/*
 * Holds the state every payment manager subclass shares: the context, the payment status and the
 * delegate that hears each order's outcome. A subclass logs the user in and starts purchases, and
 * on an outcome it calls platSucceed or payFailed. Both reset the status to 0 and tell the
 * delegate if one is set. initInApplication builds the order database helper early, and
 * init(Context) supplies the context that these reports use.
 */
package com.weltaria.ad;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.weltaria.common.login.LoginDelegate;

public abstract class PayManagerTemplate {

    public interface PayDelegate {
        void onPaySuccess(String orderId);

        void onPayFailed(String orderId, String msg);
    }

    protected Context mContext;
    private PayDelegate payDelegate;
    private int payStatus = 0; //=1 支付中

    public void setPayDelegate(PayDelegate delegate) {
        payDelegate = delegate;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public void initInApplication(Application application) {
        PaySqliteHelper.getInstance(application);
    }

    public void init(Context ctx) {
        mContext = ctx;
    }

    public abstract void init(Context ctx, boolean isLogin);

    public abstract void thirdUserLogin(LoginDelegate delegate);

    public abstract void buyProduct(String productId, String orderId);

    public abstract String getProductName(String productId);

    public abstract int getMarketType();

    public abstract String getPlatKey();

    public void exit(Context ctx) {
        // Closing does not drop the singleton; a later write through it opens the database again.
        PaySqliteHelper.getInstance(ctx).close();
    }

    public void stop() {
        payDelegate = null;
    }

    protected void setPayStatus(int status) {
        payStatus = status;
    }

    protected void platSucceed(String orderId, String pltOrderNum) {
        // A row for orderId must already be saved; otherwise the update changes nothing.
        PaySqliteHelper.getInstance(mContext).updatePltOrderNum(orderId, pltOrderNum);
        setPayStatus(0);
        if (payDelegate != null) {
            payDelegate.onPaySuccess(orderId);
        }
    }

    protected void payFailed(String orderId, String msg, boolean showToast) {
        if (showToast) {
            // init must have set a context first, since the toast is made from mContext.
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
        setPayStatus(0);
        if (payDelegate != null) {
            payDelegate.onPayFailed(orderId, msg);
        }
    }
}
