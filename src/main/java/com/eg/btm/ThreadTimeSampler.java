/*
 * Measures the CPU, blocked and waited time one thread spends between a start sample and an end
 * sample. The thread is the one that constructed the sampler, and sample(true) followed by
 * sample(false) records its readings through the ThreadMXBean. Static flags decide whether each
 * kind is collected. Class loading records in JdbcUrlRegistry any kind the JVM cannot support.
 */
package com.eg.btm;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadTimeSampler {	

	/**
	 * -5 means not sampled yet. The getters compute a difference only when both readings are zero
	 * or more; otherwise they return the stored value.
	 */
	private long blockedTimeStart = -5;

	private long blockedTimeEnd = -5;

	private long waitedTimeStart = -5;

	private long waitedTimeEnd = -5;

	private long cpuTimeStart = -5;

	private long cpuTimeEnd = -5;

	private long cpuTime = -5;

	private long blockedTime = -5;

	private long waitedTime = -5;

	private long threadId = -1;

	private static boolean cpuTimeUnsupported = false;

	private static boolean contentionUnsupported = false;

	static {
		ThreadMXBean mxbean = ThreadMxBeanHolder.getThreadMXBean();
		if (!mxbean.isThreadCpuTimeSupported()) {
			cpuTimeUnsupported = true;
			JdbcUrlRegistry.putObject("cpuTimeNotSupported", "true");
		}
		if (!mxbean.isThreadContentionMonitoringSupported()) {
			contentionUnsupported = true;
			JdbcUrlRegistry.putObject("blockedWaitedTimeNotSupported", "true");
		}
	}

	/**
	 * Captures the constructing thread's id, so samples taken later from another thread still read
	 * this thread's times.
	 */
	ThreadTimeSampler() {
		try {
			this.threadId = Thread.currentThread().getId();
		} catch (Exception ex) {
		}
	}

	public static boolean isContentionEnabled() {
		return contentionEnabled;
	}

	public static void setContentionEnabled(String val) {
		// Null or empty input leaves the flag unchanged. Any text other than true, in any letter
		// case, turns the flag off.
		if (val != null && val.length() > 0) {
			if (val.equalsIgnoreCase("true")) {
				contentionEnabled = true;
			} else {
				contentionEnabled = false;
			}
		}
	}

	public static boolean isCpuEnabled() {
		return cpuEnabled;
	}

	public static void setCpuEnabled(String val) {
		try {
			if (val != null && val.length() > 0) {
				if (val.equalsIgnoreCase("true")) {
					cpuEnabled = true;
				} else {
					cpuEnabled = false;
				}
			}
		} catch (ThreadTimeException thrExcp) {

		}
	}

	private static boolean cpuEnabled = false;

	private static boolean contentionEnabled = false;

	public long getCpuTime() {
		if ((cpuTimeEnd > -1) && (cpuTimeStart > -1)) {
			// Thread CPU time is in nanoseconds, and dividing by 1,000,000 truncates to
			// milliseconds: readings of 2,000,000 and 7,500,000 ns give 5 ms.
			cpuTime = (cpuTimeEnd - cpuTimeStart) / 1000000;
		}
		return cpuTime;
	}

	public long getBlockedTime() {
		if ((blockedTimeEnd > -1) && (blockedTimeStart > -1)) {
			// ThreadInfo reports blocked and waited totals in milliseconds, so this difference
			// needs no conversion.
			blockedTime = (blockedTimeEnd - blockedTimeStart);
		}
		return blockedTime;
	}

	public long getWaitedTime() {
		try {
			if ((waitedTimeEnd > -1) && (waitedTimeStart > -1)) {
				waitedTime = (waitedTimeEnd - waitedTimeStart);
			}
			return waitedTime;
		} catch (ThreadTimeException thrExcp) {
		}
		return 0L;
	}

	public void sample(boolean start) {
		try {
			ThreadMXBean threadBean = ThreadMxBeanHolder.getThreadMXBean();
			sampleCpuTime(start, threadBean);
			sampleContention(start, threadBean);
		} catch (ThreadTimeException thrExcp) {

		}
	}

	private final void sampleCpuTime(boolean start, ThreadMXBean threadBean) {

		if (cpuTimeUnsupported) {
			// -100 marks an unsupported measurement, distinct from the -5 not-sampled value.
			cpuTime = -100;
			return;
		}

		if (cpuEnabled) {
			try {
				if (!threadBean.isThreadCpuTimeEnabled()) {
					// Turns on CPU timing for the whole JVM when it is off.
					threadBean.setThreadCpuTimeEnabled(true);
				}
				if (start) {
					cpuTimeStart = threadBean.getThreadCpuTime(threadId);
				} else {
					cpuTimeEnd = threadBean.getThreadCpuTime(threadId);
				}
			} catch (Exception ex) {
				Log.logger.warn("Exception occured while tracking Thread CPU Time {} ", ex);
			}
		}
	}

	private final void sampleContention(boolean start, ThreadMXBean threadBean) {
		if (contentionUnsupported) {
			blockedTime = -100;
			waitedTime = -100;
			return;
		}

		if (contentionEnabled) {
			try {
				if (!threadBean.isThreadContentionMonitoringEnabled()) {
					threadBean.setThreadContentionMonitoringEnabled(true);
				}
				ThreadInfo thrInfo = threadBean.getThreadInfo(threadId);
				// getThreadInfo returns null once the thread has ended; in that case no reading is
				// stored.
				if (thrInfo != null) {
					if (start) {
						blockedTimeStart = thrInfo.getBlockedTime();
						waitedTimeStart = thrInfo.getWaitedTime();
					} else {
						blockedTimeEnd = thrInfo.getBlockedTime();
						waitedTimeEnd = thrInfo.getWaitedTime();
					}
				}

			} catch (Exception ex) {
				Log.logger.warn("Exception occured while tracking ThreadContentionMonitoring {}", ex);
			}
		}
	}

}
