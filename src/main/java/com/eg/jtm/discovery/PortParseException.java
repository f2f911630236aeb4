/*
 * Unchecked exception type that declares no fields, constructors or methods.
 */
package com.eg.jtm.discovery;

public class PortParseException extends RuntimeException {}
