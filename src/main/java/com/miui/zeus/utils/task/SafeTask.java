/*
 * Runs a subclass's work as a Runnable and logs anything it throws instead of throwing it, so a
 * failing task never ends the thread that runs it.
 */
package com.miui.zeus.utils.task;

import android.util.Log;

import com.miui.zeus.logger.Logger;

public abstract class SafeTask implements Runnable {
    private final String tag;
    private final String message;

    public SafeTask(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable e) {
            Log.e(Logger.tag(tag), message, e);
        }
    }

    protected abstract void execute();
}
