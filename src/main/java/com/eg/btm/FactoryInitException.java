/*
 * Unchecked exception caught around the factory's construction in BtmLoggerFactory.
 */
package com.eg.btm;

public class FactoryInitException extends RuntimeException {
}
