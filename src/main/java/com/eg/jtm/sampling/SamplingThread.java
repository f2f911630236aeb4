/*
 * Captures stack traces of monitored request threads on a daemon thread and hands each trace to
 * that request's recorder. A fixed number of slots is sized from the maximum concurrent requests
 * setting. Each pass fills empty or finished slots from the sample queue and copies each slot's
 * thread id into a parallel array. It then fetches all stacks in one ThreadMXBean call, and a slot
 * is cleared once its recorder reports it has enough samples. Passes repeat, separated by the
 * sampling interval, until stopSampling clears the running flag or the thread is interrupted.
 */
package com.eg.jtm.sampling;

import com.eg.btm.Log;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class SamplingThread extends Thread {
	
	private static final String THREAD_NAME = "eG BTM Sampling";
	
	private SampleQueue sampleSource = null;
	/**
	 * Volatile so that a stopSampling call from another thread is seen by the loop in run.
	 */
	private volatile boolean running = false;
	private static final String LOG_TAG = "[Sampling Thread]";
	/**
	 * Index-aligned with samplers: collectStacks reads threadIds[i] and samplers[i] together, so
	 * both arrays need threadCount entries.
	 */
	private long threadIds[] = null;
	private ThreadSampler samplers[] = null;
	private int threadCount;
	
	public SamplingThread(SampleQueue sampleSource) {
		this.sampleSource = sampleSource;
		running = true;
		this.setDaemon(true);
		this.setName(THREAD_NAME);
		initialize();
	}
	
	public void initialize() {
	
		try {
			threadCount = SamplingSettings.getInstance().getMaxConcurrentRequests();
		
			// a thread id of 1 marks a slot without a thread to sample
			threadIds = new long[threadCount];
			for (int i = 0; i < threadCount; i++) {
				threadIds[i] = 1;
			}
			samplers = new ThreadSampler[threadCount];
		} catch (SamplingException2 ex) {
			;
		}

	}
	
	final void stopSampling() {
		
		try {
			running = false;
		} catch (SamplingException2 ex) {
			;
		}
		
	}
	
	@Override
	public void run() {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		int depth = SamplingSettings.getInstance().getStackTraceDepth();
		Log.logger.info("{} - Thread [{}] begin to run !!!", LOG_TAG, THREAD_NAME );
		try {
			while(running) {
				try {
				for (int i = 0; i < threadCount; i++) {
					ThreadSampler ts1 = samplers[i];
					if (ts1 == null || ts1.isFinished()) { // Slot is free or its sampler is done: take the next one
						// pollNext may return null; the slot then stays empty, and collectStacks
						// skips it because its sampler is null.
						ts1 = sampleSource.pollNext();
						samplers[i] = ts1;
						if (ts1 != null) {
							// Get threadId
							try {
								threadIds[i] = ts1.getThreadId();
							} catch (Exception ex) {
								ex.printStackTrace();
								// Marking the slot with 1 makes collectStacks skip it on this
								// pass.
								threadIds[i] = 1;
							}
						}
					} else {
						try {
							threadIds[i] = ts1.getThreadId();
						} catch (Exception ex) {
							ex.printStackTrace();
							threadIds[i] = 1;
						}

					}
					
				}
				collectStacks(threadIds, threadMXBean, depth);
				} catch (Exception ex) {
					Log.logger.warn("{} - Exception in the thread {},{} - {} ", LOG_TAG, Thread.currentThread().getName(), Thread.currentThread().getId(), ex);
				}
				// The sleep sits outside the inner try, so an InterruptedException reaches the
				// outer catch and ends the loop.
				Thread.sleep(SamplingSettings.getInstance().getSamplingInterval());
			}
		} catch (InterruptedException ex) {
			// Restores the interrupt flag that was cleared when the exception was thrown.
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			Log.logger.warn("{} Exception occured during sampling {}", LOG_TAG, ex);
		} 
		Log.logger.info("{} - [{}] stopped !!!", LOG_TAG, THREAD_NAME);
	}
	
	private final void collectStacks(long[] threadIds, ThreadMXBean threadMXBean, int depth) {
		
		ThreadSampler sampler = null;
		Sample sample = null;

		try {
			long timestamp = System.currentTimeMillis();
			// The returned array matches threadIds in length and order, with null entries for
			// threads that are no longer alive. Ids of 1 are queried too and then skipped below.
			ThreadInfo[] ti = threadMXBean.getThreadInfo(threadIds, depth);
			if (ti != null) {
				for (int i = 0; i < ti.length; i++) {
					sampler = samplers[i];
					if (threadIds[i] == 1 || sampler == null || ti[i] == null) continue;
					StackTraceElement[] temp = ti[i].getStackTrace();
					if (temp != null) {
						sample = new Sample(timestamp, temp);
						// A true result means the recorder needs no more samples, so the slot is
						// freed and the next pass polls a new sampler.
						if (sampler.getCollector().addSample(sample)) {
							samplers[i] = null;
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.logger.warn("{} - Exception in the thread {},{} - {} ", LOG_TAG, Thread.currentThread().getName(), Thread.currentThread().getId(), ex);
		}
		
	}
	
}
