/*
 * RuntimeException subtype with only a no-argument constructor, so it carries no message or cause.
 */
package com.eg.jvmmonitor.metric;

public class MetricLimitException extends RuntimeException {
	public MetricLimitException() {
		super();
	}
}
