/*
 * Declares an empty unchecked exception type for this package.
 */
package com.eg.rum;

public class RumRuntimeException  extends RuntimeException{

}
