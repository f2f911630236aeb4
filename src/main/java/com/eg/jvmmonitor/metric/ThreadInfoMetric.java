/*
 * Gathers thread statistics into one Hashtable returned as the only list element: per-thread
 * ThreadInfo composite data, per-thread CPU and user times, thread counts, deadlocked thread IDs,
 * process CPU time, uptime and several flags. The constructor uses JavaVersion and system
 * properties to decide whether dumpAllThreads is called and whether CPU times are read one thread
 * at a time (getAllThreadCpuTimeBelow6) or in bulk through a com.sun.management proxy
 * (getAllThreadCpuTimeProxy). bulkCpuTimeTried and bulkCpuTimeOk persist across collect calls, so
 * a bulk read rejected with IllegalArgumentException sends later calls straight to per-thread
 * reads. When live threads exceed the configured dump limit, full thread data is skipped and only
 * deadlocked threads are detailed.
 */
package com.eg.jvmmonitor.metric;

import com.eg.agent.JavaVersion;
import com.eg.btm.JvmMonitorConfig;
import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.management.JMRuntimeException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

public class ThreadInfoMetric extends MetricFlattener {
    /**
     * Outcome of the bulk CPU-time read; once it is tried and not ok, getAllThreadCpuTimeProxy
     * uses per-thread reads without trying the bulk call again.
     */
    private boolean bulkCpuTimeOk = false;
    private boolean bulkCpuTimeTried = false;

    /**
     * True for version 9 and above; reported to consumers as isOracleJavaAbove9.
     */
    private boolean isJavaAbove9 = false;
    /**
     * When true, collect reads CPU times per thread instead of through the bulk proxy.
     */
    private boolean useLegacyCpuDump = false;
    /**
     * Set as a side effect of isJRockitVm and read by isJava6OldUpdate, so isJRockitVm has to run
     * first.
     */
    private boolean isSapVm = false;
    /**
     * False only for JAVA_5; it chooses between dumpAllThreads and per-thread getThreadInfo, and
     * between findDeadlockedThreads and findMonitorDeadlockedThreads.
     */
    private boolean supportsDumpAllThreads = false;

    public ThreadInfoMetric() {

        JavaVersion version = JavaVersion.getJavaVersion();

        // A version that matches none of these cases leaves every flag at its false default, which
        // behaves like JAVA_5.
        switch (version) {
            case JAVA_9:
            case JAVA_10:
            case JAVA_11:
            case ABOVE_11:
                isJavaAbove9 = true;
                supportsDumpAllThreads = true;
                break;
            case JAVA_7:
            case JAVA_8:
            case JAVA_6:
                supportsDumpAllThreads = true;
                isJavaAbove9 = false;
                // isJRockitVm runs before isJava6OldUpdate because it sets isSapVm, which
                // isJava6OldUpdate reads; other VMs on these versions keep the bulk CPU-time path.
                if (isJRockitVm()) {
                    useLegacyCpuDump = isJava6OldUpdate();
                }
                break;
            case JAVA_5:
                supportsDumpAllThreads = false;
                isJavaAbove9 = false;
                break;
        }
    }

    /**
     * Matches the lower-cased java.vm.name against "jrockit" and "sap"; a SAP VM also counts as
     * JRockit and sets isSapVm, which is cleared first so each call reflects only the current
     * property.
     */
    private final boolean isJRockitVm() {
        boolean isJrockit = false;
        isSapVm = false;
        String jvmName = System.getProperty("java.vm.name");
        if (jvmName != null) {
            String tmpName = jvmName.toLowerCase();
            if (tmpName.indexOf("jrockit") > -1) {
                isJrockit = true;
            } else if (tmpName.indexOf("sap") > -1) {
                isJrockit = true;
                isSapVm = true;
            }
        }
        return isJrockit;
    }

