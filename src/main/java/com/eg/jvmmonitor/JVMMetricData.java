/*
 * Serializable carrier of a JVM metrics property map that the collector puts on the offload queue.
 * Flushing delegates sending to the worker's JVM metrics call, passing along the given streams,
 * pool name and socket.
 */
package com.eg.jvmmonitor;

import com.eg.btm.FlaggedSocket;
import com.eg.btm.MetricFlusher;
import com.eg.btm.OffloadWorker;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class JVMMetricData implements Serializable, MetricFlusher {

	private static final long serialVersionUID = 1L;
	private Map properties = null;

	public JVMMetricData() {
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}

	public Map getProperties() {
		return this.properties;
	}

	public void flushMetricData(OffloadWorker worker, Object metricData, ObjectInputStream inStream,
			ObjectOutputStream outStream, String poolName, FlaggedSocket pFlaggedSocket) throws Exception {
		// metricData is cast rather than this object being used, so the caller must pass a
		// JVMMetricData.
		worker.sendJvmMetrics((JVMMetricData) metricData, inStream, outStream, poolName, pFlaggedSocket);
		return;
	}
}
