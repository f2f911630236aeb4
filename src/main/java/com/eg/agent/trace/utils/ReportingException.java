/*
 * Unchecked exception that declares no members, so it has only the default constructor.
 */
package com.eg.agent.trace.utils;

public class ReportingException extends RuntimeException {
}
