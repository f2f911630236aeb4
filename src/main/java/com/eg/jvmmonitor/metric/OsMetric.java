/*
 * Fetches the open and maximum file descriptor counts from the operating system MBean that
 * JvmMonitorUtils names, returning one table. The list is empty when there is no connection or
 * either attribute read fails.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;
import com.eg.jvmmonitor.utils.MetricNames;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;

public class OsMetric extends MetricFlattener {

    /*
     * JvmFileDescriptorTest: open and maximum file descriptors of the process (Unix operating system MBean only;
     * elsewhere nothing is collected)
     * */
    @Override
    public ArrayList collect() {
        ArrayList result = new ArrayList();
        MBeanServerConnection mbeanServer = JvmMonitorUtils.getMBeanServer();
        if (mbeanServer == null) return result;

        Hashtable table = new Hashtable();
        try {
            // Values are stored as the MBean returns them, and a null result makes Hashtable.put
            // throw, which lands in the catch below.
            table.put(MetricNames.openFileDescriptorCountKey,
                    mbeanServer.getAttribute(JvmMonitorUtils.getOsObjectName(), MetricNames.openFileDescriptorCountKey));
            table.put(MetricNames.maxFileDescriptorCountKey,
                    mbeanServer.getAttribute(JvmMonitorUtils.getOsObjectName(), MetricNames.maxFileDescriptorCountKey));
            // If the second read fails, the table holding the first count is discarded, so no row
            // with a single count is ever returned.
            result.add(table);
        } catch (Exception ex) {
            com.eg.btm.Log.logger.debug("[JVMFileDescriptorInfo] - File descriptor counts not available. " + ex.getMessage());
        }
        return result;
    }
}
