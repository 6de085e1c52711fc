/* Stand-in for the game-center SDK's OnPayProcessListener: the SDK is not rebuilt here. */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
