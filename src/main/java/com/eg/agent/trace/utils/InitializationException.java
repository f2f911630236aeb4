/*
 * Unchecked exception that StatusCodeReporter's static setup and counter reset catch and ignore.
 */
package com.eg.agent.trace.utils;

public class InitializationException extends RuntimeException {
}
