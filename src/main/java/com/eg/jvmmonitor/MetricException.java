/*
 * Unchecked exception with no members; MetricFlattener's methods catch it and return null.
 */
package com.eg.jvmmonitor;

public class MetricException extends RuntimeException {

}
