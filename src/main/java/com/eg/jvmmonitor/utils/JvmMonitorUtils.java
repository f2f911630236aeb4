/*
 * Obtains the MBean server connection from MBeanServerInitializer and probes which JVM family is
 * running, caching the results in static fields. initMBeanServer does all the probing whenever the
 * initializer is ready. getMBeanServer runs it only while no connection is cached, while
 * isMBeanServerAvailable runs it on every call. The flag, processor-count, PID and object-name
 * getters only read those fields, so they return false, 1 or null until a probe has succeeded.
 * getProcessCpuTime uses the same cached connection and flags to read the OperatingSystem MBean's
 * ProcessCpuTime attribute.
 */
package com.eg.jvmmonitor.utils;

import com.eg.agent.MBeanServerInitializer;
import com.eg.btm.Log;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JvmMonitorUtils {

        /**
         * Cached connection; stays null until the initializer reports ready and returns a server.
         */
        private static MBeanServerConnection mbeanServer = null;
        private static boolean sunJvm = false;
        private static boolean ibmJvm = false;
        private static boolean zingJvm = false;
        /**
         * Set only when the com.azul.zing JMX domain is present, unlike zingJvm, which the VM name
         * or version text can also set.
         */
        private static boolean zingDomainFound = false;
        private static OperatingSystemMXBean osMxBean = null;
        /**
         * Stays 1 until a probe reads the available processor count.
         */
        private static int processorCount = 1;
        /**
         * Lower-cased once at class load; getProcessCpuTime compares it case-insensitively against
         * aix.
         */
        private static final String osName = System.getProperty("os.name").toLowerCase();
        /**
         * Holds RuntimeMXBean.getName() exactly as returned, not parsed down to a numeric id.
         */
        private static String pid = null;
        private static ObjectName osObjectName = null;

        public boolean isNullObject(Object object) {
                if (object == null) {
                        return true;
                } else {
                        return false;
                }
        }

        public static boolean isIbmJvm() {
                return ibmJvm;
        }

        public static boolean isSunJvm() {
                return sunJvm;
        }

        public static boolean isZingJvm() {
                return zingJvm;
        }

        /**
         * Refreshes every cached field when the initializer is ready and returns a server.
         * Otherwise it returns whatever connection was cached before, which may be null.
         */
        private static MBeanServerConnection initMBeanServer(){
            if(MBeanServerInitializer.getInstance().isReady()){
                mbeanServer = MBeanServerInitializer.getInstance().getServer();
                if(mbeanServer != null){
                    try {
                        osMxBean = ManagementFactory.getOperatingSystemMXBean();
                        osObjectName = new ObjectName("java.lang:type=OperatingSystem");
                        // Both checks query the registered OperatingSystem MBean, so neither, one
                        // or both may be true; getProcessCpuTime needs only one of them.
                        ibmJvm = mbeanServer.isInstanceOf(osObjectName, "com.ibm.lang.management.OperatingSystemMXBean");
                        sunJvm = mbeanServer.isInstanceOf(osObjectName, "com.sun.management.OperatingSystemMXBean");
                        processorCount = osMxBean.getAvailableProcessors();
                        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
                        pid = runtimeMxBean.getName();
                        String jvmName = runtimeMxBean.getVmName();
                        String jvmVersion = runtimeMxBean.getVmVersion();
                        // Three independent tests can mark a Zing JVM: the VM name contains zing,
                        // the VM version contains azul, or the com.azul.zing domain below is
                        // present. None of them ever clears the flag once it is set.
                        if(jvmName != null && jvmName.toLowerCase().indexOf("zing") > -1){
                            zingJvm = true;
                        }
                        if(jvmVersion != null && jvmVersion.toLowerCase().indexOf("azul") > -1){
                            zingJvm = true;
                        }
                        // This inner try keeps the flags already set if listing the domains fails,
                        // but the trace lines are skipped in that case too.
                        try {
                            String[] domains = mbeanServer.getDomains();
                            if(domains != null && domains.length > 0){
                                for(int i = 0; i < domains.length; i++){
                                    String domain = domains[i];
                                    if(domain != null && domain.equals("com.azul.zing")){
                                        zingJvm = true;
                                        zingDomainFound = true;
                                    }
                                }
                            }
                            Log.agentLogger.trace("[JVMUtils] - Operating System of target JVM : "+osName);
                            Log.agentLogger.trace("[JVMUtils] - PID of the target JVM : "+pid);
                            Log.agentLogger.trace("[JVMUtils] - Is target JVM is IBM JVM : "+ibmJvm);
                            Log.agentLogger.trace("[JVMUtils] - Is target JVM is sun JVM : "+sunJvm);
                            Log.agentLogger.trace("[JVMUtils] - Is target JVM is Zing JVM : "+zingJvm);
                            Log.agentLogger.trace("[JVMUtils] - Target JVM is Zing JVM and Domain com.azul.zing exits : "+zingDomainFound);
                            Log.agentLogger.trace("[JVMUtils] - Number of processor available in the target JVM : "+processorCount);
                        }catch(Exception e) {
                            Log.agentLogger.error("[JVMUtils] - Exception while finding isZingJVM() :"+ e.getMessage());
                        }
                    }catch(Exception e) {
                        Log.agentLogger.error("[JVMUtils] - initalizeMbeanServerConnection Exception occured "+ e.getMessage());
                    }
                }
            }
            return mbeanServer;
        }

        /**
         * Probes only while nothing is cached, so after the first success later calls return the
         * same connection without detecting again.
         */
        public static MBeanServerConnection getMBeanServer(){
            if(mbeanServer == null){
                mbeanServer = initMBeanServer();
            }
            return mbeanServer;
        }

        /**
         * Unlike getMBeanServer, this re-runs the full probe on each call, refreshing the flags,
         * PID and processor count.
         */
        public static boolean isMBeanServerAvailable(){
            try{
                if(initMBeanServer() != null){
                        return true;
                }else{
                        return false;
                }
            }catch(MBeanAccessException e){
                return false;
            }
        }

        public static ObjectName getOsObjectName() {
                return osObjectName;
        }

        public static int getProcessorCount() {
                return processorCount;
        }

        public static String getOsName() {
                return osName;
        }

        public static boolean isZingDomainFound() {
                return zingDomainFound;
        }

        public static String getPid() {
                return pid;
        }

        /**
         * Returns null rather than throwing when the OS is AIX, when neither the Sun nor the IBM
         * flag is set, or when the read fails. It reads the mbeanServer field directly, so a probe
         * must already have run. If a later probe gets a null server, the old flags stay set, and
         * the resulting null access is caught and logged.
         */
        public static final Long getProcessCpuTime(){
            Long processCpuTime = null;
            try{
                ObjectName name = getOsObjectName();
                if(!getOsName().equalsIgnoreCase("aix")){
                    if(isSunJvm() || isIbmJvm()){
                        // The cast expects a Long; any other attribute type is caught below and
                        // yields null.
                        processCpuTime = (Long) mbeanServer.getAttribute(name, "ProcessCpuTime");
                    }
                }
            }catch(Exception e) {
                Log.agentLogger.error("[JVMUtils] - Exception occured while getting ProcessCpuTime " + e.getMessage());
            }

            return processCpuTime;

        }
}
