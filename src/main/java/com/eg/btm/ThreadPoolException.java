/*
 * Unchecked exception type with no members of its own.
 */
package com.eg.btm;

public class ThreadPoolException extends RuntimeException {
}
