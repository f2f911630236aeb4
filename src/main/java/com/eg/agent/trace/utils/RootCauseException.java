/*
 * Unchecked exception that ExceptionReporter.rootCause catches, returning null when it does.
 */
package com.eg.agent.trace.utils;

public class RootCauseException extends RuntimeException {
}
