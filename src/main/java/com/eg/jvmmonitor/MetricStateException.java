/*
 * Unchecked exception class that declares no fields, constructors or methods.
 */
package com.eg.jvmmonitor;

public class MetricStateException extends RuntimeException {

}
