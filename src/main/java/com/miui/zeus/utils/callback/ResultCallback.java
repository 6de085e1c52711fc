/*
 * Reports whether an operation ended well, or why it failed.
 */
package com.miui.zeus.utils.callback;

public interface ResultCallback {
    void onSuccess();

    void onFailure(String reason);
}
