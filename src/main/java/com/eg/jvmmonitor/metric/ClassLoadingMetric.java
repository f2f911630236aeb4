/*
 * Reads the platform class-loading MXBean on each collect call and returns a list holding one
 * table with three counts. On any exception the error is logged and the list comes back empty.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.MetricNames;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Hashtable;

public class ClassLoadingMetric extends MetricFlattener {

    /*
     * JvmClassInfoTest: loaded, unloaded and total loaded class counts
     * */
    @Override
    public ArrayList collect() {
        Hashtable table = new Hashtable();
        ArrayList result = new ArrayList();
        try {
            ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
            // The loaded count is an int boxed as Integer, while the other two counts are Long, so
            // readers must not assume one numeric type.
            table.put(MetricNames.loadedClassCountKey, new Integer(classLoadingMXBean.getLoadedClassCount()));
            table.put(MetricNames.unloadedClassCountKey, new Long(classLoadingMXBean.getUnloadedClassCount()));
            table.put(MetricNames.totalLoadedClassCountKey, new Long(classLoadingMXBean.getTotalLoadedClassCount()));
            // The table is added only after all three puts succeed, so a failure never yields a
            // partial row.
            result.add(table);
        } catch (Exception ex) {
            com.eg.btm.Log.logger.error("[JVMClassInfo] - Exception occured. " + ex.getMessage());
        }
        return result;
    }
}
