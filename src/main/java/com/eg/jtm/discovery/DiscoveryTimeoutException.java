/*
 * Unchecked exception type with no fields or explicit constructors.
 */
package com.eg.jtm.discovery;

public class DiscoveryTimeoutException  extends RuntimeException {
}
