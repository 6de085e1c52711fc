/*
 * Hears whether a payment server reports the given orders as paid.
 */
package com.weltaria.ad;

public interface PaymentQueryCallback {
    void onResultSuccess(String orderNos, String response);

    void onResultFail(String orderNos, String response);

    void onResultError(String orderNos);
}
