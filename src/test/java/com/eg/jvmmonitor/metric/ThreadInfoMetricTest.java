/*
 * Checks that ThreadInfoMetric, when it is constructed while java.version reads as a Java 8
 * version, reports threads deadlocked on ReentrantLocks. Two daemon threads each take one lock and
 * wait on a latch until both hold one. Each then requests the other's lock, so neither can
 * proceed. The test waits for the platform ThreadMXBean to see the deadlock, then looks for both
 * thread ids in the metric's DeadLockThreadIds.
 */
package com.eg.jvmmonitor.metric;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.MBeanServerInitializer;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

class ThreadInfoMetricTest {

	// On Java 7/8 the thread test must take the dumpAllThreads path, which also finds deadlocks on java.util.concurrent locks
	@Test
	void java8FindsDeadlocksOnConcurrentLocks() throws Exception {
		Field server = MBeanServerInitializer.class.getDeclaredField("server");
		server.setAccessible(true);
		server.set(MBeanServerInitializer.getInstance(), ManagementFactory.getPlatformMBeanServer());

		String version = System.getProperty("java.version");
		ThreadInfoMetric metric;
		// Only the constructor call sees the overridden value, and finally restores the real
		// version even if construction throws.
		System.setProperty("java.version", "1.8.0_201");
		try {
			metric = new ThreadInfoMetric();
		} finally {
			System.setProperty("java.version", version);
		}

		ReentrantLock a = new ReentrantLock();
		ReentrantLock b = new ReentrantLock();
		CountDownLatch bothHoldOne = new CountDownLatch(2);
		Thread t1 = deadlocker(a, b, bothHoldOne);
		Thread t2 = deadlocker(b, a, bothHoldOne);
		try {
			// The loop polls up to 100 times at 50 ms, about 5 s in all. If no deadlock is seen,
			// it simply ends and the assertions decide.
			for (int i = 0; i < 100 && ManagementFactory.getThreadMXBean().findDeadlockedThreads() == null; i++) {
				Thread.sleep(50);
			}
			// collect() returns a list, and the ids are read from its first row.
			long[] ids = (long[]) ((Hashtable) metric.collect().get(0)).get("DeadLockThreadIds");
			assertNotNull(ids);
			assertTrue(Arrays.binarySearch(ids, t1.getId()) >= 0 && Arrays.binarySearch(ids, t2.getId()) >= 0);
		} finally {
			// Interrupting makes lockInterruptibly throw, and the thread then releases its first
			// lock and ends.
			t1.interrupt();
			t2.interrupt();
		}
	}

	private static Thread deadlocker(ReentrantLock first, ReentrantLock second, CountDownLatch bothHoldOne) {
		Thread t = new Thread(() -> {
			first.lock();
			try {
				// A latch count of 2 holds both threads until each owns its first lock, so the
				// deadlock does not depend on timing.
				bothHoldOne.countDown();
				bothHoldOne.await();
				second.lockInterruptibly();
			} catch (InterruptedException e) {
			} finally {
				first.unlock();
			}
		});
		// As daemon threads, they cannot keep the JVM alive if they stay blocked.
		t.setDaemon(true);
		t.start();
		return t;
	}
}
