/*
 * Carries the app id and order numbers for one payment query.
 */
package com.weltaria.ad;

public class PaymentQueryIn {
    int appId;
    String orderNos;

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setOrderNos(String orderNos) {
        this.orderNos = orderNos;
    }
}
