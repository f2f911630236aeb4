/*
 * Provides one lazily created, process-wide scheduled executor with five core threads named "B.T.M
 * Scheduler". getInstance builds it under a class lock with double-checked locking. It installs a
 * daemon thread factory and a pause-and-resubmit rejection handler before publishing the executor.
 * The two execution hooks pass through to the superclass while absorbing SchedulerGuard.
 */
package com.eg.btm;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class BtmScheduler extends ScheduledThreadPoolExecutor {

    private static volatile BtmScheduler instance = null;

    private BtmScheduler(int corePoolSize) {
        super(corePoolSize);
    }

    public static BtmScheduler getInstance() {
        if (instance == null) {
            synchronized (BtmScheduler.class) {
                if (instance == null) {
                    BtmScheduler created = new BtmScheduler(5);
                    created.setThreadFactory(new ThreadFactory() {
                        public Thread newThread(Runnable runnable) {
                            try {
                                Thread thread;
                                    thread = new Thread(runnable);
                                thread.setName("B.T.M Scheduler");
                                // Daemon threads do not keep the JVM from exiting when only
                                // scheduler work remains.
                                thread.setDaemon(true);
                                return thread;
                            } catch (SchedulerGuard re) {
                                return null;
                            }
                        }
                    });
                    // Rejected tasks are retried after a short pause
                    created.setRejectedExecutionHandler(new RejectedExecutionHandler() {
                        // The handler runs on the thread that submitted the task, so that caller
                        // blocks for the 2000 ms pause; a task rejected after shutdown is dropped
                        // without notice.
                        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
                            if (threadPoolExecutor.isShutdown()) {
                                return;
                            }
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            threadPoolExecutor.execute(runnable);
                        }
                    });
                    // Assigned last, after both handlers are set, so a thread passing the unlocked
                    // first check gets a fully configured executor.
                    instance = created;
                }
            }
        }
        return instance;
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        try {
            // A SchedulerGuard from the superclass hook is swallowed so the task still runs.
            super.beforeExecute(thread, runnable);
        } catch (SchedulerGuard re) {

        }
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        try {
            super.afterExecute(runnable, throwable);
        } catch (SchedulerGuard re) {

        }
    }
}
