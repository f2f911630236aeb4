/*
 * Memberless unchecked exception that ContainerDiscovery catches to return null or skip a step.
 */
package com.eg.btm;

public class DiscoveryException extends RuntimeException {
}
