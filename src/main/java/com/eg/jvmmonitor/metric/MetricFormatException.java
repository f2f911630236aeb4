/*
 * Unchecked exception with no message or cause, so callers can tell it apart only by its type.
 */
package com.eg.jvmmonitor.metric;

public class MetricFormatException extends RuntimeException {
	public MetricFormatException() {
		super();
	}
}
