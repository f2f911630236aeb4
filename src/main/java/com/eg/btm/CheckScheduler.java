/*
 * Singleton Runnable that keeps trying until the agent answers. In OFFLOAD mode it runs until the
 * GUID is validated, and in DISCOVERY mode until discovery is complete. Each pass starts an
 * OffloadChecker thread when that checker's type reports isSet, trims the ThreadPoolManager queue,
 * then waits. The first wait is short and later waits are longer. The check type goes back to NONE
 * once the chosen loop ends.
 */
package com.eg.btm;

public final class CheckScheduler implements Runnable {

    private static CheckScheduler instance;
    private CheckType checkType = CheckType.NONE;
    /**
     * Set true at the start of each loop so that only the first wait is the short one; it is
     * cleared after that wait.
     */
    private boolean retryNow = false;

    private CheckScheduler() {
    }

    /**
     * Created lazily; the null check is repeated inside the class lock so two racing callers build
     * only one instance.
     */
    public static CheckScheduler getInstance() {
        if (instance == null) {
            synchronized (CheckScheduler.class) {
                if (instance == null) {
                    instance = new CheckScheduler();
                }
            }
        }
        return instance;
    }

    public CheckType getCheckType() {
        return this.checkType;
    }

    public void setCheckType(final CheckType checkType) {
        try {
            this.checkType = checkType;
        } catch (CheckException e) {
            // ignore
        }
    }

    /**
     * Any check type other than DISCOVERY or OFFLOAD makes run return at once. The type is reset
     * only after a loop exits normally.
     */
    public void run() {
        try {
            final String threadInfo = '[' + Thread.currentThread().getName() + "]";
            if (checkType == CheckType.DISCOVERY) {
                discoveryLoop(threadInfo);
                checkType = CheckType.NONE;
            } else if (checkType == CheckType.OFFLOAD) {
                offloadLoop(threadInfo);
                checkType = CheckType.NONE;
            }
        } catch (CheckException e) {
            // ignore
        }
    }

    private final void offloadLoop(final String threadInfo) {
        // Counts started checker threads, beginning at 1. After three launches it reaches 4 and
        // the threshold below fires: the queue is cleared, BTM and data collection are disabled,
        // and the count goes back to 1.
        int curentryCount = 1;
        retryNow = true;
        final long COLLECTION_DISABLED_RETRY_INTERVAL = 20000L;
        // 3 × 60 × 1000 = 180000 ms, the three-minute wait used between later passes.
        final long RETRY_WAIT_INTERVAL = 3*60*1000;
        final FlagSet flags = FlagSet.getInstance();
        while (!flags.isGuidValidated()) {
            try {
                // trying to do COMPONENT_GUID / NODE_ID validation with eG Agent ----> Success/Failure
                Log.logger.trace("{}  Is this JVMGUID / NodeID validated by eG Agent? {} ", threadInfo, flags.isGuidValidated());

                final OffloadChecker checker = OffloadChecker.getInstance();
                if (checker.getCheckType().isSet()) {
                    //eG Java BTM trying to find out the OFFLoad Port No of eG Agent
                    checker.setCheckType(CheckType.OFFLOAD);
                    final Thread thr = new Thread(checker, "OFFLoad_PortNo_Finder_" + curentryCount);
                    thr.setDaemon(true);
                    thr.start();
                    curentryCount++;
                }
            } catch (Exception ex) {
                // A failed launch marks offload as failed; the finally block still trims the queue
                // and applies the launch-count threshold.
                OffloadConfig.markOffloadFailed();
                Log.logger.warn(threadInfo + "Exception while trying to find OFFLoad Port No. of eG Agent. ", ex);
            } finally {
                // For quick reset in case if it is over 500 in queue simply reset the queue to save memory.
                checkQueueThreshold(threadInfo, 500, "agent not reachable");
                if (curentryCount > 3) {
                    Log.logger.warn("{} eG Agent not reachable for couple of attempts. So, going to clear collected data.!!!", threadInfo);
                    ThreadPoolManager.getInstance().clearQueue();
                    PropsManager.setBtmEnabled(false);
                    OffloadConfig.setDataCollectionFlag(false);
                    Log.logger.warn("{} eG Java BTM cleared collected data from the queue.!!!", threadInfo);
                    curentryCount = 1;
                }
            }
            // The first pass sleeps 20 s. Later passes sleep 3 minutes only while this JVM is not
            // an offload agent; otherwise there is no wait before the loop checks the flag again.
            if (retryNow) {
                try {
                    Log.logger.info("{} eG Java BTM will try to find the OFFLoad port after 20 seconds.!!!", threadInfo);
                    Thread.sleep(COLLECTION_DISABLED_RETRY_INTERVAL);
                } catch (Exception ex) {
                    Log.logger.warn("{} Unable to do sleep {}", threadInfo, ex);
                }
                retryNow = false;
            } else if (!OffloadConfig.isOffloadAgent()) {
                try {
                    Log.logger.info("{} eG Java BTM will try to find the OFFLoad port after 3 minutes.!!! ", threadInfo);
                    Thread.sleep(RETRY_WAIT_INTERVAL);
                } catch (Exception ex) {
                    Log.logger.warn("{} Unable to do sleep {} ", threadInfo, ex);
                }
            }
        }
    }

