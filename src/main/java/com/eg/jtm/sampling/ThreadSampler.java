/*
 * Pairs a monitored thread with its monitor context, sample recorder and name. The sampling thread
 * reads the thread id to fetch stacks and calls isFinished, which follows the context's completion
 * flag, to decide when to free the slot.
 */
package com.eg.jtm.sampling;

import com.eg.btm.MonitorContext;

public class ThreadSampler {

	private Thread thread = null;
	private SampleRecorder collector;
	private String name = null;
	private MonitorContext context = null;
	
	public ThreadSampler(MonitorContext context, Thread thread, SampleRecorder recorder, String name) {
		
		this.thread = thread;
		this.collector = recorder;
		this.name = name;
		this.context = context;
	}
	
	public MonitorContext getContext() {
		return context;
	}
	
	public boolean isFinished() {
		try {
			return context.isCompleted();
		} catch (SamplerException ex) {
			return false;
		}
	}
	
	public SampleRecorder getCollector() {
		return collector;
	}
	
	public String getName() {
		return name;
	}
	
	public Thread getThread() {
		return thread;
	}
	
	public long getThreadId() {
		try {
			return thread.getId();
		} catch (SamplerException ex) {
			return 0;
		}
	}
}
