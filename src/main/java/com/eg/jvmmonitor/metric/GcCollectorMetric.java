/*
 * Reads every MBean matching java.lang:type=GarbageCollector on the connection from
 * JvmMonitorUtils. For each collector it records Name, CollectionCount, MemoryPoolNames and a
 * flattened copy of its LastGcInfo attribute in a per-collector Hashtable. Those tables are filed
 * in collectorNamesTable by collector name, and that map is stored in the result table under
 * "collectorNames". The collector scan runs once per platform memory pool, so with N pools each
 * collector is read N times and its entry is replaced by the latest read. The list is empty when
 * there is no connection, and otherwise holds the one table.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class GcCollectorMetric extends MetricFlattener {

    @Override
    public ArrayList collect() {
        ArrayList result = new ArrayList();
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        Hashtable fullGcTable = null;

        MBeanServerConnection mbeanServer = JvmMonitorUtils.getMBeanServer();
        // A missing connection yields an empty list, whereas every later failure still returns a
        // list holding the one table.
        if (mbeanServer == null) return result;

        List memoryPools = null;
        Hashtable collectorNamesTable = new Hashtable();

        try {
            memoryPools = ManagementFactory.getMemoryPoolMXBeans();

            if (!isNullObject(memoryPools)) {

                //--------- Query all the object names
                mbeanServer.queryNames(null, null);
                for (Object aMemoryPoolObject : memoryPools) {
                    MemoryPoolMXBean aMemoryPool = (MemoryPoolMXBean) aMemoryPoolObject;
                     //--------- Query All the mbeans implementing java.lang.type=GarbageCollector
                    Set allCollectors = mbeanServer.queryNames(new ObjectName("java.lang:type=GarbageCollector,*"), null);
                    Iterator allCollectorsIter = allCollectors.iterator();
                    while (allCollectorsIter.hasNext()) {
                        ObjectName objName = (ObjectName) allCollectorsIter.next();

                        //Represents class information for a management bean
                        MBeanInfo aMbeanInfo = mbeanServer.getMBeanInfo(objName);

                        //Describes a Java MBean attribute
                        MBeanAttributeInfo allAttributes[] = aMbeanInfo.getAttributes();

                        // Reset for each collector so that one without a readable LastGcInfo gets
                        // an empty table instead of the previous collector's details.
                        fullGcTable = new Hashtable();
                        Hashtable collectorTable = new Hashtable();
                        String collectorName = "";
                        long CollectionCount = 0;
                        String[] memoryPoolNames = null;
                        for (int j = 0; j < allAttributes.length; j++) {
                            String currentAttribute = allAttributes[j].getName();
                            if (currentAttribute.equalsIgnoreCase("LastGcInfo")) {
                                Object aLastGcInfo = null;
                                try {
                                    aLastGcInfo = mbeanServer.getAttribute(objName, currentAttribute);
                                    // flatten gets a fresh Hashtable and the attribute name as its
                                    // prefix; if reading or flattening throws, this collector
                                    // keeps an empty table and the scan goes on.
                                    fullGcTable = (Hashtable) flatten(new Hashtable(), currentAttribute, aLastGcInfo);
                                } catch (Exception e) {
                                    fullGcTable = new Hashtable();
                                }

                            } else if (currentAttribute.equalsIgnoreCase("Name")) {
                                // Failures reading Name, CollectionCount or MemoryPoolNames are
                                // not caught per attribute, so one bad read ends the whole scan
                                // through the outer catch.
                                collectorName = (String) mbeanServer.getAttribute(objName, currentAttribute);
                            } else if (currentAttribute.equalsIgnoreCase("CollectionCount")) {
                                CollectionCount = (Long) mbeanServer.getAttribute(objName, currentAttribute);
                            } else if (currentAttribute.equalsIgnoreCase("MemoryPoolNames")) {
                                memoryPoolNames = (String[]) mbeanServer.getAttribute(objName, currentAttribute);
                            }
                        } //End of looping through all the attributes

                        collectorTable.put("CollectionCount", new Long(CollectionCount));
                        // Stores a copy of the flattened LastGcInfo table, so the entry does not
                        // share a table object with the fullGcTable variable.
                        collectorTable.put("fullGcTable", new Hashtable(fullGcTable));
                        collectorTable.put("collectorName", new String(collectorName));
                        // Hashtable rejects null values, so a collector that exposes no
                        // MemoryPoolNames attribute throws here and the outer catch stops the
                        // scan.
                        collectorTable.put("memoryPoolNames", memoryPoolNames);
                        // Keyed by collector name, so a repeated name, including the default used
                        // when Name is absent, replaces the earlier entry.
                        collectorNamesTable.put(collectorName, collectorTable);
                        // The same map object is stored again on each pass, so the key exists as
                        // soon as any collector has been read.
                        table.put("collectorNames", collectorNamesTable);
                    } //End of looping through all the collectorNames
                } //All processing of memory pools ends
            }
        } catch (Exception ex) {
            // Whatever was gathered before the exception stays in the table returned below.
            com.eg.btm.Log.logger.error("[JVMMemoryPoolGCInfo]- Exception occured " + ex.getMessage());
        }
        result.add(table);
        return result;
    }

}
