/*
 * Unchecked exception carrying no message or cause; catching it by type is the only way to
 * distinguish it.
 */
package com.eg.jvmmonitor.metric;

public class MetricStateException extends RuntimeException {
	public MetricStateException() {
		super();
	}
}
