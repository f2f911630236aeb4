/*
 * Unchecked exception that ServletTypeInfo.fromContext catches, returning null instead of an
 * instance.
 */
package com.eg.agent.trace.utils;

public class TypeCheckException extends RuntimeException {
}
