/*
 * Finds each java.lang:type=MemoryPool MBean on the connection from JvmMonitorUtils and reads it
 * through a MemoryPoolMXBean proxy. Each pool is recorded in one Hashtable as pool name mapped to
 * "type#managers", where managers is a comma-separated list of its memory manager names. The list
 * holds that table, or is empty when there is no connection or any exception interrupts the scan.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class MemoryPoolMetric extends MetricFlattener {
    private static final long serialVersionUID = 1L;

    /** This method collects the type and memory manager names of all java.lang:type=MemoryPool beans
     *
     */
	@Override
	public ArrayList collect()  {
	    MBeanServerConnection mbeanServer = JvmMonitorUtils.getMBeanServer();
            ArrayList result = new ArrayList();
            if (mbeanServer == null) return result;

            Hashtable table = new Hashtable();
            try {

                // The wildcard pattern matches every pool MBean, whatever its name key.
                Set allMemoryPools = mbeanServer.queryNames(new ObjectName("java.lang:type=MemoryPool,*"), null);
                java.lang.management.MemoryPoolMXBean aMemoryPoolMXBean = null;
                for(Iterator itr = allMemoryPools.iterator(); itr.hasNext();) {
                    ObjectName memPoolObjectName =(ObjectName) itr.next();

                    // The proxy sends each getter through mbeanServer instead of reading the local
                    // JVM's beans.
                    aMemoryPoolMXBean = (MemoryPoolMXBean) ManagementFactory.newPlatformMXBeanProxy(mbeanServer, memPoolObjectName.toString(), java.lang.management.MemoryPoolMXBean.class);

                    if(aMemoryPoolMXBean != null){
                        String memName = aMemoryPoolMXBean.getName();
                        String memType = aMemoryPoolMXBean.getType().toString();
                        String[] memoryManangers = aMemoryPoolMXBean.getMemoryManagerNames();
                        StringBuffer mm = new StringBuffer();
                        // Managers {"A","B"} build "A,B," and the trailing comma is cut to give
                        // "A,B"; a pool with no managers gives an empty string, so its value ends
                        // with "#".
                        for(int i=0; i< memoryManangers.length; i++){
                            mm.append(memoryManangers[i] +",");
                        }
                        String memoryManagerNamesStr = mm.toString();
                        if(memoryManagerNamesStr.endsWith(",")){
                            memoryManagerNamesStr = memoryManagerNamesStr.substring(0, memoryManagerNamesStr.length() - 1);
                        }
                        // Keyed by pool name, so a repeated name keeps only the last pool read.
                        table.put(memName, memType + "#" + memoryManagerNamesStr);
                    }
                }
                // Added only after the loop completes, so a failure on any pool returns an empty
                // list rather than partial data.
                result.add(table);
            } catch (Exception ex) {
                com.eg.btm.Log.logger.error("[JVMMemoryPoolInfo] - Exception occured. " + ex.getMessage());
            }
            return result;
	}
}
