/*
 * Unchecked exception type with no members of its own.
 */
package com.eg.btm;

public class MonitorException2 extends RuntimeException {
}