    /**
     * Splits java.version on dots and requires the second token to be 6. For "1.6.0_22" the tokens
     * are 1, 6 and 0_22; the update 22 is below 37, so the result is true, while "1.6.0_45" gives
     * false. "1.6.0" with no underscore gives true, "1.6" alone gives false, and a SAP VM on 6
     * gives true. Non-numeric text where a number is parsed throws NumberFormatException out of
     * the constructor.
     */
    private final boolean isJava6OldUpdate() {
        boolean isOldUpdate = false;
        String versionStr = System.getProperty("java.version");
        if ((versionStr != null) && (versionStr.length() > 0)) {
            StringTokenizer tokens = new StringTokenizer(versionStr, ".");
            int ntk = tokens.countTokens();
            if (ntk >= 2) {
                tokens.nextToken();
                int major = Integer.parseInt(tokens.nextToken());
                if (major == 6) {
                    if (isSapVm) {
                        return true;
                    }
                    if (ntk >= 3) {
                        String minorStr = tokens.nextToken();
                        //java version is of the pattern 1.6.0_22
                        int indx = minorStr.indexOf("_");
                        // indx > 0 needs text before the underscore; without an underscore the
                        // version counts as an old update.
                        if (indx > 0) {
                            minorStr = minorStr.substring(indx + 1);
                            if ((minorStr != null) && (minorStr.length() > 0)) {
                                int updateNo = Integer.parseInt(minorStr.trim());
                                if (updateNo < 37) {
                                    isOldUpdate = true;
                                }
                            }
                        } else {
                            isOldUpdate = true;
                        }
                    }
                }
            }
        }
        return isOldUpdate;
    }