    private final void discoveryLoop(final String threadInfo) {
        // In this loop the counter only numbers the checker thread names; it never triggers a
        // reset.
        int curentryCount = 1;
        retryNow = true;
        final long COLLECTION_DISABLED_RETRY_INTERVAL = 15000L;
        // 1 × 60 × 1000 = 60000 ms between later discovery passes.
        final long RETRY_WAIT_INTERVAL = 1*60*1000;
        while (!OffloadConfig.isDiscoveryComplete()) {
            try {
                // trying DISCOVERY validation with eG Agent ----> Success/Failure

                final OffloadChecker checker = OffloadChecker.getInstance();
                if (checker.getCheckType().isSet()) {
                    //eG Java BTM trying to find out the Agent Server's  IP & Port No.
                    checker.setCheckType(CheckType.DISCOVERY);
                    final Thread thr = new Thread(checker, "Discovery_Checker_" + curentryCount);
                    thr.setDaemon(true);
                    thr.start();
                    curentryCount++;
                }
            } catch (Exception ex) {
                // Clears the acknowledgement so the agent has to reply again before discovery can
                // count as answered.
                OffloadConfig.resetAckReceived();
                Log.logger.warn("{} Exception in Contacting agent {}", threadInfo, ex);
            } finally {
                // For quick reset in case if it is over 50 in queue simply reset the queue to save memory.
                checkQueueThreshold(threadInfo, 50, "this JVM waiting to be monitored[Auto-managed] by eG Manager");
                // Waits run in finally, so they also follow a failed pass: 15 s the first time,
                // then 1 minute while discovery remains incomplete.
                if (retryNow) {
                    try {
                        Log.logger.info("{}  Infinite Discovery check : Waiting for 15 secs and will retry  ", threadInfo);
                        Thread.sleep(COLLECTION_DISABLED_RETRY_INTERVAL);
                    } catch (InterruptedException ex) {
                        Log.logger.warn("{}  Unable to do sleep {} ", threadInfo, ex);
                    }
                    retryNow = false;
                } else if (!OffloadConfig.isDiscoveryComplete()) {
                    try {
                        Log.logger.info("{} Infinite Discovery check : Waiting for 1 minute and will retry  ", threadInfo);
                        Thread.sleep(RETRY_WAIT_INTERVAL);
                    } catch (InterruptedException ex) {
                        Log.logger.warn("{} Unable to do sleep {}", threadInfo, ex);
                    }
                }
            }
        }
    }

    /**
     * Clears the whole queue once its size reaches max. For example, 500 entries with max 500 are
     * all dropped. The logged cleared count is the size read before clearing.
     */
    private final void checkQueueThreshold(final String threadInfo, final int max, final String reason) {
        final int size = ThreadPoolManager.getInstance().getQueueSize();
         Log.logger.debug("{} eG BTM Queue : Current size {} ", threadInfo, size);
        if (size >= max) {
            Log.logger.warn("{} eG BTM Queue size reached maximum threshold size of [{}] while {}. To avoid overhead, going to clear collected data.!!!", threadInfo, (max), reason);
            ThreadPoolManager.getInstance().clearQueue();
            Log.logger.warn("{} eG Java BTM cleared collected data from the queue.!!! Cleared count is {}", threadInfo, size);
        }
    }
}
