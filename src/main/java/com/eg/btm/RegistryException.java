/*
 * Unchecked exception type that HandlerRegistry.getHandler catches and discards.
 */
package com.eg.btm;

public class RegistryException extends RuntimeException {

}
