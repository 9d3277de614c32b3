package com.fendario.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {

    /**
     * One shared pool of daemon threads, so pending requests never keep the process alive.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "hawk-pool");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Cached pool with no queue limit: each task runs at once on an idle or new thread. Threads
     * idle for 60s end.
     */
    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
