/*
 * Declares an unchecked exception type that adds nothing to RuntimeException.
 */
package com.eg.btm;

public class ScanAbortException extends RuntimeException {}
