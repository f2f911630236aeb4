/*
 * Unchecked exception that the statistics clear and SQL methods catch and ignore.
 */
package com.eg.btm;

public class TrackingException extends RuntimeException {
}
