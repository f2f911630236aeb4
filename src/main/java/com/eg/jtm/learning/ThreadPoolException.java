/*
 * An unchecked exception type, declaring no members beyond those RuntimeException provides.
 */
package com.eg.jtm.learning;

public class ThreadPoolException extends RuntimeException {}