    /*
     * This method collects information for the ThreadInfo
     * */
    @Override
    public ArrayList collect() {

        // Keys written to the table below include ThreadValues, allCPUtimeTable, the thread
        // counts, flags and DeadLockThreadIds; all of them share this single table.
        Hashtable table = new Hashtable();
        ArrayList result = new ArrayList();
        boolean cpuTimeEnabled = false;
        boolean contentionEnabled = false;
        boolean securityException = false;

        MBeanServerConnection mbeanServer = JvmMonitorUtils.getMBeanServer();
        // No connection means an empty list, with no table at all.
        if (mbeanServer == null) return result;

        CompositeData[] allthreaddata = null;

        // Counts, CPU times and deadlock searches use these local platform beans, while thread
        // dumps are invoked through mbeanServer.
        ThreadMXBean threadmxbean = ManagementFactory.getThreadMXBean();
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        boolean isDumpLimitBreached = false;
        int threadDumpLimit = -1;

        try {
            // Turns JVM-wide CPU time measurement on when it is supported; nothing here turns it
            // back off. Any failure just reports it as disabled.
            if (threadmxbean.isThreadCpuTimeSupported()) {
                if (!threadmxbean.isThreadCpuTimeEnabled()) {
                    threadmxbean.setThreadCpuTimeEnabled(true);
                }
                cpuTimeEnabled = true;
            }
        } catch (Exception e) {
            cpuTimeEnabled = false;
        }
        try {
            // Contention monitoring is enabled the same way so that blocked and waited times
            // appear in the thread data.
            if (threadmxbean.isThreadContentionMonitoringSupported()) {
                if (!threadmxbean.isThreadContentionMonitoringEnabled()) {
                    threadmxbean.setThreadContentionMonitoringEnabled(true);
                }
                contentionEnabled = true;
            }
        } catch (Exception ne) {
            contentionEnabled = false;
        }
        int liveThreads = threadmxbean.getThreadCount();
        //get the limit of number of threads beyond which detailed data will not be captured
        JvmMonitorConfig monitorConfig = JvmMonitorConfig.getInstance();
        threadDumpLimit = monitorConfig.getThreadDumpLimit();
        // A limit of -1 means no limit. With a limit of 500, 420 live threads reset it to -1 and a
        // full dump follows; 600 live threads keep it at 500 and set the breached flag, and only
        // deadlocked threads are detailed later. From here on, threadDumpLimit != -1 means limited
        // mode.
        if (threadDumpLimit != -1) {
            isDumpLimitBreached = true;
            if (liveThreads <= threadDumpLimit) {
                threadDumpLimit = -1;
                isDumpLimitBreached = false;
            }
        }

        ObjectName threadMXBeanName = null;
        try {
            // If the name cannot be built, threadMXBeanName stays null and the invocations below
            // fail and are logged.
            threadMXBeanName = new ObjectName("java.lang:type=Threading");
        } catch (MalformedObjectNameException e1) {
            com.eg.btm.Log.logger.warn("Malformed ObjectName {} java.lang:type=Threading");
        }
        Hashtable threadValuesTable = new Hashtable();
        Hashtable cpuTimeTable = null;
        Hashtable perThreadTable = new Hashtable();

        if (threadDumpLimit == -1) {
            if (supportsDumpAllThreads) {
                try {
                    // dumpAllThreads(true, true) includes locked monitors and ownable
                    // synchronizers for every thread in one call.
                    allthreaddata = (CompositeData[]) mbeanServer.invoke(threadMXBeanName, "dumpAllThreads",
                            new Object[]{new Boolean(true), new Boolean(true)},
                            new String[]{"boolean", "boolean"});
                } catch (SecurityException se) {
                    com.eg.btm.Log.logger.error(" [JVMThreadInfo] :[dumpAllThreads] security manager exists and the caller does not have ManagementPermission(\"monitor\")");
                    // A permission failure blocks the CPU-time reads and the deadlock search that
                    // follow, and it is reported as securityException.
                    securityException = true;
                } catch (JMRuntimeException jmrex) {
                    String exMessage = jmrex.getMessage();
                    if (exMessage != null && exMessage.indexOf("Unauthorized access") > 0) {
                        com.eg.btm.Log.logger.error("[JVMThreadInfo] :[dumpAllThreads] Unauthorized access. User does not have required permission ");
                        securityException = true;
                    } else {
                        com.eg.btm.Log.logger.error("[JVMThreadInfo] Exception occured while invoking dump all threads ... {}", jmrex.getMessage());
                    }
                } catch (Exception e) {
                    com.eg.btm.Log.logger.error("[JVMThreadInfo] Exception occured while invoking dump all threads ... {}", e.getMessage());
                }

                // JRockit or SAP VMs on older Java 6 updates read CPU times per thread; every
                // other VM tries the bulk proxy first.
                if (useLegacyCpuDump) {
                    if (cpuTimeEnabled && !securityException) {
                        cpuTimeTable = getAllThreadCpuTimeBelow6(mbeanServer);
                    }
                } else {
                    cpuTimeTable = getAllThreadCpuTimeProxy(cpuTimeEnabled, securityException, mbeanServer);
                }

                // Thread data is keyed by the threadId value in each composite; null composites or
                // ids are skipped, and "threadData" is stored only if the dump returned something.
                if (allthreaddata != null && allthreaddata.length > 0) {
                    for (int i = 0; i < allthreaddata.length; i++) {
                        CompositeData compositeData = allthreaddata[i];
                        if (compositeData != null) {
                            Object threadIdObj = compositeData.get("threadId");
                            if (threadIdObj != null) {
                                perThreadTable.put(threadIdObj, compositeData);
                            }
                        }
                    }
                    threadValuesTable.put("threadData", perThreadTable);
                }
            } else {             //dumpAllthreads of threadmxbean is not supported
                //As dumpAllthreads are not supported, Need to get the thread data distributed
                long alltids[] = threadmxbean.getAllThreadIds();
                for (int i = 0; i < alltids.length; i++) {
                    long idValue = alltids[i];
                    try {
                        CompositeData cd = null;
                        try { //Get composite data for the thread
                            // maxDepth Integer.MAX_VALUE requests the full stack trace, but this
                            // overload does not include lock details.
                            cd = (CompositeData) mbeanServer.invoke(threadMXBeanName, "getThreadInfo",
                                    new Object[]{new Long(alltids[i]), new Integer(Integer.MAX_VALUE)},
                                    new String[]{"long", "int"});
                        } catch (Exception e) {
                            com.eg.btm.Log.logger.error("[JVMThreadTest]- Exception occured while fetching composite data  :" + e.getMessage());
                        }
                        if (cd != null) {
                            Object tId = cd.get("threadId");
                            if (tId != null) {
                                perThreadTable.put(tId, cd);
                            }
                        }
                    } catch (SecurityException se) {
                        com.eg.btm.Log.logger.error("[JVMThreadTest]- Exception occured  :[getThreadInfo] security manager exists and the caller does not have ManagementPermission(\"monitor\") ");
                        // The loop goes on to the remaining threads, but the flag prevents the
                        // CPU-time read and the deadlock search that follow.
                        securityException = true;
                    } catch (Exception ne) {
                        com.eg.btm.Log.logger.error("[JVMThreadInfo] Excetion occured for the ID :" + idValue + " message : " + ne.getMessage());
                    }
                } //All threads processed
                threadValuesTable.put("threadData", perThreadTable);

                if (cpuTimeEnabled && !securityException) {
                    cpuTimeTable = getAllThreadCpuTimeBelow6(mbeanServer);
                }
            }
        } //End of if for 'dumpAllthreads'
        //find Out Deadlocked Threads
        long mts[] = null;
        try {
            // These counters are read before the deadlock search, so the table can differ slightly
            // from the thread count taken later.
            int upc = threadmxbean.getPeakThreadCount();
            long tstc = threadmxbean.getTotalStartedThreadCount();
            int dtc = threadmxbean.getDaemonThreadCount();
            try {
                if (!securityException) {
                    if (supportsDumpAllThreads) {
                        // findDeadlockedThreads also covers ownable synchronizers, while
                        // findMonitorDeadlockedThreads only covers object monitors; each returns
                        // null when nothing is deadlocked.
                        mts = threadmxbean.findDeadlockedThreads();
                    } else {
                        mts = threadmxbean.findMonitorDeadlockedThreads();
                    }
                    if (mts != null && mts.length > 0) {
                        // sort the deadlocked thread IDs
                        Arrays.sort(mts);
                    }
                }
            } catch (SecurityException se) {
                com.eg.btm.Log.logger.error(" [JVMThreadTest]- Exception occured :[findDeadlockedThreads] security manager exists and the caller does not have ManagementPermission(\"monitor\") ");
                securityException = true;
            } catch (Exception e) {
                com.eg.btm.Log.logger.error(" [JVMThreadTest]- Exception occured :[findDeadlockedThreads] {} ", e.getMessage());
            }
            //Get cpu time for thread and threadData for Deadlocked threads if dump limit is not reached
            if (threadDumpLimit != -1 && !securityException && (mts != null && mts.length > 0)) {
                cpuTimeTable = new Hashtable();
                for (int i = 0; i < mts.length; i++) {
                    CompositeData cd = null;
                    long tid = mts[i];
                    try {
                        cd = (CompositeData) mbeanServer.invoke(threadMXBeanName, "getThreadInfo",
                                new Object[]{new Long(tid), new Integer(Integer.MAX_VALUE)},
                                new String[]{"long", "int"});
                    } catch (Exception e) {
                        com.eg.btm.Log.logger.error(" [JVMThreadTest]- Exception occured while fetching the composite data : " + e.getMessage());
                    }

                    if (cd != null) { //failure in getting data for a specific IDCan be due to ID wrapup
                        Object tId = cd.get("threadId");
                        if (tId != null) {
                            //Put values in result hashtable
                            perThreadTable.put(tId, cd);

                            //Get cpu time
                            long cpuTime_ns = 0;
                            long userTime_ns = 0;
                            // getThreadCpuTime and getThreadUserTime return -1 for a thread that
                            // is no longer alive or when measurement is disabled.
                            cpuTime_ns = threadmxbean.getThreadCpuTime(tid);
                            userTime_ns = threadmxbean.getThreadUserTime(tid);
                            cpuTimeTable.put(tId, new long[]{cpuTime_ns, userTime_ns});
                        }
                    }
                }
                threadValuesTable.put("threadData", perThreadTable);
            }//End of processing for deadlocked threads
            int noOfprocess = JvmMonitorUtils.getProcessorCount();
            String runtimePidName = runtimeMXBean.getName();

            // Per-thread tables map threadId to a long[2], whereas the bulk proxy table has one
            // entry mapping the whole tids array to {cpuTimes, userTimes}, so consumers must
            // handle both shapes.
            if (cpuTimeTable != null) {
                table.put("allCPUtimeTable", cpuTimeTable);
            }

            Long processTime = JvmMonitorUtils.getProcessCpuTime();
            // A missing process CPU time is reported as 0 so that the key is always present.
            if (processTime == null) processTime = new Long(0);
            table.put("processtime", processTime);
            table.put("isIBMJvm", JvmMonitorUtils.isIbmJvm());

            // Read again here, so the count can differ from liveThreads, which was used for the
            // dump-limit decision.
            int totalThreads = threadmxbean.getThreadCount();
            long threadJvmUpTime = runtimeMXBean.getUptime();

            table.put("ThreadValues", threadValuesTable);
            table.put("totalThreadCount", totalThreads);
            table.put("peakThreadCount", upc);
            table.put("daemonThreadCount", dtc);
            table.put("totalStartedThreadCount", tstc);
            table.put("isCpuTimeEnabled", cpuTimeEnabled);
            table.put("isContentionMonitoringEnabled", contentionEnabled);
            table.put("uptime4Thread", new Long(threadJvmUpTime));
            table.put("availableProcessor", noOfprocess);
            table.put("threadpidName", new String(runtimePidName));
            table.put("dumpLimitCrossed", isDumpLimitBreached);
            // Stored only when the deadlock search ran and returned an array; in that case the IDs
            // are sorted ascending.
            if (mts != null) table.put("DeadLockThreadIds", mts);

            table.put("isOracleJavaAbove9", isJavaAbove9);
            table.put("securityException", securityException);
        } catch (Exception ex) {
            com.eg.btm.Log.logger.error("[JVMThreadInfo] - Exception occured. " + ex.getMessage());
        }

        result.add(table);
        com.eg.btm.Log.logger.trace("[JVMThreadInfo] - result. " + result.size());
        return result;
    }

