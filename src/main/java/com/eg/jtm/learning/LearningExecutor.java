/*
 * Lazily builds one shared thread pool for learning tasks, sized from LearningConfig's static
 * getters at the moment of the first getInstance call. Its threads are daemons and its work queue
 * is bounded. Submissions beyond the queue and the maximum thread count are dropped silently by an
 * empty rejection handler. The before and after hooks only delegate to ThreadPoolExecutor.
 */
package com.eg.jtm.learning;

import com.eg.btm.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LearningExecutor extends ThreadPoolExecutor {

  /**
   * volatile makes the fully configured pool visible to threads that skip the lock in getInstance.
   */
  private static volatile LearningExecutor instance = null;

  private LearningExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime,
      TimeUnit timeUnit, BlockingQueue<Runnable> workQueue) {
    super(corePoolSize, maxPoolSize, keepAliveTime, timeUnit, workQueue);
  }

  public static LearningExecutor getInstance() {

    if (instance == null) {
      synchronized (LearningExecutor.class) {
        if (instance == null) {
          // If LearningConfig.getInstance has not run yet, these are the built-in defaults 2, 3,
          // 5000 and 50.
          int coreSize = LearningConfig.getCorePoolSize();
          int maxSize = LearningConfig.getMaxPoolSize();
          long keepAliveTime = LearningConfig.getKeepAliveTime();
          int maxQueueSize = LearningConfig.getQueueCapacity();

          // With the core threads busy, tasks wait in this fixed-capacity queue; once it is full,
          // extra threads start up to maxSize, and after that tasks are rejected.
          BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(
              maxQueueSize);
          LearningExecutor created = new LearningExecutor(coreSize, maxSize, keepAliveTime,
              TimeUnit.MILLISECONDS, workQueue);
          Log.logger.info(
              "EgThreadPoolExecutor is created with the following properties");
          Log.logger.info(
              "**********************************************************************************************************************************************");

          // remainingCapacity equals the configured capacity here, because nothing has been queued
          // yet.
          Log.logger.info(
              "CorePool Size : {} Max.Pool Size : {}  KeepAlive Time : {} ms & Queue Size : {} ",
              coreSize, maxSize, keepAliveTime, workQueue.remainingCapacity());
          Log.logger.info(
              "***********************************************************************************************************************************************");
          created.setThreadFactory(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
              try {
                Thread thread = new Thread(r);
                // Daemon threads do not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
              } catch (ThreadPoolException t) {

              }
              return null;
            }
          });

          // Replaces the default AbortPolicy, so execute never throws RejectedExecutionException
          // and a rejected task is simply lost.
          created.setRejectedExecutionHandler(new RejectedExecutionHandler() {

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

            }
          });
          // Published only after the thread factory and handler are set, so no caller sees a
          // half-configured pool.
          instance = created;
        }
      }
    }
    return instance;
  }

  @Override
  protected void beforeExecute(Thread thread, Runnable r) {
    try {
      super.beforeExecute(thread, r);
    } catch (ThreadPoolException t) {

    }
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    try {
      super.afterExecute(r, t);
    } catch (ThreadPoolException th) {

    }
  }
}
