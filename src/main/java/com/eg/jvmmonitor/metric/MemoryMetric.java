/*
 * Reads two memory-usage attributes of the java.lang:type=Memory MBean through the connection
 * JvmMonitorUtils provides. Each attribute is passed through the inherited flatten into a fresh
 * table, and the runtime name is added. No connection or any failure yields an empty list.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;
import com.eg.jvmmonitor.utils.MetricNames;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class MemoryMetric extends MetricFlattener {

    /*
     * JvmMemoryDetailsTest: heap and non-heap usage (init/used/committed/max, flattened) and the pid name
     * */
    @Override
    public ArrayList collect() {
        ArrayList result = new ArrayList();
        MBeanServerConnection mbeanServer = JvmMonitorUtils.getMBeanServer();
        // Without a connection nothing is attempted, so the list is empty and no error is logged.
        if (mbeanServer == null) return result;

        Hashtable table = new Hashtable();
        try {
            ObjectName memoryName = new ObjectName("java.lang:type=Memory");
            // The same MetricNames constant serves both as the MBean attribute name and as the key
            // in the outer table and in flatten.
            table.put(MetricNames.heapMemoryUsageKey, flatten(new Hashtable(), MetricNames.heapMemoryUsageKey,
                    mbeanServer.getAttribute(memoryName, MetricNames.heapMemoryUsageKey)));
            table.put(MetricNames.nonHeapMemoryUsageKey, flatten(new Hashtable(), MetricNames.nonHeapMemoryUsageKey,
                    mbeanServer.getAttribute(memoryName, MetricNames.nonHeapMemoryUsageKey)));
            // On HotSpot this name is commonly pid@hostname, but its format is not specified by
            // the platform.
            table.put(MetricNames.memDetailsPidNameKey, ManagementFactory.getRuntimeMXBean().getName());
            result.add(table);
        } catch (Exception ex) {
            com.eg.btm.Log.logger.error("[JVMMemoryDetails] - Exception occured. " + ex.getMessage());
        }
        return result;
    }
}
