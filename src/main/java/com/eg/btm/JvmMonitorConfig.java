/*
 * Holds JVM monitoring settings in one eagerly created instance: which metrics are enabled, how
 * often each is collected in milliseconds, the MBean server access delay, heap analysis, Java home
 * and a thread dump limit. The constructor seeds defaults for every name in MetricNames.NAMES.
 * load later overrides these from PropsManager, stopping early when no JVM tests are configured or
 * metric collection is off. Unknown metric names read as disabled with frequency -1.
 */
package com.eg.btm;

import java.util.concurrent.ConcurrentHashMap;

import com.eg.jvmmonitor.utils.MetricNames;

public final class JvmMonitorConfig {

    private String javaHome = "None";
    private boolean heapAnalysis = false;
    private boolean metricCollection = false;
    private int threadDumpLimit = 0;

    private ConcurrentHashMap<String, Boolean> metricEnabled = new ConcurrentHashMap<String, Boolean>();
    private ConcurrentHashMap<String, Long> metricFrequencies = new ConcurrentHashMap<String, Long>();

    /**
     * Flipped only through setCollectorThreadRunning, which logs the calling method's name with
     * each change.
     */
    private boolean collectorThreadRunning = true;

    public String jvmTests = null;
    /**
     * Three minutes in milliseconds (180000), used whenever the configured delay is missing,
     * unparsable or shorter than a minute.
     */
    private static final long DEFAULT_DELAY_MS = 3 * 60 * 1000;
    private long mbeanAccessDelay = DEFAULT_DELAY_MS;

    private static JvmMonitorConfig instance;

    static {
        try {
            instance = new JvmMonitorConfig();
        }
        catch (JvmConfigGuard jce) {
            
        }
        
    }

    private JvmMonitorConfig() {
        // Every metric starts enabled at 300 s (300000 ms) and index 4 at 3600 s; indices 9 and 10
        // are then set to 900 s, so NAMES needs at least eleven entries.
        for (int i = 0, size = MetricNames.NAMES.length; i < size; i++) {
            metricEnabled.put(MetricNames.NAMES[i], true);
            long frequency = 300;
            if (i == 4) {
                frequency = 3600;
            }
            metricFrequencies.put(MetricNames.NAMES[i], frequency * 1000);
        }
        long oneiPhoneFreq = 900 * 1000;
        metricFrequencies.put(MetricNames.NAMES[9], oneiPhoneFreq);
        metricFrequencies.put(MetricNames.NAMES[10], oneiPhoneFreq);
    }

    public static JvmMonitorConfig getInstance() {
        return instance;
    }
    public String getJvmTests() {
        return jvmTests;
    }

    public boolean isMetricCollection() {
        return metricCollection;
    }

    public boolean isMetricEnabled(String metricName) {
        boolean status = false;
        Boolean metricStatus = metricEnabled.get(metricName);
        if (metricStatus != null) {
            status = metricStatus;
        }
        return status;
    }

