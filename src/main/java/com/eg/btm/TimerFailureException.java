/*
 * Unchecked exception that PropertyFilesTracker catches and ignores around timer calls.
 */
package com.eg.btm;

public class TimerFailureException extends RuntimeException {
}
