/*
 * Unchecked exception that declares no members, so it has only the default no-argument
 * constructor.
 */
package com.eg.agent.trace.utils;

public class CounterException extends RuntimeException {
}
