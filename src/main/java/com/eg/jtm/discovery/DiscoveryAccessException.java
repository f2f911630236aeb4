/*
 * Unchecked exception with only the implicit no-argument constructor and no fields.
 */
package com.eg.jtm.discovery;

public class DiscoveryAccessException extends RuntimeException{
}
