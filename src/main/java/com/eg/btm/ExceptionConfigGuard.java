/*
 * Unchecked exception caught around ExceptionConfig's static default initialization.
 */
package com.eg.btm;

public class ExceptionConfigGuard extends RuntimeException {

}
