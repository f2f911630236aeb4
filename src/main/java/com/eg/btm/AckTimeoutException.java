/*
 * Unchecked exception carrying no message, cause or fields of its own.
 */
package com.eg.btm;

public class AckTimeoutException extends RuntimeException {}
