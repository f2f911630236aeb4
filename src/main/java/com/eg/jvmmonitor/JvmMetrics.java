/*
 * Keeps a singleton registry that maps metric names to their collectors; getMetrics looks up the
 * collector for a name and returns whatever it collects. The static block creates the instance and
 * then registers eleven collectors under entries 0–3 and 5–11 of MetricNames.NAMES; index 4 gets
 * none.
 */
package com.eg.jvmmonitor;

import com.eg.btm.Log;
import com.eg.jvmmonitor.metric.ClassLoadingMetric;
import com.eg.jvmmonitor.metric.CompilationMetric;
import com.eg.jvmmonitor.metric.GcCollectorMetric;
import com.eg.jvmmonitor.metric.HeapMetric;
import com.eg.jvmmonitor.metric.MemoryMetric;
import com.eg.jvmmonitor.metric.MemoryPoolMetric;
import com.eg.jvmmonitor.metric.JvmSummaryMetric;
import com.eg.jvmmonitor.metric.ThreadInfoMetric;
import com.eg.jvmmonitor.metric.ThreadStateMetric;
import com.eg.jvmmonitor.metric.OsMetric;
import com.eg.jvmmonitor.metric.UptimeMetric;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;
import com.eg.jvmmonitor.utils.MetricNames;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class JvmMetrics extends JvmMonitorUtils{


	private static JvmMetrics instance = null;

	private static ConcurrentHashMap<String, MetricFlattener> collectors;


	static {

		try {
			// The instance is created before registration begins, so getInstance stays non-null
			// even if a collector constructor throws RegistryException, though later collectors
			// would then be missing.
			instance = new JvmMetrics();
			collectors = new ConcurrentHashMap<String, MetricFlattener>();
			
			collectors.put(MetricNames.NAMES[0], new ClassLoadingMetric());
			collectors.put(MetricNames.NAMES[1], new ThreadInfoMetric());
			collectors.put(MetricNames.NAMES[2], new UptimeMetric());
			collectors.put(MetricNames.NAMES[3], new GcCollectorMetric());
			collectors.put(MetricNames.NAMES[5], new MemoryMetric());
			collectors.put(MetricNames.NAMES[6], new HeapMetric());
			collectors.put(MetricNames.NAMES[7], new CompilationMetric());
			collectors.put(MetricNames.NAMES[8], new OsMetric());
			collectors.put(MetricNames.NAMES[9], new ThreadStateMetric());
			collectors.put(MetricNames.NAMES[10], new MemoryPoolMetric());
			collectors.put(MetricNames.NAMES[11], new JvmSummaryMetric());
			
		} catch (RegistryException ex) {}

	}

	private JvmMetrics() {}


	public static JvmMetrics getInstance() {
		return instance;
	}


	public ArrayList getMetrics(String name) {

		ArrayList oneArrList = null;
		MetricFlattener metricflat = null;
		try {
			metricflat = collectors.get(name);
			
			if ( ! (isNullObject(metricflat))){
				oneArrList = metricflat.collect();
			}
		}catch (Exception e) {
			Log.logger.warn("Exception while getting JVM metrics via JVMMetricPoller ", e);
		}
		return oneArrList;
				
	}
}
