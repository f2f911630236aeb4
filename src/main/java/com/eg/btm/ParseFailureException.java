/*
 * Unchecked exception type declaring no fields or constructors of its own.
 */
package com.eg.btm;

public class ParseFailureException extends RuntimeException {
}
