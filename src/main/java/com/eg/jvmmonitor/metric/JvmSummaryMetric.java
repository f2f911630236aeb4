/*
 * Reads the total JIT compilation time and the count of objects pending finalization from the
 * platform MXBeans and returns them as Doubles in one Hashtable inside the list. Compilation time
 * stays 0 when there is no compilation MXBean or time monitoring is not supported.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.MetricFlattener;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

public class JvmSummaryMetric extends MetricFlattener {
    /*
     * This method collects information for the CompilationTime and PendingFinalization
     * */
    @Override
    public ArrayList collect() {
        Hashtable table = new Hashtable();
        MemoryMXBean memoryMXBean = null;
        double totalCompilationTime = 0;
        ArrayList result = new ArrayList();

        try {
            memoryMXBean = ManagementFactory.getMemoryMXBean();
            CompilationMXBean compilationMXBean = ManagementFactory.getCompilationMXBean();
            if (compilationMXBean != null) {
                if (compilationMXBean.isCompilationTimeMonitoringSupported()) {
                    // getTotalCompilationTime reports accumulated compilation time in
                    // milliseconds.
                    totalCompilationTime = compilationMXBean.getTotalCompilationTime();
                }
            }

            table.put("CompilationTime", new Double(totalCompilationTime));
            table.put("PendingFinalization", new Double(memoryMXBean.getObjectPendingFinalizationCount()));

            // The table is added only after both values are stored, so an exception leaves the
            // returned list empty.
            result.add(table);
        } catch (Exception ex) {
            com.eg.btm.Log.logger.error("[JVMSummaryInfo] - Exception occured." + ex.getMessage());
        }
        return result;
    }

}