    /**
     * Walks the local thread IDs and calls getThreadInfo with depth 0 over the connection, only to
     * confirm that each thread still exists and to get its id key. It then stores {cpuNanos,
     * userNanos} per threadId. A thread that has ended yields no composite and is skipped. A
     * SecurityException stops the loop and returns the entries gathered so far.
     */
    private final Hashtable getAllThreadCpuTimeBelow6(MBeanServerConnection conn) {

        Hashtable allCpuTime = new Hashtable();

        try {
            ThreadMXBean tMBean = ManagementFactory.getThreadMXBean();
            ObjectName name = new ObjectName("java.lang:type=Threading");
            long tids[] = tMBean.getAllThreadIds();
            for (int i = 0; i < tids.length; i++) {
                long tid = tids[i];
                try {
                    CompositeData cd = null;
                    try {
                        cd = (CompositeData) conn.invoke(name, "getThreadInfo", new Object[]{new Long(tids[i]), new Integer(0)},
                                new String[]{"long", "int"});
                    } catch (Exception ne) {
                    }
                    if (cd != null) {
                        Object idValue = cd.get("threadId");
                        if (idValue != null) {
                            try {
                                long cpuTime_ns = tMBean.getThreadCpuTime(tid);
                                long userTime_ns = tMBean.getThreadUserTime(tid);
                                allCpuTime.put(idValue, new long[]{cpuTime_ns, userTime_ns});

                            } catch (Exception e) {
                                com.eg.btm.Log.logger.error("[JVMThreadTest]- Exception occured while fetching the cpu time for each thread : " + e.getMessage());
                            }
                        }
                    }
                } catch (SecurityException ne) {
                    com.eg.btm.Log.logger.error("[JVMThreadTest]- Exception occured  :[getThreadInfo] security manager exists and the caller does not have ManagementPermission(\"monitor\") ");
                    break;
                } catch (Exception ne) {
                    com.eg.btm.Log.logger.error("[JVMThreadInfo] Exception occured for the ID :" + tid + " message : " + ne.getMessage());
                }
            } //All thread ids processed
        } catch (Exception e) {
            com.eg.btm.Log.logger.error("[JVMThreadTest]- Exception occured in the method getAllThreadCpuTime4Below6" + e.getMessage());
        }
        return allCpuTime;
    }

