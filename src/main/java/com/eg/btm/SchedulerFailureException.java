/*
 * Unchecked exception type with no members beyond what RuntimeException provides.
 */
package com.eg.btm;

public class SchedulerFailureException extends RuntimeException {
}
