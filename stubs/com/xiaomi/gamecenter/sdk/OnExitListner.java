/* Stand-in for the game-center SDK's OnExitListner: the SDK is not rebuilt here. */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
