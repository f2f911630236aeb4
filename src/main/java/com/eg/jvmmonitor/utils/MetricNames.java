/*
 * Holds shared string constants: the names of the twelve JVM monitoring tests and the metric key
 * strings. The test-name array is filled in a static block and exposed a second time as NAMES. The
 * metric keys are compile-time constant strings.
 */
package com.eg.jvmmonitor.utils;

public class MetricNames {

	//Names of the JVM monitoring tests.
	public static final String[] testClassNames;
	/**
	 * A hand-kept count that equals the twelve entries in testClassNames; adding or removing a
	 * name without updating it makes the two disagree.
	 */
	public static final int testClassCount = 12;

	static{
			// Entries are not sorted, and iterating either array yields them in this order.
			testClassNames = new String[]{
			                                "JvmClassInfoTest",
			                                "JvmThreadTest",
			                                "JvmUptimeTest",
			                                "JvmMemPoolGCTest",
			                                "JvmMemoryLeakTest",
			                                "JvmMemoryDetailsTest",
			                                "JvmGCDetailsTest",
			                                "JvmCpuTest",
			                                "JvmFileDescriptorTest",
			                                "JvmConfigInfo_cf",
			                                "JvmMemoryPools_cf",
			                                "JvmSummaryTest"
			                             };

	}
	/**
	 * Static initializers run in textual order, so this assignment sees the filled array. It is
	 * the same array object as testClassNames, and final fixes only the reference, so writing an
	 * element through either name changes both.
	 */
	public static final String[] NAMES = testClassNames;
	
	//Metric Names.
	public static final String loadedClassCountKey = "NumberOfClassesLoaded";
	public static final String unloadedClassCountKey = "NumberOfClassesUnloaded";
	public static final String totalLoadedClassCountKey = "TotalNumberOfClassesLoaded";
	/**
	 * Keys for JVM identity, vendor, arguments and paths.
	 */
	public static final String jvmKey = "jvm";
	public static final String versionKey = "version";
	public static final String vendorKey = "vendor";
	public static final String jitCompilerKey = "JITCompiler";
	public static final String vmArgumentsKey = "vmArguments";
	public static final String classPathKey = "classPath";
	public static final String libraryPathKey = "libraryPath";
	public static final String bootClassPathKey = "bootClassPath";
	/**
	 * One of only two values containing an underscore, alongside memoryPool_cf.
	 */
	public static final String maxHeapSizeKey = "max_heap_size";
	public static final String javaVersionKey = "javaVersion";
	public static final String javaArchKey = "javaArch";
	public static final String startTimeKey = "startTime";
	/**
	 * Garbage-collection and memory keys; HeapMemoryUsage and NonHeapMemoryUsage match the
	 * platform Memory MBean attribute names exactly.
	 */
	public static final String collectionNameKey = "collectionName";
	public static final String gcCountKey = "gcCount";
	public static final String collectionTimeKey = "collectionTime";
	public static final String memoryPoolNamesKey = "memoryPoolNames";
	public static final String gcUptimeKey = "gcUptime";
	public static final String heapMemoryUsageKey = "HeapMemoryUsage";
	public static final String nonHeapMemoryUsageKey = "NonHeapMemoryUsage";
	public static final String memDetailsPidNameKey = "memDetailspidName";
	/**
	 * Thread keys; the deadlock count and id values start with a capital D, while the other thread
	 * values do not.
	 */
	public static final String totalThreadCountKey = "totalThreadCount";
	public static final String peakThreadCountKey = "peakThreadCount";
	public static final String daemonThreadCountKey = "daemonThreadCount";
	public static final String totalStartedThreadCountKey = "totalStartedThreadCount";
	public static final String deadLockThreadCountKey = "DeadLockThreadCount";
	public static final String threadValuesKey = "ThreadValues";
	public static final String cpuTimeEnabledKey = "isCpuTimeEnabled";
	public static final String contentionMonitoringEnabledKey = "isContentionMonitoringEnabled";
	public static final String threadUptimeKey = "uptime4Thread";
	public static final String availableProcessorKey = "availableProcessor";
	public static final String threadIdsKey = "threadids";
	public static final String deadLockThreadIdsKey = "DeadLockThreadIds";
	public static final String threadProcessorKey = "threadprocessor";
	public static final String threadPidNameKey = "threadpidName";
	public static final String collectorNamesKey ="collectorNames";
	/**
	 * CPU keys; the processtime value is all lower case even though the constant name is
	 * camelCase.
	 */
	public static final String processTimeKey = "processtime";
	public static final String ibmJvmKey ="isIBMJvm";
	public static final String cpuUptimeKey = "cpuUptime";
	public static final String processorsKey = "processors";
	public static final String pidKey = "pid";
	public static final String uptimeKey = "uptime";
	/**
	 * Miscellaneous keys; OpenFileDescriptorCount and MaxFileDescriptorCount match attribute names
	 * of the platform OperatingSystem MBean on Unix-like JVMs.
	 */
	public static final String heapDumpSuccessKey = "HeapDumpSuccess";
	public static final String memoryPoolCfKey = "memoryPool_cf";
	public static final String jvmGuidKey = "JvmGUID";
	/**
	 * Differs from jvmKey only in case, so the two are distinct strings under equals.
	 */
	public static final String jvmName = "JVM";
	public static final String compilationTimeKey = "CompilationTime";
	public static final String pendingFinalizationKey = "PendingFinalization";
	public static final String openFileDescriptorCountKey = "OpenFileDescriptorCount";
	public static final String maxFileDescriptorCountKey = "MaxFileDescriptorCount";
	
}
