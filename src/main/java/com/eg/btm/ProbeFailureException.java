/*
 * Unchecked exception type with only the implicit default constructor.
 */
package com.eg.btm;

public class ProbeFailureException extends RuntimeException {
}
