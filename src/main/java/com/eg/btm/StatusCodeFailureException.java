/*
 * Unchecked exception that HttpErrorStatusRanges catches and ignores around map access.
 */
package com.eg.btm;

public class StatusCodeFailureException extends RuntimeException {
}
