/*
 * Unchecked exception type with no fields or constructors of its own.
 */
package com.eg.btm;

public class AppException extends RuntimeException {

}
