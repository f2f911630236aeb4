/*
 * Unchecked exception type with no members of its own.
 */
package com.eg.btm;

public class TrackerTaskException extends RuntimeException {
}
