/*
 * Unchecked exception type with no added fields or constructors.
 */
package com.eg.btm;

public class ReportException extends RuntimeException {
}
