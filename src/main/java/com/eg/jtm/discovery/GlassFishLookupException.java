/*
 * Unchecked exception caught in GlassFishDiscovery.getInstanceName; it declares no members.
 */
package com.eg.jtm.discovery;

public class GlassFishLookupException extends RuntimeException {}
