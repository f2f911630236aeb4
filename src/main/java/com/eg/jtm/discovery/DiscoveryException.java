/*
 * Unchecked exception for discovery errors, with no members of its own.
 */
package com.eg.jtm.discovery;

public class DiscoveryException extends RuntimeException {
}
