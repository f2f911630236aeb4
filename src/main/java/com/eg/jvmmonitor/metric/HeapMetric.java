/*
 * Produces one table per garbage collector MXBean with its name, collection count, accumulated
 * collection time and memory pool names. The JVM uptime is read once before the loop, so every row
 * carries the same uptime.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.MetricNames;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Hashtable;

public class HeapMetric extends MetricFlattener {

    /*
     * JvmGCDetailsTest: one row per garbage collector with its count, time and memory pools, plus the JVM uptime
     * */
    @Override
    public ArrayList collect() {
        ArrayList result = new ArrayList();
        try {
            long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
            for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
                Hashtable table = new Hashtable();
                table.put(MetricNames.collectionNameKey, gcBean.getName());
                // Per the GarbageCollectorMXBean contract, count and time are -1 when the
                // collector does not define them; the value is stored unchanged.
                table.put(MetricNames.gcCountKey, new Long(gcBean.getCollectionCount()));
                table.put(MetricNames.collectionTimeKey, new Long(gcBean.getCollectionTime()));
                table.put(MetricNames.memoryPoolNamesKey, gcBean.getMemoryPoolNames());
                table.put(MetricNames.gcUptimeKey, new Long(uptime));
                result.add(table);
            }
        } catch (Exception ex) {
            com.eg.btm.Log.logger.error("[JVMGCDetails] - Exception occured. " + ex.getMessage());
        }
        return result;
    }
}
