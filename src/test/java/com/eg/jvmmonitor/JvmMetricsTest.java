/*
 * Tests JVM metric collection against live platform data. Before any test runs, reflection writes
 * the platform MBean server into the server field of the MBeanServerInitializer singleton, so the
 * metric code has a server to query. A parameterized test pairs each registered test name with the
 * keys it must produce. A second test empties jvmTests on the shared JvmMonitorConfig singleton
 * and then checks the collector's running flag.
 */
package com.eg.jvmmonitor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.eg.agent.MBeanServerInitializer;
import com.eg.btm.JvmMonitorConfig;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class JvmMetricsTest {

	// stands in for the agent: the platform MBean server is ready
	@BeforeAll
	static void mbeanServerReady() throws Exception {
		Field server = MBeanServerInitializer.class.getDeclaredField("server");
		// getDeclaredField alone does not bypass Java access checks, so setAccessible is needed
		// before set can write the field.
		server.setAccessible(true);
		server.set(MBeanServerInitializer.getInstance(), ManagementFactory.getPlatformMBeanServer());
	}

	/**
	 * Each entry pairs a test name passed to getMetrics with keys that every returned row must
	 * contain.
	 */
	static Stream<Arguments> registeredTests() {
		return Stream.of(
				arguments("JvmClassInfoTest", new String[] {"NumberOfClassesLoaded", "NumberOfClassesUnloaded", "TotalNumberOfClassesLoaded"}),
				arguments("JvmThreadTest", new String[] {"ThreadValues", "totalThreadCount", "peakThreadCount", "daemonThreadCount",
						"totalStartedThreadCount", "isCpuTimeEnabled", "isContentionMonitoringEnabled", "uptime4Thread",
						"availableProcessor", "threadpidName", "processtime", "isIBMJvm"}),
				arguments("JvmUptimeTest", new String[] {"uptime"}),
				arguments("JvmMemPoolGCTest", new String[] {"collectorNames"}),
				arguments("JvmMemoryDetailsTest", new String[] {"HeapMemoryUsage", "NonHeapMemoryUsage", "memDetailspidName"}),
				arguments("JvmGCDetailsTest", new String[] {"collectionName", "gcCount", "collectionTime", "memoryPoolNames", "gcUptime"}),
				arguments("JvmCpuTest", new String[] {"processtime", "isIBMJvm", "cpuUptime", "processors", "pid"}),
				arguments("JvmFileDescriptorTest", new String[] {"OpenFileDescriptorCount", "MaxFileDescriptorCount"}), // Unix JVMs
				arguments("JvmConfigInfo_cf", new String[] {"jvm", "version", "vendor", "JITCompiler", "vmArguments", "classPath",
						"libraryPath", "bootClassPath", "max_heap_size", "javaVersion", "javaArch", "startTime"}),
				arguments("JvmMemoryPools_cf", new String[] {ManagementFactory.getMemoryPoolMXBeans().get(0).getName()}),
				arguments("JvmSummaryTest", new String[] {"CompilationTime", "PendingFinalization"}));
	}

	@ParameterizedTest
	@MethodSource("registeredTests")
	void getMetricsReturnsTheKeysOfEachTest(String test, String[] keys) {
		// The result is a raw list whose rows are cast to Hashtable below.
		ArrayList rows = JvmMetrics.getInstance().getMetrics(test);
		// A null or empty result fails, and the message names the test.
		assertTrue(rows != null && !rows.isEmpty(), test + " collected nothing");
		for (Object row : rows) {
			// containsAll lets a row carry extra keys, so only missing keys fail; the message
			// prints the keys the row actually had.
			assertTrue(((Hashtable) row).keySet().containsAll(Arrays.asList(keys)), test + " " + ((Hashtable) row).keySet());
		}
	}

	// TrackerTask.checkJvmMonitoring starts a collector only when none is marked running: JVM_TESTS arriving later must still start one
	@Test
	void collectorWithoutJvmTestsIsNotMarkedRunning() {
		JvmMonitorConfig config = JvmMonitorConfig.getInstance();
		// With jvmTests null, the collector is constructed with no tests to run.
		config.jvmTests = null;
		new JvmMetricCollector("guid");
		assertFalse(config.isCollectorThreadRunning());
	}
}
