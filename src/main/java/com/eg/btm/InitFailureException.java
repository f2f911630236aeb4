/*
 * Unchecked exception with only a default constructor; StateFlags catches and ignores it.
 */
package com.eg.btm;

public class InitFailureException extends RuntimeException {
}
