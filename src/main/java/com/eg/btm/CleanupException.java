/*
 * Unchecked exception type with no fields and only the default constructor.
 */
package com.eg.btm;

public class CleanupException extends RuntimeException {}
