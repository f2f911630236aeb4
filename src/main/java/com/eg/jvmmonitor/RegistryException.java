/*
 * Unchecked exception with no members; the JvmMetrics static block catches it.
 */
package com.eg.jvmmonitor;

public class RegistryException extends RuntimeException {

}