    /**
     * Returns null when CPU time is disabled or a permission failure occurred, which leaves
     * allCPUtimeTable out of the result. Otherwise it reads every thread's CPU and user time in
     * two bulk calls on a com.sun.management.ThreadMXBean proxy and stores them as one entry keyed
     * by the tids array; userTimes can be null if its call failed.
     */
    private final Hashtable getAllThreadCpuTimeProxy(boolean cpuTimeEnabled,
                                                     boolean securityException, MBeanServerConnection conn) {
        Hashtable allCpuTime = null;
        if (cpuTimeEnabled && !securityException) {
            long[] userTimes = null;
            long[] cpuTimes = null;
            com.sun.management.ThreadMXBean tbean = null;

            // A previous bulk attempt ended in IllegalArgumentException, so per-thread reads are
            // used directly.
            if (bulkCpuTimeTried && !bulkCpuTimeOk) { //bulk method is not supported
                com.eg.btm.Log.logger.debug(" JRE version is above 6 , but below 6u25 " + bulkCpuTimeTried + "  " + bulkCpuTimeOk);
                return getAllThreadCpuTimeBelow6(conn);
            } else {
                allCpuTime = new Hashtable();
            }
            try {
                tbean = (com.sun.management.ThreadMXBean) ManagementFactory.newPlatformMXBeanProxy(
                        conn,
                        "java.lang:type=Threading",
                        com.sun.management.ThreadMXBean.class);

                long tids[] = null;
                tids = tbean.getAllThreadIds();

                try {
                    cpuTimes = tbean.getThreadCpuTime(tids);
                } catch (Exception e) {
                    com.eg.btm.Log.logger.error(" [JVMThreadTest]- Exception occured : in the method getAllThreadCpuTime");
                }

                try {
                    userTimes = tbean.getThreadUserTime(tids);
                } catch (Exception e) {
                    com.eg.btm.Log.logger.error(" [JVMThreadTest]- Exception occured : in the method getAllThreadUserTime");
                }

                if (tids != null && cpuTimes != null) {
                    allCpuTime.put(tids, new long[][]{cpuTimes, userTimes});
                    // Success is remembered, so later calls keep using the bulk path.
                    bulkCpuTimeTried = true;
                    bulkCpuTimeOk = true;
                }
            } catch (IllegalArgumentException eee) {
                com.eg.btm.Log.logger.error("Inside [getAllThreadCpuTime] - IllegalArgumentException " + eee.getMessage());
                bulkCpuTimeTried = true;
                bulkCpuTimeOk = false;
            } catch (Throwable t) {
                // Any other failure clears both flags, so the next call tries the bulk path again,
                // and this call returns an empty table.
                bulkCpuTimeTried = false;
                bulkCpuTimeOk = false;
            }

            // Only the IllegalArgumentException case reaches this fallback; a null cpuTimes
            // without an exception leaves the flags unchanged and returns the empty table.
            if (bulkCpuTimeTried && !bulkCpuTimeOk) { //Need to retry the operation using the below6 specific method
                allCpuTime = getAllThreadCpuTimeBelow6(conn);
            }
        }
        return allCpuTime;
    }
}
