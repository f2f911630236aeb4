/*
 * Unchecked exception adding nothing beyond what RuntimeException already provides.
 */
package com.eg.jtm.discovery;

public class DiscoveryParseException extends RuntimeException {
}
