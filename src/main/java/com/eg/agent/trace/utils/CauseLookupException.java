/*
 * Unchecked exception that declares no fields, constructors or methods of its own.
 */
package com.eg.agent.trace.utils;

public class CauseLookupException extends RuntimeException {
}
