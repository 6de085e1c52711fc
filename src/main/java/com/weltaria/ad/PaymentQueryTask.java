/*
 * Sends the order numbers to the payment server in an HTTP GET and turns the answer into exactly
 * one of three callback calls. doInBackground returns null on any network or status problem.
 * onPostExecute maps null or unreadable JSON to an error and otherwise goes by the paid flag.
 */
package com.weltaria.ad;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** 向游戏支付服务器查询订单是否已支付，结果在主线程回调 */
public class PaymentQueryTask extends AsyncTask<PaymentQueryIn, Void, String> {
    private final String serverUrl;
    private final PaymentQueryCallback callback;
    private String orderNos;

    public PaymentQueryTask(Context context, PaymentQueryCallback callback) {
        // Read once here, from the manifest meta-data key PayServerUrl.
        this.serverUrl = AdsContantReader.getMetaData(context).getString("PayServerUrl");
        this.callback = callback;
    }

    @Override
    protected String doInBackground(PaymentQueryIn... queryIns) {
        // Kept in a field so that onPostExecute can pass it to every callback.
        orderNos = queryIns[0].orderNos;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(Uri.parse(serverUrl).buildUpon()
                    .appendQueryParameter("appId", String.valueOf(queryIns[0].appId))
                    .appendQueryParameter("orderNos", orderNos).toString()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 counts as an error, not as unpaid.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // Only the first line of the body is read, so the answer must be one line of JSON.
            return new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")).readLine();
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (response == null) {
            callback.onResultError(orderNos);
            return;
        }
        try {
            // {"paid":true} goes to success and {"paid":false} to fail; a missing key or a
            // non-JSON body goes to error.
            if (new JSONObject(response).getBoolean("paid")) {
                callback.onResultSuccess(orderNos, response);
            } else {
                callback.onResultFail(orderNos, response);
            }
        } catch (JSONException e) {
            callback.onResultError(orderNos);
        }
    }
}
