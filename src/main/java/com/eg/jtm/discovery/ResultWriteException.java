/*
 * Unchecked exception caught around DiscoveryResult's field writes; it declares no members.
 */
package com.eg.jtm.discovery;

public class ResultWriteException extends RuntimeException {}
