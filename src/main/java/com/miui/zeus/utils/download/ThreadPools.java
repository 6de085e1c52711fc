/*
 * Holds one cached thread pool that the whole process shares for background work.
 */
package com.miui.zeus.utils.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
}
