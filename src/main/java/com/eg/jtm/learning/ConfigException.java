/*
 * An unchecked exception type with no state or behaviour of its own.
 */
package com.eg.jtm.learning;

public class ConfigException extends RuntimeException {}
