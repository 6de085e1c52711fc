/* Stand-in for the game-center SDK's OnInitProcessListener: the SDK is not rebuilt here. */
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> list, int errcode);

    void onMiSplashEnd();
}
