/*
 * Reads the JVM uptime in milliseconds from the RuntimeMXBean and returns it under "uptime" in one
 * Hashtable inside the list. If the bean is null or reading fails, the list is returned empty.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.MetricFlattener;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

public class UptimeMetric extends MetricFlattener {

    /*
     * To get the jvm uptime
     * */
    @Override
    public ArrayList collect() {

        Hashtable table = new Hashtable();
        Long uptime = null;
        RuntimeMXBean runmxbean;
        ArrayList result = new ArrayList();
        try {
            runmxbean = ManagementFactory.getRuntimeMXBean();
            if (!isNullObject(runmxbean)) {
                // getUptime measures milliseconds since this JVM started.
                uptime = new Long(runmxbean.getUptime());
                table.put("uptime", uptime);
                // The table is added only once uptime is stored, so consumers never receive a
                // table without it.
                result.add(table);
            } else {
                com.eg.btm.Log.logger.debug("[JVMUptimeInfo] RuntimeMXBean object is null.");
            }
        } catch (Exception e) {
            com.eg.btm.Log.logger.error("[JVMUptimeInfo] - Exception occured. " + e.getMessage());
        }
        return result;
    }
}
