/*
 * Builds one table describing the running JVM from the runtime, compilation and memory MXBeans
 * plus system properties. String values go through the inherited putValue, while the joined
 * arguments, max heap and start time are put directly. Any exception discards the table and
 * returns an empty list.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.MetricNames;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

public class ThreadStateMetric extends MetricFlattener {

    /*
     * JvmConfigInfo_cf: the JVM's configuration (name, version, vendor, JIT, arguments, paths, max heap, start time)
     * */
    @Override
    public ArrayList collect() {
        Hashtable table = new Hashtable();
        ArrayList result = new ArrayList();
        try {
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            CompilationMXBean compilationMXBean = ManagementFactory.getCompilationMXBean();
            putValue(table, MetricNames.jvmKey, runtimeMXBean.getVmName());
            putValue(table, MetricNames.versionKey, runtimeMXBean.getVmVersion());
            putValue(table, MetricNames.vendorKey, runtimeMXBean.getVmVendor());
            // getCompilationMXBean returns null when the JVM has no compiler, and the JIT entry is
            // then left out instead of failing.
            if (compilationMXBean != null) {
                putValue(table, MetricNames.jitCompilerKey, compilationMXBean.getName());
            }
            // Arguments are joined with single spaces and trimmed, so [-Xmx512m, -Dx=1] gives
            // "-Xmx512m -Dx=1" and no arguments give an empty string, never null.
            StringBuilder arguments = new StringBuilder();
            for (String argument : runtimeMXBean.getInputArguments()) {
                arguments.append(argument).append(' ');
            }
            table.put(MetricNames.vmArgumentsKey, arguments.toString().trim());
            putValue(table, MetricNames.classPathKey, runtimeMXBean.getClassPath());
            putValue(table, MetricNames.libraryPathKey, runtimeMXBean.getLibraryPath());
            // getBootClassPath throws UnsupportedOperationException when the boot class path is
            // unsupported, so "-" is stored instead.
            putValue(table, MetricNames.bootClassPathKey, runtimeMXBean.isBootClassPathSupported() ? runtimeMXBean.getBootClassPath() : "-");
            // MemoryUsage.getMax returns -1 when the maximum is undefined, and that -1 is stored
            // unchanged.
            table.put(MetricNames.maxHeapSizeKey, new Long(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax()));
            putValue(table, MetricNames.javaVersionKey, System.getProperty("java.version"));
            putValue(table, MetricNames.javaArchKey, System.getProperty("os.arch"));
            // Start time is milliseconds since the epoch, as RuntimeMXBean reports it.
            table.put(MetricNames.startTimeKey, new Long(runtimeMXBean.getStartTime()));
            result.add(table);
        } catch (Exception ex) {
            com.eg.btm.Log.logger.error("[JVMConfigInfo] - Exception occured. " + ex.getMessage());
        }
        return result;
    }
}
