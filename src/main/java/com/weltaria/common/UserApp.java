/*
 * Keeps the running application in a static field and starts the payment manager as soon as the
 * application is created.
 */
package com.weltaria.common;

import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.weltaria.ad.AdsContantReader;
import com.weltaria.ad.PayManager;

public class UserApp extends Application {
    private static UserApp app;

    public static UserApp curApp() {
        // Null until onCreate has run.
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        PayManager.getInstance().initInApplication(this);
    }

    public void doAppExit() {
        // Ends the whole process at once, without finishing activities.
        Process.killProcess(Process.myPid());
    }

    public static String getAppSecret(Context context) {
        return AdsContantReader.getMetaData(context).getString("AppSecret");
    }

    public static void LogD(String tag, String content) {
        // Unlike Logger, the tag is used as given.
        Log.d(tag, content);
    }
}
