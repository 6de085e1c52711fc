/*
 * Turns a null callback into one shared do-nothing callback, so callers can report results without
 * checking for null.
 */
package com.miui.zeus.utils.callback;

public class ResultCallbacks {
    private static final ResultCallback NONE = new ResultCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String reason) {
        }
    };

    public static ResultCallback wrap(ResultCallback callback) {
        return callback != null ? callback : NONE;
    }
}
