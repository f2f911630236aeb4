/*
 * Unchecked exception created without a message or cause; only its type identifies it.
 */
package com.eg.jvmmonitor.metric;

public class MetricAccessException extends RuntimeException {
	public MetricAccessException() {
		super();
	}
}
