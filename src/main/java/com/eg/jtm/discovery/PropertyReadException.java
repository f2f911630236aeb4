/*
 * Unchecked exception for property reads; it declares no members of its own.
 */
package com.eg.jtm.discovery;

public class PropertyReadException extends RuntimeException {
  
}
