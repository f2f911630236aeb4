/*
 * Unchecked exception; PropertyDecorator catches and ignores it around every property update.
 */
package com.eg.btm;

public class RegistryFailureException extends RuntimeException {
}
