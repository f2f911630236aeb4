/*
 * Keeps a shared concurrent set of contexts and, on one lazily started daemon thread, polls it
 * every half second. Completed contexts are dropped. A context whose age exceeds the trace period,
 * read afresh on each pass, is removed and handed to a newly started daemon cleaner thread.
 */
package com.eg.btm;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the requests in progress (MonitorContext.beginTrackedEvent registers them) and hands a
 * request still running past PropsManager's trace period to a ThreadLocalCleaner, which reports
 * it as stalled.
 */
final class StallWatcher implements Runnable
{
	private static final long CHECK_INTERVAL = 500L;

	private static final Set<MonitorContext> contexts = ConcurrentHashMap.newKeySet();

	private static Thread thread = null;

	private StallWatcher()
	{
	}

	static void watch(MonitorContext context)
	{
		contexts.add(context);
		// This unsynchronized check only skips the call once a thread exists; start rechecks under
		// its lock, so concurrent first calls still create one thread.
		if (thread == null)
			start();
	}

	static void unwatch(MonitorContext context)
	{
		contexts.remove(context);
	}

	static synchronized void start()
	{
		if (thread != null)
			return;
		thread = new Thread(new StallWatcher(), "eG BTM Stall Watcher");
		thread.setDaemon(true);
		thread.start();
	}

	public void run()
	{
		// Interruption ends the watcher for good, while any other exception is logged and polling
		// resumes on the next pass.
		while (true) {
			try {
				Thread.sleep(CHECK_INTERVAL);
				long now = CommonUtils.currentTimeMillis();
				long tracePeriod = PropsManager.getTracePeriod();
				for (MonitorContext context : contexts) {
					if (context.isCompleted()) {
						// Removing while iterating is allowed because the ConcurrentHashMap key
						// set iterator is weakly consistent and never throws
						// ConcurrentModificationException.
						contexts.remove(context);
					} else if (now - context.getStartTime() > tracePeriod) {
						// Removing the context before starting the cleaner means each stalled
						// context is reported once.
						contexts.remove(context);
						Log.logger.info("Request {} is running past the trace period of {} ms, reporting it as stalled",
								context.getGuid(), tracePeriod);
						Thread cleaner = new Thread(context.createCleaner(), "eG BTM ThreadLocal Cleaner");
						cleaner.setDaemon(true);
						cleaner.start();
					}
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				Log.logger.warn("[StallWatcher] {} ", e);
			}
		}
	}
}
