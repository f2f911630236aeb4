/*
 * Unchecked exception with no members; several collector methods catch it and carry on.
 */
package com.eg.jvmmonitor;

public class CollectorException extends RuntimeException {

}
