/*
 * Plain RuntimeException subtype built with no message or cause.
 */
package com.eg.jvmmonitor.metric;

public class MetricTimeoutException extends RuntimeException {
	public MetricTimeoutException() {
		super();
	}
}
