/*
 * Unchecked exception that adds nothing to the behaviour it inherits from RuntimeException.
 */
package com.eg.agent.trace.utils;

public class TraceStateException extends RuntimeException {
}
