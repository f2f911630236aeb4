/*
 * Unchecked exception type declaring nothing beyond its default constructor.
 */
package com.eg.btm;

public class StreamFailureException extends RuntimeException {
}
