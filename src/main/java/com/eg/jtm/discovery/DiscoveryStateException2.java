/*
 * Unchecked exception with no fields, built only through its default constructor.
 */
package com.eg.jtm.discovery;

public class DiscoveryStateException2 extends RuntimeException{
}
