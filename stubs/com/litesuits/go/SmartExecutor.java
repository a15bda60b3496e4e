// Stand-in for the LiteGo executor the service keeps: a thread pool offering execute and submit.
package com.litesuits.go;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SmartExecutor {
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "SmartExecutor-worker");
        thread.setDaemon(true);
        return thread;
    });

    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    public Future<?> submit(Runnable runnable) {
        return pool.submit(runnable);
    }
}