    public long getMetricFrequency(String metricName) {
        try {
            Long frequency = metricFrequencies.get(metricName);
            if (frequency != null) {
                return frequency;
            }
            return -1;
        } catch (JvmConfigGuard jce) {

        }
        return 0;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public boolean isHeapAnalysis() {
        return heapAnalysis;
    }

    public int getThreadDumpLimit() {
        return threadDumpLimit;
    }

    public boolean isCollectorThreadRunning() {
        return collectorThreadRunning;
    }

    public void setCollectorThreadRunning(boolean status, String callingMethod) {
        try {
            Log.logger.info("Assigning value for the member \"isJvmCollectorThreadRunning \" as {} {}", status,
                    callingMethod);
            this.collectorThreadRunning = status;
        } catch (JvmConfigGuard jce) {

        }
    }

    public long getMbeanAccessDelay() {
        return mbeanAccessDelay;
    }

    public void load() {
        try {
            // The access delay is read on every load, even when the method returns early below.
            mbeanAccessDelay = parseAccessDelay(PropsManager.getProperty("MBEAN_SERVER_ACCESS_DELAY_PERIOD"));
            Log.logger.info("MBEAN_SERVER_ACCESS_DELAY_PERIOD is {} milliseconds", mbeanAccessDelay);

            String tests = PropsManager.getProperty("JVM_TESTS");
            // Without JVM_TESTS nothing else is read, so all other settings keep their current
            // values.
            if (tests != null && tests.trim().length() > 0) {
                jvmTests = tests;
            } else {
                return;
            }
            metricCollection = parseBooleanSetting(PropsManager.getProperty("JVM_METRIC_COLLECTION"),
                    "JVM_METRIC_COLLECTION");

            if (!metricCollection) {
                return;
            }
            // Index 4 is skipped so it keeps its 3600000 ms default. For each other name N,
            // property N sets enabled (missing gives false) and NFrequency sets seconds: "120"
            // gives 120000 ms, and missing or bad text gives 300000 ms, replacing the 900 s
            // default of indices 9 and 10.
            for (int i = 0, size = MetricNames.NAMES.length; i < size; i++) {
                if (i == 4) {
                    continue;
                }
                String metricName = MetricNames.NAMES[i];
                boolean status = parseBooleanSetting(PropsManager.getProperty(metricName), metricName);
                metricEnabled.put(metricName, status);

                String aliasName = metricName + "Frequency";
                long frequency = parseFrequency(PropsManager.getProperty(aliasName), aliasName);
                metricFrequencies.put(metricName, frequency * 1000);
            }
            heapAnalysis = parseBooleanSetting(PropsManager.getProperty("Heap_Analysis"), "Heap_Analysis");

            String javaHomeValue = PropsManager.getProperty("Java_Home");
            if (javaHomeValue != null && javaHomeValue.trim().length() > 0) {
                javaHome = javaHomeValue;
            } else {
                javaHome = "None";
            }

            threadDumpLimit = parseThreadDumpLimit(PropsManager.getProperty("Thread_Dump_Limit"), "Thread_Dump_Limit");
        }
        catch (JvmConfigGuard jce) {
            
        }
        
    }

    private final long parseAccessDelay(String delay) {
        if (delay != null && delay.length() > 0) {
            try {
                // The value is in seconds: "30" gives 30000 ms, below 60000, so the default
                // applies; "120" gives 120000 ms.
                long retVal = Long.parseLong(delay) * 1000;
                if (retVal <= 0 || retVal < 60000) {
                    retVal = DEFAULT_DELAY_MS;
                }
                return retVal;
            } catch (Exception e) {
                Log.logger.warn(
                        "Error while converting MBEAN_SERVER_ACCESS_DELAY_PERIOD {} , Assigining default value {}", delay,
                        DEFAULT_DELAY_MS);
                return DEFAULT_DELAY_MS;
            }
        }
        return DEFAULT_DELAY_MS;
    }

    private final boolean parseBooleanSetting(String v, String attr) {
        try {
            // Boolean.parseBoolean does not throw; only "true" in any case yields true, while null
            // or other text yields false.
            return Boolean.parseBoolean(v);
        } catch (Exception e) {
            Log.logger.warn("Error while converting the value {} for the {}. So,assigning default value ", v, attr);
        }
        return false;
    }

    private final long parseFrequency(String f, String attr) {
        try {
            return Long.parseLong(f);
        } catch (Exception e) {
            Log.logger.warn("Error while converting the value {} for the {}. So,assigning default value ", f, attr);
        }
        // The fallback is in seconds, becoming 300000 ms after the caller's multiplication.
        return 300;
    }

    private final int parseThreadDumpLimit(String v, String attr) {
        try {
            // Missing or non-numeric text yields -1.
            return Integer.parseInt(v);
        } catch (Exception e) {
            Log.logger.warn("Error while converting the value {} for the {}. So,assigning default value ", v, attr);
        }
        return -1;
    }
}
