/*
 * Process-wide pool of daemon OffloadWorker threads that share one BoundedQueue; callers pass
 * events to enqueue and the workers consume them. getInstance builds the single instance lazily
 * under a class lock, sized from OffloadConfig. restart tears the current pool down and builds a
 * new one, so a reference obtained earlier can point to the old pool.
 */
package com.eg.btm;

import java.util.ArrayList;

public class ThreadPoolManager {

	private BoundedQueue queue = null;

	private int queueCapacity = -1;

	private int workerCount = -1;

	private OffloadMode mode = null;

	private ArrayList<OffloadWorker> workers;

	private static String workerNamePrefix = "eG_BTM_Worker_";

	private static ThreadPoolManager instance = null;

	static {
		try {
			// Builds the pool while the class loads, using the configuration available at that
			// moment.
			instance = getInstance();
		} catch (ThreadPoolException thrExe) {

		}
	}

	private ThreadPoolManager(int workerCount, int queueCapacity, OffloadMode mode) {
		this.workerCount = workerCount;
		this.mode = mode;
		this.workers = new ArrayList<OffloadWorker>();
		this.queueCapacity = queueCapacity;
		this.queue = new BoundedQueue(queueCapacity);
		startWorkers();
	}

	private final void startWorkers() {
		try {
			// Workers are numbered from 1, so three workers are named eG_BTM_Worker_1 to
			// eG_BTM_Worker_3; a count of zero or less starts none.
			Integer i = 1;
			while (i <= workerCount) {
				OffloadWorker worker = new OffloadWorker(queue);
				Thread wrkr = new Thread(worker);
				wrkr.setContextClassLoader(null);
				wrkr.setDaemon(true);
				wrkr.setName(workerNamePrefix + i);
				wrkr.start();
				workers.add(worker);
				i++;
			}
			Log.logger.info("ThreadPoolManager is created with the mode of {} & no.of worker {} & queue capacity is {}", this.mode,
					this.workerCount, this.queueCapacity);
		} catch (ThreadPoolException thrExe) {

		}
	}

	public static ThreadPoolManager getInstance() {
		if (instance == null) {
			synchronized (ThreadPoolManager.class) {
				if (instance == null) {
					OffloadMode mode = OffloadMode.OFFLOAD_DATA_COLLECTION;
					int workers = OffloadConfig.getTransmitWorkers();
					int queueCapacity = OffloadConfig.getEventQueueCapacity();

					// The prefix is static, so it is reset here in case an earlier discovery-mode
					// pool changed it.
					workerNamePrefix = "eG_BTM_Worker_";
					// Discovery mode replaces the configured sizes with one worker and a 100-slot
					// queue.
					if (OffloadConfig.isOffloadDiscovery()) {
						workers = 1;
						queueCapacity = 100;
						mode = OffloadMode.OFFLOAD_DISCOVERY;
						workerNamePrefix = "eG BTM Discovery Worker ";
					}
					instance = new ThreadPoolManager(workers, queueCapacity, mode);
				}
			}
		}
		return instance;
	}

	public static ThreadPoolManager restart(boolean restartForce) {
		if (instance != null) {
			// destroy nulls the instance field, which makes the following getInstance build a new
			// pool.
			instance.destroy();
		}
		return getInstance();
	}

	public void enqueue(Object event) {
		try {
			queue.offer(event);
		} catch (ThreadPoolException thrExe) {

		}
	}

	public int getQueueSize() {
		try {
			return queue.size();
		} catch (ThreadPoolException thrExe) {

		}
		return 0;
	}

	public void clearQueue() {
		try {
			queue.clearQueue();
		} catch (ThreadPoolException thrExe) {

		}
	}

	public OffloadMode getMode() {
		return mode;
	}

	private final void destroy() {
		if (instance != null) {
			clearQueue();
			stopWorkers();
			instance = null;
			queue = null;
			Log.logger.info(" {} Queue Cleared & ThreadPoolManager is destroyed ", this.mode);
		}
	}

	private final void stopWorkers() {
		try {
			if (workers != null && workers.size() > 0) {
				for (int i = 0; i < workers.size(); i++) {
					// Workers are told to stop only through their running flag; this method does
					// not wait for their threads to end.
					workers.get(i).setRunning(false);
				}
			}
		} catch (Exception ex) {
			Log.logger.warn("Unable to clear worker list in ThreadPoolManager ", ex);
		}
	}
}
