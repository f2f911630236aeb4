/*
 * Gathers one table with process CPU time, an IBM JVM flag, uptime, processor count and pid. The
 * list is empty when JvmMonitorUtils has no MBean server connection or any step throws.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;
import com.eg.jvmmonitor.utils.MetricNames;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Hashtable;

public class CompilationMetric extends MetricFlattener {

    /*
     * JvmCpuTest: process cpu time, uptime and processors, from which the eG agent computes the JVM's cpu usage
     * */
    @Override
    public ArrayList collect() {
        ArrayList result = new ArrayList();
        if (JvmMonitorUtils.getMBeanServer() == null) return result;

        Hashtable table = new Hashtable();
        try {
            Long processTime = JvmMonitorUtils.getProcessCpuTime();
            // Hashtable rejects null values, so a missing CPU time is stored as 0 rather than
            // failing the whole collection.
            if (processTime == null) processTime = new Long(0);
            table.put(MetricNames.processTimeKey, processTime);
            table.put(MetricNames.ibmJvmKey, JvmMonitorUtils.isIbmJvm());
            // Uptime is the RuntimeMXBean value in milliseconds since the JVM started.
            table.put(MetricNames.cpuUptimeKey, new Long(ManagementFactory.getRuntimeMXBean().getUptime()));
            table.put(MetricNames.processorsKey, JvmMonitorUtils.getProcessorCount());
            putValue(table, MetricNames.pidKey, JvmMonitorUtils.getPid());
            result.add(table);
        } catch (Exception ex) {
            com.eg.btm.Log.logger.error("[JVMCpuInfo] - Exception occured. " + ex.getMessage());
        }
        return result;
    }
}
